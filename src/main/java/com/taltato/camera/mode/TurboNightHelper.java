/*
 * Runs a multi-frame night capture: a burst of under-exposed frames and frames at the touch EV is
 * requested as RAW, and their images and capture results are gathered into a PostProcessTask that
 * is posted to CapturePostProcessingCenter once it reports its data ready. The task's callback
 * then feeds each frame, with its exposure, gain, white balance, colour, gamma, lens shading and
 * face metadata, to TurboNightUtil. It merges them into a P010 image and, when offline processing
 * is supported, converts the result to a YUV image that replaces the task's inputs.
 * onShutterButtonClick builds the capture callback, the image listener and the post-process
 * callback, and they share its per-shot lists and its task. mShooting and the static
 * mPostProcessCount are the state that isCapturing reads to report busy.
 */
package com.taltato.camera.mode;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.LensShadingMap;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.RggbChannelVector;
import android.location.Location;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.os.Handler;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.algolib.distortioncorrection.DistortionCorrectionUtil;
import com.taltato.algolib.offlineproc.OfflinePostProc;
import com.taltato.algolib.turbonight.TurboNightUtil;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.captureUtil.PostProcessTask;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.interact.IModuleCallback;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.cameracore.context.module.usecase.JpegImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.glcontext.glrender.PreviewShotCallback;
import com.taltato.common.reflect.ApiHelper;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.VendorTagUtil;
import com.taltato.yuvutils.YuvUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Per-shot data lives in locals of onShutterButtonClick, captured by its callbacks; the fields
 * here carry the writer, the busy flag and the zoom status across shots.
 */
public class TurboNightHelper {

    private static final String TAG = "TurboNightHelper";

    /**
     * The same value, 3, is written as a literal in isCapturing, which compares mPostProcessCount
     * against it.
     */
    private static final int TURBO_NIGHT_POST_PROCESS_LMT = 3;


    private final IModuleReference mModuleReference;
    private final IModuleRequester mModuleRequester;
    private final IModuleCallback mOutputInterface;


    private final AbstractModeImpl mModeImpl;
    /**
     * Set when a burst starts and cleared when its task is posted, a frame fails, offline
     * processing fails, or the mode pauses; volatile so that writes made from callback threads are
     * visible to isCapturing.
     */
    private volatile boolean mShooting = false;
    private CaptureRequest.Builder mJpegCaptureBuilder;
    /**
     * When this is 1, ProcessData halves the zoom ratio it reads before the merge.
     */
    private int mInSensorZoomStatus = 0;

    /**
     * Number of frames taken at the touch EV after the under-exposed frames; every burst ends with
     * these four.
     */
    public final static int EV0_NUM = 4;
    /**
     * Exposure-compensation offsets added to the touch EV for a front-camera burst, giving 2 + 4 =
     * 6 frames in total, the same as the rawType of 6 set for the front camera.
     */
    public final static int[] EV_ARRAY_UNDER_EXP_FRONT = {-24, -12};
    /**
     * Back-camera offsets give 4 + 4 = 8 frames, matching rawType 8. The 0 entry yields a frame at
     * the touch EV, so the capture callback files it with the EV0 results, and both -30 entries
     * map to one key of the under-exposed map, so the later result replaces the earlier.
     */
    public final static int[] EV_ARRAY_UNDER_EXP_BACK = {-30, -15, 0, -30};
    public final static float MIN_FACE_RATIO = 0.0f;

    /**
     * Writer on the session's input surface; configPreview recreates it and release closes it.
     */
    private ImageWriter mRawImageWriter;
    private JpegImageCapture mJpegImageCapture;
    /**
     * Static, so it counts tasks across every helper instance: it is incremented when a burst's
     * task is posted and decremented at the end of the post-process run, and isCapturing reports
     * busy at 3 or more.
     */
    public static final AtomicInteger mPostProcessCount = new AtomicInteger();

    public TurboNightHelper(
        IModuleReference moduleReference,
        IModuleRequester moduleRequester,
        IModuleCallback outputInterface,
        AbstractModeImpl modeImpl) {
        mModuleReference = moduleReference;
        mModuleRequester = moduleRequester;
        mOutputInterface = outputInterface;
        mModeImpl = modeImpl;
    }

    public InputConfiguration configInputStream(
        Size imageSize,
        Size thumbSize,
        CaptureRequest.Builder previewRequestBuilder) {
        return null;
    }

    public void configPreview(
        CameraCaptureSession session,
        CaptureRequest.Builder previewRequestBuilder,
        List<OutputConfiguration> outputConfigurations,
        SurfaceTexture previewTexture) {
        // Any writer from an earlier session is closed before a new one is made, so reconfiguring
        // does not leave the old writer open.
        if (mRawImageWriter != null) {
            mRawImageWriter.close();
        }
        // A writer holding up to 3 images is built only when offline processing is unsupported.
        if (!ProductConfig.isSupportOffline) {
            mRawImageWriter = ImageWriter.newInstance(session.getInputSurface(), 3);
        }
    }

    /**
     * Builds the burst on the caller's builder and changes it in place, and each build() takes the
     * settings current at that moment. The under-exposed requests are therefore built before noise
     * reduction, control mode and scene mode change in the EV0 loop, and the builder keeps those
     * last values afterwards. For the back camera with touchEv 2 the compensations are -28, -13,
     * 2, -28, then 2, 2, 2, 2. previewResult is not read here.
     */
    private List<CaptureRequest> buildBurstCaptureRequest(
        TotalCaptureResult previewResult, CaptureRequest.Builder builder, boolean isFront, int touchEv) {
        List<CaptureRequest> list = new ArrayList<>();
        // burst under-exposed frames
        if (isFront) {
            // Each requested compensation is the offset plus the touch EV, so -24 with a touch EV
            // of 3 requests -21.
            for (int item : EV_ARRAY_UNDER_EXP_FRONT) {
                builder.set(CaptureRequest.CONTROL_AWB_LOCK, Boolean.valueOf(true));
                builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, Integer.valueOf(item + touchEv));
                builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, Boolean.valueOf(false));
                builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY,
                    SettingCharacteristics.NightSceneMode.TURBONIGHT.ordinal());
                list.add(builder.build());
            }
        } else {
            for (int item : EV_ARRAY_UNDER_EXP_BACK) {
                builder.set(CaptureRequest.CONTROL_AWB_LOCK, Boolean.valueOf(true));
                builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, Integer.valueOf(item + touchEv));
                builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, Boolean.valueOf(false));
                builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY,
                    SettingCharacteristics.NightSceneMode.TURBONIGHT.ordinal());
                list.add(builder.build());
            }
        }
        // burst normal ev frames
        for (int i = 0; i < EV0_NUM; i++) {
            builder.set(CaptureRequest.CONTROL_AWB_LOCK, Boolean.valueOf(true));
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, Integer.valueOf(0 + touchEv));
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, Boolean.valueOf(false));
            builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY,
                SettingCharacteristics.NightSceneMode.TURBONIGHT.ordinal());
            // Noise reduction off, control mode 1 and scene mode 0 reach only the EV0 requests,
            // because the under-exposed requests were already built.
            SettingCharacteristics.setNoiseReduction(builder, false);
            builder.set(CaptureRequest.CONTROL_MODE, 1);
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, 0);
            list.add(builder.build());
        }
        LogUtil.i(TAG, "buildBurstCaptureRequest: requests = " + list.size());
        return list;
    }

    /**
     * Prepares and fires one night burst: it builds or adopts the post-process task, fills its
     * maker note and sensor data, and wires three callbacks that share the per-shot lists. It then
     * adds processing subtasks when no task was supplied, records tracking data, and returns
     * whatever captureBurstEx returns. A non-null task replaces the locally built one, and only
     * SHOT2SEE and CALLBACK may be added to it.
     */
    public boolean onShutterButtonClick(TotalCaptureResult previewResult, CaptureRequest.Builder builder, RawImageCapture rawCapture,
        YuvImageCapture yuvImageCapture, int id, boolean enableBokeh, int beautyLevel, boolean is50M, int outputWidth, int outputHeight,
        PostProcessTask task, int aiSceneDetectStatus) {

        // Filled by the capture callback and later read by ProcessData: results at the touch EV in
        // arrival order, and results below it keyed by their compensation value.
        ArrayList<TotalCaptureResult> captureResultEv0 = new ArrayList<>();
        HashMap<Integer, TotalCaptureResult> captureResultUnderExp = new HashMap<>();
        // A one-element array lets the anonymous callback store the thumbnail through an
        // effectively final local.
        Bitmap[] bitmaps = new Bitmap[1];
        boolean frontCam = mModeImpl.isFrontCam();

        // Front camera only: the sensor pixel mode comes from the RAW reader's full size and
        // format and is set before the builder goes to rawCapture.
        if (frontCam) {
            Size maxSize = new Size(rawCapture.getImageReader().getWidth(), rawCapture.getImageReader().getHeight());
            int pixelMode = mModuleReference.getSettingProxy().getPixelMode(maxSize, rawCapture.getImageReader().getImageFormat());
            builder.set(CaptureRequest.SENSOR_PIXEL_MODE, pixelMode);
        }

        int evValue = mModuleReference.getFeatureManager().getEvValue();
        rawCapture.setInterceptCaptureCallback(mRawCaptureInterceptCallback);
        // rawCapture configures the builder before the burst is built from it, so its settings
        // carry into every request.
        rawCapture.configCaptureRequestBuilder(builder);

        SettingContextOutInterface settingProxy = mModuleReference.getSettingProxy();
        final String sessionId = UUID.randomUUID().toString();
        int capOrientation = mModuleReference.getSettingProxy().getCaptureOrientation();
        int filterId = mModuleRequester.getFilterId();
        int deviceOri = settingProxy.getDisplayOrientation();
        int captureOrientation = settingProxy.getCaptureOrientation();
        boolean isMirror = frontCam && settingProxy.isMirror();
        Location location = mModuleReference.getSettingProxy().getCurLocation();
        // rawType is 6 for the front camera and 8 for the back, equal to the two burst sizes built
        // in buildBurstCaptureRequest.
        int rawType = frontCam ? 6 : 8;
        PostProcessTask postProcessTask = new PostProcessTask(mModuleReference, sessionId, capOrientation, isMirror, filterId, rawType,
            rawType);
        if (task != null) {
            postProcessTask = task;
        }
        // The maker note records the lux index, the touch EV and the offsets: two for the front
        // camera, four for the back. It is written even when a supplied task is used.
        float luxIndex = SettingCharacteristics.getLuxIndex(previewResult);
        if (frontCam) {
            postProcessTask.getMakerNote().put("TURBONIGHT:", String.format(Locale.ENGLISH,
                "[TURBONIGHT:LUX_INDEX:%.2f,TOUCHEV:%d,EVSHOT1:%d,EVSHOT2:%d]",
                luxIndex, evValue, EV_ARRAY_UNDER_EXP_FRONT[0], EV_ARRAY_UNDER_EXP_FRONT[1]));
        } else {
            postProcessTask.getMakerNote().put("TURBONIGHT:", String.format(Locale.ENGLISH,
                "[TURBONIGHT:LUX_INDEX:%.2f,TOUCHEV:%d,EVSHOT1:%d,EVSHOT2:%d,EVSHOT3:%d,EVSHOT4:%d]",
                luxIndex, evValue, EV_ARRAY_UNDER_EXP_BACK[0], EV_ARRAY_UNDER_EXP_BACK[1], EV_ARRAY_UNDER_EXP_BACK[2],
                EV_ARRAY_UNDER_EXP_BACK[3]));
        }
        postProcessTask.setDebugMode("on".equals(mModuleRequester.getPreferenceValueForKey("pref_debug_setting_key")));

        CameraCharacteristics mCameraCharacteristics = mModuleReference.getSettingProxy().getCameraCharacteristics(id);
        Rect sensorRect = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        SizeF physicalSize = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        postProcessTask.setSensorRect(sensorRect);
        postProcessTask.setLocation(location);
        postProcessTask.setCameraType(id);
        postProcessTask.setCaptureOrientation(captureOrientation);

        Handler handler = mModuleReference.getHandler();
        int waterMarkStatus = mModuleRequester.getWaterMarkStatus();
        boolean flickerPresent = mModuleRequester.isScreenFlashing();
        int width = rawCapture.getImageReader().getWidth();
        int height = rawCapture.getImageReader().getHeight();
        PreviewShotCallback previewShotCallback = null;
        mShooting = true;
        final PostProcessTask finalPostProcessTask = postProcessTask;
        // In offline mode, the preview-shot callback wraps each delivered preview frame into an
        // ImageBuffer and adds it to the task. The frame is flipped for a front camera that is not
        // mirrored.
        if (ProductConfig.isSupportOffline) {
            boolean flip = frontCam && !isMirror;
            previewShotCallback = new PreviewShotCallback(deviceOri, 1.0f, flip,
                WaterMarkManager.isWaterMarkLabel(waterMarkStatus)) {
                @Override
                public void onOneShotPreviewFrameData(ByteBuffer byteBuffer, int w, int h) {
                    if (byteBuffer != null) {
                        ImageBuffer imageBuffer = new ImageBuffer(42, w, h);
                        imageBuffer.setByteBuffers(new ByteBuffer[]{byteBuffer});
                        finalPostProcessTask.addPreviewImage(imageBuffer);
                    }
                }
            };
            // The contains check keeps a supplied task from getting SHOT2SEE twice.
            if (!postProcessTask.getSubTasks().contains(CapturePostProcessingCenter.SHOT2SEE)) {
                postProcessTask.addTask(CapturePostProcessingCenter.SHOT2SEE);
            }
        }

        final int finalEvTouch = evValue;

        CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {

                // Results are sorted by the compensation they report: a value equal to the touch
                // EV goes to the EV0 list, and a value below it goes into the map. A value above
                // the touch EV lands in neither, but the result is still added to the task.
                Integer ev = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
                if (ev.intValue() == finalEvTouch + 0) {
                    captureResultEv0.add(result);
                    LogUtil.i(TAG, "onCaptureCompleted: add ev0 list +++++");
                }

                if (ev.intValue() < finalEvTouch) {
                    captureResultUnderExp.put(ev, result);
                }

                finalPostProcessTask.addCaptureResults(result);
                // The capture callback and the image listener both check isDataReady after adding,
                // so the task is posted from whichever side delivers the last piece. Posting
                // increments mPostProcessCount and clears mShooting.
                if (finalPostProcessTask.isDataReady()) {
                    CapturePostProcessingCenter.getInstance().postTask(finalPostProcessTask);
                    mPostProcessCount.incrementAndGet();
                    mOutputInterface.postMessageToUi(10303, null, 0, 0);
                    mShooting = false;
                }
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                super.onCaptureFailed(session, request, failure);
                mShooting = false;
            }
        };

        ImageCapture.OnImageAvailableListener listener = (reader, index) -> {
            ImageReaderReference.ImageReference imageRef = reader.acquireNextImage();
            // A null image is dropped, and this call cannot then complete the task's data.
            if (imageRef == null) {
                return;
            }
            finalPostProcessTask.addImage(new ImageBuffer(imageRef));
            LogUtil.i(TAG, "onImageAvailable:  postProcessTask.addImage " + imageRef);
            if (finalPostProcessTask.isDataReady()) {
                mPostProcessCount.incrementAndGet();
                // UI message 10303 is sent from the image path only in offline mode, while the
                // capture callback sends it in every mode.
                if (ProductConfig.isSupportOffline) {
                    mOutputInterface.postMessageToUi(10303, null, 0, 0);
                }
                CapturePostProcessingCenter.getInstance().postTask(finalPostProcessTask);
                mShooting = false;
            }
        };

        // If the supplied task already has a callback, it is chained through onStart and run.
        // Otherwise the CALLBACK subtask is added.
        CapturePostProcessingCenter.PostProcessCallback singleBokehPostProcessCallback = postProcessTask.getPostProcessCallback();
        if (singleBokehPostProcessCallback == null) {
            postProcessTask.addTask(CapturePostProcessingCenter.CALLBACK);
        }

        final boolean isMirrorCallback = isMirror;
        // This callback replaces any callback the task carried. The earlier one is kept in
        // singleBokehPostProcessCallback and called from onStart and run.
        CapturePostProcessingCenter.PostProcessCallback callback = new CapturePostProcessingCenter.PostProcessCallback() {
            @Override
            public void onStart(PostProcessTask postProcessTask) {
                LogUtil.i(TAG, "onStart: " + postProcessTask.getSessionId());
                if (singleBokehPostProcessCallback != null) {
                    singleBokehPostProcessCallback.onStart(postProcessTask);
                }
            }

            @Override
            public void onProgress(PostProcessTask postProcessTask, int index, int total) {
                LogUtil.i(TAG, "onProgress: index=" + index + ",total=" + total);
                // index is the position in the subtask list. SHOT2SEE delivers the thumbnail, and
                // every other subtask may deliver a debug JPEG.
                Integer subTask = postProcessTask.getSubTasks().get(index);
                if (subTask.intValue() == CapturePostProcessingCenter.SHOT2SEE) {
                    // The thumbnail is kept in bitmaps[0], and the preview goes to storage only
                    // when a thumbnail exists.
                    bitmaps[0] = postProcessTask.getThumb();
                    if (bitmaps[0] != null) {
                        mModeImpl.addPreviewToStorage(postProcessTask);
                    }
                } else {
                    // removeDebugJpeg returns null when the subtask left no debug image, and then
                    // nothing is saved.
                    JpegData jpegData = postProcessTask.removeDebugJpeg(subTask);
                    if (jpegData != null) {
                        mModeImpl.addPhotoToStorage(jpegData, CapturePostProcessingCenter.getDescBySubTask(subTask), false);
                    }
                }
            }

            @Override
            public void run() {
                // ProcessData runs before the chained callback's run, and the counter is
                // decremented after both, which releases this task's share of the pending limit.
                ProcessData(previewResult, id, width, height, outputWidth, outputHeight, captureOrientation,
                    deviceOri, isMirrorCallback, finalPostProcessTask, captureResultEv0, captureResultUnderExp,
                    finalEvTouch, flickerPresent);

                if (singleBokehPostProcessCallback != null) {
                    singleBokehPostProcessCallback.run();
                }
                mPostProcessCount.decrementAndGet();
            }

            @Override
            public void onEnd(PostProcessTask postProcessTask) {
                LogUtil.i(TAG, "onEnd: " + postProcessTask.getSessionId());
                // After a successful offline pass, ProcessData has already replaced the inputs
                // with the single YUV result, so that image is what gets closed here.
                postProcessTask.getImages().forEach(ImageBuffer::close);
                if (ProductConfig.isSupportOffline) {
                    mModeImpl.updatePhotoToStorage(postProcessTask);
                }
            }
        };
        postProcessTask.setPostProcessCallback(callback);

        boolean isSuperPortrait = false;
        boolean isSupportFrt = false;
        boolean isWideDistort = false;
        // The subtasks below are added only to a locally built task.
        if (task == null) {
            if (beautyLevel > 0) {
                postProcessTask.addTask(CapturePostProcessingCenter.PROCESS_BEAUTY);
                postProcessTask.setBeautyLevels(Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length));
            }
            if (enableBokeh) {
                // Bokeh picks one face path. Super portrait is used when supported, when the
                // preview lux index is above the threshold and when the screen is not flashing.
                // Otherwise portrait repair is used, otherwise facial restoration, and if none is
                // supported no task is added.
                if (ProductConfig.isSupportSuperPortrait && SettingCharacteristics.getLuxIndex(
                    previewResult) > ProductConfig.sSuperPortraitThreshold && !flickerPresent) {
                    postProcessTask.addTask(CapturePostProcessingCenter.SUPER_PORTRAIT);
                    isSuperPortrait = true;
                } else if (ProductConfig.isSupportPortraitRepair) {
                    postProcessTask.addTask(CapturePostProcessingCenter.PROCESS_PORTRAIT_REPAIR);
                } else if (ProductConfig.isSupportFaceRestoration) {
                    String catchLight = mModuleRequester.getPreferenceValueForKey("pref_camera_frt_hair");
                    String faceRestore = mModuleRequester.getPreferenceValueForKey("pref_camera_frt_face");
                    postProcessTask.addTask(CapturePostProcessingCenter.FACIAL_RESTORATION);
                    // Both preferences must hold integer strings, because Integer.parseInt throws
                    // on anything else.
                    postProcessTask.setFrtParam(Integer.parseInt(faceRestore), Integer.parseInt(catchLight));
                    isSupportFrt = true;
                }
            }

            if (Utils.isWideAngleCam(id) && ProductConfig.isSupportDistortionCorrection && "on".equals(
                mModuleRequester.getPreferenceValueForKey("pref_distortion_correction"))) {
                DistortionCorrectionUtil.loadCalibration(mModuleReference.getAppContext());
                postProcessTask.addTask(CapturePostProcessingCenter.DISTORITION_CORRECTION);
                isWideDistort = true;
            }
            // && binds tighter than ||, so this condition holds for a 50M capture, or for a front
            // camera whose output size qualifies for downscale.
            if (is50M || frontCam && ProductConfig.isSupportFrontCaptureDownScale(
                outputWidth, outputHeight)) {
                // Without an upscale size from yuvImageCapture, YUV2YUV is not added.
                if (yuvImageCapture != null && yuvImageCapture.getUpScaleSize() != null) {
                    Size upScaleSize = yuvImageCapture.getUpScaleSize();
                    postProcessTask.addTask(CapturePostProcessingCenter.YUV2YUV);
                    postProcessTask.setCameraType(id);
                    postProcessTask.setUpScaleWidth(upScaleSize.getWidth());
                    postProcessTask.setUpScaleHeight(upScaleSize.getHeight());
                }
            }
            if (waterMarkStatus > 0) {
                postProcessTask.setSensorPhysicalSize(physicalSize);
                postProcessTask.setWaterMarkStatus(waterMarkStatus);
                postProcessTask.addTask(CapturePostProcessingCenter.WATER_MARK);
            }
            // Offline mode adds YUV2JPEG after every subtask added above.
            if (ProductConfig.isSupportOffline) {
                postProcessTask.addTask(CapturePostProcessingCenter.YUV2JPEG);
            }
        }

        CaptureDataTrackingInfo trackingInfo = new CaptureDataTrackingInfo();
        trackingInfo.setModeId(mModeImpl.getModeId());
        trackingInfo.setCameraId(id);
        trackingInfo.setFilterId(filterId);
        trackingInfo.setBeautyLevel(beautyLevel);
        trackingInfo.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
        String flashMode = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key");
        trackingInfo.setFlashMode(flashMode);
        trackingInfo.setWaterMarkStatus(waterMarkStatus);
        Face[] faces = previewResult.get(CaptureResult.STATISTICS_FACES);
        // The face count is recorded only when the preview result carries a face array.
        if (faces != null) {
            trackingInfo.setFaceNum(faces.length);
        }
        trackingInfo.setIs50Mp(is50M ? 1 : 0);
        trackingInfo.addAlgorithm("TFNT");
        if (isWideDistort) {
            trackingInfo.addAlgorithm("PDC");
        }
        if (isSupportFrt) {
            trackingInfo.addAlgorithm("FRT");
        }
        if (isSuperPortrait) {
            trackingInfo.addAlgorithm("SuperPortrait");
        }
        float colorTemperature = VendorTagUtil.getWbColorTemperatureValue(previewResult);
        // SENSOR_SENSITIVITY is unboxed to int, so the preview result must carry it.
        int iso = previewResult.get(CaptureResult.SENSOR_SENSITIVITY);
        trackingInfo.setCct(colorTemperature);
        trackingInfo.setIso(iso);
        trackingInfo.setIr(SettingCharacteristics.getIR(previewResult));
        trackingInfo.setPreviewRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
        trackingInfo.setLuxIndex(SettingCharacteristics.getLuxIndex(previewResult));
        trackingInfo.setAiSceneInfo(aiSceneDetectStatus);
        mModuleReference.getCameraDataTracking().trackingData("capture_info", trackingInfo.toString());

        // The burst is built from the builder that rawCapture configured. Its results, images and
        // preview frames all feed finalPostProcessTask through the three callbacks above.
        return rawCapture.captureBurstEx(buildBurstCaptureRequest(previewResult, builder, frontCam, evValue), captureCallback, listener,
            previewShotCallback, handler, true, 1);
    }

    /**
     * Feeds every captured frame to TurboNightUtil with its metadata; on the last frame it merges
     * them into a dequeued P010 image and crops, and in offline mode it converts the result to
     * YUV. Image i is paired with capture result i, but its metadata may come from a
     * representative result instead. A null image slot makes it return early, and the merge is
     * then never run.
     */
    private void ProcessData(TotalCaptureResult previewResult, int cameraType, int rawWidth, int rawHeight, int jpegWidth, int jpegHeight, int captureOri, int deviceOrientation, boolean isMirrorCallback, PostProcessTask postProcessTask, ArrayList<TotalCaptureResult> captureResultEv0, HashMap<Integer, TotalCaptureResult> captureResultUnderExp, int touchEv, boolean flickerPresent) {

        LogUtil.d(TAG, "start process data");
        int imageSize = postProcessTask.getImageSize();
        boolean isUw = Utils.isWideAngleCam(cameraType);
        boolean isFront = !isUw && Utils.isFrontCamera(cameraType);
        int rawFormat = RawFormat.getRawFormatByCameraId(cameraType);
        List<CaptureResult> captureResults = postProcessTask.getCaptureResults();
        List<ImageBuffer> mImages = postProcessTask.getImages();
        LogUtil.i(TAG, "ProcessData: images = " + mImages.size() + "  cameraId = " + cameraType + "   uw = " + isUw + "    rawFormat = " + rawFormat);
        // One compensation value per frame, filled in the loop and passed whole to the merge.
        float[] evValue = new float[imageSize];
        // The first under-exposed key is whichever key the HashMap iterator yields first, not the
        // earliest frame. next() throws NoSuchElementException on an empty map, so at least one
        // frame below the touch EV is required.
        Iterator<Integer> evIterator = captureResultUnderExp.keySet().iterator();
        Integer firstEv = evIterator.next();
        TotalCaptureResult firstUnderExpResult = captureResultUnderExp.get(firstEv);

        int index = 0;
        Face[] lastPreviewFaces = null;
        // i and index advance together and always hold the same value.
        for (int i = 0; i < imageSize; i++, index++) {
            ImageBuffer previewRawImage = mImages.get(index);
            CaptureResult foundResult = captureResults.get(i);
            Integer foundEv = foundResult.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
            int foundEvInt = foundEv.intValue();
            CaptureResult frameResult;
            // Every touch-EV frame takes the middle EV0 result, so four results give index 4 / 2 =
            // 2. Frames at the first map key share that key's result, and any other frame uses its
            // own result.
            if (foundEvInt == touchEv) {
                int captureResultEv0Size = captureResultEv0.size();
                frameResult = captureResultEv0.get(captureResultEv0Size / 2);
            } else if (foundEvInt == firstEv.intValue()) {
                frameResult = firstUnderExpResult;
            } else {
                frameResult = captureResults.get(i);
            }
            if (previewRawImage == null) {
                LogUtil.w(TAG, "captureResult or rawData is null");
                return;
            }
            int frameEv = frameResult.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION).intValue();
            float currentEv = frameEv;
            evValue[index] = currentEv;

            // Exposure time is in nanoseconds, and dividing by 1,000,000 gives milliseconds:
            // 33,000,000 ns becomes 33.0.
            float imgShutter = frameResult.get(CaptureResult.SENSOR_EXPOSURE_TIME).longValue() / 1000000.0f;
            float adrcGain = SettingCharacteristics.getAdrcGain(frameResult);
            float totalGain = SettingCharacteristics.getTotalGain(frameResult);
            float sensorGain = SettingCharacteristics.getSensorGain(frameResult, cameraType);
            // Because postGain = totalGain / sensorGain, realGain equals totalGain up to float
            // rounding: totalGain 8 and sensorGain 4 give postGain 2 and realGain 8.
            float postGain = totalGain / sensorGain;
            float realGain = sensorGain * postGain;
            float[] sensitivitys = SettingCharacteristics.getAECsensitivity(frameResult);
            float dbgGain = SettingCharacteristics.getDarkBoostGain(frameResult);
            float colorTemperature = VendorTagUtil.getWbColorTemperatureValue(frameResult);
            // With realGain 8 and adrcGain 1.5 this gives ISO 1200; the cast truncates toward
            // zero.
            int iso = (int) (realGain * adrcGain * 100.0f);
            LogUtil.i(TAG, "ProcessData: totalGain=" + realGain + ", shutter=" + imgShutter + ", ev=" + frameEv + "   mPreviewResult adrcGain = " + adrcGain + "   sensitivitys = " + Arrays.toString(sensitivitys));

            int jpegOri = frameResult.get(CaptureResult.JPEG_ORIENTATION).intValue();
            Face[] mFaces = frameResult.get(CaptureResult.STATISTICS_FACES);
            // use last frame face info.
            if (lastPreviewFaces != null && mFaces.length <= 0 && lastPreviewFaces.length > 0) {
                LogUtil.d(TAG, "ProcessData reset faces value = " + Arrays.toString(lastPreviewFaces));
                mFaces = lastPreviewFaces;
            }
            int[][] faceRects = new int[mFaces.length][4];
            Rect[] rectArray = new Rect[mFaces.length];
            int readFaceNum = getNormalizedFaceRects(mFaces, faceRects, rectArray);
            // lastPreviewFaces changes only when this frame yielded at least one rectangle.
            lastPreviewFaces = (readFaceNum > 0) ? mFaces : lastPreviewFaces;

            float luxIndex = SettingCharacteristics.getLuxIndex(frameResult);
            Integer whiteLevel = frameResult.get(CaptureResult.SENSOR_DYNAMIC_WHITE_LEVEL);
            // The black level is fixed at 64 per channel rather than read from the result. It
            // rises to 65 for a front camera with no screen flash at lux index 400 or more.
            float[] blackLevel = {64f, 64f, 64f, 64f};

            if (isFront && !flickerPresent && luxIndex >= 400) {
                blackLevel[0] = 65f;
                blackLevel[1] = 65f;
                blackLevel[2] = 65f;
                blackLevel[3] = 65f;
                LogUtil.d(TAG, "ProcessData, luxIndex = " + luxIndex + "  reset blackLevel = 65");
            }

            float[] awbGains = {SettingCharacteristics.getAWBRGain(frameResult), SettingCharacteristics.getAWBGGain(frameResult), SettingCharacteristics.getAWBBGain(frameResult)};
            long expTime = frameResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            LensShadingMap lensShadingMap = frameResult.get(CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP);
            LogUtil.i(TAG, "ProcessData: ");
            // Each channel's shading table is flattened into rows × columns entries.
            int shadingSize = lensShadingMap.getRowCount() * lensShadingMap.getColumnCount();
            float[][] shadingMaps = new float[4][shadingSize];
            int imgPattern = lensShadingMap.getGainFactorCount();
            float[] ccmFloat = new float[9];
            float[] gammaFloat = new float[257];
            // CCM and gamma come from the preview result, not the frame, so all frames share them.
            // With a null preview result both stay zero-filled.
            if (previewResult != null) {
                Rational[] ccm = SettingCharacteristics.getCCM(previewResult);
                if (ccm.length > 0) {
                    for (int j = 0; j < ccm.length; j++) {
                        Rational ccmRational = ccm[j];
                        ccmFloat[j] = ccmRational.floatValue();
                    }
                }

                // If getGAMMA throws, gamma stays the empty array and the gamma table stays all
                // zeros.
                byte[] gamma = new byte[0];
                try {
                    gamma = SettingCharacteristics.getGAMMA(previewResult);
                } catch (Exception e) {
                    LogUtil.e(TAG, "ProcessData: e", e);
                }
                if (gamma != null && gamma.length > 0) {
                    int len = 0;
                    // Parsing skips the first 12 bytes, then reads consecutive 4-byte
                    // little-endian words through bytes2int. A 1040-byte buffer yields (1040 - 12)
                    // / 4 = 257 values, which fills gammaFloat exactly.
                    for (int j = 12; j < gamma.length; j += 4) {
                        byte[] gammaTemp = new byte[4];
                        gammaTemp[0] = gamma[j];
                        gammaTemp[1] = gamma[j + 1];
                        gammaTemp[2] = gamma[j + 2];
                        gammaTemp[3] = gamma[j + 3];
                        gammaFloat[len] = (float) bytes2int(gammaTemp);
                        len++;
                    }
                }
            }
            LogUtil.i(TAG, "ProcessData: rxc=" + lensShadingMap.getColumnCount() + "x" + lensShadingMap.getRowCount() + ", gc=" + imgPattern + "   ccmFloat = " + Arrays.toString(ccmFloat));
            int curMap = 0;
            for (int rowMap = 0; rowMap < lensShadingMap.getRowCount(); rowMap++) {
                for (int vertMap = 0; vertMap < lensShadingMap.getColumnCount(); vertMap++) {
                    // The index is row-major: with 17 columns, row 2 column 5 maps to 2 * 17 + 5 =
                    // 39. getGainFactorVector takes the column first, then the row.
                    curMap = rowMap * lensShadingMap.getColumnCount() + vertMap;
                    RggbChannelVector mRggbChannelVector = lensShadingMap.getGainFactorVector(vertMap, rowMap);
                    // The four planes hold R, even G, odd G and B, in that order.
                    shadingMaps[0][curMap] = mRggbChannelVector.getRed();
                    shadingMaps[1][curMap] = mRggbChannelVector.getGreenEven();
                    shadingMaps[2][curMap] = mRggbChannelVector.getGreenOdd();
                    shadingMaps[3][curMap] = mRggbChannelVector.getBlue();
                }
            }
            LogUtil.i(TAG, "TurboNight.addInputImage ++ ");
            // The native handle of the image's HardwareBuffer is read by reflection from its
            // mNativeObject field. It is then turned into a file descriptor and a graphic buffer
            // for the native call.
            Long mNativeObject = (Long) ApiHelper.getDeclaredField("android.hardware.HardwareBuffer", "mNativeObject",
                mImages.get(index).getImageRef().get().getHardwareBuffer());

            // Each frame is added with its position i and the total imageSize, and
            // processImageCorrectly is called only after the last frame has been added.
            TurboNightUtil.addInputImage(
                OfflinePostProc.getHardwareBufferFD(mNativeObject),
                OfflinePostProc.getGraphicBuffer(mNativeObject),
                previewRawImage.getByteBuffers()[0],
                previewRawImage.getWidth(),
                previewRawImage.getHeight(),
                i,
                currentEv, true, isUw, whiteLevel.floatValue(),
                blackLevel, ccmFloat, gammaFloat,
                awbGains, imgShutter, sensorGain, postGain,
                colorTemperature, dbgGain, realGain, luxIndex, expTime, adrcGain,
                1, shadingSize, shadingMaps, isFront, rawFormat, imageSize,
                readFaceNum, jpegOri, faceRects, deviceOrientation, iso);

            LogUtil.i(TAG, "TurboNight.addInputImage --");
            LogUtil.d(TAG, "end process data:" + i);
            // The merge and output steps run once, after the last frame, and use that frame's
            // metadata and image.
            if (i == imageSize - 1) {
                postProcessTask.getMakerNote().put("ID", String.valueOf(cameraType));
                float zoomRatio = mModuleReference.getFeatureManager().getZoomRatio();
                // zoomRatio is halved when the in-sensor zoom status is 1, so 4.0 becomes 2.0.
                if (mInSensorZoomStatus == 1) {
                    zoomRatio /= 2.0f;
                    LogUtil.i(TAG, "ProcessData: zoomRatio = " + zoomRatio);
                }
                int[] outCropRegion = new int[4];
                long[] gtm = SettingCharacteristics.getGTM(previewResult);
                LogUtil.i(TAG, "ProcessData: gtm = " + Arrays.toString(gtm));
                LogUtil.d(TAG, "TurboNight.ProcessImage ++ inWidth = " + rawWidth + "   inHeight = " + rawHeight + "   outWidth = " + jpegWidth + "   outHeight = " + jpegHeight);
                // The merge writes into a P010 image from OfflinePostProc. Its Y, U (plane 1) and
                // V (plane 2) buffers and row strides are passed separately, and the crop region
                // comes back as left, top, right, bottom.
                Image p010 = OfflinePostProc.dequeueP010InputImage(previewRawImage.getWidth(), previewRawImage.getHeight());
                ByteBuffer mergeBufYP010 = p010.getPlanes()[0].getBuffer();
                int YrowStride = p010.getPlanes()[0].getRowStride();
                ByteBuffer vBufP010 = p010.getPlanes()[2].getBuffer();
                int uvRowP010 = p010.getPlanes()[2].getRowStride();
                ByteBuffer uBufP010 = p010.getPlanes()[1].getBuffer();
                int uRowStrideP010 = p010.getPlanes()[1].getRowStride();
                // evValue carries every frame's compensation, while frameEv and the other single
                // values belong to the last frame.
                long result = TurboNightUtil.processImageCorrectly(p010.getWidth(), p010.getHeight(),
                    evValue, gtm, isFront, rawFormat, readFaceNum, jpegOri, faceRects,
                    deviceOrientation, frameEv, whiteLevel.floatValue(), blackLevel, ccmFloat, gammaFloat,
                    awbGains, imgShutter, sensorGain, postGain, realGain, luxIndex, expTime, adrcGain,
                    1, shadingSize, shadingMaps, mergeBufYP010, YrowStride, vBufP010, uvRowP010, uBufP010, uRowStrideP010, outCropRegion);

                LogUtil.d(TAG, "TurboNight.ProcessImage --, result = " + result);
                Rect turboNightCropRect = new Rect(outCropRegion[0], outCropRegion[1], outCropRegion[2], outCropRegion[3]);
                Rect zoomCropRect = frameResult.getRequest().get(CaptureRequest.SCALER_CROP_REGION);

                //cropping
                LogUtil.i(TAG, "reprocess: algo outCropRegion=" + turboNightCropRect);
                // Rect.intersect changes turboNightCropRect only when the two rectangles overlap.
                // With no overlap, the algorithm's crop is kept as it was.
                if (zoomCropRect != null) {
                    LogUtil.i(TAG, "reprocess: zoom outCropRegion=" + zoomCropRect);
                    turboNightCropRect.intersect(zoomCropRect);
                }
                LogUtil.i(TAG, "ProcessData: in wxh=" + rawWidth + "x" + rawHeight + ",out wxh=" + jpegWidth + "x" + jpegHeight);
                LogUtil.i(TAG, "reprocess: final outCropRegion=" + turboNightCropRect);
                if (ProductConfig.isSupportOffline) {
                    Image yuvImage = null;
                    try {
                        LogUtil.i(TAG, "doProcessOffline+++ outWidth = " + jpegWidth + "    outHeight = " + jpegHeight);
                        Map params = new HashMap<>();
                        yuvImage = OfflinePostProc.dequeueYuvInputImage(jpegWidth, jpegHeight);
                        // All four edges of the crop are doubled before it is passed as the scaler
                        // crop region, so left 100 becomes 200.
                        turboNightCropRect.left = turboNightCropRect.left * 2;
                        turboNightCropRect.top = turboNightCropRect.top * 2;
                        turboNightCropRect.right = turboNightCropRect.right * 2;
                        turboNightCropRect.bottom = turboNightCropRect.bottom * 2;
                        params.put(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY,
                            SettingCharacteristics.NightSceneMode.TURBONIGHT.ordinal());
                        params.put(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID, cameraType);
                        params.put(CaptureRequest.SCALER_CROP_REGION, turboNightCropRect);
                        params.put("mmf_offline_release", false);
                        boolean doProcessResult;
                        // A result of 0 converts the merged P010 image with mode 4. Any other
                        // value converts the last raw frame directly with mode 1.
                        if (result == 0L) {
                            LogUtil.i(TAG, "doProcessOffline P010ToYUV");
                            doProcessResult = OfflinePostProc.doProcessOffline(p010, yuvImage, (TotalCaptureResult) frameResult, 4, params);
                        } else {
                            //skip extra process
                            LogUtil.i(TAG, "doProcessOffline BAYToYUV");
                            // The raw path overwrites the night-scene key with NONE, replacing the
                            // TURBONIGHT value put above.
                            params.put(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY,
                                SettingCharacteristics.NightSceneMode.NONE.ordinal());
                            doProcessResult = OfflinePostProc.doProcessOffline(previewRawImage.getImageRef().get(), yuvImage, (TotalCaptureResult) frameResult, 1, params);
                        }
                        LogUtil.i(TAG, "ProcessData: doProcessOffline = " + doProcessResult);
                        // A false return becomes an exception, so the catch below runs the same
                        // cleanup as for any other failure.
                        if (!doProcessResult) {
                            throw new IllegalStateException("doProcessOffline returned false");
                        }
                        int realOutWidth = jpegWidth;
                        int realOutHeight = jpegHeight;
                        if (captureOri == 90 || captureOri == 270) {
                            realOutWidth = jpegHeight;
                            realOutHeight = jpegWidth;
                        }
                        // On success the input images are closed and both lists are cleared. The
                        // task then holds exactly one image, the YUV output tagged with capture
                        // rotation and mirror, and one capture result, the last frame's.
                        mImages.forEach(ImageBuffer::close);
                        mImages.clear();
                        captureResults.clear();
                        ImageBuffer jpegImage = new ImageBuffer(yuvImage);
                        jpegImage.setRotation(captureOri);
                        jpegImage.setMirror(isMirrorCallback);
                        postProcessTask.addImage(jpegImage);
                        // Cleared once the task holds the image, so a later exception in this
                        // block does not close an image the task now owns.
                        yuvImage = null;
                        postProcessTask.addCaptureResults(frameResult);
                        LogUtil.d(TAG, "doProcessOffline---");
                    } catch (Exception e) {
                        // On failure the dequeued YUV image is closed, mShooting is cleared and
                        // message 10303 is posted. The task's inputs are left as they were.
                        if (yuvImage != null) {
                            yuvImage.close();
                        }
                        mShooting = false;
                        mOutputInterface.postMessageToUi(10303, null, 0, 0);
                        LogUtil.e(TAG, "doProcessOffline failed", e);
                    }
                }
                // The P010 image is closed after the offline step, and also when offline
                // processing is unsupported.
                p010.close();
            }
        }
    }

    public CameraCharacteristics getCameraCharacteristics() {
        return mModuleReference.getSettingProxy().getCameraCharacteristics();
    }

    /**
     * Closes the writer and sets it to null. Release of OfflinePostProc resources is posted to the
     * post-processing center rather than run on the calling thread.
     */
    public void release() {
        if (mRawImageWriter != null) {
            mRawImageWriter.close();
            mRawImageWriter = null;
        }

        CapturePostProcessingCenter.getInstance().post(() -> {
            LogUtil.i(TAG, "releaseOfflineResources: reason destroy");
            OfflinePostProc.releaseResources();
        });
    }

    /**
     * Clears mShooting and posts message 10303 with -1 as its first argument, where the capture
     * paths pass 0.
     */
    public void onPause() {
        mShooting = false;
        mOutputInterface.postMessageToUi(10303, null, -1, 0);
    }

    /**
     * Turns the newest image of an NV21 reader into a JPEG at quality 95 and stores it together
     * with result. The conversion applies the capture rotation and front mirroring, so width and
     * height swap for 90 and 270: 4000x3000 becomes 3000x4000. The cast at the end requires
     * mModeImpl to be a PhotoMode.
     */
    private void onCaptureFinish(ImageReader reader, TotalCaptureResult result) {
        if (reader == null) {
            return;
        }
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        long takenTime = image.getTimestamp();
        int captureOrientation = mModeImpl.getCaptureOrientation();
        boolean NV21OrientationMirror = mModeImpl.isFrontCam() && mModuleReference.getSettingProxy().isMirror();
        byte[] NV21Data = YuvUtils.getByteFromNV21Image(image, captureOrientation, NV21OrientationMirror);
        // The image is closed as soon as its bytes are copied, before the JPEG encode.
        image.close();
        if (captureOrientation == 90 || captureOrientation == 270) {
            int tmp = imageHeight;
            imageHeight = imageWidth;
            imageWidth = tmp;
        }
        YuvImage yuvImage = new YuvImage(NV21Data, ImageFormat.NV21, imageWidth, imageHeight, null);
        if (mModuleRequester.getWaterMarkStatus() > 0) {
            WaterMarkManager.addWaterMark(yuvImage);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(0, 0, imageWidth, imageHeight), 95, baos);
        byte[] mJpegData = baos.toByteArray();
        JpegData jpegData = new JpegData(mJpegData, takenTime, imageWidth, imageHeight);
        ((PhotoMode) mModeImpl).addPhotoAndExifToStorage(jpegData, result, mModuleRequester.getFilterId());
    }

    /**
     * True while a burst is in flight, or while three or more tasks have been posted but have not
     * finished running.
     */
    public boolean isCapturing() {
        return mShooting || mPostProcessCount.get() >= 3;
    }

    /**
     * All four hooks return false and do nothing else.
     */
    private final ImageCapture.InterceptCaptureCallback mRawCaptureInterceptCallback = new ImageCapture.InterceptCaptureCallback() {

        @Override
        public boolean onCaptureStart() {
            return false;
        }

        @Override
        public boolean onShutter() {
            return false;
        }

        @Override
        public boolean onCaptureFail() {
            return false;
        }

        @Override
        public boolean onCaptureEnd() {
            return false;
        }
    };

    /**
     * Copies each face's bounds, without scaling, into faceRects as left, top, right, bottom and
     * into rectArray. Both arrays must be at least faces.length long, and the return value is
     * always faces.length.
     */
    private int getNormalizedFaceRects(Face[] faces, int[][] faceRects, Rect[] rectArray) {
        int i = 0;
        int index = 0;
        int length = faces.length;
        while (i < length) {
            faceRects[index] = new int[4];
            Rect rect = faces[i].getBounds();
            faceRects[index][0] = rect.left;
            faceRects[index][1] = rect.top;
            faceRects[index][2] = rect.right;
            faceRects[index][3] = rect.bottom;
            rectArray[index] = rect;
            index++;
            i++;
        }
        return index;
    }

    /**
     * Assembles four bytes little-endian: {0x10, 0x02, 0x00, 0x00} gives 0x0210 = 528. Masking
     * each byte with 255 stops sign extension, but a top byte of 0x80 or more makes the result
     * negative.
     */
    public int bytes2int(byte[] bs) {
        int int1 = bs[0] & 255;
        int int2 = (bs[1] & 255) << 8;
        int int3 = (bs[2] & 255) << 16;
        return ((bs[3] & 255) << 24) | int3 | int2 | int1;
    }
}

/*
 * Runs a multi-frame night capture and hands the frames to a native night-fusion algorithm.
 * onShutterButtonClick builds a burst of differently exposed raw requests and fills a
 * PostProcessTask as results and images arrive. It adds post-processing sub-tasks and chains a
 * callback so CapturePostProcessingCenter later calls ProcessData. ProcessData feeds each raw
 * frame plus its metadata to TurboNightUtil, fuses them on the last frame, and, when offline
 * processing is supported, replaces the task's images with one YUV result. The static pending-task
 * counter and the mShooting flag, which the capture callbacks and error paths update, together
 * decide isCapturing.
 */
package com.taltato.camera.modeLegacyV2;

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
import com.taltato.camera.mode.WaterMarkManager;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.interact.IModuleCallback;
import com.taltato.cameracore.context.module.usecaseV2.ImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.JpegImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.RawImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.YuvImageCapture;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds no capture state of its own beyond the raw ImageWriter, the in-flight flag and the shared
 * pending-task counter; each shutter press builds its own PostProcessTask and callbacks.
 */
public class TurboNightHelper {
    private static final String TAG = "TurboNightHelper";
    /**
     * isCapturing reports busy once this many fused tasks are queued or running, so a fourth shot
     * waits until one finishes.
     */
    private static final int TURBO_NIGHT_POST_PROCESS_LMT = 3;

    public static final float MIN_FACE_RATIO = 0.f;
    /**
     * Front-camera under-exposure steps, each added to the user's touch EV; with EV0_NUM that
     * gives 2 + 4 = 6 requests, matching the front fixed image count of 6.
     */
    public static final int[] EV_ARRAY_UNDER_EXP_FRONT = {-24, -12};
    /**
     * Back-camera steps; 4 + EV0_NUM gives 8 requests, matching the back fixed image count. The 0
     * entry lands on the touch EV itself, so that frame is also collected as an EV0 result.
     */
    public static final int[] EV_ARRAY_UNDER_EXP_BACK = {-30, -15, 0, -30};
    /**
     * Number of frames shot at exactly the touch EV after the under-exposed ones; the middle one
     * of these EV0 results is later used as reference metadata.
     */
    public static final int EV0_NUM = 4;

    /**
     * Returns false from every hook, and is installed on the raw capture before each burst.
     */
    private final ImageCapture.InterceptCaptureCallback mRawCaptureInterceptCallback = new ImageCapture.InterceptCaptureCallback() {
        @Override
        public boolean onCaptureStart() {
            return false;
        }

        @Override
        public boolean onCaptureEnd() {
            return false;
        }

        @Override
        public boolean onCaptureFail() {
            return false;
        }

        @Override
        public boolean onShutter() {
            return false;
        }
    };

    private final IModuleReference mModuleReference;
    private final IModuleRequester mModuleRequester;

    private final IModuleCallback mOutputInterface;
    private final AbstractModeImpl mModeImpl;
    //JPEG
    private CaptureRequest.Builder mJpegCaptureBuilder;
    private JpegImageCapture mJpegImageCapture;

    /**
     * Read in ProcessData, where a value of 1 halves the zoom ratio; it starts at 0 and this class
     * only reads it.
     */
    private int mInSensorZoomStatus = 0;

    /**
     * Static, so it counts pending fused tasks across every instance: incremented when a task's
     * data is complete and posted, decremented at the end of its run().
     */
    public static final AtomicInteger mPostProcessCount = new AtomicInteger();
    /**
     * Volatile because it is set on the caller's thread and cleared from capture callbacks, the
     * image listener, the post-processing run and onPause.
     */
    private volatile boolean mShooting = false;

    public TurboNightHelper(IModuleReference moduleReference, IModuleRequester requester, IModuleCallback outputInterface, AbstractModeImpl modeImpl) {
        mModuleReference = moduleReference;
        mModuleRequester = requester;
        mOutputInterface = outputInterface;
        mModeImpl = modeImpl;
    }

    /**
     * The builder and configs parameters are unused; only the raw reprocess writer is rebuilt for
     * the new session. A previous writer is closed first so two writers never sit on the same
     * input surface across reconfigurations.
     */
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder, List<OutputConfiguration> configs, SurfaceTexture previewSurface) {
        if (mRawImageWriter != null) {
            mRawImageWriter.close();
        }
        // When QCOM offline processing is supported, no writer is created and mRawImageWriter may
        // stay null, which release tolerates.
        if (!ProductConfig.isSupportQCOMOffline) {
            mRawImageWriter = ImageWriter.newInstance(session.getInputSurface(), 3);
        }
    }


    /**
     * The same builder is mutated and built repeatedly; build() snapshots its current values, so
     * each request keeps the EV set just before it. The settings from the last loop also remain on
     * the builder afterwards. The captureResult argument is unused. Example, back camera with
     * touchev 3: EVs -27, -12, 3, -27, then 3, 3, 3, 3.
     */
    private List<CaptureRequest> buildBurstCaptureRequest(TotalCaptureResult captureResult, CaptureRequest.Builder builder, boolean isFrontCam, int touchev) {

        List<CaptureRequest> requests = new ArrayList<>();
        if (isFrontCam) {

            for (int ev : EV_ARRAY_UNDER_EXP_FRONT) {
                builder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
                builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, ev + touchev);
                builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
                builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.TURBONIGHT.ordinal());
                requests.add(builder.build());
            }
        } else {

            for (int ev : EV_ARRAY_UNDER_EXP_BACK) {
                builder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
                builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, ev + touchev);
                builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
                builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.TURBONIGHT.ordinal());
                requests.add(builder.build());
            }
        }

        // These four requests also force fast noise reduction, the custom noise-reduction byte to
        // 0, auto control mode and no scene mode; the earlier under-exposed requests get these
        // only if the builder already carried them.
        for (int i = 0; i < EV0_NUM; i++) {
            builder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0 + touchev);
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
            builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.TURBONIGHT.ordinal());
            builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_FAST);
            builder.set(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, (byte) 0);
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
            requests.add(builder.build());
        }
        LogUtil.i(TAG, "buildBurstCaptureRequest: requests = " + requests.size());

        return requests;
    }

    /**
     * Returns whatever captureBurstEx returns for the burst. If posTask is non-null it replaces
     * the freshly built task and none of the optional sub-tasks below are added, but the maker
     * note, sensor data and callbacks are still set on it.
     */
    public boolean onShutterButtonClick(final TotalCaptureResult previewCaptureResult, final CaptureRequest.Builder previewCaptureBuilder, final RawImageCapture rawImageCapture, final YuvImageCapture yuvImageCapture,
                                        final int cameraId, final boolean portMode, final int beautyLevel,
                                        final boolean is50mp, final int jpegWidth, final int jpegHeight, PostProcessTask posTask, int aiSceneInfo, boolean isSupportUHD) {
        // EV0 results are kept in arrival order so ProcessData can pick the middle one;
        // under-exposed results are keyed by EV, so a repeated EV keeps only the latest result.
        final ArrayList<TotalCaptureResult> ev0Results = new ArrayList<>();
        final HashMap<Integer, TotalCaptureResult> evNResults = new HashMap<>();

        AtomicReference<Bitmap> quickThumb = new AtomicReference<Bitmap>();
        boolean isFront = mModeImpl.isFrontCam();
        // Only the front camera gets an explicit sensor pixel mode, derived from the raw reader's
        // size and format, before the raw capture configures the builder.
        if (isFront) {
            Size rawSize = new Size(rawImageCapture.getImageReader().getWidth(), rawImageCapture.getImageReader().getHeight());
            int pixelMode = mModuleReference.getSettingProxy().getPixelMode(rawSize, rawImageCapture.getImageReader().getImageFormat());
            previewCaptureBuilder.set(CaptureRequest.SENSOR_PIXEL_MODE, pixelMode);
        }

        int touchev = mModuleReference.getFeatureManager().getEvValue();

        rawImageCapture.setInterceptCaptureCallback(mRawCaptureInterceptCallback);
        rawImageCapture.configCaptureRequestBuilder(previewCaptureBuilder);

        final SettingContextOutInterface settingProxy = mModuleReference.getSettingProxy();
        String sessionId = UUID.randomUUID().toString();

        int captureOrientation = mModuleReference.getSettingProxy().getCaptureOrientation();
        int filterId = mModuleRequester.getFilterId();
        final int displayOrientation = settingProxy.getDisplayOrientation();
        final int capOrien = settingProxy.getCaptureOrientation();
        boolean mirror = isFront && settingProxy.isMirror();

        final Location curLocation = mModuleReference.getSettingProxy().getCurLocation();
        // Must equal the number of requests buildBurstCaptureRequest produces, 6 front or 8 back,
        // or the task would never report its data as ready.
        final int fixedImageNum = isFront ? 6 : 8;
        PostProcessTask postProcessTask = new PostProcessTask(mModuleReference, sessionId, captureOrientation, mirror, filterId, fixedImageNum, fixedImageNum);
        if (posTask != null) {
            postProcessTask = posTask;
        }
        float luxIndex = SettingCharacteristics.getLuxIndex(previewCaptureResult);
        // The maker note records lux, touch EV and the raw EV table entries (without touch EV
        // added), two values for front and four for back.
        if (isFront) {
            postProcessTask.getMakerNote().put("TURBONIGHT:", String.format(Locale.ENGLISH, "[TURBONIGHT:LUX_INDEX:%.2f,TOUCHEV:%d,EVSHOT1:%d,EVSHOT2:%d]", luxIndex, touchev, EV_ARRAY_UNDER_EXP_FRONT[0], EV_ARRAY_UNDER_EXP_FRONT[1]));
        } else {
            postProcessTask.getMakerNote().put("TURBONIGHT:", String.format(Locale.ENGLISH, "[TURBONIGHT:LUX_INDEX:%.2f,TOUCHEV:%d,EVSHOT1:%d,EVSHOT2:%d,EVSHOT3:%d,EVSHOT4:%d]", luxIndex, touchev, EV_ARRAY_UNDER_EXP_BACK[0], EV_ARRAY_UNDER_EXP_BACK[1], EV_ARRAY_UNDER_EXP_BACK[2], EV_ARRAY_UNDER_EXP_BACK[3]));
        }

        String debugSetting = mModuleRequester.getPreferenceValueForKey("pref_debug_setting_key");
        // Debug mode is on only when the preference string is exactly "on"; null or any other
        // value turns it off.
        postProcessTask.setDebugMode("on".equals(debugSetting));

        CameraCharacteristics c = mModuleReference.getSettingProxy().getCameraCharacteristics(cameraId);
        Rect sensorSize = c.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        SizeF physicalSize = c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);

        postProcessTask.setSensorRect(sensorSize);
        postProcessTask.setLocation(curLocation);
        postProcessTask.setCameraType(cameraId);
        postProcessTask.setCaptureOrientation(capOrien);

        Handler handler = mModuleReference.getHandler();
        int watermarkType = mModuleRequester.getWaterMarkStatus();
        boolean mScreenFlashForFrontCam = mModuleRequester.isScreenFlashing();
        int rawHeight = rawImageCapture.getImageReader().getHeight();
        int rawWidth = rawImageCapture.getImageReader().getWidth();
        mShooting = true;
        final PostProcessTask finalPostProcessTask = postProcessTask;
        AtomicReference<PreviewShotCallback> previewShotCallback = new AtomicReference<>();
        boolean bPreviewCbActived = false;
        postProcessTask.setFixedImageForThumbnailUpdate(isFront ? 6 : 8);
        // With offline support, a one-shot preview frame arrives as a single RGBA buffer and is
        // attached to the task as a preview image; without it no preview callback is passed to the
        // burst (previewShotCallback stays empty).
        if (ProductConfig.isSupportQCOMOffline) {
            boolean bNeedFlipPreviewData = isFront && !mirror;
            previewShotCallback.set(new PreviewShotCallback(displayOrientation, 1.0f, bNeedFlipPreviewData, WaterMarkManager.isWaterMarkLabel(watermarkType)) {
                @Override
                public void onOneShotPreviewFrameData(ByteBuffer buffer, int width, int height) {
                    if (buffer != null) {
                        ImageBuffer imageBuffer = new ImageBuffer(ImageFormat.FLEX_RGBA_8888, width, height);
                        imageBuffer.setByteBuffers(new ByteBuffer[]{buffer});
                        finalPostProcessTask.addPreviewImage(imageBuffer);
                    }
                }
            });
            bPreviewCbActived = true;
        }
        // Sub-task 5 is added only once even when a passed-in task already holds it; onProgress
        // treats id 5 as the preview-thumbnail step.
        if (bPreviewCbActived && !postProcessTask.getSubTasks().contains(5)) {
            postProcessTask.addTask(5);
        }

        CameraCaptureSession.CaptureCallback sessionCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                // The EV read from the result is compared against the touch EV: equal goes to the
                // EV0 list, anything lower to the under-exposed map. With touchev 0 and the back
                // table, -30 and -15 go to the map (two keys) and five results go to the EV0 list.
                int ev = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
                if (ev == 0 + touchev) {
                    ev0Results.add(result);
                    LogUtil.i(TAG, "onCaptureCompleted: add ev0 list +++++");
                }

                if (ev < touchev) {
                    evNResults.put(ev, result);
                }
                finalPostProcessTask.addCaptureResults(result);

                if (finalPostProcessTask.isThumbnailReadyUpdate(PostProcessTask.THUMBNAIL_UPDATE_MODE.FIXED_IMAGE_NUM) && !finalPostProcessTask.fastThumbnail) {
                    CapturePostProcessingCenter.getInstance().postTaskForThumbnail(finalPostProcessTask);
                }
                // Completion is checked both here and in the image listener because results and
                // images arrive independently, so either may complete the set. Posting increments
                // the pending counter that run() later decrements.
                if (finalPostProcessTask.isDataReady()) {
                    CapturePostProcessingCenter.getInstance().postTask(finalPostProcessTask);
                    mPostProcessCount.incrementAndGet();
                    mOutputInterface.postMessageToUi(10303, null, 0, 0);
                    mShooting = false;
                }
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                // A failed frame only clears the in-flight flag; nothing here posts the UI message
                // or drops the task.
                super.onCaptureFailed(session, request, failure);
                mShooting = false;
            }
        };


        // Read before setPostProcessCallback below replaces it, so any callback already on a
        // passed-in task is kept and chained from the new one.
        final CapturePostProcessingCenter.PostProcessCallback singleBokehPostProcessCallback = postProcessTask.getPostProcessCallback();

        // Each available raw image is wrapped and appended to the task in arrival order;
        // ProcessData later pairs images and results by the same index.
        ImageCapture.OnImageAvailableListener availableListener = (reader, imageFormat) -> {
            ImageReaderReference.ImageReference imageReference = reader.acquireNextImage();
            if (imageReference != null) {
                finalPostProcessTask.addImage(new ImageBuffer(imageReference));
                if (finalPostProcessTask.isThumbnailReadyUpdate(PostProcessTask.THUMBNAIL_UPDATE_MODE.FIXED_IMAGE_NUM) && !finalPostProcessTask.fastThumbnail) {
                    CapturePostProcessingCenter.getInstance().postTaskForThumbnail(finalPostProcessTask);
                }
                LogUtil.i(TAG, "onImageAvailable:  postProcessTask.addImage " + imageReference);
                // Here the UI message is posted only in offline mode, whereas the result callback
                // posts it unconditionally; the zoom ratio is captured at the moment the last
                // image arrives.
                if (finalPostProcessTask.isDataReady()) {
                    finalPostProcessTask.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
                    mPostProcessCount.incrementAndGet();
                    if (ProductConfig.isSupportQCOMOffline){
                        mOutputInterface.postMessageToUi(10303, null, 0, 0);
                    }

                    CapturePostProcessingCenter.getInstance().postTask(finalPostProcessTask);
                    mShooting = false;

                }
            }
        };

        // Sub-task 2 is added only when no earlier callback exists to chain to.
        if (singleBokehPostProcessCallback == null) {
            postProcessTask.addTask(2);
        }

        final boolean finalMirror = mirror;
        CapturePostProcessingCenter.PostProcessCallback postProcessCallback = new CapturePostProcessingCenter.PostProcessCallback() {

            @Override
            public void onStart(PostProcessTask captureTask) {
                LogUtil.i(TAG, "onStart: " + captureTask.getSessionId());
                if (singleBokehPostProcessCallback != null) {
                    singleBokehPostProcessCallback.onStart(captureTask);
                }
            }

            @Override
            public void onProgress(PostProcessTask captureTask, int index, int all) {
                LogUtil.i(TAG, "onProgress: index=" + index + ",total=" + all);
                Integer subTaskId = captureTask.getSubTasks().get(index);
                if (subTaskId == 5) {
                    quickThumb.set(captureTask.getThumb());
                    if (quickThumb.get() != null) {
                        mModeImpl.addPreviewToStorage(captureTask);
                    }
                } else {
                    JpegData jpegData = captureTask.removeDebugJpeg(subTaskId);
                    if (jpegData != null) {
                        mModeImpl.addPhotoToStorage(jpegData, CapturePostProcessingCenter.getDescBySubTask(subTaskId), false);
                    }
                }
            }


            @Override
            public void run() {
                ProcessData(previewCaptureResult, cameraId, rawWidth, rawHeight, jpegWidth, jpegHeight, capOrien, displayOrientation, finalMirror, finalPostProcessTask, ev0Results, evNResults, touchev, mScreenFlashForFrontCam, isSupportUHD);
                if (singleBokehPostProcessCallback != null) {
                    singleBokehPostProcessCallback.run();
                }
                mPostProcessCount.decrementAndGet();
            }

            @Override
            public void onEnd(PostProcessTask captureTask) {
                LogUtil.i(TAG, "onEnd: " + captureTask.getSessionId());
                captureTask.getImages().forEach(ImageBuffer::close);
                if (ProductConfig.isSupportQCOMOffline){
                    mModeImpl.updatePhotoToStorage(captureTask);
                }
            }
        };
        postProcessTask.setPostProcessCallback(postProcessCallback);

        boolean enablePdc = false;
        boolean enableFrt = false;
        boolean enableSuperPortrait = false;
        // Optional sub-tasks are added only for a freshly built task: beauty when the level is
        // above 0, at most one portrait variant, distortion correction, upscaling, watermark and
        // the offline step.
        if (posTask == null) {
            if (beautyLevel > 0) {
                postProcessTask.addTask(23);
                postProcessTask.setBeautyLevels(Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length));
            }
            if (portMode) {
                // The portrait choices are tried in order: super portrait needs enough lux and no
                // front screen flash; otherwise repair, otherwise face restoration.
                if (ProductConfig.isSupportSuperPortrait && SettingCharacteristics.getLuxIndex(previewCaptureResult) > ProductConfig.sSuperPortraitThreshold && !mScreenFlashForFrontCam) {
                    postProcessTask.addTask(7);
                    enableSuperPortrait = true;
                } else if (ProductConfig.isSupportPortraitRepair) {
                    postProcessTask.addTask(22);
                } else if (ProductConfig.isSupportFaceRestoration) {
                    // Both preferences are parsed with Integer.parseInt, so a missing or
                    // non-numeric value throws NumberFormatException here, before the burst is
                    // sent.
                    String hair = mModuleRequester.getPreferenceValueForKey("pref_camera_frt_hair");
                    String face = mModuleRequester.getPreferenceValueForKey("pref_camera_frt_face");
                    postProcessTask.addTask(19);
                    postProcessTask.setFrtParam(Integer.parseInt(face), Integer.parseInt(hair));
                    enableFrt = true;
                }
            }

            //Is Support PDC
            if (Utils.isWideAngleCam(cameraId) && ProductConfig.isSupportDistortionCorrection
                    && "on".equals(mModuleRequester.getPreferenceValueForKey("pref_distortion_correction"))) {
                DistortionCorrectionUtil.loadCalibration(mModuleReference.getAppContext());
                postProcessTask.addTask(16);
                enablePdc = true;
            }

            // Upscaling needs either a 50 MP capture or a front capture the product config marks
            // for downscale, plus a YUV capture that reports an upscale size.
            if ((is50mp || (isFront && ProductConfig.isSupportFronCaptureDownScale(jpegWidth, jpegHeight))) && yuvImageCapture != null && yuvImageCapture.getUpScaleSize() != null) {
                Size upScaleSize = yuvImageCapture.getUpScaleSize();
                postProcessTask.addTask(10);
                postProcessTask.setCameraType(cameraId);
                postProcessTask.setUpScaleWidth(upScaleSize.getWidth());
                postProcessTask.setUpScaleHeight(upScaleSize.getHeight());
            }

            if (watermarkType > 0) {
                postProcessTask.setSensorPhysicalSize(physicalSize);
                postProcessTask.setWaterMarkStatus(watermarkType);
                postProcessTask.addTask(8);
            }
            if (ProductConfig.isSupportQCOMOffline){
                postProcessTask.addTask(9);
            }
        }
        // Tracking data is filled from the preview result and settings before the burst is issued;
        // face count is set only when the preview result carries faces.
        CaptureDataTrackingInfo trackingInfo = new CaptureDataTrackingInfo();
        trackingInfo.setModeId(mModeImpl.getModeId());
        trackingInfo.setCameraId(cameraId);
        trackingInfo.setFilterId(filterId);
        trackingInfo.setBeautyLevel(beautyLevel);
        trackingInfo.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
        trackingInfo.setFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key"));
        trackingInfo.setWaterMarkStatus(watermarkType);
        android.hardware.camera2.params.Face[] faces = previewCaptureResult.get(CaptureResult.STATISTICS_FACES);
        if (faces != null) {
            trackingInfo.setFaceNum(faces.length);
        }
        trackingInfo.setIs50Mp(is50mp ? 1 : 0);
        trackingInfo.addAlgorithm("TFNT");
        if (enablePdc) {
            trackingInfo.addAlgorithm("PDC");
        }
        if (enableFrt) {
            trackingInfo.addAlgorithm("FRT");
        }
        if (enableSuperPortrait) {
            trackingInfo.addAlgorithm("SuperPortrait");
        }
        float cct = VendorTagUtil.getWbColorTemperatureValue(previewCaptureResult);
        // Unboxing SENSOR_SENSITIVITY to int throws if the preview result lacks that key.
        int iso = previewCaptureResult.get(CaptureResult.SENSOR_SENSITIVITY);
        trackingInfo.setCct(cct);
        trackingInfo.setIso(iso);
        trackingInfo.setIr(SettingCharacteristics.getIR(previewCaptureResult));
        trackingInfo.setPreviewRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
        trackingInfo.setLuxIndex(SettingCharacteristics.getLuxIndex(previewCaptureResult));
        trackingInfo.setAiSceneInfo(aiSceneInfo);
        mModuleReference.getCameraDataTracking().trackingData("capture_info", trackingInfo.toString());

        // Requests are built from the preview builder after the raw capture has configured it, so
        // the burst inherits its targets plus the per-frame EV settings.
        return rawImageCapture.captureBurstEx(buildBurstCaptureRequest(previewCaptureResult, previewCaptureBuilder, isFront, touchev), sessionCallback, availableListener, previewShotCallback.get(), handler, true, 1);
    }

    private ImageWriter mRawImageWriter;

    public CameraCharacteristics getCameraCharacteristics() {
        return mModuleReference.getSettingProxy().getCameraCharacteristics();
    }

    /**
     * Closes the reprocess writer and queues the offline resource release on the post-processing
     * center instead of running it inline.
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
     * Maps the four Bayer pattern names to raw format codes by exact, case-sensitive match; any
     * other string, including null, throws RuntimeException.
     */
    public static int bayerPatternToRawFormat(String pattern) {
        if ("RGGB".equals(pattern)) {
            return 3337;
        } else if ("GBRG".equals(pattern)) {
            return 3339;
        } else if ("BGGR".equals(pattern)) {
            return 3340;
        } else if ("GRBG".equals(pattern)) {
            return 3338;
        } else {
            throw new RuntimeException("unsupported pattern=" + pattern);
        }
    }

    /**
     * Runs on the post-processing center. It needs at least one under-exposed result in evNResult,
     * since the first key is taken with iterator().next(), which throws on an empty map. Images
     * and results are paired by index, up to the task's image count.
     */
    private void ProcessData(TotalCaptureResult previewCaptureResult, int cameraId, int rawWidth, int rawHeight, int jpegWidth, int jpegHeight, int capOrien, int displayOrientation, boolean finalMirror, PostProcessTask postProcessTask, ArrayList<TotalCaptureResult> ev0Result, HashMap<Integer, TotalCaptureResult> evNResult, int touchev, boolean screenFlashing, boolean uHdrOn) {
        LogUtil.d(TAG, "start process data");
        int imageNum = postProcessTask.getImageSize();
        boolean isUwCam = Utils.isWideAngleCam(cameraId);
        // A wide-angle camera is never treated as front, even if the front check would also pass.
        boolean isFrontCam = !isUwCam && Utils.isFrontCamera(cameraId);
        int rawFormat;
        if (isFrontCam) {
            rawFormat = bayerPatternToRawFormat(ProductConfig.sSensorBayerPatternFront);
        } else {
            // Back cameras use fixed codes: the wide-angle one gets the value the mapping above
            // gives for GBRG, the main one the value for BGGR.
            rawFormat = isUwCam ? 3339 : 3340;
        }
        List<CaptureResult> captureResults = postProcessTask.getCaptureResults();
        List<ImageBuffer> rawImages = postProcessTask.getImages();
        LogUtil.i(TAG, "ProcessData: images = " + rawImages.size() + "  cameraId = " + cameraId + "   uw = " + isUwCam + "    rawFormat = " + rawFormat);

        float[] exposures = new float[imageNum];
        // Which under-exposed EV is chosen depends on HashMap iteration order, not on capture
        // order; every frame with that EV then uses the same stored result.
        Integer turboNightEVKey = evNResult.keySet().iterator().next();
        TotalCaptureResult turbonightEVResult = evNResult.get(turboNightEVKey);
        Face[] validNormalizedFaces = null;
        for (int i = 0; i < imageNum; i++) {
            ImageBuffer image = rawImages.get(i);
            CaptureResult currentCaptureResult = captureResults.get(i);
            int ev = currentCaptureResult.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
            // Every EV0 frame borrows the middle EV0 result as its metadata, e.g. index 5 / 2 = 2
            // for back or 4 / 2 = 2 for front, so all EV0 frames share the same gains and faces.
            if (ev == touchev) {
                currentCaptureResult = ev0Result.get(ev0Result.size() / 2);
            } else if (ev == turboNightEVKey) {
                currentCaptureResult = turbonightEVResult;
            }
            // A missing image or image reference stops the loop, so the final fusion step (which
            // runs only at the last index) is skipped for this task.
            if (image == null || rawImages.get(i).getImageRef() == null) {
                LogUtil.w(TAG, "captureResult or rawData is null");
                break;
            }
            int currentEv = currentCaptureResult.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
            exposures[i] = currentEv;
            // Converts nanoseconds to milliseconds, e.g. 33,333,333 ns gives about 33.33 ms.
            float exposureTime = ((float) currentCaptureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME)) / 1000000.0f;
            float rGain = SettingCharacteristics.getAdrcGain(currentCaptureResult);
            float totalGain = SettingCharacteristics.getTotalGain(currentCaptureResult);
            float sensorGain = SettingCharacteristics.getSensorGain(currentCaptureResult, cameraId);
            // isoGain is sensorGain times totalGain / sensorGain, so it equals totalGain up to
            // float rounding when sensorGain is non-zero.
            float ispGain = totalGain / sensorGain;
            float isoGain = sensorGain * ispGain;

            float[] sensitivity = SettingCharacteristics.getAECsensitivity(currentCaptureResult);
            float drcGain = SettingCharacteristics.getDarkBoostGain(currentCaptureResult);
            float cctPretty = VendorTagUtil.getWbColorTemperatureValue(currentCaptureResult);
            // Scaled and truncated, e.g. isoGain 2.0 and rGain 1.5 give 300.
            int adrc = (int) (isoGain * rGain * 100);

            LogUtil.i(TAG, "ProcessData: totalGain=" + isoGain + ", shutter=" + exposureTime + ", ev=" + currentEv + "   mPreviewResult adrcGain = " + rGain + "   sensitivitys = " + Arrays.toString(sensitivity));
            int jpegOrientation = currentCaptureResult.get(CaptureResult.JPEG_ORIENTATION);

            Face[] faces = currentCaptureResult.get(CaptureResult.STATISTICS_FACES);
            // A frame with no faces reuses the last frame that had some, so one dropped detection
            // does not change face input between frames.
            if (validNormalizedFaces != null && faces.length <= 0 && validNormalizedFaces.length > 0) {
                LogUtil.d(TAG, "ProcessData reset faces value = " + Arrays.toString(validNormalizedFaces));
                faces = validNormalizedFaces;
            }
            int[][] faceRects = new int[faces.length][4];
            Rect[] faceRectsArray = new Rect[faces.length];
            int normalizedFaceNum = getNormalizedFaceRects(faces, faceRects, faceRectsArray);
            if (normalizedFaceNum > 0) {
                validNormalizedFaces = faces;
            }
            // Black level defaults to 64 per channel and is raised to 65 only for the front camera
            // without screen flash at lux index 400 or more.
            int saturate = 1;
            float lux = SettingCharacteristics.getLuxIndex(currentCaptureResult);
            Integer dynamic_white_level = currentCaptureResult.get(CaptureResult.SENSOR_DYNAMIC_WHITE_LEVEL);
            float[] dyBlackLevels = {64, 64, 64, 64};
            if (isFrontCam && !screenFlashing && lux >= 400) {
                dyBlackLevels[0] = 65;
                dyBlackLevels[1] = 65;
                dyBlackLevels[2] = 65;
                dyBlackLevels[3] = 65;
                LogUtil.d(TAG, "ProcessData, luxIndex = " + lux + "  reset blackLevel = 65");
            }

            float[] AwbGain = new float[3];
            // Each AWB gain is unboxed from a vendor result key, which throws if the result lacks
            // it.
            AwbGain[0] = currentCaptureResult.get(SettingCharacteristics.QC_AWB_RGAIN);
            AwbGain[1] = currentCaptureResult.get(SettingCharacteristics.QC_AWB_GGAIN);
            AwbGain[2] = currentCaptureResult.get(SettingCharacteristics.QC_AWB_BGAIN);

            long sensorExpoTime = currentCaptureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            float[][] shadingMap = new float[4][];
            LensShadingMap lensShadingMap = currentCaptureResult.get(CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP);

            LogUtil.i(TAG, "ProcessData: ");
            // Each channel plane is sized rows times columns, e.g. 13 x 17 gives 221 entries.
            int rxc = lensShadingMap.getRowCount();
            int gxc = lensShadingMap.getColumnCount();
            int gc = rxc * gxc;
            shadingMap[0] = new float[gc];
            shadingMap[1] = new float[gc];
            shadingMap[2] = new float[gc];
            shadingMap[3] = new float[gc];

            int gainFactor = lensShadingMap.getGainFactorCount();
            float[] ccmFloat = new float[9];
            float[] gammaFloat = new float[257];
            // CCM and gamma always come from the preview result, not from the frame; without it
            // both arrays stay all zero.
            if (previewCaptureResult != null) {
                Rational[] rationalCcm = SettingCharacteristics.getCCM(previewCaptureResult);
                if (rationalCcm.length > 0) {
                    // Copies at most as many entries as the result provides into the nine-slot
                    // array; unused slots stay 0.
                    for (int ccm = 0; ccm < rationalCcm.length; ++ccm) {
                        ccmFloat[ccm] = rationalCcm[ccm].floatValue();
                    }
                }

                byte[] gammaBytes = new byte[0];
                try {
                    gammaBytes = SettingCharacteristics.getGAMMA(previewCaptureResult);

                } catch (Exception e) {
                    LogUtil.e(TAG, "ProcessData: e", e);
                }

                if (gammaBytes != null && gammaBytes.length > 0) {
                    // Skips a 12-byte header and reads four bytes per value via bytes2int, so a
                    // 1040-byte blob fills all 257 gamma slots.
                    for (int gam = 0, byteCnt = 12; byteCnt < gammaBytes.length; byteCnt += 4, ++gam) {
                        gammaFloat[gam] = bytes2int(new byte[]{gammaBytes[byteCnt], gammaBytes[byteCnt + 1], gammaBytes[byteCnt + 2], gammaBytes[byteCnt + 3]});
                    }
                }
            }
            LogUtil.i(TAG, "ProcessData: rxc=" + gxc + "x" + rxc + ", gc=" + gainFactor + "   ccmFloat = " + Arrays.toString(ccmFloat));
            int factor = 0;
            // Fills the planes row-major: entry (row r, column g) lands at r * columns + g, e.g.
            // row 1, column 2 of a 4-column map is index 6. Channels go red, even green, odd
            // green, blue.
            for (int r = 0; r < rxc; ++r) {
                for (int g = 0; g < gxc; ++g) {
                    RggbChannelVector rggbChannelVector = lensShadingMap.getGainFactorVector(g, r);
                    shadingMap[0][factor] = rggbChannelVector.getRed();
                    shadingMap[1][factor] = rggbChannelVector.getGreenEven();
                    shadingMap[2][factor] = rggbChannelVector.getGreenOdd();
                    shadingMap[3][factor] = rggbChannelVector.getBlue();
                    factor++;
                }
            }

            LogUtil.i(TAG, "TurboNight.addInputImage ++ ");
            // Reads the hidden native handle of the image's HardwareBuffer by reflection, which
            // the offline helper then turns into a file descriptor and a graphic buffer for the
            // native call.
            Long hb = (Long) ApiHelper.getDeclaredField("android.hardware.HardwareBuffer", "mNativeObject",
                    rawImages.get(i).getImageRef().get().getHardwareBuffer());
            // The frame index and total count are passed so the native side can tell when all
            // inputs are in; image i carries exposures[i], filled in this same iteration.
            TurboNightUtil.addInputImage(OfflinePostProc.getHardwareBufferFD(hb),
                    OfflinePostProc.getGraphicBuffer(hb),
                    image.getByteBuffers()[0], image.getWidth(), image.getHeight(),
                    i, exposures[i], true, isUwCam, dynamic_white_level,
                    dyBlackLevels, ccmFloat, gammaFloat, AwbGain, exposureTime, sensorGain, ispGain, cctPretty,
                    drcGain, isoGain, lux, sensorExpoTime, rGain,
                    saturate, shadingMap[0].length, shadingMap, isFrontCam, rawFormat,
                    imageNum, normalizedFaceNum, jpegOrientation, faceRects, displayOrientation, adrc);
            LogUtil.i(TAG, "TurboNight.addInputImage --");
            LogUtil.d(TAG, "end process data" + ":" + i);

            // Fusion runs once, after the last input was added, using that last frame's metadata
            // as the reference arguments.
            if (i == imageNum - 1) {

                postProcessTask.getMakerNote().put("ID", String.valueOf(cameraId));
                float zoomRatio = mModuleReference.getFeatureManager().getZoomRatio();
                if (mInSensorZoomStatus == 1){
                    zoomRatio = zoomRatio/2.f;
                    LogUtil.i(TAG, "ProcessData: zoomRatio = "+zoomRatio);
                }
                int[] metadataInfo = new int[4];
                long[] gammaTable = SettingCharacteristics.getGTM(previewCaptureResult);
                LogUtil.i(TAG, "ProcessData: gtm = " + Arrays.toString(gammaTable));

                LogUtil.d(TAG, "TurboNight.ProcessImage ++ inWidth = " + rawWidth + "   inHeight = " + rawHeight + "   outWidth = " + jpegWidth + "   outHeight = " + jpegHeight);
                // The P010 output image is dequeued at the raw frame's size and its Y, U and V
                // planes and strides are passed separately, since the native call takes them in Y,
                // V, U order.
                Image yuvInputImage = OfflinePostProc.dequeueP010InputImage(image.getWidth(), image.getHeight());
                ByteBuffer yBuffer = yuvInputImage.getPlanes()[0].getBuffer();
                int ystride = yuvInputImage.getPlanes()[0].getRowStride();
                ByteBuffer vBuffer = yuvInputImage.getPlanes()[2].getBuffer();
                int vStride = yuvInputImage.getPlanes()[2].getRowStride();
                ByteBuffer uBuffer = yuvInputImage.getPlanes()[1].getBuffer();
                int uStride = yuvInputImage.getPlanes()[1].getRowStride();

                long ret = TurboNightUtil.processImageCorrectly(yuvInputImage.getWidth(), yuvInputImage.getHeight(), exposures, gammaTable, isFrontCam,
                        rawFormat, normalizedFaceNum, jpegOrientation, faceRects, displayOrientation, currentEv, dynamic_white_level,
                        dyBlackLevels, ccmFloat, gammaFloat, AwbGain, exposureTime, sensorGain, ispGain, isoGain, lux, sensorExpoTime,
                        rGain, saturate, shadingMap[0].length, shadingMap, yBuffer, ystride, vBuffer, vStride, uBuffer, uStride, metadataInfo);

                LogUtil.d(TAG, "TurboNight.ProcessImage --, result = " + ret);

                // The algorithm writes its output crop as left, top, right, bottom into
                // metadataInfo; when the request had a crop region, Rect.intersect narrows the
                // crop to the overlap and leaves it unchanged if they do not overlap.
                Rect outCropRegion = new Rect(metadataInfo[0], metadataInfo[1], metadataInfo[2], metadataInfo[3]);

                Rect zoomCropRect = currentCaptureResult.getRequest().get(CaptureRequest.SCALER_CROP_REGION);
                LogUtil.i(TAG, "reprocess: algo outCropRegion=" + outCropRegion);
                if (zoomCropRect != null) {
                    LogUtil.i(TAG, "reprocess: zoom outCropRegion=" + zoomCropRect);
                    outCropRegion.intersect(zoomCropRect);
                }
                LogUtil.i(TAG, "ProcessData: in wxh=" + rawWidth + "x" + rawHeight + ",out wxh=" + jpegWidth + "x" + jpegHeight);
                LogUtil.i(TAG, "reprocess: final outCropRegion=" + outCropRegion);
                if (ProductConfig.isSupportQCOMOffline) {
                    try {
                        LogUtil.i(TAG, "doProcessOffline+++ outWidth = " + jpegWidth + "    outHeight = " + jpegHeight);
                        Image yuvInput = OfflinePostProc.dequeueYuvInputImage(jpegWidth, jpegHeight);
                        // The crop is doubled before offline processing, e.g. (100, 50, 2100,
                        // 1550) becomes (200, 100, 4200, 3100).
                        outCropRegion.left *= 2;
                        outCropRegion.top *= 2;
                        outCropRegion.right *= 2;
                        outCropRegion.bottom *= 2;
                        Map offlineProcParam = new HashMap<>();
                        offlineProcParam.put(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.TURBONIGHT.ordinal());
                        offlineProcParam.put(SettingCharacteristics.NT_NIGHT_OFFLINE_REQUEST_KEY, cameraId);
                        offlineProcParam.put(CaptureRequest.SCALER_CROP_REGION, outCropRegion);

                        boolean doProcessOffline;
                        // A zero return passes the fused P010 image with night mode set; any other
                        // value falls back to processing the last raw frame with night mode NONE.
                        if (ret == 0) {
                            LogUtil.i(TAG, "doProcessOffline P010ToYUV");
                            doProcessOffline = OfflinePostProc.doProcessOffline(yuvInputImage, yuvInput, (android.hardware.camera2.TotalCaptureResult) currentCaptureResult, 4, offlineProcParam);
                        } else {
                            LogUtil.i(TAG, "doProcessOffline BAYToYUV");
                            offlineProcParam.put(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal());
                            doProcessOffline = OfflinePostProc.doProcessOffline(image.getImageRef().get(), yuvInput, (android.hardware.camera2.TotalCaptureResult) currentCaptureResult, 1, offlineProcParam);
                        }
                        LogUtil.i(TAG, "ProcessData: doProcessOffline = " + doProcessOffline);
                        boolean xchang = false;
                        if (capOrien == 90 || capOrien == 270) {
                            xchang = true;
                        }
                        int outW = xchang ? jpegHeight : jpegWidth;
                        int outH = xchang ? jpegWidth : jpegHeight;

                        // The raw frames and results are closed and cleared and replaced by the
                        // single YUV output with the capture rotation and mirror, so later
                        // sub-tasks see only one image.
                        rawImages.forEach(ImageBuffer::close);
                        rawImages.clear();
                        captureResults.clear();
                        ImageBuffer imageBuffer = new ImageBuffer(yuvInput);

                        imageBuffer.setRotation(capOrien);

                        imageBuffer.setMirror(finalMirror);
                        postProcessTask.addImage(imageBuffer);
                        postProcessTask.addCaptureResults(currentCaptureResult);
                        LogUtil.d(TAG, "doProcessOffline---");
                        // Night flag is 0 when the reference request had no crop region and 1
                        // otherwise.
                        postProcessTask.setNight(zoomCropRect == null ? 0 : 1);
                        if (uHdrOn && !isFrontCam) {
                            com.taltato.camera.ui.utils.Utils.doHdrImage(postProcessTask, yuvInputImage, yuvInput, offlineProcParam);
                        }
                        yuvInputImage.close();

                    } catch (Exception e) {
                        // Any exception in the offline step clears the in-flight flag and posts
                        // the same UI message as a normal finish; the task keeps its raw images in
                        // that case.
                        mShooting = false;
                        mOutputInterface.postMessageToUi(10303, null, 0, 0);
                        LogUtil.e(TAG, "doProcessOffline failed", e);
                    }
                }
                yuvInputImage.close();
            }
        }
    }

    /**
     * Copies each face's bounds into both output arrays, which must have at least srcFaces.length
     * slots, and returns the number of faces; an empty array returns 0.
     */
    private int getNormalizedFaceRects(Face[] srcFaces, int[][] normaledFaces, Rect[] faceRectArray) {
        Rect face_rect = null;
        int face_id = 0;
        int[] arr = null;
        //convert faces to normal array
        for (Face f : srcFaces) {
            arr = new int[4];
            face_rect = f.getBounds();
            arr[0] = face_rect.left;
            arr[1] = face_rect.top;
            arr[2] = face_rect.right;
            arr[3] = face_rect.bottom;
            normaledFaces[face_id] = arr;
            faceRectArray[face_id] = face_rect;
            face_id++;

        }
        return face_id;
    }

    /**
     * Builds the value from four bytes, e.g. {0x01, 0x02, 0x00, 0x00} gives 0x0201 = 513.
     */
    public int bytes2int(byte[] b) {
        int mask = 0xff;
        int temp = 0;
        int res = 0;
        // little-endian: b[0] is the lowest byte
        for (int i = 3; i >= 0; i--) {
            res <<= 8;
            temp = b[i] & mask;
            res |= temp;
        }
        return res;
    }

    /**
     * Always returns null, so no reprocess input stream is configured by this helper.
     */
    public InputConfiguration configInputStream(Size rawSize, Size photoSize, CaptureRequest.Builder mPreviewBuilder) {
        return null;
    }

    /**
     * Clears the in-flight flag and posts the finish message with -1 as the first argument, where
     * the capture paths pass 0.
     */
    public void onPause() {
        mShooting = false;
        mOutputInterface.postMessageToUi(10303, null, -1, 0);
    }

    /**
     * Requires mModeImpl to be a PhotoMode; any other mode makes the final cast throw
     * ClassCastException. A null reader or no available image returns without storing anything.
     */
    private void onCaptureFinish(ImageReader imageReader, TotalCaptureResult result) {
        if (imageReader != null) {
            Image image = imageReader.acquireLatestImage();
            if (image == null) {
                return;
            }

            int mImageWidth = image.getWidth();
            int mImageHeight = image.getHeight();

            final long timestamp = image.getTimestamp();
            int rotate = mModeImpl.getCaptureOrientation();
            byte[] bytes = YuvUtils.getByteFromNV21Image(image, rotate, mModeImpl.isFrontCam() && mModuleReference.getSettingProxy().isMirror());
            image.close();

            // The NV21 bytes are already rotated, so width and height swap for 90 or 270 degrees,
            // e.g. 4000 x 3000 becomes 3000 x 4000.
            if (rotate == 90 || rotate == 270) {
                int mTemp = mImageWidth;
                mImageWidth = mImageHeight;
                mImageHeight = mTemp;
            }

            YuvImage yuv = new YuvImage(bytes, ImageFormat.NV21, mImageWidth, mImageHeight, null);
            int watermarkStatus = mModuleRequester.getWaterMarkStatus();
            if (watermarkStatus > 0) {
                WaterMarkManager.addWaterMark(yuv);
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Compresses the whole rotated frame at quality 95 after any watermark was drawn into
            // the YUV data.
            yuv.compressToJpeg(new Rect(0, 0, mImageWidth, mImageHeight), 95, out);
            byte[] compressedData = out.toByteArray();

            JpegData jpegData = new JpegData(compressedData, timestamp, mImageWidth, mImageHeight);
            ((PhotoMode) mModeImpl).addPhotoAndExifToStorage(jpegData, result, mModuleRequester.getFilterId());

        }
    }

    /**
     * Busy while a burst is in flight or while three or more fused tasks are pending across all
     * instances.
     */
    public boolean isCapturing() {
        return mShooting || mPostProcessCount.get() >= TURBO_NIGHT_POST_PROCESS_LMT;
    }
}

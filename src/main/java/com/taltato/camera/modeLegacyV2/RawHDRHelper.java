/*
 * Runs a multi-frame RAW HDR capture from shutter press to a finished image. onShutterButtonClick
 * sets up a PostProcessTask with its sub tasks, chains a post-process callback, records tracking
 * data and submits a RAW burst; the capture callback and the image listener both feed results and
 * images into the task and post it to CapturePostProcessingCenter once it reports data ready. The
 * callback's run calls ProcessData, which derives a per-frame EV array, hands each RAW frame and
 * its metadata to the native RawHDRUtil handle, fuses them into a P010 image and, when offline
 * processing is supported, reprocesses that into a YUV image that is added back to the task. The
 * volatile mShooting flag and the static mPostProcessCount counter decide isCapturing and the
 * 10304 UI messages, and the native handles are created lazily by init and freed by uninit, which
 * release posts to the post-processing center.
 */
package com.taltato.camera.modeLegacyV2;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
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

import com.taltato.algolib.altekColorFringeReduction.AltekColorFringeReductionUtil;
import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.algolib.distortioncorrection.DistortionCorrectionUtil;
import com.taltato.algolib.offlineproc.OfflinePostProc;
import com.taltato.algolib.rawhdr.RawHDRUtil;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.captureUtil.PostProcessTask;
import com.taltato.camera.mode.WaterMarkManager;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.interact.IModuleCallback;
import com.taltato.cameracore.context.module.usecaseV2.ImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.RawImageCapture;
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
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds one writer, two native HDR handles with their shared init size, and a shooting flag per
 * instance, while the post-process counter is static and shared by every instance.
 */
public class RawHDRHelper {

    private static final String TAG = "RawHDRHelper";

    public static final float MIN_FACE_RATIO = 0;
    /**
     * Back-pressure threshold: once three tasks are counted as posted and not yet finished,
     * isCapturing reports true and 10304 is sent with true; run sends it with false when the count
     * drops back below three.
     */
    private final static int HDR_POST_PROCESS_LMT = 3;
    private final AbstractModeImpl mModeImpl;
    /**
     * Incremented when a ready task is posted (by the capture callback and, separately, by the
     * image listener) and decremented once at the end of each run, so its value spans every helper
     * instance.
     */
    public static final AtomicInteger mPostProcessCount = new AtomicInteger();
    private final IModuleReference mModuleReference;
    private final IModuleRequester mModuleRequester;
    private final IModuleCallback mOutputInterface;
    /**
     * Created against the session's input surface only when offline processing is not supported;
     * configPreview and release close it.
     */
    private ImageWriter mRawImageWriter;

    /**
     * mInitMainWidth and mInitMainHeight are shared by both handles, so a size change seen through
     * either camera type tears down both handles in init.
     */
    private int mInitMainWidth;
    private int mInitMainHeight;
    private long mMainHDRHandler;
    private long mMainHDRFrontHandler;
    public RawHDRHelper(IModuleReference moduleReference, IModuleRequester moduleRequester,
                        IModuleCallback output, AbstractModeImpl mode) {
        mModuleReference = moduleReference;
        mModuleRequester = moduleRequester;
        mOutputInterface = output;
        mModeImpl = mode;
    }

    /**
     * When this is 1, the last-frame step of ProcessData halves the zoom ratio it passes to fringe
     * reduction; it starts at 0.
     */
    private int mInSensorZoomStatus = 0;

    /**
     * Any earlier writer is closed before a new one is made, so reconfiguring never leaves two
     * writers on the session's input surface; the new writer allows up to 3 queued images.
     */
    public void configPreview(CameraCaptureSession captureSession,
                              CaptureRequest.Builder builder, List<OutputConfiguration> outputList, SurfaceTexture surfaceTextureRecord) {
        if (mRawImageWriter != null) mRawImageWriter.close();
        if (!ProductConfig.isSupportQCOMOffline) {
            mRawImageWriter = ImageWriter.newInstance(captureSession.getInputSurface(), 3);
        }
    }

    /**
     * Written from camera callbacks, the image listener and the post-processing thread and read by
     * isCapturing, hence volatile. Set true just before the burst is submitted; cleared when a
     * ready task is posted, when a sequence aborts, when a sequence with a failed frame completes,
     * when offline reprocessing throws, and in onPause.
     */
    private volatile boolean mShooting = false;

    /**
     * Builds seven requests from one shared builder: four ZSL frames at the incoming exposure
     * offset of 0, tagged sequence 1..4 of 4, then three non-ZSL frames with AWB locked at
     * compensation -24, -12 and 0. Each build() snapshots the builder, so every value set in the
     * loop (noise reduction, auto control mode, disabled scene mode) carries over into the three
     * bracket frames unless overwritten.
     */
    private List<CaptureRequest> buildHDRBurstCaptureRequest(TotalCaptureResult previewResult,
                                                             CaptureRequest.Builder builder, int cameraId) {
        List<CaptureRequest> captures = new ArrayList<>();
        Boolean zsl = false;
        Integer exposureEv = 0;
        // exposureEv stays 0 across the loop, so all four tagged frames share the same
        // compensation and differ only in their sequence id.
        for (int i = 0; i < 4; i++) {
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureEv);
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);
            builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CameraMetadata.NOISE_REDUCTION_MODE_FAST);
            builder.set(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, (byte) 0x0);
            builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_DISABLED);
            builder.set(SettingCharacteristics.NT_RAW_HDR_ENABLE, 1);

            // If setting the sequence tags throws IllegalArgumentException it is only logged, and
            // the frame is still built and added without those tags.
            try {
                builder.set(SettingCharacteristics.NT_SEQUENCE_ID, i + 1);
                builder.set(SettingCharacteristics.NT_TOTAL_NUM, 4);
            }  catch (IllegalArgumentException e) {
                LogUtil.e(TAG, "buildHDRBurstCaptureRequest: ", e);
            }
            captures.add(builder.build());
        }
        // Zeroing the sequence tags keeps the three bracket frames below from carrying the last
        // loop value (sequence 4 of 4).
        try {
            builder.set(SettingCharacteristics.NT_SEQUENCE_ID, 0);
            builder.set(SettingCharacteristics.NT_TOTAL_NUM, 0);
        }  catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "buildHDRBurstCaptureRequest: ", e);
        }
        // The three bracket frames step compensation -24, -12, 0 with AWB lock on and zsl set to
        // false.
        builder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, -24);
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, zsl);
        builder.set(SettingCharacteristics.NT_RAW_HDR_ENABLE, 1);
        captures.add(builder.build());

        builder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, -12);
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, zsl);
        builder.set(SettingCharacteristics.NT_RAW_HDR_ENABLE, 1);
        captures.add(builder.build());

        builder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, zsl);
        builder.set(SettingCharacteristics.NT_RAW_HDR_ENABLE, 1);
        captures.add(builder.build());

        LogUtil.i(TAG, "buildHDRBurstCaptureRequest: requests = " + captures.size());
        // Counts one "hdr_capture" tracking event each time a burst list is built here.
        mModuleReference.getCameraDataTracking().trackingData("hdr_capture", 1);
        return captures;
    }

    /**
     * Every hook returns false; onShutterButtonClick installs this callback on the RawImageCapture
     * before each burst.
     */
    private final ImageCapture.InterceptCaptureCallback mRawCaptureInterceptCallback =
            new ImageCapture.InterceptCaptureCallback() {
                @Override
                public boolean onCaptureStart() {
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

                @Override
                public boolean onShutter() {
                    return false;
                }

            };

    /**
     * Returns whatever captureBurstEx returns. A caller-supplied task is reused as is; only when
     * task is null is a new one built with debug, sensor rect, location, camera type, orientation
     * and zoom. Sub tasks, callbacks and tracking are all set up before the burst is submitted,
     * because results and images can reach the task as soon as the capture starts.
     */
    public boolean onShutterButtonClick(TotalCaptureResult previewResult, CaptureRequest.Builder builder,
                                        int cameraId, RawImageCapture imageCapture, int[] afRegions,
                                        boolean frtOn, int beautyLevel, boolean downScaleCapture,
                                        PostProcessTask task, Size downScaleSize, double motionSpeed,
                                        float ir, float[] exposures, int aiSceneInfo, boolean upperHDROn
    ) {
        LogUtil.i(TAG, "onShutterButtonClick: ");
        // A one-element array lets the anonymous callback store the thumbnail bitmap it receives
        // in onProgress.
        Bitmap[] mPreviewBmp = new Bitmap[1];
        imageCapture.setInterceptCaptureCallback(mRawCaptureInterceptCallback);

        boolean isFrontFlag = mModeImpl.isFrontCam();

        // Front cameras get a sensor pixel mode derived from the reader's size and format, set
        // before configCaptureRequestBuilder applies the capture's own settings.
        if (isFrontFlag) {
            Size size = new Size(imageCapture.getImageReader().getWidth(),
                    imageCapture.getImageReader().getHeight());
            int pixelMode = mModuleReference.getSettingProxy().getPixelMode(size,
                    imageCapture.getImageReader().getImageFormat());
            builder.set(CaptureRequest.SENSOR_PIXEL_MODE, pixelMode);
        }
        imageCapture.configCaptureRequestBuilder(builder);

        // Read after configCaptureRequestBuilder and unboxed to int, so the builder must already
        // hold an exposure compensation. This offset is passed to the burst builder and to
        // ProcessData, which subtracts it from every frame's compensation when deriving EVs.
        int mHdrExpOffset = builder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);

        mModuleReference.getCameraCaptureSession();
        SettingContextOutInterface settingProxy = mModuleReference.getSettingProxy();

        String sessionId = UUID.randomUUID().toString();
        int orientation = mModuleReference.getSettingProxy().getCaptureOrientation();
        int filterId = mModuleRequester.getFilterId();
        int captureOrientation = settingProxy.getCaptureOrientation();
        int displayOrientation = settingProxy.getDisplayOrientation();
        // Mirroring applies only to the front camera and only when the mirror setting is on.
        boolean mirror = isFrontFlag && settingProxy.isMirror();
        Location location = mModuleReference.getSettingProxy().getCurLocation();
        int outWidth = imageCapture.getPictureSize().getWidth();
        int outHeight = imageCapture.getPictureSize().getHeight();

        float mPreviewLuxIndex = SettingCharacteristics.getLuxIndex(previewResult);
        float PreviewAdrcGain = SettingCharacteristics.getAdrcGain(previewResult);

        // Dehaze on: the front camera uses checkDehazeLevel and back cameras get -1, which adds no
        // dehaze sub task. Dehaze off: the level comes from the debug preference and
        // Integer.parseInt throws NumberFormatException if that value is not an integer string.
        int dehazeLevel;
        if (mModuleReference.getSettingProxy().isDehazeOn()) {
            if (isFrontFlag) {
                float luxIndex = SettingCharacteristics.getLuxIndex(previewResult);
                dehazeLevel = checkDehazeLevel(luxIndex, exposures, ir);
            } else {
                dehazeLevel = -1;
            }
        }else {
            String level = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_dehaze_level");
            LogUtil.i(TAG, "onShutterButtonClick: dehazeOff use debug level=" + level);
            dehazeLevel = Integer.parseInt(level);
        }

        CameraCharacteristics cameraCharacteristics =
                mModuleReference.getSettingProxy().getCameraCharacteristics(cameraId);
        // Kept for the watermark step below, which needs the sensor's physical size.
        SizeF physicalSize = cameraCharacteristics.get(
                CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);

        if (task == null) {
            task = new PostProcessTask(mModuleReference, sessionId, orientation, mirror,
                    filterId, 7, 7);

            String debugStr = mModuleRequester.getPreferenceValueForKey(
                    "pref_debug_setting_key");
            // Debug mode is on only when the preference is exactly "on"; a null value counts as
            // off.
            boolean needDebug = "on".equals(debugStr);

            Rect sensorRect = cameraCharacteristics.get(
                    CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

            task.setDebugMode(needDebug);
            task.setSensorRect(sensorRect);
            task.setLocation(location);
            task.setCameraType(cameraId);
            task.setCaptureOrientation(captureOrientation);
            task.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
            // In debug mode the preview lux index, ADRC gain, IR and motion speed are attached to
            // the task as a description string.
            if (needDebug) {
                String desc = "luxindex_" + mPreviewLuxIndex + "_previewAdrcGain_" + PreviewAdrcGain
                        + "_ir_" + ir + "_motionspeed_" + motionSpeed;
                task.addDesc(desc);
            }
        }

        Handler handler = mModuleReference.getHandler();
        int waterMarkStatus = mModuleRequester.getWaterMarkStatus();
        int inHeight = imageCapture.getImageReader().getHeight();
        int inWidth = imageCapture.getImageReader().getWidth();
        // Raised before submission so isCapturing already reports busy while the burst is in
        // flight.
        mShooting = true;
        // Combined with FIXED_IMAGE_NUM in isThumbnailReadyUpdate, which both the capture callback
        // and the image listener check to post an early thumbnail task.
        task.setFixedImageForThumbnailUpdate(4);
        PreviewShotCallback previewCallback = null;

        // With offline processing, each one-shot preview frame is wrapped as an ImageBuffer and
        // stored as a preview image on the task; sub task 5 is added only if missing, so a reused
        // task does not get it twice.
        if (ProductConfig.isSupportQCOMOffline) {
            PostProcessTask finalTask = task;
            previewCallback = new PreviewShotCallback(displayOrientation, 1.0f,
                    isFrontFlag && !mirror, WaterMarkManager.isWaterMarkLabel(waterMarkStatus)) {
                @Override
                public void onOneShotPreviewFrameData(ByteBuffer data, int dataWidth, int dataHeight) {
                    if (data != null) {
                        ImageBuffer imageBuffer = new ImageBuffer(42, dataWidth, dataHeight);
                        imageBuffer.setByteBuffers(new ByteBuffer[]{data});
                        finalTask.addPreviewImage(imageBuffer);
                    }
                }
            };

            // sub task 5 produces the preview thumbnail
            if (!task.getSubTasks().contains(5))
                task.addTask(5);
        }

        PostProcessTask finalTask1 = task;
        // Collects every TotalCaptureResult into the task and posts the task once isDataReady is
        // true. The same check runs in the image listener, because results and images may complete
        // in either order.
        CameraCaptureSession.CaptureCallback mPreCaptureCallback =
                new CameraCaptureSession.CaptureCallback() {
                    // Shared across all frames of the burst: a single failed frame marks the whole
                    // sequence.
                    final boolean[] captureFailed = new boolean[1];

                    @Override
                    public void onCaptureCompleted(
                            CameraCaptureSession session,
                            CaptureRequest request,
                            TotalCaptureResult result) {
                        // Results are appended in arrival order; ProcessData pairs them with
                        // images by index, so both lists must stay aligned.
                        finalTask1.addCaptureResults(result);
                        if (!finalTask1.fastThumbnail
                                && finalTask1.isThumbnailReadyUpdate(
                                PostProcessTask.THUMBNAIL_UPDATE_MODE.FIXED_IMAGE_NUM)) {
                            CapturePostProcessingCenter.getInstance().postTaskForThumbnail(finalTask1);
                        }
                        if (finalTask1.isDataReady()) {
                            CapturePostProcessingCenter.getInstance().postTask(finalTask1);
                            // Counted on every ready task here. The image listener counts too, but
                            // sends 10304 only when QCOM offline is supported.
                            int i = mPostProcessCount.incrementAndGet();
                            if (i >= HDR_POST_PROCESS_LMT) {
                                mOutputInterface.postMessageToUi(10304, true, 0, 0);
                            }
                            mShooting = false;
                        }
                    }

                    @Override
                    public void onCaptureFailed(CameraCaptureSession session,
                                                CaptureRequest request, CaptureFailure failure) {
                        super.onCaptureFailed(session, request, failure);
                        // A failure only records the flag; mShooting is cleared later, in
                        // onCaptureSequenceCompleted, once the whole burst has finished.
                        captureFailed[0] = true;
                    }


                    @Override
                    public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId,
                                                           long frameNumber) {
                        super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
                        if (captureFailed[0]) {
                            mShooting = false;
                        }
                    }

                    @Override
                    public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                        super.onCaptureSequenceAborted(session, sequenceId);
                        // An aborted sequence clears mShooting at once, because no ready task will
                        // be posted to clear it.
                        mShooting = false;
                    }
                };

        // A task that already has a callback keeps it: the new callback chains to it from onStart
        // and run, and the extra sub tasks below are skipped.
        CapturePostProcessingCenter.PostProcessCallback singleBokehPostProcessCallback = task.getPostProcessCallback();
        if (singleBokehPostProcessCallback == null) {
            task.addTask(2);
        }

        // Effectively final copies so the anonymous post-process callback can capture them;
        // several copies refer to the same task object.
        int finalOutWidth = outWidth;
        int finalOutHeight = outHeight;
        boolean finalMirror = mirror;
        PostProcessTask finalTask2 = task;

        CapturePostProcessingCenter.PostProcessCallback finalPostProcessCallback = singleBokehPostProcessCallback;
        Bitmap[] finalMPreviewBmp = mPreviewBmp;
        int finalInHeight = inHeight;
        int finalInWidth = inWidth;
        int finalCaptureOrientation = captureOrientation;
        int finalDisplayOrientation = displayOrientation;
        int finalDehazeLevel = dehazeLevel;
        PostProcessTask finalTask3 = task;
        // Despite its name this holds the camera id; ProcessData receives it as cameraType.
        int finalZoom = cameraId;
        PostProcessTask finalTask4 = task;
        int finalBeautyLevel = beautyLevel;
        PostProcessTask finalTask7 = task;
        boolean finalIsUpperHDROn = upperHDROn;
        // Chained callback: wraps any earlier callback, runs the HDR fusion in run, stores
        // progress output and closes task images at the end.
        CapturePostProcessingCenter.PostProcessCallback o2 = new CapturePostProcessingCenter.PostProcessCallback() {
            @Override
            public void onStart(PostProcessTask postProcessTask) {
                LogUtil.i(TAG, "onStart: " + postProcessTask.getSessionId());

                if (finalPostProcessCallback != null) {
                    finalPostProcessCallback.onStart(postProcessTask);
                }
            }

            @Override
            public void onProgress(PostProcessTask postProcessTask, int i, int total) {
                // i indexes the task's sub-task list, so it is mapped back to the sub-task id
                // before dispatching.
                Integer subTask = postProcessTask.getSubTasks().get(i);
                LogUtil.i(TAG, "onProgress: index=" + i + ",total=" + total + "   subTask = " + subTask);
                // Sub task 5 yields the thumbnail bitmap, saved as a preview only when non-null;
                // any other sub task saves its debug JPEG, labelled by sub-task description, only
                // when removeDebugJpeg returns one.
                if (subTask == 5) {
                    finalMPreviewBmp[0] = postProcessTask.getThumb();
                    if (finalMPreviewBmp[0] != null) {
                        mModeImpl.addPreviewToStorage(postProcessTask);
                    }
                } else {
                    JpegData data = postProcessTask.removeDebugJpeg(subTask);
                    if (data != null) {
                        mModeImpl.addPhotoToStorage(data, CapturePostProcessingCenter.getDescBySubTask(subTask), false);
                    }
                }
            }

            @Override
            public void run() {
                ProcessData(previewResult, finalZoom, finalInWidth, finalInHeight, finalOutWidth, finalOutHeight,
                        finalCaptureOrientation, finalDisplayOrientation, finalMirror,
                        finalTask7, mHdrExpOffset, ir, motionSpeed, finalIsUpperHDROn);
                if (finalPostProcessCallback != null) {
                    finalPostProcessCallback.run();
                }
                int inum = mPostProcessCount.get();
                int postProcessCount = mPostProcessCount.decrementAndGet();
                if (inum >= HDR_POST_PROCESS_LMT && postProcessCount < HDR_POST_PROCESS_LMT) {
                    mOutputInterface.postMessageToUi(10304, false, 0, 0);
                }
            }

            @Override
            public void onEnd(PostProcessTask postProcessTask) {
                LogUtil.i(TAG, "onEnd: " + postProcessTask.getSessionId());
                // Closes every buffer left in the task, including the processed output ProcessData
                // added.
                postProcessTask.getImages().forEach(ImageBuffer::close);
                // With offline processing, the stored photo is updated from the finished task.
                if (ProductConfig.isSupportQCOMOffline) {
                    mModeImpl.updatePhotoToStorage(postProcessTask);
                }
            }
        };
        // Replaces the task's callback; the previous one survives only through
        // finalPostProcessCallback.
        task.setPostProcessCallback(o2);
        boolean enableFRT = false;
        boolean enableDehaze = false;
        boolean enablePDC = false;
        // Set even when the level is -1 or 0; only a positive level adds sub task 24.
        task.setDehazeParam(finalDehazeLevel);
        // These sub tasks are added only for a task that had no callback, so a reused task keeps
        // its existing sub-task list.
        if (singleBokehPostProcessCallback == null) {

            // Sub task 24 goes with the DEHAZE tracking entry; levels from checkDehazeLevel are
            // 15, 30, 37, 45 or -1.
            if (finalDehazeLevel > 0) {
                finalTask3.addTask(24);
                enableDehaze = true;
            }

            // Sub task 23 gets its own copy of the beauty levels array, so later changes to the
            // shared array do not affect this task.
            if (finalBeautyLevel > 0) {
                task.addTask(23);
                task.setBeautyLevels(Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length));
            }

            // Portrait repair (22) takes precedence; face restoration (19) runs only without it
            // and parses face and hair levels from preferences, which must be integer strings.
            if (frtOn) {
                if (ProductConfig.isSupportPortraitRepair) {
                    task.addTask(22);
                } else if (ProductConfig.isSupportFaceRestoration) {
                    enableFRT = true;
                    String hairLevel = mModuleRequester.getPreferenceValueForKey("pref_camera_frt_hair");
                    String faceLevel = mModuleRequester.getPreferenceValueForKey("pref_camera_frt_face");

                    task.addTask(19);
                    task.setFrtParam(Integer.parseInt(faceLevel), Integer.parseInt(hairLevel));
                }
            }

            // Distortion correction needs a wide-angle camera, product support and the preference
            // set to "on"; the calibration is loaded before sub task 16 is queued.
            if (Utils.isWideAngleCam(cameraId)) {
                if (ProductConfig.isSupportDistortionCorrection) {
                    String distortionStr = mModuleRequester.getPreferenceValueForKey("pref_distortion_correction");
                    if ("on".equals(distortionStr)) {
                        enablePDC = true;
                        DistortionCorrectionUtil.loadCalibration(mModuleReference.getAppContext());
                        task.addTask(16);
                    }
                }
            }

            // Any positive watermark status adds sub task 8 with the sensor's physical size and
            // the status.
            if (waterMarkStatus > 0) {
                finalTask4.setSensorPhysicalSize(physicalSize);
                finalTask4.setWaterMarkStatus(waterMarkStatus);
                task.addTask(8);
            }

            // Sub task 10 runs for a requested downscale or for a front capture the product flags
            // by output size; the upscale target falls back to the output size when downScaleSize
            // is null.
            if (downScaleCapture || (isFrontFlag && ProductConfig.isSupportFrontCaptureDownScale(outWidth, outHeight))) {
                task.addTask(10);
                task.setCameraType(cameraId);
                if (downScaleSize != null) {
                    task.setUpScaleWidth(downScaleSize.getWidth());
                    task.setUpScaleHeight(downScaleSize.getHeight());
                } else {
                    LogUtil.i(TAG, "rawHdr downScale size is wrong");
                    task.setUpScaleWidth(outWidth);
                    task.setUpScaleHeight(outHeight);
                }
            }

            // Sub task 9 is added last, after the optional steps above.
            if (ProductConfig.isSupportQCOMOffline) {
                task.addTask(9);
            }

        }

        CaptureDataTrackingInfo captureDataTrackingInfo = new CaptureDataTrackingInfo();
        captureDataTrackingInfo.setModeId(mModeImpl.getModeId());
        captureDataTrackingInfo.setCameraId(cameraId);
        captureDataTrackingInfo.setFilterId(filterId);
        captureDataTrackingInfo.setBeautyLevel(beautyLevel);
        captureDataTrackingInfo.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
        captureDataTrackingInfo.setFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key"));
        captureDataTrackingInfo.setWaterMarkStatus(waterMarkStatus);
        // Face count is recorded only when the preview result carries face statistics.
        Face[] faces = previewResult.get(CaptureResult.STATISTICS_FACES);
        if (faces != null) {
            captureDataTrackingInfo.setFaceNum(faces.length);
        }
        captureDataTrackingInfo.addAlgorithm("RAWHDR");
        if (enablePDC) {
            captureDataTrackingInfo.addAlgorithm("PDC");
        }
        if (enableFRT) {
            captureDataTrackingInfo.addAlgorithm("FRT");
        }
        if (enableDehaze) {
            captureDataTrackingInfo.addAlgorithm("DEHAZE");
        }
        float cctValue = VendorTagUtil.getWbColorTemperatureValue(previewResult);
        // Unboxed to int, so the preview result must contain SENSOR_SENSITIVITY.
        int iso = previewResult.get(CaptureResult.SENSOR_SENSITIVITY);
        captureDataTrackingInfo.setCct(cctValue);
        captureDataTrackingInfo.setIso(iso);

        captureDataTrackingInfo.setIr(SettingCharacteristics.getIR(previewResult));

        captureDataTrackingInfo.setHdrStatus(1);
        captureDataTrackingInfo.setPreviewRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
        // exposures holds over-exposure at index 0 and under-exposure at index 1, the same layout
        // checkDehazeLevel reads.
        captureDataTrackingInfo.setOverExp(exposures[0]);
        captureDataTrackingInfo.setUnderExp(exposures[1]);
        captureDataTrackingInfo.setLuxIndex(mPreviewLuxIndex);
        captureDataTrackingInfo.setAiSceneInfo(aiSceneInfo);

        mModuleReference.getCameraDataTracking().trackingData(
                "capture_info",
                captureDataTrackingInfo.toString());

        // Submits the RAW burst built by HdrDetectionHelper with the exposure offset, motion speed
        // and IR. The image listener pulls one image per call, adds it to the task and mirrors the
        // capture callback's thumbnail and ready checks.
        return imageCapture.captureBurstEx(
                HdrDetectionHelper.buildRawHDRBurstCaptureRequest(builder,
                        task.getCameraType(), previewResult, afRegions,
                        mHdrExpOffset, task, motionSpeed, ir),
                mPreCaptureCallback,
                (CaptureReader, imageIndex) -> {
                    ImageReaderReference.ImageReference imageReference =
                            CaptureReader.acquireNextImage();
                    LogUtil.i(TAG, "onImageAvailable:" + imageReference);
                    // A null reference is only logged; the task simply receives one image fewer.
                    if (imageReference != null) {
                        ImageBuffer imageBuffer = new ImageBuffer(imageReference);
                        LogUtil.i(TAG, "RawDataImage Size :" + imageReference.getWidth() + ", " + imageReference.getHeight());
                        finalTask2.addImage(imageBuffer);
                        if (!finalTask2.fastThumbnail
                                && finalTask2.isThumbnailReadyUpdate(
                                PostProcessTask.THUMBNAIL_UPDATE_MODE.FIXED_IMAGE_NUM)) {
                            CapturePostProcessingCenter.getInstance().postTaskForThumbnail(finalTask2);
                        }
                        if (finalTask2.isDataReady()) {
                            int i = mPostProcessCount.incrementAndGet();
                            if (ProductConfig.isSupportQCOMOffline) {
                                // On this path 10304 with true is sent only when offline
                                // processing is supported and the count has reached the limit.
                                if (i >= HDR_POST_PROCESS_LMT) {
                                    mOutputInterface.postMessageToUi(10304, true, 0, 0);
                                }
                            }
                            CapturePostProcessingCenter.getInstance().postTask(finalTask2);
                            mShooting = false;
                        }
                    }
                },
                previewCallback, handler, true);
    }

    /**
     * Picks a front-camera dehaze level from lux index, exposure ratios and IR. Examples: lux 100,
     * over 0.3, under 0.01 gives 45; lux 100, over 0.3, under 0.1 gives 30; lux 100, over 0.1,
     * under 0.2 stays 15; lux 200, IR 5, over 0.25 gives 37; lux 200 with IR 12 stays 15; lux
     * above 280 gives -1.
     */
    private int checkDehazeLevel(float luxIndex, float[] exposures, float ir) {
        float overExp = exposures[0];
        float underExp = exposures[1];
        int dehazeLevel = 15;
        if (luxIndex < 160) {
            if (!(overExp < 0.2f && underExp >= 0.15f)) {
                if (overExp >= 0.15f && underExp <= 0.02f) {
                    dehazeLevel = 45;
                } else {
                    dehazeLevel = 30;
                }
            }
        } else if (luxIndex <= 280) {
            if (ir < 10) {
                if (!(overExp < 0.2f)) {
                    dehazeLevel = 37;
                }
            }
        }else {
            dehazeLevel = -1;
        }
        LogUtil.i(TAG, "checkDehazeLevel: " + dehazeLevel);
        return dehazeLevel;
    }

    /**
     * Runs on the post-processing thread from the chained callback. It gets a native handle sized
     * by the first RAW image, derives the EV array (which may drop one frame), feeds every frame
     * with its metadata to RawHDRUtil.addInputImage, and after the last frame fuses them into a
     * P010 image; with offline support that image is reprocessed into a YUV output added back to
     * the task.
     */
    private void ProcessData(TotalCaptureResult previewResult, int cameraType, int width, int height,
                             int outWidth, int outHeight, int captureOrientation, int displayOrientation,
                             boolean mirror, PostProcessTask task, int exposureOffset, float ir, double motionSpeed,
                             boolean upperHDROn) {
        LogUtil.d(TAG, "ProcessData , start process data touchEvValue = " + exposureOffset);
        boolean isWideCamera = Utils.isWideAngleCam(cameraType);
        // A wide-angle id never counts as front, even if isFrontCamera would accept it.
        boolean isFrontCamera = !isWideCamera && Utils.isFrontCamera(cameraType);
        List<CaptureResult> captureResults;
        List<ImageBuffer> images = task.getImages();
        long mHDRManagerPtr = init(images.get(0).getImageRef().getWidth(), images.get(0).getImageRef().getHeight(),
                isFrontCamera, isWideCamera);
        // Front cameras take their raw format from the configured Bayer pattern, which throws for
        // unknown patterns; wide uses GBRG and other back cameras BGGR.
        int rawFmt = isFrontCamera ? bayerPatternToRawFormat(ProductConfig.sSensorBayerPatternFront) : (isWideCamera ? RawFormat.ASVL_PAF_RAW10_GBRG_16B : RawFormat.ASVL_PAF_RAW10_BGGR_16B);
        captureResults = task.getCaptureResults();
        // Starts as the first frame's result, is passed to calcTrueEvArray as its reference, and
        // is later replaced by the last EV-0 ZSL frame; that result is what offline reprocessing
        // uses.
        CaptureResult captureResult = captureResults.get(0);
        Face[] bufferFaces = null;
        // calcTrueEvArray may remove one frame from both lists in place, so rawCount and later
        // indices follow the trimmed lists.
        double[] evArray = calcTrueEvArray(cameraType, exposureOffset, captureResults, images, captureResult);
        int rawCount = evArray.length;
        for (int i = 0; i < rawCount; i++) {
            ImageBuffer rawData = images.get(i);
            CaptureResult result = captureResults.get(i);
            // A missing result or image stops the loop early; the last-frame step then never runs,
            // so no fused image is produced for this task.
            if (result == null || rawData == null) {
                LogUtil.w(TAG, "captureResult or rawData is null");
                break;
            }
            // Unboxed, so every frame's result must contain CONTROL_ENABLE_ZSL.
            boolean isZsl = result.get(CaptureResult.CONTROL_ENABLE_ZSL);
            double evVal = evArray[i];
            if (evVal == 0.0) {
                if (isZsl) {
                    captureResult = result;
                }
            }
            // Sensor exposure time is in nanoseconds; dividing by 1e6 gives milliseconds.
            float mShutter = result.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1e6f;
            float mADRCGain = SettingCharacteristics.getAdrcGain(result);
            float totalGain1 = SettingCharacteristics.getTotalGain(result);
            float mSensorGain = SettingCharacteristics.getSensorGain(result, cameraType);
            // ISP gain is total over sensor gain, so mTotalGain reproduces totalGain1 up to float
            // rounding.
            float mISPGain = totalGain1 / mSensorGain;
            float mTotalGain = mSensorGain * mISPGain;

            float[] sensitivitys = SettingCharacteristics.getAECsensitivity(result);
            float darkBoostGain = SettingCharacteristics.getDarkBoostGain(result);
            float lightSourcePredict = VendorTagUtil.getWbColorTemperatureValue(result);
            float luxIndex = SettingCharacteristics.getLuxIndex(result);
            long expIndex = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            // Example: total gain 2.0 and ADRC gain 1.5 give a medianLuma of 300.
            int medianLuma = (int) (mTotalGain * mADRCGain * 100.0f);

            LogUtil.i(TAG, "ProcessData: totalGain=" + mTotalGain + ", shutter=" + mShutter + ", ev=" + evVal
                    + "   mPreviewResult adrcGain = " + mADRCGain + "   sensitivitys = " + Arrays.toString(sensitivitys)
                    + "    darkBoostGain = " + darkBoostGain + "    totalGain1 = " + totalGain1 + "     expIndex = " +
                    expIndex + "    luxIndex = " + luxIndex + "   cameraId = " + cameraType + "   ZSL = " + isZsl);
            // For a non-ZSL EV-0 frame at unity gains with one of two specific exposure times and
            // lux above 50 (main back) or 120 (wide), the first frame's image and metadata replace
            // this frame's, and every derived value is recomputed from it.
            if (evVal == 0.0 && !isZsl) {
                if ((mTotalGain == 1.0f && mSensorGain == 1.0f) && ((Utils.isFirstBackCamera(cameraType) && expIndex == 69722 && luxIndex > 50)
                        || (Utils.isWideAngleCam(cameraType) && expIndex == 21110 && luxIndex > 120))) {
                    rawData = images.get(0);
                    result = captureResults.get(0);
                    mShutter = result.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1e6f;
                    mADRCGain = SettingCharacteristics.getAdrcGain(result);
                    totalGain1 = SettingCharacteristics.getTotalGain(result);
                    mSensorGain = SettingCharacteristics.getSensorGain(result, cameraType);
                    mISPGain = totalGain1 / mSensorGain;
                    mTotalGain = mSensorGain * mISPGain;
                    sensitivitys = SettingCharacteristics.getAECsensitivity(result);
                    darkBoostGain = SettingCharacteristics.getDarkBoostGain(result);
                    lightSourcePredict = VendorTagUtil.getWbColorTemperatureValue(result);
                    luxIndex = SettingCharacteristics.getLuxIndex(result);
                    expIndex = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                    LogUtil.e(TAG, "ProcessData, Latest ev0 raw is dark, using the first ev0 raw");

                    medianLuma = (int) (mTotalGain * mADRCGain * 100.0f);
                }
            }

            int orientation = result.get(CaptureResult.JPEG_ORIENTATION);
            Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
            // Faces must be non-null here. A frame with no faces reuses the last non-empty face
            // set, so face-aware processing does not flicker across the burst.
            if (bufferFaces != null && faces.length <= 0 && bufferFaces.length > 0) {
                LogUtil.d(TAG, "ProcessData reset faces value = " + Arrays.toString(bufferFaces));
                faces = bufferFaces;
            }
            final int[][] mFaceRectsForHdrRaw = new int[faces.length][4];
            Rect mFaceroi[] = new Rect[faces.length];

            // Fills both arrays, which were sized to the face count, and returns that count.
            int faceRects = getNormalizedFaceRects(faces, mFaceRectsForHdrRaw, mFaceroi);
            if (faceRects > 0) {
                bufferFaces = faces;
            }

            // Back cameras only. Without faces, dark boost is capped at 1.3 at or below the low
            // lux bound and 1.0 at or above the high one, interpolated in between: main camera at
            // lux 195 gives 1.3 - 15*0.3/30 = 1.15. With faces the cap is 1.0; front cameras keep
            // the metadata value.
            if (!isFrontCamera) {
                if (faceRects == 0) {
                    int minLuxIndex;
                    int maxLuxIndex;
                    if (isWideCamera) {
                        minLuxIndex = 270;
                        maxLuxIndex = 300;
                    } else {
                        minLuxIndex = 180;
                        maxLuxIndex = 210;
                    }
                    float boostGain;
                    if (luxIndex <= minLuxIndex) {
                        boostGain = 1.3f;
                        darkBoostGain = Math.min(darkBoostGain, boostGain);
                    } else if (luxIndex >= maxLuxIndex) {
                        boostGain = 1.0f;
                        darkBoostGain = Math.min(darkBoostGain, boostGain);
                    } else {
                        boostGain = 1.3f - (luxIndex - minLuxIndex) * 0.3f / (maxLuxIndex - minLuxIndex);
                        darkBoostGain = Math.min(darkBoostGain, boostGain);
                        LogUtil.i(TAG, "ProcessData: calcDarkBoostGain = " + boostGain + "  luxIndex = " + luxIndex);
                    }
                } else {
                    darkBoostGain = Math.min(darkBoostGain, 1.0f);
                }
                LogUtil.i(TAG, "darkBoostGain = " + darkBoostGain);
            }
            // Black level is fixed at 64 for all four channels rather than read from metadata,
            // while the white level is read per frame.
            float mblackLevels[] = new float[4];
            Integer mWhiteLevels = result.get(CaptureResult.SENSOR_DYNAMIC_WHITE_LEVEL);
            mblackLevels[0] = 64;
            mblackLevels[1] = 64;
            mblackLevels[2] = 64;
            mblackLevels[3] = 64;

            // These vendor AWB gains are unboxed, so every frame's result must carry them.
            float rgGainValue = result.get(SettingCharacteristics.QC_AWB_RGAIN);
            float ggGainValue = result.get(SettingCharacteristics.QC_AWB_GGAIN);
            float bgGainValue = result.get(SettingCharacteristics.QC_AWB_BGAIN);
            float[] mAWBGainRGB = new float[3];
            mAWBGainRGB[0] = rgGainValue;
            mAWBGainRGB[1] = ggGainValue;
            mAWBGainRGB[2] = bgGainValue;

            // Lens shading correction is always requested; the shading map is built below.
            int bEnableLSC = 1;

            LogUtil.i(TAG, "ProcessData: blackLevel = " + Arrays.toString(mblackLevels) + "    bEnableLSC = " + bEnableLSC);
            int gc = 4;
            // The shading map must be present. gainF holds four channels by rows*columns cells,
            // filled row by row below.
            LensShadingMap lensShadingMap = result.get(CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP);
            int rowCount = lensShadingMap.getRowCount();
            int columnCount = lensShadingMap.getColumnCount();
            int fxc = columnCount * rowCount;
            float gainF[][] = new float[gc][fxc];
            int gsz = lensShadingMap.getGainFactorCount();
            // ccmFloat holds nine entries and gammaFloat 257, so the CCM must not exceed nine
            // values and the gamma blob must not exceed 12 + 257*4 = 1040 bytes.
            float ccmFloat[] = new float[9];
            float gammaFloat[] = new float[257];

            // CCM and gamma come from the preview result, so every frame is sent the same colour
            // matrix and curve; without a preview result both stay zero.
            if (previewResult != null) {
                Rational[] mCcm = SettingCharacteristics.getCCM(previewResult);
                if (mCcm.length > 0) {
                    for (int index = 0; index < mCcm.length; index++) {
                        ccmFloat[index] = mCcm[index].floatValue();
                    }
                }
                // If reading gamma throws, the error is logged and the curve stays all zero.
                byte[] mGamma = new byte[0];
                try {
                    mGamma = SettingCharacteristics.getGAMMA(previewResult);
                } catch (Exception e) {
                    LogUtil.e(TAG, "ProcessData: e", e);
                }

                if (mGamma != null && mGamma.length > 0) {
                    // gamma entries are 4-byte values starting at offset 12
                    int k = 0;
                    // Each 4-byte group is read with bytes2int and stored as a float; k counts
                    // entries, so a 1040-byte blob fills all 257 slots.
                    for (int j = 12; j < mGamma.length; j = j + 4, k++) {
                        byte[] src = new byte[4];
                        src[0] = mGamma[j];
                        src[1] = mGamma[j + 1];
                        src[2] = mGamma[j + 2];
                        src[3] = mGamma[j + 3];
                        gammaFloat[k] = bytes2int(src);
                    }
                }
            }
            LogUtil.i(TAG, "ProcessData: rxc=" + columnCount + "x" + rowCount + ", gc=" + gsz + "   ccmFloat = " + Arrays.toString(ccmFloat));

            // Outdoor is decided from IR alone, at 10 or above; the flag is passed to both native
            // calls.
            boolean isOutDoor = ir >= 10;
            int mapV = 0;
            for (int p = 0; p < rowCount; p++) {
                for (int k = 0; k < columnCount; k++) {
                    // getGainFactorVector takes (column, row), so k is the column and p the row.
                    RggbChannelVector rggbChannelVector = lensShadingMap.getGainFactorVector(k, p);
                    gainF[0][mapV] = rggbChannelVector.getRed();
                    gainF[1][mapV] = rggbChannelVector.getGreenEven();
                    gainF[2][mapV] = rggbChannelVector.getGreenOdd();
                    gainF[3][mapV] = rggbChannelVector.getBlue();
                    mapV++;
                }
            }

            LogUtil.i(TAG, "RawHDRUtil.addInputImage ++");
            // The HardwareBuffer's native pointer is read by reflection, and OfflinePostProc turns
            // it into a file descriptor and a graphic-buffer slot for the native side.
            Long inBufferId = (Long) ApiHelper.getDeclaredField("android.hardware.HardwareBuffer",
                    "mNativeObject", rawData.getImageRef().get().getHardwareBuffer());
            int inFd = OfflinePostProc.getHardwareBufferFD(inBufferId);
            long inSlot = OfflinePostProc.getGraphicBuffer(inBufferId);
            LogUtil.i(TAG, "RawData width :" + rawData.getWidth() + ", height :" + rawData.getHeight() + "   motionSpeed = " + motionSpeed);

            // Each call passes the frame index i, the frame count and the shared handle, so the
            // native side can tell which frame arrives and how many to expect.
            RawHDRUtil.addInputImage(inSlot, inFd,
                    rawData.getImageRef().get().getHardwareBuffer(),
                    rawData.getByteBuffers()[0], rawData.getWidth(), rawData.getHeight(), i,
                    (float) evVal, true, isWideCamera,
                    mWhiteLevels.floatValue(), mblackLevels, ccmFloat, gammaFloat,
                    mAWBGainRGB, mShutter, mSensorGain, mISPGain, lightSourcePredict, darkBoostGain, mTotalGain,
                    luxIndex, expIndex, mADRCGain, bEnableLSC, fxc, gainF, isFrontCamera,
                    rawFmt, rawCount, faceRects, orientation, mFaceRectsForHdrRaw, displayOrientation, medianLuma,
                    isOutDoor, false, mHDRManagerPtr);

            LogUtil.i(TAG, "RawHDRUtil.addInputImage --");
            LogUtil.d(TAG, "end process data:" + i);
            // Fusion runs only after the last frame has been added.
            if (i == rawCount - 1) {
                task.getMakerNote().put("ID", String.valueOf(cameraType));
                float mOutZoomFactor = mModuleReference.getFeatureManager().getZoomRatio();
                if (mInSensorZoomStatus == 1) {
                    mOutZoomFactor = mOutZoomFactor / 2.0f;
                    LogUtil.i(TAG, "ProcessData: zoomRatio = " + mOutZoomFactor);
                }
                // Filled by processImageCorrectly with the output crop as left, top, right,
                // bottom, later used both for reprocessing and for fringe reduction.
                int[] mProcessImageOutCropRegionInfor = new int[4];
                long[] gtm = SettingCharacteristics.getGTM(previewResult);
                LogUtil.i(TAG, "ProcessData: gtm = " + Arrays.toString(gtm));
                LogUtil.d(TAG, "RawHDRUtil.ProcessImage ++ inWidth = " + width + "   inHeight = " + height + "   outWidth = " + outWidth + "   outHeight = " + outHeight);
                // The P010 buffer is sized to the RAW frame; plane 0 is passed as Y, plane 2 as UV
                // and plane 1 as U.
                Image hdrInputImage = OfflinePostProc.dequeueP010InputImage(rawData.getWidth(), rawData.getHeight());
                ByteBuffer img0InY = hdrInputImage.getPlanes()[0].getBuffer();
                int img0StrideY = hdrInputImage.getPlanes()[0].getRowStride();
                ByteBuffer img0InUV = hdrInputImage.getPlanes()[2].getBuffer();
                int img0StrideUV = hdrInputImage.getPlanes()[2].getRowStride();

                ByteBuffer img0InU = hdrInputImage.getPlanes()[1].getBuffer();
                int img0StrideU = hdrInputImage.getPlanes()[1].getRowStride();

                Long aLong = (Long) ApiHelper.getDeclaredField("android.hardware.HardwareBuffer", "mNativeObject", hdrInputImage.getHardwareBuffer());
                int id = OfflinePostProc.getHardwareBufferFD(aLong);

                LogUtil.i(TAG, "ProcessData: isOutDoor = " + isOutDoor + "   ir = " + ir);
                RawHDRUtil.processImageCorrectly(id, hdrInputImage.getHardwareBuffer(),
                        hdrInputImage.getWidth(), hdrInputImage.getHeight(), rawCount, gtm,
                        isFrontCamera, faceRects, mFaceRectsForHdrRaw, displayOrientation,
                        ccmFloat, gammaFloat, img0InY, img0StrideY, img0InUV, img0StrideUV,
                        img0InU, img0StrideU, mProcessImageOutCropRegionInfor, isOutDoor, false,
                        mHDRManagerPtr);
                LogUtil.d(TAG, "RawHDRUtil.ProcessImage --");
                // Once fused, the RAW inputs and their results are released and both lists
                // emptied, so the task afterwards holds only the processed output.
                images.forEach(ImageBuffer::close);
                images.clear();
                captureResults.clear();

                if (ProductConfig.isSupportQCOMOffline) {
                    // pendingOut owns the output image until it is handed to the task, so the
                    // catch block closes it only if the handoff never happened.
                    Image pendingOut = null;
                    try {
                        LogUtil.i(TAG, "doProcessOffline+++ outWidth = " + outWidth + "    outHeight = " + outHeight);
                        Image mProcessImage = OfflinePostProc.dequeueYuvInputImage(outWidth, outHeight);
                        pendingOut = mProcessImage;
                        // The algorithm's crop is intersected with the request's zoom crop;
                        // Rect.intersect leaves the crop unchanged when they do not overlap.
                        Rect mCropRegion = new Rect(mProcessImageOutCropRegionInfor[0], mProcessImageOutCropRegionInfor[1],
                                mProcessImageOutCropRegionInfor[2], mProcessImageOutCropRegionInfor[3]);

                        Rect cropRegion = result.getRequest().get(CaptureRequest.SCALER_CROP_REGION);
                        LogUtil.i(TAG, "reprocess: algo outCropRegion=" + mCropRegion);
                        if (cropRegion != null) {
                            LogUtil.i(TAG, "reprocess: zoom outCropRegion=" + cropRegion);
                            mCropRegion.intersect(cropRegion);
                        }
                        LogUtil.i(TAG, "ProcessData: in wxh=" + width + "x" + height + ","
                                + "out wxh=" + outWidth + "x" + outHeight);
                        LogUtil.i(TAG, "reprocess: final outCropRegion=" + mCropRegion);
                        // The crop is doubled on every edge: (100, 50, 2100, 1550) becomes (200,
                        // 100, 4200, 3100).
                        mCropRegion.left = mCropRegion.left * 2;
                        mCropRegion.top = mCropRegion.top * 2;
                        mCropRegion.right = mCropRegion.right * 2;
                        mCropRegion.bottom = mCropRegion.bottom * 2;

                        // Reprocess request settings: no night-scene mode, the camera id, the
                        // scaled crop, the TMC data from the last frame's result, and the ADRC
                        // path set to 0.
                        Map requestValues = new HashMap<>();
                        requestValues.put(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY,
                                SettingCharacteristics.NightSceneMode.NONE.ordinal());
                        requestValues.put(SettingCharacteristics.NT_NIGHT_OFFLINE_REQUEST_KEY, cameraType);
                        requestValues.put(CaptureRequest.SCALER_CROP_REGION, mCropRegion);
                        requestValues.put(SettingCharacteristics.NT_TMC_DATA_REQUEST,
                                result.get(SettingCharacteristics.NT_TMC_DATA_RESULT));
                        requestValues.put(SettingCharacteristics.QTI_CHI_ENABLE_ADRC_PATH_REQUEST, 0);

                        LogUtil.i(TAG, "ProcessData: doProcessOffline = " + OfflinePostProc.doProcessOffline(hdrInputImage,
                                mProcessImage, (TotalCaptureResult) captureResult, 4, requestValues));

                        // Fringe reduction runs only on back cameras, and is initialised and torn
                        // down around each image, working in place on the YUV planes.
                        if (ProductConfig.isSupportAltekFringeReduction) {
                            if (!isFrontCamera) {
                                AltekColorFringeReductionUtil.init(outWidth, outHeight, false, false);
                                AltekColorFringeReductionUtil.process(mProcessImage.getPlanes()[0].getBuffer(),
                                        mProcessImage.getPlanes()[1].getBuffer(), mProcessImage.getPlanes()[2].getBuffer(),
                                        mProcessImage.getPlanes()[0].getRowStride(), mProcessImage.getPlanes()[1].getRowStride(),
                                        mOutZoomFactor, mProcessImageOutCropRegionInfor,
                                        faceRects, mFaceRectsForHdrRaw, orientation, System.currentTimeMillis());
                                AltekColorFringeReductionUtil.unInit();
                            }
                        }
                        // The output buffer carries rotation and mirroring, and is added together
                        // with the EV-0 result chosen earlier.
                        ImageBuffer imageBuffer = new ImageBuffer(mProcessImage);
                        imageBuffer.setRotation(captureOrientation);
                        imageBuffer.setMirror(mirror);

                        task.addImage(imageBuffer);
                        task.addCaptureResults(captureResult);
                        pendingOut = null;
                        // The extra HDR step runs for back cameras only, while hdrInputImage is
                        // still open.
                        if (upperHDROn && !isFrontCamera) {
                            com.taltato.camera.ui.utils.Utils.doHdrImage(task, hdrInputImage, mProcessImage, requestValues);
                        }
                        // hdrInputImage is closed on all three paths: success, failure and no
                        // offline support.
                        hdrInputImage.close();
                        LogUtil.d(TAG, "doProcessOffline---");
                    } catch (Exception e) {
                        // A failed reprocess clears the shooting flag; the count is still released
                        // by run after ProcessData returns.
                        mShooting = false;
                        if (pendingOut != null) {
                            pendingOut.close();
                        }
                        hdrInputImage.close();
                        LogUtil.e(TAG, "doProcessOffline failed", e);
                    }
                } else {
                    hdrInputImage.close();
                }
            }
        }
    }

    /**
     * Each frame's EV is its exposure compensation minus the offset. Example, offset 0 and
     * compensations 0, -24, -12: -24 follows 0 and stays -24; -12 follows -24 with a smaller
     * magnitude and stays -12. A frame at -22 right after -24 would be within 3 of it and be
     * dropped.
     */
    private double[] calcTrueEvArray(int cameraType, int exposureOffset, List<CaptureResult> captureResults, List<ImageBuffer> images, CaptureResult previewResult) {
        int setNum = captureResults.size();
        int minusIndex = -1;
        List<Float> evArrayList = new ArrayList<>();
        for (int i = 0; i < setNum; i++) {
            CaptureResult result = captureResults.get(i);
            float ev = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION) - exposureOffset;
            boolean negative = false;
            LogUtil.i(TAG, "calcTrueEvArray: ev = " + ev + "   evarraylist = " + evArrayList.size());
            if (ev < 0 && evArrayList.size() > 0) {
                try {
                    // Only a negative frame that follows at least one kept frame is re-derived,
                    // against the last kept frame.
                    float lastEv = evArrayList.get(evArrayList.size() - 1);
                    ev = reCalcEV(cameraType, exposureOffset, previewResult, result, lastEv, ev);
                    // the first negative frame too close to the previous negative one is dropped
                    if (minusIndex == -1 && (lastEv < 0) && ((Math.abs(ev - lastEv)) <= 3)) {
                        minusIndex = i;
                        negative = true;
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "calcTrueEvArray: ev = " + ev + "   evarraylist = " + evArrayList.size(), e);
                }
            }

            if (!negative) {
                evArrayList.add(ev);
            }
        }

        // At most one frame is dropped, because only the first match sets minusIndex.
        // captureResults and images are edited in place, so the caller's lists stay aligned with
        // the returned EV array.
        if (minusIndex != -1) {
            captureResults.remove(minusIndex);
            images.remove(minusIndex);
        }
        return evArrayList.stream().mapToDouble(Float::floatValue).toArray();
    }

    /**
     * Re-derives a negative EV from real sensitivity in two cases: the main back or wide camera at
     * one specific exposure time with sensor gain 1 or 1.2, or a frame whose magnitude exceeds the
     * previous negative one. The value is -6 * log2(reference / frame), so a reference of 8
     * against a frame of 2 gives -12. Otherwise the requested EV is returned.
     */
    private float reCalcEV(int cameraType, int exposureOffset, CaptureResult previewResult, CaptureResult result, float beforeEv, float ev) {
        // Despite its name this holds the frame's EV (compensation minus offset), not an exposure
        // time.
        int exposureTime = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION) - exposureOffset;
        long sensorExposureValue = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        float sensorGainValue = SettingCharacteristics.getSensorGain(result, cameraType);
        boolean isWide = Utils.isWideAngleCam(cameraType);

        if (((Utils.isFirstBackCamera(cameraType) && (sensorExposureValue == 69722)) || (isWide && (sensorExposureValue == 21110)))
                && (sensorGainValue == 1 || sensorGainValue == 1.2f) && exposureTime < 0) {
            // previewResult here is the first burst frame's result, as passed in by ProcessData.
            float evSensitivity1 = calcEvSensitivity(cameraType, previewResult);
            float evSensitivity2 = calcEvSensitivity(cameraType, result);
            float calcRe = (float) (Math.log(evSensitivity1 / evSensitivity2) / Math.log(2) * -6);
            LogUtil.i(TAG, "evZeroSensitivity = " + evSensitivity1 + "  evNegativeSensitivity = " + evSensitivity2 + "  calcEV = " + calcRe + "  beforeEV = " + beforeEv + "    currentEv = " + ev);

            return calcRe;
        } else if ((beforeEv < 0 && exposureTime < 0) && ((Math.abs(beforeEv) - Math.abs(ev)) < 0)) {
            float evSensitivity1 = calcEvSensitivity(cameraType, previewResult);
            float evSensitivity2 = calcEvSensitivity(cameraType, result);
            float calcRe = (float) (Math.log(evSensitivity1 / evSensitivity2) / Math.log(2) * -6);
            LogUtil.i(TAG, "evZeroSensitivity = " + evSensitivity1 + "  evNegativeSensitivity = " + evSensitivity2 + "  calcEV = " + calcRe + "  beforeEV = " + beforeEv + "    currentEv = " + ev);

            return calcRe;
        } else {
            return exposureTime;
        }
    }

    /**
     * Sensitivity is sensor gain times ISP gain times shutter in milliseconds times ADRC gain;
     * sensor times ISP is just the total gain, so a total of 4, shutter 10 ms and ADRC 1.5 give
     * 60.
     */
    private float calcEvSensitivity(int cameraType, CaptureResult result) {
        float evSensorGain = SettingCharacteristics.getSensorGain(result, cameraType);
        float evTotalGain = SettingCharacteristics.getTotalGain(result);
        float evIspGain = evTotalGain / evSensorGain;
        float evShutter = result.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1e6f;
        float evAdrc = SettingCharacteristics.getAdrcGain(result);
        LogUtil.i(TAG, "calcEvSensitivity , evSensorGain = " + evSensorGain + "  evTotalGain = " + evTotalGain + "  evIspGain = " + evIspGain + "  evShutter = " + evShutter + "  evAdrc = " + evAdrc);

        return evSensorGain * evIspGain * evShutter * evAdrc;
    }

    public InputConfiguration configInputStream(Size previewSize, Size captureSize, CaptureRequest.Builder templateBuilder) {
        return null;
    }

    public CameraCharacteristics getCameraCharacteristics() {

        return mModuleReference.getSettingProxy().getCameraCharacteristics();
    }

    /**
     * The writer is closed at once; the offline resources and native handles are freed in a
     * runnable posted to CapturePostProcessingCenter, the same center whose tasks call
     * ProcessData.
     */
    public void release() {
        if (mRawImageWriter != null) {
            mRawImageWriter.close();
            mRawImageWriter = null;
        }
        CapturePostProcessingCenter.getInstance().post(() -> {
            LogUtil.i(TAG, "releaseOfflineResources: reason destroy");
            OfflinePostProc.releaseResources();
            uninit();
        });
    }

    /**
     * Maps a Bayer pattern name to its 16-bit RAW10 format; any other value, including null,
     * throws RuntimeException.
     */
    public static int bayerPatternToRawFormat(String pattern) {

        if ("RGGB".equals(pattern)) {
            return RawFormat.ASVL_PAF_RAW10_RGGB_16B;
        } else if ("GBRG".equals(pattern)) {
            return RawFormat.ASVL_PAF_RAW10_GBRG_16B;
        } else if ("BGGR".equals(pattern)) {
            return RawFormat.ASVL_PAF_RAW10_BGGR_16B;
        } else if ("GRBG".equals(pattern)) {
            return RawFormat.ASVL_PAF_RAW10_GRBG_16B;
        } else {
            throw new RuntimeException("unsupported pattern=" + pattern);
        }
    }

    /**
     * Clears the shooting flag and sends 10303, with no change to the post-process count.
     */
    public void onPause() {
        mShooting = false;
        mOutputInterface.postMessageToUi(10303, null, -1, 0);
    }

    /**
     * Converts the latest image to rotated and mirrored NV21, swaps width and height for 90 or 270
     * degrees so the JPEG bounds match the rotated data, adds the watermark when enabled, and
     * stores a quality-95 JPEG. The cast requires the mode to be a PhotoMode.
     */
    private void onCaptureFinish(ImageReader imageReader, TotalCaptureResult totalCaptureResult) {
        if (imageReader != null) {
            Image image = imageReader.acquireLatestImage();
            if (image == null)
                return;
            int w = image.getWidth();
            int h = image.getHeight();
            long timestamp = image.getTimestamp();
            int orientation = mModeImpl.getCaptureOrientation();
            boolean mirror = mModeImpl.isFrontCam() &&
                    mModuleReference.getSettingProxy().isMirror();
            byte[] nv21 = YuvUtils.getByteFromNV21Image(image, orientation, mirror);
            image.close();
            if (orientation == 90 || orientation == 270) {
                int swap = w;
                w = h;
                h = swap;
            }
            YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, w, h, null);

            int waterMarkStatus = mModuleRequester.getWaterMarkStatus();
            if (waterMarkStatus > 0) {
                WaterMarkManager.addWaterMark(yuvImage);
            }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, w, h), 95, outputStream);

            byte[] result = outputStream.toByteArray();
            JpegData jpegData = new JpegData(result, timestamp, w, h);
            PhotoMode photoMode = (PhotoMode) mModeImpl;
            photoMode.addPhotoAndExifToStorage(jpegData, totalCaptureResult,
                    mModuleRequester.getFilterId());
        }
    }


    /**
     * Busy while shooting or while three or more tasks are counted: a count of 3 with mShooting
     * false still returns true.
     */
    public boolean isCapturing() {
        int countPostProcess = mPostProcessCount.get();
        return mShooting || countPostProcess >= HDR_POST_PROCESS_LMT;
    }

    /**
     * Copies each face's bounds into both arrays in order; both must have at least faces.length
     * slots, and the return value equals faces.length.
     */
    private int getNormalizedFaceRects(Face[] faces, int[][] faceRects, Rect[] rects) {
        int count = 0;
        for (final Face face : faces) {
            final Rect bounds = face.getBounds();
            final int[] mFaceRect = new int[]{bounds.left, bounds.top, bounds.right, bounds.bottom};
            faceRects[count] = mFaceRect;
            rects[count] = bounds;
            count++;
        }
        return count;
    }

    // little-endian: b[0] is the lowest byte
    public int bytes2int(byte[] b) {
        // Example: bytes {0x01, 0x02, 0x00, 0x00} give 0x0201 = 513.
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }

    /**
     * Creates the handle for the requested camera type when it is zero or the size has changed.
     * Because uninit frees both handles, switching from back to front at the same size still frees
     * the back handle, since the front handle is zero and triggers re-initialisation.
     */
    public long init(int width, int height, boolean isFrontCam, boolean isWideAngleCam) {
        if (isFrontCam) {
            if (mMainHDRFrontHandler == 0 || width != mInitMainWidth || height != mInitMainHeight) {
                uninit();
                mInitMainWidth = width;
                mInitMainHeight = height;
                mMainHDRFrontHandler = RawHDRUtil.nativeFrontInit(true, width, height);
                LogUtil.d(TAG, "init: mMainHDRFrontHandler = " + mMainHDRFrontHandler);
            }
        } else {
            if (mMainHDRHandler == 0 || width != mInitMainWidth || height != mInitMainHeight) {
                uninit();
                mInitMainWidth = width;
                mInitMainHeight = height;
                mMainHDRHandler = RawHDRUtil.nativeInit(true, isWideAngleCam, width, height);
                LogUtil.d(TAG, "init: mMainHDRHandler = " + mMainHDRHandler);
            }
        }

        return isFrontCam ? mMainHDRFrontHandler : mMainHDRHandler;
    }

    /**
     * Frees both handles and zeroes them, so later init calls rebuild them and repeated calls do
     * nothing.
     */
    public void uninit() {
        LogUtil.d(TAG, "uninit: mMainHDRHandler = " + mMainHDRHandler);
        if (mMainHDRHandler != 0) {
            RawHDRUtil.nativeUnInit(mMainHDRHandler);
            mMainHDRHandler = 0;
        }
        if (mMainHDRFrontHandler != 0) {
            RawHDRUtil.nativeFrontUnInit(mMainHDRFrontHandler);
            mMainHDRFrontHandler = 0;
        }
    }
}

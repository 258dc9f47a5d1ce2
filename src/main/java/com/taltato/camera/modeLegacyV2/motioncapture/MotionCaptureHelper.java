/*
 * Runs a motion-capture shot for the rear, non-ultra-wide camera. When preview metadata reports
 * enough subject motion for the current light level, it builds either one raw capture request or a
 * burst whose last frame is underexposed for HDR. It then wires capture and image callbacks into a
 * PostProcessTask. Once the task holds all its frames and results, CapturePostProcessingCenter
 * runs it, and ProcessData picks a frame, denoises the raw data, runs offline YUV processing and,
 * for HDR, merges two frames. The volatile motionCapturing flag and the static post-process
 * counter together drive isCapturing.
 */
package com.taltato.camera.modeLegacyV2.motioncapture;

import android.content.Context;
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
import android.hardware.camera2.params.LensShadingMap;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.RggbChannelVector;
import android.location.Location;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.SystemProperties;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import com.bravimex.utils.exif.MakerNote;
import com.taltato.algolib.altekColorFringeReduction.AltekColorFringeReductionUtil;
import com.taltato.algolib.hdrcapture.HdrCaptureUtilV2;
import com.taltato.algolib.offlineproc.OfflinePostProc;
import com.taltato.algolib.rawdeepdenoise.RawDeepDenoiseUtilV2;
import com.taltato.algolib.rawrps.RawRpsUtil;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.captureUtil.PostProcessTask;
import com.taltato.camera.mode.WaterMarkManager;
import com.taltato.camera.modeLegacyV2.AbstractModeImpl;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.interact.IModuleCallback;
import com.taltato.cameracore.context.module.usecaseV2.RawImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.YuvImageCapture;
import com.taltato.common.ImageBuffer;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.glcontext.glrender.PreviewShotCallback;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.common.utils.VendorTagUtil;
import com.taltato.yuvutils.YuvUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the module references given at construction and one reusable HDR buffer. Per-shot state
 * lives in the PostProcessTask and the callbacks built by onShutterButtonClick, while the single
 * motionCapturing flag tracks the shot in progress.
 */
public class MotionCaptureHelper {

    private static final String TAG = "MotionCaptureHelper";

    /**
     * Frame count for the HDR burst, and also the number of frames doRPS reads. It is read once
     * from a system property and defaults to 2. With the default, ProcessData uses frame 0 (or the
     * RPS pick) as the normal exposure and frame 1, the last, as the low exposure.
     */
    private static final int MOTION_IMAGE_NUM = SystemProperties.getInt("com.taltato.camera.motioncapture.imagenum", 2);
    /**
     * Defaults to true, in which case doRPS returns index 0 at once and never initialises the RPS
     * library.
     */
    private static final boolean FORCE_RPS_INDEX_0 = SystemProperties.getBoolean("com.taltato.camera.motioncapture.rps.bestindex", true);

    /**
     * When true, isMotionCaptureScene accepts any scene once the motion preference is on.
     * applyMotionCapture then sends enable 1 with speed level 0 instead of the preview values.
     */
    private static final boolean FORCE_MOTION_CAPTURE = SystemProperties.getBoolean("com.taltato.camera.motioncapture.forcemotion", false);
    // disable motion capture
    private static final boolean DISABLE_MOTION_CAPTURE = SystemProperties.getBoolean("com.taltato.camera.motioncapture.disable", false);
    /**
     * Forces the HDR burst path even when the adrc gain rule or a false enableSuperNight would
     * turn it off.
     */
    private static final boolean FORCE_MOTION_HDR = SystemProperties.getBoolean("com.taltato.camera.motioncapture.forcehdr", false);
    /**
     * Exposure compensation, in the camera's compensation steps, written into the last request of
     * the HDR burst; the default is -24.
     */
    private static final int EV_BRIGHTNESS_LOW = SystemProperties.getInt("com.taltato.camera.motioncapture.evbrightnesslow", -24);
    /**
     * Minimum motion speed, default 15, for the branch at 2x zoom and above and for lux values
     * outside the night and indoor bands.
     */
    public static final int MOTION_THERSHOLD = SystemProperties.getInt("com.taltato.camera.motioncapture.thershold", 15);
    /**
     * Speed threshold for the night band below 2x zoom, which covers lux 100 to below 180 and lux
     * 320 to 380.
     */
    public static final int MOTION_NIGHT_SCENE_THERSHOLD = SystemProperties.getInt("com.taltato.camera.motioncapture.night.thershold", 15);
    /**
     * Speed threshold for the indoor band. Because the night test runs first, this applies in
     * practice to lux 180 to below 320.
     */
    public static final int MOTION_INDOOR_SCENE_THRESHOLD = SystemProperties.getInt("com.taltato.camera.motioncapture.daynight.thershold", 15);
    /**
     * isCapturing reports busy once this many tasks are posted but not finished. For example,
     * three shots whose data is ready but whose run() has not returned are enough.
     */
    public static final int MOTION_POST_PROCESS_LMT = 3;
    /**
     * Static, so it is shared by every helper instance. It is incremented when a task's data is
     * ready and the task is posted, and decremented at the end of run().
     */
    public static final AtomicInteger mPostProcessCount = new AtomicInteger();

    // true while a motion capture is in progress
    private volatile boolean motionCapturing = false;

    /**
     * Set from the offline product flag when a shot starts, and cleared when a capture fails.
     */
    private volatile boolean mOfflineShooting = false;

    /**
     * Direct buffer passed as the extra buffer for the third HDR input. It is kept across shots
     * and reallocated only when a larger frame needs more capacity.
     */
    private ByteBuffer ev_LargeBuffer = null;

    private static final String denoiseStatFilePath = "/vendor/etc/camera/nothing_noise_stat.bin";
    /**
     * Both paths are handed to the raw deep denoise init on every call.
     */
    private static final String denoiseTunningParamFilePath = "/vendor/etc/camera/morpho_raw_deep_denoise_tuning_params.xml";

    /**
     * Source of settings, characteristics, the handler, the app context and data tracking used
     * throughout a shot.
     */
    private final IModuleReference mModuleReference;
    private final IModuleRequester mModuleRequester;
    private final IModuleCallback mOutputInterface;
    /**
     * Mode that receives the preview-stage and final photo for storage, and that supplies the mode
     * id and front-camera state.
     */
    private final AbstractModeImpl mModeImpl;

    public MotionCaptureHelper(IModuleReference moduleReference, IModuleRequester moduleRequester,
                               IModuleCallback outputInterface, AbstractModeImpl modeImpl) {
        mModuleReference = moduleReference;
        mModuleRequester = moduleRequester;
        mOutputInterface = outputInterface;
        mModeImpl = modeImpl;
    }

    /**
     * Returns characteristics of the current camera from the setting proxy. doRawDeepDenoise reads
     * the lens shading map size from here, not from the recommended master camera used elsewhere.
     */
    public CameraCharacteristics getCameraCharacteristics() {
        return mModuleReference.getSettingProxy().getCameraCharacteristics();
    }

    /**
     * Has no body, so neither the builder nor the configuration list is changed here.
     */
    public void configOutputStream(SurfaceTexture surfaceTexture, Size previewSize, Size pictureSize,
                                   CaptureRequest.Builder builder, List<OutputConfiguration> configurations) {

    }

    /**
     * Has no body; the luminous-capture flag is not used.
     */
    public void onSessionConfigured(boolean isLuminousCapture) {

    }

    /**
     * Convenience overload that passes no maker note or description and sets upScale to false, so
     * the upscale sub-task is never added from this entry.
     */
    public boolean onShutterButtonClick(RawImageCapture capture, final YuvImageCapture yuvImageCapture,
                                        CaptureRequest.Builder builder, TotalCaptureResult previewResult,
                                        boolean saveDebugData, boolean enableSuperNight,
                                        boolean isUW, final float[] luminousOverUnderValue,
                                        final int aiSceneInfo, float zoomRatio) {
        return onShutterButtonClick(capture, yuvImageCapture, builder, previewResult, saveDebugData,
                enableSuperNight, null,null, isUW, false, luminousOverUnderValue, aiSceneInfo, zoomRatio);
    }

    /**
     * Starts one motion shot and returns what the capture use case returns. It returns false when
     * the camera is front-facing or ultra-wide, or when the scene check fails. Work continues
     * asynchronously: results and images arrive through callbacks, the task is posted once
     * isDataReady holds, and the final image is built in the callback's run().
     * luminousOverUnderValue must have at least two entries, and previewResult must carry sensor
     * sensitivity, because both are read unconditionally.
     */
    public boolean onShutterButtonClick(RawImageCapture capture, final YuvImageCapture yuvImageCapture,
                                        CaptureRequest.Builder builder, TotalCaptureResult previewResult,
                                        boolean saveDebugData, boolean enableSuperNight,
                                        final MakerNote makerNote, final StringBuilder desc,
                                        boolean isUW, boolean upScale, final float[] luminousOverUnderValue,
                                        final int aiSceneInfo, float zoomRatio) {
        // The checks short-circuit in order, so isMotionCaptureScene, which reads the motion
        // preference and logs, only runs for the rear, non-ultra-wide camera.
        if (!mModuleRequester.isFrontCam()&&!isUW&&isMotionCaptureScene(previewResult, zoomRatio)) {
            float adrcGain = SettingCharacteristics.getAdrcGain(previewResult);
            Face[] faces = previewResult.get(CaptureResult.STATISTICS_FACES);
            boolean hasFaces = faces != null && faces.length > 0;
            boolean doHdr = false;
            LogUtil.i(TAG, "adrc gain：" + adrcGain);
            // HDR follows enableSuperNight only above an adrc gain threshold that depends on
            // faces: 2.3 with faces and 3.0 without. For example, a gain of 2.6 allows HDR when a
            // face is detected but disables it when none is.
            if (hasFaces) {
                // with faces present, a low adrc gain disables hdr
                if (adrcGain <= 2.3) {
                    LogUtil.i(TAG, "disable hdr due to face adrc value");
                } else {
                    doHdr = enableSuperNight;
                }
            } else {
                if (adrcGain <= 3.0f) {
                    LogUtil.i(TAG, "disable hdr due to non-face adrc value");
                } else {
                    doHdr = enableSuperNight;
                }
            }

            // Applied after the gain rule, so it also overrides a false enableSuperNight.
            if (FORCE_MOTION_HDR) {
                LogUtil.i(TAG, "Force Do Hdr");
                doHdr = true;
            }

            LogUtil.i(TAG, "onShutterButtonClick");

            // Raised before any callbacks are registered. The capture and image callbacks drop
            // their work while it is false.
            motionCapturing = true;

            // On QCOM offline the flag is cleared once the task's data is ready. Otherwise it
            // is cleared when the task ends.
            mOfflineShooting = ProductConfig.isSupportQCOMOffline;
            // A value above zero adds the watermark sub-task and its settings below; the value is
            // also recorded for tracking.
            final int wmStatus = mModuleRequester.getWaterMarkStatus();

            final SettingContextOutInterface settingProxy = mModuleReference.getSettingProxy();
            final int orientation = mModuleReference.getSettingProxy().getCaptureOrientation();
            final int filterId = mModuleRequester.getFilterId();
            // Input dimensions come from the raw reader and size the denoise input. Output
            // dimensions come from the YUV capture's picture size and size the offline output
            // images.
            final int inputHeight = capture.getImageReader().getHeight();
            final int inputWidth = capture.getImageReader().getWidth();
            final int outHeight = yuvImageCapture.getPictureSize().getHeight();
            final int outWidth = yuvImageCapture.getPictureSize().getWidth();
            final int ori_needed = settingProxy.getCaptureOrientation();
            final boolean isFrontCam = mModeImpl.isFrontCam();
            // Mirroring only applies to the front camera, so this is false on the rear path.
            final boolean isMirror = isFrontCam && settingProxy.isMirror();
            final Location location = mModuleReference.getSettingProxy().getCurLocation();
            final int cameraId = settingProxy.getCameraId();
            // Separate from the upScale argument: this flag only configures the colour fringe
            // reduction init in onProgress.
            final boolean needUpScale = !isFrontCam &&
                    "on".equals(mModuleRequester.getPreferenceValueForKey("pref_camera_high_picture_size_key"));

            // pick the master camera recommended
            int recommendMasterCameraId = SettingCharacteristics.getRecommendMasterCameraId(previewResult);
            // A negative recommendation means there is none, so the current camera id is used
            // instead. The chosen id decides the sensor rect, physical size and camera id used for
            // processing.
            if (recommendMasterCameraId < 0) {
                recommendMasterCameraId = mModuleReference.getSettingProxy().getCameraId();
            }

            final int cameraType = recommendMasterCameraId;
            final int displayOrientation = settingProxy.getDisplayOrientation();

            // One-element array so the anonymous callback can store the thumbnail it receives.
            final Bitmap [] thumb = {null};

            // The raw use case configures the builder first; the motion keys are added later by
            // the build helpers.
            capture.configCaptureRequestBuilder(builder);
            // Random id that names this shot's post-process task.
            String sessionId = UUID.randomUUID().toString();
            PostProcessTask postProcessTask;
            // HDR tasks pass MOTION_IMAGE_NUM for both count arguments, while single shots pass 1
            // and 1.
            if (doHdr) {
                postProcessTask = new PostProcessTask(mModuleReference, sessionId, orientation,
                        isMirror, filterId, MOTION_IMAGE_NUM, MOTION_IMAGE_NUM);
            } else {
                postProcessTask = new PostProcessTask(mModuleReference, sessionId, orientation,
                        isMirror, filterId, 1, 1);
            }

            // Optional extras from the longer overload are merged into the task's own maker note
            // and description.
            if (makerNote != null) {
                postProcessTask.getMakerNote().put(makerNote);
            }

            if (desc != null){
                postProcessTask.addDesc(desc);
            }

            // The sensor rect comes from the recommended master camera's active array; colour
            // fringe reduction maps face rectangles against it.
            postProcessTask.setSensorRect(mModuleReference.getSettingProxy().getCameraCharacteristics(cameraType).get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE));
            postProcessTask.setLocation(location);
            postProcessTask.setCaptureType(21);
            // Module handler that is passed to the capture call together with the callbacks.
            final Handler handler = mModuleReference.getHandler();

            final SizeF sensorPhysicalSize = mModuleReference.getSettingProxy().getCameraCharacteristics(cameraType).get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);

            // Carries everything ProcessData needs after the shot, including the preview result,
            // so processing reads these values rather than the helper's state at run time.
            MotionOfflineParameter parameter = new MotionOfflineParameter();

            // Motion values are read once from the preview result and reused for the request keys,
            // the maker note, the debug description and tracking.
            final int motion_enable = SettingCharacteristics.getMotionEnable(previewResult);
            final double motion_speed = SettingCharacteristics.getMotionSpeed(previewResult);
            final int motion_speed_level = SettingCharacteristics.getMotionSpeedLevel(previewResult);

            parameter.setCameraId(cameraType);
            parameter.setInputWidth(inputWidth);
            parameter.setInputHeight(inputHeight);
            parameter.setOutWidth(outWidth);
            parameter.setOutHeight(outHeight);
            parameter.setMirror(isMirror);
            parameter.setCaptureOri(ori_needed);
            parameter.setRotation(orientation);
            parameter.setHdrDetectResult(doHdr);
            parameter.setMotionEnable(motion_enable);
            parameter.setMotionSpeed(motion_speed);
            parameter.setPreviewResult(previewResult);
            parameter.setMotionSpeedLevel(motion_speed_level);

            // Final copies let the anonymous callbacks capture the task and the HDR decision.
            final PostProcessTask finalTask = postProcessTask;
            final boolean finalDoHdr = doHdr;
            // Callback driven by the post-processing center: onStart, then onProgress for each
            // sub-task, run for the main processing, and onEnd for cleanup.
            final CapturePostProcessingCenter.PostProcessCallback callback = new CapturePostProcessingCenter.PostProcessCallback() {
                @Override
                public void onStart(PostProcessTask task) {
                    LogUtil.i(TAG, "onStart: " + task.getSessionId());
                }

                // Dispatches on the sub-task id at taskIndex; ids other than 5 and 25 do nothing
                // here.
                @Override
                public void onProgress(PostProcessTask task, int taskIndex, int count) {
                    LogUtil.i(TAG, "onProgress: index=" + taskIndex + ",total=" + count);
                    List<Integer> subTasks = task.getSubTasks();
                    Integer subTask = subTasks.get(taskIndex);
                    // Sub-task 5 stores the thumbnail, tags the maker note with the motion values
                    // in a form like [ENABLE:1,SPEED:20.50,LEVEL:2], and hands the task to the
                    // mode for preview storage. Nothing is stored if no thumbnail was produced.
                    if (subTask == 5) {
                        thumb[0] = task.getThumb();
                        if (thumb[0] != null) {
                            task.getMakerNote().put("MOTION", String.format(Locale.ENGLISH, "[ENABLE:%d,SPEED:%.2f,LEVEL:%d]",
                                    motion_enable,motion_speed,motion_speed_level));
                            mModeImpl.addPreviewToStorage(task);
                        }
                    } else if (subTask == 25) {
                        int[][] faceRects;
                        // Sub-task 25 runs colour fringe reduction in place on the Y, U and V
                        // planes of the result buffer. It reads getResultImageBuffer, so the
                        // result set in ProcessData must exist by the time this step runs.
                        ImageBuffer imageBuffer = task.getResultImageBuffer();
                        ByteBuffer yBuffer = imageBuffer.getByteBuffers()[0];
                        ByteBuffer uBuffer = imageBuffer.getByteBuffers()[1];
                        ByteBuffer vBuffer = imageBuffer.getByteBuffers()[2];
                        int width = imageBuffer.getWidth();
                        int height = imageBuffer.getHeight();
                        AltekColorFringeReductionUtil.init(width, height, needUpScale, isUW);
                        int yRowStride = imageBuffer.getRowStride()[0];
                        int uvRowStride = imageBuffer.getRowStride()[1];
                        Face[] faces = task.getCaptureResults().get(0).get(CaptureResult.STATISTICS_FACES);
                        // Face rectangles are converted against the task's sensor rect into
                        // coordinates of the result image's width and height.
                        List<int[]> list = Utils.convertFaceRectToIntArrList(faces, task.getSensorRect(),
                                imageBuffer.getWidth(), imageBuffer.getHeight(), -1f);
                        faceRects = new int[list.size()][4];
                        // toArray fills the pre-sized array, because its length equals the list
                        // size.
                        list.toArray(faceRects);
                        int[] cropRect = new int[4];
                        // Crop region of the first capture result, passed on as left, top, right
                        // and bottom.
                        Rect rect = task.getCaptureResults().get(0).get(CaptureResult.SCALER_CROP_REGION);
                        cropRect[0] = rect.left;
                        cropRect[1] = rect.top;
                        cropRect[2] = rect.right;
                        cropRect[3] = rect.bottom;
                        // Each call initialises the library for the buffer size and releases it
                        // around a single process call.
                        AltekColorFringeReductionUtil.process(yBuffer, uBuffer, vBuffer, yRowStride, uvRowStride, 1.0f, cropRect, faceRects.length,
                                faceRects, ori_needed, System.currentTimeMillis());
                        AltekColorFringeReductionUtil.unInit();
                    }
                }

                // Main processing: builds the result buffer from the collected frames and results,
                // then releases the counter slot taken when the task was posted.
                @Override
                public void run() {
                    LogUtil.i(TAG, "run task");
                    List<CaptureResult> results = finalTask.getCaptureResults();
                    List<ImageBuffer> images = finalTask.getImages();
                    // Produces a description such as lux_215.00_motion_1_speed_20.50_level_2,
                    // built from the first result's lux and the preview motion values.
                    if (saveDebugData) {
                        String description = String.format(Locale.ENGLISH, "lux_%.2f_motion_%d_speed_%.2f_level_%d",
                                SettingCharacteristics.getLuxIndex(results.get(0)), motion_enable,motion_speed,motion_speed_level);
                        finalTask.addDesc(description);
                    }
                    ProcessData(parameter, images, results, finalTask);
                    mPostProcessCount.decrementAndGet();
                }

                // With the offline product flag, motionCapturing was already cleared when the data
                // became ready, and here the finished photo is handed to storage. Otherwise,
                // ending the task is what clears the flag.
                @Override
                public void onEnd(PostProcessTask task) {
                    LogUtil.i(TAG, "onEnd: " + task.getSessionId());
                    if (ProductConfig.isSupportQCOMOffline) {
                        mModeImpl.updatePhotoToStorage(task);
                    } else {
                        motionCapturing = false;
                    }
                    // The task's input buffers and its result buffer are closed here.
                    task.getImages().forEach(image1 -> image1.close());
                    task.getResultImageBuffer().close();
                }
            };
            // Sub-task 5 is registered first; onProgress uses it for the thumbnail step.
            finalTask.addTask(5);
            if (finalDoHdr) {
                // HDR shots update the thumbnail at a fixed image count of 2. Single shots use the
                // zero-shutter mode in the callbacks below.
                finalTask.setFixedImageForThumbnailUpdate(2);
            }

            finalTask.setPostProcessCallback(callback);

            // Records every result, even after motionCapturing drops, and then skips the thumbnail
            // and posting steps.
            CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    finalTask.addCaptureResults(result);
                    if (!motionCapturing) {
                        LogUtil.w(TAG, "onCaptureCompleted: skipped for motionCapturing==false");
                        return;
                    }

                    // Same thumbnail rule as in the image listener, because either a result or an
                    // image can be the last piece that makes the thumbnail ready.
                    if (finalDoHdr) {
                        if (finalTask.isThumbnailReadyUpdate(PostProcessTask.THUMBNAIL_UPDATE_MODE.FIXED_IMAGE_NUM) && !finalTask.fastThumbnail) {
                            CapturePostProcessingCenter.getInstance().postTaskForThumbnail(finalTask);
                        }
                    } else {
                        if (finalTask.isThumbnailReadyUpdate(PostProcessTask.THUMBNAIL_UPDATE_MODE.ZERO_SHUTTER) && !finalTask.fastThumbnail) {
                            CapturePostProcessingCenter.getInstance().postTaskForThumbnail(finalTask);
                        }
                    }


                    // The task is posted by whichever callback completes the data. The counter is
                    // raised first, so isCapturing counts the task before it starts.
                    if (finalTask.isDataReady()) {
                        mPostProcessCount.incrementAndGet();
                        // With the offline flag, the shot stops counting as capturing as soon as
                        // its data is complete, so the next shutter press can proceed while
                        // processing continues.
                        if (ProductConfig.isSupportQCOMOffline) {
                            motionCapturing = false;
                        }
                        CapturePostProcessingCenter.getInstance().postTask(finalTask);
                    }
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    super.onCaptureFailed(session, request, failure);
                    motionCapturing = false;
                    mOfflineShooting = false;
                }
            };

            // Each raw image is copied into an ImageBuffer and the Image is closed at once, which
            // returns it to the reader. Images that arrive while no shot is active are closed and
            // dropped.
            ImageReader.OnImageAvailableListener onImageAvailableListener = reader -> {
                Image image = reader.acquireNextImage();
                if (image != null) {
                    if (!motionCapturing) {
                        LogUtil.w(TAG, "onImageAvailable: skipped for motionCapturing==false");
                        image.close();
                        return;
                    }

                    if (finalDoHdr) {
                        if (finalTask.isThumbnailReadyUpdate(PostProcessTask.THUMBNAIL_UPDATE_MODE.FIXED_IMAGE_NUM) && !finalTask.fastThumbnail) {
                            CapturePostProcessingCenter.getInstance().postTaskForThumbnail(finalTask);
                        }
                    } else {
                        if (finalTask.isThumbnailReadyUpdate(PostProcessTask.THUMBNAIL_UPDATE_MODE.ZERO_SHUTTER) && !finalTask.fastThumbnail) {
                            CapturePostProcessingCenter.getInstance().postTaskForThumbnail(finalTask);
                        }
                    }

                    LogUtil.i(TAG, "bufferIndex++");
                    // The copy is made before close, because an Image's planes are no longer valid
                    // after it is closed.
                    ImageBuffer buffer = SubModeUtil.getRawBuffer(image, null);
                    image.close();
                    // Adding an image can complete the data just as a capture result can, so both
                    // paths perform the same ready check.
                    finalTask.addImage(buffer);
                    if (finalTask.isDataReady()) {
                        LogUtil.i(TAG, "RDD data is ready");
                        mPostProcessCount.incrementAndGet();
                        if (ProductConfig.isSupportQCOMOffline) {
                            motionCapturing = false;
                        }
                        CapturePostProcessingCenter.getInstance().postTask(finalTask);
                    }
                }
            };

            // Sub-task 2 is always added after 5. The later sub-tasks depend on HDR, the
            // watermark, upscaling and the offline flag.
            finalTask.addTask(2);
            LogUtil.i(TAG, "onShutterButtonClick: wm=" + wmStatus);
            if (doHdr) {
                // Fringe reduction is only scheduled for HDR shots, and only on products that
                // support it.
                boolean enableColorFringeReduction = ProductConfig.isSupportAltekFringeReduction;
                if (enableColorFringeReduction) {
                    postProcessTask.addTask(25);
                }
            }

            // The watermark sub-task 8 also needs the sensor physical size and the zoom ratio set
            // on the task.
            if (wmStatus > 0) {
                postProcessTask.setSensorPhysicalSize(sensorPhysicalSize);
                postProcessTask.setWaterMarkStatus(wmStatus);
                postProcessTask.addTask(8);
                postProcessTask.setZoomRatio(zoomRatio);
            }

            // The upscale size is read from the YUV capture even when upScale is false, but it is
            // only used when upScale is true.
            Size rawSize = yuvImageCapture.getUpScaleSize();
            if (upScale) {
                postProcessTask.addTask(10);
                postProcessTask.setCameraType(cameraType);
                postProcessTask.setUpScaleWidth(rawSize.getWidth());
                postProcessTask.setUpScaleHeight(rawSize.getHeight());
            }

            // Sub-task 9 is added only when the offline product flag is set.
            if (ProductConfig.isSupportQCOMOffline) {
                postProcessTask.addTask(9);
            }

            // Receives one RGBA preview frame. In single-shot mode that frame can complete the
            // zero-shutter thumbnail, while HDR shots only store it.
            PreviewShotCallback previewShotCallback = new PreviewShotCallback(displayOrientation, 1f,
                    isFrontCam && !isMirror, WaterMarkManager.isWaterMarkLabel(wmStatus)) {
                @Override
                public void onOneShotPreviewFrameData(ByteBuffer dataBuffer, int width, int height) {
                    LogUtil.i(TAG, "onOneShotPreviewFrameData");
                    if (dataBuffer != null) {
                        ImageBuffer imageBuffer = new ImageBuffer(ImageFormat.FLEX_RGBA_8888, width, height);
                        imageBuffer.setByteBuffers(new ByteBuffer[]{dataBuffer});
                        postProcessTask.addPreviewImage(imageBuffer);
                        // HDR shots never use the preview frame for the thumbnail; they wait for
                        // the fixed image count instead.
                        if (!finalDoHdr && postProcessTask.isThumbnailReadyUpdate(PostProcessTask.THUMBNAIL_UPDATE_MODE.ZERO_SHUTTER) && !postProcessTask.fastThumbnail) {
                            CapturePostProcessingCenter.getInstance().postTaskForThumbnail(postProcessTask);
                        }
                    }
                }
            };

            // Tracking record for this shot: RDD is always listed and YUVHDR only when doHdr is
            // true. It is sent once, before the capture request is issued.
            CaptureDataTrackingInfo captureDataTrackingInfo = new CaptureDataTrackingInfo();
            captureDataTrackingInfo.setCameraId(cameraType);
            captureDataTrackingInfo.setModeId(mModeImpl.getModeId());
            captureDataTrackingInfo.addAlgorithm("RDD");
            if (doHdr) {
                captureDataTrackingInfo.addAlgorithm("YUVHDR");
            }
            captureDataTrackingInfo.setFilterId(filterId);
            if (faces != null) captureDataTrackingInfo.setFaceNum(faces.length);
            captureDataTrackingInfo.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
            captureDataTrackingInfo.setFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key"));
            captureDataTrackingInfo.setWaterMarkStatus(wmStatus);
            float wbTemp = VendorTagUtil.getWbColorTemperatureValue(previewResult);
            // Unboxed directly, so the preview result must contain sensor sensitivity.
            int iso = previewResult.get(CaptureResult.SENSOR_SENSITIVITY);
            captureDataTrackingInfo.setCct(wbTemp);
            captureDataTrackingInfo.setIso(iso);
            captureDataTrackingInfo.setIr(SettingCharacteristics.getIR(previewResult));
            captureDataTrackingInfo.setHdrStatus(finalDoHdr ? 1 : 0);
            captureDataTrackingInfo.setPreviewRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
            // Index 0 is the over-exposure value and index 1 the under-exposure value.
            captureDataTrackingInfo.setOverExp(luminousOverUnderValue[0]);
            captureDataTrackingInfo.setUnderExp(luminousOverUnderValue[1]);
            captureDataTrackingInfo.setLuxIndex(SettingCharacteristics.getLuxIndex(previewResult));
            // Uses the default locale, unlike the maker note and the description, which use
            // Locale.ENGLISH.
            captureDataTrackingInfo.setMotionSpeed(String.format("%.2f", motion_speed));
            captureDataTrackingInfo.setAiSceneInfo(aiSceneInfo);
            mModuleReference.getCameraDataTracking().trackingData("capture_info", captureDataTrackingInfo.toString());
            // HDR submits MOTION_IMAGE_NUM requests as a burst, otherwise a single request is
            // sent. The returned boolean comes straight from the use case.
            if (doHdr) {
                return capture.captureBurst(buildMotionCaptureRequestWithHdr(builder, previewResult, parameter), captureCallback,
                        onImageAvailableListener, previewShotCallback, handler, true);
            } else {
                return capture.capture(buildMotionCaptureRequest(builder, previewResult, parameter), captureCallback,
                        onImageAvailableListener, previewShotCallback, handler, true);
            }
        } else {
            LogUtil.i(TAG, "no motion scene");
        }
        // Reached only when the camera or scene check fails.
        return false;
    }

    /**
     * Sets fast noise reduction, zero for the custom noise reduction key and a disabled scene
     * mode. It runs before applyMotionCapture for every request built.
     */
    private void disableUnSupportFeature(CaptureRequest.Builder builder) {
        LogUtil.i(TAG, "disableUnSupportFeature");
        builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_FAST);
        builder.set(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, (byte) 0);
        builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
    }

    /**
     * Writes the motion keys to the builder, turns off zero shutter lag, disables the scene mode
     * and sets the night scene mode to NONE.
     */
    private void applyMotionCapture(CaptureRequest.Builder builder, TotalCaptureResult previewResult, MotionOfflineParameter parameter) {
        LogUtil.i(TAG, "applyMotionCapture");
        try {
            //use the motion capture
            int do_motioncapture = 0;
            double currentMotionSpeed = 0;
            int speedLevel = 0;
            // Normally copies the preview's motion enable, speed and level. The speed is only
            // logged, while the level is sent in the request.
            if (!FORCE_MOTION_CAPTURE) {
                do_motioncapture = parameter.getMotionEnable();
                currentMotionSpeed = parameter.getMotionSpeed();
                speedLevel = parameter.getMotionSpeedLevel();
                LogUtil.i(TAG, "do motion capture : " + do_motioncapture + ", motion speed:" + currentMotionSpeed + ", speedLevel:" + speedLevel);
            } else {
                LogUtil.d(TAG, "applyMotionCapture, force do motion");
                do_motioncapture = 1;
            }

            // If the builder rejects a vendor key with IllegalArgumentException, the remaining
            // sets are skipped. The request is then built with the keys set before that point.
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
            builder.set(SettingCharacteristics.NT_MOTION_ENABLE, do_motioncapture);
            builder.set(SettingCharacteristics.NT_MOTION_SPEED_LEVEL, speedLevel);
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
            builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal());
        } catch (IllegalArgumentException illegalArgumentException) {
            LogUtil.e(TAG, "onShutterButtonClick: NT_SR_ENABLE tag not exist");
        }
    }

    /**
     * Returns false unless the motion preference is on and the disable property is off; the force
     * property then returns true. Otherwise the preview must report motion enable 1 and a speed at
     * or above the threshold for the zoom and lux band.
     */
    private boolean isMotionCaptureScene(TotalCaptureResult previewResult, float zoomRatio) {
        boolean motionEnabled = "on".equals(mModuleRequester.getPreferenceValueForKey("pref_motion_detection_key"));
        if (!motionEnabled) {
            LogUtil.i(TAG, "isMotionCaptureScene: motion detection disabled");
            return false;
        }

        if (DISABLE_MOTION_CAPTURE) {
            return false;
        }

        int motionEnable = 0;
        double motionSpeed = 0;
        // Missing keys count as 0, so a result without motion metadata never passes the band
        // checks.
        if (previewResult.get(SettingCharacteristics.MOTION_ENABLE) != null)
            motionEnable = previewResult.get(SettingCharacteristics.MOTION_ENABLE);
        if (previewResult.get(SettingCharacteristics.MOTION_SPEED) != null)
            motionSpeed = previewResult.get(SettingCharacteristics.MOTION_SPEED);
        // A mismatch between enable and speed is only logged; the decision below still uses both
        // values.
        if ((motionEnable == 0 && motionSpeed != 0) || (motionEnable != 0 && motionSpeed == 0)) {
            LogUtil.w(TAG, "warning, motionEnable & motionSpeed does not match :" + motionEnable + ", " + motionSpeed);
        }
        float lux = SettingCharacteristics.getLuxIndex(previewResult);
        boolean forceMotionCap = FORCE_MOTION_CAPTURE;
        LogUtil.i(TAG, "isMotionCaptureScene: luxIndex：" + lux + ", motionEnable:" + motionEnable + ", motionSpeed:" + motionSpeed
                + ", forMotionCapture: " + forceMotionCap);

        if (forceMotionCap) {
            return true;
        }

        // At 2x zoom or more, only lux 150 to 380 can qualify. Below 2x, lux 150 falls in the
        // night band and needs a speed of 15 by default, lux 250 falls in the indoor band, and lux
        // 400 or 90 falls through to the last branch.
        if (zoomRatio>=2.0) {
            if (lux <= 380 && lux >= 150 && motionEnable == 1 && motionSpeed >= MOTION_THERSHOLD) {
                return true;
            }
        }else if ((lux >= 100 && lux < 180) || (lux >= 320 && lux <= 380)) {
            //Night Scene
            if (motionEnable == 1 && motionSpeed >= MOTION_NIGHT_SCENE_THERSHOLD) {
                return true;
            }
        } else if (lux >= 100 && lux < 320) {
            //Indoor Scene
            if (motionEnable == 1 && motionSpeed >= MOTION_INDOOR_SCENE_THRESHOLD) {
                return true;
            }
        } else {
            //all other lux ranges
            if (motionEnable == 1 && motionSpeed >= MOTION_THERSHOLD) {
                return true;
            }
        }


        return false;
    }

    /**
     * Reports busy while a shot is collecting data, or while three or more tasks are posted but
     * not finished. For example, motionCapturing false with a count of 3 still returns true.
     */
    public boolean isCapturing() {
        return motionCapturing || (mPostProcessCount.get() >= MOTION_POST_PROCESS_LMT);
    }

    /**
     * Single-shot request: the common overrides, then the motion keys, built once from the shared
     * builder.
     */
    private CaptureRequest buildMotionCaptureRequest(CaptureRequest.Builder builder, TotalCaptureResult result,
                                                     MotionOfflineParameter parameter) {
        disableUnSupportFeature(builder);
        applyMotionCapture(builder, result, parameter);
        return builder.build();
    }

    /**
     * Builds MOTION_IMAGE_NUM requests from the same builder; each build snapshots the builder, so
     * only the last request carries EV_BRIGHTNESS_LOW. With the default of 2, request 0 keeps
     * whatever compensation the builder already held and request 1 uses -24. The builder still
     * holds that value after return.
     */
    private List<CaptureRequest> buildMotionCaptureRequestWithHdr(CaptureRequest.Builder builder, TotalCaptureResult result,
                                                                  MotionOfflineParameter parameter) {
        LogUtil.i(TAG, "buildMotionCaptureRequest");
        List<CaptureRequest> requests = new ArrayList<>();
        for (int i = 0; i < MOTION_IMAGE_NUM; i++) {
            if (i == MOTION_IMAGE_NUM - 1) {
                builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, EV_BRIGHTNESS_LOW);
            }

            disableUnSupportFeature(builder);
            applyMotionCapture(builder, result, parameter);

            CaptureRequest request = builder.build();
            requests.add(request);
        }
        return requests;
    }


    /**
     * Only logs the call.
     */
    public void release() {
        LogUtil.i(TAG, "release");
    }

    public void onPreCapture() {
        LogUtil.i(TAG, "onPreCapture");
    }

    public void onPause() {
        LogUtil.i(TAG, "onPause");
    }

    /**
     * Chooses the base frame with doRPS. For HDR, it denoises and offline-processes both the
     * chosen frame and the last frame, then merges them with doHdr; for a single shot, only the
     * chosen frame is denoised and processed. The resulting buffer gets the capture rotation and
     * becomes the task's result, which later sub-tasks read.
     */
    private void ProcessData(MotionOfflineParameter parameter, List<ImageBuffer> imageBuffers, List<CaptureResult> captureResultListIn,
                             PostProcessTask task) {
        LogUtil.i(TAG, "ProcessData++++");
        long timestamp = System.currentTimeMillis();
        // The stride passed to RPS is twice the input width, for example 8000 for a
        // 4000-pixel-wide frame; doRawDeepDenoise computes the same value.
        int debayeredImageBufferWidth = parameter.getInputWidth() * 2;
        //use rps
        int bestImageIndex = doRPS(parameter.getCameraId(), parameter.getInputWidth(), parameter.getInputHeight(),
                debayeredImageBufferWidth, imageBuffers, captureResultListIn);

        //algo result
        int rotation = parameter.getRotation();

        ImageBuffer algoResultImage;
        // Uses the HDR decision made at shutter time; it is not re-evaluated here.
        if (parameter.getHdrDetectResult()) {
            LogUtil.i(TAG, "do double offline");
            //do sw raw deep denoise
            Image inYuvImage1 = OfflinePostProc.dequeueRawInputImage(parameter.getInputWidth(), parameter.getInputHeight());
            // A raw input image from the offline pool is filled by denoise and then becomes the
            // input to offline processing. With the default frame count and the forced index 0,
            // the two frames used are 0 and 1.
            doRawDeepDenoise(imageBuffers.get(bestImageIndex), inYuvImage1, captureResultListIn.get(bestImageIndex),
                    parameter, timestamp);

            Image inYuvImage2 = OfflinePostProc.dequeueRawInputImage(parameter.getInputWidth(), parameter.getInputHeight());
            doRawDeepDenoise(imageBuffers.get(imageBuffers.size() - 1), inYuvImage2, captureResultListIn.get(captureResultListIn.size() - 1),
                    parameter, timestamp);

            //do sw offline
            ArrayList<Image> in = new ArrayList<>();
            ArrayList<Image> out = new ArrayList<Image>();
            in.add(inYuvImage1);
            Image offlineImage1 = OfflinePostProc.dequeueYuvInputImage(parameter.getOutWidth(), parameter.getOutHeight());
            out.add(offlineImage1);
            // Each offline call gets one input and one output; the lists are cleared and reused
            // for the second frame.
            boolean doOfflineResult = doProcessOffline(in, out, (TotalCaptureResult) captureResultListIn.get(bestImageIndex),
                    1, parameter);
            LogUtil.i(TAG, "hdr ev0 offline status:" + doOfflineResult);
            Image offlineImage2 = OfflinePostProc.dequeueYuvInputImage(parameter.getOutWidth(), parameter.getOutHeight());
            out.clear();
            in.clear();
            in.add(inYuvImage2);
            out.add(offlineImage2);
            boolean doOfflineResult2 = doProcessOffline(in, out, (TotalCaptureResult) captureResultListIn.get(captureResultListIn.size() - 1),
                    1, parameter);
            LogUtil.i(TAG, "hdr ev- offline status:" + doOfflineResult2);

            //free inYuvImage1/2
            inYuvImage1.close();
            // The denoise outputs are closed once offline processing has produced the YUV frames;
            // those YUV frames are closed inside doHdr.
            inYuvImage2.close();

            //do sw hdr
            algoResultImage = doHdr(offlineImage1, offlineImage2, task,
                    (TotalCaptureResult) captureResultListIn.get(captureResultListIn.size() - 1), parameter);
        } else {
            //use raw deep denoise
            //single shot, no hdr
            Image inYuvImage = OfflinePostProc.dequeueRawInputImage(parameter.getInputWidth(), parameter.getInputHeight());
            doRawDeepDenoise(imageBuffers.get(bestImageIndex), inYuvImage, captureResultListIn.get(bestImageIndex),
                    parameter, timestamp);

            LogUtil.i(TAG, "do single offline without hdr");
            //use yuv offline
            Image outYuvImage = OfflinePostProc.dequeueYuvInputImage(parameter.getOutWidth(), parameter.getOutHeight());
            ArrayList<Image> in = new ArrayList<>();
            ArrayList<Image> out = new ArrayList<Image>();
            in.add(inYuvImage);
            out.add(outYuvImage);
            boolean doOfflineResult = doProcessOffline(in, out, (TotalCaptureResult) captureResultListIn.get(bestImageIndex),
                    1, parameter);
            LogUtil.i(TAG, "offline result " + doOfflineResult);

            inYuvImage.close();

            // When the denoise dump flag is on, the offline output is dumped as YUV into the app
            // cache.
            if (RawDeepDenoiseUtilV2.dumpEnable) {
                YuvImage yuvData = YuvUtils.convImageToYuvImage(outYuvImage.getWidth(), outYuvImage, parameter.getRotation(), parameter.isMirror());
                dumpYuv(yuvData.getYuvData(), outYuvImage.getWidth(), outYuvImage.getHeight(), System.currentTimeMillis() + "_", mModuleReference.getAppContext());
            }
            // The offline output Image itself becomes the result buffer, whereas the HDR path
            // returns a separate image taken from the pool.
            algoResultImage = new ImageBuffer(outYuvImage);
        }

        // Rotation is set on both paths before the buffer is handed to the task.
        algoResultImage.setRotation(rotation);
        task.setResultImageBuffer(algoResultImage);
        LogUtil.i(TAG, "ProcessData----");
    }

    /**
     * Feeds three inputs to the HDR library: the ev0 frame at slots 0 and 2 and the low-exposure
     * frame at slot 1. The merged image is written into a new YUV image from the offline pool, and
     * both input images are closed. The library is initialised and released within this call.
     */
    private ImageBuffer doHdr(Image offlineImage1, Image offlineImage2, PostProcessTask task,
                              TotalCaptureResult captureResult, MotionOfflineParameter parameter) {
        int outWidth = parameter.getOutWidth();
        int outHeight = parameter.getOutHeight();

        HdrCaptureUtilV2.init(0);

        // Size of a 4:2:0 frame computed from the Y row stride. For example, 3000 rows with a
        // stride of 4032 gives 4032 × 3000 × 3 / 2 = 18,144,000 bytes.
        int ev0_largeSize = offlineImage1.getHeight() * offlineImage1.getPlanes()[0].getRowStride() * 3 / 2;
        if (ev_LargeBuffer == null || ev_LargeBuffer.capacity() < ev0_largeSize) {
            LogUtil.d(TAG, "allocate copy ev0Buffer");
            ev_LargeBuffer = ByteBuffer.allocateDirect(ev0_largeSize);
        }
        // clear only resets position and limit; the old contents remain.
        ev_LargeBuffer.clear();
        // The timestamp string identifies this run in the input setup, the metadata dumps and the
        // processing call.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
        String tuning_time = simpleDateFormat.format(new Date(System.currentTimeMillis()));

        // Both frames are described with the first frame's strides, so the two offline outputs
        // must share the same layout.
        int bufferStrideY = offlineImage1.getPlanes()[0].getRowStride();
        int bufferStrideUV = offlineImage1.getPlanes()[1].getRowStride();

        // inputs 0 and 2 come from the ev0 frame, input 1 from the low exposure frame
        for (int i = 0; i < 3; i++) {
            Image image = null;
            if (i == 0 || i == 2) {
                image = offlineImage1;
            } else if (i == 1) {
                image = offlineImage2;
            }
            ByteBuffer bufferY = image.getPlanes()[0].getBuffer();
            ByteBuffer bufferU = image.getPlanes()[1].getBuffer();
            ByteBuffer bufferV = image.getPlanes()[2].getBuffer();
            ByteBuffer ev_large_buffer = null;
            // Only slot 2 receives the extra large buffer; the other slots pass null.
            if (i == 2)
                ev_large_buffer = ev_LargeBuffer;
            // Slot 1 takes its compensation from the passed result, which is the last frame. Slots
            // 0 and 2 take theirs from the task's first result.
            HdrCaptureUtilV2.setInputImage(bufferY,
                    bufferU,
                    bufferV,
                    ev_large_buffer,
                    i,
                    bufferStrideY,
                    bufferStrideUV,
                    image.getWidth(),
                    image.getHeight(),
                    i == 1 ? captureResult.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION) : task.getCaptureResults().get(0).get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION),
                    tuning_time);
        }

        int[][] faceRects;
        Face[] faces = task.getCaptureResults().get(0).get(CaptureResult.STATISTICS_FACES);
        Rect activityArrayRect = task.getCaptureResults().get(0).get(CaptureResult.SCALER_CROP_REGION);
        // Faces from the first capture result size this array. A result without a face array
        // counts as one with no faces.
        if (faces == null) {
            faces = new Face[0];
        }
        faceRects = new int[faces.length][4];
        int faceNum = getNormalizedFaceRects(outWidth, faces, activityArrayRect, faceRects);

        // Dump directory, used only when the HDR dump flag is set.
        String mTuningResultPath = "data/data/com.taltato.camera/cache/hdr_ap";
        if (HdrCaptureUtilV2.dumpEnable) {
            List<CaptureResult> captureResults = task.getCaptureResults();
            HdrCaptureUtilV2.dumpMetaInfo(captureResults, task.getCameraType(), task.getCaptureOrientation(), outWidth, outHeight, tuning_time,
                    faceNum, faceRects, mTuningResultPath);
        }

        // The pool image receives the merged frame. The process status is only logged, and the
        // image is returned either way.
        Image yuvInputImage = OfflinePostProc.dequeueYuvInputImage(outWidth, outHeight);
        ByteBuffer[] hdrBuffer = new ByteBuffer[3];
        hdrBuffer[0] = yuvInputImage.getPlanes()[0].getBuffer();
        hdrBuffer[1] = yuvInputImage.getPlanes()[1].getBuffer();
        hdrBuffer[2] = yuvInputImage.getPlanes()[2].getBuffer();

        boolean status = HdrCaptureUtilV2.process(hdrBuffer, parameter.getOutWidth(), parameter.getOutHeight(),
                bufferStrideY, bufferStrideUV, tuning_time, task.getCaptureOrientation(), faceRects, faceNum);
        LogUtil.i(TAG, "hdr process result :" + status);
        HdrCaptureUtilV2.unInit();
        ImageBuffer result = new ImageBuffer(yuvInputImage);
        offlineImage1.close();
        offlineImage2.close();

        return result;
    }

    /**
     * Scales each face bound by outWidth over the crop region width and stores it at the next
     * index, then returns the number written. With outWidth 4000 and a crop width of 8000, a face
     * at left 2000, top 1200 becomes 1000, 600. faceRects needs at least faces.length rows.
     */
    private int getNormalizedFaceRects(int outWidth, Face[] faces, Rect activityArrayRect, int[][] faceRects) {
        int faceNum = 0;
        for (Face face : faces) {
            int[] faceRect = new int[4];
            android.graphics.Rect rect = face.getBounds();
            float zoomWidth = (float) outWidth / activityArrayRect.width();
            float zoomHeight = (float) outWidth / activityArrayRect.width();
            faceRect[0] = (int) (rect.left * zoomWidth);
            faceRect[1] = (int) (rect.top * zoomHeight);
            faceRect[2] = (int) (rect.right * zoomWidth);
            faceRect[3] = (int) (rect.bottom * zoomHeight);
            faceRects[faceNum++] = faceRect;
        }
        return faceNum;
    }

    /**
     * Gathers white balance, lens shading, colour correction and gain data, then runs the denoise
     * library on the raw bytes into the output's first plane. The library is released on both
     * outcomes, and the method returns true only when process returns 0.
     */
    private boolean doRawDeepDenoise(ImageBuffer input, Image output, CaptureResult captureResultIn,
                                     MotionOfflineParameter parameter, long timestamp) {
        int debayeredImageBufferWidth = parameter.getInputWidth() * 2;

        // Gains are stored in R, G, G, B order, with the green gain filling both green slots, for
        // example {2.0, 1.0, 1.0, 1.6}.
        float[] awbGain = new float[4];
        awbGain[0] = captureResultIn.get(SettingCharacteristics.QC_AWB_RGAIN);
        awbGain[1] = awbGain[2] = captureResultIn.get(SettingCharacteristics.QC_AWB_GGAIN);
        awbGain[3] = captureResultIn.get(SettingCharacteristics.QC_AWB_BGAIN);
        final CameraCharacteristics.Key<Size> declaredKey = new CameraCharacteristics.Key<>(
                "android.lens.info.shadingMapSize", Size.class);
        Size lscMapSize = getCameraCharacteristics().get(declaredKey);
        LogUtil.i(TAG, "lscHeight :" + lscMapSize.getHeight() + ", lscWidth :" + lscMapSize.getWidth());

        // Sized from the declared shading map size with four channels per cell, for example 17 ×
        // 13 × 4 = 884 floats. It is filled row by row in R, Gr, Gb, B order from this frame's
        // map.
        float[] lensShading = new float[lscMapSize.getHeight() * 4 * lscMapSize.getWidth()];
        int index = 0;
        LensShadingMap lensShadingMap = captureResultIn.get(CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP);
        for (int row = 0; row < lensShadingMap.getRowCount(); row++) {
            for (int col = 0; col < lensShadingMap.getColumnCount(); col++) {
                RggbChannelVector vector = lensShadingMap.getGainFactorVector(col, row);
                lensShading[index++] = vector.getRed();
                lensShading[index++] = vector.getGreenEven();
                lensShading[index++] = vector.getGreenOdd();
                lensShading[index++] = vector.getBlue();
            }
        }


        // Colour correction values come from the preview result stored in the parameter, not from
        // this frame's result.
        Rational[] ccms = SettingCharacteristics.getCCM(parameter.getPreviewResult());
        float[] ccmValue = new float[ccms.length];
        for (int i = 0; i < ccms.length; i++) {
            LogUtil.i(TAG, "ccmValue:" + ccms[i].floatValue());
            ccmValue[i] = ccms[i].floatValue();
        }

        int cameraID = parameter.getCameraId();
        float sensorGain = SettingCharacteristics.getSensorGain(captureResultIn, cameraID);
        float totalGain = SettingCharacteristics.getTotalGain(captureResultIn);
        // Gain remaining after the sensor: for example, a total of 8.0 over a sensor gain of 4.0
        // gives 2.0.
        float ispGain = totalGain / sensorGain;
        float luxIndex = SettingCharacteristics.getLuxIndex(captureResultIn);
        float adrcGain = SettingCharacteristics.getAdrcGain(captureResultIn);
        float darkBoostGain = SettingCharacteristics.getDarkBoostGain(captureResultIn);
        LogUtil.d(TAG, "darkBoostGain :" + darkBoostGain);
        float wbTemp = VendorTagUtil.getWbColorTemperatureValue((TotalCaptureResult) captureResultIn);

        RawDeepDenoiseUtilV2.init(cameraID, parameter.getInputWidth(), parameter.getInputHeight(),
                debayeredImageBufferWidth, denoiseStatFilePath, denoiseTunningParamFilePath,
                awbGain, lensShading, ccmValue, ispGain, luxIndex, adrcGain, darkBoostGain, wbTemp);

        int aecCompensation = captureResultIn.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
        int iso = captureResultIn.get(CaptureResult.SENSOR_SENSITIVITY);
        LogUtil.i(TAG, "exposure_time original:" + captureResultIn.get(CaptureResult.SENSOR_EXPOSURE_TIME));
        // Converts the exposure time from nanoseconds to microseconds, so 33,333,333 ns becomes
        // 33,333.
        long exposure_time = captureResultIn.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1000;
        RawDeepDenoiseUtilV2.setInputImage(input.getBytes(), parameter.getInputWidth(), parameter.getInputHeight(), debayeredImageBufferWidth,
                aecCompensation, iso, exposure_time, sensorGain, ispGain, luxIndex, adrcGain, darkBoostGain, wbTemp);
        int ret = RawDeepDenoiseUtilV2.process(output.getPlanes()[0].getBuffer(), awbGain, lensShading, ccmValue,
                input.getBytes(), timestamp);
        if (ret == 0) {
            LogUtil.d(TAG, "doRawDeepDenoise successful");
            RawDeepDenoiseUtilV2.unInit();
            return true;
        } else {
            LogUtil.w(TAG, "doRawDeepDenoise failed, ret code:" + ret);
            RawDeepDenoiseUtilV2.unInit();
            return false;
        }
    }

    /**
     * Returns the best frame index from the RPS library, or 0 when the index is forced or when
     * process reports -1. imageList and the result list must each hold at least MOTION_IMAGE_NUM
     * entries.
     */
    private int doRPS(int cameraID, int inputWidth, int inputHeight, int inputStride,
                      List<ImageBuffer> imageList, List<CaptureResult> captureResultListIn) {
        if (FORCE_RPS_INDEX_0) {
            return 0;
        }

        int bestIndex = 0;
        // The library is sized for MOTION_IMAGE_NUM frames and is fed each frame's raw bytes
        // together with its compensation, ISO and exposure.
        RawRpsUtil.init(cameraID, inputWidth, inputHeight, inputStride, MOTION_IMAGE_NUM);
        for (int i = 0; i < MOTION_IMAGE_NUM; i++) {
            byte[] bytes = imageList.get(i).getBytes();
            int ev = captureResultListIn.get(i).get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
            int iso = captureResultListIn.get(i).get(CaptureResult.SENSOR_SENSITIVITY);
            // The exposure is divided by 10,000 here, unlike the 1,000 used in denoise, so
            // 33,333,333 ns becomes 3,333.
            long exposureTime = captureResultListIn.get(i).get(CaptureResult.SENSOR_EXPOSURE_TIME) / 10000;
            LogUtil.i(TAG, "rps setInputImage :" + i);
            RawRpsUtil.setInputImage(bytes, inputWidth, inputHeight, inputStride, ev, iso, exposureTime, i);
        }

        int imageIndex = RawRpsUtil.process();
        if (imageIndex != -1) {
            LogUtil.i(TAG, "doRps success, bestImageIndex:" + imageIndex);
            bestIndex = imageIndex;
        } else {
            LogUtil.w(TAG, "doRps failed. return code:" + imageIndex);
        }

        return bestIndex;
    }

    /**
     * Reads the stream to its end in 4096-byte chunks and returns all the bytes; the stream is not
     * closed here.
     */
    private byte[] toByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n = 0;
        while (-1 != (n = inputStream.read(buffer))) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    /**
     * Writes to the MotionCapture/yuv folder under the cache directory with a name such as
     * <millis>__4000x3000.yuv. The prefix already ends in an underscore, so the name contains two
     * underscores in a row.
     */
    private void dumpYuv(byte[] data, int width, int height, String prefix, Context context) {
        String path = context.getCacheDir().getAbsolutePath() + "/" + "MotionCapture" + "/" + "yuv" + "/";
        LogUtil.d(TAG, "dumpYUV path = " + path);
        SubModeUtil.saveData(data, path, prefix + "_" + width + "x" + height + ".yuv");
    }

    /**
     * Takes the frame's request crop region and doubles each coordinate, so (100, 50, 4100, 3050)
     * becomes (200, 100, 8200, 6100). It sends that region with fast noise reduction, fast shading
     * and the motion keys as overrides for the single offline pass, and returns that pass's
     * status.
     */
    private boolean doProcessOffline(ArrayList<Image> in, ArrayList<Image> out, TotalCaptureResult result,
                                     int proId, MotionOfflineParameter parameter) {
        Rect cropRect = result.getRequest().get(CaptureRequest.SCALER_CROP_REGION);
        cropRect.left *= 2;
        cropRect.top *= 2;
        cropRect.right *= 2;
        cropRect.bottom *= 2;
        Map<CaptureRequest.Key, Object> changedSettings = new HashMap<>();
        changedSettings.put(CaptureRequest.SCALER_CROP_REGION, cropRect);
        changedSettings.put(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_FAST);
        changedSettings.put(SettingCharacteristics.NT_MOTION_ENABLE, parameter.getMotionEnable());
        changedSettings.put(SettingCharacteristics.NT_MOTION_SPEED_LEVEL, parameter.getMotionSpeedLevel());
        changedSettings.put(CaptureRequest.SHADING_MODE, CaptureRequest.SHADING_MODE_FAST);
        ArrayList<TotalCaptureResult> results = new ArrayList<>();
        results.add(result);
        return OfflinePostProc.doProcessOffline(in, out, results, proId, changedSettings);
    }


}

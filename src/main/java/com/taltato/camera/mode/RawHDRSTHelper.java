/*
 * Captures a raw HDR burst and hands it to a shared post-processing queue. onShutterButtonClick
 * uses buildHDRBurstCaptureRequest to ask RawSTHDRUtil for the frame count and per-frame exposure
 * compensations. It submits one AE/AWB-locked request per frame, with callbacks that gather raw
 * images, capture results and a tuning image into a PostProcessTask. Once the task reports its
 * data ready, it is posted to CapturePostProcessingCenter, whose run step calls processData to
 * walk the frames in order and, on offline-capable products, replace them with one YUV image. A
 * static pending-task counter and mShooting together drive isCapturing and the 10304 UI messages.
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
import android.util.Log;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.algolib.distortioncorrection.DistortionCorrectionUtil;
import com.taltato.algolib.offlineproc.OfflinePostProc;
import com.taltato.algolib.rawhdr.RawSTHDRUtil;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.captureUtil.PostProcessTask;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.interact.IModuleCallback;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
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
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Raw HDR helper that overrides preview setup, capture state, pause, release and input-stream
 * configuration of RawHDRHelper for this burst path.
 */
public class RawHDRSTHelper extends RawHDRHelper {

    private static final String TAG = "RawHDRSTHelper";

    /**
     * Writer on the session's input surface with room for 3 images. configPreview creates it only
     * when offline processing is unsupported, and configPreview and release both close it.
     */
    private ImageWriter mRawImageWriter;
    /**
     * Read only by processData, where a value of 1 adds a log line with half the zoom ratio.
     */
    private int mInSensorZoomStatus = 0;
    /**
     * Per-frame downscale factors from getSTExposuresInfo, passed to RawSTHDRUtil.nativeInit
     * through mProcExpoDownscales.
     */
    private int[] mExpoDownscales;
    /**
     * Exposure times and gains, with their truncated forms, are filled by getSTExposuresInfo
     * together with the compensations and downscales, and are logged when the burst is built.
     */
    private long[] mExposureTimes;
    private int[] mExposureGains;
    private long[] mTruncExpoTimes;
    private int[] mTruncExpoGains;
    /**
     * One entry per burst frame. Its length sets how many capture requests are built, and each
     * value becomes an AE compensation setting. A new array is made for every shot, which lets
     * onShutterButtonClick keep the reference for that shot.
     */
    private int[] mExpoCompens;
    /**
     * Volatile because it is written from camera callbacks, the post-processing thread and
     * onPause, and read by isCapturing. It is set at shutter and cleared when the task is posted,
     * a capture fails, offline processing throws, or the mode pauses.
     */
    private volatile boolean mShooting = false;
    /**
     * One-element output array that RawSTHDRUtil.getSTNUM fills with the number of frames in the
     * burst.
     */
    private int[] mOutFrameNum = new int[1];
    /**
     * Tuning image of the shot now being processed. run sets it from the shot's own holder, and
     * processData closes and nulls it once it is done.
     */
    private ImageBuffer mTuningImage;
    // Exposure compensations and downscales of the shot being processed, set and read only on the
    // post-processing thread.
    private int[] mProcExpoCompens;
    private int[] mProcExpoDownscales;

    /**
     * Pending post-process count at which isCapturing reports busy and UI message 10304 is posted
     * with true. When run brings the count back below it, the same message is posted with false.
     */
    private final static int HDR_POST_PROCESS_LMT = 3;
    public final static float MIN_FACE_RATIO = 0f;

    /**
     * Static, so the count is shared by every instance. It goes up once per posted task and down
     * at the end of each run.
     */
    public final static AtomicInteger mPostProcessCount = new AtomicInteger();

    /**
     * Installed on the raw capture at shutter. Each of its four hooks returns false.
     */
    private final ImageCapture.InterceptCaptureCallback mRawCaptureInterceptCallback =
            new ImageCapture.InterceptCaptureCallback() {
                @Override
                public boolean onCaptureEnd() {
                    return false;
                }

                @Override
                public boolean onCaptureFail() {
                    return false;
                }

                @Override
                public boolean onCaptureStart() {
                    return false;
                }

                @Override
                public boolean onShutter() {
                    return false;
                }
            };

    public RawHDRSTHelper(IModuleReference moduleReference, IModuleRequester moduleRequester,
            IModuleCallback moduleCallback, AbstractModeImpl modeImpl) {
        super(moduleReference, moduleRequester, moduleCallback, modeImpl);
    }

    /**
     * Closes any earlier writer before a new session is used. A fresh writer on the session's
     * input surface is made only when offline processing is not supported.
     */
    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder,
                              List<OutputConfiguration> outputConfigurations, SurfaceTexture surfaceTexture) {
        if (mRawImageWriter != null) {
            mRawImageWriter.close();
        }
        if (!ProductConfig.isSupportOffline) {
            mRawImageWriter = ImageWriter.newInstance(session.getInputSurface(), 3);
        }
    }

    /**
     * Reads preview statistics from captureResult and asks getSTNUM for the frame count, then asks
     * getSTExposuresInfo to fill the per-frame arrays. It then changes the shared builder once per
     * frame and snapshots it with build(). The caller's builder keeps the last frame's settings
     * and has the tuning surface removed. SENSOR_SENSITIVITY and SENSOR_EXPOSURE_TIME must be
     * present, since unboxing a missing value throws.
     */
    private List<CaptureRequest> buildHDRBurstCaptureRequest(TotalCaptureResult captureResult,
            CaptureRequest.Builder builder, ImageCapture imageCapture) {
        Log.i(TAG, "onShutterButtonClick: getSTExposuresInfo++++++++++++");
        int preSensorIndex = captureResult.get(CaptureResult.SENSOR_SENSITIVITY);
        long preExposureTime = captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        float luxIndex = SettingCharacteristics.getLuxIndex(captureResult);
        // Same sensitivity key as preSensorIndex, passed again as a float.
        float sensitivity = Float.valueOf(captureResult.get(CaptureResult.SENSOR_SENSITIVITY));
        int cct = (int) VendorTagUtil.getWbColorTemperatureValue(captureResult);
        int[] yhits = SettingCharacteristics.getYHist(captureResult);
        float adrcGain = SettingCharacteristics.getAdrcGain(captureResult);
        boolean haveY = false, haveCct = true;
        boolean noFlash = false;
        // preExposureTime is passed in two argument positions. The only output used here is the
        // frame count written into mOutFrameNum.
        RawSTHDRUtil.getSTNUM(adrcGain,
                preSensorIndex, preExposureTime, luxIndex,
                sensitivity, preExposureTime, cct,
                1.0f, 1.0f, yhits,
                haveY, haveCct, mOutFrameNum,
                1, 1, noFlash, 0);

        Log.i(TAG, "onShutterButtonClick: getSTExposuresInfo------------, outFrameNum = "
                + Arrays.toString(mOutFrameNum) + "  yHits = " + yhits.length);
        // All six arrays share the length mOutFrameNum[0]. A count of 0 gives empty arrays and an
        // empty request list, and a negative count throws NegativeArraySizeException.
        mExposureTimes = new long[mOutFrameNum[0]];
        mExposureGains = new int[mOutFrameNum[0]];
        mTruncExpoTimes = new long[mOutFrameNum[0]];
        mTruncExpoGains = new int[mOutFrameNum[0]];
        mExpoCompens = new int[mOutFrameNum[0]];
        mExpoDownscales = new int[mOutFrameNum[0]];
        // Fills the six arrays in place. The trailing one-element float array is a fresh input
        // made for this call.
        RawSTHDRUtil.getSTExposuresInfo(mOutFrameNum[0],
                mExposureTimes,
                mExposureGains,
                mTruncExpoTimes,
                mTruncExpoGains,
                mExpoCompens,
                mExpoDownscales,
                new float[]{1.0f});
        Log.i(TAG, "onShutterButtonClick: getSTExposuresInfo, " +
                "exposureTimes = " + Arrays.toString(mExposureTimes) +
                "  exposureGains = " + Arrays.toString(mExposureGains) +
                "  truncExpoTimes = " + Arrays.toString(mTruncExpoTimes) +
                "  truncExpoGains = " + Arrays.toString(mTruncExpoGains) +
                "  expoCompens = " + Arrays.toString(mExpoCompens) +
                "  expoDownscales = " + Arrays.toString(mExpoDownscales) +
                "  yHits = " + yhits.length);

        List<CaptureRequest> captureRequests = new ArrayList<>();
        builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
        SettingCharacteristics.trySetHintForCustomTuning(builder,
                SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING,
                21);
        // processData reads STATISTICS_LENS_SHADING_CORRECTION_MAP from every frame's result and
        // calls methods on it. That result is only filled when this map mode is on.
        builder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE,
                    CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON);
        // The builder is shared across iterations, so each setting carries forward. build()
        // snapshots the state at that moment, so each request gets its own compensation.
        for (int captureIndex = 0; captureIndex < mExpoCompens.length; captureIndex++) {
            // Only the first request of the burst carries the tuning image
            if (captureIndex != 0) {
                // After the first request the tuning surface is removed, so later requests target
                // only the remaining outputs.
                builder.removeTarget(imageCapture.getTuningImageSurface());
            }
            int ev = mExpoCompens[captureIndex];
            final Rational compensationStep = getCameraCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            // Turns the compensation into AE steps as ev × denominator ÷ numerator. For a step of
            // 1/6 and ev −1 this gives −6. Integer division truncates toward zero, so a step of
            // 2/3 with ev 1 gives 1.
            int value = (compensationStep.getDenominator() * ev) / compensationStep.getNumerator();
            Log.i(TAG, "buildHDRBurstCaptureRequest: ev = " + ev + "    value = " + value);
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
            // AE and AWB locks are set on every request, so within this loop only the compensation
            // value changes between frames.
            builder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
            builder.set(CaptureRequest.CONTROL_AE_LOCK, true);
            mModuleReference.getSettingProxy().configZslCaptureRequest(builder, 2, false);
            captureRequests.add(builder.build());
        }
        LogUtil.i(TAG, "buildHDRBurstCaptureRequest: " + "requests = " + captureRequests.size());
        return captureRequests;
    }

    /**
     * Prepares or reuses a PostProcessTask, attaches the result, image and tuning callbacks, and
     * chooses post-processing subtasks. It then builds the burst and returns whatever
     * captureBurstEx returns. A caller-supplied task keeps its own sensor rect, location, camera
     * type and orientation, and a caller-supplied post-process callback stops the default subtasks
     * from being added.
     */
    public boolean onShutterButtonClick(TotalCaptureResult previewResult, CaptureRequest.Builder builder,
                                        int cameraId, RawImageCapture rawImageCapture,
                                        boolean needBeauty, int beautyLevel, boolean isNeedDownScale,
                                        PostProcessTask task, Size downScaleSize, double sensorSpeedMps,
                                        float ir, float[] rawStats, int ciFrtStrength) {
        Log.i(TAG, "onShutterButtonClick: RawHDRSTHelper ++++++++++++++++++++");
        Bitmap[] thumb = new Bitmap[1];
        rawImageCapture.setInterceptCaptureCallback(mRawCaptureInterceptCallback);

        boolean isFrontCam = mModeImpl.isFrontCam();
        // On the front camera, the sensor pixel mode comes from the raw reader's size and format.
        if (isFrontCam) {
            Size rawSize = new Size(rawImageCapture.getImageReader().getWidth(),
                    rawImageCapture.getImageReader().getHeight());
            int pixelMode = mModuleReference.getSettingProxy()
                    .getPixelMode(rawSize, rawImageCapture.getImageReader().getImageFormat());
            builder.set(CaptureRequest.SENSOR_PIXEL_MODE, pixelMode);
        }
        rawImageCapture.configCaptureRequestBuilderWithTuningImage(builder);
        // Read after the tuning-image setup and before the burst build overwrites
        // CONTROL_AE_EXPOSURE_COMPENSATION in this builder, so it holds the compensation from
        // before the burst. Unboxing throws if the key is unset.
        int touchEvValue = builder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        mModuleReference.getCameraCaptureSession();
        SettingContextOutInterface tuningTasks = mModuleReference.getSettingProxy();
        // Random session id, used only when a new task is built below.
        String sessionId = UUID.randomUUID().toString();
        int captureOrientation = mModuleReference.getSettingProxy().getCaptureOrientation();
        int filterId = mModuleRequester.getFilterId();
        int captureOrientation2 = tuningTasks.getCaptureOrientation();
        int displayOrientation = tuningTasks.getDisplayOrientation();
        // Mirroring applies only to the front camera and follows the setting proxy.
        boolean isMirror = isFrontCam && tuningTasks.isMirror();
        Location curLocation = mModuleReference.getSettingProxy().getCurLocation();
        int width = rawImageCapture.getPictureSize().getWidth();
        int height = rawImageCapture.getPictureSize().getHeight();
        SettingCharacteristics.getLuxIndex(previewResult);
        SettingCharacteristics.getAdrcGain(previewResult);
        CameraCharacteristics characteristics = mModuleReference.getSettingProxy().getCameraCharacteristics(cameraId);
        SizeF physicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        // The extra setters run only for a task made here.
        if (task == null) {
            task = new PostProcessTask(mModuleReference, sessionId, captureOrientation, isMirror, filterId,
                    8, 8);
            task.setSensorRect(characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE));
            task.setLocation(curLocation);
            task.setCameraType(cameraId);
            task.setCaptureOrientation(captureOrientation2);
        }
        // Effectively-final copy of task so the callbacks and lambdas below can refer to it.
        PostProcessTask finalTask = task;
        // Exposure compensations and downscales of this shot, filled once its burst is built.
        int[][] shotExposures = new int[2][];
        // This shot's tuning image, kept apart from the images of other shots.
        ImageBuffer[] shotTuning = new ImageBuffer[1];
        // Handler on which captureBurstEx delivers this burst's callbacks.
        Handler handler = mModuleReference.getHandler();
        PreviewShotCallback oneShotCallback = null;
        int waterMarkStatus = mModuleRequester.getWaterMarkStatus();
        // Raw reader dimensions, passed to processData, which logs them.
        int inHeight = rawImageCapture.getImageReader().getHeight();
        int inWidth = rawImageCapture.getImageReader().getWidth();
        // Set before the burst is built, so isCapturing reports busy from this point on.
        mShooting = true;
        // With offline support, each one-shot preview frame is wrapped as an ImageBuffer with
        // format code 42 and stored on the task as its preview image.
        if (ProductConfig.isSupportOffline) {
            // The mirror argument is true only for a front camera whose mirror setting is off.
            oneShotCallback = new PreviewShotCallback(displayOrientation, 1.0f,
                    (isFrontCam && !isMirror), WaterMarkManager.isWaterMarkLabel(waterMarkStatus)) {
                @Override
                public void onOneShotPreviewFrameData(ByteBuffer data, int width, int height) {
                    if (data != null) {
                        ImageBuffer image = new ImageBuffer(42, width, height);
                        image.setByteBuffers(new ByteBuffer[] { data });
                        finalTask.addPreviewImage(image);
                    }
                }
            };
            // The SHOT2SEE subtask is added only once. onProgress reads the thumbnail when it reaches that
            // subtask.
            if (!task.getSubTasks().contains(CapturePostProcessingCenter.SHOT2SEE)) {
                task.addTask(CapturePostProcessingCenter.SHOT2SEE);
            }
        }
        // Appends each completed result to the task. When the task reports its data ready, it
        // posts the task without checking for the tuning image, bumps the pending counter, posts
        // message 10304 at the limit whether or not offline is supported, and clears mShooting.
        CameraCaptureSession.CaptureCallback captureCallback =
                new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session,
                            CaptureRequest request, TotalCaptureResult result) {
                        finalTask.addCaptureResults(result);
                        if (finalTask.isDataReady()) {
                            CapturePostProcessingCenter.getInstance().postTask(finalTask);
                            if (mPostProcessCount.incrementAndGet() >= HDR_POST_PROCESS_LMT) {
                                mOutputInterface.postMessageToUi(10304, true, 0, 0);
                            }
                            mShooting = false;
                        }
                    }

                    @Override
                    public void onCaptureFailed(CameraCaptureSession session,
                            CaptureRequest request, CaptureFailure failure) {
                        super.onCaptureFailed(session, request, failure);
                        mShooting = false;
                    }
                };
        ImageCapture.OnImageAvailableListener imageAvailableListener;
        // Wraps each raw image and adds it to the task. Posting happens only once the task reports
        // its data ready and this shot's tuning image has arrived. Message 10304 is posted here
        // only with offline support.
        imageAvailableListener = (reader, param) -> {
            ImageReaderReference.ImageReference imageRef = reader.acquireNextImage();
            LogUtil.i(TAG, "rawhdrstonImageAvailable:" + imageRef);
            // A null image is dropped before anything is added or posted.
            if (imageRef == null) return;
            ImageBuffer rawImage = new ImageBuffer(imageRef);
            LogUtil.i(TAG, "RawDataImage Size :" + imageRef.getWidth() +
                    ", " + imageRef.getHeight());
            finalTask.addImage(rawImage);
            if (finalTask.isDataReady() && shotTuning[0] != null) {
                int pending = mPostProcessCount.incrementAndGet();
                if (ProductConfig.isSupportOffline) {
                    if (pending >= HDR_POST_PROCESS_LMT) {
                        mOutputInterface.postMessageToUi(10304, true, 0, 0);
                    }
                }
                CapturePostProcessingCenter.getInstance().postTask(finalTask);
                mShooting = false;
            }
        };
        // Must be read before setPostProcessCallback installs the wrapper below. Read afterwards,
        // it would return the wrapper itself, and run would then call itself.
        CapturePostProcessingCenter.PostProcessCallback overrideCallback = task.getPostProcessCallback();
        if (overrideCallback == null) {
            // No caller-supplied callback: use the default post-processing
            task.addTask(CapturePostProcessingCenter.CALLBACK);
        }
        // Wrapper installed on the task. onStart and run also call the caller's callback when
        // there is one, while progress and end are handled only here.
        CapturePostProcessingCenter.PostProcessCallback callback = new CapturePostProcessingCenter.PostProcessCallback() {
            @Override
            public void onStart(PostProcessTask task) {
                LogUtil.i(TAG, "onStart: " + task.getSessionId());
                if (overrideCallback != null) {
                    overrideCallback.onStart(task);
                }
            }

            @Override
            public void onProgress(PostProcessTask task, int index, int total) {
                // The subtask type comes from the task's subtask list at the reported index.
                Integer type = task.getSubTasks().get(index);
                LogUtil.i(TAG, "onProgress: " + "index=" + index +",total=" + total + "   subTask = " + type);
                // At the SHOT2SEE step the thumbnail is kept, and the preview is stored only when
                // a thumbnail exists.
                if (type == CapturePostProcessingCenter.SHOT2SEE) {
                    thumb[0] = task.getThumb();
                    if (thumb[0] != null) {
                        mModeImpl.addPreviewToStorage(task);
                    }
                } else {
                    // Any other step may leave a debug JPEG. It is removed from the task and saved
                    // with that subtask's description.
                    JpegData debugData = task.removeDebugJpeg(type);
                    if (debugData != null) {
                        mModeImpl.addPhotoToStorage(debugData,
                                CapturePostProcessingCenter.getDescBySubTask(type), false);
                    }
                }
            }

            @Override
            public void run() {
                // processData reads the shot data from fields, so this shot's compensations,
                // downscales and tuning image are copied into them first, on the post-processing
                // thread.
                mProcExpoCompens = shotExposures[0];
                mProcExpoDownscales = shotExposures[1];
                mTuningImage = shotTuning[0];
                processData(previewResult, cameraId, inWidth, inHeight, width, height,
                        captureOrientation2, displayOrientation, isMirror, finalTask,
                        touchEvValue, ir, sensorSpeedMps);
                if (overrideCallback != null) {
                    overrideCallback.run();
                }
                // The false message goes out only when this decrement crosses the limit. A count
                // of 3 gives v=3 and c=2, so the message is posted. A count of 4 gives c=3, so it
                // is not.
                int v = mPostProcessCount.get();
                int c = mPostProcessCount.decrementAndGet();
                if (v >= HDR_POST_PROCESS_LMT && c < HDR_POST_PROCESS_LMT) {
                    mOutputInterface.postMessageToUi(10304, false, 0, 0);
                }
            }

            @Override
            public void onEnd(PostProcessTask task) {
                LogUtil.i(TAG, "onEnd: " + task.getSessionId());
                // Closes every image still on the task. After offline processing that is the YUV
                // output, and after a failure it is the raw frames.
                task.getImages().forEach(ImageBuffer::close);
                if (ProductConfig.isSupportOffline) {
                    mModeImpl.updatePhotoToStorage(task);
                }
            }
        };
        task.setPostProcessCallback(callback);
        // Without a caller callback, subtasks are added in this order: beauty, portrait repair or
        // facial restoration, distortion correction, watermark, downscale, then YUV2JPEG with
        // offline support.
        if (overrideCallback == null) {
            if (beautyLevel > 0) {
                task.addTask(CapturePostProcessingCenter.PROCESS_BEAUTY);
                // Gives the task its own copy of the static level array.
                task.setBeautyLevels(Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length));
            }
            if (needBeauty) {
                // Portrait repair takes precedence when both features are supported. The
                // facial-restoration preferences must parse as integers, or parseInt throws.
                if (ProductConfig.isSupportPortraitRepair) {
                    task.addTask(CapturePostProcessingCenter.PROCESS_PORTRAIT_REPAIR);
                } else if (ProductConfig.isSupportFaceRestoration) {
                    final String s2 = mModuleRequester.getPreferenceValueForKey("pref_camera_frt_hair");
                    final String s1 = mModuleRequester.getPreferenceValueForKey("pref_camera_frt_face");
                    task.addTask(CapturePostProcessingCenter.FACIAL_RESTORATION);
                    task.setFrtParam(Integer.parseInt(s1), Integer.parseInt(s2));
                }
            }
            // Applies only to a wide-angle camera with the feature supported and its preference
            // set to "on". Calibration is loaded before the subtask is queued.
            if (Utils.isWideAngleCam(cameraId) && ProductConfig.isSupportDistortionCorrection &&
                    "on".equals(mModuleRequester.getPreferenceValueForKey("pref_distortion_correction"))) {
                DistortionCorrectionUtil.loadCalibration(mModuleReference.getAppContext());
                task.addTask(CapturePostProcessingCenter.DISTORITION_CORRECTION);
            }
            if (waterMarkStatus > 0) {
                task.setSensorPhysicalSize(physicalSize);
                task.setWaterMarkStatus(waterMarkStatus);
                task.addTask(CapturePostProcessingCenter.WATER_MARK);
            }
            if (isNeedDownScale || (isFrontCam && ProductConfig.isSupportFrontCaptureDownScale(width, height))) {
                task.addTask(CapturePostProcessingCenter.YUV2YUV);
                task.setCameraType(cameraId);
                // Without a downscale size, the picture size is used as the upscale target and a
                // log line notes it.
                if (downScaleSize != null) {
                    task.setUpScaleWidth(downScaleSize.getWidth());
                    task.setUpScaleHeight(downScaleSize.getHeight());
                } else {
                    LogUtil.i(TAG, "rawHdr downScale size is wrong");
                    task.setUpScaleWidth(width);
                    task.setUpScaleHeight(height);
                }
            }
            if (ProductConfig.isSupportOffline) {
                task.addTask(CapturePostProcessingCenter.YUV2JPEG);
            }
        }
        Face[] previewfaces = previewResult.get(CaptureResult.STATISTICS_FACES);
        ImageCapture.OnImageAvailableListener tuningListener =
                (imageReader, index) -> {
                    LogUtil.i(TAG, "tuning Image onImageAvailable: ");
                    // Only the newest tuning image is kept, and each arrival closes and replaces
                    // this shot's earlier one.
                    ImageReaderReference.ImageReference imageRef = imageReader.acquireLatestImage();
                    if (imageRef == null) {
                        return;
                    }
                    if (shotTuning[0] != null) {
                        shotTuning[0].close();
                    }
                    shotTuning[0] = new ImageBuffer(imageRef);
                };
        // Each build allocates new arrays. The references taken right after stay with this shot
        // even if a later click reassigns the fields.
        List<CaptureRequest> burstRequests = buildHDRBurstCaptureRequest(previewResult, builder,
                rawImageCapture);
        shotExposures[0] = mExpoCompens;
        shotExposures[1] = mExpoDownscales;
        // Burst callbacks run on the module handler. The tuning listener fills this shot's holder,
        // which the image listener checks before posting.
        return rawImageCapture.captureBurstEx(burstRequests, captureCallback, imageAvailableListener,
                oneShotCallback, handler, true, 0, tuningListener);
    }

    /**
     * Needs rawStats to have at least two entries, block ratio then face ratio. Below ir 160, the
     * level is 15 only with a block ratio under 0.2 and a face ratio of at least 0.15. Otherwise
     * it is 45 when the block ratio is at least 0.15 and the face ratio at most 0.02, and 30 in
     * all other cases. Example: ir 100, block 0.3, face 0.01 gives 45. From 160 to 280, it is 37
     * if iso is under 10 and the block ratio is at least 0.2, else 15. Above 280, or with a NaN
     * ir, it is −1.
     */
    private int checkDehazeLevel(float ir, float[] rawStats, float iso) {
        int level = 15;
        float paBlkRatio = rawStats[0];
        float faceRatio = rawStats[1];
        if (ir < 160.0f) {
            if (!(paBlkRatio < 0.2f && faceRatio >= 0.15f)) {
                if ((paBlkRatio >= 0.15f) && (faceRatio <= 0.02f)) {
                    level = 45;
                } else {
                    level = 30;
                }
            }
        } else if (ir <= 280){
            if (iso < 10.0f && paBlkRatio >= 0.2f) {
                level = 37;
            }
        } else {
            level = -1;
        }
        LogUtil.i(TAG, "checkDehazeLevel: " + level);
        return level;
    }

    /**
     * Runs on the post-processing thread after run has filled the mProc fields and mTuningImage.
     * The task must hold at least one image and one result. The native side is set up from the
     * first image's size and the shot's downscales. The loop then reads each frame's statistics.
     * On the last frame with offline support, the raw frames are replaced by a single YUV image
     * and the first capture result.
     */
    private void processData(TotalCaptureResult previewResult, int cameraId, int inWidth, int inHeight,
            int outWidth, int outHeight, int captureOrientation, int displayOrientation, boolean isMirror,
            PostProcessTask task, int touchEvValue, float ir, double motionSpeed) {
        LogUtil.d(TAG, "ProcessData , start process data touchEvValue = " + touchEvValue
                + "   cameraId = " + cameraId);
        boolean isWideAngleCam = Utils.isWideAngleCam(cameraId);
        boolean isFrontCam = !isWideAngleCam && Utils.isFrontCamera(cameraId);
        List<CaptureResult> captureResults = task.getCaptureResults();
        List<ImageBuffer> images = task.getImages();
        int width = images.get(0).getImageRef().getWidth();
        int height = images.get(0).getImageRef().getHeight();
        // Kept because the offline branch clears the result list and adds this result back as the
        // YUV image's only result.
        CaptureResult firstResult = captureResults.get(0);
        int dataNum = images.size();
        // Number of under-exposed frames in the burst
        int negativeEvCount = 0;
        // Counts negative compensations. For {−6, −3, 0, 3}, the count is 2.
        for (int index = 0; index < mProcExpoCompens.length; index++) {
            if (mProcExpoCompens[index] < 0) {
                negativeEvCount++;
            }
        }
        // The camera is treated as front-facing only when it is not wide-angle, and the flag after
        // it is true for any camera that is not wide-angle.
        RawSTHDRUtil.nativeInit(width, height, mProcExpoDownscales, mProcExpoCompens.length, isFrontCam,
                !isWideAngleCam, negativeEvCount);
        // Raw input image sized from the first frame. It is closed in the offline branch or after
        // the loop.
        Image rawInputImage = OfflinePostProc.dequeueRawInputImage(images.get(0).getWidth(),
                images.get(0).getHeight());
        Log.i(TAG, "processData: dataNum = " + dataNum);
        Face[] lastFaces = null;
        // Frame i is paired with mProcExpoCompens[i] and captureResults.get(i), so images, results
        // and compensations must line up in order. There must be no more images than
        // mProcExpoCompens entries. A null frame or result ends the loop, and the final-frame step below then does
        // not run.
        for (int i = 0; i < dataNum; i++) {
            ImageBuffer rawData = images.get(i);
            CaptureResult captureResult = captureResults.get(i);
            if (captureResult == null || rawData == null) {
                LogUtil.w(TAG, "captureResult or rawData is null");
                break;
            }
            // Unboxing throws if the result has no CONTROL_ENABLE_ZSL value.
            boolean isZsl = captureResult.get(CaptureResult.CONTROL_ENABLE_ZSL);
            double ev = mProcExpoCompens[i];
            // Converts nanoseconds to milliseconds. 33,333,333 ns gives about 33.33 ms.
            float shutter = captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1E06f;
            float adrcGain = SettingCharacteristics.getAdrcGain(captureResult);
            float totalGain = SettingCharacteristics.getTotalGain(captureResult);
            float sensorGain = SettingCharacteristics.getSensorGain(captureResult, cameraId);
            float ispGain = SettingCharacteristics.getIspGain(captureResult);
            int sensitivity = captureResult.get(CaptureResult.SENSOR_SENSITIVITY);
            float darkBoostGain = SettingCharacteristics.getDarkBoostGain(captureResult);
            int cct = (int) VendorTagUtil.getWbColorTemperatureValue(captureResult);
            float luxIndex = SettingCharacteristics.getLuxIndex(captureResult);
            LogUtil.i(TAG, "ProcessData: totalGain=" + sensorGain * ispGain + ", shutter=" + shutter
                    + ", ev=" + ev + "   mPreviewResult adrcGain = " + adrcGain
                    + "    darkBoostGain = " + darkBoostGain + "    totalGain1 = " + totalGain
                    + "     expIndex = " + captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME)
                    + "    luxIndex = " + luxIndex + "   cameraId = " + cameraId
                    + "   ZSL = " + isZsl + "   cct = " + cct);
            int jpegOrientation = captureResult.get(CaptureResult.JPEG_ORIENTATION);
            // The face array must be non-null, since its length is read right away.
            Face[] faces = captureResult.get(CaptureResult.STATISTICS_FACES);
            // Fall back to the faces of an earlier frame when this frame has none
            if (lastFaces != null && faces.length <= 0 && lastFaces.length > 0) {
                LogUtil.d(TAG, "ProcessData reset faces value = " + Arrays.toString(lastFaces));
                faces = lastFaces;
            }
            // A frame's faces are remembered only when at least one face rect normalizes, and
            // later frames with no faces reuse them.
            if (getNormalizedFaceRects(faces, new int[faces.length][4], new Rect[faces.length]) > 0) {
                lastFaces = faces;
            }
            Integer dynamicWhiteLevel = captureResult.get(CaptureResult.SENSOR_DYNAMIC_WHITE_LEVEL);
            // Unboxing throws if the characteristic is absent.
            int whiteLevel = getCameraCharacteristics().get(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL);
            SettingCharacteristics.getAWBRGain(captureResult);
            SettingCharacteristics.getAWBGGain(captureResult);
            SettingCharacteristics.getAWBBGain(captureResult);
            LogUtil.i(TAG, "ProcessData: blackLevel = "
                    + Arrays.toString(new float[]{64.0f, 64.0f, 64.0f, 64.0f}) + "    bEnableLSC = 1");
            LensShadingMap shadingMap = captureResult.get(CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP);
            // The shading map is present only because the burst requests switched the map mode on.
            // Without it, these calls throw.
            int rowCount = shadingMap.getRowCount();
            int columnCount = shadingMap.getColumnCount();
            LogUtil.i(TAG, "processData: row = " + rowCount + "   col = " + columnCount);
            // Four gains per grid cell, in R, even G, odd G, B order. A 17×13 grid gives 884
            // floats.
            float[] lscGains = new float[rowCount * columnCount * 4];
            int gainFactorCount = shadingMap.getGainFactorCount();
            float[] ccmFloat = new float[9];
            float[] gammaTable = new float[257];
            if (previewResult != null) {
                // The matrix may hold at most 9 entries to fit ccmFloat. Missing entries stay 0.
                Rational[] ccm = SettingCharacteristics.getCCM(previewResult);
                if (ccm.length > 0) {
                    for (int index = 0; index < ccm.length; index++) {
                        ccmFloat[index] = ccm[index].floatValue();
                    }
                }
                // Stays empty if reading the gamma fails, in which case the table keeps zeros.
                byte[] gamma = new byte[0];
                try {
                    gamma = SettingCharacteristics.getGAMMA(previewResult);
                } catch (Exception e) {
                    LogUtil.e(TAG, "ProcessData: e", e);
                }
                if (gamma != null && gamma.length > 0) {
                    // Gamma values are little-endian ints after a 12-byte header
                    int index = 0;
                    // The payload after the 12-byte header must be whole 4-byte ints, at most 257
                    // of them. A 1040-byte array fills the table exactly, since (1040−12)/4 = 257.
                    for (int offset = 12; offset < gamma.length; offset += 4) {
                        gammaTable[index] = bytes2int(new byte[]{gamma[offset], gamma[offset + 1],
                                gamma[offset + 2], gamma[offset + 3]});
                        index++;
                    }
                }
            }
            LogUtil.i(TAG, "ProcessData: rxc=" + columnCount + "x" + rowCount + ", gc=" + gainFactorCount
                    + "   ccmFloat = " + Arrays.toString(ccmFloat));
            // Outdoor when ir is at least 10. The value is logged on the last frame.
            boolean isOutDoor = ir >= 10.0f;
            int offset = 0;
            // Walks the grid row by row, filling lscGains in the same row-major order.
            for (int row = 0; row < rowCount; row++) {
                for (int column = 0; column < columnCount; column++) {
                    RggbChannelVector gainFactor = shadingMap.getGainFactorVector(column, row);
                    lscGains[offset] = gainFactor.getRed();
                    lscGains[offset + 1] = gainFactor.getGreenEven();
                    lscGains[offset + 2] = gainFactor.getGreenOdd();
                    lscGains[offset + 3] = gainFactor.getBlue();
                    offset += 4;
                }
            }
            LogUtil.i(TAG, "RawHDRUtil.addInputImage ++");
            LogUtil.i(TAG, "RawData width :" + rawData.getWidth() + ", height :" + rawData.getHeight()
                    + "   motionSpeed = " + motionSpeed
                    + "  rawOutputImage getRowStride = " + images.get(0).getRowStride()[0]);
            // Reads the native handle of frame i's HardwareBuffer through reflection on its
            // mNativeObject field and passes it to getHardwareBufferFD. The field must hold a Long
            // for the cast to succeed.
            OfflinePostProc.getHardwareBufferFD((Long) ApiHelper.getDeclaredField("android.hardware.HardwareBuffer",
                    "mNativeObject", images.get(i).getImageRef().get().getHardwareBuffer()));
            Integer orientation = captureResult.get(CaptureResult.JPEG_ORIENTATION);
            LogUtil.i(TAG, "RawHDRUtil.addInputImage --");
            LogUtil.d(TAG, "end process data:" + i);
            // Only the last frame adds the camera id to the maker note and runs the offline step.
            if (i == dataNum - 1) {
                task.getMakerNote().put("ID", String.valueOf(cameraId));
                float zoomRatio = mModuleReference.getFeatureManager().getZoomRatio();
                if (mInSensorZoomStatus == 1) {
                    LogUtil.i(TAG, "ProcessData: zoomRatio = " + zoomRatio / 2.0f);
                }
                LogUtil.i(TAG, "ProcessData: gtm = " + Arrays.toString(SettingCharacteristics.getGTM(previewResult)));
                LogUtil.d(TAG, "RawHDRUtil.ProcessImage ++ inWidth = " + inWidth + "   inHeight = " + inHeight
                        + "   outWidth = " + outWidth + "   outHeight = " + outHeight);
                LogUtil.i(TAG, "ProcessData: isOutDoor = " + isOutDoor + "   ir = " + ir);
                LogUtil.d(TAG, "RawHDRUtil.ProcessImage --");
                // Runs doProcessOffline with the raw input, a YUV output of the target size, the
                // shot's tuning image and this frame's result. It then closes and clears every raw
                // frame, closes the raw input and tuning image, and adds the rotated and mirrored
                // YUV image with firstResult. Later subtasks therefore see one image and one
                // result.
                if (ProductConfig.isSupportOffline) {
                    Image yuvOutputImage = null;
                    try {
                        yuvOutputImage = OfflinePostProc.dequeueYuvInputImage(outWidth, outHeight);
                        Log.i(TAG, "processData: doProcessOffline +++++++++++");
                        Image tuningImage = mTuningImage.getImageRef().get();
                        // captureResult must really be a TotalCaptureResult. A failed cast, like a
                        // missing tuning image, falls to the catch below.
                        OfflinePostProc.doProcessOffline(rawInputImage, yuvOutputImage, tuningImage,
                                (TotalCaptureResult) captureResult, 1, new HashMap<>());
                        Log.i(TAG, "processData: doProcessOffline -----------");
                        images.forEach(ImageBuffer::close);
                        images.clear();
                        captureResults.clear();
                        rawInputImage.close();
                        mTuningImage.close();
                        mTuningImage = null;
                        ImageBuffer yuvImage = new ImageBuffer(yuvOutputImage);
                        yuvImage.setRotation(captureOrientation);
                        yuvImage.setMirror(isMirror);
                        task.addImage(yuvImage);
                        task.addCaptureResults(firstResult);
                        LogUtil.d(TAG, "doProcessOffline---");
                    } catch (Exception e) {
                        mShooting = false;
                        if (yuvOutputImage != null) {
                            yuvOutputImage.close();
                        }
                        LogUtil.e(TAG, "doProcessOffline failed", e);
                    }
                }
            }
        }
        // Releases the raw input and tuning image when the offline branch did not run or did not
        // finish.
        if (rawInputImage != null) {
            rawInputImage.close();
        }
        if (mTuningImage != null) {
            mTuningImage.close();
            mTuningImage = null;
        }
    }

    @Override
    public CameraCharacteristics getCameraCharacteristics() {
        return mModuleReference.getSettingProxy().getCameraCharacteristics();
    }

    /**
     * The writer is closed at once. Releasing offline resources is posted to
     * CapturePostProcessingCenter instead of running on the caller's thread.
     */
    @Override
    public void release() {
        if (mRawImageWriter != null) {
            mRawImageWriter.close();
            mRawImageWriter = null;
        }
        CapturePostProcessingCenter.getInstance().post(() -> {
            LogUtil.i(TAG, "releaseOfflineResources: " + "reason destroy");
            OfflinePostProc.releaseResources();
        });
    }

    /**
     * Maps each of the four Bayer orders to its own raw format code. Any other string, null
     * included, throws.
     */
    public static int bayerPatternToRawFormat(String bayerPattern) {
        if ("RGGB".equals(bayerPattern)) {
            return 0x0d09;
        } else if ("GBRG".equals(bayerPattern)) {
            return 0x0d0b;
        } else if ("BGGR".equals(bayerPattern)) {
            return 0x0d0c;
        } else if ("GRBG".equals(bayerPattern)) {
            return 0x0d0a;
        } else {
            throw new RuntimeException("unsupported pattern=" + bayerPattern);
        }
    }

    /**
     * Only mShooting is reset, not the pending counter, so isCapturing may still report true while
     * three or more tasks are queued.
     */
    @Override
    public void onPause() {
        mShooting = false;
        mOutputInterface.postMessageToUi(10303, null, -1, 0);
    }

    /**
     * Turns the latest image into rotated, optionally mirrored NV21 bytes, closes the image, and
     * may add a watermark. It then compresses the result to JPEG at quality 95 and stores it with
     * the capture result's EXIF. mModeImpl must be a PhotoMode for the cast to succeed.
     */
    private void onCaptureFinish(ImageReader imageReader, TotalCaptureResult result) {
        if (imageReader != null) {
            Image img = imageReader.acquireLatestImage();
            if (img == null) return;

            int height = img.getHeight();
            int width = img.getWidth();
            long timeStamp = img.getTimestamp();
            int sensorOrientation = mModeImpl.getCaptureOrientation();
            byte[] data = YuvUtils.getByteFromNV21Image(img, sensorOrientation,
                    (mModeImpl.isFrontCam() && mModuleReference.getSettingProxy().isMirror()));
            img.close();
            // The bytes are already rotated, so width and height swap for 90 and 270. A 4000×3000
            // frame at 90 becomes 3000×4000.
            if(sensorOrientation == 90 || sensorOrientation == 270){
                int tmp = width;
                width = height;
                height = tmp;
            }
            YuvImage yuv_image = new YuvImage(data,
                    ImageFormat.NV21,
                    width, height,
                    null);
            if (mModuleRequester.getWaterMarkStatus() > 0) {
                WaterMarkManager.addWaterMark(yuv_image);
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            yuv_image.compressToJpeg(new Rect(0, 0, width, height), 95, bos);

            byte[] jpegData = bos.toByteArray();
            JpegData jpegData2 = new JpegData(jpegData, timeStamp, width, height);
            ((PhotoMode)mModeImpl).addPhotoAndExifToStorage(jpegData2, result, mModuleRequester.getFilterId());
        }
    }

    /**
     * Busy while a burst is in flight or while three or more post-process tasks are pending. With
     * mShooting false and 3 pending, it returns true.
     */
    @Override
    public boolean isCapturing(){
        return mShooting || mPostProcessCount.get() >= HDR_POST_PROCESS_LMT;
    }

    /**
     * Little-endian decode of the first four bytes. {0x10,0,0,0} gives 16 and {0,0x01,0,0} gives
     * 256. The masks stop sign extension, so byte 0xFF contributes 255, not −1.
     */
    @Override
    public int bytes2int(byte[] bytes) {
        return  bytes[0] & 0xff
                | (bytes[1] & 0xff) << 8
                | (bytes[2] & 0xff) << 16
                | (bytes[3] & 0xff) << 24;
    }

    /**
     * Returns null for every input, so this helper provides no input configuration.
     */
    @Override
    public InputConfiguration configInputStream(Size inputSize, Size outputSize,
                                                CaptureRequest.Builder builder) {
        return null;
    }
}

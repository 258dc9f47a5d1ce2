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
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.os.Handler;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import com.taltato.algolib.altekColorFringeReduction.AltekColorFringeReductionUtil;
import com.taltato.algolib.offlineproc.OfflinePostProc;
import com.taltato.algolib.superresolution.RawSuperResolutionUtil;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.captureUtil.PostProcessTask;
import com.taltato.camera.mode.WaterMarkManager;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.interact.IModuleCallback;
import com.taltato.cameracore.context.module.usecaseV2.ImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.RawImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.TexturePreview;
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
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class RawSuperResolutionHelper {
    private static final String TAG = "RawSuperResolutionHelper";
    /**
     * getNormalizedFaceRects skips faces whose width relative to the active array is at or below
     * this ratio; at 0.0 it drops only faces whose bounds have no positive width.
     */
    public static final float MIN_FACE_RATIO = 0.0f;
    /**
     * Over-exposure threshold on rawOverUnderExp[0]: at or above 0.18 the extra frames use
     * evMaxuseValue (-3), and below it evMinuseValue (-2). applyRealParameters and ProcessData
     * apply the same test, so the EV value passed to the native code for frames 10 to 12 follows
     * the same choice as the compensation requested for them.
     */
    private static final float SR_OVER_EXP = 0.18f;
    /**
     * Over-exposure bounds for the bracketed-burst decision in onShutterButtonClick: the middle
     * lux band needs at least 0.04, and lux below that band needs more than 0.08.
     */
    private static final float SR_OVER_EXP_LIMIT_MAX = 0.08f;
    private static final float SR_OVER_EXP_LIMIT_MIN = 0.04f;
    /**
     * Lux index band [80, 150) used by the same decision; at or above 150, lux alone selects the
     * bracketed burst when HDR is on and EV compensation is 0.
     */
    private static final int PREVIEW_LUX_INDEX_MIN = 80;
    private static final int PREVIEW_LUX_INDEX_MAX = 150;
    private static final int evMinuseValue = -2;
    private static final int evMaxuseValue = -3;
    /**
     * When mPostProcessCount reaches 2, the UI is sent message 10304 with true and isCapturing
     * reports busy; onEnd sends false once the count drops back below 2.
     */
    private static final int SR_POST_PROCESS_LMT = 2;
    private final IModuleReference mModuleReference;
    private final IModuleRequester mModuleRequester;
    private final IModuleCallback mOutputInterface;
    private final AbstractModeImpl mModeImpl;
    private ImageWriter mRawImageWriter;
    private RawImageCapture mRawImageCapture;
    private int mInitWidth;
    private int mInitHeight;
    /**
     * Captured once per shot in onShutterButtonClick. A value of 1 halves the zoom ratio in
     * ProcessData and, when sensor zoom is supported, sets the in-sensor zoom capture key to 1.
     */
    private int mInSensorZoomStatus = 0;
    /**
     * Set when a burst starts and cleared in any of these cases: a task's data is ready, the
     * capture sequence completes, the offline step throws, or onPause runs. It is volatile so that
     * isCapturing on another thread sees the latest value.
     */
    private volatile boolean mRawSRShooting = false;
    /**
     * Filled from pictureSize only when ProductConfig.isSupportQCOMOffline is set; otherwise they
     * keep their previous value, which is 0 on a new instance. onShutterButtonClick hands them on
     * as the raw width and height used by processing.
     */
    private int mOutWidth, mOutHeight;
    /**
     * Shared by every instance and by the post-processing callbacks; it is incremented when a task
     * is posted for processing and decremented in onEnd.
     */
    public static final AtomicInteger mPostProcessCount = new AtomicInteger();
    /**
     * Native RawSuperResolutionUtil instance; 0 means none exists, and both init and uninit test
     * for it.
     */
    private long mAlgoHandle;

    public RawSuperResolutionHelper(IModuleReference moduleContext, IModuleRequester moduleRequester, IModuleCallback outputInterface, AbstractModeImpl modeImpl) {
        mModuleReference = moduleContext;
        mModuleRequester = moduleRequester;
        mOutputInterface = outputInterface;
        mModeImpl = modeImpl;
    }

    /**
     * Must be called before configInputStream and onShutterButtonClick, since it stores the
     * RawImageCapture they use; on the offline path it also records the picture size as the output
     * size.
     */
    public void configOutputStream(SurfaceTexture previewSurfaceTexture,
                                   Size previewSize, Size pictureSize, CaptureRequest.Builder requestBuild,
                                   List<OutputConfiguration> outputConfigurationList, RawImageCapture rawImageCapture) {
        mRawImageCapture = rawImageCapture;
        if (ProductConfig.isSupportQCOMOffline) {
            mOutWidth = pictureSize.getWidth();
            mOutHeight = pictureSize.getHeight();
        }
    }

    /**
     * Does the same size bookkeeping as the other overload but leaves mRawImageCapture unchanged.
     */
    public void configOutputStream(SurfaceTexture previewSurfaceTexture,
                                   Size previewSize, Size pictureSize, CaptureRequest.Builder requestBuild,
                                   List<OutputConfiguration> outputConfigurationList) {
        if (ProductConfig.isSupportQCOMOffline) {
            mOutWidth = pictureSize.getWidth();
            mOutHeight = pictureSize.getHeight();
        }
    }

    /**
     * Only off the offline path does this describe a reprocessable input stream, using the first
     * size the stream map lists for the RAW capture's format; on the offline path it returns null.
     * mRawImageCapture must already be set.
     */
    public InputConfiguration configInputStream(Size previewSize, Size pictureSize, CaptureRequest.Builder requestBuild) {
        if (!ProductConfig.isSupportQCOMOffline) {
            StreamConfigurationMap map = getCameraCharacteristics().get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] outputSizes = map.getOutputSizes(mRawImageCapture.getFormat());
            return new InputConfiguration(outputSizes[0].getWidth(), outputSizes[0].getHeight(), mRawImageCapture.getFormat());
        }
        return null;
    }

    /**
     * Closes any writer from a previous session first; off the offline path, a new ImageWriter is
     * bound to the session's input surface with at most 3 images queued.
     */
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder previewCaptureRequest,
                              List<OutputConfiguration> outputConfigurationList, SurfaceTexture surfaceTexture) {
        if (mRawImageWriter != null) {
            mRawImageWriter.close();
        }
        if (!ProductConfig.isSupportQCOMOffline) {
            mRawImageWriter = ImageWriter.newInstance(session.getInputSurface(), 3);
        }
    }

    /**
     * Starts one super-resolution burst and returns what captureBurstEx reports. It first
     * configures the builder, picks the burst size and thumbnail rule, builds the callbacks that
     * fill postProcessTask, and registers sub-tasks and tracking data. Only then is the burst
     * submitted, so each callback refers to a fully set-up task.
     */
    public boolean onShutterButtonClick(TotalCaptureResult previewResult, int supportWideCamId, CaptureRequest.Builder previewCaptureRequest,
                                        int nightSceneMode, boolean isHdrOn, TexturePreview texturePreview, float zoomRatio, float[] rawOverUnderExp,
                                        final int aiSceneInfo, final boolean uHdrOn) {
        // Single-element array so the anonymous PostProcessCallback can store the thumbnail it
        // fetches, since Java lets inner classes capture only effectively final locals.
        final Bitmap[] quickThumb = new Bitmap[1];
        mRawImageCapture.configCaptureRequestBuilder(previewCaptureRequest);
        CameraCaptureSession session = mModuleReference.getCameraCaptureSession();
        SettingContextOutInterface settingContext = mModuleReference.getSettingProxy();
        boolean bIsFrontCam = mModeImpl.isFrontCam();
        String sessionId = UUID.randomUUID().toString();
        int captureOrientation = mModuleReference.getSettingProxy().getCaptureOrientation();
        int filterId = mModuleRequester.getFilterId();
        int pictureWidth = mOutWidth;
        int pictureHeight = mOutHeight;
        int deviceOrientation = settingContext.getDisplayOrientation();
        boolean mirror = bIsFrontCam && settingContext.isMirror();
        Location location = mModuleReference.getSettingProxy().getCurLocation();
        // Unboxed from the builder. This compensation must be 0 for HDR to trigger the bracketed
        // burst, and it is the base compensation for every request in applyRealParameters.
        int evCompensation = previewCaptureRequest.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        float luxIndex = SettingCharacteristics.getLuxIndex(previewResult);
        // Three extra exposure-bracketed frames are captured when this is set
        boolean bSRHDR = (nightSceneMode != SettingCharacteristics.NightSceneMode.NONE.ordinal()
                || ((isHdrOn && (((luxIndex >= PREVIEW_LUX_INDEX_MIN && luxIndex < PREVIEW_LUX_INDEX_MAX)
                && (rawOverUnderExp[0] >= SR_OVER_EXP_LIMIT_MIN))
                || ((rawOverUnderExp[0] > SR_OVER_EXP_LIMIT_MAX) && (luxIndex < PREVIEW_LUX_INDEX_MIN))
                || (luxIndex >= PREVIEW_LUX_INDEX_MAX)) && (evCompensation == 0))));
        // Any night scene mode other than NONE makes this true without the other checks. Example
        // with night off, HDR on and EV 0: lux 100 with over-exposure 0.05 gives true (middle
        // band, 0.05 ≥ 0.04); lux 60 with 0.05 gives false, because below 80 over-exposure must
        // exceed 0.08; lux 200 gives true regardless of exposure.
        final boolean isNightOrHDR = bSRHDR;
        // 13 is the 10 super-resolution frames plus 3 exposure-shifted frames, matching
        // rawImageNums in applyRealParameters.
        final int imageCount = bSRHDR ? 13 : 10;
        LogUtil.i(TAG, "imageCount = " + imageCount);

        final boolean[] captureFailedFlag = new boolean[]{false};
        // imageCount is passed for both count arguments; ProcessData later reads getInputImgCount
        // as the number of frames to feed.
        final PostProcessTask postProcessTask = new PostProcessTask(mModuleReference, sessionId, captureOrientation, mirror,
                filterId, imageCount, imageCount);
        if (bSRHDR) {
            // For the 13-frame burst, the thumbnail waits for a fixed image number, 10, instead of
            // the zero-shutter rule used for the plain burst.
            postProcessTask.setFixedImageForThumbnailUpdate(10);
        }
        postProcessTask.setLocation(location);
        float zoomRatio2 = mModuleReference.getFeatureManager().getZoomRatio();
        postProcessTask.setZoomRatio(zoomRatio2);

        CameraCharacteristics cameraCharacteristics = mModuleReference.getSettingProxy().getCameraCharacteristics(supportWideCamId);
        Rect aRect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        SizeF sensorSizeF = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        // Active-array rect of the selected camera; ProcessData reads it back through
        // getSensorRect to build the zoom crop region and to map face rectangles.
        postProcessTask.setSensorRect(aRect);
        final Handler cameraHandler = mModuleReference.getHandler();
        final int waterMarkStatus = mModuleRequester.getWaterMarkStatus();
        // Marks the burst as in progress for isCapturing before any callback can run.
        mRawSRShooting = true;
        // Snapshots of mutable fields, so the callbacks and ProcessData use this shot's values
        // even if setInSensorZoomStatus or configOutputStream changes the fields meanwhile.
        final int inSensorZoomStatusFinal = mInSensorZoomStatus;
        final int rawWidthFinal = pictureWidth;
        final int rawHeightFinal = pictureHeight;
        PreviewShotCallback previewShotCallback = null;
        // A preview-shot callback and its task id 5 are set up only on the offline path; elsewhere
        // null is passed to captureBurstEx.
        if (ProductConfig.isSupportQCOMOffline) {
            previewShotCallback = new PreviewShotCallback(deviceOrientation, 1f,
                    (bIsFrontCam && !mirror), WaterMarkManager.isWaterMarkLabel(waterMarkStatus)) {
                @Override
                public void onOneShotPreviewFrameData(ByteBuffer bytes, int width, int height) {
                    LogUtil.i(TAG, "get onOneShotPreviewFrameData");
                    // Null frame data is ignored, so no preview image or thumbnail comes from this
                    // shot.
                    if (bytes == null) {
                        return;
                    }
                    LogUtil.i(TAG, "create thumbnail data +++++");
                    // Wraps the preview frame's single ByteBuffer as a one-plane ImageBuffer and
                    // adds it to the task as its preview image.
                    ImageBuffer imageBuffer = new ImageBuffer(42, width, height);
                    ByteBuffer[] byteBuffers = new ByteBuffer[1];
                    byteBuffers[0] = bytes;
                    imageBuffer.setByteBuffers(byteBuffers);
                    postProcessTask.addPreviewImage(imageBuffer);
                    LogUtil.i(TAG, "create thumbnail data -----");

                    // Only the plain burst may post a thumbnail from here; the bracketed burst
                    // waits for its fixed image count in the other callbacks.
                    if (!isNightOrHDR) {
                        if (postProcessTask.isThumbnailReadyUpdate(PostProcessTask.THUMBNAIL_UPDATE_MODE.ZERO_SHUTTER)
                                && !postProcessTask.fastThumbnail) {
                            CapturePostProcessingCenter.getInstance().postTaskForThumbnail(postProcessTask);
                        }
                    }
                }
            };

            // onProgress matches this id to pick up the quick thumbnail.
            postProcessTask.addTask(5);
        }
        final boolean[] captureFailed = captureFailedFlag;
        // Each completed frame adds its capture result to the task. Thumbnail posting follows the
        // same mode split as the image listener and is skipped when fastThumbnail is set.
        CameraCaptureSession.CaptureCallback sessionCaptureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session,
                                           CaptureRequest request,
                                           TotalCaptureResult totalCaptureResult) {
                postProcessTask.addCaptureResults(totalCaptureResult);
                if (!isNightOrHDR) {
                    if (postProcessTask.isThumbnailReadyUpdate(PostProcessTask.THUMBNAIL_UPDATE_MODE.ZERO_SHUTTER)
                            && !postProcessTask.fastThumbnail) {
                        CapturePostProcessingCenter.getInstance().postTaskForThumbnail(postProcessTask);
                    }
                } else {
                    if (postProcessTask.isThumbnailReadyUpdate(PostProcessTask.THUMBNAIL_UPDATE_MODE.FIXED_IMAGE_NUM) &&
                            !postProcessTask.fastThumbnail) {
                        CapturePostProcessingCenter.getInstance().postTaskForThumbnail(postProcessTask);
                    }
                }
                // The task is posted for processing here once isDataReady reports true. The image
                // listener performs the same check because camera2 delivers images and results
                // independently, in either order.
                if (postProcessTask.isDataReady()) {
                    CapturePostProcessingCenter.getInstance().postTask(postProcessTask);
                    // Posts 10304 with true once 2 tasks are counted, for example when a second
                    // burst's data becomes ready while the first is still being processed.
                    if (mPostProcessCount.incrementAndGet() >= SR_POST_PROCESS_LMT) {
                        mOutputInterface.postMessageToUi(10304, true, 0, 0);
                    }
                    mRawSRShooting = false;
                }
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                super.onCaptureFailed(session, request, failure);
                // Only records the failure; the partial task is handled when the sequence
                // completes.
                captureFailed[0] = true;
            }

            @Override
            public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
                mRawSRShooting = false;
                if (captureFailed[0]) {
                    List<ImageBuffer> images = postProcessTask.getImages();
                    if (images.size() > 0) {
                        if (mPostProcessCount.incrementAndGet() >= SR_POST_PROCESS_LMT) {
                            mOutputInterface.postMessageToUi(10304, true, 0, 0);
                        }
                        CapturePostProcessingCenter.getInstance().postTask(postProcessTask);
                    } else {
                        images.forEach(ImageBuffer::close);
                    }
                }
                LogUtil.i(TAG, "capture failed to close incomplete images.");
            }
        };

        // For each notification, acquires the next image from the RAW capture's reader and adds it
        // to the task. It posts thumbnails by the same mode rule and posts the task once the data
        // is complete.
        ImageCapture.OnImageAvailableListener imageAvailableListener = (imageWriter, capturedImageCount) -> {
            ImageReaderReference.ImageReference imageReference = imageWriter.acquireNextImage();
            LogUtil.i(TAG, "onImageAvailable:" + imageReference);
            if (imageReference != null) {
                postProcessTask.addImage(new ImageBuffer(imageReference));
                if (!isNightOrHDR) {
                    if (postProcessTask.isThumbnailReadyUpdate(PostProcessTask.THUMBNAIL_UPDATE_MODE.ZERO_SHUTTER)) {
                        CapturePostProcessingCenter.getInstance().postTaskForThumbnail(postProcessTask);
                    }
                } else {
                    if (postProcessTask.isThumbnailReadyUpdate(PostProcessTask.THUMBNAIL_UPDATE_MODE.FIXED_IMAGE_NUM)) {
                        CapturePostProcessingCenter.getInstance().postTaskForThumbnail(postProcessTask);
                    }
                }
                if (postProcessTask.isDataReady()) {
                    int postProcessCount = mPostProcessCount.incrementAndGet();
                    // Off the offline path the count is still incremented, but no UI message is
                    // sent from here.
                    if (ProductConfig.isSupportQCOMOffline) {
                        if (postProcessCount >= SR_POST_PROCESS_LMT) {
                            mOutputInterface.postMessageToUi(10304, true, 0, 0);
                        }
                    }
                    CapturePostProcessingCenter.getInstance().postTask(postProcessTask);
                    mRawSRShooting = false;
                }
            }
        };

        // Task id 2 is added on every path: after 5 when present, and before the watermark (8) and
        // offline (9) ids.
        postProcessTask.addTask(2);
        // Callbacks CapturePostProcessingCenter invokes for this task. onProgress reports each
        // sub-task, run does the processing, and onEnd balances the counter and frees resources.
        CapturePostProcessingCenter.PostProcessCallback ppcbCallback = new CapturePostProcessingCenter.PostProcessCallback() {
            @Override
            public void onStart(PostProcessTask postProcessTask) {
                LogUtil.i(TAG, "onStart: " + postProcessTask.getSessionId());
            }

            @Override
            public void onProgress(PostProcessTask postProcessTask, int taskIndex, int taskCount) {
                LogUtil.i(TAG, "onProgress: index=" + taskIndex + ",total=" + taskCount);

                // taskIndex is a position in the task's sub-task list, so the id is looked up
                // rather than compared with the index.
                final int taskId = postProcessTask.getSubTasks().get(taskIndex);
                if (taskId == 5) {
                    quickThumb[0] = postProcessTask.getThumb();
                    if (quickThumb[0] != null) {
                        mModeImpl.addPreviewToStorage(postProcessTask);
                    }
                }
            }

            @Override
            public void run() {
                // Runs ProcessData with the values captured at shutter time. The last argument is
                // uHdrOn, which ProcessData receives as its isHdrOn parameter, and
                // captureFailed[0] selects the single-frame fallback.
                ProcessData(previewResult, supportWideCamId,
                        inSensorZoomStatusFinal, rawWidthFinal, rawHeightFinal, deviceOrientation,
                        captureOrientation, postProcessTask, zoomRatio, rawOverUnderExp, captureFailed[0],
                        uHdrOn);
            }

            @Override
            public void onEnd(PostProcessTask postProcessTask) {
                LogUtil.i(TAG, "onEnd: " + postProcessTask.getSessionId());
                // getAndDecrement returns the count before the decrement. For example, going from
                // 2 to 1 crosses below the limit and sends 10304 with false, while going from 3 to
                // 2 sends nothing.
                int beforeInc = mPostProcessCount.getAndDecrement();
                int afterInc = beforeInc - 1;
                if (ProductConfig.isSupportQCOMOffline) {
                    if ((beforeInc >= SR_POST_PROCESS_LMT) && (afterInc < SR_POST_PROCESS_LMT)) {
                        mOutputInterface.postMessageToUi(10304, false, 0, 0);
                    }
                    mModeImpl.updatePhotoToStorage(postProcessTask);
                }
                List<ImageBuffer> images = postProcessTask.getImages();
                // Closes every image left in the task and releases the native handle, so the next
                // shot's init creates a fresh one.
                images.forEach(ImageBuffer::close);
                uninit();
            }
        };
        postProcessTask.setPostProcessCallback(ppcbCallback);
        boolean isSupportAltekFringeReduction = ProductConfig.isSupportAltekFringeReduction;

        // Watermark data and task 8 are added only when watermarking is on.
        if (waterMarkStatus > 0) {
            postProcessTask.setSensorPhysicalSize(sensorSizeF);
            postProcessTask.setWaterMarkStatus(waterMarkStatus);
            postProcessTask.addTask(8);
        }

        if (ProductConfig.isSupportQCOMOffline) {
            postProcessTask.addTask(9);
        }

        // Collects capture metadata for the tracking event; RAWSR_HDR is added only for the
        // bracketed burst.
        CaptureDataTrackingInfo trackingInfo = new CaptureDataTrackingInfo();
        trackingInfo.setModeId(mModeImpl.getModeId());
        trackingInfo.setCameraId(supportWideCamId);
        trackingInfo.setFilterId(filterId);
        trackingInfo.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
        trackingInfo.setFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key"));
        trackingInfo.setWaterMarkStatus(waterMarkStatus);
        Face[] faces = previewResult.get(CaptureResult.STATISTICS_FACES);
        if (faces != null) trackingInfo.setFaceNum(faces.length);
        trackingInfo.addAlgorithm("RAWSR");
        if (bSRHDR) {
            trackingInfo.addAlgorithm("RAWSR_HDR");
        }

        float wbColorTemperatureValue = VendorTagUtil.getWbColorTemperatureValue(previewResult);
        // Unboxes SENSOR_SENSITIVITY from the preview result.
        int iso = previewResult.get(CaptureResult.SENSOR_SENSITIVITY);
        trackingInfo.setCct(wbColorTemperatureValue);
        trackingInfo.setIso(iso);
        trackingInfo.setIr(SettingCharacteristics.getIR(previewResult));
        trackingInfo.setHdrStatus(isHdrOn ? 1 : 0);
        trackingInfo.setPreviewRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
        trackingInfo.setOverExp(rawOverUnderExp[0]);
        trackingInfo.setUnderExp(rawOverUnderExp[1]);
        trackingInfo.setLuxIndex(luxIndex);
        trackingInfo.setAiSceneInfo(aiSceneInfo);
        mModuleReference.getCameraDataTracking().trackingData("capture_info",
                trackingInfo.toString());
        // applyRealParameters builds the list from the same preview builder, which still holds the
        // AE/AWB locks and the other keys it sets after this call.
        return mRawImageCapture.captureBurstEx(applyRealParameters(previewCaptureRequest, aRect,
                inSensorZoomStatusFinal, nightSceneMode, isHdrOn, texturePreview, evCompensation, rawOverUnderExp, bSRHDR),
                sessionCaptureCallback, imageAvailableListener, previewShotCallback, cameraHandler, true);
    }

    /**
     * Fallback after a failed capture. It processes only the first RAW frame offline into a YUV
     * image, with super-resolution off and the capture-fail key set. It then replaces the task's
     * images and results with that single image and totalCaptureResult.
     */
    private void saveCaptureFailImage(PostProcessTask postProcessTask, List<ImageBuffer> images, List<CaptureResult> captureResults,
                                      int rawWidthFinal, int rawHeightFinal, int[] outputCropRegion, int captureOrientation,
                                      TotalCaptureResult totalCaptureResult, float zoomRatio, int supportWideCamId) {
        LogUtil.e(TAG, "saveCaptureFailImage: ++++++++++++" +
                ", rotation = " + captureOrientation
                + "    getCaptureOrientation = " + mModuleReference.getSettingProxy().getCaptureOrientation());
        // Returns without changing the task when there is no image or no image reference.
        if (images == null || images.size() == 0) {
            LogUtil.d(TAG, "saveCaptureFailImage: images has nothing.");
            return;
        }
        ImageBuffer imageBuffer = images.get(0);
        if (imageBuffer == null || imageBuffer.getImageRef() == null) {
            LogUtil.d(TAG, "saveCaptureFailImage: imageBuffer has nothing.");
            return;
        }
        ImageReaderReference.ImageReference imageReference = imageBuffer.getImageRef();
        Image rawImage = imageReference.get();
        Image yuvImage = OfflinePostProc.dequeueYuvInputImage(rawWidthFinal, rawHeightFinal);
        Rect rect = new Rect(outputCropRegion[0], outputCropRegion[1], outputCropRegion[2], outputCropRegion[3]);//实际得到的矩形
        // The crop from ProcessData is doubled before being sent as the offline crop region; for
        // example, [1000, 750, 3000, 2250] becomes [2000, 1500, 6000, 4500].
        rect.left *= 2;
        rect.top *= 2;
        rect.right *= 2;
        rect.bottom *= 2;
        HashMap<CaptureRequest.Key<?>, Object> map = new HashMap<>();
        map.put(CaptureRequest.SCALER_CROP_REGION, rect);
        map.put(SettingCharacteristics.NT_NIGHT_OFFLINE_REQUEST_KEY, supportWideCamId);
        map.put(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_FAST);
        map.put(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, (byte) 0);
        map.put(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
        map.put(CaptureRequest.CONTROL_ZOOM_RATIO, 1.0f);
        map.put(SettingCharacteristics.NT_SR_ENABLE, 0);
        map.put(SettingCharacteristics.NT_SR_ENABLE_CAPTURE_FAIL, (byte) 1);
        LogUtil.e(TAG, "saveCaptureFailImage: NT_SR_ENABLE_CAPTURE_FAIL = 1 ");
        map.put(SettingCharacteristics.NT_RAW_HDR_ENABLE, 0);
        map.put(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY,
                SettingCharacteristics.NightSceneMode.NONE.ordinal());
        map.put(SettingCharacteristics.NT_SR_ZOOM_RATIO, zoomRatio);
        // The first capture result is used for the offline request, so captureResults must hold at
        // least one entry.
        OfflinePostProc.doProcessOffline(rawImage, yuvImage, (TotalCaptureResult) captureResults.get(0), 1, map);

        int outputWidth = rawWidthFinal;
        int outputHeight = rawHeightFinal;
        int nRotcpp = captureOrientation;
        // A rotation of 90° or 270° swaps width and height (4000×3000 becomes 3000×4000), matching
        // the rotated YUV produced next.
        if ((captureOrientation == 90) || (captureOrientation == 270)) {
            outputWidth = rawHeightFinal;
            outputHeight = rawWidthFinal;
        }
        YuvImage bufYuv = YuvUtils.convImageToYuvImage(rawWidthFinal, yuvImage, nRotcpp, false);
        // The RAW images are closed and both lists cleared before the single YUV image is added,
        // so the task ends with exactly one image and one result.
        images.forEach(ImageBuffer::close);
        images.clear();
        captureResults.clear();

        ImageBuffer yuvImageBuffer = new ImageBuffer(bufYuv.getYuvFormat(),
                outputWidth, outputHeight,
                bufYuv.getYuvData(),
                yuvImage.getTimestamp());
        postProcessTask.addImage(yuvImageBuffer);
        postProcessTask.addCaptureResults(totalCaptureResult);
        // Closed once its data has been converted into bufYuv and wrapped in yuvImageBuffer.
        yuvImage.close();
    }

    /**
     * Called from the task's run callback. It computes a crop region and takes the capture-failure
     * fallback if needed. Otherwise it feeds each frame to the native super-resolution engine and,
     * on the last frame, renders and post-processes the output, leaving it as the task's image.
     */
    private void ProcessData(TotalCaptureResult previewResult, int camId,
                             int inSensorZoomStatus, int rawImageWidth, int rawImageHeight,
                             int deviceOrientation, int captureOrientation,
                             final PostProcessTask postProcessTask, float zoomRatio,
                             float[] rawOverUnderExp, boolean captureFailed, boolean isHdrOn) {
        LogUtil.d(TAG, "start process data");
        int rotation = captureOrientation;
        int dataNum = postProcessTask.getInputImgCount();
        boolean uw = Utils.isWideAngleCam(camId);
        // front is forced to false whenever the camera is wide-angle, whatever Utils.isFrontCamera
        // would return.
        boolean front = !uw && Utils.isFrontCamera(camId);
        // 3339 is passed for wide-angle cameras and 3340 otherwise; the value goes to every native
        // call below.
        int rawFormat = (uw) ? 3339 : 3340;
        LogUtil.i(TAG, "dataNum = " + dataNum + "   uw = " + uw + "   rawFormat = " + rawFormat
                + "   cameraId = " + camId);

        List<CaptureResult> captureResults = postProcessTask.getCaptureResults();
        List<ImageBuffer> images = postProcessTask.getImages();
        // With in-sensor zoom active, the zoom ratio is halved (4.0 becomes 2.0) for the crop
        // region, the maker note and the offline zoom key.
        if (inSensorZoomStatus == 1) {
            zoomRatio = zoomRatio / 2;
            LogUtil.d(TAG, "ProcessData: zoomRatio = " + zoomRatio);
        }
        // Width over height of the raw output; for example, 4000×3000 gives 1.333.
        float ratio = (float) rawImageWidth / rawImageHeight;
        int[] cropRegionp = new int[4];
        int[] outputCropRegion = new int[4];
        Rect rect = postProcessTask.getSensorRect();
        Rect rect1 = mModuleRequester.convertZoomRationToCropRegion(rect, zoomRatio);
        LogUtil.d(TAG, "ProcessData: scale = " + ratio);
        // Any ratio above 1 and below about 1.343, such as 4:3, uses the zoom crop region as is;
        // other ratios get a centred crop of their own shape.
        if ((ratio > 1) && ((ratio - 1.3333) < 0.01)) {
            cropRegionp[0] = rect1.left;
            cropRegionp[1] = rect1.top;
            cropRegionp[2] = rect1.right;
            cropRegionp[3] = rect1.bottom;
        } else {
            int rect1Width = rect1.width();
            int rect1Height = rect1.height();
            int referenceLength = 0;
            int length = 0;
            // Example for 16:9 with a 4000×3000 zoom rect: referenceLength is 4000 and length is
            // 4000 / 1.777 = 2250, so the crop is 4000 wide and 2250 high around the rect's
            // centre. For a ratio below 1, such as 0.75, the shorter side (3000) becomes the width
            // and the height becomes 4000.
            if (ratio > 1) {
                referenceLength = Math.max(rect1Width, rect1Height);
                length = (int) (referenceLength / ratio);
            } else {
                referenceLength = Math.min(rect1Width, rect1Height);
                length = (int) (referenceLength / ratio);
            }
            int centerX = rect1.centerX();
            int centerY = rect1.centerY();
            cropRegionp[0] = centerX - referenceLength / 2;
            cropRegionp[1] = centerY - length / 2;
            cropRegionp[2] = centerX + referenceLength / 2;
            cropRegionp[3] = centerY + length / 2;
            LogUtil.d(TAG, "ProcessData: referenceLength = " + referenceLength
                    + "    length = " + length + "   cropRegion = [ "
                    + cropRegionp[0] + ","
                    + cropRegionp[1] + ","
                    + cropRegionp[2] + ","
                    + cropRegionp[3] + "]");
        }

        // After a failed burst, only the first frame is saved through saveCaptureFailImage, and
        // the native engine is not initialised for this task.
        if (captureFailed) {
            saveCaptureFailImage(postProcessTask, images, captureResults, rawImageWidth, rawImageHeight,
                    cropRegionp, captureOrientation, previewResult, zoomRatio, camId);
            return;
        }
        // Per-frame EV values, passed as a whole to processImageCorrectly; entries for frames
        // below index 10 stay 0.
        float[] overUnderExp = new float[dataNum];
        // Sizes the native engine from the first RAW image; an existing handle is reused only when
        // the size matches the previous init.
        init(images.get(0).getImageRef().getWidth(), images.get(0).getImageRef().getHeight());
        for (int i = 0; i < dataNum; i++) {
            int evValue = 0;
            ImageBuffer imageBuffer = images.get(i);
            CaptureResult captureResult = captureResults.get(i);
            // A missing result, image or buffer ends the loop. Because the final render runs only
            // at the last index, such a gap skips it.
            if (captureResult == null || imageBuffer == null
                    || imageBuffer.getImageRef().get() == null
                    || imageBuffer.getByteBuffers()[0] == null) {
                LogUtil.w(TAG, "captureResult or rawData is null");
                break;
            }
            // Frames 10 to 12 exist only in the bracketed burst and use the same -3/-2 choice as
            // their requested compensation.
            if (i >= 10) {
                evValue = ((rawOverUnderExp[0] >= SR_OVER_EXP)) ? evMaxuseValue : evMinuseValue;//Optimize HDR effect
            }
            overUnderExp[i] = evValue;
            // Converts the exposure time from nanoseconds to milliseconds; for example, 33,333,333
            // ns becomes 33.33 ms.
            float shutter = captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME) / (float) 1e6;
            float adrcGain = SettingCharacteristics.getAdrcGain(captureResult);
            float totalGain = SettingCharacteristics.getTotalGain(captureResult);
            float sensorGain = SettingCharacteristics.getSensorGain(captureResult, camId);
            // ratioAlgorithm is the part of the total gain beyond the sensor gain (total 8 with
            // sensor 2 gives 4). Multiplying back restores the total, and adrcGain is then applied
            // on top.
            float ratioAlgorithm = totalGain / sensorGain;
            totalGain = ratioAlgorithm * sensorGain;
            totalGain *= adrcGain;
            float[] sensitivity = SettingCharacteristics.getAECsensitivity(captureResult);
            // Total gain scaled by 50 and truncated to int; for example, 2.0 becomes 100.
            int gInput = (int) (totalGain * 50);
            LogUtil.i(TAG, "ProcessData: totalGain=" + totalGain + ", shutter=" + shutter + ", ev=" + evValue
                    + "   mPreviewResult adrcGain = " + adrcGain + "   sensitivitys = " + Arrays.toString(sensitivity));
            int rotation1 = captureResult.get(CaptureResult.JPEG_ORIENTATION);

            // One four-int rectangle per face reported for this frame; a frame without faces gives
            // a zero-length array.
            int[][] faceRectangleArr = new int[captureResult.get(CaptureResult.STATISTICS_FACES).length][4];
            getFacesFromPreivewCoordinate(captureResult.get(CaptureResult.STATISTICS_FACES), rect, rect1, faceRectangleArr);
            int faceCount = captureResult.get(CaptureResult.STATISTICS_FACES).length;
            float fps = 0;
            // Values kept at their defaults unless filled below: fps is 0 and cclGain is all zero;
            // ccmFloat and gammaFloat stay zero if the preview result lacks the data.
            float[] cclGain = new float[]{0f, 0f, 0f, 0f};
            float[] ccmFloat = new float[9];
            float[] gammaFloat = new float[257];
            float ggain = captureResult.get(SettingCharacteristics.QC_AWB_GGAIN);
            float rgain = captureResult.get(SettingCharacteristics.QC_AWB_RGAIN);
            float bgain = captureResult.get(SettingCharacteristics.QC_AWB_BGAIN);
            float[] colorGain = new float[]{rgain, ggain, bgain};
            float lux = SettingCharacteristics.getLuxIndex(captureResult);
            long exposureTime = captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            // A 13×17 grid gives 221 cells per channel; gc counts all four channels, 4 × 221 =
            // 884.
            int rxc = 13;
            int ryc = 17;
            int gc = 4 * (rxc * ryc);
            float[][] shadingMaps = new float[4][rxc * ryc];
            // The colour matrix and gamma come from the preview result, not from each frame.
            if (null != previewResult) {
                Rational[] ccm = SettingCharacteristics.getCCM(previewResult);
                if (ccm.length > 0) {
                    for (int lp = 0; lp < ccm.length; lp++) {
                        ccmFloat[lp] = ccm[lp].floatValue();
                    }
                }

                // Starts empty, so a failing read leaves gammaFloat at zero.
                byte[] gamma = new byte[0];
                try {
                    gamma = SettingCharacteristics.getGAMMA(previewResult);
                } catch (Exception e) {
                    LogUtil.e(TAG, "ProcessData: e", e);
                }
                if ((null != gamma) && (gamma.length > 0)) {
                    // Skips the first 12 bytes, then turns each following group of 4 bytes into
                    // one little-endian int (bytes 01 00 00 00 give 1.0); gammaFloat holds 257
                    // values.
                    for (int lp = 12, kp = 0; lp < gamma.length; lp += 4, kp++) {
                        gammaFloat[kp] = bytes2int(new byte[]{gamma[lp], gamma[lp + 1], gamma[lp + 2], gamma[lp + 3]});
                    }
                }
            }
            LogUtil.i(TAG, "ProcessData: rxc=" + rxc + "x" + ryc + ", gc=" + gc
                    + "   ccmFloat = " + Arrays.toString(ccmFloat));
            int kp = 0;
            // Sets every cell of all four shading maps to 1, 221 cells per map.
            for (int xc = 0; xc < ryc; xc++) {
                for (int yc = 0; yc < rxc; yc++) {
                    shadingMaps[0][kp] = 1;
                    shadingMaps[1][kp] = 1;
                    shadingMaps[2][kp] = 1;
                    shadingMaps[3][kp] = 1;
                    kp++;
                }
            }
            // Reads the native pointer of the frame's HardwareBuffer by reflection, so
            // OfflinePostProc can derive its file descriptor and graphic buffer for the native
            // call.
            long hardwareBufferlong = (long) ApiHelper.getDeclaredField("android.hardware.HardwareBuffer", "mNativeObject", images.get(i).getImageRef().get().getHardwareBuffer());
            int hardwareBufferFD = OfflinePostProc.getHardwareBufferFD(hardwareBufferlong);
            // Passes frame index i, its EV value and this frame's metrics; !captureFailed is true
            // here because the failed case returned earlier.
            RawSuperResolutionUtil.addInputImage(OfflinePostProc.getGraphicBuffer(hardwareBufferlong), hardwareBufferFD,
                    imageBuffer.getImageRef().get().getHardwareBuffer(), imageBuffer.getByteBuffers()[0],
                    imageBuffer.getWidth(), imageBuffer.getHeight(),
                    i, evValue, !captureFailed, uw, fps, cclGain, ccmFloat, gammaFloat, colorGain,
                    shutter, sensorGain, ratioAlgorithm, totalGain, lux, exposureTime, adrcGain,
                    0, (rxc * ryc), shadingMaps,
                    front, rawFormat,
                    dataNum, faceCount, rotation1, faceRectangleArr, deviceOrientation,
                    gInput, inSensorZoomStatus, mAlgoHandle);

            LogUtil.d(TAG, "end process data:" + i);
            // The last frame triggers the final render, and the break below then ends the loop.
            if (i == (dataNum - 1)) {
                postProcessTask.getMakerNote().put("ID", String.valueOf(camId));
                // The maker note's HDR status is 1 when the task holds more than 10 images, which
                // is the 13-frame burst.
                postProcessTask.getMakerNote().put("RAWSR:",
                        String.format(Locale.ENGLISH, "[INSENSORZOOM:%d,ZOOM_RATIO:%.2f,HDR STATUS:%d]",
                                inSensorZoomStatus, zoomRatio, postProcessTask.getImages().size() > 10 ? 1 : 0));
                long[] gTmArray = SettingCharacteristics.getGTM(previewResult);
                LogUtil.d(TAG, "RawSuperResolutionUtil.ProcessImage ++");

                // Raw-sized output image that processImageCorrectly fills.
                Image yuv420 = OfflinePostProc.dequeueP010InputImage(rawImageWidth, rawImageHeight);
                // Planes are handed over as plane 0, then plane 2 as buffer2, then plane 1 as
                // buffer3, each with its own row stride.
                ByteBuffer buffer = yuv420.getPlanes()[0].getBuffer();
                int rowS = yuv420.getPlanes()[0].getRowStride();
                ByteBuffer buffer2 = yuv420.getPlanes()[2].getBuffer();
                int rowS2 = yuv420.getPlanes()[2].getRowStride();
                ByteBuffer buffer3 = yuv420.getPlanes()[1].getBuffer();
                int rowS3 = yuv420.getPlanes()[1].getRowStride();


                long hardwareBufferlong1 = (long) ApiHelper.getDeclaredField("android.hardware.HardwareBuffer", "mNativeObject", yuv420.getHardwareBuffer());
                int hardwareBufferFD1 = OfflinePostProc.getHardwareBufferFD(hardwareBufferlong1);
                // Uses the scalar metrics of the last frame, the whole overUnderExp array and the
                // GTM from the preview result. cropRegionp is the crop computed above, and
                // outputCropRegion is read afterwards as the crop the engine reports.
                RawSuperResolutionUtil.processImageCorrectly(
                        hardwareBufferFD1,
                        yuv420.getHardwareBuffer(),
                        rawImageWidth, yuv420.getHeight(),
                        overUnderExp, gTmArray, front,
                        rawFormat, faceCount, rotation1, faceRectangleArr, deviceOrientation,
                        evValue, fps, cclGain, colorGain, shutter, sensorGain, ratioAlgorithm,
                        totalGain, lux, exposureTime, adrcGain, 0, (rxc * ryc), shadingMaps,
                        buffer, rowS, buffer2, rowS2, buffer3, rowS3, cropRegionp,
                        outputCropRegion, mAlgoHandle);

                LogUtil.d(TAG, "RawSuperResolutionUtil.ProcessImage --");
                // Closes the RAW frames and empties the lists, so only images produced below
                // remain in the task.
                images.forEach(ImageBuffer::close);
                images.clear();
                captureResults.clear();
                // Off the offline path the P010 image is not needed afterwards; on the offline
                // path the finally block closes it after the offline step.
                if (!ProductConfig.isSupportQCOMOffline) {
                    yuv420.close();
                }
                // Intersects the engine's output crop with the request's crop region when one is
                // present; Rect.intersect leaves outRect unchanged if they do not overlap. The
                // result goes to the log.
                Rect outRect = new Rect(outputCropRegion[0], outputCropRegion[1], outputCropRegion[2], outputCropRegion[3]);
                Rect zoomrect = captureResult.getRequest().get(CaptureRequest.SCALER_CROP_REGION);
                LogUtil.i(TAG, "reprocess: algo outCropRegion=" + outRect);
                if (zoomrect != null) {
                    LogUtil.i(TAG, "reprocess: zoom outCropRegion=" + zoomrect);
                    outRect.intersect(zoomrect);
                }
                LogUtil.i(TAG, "reprocess: final outCropRegion=" + outRect);
                if (ProductConfig.isSupportQCOMOffline) {
                    Image yuvInput = null;
                    try {
                        LogUtil.i(TAG, "doProcessOffline+++");
                        yuvInput = OfflinePostProc.dequeueYuvInputImage(rawImageWidth, rawImageHeight);
                        // Reuses the result's crop region object and overwrites it to span twice
                        // the frame size from the origin; for example, a 4000×3000 frame gives [0,
                        // 0, 8000, 6000].
                        Rect rect2 = captureResult.get(CaptureResult.SCALER_CROP_REGION); //实际得到的矩形
                        rect2.left = 0;
                        rect2.top = 0;
                        rect2.right = imageBuffer.getWidth() * 2;
                        rect2.bottom = imageBuffer.getHeight() * 2;
                        HashMap<CaptureRequest.Key<?>, Object> map = new HashMap<>();
                        map.put(SettingCharacteristics.NT_NIGHT_OFFLINE_REQUEST_KEY, camId);
                        map.put(CaptureRequest.SCALER_CROP_REGION, rect2);
                        map.put(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_FAST);
                        map.put(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, (byte) 0);
                        map.put(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
                        map.put(CaptureRequest.CONTROL_ZOOM_RATIO, 1.0f);
                        map.put(SettingCharacteristics.NT_SR_ENABLE, 1);
                        map.put(SettingCharacteristics.NT_RAW_HDR_ENABLE, 0);
                        map.put(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY,
                                SettingCharacteristics.NightSceneMode.NONE.ordinal());
                        map.put(SettingCharacteristics.NT_SR_ZOOM_RATIO, zoomRatio);
                        // Cleared so the NV21 conversion further down uses only plane views taken
                        // after the offline step; they are refilled only when HDR is on.
                        buffer = null;
                        rowS = 0;
                        buffer3 = null;
                        buffer2 = null;
                        rowS3 = 0;
                        OfflinePostProc.doProcessOffline(yuv420, yuvInput, previewResult, 4, map);
                        // duplicate() shares the planes' content with independent positions, so
                        // the HDR conversion below reads yuvInput's planes without moving their
                        // buffer positions.
                        if (isHdrOn) {
                            buffer = yuvInput.getPlanes()[0].getBuffer().duplicate();
                            rowS = yuvInput.getPlanes()[0].getRowStride();
                            buffer3 = yuvInput.getPlanes()[1].getBuffer().duplicate();
                            rowS3 = yuvInput.getPlanes()[1].getRowStride();
                            buffer2 = yuvInput.getPlanes()[2].getBuffer().duplicate();
                        }

                        // Fringe reduction runs on yuvInput's planes before bufYuv is built, and
                        // the library is initialised and released around each call.
                        if (ProductConfig.isSupportAltekFringeReduction) {
                            AltekColorFringeReductionUtil.init(rawImageWidth, rawImageHeight, false, false);
                            AltekColorFringeReductionUtil.process(yuvInput.getPlanes()[0].getBuffer(),
                                    yuvInput.getPlanes()[1].getBuffer(),
                                    yuvInput.getPlanes()[2].getBuffer(),
                                    yuvInput.getPlanes()[0].getRowStride(),
                                    yuvInput.getPlanes()[1].getRowStride(),
                                    zoomRatio, cropRegionp, faceCount, faceRectangleArr,
                                    rotation1, System.currentTimeMillis());
                            AltekColorFringeReductionUtil.unInit();
                        }
                        // For a rear camera with HDR on, the first YUV copy is made without
                        // rotation, and the capture orientation is recorded on the task instead.
                        if (!front && isHdrOn) {
                            rotation = 0;
                            postProcessTask.setCaptureOrientation(captureOrientation);
                        }
                        // Example: rotation 90 with a 4000×3000 raw size yields a 3000×4000 image.
                        YuvImage bufYuv = YuvUtils.convImageToYuvImage(rawImageWidth, yuvInput, rotation, false);
                        int outputWidth = rawImageWidth;
                        int outputHeight = rawImageHeight;
                        if ((rotation == 90) || (rotation == 270)) {
                            outputWidth = rawImageHeight;
                            outputHeight = rawImageWidth;
                        }
                        ImageBuffer yuvImageBuffer = new ImageBuffer(bufYuv.getYuvFormat(),
                                outputWidth, outputHeight,
                                bufYuv.getYuvData(),
                                yuvInput.getTimestamp());
                        postProcessTask.addImage(yuvImageBuffer);
                        postProcessTask.addCaptureResults(captureResult);
                        // With HDR on, doHdrImage works on the task. The task's images are then
                        // replaced by one NV21 image converted from the duplicated planes, with
                        // the capture orientation applied.
                        if (isHdrOn) {
                            com.taltato.camera.ui.utils.Utils.doHdrImage(postProcessTask, yuv420, yuvInput, map);
                            // NV21 needs 1.5 bytes per pixel; for example, 4000×3000 needs
                            // 18,000,000 bytes.
                            byte[] nv21 = new byte[yuvInput.getWidth() * yuvInput.getHeight() * 3 / 2];
                            outputWidth = rawImageWidth;
                            outputHeight = rawImageHeight;
                            YuvUtils.convertNVToNV21(buffer, rowS, buffer3, buffer2, rowS3,
                                    nv21, outputWidth, outputHeight, captureOrientation, false);
                            // outputWidth and outputHeight are reset to the raw size above, so
                            // this swap gives the rotated size.
                            if ((captureOrientation == 90) || (captureOrientation == 270)) {
                                int tmp = outputWidth;
                                outputWidth = outputHeight;
                                outputHeight = tmp;
                            }
                            YuvImage yuvImage1 = new YuvImage(nv21, ImageFormat.NV21, outputWidth, outputHeight, null);
                            ImageBuffer yuvImageBuffer1 = new ImageBuffer(yuvImage1.getYuvFormat(),
                                    outputWidth, outputHeight,
                                    yuvImage1.getYuvData(),
                                    yuvInput.getTimestamp());
                            postProcessTask.getImages().clear();
                            postProcessTask.addImage(yuvImageBuffer1);
                        }

                        LogUtil.d(TAG, "doProcessOffline---");
                    } catch (Exception e) {
                        mRawSRShooting = false;
                        LogUtil.e(TAG, "doProcessOffline failed", e);
                    } finally {
                        yuv420.close();
                        if (yuvInput != null) {
                            yuvInput.close();
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Maps each face from active-array coordinates into the zoom crop region: it scales by crop
     * size over array size and offsets by the crop's origin. faceRectangleArr needs one row per
     * face, and each row receives left, top, right and bottom.
     */
    private void getFacesFromPreivewCoordinate(Face[] faces, Rect arrayRect, Rect zoomRect, int[][] faceRectangleArr) {
        LogUtil.d(TAG, "getFacesFromPreivewCoordinate: faces = " + Arrays.toString(faces)
                + "   sensorRect = " + arrayRect + "     zoomCropRegion = " + zoomRect);
        for (int i = 0; i < faces.length; i++) {
            Rect faceRect = faces[i].getBounds();
            // Example: face top 1000, crop height 2000, array height 4000 and crop top 1000 give
            // 1000 × 2000 / 4000 + 1000 = 1500, with integer division truncating.
            int faceCenterY = (faceRect.top * zoomRect.height()) / arrayRect.height() + zoomRect.top;
            int faceH = ((faceRect.height() * zoomRect.height()) / arrayRect.height());
            int faceTop = faceCenterY;
            faceCenterY = faceCenterY + faceH;
            int faceCenterX = (faceRect.left * zoomRect.width()) / arrayRect.width() + zoomRect.left;
            int faceW = ((faceRect.width() * zoomRect.width()) / arrayRect.width());
            int faceLeft = faceCenterX;
            faceCenterX = faceCenterX + faceW;
            faceRectangleArr[i][0] = faceLeft;//Left
            faceRectangleArr[i][1] = faceTop;//Top
            faceRectangleArr[i][2] = faceCenterX;//Right
            faceRectangleArr[i][3] = faceCenterY;//Bottom
            LogUtil.d(TAG, "getFacesFromPreivewCoordinate: faceTop = " + faceTop
                    + "   faceBottom = " + faceCenterY + "    faceH = " + faceH);
            LogUtil.d(TAG, "getFacesFromPreivewCoordinate: faceLeft = " + faceLeft
                    + "   faceRight = " + faceCenterX + "    faceW = " + faceW);
        }
    }

    // Builds the burst requests for the RAW super resolution capture
    private List<CaptureRequest> applyRealParameters(CaptureRequest.Builder request, Rect arrayRect,
                                                     int inSensorZoomStatus, int nightSceneMode, boolean isHdrOn, TexturePreview texturePreview,
                                                     int evCompensation, float[] rawOverUnderExp, boolean isNightOrHDR) {
        // Returns rawImageNums requests built from one shared builder, so every key set in an
        // earlier iteration carries into later builds. The shared settings lock AE and AWB, enable
        // super resolution with ZSL, and turn off the motion, RAW HDR and night keys. Zoom goes
        // either to the in-sensor key or to a full-array crop at ratio 1.0.
        LogUtil.i(TAG, "hdrEnable:" + isHdrOn + ", nightSceneMode:" + nightSceneMode);
        request.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);
        List<CaptureRequest> captureRequests = new ArrayList<>();
        request.set(CaptureRequest.CONTROL_AE_LOCK, true);
        request.set(CaptureRequest.CONTROL_AWB_LOCK, true);
        request.set(SettingCharacteristics.NT_SR_ENABLE, 1);//Super Resolution
        request.set(SettingCharacteristics.NT_MOTION_ENABLE, 0);
        request.set(SettingCharacteristics.NT_MOTION_SPEED_LEVEL, 0);
        request.set(SettingCharacteristics.NT_RAW_HDR_ENABLE, 0);
        request.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal());
        if (ProductConfig.isSupportRawSuperResolutionSensorZoom) {
            request.set(SettingCharacteristics.NT_IN_SENSOR_ZOOM_CAPTURE_KEY, (inSensorZoomStatus == 1) ? 1 : 0);
            LogUtil.i(TAG, "applyRealParameters: NT_IN_SENSOR_ZOOM_CAPTURE_KEY = " + inSensorZoomStatus);
        } else {
            request.set(CaptureRequest.SCALER_CROP_REGION, mModuleRequester.convertZoomRationToCropRegion(arrayRect, 1.0f));
            request.set(CaptureRequest.CONTROL_ZOOM_RATIO, 1.0f);
        }

        int rawImageNums = 10;
        if (isNightOrHDR) {
            rawImageNums = 13;
        }
        LogUtil.i(TAG, "rawImageNums:" + rawImageNums + "   touchEvValue = " + evCompensation);
        // Chosen once for the burst and used only by the frames from index 10 on.
        int evValue = (rawOverUnderExp[0] >= SR_OVER_EXP) ? evMaxuseValue : evMinuseValue;//Optimize HDR effect
        for (int i = 0; i < rawImageNums; i++) {
            // Frames 0 to 9 also target the preview surface, carry sequence ids 1 to 10 out of a
            // total of 10, and keep the caller's EV compensation.
            if (i < 10) {
                try {
                    request.addTarget(texturePreview.getSurface());
                    request.set(SettingCharacteristics.NT_SEQUENCE_ID, i + 1);
                    request.set(SettingCharacteristics.NT_TOTAL_NUM, 10);
                    request.set(SettingCharacteristics.NT_SR_ENABLE, 1);//Super Resolution
                    request.set(SettingCharacteristics.NT_RAW_HDR_ENABLE, 0);
                    request.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, evCompensation);
                    request.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal());
                } catch (IllegalArgumentException e) {
                    LogUtil.e(TAG, "applyRealParameters: ", e);
                }
            } else {
                try {
                    // Frames 10 to 12 drop the preview target, zero the sequence keys, disable ZSL
                    // and shift the compensation. Because the builder is shared, removing the
                    // target at index 10 also applies to 11 and 12.
                    request.removeTarget(texturePreview.getSurface());
                    request.set(SettingCharacteristics.NT_SEQUENCE_ID, 0);
                    request.set(SettingCharacteristics.NT_TOTAL_NUM, 0);
                    request.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
                    request.set(SettingCharacteristics.NT_SR_ENABLE, 1);
                    // Shifts by six times evValue: over-exposure 0.2 adds -3 × 6 = -18 to the base
                    // compensation, and 0.1 adds -12.
                    request.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, evCompensation + evValue * 6);//Optimize HDR effect
                    request.set(SettingCharacteristics.NT_RAW_HDR_ENABLE, 0);
                    request.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal());
                } catch (IllegalArgumentException f) {
                    LogUtil.e(TAG, "applyRealParameters: ", f);
                }
            }
            // Each build() snapshots the builder's current state, so the per-frame keys must be
            // set before this call.
            captureRequests.add(request.build());
        }
        return captureRequests;
    }

    public CameraCharacteristics getCameraCharacteristics() {
        return mModuleReference.getSettingProxy().getCameraCharacteristics();
    }

    /**
     * Closes the input writer right away; releasing the offline resources and the native handle is
     * handed to CapturePostProcessingCenter.post instead of being done inline.
     */
    public void release() {
        if (mRawImageWriter != null) {
            mRawImageWriter.close();
            mRawImageWriter = null;
        }

        CapturePostProcessingCenter.getInstance().post(() -> {
            LogUtil.i(TAG, "releaseOfflineResources: reason " + "destroy");
            OfflinePostProc.releaseResources();
            uninit();
        });
    }

    /**
     * Only clears the shooting flag; tasks already counted in mPostProcessCount still make
     * isCapturing report busy.
     */
    public void onPause() {
        mRawSRShooting = false;
    }

    /**
     * Reads the newest image from the reader and converts it to rotated, mirrored NV21. It
     * optionally watermarks the image, encodes it as JPEG at quality 95 and stores it with its
     * capture result, returning without saving when no image is available.
     */
    private void onCaptureFinish(ImageReader imageReader, TotalCaptureResult totalCaptureResult) {
        if (null != imageReader) {
            Image image = imageReader.acquireLatestImage();
            if (image == null) {
                return;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            long timeStamp = image.getTimestamp();
            int orientation = mModeImpl.getCaptureOrientation();
            boolean isMirror = mModeImpl.isFrontCam() && mModuleReference.getSettingProxy().isMirror();
            byte[] bytes = YuvUtils.getByteFromNV21Image(image, orientation, isMirror);
            image.close();
            // capture photo rotation and mirror
            if ((orientation == 90) || (orientation == 270)) {
                int tmp = width;
                width = height;
                height = tmp;
            }
            YuvImage yuv = new YuvImage(bytes, ImageFormat.NV21, width, height, null);
            if (mModuleRequester.getWaterMarkStatus() > 0) {
                WaterMarkManager.addWaterMark(yuv);
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            yuv.compressToJpeg(new Rect(0, 0, width, height), 95, stream);
            bytes = stream.toByteArray();
            // The cast below requires mModeImpl to be a PhotoMode; otherwise it throws
            // ClassCastException.
            JpegData jpegData = new JpegData(bytes, timeStamp, width, height);
            ((PhotoMode) mModeImpl).addPhotoAndExifToStorage(jpegData, totalCaptureResult, mModuleRequester.getFilterId());
        }
    }

    /**
     * Busy while a burst is being shot, or while at least 2 tasks are counted as processing.
     */
    public boolean isCapturing() {
        return mRawSRShooting || (mPostProcessCount.get() >= SR_POST_PROCESS_LMT);
    }

    /**
     * Scales each face rectangle from active-array coordinates to a raw width of rawW and writes
     * the results into mFacesData and mRawFaces, returning how many were kept; both arrays need
     * room for every face. Example: rawW 4000 with a sensor width of 8000 gives k = 0.5, so a left
     * edge of 1000 becomes 500.
     */
    private int getNormalizedFaceRects(int rawW, Face[] mFaces, Rect sensorRect, int[][] mFacesData, Rect[] mRawFaces) {
        int c = 0;
        for (Face ff : mFaces) {
            Rect r = ff.getBounds();
            float k = (float) rawW / sensorRect.width();
            if (((float) r.width() / sensorRect.width()) <= MIN_FACE_RATIO) {
                continue;
            }
            mFacesData[c] = new int[]{(int) (r.left * k), (int) (r.top * k), (int) (r.right * k), (int) (r.bottom * k)};
            mRawFaces[c] = r;
            c++;
        }

        return c;
    }

    /**
     * Writes the bytes to path/fileName, creating directories as needed. Null data or a failed
     * mkdirs returns without writing, and I/O errors are only printed.
     */
    private static void saveData(byte[] jpegData, String path, String fileName) {
        if (null == jpegData) {
            return;
        }
        File dir = new File(path);
        if (!dir.exists() && (!dir.mkdirs())) {
            return;
        }
        File file = new File(dir, fileName);
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file);
            output.write(jpegData);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Little-endian: bs[0] is the lowest byte and bs[3] the highest, so {0x10, 0x27, 0, 0} gives
     * 10000. Needs at least 4 bytes.
     */
    public int bytes2int(byte[] bs) {
        return (bs[0] & 0xFF) | ((bs[1] & 0xFF) << 8) | ((bs[2] & 0xFF) << 16) | ((bs[3] & 0xFF) << 24);
    }

    /**
     * Read once per shot in onShutterButtonClick, so a change takes effect from the next burst.
     */
    public void setInSensorZoomStatus(int inSensorZoomStatus) {
        mInSensorZoomStatus = inSensorZoomStatus;
    }

    /**
     * Creates a native instance when none exists or when the RAW size differs from the last init;
     * otherwise the existing handle is kept. For example, repeated 4000×3000 calls reuse one
     * handle until uninit resets it.
     */
    public void init(int width, int height) {
        if ((mAlgoHandle == 0) || (width != mInitWidth) || (height != mInitHeight)) {
            mInitWidth = width;
            mInitHeight = height;
            LogUtil.d(TAG, "init: rawWidth = " + width + "   mInitHeight = " + mInitHeight
                    + "   mInitWidth = " + mInitWidth + "    rawHeight = " + mInitHeight);
            mAlgoHandle = RawSuperResolutionUtil.nativeInit(true, width, height);
        }
    }

    /**
     * Frees the native instance and resets the handle to 0, so a second call does nothing.
     */
    public void uninit() {
        if (mAlgoHandle != 0) {
            RawSuperResolutionUtil.nativeUnInit(mAlgoHandle);
            mAlgoHandle = 0;
        }
    }
}

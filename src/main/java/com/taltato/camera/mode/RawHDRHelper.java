/*
 * Runs a RAW HDR capture from the shutter press to the merged output. onShutterButtonClick
 * prepares a PostProcessTask, chooses its processing subtasks and submits a burst. Its capture and
 * image callbacks hand the task to CapturePostProcessingCenter once the task reports its data
 * ready. The task's callback then runs ProcessData, which feeds every RAW frame with its metadata
 * to a native RawHDRUtil engine, merges them and, in the offline configuration, reprocesses the
 * merge into the final YUV image. Shared state is the busy flag mShooting, the static count of
 * tasks in flight, and the native engine handles that init creates lazily and uninit frees, which
 * release queues on the post-processing center.
 */
package com.taltato.camera.mode;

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

import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.algolib.distortioncorrection.DistortionCorrectionUtil;
import com.taltato.algolib.offlineproc.OfflinePostProc;
import com.taltato.algolib.rawhdr.RawHDRUtil;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.captureUtil.PostProcessTask;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.interact.IModuleCallback;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.cameracore.context.module.usecase.JpegImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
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

public class RawHDRHelper {
    private static final String TAG = "RawHDRHelper";

    public static final float MIN_FACE_RATIO = 0.00f;

    protected final IModuleRequester mModuleRequester;
    protected final IModuleReference mModuleReference;
    protected final IModuleCallback mOutputInterface;
    protected final AbstractModeImpl mModeImpl;
    private JpegImageCapture mJpegImageCapture;
    /**
     * Opened on the session's input surface by configPreview only when offline processing is
     * unsupported; closed again by configPreview and by release.
     */
    private ImageWriter mRawImageWriter;
    /**
     * Native engine handles for back-facing and front-facing cameras, where zero means not
     * created. init creates them on demand and uninit frees them.
     */
    private long mMainHDRHandler, mMainHDRFrontHandler;
    /**
     * Size of the last native init, shared by both handles. A size change for either camera type
     * makes init free both handles, not just the one being rebuilt.
     */
    private int mInitMainWidth, mInitMainHeight;
    private CaptureRequest.Builder mJpegCaptureBuilder;
    /**
     * Only read in ProcessData, where a value of 1 logs half the current zoom ratio.
     */
    private int mInSensorZoomStatus = 0;

    /**
     * Number of tasks in flight at which isCapturing reports busy and message 10304 is sent with
     * true. For example, posting a third task while two are still pending raises the count to 3
     * and hits the limit.
     */
    private static final int HDR_POST_PROCESS_LMT = 3;

    /**
     * Process task count
     */
    public static final AtomicInteger mPostProcessCount = new AtomicInteger();
    /**
     * Volatile because it is set on the shutter path and cleared from capture, image, pause and
     * post-processing callbacks. It is set when a burst starts and cleared when the task is
     * posted, the capture fails, the mode pauses or offline reprocessing throws.
     */
    private volatile boolean mShooting = false;

    public RawHDRHelper(IModuleReference moduleReference, IModuleRequester moduleRequester,
                        IModuleCallback outputInterface, AbstractModeImpl modeImpl) {
        mModuleReference = moduleReference;
        mModuleRequester = moduleRequester;
        mOutputInterface = outputInterface;
        mModeImpl = modeImpl;
    }

    /**
     * getInputSurface returns null for a session that is not reprocessable, and
     * ImageWriter.newInstance rejects a null surface, so the non-offline path needs a
     * reprocessable session. The writer can queue up to three images.
     */
    public void configPreview(CameraCaptureSession cameraCaptureSession,
                              CaptureRequest.Builder mPreviewRequestBuilder,
                              List<OutputConfiguration> outputs,
                              SurfaceTexture mPreviewSurfaceTexture) {
        if (mRawImageWriter != null) {
            mRawImageWriter.close();
        }
        if (!ProductConfig.isSupportOffline) {
            mRawImageWriter = ImageWriter.newInstance(cameraCaptureSession.getInputSurface(), 3);
        }
    }

    /**
     * Produces seven requests from one shared builder: four ZSL frames at compensation 0 tagged as
     * sequence 1 to 4 of 4, then three non-ZSL frames with AWB locked at compensation -24, -12 and
     * 0. Each build() snapshots the builder's state at that moment, so settings made inside the
     * loop (noise reduction off, auto control mode, scene mode 0) carry into the last three
     * frames. The builder is left in the state of the final frame.
     */
    private List<CaptureRequest> buildHDRBurstCaptureRequest(TotalCaptureResult mPreviewResult,
                                                                CaptureRequest.Builder mPreviewRequestBuilder,
                                                                int sceneLabel) {
        final List<CaptureRequest> requests = new ArrayList<>();
        Integer evBaseInit = 0;
        for (int index = 0; index < 4; index++) {
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, evBaseInit);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);
            SettingCharacteristics.setNoiseReduction(mPreviewRequestBuilder, false);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, 0);
            mPreviewRequestBuilder.set(SettingCharacteristics.NT_RAW_HDR_ENABLE, 1);
            // Setting these vendor keys can throw IllegalArgumentException. The catch lets the
            // request still be built, without the sequence tags.
            try {
                mPreviewRequestBuilder.set(SettingCharacteristics.NT_SEQUENCE_ID, index + 1);
                mPreviewRequestBuilder.set(SettingCharacteristics.NT_TOTAL_NUM, 4);
            } catch (IllegalArgumentException e) {
                LogUtil.e(TAG, "buildHDRBurstCaptureRequest: ", e);
            }
            requests.add(mPreviewRequestBuilder.build());
        }

        // Clears the sequence tags so the three non-ZSL frames built next are not marked as
        // members of the four-frame sequence.
        try {
            mPreviewRequestBuilder.set(SettingCharacteristics.NT_SEQUENCE_ID, 0);
            mPreviewRequestBuilder.set(SettingCharacteristics.NT_TOTAL_NUM, 0);
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "buildHDRBurstCaptureRequest: ", e);
        }

        // The three trailing frames differ only in exposure compensation, counted in the device's
        // compensation steps.
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, -24);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        mPreviewRequestBuilder.set(SettingCharacteristics.NT_RAW_HDR_ENABLE, 1);
        requests.add(mPreviewRequestBuilder.build());

        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, -12);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        mPreviewRequestBuilder.set(SettingCharacteristics.NT_RAW_HDR_ENABLE, 1);
        requests.add(mPreviewRequestBuilder.build());

        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        mPreviewRequestBuilder.set(SettingCharacteristics.NT_RAW_HDR_ENABLE, 1);
        requests.add(mPreviewRequestBuilder.build());
        LogUtil.i(TAG, "buildHDRBurstCaptureRequest: requests = " + requests.size());
        return requests;
    }

    /**
     * Returns the result of captureBurstEx. Before submitting, it configures the builder for the
     * RAW reader, derives the dehaze level, reuses nullTask or builds a new task, wires the
     * capture, image and post-process callbacks, appends the processing subtasks and records a
     * tracking entry. evScaleDiff must hold at least two values (over-exposure, then
     * under-exposure).
     */
    public boolean onShutterButtonClick(TotalCaptureResult mPreviewResult,
                                        CaptureRequest.Builder mPreviewRequestBuilder,
                                        int cameraId,
                                        RawImageCapture rawImageCapture,
                                        int[] sceneLabel,
                                        boolean supportFRT,
                                        int beautyLevel,
                                        boolean useYUVFinder,
                                        PostProcessTask nullTask, Size postProcessSize, double motionSpeed, float ir, float[] evScaleDiff, int lastMode) {
        // A supplied task is reused as it is. The debug, sensor-rect, location and camera-type
        // setup below runs only for a task created here.
        PostProcessTask task = nullTask;
        Bitmap[] quickThumb = new Bitmap[1];
        // Every hook of this intercept callback answers false.
        rawImageCapture.setInterceptCaptureCallback(mRawCaptureInterceptCallback);
        boolean isFront = mModeImpl.isFrontCam();
        // Front camera only: the sensor pixel mode is chosen from the RAW reader's size and format
        // before the reader configures the builder.
        if (isFront) {
            final Size mPictureSize = new Size(rawImageCapture.getImageReader().getWidth(), rawImageCapture.getImageReader().getHeight());
            int sensorPixelMode = mModuleReference.getSettingProxy().getPixelMode(mPictureSize, rawImageCapture.getImageReader().getImageFormat());
            mPreviewRequestBuilder.set(CaptureRequest.SENSOR_PIXEL_MODE, sensorPixelMode);
        }
        rawImageCapture.configCaptureRequestBuilder(mPreviewRequestBuilder);
        // Read after configCaptureRequestBuilder so it reflects the reader's settings. It is the
        // baseline that calcTrueEvArray subtracts from each frame's compensation, and it is also
        // passed to the burst builder.
        int mExpCompensationReal = mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        mModuleReference.getCameraCaptureSession();
        SettingContextOutInterface settingProxy = mModuleReference.getSettingProxy();
        // A fresh random id per shot keeps this task's session separate from earlier shots.
        String postProcessSessionId = UUID.randomUUID().toString();
        int captureOri = mModuleReference.getSettingProxy().getCaptureOrientation();
        int mFilterId = mModuleRequester.getFilterId();
        int savedOrientation = settingProxy.getCaptureOrientation();
        int displayOrientation = settingProxy.getDisplayOrientation();
        // Mirroring applies only to the front camera, and only when the setting is on.
        boolean isMirror = isFront && settingProxy.isMirror();
        Location loc = mModuleReference.getSettingProxy().getCurLocation();
        int width = rawImageCapture.getPictureSize().getWidth();
        int height = rawImageCapture.getPictureSize().getHeight();
        float adrcGain = SettingCharacteristics.getAdrcGain(mPreviewResult);
        float mCurrentLuxIndex = SettingCharacteristics.getLuxIndex(mPreviewResult);
        // With dehaze on, only the front camera derives a level; the back camera gets -1, which
        // leaves out the dehaze subtask below. With dehaze off, the level comes from a preference
        // that must hold an integer string, since Integer.parseInt throws otherwise.
        int dehazeLevel = -1;
        if (mModuleReference.getSettingProxy().isDehazeOn()) {
            if (isFront) {
                dehazeLevel = checkDehazeLevel(SettingCharacteristics.getLuxIndex(mPreviewResult), evScaleDiff, ir);
            } else {
                dehazeLevel = -1;
            }
        } else {
            final String dehazeValue = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_dehaze_level");
            LogUtil.i(TAG, "onShutterButtonClick: dehazeOff use debug level=" + dehazeValue);
            dehazeLevel = Integer.parseInt(dehazeValue);
        }
        CameraCharacteristics mCharacteristics =
                mModuleReference.getSettingProxy().getCameraCharacteristics(cameraId);
        SizeF mSensorSize = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);

        if (nullTask == null) {
            task = new PostProcessTask(mModuleReference, postProcessSessionId,
                    captureOri, isMirror, mFilterId, 7, 7);
            // Debug mode is on only when the preference is exactly "on". It then adds a
            // description built from the lux index, ADRC gain, IR and motion speed.
            boolean debugSetting = "on".equals(mModuleRequester.getPreferenceValueForKey("pref_debug_setting_key"));
            Rect mSensorArraySize = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            task.setDebugMode(debugSetting);
            task.setSensorRect(mSensorArraySize);
            task.setLocation(loc);
            task.setCameraType(cameraId);
            task.setCaptureOrientation(savedOrientation);
            if (debugSetting) {
                task.addDesc("luxindex_" + mCurrentLuxIndex +
                        "_previewAdrcGain_" + adrcGain + "_ir_" + ir + "_motionspeed_" + motionSpeed);
            }
        }
        Handler handler = mModuleReference.getHandler();
        int mWaterMarkStatus = mModuleRequester.getWaterMarkStatus();
        int height1 = rawImageCapture.getImageReader().getHeight();
        int width1 = rawImageCapture.getImageReader().getWidth();
        // Set before the burst is submitted so isCapturing reports busy from this point.
        mShooting = true;
        // Effectively final copy of the task, needed because the callbacks below capture it.
        PostProcessTask finalTask = task;
        PreviewShotCallback previewShotCallback = null;
        // Offline configuration: the preview callback wraps each non-null one-shot preview frame
        // in an ImageBuffer and attaches it to the task as its preview image.
        if (ProductConfig.isSupportOffline) {
            previewShotCallback =
                    new PreviewShotCallback(displayOrientation, 1.0f, isFront && !isMirror, WaterMarkManager.isWaterMarkLabel(mWaterMarkStatus)) {
                        @Override
                        public void onOneShotPreviewFrameData(ByteBuffer previewFrame, int width, int height) {
                            if (previewFrame != null) {
                                ImageBuffer previewBuffer = new ImageBuffer(42, width, height);
                                previewBuffer.setByteBuffers(new ByteBuffer[]{previewFrame});
                                finalTask.addPreviewImage(previewBuffer);
                            }
                        }
                    };
            // quick thumbnail sub task
            if (!task.getSubTasks().contains(CapturePostProcessingCenter.SHOT2SEE)) {
                // The contains check keeps a reused task from getting a second SHOT2SEE entry.
                task.addTask(CapturePostProcessingCenter.SHOT2SEE);
            }
        }
        // The task is posted by whichever callback supplies its last missing piece. Both paths
        // count it toward HDR_POST_PROCESS_LMT; the image path sends 10304 only in the offline
        // configuration.
        final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            // Collects each frame's result. Here the task is posted before the count is raised,
            // while the image path raises the count first.
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                           TotalCaptureResult result) {
                finalTask.addCaptureResults(result);
                if (finalTask.isDataReady()) {
                    CapturePostProcessingCenter.getInstance().postTask(finalTask);
                    if (mPostProcessCount.incrementAndGet() >= HDR_POST_PROCESS_LMT) {
                        mOutputInterface.postMessageToUi(10304, true, 0, 0);
                    }
                    mShooting = false;
                }
            }

            // A failed frame only clears the busy flag; no task is posted from this path.
            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                super.onCaptureFailed(session, request, failure);
                mShooting = false;
            }
        };
        // Each available image is wrapped and added to the task. A null reference is logged and
        // skipped.
        ImageCapture.OnImageAvailableListener onImageAvailableListener = (imageReader, captureId) -> {
            ImageReaderReference.ImageReference reference = imageReader.acquireNextImage();
            LogUtil.i(TAG, "onImageAvailable:" + reference);
            if (reference != null) {
                ImageBuffer images = new ImageBuffer(reference);
                LogUtil.i(TAG, "RawDataImage Size :" + reference.getWidth() + ", " + reference.getHeight());
                finalTask.addImage(images);
                if (finalTask.isDataReady()) {
                    if (mPostProcessCount.incrementAndGet() >= HDR_POST_PROCESS_LMT) {
                        if (ProductConfig.isSupportOffline) {
                            mOutputInterface.postMessageToUi(10304, true, 0, 0);
                        }
                    }
                    CapturePostProcessingCenter.getInstance().postTask(finalTask);
                    mShooting = false;
                }
            }
        };
        // If the task already carries a callback, the new callback wraps it. The CALLBACK sub task and the
        // algorithm sub tasks below are added only when there was no earlier callback.
        CapturePostProcessingCenter.PostProcessCallback srcProcessCallback = finalTask.getPostProcessCallback();
        // Whether the task already had a callback also decides, further down, whether any
        // algorithm subtasks are added.
        if (srcProcessCallback == null) {
            task.addTask(CapturePostProcessingCenter.CALLBACK);
        }
        // Effectively final copies for capture by the anonymous callback.
        int mDisplayOrientation = displayOrientation;
        int mCaptureOrientation = savedOrientation;
        PostProcessTask finalTask2 = task;
        CapturePostProcessingCenter.PostProcessCallback postProcessCallback = new CapturePostProcessingCenter.PostProcessCallback() {

            // Logs the session, then forwards the start to the wrapped callback when there is one.
            @Override
            public void onStart(PostProcessTask task) {
                LogUtil.i(TAG, "onStart: " + task.getSessionId());
                if (srcProcessCallback != null) {
                    srcProcessCallback.onStart(task);
                }
            }

            // progress indexes the task's subtask list, so the order of the addTask calls decides
            // which subtask each step reports. A SHOT2SEE step stores the thumbnail in the
            // one-element array, which the inner class can update, and saves the preview only when
            // a thumbnail exists. Any other step saves the debug JPEG it produced, labelled by its
            // subtask.
            @Override
            public void onProgress(PostProcessTask task, int progress, int total) {
                int subTask = task.getSubTasks().get(progress);
                LogUtil.i(TAG, "onProgress: index=" + progress + ",total=" + total + "   subTask = " + subTask);
                if (subTask == CapturePostProcessingCenter.SHOT2SEE) {
                    quickThumb[0] = task.getThumb();
                    if (quickThumb[0] != null) {
                        mModeImpl.addPreviewToStorage(task);
                    }
                } else {
                    JpegData jpegData = task.removeDebugJpeg(subTask);
                    if (jpegData != null) {
                        String description = CapturePostProcessingCenter.getDescBySubTask(subTask);
                        mModeImpl.addPhotoToStorage(jpegData, description, false);
                    }
                }
            }

            // Performs the HDR merge through ProcessData, then runs the wrapped callback, then
            // releases this task's slot in the in-flight count.
            @Override
            public void run() {
                ProcessData(mPreviewResult, cameraId, width1, height1,
                        width, height, mCaptureOrientation, mDisplayOrientation, isMirror, finalTask2, mExpCompensationReal, ir, motionSpeed);
                if (srcProcessCallback != null) {
                    srcProcessCallback.run();
                }
                // Only a drop from at or above the limit to below it sends 10304 with false.
                int lastCount = mPostProcessCount.get();
                int currentCount = mPostProcessCount.decrementAndGet();
                // Example: with a count of 3, the decrement gives 2, so false is sent. With a
                // count of 2, the decrement gives 1 and nothing is sent.
                if (lastCount >= HDR_POST_PROCESS_LMT && currentCount < HDR_POST_PROCESS_LMT) {
                    mOutputInterface.postMessageToUi(10304, false, 0, 0);
                }
            }

            // Closes every image the task still holds, including the offline output that
            // ProcessData added. In the offline configuration it also updates the stored photo.
            @Override
            public void onEnd(PostProcessTask task) {
                LogUtil.i(TAG, "onEnd: " + task.getSessionId());
                task.getImages().forEach(ImageBuffer::close);
                if (ProductConfig.isSupportOffline) {
                    mModeImpl.updatePhotoToStorage(task);
                }
            }
        };
        // Set after the wrapper is built, so the task's earlier callback is reached only through
        // srcProcessCallback.
        task.setPostProcessCallback(postProcessCallback);
        task.setDehazeParam(dehazeLevel);
        boolean isUseFaceRestoration = false;
        boolean isUsePeopleDistortionCorrection = false;
        boolean isUseBeautyShot = false;
        // Algorithm subtasks are appended only for a task that had no callback of its own.
        if (srcProcessCallback == null) {
            // dehaze
            if (dehazeLevel > 0) {
                isUseBeautyShot = true;
                task.addTask(CapturePostProcessingCenter.PROCESS_DEHAZE);
            }
            // face beauty shot
            if (beautyLevel > 0) {
                task.addTask(CapturePostProcessingCenter.PROCESS_BEAUTY);
                task.setBeautyLevels(Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length));
            }

            // Portrait repair takes precedence over face restoration. Face restoration reads two
            // strength preferences that must parse as integers.
            if (supportFRT) {
                if (ProductConfig.isSupportPortraitRepair) {
                    task.addTask(CapturePostProcessingCenter.PROCESS_PORTRAIT_REPAIR);
                } else if (ProductConfig.isSupportFaceRestoration) {
                    String strengthHair = mModuleRequester.getPreferenceValueForKey("pref_camera_frt_hair");
                    final String strengthFace = mModuleRequester.getPreferenceValueForKey("pref_camera_frt_face");
                    isUseFaceRestoration = true;
                    task.addTask(CapturePostProcessingCenter.FACIAL_RESTORATION);
                    task.setFrtParam(Integer.parseInt(strengthFace), Integer.parseInt(strengthHair));
                }
            }

            // distortion correction
            if (Utils.isWideAngleCam(cameraId) && ProductConfig.isSupportDistortionCorrection
                    && "on".equals(mModuleRequester.getPreferenceValueForKey("pref_distortion_correction"))) {
                DistortionCorrectionUtil.loadCalibration(mModuleReference.getAppContext());
                task.addTask(CapturePostProcessingCenter.DISTORITION_CORRECTION);
                isUsePeopleDistortionCorrection = true;
            }

            // watermark
            if (mWaterMarkStatus > 0) {
                task.setSensorPhysicalSize(mSensorSize);
                task.setWaterMarkStatus(mWaterMarkStatus);
                task.addTask(CapturePostProcessingCenter.WATER_MARK);
            }

            // rescale to the requested output size
            if (useYUVFinder || (isFront && ProductConfig.isSupportFrontCaptureDownScale(width, height))) {
                task.addTask(CapturePostProcessingCenter.YUV2YUV);
                task.setCameraType(cameraId);
                if (postProcessSize != null) {
                    task.setUpScaleWidth(postProcessSize.getWidth());
                    task.setUpScaleHeight(postProcessSize.getHeight());
                } else {
                    LogUtil.i(TAG, "rawHdr downScale size is wrong");
                    task.setUpScaleWidth(width);
                    task.setUpScaleHeight(height);
                }
            }

            // Appended last of the algorithm subtasks, so encoding follows the other steps in the
            // list.
            if (ProductConfig.isSupportOffline) {
                task.addTask(CapturePostProcessingCenter.YUV2JPEG);
            }
        }

        // Tracking record of the shot's settings and of the algorithms enabled above.
        CaptureDataTrackingInfo commonParams = new CaptureDataTrackingInfo();
        commonParams.setModeId(mModeImpl.getModeId());
        commonParams.setCameraId(cameraId);
        commonParams.setFilterId(mFilterId);
        commonParams.setBeautyLevel(beautyLevel);
        float zoomRatio = mModuleReference.getFeatureManager().getZoomRatio();
        commonParams.setZoomRatio(zoomRatio);
        String flashMode = mModuleReference.getSettingProxy()
                .getPreferenceValueFromKey("pref_camera_flashmode_key");
        commonParams.setFlashMode(flashMode);
        commonParams.setWaterMarkStatus(mWaterMarkStatus);
        // The face count is set only when the preview result reports faces.
        final Face[] faces = mPreviewResult.get(CaptureResult.STATISTICS_FACES);
        if (faces != null) {
            commonParams.setFaceNum(faces.length);
        }
        commonParams.addAlgorithm("RAWHDR");
        if (isUsePeopleDistortionCorrection) {
            commonParams.addAlgorithm("PDC");
        }
        if (isUseFaceRestoration) {
            commonParams.addAlgorithm("FRT");
        }
        if (isUseBeautyShot) {
            commonParams.addAlgorithm("DEHAZE");
        }
        // CCT and ISO come from the preview result, not from the burst frames.
        float cct = VendorTagUtil.getWbColorTemperatureValue(mPreviewResult);
        int iso = mPreviewResult.get(CaptureResult.SENSOR_SENSITIVITY);
        commonParams.setCct(cct);
        commonParams.setIso(iso);
        commonParams.setIr(SettingCharacteristics.getIR(mPreviewResult));
        commonParams.setHdrStatus(1);
        commonParams.setPreviewRatio(SettingCharacteristics.
                calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
        // evScaleDiff[0] is recorded as over-exposure and evScaleDiff[1] as under-exposure.
        commonParams.setOverExp(evScaleDiff[0]);
        commonParams.setUnderExp(evScaleDiff[1]);
        commonParams.setLuxIndex(mCurrentLuxIndex);
        commonParams.setAiSceneInfo(lastMode);
        mModuleReference.getCameraDataTracking().trackingData("capture_info", commonParams.toString());
        // The burst requests come from HdrDetectionHelper. That builder receives the scene labels,
        // the baseline compensation, the task, the motion speed and the IR.
        return rawImageCapture.captureBurstEx(HdrDetectionHelper.buildRawHDRBurstCaptureRequest(
                        mPreviewRequestBuilder, task.getCameraType(), mPreviewResult, sceneLabel, mExpCompensationReal,
                        task, motionSpeed, ir, mModuleReference),
                captureCallback,
                onImageAvailableListener, previewShotCallback, handler, true);
    }

    /**
     * Maps lux, IR and the exposure ratios to a dehaze strength; -1 means no dehaze. Below lux 160
     * the tests run in order: over < 0.2 with under >= 0.15 gives 15, for example over 0.1 and
     * under 0.2. Otherwise over >= 0.15 with under <= 0.02 gives 45, for example over 0.3 and
     * under 0.01. Anything else gives 30. From 160 to 280, IR below 10 gives 15 or 37 by
     * over-exposure; IR of 10 or more keeps the default 15. Above 280 the result is -1.
     */
    private int checkDehazeLevel(float luxIndex, float[] evScaleDiff, float ir) {
        float overExp = evScaleDiff[0];
        float underExp = evScaleDiff[1];
        int diffDehaze = 15;
        if (luxIndex < 160) {
            if (overExp < 0.2f && underExp >= 0.15f) {
                diffDehaze = 15;
            } else if (overExp >= 0.15f && underExp <= 0.02f) {
                diffDehaze = 45;
            } else {
                diffDehaze = 30;
            }
        } else if (luxIndex <= 280) {
            if (ir < 10) {
                if (overExp < 0.2f) {
                    diffDehaze = 15;
                } else {
                    diffDehaze = 37;
                }
            }
        } else {
            diffDehaze = -1;
        }
        LogUtil.i(TAG, "checkDehazeLevel: " + diffDehaze);
        return diffDehaze;
    }

    /**
     * Handed to the RAW capture in onShutterButtonClick; every hook answers false.
     */
    private final ImageCapture.InterceptCaptureCallback mRawCaptureInterceptCallback
            = new ImageCapture.InterceptCaptureCallback() {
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

    /**
     * Returns each frame's compensation minus evComp. Negative entries are re-derived through
     * reCalcEV, with captureResult as the EV0 reference. The first frame must give a non-negative
     * value, because a negative entry reads the previous entry from evArray. The removal is
     * deferred until after the loop so indices stay aligned, and it mutates the caller's lists, so
     * the returned length always matches the trimmed captureResults and rawData.
     */
    private double[] calcTrueEvArray(int cameraId, int evComp, List<CaptureResult> captureResults, List<ImageBuffer> rawData, CaptureResult captureResult) {
        int captureSize = captureResults.size();
        List<Float> evArray = new ArrayList<>();
        int removeIndex = -1;
        for (int i = 0; i < captureSize; i++) {
            CaptureResult evResult = captureResults.get(i);
            Integer evResultInteger = evResult.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
            float calcEV = evResultInteger - evComp;
            if (calcEV < 0) {
                // lastEv is the last entry kept. After a skipped frame it is still the entry
                // before that frame.
                float lastEv = evArray.get(evArray.size() - 1);
                calcEV = reCalcEV(cameraId, evComp, captureResult, evResult, lastEv, calcEV);
                // On non-MTK, a negative frame within 3 units of the preceding negative entry is
                // treated as a repeat and skipped. Only the first such frame is skipped, so at most
                // one frame is removed.
                if (!ProductConfig.isMTK && removeIndex == -1 && lastEv < 0) {
                    boolean abs =
                            Math.abs(calcEV - lastEv) <= 3.0f;
                    if (abs) {
                        removeIndex = i;
                        continue;
                    }
                }
            }
            evArray.add(calcEV);
        }
        if (removeIndex != -1) {
            captureResults.remove(removeIndex);
            rawData.remove(removeIndex);
        }
        return evArray.stream().mapToDouble(v -> v).toArray();
    }

    /**
     * Returns the frame's EV relative to {@code evComp}, recalculated from the sensitivity ratio
     * to the EV0 frame in the limited-exposure cases.
     *
     * @return reCalc EV value
     */
    private float reCalcEV(int cameraId, int evComp, CaptureResult captureResultEV0, CaptureResult captureResultEVNegative6, float lastEv, float currentEv) {
        int evCurrent = captureResultEVNegative6.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION) - evComp;
        long expIndex = captureResultEVNegative6.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        float evSensorGain = SettingCharacteristics.getSensorGain(captureResultEVNegative6, cameraId);
        boolean isFirstBackCamera = Utils.isFirstBackCamera(cameraId);
        boolean isWideAngleCam = Utils.isWideAngleCam(cameraId);
        if ((ProductConfig.isMTK || (!isFirstBackCamera || expIndex != 69722)
                && (!isWideAngleCam || expIndex != 21110))
                || (evSensorGain != 1.0f && evSensorGain != 1.2f) || evCurrent >= 0) {
            if (!(lastEv < 0.0f) || !(evCurrent < 0.0f) || !(Math.abs(lastEv) - Math.abs(currentEv) < 0.0f)) {
                return evCurrent;
            }
        }
        float evZero = calcEvSensitivity(cameraId, captureResultEV0);
        float evNegative6 = calcEvSensitivity(cameraId, captureResultEVNegative6);
        // Example: EV0 sensitivity 8 and frame sensitivity 2 give log2(4) = 2, so the EV is -12.
        // Each halving of sensitivity counts as -6.
        final float calcEV = (float) (Math.log(evZero / evNegative6) / Math.log(2.0) * -6.0f);
        LogUtil.i(TAG, "evZeroSensitivity = " + evZero
                + "  evNegativeSensitivity = " + evNegative6 + "  calcEV = " + calcEV + "  beforeEV = " + lastEv
                + "    currentEv = " + currentEv);
        return calcEV;
    }

    /**
     * Multiplies sensor gain, ISP gain (total divided by sensor gain), shutter in milliseconds and
     * ADRC gain. Sensor gain cancels out, so the result equals total gain times shutter times
     * ADRC. Example: total 4, sensor 2, exposure 10,000,000 ns (10 ms), ADRC 1 gives 2 x 2 x 10 x
     * 1 = 40.
     */
    private float calcEvSensitivity(int cameraId, CaptureResult captureResult) {
        float evSensorGain = SettingCharacteristics.getSensorGain(captureResult, cameraId);
        float evTotalGain = SettingCharacteristics.getTotalGain(captureResult);
        float evIspGain = evTotalGain / evSensorGain;
        float evShutter = captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1000000.0f;
        float evAdrc = SettingCharacteristics.getAdrcGain(captureResult);
        LogUtil.i(TAG, "calcEvSensitivity , evSensorGain = " + evSensorGain
                + "  evTotalGain = " + evTotalGain + "  evIspGain = " + evIspGain
                + "  evShutter = " + evShutter + "  evAdrc = " + evAdrc);
        return evSensorGain * evIspGain * evShutter * evAdrc;
    }

    public CameraCharacteristics getCameraCharacteristics() {
        return mModuleReference.getSettingProxy().getCameraCharacteristics();
    }

    /**
     * The writer is closed at once. Releasing the offline resources and the native handles is
     * posted to CapturePostProcessingCenter rather than run on the caller's thread.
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
     * Clears only the busy flag; the in-flight task count is left unchanged, so isCapturing can
     * still report busy. It then posts message 10303 to the UI.
     */
    public void onPause() {
        mShooting = false;
        mOutputInterface.postMessageToUi(10303, null, -1, 0);
    }

    /**
     * Takes the newest image, copies it out as rotated and possibly mirrored NV21, and closes it
     * right away so the reader gets its buffer back. It then swaps the dimensions for 90 or 270
     * degrees (4000x3000 at 90 becomes 3000x4000), adds the watermark when enabled, encodes JPEG
     * at quality 95 and stores it. mModeImpl must be a PhotoMode for the final cast to work.
     */
    private void onCaptureFinish(ImageReader reader, TotalCaptureResult result) {
        if (reader != null) {
            Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            int dataWidth = image.getWidth();
            int dataHeight = image.getHeight();
            long dataTimestamp = image.getTimestamp();
            int rotation = mModeImpl.getCaptureOrientation();
            byte[] data = YuvUtils.getByteFromNV21Image(image, rotation, mModeImpl.isFrontCam()
                    && mModuleReference.getSettingProxy().isMirror());
            image.close();

            int orientationDataWidth;
            int orientationDataHeight;
            if (rotation == 90 || rotation == 270) {
                orientationDataWidth = dataHeight;
                orientationDataHeight = dataWidth;
            } else {
                orientationDataWidth = dataWidth;
                orientationDataHeight = dataHeight;
            }
            YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, orientationDataWidth,
                    orientationDataHeight, null);

            if (mModuleRequester.getWaterMarkStatus() > 0) {
                WaterMarkManager.addWaterMark(yuvImage);
            }
            ByteArrayOutputStream jpegOutStream = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, orientationDataWidth, orientationDataHeight),
                    95, jpegOutStream);
            data = jpegOutStream.toByteArray();
            JpegData jpeg_data = new JpegData(data, dataTimestamp, orientationDataWidth, orientationDataHeight);
            ((PhotoMode)mModeImpl).addPhotoAndExifToStorage(jpeg_data, result, mModuleRequester.getFilterId());
        }
    }

    /**
     * Busy while a burst is in flight, or while the in-flight task count is at or above the limit.
     */
    public boolean isCapturing() {
        return mShooting || mPostProcessCount.get() >= HDR_POST_PROCESS_LMT;
    }

    /**
     * Copies each face's bounds unchanged into [left, top, right, bottom] and into realFaces. Both
     * arrays need at least faces.length slots, and the returned count always equals faces.length.
     */
    protected int getNormalizedFaceRects(Face[] faces, int[][] faceRects, Rect[] realFaces) {
        int facesLength = faces.length;
        int facesIndex = 0;
        for (int i = 0; i < facesLength; i++) {
            int[] faceRect = new int[4];
            Rect singleFaceRect = faces[i].getBounds();
            faceRect[0] = singleFaceRect.left;
            faceRect[1] = singleFaceRect.top;
            faceRect[2] = singleFaceRect.right;
            faceRect[3] = singleFaceRect.bottom;
            faceRects[facesIndex] = faceRect;
            realFaces[facesIndex] = singleFaceRect;
            facesIndex++;
        }
        return facesIndex;
    }

    /**
     * Runs on the post-processing path once the task holds all frames. It adds each RAW frame with
     * its metadata to the native engine in index order, then merges them on the last frame. In the
     * offline configuration it also reprocesses the merge into an output image. It replaces the
     * task's images and results with that single output image and the EV0 result. rawData must not
     * be empty, because the engine is sized from its first frame.
     */
    private void ProcessData(TotalCaptureResult mPreviewResult, int cameraId, int inputWidth, int inputHeight,
                             int outputWidth, int outputHeight, int mCaptureOrientation, int displayRotation,
                             boolean mMirror, PostProcessTask postProcessTask,
                             int mExpCompensationReal, float ir, double motionSpeed) {
        LogUtil.d(TAG, "ProcessData , start process data touchEvValue" +
                " = " + mExpCompensationReal);
        boolean isWideCam = Utils.isWideAngleCam(cameraId);
        // A wide-angle camera is never treated as front-facing.
        boolean isFront = !isWideCam && Utils.isFrontCamera(cameraId);
        int rawFormat = RawFormat.getRawFormatByCameraId(cameraId);
        List<CaptureResult> captureResults = postProcessTask.getCaptureResults();
        List<ImageBuffer> rawData = postProcessTask.getImages();
        Face[] tmpFaces = null;
        // Returns the cached engine handle for this camera type, rebuilding it only when the size
        // changed or no handle exists.
        long mHalHandle = init(rawData.get(0).getImageRef().getWidth(), rawData.get(0).getImageRef().getHeight(), isFront, isWideCam);
        // EV0 result used for the offline reprocess, replaced by the ZSL EV0 frame when present
        CaptureResult captureResult = captureResults.get(0);
        // Must run before the loop: it can drop one frame from both lists, and its length sets how
        // many frames are fed.
        final double[] evConvArray = calcTrueEvArray(cameraId, mExpCompensationReal, captureResults, rawData, captureResult);
        int size = evConvArray.length;
        for (int i = 0; i < size; ++i) {
            ImageBuffer singleDataBuffer = rawData.get(i);
            CaptureResult captureResult1 = captureResults.get(i);
            // A missing frame or result stops feeding, which also skips the merge, since the merge
            // runs only at the last index.
            if (captureResult1 == null || singleDataBuffer == null) {
                LogUtil.w(TAG, "captureResult or rawData is null");
                break;
            }

            boolean isZeroZSL = captureResult1.get(CaptureResult.CONTROL_ENABLE_ZSL);
            double sensorEvValue = evConvArray[i];
            // A ZSL frame at EV 0 becomes the reference result that the offline reprocess uses.
            if (sensorEvValue == 0.0 && isZeroZSL) {
                captureResult = captureResult1;
            }
            // SENSOR_EXPOSURE_TIME is in nanoseconds; dividing by 1e6 gives milliseconds.
            float shutter = captureResult1.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1000000.0f;
            float adrcGain = SettingCharacteristics.getAdrcGain(captureResult1);
            float fTotalGain, sensorGain, ispGain, darkboostGain;
            fTotalGain = SettingCharacteristics.getTotalGain(captureResult1);
            sensorGain = SettingCharacteristics.getSensorGain(captureResult1, cameraId);
            ispGain = SettingCharacteristics.getIspGain(captureResult1);
            float totalGain = sensorGain * ispGain;
            final float[] sensitivitys = SettingCharacteristics.getAECsensitivity(captureResult1);
            darkboostGain = SettingCharacteristics.getDarkBoostGain(captureResult1);
            float awb_colorTmp = VendorTagUtil.getWbColorTemperatureValue(captureResult1);
            float mCurrentLuxIndex = SettingCharacteristics.getLuxIndex(captureResult1);
            long expIndex = captureResult1.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            // Example: total gain 1.0 and ADRC gain 1.5 give 1.0 x 1.5 x 100 = 150, truncated to
            // an int.
            int drc_gain = (int) (totalGain * adrcGain * 100);
            LogUtil.i(TAG, "ProcessData: totalGain=" + totalGain + ", shutter=" + shutter
                    + ", ev=" + sensorEvValue
                    + "   mPreviewResult adrcGain = " + adrcGain
                    + "   sensitivitys = " + Arrays.toString(sensitivitys)
                    + "    darkBoostGain = " + darkboostGain
                    + "    totalGain1 = " + fTotalGain
                    + "     expIndex = " + expIndex
                    + "    luxIndex = " + mCurrentLuxIndex
                    + "   cameraId = " + cameraId + "   ZSL = " + isZeroZSL);
            // On non-MTK, a non-ZSL EV0 frame with unity gains on a listed camera and exposure
            // time, above the lux threshold, is replaced by frame 0's buffer and metadata. The
            // index i and the EV stay those of the current frame, so the engine receives frame 0's
            // data at this position. In this branch ISP gain is total divided by sensor gain, not
            // the vendor ISP value.
            if (!ProductConfig.isMTK
                    && (sensorEvValue == 0.0 && !isZeroZSL
                    && totalGain == 1.0f && sensorGain == 1.0f)) {
                if ((Utils.isFirstBackCamera(cameraId) && expIndex == 69722 && mCurrentLuxIndex > 50)
                        || (Utils.isWideAngleCam(cameraId) && expIndex == 21110 && mCurrentLuxIndex > 120)) {
                    singleDataBuffer = rawData.get(0);
                    captureResult1 = captureResults.get(0);
                    shutter = captureResult1.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1000000.0f;
                    adrcGain = SettingCharacteristics.getAdrcGain(captureResult1);
                    fTotalGain = SettingCharacteristics.getTotalGain(captureResult1);
                    sensorGain = SettingCharacteristics.getSensorGain(captureResult1, cameraId);
                    ispGain = fTotalGain / sensorGain;
                    totalGain = sensorGain * ispGain;
                    SettingCharacteristics.getAECsensitivity(captureResult1);
                    darkboostGain = SettingCharacteristics.getDarkBoostGain(captureResult1);
                    awb_colorTmp = VendorTagUtil.getWbColorTemperatureValue(captureResult1);
                    mCurrentLuxIndex = SettingCharacteristics.getLuxIndex(captureResult1);
                    expIndex = captureResult1.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                    LogUtil.e(TAG, "ProcessData, Latest ev0 raw is dark, using the first ev0 raw");
                    drc_gain = (int) (totalGain * adrcGain * 100);
                }
            }
            final int jpegOrientation = captureResult1.get(CaptureResult.JPEG_ORIENTATION);
            Face[] faces = captureResult1.get(CaptureResult.STATISTICS_FACES);
            // A frame that reports no faces reuses the last non-empty face set, so one empty frame
            // does not drop face handling.
            if (tmpFaces != null && faces.length <= 0 && tmpFaces.length > 0) {
                LogUtil.d(TAG, "ProcessData reset faces value = " + Arrays.toString(tmpFaces));
                faces = tmpFaces;
            }
            int[][] faceRect = new int[faces.length][4];
            Rect[] realFaces = new Rect[faces.length];
            int nFaceNum = getNormalizedFaceRects(faces, faceRect, realFaces);
            if (nFaceNum > 0) {
                tmpFaces = faces;
            }
            // For back cameras the dark-boost gain is capped: with faces, at 1.0; without faces,
            // at 1.3 up to the lower lux bound and at 1.0 from the upper bound. Between the bounds
            // the cap falls linearly; for the main camera at lux 195, 1.3 - 15 x 0.3 / 30 = 1.15.
            if (!isFront) {
                if (nFaceNum == 0) {
                    int luxIndexMin = isWideCam ? 270 : 180;
                    int luxIndexMax = isWideCam ? 300 : 210;
                    float calcDarkBoostGain;
                    if (mCurrentLuxIndex <= luxIndexMin) {
                        darkboostGain = Math.min(darkboostGain, 1.3f);
                    } else if (mCurrentLuxIndex >= luxIndexMax) {
                        darkboostGain = Math.min(darkboostGain, 1.0f);
                    } else {
                        calcDarkBoostGain = 1.3f - (mCurrentLuxIndex - luxIndexMin) * 0.3f / (luxIndexMax - luxIndexMin);
                        darkboostGain = Math.min(darkboostGain, calcDarkBoostGain);
                        LogUtil.i(TAG, "ProcessData: calcDarkBoostGain = "
                                + calcDarkBoostGain + "  luxIndex = " + mCurrentLuxIndex);
                    }
                } else {
                    darkboostGain = Math.min(darkboostGain, 1.0f);
                }
                LogUtil.i(TAG, "darkBoostGain = " + darkboostGain);
            }

            final Integer whiteLevel = captureResult1.get(CaptureResult.SENSOR_DYNAMIC_WHITE_LEVEL);
            // A missing dynamic white level is passed as 0. The black level is fixed at 64 for all
            // four channels.
            float calcWhiteLevel = whiteLevel == null ? 0 : whiteLevel;
            float calcBlackLevel = 64.0f;
            float[] blackLevel = new float[]{calcBlackLevel, calcBlackLevel, calcBlackLevel, calcBlackLevel};
            float[] awbGain = new float[3];
            awbGain[0] = SettingCharacteristics.getAWBRGain(captureResult1);
            awbGain[1] = SettingCharacteristics.getAWBGGain(captureResult1);
            awbGain[2] = SettingCharacteristics.getAWBBGain(captureResult1);
            LogUtil.i(TAG, "ProcessData: blackLevel = " + Arrays.toString(blackLevel) + "    bEnableLSC = " + 1);
            // Four planes, red, green-even, green-odd and blue, each holding rows times columns
            // gains.
            float[][] lscGainData = new float[4][0];
            final LensShadingMap shadingMap = captureResult1.get(CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP);
            final int rxc = shadingMap.getRowCount();
            final int gc = shadingMap.getColumnCount();
            final int shadingMapSize = shadingMap.getGainFactorCount();
            lscGainData[0] = new float[rxc * gc];
            lscGainData[1] = new float[rxc * gc];
            lscGainData[2] = new float[rxc * gc];
            lscGainData[3] = new float[rxc * gc];

            // CCM and gamma come from the preview result, so every frame gets the same values.
            // They stay all zero when there is no preview result.
            final float[] ccmFloat = new float[9];
            final float[] gammaFloat = new float[257];
            if (mPreviewResult != null) {
                final Rational[] ccmArray = SettingCharacteristics.getCCM(mPreviewResult);
                if (ccmArray.length > 0) {
                    for (int j = 0; j < ccmArray.length; j++) {
                        ccmFloat[j] = ccmArray[j].floatValue();
                    }
                }
                byte[] gammas = new byte[0];
                try {
                    gammas = SettingCharacteristics.getGAMMA(mPreviewResult);
                } catch (Exception e) {
                    LogUtil.e(TAG, "ProcessData: e", e);
                }
                if (gammas != null && gammas.length > 0) {
                    int index = 0;
                    // The gamma values start at byte 12 and take 4 bytes each, read little-endian
                    // through bytes2int. Example: bytes 0x10 0x02 0x00 0x00 give 528.
                    for (int j = 12; j < gammas.length; j += 4) {
                        byte[] temp = new byte[]{gammas[j], gammas[j + 1], gammas[j + 2], gammas[j + 3]};
                        gammaFloat[index++] = bytes2int(temp);
                    }
                }
            }
            LogUtil.i(TAG, "ProcessData: rxc=" + gc + "x" + rxc + ", gc=" + shadingMapSize + "   ccmFloat = " + Arrays.toString(ccmFloat));
            boolean bCaptureOutdoor;
            // IR of 10 or more marks the capture as outdoor, the same threshold checkDehazeLevel
            // uses.
            if (ir >= 10.0f) {
                bCaptureOutdoor = true;
            } else {
                bCaptureOutdoor = false;
            }
            int counts = 0;
            // Fills row-major: row j and column k land at index j * columns + k.
            // getGainFactorVector takes the column first.
            for (int j = 0; j < rxc; j++) {
                for (int k = 0; k < gc; k++) {
                    RggbChannelVector rggbChannelVector = shadingMap.getGainFactorVector(k, j);
                    lscGainData[0][counts] = rggbChannelVector.getRed();
                    lscGainData[1][counts] = rggbChannelVector.getGreenEven();
                    lscGainData[2][counts] = rggbChannelVector.getGreenOdd();
                    lscGainData[3][counts] = rggbChannelVector.getBlue();
                    ++counts;
                }
            }
            LogUtil.i(TAG, "RawHDRUtil.addInputImage ++");
            // The HardwareBuffer's native pointer is read by reflection to get a file descriptor.
            // A graphic buffer handle is also fetched on non-MTK; on MTK the handle stays 0.
            final Long nativeObject = (Long) ApiHelper.getDeclaredField("android.hardware.HardwareBuffer", "mNativeObject", singleDataBuffer.getImageRef().get().getHardwareBuffer());
            int tBufFd = OfflinePostProc.getHardwareBufferFD(nativeObject);
            long tbHandler = 0;
            if (!ProductConfig.isMTK) {
                tbHandler = OfflinePostProc.getGraphicBuffer(nativeObject.longValue());
            }
            LogUtil.i(TAG, "RawData width :" + singleDataBuffer.getWidth() + ", height :" + singleDataBuffer.getHeight()
                    + "   motionSpeed = " + motionSpeed);
            // Frames go in with their index i and the total count size. A motion speed above 4 is
            // passed as a motion flag.
            RawHDRUtil.addInputImage(tbHandler, tBufFd, singleDataBuffer.getImageRef().get().getHardwareBuffer(), singleDataBuffer.getByteBuffers()[0],
                    singleDataBuffer.getWidth(), singleDataBuffer.getHeight(), i, (float) sensorEvValue, true, isWideCam, calcWhiteLevel,
                    blackLevel, ccmFloat, gammaFloat, awbGain, shutter, sensorGain, ispGain, awb_colorTmp, darkboostGain, totalGain, mCurrentLuxIndex,
                    expIndex, adrcGain, 1, rxc * gc, lscGainData, isFront, rawFormat, size, nFaceNum,
                    jpegOrientation, faceRect, displayRotation, drc_gain, bCaptureOutdoor, motionSpeed > 4, mHalHandle);
            LogUtil.i(TAG, "RawHDRUtil.addInputImage --");
            LogUtil.d(TAG, "end process data:" + i);
            // After the last frame is added, the merge runs.
            if (i == size - 1) {
                postProcessTask.getMakerNote().put("ID", String.valueOf(cameraId));
                float zoomRatio = mModuleReference.getFeatureManager().getZoomRatio();
                if (mInSensorZoomStatus == 1) {
                    LogUtil.i(TAG, "ProcessData: zoomRatio = " + zoomRatio / 2.0f);
                }

                // Filled by processImageCorrectly with the algorithm's output crop as [left, top,
                // right, bottom], which the offline step reads.
                int[] outputRegion = new int[4];

                final long[] gtm = SettingCharacteristics.getGTM(mPreviewResult);
                LogUtil.i(TAG, "ProcessData: gtm = " + Arrays.toString(gtm));
                LogUtil.d(TAG, "RawHDRUtil.ProcessImage ++ inWidth = " + inputWidth + "   inHeight = " + inputHeight
                        + "   outWidth = " + outputWidth + "   outHeight = " + outputHeight);

                // The merge target matches the last frame's size: a P010 image with Y, U and V
                // planes on non-MTK, a RAW image on MTK where only plane 0 is passed.
                Image yuvImage;
                if (!ProductConfig.isMTK) {
                    yuvImage = OfflinePostProc.dequeueP010InputImage(singleDataBuffer.getWidth(), singleDataBuffer.getHeight());
                } else {
                    yuvImage = OfflinePostProc.dequeueRawInputImage(singleDataBuffer.getWidth(), singleDataBuffer.getHeight());
                }
                ByteBuffer mYbuffer = yuvImage.getPlanes()[0].getBuffer();
                int mYrowStride = yuvImage.getPlanes()[0].getRowStride();
                ByteBuffer mVbuffer = null;
                int mVrowStride = 0;
                ByteBuffer mUbuffer = null;
                int mUrowStride = 0;
                if (!ProductConfig.isMTK) {
                    mVbuffer = yuvImage.getPlanes()[2].getBuffer();
                    mVrowStride = yuvImage.getPlanes()[2].getRowStride();
                    mUbuffer = yuvImage.getPlanes()[1].getBuffer();
                    mUrowStride = yuvImage.getPlanes()[1].getRowStride();
                }
                Long nativeObjectOfImage = (Long) ApiHelper.getDeclaredField("android.hardware.HardwareBuffer", "mNativeObject", yuvImage.getHardwareBuffer());
                int dstBufFd = OfflinePostProc.getHardwareBufferFD(nativeObjectOfImage);
                LogUtil.i(TAG, "ProcessData: isOutDoor = " + bCaptureOutdoor + "   ir = " + ir + "  dstBufferFd = " + dstBufFd);
                RawHDRUtil.processImageCorrectly(dstBufFd, yuvImage.getHardwareBuffer(), yuvImage.getWidth(), yuvImage.getHeight(), size, gtm, isFront, nFaceNum, faceRect, displayRotation, ccmFloat, gammaFloat, mYbuffer, mYrowStride, mVbuffer, mVrowStride, mUbuffer, mUrowStride, outputRegion, bCaptureOutdoor, motionSpeed > 4, mHalHandle);

                LogUtil.d(TAG, "RawHDRUtil.ProcessImage --");
                // The inputs are closed and both lists emptied once merged. captureResult still
                // refers to the chosen EV0 result, so it can be added back after the reprocess.
                rawData.forEach(ImageBuffer::close);
                rawData.clear();
                captureResults.clear();
                if (ProductConfig.isSupportOffline) {
                    Image pendingOut = null;
                    try {
                        LogUtil.i(TAG, "doProcessOffline+++ outWidth = " + outputWidth + "    outHeight = " + outputHeight);
                        // The output image is sized to the requested picture size, not the input.
                        Image outputImage = OfflinePostProc.dequeueYuvInputImage(outputWidth, outputHeight);
                        pendingOut = outputImage;
                        int outLeft = outputRegion[0];
                        int outTop = outputRegion[1];
                        int outRight = outputRegion[2];
                        int outBottom = outputRegion[3];
                        android.graphics.Rect outCropRegion = new android.graphics.Rect(outLeft, outTop, outRight, outBottom);
                        android.graphics.Rect afZoomRect = captureResult1.getRequest().get(CaptureRequest.SCALER_CROP_REGION);
                        LogUtil.i(TAG, "reprocess: algo outCropRegion=" + outCropRegion);
                        // The algorithm crop is intersected with the request's crop region.
                        // Rect.intersect leaves the crop unchanged when the two do not overlap.
                        if (afZoomRect != null) {
                            LogUtil.i(TAG, "reprocess: zoom outCropRegion=" + afZoomRect);
                            outCropRegion.intersect(afZoomRect);
                        }
                        LogUtil.i(TAG, "ProcessData: in wxh=" + inputWidth + "x" + inputHeight
                                + ",out wxh=" + outputWidth + "x" + outputHeight);
                        LogUtil.i(TAG, "reprocess: final outCropRegion=" + outCropRegion);
                        // Every coordinate is doubled, for example (100, 50, 2100, 1550) becomes
                        // (200, 100, 4200, 3100).
                        outCropRegion.left *= 2;
                        outCropRegion.top *= 2;
                        outCropRegion.right *= 2;
                        outCropRegion.bottom *= 2;
                        Map parameters = new HashMap<>();
                        parameters.put(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal());
                        parameters.put(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID, cameraId);
                        parameters.put(CaptureRequest.SCALER_CROP_REGION, outCropRegion);
                        parameters.put(SettingCharacteristics.NT_TMC_DATA_REQUEST, captureResult1.get(SettingCharacteristics.NT_TMC_DATA_RESULT));
                        parameters.put(SettingCharacteristics.QTI_CHI_ENABLE_ADRC_PATH_REQUEST, 0);
                        // Reprocesses with the EV0 result picked earlier, which must be a
                        // TotalCaptureResult; otherwise the cast throws into the catch below.
                        LogUtil.i(TAG, "ProcessData: doProcessOffline = " + OfflinePostProc.doProcessOffline(yuvImage,
                                outputImage, (TotalCaptureResult) captureResult, 4, parameters));
                        yuvImage.close();
                        ImageBuffer output = new ImageBuffer(outputImage);
                        output.setRotation(mCaptureOrientation);
                        output.setMirror(mMirror);
                        // After the output is added the task owns it, so pendingOut is cleared and
                        // the catch will not close it.
                        postProcessTask.addImage(output);
                        pendingOut = null;
                        postProcessTask.addCaptureResults(captureResult);
                        LogUtil.d(TAG, "doProcessOffline---");
                    } catch (Exception exception) {
                        mShooting = false;
                        if (pendingOut != null) {
                            pendingOut.close();
                        }
                        yuvImage.close();
                        LogUtil.e(TAG, "doProcessOffline failed", exception);
                    }
                } else {
                    yuvImage.close();
                }
            }
        }
    }

    /**
     * Assembles a little-endian int: bytes[0] is the lowest byte. The masks stop sign extension of
     * negative bytes. Example: {0x01, 0x02, 0x00, 0x00} gives 0x0201 = 513. Needs at least four
     * bytes.
     */
    public int bytes2int(byte[] bytes) {
        int addr = bytes[0] & 0xFF;
        addr |= ((bytes[1] << 8) & 0xFF00);
        addr |= ((bytes[2] << 16) & 0xFF0000);
        addr |= ((bytes[3] << 24) & 0xFF000000);
        return addr;
    }

    /**
     * Always returns null; no input configuration is built.
     */
    public InputConfiguration configInputStream(Size mPreviewSize, Size mCaptureSize, CaptureRequest.Builder builder) {
        return null;
    }

    /**
     * Both camera types share one recorded size, so switching types rebuilds twice. Example: with
     * a back handle at 4000x3000, a front shot at 3264x2448 frees both handles and creates the
     * front one. The next back shot finds its handle at 0 and rebuilds, which frees the front
     * handle again.
     */
    public long init(int width, int height, boolean isFront, boolean isWideCam) {
        if (isFront) {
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
                mMainHDRHandler = RawHDRUtil.nativeInit(true, isWideCam, width, height);
                LogUtil.d(TAG, "init: mMainHDRHandler = " + mMainHDRHandler);
            }
        }
        return isFront ? mMainHDRFrontHandler : mMainHDRHandler;
    }

    /**
     * Frees each non-zero handle and resets it to 0, so calling this again is harmless and init
     * will rebuild later.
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

/*
 * Runs a super-resolution capture. A shutter press fires a burst of YUV frames plus one tuning
 * image, collects the frames and their capture results into a PostProcessTask, and hands the task
 * to the shared post-processing center once the task reports its data ready. On the center,
 * doSRAlgo feeds every frame to SuperResolutionUtil and writes the fused result into a reprocess
 * image sized by configOutputStream. doReprocess then sends that image through offline processing,
 * leaving one output frame in the task. mShooting and a static count of outstanding tasks drive
 * isCapturing, which gates new presses, and release tears the algorithm down through the center.
 */
package com.taltato.camera.mode;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.location.Location;
import android.media.Image;
import android.os.SystemProperties;
import android.util.Size;
import android.util.SizeF;

import com.taltato.algolib.offlineproc.OfflinePostProc;
import com.taltato.algolib.superresolution.SuperResolutionUtil;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.captureUtil.PostProcessTask;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.glcontext.glrender.PreviewShotCallback;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.common.utils.VendorTagUtil;
import com.taltato.yuvutils.YuvUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class SRModeHelper {
    /**
     * Read once when the class loads. When true, both the fused reprocess image and the offline
     * output are written as NV21 files under the activity cache directory's SRAP/yuv folder.
     */
    private final static boolean REPROCESS_DUMP = SystemProperties.getBoolean("com.taltato.sryuv.reprocess.dump",false);
    private final static String TAG = "SRModeHelper";

    private final IModuleReference mModuleReference;
    private final IModuleRequester mModuleRequester;
    private final AbstractModeImpl mModeImpl;

    private int mCaptureWidth;
    private int mCaptureHeight;
    /**
     * Set by the first doSRAlgo and cleared by release, both run through the post-processing
     * center, so the library is initialised once per init/release cycle.
     */
    private boolean mAlgoInit;

    /**
     * Static, so it counts tasks across every helper instance. It is incremented when a task is
     * posted, and decremented in onEnd or when offline processing fails; isCapturing refuses new
     * shots at three or more.
     */
    private final static AtomicInteger sPostProcessCount = new AtomicInteger();
    /**
     * True from the moment a burst is issued until a task is posted or a request fails. It is
     * written from capture callbacks and read by isCapturing, hence volatile.
     */
    private volatile boolean mShooting = false;

    public SRModeHelper(IModuleReference reference, IModuleRequester requester, AbstractModeImpl mode) {
        this.mModuleReference = reference;
        this.mModuleRequester = requester;
        this.mModeImpl = mode;
    }

    /**
     * Records the capture size used for the reprocess input image.
     */
    public void configOutputStream(SurfaceTexture surfaceTexture, Size previewSize,
                                   Size operationSize, CaptureRequest.Builder requestBuilder,
                                   List<OutputConfiguration> oc) {
        // Only the operation size is kept. doSRAlgo dequeues its reprocess image at this size, so
        // this has to run before the first shutter press or the width and height stay 0.
        mCaptureWidth = operationSize.getWidth();
        mCaptureHeight = operationSize.getHeight();
    }

    public boolean onShutterButtonClick(ImageCapture imageCapture, TotalCaptureResult result,
                                        CaptureRequest.Builder requestBuilder) {

        // A fresh random session id per press identifies the task in the onStart and onEnd logs.
        String sessionId = UUID.randomUUID().toString();
        int filterId = mModuleRequester.getFilterId();
        //record orientation
        SettingContextOutInterface settingProxy = mModuleReference.getSettingProxy();
        int rotation = settingProxy.getCaptureOrientation();
        boolean needMirror = mModeImpl.isFrontCam() && settingProxy.isMirror();
        int displayOrientation = settingProxy.getDisplayOrientation();
        Location location = settingProxy.getCurLocation();

        // When the result gives a negative recommended id, the current camera id picks the
        // characteristics instead. The active array rect read from them also sets the burst's crop
        // region.
        int recommendMasterCameraId = SettingCharacteristics.getRecommendMasterCameraId(result);
        int cameraId = settingProxy.getCameraId();
        CameraCharacteristics characteristics = settingProxy.getCameraCharacteristics(
                recommendMasterCameraId >= 0 ? recommendMasterCameraId : cameraId);
        Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        SizeF sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);

        PostProcessTask postProcessTask = new PostProcessTask(mModuleReference, sessionId, rotation,
                needMirror, filterId, 8,8);
        postProcessTask.setNeedTuningImage(true);
        postProcessTask.setLocation(location);
        postProcessTask.setSensorRect(rect);
        postProcessTask.setSensorPhysicalSize(sensorSize);
        postProcessTask.setWaterMarkStatus(mModuleRequester.getWaterMarkStatus());

        // Single-element arrays let the lambdas and anonymous callbacks below write these values,
        // because captured locals must be effectively final.
        final Bitmap[] quickThumb = new Bitmap[1];
        // Set once any burst request fails; frames that arrive afterwards are closed at once.
        final boolean[] captureFailed = new boolean[1];

        PreviewShotCallback previewShotCallback = null;
        // Only with offline support is a preview frame grabbed for the task and SHOT2SEE added.
        // onProgress treats SHOT2SEE as the thumbnail step.
        if (ProductConfig.isSupportOffline) {
            // The preview frame is flipped only for a front camera whose photo is not mirrored.
            // For example, a front camera with the mirror setting off gives needMirror false, so
            // mirrored is true.
            boolean mirrored = mModeImpl.isFrontCam() && !needMirror;
            previewShotCallback = new PreviewShotCallback(displayOrientation, 1f,
                    mirrored, false) {
                @Override
                public void onOneShotPreviewFrameData(ByteBuffer data, int width, int height) {
                    // A null buffer is skipped, so the task gets no preview image from that shot.
                    if (data != null) {
                        ImageBuffer imageBuffer = new ImageBuffer(42, width, height);
                        imageBuffer.setByteBuffers(new ByteBuffer[]{data});
                        postProcessTask.addPreviewImage(imageBuffer);
                    }
                }
            };
            postProcessTask.addTask(CapturePostProcessingCenter.SHOT2SEE);
        }

        ImageCapture.OnImageAvailableListener tuningImageListener = (imageReaderReference, mirror) -> {
            LogUtil.i(TAG, "tuning Image onImageAvailable");
            // acquireLatestImage drops any older tuning frames. Only the first burst request
            // targets the tuning surface, so one image is expected.
            ImageReaderReference.ImageReference tuningImageRef = imageReaderReference.acquireLatestImage();

            if (tuningImageRef != null) {
                if (captureFailed[0]) {
                    new ImageBuffer(tuningImageRef).close();
                    return;
                }
                postProcessTask.setTuningImage(new ImageBuffer(tuningImageRef));
                // The tuning image, a YUV frame or a capture result can each be the last piece to
                // arrive. All three callbacks therefore run the same readiness check, and the one
                // that finds the task complete posts it, bumps the counter and clears mShooting.
                if (postProcessTask.isDataReady()) {
                    mShooting = false;
                    LogUtil.d(TAG, "PROCESS_LMT: send process count:"+ sPostProcessCount.incrementAndGet());
                    CapturePostProcessingCenter.getInstance().postTask(postProcessTask);
                }
            }

        };
        //addImage&addCaptureResults and see if data is ready
        CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                super.onCaptureFailed(session, request, failure);
                // Clears the busy flag so isCapturing does not stay blocked. No task is posted and
                // the counter is not touched; frames collected so far are closed.
                mShooting = false;
                // The flag makes the cleanup run only for the first failed request of the burst;
                // later failures just clear mShooting again.
                if (!captureFailed[0]) {
                    captureFailed[0] = true;
                    postProcessTask.getImages().forEach(ImageBuffer::close);
                    postProcessTask.getImages().clear();
                    if (postProcessTask.getTuningImage() != null) {
                        postProcessTask.getTuningImage().close();
                    }
                }
            }

            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                // Results are appended in arrival order. doSRAlgo pairs result i with image i, so
                // both lists must line up by index.
                postProcessTask.addCaptureResults(result);
                if (postProcessTask.isDataReady()) {
                    mShooting = false;
                    LogUtil.d(TAG, "PROCESS_LMT: send process count:"+ sPostProcessCount.incrementAndGet());
                    CapturePostProcessingCenter.getInstance().postTask(postProcessTask);
                }
            }
        };

        ImageCapture.OnImageAvailableListener yuvImageListener = (imageReaderReference, mirrored) -> {
            // Unlike the tuning listener, this takes frames one at a time, so no burst frame is
            // dropped.
            ImageReaderReference.ImageReference image = imageReaderReference.acquireNextImage();
            LogUtil.i(TAG, "yuv image onImageAvailable");
            if (image != null) {
                if (captureFailed[0]) {
                    new ImageBuffer(image).close();
                    return;
                }
                postProcessTask.addImage(new ImageBuffer(image));
                if (postProcessTask.isDataReady()) {
                    LogUtil.d(TAG, "PROCESS_LMT: send process count:"+ sPostProcessCount.incrementAndGet());
                    mShooting = false;
                    CapturePostProcessingCenter.getInstance().postTask(postProcessTask);
                }
            }
        };

        // Sub-tasks are added in the order SHOT2SEE (offline only), CALLBACK, YUV2JPEG. onProgress
        // matches entries by their index in getSubTasks.
        postProcessTask.addTask(CapturePostProcessingCenter.CALLBACK);
        postProcessTask.setPostProcessCallback(new CapturePostProcessingCenter.PostProcessCallback() {
            @Override
            public void onStart(PostProcessTask task) {
                LogUtil.i(TAG, "onStart: " + task.getSessionId());
            }

            @Override
            public void onProgress(PostProcessTask task, int index, int total) {
                // A thumbnail is read only when the step just reported is SHOT2SEE. A null thumb
                // skips adding the preview to storage.
                if (task.getSubTasks().get(index) == CapturePostProcessingCenter.SHOT2SEE) {
                    quickThumb[0] = task.getThumb();
                    if (quickThumb[0] != null) {
                        mModeImpl.addPreviewToStorage(task);
                    }
                }
            }

            @Override
            public void run() {
                // run() gets no task argument, so it works on the captured postProcessTask, which
                // is the task this callback is set on.
                doSRAlgo(postProcessTask);
            }

            @Override
            public void onEnd(PostProcessTask task) {
                LogUtil.i(TAG, "onEnd: " + task.getSessionId());
                // Storage is updated before the buffers are released. Closing the images and the
                // tuning image returns reader buffers, and the decrement here lets isCapturing
                // accept presses again.
                mModeImpl.updatePhotoToStorage(task);

                List<ImageBuffer> imageBuffers = task.getImages();
                imageBuffers.forEach(ImageBuffer::close);
                imageBuffers.clear();

                if (task.getTuningImage() != null){
                    task.getTuningImage().close();
                }

                task.getCaptureResults().clear();
                LogUtil.d(TAG, "PROCESS_LMT: complete process count:"+ sPostProcessCount.decrementAndGet());
            }
        });

        // collect info
        CaptureDataTrackingInfo info = new CaptureDataTrackingInfo();
        info.setModeId(mModeImpl.getModeId());
        info.setCameraId(mModuleRequester.getCameraId());
        info.setFilterId(filterId);
        info.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
        info.setFlashMode(settingProxy.getPreferenceValueFromKey("pref_camera_flashmode_key"));
        info.setWaterMarkStatus(mModuleRequester.getWaterMarkStatus());

        // The tracking data is built from the result passed to onShutterButtonClick, not from the
        // burst frames. ISO falls back to 0 when that result lacks it.
        info.addAlgorithm("YUVSR");
        float cct = VendorTagUtil.getWbColorTemperatureValue(result);
        int iso = SettingCharacteristics.tryGet(result, CaptureResult.SENSOR_SENSITIVITY, 0);
        info.setCct(cct);
        info.setIso(iso);
        info.setIr(SettingCharacteristics.getIR(result));
        info.setPreviewRatio(SettingCharacteristics.calculateRatio(settingProxy.getPreviewSize()));
        info.setLuxIndex(SettingCharacteristics.getLuxIndex(result));

        mModuleReference.getCameraDataTracking().trackingData("capture_info", info.toString());

        // Added after CALLBACK, so the task's image list at that stage is whatever doReprocess
        // leaves: a single output frame when offline processing succeeds.
        postProcessTask.addTask(CapturePostProcessingCenter.YUV2JPEG);

        // Set just before the burst is issued, so isCapturing blocks a second press until a task
        // is posted or a request fails. The method returns whatever captureBurstEx reports.
        mShooting = true;
        return imageCapture.captureBurstEx(buildSRBurstCaptureRequest(rect, requestBuilder,
                        imageCapture, result), captureCallback, yuvImageListener, previewShotCallback,
                mModuleReference.getHandler(), false, 0, tuningImageListener);

    }

    /**
     * if progress is busy, do not allow to capture anymore
     */
    public boolean isCapturing() {
        // Example: no burst running and three tasks posted but not yet ended gives 3 >= 3, so this
        // returns true until one onEnd decrements the count.
        return mShooting || sPostProcessCount.get() >= 3;
    }

    private void doSRAlgo(PostProcessTask postProcessTask) {
        LogUtil.d(TAG, "doSRAlgo E");
        // The library is sized from the first task's image size. Later tasks reuse that setup
        // until release clears the flag.
        if (!mAlgoInit) {
            LogUtil.d(TAG, "doSRAlgo init E");

            SuperResolutionUtil.init(postProcessTask.getImageSize());
            LogUtil.d(TAG, "doSRAlgo init X");
            mAlgoInit = true;
        }

        // Every frame goes to the library with metadata built from the capture result at the same
        // index. The Y, U and V buffers are passed with only the Y and U row strides, so the V
        // plane gets no stride of its own.
        for (int i = 0; i < postProcessTask.getImages().size(); i++) {
            SuperResolutionUtil.SRMetaInfo srmetaInfo = SuperResolutionUtil.generateMetaData((TotalCaptureResult) postProcessTask.getCaptureResults().get(i), i);
            ImageBuffer imageBuffer = postProcessTask.getImages().get(i);
            LogUtil.d(TAG, "doSRAlgo setInputImg E");
            SuperResolutionUtil.setInputImg(imageBuffer.getByteBuffers()[0],
                    imageBuffer.getByteBuffers()[1],
                    imageBuffer.getByteBuffers()[2],
                    imageBuffer.getRowStride()[0],
                    imageBuffer.getRowStride()[1],
                    imageBuffer.getWidth(),
                    imageBuffer.getHeight(), srmetaInfo);
            LogUtil.d(TAG, "doSRAlgo setInputImg X");
        }
        SuperResolutionUtil.setParam(mModuleReference.getFeatureManager().getZoomRatio());
        // The fused output is written straight into an image dequeued from OfflinePostProc at the
        // size recorded by configOutputStream. That image then becomes the offline input in
        // doReprocess.
        Image yuvReprocessImage = OfflinePostProc.dequeueYuvInputImage(mCaptureWidth, mCaptureHeight);
        ByteBuffer y0 = yuvReprocessImage.getPlanes()[0].getBuffer();
        ByteBuffer u0 = yuvReprocessImage.getPlanes()[1].getBuffer();
        ByteBuffer v0 = yuvReprocessImage.getPlanes()[2].getBuffer();
        LogUtil.d(TAG, "doSRAlgo init E");
        long timestamp = System.currentTimeMillis();
        SuperResolutionUtil.process(yuvReprocessImage.getWidth(), yuvReprocessImage.getHeight(),
                yuvReprocessImage.getPlanes()[0].getRowStride(),
                yuvReprocessImage.getPlanes()[1].getRowStride(), y0, u0, v0);
        LogUtil.d(TAG, "doSRAlgo init X, cost:" + (System.currentTimeMillis() - timestamp) + " ms");

        //dump debug
        if (REPROCESS_DUMP) {
            LogUtil.i(TAG, "mSRDebug: dump reprocess_image");
            SubModeUtil.saveData(YuvUtils.getByteFromNV21Image(yuvReprocessImage, 0, false),
                    mModuleReference.getActivity().getCacheDir().getAbsolutePath() + "/SRAP/yuv/",
                    System.currentTimeMillis() + "_reprocessImage_" +
                            yuvReprocessImage.getWidth() + "x" + yuvReprocessImage.getHeight()
                            + ".nv21");
        }

        doReprocess(yuvReprocessImage, postProcessTask);
    }

    private void doReprocess(Image reprocessImage, PostProcessTask postProcessTask){
        // The first burst result supplies the metadata for the whole offline pass, and it is the
        // result kept with the output.
        TotalCaptureResult result = (TotalCaptureResult) postProcessTask.getCaptureResults().get(0);
        postProcessTask.getMakerNote().put("PROC", "SR");
        LogUtil.d(TAG,"doReprocess E");
        // The output image has the same width and height as the fused input.
        Image mOfflineOutputImage = OfflinePostProc.dequeueYuvInputImage(reprocessImage.getWidth(), reprocessImage.getHeight());
        LogUtil.i(TAG, "doProcessOffline: +++");
        Rect rect = result.get(CaptureResult.SCALER_CROP_REGION);
        // Each coordinate of the Rect taken from the result is doubled in place. For example, a
        // region of (100, 50, 1100, 800) becomes (200, 100, 2200, 1600), and the doubled rect is
        // sent as the offline request's crop region.
        rect.left *= 2;
        rect.top *= 2;
        rect.right *= 2;
        rect.bottom *= 2;

        Map<CaptureRequest.Key<?>,Object> param = new HashMap<>();
        param.put(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID, mModuleRequester.getCameraId());
        param.put(CaptureRequest.SCALER_CROP_REGION, rect);
        // Noise reduction mode 1 is the camera2 fast mode. The vendor key for the matching
        // platform is set to 0, and neither vendor key is set on other platforms.
        param.put(CaptureRequest.NOISE_REDUCTION_MODE, 1);

        if (ProductConfig.isQCOM){
            param.put(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, (byte) 0);
        }else if (ProductConfig.isMTK){
            param.put(SettingCharacteristics.MTK_MFNR_REQUEST_MODE_KEY, 0);
        }

        // Zoom ratio 1.0 and ZSL off match the settings used for the burst in
        // buildSRBurstCaptureRequest.
        param.put(CaptureRequest.CONTROL_ZOOM_RATIO, 1.0f);
        param.put(CaptureRequest.CONTROL_ENABLE_ZSL, false);

        int status = OfflinePostProc.doProcessOffline(reprocessImage, mOfflineOutputImage,
                postProcessTask.getTuningImage().getImageRef().get(), result, 2, param);
        LogUtil.i(TAG, "doProcessOffline: ---");
        // Only a status of -1 counts as failure; any other value is treated as success.
        boolean success = status != -1;

        if (REPROCESS_DUMP) {
            byte[] data = YuvUtils.getByteFromNV21Image(mOfflineOutputImage, postProcessTask.getRotation(),
                    false);
            LogUtil.i(TAG, "mSRDebug: dump reprocess_result_image");
            SubModeUtil.saveData(data,
                    mModuleReference.getActivity().getCacheDir().getAbsolutePath() + "/SRAP/yuv/",
                    System.currentTimeMillis() + "_sr_reprocess_result_Image_" +
                            mOfflineOutputImage.getWidth() + "x" + mOfflineOutputImage.getHeight()
                            + ".nv21");
        }

        // On failure the task keeps its burst frames and results, and the count is released here.
        // On success both lists are replaced by the single offline output, carrying the task's
        // rotation and mirror, paired with the first result.
        if (!success) {
            LogUtil.d(TAG, "PROCESS_LMT: complete process count:"+ sPostProcessCount.decrementAndGet());
            mOfflineOutputImage.close();
        } else {
            ImageBuffer imageBuffer = new ImageBuffer(mOfflineOutputImage);

            postProcessTask.getImages().clear();
            postProcessTask.getCaptureResults().clear();

            imageBuffer.setRotation(postProcessTask.getRotation());
            imageBuffer.setMirror(postProcessTask.isMirror());

            postProcessTask.addImage(imageBuffer);
            postProcessTask.addCaptureResults(result);
        }
    }

    private List<CaptureRequest> buildSRBurstCaptureRequest(Rect rect, CaptureRequest.Builder builder,
                                                           ImageCapture imageCapture, TotalCaptureResult result) {
        // The builder is changed in place, so the caller's builder keeps these settings after the
        // burst.
        imageCapture.configCaptureRequestBuilderWithTuningImage(builder);
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        SettingCharacteristics.trySetHintForCustomTuning(builder,
                SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 22);

        List<CaptureRequest> requests = new ArrayList<>();
        // The crop region covers the active array at zoom 1.0. AE and AWB are locked so exposure
        // and white balance stay fixed across the burst frames.
        builder.set(CaptureRequest.SCALER_CROP_REGION,
                mModuleRequester.convertZoomRationToCropRegion(rect, 1.0f));

        builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, 1.0f);
        builder.set(CaptureRequest.CONTROL_AE_LOCK, true);
        builder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
        builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY,
                SettingCharacteristics.NightSceneMode.NONE.ordinal());

        int sensitivity = SettingCharacteristics.tryGet(result, CaptureResult.SENSOR_SENSITIVITY, 0);
        // The frame count comes from the ISO of the passed result, 0 when absent. Only the first
        // request keeps the tuning surface: with shotNumber 4 the list holds one request with the
        // tuning target and three without, and a count of 0 yields an empty list.
        int shotNumber = SuperResolutionUtil.getSRImageNum(sensitivity);
        for (int i = 0; i < shotNumber; i++) {
            if (i != 0) {
                builder.removeTarget(imageCapture.getTuningImageSurface());
            }
            requests.add(builder.build());
        }
        return requests;
    }

    public void release() {
        // Posted to the post-processing center, the same place that runs doSRAlgo, so the uninit
        // and the flag reset go through the center rather than the caller's thread.
        CapturePostProcessingCenter.getInstance().post(() -> {
            SuperResolutionUtil.unInit();
            mAlgoInit = false;
        });
    }
}

/*
 * Shoots a burst of eight YUV frames and one tuning image, then merges them into one
 * super-resolution image that is saved as a JPEG. All data for one shot collects in a
 * PostProcessTask, and the task goes to CapturePostProcessingCenter once isDataReady() is true.
 * Its callback's run() calls doSRAlgo, which feeds every frame with its metadata to
 * SuperResolutionUtil. doReprocess then runs the fused image through OfflinePostProc and puts the
 * single result back into the task ahead of the YUV2JPEG subtask. configOutputStream must run
 * before a shot, because it records the output size doSRAlgo uses, and the preview callback keeps
 * the latest result used to choose the master camera.
 */
package com.taltato.camera.mode;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.location.Location;
import android.media.Image;
import android.util.Size;

import com.taltato.algolib.offlineproc.OfflinePostProc;
import com.taltato.algolib.superresolution.SuperResolutionUtil;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.captureUtil.PostProcessTask;
import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.glcontext.glrender.PreviewShotCallback;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TemplateMtkSuperResolutionMode extends AbstractModeImpl {

    private final static String TAG = "TemplateMtkSuperResolutionMode";
    private final TexturePreview mTexturePreview;
    private final YuvImageCapture mYuvImageCapture;
    /**
     * Set to true by the constructor, and checked again in doSRAlgo before the algorithm runs.
     */
    private boolean mAlgoInit;
    /**
     * Size of the YUV capture stream, recorded in configOutputStream and used by doSRAlgo to size
     * the super-resolution output image.
     */
    private int mCaptureWidth;
    private int mCaptureHeight;
    /**
     * Latest preview capture result, refreshed on every preview frame by the callback installed in
     * configPreview.
     */
    private TotalCaptureResult mPreviewResult;

    public TemplateMtkSuperResolutionMode(final int modeId,
                                          final IModuleReference moduleReference,
                                          final IModuleRequester moduleRequester) {
        super(modeId, moduleReference, moduleRequester);
        mTexturePreview = new TexturePreview(moduleReference, moduleRequester);
        mYuvImageCapture = new YuvImageCapture(moduleReference, moduleRequester, ImageFormat.YUV_420_888, 25, true);
        if (!mAlgoInit) {
            // The count of 8 matches the eight requests built in buildSRBurstCaptureRequest and
            // the 8, 8 passed to each PostProcessTask.
            SuperResolutionUtil.init(8);
            mAlgoInit = true;
        }
    }

    @Override
    public boolean isCapturing() {
        // A capture counts as running while either the base mode or the YUV burst capture is still
        // busy.
        return super.isCapturing() || mYuvImageCapture.isCapturing();
    }

    @Override
    public boolean isCaptureAccessible() {
        // A new shot is refused while a burst is still running or while AlgoPostTask reports that
        // it cannot accept another picture.
        if (isCapturing()) {
            return false;
        }
        if (!AlgoPostTask.isPictureAccepted()) {
            return false;
        }
        return super.isCaptureAccessible();
    }

    @Override
    public boolean onShutterButtonClick() {
        LogUtil.d(TAG, "onShutterButtonClick: E");
        final CaptureRequest.Builder builder =
                createCaptureRequestBuilder(getCameraDevice());
        final String sessionId = UUID.randomUUID().toString();
        final int orientation = mModuleReference.getSettingProxy().getCaptureOrientation();
        final int displayOrientation = mModuleReference.getSettingProxy().getDisplayOrientation();
        final boolean mirror = isFrontCam() && mModuleReference.getSettingProxy().isMirror();
        final Location location = mModuleReference.getSettingProxy().getCurLocation();
        // The master camera is taken from the latest preview result; a negative id falls back to
        // the setting's camera id, so -1 with camera 0 gives 0.
        int masterCameraId = SettingCharacteristics.getRecommendMasterCameraId(mPreviewResult);
        final int cameraId = mModuleReference.getSettingProxy().getCameraId();
        masterCameraId = masterCameraId < 0 ? cameraId : masterCameraId;
        final CameraCharacteristics cc =
                mModuleReference.getSettingProxy().getCameraCharacteristics(masterCameraId);
        // The sensor's active array is used to crop the burst to the full field of view at zoom 1,
        // and it is also handed to the task.
        final Rect sensorSize = cc
                .get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        final PostProcessTask postProcessTask = new PostProcessTask(
                mModuleReference, sessionId, orientation, mirror,
                mModuleRequester.getFilterId(), 8, 8);
        postProcessTask.setNeedTuningImage(true);
        postProcessTask.setLocation(location);
        postProcessTask.setSensorRect(sensorSize);
        // A one-element array lets the anonymous callback below store the thumbnail, since a
        // captured local must be effectively final.
        final Bitmap[] quickThumb = new Bitmap[1];
        // Add NT_SUPER_RESOLUTION_ENABLE
        SettingCharacteristics.trySet(builder,SettingCharacteristics.NT_SR_ENABLE,1);
        PreviewShotCallback callback = null;
        // Only with offline support is a one-shot preview frame grabbed into the task as a preview
        // image and a SHOT2SEE subtask queued ahead of the others.
        if (ProductConfig.isSupportOffline) {
            callback = new PreviewShotCallback(displayOrientation, 1,
                    isFrontCam() && !mirror, false) {
                @Override
                public void onOneShotPreviewFrameData(final ByteBuffer byteBuffer,
                                                      final int width, final int height) {
                    if (byteBuffer != null) {
                        final ImageBuffer imageBuffer =
                                new ImageBuffer(42, width, height);
                        imageBuffer.setByteBuffers(new ByteBuffer[]{byteBuffer});
                        postProcessTask.addPreviewImage(imageBuffer);
                    }
                }
            };
            postProcessTask.addTask(CapturePostProcessingCenter.SHOT2SEE);
        }
        // The tuning image comes only with the first burst request, so the latest image on its
        // reader is the one wanted.
        final ImageCapture.OnImageAvailableListener tuningListener = (imageReference, index) -> {
            LogUtil.i(TAG, "tuning Image onImageAvailable");
            final ImageReaderReference.ImageReference imageReference1 = imageReference.acquireLatestImage();
            if (imageReference1 != null) {
                postProcessTask.setTuningImage(new ImageBuffer(imageReference1));
                // Images, tuning image and capture results can arrive in any order, so each of the
                // three listeners checks readiness after storing its data and posts the task when
                // it is complete.
                if (postProcessTask.isDataReady()) {
                    CapturePostProcessingCenter.getInstance().postTask(postProcessTask);
                }
            }
        };
        final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(final CameraCaptureSession session,
                                           final CaptureRequest request,
                                           final TotalCaptureResult result) {
                postProcessTask.addCaptureResults(result);
                if (postProcessTask.isDataReady()) {
                    CapturePostProcessingCenter.getInstance().postTask(postProcessTask);
                }
            }
        };
        // Each burst frame is taken with acquireNextImage so that every one of the eight frames is
        // kept, in arrival order.
        final ImageCapture.OnImageAvailableListener onImageAvailableListener = (imageReference, index) -> {
            final ImageReaderReference.ImageReference image = imageReference.acquireNextImage();
            LogUtil.i(TAG, "yuv image onImageAvailable");
            if (image != null) {
                postProcessTask.addImage(new ImageBuffer(image));
                if (postProcessTask.isDataReady()) {
                    CapturePostProcessingCenter.getInstance().postTask(postProcessTask);
                }
            }
        };
        // Subtasks are added in the order SHOT2SEE (when offline), CALLBACK, then YUV2JPEG after
        // this callback is set.
        postProcessTask.addTask(CapturePostProcessingCenter.CALLBACK);
        postProcessTask.setPostProcessCallback(new CapturePostProcessingCenter.PostProcessCallback() {
            @Override
            public void onStart(PostProcessTask task) {
                LogUtil.i(TAG, "onStart: " + task.getSessionId());
            }

            @Override
            public void onProgress(PostProcessTask task, int subTaskId, int subCount) {
                // SHOT2SEE is only added when offline processing is supported, so the quick
                // thumbnail is only stored in that case.
                if (task.getSubTasks().get(subTaskId) == CapturePostProcessingCenter.SHOT2SEE) {
                    quickThumb[0] = task.getThumb();
                    if (quickThumb[0] != null) {
                        addPreviewToStorage(task);
                    }
                }
            }

            @Override
            public void run() {
                // Super-resolution runs here and rewrites the task's images and results before the
                // later YUV2JPEG subtask.
                doSRAlgo(postProcessTask);
            }

            @Override
            public void onEnd(PostProcessTask task) {
                LogUtil.i(TAG, "onEnd: " + task.getSessionId());
                // When offline support is on, a quick preview was stored during onProgress, so the
                // final photo updates that entry.
                if (ProductConfig.isSupportOffline) {
                    updatePhotoToStorage(task);
                }
                // The task's images are closed and both lists emptied so their image buffers are
                // released once processing ends.
                final List<ImageBuffer> images = task.getImages();
                images.forEach(ImageBuffer::close);
                images.clear();
                task.getCaptureResults().clear();
            }
        });
        postProcessTask.addTask(CapturePostProcessingCenter.YUV2JPEG);

       // The burst request list goes out with the per-frame callback, the YUV and tuning
       // listeners, and the preview-shot callback, which is null without offline support.
       return mYuvImageCapture.captureBurstEx(buildSRBurstCaptureRequest(sensorSize, builder), captureCallback,
                onImageAvailableListener, callback, mModuleReference.getHandler(), false, 0, tuningListener);

    }

    /**
     * Runs inside the post-processing task: it loads each frame, sets the zoom parameter, fuses
     * the frames into a fresh YUV image, then hands that image to doReprocess.
     */
    private void doSRAlgo(PostProcessTask task) {
        LogUtil.d(TAG, "doSRAlgo E");
        if (!mAlgoInit) {
            LogUtil.d(TAG, "doSRAlgo init E");
            SuperResolutionUtil.init(8);
            LogUtil.d(TAG, "doSRAlgo init X");
            mAlgoInit = true;
        }

        int index = 0;
        while (index < task.getImages().size()) {
            // Frame i is paired with capture result i, so the images and results lists must have
            // the same order and length.
            final SuperResolutionUtil.SRMetaInfo srMetaInfo = SuperResolutionUtil.generateMetaData((TotalCaptureResult) task.getCaptureResults().get(index), index);
            final ImageBuffer image = task.getImages().get(index);
            LogUtil.d(TAG, "doSRAlgo setInputImg E");
            // Y, U and V planes go in separately; the row stride of plane 1 stands in for both
            // chroma planes.
            SuperResolutionUtil.setInputImg(image.getByteBuffers()[0], image.getByteBuffers()[1], image.getByteBuffers()[2],
                    image.getRowStride()[0], image.getRowStride()[1], image.getWidth(), image.getHeight(), srMetaInfo);
            LogUtil.d(TAG, "doSRAlgo setInputImg X");
            index++;
        }

        // The current zoom ratio is passed to the algorithm, while the burst itself was shot at
        // zoom 1 with a full crop.
        SuperResolutionUtil.setParam(mModuleReference.getFeatureManager().getZoomRatio());

        // The output buffer is sized from the capture stream size saved in configOutputStream.
        final Image createImage = OfflinePostProc.dequeueYuvInputImage(mCaptureWidth, mCaptureHeight);
        final ByteBuffer outYBuffer = createImage.getPlanes()[0].getBuffer();
        final ByteBuffer outUBuffer = createImage.getPlanes()[1].getBuffer();
        final ByteBuffer outVBuffer = createImage.getPlanes()[2].getBuffer();
        LogUtil.d(TAG, "doSRAlgo init E");
        long startTime = System.currentTimeMillis();
        // The algorithm writes its result straight into the three planes of the dequeued image,
        // using the strides of its Y and first chroma plane.
        SuperResolutionUtil.process(createImage.getWidth(), createImage.getHeight(),
                createImage.getPlanes()[0].getRowStride(), createImage.getPlanes()[1].getRowStride(), outYBuffer, outUBuffer, outVBuffer);
        LogUtil.d(TAG, "doSRAlgo init X, cost:" + (System.currentTimeMillis() - startTime) + " ms");
        doReprocess(createImage, task);
    }

    /**
     * Sends the fused image, the tuning image and the first burst result through OfflinePostProc.
     * On success the task's inputs are swapped for the single result, so YUV2JPEG encodes one
     * image.
     */
    private void doReprocess(Image createImage, PostProcessTask task) {
        TotalCaptureResult result = (TotalCaptureResult) task.getCaptureResults().get(0);
        LogUtil.d(TAG, "doReprocess E");
        Image createYuvImg = OfflinePostProc.dequeueYuvInputImage(createImage.getWidth(), createImage.getHeight());
        LogUtil.i(TAG, "doProcessOffline: +++");
        Rect cropRegion = result.get(CaptureResult.SCALER_CROP_REGION);
        // Every edge of the crop region from the first result is doubled, so a region of (0, 0,
        // 4000, 3000) becomes (0, 0, 8000, 6000).
        cropRegion.left *= 2;
        cropRegion.top *= 2;
        cropRegion.right *= 2;
        cropRegion.bottom *= 2;
        Map paramMap = new HashMap<>();
        paramMap.put(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID, mModuleRequester.getCameraId());
        paramMap.put(CaptureRequest.SCALER_CROP_REGION, cropRegion);
        paramMap.put(CaptureRequest.NOISE_REDUCTION_MODE, CaptureResult.NOISE_REDUCTION_MODE_FAST);
        // Only the noise-reduction key for the current platform flag is added on top of the common
        // parameters.
        if (ProductConfig.isQCOM) {
            paramMap.put(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, (byte) 0);
        } else if (ProductConfig.isMTK) {
            paramMap.put(SettingCharacteristics.MTK_MFNR_REQUEST_MODE_KEY, 0);
        }
        // The reprocess request uses zoom 1 with ZSL off, matching the settings of the burst.
        paramMap.put(CaptureRequest.CONTROL_ZOOM_RATIO, 1f);
        paramMap.put(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        boolean b = true;
        // A return of -1 counts as failure; the task then keeps its original burst images and
        // results.
        if (OfflinePostProc.doProcessOffline(createImage, createYuvImg, task.getTuningImage().getImageRef().get(), result, 2, paramMap) == -1) {
            b = false;
        }
        LogUtil.i(TAG, "doProcessOffline: ---");
        if (!b) return;
        // The new image takes the task's rotation and mirror flag, and it and the first result
        // become the only entries left in the task.
        final ImageBuffer srYuvImage = new ImageBuffer(createYuvImg);
        task.getImages().clear();
        task.getCaptureResults().clear();
        srYuvImage.setRotation(task.getRotation());
        srYuvImage.setMirror(task.isMirror());
        task.addImage(srYuvImage);
        task.addCaptureResults(result);
    }

    /**
     * Builds the eight burst requests from one builder: tuning-image output, ZSL off, full-sensor
     * crop at zoom 1, AE and AWB locked so every frame shares exposure and white balance, and
     * night scene off.
     */
    private List<CaptureRequest> buildSRBurstCaptureRequest(Rect sensorSize, CaptureRequest.Builder srBuilder) {
        mYuvImageCapture.configCaptureRequestBuilderWithTuningImage(srBuilder);
        srBuilder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        SettingCharacteristics.trySetHintForCustomTuning(srBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 0x16);
        List<CaptureRequest> captureRequests = new ArrayList<>();
        srBuilder.set(CaptureRequest.SCALER_CROP_REGION, mModuleRequester.convertZoomRationToCropRegion(sensorSize, 1f));
        srBuilder.set(CaptureRequest.CONTROL_ZOOM_RATIO, 1f);
        srBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
        srBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
        srBuilder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal());
        for (int i = 0; i < 8; i++) {
            // The tuning surface is dropped after the first build, so only request 0 yields a
            // tuning image and requests 1 to 7 yield YUV frames only.
            if (i != 0) {
                srBuilder.removeTarget(mYuvImageCapture.getTuningImageSurface());
            }
            captureRequests.add(srBuilder.build());
        }
        return captureRequests;
    }


    @Override
    public List<OutputConfiguration> configOutputStream(final SurfaceTexture surfaceTexture,
                                                        final Size textureViewSize,
                                                        final Size imageSize,
                                                        final CaptureRequest.Builder captureRequestBuilder) {
        final List<OutputConfiguration> outputConfigurations = new ArrayList<>();
        mTexturePreview.configOutputStream(outputConfigurations, surfaceTexture,
                textureViewSize, captureRequestBuilder);
        mYuvImageCapture.configOutputStream(outputConfigurations, surfaceTexture,
                imageSize, captureRequestBuilder, "0");
        mCaptureWidth = imageSize.getWidth();
        mCaptureHeight = imageSize.getHeight();
        return outputConfigurations;
    }

    @Override
    public void configPreview(final CameraCaptureSession cameraCaptureSession,
                              final CaptureRequest.Builder captureRequestBuilder,
                              final List<OutputConfiguration> outputConfigurations,
                              final SurfaceTexture surfaceTexture) {
        mTexturePreview.configPreview(cameraCaptureSession, captureRequestBuilder,
                outputConfigurations, surfaceTexture);
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                // Only the latest result is kept; onShutterButtonClick reads it to choose the
                // master camera.
                mPreviewResult = result;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mTexturePreview.release();
        mYuvImageCapture.release();
    }
}

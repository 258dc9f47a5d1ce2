/*
 * Takes one YUV frame, its tuning image and its capture result, and sends them through
 * NtCameraManager's offline processing to produce a JPEG photo. The three arrive through separate
 * callbacks into one ReprocessData per shot. Whichever arrives last calls reprocess. That method
 * builds the parameter map, supplies an output buffer from a JPEG image provider and submits the
 * request. The result listener encodes a YUV output to JPEG or uses a JPEG output as it is, then
 * saves it. New shots are held back while NtCameraManager reports too many images still in
 * process.
 */
package com.taltato.camera.mode;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.util.Size;

import com.taltato.algolib.offlineproc.NtCameraManager;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.yuvutils.YuvUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemplateMtkYuvReprocessCaptureMode extends AbstractModeImpl {

    private final static String TAG = "TemplateMtkYuvReprocessCaptureMode";
    /**
     * Most images NtCameraManager may still be processing for a new shot to be allowed.
     */
    private static final int NT_CAM_PROCESS_NUM = 0x3;
    private final TexturePreview mTexturePreview;
    private final YuvImageCapture mYuvImageCapture;
    /**
     * Latest preview result, set on every preview frame; reprocess uses it to pick the master
     * camera id.
     */
    protected TotalCaptureResult mPreviewResult;

    public TemplateMtkYuvReprocessCaptureMode(final int modeId,
                                              final IModuleReference moduleReference,
                                              final IModuleRequester moduleRequester) {
        super(modeId, moduleReference, moduleRequester);
        mTexturePreview = new TexturePreview(moduleReference, moduleRequester);
        mYuvImageCapture = new YuvImageCapture(moduleReference, moduleRequester, ImageFormat.YUV_420_888, 4, true);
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
                imageSize, captureRequestBuilder);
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
                mPreviewResult = result;
            }
        });
    }

    @Override
    public boolean isCaptureAccessible() {
        // With 3 images still in process a shot is allowed; with 4 it is refused.
        return super.isCaptureAccessible() && NtCameraManager.getProcessingImages() <= NT_CAM_PROCESS_NUM;
    }

    @Override
    public boolean onShutterButtonClick() {
        final CaptureRequest.Builder captureRequestBuilder =
                createCaptureRequestBuilder(getCameraDevice());
        mTexturePreview.configCaptureRequestBuilder(captureRequestBuilder);
        // Adds the tuning-image output so the single request also yields a tuning image for the
        // reprocess input.
        mYuvImageCapture.configCaptureRequestBuilderWithTuningImage(captureRequestBuilder);
        // One holder per shot, shared by the three callbacks below; each callback fills its own
        // field and calls reprocess once all three are set.
        final ReprocessData reprocessData = new ReprocessData();
        final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(final CameraCaptureSession session,
                                           final CaptureRequest request,
                                           final TotalCaptureResult result) {
                LogUtil.i(TAG, "onCaptureCompleted: ");
                reprocessData.result = result;
                if (reprocessData.isReady()) {
                    reprocess(reprocessData);
                }
            }
        };
        final ImageCapture.OnImageAvailableListener onImageAvailableListener = (imageReference, index) -> {
            LogUtil.i(TAG, "yuv Image onImageAvailable: ");
            final ImageReaderReference.ImageReference image = imageReference.acquireNextImage();
            if (image != null) {
                reprocessData.image = image;
                if (reprocessData.isReady()) {
                    reprocess(reprocessData);
                }
            }
        };
        final ImageCapture.OnImageAvailableListener tuningListener = (imageReference, index) -> {
            LogUtil.i(TAG, "tuning Image onImageAvailable: ");
            final ImageReaderReference.ImageReference image = imageReference.acquireNextImage();
            if (image != null) {
                reprocessData.tuningImage = image;
                if (reprocessData.isReady()) {
                    reprocess(reprocessData);
                }
            }
        };
        // A single request, not a burst, with no preview-shot callback.
        return mYuvImageCapture.captureEx(captureRequestBuilder.build(), captureCallback,
                onImageAvailableListener, null, mModuleReference.getHandler(), false,
                0, tuningListener);
    }

    private void dumpYuv(byte[] yuvData, int width, int height, String lable, Context context) {
        String path = context.getCacheDir().getAbsolutePath() + "/Test/yuv/";
        LogUtil.d(TAG, "dumpYUV path = " + path);
    }

    /**
     * Needs a complete ReprocessData. It builds the parameter map and pairs the YUV frame with the
     * tuning image, which is marked by the extra true flag, plus the capture result under one
     * camera id. It then submits them with a JPEG output buffer of the same size.
     */
    private void reprocess(final ReprocessData reprocessData) {
        final int width = reprocessData.image.getWidth();
        final int height = reprocessData.image.getHeight();
        final Map paramsMap = new HashMap<>();
        int cameraId;
        // Camera id 1 is used as given; for any other id the master camera recommended by the
        // latest preview result is used.
        if (mModuleRequester.getCameraId() == 0x1) {
            cameraId = mModuleRequester.getCameraId();
        } else {
            cameraId = SettingCharacteristics.getRecommendMasterCameraId(mPreviewResult);
        }
        paramsMap.put(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID, cameraId);
        paramsMap.put(CaptureRequest.NOISE_REDUCTION_MODE, CaptureResult.NOISE_REDUCTION_MODE_OFF);
        paramsMap.put(CaptureRequest.JPEG_ORIENTATION, mModuleRequester.getCaptureOrientation());
        // The mode's session type is also sent as the offline operation mode, together with the
        // input size and logical camera id.
        paramsMap.put("nt_cam_operation_mode", getSessionType());
        paramsMap.put("nt_cam_offline_width", width);
        paramsMap.put("nt_cam_offline_height", height);
        paramsMap.put("nt_cam_logical_cameraid", cameraId);
        final ArrayList<Image> realOutputImages = new ArrayList<>();
        final ArrayList<NtCameraManager.NtImage> inputNtImages = new ArrayList<>();
        final ArrayList<NtCameraManager.NtCaptureResult> inputMetadatas =
                new ArrayList<>();
        final NtCameraManager.NtCamImageProvider jpegImageProvider =
                NtCameraManager.NtCamImageProvider.Factory.getNtCamImageProvider(
                        NtCameraManager.NtCamImageProvider.Type.JPEG, width, height);
        // The output buffer is sized to match the input frame, width by height.
        final Image outputImage = jpegImageProvider.dequeueInputImage();
        inputNtImages.add(new NtCameraManager.NtImage(reprocessData.image,
                cameraId));
        inputNtImages.add(new NtCameraManager.NtImage(reprocessData.tuningImage,
                cameraId, true));
        realOutputImages.add(outputImage);
        inputMetadatas.add(new NtCameraManager.NtCaptureResult(reprocessData.result,
                cameraId));
        NtCameraManager.processImgRequest(inputNtImages, realOutputImages,
                inputMetadatas, new NtCameraManager.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(final ArrayList<Image> outputImages) {
                        // Only a result with exactly one output image is stored; a null or larger
                        // list is ignored.
                        if (outputImages != null && outputImages.size() == 1) {
                            JpegData jpegData = null;
                            final Image outputImages0 = outputImages.get(0);
                            if (outputImages0.getFormat() == ImageFormat.YUV_420_888) {
                                // A YUV output is converted through YuvUtils with the capture
                                // orientation and mirror applied, then encoded to JPEG; its
                                // nanosecond timestamp is divided by 1000 to give microseconds.
                                final YuvImage yuvImage =
                                        YuvUtils.getYuvImageFromNV21Image(outputImages0,
                                                mModuleRequester.getCaptureOrientation(),
                                                mModuleRequester.isMirror());
                                final byte[] bytes = SubModeUtil.nv21ToJpeg(yuvImage.getYuvData(),
                                        yuvImage.getWidth(), yuvImage.getHeight());
                                jpegData = new JpegData(bytes, outputImages0.getTimestamp() / 1000L,
                                        yuvImage.getWidth(), yuvImage.getHeight());
                            } else if (outputImages0.getFormat() == ImageFormat.JPEG) {
                                // A JPEG output needs no encoding and is read directly into
                                // JpegData.
                                jpegData = SubModeUtil.getJpegData(outputImages0);
                            } else {
                                LogUtil.d(TAG, "other data");
                            }
                            addPhotoToStorage(jpegData, "", true);
                        }
                    }

                    @Override
                    public void onBinderDie() {

                    }

                    @Override
                    public void onProcessFail() {

                    }

                    @Override
                    public void onInputImageClosed() {

                    }

                    @Override
                    public void dumpSimulation(ArrayList<NtCameraManager.NtImage> arrayList, ArrayList<NtCameraManager.NtCaptureResult> arrayList1, Map map, Image image) {
                    }
                }, paramsMap);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mTexturePreview.release();
        mYuvImageCapture.release();
    }


    @Override
    public int getSessionType() {
        // Also passed to the offline process as nt_cam_operation_mode.
        return 36870;
    }

    /**
     * Per-shot holder filled from three callbacks; reprocess runs once the image, the tuning image
     * and the capture result have all arrived.
     */
    private static class ReprocessData {
        public ImageReaderReference.ImageReference image;
        public ImageReaderReference.ImageReference tuningImage;
        public TotalCaptureResult result;

        public boolean isReady() {
            // The non-short-circuit & gives the same result as && here, since each operand is a
            // plain null check.
            return image != null & tuningImage != null & result != null;
        }
    }

}

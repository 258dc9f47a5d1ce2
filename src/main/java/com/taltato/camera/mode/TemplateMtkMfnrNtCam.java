/*
 * Runs a multi-frame RAW capture mode that sends a burst of RAW_SENSOR frames plus one tuning
 * image to NtCameraManager for offline processing, then stores the picture that comes back.
 * configOutputStream builds the preview stream and one or two RAW streams, one per physical camera
 * when the logical camera has more than one. configPreview keeps the latest preview result, which
 * onShutterButtonClick needs in order to choose the master camera. Each shutter press gets its own
 * ReprocessData, filled by three callbacks (capture results, raw images, tuning image). Whichever
 * callback completes it calls reprocess, which packs frames, results and parameters into one
 * processImgRequest and stores the output image.
 */
package com.taltato.camera.mode;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.util.Size;

import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.algolib.offlineproc.NtCameraManager;
import com.taltato.camera.pipeline.ncf.BeautyParams;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.yuvutils.YuvUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemplateMtkMfnrNtCam extends AbstractModeImpl {
    private static final String TAG = "TemplateMtkMfnrNtCam";

    private final TexturePreview mTexturePreview;
    private final RawImageCapture mMainRawImageCapture;
    private final RawImageCapture mSubRawImageCapture;
    /**
     * Latest preview result, overwritten on every completed preview frame. onShutterButtonClick
     * refuses to capture while it is null, and both that method and reprocess read the recommended
     * master camera id from it.
     */
    private TotalCaptureResult mPreviewResult;
    /**
     * Physical camera ids of the current logical camera, set in configOutputStream. When there are
     * two or more, index 0 feeds mMainRawImageCapture and index 1 feeds mSubRawImageCapture.
     */
    private String[] mPhysicalIds;
    /**
     * Beauty level taken from the portrait beauty preference. It is -1 until a value is read, and
     * reprocess adds beauty parameters only when it is above 0 on a front camera.
     */
    private int mBeautyLevel = -1;

    public TemplateMtkMfnrNtCam(int mode, IModuleReference moduleReference,
                                IModuleRequester moduleRequester) {
        super(mode, moduleReference, moduleRequester);

        mTexturePreview = new TexturePreview(moduleReference, moduleRequester);
        // Each RAW capture holds eight times NT_CAM_PROCESS_NUM images. isCaptureAccessible caps
        // in-flight processing at NT_CAM_PROCESS_NUM, and each burst takes six raw frames.
        mMainRawImageCapture = new RawImageCapture(moduleReference, moduleRequester,
                ImageFormat.RAW_SENSOR, NtCameraManager.NT_CAM_PROCESS_NUM * 8, true);
        mSubRawImageCapture = new RawImageCapture(moduleReference, moduleRequester,
                ImageFormat.RAW_SENSOR, NtCameraManager.NT_CAM_PROCESS_NUM * 8, true);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(
            SurfaceTexture surfaceTexture,
            Size previewSize,
            Size photoSize,
            CaptureRequest.Builder previewBuilder) {
        ArrayList<OutputConfiguration> list = new ArrayList<>();

        // The preview stream is added before the RAW streams, so the returned list keeps that
        // order.
        mTexturePreview.configOutputStream(list, surfaceTexture, previewSize, previewBuilder);

        mPhysicalIds = SettingCharacteristics.getPhysicIds(
                mModuleReference.getSettingProxy().getCameraCharacteristics(),
                mModuleReference.getSettingProxy().getCameraId());
        // With two or more physical ids, each RAW capture is bound to its own physical camera and
        // only the first two ids are used. Otherwise a single RAW stream is configured without a
        // physical id, and mSubRawImageCapture gets no stream.
        if (mPhysicalIds.length > 1) {
            mMainRawImageCapture.configOutputStream(list, surfaceTexture, photoSize,
                    previewBuilder, mPhysicalIds[0]);

            mSubRawImageCapture.configOutputStream(list, surfaceTexture, photoSize,
                    previewBuilder, mPhysicalIds[1]);
        } else {
            mMainRawImageCapture.configOutputStream(list, surfaceTexture, photoSize,
                    previewBuilder);
        }

        return list;
    }

    @Override
    public void configPreview(CameraCaptureSession session,
                              CaptureRequest.Builder builder,
                              List<OutputConfiguration> outputConfigurations,
                              SurfaceTexture surfaceTexture) {
        mTexturePreview.configPreview(session, builder, outputConfigurations, surfaceTexture);

        // Every completed preview frame replaces mPreviewResult, so the shutter path reads the
        // newest metadata.
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                           TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                mPreviewResult = result;
            }
        });
    }

    @Override
    public boolean isCaptureAccessible() {
        // On top of the base class checks, capture is refused while NtCameraManager reports more
        // than NT_CAM_PROCESS_NUM images in processing. A count equal to the limit still passes.
        return super.isCaptureAccessible()
                && NtCameraManager.getProcessingImages() <= NtCameraManager.NT_CAM_PROCESS_NUM;
    }

    @Override
    public int getSessionType() {
        // Camera id 1 gets a fixed session type, and every other id keeps the base class type.
        // reprocess also sends this value as nt_cam_operation_mode.
        if (mModuleRequester.getCameraId() == 1) {
            return 36870;
        }
        return super.getSessionType();
    }

    @Override
    public void onSharedPreferenceChanged(String key, String newValue) {
        super.onSharedPreferenceChanged(key, newValue);
        // Only the portrait beauty key updates mBeautyLevel; other keys are handled by the base
        // class alone.
        if (key.equals("pref_portrait_beauty_key")) {
            mBeautyLevel = Integer.parseInt(newValue);
        }
    }

    @Override
    public void onSessionConfigured(boolean stateActive) {
        super.onSessionConfigured(stateActive);
        // Reads the stored beauty preference once the session is configured, so mBeautyLevel is
        // set even if no change event has fired. A null value leaves the previous level in place.
        String value = getPreferenceValueForKey("pref_portrait_beauty_key");
        if (value != null) {
            mBeautyLevel = Integer.parseInt(value);
        }
    }

    @Override
    public boolean onShutterButtonClick() {
        LogUtil.d(TAG, "onShutterButtonClick E");
        // Without a preview result the master camera cannot be chosen, so the click is rejected
        // with false.
        if (mPreviewResult == null) {
            LogUtil.e(TAG, "onShutterButtonClick return for previewResult is null ");
            return false;
        }
        // Capture-hint table read by position: param[10] is the frame count (6), param[11] is the
        // tuning index (1), and param[12] to param[17] are the per-frame indexes 0 to 5. No other
        // entry is read in this file.
        long[] param = { 579,
                10001690,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                10002269,
                6,          // hint count
                1,          // hint tuning index
                0,
                1,
                2,
                3,
                4,
                5,
                0,
                22 };

        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());

        RawImageCapture rawImageCapture;

        // On a multi-camera device the RAW stream follows the recommended master camera from the
        // latest preview result, falling back to the configured camera id when that value is
        // negative. A wide-angle master uses the sub capture, and the capture left unused discards
        // its free buffers.
        if (mPhysicalIds != null && mPhysicalIds.length > 1) {
            int masterCameraId = SettingCharacteristics.getRecommendMasterCameraId(mPreviewResult);
            LogUtil.d(TAG, "initCapture masterCameraId:" + masterCameraId);
            if (masterCameraId < 0) {
                masterCameraId = mModuleReference.getSettingProxy().getCameraId();
            }
            if (Utils.isWideAngleCam(masterCameraId)) {
                rawImageCapture = mSubRawImageCapture;
                mMainRawImageCapture.discardFreeBuffers();
            } else {
                rawImageCapture = mMainRawImageCapture;
                mSubRawImageCapture.discardFreeBuffers();
            }
        } else {
            rawImageCapture = mMainRawImageCapture;
        }
        rawImageCapture.configCaptureRequestBuilderWithTuningImage(builder);

        List<CaptureRequest> list = new ArrayList<>();
        for (int i = 0; i < param[10]; i++) {
            // Only request 0 keeps the tuning-image surface added by
            // configCaptureRequestBuilderWithTuningImage. Removing it from the shared builder at i
            // = 1 also removes it from every later request, so the burst yields one tuning image.
            if (i != 0) {
                builder.removeTarget(rawImageCapture.getTuningImageSurface());
            }
            // Each request carries the total count 6, its own index param[i + 12] (0 for i = 0 up
            // to 5 for i = 5) and the shared tuning index 1. build() snapshots the builder, so
            // each request keeps the index set just before it.
            builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_COUNT,
                    (int) param[10]);
            builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_INDEX,
                    (int) param[i + 12]);
            builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_TUNING_INDEX,
                    param[11]);
            builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_ISP_TUNING, 1);
            list.add(builder.build());
        }

        // One ReprocessData per shutter press, expecting six raw images, six capture results and
        // one tuning image before reprocess runs.
        ReprocessData reprocessData = new ReprocessData(param[10]);

        // Results, raw images and the tuning image arrive on separate callbacks in any order. Each
        // callback adds its item and calls reprocess as soon as isReady sees every count met.
        CameraCaptureSession.CaptureCallback captureCallback =
                new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session,
                                                   CaptureRequest request,
                                                   TotalCaptureResult result) {
                        LogUtil.d(TAG, "onCaptureCompleted: " + result);
                        reprocessData.mResults.add(result);
                        if (reprocessData.isReady()) {
                            reprocess(reprocessData);
                        }
                    }
                };

        // acquireNextImage takes the raw frames one at a time in arrival order; a null image is
        // ignored.
        ImageCapture.OnImageAvailableListener imageAvailableListener = (imageReader, handler) -> {
            ImageReaderReference.ImageReference imageReference = imageReader.acquireNextImage();
            if (imageReference != null) {
                LogUtil.d(TAG, "raw Image onImageAvailable" + imageReference.get());
                reprocessData.mImages.add(imageReference);
                if (reprocessData.isReady()) {
                    reprocess(reprocessData);
                }
            }
        };

        ImageCapture.OnImageAvailableListener tuningImageAvailableListener =
                (imageReader, handler) -> {
                    // The tuning image is taken with acquireLatestImage and replaces any earlier
                    // one held in mTuningImage; a null image is ignored.
                    ImageReaderReference.ImageReference imageReference =
                            imageReader.acquireLatestImage();
                    if (imageReference == null) {
                        return;
                    }
                    LogUtil.d(TAG, "tuning Image onImageAvailable image:" +
                            imageReference.get());
                    reprocessData.mTuningImage = imageReference;
                    if (reprocessData.isReady()) {
                        reprocess(reprocessData);
                    }
                };

        // The burst runs on the module handler, and the boolean it returns becomes the result of
        // the click.
        return rawImageCapture.captureBurstEx(list, captureCallback,
                imageAvailableListener, null,
                mModuleReference.getHandler(), true, 0, tuningImageAvailableListener);
    }

    /**
     * Builds one offline request from a complete ReprocessData. It reads the size from the first
     * raw image, then assembles the parameters, the input images, one output image and the
     * results, and hands them to NtCameraManager.processImgRequest; the listener stores whatever
     * comes back.
     */
    private void reprocess(ReprocessData reprocessData) {
        int width = reprocessData.mImages.get(0).getWidth();
        int height = reprocessData.mImages.get(0).getHeight();
        HashMap parameters = new HashMap<>();
        int physicalCameraId;
        // For camera id 1 that id itself is sent. Otherwise the recommended master id from the
        // latest preview result is used, or the configured camera id when it is negative. The same
        // id fills both the physical and the logical camera id entries.
        if (mModuleRequester.getCameraId() == 1) {
            physicalCameraId = mModuleRequester.getCameraId();
        } else {
            int recommendedId = SettingCharacteristics.getRecommendMasterCameraId(mPreviewResult);
            physicalCameraId = recommendedId < 0
                    ? mModuleReference.getSettingProxy().getCameraId() : recommendedId;
        }
        parameters.put(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID, physicalCameraId);
        parameters.put(CaptureRequest.JPEG_ORIENTATION, mModuleRequester.getCaptureOrientation());
        parameters.put("nt_cam_operation_mode", getSessionType());
        parameters.put("nt_cam_offline_width", width);
        parameters.put("nt_cam_offline_height", height);
        parameters.put("nt_cam_logical_cameraid", physicalCameraId);
        // Beauty is enabled only for a front camera with a level above 0. The request carries
        // copies of the BeautyShotUtil key and level arrays, serialized by BeautyParams into a
        // byte array.
        if (isFrontCam() && mBeautyLevel > 0) {
            int[] levels = Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length);
            int[] key = Arrays.copyOf(BeautyShotUtil.beautyKey, BeautyShotUtil.beautyKey.length);
            BeautyParams params = new BeautyParams(key, levels);
            byte[] buffer = params.toByteArray();
            parameters.put(SettingCharacteristics.NOTHING_BEAUTY_ENABLE_REQUEST, 1);
            parameters.put(SettingCharacteristics.NOTHING_BEAUTY_PARAMS_REQUEST, buffer);
            LogUtil.v(TAG, "enable beauty shot: " + params);
        }

        ArrayList<NtCameraManager.NtImage> inputImages = new ArrayList<>();
        ArrayList<Image> outputImages = new ArrayList<>();
        ArrayList<NtCameraManager.NtCaptureResult> captureResult = new ArrayList<>();

        // A single output image is dequeued from the JPEG image provider at the raw frame size.
        Image outputImage = NtCameraManager.NtCamImageProvider.Factory
                .getNtCamImageProvider(NtCameraManager.NtCamImageProvider.Type.JPEG,
                        width, height).dequeueInputImage();

        // Inputs are the six raw frames in arrival order, followed by the tuning image, which is
        // added last with an extra true argument. All are tagged with the same physical id, as are
        // the wrapped capture results.
        reprocessData.mImages.forEach(i ->
                inputImages.add(new NtCameraManager.NtImage(i, physicalCameraId)));

        inputImages.add(new NtCameraManager.NtImage(reprocessData.mTuningImage,
                physicalCameraId, true));

        outputImages.add(outputImage);


        reprocessData.mResults.forEach(r ->
                captureResult.add(new NtCameraManager.NtCaptureResult(r,
                        physicalCameraId)));

        NtCameraManager.processImgRequest(inputImages, outputImages, captureResult,
                new NtCameraManager.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ArrayList<Image> outputImages) {
                        // The output is used only when exactly one image comes back; null or any
                        // other count is dropped.
                        if (outputImages == null) {
                            return;
                        }
                        if (outputImages.size() == 1) {
                            Image img = outputImages.get(0);
                            JpegData jpegData = null;
                            // A YUV_420_888 output goes through the NV21 helper with capture
                            // orientation and mirroring applied, then is JPEG-encoded; its
                            // timestamp is divided by 1000, so 2000000 becomes 2000. A JPEG output
                            // is read directly, and any other format leaves jpegData null.
                            if (img.getFormat() == ImageFormat.YUV_420_888) {
                                YuvImage image = YuvUtils.getYuvImageFromNV21Image(img,
                                        mModuleRequester.getCaptureOrientation(),
                                        mModuleRequester.isMirror());
                                byte[] jpegBytes = SubModeUtil.nv21ToJpeg(image.getYuvData(),
                                        image.getWidth(), image.getHeight());
                                jpegData = new JpegData(jpegBytes,
                                        img.getTimestamp() / 1000, image.getWidth(), image.getHeight());
                            } else if (img.getFormat() == ImageFormat.JPEG) {
                                jpegData = SubModeUtil.getJpegData(img);
                            } else {
                                LogUtil.d(TAG, "other data");
                            }
                            addPhotoToStorage(jpegData, "", true);
                        }
                    }

                    @Override
                    public void onInputImageClosed() {
                    }

                    @Override
                    public void dumpSimulation(ArrayList<NtCameraManager.NtImage> ntInImages,
                                               ArrayList<NtCameraManager.NtCaptureResult> ntResults,
                                               Map parameter, Image ntOutImg) {
                    }

                    @Override
                    public void onBinderDie() {

                    }

                    @Override
                    public void onProcessFail() {

                    }
                }, parameters);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Base class teardown runs first, then the preview and both RAW captures are released.
        super.onDestroy();
        mTexturePreview.release();
        mMainRawImageCapture.release();
        mSubRawImageCapture.release();
    }

    /**
     * Per-burst collector shared by the three callbacks of one shutter press. Images and results
     * are appended as they arrive, and the tuning image is a single slot.
     */
    private static class ReprocessData {
        private final long mFrameNum;
        private final ArrayList<ImageReaderReference.ImageReference> mImages = new ArrayList<>();
        private final List<TotalCaptureResult> mResults = new ArrayList<>();
        private ImageReaderReference.ImageReference mTuningImage;

        protected ReprocessData(long frameNumber) {
            mFrameNum = frameNumber;
        }

        /**
         * Ready only when mImages and mResults each hold exactly mFrameNum entries and a tuning
         * image is set. For a six-frame burst, five images plus six results plus a tuning image is
         * still not ready.
         */
        protected boolean isReady() {
            return mImages.size() == mFrameNum & mTuningImage != null
                    & mResults.size() == mFrameNum;
        }
    }
}

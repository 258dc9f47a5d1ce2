/*
 * Runs a bokeh still capture that sends one secondary ("slaver") frame and a burst of main frames
 * with ISP tuning hints, then hands all of them to NtCameraManager for offline processing into one
 * photo. configOutputStream and configPreview set up the preview and capture streams, and the
 * preview callback keeps the latest preview result in mPreviewResult. onShutterButtonClick builds
 * the burst through configureMfnrRequest and registers four callbacks that fill one shared
 * ReprocessData. Whichever callback completes the set calls reprocess. The processed output is
 * then stored as a JPEG and the frames' references are released.
 */
package com.taltato.camera.mode;

import static android.hardware.camera2.CaptureRequest.JPEG_ORIENTATION;
import static com.taltato.common.setting.SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_ISP_TUNING;
import static com.taltato.common.setting.SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_COUNT;
import static com.taltato.common.setting.SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_INDEX;
import static com.taltato.common.setting.SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_TUNING_INDEX;
import static com.taltato.common.setting.SettingCharacteristics.MTK_CONTROL_STREAMING_HINT_FOR_CUSTOM_TUNING;
import static com.taltato.common.setting.SettingCharacteristics.MTK_MFNR_REQUEST_MODE_KEY;
import static com.taltato.common.setting.SettingCharacteristics.MTK_MULTI_CAM_FEATURE_MODE;
import static com.taltato.common.setting.SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING;
import static com.taltato.common.setting.SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID;
import static com.taltato.common.setting.SettingCharacteristics.QC_3A_SYNC;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.util.Range;
import android.util.Size;

import androidx.annotation.NonNull;

import com.taltato.algolib.offlineproc.NtCameraManager;
import com.taltato.algolib.offlineproc.NtCameraManager.NtCamImageProvider;
import com.taltato.algolib.offlineproc.NtCameraManager.NtCaptureResult;
import com.taltato.algolib.offlineproc.NtCameraManager.NtImage;
import com.taltato.algolib.offlineproc.NtCameraManager.OnImageAvailableListener;
import com.taltato.camera.mode.usecase.MainRawSubYuvImageCapture;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.common.ImageReaderReference.ImageReference;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.yuvutils.YuvUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemplateMtkBokehNtCam extends AbstractModeImpl {
    private static final String TAG = "TemplateMtkBokehNtCam";

    /**
     * Upper bound checked by isCaptureAccessible: a new capture is allowed while NtCameraManager
     * reports at most this many images still processing.
     */
    private static final int NT_CAM_PROCESS_NUM = 3;
    /**
     * Collects the frames and results of one shutter press; the capture callbacks fill it in any
     * order, and reprocess reads it once isReady holds.
     */
    private static class ReprocessData {
        private final ArrayList<NtImage> mMasterImages = new ArrayList<>();
        private final ArrayList<NtImage> mSlaverImages = new ArrayList<>();
        private ImageReference mTuningImage;
        private final List<NtCaptureResult> mResults = new ArrayList<>();
        /**
         * Expected master frame count, taken from logParams[10], so 6 with the current table.
         */
        private final long mFrameNum;

        protected ReprocessData(long frameNum) {
            mFrameNum = frameNum;
        }

        // Ready once all master frames, the single slaver frame, the tuning image
        // and one result per request (master frames + slaver) have arrived.
        protected boolean isReady() {
            return mMasterImages.size() == mFrameNum && mSlaverImages.size() == 1 && mTuningImage != null
                    && mResults.size() == mFrameNum + 1;
        }

        /**
         * Drops this holder's reference on the tuning image and on every master and slaver image.
         * It runs only from the processing callback, after isReady proved the tuning image
         * non-null.
         */
        protected void clear() {
            mTuningImage.decrement();
            mMasterImages.forEach(NtImage::decrement);
            mSlaverImages.forEach(NtImage::decrement);
            mMasterImages.clear();
            mResults.clear();
        }
    }

    private final TexturePreview mTexturePreview;
    private final MainRawSubYuvImageCapture mMainRawSubYuvImageCapture;
    /**
     * Latest completed preview result. onShutterButtonClick refuses to capture while it is null,
     * and reprocess reads the recommended master physical camera id from it.
     */
    private TotalCaptureResult mPreviewResult;

    public TemplateMtkBokehNtCam(int modeId, @NonNull IModuleReference moduleReference, @NonNull IModuleRequester moduleRequester) {
        super(modeId, moduleReference, moduleRequester);
        this.mTexturePreview = new TexturePreview(moduleReference, moduleRequester);
        this.mMainRawSubYuvImageCapture = new MainRawSubYuvImageCapture(mModuleReference, mModuleRequester, 48, true);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture previewTexture, Size previewSize, Size zslSize, CaptureRequest.Builder builder) {
        ArrayList<OutputConfiguration> configurations = new ArrayList<>();
        mTexturePreview.configOutputStream(configurations, previewTexture, previewSize, builder);
        mMainRawSubYuvImageCapture.configOutputStream(configurations, previewTexture, zslSize, builder);

        builder.set(CaptureRequest.CONTROL_EXTENDED_SCENE_MODE, CameraMetadata.CONTROL_EXTENDED_SCENE_MODE_BOKEH_STILL_CAPTURE);

        // QC_3A_SYNC is set only on QCOM devices; if the key is rejected with
        // IllegalArgumentException, the error is logged and setup continues without it.
        try {
            if(ProductConfig.isQCOM) {
                builder.set(QC_3A_SYNC, 1);
            }
        }catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "configOutputStream: QC_3A_SYNC not support", e);
        }

        Range<Integer> range = mModuleReference.getSettingProxy().getSettingCharacteristics().getAeTargetFpsRange(mModeId);
        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range);

        if (ProductConfig.isMTK) {
            builder.set(MTK_MULTI_CAM_FEATURE_MODE, 1);
        }

        // With P3 display support on, the builder gets stream ids 0 and 1 as the custom-tuning
        // streaming hint, plus the custom tuning hint value 2.
        if (NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1) {
            int[] mPresetStreamIds = new int[]{0, 1};
            builder.set(MTK_CONTROL_STREAMING_HINT_FOR_CUSTOM_TUNING, mPresetStreamIds);
            builder.set(NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING, 2);
            LogUtil.d(TAG, "configOutputStream, SUPPORT P3 Preview & Capture");
        }
        return configurations;
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder previewRequestBuilder, List<OutputConfiguration> configurations, SurfaceTexture previewTexture) {
        mTexturePreview.configPreview(session, previewRequestBuilder, configurations, previewTexture);
        // Stores every completed preview result so that later captures and reprocessing can read
        // the current master camera choice.
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                mPreviewResult = result;
            }
        });
    }

    @Override
    public boolean isCaptureAccessible() {
        return super.isCaptureAccessible() && NtCameraManager.getProcessingImages() <= NT_CAM_PROCESS_NUM;
    }

    @Override
    public boolean onShutterButtonClick() {
        LogUtil.d(TAG, "onShutterButtonClick E");
        if (mPreviewResult == null) {
            LogUtil.e(TAG, "onShutterButtonClick return for previewResult is null ");
            return false;
        }
        // [10]: master frame count, [11]: tuning frame index, [12..]: per-frame ISP indices
        long[] logParams = {641L, 10001690L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 10002331L, 6L, 1L, 0L, 1L, 2L, 3L, 4L, 5L, 0L, 22L};

        // A fresh builder is configured with the tuning image outputs, and configureMfnrRequest
        // then appends the slaver request and the master requests to the list in that order.
        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        mMainRawSubYuvImageCapture.configCaptureRequestBuilderWithTuningImage(builder);
        ArrayList<CaptureRequest> requests = new ArrayList<>();
        configureMfnrRequest(mMainRawSubYuvImageCapture.getId(), builder, logParams, requests);

        builder.removeTarget(mMainRawSubYuvImageCapture.getTuningImageSurface());
        builder.removeTarget(mMainRawSubYuvImageCapture.getSubImageReader().getSurface());

        // With logParams[10] = 6, this ReprocessData waits for 6 master images, 1 slaver image,
        // the tuning image and 7 capture results.
        final ReprocessData reprocessData = new ReprocessData(logParams[10]);
        final CameraCaptureSession.CaptureCallback captureResultCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                LogUtil.d(TAG, "onCaptureCompleted: " + result);

                NtCaptureResult ntCaptureResult;
                // The "slaver" tag is set only on the secondary request in configureMfnrRequest,
                // so every other result is attributed to the main camera id.
                if("slaver".equals(request.getTag())) {
                    int slaverId = Integer.parseInt(mMainRawSubYuvImageCapture.getSubId());
                    ntCaptureResult = new NtCaptureResult(result, slaverId);
                } else {
                    int masterId = Integer.parseInt(mMainRawSubYuvImageCapture.getId());
                    ntCaptureResult = new NtCaptureResult(result, masterId);
                }
                // Every callback checks isReady after adding its item, so whichever of results,
                // master, slaver or tuning arrives last starts reprocessing.
                reprocessData.mResults.add(ntCaptureResult);
                if (reprocessData.isReady()) {
                    reprocess(reprocessData);
                }
            }
        };
        // Each main-camera frame is wrapped with the main camera id; acquireNextImage takes frames
        // in order, so every burst frame is collected.
        final ImageCapture.OnImageAvailableListener masterRawImageCallback = (reader, usageId) -> {
            ImageReference imageReference = reader.acquireNextImage();
            if (imageReference == null) {
                return;
            }
            LogUtil.d(TAG, "master Image onImageAvailable" + imageReference.get());

            int masterId = Integer.parseInt(mMainRawSubYuvImageCapture.getId());
            final NtImage ntImage = new NtImage(imageReference, masterId);
            reprocessData.mMasterImages.add(ntImage);
            if (reprocessData.isReady()) {
                reprocess(reprocessData);
            }
        };

        // Takes the secondary camera's single frame and wraps it with the sub camera id.
        final ImageCapture.OnImageAvailableListener slaverRawImageCallback = (reader, usageId) -> {
            LogUtil.i(TAG, "slaver Image onImageAvailable");
            ImageReference imageReference = reader.acquireNextImage();
            if (imageReference == null) {
                return;
            }
            int slaverId = Integer.parseInt(mMainRawSubYuvImageCapture.getSubId());
            final NtImage ntImage = new NtImage(imageReference, slaverId);
            reprocessData.mSlaverImages.add(ntImage);
            if (reprocessData.isReady()) {
                reprocess(reprocessData);
            }
        };

        // Only the latest tuning image is kept, and any earlier one is replaced. Only the first
        // master request carries the tuning surface.
        final ImageCapture.OnImageAvailableListener tuningImageCallback = (reader, usageId) -> {
            ImageReference imageReference = reader.acquireLatestImage();
            if (imageReference == null) {
                return;
            }
            LogUtil.d(TAG, "tuning Image onImageAvailable image:" + imageReference.get());
            reprocessData.mTuningImage = imageReference;
            if (reprocessData.isReady())
                reprocess(reprocessData);
        };

        // Submits the prepared requests with all four listeners and the module handler; the
        // boolean result from captureBurstEx is what the shutter click returns.
        return mMainRawSubYuvImageCapture.captureBurstEx(
                requests,
                captureResultCallback,
                masterRawImageCallback,
                slaverRawImageCallback,
                tuningImageCallback,
                null, mModuleReference.getHandler());
    }

    /**
     * Builds the offline-processing call: the metadata map, the input images and the result list
     * go in, and one JPEG-provider image comes out. The output image has the same size as the
     * first master frame.
     */
    private void reprocess(ReprocessData reprocessData) {
        int width = reprocessData.mMasterImages.get(0).getWidth();
        int height = reprocessData.mMasterImages.get(0).getHeight();
        final HashMap captureMetaData = new HashMap<>();
        final int reprocessMode = 36864;
        // The physical master id comes from the last preview result. It is used both in the
        // metadata and as the camera id of the tuning image's NtImage.
        int masterPhysicalId = SettingCharacteristics.getRecommendMasterCameraId(mPreviewResult);
        captureMetaData.put(NT_QCOM_OFFLINE_PHYSICAL_CAMERAID, masterPhysicalId);
        captureMetaData.put(JPEG_ORIENTATION, mModuleRequester.getCaptureOrientation());
        captureMetaData.put("nt_cam_operation_mode", reprocessMode);
        captureMetaData.put("nt_cam_offline_mode", 6);
        captureMetaData.put("nt_cam_offline_width", width);
        captureMetaData.put("nt_cam_offline_height", height);

        final ArrayList<NtImage> inputImages = new ArrayList<>();
        final ArrayList<Image> outputImages = new ArrayList<>();
        Image image = NtCamImageProvider.Factory.getNtCamImageProvider(NtCamImageProvider.Type.JPEG, width, height).dequeueInputImage();

        // Input order is all master frames, then the slaver frame, then the tuning image marked by
        // the extra true flag.
        inputImages.addAll(reprocessData.mMasterImages);
        inputImages.addAll(reprocessData.mSlaverImages);
        inputImages.add(new NtImage(reprocessData.mTuningImage, masterPhysicalId, true));
        outputImages.add(image);

        OnImageAvailableListener onImageAvailableListener = new OnImageAvailableListener() {
            @Override
            public void onInputImageClosed() {

            }

            @Override
            public void onImageAvailable(ArrayList<Image> list) {
                // Output is handled only when exactly one image comes back. clear still runs in
                // every case, so image references are released even if nothing is saved.
                if(list != null && list.size() == 1) {
                    Image output = list.get(0);
                    JpegData jpegData = null;
                    // A YUV output is rotated and mirrored to match the capture, then encoded to
                    // JPEG. Its timestamp is turned from nanoseconds into microseconds:
                    // 2,000,000,000 ns becomes 2,000,000.
                    if (output.getFormat() == ImageFormat.YUV_420_888) {
                        YuvImage yuvImage = YuvUtils.getYuvImageFromNV21Image(output, mModuleRequester.getCaptureOrientation(),
                                mModuleRequester.isMirror());
                        byte[] jpegBuffer = SubModeUtil.nv21ToJpeg(yuvImage.getYuvData(), yuvImage.getWidth(),
                                yuvImage.getHeight());

                        jpegData = new JpegData(jpegBuffer, output.getTimestamp() / 1000L, yuvImage.getWidth(), yuvImage.getHeight());
                    } else if (output.getFormat() == ImageFormat.JPEG) {
                        jpegData = SubModeUtil.getJpegData(output);
                    }else {
                        LogUtil.d(TAG, "other data");
                    }
                    addPhotoToStorage(jpegData, "", true);
                }
                reprocessData.clear();
            }

            @Override
            public void onProcessFail() {

            }

            @Override
            public void dumpSimulation(ArrayList<NtImage> arrayList, ArrayList<NtCaptureResult> arrayList1, Map map, Image image) {

            }

            @Override
            public void onBinderDie() {

            }
        };

        // The results are copied into a new list because clear empties mResults when processing
        // finishes, and that would otherwise change the list already handed over.
        NtCameraManager.processImgRequest(inputImages, outputImages, new ArrayList<>(reprocessData.mResults), onImageAvailableListener, captureMetaData);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The preview and capture use cases are released after the base class teardown.
        super.onDestroy();
        mTexturePreview.release();
        mMainRawSubYuvImageCapture.release();
    }

    /**
     * Fills requests with one slaver request followed by logParam[10] master requests, all built
     * from one shared builder. Each build() fixes the builder's state at that moment, so the order
     * of sets and target changes decides what each request carries.
     */
    private void configureMfnrRequest(String cameraId, CaptureRequest.Builder requestBuilder,
                                      long[] logParam,
                                      List<CaptureRequest> requests) {
        LogUtil.d(TAG, "configureMfnrRequest invoke");
        // ZSL is turned on and noise reduction is turned off, and both apply to the slaver request
        // and to every master request.
        requestBuilder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);

        SettingCharacteristics.setNoiseReduction(requestBuilder, false);
        mMainRawSubYuvImageCapture.configCaptureRequestBuilderWithTuningImage(requestBuilder);
        requestBuilder.removeTarget(mMainRawSubYuvImageCapture.getTuningImageSurface());
        // Before the slaver request is built, the builder is left with only the sub reader as a
        // target, so that request fills only the secondary stream.
        requestBuilder.removeTarget(mMainRawSubYuvImageCapture.getImageReader().getSurface());
        // slaver
        requestBuilder.addTarget(mMainRawSubYuvImageCapture.getSubImageReader().getSurface());
        requestBuilder.setTag("slaver");
        CaptureRequest captureSlaverRequest = requestBuilder.build();
        requestBuilder.setTag(null);
        // master
        int mfnrCount = (int)logParam[10];
        // The EV and MFNR/ISP hints are set after the slaver request was built, so only master
        // requests carry them.
        requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mModuleReference.getFeatureManager().getEvValue());
        requestBuilder.set(MTK_CONTROL_CAPTURE_HINT_FOR_ISP_TUNING, 1);
        requestBuilder.set(MTK_MFNR_REQUEST_MODE_KEY, 0);
        requests.add(captureSlaverRequest);

        requestBuilder.removeTarget(mMainRawSubYuvImageCapture.getSubImageReader().getSurface());
        // Master requests target the tuning surface and the main reader. Only the first one keeps
        // the tuning surface, and it is tagged "masterResult".
        requestBuilder.addTarget(mMainRawSubYuvImageCapture.getTuningImageSurface());
        requestBuilder.addTarget(mMainRawSubYuvImageCapture.getImageReader().getSurface());
        for (int i = 0; i < mfnrCount; i++) {
            if (i != 0) {
                requestBuilder.removeTarget(mMainRawSubYuvImageCapture.getTuningImageSurface());
                requestBuilder.setTag(null);
            } else {
                requestBuilder.setTag("masterResult");
            }
            // With the current table, frame count is 6 and tuning index is logParam[11] = 1. Frame
            // i gets ISP index logParam[12 + i], so indices 0 to 5 for i = 0 to 5.
            requestBuilder.set(MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_COUNT, (int)logParam[10]);
            requestBuilder.set(MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_INDEX, (int)logParam[12 + i]);
            requestBuilder.set(MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_TUNING_INDEX, logParam[11]);
            CaptureRequest request = requestBuilder.build();
            requests.add(request);
        }

        // reset the MFNR / ISP tuning hints
        requestBuilder.set(MTK_CONTROL_CAPTURE_HINT_FOR_ISP_TUNING, null);
        // Clearing these keys keeps the per-burst hints out of any later request built from the
        // same builder.
        requestBuilder.set(MTK_MFNR_REQUEST_MODE_KEY, null);
        requestBuilder.set(MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_COUNT, null);
        requestBuilder.set(MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_INDEX, null);
        requestBuilder.set(MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_TUNING_INDEX, null);

        LogUtil.d(TAG, "configureMfnrRequest invoke E");
    }
}

/*
 * Runs a raw HDR offline request. process reads preview metadata held in a RawHDRInfo from the
 * data collector's extra and adds its color-correction transform and gamma data to featureParams,
 * along with the output size, ids, a noise-reduction mode and a binning-scaled crop region. It
 * then sends every buffered frame and capture result to NtCameraManager.processImgRequest. The
 * listener converts the returned image into JpegData with EXIF, reports failure by session id, and
 * gives CaptureFilter back one used-image count per buffered frame. RawHDRInfo is a fluent holder
 * whose setters return the same instance so calls can be chained.
 */
package com.taltato.camera.pipeline.ncf.qcom;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.media.Image;
import android.util.Size;

import com.taltato.algolib.offlineproc.NtCameraManager;
import com.taltato.algolib.offlineproc.NtCameraManager.NtCamImageProvider;
import com.taltato.camera.pipeline.ncf.CaptureFilter;
import com.taltato.camera.pipeline.ncf.NcfBaseAlgoNode;
import com.taltato.camera.pipeline.ncf.NcfCaptureCommonParameter;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SubModeUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class NcfRawHdrNode extends NcfBaseAlgoNode {

    /**
     * Each setter stores the given array or object reference as passed and returns this, so a
     * caller can chain all setters in one expression.
     */
    public static class RawHDRInfo {
        private int[] mExpoCompens;
        private int[] mExposureGains;
        private int[] mExpoDownscales;
        private long[] mExposureTimes;
        private int[] mOutFrameNum;
        private CameraCharacteristics mCameraCharacteristics;
        private float mDarkAreaGain;
        /**
         * process reads the color-correction transform and gamma result from this field and
         * dereferences it without a null check, so it must be set before process runs.
         */
        private TotalCaptureResult mPreviewResult;

        public RawHDRInfo setExpoCompens(int[] expoCompens) {
            mExpoCompens = expoCompens;
            return this;
        }

        public RawHDRInfo setExposureGains(int[] exposureGains) {
            mExposureGains = exposureGains;
            return this;
        }

        public RawHDRInfo setExpoDownscales(int[] expoDownscales) {
            mExpoDownscales = expoDownscales;
            return this;
        }

        public RawHDRInfo setExposureTimes(long[] exposureTimes) {
            mExposureTimes = exposureTimes;
            return this;
        }

        public RawHDRInfo setOutFrameNum(int[] outFrameNum) {
            mOutFrameNum = outFrameNum;
            return this;
        }

        public RawHDRInfo setCameraCharacteristics(CameraCharacteristics cameraCharacteristics) {
            mCameraCharacteristics = cameraCharacteristics;
            return this;
        }

        public RawHDRInfo setDarkAreaGain(float darkAreaGain) {
            mDarkAreaGain = darkAreaGain;
            return this;
        }

        public RawHDRInfo setPreviewResult(TotalCaptureResult previewResult) {
            mPreviewResult = previewResult;
            return this;
        }
    }

    public NcfRawHdrNode(NcfCaptureCommonParameter mCaptureCommonParameter) {
        super(mCaptureCommonParameter);
    }

    @Override
    public void process() {
        LogUtil.d(TAG, "doRawHdr Algo E");
        // Both this object and its mPreviewResult must be non-null, because both are dereferenced
        // below.
        RawHDRInfo rawHDRInfo = mDataCollector.getExtra().getRawHdrInfo();

        int outputWidth = mCaptureCommonParameter.getOutputSize().getWidth();
        int outputHeight = mCaptureCommonParameter.getOutputSize().getHeight();

        HashMap<Object, Object> featureParams = new HashMap<>();
        // The extra's camera id, not the holder's physical id, serves as the offline physical
        // camera id, drives the front-camera check, and tags every NtImage and NtCaptureResult.
        int cameraId = mDataCollector.getExtra().getCameraId();

        SettingCharacteristics.getCCM(rawHDRInfo.mPreviewResult);
        // Color correction and gamma are taken from the preview result, not from the captured
        // frames' results, and are forwarded as request keys below.
        ColorSpaceTransform ccmTransform = rawHDRInfo.mPreviewResult.get(CaptureResult.COLOR_CORRECTION_TRANSFORM);

        LogUtil.i(TAG, "outputWidth:" + outputWidth + ", outputHeight:" + outputHeight + ", cameraId:" + cameraId);

        // The gamma bytes are passed through unchanged as QC_GAMMA_REQUEST.
        byte[] gammaResult = rawHDRInfo.mPreviewResult.get(SettingCharacteristics.QC_GAMMA_RESULT);

        featureParams.put(CaptureRequest.JPEG_ORIENTATION, mDataCollector.getExtra().getCaptureOri());
        LogUtil.i(TAG, "sessionType :" + mDataCollector.getExtra().getSessionType()
                + ", phyId: " + cameraId + ", logicalId:" + mDataCollector.getExtra().getCaptureHolder().getLogicalCameraId());
        featureParams.put("nt_cam_operation_mode", mCaptureCommonParameter.getSessionType());
        featureParams.put("nt_cam_offline_width", outputWidth);
        featureParams.put("nt_cam_offline_height", outputHeight);
        featureParams.put("nt_cam_logical_cameraid", mDataCollector.getExtra().getCaptureHolder().getLogicalCameraId());
        // Camera2 defines noise-reduction mode 1 as FAST.
        featureParams.put(CaptureRequest.NOISE_REDUCTION_MODE, 1);
        featureParams.put(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID, cameraId);
        featureParams.put(SettingCharacteristics.NT_RAW_HDR_ENABLE, 1);
        // A null transform or gamma array is still stored, since HashMap accepts null values.
        featureParams.put(CaptureRequest.COLOR_CORRECTION_TRANSFORM, ccmTransform);
        featureParams.put(SettingCharacteristics.QC_GAMMA_REQUEST, gammaResult);

        TotalCaptureResult captureResult = mDataCollector.getTotalCaptureResult().get(0);
        // The crop region is read from the request behind the first capture result, so the result
        // list must not be empty.
        Rect cropRegion = captureResult.getRequest().get(CaptureRequest.SCALER_CROP_REGION);
        Size binningFactor = mCaptureCommonParameter.getCameraCharacteristics().get(CameraCharacteristics.SENSOR_INFO_BINNING_FACTOR);

        // scale the crop region by the sensor binning factor
        if (cropRegion != null && binningFactor != null) {
            // The scaling happens in place and uses each axis separately. With a binning factor of
            // width 2 and height 1, (10,20,110,220) becomes (20,20,220,220). No crop key is added
            // when either input is null.
            cropRegion.left = cropRegion.left * binningFactor.getWidth();
            cropRegion.top = cropRegion.top * binningFactor.getHeight();
            cropRegion.right = cropRegion.right * binningFactor.getWidth();
            cropRegion.bottom = cropRegion.bottom * binningFactor.getHeight();
            featureParams.put(CaptureRequest.SCALER_CROP_REGION, cropRegion);
        }

        // Feature-map entries override any same-key values set above, including the
        // noise-reduction mode and the color transform.
        if (mDataCollector.getExtra().getCaptureHolder().getFeatureMap() != null) {
            featureParams.putAll(mDataCollector.getExtra().getCaptureHolder().getFeatureMap());
        }

        ArrayList<NtCameraManager.NtImage> ntImage = new ArrayList<>();
        ArrayList<Image> outImage = new ArrayList<>();
        ArrayList<NtCameraManager.NtCaptureResult> ntCaptureResults = new ArrayList<>();
        // A front camera always gets JPEG; a rear camera gets JPEG_R only when Ultra HDR is on.
        // For example, a front id with Ultra HDR on still yields JPEG.
        NtCamImageProvider ntCamImageProvider = NtCamImageProvider.Factory.getNtCamImageProvider(
                Utils.isFrontCamera(cameraId)
                        ? NtCamImageProvider.Type.JPEG
                        : mCaptureCommonParameter.isUltraHdrOn()
                                ? NtCamImageProvider.Type.JPEG_R
                                : NtCamImageProvider.Type.JPEG, outputWidth, outputHeight);
        // The dequeued image is the output buffer the processing fills.
        Image image = ntCamImageProvider.dequeueInputImage();

        mDataCollector.getImageBuffer().forEach(ntImageBuffer -> {
            ntImage.add(new NtCameraManager.NtImage(ntImageBuffer.getImageRef(), cameraId));
        });
        outImage.add(image);
        // Each result is wrapped with its own new, empty key map, using the three-argument
        // constructor rather than the two-argument form.
        for (int i = 0; i < mDataCollector.getTotalCaptureResult().size(); i++) {
            HashMap<CaptureRequest.Key<?>, Object> keyObjectHashMap = new HashMap<>();
            NtCameraManager.NtCaptureResult ntCaptureResult = new NtCameraManager.NtCaptureResult(mDataCollector.getTotalCaptureResult().get(i), cameraId, keyObjectHashMap);
            ntCaptureResults.add(ntCaptureResult);
        }
        NtCameraManager.processImgRequest(ntImage, outImage, ntCaptureResults, new BaseImageAvailableListener() {
            @Override
            public void onImageAvailable(ArrayList<Image> images) {
                // Any non-null list is accepted, and its first image is treated as the result.
                if (images != null) {
                    Image resultImage = images.get(0);
                    JpegData jpegData = SubModeUtil.getJpegData(resultImage);
                    LogUtil.i(TAG, "resultJpeg width:" + resultImage.getWidth() + ", height:" + resultImage.getHeight());
                    // Positive holder timestamps are used as is; otherwise the current time in
                    // milliseconds is taken.
                    long timestamp = mDataCollector.getExtra().getCaptureHolder() != null
                            && mDataCollector.getExtra().getCaptureHolder().getTimeStamp() > 0L
                            ? mDataCollector.getExtra().getCaptureHolder().getTimeStamp()
                            : System.currentTimeMillis();
                    jpegData.setTimestamp(timestamp);
                    // The ultra-HDR flag depends on the returned image's format matching JPEG_R's
                    // fmt.
                    jpegData.setUltraHdrOrSnapShut(resultImage.getFormat() == NtCamImageProvider.Type.JPEG_R.fmt);
                    jpegData.addExifMessage(timestamp, mDataCollector.getExtra().getCaptureOri(), false,
                            mDataCollector.getExtra().getLocation(), mDataCollector.getTotalCaptureResult().get(0),
                            mDataCollector.getExtra().getCaptureHolder().getMakerNote().build());
                    nodeProcessListener.onNodeProcessSuccess(jpegData);
                }
            }

            @Override
            public void onInputImageClosed() {
                // Gives CaptureFilter back one count per buffered input frame.
                CaptureFilter.getInstance().decreaseUsedImages(mDataCollector.getImageBuffer().size());
            }

            @Override
            public void onBinderDie() {
                // Binder death releases the same per-frame count, without logging.
                CaptureFilter.getInstance().decreaseUsedImages(mDataCollector.getImageBuffer().size());
            }

            @Override
            public void onProcessFail() {
                LogUtil.e(TAG, "onProcessFail");
                // Failure is reported by session id and only when a listener is set.
                if (nodeProcessListener != null) {
                    nodeProcessListener.onNodeProcessFail(mCaptureCommonParameter.getSessionId());
                }
            }
        }, featureParams);

        LogUtil.i(TAG, "process end");

    }

    private static final String TAG = "NcfRawHdrNode";

}

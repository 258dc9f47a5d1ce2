/*
 * Turns the collected raw frames and one tuning buffer into a single JPEG or JPEG_R image by
 * handing them to the native NtCameraManager for offline processing. process() reads the
 * STRawHDRInfo stored on the data collector's extra and fills a request map with output size,
 * camera ids, gains, colour transform and crop region. It then pairs each capture result with its
 * own exposure compensation. The listener passed to processImgRequest wraps the returned image as
 * JpegData with timestamp and EXIF, reports success or failure to nodeProcessListener, and lowers
 * CaptureFilter's used-image count when inputs close or the binder dies.
 */
package com.taltato.camera.pipeline.ncf.mtk;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.media.Image;

import com.taltato.algolib.offlineproc.NtCameraManager;
import com.taltato.camera.pipeline.ncf.CaptureFilter;
import com.taltato.camera.pipeline.ncf.NcfBaseAlgoNode;
import com.taltato.camera.pipeline.ncf.NcfCaptureCommonParameter;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SubModeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * Algorithm node for this raw mode; all work happens in process(), and results come back only
 * through the listener callbacks, not as a return value.
 */
public class NcfSTRawHdrNode extends NcfBaseAlgoNode {
    private static final String TAG = "NcfSTRawHdrNode";

    public NcfSTRawHdrNode(NcfCaptureCommonParameter captureCommonParameter) {
        super(captureCommonParameter);
    }

    @Override
    public void process() {
        LogUtil.d(TAG, "doSTRawHdr Algo E");

        // The info object and its preview result must be set before process() runs, because both
        // are dereferenced without checks.
        STRawHDRInfo rawHdrInfo = mDataCollector.getExtra().getStRawHdrInfo();
        int outputWidth = mCaptureCommonParameter.getOutputSize().getWidth();
        int outputHeight = mCaptureCommonParameter.getOutputSize().getHeight();
        HashMap requestMap = new HashMap<>();
        int cameraId = mDataCollector.getExtra().getCameraId();
        // tryGet is given a fresh three-element zero array as its default, so the ADRC gain sent
        // in the request and written to the maker note always has a value.
        int[] adrcGain = SettingCharacteristics.tryGet(rawHdrInfo.mPreviewResult,
                SettingCharacteristics.MTK_3A_FEATURE_ADRCGAIN, new int[3]);
        SettingCharacteristics.getCCM(rawHdrInfo.mPreviewResult);
        // The colour transform comes from the preview result, not from any capture result, and is
        // forwarded unchanged as the request's colour correction transform.
        ColorSpaceTransform ccmFrame = rawHdrInfo.mPreviewResult
                .get(CaptureResult.COLOR_CORRECTION_TRANSFORM);
        LogUtil.i(TAG, "outputWidth:" + outputWidth
                + ", outputHeight:" + outputHeight
                + ", cameraId:" + cameraId);
        requestMap.put(CaptureRequest.JPEG_ORIENTATION, mDataCollector.getExtra().getCaptureOri());
        LogUtil.i(TAG, "sessionType :" + mDataCollector.getExtra().getSessionType()
                + ", phyId: " + cameraId
                + ", logicalId:" + mDataCollector.getExtra().getCaptureHolder().getLogicalCameraId());
        requestMap.put("nt_cam_operation_mode",
                mCaptureCommonParameter.getSessionType());
        requestMap.put("nt_cam_offline_width", outputWidth);
        requestMap.put("nt_cam_offline_height", outputHeight);
        requestMap.put("nt_cam_logical_cameraid",
                mDataCollector.getExtra().getCaptureHolder().getLogicalCameraId());
        // Value 1 is the camera2 FAST noise reduction mode.
        requestMap.put(CaptureRequest.NOISE_REDUCTION_MODE, 1);
        requestMap.put(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID, cameraId);
        requestMap.put(SettingCharacteristics.NT_RAW_HDR_ENABLE, 1);
        requestMap.put(SettingCharacteristics.NOTHING_EXPOTIME_DARK_GAIN_REQUEST,
                rawHdrInfo.mDarkAreaGain);
        requestMap.put(SettingCharacteristics.MTK_3A_FEATURE_ADRCGAIN_REQUEST, adrcGain);
        requestMap.put(CaptureRequest.COLOR_CORRECTION_TRANSFORM, ccmFrame);
        requestMap.put(SettingCharacteristics.NOTHING_EXPOTIME_DOWNSCALER_REQUEST,
                rawHdrInfo.mExpoDownscales);
        // The crop region is read from the request of the first capture result, so at least one
        // capture result must exist. A null crop leaves the key out of the map.
        Rect zoomCropRegion = mDataCollector.getTotalCaptureResult().get(0)
                .getRequest().get(CaptureRequest.SCALER_CROP_REGION);

        if (zoomCropRegion != null) {
            requestMap.put(CaptureRequest.SCALER_CROP_REGION, zoomCropRegion);
        }
        // The feature map is merged last, so any of its entries overrides a key already put above,
        // including crop region or orientation.
        if (mDataCollector.getExtra().getCaptureHolder().getFeatureMap() != null) {
            requestMap.putAll(mDataCollector.getExtra().getCaptureHolder().getFeatureMap());
        }
        ArrayList<NtCameraManager.NtImage> inputList = new ArrayList<>();
        ArrayList<Image> outputList = new ArrayList<>();
        ArrayList<NtCameraManager.NtCaptureResult> resultList = new ArrayList<>();

        // Front cameras always get plain JPEG output. For other cameras, JPEG_R is chosen only
        // when Ultra HDR is on. For example, a rear camera with Ultra HDR off gets JPEG.
        Image resultJpeg = NtCameraManager.NtCamImageProvider.Factory
                .getNtCamImageProvider(Utils.isFrontCamera(cameraId)
                                ? NtCameraManager.NtCamImageProvider.Type.JPEG
                                : mCaptureCommonParameter.isUltraHdrOn()
                                ? NtCameraManager.NtCamImageProvider.Type.JPEG_R
                                : NtCameraManager.NtCamImageProvider.Type.JPEG,
                        outputWidth, outputHeight).dequeueInputImage();
        // Inputs keep the image buffer's order, and the tuning buffer is appended after all
        // frames.
        mDataCollector.getImageBuffer().forEach(el -> {
            inputList.add(new NtCameraManager.NtImage(el.getImageRef(), cameraId));
        });
        // the first tuning buffer is passed as an extra input flagged as tuning data
        inputList.add((new NtCameraManager.NtImage(mDataCollector.getTuningImageBuffer().get(0).getImageRef(), cameraId,true)));
        outputList.add(resultJpeg);

        // mExpoCompens and mExpoDownscales are indexed by capture-result position, so each must
        // have at least as many entries as there are results. With three results, indices 0 to 2
        // are read.
        for (int i = 0; i < mDataCollector.getTotalCaptureResult().size(); i++) {
            HashMap<CaptureRequest.Key<?>, Object> keyListener = new HashMap<>();
            // The sent value is the stored one, for example -2 is sent as -2.
            keyListener.put(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                    rawHdrInfo.mExpoCompens[i]);

            LogUtil.i(TAG, "Ev :" + rawHdrInfo.mExpoCompens[i] +
                    ", exp downscaler: " + rawHdrInfo.mExpoDownscales[i] +
                    " darkAreaGain:" + rawHdrInfo.mDarkAreaGain);
            resultList.add(new NtCameraManager.NtCaptureResult(
                    mDataCollector.getTotalCaptureResult().get(i), cameraId,
                    keyListener));
        }
        // For example, an ADRC gain of 1.5 is printed as "1.50". Lcep shows the ADRC array, and
        // Anchor shows the first result's GTM curve, or six zeros when the key is absent.
        String makerNoteInfo = String.format(Locale.ENGLISH, "[STRAWHDR:ADRCGain:%.2f,Lcep:%s,Anchor:%s]",
                SettingCharacteristics.getAdrcGain(mDataCollector.getTotalCaptureResult().get(0)),
                Arrays.toString(adrcGain),
                Arrays.toString(SettingCharacteristics.tryGet(
                        mDataCollector.getTotalCaptureResult().get(0),
                        SettingCharacteristics.NOTHING_CAPTURE_TONE_GTM_CURVE_RESULT, new int[6]))
        );
        // The string is stored under "PROC" in the maker note, which is built into the EXIF once
        // the processed image arrives.
        mDataCollector.getExtra().getCaptureHolder().getMakerNote().put(
                "PROC",
                makerNoteInfo);

        NtCameraManager.processImgRequest(inputList, outputList, resultList,
                new BaseImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ArrayList<Image> images) {
                        // A null image list reports neither success nor failure, and only the
                        // first returned image is used.
                        if (images != null) {

                            Image res = images.get(0);
                            JpegData jpegData = SubModeUtil.getJpegData(res);
                            LogUtil.i(TAG, "resultJpeg width:" + res.getWidth() +
                                    ", height:" + res.getHeight());
                            // The capture holder's timestamp is used only when it is positive;
                            // otherwise the current wall-clock time in milliseconds is used.
                            long timeStamp = (mDataCollector.getExtra().getCaptureHolder() != null
                                    && mDataCollector.getExtra().getCaptureHolder().getTimeStamp() > 0)
                                    ? mDataCollector.getExtra().getCaptureHolder().getTimeStamp()
                                    : System.currentTimeMillis();

                            jpegData.setTimestamp(timeStamp);
                            // The JPEG_R flag is derived from the format of the image actually
                            // returned, not from the format that was requested.
                            jpegData.setUltraHdrOrSnapShut(res.getFormat()
                                    == NtCameraManager.NtCamImageProvider.Type.JPEG_R.fmt);

                            jpegData.addExifMessage(timeStamp, 0, false,
                                    mDataCollector.getExtra().getLocation(),
                                    mDataCollector.getTotalCaptureResult().get(0),
                                    mDataCollector.getExtra().getCaptureHolder()
                                            .getMakerNote().build());

                            nodeProcessListener.onNodeProcessSuccess(jpegData);
                        }
                    }

                    @Override
                    public void onInputImageClosed() {
                        // The decrement equals the number of buffered frames; the tuning buffer is
                        // not counted. Input close and binder death release the same amount.
                        CaptureFilter.getInstance()
                                .decreaseUsedImages(mDataCollector.getImageBuffer().size());
                    }

                    @Override
                    public void onBinderDie() {
                        CaptureFilter.getInstance()
                                .decreaseUsedImages(mDataCollector.getImageBuffer().size());
                    }

                    @Override
                    public void onProcessFail() {
                        // Failure is reported with the session id only when a listener is
                        // attached.
                        if (nodeProcessListener != null) {
                            nodeProcessListener.onNodeProcessFail(
                                    mCaptureCommonParameter.getSessionId());
                        }
                    }
                }, requestMap);
        LogUtil.i(TAG, "process end");
    }


    /**
     * Fluent holder: each setter stores the given reference and returns this, so calls can be
     * chained. process() reads only the exposure compensations, downscales, dark-area gain and
     * preview result.
     */
    public static class STRawHDRInfo {
        private int[] mExpoCompens;
        private int[] mExposureGains;
        private int[] mExpoDownscales;
        private long[] mExposureTimes;

        private int[] mOutFrameNum;
        private CameraCharacteristics mCameraCharacteristics;
        private float mDarkAreaGain;

        private TotalCaptureResult mPreviewResult;

        public STRawHDRInfo setExpoCompens(int[] expoCompens) {
            mExpoCompens = expoCompens;
            return this;
        }

        public STRawHDRInfo setExposureGains(int[] exposureGains) {
            mExposureGains = exposureGains;
            return this;
        }

        public STRawHDRInfo setExpoDownscales(int[] expoDownscales) {
            mExpoDownscales = expoDownscales;
            return this;
        }

        public STRawHDRInfo setExposureTimes(long[] exposureTimes) {
            mExposureTimes = exposureTimes;
            return this;
        }

        public STRawHDRInfo setOutFrameNum(int[] outFrameNum) {
            mOutFrameNum = outFrameNum;
            return this;
        }

        public STRawHDRInfo setCameraCharacteristics(
                CameraCharacteristics cameraCharacteristics) {
            mCameraCharacteristics = cameraCharacteristics;
            return this;
        }

        public STRawHDRInfo setDarkAreaGain(float darkAreaGain) {
            mDarkAreaGain = darkAreaGain;
            return this;
        }

        public STRawHDRInfo setPreviewResult(TotalCaptureResult previewResult) {
            mPreviewResult = previewResult;
            return this;
        }
    }
}

/*
 * Sends a single capture to NtCameraManager for offline processing into one JPEG. process() fills
 * a request map with orientation, session type, output size, the logical and physical ids and a
 * crop region. The crop region is recomputed when the preview result reports in-sensor zoom. It
 * then passes every buffered image, every tuning buffer and every capture result. The listener
 * wraps the first returned image as JpegData with timestamp and EXIF and reports success or
 * failure. It also lowers CaptureFilter's used-image count by one when inputs close or the binder
 * dies.
 */
package com.taltato.camera.pipeline.ncf.mtk;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;

import com.taltato.algolib.offlineproc.NtCameraManager;
import com.taltato.camera.pipeline.ncf.CaptureFilter;
import com.taltato.camera.pipeline.ncf.NcfBaseAlgoNode;
import com.taltato.camera.pipeline.ncf.NcfCaptureCommonParameter;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SubModeUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class NcfSingleCaptureNode extends NcfBaseAlgoNode {
    public static final String TAG = "NcfSingleCaptureNode";

    public NcfSingleCaptureNode(NcfCaptureCommonParameter captureCommonParameter) {
        super(captureCommonParameter);
    }

    @Override
    public void process() {
        LogUtil.i(TAG, "process start");
        int width = mCaptureCommonParameter.getOutputSize().getWidth();
        int height = mCaptureCommonParameter.getOutputSize().getHeight();
        HashMap requestMap = new HashMap<>();
        // The physical id comes from the capture holder and tags every input image and capture
        // result below.
        int cameraId = mDataCollector.getExtra().getCaptureHolder().getPhysicalId();
        // The crop is read from the first capture result's request. If it is null, both the
        // in-sensor zoom check and the crop key are skipped.
        Rect baseRect = mDataCollector.getTotalCaptureResult().get(0)
                .getRequest().get(CaptureRequest.SCALER_CROP_REGION);

        requestMap.put(CaptureRequest.JPEG_ORIENTATION,
                mDataCollector.getExtra().getCaptureOri());

        requestMap.put("nt_cam_operation_mode",
                mCaptureCommonParameter.getSessionType());

        requestMap.put("nt_cam_offline_width", width);
        requestMap.put("nt_cam_offline_height", height);
        requestMap.put("nt_cam_logical_cameraid",
                mDataCollector.getExtra().getCaptureHolder().getLogicalCameraId());

        requestMap.put(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID, cameraId);

        LogUtil.d(TAG, "request zoomCropRegion: " + baseRect);
        boolean inSensorZoomStatus = false;
        if (baseRect != null) {
            // The flag is read from the preview result with a default of 0, so only an explicit
            // value of 1 enables in-sensor zoom handling.
            if (SettingCharacteristics.tryGet(mCaptureCommonParameter.getPreviewResult(),
                    SettingCharacteristics.NT_IN_SENSOR_ZOOM_ENABLE_KEY, 0) == 0x1) {
                inSensorZoomStatus = true;
            }
            LogUtil.d(TAG, "inSensorZoomStatus:  " + inSensorZoomStatus);
            // The effective ratio is the user zoom divided by the product's in-sensor ratio. For
            // example, a zoom of 4.0 with an in-sensor ratio of 2.0 yields a crop for 2.0 over the
            // sensor rect.
            if (inSensorZoomStatus) {
                // in-sensor zoom: recompute the crop region from the sensor rect
                baseRect = Utils.convertZoomRationToCropRegion(
                        mDataCollector.getExtra().getSensorRect(),
                        mDataCollector.getExtra().getZoomRatio() / ProductConfig.sInSensorZoomRatio);
                LogUtil.d(TAG, "result zoomCropRegion: " + baseRect);
            }
            requestMap.put(CaptureRequest.SCALER_CROP_REGION, baseRect);
        }

        // Feature map entries are merged last and override any same key set above, including the
        // recomputed crop.
        if (mDataCollector.getExtra().getCaptureHolder().getFeatureMap() != null) {
            requestMap.putAll(mDataCollector.getExtra().getCaptureHolder().getFeatureMap());
        }
        ArrayList<NtCameraManager.NtImage> inputList = new ArrayList<>();
        ArrayList<Image> outputList = new ArrayList<>();
        ArrayList<NtCameraManager.NtCaptureResult> resultList = new ArrayList<>();

        // Output is always requested as plain JPEG here, regardless of camera or Ultra HDR state.
        Image resultJpeg = NtCameraManager.NtCamImageProvider.Factory
                .getNtCamImageProvider(NtCameraManager.NtCamImageProvider.Type.JPEG,
                        width, height).dequeueInputImage();

        mDataCollector.getImageBuffer().forEach(el -> {
            inputList.add(new NtCameraManager.NtImage(el.getImageRef(), cameraId));
        });

        // Every tuning buffer is added and flagged as tuning data, after all image frames.
        mDataCollector.getTuningImageBuffer().forEach(el -> {
            inputList.add(new NtCameraManager.NtImage(el.getImageRef(), cameraId, true));
        });

        outputList.add(resultJpeg);

        // Capture results are passed in order without per-frame request overrides.
        mDataCollector.getTotalCaptureResult().forEach(el -> {
            resultList.add(new NtCameraManager.NtCaptureResult(el, cameraId));
        });

        NtCameraManager.processImgRequest(inputList, outputList, resultList,
                new BaseImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ArrayList<Image> images) {
                        LogUtil.i(TAG, "Ncf SingleCapture Process success");
                        // A null image list reports neither success nor failure, and only the
                        // first image is used.
                        if (images != null) {
                            Image res = images.get(0);
                            JpegData jpegData = SubModeUtil.getJpegData(res);
                            // The holder's timestamp is used when positive; otherwise the current
                            // time in milliseconds is used.
                            long timeStamp = (mDataCollector.getExtra().getCaptureHolder() != null
                                    && mDataCollector.getExtra().getCaptureHolder().getTimeStamp() > 0)
                                    ? mDataCollector.getExtra().getCaptureHolder().getTimeStamp()
                                    : System.currentTimeMillis();

                            jpegData.setTimestamp(timeStamp);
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
                        // Releases exactly one image from CaptureFilter's count, whatever the
                        // buffer size.
                        CaptureFilter.getInstance().decreaseUsedImages(1);
                    }

                    @Override
                    public void onBinderDie() {
                        CaptureFilter.getInstance().decreaseUsedImages(1);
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
}

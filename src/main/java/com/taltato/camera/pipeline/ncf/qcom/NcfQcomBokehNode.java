/*
 * Feeds one dual-camera portrait capture to NtCameraManager's offline processing and turns its
 * output into a JPEG for the capture pipeline. process() builds a parameter map from the capture
 * holder and session settings, collects the master and slaver frames as NtImage inputs, wraps
 * every capture result as NtCaptureResult, and requests a single JPEG output buffer. When the
 * product setting asks for it, the blur level in the holder's portrait parameters is rewritten
 * from face size before that feature map is merged into the parameters. A listener converts the
 * returned image to JpegData with EXIF and reports success or failure to nodeProcessListener.
 */
package com.taltato.camera.pipeline.ncf.qcom;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.util.Size;

import com.taltato.algolib.offlineproc.NtCameraManager;
import com.taltato.algolib.offlineproc.NtCameraManager.NtCamImageProvider;
import com.taltato.algolib.offlineproc.NtCameraManager.NtCaptureResult;
import com.taltato.algolib.offlineproc.NtCameraManager.NtImage;
import com.taltato.camera.pipeline.ncf.CaptureFilter;
import com.taltato.camera.pipeline.ncf.NcfBaseAlgoNode;
import com.taltato.camera.pipeline.ncf.NcfCaptureCommonParameter;
import com.taltato.camera.pipeline.ncf.PortraitParams;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SubModeUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads frames and capture results from mDataCollector and session settings from
 * mCaptureCommonParameter, neither of which is declared in this class.
 */
public class NcfQcomBokehNode extends NcfBaseAlgoNode {

    public static final String TAG = "NcfQcomBokehNode";

    public NcfQcomBokehNode(NcfCaptureCommonParameter mCommonParams) {
        super(mCommonParams);
    }

    @Override
    public void process() {
        LogUtil.i(TAG, "process start");
        // The output width and height both size the JPEG output buffer and are sent to the service
        // as the offline width and height.
        int width = mCaptureCommonParameter.getOutputSize().getWidth();
        int height = mCaptureCommonParameter.getOutputSize().getHeight();

        // Raw map that mixes CaptureRequest keys with string keys and is passed as the last
        // argument of processImgRequest. Feature-map entries are merged in last, so they replace
        // any same key set here.
        HashMap map = new HashMap<>();
        // Set required inputs
        int physicalId = mDataCollector.getExtra().getCaptureHolder().getPhysicalId();
        map.put(CaptureRequest.JPEG_ORIENTATION, mDataCollector.getExtra().getCaptureOri());
        map.put("nt_cam_operation_mode", mCaptureCommonParameter.getSessionType());
        map.put("nt_cam_offline_width", width);
        map.put("nt_cam_offline_height", height);
        map.put("nt_cam_logical_cameraid", mDataCollector.getExtra().getCaptureHolder().getLogicalCameraId());
        map.put(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID, physicalId);

        // Only the first master result's request supplies the crop region, so the master result
        // list must hold at least one entry.
        CaptureResult firstFrameResult = mDataCollector.getTotalCaptureResult().get(0);
        CaptureRequest request = firstFrameResult.getRequest();
        Rect cropRect = request.get(CaptureRequest.SCALER_CROP_REGION);

        // Starting bokeh level, used only when the face-based reduction below runs.
        int level = mDataCollector.getExtra().getBeginBokehLevel();

        Size binningFactor = mCaptureCommonParameter.getCameraCharacteristics().get(
                CameraCharacteristics.SENSOR_INFO_BINNING_FACTOR);

        // Every crop edge is scaled by the sensor binning factor (2 when none is reported), so with
        // a factor of 2, (100, 50, 2100, 1550) is sent as (200, 100, 4200, 3100).
        // If the request has no crop region, the key is left out of the map.
        if (cropRect != null) {
            int binX = binningFactor != null ? binningFactor.getWidth() : 2;
            int binY = binningFactor != null ? binningFactor.getHeight() : 2;
            cropRect.left *= binX;
            cropRect.top *= binY;
            cropRect.right *= binX;
            cropRect.bottom *= binY;
            map.put(CaptureRequest.SCALER_CROP_REGION, cropRect);
        }

        // Inputs list master frames first and then slaver frames; capture results are added in the
        // same master-then-slaver order.
        ArrayList<NtImage> inputImageList = new ArrayList<>();
        ArrayList<Image> outputImageList = new ArrayList<>();
        ArrayList<NtCaptureResult> captureResultsList = new ArrayList<>();

        // One JPEG buffer of the output size is dequeued and becomes the only output image.
        NtCamImageProvider jpegProvider = NtCamImageProvider.Factory.getNtCamImageProvider(
                NtCamImageProvider.Type.JPEG, width, height);
        Image dequeueInputImageJpeg = jpegProvider.dequeueInputImage();

        LogUtil.d(TAG, "getImageBuffer size:" + mDataCollector.getImageBuffer().size());
        mDataCollector.getImageBuffer().forEach(imageBuffer ->
                inputImageList.add(new NtImage(
                        imageBuffer.getImageRef(),
                        mDataCollector.getExtra().getCaptureHolder().getMasterCameraId())));
        LogUtil.d(TAG, "getSlaverImageBuffer size:" + mDataCollector.getSlaverImageBuffer().size());
        mDataCollector.getSlaverImageBuffer().forEach(imageBuffer ->
                inputImageList.add(new NtImage(
                        imageBuffer.getImageRef(),
                        mDataCollector.getExtra().getCaptureHolder().getSlaverCameraId())));

        outputImageList.add(dequeueInputImageJpeg);
        // First slaver result, so the slaver result list must not be empty. The loop below
        // compares it by reference, not by equals, against each master result.
        TotalCaptureResult slaverResult = mDataCollector.getSlaverTotalCaptureResult().get(0);
        Rect sensorRect = mDataCollector.getExtra().getSensorRect();
        mDataCollector.getTotalCaptureResult().forEach(totalCaptureResult -> {
            // Only a master result that is this very same object gets the face-based level change
            // and the zero exposure-compensation override; every other master result is wrapped
            // with just the master camera id.
            if (slaverResult == totalCaptureResult) {
                // The face-based reduction runs only when this product setting equals 3 and both
                // the result and a sensor rect are present.
                if (ProductConfig.sReduceBokehLevel == 3) {
                    if (totalCaptureResult != null && sensorRect != null) {
                        // Utils derives a face ratio from the result's detected faces against the
                        // sensor rect, then maps the starting level and that ratio to the level
                        // actually applied; both are logged.
                        float ratio = Utils.calculateMaxFaceRatio(totalCaptureResult.get(CaptureResult.STATISTICS_FACES), sensorRect);
                        int convertLevel = Utils.convertBokehLevelByFace(level, ratio);
                        LogUtil.d(TAG, "convertBokehLevelByFace: ratio:" + ratio + "," + level + "->" + convertLevel);
                        if (mDataCollector.getExtra().getCaptureHolder().getFeatureMap() != null) {
                            HashMap featureMap = mDataCollector.getExtra().getCaptureHolder().getFeatureMap();
                            // The portrait parameters live as bytes in the holder's own feature
                            // map, so they are decoded, given the new blur, re-encoded and written
                            // back into that same map. A null decode leaves the map unchanged.
                            PortraitParams portraitParams = PortraitParams.fromByteArray((byte[]) featureMap.get(SettingCharacteristics.NOTHING_PORTRAIT_PARAMS_REQUEST));
                            if (portraitParams != null) {
                                portraitParams.setBlur(convertLevel);
                                byte[] params = portraitParams.toByteArray();
                                featureMap.put(SettingCharacteristics.NOTHING_PORTRAIT_PARAMS_REQUEST, params);
                            }
                        }
                    }
                }
                HashMap localFeatureMap = new HashMap<>();
                // Exposure compensation is forced to 0 for this result only.
                localFeatureMap.put(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
                NtCaptureResult localCaptureResults = new NtCaptureResult(
                        totalCaptureResult,
                        mDataCollector.getExtra().getCaptureHolder().getMasterCameraId(), localFeatureMap);
                captureResultsList.add(localCaptureResults);
            } else {
                NtCaptureResult localCaptureResults = new NtCaptureResult(
                        totalCaptureResult,
                        mDataCollector.getExtra().getCaptureHolder().getMasterCameraId());
                captureResultsList.add(localCaptureResults);
            }
        });

        // Merged after the loop so that a blur level rewritten above is the one the service
        // receives.
        if (mDataCollector.getExtra().getCaptureHolder().getFeatureMap() != null) {
            map.putAll(mDataCollector.getExtra().getCaptureHolder().getFeatureMap());
        }

        // Every slaver result is tagged with the slaver camera id and also carries exposure
        // compensation 0.
        mDataCollector.getSlaverTotalCaptureResult().forEach(totalCaptureResult -> {
            HashMap localFeatureMap = new HashMap<>();
            localFeatureMap.put(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
            NtCaptureResult localCaptureResults = new NtCaptureResult(
                    totalCaptureResult,
                    mDataCollector.getExtra().getCaptureHolder().getSlaverCameraId(), localFeatureMap);
            captureResultsList.add(localCaptureResults);
        });

        NtCameraManager.processImgRequest(
                inputImageList,
                outputImageList,
                captureResultsList, new BaseImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ArrayList<Image> imageList) {
                        LogUtil.i(TAG, "bokeh Ncf Process success");
                        // Only a single returned image in JPEG format is handled; any other count
                        // or format reaches neither the success nor the failure callback.
                        if (imageList != null && imageList.size() == 1) {
                            Image image = imageList.get(0);
                            if (image.getFormat() == NtCameraManager.NtCamImageProvider.Type.JPEG.fmt) {
                                JpegData jpegData = SubModeUtil.getJpegData(image);
                                LogUtil.i(TAG, "resultJpeg width:" + image.getWidth() + ", height:" + image.getHeight());
                                // The holder's capture time is used when the holder exists and its
                                // time is positive; otherwise the current wall-clock time in
                                // milliseconds is used.
                                long timestamp = mDataCollector.getExtra().getCaptureHolder() != null
                                        && mDataCollector.getExtra().getCaptureHolder().getTimeStamp() > 0 ?
                                        mDataCollector.getExtra().getCaptureHolder().getTimeStamp() :
                                        System.currentTimeMillis();
                                jpegData.setTimestamp(timestamp);
                                LogUtil.d(TAG, "loc:" + mDataCollector.getExtra().getLocation() + ", result:"
                                        + mDataCollector.getTotalCaptureResult().get(0) + "maker build:" + mDataCollector
                                        .getExtra().getCaptureHolder().getMakerNote().build());
                                // EXIF takes the first master result and the holder's maker note,
                                // and is tagged refocus_ok.
                                jpegData.addExifMessage(
                                        timestamp,
                                        mDataCollector.getExtra().getCaptureOri(),
                                        false,
                                        mDataCollector.getExtra().getLocation(),
                                        "refocus_ok",
                                        mDataCollector.getTotalCaptureResult().get(0),
                                        mDataCollector.getExtra().getCaptureHolder().getMakerNote().build());
                                nodeProcessListener.onNodeProcessSuccess(jpegData);
                            }
                        }
                    }

                    @Override
                    public void onInputImageClosed() {
                        // The used-image count drops by the number of master frames, the same
                        // amount whether inputs close normally or the binder dies.
                        CaptureFilter.getInstance().decreaseUsedImages(mDataCollector.getImageBuffer().size());
                    }

                    @Override
                    public void onBinderDie() {
                        CaptureFilter.getInstance().decreaseUsedImages(mDataCollector.getImageBuffer().size());
                        LogUtil.i(TAG, "onBinderDie");
                    }

                    @Override
                    public void onProcessFail() {
                        LogUtil.e(TAG, "onProcessFail");
                        if (nodeProcessListener != null) {
                            // Failure is reported with the session id, and only when a listener is
                            // set.
                            nodeProcessListener.onNodeProcessFail(mCaptureCommonParameter.getSessionId());
                        }
                    }

                }, map);
        LogUtil.i(TAG, "process end");
    }

}

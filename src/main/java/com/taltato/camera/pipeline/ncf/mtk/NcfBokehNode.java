/*
 * Builds one offline bokeh request for NtCameraManager and turns the single JPEG it returns into a
 * timestamped JpegData with EXIF for the next pipeline stage. process() gathers a parameter map,
 * the master, slave and tuning images, and per-frame capture results tagged with the master or
 * slave camera id. The face-based blur step may rewrite the portrait params inside the capture
 * holder's feature map, and that map is copied into the parameters only afterwards, so the face
 * step must stay ahead of the putAll. The listener reports success or failure to
 * nodeProcessListener and returns image counts to CaptureFilter.
 */
package com.taltato.camera.pipeline.ncf.mtk;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;

import com.taltato.algolib.offlineproc.NtCameraManager;
import com.taltato.algolib.offlineproc.NtCameraManager.NtCamImageProvider;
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
import java.util.Map;

public class NcfBokehNode extends NcfBaseAlgoNode {
    public static final String TAG = "NcfBokehNode";

    public NcfBokehNode(NcfCaptureCommonParameter parameter) {
        super(parameter);
    }

    @Override
    public void process() {
        LogUtil.i(TAG, "process start");
        // The output size sets both the dequeued JPEG buffer and the width and height keys sent to
        // the processor, so the two always agree.
        final int requestWidth = mCaptureCommonParameter.getOutputSize().getWidth();
        final int requestHeight = mCaptureCommonParameter.getOutputSize().getHeight();
        // A raw map, because it mixes CaptureRequest.Key entries with plain String keys and the
        // processor receives both kinds.
        HashMap param = new HashMap<>();
        int physical_cameraid = mDataCollector.getExtra().getCaptureHolder().getPhysicalId();
        param.put(CaptureRequest.JPEG_ORIENTATION, mDataCollector.getExtra().getCaptureOri());
        param.put("nt_cam_operation_mode", mCaptureCommonParameter.getSessionType());
        param.put("nt_cam_offline_width", requestWidth);
        param.put("nt_cam_offline_height", requestHeight);
        param.put("nt_cam_logical_cameraid", mDataCollector.getExtra().getCaptureHolder().getLogicalCameraId());
        param.put(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID, physical_cameraid);

        float zoomRatio = mDataCollector.getExtra().getZoomRatio();
        int originLevel = mDataCollector.getExtra().getBeginBokehLevel();
        param.put(CaptureRequest.CONTROL_ZOOM_RATIO, zoomRatio);
        // When the preview result lacks the key, tryGet is given 0 as its fallback, so in-sensor
        // zoom then counts as off.
        boolean inSensorZoomStatus = SettingCharacteristics.tryGet(mCaptureCommonParameter.getPreviewResult(), SettingCharacteristics.NT_IN_SENSOR_ZOOM_ENABLE_KEY, 0) == 1;
        LogUtil.d(TAG, "inSensorZoomStatus:  "+inSensorZoomStatus);
        // The crop region from the first frame's request is forwarded only when in-sensor zoom is
        // off; with it on, only the zoom ratio put above goes to the processor.
        if (!inSensorZoomStatus) {
            Rect zoomCropRegion = mDataCollector.getTotalCaptureResult().get(0).getRequest().get(CaptureRequest.SCALER_CROP_REGION);
            if (zoomCropRegion != null) {
                param.put(CaptureRequest.SCALER_CROP_REGION, zoomCropRegion);
            }
        }

        ArrayList<NtCameraManager.NtImage> inputImageList = new ArrayList<>();
        ArrayList<Image> outputImageList = new ArrayList<>();
        ArrayList<NtCameraManager.NtCaptureResult> inputResultList = new ArrayList<>();
        // Bokeh output is always plain JPEG at the requested size, whatever the camera or Ultra
        // HDR state.
        Image resultImage = NtCamImageProvider.Factory.getNtCamImageProvider(NtCamImageProvider.Type.JPEG, requestWidth, requestHeight).dequeueInputImage();
        LogUtil.d(TAG, "getImageBuffer size:" + mDataCollector.getImageBuffer().size());
        // Input image order is all master frames, then all slave frames, then the tuning frames.
        mDataCollector.getImageBuffer().forEach(imageBuffer -> inputImageList.add(new NtCameraManager.NtImage(imageBuffer.getImageRef(), mDataCollector.getExtra().getCaptureHolder().getMasterCameraId())));

        LogUtil.d(TAG, "getSlaverImageBuffer size:" + mDataCollector.getSlaverImageBuffer().size());
        mDataCollector.getSlaverImageBuffer().forEach(imageBuffer -> inputImageList.add(new NtCameraManager.NtImage(imageBuffer.getImageRef(), mDataCollector.getExtra().getCaptureHolder().getSlaverCameraId())));


        // Tuning frames carry the master camera id, and the extra true argument sets them apart
        // from normal frames.
        mDataCollector.getTuningImageBuffer().forEach(imageBuffer -> inputImageList.add(new NtCameraManager.NtImage(imageBuffer.getImageRef(), mDataCollector.getExtra().getCaptureHolder().getMasterCameraId(),true)));
        outputImageList.add(resultImage);
        // Despite its name, this is the first slave capture result, and get(0) throws if the slave
        // list is empty.
        TotalCaptureResult masterResult = mDataCollector.getSlaverTotalCaptureResult().get(0);
        Rect sensorRect = mDataCollector.getExtra().getSensorRect();
        mDataCollector.getTotalCaptureResult().forEach(totalCaptureResult -> {
            // Reference comparison: a main-list result takes this branch only if the very same
            // object is also the first slave result.
            if(masterResult == totalCaptureResult) {
                // adjust the blur level to the size of the largest face
                if (ProductConfig.sReduceBokehLevel == 3 && totalCaptureResult != null && sensorRect != null) {
                    // The largest detected face is measured against the sensor rect, and the
                    // resulting ratio with the starting bokeh level picks the new level.
                    float faceRatio = Utils.calculateMaxFaceRatio(totalCaptureResult.get(CaptureResult.STATISTICS_FACES), sensorRect);
                    int bokehLevel = Utils.convertBokehLevelByFace(originLevel, faceRatio);
                    LogUtil.d(TAG, "convertBokehLevelByFace: ratio:" + faceRatio + "," + originLevel + "->" + bokehLevel);
                    if (mDataCollector.getExtra().getCaptureHolder().getFeatureMap() != null) {
                        HashMap<Object, Object> featureMap = mDataCollector.getExtra().getCaptureHolder().getFeatureMap();
                        Object params = featureMap.get(SettingCharacteristics.NOTHING_PORTRAIT_PARAMS_REQUEST);
                        // The cast assumes the stored value is a byte array; only the blur field
                        // is changed, and the re-serialized params go back into the map returned
                        // by getFeatureMap, which is copied into param further down.
                        PortraitParams portraitParams = PortraitParams.fromByteArray((byte[]) params);
                        if (portraitParams != null) {
                            portraitParams.setBlur(bokehLevel);
                            byte[] paramsNew = portraitParams.toByteArray();
                            featureMap.put(SettingCharacteristics.NOTHING_PORTRAIT_PARAMS_REQUEST, paramsNew);
                        }
                    }
                }
                // The matched frame gets a per-frame override setting exposure compensation to 0;
                // every other main frame is passed with no override.
                HashMap<CaptureRequest.Key<?>, Object> currParam = new HashMap<>();
                currParam.put(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
                inputResultList.add(new NtCameraManager.NtCaptureResult(totalCaptureResult, mDataCollector.getExtra().getCaptureHolder().getMasterCameraId(), currParam));
            } else {
                inputResultList.add(new NtCameraManager.NtCaptureResult(totalCaptureResult, mDataCollector.getExtra().getCaptureHolder().getMasterCameraId()));
            }
        });

        // Feature map entries are copied after the base keys, so any key they share replaces the
        // value set earlier.
        if (mDataCollector.getExtra().getCaptureHolder().getFeatureMap() != null) {
            param.putAll(mDataCollector.getExtra().getCaptureHolder().getFeatureMap());
        }

        // Slave results follow all main results in the list, each tagged with the slave camera id
        // and exposure compensation 0.
        mDataCollector.getSlaverTotalCaptureResult().forEach(totalCaptureResult -> {
            HashMap<CaptureRequest.Key<?>, Object> currParam = new HashMap<>();
            currParam.put(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
            inputResultList.add(new NtCameraManager.NtCaptureResult(totalCaptureResult, mDataCollector.getExtra().getCaptureHolder().getSlaverCameraId(),currParam));
        });

        NtCameraManager.processImgRequest(
                inputImageList,
                outputImageList,
                inputResultList,
                new BaseImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ArrayList<Image> imageList) {
                        LogUtil.i(TAG, "bokeh Ncf Process success");

                        // Success is reported only for exactly one image in JPEG format; any other
                        // outcome calls neither success nor failure.
                        if (imageList != null && imageList.size() == 1) {
                            Image image = imageList.get(0);
                            if (image.getFormat() == NtCameraManager.NtCamImageProvider.Type.JPEG.fmt) {
                                JpegData jpegData = SubModeUtil.getJpegData(image);
                                LogUtil.i(TAG, "resultJpeg width:" + image.getWidth() + ", height:" + image.getHeight());
                                // The capture holder's timestamp is used when it is positive; for
                                // example, a stored 0 falls back to the current wall-clock time.
                                long currentTime = (mDataCollector.getExtra().getCaptureHolder() != null) &&
                                        (mDataCollector.getExtra().getCaptureHolder().getTimeStamp() > 0)
                                        ? mDataCollector.getExtra().getCaptureHolder().getTimeStamp()
                                        : System.currentTimeMillis();
                                jpegData.setTimestamp(currentTime);
                                LogUtil.d(TAG, "loc:" + mDataCollector.getExtra().getLocation() + ", result:" + mDataCollector.getTotalCaptureResult().get(0) + "maker build:" + mDataCollector.getExtra().getCaptureHolder().getMakerNote().build());
                                // The "refocus_ok" tag goes into EXIF unless
                                // ProductConfig.isRemoveGDepth is set, in which case null is
                                // passed.
                                jpegData.addExifMessage(currentTime, 0, false, mDataCollector.getExtra().getLocation(),
                                        ProductConfig.isRemoveGDepth ? null : "refocus_ok", mDataCollector.getTotalCaptureResult().get(0), mDataCollector.getExtra().getCaptureHolder().getMakerNote().build());
                                nodeProcessListener.onNodeProcessSuccess(jpegData);
                            }
                        }
                    }

                    @Override
                    public void onInputImageClosed() {
                        // Both image release and binder death return a count equal to the number
                        // of main image buffers to CaptureFilter.
                        CaptureFilter.getInstance().decreaseUsedImages(mDataCollector.getImageBuffer().size());
                    }

                    @Override
                    public void onBinderDie() {
                        CaptureFilter.getInstance().decreaseUsedImages(mDataCollector.getImageBuffer().size());
                    }

                    @Override
                    public void onProcessFail() {
                        // Failure is reported with the session id, so the caller can tell which
                        // capture failed.
                        if (nodeProcessListener != null) {
                            nodeProcessListener.onNodeProcessFail(mCaptureCommonParameter.getSessionId());
                        }
                    }
                },
                param);
        LogUtil.i(TAG, "process end");
    }
}

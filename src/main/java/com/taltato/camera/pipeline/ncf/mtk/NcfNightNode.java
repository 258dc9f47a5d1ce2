/*
 * Submits one offline night-mode request to NtCameraManager and returns the single result image as
 * a timestamped JpegData with EXIF. process() puts orientation, session type, output size, camera
 * ids, the request's crop region and the feature map into one parameter map. It sends all main
 * frames plus exactly one tuning frame, with every image and result tagged by the physical camera
 * id. The listener reports to nodeProcessListener and returns image counts to CaptureFilter.
 */
package com.taltato.camera.pipeline.ncf.mtk;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;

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

public class NcfNightNode extends NcfBaseAlgoNode {
    public static final String TAG = "NcfNightNode";
    public NcfNightNode(NcfCaptureCommonParameter parameter) {
        super(parameter);
    }

    @Override
    public void process() {
        LogUtil.i(TAG, "process start");
        final int requestWidth = mCaptureCommonParameter.getOutputSize().getWidth();
        final int requestHeight = mCaptureCommonParameter.getOutputSize().getHeight();
        HashMap param = new HashMap<>();
        int physical_cameraid = mDataCollector.getExtra().getCaptureHolder().getPhysicalId();
        param.put(CaptureRequest.JPEG_ORIENTATION, mDataCollector.getExtra().getCaptureOri());
        param.put("nt_cam_operation_mode", mCaptureCommonParameter.getSessionType());
        param.put("nt_cam_offline_width", requestWidth);
        param.put("nt_cam_offline_height", requestHeight);
        param.put("nt_cam_logical_cameraid", mDataCollector.getExtra().getCaptureHolder().getLogicalCameraId());
        param.put(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID, physical_cameraid);
        // The crop region is forwarded as the first request had it, with no in-sensor zoom
        // adjustment.
        Rect zoomCropRegion = mDataCollector.getTotalCaptureResult().get(0).getRequest().get(CaptureRequest.SCALER_CROP_REGION);
        if (zoomCropRegion != null) {
            param.put(CaptureRequest.SCALER_CROP_REGION, zoomCropRegion);
        }

        // Feature map entries are copied last, so any key they share with the entries above
        // replaces them.
        if (mDataCollector.getExtra().getCaptureHolder().getFeatureMap() != null) {
            param.putAll(mDataCollector.getExtra().getCaptureHolder().getFeatureMap());
        }

        ArrayList<NtCameraManager.NtImage> inputImageList = new ArrayList<>();
        ArrayList<Image> outputImageList = new ArrayList<>();
        ArrayList<NtCameraManager.NtCaptureResult> inputResultList = new ArrayList<>();
        // Front cameras always get plain JPEG; rear cameras get JPEG_R when Ultra HDR is on.
        Image resultImage = NtCamImageProvider.Factory.getNtCamImageProvider(Utils.isFrontCamera(physical_cameraid) ? NtCamImageProvider.Type.JPEG
                : (mCaptureCommonParameter.isUltraHdrOn() ? NtCamImageProvider.Type.JPEG_R : NtCamImageProvider.Type.JPEG),
                requestWidth, requestHeight).dequeueInputImage();

        mDataCollector.getImageBuffer().forEach(imageBuffer
                -> inputImageList.add(new NtCameraManager.NtImage(imageBuffer.getImageRef(), physical_cameraid)));
        // Only the first tuning frame is sent, so at least one must exist or get(0) throws.
        inputImageList.add(new NtCameraManager.NtImage(mDataCollector.getTuningImageBuffer().get(0).getImageRef(), physical_cameraid,true));
        outputImageList.add(resultImage);

        // Capture results keep the order of the main image buffer list, each tagged with the same
        // physical id.
        mDataCollector.getTotalCaptureResult().forEach(totalCaptureResult
                -> inputResultList.add(new NtCameraManager.NtCaptureResult(totalCaptureResult, physical_cameraid)));
        NtCameraManager.processImgRequest(
                inputImageList,
                outputImageList,
                inputResultList,
                new BaseImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ArrayList<Image> imageList) {
                        LogUtil.i(TAG, "SuperNight Ncf Process success");
                        // Success is reported only when exactly one image comes back; other counts
                        // report nothing.
                        if (imageList != null && imageList.size() == 1) {
                            Image image = imageList.get(0);
                            JpegData jpegData = SubModeUtil.getJpegData(image);
                            LogUtil.i(TAG, "resultJpeg width:" + image.getWidth() + ", height:" + image.getHeight());
                            // The capture holder's timestamp wins when positive; otherwise the
                            // current wall-clock time is used.
                            long currentTime = (mDataCollector.getExtra().getCaptureHolder() != null) &&
                                    (mDataCollector.getExtra().getCaptureHolder().getTimeStamp() > 0)
                                    ? mDataCollector.getExtra().getCaptureHolder().getTimeStamp()
                                    : System.currentTimeMillis();
                            jpegData.setTimestamp(currentTime);
                            // JPEG_R output is flagged on the JpegData, so later stages can treat
                            // it as Ultra HDR.
                            jpegData.setUltraHdrOrSnapShut(image.getFormat() == NtCamImageProvider.Type.JPEG_R.fmt);
                            jpegData.addExifMessage(currentTime, 0,
                                    false,
                                    mDataCollector.getExtra().getLocation(),
                                    mDataCollector.getTotalCaptureResult().get(0),
                                    mDataCollector.getExtra().getCaptureHolder().getMakerNote().build());
                            nodeProcessListener.onNodeProcessSuccess(jpegData);
                        }
                    }

                    @Override
                    public void onInputImageClosed() {
                        // Both release and binder death return the main image buffer count; the
                        // tuning frame is not counted.
                        CaptureFilter.getInstance().decreaseUsedImages(mDataCollector.getImageBuffer().size());
                    }

                    @Override
                    public void onBinderDie() {
                        CaptureFilter.getInstance().decreaseUsedImages(mDataCollector.getImageBuffer().size());
                    }

                    @Override
                    public void onProcessFail() {
                        if (nodeProcessListener != null) {
                            nodeProcessListener.onNodeProcessFail(mCaptureCommonParameter.getSessionId());
                        }
                    }
                },
                param);
        LogUtil.i(TAG, "process end");
    }
}

/*
 * Sends the buffered frames of one capture from a single physical camera to NtCameraManager's
 * offline processing and turns the output into a JPEG or Ultra HDR JPEG. process() fills a
 * parameter map from the capture holder, session settings and feature map, tags every frame and
 * capture result with the physical camera id, and dequeues one output buffer whose type depends on
 * camera facing and the Ultra HDR setting. A listener builds JpegData with EXIF from the first
 * returned image, reports success or failure to nodeProcessListener, and releases CaptureFilter's
 * used-image count.
 */
package com.taltato.camera.pipeline.ncf.qcom;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.util.Size;

import com.taltato.algolib.offlineproc.NtCameraManager;
import com.taltato.algolib.offlineproc.NtCameraManager.NtCamImageProvider;
import com.taltato.algolib.offlineproc.NtCameraManager.NtCaptureResult;
import com.taltato.algolib.offlineproc.NtCameraManager.NtImage;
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

public class NcfQcomMMFNode extends NcfBaseAlgoNode {

    public static final String TAG = "NcfQcomMMFNode";

    public NcfQcomMMFNode(NcfCaptureCommonParameter mCommonParams) {
        super(mCommonParams);
    }

    @Override
    public void process() {
        LogUtil.i(TAG, "process start");
        int width = mCaptureCommonParameter.getOutputSize().getWidth();
        int height = mCaptureCommonParameter.getOutputSize().getHeight();

        HashMap map = new HashMap<>();
        // Set required inputs
        int physicalId = mDataCollector.getExtra().getCaptureHolder().getPhysicalId();
        map.put(CaptureRequest.JPEG_ORIENTATION, mDataCollector.getExtra().getCaptureOri());
        map.put("nt_cam_operation_mode", mCaptureCommonParameter.getSessionType());
        map.put("nt_cam_offline_width", width);
        map.put("nt_cam_offline_height", height);
        map.put("nt_cam_logical_cameraid", mDataCollector.getExtra().getCaptureHolder().getLogicalCameraId());
        map.put(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID, physicalId);
        // Fixed offline mode value; it is the only entry this node adds beyond the common
        // parameters.
        map.put("nt_cam_offline_mode", 6);

        // The first result's request supplies the crop, so at least one capture result is
        // required.
        CaptureResult firstFrameResult = mDataCollector.getTotalCaptureResult().get(0);
        CaptureRequest request = firstFrameResult.getRequest();
        Rect cropRect = request.get(CaptureRequest.SCALER_CROP_REGION);
        Size binningFactor = mCaptureCommonParameter.getCameraCharacteristics().get(
                CameraCharacteristics.SENSOR_INFO_BINNING_FACTOR);

        // The crop is sent only when both the crop region and the binning factor are known; each
        // edge is multiplied by the factor, so a factor of (2, 2) turns (0, 0, 4000, 3000) into
        // (0, 0, 8000, 6000).
        if (cropRect != null && binningFactor != null) {
            cropRect.left *= binningFactor.getWidth();
            cropRect.top *= binningFactor.getHeight();
            cropRect.right *= binningFactor.getWidth();
            cropRect.bottom *= binningFactor.getHeight();

            map.put(CaptureRequest.SCALER_CROP_REGION, cropRect);
        }
        // Merged after the crop so that feature-map entries replace any same key already set.
        if (mDataCollector.getExtra().getCaptureHolder().getFeatureMap() != null) {
            map.putAll(mDataCollector.getExtra().getCaptureHolder().getFeatureMap());
        }

        ArrayList<NtImage> inputImageList = new ArrayList<>();
        ArrayList<Image> outputImageList = new ArrayList<>();
        ArrayList<NtCaptureResult> captureResultsList = new ArrayList<>();

        // A front camera always gets plain JPEG; any other camera gets JPEG_R when Ultra HDR is
        // on, otherwise JPEG.
        NtCamImageProvider jpegProvider = NtCamImageProvider.Factory.getNtCamImageProvider(
                Utils.isFrontCamera(physicalId) ? NtCamImageProvider.Type.JPEG :
                        mCaptureCommonParameter.isUltraHdrOn() ?
                                NtCamImageProvider.Type.JPEG_R : NtCamImageProvider.Type.JPEG,
                width, height);
        Image dequeueInputImageJpeg = jpegProvider.dequeueInputImage();

        // Every frame is tagged with the physical camera id rather than a master or slaver id.
        mDataCollector.getImageBuffer().forEach(imageBuffer -> inputImageList.add(new NtImage(
                imageBuffer.getImageRef(), physicalId)));

        outputImageList.add(dequeueInputImageJpeg);
        mDataCollector.getTotalCaptureResult().forEach(totalCaptureResult -> {
            NtCaptureResult localCaptureResults = new NtCaptureResult(
                    totalCaptureResult, physicalId);
            // With simulation enabled, each result also carries the session's simulation result
            // image path.
            if (ProductConfig.openNCFSimulation) {
                localCaptureResults.setSimulationResultImagePath(mCaptureCommonParameter.getSimulationResultImagePath());
            }
            captureResultsList.add(localCaptureResults);
        });

        SettingCharacteristics.getAdrcGain(mDataCollector.getTotalCaptureResult().get(0));

        NtCameraManager.processImgRequest(
                inputImageList,
                outputImageList,
                captureResultsList, new BaseImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ArrayList<Image> imageList) {
                        LogUtil.i(TAG, "MMF Ncf Process success");
                        // Only a null list is rejected; the first image is used whatever the list
                        // size.
                        if (imageList != null) {
                            Image image = imageList.get(0);

                            JpegData jpegData = SubModeUtil.getJpegData(image);
                            // The holder's capture time is used when the holder exists and its
                            // time is positive; otherwise the current wall-clock milliseconds are
                            // used.
                            long timestamp = mDataCollector.getExtra().getCaptureHolder() != null
                                    && mDataCollector.getExtra().getCaptureHolder().getTimeStamp() > 0 ?
                                    mDataCollector.getExtra().getCaptureHolder().getTimeStamp() :
                                    System.currentTimeMillis();
                            jpegData.setTimestamp(timestamp);
                            // The Ultra HDR flag follows the format actually returned, so it is
                            // set only when the image came back as JPEG_R.
                            jpegData.setUltraHdrOrSnapShut(image.getFormat() == NtCameraManager.NtCamImageProvider.Type.JPEG_R.fmt
                                    ? true : false);
                            jpegData.addExifMessage(
                                    timestamp,
                                    mDataCollector.getExtra().getCaptureOri(),
                                    false,
                                    mDataCollector.getExtra().getLocation(),
                                    mDataCollector.getTotalCaptureResult().get(0),
                                    mDataCollector.getExtra().getCaptureHolder().getMakerNote().build());
                            nodeProcessListener.onNodeProcessSuccess(jpegData);
                        }
                    }

                    @Override
                    public void onInputImageClosed() {
                        // The used-image count drops by the number of buffered frames, both here
                        // and when the binder dies.
                        CaptureFilter.getInstance().decreaseUsedImages(mDataCollector.getImageBuffer().size());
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

                    @Override
                    public void onBinderDie() {
                        CaptureFilter.getInstance().decreaseUsedImages(mDataCollector.getImageBuffer().size());
                    }

                }, map);
        LogUtil.i(TAG, "process end");
    }
}

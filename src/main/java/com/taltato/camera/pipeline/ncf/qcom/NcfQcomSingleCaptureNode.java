/*
 * Sends the buffered frames and their capture results to NtCameraManager.processImgRequest with an
 * offline-mode flag and a binning-scaled crop region, and turns the returned image into JpegData.
 * process builds featureParams from the common parameters and the capture holder, asks for JPEG
 * output at the configured size, and wraps each buffered image and result with the holder's
 * physical id. Listener callbacks report success or failure to nodeProcessListener and give back
 * the used-image count held by CaptureFilter. At least one TotalCaptureResult must be present,
 * since index 0 is read for the crop region and again for EXIF.
 */
package com.taltato.camera.pipeline.ncf.qcom;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.util.Size;

import com.taltato.algolib.offlineproc.NtCameraManager;
import com.taltato.algolib.offlineproc.NtCameraManager.NtCamImageProvider;
import com.taltato.camera.pipeline.ncf.CaptureFilter;
import com.taltato.camera.pipeline.ncf.NcfBaseAlgoNode;
import com.taltato.camera.pipeline.ncf.NcfCaptureCommonParameter;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SubModeUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class NcfQcomSingleCaptureNode extends NcfBaseAlgoNode {

    public NcfQcomSingleCaptureNode(NcfCaptureCommonParameter mCaptureCommonParameter) {
        super(mCaptureCommonParameter);
    }

    @Override
    public void process() {
        LogUtil.i(TAG, "process start");

        int outputWidth = mCaptureCommonParameter.getOutputSize().getWidth();
        int outputHeight = mCaptureCommonParameter.getOutputSize().getHeight();

        HashMap<Object, Object> featureParams = new HashMap<>();
        int physicalId = mDataCollector.getExtra().getCaptureHolder().getPhysicalId();

        featureParams.put(CaptureRequest.JPEG_ORIENTATION, mDataCollector.getExtra().getCaptureOri());
        featureParams.put("nt_cam_operation_mode", mCaptureCommonParameter.getSessionType());
        featureParams.put("nt_cam_offline_width", outputWidth);
        featureParams.put("nt_cam_offline_height", outputHeight);
        featureParams.put("nt_cam_logical_cameraid", mDataCollector.getExtra().getCaptureHolder().getLogicalCameraId());
        // nt_cam_offline_mode is fixed to 1 here; NcfQcomRawSRNode and NcfRawHdrNode do not set
        // this key.
        featureParams.put("nt_cam_offline_mode", 1);
        featureParams.put(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID, physicalId);

        TotalCaptureResult captureResult = mDataCollector.getTotalCaptureResult().get(0);

        // The crop region comes from the request that produced the first result, not from the
        // result's own metadata.
        Rect cropRegion = captureResult.getRequest().get(CaptureRequest.SCALER_CROP_REGION);

        Size binningFactor = mCaptureCommonParameter.getCameraCharacteristics().get(CameraCharacteristics.SENSOR_INFO_BINNING_FACTOR);

        // scale the crop region by the sensor binning factor
        if (cropRegion != null && binningFactor != null) {
            // The Rect is changed in place. With a 2x2 binning factor, a crop of
            // (100,50,2100,1550) becomes (200,100,4200,3100). If either the crop region or the
            // binning factor is missing, no crop key is sent at all.
            cropRegion.left = cropRegion.left * binningFactor.getWidth();
            cropRegion.top = cropRegion.top * binningFactor.getHeight();
            cropRegion.right = cropRegion.right * binningFactor.getWidth();
            cropRegion.bottom = cropRegion.bottom * binningFactor.getHeight();
            featureParams.put(CaptureRequest.SCALER_CROP_REGION, cropRegion);
        }

        // Holder feature-map entries are put last, so any of them with a key used above, including
        // the scaled crop region, wins.
        if (mDataCollector.getExtra().getCaptureHolder().getFeatureMap() != null) {
            featureParams.putAll(mDataCollector.getExtra().getCaptureHolder().getFeatureMap());
        }

        ArrayList<NtCameraManager.NtImage> ntImage = new ArrayList<>();
        ArrayList<Image> outImage = new ArrayList<>();
        ArrayList<NtCameraManager.NtCaptureResult> ntCaptureResults = new ArrayList<>();
        // The format is always JPEG here, whatever the camera facing or Ultra HDR setting.
        NtCameraManager.NtCamImageProvider ntCamImageProvider = NtCamImageProvider.Factory.getNtCamImageProvider(NtCamImageProvider.Type.JPEG, outputWidth, outputHeight);
        // This dequeued image is the output buffer and the only entry added to outImage.
        Image image = ntCamImageProvider.dequeueInputImage();
        mDataCollector.getImageBuffer().forEach(ntImageBuffer -> {
            ntImage.add(new NtCameraManager.NtImage(ntImageBuffer.getImageRef(), physicalId));
        });
        outImage.add(image);
        mDataCollector.getTotalCaptureResult().forEach(captureResult1 -> {
            NtCameraManager.NtCaptureResult ntCaptureResult = new NtCameraManager.NtCaptureResult(captureResult1, physicalId);
            ntCaptureResults.add(ntCaptureResult);
        });


        NtCameraManager.processImgRequest(ntImage, outImage, ntCaptureResults, new BaseImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ArrayList<Image> images) {
                        LogUtil.i(TAG, "Ncf SingleCapture Process success");
                        // Any non-null list is accepted, and its first image is taken as the
                        // result.
                        if (images != null) {
                            Image resultImage = images.get(0);
                            JpegData jpegData = SubModeUtil.getJpegData(resultImage);
                            // A positive holder timestamp is used; zero, a negative value or a
                            // null holder falls back to the current time in milliseconds.
                            long timestamp = mDataCollector.getExtra().getCaptureHolder() != null
                                    && mDataCollector.getExtra().getCaptureHolder().getTimeStamp() > 0L
                                    ? mDataCollector.getExtra().getCaptureHolder().getTimeStamp()
                                    : System.currentTimeMillis();
                            jpegData.setTimestamp(timestamp);
                            // The flag is set only when the returned image's format equals
                            // JPEG_R's fmt.
                            jpegData.setUltraHdrOrSnapShut(resultImage.getFormat() == NtCamImageProvider.Type.JPEG_R.fmt);
                            // EXIF gets the same timestamp, the capture orientation, the location,
                            // the first capture result and the holder's maker note.
                            jpegData.addExifMessage(timestamp, mDataCollector.getExtra().getCaptureOri(), false,
                                    mDataCollector.getExtra().getLocation(), mDataCollector.getTotalCaptureResult().get(0),
                                    mDataCollector.getExtra().getCaptureHolder().getMakerNote().build());
                            nodeProcessListener.onNodeProcessSuccess(jpegData);
                        }
                    }

                    @Override
                    public void onInputImageClosed() {
                        // Releases a fixed count of 1 to CaptureFilter, however many buffered
                        // frames were sent.
                        CaptureFilter.getInstance().decreaseUsedImages(1);
                    }

                    @Override
                    public void onBinderDie() {
                        LogUtil.i(TAG, "onBinderDie");
                        // Binder death releases the same single count as onInputImageClosed.
                        CaptureFilter.getInstance().decreaseUsedImages(1);
                    }

                    @Override
                    public void onProcessFail() {
                        LogUtil.e(TAG, "onProcessFail");
                        // The session id identifies the failed capture; nothing is reported if no
                        // listener is set.
                        if (nodeProcessListener != null) {
                            nodeProcessListener.onNodeProcessFail(mCaptureCommonParameter.getSessionId());
                        }
                    }
                }, featureParams
        );

        LogUtil.i(TAG, "process end");

    }


    public static final String TAG = "NcfQcomSingleCaptureNode";
}

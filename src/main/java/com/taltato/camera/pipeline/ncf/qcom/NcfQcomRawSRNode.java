/*
 * Builds a parameter map and input lists from the data collector's buffered frames and capture
 * results, then hands them to NtCameraManager.processImgRequest to produce one encoded image in an
 * output buffer taken from an image provider. process fills featureParams from the common
 * parameters and the capture holder, and wraps each buffered image and each TotalCaptureResult
 * with the holder's physical id. It registers a listener whose callbacks turn the returned image
 * into JpegData for nodeProcessListener, report failure by session id, or give the used-image
 * count back to CaptureFilter. The data collector must hold at least one TotalCaptureResult,
 * because index 0 is read both before the request and inside the success callback.
 */
package com.taltato.camera.pipeline.ncf.qcom;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.util.Log;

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
import java.util.List;

public class NcfQcomRawSRNode extends NcfBaseAlgoNode {

    public NcfQcomRawSRNode(NcfCaptureCommonParameter mCaptureCommonParameter) {
        super(mCaptureCommonParameter);
    }

    @Override
    public void process() {
        LogUtil.i(TAG, "process start");

        int outputWidth = mCaptureCommonParameter.getOutputSize().getWidth();
        int outputHeight = mCaptureCommonParameter.getOutputSize().getHeight();

        // The first result supplies the crop region and face statistics below, so the result list
        // must not be empty.
        TotalCaptureResult captureResult = mDataCollector.getTotalCaptureResult().get(0);

        HashMap<Object, Object> featureParams = new HashMap<>();
        int physicalId = mDataCollector.getExtra().getCaptureHolder().getPhysicalId();

        featureParams.put(CaptureRequest.JPEG_ORIENTATION, mDataCollector.getExtra().getCaptureOri());
        featureParams.put("nt_cam_operation_mode", mCaptureCommonParameter.getSessionType());
        featureParams.put("nt_cam_offline_width", outputWidth);
        featureParams.put("nt_cam_offline_height", outputHeight);
        featureParams.put("nt_cam_logical_cameraid", mDataCollector.getExtra().getCaptureHolder().getLogicalCameraId());
        featureParams.put(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID, physicalId);
        // The request is flagged with NT_SR_ENABLE = 1; the per-result NT_SR_ENABLE_RESULT values
        // are only logged further down.
        featureParams.put(SettingCharacteristics.NT_SR_ENABLE, 1);

        float zoomRatio = mDataCollector.getExtra().getZoomRatio();
        featureParams.put(CaptureRequest.CONTROL_ZOOM_RATIO, zoomRatio);
        Rect cropRegion = captureResult.get(CaptureResult.SCALER_CROP_REGION);
        Face[] faces = captureResult.get(CaptureResult.STATISTICS_FACES);
        if (faces != null && faces.length > 0) {
            Rect[] srcFaceRect = new Rect[faces.length];
            // Each int[] is read as left, top, right, bottom into the Rect fields below, computed
            // from the faces, the result's crop region and the output size, with -1F passed as
            // given.
            List<int[]> faceRect = Utils.convertFaceRectToIntArrList(faces, cropRegion,outputWidth,outputHeight, -1F);
            for (int i = 0; i < faceRect.size(); i++) {
                srcFaceRect[i] = new Rect();
                srcFaceRect[i].left = faceRect.get(i)[0];
                srcFaceRect[i].top = faceRect.get(i)[1];
                srcFaceRect[i].right = faceRect.get(i)[2];
                srcFaceRect[i].bottom = faceRect.get(i)[3];
            }
        }

        // Entries from the holder's feature map are applied last, so they replace any value with
        // the same key set above, such as the width or orientation.
        if (mDataCollector.getExtra().getCaptureHolder().getFeatureMap() != null) {
            featureParams.putAll(mDataCollector.getExtra().getCaptureHolder().getFeatureMap());
        }

        ArrayList<NtCameraManager.NtImage> ntImage = new ArrayList<>();
        ArrayList<Image> outImage = new ArrayList<>();
        ArrayList<NtCameraManager.NtCaptureResult> ntCaptureResults = new ArrayList<>();
        // A front camera always gets JPEG; otherwise the format is JPEG_R when Ultra HDR is on,
        // else JPEG. For example, a rear physical id with isUltraHdrOn() true yields JPEG_R.
        NtCameraManager.NtCamImageProvider ntCamImageProvider = NtCamImageProvider.Factory.getNtCamImageProvider(
                Utils.isFrontCamera(physicalId)
                        ? NtCamImageProvider.Type.JPEG
                        : mCaptureCommonParameter.isUltraHdrOn()
                                ? NtCamImageProvider.Type.JPEG_R
                                : NtCamImageProvider.Type.JPEG, outputWidth, outputHeight);
        // The dequeued image is the buffer the processing writes its output into, and it is the
        // sole entry of outImage.
        Image image = ntCamImageProvider.dequeueInputImage();
        mDataCollector.getImageBuffer().forEach(ntImageBuffer -> {
            ntImage.add(new NtCameraManager.NtImage(ntImageBuffer.getImageRef(), physicalId));
        });
        outImage.add(image);
        mDataCollector.getTotalCaptureResult().forEach(captureResult1 -> {
            Log.i(TAG, "process: result = " + captureResult1.get(SettingCharacteristics.NT_SR_ENABLE_RESULT));
            NtCameraManager.NtCaptureResult ntCaptureResult = new NtCameraManager.NtCaptureResult(captureResult1, physicalId);
            ntCaptureResults.add(ntCaptureResult);
        });
        // Inputs, output buffer, wrapped results and parameters go in one call; the outcome
        // arrives only through the listener callbacks below.
        NtCameraManager.processImgRequest(ntImage, outImage, ntCaptureResults, new BaseImageAvailableListener() {
            @Override
            public void onImageAvailable(ArrayList<Image> images) {
                LogUtil.i(TAG, "SuperNight Ncf Process success");
                // Only a list of exactly one image becomes JpegData; a null or other-sized list
                // reports neither success nor failure.
                if (images != null && images.size() == 1) {
                    Image resultImage = images.get(0);
                    JpegData jpegData = SubModeUtil.getJpegData(resultImage);
                    LogUtil.i(TAG, "resultJpeg width:" + resultImage.getWidth() + ", height:" + resultImage.getHeight());
                    // Uses the capture holder's timestamp when it is positive, else the current
                    // wall-clock time in milliseconds; a holder timestamp of 0 therefore falls
                    // back to System.currentTimeMillis().
                    long timestamp = mDataCollector.getExtra().getCaptureHolder() != null
                            && mDataCollector.getExtra().getCaptureHolder().getTimeStamp() > 0L
                            ? mDataCollector.getExtra().getCaptureHolder().getTimeStamp()
                            : System.currentTimeMillis();
                    jpegData.setTimestamp(timestamp);
                    // The ultra-HDR flag follows the format of the image actually returned,
                    // compared with JPEG_R's fmt, rather than the isUltraHdrOn() setting.
                    jpegData.setUltraHdrOrSnapShut(resultImage.getFormat() == NtCamImageProvider.Type.JPEG_R.fmt);
                    jpegData.addExifMessage(timestamp, mDataCollector.getExtra().getCaptureOri(), false,
                            mDataCollector.getExtra().getLocation(), mDataCollector.getTotalCaptureResult().get(0),
                            mDataCollector.getExtra().getCaptureHolder().getMakerNote().build());
                    nodeProcessListener.onNodeProcessSuccess(jpegData);
                }
            }

            @Override
            public void onInputImageClosed() {
                // Gives CaptureFilter back one count per buffered input frame once the inputs are
                // closed.
                CaptureFilter.getInstance().decreaseUsedImages(mDataCollector.getImageBuffer().size());
            }

            @Override
            public void onBinderDie() {
                LogUtil.i(TAG, "onBinderDie");
                // Binder death releases the same per-frame count as onInputImageClosed.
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


    /**
     * Returns a rectangle of rect's size divided by zoomRatio, centred at (width/2, height/2)
     * measured from 0 rather than from rect.left and rect.top. For a 4000x3000 rect and zoomRatio
     * 2: centre (2000,1500), half-extents 1000 and 750, result (1000,750,3000,2250); zoomRatio 1
     * gives (0,0,4000,3000).
     */
    private Rect convertZoomRationToCropRegion (Rect rect, float zoomRatio) {

        int centerX = rect.width() / 2 ;
        int centerY = rect.height() / 2 ;

        // Half-extents are truncated to int after the float division, so an odd product loses its
        // fraction on each side.
        int minX = (int) (rect.width() * 0.5f / zoomRatio);
        int minY = (int) (rect.height() * 0.5f / zoomRatio);

        return new Rect(centerX - minX, centerY - minY, centerX + minX, centerY + minY);
    }

    public static final String TAG = "NcfQcomRawSRNode";
}

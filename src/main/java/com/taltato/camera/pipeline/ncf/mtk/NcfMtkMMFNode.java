/*
 * Runs one offline multi-frame merge request through NtCameraManager and wraps the returned image
 * as a timestamped JpegData with EXIF. process() builds a parameter map with output size, camera
 * ids, orientation, a crop region adjusted for in-sensor zoom, and the feature map. It tags every
 * image and result with the single physical camera id, and it chooses plain JPEG or JPEG_R output.
 * Before submitting, it writes a tone summary into the maker note so that the EXIF built in the
 * success callback includes it. The listener reports to nodeProcessListener and returns image
 * counts to CaptureFilter.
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
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SubModeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class NcfMtkMMFNode extends NcfBaseAlgoNode {
    public static final String TAG = "NcfMtkMMFNode";

    public NcfMtkMMFNode(NcfCaptureCommonParameter parameter) {
        super(parameter);
    }

    @Override
    public void process() {
        LogUtil.i(TAG, "process start");
        final int requestWidth = mCaptureCommonParameter.getOutputSize().getWidth();
        final int requestHeight = mCaptureCommonParameter.getOutputSize().getHeight();
        HashMap param = new HashMap<>();
        int physical_cameraid = mDataCollector.getExtra().getCaptureHolder().getPhysicalId();
        // The first capture result must exist; its request's crop region is the starting point for
        // zoom.
        Rect zoomCropRegion = mDataCollector.getTotalCaptureResult().get(0).getRequest().get(CaptureRequest.SCALER_CROP_REGION);
        param.put(CaptureRequest.JPEG_ORIENTATION, mDataCollector.getExtra().getCaptureOri());
        param.put("nt_cam_operation_mode", mCaptureCommonParameter.getSessionType());
        param.put("nt_cam_offline_width", requestWidth);
        param.put("nt_cam_offline_height", requestHeight);
        param.put("nt_cam_logical_cameraid", mDataCollector.getExtra().getCaptureHolder().getLogicalCameraId());
        param.put(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID, physical_cameraid);
        LogUtil.d(TAG, "request zoomCropRegion: " + zoomCropRegion);
        if (zoomCropRegion != null) {
            boolean inSensorZoomStatus = SettingCharacteristics.tryGet(mCaptureCommonParameter.getPreviewResult(), SettingCharacteristics.NT_IN_SENSOR_ZOOM_ENABLE_KEY, 0) == 1;
            LogUtil.d(TAG, "inSensorZoomStatus:  "+inSensorZoomStatus);
            // Example: a zoom ratio of 4.0 with an in-sensor ratio of 2.0 passes 2.0, so the crop
            // covers only the zoom left after the sensor's own.
            if (inSensorZoomStatus) {
                // the sensor already zoomed in, so crop only by the remaining ratio
                zoomCropRegion = Utils.convertZoomRationToCropRegion(mDataCollector.getExtra().getSensorRect(), mDataCollector.getExtra().getZoomRatio()/ProductConfig.sInSensorZoomRatio);
                LogUtil.d(TAG, "result zoomCropRegion: " + zoomCropRegion);
            }
            // A crop region is sent only when the request had one; the in-sensor recompute is also
            // skipped if the request had none.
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
        // Front cameras always get plain JPEG; rear cameras get JPEG_R when Ultra HDR is on, and
        // plain JPEG otherwise.
        Image resultImage = NtCamImageProvider.Factory.getNtCamImageProvider(Utils.isFrontCamera(physical_cameraid) ? NtCamImageProvider.Type.JPEG
                : (mCaptureCommonParameter.isUltraHdrOn() ? NtCamImageProvider.Type.JPEG_R : NtCamImageProvider.Type.JPEG),
                requestWidth, requestHeight).dequeueInputImage();
        // Normal and tuning frames all carry the physical camera id; the true argument marks the
        // tuning ones.
        mDataCollector.getImageBuffer().forEach(imageBuffer -> inputImageList.add(new NtCameraManager.NtImage(imageBuffer.getImageRef(), physical_cameraid)));
        mDataCollector.getTuningImageBuffer().forEach(imageBuffer -> inputImageList.add(new NtCameraManager.NtImage(imageBuffer.getImageRef(), physical_cameraid,true)));
        outputImageList.add(resultImage);
        mDataCollector.getTotalCaptureResult().forEach(totalCaptureResult -> inputResultList.add(new NtCameraManager.NtCaptureResult(totalCaptureResult, physical_cameraid)));
        // ADRC gain comes from the first result; Lcep and Anchor fall back to three and six zeros
        // when the preview result lacks them.
        float adrcGain = SettingCharacteristics.getAdrcGain(mDataCollector.getTotalCaptureResult().get(0));
        int[] lcep = SettingCharacteristics.tryGet(mCaptureCommonParameter.getPreviewResult(), SettingCharacteristics.MTK_3A_FEATURE_ADRCGAIN, new int[3]);
        int[] anchor = SettingCharacteristics.tryGet(mCaptureCommonParameter.getPreviewResult(), SettingCharacteristics.NOTHING_CAPTURE_TONE_GTM_CURVE_RESULT, new int[6]);
        // Locale.ENGLISH keeps the decimal point a dot, e.g. "[MMF:ADRCGain:1.50,Lcep:[0, 0,
        // 0],Anchor:[0, 0, 0, 0, 0, 0]]".
        String adrc = String.format(Locale.ENGLISH, "[MMF:ADRCGain:%.2f,Lcep:%s,Anchor:%s]", adrcGain, Arrays.toString(lcep), Arrays.toString(anchor));
        // This is written before the request, so the maker note built in the success callback
        // carries the PROC entry.
        mDataCollector.getExtra().getCaptureHolder().getMakerNote().put("PROC", adrc);

        NtCameraManager.processImgRequest(
                inputImageList,
                outputImageList,
                inputResultList,
                new BaseImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ArrayList<Image> imageList) {
                        LogUtil.i(TAG, "MMF Ncf Process success");
                        // Only a null list is skipped; the first image is taken without checking
                        // the list size or the format.
                        if (imageList != null) {
                            Image image = imageList.get(0);
                            JpegData jpegData = SubModeUtil.getJpegData(image);
                            long currentTime = (mDataCollector.getExtra().getCaptureHolder() != null) &&
                                    (mDataCollector.getExtra().getCaptureHolder().getTimeStamp() > 0)
                                    ? mDataCollector.getExtra().getCaptureHolder().getTimeStamp()
                                    : System.currentTimeMillis();
                            jpegData.setTimestamp(currentTime);
                            // JPEG_R output is flagged on the JpegData, so later stages can treat
                            // it as Ultra HDR.
                            jpegData.setUltraHdrOrSnapShut(image.getFormat() == NtCameraManager.NtCamImageProvider.Type.JPEG_R.fmt);
                            // Unlike the bokeh path, this EXIF call passes no refocus tag.
                            jpegData.addExifMessage(currentTime, 0,
                                    false,
                                    mDataCollector.getExtra().getLocation(),
                                    mDataCollector.getTotalCaptureResult().get(0),
                                    mDataCollector.getExtra().getCaptureHolder().getMakerNote().build());
                            if (nodeProcessListener != null) {
                                nodeProcessListener.onNodeProcessSuccess(jpegData);
                            }
                        }
                    }

                    @Override
                    public void onInputImageClosed() {
                        // Release and binder death both return a count equal to the number of main
                        // image buffers, not counting tuning frames.
                        CaptureFilter.getInstance().decreaseUsedImages(mDataCollector.getImageBuffer().size());
                    }

                    @Override
                    public void onBinderDie() {
                        CaptureFilter.getInstance().decreaseUsedImages(mDataCollector.getImageBuffer().size());
                    }

                    @Override
                    public void onProcessFail() {
                        // Failure is reported with the session id, and only when a listener is
                        // set.
                        if (nodeProcessListener != null) {
                            nodeProcessListener.onNodeProcessFail(mCaptureCommonParameter.getSessionId());
                        }
                    }
                },
                param);
        LogUtil.i(TAG, "process end");
    }
}

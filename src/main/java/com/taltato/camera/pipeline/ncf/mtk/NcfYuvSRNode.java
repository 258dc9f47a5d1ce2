/*
 * Builds a super-resolution reprocess request for the collected frames and hands it to
 * NtCameraManager, which produces one JPEG or JPEG_R image for the node listener. The first
 * capture result supplies the crop region and face data used to shape the request. Every collected
 * image, plus the first tuning image, is sent together with one capture result per frame.
 * Completion, input release, binder death and failure all arrive through the listener passed to
 * processImgRequest.
 */
package com.taltato.camera.pipeline.ncf.mtk;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.util.Log;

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
import java.util.HashMap;
import java.util.List;

public class NcfYuvSRNode extends NcfBaseAlgoNode {
    public static final String TAG = "NcfYuvSRNode";

    public NcfYuvSRNode(NcfCaptureCommonParameter captureCommonParameter) {
        super(captureCommonParameter);
    }

    @Override
    public void process() {
        LogUtil.i(TAG, "process start");
        int inputWidth = mCaptureCommonParameter.getOutputSize().getWidth();
        int inputHeight = mCaptureCommonParameter.getOutputSize().getHeight();

        // The first capture result is the source of the crop region and face list below, and it
        // also supplies the EXIF metadata on success.
        final TotalCaptureResult knowExistFaces = mDataCollector.getTotalCaptureResult().get(0);

        HashMap reprocessSetting = new HashMap<>();
        int physicalCameraId = mDataCollector.getExtra().getCaptureHolder().getPhysicalId();

        reprocessSetting.put(CaptureRequest.JPEG_ORIENTATION, mDataCollector.getExtra().getCaptureOri());
        reprocessSetting.put("nt_cam_operation_mode", mCaptureCommonParameter.getSessionType());
        reprocessSetting.put("nt_cam_offline_width", inputWidth);
        reprocessSetting.put("nt_cam_offline_height", inputHeight);
        reprocessSetting.put("nt_cam_logical_cameraid", mDataCollector.getExtra().getCaptureHolder().getLogicalCameraId());
        // The physical camera id is passed explicitly under its own key, in addition to the
        // logical id above.
        reprocessSetting.put(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID, physicalCameraId);
        reprocessSetting.put(SettingCharacteristics.NT_SR_ENABLE, 1);

        // set zoom ratio
        float zoomRatio = mDataCollector.getExtra().getZoomRatio();
        reprocessSetting.put(CaptureRequest.CONTROL_ZOOM_RATIO, zoomRatio);

        // cal sr roi
        Rect activeArraySizeRect = knowExistFaces.get(CaptureResult.SCALER_CROP_REGION);
        Face[] faces = knowExistFaces.get(CaptureResult.STATISTICS_FACES);
        // convert faces to rectangles in the image
        if (faces != null && faces.length > 0) {
            // Each face is converted into output-image coordinates as a four-int array read as
            // left, top, right, bottom.
            Rect[] s10Faces = new Rect[faces.length];
            List<int[]> sensorFaces = Utils.convertFaceRectToIntArrList(faces, activeArraySizeRect, inputWidth, inputHeight, -1.0F);
            for (int i = 0; i < sensorFaces.size(); ++i) {
                s10Faces[i] = new Rect();
                s10Faces[i].left = sensorFaces.get(i)[0];
                s10Faces[i].top = sensorFaces.get(i)[1];
                s10Faces[i].right = sensorFaces.get(i)[2];
                s10Faces[i].bottom = sensorFaces.get(i)[3];
            }
        }
        // center an output-sized region in the crop region
        Rect sensorRect = new Rect();
        // Centers an output-sized rectangle inside the crop region's size. For a 4000x3000 crop
        // region and a 3000x2000 output, the result is left 500, right 3500, top 500, bottom 2500.
        sensorRect.left =  (activeArraySizeRect.width() - inputWidth) / 2;
        sensorRect.right =  (activeArraySizeRect.width() - inputWidth) / 2 + inputWidth;
        sensorRect.top = (activeArraySizeRect.height() - inputHeight) / 2;
        sensorRect.bottom = (activeArraySizeRect.height() - inputHeight) / 2 + inputHeight;
        reprocessSetting.put(CaptureRequest.SCALER_CROP_REGION, sensorRect);
        LogUtil.d(TAG, "process: getZoomRatio = " + zoomRatio + "   " + activeArraySizeRect + "   " + sensorRect);

        // copy feature settings from the capture holder
        if (mDataCollector.getExtra().getCaptureHolder().getFeatureMap() != null) {
            // Feature-map entries are added last, so they replace any matching key set above,
            // including the crop region.
            reprocessSetting.putAll(mDataCollector.getExtra().getCaptureHolder().getFeatureMap());
        }

        ArrayList<NtCameraManager.NtImage> reprocessYuvs = new ArrayList<>();
        ArrayList<Image> outputYuvs = new ArrayList<>();
        ArrayList<NtCameraManager.NtCaptureResult> captureResults = new ArrayList<>();

        NtCameraManager.NtCamImageProvider.Type outputType = Utils.isFrontCamera(physicalCameraId) ? NtCameraManager.NtCamImageProvider.Type.JPEG :
                mCaptureCommonParameter.isUltraHdrOn() ? NtCameraManager.NtCamImageProvider.Type.JPEG_R : NtCameraManager.NtCamImageProvider.Type.JPEG;
        Image outputYuv = NtCameraManager.NtCamImageProvider.Factory.getNtCamImageProvider(outputType, inputWidth, inputHeight).dequeueInputImage();

        // Inputs are ordered as all collected images followed by one tuning image. The tuning
        // buffer must be non-empty, or get(0) throws.
        mDataCollector.getImageBuffer().forEach(imageBuffer -> reprocessYuvs.add(new NtCameraManager.NtImage(imageBuffer.getImageRef(), physicalCameraId)));
        reprocessYuvs.add(new NtCameraManager.NtImage(mDataCollector.getTuningImageBuffer().get(0).getImageRef(), physicalCameraId, true));
        outputYuvs.add(outputYuv);
        // One capture result is sent per collected frame, and each frame's SR enable result is
        // logged.
        mDataCollector.getTotalCaptureResult().forEach(totalCaptureResult -> {
            Log.i(TAG, "process: result = "+totalCaptureResult.get(SettingCharacteristics.NT_SR_ENABLE_RESULT));
            captureResults.add(new NtCameraManager.NtCaptureResult(totalCaptureResult, physicalCameraId));
        });

        NtCameraManager.processImgRequest(reprocessYuvs, outputYuvs, captureResults, new BaseImageAvailableListener() {
            @Override
            public void onImageAvailable(ArrayList<Image> images) {
                LogUtil.i(TAG, "SuperNight Ncf Process success");

                if (images != null && images.size() == 1) {
                    Image image = images.get(0);
                    JpegData mJpegData = SubModeUtil.getJpegData(image);
                    LogUtil.i(TAG, "resultJpeg width:" + image.getWidth() + ", height:" + image.getHeight());
                    long timeStamp;
                    if (mDataCollector.getExtra().getCaptureHolder() != null && mDataCollector.getExtra().getCaptureHolder().getTimeStamp() > 0) {
                        timeStamp = mDataCollector.getExtra().getCaptureHolder().getTimeStamp();
                    } else {
                        timeStamp = System.currentTimeMillis();
                    }
                    mJpegData.setTimestamp(timeStamp);
                    // The output is marked as Ultra HDR only when the returned image has the
                    // JPEG_R provider's format.
                    mJpegData.setUltraHdrOrSnapShut(image.getFormat() == NtCameraManager.NtCamImageProvider.Type.JPEG_R.fmt);
                    mJpegData.addExifMessage(timeStamp, 0, false,
                            mDataCollector.getExtra().getLocation(), mDataCollector.getTotalCaptureResult().get(0),
                            mDataCollector.getExtra().getCaptureHolder().getMakerNote().build());
                    nodeProcessListener.onNodeProcessSuccess(mJpegData);
                }
            }

            @Override
            public void onInputImageClosed() {
                // Releases as many used-image slots as there are collected image buffers once the
                // service reports the inputs closed.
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
        }, reprocessSetting);
        LogUtil.i(TAG, "process end");
    }


    /**
     * 根据zoomRatio计算实际的裁剪区域
     *
     * @param activeSensorSize 传感器实际有效像素大小
     * @param zoomRatio        当前缩放率
     * @return 计算好的合理裁剪区域
     */
    private Rect convertZoomRationToCropRegion(Rect activeSensorSize, float zoomRatio) {
        // Builds a rectangle centered on the sensor that spans 1/zoomRatio of each dimension. For
        // example, a 4000x3000 sensor at zoom 2 gives half-sizes 1000 and 750, so the result is
        // Rect(1000, 750, 3000, 2250).
        int centerX = activeSensorSize.width() / 2;
        int centerY = activeSensorSize.height() / 2;
        int cropWidth = (int) (activeSensorSize.width() * 0.5F / zoomRatio);
        int cropHeight = (int) (activeSensorSize.height() * 0.5F / zoomRatio);
        return new Rect(centerX - cropWidth, centerY - cropHeight, centerX + cropWidth, centerY + cropHeight);
    }


}

/*
 * Builds a multi-frame HDR reprocess request from the collected capture frames and hands it to
 * NtCameraManager, which returns one JPEG that is passed to the node listener. process() first
 * fills a settings map. It then finds the frame with the lowest exposure compensation and adds a
 * tagged copy of that frame's capture result and a copy of its images, so the darkest frame
 * appears twice in the request. The copies use an ImageReader/ImageWriter pair per image, kept in
 * the two lists until releaseImage() closes them. That happens on success, on binder death or on
 * failure.
 */
package com.taltato.camera.pipeline.ncf.mtk;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.HardwareBuffer;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;

import com.taltato.algolib.offlineproc.NtCameraManager;
import com.taltato.camera.pipeline.AlgoUtil;
import com.taltato.camera.pipeline.ncf.CaptureFilter;
import com.taltato.camera.pipeline.ncf.INcfAlgoNode;
import com.taltato.camera.pipeline.ncf.NcfBaseAlgoNode;
import com.taltato.camera.pipeline.ncf.NcfCaptureCommonParameter;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.reflect.ReflectUtils;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SubModeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NcfYuvHdr5Node extends NcfBaseAlgoNode {
    /**
     * Readers and writers created by copyImageToImageReference for the duplicated darkest frame;
     * they must stay open until the asynchronous request finishes, so only releaseImage() closes
     * them.
     */
    private final List<ImageReaderReference> mImageReaderReferences = new ArrayList<>();
    private final List<ImageWriter> mImageWriters = new ArrayList<>();

    public NcfYuvHdr5Node(NcfCaptureCommonParameter captureCommonParameter) {
        super(captureCommonParameter);
    }

    @Override
    public INcfAlgoNode.AlgoName getAlgoNodeName() {
        return AlgoName.Hdr5;
    }

    @Override
    public void process() {
        LogUtil.i(TAG, "process start");

        int inputWidth = mCaptureCommonParameter.getOutputSize().getWidth();
        int inputHeight = mCaptureCommonParameter.getOutputSize().getHeight();

        HashMap reprocessSetting = new HashMap<>();
        int physicalCameraId = mDataCollector.getExtra().getCaptureHolder().getPhysicalId();

        reprocessSetting.put(CaptureRequest.JPEG_ORIENTATION, mDataCollector.getExtra().getCaptureOri());
        reprocessSetting.put("nt_cam_operation_mode", mCaptureCommonParameter.getSessionType());
        reprocessSetting.put("nt_cam_offline_width", inputWidth);
        reprocessSetting.put("nt_cam_offline_height", inputHeight);
        reprocessSetting.put(SettingCharacteristics.NT_YUV_HDR_CAPTURE, 1);
        reprocessSetting.put("nt_cam_logical_cameraid", mDataCollector.getExtra().getCaptureHolder().getLogicalCameraId());
        float zoomRatio = mDataCollector.getExtra().getZoomRatio();
        reprocessSetting.put(CaptureRequest.CONTROL_ZOOM_RATIO, zoomRatio);

        // The in-sensor zoom flag is read from the preview result and defaults to 0, so the crop
        // region is copied from the first capture request unless the preview result explicitly
        // reports 1.
        boolean inSensorZoomStatus = (1 == SettingCharacteristics.tryGet(mCaptureCommonParameter.getPreviewResult(), com.taltato.common.setting.SettingCharacteristics.NT_IN_SENSOR_ZOOM_ENABLE_KEY, 0));
        LogUtil.d(TAG, "inSensorZoomStatus:  " + inSensorZoomStatus);
        if (!inSensorZoomStatus) {
            Rect cropRegin = mDataCollector.getTotalCaptureResult().get(0).getRequest().get(CaptureRequest.SCALER_CROP_REGION);
            if (cropRegin != null) {
                reprocessSetting.put(CaptureRequest.SCALER_CROP_REGION, cropRegin);
            }
        }

        // copy feature settings from the capture holder
        if (mDataCollector.getExtra().getCaptureHolder().getFeatureMap() != null) {
            // Feature-map entries are added last, so any key they share with the settings above
            // replaces the earlier value.
            reprocessSetting.putAll(mDataCollector.getExtra().getCaptureHolder().getFeatureMap());
        }

        ArrayList<NtCameraManager.NtImage> reprocessYuvs = new ArrayList<>();
        ArrayList<Image> outputYuvs = new ArrayList<>();
        ArrayList<NtCameraManager.NtCaptureResult> captureResults = new ArrayList<>();
        // One-element arrays let the lambda below update these values, since it can only capture
        // effectively final locals.
        final long[] darkestTimestamp = {0};
        final int[] darkestEv = {0};
        final TotalCaptureResult[] darkestResult = {null};
        // find the frame with the lowest exposure compensation
        mDataCollector.getTotalCaptureResult().forEach(result -> {
            captureResults.add(new NtCameraManager.NtCaptureResult(result, physicalCameraId));
            int ev = SettingCharacteristics.tryGet((CaptureResult) result, CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
            // The search starts at the first frame, so the frame with the lowest compensation is
            // picked, and a tie keeps the earlier frame.
            if (darkestResult[0] == null || ev < darkestEv[0]) {
                darkestEv[0] = ev;
                darkestTimestamp[0] = SettingCharacteristics.tryGet((CaptureResult) result, CaptureResult.SENSOR_TIMESTAMP, 0L);
                darkestResult[0] = result;
            }
        });
        LogUtil.d(TAG, "darkestEv = " + darkestEv[0] + "darkest timeStamp:" + darkestTimestamp[0]);
        // This result is appended after all per-frame results, so for N results the list holds N+1
        // entries, and the last one describes the duplicated darkest frame.
        captureResults.add(new NtCameraManager.NtCaptureResult(getDarkestEvCopyCaptureResult(darkestResult[0]), physicalCameraId));

        // the darkest frame is added a second time as a copy
        LogUtil.d(TAG, "getImageBuffer size:" + mDataCollector.getImageBuffer().size());
        mDataCollector.getImageBuffer().forEach(imageBuffer -> {
            reprocessYuvs.add(new NtCameraManager.NtImage(imageBuffer.getImageRef(), physicalCameraId));
            // Only a RAW_SENSOR image whose timestamp equals the darkest frame's sensor timestamp
            // is copied, and the copy is added right after its original.
            if (imageBuffer.getTimestamp() == darkestTimestamp[0] && imageBuffer.getImageRef().getFormat() == ImageFormat.RAW_SENSOR) {
                ImageReaderReference.ImageReference tuningImageRef = copyImageToImageReference(imageBuffer.getImageRef().get(), false);
                reprocessYuvs.add(new NtCameraManager.NtImage(tuningImageRef, physicalCameraId));
            }
        });

        mDataCollector.getTuningImageBuffer().forEach(imageBuffer -> {
            reprocessYuvs.add(new NtCameraManager.NtImage(imageBuffer.getImageRef(), physicalCameraId, true));
            // Tuning buffers matching the darkest timestamp are copied with ignoreFormat set, so
            // the copy goes through a YV12 reader whatever the source format is.
            if (imageBuffer.getTimestamp() == darkestTimestamp[0]) {
                ImageReaderReference.ImageReference tuningImageRef = copyImageToImageReference(imageBuffer.getImageRef().get(), true);
                reprocessYuvs.add(new NtCameraManager.NtImage(tuningImageRef, physicalCameraId, true));
            }
        });

        // A front camera always gets plain JPEG; otherwise JPEG_R is used only when Ultra HDR is
        // on.
        NtCameraManager.NtCamImageProvider.Type outputType = Utils.isFrontCamera(physicalCameraId) ? NtCameraManager.NtCamImageProvider.Type.JPEG :
                mCaptureCommonParameter.isUltraHdrOn() ? NtCameraManager.NtCamImageProvider.Type.JPEG_R : NtCameraManager.NtCamImageProvider.Type.JPEG;
        Image outputYuv = NtCameraManager.NtCamImageProvider.Factory.getNtCamImageProvider(outputType, inputWidth, inputHeight).dequeueInputImage();
        outputYuvs.add(outputYuv);

        NtCameraManager.processImgRequest(reprocessYuvs, outputYuvs, captureResults, new BaseImageAvailableListener() {
            @Override
            public void onImageAvailable(ArrayList<Image> images) {
                LogUtil.i(TAG, "yuvHdr5 Ncf Process success");

                // Only a result of exactly one image is turned into JPEG data and reported.
                if (images != null && images.size() == 1) {
                    Image image = images.get(0);
                    JpegData mJpegData = SubModeUtil.getJpegData(image);
                    LogUtil.i(TAG, "resultJpeg width:" + image.getWidth() + ", height:" + image.getHeight());
                    long timeStamp;
                    // The capture holder's timestamp is preferred when it is positive; otherwise
                    // the current wall-clock time in milliseconds is used for both the JPEG and
                    // its EXIF data.
                    if (mDataCollector.getExtra().getCaptureHolder() != null && mDataCollector.getExtra().getCaptureHolder().getTimeStamp() > 0) {
                        timeStamp = mDataCollector.getExtra().getCaptureHolder().getTimeStamp();
                    } else {
                        timeStamp = System.currentTimeMillis();
                    }
                    mJpegData.setTimestamp(timeStamp);
                    LogUtil.d(TAG, "loc:" + mDataCollector.getExtra().getLocation() + ", result:" + mDataCollector.getTotalCaptureResult().get(0)
                            + "maker build:" + mDataCollector.getExtra().getCaptureHolder().getMakerNote().build());
                    mJpegData.addExifMessage(timeStamp, 0, false,
                            mDataCollector.getExtra().getLocation(), mDataCollector.getTotalCaptureResult().get(0),
                            mDataCollector.getExtra().getCaptureHolder().getMakerNote().build());
                    nodeProcessListener.onNodeProcessSuccess(mJpegData);

                    releaseImage();
                }
            }

            @Override
            public void onInputImageClosed() {
                // The count released is the size of the collected image buffer, so the copies made
                // here are not counted.
                CaptureFilter.getInstance().decreaseUsedImages(mDataCollector.getImageBuffer().size());
            }

            @Override
            public void onBinderDie() {
                CaptureFilter.getInstance().decreaseUsedImages(mDataCollector.getImageBuffer().size());
                // After binder death no success or failure callback is relied on, so the copies
                // are closed here as well.
                releaseImage();
            }

            @Override
            public void onProcessFail() {
                if (nodeProcessListener != null) {
                    nodeProcessListener.onNodeProcessFail(mCaptureCommonParameter.getSessionId());
                }
                releaseImage();
            }
        }, reprocessSetting);

        LogUtil.i(TAG, "process end");
    }

    /**
     * Closes every reader and writer created for this request and empties both lists, so a second
     * call does nothing.
     */
    private void releaseImage() {
        mImageReaderReferences.forEach(ImageReaderReference::close);
        mImageWriters.forEach(ImageWriter::close);
        mImageReaderReferences.clear();
        mImageWriters.clear();
    }

    private ImageReaderReference.ImageReference copyImageToImageReference(Image image, boolean ignoreFormat) {
        // When ignoreFormat is set the reader is created as YV12, and the source format is written
        // back onto the dequeued image after the copy.
        int format = ignoreFormat ? ImageFormat.YV12 : image.getFormat();
        // The reader holds at most one image, matching the single copy queued through the writer
        // below.
        ImageReader imageReader = ImageReader.newInstance(image.getWidth(), image.getHeight(), format, 1, HardwareBuffer.USAGE_CPU_READ_OFTEN);

        ImageReaderReference imageReaderReference = new ImageReaderReference(imageReader);
        mImageReaderReferences.add(imageReaderReference);

        // The writer targets the reader's surface with the same format, so an image queued on it
        // arrives in that reader.
        ImageWriter imageWriter = ImageWriter.newInstance(imageReader.getSurface(), 1, format);
        mImageWriters.add(imageWriter);

        long timeStamp = System.currentTimeMillis();
        Image usingInputImage = imageWriter.dequeueInputImage();
        if (ignoreFormat) {
            AlgoUtil.copyImageIgnoreFormat(image, usingInputImage);
            // restore the source format on the copied image
            ReflectUtils.reflect(usingInputImage).field("mFormat", image.getFormat());
        } else {
            AlgoUtil.copyImage(image, usingInputImage);
        }
        LogUtil.d(TAG, "imageCopy, ---------------------------------- time: " + (System.currentTimeMillis() - timeStamp) + " ms");

        // queueImage sends the filled image to the reader and returns the reference to it, which
        // the caller wraps as an extra reprocess input.
        return imageReaderReference.queueImage(usingInputImage);
    }

    /**
     * Copies the darkest frame's result and sets the custom-tuning capture hint on the copy's
     * internal metadata through reflection, calling its set method with a one-element int array.
     * The source result is left as it was.
     */
    private CaptureResult getDarkestEvCopyCaptureResult(CaptureResult result) {
        CaptureResult copiedResult = AlgoUtil.copyCaptureResult(result);
        ReflectUtils.reflect((Object) ReflectUtils.reflect(copiedResult).field("mResults").get())
                .method("set", SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, new int[]{39});
        return copiedResult;
    }
}

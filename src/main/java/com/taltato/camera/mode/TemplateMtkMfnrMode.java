/*
 * Implements a camera mode that shows a texture preview and, on shutter, captures a burst of
 * RAW_SENSOR frames plus one tuning image, then hands them to an AlgoPostTask for offline
 * multi-frame processing into a YUV image. The finished image is rotated, compressed to JPEG and
 * stored. configPreview installs a callback that caches each preview result. onShutterButtonClick
 * reads that result's sensitivity and exposure to build the processing params, so a shutter click
 * only succeeds after at least one preview frame has completed. reprocess runs the same offline
 * step directly on frames gathered in a ReprocessData.
 */
package com.taltato.camera.mode;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.util.Size;

import com.taltato.algolib.offlineproc.OfflineHandler;
import com.taltato.algolib.offlineproc.OfflinePostProc;
import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.camera.pipeline.RWImageProvider;
import com.taltato.camera.pipeline.node.IAlgoNode;
import com.taltato.camera.pipeline.node.ReprocessNode;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.yuvutils.YuvUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class TemplateMtkMfnrMode extends AbstractModeImpl {
    private static final String TAG = "TemplateMtkMfnrMode";

    private final TexturePreview mTexturePreview;
    private final RawImageCapture mRawImageCapture;
    /**
     * Latest preview result, overwritten on every preview frame by the callback set in
     * configPreview; it stays null until the first frame completes.
     */
    private TotalCaptureResult mPreviewResult;

    public TemplateMtkMfnrMode(int modeIndex, IModuleReference moduleRef, IModuleRequester requester) {
        super(modeIndex, moduleRef, requester);

        mTexturePreview = new TexturePreview(moduleRef, requester);
        // Supplies the raw picture size, the upscale size used as the YUV output size, and the
        // tuning image surface used by the burst.
        mRawImageCapture = new RawImageCapture(moduleRef, requester, ImageFormat.RAW_SENSOR, 20, true);
    }

    /**
     * Gathers the inputs of one reprocess run: mFrameNum raw frames, their capture results and a
     * single tuning image.
     */
    private static class ReprocessData {
        ImageBuffer mTuningImage;
        ArrayList<ImageBuffer> mImageBuffers = new ArrayList<>();
        List<TotalCaptureResult> mResults = new ArrayList<>();

        int mFrameNum;

        public ReprocessData(int frameNum) {
            mImageBuffers.clear();
            mResults.clear();
            this.mFrameNum = frameNum;
        }

        /**
         * Uses non-short-circuit & so all three checks are always evaluated; with mFrameNum 4, 4
         * images and 3 results it is false, and adding a fifth image makes it false for good
         * because sizes must match exactly.
         */
        public boolean isReady() {
            return mImageBuffers.size() == mFrameNum
                    & mTuningImage != null
                    & mResults.size() == mFrameNum;
        }

        public void addImage(ImageBuffer imageBuffer) {
            mImageBuffers.add(imageBuffer);
        }

        public void addResult(TotalCaptureResult result) {
            mResults.add(result);
        }
    }

    @Override
    public boolean onShutterButtonClick() {
        // Refuses the click without capturing when AlgoPostTask reports it cannot accept another
        // picture.
        if (!AlgoPostTask.isPictureAccepted()) {
            LogUtil.e(TAG, "onShutterButtonClick return by Not isPictureAccepted");
            return false;
        }
        LogUtil.i(TAG, "onShutterButtonClick E");

        if (mPreviewResult == null) {
            LogUtil.e(TAG, "onShutterButtonClick return for previewResult is null ");
            return false;
        }
        // requireNonNull throws instead of returning false if the cached result lacks sensitivity
        // or exposure time.
        long[] params = OfflinePostProc.buildMMFParams(Objects.requireNonNull(mPreviewResult.get(CaptureResult.SENSOR_SENSITIVITY)).longValue(),
                Objects.requireNonNull(mPreviewResult.get(CaptureResult.SENSOR_EXPOSURE_TIME)).longValue(), 0L, false);
        OfflineHandler offlineHandler = new OfflineHandler();
        // Converts RAW_SENSOR at the picture size into YUV_420_888 at the upscale size; the same 6
        // is given to the Reprocess node as its offline mode below.
        offlineHandler.initialize(ImageFormat.RAW_SENSOR, mRawImageCapture.getPictureSize().getWidth(), mRawImageCapture.getPictureSize().getHeight(), ImageFormat.YUV_420_888,
                mRawImageCapture.getUpScaleSize().getWidth(), mRawImageCapture.getUpScaleSize().getHeight(), 6, params);
        LogUtil.i(TAG, "params[10]: " + params[10] + " offlineHandler:" + offlineHandler);
        // The task is sized by params[10], the same frame count the burst loop below uses.
        AlgoPostTask algoPostTask = AlgoPostTask.Factory.createAlgoPostTask((int) params[10]);

        algoPostTask.setOfflineHandler(offlineHandler);
        algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Reprocess, new ReprocessNode.NodeInput().setRWImageOutputType(RWImageProvider.Type.YUV).setOfflineMode(6));

        // Takes the first output buffer and rotates by the display orientation plus 90, modulo 360
        // (270 gives 0, 90 gives 180), then saves the whole frame as JPEG at quality 95 and closes
        // the output.
        algoPostTask.setCompletedListener(output -> {
            LogUtil.i(TAG, "onPostAlgoCompleted " + output);

            Image image = ((ImageBuffer) output.getOutputImageBuffer().get(0)).getImage();
            YuvImage yuvImage = YuvUtils.getYuvImageFromNV21Image(image, (getDisplayOrientation() + 90) % 360, isMirror());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), 95, baos);
            byte[] jpegData = baos.toByteArray();
            addPhotoToStorage(new JpegData(jpegData, System.currentTimeMillis(), yuvImage.getWidth(), yuvImage.getHeight()), "", true);
            output.close();
        });

        // The params are checked only after the handler and task are built; on failure no request
        // is sent.
        if (!OfflinePostProc.checkMMFParams(params)) {
            LogUtil.e(TAG, "onShutterButtonClick return for checkMMFParams fail");
            return false;
        }
        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());

        // Only the first request keeps the tuning image target that this adds.
        mRawImageCapture.configCaptureRequestBuilderWithTuningImage(builder);
        List<CaptureRequest> captureRequests = new ArrayList<>();

        // params[10] is the frame count, params[11] the tuning index, params[12 + i] the index of frame i
        for (int i = 0; i < params[10]; i++) {
            // The builder is reused, so the tuning surface stays removed once it is dropped; with
            // params[10] equal to 4, request 0 targets it and requests 1 to 3 do not, giving
            // exactly one tuning frame.
            if (i != 0) {
                builder.removeTarget(mRawImageCapture.getTuningImageSurface());
            }
            // Frame count, tuning index and the tuning hint are the same on every request; only
            // the frame index, taken from params[12 + i], changes per frame.
            builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_COUNT, (int) params[10]);
            builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_INDEX, (int) params[12 + i]);
            builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_TUNING_INDEX, params[11]);
            builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_ISP_TUNING, 1);

            captureRequests.add(builder.build());
        }

        // Each completed burst request passes its result to the task, which pairs it with the raw
        // frames.
        CameraCaptureSession.CaptureCallback sessionCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                LogUtil.i(TAG, "onCaptureCompleted: " + algoPostTask);
                algoPostTask.addTotalCaptureResult(result);
            }
        };
        // acquireNextImage takes queued raw frames one at a time so no burst frame is skipped; a
        // null reference is ignored.
        ImageCapture.OnImageAvailableListener onImageAvailableListener = (reader, i) -> {
            ImageReaderReference.ImageReference readerReference = reader.acquireNextImage();

            if (readerReference != null) {
                LogUtil.i(TAG, "raw Image onImageAvailable: " + readerReference.get());
                algoPostTask.addImage(new ImageBuffer(readerReference));
            }
        };

        ImageCapture.OnImageAvailableListener onTuningImageAvailableListener = (reader, i) -> {
            LogUtil.i(TAG, "tuning Image onImageAvailable: ");
            // acquireLatestImage keeps only the newest tuning frame, which is enough because the
            // burst produces just one.
            ImageReaderReference.ImageReference readerReference = reader.acquireLatestImage();
            if (readerReference == null) {
                return;
            }
            algoPostTask.addTuningImage(new ImageBuffer(readerReference));
        };
        // Raw and tuning callbacks run on the module handler, and the result of starting the burst
        // becomes the click's return value.
        return mRawImageCapture.captureBurstEx(captureRequests, sessionCallback, onImageAvailableListener, null, mModuleReference.getHandler(), true, 0, onTuningImageAvailableListener);
    }

    /**
     * Runs the multi-frame step synchronously: one YUV buffer at the raw picture size is dequeued
     * as the single output, filled from all raw frames, the tuning image and the results, then
     * encoded and stored like the task path. A return of -1 is only logged, and the JPEG is still
     * written.
     */
    private void reprocess(ReprocessData reprocessData) {

        HashMap outParams = new HashMap<>();
        LogUtil.d(TAG, "offline dequeueYuvImage E:");
        Image outYuvImage = OfflinePostProc.dequeueYuvInputImage(mRawImageCapture.getPictureSize().getWidth(), mRawImageCapture.getPictureSize().getHeight());

        LogUtil.d(TAG, "offline dequeueYuvImage X:");

        LogUtil.d(TAG, "offline MMFToYUV start:");

        List<Image> rawImage = new ArrayList<>();
        List<Image> yuvImage = new ArrayList<>();

        reprocessData.mImageBuffers.forEach(imageBuffer -> {
            rawImage.add(imageBuffer.getImageRef().get());
        });
        yuvImage.add(outYuvImage);

        int ret = OfflinePostProc.doMMFProcessOffline(rawImage, yuvImage, reprocessData.mTuningImage.getImageRef().get(), reprocessData.mResults, outParams);
        LogUtil.d(TAG, "offline MMFToYUV result:" + (ret != -1));

        YuvImage yuvImage1 = YuvUtils.getYuvImageFromNV21Image(outYuvImage, (getDisplayOrientation() + 90) % 360, isMirror());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        yuvImage1.compressToJpeg(new Rect(0, 0, yuvImage1.getWidth(), yuvImage1.getHeight()), 95, baos);
        byte[] jpegData = baos.toByteArray();
        addPhotoToStorage(new JpegData(jpegData, System.currentTimeMillis(), yuvImage1.getWidth(), yuvImage1.getHeight()), "", true);
        // The tuning and raw buffers are closed only after the JPEG is written, since their Images
        // are read during processing.
        reprocessData.mTuningImage.close();

        reprocessData.mImageBuffers.forEach(ImageBuffer::close);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture surfaceTexture, Size previewSize, Size pictureSize, CaptureRequest.Builder builder) {
        List<OutputConfiguration> outputConfigurations = new ArrayList<>();

        mTexturePreview.configOutputStream(outputConfigurations, surfaceTexture, previewSize, builder);
        mRawImageCapture.configOutputStream(outputConfigurations, surfaceTexture, pictureSize, builder, "0");
        return outputConfigurations;
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder,
                              List<OutputConfiguration> outputConfigurations, SurfaceTexture surfaceTexture) {
        mTexturePreview.configPreview(session, builder, outputConfigurations, surfaceTexture);

        // Keeps the newest preview result for the next shutter click, after the default callback
        // handling.
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                mPreviewResult = result;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The superclass is torn down first, then the preview and raw capture use cases are
        // released.
        super.onDestroy();
        mTexturePreview.release();
        mRawImageCapture.release();
    }
}

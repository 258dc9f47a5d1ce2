/*
 * Captures a three-frame RAW burst at exposure compensation -1, 0 and +1 together with one tuning
 * image, and turns it into a stored JPEG. Preview runs through TexturePreview and the RAW stream
 * through RawImageCapture; both are set up in configOutputStream and released in onDestroy. The
 * result, image and tuning-image callbacks of one shot all add to the same ReprocessData, and each
 * checks isReady, so reprocess runs from whichever arrival completes the set. reprocess hands the
 * frames, tuning image and results to OfflinePostProc, which fills a YUV image that is compressed
 * to JPEG and saved. A separate helper feeds white-balance, lens-shading, colour-matrix and gain
 * data to RawDeepDenoiseUtil.
 */
package com.taltato.camera.mode;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.LensShadingMap;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.RggbChannelVector;
import android.media.Image;
import android.util.Rational;
import android.util.Size;

import com.taltato.algolib.offlineproc.OfflinePostProc;
import com.taltato.algolib.rawdeepdenoise.RawDeepDenoiseUtil;
import com.taltato.camera.mode.motioncapture.MotionOfflineParameter;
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
import com.taltato.common.utils.SubModeUtil;
import com.taltato.common.utils.VendorTagUtil;
import com.taltato.yuvutils.YuvUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TemplateMtkRawReprocessCaptureMode extends AbstractModeImpl {
    private static final String TAG = "TemplateMtkRawReprocessCaptureMode";
    /**
     * Number of requests in the burst, and also the number of images and capture results that
     * isReady waits for.
     */
    public final static int FRAMES = 3;

    /**
     * Statistics and tuning files passed to RawDeepDenoiseUtil.init.
     */
    private static final String denoiseStatFilePath = "/vendor/etc/camera/nothing_noise_stat.bin";
    private static final String denoiseTunningParamFilePath = "/vendor/etc/camera/morpho_raw_deep_denoise_tuning_params.xml";


    private final TexturePreview mTexturePreview;
    private final RawImageCapture mRawImageCapture;

    public TemplateMtkRawReprocessCaptureMode(int modeId, IModuleReference moduleReference, IModuleRequester requester) {
        super(modeId, moduleReference, requester);
        mTexturePreview = new TexturePreview(moduleReference, requester);
        mRawImageCapture = new RawImageCapture(moduleReference, requester,
                ImageFormat.RAW_SENSOR, 10, true);
    }

    /**
     * Each click creates a fresh ReprocessData, so images and results from different shots are
     * kept apart.
     */
    @Override
    public boolean onShutterButtonClick() {
        ReprocessData reprocessData = new ReprocessData();

        CaptureRequest.Builder requestBuilder = createCaptureRequestBuilder(getCameraDevice());

        // enable lens shading map output
        requestBuilder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, 1);

        // The tuning image target is added before the loop, so the first request built carries it.
        mRawImageCapture.configCaptureRequestBuilderWithTuningImage(requestBuilder);

        List<CaptureRequest> lists = new ArrayList<>();
        // One builder is reused and each build() takes a snapshot of its current settings, so idx
        // 0, 1 and 2 give compensation indices -1, 0 and +1. Once the tuning target is removed at
        // idx 1 it stays removed for idx 2.
        for (int idx = 0; idx <= FRAMES - 1; ++idx) {

            // 设置EV，AE_COMPENSATION_INDEX，-1，0，1
            requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, idx - 1);
            // only the first request carries the tuning image target
            if (idx != 0) {
                requestBuilder.removeTarget(mRawImageCapture.getTuningImageSurface());
            }

            CaptureRequest build = requestBuilder.build();
            lists.add(build);
        }

        CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                LogUtil.i(TAG, "onCaptureCompleted: ");
                // Results are appended in arrival order; reprocess passes that list on as is.
                reprocessData.addResult(result);
                if (reprocessData.isReady()) {
                    reprocess(reprocessData);
                }
            }
        };

        // acquireNextImage takes images in queue order so each burst frame is collected; a null
        // reference is ignored and does not count towards the three.
        ImageCapture.OnImageAvailableListener imageListener = (imageReader, outputId) -> {
            ImageReaderReference.ImageReference imageRef =
                    imageReader.acquireNextImage();
            LogUtil.i(TAG, "raw Image onImageAvailable: ");
            if (imageRef != null) {
                reprocessData.addImage(new ImageBuffer(imageRef));
                if (reprocessData.isReady()) {
                    reprocess(reprocessData);
                }
            }
        };

        // acquireLatestImage keeps only the newest tuning image; a null returns without changing
        // the shot's state.
        ImageCapture.OnImageAvailableListener tuningImageListener = (imageReader, outputId) -> {
            LogUtil.i(TAG, "tuning Image onImageAvailable: ");
            ImageReaderReference.ImageReference imageRef =
                    imageReader.acquireLatestImage();
            if (imageRef == null) {
                return;
            }
            reprocessData.mTuningImage = new ImageBuffer(imageRef);
            if (reprocessData.isReady()) {
                reprocess(reprocessData);
            }

        };

        // The return value of the burst submission becomes the click's result.
        return mRawImageCapture.captureBurstEx(lists, captureCallback, imageListener, null,
                mModuleReference.getHandler(), true, 0, tuningImageListener);
    }


    /**
     * Runs init, setInputImage and process on RawDeepDenoiseUtil in that order. It returns true
     * only when process returns 0, calling unInit first.
     */
    private boolean doRawDeepDenoise(ImageBuffer imageBuffer ,Image yuvImage,CaptureResult previewResult, MotionOfflineParameter param, long inputIndex ){

        //init
        int stride = param.getInputWidth() * 2;

        float[] arrAWB=new float[4];
        arrAWB[0] = SettingCharacteristics.getAWBRGain(previewResult);
        arrAWB[1] = SettingCharacteristics.getAWBGGain(previewResult);
        // The gains are laid out as R, Gr, Gb, B, with both greens taking the single G gain.
        arrAWB[2] = arrAWB[1];
        arrAWB[3] = SettingCharacteristics.getAWBBGain(previewResult);

        Size lscRawSize = getCameraCharacteristics().get(new CameraCharacteristics.Key<>("android.lens.info.shadingMapSize", Size.class));
        LogUtil.i(TAG, "lscHeight :" + lscRawSize.getHeight() + ", lscWidth :" + lscRawSize.getWidth());
        int lscHeight = lscRawSize.getHeight();
        int lscWidth = lscRawSize.getWidth();

        // Four gains per shading-map cell, sized from the static shadingMapSize; a 17 by 13 map
        // needs 884 floats. The fill loop uses the result map's own row and column counts.
        float[] arrLSC = new float[lscHeight * 4 * lscWidth];
        LensShadingMap map = previewResult.get(CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP);
        int lscValueIndex = 0;
        for (int i = 0; i < map.getRowCount(); ++i) {
            for (int j = 0; j < map.getColumnCount(); ++j) {
                // getGainFactorVector takes (column, row), so j comes before i; values are written
                // row by row as R, Geven, Godd, B.
                RggbChannelVector lscValue = map.getGainFactorVector(j, i);
                arrLSC[lscValueIndex++] = lscValue.getRed();
                arrLSC[lscValueIndex++] = lscValue.getGreenEven();
                arrLSC[lscValueIndex++] = lscValue.getGreenOdd();
                arrLSC[lscValueIndex++] = lscValue.getBlue();
            }
        }

        // The colour matrix comes from the parameter's preview result, not from the previewResult
        // argument.
        Rational[] ccm = SettingCharacteristics.getCCM(param.getPreviewResult());
        float[] ccmValues = new float[ccm.length];
        for (int i = 0; i < ccm.length; i++) {
            LogUtil.i(TAG, "ccmValue:" + ccm[i].floatValue());
            ccmValues[i] = ccm[i].floatValue();
        }

        int cameraId = param.getCameraId();
        float analogGain = SettingCharacteristics.getSensorGain(previewResult, cameraId);
        // Digital gain is total gain divided by analog gain; a total of 8 with analog 4 gives 2.
        float digitalGain = SettingCharacteristics.getTotalGain(previewResult) / analogGain;
        float luxIndex = SettingCharacteristics.getLuxIndex(previewResult);
        float adrcGain = SettingCharacteristics.getAdrcGain(previewResult);
        float darkBoostGain = SettingCharacteristics.getDarkBoostGain(previewResult);
        LogUtil.d(TAG, "darkBoostGain :" + darkBoostGain);
        float awbColorTemp = VendorTagUtil.getWbColorTemperatureValue(previewResult);
        RawDeepDenoiseUtil.init(cameraId, RawFormat.getMorphoRawFormatByCameraId(cameraId), param.getInputWidth(),
                param.getInputHeight(), stride, denoiseStatFilePath, denoiseTunningParamFilePath, "", arrAWB, arrLSC, ccmValues,
                digitalGain, luxIndex, adrcGain, darkBoostGain, awbColorTemp);

        //set buffer
        int ev = previewResult.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
        int iso = previewResult.get(CaptureResult.SENSOR_SENSITIVITY);

        LogUtil.i(TAG, "exposure_time original:" + previewResult.get(CaptureResult.SENSOR_EXPOSURE_TIME));

        // Converts nanoseconds to microseconds; 33,333,333 ns becomes 33,333.
        long exposure_time = previewResult.get(CaptureResult.SENSOR_EXPOSURE_TIME) / 1000;

        RawDeepDenoiseUtil.setInputImage(imageBuffer.getBytes(), param.getInputWidth(),
                param.getInputHeight(), stride,
                ev, iso, exposure_time, analogGain, digitalGain, luxIndex, adrcGain, darkBoostGain, awbColorTemp);

        // The output is written into the Y plane buffer of yuvImage.
        int ret = RawDeepDenoiseUtil.process(yuvImage.getPlanes()[0].getBuffer(),
                arrAWB, arrLSC, ccmValues, imageBuffer.getBytes(), inputIndex);

        if (ret == 0) {
            LogUtil.d(TAG, "doRawDeepDenoise successful");
            RawDeepDenoiseUtil.unInit();
            return true;
        } else   {
            LogUtil.w(TAG, "doRawDeepDenoise failed, ret code:" + ret);
            return false;
        }
    }


    /**
     * The result index is logged. Conversion, encoding and storage run only when
     * doProcessOffline does not return -1.
     */
    private void reprocess(ReprocessData reprocessData) {
        // Passed in empty to doProcessOffline.
        HashMap orgHdrExpOrders = new HashMap<>();

        LogUtil.d(TAG, "offline dequeueYuvImage E:");
        // Output YUV image sized to the RAW picture size; doProcessOffline fills it and the JPEG
        // is encoded from it.
        Image argYuvImg = OfflinePostProc.dequeueYuvInputImage(mRawImageCapture.getPictureSize().getWidth(), mRawImageCapture.getPictureSize().getHeight());
        LogUtil.d(TAG, "offline dequeueYuvImage X:");
        LogUtil.d(TAG, "offline MMFToYUV start:");
        ArrayList<Image> rawImages = new ArrayList<>();
        ArrayList<Image> yuvImages = new ArrayList<>();
        // Underlying Images in the order their listener received them.
        reprocessData.mImageBuffers.forEach(buffer -> rawImages.add(buffer.getImageRef().get()));
        yuvImages.add(argYuvImg);

        int idx = OfflinePostProc.doProcessOffline(rawImages,
                yuvImages,
                reprocessData.mTuningImage.getImageRef().get(),
                reprocessData.mResults, 6, orgHdrExpOrders);

        LogUtil.d(TAG, "offline MMFToYUV result:" + (idx != -1));
        // On failure the tuning and RAW buffers are still closed, so their images go back to the
        // readers.
        if (idx == -1) {
            reprocessData.mTuningImage.close();
            reprocessData.mImageBuffers.forEach(ImageBuffer::close);
            return;
        }

        // Converted at the picture width, with the mode's mirror setting.
        YuvImage yuvImage = YuvUtils.convImageToYuvImage(mRawImageCapture.getPictureSize().getWidth(), argYuvImg, 0, isMirror());
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // JPEG quality 95 over the whole frame.
        yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), 95, outputStream);

        byte[] jpegData = outputStream.toByteArray();


        addPhotoToStorage(
                new JpegData(jpegData, System.currentTimeMillis(), yuvImage.getWidth(), yuvImage.getHeight()), "", true);

        // The source buffers are closed only after the JPEG is stored.
        reprocessData.mTuningImage.close();
        reprocessData.mImageBuffers.forEach(ImageBuffer::close);
    }


    /**
     * Writes to the app cache under RawToYuv/yuv, naming the file prefix_WxH.yuv; prefix "out" at
     * 4000x3000 gives out_4000x3000.yuv.
     */
    private void dumpYuv(byte[] buffer, int width, int height, String prefix, Context context) {
        String rootPath = context.getCacheDir().getAbsolutePath() + "/RawToYuv/yuv/";
        LogUtil.d(TAG, "dumpYUV path = " + rootPath);
        SubModeUtil.saveData(buffer, rootPath, prefix + "_" + width+ "x" + height + ".yuv");
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture surfaceTexture, Size previewSize,  Size hdrPictureSize, CaptureRequest.Builder builder) {
        List<OutputConfiguration> configurations = new ArrayList<>();
        mTexturePreview.configOutputStream(configurations, surfaceTexture, previewSize, builder);

        mRawImageCapture.configOutputStream(configurations, surfaceTexture, hdrPictureSize, builder, "0");
        return configurations;
    }

    @Override
    public void configPreview(CameraCaptureSession cameraCaptureSession, CaptureRequest.Builder builder, List<OutputConfiguration> configurations, SurfaceTexture surfaceTexture) {
        mTexturePreview.configPreview(cameraCaptureSession, builder, configurations, surfaceTexture);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Both use cases are released after the base class tears down.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mTexturePreview.release();
        mRawImageCapture.release();
    }

    /**
     * Per-shot collector that the three callbacks fill and reprocess consumes.
     */
    private static class ReprocessData {
        ImageBuffer mTuningImage;
        ArrayList<ImageBuffer> mImageBuffers = new ArrayList<>();
        ArrayList<TotalCaptureResult> mResults = new ArrayList<>();

        public ReprocessData() {
            this.mImageBuffers.clear();
            this.mResults.clear();
        }

        /**
         * True only with exactly FRAMES images, FRAMES results and a tuning image. For example,
         * with three images and three results but no tuning image it stays false until the tuning
         * listener sets it.
         */
        public boolean isReady() {
            return this.mImageBuffers.size() == FRAMES
                    & this.mTuningImage != null
                    & this.mResults.size() == FRAMES;
        }

        public void addImage(ImageBuffer image) {
            this.mImageBuffers.add(image);
        }

        public void addResult(TotalCaptureResult result) {
            this.mResults.add(result);
        }
    }

}

/*
 * Runs a native RAW deep-denoise pass on each input RAW frame and writes each result into the
 * matching output image. onCreateOutput asks for as many writable output images as there are
 * inputs. Then processData pairs input i with capture result i and output i. For each frame the
 * native engine is initialised with white-balance gains, the lens-shading grid, the colour matrix
 * and sensor gains, given the RAW bytes, run and uninitialised. The colour matrix and lens-shading
 * grid size must be set on the input before processing.
 */
package com.taltato.camera.pipeline.node;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.LensShadingMap;
import android.hardware.camera2.params.RggbChannelVector;
import android.media.Image;
import android.util.Rational;
import android.util.Size;

import com.taltato.algolib.rawdeepdenoise.RawDeepDenoiseUtil;
import com.taltato.camera.mode.RawFormat;
import com.taltato.camera.pipeline.AlgoUtil;
import com.taltato.common.ImageBuffer;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.common.utils.SystemProperties;
import com.taltato.common.utils.VendorTagUtil;

import java.util.List;

public class RawDeepDenoiseNode extends BaseAlgoNode<RawDeepDenoiseNode.NodeInput, RawDeepDenoiseNode.NodeOutput> {

    private static final String DENOISE_STAT_FILE_PATH = "/vendor/etc/camera/nothing_noise_stat.bin";
    private static final String DENOISE_TUNNING_PARAM_FILE_PATH = "/vendor/etc/camera/morpho_raw_deep_denoise_tuning_params.xml";
    private static final String DENOISE_MODEL_FILE_PATH = "/vendor/etc/camera/morpho_raw_deep_denoise_model.bin";

    @Override
    protected NodeOutput onCreateOutput(NodeInput input) {

        // One writable output image per input frame, so the loop in processData can index the
        // output list with the same i.
        input.setRWImageOutputNumber(input.getImageCount());

        return new NodeOutput(input);
    }

    @Override
    protected int onAlgoMethodCall(NodeInput input, NodeOutput output) {
        processData(input, output);
        return 0;
    }

    @Override
    public AlgoName getAlgoName() {
        return AlgoName.RawDeepDenoise;
    }

    private void processData(NodeInput input, NodeOutput output) {
        long timeStamp = System.currentTimeMillis();

        input.mExtra.getCaptureHolder().getMakerNote().put("PROC", "RDD");


        List<ImageBuffer> inputBufferList = input.getInputImageBuffer();
        List<ImageBuffer> outputBufferList = output.getOutputImageBuffer();
        // Frame i, capture result i and output buffer i must line up; fewer results or outputs
        // than inputs would throw.
        for (int i = 0; i < inputBufferList.size(); i++) {
            ImageBuffer imageBuffer = inputBufferList.get(i);
            CaptureResult captureResult = (CaptureResult) input.getInputTotalCaptureResult().get(i);
            ImageBuffer outImageBuffer = outputBufferList.get(i);
            doRawDeepDenoise(imageBuffer, input, outImageBuffer.getImage(), captureResult, timeStamp);
        }

        // Results live in the output images' buffers, so the output is declared as Image rather
        // than a byte array.
        output.setOutputFormat(BaseAlgoNode.DataFormat.Image); // 输出为Image
        output.addOutputTuningImage(input.getInputTuningImage());
        output.addOutputTotalCaptureResult(input.getInputTotalCaptureResult());
    }

    private boolean doRawDeepDenoise(ImageBuffer imageBuffer, NodeInput input, Image img, CaptureResult captureResult, long timeStamp) {
        int rawWidth = imageBuffer.getWidth();
        int rawHeight = imageBuffer.getHeight();
        // Two bytes per pixel: a 4000-pixel-wide frame gives a stride of 8000 bytes.
        int rawStride = 2 * rawWidth;

        float[] wbGain = new float[4];
        // Gains are packed in RGGB order, so the green gain fills both green slots.
        wbGain[0] = SettingCharacteristics.getAWBRGain(captureResult);
        wbGain[1] = SettingCharacteristics.getAWBGGain(captureResult);
        wbGain[2] = SettingCharacteristics.getAWBGGain(captureResult);
        wbGain[3] = SettingCharacteristics.getAWBBGain(captureResult);
        int index = 0;
        Size lscChannelSize = input.mLSChannelSize;
        LogUtil.i(TAG, "lscHeight :" + lscChannelSize.getHeight() + ", lscWidth :" + lscChannelSize.getWidth());
        // Four floats per grid cell; the array is sized from mLSChannelSize, so the map in the
        // result must not have more cells than that size.
        float[] lscGains = new float[4 * lscChannelSize.getHeight() * lscChannelSize.getWidth()];
        LensShadingMap mapT = captureResult.get(CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP);
        // Cells are written row by row, each as red, green-even, green-odd, blue, matching the
        // four-floats-per-cell layout.
        for (int j = 0; j < mapT.getRowCount(); j++) {
            for (int k = 0; k < mapT.getColumnCount(); k++) {
                RggbChannelVector gainVector = mapT.getGainFactorVector(k, j);
                lscGains[index++] = gainVector.getRed();
                lscGains[index++] = gainVector.getGreenEven();
                lscGains[index++] = gainVector.getGreenOdd();
                lscGains[index++] = gainVector.getBlue();
            }
        }
        Rational[] ccm = input.mCCM;
        float[] ccmValue = new float[ccm.length];
        // Each Rational entry becomes a float in the same order; the array length follows whatever
        // mCCM holds.
        for (int i = 0; i < ccm.length; i++) {
            LogUtil.i(TAG, "ccmValue:" + ccm[i].floatValue());
            ccmValue[i] = ccm[i].floatValue();
        }
        int camId = input.mExtra.getCameraId();
        float sensorGain = SettingCharacteristics.getSensorGain(captureResult, camId);
        float ispGain = SettingCharacteristics.getIspGain(captureResult);
        float luxIndex = SettingCharacteristics.getLuxIndex(captureResult);
        float adrcGain = SettingCharacteristics.getAdrcGain(captureResult);

        float darkBoostGain = SettingCharacteristics.getDarkBoostGain(captureResult);
        LogUtil.d(TAG, "darkBoostGain :" + darkBoostGain);

        float wbColorTempValue = VendorTagUtil.getWbColorTemperatureValue((TotalCaptureResult) captureResult);
        // The engine is initialised for every frame and uninitialised after process, so the steps
        // run as init, setInputImage, process, unInit for each frame.
        RawDeepDenoiseUtil.init(camId, RawFormat.getMorphoRawFormatByCameraId(camId), rawWidth, rawHeight, rawStride, DENOISE_STAT_FILE_PATH, DENOISE_TUNNING_PARAM_FILE_PATH, DENOISE_MODEL_FILE_PATH, wbGain, lscGains, ccmValue, ispGain, luxIndex, adrcGain, darkBoostGain, wbColorTempValue);

        Integer val = captureResult.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
        // Sensor gain is scaled by 100 and truncated: 2.5 gives 250.
        int gain = (int) (SettingCharacteristics.getSensorGain(captureResult, camId) * 100.0F * 1.0F);
        LogUtil.i(TAG, "exposure_time original:" + captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME));
        Long exp = captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        // Exposure time goes from nanoseconds to microseconds: 33,333,333 ns becomes 33,333.
        long exposureTime = exp / 1000L;
        Image mRawImage = AlgoUtil.convertImageFromImageBuffer(imageBuffer);
        ImageBuffer rawImageDataNew = SubModeUtil.getRawBuffer(mRawImage, null);
        // The source buffer is closed once the raw buffer has been taken from its image; after
        // this only rawImageDataNew is read.
        imageBuffer.close();
        RawDeepDenoiseUtil.setInputImage(rawImageDataNew.getBytes(), rawWidth, rawHeight, rawStride, val.intValue(), gain, exposureTime, sensorGain, ispGain, luxIndex, adrcGain, darkBoostGain, wbColorTempValue);
        // The denoised result goes into plane 0 of the output image paired with this frame.
        int ret = RawDeepDenoiseUtil.process(img.getPlanes()[0].getBuffer(),
                wbGain,
                lscGains,
                ccmValue,
                rawImageDataNew.getBytes(),
                timeStamp);
        RawDeepDenoiseUtil.unInit();
        // The success flag is only logged and returned; processData ignores it and
        // onAlgoMethodCall always returns 0.
        if (ret == 0) {
            LogUtil.d(TAG, "doRawDeepDenoise successful");
            return true;
        } else {
            LogUtil.w(TAG, "doRawDeepDenoise failed, ret code:" + ret);
            return false;
        }
    }

    public static boolean isDumpOpen() {
        // Dumping is on when the debug property equals 3 or the vendor dump flag is true.
        boolean isOpenDump = SystemProperties.getInt("debug.morpho.raw_deep_denoise.dump", 0) == 3;
        boolean isOpenVendorAlgoDump = SystemProperties.getBoolean("vendor.camera.algo.dump.RawDeepDenoise", false);
        return isOpenDump || isOpenVendorAlgoDump;
    }

    public static class NodeInput extends BasicInput {

        /**
         * Both fields are read for every frame and are only set through the chained setters below.
         */
        private Rational[] mCCM;
        private Size mLSChannelSize;

        public NodeInput setLSChannelSize(Size lsChannelSize) {
            mLSChannelSize = lsChannelSize;
            return this;
        }

        public NodeInput setCCM(Rational[] ccm) {
            mCCM = ccm;
            return this;
        }

    }

    public static class NodeOutput extends BasicOutput {

        NodeOutput(NodeInput input) {
            super(input);
        }

    }

}

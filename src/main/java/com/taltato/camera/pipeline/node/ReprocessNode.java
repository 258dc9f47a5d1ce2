/*
 * Runs an offline reprocess step on captured images and passes the results to the next pipeline
 * node. NodeInput carries the frames, tuning images, capture results, offline mode and an optional
 * caller-supplied result image. NodeOutput is built from that input and, when a result image is
 * set, wraps it as an output buffer. onAlgoMethodCall fills in the crop region, then processes
 * frames one pair at a time when there are several outputs, or makes one handler call for all
 * frames. It then chooses which tuning image and capture results go downstream. A result image and
 * a non-null RW output type are never accepted together on one input.
 */
package com.taltato.camera.pipeline.node;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;

import com.taltato.algolib.offlineproc.OfflineHandler;
import com.taltato.camera.pipeline.AlgoUtil;
import com.taltato.camera.pipeline.RWImageProvider;
import com.taltato.common.ImageBuffer;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public
class ReprocessNode extends BaseAlgoNode<ReprocessNode.NodeInput, ReprocessNode.NodeOutput> {

    public
    ReprocessNode () {
    }

    @Override
    public
    AlgoName getAlgoName () {
        return AlgoName.Reprocess;
    }

    @Override
    protected
    NodeOutput onCreateOutput (NodeInput input) {
        return new NodeOutput(input);
    }

    @Override
    protected
    int onAlgoMethodCall (NodeInput input, NodeOutput mOutput) {
        int result;
        List<ImageBuffer> outputImageBuffer = mOutput.getOutputImageBuffer();
        List<Image> inputImageBuffer = AlgoUtil.convertImageFromImageBuffer(input.getInputImageBuffer());
        List<Image> tuningImageBuffer = AlgoUtil.convertImageFromImageBuffer(input.getInputTuningImage());
        List<Image> outputImageList = AlgoUtil.convertImageFromImageBuffer(outputImageBuffer);
        final Map<Object, Object> inputParamMap = input.getInputParamMap();
        // The crop region is copied from the first frame's request only when the caller has not
        // already supplied one and the mode is 6, 1 or 3. If the request has no crop region, the
        // map is left without one.
        if (!inputParamMap.containsKey(CaptureRequest.SCALER_CROP_REGION) &&
                (input.getOfflineMode() == 6
                        || input.getOfflineMode() == 1
                        || input.getOfflineMode() == 3)) {
            Rect rect = input.getInputTotalCaptureResult().get(0).getRequest().get(CaptureRequest
                    .SCALER_CROP_REGION);
            if (rect != null)
                inputParamMap.put(CaptureRequest.SCALER_CROP_REGION, rect);
        }
        // In mode 1 with in-sensor zoom, this overwrites any crop region set above. It is derived
        // from the sensor rect and the zoom ratio divided by ProductConfig.sInSensorZoomRatio: a
        // ratio of 4.0 over a configured 2.0 passes 2.0.
        if (input.getOfflineMode() == 1 && input.mInSensorZoom) {
            inputParamMap.put(CaptureRequest.SCALER_CROP_REGION, Utils.convertZoomRationToCropRegion(input
                    .mExtra.getSensorRect(), input.mExtra.getZoomRatio() / ProductConfig.sInSensorZoomRatio));
        }
        putHintForCustomTuning(inputParamMap, input);
        LogUtil.d(TAG, "input.getInputParamMap():" + inputParamMap);
        // Stays 0 unless mode 6 reads a golden index from the last capture result. It selects
        // which capture result is forwarded at the end.
        int mfnrBssGoldenIndex = 0;
        // With several outputs, input frame i is paired with output i, so inputImageBuffer must
        // hold at least as many frames as there are outputs. result keeps only the status of the
        // last call.
        if (outputImageList.size() > 1) {
            result = 0;
            for (int i = 0; i < outputImageList.size(); i++) {
                List<Image> inputTempList = new ArrayList<Image>();
                inputTempList.add(inputImageBuffer.get(i));
                List<Image> outputTempList = new ArrayList<Image>();
                outputTempList.add(outputImageList.get(i));
                // A caller-supplied handler is reused for every pair and released once after the
                // loop. Otherwise a new handler is created and released for each pair.
                OfflineHandler offlineHandler = input.getInputHandler() == null ?
                        createOfflineHandler(input.getOfflineMode(), inputTempList, outputTempList, input
                                .getRWImageOutputSize()) : input.getInputHandler();
                result = offlineHandler.processHWBuffer(inputTempList, outputTempList, input
                        .getInputTotalCaptureResult(), tuningImageBuffer.get(0), inputParamMap);
                if (input.getInputHandler() == null)
                    offlineHandler.release();
                inputTempList.clear();
                outputTempList.clear();
                outputImageBuffer.get(i).retrieve();
            }
            if (input.getInputHandler() != null)
                input.getInputHandler().release();
        } else {
            OfflineHandler offlineHandler = input.getInputHandler() == null ?
                    createOfflineHandler(input.getOfflineMode(), inputImageBuffer, outputImageList, input
                            .getRWImageOutputSize()) : input.getInputHandler();
            // Only in mode 6 with multi-tuning support does the handler receive the whole tuning
            // list. Every other single-output case passes only the first tuning image.
            if (ProductConfig.isOfflineSupportMultiTuning && input.getOfflineMode() == 6) {
                if (mDump) {
                    for (int i = 0; i < tuningImageBuffer.size(); i++)
                        saveDumpData(tuningImageBuffer.get(i), i, true, 0);
                }
                float adrcGain = SettingCharacteristics.getAdrcGain(input.mExtra.getCaptureHolder()
                        .getPreviewResult());
                int[] AdrcGainLcep = SettingCharacteristics.tryGet(input.mExtra.getCaptureHolder()
                        .getPreviewResult(), SettingCharacteristics.MTK_3A_FEATURE_ADRCGAIN, new int[3]);
                int[] gtmNodeAnchor = SettingCharacteristics.tryGet(input.mExtra.getCaptureHolder()
                        .getPreviewResult(), SettingCharacteristics.NOTHING_CAPTURE_TONE_GTM_CURVE_RESULT, new int[6]
                );
                // The gain, the Lcep array and the GTM anchors are written to the maker note under
                // PROC before processing. The zero-filled arrays given to tryGet serve as
                // defaults.
                String ADRCGain = String.format(Locale.ENGLISH, "[MMF:ADRCGain:%.2f,Lcep:%s,Anchor:%s]",
                        adrcGain, Arrays.toString(AdrcGainLcep), Arrays.toString(gtmNodeAnchor));
                input.mExtra.getCaptureHolder().getMakerNote().put("PROC", ADRCGain);
                result = offlineHandler.processHWBuffer(inputImageBuffer, outputImageList, input
                        .getInputTotalCaptureResult(), tuningImageBuffer, inputParamMap);
            } else {
                result = offlineHandler.processHWBuffer(inputImageBuffer, outputImageList, input
                        .getInputTotalCaptureResult(), tuningImageBuffer.get(0), inputParamMap);
            }
            if (input.getOfflineMode() == 6) {
                // The golden index is read from the last capture result, defaulting to 0.
                mfnrBssGoldenIndex = SettingCharacteristics.tryGet((CaptureResult) input.getInputTotalCaptureResult().get(input
                                .getInputTotalCaptureResult().size() - 1)
                        , SettingCharacteristics.MTK_MFNR_FEATURE_BSS_GOLDEN_INDEX, 0);
                LogUtil.d(TAG, "mfnrBssIndex:" + mfnrBssGoldenIndex);
            }
            // In this branch the handler is released whether it was created here or supplied by
            // the caller.
            offlineHandler.release();
            // When the caller supplied a result image, the first output buffer is not retrieved.
            if (input.mResultImage == null)
                outputImageBuffer.get(0).retrieve();
        }
        mOutput.setOutputParamMap(null);
        mOutput.setOutputFormat(DataFormat.Image);
        // Mode 6 forwards only the first tuning image, closing the rest, and only the golden
        // capture result. Other modes forward the first tuning image and one capture result per
        // output image.
        if (input.getOfflineMode() == 6) {
            // The first tuning image is removed before the others are closed, so the forwarded
            // image is not closed along with them.
            ImageBuffer left = input.getInputTuningImage().remove(0);
            input.getInputTuningImage().forEach(ImageBuffer::close);
            input.getInputTuningImage().clear();
            mOutput.addOutputTuningImage(left);
            mOutput.addOutputTotalCaptureResult(input.getInputTotalCaptureResult().get(mfnrBssGoldenIndex));
        } else {
            mOutput.addOutputTuningImage(input.getInputTuningImage().get(0));
            mOutput.addOutputTotalCaptureResult(input.getInputTotalCaptureResult().subList(0,
                    outputImageList.size()));
        }
        return result;
    }

    public static class NodeOutput extends BasicOutput {

        public
        NodeOutput (NodeInput input) {
            super(input);
            // A result image set on the input is wrapped and added as an output buffer at
            // construction, before any processing runs.
            if (input.mResultImage != null) {
                addOutputImageBuffer(new ImageBuffer(input.mResultImage, true));
            }
            LogUtil.d(mTAG, "getOutputImageBuffer Size:" + getOutputImageBuffer().size());
        }
    }

    public static class NodeInput extends BasicInput {
        Image mResultImage;
        protected boolean mNeedUltraHdr;
        protected boolean mInSensorZoom;

        public
        NodeInput setNeedUltraHdr (boolean isNeed) {
            mNeedUltraHdr = isNeed;
            LogUtil.d(mTAG, "setNeedUltraHdr:" + isNeed);
            return this;
        }

        /**
         * Setting a non-null result image clears the RW output type, because the override below
         * rejects a type once a result image is present.
         */
        public
        NodeInput setResultImage (Image image) {
            mResultImage = image;
            LogUtil.d(mTAG, "resultImage:" + image);
            if (mResultImage != null)
                setRWImageOutputType(null);
            return this;
        }

        public
        NodeInput setInSensorZoom (boolean inSensorZoom) {
            mInSensorZoom = inSensorZoom;
            return this;
        }

        @Override
        public
        void closeInputImageBuffer () {
            super.closeInputImageBuffer();
            List<ImageBuffer> inputImageBuffer = getInputImageBuffer();
            LogUtil.d(mTAG, "closeInputImageBuffer:" + mResultImage);
            // The input buffers are closed and cleared here only when a result image is in use;
            // otherwise only the base class's close runs.
            if (!inputImageBuffer.isEmpty() && mResultImage != null) {
                inputImageBuffer.forEach(buffer -> buffer.close());
                inputImageBuffer.clear();
            }
        }

        @Override
        public
        BasicInput setRWImageOutputType (RWImageProvider.Type type) {
            // Throws only when both a result image and a non-null type are present. Passing null
            // is always allowed, which setResultImage relies on.
            if (this.mResultImage != null && type != null) {
                throw new IllegalArgumentException("Not support " + mResultImage + " " + type);
            }
            return super.setRWImageOutputType(type);
        }
    }
}

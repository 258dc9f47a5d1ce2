/*
 * Corrects distortion in place on the first input image and passes face rectangles from the first
 * capture result and the capture orientation to DistortionCorrectionUtil. The same buffer is then
 * forwarded with its capture results and tuning images. Within each call the library loads
 * calibration, is initialised, processes once and is uninitialised, and that order must hold.
 */
package com.taltato.camera.pipeline.node;

import android.hardware.camera2.CaptureResult;

import com.taltato.algolib.distortioncorrection.DistortionCorrectionUtil;
import com.taltato.common.ImageBuffer;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SubModeUtil;

import java.util.List;

public class DistortionCorrectionNode extends BaseAlgoNode<DistortionCorrectionNode.NodeInput,
        DistortionCorrectionNode.NodeOutput> {
    @Override
    public AlgoName getAlgoName() {
        return AlgoName.DistortionCorrection;
    }

    @Override
    protected NodeOutput onCreateOutput(NodeInput input) {
        return new NodeOutput(input);
    }

    public static class NodeInput extends BasicInput {
    }

    public static class NodeOutput extends BasicOutput {
        NodeOutput(NodeInput input) {
            super(input);
        }
    }

    @Override
    protected int onAlgoMethodCall(NodeInput input, NodeOutput output) {
        long start = System.currentTimeMillis();
        // Calibration loading and init run on every call before processing, and the unInit below
        // pairs with this init.
        DistortionCorrectionUtil.loadCalibration(ContextUtil.sAppContext);
        DistortionCorrectionUtil.init(4080, 3072);
        ImageBuffer imageBuffer = input.getInputImageBuffer().get(0);
        input.mExtra.getCaptureHolder().getMakerNote().put("PROC", "PDC");
        switch (input.getInputFormat()) {
            // Byte-array input is converted to YUV byte buffers because processing reads
            // getByteBuffers; Image and ByteBuffer inputs are used as they are.
            case ByteArray:
                imageBuffer.setByteBuffers(SubModeUtil.getYuvByteBuffers(
                        imageBuffer.getBytes(), imageBuffer.getWidth(), imageBuffer.getHeight()));
                break;
            case Image:
                break;
            case ByteBuffer:
                break;
        }
        LogUtil.i(TAG, "handleMessage: PDC length=" + imageBuffer.getByteBuffers().length);
        // The minimum face size argument here is -1, where the beauty node passes 0.1.
        List<int[]> rectList = Utils.convertFaceRectToIntArrList((input.getInputTotalCaptureResult()
                        .get(0)).get(CaptureResult.STATISTICS_FACES),
                input.mExtra.getSensorRect(), imageBuffer.getWidth(), imageBuffer.getHeight(), -1);
        int[][] rects = new int[rectList.size()][4];
        rectList.toArray(rects);
        // The start time of this call is passed along as well. The boolean result is only logged,
        // and the node returns 0 regardless of it.
        boolean result = DistortionCorrectionUtil.processDirectly(imageBuffer.getByteBuffers(),
                imageBuffer.getWidth(), imageBuffer.getHeight(), imageBuffer.getRowStride(),
                start, input.mExtra.getCaptureOri(), rects, rects.length);
        LogUtil.i(TAG, "handleMessage: pdc ret=" + result);

        DistortionCorrectionUtil.unInit();
        output.setOutputFormat(DataFormat.ByteBuffer);
        output.addOutputImageBuffer(imageBuffer);
        output.addOutputTotalCaptureResult(input.getInputTotalCaptureResult());
        output.addOutputTuningImage(input.getInputTuningImage());
        return 0;
    }
}

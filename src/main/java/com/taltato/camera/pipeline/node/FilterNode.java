/*
 * Applies a colour filter chosen by id to the first input image after converting it to a YuvImage
 * with the capture orientation and mirroring. When AlgoPostTask.ForceHALJpegEncode is set,
 * onCreateOutput prepares a YUV output image sized for the rotation, and the result is copied into
 * it for a later HAL JPEG encode node. Otherwise the filtered bytes replace the input buffer's
 * data and that buffer is forwarded.
 */
package com.taltato.camera.pipeline.node;

import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CaptureResult;
import android.util.Size;

import com.taltato.camera.filter.FilterUtil;
import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.camera.pipeline.AlgoUtil;
import com.taltato.camera.pipeline.RWImageProvider;
import com.taltato.common.ImageBuffer;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.LogUtil;

public class FilterNode extends BaseAlgoNode<FilterNode.NodeInput, FilterNode.NodeOutput> {

    @Override
    public AlgoName getAlgoName() {
        return AlgoName.Filter;
    }

    @Override
    protected NodeOutput onCreateOutput(NodeInput input) {
        // Rotations of 90 or 270 swap width and height; for example, a 4000x3000 output size
        // becomes 3000x4000.
        if(AlgoPostTask.ForceHALJpegEncode) {
            Size sz = input.getRWImageOutputSize();
            input.setRWImageOutputType(RWImageProvider.Type.YUV);
            int ori = input.mExtra.getCaptureOri();
            if (ori == 90 || ori == 270) {
                input.setRWImageOutputSize(sz.getHeight(), sz.getWidth());
            }
            // When the single-YUV NR result key is 1 and a HAL JPEG encode node follows, that node
            // is told to reset its crop region to the full rotated frame, for example Rect(0, 0,
            // 3000, 4000) in the case above. sz was read before the swap, which is why height and
            // width are reversed for 90 and 270.
            int isSingleNrParamsSet = SettingCharacteristics.tryGet(
                    input.getInputTotalCaptureResult().get(0), SettingCharacteristics.MTK_CONTROL_RESULT_SINGLE_YUV_NR, 0);
            LogUtil.d(TAG, "yuvNr :" + isSingleNrParamsSet);
            if (getFutureNodeInput(IAlgoNode.AlgoName.HALJpegEncode) != null) {
                if (isSingleNrParamsSet == 1) {
                    HALJpegEncodeNode.NodeInput jpegNodeInput = (HALJpegEncodeNode.NodeInput)
                            getFutureNodeInput(IAlgoNode.AlgoName.HALJpegEncode);
                    if (ori == 90 || ori == 270) {
                        jpegNodeInput.setNeedResetCropRegion(new Rect(0, 0, sz.getHeight(), sz.getWidth()));
                    } else {
                        jpegNodeInput.setNeedResetCropRegion(new Rect(0, 0, sz.getWidth(), sz.getHeight()));
                    }
                }
            }
        }
        return new NodeOutput(input);
    }

    public static class NodeInput extends BasicInput {

        private int mFilterId;

        public NodeInput setFilterId(int id){
            mFilterId = id;
            return this;
        }

    }

    public static class NodeOutput extends BasicOutput {

        NodeOutput(NodeInput input) {
            super(input);
        }

    }

    @Override
    protected int onAlgoMethodCall(NodeInput input, NodeOutput output) {
        ImageBuffer inImageBuffer = input.getInputImageBuffer().get(0);
        YuvImage yuvImage = AlgoUtil.getYuvImage(inImageBuffer, input.getInputFormat(),
                input.mExtra.getCaptureOriAndReset(), input.mExtra.isMirrorAndReset());
        // Source and destination are the same array, so the filter runs in place on the YuvImage
        // data.
        FilterUtil.applyFilter(yuvImage.getYuvData(), yuvImage.getYuvData(),
                input.mFilterId, yuvImage.getWidth(),yuvImage.getHeight());
        if(AlgoPostTask.ForceHALJpegEncode) {
            ImageBuffer grrImageBuffer = output.getOutputImageBuffer().get(0);
            grrImageBuffer.retrieve();
            AlgoUtil.fillOutImage(grrImageBuffer.getImage(),yuvImage);
            output.setOutputFormat(BaseAlgoNode.DataFormat.Image);
        }else {
            inImageBuffer.setBytes(yuvImage.getYuvData());
            output.addOutputImageBuffer(inImageBuffer);
            output.setOutputFormat(BaseAlgoNode.DataFormat.ByteArray);
        }
        // Width and height are copied from the YuvImage in both branches, so the input buffer's
        // size matches data that was produced with the capture orientation applied.
        inImageBuffer.setWidth(yuvImage.getWidth());
        inImageBuffer.setHeight(yuvImage.getHeight());
        input.mExtra.getCaptureHolder().getMakerNote().put("PROC", "Filter");
        output.addOutputTotalCaptureResult(input.getInputTotalCaptureResult());
        output.addOutputTuningImage(input.getInputTuningImage());
        return 0;
    }
}

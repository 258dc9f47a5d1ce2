/*
 * Reads the orientation-corrected YUV frame out of the first input buffer, stamps either a label
 * watermark or an EXIF-based watermark onto its bytes, and hands the result downstream. The output
 * form is settled in onCreateOutput and must match onAlgoMethodCall. When a HAL JPEG encode is
 * forced and no UltraHdr node follows, both methods take the YUV Image path. Otherwise the stamped
 * byte array is passed on.
 */
package com.taltato.camera.pipeline.node;

import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CaptureResult;
import android.util.Size;

import com.taltato.camera.mode.WaterMarkManager;
import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.camera.pipeline.AlgoUtil;
import com.taltato.camera.pipeline.RWImageProvider;
import com.taltato.common.ImageBuffer;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

public class WaterMarkNode extends BaseAlgoNode<WaterMarkNode.NodeInput, WaterMarkNode.NodeOutput> {
    @Override
    protected NodeOutput onCreateOutput(NodeInput nodeInput) {
        // The same condition guards the output branch in onAlgoMethodCall, so both methods agree
        // on whether an Image output buffer exists to be filled.
        if (AlgoPostTask.ForceHALJpegEncode && getFutureNodeInput(IAlgoNode.AlgoName.UltraHdr) == null) {
            Size imageOutputSize = nodeInput.getRWImageOutputSize();
            nodeInput.setRWImageOutputType(RWImageProvider.Type.YUV);
            int captureOri = nodeInput.mExtra.getCaptureOri();
            if (captureOri == 90 || captureOri == 270) {
                // For 90 or 270 degrees the width and height swap, so a 4000x3000 output becomes
                // 3000x4000 to hold the rotated frame.
                nodeInput.setRWImageOutputSize(imageOutputSize.getHeight(), imageOutputSize.getWidth());
            }
            // Falls back to 0 when the key is absent, so the crop reset below runs only when the
            // result reports exactly 1.
            Integer yuvNr = SettingCharacteristics.tryGet((CaptureResult) nodeInput.getInputTotalCaptureResult().get(0),
                    SettingCharacteristics.MTK_CONTROL_RESULT_SINGLE_YUV_NR, 0);
            LogUtil.d(TAG, "yuvNr :" + yuvNr);
            // imageOutputSize still holds the size from before the swap, so each branch builds the
            // full-frame rectangle in output orientation, for example Rect(0, 0, 3000, 4000) for a
            // 4000x3000 frame at 90 degrees.
            if (getFutureNodeInput(IAlgoNode.AlgoName.HALJpegEncode) != null && yuvNr == 1) {
                HALJpegEncodeNode.NodeInput inputNode = (HALJpegEncodeNode.NodeInput) getFutureNodeInput(IAlgoNode.AlgoName.HALJpegEncode);
                if (captureOri == 90 || captureOri == 270) {
                    inputNode.setNeedResetCropRegion(new Rect(0, 0, imageOutputSize.getHeight(), imageOutputSize.getWidth()));
                } else {
                    inputNode.setNeedResetCropRegion(new Rect(0, 0, imageOutputSize.getWidth(), imageOutputSize.getHeight()));
                }
            }
        }

        return new NodeOutput(nodeInput);
    }

    @Override
    protected int onAlgoMethodCall(NodeInput nodeInput, NodeOutput nodeOutput) {
        ImageBuffer imageBuffer = nodeInput.getInputImageBuffer().get(0);
        // The converted frame replaces the buffer's bytes and dimensions, so the watermark calls
        // below work on the rotated and mirrored data.
        YuvImage yuvImage = AlgoUtil.getYuvImage(imageBuffer, nodeInput.getInputFormat(), nodeInput.mExtra.getCaptureOriAndReset(), nodeInput.mExtra.isMirrorAndReset());
        imageBuffer.setBytes(yuvImage.getYuvData());
        imageBuffer.setWidth(yuvImage.getWidth());
        imageBuffer.setHeight(yuvImage.getHeight());
        float zoomRatio = nodeInput.mExtra.getZoomRatio();
        LogUtil.e(TAG, "isWaterMarkLabel:" + WaterMarkManager.isWaterMarkLabel(nodeInput.mWaterMarkStatus));
        // The label path reassigns yuvImage to the labelled frame, which the Image output below
        // copies. The EXIF path keeps the frame from the conversion above.
        if (WaterMarkManager.isWaterMarkLabel(nodeInput.mWaterMarkStatus)) {
            int srcWidth = imageBuffer.getWidth();
            int srcHeight = imageBuffer.getHeight();
            int labelHeight = WaterMarkManager.measureLabelHeight(srcWidth, srcHeight);
            yuvImage = WaterMarkManager.addLabel(imageBuffer.getBytes(), srcWidth, srcHeight, labelHeight);
            WaterMarkManager.addWaterMarkWithLabel(ProductConfig.sDeviceBrandName, imageBuffer.getBytes(), imageBuffer.getWidth(),
                    imageBuffer.getHeight(), labelHeight, nodeInput.mWaterMarkStatus);
        } else {
            // The EXIF watermark needs the first capture result; without one the frame goes on
            // unmarked and only an error is logged.
            if (nodeInput.getInputTotalCaptureResult().get(0) != null) {
                WaterMarkManager.addExifWatermark(nodeInput.mExtra.getSensorPhysicSize(), (CaptureResult) nodeInput.getInputTotalCaptureResult().get(0),
                        imageBuffer.getBytes(), imageBuffer.getWidth(), imageBuffer.getHeight(), nodeInput.mWaterMarkStatus, zoomRatio);
            } else {
                LogUtil.e(TAG, "handleMessage: addExifWatermark failed captureResult==null");
            }
        }

        // Copies the stamped frame into the node's own output Image and forwards the tuning image.
        if (AlgoPostTask.ForceHALJpegEncode && getFutureNodeInput(IAlgoNode.AlgoName.UltraHdr) == null) {
            imageBuffer = nodeOutput.getOutputImageBuffer().get(0);
            imageBuffer.retrieve();
            AlgoUtil.fillOutImage(imageBuffer.getImage(), yuvImage);
            nodeOutput.setOutputFormat(DataFormat.Image);
            nodeOutput.addOutputTuningImage(nodeInput.getInputTuningImage());
        } else {
            // The input buffer itself, now carrying watermarked bytes, becomes the output.
            nodeOutput.setOutputFormat(DataFormat.ByteArray);
            nodeOutput.addOutputImageBuffer(imageBuffer);
        }

        nodeOutput.addOutputTotalCaptureResult(nodeInput.getInputTotalCaptureResult());
        return 0;
    }

    @Override
    public AlgoName getAlgoName() {
        return AlgoName.WaterMark;
    }

    public static class NodeInput extends BasicInput {
        private int mWaterMarkStatus;

        public NodeInput setWaterMarkStatus(int status) {
            mWaterMarkStatus = status;
            return this;
        }
    }

    public static class NodeOutput extends BasicOutput {
        NodeOutput(NodeInput nodeInput) {
            super(nodeInput);
        }
    }
}

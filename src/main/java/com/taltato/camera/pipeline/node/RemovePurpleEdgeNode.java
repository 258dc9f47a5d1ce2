/*
 * Runs native purple-fringe removal on the first YUV frame and forwards that same buffer unchanged
 * in identity, with its capture result and tuning image. Face bounds, exposure compensation and a
 * crop region are taken from the capture result. With super-resolution enabled at 2x zoom or more,
 * the crop region is recomputed from the sensor rect and zoom ratio. Two flags on the input select
 * the AI path and super-resolution handling.
 */
package com.taltato.camera.pipeline.node;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;

import com.taltato.algolib.removepurpleedge.RemovePurpleEdgeUtil;
import com.taltato.common.ImageBuffer;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.LogUtil;

public class RemovePurpleEdgeNode extends BaseAlgoNode<RemovePurpleEdgeNode.NodeInput, RemovePurpleEdgeNode.NodeOutput> {

    private static final String TAG = "RemovePurpleEdgeNode";

    @Override
    public AlgoName getAlgoName() {
        return AlgoName.RemovePurpleEdge;
    }

    @Override
    protected int onAlgoMethodCall(NodeInput input, NodeOutput output) {
        ImageBuffer inputImage = input.getInputImageBuffer().get(0);
        TotalCaptureResult result = input.getInputTotalCaptureResult().get(0);
        // The compensation is unboxed to an int, so the capture result must carry this key.
        int compensation = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
        Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
        Rect[] faceRects = null;

        Rect cropRegion = result.get(CaptureResult.SCALER_CROP_REGION);

        // Without face data faceRects stays null and is passed as such; otherwise each face's
        // bounds are copied into a new Rect.
        if (faces != null) {
            faceRects = new Rect[faces.length];
            for (int i = 0; i < faces.length; i++) {
                faceRects[i] = new Rect();
                faceRects[i].set(faces[i].getBounds());
            }
        }


        Float zoomRatio = result.get(CaptureResult.CONTROL_ZOOM_RATIO);

        LogUtil.d(TAG, "cropRegion:" + cropRegion + " sensorRect:" +  input.mExtra.getSensorRect() + " zoomRatio:" + input.mExtra.getZoomRatio());
        // At 1.5x, or with SR off, the result's crop region is kept; at 2.0x or more with SR on,
        // it is rebuilt from the sensor rect and zoom ratio.
        if (input.isSrEnable && input.mExtra.getZoomRatio() >= 2.0f) {
            cropRegion = Utils.convertZoomRationToCropRegion(input.mExtra.getSensorRect(), input.mExtra.getZoomRatio());
        }

        input.mExtra.getCaptureHolder().getMakerNote().put("PROC", "RPE");
        // The buffer's byte buffers are passed directly, along with whether the camera id is a
        // wide-angle camera.
        boolean ret = RemovePurpleEdgeUtil.process(input.isAiEnable,
                Utils.isWideAngleCam(input.mExtra.getCameraId()),
                inputImage.getByteBuffers(),
                inputImage.getWidth(),
                inputImage.getHeight(),
                inputImage.getRowStride(),
                compensation,
                faceRects,
                cropRegion);

        LogUtil.d(TAG, "RemovePurpleEdgeUtil.process: " + ret);


        // The process result is only logged; the input buffer is forwarded and 0 returned either
        // way.
        output.setOutputFormat(BaseAlgoNode.DataFormat.ByteBuffer);
        output.addOutputImageBuffer(inputImage);
        output.addOutputTotalCaptureResult(input.getInputTotalCaptureResult());
        output.addOutputTuningImage(input.getInputTuningImage());

        return 0;
    }

    @Override
    protected NodeOutput onCreateOutput(NodeInput input) {

        return new NodeOutput(input);
    }

    public static class NodeInput extends BasicInput {

        boolean isAiEnable;
        boolean isSrEnable;
        public NodeInput setAiEnable(boolean isEnable) {
            isAiEnable = isEnable;
            return this;
        }

        public NodeInput setSrEnable(boolean isEnable) {
            isSrEnable = isEnable;
            return this;
        }
    }

    public static class NodeOutput extends BasicOutput {

        NodeOutput(BasicInput input) {
            super(input);
        }

    }

}

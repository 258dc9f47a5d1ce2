/*
 * Fuses a burst of YUV frames into one output image with a native super-resolution library, or
 * falls back to the first input frame when fusion fails. Each frame is registered with per-frame
 * metadata, face data from the first result that has any is supplied once, and the zoom factor is
 * set before process writes into the output image's planes. On failure the fallback's crop region
 * is recomputed and shared with a later JPEG encode node. The input also keeps the first frame
 * open so the fallback buffer stays valid.
 */
package com.taltato.camera.pipeline.node;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.media.Image;

import com.taltato.algolib.superresolution.SuperResolutionUtil;
import com.taltato.common.ImageBuffer;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class SuperResolutionNode extends BaseAlgoNode<SuperResolutionNode.NodeInput, SuperResolutionNode.NodeOutput> {

    @Override
    public AlgoName getAlgoName() {
        return AlgoName.SuperResolution;
    }

    @Override
    protected SuperResolutionNode.NodeOutput onCreateOutput(SuperResolutionNode.NodeInput nodeInput) {
        return new SuperResolutionNode.NodeOutput(nodeInput);
    }

    @Override
    protected int onAlgoMethodCall(SuperResolutionNode.NodeInput nodeInput, SuperResolutionNode.NodeOutput nodeOutput) {
        LogUtil.d(TAG,"doSRAlgo E");
        // The library is sized by the burst count before any face data or frames are added.
        SuperResolutionUtil.init(nodeInput.getInputImageBuffer().size());
        LogUtil.d(TAG,"doSRAlgo init X");

        // Only the first result with at least one face is used, because the break skips later
        // results. If no result has faces, no face data is set.
        for (TotalCaptureResult partialResult : nodeInput.getInputTotalCaptureResult()) {
            LogUtil.d(TAG,"doSRAlgo get face invoke");
            Face[] faceData = partialResult.get(CaptureResult.STATISTICS_FACES);
            if (faceData != null && faceData.length > 0) {
                LogUtil.d(TAG,"doSRAlgo faces:" + Arrays.toString(faceData));
                SuperResolutionUtil.setFacesData(faceData, nodeInput.mExtra.getCaptureOri());
                break;
            }
        }
        TotalCaptureResult result0 = nodeInput.getInputTotalCaptureResult().get(0);
        Rect zoomCropRegion = result0.getRequest().get(CaptureRequest.SCALER_CROP_REGION);
        LogUtil.d(TAG,"request zoomCropRegion:" + zoomCropRegion + " resultCropRegion:" + result0.get(CaptureResult.SCALER_CROP_REGION));

        ImageBuffer inputImageBuffer = nodeInput.getInputImageBuffer().get(0);
        // Frames and capture results are paired by index, so both lists must be at least as long
        // as the frame list. The index is also passed to generateMetaData.
        for (int i = 0; i < nodeInput.getInputImageBuffer().size(); i++) {
            TotalCaptureResult partialResult = nodeInput.getInputTotalCaptureResult().get(i);
            SuperResolutionUtil.SRMetaInfo metaInfo = SuperResolutionUtil.generateMetaData(partialResult, i);
            metaInfo.inSensorZoom = nodeInput.mInSensorZoom;
            ImageBuffer imageBuffer = nodeInput.getInputImageBuffer().get(i);
            LogUtil.d(TAG, "doSRAlgo setInputImg E inSensorZoom:" + metaInfo.inSensorZoom);
            SuperResolutionUtil.setInputImg(imageBuffer.getByteBuffers()[0], imageBuffer.getByteBuffers()[1],
                imageBuffer.getByteBuffers()[2], imageBuffer.getRowStride()[0], imageBuffer.getRowStride()[1],
                    imageBuffer.getWidth(), imageBuffer.getHeight(), metaInfo);
            LogUtil.d(TAG,"doSRAlgo setInputImg X");
        }
        nodeInput.mExtra.getCaptureHolder().getMakerNote().put("PROC", "YuvSR");
        // With in-sensor zoom, only the part of the zoom beyond the sensor ratio is requested. For
        // example, a zoom ratio of 4.0 with an in-sensor ratio of 2.0 gives 2.0.
        if (nodeInput.mInSensorZoom) {
            SuperResolutionUtil.setParam(nodeInput.mExtra.getZoomRatio() / ProductConfig.sInSensorZoomRatio);
        } else {
            SuperResolutionUtil.setParam(nodeInput.mExtra.getZoomRatio());
        }
        // These planes of the pre-allocated output image are the destination handed to process.
        final Image image = nodeOutput.getOutputImageBuffer().get(0).getImage();
        final ByteBuffer yByteBuffer = image.getPlanes()[0].getBuffer();
        final ByteBuffer uByteBuffer = image.getPlanes()[1].getBuffer();
        final ByteBuffer vByteBuffer = image.getPlanes()[2].getBuffer();

        LogUtil.d(TAG,"doSRAlgo process E");
        long startTime = System.currentTimeMillis();
        final int result = SuperResolutionUtil.process(0, image.getWidth(), image.getHeight(), image.getFormat(), yByteBuffer, uByteBuffer, vByteBuffer);
        LogUtil.d(TAG,"doSRAlgo process X result:" + result + ", cost:" + (System.currentTimeMillis() - startTime) + " ms");
        SuperResolutionUtil.unInit();

        // Zero counts as success; any other value takes the fallback path.
        if (result == 0) {
            ImageBuffer imageBuffer = nodeOutput.getOutputImageBuffer().get(0);
            imageBuffer.retrieve();
        } else {
            //处理失败，传入兜底图给下一个模块
            LogUtil.d(TAG,"doSRAlgo error,transfer first image to next node.");
            nodeOutput.getOutputImageBuffer().clear();
            // The fallback wraps the first input frame's underlying image in a new buffer, which
            // is why needRemainFirst later keeps that frame from being closed.
            nodeOutput.getOutputImageBuffer().add(new ImageBuffer(inputImageBuffer.getImageRef().get()));
            // The first result's crop region is preferred, and the full sensor rectangle is used
            // when the result has none.
            Rect cropRegion = nodeInput.getInputTotalCaptureResult().get(0).get(CaptureResult.SCALER_CROP_REGION);
            if (null == cropRegion) {
                cropRegion = nodeInput.mExtra.getSensorRect();
            }
            float ratio = nodeInput.mExtra.getZoomRatio() / (nodeInput.mInSensorZoom ? ProductConfig.sInSensorZoomRatio : 1.0f);
            // The recomputed crop region travels downstream in the param map, which
            // setOutputParamMap below forwards.
            nodeInput.getInputParamMap().put(CaptureRequest.SCALER_CROP_REGION,Utils.convertZoomRationToCropRegion(cropRegion, ratio));
            // If a JPEG encode node follows, it receives the base crop region through
            // setNeedResetCropRegion.
            if (getFutureNodeInput(AlgoName.HALJpegEncode) != null) {
                ((HALJpegEncodeNode.NodeInput) getFutureNodeInput(AlgoName.HALJpegEncode)).setNeedResetCropRegion(cropRegion);
            }
            nodeInput.needRemainFirst = true;
        }

        nodeOutput.setOutputFormat(DataFormat.Image);
        nodeOutput.addOutputTotalCaptureResult(nodeInput.getInputTotalCaptureResult());
        nodeOutput.addOutputTuningImage(nodeInput.getInputTuningImage());
        nodeOutput.setOutputParamMap(nodeInput.getInputParamMap());
        return 0;
    }

    public static class NodeInput extends BasicInput {

        /**
         * Set only on the fallback path. While true, closeInputImageBuffer leaves the first frame
         * open because the output still references its image.
         */
        private boolean needRemainFirst;
        protected boolean mInSensorZoom;

        public NodeInput setInSensorZoom(boolean inSensorZoom) {
            this.mInSensorZoom = inSensorZoom;
            return this;
        }

        @Override
        public void closeInputImageBuffer() {
            // Every frame except index 0 is closed and the list is then cleared, so the first
            // frame is dropped from the list without being closed.
            if (needRemainFirst) {
                for (int i = 0; i < getInputImageBuffer().size(); i++) {
                    if (i != 0) {
                        getInputImageBuffer().get(i).close();
                    }
                }
                getInputImageBuffer().clear();
            } else {
                super.closeInputImageBuffer();
            }
        }
    }

    public static class NodeOutput extends BasicOutput {

        public NodeOutput(NodeInput nodeInput) {
            super(nodeInput);
        }
    }
}

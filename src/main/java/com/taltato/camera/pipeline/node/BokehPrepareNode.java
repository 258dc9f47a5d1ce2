/*
 * Prepares frames for bokeh: the input's offline handler fuses the first mMfnrCount frames into
 * one output YUV, then each remaining frame is processed alone into the following outputs. The
 * golden index, read from the last fused frame's capture result, selects the slave frame with the
 * matching timestamp. That frame goes to the upcoming Bokeh node's input, and every other slave
 * buffer is closed. onCreateOutput makes three outputs when extra frames follow a fusion and one
 * otherwise, and onAlgoMethodCall relies on that layout.
 */
package com.taltato.camera.pipeline.node;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.util.Size;

import com.taltato.algolib.offlineproc.OfflineHandler;
import com.taltato.camera.pipeline.AlgoUtil;
import com.taltato.camera.pipeline.RWImageProvider;
import com.taltato.common.ImageBuffer;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BokehPrepareNode extends BaseAlgoNode<BokehPrepareNode.NodeInput,
        BokehPrepareNode.NodeOutput>{

    @Override
    public IAlgoNode.AlgoName getAlgoName() {
        return IAlgoNode.AlgoName.BokehPrepareNode;
    }

    @Override
    protected NodeOutput onCreateOutput(NodeInput input) {
        // Example: five inputs with mMfnrCount 3 give true and three outputs, one fused plus two
        // single frames. Three inputs with count 3, or any count of 0, give false.
        boolean sepNormalYuv = input.getInputImageBuffer().size() > input.mMfnrCount
                && input.mMfnrCount > 0;
        input.setRWImageOutputNumber(sepNormalYuv?3:1);//number:1  mfnr:3
        input.setRWImageOutputType(RWImageProvider.Type.YUV);
        return new NodeOutput(input);
    }

    @Override
    protected String dumpExtra(NodeInput input, NodeOutput output,int index, int count,boolean in) {
        // Index 100 labels the slave frame chosen to match the fused frame, and indices above 100
        // label each incoming slave frame, matching the indices used when dumping in
        // onAlgoMethodCall.
        if(index==100){
            return "FrameSyncSubYuv";
        }
        if(index>100){
            return "SubYuv";
        }
        int ev = 0;
        int appliedEv = 0;
        if(in) {
            ev = SettingCharacteristics.tryGet(input.getInputTotalCaptureResult().get(index),
                    CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
            appliedEv = SettingCharacteristics.tryGet(input.getInputTotalCaptureResult().get(index).getRequest(),
                    CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        }else {
            ev = SettingCharacteristics.tryGet(output.getOutputTotalCaptureResult().get(index),
                    CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
            appliedEv = SettingCharacteristics.tryGet(output.getOutputTotalCaptureResult().get(index).getRequest(),
                    CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        }
        return "request_ev["+appliedEv+"]_result_ev["+ev+"]";
    }

    public static class NodeInput extends BasicInput {
        int mMfnrCount;
        Size mMasterSize;
        protected boolean mInSensorZoom;

        /**
         * Slave buffers owned by this input after addSlaverImageBuffer; onAlgoMethodCall either
         * passes one to the Bokeh node or closes them, and empties the list in every case.
         */
        private final List<ImageBuffer> mSlaverImage = new ArrayList<>();
        public NodeInput setMfnrCount(int count) {
            mMfnrCount = count;
            return this;
        }

        public NodeInput setMasterSize(Size sz) {
            mMasterSize = sz;
            return this;
        }

        public NodeInput setInSensorZoom(boolean isInSensorZoom) {
            mInSensorZoom = isInSensorZoom;
            return this;
        }

        /**
         * Ownership moves here: the caller's list is emptied, so those buffers are closed only
         * through this input.
         */
        public NodeInput addSlaverImageBuffer(List<ImageBuffer> slaverBuffer) {
            mSlaverImage.addAll(slaverBuffer);
            slaverBuffer.clear();
            return this;
        }
    }

    public static class NodeOutput extends BasicOutput {

        public NodeOutput(NodeInput input) {
            super(input);
        }
    }

    @Override
    protected int onAlgoMethodCall(NodeInput input, NodeOutput output) {
        OfflineHandler handler = null;
        boolean sepNormalYuv = input.getInputImageBuffer().size() > input.mMfnrCount
                && input.mMfnrCount > 0;
        List<ImageBuffer> outImageList = output.getOutputImageBuffer();
        List<Image> inList = AlgoUtil.convertImageFromImageBuffer(input.getInputImageBuffer());
        List<Image> outList = AlgoUtil.convertImageFromImageBuffer(outImageList);
        List<Image> inTuningList = AlgoUtil.convertImageFromImageBuffer(input.getInputTuningImage());
        int ret = 0;

        LogUtil.i(TAG, "inputList.size() " + inList.size()+",input.mMfnrCount:"+input.mMfnrCount);
        Map<Object, Object> paramMap = input.getInputParamMap();
        // The crop region comes from the first frame's request. With in-sensor zoom it is replaced
        // by one derived from the sensor rect and the zoom ratio divided by the product's
        // in-sensor zoom ratio.
        Rect cropRegion = input.getInputTotalCaptureResult().get(0).
                getRequest().get(CaptureRequest.SCALER_CROP_REGION);

        if (cropRegion != null) {
            paramMap.put(CaptureRequest.SCALER_CROP_REGION, cropRegion);
        }

        if(input.mInSensorZoom){
            paramMap.put(CaptureRequest.SCALER_CROP_REGION,
                    Utils.convertZoomRationToCropRegion(input.mExtra.getSensorRect(),
                            input.mExtra.getZoomRatio() / ProductConfig.sInSensorZoomRatio));
        }
        LogUtil.d(TAG, "input.getInputParamMap():" + paramMap);

        if(mDump) {
            for (int i = 0; i < input.mSlaverImage.size() ; i++) {
                Image slaveInput = AlgoUtil.convertImageFromImageBuffer(input.mSlaverImage.get(i));
                saveDumpData(slaveInput, 101 + i, true, 0);
            }
        }
        int bssIndex = 0;
        if (input.mMfnrCount > 0) {
            LogUtil.d(TAG, "mfnrInList E");
            // The fused frames are the leading mMfnrCount inputs, and their result always goes to
            // output 0.
            List<Image> mfnrInList = inList.subList(0, input.mMfnrCount);
            List<Image> mfnrOutList = outList.subList(0, 1);
            handler = input.getInputHandler();
            // With multi-tuning each fused frame gets its own tuning image; otherwise only tuning
            // image 0 is used.
            if (ProductConfig.isOfflineSupportMultiTuning) {
                ret = handler.processHWBuffer(mfnrInList, mfnrOutList,
                        input.getInputTotalCaptureResult().subList(0, input.mMfnrCount),
                        inTuningList.subList(0, input.mMfnrCount), paramMap);
            } else {
                ret = handler.processHWBuffer(mfnrInList, mfnrOutList,
                        input.getInputTotalCaptureResult().subList(0, input.mMfnrCount),
                        inTuningList.get(0), paramMap);
            }
            // The golden index defaults to 0 when the key is absent. Because it indexes the fused
            // frames, which start at 0, it is also valid in the full capture result list used for
            // the output below.
            bssIndex = SettingCharacteristics.tryGet(input.getInputTotalCaptureResult()
                    .get(input.mMfnrCount - 1), SettingCharacteristics.MTK_MFNR_FEATURE_BSS_GOLDEN_INDEX, 0);
            handler.release();
            outImageList.get(0).retrieve();
            LogUtil.d(TAG, "mfnrInList X");
            long bssTimeStamp = mfnrInList.get(bssIndex).getTimestamp();
            LogUtil.d(TAG, "mfnrBssIndex :" + bssIndex+" bssTimeStamp:"+bssTimeStamp);

            BokehNode.NodeInput bokehNodeInput = null;
            if (getFutureNodeInput(IAlgoNode.AlgoName.Bokeh) != null) {
                bokehNodeInput = (BokehNode.NodeInput) getFutureNodeInput(IAlgoNode.AlgoName.Bokeh);
            }

            // Defaults to the first slave frame when none carries the golden frame's timestamp, so
            // this path needs at least one slave buffer. If several frames match, the last one
            // wins.
            ImageBuffer slaveImage = input.mSlaverImage.get(0);
            for (int i = 0 ; i < input.mSlaverImage.size() ; i ++) {
                if(bssTimeStamp== input.mSlaverImage.get(i).getTimestamp()){
                    slaveImage = input.mSlaverImage.get(i);
                }
            }
            for (ImageBuffer buffer : input.mSlaverImage) {
                if (buffer != slaveImage) {
                    buffer.close();
                }
            }

            // Clearing here keeps the close pass after this block from touching the chosen slave
            // frame. That frame is then either handed to the Bokeh input or closed in the else
            // branch below.
            input.mSlaverImage.clear();//release

            if(mDump){
                Image slaverInImageList = AlgoUtil.convertImageFromImageBuffer(slaveImage);
                saveDumpData(slaverInImageList, 100, true, 0);
            }

            if(bokehNodeInput != null) {
                bokehNodeInput.addSlaverImageBuffer(slaveImage);
                LogUtil.d(TAG, "Select Match Salve Image success.");
            } else {
                slaveImage.close();
            }
        }
        // Closes slave buffers left over when no fusion ran; after a fusion the list is already
        // empty.
        input.mSlaverImage.forEach(ImageBuffer::close);
        input.mSlaverImage.clear();
        List<Image> newInList = inList.subList(input.mMfnrCount, inList.size());
        List<TotalCaptureResult> totalCaptureResultList = input.getInputTotalCaptureResult().subList(input.mMfnrCount, inList.size());
        // Without multi-tuning only tuning image 0 was consumed by fusion, so the rest start at
        // index 1; with no fusion they start at index 0.
        List<Image> remainTuningList = inTuningList.subList((ProductConfig.isOfflineSupportMultiTuning || input.mMfnrCount == 0)?input.mMfnrCount:1, inTuningList.size());
        LogUtil.i(TAG, "remainInList = " + newInList.size()+",remainTuningSize:"+remainTuningList.size());
        // Each remaining frame gets its own handler and single-item lists. With sepNormalYuv the
        // output index is shifted by one so that output 0 keeps the fused frame: with five inputs
        // and a count of 3, inputs 3 and 4 go to outputs 1 and 2.
        for (int i = 0; i < newInList.size(); i++) {
            List<Image> pass_in_list = new ArrayList<>();
            pass_in_list.add(newInList.get(i));
            List<Image> pass_out_list = new ArrayList<>();
            pass_out_list.add(outList.get(sepNormalYuv?i+1:i));
            List<TotalCaptureResult> resultList = new ArrayList<>();
            resultList.add(totalCaptureResultList.get(i));
            handler = createOfflineHandler(1, pass_in_list, pass_out_list, null);
            putHintForCustomTuning(paramMap, input);
            int singleRet = handler.processHWBuffer(pass_in_list, pass_out_list, resultList,
                    remainTuningList.get(i), paramMap);
            // ret keeps the first non-zero code, whether from the fusion or an earlier frame, so
            // later successes cannot hide it.
            if (ret == 0) {
                ret = singleRet;
            }
            handler.release();
            pass_in_list.clear();
            pass_out_list.clear();
            outImageList.get(sepNormalYuv?i+1:i).retrieve();
        }
        output.setOutputParamMap(null);
        output.setOutputFormat(DataFormat.Image);
        // Only the first tuning image is forwarded; all others are closed and removed here.
        ImageBuffer tuningImage = input.getInputTuningImage().remove(0);

        input.getInputTuningImage().forEach(ImageBuffer::close);//release others
        input.getInputTuningImage().clear();
        output.addOutputTuningImage(tuningImage);
        // Capture results follow the order of the output images: the golden frame's result for the
        // fused image, then the results of the last two inputs for the two single-frame outputs.
        output.addOutputTotalCaptureResult(input.getInputTotalCaptureResult().get(bssIndex));
        if(sepNormalYuv){
            output.addOutputTotalCaptureResult(input.getInputTotalCaptureResult().get(inList.size()-2));
            output.addOutputTotalCaptureResult(input.getInputTotalCaptureResult().get(inList.size()-1));
        }
        return ret;
    }
}

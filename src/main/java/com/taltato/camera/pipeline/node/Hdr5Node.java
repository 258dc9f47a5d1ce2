/*
 * Merges a bracketed capture into one HDR image. The first mMfnrCount frames go through the
 * input's offline handler to make a single YUV image. The darkest Bayer frame at index mMfnrCount
 * is converted to YUV twice, with different tuning hints, and the frame at mMfnrCount+1 is passed
 * on unconverted. These four images and their capture results go to Hdr5CaptureUtil, which writes
 * into the first output image buffer. process records the camera type before delegating, and that
 * field drives dump names and front-camera orientation; a failing offline stage returns its code
 * at once.
 */
package com.taltato.camera.pipeline.node;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.util.Rational;

import com.taltato.algolib.hdr5capture.Hdr5CaptureUtil;
import com.taltato.algolib.offlineproc.OfflineHandler;
import com.taltato.camera.pipeline.AlgoUtil;
import com.taltato.camera.pipeline.RWImageProvider;
import com.taltato.common.ImageBuffer;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.CameraPerformanceTestFile;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Hdr5Node extends BaseAlgoNode<Hdr5Node.NodeInput, Hdr5Node.NodeOutput> {
    /**
     * Overwritten on every process call from the input's extra data. getCameraTypeStr maps 1 to
     * "Front", 2 to "Wide" and anything else to "Rear".
     */
    int mCameraType = 0;

    public static class NodeInput extends BasicInput {
        /**
         * Sent as the second element of every custom tuning hint array in onAlgoMethodCall.
         */
        private int mAsdType;
        /**
         * Count of leading frames merged into the ev0 image, and also the index of the darkest
         * frame, with the brighten frame at the next index. With 4, frames 0-3 are merged, 4 is
         * the darkest and 5 the brighten frame, so at least 6 buffers and capture results are
         * needed.
         */
        public int mMfnrCount;
        /**
         * Passed unchanged with each of the four inputs to Hdr5CaptureUtil.setInputImage.
         */
        public Rational mEvStep;
        /**
         * When true, the crop region is recomputed from the sensor rect rather than taken from the
         * ev0 request.
         */
        protected boolean mInSensorZoom;

        public NodeInput() {
            setRWImageOutputType(RWImageProvider.Type.YUV);
        }

        public NodeInput setAsdType(int asdType) {
            mAsdType = asdType;
            return this;
        }

        public NodeInput setEvStep(Rational evStep) {
            mEvStep = evStep;
            return this;
        }

        public NodeInput setMfnrCount(int mfnrCount) {
            mMfnrCount = mfnrCount;
            return this;
        }

        public NodeInput setInSensorZoom(boolean inSensorZoom) {
            mInSensorZoom = inSensorZoom;
            return this;
        }
    }

    public static class NodeOutput extends BasicOutput {
        NodeOutput(BasicInput input) {
            super(input);
        }
    }

    @Override
    public AlgoName getAlgoName() {
        return AlgoName.Hdr5;
    }

    @Override
    protected String dumpExtra(NodeInput ni, NodeOutput no, int index,
            int bufferIndex, boolean input) {
        // Negative indexes are tags for the intermediate dumps in onAlgoMethodCall, not frame
        // indexes, so no capture result is read for them.
        if(index == -99) {
            return getCameraTypeStr(mCameraType)+"_ev0MMFToYUV";
        } else if(index == -100) {
            return getCameraTypeStr(mCameraType)+"_DarkestBay2Yuv";
        } else if(index == -200) {
            return getCameraTypeStr(mCameraType)+"_DarkestBay2YuvBrighten";
        }

        // For real frames, the name records the requested and reported exposure compensation, each
        // 0 when missing. For example, a rear frame with -6 in both gives
        // "Rear_request_ev[-6]_result_ev[-6]".
        int expResult;
        int expRequest;
        if (input) {
            expResult = SettingCharacteristics.tryGet(ni.getInputTotalCaptureResult().get(index),
                    CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION,0);
            expRequest = SettingCharacteristics.tryGet(
                    ni.getInputTotalCaptureResult().get(index).getRequest(),
                    CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,0);
        } else {
            expResult = SettingCharacteristics.tryGet(no.getOutputTotalCaptureResult().get(index),
                    CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION,0);
            expRequest = SettingCharacteristics.tryGet(
                    no.getOutputTotalCaptureResult().get(index).getRequest(),
                    CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,0);
        }
        return getCameraTypeStr(mCameraType)+"_request_ev["+expRequest+"]_result_ev["+expResult+"]";
    }

    @Override
    public BasicOutput process(BasicInput input) {
        // onAlgoMethodCall and dumpExtra both read mCameraType, so it is updated here before
        // handing off to the base class.
        mCameraType = input.mExtra.getCameraType();
        LogUtil.d(TAG, "cameraType:"+mCameraType);
        return super.process(input);
    }

    @Override
    protected int onAlgoMethodCall(NodeInput nodeInput, NodeOutput nodeOutput) {
        // A front camera later swaps a 90 or 270 capture orientation.
        boolean useFrontMirrorFlip = Utils.isFrontCamera(mCameraType);

        List<Image> mfnrInputImage = AlgoUtil.convertImageFromImageBuffer(nodeInput.getInputImageBuffer());
        List<Image> mfnrInputTuningImage = AlgoUtil.convertImageFromImageBuffer(nodeInput.getInputTuningImage());

        TotalCaptureResult ev0Result = nodeInput.getInputTotalCaptureResult().get(0);
        // The darkest and brighten frames sit right after the merged set. Both their results and
        // their images are picked here by those fixed offsets.
        TotalCaptureResult darkestBayResult = nodeInput.getInputTotalCaptureResult().get(nodeInput.mMfnrCount);
        TotalCaptureResult brightenResult = nodeInput.getInputTotalCaptureResult().get(nodeInput.mMfnrCount+1);
        Image darkestBayInputImage = AlgoUtil.convertImageFromImageBuffer(nodeInput.getInputImageBuffer().get(nodeInput.mMfnrCount));
        Image brightenBayInputImage = AlgoUtil.convertImageFromImageBuffer(nodeInput.getInputImageBuffer().get(nodeInput.mMfnrCount+1));

        LogUtil.d(TAG, "ev0 MMFOffline E");
        CameraPerformanceTestFile.traceBegin("algo_" + getAlgoName() + "_ev0_MMF_Offline");
        long algoStartTime = System.currentTimeMillis();
        // subList returns a view, so the clear() on the failure path also removes these frames
        // from mfnrInputImage.
        List<Image> offlinePkInputBuffers = mfnrInputImage.subList(0, nodeInput.mMfnrCount);
        List<Image> offlineOutputBuffers = new ArrayList<>();
        OfflineHandler offlineHandler;
        HashMap<Object, Object> extraParam =  new HashMap<>();

        Rect zoomCropRegion = ev0Result.getRequest().get(CaptureRequest.SCALER_CROP_REGION);
        // In-sensor zoom divides the zoom ratio by ProductConfig.sInSensorZoomRatio before turning
        // it into a crop rect. A ratio of 4 with a divisor of 2, for example, crops as for 2x.
        if(nodeInput.mInSensorZoom) {
            zoomCropRegion = Utils.convertZoomRationToCropRegion(nodeInput.getExtra().getSensorRect(),
                    nodeInput.mExtra.getZoomRatio() / ProductConfig.sInSensorZoomRatio);
        }
        LogUtil.d(TAG, "request zoomCropRegion:"+zoomCropRegion+" resultCropRegion:"+
                ev0Result.get(CaptureResult.SCALER_CROP_REGION));
        // This map is reused for all three offline calls. Only the tuning hint entry is replaced
        // between them, so the crop region carries over to the darkest-frame conversions.
        extraParam.put(CaptureRequest.SCALER_CROP_REGION, zoomCropRegion);
        extraParam.put(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING,
                new int[]{36, nodeInput.mAsdType});

        // The merged result goes into a fresh YUV image sized by getRWImageOutputSize. This image
        // later becomes input 0 of the HDR step.
        Image ev0ImageBuffer = RWImageProvider.Factory.getRWImageProvider(
                RWImageProvider.Type.YUV, nodeInput.getRWImageOutputSize().getWidth(),
                nodeInput.getRWImageOutputSize().getHeight()).dequeueInputImage();
        offlineOutputBuffers.add(ev0ImageBuffer);

        offlineHandler = nodeInput.getInputHandler();
        int offlineResult;
        // Without multi-tuning support, tuning image 0 serves every merged frame; otherwise each
        // frame gets its own tuning image.
        if(!ProductConfig.isOfflineSupportMultiTuning) {
            offlineResult = offlineHandler.processHWBuffer(offlinePkInputBuffers, offlineOutputBuffers,
                nodeInput.getInputTotalCaptureResult().subList(0, nodeInput.mMfnrCount),
                mfnrInputTuningImage.get(0), extraParam);
        } else {
            List<Image> tuningBufferList = mfnrInputTuningImage.subList(0, nodeInput.mMfnrCount);
            offlineResult = offlineHandler.processHWBuffer(offlinePkInputBuffers, offlineOutputBuffers,
                nodeInput.getInputTotalCaptureResult().subList(0, nodeInput.mMfnrCount),
                tuningBufferList, extraParam);
        }
        // The handler is released before its result is checked, so it is freed on both the success
        // and the failure path.
        offlineHandler.release();

        // The golden index comes from the last merged frame's result and defaults to 0. It picks
        // which frame's capture result stands for the merged image: faces, lux, ISO and the output
        // metadata all come from it. An index of 2 selects the third frame.
        int mfnrBssIndex = SettingCharacteristics.tryGet(nodeInput.getInputTotalCaptureResult().
                        get(nodeInput.mMfnrCount-1),
                SettingCharacteristics.MTK_MFNR_FEATURE_BSS_GOLDEN_INDEX, 0);
        LogUtil.d(TAG, "mfnrBssIndex:"+mfnrBssIndex);
        TotalCaptureResult mfnrOutputStaticInfo = nodeInput.getInputTotalCaptureResult().get(mfnrBssIndex);


        LogUtil.d(TAG, "ev0 MMFOffline X result: "+offlineResult
                +" ,cost: "+(System.currentTimeMillis()-algoStartTime)+"ms");
        // Only a negative code fails this stage, while the two later conversions reject any
        // nonzero code.
        if (offlineResult < 0) {
            offlinePkInputBuffers.clear();
            offlineOutputBuffers.clear();
            LogUtil.d(TAG, "ev0 MMFOffline  failed!!!");
            CameraPerformanceTestFile.traceEnd();
            return offlineResult;
        }
        CameraPerformanceTestFile.traceEnd();
        if(mDump) {
            saveDumpData(ev0ImageBuffer, -99, true, 0);
        }

        long darkestR2YStartTime = System.currentTimeMillis();
        LogUtil.d(TAG, "Darkest R2Y E");
        CameraPerformanceTestFile.traceBegin("algo_"+getAlgoName()+"_darkest_R2Y");
        List<Image> darkestR2YInputBuffer = new ArrayList<>();
        darkestR2YInputBuffer.add(darkestBayInputImage);
        List<Image> darkestR2YOutputBuffer = new ArrayList<Image>();
        // The darkest frame's tuning image is at index mMfnrCount with multi-tuning and at index 1
        // otherwise.
        Image r2yDarkestRawImageTuningBuffer = mfnrInputTuningImage.get(
                ProductConfig.isOfflineSupportMultiTuning?nodeInput.mMfnrCount:1);

        List<TotalCaptureResult> captureResults = new ArrayList<>();
        captureResults.add(darkestBayResult);

        Image r2yDarkestRawImageBuffer = RWImageProvider.Factory.getRWImageProvider(
                RWImageProvider.Type.YUV, nodeInput.getRWImageOutputSize().getWidth(),
                nodeInput.getRWImageOutputSize().getHeight()).dequeueInputImage();
        darkestR2YOutputBuffer.add(r2yDarkestRawImageBuffer);
        // Same input frame, crop region and results as the next conversion; only this hint value
        // differs.
        extraParam.put(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING,
                new int[]{37, nodeInput.mAsdType});
        OfflineHandler offlineHandlerD = createOfflineHandler(1,
                darkestR2YInputBuffer, darkestR2YOutputBuffer, null);
        offlineResult = offlineHandlerD.processHWBuffer(darkestR2YInputBuffer, darkestR2YOutputBuffer,
                captureResults, r2yDarkestRawImageTuningBuffer, extraParam);

        offlineHandlerD.release();
        LogUtil.d(TAG, "Darkest R2Y  X result: "+offlineResult+" cost: "
                +(System.currentTimeMillis()-darkestR2YStartTime)+"ms");
        if (0 != offlineResult) {
            darkestR2YOutputBuffer.clear();
            darkestR2YInputBuffer.clear();
            CameraPerformanceTestFile.traceEnd();
            return offlineResult;
        }
        CameraPerformanceTestFile.traceEnd();
        if(mDump) {
            saveDumpData(r2yDarkestRawImageBuffer, -100, true, 0);
        }
        // Only the output list is emptied, because the same darkest input frame is converted again
        // with a new output.
        darkestR2YOutputBuffer.clear();


        long darkBrighteR2YStartTime = System.currentTimeMillis();
        LogUtil.d(TAG, "Darkest  R2Y bright E");
        CameraPerformanceTestFile.traceBegin("algo_"+getAlgoName()+"_darkest_R2Y_Brighten");
        Image r2yDarkestRawImageBufferBright = RWImageProvider.Factory.getRWImageProvider(
                RWImageProvider.Type.YUV, nodeInput.getRWImageOutputSize().getWidth(),
                nodeInput.getRWImageOutputSize().getHeight()).dequeueInputImage();
        darkestR2YOutputBuffer.add(r2yDarkestRawImageBufferBright);
        extraParam.put(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING,
                new int[]{39, nodeInput.mAsdType});
        // A separate handler converts the same darkest frame with its own tuning hint into a
        // second YUV image.
        OfflineHandler offlineHandlerEv5 = createOfflineHandler(1,
                darkestR2YInputBuffer, darkestR2YOutputBuffer, null);
        int offlineResultBright = offlineHandlerEv5.processHWBuffer(darkestR2YInputBuffer,
                darkestR2YOutputBuffer, captureResults, r2yDarkestRawImageTuningBuffer, extraParam);
        offlineHandlerEv5.release();
        darkestR2YOutputBuffer.clear();
        darkestR2YInputBuffer.clear();
        LogUtil.d(TAG, "Darkest R2Y bright X result: "+offlineResultBright+" ,cost "
                +(System.currentTimeMillis()-darkBrighteR2YStartTime)+"ms");
        if (0 != offlineResultBright) {
            CameraPerformanceTestFile.traceEnd();
            return offlineResultBright;
        }
        CameraPerformanceTestFile.traceEnd();
        if(mDump) {
            saveDumpData(r2yDarkestRawImageBufferBright, -200, true, 0);
        }

        LogUtil.d(TAG, "hdr5 process E");
        long hdr5AlgoStartTime = System.currentTimeMillis();
        CameraPerformanceTestFile.traceBegin("algo_"+getAlgoName()+"_HDR5_Algo_Process");
        // init and unInit bracket the HDR call. Slots 1 and 3 both carry darkestBayResult, since
        // both come from the same darkest frame.
        Hdr5CaptureUtil.init(mCameraType);
        Hdr5CaptureUtil.setInputImage(ev0ImageBuffer, mfnrOutputStaticInfo, 0,
                nodeInput.mEvStep);
        Hdr5CaptureUtil.setInputImage(r2yDarkestRawImageBuffer, darkestBayResult, 1,
                nodeInput.mEvStep);
        Hdr5CaptureUtil.setInputImage(brightenBayInputImage, brightenResult, 2,
                nodeInput.mEvStep);
        Hdr5CaptureUtil.setInputImage(r2yDarkestRawImageBufferBright, darkestBayResult, 3,
                nodeInput.mEvStep);
        int orientation = nodeInput.mExtra.getCaptureOri();
        // Front camera only: 90 becomes 270 and 270 becomes 90, while 0 and 180 stay.
        if(useFrontMirrorFlip && (orientation == 90 || orientation==270)) {
            orientation = 360-orientation;
        }
        int[][] faceRectArr = null;
        Face[] faces = SettingCharacteristics.tryGet(mfnrOutputStaticInfo, CaptureResult.STATISTICS_FACES, null, true);
        ImageBuffer processedImage = nodeOutput.getOutputImageBuffer().get(0);
        Image ev0Image = processedImage.getImage();
        // Face rects are mapped from sensor coordinates to the output image size, using the golden
        // frame's face statistics.
        List<int[]> faceRectList = Utils.convertFaceRectToIntArrList(faces, nodeInput.mExtra.getSensorRect(),
                ev0Image.getWidth(), ev0Image.getHeight(), -1);
        // The array is sized to the list, so the face count passed to process matches its length.
        faceRectArr = new int[faceRectList.size()][4];
        faceRectList.toArray(faceRectArr);
        float luxIndex = SettingCharacteristics.getLuxIndex(mfnrOutputStaticInfo);
        // The flag is set once the lux index reaches the threshold; an index equal to it counts as
        // night.
        boolean isNightScene = luxIndex >= ProductConfig.sHdr5NightLuxIndexThreshold;
        LogUtil.d(TAG, "hdr5 process luxIndex:"+luxIndex+" Hdr5NightLuxIndexThreshold:"+ProductConfig.sHdr5NightLuxIndexThreshold+" nightScene:"+isNightScene);
        // ISO comes from the golden frame and falls back to 200 when absent.
        Hdr5CaptureUtil.process(ev0Image, orientation, faceRectArr, faceRectList.size(),
                SettingCharacteristics.tryGet(mfnrOutputStaticInfo, CaptureResult.SENSOR_SENSITIVITY, 200),
                isNightScene);
        Hdr5CaptureUtil.unInit();
        LogUtil.d(TAG, "hdr5 process X,cost "+(System.currentTimeMillis()-hdr5AlgoStartTime)+"ms");
        CameraPerformanceTestFile.traceEnd();

        String proc = "YuvHDR5";
        // With the config switch on, the maker note tag encodes entries 3, 4 and 9 of the
        // preview's custom AE info. All three become 0 when that array is missing or shorter than
        // 10. Values 1.5, 2, 0.25 give "YuvHDR5_BV_1.50_DR_2.00_OE_0.25".
        if(NTCameraConfigCenter.NT_HDRD_SWITCH == 1) {
            float[] customAeInfo = SettingCharacteristics.tryGet(
                    nodeInput.getExtra().getCaptureHolder().getPreviewResult(),
                    SettingCharacteristics.NOTHING_AE_CUSTOM_CALC_INFO, null, false);
            proc = String.format(Locale.ENGLISH, "YuvHDR5_BV_%.2f_DR_%.2f_OE_%.2f",
                     customAeInfo==null||customAeInfo.length < 10 ? 0 : customAeInfo[3],
                     customAeInfo==null||customAeInfo.length < 10 ? 0 : customAeInfo[4],
                     customAeInfo==null||customAeInfo.length < 10 ? 0 : customAeInfo[9]);
        }
        nodeInput.mExtra.getCaptureHolder().getMakerNote().put("PROC", proc);

        // construct output
        processedImage.retrieve();
        nodeOutput.setOutputFormat(DataFormat.Image);
        // Downstream nodes see the golden frame's capture result as the metadata of the HDR image.
        nodeOutput.addOutputTotalCaptureResult(mfnrOutputStaticInfo);

        // close bayer input
        ImageBuffer bayerTuningImageBuffer = nodeInput.getInputTuningImage().remove(0);
        nodeInput.getInputTuningImage().forEach(buffer -> buffer.close());
        nodeInput.getInputTuningImage().clear();
        nodeOutput.addOutputTuningImage(bayerTuningImageBuffer);

        return 0;
    }

    @Override
    protected NodeOutput onCreateOutput(NodeInput nodeInput) {
        return new NodeOutput(nodeInput);
    }


    /**
     * Used only to prefix dump file names.
     */
    private String getCameraTypeStr(int ct) {
        if(ct == 1) {
            return "Front";
        } else if(ct == 2){
            return "Wide";
        } else {
            return "Rear";
        }
    }
}

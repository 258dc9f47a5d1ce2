/*
 * Runs multi-exposure HDR fusion over a burst of YUV frames and writes the fused frame into the
 * node's output buffer. A bokeh capture that carries an engine goes to that engine's hdrProc, with
 * one offscreen image per input buffer. Every other capture goes through HdrCaptureUtil in a fixed
 * order: init, one setInputImage per EV entry, process with face rectangles mapped to output
 * pixels, then unInit. Inputs, EV values and capture results are matched by index. The optional
 * EV0 copy appends to all three lists to keep them aligned. The dump overrides label each frame
 * with its exposure compensation and write face metadata.
 */
package com.taltato.camera.pipeline.node;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.media.Image;

import com.arcsoft.imagepp.ArcSoftInput;
import com.arcsoft.imagepp.FaceInfo;
import com.arcsoft.imagepp.ICapturePPEngine;
import com.arcsoft.imagepp.MASVLOffscreen;
import com.arcsoft.imagepp.Param;
import com.taltato.algolib.hdrcapture.HdrCaptureUtil;
import com.taltato.camera.pipeline.AlgoUtil;
import com.taltato.common.ImageBuffer;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;

import java.lang.reflect.Array;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class YuvHdrNode extends BaseAlgoNode<YuvHdrNode.NodeInput, YuvHdrNode.NodeOutput> {
    /**
     * Direct buffer kept across captures for the duplicated EV0 frame. It is reallocated only when
     * a larger frame arrives, so same-sized captures reuse it.
     */
    private ByteBuffer ev_LargeBuffer = null;

    @Override
    public AlgoName getAlgoName() {
        return AlgoName.YuvHdr;
    }

    @Override
    protected NodeOutput onCreateOutput(NodeInput nodeInput) {
        return new NodeOutput(nodeInput);
    }

    @Override
    protected int onAlgoMethodCall(NodeInput nodeInput, NodeOutput nodeOutput) {
        // Both the bokeh flag and a non-null engine are needed for the engine path; a bokeh
        // capture without an engine falls back to processData.
        if (nodeInput.isBokehHdr && nodeInput.mIPPEngine != null) {
            processBokehHdr(nodeInput, nodeOutput);
        } else {
            processData(nodeInput, nodeOutput);
        }
        return 0;
    }

    private void processBokehHdr(NodeInput nodeInput, NodeOutput nodeOutput) {
        LogUtil.d(TAG, "processBokehHdr E");
        ArcSoftInput arcSoftInput = getDepthMasterArcSoftInput(nodeInput);
        LogUtil.e(TAG, "createCapturePP mIPPEngine.hdrProc: " + nodeInput.mIPPEngine + " faceInfo：" + nodeInput.mFaceInfos);
        Param.Builder paramBuilder = Param.builder();
        if (nodeInput.mFaceInfos != null) {
            paramBuilder.faces(nodeInput.mFaceInfos);
        }
        // Faces are attached only when supplied. The return code is logged and does not change
        // what is output.
        long result = nodeInput.mIPPEngine.hdrProc(arcSoftInput, paramBuilder.build());
        LogUtil.d(TAG, "processBokehHdr:" + result);

        // Every input buffer except the first is closed here. The first is then emitted as the
        // output, so hdrProc's result is expected in that buffer.
        for (int i = 0; i < nodeInput.getInputImageBuffer().size(); i++) {
            if (i != 0) {
                nodeInput.getInputImageBuffer().get(i).close();
            }
        }
        nodeInput.closeInputImageBuffer();
        nodeOutput.addOutputImageBuffer(nodeInput.getInputImageBuffer().get(0));
        nodeOutput.addOutputTotalCaptureResult(nodeInput.getInputTotalCaptureResult());
        nodeOutput.setOutputFormat(DataFormat.ByteBuffer);
        nodeOutput.addOutputTuningImage(nodeInput.getInputTuningImage());
        LogUtil.d(TAG, "processBokehHdr X ");
    }

    private ArcSoftInput getDepthMasterArcSoftInput(NodeInput nodeInput) {
        // Each input buffer becomes one offscreen image. The chroma plane is index 2 when three or
        // more planes exist and index 1 otherwise.
        List<MASVLOffscreen> masterCaptureImageList = new ArrayList<>();
        nodeInput.getInputImageBuffer().forEach(imageBuffer -> {
            int width = imageBuffer.getWidth();
            int height = imageBuffer.getHeight();
            int idx = 1;

            if (imageBuffer.getByteBuffers().length >= 3) {
                idx = 2;
            }

            // Y plane plus the chroma plane, offscreen format 2050
            MASVLOffscreen masterCaptureImgOffscreen = MASVLOffscreen.create(new ByteBuffer[]{imageBuffer.getByteBuffers()[0], imageBuffer.getByteBuffers()[idx]},
                    width, height, imageBuffer.getRowStride()[0], 2050);
            LogUtil.d(TAG, "imageBuffer.getByteBuffers().length:" + imageBuffer.getByteBuffers().length);
            masterCaptureImageList.add(masterCaptureImgOffscreen);
        });
        LogUtil.d(TAG, "masterCaptureImageList:" + masterCaptureImageList.size());
        return ArcSoftInput.builder().addImages(masterCaptureImageList).build();
    }

    @Override
    protected void dumpInput(NodeInput nodeInput) {
        super.dumpInput(nodeInput);
        int[][] faceRects;
        int[] metaData;
        float scaleFactorToFullView;

        Rect activeSensorSize = nodeInput.mExtra.getSensorRect();
        int srcWidth = nodeInput.getInputImageBuffer().get(0).getWidth();
        int srcHeight = nodeInput.getInputImageBuffer().get(0).getHeight();

        // Get faces dimension
        scaleFactorToFullView = -1;
        List<int[]> faceRectsList = Utils.convertFaceRectToIntArrList(nodeInput.getInputTotalCaptureResult().get(0)
                .get(CaptureResult.STATISTICS_FACES), activeSensorSize, srcWidth, srcHeight, scaleFactorToFullView);
        // Builds an n-by-4 array, one row of four ints per face, so toArray can fill it in place.
        // For two faces the shape is {2, 4}.
        metaData = new int[]{faceRectsList.size(), 4};
        faceRects = (int[][]) Array.newInstance(int.class, metaData);
        faceRectsList.toArray(faceRects);

        ArrayList<TotalCaptureResult> inTotalCaptureList = new ArrayList<>(nodeInput.getInputTotalCaptureResult());

        int cameraId = nodeInput.isBokehHdr ? 1536 : nodeInput.mExtra.getCameraType();
        String dumpDir = ContextUtil.sAppContext.getCacheDir().getAbsolutePath() + "/dump/";

        LogUtil.d(TAG, "dumpPicture MetaInfo" + dumpDir + "_" + getAlgoName());
        HdrCaptureUtil.dumpMetaInfo(new ArrayList<CaptureResult>(inTotalCaptureList), cameraId,
                nodeInput.mExtra.getCaptureOri(), srcWidth, srcHeight, sDumpDate, metaData[0], faceRects, dumpDir);
    }

    @Override
    protected String dumpExtra(NodeInput nodeInput, NodeOutput nodeOutput, int i, int count, boolean isInput) {
        // Input frames are labelled with their exposure compensation, for example "ev[-2]" or
        // "bokeh_ev[-2]"; any failure reading it yields "ev_error".
        if (isInput) {
            try {
                Integer ev = nodeInput.getInputTotalCaptureResult().get(i).get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
                return ((nodeInput.isBokehHdr ? "bokeh_ev[" : "ev[") + ev + "]");
            } catch (Exception e) {
                return "ev_error";
            }
        } else {
            return nodeInput.isBokehHdr ? "bokeh" : super.dumpExtra(nodeInput, nodeOutput, i, count, false);
        }
    }

    private void processData(NodeInput nodeInput, NodeOutput nodeOutput) {
        int outWidth = nodeOutput.getOutWidth();
        int outHeight = nodeOutput.getOutHeight();
        LogUtil.i(TAG, "input.mNeedCopyEv0:" + nodeInput.mNeedCopyEv0);
        // Appends the first EV value, frame and capture result once more, so the loop below runs
        // one extra pass whose last entry also gets ev_LargeBuffer.
        if (nodeInput.mNeedCopyEv0) {
            nodeInput.mEvList.add(nodeInput.mEvList.get(0));
            ImageBuffer temp = nodeInput.getInputImageBuffer().get(0);
            nodeInput.getInputImageBuffer().add(temp);
            nodeInput.getInputTotalCaptureResult().add(nodeInput.getInputTotalCaptureResult().get(0));
        }
        nodeInput.mExtra.getCaptureHolder().getMakerNote().put("PROC", "YuvHDR");
        // rowStride0 stays 0 if reading the first stride throws, and rowStride1 is zeroed
        // explicitly in the catch.
        int rowStride0 = 0, rowStride1;
        HdrCaptureUtil.init(nodeInput.mExtra.getCameraId());

        if (nodeInput.mNeedCopyEv0) {
            // For a 4000x3000 output this is 4000*3000*3/2 = 18,000,000 bytes; clear() resets
            // position and limit before the buffer is reused.
            int capacity = outWidth * outHeight * 3 / 2; // size of a YUV 4:2:0 frame
            if (ev_LargeBuffer == null || ev_LargeBuffer.capacity() < capacity) {
                LogUtil.d(TAG, "allocate copy ev0Buffer");
                ev_LargeBuffer = ByteBuffer.allocateDirect(capacity);
            }
            ((Buffer) ev_LargeBuffer).clear();
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
        Date date = new Date(System.currentTimeMillis());

        String timeStamp = sdf.format(date);
        LogUtil.d(TAG, "timeStamp " + timeStamp + " getInputImageBuffer:" + nodeInput.getInputImageBuffer());
        // row strides of the first input image
        try {
            // Only the first frame's strides are read, and every EV frame and the process call use
            // them, so all inputs are assumed to share that layout.
            rowStride0 = nodeInput.getInputImageBuffer().get(0).getRowStride()[0];
            rowStride1 = nodeInput.getInputImageBuffer().get(0).getRowStride()[1];
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d(TAG, "getInputImageBuffer E ", e);
            rowStride1 = 0;
        }
        Image in, out;
        // for each EV input, set src into hal
        for (int i = 0; i < nodeInput.mEvList.size(); i++) {
            LogUtil.d(TAG, "setInputImage E " + i);
            TotalCaptureResult totalCaptureResult = nodeInput.getInputTotalCaptureResult().get(i);
            in = AlgoUtil.convertImageFromImageBuffer(nodeInput.getInputImageBuffer().get(i));
            Integer ev = totalCaptureResult.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
            HdrCaptureUtil.setInputImage(in.getPlanes()[0].getBuffer(),
                    in.getPlanes()[1].getBuffer(),
                    in.getPlanes()[2].getBuffer(),
                    ((i == nodeInput.mEvList.size() - 1) && nodeInput.mNeedCopyEv0) ? ev_LargeBuffer : null, i,
                    rowStride0, rowStride1, in.getWidth(), in.getHeight(), ev, timeStamp);
            LogUtil.d(TAG, "setInputImage X " + i);
        }

        int[] metaData;
        int[][] faceRects;
        TotalCaptureResult outTotalCaptureResult = nodeInput.getInputTotalCaptureResult().get(0);
        Face[] faces = outTotalCaptureResult.get(CaptureResult.STATISTICS_FACES);
        // A missing face list becomes an empty array, so the face count passed to process is 0.
        if (faces == null) {
            faces = new Face[0];
        }
        Rect activeArraySize = outTotalCaptureResult.get(CaptureResult.SCALER_CROP_REGION);
        // Get faces dimension

        metaData = new int[]{faces.length, 4};
        faceRects = (int[][]) Array.newInstance(int.class, metaData);

        // Face bounds are taken from the crop centre and mapped to output pixels by one factor, set
        // by the relatively wider side, as the output is a centred crop of the crop region. For
        // example, a 4000x3000 crop and a 2000x1500 output scale left 1200 to 600.
        int faceCount = getNormalizedFaceRects(outWidth, outHeight, faces, activeArraySize, faceRects);

        // output image that receives the HDR result
        out = AlgoUtil.convertImageFromImageBuffer(nodeOutput.getOutputImageBuffer().get(0));
        LogUtil.d(TAG, "process E ");
        boolean yes;
        Image.Plane plane0 = out.getPlanes()[0];
        // Only plane 0's buffer, with the output width and height, is given to process as the
        // fused frame's destination.
        ByteBuffer outBuffer = plane0.getBuffer();
        if (HdrCaptureUtil.dumpEnable) {
            HdrCaptureUtil.dumpMetaInfo(new ArrayList<>(nodeInput.getInputTotalCaptureResult()), nodeInput.mExtra.getCameraId(),
                    nodeInput.mExtra.getCaptureOri(), outWidth, outHeight, timeStamp, faceCount, faceRects, "data/data/com.taltato.camera/cache/hdr_ap");
        }

        // The success flag is only logged; unInit and the output setup below run either way.
        yes = HdrCaptureUtil.process(outBuffer, outWidth, outHeight,
                rowStride0, rowStride1, timeStamp,
                nodeInput.getExtra().getCaptureOri(),
                faceRects, faceCount);

        LogUtil.i(TAG, "hdr process result :" + yes);
        HdrCaptureUtil.unInit();

        // Inputs are released only after process returns, as the library reads their planes during
        // it.
        nodeInput.closeInputImageBuffer();
        nodeOutput.getOutputImageBuffer().get(0).retrieve();
        nodeOutput.setOutputFormat(DataFormat.ByteBuffer);
        nodeOutput.addOutputTotalCaptureResult(outTotalCaptureResult);
        nodeOutput.addOutputTuningImage(nodeInput.getInputTuningImage());
    }

    private int getNormalizedFaceRects(int outWidth, int outHeight, Face[] faces, Rect activeArraySize, int[][] faceRects) {
        int[] currentFace;
        int index = 0;
        float scaleWidth;
        for (Face currentFaceObj : faces) {
            currentFace = new int[4];
            Rect currentFaceRect = currentFaceObj.getBounds();
            // All four coordinates use this single factor. A 16:9 output of a 4:3 crop takes the
            // width factor, and the crop's top and bottom bands fall outside it.
            scaleWidth = (float) outWidth / outHeight >= (float) activeArraySize.width() / activeArraySize.height()
                    ? (float) outWidth / activeArraySize.width() : (float) outHeight / activeArraySize.height();
            currentFace[0] = (int) ((currentFaceRect.left - activeArraySize.centerX()) * scaleWidth) + outWidth / 2;
            // With a 4000x3000 crop centred at (2000, 1500) and a 1920x1080 output, the factor is
            // 0.48, so a face top of 300 maps to (300-1500)*0.48+540 = -36, above the image.
            currentFace[1] = (int) ((currentFaceRect.top - activeArraySize.centerY()) * scaleWidth) + outHeight / 2;
            currentFace[2] = (int) ((currentFaceRect.right - activeArraySize.centerX()) * scaleWidth) + outWidth / 2;
            currentFace[3] = (int) ((currentFaceRect.bottom - activeArraySize.centerY()) * scaleWidth) + outHeight / 2;
            faceRects[index] = currentFace;
            index++;
        }
        return index;
    }

    /**
     * Filled by the chained setters before the node runs. processData reads mEvList and
     * mNeedCopyEv0; the bokeh path reads the engine and face infos.
     */
    public static class NodeInput extends BasicInput {
        private List<Integer> mEvList;
        private ICapturePPEngine mIPPEngine;
        private boolean isBokehHdr;
        private boolean mNeedCopyEv0;
        private List<FaceInfo> mFaceInfos;

        public NodeInput setEvList(List<Integer> evList) {
            mEvList = evList;
            LogUtil.d(this.mTAG, "invoked:" + mEvList);
            return this;
        }

        public NodeInput setBokehHdr(boolean bokehHdr) {
            isBokehHdr = bokehHdr;
            return this;
        }

        public NodeInput setIPPEngine(ICapturePPEngine IPPEngine) {
            mIPPEngine = IPPEngine;
            return this;
        }

        public NodeInput setEvList(int[] evInt) {
            mEvList = new ArrayList<Integer>();
            // Each int is boxed into the new list, in order.
            for (Integer item : evInt) {
                mEvList.add(item);
            }
            LogUtil.d(this.mTAG, "invoked:" + mEvList);
            return this;
        }

        public NodeInput setFaceInfos(List<FaceInfo> faceInfos) {
            mFaceInfos = faceInfos;
            return this;
        }

        public NodeInput setNeedCopyEv0(boolean needCopyEv0) {
            mNeedCopyEv0 = needCopyEv0;
            LogUtil.d(this.mTAG, "invoked:" + mNeedCopyEv0);
            return this;
        }

        @Override
        protected void onClose() {
            super.onClose();
            mIPPEngine = null;
        }
    }

    public static class NodeOutput extends BasicOutput {
        NodeOutput(NodeInput nodeInput) {
            super(nodeInput);
        }
    }
}

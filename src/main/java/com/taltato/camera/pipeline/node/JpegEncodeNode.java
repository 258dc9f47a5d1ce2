/*
 * Encodes the first input YUV buffer as a JPEG at quality 95. When mRotateBeforeEncode is set,
 * rotation and mirroring go into the pixels and EXIF records 0 and false; otherwise the pixels
 * stay unrotated and EXIF carries the capture orientation and mirror flag. With mNeedUltraHdr on
 * API 34 or newer, it calls a YuvImage method found by reflection to wrap that JPEG as an Ultra
 * HDR JPEG. The result is kept only if that call can be made. The JPEG and the input tuning images
 * go to the output, then both input and output are closed.
 */
package com.taltato.camera.pipeline.node;

import android.graphics.ColorSpace;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.os.Build;

import com.taltato.camera.pipeline.AlgoUtil;
import com.taltato.common.ImageBuffer;
import com.taltato.common.reflect.ApiHelper;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.yuvutils.YuvUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class JpegEncodeNode extends BaseAlgoNode<JpegEncodeNode.NodeInput,
        JpegEncodeNode.NodeOutput> {

    public static class NodeInput extends BasicInput {
        private boolean mNeedUltraHdr;
        /**
         * Defaults to true, so pixels are rotated unless a caller turns this off.
         */
        private boolean mRotateBeforeEncode = true;
        public NodeInput setNeedUltraHdr(boolean ultraHdr) {
            mNeedUltraHdr = ultraHdr;
            return this;
        }

        public NodeInput setRotateBeforeEncode(final boolean rotateBeforeEncode) {
            this.mRotateBeforeEncode = rotateBeforeEncode;
            return this;
        }

        @Override
        public void closeInputImageBuffer() {
            super.closeInputImageBuffer();
            getInputImageBuffer().forEach(ImageBuffer::close);
            getInputImageBuffer().clear();
        }
        public boolean getNeedUltraHdr() {
            return mNeedUltraHdr;
        }
    }

    public static class NodeOutput extends BasicOutput {
        NodeOutput(NodeInput input) {
            super(input);
        }
    }

    @Override
    public AlgoName getAlgoName() {
        return AlgoName.JpegEncode;
    }

    @Override
    protected int onAlgoMethodCall(NodeInput nodeInput, NodeOutput nodeOutput) {
        ImageBuffer inputBuffer = nodeInput.getInputImageBuffer().get(0);
        YuvImage jpegImage = null;
        // On this branch the orientation and mirror come from the *AndReset getters and are
        // applied to the pixels. The EXIF written below then uses 0 and false.
        if(nodeInput.mRotateBeforeEncode) {
            jpegImage = AlgoUtil.getYuvImage(inputBuffer, nodeInput.getInputFormat(),
                    nodeInput.mExtra.getCaptureOriAndReset(), nodeInput.mExtra.isMirrorAndReset());
        } else {
            jpegImage = AlgoUtil.getYuvImage(inputBuffer, nodeInput.getInputFormat(),
                    0, false);
        }

        ByteArrayOutputStream jpegOutputStream = new ByteArrayOutputStream();
        int w = jpegImage.getWidth();
        int h = jpegImage.getHeight();

        // Compresses the full frame, from (0,0) to (w,h), at quality 95.
        jpegImage.compressToJpeg(new Rect(0,0, w, h),
                95, jpegOutputStream);

        byte[] jpegData = jpegOutputStream.toByteArray();
        try {
            // Closing a ByteArrayOutputStream has no effect, so the empty catch never hides lost
            // data.
            jpegOutputStream.close();
        } catch (IOException e) {
        }

        // The capture holder's timestamp is used when present and positive; otherwise the current
        // wall-clock time.
        long timestamp = (nodeInput.mExtra.getCaptureHolder()!=null&&
                nodeInput.mExtra.getCaptureHolder().getTimeStamp()>0)?
                nodeInput.mExtra.getCaptureHolder().getTimeStamp():System.currentTimeMillis();
        JpegData jpeg = new JpegData(jpegData, timestamp, w, h);
        if(nodeInput.mRotateBeforeEncode) {
            jpeg.addExifMessage(timestamp, w, h,
                    0, false, nodeInput.mExtra.getLocation(),
                    nodeInput.getInputTotalCaptureResult().get(0),
                    nodeInput.mExtra.getCaptureHolder() != null
                            ? nodeInput.mExtra.getCaptureHolder().getMakerNote().build() : null);
        } else {
            jpeg.addExifMessage(timestamp, w, h,
                    nodeInput.mExtra.getCaptureOri(), nodeInput.mExtra.isMirror(),
                    nodeInput.mExtra.getLocation(),
                    nodeInput.getInputTotalCaptureResult().get(0),
                    nodeInput.mExtra.getCaptureHolder() != null
                            ? nodeInput.mExtra.getCaptureHolder().getMakerNote().build() : null);
        }

        if(nodeInput.mNeedUltraHdr) {
            YuvImage yuvImage = null;
            if (Build.VERSION.SDK_INT >= 34) {
                // Sized for 8-bit 4:2:0 data, so a 4000x3000 frame takes 18,000,000 bytes.
                byte[] ultraHdrP010Buffer = new byte[w * h * 3 / 2];
                // Repacks the encoded YUV using the Y and chroma strides into this buffer, with no
                // rotation.
                YuvUtils.convertNvByteToI420(jpegImage.getYuvData(),
                        jpegImage.getStrides()[0], jpegImage.getStrides()[1],
                        ultraHdrP010Buffer, w, h,
                        0, false, -1);
                yuvImage = new YuvImage(ultraHdrP010Buffer, ImageFormat.YUV_420_888, w, h,
                        null, ColorSpace.get(ColorSpace.Named.DISPLAY_P3));
            }
            YuvImage ultraHdrImage = null;
            if(Build.VERSION.SDK_INT >= 34) {
                // Only its size, format and color space are set here; it is the receiver of the
                // reflected call.
                byte[] buffer = new byte[1];
                ultraHdrImage = new YuvImage(buffer, ImageFormat.YCBCR_P010, yuvImage.getWidth(),
                        yuvImage.getHeight(), null, ColorSpace.get(ColorSpace.Named.BT2020_HLG));
            }

            // The method is looked up by reflection. When it cannot be found, the plain JPEG built
            // above is kept.
            Method compressMethod = ApiHelper.getMethod("android.graphics.YuvImage",
                    "compressToJpegREx",
                    YuvImage.class, byte[].class, int.class, int.class, boolean.class, OutputStream.class);
            LogUtil.d(TAG,"compressToJpegREx:"+compressMethod);
            if(compressMethod != null && yuvImage != null && ultraHdrImage != null) {
                Object[] args = new Object[6];
                args[0] = yuvImage;
                // Faces come from the preview result, but only their count is passed to the
                // encoder.
                Face[] facesArray = nodeInput.mExtra.getCaptureHolder().getPreviewResult().get(CaptureResult.STATISTICS_FACES);
                if (facesArray == null) {
                    facesArray = new Face[0];
                }
                LogUtil.d(TAG, "JpegR faces:"+facesArray.length);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                args[1] = jpeg.getBytes();
                args[2] = facesArray.length;
                args[3] = nodeInput.mExtra.getCaptureOri();
                args[4] = nodeInput.mExtra.isMirror();
                args[5] = stream;
                ApiHelper.invokeMethod(compressMethod, ultraHdrImage, args);
                byte[] mfnrUltraHdrData = stream.toByteArray();
                // The Ultra HDR bytes replace the JPEG, keeping the earlier timestamp and size.
                jpeg = new JpegData(mfnrUltraHdrData, jpeg.getTimestamp(),
                        jpeg.getWidth(), jpeg.getHeight());
            }
        }

        nodeOutput.setResultJpegData(jpeg);
        nodeOutput.addOutputTuningImage(nodeInput.getInputTuningImage());

        // Both are closed only after the JPEG and tuning images have been handed to the output.
        nodeInput.close();
        nodeOutput.close();

        return 0;
    }

    @Override
    protected NodeOutput onCreateOutput(NodeInput nodeInput) {
        return new NodeOutput(nodeInput);
    }
}

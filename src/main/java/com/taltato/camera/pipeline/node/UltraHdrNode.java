/*
 * Produces an Ultra HDR JPEG/R from a 10-bit P010 HDR frame and an SDR frame. Both frames are
 * copied into byte arrays and wrapped as YuvImage objects tagged with BT.2020 HLG and Display P3
 * color spaces, and they can optionally be dumped to storage. If a compressToJpegREx method is
 * found by reflection, an SDR JPEG is made first and passed to it along with packed face and night
 * flags, orientation and mirroring. That SDR JPEG comes either from byte-array input or from the
 * inherited HAL JPEG encode. Otherwise the public compressToJpegR is used.
 */
package com.taltato.camera.pipeline.node;

import android.graphics.ColorSpace;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.os.Build;
import android.os.SystemProperties;

import com.taltato.camera.pipeline.AlgoUtil;
import com.taltato.camera.pipeline.RWImageProvider;
import com.taltato.common.ImageBuffer;
import com.taltato.common.reflect.ApiHelper;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.yuvutils.YuvUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UltraHdrNode extends HALJpegEncodeNode {

    @Override
    public AlgoName getAlgoName() {
        return AlgoName.UltraHdr;
    }

    @Override
    protected ReprocessNode.NodeOutput onCreateOutput(ReprocessNode.NodeInput nodeInput) {
        return new UltraHdrNode.NodeOutput(nodeInput);
    }

    @Override
    protected int onAlgoMethodCall(ReprocessNode.NodeInput nodeInput, ReprocessNode.NodeOutput nodeOutput) {
        // The SDR frame comes from the regular input buffers, while the HDR frame is the separate
        // P010 buffer set through setRawImage.
        final Image sdrImage = AlgoUtil.convertImageFromImageBuffer(nodeInput.getInputImageBuffer()).get(0);
        UltraHdrNode.NodeInput ultraHdrInput = (UltraHdrNode.NodeInput) nodeInput;
        final Image image = ultraHdrInput.p010Image.getImage();
        // P010 stores each sample in 16 bits, so a full luma plane plus half-height interleaved
        // chroma needs width*height*3 bytes; 4000x3000 gives 36,000,000.
        byte[] p010data = new byte[image.getWidth() * image.getHeight() * 3];
        LogUtil.d(TAG, "wxh:" + image.getWidth() + "x" + image.getHeight());
        long start = System.currentTimeMillis();
        SubModeUtil.imageToP010(image, p010data);
        LogUtil.d(TAG, "imageToP010 span time = " + (System.currentTimeMillis() - start));

        YuvImage p010Image = null;
        YuvImage i420Image = null;
        final byte[] i420data;
        // The YuvImage constructor taking a ColorSpace and the JPEG/R encoder exist only from API
        // 34, so on older releases these images stay null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            p010Image = new YuvImage(p010data, ImageFormat.YCBCR_P010, image.getWidth(), image.getHeight(), null, ColorSpace.get(ColorSpace.Named.BT2020_HLG));
        }

        start = System.currentTimeMillis();
        // I420 holds a full luma plane and two quarter-size chroma planes, so it needs
        // width*height*3/2 bytes; 4000x3000 gives 18,000,000. The direct buffer is freed right
        // after its bytes are copied out.
        ByteBuffer dirBuffer = YuvUtils.allocateDirect(sdrImage.getWidth()* sdrImage.getHeight() * 3/2);
        i420data = new byte[sdrImage.getWidth()* sdrImage.getHeight() * 3/2];
        YuvUtils.convertImageToI420(sdrImage, dirBuffer, 0,false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            dirBuffer.get(i420data);
            i420Image = new YuvImage(i420data, ImageFormat.YUV_420_888, sdrImage.getWidth(), sdrImage.getHeight(), null, ColorSpace.get(ColorSpace.Named.DISPLAY_P3));
        }
        YuvUtils.freeDirect(dirBuffer);
        LogUtil.d(TAG, "convertImageToI420 span time = " + (System.currentTimeMillis() - start));

        // When the boolean system property is set, both raw inputs are written to the app's cache
        // directory with a timestamp and size in the file name.
        if (SystemProperties.getBoolean("com.taltato.camera.ultrahdr.dump", false)) {
            String time = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date(System.currentTimeMillis()));
            String name = "IMG_" + time
                    + "_" + image.getWidth() + "x" + image.getHeight() + ".p010";
            SubModeUtil.saveData(p010data, "/storage/emulated/0/Android/data/com.taltato.camera/cache/ultrahdr", name);
            name = "IMG_" + time
                    + "_" + sdrImage.getWidth() + "x" + sdrImage.getHeight() + ".i420";
            SubModeUtil.saveData(i420data, "/storage/emulated/0/Android/data/com.taltato.camera/cache/ultrahdr", name);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The lookup result picks the encoder: null selects compressToJpegR at quality 90, and
        // anything else selects the extended path that also takes an SDR JPEG.
        final Method compressMethod = ApiHelper.getMethod("android.graphics.YuvImage", "compressToJpegREx", YuvImage.class, byte[].class, int.class, int.class, boolean.class, OutputStream.class);
        LogUtil.d(TAG, "compressToJpegREx:" + compressMethod);
        final JpegData jpegData;
        if (null == compressMethod) {
            start = System.currentTimeMillis();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                p010Image.compressToJpegR(i420Image, 90, output);
            }
            jpegData = new JpegData(output.toByteArray(), System.currentTimeMillis(), p010Image.getWidth(), p010Image.getHeight());
            LogUtil.d(TAG,  "encode span time = " + (System.currentTimeMillis() - start));
        } else {
            start = System.currentTimeMillis();
            int primeCaptureOri = nodeInput.mExtra.getPrimeCaptureOri();
            boolean primeMirror = nodeInput.mExtra.isPrimeMirror();
            Face[] faces = nodeInput.mExtra.getCaptureHolder().getPreviewResult().get(CaptureResult.STATISTICS_FACES);
            final JpegData tempJpegData;
            // Byte-array input is re-encoded here as a quality-95 JPEG and given its own timestamp
            // and EXIF.
            if (nodeInput.getInputFormat() == DataFormat.ByteArray) {
                ImageBuffer inputJpegBuffer = nodeInput.getInputImageBuffer().get(0);
                YuvImage tempJpegImage = new YuvImage(inputJpegBuffer.getBytes(), inputJpegBuffer.getFormat(), inputJpegBuffer.getWidth(), inputJpegBuffer.getHeight(), null);
                ByteArrayOutputStream tempOutput = new ByteArrayOutputStream();
                tempJpegImage.compressToJpeg(new Rect(0, 0, inputJpegBuffer.getWidth(), inputJpegBuffer.getHeight()), 95, tempOutput);
                byte[] tempJpegByte = tempOutput.toByteArray();
                try {
                    tempOutput.close();
                } catch (IOException e) {
                }
                long timestamp;
                // The capture timestamp is used when it is present and positive; otherwise the
                // current time stands in.
                if (null == nodeInput.mExtra.getCaptureHolder() || nodeInput.mExtra.getCaptureHolder().getTimeStamp() <= 0) {
                    timestamp = System.currentTimeMillis();
                } else {
                    timestamp = nodeInput.mExtra.getCaptureHolder().getTimeStamp();
                }
                tempJpegData = new JpegData(tempJpegByte, timestamp, inputJpegBuffer.getWidth(), inputJpegBuffer.getHeight());
                tempJpegData.addExifMessage(timestamp, 0,false, nodeInput.mExtra.getLocation(),
                        nodeInput.getInputTotalCaptureResult().get(0), nodeInput.mExtra.getCaptureHolder().getMakerNote().build());
            } else {
                // The Ultra HDR flag is cleared around the inherited encode and then restored, so
                // that call runs with the flag off and leaves its JPEG in getResultJpegData.
                boolean needUltra = nodeInput.mNeedUltraHdr;
                nodeInput.setNeedUltraHdr(false);
                super.onAlgoMethodCall(nodeInput, nodeOutput);
                nodeInput.setNeedUltraHdr(needUltra);
                tempJpegData = nodeOutput.getResultJpegData();
            }

            LogUtil.d(TAG,"jpegData w:" + tempJpegData.getWidth() + ", h:" + tempJpegData.getHeight());
            LogUtil.d(TAG, "encode jpeg span time = " + (System.currentTimeMillis() - start));

            // For example, three faces at night give 0x10003. The face count is masked to 16 bits
            // so it cannot spill into the night flag.
            int faceCount = faces != null ? faces.length : 0;
            // night flag in the high 16 bits, face count in the low 16 bits
            int value = (faceCount & 0xFFFF) | (ultraHdrInput.mNight << 16);
            LogUtil.d(TAG, String.format("value:0x%x",value));
            start = System.currentTimeMillis();
            ApiHelper.invokeMethod(compressMethod, p010Image, i420Image, tempJpegData.getBytes(), value, primeCaptureOri, primeMirror, output);
            // The final JPEG keeps the SDR JPEG's timestamp and dimensions.
            jpegData = new JpegData(output.toByteArray(), tempJpegData.getTimestamp(), tempJpegData.getWidth(), tempJpegData.getHeight());
            LogUtil.d(TAG,  "ultra-hdr encode span time = " + (System.currentTimeMillis() - start));
        }

        nodeOutput.setResultJpegData(jpegData);
        // Input, output and the P010 image are all closed once the result is stored, so none of
        // them may be used after this call returns.
        nodeInput.close();
        nodeOutput.close();
        image.close();
        return 0;
    }

    public static class NodeInput extends ReprocessNode.NodeInput {

        /**
         * The 10-bit HDR frame, closed at the end of onAlgoMethodCall and not with the regular
         * input buffers.
         */
        private ImageBuffer p010Image;

        /**
         * Stored as 0 or 1 and shifted into bit 16 of the value passed to the extended encoder.
         */
        private short mNight;

        public NodeInput() {
            // Each instance requests offline mode 0 and the JPEG output type from RWImageProvider.
            setOfflineMode(0);
            setRWImageOutputType(RWImageProvider.Type.JPEG);
        }

        @Override
        public void closeInputImageBuffer() {
            // After the inherited close, every remaining input buffer is closed and the list is
            // emptied.
            super.closeInputImageBuffer();
            getInputImageBuffer().forEach(ImageBuffer::close);
            getInputImageBuffer().clear();
        }

        public void setRawImage(ImageBuffer image) {
            this.p010Image = image;
        }

        public void setNight(boolean night) {
            mNight = (short) (night ? 1 : 0);
        }
    }

    public static class NodeOutput extends ReprocessNode.NodeOutput {
        NodeOutput(ReprocessNode.NodeInput input) {
            super(input);
        }
    }
}

/*
 * Static helpers for the camera algorithm pipeline. They turn an ImageBuffer into an NV21
 * YuvImage, write YUV data back into camera Images, copy buffers and image planes, duplicate a
 * CaptureResult through reflection, and log memory stats. An ImageBuffer may hold an Image, an
 * image reference, NV21 byte buffers or a plain byte array. getFormatOfImageBuffer picks which of
 * these holders a buffer uses, and getYuvImage branches on that format to convert. getYuvImage
 * then rewrites the buffer so that it describes only the resulting byte array.
 */
package com.taltato.camera.pipeline;

import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Debug;
import android.text.format.Formatter;

import com.bravimex.utils.exif.SystemProperties;
import com.taltato.camera.pipeline.node.BaseAlgoNode;
import com.taltato.common.ImageBuffer;
import com.taltato.common.reflect.ReflectUtils;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;
import com.taltato.yuvutils.YuvUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AlgoUtil {
    /**
     * Read once at class load because it is static final, so changing the property takes effect
     * only in a new process. When it is false, logMemInfo returns immediately.
     */
    private static final boolean MEM_INFO =
            SystemProperties.getBoolean("vendor.debug.camera.meminfo", false);

    // 将ImageBuffer转换为YuvImage(可带旋转和镜像),并把结果回写到imageInfo中
    public static YuvImage getYuvImage(
            ImageBuffer imageInfo,
            BaseAlgoNode.DataFormat imageFormat,
            int rotation,
            boolean mirror) {

        // The format argument decides which ImageBuffer fields are read. Whichever branch runs,
        // the result's width, height, bytes and format are copied back into imageInfo and its byte
        // buffers and row strides are cleared, so imageInfo afterwards describes the returned
        // image rather than its former input.
        YuvImage yuvImage;

        switch (imageFormat) {
            case Image:
            case ImageRef:
                // Both cases get their Image through convertImageFromImageBuffer, which throws
                // IllegalArgumentException if neither the Image nor the reference is set.
                yuvImage = YuvUtils.getYuvImageFromNV21Image(
                        convertImageFromImageBuffer(imageInfo),
                        rotation,
                        mirror);
                break;
            case ByteArray:
                // 这里为了让YuvUtils.getByteBufferFromNV21(bytes, width, height);上能变成3个buffer，后面YuvUtils.getYuvImageFromNV21才能工作
                imageInfo.setByteBuffers(
                        YuvUtils.getByteBufferFromNV21(
                                imageInfo.getBytes(),
                                imageInfo.getWidth(),
                                imageInfo.getHeight()));
                // 这里的rowStride纯属跟上YuvUtils.getYuvImageFromNV21(ByteBuffer[] bytes, )的要求
                imageInfo.setRowStride(new int[]{imageInfo.getWidth(), imageInfo.getWidth(), imageInfo.getWidth()});

                // 没旋转,没镜像,就是纯bytes
                if (rotation == 0 && !mirror) {
                    // With no rotation and no mirror, the original array is wrapped as NV21 with
                    // null strides and no conversion step. The byte buffers prepared above are not
                    // read on this path.
                    yuvImage = new YuvImage(
                            imageInfo.getBytes(),
                            ImageFormat.NV21,
                            imageInfo.getWidth(),
                            imageInfo.getHeight(),
                            null);
                } else {
                    yuvImage = YuvUtils.getYuvImageFromNV21(
                            imageInfo.getByteBuffers(),
                            imageInfo.getRowStride(),
                            imageInfo.getWidth(),
                            imageInfo.getHeight(),
                            rotation,
                            mirror);
                }
                break;
            case ByteBuffer:
                // Unlike the ByteArray branch, nothing is prepared here: imageInfo must already
                // hold byte buffers and row strides in the layout getYuvImageFromNV21 accepts.
                yuvImage = YuvUtils.getYuvImageFromNV21(
                        imageInfo.getByteBuffers(),
                        imageInfo.getRowStride(),
                        imageInfo.getWidth(),
                        imageInfo.getHeight(),
                        rotation,
                        mirror);
                break;
            default:
                // getFormatOfImageBuffer only yields the four values handled above, so this is
                // reached only with a format obtained some other way.
                throw new IllegalArgumentException();

        }

        imageInfo.setWidth(yuvImage.getWidth());
        imageInfo.setHeight(yuvImage.getHeight());
        imageInfo.setBytes(yuvImage.getYuvData());
        imageInfo.setFormat(yuvImage.getYuvFormat());
        // After this clearing, a later getFormatOfImageBuffer call classifies this buffer as
        // ByteArray unless an Image or image reference is still set.
        imageInfo.setByteBuffers(null);
        imageInfo.setRowStride(null);
        return yuvImage;
    }

    public static BaseAlgoNode.DataFormat getFormatOfImageBuffer(ImageBuffer imageBuffer) {
        if (imageBuffer == null) {
            throw new IllegalArgumentException("BasicInput imageBuffer is null");
        }
        // The checks run in priority order: Image, then ImageRef, then ByteBuffer. A buffer with
        // none of these is reported as ByteArray even if its byte array is also null.
        BaseAlgoNode.DataFormat format;
        if (imageBuffer.getImage() != null) {
            format = BaseAlgoNode.DataFormat.Image;
        } else if (imageBuffer.getImageRef() != null) {
            format = BaseAlgoNode.DataFormat.ImageRef;
        } else if (imageBuffer.getByteBuffers() != null) {
            format = BaseAlgoNode.DataFormat.ByteBuffer;
        } else {
            format = BaseAlgoNode.DataFormat.ByteArray;
        }
        return format;
    }


    public static Image convertImageFromImageBuffer(ImageBuffer imageBuffer) {
        if (imageBuffer == null) {
            throw new IllegalArgumentException("BasicInput imageBuffer is null");
        }
        if (imageBuffer.getImage() != null) {
            return imageBuffer.getImage();
        } else if (imageBuffer.getImageRef() != null) {
            return imageBuffer.getImageRef().get();
        } else {
            throw new IllegalArgumentException("BasicInput imageBuffer not contain  image:" + imageBuffer);
        }
    }


    /**
     * Converts the buffers in list order. The first buffer with neither an Image nor a reference
     * throws, and no partial list is returned.
     */
    public static List<Image> convertImageFromImageBuffer(List<ImageBuffer> imageBuffers) {
        List<Image> images = new ArrayList<>();
        for (ImageBuffer buffer : imageBuffers) {
            images.add(AlgoUtil.convertImageFromImageBuffer(buffer));
        }
        return images;
    }


    /**
     * Copies src from position 0 up to its limit into dst starting at 0, then flips dst so it
     * reads exactly the bytes written, and leaves src rewound. A null dst gets a new direct buffer
     * sized to src's capacity. rewind keeps dst's existing limit, so a supplied dst with fewer
     * remaining bytes than src makes put throw BufferOverflowException.
     */
    public static ByteBuffer copyBuffer(ByteBuffer src, ByteBuffer dst) {
        if (dst == null) {
            dst = ByteBuffer.allocateDirect(src.capacity());
        }
        ((Buffer) dst).rewind();
        ((Buffer) src).rewind();
        dst.put(src);
        ((Buffer) src).rewind();
        ((Buffer) dst).flip();

        return dst;
    }


    /**
     * Same contract for a slice of a byte array. For example, offset 10 and length 100 leave dst
     * reading bytes 10 through 109 of src, with position 0 and limit 100.
     */
    public static ByteBuffer copyBuffer(byte[] src, int offset, int length, ByteBuffer dst) {
        if (dst == null) {
            dst = ByteBuffer.allocateDirect(length);
        }
        ((Buffer) dst).rewind();
        dst.put(src, offset, length);
        ((Buffer) dst).flip();

        return dst;
    }


    private static String formatShortFileSize(String str) {
        try {
            // The stat string is taken as kilobytes and multiplied by 1000, so "2048" becomes
            // 2,048,000 bytes before formatting. Any failure, including parsing a null stat,
            // returns "-1".
            long fileSize = Integer.parseInt(str) * 1000L;
            return Formatter.formatShortFileSize(ContextUtil.sAppContext, fileSize);
        } catch (Exception c) {
            return "-1";
        }
    }


    public static void logMemInfo(String stage) {
        if (!MEM_INFO) {
            return;
        }
        // Samples this process's memory and logs all eight summary stats on one line, prefixed by
        // the caller's stage label.
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();

        Debug.getMemoryInfo(memoryInfo);
        LogUtil.i("logMemInfo", stage + " " + "MemInfo javaHeap:" + formatShortFileSize(memoryInfo.getMemoryStat("summary.java-heap")) + "/nativeHeap:" +
                formatShortFileSize(memoryInfo.getMemoryStat("summary.native-heap")) + "/code:" +
                formatShortFileSize(memoryInfo.getMemoryStat("summary.code")) +
                "/stack:" +
                formatShortFileSize(memoryInfo.getMemoryStat("summary.stack")) +
                "/graphics:" +
                formatShortFileSize(memoryInfo.getMemoryStat("summary.graphics")) +
                "/privateOther:" +
                formatShortFileSize(memoryInfo.getMemoryStat("summary.private-other")) +
                "/system:" +
                formatShortFileSize(memoryInfo.getMemoryStat("summary.system")) +
                "/swap:" +
                formatShortFileSize(memoryInfo.getMemoryStat("summary.total-swap")));
    }


    /**
     * Writes NV21 bytes into outputImage's planes. Y comes from the start of the array and chroma
     * from offset width times height. A bulk copy is used when the row strides of planes 0 and 1
     * match the YuvImage strides; otherwise the copy goes row by row.
     */
    public static void fillOutImage(Image outputImage, YuvImage yuvImage) {
        LogUtil.i("fillOutImage", "fillOutImage E");
        byte[] bytes = yuvImage.getYuvData();
        int numPlanes = outputImage.getPlanes().length;
        ByteBuffer[] planes = new ByteBuffer[numPlanes];
        int[] rowStrides = new int[numPlanes];

        for (int i = 0; i < numPlanes; i++) {
            planes[i] = outputImage.getPlanes()[i].getBuffer();
            rowStrides[i] = outputImage.getPlanes()[i].getRowStride();
            ((Buffer) planes[i]).rewind();
        }

        // For a 1920x1080 image, the chroma bytes start at index 2,073,600, right after the luma
        // rows.
        int indexToBufferUAndV = outputImage.getWidth() * outputImage.getHeight();
        int pixelWidth = outputImage.getWidth();
        int pixelHeight = outputImage.getHeight();
        // the row and buffer strides match so we can do this quickly
        if (rowStrides[0] == yuvImage.getStrides()[0]
                && rowStrides[1] == yuvImage.getStrides()[1]) {

            // 将Y U V数据拷贝到buffers[0] [1] [2]对应的planes中
            planes[0].put(bytes, 0, planes[0].remaining());
            planes[1].put(bytes, indexToBufferUAndV, planes[1].remaining());
            planes[2].put(bytes, indexToBufferUAndV, planes[2].remaining());

        } else {
            // 按行拷贝,跳过每行rowStride多出的部分
            for (int row = 0; row < pixelHeight; row++) {
                ((Buffer) planes[0]).position(rowStrides[0] * row);
                // Each row is placed at rowStride times row so the plane's padding is skipped. The
                // count is capped by remaining so a short final row does not overflow.
                planes[0].put(bytes, pixelWidth * row, Math.min(planes[0].remaining(), pixelWidth));
                // The chroma planes have half as many rows, so with height 1080 only rows 0 to 539
                // write to planes 1 and 2.
                if (row < pixelHeight / 2) {
                    ((Buffer) planes[1]).position(rowStrides[1] * row);
                    planes[1].put(
                            bytes,
                            indexToBufferUAndV + pixelWidth * row,
                            Math.min(planes[1].remaining(), pixelWidth));

                    ((Buffer) planes[2]).position(rowStrides[2] * row);
                    planes[2].put(
                            bytes,
                            indexToBufferUAndV + pixelWidth * row,
                            Math.min(planes[2].remaining(), pixelWidth));
                }
            }
        }
        // Only a hint to the VM to collect; it does not guarantee that memory is freed.
        System.gc();
        LogUtil.i("fillOutImage", "fillOutImage X");
    }


    /**
     * Builds a separate CaptureResult object. It calls the non-public getNativeCopy method by
     * reflection, then invokes a CaptureResult constructor with the camera id, that native copy,
     * the request, the sequence id and the frame number. It therefore depends on those hidden
     * framework members existing on the device.
     */
    public static CaptureResult copyCaptureResult(CaptureResult captureResult) {
        Object nativeCopy = ReflectUtils.reflect(captureResult).method("getNativeCopy").get();
        return (CaptureResult) ReflectUtils.reflect("android.hardware.camera2.CaptureResult").newInstance(
                captureResult.getCameraId(),
                nativeCopy,
                captureResult.getRequest(),
                captureResult.getSequenceId(),
                captureResult.getFrameNumber()).get();
    }


    /**
     * Copies plane by plane whatever the formats are. It returns silently on null images,
     * different sizes or different plane counts, and finally gives dst the source timestamp.
     */
    public static void copyImageIgnoreFormat(Image srcImage, Image dstImage) {
        if (srcImage == null || dstImage == null
                || srcImage.getWidth() != dstImage.getWidth()
                || srcImage.getHeight() != dstImage.getHeight()) {
            return;
        }

        LogUtil.d("copyImage", "src format:" + srcImage.getFormat() + " dst format:" + dstImage.getFormat() +
                " width=" + srcImage.getWidth() + " height=" + srcImage.getHeight());

        Image.Plane[] srcPlanes = srcImage.getPlanes();
        Image.Plane[] dstPlanes = dstImage.getPlanes();


        if (srcPlanes.length != dstPlanes.length) {
            LogUtil.d("copyImage", "can't copy for plane size not same");
            return;
        }


        for (int i = 0; i < srcPlanes.length; i++) {
            ByteBuffer srcBuffer = srcPlanes[i].getBuffer();
            int srcPixelStride = srcPlanes[i].getPixelStride();
            int srcRowStride = srcPlanes[i].getRowStride();
            ByteBuffer dstBuffer = dstPlanes[i].getBuffer();
            int dstPixelStride = dstPlanes[i].getPixelStride();
            int dstRowStride = dstPlanes[i].getRowStride();

            LogUtil.d("copyImage", "plane index:" + i + " " +
                    "src: pixelStride=" + srcPixelStride + " rowStride=" + srcRowStride + " " +
                    "dst: pixelStride=" + dstPixelStride + " rowStride=" + dstRowStride);

            ((Buffer) srcBuffer).rewind();
            ((Buffer) dstBuffer).rewind();

            // Sized to the wider of the two strides so any copyNum fits.
            byte[] bytes = new byte[Math.max(dstRowStride, srcRowStride)];

            // The loop is driven by src alone. For example, with a src row stride of 1024, a dst
            // row stride of 960 and equal pixel strides, each pass moves 960 bytes, skips 64 bytes
            // in src and skips none in dst. Clamping to the limit keeps the skip after the last
            // short row from throwing.
            while (srcBuffer.hasRemaining()) {

                // Each pass moves at most one row of the narrower stride. The last pass takes
                // whatever remains in src.
                int copyNum = Math.min(Math.min(dstRowStride, srcRowStride), srcBuffer.remaining());
                srcBuffer.get(bytes, 0, copyNum);
                dstBuffer.put(bytes, 0, copyNum);
                ((Buffer) srcBuffer).position(Math.min(srcBuffer.limit(), srcBuffer.position() + (srcRowStride - copyNum)));

                // 跳过dst这一行剩余的rowStride padding,并补偿两边pixelStride的差值
                ((Buffer) dstBuffer).position(Math.min(dstBuffer.limit(), dstBuffer.position() + (dstRowStride - copyNum) + (dstPixelStride - srcPixelStride)));
            }
        }

        dstImage.setTimestamp(srcImage.getTimestamp());
    }

    /**
     * Copies only when both images report the same format; otherwise it returns without logging.
     */
    public static void copyImage(Image srcImage, Image dstImage) {
        if (srcImage.getFormat() != dstImage.getFormat()) {
            return;
        }
        copyImageIgnoreFormat(srcImage, dstImage);
    }
}

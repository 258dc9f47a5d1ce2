/*
 * Converts camera frames between YUV layouts and rotates them, with the pixel work done in the
 * native yuvutils library. Several frame converters size a scratch buffer from row strides and
 * split it into an I420 half and an NV21 half. They pass plane buffers with rotation and mirror
 * flags to a native converter, then convert I420 to NV21 with width and height swapped for 90 and
 * 270 degrees. Results come back as YuvImage, YuvData, ImageBuffer, a pair of ByteBuffers or NV21
 * byte arrays.
 */
package com.taltato.yuvutils;

import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.media.Image;

import com.taltato.common.ImageBuffer;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class YuvUtils {
    private static final String TAG = "YuvUtils";

    private static native String stringFromJNI();

    public static native void convertI420ToNV21(ByteBuffer src, ByteBuffer dst, int width , int height);
    public static native int convertYuvToRGBABuffer(ByteBuffer[] inputs, int strides, ByteBuffer output, int width, int height, int outputType, boolean updateSharpness);
    public static native int convertRGBAToNV21Buffers(ByteBuffer rgba,int strides, ByteBuffer dst[], int width ,int height, int outputType);
    public static native int convertRGBAToNV21Bytes(ByteBuffer rgba, int strides, byte[] dst, int width, int height, int outputType);
    public static native void dumpData(ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height, int type,String tag, String path);
    public static native float CalculateSharpness(ByteBuffer y, int width, int height, int format);
    /**
     * Scratch buffers from this allocator are released with freeDirect in this class once their
     * bytes have been copied out to a Java array.
     */
    public static native ByteBuffer allocateDirect(int size);
    public static native void freeDirect(ByteBuffer in);
    public static native void memset(ByteBuffer dst, byte value);
    public static native void convertYuvImageToI420(byte[] yuv, int width, int height,  int[] strides,
                                                    ByteBuffer output, int yuvType, boolean needMirror);
    public static native long getDirectBufferAddress(ByteBuffer in);
    public static native void convertNVToNV21(ByteBuffer Y, int rowStrideY,
                                              ByteBuffer UV1, ByteBuffer UV2, int rowStrideUV,
                                              byte[] output, int width, int height, int yuvType, boolean needMirror);

    private static native void convertY420ToI420(ByteBuffer Y, int rowStrideY,
                                                 ByteBuffer U, int rowStrideU,
                                                 ByteBuffer V, int rowStrideV, int pixelStrideU, ByteBuffer output,
                                                 int width, int height, int yuvType, boolean needMirror);

    private static native void convertNVToI420(ByteBuffer Y, int rowStrideY,
                                               ByteBuffer UV1, ByteBuffer UV2, int rowStrideUV,
                                               ByteBuffer output, int width, int height, int yuvType, boolean needMirror, boolean needSwapUV);

    private static native void convertNV12ToI420(ByteBuffer Y, int rowStrideY,
                                                 ByteBuffer U, int rowStrideU,
                                                 ByteBuffer V, int rowStrideV,
                                                 int width, int height);

    private static native void convertNV21ToI420(ByteBuffer Y, int rowStrideY,
                                                 ByteBuffer UV1, ByteBuffer UV2, int rowStrideUV,
                                                 ByteBuffer output, int width, int height, int yuvType, boolean needMirror);

    private static native byte[] convertARGB2ABGR(byte[] imageData, int width, int height);

    private static native void rotateNV21Bytes(byte[] srcBytes, byte[] dstBytes, int width, int height, int rotValue, boolean needsNeverNever);

    public static native int isNv21(ByteBuffer first, ByteBuffer second);

    static {
        // Loads the native library when the class is initialized; every native method here depends
        // on it.
        System.loadLibrary("yuvutils");
    }

    public YuvUtils()
    {
    }

    /**
     * Accepts only YUV_420_888 or NV21 images and throws otherwise. It passes plane 0 as Y and
     * planes 1 and 2 as the two chroma buffers, using plane 2's row stride as the chroma stride.
     * It also forwards yuvType, which callers compare against 90 and 270 as a rotation, along with
     * the mirror flag and ProductConfig.isNeedSwapUV.
     */
    public static void convertImageToI420(Image image, ByteBuffer output, int yuvType, boolean mirror) {
        if(image.getFormat() != ImageFormat.YUV_420_888 && image.getFormat() != ImageFormat.NV21) {
            throw new RuntimeException("Only NV21 and NV12 image supported");
        }

        Image.Plane[] planes = image.getPlanes();

        int width = image.getWidth();
        int height = image.getHeight();

        Image.Plane planeY = planes[0];
        Image.Plane planeU = planes[1];
        Image.Plane planeV = planes[2];

        convertNVToI420(planeY.getBuffer(), planeY.getRowStride(),
                planeU.getBuffer(),
                planeV.getBuffer(),
                planeV.getRowStride(),
                output,
                width, height, yuvType, mirror, ProductConfig.isNeedSwapUV);
    }

    public static YuvImage getYuvImageFromNV21Image(Image image, int yuvType, boolean mirror) {

        int width = image.getWidth();
        int height = image.getHeight();

        int strideWidth = image.getPlanes()[0].getRowStride();
        int strideHeight = image.getHeight();
        int crStrideWidth = image.getPlanes()[1].getRowStride();

        // Sizes come from row strides, not width. For a frame with Y and chroma strides of 2048
        // and a height of 1080, yLen = 2048 * 1080 = 2,211,840 and uvLen = 2048 * 1080 / 2 =
        // 1,105,920. That gives byteOfImg = 3,317,760, so the scratch buffer is 6,635,520 bytes.
        int uvLen = crStrideWidth * strideHeight / 2;
        int yLen  = strideWidth * strideHeight;
        int byteOfImg = (yLen + uvLen);

        // First half holds the I420 data, second half the NV21 result
        ByteBuffer mTempBuffer = YuvUtils.allocateDirect(byteOfImg * 2);
        // A slice starts at the buffer's position and ends at its limit. Setting both before
        // slice() fixes the I420 view to bytes 0 up to byteOfImg and the NV21 view to the next
        // byteOfImg bytes.
        mTempBuffer.position(0).limit(byteOfImg);
        ByteBuffer i420Buffer = mTempBuffer.slice();

        mTempBuffer.position(byteOfImg).limit(byteOfImg + byteOfImg );
        ByteBuffer nvBuffer = mTempBuffer.slice();

        convertImageToI420(image, i420Buffer,  yuvType, mirror);

        // After a 90 or 270 rotation the frame is transposed, so a 1920 x 1080 input becomes a
        // 1080 x 1920 NV21 image. The I420-to-NV21 step and the YuvImage must both use the swapped
        // size.
        if(yuvType == 90 || yuvType == 270) {
            int tmpHeight = height;
            height = width;
            width = tmpHeight;
        }
        convertI420ToNV21(i420Buffer, nvBuffer, width, height);

        // Copies the whole NV21 slice, including any stride padding, into a heap array before
        // freeDirect releases the native memory. The YuvImage is built from that copy.
        byte[] nvBytes = new byte[nvBuffer.remaining()];
        nvBuffer.get(nvBytes);
        YuvUtils.freeDirect(mTempBuffer);
        return new YuvImage(nvBytes, ImageFormat.NV21, width, height, null);
    }

    /**
     * Accepts the frame as one, two or three buffers. strides[0] is passed as the row stride for Y
     * and also for chroma. strides[1], if present, only sizes the chroma part of the scratch
     * buffer.
     */
    public static YuvImage getYuvImageFromByteBuffer(ByteBuffer[] input, int[] strides, int width , int height,
                                                     int rotation, boolean mirror) {
        int uvStride = strides[0];
        int strideHeight = height;
        int uvLen;
        if (strides.length == 1) {
            uvLen = uvStride * strideHeight / 2;
        } else {
            uvLen = strides[1] * strideHeight / 2;
        }
        int yLen  = uvStride * strideHeight;
        int byteOfImg = (yLen + uvLen);

        ByteBuffer mTempBuffer = YuvUtils.allocateDirect(byteOfImg * 2);
        LogUtil.i(TAG,"getYuvImageFromByteBuffer: hasArray" + mTempBuffer.hasArray());
        mTempBuffer.position(0).limit(byteOfImg);
        ByteBuffer i420Buffer = mTempBuffer.slice();

        mTempBuffer.position(byteOfImg).limit(byteOfImg + byteOfImg);
        ByteBuffer nvBuffer = mTempBuffer.slice();

            ByteBuffer yInput = input[0];
            ByteBuffer uInput, vInput;
            LogUtil.i(TAG,"getYuvImageFromByteBuffer: " + input.length);
            // With one buffer, the interleaved chroma starts right after strides[0] * height bytes
            // of Y, and the second chroma view starts one byte further on. These calls move the
            // caller's buffer positions and do not restore them.
            if(input.length == 1) {
                ((Buffer)yInput).position(strides[0] * height);
                uInput = yInput.slice();
                ((Buffer)uInput).position(1);
                vInput = uInput.slice();
            } else if(input.length == 2) {
                uInput = input[1];
                ((Buffer)uInput).position(1);
                vInput = uInput.slice();
            } else {
                uInput = input[1];
                vInput = input[2];
            }

            YuvUtils.convertNVToI420(yInput, uvStride,
                    uInput,
                    vInput,
                    uvStride,
                    i420Buffer,
                    width, height, rotation, mirror, ProductConfig.isNeedSwapUV);

        if(rotation == 90 || rotation == 270) {
            int tmpHeight = height;
            height = width;
            width = tmpHeight;
        }
        convertI420ToNV21(i420Buffer, nvBuffer, width, height);

        byte[] nvBytes = new byte[nvBuffer.remaining()];
        nvBuffer.get(nvBytes);
        YuvUtils.freeDirect(mTempBuffer);
        return new YuvImage(nvBytes, ImageFormat.NV21, width, height, null);
    }

    /**
     * Splits packed NV21 bytes into a Y buffer of width * height bytes and a chroma buffer holding
     * the rest. A 640 x 480 input of 460,800 bytes gives 307,200 and 153,600 bytes. Both buffers
     * are left with their position at the end of the copied data.
     */
    public static ByteBuffer[] getByteBufferFromNV21(byte[] nvBytes, int width, int height) {
        int nvLenDiv2 = width * height;

        ByteBuffer b = ByteBuffer.allocateDirect(nvLenDiv2);
        b.put(nvBytes, 0, nvLenDiv2);

        ByteBuffer b2 = ByteBuffer.allocateDirect(nvBytes.length - nvLenDiv2);
        b2.put(nvBytes, nvLenDiv2, nvBytes.length - nvLenDiv2);

        return new ByteBuffer[]{b, b2 };
    }

    /**
     * Follows getYuvImageFromByteBuffer but calls the NV21 converter and reads strides[1]
     * unconditionally, so strides needs at least two entries. The chroma view that starts later
     * goes first: with one or two buffers it is the view one byte past the chroma start, and with
     * three buffers input[1] goes before input[2].
     */
    public static YuvImage getYuvImageFromNV21(ByteBuffer[] input, int[] strides, int width , int height,
                                               int rotation, boolean mirror) {
        int uvStride = strides[0];
        int strideHeight = height;
        // uvLen holds strides[0] * height and yLen holds strides[1] * height / 2. In the
        // one-buffer case uvLen is also the offset where chroma begins.
        int uvLen = uvStride * strideHeight;
        int yLen  = strides[1] * strideHeight / 2;
        int byteOfImg = (uvLen + yLen);

        ByteBuffer mTempBuffer = YuvUtils.allocateDirect(byteOfImg * 2);
        mTempBuffer.position(0).limit(byteOfImg);
        ByteBuffer i420Buffer = mTempBuffer.slice();

        mTempBuffer.position(byteOfImg).limit(byteOfImg + byteOfImg);
        ByteBuffer nvBuffer = mTempBuffer.slice();

        ByteBuffer yInput = input[0];
        ByteBuffer uInput, vInput;
        LogUtil.i(TAG,"getYuvImageFromByteBuffer: " + input.length);
        if(input.length == 1) {
            ((Buffer)yInput).position(uvLen);
            uInput = yInput.slice();
            ((Buffer)uInput).position(1);
            vInput = uInput.slice();
        } else if(input.length == 2) {
            uInput = input[1];
            ((Buffer)uInput).position(1);
            vInput = uInput.slice();
        } else {
            uInput = input[2];
            vInput = input[1];
        }

        YuvUtils.convertNV21ToI420(yInput, uvStride,
                vInput,
                uInput,
                uvStride,
                i420Buffer,
                width, height, rotation, mirror);

        if(rotation == 90 || rotation == 270) {
            int tmpHeight = height;
            height = width;
            width = tmpHeight;
        }
        convertI420ToNV21(i420Buffer, nvBuffer, width, height);

        byte[] nvBytes = new byte[nvBuffer.remaining()];
        nvBuffer.get(nvBytes);
        YuvUtils.freeDirect(mTempBuffer);
        return new YuvImage(nvBytes, ImageFormat.NV21, width, height, null);
    }

    /**
     * Builds a rotated NV21 frame and returns it without copying. The ImageBuffer's single plane
     * is the NV21 slice, with a row stride equal to the output width, so the whole scratch
     * allocation stays reachable as long as that plane is. strides needs at least two entries.
     */
    public static ImageBuffer getRotatedNV21(ByteBuffer[] input, int[] strides, int width , int height,
                                             int rotation, boolean mirror) {
        int uvStride = strides[0];
        int strideHeight = height;
        int uvLen = uvStride * strideHeight;
        int yLen  = strides[1] * strideHeight / 2;
        int byteOfImg = (uvLen + yLen);

        // Java-managed buffer, since the NV21 half is handed out in the result
        ByteBuffer mTempBuffer = ByteBuffer.allocateDirect(byteOfImg * 2);
        mTempBuffer.position(0).limit(byteOfImg);
        ByteBuffer i420Buffer = mTempBuffer.slice();

        mTempBuffer.position(byteOfImg).limit(byteOfImg + byteOfImg);
        ByteBuffer nvBuffer = mTempBuffer.slice();

        ByteBuffer yInput = input[0];
        ByteBuffer uInput, vInput;
        // The one-buffer case finds chroma at offset strides[0] * height and passes strides[0] as
        // the chroma row stride. The two- and three-buffer cases pass strides[1].
        if(input.length == 1) {
            ((Buffer)yInput).position(uvLen);
            vInput = yInput.slice();
            uInput = yInput.slice();
            YuvUtils.convertNVToI420(yInput, uvStride,
                    uInput,
                    vInput,
                    uvStride,
                    i420Buffer,
                    width, height, rotation, mirror, ProductConfig.isNeedSwapUV);
        } else if(input.length == 2) {
            uInput = input[1];
            vInput = uInput;
            YuvUtils.convertNVToI420(yInput, uvStride,
                    uInput,
                    vInput,
                    strides[1],
                    i420Buffer,
                    width, height, rotation, mirror, ProductConfig.isNeedSwapUV);
        } else {
            uInput = input[1];
            vInput = input[2];
            YuvUtils.convertNVToI420(yInput, uvStride,
                    uInput,
                    vInput,
                    strides[1],
                    i420Buffer,
                    width, height, rotation, mirror, ProductConfig.isNeedSwapUV);
        }

        if(rotation == 90 || rotation == 270) {
            int tmpHeight = height;
            height = width;
            width = tmpHeight;
        }
        convertI420ToNV21(i420Buffer, nvBuffer, width, height);
        return new ImageBuffer(ImageFormat.NV21, width, height, new ByteBuffer[] {nvBuffer}, new int[]{width}, -1L);
    }

    /**
     * Rotates packed NV21 bytes in native code into a new array of width * height * 3 / 2 bytes,
     * for example 460,800 for 640 x 480. For 90 and 270 degrees the YuvImage reports the width and
     * height swapped.
     */
    public static YuvImage getRotatedNV21(byte[] nvBytes, int width, int height, int rotation) {
        byte[] rotatedData = new byte[width * height * 3 / 2];
        rotateNV21Bytes(nvBytes, rotatedData, width, height, rotation, false);
        int tmpWidth = width, tmpHeight = height;
        if (rotation == 90 || rotation == 270) {
            tmpWidth = height;
            tmpHeight = width;
        }
        return new YuvImage(rotatedData, ImageFormat.NV21, tmpWidth, tmpHeight, null);
    }

    /**
     * A positive stride replaces the image width for both the output size and the conversion; with
     * a stride of 0 or less the image width is used. With stride 2048 and height 1080, the output
     * array is 2048 * 1080 * 3 / 2 = 3,317,760 bytes. The input layout is described to the native
     * converter by the row strides of planes 0 and 2.
     */
    public static YuvData convImageToYuvImage(int stride, Image image, int rotation, boolean mirror) {
        int width = image.getWidth();
        if(stride > 0)
            width = stride;
        int height = image.getHeight();
        byte[] mOutnV21Bytes = new byte[width * height * 3 /2];
        Image.Plane[] imagePlanes = image.getPlanes();
        Image.Plane planeY = imagePlanes[0];
        Image.Plane planeU = imagePlanes[1];
        Image.Plane planeV = imagePlanes[2];
        YuvUtils.convertNVToNV21(planeY.getBuffer(), planeY.getRowStride(),
                planeU.getBuffer(),
                planeV.getBuffer(),
                planeV.getRowStride(),
                mOutnV21Bytes,
                width, image.getHeight(), rotation, mirror);

        if(rotation == 90 || rotation == 270) {
            int tmpHeight = height;
            height = width;
            width = tmpHeight;
        }
        return new YuvData(mOutnV21Bytes, width, height);
    }

    /** Packed NV21 bytes with their size, as convImageToYuvImage gives them. */
    public static class YuvData extends YuvImage {
        public YuvData(byte[] nv21, int width, int height) {
            super(nv21, ImageFormat.NV21, width, height, null);
        }
    }

    /**
     * Converts NV12 bytes to I420 in outI420Bytes, then writes the NV21 result back into
     * srcNv12Bytes. The caller's source data is therefore replaced by the NV21 frame, and the
     * returned YuvImage is built from it. outI420Bytes holds the intermediate I420 frame between
     * the two native steps.
     */
    public static YuvImage getYuvImageFromNV12Byte(byte[] srcNv12Bytes, int lumStride, int strideHeight, byte[] outI420Bytes, int width , int height, int rotation, boolean mirror, int chromaFlip) {
        long start = System.currentTimeMillis();
        YuvUtils.convertNvByteToI420(srcNv12Bytes,
                lumStride,
                strideHeight,
                outI420Bytes,
                width,
                height,
                rotation,
                mirror,
                chromaFlip);
        if(rotation == 90 || rotation == 270) {
            int tmpHeight = height;
            height = width;
            width = tmpHeight;
        }
        YuvUtils.convertI420ByteToNV21(outI420Bytes, srcNv12Bytes, width, height);
        return new YuvImage(srcNv12Bytes, ImageFormat.NV21, width, height, null);
    }

    private static native void convertI420ByteToNV21(byte[] i420Bytes, byte[] nv21Bytes, int width , int height);
    public static native void convertNvByteToI420(byte[] nvBytes, int lumStride, int strideHeight, byte[] i420Bytes, int width , int height, int rotation, boolean mirror, int chromaFlip);

    /**
     * Follows the same steps as getYuvImageFromNV21Image but sizes the frame as strideWidth *
     * height * 3 / 2 from the Y stride alone. It returns the NV21 bytes without a YuvImage. The
     * array length is that full size whatever the width: 3,110,400 bytes for a 1080-high frame
     * with a Y stride of 1920.
     */
    public static byte[] getByteFromNV21Image(Image image, int yuvType, boolean mirror) {

        int width = image.getWidth();
        int height = image.getHeight();

        int strideWidth = image.getPlanes()[0].getRowStride();
        int strideHeight = image.getHeight();

        int byteOfImg = strideWidth * strideHeight * 3 / 2;

        ByteBuffer mTempBuffer = YuvUtils.allocateDirect(byteOfImg * 2);
        mTempBuffer.position(0).limit(byteOfImg);
        ByteBuffer i420Buffer = mTempBuffer.slice();

        mTempBuffer.position(byteOfImg).limit(byteOfImg + byteOfImg );
        ByteBuffer nvBuffer = mTempBuffer.slice();

        convertImageToI420(image, i420Buffer,  yuvType, mirror);

        if(yuvType == 90 || yuvType == 270) {
            int tmpHeight = height;
            height = width;
            width = tmpHeight;
        }
        convertI420ToNV21(i420Buffer, nvBuffer, width, height);

        byte[] nvBytes = new byte[nvBuffer.remaining()];
        nvBuffer.get(nvBytes);
        YuvUtils.freeDirect(mTempBuffer);
        return nvBytes;
    }
}

package com.taltato.yuvutils;

import java.nio.ByteBuffer;
import java.util.IdentityHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "yuvutils" (libyuvutils.so): a Robolectric shadow of the
 * project's own JNI wrapper YuvUtils that does its conversions in Java. As in JNI, a ByteBuffer is
 * read from its start (its position is ignored, like GetDirectBufferAddress). In the "NV"
 * converters the first chroma buffer gives U and the second V; a chroma row stride of at least
 * the width means interleaved chroma (pixel stride 2), a smaller one planar chroma. Rotation is
 * clockwise in degrees (90 and 270 swap the output size); mirror flips the result left to right.
 */
@Implements(YuvUtils.class)
public class ShadowYuvUtils {
    private static final Map<ByteBuffer, Long> sAddresses = new IdentityHashMap<>();
    private static long sNextAddress = 0x1000;

    /** Reads one plane (w x h samples) and writes it rotated and mirrored into dst at dstOff. */
    private interface Src { int get(int i); }

    private static void copyPlane(Src src, int srcOff, int rowStride, int pixStride, int w, int h,
                                  byte[] dst, int dstOff, int dstPixStride, int rotation, boolean mirror) {
        int dw = (rotation == 90 || rotation == 270) ? h : w;
        int dh = (rotation == 90 || rotation == 270) ? w : h;
        for (int dy = 0; dy < dh; dy++) {
            for (int dx0 = 0; dx0 < dw; dx0++) {
                int dx = mirror ? dw - 1 - dx0 : dx0;
                int sx, sy;
                switch (rotation) {
                    case 90: sx = dy; sy = h - 1 - dx; break;
                    case 180: sx = w - 1 - dx; sy = h - 1 - dy; break;
                    case 270: sx = w - 1 - dy; sy = dx; break;
                    default: sx = dx; sy = dy; break;
                }
                dst[dstOff + (dy * dw + dx0) * dstPixStride] = (byte) src.get(srcOff + sy * rowStride + sx * pixStride);
            }
        }
    }

    /** A buffer read as native code reads its address: past its limit into the memory behind it (a plane of an
     *  NV21 image ends a byte before the other chroma plane's last byte); a direct buffer has no host memory behind
     *  its end, so a read there gives its last byte. */
    private static Src of(ByteBuffer b) {
        return i -> i >= b.limit() && b.hasArray() && b.arrayOffset() + i < b.array().length ? b.array()[b.arrayOffset() + i]
                : i >= b.limit() && b.isDirect() && b.limit() > 0 ? b.get(b.limit() - 1) : b.get(i);
    }
    private static Src of(byte[] b) { return i -> b[i]; }

    private static int chromaPixStride(int rowStrideUV, int width) { return rowStrideUV >= width ? 2 : 1; }

    /** Y, U and V planes into packed I420 (rotated size). */
    private static byte[] toI420(ByteBuffer y, int rsY, ByteBuffer u, ByteBuffer v, int rsUV, int ps,
                                 int w, int h, int rotation, boolean mirror) {
        byte[] out = new byte[w * h * 3 / 2];
        copyPlane(of(y), 0, rsY, 1, w, h, out, 0, 1, rotation, mirror);
        copyPlane(of(u), 0, rsUV, ps, w / 2, h / 2, out, w * h, 1, rotation, mirror);
        copyPlane(of(v), 0, rsUV, ps, w / 2, h / 2, out, w * h * 5 / 4, 1, rotation, mirror);
        return out;
    }

    private static void put(ByteBuffer dst, byte[] data) {
        for (int i = 0; i < data.length && i < dst.capacity(); i++) dst.put(i, data[i]);
    }

    private static byte[] i420ToNv21(Src i420, int w, int h) {
        int ySize = w * h, q = ySize / 4;
        byte[] out = new byte[ySize * 3 / 2];
        for (int i = 0; i < ySize; i++) out[i] = (byte) i420.get(i);
        for (int i = 0; i < q; i++) {
            out[ySize + 2 * i] = (byte) i420.get(ySize + q + i);
            out[ySize + 2 * i + 1] = (byte) i420.get(ySize + i);
        }
        return out;
    }

    @Implementation
    protected static ByteBuffer allocateDirect(int size) {
        return ByteBuffer.allocateDirect(size);
    }

    @Implementation
    protected static void freeDirect(ByteBuffer in) {
        synchronized (sAddresses) { sAddresses.remove(in); }
    }

    @Implementation
    protected static void memset(ByteBuffer dst, byte value) {
        for (int i = 0; i < dst.capacity(); i++) dst.put(i, value);
    }

    /** A distinct non-zero number per buffer, standing for its native address. */
    @Implementation
    protected static long getDirectBufferAddress(ByteBuffer in) {
        synchronized (sAddresses) {
            Long a = sAddresses.get(in);
            if (a == null) {
                a = sNextAddress;
                sNextAddress += ((in.capacity() + 0xfff) & ~0xfff) + 0x1000;
                sAddresses.put(in, a);
            }
            return a;
        }
    }

    /** The buffer that getDirectBufferAddress gave this address, or null. */
    public static ByteBuffer bufferAt(long address) {
        synchronized (sAddresses) {
            for (Map.Entry<ByteBuffer, Long> e : sAddresses.entrySet()) {
                if (e.getValue() == address) {
                    return e.getKey();
                }
            }
            return null;
        }
    }

    @Implementation
    protected static void dumpData(ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height, int type, String tag, String path) {
        // dumps are a device debugging aid; nothing is written on the host
    }

    @Implementation
    protected static void convertI420ToNV21(ByteBuffer src, ByteBuffer dst, int width, int height) {
        put(dst, i420ToNv21(of(src), width, height));
    }

    @Implementation
    protected static void convertI420ByteToNV21(byte[] i420Bytes, byte[] nv21Bytes, int width, int height) {
        byte[] nv = i420ToNv21(of(i420Bytes), width, height);
        System.arraycopy(nv, 0, nv21Bytes, 0, Math.min(nv.length, nv21Bytes.length));
    }

    @Implementation
    protected static void convertNVToI420(ByteBuffer y, int rowStrideY, ByteBuffer uv1, ByteBuffer uv2, int rowStrideUV,
                                          ByteBuffer output, int width, int height, int yuvType, boolean needMirror, boolean needSwapUV) {
        put(output, toI420(y, rowStrideY, needSwapUV ? uv2 : uv1, needSwapUV ? uv1 : uv2, rowStrideUV,
                chromaPixStride(rowStrideUV, width), width, height, yuvType, needMirror));
    }

    @Implementation
    protected static void convertNV21ToI420(ByteBuffer y, int rowStrideY, ByteBuffer uv1, ByteBuffer uv2, int rowStrideUV,
                                            ByteBuffer output, int width, int height, int yuvType, boolean needMirror) {
        put(output, toI420(y, rowStrideY, uv1, uv2, rowStrideUV, chromaPixStride(rowStrideUV, width),
                width, height, yuvType, needMirror));
    }

    @Implementation
    protected static void convertNVToNV21(ByteBuffer y, int rowStrideY, ByteBuffer uv1, ByteBuffer uv2, int rowStrideUV,
                                          byte[] output, int width, int height, int yuvType, boolean needMirror) {
        byte[] i420 = toI420(y, rowStrideY, uv1, uv2, rowStrideUV, chromaPixStride(rowStrideUV, width),
                width, height, yuvType, needMirror);
        boolean swap = yuvType == 90 || yuvType == 270;
        byte[] nv = i420ToNv21(of(i420), swap ? height : width, swap ? width : height);
        System.arraycopy(nv, 0, output, 0, Math.min(nv.length, output.length));
    }

    /** NV21 bytes as a YuvImage holds them: Y with strides[0], then VU with strides[1]. */
    @Implementation
    protected static void convertYuvImageToI420(byte[] yuv, int width, int height, int[] strides,
                                                ByteBuffer output, int yuvType, boolean needMirror) {
        int rsY = strides != null && strides.length > 0 ? strides[0] : width;
        int rsUV = strides != null && strides.length > 1 ? strides[1] : width;
        ByteBuffer all = ByteBuffer.wrap(yuv);
        ByteBuffer vu = ByteBuffer.wrap(yuv, rsY * height, yuv.length - rsY * height).slice();
        ByteBuffer u = ByteBuffer.wrap(yuv, rsY * height + 1, yuv.length - rsY * height - 1).slice();
        put(output, toI420(all, rsY, u, vu, rsUV, 2, width, height, yuvType, needMirror));
    }

    /**
     * Interleaved 4:2:0 bytes (Y with lumStride, chroma after lumStride * height with the second
     * stride; U first, V first when chromaFlip > 0) into I420.
     */
    @Implementation
    protected static void convertNvByteToI420(byte[] nvBytes, int lumStride, int strideHeight, byte[] i420Bytes,
                                              int width, int height, int rotation, boolean mirror, int chromaFlip) {
        int uvOff = lumStride * height;
        boolean vFirst = chromaFlip > 0;
        ByteBuffer y = ByteBuffer.wrap(nvBytes);
        ByteBuffer first = ByteBuffer.wrap(nvBytes, uvOff, nvBytes.length - uvOff).slice();
        ByteBuffer second = ByteBuffer.wrap(nvBytes, uvOff + 1, nvBytes.length - uvOff - 1).slice();
        byte[] out = toI420(y, lumStride, vFirst ? second : first, vFirst ? first : second, strideHeight, 2,
                width, height, rotation, mirror);
        System.arraycopy(out, 0, i420Bytes, 0, Math.min(out.length, i420Bytes.length));
    }

    @Implementation
    protected static void rotateNV21Bytes(byte[] srcBytes, byte[] dstBytes, int width, int height, int rotValue, boolean flag) {
        int ySize = width * height;
        copyPlane(of(srcBytes), 0, width, 1, width, height, dstBytes, 0, 1, rotValue, false);
        // V and U samples keep their pairing: each moves as one unit
        copyPlane(of(srcBytes), ySize, width, 2, width / 2, height / 2, dstBytes, ySize, 2, rotValue, false);
        copyPlane(of(srcBytes), ySize + 1, width, 2, width / 2, height / 2, dstBytes, ySize + 1, 2, rotValue, false);
    }

    /**
     * YUV 4:2:0 (inputs: Y, then interleaved VU, or U and V planes) into RGBA bytes (BT.601,
     * video range); returns 0.
     */
    @Implementation
    protected static int convertYuvToRGBABuffer(ByteBuffer[] inputs, int strides, ByteBuffer output, int width, int height,
                                                int outputType, boolean updateSharpness) {
        ByteBuffer y = inputs[0];
        ByteBuffer u, v;
        int ps;
        if (inputs.length >= 3) {
            u = inputs[1]; v = inputs[2]; ps = chromaPixStride(strides, width);
        } else {
            ByteBuffer vu = inputs.length == 2 ? inputs[1] : sliceAt(y, strides * height);
            v = vu; u = sliceAt(vu, 1); ps = 2;
        }
        for (int r = 0; r < height; r++) {
            for (int c = 0; c < width; c++) {
                int ci = (r / 2) * strides + (c / 2) * ps;
                int yy = Math.max(0, (y.get(r * strides + c) & 0xff) - 16);
                int uu = (u.get(ci) & 0xff) - 128, vv = (v.get(ci) & 0xff) - 128;
                int o = (r * width + c) * 4;
                if (o + 3 >= output.capacity()) return -1;
                output.put(o, clamp((298 * yy + 409 * vv + 128) >> 8));
                output.put(o + 1, clamp((298 * yy - 100 * uu - 208 * vv + 128) >> 8));
                output.put(o + 2, clamp((298 * yy + 516 * uu + 128) >> 8));
                output.put(o + 3, (byte) 0xff);
            }
        }
        return 0;
    }

    private static ByteBuffer sliceAt(ByteBuffer b, int off) {
        ByteBuffer d = b.duplicate();
        d.position(off);
        return d.slice();
    }

    private static byte clamp(int x) { return (byte) Math.max(0, Math.min(255, x)); }
}

/*
 * Host stand-in: android.hardware.HardwareBuffer's native side (the device's graphics buffers are not rebuilt).
 * Each buffer is a block of host memory with its size, format, layers and usage; a buffer made by create() gets
 * fresh memory, an image's buffer (HostImageReader, HostImageWriter) shares the image's pixels, so whatever writes
 * through the buffer (a library stand-in, see data()) changes the image and the other way round.
 * Layouts: YUV as NV21 (Y, then V/U interleaved), RAW16/P010 as 16-bit samples, BLOB/JPEG as a byte run.
 */
package com.taltato.host;

import android.graphics.ImageFormat;
import android.hardware.HardwareBuffer;
import android.media.Image;
import android.os.Parcel;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(HardwareBuffer.class)
public class HostHardwareBuffer {
    private static final Map<Long, Buffer> BUFFERS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, Boolean> SHARED = new ConcurrentHashMap<>();

    @RealObject private HardwareBuffer real;

    static final class Buffer {
        final int width, height, format, layers;
        final long usage, id;
        final ByteBuffer data;

        Buffer(int width, int height, int format, int layers, long usage, long id, ByteBuffer data) {
            this.width = width;
            this.height = height;
            this.format = format;
            this.layers = layers;
            this.usage = usage;
            this.id = id;
            this.data = data;
        }
    }

    /** Bytes of one w x h image of the given (public or hardware-buffer) format. */
    static int byteSize(int format, int width, int height) {
        switch (format) {
            case ImageFormat.RAW_SENSOR:
            case ImageFormat.RAW10:
            case ImageFormat.DEPTH16:
                return width * height * 2;
            case ImageFormat.YCBCR_P010:
                return width * height * 3;
            case HardwareBuffer.RGBA_8888:
            case HardwareBuffer.RGBX_8888:
                return width * height * 4;
            case HardwareBuffer.RGB_888:
                return width * height * 3;
            case ImageFormat.JPEG:
            case HardwareBuffer.BLOB:
                return Math.max(width * height * 3 / 2, 1024);
            default:
                return width * height * 3 / 2;
        }
    }

    /** The planes of an image of this format laid over data (as the device's buffers lay them out). */
    static Image.Plane[] planes(int format, int width, int height, ByteBuffer data) {
        int y = width * height;
        switch (format) {
            case ImageFormat.JPEG:
            case ImageFormat.DEPTH_JPEG:
            case ImageFormat.HEIC:
                return new Image.Plane[] {new HostImageReader.FramePlane(data, 0, 0)};
            case ImageFormat.YUV_420_888:
            case ImageFormat.NV21:
                return new Image.Plane[] {
                        new HostImageReader.FramePlane(slice(data, 0, y), width, 1),
                        new HostImageReader.FramePlane(slice(data, y + 1, data.capacity() - y - 1), width, 2),
                        new HostImageReader.FramePlane(slice(data, y, data.capacity() - y - 1), width, 2)};
            case ImageFormat.YCBCR_P010:
                return new Image.Plane[] {
                        new HostImageReader.FramePlane(slice(data, 0, 2 * y), 2 * width, 2),
                        new HostImageReader.FramePlane(slice(data, 2 * y, y - 2), 2 * width, 4),
                        new HostImageReader.FramePlane(slice(data, 2 * y + 2, y - 2), 2 * width, 4)};
            case ImageFormat.RAW_SENSOR:
            case ImageFormat.DEPTH16:
                return new Image.Plane[] {new HostImageReader.FramePlane(data, width * 2, 2)};
            case ImageFormat.PRIVATE:
                return new Image.Plane[0];
            default:
                return new Image.Plane[] {new HostImageReader.FramePlane(slice(data, 0, Math.min(y, data.capacity())), width, 1)};
        }
    }

    static ByteBuffer slice(ByteBuffer all, int from, int length) {
        ByteBuffer b = all.duplicate();
        b.position(from);
        b.limit(from + length);
        return b.slice();
    }

    /** Registers an image's own pixels as a buffer; the image hands out buffer(id) and calls release(id) on close. */
    static long share(int width, int height, int format, long usage, ByteBuffer data) {
        long id = register(width, height, format, 1, usage, data);
        SHARED.put(id, Boolean.TRUE);
        return id;
    }

    /** A new HardwareBuffer object for a registered buffer (as Image.getHardwareBuffer gives one per call). */
    static HardwareBuffer buffer(long id) {
        return ReflectionHelpers.callConstructor(HardwareBuffer.class, ClassParameter.from(long.class, id));
    }

    static void release(long id) {
        BUFFERS.remove(id);
        SHARED.remove(id);
    }

    /** The memory of a buffer, by its native object (HardwareBuffer.mNativeObject), or null once it is gone. */
    public static ByteBuffer data(long nativeObject) {
        Buffer b = BUFFERS.get(nativeObject);
        return b == null ? null : b.data.duplicate();
    }

    /** {width, height, format} of a buffer, by its native object, or null once it is gone. */
    public static int[] shape(long nativeObject) {
        Buffer b = BUFFERS.get(nativeObject);
        return b == null ? null : new int[] {b.width, b.height, b.format};
    }

    /** The memory of a buffer, or null. */
    public static ByteBuffer data(HardwareBuffer buffer) {
        if (buffer == null) return null;
        Long handle = ReflectionHelpers.getField(buffer, "mNativeObject");
        return handle == null ? null : data(handle);
    }

    private static long register(int width, int height, int format, int layers, long usage, ByteBuffer data) {
        long id = NEXT.getAndIncrement();
        BUFFERS.put(id, new Buffer(width, height, format, layers, usage, id, data));
        return id;
    }

    static Buffer bufferState(long nativeObject) {
        return get(nativeObject);
    }

    private static Buffer get(long nativeObject) {
        Buffer b = BUFFERS.get(nativeObject);
        if (b == null) throw new IllegalStateException("no hardware buffer " + nativeObject);
        return b;
    }

    @Implementation
    protected static long nCreateHardwareBuffer(int width, int height, int format, int layers, long usage) {
        if (width <= 0 || height <= 0 || layers <= 0) return 0;
        return register(width, height, format, layers, usage,
                ByteBuffer.allocate(byteSize(format, width, height) * layers));
    }

    @Implementation
    protected static boolean nIsSupported(int width, int height, int format, int layers, long usage) {
        return width > 0 && height > 0 && layers > 0;
    }

    @Implementation
    protected static void nWriteHardwareBufferToParcel(long nativeObject, Parcel dest) {
        Buffer b = get(nativeObject);
        dest.writeLong(b.id); // the memory is shared within the process, as a native handle's would be
    }

    @Implementation
    protected static long nReadHardwareBufferFromParcel(Parcel in) {
        long id = in.readLong();
        return BUFFERS.containsKey(id) ? id : 0;
    }

    @Implementation
    protected static int nGetWidth(long nativeObject) {
        return get(nativeObject).width;
    }

    @Implementation
    protected static int nGetHeight(long nativeObject) {
        return get(nativeObject).height;
    }

    @Implementation
    protected static int nGetFormat(long nativeObject) {
        return get(nativeObject).format;
    }

    @Implementation
    protected static int nGetLayers(long nativeObject) {
        return get(nativeObject).layers;
    }

    @Implementation
    protected static long nGetUsage(long nativeObject) {
        return get(nativeObject).usage;
    }

    @Implementation
    protected static long nGetId(long nativeObject) {
        return get(nativeObject).id;
    }

    @Implementation
    protected static long nEstimateSize(long nativeObject) {
        Buffer b = BUFFERS.get(nativeObject);
        return b == null ? 0 : b.data.capacity();
    }

    /** Closing frees a buffer of its own; an image's buffer lives until the image is closed. */
    @Implementation
    protected void close() {
        long id = ReflectionHelpers.getField(real, "mNativeObject");
        if (id == 0) return;
        if (!SHARED.containsKey(id)) BUFFERS.remove(id);
        ReflectionHelpers.setField(real, "mNativeObject", 0L);
        ((dalvik.system.CloseGuard) ReflectionHelpers.getField(real, "mCloseGuard")).close();
    }

    /** Collected unclosed: freed without CloseGuard's report (off on the device unless StrictMode turns it on). */
    @Implementation
    protected void finalize() {
        close();
    }
}

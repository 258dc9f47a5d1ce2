/*
 * Host stand-in: the ImageReader's buffer queue (the device's graphics buffers are not rebuilt). Its surface
 * takes camera frames from HostCaptureSession: each becomes an Image of the reader's format and size with the
 * generated scene (YUV_420_888 as NV21-ordered planes, JPEG as real JPEG bytes, RAW_SENSOR as 16-bit samples,
 * PRIVATE without planes), up to maxImages at a time, announced through the reader's own listener.
 */
package com.taltato.host;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(ImageReader.class)
public class HostImageReader {
    private static final Map<Surface, HostImageReader> READERS = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject private ImageReader reader;
    private final ArrayDeque<Image> queued = new ArrayDeque<>();
    private int outstanding;
    private Surface surface;
    private boolean closed;

    static HostImageReader forSurface(Surface s) {
        return READERS.get(s);
    }

    /**
     * The empty body sets nothing up, unlike the platform, which creates the native buffer queue
     * here; this stub keeps its images in the queued deque instead.
     */
    @Implementation
    protected void nativeInit(Object weakSelf, int w, int h, int maxImages, long usage, int format, int dataSpace) {}

    /** Planes of an image made from a graphic buffer (an image handed over a binder): over that buffer's memory. */
    @Implementation
    protected static ImageReader.ImagePlane[] nativeCreateImagePlanes(int numPlanes, android.graphics.GraphicBuffer buffer,
            int fenceFd, int format, int cropLeft, int cropTop, int cropRight, int cropBottom) {
        long id = ReflectionHelpers.getField(buffer, "mNativeObject");
        Image.Plane[] planes = HostHardwareBuffer.planes(format, buffer.getWidth(), buffer.getHeight(), HostHardwareBuffer.data(id));
        ImageReader.ImagePlane[] out = new ImageReader.ImagePlane[Math.min(numPlanes, planes.length)];
        for (int i = 0; i < out.length; i++) {
            out[i] = ReflectionHelpers.callConstructor(ImageReader.ImagePlane.class,
                    ReflectionHelpers.ClassParameter.from(int.class, planes[i].getRowStride()),
                    ReflectionHelpers.ClassParameter.from(int.class, planes[i].getPixelStride()),
                    ReflectionHelpers.ClassParameter.from(ByteBuffer.class, planes[i].getBuffer()));
        }
        return out;
    }

    @Implementation
    protected synchronized Surface getSurface() {
        if (surface == null) {
            surface = new Surface();
            READERS.put(surface, this);
        }
        return surface;
    }

    /**
     * Unlike the platform's acquireNextImage, which throws IllegalStateException once maxImages
     * images are acquired, this never throws: deliver already refuses new frames while maxImages
     * images are queued or unclosed, so the cap drops frames instead.
     */
    @Implementation
    protected synchronized Image acquireNextImage() {
        return queued.poll();
    }

    @Implementation
    protected Image acquireNextImageNoThrowISE() {
        return acquireNextImage();
    }

    @Implementation
    protected synchronized Image acquireLatestImage() {
        Image latest = queued.pollLast();
        while (!queued.isEmpty()) queued.poll().close();
        return latest;
    }

    /**
     * An empty body here, while the platform frees the reader's unused buffers.
     */
    @Implementation
    protected void discardFreeBuffers() {}

    /**
     * Queued images are dropped without being closed, and images already acquired stay readable
     * here, unlike the platform, where the reader's close makes later calls on its images throw
     * IllegalStateException.
     */
    @Implementation
    protected void close() {
        reader.setOnImageAvailableListener(null, null);
        synchronized (this) {
            closed = true;
            queued.clear();
            if (surface != null) READERS.remove(surface);
        }
    }

    int width() {
        return reader.getWidth();
    }

    int height() {
        return reader.getHeight();
    }

    int format() {
        return reader.getImageFormat();
    }

    /** A frame reaches the reader's surface. */
    void deliver(long timestamp, long frame) {
        synchronized (this) {
            if (closed || outstanding >= reader.getMaxImages()) return; // no free buffer: the frame is dropped
            outstanding++;
            queued.add(new FrameImage(this, reader.getImageFormat(), reader.getWidth(), reader.getHeight(), timestamp, frame));
        }
        ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(Object.class, new WeakReference<>(reader)));
    }

    /** An image that an ImageWriter queues on the reader's surface (HostImageWriter): its pixels, not the scene. */
    boolean deliverPixels(long timestamp, ByteBuffer data, Runnable onRelease) {
        synchronized (this) {
            if (closed || outstanding >= reader.getMaxImages()) return false;
            outstanding++;
            queued.add(new FrameImage(this, reader.getImageFormat(), reader.getWidth(), reader.getHeight(), timestamp, data, onRelease));
        }
        ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(Object.class, new WeakReference<>(reader)));
        return true;
    }

    synchronized void release(FrameImage image) {
        queued.remove(image);
        outstanding--;
    }

    /** One frame of the scene in the reader's format. */
    static final class FrameImage extends Image {
        private final HostImageReader owner;
        private final int format, width, height;
        private final long timestamp;
        private Plane[] planes;
        private boolean released;
        private ByteBuffer data; // the whole pixel memory, shared with the image's HardwareBuffer
        private Runnable onRelease;
        private long bufferId;

        FrameImage(HostImageReader owner, int format, int width, int height, long timestamp, long frame) {
            this.owner = owner;
            this.format = format;
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
            mIsImageValid = true; // Image's own checks (getCropRect, ...) see an open image until close
            switch (format) {
                case ImageFormat.JPEG:
                    planes = new Plane[] {new FramePlane(ByteBuffer.wrap(HostFrames.jpeg(width, height, frame)), 0, 0)};
                    break;
                case ImageFormat.YUV_420_888:
                case ImageFormat.NV21: {
                    byte[] nv21 = HostFrames.nv21(width, height, frame);
                    int y = width * height;
                    ByteBuffer all = ByteBuffer.wrap(nv21);
                    planes = new Plane[] {
                            new FramePlane(slice(all, 0, y), width, 1),
                            new FramePlane(slice(all, y + 1, nv21.length - y - 1), width, 2),
                            new FramePlane(slice(all, y, nv21.length - y - 1), width, 2)};
                    break;
                }
                case ImageFormat.RAW_SENSOR:
                    planes = new Plane[] {new FramePlane(ByteBuffer.wrap(HostFrames.raw16(width, height, frame)), width * 2, 2)};
                    break;
                case ImageFormat.PRIVATE:
                    planes = new Plane[0];
                    break;
                default:
                    planes = new Plane[] {new FramePlane(slice(ByteBuffer.wrap(HostFrames.nv21(width, height, frame)), 0,
                            width * height), width, 1)};
            }
        }

        FrameImage(HostImageReader owner, int format, int width, int height, long timestamp, ByteBuffer data, Runnable onRelease) {
            this.owner = owner;
            this.format = format;
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
            this.data = data;
            this.onRelease = onRelease;
            mIsImageValid = true;
            planes = HostHardwareBuffer.planes(format, width, height, data);
        }

        private static ByteBuffer slice(ByteBuffer all, int from, int length) {
            ByteBuffer b = all.duplicate();
            b.position(from);
            b.limit(from + length);
            return b.slice();
        }

        @Override public int getFormat() { return format; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestamp; }
        /**
         * Fixed at 0 in this stub, while the platform's reader images report the transform and
         * scaling mode their buffer was queued with.
         */
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }

        @Override
        public Plane[] getPlanes() {
            if (released) throw new IllegalStateException("Image is already closed");
            return planes;
        }

        @Override
        public synchronized android.hardware.HardwareBuffer getHardwareBuffer() {
            throwISEIfImageIsInvalid();
            if (bufferId == 0) {
                if (data == null) data = planes.length == 0 ? ByteBuffer.allocate(HostHardwareBuffer.byteSize(format, width, height))
                        : ByteBuffer.wrap(planes[0].getBuffer().array());
                bufferId = HostHardwareBuffer.share(width, height, format, 0, data);
            }
            return HostHardwareBuffer.buffer(bufferId);
        }

        /** A frame's buffer can go on to an ImageWriter (queueInputImage attaches it), as a detached reader image. */
        @Override
        public boolean isAttachable() {
            return !released;
        }

        @Override
        public void close() {
            if (released) return;
            released = true;
            mIsImageValid = false;
            owner.release(this);
            if (bufferId != 0) HostHardwareBuffer.release(bufferId);
            if (onRelease != null) onRelease.run();
        }
    }

    static final class FramePlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride, pixelStride;

        FramePlane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return pixelStride; }
        @Override public ByteBuffer getBuffer() { return buffer; }
    }
}

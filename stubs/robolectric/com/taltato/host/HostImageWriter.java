/*
 * Host stand-in: android.media.ImageWriter's native side (the device's buffer queue is not rebuilt); the
 * platform's Java ImageWriter runs as it is. A dequeued image gets a buffer of host memory of the writer's
 * format and size (HostHardwareBuffer layouts), with planes and a HardwareBuffer over those same bytes; a queued
 * image's pixels reach the ImageReader behind the writer's surface (HostImageReader) as an image of that reader,
 * and when the reader's image is closed the writer hears onImageReleased, as from the device. Other surfaces
 * take the buffer and release it at once; a SurfaceTexture's then hears onFrameAvailable, and its frame is the
 * preview that the launcher's shot shows (HostFrames.previewWritten).
 */
package com.taltato.host;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageWriter;
import android.view.Surface;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(ImageWriter.class)
public class HostImageWriter {
    private static final String IMAGE = "android.media.ImageWriter$WriterSurfaceImage";

    @RealObject private ImageWriter writer;
    private Object weakSelf;
    private Surface surface;

    @Implementation
    protected long nativeInit(Object weakSelf, Surface surface, int maxImages, int width, int height,
            boolean useSurfaceImageFormatInfo, int hardwareBufferFormat, int dataSpace, long usage) {
        this.weakSelf = weakSelf;
        this.surface = surface;
        HostImageReader reader = HostImageReader.forSurface(surface);
        int format;
        if (useSurfaceImageFormatInfo) {
            format = reader != null ? reader.format() : ImageFormat.PRIVATE;
        } else {
            format = ReflectionHelpers.callStaticMethod(ImageWriter.class.getClassLoader(), "android.media.PublicFormatUtils",
                    "getPublicFormat", ClassParameter.from(int.class, hardwareBufferFormat), ClassParameter.from(int.class, dataSpace));
        }
        ReflectionHelpers.setField(writer, "mWriterFormat", format);
        return System.identityHashCode(this);
    }

    @Implementation
    protected void nativeClose(long nativeCtx) {
        surface = null;
    }

    @Implementation
    protected void nativeDequeueInputImage(long nativeCtx, Image image) {
        int w = writer.getWidth(), h = writer.getHeight(), format = writer.getFormat();
        ByteBuffer data = ByteBuffer.allocate(HostHardwareBuffer.byteSize(format, w, h));
        long id = HostHardwareBuffer.share(w, h, format, writer.getUsage(), data);
        ReflectionHelpers.setField(image, "mNativeBuffer", id);
    }

    @Implementation
    protected void cancelImage(long nativeCtx, Image image) {
        HostHardwareBuffer.release(ReflectionHelpers.getField(image, "mNativeBuffer"));
        ReflectionHelpers.setField(image, "mNativeBuffer", 0L);
    }

    @Implementation
    protected void nativeQueueInputImage(long nativeCtx, Image image, long timestampNs, int dataSpace,
            int left, int top, int right, int bottom, int transform, int scalingMode) {
        long id = ReflectionHelpers.getField(image, "mNativeBuffer");
        ByteBuffer data = HostHardwareBuffer.data(id);
        HostHardwareBuffer.release(id);
        ReflectionHelpers.setField(image, "mNativeBuffer", 0L);
        HostImageReader reader = surface == null ? null : HostImageReader.forSurface(surface);
        if (reader == null || data == null || !reader.deliverPixels(timestampNs, data, this::released)) {
            toTexture(timestampNs);
            released();
        }
    }

    /** An image another producer gave (an ImageReader's, detached): its buffer's pixels go on as a queued image's. */
    @Implementation
    protected int nativeAttachAndQueueGraphicBuffer(long nativeCtx, android.graphics.GraphicBuffer buffer, int format,
            long timestampNs, int dataSpace, int left, int top, int right, int bottom, int transform, int scalingMode) {
        ByteBuffer data = buffer == null ? null : HostHardwareBuffer.data((long) ReflectionHelpers.getField(buffer, "mNativeObject"));
        HostImageReader reader = surface == null ? null : HostImageReader.forSurface(surface);
        if (reader == null || data == null || !reader.deliverPixels(timestampNs, data, this::released)) {
            toTexture(timestampNs);
            released();
        }
        return 0;
    }

    /** A SurfaceTexture behind the surface (a preview the app draws itself) hears of the new frame. */
    private void toTexture(long timestampNs) {
        HostSurfaceTexture texture = surface == null ? null : HostSurfaceTexture.forSurface(surface);
        if (texture != null) {
            HostFrames.previewWritten();
            texture.deliver(timestampNs);
        }
    }

    /** The consumer gave the buffer back. */
    private void released() {
        ReflectionHelpers.callStaticMethod(ImageWriter.class, "postEventFromNative",
                ClassParameter.from(Object.class, weakSelf));
    }

    /** The writer's images: their buffer's size, format, planes and HardwareBuffer. */
    @Implements(className = IMAGE)
    public static class WriterImage {
        @RealObject private Image image;

        private HostHardwareBuffer.Buffer buffer() {
            long id = ReflectionHelpers.getField(image, "mNativeBuffer");
            return HostHardwareBuffer.bufferState(id);
        }

        @Implementation
        protected int nativeGetWidth() {
            return buffer().width;
        }

        @Implementation
        protected int nativeGetHeight() {
            return buffer().height;
        }

        @Implementation
        protected int nativeGetFormat(int dataSpace) {
            return buffer().format;
        }

        @Implementation
        protected android.hardware.HardwareBuffer nativeGetHardwareBuffer() {
            return HostHardwareBuffer.buffer(buffer().id);
        }

        @Implementation
        protected void nativeSetFenceFd(int fenceFd) {}

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int writerFormat) throws ReflectiveOperationException {
            HostHardwareBuffer.Buffer b = buffer();
            Image.Plane[] planes = HostHardwareBuffer.planes(b.format, b.width, b.height, b.data);
            Class<?> planeClass = Class.forName(IMAGE + "$SurfacePlane", false, image.getClass().getClassLoader());
            Constructor<?> make = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            make.setAccessible(true);
            Object result = Array.newInstance(planeClass, planes.length);
            for (int i = 0; i < planes.length; i++) {
                Array.set(result, i, make.newInstance(image, planes[i].getRowStride(), planes[i].getPixelStride(),
                        planes[i].getBuffer()));
            }
            return result;
        }
    }
}

/*
 * Host stand-in: the device's codec input surfaces. MediaCodec.createPersistentInputSurface() gives a
 * PersistentSurface object (the kind MediaRecorder.setInputSurface accepts) over a buffer queue of its own
 * (a SurfaceTexture, so the camera stand-ins size and feed it like any output); HostMediaRecorder sizes it
 * to the video size at prepare(). The frames sent to it are not encoded. A codec's own input surface
 * (createInputSurface) is a Surface over a SurfaceTexture; each frame swapped onto it through EGL (HostEgl14)
 * becomes one output buffer of that presentation time (its pixels are not encoded: the sample holds the time;
 * key frames as the configured KEY_I_FRAME_INTERVAL gives them),
 * after INFO_OUTPUT_FORMAT_CHANGED, and signalEndOfInputStream() ends the stream with an empty
 * END_OF_STREAM buffer. All else stays with Robolectric's own MediaCodec shadow.
 */
package com.taltato.host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import java.util.Collections;
import java.util.Map;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.WeakHashMap;

@Implements(MediaCodec.class)
public class HostMediaCodec extends ShadowMediaCodec {
    private static final Map<Surface, SurfaceTexture> QUEUES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Surface, HostMediaCodec> INPUTS = Collections.synchronizedMap(new WeakHashMap<>());
    private final LinkedBlockingDeque<MediaCodec.BufferInfo> encoded = new LinkedBlockingDeque<>();
    private final ByteBuffer sample = ByteBuffer.allocateDirect(Long.BYTES);
    private boolean surfaceInput;
    private boolean formatReported;
    private long lastPresentationUs;
    private int frames;

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(false));
        surfaceInput = true;
        INPUTS.put(surface, this);
        return surface;
    }

    /** A frame was swapped onto a window: if it is a codec's input surface, the codec encodes it. */
    static void frameRendered(Object window, long presentationNanos) {
        HostMediaCodec codec = window instanceof Surface ? INPUTS.get(window) : null;
        if (codec != null) {
            codec.lastPresentationUs = presentationNanos / 1000;
            codec.queueOutput(Long.BYTES, codec.lastPresentationUs,
                    codec.keyFrame(codec.frames++) ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        }
    }

    /** The first frame is a key frame, then one each KEY_I_FRAME_INTERVAL seconds at the configured rate (0: all, negative: none). */
    private boolean keyFrame(int frame) {
        MediaFormat format = getInputFormat();
        if (frame == 0) return true;
        if (format == null || !format.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)) return false;
        float seconds = format.getNumber(MediaFormat.KEY_I_FRAME_INTERVAL).floatValue();
        int rate = format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format.getNumber(MediaFormat.KEY_FRAME_RATE).intValue() : 30;
        return seconds >= 0 && frame % Math.max(1, Math.round(seconds * rate)) == 0;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        if (!surfaceInput) throw new IllegalStateException("no input surface");
        queueOutput(0, lastPresentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    private void queueOutput(int size, long presentationUs, int flags) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, size, presentationUs, flags);
        encoded.add(info);
    }

    @Implementation
    @Override
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        if (!surfaceInput) return super.native_dequeueOutputBuffer(info, timeoutUs);
        MediaCodec.BufferInfo next;
        try {
            next = encoded.pollFirst(Math.max(0, timeoutUs), TimeUnit.MICROSECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            next = null;
        }
        if (next == null) return MediaCodec.INFO_TRY_AGAIN_LATER;
        if (!formatReported) {
            encoded.addFirst(next);
            formatReported = true;
            return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
        }
        info.set(next.offset, next.size, next.presentationTimeUs, next.flags);
        sample.clear();
        sample.putLong(0, next.presentationTimeUs);
        sample.limit(next.size);
        return 0;
    }

    @Implementation
    @Override
    protected ByteBuffer getBuffer(boolean input, int index) {
        return surfaceInput && !input ? sample : super.getBuffer(input, index);
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, boolean render) {
        if (!surfaceInput) super.releaseOutputBuffer(index, render);
    }

    @Implementation
    protected static Surface createPersistentInputSurface() {
        try {
            Surface surface = (Surface) ReflectionHelpers.callConstructor(
                    Class.forName("android.media.MediaCodec$PersistentSurface"));
            SurfaceTexture queue = new SurfaceTexture(false);
            ReflectionHelpers.setField(surface, "mName", queue.toString());
            QUEUES.put(surface, queue);
            return surface;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The buffer queue behind a persistent input surface, or null for another surface. */
    static SurfaceTexture queueOf(Surface surface) {
        return QUEUES.get(surface);
    }
}

/*
 * Host stand-in: the device's codec input surfaces. MediaCodec.createPersistentInputSurface() gives a
 * PersistentSurface object (the kind MediaRecorder.setInputSurface accepts) over a buffer queue of its own
 * (a SurfaceTexture, so the camera stand-ins size and feed it like any output); HostMediaRecorder sizes it
 * to the video size at prepare(). The frames sent to it are not encoded. All else stays with Robolectric's own MediaCodec shadow.
 */
package com.taltato.host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(MediaCodec.class)
public class HostMediaCodec extends ShadowMediaCodec {
    private static final Map<Surface, SurfaceTexture> QUEUES = Collections.synchronizedMap(new WeakHashMap<>());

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

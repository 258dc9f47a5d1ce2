/*
 * Host stand-in: the EGL extensions of android.opengl.EGLExt (no GPU). eglPresentationTimeANDROID keeps the
 * time set for a surface's next frame, which HostEgl14 hands on with the swap.
 */
package com.taltato.host;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EGLExt.class)
public class HostEglExt {
    private static final Map<Long, Long> TIMES = new ConcurrentHashMap<>();

    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long time) {
        TIMES.put(surface.getNativeHandle(), time);
        return true;
    }

    /** The presentation time set for the surface's next frame, or null. */
    static Long presentationTime(EGLSurface surface) {
        return TIMES.get(surface.getNativeHandle());
    }
}

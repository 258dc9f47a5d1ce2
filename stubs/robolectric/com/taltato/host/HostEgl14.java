/*
 * Host stand-in: EGL 1.4 (android.opengl.EGL14) without a GPU (a renderer is not rebuilt). Robolectric's EGL14
 * shadow makes displays, configs, contexts and surfaces with handles; this makes the remaining calls the app
 * makes (destroy, terminate, release, query) succeed as well. Each window surface gets a handle of its own and
 * remembers its window; a swap on a codec's input surface hands the frame to that codec (HostMediaCodec) at the
 * presentation time set through EGLExt (HostEglExt), else at the current time.
 */
package com.taltato.host;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(EGL14.class)
public class HostEgl14 extends ShadowEGL14 {
    private static final AtomicLong HANDLES = new AtomicLong(0x10000);
    private static final Map<Long, Object> WINDOWS = new ConcurrentHashMap<>();

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, android.opengl.EGLConfig config, Object window, int[] attribs, int offset) {
        long handle = HANDLES.getAndIncrement();
        WINDOWS.put(handle, window);
        return ReflectionHelpers.callConstructor(EGLSurface.class, ClassParameter.from(long.class, handle));
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        Object window = WINDOWS.get(surface.getNativeHandle());
        if (window != null) {
            Long time = HostEglExt.presentationTime(surface);
            HostMediaCodec.frameRendered(window, time != null ? time : System.nanoTime());
        }
        return true;
    }

    @Implementation
    protected static boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        WINDOWS.remove(surface.getNativeHandle());
        return true;
    }

    @Implementation
    protected static boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    @Implementation
    protected static boolean eglReleaseThread() {
        return true;
    }

    @Implementation
    protected static boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value, int offset) {
        value[offset] = attribute == EGL14.EGL_WIDTH || attribute == EGL14.EGL_HEIGHT ? 1 : 0;
        return true;
    }
}

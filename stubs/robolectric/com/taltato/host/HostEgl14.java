/*
 * Host stand-in: EGL 1.4 (android.opengl.EGL14) without a GPU (a renderer is not rebuilt). Robolectric's EGL14
 * shadow makes displays, configs, contexts and surfaces with handles; this makes the remaining calls the app
 * makes (destroy, terminate, release, query) succeed as well.
 */
package com.taltato.host;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

@Implements(EGL14.class)
public class HostEgl14 extends ShadowEGL14 {
    @Implementation
    protected static boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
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

/*
 * Host stand-in: EGL 1.0 (javax.microedition.khronos.egl through com.google.android.gles_jni.EGLImpl) without a
 * GPU (a renderer is not rebuilt). Displays, configs, contexts and surfaces get fresh non-zero handles, the one
 * config answers the attributes it was chosen with (8-8-8-8, no depth or stencil, or what the chooser asked),
 * eglMakeCurrent records the thread's current objects, eglQuerySurface gives the window's size and every call
 * succeeds (EGL_SUCCESS), so that GLSurfaceView's GL thread and its renderer run their code.
 */
package com.taltato.host;

import android.view.SurfaceView;
import com.google.android.gles_jni.EGLImpl;
import com.google.android.gles_jni.EGLSurfaceImpl;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * EGLImpl's native calls are answered from handle counters and static maps instead of a driver, so
 * no pixels lie behind any handle. The attributes last passed to eglChooseConfig are held in one
 * static field that answers for every config of every display, where EGL keeps values for each
 * config.
 */
@Implements(EGLImpl.class)
public class HostEgl {
    private static final AtomicLong HANDLES = new AtomicLong(1);
    private static final Map<Long, int[]> SURFACE_SIZES = new HashMap<>();
    private static volatile int[] chosen;
    private static final ThreadLocal<long[]> CURRENT = ThreadLocal.withInitial(() -> new long[4]);

    private static long handle(Object eglObject, String field) {
        // The EGL_NO_* objects are of no Impl class: handle 0.
        return eglObject == null || !eglObject.getClass().getName().startsWith("com.google.android.gles_jni.")
                ? 0 : (Long) ReflectionHelpers.getField(eglObject, field);
    }

    @Implementation
    protected static void _nativeClassInit() {}

    @Implementation
    protected long _eglGetDisplay(Object nativeDisplay) {
        return 1;
    }

    @Implementation
    protected boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        if (majorMinor != null && majorMinor.length >= 2) {
            majorMinor[0] = 1;
            majorMinor[1] = 4;
        }
        return true;
    }

    @Implementation
    protected boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] numConfig) {
        if (configs != null && size > 0) {
            Class<? extends EGLConfig> impl = ReflectionHelpers.loadClass(
                    EGLImpl.class.getClassLoader(), "com.google.android.gles_jni.EGLConfigImpl").asSubclass(EGLConfig.class);
            configs[0] = ReflectionHelpers.callConstructor(impl,
                    ReflectionHelpers.ClassParameter.from(long.class, HANDLES.getAndIncrement()));
        }
        // Always reports exactly one config, whatever the attributes ask, where EGL counts only
        // the configs that match.
        if (numConfig != null) numConfig[0] = 1;
        chosen = attribs;
        return true;
    }

    @Implementation
    protected boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        int[] asked = chosen;
        int answer = attribute == EGL10.EGL_RED_SIZE || attribute == EGL10.EGL_GREEN_SIZE
                || attribute == EGL10.EGL_BLUE_SIZE || attribute == EGL10.EGL_ALPHA_SIZE ? 8 : 0;
        // Echoes what the last chooser asked: EGL_DEPTH_SIZE 16 in the request gives 16 here,
        // where EGL gives the chosen config's own value.
        for (int i = 0; asked != null && i + 1 < asked.length && asked[i] != EGL10.EGL_NONE; i += 2) {
            if (asked[i] == attribute) answer = asked[i + 1];
        }
        value[0] = answer;
        return true;
    }

    @Implementation
    protected long _eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) {
        return HANDLES.getAndIncrement();
    }

    /** A window surface for a Surface, SurfaceView, SurfaceHolder or SurfaceTexture, sized as its view. */
    @Implementation
    protected EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) {
        long h = HANDLES.getAndIncrement();
        int[] size = HostSurfaceView.sizeOf(window instanceof SurfaceView ? ((SurfaceView) window).getHolder() : window);
        synchronized (SURFACE_SIZES) {
            SURFACE_SIZES.put(h, size != null ? size : new int[] {1, 1});
        }
        return new EGLSurfaceImpl(h);
    }

    @Implementation
    protected long _eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) {
        long h = HANDLES.getAndIncrement();
        int[] size = {1, 1};
        for (int i = 0; attribs != null && i + 1 < attribs.length && attribs[i] != EGL10.EGL_NONE; i += 2) {
            if (attribs[i] == EGL10.EGL_WIDTH) size[0] = attribs[i + 1];
            if (attribs[i] == EGL10.EGL_HEIGHT) size[1] = attribs[i + 1];
        }
        synchronized (SURFACE_SIZES) {
            SURFACE_SIZES.put(h, size);
        }
        return h;
    }

    @Implementation
    protected boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        int[] size;
        synchronized (SURFACE_SIZES) {
            size = SURFACE_SIZES.get(handle(surface, "mEGLSurface"));
        }
        if (size == null) return false;
        // Any attribute other than width or height reads 0 here, unlike EGL, which answers each
        // surface attribute.
        value[0] = attribute == EGL10.EGL_WIDTH ? size[0] : attribute == EGL10.EGL_HEIGHT ? size[1] : 0;
        return true;
    }

    @Implementation
    protected boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        // Gives version 2 for every context, whatever client version its attributes asked for.
        value[0] = attribute == 0x3098 /* EGL_CONTEXT_CLIENT_VERSION */ ? 2 : 0;
        return true;
    }

    @Implementation
    protected boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        long[] c = CURRENT.get();
        c[0] = handle(context, "mEGLContext");
        c[1] = handle(display, "mEGLDisplay");
        c[2] = handle(draw, "mEGLSurface");
        c[3] = handle(read, "mEGLSurface");
        return true;
    }

    @Implementation
    protected long _eglGetCurrentContext() {
        return CURRENT.get()[0];
    }

    @Implementation
    protected long _eglGetCurrentDisplay() {
        return CURRENT.get()[1];
    }

    @Implementation
    protected long _eglGetCurrentSurface(int readdraw) {
        return CURRENT.get()[readdraw == EGL10.EGL_READ ? 3 : 2];
    }

    @Implementation
    protected boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        synchronized (SURFACE_SIZES) {
            SURFACE_SIZES.remove(handle(surface, "mEGLSurface"));
        }
        return true;
    }

    @Implementation
    protected boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    @Implementation
    protected boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Implementation
    protected boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    @Implementation
    protected boolean eglReleaseThread() {
        CURRENT.remove();
        return true;
    }

    @Implementation
    protected boolean eglWaitGL() {
        return true;
    }

    @Implementation
    protected int eglGetError() {
        return EGL10.EGL_SUCCESS;
    }

    @Implementation
    protected String eglQueryString(EGLDisplay display, int name) {
        return name == EGL10.EGL_EXTENSIONS ? "" : "1.4 host";
    }
}

/*
 * Host stand-in: the start of GLSurfaceView's EGL helper on the host. EGLContext.getEGL(), which the helper
 * calls, lives in javax.microedition.khronos, a package that Robolectric loads outside its sandbox, so its EGL
 * object would be a framework EGLImpl without native code; this start does the same steps on the sandbox's
 * EGLImpl (HostEgl): display, initialize, the view's config chooser and context factory. createGL takes the GL
 * of the context's own class (see the host's javax.microedition.khronos.egl.EGLContext).
 */
package com.taltato.host;

import android.opengl.GLSurfaceView;
import com.google.android.gles_jni.EGLContextImpl;
import com.google.android.gles_jni.EGLImpl;
import java.lang.ref.WeakReference;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.opengl.GLSurfaceView$EglHelper")
public class HostEglHelper {
    @RealObject private Object helper;

    @Implementation
    protected void start() {
        EGL10 egl = new EGLImpl();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (display == EGL10.EGL_NO_DISPLAY || !egl.eglInitialize(display, new int[2])) {
            throw new RuntimeException("eglInitialize failed");
        }
        WeakReference<GLSurfaceView> ref = ReflectionHelpers.getField(helper, "mGLSurfaceViewWeakRef");
        GLSurfaceView view = ref.get();
        EGLConfig config = null;
        EGLContext context = null;
        if (view != null) {
            GLSurfaceView.EGLConfigChooser chooser = ReflectionHelpers.getField(view, "mEGLConfigChooser");
            GLSurfaceView.EGLContextFactory factory = ReflectionHelpers.getField(view, "mEGLContextFactory");
            config = chooser.chooseConfig(egl, display);
            context = factory.createContext(egl, display, config);
        }
        if (context == null || context == EGL10.EGL_NO_CONTEXT) throw new RuntimeException("createContext failed");
        ReflectionHelpers.setField(helper, "mEgl", egl);
        ReflectionHelpers.setField(helper, "mEglDisplay", display);
        ReflectionHelpers.setField(helper, "mEglConfig", config);
        ReflectionHelpers.setField(helper, "mEglContext", context);
        ReflectionHelpers.setField(helper, "mEglSurface", null);
    }

    @Implementation
    protected GL createGL() {
        EGLContextImpl context = ReflectionHelpers.getField(helper, "mEglContext");
        WeakReference<GLSurfaceView> ref = ReflectionHelpers.getField(helper, "mGLSurfaceViewWeakRef");
        GLSurfaceView view = ref.get();
        GLSurfaceView.GLWrapper wrapper = view == null ? null : ReflectionHelpers.getField(view, "mGLWrapper");
        return wrapper != null ? wrapper.wrap(context.getGL()) : context.getGL();
    }
}

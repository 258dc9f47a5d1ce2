/*
 * Host stand-in: the window system's part of a GLSurfaceView (no compositor is rebuilt): the surface callbacks
 * of HostSurfaceView for GLSurfaceView (whose Robolectric shadow gives none), and, between tests, the end of
 * each GL thread that was started.
 */
package com.taltato.host;

import android.opengl.GLSurfaceView;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(GLSurfaceView.class)
public class HostGLSurfaceView extends HostSurfaceView {
    private static final List<WeakReference<GLSurfaceView>> VIEWS = new ArrayList<>();

    @RealObject private GLSurfaceView glView;

    @Override
    void onSurfaceCreated() {
        synchronized (VIEWS) {
            VIEWS.add(new WeakReference<>(glView));
        }
    }

    @Resetter
    public static void reset() {
        List<WeakReference<GLSurfaceView>> views;
        synchronized (VIEWS) {
            views = new ArrayList<>(VIEWS);
            VIEWS.clear();
        }
        for (WeakReference<GLSurfaceView> ref : views) {
            GLSurfaceView v = ref.get();
            Object thread = v == null ? null : ReflectionHelpers.getField(v, "mGLThread");
            if (thread != null) ReflectionHelpers.callInstanceMethod(thread, "requestExitAndWait");
        }
    }
}

/*
 * Host stand-in: the window system's part of a SurfaceView (no compositor is rebuilt). Robolectric's SurfaceView
 * never gets a surface; this shadow gives it one as the system does: once the attached view is laid out with a
 * size, its holder's callbacks get surfaceCreated and surfaceChanged (again on each new size), and
 * surfaceDestroyed when it leaves the window. GLSurfaceView's GL thread starts rendering from there.
 */
package com.taltato.host;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {
    private static final Map<SurfaceHolder, int[]> SIZES = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject private SurfaceView view;
    private boolean created, hooked;
    private int width, height;
    private final ViewTreeObserver.OnGlobalLayoutListener layout = this::onLayout;

    /** The size of the surface behind a holder, for EGL's window surfaces. */
    static int[] sizeOf(Object holder) {
        return SIZES.get(holder);
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!hooked) {
            hooked = true;
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) {}

                @Override
                public void onViewDetachedFromWindow(View v) {
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(layout);
                    destroy();
                }
            });
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(layout);
        view.post(this::onLayout);
    }

    private void onLayout() {
        int w = view.getWidth(), h = view.getHeight();
        if (!view.isAttachedToWindow() || w == 0 || h == 0) return;
        FakeSurfaceHolder holder = getFakeSurfaceHolder();
        SIZES.put(holder, new int[] {w, h});
        if (!created) {
            created = true;
            onSurfaceCreated();
            for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) cb.surfaceCreated(holder);
        }
        if (w != width || h != height) {
            width = w;
            height = h;
            holder.emitSurfaceChanged(PixelFormat.RGBX_8888, w, h);
        }
    }

    /** The surface was given to the view. */
    void onSurfaceCreated() {}

    private void destroy() {
        if (!created) return;
        created = false;
        width = height = 0;
        FakeSurfaceHolder holder = getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) cb.surfaceDestroyed(holder);
    }
}

package com.taltato.camera.ui;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

/**
 * The GLSurfaceView the camera preview draws on. It adds {@link #stopEglSurfaceLocked()}, which
 * drops the EGL window surface so that the window surface factory makes a new one (for instance
 * with other colour-space attributes) while the EGL context is kept.
 */
public class MyGLSurfaceView extends GLSurfaceView {
    private int mSurfaceFormat;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private boolean mHasSurface;

    public MyGLSurfaceView(Context context) {
        super(context);
    }

    public MyGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        super.surfaceCreated(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        mSurfaceFormat = format;
        mSurfaceWidth = w;
        mSurfaceHeight = h;
        super.surfaceChanged(holder, format, w, h);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
        super.surfaceDestroyed(holder);
    }

    /**
     * Called on the GL thread. The window surface is released and made again from the UI thread,
     * where the GL thread is waited for: the GL thread destroys the EGL surface through the
     * factory, then creates a new one for the same window; the context is preserved.
     */
    protected void stopEglSurfaceLocked() {
        post(() -> {
            if (!mHasSurface) {
                return;
            }
            SurfaceHolder holder = getHolder();
            super.surfaceDestroyed(holder);
            super.surfaceCreated(holder);
            super.surfaceChanged(holder, mSurfaceFormat, mSurfaceWidth, mSurfaceHeight);
        });
    }
}

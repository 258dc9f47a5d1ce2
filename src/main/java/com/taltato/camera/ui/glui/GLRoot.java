/*
 * Contract of the GL root surface: content pane, render requests, render-thread locking, animation
 * scheduling, display rotation and compensation, and message sending.
 */
package com.taltato.camera.ui.glui;

import android.content.Context;
import android.graphics.Matrix;

import com.taltato.camera.ui.glui.animation.CanvasAnimation;
import com.taltato.common.glcontext.glrender.GLCanvas;

public interface GLRoot {
    void requestLayoutContentPane();

    void registerLaunchedAnimation(CanvasAnimation animation);

    void setContentPane(GLView content);

    void requestRender();

    void requestRenderForced();

    Context getContext();

    void lockRenderThread();

    void unlockRenderThread();

    void postOnAnimation(Runnable runnable);

    void addOnGLIdleListener(OnGLIdleListener listener);

    void setOrientationSource(OrientationSource source);

    int getDisplayRotation();

    int getCompensation();

    Matrix getCompensationMatrix();

    boolean isGlContextWorking();

    /**
     * Takes one int argument more than GLView.onMessage receives.
     */
    boolean sendMessage(int message ,int arg1,int arg2,int arg3,Object obj);

    public static interface OnGLIdleListener {
        /**
         * Called with the canvas and whether a render was requested.
         */
        public boolean onGLIdle(GLCanvas canvas, boolean renderRequested);
    }


}

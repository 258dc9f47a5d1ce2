package com.taltato.camera.ui.glui;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;

/**
 * What the GL preview reports to its owner: the camera texture, the first frame, the render area
 * and the GL animations.
 */
public interface RenderOutputInterface {
    void onFirstFrameAvailable();

    boolean isRequestPreview();

    boolean isUIAccessible();

    void onSurfaceTextureCreated(SurfaceTexture texture);

    void notifyRenderAreaUpdate(Rect rect);

    void notifyGLViewStatus(int viewStatus, int left, int top, int right, Object renderData);

    void onAnimationBlurReady();

    void onAnimationStart(int type);

    void onAnimationEnd(int type);
}

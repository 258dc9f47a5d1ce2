/*
 * Base GLView for layers that draw the camera frame. render asks the preview render for the camera
 * texture and SurfaceTexture and hands both to the subclass draw. It is skipped while an animation
 * has started or when no render is set.
 */
package com.taltato.camera.ui.glui;

import android.content.Context;
import android.graphics.SurfaceTexture;

import com.taltato.common.glcontext.glrender.ExtTexture;
import com.taltato.common.glcontext.glrender.GLCanvas;

public abstract class GLRenderLayer extends GLView {

    /**
     * One 4x4 array is passed to getCameraTexture on every frame, so no matrix is allocated per
     * frame.
     */
    private float[] mTransform = new float[16];

    protected GLRenderLayer(int layer) {
        super(layer);
    }

    protected GLRenderLayer(Context context, int layer) {
        super(context, layer);
    }

    protected GLRenderLayer(Context context, int layer, CameraPreviewRender cameraPreviewRender) {
        super(context, layer, cameraPreviewRender);
    }

    public abstract void draw(ExtTexture cameraTexture, SurfaceTexture textureView, GLCanvas canvas);

    @Override
    public void render(GLCanvas canvas) {
        if (mCameraPreviewRender != null && !mCameraPreviewRender.isAnimStarted()) {
            ExtTexture cameraTexture = mCameraPreviewRender.getCameraTexture(mTransform, false);
            SurfaceTexture textureView = mCameraPreviewRender.getSurfaceTexture();
            draw(cameraTexture, textureView, canvas);
        }
    }

    /**
     * Lets a layer built with a constructor that takes no render get one later, or swap it. render
     * checks for null each frame.
     */
    public void setCameraPreviewRender(CameraPreviewRender cameraPreviewRender) {
        mCameraPreviewRender = cameraPreviewRender;
    }
}

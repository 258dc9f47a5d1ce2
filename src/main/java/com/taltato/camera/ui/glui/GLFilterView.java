/*
 * Abstract GLView that keeps a GLView.Listener for subclasses. mListener stays null until
 * setListener is called.
 */
package com.taltato.camera.ui.glui;

import android.content.Context;

public abstract class GLFilterView extends GLView {

    protected GLView.Listener mListener;

    public GLFilterView(Context context, int layer, CameraPreviewRender cameraPreviewRender) {
        super(context, layer, cameraPreviewRender);
    }

    public void setListener(GLView.Listener listener) {
        mListener = listener;
    }
}

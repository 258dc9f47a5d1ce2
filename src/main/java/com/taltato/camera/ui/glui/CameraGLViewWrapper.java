/*
 * Hosts one CameraGLView, created with id 80 and given the listener, in front of a background in
 * the default background colour. Layout places that view at the wrapper's origin at the wrapper's
 * full size. Overlay lookup and adding or removing layers are forwarded to it, so added layers
 * become its children and receive its render-area updates. The lifecycle overrides call the base
 * class first and then log.
 */
package com.taltato.camera.ui.glui;

import android.content.Context;
import android.util.Log;

import com.taltato.camera.R;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;

public class CameraGLViewWrapper extends GLView {
    private static final String TAG = "CameraGLViewWrapper";

    private final CameraGLView mCameraGLView;

    public CameraGLViewWrapper(int id, Context context, GLView.Listener listener,
                               CameraPreviewRender renderer) {
        super(context, id, renderer);
        float[] bkColor = ContextUtil.intColorToFloatARGBArray(context.getResources().getColor(
                R.color.default_background, null));
        mCameraGLView = new CameraGLView(context, 80, renderer);

        mCameraGLView.setListener(listener);
        addChild(mCameraGLView);
        setBackgroundColor(bkColor);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (LogUtil.isLoggable(Log.DEBUG)) {
            LogUtil.d(TAG, "onLayout: l=" + left + ",t=" + top + ",r=" + right + ",b=" + bottom);
        }

        if (mCameraGLView != null) {
            // The child's bounds are relative to the wrapper, so only the width right - left and
            // the height bottom - top carry over.
            mCameraGLView.layout(0, 0, right - left, bottom - top);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause: ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy: ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume: ");
    }

    public GLView geGLView(int type) {
        return mCameraGLView.geGLView(type);
    }

    public void addLayer(GLRenderLayer layer) {
        mCameraGLView.addChild(layer);
    }

    public void removeLayer(GLRenderLayer layer) {
        mCameraGLView.removeChild(layer);
    }
}

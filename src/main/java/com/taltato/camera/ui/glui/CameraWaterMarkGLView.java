/*
 * Draws a fixed watermark image from app resources over the camera preview on the GL canvas. init
 * decodes the bitmap once, wraps it as a BitmapTexture and allocates a RawTexture 10% larger as an
 * offscreen target. Each render pass draws the bitmap into that target and then draws the target
 * at the left and top margins. setPreviewRect must run before rendering for the top margin to
 * include the preview offset; until then mMarginTop is 0. onDestroy releases both textures and the
 * bitmap, and a message toggles visibility.
 */
package com.taltato.camera.ui.glui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.opengl.GLES20;

import com.taltato.camera.R;
import com.taltato.common.glcontext.glrender.BitmapTexture;
import com.taltato.common.glcontext.glrender.GLCanvas;
import com.taltato.common.glcontext.glrender.RawTexture;
import com.taltato.common.utils.LogUtil;

public class CameraWaterMarkGLView extends GLView {
    private static final String TAG = "CameraWaterMarkView";
    private Bitmap mWaterMarkBitmap;
    private RawTexture mRawTexture;
    private BitmapTexture mBitmapTexture;

    private int mMarginLeft;
    private int mMarginTop;
    private int mMarginDefaultTop;
    private int mWaterMarkWidth;
    private int mWaterMarkHeight;

    CameraWaterMarkGLView(Context context, int layer, CameraPreviewRender cameraPreviewRender) {
        super(context, layer, cameraPreviewRender);
        mContext = context;
        init();
    }

    private void init() {
        mWaterMarkBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.water_mark_odm_demo);
        mWaterMarkWidth = mWaterMarkBitmap.getWidth();
        mWaterMarkHeight = mWaterMarkBitmap.getHeight();
        // Sizes are 1.1 times the bitmap, truncated to int. For example, a 200x50 bitmap gives a
        // 220x55 target, so the bitmap drawn at 0,0 at its own size fits with spare room to the
        // right and below.
        mRawTexture = new RawTexture((int) (mWaterMarkWidth * 1.1), (int) (mWaterMarkHeight * 1.1), false);
        mBitmapTexture = new BitmapTexture(mWaterMarkBitmap);
        mMarginLeft = mContext.getResources().getDimensionPixelSize(R.dimen.water_mark_odm_demo_margin_left);
        mMarginDefaultTop = mContext.getResources().getDimensionPixelSize(R.dimen.water_mark_odm_demo_margin_top);
    }


    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy: ");
        if (mBitmapTexture != null) {
            mBitmapTexture.recycle();
            mBitmapTexture = null;
        }
        if (mRawTexture != null) {
            mRawTexture.recycle();
            mRawTexture = null;
        }
        if (mWaterMarkBitmap != null) {
            mWaterMarkBitmap.recycle();
            mWaterMarkBitmap = null;
        }
    }

    @Override
    public void setPreviewRect(Rect previewRect) {
        // The top margin is recomputed from the default on every call. For example, a default of
        // 40 px and a preview top of 120 place the watermark at y 160.
        mMarginTop = mMarginDefaultTop + previewRect.top;
    }

    @Override
    public void render(GLCanvas canvas) {
        // Nothing is drawn for a frame while the camera is switching or no preview render is set.
        if (mCameraPreviewRender != null && !mCameraPreviewRender.isSwitchingCamera()) {
            canvas.beginRenderTarget(mRawTexture);
            // Straight-alpha blending is used only while drawing into the offscreen target.
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            canvas.drawTexture(mBitmapTexture, 0, 0,
                    mWaterMarkWidth, mWaterMarkHeight);
            // The blend mode is set back to ONE, ONE_MINUS_SRC_ALPHA before the target ends, so
            // later canvas draws use that mode.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            canvas.endRenderTarget();
            mRawTexture.draw(canvas, mMarginLeft, mMarginTop);
        }
    }

    @Override
    protected boolean onMessage(int msg, int arg1, int arg2, Object obj) {
        LogUtil.v(TAG, "CMD_SHOW_WATER_MARK_ODM_DEMO_VIEW  arg1 = " + arg1);
        if (msg == 5412) {
            // An arg1 of 1 makes the view VISIBLE, and any other value INVISIBLE. True is returned
            // for every message, not only this one.
            setVisibility(arg1 == 1 ? VISIBLE : INVISIBLE);
        }
        return true;
    }
}

/*
 * Draws a small copy of the camera preview inside a rectangle supplied by message, optionally
 * above a translucent background with a horizontal centre line. Messages carry all the state: one
 * sets the small rectangle and its border paint, one sets the background and its paints, and the
 * show and hide messages toggle visibility. The show message also takes a one-shot callback and a
 * flag for the centre line. render draws nothing until a renderer is present and not switching
 * cameras, a camera texture is available, and both the small rectangle and the preview area are
 * set.
 */
package com.taltato.camera.ui.glui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLES20;

import com.taltato.common.glcontext.glrender.ExtTexture;
import com.taltato.common.glcontext.glrender.GLCanvas;
import com.taltato.common.glcontext.glrender.GLPaint;
import com.taltato.common.utils.LogUtil;

public class CameraPanoGLView extends GLView {
    private static final String TAG = "CameraPanoView";
    /**
     * drawBound draws only while this is true; with false, the border and background outline calls
     * draw nothing.
     */
    private static final boolean DRAW_BOUND_RECT = false;
    private static final int BACKGROUND_COLOR = 0x99000000;
    private static final int SMALL_PREVIEW_BOUND_COLOR = Color.WHITE;
    private static final int SMALL_BACKGROUND_BOUND_COLOR = 0x00FFFFFF;
    private static final int SMALL_BACKGROUND_CENTER_COLOR = 0xFFD71921;

    /**
     * Used as the small preview's border width; at 0 the texture inset in render is zero.
     */
    private int mBoundWidth = 0;

    private Rect mSmallPreviewRect;
    private Rect mPreviewRect;
    private Rect mBackGround;
    private float[] mTransform = new float[16];
    private boolean mShowCenterLine = true;

    private Runnable mOnViewShowCb;

    private GLPaint mGlPaint = new GLPaint();
    private GLPaint mGlBgPaint = new GLPaint();
    private GLPaint mGlBgCenterPaint = new GLPaint();

    public CameraPanoGLView(Context context, int id, CameraPreviewRender renderer) {
        super(context, id, renderer);
    }

    @Override
    public void setPreviewRect(Rect renderArea) {
        mPreviewRect = renderArea;
        updateRatio();
    }

    /**
     * Runs on every preview-area change; if a small rectangle is already set, it passes it back
     * through setSmallPreviewRect, which stores the same object.
     */
    private void updateRatio() {
        if (mSmallPreviewRect != null) {
            setSmallPreviewRect(mSmallPreviewRect);
        }
    }

    public void setSmallPreviewRect(Rect previewRect) {
        if (previewRect == null) {
            return;
        }
        mSmallPreviewRect = previewRect;
    }

    @Override
    public void render(GLCanvas canvas) {
        CameraPreviewRender renderer = mCameraPreviewRender;
        if (renderer == null || renderer.isSwitchingCamera()) {
            return;
        }

        final ExtTexture texture = renderer.getCameraTexture(mTransform);
        if (mSmallPreviewRect == null || texture == null || mPreviewRect == null) {
            return;
        }

        // Source-alpha blending is set only after the early returns, so the reset to GL_ONE,
        // GL_ONE_MINUS_SRC_ALPHA at the end always follows it.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        if(mBackGround != null) {
            canvas.fillRect(mBackGround.left,mBackGround.top,mBackGround.width(),mBackGround.height(),BACKGROUND_COLOR);
            drawBound(canvas, mBackGround, mGlBgPaint);
            if (mShowCenterLine) {
                // The centre line spans the background from mBackGround.left to mBackGround.right.
                canvas.drawLine(mBackGround.left, mBackGround.centerY(), mBackGround.right, mBackGround.centerY(), mGlBgCenterPaint);
            }
        }

        // The texture is inset by the border width on every side: a 300x400 small rect at (100,
        // 200) with width 4 draws at (104, 204) as 292x392.
        canvas.drawTexture(
                texture,
                mTransform,
                (int) (mSmallPreviewRect.left + mGlPaint.getLineWidth()),
                (int) (mSmallPreviewRect.top + mGlPaint.getLineWidth()),
                (int) (mSmallPreviewRect.width() - mGlPaint.getLineWidth() * 2),
                (int) (mSmallPreviewRect.height() - mGlPaint.getLineWidth() * 2));

        drawBound(canvas, mSmallPreviewRect, mGlPaint);
        // The show callback runs after the first frame drawn since the show message and is then
        // cleared, so it fires once per show.
        if(mOnViewShowCb != null) {
            LogUtil.d(TAG,"on pano view show");
            mOnViewShowCb.run();
            mOnViewShowCb = null;
        }
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    private void drawBound(GLCanvas canvas, Rect previewRect, GLPaint paint) {
        if (DRAW_BOUND_RECT) {
            canvas.drawLine(previewRect.left, previewRect.top, previewRect.left, previewRect.bottom, mGlPaint);
            canvas.drawLine(previewRect.right, previewRect.top, previewRect.right, previewRect.bottom, paint);
            canvas.drawLine(previewRect.left, previewRect.top, previewRect.right, previewRect.top, paint);
            canvas.drawLine(previewRect.left, previewRect.bottom, previewRect.right, previewRect.bottom, paint);
        }
    }

    @Override
    protected boolean onMessage(int what, int arg1, int arg2, Object obj) {
        LogUtil.v(TAG, "onMessage =" + what);
        switch (what) {
            case 5407:
                setVisibility(INVISIBLE);
                break;
            case 5406:
                setVisibility(VISIBLE);
                // A null or non-Runnable obj leaves any earlier pending callback in place; an arg1
                // of 0 turns the centre line on and any other value turns it off.
                if(obj instanceof Runnable) {
                    mOnViewShowCb = (Runnable) obj;
                }
                mShowCenterLine = (arg1 == 0);
                break;
            case 5408:
                mGlPaint.setLineWidth(mBoundWidth);
                mGlPaint.setColor(SMALL_PREVIEW_BOUND_COLOR);
                // obj must be a Rect or null; setSmallPreviewRect ignores null, which keeps the
                // previous rectangle.
                setSmallPreviewRect((Rect) obj);
                break;
            case 5411:
                mGlBgPaint.setLineWidth(0);
                mGlBgPaint.setColor(SMALL_BACKGROUND_BOUND_COLOR);
                // A null obj clears the background, so render skips the fill and the centre line.
                mBackGround = (Rect) obj;
                mGlBgCenterPaint.setLineWidth(2);
                mGlBgCenterPaint.setColor(SMALL_BACKGROUND_CENTER_COLOR);
                break;
            default:
                break;
        }
        return true;
    }
}

/*
 * Composites the main and secondary camera streams into an offscreen texture and then draws that
 * texture at the preview area. setPreviewRect must run before render draws anything. It sizes the
 * secondary texture to half the area's width at the area's aspect ratio and allocates the
 * full-size offscreen texture, and render returns early while the secondary texture is null.
 * onMessage switches drawing between this view and the main preview renderer.
 */
package com.taltato.camera.ui.glui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.view.MotionEvent;

import com.taltato.common.glcontext.glrender.ExtTexture;
import com.taltato.common.glcontext.glrender.GLCanvas;
import com.taltato.common.glcontext.glrender.PIPTexture;
import com.taltato.common.glcontext.glrender.RawTexture;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

public class CameraDualView extends GLView {
    private static final String TAG = "CameraDualView";

    /**
     * Both transform arrays are filled by the renderer getters in render on each frame and handed
     * back when the matching texture is drawn.
     */
    private float[] mPipTransform = new float[16];
    private float[] mTransform = new float[16];
    private Rect mPreviewRect = new Rect();

    private int mX = 0;
    private int mY = 0;

    private int mWidth;
    private int mHeiht;
    private int mPipWidth;
    private int mPipHeiht;
    private int mPipX = 0;
    private int mPipY;
    private int mKeepLastOrientation;
    PIPTexture mPIpTexture;
    RectF mPIpRect;
    private RawTexture mSaveTexture;

    public CameraDualView(Context context, int id, CameraPreviewRender renderer) {
        super(context, id, renderer);
        mContext = context;
        mPIpRect = new RectF();
    }

    @Override
    public void setPreviewRect(Rect renderArea) {
        if (renderArea == null) {
            return;
        }
        LogUtil.i(TAG, "render area[" + renderArea.left + "," + renderArea.top + ","
                + renderArea.right + "," + renderArea.bottom + "]");
        final int width = renderArea.width();
        final int height = renderArea.height();
        // Height over width, so a 1080x1440 area gives 1.333.
        float aspectRatio = (float) height / width;

        // Half the width: for 1080x1440 this gives 540, so the secondary box is 540x720. Its x
        // offset of 540 puts it in the right half, and mPipY keeps its initial 0, placing it at
        // the top.
        int pipSize = width / 2;
        mPipWidth = pipSize;
        mWidth = pipSize;
        mPipX = pipSize;

        mPipHeiht = (int) (pipSize * aspectRatio);
        mHeiht = (int) (pipSize * aspectRatio);
        LogUtil.v(TAG, "mWidth=" + mWidth + " mHeiht=" + mHeiht + " mPipY=" + mPipY);

        // The old secondary texture is recycled and replaced on every call, even when the size is
        // unchanged.
        if (mPIpTexture != null) {
            mPIpTexture.recycle();
        }
        mPIpTexture = new PIPTexture(mPipWidth, mPipHeiht, false);

        mPIpRect.set(mPipX, mPipY, mPipX + mPipWidth, mPipY + mPipHeiht);
        LogUtil.v(TAG, "mPIpRect=" + mPIpRect);

        // The offscreen texture is rebuilt only on first use or when the new area differs from the
        // stored one. Rect.equals compares all four edges, so a pure offset change also rebuilds
        // it.
        if (mSaveTexture == null) {
            mSaveTexture = new RawTexture(renderArea.width(), renderArea.height(), true);
        } else if (!mPreviewRect.equals(renderArea)) {
            mSaveTexture.recycle();
            mSaveTexture = new RawTexture(renderArea.width(), renderArea.height(), true);
        }
        mPreviewRect = renderArea;

    }


    @Override
    public void render(GLCanvas canvas) {
        if (mCameraPreviewRender != null) {
            ExtTexture ptex = mCameraPreviewRender.getCameraPIPTexture(mPipTransform);
            ExtTexture tex = mCameraPreviewRender.getCameraTexture(mTransform);

            if (mPIpTexture == null || ptex == null || tex == null) {
                return;
            }

            // Drawing between beginRenderTarget and endRenderTarget goes into mSaveTexture, which
            // is then drawn once at the preview area's top-left corner.
            canvas.beginRenderTarget(mSaveTexture);
            // With the flag on, the main stream fills the mWidth x mHeiht box at the origin and
            // the secondary box sits beside it; otherwise the main stream covers the whole area.
            if (isShowMonoView()) {
                canvas.drawTexture(tex, mTransform, mX, mY, mWidth, mHeiht);
            } else {
                canvas.drawTexture(tex, mTransform, mX, mY, mPreviewRect.width(), mPreviewRect.height());
            }
            canvas.save();
            // The secondary stream is first rendered into mPIpTexture, rotated by 360 minus
            // mKeepLastOrientation, so it can then be drawn like an ordinary texture.
            mPIpTexture.updateExtTexture(canvas, ptex, mPipTransform, (360 - mKeepLastOrientation));

            // Source-alpha blending applies only to the secondary draw and is set back to GL_ONE,
            // GL_ONE_MINUS_SRC_ALPHA afterwards, the same pair CameraPanoGLView restores.
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            if (isShowMonoView()) {
                canvas.drawTexture(mPIpTexture, (int) mPIpRect.left, (int) mPIpRect.top, (int) mPIpRect.width(), (int) mPIpRect.height());
            } else {
                canvas.drawTexture(mPIpTexture, 0, 0, 0, 0);
            }

            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            canvas.restore();
            canvas.endRenderTarget();

            mSaveTexture.draw(canvas, mPreviewRect.left, mPreviewRect.top);
        }
    }

    private boolean isShowMonoView() {
        return ProductConfig.isShowDualCameraView;
    }

    @Override
    protected boolean onMessage(int what, int arg1, int arg2, Object obj) {
        LogUtil.v(TAG, "onMessage =" + what);
        switch (what) {
            // The two messages mirror each other: the main preview renderer draws only while this
            // view is INVISIBLE.
            case 5394:
                mCameraPreviewRender.setDrawEnable(false);
                setVisibility(VISIBLE);
                break;
            case 5395:
                mCameraPreviewRender.setDrawEnable(true);
                setVisibility(INVISIBLE);
                break;
            default:
                break;
        }
        // Every message, known or not, reports as handled.
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Both touch hooks return false, so this view never claims a touch event.
        return false;
    }

    @Override
    protected boolean onTouch(MotionEvent event) {
        return false;
    }
}

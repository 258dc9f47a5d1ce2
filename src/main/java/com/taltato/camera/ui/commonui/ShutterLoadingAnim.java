/*
 * Spins a loading icon on a caller-supplied canvas. The drawable is rasterized once into a bitmap,
 * and between start and stop each draw call computes an angle from elapsed uptime. It draws the
 * bitmap at the canvas origin, rotated about its center, then calls the listener's update. Timing
 * begins at the first draw after start, not at start itself.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.taltato.camera.R;
import com.taltato.common.utils.LogUtil;

public class ShutterLoadingAnim {
    private static final String TAG = "ShutterLoadingAnim";
    /**
     * Milliseconds per quarter turn, so one full revolution takes 600 ms.
     */
    private static final float SHUTTER_ANIM_INTERVAL = 150;
    private long mShutterAnimStartTime = -1;
    private float mPos = 0f;
    private boolean mShutterAnimStart;
    private final Matrix mMatrix = new Matrix();
    private final CaptureAnimListener mListener;
    private Bitmap mLoadingBitmap;
    private int mBitmapWidth;
    private int mBitmapHeight;

    public ShutterLoadingAnim(Context context, CaptureAnimListener listener) {
        mListener = listener;
        Drawable shutterDrawable = ContextCompat.getDrawable(context, R.drawable.ic_loading_shutter);
        // Without the drawable no bitmap is made and both sizes stay 0.
        if (shutterDrawable == null) {
            return;
        }
        mBitmapWidth = shutterDrawable.getIntrinsicWidth();
        mBitmapHeight = shutterDrawable.getIntrinsicHeight();
        mLoadingBitmap = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(mLoadingBitmap);
        shutterDrawable.setBounds(0, 0, mBitmapWidth, mBitmapHeight);
        shutterDrawable.draw(bitmapCanvas);
    }

    public void start() {
        // A second start while already running is ignored.
        if (mShutterAnimStartTime != -1 || mShutterAnimStart) {
            return;
        }
        mShutterAnimStart = true;
        mListener.update();
    }

    public void stop() {
        mShutterAnimStart = false;
        mListener.update();
        // Resetting the start time makes the next run begin again from 0 degrees.
        mShutterAnimStartTime = -1;
    }

    public void draw(Canvas canvas) {
        if (!mShutterAnimStart) {
            return;
        }
        final long currentTime = SystemClock.uptimeMillis();
        getTransformation(currentTime);
        drawLoadingAnim(canvas);
        mListener.update();
    }

    private void drawLoadingAnim(Canvas canvas) {
        mMatrix.reset();
        mMatrix.setRotate(mPos, mBitmapWidth / 2f, mBitmapHeight / 2f);
        try {
            canvas.drawBitmap(mLoadingBitmap, mMatrix, null);
        } catch (Exception e) {
            LogUtil.e(TAG, "drawLoadingAnim: ", e);
        }
        mListener.update();
    }

    private void getTransformation(long currentTime) {
        if (mShutterAnimStartTime == -1) {
            mShutterAnimStartTime = currentTime;
        }
        float duration = currentTime - mShutterAnimStartTime;
        // E.g. 375 ms elapsed gives 375 / 150 * 90 = 225 degrees; the angle keeps growing and the
        // rotation wraps it past each full turn.
        mPos = (duration / SHUTTER_ANIM_INTERVAL) * 90;
    }

    public boolean isShutterAnimStart() {
        return mShutterAnimStart;
    }
}

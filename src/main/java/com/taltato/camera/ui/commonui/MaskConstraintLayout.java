/*
 * A ConstraintLayout that refuses touch gestures starting inside a set rectangle, so those
 * gestures never reach its children. Everything else is passed to the normal dispatch, and its
 * draw overrides only call the parent versions.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.taltato.common.utils.LogUtil;

public class MaskConstraintLayout extends ConstraintLayout {
    private static final String TAG = "MaskConstraintLayout";

    private Paint mPaint;
    private int bgColor;
    private Bitmap bitmap;
    private Context mContext;
    /**
     * Held in this layout's own coordinates, matching MotionEvent.getX/getY. It starts empty, and
     * an empty RectF contains no point, so nothing is blocked until a rectangle is set.
     */
    private RectF mMaskRect = new RectF();


    public MaskConstraintLayout(Context context) {
        this(context, null);
    }

    public MaskConstraintLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaskConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LogUtil.i(TAG, "onFinishInflate: ");
    }

    /**
     * Only the four edges are copied; later changes to the passed Rect are not tracked.
     */
    public void setMaskRect(Rect rect) {
        setMaskRect(rect.left, rect.top, rect.right, rect.bottom);
    }

    public void setMaskRect(int left, int top, int right, int bottom) {
        mMaskRect.left = left;
        mMaskRect.top = top;
        mMaskRect.right = right;
        mMaskRect.bottom = bottom;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        LogUtil.i(TAG, "dispatchTouchEvent: " + ev.getAction());
        float x = ev.getX(), y = ev.getY();
        // Only the down event is tested. Returning false for it means this layout receives no
        // later events of that gesture. A gesture that starts outside and then moves into the
        // rectangle is dispatched as normal.
        if (mMaskRect.contains(x, y) && ev.getAction() == MotionEvent.ACTION_DOWN) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void onDrawForeground(Canvas canvas) {
        super.onDrawForeground(canvas);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }
}

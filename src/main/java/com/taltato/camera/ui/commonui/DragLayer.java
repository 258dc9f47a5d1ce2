package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;

/**
 * An extension to ConstraintLayout that intercepts touch gestures to support
 * drag and drop.
 */
public class DragLayer extends ConstraintLayout {
    /**
     * With 0 the scale is (0 + w) / w = 1, so the drag bitmap matches the view and both bitmap
     * offsets are 0.
     */
    private static final float DRAG_SCALE = 0.0f;

    private Paint mDragPaint;
    private Bitmap mDragBitmap = null;
    private DragInterface mDragger;

    /**
     * X coordinate of the down event.
     */
    private float mLastMotionX;

    /**
     * Y coordinate of the down event.
     */
    private float mLastMotionY;

    private float mTouchOffsetX;

    private float mTouchOffsetY;

    int mWidthPx;
    int mHeightPx;
    private Rect mDragRect = new Rect();
    private View mOriginator;
    private final Rect mRect = new Rect();
    private int mBitmapOffsetX;
    private int mBitmapOffsetY;
    /**
     * Whether or not we are dragging.
     */
    protected boolean mDragging = false;

    private int mDragType;

    public DragLayer(Context context) {
        super(context);
    }

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts a drag.
     *
     * @param originator    The view that is being dragged
     * @param dragger       The object notified about the drag start, moves and end.
     * @param textureWidth  The width of the area the drag is bounded to.
     * @param textureHeight The height of the area the drag is bounded to.
     * @param textureLeft   Unused.
     * @param type          The drag type passed back to the dragger.
     */
    public void startDrag(View originator,
                          DragInterface dragger,
                          int textureWidth,
                          int textureHeight,
                          int textureLeft, int type) {
        // This relies on mLastMotionX/Y from the ACTION_DOWN seen in onInterceptTouchEvent, so
        // call it during a gesture that began over this layout.
        mDragType = type;
        mWidthPx = textureWidth;
        mHeightPx = textureHeight;
        mDragger = dragger;
        Rect r = mDragRect;
        // This converts the originator's scrolled origin into this layout's coordinates. The touch
        // offset then keeps the bitmap from jumping under the finger.
        r.set(originator.getScrollX(), originator.getScrollY(), 0, 0);
        offsetDescendantRectToMyCoords(originator, r);
        mTouchOffsetX = mLastMotionX - r.left;// Touched the left side of the camera display element to start dragging the touch position
        mTouchOffsetY = mLastMotionY - r.top;// Touched the top of the camera display element to start dragging the touch position
        originator.clearFocus();
        originator.setPressed(false);
        // Caching is enabled and the background color cleared only for the snapshot; both are
        // restored afterwards.
        boolean willNotCache = originator.willNotCacheDrawing();
        originator.setWillNotCacheDrawing(false);
        int color = originator.getDrawingCacheBackgroundColor();
        originator.setDrawingCacheBackgroundColor(0);
        // A cache built with a background color is stale once the color is cleared.
        if (color != 0) {
            originator.destroyDrawingCache();
        }
        originator.buildDrawingCache();
        Bitmap b = originator.getDrawingCache();
        // On failure the drag never starts: the originator stays visible and onStartDrag is not
        // called.
        if (b == null) {
            LogUtil.e("DragLayer", "getDrawingCache null");
            originator.setWillNotCacheDrawing(willNotCache);
            originator.setDrawingCacheBackgroundColor(color);
            return;
        }
        int scaleTextureWidth = b.getWidth();
        int scaleTextureHeight = b.getHeight();
        Matrix matrix = new Matrix();

        //Zoom in or out
        float width = originator.getWidth();
        float widthScale = (DRAG_SCALE + width) / width;
        matrix.setScale(widthScale, widthScale);
        Bitmap magnifierBitmap = Bitmap.createBitmap(b, 0, 0, scaleTextureWidth, scaleTextureHeight, matrix, true);
        mDragBitmap = magnifierBitmap;
        originator.destroyDrawingCache();
        originator.setWillNotCacheDrawing(willNotCache);
        originator.setDrawingCacheBackgroundColor(color);
        int bitmapWidth = mDragBitmap.getWidth();
        int bitmapHeight = mDragBitmap.getHeight();
        mBitmapOffsetX = (bitmapWidth - scaleTextureWidth) / 2;
        mBitmapOffsetY = (bitmapHeight - scaleTextureHeight) / 2;
        originator.clearAnimation();
        // The bitmap stands in for the hidden originator until endDrag makes it visible again.
        originator.setVisibility(View.GONE);
        // The drag bitmap follows the touch point around on the screen
        mDragPaint = null;
        mDragging = true;
        mOriginator = originator;
        invalidate();// draw
        mDragger.onStartDrag();// callback
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragging && mDragBitmap != null) {
            float x = getScrollX() + mLastMotionX - mTouchOffsetX - mBitmapOffsetX;
            float y = getScrollY() + mLastMotionY - mTouchOffsetY - mBitmapOffsetY;
            // While dragging, the bounds are getX() on the left, mWidthPx on the right, 0 at the
            // top and getBottom() at the bottom.
            if (x < getX()) {
                x = getX();
            }
            if (x > mWidthPx - mDragBitmap.getWidth()) {
                x = mWidthPx - mDragBitmap.getWidth();
            }
            if (y > getBottom() - mDragBitmap.getHeight()) {
                y = getBottom() - mDragBitmap.getHeight();
            }
            if (y < 0) {
                y = 0;
            }
            // This reports the bitmap centre on every redraw, so move callbacks follow
            // invalidation rather than touch events.
            mDragger.onDragMove((int) (mDragBitmap.getWidth() / 2 + x), (int) (mDragBitmap.getHeight() / 2 + y), mDragType);
            canvas.drawBitmap(mDragBitmap, x, y, mDragPaint);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // All key events are swallowed while a drag runs.
        return mDragging || super.dispatchKeyEvent(event);
    }

    protected void endDrag(float x, float y) {
        if (mDragging) {
            mDragging = false;
            if (mDragBitmap != null) {
                mDragBitmap.recycle();
            }
            if (mOriginator != null) {
                mOriginator.setVisibility(View.VISIBLE);
            }
            mDragger.onDragEnd((int) x, (int) y, mDragType);// callback
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Always intercept touch events if we're dragging.
        final int action = ev.getAction();
        // Once this returns true, later events go to onTouchEvent. The UP/CANCEL branch here
        // therefore only runs when no drag was intercepted, and endDrag ignores it then.
        float x = ev.getX(0);
        float y = ev.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A finger touches the screen
                mLastMotionX = x;
                mLastMotionY = y;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag(x, y);
                break;
        }
        return mDragging;
    }

    public float alignYTopBound(float y) {
        float parentY = ((View) getParent()).getY();
        // Keeps the parent's y plus the result at least 50 dp. At density 3, minY is 150, so
        // parentY 100 and y 20 give 50.
        float minY = ContextUtil.sPixelDensity * 50;
        if ((parentY + y) > minY) {
            return y;
        }
        return minY - parentY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            return false;
        }
        final int action = ev.getAction();
        float x = ev.getX(0);
        float y = ev.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:// A finger was detected
                mLastMotionX = x;
                mLastMotionY = y;
                break;

            case MotionEvent.ACTION_MOVE://  Finger moves
                Rect rect = mRect;
                // mRect only grows by union, so each move invalidates at least 0,0 to mWidthPx,
                // mHeightPx.
                rect.union(0, 0, mWidthPx, mHeightPx);
                invalidate(rect);//Draw only the changed parts to speed up
                mLastMotionX = x;
                mLastMotionY = y;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP://Finger is lifted
                x = getScrollX() + x - mTouchOffsetX - mBitmapOffsetX;
                y = getScrollY() + y - mTouchOffsetY - mBitmapOffsetY;

                // The drop point is clamped into 0..mWidthPx and 0..mHeightPx less the bitmap
                // size, then its centre is reported. Width 1080, bitmap 300 and x 900 give 780,
                // with centre 930.
                if (x < 0) {
                    x = 0;
                }
                if (x > mWidthPx - mDragBitmap.getWidth()) {
                    x = mWidthPx - mDragBitmap.getWidth();
                }
                if (y > mHeightPx - mDragBitmap.getHeight()) {
                    y = mHeightPx - mDragBitmap.getHeight();
                }
                if (y < 0) {
                    y = 0;
                }
                endDrag(x + mDragBitmap.getWidth() / 2, y + mDragBitmap.getHeight() / 2);
                break;
        }
        return true;
    }

    public interface DragInterface {
        void onStartDrag();

        void onDragEnd(int x, int y, int type);// Put the trigger position

        void onDragMove(int x, int y, int type);// Put movement position
    }
}

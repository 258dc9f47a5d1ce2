/*
 * Lets a child view be dragged as an enlarged snapshot that follows the finger across this layer.
 * startDrag copies the originator's drawing cache into a scaled bitmap and sets mDragging. From
 * then on, onInterceptTouchEvent returns true so later touches reach onTouchEvent, which stores
 * each MOVE position and invalidates, and dispatchDraw paints the bitmap there on top of the
 * children. On UP or CANCEL the bitmap's clamped center goes to DragInterface.onDragEnd, and
 * endDrag recycles the bitmap and shows the originator again.
 */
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
import android.widget.FrameLayout;

import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;

public class SettingDragLayer extends FrameLayout {
    /**
     * Passed through ContextUtil.dp2px and added to the originator's width to derive the
     * snapshot's scale factor.
     */
    private static final int DRAG_SCALE = 12;

    private float mLastMotionX;
    private float mLastMotionY;

    /**
     * Finger position relative to the originator's top-left at drag start, so the snapshot keeps
     * the same grab point under the finger.
     */
    private float mTouchOffsetX;
    private float mTouchOffsetY;

    private Rect mDragRect = new Rect();
    /**
     * Half of how much the scaled bitmap grew over the original; subtracting it centers the
     * enlarged snapshot where the unscaled view would sit.
     */
    private int mBitmapOffsetX;
    private int mBitmapOffsetY;
    private Bitmap mDragBitmap = null;
    private Paint mDragPaint;
    private int mDragType;
    private View mOriginator;
    private final Rect mRect = new Rect();

    /**
     * When true the originator is hidden during the drag; endDrag makes it visible in either case.
     */
    private boolean mIsItemSourceTop = true;
    private boolean mDragging = false;

    private DragInterface mDragger;

    /**
     * Bounds the snapshot is clamped to, both while drawn and when the drop point is computed.
     */
    int mWidthPx;
    int mHeightPx;
    int mTop;


    public SettingDragLayer(Context context) {
        super(context);
    }

    public SettingDragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Precondition: mLastMotionX/Y must already hold the ACTION_DOWN of the current gesture. If
     * the drawing cache comes back null, the originator's cache settings are restored and no drag
     * starts.
     */
    public void startDrag(View originator, DragInterface dragger, int widthPx, int heightPx, int top, boolean isTop, int type) {
        mIsItemSourceTop = isTop;

        mDragType = type;
        mWidthPx = widthPx;
        mHeightPx = heightPx;
        mTop = top;
        mDragger = dragger;

        Rect r = mDragRect;
        r.set(originator.getScrollX(), originator.getScrollY(), 0, 0);
        // Converts the originator's origin into this layer's coordinates; e.g. an originator at
        // left 100 and a down at x 130 give mTouchOffsetX 30.
        offsetDescendantRectToMyCoords(originator, r);
        mTouchOffsetX = mLastMotionX - r.left;
        mTouchOffsetY = mLastMotionY - r.top;
        originator.clearFocus();
        originator.setPressed(false);

        // Caching is forced on and the cache background made transparent just for the snapshot;
        // both settings are restored after the copy or on failure.
        final boolean willNotCache = originator.willNotCacheDrawing();
        originator.setWillNotCacheDrawing(false);

        final int color = originator.getDrawingCacheBackgroundColor();
        originator.setDrawingCacheBackgroundColor(0);

        // A cache built earlier with a non-zero background color would carry that color, so it is
        // dropped before rebuilding.
        if (color != 0) {
            originator.destroyDrawingCache();
        }
        originator.buildDrawingCache();
        Bitmap viewBitmap = originator.getDrawingCache();
        if (viewBitmap == null) {
            LogUtil.e("SettingDragLayer", "getDrawingCache null");
            originator.setWillNotCacheDrawing(willNotCache);
            originator.setDrawingCacheBackgroundColor(color);
            return;
        }

        int w = viewBitmap.getWidth();
        int h = viewBitmap.getHeight();
        Matrix m = new Matrix();
        float viewPx = originator.getWidth();
        // E.g. a 200 px wide view with dp2px returning 36 scales by 236 / 200 = 1.18 in both
        // directions; the filter flag smooths the enlarged copy.
        float scale = (ContextUtil.dp2px(DRAG_SCALE) + viewPx) / viewPx;
        m.setScale(scale, scale);
        mDragBitmap = Bitmap.createBitmap(viewBitmap, 0, 0, w, h, m, true);

        originator.destroyDrawingCache();
        originator.setWillNotCacheDrawing(willNotCache);
        originator.setDrawingCacheBackgroundColor(color);

        // With those numbers the bitmap is 236 px wide, so mBitmapOffsetX is (236 - 200) / 2 = 18.
        mBitmapOffsetX = (mDragBitmap.getWidth() - w) / 2;
        mBitmapOffsetY = (mDragBitmap.getHeight() - h) / 2;

        originator.clearAnimation();
        if (mIsItemSourceTop) {
            originator.setVisibility(INVISIBLE);
        }

        // A null paint draws the bitmap with default settings; invalidate schedules the first
        // frame showing the snapshot.
        mDragPaint = null;
        mDragging = true;
        mOriginator = originator;
        invalidate();
    }


    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragging && mDragBitmap != null) {
            // Top-left of the snapshot: finger position minus grab offset minus centering offset,
            // plus this layer's scroll.
            float x = getScrollX() + mLastMotionX - mTouchOffsetX - mBitmapOffsetX;
            float y = getScrollY() + mLastMotionY - mTouchOffsetY - mBitmapOffsetY;

            // Clamps into 0..mWidthPx minus bitmap width, e.g. 1080 and 236 give 0..844; a bitmap
            // wider than the bounds lands at a negative x because the upper clamp runs second.
            if (x < 0) {
                x = 0;
            }
            if (x > (mWidthPx - mDragBitmap.getWidth())) {
                x = mWidthPx - mDragBitmap.getWidth();
            }

            if (y < 0) {
                y = 0;
            }
            if (y > (mHeightPx - mDragBitmap.getHeight())) {
                y = mHeightPx - mDragBitmap.getHeight();
            }

            canvas.drawBitmap(mDragBitmap, x, y, mDragPaint);
        }
    }

    /**
     * Swallows every key event while a drag is in progress.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        return mDragging || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Records the down position that startDrag later uses for the grab offset, and returning
        // mDragging takes the gesture from children once a drag has begun. An UP or CANCEL seen
        // here ends the drag with the raw touch point, not the snapshot center.
        final int action = ev.getAction();
        float x = ev.getX(0);
        float y = ev.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = x;
                mLastMotionY = y;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (action == MotionEvent.ACTION_CANCEL) {
                    LogUtil.d("zzpCancel", "MotionEvent.ACTION_CANCEL 2222");
                }
                endDrag(x, y);
                break;
        }

        return mDragging;
    }

    /**
     * Guarded by mDragging, so repeat calls do nothing; the recycled bitmap is not drawn again
     * because dispatchDraw also checks mDragging.
     */
    private void endDrag(float x, float y) {
        if (mDragging) {
            mDragging = false;
            if (mDragBitmap != null) {
                mDragBitmap.recycle();
            }
            if (mOriginator != null) {
                mOriginator.setVisibility(View.VISIBLE);
            }
            if (mDragger != null) {
                mDragger.onDragEnd((int) x, (int) y, mIsItemSourceTop, mDragType);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches are handled only during a drag; returning false otherwise lets them pass on.
        if (!mDragging) {
            return false;
        }
        final int action = ev.getAction();
        float x = ev.getX(0);
        float y = ev.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = x;
                mLastMotionY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (action == MotionEvent.ACTION_CANCEL) {
                    LogUtil.d("zzpCancel", "MotionEvent.ACTION_CANCEL 111");
                }

                // Same top-left and clamping as dispatchDraw, computed from this event's position.
                float drawX = getScrollX() + x - mTouchOffsetX - mBitmapOffsetX;
                float drawY = getScrollY() + y - mTouchOffsetY - mBitmapOffsetY;

                if (drawX < 0) {
                    drawX = 0;
                }
                if (drawX > (mWidthPx - mDragBitmap.getWidth())) {
                    drawX = mWidthPx - mDragBitmap.getWidth();
                }

                if (drawY < 0) {
                    drawY = 0;
                }
                if (drawY > (mHeightPx - mDragBitmap.getHeight())) {
                    drawY = mHeightPx - mDragBitmap.getHeight();
                }
                // Shifts to the snapshot's center, so onDragEnd receives the center; e.g. a
                // clamped left of 844 with width 236 yields 962.
                drawX += mDragBitmap.getWidth() / 2;
                drawY += mDragBitmap.getHeight() / 2;
                endDrag(drawX, drawY);
                // Redraws the whole bounded area so the snapshot disappears now that mDragging is
                // false.
                mRect.union(0, 0, mWidthPx, mHeightPx);
                invalidate(mRect);
                break;
            case MotionEvent.ACTION_MOVE:
                // The redraw runs later, so dispatchDraw paints the snapshot at the position
                // stored just below.
                mRect.union(0, 0, mWidthPx, mHeightPx);
                invalidate(mRect);
                mLastMotionX = x;
                mLastMotionY = y;
                break;
            default:
                break;
        }
        return true;
    }

    public interface DragInterface {
        void onDragEnd(int x, int y, boolean isDragSourceTop, int dragType);

        void onDragMove(int x, int y, boolean isDragSourceTop, int dragType);
    }
}

/*
 * Draws a rectangular crop frame with rounded corners, initially a centered square, dims
 * everything outside it, and lets the user drag the whole frame or resize it by an edge or corner.
 * The frame lives in mCropRect, created on first layout or supplied through setCropRect. onDraw
 * rebuilds the corner arcs and touch boxes from it on every frame via updateDrawRect, so
 * ACTION_DOWN hit-tests against the boxes from the last draw. ACTION_DOWN picks a drag state,
 * ACTION_MOVE applies clamped deltas that keep the frame inside the view and stop edge drags below
 * mMinSize, and the listener hears start, moving and changed events.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.taltato.camera.R;
import com.taltato.common.utils.LogUtil;

public class CropView extends View {
    private static final String TAG = "CropView";
    private static final boolean DEBUG = false;
    /**
     * Null until the first layout or a setCropRect call; drawing and touch handling both do
     * nothing while it is null.
     */
    private RectF mCropRect;

    /**
     * Drag-state codes kept in mState: UP means nothing is being dragged, RECT_MOVE moves the
     * whole frame, and the others name the corner or edge being resized.
     */
    public static final int UP = 0;
    private static final int RECT_MOVE = 1;

    private static final int LT_MOVE = 2;
    private static final int RT_MOVE = 3;
    private static final int T_MOVE = 4;

    private static final int LB_MOVE = 5;
    private static final int RB_MOVE = 6;
    private static final int B_MOVE = 7;

    private static final int L_MOVE = 8;
    private static final int R_MOVE = 9;

    private Path mMaskPath = new Path();
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mDebugPainter;
    private final Paint mMaskPainter = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Bounding boxes of the four corner arcs, recomputed from mCropRect in updateDrawRect.
     */
    private RectF mLTCorner = new RectF();
    private RectF mRTCorner = new RectF();
    private RectF mLBCorner = new RectF();
    private RectF mRBCorner = new RectF();
    private float mLineLength = 54; // 代表绘制起始点的四个转角处直线的长度.
    private CropAreaChangeListener mListener;
    private float mStrokeWidth;
    private int mRadius;
    private int mColor;
    private int mStrokeColor;
    private float mInitSize;
    private float mMinSize;
    private int mState = UP;
    /**
     * The previous pointer position, so each move uses the distance since the last event, not
     * since the down point.
     */
    private float mLastX;
    private float mLastY;
    /**
     * Hit areas for each edge, each widened by mTouchThreshold on both sides; a corner is wherever
     * two of them overlap.
     */
    private RectF mTTouchBox = new RectF();
    private RectF mLTouchBox = new RectF();
    private RectF mBTouchBox = new RectF();
    private RectF mRTouchBox = new RectF();
    private float mTouchThreshold;
    private boolean mFirstLayout = true;
    /**
     * Set on ACTION_DOWN and cleared after the first move reports onCropAreaStart, so start is
     * sent at most once per gesture.
     */
    private boolean notifyMoveStart = false;

    public CropView(Context context) {
        this(context, null);
    }

    public CropView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CropView);
        // Defaults are in pixels; the radius default of 28 is used below for the initial and
        // minimum sizes.
        mStrokeWidth = typedArray.getDimensionPixelOffset(5, 8);
        mRadius = typedArray.getDimensionPixelOffset(3, 28);
        mColor = typedArray.getColor(1, 0x64000000);
        mStrokeColor = typedArray.getColor(4, Color.WHITE);
        // With the default radius of 28 this is (54 + 28) * 2 = 164, room for two corner arcs plus
        // their lines on one side; the default initial size is then 108 + 164 = 272.
        float minLength = (mLineLength + mRadius) * 2;
        mInitSize = typedArray.getDimension(0, 2 * mLineLength + minLength);
        mMinSize = typedArray.getDimension(2, minLength);
        typedArray.recycle();

        mMaskPainter.setColor(mColor);
        mMaskPainter.setStyle(Paint.Style.FILL);

        mPaint.setColor(mStrokeColor);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStyle(Paint.Style.STROKE);
        // Doubling the system touch slop widens the edge hit areas; for example a slop of 8 px
        // gives 16 px on each side of an edge.
        mTouchThreshold = ViewConfiguration.get(context).getScaledTouchSlop() * 2;
    }

    private void updateDrawRect() {
        if (mCropRect == null) {
            return;
        }
        float left = mCropRect.left;
        float top = mCropRect.top;
        float bottom = mCropRect.bottom;
        float right = mCropRect.right;
        // Insetting by half the stroke width keeps the stroked arcs and lines inside mCropRect
        // rather than straddling its border.
        float inset = mStrokeWidth / 2;
        //left-top
        mLTCorner.set(left, top, left + mRadius * 2, top + mRadius * 2);
        mLTCorner.inset(inset, inset);

        //left-bottom
        mLBCorner.set(left, (bottom - mRadius * 2), left + mRadius * 2, bottom);
        mLBCorner.inset(inset, inset);

        //right-top
        mRTCorner.set((right - mRadius * 2), top, right, top + mRadius * 2);
        mRTCorner.inset(inset, inset);

        //right-bottom
        mRBCorner.set((right - mRadius * 2), bottom - mRadius * 2, right, bottom);
        mRBCorner.inset(inset, inset);

        //set user touch event layout
        mTTouchBox.set(left - mTouchThreshold, top - mTouchThreshold, right + mTouchThreshold, top + mStrokeWidth + mTouchThreshold);
        mLTouchBox.set(left - mTouchThreshold, top - mTouchThreshold, left + mTouchThreshold + mStrokeWidth, bottom + mTouchThreshold);
        mRTouchBox.set(right - mTouchThreshold - mStrokeWidth, top - mTouchThreshold, right + mTouchThreshold, bottom + mTouchThreshold);
        mBTouchBox.set(left - mTouchThreshold, bottom - mTouchThreshold - mStrokeWidth, right + mTouchThreshold, bottom + mTouchThreshold);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The frame is created only once, centered with side mInitSize; later layouts keep the
        // current frame even if the view size changes.
        if (mCropRect == null) {
            mCropRect = new RectF();
            float imageLeft = (getWidth() - mInitSize) / 2;
            float imageTop = (getHeight() - mInitSize) / 2;
            mCropRect.set(imageLeft, imageTop, imageLeft + mInitSize, imageTop + mInitSize);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        LogUtil.i(TAG, "onDraw: ");
        if (mCropRect == null) {
            return;
        }
        // Called on every draw so the corners and touch boxes follow changes made by drags or
        // setCropRect.
        updateDrawRect();

        mMaskPath.reset();
        mMaskPath.addRoundRect(mCropRect, mRadius, mRadius, Path.Direction.CW);
        // The inverse fill type paints everything outside the rounded rectangle with the mask
        // color, leaving the crop area clear.
        mMaskPath.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.drawPath(mMaskPath, mMaskPainter);

        mPaint.setStrokeCap(Paint.Cap.SQUARE);

        drawLTCorner(canvas);
        drawRTCorner(canvas);
        drawRBCorner(canvas);
        drawLBCorner(canvas);
    }

    @Override
    public float getX() {
        return super.getX();
    }

    private void drawLBCorner(Canvas canvas) {
        // Android measures arc angles clockwise from the positive x-axis, so 90 to 180 degrees is
        // the lower-left quarter; the two lines continue from the arc ends along the bottom and
        // left edges for mLineLength.
        canvas.drawArc(mLBCorner, 90, 90, false, mPaint);
        canvas.drawLine(mLBCorner.left + mRadius, mLBCorner.bottom, mLBCorner.left + mRadius + mLineLength, mLBCorner.bottom, mPaint);
        canvas.drawLine(mLBCorner.left, mLBCorner.bottom - mRadius - mLineLength, mLBCorner.left, mLBCorner.bottom - mRadius, mPaint);
    }

    private void drawRBCorner(Canvas canvas) {
        // 0 to 90 degrees is the lower-right quarter; lines run up the right edge and left along
        // the bottom edge.
        canvas.drawArc(mRBCorner, 0, 90, false, mPaint);
        canvas.drawLine(mRBCorner.right, mRBCorner.bottom - mRadius - mLineLength, mRBCorner.right, mRBCorner.bottom - mRadius, mPaint);
        canvas.drawLine(mRBCorner.right - mRadius - mLineLength, mRBCorner.bottom, mRBCorner.right - mRadius, mRBCorner.bottom, mPaint);
    }

    private void drawRTCorner(Canvas canvas) {
        // 270 to 360 degrees is the upper-right quarter; lines run left along the top edge and
        // down the right edge.
        canvas.drawArc(mRTCorner, 270, 90, false, mPaint);
        canvas.drawLine(mRTCorner.right - mRadius - mLineLength, mRTCorner.top, mRTCorner.right - mRadius, mRTCorner.top, mPaint);
        canvas.drawLine(mRTCorner.right, mRTCorner.top + mRadius, mRTCorner.right, mRTCorner.top + mRadius + mLineLength, mPaint);
    }

    private void drawLTCorner(Canvas canvas) {
        // 180 to 270 degrees is the upper-left quarter; lines run down the left edge and right
        // along the top edge.
        canvas.drawArc(mLTCorner, 180, 90, false, mPaint);
        canvas.drawLine(mLTCorner.left, mLTCorner.top + mRadius + mLineLength, mLTCorner.left, mLTCorner.top + mRadius, mPaint);
        canvas.drawLine(mLTCorner.left + mRadius, mLTCorner.top, mLTCorner.left + mRadius + mLineLength, mLTCorner.top, mPaint);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mCropRect == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            // Returning true from the down event is what makes the view receive the following move
            // and up events.
            case MotionEvent.ACTION_DOWN:
                mLastX = x;
                mLastY = y;
                notifyMoveStart = true;
                // Top is tested before bottom, and a corner is chosen where the top or bottom box
                // also meets a side box; if the frame is so small that the top and bottom boxes
                // overlap, the top edge wins.
                if (mTTouchBox.contains(x, y)) {
                    if (mLTouchBox.contains(x, y)) {
                        mState = LT_MOVE;
                    } else if (mRTouchBox.contains(x, y)) {
                        mState = RT_MOVE;
                    } else {
                        mState = T_MOVE;
                    }
                } else if (mBTouchBox.contains(x, y)) {
                    if (mLTouchBox.contains(x, y)) {
                        mState = LB_MOVE;
                    } else if (mRTouchBox.contains(x, y)) {
                        mState = RB_MOVE;
                    }else {
                        mState = B_MOVE;
                    }
                } else if (mLTouchBox.contains(x, y)) {
                    mState = L_MOVE;
                } else if(mRTouchBox.contains(x,y)){
                    mState = R_MOVE;
                } else if (mCropRect.contains(x, y)) {
                    mState = RECT_MOVE;
                } else {
                    // A touch outside every box and outside the frame leaves mState at UP, so the
                    // moves that follow change nothing.
                    notifyMoveStart = false;
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                float touchDeltaX = x - mLastX;
                float touchDeltaY = y - mLastY;
                mLastX = x;
                mLastY = y;
                float deltaX;
                float deltaY;
                LogUtil.i(TAG, "onTouchEvent: " + mState);
                switch (mState) {
                    case UP:
                        // nothing is being dragged
                        return true;
                    case RECT_MOVE:
                        // Clamps the shift so the frame stops at the view border without changing
                        // size; for example with left at 10 and a move of -30, deltaX becomes -10
                        // and left ends at 0.
                        if (mCropRect.left + touchDeltaX < 0) {
                            deltaX = 0 - mCropRect.left;
                        } else if (mCropRect.right + touchDeltaX > getWidth()) {
                            deltaX = getWidth() - mCropRect.right;
                        } else {
                            deltaX = touchDeltaX;
                        }
                        if (mCropRect.top + touchDeltaY < 0) {
                            deltaY = 0 - mCropRect.top;
                        } else if (mCropRect.bottom + touchDeltaY > getHeight()) {
                            deltaY = getHeight() - mCropRect.bottom;
                        } else {
                            deltaY = touchDeltaY;
                        }
                        mCropRect.offset(deltaX, deltaY);
                        break;
                    case LT_MOVE:
                        deltaX = limitLeftX(touchDeltaX);
                        deltaY = limitTopY(touchDeltaY);
                        mCropRect.left += deltaX;
                        mCropRect.top += deltaY;
                        break;
                    case RT_MOVE:
                        deltaX = limitRightX(touchDeltaX);
                        deltaY = limitTopY(touchDeltaY);
                        mCropRect.right += deltaX;
                        mCropRect.top += deltaY;
                        break;
                    case LB_MOVE:
                        deltaX = limitLeftX(touchDeltaX);
                        deltaY = limitBottomY(touchDeltaY);
                        mCropRect.left += deltaX;
                        mCropRect.bottom += deltaY;
                        break;
                    case RB_MOVE:
                        deltaX = limitRightX(touchDeltaX);
                        deltaY = limitBottomY(touchDeltaY);
                        mCropRect.right += deltaX;
                        mCropRect.bottom += deltaY;
                        break;
                    case T_MOVE:
                        deltaY = limitTopY(touchDeltaY);
                        mCropRect.top += deltaY;
                        break;
                    case B_MOVE:
                        deltaY = limitBottomY(touchDeltaY);
                        mCropRect.bottom += deltaY;
                        break;
                    case L_MOVE:
                        deltaX = limitLeftX(touchDeltaX);
                        mCropRect.left += deltaX;
                        break;
                    case R_MOVE:
                        deltaX = limitRightX(touchDeltaX);
                        mCropRect.right += deltaX;
                        break;
                }
                // Listener calls happen only after a real drag state has been applied, because the
                // UP case returned earlier.
                if(mListener != null){
                    if(notifyMoveStart){
                        mListener.onCropAreaStart(mCropRect.left, mCropRect.top, mCropRect.right, mCropRect.bottom);
                        notifyMoveStart = false;
                    }
                    mListener.onCropAreaMoving(mCropRect.left, mCropRect.top, mCropRect.right, mCropRect.bottom);
                }
                invalidate();
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                notifyMoveStart = false;
                // A tap on the frame with no movement still reports onCropAreaChanged, since only
                // the drag state is checked here.
                if (mState != UP) {
                    if (mListener != null) {
                        mListener.onCropAreaChanged(mCropRect.left, mCropRect.top, mCropRect.right, mCropRect.bottom);
                    }
                }
                mState = UP;
                return true;
        }
        return true;
    }

    private float limitBottomY(float deltaY) {
        // 保证不能小于最小高度
        if (mCropRect.bottom + deltaY > getHeight()) {
            deltaY = getHeight() - mCropRect.bottom;
        } else {
            float newSize = mCropRect.height() + deltaY;
            if (newSize < mMinSize) {
                deltaY = mMinSize - mCropRect.height();
            }
        }
        return deltaY;
    }

    private float limitRightX(float deltaX) {
        // 保证不能小于最小宽度
        if (mCropRect.right + deltaX > getWidth()) {
            deltaX = getWidth() - mCropRect.right;
        } else {
            float newSize = mCropRect.width() + deltaX;
            if (newSize < mMinSize) {
                deltaX = mMinSize - mCropRect.width();
            }
        }
        return deltaX;
    }

    private float limitLeftX(float deltaX) {
        // 保证不能小于最小宽度
        if (mCropRect.left + deltaX < 0) {
            deltaX = 0 - mCropRect.left;
        } else {
            float newSize = mCropRect.width() - deltaX;
            if (newSize < mMinSize) {
                deltaX = mCropRect.width() - mMinSize;
            }
        }
        return deltaX;
    }

    private float limitTopY(float deltaY) {
        // Mirrors limitLeftX for the top edge: stops at y 0 and keeps the height at mMinSize or
        // more.
        if (mCropRect.top + deltaY < 0) {
            deltaY = 0 - mCropRect.top;
        } else {
            float newSize = mCropRect.height() - deltaY;
            if (newSize < mMinSize) {
                deltaY = mCropRect.height() - mMinSize;
            }
        }
        return deltaY;
    }

    public void setCropRect(RectF cropRect) {
        // Keeps the caller's RectF object itself, so later drags change that same object.
        this.mCropRect = cropRect;
        invalidate();
    }

    public void setCropRect(float left, float top, float right, float bottom) {
        // Writes into the existing frame object rather than replacing it.
        mCropRect.set(left, top, right, bottom);
        invalidate();
    }

    public void setListener(CropAreaChangeListener listener) {
        this.mListener = listener;
    }

    public float getInitSize() {
        return mInitSize;
    }

    /**
     * Returns the live frame object; changing it does not redraw the view until something calls
     * invalidate.
     */
    public RectF getCropRect() {
        return mCropRect;
    }

    /**
     * The four values are the frame's left, top, right and bottom in view coordinates, in that
     * order.
     */
    public interface CropAreaChangeListener {
        void onCropAreaStart(float x, float y, float right, float bottom);
        void onCropAreaChanged(float x, float y, float right, float bottom);
        void onCropAreaMoving(float x, float y, float right, float bottom);
    }
}

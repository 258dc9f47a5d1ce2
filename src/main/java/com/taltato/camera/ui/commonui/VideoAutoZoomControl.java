/*
 * Lets the user mark a region of the preview by drawing a loop or double-tapping, then shows that
 * region as a rounded hole in a dark mask. A GestureDetector built on attach feeds touch points
 * into the inner PathTraceView, which keeps a smoothed path. When a drag ends, the path is sampled
 * into a pixel Rect and passed with the view size to StateChangedListener.onHandleTraceRect. The
 * listener answers through updateTraceRect with fractional edges, which turns on the mask.
 * mTraceState gates each step: activate must run before strokes are accepted, and finishTrace or
 * close resets and hides the control.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.util.Size;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;

public class VideoAutoZoomControl extends FrameLayout {

    private static final String TAG = "VideoAutoZoomControl";

    //Trace gesture type
    private static final int COMMON = 0;
    /**
     * Gesture kinds recorded in mGestureEvent. HOLDTARGET is instead stored in mTraceState, where
     * its value 4 stays apart from the four status values below.
     */
    private static final int SINGLETAP = 1;
    private static final int DOUBLETAP = 2;
    private static final int SCROLL = 3;
    private static final int HOLDTARGET = 4;

    //Trace status
    private static final int FINISHED = 0;
    /**
     * ACTIVED accepts a new stroke or double tap. WAITING is set just before a path is mapped to a
     * rect. TRACING means the masked box is shown. FINISHED means the control is idle and hidden.
     */
    private static final int ACTIVED = 1;
    private static final int TRACING = 2;
    private static final int WAITING = 3;

    private PathTraceView mTraceView;

    /**
     * Built in onAttachedToWindow; until then dispatchTouchEvent reports every single-pointer
     * event as consumed without acting on it.
     */
    private GestureDetector mGestureDetector;

    // gesture type of the current touch sequence
    private int mGestureEvent = COMMON;

    /**
     * Read by the gesture callbacks and dispatchTouchEvent, and changed by them and by activate,
     * updateTraceRect and finishTrace.
     */
    private int mTraceState = FINISHED;

    /**
     * Last accepted touch point (x, y) of the stroke in view coordinates, set on down and after
     * each curve segment; it becomes the control point of the next segment.
     */
    private final float[] mPreviousPoint = new float[2];

    private StateChangedListener mStateListener;
    private WrapTouchEventListener mWrapTouchListener;

    public interface StateChangedListener {
        // called on touch up when no trace was completed
        void handleUnactivatedState();

        // Traced status: it should notify if user completes the trace path.
        // rect=Rect(left,top,right,bottom), pathSize = Size(width,height)
        void onHandleTraceRect(Size pathSize, Rect rect);

        // cancel current focus box
        void cancelFocusRect();
    }

    public interface WrapTouchEventListener {
        // receives the raw coordinates of a confirmed single tap
        void onSingleTapEvent(int x, int y);
    }

    public VideoAutoZoomControl(Context context) {
        this(context, null);
    }

    public VideoAutoZoomControl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoAutoZoomControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupControl();
    }

    private void setupControl() {
        setBackground(null);

        // The trace view is the only child, and onMeasure and onLayout handle just child 0.
        mTraceView = new PathTraceView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mTraceView.setLayoutParams(params);
        addView(mTraceView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);
        int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Each child size is the spec size when the mode is EXACTLY or AT_MOST, and 0 when it is
        // UNSPECIFIED.
        int childWidthSize = 0;
        int childHeightSize = 0;
        if (specWidthMode == MeasureSpec.EXACTLY || specWidthMode == MeasureSpec.AT_MOST) {
            childWidthSize = specWidthSize;
        }
        if (specHeightMode == MeasureSpec.EXACTLY || specHeightMode == MeasureSpec.AT_MOST) {
            childHeightSize = specHeightSize;
        }

        // The pixel sizes are written into the child's layout params in place of MATCH_PARENT;
        // updateTraceRect, generateTracePath and mapToRect read these params as the trace area's
        // size.
        View view = getChildAt(0);
        if (view != null && view.getVisibility() !=  GONE) {
            LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
            layoutParams.width = childWidthSize;
            layoutParams.height = childHeightSize;
            view.setLayoutParams(layoutParams);
        }

        int measuredWidth = resolveSize(childWidthSize, widthMeasureSpec);
        int measuredHeight = resolveSize(childHeightSize, heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected  void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        View view = getChildAt(0);
        if (view != null && view.getVisibility() !=  GONE) {
            LayoutParams layoutParams = (LayoutParams)view.getLayoutParams();

            int w = layoutParams.width;
            int h = layoutParams.height;

            // The child sits at the top-left with the sizes stored by onMeasure, so its
            // coordinates match this view's touch coordinates.
            view.layout(0, 0, w ,h);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Created once and kept across later re-attachments.
        if (mGestureDetector == null) {
            mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener(){

                @Override
                public boolean onDown(MotionEvent event) {
                    // Each touch sequence starts as COMMON, so SCROLL or DOUBLETAP always refers
                    // to the current sequence only.
                    mGestureEvent = COMMON;
                    float x = event.getX();
                    float y = event.getY();
                    // A stroke starts only in ACTIVED; addStartPoint drops any earlier path and
                    // records the start that containTouchPoint compares against.
                    if (mTraceView != null && mTraceState == ACTIVED) {
                        mTraceView.addStartPoint(x, y);
                        mPreviousPoint[0] = x;
                        mPreviousPoint[1] = y;
                    }
                    // Returning true makes dispatchTouchEvent report the down as consumed, so this
                    // view keeps receiving the rest of the sequence.
                    return true;
                }

                public boolean onSingleTapConfirmed(MotionEvent event) {
                    // Fires only after the double-tap timeout passes without a second tap, and
                    // passes raw screen coordinates rather than view-local ones.
                    mGestureEvent = SINGLETAP;
                    if (mWrapTouchListener != null) {
                        mWrapTouchListener.onSingleTapEvent((int)event.getRawX(), (int)event.getRawY());
                    }
                    return true;
                }

                public boolean onDoubleTap(MotionEvent event) {
                    mGestureEvent = DOUBLETAP;
                    // A double tap on a shown box cancels it: the listener drops its focus rect
                    // and the mask is cleared, while mTraceState stays TRACING.
                    if (mTraceState == TRACING) {
                        if (mStateListener != null) {
                            mStateListener.cancelFocusRect();
                        }
                        if (mTraceView != null) {
                            mTraceView.clearTrace();
                        }
                    } else if (mTraceView != null && mTraceState == ACTIVED) {
                        // In ACTIVED a double tap replaces a drawn loop: a diagonal across a box
                        // half the view's width and height, centred on the tap, is built and
                        // mapped to a rect 50 ms later.
                        mTraceState = WAITING;
                        mTraceView.generateTracePath(event.getX(), event.getY());
                        postDelayed(() -> mTraceView.mapToRect(), 50);
                    }
                    return true;
                }

                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                    // Outside ACTIVED, including HOLDTARGET after a loop closes, no points are
                    // added, so a closed loop is frozen; returning false passes the move on to the
                    // children.
                    if (mTraceState != ACTIVED) {
                        return false;
                    }

                    mGestureEvent = SCROLL;
                    float previousX = mPreviousPoint[0];
                    float previousY = mPreviousPoint[1];
                    float currentX = e2.getX();
                    float currentY = e2.getY();

                    // When the loop closes near its start, the point is not added and
                    // mPreviousPoint is kept as it was.
                    if (containTouchPoint(currentX, currentY)) {
                        // The path came back to the starting point: hold the target so that
                        // the trace is mapped to a rectangle on touch up.
                        postDelayed(() -> {
                            // Only a stroke still being drawn is held. The lift (WAITING) and the
                            // listener's answer (updateTraceRect, activate, finishTrace) may have
                            // moved the state or gesture on within the 100 ms; that must not be
                            // overwritten.
                            if (mTraceState == ACTIVED && mGestureEvent == SCROLL) {
                                mTraceState = HOLDTARGET;
                            }
                        }, 100);
                        return false;
                    }
                    //Use the previous point as the control point and the mid-point of the previous and
                    //current points as the end point, so the trace path stays smooth.
                    mTraceView.addBezierPoint(previousX, previousY, (currentX + previousX)/2,
                            (currentY + previousY) / 2);

                    mPreviousPoint[0] = currentX;
                    mPreviousPoint[1] = currentY;

                    return true;
                }

                // Returning true marks the lift of a plain tap as consumed, so dispatchTouchEvent
                // does not call handleUnactivatedState for it.
                public boolean onSingleTapUp(MotionEvent event) {
                    return true;
                }
            });
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        // Multi-pointer events are reported unhandled and reach neither the detector nor the
        // children.
        if (event.getPointerCount() > 1) {
            return false;
        }
        final int action = event.getAction();
        int typeMask = action & MotionEvent.ACTION_MASK;
        // Only events the detector leaves unconsumed, such as the lift after a drag, reach the
        // checks below and the children; consumed events end here as handled.
        if (mGestureDetector != null && !mGestureDetector.onTouchEvent(event)) {

            // A lift that ends a drag in ACTIVED or HOLDTARGET maps the path to a rect. WAITING is
            // set first so that the delayed HOLDTARGET switch posted in onScroll finds the state
            // changed and does nothing.
            if (typeMask == MotionEvent.ACTION_UP
                    && mTraceView != null && (mTraceState == ACTIVED || mTraceState == HOLDTARGET)
                    && mGestureEvent == SCROLL) {
                mTraceState = WAITING;
                mTraceView.mapToRect();
                return super.dispatchTouchEvent(event);
            } else if (typeMask == MotionEvent.ACTION_UP
                    && (mStateListener != null)) {
                mStateListener.handleUnactivatedState();
            }

            return super.dispatchTouchEvent(event);
        }

        return true;
    }

    /**
     * Leaves the control idle and hidden; activate must be called again before touches draw.
     */
    public void finishTrace() {
        mTraceState = FINISHED;
        mGestureEvent = COMMON;
        if (mTraceView != null) {
            mTraceView.clearTrace();
        }

        setVisibility(GONE);
    }

    public void activate() {
        setVisibility(VISIBLE);
        mGestureEvent = COMMON;
        // Shown with an empty canvas, ready for a new stroke or double tap.
        mTraceState = ACTIVED;
        if (mTraceView != null) {
            mTraceView.clearTrace();
        }
    }

    public void close() {
        setVisibility(GONE);
        // finishTrace hides the view as well, so close ends in the same state as finishTrace.
        finishTrace();
    }

    /**
     * Converts rect edges given as fractions of the trace view's size into pixels, clamping left
     * and top at 0 and right and bottom at the size. Example: a 1080x1920 view with rect (0.25,
     * 0.5, 0.75, 1.1) gives (270, 960, 810, 1920). Setting TRACING stops further drags and lets a
     * double tap cancel the box.
     */
    public void updateTraceRect(RectF rect) {
        if (mTraceView != null) {
            mTraceState = TRACING;
            LayoutParams layoutParams = (LayoutParams) mTraceView.getLayoutParams();
            int left = (int)Math.max((layoutParams.width * rect.left), 0);
            int top =  (int)Math.max((layoutParams.height * rect.top), 0);
            int right = (int)Math.min(layoutParams.width * rect.right, layoutParams.width);
            int bottom = (int)Math.min(layoutParams.height * rect.bottom, layoutParams.height);
            LogUtil.i(TAG, "trace rect:"+left+","+top+","+right+","+bottom);
            mTraceView.startTrace(left, top, right, bottom);
        }
    }

    /**
     * @param x
     * @param y the coordinate of current touch point.
     * @return if current touch point inside the origin point within the error range of 50 pixels.
     */
    private boolean containTouchPoint(float x, float y) {

        if (mTraceView == null) {
            return false;
        }

        boolean result = false;
        Region traceRegion = mTraceView.getTraceRegion();
        // A stroke shorter than half this view's width never counts as closed; for example, at
        // width 1080 the path must reach 540 px before a return to the start is accepted.
        if (mTraceView.getPathLength() < (getMeasuredWidth() / 2)) {
            return false;
        }
        // traceRegion is the filled area of the path as of the last onDraw, so it can trail the
        // newest segment. The point must also lie within 50 px of the start on each axis.
        if (traceRegion != null && traceRegion.contains((int) x, (int) y)) {
            //in current region
            PointF startPoint = mTraceView.getStartPoint();
            final float pointThreshold = 50.0f;
            if (startPoint != null && Math.abs(x - startPoint.x) < pointThreshold
                    && Math.abs(y - startPoint.y) < pointThreshold) {
                LogUtil.d(TAG, "Current region contain the touch point.");
                result = true;
            }
        }

        return result;

    }

    /**
     * Draws either the live finger path or, once a box is set, a dark mask with a rounded
     * transparent hole; isDrawTraceBox picks the mode. It also keeps the path's length, start
     * point and filled region for the closing test in the outer class.
     */
    private class PathTraceView extends View {

        final int TRACECOLOR = Color.parseColor("#99FFFFFF");
        final int MASKCOLOR = Color.parseColor("#7F000000");

        /**
         * CLEAR mode, used to erase the box area out of the mask.
         */
        private Xfermode xfermode;

        private Paint tracePaint;

        private Paint screenMaskPaint;

        private boolean isDrawTraceBox = false;

        private Path fingerTracePath;

        private RectF traceRect = new RectF();

        /**
         * Re-read from the path in addStartPoint, addBezierPoint and generateTracePath. Its length
         * drives the closing test and the sampling in findTraceBound.
         */
        private PathMeasure pathMeasure;

        private PointF startPoint;

        private RectF boundsRect = new RectF();

        private Region traceRegion = new Region();

        public PathTraceView(Context context) {
            super(context);
            setup();
        }

        private void setup() {
            tracePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            tracePaint.setDither(true);
            tracePaint.setStyle(Paint.Style.STROKE);
            tracePaint.setStrokeCap(Paint.Cap.ROUND);
            tracePaint.setStrokeWidth(ContextUtil.dp2px(6));
            tracePaint.setColor(TRACECOLOR);

            screenMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            screenMaskPaint.setDither(true);
            screenMaskPaint.setStyle(Paint.Style.FILL);
            screenMaskPaint.setColor(MASKCOLOR);

            xfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
            traceRect.setEmpty();
            boundsRect.setEmpty();
            traceRegion.setEmpty();

            fingerTracePath = new Path();
            pathMeasure = new PathMeasure(fingerTracePath, false);
            startPoint = new PointF();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (isDrawTraceBox) {
                // The mask fills the whole canvas, then the rounded rect drawn in CLEAR mode
                // erases that area to transparent; the paint's xfermode is removed afterwards.
                canvas.drawColor(MASKCOLOR);
                screenMaskPaint.setXfermode(xfermode);
                canvas.drawRoundRect(traceRect.left, traceRect.top, traceRect.right, traceRect.bottom,12,12,screenMaskPaint);
                screenMaskPaint.setXfermode(null);
            } else {
                // The filled region of the path, clipped to its bounds, is rebuilt on every draw,
                // which is why addBezierPoint invalidates.
                fingerTracePath.computeBounds(boundsRect, true);
                traceRegion.setPath(fingerTracePath, new Region((int)boundsRect.left, (int)boundsRect.top, (int)boundsRect.right, (int)boundsRect.bottom));
                canvas.drawPath(fingerTracePath, tracePaint);
            }
        }

        public void addBezierPoint(float spX, float spY, float anX, float anY) {
            // Appends a quadratic curve from the path's current end, then re-reads the path so
            // getPathLength includes the new segment.
            fingerTracePath.quadTo(spX, spY, anX, anY);
            pathMeasure.setPath(fingerTracePath, false);
            postInvalidate();
        }

        public void addStartPoint(float x, float y) {
            // Starts a fresh path and switches back to path mode without invalidating; the next
            // addBezierPoint triggers the redraw.
            fingerTracePath.reset();
            fingerTracePath.moveTo(x, y);
            startPoint.set(x,y);
            pathMeasure.setPath(fingerTracePath, false);
            isDrawTraceBox = false;
        }

        /**
         * Builds a straight diagonal across a box half the view's width and height, centred on (x,
         * y) and cut at the view's edges. Example: in a 1080x1920 view, a tap at (100, 960) gives
         * a line from (0, 480) to (370, 1440).
         */
        public void generateTracePath(float x, float y) {

            LayoutParams layoutParams = (LayoutParams) getLayoutParams();
            float width = layoutParams.width;
            float height = layoutParams.height;

            float[] vals = new float[2];
            getClampPos(x - (width / 4), x + (width / 4), 0, width, vals);
            float[] val2 = new float[2];
            getClampPos(y - (height / 4), y + (height / 4), 0, height, val2);
            fingerTracePath.reset();
            fingerTracePath.moveTo(vals[0], val2[0]);
            fingerTracePath.lineTo(vals[1], val2[1]);
            pathMeasure.setPath(fingerTracePath, false);
        }

        /**
         * Clamps only from at min and only to at max; an array whose length is not 2 is left
         * untouched.
         */
        private void getClampPos(float from, float to, float min, float max, float[] point) {
            if (point == null || point.length != 2) {
                return;
            }
            point[0] = Math.max(min, from);
            point[1] = Math.min(to, max);
        }

        /**
         * Samples the path at width/2 points and reports their bounds, together with the view
         * size, to the listener.
         */
        public void mapToRect() {
            LayoutParams layoutParams = (LayoutParams) getLayoutParams();
            // Min starts at the view size and max at 0, so each sample can only widen the box.
            int[] base = {layoutParams.width, layoutParams.height, 0, 0};
            int sampleNumber = layoutParams.width / 2;
            Rect rect = findTraceBound(base, sampleNumber);

            if (mStateListener != null) {
                mStateListener.onHandleTraceRect(new Size(layoutParams.width, layoutParams.height), rect);
            }
        }

        /**
         * Samples lie at step, 2*step, and so on up to the full length, so the start point itself
         * is not sampled; for example, a 2000 px path with 540 samples gives a step of about 3.7
         * px. With no samples (width under 2), the box stays at base, with left and top beyond
         * right and bottom. The edges are truncated to ints.
         */
        private Rect findTraceBound(int[] base, int sampleNumber) {
            float[][] poses = new float[sampleNumber][2];
            float[][] tans = new float[sampleNumber][2];
            float step = pathMeasure.getLength() / sampleNumber;
            for (int i = 0; i < sampleNumber; i++) {
                pathMeasure.getPosTan((i + 1) * step, poses[i], tans[i]);
            }
            float minX = base[0];
            float minY = base[1];
            float maxX = base[2];
            float maxY = base[3];
            for (int i = 0; i < poses.length; i++) {
                minX = Math.min(poses[i][0], minX);
                maxX = Math.max(poses[i][0], maxX);

                minY = Math.min(poses[i][1], minY);
                maxY = Math.max(poses[i][1], maxY);

            }
            return new Rect((int)minX, (int)minY, (int)maxX, (int)maxY);
        }

        /**
         * Switches to mask mode with the box in pixels, dropping the finger path and its region.
         */
        public void startTrace(int left, int top, int right, int bottom) {
            fingerTracePath.reset();
            boundsRect.setEmpty();
            traceRegion.setEmpty();
            isDrawTraceBox = true;
            traceRect.set(left, top, right, bottom);
            postInvalidate();
        }

        /**
         * Returns to path mode with nothing drawn.
         */
        public void clearTrace() {
            fingerTracePath.reset();
            traceRect.setEmpty();
            boundsRect.setEmpty();
            traceRegion.setEmpty();
            isDrawTraceBox = false;
            postInvalidate();
        }

        public Region getTraceRegion() {
            return traceRegion;
        }

        public PointF getStartPoint() {
            return startPoint;
        }

        public float getPathLength() {
            return pathMeasure != null ? pathMeasure.getLength() : 0;
        }


    }

    // Setter method

    public void setStateChangedListener(StateChangedListener listener) {
        mStateListener = listener;
    }

    public void setWrapTouchEventListener(WrapTouchEventListener listener) {
        mWrapTouchListener = listener;
    }
}

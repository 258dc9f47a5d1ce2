/*
 * Draws a shutter countdown: a white stroked ring that empties clockwise from the top over the
 * capture time, and a filled white disc that shrinks away in the first 50 ms and grows back in the
 * last 50 ms. start arms it and asks the listener for an update. Each draw call made while armed
 * reads the wall clock, recomputes the ring angle, the disc scale and the seconds label, paints,
 * then asks for another update. Frames keep coming until the time runs out or stop is called, and
 * both ends reset the shared start time, label and running flag.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.taltato.camera.R;
import com.taltato.common.utils.LogUtil;

public class ShutterTimeLoadingAnim {
    private static final String TAG = "ShutterTimeLoadingAnim";
    /**
     * Length in milliseconds of the disc's shrink at the start and of its regrowth at the end.
     */
    private static final int DURATION = 50;
    private boolean mShutterAnimStart;
    /**
     * -1 means no frame has been drawn yet; the first draw sets it and fires onAnimStart.
     */
    private long mShutterAnimStartTime = -1;
    private final CaptureAnimListener mListener;
    /**
     * Last seconds value sent to onTimeLoading, kept so the callback fires only when the value
     * changes; -1 forces the first send.
     */
    private long mLastTimeCount = -1;

    private final RectF mInsideRectF = new RectF();
    private final RectF mCircleRectF = new RectF();
    private final Paint mCirclePaint = new Paint();
    private final Paint mPaint = new Paint();

    private final float mAnimViewWidth;
    private final float mAnimViewHeight;
    private final float mAnimInsideRectSize;
    private final float mAnimInsideRadius;

    private Context mContext;

    private float mSweepAngle = 360;
    private float mShutterScaleFactor = 1f;
    private long mCaptureTime;

    public ShutterTimeLoadingAnim(Context context, CaptureAnimListener callback) {
        mListener = callback;
        mContext = context;
        mAnimViewWidth = context.getResources().getDimension(R.dimen.photo_shutter_button_size);
        mAnimViewHeight = context.getResources().getDimension(R.dimen.photo_shutter_button_size);
        mAnimInsideRectSize = context.getResources().getDimension(R.dimen.photo_shutter_button_inside_rect_size);
        mAnimInsideRadius = context.getResources().getDimension(R.dimen.photo_shutter_button_inside_radius);
        final float circleWidth = context.getResources().getDimension(R.dimen.photo_shutter_button_circle_size);

        mInsideRectF.left = (mAnimViewWidth - mAnimInsideRectSize) / 2;
        mInsideRectF.top = (mAnimViewHeight - mAnimInsideRectSize) / 2;
        mInsideRectF.right = mInsideRectF.left + mAnimInsideRectSize;
        mInsideRectF.bottom = mInsideRectF.top + mAnimInsideRectSize;

        // Insets the ring's bounds by half the stroke width so the stroke, which is centered on
        // the path, stays inside the button.
        mCircleRectF.left = circleWidth / 2;
        mCircleRectF.top = circleWidth / 2;
        mCircleRectF.right = mAnimViewWidth - mCircleRectF.left;
        mCircleRectF.bottom = mAnimViewHeight - mCircleRectF.top;

        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setColor(Color.WHITE);
        mCirclePaint.setStyle(Paint.Style.FILL);

        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(circleWidth);
    }

    public void start(long captureTime) {
        LogUtil.d(TAG, "start: " + captureTime);
        // A second start while one is running is ignored, so the capture time of the first call
        // stands.
        if (mShutterAnimStartTime != -1 || mShutterAnimStart) {
            return;
        }
        mShutterAnimStart = true;
        mCaptureTime = captureTime;
        mListener.update();
    }

    public void stop() {
        LogUtil.d(TAG, "stop: ");
        // Captured before clearing so onAnimEnd can tell whether a running countdown was cut
        // short.
        boolean lastAnimStart = mShutterAnimStart;
        mShutterAnimStart = false;
        mListener.update();
        mShutterAnimStartTime = -1;
        mLastTimeCount = -1;
        mListener.onAnimEnd(lastAnimStart);
    }

    public void draw(Canvas canvas) {
        if (!mShutterAnimStart) {
            return;
        }
        long animationTime = System.currentTimeMillis();
        getCapturingAnimTransformation(animationTime);
        drawShutterCountDown(canvas);

        // Asking for another update from every drawn frame is what keeps the animation going; it
        // stops once draw returns early.
        mListener.update();
    }

    private void drawShutterCountDown(Canvas canvas) {
        canvas.save();

        canvas.drawArc(mCircleRectF, -90, mSweepAngle, false, mPaint);

        canvas.drawCircle(mAnimViewWidth / 2, mAnimViewHeight / 2,
                (mAnimViewWidth / 2) * mShutterScaleFactor, mCirclePaint);

        canvas.restore();
    }

    private void getCapturingAnimTransformation(long currentTime) {
        if (mShutterAnimStartTime == -1) {
            mShutterAnimStartTime = currentTime;
            mListener.onAnimStart();
        }
        long animStartTime = mShutterAnimStartTime;
        // Fraction of the capture time elapsed, computed in float; 1500 ms into 3000 gives 0.5.
        float animProgress = (float) (currentTime - animStartTime) / mCaptureTime;
        // Within the first 50 ms this is the time since start, and after that the time left until
        // the end, so the disc shrinks and then regrows.
        float deltaTime = (currentTime - animStartTime) > DURATION ?
                animStartTime - currentTime + mCaptureTime : (currentTime - animStartTime);
        // With capture time 3000, 20 ms in gives scale 0.6 and 1000 ms in gives 0 (2000 ms left
        // exceeds 50). 2980 ms in gives 0.6 again. Past the end the time left goes negative and
        // the scale is clamped to 1.
        if (deltaTime <= DURATION) {
            mShutterScaleFactor = 1 - deltaTime / DURATION;
            if (mShutterScaleFactor > 1) {
                mShutterScaleFactor = 1;
            }
        } else {
            mShutterScaleFactor = 0;
        }
        boolean done = animProgress >= 1f;
        // The ring shrinks from 360 to 0 degrees; outside 0..1 the last angle is kept.
        if (animProgress >= 0 && animProgress <= 1) {
            mSweepAngle = (1 - animProgress) * 360;
        }
        // Reaching the end resets the same state as stop but reports onAnimEnd(false).
        if (done) {
            mShutterAnimStartTime = -1;
            mLastTimeCount = -1;
            mShutterAnimStart = false;
            mCaptureTime = 0;
            mListener.onAnimEnd(false);
        } else {
            // Whole seconds left, rounded down; the label shows this plus one. For 3000 ms, 2999
            // ms left shows 3 and 999 ms left shows 1.
            long countInt = (animStartTime - currentTime + mCaptureTime) / 1000;
            // When the capture time's fraction of a second is 500 ms or less, the first partial
            // second is merged into the next one. For 3200 ms, 3199 ms left gives 3, which is
            // lowered to 2, so "3" is shown for about 1200 ms instead of a brief "4".
            if ((countInt + 1) * 1000 > mCaptureTime && mCaptureTime % 1000 <= 500) {
                countInt = countInt - 1;
            }
            if (mLastTimeCount != countInt) {
                mLastTimeCount = countInt;
                mListener.onTimeLoading(String.valueOf(mLastTimeCount + 1));
            }
        }
    }

    public boolean isShutterAnimStart() {
        return mShutterAnimStart;
    }
}

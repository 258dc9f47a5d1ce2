/*
 * Draws a closed outline through detected document corner points over a camera preview and
 * animates it between detections. setPoint receives corners in analysis-frame coordinates.
 * Appearance and disappearance go through the main-thread UIHandler, while other updates store old
 * and new pairs in mPointDataList and start a move animation. onDraw interpolates each point over
 * MOVE_NUM_MAX frames, steps the stroke alpha over ALPHA_NUM_MAX frames, and maps points to view
 * space with the scales set by onPhotoAnalysisSizeChanged and onLayout. It keeps invalidating
 * itself until both counters finish, and pause, clear and every layout pass drop the stored points
 * and queued messages.
 */
package com.taltato.camera.ui.commonui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.taltato.camera.R;
import com.taltato.common.utils.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DocScannerView extends View {
    private static final String TAG = "DocScannerView";
    /**
     * Each animated onDraw advances mMoveNum by one, so a point reaches its new position when the
     * counter hits this value.
     */
    private static final int MOVE_NUM_MAX = 8;
    private static final int ALPHA_NUM_MAX = 15;

    /**
     * A switch message still goes through the handler queue, but with no added wait.
     */
    private static final int SWITCH_DELAY = 0;
    private static final int HIDE_DELAY = -1;

    private static final int MSG_SWITCH_POINTS = 1;
    private static final int MSG_HIDE_POINTS = 2;

    private final Paint mPaint;
    /**
     * Holds one entry per corner. Its size decides whether an incoming array is a plain update
     * (same count) or a shape change.
     */
    private final ArrayList<PointData> mPointDataList = new ArrayList<>();

    /**
     * Set while a MSG_SWITCH_POINTS message is queued, so repeated appear or disappear calls queue
     * only one message.
     */
    private boolean mStateSwitchPending = false;

    /**
     * Holds only the newest array handed over during an appear or disappear; the switch message
     * applies it.
     */
    private Point[] mPendingPoints;

    private boolean mIsMoveAnim;
    private boolean mPause;
    private int mMoveNum = 1;
    private int mAlphaNum = 1;
    private float mScaleX = 1.0f;
    private float mScaleY = 1.0f;
    private int mScanPreviewWidth;
    private int mScanPreviewHeight;
    private int mPreviewTranslationY;
    private int mOrientation = 0;


    /**
     * Written by the handler and read in onDraw. When true, alpha runs down from opaque to zero
     * instead of up.
     */
    private volatile boolean mSmartBlocked;

    private volatile boolean mStartTimer;

    private final int mLineColor;
    private final int mBaseYOffset = 0;

    private final Handler mHandler;

    @SuppressLint("HandlerLeak")
    public DocScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The handler runs on the main looper and holds the view only weakly, so queued messages
        // do not keep the view alive.
        mHandler = new UIHandler(Looper.getMainLooper(),this);
        Resources resources = getResources();
        mLineColor = ContextCompat.getColor(context,R.color.doc_scanner_view_line_color);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(resources.getDimension(R.dimen.doc_scanner_stroke_width));
    }

    /**
     * Calls are ignored while paused. newData must not be null, because its length is read.
     */
    public void setPoint(final Point[] newData) {
        if (mPause) {
            return;
        }
        // we send the message to delay the data update
        if (mPointDataList.size() != newData.length) {
            // A change in corner count resets the hide-timer flags and removes any queued hide
            // message.
            clearSmartTimer();
        }
        // we show the points immediately when first detect documents
        if ((newData.length > 0 && mPointDataList.size() == 0) || (newData.length == 0 && mPointDataList.size() > 0)) {
            // Going from no points to some, or from some to none, is deferred to
            // MSG_SWITCH_POINTS. That handler also restarts the alpha counter at 1, so the
            // outline's fade starts over.
            mPendingPoints = newData;
            if (!mStateSwitchPending) {
                mStateSwitchPending = true;
                mHandler.sendEmptyMessageDelayed(MSG_SWITCH_POINTS, SWITCH_DELAY);
            }
            return;
        }
        // A same-state update cancels a queued switch, so a stale mPendingPoints is not applied
        // afterwards.
        if (mStateSwitchPending) {
            mStateSwitchPending = false;
            mHandler.removeMessages(MSG_SWITCH_POINTS);
        }
        // While a move animation runs, new arrays are dropped rather than queued, and the outline
        // finishes its current move first.
        if (!mIsMoveAnim) {
            updatePointData(newData);
            doAnimation();
        }
    }

    public void pause() {
        mPause = true;
        clear();
    }

    public void resume() {
        mPause = false;
        clearSmartTimer();
    }

    private void clearSmartTimer() {
        mStartTimer = false;
        mSmartBlocked = false;
        mHandler.removeMessages(MSG_HIDE_POINTS);
    }

    public void setTextureTranslationY(int y) {
        mPreviewTranslationY = y;
    }

    public void clear() {
        mPointDataList.clear();
        clearSmartTimer();
        mHandler.removeMessages(MSG_SWITCH_POINTS);
        mStateSwitchPending = false;
        // invalidate may only be called on the UI thread, and postInvalidate lets clear run from
        // any other thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    public void setOrientation(int orientation) {
        if (mOrientation != orientation) {
            mOrientation = orientation;
            invalidate();
        }
    }

    private void updatePointData(Point[] newData) {
        // When the count changes, the list is rebuilt with null old points, so those corners
        // appear in place. With the same count, each newData shifts into oldData so onDraw can
        // interpolate between them.
        if (newData.length != mPointDataList.size()) {
            mPointDataList.clear();
            for (Point point : newData) {
                mPointDataList.add(new PointData(null, point));
            }
        } else {
            for (int i = 0; i < newData.length; i++) {
                mPointDataList.get(i).oldData = mPointDataList.get(i).newData;
                mPointDataList.get(i).newData = newData[i];
            }
        }
    }

    private void doAnimation() {
        //use move animation
        mIsMoveAnim = true;
        // Only the move counter restarts here. mAlphaNum is left as it is, so an update to a
        // visible outline keeps its current alpha step.
        mMoveNum = 1;
        invalidate();
    }
    /*
     * @param left the Left position, relative to parent
     * @param top the Top position, relative to parent
     * @param right the Right position, relative to parent
     * @param bottom the Bottom position, relative to parent
     */

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mScanPreviewWidth !=0 ){
            // The scale is analysis pixels per view pixel; for example, 720 analysis pixels across
            // a 1080-pixel-wide view gives 0.667. It stays 1.0 until the analysis size is known.
            mScaleX = 1.0f * mScanPreviewWidth / getWidth();
        }
        if (mScanPreviewHeight != 0){
            mScaleY = 1.0f * mScanPreviewHeight / getHeight();
        }
        clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPointDataList.size() <= 0){
            return;
        }
        LogUtil.i(TAG, "onDraw: mPointDataList.size = " + mPointDataList.size() + ", mAlphaNum = " + mAlphaNum + ", mSmartBlocked = " + mSmartBlocked);
        // Once a fade-out reaches its last step nothing is drawn, and the move flag is released so
        // setPoint accepts data again.
        if ((mSmartBlocked && mAlphaNum >= ALPHA_NUM_MAX) || mPointDataList.size() <= 0) {
            mAlphaNum = ALPHA_NUM_MAX;
            mIsMoveAnim = false;
        } else {
            LogUtil.i(TAG, "onDraw: viewWidth = " + getWidth() + ", viewHeight = " + getHeight());
            // Vertical offset applied to the points to follow the preview's translation.
            int yOffset = (mBaseYOffset - mPreviewTranslationY);
            canvas.save();

            if (mMoveNum > MOVE_NUM_MAX) {
                mMoveNum = MOVE_NUM_MAX;
            }
            if (mAlphaNum > ALPHA_NUM_MAX) {
                mAlphaNum = ALPHA_NUM_MAX;
            }
            Point[] currentPointList = new Point[mPointDataList.size()] ;
            for (int i = 0 ; i < mPointDataList.size(); i++) {
                PointData pointData = mPointDataList.get(i);
                float curX;
                float curY;
                if (pointData.oldData != null) {
                    // Example: old x 100, new x 180 and mMoveNum 2 give 100 + 80 * 2/8 = 120.
                    curX = pointData.oldData.x + ((pointData.newData.x - pointData.oldData.x) * (mMoveNum / (float) MOVE_NUM_MAX));
                    curY = pointData.oldData.y + ((pointData.newData.y - pointData.oldData.y) * (mMoveNum / (float) MOVE_NUM_MAX));
                } else {
                    curX = pointData.newData.x;
                    curY = pointData.newData.y;
                }
                // The analysis frame is rotated, so its x and y swap on screen.
                float viewX = (mScanPreviewWidth - curY) / mScaleX;
                float viewY = curX / mScaleY + yOffset;
                currentPointList[i] = new Point((int) viewX, (int) (viewY));
            }
            if (mSmartBlocked) {
                // On a fade-out, alpha falls by 255/15 = 17 per step, from 238 at step 1 down to 0
                // at step 15. The fade-in below mirrors this and ends at 255.
                mPaint.setAlpha(mAlphaNum < ALPHA_NUM_MAX ? 0xff - (int) ((mAlphaNum / (float) ALPHA_NUM_MAX) * (0xff)) : 0);
            } else {
                mPaint.setAlpha(mAlphaNum < ALPHA_NUM_MAX ? (int) ((mAlphaNum / (float) ALPHA_NUM_MAX) * (0xff)) : 0xff);
            }

            drawView(canvas, currentPointList);
            canvas.restore();

            // Each pass draws one frame and schedules the next until both counters are at their
            // maximum.
            if (!(mMoveNum >= MOVE_NUM_MAX && mAlphaNum >= ALPHA_NUM_MAX)){
                //calculate move animation
                mMoveNum++;
                //calculate Alpha animation
                mAlphaNum++;
                invalidate();
            } else {
                mIsMoveAnim = false;
            }
        }
        super.onDraw(canvas);
    }

    public void onPreviewSizeChanged() {
        // After a preview size change, points are ignored until resume is called.
        pause();
    }

    public void onPhotoAnalysisSizeChanged(int width, int height) {
        // analysis is rotate 90 or 270
        mScanPreviewWidth = Math.min(width, height);
        mScanPreviewHeight = Math.max(width, height);
        // Before the first layout the view size is 0, so scaling is left to onLayout.
        if (getWidth()!= 0){
            mScaleX = 1.0f * mScanPreviewWidth / getWidth();
        }
        if (getHeight()!= 0){
            mScaleY = 1.0f * mScanPreviewHeight / getHeight();
        }

        if (LogUtil.isLoggable(Log.DEBUG)){
            LogUtil.d(TAG, "onPreviewSizeChanged: mPreviewWidth = " + mScanPreviewWidth + ", mPreviewHeight = " + mScanPreviewHeight + ", mScale = " + mScaleX + ", mScaleY = " + mScaleY + ", getWidth = " + getWidth() + ", getHeight = " + getHeight());
        }
    }

    private void drawView(Canvas canvas, Point[] originPoints) {
        // The points are joined in order and the path goes back to the first point, so four
        // corners give a closed quadrilateral.
        if (originPoints == null || originPoints.length == 0) {
            return;
        }

        Path path = new Path();
        int firstX = 0;
        int firstY = 0;
        Point p;
        for (int i = 0; i < originPoints.length; i++) {
            p = originPoints[i];
            if (i == 0) {
                firstX = p.x;
                firstY = p.y;
                path.moveTo(firstX, firstY);
            } else {
                path.lineTo(p.x, p.y);
            }
        }

        path.lineTo(firstX, firstY);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mLineColor);
        canvas.drawPath(path, mPaint);
    }

    /**
     * oldData is null for a freshly added corner, and onDraw then draws newData directly without
     * interpolating.
     */
    private static class PointData {
        Point oldData;
        Point newData;

        PointData(Point oldData, Point newData) {
            this.oldData = oldData;
            this.newData = newData;
        }
    }

    @SuppressLint("HandlerLeak")
    private static class UIHandler extends Handler {
        private final WeakReference<DocScannerView> docScannerView;

        public UIHandler(@NonNull Looper looper, DocScannerView docScannerView) {
            super(looper);
                this.docScannerView = new WeakReference<>(docScannerView);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // The view may have been collected while a message was waiting in the queue, in which
            // case the message is dropped.
            if (this.docScannerView.get() == null) {
                LogUtil.w(TAG, "current instance has been destroy");
                return;
            }
            switch (msg.what) {
                case MSG_SWITCH_POINTS:
                    // The pending array is applied and the move animation restarts, with alpha
                    // restarted at 1 so the outline fades.
                    docScannerView.get().mStateSwitchPending = false;
                    docScannerView.get().updatePointData(docScannerView.get().mPendingPoints);
                    docScannerView.get().mAlphaNum = 1;
                    docScannerView.get().doAnimation();
                    break;
                case MSG_HIDE_POINTS:
                    LogUtil.v(TAG,"handleMessage MSG_HIDE_POINTS");
                    // This only sets state for a fade-out and does not invalidate, so the fade
                    // begins on the next onDraw.
                    docScannerView.get().mSmartBlocked = true;
                    docScannerView.get().mStartTimer = false;
                    docScannerView.get().mAlphaNum = 1;
                    break;
            }
        }


    }

}

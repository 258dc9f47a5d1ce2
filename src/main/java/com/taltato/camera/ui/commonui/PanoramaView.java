/*
 * Runs the panorama capture overlay, which has a thumbnail of the stitched image, a bound marker
 * that follows the camera offset and a direction arrow, and shares screen regions with a
 * PanoramaViewListener. init and unInit post messages to a main-looper UIHandler, which stores the
 * listener, computes regions and hands them out through requestUINode. initAnimation must run
 * before startCapture, because startCapture and stopCapture use mArrowAnim directly. During a
 * capture, updatePreview stores the newest bitmap, onMove lays out the thumbnail and marker from
 * it, and stopCapture restores the idle layout. Tapping the preview area while idle plays a switch
 * animation, and the end of that animation flips the layout direction and reports the new
 * direction.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.text.TextUtilsCompat;

import com.taltato.camera.R;
import com.taltato.camera.ui.modeui.IPanoramaView;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;

import java.util.Locale;

public class PanoramaView extends RelativeLayout implements IPanoramaView {
    private static final String TAG = PanoramaView.class.getSimpleName();

    /**
     * Message codes for UIHandler; routing init, teardown and visibility changes through the main
     * looper keeps view work on the UI thread whichever thread calls in.
     */
    private static final int MSG_INIT = 0;
    private static final int MSG_UNINIT = 1;
    private static final int MSG_HANDLE_SMALL_PREVIEW = 2;
    private static final int MSG_ARROW_UPDATE = 3;

    private ImageView mPreviewView;
    private ImageView mPromptBoundView;
    private ImageView mArrowView;

    private FrameLayout mPreviewLayout;

    private Bitmap mPreviewBitmap;

    /**
     * Null until initAnimation loads them, and reset to null again by MSG_UNINIT.
     */
    private Animation mArrowAnim = null;
    private Animation mSwitchDirectionAnimLeft2Right = null;
    private Animation mSwitchDirectionAnimRight2Left = null;
    /**
     * isSwitchRunning spans a switch animation's start to its end, and isWorking spans
     * startCapture to stopCapture; while either is true, switchDirection ignores taps.
     */
    private boolean isSwitchRunning = false;
    private boolean isWorking = false;
    private boolean mSmallPreviewVisible = false;
    /**
     * Set only after MSG_INIT has run on the main thread, so handleSmallPreviewShow drops requests
     * made between init and that moment.
     */
    private boolean mInitialized = false;

    private UIHandler mHandler;
    /**
     * Read from ContextUtil's static fields when the view is built; only its width is used, as the
     * right edge of the background rectangle.
     */
    private Size mScreenSize;
    private Size mPicSize;
    private boolean mIsSlowDownHint = false;

    private PanoramaViewListener mPanoramaViewListener;

    /**
     * -1 means no baseline yet; getPreviewLayout stores the first bitmap width of a capture here,
     * and stopCapture resets it.
     */
    private int mImageOffset = -1;
    /**
     * Preview view width minus the first bitmap width, recorded together with mImageOffset.
     */
    private int mDeviation = 0;

    private final int mSmallPreviewMargin;
    private final int mSmallPreviewVerticalMargin;

    /**
     * Passes the current direction; SwitchDirectListener reverses it when the animation ends.
     */
    private OnClickListener mDirectionSwitchClickListener = view -> {
        switchDirection(getDirection());
    };

    private class UIHandler extends Handler {
        public UIHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_INIT:
                    PanoramaViewListener listener = (PanoramaViewListener)msg.obj;
                    LogUtil.d(TAG, "[init] listener = " + listener);
                    mPreviewView.setVisibility(View.INVISIBLE);
                    mPromptBoundView.setVisibility(View.INVISIBLE);
                    // The listener must be stored before the next two calls, since both return
                    // early without it.
                    mPanoramaViewListener = listener;
                    updateSmallPreview();
                    openSmallPreview();
                    PanoramaView.this.setVisibility(VISIBLE);
                    if (listener != null) {
                        // Reports the preview layout's width but the preview image view's height,
                        // as measured when the message runs.
                        listener.onPanoramaViewInited(mPreviewLayout.getWidth(), mPreviewView.getHeight());
                    }
                    mInitialized = true;
                    break;
                case MSG_UNINIT:
                    LogUtil.d(TAG, "[unInit]");
                    PanoramaView.this.setVisibility(GONE);
                    closeSmallPreview();

                    // After teardown, initAnimation has to run again before startCapture, since
                    // mArrowAnim is now null.
                    mArrowView.setAnimation(null);
                    mArrowAnim = null;

                    if (mSwitchDirectionAnimLeft2Right != null) {
                        mSwitchDirectionAnimLeft2Right.cancel();
                        mSwitchDirectionAnimLeft2Right = null;
                    }
                    if (mSwitchDirectionAnimRight2Left != null) {
                        mSwitchDirectionAnimRight2Left.cancel();
                        mSwitchDirectionAnimRight2Left = null;
                    }

                    mInitialized = false;
                    break;
                case MSG_HANDLE_SMALL_PREVIEW:
                    LogUtil.d(TAG, "[handle small preview] " + msg.obj);
                    // Only a Boolean true opens; false or a null payload closes.
                    if (msg.obj != null && (boolean) msg.obj) {
                        openSmallPreview();
                    } else {
                        closeSmallPreview();
                    }
                    break;
                case MSG_ARROW_UPDATE:
                    if (mArrowView != null && msg.obj != null) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mArrowView.getLayoutParams();
                        // The payload is the Integer pixel width queued by onPanoSlowDownHint.
                        lp.width = (int) msg.obj;
                        mArrowView.setLayoutParams(lp);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public PanoramaView(Context context) {
        this(context, null);
    }

    public PanoramaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PanoramaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // getDimensionPixelOffset truncates to whole pixels, while getDimensionPixelSize rounds
        // and yields at least one pixel for a non-zero size.
        mSmallPreviewMargin = context.getResources().getDimensionPixelOffset(
                R.dimen.panorama_small_preview_margin);
        mSmallPreviewVerticalMargin = context.getResources().getDimensionPixelSize(R.dimen.panorama_small_preview_vertical_margin);
        mScreenSize = new Size(ContextUtil.sScreenW, ContextUtil.sScreenH);

        // Bound to the main looper, so every message is handled on the UI thread.
        mHandler = new UIHandler(Looper.getMainLooper());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mPreviewView = findViewById(R.id.pano_preview);
        mPromptBoundView = findViewById(R.id.prompt_bound_view);
        mArrowView = findViewById(R.id.arrow_view);

        mPreviewLayout = findViewById(R.id.pano_preview_layout);
        // A tap asks for a direction switch; switchDirection refuses it during a capture.
        mPreviewLayout.setOnClickListener(mDirectionSwitchClickListener);

        // In a right-to-left locale the view starts in direction 1, with the left-pointing arrow.
        if (isRTL()) {
            LogUtil.i(TAG, "onFinishInflate, isRTL");
            mArrowView.setImageResource(R.drawable.arrows_left);
            setLayoutDirection(LAYOUT_DIRECTION_RTL);
        }
    }

    private boolean isRTL() {
        return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault())
                == View.LAYOUT_DIRECTION_RTL;
    }

    @Override
    public void init(PanoramaViewListener listener, Size picSize) {
        LogUtil.i(TAG, "init: " + picSize);
        // Assigned on the caller's thread before the message is queued, so updateSmallPreview can
        // read it when MSG_INIT runs.
        mPicSize = picSize;
        if (mHandler != null)
            mHandler.obtainMessage(MSG_INIT, listener).sendToTarget();
    }

    @Override
    public void unInit() {
        if (mHandler != null) {
            // Clearing the queue first drops a pending MSG_INIT or a delayed arrow resize, so
            // neither runs after teardown.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.obtainMessage(MSG_UNINIT).sendToTarget();
        }
    }

    @Override
    public void startCapture() {
        LogUtil.d(TAG, "[startCapture]");
        isWorking = true;
        showSmallPreview(false);
        mArrowView.setAnimation(mArrowAnim);
        // Throws if initAnimation has not run, because mArrowAnim is still null.
        mArrowAnim.start();
    }

    @Override
    public void stopCapture() {
        LogUtil.d(TAG, "[stopCapture]");
        // updateNow forces the normal arrow width at once rather than after the delay.
        onPanoSlowDownHint(false, true);
        mPreviewView.setVisibility(View.INVISIBLE);
        mPreviewView.setImageBitmap(null);
        if (mPreviewBitmap != null) {
            mPreviewBitmap = null;
        }
        // Resetting the sentinel makes the next capture record a fresh baseline in
        // getPreviewLayout.
        mImageOffset = -1;
        resetLayout();
        mPromptBoundView.setVisibility(View.INVISIBLE);
        mArrowAnim.cancel();
        mArrowView.setAnimation(null);
        showSmallPreview(true);
        isWorking = false;
    }

    @Override
    public void updatePreview(Bitmap previewBitmap) {
        if (previewBitmap == null) {
            return;
        }
        // Only stores the bitmap; the next onMove call displays it.
        mPreviewBitmap = previewBitmap;
    }

    @Override
    public void onMove(Point offset, int direction, Size size) {
        LogUtil.d(TAG, "[onMove] offset = " + offset
                + ", direction = " + direction + ", picture size = " + size);
        if (mPreviewBitmap == null) {
            return;
        }

        Rect newLayout = getPreviewLayout(offset, size);
        // Example: with a preview layout 300 px high, the threshold is 100, so a marker top of 100
        // or -100 and beyond selects the warning drawable.
        boolean isExceed = Math.abs(newLayout.top) >= mPreviewLayout.getHeight() / 3;
        mPromptBoundView.setImageResource(isExceed ? R.drawable.offset_indicator_warn
                : R.drawable.offset_indicator);

        final RelativeLayout.LayoutParams boundParams =
                (RelativeLayout.LayoutParams) mPromptBoundView.getLayoutParams();
        boundParams.topMargin = newLayout.top;
        // A start margin, so the shift is measured from the leading edge in both layout
        // directions.
        boundParams.setMarginStart(mSmallPreviewMargin + newLayout.left);
        mPromptBoundView.requestLayout();

        FrameLayout.LayoutParams previewParams =
                (FrameLayout.LayoutParams) mPreviewView.getLayoutParams();
        // The width only grows during a capture; resetLayout sets it back in stopCapture.
        previewParams.width = Math.max(mPreviewBitmap.getWidth(), previewParams.width);
        previewParams.height = mPreviewBitmap.getHeight();
        mPreviewView.requestLayout();

        mPreviewView.setImageBitmap(mPreviewBitmap);
        // The first frame also reveals the bound marker that MSG_INIT and stopCapture hid.
        if (mPreviewView.getVisibility() != View.VISIBLE) {
            mPromptBoundView.setVisibility(View.VISIBLE);
            mPreviewView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void handleSmallPreviewShow(boolean show) {
        // Requests are dropped until MSG_INIT has been processed.
        if (!mInitialized)
            return;
        Message msg = mHandler.obtainMessage(MSG_HANDLE_SMALL_PREVIEW);
        msg.obj = show;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onPanoSlowDownHint(boolean isSlowDown, boolean updateNow) {
        // A call with an unchanged state is ignored unless updateNow asks for the width to be
        // reapplied.
        if (mIsSlowDownHint == isSlowDown && !updateNow) {
            return;
        }
        mIsSlowDownHint = isSlowDown;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mArrowView.getLayoutParams();
        int width =  mIsSlowDownHint
                ? getContext().getResources().getDimensionPixelOffset(R.dimen.panorama_arrow_slow_down_size)
                : getContext().getResources().getDimensionPixelOffset(R.dimen.panorama_arrow_size);
        // Entering slow-down always applies at once; only the return to the normal width can be
        // deferred.
        updateNow = updateNow || mIsSlowDownHint;
        LogUtil.i(TAG, "onPanoSlowDownHint: mIsSlowDownHint = " + mIsSlowDownHint
                + ", updateNow = " + updateNow);
        // Only the newest deferred width stays queued, so a new slow-down hint cancels a pending
        // change back.
        if (mHandler.hasMessages(MSG_ARROW_UPDATE)) {
            mHandler.removeMessages(MSG_ARROW_UPDATE);
        }

        if (updateNow) {
            lp.width = width;
            mArrowView.setLayoutParams(lp);
        } else {
            // shrinking back to the normal size is delayed
            Message msg = Message.obtain(mHandler);
            msg.what = MSG_ARROW_UPDATE;
            msg.obj = width;
            mHandler.sendMessageDelayed(msg, 2500L);
        }

    }

    private void switchDirection(int direction) {
        LogUtil.d(TAG, "[switchDirection] direction = "
                + direction + ", isSwitchRunning = " + isSwitchRunning
                + ", isWorking = " + isWorking);
        if (isSwitchRunning || isWorking) {
            return;
        }

        // A tap does nothing unless the listener allows switching and initAnimation has created
        // both switch animations.
        if (mPanoramaViewListener != null && mPanoramaViewListener.isDirectionSwitchAccessible()) {
            if (mSwitchDirectionAnimLeft2Right != null
                    && mSwitchDirectionAnimRight2Left != null) {
                mArrowView.clearAnimation();
                switch (direction) {
                    case 0: /* left to right */
                        mArrowView.setAnimation(mSwitchDirectionAnimLeft2Right);
                        mSwitchDirectionAnimLeft2Right.start();
                        break;
                    case 1: /* right to left */
                        mArrowView.setAnimation(mSwitchDirectionAnimRight2Left);
                        mSwitchDirectionAnimRight2Left.start();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private int getDirection() {
        // 0 when the layout is not right-to-left, 1 when it is.
        return PanoramaView.this.getLayoutDirection() != LAYOUT_DIRECTION_RTL ? 0 : 1;
    }

    private void openSmallPreview() {
        if (mPanoramaViewListener != null) {
            // Sends request 919 with mShowArrow as its payload; with no listener set, neither the
            // request nor the flag change happens.
            mPanoramaViewListener.requestUINode(919, 0, 0, mShowArrow);
            mSmallPreviewVisible = true;
        }
    }

    private void closeSmallPreview() {
        if (mPanoramaViewListener != null) {
            mPanoramaViewListener.requestUINode(920, 0, 0, null);
            mSmallPreviewVisible = false;
        }
    }

    private void showSmallPreview(boolean show) {
        if (mPanoramaViewListener == null) {
            return;
        }
        if (show) {
            // Request 923 when showing and 922 when hiding; the flag follows only when a listener
            // exists.
            mPanoramaViewListener.requestUINode(923, 0, 0, null);
        } else {
            mPanoramaViewListener.requestUINode(922, 0, 0, null);
        }
        mSmallPreviewVisible = show;
    }

    private void updateSmallPreview() {
        if (mPanoramaViewListener == null || mPreviewLayout == null)
            return;

        ViewGroup parent = (ViewGroup) getParent();
        if (null == parent) {
            return;
        }
        // The safe zone is the preview layout's vertical span, shifted by the parent's top so it
        // is measured in the parent's own container.
        int safeZoneTop = mPreviewLayout.getTop() + parent.getTop();
        int safeZoneBottom = mPreviewLayout.getBottom() + parent.getTop();

        Rect background = new Rect();
        background.set(0,  safeZoneTop, mScreenSize.getWidth(), safeZoneBottom);
        mPanoramaViewListener.requestUINode(924, 0, 0, background);

        LogUtil.d(TAG, "[updateSmallPreview] background : " + background);
        LogUtil.i(TAG, "updateSmallPreview: " + mPicSize);
        // Example: for a 4000x3000 picture and a marker 400 px high, 3000/4000*400 gives 300,
        // which becomes the marker's width.
        int previewHeight = (int)((float)mPicSize.getHeight() / mPicSize.getWidth()
                * mPromptBoundView.getHeight());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mPromptBoundView.getLayoutParams();
        lp.width = previewHeight;
        mPromptBoundView.requestLayout();
        Rect area = new Rect();
        // Direction 0 places the area one margin in from the left edge; direction 1 places it one
        // margin in from the right edge. With a left of 0, a margin of 16 and a width of 300,
        // direction 0 spans x from 16 to 316.
        if (getDirection() == 0) {
            area.set(getLeft() + mSmallPreviewMargin, safeZoneTop + mSmallPreviewVerticalMargin,
                    getLeft() + mSmallPreviewMargin + previewHeight, safeZoneBottom - mSmallPreviewVerticalMargin);
        } else if  (getDirection() == 1) {
            area.set(getRight() - mSmallPreviewMargin - previewHeight, safeZoneTop + mSmallPreviewVerticalMargin,
                    getRight() - mSmallPreviewMargin, safeZoneBottom - mSmallPreviewVerticalMargin);
        }
        LogUtil.d(TAG, "[updateSmallPreview] area : " + area);
        mPanoramaViewListener.requestUINode(921, 0, 0, area);
    }

    private Rect getPreviewLayout(Point offset, Size size) {
        // Only left (the horizontal shift) and top (the vertical shift) are filled in; right and
        // bottom stay 0.
        Rect newLayout = new Rect();
       // Scales picture pixels to preview pixels, e.g. a 300 px high layout over a 1200 px wide
       // picture gives 0.25.
       double rate = (double)mPreviewLayout.getHeight() / size.getWidth();

        // On the first frame of a capture this records the baseline: a 120 px view with a 100 px
        // bitmap gives a deviation of 20 and a baseline of 100.
        if (mImageOffset < 0) {
            mDeviation = mPreviewView.getWidth() - mPreviewBitmap.getWidth();
            mImageOffset = mPreviewBitmap.getWidth();
        }
        // Growth since the baseline: a later 180 px bitmap gives 180 - 100 - 20 = 60.
        int imageOffset = mPreviewBitmap.getWidth() - mImageOffset - mDeviation;

        int scaleX = (int)(offset.x * rate);
        LogUtil.d(TAG, "imageOffset = " + imageOffset
                + ", offsetX =" + scaleX);
        // The shift is capped by how far the image has grown, then made positive; a scaled offset
        // of 100 against a growth of 60 yields 60, and -40 against 60 yields 40.
        scaleX = Math.abs(Math.abs(imageOffset) >= Math.abs(scaleX) ? scaleX : imageOffset);
        // The vertical shift has its sign reversed, so an offset.y of 40 at rate 0.25 gives a top
        // of -10.
        int topOffset = (int)(-offset.y * rate);
        newLayout.set(scaleX, topOffset, 0, 0);

        LogUtil.d(TAG, "mPromptBoundView layout : " + newLayout
                + ", small preview size = "
                + mPreviewBitmap.getWidth() + "x" + mPreviewBitmap.getHeight());

        return newLayout;
    }

    private void resetLayout() {
        mPromptBoundView.setImageResource(R.drawable.offset_indicator);

        final RelativeLayout.LayoutParams boundParams =
                (RelativeLayout.LayoutParams) mPromptBoundView.getLayoutParams();
        // Restores the idle margins before the start margin is set again for the current layout
        // direction.
        boundParams.setMargins(0, mSmallPreviewVerticalMargin, 0, mSmallPreviewVerticalMargin);
        boundParams.setMarginStart(mSmallPreviewMargin);
        mPromptBoundView.requestLayout();

        mArrowView.setTranslationY(0);

        FrameLayout.LayoutParams previewParams =
                (FrameLayout.LayoutParams) mPreviewView.getLayoutParams();
        // The thumbnail width goes back to the marker width set in updateSmallPreview.
        previewParams.width = boundParams.width;
        mPreviewView.requestLayout();
    }


    /**
     * Posting the visibility change puts it on the view's UI queue, whichever thread runs this
     * Runnable.
     */
    private Runnable mShowArrow = new Runnable() {
        @Override
        public void run() {
            post(() -> mArrowView.setVisibility(VISIBLE));
        }
    };

    @Override
    public void initAnimation(PanoramaViewListener listener) {
        mArrowAnim = AnimationUtils.loadAnimation(getContext(), R.anim.playing_arrows_anim);
        mArrowAnim.setRepeatMode(Animation.RESTART);
        // Loops with no end until stopCapture cancels it.
        mArrowAnim.setRepeatCount(Animation.INFINITE);

        // One listener instance serves both switch animations, and it keeps the listener passed
        // here, not the one given to init.
        Animation.AnimationListener switchListener = new SwitchDirectListener(listener);
        mSwitchDirectionAnimLeft2Right = AnimationUtils.loadAnimation(getContext(),
                R.anim.switch_panorama_direction_anim_left2right);
        mSwitchDirectionAnimLeft2Right.setRepeatCount(0);
        mSwitchDirectionAnimLeft2Right.setAnimationListener(switchListener);

        mSwitchDirectionAnimRight2Left = AnimationUtils.loadAnimation(getContext(),
                R.anim.switch_panorama_direction_anim_right2left);
        mSwitchDirectionAnimRight2Left.setRepeatCount(0);
        mSwitchDirectionAnimRight2Left.setAnimationListener(switchListener);

        // In a right-to-left locale the view already starts in direction 1 with no animation, so
        // regions are recomputed and that direction is reported here.
        if (isRTL()) {
            LogUtil.i(TAG, "initAnimation, isRTL");
            updateSmallPreview();
            if (null != listener) {
                listener.onPanoDirectionSwitchEnd(getDirection());
            }
        }
    }

    @Override
    public void onMove(Point offset, int direction) {
        if (mPreviewBitmap == null) {
            return;
        }

        final RelativeLayout.LayoutParams boundParams =
                (RelativeLayout.LayoutParams) mPromptBoundView.getLayoutParams();
        // The marker's trailing edge follows offset.x: a margin of 16, an x of 200 and a 60 px
        // marker give a start margin of 156.
        boundParams.setMarginStart(
                mSmallPreviewMargin + offset.x - mPromptBoundView.getWidth());
        mPromptBoundView.requestLayout();

        mArrowView.setTranslationY(offset.y);

        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) mPreviewView.getLayoutParams();
        params.width = Math.max(mPreviewBitmap.getWidth(), params.width);
        params.height = mPreviewBitmap.getHeight();
        mPreviewView.requestLayout();

        mPreviewView.setImageBitmap(mPreviewBitmap);
        // Unlike the other onMove, this one only reveals the thumbnail, not the bound marker.
        if (mPreviewView.getVisibility() != View.VISIBLE) {
            mPreviewView.setVisibility(View.VISIBLE);
        }
    }

    private class SwitchDirectListener implements Animation.AnimationListener {
        private PanoramaViewListener mSwitchListener;

        public SwitchDirectListener(PanoramaViewListener listener) {
            mSwitchListener = listener;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            LogUtil.d(TAG, "onAnimationStart");
            isSwitchRunning = true;
            if (mSwitchListener != null) {
                mSwitchListener.onPanoDirectionSwitchStart();
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            LogUtil.d(TAG, "onAnimationEnd");
            isSwitchRunning = false;
            // Reads the old direction and reverses it: 0 becomes right-to-left with the left
            // arrow, and 1 becomes left-to-right with the right arrow.
            switch (getDirection()) {
                case 0:
                    mArrowView.setImageResource(R.drawable.arrows_left);
                    PanoramaView.this.setLayoutDirection(LAYOUT_DIRECTION_RTL);
                    break;
                case 1:
                    mArrowView.setImageResource(R.drawable.arrows_right);
                    PanoramaView.this.setLayoutDirection(LAYOUT_DIRECTION_LTR);
                    break;
                default:
                    break;
            }
            // Regions are recomputed for the new side before the new direction is reported.
            updateSmallPreview();

            if (mSwitchListener != null) {
                mSwitchListener.onPanoDirectionSwitchEnd(getDirection());
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}

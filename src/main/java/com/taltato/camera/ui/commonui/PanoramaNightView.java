/*
 * A panorama-capture overlay showing a scrollable thumbnail strip of the stitched preview, a
 * boundary indicator, two guide markers and a direction arrow. The init and unInit calls are
 * queued on a main-looper handler, so visibility changes and listener callbacks run on the UI
 * thread in call order. The capture direction is kept as the view's own layout direction: LTR is
 * direction 0 and RTL is direction 1. A click plays a switch animation whose end flips that layout
 * direction, recomputes the rectangles sent to the listener and reports the new direction. During
 * capture, onMove places the guides and scrolls the strip to keep the target in sight.
 */
package com.taltato.camera.ui.commonui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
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
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;

import com.taltato.camera.R;
import com.taltato.camera.ui.modeui.IPanoramaView;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;

import java.util.Locale;

public class PanoramaNightView extends RelativeLayout implements IPanoramaView {
    private final static String TAG = PanoramaNightView.class.getSimpleName();
    /**
     * Message codes handled by UIHandler; unInit clears every queued message before posting
     * MSG_UNINIT.
     */
    private final static int MSG_INIT = 0;
    private final static int MSG_UNINIT = 1;
    private final static int MSG_HANDLE_SMALL_PREVIEW = 2;
    /**
     * Starting scale of the guide pulse, which animates back down to 1.
     */
    private final static float CAPTURE_GUIDE_SCALE_VALUE = 1.2f;
    /**
     * Created by initAnimation with infinite repeat and set to null by MSG_UNINIT.
     */
    private Animation mArrowAnim = null;
    /**
     * Both switch animations must be non-null for switchDirection to act, so after unInit clicks
     * do nothing until initAnimation runs again.
     */
    private Animation mSwitchDirectionAnimLeft2Right = null;
    private Animation mSwitchDirectionAnimRight2Left = null;
    private ImageView mArrowView;
    private ImageView mPreviewThumbView;
    private ImageView mPromptBoundView;
    private ImageView mGuideCurrent;
    private ImageView mGuideTarget;
    private ViewGroup mPreviewLayout;
    private HorizontalScrollView mScrollView;
    /**
     * Last bitmap given to updatePreview; it is recycled when a newer one arrives.
     */
    private Bitmap mPreviewBitmap;
    /**
     * isSwitchRunning spans a switch animation and isWorking spans startCapture to stopCapture;
     * either one blocks direction switching.
     */
    private boolean isSwitchRunning = false;
    private boolean isWorking = false;
    /**
     * Follows the last open, close or show request sent to the listener.
     */
    private boolean mSmallPreviewVisible = false;
    /**
     * Set only when the MSG_INIT message runs, not when init() is called.
     */
    private boolean mInitialized = false;
    private IPanoramaView.PanoramaViewListener mPanoramaViewListener;
    /**
     * True while mCaptureAnimator runs; onMove(Point[], int) returns early without moving the
     * guides while it is set.
     */
    private boolean mIsCapturingAnimating = false;
    private final AnimatorSet mCaptureAnimator = new AnimatorSet();

    /**
     * The horizontal margin uses getDimensionPixelOffset (truncates), the vertical one
     * getDimensionPixelSize (rounds, at least 1 px for a non-zero size).
     */
    private final int mSmallPreviewMargin;
    private final int mSmallPreviewVerticalMargin;
    /**
     * -1 means not yet sampled: getPreviewLayout records the first bitmap width here, and
     * stopCapture resets it for the next capture.
     */
    private int mImageOffset = -1;
    private int mDeviation = 0;
    /**
     * The screen size is read from ContextUtil once, at construction; mPicSize arrives with init.
     */
    private Size mScreenSize, mPicSize;
    private UIHandler mHandler;

    public PanoramaNightView(Context context) {
        this(context, null);
    }

    /**
     * Uses the default locale rather than the view's current layout direction, so it stays true in
     * RTL locales even after a switch makes the view LTR.
     */
    private boolean isRTL() {
        return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    public PanoramaNightView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PanoramaNightView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mSmallPreviewMargin = context.getResources().getDimensionPixelOffset(R.dimen.panorama_small_preview_margin);
        mSmallPreviewVerticalMargin = context.getResources().getDimensionPixelSize(R.dimen.panorama_small_preview_vertical_margin);
        mScreenSize = new Size(ContextUtil.sScreenW, ContextUtil.sScreenH);
        // The handler is bound to the main looper whichever thread builds the view, so its
        // messages always touch views on the UI thread.
        mHandler = new UIHandler(Looper.getMainLooper());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mArrowView = findViewById(R.id.arrow_view);
        mPreviewThumbView = findViewById(R.id.pano_preview);
        mPromptBoundView = findViewById(R.id.prompt_bound_view);
        mGuideCurrent = findViewById(R.id.guide_current);
        mGuideTarget = findViewById(R.id.guide_target);
        mPreviewLayout = findViewById(R.id.pano_preview_layout);
        mScrollView = findViewById(R.id.scroll_view);
        findViewById(R.id.click_view).setOnClickListener(mDirectionSwitchClickListener);
        // In RTL locales the view starts RTL, so the initial capture direction is 1.
        if (isRTL()) {
            LogUtil.i(TAG, "onFinishInflate, isRTL");
            setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }

    @Override
    public void init(PanoramaViewListener listener, Size picSize) {
        LogUtil.i(TAG, "init: " + picSize);
        // Stored at once on the calling thread, before MSG_INIT runs, because updateSmallPreview
        // reads it.
        mPicSize = picSize;
        if (mHandler != null) {
            mHandler.obtainMessage(MSG_INIT, listener).sendToTarget();
        }
    }

    private class UIHandler extends Handler {
        public UIHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_INIT: {
                    PanoramaViewListener listener = (PanoramaViewListener) msg.obj;
                    LogUtil.d(TAG, "[init] listener = " + listener);
                    mPreviewThumbView.setVisibility(INVISIBLE);
                    mPromptBoundView.setVisibility(INVISIBLE);
                    // The listener must be set before updateSmallPreview and openSmallPreview,
                    // which both return early without one.
                    mPanoramaViewListener = listener;
                    updateSmallPreview();
                    openSmallPreview();
                    setVisibility(VISIBLE);
                    if (listener != null) {
                        // Reports the sizes from the last layout pass; before any layout they are
                        // 0.
                        listener.onPanoramaViewInited(mScrollView.getWidth(), mPreviewThumbView.getHeight());
                    }
                    mInitialized = true;
                    break;
                }
                case MSG_UNINIT: {
                    LogUtil.d(TAG, "[unInit]");
                    setVisibility(GONE);
                    closeSmallPreview();
                    // Teardown mirrors init: hide, close the small preview, then drop animations
                    // so later switch clicks are ignored.
                    mGuideCurrent.setAnimation(null);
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
                }
                case MSG_HANDLE_SMALL_PREVIEW: {
                    LogUtil.d(TAG, "[handle small preview] " + msg.obj);
                    // A null or false payload closes the small preview; only a true payload opens
                    // it.
                    if (msg.obj == null || !(boolean)msg.obj) {
                        closeSmallPreview();
                    } else {
                        openSmallPreview();
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void unInit() {
        if (mHandler != null) {
            // Dropping pending messages stops an init or small-preview message already queued from
            // running after teardown.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.obtainMessage(MSG_UNINIT).sendToTarget();
        }
        if (mCaptureAnimator.isRunning()) {
            // end() jumps to final values and fires onAnimationEnd, which clears
            // mIsCapturingAnimating.
            mCaptureAnimator.end();
        }
    }

    @Override
    public void startCapture() {
        LogUtil.d(TAG, "[startCapture]");
        // Set before the listener request so a click arriving now cannot start a direction switch.
        isWorking = true;
        showSmallPreview(false);
    }

    @Override
    public void stopCapture() {
        LogUtil.d(TAG, "[stopCapture]");
        // Clears the thumbnail and its bitmap so the next capture starts with an empty strip.
        mPreviewThumbView.setVisibility(INVISIBLE);
        mPreviewThumbView.setImageBitmap(null);
        if (mPreviewBitmap != null) {
            mPreviewBitmap = null;
        }
        // Forces getPreviewLayout to resample the offset and deviation on the next capture.
        mImageOffset = -1;
        resetLayout();
        mPromptBoundView.setVisibility(INVISIBLE);
        mArrowAnim.cancel();
        mGuideCurrent.setAnimation(null);
        // The small preview is re-shown first; isWorking is cleared last, and only then can
        // switching resume.
        showSmallPreview(true);
        isWorking = false;
    }

    @Override
    public void updatePreview(Bitmap preview) {
        // A null preview is ignored, keeping the current thumbnail.
        if (preview == null) {
            return;
        }
        mPreviewThumbView.setImageBitmap(preview);
        if (mPreviewThumbView.getVisibility() != VISIBLE) {
            mPreviewThumbView.setVisibility(VISIBLE);
        }

        // The old bitmap is recycled only after the view has been given the new one.
        if (mPreviewBitmap != null && !mPreviewBitmap.isRecycled()) {
            mPreviewBitmap.recycle();
        }
        mPreviewBitmap = preview;
    }

    @Override
    public void handleSmallPreviewShow(boolean isShow) {
        // Until MSG_INIT has run, requests are dropped, including ones made right after init() on
        // the main thread.
        if (!mInitialized) {
            return;
        }
        Message msg = mHandler.obtainMessage(MSG_HANDLE_SMALL_PREVIEW);
        // The boolean is boxed into msg.obj and unboxed in MSG_HANDLE_SMALL_PREVIEW.
        msg.obj = isShow;
        mHandler.sendMessage(msg);
    }

    /**
     * Passes the current direction; switchDirection picks the animation that leaves it.
     */
    private final View.OnClickListener mDirectionSwitchClickListener = view ->
            switchDirection(getDirection());

    /**
     * Only starts the animation; the layout direction itself flips in
     * SwitchDirectListener.onAnimationEnd.
     */
    private void switchDirection(int direction) {
        LogUtil.d(TAG, "[switchDirection] direction = " + direction + ", isSwitchRunning = "
                + isSwitchRunning + ", isWorking = " + isWorking);
        if (isSwitchRunning || isWorking) {
            return;
        }
        if (mPanoramaViewListener == null || !mPanoramaViewListener.isDirectionSwitchAccessible()) {
            return;
        }
        if (mSwitchDirectionAnimLeft2Right == null || mSwitchDirectionAnimRight2Left == null) {
            return;
        }

        // Clears any earlier animation on the arrow before the new one is attached and started.
        mArrowView.clearAnimation();
        switch (direction) {
            case 0: {
                mArrowView.setAnimation(mSwitchDirectionAnimLeft2Right);
                mSwitchDirectionAnimLeft2Right.start();
                break;
            }
            case 1: {
                mArrowView.setAnimation(mSwitchDirectionAnimRight2Left);
                mSwitchDirectionAnimRight2Left.start();
                break;
            }
        }
    }

    public void showGuidePoint(boolean show) {
        int visibility = (show ? VISIBLE : INVISIBLE);
        mGuideTarget.setVisibility(visibility);
        mGuideCurrent.setVisibility(visibility);
        // The arrow and the two guides are shown in turn, never together.
        mArrowView.setVisibility(show ? INVISIBLE: VISIBLE);
    }

    /**
     * Sizes the thumbnail view to the panorama size and scrolls
     * to the start edge of the current capture direction.
     */
    public void initPanoThumbView(final int width, final int height) {
        LogUtil.i(TAG, "initPanoThumbView: " + width + "x" + height);
        // The width never shrinks: with a current width of 800 and a request of 600 it stays 800,
        // while the height always takes the new value.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mPreviewThumbView.getLayoutParams();
        if (layoutParams.width != width
                || layoutParams.height != height) {
            layoutParams.width = Math.max(width, layoutParams.width);
            layoutParams.height = height;
            mPreviewThumbView.requestLayout();
            LogUtil.i(TAG, "initPanoThumbView: requestLayout");
        }

        // The scroll is deferred with post; for direction 1 it moves to the far end, e.g. width
        // 2000, scroll view 1000 and margin 30 give scrollX 1030.
        post(new Runnable() {
            @Override
            public void run() {
                if (getDirection() == 1) {
                    LogUtil.i(TAG, "initPanoThumbView setScrollX: " + (width - mScrollView.getWidth()));
                    mScrollView.setScrollX(width - mScrollView.getWidth() + mSmallPreviewMargin);
                } else {
                    mScrollView.setScrollX(0);
                }
            }
        });
    }

    /**
     * LTR maps to 0; any other layout direction maps to 1.
     */
    private int getDirection() {
        return getLayoutDirection() == View.LAYOUT_DIRECTION_LTR ? 0 : 1;
    }

    private void openSmallPreview() {
        if (mPanoramaViewListener != null) {
            // Passes mShowArrow as the payload, leaving it to the listener when the arrow appears.
            mPanoramaViewListener.requestUINode(919, 1, 0, mShowArrow);
            mSmallPreviewVisible = true;
        }
    }

    private void closeSmallPreview() {
        if (mPanoramaViewListener != null) {
            mPanoramaViewListener.requestUINode(920, 0, 0, null);
            mSmallPreviewVisible = false;
        }
    }

    /**
     * Does nothing without a listener; otherwise sends one of two requests and records the state.
     */
    private void showSmallPreview(boolean show) {
        if (mPanoramaViewListener == null) {
            return;
        }
        if (show) {
            mPanoramaViewListener.requestUINode(923, 0, 0, null);
        } else {
            mPanoramaViewListener.requestUINode(922, 0, 0, null);
        }
        mSmallPreviewVisible = show;
    }

    /**
     * Re-posts to the view's own queue, so the listener may run it from any thread.
     */
    private Runnable mShowArrow = new Runnable() {
        @Override
        public void run() {
            post(() -> mArrowView.setVisibility(VISIBLE));
        }
    };

    /**
     * Sends the listener two rectangles: a full-width background band and the indicator area at
     * the start edge for the current direction.
     */
    private void updateSmallPreview() {
        if (mPanoramaViewListener != null && mPreviewLayout != null) {
            ViewGroup parent = (ViewGroup) getParent();
            if (parent == null) {
                // With no parent, neither rectangle is sent.
                return;
            }
            // Screen-relative band: e.g. preview layout top 10, parent top 1200 and scroll view
            // top 40 give top 1250.
            int top = mPreviewLayout.getTop() + parent.getTop() + mScrollView.getTop();
            int bottom = mPreviewLayout.getBottom() + parent.getTop() + mScrollView.getTop();
            Rect background = new Rect();
            background.set(0, top, mScreenSize.getWidth(), bottom);
            mPanoramaViewListener.requestUINode(924, 0, 0, background);
            LogUtil.d(TAG, "[updateSmallPreview] background : " + background);

            // width of the capture area indicator follows the picture aspect ratio
            LogUtil.i(TAG, "updateSmallPreview: " + mPicSize);
            // E.g. picture 4000x3000 and indicator height 400 give width 3000 / 4000 * 400 = 300.
            int boundaryViewWidth = (int) ((float) mPicSize.getHeight() / mPicSize.getWidth() * mPromptBoundView.getHeight());
            ((RelativeLayout.LayoutParams) mPromptBoundView.getLayoutParams()).width = boundaryViewWidth;
            mPromptBoundView.requestLayout();

            Rect area = new Rect();
            // Direction 0 measures from the left edge plus margin; direction 1 mirrors this from
            // the right edge.
            if (getDirection() == 0) {
                area.set(getLeft() + mSmallPreviewMargin,
                            top + mSmallPreviewVerticalMargin,
                            getLeft() + mSmallPreviewMargin + boundaryViewWidth,
                            bottom - mSmallPreviewVerticalMargin);
            } else if (getDirection() == 1) {
                area.set(getRight() - mSmallPreviewMargin - boundaryViewWidth,
                            top + mSmallPreviewVerticalMargin,
                            getRight() - mSmallPreviewMargin,
                            bottom - mSmallPreviewVerticalMargin);
            }
            LogUtil.d(TAG, "[updateSmallPreview] area : " + area);
            mPanoramaViewListener.requestUINode(921, 0, 0, area);
        }
    }

    /**
     * Returns a rect whose left and top hold offsets for the indicator; it requires mPreviewBitmap
     * to be non-null.
     */
    private Rect getPreviewLayout(Point point, Size smallPreviewSize) {
        Rect area = new Rect();
        double scale = (double) mPreviewLayout.getHeight() / smallPreviewSize.getWidth();
        if (mImageOffset < 0) {
            // First call after a reset records the thumb/bitmap width gap and the starting bitmap
            // width.
            mDeviation = mPreviewThumbView.getWidth() - mPreviewBitmap.getWidth();
            mImageOffset = mPreviewBitmap.getWidth();
        }
        int imageOffset = mPreviewBitmap.getWidth() - mImageOffset - mDeviation;
        int offsetX = (int) (point.x * scale);
        LogUtil.d(TAG, "imageOffset = " + imageOffset + ", offsetX =" + offsetX);
        // Left takes the smaller magnitude of the two offsets, with ties going to offsetX: first
        // width 500, deviation 20, later width 700 give imageOffset 180; point.x 100 at scale 2
        // gives 200, so left is 180.
        area.set(Math.abs(Math.abs(imageOffset) >= Math.abs(offsetX) ? offsetX : imageOffset),
                (int) (-point.y * scale),
                0, 0);
        LogUtil.d(TAG, "mPromptBoundView layout : " + area + ", small preview size = "
                + mPreviewBitmap.getWidth() + "x" + mPreviewBitmap.getHeight());
        return area;
    }

    private void resetLayout() {
        mPromptBoundView.setImageResource(R.drawable.offset_indicator);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPromptBoundView.getLayoutParams();
        layoutParams.setMargins(0, mSmallPreviewVerticalMargin, 0, mSmallPreviewVerticalMargin);
        layoutParams.setMarginStart(mSmallPreviewMargin);
        mPromptBoundView.requestLayout();
        mGuideCurrent.setTranslationY(0);
        mGuideCurrent.setTranslationX(0);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)
                mPreviewThumbView.getLayoutParams();
        // Shrinks the thumbnail back to the indicator's width so the strip restarts at its
        // original size.
        params.width = layoutParams.width;
        mPreviewThumbView.requestLayout();
        // Scrolls to the start edge of the current direction, the right end for direction 1.
        if (getDirection() == 1) {
            mScrollView.fullScroll(FOCUS_RIGHT);
        } else {
            mScrollView.fullScroll(FOCUS_LEFT);
        }
    }

    @Override
    public void initAnimation(PanoramaViewListener listener) {
        mArrowAnim = AnimationUtils.loadAnimation(getContext(), R.anim.playing_arrows_anim);
        mArrowAnim.setRepeatMode(Animation.RESTART);
        mArrowAnim.setRepeatCount(Animation.INFINITE);

        SwitchDirectListener switchDirectListener = new SwitchDirectListener(listener);

        // switch direction animation (left to right)
        mSwitchDirectionAnimLeft2Right = AnimationUtils.loadAnimation(getContext(),
                R.anim.switch_panorama_direction_anim_left2right);
        mSwitchDirectionAnimLeft2Right.setRepeatCount(0);
        mSwitchDirectionAnimLeft2Right.setAnimationListener(switchDirectListener);

        // switch direction animation (right to left)
        mSwitchDirectionAnimRight2Left = AnimationUtils.loadAnimation(getContext(),
                R.anim.switch_panorama_direction_anim_right2left);
        mSwitchDirectionAnimRight2Left.setRepeatCount(0);
        mSwitchDirectionAnimRight2Left.setAnimationListener(switchDirectListener);

        ValueAnimator alphaAnimator = ValueAnimator.ofFloat(1f, 0.6f);
        alphaAnimator.addUpdateListener(animation -> {
            float alpha = (Float) animation.getAnimatedValue();
            mGuideTarget.setAlpha(alpha);
        });

        // scale animator
        ValueAnimator scaleAnimator = ValueAnimator.ofFloat(CAPTURE_GUIDE_SCALE_VALUE, 1f);
        scaleAnimator.addUpdateListener(animation -> {
            float scale = (Float) animation.getAnimatedValue();
            mGuideCurrent.setScaleX(scale);
            mGuideCurrent.setScaleY(scale);
            mGuideTarget.setScaleX(scale);
            mGuideTarget.setScaleY(scale);
        });

        // A 160 ms pulse: the target fades from 1 to 0.6 while both guides shrink from 1.2x to
        // normal. Its start and end set the flag that onMove checks.
        // The shared set is built once and reused by later sessions.
        if (mCaptureAnimator.getChildAnimations().isEmpty()) {
            mCaptureAnimator.playTogether(alphaAnimator, scaleAnimator);
            mCaptureAnimator.setDuration(160);
            mCaptureAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mIsCapturingAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mIsCapturingAnimating = false;
                }
            });
        }
        // In RTL locales the layout is already RTL from onFinishInflate, so the rectangles are
        // recomputed and direction 1 is reported without any animation.
        if (isRTL()) {
            LogUtil.i(TAG, "initAnimation, isRTL");
            updateSmallPreview();
            if (listener != null) {
                listener.onPanoDirectionSwitchEnd(getDirection());
            }
        }
    }

    /**
     * The interface variants do nothing; guide movement goes through onMove(Point[], int).
     */
    @Override
    public void onMove(Point direction, int total) {

    }

    @Override
    public void onMove(Point point, int total, Size bound) {

    }

    public void updateMoveCapturingAnim(Point point) {
        // Ending a running pulse first clears the flag, so the onMove below is not skipped.
        if (mCaptureAnimator.isRunning()) {
            mCaptureAnimator.end();
        }
        // Both guides are placed on the same point just before the pulse plays.
        onMove(new Point[]{point, point}, 0);
        mCaptureAnimator.start();
    }

    /**
     * Places the current guide at points[0] and the target at points[1] (the array needs at least
     * two entries), and returns false when the current point falls outside the visible window.
     */
    public boolean onMove(Point[] points, int bound) {
        if (mIsCapturingAnimating) {
            return true;
        }
        mGuideTarget.setAlpha(0.6f);
        showGuidePoint(true);
        Point result = points[0], end = points[1];
        if (getDirection() == 0) {
            // Translations add the margins so positions are relative to the indicator's start
            // corner.
            mGuideCurrent.setTranslationY(result.y + mSmallPreviewVerticalMargin);
            mGuideCurrent.setTranslationX(result.x + mSmallPreviewMargin);
            mGuideTarget.setTranslationY(end.y + mSmallPreviewVerticalMargin);
            mGuideTarget.setTranslationX(end.x + mSmallPreviewMargin);

            // E.g. width 1000, margin 30, scrollX 0: target x 950 reaches the 940 limit, so the
            // strip scrolls forward by 500.
            if (end.x - mScrollView.getScrollX() >= mScrollView.getWidth() - 2 * mSmallPreviewMargin) {
                mScrollView.smoothScrollBy(mScrollView.getWidth() / 2, 0);
            }
            if (result.x - mScrollView.getScrollX() >= mScrollView.getWidth() - 2 * mSmallPreviewMargin
                    || result.x - mScrollView.getScrollX() < 0) {
                return false;
            }
        } else {
            mGuideCurrent.setTranslationY(result.y + mSmallPreviewVerticalMargin);
            // Direction 1 negates the x translations to mirror movement toward the left.
            mGuideCurrent.setTranslationX(-result.x - mSmallPreviewMargin);
            mGuideTarget.setTranslationY(end.y + mSmallPreviewVerticalMargin);
            mGuideTarget.setTranslationX(-end.x - mSmallPreviewMargin);

            // Thumb width minus scroll width minus scrollX is the distance scrolled back from the
            // rightmost position, so the target's distance is measured from the right end.
            if (end.x + (mPreviewThumbView.getWidth() - mScrollView.getWidth() - mScrollView.getScrollX()) >=
                    mScrollView.getWidth() - 2 * mSmallPreviewMargin) {
                mScrollView.smoothScrollBy(-mScrollView.getWidth() / 2, 0);
            }
            // In direction 1, false is returned only for a negative current x.
            if (result.x < 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Ties a switch animation to the layout direction: it blocks new switches while running and
     * notifies the listener at start and end.
     */
    private class SwitchDirectListener implements Animation.AnimationListener {
        private PanoramaViewListener mSwitchListener;

        public SwitchDirectListener(PanoramaViewListener switchListener) {
            mSwitchListener = switchListener;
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
            // Flips to the opposite layout direction, which is the new capture direction.
            switch (getDirection()) {
                case 0: {
                    setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                    break;
                }
                case 1: {
                    setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    break;
                }
            }
            // Runs after the flip so both rectangles use the new direction before the listener is
            // told.
            updateSmallPreview();
            if (mSwitchListener != null) {
                mSwitchListener.onPanoDirectionSwitchEnd(getDirection());
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    @Override
    public void onPanoSlowDownHint(boolean isSlowDown, boolean isShow) {}
}

/*
 * Animates the full-image pager between a thumbnail rectangle and its full layout, and fades the
 * controls drawn over it. show and hide share one builder that derives translation and scale from
 * the thumbnail rect, the image size and the rotation, then plays them with alpha fades of the
 * background and buttons in a single AnimatorSet; fadeOut plays only the fades. Each new set first
 * cancels the video-play and burst-shot button fades and any running set, so one set at a time
 * drives these views. The set's callbacks update a state field read by the isShowAnimating and
 * isHideAnimating queries, and forward start and end to the AnimatorListener.
 */
package com.taltato.photos.fullimage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;

public class FullImageShowAnimator {
    /**
     * States are written only from animator callbacks; FADING_OUT counts as a hide in
     * isHideAnimating, and the nested button helper uses only IDLE, SHOWING and HIDING.
     */
    private static final int ANIMATOR_IDLE = 0;
    private static final int ANIMATOR_SHOWING = 1;
    private static final int ANIMATOR_HIDING = 2;
    private static final int ANIMATOR_FADING_OUT = 3;

    private static final String TAG = "FullImageShowAnimator";
    /**
     * Shared by the show, hide and fadeOut sets.
     */
    private int mDuration = 400;
    private DecelerateInterpolator mInterpolator = new DecelerateInterpolator(4);
    private AnimatorSet mAnimatorSet;
    private FullImageManager mFullImageManager;
    private int mAnimatorState = ANIMATOR_IDLE;
    private AnimatorListener mListener;
    private ButtonAnimator mVideoPlayButtonAnimator;
    private ButtonAnimator mBurstShotButtonAnimator;

    public FullImageShowAnimator(FullImageManager fullImageManager, AnimatorListener listener) {
        mFullImageManager = fullImageManager;
        mListener = listener;
    }

    public void show(Rect rect, int imageWidth, int imageHeight, int rotation) {
        animator(true, rect, imageWidth, imageHeight, rotation);
    }

    public void hide(Rect rect, int w, int h, int rotation) {
        animator(false, rect, w, h, rotation);
    }

    /**
     * Shows run each property from its thumbnail value to the identity value (translation 0, scale
     * 1, alpha 1); hides run the same values in reverse, so one calculation serves both
     * directions.
     */
    private void animator(final boolean toShow, Rect rect, int imageWidth, int imageHeight, int rotation) {
        boolean thumbnailGravityBottom = mFullImageManager.getThumbnailGravityBottom();
        int thumbnailPadding = mFullImageManager.getThumbnailListTopPadding() + mFullImageManager.getThumbnailListBottomPadding();
        int deviceNaviBarHeight = mFullImageManager.getNavigationBarHeight();

        View view = mFullImageManager.getViewPagerLayout();

        int w = view.getWidth();
        int h = view.getHeight();
        // Before layout the pager reports 0, so its size is estimated as the screen width and the
        // screen height minus the thumbnail height, the navigation bar and the list padding.
        if (w == 0 || h == 0) {
            w = ContextUtil.sScreenW;
            h = ContextUtil.sScreenH - rect.height() - (deviceNaviBarHeight + thumbnailPadding);
        }

        // Offset that puts the pager's horizontal center on the thumbnail's center, measured from
        // a pager centered at w / 2: with centerX 100 and w 1080, tx is 100 - 540 = -440.
        int tx = rect.centerX() - w / 2;
        ObjectAnimator translationX = ObjectAnimator.ofFloat(view, "translationX",
                new float[]{toShow ? (float) tx : 0, toShow ? 0 : (float) tx});

        // tx is reused for the vertical offset, which pushes the pager past the thumbnail list on
        // the side it sits: centerY 60, padding 20 and h 1600 give +880 when the list is at the
        // bottom and -880 otherwise.
        if (thumbnailGravityBottom) {
            tx = rect.centerY() + thumbnailPadding + h / 2;
        } else {
            tx = -rect.centerY() - thumbnailPadding - h / 2;
        }
        ObjectAnimator translationY = ObjectAnimator.ofFloat(view, "translationY",
                new float[]{toShow ? (float) tx : 0, toShow ? 0 : (float) tx});

        float ratioImg = 1f;
        // The square ratio 1 is used when either dimension is non-positive.
        if (imageWidth <= 0 || imageHeight <= 0) {
            LogUtil.w(TAG, "animator, image width = " + imageWidth + ", image height = " + imageHeight);
        } else {
            // Adding the pager orientation gives the rotation the image is shown at; 0 or 180
            // keeps width over height and other results swap them, so a 4000x3000 image at 90
            // gives 0.75.
            rotation = (rotation + mFullImageManager.getViewPagerOrientation()) % 180;
            if (rotation == 0) {
                ratioImg = (float) imageWidth / imageHeight;
            } else {
                ratioImg = (float) imageHeight / imageWidth;
            }
        }

        // scale at which the pager content matches the thumbnail rect
        float ratioPanel = (float) w / h;
        // The start scale is the larger of the width and height matches, so the image fitted
        // inside the pager just covers the thumbnail. Example: pager 1080x1920, 4:3 image (fitted
        // height 1080 / 1.333 = 810), 200x200 rect: the rect ratio 1 is below 1.333, so scale =
        // 200 / 810 ≈ 0.247.
        ratioPanel = ratioImg > ratioPanel ?
                (float) rect.width() / rect.height() > ratioImg ?
                        rect.width() / (float) w
                        : rect.height() / (w / ratioImg)
                : (float) rect.width() / rect.height() > ratioImg ?
                rect.width() / (h * ratioImg)
                : rect.height() / (float) h;

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", new float[]{
                toShow ? ratioPanel : 1f, toShow ? 1f : ratioPanel
        });

        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", new float[]{
                toShow ? ratioPanel : 1f, toShow ? 1f : ratioPanel
        });

        ObjectAnimator alphaFullImageView = ObjectAnimator.ofFloat(view, "alpha", new float[]{
                toShow ? 0 : 1f, toShow ? 1f : 0
        });

        ObjectAnimator alphaCancelLeave = ObjectAnimator.ofFloat(
                mFullImageManager.getBackgroundView(), "alpha", new float[]{
                        toShow ? 0 : 1f, toShow ? 1f : 0
                });

        ObjectAnimator alphaVideoPlayButton = ObjectAnimator.ofFloat(
                mFullImageManager.getVideoPlayButton(), "alpha", new float[]{
                        toShow ? 0f : 1f, toShow ? 1f : 0
                });

        ObjectAnimator alphaBurstShotButton = ObjectAnimator.ofFloat(
                mFullImageManager.getBurstShotButton(), "alpha", new float[]{
                        toShow ? 0f : 1f, toShow ? 1f : 0
                });

        ObjectAnimator alphaDeleteButton = ObjectAnimator.ofFloat(
                mFullImageManager.getDeleteButton(), "alpha", new float[]{
                        toShow ? 0f : 1f, toShow ? 1f : 0
                });

        ObjectAnimator alphaTopBarOverlapView = ObjectAnimator.ofFloat(
                mFullImageManager.getTopBarOverlapView(), "alpha", new float[]{
                        toShow ? 0f : 1f, toShow ? 1f : 0
                });

        // Old fades are stopped first because they animate the same alpha properties; cancelling a
        // set also fires its end callback, so the listener gets onAnimatorEnd for the old set
        // before the new one starts.
        cancelVideoPlayAlphaIfRunning();
        cancelBurstShotAlphaIfRunning();
        if (isRunning()) {
            mAnimatorSet.cancel();
        }

        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playTogether(translationX, translationY, scaleX, scaleY,
                alphaFullImageView, alphaCancelLeave, alphaVideoPlayButton, alphaBurstShotButton,
                alphaDeleteButton, alphaTopBarOverlapView);
        mAnimatorSet.setDuration(mDuration);
        mAnimatorSet.setInterpolator(mInterpolator);
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            public void onAnimationStart(Animator animator) {
                // toShow is captured from the enclosing call, so each set reports the direction it
                // was built for even after later calls replace mAnimatorSet.
                mAnimatorState = toShow ? ANIMATOR_SHOWING : ANIMATOR_HIDING;
                if (mListener != null) {
                    mListener.onAnimatorStart(toShow);
                }
            }

            public void onAnimationEnd(Animator animator) {
                if (mListener != null) {
                    mListener.onAnimatorEnd(toShow);
                }
                // The listener is called before the state returns to idle.
                mAnimatorState = ANIMATOR_IDLE;
            }
        });
        mAnimatorSet.start();
    }

    /**
     * Does nothing unless the manager reports it is showing; unlike hide, there is no move or
     * scale, and the listener is told false as for a hide.
     */
    public void fadeOut() {
        if (!mFullImageManager.isShowing()) {
            return;
        }

        ObjectAnimator alphaFullImageView = ObjectAnimator.ofFloat(
                mFullImageManager.getViewPagerLayout(), "alpha", new float[]{1f, 0f});

        ObjectAnimator alphaCancelLeave = ObjectAnimator.ofFloat(
                mFullImageManager.getBackgroundView(), "alpha", new float[]{1f, 0f});

        ObjectAnimator alphaVideoPlayButton = ObjectAnimator.ofFloat(
                mFullImageManager.getVideoPlayButton(), "alpha", new float[]{1f, 0f});

        ObjectAnimator alphaBurstShotButton = ObjectAnimator.ofFloat(
                mFullImageManager.getBurstShotButton(), "alpha", new float[]{1f, 0f});

        ObjectAnimator alphaDeleteButton = ObjectAnimator.ofFloat(
                mFullImageManager.getDeleteButton(), "alpha", new float[]{
                        1f, 0f
                });

        ObjectAnimator alphaTopBarOverlapView = ObjectAnimator.ofFloat(
                mFullImageManager.getTopBarOverlapView(), "alpha", new float[]{
                        1f, 0f
                });

        cancelVideoPlayAlphaIfRunning();
        cancelBurstShotAlphaIfRunning();
        if (isRunning()) {
            mAnimatorSet.cancel();
        }

        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playTogether(alphaFullImageView, alphaCancelLeave, alphaVideoPlayButton,
                alphaBurstShotButton, alphaDeleteButton, alphaTopBarOverlapView);
        mAnimatorSet.setDuration(mDuration);
        mAnimatorSet.setInterpolator(mInterpolator);
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            public void onAnimationStart(Animator animator) {
                mAnimatorState = ANIMATOR_FADING_OUT;
                if (mListener != null) {
                    mListener.onAnimatorStart(false);
                }
            }

            public void onAnimationEnd(Animator animator) {
                if (mListener != null) {
                    mListener.onAnimatorEnd(false);
                }
                mAnimatorState = ANIMATOR_IDLE;
            }
        });
        mAnimatorSet.start();
    }

    /**
     * isRunning is checked too, so a state left from a finished or replaced set never counts.
     */
    public boolean isShowAnimating() {
        return isRunning() && mAnimatorState == ANIMATOR_SHOWING;
    }

    public boolean isHideAnimating() {
        return isRunning()
                && (mAnimatorState == ANIMATOR_HIDING || mAnimatorState == ANIMATOR_FADING_OUT);
    }

    public boolean isRunning() {
        return mAnimatorSet != null && mAnimatorSet.isRunning();
    }

    /**
     * Cancelling fires onAnimationEnd, so the listener still receives onAnimatorEnd and the state
     * returns to idle.
     */
    public void animatorSetCancel() {
        if (isRunning()) {
            LogUtil.d(TAG, "full animator set cancel, state = " + mAnimatorState);
            mAnimatorSet.cancel();
        }
    }

    /**
     * The helper is created on first use and then reused, so a later call or the cancel method
     * below can stop a fade still in progress.
     */
    public void videoPlayButtonAnimatorVisibility(boolean toShow) {
        if (mVideoPlayButtonAnimator == null) {
            mVideoPlayButtonAnimator = new ButtonAnimator(mFullImageManager);
        }
        View view = mFullImageManager.getVideoPlayButton();
        mVideoPlayButtonAnimator.start(view, toShow);
    }

    public void cancelVideoPlayAlphaIfRunning() {
        if (mVideoPlayButtonAnimator != null) {
            if (mVideoPlayButtonAnimator.isRunning()) {
                mVideoPlayButtonAnimator.cancel();
            }
        }
    }

    public void burstShotButtonAnimatorVisibility(boolean toShow) {
        if (mBurstShotButtonAnimator == null) {
            mBurstShotButtonAnimator = new ButtonAnimator(mFullImageManager);
        }
        View view = mFullImageManager.getBurstShotButton();
        mBurstShotButtonAnimator.start(view, toShow);
    }

    public void cancelBurstShotAlphaIfRunning() {
        if (mBurstShotButtonAnimator != null) {
            if (mBurstShotButtonAnimator.isRunning()) {
                mBurstShotButtonAnimator.cancel();
            }
        }
    }

    /**
     * Fades one button between alpha 0 and 1, making it VISIBLE when a show starts and GONE when a
     * hide ends.
     */
    private static class ButtonAnimator {
        private FullImageManager mFullImageManager;
        private View mView;
        private boolean mToShow;
        private Animator mAnimator;
        private int mDuration = 200;
        private DecelerateInterpolator mInterpolator = new DecelerateInterpolator(2);
        /**
         * Set by this helper's own callbacks; isHiding reads it together with isRunning.
         */
        private int mmAnimatorState = ANIMATOR_IDLE;

        private ButtonAnimator(FullImageManager fullImageManager) {
            mFullImageManager = fullImageManager;
        }

        /**
         * Skipped entirely while the manager is not showing.
         */
        public void start(View view, boolean toShow) {
            if (!mFullImageManager.isShowing()) {
                return;
            }

            // mView and mToShow are written before the running fade is cancelled, so the callbacks
            // of both the old and the new fade read these new values.
            mView = view;
            mToShow = toShow;

            // The show is skipped when the view is already VISIBLE, unless a hide is still
            // running (the view turns GONE only when the hide ends): that hide is cancelled below.
            if (mToShow && mView.getVisibility() == View.VISIBLE && !isHiding()) {
                return;
            }
            // A hide is dropped when the view is already GONE or a hide is already running.
            if (!mToShow && (mView.getVisibility() == View.GONE ||
                    isHiding())) {
                return;
            }

            if (isRunning()) {
                mAnimator.cancel();
            }
            // Fades always start from fully hidden or fully shown, not from the view's current
            // alpha.
            float from = mToShow ? 0f : 1f;
            float to = mToShow ? 1f : 0f;
            mAnimator = ObjectAnimator.ofFloat(mView, "alpha", new float[]{
                    from, to
            });
            mAnimator.setDuration(mDuration);
            mAnimator.setInterpolator(mInterpolator);
            mAnimator.addListener(new AnimatorListenerAdapter() {
                public void onAnimationStart(Animator animator) {
                    if (mToShow) {
                        mmAnimatorState = ANIMATOR_SHOWING;
                        // VISIBLE is set at the start so the view can be seen while it fades in.
                        mView.setVisibility(View.VISIBLE);
                    } else {
                        mmAnimatorState = ANIMATOR_HIDING;
                    }
                }

                // Also runs after cancel(), so a cancelled hide still leaves the view GONE,
                // unless a show cancelled it.
                public void onAnimationEnd(Animator animator) {
                    if (!mToShow) {
                        mView.setVisibility(View.GONE);
                    }
                    mmAnimatorState = ANIMATOR_IDLE;
                }
            });
            mAnimator.start();
        }

        public void cancel() {
            if (mAnimator != null) {
                mAnimator.cancel();
            }
        }

        public boolean isHiding() {
            return isRunning() && mmAnimatorState == ANIMATOR_HIDING;
        }

        public boolean isRunning() {
            return mAnimator != null && mAnimator.isRunning();
        }
    }

    /**
     * toShow is true for show and false for both hide and fadeOut.
     */
    public interface AnimatorListener {
        void onAnimatorStart(boolean toShow);

        void onAnimatorEnd(boolean toShow);
    }
}

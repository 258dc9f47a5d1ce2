/*
 * Runs the camera UI's short-lived overlays: a full-screen flash built from two colored ImageViews
 * (plus two CircleViews when a product flag is set) that fades in and later out, and black or
 * white Lottie lens-ripple views, each added to and removed from one root ViewGroup. onPause
 * cancels running animators, removes the flash views and sets a paused flag that blocks new flash
 * and lens animations until onResume clears it. The flash is a two-step sequence:
 * startScreenFlashAnimation sets mScreenFlashStarted and startHidingScreenFlashAnimation clears
 * it, so a hide only runs after a show. The static helpers and the nested UpAndDownAnimation
 * supply reusable translation and alpha animations that report progress through AnimCallback.
 */
package com.taltato.camera.ui.uipackage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.taltato.camera.R;
import com.taltato.camera.ui.commonui.CircleView;
import com.taltato.common.utils.CameraPerformanceTestFile;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SystemProperties;

/**
 * Manage animations of CameraUI
 */
public class CameraAnimationManager {

    public static String TAG = CameraAnimationManager.class.getSimpleName();

    /**
     * Durations are in milliseconds; the translation helpers (translateAnim, comboAnim,
     * UpAndDownAnimation) use TRANSFORM_ANIM_DURATION, and the fadeIn/fadeOut ViewPropertyAnimator
     * helpers use ALPHA_ANIM_DURATION.
     */
    public static final long TRANSFORM_ANIM_DURATION = 200L;
    public static final long ALPHA_ANIM_DURATION = 200L;
    public static final long ZOOM_ANIM_DURATION = 120L;
    private Context mContext;
    /**
     * Holds whichever flash animator (show or hide) is current; each start call ends and replaces
     * it, and its own end listener sets it back to null.
     */
    private AnimatorSet mScreenFlashAnimatorSet;
    private Animation mFadeOut;
    /**
     * Both lens views are created lazily on the first call and reused afterwards; each run
     * attaches the view to the root and its end listener detaches it again.
     */
    private LottieAnimationView mBlackLottieLens;
    private LottieAnimationView mWhiteLottieLens;
    private HideStartupImageViewListener mStartUPAnimListener;
    /**
     * Created once on the first flash and then reused, so their colors are fixed at that point;
     * they are attached for each flash and detached when the hide ends or on pause.
     */
    private ImageView mScreenFlashInner;
    private ImageView mScreenFlashOuter;
    /**
     * Only created and attached when ProductConfig.isFrontSupplementaryLightLeakage is true;
     * otherwise they stay null.
     */
    private CircleView mScreenFlashInnerTop;
    private CircleView mScreenFlashOuterTop;
    private ViewGroup mRootView;
    private ImageView mCoverImage;


    //startup view when NT camera start
    private boolean mPlayStartUpAnimation = true;
    /**
     * True from the moment a show animation is started until a hide call begins or onPause runs;
     * it gates both flash calls and whether the show's start callback is forwarded.
     */
    private boolean mScreenFlashStarted = false;
    /**
     * Starts false, becomes true in onPause and false in onResume; while true, neither the flash
     * nor the lens animations can start.
     */
    private boolean isPaused;
    /**
     * Only stores references; no views are created until an animation is first requested.
     */
    public CameraAnimationManager(Context context, ViewGroup rootView) {
        mContext = context;
        mRootView = rootView;
    }

    // only traces; no start-up animation is created
    public void createStartUpAnim() {
        CameraPerformanceTestFile.BeginTrace("createStartUpAnim");
        CameraPerformanceTestFile.endTrace("createStartUpAnim");
    }

    public void onResume() {
        // Clearing the paused flag lets the flash and lens start methods run again.
        isPaused = false;
        if (mCoverImage != null) {
            mCoverImage.setVisibility(View.VISIBLE);
        }

    }

    public void onPause() {
        // Cancelling before the views are removed stops the animators from driving alpha on
        // detached views.
        mPlayStartUpAnimation = false;
        if (mBlackLottieLens != null)
            mBlackLottieLens.cancelAnimation();
        endWhiteLottieLensAnim();

        LogUtil.d(TAG, "onPause, stop screen flash mScreenFlashStarted: " + mScreenFlashStarted + " mScreenFlashInner: " + mScreenFlashInner);
        if (mScreenFlashAnimatorSet != null) {
            // Cancelling the show set marks its listener as canceled, so the caller's end callback
            // is not forwarded; cancelling a hide set still runs its end listener, which removes
            // the views.
            mScreenFlashAnimatorSet.cancel();
        }

        if (mScreenFlashInner != null) {
            // Each removal is guarded only by a null check; removing a view that is not currently
            // a child of the root does nothing.
            mRootView.removeView(mScreenFlashInner);
        }

        if (mScreenFlashOuter != null) {
            mRootView.removeView(mScreenFlashOuter);
        }

        if (mScreenFlashInnerTop != null) {
            mRootView.removeView(mScreenFlashInnerTop);
        }

        if (mScreenFlashOuterTop != null) {
            mRootView.removeView(mScreenFlashOuterTop);
        }
        // Both flags are reset so that the first flash after onResume starts from a clean state.
        mScreenFlashStarted = false;
        isPaused = true;
    }

    /**
     * Also called from onPause; does nothing if the white lens has never been created.
     */
    public void endWhiteLottieLensAnim() {
        if (mWhiteLottieLens != null)
            mWhiteLottieLens.cancelAnimation();
    }

    public void hideCoverImage() {
        if (mCoverImage != null) {
            mCoverImage.setVisibility(View.GONE);
        }
    }

    public void setImageBitmap(Bitmap bitmap) {
        if (mCoverImage != null) {
            mCoverImage.setImageBitmap(bitmap);
        }
    }

    /**
     * Returns whether a flash is running: while paused it returns the current flag (false after
     * onPause) without starting anything, and if a flash is already showing it returns true
     * straight away.
     */
    public boolean startScreenFlashAnimation(final int screenXOffset, final int screenYOffset, Animator.AnimatorListener listener) {
        LogUtil.i(TAG, "startScreenFlashAnimation: ScreenFlash is already Started=" + mScreenFlashStarted);

        if (isPaused || mScreenFlashStarted) return mScreenFlashStarted;

        // Ending a leftover set jumps it to its final values and runs its end listener
        // synchronously; for a leftover hide set that detaches the views, which is why this
        // happens before the getParent check below re-adds them.
        if (mScreenFlashAnimatorSet != null) {
            mScreenFlashAnimatorSet.end();
            mScreenFlashAnimatorSet = null;
        }

        final int innerColor;
        final int outerColor;

        // Color precedence is the debug system properties first, then a config string starting
        // with '#', parsed with Color.parseColor and used for both layers, and otherwise the inner
        // and outer color resources.
        if (mScreenFlashInner == null) {
            final String screenColor = ProductConfig.sScreenFlashFeatureStr;
            mScreenFlashInner = new ImageView(mContext);
            if (screenColorDebug) {
                innerColor = Color.parseColor(innerColorDebug);
                outerColor = Color.parseColor(outColorDebug);
            } else if (screenColor.charAt(0) == '#') {
                innerColor = Color.parseColor(screenColor);
                outerColor = innerColor;
            } else {
                innerColor = mContext.getColor(R.color.u_screen_flash_inner);
                outerColor = mContext.getColor(R.color.u_screen_flash_outer);
            }

            mScreenFlashInner.setBackgroundColor(innerColor);
            // -1 is MATCH_PARENT, so both layers cover the whole root in width and height.
            mScreenFlashInner.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

            mScreenFlashOuter = new ImageView(mContext);
            mScreenFlashOuter.setBackgroundColor(outerColor);

            mScreenFlashOuter.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

            // The two circle views get identical circle arguments and start fully opaque.
            if (ProductConfig.isFrontSupplementaryLightLeakage) {
                mScreenFlashInnerTop = new CircleView(mContext);
                mScreenFlashInnerTop.setCircle(540, 52, 40);

                mScreenFlashOuterTop = new CircleView(mContext);
                mScreenFlashOuterTop.setCircle(540, 52, 40);

                mScreenFlashInnerTop.setAlpha(1f);
                mScreenFlashOuterTop.setAlpha(1f);
            }
        }

        // Reset to opaque because a finished hide leaves both layers at alpha 0 and the views are
        // reused; the outer layer therefore appears at full opacity at once, while the inner layer
        // is faded in over it.
        mScreenFlashInner.setAlpha(1f);
        mScreenFlashOuter.setAlpha(1f);

        // Only the inner view's parent is checked, since the group is always attached and detached
        // together; adding a view that already has a parent throws, hence the check. Outer is
        // added first so inner draws above it.
        if (mScreenFlashInner.getParent() == null) {
            mRootView.addView(mScreenFlashOuter);
            mRootView.addView(mScreenFlashInner);

            if (ProductConfig.isFrontSupplementaryLightLeakage) {
                mRootView.addView(mScreenFlashOuterTop);
                mRootView.addView(mScreenFlashInnerTop);
            }
        }


        final int screenH = ContextUtil.sScreenH;
        mContext.getResources().getDimensionPixelOffset(
                R.dimen.camera_u_screen_flash_inner_outer_radius_difference);

        // Only the inner layer is animated, from alpha 0 to 1.
        ObjectAnimator animator = ObjectAnimator.ofFloat(mScreenFlashInner, "alpha", 0, 1);

        mScreenFlashAnimatorSet = new AnimatorSet();
        mScreenFlashAnimatorSet.addListener(new AnimatorListenerAdapter() {
            // Per-run state: set on cancel so that the end callback that follows a cancel is not
            // forwarded to the caller. The caller's listener only ever receives start and end from
            // this set, never cancel.
            private boolean mCanceled;

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // mScreenFlashStarted is set just before start(), so in normal use the start
                // callback is forwarded here.
                if (mScreenFlashStarted) {
                    if (listener != null) {
                        listener.onAnimationStart(animation);
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                LogUtil.d(TAG, "startScreenFlashAnimation onAnimationEnd canceled=" + mCanceled);
                if (!mCanceled && listener != null) {
                    listener.onAnimationEnd(animation);
                }

                // A hide call that ends this set reaches this line before it assigns its own set,
                // so clearing the field here cannot wipe out the newer animator.
                if (mScreenFlashAnimatorSet != null) {
                    mScreenFlashAnimatorSet.removeAllListeners();
                    mScreenFlashAnimatorSet = null;
                }
            }
        });
        // The show fade lasts 225 ms with ease-in-out timing.
        mScreenFlashAnimatorSet.setDuration(225).setInterpolator(new AccelerateDecelerateInterpolator());
        mScreenFlashAnimatorSet.play(animator);
        // Set before start() because start() dispatches onAnimationStart synchronously, and that
        // callback checks the flag.
        mScreenFlashStarted = true;
        mScreenFlashAnimatorSet.start();
        return mScreenFlashStarted;
    }

    public void startHidingScreenFlashAnimation(Animator.AnimatorListener listener) {
        LogUtil.i(TAG, "startHidingScreenFlashAnimation:  ScreenFlash is already stopped= " + !mScreenFlashStarted);
        // can not exe when camera is paused
        if (isPaused || !mScreenFlashStarted) {
            return;
        }
        if (mScreenFlashAnimatorSet != null) {
            // Ending the show set forces the inner layer to alpha 1 and fires the caller's show
            // end callback (the set is not canceled) before the fade-out begins.
            mScreenFlashAnimatorSet.end();
            mScreenFlashAnimatorSet = null;
        }
        // Both layers fade from 1 to 0 together; the circle views are not animated, only removed
        // at the end.
        ObjectAnimator animator = ObjectAnimator.ofFloat(mScreenFlashInner, "alpha", 1, 0);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(mScreenFlashOuter, "alpha", 1, 0);
        mScreenFlashAnimatorSet = new AnimatorSet();
        if (listener != null) {
            // The caller's listener is added before the internal one, so it is notified of the end
            // before the views are detached.
            mScreenFlashAnimatorSet.addListener(listener);
        }
        mScreenFlashAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                LogUtil.d(TAG, "startHidingScreenFlashAnimation onAnimationEnd");
                mRootView.removeView(mScreenFlashInner);
                mRootView.removeView(mScreenFlashOuter);

                if (ProductConfig.isFrontSupplementaryLightLeakage) {
                    mRootView.removeView(mScreenFlashInnerTop);
                    mRootView.removeView(mScreenFlashOuterTop);
                }
                if (mScreenFlashAnimatorSet != null) {
                    mScreenFlashAnimatorSet.removeAllListeners();
                    mScreenFlashAnimatorSet = null;
                }
            }
        });
        // Cleared before the fade runs, so a new show may start mid-fade; it ends this set,
        // detaching the views, and then re-attaches them.
        mScreenFlashStarted = false;
        // The hide fade is 125 ms, shorter than the 225 ms show.
        mScreenFlashAnimatorSet.setDuration(125).setInterpolator(new AccelerateDecelerateInterpolator());
        mScreenFlashAnimatorSet.play(animator).with(animator2);
        mScreenFlashAnimatorSet.start();
    }

    public void startBlackLensAnimation(Animator.AnimatorListener listener) {
        if (isPaused) return;
        if (mBlackLottieLens == null) {
            mBlackLottieLens = new LottieAnimationView(mContext);
            // The square lens view has its size taken from a dimension resource and is centered
            // horizontally at the top, offset by a top-margin dimension.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mContext.getResources().getDimensionPixelOffset(R.dimen.camera_u_screen_lens_view_size),
                    mContext.getResources().getDimensionPixelOffset(R.dimen.camera_u_screen_lens_view_size));
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            layoutParams.topMargin = mContext.getResources().getDimensionPixelOffset(R.dimen.camera_u_screen_lens_view_margin_top);
            mBlackLottieLens.setLayoutParams(layoutParams);
            mBlackLottieLens.setAnimation("anim/lottie_lens_ripple_black.json");
        }
        // Drops the previous run's listeners and stops it before replaying.
        mBlackLottieLens.removeAllAnimatorListeners();
        mBlackLottieLens.cancelAnimation();
        // The end listener detaches the view after each run, so it has to be re-attached here; the
        // check avoids adding it twice.
        if (mBlackLottieLens.getParent() == null) {
            mRootView.addView(mBlackLottieLens);
        }

        if (listener != null) {
            // Listeners are added on every call and removed when an end callback fires or the
            // next call starts.
            mBlackLottieLens.addAnimatorListener(listener);
        }

        // Removes itself and the caller's listener so that replays do not collect duplicate
        // callbacks, then detaches the view from the root.
        mBlackLottieLens.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                LogUtil.d(TAG, "mBlackLottieLens onAnimationEnd");
                mBlackLottieLens.removeAnimatorListener(this);
                if (listener != null) {
                    mBlackLottieLens.removeAnimatorListener(listener);
                }

                mRootView.removeView(mBlackLottieLens);
            }
        });

        // The Lottie animation plays at twice its authored speed.
        mBlackLottieLens.setSpeed(2.0f);
        mBlackLottieLens.playAnimation();
    }

    /**
     * Same flow as startBlackLensAnimation but with the white ripple asset; onPause and
     * endWhiteLottieLensAnim cancel it.
     */
    public void startWhiteLensAnimation(Animator.AnimatorListener listener) {
        if (isPaused) return;
        if (mWhiteLottieLens == null) {
            mWhiteLottieLens = new LottieAnimationView(mContext);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mContext.getResources().getDimensionPixelOffset(R.dimen.camera_u_screen_lens_view_size),
                    mContext.getResources().getDimensionPixelOffset(R.dimen.camera_u_screen_lens_view_size));
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            layoutParams.topMargin = mContext.getResources().getDimensionPixelOffset(R.dimen.camera_u_screen_lens_view_margin_top);
            mWhiteLottieLens.setLayoutParams(layoutParams);
            mWhiteLottieLens.setAnimation("anim/lottie_lens_ripple_white.json");
        }
        mWhiteLottieLens.removeAllAnimatorListeners();
        mWhiteLottieLens.cancelAnimation();
        if (mWhiteLottieLens.getParent() == null) {
            mRootView.addView(mWhiteLottieLens);
        }

        if (listener != null) {
            mWhiteLottieLens.addAnimatorListener(listener);
        }

        mWhiteLottieLens.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                LogUtil.d(TAG, "mWhiteLottieLens onAnimationEnd");
                mWhiteLottieLens.removeAnimatorListener(this);
                if (listener != null) {
                    mWhiteLottieLens.removeAnimatorListener(listener);
                }
                
                mRootView.removeView(mWhiteLottieLens);
            }
        });

        mWhiteLottieLens.setSpeed(2.0f);
        mWhiteLottieLens.playAnimation();
    }

    /**
     * Progress hooks for the static helpers and UpAndDownAnimation: onAnimUpdate fires on each
     * frame with the animated view; onAnimCancel is only called by translateAnim and fade.
     */
    public static interface AnimCallback {
        void onAnimUpdate(View view, ValueAnimator animation);
        void onAnimBegin();
        void onAnimEnd();
        void onAnimCancel(View view);
    }

    /**
     * Slides a view vertically between its rest position and mDistance pixels above it; one
     * animator field per instance, so show and hide on the same instance cancel each other.
     */
    public static class UpAndDownAnimation {
        private static final String TAG = "UpAndDownAnimation";

        private ObjectAnimator mTranslateAnimator;
        private int mDistance;

        public UpAndDownAnimation(int distance) {
            mDistance = distance;
        }

        public void animShow(boolean anim, final View toShow, final AnimCallback callback) {
            if (toShow == null) {
                return;
            }
            if (mTranslateAnimator != null) {
                // Cancelling a running animator still runs its onAnimationEnd, so an interrupted
                // hide first sets its view GONE and reports onAnimEnd; the new show's start then
                // makes the view visible again.
                mTranslateAnimator.cancel();
            }
            if (anim) {
                // Example: with distance 100 the view starts 100 px above its rest position and
                // slides down to translationY 0.
                mTranslateAnimator = ObjectAnimator.ofFloat(toShow, "translationY", -mDistance, 0);
                mTranslateAnimator.setDuration(TRANSFORM_ANIM_DURATION);
                mTranslateAnimator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener(){
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (callback != null) {
                            callback.onAnimUpdate(toShow, valueAnimator);
                        }
                    }
                });

                mTranslateAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (callback != null) {
                            callback.onAnimBegin();
                        }
                        // Visibility is switched on when the slide starts, not before, so the view
                        // shows up already offset upward.
                        toShow.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (callback != null) {
                            callback.onAnimEnd();
                        }
                        mTranslateAnimator.removeAllListeners();
                        mTranslateAnimator = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                });
                mTranslateAnimator.start();
            } else {
                if (callback != null) {
                    callback.onAnimBegin();
                }
                toShow.setVisibility(View.VISIBLE);
                if (callback != null) {
                    callback.onAnimEnd();
                }
            }
        }

        public void animHide(boolean anim, final View toHide, final AnimCallback callback) {
            if (toHide == null) {
                return;
            }
            if (mTranslateAnimator != null) {
                mTranslateAnimator.cancel();
            }
            if (anim) {
                // Slides from rest to mDistance pixels above it; the view stays visible until the
                // end listener sets it GONE.
                mTranslateAnimator = ObjectAnimator.ofFloat(toHide, "translationY", 0, -mDistance);
                mTranslateAnimator.setDuration(TRANSFORM_ANIM_DURATION);
                mTranslateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (callback != null) {
                            callback.onAnimUpdate(toHide, valueAnimator);
                        }
                    }
                });
                mTranslateAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (callback != null) {
                            callback.onAnimBegin();
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        toHide.setVisibility(View.GONE);
                        if (callback != null) {
                            callback.onAnimEnd();
                        }
                        mTranslateAnimator.removeAllListeners();
                        mTranslateAnimator = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                });
                mTranslateAnimator.start();
            } else {
                if (callback != null) {
                    callback.onAnimBegin();
                }
                toHide.setVisibility(View.GONE);
                if (callback != null) {
                    callback.onAnimEnd();
                }
            }
        }
    }

    public static void translateAnim(final View toAnimView, final float fromYValue, float toYValue, final AnimCallback callback) {
        // getAnimation only returns a legacy view Animation, so only that kind is cancelled here;
        // property animators already running on the view are left alone.
        Animation repeat = toAnimView.getAnimation();
        if (null != repeat) {
            repeat.cancel();
        }
        // A new animator is built on each call; cancelling it delivers onAnimCancel and then
        // onAnimEnd, because ValueAnimator also fires the end callback on cancel.
        ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(toAnimView, "translationY", fromYValue, toYValue);
        translateAnimator.setDuration(TRANSFORM_ANIM_DURATION);
        translateAnimator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener(){
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if (callback != null) {
                    callback.onAnimUpdate(toAnimView, valueAnimator);
                }
            }
        });
        translateAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (callback != null) {
                    callback.onAnimBegin();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (callback != null) {
                    callback.onAnimEnd();
                }
                translateAnimator.removeAllListeners();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (callback != null) {
                    callback.onAnimCancel(toAnimView);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        translateAnimator.start();
    }

    /**
     * Cross-fades two views while sliding a third; no callback is wired for cancel, and neither
     * view's visibility is changed, so toAnimShow must already be visible to appear.
     */
    public static void comboAnim(final View toAnimHide, final View toAnimShow, final View toAnimTranslate, boolean fromBelowToUp, final AnimCallback callback) {
        final AnimatorSet comboAnimator = new AnimatorSet();

        // clearAnimation only stops legacy view Animations, not property animators.
        toAnimHide.clearAnimation();
        toAnimShow.clearAnimation();
        toAnimTranslate.clearAnimation();

        ObjectAnimator translateAnimator = null;
        if (fromBelowToUp) {
            // The offset is the layout-params height, not the measured height; for example, a
            // height of 200 starts the view 200 px below its rest position and moves it up to 0.
            translateAnimator = ObjectAnimator.ofFloat(toAnimTranslate, "translationY", toAnimTranslate.getLayoutParams().height, 0);
        } else {
            translateAnimator = ObjectAnimator.ofFloat(toAnimTranslate, "translationY", 0, toAnimTranslate.getLayoutParams().height);
        }
        translateAnimator.setDuration(TRANSFORM_ANIM_DURATION);
        translateAnimator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener(){
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if (callback != null) {
                    callback.onAnimUpdate(toAnimTranslate, valueAnimator);
                }
            }
        });

        ValueAnimator showAnimator = ValueAnimator.ofFloat(0, 1);
        showAnimator.setDuration(TRANSFORM_ANIM_DURATION);
        showAnimator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener(){
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                toAnimShow.setAlpha((float)valueAnimator.getAnimatedValue());
            }
        });

        ValueAnimator hideAnimator = ValueAnimator.ofFloat(1, 0);
        hideAnimator.setDuration(TRANSFORM_ANIM_DURATION);
        hideAnimator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener(){
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                toAnimHide.setAlpha((float)valueAnimator.getAnimatedValue());
            }
        });

        // All three animators run in parallel over the same 200 ms.
        comboAnimator.playTogether(showAnimator, hideAnimator, translateAnimator);

        comboAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (callback != null) {
                    callback.onAnimBegin();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (callback != null) {
                    callback.onAnimEnd();
                }
                comboAnimator.removeAllListeners();
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        comboAnimator.start();
    }

    public static void fadeOut(View toAnimHide, Animator.AnimatorListener listener) {
        // Defaults to GONE once the fade finishes.
        fadeOut(toAnimHide, true, listener);
    }

    public static void fadeOut(View toAnimHide, boolean goneNotInvisible, Animator.AnimatorListener listener) {
        // The end action hides the view and restores alpha to 1, so a later plain
        // setVisibility(VISIBLE) shows it opaque; withEndAction does not run if the fade is
        // cancelled.
        toAnimHide.animate().alpha(0).withEndAction(() -> {
            toAnimHide.setVisibility(goneNotInvisible ? View.GONE : View.INVISIBLE);
            toAnimHide.setAlpha(1.0f);
        }).setDuration(ALPHA_ANIM_DURATION).setListener(listener).withLayer().start();
    }

    public static void fadeIn(View toAnimShow, Animator.AnimatorListener listener) {
        // Starts from alpha 0 only for hidden views; a view that is already visible animates from
        // its current alpha up to 1.
        if (toAnimShow.getVisibility() != View.VISIBLE) {
            toAnimShow.setAlpha(0);
            toAnimShow.setVisibility(View.VISIBLE);
        }
        toAnimShow.animate().alpha(1.0f).setDuration(ALPHA_ANIM_DURATION).setListener(listener).withLayer().start();
    }

    /**
     * The view's visibility is never changed before the fade starts; if goneAfterAnim is set, the
     * view is set GONE in onAnimationEnd, which also runs after a cancel.
     */
    public static void fade(final View animView, float fromAlpha, float toAlpha, long duration, final AnimCallback callback, final boolean goneAfterAnim) {
        Animation repeat = animView.getAnimation();
        if (null != repeat) {
            repeat.cancel();
        }
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(animView, "alpha", fromAlpha, toAlpha);
        alphaAnimator.setDuration(duration);
        alphaAnimator.addUpdateListener(animation -> {
            if (callback != null) {
                callback.onAnimUpdate(animView, animation);
            }
        });

        alphaAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                if (callback != null) {
                    callback.onAnimBegin();
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (callback != null) {
                    callback.onAnimEnd();
                }
                if (goneAfterAnim) {
                    animView.setVisibility(View.GONE);
                }
                alphaAnimator.removeAllListeners();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                if (callback != null) {
                    callback.onAnimCancel(animView);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        alphaAnimator.start();
    }

    /**
     * Despite the name, the direction depends on fromAlpha and toAlpha; this overload always sets
     * the view GONE when the fade ends.
     */
    public static void fadeOut(View animView, float fromAlpha, float toAlpha, long duration, AnimCallback callback) {
        fadeOut(animView, fromAlpha, toAlpha, duration, true, callback);
    }

    public static void fadeOut(View animView, float fromAlpha, float toAlpha, long duration, boolean goneAfterAnim, AnimCallback callback) {
        fade(animView, fromAlpha, toAlpha, duration, callback, goneAfterAnim);
    }

    /**
     * interface implementations default callback.
     */
    public static class DefaultAnimCallback implements AnimCallback {
        @Override
        public void onAnimUpdate(View view, ValueAnimator animation) {
        }

        @Override
        public void onAnimBegin() {
        }

        @Override
        public void onAnimEnd() {
        }

        @Override
        public void onAnimCancel(View view) {
        }

    }

    /**
     * Only acts when the current legacy animation is an AlphaAnimation; the listener is detached
     * first, so clearing does not deliver its end callback.
     */
    public static void clearAlphaAnimAndListener(View animView) {
        Animation repeat = animView.getAnimation();
        if (null != repeat && repeat instanceof AlphaAnimation) {
            repeat.setAnimationListener(null);
            animView.clearAnimation();
        }
    }

    /**
     * Legacy Animation listener that sets the given view GONE when its animation ends; a null view
     * is ignored.
     */
    private class HideStartupImageViewListener implements Animation.AnimationListener {
        View mImage;

        public HideStartupImageViewListener(View image) {
            mImage = image;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (mImage != null) {
                mImage.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Read once when the class is initialized; when the debug flag is on, the inner and outer
     * color strings override the config and resource colors in startScreenFlashAnimation, and both
     * default to the same color.
     */
    private static final boolean screenColorDebug = SystemProperties.getBoolean("com.taltato.camera.screenflash.debugenable", false);
    private static final String innerColorDebug = SystemProperties.get("com.taltato.camera.screenflash.innerColor", "#FEF9E7");
    private static final String outColorDebug = SystemProperties.get("com.taltato.camera.screenflash.outColor", "#FEF9E7");

}

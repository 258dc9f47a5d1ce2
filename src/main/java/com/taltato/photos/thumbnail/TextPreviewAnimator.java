/*
 * Fades one TextView in or out by animating its alpha from 0 to 1 or from 1 to 0 over 120 ms with
 * a decelerating curve. show and hide check the view's visibility and a three-value fade state, so
 * a repeated call never restarts a fade already going that way, while a request in the opposite
 * direction cancels the running fade and starts a new one.
 */
package com.taltato.photos.thumbnail;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

public class TextPreviewAnimator {

    private static final int FADE_IDLE = 0;
    private static final int FADE_INING = 1;
    private static final int FADE_OUTING = 2;

    private TextView mTextView;
    private ObjectAnimator mFadeAnimator;
    private int mFadeState = FADE_IDLE;
    private long mDuration = 120;

    public TextPreviewAnimator(TextView tv) {
        mTextView = tv;
    }

    public void show() {
        boolean visibility = mTextView.getVisibility() == View.VISIBLE;
        boolean fadingIn = isFadingIn();
        boolean fadingOut = isFadingOut();
        // A hidden view, or one fading out, starts a fade-in unless a fade-in is already running;
        // a visible idle view is left alone.
        if ((!visibility || fadingOut) && !fadingIn) {
            textPreviewPhotosFadeAnimator(true);
        }
    }

    public void hide() {
        boolean visibility = mTextView.getVisibility() == View.GONE;
        boolean fadingOut = isFadingOut();
        // Only a GONE view or one already fading out is skipped; a running fade-in is cancelled
        // and reversed, and an INVISIBLE view still fades out.
        if (!visibility && !fadingOut) {
            textPreviewPhotosFadeAnimator(false);
        }
    }

    private void textPreviewPhotosFadeAnimator(boolean visible) {
        if(isRunning()) mFadeAnimator.cancel();
        float start = visible ? 0F : 1F;
        float end = visible ? 1F : 0F ;
        mFadeAnimator = ObjectAnimator.ofFloat(mTextView, "alpha", start, end);
        mFadeAnimator.setDuration(mDuration);
        mFadeAnimator.setInterpolator(new DecelerateInterpolator());
        mFadeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if(mFadeState == FADE_INING) mTextView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if(mFadeState == FADE_OUTING) mTextView.setVisibility(View.GONE);
                mFadeState = FADE_IDLE;
            }
        });
        // The state is set after cancel() because cancelling fires the old listener's
        // onAnimationEnd, which resets the state to idle. The listeners then read this value to
        // make the view VISIBLE at the start of a fade-in or GONE at the end of a fade-out.
        mFadeState = visible ? FADE_INING : FADE_OUTING;
        mFadeAnimator.start();
    }

    private boolean isRunning() {
        return mFadeAnimator != null && mFadeAnimator.isRunning() ;
    }

    public boolean isFadingIn() {
        return mFadeState == FADE_INING;
    }

    public boolean isFadingOut() {
        return mFadeState == FADE_OUTING;
    }

}

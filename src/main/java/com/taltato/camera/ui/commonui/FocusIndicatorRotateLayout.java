/*
 * Draws the focus ring and tracks one focus attempt through three states. showFocusStart shrinks
 * the ring into place and enters focusing; showSuccess or showFail then swap the drawable and
 * enter finishing; clear hides the ring and returns to idle. The result calls act only from
 * focusing, so they must follow showFocusStart, and a second start while focusing is ignored.
 * Drawables change only for the normal and pro styles, but the state moves for every style.
 */
package com.taltato.camera.ui.commonui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

import com.taltato.camera.R;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

public class FocusIndicatorRotateLayout extends RotateLayout implements FocusMeterView.Indicator {
    private static final String TAG = "FocusLayout";

    private static final int SCALING_DOWN_TIME = 150;
    private int mState;

    private static final int STATE_IDLE = 0;
    private static final int STATE_FOCUSING = 1;
    private static final int STATE_FINISHING = 2;

    private int mStyle = STYLE_NORMAL;

    public FocusIndicatorRotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setStyle(int style) {
        mStyle = style;
    }

    private void setDrawable(int resid) {
        setVisibility(View.VISIBLE);
        mChild.setBackgroundResource(resid);
    }

    public void showFocusStart(Callback callback) {
        LogUtil.d(TAG, "[showFocusStart] mState = " + mState);
        if (mState == STATE_FOCUSING) return;
        if (mStyle == STYLE_NORMAL || mStyle == STYLE_PRO) {
            setDrawable(R.drawable.ic_focus_focusing);
            // The ring starts at 130% size and animates to 100% over SCALING_DOWN_TIME; alpha
            // starts and ends at 1.0, so only the scale visibly changes.
            setScaleX(1.3f);
            setScaleY(1.3f);
            setAlpha(1.0f);
            animate().withLayer()
                    .setDuration(SCALING_DOWN_TIME)
                    .alpha(1.0f)
                    .scaleX(1.0f).scaleY(1.0f);
            // animate() returns the view's one animator, so this listener is attached to the
            // animation just started. When that animation ends, the callback, which may be null,
            // is given this view.
            animate().setListener(new AnimatorListenerAdapter(){
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if(callback != null){
                        callback.run(FocusIndicatorRotateLayout.this);
                    }
                }
            });
        }
        // This is set even when the style draws nothing, so later result calls still advance the
        // state.
        mState = STATE_FOCUSING;
    }

    public void showSuccess() {
        LogUtil.d(TAG, "[showSuccess] mState = " + mState);
        if (mState != STATE_FOCUSING) return; // Only valid after showFocusStart
        if (mStyle == STYLE_NORMAL || mStyle == STYLE_PRO) {
            // When isSupportFocusStateUI is off, the ring keeps its focusing drawable, but the
            // state still becomes finishing.
            if(ProductConfig.isSupportFocusStateUI){
                setDrawable(R.drawable.ic_focus_focused);
            }
        }
        mState = STATE_FINISHING;
    }

    public void showFail() {
        LogUtil.d(TAG, "[showFail] mState = " + mState);
        if (mState != STATE_FOCUSING) return; // Only valid after showFocusStart
        if (mStyle == STYLE_NORMAL || mStyle == STYLE_PRO) {
            if(ProductConfig.isSupportFocusStateUI){
                setDrawable(R.drawable.ic_focus_failed);
            }
        }
        mState = STATE_FINISHING;
    }

    @Override
    public void clear() {
        LogUtil.d(TAG, "[clear] mState = " + mState);
        mState = STATE_IDLE;
        animate().cancel();
        mChild.setBackground(null);
        setVisibility(View.GONE);
    }

    public void cancelAnimation() {
        animate().cancel();
        setScaleX(1.0f);
        setScaleY(1.0f);
    }

    public boolean isFocusing() {
        return mState == STATE_FOCUSING;
    }

    /**
     * This is true after both a success and a failure, since both leave the state at finishing.
     */
    @Override
    public boolean isFocused() {
        return mState == STATE_FINISHING;
    }

    @Override
    public boolean gatherTransparentRegion(Region region) {
        if (region != null) {
            int[] location = new int[2];
            int width = getWidth();
            int height = getHeight();
            getLocationInWindow(location);
            //noinspection SuspiciousNameCombination
            int x = location[0] + width / 2 - width;
            //noinspection SuspiciousNameCombination
            int y = location[1] + height / 2 - height;
            region.op(x, y, x + 2 * width, y + 2 * height, Region.Op.DIFFERENCE);
        }
        return true;
    }

    public int getStyle() {
        return mStyle;
    }
}

/*
 * Drives a rotatable focus indicator through three states: idle, focusing and finishing. Starting
 * from idle makes the view visible, sets the focusing drawable for styles 0 and 1, and moves to
 * focusing. A success or fail report moves focusing to finishing without changing the drawing.
 * Clearing hides the view, resets its scale and returns to idle. The start callback is posted on
 * every call, even when the state does not change. The view also removes a box around itself from
 * the window's transparent region.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.graphics.Region;
import android.util.AttributeSet;

import com.taltato.camera.R;
import com.taltato.common.utils.LogUtil;

/**
 * Created invisible, so it stays hidden until showStart is first called while idle.
 */
public class MeteringIndicatorRotateLayout extends RotateLayout implements FocusMeterView.Indicator {
    private static final String TAG = "MeteringLayout";

    private static final int STATE_IDLE = 0;
    private static final int STATE_FOCUSING = 1;
    private static final int STATE_FINISHING = 2; // either success or fail


    private int mState;
    private int mStyle = 0;

    public MeteringIndicatorRotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(INVISIBLE);
    }

    @Override
    public void setStyle(int type) {
        mStyle = type;
    }

    private void setDrawable(int resid) {
        mChild.setBackgroundResource(resid);
    }

    public void showStart(final FocusMeterView.Indicator.Callback endAction) {
        LogUtil.d(TAG, "showFocusStart mState = " + mState);
        // Only an idle indicator changes look; a second call while focusing or finishing changes
        // nothing but still posts the callback.
        if ((mState == STATE_IDLE)) {
            setVisibility(VISIBLE);
            // Any other style value keeps whatever background the child already has.
            if (mStyle == 0 || mStyle == 1) {
                setDrawable(R.drawable.ic_focus_focusing);
            }
            mState = STATE_FOCUSING;
        }
        // The callback runs later from the view's message queue rather than inside this call, so
        // the caller gets control back first.
        post(() -> {
            if (endAction != null) {
                endAction.run(MeteringIndicatorRotateLayout.this);
            }
        });
    }

    public void showSuccess() {
        if (mState == STATE_FOCUSING) {
            mState = STATE_FINISHING;
        }
    }

    public void showFail() {
        if (mState == STATE_FOCUSING) {
            mState = STATE_FINISHING;
        }
    }


    @Override
    public void clear() {
        LogUtil.d(TAG, "clear mState = " + mState);
        // The running animation is cancelled before the scale is reset, so it cannot overwrite the
        // 1f values afterwards.
        animate().cancel();
        setScaleX(1f);
        setScaleY(1f);
        setVisibility(GONE);
        mState = STATE_IDLE;
    }

    /**
     * True in both focusing and finishing, so only clear makes this false.
     */
    public boolean isFocusing() {
        return mState != STATE_IDLE;
    }

    @Override
    public boolean gatherTransparentRegion(Region region) {
        if (region != null) {
            int[] location = new int[2];
            int width = getWidth();
            int height = getHeight();
            getLocationInWindow(location);
            // The box is twice the view's size and centred on it, e.g. a 40-wide view at window x
            // 100 gives x = 100 + 20 - 40 = 80 and a span from 80 to 160.
            int x = location[0] + width / 2 - width;
            int y = location[1] + height / 2 - height;
            region.op(x, y, x + 2 * width, y + 2 * height, Region.Op.DIFFERENCE);
        }
        return true;
    }
}

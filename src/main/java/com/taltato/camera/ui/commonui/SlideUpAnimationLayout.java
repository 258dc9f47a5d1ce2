/*
 * A ConstraintLayout that paints a background color and its children only inside a clip rectangle
 * whose top follows a running up/down animation, so the content appears to slide in or out.
 * animShow and animHide create a single animation, sized from the submenu dimension, on first use.
 * Each passes it a callback that moves the clip on every frame and flags the layout as animating.
 * While that flag is set, touches are intercepted so the children don't receive them.
 */
package com.taltato.camera.ui.commonui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.taltato.camera.R;
import com.taltato.camera.ui.uipackage.CameraAnimationManager;

public class SlideUpAnimationLayout extends ConstraintLayout {

    private CameraAnimationManager.UpAndDownAnimation mAnim;
    /**
     * Set from animation begin to animation end; onInterceptTouchEvent reads it.
     */
    private boolean animationing = false;
    /**
     * Clip bounds for dispatchDraw. They stay 0 until the first animation frame, so the clip is
     * empty and nothing shows before then.
     */
    private float mLeft;
    private float mTop;
    private float mRight;
    private float mBottom;
    private int mColor = getResources().getColor(R.color.top_bar_background);

    public SlideUpAnimationLayout(@NonNull Context context) {
        super(context);
    }

    public SlideUpAnimationLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideUpAnimationLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void animShow(boolean show, View view) {
        // Created once and shared by animShow and animHide.
        if (mAnim == null) {
            mAnim = new CameraAnimationManager.UpAndDownAnimation((int)
                    getResources().getDimension(R.dimen.top_bar_submenu_size));
        }
        mAnim.animShow(show, view, new CameraAnimationManager.DefaultAnimCallback() {
            @Override
            public void onAnimBegin() {
                animationing = true;
                super.onAnimBegin();
            }

            @Override
            public void onAnimEnd() {
                animationing = false;
                super.onAnimEnd();
            }

            @Override
            public void onAnimUpdate(View v, ValueAnimator animation) {
                mLeft = 0;
                // The animated value is negated to give the clip top, while the clip spans the
                // animated view's full width and height.
                mTop = -((float) animation.getAnimatedValue());
                mRight = v.getWidth();
                mBottom = v.getHeight();
                postInvalidate();
            }
        });
    }

    public void animHide(boolean hide, View view, CameraAnimationManager.AnimCallback callback) {
        if (mAnim == null) {
            mAnim = new CameraAnimationManager.UpAndDownAnimation((int)
                    getResources().getDimension(R.dimen.top_bar_submenu_size));
        }
        mAnim.animHide(hide, view, new CameraAnimationManager.DefaultAnimCallback() {

            @Override
            public void onAnimUpdate(View v, ValueAnimator animation) {
                mLeft = 0;
                mTop = -((float) animation.getAnimatedValue());
                mRight = v.getWidth();
                mBottom = v.getHeight();
                postInvalidate();
            }

            @Override
            public void onAnimEnd() {
                animationing = false;
                if (callback != null) {
                    callback.onAnimEnd();
                }
            }

            @Override
            public void onAnimBegin() {
                animationing = true;
                super.onAnimBegin();
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (animationing) {
            // Returning true takes the gesture from the children for as long as the animation
            // runs.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void dispatchDraw(@NonNull Canvas canvas) {
        // With no children nothing is drawn, not even the background color.
        if (getChildCount() == 0) {
            return;
        }
        // The clip is set before the fill, so both the color and the children stay inside the
        // animated rectangle.
        canvas.clipRect(mLeft, mTop, mRight, mBottom);
        canvas.drawColor(mColor);
        super.dispatchDraw(canvas);
    }

    /**
     * Takes a color value, used directly by drawColor on the next draw; no redraw is requested
     * here.
     */
    public void setColor(int mColor) {
        this.mColor = mColor;
    }
}

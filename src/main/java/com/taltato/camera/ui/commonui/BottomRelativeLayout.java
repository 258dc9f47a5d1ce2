/*
 * RelativeLayout that consumes every touch event reaching it, so touches on its empty space do not
 * fall through to views behind it.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class BottomRelativeLayout extends RelativeLayout {

    public BottomRelativeLayout(Context context) {
        super(context);
    }

    public BottomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BottomRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr,
                                int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    /**
     * Returning true claims the whole gesture even when no child handles it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

}

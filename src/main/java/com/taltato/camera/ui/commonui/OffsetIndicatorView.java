/*
 * Rotate-layout indicator whose only added behaviour is setting the child's background;
 * orientation changes are ignored.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.util.AttributeSet;

public class OffsetIndicatorView extends RotateLayout {

    public OffsetIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawable(int resId) {
        mChild.setBackgroundResource(resId);
    }

    /**
     * Left empty, so orientation requests never rotate this indicator.
     */
    public void setOrientation(int orientation, boolean animation) {
    }
}

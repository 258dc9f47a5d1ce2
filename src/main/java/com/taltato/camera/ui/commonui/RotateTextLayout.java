package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A RotateLayout for a text tip, turned without animation.
 */
public class RotateTextLayout extends RotateLayout {
    public RotateTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOrientation(int orientation) {
        setOrientation(orientation, false);
    }
}

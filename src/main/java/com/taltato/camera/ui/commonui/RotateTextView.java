/*
 * Turns the whole view through its rotation property, which the framework applies about the
 * default pivot at the view centre. Animated changes take 200 ms.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text turns with the device orientation about the view centre.
 */
public class RotateTextView extends TextView implements Rotatable {
    private int mOrientation;

    public RotateTextView(Context context) {
        super(context);
    }

    public RotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotateTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOrientation(int orientation, boolean animation) {
        // Folds the angle into 0..359, for example -90 becomes 270.
        orientation = orientation >= 0 ? orientation % 360 : orientation % 360 + 360;
        if (mOrientation == orientation) {
            return;
        }
        mOrientation = orientation;
        if (animation) {
            // The animator runs from the current rotation value to -orientation, so going from 0
            // to 270 turns through 270 degrees.
            animate().rotation(-orientation).setDuration(200).start();
        } else {
            setRotation(-orientation);
        }
    }
}

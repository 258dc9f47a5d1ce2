package com.taltato.photos.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The camera's rotating image view, as the gallery's Rotatable: its drawable turns to follow the
 * device orientation.
 */
public class RotateImageView extends com.taltato.camera.ui.commonui.RotateImageView implements Rotatable {

    public RotateImageView(Context context) {
        super(context);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotateImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

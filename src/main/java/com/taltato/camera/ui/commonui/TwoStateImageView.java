/*
 * An image view that shows its enabled state through opacity: it becomes fully opaque when enabled
 * and 20% opaque when disabled.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class TwoStateImageView extends AppCompatImageView {

    private boolean mFilterEnabled = false;

    private static final float DISABLED_ALPHA = 0.2f;

    public TwoStateImageView(Context context) {
        this(context, null);
    }

    public TwoStateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Each call overwrites any alpha that was set earlier.
        if (enabled) {
            setAlpha(1.0f);
        } else {
            setAlpha(DISABLED_ALPHA);
        }
    }

    public void enableFilter(boolean enable) {
        mFilterEnabled = enable;
    }
}

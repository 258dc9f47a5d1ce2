/*
 * A Lottie animation view that turns itself to follow the device orientation given through the
 * Rotatable interface.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.util.AttributeSet;

import com.airbnb.lottie.LottieAnimationView;

public class LottieAnimationRotatableView extends LottieAnimationView implements Rotatable {


    public LottieAnimationRotatableView(Context context) {
        this(context, null);
    }

    public LottieAnimationRotatableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LottieAnimationRotatableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOrientation(int orientation, boolean animation) {
        // 0 and 180 are applied as given, while 90 and 270 swap. Any other remainder, including
        // negative ones, leaves the rotation unchanged, and the animation flag has no effect here.
        switch (orientation % 360) {
            case 0:
            case 180:
                setRotation(orientation % 360);
                break;
            case 90:
            case 270:
                setRotation((orientation + 180) % 360);
                break;
        }
    }
}

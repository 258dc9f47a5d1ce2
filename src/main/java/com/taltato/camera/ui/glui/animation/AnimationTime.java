package com.taltato.camera.ui.glui.animation;

import android.os.SystemClock;

/**
 * The time of the frame being drawn: updated once at the start of each frame, so every animation
 * of that frame reads the same value.
 */
public class AnimationTime {
    private static volatile long sTime;

    public static void update() {
        sTime = SystemClock.uptimeMillis();
    }

    public static long get() {
        return sTime;
    }
}

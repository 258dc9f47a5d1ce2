/*
 * Drives ChoreographerMonitor from a frame callback that re-posts itself, so every frame's
 * timestamp is passed to startMonitor.
 */
package com.taltato.common.uimonitor;

import android.view.Choreographer;

import com.taltato.common.utils.LogUtil;

public class ChoreographerMonitorManager {
    public final static String TAG = "DetectByChoreographer";

    public static void start() {
        LogUtil.d(TAG, "start");
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                LogUtil.d(TAG, "doFrame");
                // Clears the previous frame's pending marker before a new one is posted.
                if (ChoreographerMonitor.getInstance().isMonitor()) {
                    ChoreographerMonitor.getInstance().removeMonitor();
                }
                ChoreographerMonitor.getInstance().startMonitor(frameTimeNanos);
                // Frame callbacks fire only once, so re-posting keeps the chain running; start
                // needs a thread with a Looper, because Choreographer.getInstance is per-thread.
                Choreographer.getInstance().postFrameCallback(this);
            }
        });
    }

}

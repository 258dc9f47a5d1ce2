/*
 * Plays haptic pattern files through a shared AAC haptic instance, but only while the system
 * haptic-feedback setting is on. vibrate reads that setting on each call, gets the instance from
 * getInstance, then plays the click or tick file chosen by type. Release quits and clears the
 * instance, so the next vibrate call creates and initialises a new one. Creation and release both
 * use double-checked locking on the class over a volatile field.
 */
package com.taltato.common.utils;

import android.provider.Settings;

import com.appaac.haptic.AACHapticUtils;

import java.io.File;

public class VibratorHelper {
    private static final String TAG = "VibratorHelper";

    private static volatile AACHapticUtils sVibrator = null;
    private static final String sClickResFilePath = "vendor/etc/richtapresources/NT_camera_photo.he";
    private static final String sTickResFilePath = "vendor/etc/richtapresources/NT_camera_zoom.he";

    private static final String HAPTIC_FEEDBACK_ENABLED_NAME = "haptic_feedback_enabled";

    //off
    private static final int HAPTIC_FEEDBACK_ENABLED_OFF = 0;

    private static AACHapticUtils getInstance() {
        if (null == sVibrator) {
            synchronized (VibratorHelper.class) {
                try {
                    if (null == sVibrator) {
                        AACHapticUtils vibrator = AACHapticUtils.getInstance();
                        vibrator.init(ContextUtil.sAppContext);
                        // Published only after init succeeds, so other threads never read an
                        // uninitialised instance through the volatile field.
                        sVibrator = vibrator;
                    }
                } catch (Exception e) {
                    LogUtil.w(TAG,
                            "VibratorHelper not support AAC SDK now! fall back to android " +
                                    "default vibrator");
                    // Nothing is cached on failure, so every later call tries to create the
                    // instance again.
                    return null;
                }
            }
        }
        return sVibrator;
    }

    public static void vibrate(int type) {
        try {
            LogUtil.d(TAG, "vibrate, get enable start");
            long start = System.currentTimeMillis();
            // The default is the off value, so a missing setting turns haptics off.
            int hfe = Settings.System.getInt(ContextUtil.sAppContext.getContentResolver(),
                    HAPTIC_FEEDBACK_ENABLED_NAME, HAPTIC_FEEDBACK_ENABLED_OFF);
            LogUtil.d(TAG, "vibrate, get enable: " + hfe + " cost:" +
                    (System.currentTimeMillis() - start) + "ms");
            if (HAPTIC_FEEDBACK_ENABLED_OFF == hfe) {
                return;
            }
            AACHapticUtils vibrator = getInstance();
            // Only types 0 and 2 play anything; other types, or a null instance, do nothing
            // without an error.
            switch (type) {
                // click pattern
                case 0:
                    if (null != vibrator) {
                        LogUtil.d(TAG, "vibrate, path1: " + sClickResFilePath);
                        vibrator.playPattern(new File(sClickResFilePath), 1);
                    }
                    break;
                // tick pattern
                case 2:
                    if (null != vibrator) {
                        LogUtil.d(TAG, "vibrate, path2: " + sTickResFilePath);
                        vibrator.playPattern(new File(sTickResFilePath), 1);
                    }
                    break;

            }
        } catch (Exception e) {
            // All exceptions are swallowed here, including setting lookup failures, so callers
            // never see a haptic error.
            LogUtil.w(TAG, "playPattern failed");
        }
    }

    public static void Release() {
        // This check without the lock skips locking when there is nothing to release; it is
        // checked again under the lock.
        if (null != sVibrator) {
            synchronized (VibratorHelper.class) {
                try {
                    if (null != sVibrator) {
                        sVibrator.quit();
                        sVibrator = null;
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "Release: ", e);
                }
            }
        }
    }

}

/*
 * Lazily created singleton that reads and writes the system screen brightness mode and value
 * through Settings.System on a given ContentResolver. Setting a value first forces manual mode,
 * then stores the brightness truncated to an int. Writing these system settings needs the app to
 * hold the permission to modify system settings.
 */
package com.taltato.camera.thermal;

import android.content.ContentResolver;
import android.provider.Settings;

import com.taltato.common.utils.LogUtil;

/**
 * reduce video brightness here
 *
 */
public class VideoBrightnessReduceService {

    private static final String TAG = "BrightnessReduceService";

    /**
     * volatile, so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile VideoBrightnessReduceService sInstance;

    public static VideoBrightnessReduceService getInstance() {
        if (sInstance == null) {
            synchronized (VideoBrightnessReduceService.class) {
                if (sInstance == null) {
                    sInstance = new VideoBrightnessReduceService();
                }
            }
        }
        return sInstance;
    }

    public static float ENTER_BRIGHTNESS = 0;

    /**
     * Throws SettingNotFoundException when the mode has never been stored, since no default is
     * passed.
     */
    public int getBrightnessMode(ContentResolver resolver) throws Settings.SettingNotFoundException {
        return Settings.System.getInt(
                resolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE);
    }

    /**
     * Reads the current mode only for the log line; that read can throw before anything is
     * written.
     */
    public void setBrightnessMode(ContentResolver resolver, int mode) throws Settings.SettingNotFoundException {
        int currentMode = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
        LogUtil.i(TAG, "setBrightnessMode: currentMode:" + currentMode + ", changedMode:" + mode);


        Settings.System.putInt(
                resolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
    }

    public void setBrightnessValue(float brightness, ContentResolver resolver) {
        LogUtil.d(TAG, "setBrightnessValue to :" + brightness);
        try {
            // In automatic mode the system keeps adjusting brightness, so manual mode is set first
            // for the written value to hold.
            if (getBrightnessMode(resolver) != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                setBrightnessMode(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
            // The cast truncates, so 127.9 becomes 127; if reading the mode fails, the catch skips
            // this write.
            Settings.System.putInt(
                    resolver,
                    Settings.System.SCREEN_BRIGHTNESS,
                    (int) brightness);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

}

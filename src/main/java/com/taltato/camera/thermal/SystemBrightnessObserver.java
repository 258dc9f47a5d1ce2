/*
 * Watches the system screen brightness setting through a ContentObserver and hands the current
 * value to each registered listener. registerBrightnessListener subscribes to the setting's URI,
 * including descendant URIs. Each onChange then reads the setting again and calls every listener.
 * onPause clears the listeners and unregisters the observer, so both must be restored before
 * changes are delivered again.
 */
package com.taltato.camera.thermal;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

public class SystemBrightnessObserver extends ContentObserver {

    private FragmentActivity mActivity;

    public interface BrightnessChangeListener {
        void onBrightnessChange(int value);
    }

    private ArrayList<BrightnessChangeListener> brightnessChangeListeners;

    public SystemBrightnessObserver(Handler handler, FragmentActivity activity) {
        super(handler);
        mActivity = activity;
        brightnessChangeListeners = new ArrayList<BrightnessChangeListener>();
    }

    public void addBrightnessListener(BrightnessChangeListener listener) {
        // Backed by a plain ArrayList, so adding the same listener twice delivers each change to
        // it twice.
        brightnessChangeListeners.add(listener);
    }

    public void removeBrightnessListener(BrightnessChangeListener listener) {
        brightnessChangeListeners.remove(listener);
    }

    public void registerBrightnessListener() {
        Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
        mActivity.getContentResolver().registerContentObserver(uri, true, this);
    }

    public void unregister() {
        mActivity.getContentResolver().unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        for (BrightnessChangeListener listener : brightnessChangeListeners) {
            // The setting is read once per listener inside the loop, so with two listeners each
            // change reads it twice.
            listener.onBrightnessChange(getSystemBrightness(mActivity.getContentResolver()));
        }
    }

    /**
     * Returns 0 when the setting is not found, after printing the stack trace.
     */
    public static int getSystemBrightness(ContentResolver contentResolver) {
        int systemBrightness = 0;
        try {
            systemBrightness = Settings.System.getInt(
                contentResolver,
                Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return systemBrightness;
    }

    public void onPause() {
        if (brightnessChangeListeners != null) {
            brightnessChangeListeners.clear();
        }
        unregister();
    }
}

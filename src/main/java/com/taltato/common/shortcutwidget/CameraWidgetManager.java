/*
 * Keeps one shared CameraWidgetManager that holds camera settings listeners and passes each
 * configuration key change to every registered listener, in the order they were registered.
 */
package com.taltato.common.shortcutwidget;

import com.taltato.common.shortcutwidget.listener.CameraSettingsListener;
import com.taltato.common.utils.LogUtil;

import java.util.ArrayList;

public class CameraWidgetManager {
    private ArrayList<CameraSettingsListener> observers = new ArrayList<>();

    private static CameraWidgetManager manager = null;

    /**
     * Creates the shared instance lazily. The second null check inside the lock stops two threads
     * that both saw null from each building an instance.
     */
    public static CameraWidgetManager getInstance() {
        if (manager == null) {
            synchronized (CameraWidgetManager.class) {
                if (manager == null) {
                    manager = new CameraWidgetManager();
                }
            }
        }
        return manager;
    }

    /**
     * The list accepts duplicates, so a listener added twice is called twice per change, and one
     * unregister call removes only its first entry.
     */
    public void registerSettingsListener(CameraSettingsListener listener) {
        observers.add(listener);
        LogUtil.e("CameraWidgetManager", "listener = " + listener);
    }

    public void unregisterSettingListener(CameraSettingsListener listener) {
        observers.remove(listener);
        LogUtil.e("CameraWidgetManager", "unregisterSettingListener = " + listener);

    }

    public void onConfigChanged(int key) {
        LogUtil.e("CameraWidgetManager", "key = " + key);
        for (CameraSettingsListener listener : observers) {
            listener.onConfigChanged(key);
        }
    }
}

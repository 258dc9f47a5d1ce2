/*
 * Stand-in for the vendor online-config observer (com.taltato.sdk.onlineconfig, not served by any
 * registry). A registered observer hears, on its handler, each config that ConfigGrabber.serve publishes
 * under its name.
 */
package com.taltato.sdk.onlineconfig;

import android.content.Context;
import android.os.Handler;

import org.json.JSONArray;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigObserver {
    public interface ConfigUpdater {
        void onConfigUpdated(JSONArray config);
    }

    private static final List<ConfigObserver> sRegistered = new CopyOnWriteArrayList<>();

    private final Handler mHandler;
    private final ConfigUpdater mUpdater;
    private final String mName;

    public ConfigObserver(Context context, Handler handler, ConfigUpdater updater, String name) {
        mHandler = handler;
        mUpdater = updater;
        mName = name;
    }

    public void register() {
        if (!sRegistered.contains(this)) {
            sRegistered.add(this);
        }
    }

    public void unregister() {
        sRegistered.remove(this);
    }

    static void notifyUpdated(String name, JSONArray config) {
        for (ConfigObserver observer : sRegistered) {
            if (observer.mName.equals(name)) {
                observer.mHandler.post(() -> observer.mUpdater.onConfigUpdated(config));
            }
        }
    }
}

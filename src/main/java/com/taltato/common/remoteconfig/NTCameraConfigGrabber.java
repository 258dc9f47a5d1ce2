/*
 * Keeps one lazily created instance that watches the remote config named by NTCAMERA_CONFIG_NAME
 * through a ConfigObserver and reads its current value on demand through a ConfigGrabber.
 * registerObserver builds the observer once and reuses it on later calls, and unregisterObserver
 * only acts after a registration has created it. The observer's callback just logs a warning when
 * it is handed a null array and does nothing else with the data. grabConfig works apart from the
 * observer and builds a new grabber on every call.
 */
package com.taltato.common.remoteconfig;

import android.content.Context;
import android.os.Handler;

import com.taltato.common.utils.LogUtil;
import com.taltato.sdk.onlineconfig.ConfigGrabber;
import com.taltato.sdk.onlineconfig.ConfigObserver;

import org.json.JSONArray;

public class NTCameraConfigGrabber {

    private static final String TAG = "NTCameraConfigGrabber";


    public static String NTCAMERA_CONFIG_NAME = "ntcamera_remote_config";

    /**
     * Volatile so that a thread reading a non-null value in getInstance without the lock sees a
     * fully constructed object.
     */
    private volatile static NTCameraConfigGrabber ntCameraConfigGrabber;

    private NTCameraConfigGrabber() {
    }

    public static NTCameraConfigGrabber getInstance() {
        if (ntCameraConfigGrabber == null) {
            synchronized (NTCameraConfigGrabber.class) {
                // Checked again inside the lock so two threads that both saw null on the first
                // check don't each build an instance.
                if (ntCameraConfigGrabber == null) {
                    ntCameraConfigGrabber = new NTCameraConfigGrabber();
                }
            }
        }
        return ntCameraConfigGrabber;
    }

    private ConfigObserver configObserver;

    /**
     * Runs when the observer reports an update; a non-null array passes through without effect.
     */
    private ConfigObserver.ConfigUpdater configUpdate = jsonArray -> {
        if (jsonArray == null) {
            LogUtil.w(TAG, "jsonArray is null");
        }
    };

    public void registerObserver(Context applicationContext) {
        LogUtil.i(TAG, "registerObserver");
        // Only the context from the first registration is kept; later calls reuse that observer
        // and register it again. The no-argument Handler binds to the calling thread's Looper, so
        // the first call must come from a thread that has one.
        if (configObserver == null) {
            configObserver = new ConfigObserver(applicationContext, new Handler(), configUpdate, NTCAMERA_CONFIG_NAME);
        }
        configObserver.register();
    }

    public void unregisterObserver() {
        LogUtil.i(TAG, "unregisterObserver");
        if (configObserver != null) {
            configObserver.unregister();
        }
    }

    /**
     * Nothing is cached, so each call reads the latest stored list.
     */
    public JSONArray grabConfig(Context applicationContext) {
        ConfigGrabber grabber = new ConfigGrabber(applicationContext, NTCAMERA_CONFIG_NAME);
        // From here, you can get the latest config list.
        return grabber.grabConfig();
    }

}

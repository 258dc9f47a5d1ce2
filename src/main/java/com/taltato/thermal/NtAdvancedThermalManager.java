/*
 * Provides one process-wide instance, created on the first getInstance call and returned to every
 * later call. Also defines the Bundle key names for scene, thermal level, thermal temperature, top
 * app and top app category; they are the same strings as in ThermalMitigationManager.
 */
package com.taltato.thermal;

import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.Executor;

public class NtAdvancedThermalManager {

    private static final String TAG = "NtAdvancedThermalManager";
    private static NtAdvancedThermalManager sInstance;

    public static final String EXTRA_KEY_SCENE = "scene";
    public static final String EXTRA_KEY_MITIGATE_THERMAL_LEVEL = "thermalLevel";
    public static final String EXTRA_KEY_MITIGATE_THERMAL_TEMP = "thermalTemp";
    public static final String EXTRA_KEY_TOP_APP = "topApp";
    public static final String EXTRA_KEY_TOP_APP_CATEGORY = "category";

    /**
     * Synchronized on the class so that concurrent first calls create only one instance. The
     * Context given on any later call is not used.
     */
    public static synchronized NtAdvancedThermalManager getInstance(Context context) {
        if (sInstance == null) sInstance = new NtAdvancedThermalManager(context);
        return sInstance;
    }

    private NtAdvancedThermalManager(Context context) {
    }

    public void registerThermalEventCallback(NtThermalMitigationCallback callback, Executor executor) {
    }
    public void unRegisterThermalEventCallback(NtThermalMitigationCallback callback) {
    }
    public void notifyThermalStatusUpdate(List<ThermalInfo> idList, Bundle extras) {
    }
    public void retrieveCachedConfig(List<ThermalInfo> idList, Bundle extras) {
    }
}

/*
 * Client-side front for a thermal mitigation registry system service reached over binder. The
 * registry proxy is looked up once and kept in a static field shared by every instance, and each
 * method forwards to it. The listener calls also send this package's op package name. Registering
 * initializes the callback's stub first, so unregistering needs a callback that was registered
 * before.
 */
package com.taltato.thermal;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.taltato.internal.thermal.IThermalMitigationRegistry;

import java.util.List;
import java.util.concurrent.Executor;

public class ThermalMitigationManager {

    private static final String TAG = "ThermalMitigationManager";

    /**
     * Shared across instances. It stays null if the service lookup finds nothing, and the next
     * constructor then tries the lookup again.
     */
    private static IThermalMitigationRegistry sRegistry;

    public static final String EXTRA_KEY_SCENE = "scene";
    public static final String EXTRA_KEY_MITIGATE_THERMAL_LEVEL = "thermalLevel";
    public static final String EXTRA_KEY_MITIGATE_THERMAL_TEMP = "thermalTemp";
    public static final String EXTRA_KEY_TOP_APP = "topApp";
    public static final String EXTRA_KEY_TOP_APP_CATEGORY = "category";

    private final Context mContext;

    public ThermalMitigationManager(Context context) {
        Log.d(TAG, "ThermalMitigationManager: create");
        mContext = context;
        if (sRegistry == null) {
            Log.d(TAG, "ThermalMitigationManager: init sRegistry");
            sRegistry = IThermalMitigationRegistry.Stub.asInterface(
                    ServiceManager.getService("nothing_thermal_mitigation_registry"));
        }
    }

    public void registerThermalEventCallback(ThermalMitigationCallback callback, Executor executor) {
        Log.d(TAG, "registerThermalEventCallback: ");
        try {
            // Builds a fresh stub on each call, so registering one callback twice replaces the
            // stub it holds.
            callback.init(executor);
            sRegistry.listenWithUnitList(callback.callback, callback.units, mContext.getOpPackageName());
        } catch (RemoteException e) {
            // rethrowFromSystemServer turns the checked RemoteException into an unchecked
            // exception, which is thrown here.
            throw e.rethrowFromSystemServer();
        }
    }
    public void unRegisterThermalEventCallback(ThermalMitigationCallback callback) {
        Log.d(TAG, "unRegisterThermalEventCallback: ");
        try {
            // Unregistration reuses listenWithUnitList, passing a null unit list and the stub
            // stored by the earlier registration.
            sRegistry.listenWithUnitList(callback.callback, null, mContext.getOpPackageName());
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }
    public void notifyThermalStatusUpdate(List<ThermalInfo> idList, Bundle extras) {
        Log.d(TAG, "notifyThermalStatusUpdate: ");
        try {
            sRegistry.notifyThermalStatusUpdate(idList, extras);
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }
    public void retrieveCachedConfig(List<ThermalInfo> idList, Bundle extras) {
        Log.d(TAG, "retrieveCachedConfig: ");
        try {
            sRegistry.retrieveCachedConfig(idList, extras);
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }
}

/*
 * Host stand-in: the device's thermal mitigation service, as the platform side of
 * com.taltato.thermal.NtAdvancedThermalManager (the app's copy of that framework class has empty bodies).
 * A registered callback is kept with its executor and the units it asked for; report(infos, extras), as the
 * service does when the phone heats up, hands each callback the infos of its units through its executor.
 * Unregistering drops the callback. The thermal zones (/sys/class/thermal) are not served: the app reads
 * them with java.io at a fixed path, which the host has not.
 */
package com.taltato.host;

import android.os.Bundle;

import com.taltato.thermal.NtAdvancedThermalManager;
import com.taltato.thermal.NtThermalMitigationCallback;
import com.taltato.thermal.ThermalInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = NtAdvancedThermalManager.class, isInAndroidSdk = false)
public class HostThermal {
    private static final Map<NtThermalMitigationCallback, Executor> LISTENERS = new ConcurrentHashMap<>();

    @Implementation
    protected void registerThermalEventCallback(NtThermalMitigationCallback callback, Executor executor) {
        LISTENERS.put(callback, executor);
    }

    @Implementation
    protected void unRegisterThermalEventCallback(NtThermalMitigationCallback callback) {
        LISTENERS.remove(callback);
    }

    /** The service's status update: each listener gets the infos of the units it listens to, with the extras. */
    public static void report(List<ThermalInfo> infos, Bundle extras) {
        LISTENERS.forEach((callback, executor) -> {
            List<ThermalInfo> own = new ArrayList<>();
            for (ThermalInfo info : infos) {
                if (callback.units == null || Arrays.asList(callback.units).contains(info.getUnit())) own.add(info);
            }
            if (!own.isEmpty()) executor.execute(() -> callback.onThermalStatus(own, extras));
        });
    }

    /** How many callbacks are registered now. */
    public static int listeners() {
        return LISTENERS.size();
    }

    @Resetter
    public static void reset() {
        LISTENERS.clear();
    }
}

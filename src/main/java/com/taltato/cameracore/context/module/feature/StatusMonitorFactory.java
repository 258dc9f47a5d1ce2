package com.taltato.cameracore.context.module.feature;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one StatusMonitor per key (FeatureManager uses the camera id) and one shared by all.
 */
public class StatusMonitorFactory {
    private final Map<String, StatusMonitor> mMonitors = new ConcurrentHashMap<>();
    private final StatusMonitor mSingleton = new StatusMonitor();

    public StatusMonitor getStatusMonitor(String key) {
        return mMonitors.computeIfAbsent(key, k -> new StatusMonitor());
    }

    public StatusMonitor getStatusMonitorSingleton() {
        return mSingleton;
    }
}

package com.taltato.common.utils;

import android.os.Trace;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Performance trace marks for systrace/perfetto. BeginTrace/endTrace pair by name and may run on
 * different threads (async sections); traceBegin/traceEnd nest on the calling thread.
 */
public class CameraPerformanceTestFile {
    private static final String TAG = "CameraPerformanceTestFile";
    private static final int COOKIE = 0;
    /** Names of the async sections begun and not yet ended: a section begun again stays the one open. */
    private static final Set<String> sOpen = ConcurrentHashMap.newKeySet();

    public static void BeginTrace(String name) {
        if (!sOpen.add(name)) {
            return;
        }
        Trace.beginAsyncSection(name, COOKIE);
        if (LogUtil.sEnableTraceLog) {
            LogUtil.d(TAG, "begin " + name);
        }
    }

    public static void endTrace(String name) {
        if (!sOpen.remove(name)) {
            return;
        }
        Trace.endAsyncSection(name, COOKIE);
        if (LogUtil.sEnableTraceLog) {
            LogUtil.d(TAG, "end " + name);
        }
    }

    public static void traceBegin(String name) {
        Trace.beginSection(name.length() > 127 ? name.substring(0, 127) : name);
    }

    public static void traceEnd() {
        Trace.endSection();
    }
}

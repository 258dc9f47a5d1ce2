package com.taltato.common.utils;

import android.os.Trace;

/**
 * Performance trace marks for systrace/perfetto. BeginTrace/endTrace pair by name and may run on
 * different threads (async sections); traceBegin/traceEnd nest on the calling thread.
 */
public class CameraPerformanceTestFile {
    private static final String TAG = "CameraPerformanceTestFile";
    private static final int COOKIE = 0;

    public static void BeginTrace(String name) {
        Trace.beginAsyncSection(name, COOKIE);
        if (LogUtil.sEnableTraceLog) {
            LogUtil.d(TAG, "begin " + name);
        }
    }

    public static void endTrace(String name) {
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

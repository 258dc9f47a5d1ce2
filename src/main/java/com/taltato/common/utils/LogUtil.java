/*
 * Wraps android.util.Log with a global switch, a minimum level and a fixed tag prefix, and can
 * prepend the calling file, method and line to each message. The switches and level are public
 * static fields set once at class load from SystemProperties; they can be reassigned at run time.
 * Each level method checks them before building its message, so a suppressed call skips the stack
 * walk. A cold-start timestamp lets callers measure time elapsed since initColdStartTimestamp.
 */
package com.taltato.common.utils;

import android.os.SystemClock;
import android.util.Log;

public class LogUtil {
    public static final int VERBOSE = Log.VERBOSE; /* 2 */
    public static final int DEBUG = Log.DEBUG; /* 3 */
    public static final int INFO = Log.INFO; /* 4 */
    public static final int WARN = Log.WARN; /* 5 */
    public static final int ERROR = Log.ERROR; /* 6 */
    /**
     * Prefixed to every tag, so tag "JpegData" is logged as "CAMap_JpegData".
     */
    private static String TAG_FRONT = "CAMap_";
    public static boolean sEnableLog =
            SystemProperties.getBoolean("com.taltato.camera.debug.logcontrol", true);
    public static boolean sEnableTraceLog =
            SystemProperties.getBoolean("com.taltato.camera.debug.logcontrol.trace", true);
    public static boolean sEnableMoreDebugInfo =
            SystemProperties.getBoolean("com.taltato.camera.debug.logMoreDebugInfo", true);
    /**
     * A call logs only when sLogLevel is at most its own level. With DEBUG (3), d, i, w and e
     * print and v is dropped; with WARN (5) only w and e print.
     */
    public static int sLogLevel =
            SystemProperties.getInt("com.taltato.camera.debug.loglevel", Log.DEBUG);
    /**
     * Stays 0 until initColdStartTimestamp runs. Calling totalFromColdStart before that returns
     * the whole time elapsed since boot.
     */
    public static long sColdStartTimestamp = 0;

    public static void v(String tag, String msg) {
        if (sEnableLog && sLogLevel <= Log.VERBOSE) {
            Log.v(TAG_FRONT + tag, makeLogStringWithLongInfo(msg));
        }
    }
    public static void v(String tag, String msg, Throwable tr) {
        if (sEnableLog && sLogLevel <= Log.VERBOSE) {
            Log.v(TAG_FRONT + tag, makeLogStringWithLongInfo(msg), tr);
        }
    }

    public static void i(String tag, String msg) {
        if (sEnableLog && sLogLevel <= Log.INFO) {
            Log.i(TAG_FRONT + tag, makeLogStringWithLongInfo(msg));
        }
    }
    public static void i(String tag, String msg, Throwable tr) {
        if (sEnableLog && sLogLevel <= Log.INFO) {
            Log.i(TAG_FRONT + tag, makeLogStringWithLongInfo(msg), tr);
        }
    }
    /**
     * Index 4 of the captured stack is taken as the code that called the public logging method.
     * That holds only while this method is called directly from those methods; an extra wrapper in
     * between would attribute logs to the wrong frame. With more debug info on, output reads like
     * "[Foo] bar:12  msg", with two spaces: one from appendTraceInfo and one from the loop.
     */
    private static String makeLogStringWithLongInfo(String... msgInfos) {
        StringBuilder logBuilder = new StringBuilder();
        if (sEnableMoreDebugInfo) {
            final StackTraceElement stackTraceElement = Thread.currentThread()
                    .getStackTrace()[4];

            appendTag(logBuilder, stackTraceElement);
            appendTraceInfo(logBuilder, stackTraceElement);
        }
        for (String msgInfo : msgInfos) {
            logBuilder.append(" ");
            logBuilder.append(msgInfo);
        }
        return logBuilder.toString();
    }
    private static void appendTraceInfo(StringBuilder logBuilder, final StackTraceElement stackTraceElement) {
        logBuilder.append(stackTraceElement.getMethodName());
        logBuilder.append(":");
        logBuilder.append(stackTraceElement.getLineNumber());
        logBuilder.append(" ");
    }


    private static void appendTag(StringBuilder logBuilder, final StackTraceElement stackTraceElement) {
        logBuilder.append('[');
        logBuilder.append(suppressFileExtension(stackTraceElement.getFileName()));
        logBuilder.append("] ");
    }

    /**
     * Cuts at the last dot, so "Foo.java" gives "Foo". A name whose only dot is its first
     * character, such as ".x", stays whole because the dot sits at position 0.
     */
    private static String suppressFileExtension(String filename) {
        int posFileExt = filename.lastIndexOf('.');
        if (posFileExt > 0) {
            filename = filename.substring(0, posFileExt);
        }

        return filename;
    }
    public static void w(String tag, String msg) {
        if (sEnableLog && sLogLevel <= Log.WARN) {
            Log.w(TAG_FRONT + tag, makeLogStringWithLongInfo(msg));
        }
    }

    /**
     * Logs the throwable alone, without the caller prefix.
     */
    public static void w(String tag, Throwable tr) {
        if (sEnableLog && sLogLevel <= Log.WARN) {
            Log.w(TAG_FRONT + tag, tr);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (sEnableLog && sLogLevel <= Log.WARN) {
            Log.w(TAG_FRONT + tag, makeLogStringWithLongInfo(msg), tr);
        }
    }
    public static void d(String tag, String msg) {
        if (sEnableLog && sLogLevel <= Log.DEBUG) {
            Log.d(TAG_FRONT + tag, makeLogStringWithLongInfo(msg));
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (sEnableLog && sLogLevel <= Log.DEBUG) {
            Log.d(TAG_FRONT + tag, makeLogStringWithLongInfo(msg), tr);
        }
    }

    public static void e(String tag, String msg) {
        if (sEnableLog && sLogLevel <= Log.ERROR) {
            Log.e(TAG_FRONT + tag, makeLogStringWithLongInfo(msg));
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (sEnableLog && sLogLevel <= Log.ERROR) {
            Log.e(TAG_FRONT + tag, makeLogStringWithLongInfo(msg), tr);
        }
    }
    /**
     * log and logTrace ignore sLogLevel and check only sEnableLog. Both always write at debug
     * level.
     */
    public static void log(String tag, String msg) {
        if (sEnableLog) {
            Log.d(TAG_FRONT + tag, makeLogStringWithLongInfo(msg));
        }
    }

    public static String getStackTraceString() {
        Throwable t = new Throwable();
        return Log.getStackTraceString(t);
    }
    /**
     * The trace comes from a fresh Throwable, so it also lists the getStackTraceString and
     * logTrace frames above the real caller.
     */
    public static void logTrace(String tag, String msg) {
        if (sEnableLog) {
            Log.d(TAG_FRONT + tag, msg + ", " + getStackTraceString());
        }
    }
    public static long totalFromColdStart() {
        return SystemClock.elapsedRealtime() - LogUtil.sColdStartTimestamp;
    }
    public static void initColdStartTimestamp() {
        sColdStartTimestamp = SystemClock.elapsedRealtime();
    }
    /**
     * Tests the same condition the level methods use, so callers can skip building costly
     * messages.
     */
    public static boolean isLoggable(int level) {
        return sEnableLog && sLogLevel <= level;
    }
    /**
     * Depends only on sEnableTraceLog and ignores sEnableLog.
     */
    public static boolean isTraceLoggable() {
        return sEnableTraceLog;
    }


}

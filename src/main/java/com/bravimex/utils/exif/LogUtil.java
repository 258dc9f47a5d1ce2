/*
 * Wraps android.util.Log so that every call except logTrace is a no-op unless the static flag
 * sEnableLog is set, and each tag is prefixed with a fixed string. It also tracks a cold-start
 * timestamp: initColdStartTimestamp records the elapsed realtime, and totalFromColdStart measures
 * time since then.
 */
package com.bravimex.utils.exif;

import android.os.SystemClock;
import android.util.Log;

public class LogUtil {

    /**
     * Defaults to false, so nothing is logged until a caller sets it to true.
     */
    public static boolean sEnableLog;
    /**
     * Concatenated with no separator, so the tag "Parser" becomes "CAMap_ExifParser".
     */
    private static String TAG_FRONT = "CAMap_Exif";

    public static void v(String tag, String msg) {
        if (sEnableLog) {
            Log.v(TAG_FRONT + tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (sEnableLog) {
            Log.v(TAG_FRONT + tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        if (sEnableLog) {
            Log.i(TAG_FRONT + tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (sEnableLog) {
            Log.i(TAG_FRONT + tag, msg, tr);
        }
    }

    public static void w(String tag, String msg) {
        if (sEnableLog) {
            Log.w(TAG_FRONT + tag, msg);
        }
    }

    public static void w(String tag, Throwable tr) {
        if (sEnableLog) {
            Log.w(TAG_FRONT + tag, tr);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (sEnableLog) {
            Log.w(TAG_FRONT + tag, msg, tr);
        }
    }

    public static void d(String tag, String msg) {
        if (sEnableLog) {
            Log.d(TAG_FRONT + tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (sEnableLog) {
            Log.d(TAG_FRONT + tag, msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (sEnableLog) {
            Log.e(TAG_FRONT + tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (sEnableLog) {
            Log.e(TAG_FRONT + tag, msg, tr);
        }
    }

    public static void log(String tag, String msg) {
        if (sEnableLog) {
            Log.d(TAG_FRONT + tag, msg);
        }
    }

    public static String getStackTraceString() {
        // A fresh Throwable captures the current call stack, so the string shows how this point
        // was reached.
        return Log.getStackTraceString(new Throwable());
    }

    /**
     * Logs whether or not sEnableLog is set, under the bare prefix, with the caller's stack trace
     * appended after the message.
     */
    public static void logTrace(String tag, String msg) {
        Log.d(TAG_FRONT, msg + ", " + getStackTraceString());
    }

    /**
     * @return time elapsed since {@link #initColdStartTimestamp()} was called
     */
    public static long totalFromColdStart() {
        // If initColdStartTimestamp was never called, the timestamp is still 0 and this returns
        // the full elapsed realtime since boot.
        return SystemClock.elapsedRealtime() - sColdStartTimestamp;
    }

    public static long sColdStartTimestamp;

    /**
     * Records the current elapsed realtime as the cold start timestamp.
     */
    public static void initColdStartTimestamp() {
        sColdStartTimestamp = SystemClock.elapsedRealtime();
    }

}

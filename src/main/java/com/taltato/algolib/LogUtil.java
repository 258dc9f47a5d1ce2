/*
 * Static wrappers over android.util.Log that prefix each tag with a fixed string and drop the
 * message while sEnableLog is false; logTrace is the one logger that ignores the flag. The class
 * also offers a call-stack string helper and a cold-start timer measured with
 * SystemClock.elapsedRealtime.
 */
package com.taltato.algolib;

import android.os.SystemClock;
import android.util.Log;

public class LogUtil {

    /**
     * Off by default, so nothing from v through log reaches logcat until this is set true.
     */
    public static boolean sEnableLog = false;

    private static String TAG_FRONT = "CAMap_Algo";
    /**
     * The tag is the prefix plus the suffix; for example, suffix "_Cam" gives "CAMap_Algo_Cam".
     */
    public static void v(String tagSuffix, String msg) {
        if(sEnableLog) {
            Log.v(TAG_FRONT + tagSuffix, msg);
        }
    }

    public static void v(String tagSuffix, String msg, Throwable tr) {
        if(sEnableLog) {
            Log.v(TAG_FRONT + tagSuffix, msg, tr);
        }
    }

    public static void i(String tagSuffix, String msg) {
        if(sEnableLog) {
            Log.i(TAG_FRONT + tagSuffix, msg);
        }
    }

    public static void i(String tagSuffix, String msg, Throwable tr) {
        if(sEnableLog) {
            Log.i(TAG_FRONT + tagSuffix, msg, tr);
        }
    }

    public static void w(String tagSuffix, String msg) {
        if(sEnableLog) {
            Log.w(TAG_FRONT + tagSuffix, msg);
        }
    }

    public static void w(String tagSuffix, Throwable tr) {
        if(sEnableLog) {
            Log.w(TAG_FRONT + tagSuffix, tr);
        }
    }

    public static void w(String tagSuffix, String msg, Throwable tr) {
        if(sEnableLog) {
            Log.w(TAG_FRONT + tagSuffix, msg, tr);
        }
    }

    public static void d(String tagSuffix, String msg) {
        if(sEnableLog) {
            Log.d(TAG_FRONT + tagSuffix, msg);
        }
    }

    public static void d(String tagSuffix, String msg, Throwable tr) {
        if(sEnableLog) {
            Log.d(TAG_FRONT + tagSuffix, msg, tr);
        }
    }

    public static void e(String tagSuffix, String msg) {
        if(sEnableLog) {
            Log.e(TAG_FRONT + tagSuffix, msg);
        }
    }

    public static void e(String tagSuffix, String msg, Throwable tr) {
        if(sEnableLog) {
            Log.e(TAG_FRONT + tagSuffix, msg, tr);
        }
    }

    /**
     * Behaves the same as the two-argument d.
     */
    public static void log(String tagSuffix, String msg) {
        if(sEnableLog) {
            Log.d(TAG_FRONT + tagSuffix, msg);
        }
    }

    /**
     * A new Throwable captures the current call stack, so the text includes this method and its
     * callers.
     */
    public static String getStackTraceString() {
        return Log.getStackTraceString(new Throwable());
    }

    /**
     * Logs at debug level whatever sEnableLog holds, under the bare prefix tag.
     */
    public static void logTrace(String tagSuffix, String msg) {
        Log.d(TAG_FRONT, msg + ", " + getStackTraceString());
    }

    /**
     * Stays 0 until initColdStartTimestamp runs, so totalFromColdStart called before then returns
     * the time since boot.
     */
    public static long sColdStartTimestamp = 0;
    public static long totalFromColdStart() {
        return SystemClock.elapsedRealtime() - sColdStartTimestamp;
    }
    /**
     * elapsedRealtime keeps counting through deep sleep, so the measured span includes sleep time.
     */
    public static void initColdStartTimestamp() {
        sColdStartTimestamp = SystemClock.elapsedRealtime();
    }
}

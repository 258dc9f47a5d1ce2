/*
 * Routes Android logging through one sEnableLog switch, which is false by default, and puts a
 * fixed prefix on every tag. It also keeps a cold-start mark for measuring elapsed time. logTrace
 * writes even when the switch is off, and it uses the prefix alone as its tag.
 * initColdStartTimestamp must run before totalFromColdStart; otherwise the mark is 0 and the
 * result is the time since boot.
 */
package nothing.tech.aspectj;

import android.os.SystemClock;
import android.util.Log;

public class LogUtil {
    private static String TAG_FRONT = "CAMap_Aspectj";
    public static boolean sEnableLog;
    public static long sColdStartTimestamp;

    public static void v(String tag, String msg) {
        if (sEnableLog) {
            // The prefix and tag are joined with no separator, so tag "X" logs as
            // "CAMap_AspectjX".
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

    /**
     * Same output as d(tag, msg): debug level, gated by the same switch.
     */
    public static void log(String tag, String msg) {
        if (sEnableLog) {
            Log.d(TAG_FRONT + tag, msg);
        }
    }

    /**
     * A new Throwable captures the current call stack, so the string starts inside this method.
     */
    public static String getStackTraceString() {
        return Log.getStackTraceString(new Throwable());
    }

    public static void logTrace(String tag, String msg) {
        Log.d(TAG_FRONT, msg + ", " + getStackTraceString());
    }

    /**
     * elapsedRealtime counts from boot, including deep sleep, so changes to the wall clock do not
     * affect the result.
     */
    public static long totalFromColdStart() {
        return SystemClock.elapsedRealtime() - sColdStartTimestamp;
    }

    public static void initColdStartTimestamp() {
        sColdStartTimestamp = SystemClock.elapsedRealtime();
    }
}

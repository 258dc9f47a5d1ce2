/*
 * A thin logging layer over android.util.Log, switched by one flag read from a system property
 * when the class loads. Each method returns at once when logging is off; otherwise it joins its
 * message parts with concat and logs at its level.
 */
package app.depth;

import android.util.Log;

import com.bravimex.utils.exif.SystemProperties;

public class DebugLog {
    /**
     * Public and non-final, so it can be changed at run time after the first property read.
     */
    public static boolean logEnabled = SystemProperties.getBoolean("com.arcsoft.log", false);

    public static String concat(Object... msgs) {
        StringBuilder builder = new StringBuilder();
        for (Object msg : msgs) {
            // A null part prints as "null" rather than stopping the log line.
            if (msg == null) {
                builder.append("null");
            } else {
                builder.append(msg);
            }
        }
        return builder.toString();
    }

    public static void logException(String tag, Throwable e, Object... msgs) {
        if (!logEnabled) {
            return;
        }
        Log.e(tag, concat(msgs), e);
    }

    public static void logDebug(String tag, Object... msgs) {
        if (!logEnabled) {
            return;
        }
        Log.d(tag, concat(msgs));
    }

    public static void logError(String tag, Object... msgs) {
        if (!logEnabled) {
            return;
        }
        Log.e(tag, concat(msgs));
    }

    public static void logInfo(String tag, Object... msgs) {
        if (!logEnabled) {
            return;
        }
        Log.i(tag, concat(msgs));
    }

    public static void logWarn(String tag, Object... msgs) {
        if (!logEnabled) {
            return;
        }
        Log.w(tag, concat(msgs));
    }
}

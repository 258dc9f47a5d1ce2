package com.galvetec.app;

import android.util.Log;

import com.taltato.common.utils.LogUtil;

public class LogFilter {
    public static boolean D = true;
    public static boolean E = true;
    public static boolean I = true;
    public static boolean V = true;
    public static boolean W = true;

    public LogFilter() {
    }

    public static void v(String TAG, String msg) {
        if (V) {
            StackTraceElement[] stackTrace = (new Throwable()).getStackTrace();
            Log.v(TAG, String.format("%s Thread[%s:%d] File[%s:L%d]", msg, Thread.currentThread().getName(), Thread.currentThread().getId(), stackTrace[1].getFileName(), stackTrace[1].getLineNumber()));
        }

    }

    /**
     * Unlike the d, i and e overloads that take a Throwable, this one and w with a Throwable pass
     * msg through unchanged, with no thread suffix.
     */
    public static void v(String TAG, String msg, Throwable tr) {
        if (V) {
            Log.v(TAG, msg, tr);
        }

    }

    public static void d(String TAG, String msg) {
        if (D) {
            StackTraceElement[] stackTrace = (new Throwable()).getStackTrace();
            Log.d(TAG, String.format("%s Thread[%s:%d] File[%s:L%d]", msg, Thread.currentThread().getName(), Thread.currentThread().getId(), stackTrace[1].getFileName(), stackTrace[1].getLineNumber()));
        }

    }

    public static void d(String TAG, String msg, Throwable tr) {
        if (D) {
            Log.d(TAG, String.format("%s Thread[%s:%d]", msg, Thread.currentThread().getName(), Thread.currentThread().getId()), tr);
        }

    }

    public static void i(String TAG, String msg) {
        if (I) {
            StackTraceElement[] stackTrace = (new Throwable()).getStackTrace();
            Log.i(TAG, String.format("%s Thread[%s:%d] File[%s:L%d]", msg, Thread.currentThread().getName(), Thread.currentThread().getId(), stackTrace[1].getFileName(), stackTrace[1].getLineNumber()));
        }

    }

    public static void i(String TAG, String msg, Throwable tr) {
        if (I) {
            Log.i(TAG, String.format("%s Thread[%s:%d]", msg, Thread.currentThread().getName(), Thread.currentThread().getId()), tr);
        }

    }

    public static void w(String TAG, String msg) {
        if (W) {
            StackTraceElement[] stackTrace = (new Throwable()).getStackTrace();
            Log.w(TAG, String.format("%s Thread[%s:%d] File[%s:L%d]", msg, Thread.currentThread().getName(), Thread.currentThread().getId(), stackTrace[1].getFileName(), stackTrace[1].getLineNumber()));
        }

    }

    /**
     * Reads frame 2 instead of 1, so the file and line reported are those of the caller's caller,
     * which is the useful location when w2 is called from inside another logging helper.
     */
    public static void w2(String TAG, String msg) {
        if (W) {
            StackTraceElement[] stackTrace = (new Throwable()).getStackTrace();
            Log.w(TAG, String.format("%s Thread[%s:%d] File[%s:L%d]", msg, Thread.currentThread().getName(), Thread.currentThread().getId(), stackTrace[2].getFileName(), stackTrace[2].getLineNumber()));
        }

    }

    public static void w(String TAG, String msg, Throwable tr) {
        if (W) {
            Log.w(TAG, msg, tr);
        }

    }

    public static void e(String TAG, String msg) {
        if (E) {
            // Passes a Throwable made here, so the error entry carries a stack trace that starts
            // in this method even when the caller supplied none.
            e(TAG, msg, new Throwable());
        }

    }

    public static void e(String TAG, String msg, Throwable tr) {
        if (E) {
            Log.e(TAG, String.format("%s Thread[%s:%d]", msg, Thread.currentThread().getName(), Thread.currentThread().getId()), tr);
        }

    }

    static {
        // Runs once at class load, after the field initializers above, so these results replace
        // the true defaults. The values 2 to 5 match android.util.Log's VERBOSE, DEBUG, INFO and
        // WARN priorities.
        V = LogUtil.isLoggable(2);
        D = LogUtil.isLoggable(3);
        I = LogUtil.isLoggable(4);
        W = LogUtil.isLoggable(5);
    }
}

/*
 * Keeps process-wide values in static fields: the application context, the screen size with width
 * as the short side, the density, the navigation bar height, the typefaces, and the cpuset groups
 * and core ranges. Until initialize runs, the fields keep their defaults, so dp2px scales by 1.
 * adjustCpuSetCpus writes a core range into a group's cpus file and may post a timed restore to
 * the full range on the main looper.
 */
package com.taltato.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Process-wide context values: the application context, screen size and density, the app's
 * typefaces and the cpuset groups and core sets used to steer the camera HAL and the app.
 * {@link #initialize(Context)} fills them once, from the Application's onCreate.
 */
public class ContextUtil {
    private static final String TAG = "ContextUtil";
    private static final String CPUSET_ROOT = "/dev/cpuset/";

    public static Context sAppContext;
    public static int sScreenW;
    public static int sScreenH;
    public static float sPixelDensity = 1f;
    public static int sNavigationBarHeight;

    public static Typeface sNormalTypeface = Typeface.DEFAULT;
    public static Typeface sSelectTypeface = Typeface.DEFAULT_BOLD;
    public static Typeface sNdotTypeface = Typeface.DEFAULT;
    public static Typeface sLetteraMonoLLTypeface = Typeface.MONOSPACE;

    // cpuset groups (directories under /dev/cpuset)
    public static String sCameraHalCpuGroup = "camera-daemon";
    public static String sForegroundCpuGroup = "foreground";
    public static String sTopAppCpuGroup = "top-app";

    // core sets, from all cores down to the smallest cluster; filled from the core count
    public static String sCpuSetFull = "0-7";
    public static String sCpuSetMiddle = "0-6";
    public static String sCpuSetSmall = "0-3";
    public static String sCpuSetSmallest = "0-1";

    private static Handler sCpuSetHandler;

    public static void initialize(Context context) {
        // Falls back to the given context when it has no application context.
        sAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Resources res = sAppContext.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        WindowManager wm = (WindowManager) sAppContext.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null && wm.getDefaultDisplay() != null) {
            Point size = new Point();
            wm.getDefaultDisplay().getRealSize(size);
            // Min and max make sScreenW the short side whatever the orientation, so 2400x1080
            // gives 1080 by 2400.
            sScreenW = Math.min(size.x, size.y);
            sScreenH = Math.max(size.x, size.y);
        }
        if (sScreenW <= 0 || sScreenH <= 0) {
            sScreenW = Math.min(metrics.widthPixels, metrics.heightPixels);
            sScreenH = Math.max(metrics.widthPixels, metrics.heightPixels);
        }
        sPixelDensity = metrics.density;
        // A zero id means the framework has no such dimen, and the height stays 0.
        int navId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        sNavigationBarHeight = navId > 0 ? res.getDimensionPixelSize(navId) : 0;

        sNormalTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
        sSelectTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        sNdotTypeface = Typeface.create("NDot57", Typeface.NORMAL);
        sLetteraMonoLLTypeface = Typeface.create("LetteraMonoLL", Typeface.NORMAL);

        // Each count is floored at 1. For example, 8 cores give 0-7, 0-6, 0-3 and 0-1, and 2 cores
        // give 0-1, 0, 0 and 0.
        int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
        sCpuSetFull = cpuRange(cores);
        sCpuSetMiddle = cpuRange(Math.max(1, cores - 1));
        sCpuSetSmall = cpuRange(Math.max(1, cores / 2));
        sCpuSetSmallest = cpuRange(Math.max(1, cores / 4));
        LogUtil.d(TAG, "initialize screen " + sScreenW + "x" + sScreenH + " density " + sPixelDensity
                + " cores " + sCpuSetFull);
    }

    /**
     * Lists the first count cores as a range, or just "0" for one core.
     */
    private static String cpuRange(int count) {
        return count == 1 ? "0" : "0-" + (count - 1);
    }

    public static boolean isRtl() {
        // Before initialize there is no context, so the JVM default locale decides.
        Locale locale = sAppContext != null
                ? sAppContext.getResources().getConfiguration().getLocales().get(0) : Locale.getDefault();
        return TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL;
    }

    public static int dp2px(float dp) {
        // Adding 0.5 rounds positive values to the nearest pixel; 10 dp at density 2.75 gives 28
        // px.
        return (int) (dp * sPixelDensity + 0.5f);
    }

    /** Converts an ARGB colour int into {a, r, g, b} floats in 0..1. */
    public static float[] intColorToFloatARGBArray(int color) {
        return new float[]{Color.alpha(color) / 255f, Color.red(color) / 255f,
                Color.green(color) / 255f, Color.blue(color) / 255f};
    }

    /**
     * Writes the core set {@code cpus} into the cpuset group {@code group}. With a positive
     * {@code durationMs} the group goes back to the full set after that time.
     */
    public static void adjustCpuSetCpus(String group, String cpus, long durationMs) {
        if (TextUtils.isEmpty(group) || TextUtils.isEmpty(cpus)) {
            return;
        }
        writeCpus(group, cpus);
        // The handler is created once under the class lock and bound to the main looper, so
        // restores run on the main thread.
        synchronized (ContextUtil.class) {
            if (sCpuSetHandler == null) {
                sCpuSetHandler = new Handler(Looper.getMainLooper());
            }
        }
        // The group string is the message token, so a newer call drops the pending restore for the
        // same group instance before posting its own.
        sCpuSetHandler.removeCallbacksAndMessages(group);
        if (durationMs > 0) {
            // The restore reads sCpuSetFull when it runs. With durationMs of 0 or less, the new
            // set stays until it is changed again.
            sCpuSetHandler.postAtTime(() -> writeCpus(group, sCpuSetFull), group,
                    android.os.SystemClock.uptimeMillis() + durationMs);
        }
    }

    private static boolean writeCpus(String group, String cpus) {
        // Failures such as a missing group or no write permission are logged and returned as false
        // rather than thrown.
        try (FileOutputStream out = new FileOutputStream(CPUSET_ROOT + group + "/cpus")) {
            out.write(cpus.getBytes(StandardCharsets.US_ASCII));
            return true;
        } catch (IOException | SecurityException e) {
            LogUtil.d(TAG, "adjustCpuSetCpus " + group + " -> " + cpus + " failed: " + e.getMessage());
            return false;
        }
    }
}

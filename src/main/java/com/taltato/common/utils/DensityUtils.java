package com.taltato.common.utils;

import android.app.Activity;
import android.app.Application;
import android.util.DisplayMetrics;

/**
 * Screen adaptation: the app lays out against a design width of {@link #DESIGN_WIDTH_DP} dp, so
 * the density it uses is the screen's short side in pixels over that width. The system's own
 * values are kept to restore them (cancelAdaptScreen) e.g. while a system dialog shows.
 */
public class DensityUtils {
    public static final float DESIGN_WIDTH_DP = 360f;

    public static float sTargetDensity;
    public static int sTargetDensityDpi;
    public static float sTargetScaledDensity;

    private static float sSystemDensity;
    private static int sSystemDensityDpi;
    private static float sSystemScaledDensity;

    public static void initAppDisplayMetrics(Application application) {
        DisplayMetrics metrics = application.getResources().getDisplayMetrics();
        if (sSystemDensity == 0) {
            sSystemDensity = metrics.density;
            sSystemDensityDpi = metrics.densityDpi;
            sSystemScaledDensity = metrics.scaledDensity;
        }
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        sTargetDensity = shortSide / DESIGN_WIDTH_DP;
        sTargetScaledDensity = sTargetDensity * (sSystemScaledDensity / sSystemDensity);
        sTargetDensityDpi = (int) (DisplayMetrics.DENSITY_DEFAULT * sTargetDensity);
        resetDisplayMetrics(metrics);
    }

    /** Puts the adapted density into {@code metrics}. */
    public static void resetDisplayMetrics(DisplayMetrics metrics) {
        if (sTargetDensity <= 0) {
            return;
        }
        metrics.density = sTargetDensity;
        metrics.scaledDensity = sTargetScaledDensity;
        metrics.densityDpi = sTargetDensityDpi;
    }

    public static void adaptScreen(Activity activity) {
        resetDisplayMetrics(activity.getResources().getDisplayMetrics());
    }

    public static void cancelAdaptScreen(Activity activity) {
        if (sSystemDensity <= 0) {
            return;
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        metrics.density = sSystemDensity;
        metrics.scaledDensity = sSystemScaledDensity;
        metrics.densityDpi = sSystemDensityDpi;
    }
}

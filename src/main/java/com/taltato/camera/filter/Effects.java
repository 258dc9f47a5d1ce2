/*
 * Holds the filter and colour-mode catalogues as index-aligned arrays and builds default parameter
 * objects for them. EffectNameList, EffectNameIds and EffectNameString each hold eight entries,
 * and one index gives the key, string resource and display label of one filter. ColorModeNameList
 * and ColorModeIndicatorList pair up the same way with two entries. getParamsByFilterName turns a
 * filter key into a fresh parameter holder with default values, and getAutoVividParams turns an
 * integer colour mode into an AutoVividParams whose mode comes from getVividParamsMode.
 */
package com.taltato.camera.filter;

import android.text.TextUtils;

import com.taltato.camera.R;

public final class Effects {

    /**
     * Keys matched by getParamsByFilterName; keep this array, EffectNameIds and EffectNameString
     * the same length and order, since one index addresses all three.
     */
    public static String[] EffectNameList = new String[]{"none", "glass", "chrome", "memory", "gloomy", "monofilter", "monosim", "greycomplete"};
    public static int[] EffectNameIds = new int[]{R.string.filter_name_none, R.string.filter_name_13, R.string.filter_name_2, R.string.filter_name_5, R.string.filter_name_1, R.string.filter_name_14, R.string.filter_name_12, R.string.filter_name_4};
    public static String[] EffectNameString = new String[]{"Original", "Lenticular", "Palma", "Blush", "West", "Mono", "Vista", "Eiffel"};
    /**
     * Same string as EffectNameList[1].
     */
    public static final String GLASS = "glass";
    public static final String AUTO_VIVID = "autovivid";
    /**
     * Index 1 holds AUTO_VIVID; index-aligned with ColorModeIndicatorList.
     */
    public static String[] ColorModeNameList = new String[]{"none", AUTO_VIVID};
    public static int[] ColorModeIndicatorList = new int[]{R.string.color_mode_standard, R.string.color_mode_vivid};

    /**
     * Mode values that getVividParamsMode copies into AutoVividParams.mode.
     */
    private static final int MORPHO_RAPID_EFFECT_AUTOVIVID_MODE_FOOD_PET = 0;
    private static final int MORPHO_RAPID_EFFECT_AUTOVIVID_MODE_INDOOR_BACKLIGHT = 1;
    private static final int MORPHO_RAPID_EFFECT_AUTOVIVID_MODE_INDOOR_PORTRAIT = 2;
    private static final int MORPHO_RAPID_EFFECT_AUTOVIVID_MODE_INDOOR_SCENE = 3;
    private static final int MORPHO_RAPID_EFFECT_AUTOVIVID_MODE_OUTDOOR_BACKLIGHT = 4;
    private static final int MORPHO_RAPID_EFFECT_AUTOVIVID_MODE_OUTDOOR_PORTRAIT = 5;
    private static final int MORPHO_RAPID_EFFECT_AUTOVIVID_MODE_OUTDOOR_SCENE = 6;
    private static final int MORPHO_RAPID_EFFECT_AUTOVIVID_MODE_NIGHT = 7;
    private static final int MORPHO_RAPID_EFFECT_AUTOVIVID_MODE_SUNSET = 8;
    public static final int AUTO_VIVID_BASE = 10000;
    /**
     * Returns null for a null or empty name and for any key without a case, including "none".
     * Otherwise each call allocates a new holder, so callers may change its fields without
     * affecting later calls; chrome, memory and gloomy share CommonFilterParams.
     */
    public static Object getParamsByFilterName(String filterName) {
        Object params;
        if (TextUtils.isEmpty(filterName)) {
            return null;
        }
        switch (filterName) {
            case "chrome":
            case "memory":
            case "gloomy":
                params = new CommonFilterParams();
                break;
            case "glass":
                params = new GlassFilterParams();
                break;
            case "monofilter":
                params = new MonoFilterParams();
                break;
            case "monosim":
                params = new MonosimFilterParams();
                break;
            case "greycomplete":
                params = new GreycompleteFilterParams();
                break;
            default:
                params = null;
                break;
        }
        return params;
    }

    public static class CommonFilterParams {
        public int v = 50;
    }

    public static class GreycompleteFilterParams {
        public int strength = 50;
        public int tone = 50;
        public int noise = 0;
        public int sharpness = 0;
    }

    public static class MonosimFilterParams {
        public int contrast = 50;
        public int brightness = 50;
    }

    public static class MonoFilterParams {
        public int strength_r = 50;
        public int strength_g = 50;
        public int strength_b = 50;
    }

    public static class GlassFilterParams {
        public int size = 32;
        public int x_str = 46;
        public int y_str = 80;
        public int ro = 0;
    }

    /**
     * strength starts at 100, and mode starts at the same value getVividParamsMode uses as its
     * fallback.
     */
    public static class AutoVividParams {
        public int strength = 100;
        public int mode = MORPHO_RAPID_EFFECT_AUTOVIVID_MODE_INDOOR_BACKLIGHT;
    }

    /**
     * Only mode is replaced; strength keeps its default of 100.
     */
    public static AutoVividParams getAutoVividParams(int colorMode) {
        AutoVividParams params = new AutoVividParams();
        params.mode = getVividParamsMode(colorMode);
        return params;
    }

    /**
     * Matches the decimal text of colorMode against fixed values, so only the exact listed
     * integers select a specific mode, and several values share one mode. Example: 10022 becomes
     * "10022" and yields INDOOR_SCENE (3), while an unlisted value such as 0 falls back to
     * INDOOR_BACKLIGHT (1).
     */
    public static int getVividParamsMode(int colorMode) {
        int mode;
        switch (String.valueOf(colorMode)) {
            case "10025":
                mode = MORPHO_RAPID_EFFECT_AUTOVIVID_MODE_INDOOR_PORTRAIT;
                break;
            case "10022":
            case "10026":
                mode = MORPHO_RAPID_EFFECT_AUTOVIVID_MODE_INDOOR_SCENE;
                break;
            case "10097":
            case "10098":
                mode = MORPHO_RAPID_EFFECT_AUTOVIVID_MODE_OUTDOOR_BACKLIGHT;
                break;
            case "10095":
                mode = MORPHO_RAPID_EFFECT_AUTOVIVID_MODE_OUTDOOR_PORTRAIT;
                break;
            case "10096":
                mode = MORPHO_RAPID_EFFECT_AUTOVIVID_MODE_OUTDOOR_SCENE;
                break;
            case "10008":
                mode = MORPHO_RAPID_EFFECT_AUTOVIVID_MODE_SUNSET;
                break;
            case "10004":
                mode = MORPHO_RAPID_EFFECT_AUTOVIVID_MODE_NIGHT;
                break;
            case "10019":
            case "10029":
            case "10030":
            case "10028":
                mode = MORPHO_RAPID_EFFECT_AUTOVIVID_MODE_FOOD_PET;
                break;
            default:
                mode = MORPHO_RAPID_EFFECT_AUTOVIVID_MODE_INDOOR_BACKLIGHT;
                break;
        }
        return mode;
    }
}

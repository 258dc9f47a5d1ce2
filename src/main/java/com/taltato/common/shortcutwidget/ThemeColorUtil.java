/*
 * Keeps one color scheme key per widget id in a private preferences file and resolves it to a
 * theme ColorScheme. getThemeColorScheme picks and saves a random scheme on first use, so later
 * calls return the same scheme until the entry is removed. getThemeColorSchemeOnly only reads.
 */
package com.taltato.common.shortcutwidget;

import android.content.Context;
import android.content.SharedPreferences;

import com.taltato.common.theme.ColorScheme;
import com.taltato.common.theme.NothingTheme;
import com.taltato.common.utils.LogUtil;

public class ThemeColorUtil {
    private static final String TAG = "ThemeColorUtil";
    private static final String THEME_COLOR_KEY_PREFIX = "theme_color_key_pref_";
    private static final String THEME_COLOR_XML = "theme_color_xml";
    /**
     * Reassigned on every call, so no method depends on an earlier call having set it.
     */
    private static SharedPreferences mSharedPreferences;

    public static ColorScheme getThemeColorScheme(Context context, int widgetId) {
        mSharedPreferences = context.getSharedPreferences(THEME_COLOR_XML, Context.MODE_PRIVATE);
        // Keys are the prefix plus the id, e.g. widget 42 uses "theme_color_key_pref_42".
        String key = THEME_COLOR_KEY_PREFIX + widgetId;
        String colorScheme = mSharedPreferences.getString(key, "");
        LogUtil.d(TAG,"getThemeColorScheme  key = " + key);
        LogUtil.d(TAG,"getThemeColorScheme  colorKey = " + colorScheme);
        ColorScheme configByKey;
        // A missing entry reads back as the "" default. Saving the random pick makes the next call
        // for this id return the same scheme.
        if (colorScheme.equals("")) {
            configByKey = NothingTheme.Bauhaus.INSTANCE.getRandomColorConfig();
            saveThemeColor(context, widgetId, configByKey.getKey());
        } else {
            configByKey = NothingTheme.Bauhaus.INSTANCE.getColorConfigByKey(colorScheme);
        }
        return configByKey;
    }

    public static ColorScheme getThemeColorSchemeOnly(Context context, int widgetId) {
        mSharedPreferences = context.getSharedPreferences(THEME_COLOR_XML, Context.MODE_PRIVATE);
        String key = THEME_COLOR_KEY_PREFIX + widgetId;
        LogUtil.d(TAG,"getThemeColorSchemeOnly  key = "+key);
        String colorScheme = mSharedPreferences.getString(key, "");
        ColorScheme configByKey = null;
        // Nothing is saved here, so a widget with no stored scheme yields null.
        if (!colorScheme.equals("")) {
            configByKey = NothingTheme.Bauhaus.INSTANCE.getColorConfigByKey(colorScheme);
        }
        return configByKey;
    }

    private static String getThemeColor(Context context, int widgetId) {
        mSharedPreferences = context.getSharedPreferences(THEME_COLOR_XML, Context.MODE_PRIVATE);
        String key = THEME_COLOR_KEY_PREFIX + widgetId;
        String cs = mSharedPreferences.getString(key, "");
        ColorScheme configByKey = NothingTheme.Bauhaus.INSTANCE.getColorConfigByKey(cs);
        return configByKey.getKey();
    }

    private static void saveThemeColor(Context context, int widgetId, String colorScheme) {
        mSharedPreferences = context.getSharedPreferences(THEME_COLOR_XML, Context.MODE_PRIVATE);
        String key = THEME_COLOR_KEY_PREFIX + widgetId;
        // commit writes synchronously before returning, and its boolean result is ignored.
        mSharedPreferences.edit().putString(key, colorScheme).commit();
    }

    public static void removeThemeColor(Context context, int widgetId) {
        mSharedPreferences = context.getSharedPreferences(THEME_COLOR_XML, Context.MODE_PRIVATE);
        String key = THEME_COLOR_KEY_PREFIX + widgetId;
        // Once the entry is removed, the next getThemeColorScheme call for this id picks a new
        // random scheme.
        mSharedPreferences.edit().remove(key).commit();
    }

}

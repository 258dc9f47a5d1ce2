/*
 * Reads and writes Android system properties by looking up the hidden platform class and its
 * static method by name on every call; nothing is cached. Each getter also passes its own default
 * to the platform method. So the default comes back both when the property is unset and when any
 * step of the reflective call fails. A failed set is only logged.
 */
package com.taltato.common.utils;

import java.lang.reflect.Method;

/**
 * System properties through android.os.SystemProperties, reached by reflection (the class is
 * hidden). Lookup or call failures return the default value.
 */
public class SystemProperties {
    private static final String TAG = "SystemProperties";
    public static final String CLASS_NAME = "android.os.SystemProperties";

    /**
     * Static methods are invoked with a null receiver. The types must match the platform signature
     * exactly, for example int.class rather than Integer.class, or getMethod throws
     * NoSuchMethodException.
     */
    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = Class.forName(CLASS_NAME).getMethod(name, types);
        return method.invoke(null, args);
    }

    public static String get(String key) {
        return get(key, "");
    }

    public static String get(String key, String defaultValue) {
        try {
            Object value = call("get", new Class[]{String.class, String.class}, key, defaultValue);
            return value != null ? value.toString() : defaultValue;
        } catch (Exception e) {
            LogUtil.e(TAG, "get error, key = " + key, e);
            return defaultValue;
        }
    }

    public static int getInt(String key, int defaultValue) {
        try {
            Object value = call("getInt", new Class[]{String.class, int.class}, key, defaultValue);
            // The cast sits inside the try, so an unexpected return type also ends in the catch
            // and yields defaultValue.
            return value != null ? (Integer) value : defaultValue;
        } catch (Exception e) {
            LogUtil.e(TAG, "getInt error, key = " + key, e);
            return defaultValue;
        }
    }

    public static long getLong(String key, long defaultValue) {
        try {
            Object value = call("getLong", new Class[]{String.class, long.class}, key, defaultValue);
            return value != null ? (Long) value : defaultValue;
        } catch (Exception e) {
            LogUtil.e(TAG, "getLong error, key = " + key, e);
            return defaultValue;
        }
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        try {
            Object value = call("getBoolean", new Class[]{String.class, boolean.class}, key, defaultValue);
            return value != null ? (Boolean) value : defaultValue;
        } catch (Exception e) {
            LogUtil.e(TAG, "getBoolean error, key = " + key, e);
            return defaultValue;
        }
    }

    public static void set(String key, String value) {
        try {
            call("set", new Class[]{String.class, String.class}, key, value);
        } catch (Exception e) {
            LogUtil.e(TAG, "set error, key = " + key, e);
        }
    }
}

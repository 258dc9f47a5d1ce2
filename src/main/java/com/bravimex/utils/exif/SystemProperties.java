/*
 * Reads Android system properties by reflection through the static getBoolean, getInt and get
 * methods of android.os.SystemProperties. Each Method is looked up on first use and cached in a
 * static field, so later calls skip the lookup. Any failure is logged and the caller's default is
 * returned.
 */
package com.bravimex.utils.exif;

import java.lang.reflect.Method;

/**
 * 封装系统属性类，通过反射调用
 */
public class SystemProperties {
    private static final String TAG = "SystemProperties";
	public static final String CLASS_NAME = "android.os.SystemProperties";
    /**
     * Null until the first getBoolean call looks it up; the same applies to the other two cached
     * methods.
     */
    private static Method sGetBooleanMethod;
    private static Method sGetIntMethod;
    private static Method sGetStringMethod;

    public static boolean getBoolean(String key, boolean defaultValue) {
        try {
            if (sGetBooleanMethod == null) {
                Class<?> clazz = Class.forName(CLASS_NAME);
                sGetBooleanMethod = clazz.getMethod("getBoolean", new Class[] {
                        String.class, boolean.class
                });
            }
            // The null receiver is used because the target method is static; the default value is
            // also passed through to the platform method.
            Object obj = sGetBooleanMethod.invoke(null, new Object[] {
                    key, defaultValue
            });
            if (obj != null) {
                return (Boolean)obj;
            }
            return defaultValue;
        } catch (Exception e) {
            LogUtil.e(TAG, "getBoolean error, key = " + key, e);
            return defaultValue;
        }
    }

    public static int getInt(String key, int defaultValue) {
        try {
            if (sGetIntMethod == null) {
                Class<?> clazz = Class.forName(CLASS_NAME);
                sGetIntMethod = clazz.getMethod("getInt", new Class[] {
                        String.class, int.class
                });
            }
            Object obj = sGetIntMethod.invoke(null, new Object[] {
                    key, defaultValue
            });
            if (obj != null) {
                return (Integer)obj;
            }
            return defaultValue;
        } catch (Exception e) {
            LogUtil.e(TAG, "getInt error, key = " + key, e);
            return defaultValue;
        }
    }

    public static String get(String key, String defaultValue) {
        try {
            if (sGetStringMethod == null) {
                Class<?> clazz = Class.forName(CLASS_NAME);
                sGetStringMethod = clazz.getMethod("get", new Class[] {
                        String.class, String.class
                });
            }
            Object object = sGetStringMethod.invoke(null, new Object[] {
                    key, defaultValue
            });
            // If invoke returned null, this throws a NullPointerException, which the catch turns
            // into returning defaultValue.
            return object.toString();
        } catch (Exception e) {
            LogUtil.e(TAG, "get error, key = " + key, e);
        }
        return defaultValue;
    }

    public static String get(String key) {
        // Uses the empty string as the default.
        return get(key, "");
    }
}

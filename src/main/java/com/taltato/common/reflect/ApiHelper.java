package com.taltato.common.reflect;

import com.taltato.common.utils.LogUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection over hidden or vendor platform members. Every lookup returns null when the class or
 * member is absent, so callers test the result instead of catching.
 */
public class ApiHelper {
    private static final String TAG = "ApiHelper";

    public static Class<?> getClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            LogUtil.d(TAG, "no class " + className);
            return null;
        }
    }

    /** Value of a public static field. */
    public static Object getField(String className, String fieldName) {
        return getField(className, fieldName, null);
    }

    /** Value of a public field of {@code target} (static when target is null). */
    public static Object getField(String className, String fieldName, Object target) {
        Class<?> clazz = getClass(className);
        if (clazz == null) {
            return null;
        }
        try {
            return clazz.getField(fieldName).get(target);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LogUtil.d(TAG, "no field " + className + "." + fieldName);
            return null;
        }
    }

    /** Value of a field declared (at any access level) by the class or one of its supers. */
    public static Object getDeclaredField(String className, String fieldName, Object target) {
        for (Class<?> clazz = getClass(className); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the super class
            } catch (ReflectiveOperationException | RuntimeException e) {
                LogUtil.d(TAG, "cannot read " + className + "." + fieldName + ": " + e);
                return null;
            }
        }
        return null;
    }

    /** A method of any access level, public ones first. */
    public static Method getMethod(String className, String methodName, Class<?>... parameterTypes) {
        Class<?> clazz = getClass(className);
        if (clazz == null) {
            return null;
        }
        try {
            return clazz.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException | RuntimeException e) {
            for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
                try {
                    Method method = c.getDeclaredMethod(methodName, parameterTypes);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException | RuntimeException ignored) {
                    // look in the super class
                }
            }
            LogUtil.d(TAG, "no method " + className + "." + methodName);
            return null;
        }
    }

    /** Invokes {@code method} on {@code target}; null when the method is null or the call fails. */
    public static Object invokeMethod(Method method, Object target, Object... args) {
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(target, args);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LogUtil.d(TAG, "invoke " + method.getName() + " failed: " + e);
            return null;
        }
    }

    public static Constructor<?> getConstructor(String className, Class<?>... parameterTypes) {
        Class<?> clazz = getClass(className);
        if (clazz == null) {
            return null;
        }
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor(parameterTypes);
            constructor.setAccessible(true);
            return constructor;
        } catch (NoSuchMethodException | RuntimeException e) {
            LogUtil.d(TAG, "no constructor of " + className);
            return null;
        }
    }

    public static Object getInstance(Constructor<?> constructor, Object... args) {
        if (constructor == null) {
            return null;
        }
        try {
            return constructor.newInstance(args);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LogUtil.d(TAG, "new " + constructor.getName() + " failed: " + e);
            return null;
        }
    }
}

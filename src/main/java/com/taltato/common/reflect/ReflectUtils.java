/*
 * Wraps a type and a target object and reaches their members by name through reflection, each call
 * returning a new wrapper around its result so calls can chain. Constructors, methods and fields
 * are looked up among the declared members of the type and, for methods and fields, its
 * superclasses. Each member is made accessible and picked by matches, which compares the runtime
 * classes of the arguments with the parameter types. Checked reflection failures surface as the
 * unchecked ReflectException.
 */
package com.taltato.common.reflect;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Fluent reflection: wraps an object (or a class), and each call of a method, constructor or
 * field returns the wrapped result. Members of any access level are found, overloads are chosen
 * by the runtime types of the arguments. Failures throw {@link ReflectException}.
 */
public class ReflectUtils {
    private final Class<?> mType;
    private final Object mObject;

    private ReflectUtils(Class<?> type, Object object) {
        mType = type;
        mObject = object;
    }

    public static ReflectUtils reflect(String className) {
        try {
            return reflect(Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new ReflectException(e);
        }
    }

    public static ReflectUtils reflect(Class<?> clazz) {
        // The Class serves as both the type searched and the target, so static members are reached
        // with no instance.
        return new ReflectUtils(clazz, clazz);
    }

    public static ReflectUtils reflect(Object object) {
        // A null object is wrapped with Object.class as its type, so a null method result can
        // still be wrapped and passed along the chain.
        return new ReflectUtils(object == null ? Object.class : object.getClass(), object);
    }

    /**
     * Unchecked cast: a wrong T shows up as a ClassCastException at the caller's assignment, not
     * here.
     */
    @SuppressWarnings("unchecked")
    public <T> T get() {
        return (T) mObject;
    }

    public ReflectUtils newInstance(Object... args) {
        // Only constructors declared by mType itself are tried, and the first whose parameters
        // accept the arguments is used; e.g. newInstance("a", null) fits (String, Object) but not
        // (String, int).
        for (Constructor<?> constructor : mType.getDeclaredConstructors()) {
            if (matches(constructor.getParameterTypes(), args)) {
                try {
                    return reflect(accessible(constructor).newInstance(args));
                } catch (ReflectiveOperationException e) {
                    throw new ReflectException(e);
                }
            }
        }
        throw new ReflectException(new NoSuchMethodException(mType.getName() + ".<init>"));
    }

    public ReflectUtils method(String name, Object... args) {
        // Subclass declarations are checked before superclass ones, so an override is found before
        // the method it overrides.
        for (Class<?> c = mType; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && matches(method.getParameterTypes(), args)) {
                    try {
                        // Static methods are invoked with a null receiver, so they work whether
                        // the wrapper holds an instance or a Class.
                        Object target = Modifier.isStatic(method.getModifiers()) ? null : mObject;
                        Object result = accessible(method).invoke(target, args);
                        // A void method keeps the chain on the same wrapper; otherwise the result,
                        // even null, is wrapped for the next call.
                        return method.getReturnType() == void.class ? this : reflect(result);
                    } catch (ReflectiveOperationException e) {
                        throw new ReflectException(e);
                    }
                }
            }
        }
        throw new ReflectException(new NoSuchMethodException(mType.getName() + "." + name));
    }

    public ReflectUtils field(String name) {
        try {
            Field field = findField(name);
            return reflect(field.get(Modifier.isStatic(field.getModifiers()) ? null : mObject));
        } catch (ReflectiveOperationException e) {
            throw new ReflectException(e);
        }
    }

    public ReflectUtils field(String name, Object value) {
        try {
            Field field = findField(name);
            field.set(Modifier.isStatic(field.getModifiers()) ? null : mObject, value);
            return this;
        } catch (ReflectiveOperationException e) {
            throw new ReflectException(e);
        }
    }

    /**
     * Returns the nearest declaration walking up from mType, so a subclass field hides a
     * same-named superclass field.
     */
    private Field findField(String name) throws NoSuchFieldException {
        for (Class<?> c = mType; c != null; c = c.getSuperclass()) {
            try {
                return accessible(c.getDeclaredField(name));
            } catch (NoSuchFieldException ignored) {
                // look in the super class
            }
        }
        throw new NoSuchFieldException(mType.getName() + "." + name);
    }

    private static <T extends AccessibleObject> T accessible(T member) {
        member.setAccessible(true);
        return member;
    }

    /**
     * Counts must be equal. A null argument fits any reference parameter but no primitive one, and
     * a non-null argument must be an instance of the boxed parameter type, so Integer 5 fits int
     * or Number but not long.
     */
    private static boolean matches(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) {
                if (types[i].isPrimitive()) {
                    return false;
                }
            } else if (!box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps a primitive to its wrapper class so that isInstance can test boxed arguments; reference
     * types pass through unchanged.
     */
    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        if (type == char.class) return Character.class;
        return Void.class;
    }

    public static class ReflectException extends RuntimeException {
        public ReflectException(Throwable cause) {
            super(cause);
        }
    }
}

/*
 * Lazily builds one instance through a declared, possibly private, constructor and publishes it in
 * the caller's AtomicReference. Later calls return the stored instance.
 */
package com.taltato.common.utils;

import java.lang.reflect.Constructor;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Lazily creates one instance of a class with a (possibly private) constructor and keeps it in
 * the caller's AtomicReference. Constructor arguments come as (type, value) pairs.
 */
public class SingletonFactory {
    private static final String TAG = "SingletonFactory";

    public static <T> T get(AtomicReference<T> ref, Class<T> clazz, Object[] typeValuePairs) {
        T instance = ref.get();
        if (instance != null) {
            return instance;
        }
        // Pairs are counted as length / 2, so {Context.class, ctx, int.class, 3} gives types
        // (Context, int) and values (ctx, 3). A null array means no arguments.
        int count = typeValuePairs == null ? 0 : typeValuePairs.length / 2;
        Class<?>[] types = new Class<?>[count];
        Object[] values = new Object[count];
        for (int i = 0; i < count; i++) {
            types[i] = (Class<?>) typeValuePairs[i * 2];
            values[i] = typeValuePairs[i * 2 + 1];
        }
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor(types);
            constructor.setAccessible(true);
            T created = constructor.newInstance(values);
            // Racing threads may each construct one; only the first compareAndSet is kept, and
            // every caller returns that one.
            if (ref.compareAndSet(null, created)) {
                return created;
            }
            return ref.get();
        } catch (ReflectiveOperationException e) {
            LogUtil.e(TAG, "cannot create " + clazz.getName(), e);
            throw new IllegalStateException("cannot create " + clazz.getName(), e);
        }
    }
}

/*
 * Caches one long handle per key: an Initializer creates it on first request, and later requests
 * reuse it. getHandle and the runnable from getRunnable share mHandleMap under the
 * PreInitializer.class lock. Handles stay cached until that runnable runs; it then calls unInit on
 * each handle and empties the map, so the next getHandle initializes again.
 */
package com.taltato.algolib;

import android.util.Pair;

import com.taltato.common.utils.ProductConfig;

import java.util.HashMap;
import java.util.Map;

/**
 *  Keyed Lazy Loader
 *  Make use that only one instance Of handle keep at anytime
 *  Will not release until using runnable @see getRunnable() to release
 *
 */
public class PreInitializer {
    private static final String TAG = "PreInitializer";
    public static final boolean isPreInitEnable = ProductConfig.isPreInitEnable;
    /**
     * Maps each key to its handle and the initializer that made it, so release calls unInit on the
     * matching initializer.
     */
    private static final Map<String, Pair<Long, Initializer<?>>> mHandleMap = new HashMap<>();

    /**
     * The first call for a key runs init while holding the lock, so concurrent callers wait
     * instead of creating a second handle; later calls whose key is equal get the cached handle
     * even when t differs.
     */
    public static synchronized <T> long getHandle(Initializer<T> initializer, T t) {
        String key = initializer.key(t);
        long start = System.currentTimeMillis();
        Pair<Long, Initializer<?>> longPair = mHandleMap.get(key);
        if (longPair == null || longPair.first == null) {
            long handle = initializer.init(t);
            // logcat should contain one create, and several getHandle
            com.taltato.common.utils.LogUtil.d(TAG, "create: 0x" + Long.toHexString(handle) + " for key: " + key +
                    " cost " + (System.currentTimeMillis() - start));
            longPair = new Pair<>(handle, initializer);
            mHandleMap.put(key, longPair);
        }
        start = System.currentTimeMillis();
        Long handle = longPair.first;
        com.taltato.common.utils.LogUtil.d(TAG, "getHandle: 0x" + Long.toHexString(handle) + " for key: " + key +
                " cost " + (System.currentTimeMillis() - start));
        return handle;
    }

    public static synchronized Runnable getRunnable(String reason) {
        // Nothing is released until the returned runnable runs; reason is only logged.
        return () -> {
          // Takes the same monitor as the static synchronized methods, because the lambda may run
          // later on another thread.
          synchronized (PreInitializer.class) {
            com.taltato.common.utils.LogUtil.d(TAG, "release E:" + reason + " mHandleMap:" + mHandleMap);
            mHandleMap.forEach((key, longPair) -> {
                Long handle = longPair.first;
                if (handle != null) {
                    Initializer<?> initializer = longPair.second;
                    initializer.unInit(handle);
                }
                com.taltato.common.utils.LogUtil.d(TAG, "release: 0x" + Long.toHexString(handle) + " for key: " + key);
            });
            // Cleared after the loop, because removing entries inside forEach would throw
            // ConcurrentModificationException.
            mHandleMap.clear();
          }
        };
    }

    /**
     * key must return equal strings for arguments that are meant to share one handle.
     */
    public interface Initializer<T> {
        long init(T t);
        void unInit(long handle);
        String key(T t);
    }
}

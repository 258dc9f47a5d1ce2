/*
 * Caches Key objects for vendor tags by the caller's name, building each key only on its first
 * request from the name that nameMapping returns, with separate caches for capture requests and
 * capture results.
 */
package com.taltato.camera.pipeline.platform;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

import java.util.HashMap;
import java.util.Map;

abstract class BasicVendorTagsProvider implements VendorTags.VendorTagsProvider {

    private final Map<String, CaptureRequest.Key<?>> mRequestTagMap = new HashMap<>();

    private final Map<String, CaptureResult.Key<?>> mResultTagMap = new HashMap<>();

    /**
     * Subclasses turn the caller's name into the name the Key is built with; isRequest tells which
     * of the two getters is asking.
     */
    protected abstract String nameMapping(String name, boolean isRequest);

    @Override
    public <T> CaptureRequest.Key<T> getRequestVendorTag(String name, Class<T> type) {
        // A later call with the same name returns the cached key, whatever type it passes.
        CaptureRequest.Key<T> key = (CaptureRequest.Key<T>) mRequestTagMap.get(name);
        if (key == null) {
            String tempName = nameMapping(name, true);
            key = new CaptureRequest.Key<>(tempName, type);
            mRequestTagMap.put(name, key);
        }
        return key;
    }

    @Override
    public <T> CaptureResult.Key<T> getResultVendorTag(String name, Class<T> type) {
        CaptureResult.Key<T> key = (CaptureResult.Key<T>) mResultTagMap.get(name);
        if (key == null) {
            String tempName = nameMapping(name, false);
            key = new CaptureResult.Key<>(tempName, type);
            mResultTagMap.put(name, key);
        }
        return key;
    }

}

/*
 * Caches, per camera id, a name-to-key map of capture request keys and another of capture result
 * keys, each built the first time it is asked for that id. Later calls with the same id return the
 * cached map and ignore the builder or result passed in, so each map reflects whatever the first
 * call saw.
 */
package com.taltato.common.setting;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

import com.taltato.common.utils.LogUtil;

import java.util.HashMap;
import java.util.List;

public class CaptureRequestKeyUtil {

    private static final String TAG = "CaptureRequestKeyUtil";

    private HashMap<String, HashMap<String, CaptureRequest.Key<?>>> mCaptureRequestKeyMaps = new HashMap<>();
    private HashMap<String, HashMap<String, CaptureResult.Key<?>>> mCaptureResultKeyMaps = new HashMap<>();

    public HashMap<String, CaptureRequest.Key<?>> getCaptureRequestKeys(String camId, CaptureRequest.Builder captureRequestBuilder) {
        HashMap<String, CaptureRequest.Key<?>> captureRequestKeyHashMap = mCaptureRequestKeyMaps.get(camId);
        if (captureRequestKeyHashMap != null) {
            return captureRequestKeyHashMap;
        }

        LogUtil.d(TAG, "init capture request keys, camera id = " + camId);
        // Builds a request only to list the keys the builder holds.
        List<CaptureRequest.Key<?>> keys = captureRequestBuilder.build().getKeys();
        captureRequestKeyHashMap = new HashMap<>();
        for (CaptureRequest.Key<?> key : keys) {
            // Keys with the same name overwrite each other, so the last one listed wins.
            captureRequestKeyHashMap.put(key.getName(), key);
        }
        mCaptureRequestKeyMaps.put(camId, captureRequestKeyHashMap);
        LogUtil.d(TAG, "init capture request keys, keys size = " + captureRequestKeyHashMap.size());
        return captureRequestKeyHashMap;
    }

    public HashMap<String, CaptureResult.Key<?>> getCaptureResultKeys(String camId, CaptureResult captureResult) {
        HashMap<String, CaptureResult.Key<?>> captureResultKeyHashMap = mCaptureResultKeyMaps.get(camId);
        if (captureResultKeyHashMap != null) {
            return captureResultKeyHashMap;
        }

        LogUtil.d(TAG, "get capture result keys, camera id = " + camId);
        // A result lists only the keys it contains, so a first result missing some keys leaves a
        // smaller map cached for that id.
        List<CaptureResult.Key<?>> keys = captureResult.getKeys();
        captureResultKeyHashMap = new HashMap<>();
        for (CaptureResult.Key<?> key : keys) {
            captureResultKeyHashMap.put(key.getName(), key);
        }
        mCaptureResultKeyMaps.put(camId, captureResultKeyHashMap);
        LogUtil.d(TAG, "get capture result keys, keys size = " + captureResultKeyHashMap.size());
        return captureResultKeyHashMap;
    }
}

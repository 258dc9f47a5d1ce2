/*
 * Keeps CameraPreference objects in insertion order, with a map from each preference's key to its
 * position in the list, so a preference can be fetched by index or by key. Both addChild overloads
 * skip null entries, append the rest and record their positions; no method here removes entries.
 */
package com.taltato.common.preference;

import com.taltato.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataRepository {

    private static final String TAG = "DataRepository";
    private List<CameraPreference> mList; // CameraPreference (child) list
    /**
     * When two preferences share a key, the later one overwrites the map entry, so get(String)
     * returns the last one added with that key.
     */
    private HashMap<String, Integer> mKeyIndexCache; // List element position
    private int index;

    public DataRepository(List<CameraPreference> list) {
        init();
        addChild(list);
    }

    public DataRepository() {
        init();
    }

    private void init() {
        mList = new ArrayList<>();
        mKeyIndexCache = new HashMap<>();
        index = 0;
    }

    public void addChild(CameraPreference pref) {
        if (pref == null) return;
        mList.add(pref);
        mKeyIndexCache.put(pref.getKey(), index);
        index++;
    }

    public void addChild(List<CameraPreference> list) {
        int offsetIndex = mList.size();
        for (int i = 0, addCount = 0; i < list.size(); i++) {
            CameraPreference pref = list.get(i);
            if (pref == null) {
                LogUtil.e(TAG, "[addChild], pref is null, i = " + i);
                continue;
            }
            mList.add(pref);
            // Nulls are not counted, so positions stay contiguous: with two items already present,
            // adding [a, null, b] maps a to 2 and b to 3.
            mKeyIndexCache.put(pref.getKey(), offsetIndex + addCount);
            addCount++;
            index++;
        }
    }

    public CameraPreference get(int position) {
        return mList.get(position);
    }

    public CameraPreference get(String key) {
        Integer index = mKeyIndexCache.get(key);
        // An unknown key gives null instead of an exception.
        if (index != null && index < mList.size()) {
            return mList.get(index);
        }
        return null;
    }

    public int size() {
        return mList.size();
    }

    public boolean contains(CameraPreference cameraPreference) {
        return mList.contains(cameraPreference);
    }

    public boolean contains(String key) {
        return mKeyIndexCache.get(key) != null;
    }

    public List<CameraPreference> getAll() {
        return mList;
    }

}

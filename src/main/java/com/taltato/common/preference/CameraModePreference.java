/*
 * Holds the camera's shooting-mode list. The constructor reads parallel back and front mode arrays
 * and trims them by product features. It then builds two ModeData maps keyed by mode value: one
 * ordered by the XML sort determiners, the other by per-mode determiners persisted in DataDepot
 * group 4. filterUnsupported derives the visible list and map for one facing from these.
 * updateModeSortDeterminer and updateModeData change and re-apply user ordering, and resetModeSort
 * rebuilds the working map from the XML-ordered one. All ordering goes through ModeComparator,
 * which sorts by the absolute sort determiner.
 */
package com.taltato.common.preference;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.taltato.common.ModeData;
import com.taltato.common.R;
import com.taltato.common.setting.DataDepot;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraModePreference extends IconListPreference {

    public static final int BOTTOM_MODES_NUM = 5;
    public static final int MODE_TYPE_TOP = 1;
    public static final int MODE_TYPE_BOTTOM = 2;
    private static final String TAG = "CameraModePreference";
    /**
     * Back and front lists are parallel: index i in both describes the same slot. A null or empty
     * entry means that facing has nothing there, and filterUnsupported and getDefaultModeDataList
     * then take the other list's entry at the same index.
     */
    private final ArrayList<String> mFrontModes;
    private final ArrayList<String> mBackModes;
    /**
     * Modes hidden unless filterUnsupported is asked to show debug modes; getDefaultModeDataList
     * always hides them.
     */
    private final List<String> mDebugModes;
    /**
     * Visible modes keyed by mode value in display order, rebuilt by each filterUnsupported call
     * and null before the first one.
     */
    private Map<String, ModeData> mSupportedModes;
    /**
     * Working map ordered by the determiners chosen in the constructor; updateModeSortDeterminer
     * edits its entries in place.
     */
    private Map<String, ModeData> mOriginModes;
    /**
     * Map ordered by the XML determiners only, used as the baseline by getCurrentMode,
     * getDefaultModeDataList and resetModeSort.
     */
    private Map<String, ModeData> mOriginSortModes;
    /**
     * Sorted visible modes for the current facing. It is set by filterUnsupported, which must run
     * before updateModeData.
     */
    private List<ModeData> mModeDatas;

    CameraModePreference(Context context, DataDepot dataDepot, AttributeSet attrSet) {
        super(context, dataDepot, attrSet);

        TypedArray typedArray = context.obtainStyledAttributes(attrSet, R.styleable.CameraModePreference, 0, 0);
        Resources res = context.getResources();
        int topIconsResId = typedArray.getResourceId(R.styleable.CameraModePreference_topIcons, 0);
        int[] iconIds = getIds(res, topIconsResId);
        int bottomIconsResId = typedArray.getResourceId(R.styleable.CameraModePreference_bottomIcons, 0);
        int[] bottomIconIds = getIds(res, bottomIconsResId);

        mBackModes = new ArrayList<>();
        mFrontModes = new ArrayList<>();
        mBackModes.addAll(Arrays.asList(res.getStringArray(R.array.back_modes)));
        mFrontModes.addAll(Arrays.asList(res.getStringArray(R.array.front_modes)));

        if (ProductConfig.isSupportFrontTimeLapse) {
            // The front list gets timelapse at the slot timelapse holds in the back list, which
            // relies on the two arrays being aligned by index.
            mFrontModes.set(mBackModes.indexOf("timelapse"), "timelapse");
        }

        if (!ProductConfig.isSupportSuperMacro) {
            // Macro is removed at the same index from both lists so they stay aligned; when the
            // back list has no macro, indexOf returns -1 and nothing is removed.
            int macroIndex = mBackModes.indexOf("macro");
            if (macroIndex != -1) {
                mBackModes.remove(macroIndex);
                mFrontModes.remove(macroIndex);
            }
        }

        CharSequence[] sortDeterminers;
        // When key photo has a non-empty persisted value in group 4, each mode's determiner is
        // read from storage by its entry value, defaulting to -1000; otherwise the XML
        // sortDeterminer array is used.
        String order = mDataDepot.getPersistValue("photo", "", 4);
        if (TextUtils.isEmpty(order)) {
            sortDeterminers = typedArray.getTextArray(R.styleable.CameraModePreference_sortDeterminer);
        } else {
            List<String> list = new ArrayList<>();
            for (CharSequence text : mOriginalEntryValues) {
                list.add(mDataDepot.getPersistValue(text.toString(), "-1000", 4));
            }
            sortDeterminers = list.toArray(new CharSequence[0]);
        }

        // Builds mOriginSortModes from the XML determiners before mOriginModes is built below from
        // sortDeterminers, which may be the persisted ones.
        initOriginModeDataList(typedArray, iconIds, bottomIconIds);

        if (LogUtil.isLoggable(3)) {
            LogUtil.d(TAG, "CameraModePreference: backModes=" + mBackModes);
            LogUtil.d(TAG, "CameraModePreference: frontModes=" + mFrontModes);
        }

        int len = mOriginalEntries.length;
        // A capacity of len / 0.75 + 1 lets len entries fit without a rehash at the default load
        // factor; for 12 modes that is 17.
        Map<String, ModeData> map = new LinkedHashMap<>((int) (len / 0.75F) + 1);
        ArrayList<ModeData> arrayList = new ArrayList<>();

        // Entries, entry values, both icon arrays and determiners are indexed together. Each must
        // therefore have at least len items, and every determiner must parse as an int, or the
        // constructor throws.
        for (int i = 0; i < len; i++) {
            arrayList.add(new ModeData(mOriginalEntries[i].toString(), mOriginalEntryValues[i].toString(),
                    iconIds[i], bottomIconIds[i], Integer.parseInt(sortDeterminers[i].toString())));
        }
        // Sorting before insertion makes the LinkedHashMap iterate in determiner order; a -1000
        // default sorts as 1000, after every mode with a smaller absolute determiner.
        arrayList.sort(new ModeComparator());
        for (ModeData modeData : arrayList) {
            map.put(modeData.getValue(), modeData);
        }
        mOriginModes = map;

        if (LogUtil.isLoggable(3)) {
            LogUtil.d(TAG, "CameraModePreference: " + mOriginModes);
        }

        mDebugModes = Arrays.asList(context.getResources().getStringArray(R.array.debug_modes));

        // The TypedArray is still read by initOriginModeDataList, so it is recycled only after
        // that call.
        typedArray.recycle();
    }

    private void initOriginModeDataList(TypedArray array, int[] topModeOriginIconIds, int[] bottomModeOriginIconIds) {
        final CharSequence[] sortDeterminer = array.getTextArray(R.styleable.CameraModePreference_sortDeterminer);

        final int len = mOriginalEntries.length;
        final Map<String, ModeData> modes = new LinkedHashMap<>((int) (len / 0.75F) + 1);
        final ArrayList<ModeData> list = new ArrayList<>();

        LogUtil.i(TAG, "initOriginModeDataList: length = " + len
                + " mOriginalEntries = " + mOriginalEntries.length
                + "    mOriginalEntryValues = " + mOriginalEntryValues.length
                + "  topModeOriginIconIds = " + topModeOriginIconIds.length
                + "    bottomModeOriginIconIds = " + bottomModeOriginIconIds.length
                + "   sortDeterminer = " + sortDeterminer.length);

        for (int i = 0; i < len; i++) {
            list.add(new ModeData(mOriginalEntries[i].toString(), mOriginalEntryValues[i].toString(),
                    topModeOriginIconIds[i], bottomModeOriginIconIds[i],
                    Integer.parseInt(sortDeterminer[i].toString())));
        }
        list.sort(new ModeComparator());
        for (ModeData modeData : list) {
            modes.put(modeData.getValue(), modeData);
        }
        mOriginSortModes = modes;
    }

    public ModeData getCurrentMode() {
        // The current value is looked up in the XML-ordered map. If the map is null or has no such
        // key, a warning with a stack trace is logged and null is returned.
        ModeData mode = mOriginSortModes != null ? mOriginSortModes.get(getValue()) : null;
        if (mode == null) {
            LogUtil.w(TAG, "getCurrentMode == null, modes=" + mOriginSortModes + ",value=" + getValue(),
                    new Throwable());
        }
        return mode;
    }

    public void filterUnsupported(Set<String> supportedPhotoModes, boolean useBackModes, boolean showDebugModes) {
        Map<String, ModeData> supportedMap = new LinkedHashMap<>();
        List<ModeData> arrayList = new CopyOnWriteArrayList<>();
        final ArrayList<String> preferredModes;
        final ArrayList<String> fallbackModes;
        // useBackModes picks which list is preferred per slot; the other list only fills slots
        // where the preferred entry is null or empty.
        if (useBackModes) {
            preferredModes = mBackModes;
            fallbackModes = mFrontModes;
        } else {
            preferredModes = mFrontModes;
            fallbackModes = mBackModes;
        }
        LogUtil.i(TAG, "filterUnsupported: supported = " + (supportedPhotoModes == null));
        // For example, with useBackModes true, a slot whose back entry is empty and whose front
        // entry is timelapse yields timelapse.
        for (int i = 0; i < preferredModes.size(); i++) {
            String key = preferredModes.get(i);
            LogUtil.i(TAG, "filterUnsupported: mode = " + key);
            if (key == null || "".equals(key)) {
                // preferred not supported. try fallback
                key = fallbackModes.get(i);
            }
            if (key == null || "".equals(key)) {
                // preferred and fallback all not supported.
                continue;
            }
            // A null supported set admits every slot's mode; otherwise only modes in the set pass.
            // Modes missing from mOriginModes are dropped, and debug modes pass only when
            // showDebugModes is true.
            if (supportedPhotoModes == null || supportedPhotoModes.contains(key)) {
                // use filter list to filter modes.
                ModeData data = mOriginModes.get(key);
                if (data != null && (showDebugModes || !mDebugModes.contains(data.getValue()))) {
                    arrayList.add(data);
                }
            }
        }
        // mode list sort
        arrayList.sort(new ModeComparator());
        // The list holds the same ModeData objects as mOriginModes, so later
        // updateModeSortDeterminer changes to those entries show up here.
        mModeDatas = arrayList;

        // mode list key-values map update.
        for (ModeData modeData : arrayList) {
            supportedMap.put(modeData.getValue(), modeData);
        }
        mSupportedModes = supportedMap;
    }

    /**
     * Orders ModeData by the absolute value of the sort determiner, smallest first, so determiners
     * 3, -1, -2 sort as -1, -2, 3. Equal values compare as 0, and List.sort keeps such modes in
     * their existing order.
     */
    public class ModeComparator implements Comparator {
        @Override
        public int compare(Object data1, Object data2) {
            ModeData modeData1 = (ModeData) data1;
            ModeData modeData2 = (ModeData) data2;
            int determiner1 = Math.abs(modeData1.getSortDeterminer());
            int determiner2 = Math.abs(modeData2.getSortDeterminer());
            if (determiner1 > determiner2) {
                return 1;
            } else if (determiner1 < determiner2) {
                return -1;
            }
            return 0;
        }
    }

    public Map<String, ModeData> getOriginModes() {
        return mOriginModes;
    }

    public List<ModeData> getModeDatas() {
        return mModeDatas;
    }

    /**
     * When isBack is true the front list is consulted first and the back list fills its empty
     * slots; false does the reverse. Lookups use the XML-ordered map, and debug modes are always
     * left out.
     */
    public List<ModeData> getDefaultModeDataList(boolean isBack) {
        List<String> modes;
        List<String> nativeModes;
        if (isBack) {
            modes = mFrontModes;
            nativeModes = mBackModes;
        } else {
            modes = mBackModes;
            nativeModes = mFrontModes;
        }
        List<ModeData> modeDatas = new CopyOnWriteArrayList<>();
        for (int i = 0; i < modes.size(); i++) {
            String mode = modes.get(i);
            if (TextUtils.isEmpty(mode)) {
                // no mode in this index for such group. use the other group's mode.
                mode = nativeModes.get(i);
            }
            if (TextUtils.isEmpty(mode)) {
                // mode in this index all empty. ignore.
                continue;
            }
            ModeData data = mOriginSortModes.get(mode);
            if (data != null && !mDebugModes.contains(data.getValue())) {
                modeDatas.add(data);
            }
        }
        // mode list sort
        modeDatas.sort(new ModeComparator());
        return modeDatas;
    }

    public List<String> getBackModes() {
        return mBackModes;
    }

    public List<String> getFrontModes() {
        return mFrontModes;
    }

    /**
     * Reads the group 4 value through getValue rather than getPersistValue, returning -1000 when
     * none is set.
     */
    public String getModeSortDeterminer(String mode) {
        return mDataDepot.getValue(mode, "-1000", 4);
    }

    /**
     * Stores the determiner in group 4 and updates the matching mOriginModes entry. sortDeterminer
     * must parse as an int, and no list is re-sorted here.
     */
    public void updateModeSortDeterminer(String mode, String sortDeterminer) {
        mDataDepot.setValue(mode, sortDeterminer, 4);
        ModeData data = mOriginModes.get(mode);
        if (data != null) {
            data.setSortDeterminer(Integer.parseInt(sortDeterminer));
        }
    }

    public void cacheSortDeterminerToDisk() {
        mDataDepot.cacheModeSortPrefToDisk();
    }

    /**
     * Re-reads each visible mode's persisted determiner and keeps the current one when the stored
     * string is empty. It then re-sorts mModeDatas in place; mSupportedModes keeps its previous
     * order.
     */
    public void updateModeData() {
        for (ModeData data : mModeDatas) {
            String sortDeterminer = mDataDepot.getPersistValue(data.getValue(), "", 4);
            if (!TextUtils.isEmpty(sortDeterminer)) {
                data.setSortDeterminer(Integer.parseInt(sortDeterminer));
            }
        }
        mModeDatas.sort(new ModeComparator());
    }

    public void resetModeSort() {
        // Refills mOriginModes with a new ModeData per entry of mOriginSortModes, so it regains
        // the XML order and no longer shares objects with mModeDatas. The DataDepot reset runs
        // even when either map is null.
        if (null != mOriginModes && null != mOriginSortModes) {
            mOriginModes.clear();
            mOriginSortModes.forEach((key, data) -> mOriginModes.put(key, new ModeData(data)));
        }
        mDataDepot.resetModeSortPref();
    }
}

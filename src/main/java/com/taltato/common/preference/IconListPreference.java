/*
 * Extends ListPreference so that each entry carries an icon resource id, kept index-aligned with
 * the entry arrays the superclass filters. Icons from the icons XML attribute go into three
 * arrays: the original list, the supported subset, and the current list that getIconId reads. Each
 * filter override first rebuilds the icon array from the matching original or supported entry
 * values and only then lets the superclass filter its entries. restoreSupported goes back to the
 * supported icons after filterDisabled.
 */
package com.taltato.common.preference;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.taltato.common.R;
import com.taltato.common.setting.DataDepot;
import com.taltato.common.utils.IntArray;
import com.taltato.common.utils.LogUtil;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class IconListPreference extends ListPreference {

    private static final String TAG = "IconListPreference";
    /**
     * Current icons, read by getIconId; null when the preference has no icons, and the filters
     * leave it null then.
     */
    private int[] mIconIds;
    // The original id array, loaded from the icons attribute
    private int[] mOriginalIconIds;
    // The supported id array, the subset of mOriginalIconIds
    // It means that these icons can be switched
    private int[] mOriginalSupportedIconIds;

    public IconListPreference(Context context, DataDepot dataDepot, AttributeSet attrs) {
        super(context, dataDepot, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.IconListPreference, 0, 0);
        mIconIds = getIds(context.getResources(), a.getResourceId(
                R.styleable.IconListPreference_icons, 0));
        a.recycle();
        // All three fields start as the same array object, so an in-place change to one shows in
        // the others.
        mOriginalIconIds = mIconIds;
        mOriginalSupportedIconIds = mOriginalIconIds;
    }

    /**
     * Replaces the current and supported icons but not mOriginalIconIds, which the unsupported
     * filters still read.
     */
    public void setIconIds(int[] iconIds) {
        mIconIds = iconIds;
        mOriginalSupportedIconIds = iconIds;
    }

    /**
     * Returns null when no icons attribute was given (resId 0); an item that is not a resource
     * reference yields 0.
     */
    int[] getIds(Resources res, int resId) {
        if (resId == 0) {
            return null;
        }
        TypedArray ta = res.obtainTypedArray(resId);
        int size = ta.length();
        int[] ids = new int[size];
        for (int i = 0; i < size; i++) {
            ids[i] = ta.getResourceId(i, 0);
        }
        ta.recycle();
        return ids;
    }

    @Override
    public synchronized void filterUnsupported(Set<String> supported) {
        CharSequence[] originalEntryValues = getOriginalEntryValues();
        IntArray supportedIconIds = new IntArray();

        // Icons are matched by position: with original values [a, b, c], icons [i0, i1, i2] and
        // supported {a, c}, the result is [i0, i2].
        int size = originalEntryValues.length;
        for (int i = 0; i < size; i++) {
            if (supported.contains(originalEntryValues[i].toString())) {
                if (mOriginalIconIds != null) {
                    supportedIconIds.add(mOriginalIconIds[i]);
                }
            }
        }
        if (mIconIds != null) {
            mIconIds = supportedIconIds.toArray(new int[supportedIconIds.size()]);
            mOriginalSupportedIconIds = mIconIds;
        }

        super.filterUnsupported(supported);
    }

    @Override
    public synchronized void filterUnsupportedWithOrder(LinkedHashSet<String> supported) {
        CharSequence[] originalEntryValues = getOriginalEntryValues();
        IntArray supportedIconIds = new IntArray();

        Map<String, Integer> temp = new HashMap<>();
        // Scanning from the end means that, for a value listed twice, the lowest index is kept;
        // the loop stops early once the map holds as many values as supported.
        for (int i = originalEntryValues.length - 1; i >= 0 && temp.size() < supported.size(); i--) {
            String value = originalEntryValues[i].toString();
            if (supported.contains(value) && mOriginalIconIds != null) {
                temp.put(value, mOriginalIconIds[i]);
            }
        }
        // Icons follow the iteration order of supported, not of the original arrays: supported {c,
        // a} gives [i2, i0], and values with no original entry are dropped.
        for (String item : supported) {
            Integer iconId = temp.get(item);
            if (iconId != null) {
                supportedIconIds.add(iconId);
            }
        }
        if (mIconIds != null) {
            mIconIds = supportedIconIds.toArray(new int[supportedIconIds.size()]);
            mOriginalSupportedIconIds = mIconIds;
        }

        super.filterUnsupportedWithOrder(supported);
    }

    @Override
    public synchronized void filterDisabled(Set<String> disabled) {
        // Works on the supported arrays rather than the originals, keeping the icons whose value
        // is in the given set.
        CharSequence[] originalSupportedEntryValues = getOriginalSupportedEntryValues();
        IntArray supportedIconIds = new IntArray();

        int size = originalSupportedEntryValues.length;
        for (int i = 0; i < size; i++) {
            if (disabled.contains(originalSupportedEntryValues[i].toString())) {
                if (mOriginalSupportedIconIds != null) {
                    supportedIconIds.add(mOriginalSupportedIconIds[i]);
                }
            }
        }
        // mOriginalSupportedIconIds is left unchanged, which is what restoreSupported later
        // returns to.
        if (mIconIds != null) {
            mIconIds = supportedIconIds.toArray(new int[supportedIconIds.size()]);
        }

        super.filterDisabled(disabled);
    }

    @Override
    public synchronized void restoreSupported() {
        super.restoreSupported();
        if (mOriginalSupportedIconIds != null) {
            mIconIds = mOriginalSupportedIconIds;
        }
    }
    @Override
    public int getIconId(int index) {
        // -1 signals no icon, for an out-of-range index or when there are no icons.
        if (mIconIds != null && index >= 0 && index < mIconIds.length) {
            return mIconIds[index];
        } else {
            return -1;
        }
    }

    public int[] getOriginalIconIds() {
        return mOriginalIconIds;
    }
    /**
     * shuffle entry, entry value and icon id by recently used entry and entry value
     * the first two positions holding recentlyUsedEntry are swapped
     * If entry or entryValue is null, no shuffle will occur
     * if recentlyUsedValue is already on the first position, no shuffle will occur
     * @param recentlyUsedEntry entry which is recently used
     * @param recentlyUsedValue value indicate by entry which is recently used
     */
    public void shuffleEntryByRecentlyUsed(String recentlyUsedEntry, String recentlyUsedValue) {
        if (recentlyUsedEntry == null || recentlyUsedValue == null) {
            LogUtil.e(TAG, "shuffleEntryByRecentlyUsed, entry " + recentlyUsedEntry
                    + ", value = " + recentlyUsedValue);
            return;
        }

        // Only the first two entries whose label equals recentlyUsedEntry are looked at; a third
        // match is ignored.
        int entryLength = mEntries.length;
        int position1 = -1;
        int position2 = -1;
        for (int i = 0; i < entryLength; i++) {
            if (mEntries[i].equals(recentlyUsedEntry)) {
                if (position1 == -1) {
                    position1 = i;
                } else {
                    position2 = i;
                    break;
                }
            }
        }

        if (position1 == -1 || position2 == -1) {
            //fewer than two {recentlyUsedEntry} entries, so no need to shuffle
            return;
        }

        // Example: entries [HDR, Auto, HDR] with values [h1, a, h2] and recentlyUsedValue h2 swap
        // positions 0 and 2, leaving values [h2, a, h1].
        if (recentlyUsedValue.contentEquals(mEntryValues[position1])) {
            //already in the proper place, not need to shuffle.
            LogUtil.d(TAG, "shuffleEntryByRecentlyUsed, not need shuffle");
            return;
        }

        CharSequence item = mEntries[position1];
        mEntries[position1] = mEntries[position2];
        mEntries[position2] = item;

        item = mEntryValues[position1];
        mEntryValues[position1] = mEntryValues[position2];
        mEntryValues[position2] = item;

        // The swap is done in place, so it also reorders mOriginalSupportedIconIds, and
        // mOriginalIconIds when no filter has replaced the array, since they may be the same
        // object.
        if (mIconIds != null) {
            int iconId = mIconIds[position1];
            mIconIds[position1] = mIconIds[position2];
            mIconIds[position2] = iconId;
        }
    }
}

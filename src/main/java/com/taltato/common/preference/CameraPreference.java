/*
 * Base class for camera settings declared in XML. The constructor reads the key, title, icon,
 * level and toast id, and turns string group attributes into numbers through three static tables.
 * The general group picks the DataDepot storage group, the UI group is stored as summed bit flags,
 * and the logical group is kept as an index. Value handling is abstract and left to subclasses,
 * which notify the listeners registered here through PreferenceOutStatusInterface. setStoreGroup
 * always marks the value for lazy reload, including the call made during construction, which runs
 * the subclass override before the subclass's own field initializers.
 */
package com.taltato.common.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.AttributeSet;

import com.taltato.common.R;
import com.taltato.common.setting.DataDepot;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class CameraPreference {
    /**
     * String names used in XML attributes; the static maps below translate them into the index
     * constants.
     */
    public static final String GLOBAL = "global";
    public static final String LOCAL = "local";
    public static final String SHARED = "shared";
    public static final String PHOTOLOGICAL = "photological";
    public static final String PHOTOPARAMS = "photoparams";
    public static final String VIDEOLOGICAL = "videological";
    public static final String VIDEOPARAMS = "videoparams";
    public static final String COMMONLOGICAL = "commonlogical";
    public static final String COMMONPARAMS = "commonparams";


    // UI Group
    public static final String MORE_SETTING = "more_setting";
    public static final String TOP_SETTING = "top_setting";
    public static final String EXPERT_SETTING = "expert_setting";
    public static final String WATERMARK_SETTING = "watermark_setting";
    public static final String DEBUG_SETTING = "debug_setting";

    public static final int GROUP_TAGS_GLOBAL_INDEX = 0; // the preference is stored in dataDepot by `global`.
    public static final int GROUP_TAGS_LOCAL_INDEX = 1; // the preference is stored in dataDepot by `local`.
    public static final int GROUP_TAGS_SHARED_INDEX = 2; // the preference is stored in dataDepot by `shared`.

    /**
     * Logical group indices run from 0 to 5. They overlap numerically with the general indices but
     * live in a separate table, and photo params (1) and common params (5) also serve as storage
     * groups chosen by the constructor.
     */
    public static final int GROUP_COMMON_LOGICAL_INDEX = 4;
    public static final int GROUP_COMMON_PARAMS_INDEX = 5;
    public static final int GROUP_PHOTO_LOGICAL_INDEX = 0;
    public static final int GROUP_PHOTO_PARAMS_INDEX = 1;
    public static final int GROUP_VIDEO_LOGICAL_INDEX = 2;
    public static final int GROUP_VIDEO_PARAMS_INDEX = 3;

    /**
     * UI group values are single bits: more 1, top 2, expert 4, debug 8, watermark 16. Distinct
     * groups can therefore be summed without collision.
     */
    public static final int GROUP_TAGS_UI_MORE_SETTING_INDEX = 1;
    public static final int GROUP_TAGS_UI_TOP_SETTING_INDEX = 1 << 1;

    public static final int GROUP_TAGS_UI_EXPERT_SETTING_INDEX = 1 << 2;
    public static final int GROUP_TAGS_UI_WATERMARK_SETTING_INDEX = 1 << 4;
    public static final int GROUP_TAGS_UI_DEBUG_SETTING_INDEX = 1 << 3;

    /**
     * Returned by the lookups for a missing or unknown name.
     */
    public static final Integer DEFAULT = -1;
    public static final ArrayMap<String, Integer> sGeneralGroup = new ArrayMap<>();
    public static final Map<String, Integer> sLogicalGroup;
    public static final Map<String, Integer> sUIGroup;

    static {
        sGeneralGroup.put(GLOBAL, GROUP_TAGS_GLOBAL_INDEX);
        sGeneralGroup.put(LOCAL, GROUP_TAGS_LOCAL_INDEX);
        sGeneralGroup.put(SHARED, GROUP_TAGS_SHARED_INDEX);

        sLogicalGroup = new ArrayMap<>();
        sLogicalGroup.put(PHOTOLOGICAL, GROUP_PHOTO_LOGICAL_INDEX);
        sLogicalGroup.put(PHOTOPARAMS, GROUP_PHOTO_PARAMS_INDEX);

        sLogicalGroup.put(VIDEOLOGICAL, GROUP_VIDEO_LOGICAL_INDEX);
        sLogicalGroup.put(VIDEOPARAMS, GROUP_VIDEO_PARAMS_INDEX);

        sLogicalGroup.put(COMMONLOGICAL, GROUP_COMMON_LOGICAL_INDEX);
        sLogicalGroup.put(COMMONPARAMS, GROUP_COMMON_PARAMS_INDEX);

        // UI groups are bit flags, so one preference can be in several of them.
        sUIGroup = new ArrayMap<>();
        sUIGroup.put(MORE_SETTING, GROUP_TAGS_UI_MORE_SETTING_INDEX);
        sUIGroup.put(TOP_SETTING, GROUP_TAGS_UI_TOP_SETTING_INDEX);
        sUIGroup.put(EXPERT_SETTING, GROUP_TAGS_UI_EXPERT_SETTING_INDEX);
        sUIGroup.put(WATERMARK_SETTING, GROUP_TAGS_UI_WATERMARK_SETTING_INDEX);
        sUIGroup.put(DEBUG_SETTING, GROUP_TAGS_UI_DEBUG_SETTING_INDEX);
    }

    /**
     * Source-only marker with no members for parameters and fields that hold a group value; it has
     * no runtime effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.PARAMETER, ElementType.FIELD})
    @interface Group {

    }

    // key of this preference
    String mKey;

    /**
     * These fields are package-private so that subclasses in this package can set them directly,
     * as CommonPreference's key-based constructor does.
     */
    DataDepot mDataDepot;
    /**
     * Storage group passed to DataDepot reads and writes, set through setStoreGroup.
     */
    int mStoreGroup;
    boolean mStoreGroupChanged = false;
    private String mTitle;
    private int mIconId;

    protected int mGeneralGroup;

    /**
     * @see CameraPreference#sUIGroup
     */
    private int mUIGroup = -1;

    protected int mLogicalGroup;
    /**
     * Both stay -1 when the XML gives no level or toast id.
     */
    private int mLevel = -1;
    private int mToastId = -1;

    /**
     * Listeners notified about this preference's state and value changes.
     */
    CopyOnWriteArrayList<PreferenceOutStatusInterface> mListeners = new CopyOnWriteArrayList<>();

    /**
     * Leaves every field at its default: storage group 0, UI group, level and toast id -1, and no
     * store-group reload.
     */
    public CameraPreference() {

    }

    public CameraPreference(Context context, DataDepot dataDepot, AttributeSet attrs) {

        mDataDepot = dataDepot;
        TypedArray xmlAttrs = context.obtainStyledAttributes(attrs, R.styleable.CameraPreference, 0, 0);
        mKey = xmlAttrs.getString(R.styleable.CameraPreference_key);
        mTitle = xmlAttrs.getString(R.styleable.CameraPreference_title);
        mIconId = xmlAttrs.getResourceId(R.styleable.CameraPreference_icon, 0);
        // Level and toast id are given as strings in XML and parsed here; a non-numeric value
        // throws NumberFormatException.
        String strLevel = xmlAttrs.getString(R.styleable.CameraPreference_level);
        if (!TextUtils.isEmpty(strLevel)) {
            mLevel = Integer.parseInt(strLevel);
        }
        String str = xmlAttrs.getString(R.styleable.CameraPreference_generalgroup);
        String strToastId = xmlAttrs.getString(R.styleable.CameraPreference_toastId);
        if (!TextUtils.isEmpty(strToastId)) {
            mToastId = Integer.parseInt(strToastId);
        }
        // local stores in group 1 and shared in group 5; global, a missing name or an unknown name
        // maps to group 0.
        mGeneralGroup = sGeneralGroup.getOrDefault(str, DEFAULT).intValue();
        if (mGeneralGroup == GROUP_TAGS_LOCAL_INDEX) {
            setStoreGroup(GROUP_PHOTO_PARAMS_INDEX);
        } else if (mGeneralGroup == GROUP_TAGS_SHARED_INDEX) {
            setStoreGroup(GROUP_COMMON_PARAMS_INDEX);
        } else {
            setStoreGroup(GROUP_TAGS_GLOBAL_INDEX);
        }

        str = xmlAttrs.getString(R.styleable.CameraPreference_uigroup);
        // With no uigroup attribute the lookup misses and mUIGroup becomes -1.
        if (TextUtils.isEmpty(str)) {
            mUIGroup = sUIGroup.getOrDefault(str, DEFAULT).intValue();
        } else {
            // one preference may belong to several UI groups, separated by '|'; their flags are summed.
            String[] split = str.split("\\|");
            // Starts at 0 and skips unknown names, so more_setting|top_setting gives 1 + 2 = 3,
            // and a string of only unknown names gives 0.
            mUIGroup = 0;
            if (split.length > 0) {
                for (String s : split) {
                    int UI_GROUP_INDEX = sUIGroup.getOrDefault(s, DEFAULT).intValue();
                    if (UI_GROUP_INDEX > 0) {
                        mUIGroup += UI_GROUP_INDEX;
                    }
                }
            } else {
                // Reached only when split yields no pieces, as for a lone |. The whole string is
                // then looked up, misses, and gives -1.
                mUIGroup = sUIGroup.getOrDefault(str, DEFAULT).intValue();
            }

        }


        String logicalGroup = xmlAttrs.getString(R.styleable.CameraPreference_logicalgroup);
        // A missing or unknown logicalgroup yields -1.
        mLogicalGroup = sLogicalGroup.getOrDefault(logicalGroup, DEFAULT).intValue();

        xmlAttrs.recycle();
    }

    // register listener to listen data changing
    public void registerPreferenceOutStatusListener(PreferenceOutStatusInterface listener) {
        // Adding a listener twice has no effect. The copy-on-write list lets listeners be added or
        // removed while a notification loop iterates over it.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    // unregister listener
    public void unregisterPreferenceOutStatusListener(PreferenceOutStatusInterface listener) {
        mListeners.remove(listener);
    }

    /**
     * Persists this preference's value.
     */
    public abstract void cacheValueToDisk();

    public abstract String getDataDepotValue();

    public abstract String getValue();

    public abstract String getDefaultValue();

    public abstract void setValue(String value);

    /**
     * The base default refuses overrides and reports false.
     */
    public boolean setOverrideValue(String value) {
        return false;
    }

    /**
     * Always update the underlying data, regardless of whether the value is the same as the in-memory one.
     */
    public abstract void updateValueForced(String value);

    public abstract void resetValue();

    public abstract void reloadValueLazily();

    public abstract void reloadValueLazily(boolean lazy, boolean fromCacheFirst);

    public abstract String reloadValue();

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getIconId() {
        return mIconId;
    }

    public String getKey() {
        return mKey;
    }

    /**
     * Every call, including the one made from the constructor, sets mStoreGroupChanged and marks
     * the value for reload, even if the group is unchanged.
     */
    public void setStoreGroup(int storeGroup) {
        mStoreGroup = storeGroup;
        mStoreGroupChanged = true;
        reloadValueLazily();
    }

    public int getGeneralGroup() {
        return mGeneralGroup;
    }

    public int getStorageGroup() {
        return mStoreGroup;
    }

    public int getUIGroup() {
        return mUIGroup;
    }

    /**
     * Replaces the whole flag set; callers combine flags themselves.
     */
    public void setUIGroup(int UIGroup) {
        mUIGroup = UIGroup;
    }

    public int getLogicalGroup() {
        return mLogicalGroup;
    }

    public int getLevel() {
        return mLevel;
    }

    public void setLevel(int level) {
        mLevel = level;
    }

    public int getToastId() {
        return mToastId;
    }

    /**
     * PreferenceOutStatus interface.
     */
    public interface PreferenceOutStatusInterface {
        /**
         * Default no-op bodies leave only onOverrideValueChanged and onValueChanged for
         * implementers to write.
         */
        default void onActivatedChanged(CameraPreference preference, String value, boolean lazy) {

        }

        /**
         * needUpdateDefaultPriority is an array, so a listener can pass a result back to the
         * caller through its elements.
         */
        void onOverrideValueChanged(ListPreference preference, String value, boolean force, boolean[] needUpdateDefaultPriority);

        void onValueChanged(CameraPreference preference, String key, String value);

        default void onValueChangeToDefault(CameraPreference preference, String value) {

        }

        default void onClickableChanged() {
        }
    }

    @Override
    public String toString() {
        return "CameraPreference{" +
                "mKey='" + mKey + '\'' +
                ", mDataDepot=" + mDataDepot +
                ", mStoreGroup=" + mStoreGroup +
                ", mStoreGroupChanged=" + mStoreGroupChanged +
                ", mTitle='" + mTitle + '\'' +
                ", mIconId=" + mIconId +
                ", mGeneralGroup=" + mGeneralGroup +
                ", mUIGroup=" + mUIGroup +
                ", mLogicalGroup=" + mLogicalGroup +
                ", mListeners=" + mListeners +
                '}';
    }
}

/*
 * Holds one setting's choices as display entries paired by index with entry values, and resolves
 * the setting's current value from an override, an in-memory value store or a persisted store. The
 * constructor reads entries, entry values and default candidates from XML attributes, and getValue
 * loads the persisted value lazily on first use, replacing it with a default when it is not among
 * the current entry values. Three layers of arrays are kept: the originals captured at
 * construction, the supported set produced by filterUnsupported, and the current set narrowed by
 * filterDisabled, which restoreSupported undoes. An override value, while set, takes precedence
 * over the stored value and can disable the preference, restrict its choices or make it
 * non-clickable. Changes reach registered listeners through mListeners, and clickable changes
 * reach them through a delayed main-thread callback.
 */
package com.taltato.common.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.util.TypedValue;

import com.taltato.common.R;
import com.taltato.common.setting.DataDepot;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListPreference extends CameraPreference {
    private static final String TAG = "ListPreference";

    /**
     * Returned by the index lookups when nothing matches, and by getIconId.
     */
    public static final int UNKNOWN = -1;
    /**
     * Display labels currently offered, kept parallel by index with mEntryValues; filterDisabled
     * may narrow them.
     */
    CharSequence[] mEntries;//是原始数据 也是filter选择的entries
    /**
     * Every lookup, default resolution and setValue validation uses this current array, so a value
     * outside it is rejected or replaced.
     */
    CharSequence[] mEntryValues;
    /**
     * Default candidates in priority order; findDefaultValue returns the first one present in
     * mEntryValues. Index 0 can be replaced by ProductConfig or setDefaultValue.
     */
    private CharSequence[] mDefaultValues;
    String mSummary;

    /**
     * Captured once at the end of the constructor; both filterUnsupported variants always start
     * from these, so repeated filtering never compounds.
     */
    CharSequence[] mOriginalEntryValues;//初始化时候保存的数据
    CharSequence[] mOriginalEntries;
    /**
     * Result of the last filterUnsupported call, setEntries or setEntryValues; filterDisabled
     * narrows from these and restoreSupported copies them back.
     */
    private CharSequence[] mOriginalSupportedEntries; //经过filter的
    private CharSequence[] mOriginalSupportedEntryValues; //经过filter的

    private String mValue;

    /**
     * While non-null, getValue returns this instead of mValue; setValue and updateValueForced
     * clear it.
     */
    private String mOverrideValue;
    private boolean mEnabled = true;

    private boolean mClickable = true;
    /**
     * Last clickable state reported to listeners; refreshRunnable compares against it.
     */
    private boolean mPreviousClickable = true;

    /**
     * Whether the latest setClickable call flipped the state; setOverrideValue counts this as a
     * change worth reporting.
     */
    private boolean mClickableChange = false;

    /**
     * Set only when a persisted load in getValue is accepted by the depot; while false with mValue
     * null, the next getValue reloads from persistence.
     */
    private boolean mLoaded = false;
    private boolean mActive = false;

    // set when the override value contains "forceVisible"
    private boolean mForceVisible = false;

    /**
     * Set by reloadValueLazily; when true, the next persisted load in getValue replays the
     * override callback to listeners.
     */
    private boolean mNotifyOverrideChangeOnValueReloaded = false;

    /**
     * Bound to the main looper so clickable notifications run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Reports only if the state differs from the last reported one, so toggles that cancel out
     * inside the delay produce no callback. Example: true to false to true within 300 ms cancels
     * the first post, and the final run sees true equal to the previous true.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (mListeners != null && mPreviousClickable != mClickable) {
                mPreviousClickable = mClickable;
                for (PreferenceOutStatusInterface listener : mListeners) {
                    listener.onClickableChanged();
                }
            }
        }
    };

    public ListPreference(Context context, DataDepot dataDepot, AttributeSet attrs) {
        super(context, dataDepot, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CameraListPreference, 0, 0);
        int valueID = R.styleable.CameraListPreference_defaultValue;
        TypedValue value = a.peekValue(valueID);
        // A reference attribute supplies a whole array of candidates; otherwise a single string is
        // wrapped in a one-element array, and that element is null when the attribute is absent.
        if (value != null && value.type == TypedValue.TYPE_REFERENCE) {
            mDefaultValues = a.getTextArray(valueID);
        } else {
            mDefaultValues = new CharSequence[1];
            mDefaultValues[0] = a.getString(valueID);
        }
        // A product configuration value for this key replaces only the first candidate, so it wins
        // in findDefaultValue when it is a valid entry value.
        String customValue = ProductConfig.getConfigValue(mKey);
        if (customValue != null) {
            mDefaultValues[0] = customValue;
        }

        // These setters turn null into empty arrays and also seed the supported arrays.
        setEntries(a.getTextArray(R.styleable.CameraListPreference_entries));
        setEntryValues(a.getTextArray(R.styleable.CameraListPreference_entryValues));
        mSummary = a.getString(R.styleable.CameraListPreference_summary);
        a.recycle();

        // Taken after the setters so the originals are the null-free arrays.
        mOriginalEntryValues = mEntryValues;
        mOriginalEntries = mEntries;

        // A copy-on-write list lets notification loops iterate a snapshot while listeners are
        // added or removed.
        if (mListeners == null) {
            mListeners = new CopyOnWriteArrayList<PreferenceOutStatusInterface>();
        }
    }

    /**
     * The override wins when set. Otherwise the first call after construction or a lazy reload
     * reads the persisted value, validates it, stores it in the depot's in-memory store, and later
     * calls read back from that store.
     */
    @Override
    public String getValue() {
        if (mOverrideValue == null) {
            String defaultValue = findDefaultValue();
            // With mLoaded false but mValue already set, as after setOverrideInternal, the else
            // branch reads the depot instead of reloading from persistence.
            if ((!mLoaded) && (mValue == null)) {
                //读取持久化保存的值进行赋值
                mValue = mDataDepot.getPersistValue(mKey, defaultValue, mStoreGroup);
                if ("pref_camera_picturesize_key".equals(mKey)) {
                    LogUtil.i(TAG, "getValue: KEY_PICTURE_SIZE=" + mValue);
                }
                // Validation uses the current entry values, so a persisted value since filtered
                // out falls back to the default.
                if (findIndexOfEntryValue(mValue) == -1) {
                    LogUtil.w(TAG, "key = " + mKey + ", set value to memory cache, but " + mValue + " not support, reset to def...");
                    String w = mValue;
                    mValue = defaultValue;
                    // 在宽高比相同的尺寸中选取面积最接近原尺寸的
                    if ("pref_camera_picturesize_key".equals(mKey) && w != null) {
                        Size ws = Size.parseSize(w);
                        float wr = (float) ws.getWidth() / ws.getHeight();
                        int ws2 = ws.getWidth() * ws.getHeight();
                        Optional<Size> cs = Arrays.stream(mEntryValues).map(e -> Size.parseSize(String.valueOf(e))).filter(s -> Math.abs((float) s.getWidth() / s.getHeight() - wr) <= 0.02f).min((a, b) -> (Math.abs(a.getHeight() * a.getWidth() - ws2) - Math.abs(b.getHeight() * b.getWidth() - ws2)));
                        LogUtil.i(TAG, "KEY_PICTURE_SIZE getValue: " + cs);
                        cs.ifPresent(e -> {
                            LogUtil.w(TAG, "KEY_PICTURE_SIZE getValue: redirect " + w + "->" + e);
                            mValue = e.toString();
                        });
                    }
                    // Listeners hear of the fallback before the new value is written to the depot.
                    if (mListeners != null) {
                        for (PreferenceOutStatusInterface listener : mListeners) {
                            listener.onValueChangeToDefault(this, mKey);
                        }
                    }
                }
                // If the depot reports failure, mLoaded stays false, but mValue is now set, so
                // later calls take the depot-read branch rather than reloading.
                mLoaded = mDataDepot.setValue(mKey, mValue, mStoreGroup);

                if (LogUtil.isLoggable(2)) {
                    LogUtil.v(TAG, "[getValue] from persist, key = " + mKey + ", defaultValue = " + defaultValue
                            + ", value = " + mValue);
                }
                // mOverrideValue is null on this path, so listeners receive a null override with
                // the current enabled state.
                if (mNotifyOverrideChangeOnValueReloaded && mListeners != null) {
                    simulateOverrideValueChanged(mOverrideValue);
                }
            } else {
                // Refreshing mValue from the depot on each call keeps it in step with writes made
                // directly to the depot for this key and group.
                mValue = mDataDepot.getValue(mKey, defaultValue, mStoreGroup);
            }
            return mValue;
        } else {
            if (LogUtil.isLoggable(2)) {
                LogUtil.v(TAG, "[getValue] from override, key = " + mKey + ", mValue = " + mValue
                        + ", mOverrideValue = " + mOverrideValue);
            }
            return mOverrideValue;
        }
    }

    @Override
    public String getDataDepotValue() {
        if (!mLoaded && mOverrideValue == null && mValue == null) {
            //do a check. user may call this method before getValue()
            LogUtil.d(TAG, "[getDataDepotValue], not init, re check...key = " + mKey);
            return getValue();
        }
        String defaultValue = findDefaultValue();
        return mDataDepot.getValue(mKey, defaultValue, mStoreGroup);
    }

    @Override
    public String getDefaultValue() {
        if (mDefaultValues != null && mDefaultValues.length > 0) {
            return String.valueOf(mDefaultValues[0]);
        }
        return null;
    }


    /**
     * mStoreGroupChanged comes from the superclass; after clearing it, getValue re-reads the value
     * from the depot under the current group.
     */
    public void notifyStoreGroupChange() {
        if (mStoreGroupChanged) {
            mStoreGroupChanged = false;
            getValue();
        }
    }

    public CharSequence[] getEntries() {
        return mEntries;
    }

    public CharSequence[] getEntryValues() {
        return mEntryValues;
    }

    /**
     * Null becomes an empty array so loops and length checks never meet null; the supported
     * entries are reset too, discarding an earlier filterUnsupported result.
     */
    public void setEntries(CharSequence[] entries) {
        if (entries == null) {
            entries = new CharSequence[0];
        }
        mEntries = entries;
        mOriginalSupportedEntries = entries;
    }

    public void setEntryValues(CharSequence[] entryValues) {
        if (entryValues == null) {
            entryValues = new CharSequence[0];
        }
        mEntryValues = entryValues;
        mOriginalSupportedEntryValues = entryValues;
    }

    /**
     * Replaces only the highest-priority candidate.
     */
    public void setDefaultValue(String value) {
        mDefaultValues[0] = value;
    }

    /**
     * @return The index of the current ListPreference entry.
     */
    public int getValueIndex() {
        // Includes the override; gives UNKNOWN when the resolved value is not in the current entry
        // values.
        return findIndexOfEntryValue(getValue());
    }

    public int getCount() {
        return mEntryValues.length;
    }

    /**
     * Example: defaults [1080p, 720p] and entries [720p, 480p] give 720p; entries [480p] alone
     * give 480p. Locking keeps a filter from swapping the arrays mid-scan.
     */
    private String findDefaultValue() {
        synchronized (this) {
            if (mEntryValues.length > 0) {
                //find a default value in the entry values list
                for (CharSequence defaultV : mDefaultValues) {
                    for (CharSequence v : mEntryValues) {
                        if (v.equals(defaultV)) {
                            return defaultV.toString();
                        }
                    }
                }

                return mEntryValues[0].toString();
            } else {
                LogUtil.w(TAG, "[findDefaultValue], entry list is empty, default value is null..");
                return null;
            }
        }
    }

    /**
     * Always writes the depot under the given group, but updates the cached fields and notifies
     * listeners only when that group is the current one; with persist set, the persisted store is
     * written even for another group.
     */
    public void setValue(String value,int storeGroup,boolean persist) {
        if (value == null) {
            throw new NullPointerException(
                    "don't set null, maybe you should set override value");
        }

        // Values outside the current entry values are only logged; nothing is stored.
        if (findIndexOfEntryValue(value) < 0) {
            LogUtil.w(TAG, "[setValue] no value found!!!" + "mKey=" + mKey + ",value=" + value);
            return;
        }

        if (LogUtil.isLoggable(2)) {
            LogUtil.v(TAG, "setValue = " + value + ", mValue = " + mValue);
        }

        mDataDepot.setValue(mKey, value, storeGroup);

        if (mStoreGroup == storeGroup) {
            boolean changed = true;
            // Compares case-insensitively with what getValue was returning, so setting a value
            // equal to the active override clears it without any callback.
            if (TextUtils.isEmpty(mOverrideValue)) {
                changed = !value.equalsIgnoreCase(mValue);
            } else {
                changed = !value.equalsIgnoreCase(mOverrideValue);
            }
            mValue = value;
            mOverrideValue = null;

            if (mListeners != null && changed) {
                for (PreferenceOutStatusInterface listener : mListeners) {
                    listener.onValueChanged(this, mKey, value);
                }
            }
        }
        if(persist) {
            mDataDepot.setPersistValue(mKey, value, storeGroup);
        }
    }


    @Override
    public void setValue(String value) {
        if (value == null) {
            throw new NullPointerException(
                    "don't set null, maybe you should set override value");
        }

        if (findIndexOfEntryValue(value) < 0) {
            LogUtil.w(TAG, "[setValue] no value found!!!" + "mKey=" + mKey + ",value=" + value);
            return;
        }

        if (LogUtil.isLoggable(2)) {
            LogUtil.v(TAG, "setValue = " + value + ", mValue = " + mValue);
        }

        boolean changed = true;
        if (TextUtils.isEmpty(mOverrideValue)) {
            changed = !value.equalsIgnoreCase(mValue);
        } else {
            changed = !value.equalsIgnoreCase(mOverrideValue);
        }
        mValue = value;
        mDataDepot.setValue(mKey, mValue, mStoreGroup);

        mOverrideValue = null;
        if (mListeners != null && changed) {
            for (PreferenceOutStatusInterface listener : mListeners) {
                listener.onValueChanged(this, mKey, value);
            }
        }

    }

    @Override
    public void updateValueForced(String value) {
        if (value == null) {
            throw new NullPointerException(
                    "don't set null, maybe you should set override value");
        }

        if (findIndexOfEntryValue(value) < 0) {
            LogUtil.e(TAG, "[updateValueForced] no value found!!!" + "mKey=" + mKey + ",value=" + value);
            return;
        }
        mValue = value;
        mDataDepot.setValue(mKey, mValue, mStoreGroup);

        mOverrideValue = null;
    }

    public void simulateOverrideValueChanged(String overrideValue) {
        // Lets a caller replay the override callback with any value and the current enabled state;
        // does nothing when there are no listeners.
        if (mListeners == null || mListeners.isEmpty()) {
            return;
        }
        for (PreferenceOutStatusInterface listener : mListeners) {
            listener.onOverrideValueChanged(this, overrideValue, mEnabled, null);
        }
    }

    /**
     * @return The entry value at the given index, or null if out of range.
     */
    public String getEntryValueByIndex(int index) {
        synchronized (this) {
            if (index < 0 || index >= mEntryValues.length) {
                LogUtil.w(TAG, "ArrayIndexOutOfBounds setEntryValueIndex(" + index
                        + ")");
                return null;
            }
            return mEntryValues[index].toString();
        }
    }

    /**
     * Holding the lock keeps the bounds check and the read on the same array; setValue then
     * notifies listeners while the lock is still held.
     */
    public synchronized void setEntryValueIndex(int index) {
        if (index < 0 || index >= mEntryValues.length) {
            LogUtil.w(TAG, "ArrayIndexOutOfBounds setEntryValueIndex(" + index
                    + ")");
            return;
        }
        setValue(mEntryValues[index].toString());
    }

    /**
     * Like {@link #setEntryValueIndex(int)}, but without notifying listeners.
     */
    public synchronized void updateEntryValueForcedIndex(int index) {
        if (index < 0 || index >= mEntryValues.length) {
            LogUtil.w(TAG, "ArrayIndexOutOfBounds setEntryValueIndex(" + index
                    + ")");
            return;
        }
        updateValueForced(mEntryValues[index].toString());
    }

    /**
     * First exact, case-sensitive match by index in the current values, unlike the
     * case-insensitive change check in setValue.
     */
    public int findIndexOfEntryValue(String value) {
        synchronized (this) {
            for (int i = 0, len = mEntryValues.length; i < len; i++) {
                if (mEntryValues[i].equals(value)) {
                    return i;
                }
            }
            LogUtil.w(TAG, "findIndexOfEntryValue(" + value + ") not find!!");
            return UNKNOWN;
        }
    }

    /**
     * Same search over the display labels instead of the values.
     */
    public int findIndexOfEntry(String value) {
        synchronized (this) {
            for (int i = 0, len = mEntries.length; i < len; i++) {
                if (mEntries[i].equals(value)) {
                    return i;
                }
            }
            LogUtil.w(TAG, "findIndexOfEntry(" + value + ") not find!!");
            return UNKNOWN;
        }
    }

    public String getEntryByIndex(int index) {
        synchronized (this) {
            if (index < 0 || index >= mEntries.length) {
                LogUtil.w(TAG, "getEntry null, maybe ArrayIndexOutOfBounds");
                return null;
            }
            return mEntries[index].toString();
        }
    }

    /**
     * Maps the resolved value, override included, to the label at the same index; getValue may run
     * its first persisted load here, under this lock.
     */
    public String getEntry() {
        synchronized (this) {
            int index = findIndexOfEntryValue(getValue());
            if (index < 0 || index >= mEntries.length) {
                LogUtil.w(TAG, "getEntry null, maybe ArrayIndexOutOfBounds");
                return null;
            }
            return mEntries[index].toString();
        }
    }

    @Override
    public void reloadValueLazily() {
        // Defaults: no override callback on reload, and the preference is re-enabled.
        reloadValueLazily(false, true);
    }

    @Override
    public void reloadValueLazily(boolean notifyOverrideChange, boolean clearEnable) {
        mLoaded = false;
        mValue = null;
        mOverrideValue = null;
        if (clearEnable) {
            mEnabled = true;
        }
        mNotifyOverrideChangeOnValueReloaded = notifyOverrideChange;
    }

    @Override
    public String reloadValue() {
        return reloadValue(false);
    }

    /**
     * Eager variant: clears state, then loads at once and returns the result.
     */
    public String reloadValue(boolean notifyOverrideChange) {
        reloadValueLazily(notifyOverrideChange, true);
        return getValue();
    }

    @Override
    public void resetValue() {
        // The first default candidate goes through setValue, so it is ignored if not among the
        // current entry values.
        setValue(getDefaultValue());
    }

    /**
     * Save current mValue to persist disk
     */
    @Override
    public void cacheValueToDisk() {
        // Persists the in-memory value, never the override, under the current group.
        if (mValue == null) {
            LogUtil.e(TAG, "cacheValueToDisk, mValue = null,  some exceptions may have occurred.");
            return;
        }
        mDataDepot.setPersistValue(mKey, mValue, mStoreGroup);
    }

    /**
     * Keeps the original order. Example: originals [a, b, c, d] with supported {a, b} give [a, b],
     * and the loop stops at index 1 once two matches are found.
     */
    public synchronized void filterUnsupported(Set<String> supportedValues) {
        List<CharSequence> entryList = new ArrayList<>();
        List<CharSequence> entryValueList = new ArrayList<>();

        for (int i = 0, len = mOriginalEntryValues.length; i < len; i++) {
            if (entryList.size() >= supportedValues.size()) {
                break;
            }
            CharSequence entryValue = mOriginalEntryValues[i];
            if (supportedValues.contains(entryValue.toString())) {
                entryList.add(mOriginalEntries[i]);
                entryValueList.add(entryValue.toString());
            }
        }

        int count = entryList.size();
        mEntries = entryList.toArray(new CharSequence[count]);
        mEntryValues = entryValueList.toArray(new CharSequence[count]);

        // Becomes the new base for filterDisabled and restoreSupported.
        mOriginalSupportedEntries = mEntries;
        mOriginalSupportedEntryValues = mEntryValues;
    }

    /**
     * 按照指定的supportedValues中的顺序进行排序
     */
    public synchronized void filterUnsupportedWithOrder(LinkedHashSet<String> supportedValues) {
        List<CharSequence> entryList = new ArrayList<>(supportedValues.size());
        List<CharSequence> entryValueList = new ArrayList<>(supportedValues.size());

        Map<String, Integer> orderMap = new HashMap<>();
        // Scanning backwards means a value listed twice ends up mapped to its lowest index, since
        // earlier positions overwrite later ones.
        for (int i = mOriginalEntryValues.length - 1; i >= 0; i--) { // make sure the mapping order in reverse
            if (orderMap.size() >= supportedValues.size()) {
                break;
            }
            CharSequence entryValue = mOriginalEntryValues[i];
            if (supportedValues.contains(entryValue.toString())) {
                orderMap.put(entryValue.toString(), i);
            }
        }

        for (String entryValue : supportedValues) {
            Integer index = orderMap.get(entryValue);
            if (index != null) {
                CharSequence entry = mOriginalEntries[index];
                entryList.add(entry.toString());
                entryValueList.add(entryValue);
            }
        }

        int count = entryList.size();
        mEntries = entryList.toArray(new CharSequence[count]);
        mEntryValues = entryValueList.toArray(new CharSequence[count]);

        mOriginalSupportedEntries = mEntries;
        mOriginalSupportedEntryValues = mEntryValues;
    }

    /**
     * Narrows only the current arrays from the supported ones, leaving the supported arrays intact
     * so restoreSupported can undo it.
     */
    public synchronized void filterDisabled(Set<String> supportedValues) {
        if (LogUtil.isLoggable(2)) {
            LogUtil.v(TAG, "filterDisabled(" + supportedValues + ")");
        }

        List<CharSequence> entryList = new ArrayList<>();
        List<CharSequence> entryValueList = new ArrayList<>();

        for (int i = 0, len = mOriginalSupportedEntryValues.length; i < len; i++) {
            if (entryList.size() >= supportedValues.size()) {
                break;
            }
            CharSequence entryValue = mOriginalSupportedEntryValues[i];
            if (supportedValues.contains(entryValue.toString())) {
                entryList.add(mOriginalSupportedEntries[i].toString());
                entryValueList.add(entryValue.toString());
            }
        }

        int count = entryList.size();
        mEntries = entryList.toArray(new CharSequence[count]);
        mEntryValues = entryValueList.toArray(new CharSequence[count]);
    }

    /**
     * Undoes filterDisabled by pointing the current arrays back at the supported ones.
     */
    public synchronized void restoreSupported() {
        if (LogUtil.isLoggable(2)) {
            LogUtil.v(TAG, "restoreSupported() "
                    + "mOriginalSupportedEntries="
                    + Arrays.toString(mOriginalSupportedEntries));
        }

        if (mOriginalSupportedEntries != null) {
            mEntries = mOriginalSupportedEntries;
        }
        if (mOriginalSupportedEntryValues != null) {
            mEntryValues = mOriginalSupportedEntryValues;
        }
    }

    public synchronized void dump() {
        LogUtil.v(TAG, "print() mEntryValues="
                + Arrays.toString(mEntryValues)
                + ", mDefaultValues="
                + Arrays.toString(mDefaultValues));
    }

    /**
     * The first branch runs when no override is active or the override is being cleared; the
     * second replaces an active override. In both, a plain value that matches no special form
     * disables the preference.
     */
    private synchronized void setOverrideInternal(String overrideValue) {
        if (LogUtil.isLoggable(2)) {
            LogUtil.v(TAG, "setOverrideValue=" + overrideValue + ", this=" + this);
        }

        if (mOverrideValue == null || overrideValue == null) {
            // Clearing with null re-enables the preference and undoes any list restriction from a
            // built-list override.
            mOverrideValue = overrideValue;
            if (overrideValue == null) {
                mEnabled = true;
                restoreSupported();
                if ("pref_video_fps_key".equals(mKey) || "pref_slow_motion_fps_key"
                        .equals(mKey) || "pref_video_quality_key".equals(mKey)) {
                    // Computed after restoreSupported, so this reflects the restored list and not
                    // the one filtered by the previous override.
                    boolean clickable = getEntries().length > 1;
                    setClickable(clickable);
                }
            } else if (SettingUtils.isBuiltList(overrideValue)) {
                mEnabled = true;
                mOverrideValue = SettingUtils.getDefaultValue(overrideValue);
                // A built list with at most one enabled value leaves nothing to choose, so the
                // preference is disabled.
                if (SettingUtils.getEnabledArray(overrideValue).length <= 1) {
                    mEnabled = false;
                }
                filterDisabled(SettingUtils.getEnabledList(overrideValue));
            } else if (SettingUtils.isDisableValue(overrideValue)) {
                mEnabled = false;
                mOverrideValue = null;
            } else if (overrideValue.startsWith("[enable-tmp]:")) {
                mEnabled = true;
                // 13 is the length of the prefix, so the remainder becomes the override while the
                // preference stays enabled.
                mOverrideValue = overrideValue.substring(13);
            } else if (("pref_video_fps_key".equals(mKey) && overrideValue.equals("30")) || ("pref_slow_motion_fps_key".equals(mKey) && overrideValue.equals("120")) || ("pref_video_quality_key".equals(mKey) && overrideValue.equals("6"))) {
                setClickable(false);
                mEnabled = true;
            } else {
                mEnabled = false;
            }
        } else {
            String newOverrideValue;
            // Starts false, so a plain replacement value disables the preference.
            boolean newEnable = false;
            if (SettingUtils.isBuiltList(overrideValue)) {
                newOverrideValue = SettingUtils.getDefaultValue(overrideValue);
                newEnable = SettingUtils.getEnabledArray(overrideValue).length > 1;

                // A restriction applied here stays in place through later non-list overrides until
                // the override is cleared with null.
                filterDisabled(SettingUtils.getEnabledList(overrideValue));
            } else if (SettingUtils.isDisableValue(overrideValue)) {
                newEnable = false;
                newOverrideValue = null;
            } else if (overrideValue.startsWith("[enable-tmp]:")) {
                newEnable = true;
                newOverrideValue = overrideValue.substring(13);
            } else {
                newOverrideValue = overrideValue;
            }

            mOverrideValue = newOverrideValue;
            mEnabled = newEnable;
            if (("pref_video_fps_key".equals(mKey) && overrideValue.equals("30")) || ("pref_slow_motion_fps_key".equals(mKey) && overrideValue.equals("120")) || ("pref_video_quality_key".equals(mKey) && overrideValue.equals("6"))) {
                setClickable(false);
                mEnabled = true;
            }
        }
        // Makes the next getValue after the override clears re-read the depot rather than trust
        // the old cached value.
        mLoaded = false;
    }

    @Override
    public boolean setOverrideValue(String overrideValue) {
        boolean result = false;
        String preOverrideValue = mOverrideValue;
        boolean preEnable = mEnabled;

        boolean forceEnable = false;
        if (overrideValue != null && overrideValue.contains("forceEnable")) {
            overrideValue = overrideValue.replace("forceEnable", "");
            forceEnable = true;
        }
        if (overrideValue != null && overrideValue.contains("forceVisible")) {
            mForceVisible = true;
            overrideValue = overrideValue.replace("forceVisible", "");
        } else {
            mForceVisible = false;
        }

        setOverrideInternal(overrideValue);

        if (forceEnable) {
            mEnabled = true;
        }

        // With no override before or after, only an enabled change is reported, and the result
        // stays false.
        if (preOverrideValue == null && mOverrideValue == null) {
            result = false;
            if (preEnable != mEnabled) {
                onOverrideValueChanged();
            }
        } else if (preOverrideValue == null
                || !preOverrideValue.equals(mOverrideValue)
                || mClickableChange
                || preEnable != mEnabled) {
            result = true;
            onOverrideValueChanged();
        }
        return result;
    }

    public String getOverrideValue() {
        return mOverrideValue;
    }

    private void onOverrideValueChanged() {
        if (mListeners != null) {
            for (PreferenceOutStatusInterface listener : mListeners) {
                // Null listeners are skipped.
                if (listener == null) {
                    continue;
                }
                listener.onOverrideValueChanged(this, mOverrideValue, mEnabled, null);
            }
        }
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Changes the state without notifying listeners.
     */
    public void setEnabled(boolean enable) {
        mEnabled = enable;
    }

    public CharSequence[] getOriginalEntryValues() {
        return mOriginalEntryValues;
    }

    public CharSequence[] getOriginalEntries() {
        return mOriginalEntries;
    }

    CharSequence[] getOriginalSupportedEntryValues() {
        return mOriginalSupportedEntryValues;
    }

    public void setClickable(boolean clickable) {
        //notify listener if is changed
        mClickableChange = (mClickable != clickable);
        mClickable = clickable;

        mHandler.removeCallbacks(refreshRunnable);
        mHandler.postDelayed(refreshRunnable, 300);
    }

    public boolean isClickable() {
        return mClickable;
    }

    public boolean isForceVisible() {
        return mForceVisible;
    }

    public String getSummary() {
        return mSummary;
    }

    public void setSummary(String mSummary) {
        this.mSummary = mSummary;
    }

    @Override
    public String toString() {
        return "ListPreference(" + "mKey=" + mKey
                + ", mTitle=" + getTitle()
                + ", mOverride=" + mOverrideValue
                + ", mEnable=" + mEnabled
                + ", mForceVisible=" + mForceVisible
                + ", mValue=" + mValue
                + ", mStoreGroup=" + mStoreGroup
                + ", mClickable=" + mClickable
                + ", mSummary=" + mSummary
                + ", hashCode=" + hashCode() + ")";
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        // Notifies listeners on every call, even when the state is unchanged.
        mActive = active;
        if (mListeners != null) {
            for (PreferenceOutStatusInterface listener : mListeners) {
                listener.onActivatedChanged(this, mKey, mActive);
            }
        }
    }

    public int getIconId(int supportedModes) {
        // Returns UNKNOWN whatever the argument.
        return UNKNOWN;
    }
}

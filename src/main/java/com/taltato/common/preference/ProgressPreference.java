/*
 * Holds an integer setting bounded by an inclusive min and max, stored in a DataDepot under mKey
 * and a store group. The default comes from the XML string attribute; a product config value for
 * the key overrides it, and "0" or "-1" is used when neither is set. Values load lazily: the first
 * getValue after construction or after reloadValueLazily reads the persisted value and mirrors it
 * into the in-memory depot. Later reads use the in-memory copy. setValue validates and writes in
 * memory, and cacheValueToDisk persists.
 */
package com.taltato.common.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.taltato.common.R;
import com.taltato.common.setting.DataDepot;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

public class ProgressPreference extends CameraPreference {
    private static final String TAG = "ProgressPreference";

    private String mDefaultValue;
    private String mValue;
    private boolean mLoaded = false;
    private boolean mEnabled = true;

    private int minValue = 0;
    private int maxValue = 100;


    public ProgressPreference(Context context, DataDepot dataDepot,
                              AttributeSet attrs) {
        super(context, dataDepot, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ProgressPreference, 0, 0);
        int valueIndex = R.styleable.ProgressPreference_defaultValue;
        TypedValue tv = a.peekValue(valueIndex);
        // Only a string-typed default is taken; a default given as another resource type is
        // ignored here.
        if (tv != null && tv.type == TypedValue.TYPE_STRING) {
            mDefaultValue = a.getString(valueIndex);

        }

        String configValue = ProductConfig.getConfigValue(mKey);
        if (configValue != null) {
            mDefaultValue = configValue;
        }

        // Fall back to "0", or "-1" for manual focus and white balance temperature, when no default is set
        if (mDefaultValue == null) {
            mDefaultValue ="0";
            if (mKey.equals("pref_manual_focus_key") || mKey.equals("pref_camera_wb_temp_key") ){
                mDefaultValue = "-1";
            }
        }
        // Without these attributes the range is 0 to 100 inclusive.
        minValue = a.getInteger(R.styleable.ProgressPreference_minValue, 0);
        maxValue = a.getInteger(R.styleable.ProgressPreference_maxValue, 100);
        a.recycle();
        LogUtil.d(TAG , "ProgressPreference reload defaultValue=" + mDefaultValue +" key:" + mKey);

    }

    /**
     * Builds without XML or a Context. groupType is mapped to a store group: 1 stays 1, 2 becomes
     * 5, and anything else becomes 0. For example, groupType 2 gives store group 5.
     */
    public ProgressPreference(DataDepot dataDepot, String key,
                              String defaultValue, int minValue, int maxValue, int groupType) {
        mDataDepot = dataDepot;
        mKey = key;
        mDefaultValue = defaultValue;
        LogUtil.d(TAG , "ProgressPreference reload defaultValue=" + mDefaultValue +" key:" + mKey);
        this.minValue = minValue;
        this.maxValue = maxValue;
        mGeneralGroup = groupType;
        if (mGeneralGroup == 1) {
            this.setStoreGroup(1);
        } else if (mGeneralGroup == 2) {
            this.setStoreGroup(5);
        } else {
            this.setStoreGroup(0);
        }
    }

    public ProgressPreference(DataDepot dataDepot, String key,
                              String defaultValue) {
        this(dataDepot, key, defaultValue, 0, 100, 0);
    }

    public ProgressPreference(DataDepot dataDepot, String key,
                              String defaultValue, int groupType) {
        this(dataDepot, key, defaultValue, 0, 100, groupType);
    }

    public ProgressPreference(DataDepot dataDepot, String key,
                              String defaultValue, int minValue, int maxValue) {
        this(dataDepot, key, defaultValue, minValue, maxValue, 0);
    }

    @Override
    public String getValue() {
        // The first read after a reset pulls from persistent storage and copies the result into
        // the in-memory depot, so getDataDepotValue and later getValue calls see the same value.
        if (!mLoaded) {
            mValue = mDataDepot.getPersistValue(mKey, mDefaultValue, mStoreGroup);
            mDataDepot.setValue(mKey, mValue, mStoreGroup);
            mLoaded = true;
        } else {
            mValue = mDataDepot.getValue(mKey, mDefaultValue, mStoreGroup);
        }
        if (LogUtil.isLoggable(2)) {
            LogUtil.v(TAG, "getValue() reload defaultValue=" + mDefaultValue + ", real="+ mValue + "   mKey = " + mKey);
        }
        return mValue;
    }

    public void setDefaultValue(String s){
        mDefaultValue = s;
    }

    @Override
    public String getDefaultValue() {
        return mDefaultValue;
    }

    @Override
    public void setValue(String value) {
        // The value must parse as an int, or parseInt throws, even when it equals the default.
        int nValue = Integer.parseInt(value);
        boolean isInt = (nValue >= minValue) && (nValue <= maxValue);
        boolean notDefault = !value.equals(mDefaultValue);
        // An out-of-range value is accepted only when it equals the default. For example, with
        // default "-1" and min 0, "-1" is stored but "-2" is logged and dropped.
        if (notDefault && !isInt) {
            LogUtil.e(TAG, "no value found!!!" + "mKey=" + mKey + ",value=" + value);
            return;
        }
        // The comparison is case-insensitive against the previous in-memory value. If nothing was
        // loaded yet, mValue is null and any value counts as changed.
        boolean valueChanged = !value.equalsIgnoreCase(mValue);
        mValue = value;
        mDataDepot.setValue(mKey, value, mStoreGroup);
        // Listeners hear about the change only after the depot already holds the new value.
        if (mListeners != null && valueChanged) {
            for (PreferenceOutStatusInterface listener : mListeners) {
                listener.onValueChanged(this, mKey, value);
            }
        }
    }

    @Override
    public void updateValueForced(String value) {
        // Uses the same validation as setValue but never notifies listeners.
        int nValue = Integer.parseInt(value);
        boolean isInt = (nValue >= minValue) && (nValue <= maxValue);
        boolean notDefault = !value.equals(mDefaultValue);
        if (notDefault && !isInt) {
            LogUtil.e(TAG, "no value found!!!" + "mKey=" + mKey + ",value=" + value);
            return;
        }
        mValue = value;
        mDataDepot.setValue(mKey, value, mStoreGroup);
    }

    @Override
    public void reloadValueLazily() {
        // Only clears the flag; the persisted value is re-read on the next getValue.
        mLoaded = false;
    }

    @Override
    public void reloadValueLazily(boolean cameraIDChanged, boolean isFirstCamera) {
        this.reloadValueLazily();

        if ("pref_camera_wb_temp_key".equals(mKey)) {
            // the white balance temperature is reloaded right away
            this.getValue();
        }
    }

    @Override
    public String reloadValue() {
        this.reloadValueLazily();

        return this.getValue();
    }

    @Override
    public void cacheValueToDisk() {
        // A null mValue means nothing was loaded or set since construction, so there is nothing to
        // persist.
        if (mValue == null) {
            LogUtil.e(TAG, "cacheValueToDisk, mValue = null,  some exceptions may have occurred.");
            return;
        }
        mDataDepot.setPersistValue(mKey, mValue, mStoreGroup);
    }

    @Override
    public void resetValue() {
        // Going through setValue lets a default outside the range pass validation and notifies
        // listeners if the value changes.
        this.setValue(this.getDefaultValue());
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        LogUtil.d(TAG, "setEnabled(" + enabled + ")");
        mEnabled = enabled;
    }

    @Override
    public String toString() {
        return "ProgressPreference(mKey=" + this.mKey
                + ", mTitle=" + this.getTitle()
                + ", mEnable=" + this.mEnabled
                + ", mValue=" + this.mValue
                + ")";
    }

    @Override
    public String getDataDepotValue(){
        return mDataDepot.getValue(mKey, mDefaultValue, mStoreGroup);
    }

    public void setMaxValue(int maxValue) {
        // Changing a bound does not revalidate the value already stored.
        this.maxValue = maxValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public int getMaxValue() {
        return this.maxValue;
    }

    public int getMinValue() {
        return this.minValue;
    }
}

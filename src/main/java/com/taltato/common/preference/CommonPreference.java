/*
 * Setting whose string value lives in DataDepot under its key and storage group. The first
 * getValue after construction or a reload copies the persisted value into DataDepot. Later reads
 * and setValue go through DataDepot, and cacheValueToDisk writes the value back to persistent
 * storage. The default comes from XML, is replaced by a ProductConfig value for the key when one
 * exists, and is passed to DataDepot as the fallback.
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

public class CommonPreference extends CameraPreference {
    private static final String TAG = "CommonPreference";

    protected String mValue;

    /**
     * False until getValue has loaded once; reloadValueLazily clears it again.
     */
    private boolean mLoaded = false;
    private boolean mEnabled = true;
    protected String mDefaultValue;

    public CommonPreference(Context context, DataDepot dataDepot, AttributeSet attrs) {
        super(context, dataDepot, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.CommonPreference, 0, 0);
        TypedValue valueTV = ta.peekValue(R.styleable.CommonPreference_defaultValue);
        // Only a string-typed default is taken; other types leave mDefaultValue null unless
        // ProductConfig supplies a value.
        if (valueTV != null && valueTV.type == TypedValue.TYPE_STRING) {
            mDefaultValue = ta.getString(R.styleable.CommonPreference_defaultValue);
        }
        ta.recycle();

        String map = ProductConfig.getConfigValue(mKey);
        if (map != null) {
            mDefaultValue = map;
        }
    }

    /**
     * Skips XML entirely, so the storage group stays 0 and the UI group, level and toast id keep
     * their -1 defaults.
     */
    public CommonPreference(DataDepot dataDepot, String key, String defaultValue) {
        mDataDepot = dataDepot;
        mKey = key;
        mDefaultValue = defaultValue;
    }

    /**
     * On the first call after a (lazy) reload the value is read from persistent storage and
     * put into DataDepot; later calls read it from DataDepot.
     */
    @Override
    public String getValue() {
        if (!mLoaded) {
            mValue = mDataDepot.getPersistValue(mKey, mDefaultValue, mStoreGroup);
            mDataDepot.setValue(mKey, mValue, mStoreGroup);
            mLoaded = true;
        } else {
            mValue = mDataDepot.getValue(mKey, mDefaultValue, mStoreGroup);
        }

        LogUtil.d(TAG, "getValue() reload defaultValue=" + mDefaultValue + ", real=" + mValue);

        return mValue;
    }

    public void setDefaultValue(String defaultValue) {
        mDefaultValue = defaultValue;
    }

    @Override
    public String getDefaultValue() {
        return mDefaultValue;
    }

    @Override
    public void setValue(String value) {
        if (value == null) {
            return;
        }
        // The new value is compared with the last known value, ignoring case. While mValue is
        // still null the comparison is false, so the first setValue always notifies. Setting On
        // over on stores the new text but notifies no one.
        boolean notify = !value.equalsIgnoreCase(mValue);
        mValue = value;
        mDataDepot.setValue(mKey, mValue, mStoreGroup);
        if (mListeners != null && notify) {
            for (PreferenceOutStatusInterface listener : mListeners) {
                listener.onValueChanged(this, mKey, value);
            }
        }
    }

    @Override
    public void updateValueForced(String value) {
        // Passes even null to DataDepot and never notifies listeners.
        mValue = value;
        mDataDepot.setValue(mKey, value, mStoreGroup);
    }

    /**
     * Marks the value to be reloaded from persistent storage on the next getValue().
     */
    @Override
    public void reloadValueLazily() {
        mLoaded = false;
    }

    @Override
    public void reloadValueLazily(boolean forceUpdate, boolean needNotify) {
        // Both flags are ignored; this only clears the loaded flag.
        reloadValueLazily();
    }

    @Override
    public String reloadValue() {
        reloadValueLazily();
        return getValue();
    }

    @Override
    public void cacheValueToDisk() {
        // mValue stays null until a value has been loaded or set, and in that case nothing is
        // persisted.
        if (mValue == null) {
            LogUtil.e(TAG, "cacheValueToDisk, mValue = null,  some exceptions may have occurred.");
            return;
        }
        mDataDepot.setPersistValue(mKey, mValue, mStoreGroup);
    }

    @Override
    public void resetValue() {
        // Goes through setValue, so listeners hear of a change and a null default is ignored.
        setValue(getDefaultValue());
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enable) {
        LogUtil.d(TAG, "setEnabled(" + enable + ")");
        mEnabled = enable;
    }

    @Override
    public String toString() {
        return "ProgressPreference(" +
                "mKey=" + mKey +
                ", mTitle=" + getTitle() +
                ", mEnable=" + mEnabled +
                ", mValue=" + mValue +
                ")";
    }

    /**
     * Return the value to DataDepot
     *
     * @return DataDepot value
     */
    @Override
    public String getDataDepotValue() {
        // Reads DataDepot directly, without getValue's first-load step.
        return mDataDepot.getValue(mKey, mDefaultValue, mStoreGroup);
    }
}

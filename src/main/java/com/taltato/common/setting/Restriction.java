package com.taltato.common.setting;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One rule of the settings model, for the setting (or mode) at {@code index}. As a parent it
 * names the values that trigger it and holds child rules keyed by their setting index; as a child
 * it names the values the setting is limited to (enabled) or forced to (disabled). Limits narrow
 * the rule to a mode, cameras or a platform ("mtk", "qc", "sprd").
 */
public class Restriction {
    /** Value type flag: the child's values are computed for the mode when it is applied. */
    public static final int TYPE_VALUE_MODE_DYNAMIC = 1;

    private final int mIndex;
    private int mType;
    private int mValueType;
    private List<String> mValues;
    private final SparseArray<Restriction> mRestrictions = new SparseArray<>();
    private boolean mEnable = true;
    private String mLimitPlatform;
    private int mLimitMode = -1;
    private ArrayList<Integer> mLimitCameraId;
    private boolean mForceVisible;

    public Restriction(int index) {
        mIndex = index;
    }

    public Restriction setType(int type) {
        mType = type;
        return this;
    }

    public Restriction setValues(String... values) {
        mValues = values == null ? null : new ArrayList<>(Arrays.asList(values));
        return this;
    }

    public Restriction setValues(List<String> values) {
        mValues = values == null ? null : new ArrayList<>(values);
        return this;
    }

    /** Adds child rules; a null child (one left out by a product flag) is skipped. */
    public Restriction setRestrictions(Restriction... restrictions) {
        for (Restriction restriction : restrictions) {
            if (restriction != null) {
                mRestrictions.put(restriction.getIndex(), restriction);
            }
        }
        return this;
    }

    public Restriction setEnable(boolean enable) {
        mEnable = enable;
        return this;
    }

    public Restriction setLimitPlatform(String platform) {
        mLimitPlatform = platform;
        return this;
    }

    public Restriction setLimitMode(int mode) {
        mLimitMode = mode;
        return this;
    }

    public Restriction setLimitCameraId(int... cameraIds) {
        mLimitCameraId = new ArrayList<>();
        for (int id : cameraIds) {
            mLimitCameraId.add(id);
        }
        return this;
    }

    public Restriction setForceVisible(boolean forceVisible) {
        mForceVisible = forceVisible;
        return this;
    }

    public Restriction setValueType(int valueType) {
        mValueType = valueType;
        return this;
    }

    public int getIndex() {
        return mIndex;
    }

    public SparseArray<Restriction> getRestrictions() {
        return mRestrictions;
    }

    public int getValueType() {
        return mValueType;
    }

    public List<String> getValues() {
        return mValues;
    }

    public boolean getEnable() {
        return mEnable;
    }

    /** The only mode the rule applies in, -1 for all. */
    public int getLimitMode() {
        return mLimitMode;
    }

    /** The cameras the rule applies to, null for all. */
    public ArrayList<Integer> getLimitCameraId() {
        return mLimitCameraId;
    }

    /** Whether the rule triggers on values outside its list; no builder sets it. */
    public boolean isReverse() {
        return false;
    }

    /** Hardware platform ids the rule skips; no builder sets them. */
    public List<Integer> getLimitPlatformWhiteList() {
        return null;
    }

    public String getLimitPlatform() {
        return mLimitPlatform;
    }

    public boolean isForceVisible() {
        return mForceVisible;
    }

    /** Whether the child value is reset even when it is allowed; no builder sets it. */
    public boolean isForceResetValue() {
        return false;
    }

    /** {@code value} when the rule allows it, else the rule's first value. */
    public String findSupported(String value) {
        if (mValues == null || mValues.isEmpty() || mValues.contains(value)) {
            return value;
        }
        return mValues.get(0);
    }

    @Override
    public String toString() {
        return "Restriction{index=" + mIndex + ", type=" + mType + ", values=" + mValues
                + ", enable=" + mEnable + ", limitMode=" + mLimitMode + ", limitCameraId=" + mLimitCameraId
                + ", limitPlatform=" + mLimitPlatform + ", children=" + mRestrictions + "}";
    }
}

/*
 * Describes one selectable camera mode: a display name, a value string that identifies it, top and
 * bottom icon ids, and a number that orders modes. Identity rests on the value alone, so equals
 * and hashCode ignore the name, icons and sort number. Two entries with the same value therefore
 * collapse into one in a hash set or map. The copy constructor reads every field through the
 * getters into a separate mutable instance.
 */
package com.taltato.common;

public class ModeData {

    /*
     the name of this mode
     */
    private String mName;
    /*
    the value of this mode, used to compare modes
     */
    private String mValue;
    /*
    the top icon of this mode
     */
    private int mTopIconId;

    /*
    the bottom icon of this mode
     */
    private int mBottomIconId;

    /*
    decides the sort order of this mode
     */
    private int mSortDeterminer;

    /**
     * The arguments named mName and mSortDeterminer shadow the fields, so they are assigned
     * through this.
     */
    public ModeData(String mName, String modeValue, int topIconId, int bottomIconId, int mSortDeterminer) {
        super();
        this.mName = mName;
        this.mValue = modeValue;
        this.mTopIconId = topIconId;
        this.mBottomIconId = bottomIconId;
        this.mSortDeterminer = mSortDeterminer;
    }

    /**
     * The copy has its own fields, so later setter calls on either object do not affect the other.
     */
    public ModeData(ModeData that) {
        this.mName = that.getName();
        this.mValue = that.getValue();
        this.mTopIconId = that.getTopIconId();
        this.mBottomIconId = that.getBottomIconId();
        this.mSortDeterminer = that.getSortDeterminer();
    }
    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String modeValue) {
        this.mValue = modeValue;
    }

    public int getTopIconId() {
        return mTopIconId;
    }

    public void setTopIconId(int topIconId) {
        this.mTopIconId = topIconId;
    }

    public int getBottomIconId() {
        return mBottomIconId;
    }

    public void setBottomIconId(int bottomIconId) {
        this.mBottomIconId = bottomIconId;
    }

    public void setSortDeterminer(int sortDeterminer) {
        this.mSortDeterminer = sortDeterminer;
    }

    public int getSortDeterminer() {
        return mSortDeterminer;
    }

    /**
     * The sort number is left out of the printed form.
     */
    public String toString() {
        return "ModeData{" +
                "mName='" + mName + '\'' +
                ", mValue='" + mValue + '\'' +
                ", mTopIconId=" + mTopIconId +
                ", mBottomIconId=" + mBottomIconId +
                '}';
    }

    /**
     * Two modes are equal when their values are equal.
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ModeData)) {
            return false;
        }
        ModeData source = (ModeData) obj;
        // A null value equals only another null value. Values "photo" and "photo" compare equal
        // even when names or icons differ.
        return source.getValue() == null ? this.getValue() == null : source.getValue().equals(this.getValue());
    }

    @Override
    public int hashCode() {
        // Hashes the value alone, in line with equals; a null value hashes to 0.
        return mValue == null ? 0 : mValue.hashCode();
    }

}

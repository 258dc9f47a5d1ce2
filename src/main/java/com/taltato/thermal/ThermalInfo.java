/*
 * Immutable pair of a unit name and an integer status that can cross process boundaries as a
 * Parcelable. writeToParcel and CREATOR form a matched pair, and equals and hashCode both use the
 * unit and the status together.
 */
package com.taltato.thermal;

import android.os.Parcel;
import android.os.Parcelable;

public class ThermalInfo implements Parcelable {
    private final String mUnit;
    private final int mStatus;

    public ThermalInfo(String unit, int status) {
        mUnit = unit;
        mStatus = status;
    }

    public String getUnit() {
        return mUnit;
    }

    public int getStatus() {
        return mStatus;
    }

    public static final Creator<ThermalInfo> CREATOR =
            new Creator<ThermalInfo>() {
                @Override
                public ThermalInfo createFromParcel(Parcel in) {
                    // Reads the string before the int, the same order writeToParcel writes them.
                    // Changing one side without the other corrupts both fields.
                    return new ThermalInfo(in.readString(), in.readInt());
                }

                @Override
                public ThermalInfo[] newArray(int size) {
                    return new ThermalInfo[size];
                }
            };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mUnit);
        out.writeInt(mStatus);
    }

    public int hashCode() {
        int result;
        result = mUnit.hashCode();
        // Combines the unit hash with the status; for example, a unit hash of 10 and a status of 3
        // give 31 * 10 + 3 = 313.
        result = 31 * result + mStatus;
        return result;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ThermalInfo)) {
            return false;
        }
        ThermalInfo other = (ThermalInfo) obj;
        return (other.mStatus == mStatus && other.mUnit.equals(mUnit));
    }

    public String toString() {
        return "ThermalInfo{" + "mType=" + mUnit + ", mStatus=" + mStatus + '}';
    }
}

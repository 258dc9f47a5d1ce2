/*
 * Holds a pair of float EV index values, one positive and one negative, and renders them either
 * field by field in toString or compactly, rounded to two decimals, in debugString.
 */
package com.taltato.common;

import java.util.Locale;

public class Hdr5EvData {
    /**
     * the value of hdr pev_index
     */
    public float mPositiveEvIndex;
    /**
     * the value of hdr nev_index
     */
    public float mNegativeEvIndex;

    public Hdr5EvData(float positiveEvIndex, float negativeEvIndex) {
        mPositiveEvIndex = positiveEvIndex;
        mNegativeEvIndex = negativeEvIndex;
    }

    @Override
    public String toString() {
        return "Hdr5EvData{" +
                "mPositiveEvIndex=" + mPositiveEvIndex +
                ", mNegativeEvIndex=" + mNegativeEvIndex +
                '}';
    }

    /**
     * Locale.ENGLISH keeps the decimal separator a point, so 1.5 and -0.333 print as 1.50 and
     * -0.33.
     */
    public String debugString() {
        return String.format(Locale.ENGLISH, "hdr5: pEv_index=%.2f,nEv_index=%.2f",
                mPositiveEvIndex, mNegativeEvIndex);
    }
}

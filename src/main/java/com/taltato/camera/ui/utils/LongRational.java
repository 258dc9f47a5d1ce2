package com.taltato.camera.ui.utils;

/**
 * A fraction of two longs, written as numerator/denominator (for instance an exposure of 1/125 s).
 */
public class LongRational {
    private final long mNumerator;
    private final long mDenominator;

    public LongRational(long numerator, long denominator) {
        mNumerator = numerator;
        mDenominator = denominator;
    }

    @Override
    public String toString() {
        return mNumerator + "/" + mDenominator;
    }
}

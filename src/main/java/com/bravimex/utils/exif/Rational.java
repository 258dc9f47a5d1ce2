/*
 * Holds a numerator and denominator as two longs, with no sign normalization or reduction.
 */
package com.bravimex.utils.exif;

/**
 * An immutable class for describing rational numbers.
 */
public class Rational {
    private final long mNumerator;
    private final long mDenominator;


    public Rational(long numerator, long denominator) {
        mNumerator = numerator;
        mDenominator = denominator;
    }

    public Rational(Rational original) {
        mNumerator = original.mNumerator;
        mDenominator = original.mDenominator;
    }


    public long getNumerator() {
        return mNumerator;
    }


    public long getDenominator() {
        return mDenominator;
    }


    /**
     * Floating-point division, so a zero denominator gives Infinity or NaN rather than an
     * exception.
     */
    public double toDouble() {
        return (double) mNumerator / mDenominator;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (obj instanceof Rational) {
            Rational other = (Rational) obj;
            // Compares the raw fields, so 1/2 and 2/4 are not equal.
            return mNumerator == other.mNumerator && mDenominator == other.mDenominator;
        }
        return false;
    }

    @Override
    public String toString() {
        return mNumerator + "/" + mDenominator;
    }
}

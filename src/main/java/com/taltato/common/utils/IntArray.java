package com.taltato.common.utils;

import java.util.Arrays;

/** A growable list of primitive ints. */
public class IntArray {
    private int[] mData = new int[8];
    private int mSize;

    public void add(int value) {
        if (mSize == mData.length) {
            mData = Arrays.copyOf(mData, mSize * 2);
        }
        mData[mSize++] = value;
    }

    public int size() {
        return mSize;
    }

    /** Copies the values into {@code result} when it is large enough, else into a new array. */
    public int[] toArray(int[] result) {
        if (result == null || result.length < mSize) {
            result = new int[mSize];
        }
        System.arraycopy(mData, 0, result, 0, mSize);
        return result;
    }
}

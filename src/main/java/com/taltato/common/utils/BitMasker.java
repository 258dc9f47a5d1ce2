package com.taltato.common.utils;

import java.util.Stack;

/**
 * value操作器类,支持启用/禁用某些位,以及获取1(true) bit的数量
 * 例如:
 * int value=0;
 * public static final int FLAG_0= 0b00000000000000000000000000000001
 * public static final int FLAG_1= 0b00000000000000000000000000000010
 * ...
 * public static final int FLAG_31= 0b10000000000000000000000000000000
 * BitMasker masker=new BitMasker(value);
 * masker.enable(FLAG_0|FLAG_1|...|FLAG_n)
 * masker.disable(FLAG_0|FLAG_1|...|FLAG_n)
 * masker.getValue();
 * masker.getBit1Count();
 */
public class BitMasker {
    /**
     * save and restore nest last-in-first-out. restore without a matching save throws
     * EmptyStackException.
     */
    private final Stack<Integer> mStack = new Stack<Integer>();
    private int mValue;

    public BitMasker(int value) {
        mValue = value;
    }

    public void enable(int enableBits) {
        mValue |= enableBits;
    }

    public void setValue(int value) {
        mValue = value;
    }

    public void disable(int disableBits) {
        mValue &= ~disableBits;
    }

    /**
     * True if any of the given bits is set, not all of them. bits 0 always gives false.
     */
    public boolean isEnable(int bits) {
        return (mValue & bits) != 0;
    }

    public int getValue() {
        return mValue;
    }

    public void reset() {
        mValue = 0;
    }

    public void save() {
        mStack.push(mValue);
    }

    public void restore() {
        mValue = mStack.pop();
    }

    public int getBit1Count() {
        int n = 0;
        // Each step clears the lowest set bit, so 0b1011 goes to 0b1010, then 0b1000, then 0,
        // giving 3. The sign bit counts too, so -1 gives 32.
        for (int value = mValue; value != 0; value = value & (value - 1)) {
            n++;
        }
        return n;
    }
}

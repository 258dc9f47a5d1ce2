package com.taltato.common.utils;

import java.util.Locale;

public class CommonUtil {

    public static int clamp(int value, int min, int max) {
        if (value > max) {
            return max;
        }
        return Math.max(value, min);
    }

    /** The MediaStore bucket id of a directory: the hash of its lower-cased path. */
    public static long getBucketId(String directoryPath) {
        return directoryPath == null ? 0 : directoryPath.toLowerCase(Locale.ROOT).hashCode();
    }
}

package com.taltato.common.refocus.parser;

import java.io.Closeable;
import java.io.IOException;

import com.taltato.common.utils.LogUtil;

/** Small stream helpers of the depth parser. */
public final class Utils {
    private static final String TAG = "RefocusParserUtils";

    private Utils() {
    }

    /** Closes c, if any, logging instead of throwing a failure. */
    public static void closeSilently(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException t) {
            LogUtil.w(TAG, "close fail", t);
        }
    }
}

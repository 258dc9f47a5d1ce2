/*
 * Decides whether more than 24 hours have passed since the last recorded upload, keeping that time
 * in a private SharedPreferences file.
 */
package com.taltato.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AfLensDataUploadUtils {
    /**
     * 上传af和lens的间隔时间
     */
    private static final long DET_TIME_THRESHOLD = 24 * 60 * 60 * 1000;

    private static final String RATER_DET_TIMESTAMP_KEY = "AfLensDataUploadTimeStamp";

    /**
     * 更新上传af和lens的时间
     */
    public static void updateAfLensDataUploadTimeStamp() {
        SharedPreferences spf = getSpf();
        // apply updates the in-memory value at once and writes to disk asynchronously, so a
        // following isNeedUpload already sees the new time.
        spf.edit().putLong(RATER_DET_TIMESTAMP_KEY, System.currentTimeMillis()).apply();
    }

    /**
     * 获取保存上传时间的SharedPreferences
     */
    private static SharedPreferences getSpf() {
        // ContextUtil.sAppContext must be set before any method here is called.
        return ContextUtil.sAppContext
                .getSharedPreferences("RATER_DET_TIMESTAMP_KEY", Context.MODE_PRIVATE);
    }

    /**
     * 判断是否需要上传af和len的数据，每隔24小时上传一次
     */
    public static boolean isNeedUpload() {
        // With no stored time the default of 0 makes the difference far exceed the threshold, so
        // the first check returns true.
        long last = getSpf().getLong(RATER_DET_TIMESTAMP_KEY, 0L);
        return System.currentTimeMillis() - last > DET_TIME_THRESHOLD;
    }

}

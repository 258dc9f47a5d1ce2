package com.taltato.common.utils;

import android.net.Uri;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Camera folder names and small file-system helpers of the storage code. */
public class StorageTools {
    private static final String TAG = "StorageTools";

    /** MediaStore RELATIVE_PATH of camera media. */
    public static final String RELATIVE_PATH = "DCIM/Camera";
    /** Camera folder below a volume's root path. */
    public static final String FOLDER_PATH = "/" + RELATIVE_PATH;
    public static final String RAW_FOLDER_PATH = FOLDER_PATH + "/Raw";

    private static volatile String sFilePath;

    /** Records the directory new files currently go to. */
    public static void setFilePath(String path) {
        sFilePath = path;
        LogUtil.d(TAG, "setFilePath " + path);
    }

    public static boolean mkFileDir(String directory) {
        File dir = new File(directory);
        if (dir.isDirectory()) {
            return true;
        }
        boolean made = dir.mkdirs();
        if (!made) {
            LogUtil.w(TAG, "mkFileDir failed: " + directory);
        }
        return made;
    }

    public static boolean isFileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * Bytes available to the app on the volume holding {@code path}, -1 when it cannot be read.
     * The emulated card ({@code isEmuSdcard}) is measured the same way: its quota shows in the
     * available count.
     */
    public static long getDirSpace(String path, boolean isEmuSdcard) {
        try {
            StatFs stat = new StatFs(path);
            return stat.getAvailableBytes();
        } catch (IllegalArgumentException | NullPointerException e) {
            LogUtil.w(TAG, "getDirSpace failed: " + path);
            return -1;
        }
    }

    /** A uri that stands for media not saved yet: it carries no numeric media id. */
    public static boolean isPlaceholderUri(Uri uri) {
        if (uri == null) {
            return true;
        }
        String id = uri.getLastPathSegment();
        return TextUtils.isEmpty(id) || !TextUtils.isDigitsOnly(id);
    }

    /** Names files from their capture time with a SimpleDateFormat pattern. */
    public static class ImageFileNameCreator {
        private final SimpleDateFormat mFormat;
        private long mLastSecond = -1;
        private int mSameSecondCount;

        public ImageFileNameCreator(String format) {
            mFormat = new SimpleDateFormat(format, Locale.US);
        }

        /** A name per capture; a second capture within the same second gets "_1", "_2"... */
        public synchronized String generateName(long dateTaken) {
            String name = mFormat.format(new Date(dateTaken));
            long second = dateTaken / 1000;
            if (second == mLastSecond) {
                mSameSecondCount++;
                name += "_" + mSameSecondCount;
            } else {
                mLastSecond = second;
                mSameSecondCount = 0;
            }
            return name;
        }

        /** The name of picture {@code burstIndex} of a burst taken at {@code dateTaken}. */
        public synchronized String generateContinuousName(long dateTaken, int burstIndex) {
            return mFormat.format(new Date(dateTaken)) + String.format(Locale.US, "_BURST%03d", burstIndex);
        }
    }
}

/*
 * Static helpers for the motion photo pipeline: they build timestamped paths for temporary video
 * and image files in the app cache folder and for the final photo in the camera folder. They also
 * write a byte array to a file after checking free space, flush and close streams while ignoring
 * errors, and convert ints and longs to and from little-endian byte arrays. init must run before
 * any of the cache-folder path helpers, because they read the cache path it sets.
 */
package com.taltato.common.motion;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.taltato.common.utils.LogUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MotionUtil {
    private final static String TAG = "MotionUtil";

    /**
     * Equals 52,428,800 bytes, kept free on top of the size of each file that is written.
     */
    public static final int SPACE_LEFT_LIMIT = 50 * 1024 * 1024;
    private static final String TIME_STAMP_NAME = "yyyyMMdd_HHmmssSSS";
    private final static SimpleDateFormat sDataFormat = new SimpleDateFormat(TIME_STAMP_NAME, Locale.US);

    /**
     * Null until init runs. new File(null) throws a NullPointerException, so path helpers called
     * before init fail.
     */
    private static String sMotionPhotoCachePath;

    public static void init(Context context) {
        sMotionPhotoCachePath = context.getCacheDir().getAbsolutePath();

        LogUtil.i(TAG, "init: " + sMotionPhotoCachePath);
    }

    /**
     * The path is returned even if mkdirs fails; only a later write would reveal the problem.
     */
    public static String getAndCreateAppExternalDataFolderPath() {
        File file = new File(sMotionPhotoCachePath);
        if (!file.exists()) {
            file.mkdirs();
        }

        return sMotionPhotoCachePath;
    }

    /**
     * An empty file is created at once. A failure is only logged, and the path is returned anyway.
     */
    public static String getOutputMovieExternalDataFilePath() {
        String fileName = getAndCreateAppExternalDataFolderPath()
                + "/VIDEO_" + sDataFormat.format(new Date(System.currentTimeMillis())) + ".mp4";
        File file = new File(fileName);
        if (!file.exists()) {
            try {
                LogUtil.i(TAG, "getOutputMovieExternalDataFilePath: " + file.createNewFile());
            } catch (IOException e) {
                LogUtil.e(TAG, "getOutputMovieExternalDataFilePath: ", e);
            }
        }
        return fileName;
    }

    public static String getOutputImageExternalDataFilePath() {
        return getAndCreateAppExternalDataFolderPath()
                + "/IMAGE_" + sDataFormat.format(new Date(System.currentTimeMillis())) + ".jpg";
    }

    /**
     * Names have millisecond precision, such as IMG_yyyyMMdd_HHmmssSSS_MP.jpg. saveJpegData
     * resolves name clashes.
     */
    public static String getOutputMoviePhotoFilePath() {
        String root = Environment.getExternalStorageDirectory() + "/DCIM/Camera";
        return root + "/IMG_" + sDataFormat.format(new Date(System.currentTimeMillis())) + "_MP.jpg";
    }

    public static String getOutputMoviePhotoFilePath(String cameraDir) {
        String root = cameraDir;
        return root + "/IMG_" + sDataFormat.format(new Date(System.currentTimeMillis())) + "_MP.jpg";
    }

    public static String saveJpegData(String uri, byte[] data) {
        // The sum is computed in long, so a large array plus the margin cannot overflow an int.
        long addSize = data.length + (long) SPACE_LEFT_LIMIT;

        // Space is measured on the external storage root, whatever directory uri names.
        if (!hasSpaceForSize(addSize)) {
            LogUtil.w(TAG, "save jpeg data: space lack. file path = " + uri
                    + ", space need = " + addSize);
            return null;
        }

        File source = new File(uri);
        File dest = source;
        int i = 0;

        // Each clash adds a counter before the extension: a.jpg becomes a(1).jpg, then a(2).jpg. A
        // name without a dot gets the counter at its end.
        while (dest.exists()) {
            String p = uri;
            int dotIndex = p.lastIndexOf(".");
            if (dotIndex < 0) {
                LogUtil.w(TAG, "copy: file dot index error, file path = " + p);
                dotIndex = p.length();
            }
            String nameHead = p.substring(0, dotIndex);
            String nameTail = p.substring(dotIndex);
            dest = new File(nameHead + "(" + (++i) + ")" + nameTail);
        }

        String newUri = dest.getAbsolutePath();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(dest);
            fos.write(data);
        } catch (Exception e) {
            LogUtil.w(TAG, "copy: action fail. file path = " + newUri + ", e = " + e);
            e.printStackTrace();
            String s = e.toString();

            // An IOException whose text contains ENOSPC is logged as a lack of space. Any other
            // failure gets a generic message.
            if (e instanceof IOException && s.contains("ENOSPC")) {
                LogUtil.e(TAG, "save jpeg data fail: space lack. file path = " + newUri);
            } else {
                LogUtil.e(TAG, "save jpeg data fail: ");
            }
            // The partial file is removed so that a failed write leaves nothing behind, and null
            // is returned.
            if (!dest.delete()) {
                LogUtil.e(TAG, "save jpeg data fail and delete file to fail.  file path: [" + newUri + "]");
            }
            return null;
        } finally {
            flushSilent(fos);
            closeSilent(fos);
        }
        return newUri;
    }

    public static boolean hasSpaceForSize(long size) {
        String state = Environment.getExternalStorageDirectory().getAbsolutePath();

        try {
            StatFs stat = new StatFs(state);
            long availableSpare = (stat.getBlockSizeLong() * stat.getAvailableBlocksLong());
            // Requires strictly more free space than asked for, so an exact match returns false.
            if (availableSpare > size) {
                return true;

            } else {
                LogUtil.i(TAG, "hasSpaceForSize. has not enough space, storage = " + state
                        + ", size = " + size
                        + ", block size = " + stat.getBlockSizeLong()
                        + ", avail count = " + stat.getAvailableBlocksLong()
                        + ", free space = " + availableSpare + ", file free space = " + new File(state).getFreeSpace());

                return false;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "hasSpaceForSize. Fail to access external storage path: " + state, e);
        }

        return false;
    }

    public static void flushSilent(Flushable flushable) {
        if (flushable != null) {
            try {
                flushable.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeSilent(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Little-endian order: bytes {0x10, 0x01, 0, 0} at off give 0x0110 = 272.
     */
    public static int byteArrayToInt(byte[] b, int off) {
        return b[off + 0] & 0xFF |
                (b[off + 1] & 0xFF) << 8 |
                (b[off + 2] & 0xFF) << 16 |
                (b[off + 3] & 0xFF) << 24;
    }

    /**
     * Same little-endian order as byteArrayToInt, over eight bytes. Each byte is masked with 0xFFL
     * so it is widened without sign extension.
     */
    public static long byteArrayToLong(byte[] b, int off) {
        return b[off + 0] & 0xFFL |
                (b[off + 1] & 0xFFL) << 8 |
                (b[off + 2] & 0xFFL) << 16 |
                (b[off + 3] & 0xFFL) << 24 |
                (b[off + 4] & 0xFFL) << 32 |
                (b[off + 5] & 0xFFL) << 40 |
                (b[off + 6] & 0xFFL) << 48 |
                (b[off + 7] & 0xFFL) << 56;
    }

    /**
     * Inverse of byteArrayToInt: 272 gives {0x10, 0x01, 0, 0}.
     */
    public static byte[] intToByteArray(int v) {
        byte[] b = new byte[4];
        b[0] = (byte) (v & 0xFF);
        b[1] = (byte) ((v >> 8) & 0xFF);
        b[2] = (byte) ((v >> 16) & 0xFF);
        b[3] = (byte) ((v >> 24) & 0xFF);
        return b;
    }

    /**
     * Inverse of byteArrayToLong, least significant byte first.
     */
    public static byte[] longToByteArray(long v) {
        byte[] b = new byte[8];
        b[0] = (byte) (v & 0xFF);
        b[1] = (byte) ((v >> 8) & 0xFF);
        b[2] = (byte) ((v >> 16) & 0xFF);
        b[3] = (byte) ((v >> 24) & 0xFF);
        b[4] = (byte) ((v >> 32) & 0xFF);
        b[5] = (byte) ((v >> 40) & 0xFF);
        b[6] = (byte) ((v >> 48) & 0xFF);
        b[7] = (byte) ((v >> 56) & 0xFF);
        return b;
    }
}

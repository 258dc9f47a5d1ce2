package com.taltato.common;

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

/**
 * Static helpers for motion photo paths, storage checks and little-endian encoding. init must run
 * before the cache path helpers are used.
 */
public class MotionUtil {

    private static final String TAG = "MotionUtil";
    private static final String TIME_STAMP_NAME = "yyyyMMdd_HHmmssSSS";
    /**
     * Locale.US keeps the digits in file names ASCII regardless of the device locale.
     */
    private static final SimpleDateFormat sDataFormat = new SimpleDateFormat(TIME_STAMP_NAME, Locale.US);
    private static String sMotionPhotoCachePath;

    /**
     * 50 MiB, i.e. 52,428,800 bytes, kept free beyond every JPEG write.
     */
    public static final int SPACE_LEFT_LIMIT = 50 * 1024 * 1024;

    public static void init(Context context) {
        // Until this runs the path is null, and new File(null) in the folder helper throws
        // NullPointerException.
        sMotionPhotoCachePath = context.getCacheDir().getAbsolutePath();
        LogUtil.i(TAG, "init: " + sMotionPhotoCachePath);
    }

    /**
     * Gets the internal data folder of the application, create it if it can not be found.
     *
     * @return The path of an application data folder.
     */
    public static String getAndCreateAppExternalDataFolderPath() {
        final File folder = new File(sMotionPhotoCachePath);
        if (!folder.exists()) {
            // The mkdirs result is ignored, so the path is returned even if creation failed.
            folder.mkdirs();
        }

        return sMotionPhotoCachePath;
    }

    public static String getOutputMovieExternalDataFilePath() {
        File outputDataFile;
        // Names resolve to the millisecond, so two calls within the same millisecond produce the
        // same path.
        String outputDataFilePath = getAndCreateAppExternalDataFolderPath() + "/VIDEO_" +
                sDataFormat.format(new Date(System.currentTimeMillis())) + ".mp4";

        outputDataFile = new File(outputDataFilePath);

        // Creates an empty file so the path exists. A failure here is only logged and the path is
        // still returned.
        if(!outputDataFile.exists()) {
            try {
                LogUtil.i(TAG, "getOutputMovieExternalDataFilePath: " + outputDataFile.createNewFile());
            } catch (IOException e) {
                LogUtil.e(TAG, "getOutputMovieExternalDataFilePath: ", e);
            }
        }

        return outputDataFilePath;
    }

    public static String getOutputImageExternalDataFilePath() {
        return getAndCreateAppExternalDataFolderPath() + "/IMAGE_" +
                sDataFormat.format(new Date(System.currentTimeMillis())) + ".jpg";
    }

    public static String getOutputMoviePhotoFilePath() {
        // The DCIM/Camera directory is not created here.
        String path = Environment.getExternalStorageDirectory() + "/DCIM/Camera";

        path += "/IMG_" + sDataFormat.format(new Date(System.currentTimeMillis())) + "_MP.jpg";
        return path;
    }

    public static String getOutputMoviePhotoFilePath(String path) {
        // path must be a directory without a trailing slash, because the separator is added here.
        path += "/IMG_" + sDataFormat.format(new Date(System.currentTimeMillis())) + "_MP.jpg";
        return path;
    }

    /**
     * This method is used to save jpeg data to storage, it will return the final absolute path
     * of file, or null if there is not enough space.
     *
     * @param filePath path need to save jpeg.
     * @param data jpeg data.
     * @return the absolute path of the target file, null if there is not enough space.
     */
    public static String saveJpegData(String filePath, byte[] data) {
        // data must not be null. A 4,000,000-byte JPEG needs 56,428,800 bytes free.
        final long spaceNeeded = data.length + SPACE_LEFT_LIMIT;
        if (!hasSpaceForSize(spaceNeeded)) {
            LogUtil.w(TAG, "save jpeg data: space lack. file path = " + filePath + ", space need = " + spaceNeeded);
            return null;
        }

        File file = new File(filePath);
        final String suffix = "(";
        int k = 0;

        // Ensure no same file exist in storage.
        while (file.exists()) {
            int index = filePath.lastIndexOf(".");
            if (index < 0) {
                LogUtil.w(TAG, "copy: file dot index error, file path = " + filePath);

                // Without a dot the suffix is appended at the end, so "a" becomes "a(1)".
                index = filePath.length();
            }
            filePath = filePath.substring(0, index) + suffix + (++k) + ")" + filePath.substring(index);
            file = new File(filePath);
        }

        final String savePath = file.getAbsolutePath();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(data);
            // The finally block still runs after this return, so the stream is flushed and closed
            // once the write succeeds.
            return savePath;
        } catch (Exception e) {
            LogUtil.w(TAG, "copy: action fail. file path = " + savePath +
                    ", e = " + e);
            e.printStackTrace();

            String eMsg = e.toString();
            // Out-of-space is detected only by the errno text in the exception message.
            if (e instanceof IOException && eMsg.contains("ENOSPC")) {
                // Space lack. Report it for further info analysis.
                LogUtil.e(TAG, "save jpeg data fail: space lack. file path = " + savePath);
            } else {
                LogUtil.e(TAG, "save jpeg data fail: ");
            }

            // Delete the file if copy fail.
            if (!file.delete()) {
                // Delete fail ? Report it.
                LogUtil.e(TAG, "save jpeg data fail and delete file to fail.  file path: [" + savePath + "]");
            }
        } finally {
            flushSilent(fos);
            closeSilent(fos);
        }

        return null;
    }



    /**
     * Check whether there is sufficient storage space.
     *
     * @param size size need for check.
     * @return true, has enough space need, otherwise return false.
     */
    public static boolean hasSpaceForSize(long size) {

        String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        try {
            StatFs stat = new StatFs(storagePath);
            // For example, 4096-byte blocks with 1,000,000 available give 4,096,000,000 bytes. The
            // space must be strictly greater than size.
            long spaceLeft = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            if (spaceLeft > size) {
                return true;
            }

            LogUtil.i(TAG, "hasSpaceForSize. has not enough space, storage = " + storagePath +
                    ", size = " + size + ", block size = " + stat.getBlockSizeLong() +
                    ", avail count = " + stat.getAvailableBlocksLong() + ", free space = " + spaceLeft +
                    ", file free space = " + new File(storagePath).getFreeSpace());
            return false;

        } catch(Exception e) {
            // Any failure to query the storage counts as no space, so the save is refused.
            LogUtil.e(TAG, "hasSpaceForSize. Fail to access external storage path: " + storagePath, e);
            return false;
        }
    }

    /**
     * Flushes this stream silently.
     *
     * @param flushable What to flush.
     */
    public static void flushSilent(final Flushable flushable)
    {
        try
        {
            if (flushable != null)
            {
                flushable.flush();
            }
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Closes the specified <code>Closeable</code> instance, ignoring errors. This is typically used
     * in finally blocks.
     *
     * @param closeable The object to close, may be <code>null</code> in which case this method does
     *                  nothing.
     */
    public static void closeSilent(final Closeable closeable)
    {
        try
        {
            if (closeable != null)
            {
                closeable.close();
            }
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }
    }

    /*******************************************************/
    /*                 Data Encode functions               */
    /*******************************************************/
    /**
     * Convert an int to byte array, little-endian.
     *
     * @param value input int value.
     * @return byte array.
     */
    public static byte[] intToByteArray(int value) {
        // 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
        return new byte[] {
                (byte) ((value) & 0xFF), (byte) ((value >> 8) & 0xFF),
                (byte) ((value >> 16) & 0xFF), (byte) ((value >> 24) & 0xFF)};
    }

    /**
     * Convert byte array to int, little-endian.
     *
     * @param array byte array.
     * @param offset start offset in the byte array.
     * @return int.
     */
    public static int byteArrayToInt(byte[] array, int offset) {
        // Needs offset + 3 within the array. The & 0xFF mask stops sign extension of negative
        // bytes.
        int value = (array[offset + 0] & 0xFF) |
                ((array[offset + 1] & 0xFF) << 8) |
                ((array[offset + 2] & 0xFF) << 16) |
                ((array[offset + 3] & 0xFF) << 24);

        return value;
    }

    /**
     * Convert a long to byte array, little-endian.
     *
     * @param value long value.
     * @return byte array.
     */
    public static byte[] longToByteArray(long value) {
        // 1L becomes {1, 0, 0, 0, 0, 0, 0, 0}.
        return new byte[]{
                (byte) ((value) & 0xFF),
                (byte) ((value >> 8) & 0xFF),
                (byte) ((value >> 16) & 0xFF),
                (byte) ((value >> 24) & 0xFF),
                (byte) ((value >> 32) & 0xFF),
                (byte) ((value >> 40) & 0xFF),
                (byte) ((value >> 48) & 0xFF),
                (byte) ((value >> 56) & 0xFF)
        };
    }

    /**
     * Convert byte array to long, little-endian.
     *
     * @param array byte array.
     * @param offset offset of byte[]
     * @return  long.
     */
    public static long byteArrayToLong(byte[] array, int offset) {
        // Each byte is cast to long before shifting. An int shift by 32 or more would wrap the
        // shift count, and an int shift by 24 could go negative and sign-extend.
        long value = (array[offset + 0] & 0xFF) |
                ((long)(array[offset + 1] & 0xFF) << 8) |
                ((long)(array[offset + 2] & 0xFF) << 16) |
                ((long)(array[offset + 3] & 0xFF) << 24) |
                ((long)(array[offset + 4] & 0xFF) << 32) |
                ((long)(array[offset + 5] & 0xFF) << 40) |
                ((long)(array[offset + 6] & 0xFF) << 48) |
                ((long)(array[offset + 7] & 0xFF) << 56);

        return value;
    }
}

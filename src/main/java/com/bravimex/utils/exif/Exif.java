package com.bravimex.utils.exif;

import java.io.IOException;

/**
 * Shortcuts for reading the EXIF of JPEG bytes.
 */
public class Exif {
    private static final String TAG = "Exif";

    /** The EXIF of the JPEG; without readable EXIF, an empty one. */
    public static ExifInterface getExif(byte[] jpegData) {
        ExifInterface exif = new ExifInterface();
        if (jpegData != null) {
            try {
                exif.readExif(jpegData);
            } catch (IOException e) {
                LogUtil.w(TAG, "Failed to read EXIF data", e);
            }
        }
        return exif;
    }

    /** The rotation in degrees (0, 90, 180 or 270) that the orientation tag asks for. */
    public static int getOrientation(ExifInterface exif) {
        Integer value = exif.getTagIntValue(ExifInterface.TAG_ORIENTATION);
        if (value == null) {
            return 0;
        }
        switch (value) {
            case 3:
            case 4:
                return 180;
            case 6:
            case 7:
                return 90;
            case 5:
            case 8:
                return 270;
            default:
                return 0;
        }
    }
}

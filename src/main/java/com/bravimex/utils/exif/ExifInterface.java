package com.bravimex.utils.exif;

import android.graphics.Bitmap;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The EXIF tags of one JPEG: read from JPEG bytes, changed through the add and set calls, and
 * written into JPEG bytes. Reading and writing are handed on to androidx.exifinterface. Tag ids
 * carry the IFD in the high 16 bits and the tag number in the low 16.
 */
public class ExifInterface {
    private static final String TAG = "ExifInterface";

    public static final int TAG_IMAGE_WIDTH = tag(IfdId.TYPE_IFD_0, 0x0100);
    public static final int TAG_IMAGE_LENGTH = tag(IfdId.TYPE_IFD_0, 0x0101);
    public static final int TAG_IMAGE_DESCRIPTION = tag(IfdId.TYPE_IFD_0, 0x010E);
    public static final int TAG_MAKE = tag(IfdId.TYPE_IFD_0, 0x010F);
    public static final int TAG_MODEL = tag(IfdId.TYPE_IFD_0, 0x0110);
    public static final int TAG_ORIENTATION = tag(IfdId.TYPE_IFD_0, 0x0112);
    public static final int TAG_DATE_TIME = tag(IfdId.TYPE_IFD_0, 0x0132);
    public static final int TAG_EXPOSURE_TIME = tag(IfdId.TYPE_IFD_EXIF, 0x829A);
    public static final int TAG_F_NUMBER = tag(IfdId.TYPE_IFD_EXIF, 0x829D);
    public static final int TAG_ISO_SPEED_RATINGS = tag(IfdId.TYPE_IFD_EXIF, 0x8827);
    public static final int TAG_DATE_TIME_ORIGINAL = tag(IfdId.TYPE_IFD_EXIF, 0x9003);
    public static final int TAG_DATE_TIME_DIGITIZED = tag(IfdId.TYPE_IFD_EXIF, 0x9004);
    public static final int TAG_OFFSET_TIME = tag(IfdId.TYPE_IFD_EXIF, 0x9010);
    public static final int TAG_OFFSET_TIME_ORIGINAL = tag(IfdId.TYPE_IFD_EXIF, 0x9011);
    public static final int TAG_OFFSET_TIME_DIGITIZED = tag(IfdId.TYPE_IFD_EXIF, 0x9012);
    public static final int TAG_FLASH = tag(IfdId.TYPE_IFD_EXIF, 0x9209);
    public static final int TAG_FOCAL_LENGTH = tag(IfdId.TYPE_IFD_EXIF, 0x920A);
    public static final int TAG_MAKER_NOTE = tag(IfdId.TYPE_IFD_EXIF, 0x927C);
    public static final int TAG_WHITE_BALANCE = tag(IfdId.TYPE_IFD_EXIF, 0xA403);
    /**
     * The camera type that dual-camera shots record in their own IFD. It has no standard name,
     * so it is written by no writer here and reads give null unless this object set it.
     */
    public static final int TAG_CAMERATYPE_IFD = tag(IfdId.TYPE_IFD_EXIF, 0xA500);

    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        NAMES.put(TAG_IMAGE_WIDTH, androidx.exifinterface.media.ExifInterface.TAG_IMAGE_WIDTH);
        NAMES.put(TAG_IMAGE_LENGTH, androidx.exifinterface.media.ExifInterface.TAG_IMAGE_LENGTH);
        NAMES.put(TAG_IMAGE_DESCRIPTION, androidx.exifinterface.media.ExifInterface.TAG_IMAGE_DESCRIPTION);
        NAMES.put(TAG_MAKE, androidx.exifinterface.media.ExifInterface.TAG_MAKE);
        NAMES.put(TAG_MODEL, androidx.exifinterface.media.ExifInterface.TAG_MODEL);
        NAMES.put(TAG_ORIENTATION, androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION);
        NAMES.put(TAG_DATE_TIME, androidx.exifinterface.media.ExifInterface.TAG_DATETIME);
        NAMES.put(TAG_EXPOSURE_TIME, androidx.exifinterface.media.ExifInterface.TAG_EXPOSURE_TIME);
        NAMES.put(TAG_F_NUMBER, androidx.exifinterface.media.ExifInterface.TAG_F_NUMBER);
        NAMES.put(TAG_ISO_SPEED_RATINGS, androidx.exifinterface.media.ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY);
        NAMES.put(TAG_DATE_TIME_ORIGINAL, androidx.exifinterface.media.ExifInterface.TAG_DATETIME_ORIGINAL);
        NAMES.put(TAG_DATE_TIME_DIGITIZED, androidx.exifinterface.media.ExifInterface.TAG_DATETIME_DIGITIZED);
        NAMES.put(TAG_OFFSET_TIME, androidx.exifinterface.media.ExifInterface.TAG_OFFSET_TIME);
        NAMES.put(TAG_OFFSET_TIME_ORIGINAL, androidx.exifinterface.media.ExifInterface.TAG_OFFSET_TIME_ORIGINAL);
        NAMES.put(TAG_OFFSET_TIME_DIGITIZED, androidx.exifinterface.media.ExifInterface.TAG_OFFSET_TIME_DIGITIZED);
        NAMES.put(TAG_FLASH, androidx.exifinterface.media.ExifInterface.TAG_FLASH);
        NAMES.put(TAG_FOCAL_LENGTH, androidx.exifinterface.media.ExifInterface.TAG_FOCAL_LENGTH);
        NAMES.put(TAG_MAKER_NOTE, androidx.exifinterface.media.ExifInterface.TAG_MAKER_NOTE);
        NAMES.put(TAG_WHITE_BALANCE, androidx.exifinterface.media.ExifInterface.TAG_WHITE_BALANCE);
        NAMES.put(TAG_CAMERATYPE_IFD, "CameraTypeIfd");
    }

    /** Names of the standard tags that a read copies (the layout tags of the file itself stay). */
    private static List<String> sCopiedNames;

    /**
     * Tag name to value in EXIF text form ("n/d" for rationals; a decimal for the exposure time
     * and f-number, the only form androidx takes for them).
     */
    private final Map<String, String> mTags = new LinkedHashMap<>();
    private byte[] mThumbnail;

    private static int tag(int ifd, int number) {
        return (ifd << 16) | number;
    }

    public ExifInterface() {
    }

    private static synchronized List<String> copiedNames() {
        if (sCopiedNames == null) {
            List<String> names = new ArrayList<>();
            for (Field f : androidx.exifinterface.media.ExifInterface.class.getFields()) {
                String n = f.getName();
                if (n.startsWith("TAG_") && f.getType() == String.class && Modifier.isStatic(f.getModifiers())
                        && !n.contains("THUMBNAIL") && !n.contains("JPEG_INTERCHANGE") && !n.contains("STRIP_")
                        && !n.contains("SUBFILE_TYPE") && !n.contains("PIXEL_") && !n.equals("TAG_IMAGE_WIDTH")
                        && !n.equals("TAG_IMAGE_LENGTH") && !n.startsWith("TAG_RW2_") && !n.startsWith("TAG_ORF_")
                        && !n.startsWith("TAG_XMP") && !n.startsWith("TAG_DNG_")) {
                    try {
                        String name = (String) f.get(null);
                        if (!names.contains(name)) {
                            names.add(name);
                        }
                    } catch (IllegalAccessException ignored) {
                        // public constants are readable
                    }
                }
            }
            sCopiedNames = names;
        }
        return sCopiedNames;
    }

    /** Replaces the tags held with those of the JPEG. */
    public void readExif(byte[] jpeg) throws IOException {
        androidx.exifinterface.media.ExifInterface reader =
                new androidx.exifinterface.media.ExifInterface(new ByteArrayInputStream(jpeg));
        mTags.clear();
        for (String name : copiedNames()) {
            String value = reader.getAttribute(name);
            // an orientation of 0 is the reader's stand-in for "none given"
            if (value != null && !(name.equals(NAMES.get(TAG_ORIENTATION)) && "0".equals(value))) {
                mTags.put(name, value);
            }
        }
        mThumbnail = reader.getThumbnailBytes();
    }

    /** Writes the JPEG to out with the tags held in place of its own. */
    public void writeExif(byte[] jpeg, OutputStream out) throws IOException {
        File file = File.createTempFile("exif", ".jpg");
        try {
            try (FileOutputStream fo = new FileOutputStream(file)) {
                fo.write(jpeg);
            }
            androidx.exifinterface.media.ExifInterface writer =
                    new androidx.exifinterface.media.ExifInterface(file.getAbsolutePath());
            for (Map.Entry<String, String> e : mTags.entrySet()) {
                writer.setAttribute(e.getKey(), e.getValue());
            }
            writer.saveAttributes();
            byte[] written = Files.readAllBytes(file.toPath());
            out.write(mThumbnail != null ? withThumbnail(written, mThumbnail) : written);
        } finally {
            file.delete();
        }
    }

    /**
     * The JPEG with the thumbnail added as IFD1 (a JPEG-compressed thumbnail) at the end of its
     * EXIF segment; unchanged when it has no EXIF segment, already has an IFD1, or the segment
     * would outgrow 64 KB.
     */
    private static byte[] withThumbnail(byte[] jpeg, byte[] thumbnail) {
        int i = 2;
        int app1 = -1;
        while (i + 4 <= jpeg.length && (jpeg[i] & 0xff) == 0xFF) {
            int type = jpeg[i + 1] & 0xff;
            int len = ((jpeg[i + 2] & 0xff) << 8) | (jpeg[i + 3] & 0xff);
            if (type == 0xE1 && i + 10 <= jpeg.length && jpeg[i + 4] == 'E' && jpeg[i + 5] == 'x'
                    && jpeg[i + 6] == 'i' && jpeg[i + 7] == 'f') {
                app1 = i;
                break;
            }
            if (type == 0xDA) {
                break;
            }
            i += 2 + len;
        }
        if (app1 < 0) {
            return jpeg;
        }
        int segEnd = app1 + 2 + (((jpeg[app1 + 2] & 0xff) << 8) | (jpeg[app1 + 3] & 0xff));
        int tiff = app1 + 10;
        ByteBuffer t = ByteBuffer.wrap(jpeg, tiff, segEnd - tiff).slice();
        t.order(jpeg[tiff] == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        int ifd0 = t.getInt(4);
        int nextPos = ifd0 + 2 + 12 * (t.getShort(ifd0) & 0xffff);
        if (t.getInt(nextPos) != 0) {
            return jpeg;
        }
        int ifd1 = (t.capacity() + 1) & ~1;
        int tiffLen = ifd1 + 2 + 3 * 12 + 4 + thumbnail.length;
        if (tiffLen + 8 > 0xFFFF) {
            return jpeg;
        }
        ByteBuffer n = ByteBuffer.allocate(tiffLen).order(t.order());
        n.put(t.duplicate());
        n.putInt(nextPos, ifd1);
        n.position(ifd1);
        n.putShort((short) 3);
        n.putShort((short) 0x0103).putShort((short) 3).putInt(1).putShort((short) 6).putShort((short) 0);
        n.putShort((short) 0x0201).putShort((short) 4).putInt(1).putInt(ifd1 + 2 + 3 * 12 + 4);
        n.putShort((short) 0x0202).putShort((short) 4).putInt(1).putInt(thumbnail.length);
        n.putInt(0);
        n.put(thumbnail);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        result.write(jpeg, 0, app1 + 2);
        result.write((tiffLen + 8) >> 8);
        result.write((tiffLen + 8) & 0xff);
        result.write(jpeg, app1 + 4, 6);
        result.write(n.array(), 0, tiffLen);
        result.write(jpeg, segEnd, jpeg.length - segEnd);
        return result.toByteArray();
    }

    /**
     * A stream that writes the JPEG written to it, with the tags held, to out: each JPEG is
     * written on once it is complete (its last bytes are the end-of-image marker after its image
     * scan), and on flush or close.
     */
    public OutputStream getExifWriterStream(OutputStream out) {
        return new FilterOutputStream(out) {
            private final ByteArrayOutputStream mJpeg = new ByteArrayOutputStream();

            @Override
            public void write(int b) throws IOException {
                mJpeg.write(b);
                writeIfComplete();
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                mJpeg.write(b, off, len);
                writeIfComplete();
            }

            private void writeIfComplete() throws IOException {
                byte[] data = mJpeg.toByteArray();
                int n = data.length;
                if (n > 4 && (data[n - 2] & 0xff) == 0xFF && (data[n - 1] & 0xff) == 0xD9
                        && endsAfterScan(data)) {
                    mJpeg.reset();
                    writeExif(data, out);
                }
            }

            @Override
            public void flush() throws IOException {
                if (mJpeg.size() > 0) {
                    byte[] data = mJpeg.toByteArray();
                    mJpeg.reset();
                    writeExif(data, out);
                }
                out.flush();
            }
        };
    }

    /** Whether the last two bytes lie after the header of the image's first scan. */
    private static boolean endsAfterScan(byte[] data) {
        int i = 2;
        while (i + 4 <= data.length && (data[i] & 0xff) == 0xFF) {
            int len = ((data[i + 2] & 0xff) << 8) | (data[i + 3] & 0xff);
            if ((data[i + 1] & 0xff) == 0xDA) {
                return i + 2 + len <= data.length - 2;
            }
            i += 2 + len;
        }
        return false;
    }

    /** A tag for setTag; null when the id is unknown or the value has no EXIF text form. */
    public ExifTag buildTag(int tagId, Object value) {
        if (!NAMES.containsKey(tagId) || value == null) {
            return null;
        }
        Object v = value;
        if (value instanceof Object[]) {
            Object[] array = (Object[]) value;
            if (array.length == 0 || array[0] == null) {
                return null;
            }
            v = array[0];
        }
        String text;
        if (v instanceof Rational) {
            text = ((Rational) v).getNumerator() + "/" + ((Rational) v).getDenominator();
        } else if (v instanceof Number || v instanceof String) {
            text = v.toString();
        } else {
            return null;
        }
        return new ExifTag(tagId, text);
    }

    public void setTag(ExifTag tag) {
        if (tag != null) {
            mTags.put(NAMES.get(tag.getTagId()), tag.getValue());
        }
    }

    /** The tag's value as a number; null when it is not held or not a number. */
    public Integer getTagIntValue(int tagId) {
        String value = mTags.get(NAMES.get(tagId));
        if (value == null) {
            return null;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void setCompressedThumbnail(byte[] thumbnail) {
        mThumbnail = thumbnail;
    }

    public void setCompressedThumbnail(Bitmap thumbnail) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
            mThumbnail = out.toByteArray();
        }
    }

    public void removeCompressedThumbnail() {
        mThumbnail = null;
    }

    public void addOrientationTag(int orientation) {
        addOrientationTag(orientation, false);
    }

    /** Rotation in degrees, clockwise; a mirrored image is flipped left to right before turning. */
    public void addOrientationTag(int orientation, boolean mirror) {
        int index = ((orientation % 360 + 360) % 360) / 90;
        int value = mirror ? new int[]{2, 7, 4, 5}[index] : getOrientationValueForRotation(orientation);
        mTags.put(NAMES.get(TAG_ORIENTATION), String.valueOf(value));
    }

    public static short getOrientationValueForRotation(int degrees) {
        switch (((degrees % 360) + 360) % 360 / 90) {
            case 1:
                return 6;
            case 2:
                return 3;
            case 3:
                return 8;
            default:
                return 1;
        }
    }

    public void addGpsTags(double latitude, double longitude) {
        mTags.put(androidx.exifinterface.media.ExifInterface.TAG_GPS_LATITUDE, toDms(latitude));
        mTags.put(androidx.exifinterface.media.ExifInterface.TAG_GPS_LATITUDE_REF, latitude >= 0 ? "N" : "S");
        mTags.put(androidx.exifinterface.media.ExifInterface.TAG_GPS_LONGITUDE, toDms(longitude));
        mTags.put(androidx.exifinterface.media.ExifInterface.TAG_GPS_LONGITUDE_REF, longitude >= 0 ? "E" : "W");
    }

    private static String toDms(double coordinate) {
        double c = Math.abs(coordinate);
        int degrees = (int) c;
        c = (c - degrees) * 60;
        int minutes = (int) c;
        long seconds = Math.round((c - minutes) * 60 * 10000);
        return degrees + "/1," + minutes + "/1," + seconds + "/10000";
    }

    /** Local date and time of the moment in the zone, "yyyy:MM:dd HH:mm:ss". */
    public void addDateTimeStampTag(int tagId, long timestamp, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        format.setTimeZone(timeZone);
        put(tagId, format.format(timestamp));
    }

    /** The zone's offset from UTC at the moment, "+HH:MM". */
    public void addDateTimeOffsetTag(int tagId, long timestamp, TimeZone timeZone) {
        int minutes = timeZone.getOffset(timestamp) / 60000;
        put(tagId, String.format(Locale.US, "%c%02d:%02d", minutes < 0 ? '-' : '+', Math.abs(minutes) / 60, Math.abs(minutes) % 60));
    }

    private void put(int tagId, String value) {
        String name = NAMES.get(tagId);
        if (name != null) {
            mTags.put(name, value);
        }
    }

    public void addMakeAndModelTag() {
        put(TAG_MAKE, Build.MANUFACTURER);
        put(TAG_MODEL, Build.MODEL);
    }

    public void addImageWidthTag(int width) {
        put(TAG_IMAGE_WIDTH, String.valueOf(width));
    }

    public void addImageHeightTag(int height) {
        put(TAG_IMAGE_LENGTH, String.valueOf(height));
    }

    public void addDescriptionTag(String description) {
        put(TAG_IMAGE_DESCRIPTION, description);
    }

    /** Flash fired or not (EXIF flash values 1 and 0). */
    public void addFlashTag(boolean fired) {
        put(TAG_FLASH, fired ? "1" : "0");
    }

    public void addFocalLength(Rational focalLength) {
        put(TAG_FOCAL_LENGTH, focalLength.getNumerator() + "/" + focalLength.getDenominator());
    }

    public void addAperture(Rational aperture) {
        put(TAG_F_NUMBER, String.valueOf(aperture.toDouble()));
    }

    public void addExposureTime(Rational exposureTime) {
        put(TAG_EXPOSURE_TIME, String.valueOf(exposureTime.toDouble()));
    }

    /** Camera2 white-balance mode: AUTO (1) is EXIF auto (0), every other mode manual (1). */
    public void addWhiteBalanceMode(int awbMode) {
        put(TAG_WHITE_BALANCE, awbMode == 1 ? "0" : "1");
    }

    public void addISO(int iso) {
        put(TAG_ISO_SPEED_RATINGS, String.valueOf(iso));
    }

    public void addMakerNote(String makerNote) {
        put(TAG_MAKER_NOTE, makerNote);
    }
}

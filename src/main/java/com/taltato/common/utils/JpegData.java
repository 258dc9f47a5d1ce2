/*
 * Wraps an encoded JPEG with its timestamp and size, and rewrites JPEG bytes with new EXIF
 * metadata taken from a camera2 CaptureResult, a location, an orientation and text. Every static
 * addExifMessage overload fills in defaults and forwards until it reaches the twelve-argument
 * version. That version reads any existing EXIF, embeds a downscaled thumbnail, adds tags and
 * writes a new byte array. The instance overloads run the same chain on the held bytes, replace
 * them with the result and return this so calls can be chained. When writing fails, the unchanged
 * input comes back, so the result is null only when the input was null.
 */
package com.taltato.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CaptureResult;
import android.location.Location;

import com.bravimex.utils.exif.Exif;
import com.bravimex.utils.exif.ExifInterface;
import com.bravimex.utils.exif.Rational;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.TimeZone;

public class JpegData {

    private static final String TAG = "JpegData";
    long timestamp;
    byte[] bytes;
    int width;
    int height;

    private boolean mUltraHdr = false;

    private int mOverrideIso;
    private long mOverrideShutterSpeed;

    public JpegData(byte[] bytes, long timestamp, int width, int height) {
        this.bytes = bytes;
        this.timestamp = timestamp;
        this.width = width;
        this.height = height;
    }

    /**
     * Leaves timestamp at 0 until setTimestamp is called.
     */
    public JpegData(byte[] bytes, int width, int height) {
        this.bytes = bytes;
        this.width = width;
        this.height = height;
    }

    /**
     * Through the seven-argument overload this reaches the full method with no mirror, no
     * description, no ISO or shutter override, no raw size and no maker note.
     */
    public static byte[] addExifMessage(
            byte[] bytes, long timestamp, int orientation, Location location, CaptureResult result) {
        return JpegData.addExifMessage(bytes, timestamp, orientation, false, location, result, null);
    }

    /**
     * The description argument does not reach the description tag. The seven-argument overload
     * passes it on as the last string, which the full method writes as the maker note (ev), while
     * the description tag receives null.
     */
    public static byte[] addExifMessage(byte[] bytes, long timestamp, int orientation,
                                        Location location, CaptureResult result,String description) {
        return JpegData.addExifMessage(bytes, timestamp, orientation, false, location, result, description);
    }

    /**
     * Uses the same mapping: description ends up as the maker-note string, and overrideIso is
     * kept. Raw size and the shutter override are 0.
     */
    public static byte[] addExifMessage(byte[] bytes, long timestamp, int orientation, Location location, CaptureResult result, int overrideIso, String description) {
        return JpegData.addExifMessage(bytes, timestamp, orientation, false,
                null, location, result, overrideIso,description);
    }

    public static byte[] addExifMessage(
            byte[] bytes, long timestamp, int orientation, boolean isMirror, Location location,
            CaptureResult result,String description) {
        return JpegData.addExifMessage(bytes, timestamp, orientation, isMirror, null,
                location, result, description);
    }

    /**
     * Forwards an overrideIso of 0, which the full method treats as no override, so ISO falls back
     * to the sensor sensitivity.
     */
    public static byte[] addExifMessage(byte[] bytes, long timestamp, int orientation, boolean isMirror, String description, Location location, CaptureResult result, String lightValueDescription) {
        return JpegData.addExifMessage(bytes, timestamp, orientation, isMirror, description, location, result, 0,lightValueDescription);
    }

    /**
     * Passing 0 for rawWidth and rawHeight skips the size tags. Passing 0 for overrideShutterSpeed
     * makes the exposure come from the capture result.
     */
    public static byte[] addExifMessage(byte[] bytes, long timestamp, int orientation, boolean isMirror, String description, Location location,  CaptureResult result, int overrideIso,String lightValueDescription) {
        return JpegData.addExifMessage(bytes, timestamp, 0, 0, orientation, isMirror, description, location, result, overrideIso, 0, lightValueDescription);
    }

    /**
     * The first pass decodes bounds only. The second decodes at 1/32 scale when the source is
     * wider than 6000 pixels, else at 1/16, then scales so the shorter side becomes 256 with the
     * ratio kept. Example: 4096x3072 decodes to 256x192; width exceeds height, so width =
     * 256*256/192 = 341, giving 341x256. Any exception, including a null decode of unreadable
     * data, yields null, and the caller then skips the thumbnail.
     */
    private static Bitmap getThumbnailBitmap(byte[] mJpegImageData) {
        Bitmap bitmap;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(mJpegImageData, 0, mJpegImageData.length, options);
            // Calculate the inSampleSize to use.
            LogUtil.d(TAG,"options.outWidth: " + options.outWidth);
            options.inJustDecodeBounds = false;
            if(options.outWidth > 6000) {
                options.inSampleSize = 32;//1/32
            } else {
                options.inSampleSize = 16;//1/16
            }
            // Decode the bitmap with inSampleSize set.
            Bitmap decodedBitmap = BitmapFactory.decodeByteArray(mJpegImageData, 0, mJpegImageData.length, options);
            // Get bitmap dimension.
            int originalWidth = decodedBitmap.getWidth();
            int originalHeight = decodedBitmap.getHeight();
            LogUtil.d(TAG,"originalWidth: " + originalWidth + " originalHeight: " + originalHeight);
            int calculateWidth = originalWidth;
            int calculateHeight = originalHeight;
            int thumbnailSize = 256;
            // Calculate the size corresponding to the thumbnail ratio.
            if (originalWidth > originalHeight) {
                calculateWidth = thumbnailSize * originalWidth / originalHeight;
                calculateHeight = thumbnailSize;
            } else {
                calculateHeight = thumbnailSize * originalHeight / originalWidth;
                calculateWidth = thumbnailSize;
            }
            // Reset bitmap dimension.
            bitmap = Bitmap.createScaledBitmap(decodedBitmap, calculateWidth, calculateHeight, true);
            decodedBitmap.recycle();
        } catch (Exception e) {
            bitmap = null;
            LogUtil.e(TAG,"e: " + e.getMessage());
        }
        return bitmap;
    }

    /**
     * Zero or null arguments switch their step off. rawWidth and rawHeight must both be positive
     * to write size tags. overrideIso and overrideShutterSpeed at 0 fall back to the capture
     * result. A null or empty description or ev adds no tag. A null result skips the flash, lens,
     * white-balance, exposure and ISO tags.
     */
    public static byte[] addExifMessage(byte[] bytes, long timestamp, int rawWidth, int rawHeight,
                                        int orientation, boolean isMirror, String description,
                                        Location location, CaptureResult result,
                                        int overrideIso, long overrideShutterSpeed, String ev) {
        LogUtil.i(TAG, "addExifMessage: " + timestamp);
        if (bytes == null) {
            LogUtil.e(TAG, "[addExifMessage], jpeg data is null");
            return null;
        }
        ExifInterface exif = new ExifInterface();
        //Read the original EXIF information.
        try {
            // A read failure is only logged, and tagging and writing still go ahead.
            exif.readExif(bytes);
        } catch (java.io.IOException e) {
            LogUtil.e(TAG, "readExif error :" + e.getMessage());
        }
        //Get bitmap object from jpeg data.
        CameraPerformanceTestFile.BeginTrace("getThumbnailBitmap");
        Bitmap mThumbBitmap = getThumbnailBitmap(bytes);
        //Add thumb for exif.
        if (mThumbBitmap != null) {
            exif.setCompressedThumbnail(mThumbBitmap);
            // Recycled straight after setCompressedThumbnail, so the embedding must be done with
            // the bitmap by the time that call returns.
            mThumbBitmap.recycle();
        }
        CameraPerformanceTestFile.endTrace("getThumbnailBitmap");
        exif.addMakeAndModelTag();
        if (rawWidth > 0 && rawHeight > 0) {
            exif.addImageWidthTag(rawWidth);
            exif.addImageHeightTag(rawHeight);
        }
        // A negative orientation is skipped unless mirroring is requested. In that case the tag is
        // written with the given value plus the mirror flag.
        if (orientation >= 0 || isMirror) {
            exif.addOrientationTag(orientation, isMirror);
        }
        // All six date and offset tags use the same timestamp and the device's default time zone,
        // so the stamped times and offsets agree.
        TimeZone timezone = TimeZone.getDefault();
        exif.addDateTimeStampTag(ExifInterface.TAG_DATE_TIME_ORIGINAL, timestamp, timezone);
        exif.addDateTimeStampTag(ExifInterface.TAG_DATE_TIME, timestamp, timezone);
        exif.addDateTimeStampTag(ExifInterface.TAG_DATE_TIME_DIGITIZED, timestamp, timezone);

        exif.addDateTimeOffsetTag(ExifInterface.TAG_OFFSET_TIME, timestamp, timezone);
        exif.addDateTimeOffsetTag(ExifInterface.TAG_OFFSET_TIME_ORIGINAL, timestamp, timezone);
        exif.addDateTimeOffsetTag(ExifInterface.TAG_OFFSET_TIME_DIGITIZED, timestamp, timezone);

        if (location != null) {
            exif.addGpsTags(location.getLatitude(), location.getLongitude());
        }
        if (description != null && !"".equals(description)) {
            exif.addDescriptionTag(description);
        }
        if (result != null) {
            Integer flashState = result.get(CaptureResult.FLASH_MODE);
            if (flashState != null) {
                // Any flash mode other than off is recorded as fired.
                exif.addFlashTag(flashState != CaptureResult.FLASH_MODE_OFF);
            }
            Float focalLength = result.get(CaptureResult.LENS_FOCAL_LENGTH);
            if (focalLength != null) {
                // Focal length and aperture become rationals over 100, truncated to two decimals:
                // 4.389 gives 438/100.
                exif.addFocalLength(new Rational((int) (focalLength * 100), 100));
            }
            Integer awbMode = result.get(CaptureResult.CONTROL_AWB_MODE);
            if (awbMode != null) {
                exif.addWhiteBalanceMode(awbMode);
            }
            Float aperture = result.get(CaptureResult.LENS_APERTURE);
            if (aperture != null) {
                exif.addAperture(new Rational((int) (aperture * 100), 100));
            }
            int exposureTimeUs = 0;
            // The override is divided by 1000 just like the sensor value. Math.toIntExact throws
            // ArithmeticException if the result exceeds the int range.
            if (overrideShutterSpeed != 0) {
                LogUtil.i(TAG, "addExifMessage: overrideSS=" + overrideShutterSpeed);
                exposureTimeUs = Math.toIntExact(overrideShutterSpeed / 1000);
            } else {
                exposureTimeUs = getExposureTimeUs(result);
            }
            // Values of zero or less write no exposure tag, including the -1 returned for a
            // missing sensor value. Example: 33,333,333 ns becomes 33333 us, stored as
            // 33333/1000000.
            if (exposureTimeUs > 0) {
                exif.addExposureTime(new Rational(exposureTimeUs, 1000000));
            }
            if (overrideIso != 0) {
                LogUtil.i(TAG, "addExifMessage: overrideIso=" + overrideIso);
                exif.addISO(overrideIso);
            } else {
                Integer isoBoost = result.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);
                //Calculate ISO value
                Integer sensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
                if (sensitivity != null) {
                    // The boost is a percentage: sensitivity 400 with boost 150 gives 400*150/100
                    // = 600. Without a boost the plain sensitivity is used, and without a
                    // sensitivity no ISO tag is written.
                    exif.addISO(isoBoost != null ? (sensitivity * isoBoost / 100) : sensitivity);
                }
            }
        } else {
            LogUtil.e(TAG, "[addExifMessage], result is null...");
        }

        if (ev != null && !"".equals(ev)) {
            exif.addMakerNote(ev);
            LogUtil.i(TAG, "addExifMessage: " + ev);
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            //Write new EXIF information with jpeg data.
            exif.writeExif(bytes, outputStream);
        } catch (java.io.IOException e) {
            LogUtil.e(TAG, "[addExifMessage], Could not write EXIF", e);
            // Handing back the input keeps the image usable, just without the new metadata.
            return bytes;
        }
        return outputStream.toByteArray();
    }
    /**
     * Writes only an orientation tag onto the EXIF parsed from the input and re-encodes. Like the
     * full method, it returns the untouched input when writing fails.
     */
    public static byte[] addOrientationExif(byte[] bytes,int orientation) {
        ExifInterface exif = Exif.getExif(bytes);
        exif.addOrientationTag(orientation);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            //Write new EXIF information with jpeg data.
            exif.writeExif(bytes, outputStream);
        } catch (IOException e) {
            LogUtil.e("JpegData", "[addExifMessage], Could not write EXIF", e);
            return bytes;
        }
        return outputStream.toByteArray();
    }
    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "JpegData@{" +
                "width: " + width +
                ", height: " + height +
                ", bytes length: " + (bytes == null ? "" : bytes.length) +
                ", timestamp = " + timestamp +
                '}';
    }

    /**
     * Each instance form replaces the held bytes with the tagged copy. A null held array stays
     * null, because the static chain returns null for it.
     */
    public JpegData addExifMessage(long timestamp, int orientation, Location location, CaptureResult result) {
        bytes = addExifMessage(bytes, timestamp, orientation, location, result);
        return this;
    }

    public JpegData addExifMessage(long timestamp, int orientation, boolean isMirror, Location location, CaptureResult result, String description) {
        bytes = addExifMessage(bytes, timestamp, orientation, isMirror, location, result, description);
        return this;
    }

    public JpegData addExifMessage(long timestamp, int orientation, boolean isMirror, Location location, String description, CaptureResult result, String lightValueDescription) {
        bytes = addExifMessage(bytes, timestamp, orientation, isMirror, description, location, result, lightValueDescription);
        return this;
    }

    /**
     * The only instance form that calls the full method directly, so it is the only one able to
     * write raw size tags. It passes a null description and applies no ISO or shutter override.
     */
    public JpegData addExifMessage(long timestamp, int rawWidth, int rawHeight, int orientation, boolean isMirror, Location location, CaptureResult result, String ev) {
        bytes = addExifMessage(bytes, timestamp, rawWidth, rawHeight, orientation, isMirror, null, location, result, 0, 0, ev);
        return this;
    }

    /**
     * Passes a null description, so lightValueDescription becomes the maker note.
     */
    public JpegData addExifMessage(long timestamp, int orientation, boolean isMirror, Location location, CaptureResult result, int overrideIso, String lightValueDescription) {
        bytes = addExifMessage(bytes, timestamp, orientation, isMirror, null, location, result, overrideIso, lightValueDescription);
        return this;
    }

    public void setUltraHdrOrSnapShut(boolean isUhEnabled) {
        mUltraHdr = isUhEnabled;
    }

    public boolean isUltraHdrOrSnapShut(){
        return mUltraHdr;
    }

    public void setOverrideIso(int iso) {
        mOverrideIso = iso;
    }

    public int getOverrideIso() {
        return mOverrideIso;
    }

    /**
     * Converts nanoseconds to microseconds by integer division and drops the remainder. A missing
     * key returns -1, which the caller treats as no tag. The result must fit in an int, about 2147
     * seconds, or toIntExact throws.
     */
    public static int getExposureTimeUs(CaptureResult result) {
        Long exposureTimeNs = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        if (exposureTimeNs == null) {
            return -1;
        }
        return Math.toIntExact(exposureTimeNs / 1000);
    }
}

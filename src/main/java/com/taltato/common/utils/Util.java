/*
 * Static helpers for a camera app, covering bitmap rotation and downsampled decoding, orientation
 * and coordinate math, media broadcasts, EXIF writing, GL error checks, focal-length conversion
 * and device queries through system services, reflection and /proc files. Most methods are
 * independent, but some share static state: sLocation is a scratch array reused by pointInView and
 * getRelativeLocation, sTotalMem is filled by calculateDeviceTotalMemory and read by
 * isLowTotalMem, sCpuName caches getCpuName for getHardwarePlatform, and isFullScreen is set by
 * checkWindowingMode and read by isFullScreen(). Calls that read cached state only reflect it
 * after the filling call has run. Several methods chain internally: makeBitmap uses
 * computeSampleSize, and the shorter writeSomeInfoToExif overloads forward to the six-argument
 * one.
 */
package com.taltato.common.utils;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.icu.text.NumberFormat;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import com.bravimex.utils.exif.Exif;
import com.bravimex.utils.exif.ExifInterface;
import com.taltato.common.preference.DefaultPreferenceUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Collection of utility functions used in this package.
 */
public class Util {
    /**
     * Log tag used by every LogUtil call in this class except one debug line in saveYUV2Bitmap.
     */
    private static final String TAG = "Util";
    /**
     * Milliseconds in one second; millisecondToTimeString divides and multiplies by it to split a
     * duration.
     */
    public static final long ONE_SECOND = 1000;
    /**
     * Extra degrees added to the 45-degree switching distance in roundOrientation, so the device
     * must turn at least 50 degrees away from the last rounded orientation before a new one is
     * reported.
     */
    public static final int ORIENTATION_HYSTERESIS = 5;

    /**
     * Value that checkWindowingMode compares against the reflected windowing mode to decide
     * whether the window is full screen.
     */
    private static final int WINDOWING_MODE_FULL_SCREEN = 1;
    /**
     * Shared full-screen flag: written by checkWindowingMode and setIsFullScreenToDefault, read by
     * isFullScreen(); it starts true and falls back to true whenever the reflection fails.
     */
    private static Boolean isFullScreen = true;
    /**
     * Diagonal in millimetres of a 36 x 24 mm film frame, the numerator of the crop factor in the
     * 35mm focal-length conversions.
     */
    public static final float filmDiagonal = 43.27f;
    /**
     * Lower bound for the sensor diagonal so the crop-factor division never divides by zero when
     * the sensor size is reported as 0 x 0.
     */
    public static final float minSensorDiagonal = 0.01f;

    public static final String TRUE = "true";
    public static final String FALSE = "false";

    public static final String FOCUS_MODE_CONTINUOUS_PICTURE = "continuous-picture";

    public static final String EXTRAS_CAMERA_FLAG_WIDGET = "android.intent.extras.CAMERA_FLAG_WIDGET";
    public static final String EXTRAS_CAMERA_ACTION_MODE = "android.intent.extras.CAMERA_ACTION_MODE";

    public static final String EXTRAS_CAMERA_EV_VALUE = "android.intent.extras.CAMERA_EV_VALUE";
    public static final String EXTRAS_CAMERA_RETOUCHING = "android.intent.extras.CAMERA_RETOUCHING";

    public static final String EXTRAS_CAMERA_BOKEH = "android.intent.extras.CAMERA_BOKEH";
    public static final String EXTRAS_CAMERA_HDR = "android.intent.extras.CAMERA_HDR";
    public static final String EXTRAS_CAMERA_RAW = "android.intent.extras.CAMERA_RAW";
    public static final String EXTRAS_CAMERA_TIMER = "android.intent.extras.CAMERA_TIMER";
    public static final String EXTRAS_CAMERA_SPEED = "android.intent.extras.CAMERA_SPEED";
    public static final String EXTRAS_CAMERA_WATERMARK = "android.intent.extras.CAMERA_WATERMARK";
    public static final String EXTRAS_CAMERA_FACING = "android.intent.extras.CAMERA_FACING";
    public static final String EXTRAS_CAMERA_MOTION_PHOTO = "android.intent.extras.CAMERA_MOTION_PHOTO";

    public  static final String EXTRAS_CAMERA_RES_FPS = "android.intent.extras.CAMERA_RES_FPS";
    public  static final String EXTRAS_CAMERA_RATIO = "android.intent.extras.CAMERA_RATIO";
    public  static final String EXTRAS_CAMERA_RATIO_ENTRY = "android.intent.extras.CAMERA_RATIO_ENTRY";
    public  static final String EXTRAS_CAMERA_FILTER = "android.intent.extras.CAMERA_FILTER";
    public  static final String EXTRAS_CAMERA_FLASH = "android.intent.extras.CAMERA_FLASH";
    public  static final String EXTRA_CAMERA_COLOR_MODE = "android.intent.extras.CAMERA_COLOR_MODE";

    public  static final String EXTRAS_CAMERA_FOCALLENGTH_VALUE = "android.intent.extras.CAMERA_FOCALLENGTH_VALUE";
    public  static final String EXTRAS_CAMERA_RAW_VALUE = "android.intent.extras.CAMERA_RAW_VALUE";
    public  static final String EXTRAS_CAMERA_QUALITY = "android.intent.extras.CAMERA_QUALITY";
    public  static final String EXTRAS_CAMERA_QUALITY_VALUE = "android.intent.extras.CAMERA_QUALITY_VALUE";
    public  static final String EXTRAS_CAMERA_MAIN_MODE = "android.intent.extras.CAMERA_MAIN_MODE";
    public  static final String EXTRAS_CAMERA_SUB_MODE = "android.intent.extras.CAMERA_SUB_MODE";
    public  static final String REVIEW_ACTION = "com.android.camera.action.REVIEW";
    public static final int FILTER_VIDEO_START = 10;
    public static final int FILTER_VIDEO_STOP = 11;
    public static final int FILTER_VIDEO_PAUSE = 12;
    public static final int FILTER_VIDEO_RESUME = 13;
    public static final String ACTION_NEW_PICTURE = "android.hardware.action.NEW_PICTURE";
    public static final String ACTION_NEW_VIDEO = "android.hardware.action.NEW_VIDEO";

    public static final String ACTION_SHORTCUT_CAMERA = "android.media.action.SHORTCUT_CAMERA";
    public static final String ACTION_SHORTCUT_CAMERA_SECURE = "android.media.action.SHORTCUT_CAMERA_SECURE";
    public static final String EXTRA_CAMERA_OPEN_IN_VIDEO_MODE =
            "com.google.assistant.extra.OPEN_IN_VIDEO_MODE";

    /**
     * Format string with one %s placeholder for a focal-length value followed by MM, the same
     * pattern formatFocalLength builds inline.
     */
    public static final String EXIF_FOCAL_LENGTH_35MM = "%sMM";
    public static final String INDICATOR_FOCAL_LENGTH_35MM = "%s\nmm";

    /**
     * Total device memory in MB cached by calculateDeviceTotalMemory; -1 means it has not been
     * computed yet, which makes isLowTotalMem return false.
     */
    private static int sTotalMem = -1;
    /**
     * Cached CPU name; null means getCpuName has not looked it up yet in this process.
     */
    private static String sCpuName;
    /**
     * Scratch array reused by pointInView and getRelativeLocation to receive window coordinates;
     * concurrent calls from different threads would overwrite each other's values.
     */
    private static int[] sLocation = new int[2];

    public static boolean isUriFromCts(Uri uri) {
        return uri != null && uri.toString().contains("content://android.provider.cts");
    }


    /**
     * Treats both silent and vibrate ringer modes as silent, so only the normal ringer mode
     * returns false.
     */
    public static boolean isInSilentMode(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int mode = audioManager.getRingerMode();
        LogUtil.d(TAG, "[isInSilentMode]: ringerMode=" + mode);
        return AudioManager.RINGER_MODE_SILENT == mode || AudioManager.RINGER_MODE_VIBRATE == mode;
    }

    /**
     * Scans only services registered with spoken feedback and returns true on the first whose id
     * contains TalkBackService; if accessibility is disabled or the manager is missing it returns
     * false without scanning.
     */
    public static boolean isTalkBackOn(Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (manager != null && manager.isEnabled()) {
            List<AccessibilityServiceInfo> enabledList = manager
                    .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
            for (AccessibilityServiceInfo service : enabledList) {
                LogUtil.i(TAG, "isTalkBackOn: find a FEEDBACK_SPOKEN accessibility service =" + service.getId());
                if (service.getId().contains("TalkBackService")) {
                    return true;
                }
            }
        } else {
            LogUtil.i(TAG, "isTalkBackOn: no enable accessibility service");
        }
        return false;
    }

    /**
     * Judging by the "config_showNavigationBar" and "qemu.hw.mainkeys"
     * parameter, decide if this device has navigation bar.
     */
    private static boolean checkDeviceHasNavigationBar(Context context) {
        boolean hasNavigationBar = false;
        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        // The qemu.hw.mainkeys system property, read through reflection on the hidden
        // SystemProperties class, overrides the resource value: 1 forces no navigation bar, 0
        // forces one, any other value keeps the resource result; reflection failures also keep it.
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasNavigationBar;
    }

    /**
     * A null supported list means nothing is supported, so the answer is false rather than an
     * exception.
     */
    public static boolean isSupported(String value, List<String> supported) {
        return supported == null ? false : supported.contains(value);
    }

    /**
     * Plain rotation without mirroring; the input bitmap is recycled if a new one is produced, as
     * in rotateAndMirror.
     */
    public static Bitmap rotate(Bitmap bitmap, int degree) {
        return rotateAndMirror(bitmap, degree, false);
    }

    /**
     * Builds one Matrix from a mirror flip and a rotation and applies it in a single createBitmap
     * call. When no work is needed (0 degrees and no mirror, or a null bitmap) the input is
     * returned untouched. When a new bitmap is made the input is recycled, so callers must only
     * use the returned bitmap. If memory runs out the original bitmap is returned unchanged.
     */
    public static Bitmap rotateAndMirror(Bitmap b, int degrees, boolean mirror) {
        if ((degrees != 0 || mirror) && b != null) {
            Matrix m = new Matrix();
            // Mirror first.
            if (mirror) {
                m.postScale(-1, 1); // Left right flip.
                // Normalises the angle into [0, 360) only on the mirror path, e.g. -90 becomes
                // 270; with mirror set, any angle that is not a multiple of 90 after normalising
                // throws IllegalArgumentException.
                degrees = (degrees + 360) % 360;
                if (degrees == 0 || degrees == 180) {
                    // The left-right flip maps x to -x, putting the image in negative x;
                    // translating by the width (or by the height when a quarter turn will follow)
                    // moves it back before the rotation about the centre.
                    m.postTranslate((float) b.getWidth(), 0);
                } else if (degrees == 90 || degrees == 270) {
                    m.postTranslate((float) b.getHeight(), 0);
                } else {
                    throw new IllegalArgumentException("Invalid degrees=" + degrees);
                }
            }
            // Without mirror the angle is used as given, so negative or non-right angles are
            // passed straight to postRotate.
            if (degrees != 0) {
                m.postRotate(degrees, b.getWidth() / 2f, b.getHeight() / 2f);
                if (mirror && (degrees == 90 || degrees == 270)) {
                    // If rotate by 90 or 270 degree, the result will
                    // also be reflected when mirror. Here to correct it.
                    m.postRotate(180, b.getWidth() / 2f, b.getHeight() / 2f);
                }
            }
            try {
                // The filter flag enables bilinear filtering, which matters when the matrix is not
                // a pure right-angle turn.
                Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
                if (b != b2) {
                    b.recycle();
                    b = b2;
                }
            } catch (OutOfMemoryError ex) {
                // We have no memory to rotate. Return the original bitmap.
            }
        }
        return b;
    }

    /**
     * Converts the raw sample factor into one suited to BitmapFactory: values up to 8 are rounded
     * up to a power of two, larger ones up to a multiple of 8. Example: initial 3 becomes 4,
     * initial 11 becomes (11 + 7) / 8 * 8 = 16.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
        int roundedSize;
        if (initialSize <= 8) {
            // Round up to the next power of 2.
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            // Integer division truncates, so adding 7 first rounds up: 16 stays 16, 17 becomes 24.
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }

    /**
     * A negative minSideLength or maxNumOfPixels disables that limit. lowerBound is the smallest
     * factor that keeps the pixel count within maxNumOfPixels; upperBound is the largest that
     * keeps both sides at least minSideLength. Example: 4000 x 3000 with maxNumOfPixels 1,000,000
     * gives ceil(sqrt(12)) = 4, upperBound 128 since minSideLength is -1, so the result is 4.
     */
    private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        int lowerBound = (maxNumOfPixels < 0) ? 1 : (int) Math.ceil((double) Math.sqrt(w * h / (double) maxNumOfPixels));
        int upperBound = (minSideLength < 0) ? 128
                : (int) Math.min(Math.floor(w / (double) minSideLength), Math.floor(h / (double) minSideLength));
        // If the two limits cannot both be met, the pixel limit wins, because the larger factor is
        // returned.
        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }
        if ((maxNumOfPixels < 0) && (minSideLength < 0)) {
            return 1;
        } else if (minSideLength < 0) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    /**
     * Decodes in two passes: the first only reads bounds, the second decodes with a sample size
     * chosen from the pixel cap alone (minSideLength is passed as -1). A negative cap therefore
     * decodes at full size. jpegData must be non-null; undecodable data or an out-of-memory error
     * returns null.
     */
    public static Bitmap makeBitmap(byte[] jpegData, int maxNumOfPixels) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeByteArray allocates no pixels and only fills
            // outWidth and outHeight, which the -1 checks below rely on to detect data that cannot
            // be decoded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
            if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                return null;
            }
            options.inSampleSize = computeSampleSize(options, -1, maxNumOfPixels);
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
        } catch (OutOfMemoryError ex) {
            LogUtil.e(TAG, "Got oom exception ", ex);
            return null;
        }
    }

    /**
     * Swallows every Throwable from close, including Errors, so cleanup code in finally blocks
     * never throws; a null argument is ignored.
     */
    public static void closeSilently(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Throwable t) {
        }
    }

    public static void Assert(boolean cond) {
        if (!cond) {
            throw new AssertionError();
        }
    }

    // Throws AssertionError if the input is false.
    public static void assertError(boolean cond) {
        if (!cond) {
            throw new AssertionError();
        }
    }

    // Throws NullPointerException if the input is null.
    public static <T> T checkNotNull(T object) {
        if (object == null) {
            throw new NullPointerException();
        }
        return object;
    }

    // Returns true if two input Object are both null or equal
    // to each other.
    public static boolean equals(Object a, Object b) {
        // The identity check covers both arguments being null; otherwise a null first argument
        // gives false and a non-null one defers to its equals.
        return (a == b) || (a == null ? false : a.equals(b));
    }

    /**
     * Returns the largest power of two not above n, e.g. 12 gives 8 and 8 gives 8; zero or
     * negative input throws IllegalArgumentException.
     */
    public static int prevPowerOf2(int n) {
        if (n <= 0) {
            throw new IllegalArgumentException();
        }
        return Integer.highestOneBit(n);
    }

    /**
     * Maps the Surface.ROTATION_ constants to degrees; any other value falls through to 0.
     */
    public static int getDisplayRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0: return 0;
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
        }
        return 0;
    }

    /**
     * Returns the orientation for this camera.
     *
     * @param deviceOrientationDegrees the device orientation in degrees.
     * @return The display orientation in degrees.
     */
    public static int getDisplayOrientation(int deviceOrientationDegrees, CameraCharacteristics
            characteristics) {
        if (characteristics == null) {
            LogUtil.e(TAG, "[getDisplayOrientation] characteristics is null");
            return 0;
        }
        int displayOrientation = 0;

        // An unknown device orientation returns 0 without reading the characteristics. Both
        // characteristic values are unboxed, so they must be present.
        if (deviceOrientationDegrees != OrientationEventListener.ORIENTATION_UNKNOWN) {
            int facingInt = characteristics.get(CameraCharacteristics.LENS_FACING);
            int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            if (facingInt == CameraMetadata.LENS_FACING_FRONT) {
                // The front lens is mirrored, so sensor and device angles are added and the sum is
                // negated modulo 360. Example: sensor 270 and device 90 give (360 % 360) = 0, then
                // (360 - 0) % 360 = 0.
                displayOrientation = (sensorOrientation + deviceOrientationDegrees) % 360;
                displayOrientation = (360 - displayOrientation)%360;
            } else {  // back-facing
                // For other lenses the device angle is subtracted; adding 360 keeps the value
                // non-negative. Example: sensor 90 and device 270 give (90 - 270 + 360) % 360 =
                // 180.
                displayOrientation = (sensorOrientation - deviceOrientationDegrees + 360) % 360;
            }
        } else {
            LogUtil.w(TAG, "[getDisplayOrientation] unknown  degrees");
        }
        return displayOrientation;
    }

    // Rounds the orientation so the returned value is in {0, 90, 180, or 270}.
    // OrientationEventListener gives an orientation in [0, 359]. The tricky
    // part of this method to avoid the jitter when the orientation is near 0/360.
    public static int roundOrientation(int orientation, int orientationHistory) {
        boolean changeOrientation = false;
        if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
            changeOrientation = true;
        } else {
            // Distance is measured around the circle, so 350 and 10 are 20 degrees apart, not 340;
            // a change needs at least 45 + ORIENTATION_HYSTERESIS = 50 degrees.
            int dist = Math.abs(orientation - orientationHistory);
            dist = Math.min(dist, 360 - dist);
            changeOrientation = (dist >= 45 + ORIENTATION_HYSTERESIS);
        }
        if (changeOrientation) {
            // Rounds to the nearest multiple of 90 and wraps 360 to 0. Example: history 0 and
            // orientation 55 give distance 55, so (55 + 45) / 90 * 90 = 90; orientation 40 keeps
            // 0; with unknown history, 320 gives 365 / 90 * 90 = 360, then 0.
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return orientationHistory;
    }

    /**
     * Check whether the current device is MMS capable.
     */
    public static boolean isMmsCapable(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return false;
        }

        // MMS capability is answered by the TelephonyManager isVoiceCapable result, looked up by
        // reflection with no parameters.
        try {
            Class<?> partypes[] = new Class[0];
            Method sIsVoiceCapable = TelephonyManager.class.getMethod(
                    "isVoiceCapable", partypes);

            Object arglist[] = new Object[0];
            Object retobj = sIsVoiceCapable.invoke(telephonyManager, arglist);
            return (Boolean) retobj;
        } catch (InvocationTargetException | IllegalAccessException
                | NoSuchMethodException e) {
        }
        // When reflection fails the device is assumed capable; only a missing TelephonyManager or
        // a false reflected result gives false.
        return true;
    }

    /**
     * x and y must be in window coordinates, since the view position comes from
     * getLocationInWindow; left and top edges count as inside, right and bottom edges do not.
     */
    public static boolean pointInView(float x, float y, View v) {
        v.getLocationInWindow(sLocation);
        return x >= sLocation[0] && x < (sLocation[0] + v.getWidth())
                && y >= sLocation[1] && y < (sLocation[1] + v.getHeight());
    }

    /**
     * Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2.
     */
    public static int[] pointFToPoint(float[] xy) {
        return new int[]{Math.round(xy[0]), Math.round(xy[1])};
    }

    /**
     * Returns view's window position minus reference's window position. The returned array is the
     * shared sLocation itself, so a later call to this method or pointInView overwrites it;
     * callers that keep the result must copy it.
     */
    public static int[] getRelativeLocation(View reference, View view) {
        reference.getLocationInWindow(sLocation);
        int referenceX = sLocation[0];
        int referenceY = sLocation[1];

        view.getLocationInWindow(sLocation);
        sLocation[0] -= referenceX;
        sLocation[1] -= referenceY;
        return sLocation;
    }

    public static void  rectFToRect(RectF rectF, Rect rect) {
        rect.left = Math.round(rectF.left);
        rect.top = Math.round(rectF.top);
        rect.right = Math.round(rectF.right);
        rect.bottom = Math.round(rectF.bottom);
    }

    /**
     * Mirrors on x, rotates by the display orientation around the origin, then shifts by the full
     * view width and height.
     */
    public static void prepareMatrixForArc(Matrix matrix, boolean mirror, int displayOrientation,
                                      int viewWidth, int viewHeight) {
        // Need mirror for front camera have left-right reversed with back camera.
        matrix.setScale(mirror ? -1 : 1, 1);
        matrix.postRotate(displayOrientation);
        matrix.postTranslate(viewWidth, viewHeight);
    }

    /**
     * Mirrors on y before the rotation, then maps driver coordinates into the view. Example: with
     * no mirror and rotation 0, the driver point (1000, 1000) scales to (w / 2, h / 2) and is then
     * shifted to (w, h), while (-1000, -1000) lands at (0, 0).
     */
    public static void prepareMatrix(Matrix matrix, boolean mirror, int displayOrientation,
                                     int viewWidth, int viewHeight) {
        // Need mirror for front camera.
        matrix.setScale(1, mirror ? -1 : 1);
        matrix.postRotate(displayOrientation);
        // Camera driver coordinates range from (-1000, 1000).
        // UI coordinates range from (0, 0) to (width, height).
        matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
    }

    /**
     * The MIME type from the ContentResolver decides what is sent; a null type or one that is
     * neither image nor video sends nothing.
     */
    public static void broadcastNewMedia(Context context, Uri uri) {
        if (uri != null) {
            ContentResolver resolver = context.getContentResolver();
            String type = resolver.getType(uri);
            if (type != null) {
                // Images get two broadcasts: the standard new-picture action with data and type,
                // and a second com.android.camera.NEW_PICTURE intent carrying only the URI.
                if (type.startsWith("image/")) {
                    Intent intent = new Intent(ACTION_NEW_PICTURE, uri);
                    intent.setDataAndType(uri, type);
                    context.sendBroadcast(intent);
                    intent = new Intent("com.android.camera.NEW_PICTURE", uri);
                    context.sendBroadcast(intent);
                } else if (type.startsWith("video/")) {
                    context.sendBroadcast(new Intent(ACTION_NEW_VIDEO, uri));
                }
            }
        } else {
            LogUtil.e(TAG, "[broadcastNewMedia], uri is null.");
        }
    }

    /**
     * Keeps only sizes whose width/height ratio is within 0.02 of targetRatio and returns the one
     * with the smallest width. A null list or negative ratio returns null, as does a list with no
     * matching size.
     */
    public static Size getMininalPictureSize(List<Size> sizeList, double targetRatio) {
        if (sizeList == null || targetRatio < 0) {
            LogUtil.i(TAG, "getMininalPictureSize error sizes = " + sizeList +
                    " targetRatio = " + targetRatio);
            return null;
        }
        double ASPECT_TOLERANCE = 0.02;
        Size mininalSize = null;
        for (Size size : sizeList) {
            double ratio = (double) size.getWidth() / size.getHeight();
            LogUtil.i(TAG, "getMininalPictureSize width = " + size.getWidth() +
                    " height = " + size.getHeight());
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            // The strict less-than keeps the first size seen when several have the same width.
            // Example with target 4/3: 1280x720 (ratio 1.78) is skipped, and 640x480 wins over
            // 1600x1200.
            if (mininalSize == null || size.getWidth() < mininalSize.getWidth()) {
                mininalSize = size;
            }
        }
        return mininalSize;
    }

    /**
     * Reads the current EGL error once; any value other than EGL_SUCCESS is logged in hex and
     * turned into a RuntimeException.
     */
    public static void checkEglError(String msg) {
        int err = EGL14.eglGetError();
        if (err != EGL14.EGL_SUCCESS) {
            LogUtil.e(TAG, msg + ":eglGetError:0x" + Integer.toHexString(err));
            throw new RuntimeException("eglGetError encountered (see log)");
        }
    }

    /**
     * glGetError returns one recorded error per call, so only the first pending error is reported
     * before the RuntimeException.
     */
    public static void checkGlError(String msg) {
        int err = GLES20.glGetError();
        if (err != GLES20.GL_NO_ERROR) {
            LogUtil.i(TAG, msg + ":glGetError:0x" + Integer.toHexString(err));
            throw new RuntimeException("glGetError encountered (see log)");
        }
    }

    /**
     * Six s,t pairs, one per vertex of two triangles; a fresh array is returned on each call, so
     * callers may modify it.
     */
    public static float[] createTexCoord() {
        float[] texCoord = {
                1.0f, 1.0f,
                0.0f, 1.0f,
                0.0f, 0.0f,
                0.0f, 0.0f,
                1.0f, 0.0f,
                1.0f, 1.0f };
        return texCoord;
    }

    public static float[] createIdentityMtx() {
        float[] m = new float[16];
        android.opengl.Matrix.setIdentityM(m, 0);
        return m;
    }

    /**
     * Returns the smallest lower bound and largest upper bound across all ranges. Example:
     * [15,30], [30,30], [7,60] give [7,60]. An empty array returns [0,0].
     */
    public static Range<Integer> getFpsFromeRange(Range<Integer>[] fpsRanges) {
        int min = 0;
        int max = 0;
        for(Range<Integer> fps : fpsRanges) {
            // Zero marks a bound that has not been set yet, so the first range's values seed min
            // and max.
            if (min == 0) {
                min = fps.getLower();
            }
            if (max == 0) {
                max = fps.getUpper();
            }
            if (min > fps.getLower()) {
                min = fps.getLower();
            }
            if (max < fps.getUpper()) {
                max = fps.getUpper();
            }
        }
        LogUtil.v(TAG,"get camera2 fps min=" + min + " max=" + max);
        return new Range<Integer>(min,max);
    }

    /**
     * Class.forName also initialises the class when found; a missing class is logged and gives
     * false.
     */
    public static boolean isExistSpecificClass(String className) {
        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * getDeclaredMethod finds methods of any visibility declared directly on the class, but not
     * inherited ones, and the parameter types must match exactly.
     */
    public static boolean isExistSpecificMethod(String className, String methodName, Class<?>... parameterTypes) {
        Class<?> cls = null;
        try {
            cls = Class.forName(className);
            cls.getDeclaredMethod(methodName, parameterTypes);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Unlike the overload with parameter types, this checks public methods including inherited
     * ones, matching by name only, so any overload with that name counts.
     */
    public static boolean isExistSpecificMethod(String className, String methodName) {
        try {
            Class<?> cls = Class.forName(className);
            Method[] methods = cls.getMethods();
            for (Method method : methods) {
                if (methodName.equals(method.getName())) {
                    return true;
                }
            }
            return false;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Returns the result of File.delete; a null or empty path gives false without touching the
     * file system.
     */
    public static boolean cleanupInvalidedFile(String path) {
        if (TextUtils.isEmpty(path)) return false;
        File f = new File(path);
        if (!f.delete()) {
            LogUtil.v(TAG, "Could not delete " + path);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Formats as HH:MM:SS with an optional .CC suffix; hours are always shown and padded to two
     * digits but not capped, so 100 hours prints as 100. Example: 3,723,456 ms gives 3723 s, 62
     * min, 1 h, so 01:02:03, and with centiseconds (3,723,456 - 3,723,000) / 10 = 45 gives
     * 01:02:03.45.
     */
    public static String millisecondToTimeString(long milliSeconds, boolean displayCentiSeconds) {
        long seconds = milliSeconds / ONE_SECOND;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long remainderMinutes = minutes - (hours * 60);
        // Subtracting the whole minutes removes everything above 59 seconds; likewise
        // remainderMinutes drops whole hours.
        long remainderSeconds = seconds - (minutes * 60);

        StringBuilder timeStringBuilder = new StringBuilder();

        // Hours
        if (hours > 0) {
            if (hours < 10) {
                timeStringBuilder.append('0');
            }
            timeStringBuilder.append(hours);

            timeStringBuilder.append(':');
        }else{
            timeStringBuilder.append("00:");
        }

        // Minutes
        if (remainderMinutes < 10) {
            timeStringBuilder.append('0');
        }
        timeStringBuilder.append(remainderMinutes);
        timeStringBuilder.append(':');

        // Seconds
        if (remainderSeconds < 10) {
            timeStringBuilder.append('0');
        }
        timeStringBuilder.append(remainderSeconds);

        // Centi seconds
        if (displayCentiSeconds) {
            timeStringBuilder.append('.');
            // Integer division truncates, so 456 ms becomes 45 centiseconds rather than 46.
            long remainderCentiSeconds = (milliSeconds - seconds * ONE_SECOND) / 10;
            if (remainderCentiSeconds < 10) {
                timeStringBuilder.append('0');
            }
            timeStringBuilder.append(remainderCentiSeconds);
        }

        return timeStringBuilder.toString();
    }

    /**
     * Requires the package to be both installed and enabled; null, empty or unknown names return
     * false.
     */
    public static boolean isApplicationPackageExist(Context context, String pkgName) {
        if (pkgName == null || "".equals(pkgName)) {
            return false;
        }
        boolean flag = false;
        boolean installed = false;
        try {
            // GET_UNINSTALLED_PACKAGES lets the lookup also return packages removed but with data
            // kept, which the FLAG_INSTALLED check below then rejects.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(pkgName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            installed = (applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) != 0;
            LogUtil.v(TAG, "isApplicationPackageExist: " + pkgName + ",enabled:"
                    + applicationInfo.enabled + ",installed:" + installed);
            flag = applicationInfo.enabled ? installed : false;
        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }

    /**
     * Parses the single character at index 11 as a digit; the string must be at least 12
     * characters long with a digit there, otherwise substring or parseInt throws.
     */
    public static int getFaceNum(String currLuxIndex) {
        return Integer.parseInt(currLuxIndex.substring(11, 12));
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device
     * density.
     *
     * @param context Context to get resources and device specific display
     *                metrics
     * @param dp      A value in dp (density independent pixels) unit. Which we
     *                need to convert into pixels
     * @return An int value to represent px equivalent to dp depending on
     * device density
     */
    public static int dip2px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds non-negative results to the nearest pixel, e.g. 10
        // dp at density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dp * scale + 0.5f);
    }

    // to save preview frame
    public static void saveYUV2Bitmap(byte[] previewFrame, int previewWidth, int previewHeight, String fileName) {
        try {
            // The frame is read as NV21 and compressed to JPEG at quality 80; write errors are
            // only printed, never thrown.
            YuvImage originalImage = new YuvImage(previewFrame, ImageFormat.NV21, previewWidth, previewHeight, null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            originalImage.compressToJpeg(new Rect(0, 0, previewWidth, previewHeight), 80, baos);
            // The target path is fixed and the name gets a .jpg suffix, so an existing file with
            // the same name is overwritten.
            String path = "/storage/emulated/0/DCIM/Camera/" + fileName + ".jpg";
            FileOutputStream out = new FileOutputStream(path);
            try {
                out.write(baos.toByteArray());
            } finally {
                out.close();
            }
            LogUtil.d("Eirot", "save previewFrame previewWidth = " + previewWidth + " previewHeight = " + previewHeight);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            LogUtil.d(TAG, "saveBitmap done");
        }
    }

    /**
     * The buffer must hold previewWidth * previewHeight ARGB_8888 pixels (4 bytes each) read from
     * its current position. The result is JPEG at quality 90; the bitmap is recycled before
     * returning, so only the bytes survive.
     */
    public static byte[] saveByteBufferAsBitmap(int previewWidth, int previewHeight, int distortionCorrectionZoomMode, ByteBuffer byteBuffer) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Bitmap bmp = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(byteBuffer);
        // A non-zero distortionCorrectionZoomMode is used directly as a rotation angle in degrees.
        if (distortionCorrectionZoomMode != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(distortionCorrectionZoomMode);
            Bitmap rotatedBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            if (bmp != rotatedBmp) {
                bmp.recycle();
                bmp = rotatedBmp;
            }
        }
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        bmp.recycle();
        return stream.toByteArray();
    }

    /**
     * In-memory counterpart of saveYUV2Bitmap: NV21 data is compressed to JPEG at quality 80 and
     * returned; any exception yields null.
     */
    public static byte[] convertYUV2byte(byte[] previewFrame, int previewWidth, int previewHeight) {
        ByteArrayOutputStream baos = null;
        try {
            YuvImage originalImage = new YuvImage(previewFrame, ImageFormat.NV21, previewWidth, previewHeight, null);
            baos = new ByteArrayOutputStream();
            originalImage.compressToJpeg(new Rect(0, 0, previewWidth, previewHeight), 80, baos);
            return baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            LogUtil.d(TAG, "convertYUV2byte done");
        }
    }

    /**
     * Unlike isApplicationPackageExist, any package the manager knows counts, regardless of its
     * enabled state.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return (packageInfo != null);
    }

    /**
     * Reads the first line of /proc/meminfo, the MemTotal entry in kB, and returns true when it is
     * under 1500 MB. Example: MemTotal 3809012 kB gives 3809012 / 1024 = 3719 MB, so false. A read
     * failure leaves the value 0 and returns true.
     */
    public static boolean getTotalMemory() {
        String memInfoPath = "/proc/meminfo";
        String line;
        String[] fields;
        long initial_memory = 0;
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileReader = new FileReader(memInfoPath);
            bufferedReader = new BufferedReader(fileReader);
            line = bufferedReader.readLine();
            if (line != null) {
                fields = line.split("\\s+");
                // Splitting on runs of whitespace puts the number at index 1, after the label;
                // dividing by 1024 turns kB into MB.
                initial_memory = Integer.valueOf(fields[1]).intValue() / 1024;
                bufferedReader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Util.closeSilently(fileReader);
            Util.closeSilently(bufferedReader);
        }
        LogUtil.d(TAG, "getTotalMemory = " + initial_memory);
        if (initial_memory < 1500) {
            return true;
        } else
            return false;
    }

    //获取电池电量
    public static String getBatteryLevel() {
        String str = "/sys/class/power_supply/battery/capacity";
        String level = "-1";
        BufferedReader mBufferedReader = null;
        try {
            FileReader mFileReader = new FileReader(str);
            mBufferedReader = new BufferedReader(mFileReader);
            level = mBufferedReader.readLine();
            mBufferedReader.close();
            // A missing or empty reading is reported as 100, and so is any exception below.
            if (null == level || !(level.length() > 0)) {
                level = "100";
            }
        } catch (Exception e) {
            level = "100";
            e.printStackTrace();
        } finally {
            Util.closeSilently(mBufferedReader);
        }
        return level;
    }

    /**
     * Produces WIDTHxHEIGHT, the format getSize parses back; a null size gives the string null.
     */
    public static String buildSize(Size s) {
        if (s != null) {
            return s.getWidth() + "x" + s.getHeight();
        }
        return "null";
    }

    public static Size getSize(String sizeString) {
        Size result = null;
        if (sizeString != null) {
            // Splits at the first x, so 1920x1080 gives Size(1920, 1080); a string without x gives
            // null, and non-numeric parts throw NumberFormatException.
            final int indexOfX = sizeString.indexOf('x');
            if (indexOfX != -1) {
                int width = Integer.parseInt(sizeString.substring(0, indexOfX));
                int height = Integer.parseInt(sizeString.substring(indexOfX + 1));
                result = new Size(width, height);
            }
        }
        LogUtil.d(TAG, "getSize(" + sizeString + ") return " + result);
        return result;
    }

    public static MotionEvent obtainKeyEvent(int keyCode){
        long now = SystemClock.uptimeMillis();
        // keyCode is passed as the MotionEvent action, with eventTime 100 ms after downTime,
        // coordinates (-100, -100) and no meta state; the caller owns the event and should recycle
        // it.
        MotionEvent event = MotionEvent.obtain(
                now, now + 100, keyCode, -100, -100, 0);
        return event;
    }

    /**
     * Boxes each element through reflection. componentType must be a type the boxed values can be
     * stored as, such as Integer for an int array, or Array.set throws. An empty input throws
     * IllegalArgumentException.
     */
    public static <T> T[] convertPrimitiveArrayToObjectArray(Object primitiveArray, Class<T> componentType) {
        final int length = Array.getLength(primitiveArray);
        if (length == 0) {
            throw new IllegalArgumentException("Input array shouldn't be empty");
        }
        T[] array = (T[]) Array.newInstance(componentType, length);
        for (int i = 0; i < length; ++i) {
            Array.set(array, i, Array.get(primitiveArray, i));
        }
        return array;
    }

    /**
     * A null array yields 0; otherwise the orientation comes from the Exif helper reading the
     * data.
     */
    public static int getJpegExifOrientation(byte[] jpegData) {
        if (jpegData == null) {
            return 0;
        }

        return Exif.getOrientation(Exif.getExif(jpegData));
    }

    /**
     * An existing target file counts as success and nothing is copied; a null context returns
     * false.
     */
    public static boolean copyZipFromAssets(Context context, String zipName, String filesPath){
        if (context == null) return false;
        if (new File(filesPath).exists()) {
            LogUtil.d(TAG,"copyZipFromAssets, file is exists, path = " + filesPath);
            return true;
        }
        try (InputStream inputStream = context.getAssets().open(zipName);
             FileOutputStream zipOutputStream = new FileOutputStream(filesPath)) {
            byte[] buffer = new byte[4096];
            int length;
            // Copies in 4 KB chunks until read returns a non-positive count; both streams are
            // closed by try-with-resources, and any exception returns false.
            while ((length = inputStream.read(buffer)) > 0) {
                zipOutputStream.write(buffer, 0, length);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Forwards with iso 0, which means no ISO tag is written.
     */
    public static byte[] writeSomeInfoToExif(byte[] jpegData, Location loc, String desc,
                                             long date, String makerNote) {
        return writeSomeInfoToExif(jpegData, loc, 0, desc, date, makerNote);
    }
    /**
     * Reads the existing EXIF and adds only the tags whose inputs are present: GPS for a non-null
     * location, description for non-empty text, three date-time and three offset tags for a
     * positive date, a maker note for non-empty text, and ISO for a non-zero value. If nothing was
     * added the input array itself is returned; an IOException also returns the input unchanged.
     */
    public static byte[] writeSomeInfoToExif(byte[] jpegData, Location loc,int iso, String desc,
                                             long date, String makerNote) {
        LogUtil.i(TAG, "writeSomeInfoToExif: " + date);

        if ( jpegData == null) {
            return null;
        }
        ExifInterface exif = new ExifInterface();
        boolean writeExif = false;
        try {
            exif.readExif(jpegData);
            if (loc != null) {
                exif.addGpsTags(loc.getLatitude(), loc.getLongitude());
                writeExif = true;
            }
            if (!TextUtils.isEmpty(desc)) {
                exif.addDescriptionTag(desc);
                writeExif = true;
            }
            if (date > 0) {
                // All six date tags use the device default time zone at the time of the call.
                TimeZone timeZone = TimeZone.getDefault();
                exif.addDateTimeStampTag(ExifInterface.TAG_DATE_TIME_ORIGINAL, date, timeZone);
                exif.addDateTimeStampTag(ExifInterface.TAG_DATE_TIME, date, timeZone);
                exif.addDateTimeStampTag(ExifInterface.TAG_DATE_TIME_DIGITIZED, date, timeZone);

                exif.addDateTimeOffsetTag(ExifInterface.TAG_OFFSET_TIME, date, timeZone);
                exif.addDateTimeOffsetTag(ExifInterface.TAG_OFFSET_TIME_ORIGINAL, date, timeZone);
                exif.addDateTimeOffsetTag(ExifInterface.TAG_OFFSET_TIME_DIGITIZED, date, timeZone);
                writeExif = true;
            }
            if (makerNote != null && !"".equals(makerNote)) {
                exif.addMakerNote(makerNote);
                writeExif = true;
                LogUtil.i(TAG, "writeSomeInfoToExif: " + makerNote);
            }

            if(iso != 0){
                LogUtil.i(TAG, "addExifMessage: overrideIso=" + iso);
                exif.addISO(iso);
                writeExif = true;
            }

            // Skipping writeExif avoids re-encoding the data when there is nothing to add.
            if (!writeExif) return jpegData;
            ByteArrayOutputStream exifOutStream = new ByteArrayOutputStream();
            exif.writeExif(jpegData, exifOutStream);
            return exifOutStream.toByteArray();
        } catch (IOException e) {
            LogUtil.e(TAG, "writeSomeInfoToExif, error = ", e);
        }
        return jpegData;
    }


    /**
     * Shortest form: forwards with no maker note, which in turn forwards with iso 0.
     */
    public static byte[] writeSomeInfoToExif(byte[] jpegData, Location loc, String desc, long date) {
        return writeSomeInfoToExif(jpegData, loc, desc, date, null);
    }
    /**
     * Computed once and cached in sTotalMem; totalMem in bytes is divided by 1024 twice to get MB.
     * If the ActivityManager is missing the cache stays -1 and -1 is returned.
     */
    public static int calculateDeviceTotalMemory(Context context) {
        if (sTotalMem < 0) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            if (activityManager != null) {
                activityManager.getMemoryInfo(memInfo);
                sTotalMem = (int) (memInfo.totalMem / 1024 / 1024);
                LogUtil.i(TAG, "[calculateTotalMemory], totalMem mbSize = " + sTotalMem);
            }
        }
        return sTotalMem;
    }

    /**
     * True only for memory in (0, 2048] MB; it relies on calculateDeviceTotalMemory having run,
     * since before that sTotalMem is -1.
     */
    public static boolean isLowTotalMem() {
        return (sTotalMem > 0 && sTotalMem <= 2048);
    }

    /**
     * Any failure, including a missing file, is logged and returns null; a file that cannot be
     * decoded also returns null from decodeStream.
     */
    public static Bitmap getBitmapFromFilePath(String logoPath) {
        LogUtil.d(TAG, "logoPath:" + logoPath);
        Bitmap bitmap = null;
        try (FileInputStream fis = new FileInputStream(logoPath)) {
            bitmap = BitmapFactory.decodeStream(fis);
        } catch (Exception e) {
            LogUtil.d(TAG, "getBitmapFromeFilePath error:" + e.toString());
        }
        return bitmap;
    }

    /**
     * The priority change is posted so it runs on the handler's thread, since setThreadPriority
     * with one argument affects the calling thread.
     */
    public static void updateThreadPriority(Handler handler, int priority) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(priority);
            }
        });
    }

    /**
     * Looks up the name once per process, in order: the cached field, the cpuinfo preference, then
     * the device. Needs ContextUtil.sAppContext to be set. The looked-up value is saved back to
     * the preference so later processes skip the device read.
     */
    public static String getCpuName() {
        if (sCpuName == null) {
            DefaultPreferenceUtils defaultPreferences = DefaultPreferenceUtils.getInstance(ContextUtil.sAppContext);
            if (defaultPreferences != null) {
                // Try to read CPU name from preferences.
                sCpuName = defaultPreferences.get("cpuinfo", "");
            }

            // An empty stored value means no earlier lookup succeeded, so the device is read
            // again.
            if ("".equals(sCpuName)) {
                // If no CPU name from preference, read it from device.
                // If device is MTK platform, read Build.HARDWARE directly.
                String hw = Build.HARDWARE;
                // A hardware string starting with mt is used directly, upper-cased, which is why
                // getHardwarePlatform checks for the MT prefix.
                if (hw != null && hw.startsWith("mt")) {
                    sCpuName = hw.toUpperCase();
                } else {
                    // Try to read CPU name info from /proc/cpuinfo.
                    try (BufferedReader cpuReader = Files.newBufferedReader(
                            Paths.get("/proc/cpuinfo"))) {
                        String line;
                        while ((line = cpuReader.readLine()) != null) {
                            // Stops at the first line containing Hardware; splitting with limit 2
                            // keeps any later colons in the value.
                            if (line.contains("Hardware")) {
                                // Split a line using the RegEx ":\s+" into name and value.
                                String[] list = line.split(":\\s+", 2);
                                // A line with no colon-and-space separator is skipped and the scan
                                // continues; an empty value is not stored but still ends the scan.
                                if (list.length > 1) {
                                    LogUtil.d(TAG, "Hardware :" + list[1]);
                                    String cpuName = list[1];
                                    if (cpuName != null && cpuName.length() > 0) {
                                        sCpuName = cpuName;
                                    }
                                    break;
                                }
                            }
                        }
                    } catch (IOException exception) {
                        LogUtil.e(TAG, "getCpuName: ", exception);
                    }
                }

                // Save CPU name into preference.
                defaultPreferences.set("cpuinfo", sCpuName);
            }
        }
        LogUtil.d(TAG, "getCpuName: " + sCpuName);
        return sCpuName;
    }

    /**
     * Maps the CPU name to a lower-case platform id by substring; the first match in each chain
     * wins. Example: MT6739V gives mt6739. Unrecognised names, or a null name, give null.
     */
    public static String getHardwarePlatform() {
        String cpuName = getCpuName();
        if(cpuName == null) {
            return null;
        }
        // Only names with the upper-case MT prefix enter this chain; otherwise one of two other
        // vendor markers must appear in the name.
        if(cpuName.startsWith("MT")) {
            if(cpuName.contains("6580")){
                return "mt6580";
            }else if(cpuName.contains("6737")){
                return "mt6737";
            }else if(cpuName.contains("6739")){
                return "mt6739";
            }else if(cpuName.contains("6886")){
                return "mt6886";
            }else if(cpuName.contains("6878")){
                return "mt6878";
            }
        }else if(cpuName.contains("Qualcomm") || cpuName.contains("MSM")){
            if(cpuName.contains("8916")){
                return "msm8916";
            }else if(cpuName.contains("8917")){
                return "msm8917";
            }else if(cpuName.contains("8937")){
                return "msm8937";
            }else if(cpuName.contains("8909")){
                return "msm8909";
            }else if(cpuName.contains("8940")){
                return "msm8940";
            }else if(cpuName.contains("8953")){
                return "msm8953";
            }else if(cpuName.contains("SDM450")){
                return "sdm450";
            }
        }
        return null;
    }

    /**
     * Throws IllegalArgumentException with no message when the condition is false.
     */
    public static void checkArgument(boolean yes) {
        if (!yes) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Converts a lens focal length to its 35mm film equivalent at the given zoom.
     * @param sensorSize physical sensor size.
     * @param zoom zoom ratio.
     * @param focalLength lens focal length.
     */
    public static float convTo35MMFocalLength(SizeF sensorSize, float zoom, float focalLength) {
        // The crop factor is the film diagonal over the sensor diagonal. Example: a 6.4 x 4.8 mm
        // sensor has diagonal 8.0, so the crop factor is 43.27 / 8 = 5.41.
        float diagonalSensor = sensorSize.getWidth() * sensorSize.getWidth() + sensorSize.getHeight() * sensorSize.getHeight();
        diagonalSensor = (float) Math.sqrt(diagonalSensor);
        float cropFactor = filmDiagonal / Math.max(diagonalSensor, minSensorDiagonal);
        // The base equivalent is rounded before zoom is applied. Example: 4.7 mm times 5.41 is
        // 25.4, rounded to 25.
        float focalLength35mm = Math.round(focalLength * cropFactor);
        // At zoom 1 or above the base is multiplied by zoom, so 25 at 2x is 50. Between 0.6 and 1
        // it is scaled by zoom / 0.6, so 0.6 keeps 25. Below 0.6 the base is used unchanged.
        if (zoom >= 1) {
            focalLength35mm = focalLength35mm * zoom;
        } else if (zoom >= 0.6) {
            focalLength35mm = focalLength35mm * zoom / 0.6f;
        }
        // Round to integer; just above 2x, values from 48 up to 50 are shown as 50.
        float result = (float) Math.rint(focalLength35mm);
        if (zoom >= 2 && zoom < 2.1f) {
            if (result >= 48 && result < 50) {
                result = 50;
            }
        }
        return result;
    }

    /**
     * Divides the target 35mm value by a base computed as zoom times the crop factor, rounded.
     * Example: zoom 4.7 with crop factor 5.41 gives base 25, and a target of 50 gives a ratio of
     * 2.0. A base rounding to 0 makes the float division yield infinity or NaN.
     */
    public static float convToZoomRatio(SizeF sensorSize, float zoom, float focalLength35mm) {
        float diagonalSensor = sensorSize.getWidth() * sensorSize.getWidth() + sensorSize.getHeight() * sensorSize.getHeight();
        diagonalSensor = (float) Math.sqrt(diagonalSensor);
        float cropFactor = filmDiagonal / Math.max(diagonalSensor, minSensorDiagonal);
        float baseFocalLength35mmFilmX1 = Math.round(zoom * cropFactor);
        LogUtil.d(TAG, "baseFocalLength35mmFilmX1 : " + baseFocalLength35mmFilmX1 + "  sensorDiagonal : "
                + diagonalSensor + " targetFocalLength35mm:" + focalLength35mm);
        return focalLength35mm / baseFocalLength35mmFilmX1;
    }

    /**
     * Formats with at most one decimal using US separators and half-up rounding, appending MM.
     * Example: 2.25 gives 2.3MM, and 26.0 gives 26MM because trailing zeros are dropped.
     */
    public static String formatFocalLength(float zoomRatio) {
        // round half up, and only one place after decimal point
        NumberFormat decimalformat = NumberFormat.getNumberInstance(Locale.US);
        decimalformat.setMaximumFractionDigits(1);
        decimalformat.setRoundingMode(BigDecimal.ROUND_HALF_UP);
        return String.format(Locale.US, "%sMM", decimalformat.format(zoomRatio));
    }

    /**
     * Reads the hidden windowConfiguration field of the Configuration and its getWindowingMode
     * through reflection. It must run after each configuration change for isFullScreen() to be
     * current.
     */
    public static void checkWindowingMode(Configuration config) {
        try {
            Field windowConfiguration = config.getClass().getDeclaredField("windowConfiguration");
            windowConfiguration.setAccessible(true);
            Class<?> cls = Class.forName("android.app.WindowConfiguration");
            Method getWindowingMode = cls.getDeclaredMethod("getWindowingMode");
            getWindowingMode.setAccessible(true);
            int windowingMode = (int) getWindowingMode.invoke(windowConfiguration.get(config));
            LogUtil.d(TAG, "windowingMode = " + windowingMode);
            // Only the full-screen mode value counts; split-screen, freeform or any other mode
            // sets the flag to false.
            isFullScreen = windowingMode == WINDOWING_MODE_FULL_SCREEN;
        } catch (Exception e) {
            e.printStackTrace();
            // Any reflection failure is treated as full screen.
            isFullScreen = true;
        }
    }

    /**
     * Returns the value cached by the last checkWindowingMode or setIsFullScreenToDefault call,
     * and true before either runs.
     */
    public static boolean isFullScreen() {
        return isFullScreen;
    }
    public static void setIsFullScreenToDefault(){
        isFullScreen = true;
    }

    /**
     * Only MPEG_4 maps to .mp4; every other format, known or not, gets .3gp, matching
     * convertOutputFormatToMimeType.
     */
    public static String convertOutputFormatToFileExt(int outputFileFormat) {
        if (outputFileFormat == MediaRecorder.OutputFormat.MPEG_4) {
            return ".mp4";
        }
        return ".3gp";
    }

    public static String convertOutputFormatToMimeType(int outputFileFormat) {
        if (outputFileFormat == MediaRecorder.OutputFormat.MPEG_4) {
            return "video/mp4";
        }
        return "video/3gpp";
    }

    /**
     * Eighteen floats form six x,y,z vertices at z = 0, two triangles (0,0)-(0,h)-(w,h) and
     * (w,h)-(w,0)-(0,0) covering the w x h rectangle. Paired by index with createTexCoord, texture
     * s falls as y rises and t falls as x rises, so the texture axes are swapped relative to x and
     * y.
     */
    public static float[] createFullSquareVtx(float w, float h) {
        float[] vtx = {
                0.0f, 0.0f, 0.0f, 0.0f,
                h, 0.0f, w, h, 0.0f,
                w, h, 0.0f, w, 0.0f, 0.0f,
                0.0f, 0.0f, 0.0f };
        return vtx;
    }

    // only support fake f number mode
    public static String degreeToStringWithFxx(int degree) {
        String str;
        // Maps a slider value to an f-stop label in steps: 0 to 14 gives F16, 60 to 69 gives F4.0,
        // 90 to 99 gives F1.4, and 100 or more gives F0.95. Negative values fall into the F16
        // bucket.
        if (degree <= 14) {
            str = "F16";
        } else if (degree <= 29) {
            str = "F11";
        } else if (degree <= 44) {
            str = "F8";
        } else if (degree <= 59) {
            str = "F5.6";
        } else if (degree <= 69) {
            str = "F4.0";
        } else if (degree <= 79) {
            str = "F2.8";
        } else if (degree <= 89) {
            str = "F2.0";
        } else if (degree <= 99) {
            str = "F1.4";
        } else
            str = "F0.95";
        return str;
    }
    /**
     * Get the real rotation from the UI degrees and the sensor orientation.
     * @param displayRotation the uiRotation as Activity-ScreenRotation (0, 90, 180, 270).
     * @param sensorOrientation the sensor orientation.
     * @return the real rotation. The original rotation angle (0, 90, 180, 270)
     */
    public static int getReviewAngle(int displayRotation, int sensorOrientation) {
        // Display rotations 0 and 180 share one table and 90 and 270 share the other, the second
        // offset by 270 degrees. Example: display 0 with sensor 90 gives 270, and display 90 with
        // sensor 90 gives 180. Any other rotation or sensor value returns 0.
        switch (displayRotation) {
            case 0:
                if (sensorOrientation == 0) return 0;
                else if (sensorOrientation == 90) return 270;
                else if (sensorOrientation == 180) return 180;
                else if (sensorOrientation == 270) return 90;
                break;
            case 90:
                if (sensorOrientation == 0) return 270;
                else if (sensorOrientation == 90) return 180;
                else if (sensorOrientation == 180) return 90;
                else if (sensorOrientation == 270) return 0;
                break;
            case 180:
                if (sensorOrientation == 0) return 0;
                else if (sensorOrientation == 90) return 270;
                else if (sensorOrientation == 180) return 180;
                else if (sensorOrientation == 270) return 90;
                break;
            case 270:
                if (sensorOrientation == 0) return 270;
                else if (sensorOrientation == 90) return 180;
                else if (sensorOrientation == 180) return 90;
                else if (sensorOrientation == 270) return 0;
                break;
        }
        return 0;
    }

    /**
     * The unsigned shift moves the alpha byte down without sign extension, so 0xFF000000 (a
     * negative int) yields 255 and is opaque.
     */
    public static boolean isOpaque(int color) {
        return color >>> 24 == 0xFF;
    }

    /**
     * Rounds up to a power of two by copying the highest set bit of n - 1 into every lower bit and
     * adding one. Example: 5 becomes 4 (binary 100), then 111, then 8; an exact power such as 8
     * stays 8.
     */
    public static int nextPowerOf2(int n) {
        n -= 1;
        n |= n >>> 16;
        n |= n >>> 8;
        n |= n >>> 4;
        n |= n >>> 2;
        n |= n >>> 1;
        return n + 1;
    }

}

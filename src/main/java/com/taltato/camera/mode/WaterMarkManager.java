/*
 * Draws watermarks into camera frames held as YUV byte arrays: a logo drawable, caller text, a
 * line of capture settings read from a CaptureResult, or a logo and date over a label band. Each
 * path renders its mark into a Bitmap and may rotate or mirror it to match the frame orientation.
 * It then splits the Bitmap into a luma array and a three-bytes-per-pixel array with
 * WaterMarkUtil.fetchNv21, and passes both, the frame array and an offset to
 * WaterMarkUtil.process. Sizes and margins are design values scaled by the shorter image side over
 * 3072. The text paths read static sizes that init must fill from resources before they run.
 */
package com.taltato.camera.mode;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CaptureResult;
import android.icu.math.BigDecimal;
import android.icu.text.NumberFormat;
import android.util.Log;
import android.util.Rational;
import android.util.SizeF;

import androidx.core.content.res.ResourcesCompat;

import com.taltato.algolib.watermark.WaterMarkUtil;
import com.taltato.camera.R;
import com.taltato.common.utils.BitmapUtils;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.Util;
import com.taltato.yuvutils.YuvUtils;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class WaterMarkManager {
    private static final String TAG = "WaterMarkManager";

    /**
     * Lower bound on the sensor diagonal in the six-argument capture-settings path, so a zero or
     * tiny physical size gives a large but finite focal length instead of dividing by zero.
     */
    public static final float minSensorDiagonal = 0.01f;
    /**
     * Diagonal of a 36x24 frame, sqrt(36*36 + 24*24) = 43.27; dividing it by the sensor diagonal
     * gives the crop ratio, so physicalSize must use the same unit.
     */
    public static final float filmDiagonal = 43.27f;

    /**
     * The capture-settings builders fill these patterns with Locale.US and join the pieces with
     * single spaces, e.g. "27MM F/1.9 1/120S ISO800".
     */
    public static final String EXIF_FOCAL_LENGTH_35MM = "%sMM";
    public static final String EXIF_APERTURE = "F/%s";
    public static final String EXIF_SHUTTER_SPEED = "%sS";
    public static final String EXIF_ISO = "ISO%d";
    public static final String EXIF_FORMAT = "%sMM F/%s 1/%dS ISO%d";
    public static final String TIME_FORMAT = "HH:mm dd MM yy";

    /**
     * Written by init and read by both addWaterMarkWithText overloads; volatile makes init's
     * writes visible to other threads. All are zero until init runs, and then every size derived
     * from them is zero too.
     */
    private static volatile int sWaterMarkWidth;
    private static volatile int sWaterMarkHeight;
    private static volatile int sWaterMarkTextSize;
    private static volatile int sWaterMarkDateSize;
    private static volatile int sWatermarkMarginBottom;
    private static volatile int sWatermarkMarginRight;

    /**
     * Draws the bundled demo logo into the frame's own data array at a fixed offset of 32, 32
     * pixels, not scaled by image size; if the drawable can't be loaded, nothing is drawn.
     */
    public static void addWaterMark(YuvImage yuvImage) {
        Drawable logo = ResourcesCompat.getDrawable(ContextUtil.sAppContext.getResources(), R.drawable.watermark_demo, null);
        if (logo != null) {
            Bitmap logoBmp = BitmapUtils.drawableToBitmap(logo);

            // fetchNv21 fills both buffers, so they must match the bitmap exactly: one byte per
            // pixel for luma and three per pixel for the second array.
            byte[] logoYuvLuma = new byte[logoBmp.getWidth() * logoBmp.getHeight()];
            byte[] logoYuvInterleaved = new byte[logoBmp.getWidth() * logoBmp.getHeight() * 3];
            WaterMarkUtil.fetchNv21(logoBmp, logoYuvInterleaved, logoYuvLuma);

            WaterMarkUtil.process(yuvImage.getYuvData(), yuvImage.getWidth(), yuvImage.getHeight(),
                    logoYuvLuma, logoYuvInterleaved, logoBmp.getWidth(), logoBmp.getHeight(), 32, 32);
        }
    }

    /**
     * Same as the YuvImage overload, but the caller supplies the raw array, its size and the
     * offset, which is passed to process unchanged.
     */
    public static void addWaterMark(byte[] yuv, int imageWidth, int imageHeight, int rx, int rb) {
        Drawable logo = ResourcesCompat.getDrawable(ContextUtil.sAppContext.getResources(), R.drawable.watermark_demo, null);
        if (logo != null) {
            Bitmap logoBmp = BitmapUtils.drawableToBitmap(logo);

            byte[] logoYuvLuma = new byte[logoBmp.getWidth() * logoBmp.getHeight()];
            byte[] logoYuvInterleaved = new byte[logoBmp.getWidth() * logoBmp.getHeight() * 3];
            WaterMarkUtil.fetchNv21(logoBmp, logoYuvInterleaved, logoYuvLuma);

            WaterMarkUtil.process(yuv, imageWidth, imageHeight, logoYuvLuma,
                    logoYuvInterleaved, logoBmp.getWidth(), logoBmp.getHeight(), rx, rb);
        }
    }

    /**
     * Draws caller text with a fixed, unmirrored rotation of deg degrees. Only 0, 90, -90 and 180
     * get their margins adjusted by getRotateMargin; any other value, such as 270, rotates the
     * bitmap but places it with the unchanged rx and rb.
     */
    public static void addWaterMarkWithText(String text, byte[] yuv, int imageWidth, int imageHeight, int deg, int quality) {
        String wmText = text;
        int imageSize = Math.min(imageWidth, imageHeight);
        // Scales the size read by init to this image, e.g. a stored width of 600 on a 3000-pixel
        // short side gives 3000 * 600 / 3072 = 585; integer division truncates.
        int wmW = imageSize * sWaterMarkWidth / 3072;
        int wmH = imageSize * sWaterMarkHeight / 3072;
        int wmTextSize = imageSize * sWaterMarkTextSize / 3072;
        int wmDateSize = imageSize * sWaterMarkDateSize / 3072;
        // Unlike the sizes above, the margins are used as loaded, not scaled by imageSize / 3072.
        int rx = sWatermarkMarginRight;
        int rb = sWatermarkMarginBottom;

        Bitmap logoBmp = BitmapUtils.getWaterMarkBitmap(wmText, Color.WHITE, "watermark",
                ContextUtil.sAppContext, Color.BLACK, ContextUtil.sNdotTypeface, Paint.Align.LEFT, wmW, wmH, wmTextSize, wmDateSize, Color.WHITE, quality);
        if (deg != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(deg);
            // Bitmap.createBitmap with a rotating matrix returns a bitmap sized to the rotated
            // bounds, so for ±90 its width and height swap; the buffers below must use
            // rotatedBmp's size, not logoBmp's.
            Bitmap rotatedBmp = Bitmap.createBitmap(logoBmp, 0, 0, logoBmp.getWidth(), logoBmp.getHeight(), matrix, true);

            final byte[] logoYuvLuma = new byte[rotatedBmp.getWidth() * rotatedBmp.getHeight()];
            final byte[] logoYuvInterleaved = new byte[rotatedBmp.getWidth() * rotatedBmp.getHeight() * 3];
            WaterMarkUtil.fetchNv21(rotatedBmp, logoYuvInterleaved, logoYuvLuma);

            // margins are computed from the unrotated watermark size
            int[] rxb = getRotateMargin(deg, false, imageWidth, imageHeight, logoBmp.getWidth(), logoBmp.getHeight(), rx, rb);

            WaterMarkUtil.process(yuv, imageWidth, imageHeight, logoYuvLuma,
                    logoYuvInterleaved, rotatedBmp.getWidth(), rotatedBmp.getHeight(), rxb[0], rxb[1]);
            // rx and rb are overwritten only so the debug log below shows the offsets actually
            // passed to process.
            rx = rxb[0];
            rb = rxb[1];
        } else {
            final byte[] logoYuvLuma = new byte[logoBmp.getWidth() * logoBmp.getHeight()];
            final byte[] logoYuvInterleaved = new byte[logoBmp.getWidth() * logoBmp.getHeight() * 3];
            WaterMarkUtil.fetchNv21(logoBmp, logoYuvInterleaved, logoYuvLuma);

            // Measures the horizontal margin from the other edge, e.g. width 4000, margin 40 and
            // bitmap width 585 give 4000 - 40 - 585 = 3375.
            rx = imageWidth - rx - logoBmp.getWidth();
            WaterMarkUtil.process(yuv, imageWidth, imageHeight, logoYuvLuma,
                    logoYuvInterleaved, logoBmp.getWidth(), logoBmp.getHeight(), rx, rb);
        }
        if (LogUtil.isLoggable(Log.DEBUG)) {
            LogUtil.i(TAG, "addWaterMarkWithText: rxb=" + rx + "x" + rb + ", rotate=" + deg);
        }
    }

    /**
     * Uses zero for both overrides, which makes the nine-argument overload read ISO and exposure
     * from the capture result.
     */
    public static void addExifWatermark(SizeF physicalSize,
                                        CaptureResult res,
                                        byte[] yuv,
                                        int imageWidth,
                                        int imageHeight,
                                        int quality, float crop_factor) {
        addExifWatermark(physicalSize, res, yuv, imageWidth, imageHeight, quality, crop_factor, 0, 0L);
    }
    /**
     * Builds one line of capture settings (35 mm focal length, aperture, shutter, ISO), skipping
     * any value that is missing or non-positive. A non-zero overrideIso or overrideSS replaces the
     * value read from the result. The line is drawn with a shadow at the margin offsets.
     */
    public static void addExifWatermark(SizeF physicalSize,
                                        CaptureResult res,
                                        byte[] yuv,
                                        int imageWidth,
                                        int imageHeight,
                                        int quality,
                                        float crop_factor,
                                        int overrideIso, long overrideSS) {
        // At most one decimal, rounded half up, with trailing zeros dropped: aperture 1.88 gives
        // "1.9" and 24.0 gives "24".
        NumberFormat f = NumberFormat.getNumberInstance(Locale.US);
        f.setMaximumFractionDigits(1);
        f.setRoundingMode(BigDecimal.ROUND_HALF_UP);

        StringBuilder f_message_b = new StringBuilder();
        Float fLen = res.get(CaptureResult.LENS_FOCAL_LENGTH);
        if (fLen != null && physicalSize != null) {
            // The conversion and its use of crop_factor live in Util; this method only formats the
            // float it returns.
            float fLen35mm = Util.convTo35MMFocalLength(physicalSize, crop_factor, fLen);
            String wFm = String.format(Locale.US, EXIF_FOCAL_LENGTH_35MM, f.format(fLen35mm));
            f_message_b.append(wFm);

        } else {
            LogUtil.e(TAG, "addExifWatermark failed fLen=" + fLen + ",sensorSize=" + physicalSize);
        }

        Float aperture = res.get(CaptureResult.LENS_APERTURE);
        if (aperture != null) {
            String wA = String.format(Locale.US, EXIF_APERTURE, f.format(aperture));
            // A space goes in only when an earlier piece was appended, so missing values never
            // leave double or leading spaces.
            if (f_message_b.length() != 0) {
                f_message_b.append(' ');
            }
            f_message_b.append(wA);
        } else {
            LogUtil.e(TAG, "addExifWatermark failed aperture=" + aperture);
        }

        int exposureTimeUs;
        // The override is in nanoseconds, so 8333000 gives 8333 µs; Math.toIntExact throws
        // ArithmeticException if the quotient exceeds the int range, and a negative override takes
        // the skip branch below.
        if (overrideSS != 0) {
            LogUtil.i(TAG, "addExifWatermark: overrideSS=" + overrideSS);
            // convert to microseconds from nanoseconds
            exposureTimeUs = Math.toIntExact(overrideSS / 1000);
        } else {
            exposureTimeUs = JpegData.getExposureTimeUs(res);
        }
        // Zero or negative exposure leaves the shutter piece out; below one second it is printed
        // as a fraction, from one second up as decimal seconds.
        if (exposureTimeUs > 0) {
            final String wS;
            if (exposureTimeUs < 1000000) {
                // Rounded reciprocal, e.g. 8333 µs gives round(120.005) = 120, printed through
                // Rational as "1/120S"; any exposure above 666667 µs rounds to 1 and prints
                // "1/1S".
                int shutterSpeedS = Math.round((1000000 * 1.0f) / exposureTimeUs);
                Rational shutterSpeed = new Rational(1, shutterSpeedS);
                wS = String.format(Locale.US, EXIF_SHUTTER_SPEED, shutterSpeed);
            } else {
                // "#.#" keeps at most one decimal: 2500000 µs gives "2.5S" and 1000000 µs gives
                // "1S".
                wS = String.format(Locale.US, EXIF_SHUTTER_SPEED, new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US)).format((double) exposureTimeUs / 1000000));
            }
            if (f_message_b.length() != 0) {
                f_message_b.append(' ');
            }
            f_message_b.append(wS);
        } else {
            LogUtil.e(TAG, "addExifWatermark failed exp=" + exposureTimeUs);
        }
        // use sensitivity & post raw sensitivity boost
        // sensitivity = sensitivity * boostPostRaw / 100;
        Integer iso = null;
        // A non-zero override is printed as given, with no boost applied.
        if (overrideIso != 0) {
            iso = overrideIso;
        } else {
            Integer boostPostRaw = res.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);
            iso = res.get(CaptureResult.SENSOR_SENSITIVITY);
            if (iso != null && boostPostRaw != null) {
                // The boost is a percentage, applied by multiplying before dividing so integer
                // division loses little, e.g. 400 * 200 / 100 = 800; if the boost is absent the
                // raw sensitivity is used.
                iso = iso * boostPostRaw / 100;
            }
        }
        if (iso != null) {
            String wIsoText = String.format(Locale.US, EXIF_ISO, iso);
            if (f_message_b.length() != 0) {
                f_message_b.append(' ');
            }
            f_message_b.append(wIsoText);
        } else {
            LogUtil.i(TAG, "addExifWatermark failed iso=" + iso);
        }

        // Can be empty when every value was missing; a bitmap is still rendered and drawn.
        String text = f_message_b.toString();
        int imageSize = Math.min(imageWidth, imageHeight);
        // Design sizes scaled by the short side, e.g. 3000 gives width 1593, height 220, text size
        // 97, line height 120.1 and margins 54.
        int wmW = imageSize * EXIF_WM_W / 3072;
        int wmH = imageSize * EXIF_WM_H / 3072;
        int wmTextSize = imageSize * EXIF_FONT_SIZE / 3072;
        float wmLineHeight = imageSize * EXIF_LINE_HEIGHT / 3072f;
        int rx = imageSize * EXIF_MARGIN_HORIZONTAL / 3072;
        int rb = imageSize * EXIF_MARGIN_VERTICAL / 3072;
        Typeface typeface = ContextUtil.sNdotTypeface;
        int textColor = EXIF_TEXT_COLOR;
        int shadowColor = EXIF_SHADOW_COLOR;
        // Shadow offset and blur are scaled with float division, so they stay fractional, e.g. a y
        // offset of 3.91 at a 3000-pixel short side.
        BitmapUtils.ShadowLayer shadowLayer = new BitmapUtils.ShadowLayer(
                EXIF_SHADOW_X * imageSize / 3072f,
                EXIF_SHADOW_Y * imageSize / 3072f,
                EXIF_SHADOW_RADIUS * imageSize / 3072f,
                shadowColor);
        Bitmap logoBmp = BitmapUtils.getWaterMarkBitmap(text, null, Color.WHITE, "watermark",
                ContextUtil.sAppContext, textColor, shadowLayer, typeface,
                Paint.Align.LEFT, wmW, wmH, wmTextSize, wmLineHeight,
                Color.WHITE, 3, imageWidth, imageHeight);

        final byte[] logoYuvLuma = new byte[logoBmp.getWidth() * logoBmp.getHeight()];
        final byte[] logoYuvInterleaved = new byte[logoBmp.getWidth() * logoBmp.getHeight() * 3];
        WaterMarkUtil.fetchNv21(logoBmp, logoYuvInterleaved, logoYuvLuma);

        // The horizontal margin is measured from the far edge using the rendered bitmap's width,
        // which may differ from wmW.
        int rx2 = imageWidth - rx - logoBmp.getWidth();
        WaterMarkUtil.process(yuv, imageWidth, imageHeight, logoYuvLuma,
                logoYuvInterleaved, logoBmp.getWidth(), logoBmp.getHeight(), rx2, rb);
    }

    /**
     * Design-unit shadow values, scaled by imageSize / 3072 where the ShadowLayer is built.
     */
    private static final float EXIF_SHADOW_X = 0.0f;
    private static final float EXIF_SHADOW_Y = 4.0f;
    private static final float EXIF_SHADOW_RADIUS = 3.0f;
    private static final int EXIF_TEXT_COLOR = Color.rgb(231, 233, 233);
    /**
     * Black at 0.4 alpha through the float argb overload, which takes components from 0 to 1.
     */
    private static final int EXIF_SHADOW_COLOR = Color.argb(40 * 0.01f, 0, 0, 0);

    /**
     * The label path divides by this constant, while the other paths use the literal 3072, which
     * has the same value.
     */
    public static final int DESIGNED_IMG_WIDTH = 3072;
    private static final int EXIF_FONT_SIZE = 100;       // original design: font size
    private static final float EXIF_LINE_HEIGHT = 123f;  // original design: line height
    private static final int EXIF_WM_W = 1632;           // original design: width
    private static final int EXIF_WM_H = 226;            // original design: height
    private static final int EXIF_MARGIN_HORIZONTAL = 56;
    private static final int EXIF_MARGIN_VERTICAL = 56;  // original design: margin

    /**
     * Older variant with no crop factor or overrides. It works out the focal length inline and
     * truncates the shutter reciprocal instead of rounding; its layout is the same as the
     * nine-argument overload.
     */
    public static void addExifWatermark(SizeF physicalSize,
                                        CaptureResult res,
                                        byte[] yuv,
                                        int imageWidth,
                                        int imageHeight,
                                        int quality) {
        NumberFormat f = NumberFormat.getNumberInstance(Locale.US);
        f.setMaximumFractionDigits(1);
        f.setRoundingMode(BigDecimal.ROUND_HALF_UP);

        StringBuilder f_message_b = new StringBuilder();
        Float fLen = res.get(CaptureResult.LENS_FOCAL_LENGTH);
        if (fLen != null && physicalSize != null) {
            float w = physicalSize.getWidth();
            float h = physicalSize.getHeight();
            // Equivalent focal length from the diagonal ratio, e.g. a 6.4 x 4.8 sensor has
            // diagonal 8.0, so 5.0 * 43.27 / 8.0 = 27.04, which rounds to 27 and prints "27MM".
            float diagonal = Math.max((float) Math.sqrt(w * w + h * h), minSensorDiagonal);
            float fLen35mm = Math.round(fLen * filmDiagonal / diagonal);
            String wFm = String.format(Locale.US, EXIF_FOCAL_LENGTH_35MM, f.format(fLen35mm));
            f_message_b.append(wFm);

        } else {
            LogUtil.e(TAG, "addExifWatermark failed fLen=" + fLen + ",sensorSize=" + physicalSize);
        }

        Float aperture = res.get(CaptureResult.LENS_APERTURE);
        if (aperture != null) {
            String wA = String.format(Locale.US, EXIF_APERTURE, f.format(aperture));
            if (f_message_b.length() != 0) {
                f_message_b.append(' ');
            }
            f_message_b.append(wA);
        } else {
            LogUtil.e(TAG, "addExifWatermark failed aperture=" + aperture);
        }

        int exposureTimeUs = JpegData.getExposureTimeUs(res);
        if (exposureTimeUs > 0) {
            final String wS;
            if (exposureTimeUs < 1000000) {
                // Integer division truncates, e.g. 6000 µs gives 166 where rounding would give
                // 167.
                int shutterSpeedS = 1000000 / exposureTimeUs;
                com.bravimex.utils.exif.Rational shutterSpeed = new com.bravimex.utils.exif.Rational(1, shutterSpeedS);
                wS = String.format(Locale.US, EXIF_SHUTTER_SPEED, shutterSpeed);
            } else {
                wS = String.format(Locale.US, EXIF_SHUTTER_SPEED, new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US)).format((double) exposureTimeUs / 1000000));
            }
            if (f_message_b.length() != 0) {
                f_message_b.append(' ');
            }
            f_message_b.append(wS);
        } else {
            LogUtil.e(TAG, "addExifWatermark failed exp=" + exposureTimeUs);
        }
        // use sensitivity & post raw sensitivity boost
        // sensitivity = sensitivity * boostPostRaw / 100;
        Integer iso = null;
        // This variant has no override, so sensitivity and boost always come from the result.
        Integer boostPostRaw = res.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);
        iso = res.get(CaptureResult.SENSOR_SENSITIVITY);
        if (iso != null && boostPostRaw != null) {
            iso = iso * boostPostRaw / 100;
        }
        if (iso != null) {
            String wIsoText = String.format(Locale.US, EXIF_ISO, iso);
            if (f_message_b.length() != 0) {
                f_message_b.append(' ');
            }
            f_message_b.append(wIsoText);
        } else {
            LogUtil.i(TAG, "addExifWatermark failed iso=" + iso);
        }

        String text = f_message_b.toString();
        int imageSize = Math.min(imageWidth, imageHeight);
        int wmW = imageSize * EXIF_WM_W / 3072;
        int wmH = imageSize * EXIF_WM_H / 3072;
        int wmTextSize = imageSize * EXIF_FONT_SIZE / 3072;
        float wmLineHeight = imageSize * EXIF_LINE_HEIGHT / 3072f;
        int rx = imageSize * EXIF_MARGIN_HORIZONTAL / 3072;
        int rb = imageSize * EXIF_MARGIN_VERTICAL / 3072;
        Typeface typeface = ContextUtil.sNdotTypeface;
        int textColor = EXIF_TEXT_COLOR;
        int shadowColor = EXIF_SHADOW_COLOR;
        BitmapUtils.ShadowLayer shadowLayer = new BitmapUtils.ShadowLayer(
                EXIF_SHADOW_X * imageSize / 3072f,
                EXIF_SHADOW_Y * imageSize / 3072f,
                EXIF_SHADOW_RADIUS * imageSize / 3072f,
                shadowColor);
        Bitmap logoBmp = BitmapUtils.getWaterMarkBitmap(text, null, Color.WHITE, "watermark",
                ContextUtil.sAppContext, textColor, shadowLayer, typeface,
                Paint.Align.LEFT, wmW, wmH, wmTextSize, wmLineHeight,
                Color.WHITE, 3, imageWidth, imageHeight);

        final byte[] logoYuvLuma = new byte[logoBmp.getWidth() * logoBmp.getHeight()];
        final byte[] logoYuvInterleaved = new byte[logoBmp.getWidth() * logoBmp.getHeight() * 3];
        WaterMarkUtil.fetchNv21(logoBmp, logoYuvInterleaved, logoYuvLuma);

        int rx2 = imageWidth - rx - logoBmp.getWidth();
        WaterMarkUtil.process(yuv, imageWidth, imageHeight, logoYuvLuma,
                logoYuvInterleaved, logoBmp.getWidth(), logoBmp.getHeight(), rx2, rb);
    }

    /**
     * Allocates a new NV21 frame that is labelHeight rows taller and lets WaterMarkUtil.addLabel
     * fill it from the input. The input array is not resized and the result is returned as a
     * YuvImage with default strides.
     */
    public static YuvImage addLabel(byte[] yuvData, int width, int height, int labelHeight) {
        LogUtil.i(TAG, "addLabel: +++");
        // NV21 needs a full-size luma plane plus half as many chroma bytes, e.g. 4000 x (3000 +
        // 234) * 3 / 2 = 19404000 bytes.
        byte[] output = new byte[width * (height + labelHeight) * 3 / 2];
        WaterMarkUtil.addLabel(yuvData, width, height, labelHeight, output);
        YuvImage wmImage = new YuvImage(output, ImageFormat.NV21, width, height + labelHeight, null);
        LogUtil.i(TAG, "addLabel: ---");
        return wmImage;
    }

    /**
     * Draws the text and, at level 2 or more, the current date. Sizes come from the part of the
     * frame above labelHeight, scaled by DESIGNED_IMG_WIDTH.
     */
    public static void addWaterMarkWithLabel(String text,
                                             byte[] yuv,
                                             int imageWidth,
                                             int imageHeight,
                                             int labelHeight,
                                             int labelLevel) {
        LogUtil.i(TAG, "addWaterMarkWithLabel: +++");

        // The label rows are excluded so adding a label does not enlarge the text. E.g. 4000 x
        // 3234 with a 234-row label gives 3000, then margin 78, line height 93, vertical margin
        // 70, and text size equal to the margin.
        int imageSize = Math.min(imageWidth, imageHeight - labelHeight);
        int margin_horizontal = imageSize * MARGIN_HORIZONTAL / DESIGNED_IMG_WIDTH;
        int line_height = imageSize * LINE_HEIGHT / DESIGNED_IMG_WIDTH;
        int margin_vertical = imageSize * MARGIN_VERTICAL / DESIGNED_IMG_WIDTH;
        int text_size = margin_horizontal;
        Typeface typeface = ContextUtil.sNdotTypeface;

        // Level 0 or below draws nothing; level 1 draws only the text bitmap; level 2 and above
        // also draw the date.
        if (labelLevel >= 1) {

            int wmWidth = imageSize * LOGO_WIDTH / DESIGNED_IMG_WIDTH;
            Bitmap logoBmp = BitmapUtils.getWaterMarkBitmap(text, Color.WHITE, "watermark",
                    ContextUtil.sAppContext, Color.BLACK, typeface, Paint.Align.LEFT,
                    wmWidth, line_height, text_size, text_size, Color.WHITE, 1);

            final byte[] logoYuvLuma = new byte[logoBmp.getWidth() * logoBmp.getHeight()];
            final byte[] logoYuvInterleaved = new byte[logoBmp.getWidth() * logoBmp.getHeight() * 3];
            WaterMarkUtil.fetchNv21(logoBmp, logoYuvInterleaved, logoYuvLuma);

            // The text bitmap is offset by the horizontal margin from the far edge, e.g. 4000 - 78
            // - 730 = 3192 for a 730-pixel bitmap.
            int rx = imageWidth - margin_horizontal - logoBmp.getWidth();
            WaterMarkUtil.process(yuv, imageWidth, imageHeight, logoYuvLuma,
                    logoYuvInterleaved, logoBmp.getWidth(), logoBmp.getHeight(), rx, margin_vertical);
        }

        if (labelLevel >= 2) {

            int wmWidth = imageSize * DATE_WIDTH / DESIGNED_IMG_WIDTH;
            // SimpleDateFormat prints a full year for any "y" count other than two, so the text is
            // an eight-digit year, month and day taken from the device clock.
            String textDate = new SimpleDateFormat("yyyMMdd", Locale.US).format(System.currentTimeMillis());
            LogUtil.i(TAG, "addWaterMarkWithLabel: " + textDate);
            Bitmap textBmp = BitmapUtils.getWaterMarkBitmap(textDate, Color.WHITE, "watermark",
                    ContextUtil.sAppContext, Color.BLACK, typeface, Paint.Align.RIGHT,
                    wmWidth, line_height, text_size, text_size, Color.WHITE, 1);

            final byte[] textYuvLuma = new byte[textBmp.getWidth() * textBmp.getHeight()];
            final byte[] textYuvInterleaved = new byte[textBmp.getWidth() * textBmp.getHeight() * 3];
            WaterMarkUtil.fetchNv21(textBmp, textYuvInterleaved, textYuvLuma);

            // The date uses the plain margin as its offset, the opposite horizontal edge from the
            // text, and the same vertical margin.
            int rx = margin_horizontal;
            WaterMarkUtil.process(yuv, imageWidth, imageHeight, textYuvLuma,
                    textYuvInterleaved, textBmp.getWidth(), textBmp.getHeight(), rx, margin_vertical);
        }
        LogUtil.i(TAG, "addWaterMarkWithLabel: ---");
    }

    /**
     * Label band height is 240/3072 of the short side, e.g. 3000 gives 3000 * 240 / 3072 = 234
     * rows.
     */
    public static int measureLabelHeight(int wh, int hh) {
        int imgMin = Math.min(wh, hh);
        return imgMin * DESIGNED_LABEL_HEIGHT / DESIGNED_IMG_WIDTH;
    }

    public static final int DESIGNED_LABEL_HEIGHT = 240;
    private static final int LINE_HEIGHT = 96;
    private static final int LOGO_WIDTH = 748;
    private static final int DATE_WIDTH = 384;
    private static final int MARGIN_HORIZONTAL = 80;
    private static final int MARGIN_VERTICAL = 72;

    private static final int TEXT_SIZE = MARGIN_HORIZONTAL;

    /**
     * Turns a margin pair given for an upright watermark into the offsets for process once the
     * mark is rotated by imgRo and optionally mirrored. wmWidth and wmHeight are the unrotated
     * bitmap size. The four sides swap roles as the mark turns.
     */
    public static int[] getRotateMargin(int imgRo, boolean imgMi, int imageWidth, int imageHeight,
                                        int wmWidth, int wmHeight, int rx, int rb) {
        int[] margins = new int[]{rx, rb};
        switch(imgRo) {
            case 90: {
                // At 90 degrees the unrotated height spans the frame horizontally and the width
                // vertically, e.g. imageHeight 3000, width 585 and rx 40 give 3000 - 585 - 40 =
                // 2375.
                margins[0] = imgMi? rb: imageWidth - wmHeight - rb;
                margins[1] = imageHeight - wmWidth - rx;
                break;
            }
            case -90: {
                margins[0] = imgMi? imageWidth - wmHeight - rb: rb;
                margins[1] = rx;
                break;
            }
            // At 180 degrees both margins are taken from the opposite edges unless mirroring flips
            // the horizontal one back.
            case 180: {
                margins[0] = imgMi? imageWidth - wmWidth - rx: rx;
                margins[1] = imageHeight - wmHeight - rb;
                break;
            }
            case 0: {
                margins[0] = imgMi? rx: imageWidth - wmWidth - rx;
                margins[1] = rb;
                break;
            }
            // Any other angle, 270 included, returns the margins unchanged.
            default:
                break;
        }
        return margins;
    }
    /**
     * Maps a frame rotation and mirror flag to the angle the watermark is turned by. The result is
     * always 0, 90, -90 or 180, each of which getRotateMargin handles; unknown rotations give 0.
     */
    private static int getWaterMarkRotation(int imgRo, boolean imgMi) {
        switch(imgRo) {
            case 270: {
                return imgMi? -90: 90;
            }
            case 180: {
                return 180;
            }
            case 90: {
                return imgMi? 90: -90;
            }
            case 0:
            default:
                return 0;
        }
    }
    /**
     * Orientation-aware text watermark: derives the angle with getWaterMarkRotation, then rotates
     * and optionally mirrors the bitmap, and places it with getRotateMargin using the same mirror
     * flag.
     */
    public static void addWaterMarkWithText(String text, byte[] yuv, int imageWidth, int imageHeight, int imgRo, boolean imgMi, int quality) {
        LogUtil.i(TAG, "addWaterMarkWithText: " + text);

        String wmText = text;
        int imageSize = Math.min(imageWidth, imageHeight);

        int wmW = imageSize * sWaterMarkWidth / 3072;
        int wmH = imageSize * sWaterMarkHeight / 3072;
        int wmTextSize = imageSize * sWaterMarkTextSize / 3072;
        int wmDateSize = imageSize * sWaterMarkDateSize / 3072;
        int rx = sWatermarkMarginRight;
        int rb = sWatermarkMarginBottom;

        Bitmap logoBmp = BitmapUtils.getWaterMarkBitmap(wmText, Color.WHITE, "watermark",
                ContextUtil.sAppContext, Color.BLACK, ContextUtil.sNdotTypeface, Paint.Align.LEFT, wmW, wmH, wmTextSize, wmDateSize, Color.WHITE, quality);
        int deg = getWaterMarkRotation(imgRo, imgMi);

        LogUtil.i(TAG, "addWaterMarkWithText img_ro=" + imgRo + ", img_mi=" + imgMi + ", wm_ro=" + deg + ",wxh=" + imageWidth + "x" + imageHeight + ", rxb=" + rx + "x" + rb);
        Matrix matrix = new Matrix();
        matrix.setRotate(deg);
        // postScale runs after the rotation, so a mirrored frame gets a horizontal flip of the
        // already rotated bitmap.
        matrix.postScale(imgMi? -1: 1, 1);
        Bitmap rotatedBmp = Bitmap.createBitmap(logoBmp, 0, 0, logoBmp.getWidth(), logoBmp.getHeight(), matrix, true);

        final byte[] logoYuvLuma = new byte[rotatedBmp.getWidth() * rotatedBmp.getHeight()];
        final byte[] logoYuvInterleaved = new byte[rotatedBmp.getWidth() * rotatedBmp.getHeight() * 3];
        WaterMarkUtil.fetchNv21(rotatedBmp, logoYuvInterleaved, logoYuvLuma);

        // margins are computed from the unrotated watermark size
        int[] rxb = getRotateMargin(deg, imgMi, imageWidth, imageHeight, logoBmp.getWidth(), logoBmp.getHeight(), rx, rb);
        WaterMarkUtil.process(yuv, imageWidth, imageHeight, logoYuvLuma,
                logoYuvInterleaved, rotatedBmp.getWidth(), rotatedBmp.getHeight(), rxb[0], rxb[1]);
    }

    /**
     * Loads the watermark dimensions from resources.
     */
    public static void init(Context context) {
        // Must run before either addWaterMarkWithText overload. getDimensionPixelSize gives
        // density-scaled, rounded pixels, which the text paths then treat as values for a
        // 3072-pixel short side.
        Resources res = context.getResources();
        sWaterMarkWidth = res.getDimensionPixelSize(R.dimen.watermark_w_size);
        sWaterMarkHeight = res.getDimensionPixelSize(R.dimen.watermark_h_size);
        sWaterMarkTextSize = res.getDimensionPixelSize(R.dimen.custom_watermark_text_size);
        sWaterMarkDateSize = res.getDimensionPixelSize(R.dimen.custom_watermark_date_size);
        sWatermarkMarginBottom = res.getDimensionPixelSize(R.dimen.watermark_margin_bottom);
        sWatermarkMarginRight = res.getDimensionPixelSize(R.dimen.watermark_margin_right);
    }

    /**
     * True only for states 1 and 3; every other value, including 0 and negatives, is false.
     */
    public static boolean isWaterMarkOn(int watermarkState) {
        LogUtil.i(TAG, "isWaterMarkOn: " + watermarkState);
        return watermarkState == 1 || watermarkState == 3;
    }

    /**
     * Requires the watermark to be on and the product style to be 1; each call also writes two log
     * lines, one here and one in isWaterMarkOn.
     */
    public static boolean isWaterMarkLabel(int watermarkState) {
        LogUtil.i(TAG, "isWaterMarkOn: " + watermarkState);
        return isWaterMarkOn(watermarkState) && ProductConfig.sWatermarkStyle == 1;
    }

    /**
     * Delegates to YuvUtils.memset to fill the buffer with value.
     */
    public static void memset(ByteBuffer buffer, byte value) {
        YuvUtils.memset(buffer, value);
    }
}

/*
 * Static helpers that decode, scale, crop, rotate, mirror, blur and compress Android bitmaps, plus
 * builders that draw text and drawables into badge and watermark bitmaps. Most transforms create a
 * new bitmap and recycle the input when a recycle flag or their own rule calls for it, so callers
 * must stop using a source once it may have been recycled. The sample-size helpers turn a wanted
 * scale into a BitmapFactory inSampleSize, rounding to the helper Util's power of two up to 8 and
 * to a multiple of 8 above that. Static fields hold state shared by every caller: a name-keyed
 * cache of generated badge and watermark bitmaps, in which each rebuild recycles the previous
 * entry, and angle, scale and area values kept by plain setters and getters.
 */
package com.taltato.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.text.TextPaint;

import androidx.core.content.ContextCompat;

import com.taltato.common.R;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class BitmapUtils {
    private static final String TAG = "BitmapUtils";
    /**
     * Holds the last bitmap built for each cachedName by getCustomSelectBitmap and
     * getWaterMarkBitmap. A rebuild under the same name recycles the stored entry first, so a
     * bitmap handed out earlier becomes unusable once that name is requested again.
     */
    private static final HashMap<String, Bitmap> mCustomBitmapMap = new HashMap();
    public static final int UNCONSTRAINED = -1;
    private static final int DEFAULT_JPEG_QUALITY = 90;
    /**
     * Byte codes returned by getScreenOrientation: 10 for a 90 or 270 degree orientation, 11 for
     * any other value.
     */
    public static final byte LANDSCAPE = 10;
    public static final byte PORTRAIT = 11;
    /**
     * Watermark type levels, compared with >= in getWaterMarkBitmap. At 1 or more the main text
     * line is drawn at the bottom, and at 2 or more the current time is also formatted into the
     * date line.
     */
    public static final int WATERMARK_LOGO_ONLY = 1;
    public static final int WATERMARK_DATE_ONLY = 2;
    public static final int WATERMARK_LOGO_DATE = 3;
    /**
     * Pattern for that time stamp. It is formatted with Locale.ENGLISH rather than the device
     * locale.
     */
    public static final String WATERMARK_DATE_FORMAT = "HH:mm dd MM yy";
    /**
     * Rotation, scale and area values that this class only stores and hands back through the
     * setters and getters below. There is one copy of each for all callers.
     */
    private static int mEnterAngle;
    private static int mCurAngle;
    private static int mTransformAngle;
    private static float mScale = 1.0F;
    private static Rect mCurArea = new Rect();
    /**
     * Lazily created 1x1 RGB_565 bitmap, built by getDummy and copied by createDummy.
     */
    private static Bitmap DUMMY;

    private BitmapUtils() {
    }

    /**
     * Uses the larger of the two side-to-target ratios, computed with integer division, so the
     * decoded image keeps both sides near or above minSideLength. Ratios of 1 or less give 1.
     * Above 8 the ratio is rounded down to a multiple of 8: 9000/1000 gives 9, then 8, and a ratio
     * of 20 gives 16. minSideLength must be positive, because zero throws ArithmeticException from
     * the integer division.
     */
    public static int computeSampleSizeLarger(int width, int height, int minSideLength) {
        int initialSize = Math.max(width / minSideLength, height / minSideLength);
        if (initialSize <= 1) {
            return 1;
        } else {
            return initialSize <= 8 ? Util.prevPowerOf2(initialSize) : initialSize / 8 * 8;
        }
    }

    /**
     * Rounds 1/scale up, with a floor of 1, so the sampled image ends up no larger than scale
     * times the source. Up to 8 the value goes through Util.nextPowerOf2. Above 8 it rounds up to
     * a multiple of 8: 20 becomes 24, while 16 stays 16.
     */
    private static int reComputeSampleSize(float scale) {
        int initialSize = Math.max(1, (int) Math.ceil((double) (1.0F / scale)));
        return initialSize <= 8 ? Util.nextPowerOf2(initialSize) : (initialSize + 8 - 1) / 8 * 8;
    }

    /**
     * Rounds 1/scale down, so the sample size never exceeds 1/scale and the decoded image stays at
     * least as large as requested. A scale of 1 or more, meaning an upscale, gives 1. A value of
     * 20 gives 16.
     */
    private static int computeSampleSizeLarger(float scale) {
        int initialSize = (int) Math.floor((double) (1.0F / scale));
        if (initialSize <= 1) {
            return 1;
        } else {
            return initialSize <= 8 ? Util.prevPowerOf2(initialSize) : initialSize / 8 * 8;
        }
    }

    /**
     * Two-pass decode. The first pass reads only the bounds. The sample size is then chosen so the
     * short side stays at or above 150 px, and is tightened further if the sampled pixel count
     * would still exceed the screen's. Example: 4000x3000 has a short side of 3000, giving scale
     * 0.05, a floor of 19 or 20 and a sample size of 16, so the image decodes at 250x187. Returns
     * null when the bounds or the pixels cannot be decoded.
     */
    public static Bitmap decodeThumbnail(String imagePath) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, opts);
        int width = opts.outWidth;
        int height = opts.outHeight;
        // BitmapFactory reports -1 for outWidth and outHeight when the file cannot be read as an
        // image, so this check routes unreadable paths to the null return.
        if (width >= 0 && height >= 0) {
            int shortSide = Math.min(width, height);
            int minimumThumbnailSize = 150;
            float minThumbScale = (float) minimumThumbnailSize / (float) shortSide;
            opts.inSampleSize = computeSampleSizeLarger(minThumbScale);
            // Pixel count of the screen as held in the ContextUtil statics. A thumbnail may cover
            // at most this many pixels.
            int screenMaxSize = ContextUtil.sScreenW * ContextUtil.sScreenH;
            if (width / opts.inSampleSize * (height / opts.inSampleSize) > screenMaxSize) {
                // Still larger than the screen area: compute sample size again.
                opts.inSampleSize = reComputeSampleSize((float) Math.sqrt((float) screenMaxSize / (width * height)));
            }
            // The same options object is reused, so the sample size chosen above applies to the
            // real decode.
            opts.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath, opts);
            if (bitmap == null) {
                LogUtil.w(TAG, "decodeThumbnail bitmap is null");
                return null;
            } else {
                // Copying fixes the returned config to ARGB_8888 and makes it immutable, whatever
                // config the decoder produced. The decoded original is recycled at once, so only
                // the copy's memory is kept.
                Bitmap bitmapCopy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                bitmap.recycle();
                return bitmapCopy;
            }
        } else {
            LogUtil.w(TAG, "decodeThumbnail failed because width or height < 0");
            return null;
        }
    }

    /**
     * Target size is each side times scale, rounded: 1000x750 at 0.3 gives 300x225. The pixels are
     * drawn through a scaled canvas rather than a matrix createBitmap call.
     */
    public static Bitmap resizeBitmapByScale(Bitmap bitmap, float scale, boolean recycle) {
        int width = Math.round((float) bitmap.getWidth() * scale);
        int height = Math.round((float) bitmap.getHeight() * scale);
        // When rounding leaves the size unchanged, the same object comes back and the recycle flag
        // is not acted on. Callers must compare the result with the input before recycling either
        // one.
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
            return bitmap;
        } else {
            Bitmap target = Bitmap.createBitmap(width, height, getConfig(bitmap));
            Canvas canvas = new Canvas(target);
            canvas.scale(scale, scale);
            Paint paint = new Paint(6);
            canvas.drawBitmap(bitmap, 0.0F, 0.0F, paint);
            if (recycle) {
                bitmap.recycle();
            }

            return target;
        }
    }

    /**
     * Bitmap.getConfig can return null, and ARGB_8888 is substituted so createBitmap always gets a
     * valid config.
     */
    private static Bitmap.Config getConfig(Bitmap bitmap) {
        Bitmap.Config config = bitmap.getConfig();
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }

        return config;
    }

    /**
     * The smaller ratio is used so that both sides fit within maxLength: 4000x3000 with maxLength
     * 1000 gives scale 0.25 and a 1000x750 result. A scale of 1 or more returns the input itself,
     * so this method never enlarges.
     */
    public static Bitmap resizeDownBySideLength(Bitmap bitmap, int maxLength, boolean recycle) {
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        float scale = Math.min((float) maxLength / (float) srcWidth, (float) maxLength / (float) srcHeight);
        if (scale >= 1.0F) {
            return bitmap;
        } else {
            return resizeBitmapByScale(bitmap, scale, recycle);
        }
    }

    /**
     * Scales so that the short side equals size, then centers the image on a size-by-size canvas,
     * which clips the overflow of the long side. Example: 400x300 to 150 gives scale 0.5 and
     * 200x150, translated by -25 on x. Small inputs are enlarged.
     */
    public static Bitmap resizeAndCropCenter(Bitmap bitmap, int size, boolean recycle) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w == size && h == size) {
            return bitmap;
        } else {
            float scale = (float) size / (float) Math.min(w, h);
            Bitmap target = Bitmap.createBitmap(size, size, getConfig(bitmap));
            int width = Math.round((float) bitmap.getWidth() * scale);
            int height = Math.round((float) bitmap.getHeight() * scale);
            Canvas canvas = new Canvas(target);
            canvas.translate((size - width) / 2.0F, (size - height) / 2.0F);
            canvas.scale(scale, scale);
            Paint paint = new Paint(6);
            canvas.drawBitmap(bitmap, 0.0F, 0.0F, paint);
            if (recycle) {
                bitmap.recycle();
            }

            return target;
        }
    }

    /**
     * Like resizeAndCropCenter, but it never enlarges, because size is first capped at the short
     * side. Only a square input that already fits returns unchanged. Any other input gets a new,
     * center-cropped square even when it is smaller than size.
     */
    public static Bitmap resizeDownAndCropCenter(Bitmap bitmap, int size, boolean recycle) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int minSide = Math.min(w, h);
        if (w == h && minSide <= size) {
            return bitmap;
        } else {
            // Example: 400x300 with size 500 caps size at 300. The scale is max(0.75, 1) = 1, and
            // the 400x300 image is shifted 50 px left into a 300x300 center crop.
            size = Math.min(size, minSide);
            float scale = Math.max((float) size / (float) bitmap.getWidth(), (float) size / (float) bitmap.getHeight());
            Bitmap target = Bitmap.createBitmap(size, size, getConfig(bitmap));
            int width = Math.round((float) bitmap.getWidth() * scale);
            int height = Math.round((float) bitmap.getHeight() * scale);
            Canvas canvas = new Canvas(target);
            canvas.translate((size - width) / 2.0F, (size - height) / 2.0F);
            canvas.scale(scale, scale);
            Paint paint = new Paint(6);
            canvas.drawBitmap(bitmap, 0.0F, 0.0F, paint);
            if (recycle) {
                bitmap.recycle();
            }

            return target;
        }
    }

    /**
     * Produces a 3:2 box that is width wide and width*2/3 tall, rounded down by integer division
     * (300 gives 200, 100 gives 66). The source is scaled so that its short side equals width and
     * is then centered. Example: 400x300 into 300x200 keeps scale 1 and is shifted by (-50, -50).
     */
    public static Bitmap resizeAndCropCenter(Bitmap bitmap, int width, boolean recycle, boolean ratio) {
        float scale = (float) width / (float) Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap target = Bitmap.createBitmap(width, width * 2 / 3, getConfig(bitmap));
        int dstWidth = Math.round((float) bitmap.getWidth() * scale);
        int dstHeight = Math.round((float) bitmap.getHeight() * scale);
        Canvas canvas = new Canvas(target);
        canvas.translate((width - dstWidth) / 2.0F, (width * 2 / 3 - dstHeight) / 2.0F);
        canvas.scale(scale, scale);
        Paint paint = new Paint(6);
        canvas.drawBitmap(bitmap, 0.0F, 0.0F, paint);
        if (recycle) {
            bitmap.recycle();
        }
        return target;
    }

    /**
     * A null input is a no-op. Any Throwable from recycle is logged and swallowed, so callers
     * never see a failure.
     */
    public static void recycleSilently(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        try {
            bitmap.recycle();
        } catch (Throwable e) {
            LogUtil.w(TAG, "unable recycle bitmap", e);
        }
    }

    /**
     * Rotation 0 returns the source itself, with no copy and no recycling. Other angles go through
     * a rotation matrix with filtering, and the output's width and height swap for 90 and 270.
     */
    public static Bitmap rotateBitmap(Bitmap source, int rotation, boolean recycle) {
        if (rotation == 0) {
            return source;
        } else {
            int w = source.getWidth();
            int h = source.getHeight();
            Matrix m = new Matrix();
            m.postRotate((float) rotation);
            Bitmap target = Bitmap.createBitmap(source, 0, 0, w, h, m, true);
            if (recycle) {
                source.recycle();
            }

            return target;
        }
    }

    /**
     * Drives MediaMetadataRetriever through reflection. The embedded picture is decoded first when
     * it is present and decodable. Otherwise the call falls back to getFrameAtTime with no
     * arguments. Method.invoke wraps exceptions raised inside the retriever, such as a bad path in
     * setDataSource, in InvocationTargetException, so those are logged and null is returned. The
     * bitmap variable is still null on every catch path, because a decoded picture has already
     * been returned.
     */
    public static Bitmap createVideoThumbnail(String filePath) {
        Bitmap bitmap = null;
        Class<?> clazz = null;
        Object instance = null;

        Bitmap result;
        try {
            clazz = Class.forName("android.media.MediaMetadataRetriever");
            instance = clazz.newInstance();
            Method method = clazz.getMethod("setDataSource", String.class);
            method.invoke(instance, filePath);
            byte[] art = (byte[]) clazz.getMethod("getEmbeddedPicture").invoke(instance);
            if (art != null) {
                bitmap = BitmapFactory.decodeByteArray(art, 0, art.length);
                if (bitmap != null) {
                    return bitmap;
                }
            }

            return (Bitmap) clazz.getMethod("getFrameAtTime").invoke(instance);
        } catch (IllegalArgumentException e) {
            result = null;
        } catch (RuntimeException e) {
            result = null;
            return result;
        } catch (InstantiationException e) {
            LogUtil.e(TAG, "createVideoThumbnail", e);
            return bitmap;
        } catch (InvocationTargetException e) {
            LogUtil.e(TAG, "createVideoThumbnail", e);
            return bitmap;
        } catch (ClassNotFoundException e) {
            LogUtil.e(TAG, "createVideoThumbnail", e);
            return bitmap;
        } catch (NoSuchMethodException e) {
            LogUtil.e(TAG, "createVideoThumbnail", e);
            return bitmap;
        } catch (IllegalAccessException e) {
            LogUtil.e(TAG, "createVideoThumbnail", e);
            return bitmap;
        } finally {
            // Runs after the returns above as well, so the retriever is released once the picture
            // or frame has been obtained. It is skipped only when construction itself failed.
            try {
                if (instance != null) {
                    Method method = clazz.getMethod("release");
                    method.invoke(instance);
                }
            } catch (Exception e) {
                // failures while releasing the retriever are ignored
            }
        }

        return result;
    }

    /**
     * Uses quality 90, the same value as DEFAULT_JPEG_QUALITY.
     */
    public static byte[] compressToBytes(Bitmap bitmap, byte rotation) {
        return compressToBytes(bitmap, 90, rotation);
    }

    /**
     * The output is one rotation byte followed by the JPEG stream, so it is not a plain JPEG file.
     * Readers must drop byte 0 before decoding. Closing a ByteArrayOutputStream has no effect, so
     * the IOException branch is not reached in practice.
     */
    public static byte[] compressToBytes(Bitmap bitmap, int quality, byte rotation) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(rotation);
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        byte[] jpegData = stream.toByteArray();
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return jpegData;
    }

    /**
     * Matching is case-insensitive after lowercasing. "image/PNG" matches, while "image/gif" and a
     * null type do not.
     */
    public static boolean isSupportedByRegionDecoder(String mimeType) {
        if (mimeType == null) {
            return false;
        } else {
            mimeType = mimeType.toLowerCase();
            return mimeType.startsWith("image/") && (mimeType.equals("image/jpeg") || mimeType.endsWith("image/jpg") || mimeType.endsWith("image/png") || mimeType.endsWith("image/tif") || mimeType.endsWith("image/mpo"));
        }
    }

    /**
     * Only the exact type image/jpeg, in any case, passes. "image/jpg" returns false here even
     * though the region-decoder check above accepts it.
     */
    public static boolean isRotationSupported(String mimeType) {
        return mimeType == null ? false : mimeType.toLowerCase().equals("image/jpeg");
    }

    /**
     * Builds an ARGB_8888 bitmap from packed pixels, using stride as the width, so colors must
     * hold at least stride*height entries. It then rotates the bitmap, which recycles the
     * unrotated one, and stretches the result to exactly screenWidth by screenHeight without
     * keeping the aspect ratio.
     */
    public static Bitmap createScaleBitmap(int[] colors, int stride, int height, int screenWidth, int screenHeight, int angle) {
        Bitmap bitmap = Bitmap.createBitmap(colors, stride, height, Bitmap.Config.ARGB_8888);
        bitmap = getRotateBitmap(angle, bitmap);
        Bitmap bitmapScale = null;
        if (bitmap != null) {
            bitmapScale = Bitmap.createScaledBitmap(bitmap, screenWidth, screenHeight, true);
        }

        // createScaledBitmap can return its input when the size already matches, so the
        // intermediate bitmap is recycled only when a separate scaled copy exists.
        if (bitmap == null || bitmapScale == bitmap) {
            return bitmapScale;
        }

        bitmap.recycle();
        return bitmapScale;
    }

    /**
     * Center-crops and scales through ThumbnailUtils.extractThumbnail, then recycles the source
     * unless the same object came back. The null check keeps recycle from being called on a null
     * source.
     */
    public static Bitmap createBitmap(Bitmap source, int dstWidth, int dstHeight) {
        Bitmap bitmapThumbnail = ThumbnailUtils.extractThumbnail(source, dstWidth, dstHeight, 2);
        if (source == null || source == bitmapThumbnail) {
            return bitmapThumbnail;
        }

        source.recycle();
        return bitmapThumbnail;
    }

    /**
     * Returns null for a null or already-recycled input. Unlike createBitmapForAngle, this method
     * always recycles the input when a different bitmap is produced; there is no flag to keep it.
     */
    public static Bitmap getRotateBitmap(int angle, Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            Matrix matrix = new Matrix();
            matrix.postRotate((float) angle);
            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // Bitmap.createBitmap may return the same object, for example at angle 0, and that
            // case must not be recycled because it is the result.
            if (bitmap != null && bitmap != resizedBitmap) {
                bitmap.recycle();
            }

            return resizedBitmap;
        } else {
            return null;
        }
    }

    /**
     * Makes a transparent ARGB_8888 canvas and paints an opaque rounded rectangle with a 20 px
     * corner radius as a mask. The input is then drawn in SRC_IN mode, which keeps input pixels
     * only where the mask has alpha. The input is never recycled. An Exception, though not an
     * Error, returns the input unchanged.
     */
    public static Bitmap createRoundedCornerBitmap(Bitmap input) {
        Bitmap output;
        try {
            output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, input.getWidth(), input.getHeight());
            RectF rectF = new RectF(new Rect(0, 0, input.getWidth(), input.getHeight()));
            paint.setAntiAlias(true);
            // Clears the canvas to fully transparent, so the corners outside the mask stay
            // transparent after SRC_IN.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(-16777216);
            canvas.drawRoundRect(rectF, 20.0F, 20.0F, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(input, rect, rect, paint);
            return output;
        } catch (Exception e) {
            return input;
        }
    }

    /**
     * Fills a widthSource by heightSource canvas with borderColor, scales the source into the
     * inner area shrunk by borderWidth on every side, and then rounds the corners. Example:
     * 200x200 with a 5 px border draws a 190x190 copy at (5,5). widthSource and heightSource must
     * exceed 2*borderWidth, because createScaledBitmap rejects sizes of 0 or less.
     */
    public static Bitmap createBorderBitmap(Bitmap bitmap, int widthSource, int heightSource, int borderColor, int borderWidth) {
        if (bitmap != null && !bitmap.isRecycled()) {
            Bitmap output = Bitmap.createBitmap(widthSource, heightSource, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            canvas.drawColor(borderColor);
            Bitmap biSrc = Bitmap.createScaledBitmap(bitmap, widthSource - borderWidth * 2, heightSource - borderWidth * 2, true);
            canvas.translate((float) borderWidth, (float) borderWidth);
            canvas.drawBitmap(biSrc, 0.0F, 0.0F, null);
            Bitmap bi = createRoundedCornerBitmap(output);
            // createRoundedCornerBitmap returns its input when it fails, so the intermediate is
            // recycled only when it is not the bitmap being returned.
            if (output != null && bi != output) {
                output.recycle();
            }

            if (biSrc != null && bi != biSrc) {
                biSrc.recycle();
            }

            return bi;
        } else {
            return null;
        }
    }

    /**
     * Uses the larger of the two ratios, so the result covers both screen dimensions and overflows
     * the other one without cropping. Example: 1000x500 for 1080x1920 takes 3.84 and yields
     * 3840x1920. The source is recycled whenever a new bitmap was made.
     */
    public static Bitmap scaleBitmap(Bitmap source, int screenWidth, int screenHeight) {
        if (source != null && !source.isRecycled()) {
            int sourceWidth = source.getWidth();
            int sourceHeight = source.getHeight();
            Matrix matrix = new Matrix();
            float sw = (float) screenWidth * 1.0F / (float) sourceWidth;
            float sh = (float) screenHeight * 1.0F / (float) sourceHeight;
            float scale = Math.max(sw, sh);
            matrix.postScale(scale, scale);
            Bitmap scaled = Bitmap.createBitmap(source, 0, 0, sourceWidth, sourceHeight, matrix, true);
            if (scaled != source) {
                source.recycle();
            }
            return scaled;
        } else {
            return null;
        }
    }

    /**
     * Writes the pixels as a JPEG at quality 100 to the given path. colors must hold stride*height
     * entries. File and stream errors are printed and swallowed, so callers get no signal of
     * failure.
     */
    public static void writeBitmapToSdcard(int[] colors, int stride, int height, String fileName) {
        Bitmap bitmap = Bitmap.createBitmap(colors, stride, height, Bitmap.Config.ARGB_8888);

        try {
            FileOutputStream out = new FileOutputStream(fileName);
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }

            out.close();
            if (bitmap != null) {
                bitmap.recycle();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Applies a 3x3 weighted blur whose weights sum to 16, so dividing by 16 gives a weighted
     * average: a uniform gray of 100 sums to 1600 and divides back to 100. The one-pixel border
     * keeps its original color. The result is an opaque RGB_565 bitmap, so source alpha is
     * dropped.
     */
    public static Bitmap convertToBlur(Bitmap bitmap) {
        int[] weight = new int[]{1, 2, 1, 2, 4, 2, 1, 2, 1};
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        Bitmap faceBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        int[] pixelArray = new int[width * height];
        bitmap.getPixels(pixelArray, 0, width, 0, 0, width, height);

        // The loops start at 1 and stop one short of each edge, so all nine neighbor reads stay
        // inside the array.
        for (int i = 1; i < height - 1; ++i) {
            for (int j = 1; j < width - 1; ++j) {
                int index = 0;
                int r = 0;
                int g = 0;
                int b = 0;

                for (int m = -1; m <= 1; ++m) {
                    for (int n = -1; n <= 1; ++n) {
                        int pixel = pixelArray[(i + m) * width + j + n];
                        int va = Color.red(pixel);
                        int vb = Color.green(pixel);
                        int vc = Color.blue(pixel);
                        r += weight[index] * va;
                        g += weight[index] * vb;
                        b += weight[index] * vc;
                        ++index;
                    }
                }

                r /= 16;
                g /= 16;
                b /= 16;
                r = Math.min(255, Math.max(0, r));
                g = Math.min(255, Math.max(0, g));
                b = Math.min(255, Math.max(0, b));
                pixelArray[i * width + j] = Color.argb(255, r, g, b);
            }
        }

        faceBitmap.setPixels(pixelArray, 0, width, 0, 0, width, height);
        return faceBitmap;
    }

    /**
     * Integer.highestOneBit keeps only the top set bit: 12 gives 8, and 8 stays 8. Zero and
     * negative values throw IllegalArgumentException.
     */
    public static int prevPowerOf2(int n) {
        if (n <= 0) {
            throw new IllegalArgumentException();
        } else {
            return Integer.highestOneBit(n);
        }
    }

    /**
     * Decodes only the bounds of the encoded bytes, then sizes the sample so the image's sides
     * stay near or above the shorter screen side. The ContextUtil screen fields must already hold
     * nonzero values, or the integer division throws.
     */
    public static int getInSampleSize(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int screenSideSize = Math.min(ContextUtil.sScreenW, ContextUtil.sScreenH);
        return computeSampleSizeLarger(options.outWidth, options.outHeight, screenSideSize);
    }

    /**
     * Stack blur over a mutable copy, so the source is left untouched. A horizontal pass writes
     * per-pixel channel sums into r, g and b, and a vertical pass blurs those sums and writes them
     * back into pix with the original alpha. Each pixel gets a triangular weight of
     * radius+1-|offset| within the window. A radius below 1 returns null.
     */
    public Bitmap fastblur(Bitmap sentBitmap, int radius) {
        Bitmap bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);
        if (radius < 1) {
            return null;
        } else {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int wh = w * h;
            int[] pix = new int[wh];
            LogUtil.e("pix", w + " " + h + " " + wh);
            bitmap.getPixels(pix, 0, w, 0, 0, w, h);
            int wm = w - 1;
            int hm = h - 1;
            // div is the window length, 2*radius+1.
            int div = radius + radius + 1;
            int[] r = new int[wh];
            int[] g = new int[wh];
            int[] b = new int[wh];
            int[] vmin = new int[Math.max(w, h)];
            // divsum becomes (radius+1)^2, the sum of the triangular weights. For radius 2 the
            // weights are 1,2,3,2,1, which sum to 9. The dv table then maps any weighted sum up to
            // 255*divsum straight to its average, avoiding a division per pixel.
            int divsum = div + 1 >> 1;
            divsum *= divsum;
            int dv_len = 256 * divsum;
            int[] dv = new int[dv_len];
            for (int i = 0; i < dv_len; ++i) {
                dv[i] = i / divsum;
            }

            // circular buffer holding the RGB values inside the blur window
            int[][] stack = new int[div][3];
            int r1 = radius + 1;
            int yi = 0;
            int yw = 0;

            // horizontal pass
            for (int y = 0; y < h; ++y) {
                int rsum = 0;
                int gsum = 0;
                int bsum = 0;
                int routsum = 0;
                int goutsum = 0;
                int boutsum = 0;
                int rinsum = 0;
                int ginsum = 0;
                int binsum = 0;

                // Seeds the window for the row's first pixel. Offsets left of 0 reuse pixel 0 and
                // offsets past the end reuse the last pixel, so edges are extended. outsum
                // collects the center and left half, and insum collects the right half.
                for (int i = -radius; i <= radius; ++i) {
                    int p = pix[yi + Math.min(wm, Math.max(i, 0))];
                    int[] stackpointer = stack[i + radius];
                    // The masks and shifts extract the red, green and blue bytes of a packed ARGB
                    // pixel.
                    stackpointer[0] = (p & 16711680) >> 16;
                    stackpointer[1] = (p & '\uff00') >> 8;
                    stackpointer[2] = p & 255;
                    int rbs = r1 - Math.abs(i);
                    rsum += stackpointer[0] * rbs;
                    gsum += stackpointer[1] * rbs;
                    bsum += stackpointer[2] * rbs;
                    if (i > 0) {
                        rinsum += stackpointer[0];
                        ginsum += stackpointer[1];
                        binsum += stackpointer[2];
                    } else {
                        routsum += stackpointer[0];
                        goutsum += stackpointer[1];
                        boutsum += stackpointer[2];
                    }
                }

                int stackpointer1 = radius;

                for (int x = 0; x < w; ++x) {
                    r[yi] = dv[rsum];
                    g[yi] = dv[gsum];
                    b[yi] = dv[bsum];
                    // Moving one step right lowers every left-half pixel's weight by one, so
                    // outsum is subtracted from the running sum. The oldest slot, the pixel
                    // leaving the window, is then dropped from outsum and refilled with the
                    // incoming pixel.
                    rsum -= routsum;
                    gsum -= goutsum;
                    bsum -= boutsum;
                    // (stackpointer1 - radius + div) % div is the slot radius positions behind the
                    // center, which is the leftmost pixel in the circular buffer. Adding div keeps
                    // the dividend non-negative.
                    int[] stackpointer = stack[(stackpointer1 - radius + div) % div];
                    routsum -= stackpointer[0];
                    goutsum -= stackpointer[1];
                    boutsum -= stackpointer[2];
                    // The clamped index of the incoming pixel, x+radius+1 capped at the last
                    // column, is the same for every row, so it is cached on row 0 and reused.
                    if (y == 0) {
                        vmin[x] = Math.min(x + radius + 1, wm);
                    }

                    int p = pix[yw + vmin[x]];
                    stackpointer[0] = (p & 16711680) >> 16;
                    stackpointer[1] = (p & '\uff00') >> 8;
                    stackpointer[2] = p & 255;
                    rinsum += stackpointer[0];
                    ginsum += stackpointer[1];
                    binsum += stackpointer[2];
                    // The incoming pixel's weight is added through insum, raising every right-half
                    // weight by one. After the center advances, its pixel moves from insum to
                    // outsum.
                    rsum += rinsum;
                    gsum += ginsum;
                    bsum += binsum;
                    ++stackpointer1;
                    stackpointer1 %= div;
                    stackpointer = stack[stackpointer1 % div];
                    routsum += stackpointer[0];
                    goutsum += stackpointer[1];
                    boutsum += stackpointer[2];
                    rinsum -= stackpointer[0];
                    ginsum -= stackpointer[1];
                    binsum -= stackpointer[2];
                    ++yi;
                }

                yw += w;
            }

            // vertical pass
            for (int x = 0; x < w; ++x) {
                int rsum = 0;
                int gsum = 0;
                int bsum = 0;
                int routsum = 0;
                int goutsum = 0;
                int boutsum = 0;
                int rinsum = 0;
                int ginsum = 0;
                int binsum = 0;
                // yp starts radius rows above the top, and Math.max(0, yp) clamps those rows to
                // row 0, extending the top edge the same way the horizontal pass does.
                int yp = -radius * w;

                for (int i = -radius; i <= radius; ++i) {
                    yi = Math.max(0, yp) + x;
                    int[] stackpointer = stack[i + radius];
                    stackpointer[0] = r[yi];
                    stackpointer[1] = g[yi];
                    stackpointer[2] = b[yi];
                    int rbs = r1 - Math.abs(i);
                    rsum += r[yi] * rbs;
                    gsum += g[yi] * rbs;
                    bsum += b[yi] * rbs;
                    if (i > 0) {
                        rinsum += stackpointer[0];
                        ginsum += stackpointer[1];
                        binsum += stackpointer[2];
                    } else {
                        routsum += stackpointer[0];
                        goutsum += stackpointer[1];
                        boutsum += stackpointer[2];
                    }

                    // Stops advancing once i reaches the last row index, so window rows past the
                    // bottom of a short image reuse that last row.
                    if (i < hm) {
                        yp += w;
                    }
                }

                yi = x;
                int stackpointer1 = radius;

                for (int y = 0; y < h; ++y) {
                    // Keeps the original alpha byte and replaces the color bytes with the averaged
                    // vertical sums.
                    pix[yi] = pix[yi] & -16777216 | dv[rsum] << 16 | dv[gsum] << 8 | dv[bsum];
                    rsum -= routsum;
                    gsum -= goutsum;
                    bsum -= boutsum;
                    int[] stackpointer = stack[(stackpointer1 - radius + div) % div];
                    routsum -= stackpointer[0];
                    goutsum -= stackpointer[1];
                    boutsum -= stackpointer[2];
                    // vmin is reused from the horizontal pass. Here it stores the row offset
                    // (y+radius+1, capped at the last row, times w) of the incoming pixel, filled
                    // on column 0 and shared by all columns.
                    if (x == 0) {
                        vmin[y] = Math.min(y + r1, hm) * w;
                    }

                    int p = x + vmin[y];
                    stackpointer[0] = r[p];
                    stackpointer[1] = g[p];
                    stackpointer[2] = b[p];
                    rinsum += stackpointer[0];
                    ginsum += stackpointer[1];
                    binsum += stackpointer[2];
                    rsum += rinsum;
                    gsum += ginsum;
                    bsum += binsum;
                    ++stackpointer1;
                    stackpointer1 %= div;
                    stackpointer = stack[stackpointer1];
                    routsum += stackpointer[0];
                    goutsum += stackpointer[1];
                    boutsum += stackpointer[2];
                    rinsum -= stackpointer[0];
                    ginsum -= stackpointer[1];
                    binsum -= stackpointer[2];
                    yi += w;
                }
            }

            LogUtil.e("pix", w + " " + h + " " + wh);
            bitmap.setPixels(pix, 0, w, 0, 0, w, h);
            return bitmap;
        }
    }

    /**
     * Scales so that the short side equals width. The output is always width wide and the scaled
     * long side tall, whichever way the source is oriented. Example: 300x400 with width 150 gives
     * 150x200. The source is returned unchanged when its short side already equals width, and it
     * is recycled when a new bitmap is made.
     */
    public static Bitmap createRatioBitmap(Bitmap source, int width) {
        if (source != null && !source.isRecycled()) {
            int sourceWidth = source.getWidth();
            int sourceHeight = source.getHeight();
            int sourceShortSide = Math.min(sourceWidth, sourceHeight);
            int height = Math.max(sourceWidth, sourceHeight);
            if (sourceShortSide == width) {
                return source;
            } else {
                float shortScale = (float) width * 1.0F / (float) sourceShortSide;
                Bitmap scaled = Bitmap.createScaledBitmap(source, width, (int) ((float) height * shortScale), true);
                if (scaled != null && scaled != source) {
                    source.recycle();
                }

                return scaled;
            }
        } else {
            return null;
        }
    }

    /**
     * Side lengths are truncated by the int cast: 101x51 at 0.5 gives 50x25. The source is not
     * recycled, and a scale that truncates a side to 0 makes createScaledBitmap throw.
     */
    public static Bitmap getScaleBitmap(Bitmap source, float scale) {
        if (source != null && !source.isRecycled()) {
            source = Bitmap.createScaledBitmap(source, (int) ((float) source.getWidth() * scale), (int) ((float) source.getHeight() * scale), true);
            return source;
        } else {
            return null;
        }
    }

    public static void setEnterAngle(int rotation) {
        mEnterAngle = rotation;
    }

    public static int getEnterAngle() {
        return mEnterAngle;
    }

    public static void setCurAngle(int rotation) {
        mCurAngle = rotation;
    }

    public static int getCurAngle() {
        return mCurAngle;
    }

    public static void setTransformAngle(int rotation) {
        mTransformAngle = rotation;
    }

    public static int getTransformAngle() {
        return mTransformAngle;
    }

    /**
     * setCurArea copies the coordinates into the single shared Rect, and getCurArea returns that
     * same instance. Changes a caller makes to the returned Rect therefore change the stored area.
     */
    public static void setCurArea(Rect area) {
        mCurArea.set(area);
    }

    public static Rect getCurArea() {
        return mCurArea;
    }

    public static void setScale(float scale) {
        mScale = scale;
    }

    public static float getScale() {
        return mScale;
    }

    /**
     * Same rotation as getRotateBitmap, but the input is recycled only when selfReclaimed is true
     * and a different bitmap came back.
     */
    public static Bitmap createBitmapForAngle(int angle, Bitmap bitmap, boolean selfReclaimed) {
        if (bitmap != null && !bitmap.isRecycled()) {
            Matrix matrix = new Matrix();
            matrix.postRotate((float) angle);
            Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (selfReclaimed && rotateBitmap != null && rotateBitmap != bitmap) {
                bitmap.recycle();
            }

            return rotateBitmap;
        } else {
            return null;
        }
    }

    /**
     * Creates the shared 1x1 bitmap on first use. The second null check inside the class lock
     * stops two threads that both saw null from each creating one.
     */
    private static Bitmap getDummy() {
        if (DUMMY == null) {
            synchronized (BitmapUtils.class) {
                if (DUMMY == null) {
                    DUMMY = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
                }
            }
        }

        return DUMMY;
    }

    /**
     * Returns an immutable copy, so callers may recycle their bitmap without affecting the shared
     * one.
     */
    public static Bitmap createDummy() {
        return getDummy().copy(Bitmap.Config.RGB_565, false);
    }

    /**
     * Rotates through a matrix when rotate is nonzero and encodes the result as JPEG at the given
     * quality. The width and height stored in JpegData come from the input bitmap before rotation,
     * so for 90 or 270 they are the swapped sides of the encoded image. On IOException, whatever
     * was assigned before it is still returned.
     */
    public static JpegData compressJpeg(Bitmap bitmap, int quality, int rotate) {
        int imageWidth = 0;
        int imageHeight = 0;
        byte[] data = null;

        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Bitmap rotatedBitmap = null;
            if (rotate != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate((float) rotate);
                rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } else {
                rotatedBitmap = bitmap;
            }

            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            data = out.toByteArray();
        } catch (IOException e) {
            LogUtil.e(TAG, "compressJpeg: ", e);
        }

        return new JpegData(data, imageWidth, imageHeight);
    }

    /**
     * The orientation argument works as a maximum side length here. When it is positive and the
     * crop's longer side exceeds it, both axes are scaled by orientation/maxsize: a 4000x3000 crop
     * with 2000 becomes 2000x1500. Otherwise the matrix stays null and the crop keeps its size.
     * sizeLimitOn is passed as createBitmap's filter flag.
     */
    public static Bitmap getCroppedAndScaledBitmap(Bitmap bitmap, Rect croppingRect, int orientation, boolean sizeLimitOn) {
        int cropWidth = croppingRect.width();
        int cropHeight = croppingRect.height();
        int maxsize = Math.max(cropWidth, cropHeight);
        Matrix matrix = null;
        if (orientation > 0 && maxsize > orientation) {
            float ratio = (float) orientation / (float) maxsize;
            matrix = new Matrix();
            matrix.setScale(ratio, ratio, cropWidth / 2.0F, cropHeight / 2.0F);
        }

        LogUtil.i(TAG, "getCroppedAndScaledBitmap: " + croppingRect);
        return Bitmap.createBitmap(bitmap, croppingRect.left, croppingRect.top, cropWidth, cropHeight, matrix, sizeLimitOn);
    }

    /**
     * The buffer must hold width*height packed ARGB_8888 pixels, and it is rewound to position 0
     * before copying. The scale, an optional horizontal mirror and the rotation are applied in one
     * createBitmap call, and the unscaled bitmap is recycled when a new one results.
     */
    public static Bitmap getBitmapFromByteBuffer(ByteBuffer buffer, int width, int height, boolean frontMirror, float previewScale, int imageRotation) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ((Buffer) buffer).position(0);
        bitmap.copyPixelsFromBuffer(buffer);
        Matrix matrix = new Matrix();
        float xScale = previewScale;
        // Mirroring with a negative x scale reverses the sense of rotation, so 90 and 270 are
        // swapped by adding or subtracting 180. A mirrored frame at 90 is therefore rotated by
        // 270. 0 and 180 need no change.
        if (frontMirror) {
            xScale = -previewScale;
            if (90 == imageRotation) {
                imageRotation += 180;
            } else if (270 == imageRotation) {
                imageRotation -= 180;
            }
        }
        matrix.postScale(xScale, previewScale);
        matrix.postRotate(imageRotation);
        Bitmap thumbnail = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (thumbnail != bitmap) {
            bitmap.recycle();
        }
        LogUtil.i(TAG, "onOneShotPreviewFrameData: thumbnail=" + thumbnail +
                ", thread=" + Thread.currentThread());
        return thumbnail;
    }

    /**
     * The bitmap takes the drawable's intrinsic size. A drawable without one reports -1, which
     * createBitmap rejects with an exception.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap getCustomSelectBitmap(String keyMode, int resourceBitmap, String cachedName, Context context) {
        return getCustomSelectBitmap(keyMode, resourceBitmap, cachedName, context, Color.BLACK);
    }

    /**
     * Builds a square badge whose side comes from the bottom_function_btn_size dimension. The
     * drawable is drawn at its intrinsic size from the top-left corner, not scaled to fit, and
     * keyMode is drawn bold and centered horizontally with its baseline at the margin dimension.
     * The previous bitmap cached under cachedName is recycled first.
     */
    public static Bitmap getCustomSelectBitmap(String keyMode, int resourceBitmap, String cachedName, Context context, int textColor) {
        Bitmap bitmap = (Bitmap) mCustomBitmapMap.get(cachedName);
        if (bitmap != null) {
            bitmap.recycle();
        }

        int w = context.getResources().getDimensionPixelSize(R.dimen.bottom_function_btn_size);
        bitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
        mCustomBitmapMap.put(cachedName, bitmap);
        Canvas canvas = new Canvas(bitmap);
        Drawable drawable = ContextCompat.getDrawable(context, resourceBitmap);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
        }

        TextPaint paint = new TextPaint();
        paint.setTypeface(ContextUtil.sNormalTypeface);
        paint.setAntiAlias(true);
        paint.setColor(textColor);
        paint.setFakeBoldText(true);
        int textSize = context.getResources().getDimensionPixelSize(R.dimen.custom_btn_inside_text_size);
        float github_text_marginTop = context.getResources().getDimension(R.dimen.custom_btn_inside_text_margin_top);
        paint.setTextSize((float) textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(keyMode, (float) w / 2.0F, github_text_marginTop, paint);
        return bitmap;
    }

    /**
     * Convenience form with no extra date or location text, no shadow and no maximum size;
     * maxWidth and maxHeight of 0 disable the caps.
     */
    public static Bitmap getWaterMarkBitmap(String keyMode, int resourceBitmap, String cachedName, Context context, int textColor,
                                            Typeface typeface, Paint.Align textAlign, int minWidth, int height, int textSize,
                                            int dateLocBottomMargin, int textRes, int type) {
        return getWaterMarkBitmap(keyMode, null, resourceBitmap, cachedName, context, textColor, null, typeface, textAlign, minWidth,
                height, textSize, (float) dateLocBottomMargin, textRes, type, 0, 0);
    }

    /**
     * Measures the text to size the bitmap, recycles any cached bitmap under cachedName, and draws
     * the optional drawable and then the text. When textRes is above -1, a single bold line is
     * drawn at that dimension's baseline. Otherwise, at type 1 or more, keyMode sits at the bottom
     * and the date line is drawn bottomMargin above the bottom edge.
     */
    public static Bitmap getWaterMarkBitmap(String keyMode, String dateLoc, int resourceBitmap, String cachedName, Context context,
                                            int textColor, BitmapUtils.ShadowLayer layer, Typeface typeface, Paint.Align textAlign, int minWidth,
                                            int height, int textSize, float dateLocBottomMargin, int textRes, int type,
                                            int maxWidth, int maxHeight) {
        TextPaint paint = new TextPaint();
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        paint.setColor(textColor);
        paint.setTextSize((float) textSize);
        if (layer != null) {
            paint.setShadowLayer(layer.radius, layer.x, layer.y, layer.color);
        }
        float mainWidth = paint.measureText(keyMode);
        String showTime = null;
        String formatDateLoc = dateLoc;
        // At type 2 or more the time is taken from the current clock. If dateLoc is also given,
        // the line reads as the time, a space, then dateLoc. With dateLoc null the time stands
        // alone, and below type 2 dateLoc stands alone.
        if (type >= 2) {
            SimpleDateFormat sdf = new SimpleDateFormat(WATERMARK_DATE_FORMAT, Locale.ENGLISH);
            showTime = sdf.format(new Date(System.currentTimeMillis()));
        }
        if (dateLoc != null) {
            if (showTime != null) {
                formatDateLoc = showTime + " " + dateLoc;
            }
        } else {
            formatDateLoc = showTime;
        }

        float tempWidth;
        if (formatDateLoc != null) {
            // With a date line, the width is the larger of the main text plus one textSize and the
            // date line, rounded up. Example: 100.4 + 20 against 90 gives 121. minWidth then
            // raises it and a positive maxWidth lowers it. Without a date line, mainWidth is
            // truncated with no textSize padding.
            tempWidth = Math.max(mainWidth + (float) textSize, paint.measureText(formatDateLoc));
            tempWidth = (float) Math.ceil((double) tempWidth);
        } else {
            tempWidth = mainWidth;
        }

        int bitmapWidth = Math.max((int) tempWidth, minWidth);
        if (maxWidth > 0) {
            bitmapWidth = Math.min(maxWidth, bitmapWidth);
        }
        if (maxHeight > 0) {
            height = Math.min(maxHeight, height);
        }
        Bitmap bitmap = (Bitmap) mCustomBitmapMap.get(cachedName);
        if (bitmap != null) {
            bitmap.recycle();
        }

        bitmap = Bitmap.createBitmap(bitmapWidth, height, Bitmap.Config.ARGB_8888);
        mCustomBitmapMap.put(cachedName, bitmap);
        Canvas canvas = new Canvas(bitmap);
        if (resourceBitmap > -1) {
            Drawable drawable = ContextCompat.getDrawable(context, resourceBitmap);
            if (drawable != null) {
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                drawable.draw(canvas);
            }
        }
        // The x is the bitmap's center for every textAlign value, so only CENTER places the text
        // centered.
        if (textRes > -1) {
            paint.setFakeBoldText(true);
            paint.setTextSize((float) textSize);
            paint.setTextAlign(textAlign);
            canvas.drawText(keyMode, (float) bitmapWidth / 2.0F, context.getResources().getDimension(textRes), paint);
        } else {
            boolean enableDateLoc = formatDateLoc != null && !"".equals(formatDateLoc);
            LogUtil.i(TAG, "getWaterMarkBitmap: type=" + type + ",dateLoc=" + enableDateLoc);
            if (type >= 1) {
                drawWaterMarkExif(0.0F, height, paint, canvas, keyMode, textSize, type);
                if (enableDateLoc) {
                    drawWaterMarkDateLoc(0.0F, height, dateLocBottomMargin, paint, canvas, formatDateLoc, textSize, type);
                }
            }
        }
        return bitmap;
    }

    /**
     * Draws at x 0 with its baseline bottomMargin above the bottom edge, using the paint's current
     * alignment and shadow.
     */
    private static void drawWaterMarkDateLoc(float leftMargin, int height, float bottomMargin, TextPaint paint, Canvas dst, String content, int textSize, int type) {
        dst.drawText(content, 0.0F, (float) height - bottomMargin, paint);
    }

    /**
     * Raising the baseline by the font's descent keeps descenders inside the bitmap's bottom edge.
     */
    private static void drawWaterMarkExif(float leftMargin, int height, TextPaint paint, Canvas dst, String content, int textSize, int type) {
        dst.drawText(content, 0.0F, (float) height - paint.getFontMetrics().descent, paint);
    }

    /**
     * Scaling x by -1 flips the image around x = 0, and translating by the width moves it back
     * into view, so a pixel at x maps to width - x: in a 100 px wide image, 10 lands at 90. The
     * source is not recycled and the output is always ARGB_8888.
     */
    public static Bitmap mirrorConvert(Bitmap source) {
        if (source != null && !source.isRecycled()) {
            Canvas canvas = new Canvas();
            Bitmap newBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            canvas.setBitmap(newBitmap);
            Matrix matrix = new Matrix();
            matrix.postScale(-1.0F, 1.0F);
            matrix.postTranslate((float) source.getWidth(), 0.0F);
            canvas.drawBitmap(source, matrix, null);
            return newBitmap;
        } else {
            return null;
        }
    }

    /**
     * Maps 90 and 270 to 10, the LANDSCAPE value, and every other value, including 0, 180 and
     * negatives, to 11, the PORTRAIT value.
     */
    public byte getScreenOrientation(int orientation) {
        return (byte) (orientation != 270 && orientation != 90 ? 11 : 10);
    }

    /**
     * Immutable shadow settings that getWaterMarkBitmap passes to setShadowLayer as radius, x
     * offset, y offset and color.
     */
    public static class ShadowLayer {
        public final float x;
        public final float y;
        public final float radius;
        public final int color;

        public ShadowLayer(float px, float py, float pradius, int pcolor) {
            this.x = px;
            this.y = py;
            this.radius = pradius;
            this.color = pcolor;
        }
    }
}

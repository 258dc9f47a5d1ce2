package com.taltato.camera.ui.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorSpace;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.Image;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.taltato.camera.R;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.captureUtil.PostProcessTask;
import com.taltato.camera.ui.commonui.Rotatable;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.yuvutils.YuvUtils;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Helpers of the camera screen: turning view trees with the device orientation, click debouncing,
 * text drawables and sub-mode names.
 */
public class Utils {
    private static final long FAST_CLICK_INTERVAL_MS = 500;
    private static long sLastClickTime;
    private static int sLastClickViewId = View.NO_ID;

    /**
     * Sticker icons, in the order of Constant.STICKER_ASSET_NAMES.
     */
    public static final int[] STICKER_ICON_IDS = {
            R.drawable.sticker_cancel, R.drawable.sticker_airline_stewardess, R.drawable.sticker_balloon,
            R.drawable.sticker_bear, R.drawable.sticker_bell_cat, R.drawable.sticker_blue_bear,
            R.drawable.sticker_dandelion, R.drawable.sticker_dazzle_light, R.drawable.sticker_deer,
            R.drawable.sticker_diadema, R.drawable.sticker_dog, R.drawable.sticker_fluorescence,
            R.drawable.sticker_hot_water_bear, R.drawable.sticker_imperial_crown, R.drawable.sticker_jam_bear,
            R.drawable.sticker_lantern_girl, R.drawable.sticker_lolipop_rabbit, R.drawable.sticker_pine_apple,
            R.drawable.sticker_pink_cat, R.drawable.sticker_pink_flower, R.drawable.sticker_rabbit,
            R.drawable.sticker_star, R.drawable.sticker_white_flowers, R.drawable.sticker_white_rabbit};

    /**
     * Turns the Rotatable views of the tree to the orientation; the search stops at each Rotatable.
     */
    public static void setOrientation(View view, int orientation, boolean animation) {
        setOrientation(view, orientation, animation, null);
    }

    /**
     * As {@link #setOrientation(View, int, boolean)}, leaving out the excluded view and its
     * children.
     */
    public static void setOrientation(View view, int orientation, boolean animation, View exclude) {
        if (view == null || view == exclude) {
            return;
        }
        if (view instanceof Rotatable) {
            // A Rotatable turns its own content, children included.
            ((Rotatable) view).setOrientation(orientation, animation);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0, count = group.getChildCount(); i < count; i++) {
                setOrientation(group.getChildAt(i), orientation, animation, exclude);
            }
        }
    }

    /**
     * True when the same view was clicked less than half a second ago; the click is then dropped.
     */
    public static boolean isFastClick(View view) {
        return isFastClick(view, FAST_CLICK_INTERVAL_MS);
    }

    /**
     * As {@link #isFastClick(View)}, with the interval in ms.
     */
    public static boolean isFastClick(View view, long intervalMs) {
        long now = SystemClock.elapsedRealtime();
        int id = view == null ? View.NO_ID : view.getId();
        boolean fast = id == sLastClickViewId && now - sLastClickTime < intervalMs;
        if (!fast) {
            sLastClickTime = now;
            sLastClickViewId = id;
        }
        return fast;
    }

    /**
     * An EV step as text with its sign: 2 gives "+2", -1 gives "-1", 0 gives "0".
     */
    public static String degree2StringWithPlus(int value, Context context) {
        return value > 0 ? "+" + value : String.valueOf(value);
    }

    /**
     * The string drawn as a white bold label on a transparent drawable (top-bar icons that are
     * text).
     */
    public static Drawable stringToDrawable(Resources res, int strRes) {
        String text = res.getString(strRes);
        float density = res.getDisplayMetrics().density;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFFFFF);
        paint.setFakeBoldText(true);
        paint.setTextSize(12 * density);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int pad = (int) (2 * density);
        int w = Math.max(1, bounds.width() + pad * 2);
        int h = Math.max(1, bounds.height() + pad * 2);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(text, pad - bounds.left, pad - bounds.top, paint);
        return new BitmapDrawable(res, bitmap);
    }

    /**
     * The name string of a sub-mode id.
     */
    public static int getSubModeName(int subMode) {
        switch (subMode) {
            case 1:
                return R.string.beauty_mode;
            case 2:
                return R.string.pro_mode;
            case 3:
                return R.string.panorama_mode;
            case 4:
                return R.string.night_mode;
            case 5:
            case 16:
                return R.string.video_mode;
            case 6:
                return R.string.panorama_night_mode;
            case 7:
                return R.string.time_lapse_mode;
            case 8:
            case 9:
            case 10:
                return R.string.portrait_mode;
            case 11:
                return R.string.slow_motion_mode;
            case 12:
                return R.string.macro_mode;
            default:
                return R.string.photo_mode;
        }
    }

    /**
     * Planar I420 (Y, then U, then V, each chroma plane a quarter) to opaque ARGB pixels, BT.601.
     */
    public static void I420toARGB(byte[] yuv, int width, int height, int[] argb) {
        int frameSize = width * height;
        int uOffset = frameSize;
        int vOffset = frameSize + frameSize / 4;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int y = (yuv[j * width + i] & 0xFF) - 16;
                int chroma = (j >> 1) * (width >> 1) + (i >> 1);
                int u = (yuv[uOffset + chroma] & 0xFF) - 128;
                int v = (yuv[vOffset + chroma] & 0xFF) - 128;
                if (y < 0) y = 0;
                int y1192 = 1192 * y;
                int r = y1192 + 1634 * v;
                int g = y1192 - 833 * v - 400 * u;
                int b = y1192 + 2066 * u;
                r = Math.max(0, Math.min(262143, r));
                g = Math.max(0, Math.min(262143, g));
                b = Math.max(0, Math.min(262143, b));
                argb[j * width + i] = 0xFF000000 | ((r << 6) & 0xFF0000) | ((g >> 2) & 0xFF00) | ((b >> 10) & 0xFF);
            }
        }
    }

    /**
     * Readies an Ultra HDR picture for the task of a legacy capture: the P010 frame that went into
     * the offline processor becomes the task's HDR image (BT.2020 HLG), the processed 8-bit output
     * its SDR base, and a JPEG2R step encodes the pair. Below API 34 nothing is set and the task
     * stays an ordinary JPEG. The offline settings are those the SDR output was made with.
     */
    public static void doHdrImage(PostProcessTask task, Image hdrInput, Image sdrOutput, Map offlineSettings) {
        YuvImage hdrImage = SubModeUtil.getHdrImage(hdrInput);
        if (hdrImage == null) {
            return;
        }
        int width = sdrOutput.getWidth();
        int height = sdrOutput.getHeight();
        ByteBuffer i420 = YuvUtils.allocateDirect(width * height * 3 / 2);
        YuvUtils.convertImageToI420(sdrOutput, i420, 0, false);
        byte[] sdrPixels = new byte[i420.capacity()];
        i420.position(0);
        i420.get(sdrPixels);
        YuvUtils.freeDirect(i420);
        ColorSpace.Named space = ProductConfig.isSupportDisplayP3 ? ColorSpace.Named.DISPLAY_P3 : ColorSpace.Named.SRGB;
        task.setSdrImage(new YuvImage(sdrPixels, ImageFormat.YUV_420_888, width, height, null, ColorSpace.get(space)));
        task.setHdrImage(hdrImage, task.getCaptureOrientation());
        task.addTask(CapturePostProcessingCenter.JPEG2R);
    }
}

package com.galvetec.core;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import com.galvetec.app.LogFilter;
import com.galvetec.app.sdk.CaptureInitParam;
import com.galvetec.app.sdk.MetaData;
import com.galvetec.app.sdk.MorphoPanorama;
import com.galvetec.app.sdk.SensorData;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "morpho_panorama_gp_jni": a Robolectric shadow of the project's
 * own JNI wrapper MorphoPanoramaGP. It follows the sweep from the preview frames: each attached NV21
 * preview frame is registered against the one before (the shift of its column and row luma profiles),
 * which gives the position along the sweep (x, or y for a vertical sweep, direction 5) and the drift
 * across it. The direction is the requested one until the camera has moved a sixteenth of a frame,
 * then 3/2 (right/left) or 5/4 (down/up) as it moves. The guidance gives the current frame's centre and
 * the goal, half a frame past the last still, in the preview canvas (preview frames shrunk by
 * preview_shrink_ratio, goal_angle / angle_of_view frames long), which is drawn into the bitmap. A frame
 * attached with use_image 1 becomes a still position (its id; id 0 is the start); a still image attached
 * for an id is placed where the camera pointed at its timestamp (from the preview frames' timestamps), and
 * the stills are stitched at their places on end (each output column from the still whose
 * centre is nearest; the clipping rect is the part all stills cover). Status: too fast (4) above a tenth
 * of a frame a frame, reverse warning (8) / error (12) when moved back past the thresholds (half a frame /
 * a frame by default), whole area complete (9) at the canvas end.
 */
@Implements(MorphoPanoramaGP.class)
public class ShadowMorphoPanoramaGP {
    private static long sNextHandle = 1;
    private CaptureInitParam mParam;
    private byte[] mStill;
    /** Sweep: frame profiles, position along (in preview pixels, signed) and across, furthest progress. */
    private int[] mColumns, mRows;
    private int mAlong, mAcross, mReached, mDirection, mShrink;
    private boolean mAxisX, mSeen;
    private int[] mCanvas;
    private int mCanvasW, mCanvasH;
    /** Still positions by id {along, across} in preview pixels, and their images. */
    private final java.util.List<int[]> mStillAt = new java.util.ArrayList<>();
    private final java.util.Map<Integer, byte[]> mStills = new java.util.TreeMap<>();
    /** Each registered preview frame: {timestamp, along, across}. */
    private final java.util.List<long[]> mTrack = new java.util.ArrayList<>();

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    private static byte[] copy(ByteBuffer buffer) {
        byte[] still = new byte[buffer.capacity()];
        for (int i = 0; i < still.length; i++) {
            still[i] = buffer.get(i);
        }
        return still;
    }

    private void keep(ByteBuffer buffer) {
        mStill = copy(buffer);
    }

    /**
     * Where the camera pointed at a still's timestamp {along, across}: between the preview frames around it, or
     * on from the last two at their pace; null without two frames.
     */
    private int[] at(long timestamp) {
        int n = mTrack.size(), i = 1;
        if (n < 2) {
            return null;
        }
        while (i < n - 1 && mTrack.get(i)[0] < timestamp) {
            i++;
        }
        long[] a = mTrack.get(i - 1), b = mTrack.get(i);
        double f = b[0] == a[0] ? 0 : (double) (timestamp - a[0]) / (b[0] - a[0]);
        return new int[] {(int) Math.round(a[1] + f * (b[1] - a[1])), (int) Math.round(a[2] + f * (b[2] - a[2]))};
    }

    /** Frame length along the sweep and across it, in preview pixels. */
    private int along() {
        return mAxisX ? mParam.preview_width : mParam.preview_height;
    }

    private int across() {
        return mAxisX ? mParam.preview_height : mParam.preview_width;
    }

    /** Still pixels per preview pixel. */
    private double scale() {
        return (double) mParam.still_width / Math.max(1, mParam.preview_width);
    }

    /**
     * The stitched panorama's rectangle {left, top, right, bottom}: the stills' union (bounding) or the part all
     * of them cover across the sweep (clipping), from the first still's left/top; the single kept still's
     * rectangle when no sweep positions were given; an error without a still.
     */
    private int stillRect(int[] rect, boolean clip) {
        if (mParam == null || (mStill == null && mStills.isEmpty())) {
            return Error.MORPHO_ERROR_STATE;
        }
        rect[0] = 0;
        rect[1] = 0;
        rect[2] = mParam.still_width;
        rect[3] = mParam.still_height;
        if (mStills.isEmpty()) {
            return 0;
        }
        int[] span = span();
        int length = span[1] - span[0] + (mAxisX ? mParam.still_width : mParam.still_height);
        int low = clip ? span[3] : span[2];
        int high = (clip ? span[2] : span[3]) + (mAxisX ? mParam.still_height : mParam.still_width);
        int a0 = 0, c0 = Math.max(0, low - span[2]) & ~1, c1 = Math.max(c0, high - span[2]) & ~1;
        rect[mAxisX ? 0 : 1] = a0;
        rect[mAxisX ? 2 : 3] = length & ~1;
        rect[mAxisX ? 1 : 0] = c0;
        rect[mAxisX ? 3 : 2] = c1;
        return 0;
    }

    /** {least along, most along, least across, most across} of the attached stills, in still pixels. */
    private int[] span() {
        int[] span = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE};
        for (int id : mStills.keySet()) {
            int[] at = place(id);
            span[0] = Math.min(span[0], at[0]);
            span[1] = Math.max(span[1], at[0]);
            span[2] = Math.min(span[2], at[1]);
            span[3] = Math.max(span[3], at[1]);
        }
        return span;
    }

    /** A still's {along, across} offset in still pixels (even). */
    private int[] place(int id) {
        int[] at = id < mStillAt.size() ? mStillAt.get(id) : new int[2];
        return new int[] {(int) Math.round(at[0] * scale()) & ~1, (int) Math.round(at[1] * scale()) & ~1};
    }

    /**
     * The shift s (within a third) for which the profile before, at i, best matches now, at i - s, about their mean;
     * 0 unless a shift matches clearly better than none (by a tenth, and by a luma level on each of the summed
     * pixels), as along a featureless ramp.
     */
    private static int shift(int[] before, int[] now, int summed) {
        int n = now.length, best = 0;
        long bestCost = Long.MAX_VALUE, still = -1;
        for (int s = -n / 3 & ~1; s <= n / 3; s += 2) {
            long difference = 0, cost = 0;
            int count = 0;
            for (int i = Math.max(0, s); i < Math.min(n, n + s); i += 2, count++) {
                difference += before[i] - now[i - s];
            }
            if (count == 0) {
                continue;
            }
            long mean = difference / count;
            for (int i = Math.max(0, s); i < Math.min(n, n + s); i += 2) {
                cost += Math.abs(before[i] - now[i - s] - mean);
            }
            cost = cost * 1024 / count;
            if (s == 0) {
                still = cost;
            }
            if (cost < bestCost || (cost == bestCost && Math.abs(s) < Math.abs(best))) {
                bestCost = cost;
                best = s;
            }
        }
        return bestCost * 10 < still * 9 && still - bestCost > 1024L * summed ? best : 0;
    }

    /** How far the sweep has gone in its direction (preview pixels), 0 while it has none. */
    private int progress() {
        return mDirection == 2 || mDirection == 4 ? -mAlong : mDirection == 3 || mDirection == 5 ? mAlong : 0;
    }

    /** Pastes the frame, shrunk, into the preview canvas at its progress and draws the canvas into the bitmap. */
    private void draw(byte[] nv21, Bitmap bitmap) {
        int w = mParam.preview_width, h = mParam.preview_height, k = mShrink;
        int from = Math.max(0, progress()) / k;
        for (int y = 0; y < h / k; y++) {
            for (int x = 0; x < w / k; x++) {
                int cx = mAxisX ? from + x : x, cy = mAxisX ? y : from + y;
                if (cx >= mCanvasW || cy >= mCanvasH) {
                    continue;
                }
                int sx = x * k, sy = y * k, uv = w * h + (sy / 2) * w + (sx & ~1);
                int l = nv21[sy * w + sx] & 0xFF, v = (nv21[uv] & 0xFF) - 128, u = (nv21[uv + 1] & 0xFF) - 128;
                int r = clamp(l + 1.402 * v), g = clamp(l - 0.344 * u - 0.714 * v), b = clamp(l + 1.772 * u);
                mCanvas[cy * mCanvasW + cx] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        if (bitmap == null) {
            return;
        }
        int bw = bitmap.getWidth(), bh = bitmap.getHeight();
        int[] out = new int[bw * bh];
        boolean turned = bw != mCanvasW;
        for (int y = 0; y < bh; y++) {
            for (int x = 0; x < bw; x++) {
                // a canvas turned a quarter (preview_rotation 90/270): bitmap x runs down the canvas
                int cx = turned ? y : x, cy = turned ? mCanvasH - 1 - x : y;
                out[y * bw + x] = cx < mCanvasW && cy >= 0 && cy < mCanvasH ? mCanvas[cy * mCanvasW + cx] : 0;
            }
        }
        bitmap.setPixels(out, 0, bw, 0, 0, bw, bh);
    }

    private static int clamp(double v) {
        return Math.max(0, Math.min(255, (int) v));
    }

    @Implementation
    protected long createNativeObject() {
        return nextHandle();
    }

    /** The canvas for the goal angle: as many frames along the sweep as the goal angle holds angles of view. */
    @Implementation
    protected static int nativeCalcImageSize(CaptureInitParam param, double measure_ratio) {
        int frames = (int) Math.ceil(Math.max(1.0, measure_ratio / Math.max(1.0, param.angle_of_view_degree)));
        int shrink = Math.max(1, param.preview_shrink_ratio);
        boolean vertical = param.direction == 5 || param.direction == 1;
        param.dst_img_width = param.still_width * (vertical ? 1 : frames);
        param.dst_img_height = param.still_height * (vertical ? frames : 1);
        param.preview_img_width = Math.max(2, param.preview_width * (vertical ? 1 : frames) / shrink & ~1);
        param.preview_img_height = Math.max(2, param.preview_height * (vertical ? frames : 1) / shrink & ~1);
        return param.still_width > 0 && param.still_height > 0 ? 0 : Error.MORPHO_ERROR_PARAM;
    }

    @Implementation
    protected synchronized int nativeInitialize(long instance, CaptureInitParam param, int[] dst_img_size) {
        mParam = param;
        mStill = null;
        dst_img_size[0] = param.dst_img_width * param.dst_img_height * 3 / 2;
        return nativeStart(instance);
    }

    @Implementation
    protected synchronized int nativeSetParam(long instance, CaptureInitParam param) {
        mParam = param;
        return 0;
    }

    /** A new sweep: no frame, no still; the canvas of the (possibly capped) preview image size. */
    @Implementation
    protected synchronized int nativeStart(long instance) {
        if (mParam == null) {
            return Error.MORPHO_ERROR_STATE;
        }
        mAxisX = !(mParam.direction == 5 || mParam.direction == 1);
        mShrink = Math.max(1, mParam.preview_shrink_ratio);
        mCanvasW = Math.max(2, mParam.preview_img_width);
        mCanvasH = Math.max(2, mParam.preview_img_height);
        mCanvas = new int[mCanvasW * mCanvasH];
        mColumns = null;
        mRows = null;
        mAlong = mAcross = mReached = 0;
        mSeen = false;
        mDirection = mParam.direction;
        mStillAt.clear();
        mStillAt.add(new int[2]);
        mStills.clear();
        mTrack.clear();
        return 0;
    }

    /**
     * Registers a preview frame (use_image 1: it becomes the next still position, its id in image_id[0], else -1),
     * writes the status into status[0] and draws the canvas into the bitmap.
     */
    @Implementation
    protected synchronized int nativeAttachPreview(long instance, byte[] image, int use_image, int[] image_id, long timestamp, int[] status, Bitmap bitmap) {
        if (mParam == null || mCanvas == null) {
            return Error.MORPHO_ERROR_STATE;
        }
        int w = mParam.preview_width, h = mParam.preview_height;
        if (image == null || image.length < w * h * 3 / 2) {
            return Error.MORPHO_ERROR_PARAM;
        }
        int[] columns = new int[w], rows = new int[h];
        for (int y = 0; y < h; y += 2) {
            for (int x = 0; x < w; x += 2) {
                int v = image[y * w + x] & 0xFF;
                columns[x] += v;
                rows[y] += v;
            }
        }
        int step = 0;
        if (mColumns != null) {
            int dx = shift(mColumns, columns, h / 2), dy = shift(mRows, rows, w / 2);
            step = mAxisX ? dx : dy;
            mAlong += step;
            mAcross += mAxisX ? dy : dx;
        }
        mColumns = columns;
        mRows = rows;
        if (!mSeen && Math.abs(mAlong) > along() / 16) {
            mSeen = true;
            mDirection = mAxisX ? (mAlong > 0 ? 3 : 2) : (mAlong > 0 ? 5 : 4);
        }
        int progress = progress(), length = along();
        double warn = mParam.reverse_warning_threshold > 0 ? mParam.reverse_warning_threshold : 0.5;
        double error = mParam.reverse_error_threshold > 0 ? mParam.reverse_error_threshold : 1.0;
        int state = MorphoPanoramaGP.STATUS_STITCHING;
        if (mReached - progress > error * length) {
            state = MorphoPanoramaGP.STATUS_ERROR_REVERSE;
        } else if (mReached - progress > warn * length) {
            state = MorphoPanoramaGP.STATUS_WARNING_REVERSE;
        } else if (Math.abs(step) > length / 10) {
            state = MorphoPanoramaGP.STATUS_WARNING_TOO_FAST;
        } else if ((progress + length) / mShrink >= (mAxisX ? mCanvasW : mCanvasH)) {
            state = MorphoPanoramaGP.STATUS_WHOLE_AREA_COMPLETE;
        }
        mReached = Math.max(mReached, progress);
        mTrack.add(new long[] {timestamp, mAlong, mAcross});
        status[0] = state;
        image_id[0] = -1;
        if (use_image == MorphoPanoramaGP.USE_IMAGE_FORCE) {
            image_id[0] = mStillAt.size();
            mStillAt.add(new int[] {mAlong, mAcross});
        }
        draw(image, bitmap);
        return 0;
    }

    @Implementation
    protected synchronized int nativeGetCurrentDirection(long instance, int[] direction) {
        if (mParam == null) {
            return Error.MORPHO_ERROR_STATE;
        }
        direction[0] = mDirection;
        return 0;
    }

    /** {current x, y, goal x, y} in the canvas: the frame's centre, and half a frame past the last still position. */
    @Implementation
    protected synchronized int nativeGetGuidancePos(long instance, int[] positions) {
        if (mParam == null || mCanvas == null) {
            return Error.MORPHO_ERROR_STATE;
        }
        int[] last = mStillAt.get(mStillAt.size() - 1);
        int lastProgress = mDirection == 2 || mDirection == 4 ? -last[0] : last[0];
        int centre = along() / 2 / mShrink, middle = across() / 2 / mShrink;
        int now = Math.max(0, progress()) / mShrink + centre, goal = (lastProgress + along() / 2) / mShrink + centre;
        positions[mAxisX ? 0 : 1] = now;
        positions[mAxisX ? 1 : 0] = middle + mAcross / mShrink;
        positions[mAxisX ? 2 : 3] = goal;
        positions[mAxisX ? 3 : 2] = middle;
        return 0;
    }

    /** The still for a still position (record_id), stitched there on end; outside a sweep it is kept alone. */
    @Implementation
    protected synchronized int nativeAttachStillImageRaw(long instance, ByteBuffer buffer, int record_id, long raw, MetaData meta_data) {
        if (mParam == null || buffer == null || buffer.capacity() < mParam.still_width * mParam.still_height * 3 / 2) {
            return Error.MORPHO_ERROR_PARAM;
        }
        if (record_id < 0 || record_id >= mStillAt.size()) {
            keep(buffer);
        } else {
            mStills.put(record_id, copy(buffer));
            int[] at = at(raw);
            if (at != null) {
                mStillAt.set(record_id, at);
            }
        }
        return 0;
    }

    @Implementation
    protected synchronized int nativeEnd(long instance) {
        return mParam == null ? Error.MORPHO_ERROR_STATE : 0;
    }

    @Implementation
    protected synchronized int nativeGetClippingRect(long instance, int[] rect) {
        return stillRect(rect, true);
    }

    @Implementation
    protected synchronized int nativeGetBoundingRect(long instance, int[] rect) {
        return stillRect(rect, false);
    }

    @Implementation
    protected synchronized int nativeGetOutputImage(long instance, byte[] image, int left, int top, int right, int bottom, String thumbnail_file_path, String thumbnail_file_name, boolean overwriteDefaultThumbnail) {
        int[] still = new int[4];
        if (stillRect(still, false) != 0) {
            return Error.MORPHO_ERROR_STATE;
        }
        if (!mStills.isEmpty()) {
            return stitch(image, left, top, right, bottom, still);
        }
        int w = still[2], h = still[3];
        left &= ~1;
        top &= ~1;
        int cw = (right - left) & ~1, ch = (bottom - top) & ~1;
        if (cw <= 0 || ch <= 0 || left + cw > w || top + ch > h || image.length < cw * ch * 3 / 2 || mStill.length < w * h * 3 / 2) {
            return Error.MORPHO_ERROR_PARAM;
        }
        for (int r = 0; r < ch; r++) {
            System.arraycopy(mStill, (top + r) * w + left, image, r * cw, cw);
        }
        for (int r = 0; r < ch / 2; r++) {
            System.arraycopy(mStill, w * h + (top / 2 + r) * w + left, image, cw * ch + r * cw, cw);
        }
        return 0;
    }

    /** Each pixel of the rectangle (in the union's coordinates) from the still whose centre is nearest along the sweep. */
    private int stitch(byte[] image, int left, int top, int right, int bottom, int[] union) {
        left &= ~1;
        top &= ~1;
        int cw = (right - left) & ~1, ch = (bottom - top) & ~1;
        if (cw <= 0 || ch <= 0 || left + cw > union[2] || top + ch > union[3] || image.length < cw * ch * 3 / 2) {
            return Error.MORPHO_ERROR_PARAM;
        }
        int sw = mParam.still_width, sh = mParam.still_height, half = (mAxisX ? sw : sh) / 2, n = mStills.size();
        int[] span = span(), ao = new int[n], co = new int[n];
        byte[][] stills = new byte[n][];
        int k = 0;
        for (java.util.Map.Entry<Integer, byte[]> e : mStills.entrySet()) {
            int[] at = place(e.getKey());
            ao[k] = at[0] - span[0];
            co[k] = at[1] - span[2];
            stills[k++] = e.getValue();
        }
        int length = mAxisX ? cw : ch;
        int[] pick = new int[length];
        for (int i = 0; i < length; i++) {
            int a = (mAxisX ? left : top) + i, best = Integer.MAX_VALUE;
            pick[i] = -1;
            for (int j = 0; j < n; j++) {
                if (a >= ao[j] && a < ao[j] + 2 * half && Math.abs(a - ao[j] - half) < best) {
                    best = Math.abs(a - ao[j] - half);
                    pick[i] = j;
                }
            }
        }
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                int j = pick[mAxisX ? x : y];
                if (j < 0) {
                    continue;
                }
                int fx = left + x - (mAxisX ? ao[j] : co[j]), fy = top + y - (mAxisX ? co[j] : ao[j]);
                if (fx < 0 || fy < 0 || fx >= sw || fy >= sh) {
                    continue;
                }
                image[y * cw + x] = stills[j][fy * sw + fx];
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int o = cw * ch + (y / 2) * cw + x, i = sw * sh + (fy / 2) * sw + (fx & ~1);
                    image[o] = stills[j][i];
                    image[o + 1] = stills[j][i + 1];
                }
            }
        }
        return 0;
    }
}

package com.taltato.algolib.scenedetection;

import com.taltato.common.utils.AsdHelper;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "scene_detection_util": a Robolectric shadow of the project's
 * own JNI wrapper. init gives a valid handle; the detector finds text (a page with marks, TEXT) or no special scene
 * (0, AUTO). Handles are counters from 1, so each init gets its own valid handle.
 */
@Implements(SceneDetectionUtil.class)
public class ShadowSceneDetectionUtil {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    @Implementation
    protected static long init() {
        return nextHandle();
    }

    /**
     * Finds one scene in the luma plane, text (a page): the box of the bright pixels (luma 160 and up) covers at
     * least a fifth of the frame, is at least 60% bright, holds 2 to 40% dark marks (below 100) and its rows
     * change between page and mark at least 4 times on average. Anything else is AUTO (0). mType/mRating get the
     * scene and its rating (the page's share of the frame, in percent).
     */
    @Implementation
    protected static int getSceneDetectionResultDirectly(long handler, ByteBuffer y, ByteBuffer u, ByteBuffer v, int width,
            int height, int yStride, int uStride, int vStride, int threshold, int[] mType, int[] mRating) {
        int left = width, top = height, right = -1, bottom = -1;
        for (int row = 0; row < height; row++) {
            for (int x = 0; x < width; x++) {
                if ((y.get(row * yStride + x) & 255) >= 160) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, row);
                    bottom = Math.max(bottom, row);
                }
            }
        }
        int scene = AsdHelper.AsdSceneType.AUTO.getId(), rating = 0;
        long box = (long) (right - left + 1) * (bottom - top + 1);
        if (right >= 0 && box * 5 >= (long) width * height) {
            long bright = 0, marks = 0, changes = 0;
            for (int row = top; row <= bottom; row++) {
                boolean wasMark = false;
                for (int x = left; x <= right; x++) {
                    int l = y.get(row * yStride + x) & 255;
                    boolean mark = l < 100;
                    if (l >= 160) bright++;
                    if (mark) marks++;
                    if (x > left && mark != wasMark) changes++;
                    wasMark = mark;
                }
            }
            if (bright * 10 >= box * 6 && marks * 50 >= box && marks * 10 <= box * 4 && changes >= 4L * (bottom - top + 1)) {
                scene = AsdHelper.AsdSceneType.TEXT.getId();
                rating = (int) (box * 100 / ((long) width * height));
            }
        }
        if (mType != null && mType.length > 0) mType[0] = scene;
        if (mRating != null && mRating.length > 0) mRating[0] = rating;
        return scene;
    }
}

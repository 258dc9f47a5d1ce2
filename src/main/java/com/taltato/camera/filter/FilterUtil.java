/*
 * Runs a MorphoEffectFilter effect over image data held as a byte array, a Bitmap or a direct
 * ByteBuffer. Each applyFilter overload builds a fresh filter and calls init, then sets the
 * surface size, effect name and parameters, then processes, then calls uninit. No filter state is
 * shared between calls. The effect name comes from Effects.EffectNameList indexed by the filter
 * id, and the filter's result code and the elapsed time are logged around each run.
 */
package com.taltato.camera.filter;

import android.graphics.Bitmap;

import com.galvetec.rapideffect.jni.MorphoEffectFilter;
import com.taltato.common.utils.LogUtil;
import com.taltato.yuvutils.YuvUtils;

import java.nio.ByteBuffer;

public class FilterUtil {
    public static final String TAG = "FilterUtil";

    /**
     * Copies in into a direct buffer, filters that buffer in place, then reads the filtered bytes
     * into out. Id 0 returns -1 and leaves out untouched; any other id returns the filter's result
     * code.
     */
    public static int applyFilter(byte[] in, byte[] out, int effectFilterId, int width, int height) {
        if (effectFilterId == 0) {
            return -1;
        }

        long start = System.currentTimeMillis();
        LogUtil.d(TAG, "applyFilter start,filterId" + effectFilterId);
        ByteBuffer byteBufferIn = YuvUtils.allocateDirect(in.length);
        byteBufferIn.put(in);
        // Rewinds after the put so the filter reads from the first byte instead of the end of the
        // copied data.
        byteBufferIn.position(0);
        String effectName;
        MorphoEffectFilter morphoEffectFilter = new MorphoEffectFilter(MorphoEffectFilter.CAPTURE_MODE);
        morphoEffectFilter.init();
        morphoEffectFilter.setSurfaceSize(width, height);
        // ids from 10000 upward select the auto vivid effect
        if (effectFilterId >= 10000) {
            effectName = "autovivid";
        } else {
            effectName = Effects.EffectNameList[effectFilterId];
        }
        morphoEffectFilter.setEffect(effectName);
        int result;
        // Glass gets a fixed parameter set here rather than the lookup used for the other effects.
        if ("glass".equals(effectName)) {
            Effects.GlassFilterParams glassParams = new Effects.GlassFilterParams();
            glassParams.x_str = 80;
            glassParams.y_str = 46;
            glassParams.ro = 1;
            morphoEffectFilter.setParameter(effectName, glassParams);
        } else {
            // Ids of 10000 and up pass the id itself to getAutoVividParams, so 10003 asks for the
            // parameters of 10003 under the name autovivid; lower ids look their parameters up by
            // effect name.
            if (effectFilterId >= 10000) {
                morphoEffectFilter.setParameter(effectName, Effects.getAutoVividParams(effectFilterId));
            } else {
                morphoEffectFilter.setParameter(effectName, Effects.getParamsByFilterName(effectName));
            }
        }
        // Source and destination are the same buffer, so the result overwrites the copied input
        // and is what the get into out reads.
        result = morphoEffectFilter.process(byteBufferIn, byteBufferIn, width, height);
        LogUtil.d(TAG, "applyFilter result:" + result);
        morphoEffectFilter.uninit();
        long end = System.currentTimeMillis();
        LogUtil.d(TAG, "applyFilter end,cost: " + (end - start) + "ms");
        byteBufferIn.get(out);
        // Releases the buffer through YuvUtils, pairing with the YuvUtils.allocateDirect call
        // above.
        YuvUtils.freeDirect(byteBufferIn);
        return result;
    }

    public static Bitmap applyFilter(Bitmap bitmap, int effectFilterId) {
        // Delegates with no flips and orientation 0.
        return applyFilter(bitmap, effectFilterId, false, false, 0);
    }

    /**
     * Ids of 0 or less return the input bitmap itself. Other ids render into a new ARGB_8888
     * bitmap of the same size, with the input as the source of doImageEffect, using preview mode
     * plus the given orientation and flips. Every id is looked up in EffectNameList, with no auto
     * vivid or glass branch, and the result code is only logged.
     */
    public static Bitmap applyFilter(Bitmap bitmap, int effectFilterId, boolean x_flip, boolean y_flip, int orientation) {
        if (effectFilterId <= 0) {
            return bitmap;
        }

        long start = System.currentTimeMillis();

        LogUtil.d(TAG, "applyFilter start");
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap effectBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        MorphoEffectFilter morphoEffectFilter = new MorphoEffectFilter(MorphoEffectFilter.PREVIEW_MODE);
        morphoEffectFilter.init();
        morphoEffectFilter.setOrientation(orientation);
        morphoEffectFilter.setFlip(x_flip, y_flip);
        morphoEffectFilter.setSurfaceSize(width, height);
        String effectName = Effects.EffectNameList[effectFilterId];
        morphoEffectFilter.setEffect(effectName);
        morphoEffectFilter.setParameter(effectName, Effects.getParamsByFilterName(effectName));
        int result = morphoEffectFilter.doImageEffect(effectBitmap, bitmap, width, height);
        LogUtil.d(TAG, "applyFilter result:" + result);
        morphoEffectFilter.uninit();
        long end = System.currentTimeMillis();
        LogUtil.d(TAG, "applyFilter end,cost: " + (end - start) + "ms");
        return effectBitmap;
    }

    public static byte[] bytebuffer2ByteArray(ByteBuffer buffer)
    {
        // Sized from position to limit, so a buffer at position 2 with limit 10 yields 8 bytes,
        // and the get advances its position to the limit.
        byte[] data = new byte[buffer.limit() - buffer.position()];
        // A read-only buffer returns null and keeps its position.
        if (buffer.isReadOnly()) {
            return null;
        }
        else {
            buffer.get(data);
        }
        return data;
    }

    /**
     * Filters into a new direct buffer of the input's capacity and returns that buffer, while id 0
     * returns the input buffer itself. The result code is only logged, never returned.
     */
    public static ByteBuffer applyFilter(ByteBuffer byteBufferIn, int filterId, int width, int height) {
        if (filterId == 0) return byteBufferIn;
        long start = System.currentTimeMillis();

        LogUtil.d(TAG, "applyFilter start");

        ByteBuffer byteBufferOut = ByteBuffer.allocateDirect(byteBufferIn.capacity());
        // Resets the input position so the filter sees the data from its first byte.
        byteBufferIn.position(0);

        MorphoEffectFilter morphoEffectFilter = new MorphoEffectFilter(MorphoEffectFilter.CAPTURE_MODE);
        morphoEffectFilter.init();
        morphoEffectFilter.setSurfaceSize(width, height);

        String effectName = Effects.EffectNameList[filterId];
        morphoEffectFilter.setEffect(effectName);
        morphoEffectFilter.setParameter(effectName, Effects.getParamsByFilterName(effectName));
        int result = morphoEffectFilter.process(byteBufferOut, byteBufferIn, width, height);
        LogUtil.d(TAG, "applyFilter result:" + result);
        morphoEffectFilter.uninit();
        long end = System.currentTimeMillis();
        LogUtil.d(TAG, "applyFilter end,cost: " + (end - start) + "ms");

        return byteBufferOut;
    }
}

package com.galvetec.rapideffect.jni;

import android.graphics.Bitmap;
import android.media.Image;
import android.util.Log;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "morpho_rapid_effect_jni": a Robolectric shadow of the
 * project's own JNI wrapper MorphoEffectFilter. The effect engine is not rebuilt: processing copies
 * the source frame or bitmap (the second argument) into the destination (the first) unchanged.
 * Handles are counters from 1, so each init gets its own valid handle.
 */
@Implements(MorphoEffectFilter.class)
public class ShadowMorphoEffectFilter {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    @Implementation
    protected long createNativeObject() {
        return nextHandle();
    }

    @Implementation
    protected int deleteNativeObject() {
        return 0;
    }

    @Implementation
    protected int process(ByteBuffer input, ByteBuffer output, int width, int height) {
        if (output != input) {
            for (int i = 0; i < input.capacity() && i < output.capacity(); i++) {
                input.put(i, output.get(i));
            }
        }
        return 0;
    }

    @Implementation
    protected int doImageEffect(Bitmap bitmap1, Bitmap bitmap2, int width, int height) {
        int[] px = new int[width * height];
        bitmap2.getPixels(px, 0, width, 0, 0, width, height);
        bitmap1.setPixels(px, 0, width, 0, 0, width, height);
        return 0;
    }
}

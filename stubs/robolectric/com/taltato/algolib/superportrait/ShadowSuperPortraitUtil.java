package com.taltato.algolib.superportrait;

import com.taltato.common.utils.ProductConfig;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "superPortrait": a Robolectric shadow of the project's own JNI wrapper.
 * Init gives a valid handle (a counter from 1); the in-place portrait pass leaves the frame as it is.
 */
@Implements(SuperPortraitUtil.class)
public class ShadowSuperPortraitUtil {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    @Implementation
    protected static long native_init() {
        return nextHandle();
    }
}

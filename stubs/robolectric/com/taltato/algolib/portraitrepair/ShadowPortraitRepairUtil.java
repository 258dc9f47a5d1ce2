package com.taltato.algolib.portraitrepair;

import com.taltato.common.utils.ProductConfig;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "portraitRepair": a Robolectric shadow of the project's own JNI wrapper.
 * Init gives a valid handle (a counter from 1); the in-place repair leaves the frame as it is.
 */
@Implements(PortraitRepairUtil.class)
public class ShadowPortraitRepairUtil {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    @Implementation
    protected static long nativeInit(String modelPath) {
        return nextHandle();
    }
}

package com.taltato.algolib.lensstaindetection;

import android.media.Image;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "lensstainDetection": a Robolectric shadow of the project's own JNI wrapper.
 * Init gives a valid handle (a counter from 1); the detector finds no stain.
 */
@Implements(LensstainDetection.class)
public class ShadowLensstainDetection {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    @Implementation
    protected static long nInit() {
        return nextHandle();
    }
}

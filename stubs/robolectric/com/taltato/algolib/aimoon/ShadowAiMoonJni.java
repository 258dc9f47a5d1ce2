package com.taltato.algolib.aimoon;

import android.graphics.Rect;
import android.media.Image;
import com.taltato.algolib.AlgoUtils;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "aimoon": a Robolectric shadow of the project's own JNI wrapper.
 * Init gives a valid handle (a counter from 1); the moon detector finds nothing.
 */
@Implements(AiMoonJni.class)
public class ShadowAiMoonJni {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    @Implementation
    protected static long nInit() {
        return nextHandle();
    }
}

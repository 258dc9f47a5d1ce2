package com.galvetec.core;

import android.util.Log;
import com.galvetec.app.LogFilter;
import com.galvetec.app.sdk.ImageRefinerInitParam;
import com.galvetec.app.sdk.ImageRerfinerMetaData;
import com.galvetec.app.sdk.RectData;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "morpho_imagerefiner_jni": a Robolectric shadow of the project's own JNI wrapper.
 * Init gives a valid handle (a counter from 1); refining is not rebuilt: the in-place result is the image as it is.
 */
@Implements(MorphoImageRefiner.class)
public class ShadowMorphoImageRefiner {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    @Implementation
    protected long createNativeObject() {
        return nextHandle();
    }
}

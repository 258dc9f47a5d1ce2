package com.taltato.algolib.notedetect;

import android.util.Log;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "noteDetect": a Robolectric shadow of the project's own JNI wrapper.
 * The detector finds no note: the quad is left as it is. Handles are counters from 1, so each init gets its own valid handle.
 */
@Implements(NoteDetectUtil.class)
public class ShadowNoteDetectUtil {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    @Implementation
    protected static long nativeCreateNoteEngine() {
        return nextHandle();
    }
}

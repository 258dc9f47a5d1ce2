package com.taltato.algolib.scenedetection;

import com.taltato.common.utils.AsdHelper;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "scene_detection_util": a Robolectric shadow of the project's
 * own JNI wrapper. init gives a valid handle; the detector finds no special scene (0, AUTO). Handles are counters from 1, so each init gets its own valid handle.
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
}

package com.taltato.algolib.hdr5capture;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.util.Rational;
import com.taltato.algolib.PreInitializer;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.LogUtil;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "hdr5capture": a Robolectric shadow of the project's own JNI wrapper.
 * The merge is not rebuilt: inputs are accepted and the in-place result is the frame as
 * it is. Handles are counters from 1, so each init gets its own valid handle.
 */
@Implements(Hdr5CaptureUtil.class)
public class ShadowHdr5CaptureUtil {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    @Implementation
    protected static long nativeInit(int mFacesNumbers) {
        return nextHandle();
    }

    @Implementation
    protected static boolean nativeSetInputImage(long handle, ByteBuffer dyBuffer, ByteBuffer duBuffer, ByteBuffer dvBuffer, int degreeDst, int yLineSizeSrc, int uvLineSizeSrc, int width, int height, float exposureCompensationValue) {
        return handle > 0;
    }

    @Implementation
    protected static boolean nativeProcess(long handle, ByteBuffer syBuffer, ByteBuffer suBuffer, ByteBuffer svBuffer, int dylineSizeSrc, int duvlineSizeSrc, int width, int height, int degree, int[][] rect, int cameraid, int faceNumbers, boolean bBlueProtect) {
        return handle > 0;
    }
}

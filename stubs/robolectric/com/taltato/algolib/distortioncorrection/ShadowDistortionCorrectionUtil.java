package com.taltato.algolib.distortioncorrection;

import android.content.Context;
import android.hardware.camera2.CaptureResult;
import com.taltato.algolib.R;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.FileUtils;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.common.utils.SystemProperties;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "distortionCorrection": a Robolectric shadow of the project's own JNI wrapper.
 * The lens model is not rebuilt: in-to-out corrections copy the input to the output,
 * in-place ones leave the frame as it is. Handles are counters from 1, so each init gets its own valid handle.
 */
@Implements(DistortionCorrectionUtil.class)
public class ShadowDistortionCorrectionUtil {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    @Implementation
    protected static long nativeInit() {
        return nextHandle();
    }

    @Implementation
    protected static boolean nativeProcessByteBuffer(long handle, ByteBuffer insInBuffer, ByteBuffer insOutBuffer, int inWidth, int inHeight, int inStride, int inSize, int outWidth, int outHeight, int outStride, int outSize, long hal327Engine, int engineState, int[][] faceInfo, int grey_world_en) {
        ByteBuffer in = insInBuffer, out = insOutBuffer;
        for (int i = 0; i < in.capacity() && i < out.capacity(); i++) {
            out.put(i, in.get(i));
        }
        return handle > 0;
    }

    @Implementation
    protected static boolean nativeProcessByte(long handle, byte[] insInBuffer, int inWidth, int inHeight, int paramDest, int deviceDegree, byte[] insOutBuffer, int outWidth, int outHeight, int outStride, int engineState, long hal327Engine, int rgbState, int[][] faceInfo, int grey_world_en) {
        System.arraycopy(insInBuffer, 0, insOutBuffer, 0, Math.min(insInBuffer.length, insOutBuffer.length));
        return handle > 0;
    }

    @Implementation
    protected static boolean nativeProcessDirectly(long handle, ByteBuffer[] in_ybuffer_out_list, int width, int height, int[] in_out_stride, long hal327Engine, int grey_world_en, int[][] faceInfo, int faceNum) {
        return handle > 0;
    }
}

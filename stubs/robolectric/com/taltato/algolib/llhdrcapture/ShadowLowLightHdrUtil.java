package com.taltato.algolib.llhdrcapture;

import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.util.Log;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.common.utils.SystemProperties;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "llhdrcapture": a Robolectric shadow of the project's own JNI wrapper.
 * The merge is not rebuilt: processing succeeds and leaves the output frame as it is. Handles are counters from 1, so each init gets its own valid handle.
 */
@Implements(LowLightHdrUtil.class)
public class ShadowLowLightHdrUtil {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    @Implementation
    protected static long native_init() {
        return nextHandle();
    }

    @Implementation
    protected static boolean native_process(long el, int width, int height, int strideY, int format, ByteBuffer inYuv, int imageorient, int cameratype, long frameid, float[] ev_Array_text, int face_num, int[][] faces_location, int NumStream) {
        return el > 0;
    }

    @Implementation
    protected static boolean nativeProcessDirectly(long el, ByteBuffer inYuv_Y, ByteBuffer buffer_uv, ByteBuffer buffer_uvplane1, int image_width, int image_height, int image_stridey, int image_strideuv, int imageorient, int cameratype, long frameid, float[] ev_array, int face_num, int[][] faces_location, int facingInfo) {
        return el > 0;
    }
}

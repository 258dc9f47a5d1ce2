package com.taltato.algolib.hdrcapture;

import android.hardware.camera2.CaptureResult;
import android.media.Image;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.common.utils.SystemProperties;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "hdrcapture": a Robolectric shadow of the project's own JNI wrapper.
 * The merge is not rebuilt: the engine starts and processing succeeds, leaving the frame in the
 * caller's buffer as it is.
 */
@Implements(HdrCaptureUtil.class)
public class ShadowHdrCaptureUtil {
    @Implementation
    protected static boolean nativeInit(int type) {
        return true;
    }

    @Implementation
    protected static boolean nativeProcess(ByteBuffer srcAUV, int gdim_hal, int realWidth, int realHeight, int shooting_mode, String track_type, int video_stab_rotation, int[][] face_info, int gray_gradients) {
        return true;
    }

    @Implementation
    protected static boolean nativeProcess(ByteBuffer[] srcAUV, int gdim_hal, int realWidth, int realHeight, int shooting_mode, String track_type, int video_stab_rotation, int[][] face_info, int gray_gradients) {
        return true;
    }

    @Implementation
    protected static boolean nativeProcessDirectly(ByteBuffer srcAUV, ByteBuffer srcAU, ByteBuffer srcAV, int y_len, int uv_len, int stride, int scan_line, String track_type, int video_stab_rotation, int[][] face_info, int gray_gradients) {
        return true;
    }
}

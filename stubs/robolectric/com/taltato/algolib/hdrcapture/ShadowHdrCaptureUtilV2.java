package com.taltato.algolib.hdrcapture;

import android.hardware.camera2.CaptureResult;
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
 * Host stand-in for the native library "hdrcaptureV2": a Robolectric shadow of the project's own JNI wrapper.
 * The merge is not rebuilt: the engine starts and processing succeeds, leaving the frame in the
 * caller's buffer as it is.
 */
@Implements(HdrCaptureUtilV2.class)
public class ShadowHdrCaptureUtilV2 {
    @Implementation
    protected static boolean nativeInit(int inputformat) {
        return true;
    }

    @Implementation
    protected static boolean nativeProcess(ByteBuffer[] input, int w, int h, int m_stride, int raw_isp_enable, String str, int orientation, int[][] faceRect, int face_ori) {
        return true;
    }
}

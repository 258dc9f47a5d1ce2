/*
 * Defines the lens-detection contract and its shared constants. The flags are read from system
 * properties once, when the interface is initialised. It also holds the frame budget, the per-lens
 * and per-frame holder types, and the score callback. A factory picks the implementation from the
 * product configuration.
 */
package com.taltato.camera.mode.strater;

import android.hardware.camera2.CaptureResult;

import com.taltato.common.ImageReaderReference;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SystemProperties;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Locale;

public interface LsdInterface {
    SimpleDateFormat sSimpleFormatter = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
    /**
     * When true, the elapsed-time check always counts a lens as due.
     */
    boolean DET_FORCE_ENABLED = SystemProperties.getBoolean("vendor.camera.rater.enabled", false);
    /**
     * When true, `detProcess` ignores both the frame budget and the due-time check, and
     * accelerometer readings are logged.
     */
    boolean DET_DEBUG_ENABLED = SystemProperties.getBoolean("vendor.camera.rater.debug.enabled", false);
    boolean DET_DUMP_ENABLED = SystemProperties.getBoolean("vendor.camera.rater.dump.enabled", false);
    /**
     * Maximum number of frames one lens is processed for before it is skipped until `onStop`.
     */
    int DET_FRAMES = 50;

    float RATER_DETECTED_VALUE = 1.0f;
    class LensHolder {
        public LensHolder(boolean front) {
            mIsFront = front;
        }
        protected boolean mIsFront;
        /**
         * Declared volatile because the handler thread increments or sets it while the
         * frame-delivering thread reads it.
         */
        protected volatile int mCurrentFrame;
    }

    class FrameData {
        int mOri;
        boolean mIsFront;
        ByteBuffer mYByteBuffer;
        ByteBuffer mVByteBuffer;

        int mYStride;
        int mUvStride;
        int mWidth;
        int mHeight;

        LensHolder mLensHolder;
        ScoreUpdateListener mScoreUpdateListener;
        float[] mAccInfo;
        long mExposureTime;
    }

    void onStop();

    void detProcess(boolean isFront,
                    ImageReaderReference.ImageReference imageReference,
                    int mainCameraOri,
                    CaptureResult captureResult,
                    ScoreUpdateListener listener);

    interface ScoreUpdateListener {
        void onScoreUpdate(float score);
    }

    /**
     * The implementation is chosen in a static block on first access. Version 1 gives
     * `STMRaterImpl` and version 2 gives `ArcLsdImpl`; any other value leaves `sLsdInterface`
     * null.
     */
    class LibLoader {
        public static LsdInterface sLsdInterface;

        static {
            LogUtil.d("LsdInterface", "LsdInterface = " + ProductConfig.getSupportLsdDetVersion);
            if (ProductConfig.getSupportLsdDetVersion == 1) {
                sLsdInterface = new STMRaterImpl();
            } else if (ProductConfig.getSupportLsdDetVersion == 2) {
                sLsdInterface = new ArcLsdImpl();
            }
        }
    }

    /**
     * May return null when the product configuration names no supported version.
     */
    static LsdInterface getInstance() {
        return LibLoader.sLsdInterface;
    }

}

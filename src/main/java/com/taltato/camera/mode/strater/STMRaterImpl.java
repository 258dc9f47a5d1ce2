/*
 * Implements AbsLsd's init, detect and release around a native STMRater, scoring one frame per
 * call without any queue or thread of its own. init reads the license asset, loads the model once
 * and then calls super.init. detect converts the frame to NV21, scores it, counts it against its
 * lens and passes the score to the frame's listener, returning true only when the score is exactly
 * 1.0. release calls super.release and then frees the rater, so a later init builds a new one.
 */
package com.taltato.camera.mode.strater;

import android.graphics.YuvImage;
import android.util.Log;

import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.yuvutils.YuvUtils;
import com.beldatec.rater.STMRater;
import com.beldatec.rater.model.InitParam;
import com.beldatec.rater.model.RaterResult;
import com.beldatec.rater.model.ResultCode;
import com.beldatec.rater.model.STMImage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class STMRaterImpl extends AbsLsd {

    private static final String TAG = "STMRaterImpl";

    /**
     * Null until init succeeds and again after release; volatile so a change is seen by whichever
     * thread calls detect.
     */
    private volatile STMRater sSTMRater;

    private static final String LICENSE =
            "SZMOBILERATERSDK_0D3E85E8-2AC7-4FF8-AAEF-EC04B4F73CAA.lic";
    private static final String MODEL =
            "/vendor/etc/camera/M_Rater_Defect_v1.0.14_arm64_ppl3.model";

    private static void loadSo() {
        try {
            System.loadLibrary("stmobile_rater");
            System.loadLibrary("jni_rater_api");
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    static {
        loadSo();
    }

    /**
     * Reads the entire license asset in 2048-byte chunks and returns null if opening or reading
     * throws.
     */
    private static byte[] readLicense() {
        byte[] data = null;
        try (BufferedInputStream bis =
                     new BufferedInputStream(ContextUtil.sAppContext.getAssets()
                             .open(LICENSE))) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            int readNum = 0;
            while ((readNum = bis.read(buf, 0, 2048)) != -1) {
                bos.write(buf, 0, readNum);
            }
            data = bos.toByteArray();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d(TAG, "Parse cpu_schd config failed:", e);
        }
        return data;
    }


    @Override
    protected boolean init() {
        if (sSTMRater != null) {
            return true;
        }

        byte[] licence = readLicense();
        if (null != licence) {
            ResultCode ret = STMRater.setLicense(new String(licence));
            if (ret != ResultCode.STM_RATER_OK) {
                Log.e(TAG, "setLicense error: ret = " + ret.getValue());
                return false;
            }
        }
        InitParam initParam = new InitParam();
        initParam.modelsPath[0] = MODEL;
        initParam.config = initParam.config | 4L;
        STMRater rater = new STMRater();
        STMRater.setDebug(true);
        ResultCode ret = rater.init(initParam);
        if (ret == ResultCode.STM_RATER_OK) {
            sSTMRater = rater;
        }

        super.init();
        LogUtil.e(TAG, "sSTMRater.init ret:" + ret);
        return true;
    }

    @Override
    public boolean detect(LsdInterface.FrameData frame) {
        // Without a rater, nothing is scored and the lens counter is left unchanged.
        if (frame == null || sSTMRater == null) {
            return false;
        }
        YuvImage yuvImage = YuvUtils.getYuvImageFromNV21(new ByteBuffer[]{
                frame.mYByteBuffer, frame.mVByteBuffer
        }, new int[]{
                frame.mYStride, frame.mUvStride
        }, frame.mWidth, frame.mHeight, 0, false);

        STMImage stmImage = new STMImage();
        stmImage.data = yuvImage.getYuvData();
        stmImage.height = frame.mHeight;
        stmImage.width = frame.mWidth;
        stmImage.pixelFormat = 3;
        stmImage.stride = frame.mWidth;
        stmImage.orientation = convertOrientation(frame.mOri);
        RaterResult raterResult = sSTMRater.detect(stmImage);
        // Counts every scored frame against its lens, whatever the result code.
        frame.mLensHolder.mCurrentFrame++;
        LogUtil.d(TAG,
                "isFront:" + frame.mLensHolder.mIsFront +
                        " ,resultCode:" + raterResult.resultCode +
                        " ,mCurrentFrame:" + frame.mLensHolder.mCurrentFrame +
                        ",qualityScore:" + raterResult.qualityScore);
        if (frame.mScoreUpdateListener != null) {
            frame.mScoreUpdateListener.onScoreUpdate(raterResult.qualityScore);
        }
        if (DET_DUMP_ENABLED) {
            SubModeUtil.dumpYuv(yuvImage.getYuvData(), yuvImage.getWidth(), yuvImage.getHeight(),
                    "rater_input_cam[" + (frame.mLensHolder.mIsFront ? 1 : 0) + "]_" +
                            frame.mLensHolder.mCurrentFrame + "_" + System.currentTimeMillis(),
                    ContextUtil.sAppContext);
        }
        // Exact float equality: only a score of precisely 1.0 returns true.
        if (1.0f == raterResult.qualityScore) {
            // detected. no need to detect again
            return true;
        }
        return false;
    }

    @Override
    public void release(LsdInterface.FrameData frame) {
        super.release(frame);
        if (sSTMRater != null) {
            sSTMRater.destroy();
            sSTMRater = null;
        }
    }

    /**
     * Maps 90, 180 and 270 degrees to 1, 2 and 3; every other value, including 0, gives 0.
     */
    private int convertOrientation(int degrees) {
        switch (degrees) {
            case 90:
                return 1;
            case 180:
                return 2;
            case 270:
                return 3;
            default:
                return 0;
        }
    }
}

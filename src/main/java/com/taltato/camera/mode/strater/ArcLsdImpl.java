/*
 * Lens-stain detector backed by the `LensstainDetection` library. It initialises the library
 * before the base sensor setup, feeds each frame's Y and V buffers with their strides, and reports
 * the first score to the listener. It finishes the lens run once that score is 0, then
 * un-initialises the library after the base release.
 */
package com.taltato.camera.mode.strater;

import com.taltato.algolib.lensstaindetection.LensstainDetection;
import com.taltato.common.utils.LogUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ArcLsdImpl extends AbsLsd {

    @Override
    protected boolean init() {
        // Short-circuits, so if the library fails to initialise, no accelerometer listener is
        // registered.
        return LensstainDetection.init() && super.init();
    }

    @Override
    boolean detect(FrameData frameData) {
        ByteBuffer[] byteBuffer = new ByteBuffer[]{frameData.mYByteBuffer, frameData.mVByteBuffer};
        int[] stride = new int[]{frameData.mYStride, frameData.mUvStride};
        float[] result = LensstainDetection.doProcess(
                byteBuffer, frameData.mWidth, frameData.mHeight, stride);
        // Counts every processed frame; once the count reaches `DET_FRAMES`, `detProcess` stops
        // feeding this lens even without a zero score.
        frameData.mLensHolder.mCurrentFrame++;
        LogUtil.d(TAG, "isFront:" + frameData.mLensHolder.mIsFront
                +" ,result:" + Arrays.toString(result) +" ,mCurrentFrame:"+frameData.mLensHolder.mCurrentFrame);
        if (frameData.mScoreUpdateListener != null) {
            frameData.mScoreUpdateListener.onScoreUpdate(result[0]);
        }
        // Only a first score of exactly 0.0 ends the run and triggers `release`.
        return result[0] == 0.0f;
    }

    @Override
    protected void release(FrameData frameData) {
        super.release(frameData);
        LensstainDetection.unInit();
    }
}

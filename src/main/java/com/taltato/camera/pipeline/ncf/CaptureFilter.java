/*
 * Process-wide singleton that counts reserved image buffers and decides whether captures arrive
 * fast enough to count as burst. Callers reserve with canTake and release with decreaseUsedImages
 * under one lock, and report the time between captures to updateCaptureActionGap, which moves the
 * mode between NORMAL and BURST. In BURST, each getAlgorithmCutMode call steps a marker through an
 * eight-slot queue and maps its position to a cut level of 0, 1 or 2.
 */
package com.taltato.camera.pipeline.ncf;

import com.taltato.algolib.offlineproc.NtCameraManager;
import com.taltato.camera.pipeline.AlgoPolicy;
import com.taltato.common.utils.LogUtil;

import java.util.Arrays;

public class CaptureFilter {
    private static final String TAG = "CaptureFilter";

    // capture action gap below which burst capture mode is assumed
    private static final int BURST_CAPTURE_THRESHOLD = 700;

    private static final int MAX_SINGLE_ALGORITHM_INDEX = 6;
    private static final int MAX_CUTTED_ALGORITHM_INDEX = 4;
    private static final int MAX_FULL_ALGORITHM_INDEX = 2;

    public enum NcfCaptureMode {
        NORMAL,
        BURST
    }

    public NcfCaptureMode currentMode = NcfCaptureMode.NORMAL;
    /**
     * One slot of hysteresis: a single gap on the other side of the threshold only flips this
     * slot, and a second consecutive one changes the mode.
     */
    private int[] shakeTable = new int[]{0};

    // maximum available memory count for current capture
    private volatile int maxImages = AlgoPolicy.MAX_YUV_BUFFER;
    // current occupied memory count
    private volatile int usedImages = 0;

    private final Object imageLockObject = new Object();
    private final Object modeLockObject = new Object();

    /**
     * After the first burst call one slot holds 1, marking the next burst position; nothing in
     * this class resets it, so the position carries over between bursts.
     */
    private int[] burstCaptureQueue = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Double-checked locking; the volatile field makes a fully built instance visible to threads
     * that skip the lock.
     */
    public static CaptureFilter getInstance() {
        if (mCaptureFilter == null) {
            synchronized (CaptureFilter.class) {
                if (mCaptureFilter == null) {
                    mCaptureFilter = new CaptureFilter();
                }
            }

        }

        return mCaptureFilter;
    }

    private static volatile CaptureFilter mCaptureFilter = null;

    public void increaseUsedImages(int requestImages) {
        synchronized (imageLockObject) {
            usedImages += requestImages;
            LogUtil.i(TAG, "[" + maxImages + "/" + usedImages + "]");
        }
    }

    public void decreaseUsedImages(int requestImages) {
        synchronized (imageLockObject) {
            // Releasing more than is held clamps the count at 0.
            usedImages -= requestImages;

            if (usedImages < 0) {
                usedImages = 0;
            }

            LogUtil.i(TAG, "[" + maxImages + "/" + usedImages + "]");
        }
    }

    public void updateCaptureActionGap(int gap) {
        synchronized (modeLockObject) {
            // A long pause while fewer than two images are still processing clears the table and
            // returns straight to NORMAL.
            if (gap > 2000 && NtCameraManager.getProcessingImages() < 2) {
                LogUtil.w(TAG, "warning, reset mode to normal ");
                Arrays.fill(shakeTable, 0);
                updateMode(NcfCaptureMode.NORMAL);
            } else {
                if (gap < BURST_CAPTURE_THRESHOLD) {
                    // From NORMAL with the slot at 0, the first fast gap finds the slot and sets
                    // it to 1; the second finds nothing left to flip and switches to BURST.
                    int index = findIndex(NcfCaptureMode.BURST);

                    if (index != -1) {
                        shakeTable[index] = 1;
                    } else {
                        updateMode(NcfCaptureMode.BURST);
                    }

                } else {
                    int index = findIndex(NcfCaptureMode.NORMAL);

                    if (index != -1) {
                        shakeTable[index] = 0;
                    } else {
                        updateMode(NcfCaptureMode.NORMAL);
                    }
                }
            }
        }
    }

    /**
     * Returns the last index whose value differs from the mode's flag, or -1 when every slot
     * already matches it.
     */
    private int findIndex(NcfCaptureMode mode) {
        int result = -1;
        int flag = mode == NcfCaptureMode.BURST ? 1 : 0;

        for (int i = 0; i < shakeTable.length; i++) {
            if (shakeTable[i] != flag) {
                result = i;
            }
        }

        return result;
    }

    private void updateMode(NcfCaptureMode mode) {
        if (currentMode != mode) {
            NcfCaptureMode oldMode = currentMode;
            currentMode = mode;
            LogUtil.i(TAG, "from :" + oldMode + ">>>>>>" + mode);
        }
    }

    public boolean canTake(int requestImages) {
        synchronized (imageLockObject) {
            LogUtil.i(TAG, "[" + maxImages + "/" + usedImages + "] < " + requestImages);
            // Check and reservation share one lock, which increaseUsedImages re-acquires
            // reentrantly, so two callers cannot both take the last buffers; with 10 max and 7
            // used, a request for 3 succeeds and leaves 10 used.
            if (maxImages - usedImages >= requestImages) {
                increaseUsedImages(requestImages);
                return true;
            } else {
                return false;
            }
        }
    }

    public int getAlgorithmCutMode() {
        int algorithmCutMode = 0;

        synchronized (modeLockObject) {
            if (currentMode != NcfCaptureMode.NORMAL && currentMode == NcfCaptureMode.BURST) {
                int index = findBurstCaptureIndex();
                // An all-zero queue yields 8, which wraps to 0, so successive calls give 0 through
                // 7 and then 0 again; positions 0 to 2 map to mode 0, 3 and 4 to 1, and 5 to 7 to
                // 2.
                index %= burstCaptureQueue.length;
                LogUtil.i(TAG, "burstQueue index:" + index);
                burstCaptureQueue[index] = 0;
                int nextIndex = (index + 1) % burstCaptureQueue.length;
                burstCaptureQueue[nextIndex] = 1;

                if (index > MAX_FULL_ALGORITHM_INDEX) {
                    if (index <= MAX_CUTTED_ALGORITHM_INDEX) {
                        algorithmCutMode = 1;
                    } else {
                        algorithmCutMode = 2;
                    }
                }
            }
        }

        LogUtil.e(TAG, "algorithmCutMode " + algorithmCutMode);

        return algorithmCutMode;
    }

    private int findBurstCaptureIndex() {
        LogUtil.i(TAG, Arrays.toString(burstCaptureQueue));

        for (int i = 0; i < burstCaptureQueue.length; i++) {
            if (burstCaptureQueue[i] != 0) {
                return i;
            }
        }

        return burstCaptureQueue.length;
    }
}

/*
 * Measures the interval between consecutive Choreographer frame timestamps and logs the resulting
 * frame rate from a background HandlerThread. startMonitor records each frame time and posts it to
 * that thread, where calculateFrameRation compares it with the previous frame time kept in a
 * static field. A delayed marker message posted per frame and cleared by removeMonitor lets
 * isMonitor report whether the current frame's marker is still pending.
 */
package com.taltato.common.uimonitor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.taltato.common.utils.LogUtil;

import java.util.concurrent.TimeUnit;

public class ChoreographerMonitor {
    private static final String TAG = "ChoreographerMonitor";

    private static ChoreographerMonitor sInstance = new ChoreographerMonitor();
    /**
     * Delay in milliseconds of the per-frame marker message.
     */
    private static final long TIME_BLOCK = 40;
    private static final int MSG_DOFRAME = 2;
    private static final int DUMP_STACK_MESSAGE = 1;

    private Handler mIoHandler;
    private HandlerThread mLogThread = new HandlerThread("handle_log_thread");
    public static long mCurrentFrameUseTime = 0l;
    public static long mCurrentFrameStartTime = 0l;
    private static long mLastFrameStartTime = 0l;

    private String mMessageInfo;

    private ChoreographerMonitor() {
        // The thread must be started before getLooper is read, because getLooper returns null for
        // a thread that was never started.
        mLogThread.start();
        mIoHandler = new Handler(mLogThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_DOFRAME) {
                    calculateFrameRation((Long) msg.obj);
                }
            }
        };
    }

    private void dumpStackMessage() {
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] stackTrace = Looper.getMainLooper().getThread().getStackTrace();
        for (StackTraceElement element : stackTrace) {
            sb.append(element.toString() + "\n");
        }
        LogUtil.e(TAG, "main thread handle this message over:" + TIME_BLOCK + "ms," + mMessageInfo + "\n" + sb.toString());
    }

    public static ChoreographerMonitor getInstance() {
        return sInstance;
    }

    public boolean isMonitor() {
        return mIoHandler.hasMessages(DUMP_STACK_MESSAGE);
    }

    /**
     * The frame time is stored and also carried in the frame-rate message, so the background thread
     * reads the value for that frame. The delayed message only marks a frame as pending; isMonitor checks it
     * and removeMonitor clears it.
     */
    public void startMonitor(long frameTimeNanos) {
        mCurrentFrameStartTime = frameTimeNanos;
        mIoHandler.sendMessage(mIoHandler.obtainMessage(MSG_DOFRAME, frameTimeNanos));
        mIoHandler.sendEmptyMessageDelayed(DUMP_STACK_MESSAGE, TIME_BLOCK);
    }

    public void removeMonitor() {
        mIoHandler.removeMessages(DUMP_STACK_MESSAGE);
    }

    /**
     * Runs on the caller's thread with the last stored frame time and updates the same
     * mLastFrameStartTime as the background path.
     */
    public void calculateFrameRation() {
        calculateFrameRation(mCurrentFrameStartTime);
    }

    private void calculateFrameRation(long frameStartTime) {
        // On the first frame the previous time is seeded with the current one, so the interval is
        // 0 and nothing is logged.
        if (mLastFrameStartTime == 0l) {
            mLastFrameStartTime = frameStartTime;
        }
        long currentUseTime = frameStartTime - mLastFrameStartTime;

        // The conversion truncates, so 33,333,333 ns becomes 33 ms, and any interval under 1 ms
        // becomes 0 and is skipped.
        long currenrTimeMill = TimeUnit.MILLISECONDS.convert(currentUseTime, TimeUnit.NANOSECONDS);
        if (currenrTimeMill != 0) {
            // For example, 33 ms logs a rate of 1000/33 = 30 and a dropped count of (int)(33/16.6)
            // = 1, while 16 ms falls to the else branch and logs 62.
            if (currenrTimeMill > 16.6f) {
                LogUtil.d(TAG, "currentFrameRation:" + (int) (1000 / currenrTimeMill) + ",droppedCount:" + (int) (currenrTimeMill / 16.6));
            } else {
                LogUtil.d(TAG, "currentFrameRation:" + (int) (1000 / currenrTimeMill));
            }
        }
        // Stored after logging so that the next call measures from this frame.
        mLastFrameStartTime = frameStartTime;
    }
}

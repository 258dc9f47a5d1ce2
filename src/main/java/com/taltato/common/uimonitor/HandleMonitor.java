/*
 * Detects main-thread messages that run longer than 60 ms. startMonitor records the message text
 * and start time when dispatch begins, then posts a delayed dump request to a background
 * HandlerThread. If dispatch is still running when the request fires, the main thread's stack is
 * logged and the request re-posts itself. removeMonitor logs the total time when it is over the
 * threshold and cancels the requests. mLock guards the text, the flag and the posting across both
 * threads.
 */
package com.taltato.common.uimonitor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.taltato.common.utils.LogUtil;

public class HandleMonitor {
    private static final String TAG = "HandleMonitor";

    private static HandleMonitor sInstance = new HandleMonitor();
    private static final long TIME_BLOCK = 60;
    private static final int DUMP_STACK_MESSAGE = 1;

    private Handler mIoHandler;
    private HandlerThread mLogThread = new HandlerThread("handle_log_thread");
    public static long mMessageUseTime = 0l;
    public static long mMessageStartTime = 0l;

    private String mMessageInfo;
    private final Object mLock = new Object();
    private boolean mMonitoring;

    private HandleMonitor() {
        mLogThread.start();
        mIoHandler = new Handler(mLogThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == DUMP_STACK_MESSAGE) {
                    dumpStackMessage();
                }
            }
        };
    }

    private void dumpStackMessage() {
        String messageInfo;
        synchronized (mLock) {
            // A request already taken from the queue can still run after removeMonitor; this check
            // stops it from logging or re-posting.
            if (!mMonitoring) {
                return;
            }
            // Re-posting makes a message blocked for 130 ms produce dumps at about 60 ms and 120
            // ms.
            mIoHandler.sendEmptyMessageDelayed(DUMP_STACK_MESSAGE, TIME_BLOCK);
            // Copied under the lock so the stack is logged with the text of the dispatch it
            // belongs to, even if a new message starts meanwhile.
            messageInfo = mMessageInfo;
        }
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] stackTrace = Looper.getMainLooper().getThread().getStackTrace();
        for (StackTraceElement element : stackTrace) {
            sb.append(element.toString() + "\n");
        }
        LogUtil.e(TAG, "main thread handle this message over:" + TIME_BLOCK + "ms," + messageInfo + "\n" + sb.toString());
    }

    public static HandleMonitor getInstance() {
        return sInstance;
    }

    public boolean isMonitor() {
        return mIoHandler.hasMessages(DUMP_STACK_MESSAGE);
    }

    public void startMonitor(String messageInfo) {
        synchronized (mLock) {
            mMessageInfo = messageInfo;
            mMessageStartTime = System.currentTimeMillis();
            mMonitoring = true;
            mIoHandler.sendEmptyMessageDelayed(DUMP_STACK_MESSAGE, TIME_BLOCK);
        }
    }

    public void removeMonitor() {
        synchronized (mLock) {
            // For example, a start at 1000 and an end at 1075 give 75 ms, which exceeds 60 and is
            // logged.
            mMessageUseTime = System.currentTimeMillis() - mMessageStartTime;
            if (mMessageUseTime > TIME_BLOCK) {  //时间阈值
                LogUtil.w(TAG, "main thread handle this message use totle time:" + mMessageUseTime + "ms," + mMessageInfo);
            }
            mMonitoring = false;
            mIoHandler.removeMessages(DUMP_STACK_MESSAGE);
        }
    }
}

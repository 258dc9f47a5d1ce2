/*
 * Handler whose message dispatch runs under a ReentrantLock supplied by the caller, so message
 * handling excludes any other code that holds the same lock. It can also be switched to drop
 * dispatched messages instead of handling them.
 */
package com.taltato.common.executor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.taltato.common.utils.LogUtil;

import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

public class SynchronizedHandler extends Handler {
    private static final String TAG = "SynchronizedHandler";
    private final ReentrantLock mLock;
    private boolean mIntercept = false;

    public SynchronizedHandler(Looper looper, ReentrantLock lock) {
        super(looper);
        Objects.requireNonNull(lock);
        mLock = lock;
    }

    @Override
    public void dispatchMessage(Message msg) {
        // While intercepting, a message is discarded rather than requeued, and neither its
        // callback nor handleMessage runs.
        if (mIntercept) {
            LogUtil.d(TAG, "[dispatchMessage], intercept...");
            return;
        }
        mLock.lock();
        try {
            super.dispatchMessage(msg);
        } finally {
            mLock.unlock();
        }
    }

    public void interceptDispatchMessage(boolean intercept) {
        // Since dispatch holds the same lock, the flag cannot change in the middle of handling a
        // message. A call from inside handleMessage on the looper thread does not deadlock,
        // because the lock is reentrant.
        mLock.lock();
        try {
            mIntercept = intercept;
        } finally {
            mLock.unlock();
        }
        LogUtil.d(TAG, "[interceptDispatchMessage], intercept = " + intercept);
    }
}

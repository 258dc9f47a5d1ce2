/*
 * Turns storage mount broadcasts into a single delayed callback to a listener, run on the thread
 * of the Handler given to the constructor. The caller registers and unregisters the receiver with
 * a Context. Each matching broadcast goes through onMediaMountChanged, which queues one
 * MEDIA_MOUNT_CHANGED message 500 ms ahead, and the inner handler then calls the listener. After
 * unInit the handler is gone, so later broadcasts are only logged.
 */
package com.taltato.cameracore.context.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.taltato.common.utils.LogUtil;

public class MediaWatcher {
    private static final String TAG = "MediaWatcher";
    private MediaChangHandler mMediaChangeHandler;
    private MediaWatchResultListener mMediaWatchResultListener;
    /**
     * Message code for the delayed callback, also used to check whether one is already pending.
     */
    private static final int MEDIA_MOUNT_CHANGED = 1000;

    public MediaWatcher(Handler handler) {
        // Only the looper is taken from the given Handler, so the listener runs on that Handler's
        // thread.
        mMediaChangeHandler = new MediaChangHandler(handler.getLooper());
    }

    public void setMediaWatchResultListener(MediaWatchResultListener watchResultListener) {
        mMediaWatchResultListener = watchResultListener;
    }

    public interface MediaWatchResultListener {
        void onMediaMountChanged();
    }

    public void unInit() {
        // Drops any pending callback so the listener is not called after teardown; nulling the
        // field then makes later broadcasts return early in onMediaMountChanged.
        mMediaChangeHandler.removeCallbacksAndMessages(null);
        mMediaChangeHandler = null;
    }

    public void registerMediaMountReceiver(Context context) {
        LogUtil.d(TAG, "registerMediaMountReceiver: ");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file URI as data, and a filter with no data scheme does not
        // match intents that have data.
        filter.addDataScheme("file");
        context.registerReceiver(mMediaMountReceiver, filter);
        LogUtil.d(TAG, "registerMediaMountReceiver: ");
    }

    public void unRegisterMediaMountReceiver(Context context) {
        context.unregisterReceiver(mMediaMountReceiver);
        LogUtil.i(TAG, "unRegisterMediaMountReceiver: ");
    }

    private final BroadcastReceiver mMediaMountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case Intent.ACTION_MEDIA_REMOVED:
                    case Intent.ACTION_MEDIA_MOUNTED:
                    case Intent.ACTION_MEDIA_UNMOUNTED:
                    case Intent.ACTION_MEDIA_EJECT:
                        onMediaMountChanged();
                        break;
                    default:
                        break;
                }
            }
            LogUtil.i(TAG, "MediaMountReceiver action = " + action);
        }
    };

    private void onMediaMountChanged() {
        if (mMediaChangeHandler == null) {
            LogUtil.e(TAG, "[onMediaMountChanged], handler is null.");
            return;
        }
        // Coalesces bursts: an unmount followed by an eject within 500 ms gives one listener call,
        // because the second broadcast finds the first message still queued.
        if (mMediaChangeHandler.hasMessages(MEDIA_MOUNT_CHANGED)) {
            LogUtil.e(TAG, "[onMediaMountChanged], handler has same msg.");
            return;
        }
        Message msg = mMediaChangeHandler.obtainMessage(MEDIA_MOUNT_CHANGED, 0, 0, null);
        mMediaChangeHandler.sendMessageDelayed(msg, 500);
    }

    private class MediaChangHandler extends Handler {
        MediaChangHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MEDIA_MOUNT_CHANGED:
                    // With no listener set, the message is consumed and nothing happens.
                    if (mMediaWatchResultListener != null) {
                        mMediaWatchResultListener.onMediaMountChanged();
                    }
                    break;
            }
        }
    }
}

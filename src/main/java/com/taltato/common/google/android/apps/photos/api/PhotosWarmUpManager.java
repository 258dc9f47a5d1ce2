/*
 * Keeps an external photos app's camera assistant service bound while the host screen is resumed,
 * so that app stays warm without this code ever calling it. onResume and onPause post messages to
 * a handler on the supplied looper, which binds or unbinds on that looper's thread in posting
 * order. Both calls share one connection object, and failures are logged rather than thrown.
 */
package com.taltato.common.google.android.apps.photos.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.taltato.common.utils.LogUtil;

public class PhotosWarmUpManager {
    private static final String TAG = "PhotosWarmUpManager";

    private final Context mContext;
    private final Handler mHandler;

    public PhotosWarmUpManager(Context context, Looper looper) {
        mContext = context;

        mHandler = new WorkerHandler(looper);
    }

    public void onResume() {
        mHandler.sendEmptyMessage(WorkerHandler.RESUME);
    }

    public void onPause() {
        mHandler.sendEmptyMessage(WorkerHandler.PAUSE);
    }

    public void bindPhotosService() {
        LogUtil.i(TAG, "bindPhotosService: ");
        Intent serviceIntent = new Intent();
        serviceIntent.setClassName(
                "com.google.android.apps.photos",
                "com.google.android.apps.photos.cameraassistant.CameraAssistantService");
        try {
            // BIND_AUTO_CREATE starts the service if it is not running, and BIND_NOT_FOREGROUND
            // keeps the binding from raising it to foreground scheduling priority.
            mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
        } catch (Exception e) {
            LogUtil.e(TAG, "bindPhotosService: ", e);
        }
    }

    public void unbindPhotosService() {
        LogUtil.i(TAG, "unbindPhotosService: ");
        try {
            // Unbinding a connection that is not currently bound throws, for example on a pause
            // after a failed bind; the catch only logs it.
            mContext.unbindService(connection);
        } catch (Exception e) {
            LogUtil.e(TAG, "unbindPhotosService: ", e);
        }
    }

    private class WorkerHandler extends Handler {
        public static final int RESUME = 1;
        public static final int PAUSE = 2;

        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Any other message code is ignored.
            if (msg.what == RESUME) {
                bindPhotosService();
            } else if (msg.what == PAUSE) {
                unbindPhotosService();
            }
        }
    }

    /**
     * One shared instance is required because unbindService must receive the same connection that
     * bindService registered; the callbacks only log and the binder is unused.
     */
    private final ServiceConnection connection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.i(TAG, "onServiceConnected: " + name);
        }

        public void onServiceDisconnected(ComponentName name) {
            LogUtil.i(TAG, "onServiceDisconnected: " + name);
        }
    };
}

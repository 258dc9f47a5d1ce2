/*
 * Broadcast receiver that only writes one debug log line for every intent it receives; it never
 * reads the intent or the context.
 */
package com.taltato.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taltato.common.utils.LogUtil;

public class BootBroadCaseReceiver extends BroadcastReceiver {
    public static final String TAG = "BootBroadCaseReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.d(TAG, "receive boot msg");
    }
}

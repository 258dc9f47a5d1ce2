/*
 * A CameraActivity that, after the parent's creation, hands itself to the application's
 * cleanPrevCameraActivity and otherwise only adds logging.
 */
package com.taltato.camera.activity;

import android.os.Bundle;

import com.taltato.camera.app.CameraApp;
import com.taltato.common.utils.LogUtil;

public class WidgetCameraActivity extends CameraActivity {

    public static String TAG = "WidgetCameraActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((CameraApp) getApplication()).cleanPrevCameraActivity(this);
        LogUtil.i(TAG, "WidgetCameraActivity oncreate");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.i(TAG, "WidgetCameraActivity onStop  ondestory");
    }
}

/*
 * Trampoline activity that forwards its own launch intent, including action and extras, to
 * CameraActivity by explicit class name and turns off the transition animation.
 */
package com.taltato.camera.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CameraShortCutActivity extends Activity {

    private static String TAG = "CameraShortCutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The class is set on the received intent itself instead of a copy, so all the caller's
        // extras reach CameraActivity.
        intent.setClassName("com.taltato.camera", "com.taltato.camera.activity.CameraActivity");
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

}

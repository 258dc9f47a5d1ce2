/*
 * A trampoline with no UI of its own: it records on its launching intent whether it is the voice
 * interaction root, redirects that intent by class name to CameraActivity in a cleared task,
 * starts it without a transition, and finishes once it is paused.
 */
package com.taltato.camera.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.taltato.common.utils.LogUtil;

public class VoiceCameraActivity extends Activity {
    private static final String TAG = "VoiceCamera";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.v(TAG, "is isvoiceassistant = " + isVoiceInteractionRoot());
        Intent intent = getIntent();

        // The same intent object is reused, so the original action and extras travel on to
        // CameraActivity.
        intent.putExtra("com.taltato.camera.isvoiceassistant", isVoiceInteractionRoot());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setClassName("com.taltato.camera", "com.taltato.camera.activity.CameraActivity");
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishes on any pause, including the one caused by the camera it has just started.
        finish();
    }
}

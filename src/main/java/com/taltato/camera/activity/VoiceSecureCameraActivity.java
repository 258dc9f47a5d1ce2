/*
 * Runs the full SecureCameraActivity setup first. Then, only when it is the voice interaction
 * root, it relaunches its intent as SecureCameraActivity in a cleared task with the
 * voice-assistant extra set to true. In that case it finishes on its first pause; otherwise it
 * stays on and works as a secure camera itself.
 */
package com.taltato.camera.activity;

import android.content.Intent;
import android.os.Bundle;

import com.taltato.common.utils.LogUtil;

public class VoiceSecureCameraActivity extends SecureCameraActivity {
    /**
     * Set in onCreate after super.onCreate returns; onPause reads it to decide whether to finish.
     */
    private boolean voiceInteractionRoot;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        voiceInteractionRoot = isVoiceInteractionRoot();
        LogUtil.v("VoiceCamera", "is isvoiceassistant = " + voiceInteractionRoot);
        if (voiceInteractionRoot) {
            Intent intent = getIntent();
            intent.putExtra("com.taltato.camera.isvoiceassistant", voiceInteractionRoot);
            if (voiceInteractionRoot) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            intent.setClassName("com.taltato.camera", "com.taltato.camera.activity.SecureCameraActivity");
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (voiceInteractionRoot){
            finish();
        }
    }
}

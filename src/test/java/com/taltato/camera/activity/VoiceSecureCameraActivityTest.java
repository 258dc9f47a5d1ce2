/*
 * Resolves the secure still-camera action with the voice category to VoiceSecureCameraActivity and
 * checks what it starts once it has a voice interactor. It must forward to SecureCameraActivity
 * with the voice-assistant extra and FLAG_ACTIVITY_CLEAR_TASK, stay alive after forwarding, and
 * finish on pause.
 */
package com.taltato.camera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.taltato.camera.mode.ModeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The voice assistant's lock-screen camera request, as the manifest resolves it: started by the voice session,
 * it hands its intent to the secure camera as the voice assistant's and ends once paused.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceSecureCameraActivityTest {

    @Test
    public void voiceSessionLaunchHandsOverToTheSecureCameraAndEndsOnPause() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ModeScreen.grantPermissions(app);
        // The action carries both the default and the voice category, and the pair is matched
        // against the manifest filter asserted next.
        Intent intent = new Intent("android.media.action.STILL_IMAGE_CAMERA_SECURE")
                .addCategory(Intent.CATEGORY_DEFAULT).addCategory(Intent.CATEGORY_VOICE);
        assertEquals(VoiceSecureCameraActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        ActivityController<VoiceSecureCameraActivity> controller =
                Robolectric.buildActivity(VoiceSecureCameraActivity.class, intent.setClassName(app, VoiceSecureCameraActivity.class.getName()));
        // The interactor is set on the activity before setup runs onCreate, so a voice interaction
        // is already present when it starts.
        shadowOf(controller.get()).initializeVoiceInteractor(); // as the voice session starts it
        VoiceSecureCameraActivity voice = controller.setup().get();

        Intent started = shadowOf(voice).getNextStartedActivity();
        // The forwarded intent names SecureCameraActivity explicitly.
        assertEquals(SecureCameraActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("com.taltato.camera.isvoiceassistant", false));
        // FLAG_ACTIVITY_CLEAR_TASK must be set on the forwarded intent.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(voice.isFinishing());
        // Forwarding alone does not end the activity; the pause does.
        controller.pause();
        assertTrue(voice.isFinishing());
    }
}

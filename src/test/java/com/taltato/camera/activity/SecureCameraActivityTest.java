/*
 * Checks that the lock-screen camera resolves from its secure shortcut action and may show over
 * the keyguard. It also checks that a screen-off broadcast finishes it only if no screen-on
 * broadcast arrives first. The main looper is paused under Robolectric, so idling it for a set
 * span stands in for elapsed time.
 */
package com.taltato.camera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.taltato.camera.mode.ModeScreen;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The camera started over the lock screen: it shows when locked, and ends a moment after the screen
 * goes off unless the screen comes back on first.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureCameraActivityTest {

    /**
     * The Robolectric application resolves intents against the merged manifest and sends the
     * screen broadcasts the activity listens for.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void grantManifestPermissions() throws Exception {
        ModeScreen.grantPermissions(mApp);
    }

    @Test
    public void lockScreenCameraShowsWhenLockedAndEndsAfterScreenOff() {
        Intent intent = new Intent("android.media.action.SHORTCUT_CAMERA_SECURE").addCategory(Intent.CATEGORY_DEFAULT);
        // Resolving through the package manager tests the manifest's intent filter, not only that
        // the class exists.
        ResolveInfo info = mApp.getPackageManager().resolveActivity(intent, 0);
        assertNotNull(info);
        assertEquals(SecureCameraActivity.class.getName(), info.activityInfo.name);
        // buildActivity needs an explicit component, so the resolved class name is set on the same
        // intent.
        intent.setClassName(mApp, info.activityInfo.name);
        SecureCameraActivity secure = Robolectric.buildActivity(SecureCameraActivity.class, intent).setup().get();
        assertTrue(shadowOf(secure).getShowWhenLocked());

        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Screen-on came 100 ms after screen-off, so the pending finish must be dropped, and 300
        // ms more without finishing shows it stayed dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(secure.isFinishing());
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // A lone screen-off must end the activity within 300 ms. The first round shows the delay
        // is longer than 100 ms, or it would have finished before screen-on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(secure.isFinishing());
    }
}

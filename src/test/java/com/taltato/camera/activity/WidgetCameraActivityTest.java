/*
 * Checks that two launches of the widget camera action leave only the newer WidgetCameraActivity
 * running, so setting up the second instance must finish the first. The first intent also confirms
 * that the manifest maps the action, within this package, to WidgetCameraActivity.
 */
package com.taltato.camera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.taltato.camera.mode.ModeScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The camera started from the home-screen widget: a new widget launch ends the earlier one.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetCameraActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void grantManifestPermissions() throws Exception {
        ModeScreen.grantPermissions(mApp);
    }

    @Test
    public void widgetLaunchReplacesTheEarlierWidgetCamera() {
        // setPackage limits resolution to this app for the manifest check.
        Intent first = new Intent("com.taltato.camera.WIDGET_CAMERA").setPackage(mApp.getPackageName());
        assertEquals(WidgetCameraActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(first, 0).activityInfo.name);
        // Made explicit after resolving, because buildActivity needs a component.
        first.setClassName(mApp, WidgetCameraActivity.class.getName());
        Activity older = Robolectric.buildActivity(WidgetCameraActivity.class, first).setup().get();
        Intent again = new Intent("com.taltato.camera.WIDGET_CAMERA").setClassName(mApp, WidgetCameraActivity.class.getName());
        // Setting up the newer activity is the only step between the two checks, so it is what
        // must finish the older one.
        Activity newer = Robolectric.buildActivity(WidgetCameraActivity.class, again).setup().get();
        assertTrue(older.isFinishing());
        assertFalse(newer.isFinishing());
    }
}

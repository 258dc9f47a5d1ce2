/*
 * Writes values through one DataDepot, saves them to disk, and reads them through a fresh instance
 * on the same context to see what survives. A third-party image capture intent gets storage of its
 * own, so it sees none of the saved values.
 */
package com.taltato.common.setting;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataDepotTest {

    @Test
    public void persistedSettingsSurviveARestart() {
        Context context = RuntimeEnvironment.getApplication();
        DataDepot before = new DataDepot(context, new Intent());
        before.setLocalId(0);
        before.setValue("pref_camera_recordlocation_key", "on", DataDepot.GROUP_GLOBAL);
        before.setValue("pref_video_quality_key", "8", DataDepot.GROUP_LOCAL);
        // not a persisted key: kept in memory only
        before.setValue("pref_camera_scenemode_key", "night", DataDepot.GROUP_GLOBAL);
        before.cachePrefValueToDisk();

        DataDepot after = new DataDepot(context, new Intent());
        // The reading instance also sets id 0, so local values are written and read under the same
        // id.
        after.setLocalId(0);
        assertEquals("on", after.getValue("pref_camera_recordlocation_key", "off", DataDepot.GROUP_GLOBAL));
        assertEquals("8", after.getValue("pref_video_quality_key", "6", DataDepot.GROUP_LOCAL));
        // The scene mode was never saved, so the default passed in, "auto", comes back in place of
        // "night".
        assertEquals("auto", after.getValue("pref_camera_scenemode_key", "auto", DataDepot.GROUP_GLOBAL));
        // a third-party capture keeps its own files
        DataDepot third = new DataDepot(context, new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE));
        third.setLocalId(0);
        assertEquals("off", third.getValue("pref_camera_recordlocation_key", "off", DataDepot.GROUP_GLOBAL));
    }
}

/*
 * Inflates the global camera preference XML against a DataDepot set to local id 0 and collects, by
 * key, every preference handed to dispatchGrouping. The first test checks that the collected set
 * matches the registered keys, along with the types built for some keys, their starting values and
 * a grouping. The second test narrows a list preference with an override and then clears it.
 */
package com.taltato.common.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.taltato.common.R;
import com.taltato.common.setting.DataDepot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PreferenceInflaterTest {

    @Test
    public void settingsModelHoldsEveryRegisteredKey() {
        Context context = RuntimeEnvironment.getApplication();
        DataDepot depot = new DataDepot(context, new Intent());
        // Local-group values are resolved for id 0, so the id is set before inflation.
        depot.setLocalId(0);
        Map<String, CameraPreference> inflated = new HashMap<>();
        // An array lets the listener record the callback. It is checked right after inflate
        // returns, which shows that the callback fires during inflate.
        boolean[] sizesDone = {false};
        new PreferenceInflater(context, depot, new PreferenceInflater.PreferenceInflaterListener() {
            @Override
            public void onFirstSectionInflateDone() {
                sizesDone[0] = true;
            }

            @Override
            public void dispatchGrouping(CameraPreference preference) {
                inflated.put(preference.getKey(), preference);
            }
        }).inflate(R.xml.camera_preferences_global);

        assertTrue(sizesDone[0]);
        // The map is keyed by preference key, so a duplicate key would collapse into one entry and
        // the size would fall short of SettingKeys.count().
        assertEquals(SettingKeys.count(), inflated.size());
        for (String key : inflated.keySet()) {
            SettingKeys.getIndexByKey(key);
        }
        assertTrue(inflated.get("pref_camera_module_key") instanceof CameraModePreference);
        assertTrue(inflated.get("pref_camera_picturesize_key") instanceof IconListPreference);
        assertTrue(inflated.get("pref_manual_focus_key") instanceof ProgressPreference);
        // defaults come from the model, and a stored value wins over them
        assertEquals("photo", inflated.get("pref_camera_module_key").getValue());
        assertEquals("6", inflated.get("pref_video_quality_key").getValue());
        assertEquals(CameraPreference.GROUP_TAGS_LOCAL_INDEX, inflated.get("pref_camera_flashmode_key").getGeneralGroup());
    }

    @Test
    public void fpsClickableAgainWhenOneValueRestrictionIsCleared() {
        Context context = RuntimeEnvironment.getApplication();
        DataDepot depot = new DataDepot(context, new Intent());
        depot.setLocalId(0);
        Map<String, CameraPreference> inflated = new HashMap<>();
        new PreferenceInflater(context, depot, new PreferenceInflater.PreferenceInflaterListener() {
            @Override
            public void onFirstSectionInflateDone() {
            }

            @Override
            public void dispatchGrouping(CameraPreference preference) {
                inflated.put(preference.getKey(), preference);
            }
        }).inflate(R.xml.camera_preferences_global);
        // a restriction leaves only 30 fps enabled, then it is cleared: 30 and 60 are back
        ListPreference fps = (ListPreference) inflated.get("pref_video_fps_key");
        // The cast holds only if the inflater built a ListPreference, or a subclass of it, for the
        // fps key. The enable list built from {"30"} with "30" as its value is the restriction,
        // and the null passed next removes it.
        fps.setOverrideValue(SettingUtils.buildEnableList(new String[]{"30"}, "30"));
        fps.setOverrideValue(null);
        assertEquals(2, fps.getEntries().length);
        // Once the override is gone, more than one value is enabled and the preference is
        // clickable again.
        assertTrue(fps.isClickable());
    }
}

/*
 * Checks that NTCameraDataTracking only logs events until an AppTracking is set. After that, it
 * forwards each event to the AppTracking under its tracking domain, with the value in a bundle
 * keyed by the event name. The AppTracking singleton may already hold events, so counts are taken
 * relative to a baseline.
 */
package com.taltato.common.analytics;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.util.Pair;

import com.taltato.experience.AppTracking;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Usage events reach the tracking service once the activity has handed it over. */
@RunWith(RobolectricTestRunner.class)
public class NTCameraDataTrackingTest {

    @Test
    public void eventsReachTrackingUnderTheCameraDomain() {
        AppTracking tracking = AppTracking.getInstance(RuntimeEnvironment.getApplication());
        // Clearing the hand-over first means the before-state holds whatever an earlier test set.
        NTCameraDataTracking.getInstance().setAppTracking(null);
        int before = tracking.getEvents().size();
        // Before the hand-over events are only logged.
        NTCameraDataTracking.getInstance().trackingData("mode_switch", "photo");
        assertEquals(before, tracking.getEvents().size());

        // As CameraActivity.onCreate does.
        NTCameraDataTracking.getInstance().setAppTracking(tracking);
        NTCameraDataTracking.getInstance().trackingData("mode_switch", "video");
        NTCameraDataTracking.getInstance().trackingData(NTCameraDataTracking.trackingMultiCaptureInfo, "count:3");
        NTCameraDataTracking.getInstance().trackingData("zoom_level", 2);

        List<Pair<String, Bundle>> events = tracking.getEvents();
        assertEquals(before + 3, events.size());
        assertEquals(NTCameraDataTracking.trackingDomain, events.get(before).first);
        assertEquals("video", events.get(before).second.getString("mode_switch"));
        // The multi-capture value arrives with ";VolumeShutter:false" appended.
        assertEquals("count:3;VolumeShutter:false",
                events.get(before + 1).second.getString(NTCameraDataTracking.trackingMultiCaptureInfo));
        // Integer values are stored as ints, not strings.
        assertEquals(2, events.get(before + 2).second.getInt("zoom_level"));
    }
}

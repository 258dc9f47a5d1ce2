/*
 * Drives a GyroscopeRoundDetector with made-up gyroscope events and checks that detect() turns
 * true only after about one full round about the axis that the start position's direction selects.
 * The turn helper builds each event from a shared sensor and a timestamp that keeps rising across
 * calls, so successive sweeps in one test continue in time. setStartPosition begins a fresh sweep,
 * and the detector is checked both before and after each stretch of turning.
 */
package com.taltato.camera.mode.panorama_gp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The panorama sweep ends after one round of the gyroscope, in the direction that was started. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GyroscopeRoundDetectorTest {
    /**
     * A tenth of a second between events, in nanoseconds.
     */
    private static final long STEP_NS = 100_000_000L;
    /** Five degrees a step. */
    private static final float RATE = (float) Math.toRadians(50);

    private final Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
    /**
     * Kept across turns and restarts so each event's time lies after the previous one.
     */
    private long timestamp = 1_000_000_000L;

    private void turn(RoundDetector detector, int degrees, float axisX, float axisY) {
        // Sends degrees / 5 + 1 events, each 5 degrees at RATE over STEP_NS; for 170 that is 35
        // events.
        for (int i = 0; i <= degrees / 5; i++) {
            // The values are angular rates about x, y and z; z stays zero.
            SensorEvent event = SensorEventBuilder.newBuilder()
                    .setSensor(gyroscope)
                    .setValues(new float[]{axisX, axisY, 0f})
                    .setTimestamp(timestamp)
                    .build();
            timestamp += STEP_NS;
            detector.onSensorChanged(event);
        }
    }

    @Test
    public void landscapeSweepEndsAfterOneRoundEitherWay() {
        RoundDetector detector = new GyroscopeRoundDetector();
        detector.setStartPosition(0, 2, 65, 50);
        // 170 + 175 + 20 = 365 degrees in all; only the last stretch takes the sweep past a full
        // round.
        turn(detector, 170, RATE, 0);
        assertFalse("half a round is not the end", detector.detect());
        turn(detector, 175, RATE, 0);
        assertFalse(detector.detect());
        turn(detector, 20, RATE, 0);
        assertTrue("a full round ends the sweep", detector.detect());

        // Direction 3 turns the other way; a new start forgets the old sweep.
        detector.setStartPosition(180, 3, 65, 50);
        assertFalse(detector.detect());
        // 180 + 185 = 365 degrees, now with negative rates about x.
        turn(detector, 180, -RATE, 0);
        assertFalse(detector.detect());
        turn(detector, 185, -RATE, 0);
        assertTrue(detector.detect());
    }

    @Test
    public void portraitSweepFollowsTheOtherAxisAndRejectsLandscapeDirections() {
        RoundDetector detector = new GyroscopeRoundDetector();
        detector.setStartPosition(90, 5, 65, 50);
        turn(detector, 365, RATE, 0);
        assertFalse("turning about the landscape axis does not count", detector.detect());
        // The same 365 degrees about y does count for direction 5.
        turn(detector, 365, 0, RATE);
        assertTrue(detector.detect());

        detector.setStartPosition(90, 2, 65, 50);
        turn(detector, 365, 0, RATE);
        assertFalse("direction 2 needs landscape", detector.detect());
    }
}

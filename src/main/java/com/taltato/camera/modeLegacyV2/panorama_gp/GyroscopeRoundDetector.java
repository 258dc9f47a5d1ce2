/*
 * Turns gyroscope rate samples into accumulated rotation angles and reports when a panorama sweep
 * has come full round. setStartPosition must run first: it checks the sweep direction against the
 * device orientation, clears the accumulators and enables sampling. onSensorChanged then
 * integrates each gyroscope sample and publishes wrapped degree values to the inherited fields,
 * detect polls for completion, and stop disables further integration. Each read and write of this
 * shared state happens under the inherited SynchronizedObject lock.
 */
package com.taltato.camera.modeLegacyV2.panorama_gp;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

import com.taltato.common.utils.LogUtil;

public class GyroscopeRoundDetector extends RoundDetector {
    private boolean useSensor = false;
    /**
     * SensorEvent timestamps are in nanoseconds; this converts their difference to seconds so
     * rates in rad/s integrate to radians.
     */
    private static final float NS2S = 1.0f / 1000000000.0f;
    private float mRadianLandscape = 0;
    private float mRadianPortrait = 0;
    private long mLastTimestamp = 0;

    public GyroscopeRoundDetector() {
        this.mClassName = getClass().getSimpleName();
    }

    @Override
    public void setStartPosition(int orientation, int direction, int displayWidth, int displayHeight) {
        this.isLandscape = orientation == 0 || orientation == 180;
        boolean error;
        // Directions 2/3 need landscape, 4/5 need portrait; anything else is unsupported.
        if (direction == 2 || direction == 3) {
            error = !this.isLandscape;
        } else if (direction == 4 || direction == 5) {
            error = this.isLandscape;
        } else {
            error = true;
        }
        synchronized (SynchronizedObject) {
            if (error) {
                this.mIsEndOk = false;
                this.useSensor = false;
                LogUtil.e(LOG_TAG, "Unsupported Direction.");
                return;
            }
            // A zero timestamp marks the first sample after a start, which only records its time
            // and adds no rotation.
            this.mLastTimestamp = 0;
            this.mRadianLandscape = 0.0f;
            this.mRadianPortrait = 0.0f;
            this.mDirection = direction;
            this.mIsEndOk = false;
            this.useSensor = true;
        }
    }

    @Override
    public boolean detect() {
        synchronized (SynchronizedObject) {
            // Completion is not reported until the half-turn check in onSensorChanged has set
            // mIsEndOk.
            if (!this.mIsEndOk) {
                return false;
            }
            // Directions 2 and 5 end when the angle reaches 360; the other accepted directions, 3
            // and 4, end once it is back at 0 or below.
            if (this.mDirection == 2 || this.mDirection == 5) {
                return currentDegree() >= 360;
            }
            return currentDegree() <= 0;
        }
    }

    @Override
    public void stop() {
        synchronized (SynchronizedObject) {
            this.useSensor = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Other sensor types delivered here are ignored.
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            synchronized (SynchronizedObject) {
                if (this.useSensor) {
                    if (this.mLastTimestamp != 0) {
                        // Example: samples 20,000,000 ns apart give dt = 0.02 s, so a rate of 1.5
                        // rad/s on axis 0 adds 0.03 rad.
                        float dt = (event.timestamp - this.mLastTimestamp) * NS2S;
                        this.mRadianLandscape += event.values[0] * dt;
                        this.mRadianPortrait += event.values[1] * dt;
                    }
                    this.mLastTimestamp = event.timestamp;
                    int degreeLandscape = radianToDegree(this.mRadianLandscape);
                    int degreePortrait = radianToDegree(this.mRadianPortrait);
                    // Only a single 360 is added, so -10 becomes 350.
                    if (degreePortrait < 0) {
                        degreePortrait += 360;
                    }
                    if (degreeLandscape < 0) {
                        degreeLandscape += 360;
                    }
                    this.mCurrentDegreeLandscape = degreeLandscape;
                    this.mCurrentDegreePortrait = degreePortrait;
                    // The end check is armed once the rotation passes the half-turn mark.
                    if (!this.mIsEndOk && 180 <= currentDegree() && currentDegree() <= 190) {
                        this.mIsEndOk = true;
                    }
                }
            }
        }
    }
}

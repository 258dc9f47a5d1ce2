package com.taltato.camera.mode.panorama_gp;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;

/**
 * Base of the detectors that tell when a panorama sweep has gone once round. It is registered as
 * a SensorEventListener; subclasses turn the sensor events into the current angle of the sweep.
 */
public abstract class RoundDetector implements SensorEventListener {
    protected static final String LOG_TAG = "RoundDetector";

    /** Guards the sweep state shared by the sensor callback and the capture thread. */
    protected final Object SynchronizedObject = new Object();

    protected String mClassName;
    protected boolean mIsEndOk;
    protected int mDirection;
    protected boolean isLandscape;
    protected int mCurrentDegreeLandscape;
    protected int mCurrentDegreePortrait;

    /**
     * Starts a sweep.
     *
     * @param orientation the output rotation in degrees; 0 and 180 are landscape
     * @param direction   the engine's sweep direction
     * @param viewAngleH  the horizontal view angle of the camera in degrees
     * @param viewAngleV  the vertical view angle of the camera in degrees
     */
    public abstract void setStartPosition(int orientation, int direction, int viewAngleH, int viewAngleV);

    /** Returns true once the sweep has gone round. */
    public abstract boolean detect();

    public abstract void stop();

    /** The angle of the sweep in degrees, about the axis that the orientation turns around. */
    protected int currentDegree() {
        return isLandscape ? mCurrentDegreeLandscape : mCurrentDegreePortrait;
    }

    protected int radianToDegree(float radian) {
        return (int) Math.toDegrees(radian);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}

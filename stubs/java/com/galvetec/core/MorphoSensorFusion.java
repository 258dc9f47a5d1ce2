package com.galvetec.core;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

import java.util.ArrayList;

/**
 * Stand-in for the vendor's sensor-fusion SDK class (no registry serves it): it collects the
 * motion-sensor samples handed to it, one list per kind (0 gyroscope, 1 accelerometer,
 * 2 magnetic field, 3 rotation vector), until clearData.
 */
public class MorphoSensorFusion {
    public static class SensorData {
        public long mTimeStamp;
        public double[] mValues;

        public SensorData(long timeStamp, float[] values) {
            mTimeStamp = timeStamp;
            mValues = new double[values.length];
            for (int i = 0; i < values.length; i++) {
                mValues[i] = values[i];
            }
        }
    }

    private final ArrayList<ArrayList<SensorData>> mData = new ArrayList<>();
    private int mMode;
    private boolean mCalibrated;
    private int mRotation;

    public MorphoSensorFusion() {
        for (int i = 0; i < 4; i++) {
            mData.add(new ArrayList<>());
        }
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void setCalibrated(boolean calibrated) {
        mCalibrated = calibrated;
    }

    /** The device rotation of the shot: 0, 90, 180 or 270; anything else is an error. */
    public int setRotation(int rotation) {
        if (rotation % 90 != 0) {
            return 0x80000001;
        }
        mRotation = ((rotation % 360) + 360) % 360;
        return 0;
    }

    public synchronized void setSensorData(SensorEvent event) {
        int index;
        switch (event.sensor.getType()) {
            case Sensor.TYPE_GYROSCOPE:
            case Sensor.TYPE_GYROSCOPE_UNCALIBRATED:
                index = 0;
                break;
            case Sensor.TYPE_ACCELEROMETER:
                index = 1;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                index = 2;
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
            case Sensor.TYPE_GAME_ROTATION_VECTOR:
                index = 3;
                break;
            default:
                return;
        }
        mData.get(index).add(new SensorData(event.timestamp, event.values));
    }

    /** The samples are kept as they came; there is nothing to derive without a device model. */
    public int createSensorMatrix() {
        return 0;
    }

    public synchronized ArrayList<ArrayList<SensorData>> getData() {
        ArrayList<ArrayList<SensorData>> copy = new ArrayList<>();
        for (ArrayList<SensorData> list : mData) {
            copy.add(new ArrayList<>(list));
        }
        return copy;
    }

    public synchronized void clearData() {
        for (ArrayList<SensorData> list : mData) {
            list.clear();
        }
    }

    public void release() {
        clearData();
    }
}

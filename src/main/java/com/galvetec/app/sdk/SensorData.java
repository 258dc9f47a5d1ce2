package com.galvetec.app.sdk;

/**
 * One motion-sensor sample (time in nanoseconds and the three axis values) handed to the panorama
 * engine.
 */
public class SensorData {
    public long timestamp;
    public double x;
    public double y;
    public double z;
}

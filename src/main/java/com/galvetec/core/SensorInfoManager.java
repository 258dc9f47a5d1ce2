/*
 * Holds one frame's sensor samples and timing values as public fields, with sensorData keeping one
 * list per sensor type in the slot order listed below.
 */
package com.galvetec.core;

import java.util.ArrayList;

public class SensorInfoManager
{
	// Sensorの種類と対応index
	// values[0] : GYROSCOPE
	// values[1] : ACCELEROMETER
	// values[2] : ROTATION_VECTOR
	
	public ArrayList<MorphoSensorFusion.SensorData> sensorData[];
	
	public long timeMillis = 0;

	public long imageTimeStamp = 0;
	public long sensorTimeStamp = 0;
	
	public int sensitivity = 0;
	public long exposureTime = 0;
	public long rollingShutterSkew = 0;
	
	public long img_ix = -1;
	public int g_ix = -1;
	public int r_ix = -1;
	public int a_ix = -1;
	
	public SensorInfoManager(int numValues)
	{
		// Only the array is created, so each slot stays null until a caller assigns a list.
		sensorData = new ArrayList[numValues];
	}
}

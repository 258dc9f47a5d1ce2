/*
 * Tracks phone rotation from gyroscope samples to tell when a panorama sweep has come full circle.
 * setStartPosition checks the sweep direction against the orientation, then clears the stored
 * angles. onSensorChanged integrates X and Y angular speed into radians, stores wrapped degrees in
 * the inherited fields and sets mIsEndOk once the degree reaches 180 to 190. After that, detect
 * reports the end. All state is read and written under SynchronizedObject.
 */
package com.taltato.camera.mode.panorama_gp;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

import com.taltato.common.utils.LogUtil;

public class GyroscopeRoundDetector extends RoundDetector {
	/**
	 * Turns nanosecond event timestamps into seconds, e.g. a 20,000,000 ns gap becomes 0.02 s.
	 */
	private static final float NS2S = 1.0f / 1000000000.0f;

	private float mRadianLandscape, mRadianPortrait;
	/**
	 * Zero means no earlier sample, so the next event only records its time.
	 */
	private long mLastTimestamp;

	private boolean useSensor;

	public GyroscopeRoundDetector() {
		mClassName = getClass().getSimpleName();
	}

	@Override
	public void setStartPosition(int currentWidth, int direction, int currentHeight, int endWidth) {
		// The currentWidth argument is read as an angle: 0 or 180 means landscape. Directions 2
		// and 3 are accepted only in landscape, 4 and 5 only otherwise, and any other value is
		// rejected.
		boolean unsupportDirection = false;
		isLandscape = (0 == currentWidth || 180 == currentWidth);
		if (3 == direction || 2 == direction) {
			if (!isLandscape) {
				unsupportDirection = true;
			}
		} else if (4 == direction || 5 == direction) {
			if (isLandscape) {
				unsupportDirection = true;
			}
		} else {
			unsupportDirection = true;
		}
		synchronized (SynchronizedObject) {
			if (unsupportDirection) {
				mIsEndOk = false;
				useSensor = false;
				LogUtil.e(LOG_TAG, "Unsupported Direction.");
				return;
			}

			// Clearing the timestamp keeps the first event after a start from integrating across
			// the gap since the last sweep.
			mLastTimestamp = 0L;
			mRadianLandscape = 0.0f;
			mRadianPortrait = 0.0f;

			this.mDirection = direction;
			mIsEndOk = false;
			useSensor = true;
		}
	}

	@Override
	public boolean detect() {
		synchronized (SynchronizedObject) {
			// Until the halfway latch is set, detect stays false, so a start near 0 or 360 degrees
			// is not taken as the end.
			if (!mIsEndOk) {
				return false;
			}
			// Directions 2 and 5 end at 360 degrees or more; the others end at 0 or below.
			if (2 == mDirection || 5 == mDirection) {
				return 360 <= currentDegree();
			} else {
				return currentDegree() <= 0;
			}
		}
	}

	@Override
	public void stop() {
		synchronized (SynchronizedObject) {
			useSensor = false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.hardware.SensorEventListener#onSensorChanged(android.hardware.
	 * SensorEvent)
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() != Sensor.TYPE_GYROSCOPE) {
			return;
		}

		synchronized (SynchronizedObject) {

			if (!useSensor) {
				return;
			}

			// Integrate the angular velocity over the elapsed time
			if (0 != mLastTimestamp) {
				// convert nanosecond to second
				final float dT = (event.timestamp - mLastTimestamp) * NS2S;

				float axisX = event.values[0];
				float axisY = event.values[1];
				// For example, axisX of 1.5 rad/s over dT 0.02 s adds 0.03 rad.
				mRadianLandscape = mRadianLandscape + axisX * dT;
				mRadianPortrait = mRadianPortrait + axisY * dT;
			}
			mLastTimestamp = event.timestamp;

			int landscapeRadianToDegree = radianToDegree(mRadianLandscape);
			int portraitRadianToDegree = radianToDegree(mRadianPortrait);
			// Negative degrees get 360 added once, so -90 becomes 270.
			if (portraitRadianToDegree < 0) {
				portraitRadianToDegree += 360;
			}
			if (landscapeRadianToDegree < 0) {
				landscapeRadianToDegree += 360;
			}
			mCurrentDegreeLandscape = landscapeRadianToDegree;
			mCurrentDegreePortrait = portraitRadianToDegree;

			if (!mIsEndOk) {
				// Once the degree falls in 180 to 190 inclusive, the latch stays set until the
				// next setStartPosition.
				mIsEndOk = (180 <= currentDegree() && currentDegree() <= 190);
			}

		}
	}
}

/*
 * Tracks device orientation through a sensor listener that onResume enables and onPause disables.
 * Each reading is rounded to a right angle with a dead zone between quadrants. The raw reading
 * plus the current display rotation gives the compensation value that getCompensation returns. The
 * registered change listener receives both the rounded and the raw angle on every known reading.
 */
package com.taltato.camera.activity;

import android.content.Context;
import android.view.OrientationEventListener;

import com.taltato.camera.ui.glui.OrientationSource;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.Util;

public class OrientationManager implements OrientationSource {

    private static final String TAG = "OrientationManager";
    private Context mContext;
    private MyOrientationEventListener mOrientationListener;
    // last quantified orientation
    private static int mLastOrientation = 0;

    /**
     * Last computed value of (raw orientation + display rotation) % 360; it stays 0 until the
     * first reading arrives.
     */
    private int mOrientationCompensation = 0;
    private OrientationChangeListener mOrientationChangeListener;

    public OrientationManager(Context context) {
        mContext = context;
        mOrientationListener = new MyOrientationEventListener(mContext);
    }

    /**
     * Synchronized with onPause so enable and disable calls from different threads cannot
     * interleave.
     */
    public synchronized void onResume() {
        LogUtil.d(TAG, "onResume: ");
        mOrientationListener.enable();
    }

    public synchronized void onPause() {
        LogUtil.d(TAG, "onPause: ");
        mOrientationListener.disable();
    }

    @Override
    public int getDisplayRotation() {
        return getDisplayRotation(mContext);
    }

    @Override
    public int getCompensation() {
        return mOrientationCompensation;
    }

    /**
     * 四舍五入方向
     * Round the orientation to the nearest multiple of 90.
     */
    private static int roundOrientation(int orientation, int orientationHistory) {
        // Returns ORIENTATION_UNKNOWN when the history is unknown; the only caller passes 0, so
        // this early return is never taken there.
        if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return orientationHistory;
        }

        // Readings within 30 degrees of a right angle snap to it. Readings in the gaps (31-59,
        // 121-149, 211-239, 301-329) leave the static value unchanged, which gives hysteresis: 45
        // after 0 stays 0, while 65 becomes 90.
        final boolean isPortrait = ((orientation >= 330 || orientation <= 30));
        if (isPortrait) {
            mLastOrientation = 0;
        } else {
            if (orientation >= 60 && orientation <= 120) {
                mLastOrientation = 90;
            } else if (orientation >= 150 && orientation <= 210) {
                mLastOrientation = 180;
            } else if (orientation >= 240 && orientation <= 300) {
                mLastOrientation = 270;
            }
        }

        // Because mLastOrientation is static, all OrientationManager instances share this rounded
        // state.
        return mLastOrientation;
    }

    /**
     * 获取屏幕旋转的方向
     */
    private static int getDisplayRotation(Context context) {
        return Util.getDisplayRotation(context);
    }

    /**
     * Receives the rounded orientation first and the raw sensor angle second.
     */
    public interface OrientationChangeListener {
        void onOrientationChanged(int dispalyOrientation, int mOrientation);
    }

    public void setOrientationChangeListener(OrientationChangeListener orientationChangeListener) {
        mOrientationChangeListener = orientationChangeListener;
    }

    private class MyOrientationEventListener extends OrientationEventListener {

        public MyOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // We keep the last known orientation. So if the user first orient
            // the camera then point the camera to floor or sky, we still have
            // the correct orientation.
            if (orientation == ORIENTATION_UNKNOWN) return;
            // History is fixed at 0, so rounding always runs; unknown readings were already
            // filtered out by the early return above.
            int mOrientation = roundOrientation(orientation, 0);

            // Compute the mOrientation compensation according to the current
            // display rotation.
            int displayRotation = getDisplayRotation(mContext);

            // Uses the raw angle, not the rounded one; for example, raw 100 with a display
            // rotation value of 270 gives 370 % 360 = 10.
            int orientationCompensation = (orientation + displayRotation) % 360;
            if (mOrientationCompensation != orientationCompensation) {
                mOrientationCompensation = orientationCompensation;
            }
            // Notify the mOrientation changed.
            if (mOrientationChangeListener != null) {
                // Called on every known reading, even when the rounded value has not changed, so
                // listeners must tolerate repeated values.
                mOrientationChangeListener.onOrientationChanged(mOrientation, orientation);
            }
        }
    }
}

/*
 * Application subclass that records the process start time when the class loads, runs one-time
 * setup of shared utilities when it is created, and tracks the current camera activity. onCreate
 * sets up ContextUtil before the calls that take its fields as arguments, marks the launch as a
 * cold start, and starts UI thread monitoring only when the debug tag is loggable.
 * cleanPrevCameraActivity holds the latest activity weakly so it can finish an older instance
 * without keeping it alive.
 */
package com.taltato.camera.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.application.FocusRecordApplication;
import com.taltato.common.setting.Utils;
import com.taltato.common.uimonitor.UiThreadPerformanceDetect;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.DensityUtils;
import com.taltato.common.utils.FeatureConfig;
import com.taltato.common.utils.LogUtil;

import java.lang.ref.WeakReference;

public class CameraApp extends FocusRecordApplication {

    private static final String TAG = "CameraApp";
    /**
     * Set once, by the static initializer at class load, from the elapsed-realtime clock, which
     * keeps counting during deep sleep.
     */
    private static final long sAppStartTime;

    private static final String DEBUG_TAG = "DEBUG_CameraApp";

    /**
     * Weak, so tracking the activity does not stop it from being garbage collected.
     */
    private WeakReference<Activity> mWeakCameraActivity;

    /**
     * Milliseconds since the class loaded; both values come from the same monotonic clock, so
     * changes to the wall clock do not affect the result.
     */
    public long getProcessUptime() {
        return SystemClock.elapsedRealtime() - sAppStartTime;
    }

    static {
        sAppStartTime = SystemClock.elapsedRealtime();
    }

    public CameraApp() {
        LogUtil.v(TAG, "CameraApp constructor");
    }

    private boolean mColdStart = false;

    @Override
    public void onCreate() {
        LogUtil.v(TAG,"CameraApp onCreate start");
        super.onCreate();

        NTCameraDataTracking.getInstance().trackingData("activate_type", "1");

        mColdStart = true;

        Context context = getApplicationContext();
        // Runs first because the CPU set call and Utils.initialize below take ContextUtil fields
        // as arguments.
        ContextUtil.initialize(context);
        // reset cpu cores
        ContextUtil.adjustCpuSetCpus(ContextUtil.sCameraHalCpuGroup,
                ContextUtil.sCpuSetFull, -1);
        FeatureConfig.getInstance().init(context);
        DensityUtils.initAppDisplayMetrics(this);
        Utils.initialize(context, ContextUtil.sScreenW, ContextUtil.sScreenH);

        // Log.isLoggable is true only when this tag's level has been lowered to DEBUG or below, so
        // monitoring is off by default.
        if (Log.isLoggable(DEBUG_TAG, Log.DEBUG)) {
            UiThreadPerformanceDetect.start();
        }

        LogUtil.v(TAG,"CameraApp onCreate end");
    }

    /**
     * Launching the home screen as a new task sends this app to the background without finishing
     * its activities.
     */
    public void exitAppToBackground() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    public void cleanPrevCameraActivity(Activity currentActivity) {
        if (mWeakCameraActivity == null) {
            mWeakCameraActivity = new WeakReference<Activity>(currentActivity);
        } else {
            Activity weakActivity = mWeakCameraActivity.get();
            // A call with the same activity does nothing. If the stored activity was already
            // collected, currentActivity is recorded in its place.
            if (weakActivity == null) {
                mWeakCameraActivity = new WeakReference<Activity>(currentActivity);
            } else if (weakActivity != currentActivity) {
                LogUtil.v(TAG, "finish old object");
                // The reference moves to the new activity before the old one is finished, so the
                // finishing activity is no longer tracked.
                mWeakCameraActivity = new WeakReference<Activity>(currentActivity);
                weakActivity.finish();
            }
        }
    }

    public boolean isColdStart() {
        return mColdStart;
    }

    public void setColdStart(boolean coldStart) {
        mColdStart = coldStart;
    }
}

/*
 * Application subclass that remembers the most recently registered focused activity through a weak
 * reference, so the record does not keep that activity reachable.
 */
package com.taltato.common.application;

import android.app.Activity;
import android.app.Application;

import com.taltato.common.utils.LogUtil;

import java.lang.ref.WeakReference;

public class FocusRecordApplication extends Application {
    private static final String TAG = "BaseApplication";

    protected WeakReference<Activity> mLastFocusedActivity;

    public void registerFocusedActivity(Activity activity) {
        LogUtil.i(TAG, "registerFocusedActivity: " + activity);
        // Each call replaces the previous record, so only the latest activity is tracked.
        mLastFocusedActivity = new WeakReference<>(activity);
    }

    public boolean isLastFocused(Activity activity) {
        // Compares by identity, not equals, and is false before any registration.
        return mLastFocusedActivity != null && mLastFocusedActivity.get() == activity;
    }
}

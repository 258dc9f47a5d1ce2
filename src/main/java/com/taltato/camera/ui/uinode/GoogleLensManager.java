/*
 * Launches the external Lens activity from the camera after checking that the package named by
 * PACKAGE_GOOGLE_LENS is installed and enabled. startGoogleLens is the entry point. When the
 * keyguard is locked it asks the system to dismiss it, and starts the activity and finishes the
 * camera activities with finishAffinity only on success. When unlocked it starts the activity
 * directly. The analytics event is logged once the launch or dismiss request is made, before any
 * dismiss outcome is known, and any exception is logged rather than thrown.
 */
package com.taltato.camera.ui.uinode;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.taltato.common.analytics.AnalyticsManager;
import com.taltato.common.utils.LogUtil;

public class GoogleLensManager {
    public final static String TAG = "GoogleLensManager";
    /**
     * Used both for the availability check and as the intent's target package.
     */
    private static final String PACKAGE_GOOGLE_LENS = "com.google.android.googlequicksearchbox";

    public GoogleLensManager(Context context) {
    }

    public static void startGoogleLens(final Activity activity) {
        if (!isGoogleLensEnabled(activity)) {
            LogUtil.d(TAG, "Google Lens is not available");
            return;
        }
        try {
            KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
            // On a locked device the activity is launched only from onDismissSucceeded; error and
            // cancel just log, which leaves the camera open.
            if (keyguardManager.isKeyguardLocked()) {
                keyguardManager.requestDismissKeyguard(activity, new KeyguardManager.KeyguardDismissCallback() {
                    @Override
                    public void onDismissSucceeded() {
                        startActivity(activity);
                        // close camera
                        activity.finishAffinity();
                        LogUtil.d(TAG, "[startGoogleLens]: startActivity");
                    }
                    @Override
                    public void onDismissError() {
                        LogUtil.d(TAG, "[startGoogleLens]: Error dismissing keyguard");
                    }
                    @Override
                    public void onDismissCancelled() {
                        LogUtil.d(TAG, "[startGoogleLens]: Keyguard dismiss cancelled");
                    }
                });
            } else {
                startActivity(activity);
                LogUtil.d(TAG, "[startGoogleLens]: startActivity without keyguard");
            }
            // log google lens analytics
            AnalyticsManager.getInstance().logGoogleLensEvent();
        } catch (Exception e) {
            LogUtil.e(TAG, "startGoogleLens error:", e);
        }
    }

    /**
     * Builds an ACTION_VIEW intent for the lens scheme Uri, restricted with setPackage so only
     * that package can resolve it, and starts it for a result with request code 701.
     */
    private static void startActivity(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("google://lens"));
        intent.setPackage(PACKAGE_GOOGLE_LENS);
        activity.startActivityForResult(intent, 701);
    }

    /**
     * Both lookups must succeed and the app must be enabled; a missing package throws
     * NameNotFoundException, which sets both results to null and yields false.
     */
    private static boolean isGoogleLensEnabled(Activity activity) {
        PackageInfo packageInfo = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageInfo = activity.getPackageManager().
                    getPackageInfo(PACKAGE_GOOGLE_LENS, 0);
            applicationInfo = activity.getPackageManager().
                    getApplicationInfo(PACKAGE_GOOGLE_LENS, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            packageInfo = null;
            applicationInfo = null;
        }

        return packageInfo != null && applicationInfo!= null && applicationInfo.enabled;
    }
}

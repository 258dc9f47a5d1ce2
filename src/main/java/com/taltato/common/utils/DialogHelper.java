/*
 * Shows the camera's permission and access dialogs, with one helper per activity kept in a weak
 * map. getInstance registers a lifecycle callback on the Application on its first call, then
 * returns the activity's helper, creating it when absent. The callback drops the helper when its
 * activity is destroyed. Each show method does nothing while the activity is finishing or
 * destroyed, or while the same dialog is already up. Its dialogs are non-cancelable, so only their
 * buttons close them, and the buttons either finish the activity or call the caller's listener.
 */
package com.taltato.common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.taltato.common.R;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The camera's system dialogs, one helper per activity: secure camera without permissions, go to
 * the app's settings for a denied permission, Google location consent and SD card access.
 */
public class DialogHelper {
    private static final String TAG = "DialogHelper";
    /**
     * Keys are held weakly, so a helper never keeps its activity alive, and the destroy callback
     * removes entries sooner. The map is guarded by the DialogHelper class lock, which getInstance
     * takes as a static synchronized method.
     */
    private static final Map<Activity, DialogHelper> sHelpers = new WeakHashMap<>();
    /**
     * This is set by the first getInstance. The callbacks stay on that activity's Application and
     * are not unregistered here.
     */
    private static boolean sLifecycleRegistered;
    private static final Application.ActivityLifecycleCallbacks sLifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                // Only destruction matters here: the entry and the dialogs it references are
                // dropped, under the same lock getInstance uses.
                @Override
                public void onActivityDestroyed(Activity activity) {
                    synchronized (DialogHelper.class) {
                        sHelpers.remove(activity);
                    }
                }
            };

    private final Activity mActivity;
    /**
     * There is one field per dialog kind, so the isShowing checks keep each kind to one at a time.
     */
    private AlertDialog mGotoSettingsDialog;
    private AlertDialog mGoogleLocationDialog;
    private AlertDialog mSecureCameraDialog;
    private AlertDialog mSdCardDialog;

    public interface DialogActionListener {
        void onConfirm();

        void onCancel();

        /** The user asked not to be asked again. */
        void onNeverAskAgain();
    }

    public interface DialogListActionListener {
        void onConfirm(int position);
    }

    public interface GoogleLocationDialogActionListener {
        void onLink();

        void onPositive();

        void onNegative();
    }

    private DialogHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * Static synchronized, so registration and the lookup-or-insert happen under one lock even
     * across threads.
     */
    public static synchronized DialogHelper getInstance(Activity activity) {
        if (!sLifecycleRegistered) {
            activity.getApplication().registerActivityLifecycleCallbacks(sLifecycleCallbacks);
            sLifecycleRegistered = true;
        }
        DialogHelper helper = sHelpers.get(activity);
        if (helper == null) {
            helper = new DialogHelper(activity);
            sHelpers.put(activity, helper);
        }
        return helper;
    }

    private boolean canShow() {
        // Checked before building any dialog, so none is attached to a window that is going away.
        return !mActivity.isFinishing() && !mActivity.isDestroyed();
    }

    /** The secure (lock screen) camera cannot ask for permissions: tell the user and close. */
    public void showSecureCameraDialog() {
        if (!canShow() || (mSecureCameraDialog != null && mSecureCameraDialog.isShowing())) {
            return;
        }
        // The only way out is OK, which finishes the activity.
        mSecureCameraDialog = new AlertDialog.Builder(mActivity)
                .setMessage(R.string.secure_camera_can_not_request_permission)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> mActivity.finish())
                .create();
        mSecureCameraDialog.show();
    }

    /**
     * A permission was denied for good: offer the app's settings page.
     *
     * @param finishOnCancel   close the activity when the user declines
     * @param finishOnSettings close the activity when the settings page opens
     */
    public void showGotoSettingsDialog(boolean finishOnCancel, boolean finishOnSettings) {
        if (!canShow() || (mGotoSettingsDialog != null && mGotoSettingsDialog.isShowing())) {
            return;
        }
        mGotoSettingsDialog = new AlertDialog.Builder(mActivity)
                .setMessage(R.string.dialog_helper_goto_settings_message)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_helper_goto_settings, (dialog, which) -> {
                    // Opens the system details page for this package, and the new-task flag starts
                    // it in its own task.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", mActivity.getPackageName(), null));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // A missing settings screen surfaces as a runtime exception, which is logged.
                    // The activity is still finished afterwards when finishOnSettings asks for it.
                    try {
                        mActivity.startActivity(intent);
                    } catch (RuntimeException e) {
                        LogUtil.e(TAG, "cannot open app settings", e);
                    }
                    if (finishOnSettings) {
                        mActivity.finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    if (finishOnCancel) {
                        mActivity.finish();
                    }
                })
                .create();
        mGotoSettingsDialog.show();
    }

    public void dismissGotoSettingsDialog() {
        if (mGotoSettingsDialog != null && mGotoSettingsDialog.isShowing()) {
            mGotoSettingsDialog.dismiss();
        }
        // Cleared even when not showing, so the next show always builds a new dialog.
        mGotoSettingsDialog = null;
    }

    /**
     * After a denial: when the system will not ask again ("don't ask again"), only the settings
     * page can grant {@code permission}, so the settings dialog is offered.
     */
    public void checkDoNotAskAgain(String permission) {
        // shouldShowRequestPermissionRationale is false both after "don't ask again" and before
        // any request. The dialog opened here finishes the activity on neither button.
        if (!mActivity.shouldShowRequestPermissionRationale(permission)) {
            showGotoSettingsDialog(false, false);
        }
    }

    public void showGoogleLocationDialog(GoogleLocationDialogActionListener listener, int layoutId) {
        if (!canShow() || (mGoogleLocationDialog != null && mGoogleLocationDialog.isShowing())) {
            return;
        }
        // setView inflates layoutId into the dialog body. Each of the three buttons calls the
        // listener, so it must be non-null.
        mGoogleLocationDialog = new AlertDialog.Builder(mActivity)
                .setView(layoutId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onPositive())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> listener.onNegative())
                .setNeutralButton(R.string.dialog_helper_learn_more, (dialog, which) -> listener.onLink())
                .create();
        mGoogleLocationDialog.show();
    }

    public void dismissGoogleLocationDialog() {
        if (mGoogleLocationDialog != null && mGoogleLocationDialog.isShowing()) {
            mGoogleLocationDialog.dismiss();
        }
        // Cleared so a later call shows a fresh dialog with the then-current listener.
        mGoogleLocationDialog = null;
    }

    public void showRequestAccessSdCardDialog(DialogActionListener listener) {
        if (!canShow() || (mSdCardDialog != null && mSdCardDialog.isShowing())) {
            return;
        }
        // OK and cancel go to the listener's onConfirm and onCancel, and the activity is left open
        // either way.
        mSdCardDialog = new AlertDialog.Builder(mActivity)
                .setMessage(R.string.dialog_helper_sdcard_access_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onConfirm())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> listener.onCancel())
                .create();
        mSdCardDialog.show();
    }
}

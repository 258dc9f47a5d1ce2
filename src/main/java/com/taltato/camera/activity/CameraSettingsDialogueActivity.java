/*
 * Shows a location dialog as soon as the activity is created and routes its three actions. The
 * link opens the help page in whatever app handles ACTION_VIEW. Positive relaunches the camera
 * activity with the incoming intent and an extra flag, and negative dismisses the dialog and
 * removes the task.
 */
package com.taltato.camera.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.taltato.camera.R;
import com.taltato.common.utils.DialogHelper;
import com.taltato.common.utils.LogUtil;

public class CameraSettingsDialogueActivity extends FragmentActivity {
    private static final String TAG = "CameraSettings";
    /**
     * Help page opened by the dialog's link through an ACTION_VIEW intent.
     */
    public static final String URL = "https://support.google.com/photos/answer/9921876";

    /**
     * The link callback opens the help page.
     */
    private DialogHelper.GoogleLocationDialogActionListener mActionListener = new DialogHelper.GoogleLocationDialogActionListener() {
        @Override
        public void onLink() {
            // Passes null because onLearnMoreClickListener never reads its view argument.
            onLearnMoreClickListener(null);
        }

        @Override
        public void onPositive() {
            launchMainActivity();
        }

        @Override
        public void onNegative() {
            finishSelf();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.i(TAG, "[onCreate]--: ");
        super.onCreate(savedInstanceState);
        DialogHelper.getInstance(this).showGoogleLocationDialog(mActionListener, R.layout.google_location_dialog_layout);
    }

    private void finishSelf() {
        // Dismisses the dialog before ending the task, so the dialog is not left attached to a
        // finishing activity.
        DialogHelper.getInstance(this).dismissGoogleLocationDialog();
        finishAndRemoveTask();
    }

    private void launchMainActivity() {
        try {
            Intent intent = getIntent();
            // Reuses the intent that started this activity, so its action, data and extras carry
            // over to CameraActivity, which is now named explicitly.
            intent.setClassName("com.taltato.camera", "com.taltato.camera.activity.CameraActivity");
            // Marks the relaunch as coming from this location dialog, so the receiving activity
            // can tell it apart from a normal launch.
            intent.putExtra("com.taltato.camera.isGoogleLocation", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(0, 0);
        } finally {
            // Runs whether or not startActivity throws, so the dialog is always dismissed and the
            // task removed; any exception still propagates after this call.
            finishSelf();
        }
    }


    public void onLearnMoreClickListener(View view) {
        LogUtil.i(TAG, "[onLearnMoreClickListener]--: ");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(URL));
        startActivity(intent);
    }
}

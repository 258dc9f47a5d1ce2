/*
 * Shows a title-less, non-cancelable dialog built from the burst-shot delete layout. The dialog is
 * created lazily on the first show and reused for later shows. dismiss drops it, so the next show
 * builds a new one.
 */
package com.taltato.photos.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.taltato.photos.R;

public class BurstShotDeleteDialog {

    private Activity mActivity;

    private Dialog mDialog;

    public BurstShotDeleteDialog(Activity activity) {
        mActivity = activity;
    }

    private Dialog create() {
        Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(mActivity)
                .inflate(R.layout.burst_shot_photo_delete_dialog_layout, null);
        // Back presses and outside taps cannot close it; only dismiss does.
        dialog.setCancelable(false);
        dialog.setContentView(view);
        return dialog;
    }

    public void show() {
        if (mDialog == null) {
            mDialog = create();
        }
        mDialog.show();
    }

    public void dismiss() {
        if (mDialog == null)
            return;
        mDialog.dismiss();
        mDialog = null;
    }
}

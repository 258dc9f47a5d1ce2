/*
 * Asks for a yes-or-no confirmation in a full-width alert whose title is a string resource ID
 * taken from the fragment arguments. The positive and negative buttons call the listener's
 * onConfirm and onCancel, and each dismissal calls onDismiss. Without a listener set through
 * setConfirmListener, the buttons only close the dialog.
 */
package com.taltato.photos.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.taltato.photos.R;

public class WhetherConfirmDialog extends DialogFragment {

    public static final String KEY_TITLE_RES_ID = "title-res-id";

    private ConfirmListener mListener;

    public interface ConfirmListener {
        void onConfirm();
        void onCancel();
        void onDismiss();
    }

    public void setConfirmListener(ConfirmListener l){
        mListener = l;
    }

    @Override
    public Dialog onCreateDialog(Bundle state) {
        Bundle paras = getArguments();
        // A missing key gives 0 as the title resource.
        int title = paras.getInt(KEY_TITLE_RES_ID, 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setTitle(title).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) mListener.onConfirm();
            }
        }).setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) mListener.onCancel();
            }
        });
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null) {
            Window w = d.getWindow();
            WindowManager.LayoutParams p = w.getAttributes();
            // Stretches the window to full width in onStart, once the dialog exists. The height
            // wraps the content.
            p.width = ViewGroup.LayoutParams.MATCH_PARENT;
            p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            w.setAttributes(p);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A button tap also dismisses the alert, so onDismiss follows onConfirm or onCancel.
        if (mListener != null) mListener.onDismiss();
    }
}

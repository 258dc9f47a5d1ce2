/*
 * Shows a rating dialog with a rating bar and three buttons. Only ratings the user sets are kept.
 * Confirm sends the last kept rating to the optional listener, and cancel or close sends a cancel
 * event. Every path ends by dismissing the dialog.
 */
package com.taltato.camera.ui.modeui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import androidx.fragment.app.DialogFragment;

import com.taltato.camera.R;

public class RateDialogFragment extends DialogFragment {

    /**
     * Stays 0 until the user moves the bar, so confirming without touching the bar reports 0.
     */
    private float mRating = 0;
    private OnConfirmListener mListener;

    public RateDialogFragment() {
    }

    public RateDialogFragment(OnConfirmListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rating_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RatingBar ratingBar = (RatingBar) view.findViewById(R.id.rating_bar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Changes made from code are ignored, so only the user's own choice reaches
                // onConfirm.
                if (fromUser) {
                    mRating = rating;
                }
            }
        });
        View cancelBtn = view.findViewById(R.id.cancel_button);
        final View closeBtn = view.findViewById(R.id.dialog_close_btn);
        View confirmBtn = view.findViewById(R.id.confirm_button);

        // Cancel and close share this handler: it notifies onCancel first and then dismisses.
        View.OnClickListener onClickListener  = (view1) -> {
            if (mListener != null) {
                mListener.onCancel(view1);
            }
            dismiss();
        };
        cancelBtn.setOnClickListener(onClickListener);
        closeBtn.setOnClickListener(onClickListener);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the cancel path, this dismisses before notifying, and it passes the
                // confirm button as the view.
                dismiss();
                // When no listener was given, confirming only closes the dialog.
                if (mListener != null) {
                    mListener.onConfirm(view, mRating);
                }
            }
        });
    }

    /**
     * This is package-private, so only types in this package can implement it.
     */
    interface OnConfirmListener {
        void onConfirm(View view, float rating);

        void onCancel(View view);
    }
}

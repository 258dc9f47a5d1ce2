/*
 * Backs a single-choice list dialog: each row shows one entry of items, with a radio button
 * checked only on the row whose position equals the selected index. Tapping a row or its radio
 * button passes that row's layout position to the listener's onConfirm. The adapter does not move
 * the checked mark itself.
 */
package com.taltato.common.setting;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taltato.common.R;
import com.taltato.common.utils.DialogHelper;

public class SettingListDialogAdapter extends
        RecyclerView.Adapter<SettingListDialogAdapter.ViewHolder> {

    private CharSequence[] items = null;

    private DialogHelper.DialogListActionListener mActionListener;

    /**
     * Stays 0 when the constructor gets a negative valueIndex, so the first row shows as checked.
     */
    private int mValueIndex = 0;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView mTextView;

        private RadioButton mRadioBtn;


        public ViewHolder(View view, DialogHelper.DialogListActionListener listener) {
            super(view);
            mTextView = view.findViewById(R.id.text);
            mRadioBtn = view.findViewById(R.id.radio_btn);
            // Both the button and the whole row confirm, so a tap anywhere on a row reports the
            // same position.
            mRadioBtn.setOnClickListener(
                    v -> listener.onConfirm(getLayoutPosition()));
            view.setOnClickListener(v -> listener.onConfirm(getLayoutPosition()));
        }
    }

    public SettingListDialogAdapter(CharSequence[] items, int valueIndex,
            DialogHelper.DialogListActionListener listener) {
        this.items = items;
        this.mActionListener = listener;
        // For example, a valueIndex of -1 keeps the default of 0.
        if (valueIndex > -1) {
            mValueIndex = valueIndex;
        }
    }

    @Override
    public SettingListDialogAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
            int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.setting_list_dialog_item, parent, false);
        return new SettingListDialogAdapter.ViewHolder(view, mActionListener);
    }

    @Override
    public void onBindViewHolder(SettingListDialogAdapter.ViewHolder holder, int position) {
        holder.mTextView.setText(items[position]);
        // Recycled holders may still carry the checked state of another row
        holder.mRadioBtn.setChecked(mValueIndex == position);
    }

    @Override
    public int getItemCount() {
        // Positions 0 to length minus 1 are the indexes onBindViewHolder reads from items.
        return items.length;
    }


}

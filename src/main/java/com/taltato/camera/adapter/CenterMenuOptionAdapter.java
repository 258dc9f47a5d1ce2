/*
 * Shows the entries of one ListPreference as a row of text options and marks as selected the
 * option whose entry value equals the preference's current value. A click on an unselected option
 * takes effect only when it is not a fast repeat and the listener reports the UI as accessible. It
 * then writes the new index into the preference, reports the value to the listener and redraws all
 * options to move the selection. onPreferenceChanged applies a value set elsewhere in the same
 * way, but without calling the listener.
 */
package com.taltato.camera.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.taltato.camera.R;
import com.taltato.camera.ui.uinode.CameraCenterMenuUINode;
import com.taltato.camera.ui.utils.Utils;
import com.taltato.common.preference.ListPreference;

/*
 * Adapter for the option of each center menu item.
 */

public class CenterMenuOptionAdapter extends RecyclerView.Adapter<CenterMenuOptionAdapter.CenterMenuOptionHolder> {
    public static final String TAG = "CenterMenuAdapter";


    private final ListPreference mListPreference;
    /**
     * May be null, in which case clicks change nothing.
     */
    CameraCenterMenuUINode.CenterMenuListener mCenterMenuListener;

    public CenterMenuOptionAdapter(ListPreference listPreference, CameraCenterMenuUINode.CenterMenuListener listener) {
        mListPreference = listPreference;
        mCenterMenuListener = listener;
    }

    @NonNull
    @Override
    public CenterMenuOptionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.center_menu_option_item, parent, false);
        return new CenterMenuOptionHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CenterMenuOptionHolder holder, int position) {
        // For the aspect ratio preference, the entry whose icon is the full-size picture icon is
        // labeled FULL instead of its entry text.
        if (TextUtils.equals(mListPreference.getKey(), "pref_camera_picture_aspect_ratio_key") &&
                R.drawable.ic_picture_size_full == mListPreference.getIconId(position)) {
            holder.bind("FULL");
        } else {
            holder.bind(mListPreference.getEntries()[position]);
        }

        // Selection comes from comparing this position's entry value with the stored value, so
        // after any redraw only options with a matching value are marked.
        holder.mTvOption.setSelected(TextUtils.equals(mListPreference.getEntryValues()[position], mListPreference.getValue()));
        holder.mTvOption.setOnClickListener(v -> {
            // Clicking the option that is already selected, or clicking again too quickly, is
            // ignored.
            if (!Utils.isFastClick(v) && !v.isSelected()) {
                if (mCenterMenuListener != null && mCenterMenuListener.isUIAccessible()) {
                    mListPreference.setEntryValueIndex(position);
                    // position is the one captured at bind time; notifyDataSetChanged rebinds
                    // every row, so each click handler is refreshed with its current position.
                    mCenterMenuListener.onItemClick((String) mListPreference.getEntryValues()[position], mListPreference);
                    notifyDataSetChanged();
                }
            }
        });


    }

    @Override
    public int getItemCount() {
        // Zero items when no preference is set, so onBindViewHolder never reads a null preference.
        return mListPreference == null ? 0 : mListPreference.getEntries().length;
    }

    public void onPreferenceChanged(String key, String value) {
        if (mListPreference == null) {
            return;
        }
        // Keys match case-insensitively; setValue followed by notifyDataSetChanged redraws the
        // selection without notifying the listener.
        if (mListPreference.getKey().equalsIgnoreCase(key)) {
            mListPreference.setValue(value);
            notifyDataSetChanged();
        }
    }

    public static class CenterMenuOptionHolder extends RecyclerView.ViewHolder {
        public final AppCompatTextView mTvOption;

        public CenterMenuOptionHolder(@NonNull View itemView) {
            super(itemView);
            mTvOption = itemView.findViewById(R.id.tv_option);
        }

        public void bind(CharSequence option) {
            mTvOption.setText(option);
        }
    }
}

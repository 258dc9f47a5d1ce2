/*
 * Binds settings items, sub-setting choices and camera modes into one icon-and-title cell layout
 * for the settings grids. onCreateViewHolder inflates the cell and caches its icon and title views
 * in the holder. onBindViewHolder chooses which fields to show from the item's type and stores the
 * item in the holder. Each bound cell is then passed to Utils.setOrientation with the adapter's
 * orientation.
 */
package com.taltato.camera.ui.settingsui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltato.camera.R;
import com.taltato.camera.ui.utils.Utils;
import com.taltato.common.ModeData;

public class SettingsRecyclerAdapter extends BaseSettingsRecyclerAdapter {
    private Context mContext;

    public SettingsRecyclerAdapter(Context context, ModesAndSettingsListener.OnItemClickListener listener) {
        super(context, listener);
        mContext = context;
    }

    @Override
    public SettingsRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // Every view type uses the same cell layout, so viewType is not consulted.
        view = mInflater.inflate(R.layout.setting_modelist_item, parent, false);
        final SettingsRecyclerViewHolder holder = new SettingsRecyclerViewHolder(view, mOnItemClickListener);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        TextView textView = (TextView) view.findViewById(R.id.title);
        holder.mIcon = icon;
        holder.mTextView = textView;

        return holder;
    }

    @Override
    public void onBindViewHolder(final SettingsRecyclerViewHolder holder, final int position) {
            // With no data, the holder's views and stored item are left unchanged, but the
            // orientation is still applied.
            if (mData != null) {
                ItemData itemData = mData.get(position);
                ItemData.ItemDataType type = itemData.getType();
                switch (type) {
                    case LIST_SETTING:
                    case SWITCH_SETTING:
                    // The three preference-backed types share one binding. A disabled item is
                    // drawn at 40% alpha and disabled, and its icon is the one at the selected
                    // index, so a switch whose value matches entry 1 shows its second icon.
                    case DEFAULT_SETTING: {
                        SettingItemData data = (SettingItemData) itemData;
                        holder.mTextView.setText(data.mTitle);
                        holder.mTextView.setAlpha(data.mEnabled ? 1.f : 0.4f);
                        holder.mIcon.setImageResource(data.mIconIds.get(data.mSelectIndex));
                        holder.mIcon.setAlpha(data.mEnabled ? 1.f : 0.4f);
                        holder.mIcon.setContentDescription(data.getContentDescription());
                        holder.mIcon.setEnabled(data.mEnabled);
                        holder.itemView.setEnabled(data.mEnabled);
                    }
                    break;
                    // Sub-setting and mode cells show selection through the selected state rather
                    // than alpha, and they leave the enabled state as it is.
                    case SUB_SETTING: {
                        SubSettingItemData data = (SubSettingItemData) itemData;
                        holder.mTextView.setText(data.mTitle);
                        holder.mTextView.setSelected(data.isSelected());
                        holder.mIcon.setImageResource(data.mIconId);
                        holder.mIcon.setSelected(data.isSelected());
                        holder.mIcon.setContentDescription(data.mTitle);
                    }
                    break;
                    case MODE: {
                        TopModeData data = (TopModeData) itemData;
                        ModeData modeData = data.getModeData();
                        String name = modeData.getName();
                        holder.mTextView.setText(name);
                        holder.mTextView.setSelected(data.isSelected());
                        holder.mIcon.setSelected(data.isSelected());
                        holder.mIcon.setImageResource(modeData.getTopIconId());
                        // The mode name is passed as the argument of the accessibility string
                        // resource.
                        holder.mIcon.setContentDescription(mContext.getResources().getString(R.string.accessibility_switch_mode, name));
                    }
                    break;
                }

                // Stored on the holder so that later handling can reach the bound item.
                holder.mItemData = itemData;
            }
            Utils.setOrientation(holder.itemView, mOrientation, false);

    }
}

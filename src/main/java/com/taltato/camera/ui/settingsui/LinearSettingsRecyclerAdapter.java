/*
 * Binds setting rows for the linear settings list to one shared item layout. Every holder is
 * inflated from the same layout, with a header, title, summary, switch and detail icon, and
 * onBindViewHolder shows or hides these by row type and fills them from SettingItemData. Clicks go
 * to the base adapter's mOnItemClickListener. Each bind applies the theme colors from
 * mResourceViewModel and the current orientation again.
 */
package com.taltato.camera.ui.settingsui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.taltato.camera.R;
import com.taltato.camera.ui.commonui.SettingToggleButton;
import com.taltato.camera.ui.utils.Utils;
import com.taltato.common.shortcutwidget.NTFontUtils;
import com.taltato.common.viewmodel.SettingsResourcesViewModel;

public class LinearSettingsRecyclerAdapter extends BaseSettingsRecyclerAdapter {
    private static final String TAG = "LinearSettingsRecyclerAdapter";
    /**
     * A switch row shows as on unless its selected entry value is exactly "off".
     */
    private static final String VALUE_OFF = "off";
    private SettingsResourcesViewModel mResourceViewModel;

    public LinearSettingsRecyclerAdapter(Context context, ModesAndSettingsListener.OnItemClickListener itemClickListener, SettingsResourcesViewModel mResourceViewModel) {
        super(context, itemClickListener);
        this.mResourceViewModel = mResourceViewModel;
    }

    @Override
    public SettingsRecyclerViewHolder onCreateViewHolder(
            final ViewGroup parent, int viewType) {
        // Every view type uses the same layout; the bind step decides which widgets are visible.
        View view = mInflater.inflate(
                R.layout.vdf_setting_item, parent, false);
        SettingsRecyclerViewHolder holder =
                new SettingsRecyclerViewHolder(view, ((itemView, itemData, position) -> {
                    // The listener field is read when the click happens, so a click is simply
                    // dropped while it is null.
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onRecyclerViewItemClick(itemView, itemData, position);
                    }
                }));

        holder.mHeaderTitle = (TextView) view.findViewById(R.id.header_title);
        holder.mTitleView = (TextView) view.findViewById(android.R.id.title);
        holder.mSummaryView = (TextView) view.findViewById(android.R.id.summary);
        holder.mSwitch = (SettingToggleButton) view.findViewById(R.id.setting_toggle_btn);
        holder.mDetailIcon = (AppCompatImageView) view.findViewById(R.id.setting_detail_btn);
        return holder;
    }

    @Override
    public void onBindViewHolder(SettingsRecyclerViewHolder holder, int position) {
        // Theme colors are applied again on every bind, which is how notifyDataSetChanged recolors
        // the rows after a UI mode change.
        holder.updateThemeColor(mResourceViewModel);
        // Reset here because a recycled holder may have been disabled while it showed a title row.
        holder.itemView.setEnabled(true);
        if (mData != null) {
            ItemData itemData = mData.get(position);
            // Each case sets the visibility of every widget, because a holder can be reused for a
            // different row type.
            switch (itemData.getType()) {
                case LIST_SETTING:
                    SettingItemData settingsItemData = (SettingItemData) itemData;
                    holder.mTitleView.setVisibility(View.VISIBLE);
                    holder.mTitleView.setText(settingsItemData.mTitle);
                    if (settingsItemData.mEntries != null) {
                        holder.mSummaryView.setVisibility(View.VISIBLE);
                        // mSelectIndex must be a valid index into mEntries, both for the list
                        // summary here and for the switch state below.
                        holder.mSummaryView.setText(settingsItemData.mEntries[settingsItemData.mSelectIndex]);
                    } else {
                        holder.mSummaryView.setVisibility(View.GONE);
                    }
                    holder.mHeaderTitle.setVisibility(View.GONE);
                    holder.mSwitch.setVisibility(View.GONE);
                    holder.mDetailIcon.setVisibility(View.VISIBLE);
                    break;
                case SWITCH_SETTING:
                    SettingItemData itemData1 = (SettingItemData) itemData;
                    holder.mTitleView.setVisibility(View.VISIBLE);
                    holder.mTitleView.setText(itemData1.mTitle);
                    if (itemData1.mSummary != null){
                        holder.mSummaryView.setVisibility(View.VISIBLE);
                        holder.mSummaryView.setText(itemData1.mSummary);
                    }else {
                        holder.mSummaryView.setVisibility(View.GONE);
                    }
                    holder.mSwitch.setVisibility(View.VISIBLE);
                    holder.mHeaderTitle.setVisibility(View.GONE);
                    holder.mDetailIcon.setVisibility(View.GONE);
                    // contentEquals compares the selected value with "off" character by character,
                    // so any other text checks the switch.
                    holder.mSwitch.setCheck(!(VALUE_OFF.contentEquals(itemData1.mEntryValues[itemData1.mSelectIndex])), false);
                    break;
                case DEFAULT_SETTING:
                    SettingItemData data = (SettingItemData) itemData;
                    holder.mTitleView.setVisibility(View.VISIBLE);
                    holder.mTitleView.setText(data.mTitle);
                    holder.mHeaderTitle.setVisibility(View.GONE);
                    holder.mSummaryView.setVisibility(View.GONE);
                    holder.mSwitch.setVisibility(View.GONE);
                    holder.mDetailIcon.setVisibility(View.GONE);
                    break;
                case TITLE:
                    // title
                    SettingItemData mTitleItem = (SettingItemData) itemData;
                    // The title row is disabled so that it does not respond to clicks. Its text is
                    // capitalized and set in the typeface from NTFontUtils.
                    holder.itemView.setEnabled(false);
                    holder.mHeaderTitle.setVisibility(View.VISIBLE);
                    holder.mHeaderTitle.setText(NTFontUtils.toFirstLetterCaptital(mTitleItem.mTitle));
                    holder.mHeaderTitle.setTypeface(NTFontUtils.getNTypeFace());
                    holder.mTitleView.setVisibility(View.GONE);
                    holder.mSummaryView.setVisibility(View.GONE);
                    holder.mSwitch.setVisibility(View.GONE);
                    holder.mDetailIcon.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }

            holder.mItemData = itemData;
            // Every item is cast to SettingItemData here, whatever its type, so the list must hold
            // only that type.
            holder.itemView.setContentDescription(((SettingItemData) itemData).getContentDescription());
        }
        // Runs even when mData is null, applying the adapter's orientation to the row view.
        Utils.setOrientation(holder.itemView, mOrientation, false);
    }

}

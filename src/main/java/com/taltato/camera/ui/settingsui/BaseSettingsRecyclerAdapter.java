/*
 * Base adapter that holds the item list shown by a settings fragment, together with the click
 * listener and orientation its subclasses use when binding. Replacing the data refreshes the whole
 * list. A one-shot blink flag makes the first attached holder for the record-location setting
 * blink and then clears itself.
 */
package com.taltato.camera.ui.settingsui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

abstract public class BaseSettingsRecyclerAdapter extends
        RecyclerView.Adapter<SettingsRecyclerViewHolder> {


    private static final String TAG = "BaseSettingsRecyclerAdapter";
    protected Context mContext;
    protected List<ItemData> mData = new ArrayList<>();
    protected LayoutInflater mInflater;
    protected ModesAndSettingsListener.OnItemClickListener mOnItemClickListener;
    protected int mOrientation;
    /**
     * Alpha values for enabled and disabled items.
     */
    protected static final float ENABLED_ALPHA = 1.0f;
    protected static final float DISABLED_ALPHA = 0.4f;

    public BaseSettingsRecyclerAdapter(Context context,
            ModesAndSettingsListener.OnItemClickListener itemClickListener) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mOnItemClickListener = itemClickListener;
    }

    /**
     * Uses equals through indexOf and returns -1 when the item is absent.
     */
    public int getPositionByData(ItemData itemData) {
        return mData.indexOf(itemData);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    /**
     * Stores the given list object itself and rebinds every row.
     */
    public void setData(List<ItemData> data) {
        mData = data;
        notifyDataSetChanged();
    }

    /**
     * Items not in the list are ignored instead of causing a notify at -1.
     */
    public void notifyItemChanged(ItemData data) {
        int pos = getPositionByData(data);
        if (pos >= 0) {
            notifyItemChanged(pos);
        }
    }

    @Override
    public void onViewRecycled(@NonNull SettingsRecyclerViewHolder holder) {
        View itemView = holder.itemView;
        // Clears focus so a recycled view does not carry it into the item it is rebound to.
        if (itemView.hasFocus()) {
            itemView.clearFocus();
        }
        super.onViewRecycled(holder);
    }

    private boolean isStartBlink;
    public void setStartBlink(boolean startBlink) {
        isStartBlink = startBlink;
    }

    @Override
    public void onViewAttachedToWindow(SettingsRecyclerViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // The flag is cleared only when the matching holder attaches, so it stays armed while
        // other holders attach first.
        if (isStartBlink) {
            if (holder.mItemData == null) {
                return;
            }
            if (holder.mItemData instanceof SettingItemData && "pref_camera_recordlocation_key".equals(((SettingItemData) holder.mItemData).mKey)) {
                holder.startBlink();
                isStartBlink = false;
            }
        }

    }
}

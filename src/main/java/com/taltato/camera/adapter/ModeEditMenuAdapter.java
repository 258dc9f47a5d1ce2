/*
 * Feeds a RecyclerView that shows two header rows and two lists of mode entries as one flat
 * sequence, mapping each adapter position to either a header title or an entry in one of the
 * lists. updateEditMenuData replaces both lists and redraws every row. The getters hand out the
 * adapter's live lists, so changes made through them show up in later binds. Long presses on
 * draggable content rows go to the registered ModeEditListener, and updateDraggingState marks an
 * entry and its row as being dragged.
 */
package com.taltato.camera.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.taltato.camera.R;
import com.taltato.camera.ui.uinode.CameraModeMoreUINode;
import com.taltato.common.utils.ContextUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the mode edit menu: a tab header, the bottom modes, a second tab header, then the more modes.
 */
public class ModeEditMenuAdapter extends RecyclerView.Adapter<ModeEditMenuAdapter.ModeExitMenuHolder> {

    /**
     * The enum ordinals double as RecyclerView view types: 0 for header rows and 1 for mode rows.
     */
    private enum MENU_TYPE { TYPE_TAB, TYPE_CONTENT }

    /**
     * Holds the two header titles; its length also counts the header rows in getItemCount.
     */
    private final String[] mMenuTab;
    private final List<CameraModeMoreUINode.ModeEditBean> mBottomModeList = new ArrayList<>();
    private final List<CameraModeMoreUINode.ModeEditBean> mMoreModeList = new ArrayList<>();
    private final Context mContext;
    private ModeEditListener mListener;

    public ModeEditMenuAdapter(Context context) {
        mContext = context;
        mMenuTab = new String[]{
                mContext.getResources().getString(R.string.mode_edit_main_interface_hint),
                mContext.getResources().getString(R.string.mode_edit_more_interface_hint)
        };
    }

    /**
     * Only the lists are copied, so later changes to the caller's lists are not seen here, but the
     * bean objects themselves are shared; notifyDataSetChanged then rebinds every row.
     */
    public void updateEditMenuData(List<CameraModeMoreUINode.ModeEditBean> bottomMode,
            List<CameraModeMoreUINode.ModeEditBean> moreMode) {
        mBottomModeList.clear();
        mBottomModeList.addAll(bottomMode);
        mMoreModeList.clear();
        mMoreModeList.addAll(moreMode);
        notifyDataSetChanged();
    }

    public void setEditListener(ModeEditListener listener) {
        mListener = listener;
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made through it are seen by the next
     * bind.
     */
    public List<CameraModeMoreUINode.ModeEditBean> getBottomModeList() {
        return mBottomModeList;
    }

    public List<CameraModeMoreUINode.ModeEditBean> getMoreModeList() {
        return mMoreModeList;
    }

    /**
     * Position of the second header: with 3 bottom modes, the first header is at 0 and the bottom
     * modes at 1 to 3, so this returns 4.
     */
    public int getInternalTabPosition() {
        return mBottomModeList.size() + 1;
    }

    /**
     * Looks for entries whose modeData value is "video", and the last match wins. positions[1] is
     * its index plus 1 and positions[0] is one past that. With video at index 2 the result is {4,
     * 3}; with no match it is {1, 0}.
     */
    public int[] getPhotoVideoModePosition(List<CameraModeMoreUINode.ModeEditBean> moreModeList) {
        int[] positions = {0, 0};
        for (int i = 0; i < moreModeList.size(); i++) {
            if ("video".equals(moreModeList.get(i).modeData.getValue())) {
                positions[1] = i + 1;  // Position index with tab
            }
        }
        positions[0] = positions[1] + 1;
        return positions;
    }

    @Override
    public ModeExitMenuHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ModeExitMenuHolder viewHolder;
        // Header rows get the tab layout and holder; every other view type falls through to the
        // content holder.
        if (viewType == MENU_TYPE.TYPE_TAB.ordinal()) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.mode_edit_menu_item_tab, parent, false);
            viewHolder = new ModeEditMenuTabHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.mode_edit_menu_item_content, parent, false);
            viewHolder = new ModeEditMenuContentHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ModeExitMenuHolder holder, int position) {
        if (holder instanceof ModeEditMenuTabHolder) {
            // Only position 0 and the second header position reach this branch, because
            // getItemViewType routes just those two to header holders.
            if (position == 0) {
                holder.bind(mMenuTab[0], null);
            } else {
                holder.bind(mMenuTab[1], null);
            }
        } else {
            // Positions 1 to the bottom list size map to bottom entries by skipping the first
            // header; later positions also skip the second header. With 3 bottom modes, position 5
            // reads more-mode index 5 - 3 - 2 = 0.
            if (position < mBottomModeList.size() + 1) {
                holder.bind("", mBottomModeList.get(position - 1));
            } else {
                holder.bind("", mMoreModeList.get(position - mBottomModeList.size() - 2));
            }
        }

        // Restores the dragging highlight from the bean on every bind, since a recycled view may
        // still carry another row's selection state.
        if (holder instanceof ModeEditMenuContentHolder) {
            ((ModeEditMenuContentHolder) holder).leftIndicator.setSelected(
                    ((ModeEditMenuContentHolder)holder).bean.isDragging);
        }

        // bind has just set isDraggable, so only rows whose bean allows dragging get a listener;
        // other rows clear any listener left from an earlier binding of the recycled view.
        if (holder.isDraggable) {
            holder.itemView.setOnLongClickListener(view -> {
                if (mListener != null) {
                    mListener.onItemLongClick(holder);
                }
                // Returning false leaves the long press unconsumed, so the view's default
                // long-click handling still runs.
                return false;
            });
        } else {
            holder.itemView.setOnLongClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return mBottomModeList.size() + mMoreModeList.size() + mMenuTab.length;
    }

    @Override
    public int getItemViewType(int position) {
        return (isItemTab(position) ? MENU_TYPE.TYPE_TAB : MENU_TYPE.TYPE_CONTENT).ordinal();
    }

    private boolean isItemTab(int position) {
        // Header rows sit at 0 and right after the last bottom mode; with an empty bottom list
        // they are positions 0 and 1.
        return position == 0 || position == mBottomModeList.size() + 1;
    }

    public interface ModeEditListener {
        void onItemLongClick(RecyclerView.ViewHolder viewHolder);
    }

    public static abstract class ModeExitMenuHolder extends RecyclerView.ViewHolder {

        /**
         * Set by each bind call and read by onBindViewHolder to decide whether a long press is
         * forwarded.
         */
        public boolean isDraggable;

        public ModeExitMenuHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(String menuTitle, CameraModeMoreUINode.ModeEditBean bean);
    }

    public static class ModeEditMenuTabHolder extends ModeExitMenuHolder {

        private final TextView textView;

        public ModeEditMenuTabHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.mode_edit_menu_tab);
        }

        @Override
        public void bind(String menuTitle, CameraModeMoreUINode.ModeEditBean bean) {
            textView.setText(menuTitle);
            isDraggable = false;
        }
    }

    public static class ModeEditMenuContentHolder extends ModeExitMenuHolder {

        private final ImageView leftIndicator;
        private final TextView modeName;
        private final ImageView modeIcon;
        private final ImageView selectIndicator;
        private CameraModeMoreUINode.ModeEditBean bean;

        public ModeEditMenuContentHolder(View itemView) {
            super(itemView);
            leftIndicator = itemView.findViewById(R.id.mode_edit_item_indicator);
            modeName = itemView.findViewById(R.id.mode_edit_item_name);
            modeIcon = itemView.findViewById(R.id.mode_edit_item_icon);
            selectIndicator = itemView.findViewById(R.id.mode_edit_item_select_indicator);
            modeName.setTypeface(ContextUtil.sNormalTypeface);
        }

        @Override
        public void bind(String menuTitle, CameraModeMoreUINode.ModeEditBean bean) {
            this.bean = bean;
            // Entries that cannot be dragged keep the indicator's space but hide it, and their
            // names use the disabled color.
            leftIndicator.setVisibility(bean.isDraggable ? View.VISIBLE : View.INVISIBLE);
            modeName.setTextColor(bean.isDraggable
                    ? ContextCompat.getColor(modeName.getContext(), R.color.theme_white_color)
                    : ContextCompat.getColor(modeName.getContext(), R.color.theme_white_disable_color)
            );
            modeName.setText(bean.modeData.getName());
            modeIcon.setImageResource(bean.modeData.getTopIconId());
            isDraggable = bean.isDraggable;
        }

        /**
         * Stores the flag on the bound bean so that rebinding this position restores the
         * highlight; before any bind, only the views change.
         */
        public void updateDraggingState(boolean isDragging) {
            if (bean != null) {
                bean.isDragging = isDragging;
            }
            leftIndicator.setSelected(isDragging);
            itemView.setSelected(isDragging);
        }
    }
}

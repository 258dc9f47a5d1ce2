/*
 * A RecyclerView adapter that lists sticker icons and marks one at a time as selected. The
 * selection is held in each Sticker's flag and in mLastPos. An item click or refreshData clears
 * the old position, sets the new one and notifies both rows so that rebinding redraws them. Clicks
 * are dropped while the effect listener reports it is not idle, and a new choice is passed on to
 * it. A scroll listener, handed out by getOnScrollListener, reapplies the current orientation to
 * visible rows.
 */
package com.taltato.camera.ui.commonui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltato.camera.R;
import com.taltato.camera.ui.utils.Utils;
import com.taltato.common.utils.LogUtil;

import java.util.List;

public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.ViewHolder> {
    private static final String TAG = "StickerAdapter";
    private List<Sticker> mStickerList;
    /**
     * Rotation applied to new bindings and, through the scroll listener, to visible rows; setting
     * it does not redraw rows already bound.
     */
    private int mOrientation;
    /**
     * Selected position, or -1 before any selection.
     */
    private int mLastPos = -1;
    /**
     * Item view of the last click, deselected directly on the next click; refreshData does not
     * update it.
     */
    private View mLastItem;
    private OnEffectSelectedListener mOnEffectSelectedListener;

    public StickerAdapter(List<Sticker> stickerList,
                            OnEffectSelectedListener listener) {
        mStickerList = stickerList;
        mOnEffectSelectedListener = listener;
    }

    public RecyclerView.OnScrollListener getOnScrollListener() {
        return mOnScrollListener;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public void refreshData(int position) {
        if (mStickerList == null || mStickerList.isEmpty()) {
            return;
        }
        // Only a different previous position is cleared; reselecting the same position just
        // notifies it again. The position must be within the list.
        if (mLastPos != -1 && mLastPos != position) {
            mStickerList.get(mLastPos).setSelected(false);
            notifyItemChanged(mLastPos);
        }
        mStickerList.get(position).setSelected(true);
        notifyItemChanged(position);
        mLastPos = position;
    }


    class ViewHolder extends RecyclerView.ViewHolder {
        private RotateImageView mRotateImageView;
        private StickerAdapter.OnItemClickListener mOnItemClickListener;

        public ViewHolder(View view) {
            super(view);
            mRotateImageView = (RotateImageView) view.findViewById(
                    R.id.sticker_effect_image_view);
        }

        public void bindData(Sticker sticker,
                             int position, int orientation,
                             StickerAdapter.OnItemClickListener listener) {
            // The tag carries the adapter position this view was bound for.
            mRotateImageView.setTag(position);
            mRotateImageView.setSelected(sticker.isSelected());
            mRotateImageView.setImageResource(sticker.getIconResId());
            mRotateImageView.setOrientation(orientation, false);
            mOnItemClickListener = listener;
            // The lambda captures this binding's position, so the row must be rebound when
            // positions shift.
            itemView.setOnClickListener(v -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, position);
                }
            });
        }
    }

    private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int index) {
            LogUtil.d(TAG, "onItemClick, pos = " + index);
            // Clicks are ignored while the effect listener is busy, which leaves the selection
            // unchanged.
            if (mOnEffectSelectedListener != null
                    && !mOnEffectSelectedListener.isIdle()) {
                LogUtil.w(TAG, "OnItemClick, invalid status, pos = " + index);
                return;
            }
            // Clicking the item that is already selected does nothing and does not call the
            // listener.
            if (mLastPos != index) {
                if (mLastItem != null) {
                    mLastItem.setSelected(false);
                }
                Sticker lastEffect;
                // On the first click mLastPos is -1, so there is no previous sticker to clear.
                if (mLastPos >= 0) {
                    lastEffect = mStickerList.get(mLastPos);
                } else {
                    lastEffect = null;
                }
                Sticker effect = mStickerList.get(index);
                if (lastEffect != null) {
                    lastEffect.setSelected(false);
                    notifyItemChanged(mLastPos);
                }
                effect.setSelected(true);
                notifyItemChanged(index);
                if (mOnEffectSelectedListener != null) {
                    mOnEffectSelectedListener.onStickerEffectSelected(index);
                }

                // Recorded after the listener call, so mLastPos still holds the old position while
                // onStickerEffectSelected runs.
                mLastPos = index;
                mLastItem = view;
            }
        };
    };

    public static interface OnItemClickListener {
        void onItemClick(View view, int index);
    }

    private final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            // The cast needs the RecyclerView to use a LinearLayoutManager.
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

            // Visits only on-screen rows; a position with no view holder is skipped.
            for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(i);
                if (holder != null) {
                    Utils.setOrientation(holder.itemView, mOrientation, false);
                }
            }
        }

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView,
                                         int newState) {
            LogUtil.i(TAG, "onScrollStateChanged state: " + newState);
        }
    };

    @NonNull
    @Override
    public StickerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                         int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.sticker_item, parent, false);
        return new StickerAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StickerAdapter.ViewHolder holder, int position) {
        // Each bind passes the current orientation and the shared click listener.
        holder.bindData(mStickerList.get(position), position, mOrientation, mOnItemClickListener);
    }

    @Override
    public int getItemCount() {
        return mStickerList.size();
    }

    /**
     * One sticker entry with its icon resource and a selection flag that the adapter changes.
     */
    public static class Sticker {
        private int mIconResId;
        private boolean mSelected;

        public boolean isSelected() {
            return mSelected;
        }

        public void setSelected(boolean selected) {
            mSelected = selected;
        }

        public int getIconResId() {
            return mIconResId;
        }

        public void setIconResId(int iconResId) {
            mIconResId = iconResId;
        }
    }

    public interface OnEffectSelectedListener {

        boolean isIdle();

        void onStickerEffectSelected(int index);
    }
}

/*
 * Display item with selection, group, type and sort order that notifies its registered observers
 * synchronously, on the calling thread, when it changes.
 */
package com.taltato.camera.ui.settingsui;

import android.database.Observable;

/**
 * ItemData that can be displayed in RecyclerView
 */

public class ItemData extends Observable<ItemData.ItemDataObserver> implements Comparable<ItemData> {
    private boolean mSelected;
    /**
     * Items start outside any group until one is assigned.
     */
    private ItemGroupType mGroupType = ItemGroupType.NONE;
    private ItemDataType mType;
    private int mOrder;

    @Override
    public int compareTo(ItemData itemData) {
        // Orders by mOrder through subtraction, for example 3 against 5 gives -2.
        return mOrder - itemData.mOrder;
    }


    public enum ItemDataType {
        MODE,
        LIST_SETTING,
        SWITCH_SETTING,
        SUB_SETTING,
        DEFAULT_SETTING,
        TITLE,
    }

    public enum ItemGroupType {
        GENERAL,
        PHOTO,
        VIDEO,
        NONE,
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public ItemGroupType getGroupType() {
        return mGroupType;
    }

    public void setGroupType(ItemGroupType groupType) {
        mGroupType = groupType;
    }


    public ItemDataType getType() {
        return mType;
    }

    public void setType(ItemDataType type) {
        mType = type;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    interface ItemDataObserver {
        void onItemDataChanged(ItemData itemData);
    }

    public void notifyChanged(ItemData itemData) {
        // Locks mObservers, the same list Observable guards when registering and unregistering.
        synchronized (mObservers) {
            for (ItemDataObserver observer : mObservers) {
                observer.onItemDataChanged(itemData);
            }
        }
    }

    /**
     * Reports this item itself as the changed one.
     */
    public synchronized void notifyChanged() {
        notifyChanged(this);
    }
}

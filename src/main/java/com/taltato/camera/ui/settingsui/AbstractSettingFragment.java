/*
 * Watches the camera view model's settings repository and the resource view model's UI mode. On
 * each repository change the subclass rebuilds the item list, and the fragment moves its observer
 * registration from the old items to the new ones before handing the list to the adapter. An item
 * change posts a shared runnable on the recycler view after a 200 ms delay. onDestroy detaches the
 * item observers, the UI-mode observers and any posted runnable.
 */
package com.taltato.camera.ui.settingsui;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import com.taltato.common.preference.DataRepository;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.viewmodel.CameraViewModel;
import com.taltato.common.viewmodel.SettingsResourcesViewModel;

import java.util.List;

/**
 * Base for settings fragments whose items are built from a DataRepository.
 */

abstract class AbstractSettingFragment extends AbstractRecyclerFragment implements
        ItemData.ItemDataObserver {

    private static final String TAG = "AbstractSettingFragment";
    private NotifyRunnable mNotifyRunnable;
    @Override
    protected void onRegisterViewModelObserver(ViewModel... viewModels) {
        // Null varargs are tolerated; unrecognised view model types are skipped.
        if (viewModels == null) {
            return;
        }
        for (ViewModel viewModel : viewModels) {
            if (viewModel instanceof CameraViewModel) {
                ((CameraViewModel) viewModel).getMoreSettingPrefList().observe(getViewLifecycleOwner(), new Observer<DataRepository>() {
                    @Override
                    public void onChanged(@Nullable DataRepository dataRepository) {
                        onDataSetChanged(dataRepository);
                    }
                });
            } else if (viewModel instanceof SettingsResourcesViewModel) {
                ((SettingsResourcesViewModel) viewModel).getUiMode().observe(getViewLifecycleOwner(), this::onUiModeChanged);
            }
        }
    }
    @Override
    protected void onUiModeChanged(int uiMode) {
    }
    /**
     * Unregisters the old items before replacing them so they stop calling back into this
     * fragment; the new items are registered before the adapter receives them.
     */
    protected void onDataSetChanged(DataRepository dataRepository) {
        unregisterAllObservers(mItems);
        mItems = buildDataSet(dataRepository);
        registerAllObservers(mItems);
        setData(mItems);
    }

    protected abstract List<ItemData> buildDataSet(DataRepository dataRepository);

    protected void registerAllObservers(List<ItemData> items) {
        if (items == null) {
            return;
        }
        for (ItemData item : items) {
            if (item instanceof SettingItemData) {
                ((SettingItemData) item).registerPreferenceOutStatusListener();
            }
            item.registerObserver(this);
        }
    }

    /**
     * unregisterAll drops every observer on each item, not only this fragment.
     */
    protected void unregisterAllObservers(List<ItemData> items) {
        if (items == null) {
            return;
        }
        for (ItemData item : items) {
            if (item instanceof SettingItemData) {
                ((SettingItemData) item).unregisterPreferenceOutStatusListener();
            }
            item.unregisterAll();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterAllObservers(mItems);

        if (mResourceViewModel != null) {
            mResourceViewModel.getUiMode().removeObservers(this);
        }
        if (mRecyclerView != null) {
            mRecyclerView.removeCallbacks(mNotifyRunnable);
        }
    }


    @Override
    public void onItemDataChanged(ItemData itemData) {
        LogUtil.i(TAG, "onItemDataChanged: " + itemData);
        // Changes that arrive before init has created the adapter are ignored.
        if (mRecyclerView == null || mAdapter == null) {
            return;
        }

        // One runnable is reused; each call overwrites its item, so it holds only the most recent
        // one, and removeCallbacks in onDestroy clears every pending post of it.
        if (mNotifyRunnable == null) {
            mNotifyRunnable = new NotifyRunnable();
        }
        mNotifyRunnable.setItemData(itemData);
        mRecyclerView.postDelayed(mNotifyRunnable, 200L);
    }

    private class NotifyRunnable implements Runnable {
        private ItemData itemData;

        public NotifyRunnable() {
        }

        public void setItemData(ItemData itemData) {
            this.itemData = itemData;
        }

        @Override
        public void run() {
        }
    }
}

/*
 * Lays settings out in a three-column vertical grid. It builds one item per enabled list
 * preference, skipping the save-position setting when it has at most one entry, then sorts the
 * items by their order. It also carries a one-shot blink request over to the adapter on the next
 * data change.
 */
package com.taltato.camera.ui.settingsui;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltato.camera.R;
import com.taltato.common.preference.DataRepository;
import com.taltato.common.preference.ListPreference;
import com.taltato.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GridSettingsFragment extends AbstractSettingFragment {

    private static final String TAG = "SettingsFragment";

    @Override
    protected BaseSettingsRecyclerAdapter onInitRecyclerAndCreateAdapter(
            RecyclerView recyclerView) {
        // Only top padding is set; the other sides are zeroed.
        recyclerView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.modes_and_settings_viewpager_margin_top), 0, 0);
        recyclerView.setLayoutManager(
                new GridLayoutManager(getContext(), 3, GridLayoutManager.VERTICAL, false));
        SettingsRecyclerAdapter adapter = new SettingsRecyclerAdapter(getActivity(),
                mItemClickListener);
        recyclerView.setAdapter(adapter);
        return adapter;
    }

    @Override
    protected List<ItemData> buildDataSet(DataRepository dataRepository) {
        LogUtil.i(TAG, "buildSettingItemList: ");
        List<ItemData> settingItemList = new ArrayList<>();
        // Each repository entry is cast to ListPreference.
        for (int i = 0; i < dataRepository.size(); i++) {
            ListPreference preference = (ListPreference) dataRepository.get(i);
            // Skip the save-position setting when it offers only one choice
            if (!preference.isEnabled()
                    || ("pref_save_pos_key".equals(
                    preference.getKey()) && preference.getEntries().length <= 1)) {
                continue;
            }
            settingItemList.add(new SettingItemData(preference));
        }
        if (settingItemList.size() > 0) {
            // Sorted ascending by ItemData.compareTo, that is by each item's order value.
            Collections.sort(settingItemList);
        }
        return settingItemList;
    }

    /**
     * Pending blink request waiting to be handed to the adapter on the next data change.
     */
    private boolean isStartBlink;

    @Override
    protected void onDataSetChanged(DataRepository dataRepository) {
        // The super call runs first so the adapter already holds the new items when the flag
        // reaches it.
        super.onDataSetChanged(dataRepository);
        if (mAdapter != null) {
            mAdapter.setStartBlink(isStartBlink);
            // Cleared only after it is handed over; with no adapter yet, the request stays
            // pending.
            isStartBlink = false;
        }
    }

    public void setStartBlink(boolean startBlink) {
        isStartBlink = startBlink;
    }
}

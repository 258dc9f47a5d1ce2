/*
 * Maps a fragment type to a new fragment. SETTINGS gives LinearSettingsFragment when
 * ProductConfig.isSupportLinearLayoutSettingUI is set and GridSettingsFragment otherwise; any
 * other type throws RuntimeException.
 */
package com.taltato.camera.ui.settingsui;

import com.taltato.common.utils.ProductConfig;

public class ModeAndSettingFragmentFactory {

    public static AbstractRecyclerFragment createFragment(
            AbstractRecyclerFragment.ModesAndSettingsType type) {
        switch (type) {
            case SETTINGS:
                return ProductConfig.isSupportLinearLayoutSettingUI ? new LinearSettingsFragment() : new GridSettingsFragment();
            default:
                throw new RuntimeException("not a valid ModesAndSettingsType");
        }
    }
}

/*
 * Groups the callback interfaces that the settings UI uses to report item clicks, changes in the
 * title's scroll state and touches on blank areas.
 */
package com.taltato.camera.ui.settingsui;

import android.view.View;

public interface ModesAndSettingsListener {

    interface OnItemClickListener {
        void onRecyclerViewItemClick(View view, ItemData data, int position);
    }

    interface ScrollTopTitleListener {
        void onTitleStateChange(boolean isTitle);
    }

    interface OnTouchBlankPositionListener{
        void onTouchBlank(boolean blank);
    }
}

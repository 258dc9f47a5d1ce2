/*
 * Wraps a ModeData as a list item and tags it with ItemDataType.MODE when constructed.
 */
package com.taltato.camera.ui.settingsui;

import com.taltato.common.ModeData;

public class TopModeData extends ItemData {

    private ModeData mModeData;

    public TopModeData(ModeData modeData) {
        mModeData = modeData;

        setType(ItemData.ItemDataType.MODE);
    }

    public ModeData getModeData() {
        return mModeData;
    }
}

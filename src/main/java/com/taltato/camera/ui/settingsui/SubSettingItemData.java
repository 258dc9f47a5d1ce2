/*
 * Plain data for a sub-setting row: icon id, title, value text, content description and the owning
 * setting.
 */
package com.taltato.camera.ui.settingsui;

public class SubSettingItemData extends ItemData {

    public int mIconId;

    public CharSequence mTitle;

    public CharSequence mValue;

    public String mContentDescription;

    public SettingItemData mParentSetting;

}

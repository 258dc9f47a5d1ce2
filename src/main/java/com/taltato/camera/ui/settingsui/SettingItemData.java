/*
 * Holds the view data for one settings tile, copied from a ListPreference: key, title, summary,
 * value, enabled state, entries, icons per entry and the selected index. The constructors that
 * take a preference derive the display type and group type from its key, then refresh. After
 * registration as the preference's out-status listener, each value change or override change
 * refreshes the copy and calls notifyChanged. An optional DataAdjuster can edit the copy before
 * the selected index is recomputed. The title-only constructor leaves mPref null, so refresh and
 * registration do nothing for that item.
 */
package com.taltato.camera.ui.settingsui;

import com.taltato.common.preference.CameraPreference;
import com.taltato.common.preference.ListPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingItemData extends ItemData implements CameraPreference.PreferenceOutStatusInterface {
    private static final String TAG = "SettingItemData";

    /**
     * One icon resource per selectable state. The adapter indexes this list with mSelectIndex.
     */
    public List<Integer> mIconIds = new ArrayList<>();
    public CharSequence[] mEntryValues;
    public CharSequence[] mEntries;
    public String mKey;
    public String mTitle;
    public String mSummary;
    public CharSequence mValue;
    /**
     * Index into mEntryValues of the entry equal to mValue, or 0 when no entry matches.
     */
    public int mSelectIndex;
    public ListPreference mPref;
    public boolean mEnabled;

    /**
     * Optional hook applied on each refresh of non-default items. It may be null.
     */
    public DataAdjuster mAdjuster;

    public SettingItemData(ListPreference pref, DataAdjuster adjuster) {
        mPref = pref;
        mAdjuster = adjuster;

        // The type must be set before the refresh, because the refresh uses it to choose which
        // arrays and icons to copy.
        ItemDataType type = getItemTypeFromPref(pref);
        ItemGroupType groupType = getGroupTypeFromPref(pref);
        setGroupType(groupType);
        setType(type);

        refreshSettingItemData();
    }

    /**
     * Builds an item with no backing preference. Only title, type and order are set, and no arrays
     * are filled.
     */
    public SettingItemData(String title, ItemDataType type, int defaultOrder) {
        mTitle = title;
        setType(type);
        setOrder(defaultOrder);
    }

    public SettingItemData(ListPreference pref) {
        this(pref, null);
    }

    /**
     * Call after construction so that changes to the preference reach this item. Pair it with
     * unregister to drop the listener.
     */
    public void registerPreferenceOutStatusListener() {
        if (mPref != null) {
            mPref.registerPreferenceOutStatusListener(this);
        }
    }

    public void unregisterPreferenceOutStatusListener() {
        if (mPref != null) {
            mPref.unregisterPreferenceOutStatusListener(this);
        }
    }
    @Override
    public void onValueChanged(CameraPreference pref, String oldValue, String newValue) {
        refreshSettingItemData();
    }

    @Override
    public void onOverrideValueChanged(ListPreference pref, String oldKey, boolean enable,
                                       boolean[] states) {
        refreshSettingItemData();
    }


    /**
     * Copies the current preference state into the public fields. List and switch items get fresh
     * copies of entries and values. A switch gets exactly the first two icons, a list gets one
     * icon per entry, and the default item gets one icon. The adjuster runs after the copy, so it
     * can change entries or the value before the selected index is searched.
     */
    private void refreshSettingItemData() {
        if (mPref != null) {
            mKey = mPref.getKey();
            mValue = mPref.getValue();
            // The order comes from SettingPriority for this key, and unlisted keys get 0.
            setOrder(SettingPriority.getPriority(mPref.getKey()));
            mSummary = mPref.getSummary();
            mEnabled = mPref.isEnabled();
            mTitle = mPref.getTitle();
            ItemDataType type = getType();
            switch (type) {
                case LIST_SETTING:
                case SWITCH_SETTING:
                    mEntries = new CharSequence[mPref.getEntries().length];

                    System.arraycopy(mPref.getEntries(), 0,
                            mEntries, 0, mEntries.length);

                    mEntryValues = new CharSequence[mPref.getEntryValues().length];
                    System.arraycopy(mPref.getEntryValues(), 0,
                            mEntryValues, 0, mEntryValues.length);

                    mIconIds.clear();
                    if (type == ItemDataType.SWITCH_SETTING) {
                        mIconIds.add(mPref.getIconId(0));
                        mIconIds.add(mPref.getIconId(1));
                    } else {
                        for (int i = 0; i < mEntries.length; i++) {
                            mIconIds.add(mPref.getIconId(i));
                        }
                    }

                    break;
                case DEFAULT_SETTING:
                    mIconIds.clear();
                    mIconIds.add(mPref.getIconId(0));
                    break;
                default:
                    break;
            }

            if (type != ItemDataType.DEFAULT_SETTING) {
                if (mAdjuster != null) {
                    mAdjuster.adjust(this);
                }

                // Linear search for the first value equal to mValue. For example, with values off
                // and on and the value on, the index is 1.
                mSelectIndex = 0;
                for (int i = 0; i < mEntryValues.length; i++) {
                    if (mEntryValues[i].equals(mValue)) {
                        mSelectIndex = i;
                        break;
                    }
                }
            }

            notifyChanged();
        }
    }

    /**
     * A null preference or the restore-default key gives the default item, and ten listed keys
     * give a list item. Any other key is treated as a switch.
     */
    private static ItemDataType getItemTypeFromPref(ListPreference pref) {
        if (pref == null) {
            return ItemDataType.DEFAULT_SETTING;
        }
        String key = pref.getKey();
        if ("pref_restore_default_key".equals(key)) {
            return ItemDataType.DEFAULT_SETTING;
        }

        if ("pref_exposure_metering_key".equals(key)
                || "pref_ultra_hdr".equals(key)
                || "pref_video_stabilization_key".equals(key)
                || "pref_long_press_shutter_button_key".equals(key)
                || "pref_video_encoder_key".equals(key)
                || "pref_hdr_d_key".equals(key)
                || "pref_camera_picturesize_key".equals(key)
                || "pref_camera_antibanding_key".equals(key)
                || "pref_camera_volume_key".equals(key)
                || "pref_save_pos_key".equals(key)) {
            return ItemDataType.LIST_SETTING;
        }

        return ItemDataType.SWITCH_SETTING;
    }

    /**
     * Sorts keys into photo, video, none (for restore default) or general. pref must not be null
     * here.
     */
    private ItemGroupType getGroupTypeFromPref(ListPreference pref) {
        if ("pref_hdr_d_key".equals(pref.getKey()) ||
                "pref_ultra_hdr".equals(pref.getKey()) ||
                "pref_long_press_shutter_button_key".equals(pref.getKey()) ||
                "pref_shutter_touch_key".equals(pref.getKey()) ||
                "pref_qrcode_key".equals(pref.getKey()) ||
                "pref_camera_asd_key".equals(pref.getKey())) {

            return ItemGroupType.PHOTO;
        } else if ("pref_video_encoder_key".equals(pref.getKey()) ||
                "pref_camera_videomute_key".equals(pref.getKey()) ||
                "pref_video_record_red_light_key".equals(pref.getKey())) {

            return ItemGroupType.VIDEO;
        } else if ("pref_restore_default_key".equals(pref.getKey())) {

            return ItemGroupType.NONE;
        }

        return ItemGroupType.GENERAL;
    }

    /**
     * Builds the accessibility label from the title and the readable entry for the current value.
     * It falls back to the raw value when there are no entries or none matches.
     */
    public String getContentDescription() {
        if (mEntries == null) {
            return mTitle + " " + mValue;
        }

        for (int i = 0; i < mEntryValues.length; i++) {

            if (mEntryValues[i].equals(mValue)) {
                return mTitle + " " + mEntries[i];
            }
        }
        return mTitle + " " + mValue;
    }

    @Override
    public String toString() {
        return mTitle + "," + Arrays.toString(mEntryValues) + "," + Arrays.toString(mEntries)
                + "," + mValue + "," + mEnabled + "," + mSummary;
    }

    /**
     * Hook that edits an item during refresh. refreshSettingItemData ignores the returned value.
     */
    public interface DataAdjuster {
        SettingItemData adjust(SettingItemData data);
    }
}

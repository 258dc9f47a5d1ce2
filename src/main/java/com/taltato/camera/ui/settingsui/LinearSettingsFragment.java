/*
 * Builds the single-column settings list. buildDataSet turns each ListPreference in the repository
 * into a row, relabels the picture-size and video-quality choices through mLinearDataAdjuster,
 * adds an optional watermark row and sorts the result. onInitRecyclerAndCreateAdapter attaches a
 * ListSettingItemDecoration that draws group headers from the rows' group types, and creates an
 * adapter whose clicks pass through mItemClickInterceptor. A list row without a page of its own
 * changes its value in a single-choice AlertDialog, which writes the preference and refreshes just
 * that row. Theme colors come from mResourceViewModel and are read again when the UI mode changes
 * or the fragment resumes.
 */
package com.taltato.camera.ui.settingsui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltato.camera.R;
import com.taltato.common.preference.CameraPreference;
import com.taltato.common.preference.DataRepository;
import com.taltato.common.preference.ListPreference;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.DensityUtils;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LinearSettingsFragment extends AbstractSettingFragment {
    private static final String TAG = "VdfSettingFragment";

    /**
     * One million. Pixel counts are divided by it and rounded to whole megapixels, e.g. 4000x3000
     * gives 12.
     */
    private static final int MEGA = 1 * 1000 * 1000;
    /**
     * -1 means no UI mode has been recorded yet; onResume and onUiModeChanged compare against it.
     */
    private int mCurrentUIMode = -1;
    private int mCurrentGroupItemBgColor;
    private int mCurrentGroupItemTextColor;
    /**
     * Kept so onPause can dismiss a dialog that is still showing.
     */
    private Dialog mDialog;

    /**
     * A list row without a level-2 page of its own (CameraSettingUINode.expandLevel2Layout) offers
     * its values in a dialog. Other clicks look up mItemClickListener at click time, so a listener
     * set after the adapter is created is still used.
     */
    private final ModesAndSettingsListener.OnItemClickListener mItemClickInterceptor =
            (view, itemData, position) -> {
                // The watermark row built in buildDataSet has no preference, so the mPref check
                // sends its click to the listener rather than to a dialog.
                if (itemData.getType() == ItemData.ItemDataType.LIST_SETTING && ((SettingItemData) itemData).mPref != null
                        && !Arrays.asList("pref_video_encoder_key", "pref_long_press_shutter_button_key", "pref_ultra_hdr")
                        .contains(((SettingItemData) itemData).mKey)) {
                    showSubItemsDialog((SettingItemData) itemData, position);
                } else if (mItemClickListener != null) {
                    mItemClickListener.onRecyclerViewItemClick(view, itemData, position);
                }
            };

    /**
     * Passed to every SettingItemData built in buildDataSet. It edits the row's title and entry
     * arrays in place and returns the same object; rows with other keys pass through unchanged.
     */
    private final SettingItemData.DataAdjuster mLinearDataAdjuster = data -> {
        // The title gains a front or back camera suffix, depending on the camera id currently held
        // by mViewModel.
        if ("pref_camera_picturesize_key".equals(data.mKey)) {
            if (Utils.isFrontCamera(mViewModel.getCameraId())) {
                data.mTitle = data.mTitle + " (" + getResources().getString(R.string.pref_camera_id_entry_front) + ")";
            } else {
                data.mTitle = data.mTitle + " (" + getResources().getString(R.string.pref_camera_id_entry_back) + ")";
            }
            // mEntries and mEntryValues are parallel arrays, so every swap is done on both to keep
            // each label paired with its value. Ratios are parsed from the entry text, e.g. "4:3"
            // gives 1.333, and megapixels from the value, e.g. "4000x3000" gives 12. Each entry
            // must therefore read as two numbers split by ':' and each value as two integers split
            // by 'x'.
            int len = data.mEntryValues.length;

            // Bubble sort by aspect ratio, then by megapixels, both descending
            for (int i = 0; i < len; i++) {
                for (int j = 0; j < (len - i - 1); j++) {
                    double outerValue = getRatioByString(data.mEntries[j].toString());
                    double innerValue = getRatioByString(data.mEntries[j + 1].toString());

                    if (outerValue < innerValue) {
                        swap(data.mEntries, j, j + 1);
                        swap(data.mEntryValues, j, j + 1);
                    } else if (outerValue == innerValue) {
                        int vaule1 = getMegaPixelsByString(data.mEntryValues[j].toString());
                        int vaule2 = getMegaPixelsByString(data.mEntryValues[j + 1].toString());

                        // On equal ratios the larger megapixel count moves toward the front. Swaps
                        // happen only on a strict difference, so two sizes that round to the same
                        // megapixels keep their order.
                        if (vaule1 < vaule2) {
                            swap(data.mEntries, j, j + 1);
                            swap(data.mEntryValues, j, j + 1);
                        }
                    }
                }
                // After pass i the element at len - i - 1 is in its final place and is never
                // compared again. Its entry can be labeled now without the "(NM)" suffix
                // disturbing later ratio parsing.
                int lastIndex = len - i - 1;
                String v = data.mEntryValues[lastIndex].toString();
                String d = data.mEntries[lastIndex].toString();

                // E.g. value "4000x3000" with entry "4:3" becomes "4:3(12M)".
                Arrays.stream(v.split("x"))
                        .mapToInt(Integer::parseInt)
                        .reduce((p1, p2) -> Math.round((p1 * p2) / (float) MEGA))
                        .ifPresent(pixels -> data.mEntries[lastIndex] = (d + "(" + pixels + "M)"));
            }

        } else if ("pref_video_quality_key".equals(data.mKey)) {
            // Labels are appended in place by matching the stored value. Entry order and values
            // stay the same, and entries whose value matches no case keep their label.
            int len = data.mEntryValues.length;

            for (int i = 0; i < len; i++) {
                String d = data.mEntries[i].toString();
                String v = data.mEntryValues[i].toString();

                if (v.equals("-100")) {
                    String surfaceRatio = ProductConfig.isDeviceSupport19_9 ? "19:9" : "18:9";
                    data.mEntries[i] = d + " (" + surfaceRatio + ")";
                } else if (v.equals(String.valueOf(6)) || v.equals(String.valueOf(5))) {
                    data.mEntries[i] = d + " (16:9)";
                }
            }
        }

        return data;
    };

    @Override
    protected BaseSettingsRecyclerAdapter onInitRecyclerAndCreateAdapter(RecyclerView recyclerView) {
        // A one-column GridLayoutManager is a vertical LinearLayoutManager, which
        // ListSettingItemDecoration.onDraw requires before it draws anything.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),
                1, GridLayoutManager.VERTICAL, false));
        Integer qFavBackground = mResourceViewModel.getBackground().getValue();
        // When the background LiveData has no value yet, the previous color is kept (0 on first
        // use).
        if (qFavBackground != null) {
            mCurrentGroupItemBgColor = qFavBackground;
        }

        mCurrentGroupItemTextColor = mResourceViewModel.getDescription().getValue();
        // This is the only decoration the fragment adds, and reloadResInUIModeChange relies on
        // that when it takes index 0. The band height and text settings set here stay fixed; later
        // theme updates change only the colors and the line drawable.
        recyclerView.addItemDecoration(new ListSettingItemDecoration.Builder()
                .height(getResources().getDimensionPixelOffset(R.dimen.filter_item_size))
                .color(mCurrentGroupItemBgColor)
                .textSize(getResources().getDimensionPixelSize(R.dimen.settings_group_text_size))
                .textColor(mCurrentGroupItemTextColor)
                .textLeftPadding(getResources().getDimensionPixelOffset(R.dimen.setting_item_horizontal_padding))
                .itemOffset(0)
                .lineDrawable(mResourceViewModel.getListDivider().getValue())
                .ItemGroup(new ItemGroup() {

                    @Override
                    public boolean isGroupFirst(int pos) {
                        // A grouped row starts a new header when its group differs from the row
                        // above, and position 0 never gets one. E.g. groups [NONE, VIDEO, VIDEO,
                        // PHOTO] give headers at positions 1 and 3.
                        return pos != 0 && mItems.get(pos).getGroupType() != ItemData.ItemGroupType.NONE && (mItems.get(pos).getGroupType() != mItems.get(pos - 1).getGroupType());
                    }

                    @Override
                    public String groupText(int pos) {
                        // NONE and any other group return an empty string, and the decoration then
                        // draws the band without text.
                        switch (mItems.get(pos).getGroupType()) {
                            case VIDEO:
                                return getString(R.string.group_video_title);
                            case PHOTO:
                                return getString(R.string.group_photo_title);
                            case GENERAL:
                                return getString(R.string.group_general_title);
                            default:
                                break;
                        }
                        return "";
                    }

                })
                .textAlign(getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                        ? ListSettingItemDecoration.Builder.ALIGN_RIGHT : ListSettingItemDecoration.Builder.ALIGN_LEFT)
                .build());

        // Recorded so that onUiModeChanged and onResume can tell whether a mode has been seen
        // before.
        mCurrentUIMode = getResources().getConfiguration().uiMode;
        // The adapter gets the interceptor rather than mItemClickListener, so every click goes
        // through the dialog check first.
        LinearSettingsRecyclerAdapter mAdapter = new LinearSettingsRecyclerAdapter(
                getActivity(), mItemClickInterceptor, mResourceViewModel);
        recyclerView.setAdapter(mAdapter);
        return mAdapter;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onUiModeChanged(int newUiMode) {
        LogUtil.d(TAG, "current uiMode is " + mCurrentUIMode + ", new uiMode is " + newUiMode);
        // A repeated notification with the same mode does nothing.
        if (mCurrentUIMode != newUiMode) {
            mCurrentUIMode = newUiMode;
            reloadResInUIModeChange();
        }
    }

    /**
     * Updates the existing decoration instead of building a new one, so the band height, text
     * size, alignment and group callbacks stay as first configured.
     */
    private void reloadResInUIModeChange() {
        Integer qFavBackground = mResourceViewModel.getBackground().getValue();
        if (qFavBackground != null) {
            mCurrentGroupItemBgColor = qFavBackground;
        }
        mCurrentGroupItemTextColor = mResourceViewModel.getDescription().getValue();
        if (mRecyclerView != null && getActivity() != null) {
            ListSettingItemDecoration oldDecorationItem = (ListSettingItemDecoration) mRecyclerView.getItemDecorationAt(0);

            // updateThemeColor reads only the color, the text color and the line drawable from
            // this builder. A null line drawable keeps the old line.
            ListSettingItemDecoration.Builder builder = new ListSettingItemDecoration.Builder()
                    .color(mCurrentGroupItemBgColor)
                    .textColor(mCurrentGroupItemTextColor)
                    .lineDrawable(mResourceViewModel.getListDivider().getValue());

            oldDecorationItem.updateThemeColor(builder);
            // Removing and re-adding the same decoration at index 0 makes RecyclerView lay out and
            // redraw with the new colors.
            mRecyclerView.removeItemDecorationAt(0);
            mRecyclerView.addItemDecoration(oldDecorationItem, 0);
            if (mRecyclerView.getAdapter() != null) {
                // Rebinding every row lets each holder apply the new theme colors in
                // LinearSettingsRecyclerAdapter.onBindViewHolder.
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected List<ItemData> buildDataSet(DataRepository dataRepository) {
        // The list holds a TITLE row, then one row per repository entry, then the optional
        // watermark row, and all of them are sorted together at the end.
        List<ItemData> allItems = new ArrayList<>();
        Context context = requireContext();

        allItems.add(new SettingItemData(context.getString(R.string.setting_title), ItemData.ItemDataType.TITLE, 0));

        int maxGeneralOrder = 0;
        for (int i = 0; i < dataRepository.size(); i++) {
            // Each repository entry is cast to ListPreference, so the repository must hold only
            // that type.
            ListPreference pref = (ListPreference) dataRepository.get(i);
            SettingItemData data = new SettingItemData(pref, mLinearDataAdjuster);
            allItems.add(data);
            if (data.getGroupType() == ItemData.ItemGroupType.GENERAL && data.getOrder() > maxGeneralOrder) {
                maxGeneralOrder = data.getOrder();
            }
        }
        // The watermark options have a page of their own: a row without a preference, keyed by the
        // logo preference, opens it (CameraSettingUINode.expandLevel2Layout).
        DataRepository watermarks = mViewModel.getWatermarkSettingPrefList().getValue();
        // The row appears only when the watermark list is loaded and contains the logo preference.
        CameraPreference logo = watermarks == null ? null : watermarks.get("pref_shutter_watermark_logo_key");
        if (logo != null) {
            // The row's order comes from SettingPriority for the logo key. It is placed in the
            // GENERAL group so it falls under that header, and no preference is attached to it.
            SettingItemData watermark = new SettingItemData(logo.getTitle(), ItemData.ItemDataType.LIST_SETTING,
                    SettingPriority.getPriority(logo.getKey()));
            watermark.mKey = logo.getKey();
            watermark.setGroupType(ItemData.ItemGroupType.GENERAL);
            allItems.add(watermark);
        }

        if (allItems.size() > 0) {
            // Rows end up in ItemData's natural order, so each row's position comes from that
            // comparison and not from the order in which rows were added.
            Collections.sort(allItems);
        }
        return allItems;
    }

    @Override
    public void onResume() {
        super.onResume();
        Configuration configuration = getResources().getConfiguration();
        int newUiMode = configuration.uiMode;
        // Once a mode has been recorded (creating the adapter records one), colors are read again
        // on every resume, whether or not the mode changed.
        if (mCurrentUIMode != -1) {
            reloadResInUIModeChange();
        } else {
            mCurrentUIMode = newUiMode;
        }
    }

    public void resetScrollPos() {
        if(mRecyclerView != null) {
            mRecyclerView.scrollToPosition(0);
        }
    }

    private void showSubItemsDialog(SettingItemData data, int position) {
        LogUtil.i(TAG, "showSubItemsDialog: ");
        FragmentActivity activity = requireActivity();
        // The stored value is looked up among the entry values so that it can be preselected. With
        // no match the index stays -1 and the dialog opens with nothing checked.
        int savedIndex = -1;
        for (int i = 0; i < data.mEntryValues.length; i++) {
            if (data.mEntryValues[i].equals(data.mValue)) {
                savedIndex = i;
                break;
            }
        }
        // An effectively final copy, so the click lambda can read it.
        int savedAfterIndex = savedIndex;
        mDialog = new AlertDialog.Builder(activity)
                .setTitle(data.mTitle)
                .setIcon(null)
                .setNegativeButton(R.string.cancel_text, null)
                .setPositiveButton(null, null)
                .setSingleChoiceItems(data.mEntries, savedIndex, (dialog, index) -> {
                    // Picking the item that is already checked, or a value equal to the
                    // preference's current one, only closes the dialog. Any other pick writes the
                    // preference and rebinds just the clicked row.
                    if (savedAfterIndex != index) {
                        String newValue = data.mEntryValues[index].toString();
                        if (!newValue.equals(data.mPref.getValue())) {
                            data.mPref.setValue(newValue);
                            mAdapter.notifyItemChanged(position);
                        }
                    }
                    dialog.dismiss();
                }).create();

        // Density adaptation is cancelled on the activity while the dialog is shown and applied
        // again right after show().
        DensityUtils.cancelAdaptScreen(activity);
        mDialog.show();
        DensityUtils.adaptScreen(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A dialog still showing is dismissed when the fragment pauses, and the reference is
        // dropped either way.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
    }

    private static void swap(Object[] data, int left, int right) {
        Object temp = data[left];
        data[left] = data[right];
        data[right] = temp;
    }

    /**
     * Divides the parts from left to right, e.g. "16:9" gives 1.777. A string without ':' yields
     * its own number.
     */
    private double getRatioByString(String ratio) {
        return Arrays.stream(ratio.split(":"))
                .mapToDouble(Double::parseDouble)
                .reduce((r1, r2) -> r1 / r2)
                .orElse(0);
    }

    /**
     * Multiplies the two parts and rounds to megapixels, e.g. "1920x1080" gives 2,073,600 /
     * 1,000,000, which rounds to 2.
     */
    private int getMegaPixelsByString(String pixels) {
        return Arrays.stream(pixels.split("x"))
                .mapToInt(Integer::parseInt)
                .reduce((p1, p2) -> Math.round((p1 * p2) / (float) MEGA))
                .orElse(0);
    }
}

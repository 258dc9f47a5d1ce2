/*
 * Builds and runs the settings screen for one camera shortcut widget, keeping the choices in a
 * SharedPreferences file named after the widget id. On creation it inflates the preference XML and
 * fills option lists from per-product config factories for the stored mode and lens. It then
 * restores the stored values into the widgets, shows only those mode-dependent settings that
 * CameraMode.getSettingsList returns, and applies rules between settings, such as a non-default
 * quality locking the aspect ratio. A user change updates the summary at once and writes the
 * choice, mostly on a background thread, then either calls CameraWidgetManager.onConfigChanged
 * directly or posts a click code to mUIHandler, whose updateFragmentPage reruns the visibility and
 * rule passes, plus a full reset for mode and lens. The preference fields, mListPreferences and
 * mListSettings are shared by all these passes, so initUnitPreference must bind them before any
 * other pass runs.
 */
package com.taltato.common.shortcutwidget.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.taltato.common.R;
import com.taltato.common.shortcutwidget.CameraWidgetManager;
import com.taltato.common.shortcutwidget.config.CameraConfig;
import com.taltato.common.shortcutwidget.config.CameraMode;
import com.taltato.common.shortcutwidget.config.ZoomConfigStrategy;
import com.taltato.common.shortcutwidget.config.evconfig.EVConfigFactory;
import com.taltato.common.shortcutwidget.config.flashconfig.FlashConfigFactory;
import com.taltato.common.shortcutwidget.config.resFPSconfig.ResFPSConfigFactory;
import com.taltato.common.shortcutwidget.config.zoomconfig.ZoomConfigFactory;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.viewmodel.CameraViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as the change listener for the preferences returned by getListPreferences plus mode and
 * lens, as the touch listener of the settings list, and as the dialog hook that gives the label
 * preference its own dialog. Most settings use a base key, which is also the preference key in the
 * XML screen, and two storage keys in the widget file: the base key with an _ENTRY suffix holds
 * the shown label, and the base key with a _VALUE suffix holds the option value.
 */
public class CameraConfigFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener,
        View.OnTouchListener,
        PreferenceManager.OnDisplayPreferenceDialogListener {
    private static String TAG = "CameraConfigFragment";

    /**
     * Prefix of the per-widget preferences file. Widget id 7 opens "camera_short_widget_7", and a
     * missing id opens "camera_short_widget_-1". Every other key below is looked up inside that
     * file, so two widgets never share stored settings.
     */
    public static String KEY_CAMERA_WIDGET = "camera_short_widget";
    /**
     * Key of the mode list preference. The stored choice is split three ways: _ENTRY holds the
     * shown label, _ENTRY_INDEX holds its position in the entry list as a decimal string, used to
     * rebuild the summary, and _VALUE holds the option value that CameraMode.getSettingsList and
     * the config factories receive.
     */
    public static String KEY_CAMERA_MODE = "camera_mode_name";
    public static String KEY_CAMERA_MODE_ENTRY = "camera_mode_name_entry";
    public static String KEY_CAMERA_MODE_ENTRY_INDEX = "camera_mode_name_entry_index";
    public static String KEY_CAMERA_MODE_VALUE = "camera_mode_name_value";
    public static String KEY_CAMERA_MODE_COVER_URI = "camera_cover_uri";
    /**
     * Serves both as the preference key and as the storage key that holds the label text itself,
     * with no _ENTRY/_VALUE split.
     */
    public static String KEY_CAMERA_MODE_LABEL = "camera_label";
    /**
     * The lens list is filled by addLensPreferenceData with value "1" under the front label and
     * "2" under the rear label. The rest of the class compares the stored value with
     * CameraConfig.CAMERA_LENS_FRONT and CAMERA_LENS_BACK.
     */
    public static String KEY_CAMERA_MODE_LENS = "camera_mode_lens";
    public static String KEY_CAMERA_MODE_LENS_ENTRY = "camera_mode_lens_entry";
    public static String KEY_CAMERA_MODE_LENS_ENTRY_INDEX = "camera_mode_lens_entry_index";
    public static String KEY_CAMERA_MODE_LENS_VALUE = "camera_mode_lens_value";
    /**
     * One zoom preference serves both lenses, but the choice is stored in two pairs, front and
     * back, and onPreferenceChange picks the pair from the stored lens value. Changing the focal
     * length on one lens therefore leaves the other lens's stored pair as it was.
     */
    public static String KEY_CAMERA_MODE_ZOOM = "camera_mode_zoom";
    public static String KEY_CAMERA_MODE_BACK_ZOOM_VALUE = "camera_mode_back_zoom_value";
    public static String KEY_CAMERA_MODE_FRONT_ZOOM_VALUE = "camera_mode_front_zoom_value";
    public static String KEY_CAMERA_MODE_BACK_ZOOM_ENTRY = "camera_mode_back_zoom_entry";
    public static String KEY_CAMERA_MODE_FRONT_ZOOM_ENTRY = "camera_mode_front_zoom_entry";
    /**
     * EV values are the positions "0".."n-1" in the product's EV list, and the middle position is
     * the default.
     */
    public static String KEY_CAMERA_MODE_EV = "camera_mode_ev";
    public static String KEY_CAMERA_MODE_EV_ENTRY = "camera_mode_ev_entry";
    public static String KEY_CAMERA_MODE_EV_VALUE = "camera_mode_ev_value";
    public static String KEY_CAMERA_MODE_QUALITY = "camera_mode_quality";
    /**
     * These storage strings are read back from widget files already on the device, so editing one
     * makes any value stored under the old string unreachable.
     */
    public static String KEY_CAMERA_MODE_QUALITY_ENTRY = "camera_mode_qulity_entry";
    public static String KEY_CAMERA_MODE_QUALITY_VALUE = "camera_mode_qulity_value";
    public static String KEY_CAMERA_MODE_SPEED = "camera_speed";
    public static String KEY_CAMERA_MODE_SPEED_ENTRY = "camera_speed_entry";
    public static String KEY_CAMERA_MODE_SPEED_VALUE = "camera_speed_value";
    /**
     * The regular and the slow-motion resolution/FPS preferences both read and write the same
     * _ENTRY/_VALUE keys, and only their preference keys differ. A widget therefore holds a single
     * stored resolution choice, whichever list set it.
     */
    public static String KEY_CAMERA_MODE_RESOLUTION_FPS="camera_mode_res_fps";
    public static String KEY_CAMERA_MODE_RESOLUTION_FPS_ENTRY="camera_mode_resol_fps_entry";
    public static String KEY_CAMERA_MODE_RESOLUTION_FPS_VALUE="camera_mode_resol_fps_value";
    public static String KEY_CAMERA_SLOW_MODE_RESOLUTION_FPS="camera_slow_mode_res_fps";
    public static String KEY_CAMERA_MODE_FLASH = "camera_flash";
    public static String KEY_CAMERA_MODE_FLASH_ENTRY = "camera_flash_entry";
    public static String KEY_CAMERA_MODE_FLASH_VALUE="camera_flash_value";
    public static String KEY_CAMERA_MODE_FILTER = "camera_filter";
    public static String KEY_CAMERA_MODE_FILTER_ENTRY = "camera_filter_entry";
    public static String KEY_CAMERA_MODE_FILTER_VALUE = "camera_filter_value";
    public static String KEY_CAMERA_MODE_BOKEH = "camera_bokeh";
    public static String KEY_CAMERA_MODE_BOKEH_ENTRY = "camera_bokeh_entry";
    public static String KEY_CAMERA_MODE_BOKEH_VALUE = "camera_bokeh_value";
    public static String KEY_CAMERA_MODE_RETOUCHING = "camera_retouching";
    public static String KEY_CAMERA_MODE_RETOUCHING_ENTRY = "camera_retouching_entry";
    public static String KEY_CAMERA_MODE_RETOUCHING_VALUE = "camera_retouching_value";
    public static String KEY_CAMERA_MODE_TIMER = "camera_timer";
    public static String KEY_CAMERA_MODE_TIMER_ENTRY = "camera_timer_entry";
    public static String KEY_CAMERA_MODE_TIMER_VALUE = "camera_timer_value";
    public static String KEY_CAMERA_MODE_RATIO = "camera_ratio";
    public static String KEY_CAMERA_MODE_RATIO_ENTRY = "camera_ratio_entry";
    public static String KEY_CAMERA_MODE_RATIO_VALUE = "camera_ratio_value";
    /**
     * Switch settings are stored as booleans under their _VALUE keys. The switch handlers in this
     * class do not write the matching _ENTRY keys.
     */
    public static String KEY_CAMERA_MODE_MOTION_PHOTO = "camera_motion_photo";
    public static String KEY_CAMERA_MODE_MOTION_PHOTO_ENTRY = "camera_motion_photo_entry";
    public static String KEY_CAMERA_MODE_MOTION_PHOTO_VALUE = "camera_motion_photo_value";
    public static String KEY_CAMERA_MODE_RAW = "camera_raw";
    public static String KEY_CAMERA_MODE_RAW_ENTRY = "camera_raw_entry";
    public static String KEY_CAMERA_MODE_RAW_VALUE = "camera_raw_value";
    public static String KEY_CAMERA_MODE_ACTION_MODE = "camera_action_mode";
    public static String KEY_CAMERA_MODE_ACTION_MODE_ENTRY = "camera_action_mode_entry";
    public static String KEY_CAMERA_MODE_ACTION_MODE_VALUE = "camera_action_mode_value";
    public static String KEY_CAMERA_MODE_WATERMARK="camera_watermark";
    public static String KEY_CAMERA_MODE_WATERMARK_ENTRY = "camera_watermark_entry";
    public static String KEY_CAMERA_MODE_WATERMARK_VALUE = "camera_watermark_value";
    /**
     * Photo HDR uses the values "0", "1" and "2", and addHDRPreferenceData offers "1" only when
     * ProductConfig.isSupportForceHdr is set.
     */
    public static String KEY_CAMERA_HDR_PHOTO = "camera_mode_hdr_photo";
    public static String KEY_CAMERA_HDR_PHOTO_VALUE = "camera_hdr_photo_value";
    public static String KEY_CAMERA_HDR_PHOTO_ENTRY="camera_hdr_photo_entry";
    public static String KEY_CAMERA_HDR_VIDEO ="camera_mode_hdr_video";
    public static String KEY_CAMERA_HDR_VIDEO_VALUE="camera_hdr_video_value";
    public static String KEY_CAMERA_HDR_VIDEO_ENTRY="camera_hdr_video_entry";
    /**
     * The color mode value is a position, used to index both
     * R.array.pref_camera_color_mode_entries and the preference's own entries.
     */
    public static String KEY_CAMERA_COLOR_MODE="camera_mode_color_mode";
    public static String KEY_CAMERA_COLOR_MODE_VALUE="camera_mode_color_mode_value";
    public static String KEY_CAMERA_COLOR_MODE_ENTRY="camera_mode_color_mode_entry";

    /**
     * These handles are looked up by key in initUnitPreference and getListPreferences and stay
     * null until onCreatePreferences has run. Later passes dereference them without null checks,
     * so nothing that uses them may run before that first build.
     */
    private PreferenceScreen preferenceScreen = null;
    private ListPreference photohdrListPreference = null;
    private ListPreference videohdrListPreference = null;
    private SwitchPreference motionPhotoListPreference = null;
    private ListPreference ratioListPreference = null;
    private ListPreference qualityListPreference = null;

    private SwitchPreference actionModeListPreference = null;
    private ListPreference flashListPreference = null;
    private ListPreference timerListPreference = null;
    private ListPreference filterPreference = null;
    private ListPreference retouchingPreference = null;
    private ListPreference bokehPreference = null;
    private ListPreference speedListPreference = null;
    private SwitchPreference rawListPreference = null;
    private SwitchPreference watermarkListPreference = null;
    private ListPreference resFpsListPreference = null;
    private ListPreference resSlowFpsListPreference = null;
    private ListPreference evListPreference = null;
    private ListPreference lensListPreference = null;
    private ListPreference zoomListPreference = null;
    private ListPreference colorModeListPreference = null;

    /**
     * Holds the 19 mode-dependent preferences in the order getListPreferences builds them, and the
     * visibility pass walks that order. Label, mode and lens are not in this list, so the
     * visibility pass never changes their visibility or enabled state.
     */
    private List<Preference> mListPreferences = null;
    /**
     * Holds the keys of the settings allowed for the stored mode and lens, as returned by
     * CameraMode.getSettingsList. A preference in mListPreferences is shown and enabled only while
     * its key is in this list.
     */
    private List<String> mListSettings = null;

    /**
     * Per-widget store opened in onCreatePreferences. Every pass reads the current mode, lens and
     * choices from here, so a change counts as current for those passes only once it has been
     * written to this store.
     */
    private SharedPreferences mCameraWidgetData;
    /**
     * Used when the arguments carry no widget_id. The fragment still runs in that case and opens
     * the file for id -1.
     */
    private static int INVALID_WIDGET_ID = -1;
    private static final int PICK_PHOTO_REQUEST_CODE = 11;
    /**
     * Set from the widget_id argument in both onCreatePreferences and onCreate. The reason is
     * explained at onCreate.
     */
    private int mWidgetId = 0;
    /**
     * Holds the product name, read once when the class loads. It is passed to the flash,
     * resolution/FPS, zoom and EV config factories, which each return the strategy for that
     * product.
     */
    private static final String projectName = ProductConfig.getProductName();
    /**
     * View model scoped to the activity. This fragment pushes the label, the mode position and the
     * focal-length text into it.
     */
    private CameraViewModel mViewModel;

    /**
     * Click codes are sent as msg.obj to mUIHandler and dispatched by updateFragmentPage. Mode and
     * lens codes trigger a full reset. The quality, raw, HDR, action-mode and motion-photo codes
     * rerun visibility and rules. The label, cover, zoom and EV codes lead to no work there.
     */
    private static final int KEY_CAMERA_MODE_LABEL_CLICK = 100;
    private static final int KEY_CAMERA_MODE_COVER_CLICK = 101;
    private static final int KEY_CAMERA_MODE_LENS_CLICK = 102;
    private static final int KEY_CAMERA_MODE_EV_CLICK = 103;
    private static final int KEY_CAMERA_MODE_ZOOM_CLICK = 104;
    private static final int KEY_CAMERA_MODE_CLICK = 105;
    private static final int KEY_CAMERA_MODE_QUALITY_CLICK = 106;
    private static final int KEY_CAMERA_MODE_RAW_CLICK = 107;
    private static final int KEY_CAMERA_MODE_HDR_VIDEO_CLICK = 108;
    private static final int KEY_CAMERA_MODE_ACTION_MODE_CLICK = 109;
    private static final int KEY_CAMERA_MODE_MOTION_PHOTO_CLICK = 110;
    private static final int KEY_CAMERA_MODE_HDR_PHOTO_CLICK = 111;

    /**
     * This is the only msg.what that handleMessage acts on; any other value falls through the
     * switch untouched.
     */
    private static final int MESSAGE_CAMERA_SETTINGS_CHANGE = 0;

    /**
     * Background tasks post here so that updateFragmentPage runs on the thread that created the
     * fragment. msg.obj carries one of the click codes as a boxed int. A message that arrives
     * after the fragment has left its activity is dropped.
     */
    private Handler mUIHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MESSAGE_CAMERA_SETTINGS_CHANGE:
                    if (msg != null && msg.obj != null && isAdded()) {
                        // The cast unboxes the Integer click code put in msg.obj by
                        // onPreferenceChange. An obj of any other type would throw
                        // ClassCastException here.
                        updateFragmentPage((int) msg.obj);
                    }
                    break;
            }
            // Returning false lets Handler go on to its own handleMessage. That call does nothing,
            // because this Handler is not subclassed.
            return false;
        }
    });

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.e(TAG, "onCreate is running");
        mWidgetId = getArguments().getInt("widget_id", INVALID_WIDGET_ID);
        LogUtil.e(TAG, "onCreate is running  mWidgetId = "+mWidgetId);
        // ViewModelProviders.of(getActivity()) scopes the model to the activity, so this fragment
        // and its host share one CameraViewModel instance.
        mViewModel = ViewModelProviders.of(getActivity()).get(CameraViewModel.class);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.camera_shortcut_preferences, rootKey);
        mWidgetId = getArguments().getInt("widget_id", INVALID_WIDGET_ID);
        mCameraWidgetData = getContext().getSharedPreferences(KEY_CAMERA_WIDGET + "_" + mWidgetId, Context.MODE_PRIVATE);
        initUnitPreference();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final RecyclerView mRecyclerView = getListView();
        mRecyclerView.setOnTouchListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDisplayPreferenceDialog(@NonNull final Preference preference) {
        DialogFragment f = null;
        if (preference instanceof LabelEditTextPreference) {
            f = DialogPrefFragCompat.newInstance(preference.getKey(), mWidgetId);
            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), null);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Maps a resource id to cover text by comparing it with 0 and nothing else. 0 gives the
     * default cover text and any other id gives the changed text; the id itself is never resolved.
     */
    private String getStringFromR(int resourceId) {
        String result = "";
        if (resourceId == 0) {
            result = getString(R.string.camera_cover_entry_default);
        } else {
            result = getString(R.string.camera_cover_entry_changed);
        }
        return result;
    }

    /**
     * Walks mListPreferences in order. A key found in mListSettings is enabled, shown and refilled
     * from storage; any other key is disabled and hidden. Refilling first rebuilds the option
     * lists whose choices depend on mode or lens (flash, EV, resolution/FPS, filter, photo HDR),
     * then restores the stored choice. For flash, EV and resolution/FPS, it also checks that
     * choice against the new options and falls back to the default when the choice is gone. The
     * only caller, getSettingslistFromModeAndCameraID, sets mListSettings first.
     */
    private void setVisibleFromModeAndCameraID(String mode, String lens) {
        ListIterator<Preference> listIterator = mListPreferences.listIterator();

        for (; listIterator.hasNext(); ) {
            Preference preference = listIterator.next();
            if (mListSettings.contains(preference.getKey())) {
                preference.setEnabled(true);
                preference.setVisible(true);
                LogUtil.d(TAG, "initUnitPreference preference.getKey()  = " + preference.getKey() + "  is visiable  !!");
                if (preference instanceof ListPreference) {
                    if (preference.getKey().equals(KEY_CAMERA_MODE_FLASH)) {
                        // Flash options depend on mode and lens, so the list is rebuilt first. A
                        // stored value still in the new list takes its label from the list; any
                        // other value falls back to the default. The label from getFlashEntry
                        // reaches only the log, because both branches replace it.
                        addFlashPreferenceData(flashListPreference);
                        String flashWidgetDataValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_FLASH_VALUE, getString(R.string.camera_flash_light_default));
                        String flashWidgetDataEntry = getFlashEntry(flashWidgetDataValue,lens);
                        LogUtil.d(TAG, "addFlashPreferenceData  flashWidgetDataEntry = " + flashWidgetDataEntry + "  flashWidgetDataValue = " + flashWidgetDataValue);
                        int entryIndex = flashListPreference.findIndexOfValue(flashWidgetDataValue);
                        if (entryIndex != -1) {
                            flashWidgetDataEntry = (String) flashListPreference.getEntries()[entryIndex];
                            flashListPreference.setValue(flashWidgetDataValue);
                            flashListPreference.setSummary(flashWidgetDataEntry);
                        } else {
                            LogUtil.i(TAG, "addFlashPreferenceData ,Invalid index , it is reset to the default value");
                            flashWidgetDataValue =getString(R.string.camera_flash_light_default);
                            flashWidgetDataEntry = getString(R.string.camera_flash_light_summary);
                            flashListPreference.setValue(flashWidgetDataValue);
                            flashListPreference.setSummary(flashWidgetDataEntry);
                        }
                        // Both branches end by writing value and label back, so the file matches
                        // the widget even after a fallback. Each commit() blocks until the file is
                        // written.
                        mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_FLASH_VALUE, flashWidgetDataValue).commit();
                        mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_FLASH_ENTRY, flashWidgetDataEntry).commit();
                    } else if (preference.getKey().equals(KEY_CAMERA_MODE_EV)){
                        addEVPreferenceData(evListPreference);
                        String evWidgetDataEntry = mCameraWidgetData.getString(KEY_CAMERA_MODE_EV_ENTRY, getString(R.string.camera_mode_ev_entry_default));
                        // The default EV is the middle position: 9 options give "4" and 10 options
                        // give "5".
                        String evWidgetDataValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_EV_VALUE, String.valueOf(evListPreference.getEntries().length/2));
                        LogUtil.d(TAG, "addEVPreferenceData  evEntry = " + evWidgetDataEntry + "  evValue = " + evWidgetDataValue);
                        int  entryIndex = evListPreference.findIndexOfValue(evWidgetDataValue);
                        if (entryIndex != -1) {
                            // EV values equal their own positions ("0".."n-1"), so
                            // String.valueOf(entryIndex) is the same string as the stored value.
                            // The check rewrites the value when the stored label differs from the
                            // option at that position. The summary keeps the stored label.
                            if(!evWidgetDataEntry.equalsIgnoreCase((String) evListPreference.getEntries()[entryIndex])) {
                                LogUtil.d(TAG, "new evListPreference not match,need update evWidgetDataValue");
                                evWidgetDataValue = String.valueOf(entryIndex);
                                mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_EV_VALUE, evWidgetDataValue).commit();
                            }
                            evListPreference.setValue(String.valueOf(entryIndex));
                            evListPreference.setSummary(evWidgetDataEntry);
                        }else {
                            LogUtil.i(TAG, "evListPreference Invalid index , it is reset to the default value");
                            evWidgetDataValue = String.valueOf(evListPreference.getEntries().length / 2);
                            evWidgetDataEntry = getString(R.string.camera_mode_ev_entry_default);
                            evListPreference.setValue(evWidgetDataValue);
                            evListPreference.setSummary(evWidgetDataEntry);
                            mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_EV_VALUE, evWidgetDataValue).commit();
                            mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_EV_ENTRY, evWidgetDataEntry).commit();
                        }
                    } else if (preference.getKey().equals(KEY_CAMERA_MODE_RESOLUTION_FPS)) {
                        addResFPSPreferenceData(resFpsListPreference);
                        String resFpsWidgetDataValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_RESOLUTION_FPS_VALUE, getString(R.string.camera_video_size_fps_default_value));
                        String resFpsWidgetDataEntry;
                        // The default label depends on the mode: timelapse, slow motion, or any
                        // other mode. The default value string is the same for all modes.
                        if (mode.equals(CameraConfig.CAMERA_SUBMODE_TIMELAPSE)) {
                            resFpsWidgetDataEntry = mCameraWidgetData.getString(KEY_CAMERA_MODE_RESOLUTION_FPS_ENTRY, getString(R.string.camera_video_size_fps_timelapse_default_entry));
                        } else if (mode.equals(CameraConfig.CAMERA_SUBMODE_SLOW_MOTION)) {
                            resFpsWidgetDataEntry = mCameraWidgetData.getString(KEY_CAMERA_MODE_RESOLUTION_FPS_ENTRY, getString(R.string.camera_slow_size_fps_default_entry));
                        } else {
                            resFpsWidgetDataEntry = mCameraWidgetData.getString(KEY_CAMERA_MODE_RESOLUTION_FPS_ENTRY, getString(R.string.camera_video_size_fps_default_entry));
                        }
                        LogUtil.d(TAG, "addResFPSPreferenceData  resFpsWidgetDataEntry = " + resFpsWidgetDataEntry + "  resFpsWidgetDataValue = " + resFpsWidgetDataValue);
                        int entryIndex = resFpsListPreference.findIndexOfValue(resFpsWidgetDataValue);
                        // A stored choice is kept only when its value is in the rebuilt list and
                        // its stored label matches that option's label, ignoring case. So a value
                        // that now stands for a different resolution fails the label test and is
                        // reset to the default.
                        if (entryIndex != -1 && resFpsWidgetDataEntry.equalsIgnoreCase((String) resFpsListPreference.getEntries()[entryIndex])) {
                            resFpsListPreference.setValue(resFpsWidgetDataValue);
                            resFpsListPreference.setSummary(resFpsWidgetDataEntry);
                        } else {
                            LogUtil.i(TAG, "resFpsListPreference ,Invalid index or entry does not match, it is reset to the default value");
                            resFpsWidgetDataValue = getString(R.string.camera_video_size_fps_default_value);
                            if (mode.equals(CameraConfig.CAMERA_SUBMODE_TIMELAPSE)) {
                                resFpsWidgetDataEntry = getString(R.string.camera_video_size_fps_timelapse_default_entry);
                            } else if (mode.equals(CameraConfig.CAMERA_SUBMODE_SLOW_MOTION)) {
                                // In slow motion, the reset still takes the stored label when one
                                // exists and uses the slow-motion default label only when none is
                                // stored.
                                resFpsWidgetDataEntry = mCameraWidgetData.getString(KEY_CAMERA_MODE_RESOLUTION_FPS_ENTRY, getString(R.string.camera_slow_size_fps_default_entry));
                            } else {
                                resFpsWidgetDataEntry = getString(R.string.camera_video_size_fps_default_entry);
                            }
                            resFpsListPreference.setValue(resFpsWidgetDataValue);
                            resFpsListPreference.setSummary(resFpsWidgetDataEntry);
                            mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_RESOLUTION_FPS_VALUE, resFpsWidgetDataValue).commit();
                            mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_RESOLUTION_FPS_ENTRY, resFpsWidgetDataEntry).commit();
                        }
                    } else if(preference.getKey().equals(KEY_CAMERA_SLOW_MODE_RESOLUTION_FPS)) {
                        // Slow motion has its own preference, but it reads the shared
                        // resolution/FPS keys, with the slow-motion label as default.
                        addResSlowFPSPreferenceData(resSlowFpsListPreference);
                        String widgetSlowFpsEntry = mCameraWidgetData.getString(KEY_CAMERA_MODE_RESOLUTION_FPS_ENTRY, getString(R.string.camera_slow_size_fps_default_entry));
                        String widgetSlowFpsValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_RESOLUTION_FPS_VALUE, getString(R.string.camera_video_size_fps_default_value));
                        LogUtil.d(TAG, "addResSlowFPSPreferenceData  widgetSlowFpsEntry = " + widgetSlowFpsEntry + "  widgetSlowFpsValue = " + widgetSlowFpsValue);
                        int entryIndex = resSlowFpsListPreference.findIndexOfValue(widgetSlowFpsValue);
                        if (entryIndex != -1 && widgetSlowFpsEntry.equalsIgnoreCase((String) resSlowFpsListPreference.getEntries()[entryIndex])) {
                            resSlowFpsListPreference.setValue(widgetSlowFpsValue);
                            resSlowFpsListPreference.setSummary(widgetSlowFpsEntry);
                        } else {
                            LogUtil.i(TAG, "addResSlowFPSPreferenceData ,Invalid index or entry does not match, it is reset to the default value");
                            widgetSlowFpsValue = getString(R.string.camera_video_size_fps_default_value);
                            widgetSlowFpsEntry = getString(R.string.camera_slow_size_fps_default_entry);
                            resSlowFpsListPreference.setValue(widgetSlowFpsValue);
                            resSlowFpsListPreference.setSummary(widgetSlowFpsEntry);
                            mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_RESOLUTION_FPS_VALUE,  widgetSlowFpsValue).commit();
                            mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_RESOLUTION_FPS_ENTRY, widgetSlowFpsEntry).commit();
                        }
                    } else if (preference.getKey().equals(KEY_CAMERA_MODE_RATIO)) {
                        // Ratio, quality and speed show the stored value and label as they are,
                        // without checking them against the current options.
                        String ratioWidgetDataValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_RATIO_VALUE, getString(R.string.camera_picture_ratio_default));
                        String ratioWidgetDataEntry = mCameraWidgetData.getString(KEY_CAMERA_MODE_RATIO_ENTRY, getString(R.string.camera_picture_ratio_default_entry));
                        if (ratioWidgetDataValue != null) {
                            ratioListPreference.setValue(ratioWidgetDataValue);
                            ratioListPreference.setSummary(ratioWidgetDataEntry);
                        }
                    } else if (preference.getKey().equals(KEY_CAMERA_MODE_QUALITY)) {
                        String qualityWidgetDataEntry = mCameraWidgetData.getString(KEY_CAMERA_MODE_QUALITY_ENTRY, getString(R.string.camera_quality_entry_default));
                        String qualityWidgetDataValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_QUALITY_VALUE, getString(R.string.camera_quality_value_default));
                        if (qualityWidgetDataValue != null) {
                            qualityListPreference.setValue(qualityWidgetDataValue);
                            qualityListPreference.setSummary(qualityWidgetDataEntry);
                        }
                    } else if (preference.getKey().equals(KEY_CAMERA_MODE_TIMER)) {
                        String timerWidgetDataEntry = mCameraWidgetData.getString(KEY_CAMERA_MODE_TIMER_ENTRY, getString(R.string.camera_timer_summary));
                        String timerWidgetDataValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_TIMER_VALUE, getString(R.string.camera_timer_default));
                        if (timerWidgetDataValue != null) {
                            timerListPreference.setValue(timerWidgetDataValue);
                            // The timer summary uses the stored value as a position in the
                            // entries, so "2" shows the third entry. A non-numeric value throws
                            // NumberFormatException, and a value past the end throws
                            // ArrayIndexOutOfBoundsException.
                            timerListPreference.setSummary(timerListPreference.getEntries()[Integer.valueOf(timerWidgetDataValue).intValue()]);
                        }
                    } else if (preference.getKey().equals(KEY_CAMERA_MODE_FILTER)) {
                        // The filter options are rebuilt first, so the eight uppercase labels
                        // exist before the stored value "0".."7" is used as a position for the
                        // summary.
                        addFilterPreferenceData(filterPreference);
                        String filterWidgetDataEntry = mCameraWidgetData.getString(KEY_CAMERA_MODE_FILTER_ENTRY, getString(R.string.camera_filter_summary));
                        String filterWidgetDataValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_FILTER_VALUE, getString(R.string.camera_filter_default));
                        if (filterWidgetDataValue != null) {
                            filterPreference.setValue(filterWidgetDataValue);
                            filterPreference.setSummary(filterPreference.getEntries()[Integer.valueOf(filterWidgetDataValue).intValue()]);
                        }
                    } else if (preference.getKey().equals(KEY_CAMERA_MODE_RETOUCHING)) {
                        // Retouching options come from the XML screen. As with timer and filter,
                        // its stored value is used as a position for the summary.
                        String retouchingWidgetDataEntry = mCameraWidgetData.getString(KEY_CAMERA_MODE_RETOUCHING_ENTRY, getString(R.string.camera_retouching_summary));
                        String retouchingWidgetDataValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_RETOUCHING_VALUE, getString(R.string.camera_retouching_default));
                        if (retouchingWidgetDataValue != null) {
                            retouchingPreference.setValue(retouchingWidgetDataValue);
                            retouchingPreference.setSummary(retouchingPreference.getEntries()[Integer.valueOf(retouchingWidgetDataValue).intValue()]);
                        }
                    } else if (preference.getKey().equals(KEY_CAMERA_MODE_BOKEH)) {
                        String bokehWidgetDataValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_BOKEH_VALUE, getString(R.string.camera_bokeh_default));
                        // Bokeh shows a label derived from the stored value by getBokehEntry, so
                        // the stored bokeh label is not read here.
                        String bokehWidgetDataEntry = getBokehEntry(bokehWidgetDataValue);
                        if (bokehWidgetDataValue != null) {
                            bokehPreference.setValue(bokehWidgetDataValue);
                            bokehPreference.setSummary(bokehWidgetDataEntry);
                        }
                    } else if (preference.getKey().equals(KEY_CAMERA_MODE_SPEED)) {
                        String speedWidgetDataEntry = mCameraWidgetData.getString(KEY_CAMERA_MODE_SPEED_ENTRY, getString(R.string.camera_speed_summary));
                        String speedWidgetDataValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_SPEED_VALUE, getString(R.string.camera_speed_default));
                        if (speedWidgetDataValue != null) {
                            speedListPreference.setValue(speedWidgetDataValue);
                            speedListPreference.setSummary(speedWidgetDataEntry);
                        }
                    } else if (preference.getKey().equals(KEY_CAMERA_HDR_PHOTO)) {
                        // Photo HDR options are rebuilt for the current force-HDR setting. Without
                        // force HDR the value "1" has no option, so the widget shows the default
                        // instead. The stored value is left unchanged.
                        addHDRPreferenceData(photohdrListPreference);
                        // The summary is looked up by value in the full resource array, not in the
                        // preference's entries. Without force HDR the preference has only two
                        // entries, for "0" and "2", so position 2 would be past their end.
                        final String[] hdrPhotoEntries = this.getResources().getStringArray(R.array.camera_mode_photo_hdr_entries);
                        String hdrValue = mCameraWidgetData.getString(KEY_CAMERA_HDR_PHOTO_VALUE, getString(R.string.camera_hdr_photo_default));
                        String hdrEntry = mCameraWidgetData.getString(KEY_CAMERA_HDR_PHOTO_ENTRY, getString(R.string.camera_hdr_photo_default_summary));
                        if(!ProductConfig.isSupportForceHdr && hdrValue.equals("1")){
                            photohdrListPreference.setValue(getString(R.string.camera_hdr_photo_default));
                            photohdrListPreference.setSummary(getString(R.string.camera_hdr_photo_default_summary));
                        }else {
                            if (hdrValue != null) {
                                photohdrListPreference.setValue(hdrValue);
                                photohdrListPreference.setSummary(hdrPhotoEntries[Integer.valueOf(hdrValue).intValue()]);
                            }
                        }
                    } else if (preference.getKey().equals(KEY_CAMERA_HDR_VIDEO)) {
                        String videoHdrWidgetDataValue = mCameraWidgetData.getString(KEY_CAMERA_HDR_VIDEO_VALUE, getString(R.string.camera_hdr_video_default));
                        String videoHdrWidgetDataEntry = mCameraWidgetData.getString(KEY_CAMERA_HDR_VIDEO_ENTRY, getString(R.string.camera_hdr_video_default_summary));
                        if (videoHdrWidgetDataValue != null) {
                            videohdrListPreference.setValue(videoHdrWidgetDataValue);
                            // The video HDR summary uses the stored value as a position in the
                            // preference's entries from the XML screen.
                            videohdrListPreference.setSummary(videohdrListPreference.getEntries()[Integer.valueOf(videoHdrWidgetDataValue)]);
                        }
                    }else if (KEY_CAMERA_COLOR_MODE.equals(preference.getKey())){
                        // The color mode summary comes from the resource array, using the value as
                        // a position. The value and the stored label are then written back
                        // unchanged.
                        final String[] colorModeEntries = this.getResources().getStringArray(R.array.pref_camera_color_mode_entries);
                        String colorModeValue = mCameraWidgetData.getString(KEY_CAMERA_COLOR_MODE_VALUE, this.getString(R.string.pref_camera_color_mode_default));
                        String colorModeEntry = mCameraWidgetData.getString(KEY_CAMERA_COLOR_MODE_ENTRY, getString(R.string.color_mode_standard_title));
                        colorModeListPreference.setValue(colorModeValue);
                        colorModeListPreference.setSummary(colorModeEntries[Integer.valueOf(colorModeValue).intValue()]);
                        mCameraWidgetData.edit().putString(KEY_CAMERA_COLOR_MODE_VALUE, colorModeValue).commit();
                        mCameraWidgetData.edit().putString(KEY_CAMERA_COLOR_MODE_ENTRY, colorModeEntry).commit();
                    }
                } else if (preference instanceof SwitchPreference) {
                    // Switches read their booleans with false as the default; no option list is
                    // rebuilt for them.
                    if (preference.getKey().equals(KEY_CAMERA_MODE_MOTION_PHOTO)) {
                        boolean motionPhotoWidgetDataValue = mCameraWidgetData.getBoolean(KEY_CAMERA_MODE_MOTION_PHOTO_VALUE, false);
                        motionPhotoListPreference.setChecked(motionPhotoWidgetDataValue);
                    } else if (preference.getKey().equals(KEY_CAMERA_MODE_ACTION_MODE)) {
                        boolean actionModeWidgetDataValue = mCameraWidgetData.getBoolean(KEY_CAMERA_MODE_ACTION_MODE_VALUE, false);
                        actionModeListPreference.setChecked(actionModeWidgetDataValue);
                    } else if (preference.getKey().equals(KEY_CAMERA_MODE_RAW)) {
                        boolean rawWidgetDataValue = mCameraWidgetData.getBoolean(KEY_CAMERA_MODE_RAW_VALUE, false);
                        rawListPreference.setChecked(rawWidgetDataValue);
                    } else if (preference.getKey().equals(KEY_CAMERA_MODE_WATERMARK)){
                        boolean watermarkWidgetDataValue = mCameraWidgetData.getBoolean(KEY_CAMERA_MODE_WATERMARK_VALUE, false);
                        watermarkListPreference.setChecked(watermarkWidgetDataValue);
                    }
                }
            } else {
                // Hidden settings are also disabled. Their stored values stay in the file and are
                // restored if a later mode or lens makes the setting visible again.
                preference.setEnabled(false);
                preference.setVisible(false);
            }
        }
    }

    /**
     * Reads mode and lens from the file, falling back to the photo mode and the default lens,
     * fetches the allowed settings and applies them. mListPreferences must already be filled by
     * getListPreferences, or the visibility pass dereferences null.
     */
    private void getSettingslistFromModeAndCameraID() {
        String modeValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_VALUE, getString(R.string.camera_mode_photo_value_default));
        String lensValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_LENS_VALUE, getString(R.string.camera_mode_lens_value_default));
        LogUtil.d(TAG, "getSettingslistFromModeAndCameraID  listPreferences  mode = " + modeValue + " lens = "+ lensValue);
        mListSettings = CameraMode.getSettingsList(modeValue, lensValue);
        setVisibleFromModeAndCameraID(modeValue, lensValue);
    }

    /**
     * Binds the 19 mode-dependent preferences, builds the EV and flash option lists, registers
     * this fragment as their change listener, and returns them in the order the visibility pass
     * walks. It reassigns the photo HDR, video HDR and color mode fields, which initUnitPreference
     * may already have set. It needs preferenceScreen from initUnitPreference, and a key missing
     * from the XML leaves a null that the listener step dereferences.
     */
    private List<Preference> getListPreferences() {
        LogUtil.d(TAG, "getListPreferences  mWidgetId  = " + mWidgetId);
        List<Preference> listPreferences = new ArrayList<Preference>();
        evListPreference = (ListPreference) preferenceScreen.findPreference(KEY_CAMERA_MODE_EV);
        addEVPreferenceData(evListPreference);
        zoomListPreference = (ListPreference) preferenceScreen.findPreference(KEY_CAMERA_MODE_ZOOM);
        motionPhotoListPreference = (SwitchPreference) preferenceScreen.findPreference(KEY_CAMERA_MODE_MOTION_PHOTO);
        ratioListPreference = (ListPreference) preferenceScreen.findPreference(KEY_CAMERA_MODE_RATIO);
        qualityListPreference = (ListPreference) preferenceScreen.findPreference(KEY_CAMERA_MODE_QUALITY);
        resFpsListPreference = (ListPreference) preferenceScreen.findPreference(KEY_CAMERA_MODE_RESOLUTION_FPS);
        resSlowFpsListPreference = (ListPreference) preferenceScreen.findPreference(KEY_CAMERA_SLOW_MODE_RESOLUTION_FPS);
        actionModeListPreference = (SwitchPreference) preferenceScreen.findPreference(KEY_CAMERA_MODE_ACTION_MODE);
        flashListPreference = (ListPreference) preferenceScreen.findPreference(KEY_CAMERA_MODE_FLASH);
        addFlashPreferenceData(flashListPreference);
        timerListPreference = (ListPreference) preferenceScreen.findPreference(KEY_CAMERA_MODE_TIMER);
        filterPreference = (ListPreference) preferenceScreen.findPreference(KEY_CAMERA_MODE_FILTER);
        retouchingPreference = (ListPreference) preferenceScreen.findPreference(KEY_CAMERA_MODE_RETOUCHING);
        bokehPreference = (ListPreference) preferenceScreen.findPreference(KEY_CAMERA_MODE_BOKEH);
        speedListPreference = (ListPreference) preferenceScreen.findPreference(KEY_CAMERA_MODE_SPEED);
        rawListPreference = (SwitchPreference) preferenceScreen.findPreference(KEY_CAMERA_MODE_RAW);
        watermarkListPreference = (SwitchPreference) preferenceScreen.findPreference(KEY_CAMERA_MODE_WATERMARK);
        photohdrListPreference = (ListPreference) preferenceScreen.findPreference(KEY_CAMERA_HDR_PHOTO);
        videohdrListPreference = (ListPreference) preferenceScreen.findPreference(KEY_CAMERA_HDR_VIDEO);
        colorModeListPreference = (ListPreference) preferenceScreen.findPreference(KEY_CAMERA_COLOR_MODE);

        evListPreference.setOnPreferenceChangeListener(this);
        zoomListPreference.setOnPreferenceChangeListener(this);
        videohdrListPreference.setOnPreferenceChangeListener(this);
        photohdrListPreference.setOnPreferenceChangeListener(this);
        motionPhotoListPreference.setOnPreferenceChangeListener(this);
        ratioListPreference.setOnPreferenceChangeListener(this);
        qualityListPreference.setOnPreferenceChangeListener(this);
        resFpsListPreference.setOnPreferenceChangeListener(this);
        resSlowFpsListPreference.setOnPreferenceChangeListener(this);
        actionModeListPreference.setOnPreferenceChangeListener(this);
        flashListPreference.setOnPreferenceChangeListener(this);
        timerListPreference.setOnPreferenceChangeListener(this);
        filterPreference.setOnPreferenceChangeListener(this);
        retouchingPreference.setOnPreferenceChangeListener(this);
        bokehPreference.setOnPreferenceChangeListener(this);
        speedListPreference.setOnPreferenceChangeListener(this);
        watermarkListPreference.setOnPreferenceChangeListener(this);
        rawListPreference.setOnPreferenceChangeListener(this);
        colorModeListPreference.setOnPreferenceChangeListener(this);

        listPreferences.add(evListPreference);
        listPreferences.add(zoomListPreference);
        listPreferences.add(motionPhotoListPreference);
        listPreferences.add(ratioListPreference);
        listPreferences.add(qualityListPreference);
        listPreferences.add(resFpsListPreference);
        listPreferences.add(resSlowFpsListPreference);
        listPreferences.add(actionModeListPreference);
        listPreferences.add(flashListPreference);
        listPreferences.add(timerListPreference);
        listPreferences.add(filterPreference);
        listPreferences.add(retouchingPreference);
        listPreferences.add(bokehPreference);
        listPreferences.add(speedListPreference);
        listPreferences.add(rawListPreference);
        listPreferences.add(watermarkListPreference);
        listPreferences.add(photohdrListPreference);
        listPreferences.add(videohdrListPreference);
        listPreferences.add(colorModeListPreference);

        LogUtil.d(TAG, "getListPreferences  listPreferences  = " + listPreferences);
        return listPreferences;
    }

    /**
     * Runs once from onCreatePreferences, in this order: photo HDR options, label, mode list,
     * color mode, lens options, listeners for mode and lens, the 19 mode-dependent preferences,
     * the visibility pass and then the rule pass. The visibility pass needs mListPreferences, and
     * the rule pass needs the fields bound by getListPreferences, so neither can move ahead of
     * that step.
     */
    private void initUnitPreference() {
        LogUtil.d(TAG, "initUnitPreference  mWidgetId  = " + mWidgetId);

        preferenceScreen = getPreferenceScreen();

        photohdrListPreference = (ListPreference) preferenceScreen.findPreference(KEY_CAMERA_HDR_PHOTO);
        addHDRPreferenceData(photohdrListPreference);
        videohdrListPreference = (ListPreference) preferenceScreen.findPreference(KEY_CAMERA_HDR_VIDEO);

        LabelEditTextPreference labeleditTextPreference = (LabelEditTextPreference) preferenceScreen.findPreference(KEY_CAMERA_MODE_LABEL);
        String labelEntry = mCameraWidgetData.getString(KEY_CAMERA_MODE_LABEL, getString(R.string.camera_label_default));
        labeleditTextPreference.setSummary(labelEntry.toString());
        labeleditTextPreference.setValue(labelEntry.toString(), mWidgetId);

        ListPreference modeListPreference = (ListPreference) preferenceScreen.findPreference(KEY_CAMERA_MODE);
        String modeEntryIndex = mCameraWidgetData.getString(KEY_CAMERA_MODE_ENTRY_INDEX, "0");
        String modeValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_VALUE, getString(R.string.camera_mode_photo_value_default));
        LogUtil.d(TAG, "modeListPreference get mWidgetId  = " + modeEntryIndex + "    modeValue  = " + modeValue);
        // A stored index of "" skips restoring the summary and value. When no index is stored, "0"
        // selects the first entry.
        if (!modeEntryIndex.isEmpty()) {
            // Removes the entry carrying the macro_mode label together with the value at the same
            // position, so entries and values stay aligned. For example, with the macro label
            // third of five, both arrays drop their third item and keep four pairs.
            // onPreferenceChange later stores positions in this trimmed list.
            if(!ProductConfig.isSupportSuperMacro&&modeListPreference!=null){
                CharSequence[] originalEntries = modeListPreference.getEntries();
                CharSequence[] originalEntryValues = modeListPreference.getEntryValues();
                List<CharSequence> originalEntriesList = new ArrayList<>(Arrays.asList(originalEntries));
                List<CharSequence> originalEntryValuesList = new ArrayList<>(Arrays.asList(originalEntryValues));
                int index = originalEntriesList.indexOf(getString(R.string.macro_mode));
                if (index != -1) {
                    originalEntriesList.remove(index);
                    originalEntryValuesList.remove(index);
                }
                CharSequence[] modifiedEntries = originalEntriesList.toArray(new CharSequence[0]);
                CharSequence[] modifiedEntryValues = originalEntryValuesList.toArray(new CharSequence[0]);
                modeListPreference.setEntries(modifiedEntries);
                modeListPreference.setEntryValues(modifiedEntryValues);
            }
            // The summary comes from the stored index and the value from the stored value; they
            // are set independently. An index past the end of the list, which may have been
            // trimmed, throws.
            modeListPreference.setSummary(modeListPreference.getEntries()[Integer.valueOf(modeEntryIndex).intValue()]);
            modeListPreference.setValue(modeValue);
        }
        // Color mode is restored only on products that support it. Otherwise
        // colorModeListPreference stays null until getListPreferences binds it.
        if(ProductConfig.isSupportColorMode){
            colorModeListPreference = (ListPreference) preferenceScreen.findPreference(KEY_CAMERA_COLOR_MODE);
            String currentColorEntry = mCameraWidgetData.getString(KEY_CAMERA_COLOR_MODE_ENTRY, getString(R.string.color_mode_standard_title));
            String currentColorValue = mCameraWidgetData.getString(KEY_CAMERA_COLOR_MODE_VALUE, getString(R.string.pref_camera_color_mode_default));
            // The stored value is parsed as a position in the color mode entries, so "0" shows the
            // first entry. The stored label is read, but the summary is taken from the list.
            String currentColorMode = colorModeListPreference.getEntries()[Integer.valueOf(currentColorValue)].toString();
            colorModeListPreference.setSummary(currentColorMode);
            colorModeListPreference.setValue(currentColorValue);
        }

        // Lens options are fixed: "1" for the front label and "2" for the rear label. The stored
        // label picks the fallback text only when nothing is stored; the summary below is derived
        // from the stored value.
        lensListPreference = (ListPreference) preferenceScreen.findPreference(KEY_CAMERA_MODE_LENS);
        addLensPreferenceData(lensListPreference);
        final String lensEntry;
        if (ProductConfig.isSupportWideLens) {
            lensEntry = mCameraWidgetData.getString(KEY_CAMERA_MODE_LENS_ENTRY, getString(R.string.camera_mode_lens_entry_default));
        } else {
            lensEntry=mCameraWidgetData.getString(KEY_CAMERA_MODE_LENS_ENTRY, getString(R.string.camera_mode_lens_no_ultra_wide_entry_default));
        }
        String lensValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_LENS_VALUE, getString(R.string.camera_mode_lens_value_default));

        if (!lensEntry.isEmpty()) {
            if (lensValue.equals("2")) {
                if (ProductConfig.isSupportWideLens) {
                    lensListPreference.setSummary(getString(R.string.camera_mode_lens_entry_default));
                } else {
                    lensListPreference.setSummary(getString(R.string.camera_mode_lens_no_ultra_wide_entry_default));
                }
            } else {
                // For any value other than "2", the summary is entry v-1: "1" shows entries[0],
                // the front label, and a value above "2" would run past the two entries.
                lensListPreference.setSummary(lensListPreference.getEntries()[Integer.valueOf(lensValue).intValue() - 1]);
            }
            lensListPreference.setValue(lensValue);
        }

        // Mode and lens are not in mListPreferences, so their listeners are registered here
        // instead of in getListPreferences.
        modeListPreference.setOnPreferenceChangeListener(this);
        lensListPreference.setOnPreferenceChangeListener(this);

        // Order matters here. getListPreferences binds the fields that the next two calls
        // dereference. The visibility pass enables every shown preference, so the rule pass runs
        // after it, using the mode and lens read above; its locks on zoom, ratio, lens and others
        // are then not undone.
        mListPreferences = getListPreferences();
        getSettingslistFromModeAndCameraID();

        autoAdjustPreference(modeValue,lensValue);
    }

    /**
     * Acts only when the stored quality is not the default. The zoom list shrinks to the quality
     * focal lengths, the aspect ratio is forced to its default and locked, and motion photo is
     * turned off and locked, with each change written to the file. With a wide lens, the stored
     * back focal length survives if it is the wide or the x1 one; without a wide lens, x1 is the
     * only option and zoom is locked.
     */
    private void adjustQualityChanged() {
        String quality = mCameraWidgetData.getString(KEY_CAMERA_MODE_QUALITY_VALUE, getString(R.string.camera_quality_value_default));
        LogUtil.d(TAG, "adjustQualityChanged  quality  = " + quality);
        if (!quality.equals(getString(R.string.camera_quality_value_default))) {
            addQualityToZoomPreferenceData(zoomListPreference);
            if (ProductConfig.isSupportWideLens) {
                String backZoomEntry = mCameraWidgetData.getString(KEY_CAMERA_MODE_BACK_ZOOM_ENTRY, CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1);
                String backZoomValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_BACK_ZOOM_VALUE, "1");
                LogUtil.d(TAG, "adjustQualityChanged  backZoomEntry  = " + backZoomEntry + "   backZoomValue  = " + backZoomValue);
                // Example with a wide lens: the list is [wide, x1] with values "0" and "1". A
                // stored back entry of x1 is found at position 1 and keeps value "1". Any other
                // stored entry is replaced by x1 with value "1".
                if (!backZoomEntry.equals(CameraConfig.WIDE_LEN_FOCAL_LENGTH_35MM_FILM)&&!backZoomEntry.equals(CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1)) {
                    zoomListPreference.setValue("1");
                    zoomListPreference.setSummary(CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1);
                    updateWidgetFocalLength(CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1);
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_BACK_ZOOM_ENTRY, CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1).commit();
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_BACK_ZOOM_VALUE, "1").commit();
                } else {
                    // The search cannot run off the end: this branch is reached only for the wide
                    // or x1 entry, and addQualityToZoomPreferenceData has put both in the list
                    // when a wide lens is supported.
                    CharSequence[] zoomListPreferenceEntries = zoomListPreference.getEntries();
                    int index = 0;
                    for (index = 0; index < zoomListPreferenceEntries.length; index++) {
                        if (backZoomEntry.equals(zoomListPreferenceEntries[index])) {
                            break;
                        }
                    }
                    zoomListPreference.setValue(zoomListPreference.getEntryValues()[index].toString());
                    zoomListPreference.setSummary(backZoomEntry);
                    updateWidgetFocalLength(backZoomEntry);
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_BACK_ZOOM_ENTRY, backZoomEntry).commit();
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_BACK_ZOOM_VALUE, backZoomValue).commit();
                }
            } else {
                zoomListPreference.setValue("0");
                zoomListPreference.setSummary(CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1);
                updateWidgetFocalLength(CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1);
                mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_BACK_ZOOM_ENTRY, CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1).commit();
                mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_BACK_ZOOM_VALUE, "0").commit();
                zoomListPreference.setEnabled(false);
            }
            // Ratio and motion photo are locked for any non-default quality, with or without a
            // wide lens.
            ratioListPreference.setValue(getString(R.string.camera_picture_ratio_default));
            ratioListPreference.setEnabled(false);
            ratioListPreference.setSummary(getString(R.string.camera_picture_ratio_default_entry));
            mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_RATIO_ENTRY, getString(R.string.camera_picture_ratio_default_entry)).commit();
            mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_RATIO_VALUE, getString(R.string.camera_picture_ratio_default)).commit();
            motionPhotoListPreference.setChecked(false);
            motionPhotoListPreference.setEnabled(false);
            // Boolean.valueOf(String) is true only for "true", ignoring case, so the stored
            // boolean follows the text of the camera_motion_photo_value_default resource.
            mCameraWidgetData.edit().putBoolean(KEY_CAMERA_MODE_MOTION_PHOTO_VALUE, Boolean.valueOf(getString(R.string.camera_motion_photo_value_default))).commit();
        }
    }

    /**
     * Turns motion photo off and locks it when the stored photo HDR equals
     * CameraConfig.VIDEO_HDR_ON. When the HDR key is missing, camera_quality_value_default is read
     * as the fallback.
     */
    private void adjustPhotoHDRChanged() {
        String photoHDR = mCameraWidgetData.getString(KEY_CAMERA_HDR_PHOTO_VALUE, getString(R.string.camera_quality_value_default));

        if (photoHDR.equals(CameraConfig.VIDEO_HDR_ON)) {
            motionPhotoListPreference.setChecked(false);
            motionPhotoListPreference.setEnabled(false);
            mCameraWidgetData.edit().putBoolean(KEY_CAMERA_MODE_MOTION_PHOTO_VALUE, Boolean.valueOf(getString(R.string.camera_motion_photo_value_default))).commit();
        }
    }

    /**
     * Counterpart of adjustPhotoHDRChanged: when motion photo differs from its default, photo HDR
     * is reset to its default value and locked. Only the value is written, so the stored HDR label
     * keeps its old text. autoAdjustPreference runs the HDR rule first; when that rule fires, it
     * has already stored the motion default, so this rule then finds nothing to do.
     */
    private void adjustMotionPhotoChanged() {
        boolean motionPhoto = mCameraWidgetData.getBoolean(KEY_CAMERA_MODE_MOTION_PHOTO_VALUE, Boolean.valueOf(getString(R.string.camera_motion_photo_value_default)).booleanValue());
        if (motionPhoto != Boolean.valueOf(getString(R.string.camera_motion_photo_value_default)).booleanValue()) {
            photohdrListPreference.setValue(getString(R.string.camera_hdr_photo_default));
            photohdrListPreference.setEnabled(false);
            photohdrListPreference.setSummary(getString(R.string.camera_hdr_photo_default_summary));
            mCameraWidgetData.edit().putString(KEY_CAMERA_HDR_PHOTO_VALUE, getString(R.string.camera_hdr_photo_default)).commit();
        }

    }

    /**
     * Acts when action mode differs from the fallback parsed from camera_quality_value_default by
     * Boolean.valueOf. It then rebuilds the zoom options for action mode and picks value "0",
     * labelled wide when isVideoSuperEisOnlyUwSupport is set and x1 otherwise; without a wide lens
     * zoom is also locked. The stored resolution/FPS is kept if the current list still offers it
     * and reset otherwise.
     */
    private void adjustVideoActionModeChanged() {
        boolean videoActionMode = mCameraWidgetData.getBoolean(KEY_CAMERA_MODE_ACTION_MODE_VALUE, Boolean.valueOf(getString(R.string.camera_quality_value_default)).booleanValue());
        if (videoActionMode != Boolean.valueOf(getString(R.string.camera_quality_value_default)).booleanValue()) {
            if (ProductConfig.isSupportWideLens) {
                setZoomListPreferenceData(zoomListPreference);
                if(ProductConfig.isVideoSuperEisOnlyUwSupport){
                    zoomListPreference.setValue("0");
                    zoomListPreference.setSummary(CameraConfig.WIDE_LEN_FOCAL_LENGTH_35MM_FILM);
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_BACK_ZOOM_VALUE, "0").commit();
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_BACK_ZOOM_ENTRY, CameraConfig.WIDE_LEN_FOCAL_LENGTH_35MM_FILM).commit();
                }else {
                    zoomListPreference.setValue("0");
                    zoomListPreference.setSummary(CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1);
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_BACK_ZOOM_VALUE, "0").commit();
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_BACK_ZOOM_ENTRY, CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1).commit();
                }
            } else {
                setZoomListPreferenceData(zoomListPreference);
                zoomListPreference.setValue("0");
                zoomListPreference.setSummary(CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1);
                mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_BACK_ZOOM_VALUE, "0").commit();
                mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_BACK_ZOOM_ENTRY, CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1).commit();
                zoomListPreference.setEnabled(false);
            }
            String resFPSWidgetDataValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_RESOLUTION_FPS_VALUE, getString(R.string.camera_video_size_fps_default_value));
            // String.contentEquals compares characters with each CharSequence entry value, so the
            // match does not depend on which CharSequence type the list holds.
            if (Arrays.stream(resFpsListPreference.getEntryValues()).anyMatch(resFPSWidgetDataValue::contentEquals)) {
                String resFPSWidgetDataEntry = mCameraWidgetData.getString(KEY_CAMERA_MODE_RESOLUTION_FPS_ENTRY, getString(R.string.camera_video_size_fps_default_entry));
                resFpsListPreference.setValue(resFPSWidgetDataValue);
                resFpsListPreference.setSummary(resFPSWidgetDataEntry);
            } else {
                resFpsListPreference.setValue(getString(R.string.camera_video_size_fps_default_value));
                resFpsListPreference.setSummary(getString(R.string.camera_video_size_fps_default_entry));
                mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_RESOLUTION_FPS_VALUE, getString(R.string.camera_video_size_fps_default_value)).commit();
                mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_RESOLUTION_FPS_ENTRY, getString(R.string.camera_video_size_fps_default_entry)).commit();
            }
            // A list with a single option offers no choice, so it is locked.
            if (resFpsListPreference.getEntries().length == 1) {
                resFpsListPreference.setEnabled(false);
            }
        }
    }

    /**
     * With raw on, meaning different from its default, the aspect ratio is forced to its default
     * and locked, and both its value and label are written.
     */
    private void adjustRawChanged() {
        boolean raw = mCameraWidgetData.getBoolean(KEY_CAMERA_MODE_RAW_VALUE,
                Boolean.valueOf(getString(R.string.camera_raw_value_default)).booleanValue());
        if (raw != Boolean.valueOf(getString(R.string.camera_raw_value_default)).booleanValue()) {
            ratioListPreference.setValue(getString(R.string.camera_picture_ratio_default));
            ratioListPreference.setEnabled(false);
            ratioListPreference.setSummary(getString(R.string.camera_picture_ratio_default_entry));
            mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_RATIO_ENTRY, getString(R.string.camera_picture_ratio_default_entry)).commit();
            mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_RATIO_VALUE, getString(R.string.camera_picture_ratio_default)).commit();
        }
    }

    /**
     * When video HDR is on, the resolution/FPS list is rebuilt for HDR and the stored choice is
     * kept if still offered or reset otherwise. Action mode is then switched off, locked and
     * stored as false. The single-option lock at the end runs whether HDR is on or not.
     */
    private void adjustVideoHDRChanged(String lens) {
        String videoHdr = mCameraWidgetData.getString(KEY_CAMERA_HDR_VIDEO_VALUE, getString(R.string.camera_hdr_video_default));
        if (videoHdr.equals(CameraConfig.VIDEO_HDR_ON)) {
            addResFPSPreferenceData(resFpsListPreference);
            String resFPSWidgetDataValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_RESOLUTION_FPS_VALUE, getString(R.string.camera_video_size_fps_default_value));
            if (Arrays.stream(resFpsListPreference.getEntryValues()).anyMatch(resFPSWidgetDataValue::contentEquals)) {
                String resFPSWidgetDataEntry = mCameraWidgetData.getString(KEY_CAMERA_MODE_RESOLUTION_FPS_ENTRY, getString(R.string.camera_video_size_fps_default_entry));
                resFpsListPreference.setValue(resFPSWidgetDataValue);
                resFpsListPreference.setSummary(resFPSWidgetDataEntry);
            } else {
                resFpsListPreference.setValue(getString(R.string.camera_video_size_fps_default_value));
                resFpsListPreference.setSummary(getString(R.string.camera_video_size_fps_default_entry));
                mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_RESOLUTION_FPS_VALUE, getString(R.string.camera_video_size_fps_default_value)).commit();
                mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_RESOLUTION_FPS_ENTRY, getString(R.string.camera_video_size_fps_default_entry)).commit();
            }
            actionModeListPreference.setEnabled(false);
            actionModeListPreference.setChecked(false);
            mCameraWidgetData.edit().putBoolean(KEY_CAMERA_MODE_ACTION_MODE_VALUE, false).commit();
        }
        if (resFpsListPreference.getEntries().length == 1) {
            resFpsListPreference.setEnabled(false);
        }
    }

    /**
     * Forces the lens to the product default, locks the lens list and stores the value with the
     * matching label for wide or non-wide products. updateFragmentPage reads the lens again after
     * this runs, so the reset that follows uses the forced lens.
     */
    private void adjustCameraLensChanged() {
        LogUtil.d(TAG, "adjustCameraLensChanged");
        lensListPreference.setValue(getString(R.string.camera_mode_lens_value_default));
        if (ProductConfig.isSupportWideLens) {
            lensListPreference.setSummary(getString(R.string.camera_mode_lens_entry_default));
        } else {
            lensListPreference.setSummary(getString(R.string.camera_mode_lens_no_ultra_wide_entry_default));
        }
        lensListPreference.setEnabled(false);
        mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_LENS_VALUE, getString(R.string.camera_mode_lens_value_default)).commit();
        if (ProductConfig.isSupportWideLens) {
            mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_LENS_ENTRY, getString(R.string.camera_mode_lens_entry_default)).commit();
        } else {
            mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_LENS_ENTRY, getString(R.string.camera_mode_lens_no_ultra_wide_entry_default)).commit();
        }
    }

    /**
     * Rebuilds the zoom options, then restores the stored focal length for the stored lens. Front
     * photo: zoom enabled, stored front choice kept if still listed. Front video, timelapse or
     * portrait: zoom locked, and the pick of setZoomListPreferenceData is stored. Back with
     * default quality: pano locked; macro stores value "0" with the macro focal length; other
     * modes find the stored label and store its position as the value. Back with another quality
     * returns at once.
     */
    private void adjustCameraZoom(String mode, String lens) {
        if (lens.equals(CameraConfig.CAMERA_LENS_FRONT)) {
            setZoomListPreferenceData(zoomListPreference);
            if (mode.equals(CameraConfig.CAMERA_SUBMODE_PHOTO)) {
                zoomListPreference.setEnabled(true);
                String frontZoomEntry = mCameraWidgetData.getString(KEY_CAMERA_MODE_FRONT_ZOOM_ENTRY, getString(R.string.camera_front_zoom_entry_default));
                String frontZoomValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_FRONT_ZOOM_VALUE, getString(R.string.camera_front_zoom_value_default));
                String modeValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_VALUE,getContext().getString(R.string.camera_mode_photo_value_default));
                boolean isValid = false;
                CharSequence[] zoomListPreferenceEntries = zoomListPreference.getEntries();
                for (CharSequence entry : zoomListPreferenceEntries) {
                    if (frontZoomEntry.equals(entry)) {
                        isValid = true;
                        break;
                    }
                }
                if (isValid) {
                    zoomListPreference.setValue(frontZoomValue);
                    zoomListPreference.setSummary(frontZoomEntry);
                    // getEntry() gives the label for the value just set, which then becomes the
                    // focal-length text in the view model.
                    updateWidgetFocalLength(zoomListPreference.getEntry().toString());
                } else {
                    // Falls back only when the factory's front list for this mode, queried with
                    // HDR and action mode off, also lacks the stored label. Otherwise the default
                    // chosen by setZoomListPreferenceData stays selected.
                    List<String> frontZoomEntriesList = ZoomConfigFactory.getConfigStrategy(ProductConfig.getProductName()).getZoomOptions(modeValue, CameraConfig.CAMERA_LENS_FRONT, false, false);
                    if (!frontZoomEntriesList.contains(frontZoomEntry)) {
                        zoomListPreference.setValue(getString(R.string.camera_front_zoom_value_default));
                        // The fallback summary is the product's front default threshold text, not
                        // a label read from the list.
                        zoomListPreference.setSummary(ProductConfig.frontFocalLenthDefaultThreshold);
                        updateWidgetFocalLength(ProductConfig.frontFocalLenthDefaultThreshold);
                    }
                }
            } else if (mode.equals(CameraConfig.CAMERA_SUBMODE_VIDEO) || mode.equals(CameraConfig.CAMERA_SUBMODE_TIMELAPSE)||mode.equals(CameraConfig.CAMERA_SUBMODE_PORTRAIT)) {
                String modeValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_VALUE,getContext().getString(R.string.camera_mode_photo_value_default));
                zoomListPreference.setEnabled(false);
                String frontZoomEntry = mCameraWidgetData.getString(KEY_CAMERA_MODE_FRONT_ZOOM_ENTRY, getString(R.string.camera_front_zoom_entry_default));
                boolean isValid = false;
                CharSequence[] zoomListPreferenceEntries = zoomListPreference.getEntries();
                for (CharSequence entry : zoomListPreferenceEntries) {
                    if (frontZoomEntry.equals(entry)) {
                        isValid = true;
                        break;
                    }
                }
                if (isValid) {
                    updateWidgetFocalLength(zoomListPreference.getEntry().toString());
                    // Stores the single option that setZoomListPreferenceData chose, so the front
                    // pair follows the locked list.
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_FRONT_ZOOM_VALUE, zoomListPreference.getValue()).commit();
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_FRONT_ZOOM_ENTRY, zoomListPreference.getEntry().toString()).commit();
                } else {
                    List<String> frontZoomEntriesList = ZoomConfigFactory.getConfigStrategy(ProductConfig.getProductName()).getZoomOptions(modeValue, CameraConfig.CAMERA_LENS_FRONT, false, false);
                    if (!frontZoomEntriesList.contains(frontZoomEntry)) {
                        zoomListPreference.setValue("0");
                        mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_FRONT_ZOOM_VALUE, "0").commit();
                        mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_FRONT_ZOOM_ENTRY, ProductConfig.frontFocalLenthVidTimThreshold).commit();
                        zoomListPreference.setSummary(ProductConfig.frontFocalLenthVidTimThreshold);
                        updateWidgetFocalLength(ProductConfig.frontFocalLenthVidTimThreshold);
                    }
                }
            }
        } else if (lens.equals(CameraConfig.CAMERA_LENS_BACK)) {
            String quality = mCameraWidgetData.getString(KEY_CAMERA_MODE_QUALITY_VALUE, getString(R.string.camera_quality_value_default));
            LogUtil.d(TAG, "mCameraWidgetData  quality  = " + quality);
            if (quality.equals(getString(R.string.camera_quality_value_default))) {
                setZoomListPreferenceData(zoomListPreference);
                if (!mode.equals(CameraConfig.CAMERA_SUBMODE_PANO)) {
                    zoomListPreference.setEnabled(true);
                } else {
                    zoomListPreference.setEnabled(false);
                }
                // Macro keeps the list built above but stores value "0" with the macro focal
                // length, without selecting it in the widget.
                if (mode.equals(CameraConfig.CAMERA_SUBMODE_MACRO)) {
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_BACK_ZOOM_VALUE, "0").commit();
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_BACK_ZOOM_ENTRY, CameraConfig.MACRO_FOCAL_LENGTH_35MM_FILM).commit();
                } else {
                    String backZoomEntry = mCameraWidgetData.getString(KEY_CAMERA_MODE_BACK_ZOOM_ENTRY, getString(R.string.camera_back_zoom_entry_default));
                    String backZoomValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_BACK_ZOOM_VALUE, getString(R.string.camera_back_zoom_value_default));
                    // Finds the position of the stored label. With labels [a, b, "35mm", c] and a
                    // stored "35mm", the index is 2, so value "2" is stored and selected. This
                    // works because setZoomListPreferenceData numbers the values by position.
                    int index = 0;
                    boolean isValid = false;
                    CharSequence[] zoomListPreferenceEntries = zoomListPreference.getEntries();
                    for (CharSequence entry : zoomListPreferenceEntries) {
                        if (backZoomEntry.equals(entry)) {
                            isValid = true;
                            break;
                        }
                        index++;
                    }
                    if (isValid) {
                        backZoomValue = index + "";
                        mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_BACK_ZOOM_VALUE, index + "").commit();
                        LogUtil.d(TAG, "adjustCameraZoom = " + backZoomEntry + "      " + mWidgetId);
                        zoomListPreference.setValue(backZoomValue);
                        zoomListPreference.setSummary(backZoomEntry);
                        updateWidgetFocalLength(backZoomEntry);
                    } else {
                        updateWidgetFocalLength(zoomListPreference.getEntry().toString());
                        mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_BACK_ZOOM_VALUE, zoomListPreference.getValue()).commit();
                        mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_BACK_ZOOM_ENTRY, zoomListPreference.getEntry().toString()).commit();
                    }
                }
            } else {
                // A non-default quality leaves the zoom list to adjustQualityChanged, which
                // autoAdjustPreference runs after this method in photo mode.
                return;
            }
        }
    }

    /**
     * Rebuilds the zoom options for the stored lens, stores the default pick of
     * setZoomListPreferenceData as that lens's focal length, and pushes the label to the view
     * model. Front-lens modes other than photo, video, timelapse and portrait rebuild the list but
     * store nothing.
     */
    private void resetCameraZoom(String mode, String lens) {
        if (lens.equals(CameraConfig.CAMERA_LENS_FRONT)) {
            setZoomListPreferenceData(zoomListPreference);
            if (mode.equals(CameraConfig.CAMERA_SUBMODE_PHOTO)) {
                zoomListPreference.setEnabled(true);
                mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_FRONT_ZOOM_VALUE, zoomListPreference.getValue()).commit();
                mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_FRONT_ZOOM_ENTRY, zoomListPreference.getEntry().toString()).commit();
            } else if (mode.equals(CameraConfig.CAMERA_SUBMODE_VIDEO) || mode.equals(CameraConfig.CAMERA_SUBMODE_TIMELAPSE)||mode.equals(CameraConfig.CAMERA_SUBMODE_PORTRAIT)) {
                zoomListPreference.setEnabled(false);
                mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_FRONT_ZOOM_VALUE, zoomListPreference.getValue()).commit();
                mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_FRONT_ZOOM_ENTRY, zoomListPreference.getEntry().toString()).commit();
            }
        } else if (lens.equals(CameraConfig.CAMERA_LENS_BACK)) {
            setZoomListPreferenceData(zoomListPreference);
            if (!mode.equals(CameraConfig.CAMERA_SUBMODE_PANO)) {
                zoomListPreference.setEnabled(true);
            } else {
                zoomListPreference.setEnabled(false);
            }
            mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_BACK_ZOOM_VALUE, zoomListPreference.getValue().toString()).commit();
            mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_BACK_ZOOM_ENTRY, zoomListPreference.getEntry().toString()).commit();
        }
        // Runs for both lenses, after the pair for that lens has been stored, so the view model
        // and the file hold the same focal length.
        updateWidgetFocalLength(zoomListPreference.getEntry().toString());
    }

    /**
     * Applies the rules between settings for a mode and lens, settling zoom first so the quality
     * and action-mode rules can override it. Photo: the back lens checks quality, HDR and motion
     * photo; the front lens checks HDR and motion photo. Video: action mode on the back lens, then
     * video HDR. Manual: raw, then the lens lock. Pano, macro and slow motion: the lens lock. Any
     * other mode gets only the zoom step.
     */
    private void autoAdjustPreference(String modeValue, String lensValue){
        LogUtil.d(TAG, "autoAdjustPreference modeValue : "+modeValue+"  lensValue : "+lensValue);
        adjustCameraZoom(modeValue, lensValue);
        if (modeValue.equals(CameraConfig.CAMERA_SUBMODE_PHOTO)) {
            if (lensValue.equals(CameraConfig.CAMERA_LENS_BACK)) {
                adjustQualityChanged();
                adjustPhotoHDRChanged();
                adjustMotionPhotoChanged();
            }
            if (lensValue.equals(CameraConfig.CAMERA_LENS_FRONT)) {
                adjustPhotoHDRChanged();
                adjustMotionPhotoChanged();
            }
        } else if (modeValue.equals(CameraConfig.CAMERA_SUBMODE_VIDEO)) {
            if (lensValue.equals(CameraConfig.CAMERA_LENS_BACK)) {
                adjustVideoActionModeChanged();
            }
            adjustVideoHDRChanged(lensValue);
        } else if (modeValue.equals(CameraConfig.CAMERA_SUBMODE_MANUAL)) {
            adjustRawChanged();
            adjustCameraLensChanged();
        } else if (modeValue.equals(CameraConfig.CAMERA_SUBMODE_PANO) || modeValue.equals(CameraConfig.CAMERA_SUBMODE_MACRO)||modeValue.equals(CameraConfig.CAMERA_SUBMODE_SLOW_MOTION)) {
            adjustCameraLensChanged();
        }
    }

    /**
     * Returns the settings to their defaults after a mode or lens change. Switches, HDR, quality,
     * retouching, bokeh, filter, speed, timer and flash are reset unconditionally, and color mode
     * when supported. Resolution/FPS is reset by mode, ratio only for photo, portrait and manual,
     * EV only for manual, and zoom last through resetCameraZoom. Apart from slow-motion
     * resolution, each setting updates its widget and the file together.
     */
    private void resetParams(String modeValue, String lensValue){
        if (ProductConfig.isSupportColorMode) {
            //reset camera color mode
            colorModeListPreference.setValue(getString(R.string.pref_camera_color_mode_default));
            colorModeListPreference.setSummary(getString(R.string.color_mode_standard_title));
            mCameraWidgetData.edit().putString(KEY_CAMERA_COLOR_MODE_VALUE,
                    getString(R.string.pref_camera_color_mode_default)).commit();
            mCameraWidgetData.edit().putString(KEY_CAMERA_COLOR_MODE_ENTRY,
                    getString(R.string.color_mode_standard_title)).commit();
        }
        //reset camera action mode
        actionModeListPreference.setChecked(false);
        mCameraWidgetData.edit().putBoolean(KEY_CAMERA_MODE_ACTION_MODE_VALUE, false).commit();
        //reset camera raw
        rawListPreference.setChecked(false);
        mCameraWidgetData.edit().putBoolean(KEY_CAMERA_MODE_RAW_VALUE, false).commit();
        //reset camera motionphoto
        motionPhotoListPreference.setChecked(false);
        mCameraWidgetData.edit().putBoolean(KEY_CAMERA_MODE_MOTION_PHOTO_VALUE, Boolean.valueOf(getString(R.string.camera_motion_photo_value_default))).commit();
        //reset camera watermark
        watermarkListPreference.setChecked(false);
        mCameraWidgetData.edit().putBoolean(KEY_CAMERA_MODE_WATERMARK_VALUE, Boolean.valueOf(getString(R.string.camera_motion_photo_value_default))).commit();
        //reset HDR photo
        photohdrListPreference.setValue(getString(R.string.camera_hdr_photo_default));
        photohdrListPreference.setSummary(getString(R.string.camera_hdr_photo_default_summary));
        mCameraWidgetData.edit().putString(KEY_CAMERA_HDR_PHOTO_VALUE, getString(R.string.camera_hdr_photo_default)).commit();
        //reset HDR video
        videohdrListPreference.setValue(getString(R.string.camera_hdr_video_default));
        videohdrListPreference.setSummary(getString(R.string.camera_hdr_video_default_summary));
        mCameraWidgetData.edit().putString(KEY_CAMERA_HDR_VIDEO_VALUE, getString(R.string.camera_hdr_video_default)).commit();
        //reset quality
        qualityListPreference.setValue(getString(R.string.camera_quality_value_default));
        qualityListPreference.setSummary(getString(R.string.camera_quality_entry_default));
        mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_QUALITY_VALUE, getString(R.string.camera_quality_value_default)).commit();
        mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_QUALITY_ENTRY, getString(R.string.camera_quality_entry_default)).commit();
        //reset retouching
        retouchingPreference.setValue(getString(R.string.camera_retouching_default));
        retouchingPreference.setSummary(getString(R.string.camera_retouching_summary));
        mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_RETOUCHING_ENTRY, getString(R.string.camera_retouching_summary)).commit();
        mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_RETOUCHING_VALUE, getString(R.string.camera_retouching_default)).commit();
        //reset bokeh
        bokehPreference.setValue(getString(R.string.camera_bokeh_default));
        bokehPreference.setSummary(getString(R.string.camera_bokeh_summary));
        mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_BOKEH_ENTRY, getString(R.string.camera_bokeh_summary)).commit();
        mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_BOKEH_VALUE, getString(R.string.camera_bokeh_default)).commit();
        //reset filter
        filterPreference.setValue(getString(R.string.camera_filter_default));
        // The summary is uppercased to match the uppercase labels of addFilterPreferenceData,
        // while the label written to the file keeps the resource's case.
        filterPreference.setSummary(getString(R.string.camera_filter_summary).toUpperCase());
        mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_FILTER_VALUE, getString(R.string.camera_filter_default)).commit();
        mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_FILTER_ENTRY, getString(R.string.camera_filter_summary)).commit();
        //reset speed
        speedListPreference.setValue(getString(R.string.camera_speed_default));
        speedListPreference.setSummary(getString(R.string.camera_speed_summary));
        mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_SPEED_ENTRY, getString(R.string.camera_speed_summary)).commit();
        mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_SPEED_VALUE, getString(R.string.camera_speed_default)).commit();
        //reset timer
        timerListPreference.setValue(getString(R.string.camera_timer_default));
        timerListPreference.setSummary(getString(R.string.camera_timer_summary));
        mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_TIMER_VALUE, getString(R.string.camera_timer_default)).commit();
        mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_TIMER_ENTRY, getString(R.string.camera_timer_summary)).commit();
        //reset flash
        addFlashPreferenceData(flashListPreference);
        flashListPreference.setValue(getString(R.string.camera_flash_light_default));
        flashListPreference.setSummary(getString(R.string.camera_flash_light_summary));
        mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_FLASH_VALUE, getString(R.string.camera_flash_light_default)).commit();
        mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_FLASH_ENTRY, getString(R.string.camera_flash_light_summary)).commit();
        //reset FPS
        if (!modeValue.equals(CameraConfig.CAMERA_SUBMODE_SLOW_MOTION)){
            addResFPSPreferenceData(resFpsListPreference);
            resFpsListPreference.setValue(getString(R.string.camera_video_size_fps_default_value));
            resFpsListPreference.setSummary(getString(R.string.camera_video_size_fps_default_entry));
            mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_RESOLUTION_FPS_VALUE, getString(R.string.camera_video_size_fps_default_value)).commit();
            mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_RESOLUTION_FPS_ENTRY, getString(R.string.camera_video_size_fps_default_entry)).commit();
        } else if (modeValue.equals(CameraConfig.CAMERA_SUBMODE_SLOW_MOTION)){
            // Slow motion writes the slow default value and label to the file, while the widget
            // keeps the first option that addResSlowFPSPreferenceData selected.
            addResSlowFPSPreferenceData(resSlowFpsListPreference);
            mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_RESOLUTION_FPS_VALUE, getString(R.string.camera_slow_size_fps_default_value)).commit();
            mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_RESOLUTION_FPS_ENTRY, getString(R.string.camera_slow_size_fps_default_entry)).commit();
        } else if (modeValue.equals(CameraConfig.CAMERA_SUBMODE_TIMELAPSE)){
            addResFPSPreferenceData(resFpsListPreference);
            resFpsListPreference.setValue(getString(R.string.camera_video_size_fps_default_value));
            resFpsListPreference.setSummary(getString(R.string.camera_timelapse_size_fps_default_entry));
            mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_RESOLUTION_FPS_VALUE, getString(R.string.camera_video_size_fps_default_value)).commit();
            mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_RESOLUTION_FPS_ENTRY, getString(R.string.camera_timelapse_size_fps_default_entry)).commit();
        }
        //reset ratio
        if (modeValue.equals(CameraConfig.CAMERA_SUBMODE_PHOTO)||modeValue.equals(CameraConfig.CAMERA_SUBMODE_PORTRAIT)||modeValue.equals(CameraConfig.CAMERA_SUBMODE_MANUAL)) {
            ratioListPreference.setValue(getString(R.string.camera_picture_ratio_default));
            ratioListPreference.setSummary(getString(R.string.camera_picture_ratio_default_entry));
            mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_RATIO_ENTRY, getString(R.string.camera_picture_ratio_default_entry)).commit();
            mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_RATIO_VALUE, getString(R.string.camera_picture_ratio_default)).commit();
        }

        //reset ev
        if (modeValue.equals(CameraConfig.CAMERA_SUBMODE_MANUAL)) {
            // The EV default is the middle position, for example "6" with 13 options.
            evListPreference.setValue(String.valueOf(evListPreference.getEntries().length / 2));
            evListPreference.setSummary(getString(R.string.camera_mode_ev_entry_default));
            mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_EV_ENTRY, getString(R.string.camera_mode_ev_entry_default)).commit();
            mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_EV_VALUE, String.valueOf(evListPreference.getEntries().length / 2)).commit();
        }

        // Zoom goes last because setZoomListPreferenceData reads action mode and video HDR from
        // the file, and both were reset above.
        resetCameraZoom(modeValue, lensValue);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        LogUtil.d(TAG, "onPreferenceChange = " + preference.getKey());

        if (KEY_CAMERA_COLOR_MODE.equals(preference.getKey())){
            final ListPreference preference1 = (ListPreference) preference;
            final CharSequence[] entries = preference1.getEntries();
            // newValue comes from the list's own entry values, so its position is found. The label
            // array and position are held in finals so the background task can read them.
            final int index = preference1.findIndexOfValue((String) newValue);
            preference1.setSummary(entries[index].toString());
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // commit() blocks until the file is written, so it runs here on the background
                    // thread. onConfigChanged follows both writes in the same task, so it runs
                    // after both are stored.
                    mCameraWidgetData.edit().putString(KEY_CAMERA_COLOR_MODE_VALUE, newValue.toString()).commit();
                    mCameraWidgetData.edit().putString(KEY_CAMERA_COLOR_MODE_ENTRY, entries[index].toString()).commit();
                    CameraWidgetManager.getInstance().onConfigChanged(mWidgetId);
                }
            });
        }
        else if (KEY_CAMERA_MODE_LABEL.equals(preference.getKey())) {
            final EditTextPreference preference1 = (EditTextPreference) preference;
            LogUtil.d(TAG, "EditTextPreference newValue = " + newValue);
            // StringUtils.strip removes whitespace at both ends, so a label made only of spaces
            // counts as empty.
            final String newStr = StringUtils.strip(newValue.toString());
            // An empty label falls back to the default text. This branch writes the file and
            // notifies the manager on the UI thread, without posting a click message.
            if (newStr.length() == 0) {
                preference1.setDefaultValue(R.string.camera_label_default);
                preference1.setSummary(R.string.camera_label_default);
                mViewModel.getCameraWidgetLabelString().setValue(getString(R.string.camera_label_default));
                mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_LABEL, getString(R.string.camera_label_default)).commit();
                CameraWidgetManager.getInstance().onConfigChanged(mWidgetId);
            } else {
                preference1.setDefaultValue(newStr);
                preference1.setText(newStr);
                preference1.setSummary(newStr);
                // The view model update stays on the UI thread, outside the background Runnable.
                mViewModel.getCameraWidgetLabelString().setValue(newStr);
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_LABEL, newStr).commit();
                        Message msg = new Message();
                        msg.what = MESSAGE_CAMERA_SETTINGS_CHANGE;
                        msg.obj = KEY_CAMERA_MODE_LABEL_CLICK;
                        // The label code leads to no work in updateFragmentPage; the widget is
                        // refreshed by the onConfigChanged call that follows.
                        mUIHandler.sendMessage(msg);
                        CameraWidgetManager.getInstance().onConfigChanged(mWidgetId);
                    }
                });
            }
        } else if (KEY_CAMERA_MODE.equals(preference.getKey())) {
            final ListPreference preference1 = (ListPreference) preference;
            final CharSequence[] entries = preference1.getEntries();
            final int index = preference1.findIndexOfValue((String) newValue);
            preference1.setSummary(entries[index]);
            // The view model receives the position as a string, not the mode value.
            mViewModel.getCameraWidgetModeString().setValue(String.valueOf(index));
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_ENTRY, (String) entries[index]).commit();
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_ENTRY_INDEX, String.valueOf(index)).commit();
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_VALUE, (String) newValue).commit();
                    Message msg = new Message();
                    msg.what = MESSAGE_CAMERA_SETTINGS_CHANGE;
                    msg.obj = KEY_CAMERA_MODE_CLICK;
                    // The message is sent after all three writes in the same task, so
                    // updateFragmentPage reads the new mode from the file. That path resets the
                    // settings and then calls onConfigChanged itself.
                    mUIHandler.sendMessage(msg);
                }
            });
        } else if (KEY_CAMERA_MODE_LENS.equals(preference.getKey())) {
            final ListPreference preference1 = (ListPreference) preference;
            final CharSequence[] entries = preference1.getEntries();
            final int index = preference1.findIndexOfValue((String) newValue);
            // A lens change stores its label and value. LENS_CLICK then makes updateFragmentPage
            // reset the settings and reapply visibility and rules for the new lens.
            preference1.setSummary(entries[index]);
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_LENS_ENTRY, (String) entries[index]).commit();
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_LENS_VALUE, (String) newValue).commit();
                    Message msg = new Message();
                    msg.what = MESSAGE_CAMERA_SETTINGS_CHANGE;
                    msg.obj = KEY_CAMERA_MODE_LENS_CLICK;
                    mUIHandler.sendMessage(msg);
                    LogUtil.d(TAG, "refreshCameraSettings set mWidgetId  = " + String.valueOf(entries[index]) + "    modeValue  = " + String.valueOf(newValue));
                }
            });
        } else if (KEY_CAMERA_MODE_EV.equals(preference.getKey())) {
            final ListPreference preference1 = (ListPreference) preference;
            final CharSequence[] entries = preference1.getEntries();
            // EV only stores its choice and refreshes the widget; no other setting in this class
            // depends on it.
            final int index = preference1.findIndexOfValue((String) newValue);
            preference1.setSummary(entries[index]);
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_EV_ENTRY, entries[index].toString()).commit();
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_EV_VALUE, (String) newValue).commit();
                    CameraWidgetManager.getInstance().onConfigChanged(mWidgetId);
                }
            });
        } else if (KEY_CAMERA_MODE_ZOOM.equals(preference.getKey())) {
            // The lens is read before the task starts and decides which stored pair receives the
            // choice, front or back.
            String lensValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_LENS_VALUE, getString(R.string.camera_mode_lens_value_default));
            final ListPreference preference1 = (ListPreference) preference;
            final CharSequence[] entries = preference1.getEntries();
            final int index = preference1.findIndexOfValue((String) newValue);
            preference1.setSummary(entries[index]);
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    if (lensValue.equals(CameraConfig.CAMERA_LENS_FRONT)) {
                        mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_FRONT_ZOOM_ENTRY, (String) entries[index]).commit();
                        mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_FRONT_ZOOM_VALUE, (String) newValue).commit();
                        CameraWidgetManager.getInstance().onConfigChanged(mWidgetId);
                    } else {
                        mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_BACK_ZOOM_ENTRY, (String) entries[index]).commit();
                        mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_BACK_ZOOM_VALUE, (String) newValue).commit();
                        CameraWidgetManager.getInstance().onConfigChanged(mWidgetId);
                    }
                }
            });
            // The focal-length text is pushed to the view model on the UI thread right away, while
            // the file write may still be pending on the background thread.
            updateWidgetFocalLength((String) entries[index]);
        } else if (KEY_CAMERA_HDR_VIDEO.equals(preference.getKey()) || KEY_CAMERA_HDR_PHOTO.equals(preference.getKey())) {
            // The branch is chosen by the stored mode, not by which HDR preference changed. Photo
            // and portrait write the photo keys, and video writes the video keys. In any other
            // mode nothing is stored and no summary is set, yet the method still returns true.
            String mode = mCameraWidgetData.getString(KEY_CAMERA_MODE_VALUE, getString(R.string.camera_mode_photo_value_default));
            LogUtil.d(TAG, "KEY_CAMERA_HDR_VALUE mode  = " + mode);
            if (mode.equals(CameraConfig.CAMERA_SUBMODE_PHOTO) || mode.equals(CameraConfig.CAMERA_SUBMODE_PORTRAIT)) {
                final ListPreference preference1 = (ListPreference) preference;
                final CharSequence[] entries = preference1.getEntries();
                final int index = preference1.findIndexOfValue((String) newValue);
                preference1.setSummary(entries[index].toString());
                LogUtil.d(TAG, "KEY_CAMERA_HDR_VALUE newValue  = " + newValue);
                LogUtil.d(TAG, "KEY_CAMERA_HDR_VALUE index  = " + index);
                LogUtil.d(TAG, "KEY_CAMERA_HDR_VALUE entries[index].toString()  = " + entries[index].toString());
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        mCameraWidgetData.edit().putString(KEY_CAMERA_HDR_PHOTO_VALUE, newValue.toString()).commit();
                        mCameraWidgetData.edit().putString(KEY_CAMERA_HDR_PHOTO_ENTRY, entries[index].toString()).commit();
                        Message msg = new Message();
                        msg.what = MESSAGE_CAMERA_SETTINGS_CHANGE;
                        msg.obj = KEY_CAMERA_MODE_HDR_PHOTO_CLICK;
                        mUIHandler.sendMessage(msg);
                    }
                });
            }
            else if (mode.equals(CameraConfig.CAMERA_SUBMODE_VIDEO)) {
                final ListPreference preference1 = (ListPreference) preference;
                final CharSequence[] entries = preference1.getEntries();
                final int index = preference1.findIndexOfValue((String) newValue);
                preference1.setSummary(entries[index].toString());
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        mCameraWidgetData.edit().putString(KEY_CAMERA_HDR_VIDEO_VALUE, newValue.toString()).commit();
                        mCameraWidgetData.edit().putString(KEY_CAMERA_HDR_VIDEO_ENTRY, entries[index].toString()).commit();
                        // Setting video HDR to "1" also stores action mode as off, before the
                        // HDR_VIDEO_CLICK pass runs adjustVideoHDRChanged.
                        if ("1".equals(newValue)) {
                            mCameraWidgetData.edit().putBoolean(KEY_CAMERA_MODE_ACTION_MODE_VALUE, false).commit();
                        }
                        Message msg = new Message();
                        msg.what = MESSAGE_CAMERA_SETTINGS_CHANGE;
                        msg.obj = KEY_CAMERA_MODE_HDR_VIDEO_CLICK;
                        mUIHandler.sendMessage(msg);
                    }
                });
            }
            LogUtil.d(TAG, "KEY_CAMERA_HDR_VALUE newValue  = " + newValue);
        } else if (KEY_CAMERA_MODE_RESOLUTION_FPS.equals(preference.getKey())) {
            final ListPreference preference1 = (ListPreference) preference;
            final CharSequence[] entries = preference1.getEntries();
            final int index = preference1.findIndexOfValue((String) newValue);
            preference1.setSummary(entries[index].toString());
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {

                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_RESOLUTION_FPS_ENTRY, entries[index].toString()).commit();
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_RESOLUTION_FPS_VALUE, (String) newValue).commit();
                    CameraWidgetManager.getInstance().onConfigChanged(mWidgetId);
                }
            });
        } else if (KEY_CAMERA_SLOW_MODE_RESOLUTION_FPS.equals(preference.getKey())) {
            final ListPreference preference1 = (ListPreference) preference;
            final CharSequence[] entries = preference1.getEntries();
            final int index = preference1.findIndexOfValue((String) newValue);
            preference1.setSummary(entries[index].toString());
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {

                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_RESOLUTION_FPS_ENTRY, entries[index].toString()).commit();
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_RESOLUTION_FPS_VALUE, (String) newValue).commit();
                    CameraWidgetManager.getInstance().onConfigChanged(mWidgetId);
                }
            });
        } else if (KEY_CAMERA_MODE_QUALITY.equals(preference.getKey())) {
            // Quality posts QUALITY_CLICK because adjustQualityChanged reshapes zoom, ratio and
            // motion photo whenever quality leaves its default.
            final ListPreference preference1 = (ListPreference) preference;
            final CharSequence[] entries = preference1.getEntries();
            final int index = preference1.findIndexOfValue((String) newValue);
            preference1.setSummary(entries[index].toString());
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_QUALITY_ENTRY, entries[index].toString()).commit();
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_QUALITY_VALUE, (String) newValue).commit();
                    Message msg = new Message();
                    msg.what = MESSAGE_CAMERA_SETTINGS_CHANGE;
                    msg.obj = KEY_CAMERA_MODE_QUALITY_CLICK;
                    mUIHandler.sendMessage(msg);
                }
            });
        } else if (KEY_CAMERA_MODE_SPEED.equals(preference.getKey())) {
            final ListPreference preference1 = (ListPreference) preference;
            final CharSequence[] entries = preference1.getEntries();
            final int index = preference1.findIndexOfValue((String) newValue);
            preference1.setSummary(entries[index].toString());
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_SPEED_ENTRY, entries[index].toString()).commit();
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_SPEED_VALUE, (String) newValue).commit();
                    CameraWidgetManager.getInstance().onConfigChanged(mWidgetId);
                }
            });
        } else if (KEY_CAMERA_MODE_BOKEH.equals(preference.getKey())) {
            final ListPreference preference1 = (ListPreference) preference;
            final CharSequence[] entries = preference1.getEntries();
            final int index = preference1.findIndexOfValue((String) newValue);
            preference1.setSummary(entries[index].toString());
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_BOKEH_ENTRY, entries[index].toString()).commit();
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_BOKEH_VALUE, (String) newValue).commit();
                    CameraWidgetManager.getInstance().onConfigChanged(mWidgetId);
                }
            });
        } else if (KEY_CAMERA_MODE_RETOUCHING.equals(preference.getKey())) {
            final ListPreference preference1 = (ListPreference) preference;
            final CharSequence[] entries = preference1.getEntries();
            final int index = preference1.findIndexOfValue((String) newValue);
            preference1.setSummary(entries[index].toString());
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_RETOUCHING_ENTRY, entries[index].toString()).commit();
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_RETOUCHING_VALUE, (String) newValue).commit();
                    CameraWidgetManager.getInstance().onConfigChanged(mWidgetId);
                }
            });
        } else if (KEY_CAMERA_MODE_FILTER.equals(preference.getKey())) {
            final ListPreference preference1 = (ListPreference) preference;
            final CharSequence[] entries = preference1.getEntries();
            final int index = preference1.findIndexOfValue((String) newValue);
            preference1.setSummary(entries[index].toString());
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_FILTER_ENTRY, entries[index].toString()).commit();
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_FILTER_VALUE, (String) newValue).commit();
                    CameraWidgetManager.getInstance().onConfigChanged(mWidgetId);
                }
            });
        } else if (KEY_CAMERA_MODE_TIMER.equals(preference.getKey())) {
            final ListPreference preference1 = (ListPreference) preference;
            final CharSequence[] entries = preference1.getEntries();
            final int index = preference1.findIndexOfValue((String) newValue);
            preference1.setSummary(entries[index].toString());
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_TIMER_ENTRY, entries[index].toString()).commit();
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_TIMER_VALUE, (String) newValue).commit();
                    CameraWidgetManager.getInstance().onConfigChanged(mWidgetId);
                }
            });
        } else if (KEY_CAMERA_MODE_FLASH.equals(preference.getKey())) {
            // Flash writes on the UI thread with apply(), which updates the in-memory values
            // before returning and writes the file later, then refreshes the widget at once. The
            // stored value is taken from entryValues at the found position, which is the same
            // string as newValue.
            final ListPreference preference1 = (ListPreference) preference;
            final CharSequence[] entries = preference1.getEntries();
            final CharSequence[] entryValues = preference1.getEntryValues();
            final int index = preference1.findIndexOfValue((String) newValue);
            preference1.setSummary(entries[index].toString());
            mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_FLASH_ENTRY, entries[index].toString()).apply();
            mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_FLASH_VALUE, entryValues[index].toString()).apply();
            CameraWidgetManager.getInstance().onConfigChanged(mWidgetId);
        } else if (KEY_CAMERA_MODE_RATIO.equals(preference.getKey())) {
            final ListPreference preference1 = (ListPreference) preference;
            final CharSequence[] entries = preference1.getEntries();
            final int index = preference1.findIndexOfValue((String) newValue);
            preference1.setSummary(entries[index].toString());
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_RATIO_ENTRY, entries[index].toString()).commit();
                    mCameraWidgetData.edit().putString(KEY_CAMERA_MODE_RATIO_VALUE, (String) newValue).commit();
                    CameraWidgetManager.getInstance().onConfigChanged(mWidgetId);
                }
            });
        } else if (KEY_CAMERA_MODE_MOTION_PHOTO.equals(preference.getKey())) {
            // Switch values arrive as Boolean. Motion photo, raw and action mode post click codes
            // because rules depend on them; each switch also plays a click vibration from its
            // background task.
            LogUtil.d(TAG, "KEY_CAMERA_MODE_MOTION_PHOTO newValue  = " + newValue);
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    mCameraWidgetData.edit().putBoolean(KEY_CAMERA_MODE_MOTION_PHOTO_VALUE, (Boolean) newValue).commit();
                    Message msg = new Message();
                    msg.what = MESSAGE_CAMERA_SETTINGS_CHANGE;
                    msg.obj = KEY_CAMERA_MODE_MOTION_PHOTO_CLICK;
                    mUIHandler.sendMessage(msg);
                    vibrator();
                }
            });
        } else if (KEY_CAMERA_MODE_RAW.equals(preference.getKey())) {
            LogUtil.d(TAG, "KEY_CAMERA_MODE_RAW newValue  = " + newValue);
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    mCameraWidgetData.edit().putBoolean(KEY_CAMERA_MODE_RAW_VALUE, (Boolean) newValue).commit();
                    Message msg = new Message();
                    msg.what = MESSAGE_CAMERA_SETTINGS_CHANGE;
                    msg.obj = KEY_CAMERA_MODE_RAW_CLICK;
                    mUIHandler.sendMessage(msg);
                    vibrator();
                }
            });
        } else if (KEY_CAMERA_MODE_ACTION_MODE.equals(preference.getKey())) {
            LogUtil.d(TAG, "KEY_CAMERA_MODE_ACTION_MODE newValue  = " + newValue);
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    mCameraWidgetData.edit().putBoolean(KEY_CAMERA_MODE_ACTION_MODE_VALUE, (Boolean) newValue).commit();
                    Message msg = new Message();
                    msg.what = MESSAGE_CAMERA_SETTINGS_CHANGE;
                    msg.obj = KEY_CAMERA_MODE_ACTION_MODE_CLICK;
                    mUIHandler.sendMessage(msg);
                    vibrator();
                }
            });
        } else if (KEY_CAMERA_MODE_WATERMARK.equals(preference.getKey())) {
            // Watermark affects no other setting here, so it only stores, refreshes the widget and
            // vibrates.
            LogUtil.d(TAG, "KEY_CAMERA_MODE_WATERMARK newValue  = " + newValue);
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    mCameraWidgetData.edit().putBoolean(KEY_CAMERA_MODE_WATERMARK_VALUE, (Boolean) newValue).commit();
                    CameraWidgetManager.getInstance().onConfigChanged(mWidgetId);
                    vibrator();
                }
            });
        }
        return true;
    }
    /**
     * Checks whether this app holds the VIBRATE permission. getContext() must be non-null, which
     * holds only while the fragment is attached.
     */
    private boolean hasVibratorPermission() {
        return ContextCompat.checkSelfPermission(getContext(),Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Plays the predefined click effect on the default vibrator, and returns without vibrating
     * when the permission is missing. VibratorManager and VIBRATOR_MANAGER_SERVICE exist from API
     * level 31.
     */
    private void vibrator() {
        if (!hasVibratorPermission()) {
            return;
        }
        VibratorManager vibratorManager = (VibratorManager) getContext().getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
        Vibrator vibrator = vibratorManager.getDefaultVibrator();
        vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK));
    }

    /**
     * Reacts to a click code that onPreferenceChange posts once its write has finished. Mode and
     * lens changes reset the settings, rebuild visibility from the new settings list, reapply the
     * rules and refresh the widget. Changes that other settings depend on skip the reset and run
     * the last three steps. The remaining codes do nothing.
     */
    public void updateFragmentPage(int StringR) {
        String modeValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_VALUE, getString(R.string.camera_mode_photo_value_default));
        // This lens is read before any adjustment in this call. If the first
        // autoAdjustPreference below writes the default lens, it is read again, so resetParams
        // and the later adjustment use the newly stored one.
        String lensValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_LENS_VALUE, getString(R.string.camera_mode_lens_value_default));
        LogUtil.d(TAG, "updateFragmentPage : "+StringR);
        switch(StringR) {
            case KEY_CAMERA_MODE_CLICK:
                // The lens list is unlocked first. For pano, macro, slow motion and manual, the
                // autoAdjustPreference call below locks it again through adjustCameraLensChanged.
                lensListPreference.setEnabled(true);
                if (modeValue.equals(CameraConfig.CAMERA_SUBMODE_PANO)
                        || modeValue.equals(CameraConfig.CAMERA_SUBMODE_MACRO)
                        || modeValue.equals(CameraConfig.CAMERA_SUBMODE_SLOW_MOTION)
                        || modeValue.equals(CameraConfig.CAMERA_SUBMODE_MANUAL)) {
                    autoAdjustPreference(modeValue, lensValue);
                    lensValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_LENS_VALUE, getString(R.string.camera_mode_lens_value_default));
                }
                // a mode change also resets the parameters, like a lens change
            case KEY_CAMERA_MODE_LENS_CLICK:
                resetParams(modeValue, lensValue);
                getSettingslistFromModeAndCameraID();
                // The rules run again after the visibility pass, because that pass re-enables the
                // shown preferences and would otherwise drop the locks.
                autoAdjustPreference(modeValue,lensValue);
                CameraWidgetManager.getInstance().onConfigChanged(mWidgetId);
                LogUtil.d(TAG, "updateFragmentPage  KEY_CAMERA_MODE_CLICK/KEY_CAMERA_MODE_LENS_CLICK ");
                break;
            case KEY_CAMERA_MODE_ZOOM_CLICK:
                break;
            case KEY_CAMERA_MODE_LABEL_CLICK:
                break;
            case KEY_CAMERA_MODE_COVER_CLICK:
                break;
            case  KEY_CAMERA_MODE_QUALITY_CLICK:
            case  KEY_CAMERA_MODE_RAW_CLICK:
            case  KEY_CAMERA_MODE_HDR_VIDEO_CLICK:
            case  KEY_CAMERA_MODE_ACTION_MODE_CLICK:
            case  KEY_CAMERA_MODE_MOTION_PHOTO_CLICK:
            case  KEY_CAMERA_MODE_HDR_PHOTO_CLICK:
                // No reset happens here; only visibility and rules follow the stored change.
                getSettingslistFromModeAndCameraID();
                autoAdjustPreference(modeValue,lensValue);
                CameraWidgetManager.getInstance().onConfigChanged(mWidgetId);
                LogUtil.d(TAG, "updateFragmentPage  KEY_CAMERA_MODE_SETTINGS_CLICK ");
                break;
            case  KEY_CAMERA_MODE_EV_CLICK:
                break;
            default:
                break;
        }
    }

    /**
     * Builds the flash list for the stored mode and lens: values come from the product's flash
     * strategy and labels from getFlashEntries. An empty result leaves the preference as it was,
     * and a single option locks it. The value is set to "0" and the summary to the first label;
     * callers then select the stored or default choice. getFlashEntries adds no label for an
     * unknown value, so the label list can be shorter than the value list.
     */
    private ListPreference addFlashPreferenceData(ListPreference flashListPreference) {
        String lens = mCameraWidgetData.getString(KEY_CAMERA_MODE_LENS_VALUE, getString(R.string.camera_mode_lens_value_default));
        String mode = mCameraWidgetData.getString(KEY_CAMERA_MODE_VALUE, getString(R.string.camera_mode_photo_value_default));
        List<String> flashEntryValuesList = FlashConfigFactory.getConfigStrategy(projectName).getFlashOptions(mode, lens);
        List<String> flashEntriesList = getFlashEntries(flashEntryValuesList,lens);

        if (flashEntriesList.size() < 1 || flashEntryValuesList.size() < 1) {
            LogUtil.e(TAG, "Not found FlashPreferenceData");
            return flashListPreference;
        }
        if (flashEntriesList.size() == 1) {
            flashListPreference.setEnabled(false);
        }
        LogUtil.d(TAG, "addFlashPreferenceData entries : " + flashEntriesList +
                "   entryValues : " + flashEntryValuesList);

        flashListPreference.setEntries(flashEntriesList.toArray(new CharSequence[0]));
        flashListPreference.setEntryValues(flashEntryValuesList.toArray(new CharSequence[0]));
        flashListPreference.setDefaultValue("0");
        flashListPreference.setValue("0");
        flashListPreference.setSummary(flashEntriesList.get(Integer.valueOf("0")));
        flashListPreference.setTitle(R.string.camera_flash_light);
        flashListPreference.setDialogTitle(R.string.camera_flash_light);
        // setKey restores the same key the preference was found by, so findPreference and
        // onPreferenceChange keep matching it.
        flashListPreference.setKey(KEY_CAMERA_MODE_FLASH);
        return flashListPreference;
    }

    /**
     * Builds the resolution/FPS list from the stored mode, lens, video HDR flag and action mode;
     * the product strategy gives the values and getResFPSEntries the labels. For modes with no
     * label mapping the label list is empty, and the preference is left unchanged. The title
     * switches to the timelapse text in timelapse mode.
     */
    protected ListPreference addResFPSPreferenceData(ListPreference resFpsListPreference) {
        boolean actionModeValue = mCameraWidgetData.getBoolean(KEY_CAMERA_MODE_ACTION_MODE_VALUE, false);
        String hdrVideoValue = mCameraWidgetData.getString(KEY_CAMERA_HDR_VIDEO_VALUE, getString(R.string.camera_hdr_video_default));
        String lensValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_LENS_VALUE, getString(R.string.camera_mode_lens_value_default));
        String modeValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_VALUE, getString(R.string.camera_mode_photo_value_default));
        LogUtil.d(TAG, "addResFPSPreferenceData  modeValue = " + modeValue + " lens :" + lensValue);

        // HDR counts as on only when the stored value equals CameraConfig.VIDEO_HDR_ON.
        List<String> resFPSEntryValuesList = ResFPSConfigFactory.getConfigStrategy(projectName).getResFPSOptions(modeValue,lensValue, hdrVideoValue.equals(CameraConfig.VIDEO_HDR_ON), actionModeValue);
        List<String> resFPSEntriesList = getResFPSEntries(resFPSEntryValuesList, lensValue, modeValue);

        if (resFPSEntriesList.size() < 1 || resFPSEntryValuesList.size() < 1) {
            LogUtil.e(TAG, "Not found ResFPSPreferenceData");
            return resFpsListPreference;
        }
        if (resFPSEntriesList.size() == 1) {
            resFpsListPreference.setEnabled(false);
        }

        LogUtil.d(TAG, "addResFPSPreferenceData entries : " + resFPSEntriesList +
                "   entryValues : " + resFPSEntryValuesList);

        resFpsListPreference.setEntries(resFPSEntriesList.toArray(new CharSequence[0]));
        resFpsListPreference.setEntryValues(resFPSEntryValuesList.toArray(new CharSequence[0]));
        resFpsListPreference.setDefaultValue("0");
        resFpsListPreference.setValue("0");
        resFpsListPreference.setSummary(resFPSEntriesList.get(Integer.valueOf("0")));
        if(CameraConfig.CAMERA_SUBMODE_TIMELAPSE.equals(modeValue)){
            resFpsListPreference.setTitle(R.string.camera_video_size_fps_timelapse);
            resFpsListPreference.setDialogTitle(R.string.camera_video_size_fps_timelapse);
        }else{
            resFpsListPreference.setTitle(R.string.camera_video_size_fps);
            resFpsListPreference.setDialogTitle(R.string.camera_video_size_fps);
        }
        resFpsListPreference.setKey(KEY_CAMERA_MODE_RESOLUTION_FPS);
        return resFpsListPreference;
    }

    /**
     * Same build as addResFPSPreferenceData, but it fills the slow-motion preference and sets its
     * key; both read the same stored state.
     */
    protected ListPreference addResSlowFPSPreferenceData(ListPreference resSlowFpsListPreference) {
        boolean actionModeValue = mCameraWidgetData.getBoolean(KEY_CAMERA_MODE_ACTION_MODE_VALUE, false);
        String hdrVideoValue = mCameraWidgetData.getString(KEY_CAMERA_HDR_VIDEO_VALUE, getString(R.string.camera_hdr_video_default));
        String lensValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_LENS_VALUE, getString(R.string.camera_mode_lens_value_default));
        String modeValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_VALUE, getString(R.string.camera_mode_photo_value_default));
        LogUtil.d(TAG, "addResFPSPreferenceData  modeValue = " + modeValue + " lens :" + lensValue);

        List<String> resFPSEntryValuesList = ResFPSConfigFactory.getConfigStrategy(projectName).getResFPSOptions(modeValue,lensValue, hdrVideoValue.equals(CameraConfig.VIDEO_HDR_ON), actionModeValue);
        List<String> resFPSEntriesList = getResFPSEntries(resFPSEntryValuesList, lensValue,modeValue);

        if (resFPSEntriesList.size() < 1 || resFPSEntryValuesList.size() < 1) {
            LogUtil.e(TAG, "Not found ResFPSPreferenceData");
            return resSlowFpsListPreference;
        }
        if (resFPSEntriesList.size() == 1) {
            resSlowFpsListPreference.setEnabled(false);
        }

        LogUtil.d(TAG, "addResFPSPreferenceData entries : " + resFPSEntriesList +
                "   entryValues : " + resFPSEntryValuesList);

        resSlowFpsListPreference.setEntries(resFPSEntriesList.toArray(new CharSequence[0]));
        resSlowFpsListPreference.setEntryValues(resFPSEntryValuesList.toArray(new CharSequence[0]));
        resSlowFpsListPreference.setDefaultValue("0");
        resSlowFpsListPreference.setValue("0");
        resSlowFpsListPreference.setSummary(resFPSEntriesList.get(Integer.valueOf("0")));
        if(CameraConfig.CAMERA_SUBMODE_TIMELAPSE.equals(modeValue)){
            resSlowFpsListPreference.setTitle(R.string.camera_video_size_fps_timelapse);
            resSlowFpsListPreference.setDialogTitle(R.string.camera_video_size_fps_timelapse);
        }else{
            resSlowFpsListPreference.setTitle(R.string.camera_video_size_fps);
            resSlowFpsListPreference.setDialogTitle(R.string.camera_video_size_fps);
        }
        resSlowFpsListPreference.setKey(KEY_CAMERA_SLOW_MODE_RESOLUTION_FPS);
        return resSlowFpsListPreference;
    }

    /**
     * Builds the focal-length list for the stored mode, lens, video HDR (on when the stored value
     * is "1") and action mode, with values "0".."n-1" by position. The default is the position of
     * "35mm" on the back lens, or 1 when it is absent. The front lens outside photo keeps only the
     * first option, and a single option, or action mode in video, uses "0". The chosen label is
     * pushed to the view model as well.
     */
    protected ListPreference setZoomListPreferenceData(ListPreference zoomListPreference) {
        boolean zoomActionModeValue;
        boolean zoomHdrVideoValue;
        String zoomLensValue;
        String zoomModeValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_VALUE, getString(R.string.camera_mode_photo_value_default));
        zoomActionModeValue = mCameraWidgetData.getBoolean(KEY_CAMERA_MODE_ACTION_MODE_VALUE, false);
        zoomHdrVideoValue = mCameraWidgetData.getString(KEY_CAMERA_HDR_VIDEO_VALUE, getString(R.string.camera_hdr_video_default)).equals("1");
        zoomLensValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_LENS_VALUE, getString(R.string.camera_mode_lens_value_default));
        boolean isFront = zoomLensValue.equals(CameraConfig.CAMERA_LENS_FRONT);

        ZoomConfigStrategy zoomConfigStrategy = ZoomConfigFactory.getConfigStrategy(projectName);
        List<String> zoomEntriesList= zoomConfigStrategy.getZoomOptions(zoomModeValue, zoomLensValue,zoomHdrVideoValue,zoomActionModeValue);
        LogUtil.d(TAG, "setListPreferenceData  modeValue = " + zoomModeValue+ " actionMode = "+zoomActionModeValue);
        int i;
        String defaultValue="0";
        List<String> zoomEntryValuesList = new ArrayList<>();
        int default35mmIndex = 1;
        // Example on the back lens: labels [a, b, "35mm", c] get values "0".."3" and default "2".
        // Without "35mm" the default stays "1".
        for (i = 0; i < zoomEntriesList.size(); i++) {
            zoomEntryValuesList.add("" + i);
            if(zoomEntriesList.get(i).equals("35mm") && !isFront){
                default35mmIndex = i;
            }
        }

        // An empty strategy list leaves the preference untouched; the loop above adds nothing in
        // that case.
        if (zoomEntriesList.size() < 1 || zoomEntryValuesList.size() < 1) {
            LogUtil.e(TAG, "Not found ZoomListPreferenceData");
            return zoomListPreference;
        }

        if (zoomEntriesList.size() == 1) {
            zoomListPreference.setEnabled(false);
        }
        defaultValue = default35mmIndex+"";
        if(isFront){
            if (zoomModeValue.equals(CameraConfig.CAMERA_SUBMODE_PHOTO)) {
                zoomListPreference.setEnabled(true);
            }else {
                // Front lens outside photo: Arrays.asList builds a fixed one-item list holding the
                // first option with value "0", and zoom is locked.
                zoomEntriesList=Arrays.asList(zoomEntriesList.get(0));
                zoomEntryValuesList=Arrays.asList("0");
                zoomListPreference.setEnabled(false);
                defaultValue = "0";
            }
        }
        // A one-option list must use "0", because the default of 1 from above would be past its
        // end.
        if (zoomEntriesList.size() == 1) {
            zoomListPreference.setEnabled(false);
            defaultValue = "0";
        }
        // Action mode in video always starts at the first focal length.
        if (zoomActionModeValue){
            if (zoomModeValue.equals(CameraConfig.CAMERA_SUBMODE_VIDEO)) {
                defaultValue="0";
            }
        }

        LogUtil.d(TAG, "setZoomListPreferenceData entries : " + zoomEntriesList +
                "   entryValues : " + zoomEntryValuesList + "  defaultValue : " + defaultValue);

        zoomListPreference.setEntries(zoomEntriesList.toArray(new CharSequence[0]));
        zoomListPreference.setEntryValues(zoomEntryValuesList.toArray(new CharSequence[0]));
        zoomListPreference.setDefaultValue(defaultValue);
        zoomListPreference.setValue(defaultValue);
        zoomListPreference.setSummary(zoomEntriesList.get(Integer.valueOf(defaultValue)));
        zoomListPreference.setTitle(R.string.camera_focal_length);
        zoomListPreference.setDialogTitle(R.string.camera_focal_length);
        zoomListPreference.setKey(KEY_CAMERA_MODE_ZOOM);
        // Pushes the default label. Callers that then select a stored choice push again with that
        // label.
        updateWidgetFocalLength(zoomEntriesList.get(Integer.valueOf(defaultValue)));
        return zoomListPreference;
    }

    /**
     * Builds the EV list from the product strategy, using the labels as given and their positions
     * as values. The default is the middle position i/2, where i is the option count, so 7 options
     * give "3". An empty list leaves the preference unchanged, and a single option locks it. The
     * stream casts produce the CharSequence[] arrays that setEntries and setEntryValues take.
     */
    protected ListPreference addEVPreferenceData(ListPreference evListPreference) {
        List<String> evEntriesList = EVConfigFactory.getConfigStrategy(projectName).getEVOptions();
        List<String> evEntryValuesList = new ArrayList<>();
        int i;
        for (i = 0; i < evEntriesList.size(); i++) {
            evEntryValuesList.add("" + i);
        }
        String defaultValue=String.valueOf(i/2);

        if (evEntriesList.size() < 1||evEntryValuesList.size()<1) {
            LogUtil.e(TAG, "Not found ResFPSPreferenceData");
            return evListPreference;
        }
        if (evEntriesList.size() == 1) {
            evListPreference.setEnabled(false);
        }

        LogUtil.d(TAG, "addEVPreferenceData  entries = " + evEntriesList);
        LogUtil.d(TAG, "addEVPreferenceData  entryValues = " + evEntryValuesList);
        evListPreference.setEntries(Arrays.stream(evEntriesList.toArray()).map(i1 -> (CharSequence) i1).toArray(CharSequence[]::new));
        evListPreference.setEntryValues(Arrays.stream(evEntryValuesList.toArray()).map(i1 -> (CharSequence) i1).toArray(CharSequence[]::new));
        evListPreference.setTitle(R.string.camera_mode_ev);
        evListPreference.setDefaultValue(defaultValue);
        evListPreference.setSummary((evEntriesList.get(Integer.valueOf(defaultValue))));
        evListPreference.setValue(defaultValue);
        evListPreference.setDialogTitle(R.string.camera_mode_ev);
        evListPreference.setKey(KEY_CAMERA_MODE_EV);
        return evListPreference;
    }

    protected ListPreference addLensPreferenceData(ListPreference lensListPreference) {
        List<String> entries;
        List<String> entryValues;
        if (ProductConfig.isSupportWideLens) {
            // Both product variants use the values "1" and "2" and differ only in the rear label,
            // so stored lens values keep their meaning across the wide-lens setting.
            entryValues = Arrays.asList("1", "2");
            entries = Arrays.asList(getString(R.string.camera_mode_lens_front), getString(R.string.camera_mode_lens_rear));
        }else{
            entryValues = Arrays.asList("1", "2");
            entries = Arrays.asList(getString(R.string.camera_mode_lens_front), getString(R.string.camera_mode_lens_no_ultra_rear));
        }
        LogUtil.d(TAG, "addFilterPreferenceData  entries = " + entries);
        LogUtil.d(TAG, "addFilterPreferenceData  entryValues = " + entryValues);

        lensListPreference.setEntries(entries.toArray(new CharSequence[0]));
        lensListPreference.setEntryValues(entryValues.toArray(new CharSequence[0]));
        lensListPreference.setTitle(R.string.camera_mode_lens);
        lensListPreference.setDefaultValue("2");
        if (ProductConfig.isSupportWideLens) {
            lensListPreference.setSummary(R.string.camera_mode_lens_rear);
        }else{
            lensListPreference.setSummary(R.string.camera_mode_lens_no_ultra_rear);
        }
        lensListPreference.setValue("2");
        lensListPreference.setDialogTitle(R.string.camera_mode_lens);
        lensListPreference.setKey(KEY_CAMERA_MODE_LENS);
        return lensListPreference;
    }

    /**
     * Defines eight filter labels, uppercased with Locale.ROOT so the result does not vary with
     * the device language, with values "0".."7" by position. Stored filter values are positions in
     * this list, so reordering it changes what stored values mean. The summary set here is the
     * non-uppercased none label, which the visibility pass replaces with the stored choice when
     * the filter setting is shown.
     */
    protected ListPreference addFilterPreferenceData(ListPreference filterPreference) {
        List<String> entries = Arrays.asList(getString(R.string.filter_name_none).toUpperCase(Locale.ROOT),
                getString(R.string.filter_name_13).toUpperCase(Locale.ROOT),
                getString(R.string.filter_name_2).toUpperCase(Locale.ROOT),
                getString(R.string.filter_name_5).toUpperCase(Locale.ROOT),
                getString(R.string.filter_name_1).toUpperCase(Locale.ROOT),
                getString(R.string.filter_name_14).toUpperCase(Locale.ROOT),
                getString(R.string.filter_name_12).toUpperCase(Locale.ROOT),
                getString(R.string.filter_name_4).toUpperCase(Locale.ROOT));
        LogUtil.d(TAG, "addFilterPreferenceData  entries = " + entries);
        List<String> entryValues = Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7");
        filterPreference.setEntries(entries.toArray(new CharSequence[0]));
        filterPreference.setEntryValues(entryValues.toArray(new CharSequence[0]));
        filterPreference.setTitle(R.string.camera_filter);
        filterPreference.setDefaultValue("0");
        filterPreference.setSummary(R.string.filter_name_none);
        filterPreference.setValue("0");
        filterPreference.setDialogTitle(R.string.camera_filter);
        filterPreference.setKey(KEY_CAMERA_MODE_FILTER);
        return filterPreference;
    }

    /**
     * Fills the photo HDR list with auto, on and off for values "0", "1" and "2" when force HDR is
     * supported, and with auto and off for "0" and "2" otherwise. It selects "0" with the auto
     * summary.
     */
    protected ListPreference addHDRPreferenceData(ListPreference photoHdrListPreference) {
        List<String> entries;
        List<String> entryValues;
        LogUtil.d(TAG, "addHDRPreferenceData  ");
        if(ProductConfig.isSupportForceHdr)
        {
            entries = Arrays.asList(getString(R.string.pref_camera_pref_entry_auto), getString(R.string.pref_camera_entry_on), getString(R.string.pref_camera_entry_off));
            entryValues = Arrays.asList("0", "1", "2");
        }
        else
        {
            entries = Arrays.asList(getString(R.string.pref_camera_pref_entry_auto), getString(R.string.pref_camera_entry_off));
            // Value "2" carries the same label resource in both lists, and "0" does too, so a
            // stored "0" or "2" keeps its meaning when the force-HDR setting changes; only "1"
            // loses its option.
            entryValues = Arrays.asList("0", "2");
        }
        photoHdrListPreference.setEntries(entries.toArray(new CharSequence[0]));
        photoHdrListPreference.setEntryValues(entryValues.toArray(new CharSequence[0]));
        photoHdrListPreference.setTitle(R.string.camera_mode_hdr);
        photoHdrListPreference.setDefaultValue("0");
        photoHdrListPreference.setSummary(R.string.pref_camera_pref_entry_auto);
        photoHdrListPreference.setValue("0");
        LogUtil.d(TAG, "setListPreferenceData  defaultValue = " + "0");
        photoHdrListPreference.setDialogTitle(R.string.camera_mode_hdr);
        photoHdrListPreference.setKey(KEY_CAMERA_HDR_PHOTO);
        return photoHdrListPreference;
    }

    /**
     * Sets the zoom list used while a non-default quality is chosen. Without a wide lens it holds
     * x1 alone with value "0". With a wide lens it holds [wide, x1] with values "0" and "1" and
     * default "1". The summary is x1 in both cases, matching the default; modeValue reaches only
     * the log.
     */
    protected ListPreference addQualityToZoomPreferenceData(ListPreference zoomPreference) {
        List<String> entries;
        List<String> entryValues;
        String defaultValue = "0";
        String modeValue = mCameraWidgetData.getString(KEY_CAMERA_MODE_VALUE, getString(R.string.camera_mode_photo_value_default));
        LogUtil.d(TAG, "addQualityToZoomPreferenceData  modeValue = " + modeValue);
        if (!ProductConfig.isSupportWideLens) {
            entries = Arrays.asList(CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1);
            entryValues = Arrays.asList("0");
        }else {
            entries = Arrays.asList(CameraConfig.WIDE_LEN_FOCAL_LENGTH_35MM_FILM, CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1);
            entryValues = Arrays.asList("0", "1");
            defaultValue = "1";
        }
        zoomPreference.setEntries(entries.toArray(new CharSequence[0]));
        zoomPreference.setEntryValues(entryValues.toArray(new CharSequence[0]));
        zoomPreference.setTitle(R.string.camera_focal_length);
        zoomPreference.setDefaultValue(defaultValue);
        zoomPreference.setSummary(CameraConfig.BASE_FOCAL_LENGTH_35MM_FILM_X1);
        zoomPreference.setValue(defaultValue);
        LogUtil.d(TAG, "setListPreferenceData  defaultValue = " + defaultValue);
        zoomPreference.setDialogTitle(R.string.camera_focal_length);
        zoomPreference.setKey(KEY_CAMERA_MODE_ZOOM);
        return zoomPreference;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.getListView().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_UP:
                this.getListView().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_MOVE:
                this.getListView().requestDisallowInterceptTouchEvent(true);
                break;
        }
        return false;
    }

    /**
     * Pushes a focal-length label into the view model. During the first build, which runs inside
     * super.onCreate before mViewModel is assigned, it only logs.
     */
    private void updateWidgetFocalLength(String string){
        LogUtil.i(TAG, "updateWidgetFocalLength : " + string);
        if (mViewModel != null) {
            mViewModel.getCameraWidgetFocalLengthString().setValue(string);
        } else {
            LogUtil.e(TAG, "mViewModel is null,update widget focal length fail");
        }
    }

    /**
     * Maps the bokeh values "0", "1" and "2" to the low, middle and high labels. Any other value,
     * such as "5", shows the middle label.
     */
    private String getBokehEntry(String bokehValue){
        LogUtil.d(TAG, "getBokehEntry  bokehValue : " + bokehValue );
        if(bokehValue.equals("0")) return getString(R.string.pref_camera_dip_entry_low);
        else if(bokehValue.equals("1")) return getString(R.string.pref_camera_dip_entry_middle);
        else if(bokehValue.equals("2")) return getString(R.string.pref_camera_dip_entry_high);
        else return getString(R.string.pref_camera_dip_entry_middle);
    }

    /**
     * Maps one flash value to its label, using the front constants for the front lens and the back
     * constants for any other lens. An unknown value gives the off label.
     */
    private String getFlashEntry(String FlashValue, String lens){
        LogUtil.d(TAG, "getFlashEntry entryValue : " + FlashValue + "  lens : "+lens);
        if (lens.equals(CameraConfig.CAMERA_LENS_FRONT)){
            if(FlashValue.equals(CameraConfig.FRONT_FLASH_OFF)) return getString(R.string.pref_camera_flashmode_entry_off);
            else if(FlashValue.equals(CameraConfig.FRONT_FLASH_AUTO)) return getString(R.string.pref_camera_flashmode_entry_auto);
            else if(FlashValue.equals(CameraConfig.FRONT_FLASH_ON)) return getString(R.string.pref_camera_flashmode_entry_on);
        }else {
            if(FlashValue.equals(CameraConfig.BACK_FLASH_OFF)) return getString(R.string.pref_camera_flashmode_entry_off);
            else if(FlashValue.equals(CameraConfig.BACK_FLASH_GLYPH)) return getString(R.string.camera_flash_light_glyph);
            else if(FlashValue.equals(CameraConfig.BACK_FLASH_ON)) return getString(R.string.pref_camera_flashmode_entry_on);
            else if(FlashValue.equals(CameraConfig.BACK_FLASH_TORCH)) return getString(R.string.pref_camera_flashmode_entry_torch);
        }
        return getString(R.string.pref_camera_flashmode_entry_off);
    }

    /**
     * Maps each flash value to its label in input order, choosing the front or back constants by
     * lens. A value with no match adds nothing, so the result can be shorter than the input.
     */
    private List<String> getFlashEntries(List<String> flashEntryValuesList, String lens) {
        List<String> flashEntriesList = new ArrayList<>();
        if (lens.equals(CameraConfig.CAMERA_LENS_FRONT)) {
            for (String entryValue : flashEntryValuesList) {
                if (entryValue.equals(CameraConfig.FRONT_FLASH_OFF)) {
                    flashEntriesList.add(getString(R.string.pref_camera_flashmode_entry_off));
                } else if (entryValue.equals(CameraConfig.FRONT_FLASH_AUTO)) {
                    flashEntriesList.add(getString(R.string.pref_camera_flashmode_entry_auto));
                } else if (entryValue.equals(CameraConfig.FRONT_FLASH_ON)) {
                    flashEntriesList.add(getString(R.string.pref_camera_flashmode_entry_on));
                }
            }
        } else {
            for (String entryValue : flashEntryValuesList) {
                if (entryValue.equals(CameraConfig.BACK_FLASH_OFF)) {
                    flashEntriesList.add(getString(R.string.pref_camera_flashmode_entry_off));
                } else if (entryValue.equals(CameraConfig.BACK_FLASH_GLYPH)) {
                    flashEntriesList.add(getString(R.string.camera_flash_light_glyph));
                } else if (entryValue.equals(CameraConfig.BACK_FLASH_ON)) {
                    flashEntriesList.add(getString(R.string.pref_camera_flashmode_entry_on));
                } else if (entryValue.equals(CameraConfig.BACK_FLASH_TORCH)) {
                    flashEntriesList.add(getString(R.string.pref_camera_flashmode_entry_torch));
                }
            }
        }
        return flashEntriesList;
    }

    /**
     * Maps resolution/FPS values to labels by mode: video uses the four 1080p/4K values, slow
     * motion the four slow-motion values, and timelapse the two timelapse values. Any other mode,
     * or an unknown value, adds no label. An empty result makes the add*FPS methods leave their
     * preference unchanged.
     */
    private List<String> getResFPSEntries(List<String> resFPSEntryValues, String lens, String modeValue) {
        List<String> resFPSEntriesList = new ArrayList<>();
        if (CameraConfig.CAMERA_SUBMODE_VIDEO.equals(modeValue)) {
            for (String entryValue : resFPSEntryValues) {
                if (entryValue.equals(CameraConfig.VIDEO_1080P_30)) {
                    resFPSEntriesList.add(getString(R.string.camera_video_size_fps_default_entry));
                } else if (entryValue.equals(CameraConfig.VIDEO_1080P_60)) {
                    resFPSEntriesList.add(getString(R.string.camera_video_size_fps_1080p_60));
                } else if (entryValue.equals(CameraConfig.VIDEO_4K_30)) {
                    resFPSEntriesList.add(getString(R.string.camera_video_size_fps_4k_30));
                } else if (entryValue.equals(CameraConfig.VIDEO_4K_60)) {
                    resFPSEntriesList.add(getString(R.string.camera_video_size_fps_4K_60));
                }
            }
        }else if(CameraConfig.CAMERA_SUBMODE_SLOW_MOTION.equals(modeValue)) {
            for (String entryValue : resFPSEntryValues) {
                if (entryValue.equals(CameraConfig.SLOW_MOTION_1080P_120)) {
                    resFPSEntriesList.add(getString(R.string.camera_slow_size_fps_default_entry));
                } else if (entryValue.equals(CameraConfig.SLOW_MOTION_1080P_240)) {
                    resFPSEntriesList.add(getString(R.string.camera_slow_size_fps_1080P_240));
                } else if (entryValue.equals(CameraConfig.SLOW_MOTION_1080P_480)) {
                    resFPSEntriesList.add(getString(R.string.camera_slow_size_fps_1080P_480));
                } else if (entryValue.equals(CameraConfig.SLOW_MOTION_4K_120)) {
                    resFPSEntriesList.add(getString(R.string.camera_slow_size_fps_4K_120));
                }
            }
        }else if(CameraConfig.CAMERA_SUBMODE_TIMELAPSE.equals(modeValue)){
            for (String entryValue : resFPSEntryValues){
                if (entryValue.equals(CameraConfig.TIMELAPSE_1080)) {
                    resFPSEntriesList.add(getString(R.string.camera_timelapse_size_fps_default_entry));
                } else if (entryValue.equals(CameraConfig.TIMELAPSE_4K)) {
                    resFPSEntriesList.add(getString(R.string.pref_video_quality_entry_4k));
                }
            }

        }
        return resFPSEntriesList;
    }
}

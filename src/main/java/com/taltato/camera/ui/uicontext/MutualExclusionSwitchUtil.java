/*
 * Keeps filter mode and other camera features apart by tracking, in static flags shared by all
 * instances, whether beauty and a filter are on. reset() reloads both flags from preferences when
 * the mode changes, and onPrefValueChanged() updates them as settings change, clearing the filter
 * when HDR is forced or night is enabled. The static canUse checks read the filter flag and always
 * allow the feature when ProductConfig.isEnableMutualExclusion is false. reset() does not consult
 * that switch.
 */
package com.taltato.camera.ui.uicontext;

import androidx.lifecycle.MutableLiveData;

import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

/**
 * 功能互斥处理工具，处理模式以及功能切换时的互斥前置条件
 */
public class MutualExclusionSwitchUtil {
    private static final String TAG = "MutualExclusionSwitchUtil";

    private CameraUIContext uiContext;

    private static volatile boolean sFilterOn = false;
    private static volatile boolean sBeautyOn = false;

    public MutualExclusionSwitchUtil(CameraUIContext uiContext) {
        this.uiContext = uiContext;
    }

    /**
     * 模式切换时触发互斥前置行为
     */
    public void reset() {
        String beauty;
        // Sub-mode 10 reads its beauty level from the smooth-skin key; every other sub-mode reads
        // the portrait beauty key.
        if (uiContext.getModeTag().getSubMode() == 10) {
            beauty = uiContext.getPreferenceValueFromKey("pref_fb_smoothskin_key");
        }else {
            beauty = uiContext.getPreferenceValueFromKey("pref_portrait_beauty_key");
        }
        String filter = uiContext.getPreferenceValueFromKey("pref_filter_key");
        // A value that fails to parse, including null, is logged and leaves both flags as they
        // were.
        try {
            int beautyIntensity = Integer.parseInt(beauty);
            int type = Integer.parseInt(filter);
            sBeautyOn = beautyIntensity > 0 ? true : false;
            sFilterOn = type > 0 ? true : false;
            LogUtil.i(TAG, "when mode reset: beauty on:" + sBeautyOn + " filter on:" + sFilterOn);
            if (sFilterOn) {
                performWhenFilterOn();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "when mode reset: err:" + e.getMessage(), e);
        }

    }

    /**
     * 切换功能时触发互斥前置行为
     *
     * @param key   参数key
     * @param value 参数值
     */
    public void onPrefValueChanged(String key, String value) {
        // With mutual exclusion disabled, no flag changes, so the canUse checks keep answering
        // true.
        if (!ProductConfig.isEnableMutualExclusion) {
            return;
        }
        switch (key) {
            case "pref_hdr_d_key":
                if ("force".equals(value)) {
                    resetFilterAndHideFilterUI();
                    LogUtil.i(TAG, "when hdr force, close filter");
                }
                break;
            case "pref_photo_night_key":
                // Any night value except "off" clears the filter and its flag.
                if (!"off".equals(value)) {
                    resetFilterAndHideFilterUI();
                    sFilterOn = false;
                    LogUtil.i(TAG, "when night on, close filter");
                }
                break;
            case "pref_fb_smoothskin_key":
            case "pref_portrait_beauty_key":
                boolean beautyOn;
                // Any value except "0" counts as beauty on, including non-numeric ones.
                if (!"0".equals(value)) {
                    beautyOn = true;
                } else {
                    beautyOn = false;
                }
                sBeautyOn = beautyOn;
                LogUtil.i(TAG, "beauty switch:" + sBeautyOn + "  of:" + key);
                break;
            case "pref_filter_key":
                // Values above 0 mean a filter is selected; a non-numeric value throws out of this
                // method.
                int type = Integer.parseInt(value);
                if (type > 0) {
                    // open filter
                    LogUtil.i(TAG, "when filter on, close HDR、night、frt");
                    performWhenFilterOn();
                    sFilterOn = true;
                } else {
                    sFilterOn = false;
                }
                break;
            default:
                break;
        }
    }

    private void performWhenFilterOn() {
    }

    private void resetFilterAndHideFilterUI() {
        // Selecting index 0 switches the filter off before the menu is closed.
        uiContext.setPreferenceValueToKey("pref_filter_key",
                String.valueOf(0));
        MutableLiveData<Boolean> isLiveOn = uiContext.getViewModel().getFilterMenuOn();
        // Only an open menu is closed: the filter button handler runs, the LiveData is flipped to
        // false and the zoom slider is hidden.
        if (isLiveOn.getValue() != null && isLiveOn.getValue()) {
            uiContext.onFilterSignerClick();
            Boolean oldValue = isLiveOn.getValue();
            if (oldValue != null) {
                isLiveOn.setValue(!oldValue);
            }
            uiContext.hideZoomSlider();
        }

    }

    public static boolean canUseHdr() {
        return !ProductConfig.isEnableMutualExclusion || !sFilterOn;
    }

    public static boolean canUseFrt() {
        return !ProductConfig.isEnableMutualExclusion || !sFilterOn;
    }

    /**
     * Decides from the given type alone, so callers can check a filter index before the shared
     * flag is updated.
     */
    public static boolean canUseFrt(int cameraId, int type) {
        return !ProductConfig.isEnableMutualExclusion || type <= 0;
    }

    public static boolean canTakeBokehNight() {
        return !ProductConfig.isEnableMutualExclusion || !sFilterOn;
    }
}

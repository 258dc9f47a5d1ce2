/*
 * Collects camera state that UI code pushes in through setters and turns it into analytics events,
 * each sent through an IAnalyticsIndex as a name plus string properties. One shared instance is
 * reached through getInstance. init must supply the IAnalyticsIndex and setSettingProxy the
 * settings source before events are produced: every log method returns early while the index is
 * null, and most also return early while the proxy is null. Shot events combine stored fields with
 * live preference values read through the proxy, and clear some fields after reporting them.
 * Gallery, share, lens and the onResume launch event are posted to the proxy's settings handler.
 */
package com.taltato.common.analytics;

import android.content.Context;
import android.util.Size;

import com.taltato.common.preference.ListPreference;
import com.taltato.common.setting.LaunchTag;
import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsManager {

    private static final String TAG = "AnalyticsManager";
    /**
     * Null until init is called; while null, every log method and the resume/pause forwarding do
     * nothing.
     */
    private IAnalyticsIndex mAnalyticsUtils;
    /**
     * Reported as camera_mode or video_mode, and also picks which follow-up config event a shot
     * sends; shot events and onEffectGridValueChanged can overwrite it.
     */
    private String mCameraModeName;
    /**
     * One-shot value: the next picture or video shot event reports it and then clears it to null.
     */
    private String mTriggerShot;
    /**
     * Reported by logVideoShotEvent after truncating division by 1000.
     */
    private long mTakeVideoDuration;
    private int mVideoFps;
    private int mVideoSlowMotionOptionValue;
    /**
     * Starts at 1.0 so that, before any zoom is set, the 1.1 threshold for Super Zoom is not
     * crossed.
     */
    private float mZoomValue = 1.0f;
    private boolean mIsLandscape;
    private boolean mIsRawFormat;
    private boolean mHasPauseOnVideo;
    private boolean mHasTakePictureOnVideo;
    private boolean mIsFromAsd;
    /**
     * Set only after open_camera has been logged, and never cleared here, so the launch event goes
     * out at most once per instance.
     */
    private boolean mHasLogAppLaunch;
    /**
     * Numeric filter code from the effect grid, turned into a name by logFilterStyle when a
     * Filters shot is logged.
     */
    private int mFilterStyle;

    private SettingContextOutInterface mSettingProxy;


    /**
     * The instance is created when InstanceHolder is first initialised, which happens on the first
     * getInstance call; the JVM runs class initialisation once, even with concurrent callers.
     */
    private static class InstanceHolder {
        private static AnalyticsManager instance = new AnalyticsManager();
    }

    private AnalyticsManager() {

    }

    public static AnalyticsManager getInstance() {
        return InstanceHolder.instance;
    }

    public void init(IAnalyticsIndex amplitudeUtils) {
        mAnalyticsUtils = amplitudeUtils;
    }

    public void setSettingProxy(SettingContextOutInterface settingProxy) {
        LogUtil.d(TAG, "[setSettingProxy]," + "  settingProxy = " + settingProxy);
        mSettingProxy = settingProxy;
    }

    public void setCameraModeName(String cameraModeName) {
        mCameraModeName = cameraModeName;
    }

    public void setTriggerShot(String triggerShot) {
        mTriggerShot = triggerShot;
    }

    public void setTakeVideoDuration(long takeVideoDuration) {
        mTakeVideoDuration = takeVideoDuration;
    }

    public void setVideoFps(int videoFps) {
        mVideoFps = videoFps;
    }

    public void setVideoSlowMotionOptionValue(int videoSlowMotionOptionValue) {
        mVideoSlowMotionOptionValue = videoSlowMotionOptionValue;
    }

    public void setLandscape(boolean isLandscape) {
        mIsLandscape = isLandscape;
    }

    public void setRawFormat(boolean isRawFormat) {
        mIsRawFormat = isRawFormat;
    }

    public void setZoomValue(float zoomValue) {
        mZoomValue = zoomValue;
    }

    public void setHasPauseOnVideo(boolean hasPauseOnVideo) {
        mHasPauseOnVideo = hasPauseOnVideo;
    }

    public void setHasTakePictureOnVideo(boolean hasTakePictureOnVideo) {
        mHasTakePictureOnVideo = hasTakePictureOnVideo;
    }

    public void setFromAsd(boolean isFromAsd) {
        mIsFromAsd = isFromAsd;
    }

    /**
     * "0" selects Normal and any other value Filters. A non-numeric or null value makes parseInt
     * throw NumberFormatException after mCameraModeName has already been changed.
     */
    public void onEffectGridValueChanged(String value) {
        if ("0".equals(value)) {
            mCameraModeName = "Normal";
        } else {
            mCameraModeName = "Filters";
        }
        mFilterStyle = Integer.parseInt(value);
    }

    public void onResume(Context context) {
        if (mAnalyticsUtils != null) {
            mAnalyticsUtils.onResume(context);
            // Each resume before the launch event is logged posts another task, but
            // logAppLaunchMode re-checks the flag when it runs, so later tasks return without
            // logging again.
            if (!mHasLogAppLaunch) {
                mSettingProxy.getSettingHandler().post(AnalyticsManager.this::logAppLaunchMode);
            }
        }
    }

    public void onPause(Context context) {
        if (mAnalyticsUtils != null) {
            mAnalyticsUtils.onPause(context);
        }
    }

    public void logAppLaunchMode() {
        if (mAnalyticsUtils == null || mHasLogAppLaunch) {
            return;
        }
        // Returning without setting the flag leaves the launch event pending, so a later onResume
        // posts another attempt.
        if (mSettingProxy == null) {
            mHasLogAppLaunch = false;
            return;
        }
        String source;
        // Checks run in a fixed order, so a launch flagged both third-party and secure is reported
        // as "Third App"; "App Icon" is the fallback when no flag is set.
        LaunchTag launchTag = mSettingProxy.getLaunchTag();
        if (launchTag.isThirdPartyLaunched()) {
            source = "Third App";
        } else if (launchTag.isSecureLaunched()) {
            source = "Lockscreen";
        } else if (launchTag.isShortcutLaunched()) {
            source = "Shortcut";
        } else {
            source = "App Icon";
        }
        mAnalyticsUtils.logEventCustom("open_camera", "source", source);
        mHasLogAppLaunch = true;
    }

    /**
     * Builds the picture_shot properties from preferences and stored state, sends the event, then
     * sends at most one mode-specific follow-up event.
     */
    public void logPictureShotEvent() {
        if (mAnalyticsUtils == null || mSettingProxy == null) {
            return;
        }
        Map<String, String> properties = new HashMap<>();
        properties.put("flash_status",
                mSettingProxy.getPreferenceValueFromKey("pref_camera_flashmode_key"));
        if (ProductConfig.isSupportSettingHdr) {
            properties.put("hdr_status",
                    mSettingProxy.getPreferenceValueFromKey("pref_hdr_d_key"));
        }
        Size pictureSize = mSettingProxy.getPictureSize();
        // Megapixels rounded to the nearest whole number: 4080x3072 gives 12,533,760 pixels, 12.53
        // + 0.5 = 13.03, floor 13; 4000x3000 gives 12.5, floor 12.
        properties.put("picture_size_mb", String.valueOf((int) Math.floor(
                pictureSize.getWidth() * pictureSize.getHeight() * 1.0 / 1000 / 1000 + 0.5)));
        properties.put("picture_size_ratio", mSettingProxy.getPreferenceValueFromKey(
                "pref_camera_picture_aspect_ratio_key"));

        int cameraId = mSettingProxy.getCameraId();
        // Camera ids 3 and 4 take precedence over zoom, so Super Zoom is reported only for other
        // cameras, only where lens switching is supported and only above 1.1x.
        if (cameraId == 3) {
            properties.put("super_mode_status", "Wide Angle");
        } else if (cameraId == 4) {
            properties.put("super_mode_status", "Dual Lens");
        } else if (ProductConfig.isSupportLensSwitch && mZoomValue > 1.1f) {
            properties.put("super_mode_status", "Super Zoom");
        }
        String timerStatus = mSettingProxy.getPreferenceValueFromKey(
                "pref_camera_self_timer_key");
        // The timer is reported only when it is set and not "0".
        if (timerStatus != null && !"0".equalsIgnoreCase(timerStatus)) {
            properties.put("timer_status", timerStatus);
        }
        properties.put("zoom_status", String.valueOf(mZoomValue));
        if (Utils.isFrontCamera(mSettingProxy.getCameraId())) {
            properties.put("is_front_camera", "1");
            String capturedMirrorValue = mSettingProxy.getPreferenceValueFromKey(
                    "pref_capture_mirror_key");
            if ("on".equals(capturedMirrorValue)) {
                properties.put("front_mirror", capturedMirrorValue);
            }
        }
        // Trigger, ASD and raw flags are cleared after this event, so each is reported for one
        // shot only.
        if (mTriggerShot != null) {
            properties.put("trigger_shot", mTriggerShot);
            mTriggerShot = null;
        }
        if (mIsFromAsd) {
            properties.put("from_asd", "1");
            mIsFromAsd = false;
        }
        // Landscape is not cleared here; it keeps being reported until setLandscape(false).
        if (mIsLandscape) {
            properties.put("is_landscape", "1");
        }
        if (mIsRawFormat) {
            properties.put("raw_format", "1");
            mIsRawFormat = false;
        }
        String antiBandingMode = mSettingProxy.getPreferenceValueFromKey(
                "pref_camera_antibanding_key");
        // The anti-flicker value is reported only when it is something other than "auto", compared
        // ignoring case.
        if (!"auto".equalsIgnoreCase(antiBandingMode)) {
            properties.put("anti_flicker", antiBandingMode);
        }
        if (ProductConfig.isSupportWaterMark) {
            String waterMarkLogo = mSettingProxy.getPreferenceValueFromKey(
                    "pref_shutter_watermark_logo_key");
            if ("on".equals(waterMarkLogo)) {
                properties.put("has_watermark", "1");
            }
        }
        if (mCameraModeName != null) {
            properties.put("camera_mode", mCameraModeName);
        }
        // The follow-up config event is sent after picture_shot. A Burst shot switches the mode
        // name back to "Normal" for the next event unless a caller sets it again.
        mAnalyticsUtils.logEventCustom("picture_shot", properties);
        if ("Professional".equals(mCameraModeName)) {
            logProfessionalModeConfig();
        } else if ("Portrait".equals(mCameraModeName)) {
            logPortraitModeConfig();
        } else if ("Filters".equals(mCameraModeName)) {
            logFilterStyle(mFilterStyle);
        } else if ("Burst".equals(mCameraModeName)) {
            mCameraModeName = "Normal";
        }
    }

    /**
     * Builds video_shot properties. Unlike the picture event, the mode-specific config event is
     * sent before video_shot itself.
     */
    public void logVideoShotEvent() {
        if (mAnalyticsUtils == null || mSettingProxy == null) {
            return;
        }
        Map<String, String> properties = new HashMap<>();
        if (mCameraModeName != null) {
            properties.put("video_mode", mCameraModeName);
        }
        int cameraId = mSettingProxy.getCameraId();
        // Camera 4 gets no super_mode_status here, unlike the picture event's Dual Lens, and it
        // also skips the Super Zoom check.
        if (cameraId == 3) {
            properties.put("super_mode_status", "Wide Angle");
        } else if (cameraId != 4 && ProductConfig.isSupportLensSwitch && mZoomValue > 1.1f) {
            properties.put("super_mode_status", "Super Zoom");
        }
        if (ProductConfig.isSupportVideoStabilization) {
            String videoStabilizationStatus = mSettingProxy.getPreferenceValueFromKey(
                    "pref_video_stabilization_key");
            if ("on".equalsIgnoreCase(videoStabilizationStatus)) {
                properties.put("stabilization_status", videoStabilizationStatus);
            }
        }
        if (ProductConfig.isSupportVideoNight) {
            String videoNightStatus = mSettingProxy.getPreferenceValueFromKey(
                    "pref_video_night_key");
            if ("on".equalsIgnoreCase(videoNightStatus)) {
                properties.put("3dnr_status", videoNightStatus);
            }
        }
        String videoQuality = mSettingProxy.getPreferenceValueFromKey("pref_video_quality_key");
        // Only these five quality values are mapped; any other value leaves video_size out.
        if ("4".equals(videoQuality)) {
            properties.put("video_size", "480P");
        } else if ("5".equals(videoQuality)) {
            properties.put("video_size", "720P");
        } else if ("6".equals(videoQuality)) {
            properties.put("video_size", "1080P");
        } else if ("-100".equals(videoQuality)) {
            properties.put("video_size", "fullscreen");
        } else if ("-101".equals(videoQuality)) {
            properties.put("video_size", "1080+");
        }

        // Frame rates of 30 or below are not reported.
        if (mVideoFps > 30) {
            properties.put("video_fps", String.valueOf(mVideoFps));
        }
        properties.put("flash_status",
                mSettingProxy.getPreferenceValueFromKey("pref_camera_flashmode_key"));
        if (mHasPauseOnVideo) {
            properties.put("has_pause", "1");
            mHasPauseOnVideo = false;
        }
        if (mHasTakePictureOnVideo) {
            properties.put("picture_shot", "1");
            mHasTakePictureOnVideo = false;
        }
        // Integer division truncates, so 5999 becomes "5" and anything under 1000 becomes "0".
        properties.put("duration", String.valueOf(mTakeVideoDuration / 1000));
        if (mTriggerShot != null) {
            properties.put("trigger_shot", mTriggerShot);
            mTriggerShot = null;
        }
        if (mIsLandscape) {
            properties.put("is_landscape", "1");
        }
        if (Utils.isFrontCamera(mSettingProxy.getCameraId())) {
            properties.put("is_front_camera", "1");
        }
        if ("Slow Motion".equalsIgnoreCase(mCameraModeName)) {
            logVideoSlowMotionModeConfig();
        } else if ("Time Lapse".equalsIgnoreCase(mCameraModeName)) {
            logVideoTimeLapseModeConfig();
        } else if ("Short video".equals(mCameraModeName)) {
            // The current event has already recorded "Short video" as video_mode; the rename
            // affects only later events.
            mCameraModeName = "Normal video";
        }
        mAnalyticsUtils.logEventCustom("video_shot", properties);
    }

    public void logOpenGalleryEvent(boolean fromRoll) {
        if (mAnalyticsUtils == null || mSettingProxy == null) {
            return;
        }
        // The map is built inside the posted task, so each call gets its own map. mAnalyticsUtils
        // is read again when the task runs on the handler.
        mSettingProxy.getSettingHandler().post(() -> {
            Map<String, String> properties = new HashMap<>();
            // Both branches send the same event; the only difference is that from_roll is present
            // when true.
            if (fromRoll) {
                properties.put("from_roll", "1");
                mAnalyticsUtils.logEventCustom("open_gallery", properties);
            } else {
                mAnalyticsUtils.logEventCustom("open_gallery", properties);
            }
        });
    }

    public void logShareMedia(boolean isVideo) {
        if (mAnalyticsUtils == null || mSettingProxy == null) {
            return;
        }
        mSettingProxy.getSettingHandler().post(() -> {
            Map<String, String> properties = new HashMap<>();
            // is_video is included only for videos; otherwise the event goes out with no
            // properties.
            if (isVideo) {
                properties.put("is_video", "1");
                mAnalyticsUtils.logEventCustom("share_media", properties);
            } else {
                mAnalyticsUtils.logEventCustom("share_media", properties);
            }
        });
    }

    public void logGoogleLensEvent() {
        if (mAnalyticsUtils == null || mSettingProxy == null) {
            return;
        }
        mSettingProxy.getSettingHandler().post(() -> {
            Map<String, String> properties = new HashMap<>();
            // The source property is always "Normal" for this event.
            properties.put("source", "Normal");
            mAnalyticsUtils.logEventCustom("open_google_lens", properties);
        });
    }

    private void logPortraitModeConfig() {
        if (mAnalyticsUtils == null || mSettingProxy == null) {
            return;
        }
        Map<String, String> properties = new HashMap<>();
        properties.put("blur_value",
                mSettingProxy.getPreferenceValueFromKey("pref_portrait_level_key"));
        mAnalyticsUtils.logEventCustom("picture_portrait_config", properties);
    }

    private void logProfessionalModeConfig() {
        if (mAnalyticsUtils == null || mSettingProxy == null) {
            return;
        }
        Map<String, String> properties = new HashMap<>();
        properties.put("saturation",
                mSettingProxy.getPreferenceValueFromKey("pref_camera_saturation_key"));
        properties.put("iso",
                mSettingProxy.getPreferenceValueFromKey("pref_camera_iso_key"));
        properties.put("ev",
                mSettingProxy.getPreferenceValueFromKey("pref_camera_exposure_key"));
        properties.put("white_balance",
                mSettingProxy.getPreferenceValueFromKey("pref_camera_wb_mode_key"));
        properties.put("focus",
                mSettingProxy.getPreferenceValueFromKey("pref_manual_focus_key"));
        mAnalyticsUtils.logEventCustom("picture_pro_config", properties);
    }

    private void logVideoTimeLapseModeConfig() {
        if (mAnalyticsUtils == null || mSettingProxy == null) {
            return;
        }
        Map<String, String> properties = new HashMap<>();
        properties.put("video_mode", mCameraModeName);
        // The preference is cast to ListPreference, so any other type throws ClassCastException.
        // substring(1) drops the first character of the displayed entry, and an empty entry throws
        // StringIndexOutOfBoundsException.
        String entry = ((ListPreference) mSettingProxy.getCameraPreference(
                "pref_video_time_lapse_frame_interval_key")).getEntry();
        properties.put("timelapse_value", entry.substring(1));
        mAnalyticsUtils.logEventCustom("video_timelapse_config", properties);
    }

    private void logVideoSlowMotionModeConfig() {
        // Needs no settings proxy, because it reports only stored fields.
        if (mAnalyticsUtils == null) {
            return;
        }
        Map<String, String> properties = new HashMap<>();
        properties.put("video_mode", mCameraModeName);
        properties.put("slowmotion_value", String.valueOf(mVideoSlowMotionOptionValue));
        mAnalyticsUtils.logEventCustom("video_slowmotion_config", properties);
    }

    private void logFilterStyle(int filterStyle) {
        if (mAnalyticsUtils == null) {
            return;
        }
        String filterName;
        // Only the eight listed codes produce a name; any other code, including 0, maps to "None",
        // and no event is sent for it.
        if (filterStyle == 7) {
            filterName = "Grey";
        } else if (filterStyle == 9) {
            filterName = "Sepia";
        } else if (filterStyle == 20) {
            filterName = "Tint";
        } else if (filterStyle == 16) {
            filterName = "Cross Process";
        } else if (filterStyle == 19) {
            filterName = "Temperature";
        } else if (filterStyle == 10) {
            filterName = "Documentary";
        } else if (filterStyle == 21) {
            filterName = "Vignetting";
        } else if (filterStyle == 6) {
            filterName = "Focus";
        } else {
            filterName = "None";
        }
        if (!"None".equalsIgnoreCase(filterName)) {
            mAnalyticsUtils.logEventCustom("picture_filter_config", "filter_name", filterName);
        }
    }
}

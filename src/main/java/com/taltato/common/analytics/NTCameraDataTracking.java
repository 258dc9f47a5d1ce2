/*
 * Sends camera analytics events to an AppTracking delegate under the domain "NTCamera" from a
 * lazily created process-wide singleton. Every event ends in trackingData(Bundle); the String and
 * int overloads log the pair, wrap it as a one-entry Bundle keyed by the event name and forward
 * it. setAppTracking must supply the delegate first; until then, or after the delegate has failed,
 * those overloads still write a debug log but nothing is sent. setVolumeShutter sets a flag
 * appended to capture_info events, and the static helpers resolve English resource strings and map
 * video mode ids.
 */
package com.taltato.common.analytics;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.taltato.common.utils.LogUtil;
import com.taltato.experience.AppTracking;

import java.util.Locale;

public class NTCameraDataTracking {

    private static final String TAG = "NTCameraDataTracking";

    /**
     * These strings serve as event names; passed to the String or int trackingData overloads, each
     * one becomes the single key of the Bundle that is sent.
     */
    public static final String trackingManualModeCapture = "manualmode_capture";
    public static final String trackingManualModeRawCapture = "manualmode_raw_capture";
    public static final String trackingPanoramaCapture = "panorama_capture";

    public static final String trackingPanoramaNightCapture = "panorama_night_capture";
    public static final String trackingTimelapseRecord = "timelapse_record";
    public static final String trackingSlowMotionRecord = "slowmotion_record";
    public static final String trackingMacroCapture = "macro_capture";
    public static final String trackingUWCapture = "uw_capture";
    public static final String trackingLLHDRCapture = "llhdr_capture";
    public static final String trackingDocCorrectiveCapture = "doc_corrective_capture";
    public static final String trackingHDRCapture = "hdr_capture";
    public static final String trackingSceneDetection = "scene_detection";
    public static final String trackingHighQualityCapture = "high_quality_capture";
    public static final String trackingBackLivePhotoCapture = "back_live_photo_capture";
    public static final String trackingBackZoomCapture = "back_zoom_capture";
    public static final String trackingFrontBeautyCaptureLevel = "frontbeauty_capture_level";
    public static final String trackingFrontBokehCaptureLevel = "frontbokeh_capture_level";
    public static final String trackingFrontLivePhotoCapture = "front_live_photo_capture";
    public static final String trackingRearBokehCaptureLevel = "rearbokeh_capture_level";
    public static final String trackingRearBokehBeautyCaptureLevel = "rearbokehmode_beauty_capture_level";


    /**
     * trackingMultiCaptureInfo is the only event name that trackingData(String, String) checks;
     * its value gets the volume shutter flag appended.
     */
    public static final String trackingMultiCaptureInfo = "capture_info";
    public static final String trackingVideoInfo = "video_info";
    public static final String trackingCapture = "capture";              // 当前拍照状态：key/smile/touch
    public static final String trackingLedFillLight = "led_fill_light";  // led fill light:On/Off/Auto
    public static final String trackingLedVideoIndicator = "led_video_indicator"; //LED Video recording indicator:On/Off
    public static final String trackingRecordingLight = "recording_light";//尾灯    On/Off
    public static final String trackingShutterSound = "shutter_sound";  //快门音效        On/Off
    public static final String trackingBrightnessAdjust = "brightness_adjust";
    public static final String trackingTapShot = "tap_shoot";  //Tap Shoot Mode  On/Off
    public static final String trackingMirrorFront = "mirror_front";  //Mirror front Camera  On/Off
    public static final String trackingPressHoldShutter = "press_hold_shutter";  //长按快门 On/Off
    public static final String trackingSaveLocation = "save_location";  // Save Location  On/Off/Always
    public static final String trackingLedLedCountDown = "led_count_down"; //Countdown 闪光灯
    public static final String trackingQrScannerStatus = "qr_scan";  //二维码识别 On/Off
    public static final String trackingMultiVideoRecordingInfo = "video_record_info";
    public static final String trackingBackVideoRecord = "total_back_video_record";
    public static final String trackingFrontVideoRecord = "total_front_video_record";
    public static final String trackingUltraWideVideoRecord = "ultrawide_video_record";
    public static final String trackingZoomVideoRecord = "zoom_video_record";
    public static final String trackingHdrVideoRecord = "hdr_video_record";
    public static final String trackingGlyphVideoRecord = "glyph_video_record";
    public static final String trackingSuperNightVideoRecord = "supernight_video_record";
    public static final String trackingUltraHdr = "ultra_XDR";
    public static final String trackingUltraHDRInfo = "Ultra_hdr_info";

    public static final String trackingCaptureFlashMode = "flash_capture_mode";
    public static final String trackingAfLensStatus = "af_lens_status";
    public static final String trackingNightModeCapture = "night_mode_capture";
    public static final String trackingNightModeIconShow = "night_mode_icon_show";

    public static final String trackingPhotoInfo = "photo_info";

    public static final String trackingVideoQuality = "video_quality";

    public static final String trackingVideoEncoding = "video_encoding";

    public static final String trackingWaterMarkStatus = "watermark";  //水印On/off
    public static final String trackingGridStatus = "grid"; //网格线On/Off
    public static final String trackingLevelStatus = "level";  //水平线On/Off

    public static final String trackingQuality = "quality";   // Quality    High/mid/low
    public static final String trackingAlgorithmPerformanceInfo = "algorithm_time_info";
    public static final String trackingCaptureTimeInfo = "capture_time_info";

    public static final String trackingActivateType = "activate_type";
    public static final String trackingEnterMethod = "enter_method";

    /**
     * Passed as the domain on every logProductEvent call, so all events from this class share it.
     */
    public static final String trackingDomain = "NTCamera";
    /**
     * volatile lets getInstance's double-checked locking publish a fully built instance to other
     * threads without taking the lock on every call.
     */
    private static volatile NTCameraDataTracking dataTrackingInstance;
    /**
     * Null until setAppTracking runs, and reset to null after a NoSuchMethodError, which turns
     * trackingData(Bundle) into a no-op until a new delegate is set.
     */
    private AppTracking appTracking;
    /**
     * Written only by setVolumeShutter and read only when a capture_info event is built.
     */
    private boolean isVolumeShutter;

    private NTCameraDataTracking() {
        isVolumeShutter = false;
    }

    /**
     * The first null check skips the lock once the instance exists; the second, inside the lock,
     * stops two threads that both saw null from creating two instances.
     */
    public static NTCameraDataTracking getInstance() {
        if (dataTrackingInstance == null) {
            synchronized (NTCameraDataTracking.class) {
                if (dataTrackingInstance == null) {
                    dataTrackingInstance = new NTCameraDataTracking();
                }
            }
        }
        return dataTrackingInstance;
    }

    /**
     * Catches only NoSuchMethodError, which the runtime throws when the AppTracking class present
     * lacks logProductEvent with this signature; the delegate is then dropped so the warning
     * appears once instead of on every event. Any other exception from logProductEvent propagates
     * to the caller.
     */
    public void trackingData(Bundle bundle) {
        if (appTracking != null) {
            try {
                appTracking.logProductEvent(trackingDomain, bundle);
            } catch (NoSuchMethodError e) {
                LogUtil.w(TAG, "trackingData: ", e);
                appTracking = null;
            }
        }
    }

    /**
     * 埋点记录
     *
     * @param eventName eventName
     * @param value     value
     */
    public void trackingData(String eventName, String value) {
        // eventName must not be null, because equals is called on it. For capture_info, a value
        // "a:1" becomes "a:1;VolumeShutter:true" when the flag is set, and a null value becomes
        // "null;VolumeShutter:false" when it is not.
        if (eventName.equals(trackingMultiCaptureInfo)) {  // put volume shutter status into capture info
            value = value + ";VolumeShutter:" + isVolumeShutter;
        }
        LogUtil.d(TAG, "trackingData, event:" + eventName + ", value:" + value);
        Bundle bundle = new Bundle();
        bundle.putString(eventName, value);
        trackingData(bundle);

    }

    /**
     * 埋点记录
     *
     * @param eventName eventName
     * @param value     value
     */
    public void trackingData(String eventName, int value) {
        // No event name gets special handling here, so the volume shutter flag is never added to
        // int-valued events.
        LogUtil.d(TAG, "trackingData, event:" + eventName + ", int value:" + value);
        Bundle bundle = new Bundle();
        bundle.putInt(eventName, value);
        trackingData(bundle);
    }

    public void setAppTracking(AppTracking appTracking) {
        this.appTracking = appTracking;
    }

    public void setVolumeShutter(boolean isVolumeShutter) {
        this.isVolumeShutter = isVolumeShutter;
    }

    /**
     * Reads the id through a Resources object built for Locale.ENGLISH, so the result ignores the
     * device language. Any failure, such as an id that does not exist, is printed and yields the
     * literal "-1".
     */
    public static String getEnglishString(Context context, int id) {
        String returnValue = "-1";
        try {
            Resources resources = getLocalizedResources(context, Locale.ENGLISH);
            returnValue = resources.getString(id);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    private static Resources getLocalizedResources(Context context, Locale desiredLocale) throws Exception {
        // The configuration is copied before setLocale so the context's own Resources keep their
        // locale; the new Resources object shares the context's assets and display metrics.
        Configuration conf = new Configuration(context.getResources().getConfiguration());
        conf.setLocale(desiredLocale);
        return new Resources(context.getAssets(), context.getResources().getDisplayMetrics(), conf);
    }

    // maps a local mode id to the tracking mode id; unknown modes map to 0
    public static int convertVideoModeId(int localModeId) {
        int trackingModeId = 0;
        // Only three ids are recognised: 5→1, 11→2 and 7→3; for example 6 returns 0.
        if (localModeId == 5) {
            trackingModeId = 1;
        } else if (localModeId == 11) {
            trackingModeId = 2;
        } else if (localModeId == 7) {
            trackingModeId = 3;
        }
        return trackingModeId;
    }
}

/*
 * Turns a camera launch intent into a camera id, a launch-mode flag set, a sub mode and, for
 * widget launches, a set of per-widget settings that are forced into the setting context. init
 * must run first, because it stores the intent that several getters read and works out whether SAT
 * may be used. The camera-id step (parseCameraId or parseCameraIdByNewIntent) also stores the
 * assistant mode extras that the sub-mode helpers read later, so it has to run before the mode
 * step for those helpers to see them. Widget extras are cached by parseWidgetParam and applied
 * afterwards through checkWidgetPrefForSize and checkWidgetPrefForOtherSettings, which sets the
 * flag behind isWidgetParamInited. tryToParseIdAndModeFromNewIntent compares a later intent with
 * this state and reports what changed through LaunchIntentParserListener.
 */
package com.taltato.common.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.taltato.common.R;
import com.taltato.common.preference.ListPreference;
import com.taltato.common.preference.ProgressPreference;
import com.taltato.common.shortcutwidget.config.CameraConfig;
import com.taltato.common.shortcutwidget.config.evconfig.EVConfigFactory;
import com.taltato.common.shortcutwidget.ui.CameraConfigFragment;
import com.taltato.common.utils.BeautyUtil;
import com.taltato.common.utils.FeatureConfig;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.Objects;

public class LaunchIntentParser {

    public final String TAG = "LaunchIntentParser";

    /**
     * Sentinel for "no camera id from the intent"; parseCameraId falls back to the stored
     * camera-id preference when it sees this value.
     */
    private static final int INVALID_VALUE_CAMERA_ID = -1;

    /**
     * String forms of a widget on/off extra value.
     */
    public static final String WIDGET_EXTRA_VALUE_OFF = "0";
    public static final String WIDGET_EXTRA_VALUE_ON = "1";

    /**
     * Focal-length string from product config; when a widget's zoom value equals it exactly,
     * parseWidgetParam sends a non-SAT back launch to the wide-angle camera.
     */
    private static final String WIDE_LEN_FOCAL_LENGTH_35MM_FILM = ProductConfig.wideLenFocalLength35mmFilm;

    private SettingContext mSettingContext;
    private Intent mIntent;
    private LaunchTag mLaunchTag;
    private CameraModeTag mModeTag;

    /**
     * Starts as the sentinel and is set by parseCameraId, parseCameraIdByNewIntent, the widget
     * branch of parseWidgetParam, and the stored-widget restore in
     * tryToParseIdAndModeFromNewIntent.
     */
    private int mCameraId = INVALID_VALUE_CAMERA_ID;
    private boolean mIsInTestingMode = false;

    /**
     * parseWidgetParam overwrites every widget field on each call, so an extra absent from the
     * intent leaves null or false here, not the earlier value.
     */
    private String mWidgetZoomValue = "";
    private String mWidgetEVValue = "";
    /**
     * Both null and "-1" mean the launch did not come from a widget; parseWidgetId sets
     * mIsFromWidget from that test.
     */
    private String mWidgetId = "-1";
    private boolean mIsFromWidget = false;

    /**
     * Timer length in milliseconds, as a string. parseGoogleAssistantTimer fills it and
     * fetchGoogleAssistTimerDuration hands it out once.
     */
    private String mGoogleAssistTimerDuration;

    private boolean mIsWaterMark = false;

    private boolean mIsRaw = false;
    private boolean mIsMotionPhoto = false;
    private boolean mIsActionMode = false;
    /**
     * Volatile, so a reader on another thread sees the change. parseWidgetId clears it, and the
     * end of checkWidgetPrefForOtherSettings sets it.
     */
    private volatile boolean mWidgetParamInited;


    private String mHDR = null;

    private String mRatio = null;
    private String mRatioEntry = null;
    /**
     * The assistant camera mode and the front-camera flag are written by tryToGetIntentCameraId
     * and read later by the assistant sub-mode helpers and setCameraToBackByGoolgleAction.
     */
    private String mGoogleExtraCameraMode;
    private String mResFps = null;
    private String mCameraFlash = null;
    private String mCameraTimer = null;
    private String mCameraFilter = null;
    private String mRetouching = null;
    private String mBokeh = null;
    private String mTimeLapseSpeed = null;
    private String mQuality = null;
    private String mCameraColorMode = null;
    private boolean mGoolgeExtraIsFront;
    /**
     * Computed in init. It decides whether fallback back-camera choices use the SAT camera id or
     * the first back camera.
     */
    private boolean isSupportSAT;
    /**
     * Used only by tryToParseIdAndModeFromNewIntent, to report widget, camera-id or mode changes.
     */
    private LaunchIntentParserListener mListener;

    /**
     * Stores the collaborators only; nothing is parsed until init and the parse methods run.
     */
    public LaunchIntentParser(SettingContext settingContext, LaunchIntentParserListener listener) {
        mSettingContext = settingContext;
        mListener = listener;
    }

    /**
     * Stores the intent that the MediaStore getters and parseGoogleAssistantTimer read, and clears
     * the widget flag. SAT is allowed when the product supports it and either the high picture
     * size preference is not "on" or the intent is a capture request from another app. So a
     * capture request keeps SAT even with high picture size on.
     */
    public void init(Intent intent) {
        mIntent = intent;
        mIsFromWidget = false;
        boolean isHighPictureSize = "on".equals(mSettingContext
                .getPreferenceValueFromKey("pref_camera_high_picture_size_key"));
        isSupportSAT = (ProductConfig.isSupportSAT && !isHighPictureSize)
                || (ProductConfig.isSupportSAT && isThirdPartyApp(intent));
    }

    /**
     * The duration-limit extra is in seconds, and an absent extra gives 0. For example, 30 seconds
     * returns 30000.
     */
    public int getMaxVideoDurationInMs() {
        int seconds = mIntent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0);
        return 1000 * seconds;
    }

    public boolean isQuickCapture() {
        return mIntent.getBooleanExtra("android.intent.extra.quickCapture", false);
    }

    /**
     * Byte limit from the intent, or 0 when the extra is absent.
     */
    public long getVideoSizeLimit() {
        return mIntent.getLongExtra(MediaStore.EXTRA_SIZE_LIMIT, 0);
    }

    /**
     * Null when the intent has no extras bundle or no output Uri in it.
     */
    public Uri getMediaStoreOutPut() {
        Uri output = null;
        Bundle myExtras = mIntent.getExtras();
        if (myExtras != null) {
            output = (Uri) myExtras.getParcelable(MediaStore.EXTRA_OUTPUT);
        }
        return output;
    }

    /**
     * mLaunchTag is created only in parseCameraMode, so that method must have run before this is
     * called.
     */
    public boolean isSecureCamera() {
        return mLaunchTag.isSecureLaunched();
    }

    public CameraModeTag getCameraModeTag() {
        return mModeTag;
    }

    public int getCameraId() {
        return mCameraId;
    }

    public LaunchTag getLaunchTag() {
        return mLaunchTag;
    }

    public boolean isInTestingMode() {
        return mIsInTestingMode;
    }

    /**
     * Returns the requested CamcorderProfile quality as a decimal string, or QUALITY_720P when the
     * quality extra is absent. The size and duration values are only logged here.
     */
    public String parseVideoQuality() {
        LogUtil.i(TAG, "videoSize Limit:" + getVideoSizeLimit() + ", "
                + getMaxVideoDurationInMs());
        if (getVideoSizeLimit() == 0) {
            getMaxVideoDurationInMs();
        }

        int quality = CamcorderProfile.QUALITY_720P;
        if (mIntent.hasExtra(MediaStore.EXTRA_VIDEO_QUALITY)
                ) {
            quality = mIntent.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY,
                    CamcorderProfile.QUALITY_720P);
        }
        return String.valueOf(quality);
    }

    // Parse launch intent to camera mode.
    public void parseCameraMode(Intent intent) {
        // Fresh tags on each call, so the launch flag and the sub mode start from their class
        // defaults before the action is looked at.
        mModeTag = new CameraModeTag();
        mLaunchTag = new LaunchTag();
        int launchedFlag = mLaunchTag.getLaunchMode();
        int subMode = mModeTag.getSubMode();
        // Computed once and reused by the video, still-image and secure branches below.
        boolean isGoogleIntent = isGoogleAssistantIntent(intent);

        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case MediaStore.ACTION_IMAGE_CAPTURE:
                case MediaStore.ACTION_IMAGE_CAPTURE_SECURE:
                    // Capture requests OR bits 4 and 8 onto the flag, so the result is never
                    // exactly 1 and the configured default module below is not applied.
                    launchedFlag = launchedFlag | 4 | 8;
                    break;

                case "com.android.camera.VideoCamera":
                case MediaStore.ACTION_VIDEO_CAPTURE:
                case MediaStore.INTENT_ACTION_VIDEO_CAMERA:
                    launchedFlag = launchedFlag | 4 | 0x10;
                    if (action.equals(MediaStore.INTENT_ACTION_VIDEO_CAMERA)) {
                        // The plain video-camera action replaces the whole flag with 1, so the
                        // configured default module check further down applies to it too.
                        launchedFlag = 1;
                    }
                    if (isGoogleIntent) {
                        // Assistant video requests can become time lapse or slow motion, depending
                        // on the mode extra stored during the id parse.
                        subMode = parseGoogleExtraVideoMode(intent, ModeIndex.VIDEO_ID);
                    } else {
                        subMode = ModeIndex.VIDEO_ID;
                    }
                    break;

                case "android.media.action.SHORTCUT_CAMERA":
                    // Shortcut launches only add bit 0x40; the sub mode keeps its default.
                    launchedFlag = launchedFlag | 0x40;
                    break;

                case "com.taltato.camera.DualCamera":
                    // The dual-camera action forces the bokeh sub mode.
                    launchedFlag = launchedFlag | 8;
                    subMode = ModeIndex.BOKEH_ID;
                    break;

                case MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA:
                    // Assistant still-image requests can switch to panorama, bokeh, portrait,
                    // manual, beauty or night. Any other request keeps the default sub mode.
                    if (isGoogleIntent)
                        subMode = parseGoogleExtraPhotoMode(intent, subMode);
                    launchedFlag = 1;
                    break;

                case MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE:
                case "android.media.action.SHORTCUT_CAMERA_SECURE":
                    // Secure still-image and secure shortcut launches add bits 2 and 0x40.
                    // Assistant extras can still change the sub mode.
                    launchedFlag = launchedFlag | 2 | 0x40;
                    if (isGoogleIntent) {
                        subMode = parseGoogleExtraPhotoMode(intent, subMode);
                    }
                    break;

                default:
                    // Any unrecognised action gets flag 1, the same as a null action below.
                    launchedFlag = 1;
                    break;
            }
        } else {
            launchedFlag = 1;
        }

        // The overrides below run in order, and each later one wins: main mode "video", then the
        // assistant open-in-video extra, then the configured default module when the flag is
        // exactly 1, then an explicit sub-mode name.
        String mainMode = intent.getStringExtra("android.intent.extras.CAMERA_MAIN_MODE");
        if (null != mainMode && mainMode.equalsIgnoreCase("video")) {
            subMode = ModeIndex.VIDEO_ID;

        }
        if (intent.getBooleanExtra("com.google.assistant.extra.OPEN_IN_VIDEO_MODE", false)) {
            subMode = ModeIndex.VIDEO_ID;
        }
        if (1 == launchedFlag) {
            // For example, a plain still-image launch with a configured default module starts in
            // that module, even if the main-mode extra picked video above.
            String defaultModuleKey = FeatureConfig.getFinalConfigString("pref_camera_module_key");
            if (defaultModuleKey != null) {
                subMode = CameraModeTag.getSubModeByName(defaultModuleKey);
                LogUtil.d(TAG, "config default mode = " + defaultModuleKey);
            }
        }

        String subModeName = intent.getStringExtra("android.intent.extras.CAMERA_SUB_MODE");
        if (subModeName != null) {
            LogUtil.i(TAG, "parseCameraMode: " + subModeName);
            // The name "halbokeh" sets a static product flag before it is treated as "bokeh", so
            // its effect reaches code beyond this parser.
            if ("halbokeh".equals(subModeName)) {
                ProductConfig.useHalBokeh = true;
                subModeName = "bokeh";
            }
            // The mapped index replaces whatever the steps above chose.
            int modeIndex = CameraModeTag.getSupportSubModeByName(subModeName);
            subMode = modeIndex;
        }

        mLaunchTag.setLaunchMode(launchedFlag);
        mModeTag.setSubMode(subMode);

        // The widget id must be parsed first, because parseWidgetParam acts on mIsFromWidget.
        parseWidgetId(intent);
        parseWidgetParam(intent, subMode);

        // Testing mode changes only when the launchmode extra is present. Otherwise the value from
        // an earlier intent stays.
        if (intent.hasExtra("launchmode")) {
            String launchmode = intent.getStringExtra("launchmode");
            if (launchmode != null && launchmode.equalsIgnoreCase("TestingMode")) {
                mIsInTestingMode = true;
            } else {
                mIsInTestingMode = false;
            }
        }
        LogUtil.d(TAG, "parseCameraMode subMode = " + subMode + " launchMode " + launchedFlag);
        // Forces the module preference so that the stored settings match the chosen sub mode.
        mSettingContext.updatePreferenceValueForced("pref_camera_module_key",
                ModeIndex.getModeValue(subMode));
    }

    /**
     * Copies every widget extra into fields. For widget launches only, it then caps the zoom,
     * migrates the widget's stored flash value and chooses a back camera id. Returns the widget id
     * current at the time.
     */
    private String parseWidgetParam(Intent intent, int subMode) {
        mWidgetZoomValue = intent.getStringExtra("android.intent.extras.CAMERA_FOCALLENGTH_VALUE");
        mWidgetEVValue = intent.getStringExtra("android.intent.extras.CAMERA_EV_VALUE");
        mIsRaw = intent.getBooleanExtra("android.intent.extras.CAMERA_RAW_VALUE", false);
        mIsMotionPhoto = intent.getBooleanExtra("android.intent.extras.CAMERA_MOTION_PHOTO", false);
        mIsActionMode = intent.getBooleanExtra("android.intent.extras.CAMERA_ACTION_MODE", false);
        mIsWaterMark = intent.getBooleanExtra("android.intent.extras.CAMERA_WATERMARK", false);
        mHDR = intent.getStringExtra("android.intent.extras.CAMERA_HDR");
        mRatio = intent.getStringExtra("android.intent.extras.CAMERA_RATIO");
        mRatioEntry = intent.getStringExtra("android.intent.extras.CAMERA_RATIO_ENTRY");
        mResFps = intent.getStringExtra("android.intent.extras.CAMERA_RES_FPS");
        mCameraFlash = intent.getStringExtra("android.intent.extras.CAMERA_FLASH");
        mCameraTimer = intent.getStringExtra("android.intent.extras.CAMERA_TIMER");
        mCameraFilter = intent.getStringExtra("android.intent.extras.CAMERA_FILTER");
        mRetouching = intent.getStringExtra("android.intent.extras.CAMERA_RETOUCHING");
        mBokeh = intent.getStringExtra("android.intent.extras.CAMERA_BOKEH");
        mTimeLapseSpeed = intent.getStringExtra("android.intent.extras.CAMERA_SPEED");
        mQuality = intent.getStringExtra("android.intent.extras.CAMERA_QUALITY_VALUE");
        mCameraColorMode = intent.getStringExtra("android.intent.extras.CAMERA_COLOR_MODE");

        if (mIsFromWidget) {
            // Action mode, HDR video, slow motion and mode 10 cap the widget zoom at 2x.
            if ((mIsActionMode || (subMode == ModeIndex.VIDEO_ID && CameraConfig.VIDEO_HDR_ON.equals(mHDR))
                    || (subMode == ModeIndex.SLOW_MOTION_ID) || (ModeIndex.BOKEH_ID == subMode))) {

                // Both focal strings are read as the integer before "mm". Example with a base of
                // "26mm": a widget value of "60mm" parses to 60, which is at least 26 × 2.1 =
                // 54.6, so it becomes "52mm"; "50mm" stays as it is.
                int mBaseFocalLen35mmFilmLen = Integer.parseInt(ProductConfig.baseFocalLength35mmFilmX1.substring(0,
                        ProductConfig.baseFocalLength35mmFilmX1.indexOf("mm")));
                int mFocalLen35mmFilmLen = Integer.parseInt(mWidgetZoomValue.substring(0,
                        mWidgetZoomValue.indexOf("mm")));
                if (mFocalLen35mmFilmLen >= (mBaseFocalLen35mmFilmLen * 2.1)) {
                    LogUtil.d(TAG, "over rider before mWidgetZoomValue :" + mWidgetZoomValue);
                    mWidgetZoomValue = (int) (mBaseFocalLen35mmFilmLen * 2) + "mm";
                }
            }
            // Each widget has its own preferences file, named from the widget key and the widget
            // id. The flash entry label falls back to the flash summary string when none is
            // stored.
            SharedPreferences  mSharedPreferences= mSettingContext.getApplicationContext().getSharedPreferences(CameraConfigFragment.KEY_CAMERA_WIDGET + "_" + mWidgetId,
                    Context.MODE_PRIVATE);
            String preFlashEntry=mSharedPreferences.getString(CameraConfigFragment.KEY_CAMERA_MODE_FLASH_ENTRY,
                    mSettingContext.getApplicationContext().getResources().getString(R.string.camera_flash_light_summary));
            // The flash value from the intent may be replaced here, and the replacement is also
            // written back to the widget's file.
            mCameraFlash = updateFlashValueFrom23114uToOthers(preFlashEntry, mCameraFlash,mSharedPreferences);
        }

        LogUtil.i(TAG, "parseWidgetParam mWidgetZoomValue: " + mWidgetZoomValue);
        LogUtil.i(TAG, "parseWidgetParam mIsRaw: " + mIsRaw);
        LogUtil.i(TAG, "parseWidgetParam mWidgetEVValue: " + mWidgetEVValue);
        LogUtil.i(TAG, "parseWidgetParam mIsWaterMark: " + mIsWaterMark);
        LogUtil.i(TAG, "parseWidgetParam mIsMotionPhoto: " + mIsMotionPhoto);
        LogUtil.i(TAG, "parseWidgetParam mIsActionMode: " + mIsActionMode);
        LogUtil.i(TAG, "parseWidgetParam mRatio: " + mRatio);
        LogUtil.i(TAG, "parseWidgetParam mHDR: " + mHDR);
        LogUtil.i(TAG, "parseWidgetParam mResFps: " + mResFps);
        LogUtil.i(TAG, "parseWidgetParam mCameraFlash: " + mCameraFlash);
        LogUtil.i(TAG, "parseWidgetParam mCameraTimer: " + mCameraTimer);
        LogUtil.i(TAG, "parseWidgetParam mCameraFilter: " + mCameraFilter);
        LogUtil.i(TAG, "parseWidgetParam mRetouching: " + mRetouching);
        LogUtil.i(TAG, "parseWidgetParam mcaBokeh: " + mBokeh);
        LogUtil.i(TAG, "parseWidgetParam mTimeLapseSpeed: " + mTimeLapseSpeed);
        LogUtil.i(TAG, "parseWidgetParam mQuality: " + mQuality);

        LogUtil.i(TAG, "parseWidgetParam mCameraColorMode: " + mCameraColorMode);


        if (mIsFromWidget) {
            // The camera id is left as it was when the widget's camera is front, when the product
            // lacks SAT, or when the mode is macro.
            int cameraId = intent.getIntExtra("android.intent.extras.CAMERA_FACING", 0);
            Log.i(TAG, "parseWidgetParam: cameraId="+cameraId);
            boolean isFront = Utils.isFrontCamera(cameraId);
            // A quality extra of "1" means high picture size, which isModeSupportSAT takes into
            // account.
            boolean isHighPicture = "1".equals(mQuality);
            if (!isFront && ProductConfig.isSupportSAT
                    && subMode != ModeIndex.MACRO_ID) {
                // Choice order: the SAT camera if the mode and settings allow it; else the
                // wide-angle camera when the zoom equals the wide focal length or action mode
                // needs ultra-wide; else the back logic camera for supported bokeh; else the first
                // back camera.
                boolean isSupportedSAT = isModeSupportSAT(subMode, isHighPicture);
                if (isSupportedSAT) {
                    mCameraId = Utils.getSatCameraId();
                } else {
                    if (WIDE_LEN_FOCAL_LENGTH_35MM_FILM.equals(mWidgetZoomValue)
                            || (mIsActionMode && ProductConfig.isVideoSuperEisOnlyUwSupport)) {
                        int wideAngleCamId = Utils.getWideAngleCameraId();
                        // Wide-angle ids of 0 or below fall back to the first back camera.
                        if (wideAngleCamId <= 0) {
                            wideAngleCamId = Utils.getFirstBackCameraId();
                        }
                        mCameraId = wideAngleCamId;
                    } else if (subMode == ModeIndex.BOKEH_ID && ProductConfig.isSupportBokeh) {
                        mCameraId = Utils.getBackLogicCameraId();
                    } else {
                        mCameraId = Utils.getFirstBackCameraId();
                    }
                }
            }
        }
        return mWidgetId;
    }

    /**
     * Resolution test first. On products limited to 1080p30 SAT, only that value qualifies;
     * otherwise every value qualifies except 4K60, unless the product supports SAT at 4K60. A null
     * mResFps fails the first rule and passes the second. The rest of the decision, including HDR
     * "1", high picture size and action mode, is left to Utils.isModeSupportSAT.
     */
    private boolean isModeSupportSAT(int subMode, boolean isHighPicture) {
        boolean isSupportedRes = false;
        if (ProductConfig.isVideoSatOnly1080p30fpsSupport) {
            isSupportedRes = CameraConfig.VIDEO_1080P_30.equalsIgnoreCase(mResFps);
        } else {
            isSupportedRes = ProductConfig.is4k60SupportSat ? true :
                    !CameraConfig.VIDEO_4K_60.equalsIgnoreCase(mResFps);
        }
        return Utils.isModeSupportSAT(isHighPicture, "1".equals(mHDR),
                false, isSupportedRes, mIsActionMode, subMode);
    }
    /**
     * Clears mWidgetParamInited on every call, so after any id parse the widget settings count as
     * unapplied until checkWidgetPrefForOtherSettings runs again. A missing extra gives a null id,
     * which counts as no widget.
     */
    private String parseWidgetId(Intent intent) {
        mWidgetId = intent.getStringExtra("android.intent.extras.CAMERA_FLAG_WIDGET");
        LogUtil.i(TAG, "parseWidgetParam mWidgetId: " + mWidgetId);
        if (mWidgetId == null || mWidgetId.equals("-1")) {
            mIsFromWidget = false;
        } else {
            mIsFromWidget = true;
        }
        mWidgetParamInited = false;
        return mWidgetId;
    }

    /**
     * Applies the size-related widget settings for the current sub mode: picture size, aspect
     * ratio, and video, time-lapse and slow-motion quality. Values that match no known constant
     * leave the preference as it is. The camera's facing comes from the setting context, not from
     * mCameraId.
     */
    public void checkWidgetPrefForSize() {
        LogUtil.i(TAG, "checkWidgetPrefForSize: ");
        int subMode = mModeTag.getSubMode();
        // High picture size is forced only on back cameras: "0" turns it off, "1" turns it on, and
        // any other value keeps the stored setting. The ratio applies to either facing.
        if (subMode == ModeIndex.PHOTO_ID) {
            if (Utils.isBackCamera(mSettingContext.getCameraId())) {
                if ("0".equals(mQuality)) {
                    mSettingContext.updatePreferenceValueForced(
                            "pref_camera_high_picture_size_key", "off");
                } else if ("1".equals(mQuality)) {
                    mSettingContext.updatePreferenceValueForced(
                            "pref_camera_high_picture_size_key", "on");
                }
            }
            checkRatio();
        } else if (subMode == ModeIndex.VIDEO_ID) {
            if (Utils.isBackCamera(mSettingContext.getCameraId())) {
                // Both 1080p variants map to QUALITY_1080P and both 4K variants to QUALITY_2160P.
                // Only the fps preference, set in checkWidgetPrefForOtherSettings, tells them
                // apart.
                if (CameraConfig.VIDEO_1080P_30.equalsIgnoreCase(mResFps)) {
                    mSettingContext.updatePreferenceValueForced("pref_video_quality_key",
                            String.valueOf(CamcorderProfile.QUALITY_1080P));
                } else if (CameraConfig.VIDEO_1080P_60.equalsIgnoreCase(mResFps)) {
                    mSettingContext.updatePreferenceValueForced("pref_video_quality_key",
                            String.valueOf(CamcorderProfile.QUALITY_1080P));
                } else if (CameraConfig.VIDEO_4K_30.equalsIgnoreCase(mResFps)) {
                    mSettingContext.updatePreferenceValueForced("pref_video_quality_key",
                            String.valueOf(CamcorderProfile.QUALITY_2160P));
                } else if (CameraConfig.VIDEO_4K_60.equalsIgnoreCase(mResFps)) {
                    mSettingContext.updatePreferenceValueForced("pref_video_quality_key",
                            String.valueOf(CamcorderProfile.QUALITY_2160P));
                }
            } else if (ProductConfig.isFrontFocalLenthThreshold &&
                    Utils.isFrontCamera(mSettingContext.getCameraId())) {
                if (CameraConfig.VIDEO_1080P_30.equalsIgnoreCase(mResFps)) {
                    mSettingContext.updatePreferenceValueForced("pref_video_quality_key",
                            String.valueOf(CamcorderProfile.QUALITY_1080P));
                } else if (CameraConfig.VIDEO_1080P_60.equalsIgnoreCase(mResFps)) {
                    mSettingContext.updatePreferenceValueForced("pref_video_quality_key",
                            String.valueOf(CamcorderProfile.QUALITY_1080P));
                } else if (CameraConfig.VIDEO_4K_30.equalsIgnoreCase(mResFps)) {
                    mSettingContext.updatePreferenceValueForced("pref_video_quality_key",
                            String.valueOf(CamcorderProfile.QUALITY_2160P));
                }
            }
        } else if (subMode == ModeIndex.TIMELAPSE_ID) {
            if (CameraConfig.TIMELAPSE_1080.equalsIgnoreCase(mResFps)) {
                mSettingContext.updatePreferenceValueForced("pref_time_lapse_quality_key",
                        String.valueOf(CamcorderProfile.QUALITY_1080P));
            } else if (CameraConfig.TIMELAPSE_4K.equalsIgnoreCase(mResFps)) {
                mSettingContext.updatePreferenceValueForced("pref_time_lapse_quality_key",
                        String.valueOf(CamcorderProfile.QUALITY_2160P));
            }
        } else if (subMode == ModeIndex.PORTRAIT_ID) {
            checkRatio();
        } else if (subMode == ModeIndex.BOKEH_ID) {
            checkRatio();
        } else if (subMode == ModeIndex.SLOW_MOTION_ID) {
            // The three 1080p rates share QUALITY_1080P; only the 4K 120 choice selects
            // QUALITY_2160P.
            if (CameraConfig.SLOW_MOTION_1080P_120.equalsIgnoreCase(mResFps)) {
                mSettingContext.updatePreferenceValueForced("pref_slow_motion_quality_key",
                        String.valueOf(CamcorderProfile.QUALITY_1080P));
            } else if (CameraConfig.SLOW_MOTION_1080P_240.equalsIgnoreCase(mResFps)) {
                mSettingContext.updatePreferenceValueForced("pref_slow_motion_quality_key",
                        String.valueOf(CamcorderProfile.QUALITY_1080P));
            } else if (CameraConfig.SLOW_MOTION_1080P_480.equalsIgnoreCase(mResFps)) {
                mSettingContext.updatePreferenceValueForced("pref_slow_motion_quality_key",
                        String.valueOf(CamcorderProfile.QUALITY_1080P));
            } else if (CameraConfig.SLOW_MOTION_4K_120.equalsIgnoreCase(mResFps)) {
                mSettingContext.updatePreferenceValueForced("pref_slow_motion_quality_key",
                        String.valueOf(CamcorderProfile.QUALITY_2160P));
            }
        } else if (subMode == ModeIndex.MANUAL_ID) {
            checkRatio();
        } else if (subMode == ModeIndex.MACRO_ID) {
            checkRatio();
        }
    }

    /**
     * Applies the remaining widget settings for the current sub mode, pairing with
     * checkWidgetPrefForSize. It covers flash, HDR, timer, filter, watermark, beauty, bokeh level,
     * fps, stabilisation, raw and exposure, then marks the widget parameters as applied.
     */
    public void checkWidgetPrefForOtherSettings() {
        LogUtil.i(TAG, "checkWidgetPrefForOtherSettings: ");
        int subMode = mModeTag.getSubMode();
        if (subMode == ModeIndex.PHOTO_ID || subMode == ModeIndex.MACRO_ID) {
            // On a back camera, the flash values off, glyph, on and torch map to "off", "led",
            // "on" and "torch", and the color mode is set. A front camera uses screen flash and
            // front beauty instead.
            if (Utils.isBackCamera(mSettingContext.getCameraId())) {
                if (CameraConfig.BACK_FLASH_OFF.equalsIgnoreCase(mCameraFlash)) {
                    mSettingContext.updatePreferenceValueForced("pref_camera_flashmode_key",
                            "off");
                } else if (CameraConfig.BACK_FLASH_GLYPH.equalsIgnoreCase(mCameraFlash)) {
                    mSettingContext.updatePreferenceValueForced("pref_camera_flashmode_key",
                            "led");
                } else if (CameraConfig.BACK_FLASH_ON.equalsIgnoreCase(mCameraFlash)) {
                    mSettingContext.updatePreferenceValueForced("pref_camera_flashmode_key",
                            "on");
                } else if (CameraConfig.BACK_FLASH_TORCH.equalsIgnoreCase(mCameraFlash)) {
                    mSettingContext.updatePreferenceValueForced("pref_camera_flashmode_key",
                            "torch");
                }
                checkColorMode();
            } else {
                checkFrontPhotoFlash();
                checkFrontBeauty();
            }
            // Motion photo is written every time, on or off, because the boolean extra defaults to
            // false.
            if (mIsMotionPhoto) {
                mSettingContext.updatePreferenceValueForced("pref_live_photo_key",
                        "on");
            } else {
                mSettingContext.updatePreferenceValueForced("pref_live_photo_key",
                        "off");
            }
            checkTimer();
            checkFilter();
            checkWatermark();
            checkPhotoHdr();
        } else if (subMode == ModeIndex.VIDEO_ID) {
            if (Utils.isBackCamera(mSettingContext.getCameraId())) {
                // 1080p30 and 4K30 both give "30"; the two 60 variants give "60".
                if (CameraConfig.VIDEO_1080P_30.equalsIgnoreCase(mResFps)) {
                    mSettingContext.updatePreferenceValueForced("pref_video_fps_key", "30");
                } else if (CameraConfig.VIDEO_1080P_60.equalsIgnoreCase(mResFps)) {
                    mSettingContext.updatePreferenceValueForced("pref_video_fps_key", "60");
                } else if (CameraConfig.VIDEO_4K_30.equalsIgnoreCase(mResFps)) {
                    mSettingContext.updatePreferenceValueForced("pref_video_fps_key", "30");
                } else if (CameraConfig.VIDEO_4K_60.equalsIgnoreCase(mResFps)) {
                    mSettingContext.updatePreferenceValueForced("pref_video_fps_key", "60");
                }
                checkVideoFlash();
            } else {
                // On a front camera, 4K30 counts only when the front focal-length flag is set, and
                // 4K60 is never mapped.
                if (CameraConfig.VIDEO_1080P_30.equalsIgnoreCase(mResFps)) {
                    mSettingContext.updatePreferenceValueForced("pref_video_fps_key", "30");
                } else if (CameraConfig.VIDEO_1080P_60.equalsIgnoreCase(mResFps)) {
                    mSettingContext.updatePreferenceValueForced("pref_video_fps_key", "60");
                } else if (CameraConfig.VIDEO_4K_30.equalsIgnoreCase(mResFps)
                        && ProductConfig.isFrontFocalLenthThreshold) {
                    mSettingContext.updatePreferenceValueForced("pref_video_fps_key", "30");
                }
            }
            // Action mode drives super EIS directly, so an absent extra turns it off.
            if (mIsActionMode) {
                mSettingContext.updatePreferenceValueForced("pref_video_super_eis_key",
                        "on");
            } else {
                mSettingContext.updatePreferenceValueForced("pref_video_super_eis_key",
                        "off");
            }
            // Video HDR is left alone when the value matches neither constant.
            if (CameraConfig.VIDEO_HDR_ON.equalsIgnoreCase(mHDR)) {
                mSettingContext.updatePreferenceValueForced("pref_video_shdr_key",
                        "on");
            } else if (CameraConfig.VIDEO_HDR_OFF.equalsIgnoreCase(mHDR)) {
                mSettingContext.updatePreferenceValueForced("pref_video_shdr_key",
                        "off");
            }
        } else if (subMode == ModeIndex.BOKEH_ID) {
            checkPhotoHdr();
            checkTimer();
            checkFilter();
            checkWatermark();
            // Bokeh mode maps only the off and glyph flash values; on and torch leave the stored
            // flash mode as it is.
            if (CameraConfig.BACK_FLASH_OFF.equalsIgnoreCase(mCameraFlash)) {
                mSettingContext.updatePreferenceValueForced("pref_camera_flashmode_key",
                        "off");
            } else if (CameraConfig.BACK_FLASH_GLYPH.equalsIgnoreCase(mCameraFlash)) {
                mSettingContext.updatePreferenceValueForced("pref_camera_flashmode_key",
                        "led");
            }
            // Retouching is a slider index, and BeautyUtil turns it into the stored beauty value.
            // A non-numeric string is logged and ignored.
            if (mRetouching != null) {
                try {
                    int progressIndex = Integer.parseInt(mRetouching);
                    String retouchingValue = String.valueOf(
                            BeautyUtil.getBeautyTypeValue(progressIndex));
                    ProgressPreference mBackPortraitBeauty = (ProgressPreference) mSettingContext
                            .getCameraPreference("pref_fb_smoothskin_key");
                    mBackPortraitBeauty.getValue();
                    mBackPortraitBeauty.updateValueForced(retouchingValue);
                } catch (NumberFormatException e) {
                    LogUtil.e(TAG, "checkWidgetPrefForOtherSettings: ", e);
                }
            }
            // Bokeh strength: "0" gives "0", "1" gives the default level, and "2" gives "100". Any
            // other value keeps the stored level.
            ProgressPreference mBackPortraitLevel = (ProgressPreference) mSettingContext
                    .getCameraPreference("pref_bokeh_level_key");
            mBackPortraitLevel.getValue();
            if ("0".equals(mBokeh)) {
                mBackPortraitLevel.updateValueForced("0");
            } else if ("1".equals(mBokeh)) {
                mBackPortraitLevel.updateValueForced(Constant.DEFAULT_VALUE_BOKEH_LEVEL);
            } else if ("2".equals(mBokeh)) {
                mBackPortraitLevel.updateValueForced("100");

            }
        } else if (subMode == ModeIndex.PORTRAIT_ID) {
            checkPhotoHdr();
            checkFrontPhotoFlash();
            checkTimer();
            checkWatermark();
            checkFilter();
            checkFrontBeauty();
            LogUtil.i(TAG, "checkWidgetPrefForOtherSettings: bokeh=" + mBokeh);
            ProgressPreference mFrontPortraitLevel = (ProgressPreference) mSettingContext
                    .getCameraPreference("pref_portrait_level_key");
            mFrontPortraitLevel.getValue();
            if ("0".equals(mBokeh)) {
                mFrontPortraitLevel.updateValueForced("0");
            } else if ("1".equals(mBokeh)) {
                // Front portrait uses "62" as its middle level, not the bokeh default constant.
                mFrontPortraitLevel.updateValueForced("62");
            } else if ("2".equals(mBokeh)) {
                mFrontPortraitLevel.updateValueForced("100");
            }
        } else if (subMode == ModeIndex.TIMELAPSE_ID) {
            checkVideoFlash();
            // The speed extra is an index into the interval list's entry values. For example,
            // index 2 stores the third entry value.
            ListPreference cameraInterval =
                    (ListPreference) mSettingContext.getCameraPreference("pref_video_time_lapse_frame_interval_key");
            if (mTimeLapseSpeed != null) {
                try {
                    int progressIndex = Integer.parseInt(mTimeLapseSpeed);
                    String newValue = cameraInterval.getEntryValueByIndex(progressIndex);
                    mSettingContext.updatePreferenceValueForced("pref_video_time_lapse_frame_interval_key", newValue);
                } catch (NumberFormatException e) {
                    LogUtil.e(TAG, "checkWidgetPrefForOtherSettings: KEY_VIDEO_TIME_LAPSE_FRAME_INTERVAL", e);
                }
            }

        } else if (subMode == ModeIndex.PANORAMA_ID) {
            checkWatermark();

        } else if (subMode == ModeIndex.SLOW_MOTION_ID) {
            checkVideoFlash();
            if (CameraConfig.SLOW_MOTION_1080P_120.equalsIgnoreCase(mResFps)) {
                mSettingContext.updatePreferenceValueForced("pref_slow_motion_fps_key", "120");
            } else if (CameraConfig.SLOW_MOTION_1080P_240.equalsIgnoreCase(mResFps)) {
                mSettingContext.updatePreferenceValueForced("pref_slow_motion_fps_key", "240");
            } else if (CameraConfig.SLOW_MOTION_1080P_480.equalsIgnoreCase(mResFps)) {
                mSettingContext.updatePreferenceValueForced("pref_slow_motion_fps_key", "480");
            } else if (CameraConfig.SLOW_MOTION_4K_120.equalsIgnoreCase(mResFps)) {
                mSettingContext.updatePreferenceValueForced("pref_slow_motion_fps_key", "120");
            }
        } else if (subMode == ModeIndex.MANUAL_ID) {
            checkWatermark();
            checkTimer();
            checkVideoFlash();

            // Raw is written on every manual-mode pass, and a missing extra means off.
            if (mIsRaw) {
                mSettingContext.updatePreferenceValueForced("pref_pro_raw_key",
                        "on");
            } else {
                mSettingContext.updatePreferenceValueForced("pref_pro_raw_key",
                        "off");
            }

            if (mWidgetEVValue != null) {
                ListPreference mExposure = (ListPreference) mSettingContext
                        .getCameraPreference("pref_camera_exposure_key");
                // Exposure preference steps are spread evenly over the EV options, so evStep is
                // the number of preference steps per EV option. Example: 13 entry values (size 12)
                // and 7 EV options give 12 / 6 = 2, so "-2EV" stores "-4".
                int size = mExposure.getEntryValues().length - 1;

                int evStep = size /
                        (EVConfigFactory.getConfigStrategy(ProductConfig.getProductName()).getEVOptions().size() - 1);
                int ev = -1;
                // The text before "EV" is read as a signed integer. A non-numeric prefix is logged
                // by the catch below, and the preference is left unchanged.
                int index = mWidgetEVValue.indexOf("EV");
                String evStr = mWidgetEVValue.substring(0, index);
                try {
                    ev = Integer.parseInt(evStr);
                    LogUtil.i(TAG, "checkWidgetPrefForOtherSettings: step=" + evStep + ",ev=" + evStr);
                    mSettingContext.updatePreferenceValueForced("pref_camera_exposure_key", String.valueOf(ev * evStep));
                } catch (Exception e) {
                    LogUtil.e(TAG, "checkWidgetPrefForOtherSettings: KEY_EXPOSURE", e);
                }
            }
        }
        // Set only after every preference above has been written, so when isWidgetParamInited
        // turns true they are already in place.
        mWidgetParamInited = true;
    }

    /**
     * Color mode "0" stores "-1". Every other value, including a missing extra, stores "10000".
     */
    private void checkColorMode() {
        if ("0".equalsIgnoreCase(mCameraColorMode)) {
            mSettingContext.updatePreferenceValueForced("pref_color_mode_key",
                    "-1");
        } else {
            mSettingContext.updatePreferenceValueForced("pref_color_mode_key",
                    "10000");
        }
    }

    /**
     * Uses the same index-to-beauty conversion as the bokeh branch, but writes to the portrait
     * beauty preference. Null or non-numeric input changes nothing.
     */
    private void checkFrontBeauty() {
        if (mRetouching != null) {
            try {
                int progressIndex = Integer.parseInt(mRetouching);
                String retouchingValue = String.valueOf(
                        BeautyUtil.getBeautyTypeValue(progressIndex));
                ProgressPreference mFrontPortraitBeauty = (ProgressPreference) mSettingContext
                        .getCameraPreference("pref_portrait_beauty_key");
                mFrontPortraitBeauty.getValue();
                mFrontPortraitBeauty.updateValueForced(retouchingValue);
            } catch (NumberFormatException e) {
                LogUtil.e(TAG, "checkWidgetPrefForOtherSettings: ", e);
            }
        }
    }

    /**
     * Front flash values set the screen-flash preference to off, auto or on. Any other value
     * leaves it as it is.
     */
    private void checkFrontPhotoFlash() {
        if (CameraConfig.FRONT_FLASH_OFF.equalsIgnoreCase(mCameraFlash)) {
            mSettingContext.updatePreferenceValueForced(
                    "pref_camera_screenflash_key", "off");
        } else if (CameraConfig.FRONT_FLASH_AUTO.equalsIgnoreCase(mCameraFlash)) {
            mSettingContext.updatePreferenceValueForced(
                    "pref_camera_screenflash_key", "auto");
        } else if (CameraConfig.FRONT_FLASH_ON.equalsIgnoreCase(mCameraFlash)) {
            mSettingContext.updatePreferenceValueForced(
                    "pref_camera_screenflash_key", "on");
        }
    }

    /**
     * There is no plain "on" mapping here: only off, glyph and torch are set.
     */
    private void checkVideoFlash() {
        if (CameraConfig.BACK_FLASH_OFF.equalsIgnoreCase(mCameraFlash)) {
            mSettingContext.updatePreferenceValueForced("pref_camera_flashmode_key",
                    "off");
        } else if (CameraConfig.BACK_FLASH_GLYPH.equalsIgnoreCase(mCameraFlash)) {
            mSettingContext.updatePreferenceValueForced("pref_camera_flashmode_key",
                    "led");
        } else if (CameraConfig.BACK_FLASH_TORCH.equalsIgnoreCase(mCameraFlash)) {
            mSettingContext.updatePreferenceValueForced("pref_camera_flashmode_key",
                    "torch");
        }
    }

    /**
     * Writes the filter extra as received, null included, with no check.
     */
    private void checkFilter() {
        mSettingContext.updatePreferenceValueForced("pref_filter_key",
                mCameraFilter);
    }

    /**
     * The logo and date watermarks are always switched together.
     */
    private void checkWatermark() {
        if (mIsWaterMark) {
            mSettingContext.updatePreferenceValueForced(
                    "pref_shutter_watermark_logo_key", "on");
            mSettingContext.updatePreferenceValueForced(
                    "pref_shutter_watermark_date_key", "on");
        } else {
            mSettingContext.updatePreferenceValueForced(
                    "pref_shutter_watermark_logo_key", "off");
            mSettingContext.updatePreferenceValueForced(
                    "pref_shutter_watermark_date_key", "off");
        }
    }

    /**
     * Ratio codes 0 to 3 map to 4:3, 16:9, 20:9 and 1:1. Any other code leaves the stored ratio.
     */
    private void checkRatio() {
        if ("0".equalsIgnoreCase(mRatio)) {
            mSettingContext.updatePreferenceValueForced(
                    "pref_camera_picture_aspect_ratio_key", "4:3");
        } else if ("1".equalsIgnoreCase(mRatio)) {
            mSettingContext.updatePreferenceValueForced(
                    "pref_camera_picture_aspect_ratio_key", "16:9");
        } else if ("2".equalsIgnoreCase(mRatio)) {
            mSettingContext.updatePreferenceValueForced(
                    "pref_camera_picture_aspect_ratio_key", "20:9");
        } else if ("3".equalsIgnoreCase(mRatio)) {
            mSettingContext.updatePreferenceValueForced(
                    "pref_camera_picture_aspect_ratio_key", "1:1");
        }
    }

    /**
     * Timer codes map to milliseconds: 0 gives 0, 1 gives 3000 and 2 gives 10000. Other values
     * keep the stored timer.
     */
    private void checkTimer() {
        if ("0".equalsIgnoreCase(mCameraTimer)) {
            mSettingContext.updatePreferenceValueForced("pref_camera_self_timer_key", "0");
        } else if ("1".equalsIgnoreCase(mCameraTimer)) {
            mSettingContext.updatePreferenceValueForced("pref_camera_self_timer_key", "3000");
        } else if ("2".equalsIgnoreCase(mCameraTimer)) {
            mSettingContext.updatePreferenceValueForced("pref_camera_self_timer_key", "10000");
        }
    }

    /**
     * HDR codes map as 0 to "on", 1 to "force" and 2 to "off". Other values leave the preference
     * as it is.
     */
    private void checkPhotoHdr() {
        LogUtil.i(TAG, "checkPhotoHdr: " + mHDR);

        if ("0".equalsIgnoreCase(mHDR)) {
            mSettingContext.updatePreferenceValueForced("pref_hdr_d_key"
                    , "on");
        } else if ("1".equalsIgnoreCase(mHDR)) {
            mSettingContext.updatePreferenceValueForced("pref_hdr_d_key"
                    , "force");
        } else if ("2".equalsIgnoreCase(mHDR)) {
            mSettingContext.updatePreferenceValueForced("pref_hdr_d_key"
                    , "off");
        }
    }

    public String getWidgetQuality() {
        return mQuality;
    }

    public String getWidgetZoomValue() {
        return mWidgetZoomValue;
    }

    /**
     * True only when the last parsed intent carried a widget id other than null or "-1".
     */
    public boolean getWidgetFlag() {
        return mIsFromWidget;
    }

    public String getWidgetEVValue() {
        return mWidgetEVValue;
    }

    public boolean getWidgetRaw() {
        return mIsRaw;
    }

    public boolean getWaterMark() {
        return mIsWaterMark;
    }

    public String getRatio() {
        return mRatio;
    }

    public String getRatioEntry() {
        return mRatioEntry;
    }

    public String getCameraFlash() {
        return mCameraFlash;
    }

    public String getCameraTimer() {
        return mCameraTimer;
    }

    public String getResFps() {
        return mResFps;
    }

    public String getSpeed() {
        return mTimeLapseSpeed;
    }

    public String getBeauty() {
        return mRetouching;
    }

    public String getBokeh() {
        return mBokeh;
    }

    public String getCameraFilter() {
        return mCameraFilter;
    }

    public String getHDR() {
        return mHDR;
    }

    public boolean getActionMode() {
        return mIsActionMode;
    }

    public boolean getMotionPhoto() {
        return mIsMotionPhoto;
    }

    /**
     * Reads mGoogleExtraCameraMode and mCameraId, so it depends on an earlier id parse. It tags
     * the intent with a temporary extra marking a photo request. It then picks panorama for a back
     * camera; otherwise it reads the assistant timer and maps portrait, manual, airbrushed and
     * low-light requests when the product supports them. Any other request returns the sub mode
     * passed in.
     */
    private int parseGoogleExtraPhotoMode(Intent intent, int subMode) {
        intent.putExtra("com.google.aic_artistic_blurssistant.extra.CAMERA_MODE_TEMP",
                "google_assistant_photo");
        if (Utils.isBackCamera(mCameraId)
                && "PANORAMIC".equalsIgnoreCase(mGoogleExtraCameraMode)
                && ProductConfig.isSupportPanorama) {
            subMode = ModeIndex.PANORAMA_ID;
        } else {
            parseGoogleAssistantTimer(intent);
            if ("PORTRAIT".equalsIgnoreCase(mGoogleExtraCameraMode)) {
                // Portrait goes to bokeh on the back logic camera when bokeh is supported,
                // otherwise to front portrait if the product has it. If neither applies, the sub
                // mode is unchanged.
                if (Utils.isBackLogicCamera(mCameraId) && ProductConfig.isSupportBokeh) {
                    subMode = ModeIndex.BOKEH_ID;
                } else {
                    if (ProductConfig.isSupportPortraitFront) {
                        subMode = ModeIndex.PORTRAIT_ID;
                    }
                }
            } else if (Utils.isBackCamera(mCameraId)
                    && "MANUAL_MODE".equalsIgnoreCase(mGoogleExtraCameraMode)
                    && ProductConfig.isSupportManualFocus) {
                subMode = ModeIndex.MANUAL_ID;
            } else if ("AIRBRUSHED".equalsIgnoreCase(mGoogleExtraCameraMode)
                    && ProductConfig.isSupportBeauty) {
                subMode = ModeIndex.BEAUTY_ID;
            } else if ("LOW_LIGHT".equalsIgnoreCase(mGoogleExtraCameraMode)
                    && ProductConfig.isSupportNight) {
                subMode = ModeIndex.NIGHT_ID;
            }
        }
        return subMode;
    }

    /**
     * Handles a later intent against the tags from parseCameraMode, which must already exist. It
     * parses the widget id and notes whether it changed, resolves a camera id, and works out the
     * launch mode and sub mode from the action and extras. It may then restore the stored widget
     * camera and mode, reloads the widget extras, and reports at most one listener event.
     */
    public void tryToParseIdAndModeFromNewIntent(Intent intent) {
        LogUtil.i(TAG, "tryToParseIdAndModeFromNewIntent begin...");
        String oldId = mWidgetId;
        String newId = parseWidgetId(intent);
        // Objects.equals treats two nulls as equal, so moving between two non-widget intents is
        // not counted as a change.
        boolean isWidgetIdChanged = !Objects.equals(oldId, newId);

        String id = null;
        String mode = null;
        // With no widget id, the stored id and mode are fetched now, but they are used only if the
        // action falls through to the default branch below.
        if (newId == null) {
            id = mSettingContext.getCameraIdForWidgetId(mWidgetId);
            mode = mSettingContext.getCameraModeForWidgetId(mWidgetId);

            Log.i(TAG, "tryToParseIdAndModeFromNewIntent: id="+id);
            Log.i(TAG, "tryToParseIdAndModeFromNewIntent: mode="+mode);
        }
        // Also refreshes the assistant extras that the mode helpers in the switch below read.
        boolean hasNewCameraId = parseCameraIdByNewIntent(intent, isWidgetIdChanged);

        int subMode = mModeTag.getSubMode();
        int launchMode = mLaunchTag.getLaunchMode();
        boolean isGoogleIntent = isGoogleAssistantIntent(intent);

        boolean resetModeAndLaucherMode = false;
        String action = intent.getAction();
        // A null action is switched as the empty string, so it reaches the default branch.
        switch (action != null ? action : "") {
            case MediaStore.ACTION_IMAGE_CAPTURE:
            case MediaStore.ACTION_IMAGE_CAPTURE_SECURE:
                launchMode = launchMode | 4 | 8;
                break;
            case "com.android.camera.VideoCamera":
            case MediaStore.ACTION_VIDEO_CAPTURE:
            case MediaStore.INTENT_ACTION_VIDEO_CAMERA:
                launchMode = launchMode | 4 | 0x10;
                if (action.equals(MediaStore.INTENT_ACTION_VIDEO_CAMERA)) {
                    launchMode = 1;
                }
                subMode = isGoogleIntent ? parseGoogleExtraVideoMode(intent, ModeIndex.VIDEO_ID) : ModeIndex.VIDEO_ID;
                break;
            // Unlike parseCameraMode, this branch starts from PHOTO_ID, not from the current sub
            // mode.
            case MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA:
                if (isGoogleIntent) {
                    subMode = parseGoogleExtraPhotoMode(intent, ModeIndex.PHOTO_ID);
                } else {
                    subMode = ModeIndex.PHOTO_ID;
                }
                launchMode = 1;
                break;
            case MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE:
            case "android.media.action.SHORTCUT_CAMERA_SECURE":
                // Secure launches add only bit 2 and keep the current sub mode until the check
                // after the switch.
                launchMode = launchMode | 2;
                break;
            default:
                // Unknown actions reset to photo and mark the mode to be restored from the stored
                // widget values.
                subMode = ModeIndex.PHOTO_ID;
                resetModeAndLaucherMode = true;
                break;
        }

        String mainMode = intent.getStringExtra("android.intent.extras.CAMERA_MAIN_MODE");
        LogUtil.v(TAG, "tryToParseIdAndModeFromNewIntent, main mode  " + mainMode);
        if (null != mainMode && mainMode.equalsIgnoreCase("video")) {
            resetModeAndLaucherMode = false;
            subMode = ModeIndex.VIDEO_ID;
        }
        // A secure still-image launch with no main mode always ends in photo, whatever its switch
        // branch kept.
        if (MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE.equals(action) && mainMode == null) {
            subMode = ModeIndex.PHOTO_ID;
        }
        String sub_mode = intent.getStringExtra("android.intent.extras.CAMERA_SUB_MODE");
        LogUtil.v(TAG, "tryToParseIdAndModeFromNewIntent, sub mode  " + sub_mode);
        if (null != sub_mode) {
            resetModeAndLaucherMode = false;
            subMode = CameraModeTag.getSupportSubModeByName(sub_mode);
        }
        // The restore runs only for a default-branch action with no main-mode video, no sub-mode
        // extra and no widget id. A stored id is also written to the camera-id preference.
        if (resetModeAndLaucherMode && newId == null) {
            Log.i(TAG, "tryToParseIdAndModeFromNewIntent: ");
            if(id != null){
                mCameraId = Integer.parseInt(id);
                mSettingContext.updatePreferenceValueForced("pref_camera_id_key",id);
            }
            if(mode != null){
                subMode = CameraModeTag.getSupportSubModeByName(mode);
            }
        }

        LogUtil.v(TAG, "tryToParseIdAndModeFromNewIntent, launch mode  " + launchMode + ", sub mode = " + subMode);
        mLaunchTag.setLaunchMode(launchMode);
        // Reloads the widget extras with the final sub mode; for widget intents this can also
        // change mCameraId.
        parseWidgetParam(intent, subMode);

        // Widget intents and widget-id changes update the tag without writing the module
        // preference, and leave the rest to onWidgetIdChanged.
        if (mIsFromWidget || isWidgetIdChanged) {
            if (mModeTag.getSubMode() != subMode) {
                LogUtil.i(TAG, "tryToParseIdAndModeFromNewIntent, old: " + mModeTag + " ,new: " + subMode);
                mModeTag.setSubMode(subMode);
            }
            mListener.onWidgetIdChanged(intent);
        } else {
            // Outcomes for other intents: mode and id both changed gives
            // onCameraModeTagChanged(mode, true); only the id gives onCameraIdChanged; only the
            // mode, or any secure still-image launch, gives onCameraModeTagChanged(mode, false);
            // no change gives no callback.
            boolean isModeChanged = false;
            if (mModeTag.getSubMode() != subMode) {
                LogUtil.i(TAG, "tryToParseIdAndModeFromNewIntent, old: " + mModeTag + " ,new: " + subMode);
                mModeTag.setSubMode(subMode);
                mSettingContext.updatePreferenceValueForced(
                        "pref_camera_module_key",
                        ModeIndex.getModeValue(subMode));
                isModeChanged = true;
            }
            if (hasNewCameraId && isModeChanged) {
                mListener.onCameraModeTagChanged(ModeIndex.getModeValue(subMode), true);
            } else {
                if (hasNewCameraId) {
                    if (mListener != null)
                        mListener.onCameraIdChanged(String.valueOf(mCameraId));
                } else {
                    if (isModeChanged || MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE.equals(action)) {
                        if (mListener != null)
                            mListener.onCameraModeTagChanged(ModeIndex.getModeValue(subMode), false);
                    }
                }
            }
        }
    }

    /**
     * Only back cameras switch: time-lapse or slow-motion requests change the sub mode when the
     * product supports them. Front cameras and other requests keep the value passed in. The intent
     * is also tagged with the temporary video marker extra.
     */
    private int parseGoogleExtraVideoMode(Intent intent, int subMode) {
        intent.putExtra("com.google.aic_artistic_blurssistant.extra.CAMERA_MODE_TEMP",
                "google_assistant_video");
        if (Utils.isBackCamera(mCameraId)) {
            if ("TIME_LAPSE".equalsIgnoreCase(mGoogleExtraCameraMode)
                    && ProductConfig.isSupportTimeLapseMode) {
                subMode = ModeIndex.TIMELAPSE_ID;
            } else if ("SLOW_MOTION".equalsIgnoreCase(mGoogleExtraCameraMode)
                    && ProductConfig.isSupportSlowMotion) {
                subMode = ModeIndex.SLOW_MOTION_ID;
            }
        }
        return subMode;
    }

    /**
     * True for the two image-capture actions, video capture and the VideoCamera alias. A null
     * intent or any other action gives false. init uses this to keep SAT available for such
     * requests.
     */
    private boolean isThirdPartyApp(Intent intent) {
        if (intent == null) {
            return false;
        }
        boolean isThirdPartyApp = false;
        String action = intent.getAction();
        if (action != null && (action.equals(MediaStore.ACTION_IMAGE_CAPTURE) ||
                action.equals(MediaStore.ACTION_IMAGE_CAPTURE_SECURE) ||
                action.equals(MediaStore.ACTION_VIDEO_CAPTURE) ||
                action.equals("com.android.camera.VideoCamera"))) {
            isThirdPartyApp = true;
        }
        return isThirdPartyApp;
    }

    /**
     * As a side effect it stores the assistant front flag and camera mode in fields, even for
     * non-assistant intents; without those extras they end up false and null.
     */
    private int tryToGetIntentCameraId(Intent intent) {
        int intentCameraId = INVALID_VALUE_CAMERA_ID;
        mGoolgeExtraIsFront = intent.getBooleanExtra("com.google.assistant.extra.USE_FRONT_CAMERA", false);
        mGoogleExtraCameraMode = intent.getStringExtra("com.google.assistant.extra.CAMERA_MODE");
        boolean isGoogleIntent = isGoogleAssistantIntent(intent);
        LogUtil.d(TAG, "[intentCam]: [tryToGetIntentCameraId]: mGoolgeExtraIsFront: " + mGoolgeExtraIsFront
                + ", mGoogleExtraCameraMode: " + mGoogleExtraCameraMode+" isGoogleIntent="+isGoogleIntent);
        if (isGoogleIntent) {
            // Assistant mode to camera: back portrait goes to the back logic camera when bokeh is
            // supported, else the first back camera. Front portrait and airbrushed go to the first
            // front camera, and wide angle to the wide-angle camera. The five back-only modes use
            // the product SAT flag, while the final default uses isSupportSAT from init.
            if ("PORTRAIT".equals(mGoogleExtraCameraMode)) {
                if (!mGoolgeExtraIsFront) {
                    intentCameraId =
                            ProductConfig.isSupportBokeh ? Utils.getBackLogicCameraId()
                                    : Utils.getFirstBackCameraId();
                } else {
                    intentCameraId = Utils.getFirstFrontCameraId();
                }
            } else if ("AIRBRUSHED".equals(mGoogleExtraCameraMode)) {
                intentCameraId = Utils.getFirstFrontCameraId();
            } else if ("WIDE_ANGLE".equals(mGoogleExtraCameraMode)) {
                intentCameraId = Utils.getWideAngleCameraId();
            } else if (setCameraToBackByGoolgleAction()) {
                intentCameraId = ProductConfig.isSupportSAT ? Utils.getSatCameraId() : Utils.getFirstBackCameraId();
                LogUtil.i(TAG, "[tryToGetIntentCameraId]: set camera id by google action: id: " + intentCameraId);
            } else if (mGoolgeExtraIsFront) {
                intentCameraId = Utils.getFirstFrontCameraId();
            } else {
                intentCameraId =
                        isSupportSAT ? Utils.getSatCameraId() : Utils.getFirstBackCameraId();
            }
        } else {
            // Non-assistant intents use the facing extra as a camera id, with -1 when it is
            // absent.
            intentCameraId = intent.getIntExtra("android.intent.extras.CAMERA_FACING", -1);
            String subModule = intent.getStringExtra("android.intent.extras.CAMERA_SUB_MODE");
            // && binds tighter than ||, so this is true for a given back logic id, for a "bokeh"
            // sub mode, or for "portrait" on a non-front id. All of these go to the back logic
            // camera.
            if (intentCameraId != -1 && Utils.isBackLogicCamera(intentCameraId)
                    || "bokeh".equals(subModule)
                    || (!Utils.isFrontCamera(intentCameraId) && "portrait".equals(subModule))) {
                intentCameraId = Utils.getBackLogicCameraId();
                intentCameraId = intentCameraId != INVALID_VALUE_CAMERA_ID ?
                        intentCameraId : INVALID_VALUE_CAMERA_ID;
            } else if ("portrait".equals(subModule)) {
                intentCameraId = Utils.getPortraitCameraId();
                intentCameraId = intentCameraId != INVALID_VALUE_CAMERA_ID ?
                        intentCameraId : INVALID_VALUE_CAMERA_ID;
            } else if ("macro".equals(subModule)) {
                intentCameraId = Utils.getSuperMacroCameraId();
                intentCameraId = intentCameraId != INVALID_VALUE_CAMERA_ID ?
                        intentCameraId : INVALID_VALUE_CAMERA_ID;
            } else if (intentCameraId == -1 || !Utils.isFrontCamera(intentCameraId)) {
                if (intentCameraId != -1 && Utils.isBackCamera(intentCameraId)) {
                    if (ProductConfig.isSupportSAT) {
                        intentCameraId = Utils.getSatCameraId();
                    }
                } else if (intentCameraId == -1) {
                    intentCameraId = Utils.getCameraIdFromAction(intent.getAction());
                } else {
                    intentCameraId = INVALID_VALUE_CAMERA_ID;
                }
            }
        }
        LogUtil.v(TAG, "tryToGetIntentCameraId id=" + intentCameraId);
        return intentCameraId;
    }

    /**
     * Uses the intent's camera id, or the stored camera-id preference when there is none. A stored
     * back logic id becomes SAT or first back. An invalid id is replaced by
     * Utils.getValidCameraId. Any other stored id, super macro included, becomes SAT or first
     * back. Every replacement except the back-logic one is written back to the preference.
     */
    public void parseCameraId(Intent intent) {
        int cameraId = tryToGetIntentCameraId(intent);
        if (cameraId == INVALID_VALUE_CAMERA_ID) {
            String persistCameraId = mSettingContext
                    .getPreferenceValueFromKey("pref_camera_id_key");
            // The stored preference must hold an integer string; parseInt throws otherwise.
            int tempCameraId = Integer.parseInt(persistCameraId);
            if (Utils.isBackLogicCamera(tempCameraId)) {
                cameraId = isSupportSAT ? Utils.getSatCameraId() : Utils.getFirstBackCameraId();
            } else {
                if (!Utils.isValidCameraId(tempCameraId)) {
                    LogUtil.e(TAG, "[parseCameraId], persist camera id is invalid, id = " + persistCameraId);
                    cameraId = Utils.getValidCameraId();
                    LogUtil.i(TAG, "[parseCameraId], get valid id = " + cameraId);
                    mSettingContext.updatePreferenceValueForced("pref_camera_id_key", String.valueOf(cameraId));
                } else if (ProductConfig.isSupportSuperMacro
                        && tempCameraId == Utils.getSuperMacroCameraId()) {
                    cameraId = isSupportSAT ? Utils.getSatCameraId() : Utils.getFirstBackCameraId();
                    mSettingContext.updatePreferenceValueForced("pref_camera_id_key", String.valueOf(cameraId));
                } else {
                    cameraId = isSupportSAT ? Utils.getSatCameraId() : Utils.getFirstBackCameraId();
                    mSettingContext.updatePreferenceValueForced("pref_camera_id_key", String.valueOf(cameraId));
                }
            }
        }

        if (mCameraId != cameraId) {
            mCameraId = cameraId;
        }
        LogUtil.d(TAG, "[parseCameraId], id = " + mCameraId);
    }

    /**
     * Takes the setting context's current camera as the baseline and returns true only when the
     * intent yields a valid, different id. The new id is written to the preference unless the
     * widget id just changed, so a camera picked while switching widgets is not stored.
     */
    private boolean parseCameraIdByNewIntent(Intent intent, boolean isWidgetIdChanged) {
        int cameraId = tryToGetIntentCameraId(intent);
        LogUtil.i(TAG, "parseCameraIdByNewIntent: cameraId="+cameraId);
        mCameraId = mSettingContext.getCameraId();
        if (cameraId != INVALID_VALUE_CAMERA_ID && cameraId != mCameraId) {
            mCameraId = cameraId;
            if (!isWidgetIdChanged)
                mSettingContext.updatePreferenceValueForced("pref_camera_id_key", String.valueOf(cameraId));
            LogUtil.d(TAG, "parseCameraIdByNewIntent id = " + mCameraId);
            return true;
        }
        return false;
    }

    /**
     * The assistant modes that tryToGetIntentCameraId opens on a back camera. Matching here
     * ignores case.
     */
    private boolean setCameraToBackByGoolgleAction() {
        return "TIME_LAPSE".equalsIgnoreCase(mGoogleExtraCameraMode)
                || "SLOW_MOTION".equalsIgnoreCase(mGoogleExtraCameraMode)
                || "PANORAMIC".equalsIgnoreCase(mGoogleExtraCameraMode)
                || "MANUAL_MODE".equalsIgnoreCase(mGoogleExtraCameraMode)
                || "LOW_LIGHT".equalsIgnoreCase(mGoogleExtraCameraMode);
    }

    /**
     * Only the video-camera, still-image and secure still-image actions can qualify. Within those,
     * any of the four assistant extras, the local voice-assistant flag or a fixed referrer name
     * marks the intent as coming from the assistant.
     */
    private boolean isGoogleAssistantIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action == null) {
                return false;
            }
            if (action.equals(MediaStore.INTENT_ACTION_VIDEO_CAMERA) ||
                    action.equals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA) ||
                    action.equals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE)) {
                boolean isVoice = intent.getBooleanExtra("com.taltato.camera.isvoiceassistant", false);
                if (intent.hasExtra("com.google.assistant.extra.CAMERA_OPEN_ONLY") ||
                        intent.hasExtra("com.google.assistant.extra.USE_FRONT_CAMERA") ||
                        intent.hasExtra("com.google.assistant.extra.CAMERA_MODE") ||
                        intent.hasExtra("com.google.assistant.extra.TIMER_DURATION_SECONDS") ||
                        isVoice ||
                        "android-app://com.google.android.googlequicksearchbox/https/www.google.com".equals(intent.getStringExtra(
                                Intent.EXTRA_REFERRER_NAME))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The open-only and voice flags are read from mIntent, set in init, while the referrer and the
     * timer come from the intent passed in. Example: an absent timer extra gives the default 2,
     * stored as "2000"; 15 becomes 10, stored as "10000"; 0 or less stores nothing.
     */
    private void parseGoogleAssistantTimer(Intent intent) {
        final boolean isOpenOnly = mIntent.getBooleanExtra(
                "com.google.assistant.extra.CAMERA_OPEN_ONLY", false);
        boolean isVoiceIntent = mIntent.getBooleanExtra("com.taltato.camera.isvoiceassistant", false);
        boolean isGoogleIntent = "android-app://com.google.android.googlequicksearchbox/https/www.google.com".equals(intent.getStringExtra(
                Intent.EXTRA_REFERRER_NAME));
        if (!isOpenOnly && (isVoiceIntent || isGoogleIntent)) {
            // Google Assistant sends this extra with an int value to specify the
            // desired timer
            // length in seconds.
            int timerSeconds = intent.getIntExtra(
                    "com.google.assistant.extra.TIMER_DURATION_SECONDS",
                    2);
            if (timerSeconds > 0) {
                // The timer duration of native ui is in milliseconds, so converts
                // the timerSeconds to
                // milliseconds and sets it to the timer duration of ui.
                // Values of 10 seconds or more are capped at 10 seconds.
                if (timerSeconds >= 10) {
                    timerSeconds = 10;
                }
                final int timerMs = timerSeconds * 1000;
                mGoogleAssistTimerDuration = String.valueOf(timerMs);
            }
        }
    }

    /**
     * Returns the pending timer once and clears it, so a second call returns null until another
     * assistant intent sets it again.
     */
    public String fetchGoogleAssistTimerDuration() {
        if (!TextUtils.isEmpty(mGoogleAssistTimerDuration)) {
            final String timerDuration = mGoogleAssistTimerDuration;
            mGoogleAssistTimerDuration = null;
            return timerDuration;
        } else {
            return null;
        }
    }

    public boolean isWidgetParamInited() {
        return mWidgetParamInited;
    }

    public String getWidgetId() {
        return mWidgetId;
    }

    /**
     * Replaces the value only when the stored entry label and the intent's flash value form one of
     * the three old pairs. The new value is committed synchronously to the widget's preferences
     * and returned. Any other combination returns flashValue unchanged.
     */
    private String updateFlashValueFrom23114uToOthers(String flashEntry, String flashValue, SharedPreferences preferences) {
        // Maps legacy stored flash values to the current ones:
        //   auto  2 -> 1
        //   on    3 -> 2
        //   torch 4 -> 3
        if (flashEntry.equals(mSettingContext.getApplicationContext().getString(R.string.pref_camera_flashmode_entry_auto))) {
            if ("2".equals(flashValue)) {
                preferences.edit().putString(CameraConfigFragment.KEY_CAMERA_MODE_FLASH_VALUE, "1").commit();
                return "1";
            }
        } else if (flashEntry.equals(mSettingContext.getApplicationContext().getString(R.string.pref_camera_flashmode_entry_on))) {
            if ("3".equals(flashValue)) {
                preferences.edit().putString(CameraConfigFragment.KEY_CAMERA_MODE_FLASH_VALUE, "2").commit();
                return "2";
            }
        } else if (flashEntry.equals(mSettingContext.getApplicationContext().getString(R.string.pref_camera_flashmode_entry_torch))) {
            if ("4".equals(flashValue)) {
                preferences.edit().putString(CameraConfigFragment.KEY_CAMERA_MODE_FLASH_VALUE, "3").commit();
                return "3";
            }
        }
        return flashValue;
    }

    /**
     * Callbacks fired from tryToParseIdAndModeFromNewIntent; each call fires at most one of them.
     */
    public interface LaunchIntentParserListener {
        public void onWidgetIdChanged(Intent intent);

        /**
         * updateCameraId is true when the camera id changed in the same intent as the mode.
         */
        public void onCameraModeTagChanged(String mode, boolean updateCameraId);

        public void onCameraIdChanged(String id);

    }
}

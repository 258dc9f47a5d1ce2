/*
 * Builds and maintains the camera setting preferences. loadCameraPreferences inflates them from
 * XML once into a master repository, copies a few stored values into their current stores and adds
 * generated slider groups; the inflater callback sorts each preference into global, local and
 * photo or video parameter lists. A per-key visibility array is filled from product flags, the
 * entry type, third-party use and camera capabilities, and filterCameraPreferences and
 * filterSizePreference trim option lists to what the characteristics report.
 * generateAvailableGroup then spreads only visible preferences over the UI lists by their group
 * codes, and getDataRepository hands those lists out by index. Camera or mode changes rerun the
 * per-camera rules and reload or re-filter values, and the inflation lock lets getCameraPreference
 * wait briefly for inflation on another thread.
 */
package com.taltato.common.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.text.TextUtils;
import android.util.Size;

import com.taltato.common.R;
import com.taltato.common.preference.CameraModePreference;
import com.taltato.common.preference.CameraPreference;
import com.taltato.common.preference.DataRepository;
import com.taltato.common.preference.IconListPreference;
import com.taltato.common.preference.ListPreference;
import com.taltato.common.preference.PreferenceInflater;
import com.taltato.common.preference.ProgressPreference;
import com.taltato.common.preference.SettingKeys;
import com.taltato.common.preference.SettingUtils;
import com.taltato.common.preference.SprdSettingKeys;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.utils.CameraPerformanceTestFile;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.FeatureConfig;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Receives each inflated preference through the inflater listener and owns every derived group
 * list. Every visibility decision is made against a PREFERENCE_VISIBLE index from
 * SettingKeys.getIndexByKey, so a key must be registered there to appear in any UI group.
 */
@SuppressWarnings("WeakerAccess")
public class SettingGroupsManager implements PreferenceInflater.PreferenceInflaterListener {

    private static final String TAG = "SettingGroupsManager";


    // visible state
    private static final int VISIBLE = 0;
    /**
     * Because VISIBLE equals 0, a freshly allocated PREFERENCE_VISIBLE marks every key visible
     * until a filter writes INVISIBLE; many rules below rely on this and only ever write
     * INVISIBLE.
     */
    private static final int INVISIBLE = 1;

    private static final int NOT_FOUND = -1;

    /**
     * Filled once during inflation from each preference's general group, 0 for global and 1 for
     * local. Nothing clears these lists later, and filterStoragePreference reuses them to rebuild
     * the more-settings list.
     */
    private List<CameraPreference> mGroupGlobal = new ArrayList<>();
    private List<CameraPreference> mGroupLocal = new ArrayList<>();

    /**
     * Union of the UI lists, rebuilt by generateAllUIGroup and served as repository index 4.
     */
    private List<CameraPreference> mGroupUiAll = new ArrayList<>();

    /**
     * generateAvailableGroup clears and refills these UI lists on each filtering pass, so they
     * only ever hold preferences whose key is visible at that moment.
     */
    private List<CameraPreference> mGroupMoreSetting = new ArrayList<>();
    private List<CameraPreference> mGroupTopSettingForPhoto = new ArrayList<>();
    private List<CameraPreference> mGroupTopSettingForVideo = new ArrayList<>();
    /**
     * These four stay null until generateDataForMode builds them; the null test is what makes each
     * group be created and added to the master repository only once.
     */
    private List<CameraPreference> mGroupBeauty = null;
    private List<CameraPreference> mGroupPortrait = null;
    private List<CameraPreference> mGroupBokeh = null;
    private List<CameraPreference> mGroupDebug = null;
    private List<CameraPreference> mGroupExpertSetting = new ArrayList<>();
    private List<CameraPreference> mGroupWatermarkSetting = new ArrayList<>();
    private List<CameraPreference> mGroupDebugSetting = new ArrayList<>();

    /**
     * The logical lists use even logical codes (0, 2, 4) and are filled only with visible
     * preferences, while the params lists use odd codes (1, 3, 5) and are filled at inflation
     * without any visibility check.
     */
    private List<CameraPreference> mGroupPhotoLogical = new ArrayList<>();
    private List<CameraPreference> mGroupPhotoParams = new ArrayList<>();

    private List<CameraPreference> mGroupVideoLogical = new ArrayList<>();
    private List<CameraPreference> mGroupVideoParams = new ArrayList<>();
    /**
     * Set by filterSizePreference. They stay null if that method skipped video filtering for the
     * current camera, and getVideoQualitySupportByMode then returns null.
     */
    private List<String> mNormalVideoQualitySupport;
    private List<String> mTimeLapseVideoQualitySupport;
    private List<String> mTimeSlowVideoQualitySupport;
    private List<String> mBeautyVideoQualitySupport;
    /**
     * True when the first 4:3 size seen by filterPictureSize has an area of at least SIZE48M;
     * hide48mSize returns early while it is false.
     */
    private boolean mIsSupportLargerSize;

    private SettingContext mSettingContext;
    /**
     * Entry type: values 1 and 2 narrow the mode lists and hide several settings, while 0, 3, 4
     * and 5 share the full path in the module helpers.
     */
    private int mEntry;
    private int mCameraId;
    private int mCurrentMode;
    private Context mContext;
    private DataDepot mDataDepot;

    /**
     * Compared with each character of Integer.toBinaryString to find the set bits of a combined UI
     * group value.
     */
    private static final Character GROUP_VALID_RESULT = '1';


    // visibility per setting key index
    private int[] PREFERENCE_VISIBLE = new int[SettingKeys.getIndexCount()];

    /**
     * Created inside the inflation lock; its being non-null is what stops a second inflation and
     * what getCameraPreference waits for.
     */
    private DataRepository mOriginDataRepository = null;

    /**
     * Remembers a larger picture size that hide48mSize hid so a later restore can bring it back;
     * key 1 is used when the current camera is front-facing, key 0 otherwise.
     */
    private HashMap<Integer,String> mLargerSizeRecorder = new HashMap<>();

    // size 48M
    public static final int SIZE48M = 48000000;
    /**
     * Membership is tested with String.contains on this joined string, so a value such as
     * "9216x6912" is found; sizes are compared in the WIDTHxHEIGHT form that Size.toString
     * produces.
     */
    private static final String LARGER_SIZE_ENTRIES = "8000x6000;9216x6912";

    /*
        group bottom special
     */
    public static final int BOTTOM_SPECIAL_NUMS = 4;

    /**
     * Only stores its collaborators; nothing is inflated until loadCameraPreferences, so a
     * getCameraPreference call before that waits up to about two seconds and can return null.
     */
    SettingGroupsManager(SettingContext settingContext, int entry, int cameraId, int currentMode,
                         Context context, DataDepot dataDepot) {
        this.mSettingContext = settingContext;
        this.mEntry = entry;
        this.mCameraId = cameraId;
        this.mCurrentMode = currentMode;
        this.mContext = context;
        this.mDataDepot = dataDepot;
    }

    /**
     * Guards inflation and is the monitor getCameraPreference waits on; the notifyAll after
     * inflation wakes any caller sleeping in that wait.
     */
    private final Object inflateSettingLock = new Object();

    // inflate base setting and filterPreference
    void loadCameraPreferences() {
        // Inflation happens at most once per manager, and later calls go straight to the filtering
        // steps. The visibility rules, generateDataForMode and the value fixes below all need the
        // repository filled, so they must come after inflation.
        CameraPerformanceTestFile.BeginTrace("setting.loadCameraPreferences");
        // The lock is held for the whole inflation and the ready callback, so a
        // getCameraPreference call from another thread blocks on entering the lock until both
        // finish.
        if (mOriginDataRepository == null) {
            synchronized (inflateSettingLock) {
                mOriginDataRepository = new DataRepository();
                // inflate preferences from xml file
                PreferenceInflater inflater = new PreferenceInflater(mContext, mDataDepot,
                        this);
                inflater.inflate(R.xml.camera_preferences_global);

                // step 1: global setting callback
                mSettingContext.onSettingGroupReady();

                inflateSettingLock.notifyAll();
            }
        }

        // Global rules touch keys shared by all cameras; the per-camera rules that follow depend
        // on mCameraId and are run again by onCameraIdChanged.
        filterGlobalPreferenceBaseOnConfig();

        filterLocalPreferenceBaseOnConfig(mCameraId);

        generateDataForMode(mCameraId);

        CameraPreference idPreference = getCameraPreference("pref_camera_id_key");
        String cameraId = idPreference.getValue();
        // With mCameraId -1 the stored id is left alone; otherwise a mismatch is overwritten, e.g.
        // stored "0" with mCameraId 1 becomes "1".
        if (mCameraId != -1 && !String.valueOf(mCameraId).equals(cameraId)) {
            // 将缓存中的值设置为本机可用的 ID
            idPreference.setValue(String.valueOf(mCameraId));
        }
        // These three values are reset to their defaults on every load, so they never carry a
        // value over from an earlier load.
        getCameraPreference("pref_video_shdr_key").resetValue();
        getCameraPreference("pref_video_time_lapse_frame_interval_key").resetValue();
        getCameraPreference("pref_high_definition_key").resetValue();

        // Each block below copies a value into its current location only when that location is
        // empty and the source is not, so it stops running once the target holds a value.
        SharedPreferences tmpSp = mDataDepot.getGlobalSp(mCameraId);
        SharedPreferences prefShared = mDataDepot.getPrefShared();
        SharedPreferences tempSharedPreferences = mDataDepot.getLocalSp(mCameraId);
        String shardShutterSound = prefShared.getString("pref_shutter_sound_key", "");
        String globalShutterSound = tmpSp.getString("pref_shutter_sound_key", "");
        String shardCaptureMirror = prefShared.getString("pref_capture_mirror_key", "");
        String globalCaptureMirror = tmpSp.getString("pref_capture_mirror_key", "");
        String shardUltraHdr = prefShared.getString("pref_ultra_hdr", "");
        String globalUltraHdr = tmpSp.getString("pref_ultra_hdr", "");
        String localAsdBeforeOta = tempSharedPreferences.getString("pref_camera_ai_scene_detect_key","");
        String localAsd = tempSharedPreferences.getString("pref_camera_asd_key","");
        // Shutter sound is written to the shared store and also forced into the live preference,
        // so the next load finds the shared value non-empty and skips this block.
        if (TextUtils.isEmpty(shardShutterSound) && !TextUtils.isEmpty(globalShutterSound)) {
            LogUtil.d(TAG, "loadCameraPreferences, globalShutterSound = " + globalShutterSound + " , shardShutterSound = " + shardShutterSound);
            prefShared.edit().putString("pref_shutter_sound_key", globalShutterSound).apply();
            getCameraPreference("pref_shutter_sound_key").updateValueForced(globalShutterSound);
        }
        // Capture mirror is only set on the preference here and the shared key is not written by
        // this block, so the condition can hold again on a later load until something writes that
        // key.
        if (TextUtils.isEmpty(shardCaptureMirror) && !TextUtils.isEmpty(globalCaptureMirror)) {
            getCameraPreference("pref_capture_mirror_key").setValue(globalCaptureMirror);
            LogUtil.d(TAG, "loadCameraPreferences, globalCaptureMirror = " + globalCaptureMirror);
        }
        // HDR 设置数据从非共享移到共享，更新数据
        if (TextUtils.isEmpty(shardUltraHdr) && !TextUtils.isEmpty(globalUltraHdr)) {
            LogUtil.d(TAG, "loadCameraPreferences, globalUltraHdr = " + globalUltraHdr + " , sharedUltraHdr = " + shardUltraHdr);
            prefShared.edit().putString("pref_ultra_hdr", globalUltraHdr).apply();
            getCameraPreference("pref_ultra_hdr").setValue(globalUltraHdr);
        }
        // The old scene-detect key is copied into pref_camera_asd_key once and then removed. Later
        // loads keep whatever value the new key is given.
        if (!TextUtils.isEmpty(localAsdBeforeOta)) {
            LogUtil.d(TAG, "loadCameraPreferences, localAsd = " + localAsd + " , localAsdBeforeOta = " + localAsdBeforeOta);
            tempSharedPreferences.edit().putString("pref_camera_asd_key", localAsdBeforeOta)
                    .remove("pref_camera_ai_scene_detect_key").apply();
            getCameraPreference("pref_camera_asd_key").setValue(localAsdBeforeOta);
        }
        CameraPerformanceTestFile.endTrace("setting.loadCameraPreferences");
    }

    /**
     * When flash is turned off while the flash preference is stored in group 1 with a torch or led
     * value, that value is reset and written to disk first. The final setValue to off runs whether
     * on is true or false.
     */
    public void handleFlashState(boolean on) {
        LogUtil.i(TAG, "handleFlashState: " + on);
        ListPreference flashMode = (ListPreference) getCameraPreference("pref_camera_flashmode_key");
        if (flashMode == null) {
            LogUtil.w(TAG, "resetVideoFlashState: skipped as flashMode == null");
            return;
        }
        int groupType = flashMode.getStorageGroup();
        if (!on && groupType == 1 && (TextUtils.equals(flashMode
                .getValue(), "torch") || TextUtils.equals(
                flashMode.getValue(), "led"))) {
            flashMode.resetValue();
            flashMode.cacheValueToDisk();
        }
        flashMode.setValue("off", 2, true);
    }

    @Override
    public void dispatchGrouping(CameraPreference preference) {
        // Called by the inflater for every preference. Each one is added to the master repository
        // before grouping, so lookups by key also work for preferences that fall into no list.
        mOriginDataRepository.addChild(preference);

        int basicCategory = preference.getGeneralGroup();
        switch (basicCategory) {
            case 0:
                mGroupGlobal.add(preference);
                break;
            case 1:
                mGroupLocal.add(preference);
                break;
            default:
                break;
        }

        // The params lists use odd logical codes: 1 for photo, 3 for video and 5 for both; any
        // other code joins neither list.
        int logicGroup = preference.getLogicalGroup();
        switch (logicGroup) {
            case 5: {
                mGroupPhotoParams.add(preference);
                mGroupVideoParams.add(preference);
            }
            break;
            case 1: {
                mGroupPhotoParams.add(preference);
            }
            break;
            case 3: {
                mGroupVideoParams.add(preference);
            }
            break;
            default:
                break;
        }

    }

    @Override
    public void onFirstSectionInflateDone() {
        // Forwards the inflater's first-section callback to the setting context's launch-size
        // setup.
        mSettingContext.initLaunchSize(true);
    }

    /**
     * Most rules here only write INVISIBLE for unsupported features and rely on the all-zero start
     * for the visible case. A few keys are written both ways, and four are forced visible at the
     * end whatever the flags say.
     */
    private void filterGlobalPreferenceBaseOnConfig() {
        LogUtil.d(TAG, "filterGlobalPreferenceBaseOnConfig");
        if (mSettingContext.isThirdParty()) {
            PREFERENCE_VISIBLE[6] = INVISIBLE;
        }

        // Entry 2 hides keys 8, 21 and 22 here and also forces 23 and 41 hidden below; entry 1
        // hides key 13.
        if (!ProductConfig.isSupportVolumeKeySet || mEntry == 2) {
            PREFERENCE_VISIBLE[8] = INVISIBLE;
        }
        if (!ProductConfig.isSupportLocationSwitch) {
            PREFERENCE_VISIBLE[9] = INVISIBLE;
        }

        if (!ProductConfig.isSupportAntiFliker) {
            PREFERENCE_VISIBLE[12] = INVISIBLE;
        }

        if (!ProductConfig.isSupportVideoMute || mEntry == 1) {
            PREFERENCE_VISIBLE[13] = INVISIBLE;
        }

        if (!ProductConfig.isSupportShutterSound) {
            PREFERENCE_VISIBLE[18] = INVISIBLE;
        }

        if (!ProductConfig.isSupportStorage) {
            PREFERENCE_VISIBLE[19] = INVISIBLE;
        } else {
            PREFERENCE_VISIBLE[19] = VISIBLE;
        }

        if (!ProductConfig.isSupportTouchCapture || mEntry == 2) {
            PREFERENCE_VISIBLE[21] = INVISIBLE;
        }
        if (!ProductConfig.isSupportSmileShot || mEntry == 2) {
            PREFERENCE_VISIBLE[22] = INVISIBLE;
        }
        // The key stays visible only for supported products outside entry 2 and third-party use.
        // If the accelerometer or the magnetic sensor is missing, or only framing lines are
        // supported, the level meter options are cut to off while the key stays visible.
        if (ProductConfig.isSupportPictureStruct && mEntry != 2 && !mSettingContext.isThirdParty()) {
            SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                Sensor gSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                Sensor mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                boolean canPictureStruct = gSensor != null && mSensor != null && !ProductConfig.isSupportOnlyFramingLines;
                if (!canPictureStruct) {
                    ListPreference pictureStruct = (ListPreference) mOriginDataRepository.get("pref_level_meter_key");
                    Set<String> supportedOptions = new HashSet<>();
                    supportedOptions.add("off");
                    pictureStruct.filterUnsupported(supportedOptions);
                }
            } else {
                // Without a SensorManager the key is hidden rather than trimmed.
                PREFERENCE_VISIBLE[23] = INVISIBLE;
            }
        } else {
            PREFERENCE_VISIBLE[23] = INVISIBLE;
        }
        if (!ProductConfig.isSupportRestoreDefault || mSettingContext.isThirdParty()) {
            PREFERENCE_VISIBLE[26] = INVISIBLE;
        }

        if (!ProductConfig.isSupportRawFile || mSettingContext.isThirdParty()) {
            PREFERENCE_VISIBLE[34] = INVISIBLE;
        }

        if (!ProductConfig.isSupportFilter || mSettingContext.isThirdParty()) {
            PREFERENCE_VISIBLE[35] = INVISIBLE;
        }
        if (!ProductConfig.isSupportColorMode || mSettingContext.isThirdParty()) {
            PREFERENCE_VISIBLE[106] = INVISIBLE;
        }
        if (!ProductConfig.isSupportWaterMark || mSettingContext.isThirdParty()) {
            PREFERENCE_VISIBLE[39] = INVISIBLE;
        }

        if (ProductConfig.isSupportBeautyVideo && mEntry != 2) {
            PREFERENCE_VISIBLE[41] = VISIBLE;
        } else {
            PREFERENCE_VISIBLE[41] = INVISIBLE;
        }

        PREFERENCE_VISIBLE[1] = INVISIBLE;

        if (!ProductConfig.isSupportMotionPhoto || mSettingContext.isThirdParty()) {
            PREFERENCE_VISIBLE[43] = INVISIBLE;
        }

        if (!ProductConfig.isSupportGenderEstimate) {
            PREFERENCE_VISIBLE[44] = INVISIBLE;
        }

        // Visible only when the product flag is on and the feature config string is exactly
        // UI_FEATURE_SUPPORTED; a missing config falls back to NO_UI_FEATURE_SUPPORTED and hides
        // it.
        if (ProductConfig.isSupportZSL && "UI_FEATURE_SUPPORTED".equals(FeatureConfig.getFinalConfigString("FEATURE_MEDIA_ZSD_SUPPORTED", "NO_UI_FEATURE_SUPPORTED"))) {
            PREFERENCE_VISIBLE[7] = VISIBLE;
        } else {
            PREFERENCE_VISIBLE[7] = INVISIBLE;
        }
        if(!ProductConfig.isSupportVideoRedLight){
            PREFERENCE_VISIBLE[75] = INVISIBLE;
        }
        // These four keys are forced visible after all the product checks above.
        PREFERENCE_VISIBLE[55] = VISIBLE;
        PREFERENCE_VISIBLE[68] = VISIBLE;
        PREFERENCE_VISIBLE[69] = VISIBLE;
        PREFERENCE_VISIBLE[53] = VISIBLE;
    }

    /**
     * Every key here is assigned in both directions because the method runs again on each camera
     * switch, and a value left from the previous camera would otherwise stay.
     */
    private void filterLocalPreferenceBaseOnConfig(int cameraId) {
        LogUtil.d(TAG, "filterLocalPreferenceBaseOnConfig");

        PREFERENCE_VISIBLE[24] = VISIBLE;

        if (ProductConfig.isSupportSettingAsd && !mSettingContext.isThirdParty()) {
            PREFERENCE_VISIBLE[38] = VISIBLE;
        } else {
            PREFERENCE_VISIBLE[38] = INVISIBLE;
        }
        if (Utils.isCameraIdSupportEIS(cameraId)) {
            PREFERENCE_VISIBLE[37] = VISIBLE;
        } else {
            PREFERENCE_VISIBLE[37] = INVISIBLE;
        }
        // Night video shows for back cameras with isSupportVideoNight, or for front cameras with
        // isSupportNightVideoFront.
        if ((ProductConfig.isSupportVideoNight && Utils.isBackCamera(cameraId))
                || (ProductConfig.isSupportNightVideoFront && Utils.isFrontCamera(cameraId))) {
            PREFERENCE_VISIBLE[45] = VISIBLE;
        } else {
            PREFERENCE_VISIBLE[45] = INVISIBLE;
        }
        // Hidden in third-party use. Otherwise any one pair is enough: a first-back or SAT camera
        // with isSupportVideoSHDR, a wide-angle camera with the UW flag, or a front camera with
        // the front flag.
        if (!mSettingContext.isThirdParty() && ((ProductConfig.isSupportVideoSHDR &&
                (Utils.isFirstBackCamera(cameraId)
                        || Utils.isSatCamera(cameraId)
                ))
                || (ProductConfig.isSupportVideoSHDRUW && Utils.isWideAngleCam(cameraId))
                || (ProductConfig.isSupportVideoSHDRFront && Utils.isFrontCamera(cameraId)))) {
            PREFERENCE_VISIBLE[60] = VISIBLE;
        } else {
            PREFERENCE_VISIBLE[60] = INVISIBLE;
        }
        if (ProductConfig.isSupportCameraOIS &&
                (Utils.isFirstBackCamera(cameraId) || Utils.isSatCamera(cameraId))) {
            PREFERENCE_VISIBLE[61] = VISIBLE;
        } else {
            PREFERENCE_VISIBLE[61] = INVISIBLE;
        }
        // Besides a back camera and the product flag, a super macro camera id other than -1 must
        // exist.
        if (ProductConfig.isSupportSuperMacro && Utils.isBackCamera(cameraId) && -1 != Utils.getSuperMacroCameraId()&&!mSettingContext.isThirdParty()) {
            PREFERENCE_VISIBLE[47] = VISIBLE;
        } else {
            PREFERENCE_VISIBLE[47] = INVISIBLE;
        }

        PREFERENCE_VISIBLE[48] = INVISIBLE;

        PREFERENCE_VISIBLE[54] = Utils.isBackCamera(cameraId) && !mSettingContext.isThirdParty()
                ? VISIBLE : INVISIBLE;

        // With isVideoSuperEisOnlyUwSupport set, the first back camera no longer qualifies and the
        // wide-angle camera does; a SAT camera qualifies with isSupportSAT either way, and
        // third-party use always hides the key.
        PREFERENCE_VISIBLE[96] = (ProductConfig.sSupportedVideoSuperEis &&
            (
                (Utils.isFirstBackCamera(cameraId) && !ProductConfig.isVideoSuperEisOnlyUwSupport) ||
                        (Utils.isWideAngleCam(cameraId) && ProductConfig.isVideoSuperEisOnlyUwSupport) ||
                        (ProductConfig.isSupportSAT && Utils.isSatCamera(cameraId))
            )
             && !mSettingContext.isThirdParty())
                ? VISIBLE : INVISIBLE;

        // Key 66 is the inverse of the back-camera test: it is shown only on non-back cameras
        // outside third-party use.
        PREFERENCE_VISIBLE[66] = Utils.isBackCamera(cameraId) || mSettingContext.isThirdParty()
                ? INVISIBLE : VISIBLE;
    }

    /**
     * Order matters here. Option lists and visibility are settled first, generateAvailableGroup
     * then rebuilds the UI lists from the final visibility, and generateAllUIGroup must come last
     * because it unions those lists.
     */
    void filterCameraPreferences(Context context, SettingCharacteristics c) {
        LogUtil.d(TAG, "filterCameraPreferences");

        resetDefaultValues();

        filterLocalPreference(context, c);

        generateAvailableGroup();

        //filterCameraModulePreference
        filterCameraModePreference(context, Utils.isBackCamera(mCameraId));

        generateAllUIGroup();
    }

    private void resetDefaultValues() {
        ListPreference saturationPreference = (ListPreference) mOriginDataRepository.get("pref_camera_saturation_key");
        if (ProductConfig.isMTK) {
            saturationPreference.setDefaultValue("middle");
        } else if (ProductConfig.isSPRD) {
            saturationPreference.setDefaultValue("3");
        } else {
            saturationPreference.setDefaultValue("5");
        }
    }

    /**
     * Trims the picture-size, aspect-ratio and video-quality lists to what the characteristics
     * report and records the per-mode video quality lists. The trimming runs under this object's
     * monitor, as filterLocalPreference does.
     */
    void filterSizePreference(SettingCharacteristics settingCharacteristics) {
        LogUtil.d(TAG, "filterSizePreference");
        IconListPreference pictureSizePref = (IconListPreference) mOriginDataRepository.get("pref_camera_picturesize_key");
        IconListPreference aspectRatioPref = (IconListPreference) mOriginDataRepository.get("pref_camera_picture_aspect_ratio_key");
        ListPreference videoQualityPref = (ListPreference) mOriginDataRepository.get("pref_video_quality_key");
        ListPreference timeLapseQualityPref = (ListPreference) mOriginDataRepository.get("pref_time_lapse_quality_key");
        ListPreference slowMotionQualityPref = (ListPreference) mOriginDataRepository.get("pref_slow_motion_quality_key");
        ListPreference highPictureSizePref = (ListPreference) mOriginDataRepository.get("pref_camera_high_picture_size_key");

        synchronized (this) {
            // Third-party use hides the picture-size key and key 54 and leaves the high picture
            // size with off as its only option.
            if (mSettingContext.isThirdParty()) {
                PREFERENCE_VISIBLE[10] = INVISIBLE;
                PREFERENCE_VISIBLE[54] = INVISIBLE;
                if (highPictureSizePref != null) {
                    Set<String> supportedOptions = new HashSet<>();
                    supportedOptions.add("off");
                    highPictureSizePref.filterUnsupported(supportedOptions);
                }
            } else {
                filterPictureSize(pictureSizePref, settingCharacteristics.getSupportPictureSizes(ImageFormat
                        .JPEG), settingCharacteristics);
                PREFERENCE_VISIBLE[10] = VISIBLE;
            }
            // Aspect-ratio visibility follows picture size. When sizes are hidden the ratio list
            // is not rebuilt, because it is derived from the picture-size entries.
            if (PREFERENCE_VISIBLE[10] == INVISIBLE) {
                PREFERENCE_VISIBLE[42] = INVISIBLE;
            } else {
                filterPictureAspectRatio(aspectRatioPref, pictureSizePref);
                PREFERENCE_VISIBLE[42] = VISIBLE;
            }

            // logical multi-lens cameras other than the SAT camera skip video quality filtering
            boolean satLogicalCam = ProductConfig.isSPRD && SprdSettingKeys.isLogicDualLens(mCameraId) || Utils.isBackLogicCamera(mCameraId) && mCameraId != Utils.getSatCameraId();
            if (ProductConfig.isSupportSuperMacro) {
                Utils.getSuperMacroCameraId();
            }
            // For those logical cameras the video-quality lists, the default and key 15 keep
            // whatever earlier calls left.
            if (videoQualityPref != null && !satLogicalCam) {
                Size[] videoSizes = settingCharacteristics.getSupportVideoSizes();
                LinkedHashSet<String> supportedVideoQuality = getSupportedVideoQuality(videoSizes);
                videoQualityPref.filterUnsupported(supportedVideoQuality);
                if (timeLapseQualityPref != null) {
                    timeLapseQualityPref.filterUnsupported(supportedVideoQuality);
                }
                // The time-lapse and normal lists both come from the same supported set, and each
                // is capped at four entries by dropping its last one.
                setTimeLapseVideoQualitySupport(supportedVideoQuality);
                setNormalVideoQualitySupport(supportedVideoQuality);
                Size[] highSpeedSizes = settingCharacteristics.getHighSpeedVideoSizes();
                LogUtil.i(TAG, "filterSizePreference: highSpeedVideoSizes= " + Arrays.toString(highSpeedSizes));
                setSlowVideoQualitySupport(highSpeedSizes);
                if (slowMotionQualityPref != null) {
                    // slowMotionSupport starts with one or two candidates (6, plus 8 with
                    // isSlowMotion4kSupport); clickability follows the size of this set after the
                    // filter call, so a single candidate makes the list non-clickable.
                    Set<String> slowMotionSupport = new HashSet<>(mTimeSlowVideoQualitySupport);
                    LogUtil.i(TAG, "filterSizePreference: slowMotionSupport= " + slowMotionSupport + " mTimeSlowVideoQualitySupport:" + mTimeSlowVideoQualitySupport);
                    slowMotionQualityPref.filterUnsupported(slowMotionSupport);
                    if (slowMotionSupport.size() <= 1) {
                        slowMotionQualityPref.setClickable(false);
                    } else {
                        slowMotionQualityPref.setClickable(true);
                    }

                }
                if (ProductConfig.isSupportBeautyVideo) {
                    filterBeautyVideoQuality(supportedVideoQuality);
                }
                // The default is set from the video sizes before resetIfInvalid, so a stored value
                // that was filtered out falls to the first entry, and a default that is missing
                // from the list becomes the first entry.
                videoQualityPref.setDefaultValue(getDefaultVideoQuality(mCameraId, videoSizes));
                resetIfInvalid(videoQualityPref, true);

                if (mEntry == 2 || mEntry == 1) {
                    PREFERENCE_VISIBLE[15] = INVISIBLE;
                } else {
                    PREFERENCE_VISIBLE[15] = VISIBLE;
                }
            }
        }
    }

    /**
     * Trims the per-camera option lists against SettingCharacteristics and sets matching
     * visibility. Keys that rely on filterUnsupportedOptions are hidden when the camera reports
     * one option or none, because that helper only filters when more than one is supported.
     */
    private void filterLocalPreference(Context context, SettingCharacteristics c) {
        LogUtil.d(TAG, "filterLocalPreference");
        ListPreference whiteBalance = (ListPreference) mOriginDataRepository.get("pref_camera_wb_mode_key");
        ListPreference sceneMode = (ListPreference) mOriginDataRepository.get("pref_camera_scenemode_key");
        ListPreference flashMode = (ListPreference) mOriginDataRepository.get("pref_camera_flashmode_key");
        ListPreference screenFlash = (ListPreference) mOriginDataRepository.get("pref_camera_screenflash_key");
        ListPreference shutterSpeed = (ListPreference) mOriginDataRepository.get("pref_camera_shutterspeed_key");
        ListPreference saturation = (ListPreference) mOriginDataRepository.get("pref_camera_saturation_key");
        ProgressPreference manualFocus = (ProgressPreference) mOriginDataRepository.get("pref_manual_focus_key");

        ListPreference exposure = (ListPreference) mOriginDataRepository.get("pref_camera_exposure_key");
        ListPreference iso = (ListPreference) mOriginDataRepository.get("pref_camera_iso_key");

        ListPreference videoFps = (ListPreference) mOriginDataRepository.get("pref_video_fps_key");
        ListPreference slowMotionFps = (ListPreference) mOriginDataRepository.get("pref_slow_motion_fps_key");
        ListPreference videoEncoder = (ListPreference) mOriginDataRepository.get("pref_video_encoder_key");
        ListPreference filterPref = (ListPreference) mOriginDataRepository.get("pref_filter_key");
        ListPreference videoEis = (ListPreference) mOriginDataRepository.get("pref_video_stabilization_key");
        ListPreference ultraHdr = (ListPreference) mOriginDataRepository.get("pref_ultra_hdr");
        ListPreference colorModePref = (ListPreference) mOriginDataRepository.get("pref_color_mode_key");

        synchronized (this) {
            // Key 16 starts visible on each run and is hidden when long shutter is unsupported or
            // fewer than two shutter speeds are reported.
            PREFERENCE_VISIBLE[16] = VISIBLE;

            // long shutter
            if (ProductConfig.isSupportLongShutterSpeed && shutterSpeed != null) {
                if (!filterUnsupportedOptions(shutterSpeed, c.getSupportedValues("pref_camera_shutterspeed_key"))) {
                    PREFERENCE_VISIBLE[16] = INVISIBLE;
                }

            } else {
                PREFERENCE_VISIBLE[16] = INVISIBLE;
            }
            if (ProductConfig.isSupportExposureMetering) {
                PREFERENCE_VISIBLE[49] = VISIBLE;
            } else {
                PREFERENCE_VISIBLE[49] = INVISIBLE;
            }

            //ISO
            if (ProductConfig.isSupportISO && iso != null) {
                // On isSPRD the ISO lists are replaced from resources without consulting the
                // characteristics; elsewhere, fewer than two reported values hide key 11.
                if (ProductConfig.isSPRD) {
                    iso.setEntries(mContext.getResources().getTextArray(R.array.pref_camera_iso_entries));
                    iso.setEntryValues(mContext.getResources().getTextArray(R.array.sprd_pref_camera_iso_entryvalues));
                } else {
                    if (!filterUnsupportedOptions(iso, c.getSupportedValues("pref_camera_iso_key"))) {
                        PREFERENCE_VISIBLE[11] = INVISIBLE;
                    }
                }
            } else {
                PREFERENCE_VISIBLE[11] = INVISIBLE;
            }

            //Saturation
            if (saturation != null) {
                // Saturation keeps its key visible only on isSPRD, where its lists are replaced
                // from resources; on other platforms key 17 is hidden.
                if (ProductConfig.isSPRD) {
                    saturation.setEntries(mContext.getResources().getTextArray(R.array.sprd_pref_camera_saturation_entries));
                    saturation.setEntryValues(mContext.getResources().getTextArray(R.array.sprd_pref_camera_saturation_entryvalues));
                } else {
                    PREFERENCE_VISIBLE[17] = INVISIBLE;
                }
            }

            //Exposure
            if (exposure != null) {
                PREFERENCE_VISIBLE[2] = VISIBLE;
                if (!filterUnsupportedOptions(exposure, c.getSupportedValues("pref_camera_exposure_key"))) {
                    PREFERENCE_VISIBLE[2] = INVISIBLE;
                }
            }

            //ManualFocus
            if (manualFocus != null) {
                // Manual focus needs both the product flag and at least one reported value; unlike
                // the keys filtered through the helper, a single value is enough here.
                Set<String> supportFValues = c.getSupportedValues("pref_manual_focus_key");
                if (ProductConfig.isSupportManualFocus && supportFValues.size() > 0) {
                    PREFERENCE_VISIBLE[33] = VISIBLE;
                } else {
                    PREFERENCE_VISIBLE[33] = INVISIBLE;
                }
            }

            if (whiteBalance != null) {
                filterUnsupportedOptions(whiteBalance, c.getSupportedValues("pref_camera_wb_mode_key"));
            }

            if (sceneMode != null) {
                // The scene-mode entries are copied index by index into new arrays before
                // filtering. The loop runs over the entries array, so the entry values must be at
                // least as long.
                CharSequence[] originEntries = sceneMode.getEntries();
                CharSequence[] originEntryValues = sceneMode.getEntryValues();

                List<CharSequence> entryList = new ArrayList<>();
                List<CharSequence> entryValueList = new ArrayList<>();

                int entriesLength = originEntries.length;
                for (int i = 0; i < entriesLength; i++) {
                    entryList.add(originEntries[i]);
                    entryValueList.add(originEntryValues[i]);

                }
                sceneMode.setEntries(entryList.toArray(new CharSequence[entryValueList.size()]));
                sceneMode.setEntryValues(entryValueList.toArray(new CharSequence[entryValueList.size()]));
                filterUnsupportedOptions(sceneMode, c.getSupportedValues("pref_camera_scenemode_key"));
            }

            if (flashMode != null) {
                // Flash is visible only when two or more modes are supported. Its store group then
                // follows the current mode, 2 for video and 1 otherwise, the same rule that
                // onCameraModeTagChanged applies.
                if (filterUnsupportedOptions(flashMode, getSupportFlashModes(c))) {
                    PREFERENCE_VISIBLE[0] = VISIBLE;
                    flashMode.setStoreGroup(CameraModeTag.isVideoMode(mCurrentMode) ? 2 : 1);
                } else {
                    PREFERENCE_VISIBLE[0] = INVISIBLE;
                }
            }

            // This check reads key 0, so it must stay after the flash block. Screen flash appears
            // only on a front camera whose hardware flash is hidden, and never for entry 2.
            if (screenFlash != null) {
                // if support screen flash feature
                boolean supportScreenFlashSetting = ProductConfig.isSupportScreenFlash
                        && Utils.isFrontCamera(mCameraId)
                        // screen flash priority is lower than flash mode
                        && PREFERENCE_VISIBLE[0] == INVISIBLE
                        && mEntry != 2;
                PREFERENCE_VISIBLE[25] = (supportScreenFlashSetting) ? VISIBLE : INVISIBLE;
            }
            // if support HDR-D switch
            if (!ProductConfig.isSupportHdrAuto || mSettingContext.isThirdParty()) {
                ListPreference hdrDSwitch = (ListPreference) mOriginDataRepository.get("pref_hdr_d_key");
                if (hdrDSwitch != null) {
                    Set<String> supportedOptions = new HashSet<>();
                    supportedOptions.add("off");
                    if (ProductConfig.isSupportSettingHdr) {
                        supportedOptions.add("on");
                    }
                    if (ProductConfig.isSupportForceHdr) {
                        supportedOptions.add("force");
                    }
                    hdrDSwitch.filterUnsupported(supportedOptions);
                    if (supportedOptions.size() > 1 && !mSettingContext.isThirdParty()) {
                        PREFERENCE_VISIBLE[4] = VISIBLE;
                    } else {
                        PREFERENCE_VISIBLE[4] = INVISIBLE;
                    }
                }
            }
            // volume key options
            if (ProductConfig.isSupportVolumeKeySet) {
                ListPreference selectKeyPref = (ListPreference) mOriginDataRepository.get("pref_camera_volume_key");
                if (selectKeyPref != null) {
                    Set<String> supportedValues = new HashSet<>();
                    supportedValues.add("shoot");
                    supportedValues.add("volume");
                    if (Utils.isCameraIdSupportZoom(mCameraId)) {
                        supportedValues.add("zoom");
                    }
                    filterUnsupportedOptions(selectKeyPref, supportedValues);
                }
            }
            //FPS
            if (videoFps != null) {
                // A single remaining frame rate keeps the key visible but disabled; the key is
                // enabled only with more than one entry.
                if (mSettingContext.isThirdParty()) {
                    PREFERENCE_VISIBLE[50] = INVISIBLE;
                } else {
                    filterUnsupportedOptions(videoFps, c.getSupportedValues("pref_video_fps_key"));
                    CharSequence[] fpsEntries = videoFps.getEntries();
                    LogUtil.i(TAG, "filterLocalPreference: " + Arrays.toString(fpsEntries));
                    PREFERENCE_VISIBLE[50] = VISIBLE;
                    videoFps.setEnabled(fpsEntries.length > 1);
                }
            }
            if (videoEncoder != null) {
                // The encoder list is filtered against the device-wide encoder set, not per-camera
                // characteristics. With no entries left the key is hidden and the preference
                // disabled.
                filterUnsupportedOptions(videoEncoder, Utils.getSupportedVideoEncoders());
                CharSequence[] encoderEntries = videoEncoder.getEntries();
                LogUtil.i(TAG, "filterLocalPreference: " + Arrays.toString(encoderEntries));
                if (encoderEntries.length < 1) {
                    PREFERENCE_VISIBLE[51] = INVISIBLE;
                } else {
                    PREFERENCE_VISIBLE[51] = VISIBLE;
                }
                videoEncoder.setEnabled(PREFERENCE_VISIBLE[51] == VISIBLE);
            }
            if (videoEis != null) {
                // On cameras without EIS the stabilization value is forced to off before the key
                // is hidden, so the hidden preference does not keep another value.
                if (Utils.isCameraIdSupportEIS(mCameraId)) {
                    PREFERENCE_VISIBLE[37] = VISIBLE;
                } else {
                    videoEis.updateValueForced("off");
                    PREFERENCE_VISIBLE[37] = INVISIBLE;
                }
            }
            if (slowMotionFps != null) {
                // Filtered directly whatever the count, unlike the helper above; one entry or none
                // makes it non-clickable.
                slowMotionFps.filterUnsupported(c.getSupportedValues("pref_slow_motion_fps_key"));
                LogUtil.i(TAG, "filterLocalPreference: slowMotionFps=" + Arrays.toString(slowMotionFps.getEntries()));
                if (slowMotionFps.getEntries().length <= 1) {
                    slowMotionFps.setClickable(false);
                } else {
                    slowMotionFps.setClickable(true);
                }
            }
            // FilterSwitchSetting for ultra-hdr
            if (ultraHdr != null) {
                // Ultra HDR visibility follows the remote config switch alone: only the value 1
                // shows it.
                if (NTCameraConfigCenter.ULTRA_HDR_SWITCH != 1) {
                    PREFERENCE_VISIBLE[105] = INVISIBLE;
                } else {
                    PREFERENCE_VISIBLE[105] = VISIBLE;
                }
            }
            // Fitler Setting for color-mode
            if (colorModePref != null) {
                // This repeats the global color-mode rule with an added back-camera requirement
                // and overwrites what filterGlobalPreferenceBaseOnConfig wrote for key 106.
                if (ProductConfig.isSupportColorMode && Utils.isBackCamera(mCameraId) && !(mSettingContext.isThirdParty())) {
                    PREFERENCE_VISIBLE[106] = VISIBLE;
                } else {
                    PREFERENCE_VISIBLE[106] = INVISIBLE;
                }
            }
        }

    }

    /**
     * Rebuilds the aspect-ratio list from the ratio labels carried by the picture-size entries.
     * Each label found among the aspect preference's original entries keeps its original value and
     * icon, and repeated labels collapse; e.g. size entries labelled 4:3, 4:3, 16:9 keep one 4:3
     * row and one 16:9 row. The ratio's default and current value are then taken from the picture
     * size's default and current value.
     */
    private void filterPictureAspectRatio(IconListPreference aspectRatioPref, IconListPreference pictureSizePref) {
        CharSequence[] entries = pictureSizePref.getEntries();
        CharSequence[] allOriEntries = aspectRatioPref.getOriginalEntries();
        CharSequence[] allOriEntryValues = aspectRatioPref.getOriginalEntryValues();
        int[] allOriIconIds = aspectRatioPref.getOriginalIconIds();
        List<Integer> indexList = new ArrayList<Integer>();

        for (CharSequence entry : entries) {
            for (int i = 0; i < allOriEntries.length; i++) {
                if (entry.equals(allOriEntries[i])) {
                    if (!indexList.contains(i)) {
                        indexList.add(i);
                    }
                }
            }
        }

        // Sorting the collected indices restores the original aspect order, whatever the order of
        // the picture sizes.
        Collections.sort(indexList);
        CharSequence[] newEntries = new CharSequence[indexList.size()];
        CharSequence[] newEntryValues = new CharSequence[indexList.size()];
        int[] newIconIds = new int[indexList.size()];
        for (int i = 0; i < indexList.size(); i++) {
            newEntries[i] = allOriEntries[indexList.get(i)];
            newEntryValues[i] = allOriEntryValues[indexList.get(i)];
            newIconIds[i] = allOriIconIds[indexList.get(i)];
        }

        aspectRatioPref.setEntries(newEntries);
        aspectRatioPref.setEntryValues(newEntryValues);
        aspectRatioPref.setIconIds(newIconIds);

        // The default ratio is the label of the default picture size when that size is still
        // listed; otherwise the ratio is computed, e.g. 4000x3000 gives 1.3333, and
        // SettingUtils.getRatioString turns it into a string.
        String defaultValue = pictureSizePref.getDefaultValue();
        Size defaultSize = Size.parseSize(defaultValue);
        double defaultRatio = (float) defaultSize.getWidth() / defaultSize.getHeight();
        int index = pictureSizePref.findIndexOfEntryValue(defaultValue);
        if (index != -1) {
            aspectRatioPref.setDefaultValue(aspectRatioPref.getEntryValueByIndex(
                    aspectRatioPref.findIndexOfEntryValue((String) pictureSizePref.getEntries()[index])));
        } else {
            LogUtil.w(TAG, "filter picture aspect ratio, default size = " + defaultSize
                    + ", default ratio = " + defaultRatio);
            aspectRatioPref.setDefaultValue(SettingUtils.getRatioString(defaultRatio));
        }
        // The current size's label is written into the aspect preference; if the current size is
        // no longer listed, both preferences reload lazily instead.
        String value = pictureSizePref.getValue();
        index = pictureSizePref.findIndexOfEntryValue(value);
        if (index != -1) {
            aspectRatioPref.updateValueForced(pictureSizePref.getEntries()[index].toString());
        } else {
            LogUtil.d(TAG, "filterPictureAspectRatio, picSizeValue = " + value);
            pictureSizePref.reloadValueLazily();
            aspectRatioPref.reloadValueLazily();
        }
    }

    /**
     * Entry 1 keeps only mode value 0 and entry 2 only mode value 5. Other entries pass a null
     * set, leaving the choice to CameraModePreference, which also receives the back-camera flag
     * and whether the debug setting is on.
     */
    public void filterCameraModePreference(Context context, boolean hasBackCamera) {
        CameraModePreference modePreference = (CameraModePreference) mOriginDataRepository
                .get("pref_camera_module_key");
        Set<String> newOtherModes = null;
        Set<String> newVideoModes = null;

        if (mEntry == 1) {
            newOtherModes = new HashSet<>();
            newOtherModes.add(ModeIndex.getModeValue(0));

            newVideoModes = new HashSet<>();
        } else if (mEntry == 2) {
            newOtherModes = new HashSet<>();
            newOtherModes.add(ModeIndex.getModeValue(5));

            newVideoModes = new HashSet<>();
        }

        modePreference.filterUnsupported(newOtherModes, hasBackCamera, "on".equals(mSettingContext.getPreferenceValueFromKey("pref_debug_setting_key")));
    }

    /**
     * Entries 1 and 2 get a single mode. Entries 0, 3, 4 and 5 start with test, video and photo,
     * add at most one of bokeh, portrait or panorama in that priority, and add beauty only when
     * that choice made four entries. E.g. with bokeh and beauty supported the result is test,
     * video, photo, bokeh, beauty; with none of the three, beauty is not added. Other entry values
     * give an empty set.
     */
    private Set<String> getSupportBottomModules(int cameraId) {
        Set<String> supportedOptions = new LinkedHashSet<>();
        switch (mEntry) {
            case 1:
                supportedOptions.add(ModeIndex.getModeValue(0));
                break;
            case 2:
                supportedOptions.add(ModeIndex.getModeValue(5));
                break;
            case 0:
            case 3:
            case 4:
            case 5:
                boolean supportBeauty = ProductConfig.isSupportBeauty
                                || ProductConfig.isSupportBokeh
                                || ProductConfig.isSupportPortrait
                                || ProductConfig.isSupportPanorama
                                || ProductConfig.isSupportTimeLapseMode;

                    supportedOptions.add("test");
                    supportedOptions.add("video");
                    supportedOptions.add("photo");

                if (ProductConfig.isSupportBokeh) {
                    supportedOptions.add("bokeh");
                } else if (ProductConfig.isSupportPortrait) {
                    supportedOptions.add("portrait");
                } else if (ProductConfig.isSupportPanorama) {
                    supportedOptions.add("panorama");
                }
                if (ProductConfig.isSupportBeauty) {
                    if (supportedOptions.size() == 4 || supportedOptions.size() == 2) {
                        supportedOptions.add("beauty");
                    }
                }

                break;
        }

        return supportedOptions;
    }

    /**
     * Lists the modes the bottom set has not already placed, in a fixed order that always ends
     * with test; e.g. if the bottom set holds panorama, panorama is skipped here even when
     * supported. Entries other than 0, 3, 4 and 5 get an empty set.
     */
    private Set<String> getSupportTopModules(int cameraId, Set<String> bottomModules) {
        Set<String> supportedOptions = new LinkedHashSet<>();
        switch (mEntry) {
            case 0:
            case 3:
            case 4:
            case 5:
                //manual
                if (ProductConfig.isSupportProfessional) {
                    supportedOptions.add("manual");
                }
                //expand
                if (ProductConfig.isSupportPanorama && !bottomModules.contains("panorama")) {
                    supportedOptions.add("panorama");
                }
                if (ProductConfig.isSupportNight && !bottomModules.contains("night")) {
                    supportedOptions.add("night");
                }
                if (ProductConfig.isSupportTimeLapseMode && !bottomModules.contains("timelapse")) {
                    supportedOptions.add("timelapse");
                }
                if (ProductConfig.isSupportSlowMotion && !bottomModules.contains("slow_motion")) {
                    supportedOptions.add("slow_motion");
                }
                if (ProductConfig.isSupportBeauty && !bottomModules.contains("beauty")) {
                    supportedOptions.add("beauty");
                }
                if (ProductConfig.isSupportPortrait && !bottomModules.contains("portrait")) {
                    supportedOptions.add("portrait");
                }
                supportedOptions.add("test");
                break;
        }

        return supportedOptions;
    }

    /**
     * Clears the UI lists and refills them with the preferences whose key index is VISIBLE. Keys
     * missing from SettingKeys are logged and never shown, and the global, local and params lists
     * are left untouched.
     */
    private void generateAvailableGroup() {
        cleanDispatchedGroup();
        List<CameraPreference> allEnableChildren = mOriginDataRepository.getAll();
        for (int i = 0, size = allEnableChildren.size(); i < size; i++) {
            CameraPreference allEnableChild = allEnableChildren.get(i);
            int index = SettingKeys.getIndexByKey(allEnableChild.getKey());
                if (index == -1) {
                    LogUtil.i(TAG, " KEYS_FOR_SETTING element is not sync with pref kye" + allEnableChild
                            .getKey());
                } else {
                    if (PREFERENCE_VISIBLE[index] == VISIBLE) {
                        dispatchGroupAfterFiltered(allEnableChild);
                    }
                }
        }
    }

    /**
     * The params lists are not cleared here because they are filled only once, at inflation.
     */
    private void cleanDispatchedGroup() {
        mGroupMoreSetting.clear();
        mGroupTopSettingForPhoto.clear();
        mGroupTopSettingForVideo.clear();
        mGroupExpertSetting.clear();
        mGroupWatermarkSetting.clear();
        mGroupDebugSetting.clear();
        mGroupPhotoLogical.clear();
        mGroupVideoLogical.clear();
    }

    /**
     * Maps a bit position of a combined UI group value to a list: bit 0 more settings, 1 the top
     * group, 2 expert, 3 debug and 4 watermark; higher bits are ignored.
     */
    private void addGroup(CameraPreference preference, int index) {
        if (index == 0) {
            mGroupMoreSetting.add(preference);
        } else if (index == 1) {
            dispatchTopGroup(preference);
        } else if (index == 2) {
            mGroupExpertSetting.add(preference);
        } else if (index == 3) {
            mGroupDebugSetting.add(preference);
        } else if (index == 4) {
            mGroupWatermarkSetting.add(preference);
        }
    }

    /**
     * Places a visible preference into the UI lists by its UI group code and into the logical
     * lists by its logical code. The single codes 1, 2, 4, 8 and 16 map straight to one list,
     * matching bits 0 to 4 in addGroup; any other positive value is split into bits, e.g. 5
     * (binary 101) goes to more settings and expert, and 3 goes to more settings and the top
     * group.
     */
    private void dispatchGroupAfterFiltered(CameraPreference preference) {
        if (preference == null) {
            return;
        }
        // On product P22111 the asd preference is moved into UI group 1 before its group is read,
        // so it lands in more settings.
        if (preference.getKey().equals("pref_camera_asd_key") && ProductConfig.isProductOf(ProductConfig.ProductName.P22111)) {
            preference.setUIGroup(1);
        }
        int ui = preference.getUIGroup();
        switch (ui) {
            case 1: {
                mGroupMoreSetting.add(preference);
            }
            break;
            case 2: {
                dispatchTopGroup(preference);
            }
            break;
            case 4: {
                mGroupExpertSetting.add(preference);
            }
            break;
            case 8: {
                mGroupDebugSetting.add(preference);
            }
            break;
            case 16: {
                mGroupWatermarkSetting.add(preference);
            }
            break;
            default:
                if (ui > 0) {
                    // combined groups: bit n of the ui group selects group index n
                    String binary = Integer.toBinaryString(ui);

                    for (int i = 0, length = binary.length(); i < length; i++) {
                        // Reading from the end of the string walks the bits from lowest to
                        // highest, so i is the bit position passed to addGroup.
                        Character key = binary.charAt(length - 1 - i);
                        if (GROUP_VALID_RESULT.equals(key)) {
                            addGroup(preference, i);
                        }
                    }
                }
                break;
        }

        // The logical lists use even codes: 0 for photo, 2 for video and 4 for both.
        int logicGroup = preference.getLogicalGroup();
        switch (logicGroup) {
            case 4: {
                mGroupPhotoLogical.add(preference);
                mGroupVideoLogical.add(preference);
            }
            break;
            case 0: {
                mGroupPhotoLogical.add(preference);
            }
            break;
            case 2: {
                mGroupVideoLogical.add(preference);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Top-group placement depends on the logical code pair: 0 or 1 goes to photo, 2 or 3 to video,
     * 4 or 5 to both; any other code goes to neither list.
     */
    private void dispatchTopGroup(CameraPreference preference) {

        int logicGroup = preference.getLogicalGroup();
        switch (logicGroup) {
            case 0:
            case 1:
                mGroupTopSettingForPhoto.add(preference);
                break;
            case 2:
            case 3:
                mGroupTopSettingForVideo.add(preference);
                break;
            case 4:
            case 5:
                mGroupTopSettingForPhoto.add(preference);
                mGroupTopSettingForVideo.add(preference);
                break;
        }
    }

    /**
     * Builds the all-settings list in a fixed order. Video-top preferences are added only when
     * they are not already in photo-top, and photo-logical ones only when they are not yet in the
     * list.
     */
    private void generateAllUIGroup() {
        mGroupUiAll.clear();
        mGroupUiAll.addAll(mGroupMoreSetting);
        mGroupUiAll.addAll(mGroupTopSettingForPhoto);
        mGroupUiAll.addAll(mGroupExpertSetting);
        mGroupUiAll.addAll(mGroupDebugSetting);
        mGroupUiAll.addAll(mGroupWatermarkSetting);

        for (int i = 0; i < mGroupTopSettingForVideo.size(); i++) {
            CameraPreference preference = mGroupTopSettingForVideo.get(i);
            if (!mGroupTopSettingForPhoto.contains(preference)) {
                mGroupUiAll.add(preference);
            }
        }

        for (int i = 0; i < mGroupPhotoLogical.size(); i++) {
            CameraPreference preference = mGroupPhotoLogical.get(i);
            if (!mGroupUiAll.contains(preference)) {
                mGroupUiAll.add(preference);
            }
        }
    }

    /**
     * Entering the lock blocks while inflation holds it. If inflation has not started, the loop
     * waits in 100 ms slices for at most about two seconds; an interrupt ends the wait early, and
     * a repository that is still missing yields null, so callers must handle null.
     */
    public CameraPreference getCameraPreference(String key) {
        synchronized (inflateSettingLock) {
            // The setting thread inflates under this lock and notifies when done.
            long end = System.currentTimeMillis() + 2000;
            while (mOriginDataRepository == null && System.currentTimeMillis() < end) {
                try {
                    inflateSettingLock.wait(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        return mOriginDataRepository != null ? mOriginDataRepository.get(key) : null;
    }

    DataRepository getOriginDataRepository() {
        return mOriginDataRepository;
    }

    /**
     * Maps a group index to a list and wraps it in a new DataRepository on each call; unknown
     * indices give an empty one. Index 1 depends on the current mode, and index 3 holds only the
     * mode preference.
     */
    DataRepository getDataRepository(int groupIndex) {
        List<CameraPreference> data;
        switch (groupIndex) {
            case 0:
                data = mGroupMoreSetting;
                break;
            case 1:
                if (CameraModeTag.isVideoMode(mCurrentMode)) {
                    data = mGroupTopSettingForVideo;
                } else {
                    data = mGroupTopSettingForPhoto;
                    // If the photo top list holds an enabled color-mode preference, the self-timer
                    // preference there gets level 1, otherwise 0. This is worked out again on each
                    // call, so it follows the color mode's current enabled state; the cast expects
                    // the color-mode preference to be an IconListPreference.
                    final boolean isColorMode = data.stream().anyMatch(cp -> ("pref_color_mode_key".equals(cp.getKey()) && ((IconListPreference) cp).isEnabled() ? true : false));
                    data.stream().filter(cp -> "pref_camera_self_timer_key".equals(cp.getKey())).forEach(cp -> cp.setLevel(isColorMode ? 1 : 0));
                }
                break;
            case 3:
                data = new ArrayList<>();
                data.add(mOriginDataRepository.get("pref_camera_module_key"));
                break;
            case 4:
                data = mGroupUiAll;
                break;
            case 5:
                data = mGroupExpertSetting;
                break;
            case 6:
                data = mGroupDebugSetting;
                break;
            case 7:
                data = mGroupWatermarkSetting;
                break;
            case 100:
                data = mGroupPhotoLogical;
                break;
            case 101:
                data = mGroupVideoLogical;
                break;
            case 102:
                data = mGroupPhotoParams;
                break;
            case 103:
                data = mGroupVideoParams;
                break;
            default:
                data = new ArrayList<>();
        }
        return new DataRepository(data);
    }

    /**
     * Builds a repository from the given keys in their given order and keeps only visible keys.
     * Unregistered keys are logged and skipped, and a null array gives an empty repository.
     */
    DataRepository getDataRepository(String[] group) {
        int index;
        final List<CameraPreference> data = new ArrayList<>();
        if (group != null) {
            for (String key : group) {
                index = SettingKeys.getIndexByKey(key);
                if (index == -1) {
                    LogUtil.w(TAG, "[getDataRepository], element is not register, try check...");
                } else {
                    if (PREFERENCE_VISIBLE[index] == VISIBLE) {
                        data.add(mOriginDataRepository.get(key));
                    } else {
                        LogUtil.e(TAG, "key = " + key + " invisible");
                    }
                }
            }
        }
        return new DataRepository(data);
    }

    /**
     * Creates one slider preference per key, with its default taken from FeatureConfig. When the
     * config has none, the fallback is 62 for portrait level, Constant.DEFAULT_VALUE_BOKEH_LEVEL
     * for bokeh level and 0 for any other key. Each preference gets the setting context as its
     * listener before it is returned.
     */
    private ArrayList<CameraPreference> generateProgressPrefGroup(String... prefGroup) {
        ArrayList<CameraPreference> preferences = new ArrayList<>(prefGroup.length);
        for (String pref : prefGroup) {
            String defaultValue = FeatureConfig.getFinalConfigString(pref);
            LogUtil.d(TAG, " generatePrefGroup default = " + defaultValue);
            if (defaultValue == null) {
                switch (pref) {
                    case "pref_portrait_level_key":
                        defaultValue = "62";
                        break;
                    case "pref_bokeh_level_key":
                        defaultValue = Constant.DEFAULT_VALUE_BOKEH_LEVEL;
                        break;
                    case "pref_portrait_beauty_key":
                    default:
                        defaultValue = "0";
                        break;
                }
            }
            ProgressPreference preference = new ProgressPreference(mDataDepot, pref, defaultValue);
            preference.registerPreferenceOutStatusListener(mSettingContext);
            preferences.add(preference);
        }
        return preferences;
    }

    /**
     * Built once, and later calls return the same list. The defaults come from FeatureConfig with
     * fallbacks of 0, 0, 25, 15, 10 and 30, in the order the preferences are added.
     */
    private List<CameraPreference> generateBeautyShotGroupData() {
        if (mGroupBeauty == null) {
            mGroupBeauty = new ArrayList<>();

            ProgressPreference prefFreeBeauty = new ProgressPreference(mDataDepot,
                    "pref_fb_smoothskin_key",
                    FeatureConfig.getFinalConfigString("pref_fb_smoothskin_key", "0"));
            ProgressPreference prefRealTimeBeauty = new ProgressPreference(mDataDepot,
                    "pref_portrait_beauty_key",
                    FeatureConfig.getFinalConfigString("pref_portrait_beauty_key", "0"));
            ProgressPreference prefFiltercolor = new ProgressPreference(mDataDepot,
                    "pref_fb_bigeye_key",
                    FeatureConfig.getFinalConfigString("pref_fb_bigeye_key", "25"));
            ProgressPreference prefThinface = new ProgressPreference(mDataDepot,
                    "pref_fb_thinface_key",
                    FeatureConfig.getFinalConfigString("pref_fb_thinface_key", "15"));
            ProgressPreference prefThinDantai = new ProgressPreference(mDataDepot,
                    "pref_fb_rosy_key",
                    FeatureConfig.getFinalConfigString("pref_fb_rosy_key", "10"));
            ProgressPreference prefThinWhite = new ProgressPreference(mDataDepot,
                    "pref_fb_whitening_key",
                    FeatureConfig.getFinalConfigString("pref_fb_whitening_key", "30"));
            prefFreeBeauty.registerPreferenceOutStatusListener(mSettingContext);
            mGroupBeauty.add(prefFreeBeauty);
            prefRealTimeBeauty.registerPreferenceOutStatusListener(mSettingContext);
            mGroupBeauty.add(prefRealTimeBeauty);
            prefFiltercolor.registerPreferenceOutStatusListener(mSettingContext);
            mGroupBeauty.add(prefFiltercolor);
            prefThinface.registerPreferenceOutStatusListener(mSettingContext);
            mGroupBeauty.add(prefThinface);
            prefThinDantai.registerPreferenceOutStatusListener(mSettingContext);
            mGroupBeauty.add(prefThinDantai);
            prefThinWhite.registerPreferenceOutStatusListener(mSettingContext);
            mGroupBeauty.add(prefThinWhite);
        }
        return mGroupBeauty;
    }

    /**
     * Built once. Each debug slider takes its default from FeatureConfig with the fallback shown
     * and is registered with the setting context before it is added; the trailing integer
     * arguments go to ProgressPreference as they stand.
     */
    private List<CameraPreference> generateDebugGroupData(int mCameraId) {
        if (mGroupDebug == null) {
            mGroupDebug = new ArrayList<>();

            ProgressPreference prefCameraLLHdrLuxPref = new ProgressPreference(mDataDepot,
                    "pref_camera_llhdr_lux",
                    FeatureConfig.getFinalConfigString("pref_camera_llhdr_lux", 40), 0, 1000, 1);
            prefCameraLLHdrLuxPref.registerPreferenceOutStatusListener(mSettingContext);
            mGroupDebug.add(prefCameraLLHdrLuxPref);

            ProgressPreference CameraLlHdrDiffPref = new ProgressPreference(mDataDepot,
                    "pref_camera_llhdr_conf_threshold_high",
                    FeatureConfig.getFinalConfigString("pref_camera_llhdr_conf_threshold_high", 60), 1);
            CameraLlHdrDiffPref.registerPreferenceOutStatusListener(mSettingContext);
            mGroupDebug.add(CameraLlHdrDiffPref);

            ProgressPreference CameraHdrDiffPref = new ProgressPreference(mDataDepot,
                    "pref_camera_hdr_conf_threshold_high",
                    FeatureConfig.getFinalConfigString("pref_camera_hdr_conf_threshold_high", 60), 1);
            CameraHdrDiffPref.registerPreferenceOutStatusListener(mSettingContext);
            mGroupDebug.add(CameraHdrDiffPref);

            ProgressPreference CameraHdrOutDoorHighPref = new ProgressPreference(mDataDepot,
                    "pref_camera_hdr_conf_threshold_high_outdoor",
                    FeatureConfig.getFinalConfigString("pref_camera_hdr_conf_threshold_high_outdoor", 15), 1);
            CameraHdrOutDoorHighPref.registerPreferenceOutStatusListener(mSettingContext);
            mGroupDebug.add(CameraHdrOutDoorHighPref);

            ProgressPreference CameraHdrOutDoorLowPref = new ProgressPreference(mDataDepot,
                    "pref_camera_hdr_conf_threshold_low_outdoor",
                    FeatureConfig.getFinalConfigString("pref_camera_hdr_conf_threshold_low_outdoor", 10), 1);
            CameraHdrOutDoorLowPref.registerPreferenceOutStatusListener(mSettingContext);
            mGroupDebug.add(CameraHdrOutDoorLowPref);

            ProgressPreference CameraLlHdrConfPref = new ProgressPreference(mDataDepot,
                    "pref_camera_llhdr_conf_threshold_low",
                    FeatureConfig.getFinalConfigString("pref_camera_llhdr_conf_threshold_low", 40), 1);
            CameraLlHdrConfPref.registerPreferenceOutStatusListener(mSettingContext);
            mGroupDebug.add(CameraLlHdrConfPref);

            ProgressPreference CameraHdrConfPref = new ProgressPreference(mDataDepot,
                    "pref_camera_hdr_conf_threshold_low",
                    FeatureConfig.getFinalConfigString("pref_camera_hdr_conf_threshold_low", 40), 1);
            CameraHdrConfPref.registerPreferenceOutStatusListener(mSettingContext);
            mGroupDebug.add(CameraHdrConfPref);

            ProgressPreference prefCameraFrontFlashLux = new ProgressPreference(mDataDepot,
                    "pref_camera_flash_lux_FRONT",
                    FeatureConfig.getFinalConfigString("pref_camera_flash_lux_FRONT",
                            Constant.DEFAULT_VALUE_FLASH_LUX_FRONT), 0, 1000);
            prefCameraFrontFlashLux.registerPreferenceOutStatusListener(mSettingContext);
            mGroupDebug.add(prefCameraFrontFlashLux);

            ProgressPreference prefCameraHdrOverExpThreshold = new ProgressPreference(mDataDepot,
                    "pref_camera_hdr_over_exp_threshold",
                    FeatureConfig.getFinalConfigString("pref_camera_hdr_over_exp_threshold",
                            "240"), 0, 255, 1);
            prefCameraHdrOverExpThreshold.registerPreferenceOutStatusListener(mSettingContext);
            mGroupDebug.add(prefCameraHdrOverExpThreshold);

            ProgressPreference prefCameraHdrUnderExpThreshold = new ProgressPreference(mDataDepot,
                    "pref_camera_hdr_under_exp_threshold",
                    FeatureConfig.getFinalConfigString("pref_camera_hdr_under_exp_threshold",
                            "30"), 0, 255, 1);
            prefCameraHdrUnderExpThreshold.registerPreferenceOutStatusListener(mSettingContext);
            mGroupDebug.add(prefCameraHdrUnderExpThreshold);

            ProgressPreference prefCameraFrtFace = new ProgressPreference(mDataDepot,
                    "pref_camera_frt_face",
                    FeatureConfig.getFinalConfigString("pref_camera_frt_face",
                            "30"), 0, 100);
            prefCameraFrtFace.registerPreferenceOutStatusListener(mSettingContext);
            mGroupDebug.add(prefCameraFrtFace);

            ProgressPreference prefCameraFrtHair = new ProgressPreference(mDataDepot,
                    "pref_camera_frt_hair",
                    FeatureConfig.getFinalConfigString("pref_camera_frt_hair",
                            "30"), 0, 100);
            prefCameraFrtHair.registerPreferenceOutStatusListener(mSettingContext);
            mGroupDebug.add(prefCameraFrtHair);

            ProgressPreference prefCameraBokehShineThreshold = new ProgressPreference(mDataDepot,
                    "pref_dual_cam_bokeh_shine_threshold",
                    FeatureConfig.getFinalConfigString("pref_dual_cam_bokeh_shine_threshold",
                            "1"), 1, 5);
            prefCameraBokehShineThreshold.registerPreferenceOutStatusListener(mSettingContext);
            mGroupDebug.add(prefCameraBokehShineThreshold);

            ProgressPreference prefCameraBokehShineLevel = new ProgressPreference(mDataDepot,
                    "pref_dual_cam_bokeh_shine_level",
                    FeatureConfig.getFinalConfigString("pref_dual_cam_bokeh_shine_level",
                            "30"), 1, 255);
            prefCameraBokehShineLevel.registerPreferenceOutStatusListener(mSettingContext);
            mGroupDebug.add(prefCameraBokehShineLevel);

            ProgressPreference prefCameraSingleBokehShineThreshold = new ProgressPreference(mDataDepot,
                    "pref_single_cam_bokeh_shine_threshold",
                    FeatureConfig.getFinalConfigString("pref_single_cam_bokeh_shine_threshold",
                            ProductConfig.singleBokehValueShineTreshold), 0, 8);
            prefCameraSingleBokehShineThreshold.registerPreferenceOutStatusListener(mSettingContext);
            mGroupDebug.add(prefCameraSingleBokehShineThreshold);

            ProgressPreference prefCameraSingleBokehShineLevel = new ProgressPreference(mDataDepot,
                    "pref_single_cam_bokeh_shine_level",
                    FeatureConfig.getFinalConfigString("pref_single_cam_bokeh_shine_level",
                            ProductConfig.singleBokehValueShineLevel), 0, 64);
            prefCameraSingleBokehShineLevel.registerPreferenceOutStatusListener(mSettingContext);
            mGroupDebug.add(prefCameraSingleBokehShineLevel);

            ProgressPreference prefCameraDehazeLevel = new ProgressPreference(mDataDepot,
                    "pref_dehaze_level",
                    FeatureConfig.getFinalConfigString("pref_dehaze_level",
                            "0"), 0, 100);
            prefCameraDehazeLevel.registerPreferenceOutStatusListener(mSettingContext);
            mGroupDebug.add(prefCameraDehazeLevel);
        }
        return mGroupDebug;
    }

    /**
     * Uses the local-only reload, so only preferences with general group 1 are reloaded.
     */
    public void onCameraIdChanged(int cameraId) {
        onCameraIdChanged(cameraId, false);
    }

    /**
     * Stores the id, reruns the per-camera visibility rules and reloads values: every preference
     * when syncInited is true, otherwise only general group 1. The UI lists are not rebuilt here;
     * that happens on the next filterCameraPreferences.
     */
    public void onCameraIdChanged(int cameraId, boolean syncInited) {
        mCameraId = cameraId;
        filterLocalPreferenceBaseOnConfig(cameraId);
        reloadCameraPreference(syncInited);
    }

    /**
     * A switch between photo and video always re-filters flash, because the two offer different
     * flash modes; within the same kind, SettingApplier's restrict rule 0 decides. The current
     * flash value is written to disk before its store group changes, and the slider groups are
     * checked afterwards.
     */
    public void onCameraModeTagChanged(CameraModeTag tag) {
        LogUtil.d(TAG, "onCameraModeTagChanged");
        int oldMode = mCurrentMode;
        boolean wasVideo = CameraModeTag.isVideoMode(oldMode);
        mCurrentMode = tag.getSubMode();
        boolean isVideo = CameraModeTag.isVideoMode(mCurrentMode);
        boolean needReloadFlashPref;
        // XOR is true exactly when one of the two modes is video and the other is not.
        if (wasVideo ^ isVideo) {
            // switched between photo and video, flash options and store group differ
            needReloadFlashPref = true;
        } else {
            needReloadFlashPref = SettingApplier.needRefilterByRestrictRule(0, oldMode, mCurrentMode);
        }
        LogUtil.d(TAG, "onhanged:needReloadFlashPref " + needReloadFlashPref);
        if (needReloadFlashPref) {
            ListPreference flashMode = (ListPreference) mOriginDataRepository.get("pref_camera_flashmode_key");
            flashMode.cacheValueToDisk();
            // update group ui
            Set<String> supportSet = getSupportFlashModes(mSettingContext.getSettingCharacteristics());
            // A null or empty support set leaves the flash list and its store group unchanged.
            if (supportSet != null && !supportSet.isEmpty()) {
                flashMode.filterUnsupported(supportSet);
                int newStoreType = isVideo ? 2 : 1;
                flashMode.setStoreGroup(newStoreType);
                LogUtil.d(TAG, "flash value = " + flashMode.getValue() + ", storeGroupType = " + newStoreType);
            }
        }
        generateDataForMode(mCameraId);
    }

    /**
     * When FEATURE_HIDE_FULL_SIZE_ON_BEAUTY_PORTRAIT_MODE gives a size label, photo modes outside
     * third-party use narrow the aspect list. In modes 1 and 9 every picture size except that
     * label is handled through filterDisabled, and other modes restore all sizes. The larger-size
     * step at the end runs in every case.
     */
    public void hideFullSize(int cameraId, int moduleID, boolean updateForced) {
        String exceedSize = FeatureConfig.getFinalConfigString("FEATURE_HIDE_FULL_SIZE_ON_BEAUTY_PORTRAIT_MODE", null);
        if (exceedSize != null) {
            if (CameraModeTag.isVideoMode(moduleID) || mSettingContext.isThirdParty()) {
                return;
            }
            boolean hide = mCurrentMode == 1 || mCurrentMode == 9;
            IconListPreference ratioPreference = (IconListPreference) mSettingContext.getCameraPreference("pref_camera_picture_aspect_ratio_key");
            Set<String> disabledOptions = new HashSet<>();
            // As elsewhere in this class, the set given to filterUnsupported lists what stays
            // offered: 4:3 and 1:1 always, and the configured label as well outside modes 1 and 9.
            disabledOptions.add("4:3");
            disabledOptions.add("1:1");
            if (!hide) {
                disabledOptions.add(exceedSize);
            }
            ratioPreference.filterUnsupported(disabledOptions);

            IconListPreference sizePreference = (IconListPreference) mSettingContext.getCameraPreference("pref_camera_picturesize_key");
            if (!hide) {
                sizePreference.restoreSupported();
            } else {
                // Index i of the entries lines up with index i of the entry values, so each label
                // that differs from the configured one contributes its entry value to the set.
                CharSequence[] sizeList = sizePreference.getEntries();
                Set<String> disabledOptionsPixel = new HashSet<>();
                for (int i = 0; i < sizeList.length; i++) {
                    if (!sizeList[i].equals(exceedSize)) {
                        disabledOptionsPixel.add(sizePreference.getEntryValueByIndex(i));
                    }
                }
                sizePreference.filterDisabled(disabledOptionsPixel);
            }

            LogUtil.d(TAG, "size pref = " + sizePreference);
        }
        // E.g. moduleID 0 without a normal-mode filter effect gives false, moduleID 4 always gives
        // false, and moduleID 1 gives true.
        boolean hide = (moduleID != 0 || mSettingContext.isFilterEffectOnNormalMode()) && moduleID != 4;
        hide48mSize(hide, false, moduleID, cameraId, updateForced);
    }

    /**
     * Hides or restores the larger picture sizes named in LARGER_SIZE_ENTRIES and remembers the
     * hidden size per facing in mLargerSizeRecorder. When hiding, needChangePictureSize reports a
     * changed size to the setting context; when restoring, it decides whether the remembered size
     * is set as a new value or only written in place.
     */
    public void hide48mSize(boolean hide, boolean needChangePictureSize, int moduleID, int cameraId, boolean updateForced) {

        boolean isFrontCamera = Utils.isFrontCamera(mSettingContext.getCameraId());
        // Without larger-size support, and unless the module or the camera is 1, the current size
        // is only remembered if it is one of the larger sizes, and nothing is filtered.
        if (!mIsSupportLargerSize && moduleID != 1 && cameraId != 1) {
            Size curSize = mSettingContext.getPictureSize();
            if (LARGER_SIZE_ENTRIES.contains(curSize.toString())) {
                mLargerSizeRecorder.put(isFrontCamera ? 1 : 0, curSize.toString());
            }
            LogUtil.e(TAG, "not support 48M size, return.");
            return;
        }
        LogUtil.i(TAG, "hide48mSize, hide = " + hide + ", immediatelyUpdateSession = " + needChangePictureSize);
        IconListPreference sizePreference = (IconListPreference) mSettingContext.getCameraPreference("pref_camera_picturesize_key");

        if (hide) {
            String oldSize = sizePreference.getValue();
            if (LARGER_SIZE_ENTRIES.contains(oldSize)) {
                mLargerSizeRecorder.put(isFrontCamera ? 1 : 0, oldSize);
            }

            // With isSupportFacePlusPlusFB the size list is rebuilt first: from YUV sizes for
            // camera 1, otherwise from JPEG sizes for module 1.
            if (ProductConfig.isSupportFacePlusPlusFB()) {
                if (1 == cameraId) {
                    SettingCharacteristics characteristics = mSettingContext.getSettingCharacteristics();
                    filterPictureSize(sizePreference, characteristics.getSupportPictureSizes(ImageFormat.YUV_420_888), characteristics);

                } else if (1 == moduleID) {
                    SettingCharacteristics characteristics = mSettingContext.getSettingCharacteristics();
                    filterPictureSize(sizePreference, characteristics.getSupportPictureSizes(ImageFormat.JPEG), characteristics);
                }
            }

            // Every listed size that is not one of the larger sizes goes into the set handed to
            // filterDisabled, and reloadValue then settles on a value from what remains.
            Set<String> disabledOptions = new HashSet<>();
            for (CharSequence entryValue : sizePreference.getEntryValues()) {
                if (!LARGER_SIZE_ENTRIES.contains(entryValue)) {
                    disabledOptions.add(entryValue.toString());
                }
            }
            sizePreference.filterDisabled(disabledOptions);
            String newSize = sizePreference.reloadValue(true);
            LogUtil.i(TAG, "oldSize " + oldSize + ", fixValue = " + newSize);

            // Only a real change is reported, and the value is written to disk either way.
            if (needChangePictureSize && !newSize.equals(oldSize)) {
                mSettingContext.onValueChanged(sizePreference, "pref_camera_picturesize_key", newSize);
            }
            sizePreference.cacheValueToDisk();
        } else {
            // Restoring first rebuilds the JPEG sizes for module 1 with the same flag, then
            // re-enables every size before the remembered one is read back.
            if (moduleID == 1 && ProductConfig.isSupportFacePlusPlusFB()) {
                SettingCharacteristics characteristics = mSettingContext.getSettingCharacteristics();
                filterPictureSize(sizePreference, characteristics.getSupportPictureSizes(ImageFormat.JPEG), characteristics);
            }
            sizePreference.restoreSupported();

            // The remembered size is used up here, so a second restore with no hide in between
            // changes nothing more. If it differs from the reloaded value, needChangePictureSize
            // sets it as a new value; otherwise updateForced keeps the reloaded size, and a plain
            // call forces the remembered one.
            String oldSize = mLargerSizeRecorder.get(isFrontCamera ? 1 : 0);
            mLargerSizeRecorder.remove(isFrontCamera ? 1 : 0);

            String curSize = sizePreference.reloadValue(true);
            LogUtil.i(TAG, "oldSize " + oldSize + ", curSize = " + curSize);
            if (oldSize != null && !curSize.equals(oldSize)) {
                if (needChangePictureSize) {
                    mSettingContext.setPreferenceValueToKey("pref_camera_picturesize_key", oldSize);
                } else {
                    if (updateForced) {
                        mSettingContext.updatePreferenceValueForced("pref_camera_picturesize_key", curSize);
                    } else {
                        mSettingContext.updatePreferenceValueForced("pref_camera_picturesize_key", oldSize);
                    }
                }
            }
        }
    }

    /**
     * Creates the portrait, bokeh, beauty and debug slider groups once and adds each to the master
     * repository, so getCameraPreference can find their keys; cameraId only reaches the debug
     * builder.
     */
    private void generateDataForMode(int cameraId) {
        if (mGroupPortrait == null) {
            mGroupPortrait = generateProgressPrefGroup("pref_portrait_level_key", "pref_portrait_beauty_key");
            mOriginDataRepository.addChild(mGroupPortrait);
        }
        if (mGroupBokeh == null) {
            mGroupBokeh = generateProgressPrefGroup("pref_bokeh_level_key");
            mOriginDataRepository.addChild(mGroupBokeh);
        }

        // generateBeautyShotGroupData assigns mGroupBeauty itself, so this outer null check is
        // what limits the repository add to once.
        if (mGroupBeauty == null) {
            mGroupBeauty = generateBeautyShotGroupData();
            mOriginDataRepository.addChild(mGroupBeauty);
        }

        if (mGroupDebug == null) {
            mGroupDebug = generateDebugGroupData(cameraId);
            mOriginDataRepository.addChild(mGroupDebug);
        }
    }

    /**
     * Keeps only the supported options when more than one is available.
     *
     * @param supportedOptions the options to keep available
     * @return whether the preference was filtered
     */
    private boolean filterUnsupportedOptions(ListPreference preference, Set<String> supportedOptions) {
        // With one option or none, nothing is filtered and false is returned, which callers use to
        // hide the key; after filtering, a value that is no longer listed moves to the first
        // entry.
        if (supportedOptions != null && supportedOptions.size() > 1) {
            preference.filterUnsupported(supportedOptions);
            resetIfInvalid(preference, true);
            return true;
        }
        return false;
    }

    /***
     * Replaces the original entry values of the preference by the closest sizes of the ui-list:
     * when an original entry value matches a value of the ui-list in ratio and is the nearest in
     * size, it is overwritten by that ui-list value.
     * <p>
     * attention: after this function be executed, it would make a irrevocable change to original
     * value of [pref_list].
     *
     * @param listPreference the 'pref_list' would be replace original value of
     * @param uiList         every item of uiList would be referer to
     */
    private void replacePrefOrigValuesByUIList(ListPreference listPreference, List<Size> uiList) {
        // For each UI size the chosen original is the last one whose ratio lies within 0.03 and
        // whose width and height gaps are both no larger than the best so far, starting from
        // 10000x10000. temp records each claimed original index with its width gap, so when two UI
        // sizes want the same original, the closer one wins.
        double allowOffset = 0.03f;

        CharSequence[] originValues = listPreference.getOriginalEntryValues();
        int[][] temp = new int[uiList.size()][2];
        for (int i = 0; i < uiList.size(); i++) {
            temp[i] = new int[2];
            temp[i][0] = -1;
        }

        for (int i = 0; i < uiList.size(); i++) {
            boolean isFind = false;
            int originIndex = 0;
            Size originTmp = new Size(10000, 10000);
            Size uiTmp = uiList.get(i);
            for (int j = 0; j < originValues.length; j++) {
                Size originSize = Size.parseSize(originValues[j].toString());
                double originRatio = (double) originSize.getWidth() / originSize.getHeight();
                double uiRatio = (double) uiTmp.getWidth() / uiTmp.getHeight();
                if (Math.abs(uiRatio - originRatio) <= allowOffset &&
                        Math.abs(uiTmp.getWidth() - originSize.getWidth()) <= Math.abs(uiTmp.getWidth() - originTmp.getWidth()) &&
                        Math.abs(uiTmp.getHeight() - originSize.getHeight()) <= Math.abs(uiTmp.getHeight() - originTmp.getHeight())) {
                    originIndex = j;
                    originTmp = originSize;
                    isFind = true;
                }
            }
            if (isFind) {
                // here replace value to index= originIndex
                for (int k = 0; k < uiList.size(); k++) {
                    // Slots fill in order, so an earlier slot with the same index is met before
                    // the first free one. E.g. with original 4160x3120 and UI sizes 4160x3120 then
                    // 4000x3000, the first claims index 0 with gap 0; the second finds its gap of
                    // 160 larger and leaves the value as 4160x3120.
                    if (temp[k][0] == -1) {
                        temp[k][0] = originIndex;
                        temp[k][1] = Math.abs(uiTmp.getWidth() - originTmp.getWidth());
                        originValues[originIndex] = uiTmp.toString();
                        break;
                    } else if (temp[k][0] == originIndex && temp[k][1] < Math.abs(uiTmp.getWidth() - originTmp.getWidth())) {
                        LogUtil.i(TAG, "picture-size -" + uiTmp.getWidth() + "x" + uiTmp.getHeight() + "- will not be displayed!");
                        LogUtil.i(TAG, "because picture-size -" + originValues[originIndex] + "- more suitable!");
                        break;
                    } else if (temp[k][0] == originIndex && temp[k][1] >= Math.abs(uiTmp.getWidth() - originTmp.getWidth())) {
                        LogUtil.i(TAG, "picture-size -" + originValues[originIndex] + "- will not be displayed!");
                        temp[k][1] = Math.abs(uiTmp.getWidth() - originTmp.getWidth());
                        originValues[originIndex] = uiTmp.toString();
                        LogUtil.i(TAG, "because picture-size -" + originValues[originIndex] + "- more suitable!");
                        break;
                    }
                }
            }
        }
    }

    /**
     * 用于将原始尺寸映射到期望设置给前端的尺寸
     */
    private void filterPictureSize(IconListPreference preference, Size[] jpegSizes,
                                   SettingCharacteristics c) {
        // Sizes are bucketed by ratio, a set number per ratio is chosen from product config, the
        // preference is cut to those sizes in order, and a default is picked from the ratio named
        // by AUTO_GENERATE_DEFAULT_RATIO. As side effects it sets mIsSupportLargerSize and
        // ProductConfig.isSensorMax13M.
        if (LogUtil.isLoggable(3)) {
            LogUtil.d(TAG, "filterPictureSize: cameraid=" + mCameraId + ", " + Arrays
                    .toString
                            (jpegSizes));
        }
        List<Size> ratio_2_2666 = new ArrayList<>(); // supported Ratio 2.2666
        List<Size> ratio_2_2222 = new ArrayList<>(); // supported Ratio 2.2222
        List<Size> ratio_2_1667 = new ArrayList<>(); // supported Ratio 2.1667
        List<Size> ratio_2_1111 = new ArrayList<>(); // supported Ratio 2.1111
        List<Size> ratio_2_0 = new ArrayList<>();    // supported Ratio 2.0
        List<Size> ratio_16_9 = new ArrayList<>();   // supported Ratio 1.7778
        List<Size> ratio_4_3 = new ArrayList<>();    // supported Ratio 1.3333
        List<Size> ratio_1_1 = new ArrayList<>();    // supported Ratio 1.0

        boolean supportRatio1_1 = ProductConfig.isSupportRatio1_1;

        if (jpegSizes != null) {
            List<Size> calibratedSizes = SettingUtils.toListByDescSort(jpegSizes);
            if (!Utils.isFrontCamera(mCameraId) || !ProductConfig
                    .isSupportFrontCamUseQCFASizeDefault) {
                // Except on front cameras with isSupportFrontCamUseQCFASizeDefault, a reported
                // QCFA size is passed to SettingUtils.filterQCFASizes to adjust the candidate
                // list.
                Size qcfaSize = c.getQCFASize();
                if (qcfaSize != null) {
                    calibratedSizes = SettingUtils.filterQCFASizes(calibratedSizes, qcfaSize);
                }
            }
            for (Size size : calibratedSizes) {
                // On front cameras, a size larger than the active array in either dimension is
                // skipped when its width is not a multiple of sFrontPictureSizeAlignFilter, or in
                // every case when sPickFrontUpscaleSizeDuringConfigOutputStream is set; sizes
                // within the array are kept.
                if (Utils.isFrontCamera(mCameraId)) {
                    Rect rect = c.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                    if (((size.getWidth() > rect.width() || size.getHeight() > rect.height()) && size
                            .getWidth() % ProductConfig.sFrontPictureSizeAlignFilter != 0) ||
                            ((size.getWidth() > rect.width() || size.getHeight() > rect
                                    .height()) && ProductConfig
                                    .sPickFrontUpscaleSizeDuringConfigOutputStream)) {
                        continue;
                    }
                }
                double size4_3 = 1.3333;
                double size16_9 = 1.7778;
                double size18_9 = 2.0;
                double size19_9 = 2.1111;
                double size19_5_9 = 2.1667;
                double size20_9 = 2.2222;
                double size20_5_9 = 2.2666;
                double offset = 0.03f;
                double ratio = (double) size.getWidth() / size.getHeight();
                // The 4:3 test comes first and 20.5:9 comes before 20:9, so a ratio close to two
                // buckets lands in the earlier one: 2.25 is within 0.03 of both 2.2666 and 2.2222
                // and goes to the 2.2666 list. Sizes matching no ratio, and 1:1 sizes when
                // isSupportRatio1_1 is off, are dropped.
                if (Math.abs(size4_3 - ratio) <= offset) {
                    ratio_4_3.add(size);
                } else if (Math.abs(size20_5_9 - ratio) <= offset) {
                    ratio_2_2666.add(size);
                } else if (Math.abs(size20_9 - ratio) <= offset) {
                    ratio_2_2222.add(size);
                } else if (Math.abs(size19_5_9 - ratio) <= offset) {
                    ratio_2_1667.add(size);
                } else if (Math.abs(size19_9 - ratio) <= offset) {
                    ratio_2_1111.add(size);
                } else if (Math.abs(size18_9 - ratio) <= offset) {
                    ratio_2_0.add(size);
                } else if (Math.abs(size16_9 - ratio) <= offset) {
                    ratio_16_9.add(size);
                } else if (Math.abs(1.0 - ratio) <= offset && supportRatio1_1) {
                    ratio_1_1.add(size);
                }
            }
        }

        List<Size> uiSupportedPictureSize = new ArrayList<>();
        // 19:9, 20:9 and 1:1 contribute at most one size each; 16:9, 18:9 and 4:3 contribute up to
        // their configured counts.
        int defaultRatio_16_9_Num = Math.min(ratio_16_9.size(), ProductConfig.DEFAULT_RATIO_16_9_NUM);
        int defaultRatio_18_9_Num = Math.min(ratio_2_0.size(), ProductConfig.DEFAULT_RATIO_18_9_NUM);
        int defaultRatio_19_9_Num = Math.min(ratio_2_1111.size(), 1);
        int defaultRatio_20_9_Num = Math.min(ratio_2_2222.size(), 1);
        int defaultRatio_4_3_Num;
        // E.g. a first 4:3 size of 8000x6000 has an area of 48,000,000, equal to SIZE48M, so
        // larger sizes count as supported and 4:3 is capped at two sizes.
        if (ratio_4_3.size() == 0) {
            mIsSupportLargerSize = false;
        } else {
            int area = ratio_4_3.get(0).getWidth() * ratio_4_3.get(0).getHeight();
            mIsSupportLargerSize = area >= SIZE48M;
        }
        defaultRatio_4_3_Num = Math.min(ratio_4_3.size(), mIsSupportLargerSize ? 2 : ProductConfig.DEFAULT_RATIO_4_3_NUM);
        // With larger sizes the two kept 4:3 sizes are reversed, so a list starting 8000x6000,
        // 4000x3000 becomes 4000x3000, 8000x6000, and the 4:3 default below is the first of these.
        if (mIsSupportLargerSize) {
            ratio_4_3 = ratio_4_3.subList(0, defaultRatio_4_3_Num);
            Collections.reverse(ratio_4_3);
        }

        int maxRatio_16_9_Num = ratio_16_9.size();
        int maxRatio_4_3_Num = ratio_4_3.size();
        int defaultRatio_1_1_Num = Math.min(ratio_1_1.size(), 1);
        if (defaultRatio_16_9_Num > maxRatio_16_9_Num || defaultRatio_4_3_Num > maxRatio_4_3_Num) {
            if (defaultRatio_16_9_Num > maxRatio_16_9_Num) {
                defaultRatio_4_3_Num = Math.min(defaultRatio_4_3_Num + (defaultRatio_16_9_Num - maxRatio_16_9_Num), maxRatio_4_3_Num);
                defaultRatio_16_9_Num = maxRatio_16_9_Num;
            } else {
                defaultRatio_16_9_Num = Math.min(defaultRatio_16_9_Num + (defaultRatio_4_3_Num - maxRatio_4_3_Num), maxRatio_16_9_Num);
                defaultRatio_4_3_Num = maxRatio_4_3_Num;
            }
        }

        // Only one tall ratio family is offered: 20:9 devices take a single 20.5:9 size when
        // enabled and available, 19:9 devices a single 19.5:9 size, and otherwise 18:9 sizes
        // appear when supported.
        if (ProductConfig.isDeviceSupport20_9) {
            if (ProductConfig.isSupportRatio20_5_9 && ratio_2_2666.size() > 0) {
                uiSupportedPictureSize.add(ratio_2_2666.get(0));
            } else {
                for (int i = 0; i < defaultRatio_20_9_Num; i++) {
                    uiSupportedPictureSize.add(ratio_2_2222.get(i));
                }
            }
        } else if (ProductConfig.isDeviceSupport19_9) {
            if (ProductConfig.isSupportRatio19_5_9 && ratio_2_1667.size() > 0) {
                uiSupportedPictureSize.add(ratio_2_1667.get(0));
            } else {
                for (int i = 0; i < defaultRatio_19_9_Num; i++) {
                    uiSupportedPictureSize.add(ratio_2_1111.get(i));
                }
            }
        } else {
            if (ProductConfig.isDeviceSupport18_9) {
                for (int i = 0; i < defaultRatio_18_9_Num; i++) {
                    uiSupportedPictureSize.add(ratio_2_0.get(i));
                }
            }

            // 判断是否支持额外的“极限比例”
            if (ProductConfig.isExtraRatioSupport || (!ProductConfig.isDeviceSupport18_9 && !ProductConfig.isDeviceSupport19_9)) {
                for (int i = 0; i < defaultRatio_16_9_Num; i++) {
                    uiSupportedPictureSize.add(ratio_16_9.get(i));
                }
            }
        }

        // 16:9 sizes are added here in every case; a size added twice appears once in
        // filteredEntries, because a set keeps a single copy of each string.
        for (int i = 0; i < defaultRatio_16_9_Num; i++) {
            uiSupportedPictureSize.add(ratio_16_9.get(i));
        }

        for (int i = 0; i < defaultRatio_4_3_Num; i++) {
            uiSupportedPictureSize.add(ratio_4_3.get(i));
            if (i == 0) { // 检查4:3格式的传感器尺寸是否大于1280W
                Size minSize = ratio_4_3.get(i);
                // E.g. 4160x3120 is 12,979,200 and sets the flag, while 4000x3000 is 12,000,000
                // and clears it; after the larger-size reversal this tests the smaller of the two
                // kept sizes.
                if (minSize.getWidth() * minSize.getHeight() >= 12600000) {
                    ProductConfig.isSensorMax13M = true;
                } else {
                    ProductConfig.isSensorMax13M = false;
                }
            }
        }

        for (int i = 0; i < defaultRatio_1_1_Num; i++) {
            uiSupportedPictureSize.add(ratio_1_1.get(i));
        }

        // The chosen sizes are sorted again; then the preference's original values are rewritten,
        // and its entries are cut to these sizes in this order.
        List<Size> uiList = SettingUtils.toListByDescSort(uiSupportedPictureSize);
        if (LogUtil.isLoggable(3)) {
            LogUtil.d(TAG, "filterPictureSize: uiList=" + uiList);
        }
        replacePrefOrigValuesByUIList(preference, uiList);
        LinkedHashSet<String> filteredEntries = SettingUtils.sizeListToStringList(uiList);
        preference.filterUnsupportedWithOrder(filteredEntries);
        if (LogUtil.isLoggable(3)) {
            LogUtil.d(TAG, "filterPictureSize: pref.getEntryValues()=" + Arrays.toString(preference.getEntryValues()));
        }

        // The default comes from the bucket named by AUTO_GENERATE_DEFAULT_RATIO when that bucket
        // is non-empty, otherwise from the first filtered entry. Only the 4:3 case also reorders
        // the entries through shuffleEntryByRecentlyUsed.
        if (SettingUtils.equals(ProductConfig.AUTO_GENERATE_DEFAULT_RATIO, (double) 1.3333) && ratio_4_3.size() > 0) {
            String defaultValue = ratio_4_3.get(0).toString(); // max 4:3
            preference.setDefaultValue(ratio_4_3.get(0).toString());
            preference.shuffleEntryByRecentlyUsed("4:3", defaultValue);
        } else if (SettingUtils.equals(ProductConfig.AUTO_GENERATE_DEFAULT_RATIO, (double) 2.2666) && ratio_2_2666.size() > 0) {
            preference.setDefaultValue(ratio_2_2666.get(0).toString()); // first of 20.5:9
        } else if (SettingUtils.equals(ProductConfig.AUTO_GENERATE_DEFAULT_RATIO, (double) 2.2222) && ratio_2_2222.size() > 0) {
            preference.setDefaultValue(ratio_2_2222.get(0).toString()); // the max 20:9
        } else if (SettingUtils.equals(ProductConfig.AUTO_GENERATE_DEFAULT_RATIO, (double) 2.1667) && ratio_2_1667.size() > 0) {
            preference.setDefaultValue(ratio_2_1667.get(0).toString()); // first of 19.5:9
        } else if (SettingUtils.equals(ProductConfig.AUTO_GENERATE_DEFAULT_RATIO, (double) 2.1111) && ratio_2_1111.size() > 0) {
            preference.setDefaultValue(ratio_2_1111.get(0).toString()); // the max 19:9
        } else if (SettingUtils.equals(ProductConfig.AUTO_GENERATE_DEFAULT_RATIO, (double) 2) && ratio_2_0.size() > 0) {
            preference.setDefaultValue(ratio_2_0.get(0).toString()); // the max 18:9
        } else if (SettingUtils.equals(ProductConfig.AUTO_GENERATE_DEFAULT_RATIO, (double) 1.7778) && ratio_16_9.size() > 0) {
            preference.setDefaultValue(ratio_16_9.get(0).toString()); // max 16:9
        } else if (SettingUtils.equals(ProductConfig.AUTO_GENERATE_DEFAULT_RATIO, (double) 1) && ratio_1_1.size() > 0) {
            preference.setDefaultValue(ratio_1_1.get(0).toString()); // the max 1:1
        } else if (filteredEntries.size() > 0) {
            preference.setDefaultValue(filteredEntries.iterator().next()); // first one
        }
    }

    /**
     * When the current value is not listed, it moves to the first entry if nearBy is true,
     * otherwise to the last entry when any exist. Separately, a default that is not listed becomes
     * the first entry. Every call in this class passes true.
     */
    private void resetIfInvalid(ListPreference pref, boolean nearBy) {
        int index = pref.findIndexOfEntryValue(pref.getValue());
        if (index == -1) {
            if (nearBy) {
                pref.updateEntryValueForcedIndex(0);
            } else {
                if (pref.getEntryValues() != null && pref.getEntryValues().length > 0) {
                    pref.updateEntryValueForcedIndex(pref.getEntryValues().length - 1);
                }
            }
        }

        index = pref.findIndexOfEntryValue(pref.getDefaultValue());
        if (index == -1) {
            // set default value
            CharSequence[] newEntryValues = pref.getEntryValues();
            if (newEntryValues != null && newEntryValues.length > 0) {
                pref.setDefaultValue(newEntryValues[0].toString());
            }
        }
    }

    /**
     * For entry 2 or a video mode, the result holds the VIDEO_SUPPORT_FLASH_MODE values that the
     * characteristics also report, and is empty when they report none. Otherwise it is the
     * reported set itself and may be null. On front cameras with soft light, on is removed in
     * either case.
     */
    private Set<String> getSupportFlashModes(SettingCharacteristics c) {
        Set<String> supportFlashModes = new HashSet<>();
        // for entry 2 and video modes, only the video flash modes are offered.
        if (mEntry == 2 || CameraModeTag.isVideoMode(mCurrentMode)) {
            String[] videoShotModes = SettingApplier.VIDEO_SUPPORT_FLASH_MODE;
            Set<String> supportedValues = c.getSupportedValues("pref_camera_flashmode_key");
            if (supportedValues != null) {
                for (String supportedMode : videoShotModes) {
                    if (supportedValues.contains(supportedMode)) {
                        supportFlashModes.add(supportedMode);
                    }
                }
            }
        } else {
            supportFlashModes = c.getSupportedValues("pref_camera_flashmode_key");
        }

        if (ProductConfig.isSupportSoftLight && Utils.isFrontCamera(mCameraId)) {
            if (supportFlashModes != null) {
                supportFlashModes.remove("on");
            }
        }

        return supportFlashModes;
    }

    /**
     * Tries the configured quality, then 5, then 4. A configured -100 is returned only if a
     * profile matches ratio 2.1111; otherwise it continues to the hasProfile check like any other
     * number, and no config means 6. E.g. with no config, no profile 6 but profile 5, the result
     * is "5"; 4 is returned without a check.
     */
    private String getDefaultVideoQuality(int cameraId, Size[] videoSizes) {
        String defaultQuality = ProductConfig.getConfigValue("pref_video_quality_key");
        if (TextUtils.equals(defaultQuality, "-100")) {
            if (Utils.getMatchedProfile(videoSizes, 2.1111, cameraId) != null) {
                return "-100";
            }
        }

        defaultQuality = defaultQuality != null ? defaultQuality : "6";
        if (ProductConfig.hasProfile(cameraId, Integer.parseInt(defaultQuality), videoSizes)) {
            return defaultQuality;
        }

        if (ProductConfig.hasProfile(cameraId, 5, videoSizes)) {
            return Integer.toString(5);
        }
        return Integer.toString(4);
    }

    /**
     * Builds an ordered set: -100 when a full-screen ratio is configured and matched, then 8, 6
     * and 5, each needing its profile and a maximum video width of at least 3840, 1920 and 1280.
     * Quality 4 needs width 640 and is added only if the set is still empty or
     * isSupportVideoQuality480P is set. E.g. max width 1920 with profiles 6, 5 and 4 gives 6, 5.
     * An empty result throws.
     */
    private LinkedHashSet<String> getSupportedVideoQuality(Size[] videoSizes) {
        int cameraId = mCameraId;
        LinkedHashSet<String> supported = new LinkedHashSet<>();
        int videoSizeW = SettingUtils.getMaxWidth(videoSizes);

        double fullScreenRatio = ProductConfig.getFullScreenPreviewRatio();
        if (fullScreenRatio > 0) {
            if (Utils.getMatchedProfile(videoSizes, fullScreenRatio, cameraId)
                    != null) {
                supported.add("-100");
            }
        }
            if (ProductConfig.hasProfile(cameraId, 8, videoSizes) && videoSizeW >= 3840) {
                supported.add(Integer.toString(8));
            }

            if (ProductConfig.hasProfile(cameraId, 6, videoSizes) && videoSizeW >= 1920) {
                supported.add(Integer.toString(6));
            }
            if (ProductConfig.hasProfile(cameraId, 5, videoSizes) && videoSizeW >= 1280) {
                supported.add(Integer.toString(5));
            }
            if ((supported.isEmpty() || ProductConfig.isSupportVideoQuality480P) && ProductConfig.hasProfile(
                    cameraId, 4, videoSizes) && videoSizeW >= 640) {
                supported.add(Integer.toString(4));
            }

        LogUtil.d(TAG, "video quality supported = " + supported);

        if (supported.isEmpty()) {
            throw new RuntimeException("Unsupported video quality...need config!");
        }
        return supported;
    }

    /**
     * Keeps at most four entries by dropping the last one once; the input holds at most five, so
     * one drop is enough. E.g. -100, 8, 6, 5, 4 becomes -100, 8, 6, 5.
     */
    private void setNormalVideoQualitySupport(LinkedHashSet<String> quality){
        List<String> temp = new ArrayList<>(quality);
        if (temp.size() > 4){
            temp.remove(temp.size() -1);
        }
        mNormalVideoQualitySupport = temp;
    }

    private void setTimeLapseVideoQualitySupport(LinkedHashSet<String> quality){
        List<String> temp = new ArrayList<>(quality);
        if (temp.size() > 4){
            temp.remove(temp.size() -1);
        }
        mTimeLapseVideoQualitySupport = temp;
    }

    /**
     * The slow-motion candidates are fixed: quality 6, plus 8 with isSlowMotion4kSupport; the list
     * is rebuilt on each call.
     */
    private void setSlowVideoQualitySupport(Size[] videoSizes) {
        mTimeSlowVideoQualitySupport = new ArrayList<>();
        mTimeSlowVideoQualitySupport.add(Integer.toString(6));
        if (ProductConfig.isSlowMotion4kSupport) {
            mTimeSlowVideoQualitySupport.add(Integer.toString(8));
        }
    }

    /**
     * Mode 5 and any unlisted mode use the normal list, 7 the time-lapse list and 11 the
     * slow-motion list; each may still be null before filterSizePreference fills it.
     */
    List<String> getVideoQualitySupportByMode(int currentMode) {
        switch (currentMode) {
            case 5:
                return mNormalVideoQualitySupport;
            case 7:
                return mTimeLapseVideoQualitySupport;
            case 11:
                return mTimeSlowVideoQualitySupport;
            default:
                return mNormalVideoQualitySupport;
        }
    }

    /**
     * False until filterBeautyVideoQuality has run, which happens only with isSupportBeautyVideo.
     */
    boolean isSupportBeautyVideo(String videoQuality) {
        return mBeautyVideoQualitySupport != null && mBeautyVideoQualitySupport.contains(videoQuality);
    }

    /**
     * Screen widths 1080, 720 and 480 allow fixed subsets in a fixed order, and any other width
     * allows every supported quality. E.g. width 720 with supported 8, 6, 5 gives only 5.
     */
    private void filterBeautyVideoQuality(Set<String> set) {
        mBeautyVideoQualitySupport = new ArrayList<>();
        int screenWidth = ContextUtil.sScreenW;
        if (screenWidth == 1080) {
            if (set.contains("-100")) {
                mBeautyVideoQualitySupport.add("-100");
            }
            if (set.contains("6")) {
                mBeautyVideoQualitySupport.add("6");
            }
            if (set.contains("5")) {
                mBeautyVideoQualitySupport.add("5");
            }
            if (set.contains("4")) {
                mBeautyVideoQualitySupport.add("4");
            }
        } else if (screenWidth == 720) {
            if (set.contains("-100")) {
                mBeautyVideoQualitySupport.add("-100");
            }
            if (set.contains("5")) {
                mBeautyVideoQualitySupport.add("5");
            }
            if (set.contains("4")) {
                mBeautyVideoQualitySupport.add("4");
            }
        } else if (screenWidth == 480) {
            if (set.contains("4")) {
                mBeautyVideoQualitySupport.add("4");
            }
        } else {
            mBeautyVideoQualitySupport.addAll(set);
        }

        LogUtil.d(TAG, "filterBeautyVideoQuality, screenWidth = " + screenWidth +
                ", beauty video quality support = " + mBeautyVideoQualitySupport);
    }

    /**
     * Both data stores are cleared first; then every preference is reset, whatever its general
     * group.
     */
    void applyPreferenceToDefault() {
        mDataDepot.clearAllMemoryData();
        mDataDepot.clearAllPersistData();
        resetCameraPreference(true);
    }

    private void reloadCameraPreference(boolean reloadSync) {
        reloadCameraPreference(reloadSync, true);
    }

    /**
     * With reloadSync false only general group 1 preferences reload; the first reloadValueLazily
     * argument is always false here.
     */
    private void reloadCameraPreference(boolean reloadSync, boolean lazy) {
        List<CameraPreference> allPreferences = mOriginDataRepository.getAll();
        for (CameraPreference preference : allPreferences) {
            if (reloadSync || preference.getGeneralGroup() == 1) {
                preference.reloadValueLazily(false, lazy);
            }
        }
    }

    private void resetCameraPreference(boolean resetSync) {

        List<CameraPreference> allPreferences = mOriginDataRepository.getAll();
        for (CameraPreference preference : allPreferences) {
            if (resetSync || preference.getGeneralGroup() == 1) {
                preference.resetValue();
            }
        }

    }

    /**
     * storages is read by position: index 0 adds phone, 1 sdcard and 2 usbotg, so a non-null array
     * needs at least three slots. The result is true only when the more-settings list was
     * non-empty and the storage key is, or becomes, visible there.
     */
    boolean filterStoragePreference(String[] storages) {
        LogUtil.d(TAG, "filterStoragePreference");
        boolean moreSettingEmpty = mGroupMoreSetting.size() == 0;
        Set<String> supportSet = new HashSet<>();
        if (storages != null) {
            if (storages[1] != null) {
                supportSet.add("sdcard");
            }

            if (storages[0] != null) {
                supportSet.add("phone");
            }
            if (storages[2] != null){
                supportSet.add("usbotg");
            }
        }
        ListPreference storagePreference = (ListPreference) mOriginDataRepository.get(
                "pref_save_pos_key");
        if (storagePreference == null) {
            LogUtil.i(TAG, "filterStoragePreference shouldn't happen!");
            return false;
        }

        if ((ProductConfig.isSupportStorage) && (mEntry != 2) && (mEntry != 1)) {
            // With at most one location the helper leaves the list unfiltered; only a key that is
            // already visible, with a non-empty more-settings list, is filtered directly.
            if (supportSet.size() <= 1) {
                if (moreSettingEmpty) {
                    PREFERENCE_VISIBLE[19] = INVISIBLE;
                    filterUnsupportedOptions(storagePreference, supportSet);
                    return false;
                } else {
                    if (PREFERENCE_VISIBLE[19] == VISIBLE) {
                        storagePreference.filterUnsupported(supportSet);
                        return true;
                    } else {
                        filterUnsupportedOptions(storagePreference, supportSet);
                        return false;
                    }
                }
            } else {
                if (moreSettingEmpty) {
                    PREFERENCE_VISIBLE[19] = VISIBLE;
                    filterUnsupportedOptions(storagePreference, supportSet);
                    return false;
                } else {
                    filterUnsupportedOptions(storagePreference, supportSet);
                    // If the key has just become visible, only the more-settings list is rebuilt,
                    // from local then global preferences, so the key takes its place among them.
                    if (PREFERENCE_VISIBLE[19] == INVISIBLE) {
                        PREFERENCE_VISIBLE[19] = VISIBLE;
                        mGroupMoreSetting.clear();
                        groupMoreSetting(mGroupMoreSetting, mGroupLocal);
                        groupMoreSetting(mGroupMoreSetting, mGroupGlobal);
                    }
                    return true;

                }
            }
        } else {
            // Unsupported products and entries 1 and 2 always hide the key and remove it from the
            // more-settings list.
            PREFERENCE_VISIBLE[19] = INVISIBLE;
            filterUnsupportedOptions(storagePreference, supportSet);
            mGroupMoreSetting.remove(storagePreference);
            return false;
        }
    }

    /**
     * Adds visible preferences whose UI group is exactly 1, in the order of the given list;
     * combined values such as 3 are not matched here.
     */
    private void groupMoreSetting(List<CameraPreference> mGroupMoreSetting, List<CameraPreference>
            preferences) {
        for (CameraPreference preference : preferences) {
            int index = SettingKeys.getIndexByKey(preference.getKey());
            if (index == -1) {
                LogUtil.i(TAG, " KEYS_FOR_SETTING element is not sync with preference key"
                        + preference.getKey());
            } else {
                if (PREFERENCE_VISIBLE[index] == VISIBLE) {
                    if (preference.getUIGroup() == 1) {
                        mGroupMoreSetting.add(preference);
                    }
                }
            }
        }
    }

    /**
     * Only shouldResetHDR decides the outcome: when it is set, the video SHDR value returns to its
     * default and is written to disk.
     */
    public void handleHdrState(boolean on, boolean shouldResetHDR) {
        ListPreference ultraHDRPreference = (ListPreference) getCameraPreference("pref_video_shdr_key");
        if (ultraHDRPreference == null) {
            LogUtil.w(TAG, "resetVideoSHDRState: skipped as SHDR == null");
            return;
        }

        if (shouldResetHDR) {
            // set to default
            ultraHDRPreference.resetValue();
            ultraHDRPreference.cacheValueToDisk();
        }
    }

    /**
     * When shouldResetLivePhoto is set, the live photo value returns to its default and is written
     * to disk.
     */
    public void handleLivePhotoState(boolean on, boolean shouldResetLivePhoto) {
        ListPreference livePhotoPreference = (ListPreference)
                getCameraPreference("pref_live_photo_key");
        if (livePhotoPreference == null) {
            LogUtil.w(TAG, "resetLivePhotoState: skipped as motionPhoto == null");
            return;
        }

        if (shouldResetLivePhoto) {
            // set to default
            livePhotoPreference.resetValue();
            livePhotoPreference.cacheValueToDisk();
        }

    }

    /**
     * When shouldReset is set, the filter value returns to its default and is written to disk.
     */
    public void handleFilterState(boolean on, boolean shouldReset) {
        ListPreference filterPreference = (ListPreference)
                getCameraPreference("pref_filter_key");
        if (filterPreference == null) {
            LogUtil.w(TAG, "handleFilterState: skipped as filterPref == null");
            return;
        }

        if (shouldReset) {
            filterPreference.resetValue();
            filterPreference.cacheValueToDisk();
        }

    }

    /**
     * When shouldResetData is set, the high picture size value returns to its default and is
     * written to disk.
     */
    public void handleHighPictureSizeState(boolean shouldResetData) {
        ListPreference highPictureSizePreference = (ListPreference)
                getCameraPreference("pref_camera_high_picture_size_key");
        if (highPictureSizePreference == null) {
            LogUtil.w(TAG, "resetHighPictureSizeState: skipped as motionPhoto == null");
            return;
        }

        if (shouldResetData) {
            highPictureSizePreference.resetValue();
            highPictureSizePreference.cacheValueToDisk();
        }
    }

    /**
     * When shouldReset is set, the super EIS value returns to its default and is written to disk.
     */
    public void handleSuperEisState(boolean on, boolean shouldReset) {
        ListPreference superEISPref = (ListPreference) getCameraPreference("pref_video_super_eis_key");
        if (superEISPref == null) {
            LogUtil.w(TAG, "handleSuperEisState: skipped as SUPEREIS == null");
            return;
        }

        if (shouldReset) {
            // set to default
            superEISPref.resetValue();
            superEISPref.cacheValueToDisk();
        }
    }

    /**
     * Reloads the stored value, then in silent mode without forced camera sound overrides it to
     * off and makes it non-clickable; otherwise it clears the override and makes it clickable.
     * Returns true when the value or clickability changed, e.g. on entering silent mode with sound
     * on.
     */
    boolean filterShutterSoundPreference(Context context) {
        ListPreference shutterSound = (ListPreference) getCameraPreference("pref_shutter_sound_key");
        if (context != null && shutterSound != null) {
            String oldValue = shutterSound.getValue();
            boolean oldClickable = shutterSound.isClickable();
            shutterSound.reloadValue();
            if (Util.isInSilentMode(context) && !ProductConfig.isCameraSoundForced) {
                shutterSound.setOverrideValue("off");
                shutterSound.setClickable(false);
            } else {
                shutterSound.setOverrideValue(null);
                shutterSound.setClickable(true);
            }
            String newValue = shutterSound.getValue();
            boolean newClickable = shutterSound.isClickable();
            boolean isValueChanged = !Objects.equals(oldValue, newValue);
            boolean isClickableChanged = oldClickable != newClickable;
            return isValueChanged || isClickableChanged;
        } else {
            LogUtil.e(TAG, "mOriginDataRepository does not has KEY_CAMERA_SHUTTER_SOUND");
            return false;
        }
    }

    /**
     * Changes only the stored mode; unlike onCameraModeTagChanged it does not re-filter flash or
     * check the slider groups.
     */
    public void setCurrentMode(int currentMode) {
        mCurrentMode = currentMode;
    }
}

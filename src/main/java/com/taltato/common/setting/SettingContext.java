/*
 * Keeps the camera's setting state for one activity. It parses the launch intent into a camera id,
 * a sub-mode and an entry way, owns the current picture, preview and thumbnail sizes, and turns
 * preference values into Camera2 capture request keys through SettingApplier. Work that reloads
 * preferences is posted to a private HandlerThread and runs there one message at a time; this
 * covers launch init, camera id and mode switches, widget intent changes and restore-defaults.
 * Lifecycle calls and getters come from the caller's thread. Progress is published as an
 * Observable integer state: callers mark it unreachable before posting a switch, the handler sets
 * a matching end state, and onSettingStateChanged derives flags from it. Changes go out through
 * two dispatchers, one for the UI and one for the capture module, and preference edits come back
 * in through onValueChanged.
 */
package com.taltato.common.setting;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SparseArray;

import com.taltato.common.ModeChangeMessage;
import com.taltato.common.analytics.AnalyticsManager;
import com.taltato.common.executor.Observable;
import com.taltato.common.executor.Observer;
import com.taltato.common.executor.ParamsCommand;
import com.taltato.common.location.CameraLocationManager;
import com.taltato.common.preference.CameraModePreference;
import com.taltato.common.preference.CameraPreference;
import com.taltato.common.preference.DataRepository;
import com.taltato.common.preference.DefaultPreferenceUtils;
import com.taltato.common.preference.IconListPreference;
import com.taltato.common.preference.ListPreference;
import com.taltato.common.preference.SettingKeys;
import com.taltato.common.preference.SettingUtils;
import com.taltato.common.preference.SprdSettingKeys;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.utils.AsdHelper;
import com.taltato.common.utils.CameraPerformanceTestFile;
import com.taltato.common.utils.FeatureConfig;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.Util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The class is at once the preference listener (onValueChanged, onOverrideValueChanged) and the
 * LaunchIntentParser listener (onCameraIdChanged, onCameraModeTagChanged, onWidgetIdChanged). Both
 * paths end up in the same setting-thread handlers. One instance belongs to one activity context,
 * and its setting thread lives from the constructor until onDestroy.
 */
public class SettingContext extends SettingKeys implements SettingContextOutInterface,
        CameraPreference.PreferenceOutStatusInterface, LaunchIntentParser.LaunchIntentParserListener {
    private static final String TAG = "SettingContext";

    /**
     * Entry ways are chosen once by analyzeEntryway from the launch tag. isThirdParty is true for
     * ENTRY_CAPTURE and ENTRY_RECORD, and isShortcutLaunched tests ENTRY_SHORTCUT. A third-party
     * launch turns off HDR, ASD, the photo fps range and preference-based video quality.
     */
    static final int ENTRY_NORMAL = 0;
    static final int ENTRY_CAPTURE = 1;
    public static final int ENTRY_RECORD = 2;
    static final int ENTRY_SECURE = 3;
    static final int ENTRY_MULTI = 4;
    static final int ENTRY_SHORTCUT = 5;

    //子线程处理消息
    private static final int M_LAUNCH_INIT_PREF = 1;
    /**
     * Message codes for SettingHandler; M_LAUNCH_INIT_PREF is 1. Some messages carry data:
     * M_CAMERA_ID_CHANGED carries the id string in obj, M_CAMERA_MODE_CHANGED carries the mode tag
     * in obj with arg1 set to 1 when the camera id must be forced, M_FILTER_STORAGE_PREFERENCE
     * carries a String array and M_CAMERA_WIDGET_ID_CHANGED carries the Intent.
     */
    private static final int M_READ_CONFIG_INFO = 2;
    private static final int M_INIT_STATISTICS = 3;
    private static final int M_RESTORE_PREFERENCE = 4;
    private static final int M_FILTER_STORAGE_PREFERENCE = 5;
    private static final int M_CAMERA_ID_CHANGED = 6;
    private static final int M_CAMERA_MODE_CHANGED = 7;
    private static final int M_LOG_PICTURE_EVENT = 8;
    private static final int M_LOG_VIDEO_EVENT = 9;
    private static final int M_CHECK_SHUTTER_SOUND = 10;
    private static final int M_RESUME = 11;
    private static final int M_CAMERA_WIDGET_ID_CHANGED = 12;

    // SettingContext State
    private static final int SETTING_STATE_UNREACHABLE = 1;
    /**
     * States pushed into mSettingState, starting from SETTING_STATE_UNREACHABLE (1). Callers set
     * UNREACHABLE before posting a switch. LAUNCH_INIT_END, ID_SWITCH_END, MODE_SWITCH_END and
     * RESTORE_DEFAULTS_END clear it again, and isSettingStatusReachableForUi reports the inverse
     * of that flag.
     */
    private static final int SETTING_STATE_RESUME = 2;
    private static final int SETTING_STATE_PAUSE = 3;
    private static final int SETTING_STATE_STOP = 4;
    private static final int SETTING_STATE_LAUNCH_INIT_END = 5;
    private static final int SETTING_STATE_ID_SWITCH_END = 6;
    private static final int SETTING_STATE_MODE_SWITCH_START = 7;
    private static final int  SETTING_STATE_MODE_SWITCH_END = 8;
    private static final int SETTING_STATE_RESTORE_DEFAULTS_END = 9;

    /**
     * Id switch types are produced by getCameraIdChangeType and
     * handleCameraIdChangedForDirectSwitch. getNextCameraId consumes them to pick the target
     * camera, and both dispatchers receive them along with the new id.
     */
    public static final int CAMERA_ID_SWITCH_TYPE_BACK_AND_FRONT = 1;

    /**
     * Keys in DefaultPreferenceUtils. PREVIOUS_BACK_CAMERA_ID is written in onDestroy and read at
     * launch init end when the app starts on a non-back camera. PREVIOUS_AUTO_MODE_SIZE_BACK is
     * written on stop and read once, then removed, by fixPictureSizeRatio. The FRONT key is only
     * removed here, during restore-defaults.
     */
    private static final String PREVIOUS_BACK_CAMERA_ID = "PREVIOUS_BACK_CAMERA_ID";
    private static final String PREVIOUS_AUTO_MODE_SIZE_BACK = "PREVIOUS_AUTO_MODE_SIZE_BACK";
    private static final String PREVIOUS_AUTO_MODE_SIZE_FRONT = "PREVIOUS_AUTO_MODE_SIZE_FRONT";
    public static final int CAMERA_ID_SWITCH_TYPE_MAIN_AND_SUB = 2;
    public static final int CAMERA_ID_SWITCH_TYPE_OTHER_TO_DUAL = 3;
    public static final int CAMERA_ID_SWITCH_TYPE_OTHER_TO_SUPER_MACRO = 4;
    public static final int CAMERA_ID_SWITCH_TYPE_OTHER_TO_SAT = 5;
    public static final int CAMERA_ID_SWITCH_TYPE_ZOOM = 6;
    public static final int CAMERA_ID_SWITCH_TYPE_OTHER_TO_FIRST_BACK_CAM = 7;
    public static final int CAMERA_ID_SWITCH_TYPE_OTHER_TO_UW_CAM = 8;

    private static final int INVALID_VALUE_CAMERA_ID = -1;

    /**
     * The id of the camera settings currently apply to. Most writers also call
     * mDataDepot.setLocalId with the same id, so that per-camera preference storage follows it.
     * The switch handlers change it on the setting thread, while onResume, setCameraId and
     * resetCameraIdInNormalResume change it on the caller's thread.
     */
    private int mCameraId;
    private int mSfeStatus;
    private int mMacroSfeStatus;
    private AnalyticsManager mAnalyticsManager;
    private Context mActivityContext;
    private Context mAppContext;
    /**
     * Bound to mSettingThread's looper. It is nulled in onDestroy, which is why
     * sendCommandToSettingThread, onWindowFocusChanged, updateValidatedStorageDirList and the
     * log-event methods check it before posting.
     */
    private Handler mSettingHandler;
    /**
     * Created only by the M_LAUNCH_INIT_PREF handler, after preferences start loading. It is null
     * until that message has run, and isSupportFlashOnCurMode checks for that.
     */
    private SettingApplier mSettingApplier;
    private HandlerThread mSettingThread;
    private SettingCharacteristics mSettingCharacteristics;
    private SettingGroupsManager mSettingGroupsManager;
    private DataDepot mDataDepot;
    private Intent mIntent;
    private LaunchIntentParser mLaunchIntentParser;
    /**
     * mSettingState drives onSettingStateChanged. The volatile flag is written on whichever thread
     * sets the state, mostly the setting thread, and read from the UI thread by
     * isSettingStatusReachableForUi and onResume.
     */
    private Observable<Integer> mSettingState;
    private volatile boolean mIsSettingStateUnReachable;
    // mode tag gain from mLaunchIntentParser
    // normally we only need it once.
    private CameraModeTag mCameraModeTag;
    /**
     * Becomes true at SETTING_STATE_LAUNCH_INIT_END. Until then
     * registerPreferenceOutStatusListener does nothing, and onResume skips the secure-camera size
     * recalculation.
     */
    private boolean mIsLaunchInitDone;
    private int mEntryWay;
    private int mDisplayOrientation;
    /**
     * Guards register and unregister so that each preference gets this listener at most once. Both
     * methods are synchronized because they are called from the state observer and from the
     * restore-defaults path.
     */
    private boolean mHasRegisterPrefListener;

    /**
     * Last computed sizes. calculateCurPictureAndPreviewSize compares new results against them.
     * mCurrentVideoQuality is null whenever the last calculation was for a photo mode. onPaused
     * clears them for the secure camera, so the next onResume computes from nothing cached.
     */
    private String mCurrentVideoQuality;
    private Size mCurrentPictureSize;
    private Size mCurrentPreviewSize;
    private Size mCurrentThumbnailSize;
    private CamcorderProfile mCamcorderProfile;
    /**
     * The sub-mode before the switch in progress. It is copied from mCameraModeTag at
     * MODE_SWITCH_END. checkIfIdWillChangeWhenModeChange, getCameraIdChangeType and the beauty
     * rule in calculateCurPictureAndPreviewSize read it while the new mode is being applied.
     */
    private int mPreviousModeId;
    /**
     * Stays -1 until launch init end fills it. At that point it is always a back camera id: after
     * the validation, it falls back to the first back camera.
     */
    private int mPreviousBackCameraId = -1;
    /**
     * isWidget and mWidgetRatio make fixPictureSizeRatio use the widget's ratio instead of the
     * recorded one. A ratio entry of "FULL" is stored as "20:9", and restore-defaults resets the
     * ratio to "4:3".
     */
    private boolean isWidget;
    private String mWidgetRatio;
    /**
     * Set by the widget-id-change handler when the new intent is a widget launch. On the next
     * widget onResume it skips the flash, HDR, EIS, live-photo and filter resets once, and is then
     * cleared.
     */
    private boolean mSkipResetSettingsOnResumeFlag;
    /**
     * Holds preference values saved when a continuous shot starts, so the stop event can write
     * them back. It is null between bursts.
     */
    private HashMap<String, String> mRestoreMap;

    /**
     * Created open, so a normal onResume passes straight through. onWidgetIdChanged closes it and
     * the widget handler opens it again at its end.
     */
    private ConditionVariable mWidgetIdChangedLock = new ConditionVariable(true);

    private byte[] mBeautifyModel;
    private byte[] mDetectModel;

    /**
     * -1 means the total memory has not been computed yet. It is filled lazily by
     * getDeviceTotalMemoryMB or eagerly by M_READ_CONFIG_INFO.
     */
    private int mDeviceTotalMemoryMB = -1;
    /**
     * When true, updateFlashMode forces flash off whatever value is requested.
     */
    private boolean mLowPowerOrHighTemp = false;
    /**
     * Last low-light result from the brightness callbacks. Pause and id switches reset it to
     * false, and isScreenFlashActive needs it for the screen-flash "auto" value.
     */
    private boolean mLowLight = false;
    /**
     * HDR scene detection result, set through handleFlashStateChanged code 201. It is cleared on
     * pause, on id switch end and at mode switch start, and isHdrActive requires it.
     */
    private boolean mIsDetectedHdr = false;
    /**
     * True after a pause or an id switch. The first onCameraPreviewUpdated clears it after firing
     * onFirstUpdatePreviewOnCameraOpened. While it is true, isOnSettingOption answers the
     * face-detect key from feature support rather than from the preference.
     */
    private boolean mIsFirstUpdatePreviewOnCameraOpened = true;
    private CameraLocationManager mLocationManager;

    //每个模式，存储一次照片比例
    private SparseArray<String> mModeSizeRatioRecorder;
    /**
     * Only returned by isFilterEffectOnNormalMode; no code here changes it from false.
     */
    private boolean mIsFilterEffectOnNormalMode = false;
    /**
     * Makes onFirstPreviewFrameArrived post the config read and the statistics init once per
     * instance.
     */
    private boolean mOneExecFlagOnApp = false;
    /**
     * Volatile because onResume and onPaused write it on the caller's thread, while the
     * launch-init-end state handler reads it, possibly on the setting thread, to decide whether to
     * register listeners.
     */
    private volatile boolean isResume = false;

    /**
     * Kept in a field so that onDestroy can remove the same observer instance it added in the
     * constructor.
     */
    private Observer<Integer> mSettingStateObserver = this::onSettingStateChanged;
    private String mBackCameraLastmode = null;

    /**
     * mUseNoOpLocation comes from onResume and stops checkLocationPermission from starting
     * location or switching it off. mNeedCheckLocation is re-armed by onPaused and consumed by the
     * first preview frame. mFirstResume is true only until the first onResume ends.
     */
    private boolean mUseNoOpLocation = false;
    private boolean mNeedCheckLocation = true;
    private boolean mFirstResume = true;

    /**
     * The constructor starts the setting thread at once, so messages can be posted before
     * initialize. The parser is given this object both as context and as its listener. The intent
     * is kept for initialize and for checkGoogleLocation.
     */
    public SettingContext(Context activityContext, Intent intent) {
        mActivityContext = activityContext;
        mAppContext = mActivityContext.getApplicationContext();
        // DataDepot is built from the application context, so stored preferences do not hold on to
        // the activity.
        mDataDepot = new DataDepot(mAppContext, intent);

        mLaunchIntentParser = new LaunchIntentParser(this, this);

        mSettingThread = new HandlerThread("Camera Setting Handler Thread");
        mSettingThread.start();
        mSettingHandler = new SettingHandler(mSettingThread.getLooper());

        // The state starts as UNREACHABLE and stays there until the launch-init message has run.
        mSettingState = new Observable<>(SETTING_STATE_UNREACHABLE);
        mSettingState.addObserver(mSettingStateObserver);
        mIntent = intent;
    }

    /**
     * initialize returns at once if mCameraModeTag is already set, so getCurrentSubMode can call
     * it lazily and a second call does nothing. The camera id is parsed before the mode, then
     * re-read for widgets. SettingGroupsManager is built only after the final id is known, and
     * preference loading is posted to the setting thread rather than done here.
     */
    public void initialize() {
        if (mCameraModeTag != null) {
            return;
        }
        mSettingCharacteristics = new SettingCharacteristics(mAppContext);

        mLaunchIntentParser.init(mIntent);
        mLaunchIntentParser.parseCameraId(mIntent);
        mCameraId = mLaunchIntentParser.getCameraId();
        // The local id must be set before SettingGroupsManager is created, because the manager is
        // built on the same DataDepot and reads the camera's stored values from it.
        mDataDepot.setLocalId(mCameraId);
        mSettingCharacteristics.setLaunchCameraId(mCameraId);

        mLaunchIntentParser.parseCameraMode(mIntent);
        // Parsing the mode of a widget launch can change the parser's camera id, so the id is read
        // again and the local id and the launch id are moved with it.
        if(mLaunchIntentParser.getWidgetFlag()) {
            //检测widget参数，更新一遍id
            int cid = mLaunchIntentParser.getCameraId();
            if(cid != mCameraId) {
                mCameraId = cid;
                mDataDepot.setLocalId(mCameraId);
                mSettingCharacteristics.setLaunchCameraId(mCameraId);
            }
        }

        mCameraModeTag = mLaunchIntentParser.getCameraModeTag();
        // The launch sub-mode also seeds mPreviousModeId, so the first mode switch compares
        // against the mode the app started in.
        mPreviousModeId = mCameraModeTag.getSubMode();
        analyzeEntryway(mLaunchIntentParser.getLaunchTag());

        //shortcut中video下的SAT修改为正常模式的第一个相机id
        if (mLaunchIntentParser.getLaunchTag().isShortcutLaunched()
                && mCameraModeTag.getSubMode() == ModeIndex.VIDEO_ID
                && Utils.isSatCamera(mCameraId)
                && !isVideoSat()) {
            LogUtil.i(TAG, "shortcut launch video need change cameraId " +
                    "from  SAT cameraId to rear main cameraId for Settings not support SAT");
            // The replacement happens before SettingGroupsManager is created, so the manager is
            // built with the first back camera rather than the SAT id.
            mCameraId = Utils.getFirstBackCameraId();
            mDataDepot.setLocalId(mCameraId);
        }
        mSettingGroupsManager = new SettingGroupsManager(this, mEntryWay,
                mCameraId, mCameraModeTag.getSubMode(), mAppContext, mDataDepot);

        mModeSizeRatioRecorder = new SparseArray<>();

        mSettingHandler.sendEmptyMessage(M_LAUNCH_INIT_PREF);
    }

    public Context getApplicationContext() {
        return mAppContext;
    }

    /**
     * Third-party launches are decoded from the launch mode bits: 0x8 gives capture and 0x10 gives
     * record. Capture is tested first, so 0x18 becomes ENTRY_CAPTURE. A third-party tag with
     * neither bit leaves mEntryWay unchanged, which is 0 (ENTRY_NORMAL) on the first call.
     */
    private void analyzeEntryway(LaunchTag launchTag) {

        if (launchTag.isThirdPartyLaunched()) {
            int launchMode = launchTag.getLaunchMode();
            if ((launchMode & 8) != 0) {
                mEntryWay = ENTRY_CAPTURE;
            } else if ((launchMode & 0x10) != 0) {
                mEntryWay = ENTRY_RECORD;
            }
        } else if (launchTag.isSecureLaunched()) {
            mEntryWay = ENTRY_SECURE;
        } else if (launchTag.isMultiLaunched()) {
            mEntryWay = ENTRY_MULTI;
        } else if (launchTag.isShortcutLaunched()) {
            mEntryWay = ENTRY_SHORTCUT;
        } else {
            mEntryWay = ENTRY_NORMAL;
        }
    }

    /**
     * Only the widget action touches the ratio. Video sub-modes and "panorama" keep the previous
     * mWidgetRatio, and a "FULL" ratio is stored as "20:9". In every case the intent is then
     * re-initialized in the parser, which decides whether the id or the mode changed.
     */
    public void onNewIntent(Intent intent) {
        String action = intent.getAction();
        String ratioEntry = intent.getStringExtra("android.intent.extras.CAMERA_RATIO_ENTRY");
        String cameraSubMode = intent.getStringExtra("android.intent.extras.CAMERA_SUB_MODE");
        LogUtil.d(TAG, "action: " + action + " ratio: " + ratioEntry + " subMode: " + cameraSubMode);
        if (action != null && action.equals("com.taltato.camera.WIDGET_CAMERA")) {
            isWidget = true;
            //widget视频和全景模式不修改ratio值
            if (cameraSubMode != null && !CameraModeTag.isVideoMode(cameraSubMode)
                    && !"panorama".equals(cameraSubMode)) {
                if (ratioEntry != null && ratioEntry.equals("FULL")) {
                    ratioEntry = "20:9";
                }
                mWidgetRatio = ratioEntry;
            }
        }
        mLaunchIntentParser.init(intent);
        mLaunchIntentParser.tryToParseIdAndModeFromNewIntent(intent);
    }

    /**
     * notice SettingContext that phone's orientation status has been changed
     */
    public void onOrientationChanged(int orientation) {
        // Raw display orientation in degrees. getCaptureOrientation uses it, and 90 or 270 report
        // landscape to analytics.
        mDisplayOrientation = orientation;
        if (mAnalyticsManager != null) {
            if (orientation == 90 || orientation == 270) {
                mAnalyticsManager.setLandscape(true);
            } else {
                mAnalyticsManager.setLandscape(false);
            }
        }
    }
    /**
     * Order matters here. The secure camera's sizes are recomputed first, then the call waits on
     * the widget lock. Per-feature resets run next, then the optional move to the SAT camera, and
     * finally the RESUME state, whose observer registers the preference listeners.
     */
    public void onResume(boolean isSwitchModuleFromSplash,
                         boolean isSnapshotScene ,boolean useNoOpLocation) {
        if (isSecureCamera() && mIsLaunchInitDone) {
            calculateCurPictureAndPreviewSize(getCurrentSubMode(), false);
        }
        // Blocks while M_CAMERA_WIDGET_ID_CHANGED is still running on the setting thread, so that
        // resume never reads a half-switched camera id or mode.
        mWidgetIdChangedLock.block();
        LogUtil.i(TAG, "onResume");
        isResume = true;
        mUseNoOpLocation = useNoOpLocation;

        LogUtil.i(TAG, "onResume");
        if (mAnalyticsManager != null) mAnalyticsManager.onResume(mAppContext);
        boolean widget = mLaunchIntentParser.getWidgetFlag();
        boolean inited = mLaunchIntentParser.isWidgetParamInited();
        // widgetPending means a widget launch whose parameters the parser has not applied yet. The
        // SAT check below is skipped in that case, so the widget's own camera choice is not
        // overridden.
        boolean widgetPending = widget && !inited;
        isWidget = widget;
        if (widget) {
            String ratioFull = mLaunchIntentParser.getRatioEntry();
            if (ratioFull != null && ratioFull.equals("FULL")) {
                ratioFull = "20:9";
            }
            LogUtil.d(TAG, "ratioEntry: " + ratioFull);
            mWidgetRatio = ratioFull;
        }
        boolean isFirstOpen = !widget;
        LogUtil.i(TAG, "onResumemIsFirstOpen !widgetFlag=" + isFirstOpen);
        LogUtil.i(TAG, "onResumemIsFirstOpen mIsFirstOpen=" + mFirstResume);

        // A non-widget resume always runs the feature resets. A widget resume runs them only when
        // the skip flag is clear and this is not the first resume. For example, the first resume
        // of a widget launch has mFirstResume true, so it takes the else branch and only clears
        // the skip flag.
        if (!widget || (!mSkipResetSettingsOnResumeFlag && !mFirstResume)) {
            mSettingGroupsManager.handleFlashState(isSwitchModuleFromSplash);
            mSettingGroupsManager.handleHdrState(isSwitchModuleFromSplash, isSnapshotScene);
            mSettingGroupsManager.handleSuperEisState(isSwitchModuleFromSplash, isSnapshotScene);
            mSettingGroupsManager.handleLivePhotoState(isSwitchModuleFromSplash,isSnapshotScene);
            mSettingGroupsManager.handleFilterState(isSwitchModuleFromSplash,isSnapshotScene);
        }else {
            String flash = getPreferenceValueFromKey("pref_camera_flashmode_key");
            mSkipResetSettingsOnResumeFlag = false;
            LogUtil.i(TAG,"onResume: KEY_FLASH_MODE=" + flash);
        }
        LogUtil.i(TAG, "onResume" + ":widget=" + widget+ ", inited" + inited);
        // video mode on a back camera switches to the SAT camera when it is supported
        if (!widgetPending && !mIsSettingStateUnReachable
                && 5 == mCameraModeTag.getSubMode()
                && isModeSupportSAT(mCameraModeTag.getSubMode())
                && Utils.isBackCamera(mCameraId)) {
            // The new id is written through the id preference, not applied by a direct switch call
            // here.
            mCameraId = Utils.getSatCameraId();
            LogUtil.i(TAG, "onResume: reset cameraId to sat:" + mCameraId);
            setPreferenceValueToKey("pref_camera_id_key", String.valueOf(mCameraId));
        }
        LogUtil.i(TAG, "onResume" + ":widget=" + widget+ ", inited=" + inited
                + ", cameraId=" + mCameraId);
        // Setting RESUME registers the preference listeners through onSettingStateChanged, once
        // launch init is done. mFirstResume is cleared only after that.
        mSettingState.set(SETTING_STATE_RESUME);
        mFirstResume = false;
    }

    public boolean isFirstResume() {
        return mFirstResume;
    }

    /**
     * The extra is removed before location is turned on, so the Google-location request is honored
     * at most once per stored intent. An absent location preference returns early and leaves the
     * extra in place for a later check.
     */
    private void checkGoogleLocation() {

        LogUtil.d(TAG, "checkGoogleLocation E:");
        if (mIntent == null) {
            return;
        }
        boolean enableGoogleLocation = mIntent.getBooleanExtra("com.taltato.camera.isGoogleLocation", false);
        if (enableGoogleLocation) {
            CameraPreference locationPref = mSettingGroupsManager.getCameraPreference("pref_camera_recordlocation_key");

            if (locationPref == null) {
                return;
            }
            //当Intent带有此extra，且保存地址支持，且用户有打开定位权限时，直接打开地址设置
            mIntent.removeExtra("com.taltato.camera.isGoogleLocation");
            // Location is forced on only when a location feature is supported and the UI reports
            // permission. Otherwise the extra is dropped without any change.
            if ((ProductConfig.isSupportLocationSwitch || ProductConfig.isSupportAMapLocation)
                    &&  mStatusDispatcherForUi.hasLocationPermission()) {
                if (!"on".equals(getPreferenceValueFromKey("pref_camera_recordlocation_key"))) {
                    setPreferenceValueToKey("pref_camera_recordlocation_key", "on");
                }
                recordLocation(true);
            }
        }
        LogUtil.d(TAG, "checkGoogleLocation X:");
    }

    /**
     * Runs on the first preview frame after each resume. With permission, a stored "on" value
     * restarts location updates. Without permission the preference is turned back to "off".
     * mUseNoOpLocation suppresses both actions.
     */
    private void checkLocationPermission() {
        LogUtil.d(TAG, "checkLocationPermission E:");
        if (ProductConfig.isSupportLocationSwitch || ProductConfig.isSupportAMapLocation) {
            boolean locationOn = "on".equals(getPreferenceValueFromKey("pref_camera_recordlocation_key"));
            if(locationOn && mStatusDispatcherForUi.hasLocationPermission() && !mUseNoOpLocation) {
                recordLocation(true);
            } else if (locationOn && !mUseNoOpLocation) {
                //若无授权则切换回关闭定位
                setPreferenceValueToKey("pref_camera_recordlocation_key", "off");
            }
        }
        LogUtil.d(TAG, "checkLocationPermission X:");
    }

    /**
     * Stops location updates only when they could have been started, that is, on a supported
     * product with the preference on. The secure camera forgets its sizes so the next resume
     * recomputes them. The PAUSE state then unregisters listeners and resets the detection flags.
     */
    public void onPaused() {
        isResume = false;
        mNeedCheckLocation = true;
        LogUtil.i(TAG, "onPaused");

        if ((ProductConfig.isSupportLocationSwitch || ProductConfig.isSupportAMapLocation)
                && "on".equals(getPreferenceValueFromKey("pref_camera_recordlocation_key"))) {
            recordLocation(false);
        }
        if (mAnalyticsManager != null) mAnalyticsManager.onPause(mAppContext);

        if (isSecureCamera()) {
            mCurrentPictureSize = null;
            mCurrentPreviewSize = null;
            mCurrentVideoQuality = null;
        }
        mSettingState.set(SETTING_STATE_PAUSE);
    }

    /**
     * Registers this object on every preference in the original data repository. The flag is set
     * only if a repository exists, so a call made before preferences load can be retried later,
     * for example by the LAUNCH_INIT_END state.
     */
    private synchronized void registerPreferenceOutStatusListener() {
        //only need register again when no listener registered
        if (!mHasRegisterPrefListener && mIsLaunchInitDone) {
            DataRepository dataRepository = mSettingGroupsManager.getOriginDataRepository();
            if (dataRepository != null) {
                for (CameraPreference preference : dataRepository.getAll()) {
                    preference.registerPreferenceOutStatusListener(this);
                }
                mHasRegisterPrefListener = true;
                LogUtil.d(TAG, "register pref listeners");
            }
        }
    }

    /**
     * The flag is cleared even when the repository is missing, so a later register call will try
     * again.
     */
    private synchronized void unregisterPreferenceOutStatusListener() {
        if (mHasRegisterPrefListener) {
            DataRepository dataRepository = mSettingGroupsManager.getOriginDataRepository();
            if (dataRepository != null) {
                for (CameraPreference preference : dataRepository.getAll()) {
                    preference.unregisterPreferenceOutStatusListener(this);
                }
                LogUtil.d(TAG, "unregister pref listeners");
            }
            mHasRegisterPrefListener = false;
        }
    }


    /**
     * Preferences are flushed to disk before STOP is set. The STOP handler then saves the recorded
     * picture ratio for the next launch.
     */
    public void onStopped() {
        LogUtil.i(TAG, "onStopped");
        mDataDepot.cachePrefValueToDisk();
        mSettingState.set(SETTING_STATE_STOP);
    }

    /**
     * Gaining focus re-checks the shutter sound on the setting thread, since system sound settings
     * may have changed while away. Losing focus flushes preferences to disk.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        LogUtil.i(TAG, "onWindowFocusChanged" + hasFocus);
        if (hasFocus){
            if (mSettingHandler != null) {
                mSettingHandler.sendMessage(mSettingHandler.obtainMessage(M_CHECK_SHUTTER_SOUND));
            }
        }else {
            mDataDepot.cachePrefValueToDisk();
        }
    }

    /**
     * The last back camera id is persisted first, for the next launch. After the observer is
     * removed and mSettingState is nulled, no state handler runs. Pending messages are dropped
     * before quitSafely, and the handler reference is nulled, so later sendCommandToSettingThread
     * calls log and return.
     */
    public void onDestroy() {
        DefaultPreferenceUtils.getInstance(mAppContext).set(PREVIOUS_BACK_CAMERA_ID, mPreviousBackCameraId);
        mSettingState.removeObserver(mSettingStateObserver);
        mSettingState = null;
        if (mLocationManager != null) {
            mLocationManager.onDestroy();
        }
        mStatusDispatcherForUi.setListener(null, false);
        mStatusDispatcherForModule.setListener(null, false);
        if (mSettingThread != null) {
            mSettingHandler.removeCallbacksAndMessages(null);
            // quitSafely does not interrupt a message that is already running. For that reason the
            // launch-init handler checks mSettingState for null before setting the end state.
            mSettingThread.getLooper().quitSafely();
            mSettingThread = null;
            mSettingHandler = null;
        }

        if (mAnalyticsManager != null) {
            mAnalyticsManager.setSettingProxy(null);
            mAnalyticsManager = null;
        }
        mDataDepot.release();
        mDataDepot = null;
        mActivityContext = null;
        LogUtil.i(TAG, "onDestroy");
    }

    boolean isLowPowerOrHighTemp() {
        return mLowPowerOrHighTemp;
    }

    boolean isLowLight() {
        return mLowLight;
    }

    @Override
    public int getEntryWay() {
        return mEntryWay;
    }

    @Override
    public SettingCharacteristics getSettingCharacteristics() {
        return mSettingCharacteristics;
    }

    void setCurrentCamcorderProfile(CamcorderProfile camcorderProfile) {
        mCamcorderProfile = camcorderProfile;
    }

    /**
     * Runs for every value set on mSettingState. Each end state clears the unreachable flag.
     * LAUNCH_INIT_END also decides the remembered back camera: a back logic camera maps to the
     * first back camera, another back camera is kept as is, and a front launch reads the stored id
     * and falls back to the first back camera if that id is not a back camera.
     */
    private void onSettingStateChanged(int state) {
        LogUtil.d(TAG, "onSettingStateChanged, state = " + state);
        switch (state) {
            case SETTING_STATE_UNREACHABLE:
                mIsSettingStateUnReachable = true;
                break;
            case SETTING_STATE_LAUNCH_INIT_END:
                mIsSettingStateUnReachable = false;
                mIsLaunchInitDone = true;
                mStatusDispatcherForUi.onLaunchInitDone();
                // If RESUME was set before launch init finished, its register call did nothing
                // because mIsLaunchInitDone was still false. The listeners are therefore
                // registered here instead.
                if (isResume) {
                    registerPreferenceOutStatusListener();
                }
                if (Utils.isBackCamera(mCameraId)) {
                    if (Utils.isBackLogicCamera(mCameraId)) {
                        mPreviousBackCameraId = Utils.getFirstBackCameraId();
                    } else {
                        mPreviousBackCameraId = mCameraId;
                    }
                } else {
                    mPreviousBackCameraId = DefaultPreferenceUtils.getInstance(mAppContext).get(PREVIOUS_BACK_CAMERA_ID, Utils.getFirstBackCameraId());
                    if (!Utils.isBackCamera(mPreviousBackCameraId)) {
                        mPreviousBackCameraId = Utils.getFirstBackCameraId();
                    }
                    LogUtil.d(TAG, "launch init end...mPreviousBackCameraId = " + mPreviousBackCameraId);
                }
                break;
            case SETTING_STATE_RESUME:
                registerPreferenceOutStatusListener();
                break;
            case SETTING_STATE_PAUSE:
                unregisterPreferenceOutStatusListener();
                mIsDetectedHdr = false;
                mLowLight = false;
                mIsFirstUpdatePreviewOnCameraOpened = true;
                break;
            case SETTING_STATE_STOP:
                // On stop, the ratio at key 0 of the recorder is saved as
                // PREVIOUS_AUTO_MODE_SIZE_BACK unless the sub-mode is 5 or this is a widget
                // launch; "4:3" is used when nothing was recorded. isWidget is then reset for the
                // next start.
                if(getCurrentSubMode() != 5 && !isWidget) {
                    String modeRatio = mModeSizeRatioRecorder.get(0);
                    if (modeRatio == null) modeRatio = "4:3";
                    DefaultPreferenceUtils.getInstance(mAppContext).set(PREVIOUS_AUTO_MODE_SIZE_BACK, modeRatio);
                }
                isWidget = false;
                break;
            case SETTING_STATE_ID_SWITCH_END:
                mIsSettingStateUnReachable = false;
                mIsDetectedHdr = false;
                mLowLight = false;
                mIsFirstUpdatePreviewOnCameraOpened = true;
                // An id switch in an ordinary mode on a non-front camera updates the remembered
                // back camera. Bokeh, slow motion, night and macro are excluded, so leaving those
                // modes does not leave the previous back camera set to their special camera.
                int curSubMode = mCameraModeTag.getSubMode();
                // only record the back camera id for ordinary modes
                if (curSubMode != ModeIndex.BOKEH_ID && curSubMode != ModeIndex.SLOW_MOTION_ID && curSubMode != ModeIndex.NIGHT_ID && curSubMode != ModeIndex.MACRO_ID
                        && !Utils.isFrontCamera(mCameraId)) {
                    mPreviousBackCameraId = mCameraId;
                }
                break;
            case SETTING_STATE_MODE_SWITCH_END:
                mIsSettingStateUnReachable = false;
                mPreviousModeId = mCameraModeTag.getSubMode();
                break;
            case SETTING_STATE_MODE_SWITCH_START:
                mIsDetectedHdr = false;
                break;
            case SETTING_STATE_RESTORE_DEFAULTS_END:
                mIsSettingStateUnReachable = false;
                break;
        }
    }

    /**
     * register listener for UI part
     * @param statusListener which notice aync event like pref state change to SettingContext
     */
    @Override
    public void binderSettingContextOutStatusListenerForUi(SettingContextOutStatus statusListener, Handler valueListenerHandler) {
        // The UI listener gets its own handler for value callbacks, while the module listener
        // below is set without one. onDestroy clears both with setListener(null, false).
        mStatusDispatcherForUi.setListener(statusListener, false, valueListenerHandler);
        LogUtil.d(TAG, "binderSettingContextOutStatusListenerForUi");
    }

    /**
     * register listener for module part
     * @param statusListener
     */
    public void binderSettingContextOutStatusListenerForModule(SettingContextOutStatus statusListener) {
        mStatusDispatcherForModule.setListener(statusListener, true);
        LogUtil.d(TAG, "binderSettingContextOutStatusListenerForModule");
    }

    /**
     * Field initializers run before the constructor body, so both dispatchers exist from
     * construction on, even though they are declared here. onDestroy detaches their listeners but
     * keeps the objects.
     */
    private SettingContextOutStatusDispatcher mStatusDispatcherForUi = new SettingContextOutStatusDispatcher();
    private SettingContextOutStatusDispatcher mStatusDispatcherForModule = new SettingContextOutStatusDispatcher();

    /**
     * All posts to the setting thread go through here except a few direct sendMessage calls. A
     * delay of 0 posts the message at once, and a null handler after onDestroy is logged and
     * ignored.
     */
    private void sendCommandToSettingThread(int cmd, int x, int y, Object obj, long delayMillis) {
        if (mSettingHandler == null) {
            LogUtil.e(TAG, "sendCommandToSettingThread: mSettingHandler is null");
            return;
        }
        if (delayMillis == 0) {
            mSettingHandler.obtainMessage(cmd, x, y, obj).sendToTarget();
        } else {
            Message message = mSettingHandler.obtainMessage(cmd, x, y, obj);
            mSettingHandler.sendMessageDelayed(message, delayMillis);
        }
    }


    private void loadFbModel() {
        LogUtil.d(TAG, "[loadFbModel], start...");
        if (mBeautifyModel == null || mDetectModel == null) {
            LogUtil.e(TAG, "[loadFbModel], load fb model fail....");
        }
        LogUtil.d(TAG, "[loadFbModel], end...");
    }

    /**
     * Returns total RAM in whole megabytes, or -1 when the activity service is unavailable. For
     * example, 8,000,000,000 bytes divided by 1024 twice gives 7629 after integer truncation.
     */
    private int calculateDeviceTotalMemory() {
        int mbSize = -1;
        ActivityManager activityManager = (ActivityManager)
                mAppContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
            mbSize = (int) (memoryInfo.totalMem / 1024L / 1024L);
            LogUtil.i(TAG, "[calculateTotalMemory], totalMem mbSize = " + mbSize);
        }
        return mbSize;
    }

    //SettingView inflate on view done
    void onSettingGroupReady() {
        LogUtil.d(TAG, "[onSettingGroupReady], inflate done...");
    }

    /**
     * Characteristics for the current id must be loaded before sizes are filtered, and the widget
     * size override must come after filtering so it picks from the filtered list. The sizes are
     * then computed and pushed to the module.
     */
    void initLaunchSize(boolean needCheckWidget) {
        LogUtil.d(TAG, "[initLaunchSize], start....");
        initParam();
        filterPictureSize();

        if (needCheckWidget) mLaunchIntentParser.checkWidgetPrefForSize();

        if (calculateCurPictureAndPreviewSize(mCameraModeTag.getSubMode(), false)) {
            notifyPictureSizeChanged();
        }

        LogUtil.d(TAG, "[initLaunchSize], end....");
    }

    /**
     * Loads the camera characteristics for mCameraId. Size filtering and the capture rules all
     * read from them, so this runs first in each switch sequence.
     */
    private void initParam() {
        CameraPerformanceTestFile.BeginTrace("setting.M_INIT_PARAM");
        mSettingCharacteristics.init(mCameraId);
        CameraPerformanceTestFile.endTrace("setting.M_INIT_PARAM");
    }

    private void filterPictureSize() {
        CameraPerformanceTestFile.BeginTrace("setting.M_FILTER_PICTURE_SIZE");
        mSettingGroupsManager.filterSizePreference(mSettingCharacteristics);
        CameraPerformanceTestFile.endTrace("setting.M_FILTER_PICTURE_SIZE");
    }

    /**
     * Filters the non-size preferences against the current camera's characteristics. It runs after
     * filterPictureSize in each switch sequence.
     */
    private void filterOtherLocalPreference() {
        CameraPerformanceTestFile.BeginTrace("setting." + "filterOtherLocalPreference");
        mSettingGroupsManager.filterCameraPreferences(mAppContext, mSettingCharacteristics);
        CameraPerformanceTestFile.endTrace("setting." + "filterOtherLocalPreference");
    }

    /**
     * Video modes take their quality from the launch intent for third-party launches, or else from
     * the key of the current mode. The video, preview and picture sizes are then derived from it.
     * Photo modes first fix the ratio preference, then derive the preview and thumbnail sizes from
     * the picture's aspect ratio. The method returns true on every path; isChanged is computed and
     * logged.
     */
    private boolean calculateCurPictureAndPreviewSize(int mode, boolean ratioChanged) {
        CameraPerformanceTestFile.BeginTrace("setting.calculateCurPictureAndPreviewSize");
        boolean isChanged = false;
        Size videoSize, previewSize, pictureSize;
        String videoQuality;

        if (CameraModeTag.isVideoMode(mode)) {
            if (isThirdParty()) {
                LogUtil.d(TAG, "calculateCurPictureAndPreviewSize, isThirdParty = true");
                videoQuality = mLaunchIntentParser.parseVideoQuality();
            } else {
                if (mode == ModeIndex.TIMELAPSE_ID) {
                    videoQuality = getPreferenceValueFromKey("pref_time_lapse_quality_key");
                } else if (mode == ModeIndex.SLOW_MOTION_ID) {
                    videoQuality = getPreferenceValueFromKey("pref_slow_motion_quality_key");
                } else {
                    videoQuality = getPreferenceValueFromKey("pref_video_quality_key");
                }
            }
            LogUtil.d(TAG, "calculateCurPictureAndPreviewSize, video quality = " + videoQuality);
            Size supportVideoSizes[] = getSettingCharacteristics().getSupportVideoSizes();
            videoSize = mSettingApplier.getVideoSize(supportVideoSizes, videoQuality);
            previewSize = mSettingApplier.applyRuleToVideoPreviewSize(videoSize, videoQuality);
            pictureSize = mSettingApplier.applyRuleToVideoPicSize(mode, videoSize);
            // A photo-to-video switch can keep the same picture size but needs a new quality, so a
            // change of quality alone counts as a change.
            if (!videoQuality.equals(mCurrentVideoQuality)) {
                // case pic -> video but video use the same picture size but different quality
                mCurrentVideoQuality = videoQuality;
                isChanged = true;
            }
        } else {
            //设置照片尺寸
            fixPictureSizeRatio(mode, ratioChanged);
            pictureSize = mSettingApplier.applyRuleToPhotoPicSize(mode);
            previewSize = mSettingApplier.applyRuleToPhotoPreviewSize(mode,
                    (float) pictureSize.getWidth() / pictureSize.getHeight());
            mCurrentThumbnailSize = SettingUtils.getOptimalJpegThumbnailSize(
                    mSettingCharacteristics.getSupportThumbnailSize(),
                    (float) pictureSize.getWidth() / pictureSize.getHeight());
            // Clearing the video quality after a video-to-photo switch means the next video
            // calculation sees a quality change.
            if (mCurrentVideoQuality != null) {
                mCurrentVideoQuality = null;
                isChanged = true;
            }
        }
        if ((previewSize != null && !previewSize.equals(mCurrentPreviewSize)) ||
                (pictureSize != null && !pictureSize.equals(mCurrentPictureSize))) {
            mCurrentPictureSize = pictureSize;
            mCurrentPreviewSize = previewSize;
            isChanged = true;
        }
        if (CameraModeTag.isPanoramaMode(mode)) {
            isChanged = true;
        }
        if (ProductConfig.isSupportMtkHDRAlgo && mode == ModeIndex.PHOTO_ID) {
            isChanged = true;
        }
        if ((ProductConfig.isSupportFacePlusPlusFB() || ProductConfig.isSupportMTKBeautyShot())
                && (mode == ModeIndex.BEAUTY_ID || (mPreviousModeId == ModeIndex.BEAUTY_ID && !CameraModeTag.isVideoMode(mode)))) {
            isChanged = true;
        }
        LogUtil.d(TAG, "calculateCurPictureAndPreviewSize: " +
                " subMode = " + mode +
                " mCurrentPictureSize = " + mCurrentPictureSize +
                " mCurrentPreviewSize = " + mCurrentPreviewSize +
                " mCurrentThumbnailSize = " + mCurrentThumbnailSize +
                " isChanged = " + isChanged +
                " mPreviousModeId = " + mPreviousModeId);
        CameraPerformanceTestFile.endTrace("setting.calculateCurPictureAndPreviewSize");
        return true;
    }

    /**
     * Widget launches apply mWidgetRatio, and nothing is applied when that is null. Otherwise key
     * 0 of the recorder is used; every read and write of the recorder in this class uses key 0.
     * When key 0 is empty, the ratio saved at the last stop, or else the current ratio preference,
     * is cached and the saved copy is deleted, so it is consumed once.
     */
    private void fixPictureSizeRatio(int mode,boolean forceChange) {
        String modeRatio = null;
        // widget启动时使用widget的比例
        if (isWidget || mLaunchIntentParser.getWidgetFlag()) {
            modeRatio = mWidgetRatio;
        } else {
            modeRatio = mModeSizeRatioRecorder.get(0);
            if (mAppContext != null) {
                if (modeRatio == null) {
                    String defaultAspectRatio = getPreferenceValueFromKey("pref_camera_picture_aspect_ratio_key");
                    LogUtil.i(TAG, "fixPictureSizeRatio: " + defaultAspectRatio);
                    modeRatio = DefaultPreferenceUtils.getInstance(mAppContext).get(
                            PREVIOUS_AUTO_MODE_SIZE_BACK, defaultAspectRatio);
                    mModeSizeRatioRecorder.append(0, modeRatio);
                    DefaultPreferenceUtils.getInstance(mAppContext).removeKey(PREVIOUS_AUTO_MODE_SIZE_BACK);
                }
            }
            // In beauty and portrait modes, a ratio equal to the configured hidden ratio is
            // replaced by "4:3" with a forced update, and the method returns before the recorded
            // ratio is applied.
            if (mode == ModeIndex.BEAUTY_ID || mode == ModeIndex.PORTRAIT_ID) {
                String hideFullSizeRatio = FeatureConfig.getFinalConfigString("FEATURE_HIDE_FULL_SIZE_ON_BEAUTY_PORTRAIT_MODE", null);
                if (hideFullSizeRatio != null && hideFullSizeRatio.equals(modeRatio)) {
                    LogUtil.d(TAG, "[fixPictureSizeRatio], reset size ratio to 4:3");
                    updatePreferenceValueForced("pref_camera_picture_aspect_ratio_key", "4:3");
                    return;
                }
            }
        }
        // When forceChange is false the ratio is written with updatePreferenceValueForced; when it
        // is true, with setPreferenceValueToKey.
        if (modeRatio != null) {
            if (!forceChange) {
                updatePreferenceValueForced("pref_camera_picture_aspect_ratio_key", modeRatio);
            } else {
                setPreferenceValueToKey("pref_camera_picture_aspect_ratio_key", modeRatio);
            }
        }
        LogUtil.d(TAG, "[fixPictureSizeRatio], mModeSizeRatioRecorder = " + modeRatio);
    }

    /**
     * Runs on the setting thread. The current values are captured first so the defaults can be
     * compared against them. The listeners are detached while every preference is reset, then the
     * id, mode, location, ratio and UI-only settings are reconciled one by one.
     * RESTORE_DEFAULTS_END ends the unreachable state.
     */
    private void handleRestoreDefaults() {
        CameraPerformanceTestFile.BeginTrace("setting.M_RESTORE_PREFERENCE");
        LogUtil.d(TAG, "handleRestoreDefaults start...");

        mSettingState.set(SETTING_STATE_UNREACHABLE);

        // Restore-defaults clears the recorded ratio and resets the widget ratio to "4:3", so the
        // next fixPictureSizeRatio falls back to the stored or default value.
        mModeSizeRatioRecorder.clear();
        mWidgetRatio = "4:3";

        String curSavePathValue = getPreferenceValueFromKey("pref_save_pos_key");
        String curAspectRatioValue = getPreferenceValueFromKey("pref_camera_picture_aspect_ratio_key");
        String curPictureSizeValue = getPreferenceValueFromKey("pref_camera_picturesize_key");
        String curRecordLocationValue = getPreferenceValueFromKey("pref_camera_recordlocation_key");
        String curAsdModeValue = getPreferenceValueFromKey("pref_camera_asd_key");
        String curHighPictureSizeValue = getPreferenceValueFromKey("pref_camera_high_picture_size_key");

        ListPreference videoQualityPref = (ListPreference)getCameraPreference("pref_video_quality_key");
        boolean videoQualityPrefEnabled = (videoQualityPref == null) ? false : videoQualityPref.isEnabled();

        String curFilterValue = null;
        if (ProductConfig.isSupportFilter) {
            curFilterValue = getPreferenceValueFromKey("pref_filter_key");
        }

        // If the current Ultra HDR state differs from the remote default, the preference's default
        // value is changed before the reset, so the reset lands on the remote default.
        int curUltraHDR = (getPreferenceValueFromKey("pref_ultra_hdr")).equals("on") ? 1 : 0;
        if (NTCameraConfigCenter.ULTRA_HDR_SWITCH_DEFAULT != curUltraHDR){
            ((ListPreference) getCameraPreference("pref_ultra_hdr")).setDefaultValue(
                    NTCameraConfigCenter.ULTRA_HDR_SWITCH_DEFAULT == 1 ? "on" : "off");
        }

        //1.全部清空预置值，采用默认值
        unregisterPreferenceOutStatusListener();
        // The listeners are removed around the bulk reset so that resetting many preferences does
        // not send a stream of onValueChanged calls. The reconciliation below then raises just the
        // needed notifications.
        mSettingGroupsManager.applyPreferenceToDefault();
        registerPreferenceOutStatusListener();
        mSettingGroupsManager.filterShutterSoundPreference(mAppContext);

        if (LogUtil.sEnableLog) {
            ListPreference flashModePref = (ListPreference) getCameraPreference("pref_camera_flashmode_key");
            LogUtil.d(TAG, "handleRestoreDefaults, flash pref = " + flashModePref
                    + ", value = " + flashModePref.getValue());
        }

        if (ProductConfig.isSupportLinearLayoutSettingUI) {
            // On the linear-layout settings UI, the video quality preference keeps the enabled
            // state it had before the reset.
            if (videoQualityPref != null) videoQualityPref.setEnabled(videoQualityPrefEnabled);
        }

        String defaultCameraId = getPreferenceValueFromKey("pref_camera_id_key");
        String defaultMode = getPreferenceValueFromKey("pref_camera_module_key");
        //恢复出厂后，默认模式支持sat时切换到sat的相机id
        int curCameraId = Integer.parseInt(defaultCameraId);
        String calibratedCameraId = defaultCameraId;
        if (isModeSupportSAT(CameraModeTag.getSubModeByName(defaultMode))
                && Utils.isBackCamera(curCameraId)) {
            curCameraId = Utils.getSatCameraId();
            calibratedCameraId = String.valueOf(curCameraId);
        }
        LogUtil.d(TAG, "handle doRestoreDefaultSetting ," +
                "current cameraId = "+mCameraId +
                ",defaultCameraId = " + defaultCameraId +
                ",calibrated cameraId=" + calibratedCameraId);

        boolean idChanged = false;
        boolean modeChanged = false;
        boolean needUpdateUIForSameIdAndMode = false;
        boolean needUpdateAspect = false;


        if (!defaultCameraId.equals(calibratedCameraId)) {
            updatePreferenceValueForced("pref_camera_id_key", calibratedCameraId);
        }
        // The local id follows the calibrated id even when the id switch itself happens later,
        // through handleCameraModeTagChanged or the direct switch below.
        mDataDepot.setLocalId(curCameraId);
        //恢复出厂地理位置还原
        if (!curRecordLocationValue.equals(getPreferenceValueFromKey("pref_camera_recordlocation_key"))) {
            if ("on".equals(getPreferenceValueFromKey("pref_camera_recordlocation_key")) &&
                    mStatusDispatcherForUi.hasLocationPermission()) {
                recordLocation(true);
            } else {
                setPreferenceValueToKey("pref_camera_recordlocation_key", "off");
                recordLocation(false);
            }
        }
        // Restore-defaults also forgets both saved auto-mode ratios and resets the saved scroll
        // indices to 0, the wide camera one only on devices with several back cameras.
        DefaultPreferenceUtils dp = DefaultPreferenceUtils.getInstance(mAppContext);
        dp.removeKey(PREVIOUS_AUTO_MODE_SIZE_BACK);
        dp.removeKey(PREVIOUS_AUTO_MODE_SIZE_FRONT);
        dp.set("pref_scroll_index_main_cam_key", 0);
        if (Utils.hasMultiBackCamera()) {
            dp.set("pref_scroll_index_wide_cam_key", 0);
        }
        // The ratio and picture size are compared only when neither the id nor the mode will
        // change, because a switch recomputes sizes itself.
        if (mCameraId == curCameraId && mCameraModeTag.getSubMode() == CameraModeTag.getSubModeByName(defaultMode)) {
            //比较2轮特殊配置项：比例和尺寸
            String defaultAspectRatioValue = getPreferenceValueFromKey("pref_camera_picture_aspect_ratio_key");
            String defaultPictureSizeValue = getPreferenceValueFromKey("pref_camera_picturesize_key");
            LogUtil.d(TAG, "handle do RestoreDefaultSetting, cur aspect ratio = "
                    + curAspectRatioValue + " , default aspect ratio = " + defaultAspectRatioValue);

            if (!defaultAspectRatioValue.equals(curAspectRatioValue)) {
                needUpdateAspect = true;
                setPreferenceValueToKey("pref_camera_picture_aspect_ratio_key", defaultAspectRatioValue);
            }
            if (!defaultPictureSizeValue.equals(curPictureSizeValue)) {
                needUpdateAspect = true;
            }
        }

        String defaultAsdModeValue = getPreferenceValueFromKey("pref_camera_asd_key");
        String defaultPictureSize = getPreferenceValueFromKey("pref_camera_picturesize_key");
        // When the reset changed ASD, listeners are told as if the user had changed it, and the
        // default picture size is forced back in afterwards.
        if (!defaultAsdModeValue.equals(curAsdModeValue)) {
            LogUtil.d(TAG, "handle do AsdDefaultSetting, cur asd mode = " + curAsdModeValue
                    + " , default asd mode = " + defaultAsdModeValue);
            onValueChanged(null, "pref_camera_asd_key", defaultAsdModeValue);
            updatePreferenceValueForced("pref_camera_picturesize_key", defaultPictureSize);
        }

        //比较模式
        LogUtil.d(TAG, "handle doRestoreDefaultSetting, default camera mode = " + defaultMode
                + " ,current camera mode = " + mCameraModeTag);
        // Handled directly on this thread rather than posted, with isInitiative true so that the
        // checks for returning from the front camera apply. Otherwise, when only the id differs,
        // the id preference is set and the direct switch runs synchronously.
        if (mCameraModeTag.getSubMode() != CameraModeTag.getSubModeByName(defaultMode)) {
            handleCameraModeTagChanged(defaultMode, false, true);
            modeChanged = true;
        } else {
            if (mCameraId != curCameraId) {
                setPreferenceValueToKey("pref_camera_id_key", calibratedCameraId);
                handleCameraIdChangedForDirectSwitch(calibratedCameraId);
                mCameraId = curCameraId;
                idChanged = true;
            }
        }
        if(!idChanged && !modeChanged){
            needUpdateUIForSameIdAndMode = true;
            LogUtil.d(TAG, "handle doRestoreDefaultSetting, id and mode are unchanged. we need notify ui module to refresh");
        }
        if (needUpdateAspect && needUpdateUIForSameIdAndMode) {
            //比例改变了，通知ui更新, 相机切换会主动通知
            mCurrentPictureSize = mSettingApplier.applyRuleToPhotoPicSize(mCameraModeTag.getSubMode());
            handleCameraPictureSizeChanged(getPreferenceValueFromKey("pref_camera_picturesize_key"));
        }

        // With the same id and mode, nothing else refreshes the UI or the preview, so a UI refresh
        // is sent and every rule is re-applied to the capture request.
        if (needUpdateUIForSameIdAndMode) {
            mStatusDispatcherForUi.onRefreshUIForRestoreDefaults();
            mStatusDispatcherForModule.applyConfigToCaptureRequestSync(new ParamsCommand() {
                @Override
                public void execute(Object... args) {
                    CaptureRequest.Builder builder = (CaptureRequest.Builder) args[0];
                    mSettingApplier.applyRuleToCaptureRequestBuilder(builder, 1);

                }
            }, true);
        }

        //更新ui界面
        String defaultSavePathValue = getPreferenceValueFromKey("pref_save_pos_key");

        LogUtil.d(TAG, "handle doRestoreDefaultSetting, cur storage save path = " + curSavePathValue
                + " , default save path = " + defaultSavePathValue);
        if (!defaultSavePathValue.equals(curSavePathValue)) {
            // These onValueChanged calls pass a null preference, so only the key and value reach
            // the dispatchers and restriction checks. They re-announce display settings whose UI
            // may not have noticed the bulk reset.
            onValueChanged(null, "pref_save_pos_key", defaultSavePathValue);
        }
        if (ProductConfig.isSupportPictureStruct) {
            onValueChanged(null, "pref_pic_struct_key", getPreferenceValueFromKey("pref_pic_struct_key"));
        }
        //水平仪
        onValueChanged(null, "pref_level_meter_key", getPreferenceValueFromKey("pref_level_meter_key"));
        //直方图
        onValueChanged(null, "pref_histogram_key", getPreferenceValueFromKey("pref_histogram_key"));
        //网格线
        onValueChanged(null, "pref_camera_mesh_line_key", getPreferenceValueFromKey("pref_camera_mesh_line_key"));
        onValueChanged(null, "pref_camera_flashmode_key", getPreferenceValueFromKey("pref_camera_flashmode_key"));
        //高像素
        String defaultHighPictureSizeValue = getPreferenceValueFromKey("pref_camera_high_picture_size_key");
        if (!defaultHighPictureSizeValue.equals(curHighPictureSizeValue)) {
            onValueChanged(null, "pref_camera_high_picture_size_key", defaultHighPictureSizeValue);
        }
        // A non-zero filter is reset to "0" by simulating an override change on the preference and
        // then announcing the new value.
        if (null != curFilterValue && !curFilterValue.equals("0")) {
            ListPreference pref = (ListPreference)getCameraPreference("pref_filter_key");
            pref.simulateOverrideValueChanged("0");
            onValueChanged(null, "pref_filter_key", "0");
        }
        CameraModePreference prefLocal =
                (CameraModePreference) getCameraPreference("pref_camera_module_key");
        // The mode order is reset and the mode list is re-filtered for the current facing. The UI
        // gets "updatePref" for the mode key so it redraws the mode list.
        prefLocal.resetModeSort();
        mSettingGroupsManager.filterCameraModePreference(mAppContext, Utils.isBackCamera(mCameraId));
        if (mStatusDispatcherForUi != null) {
            mStatusDispatcherForUi.onPreferenceValueChanged("pref_camera_module_key", "updatePref");
        }

        mSettingState.set(SETTING_STATE_RESTORE_DEFAULTS_END);
        LogUtil.d(TAG, " handleRestoreDefaults end...");
        CameraPerformanceTestFile.endTrace("setting.M_RESTORE_PREFERENCE");
    }

    /**
     * handle camera id change like front to back
     * @param cameraIdString
     */
    @Override
    public void onCameraIdChanged(String cameraIdString) {
        // The state is marked unreachable on the caller's thread before the post, so the UI sees a
        // switch in progress at once. ID_SWITCH_END clears it on the setting thread.
        mSettingState.set(SETTING_STATE_UNREACHABLE);
        sendCommandToSettingThread(M_CAMERA_ID_CHANGED, 0, 0, cameraIdString, 0);
    }

    /**
     * handle camera mode change like photo to video
     * @param modeTag
     */
    @Override
    public void onCameraModeTagChanged(String modeTag, boolean forceUpdateId) {
        // arg1 is 1 when the caller wants the camera id forced from the id preference instead of
        // being chosen by the mode rules.
        mSettingState.set(SETTING_STATE_UNREACHABLE);
        if (forceUpdateId) {
            sendCommandToSettingThread(M_CAMERA_MODE_CHANGED, 1, 0, modeTag, 0);
        } else {
            sendCommandToSettingThread(M_CAMERA_MODE_CHANGED, 0, 0, modeTag, 0);
        }
    }

    /**
     * Both dispatchers hear of the widget change before the post. The lock is closed before the
     * message is sent, so an onResume racing with it waits until the handler has applied the new
     * id and mode.
     */
    @Override
    public void onWidgetIdChanged(final Intent intent) {
        mSettingState.set(SETTING_STATE_UNREACHABLE);
        if (mStatusDispatcherForUi != null) {
            mStatusDispatcherForUi.onWidgetIdChanged(intent);
        }
        if (mStatusDispatcherForModule != null) {
            mStatusDispatcherForModule.onWidgetIdChanged(intent);
        }
        mWidgetIdChangedLock.close();
        sendCommandToSettingThread(M_CAMERA_WIDGET_ID_CHANGED, 0, 0, intent, 0);
    }

    @Override
    public void onOverrideValueChanged(ListPreference preference, String overrideValue,
                                       boolean overrideEnabled, boolean[] itemEnableList) {
        if (LogUtil.isLoggable(3)) {
            LogUtil.d(TAG, "onOverrideValueChanged: " + preference.getKey()
                    + " override value = " + overrideValue
                    + " enabled = " + overrideEnabled
                    + " item enable list = " + Arrays.toString(itemEnableList));
        }
        // Override changes go only to the UI dispatcher; the module sees the effect through
        // capture request updates.
        mStatusDispatcherForUi.onListPrefOverrideValueChanged(preference, overrideValue, overrideEnabled);
    }

    /**
     * Routes by key. A mode change is posted without forcing the id, a picture size change is
     * handled inline, an id change marks the state unreachable and is posted, a quality key
     * recomputes sizes, and the location key starts or stops updates. The module hears the key
     * before the photo or video restriction checks run, the UI hears it after them, and the
     * preview is updated last when the key needs it.
     */
    @Override
    public void onValueChanged(CameraPreference pref, String key, String newValue) {
        if (LogUtil.isLoggable(3)) {
            LogUtil.d(TAG, "onValueChanged: " + key
                    + " value = " + newValue);
        }

        if ("pref_camera_module_key".equalsIgnoreCase(key)) {
            onCameraModeTagChanged(newValue, false);
        } else if ("pref_camera_picturesize_key".equalsIgnoreCase(key)) {
            handleCameraPictureSizeChanged(newValue);
        } else if ("pref_camera_id_key".equalsIgnoreCase(key)) {
            mSettingState.set(SETTING_STATE_UNREACHABLE);
            //由子线程处理
            sendCommandToSettingThread(M_CAMERA_ID_CHANGED, 0, 0, newValue, 0);
        }else if("pref_video_quality_key".equalsIgnoreCase(key)
                || "pref_time_lapse_quality_key".equalsIgnoreCase(key)
                || "pref_slow_motion_quality_key".equalsIgnoreCase(key)) {
            handleVideoQualityChanged();
        } else if ("pref_camera_recordlocation_key".equalsIgnoreCase(key)) {
            recordLocation("on".equals(newValue));
        }

        if (mStatusDispatcherForModule != null) {
            mStatusDispatcherForModule.onPreferenceValueChanged(key, newValue);
        }

        if(!CameraModeTag.isVideoMode(mCameraModeTag.getSubMode())) {
            checkPhotoRestriction(key, newValue);
        } else {
            checkVideoRestriction(key, newValue);
        }

        if (mStatusDispatcherForUi != null) {
            mStatusDispatcherForUi.onPreferenceValueChanged(key, newValue);
        }

        // On QCOM products, turning flash to "on" or "auto" goes through the dedicated QC path,
        // which also passes the new value. Every other key that needs a preview update re-applies
        // just that key.
        if (needUpdatePreview(key)) {
            if (ProductConfig.isQCOM
                    && key.equals("pref_camera_flashmode_key")
                    && (newValue.equals("on") || newValue.equals("auto"))) {
                updatePreviewForQcFlash(key, newValue);
            } else {
                updatePreview(key);
            }
        }

    }

    /**
     * Keeps video features that cannot be combined mutually exclusive by switching off the older
     * one. Torch turns off video night. 60 fps with quality "8" turns off super EIS. SHDR turns
     * off night and super EIS. Night turns off SHDR and torch, moves quality "8" to "6" and turns
     * off super EIS. Super EIS turns off SHDR and night and moves 60 fps to 30 when quality is
     * "8". The preferences are dereferenced without null checks, so they must be loaded.
     */
    private void checkVideoRestriction(String key, String value) {
        switch (key) {
            case "pref_camera_flashmode_key": {
                LogUtil.i(TAG, "checkRestriction: key=" + key + ", value=" + value);
                if ("torch".equals(value)) {
                    CameraPreference night = getCameraPreference("pref_video_night_key");
                    if ("on".equals(night.getValue())) {
                        night.setValue("off");
                    }
                }
                break;
            }
            case "pref_video_fps_key": {
                LogUtil.i(TAG, "checkRestriction: key=" + key + ", value=" + value);
                if ("60".equals(value)) {
                    CameraPreference currentVideoQuality = getCameraPreference("pref_video_quality_key");
                    CameraPreference superVideoEis = getCameraPreference("pref_video_super_eis_key");
                    if ("8".equals(currentVideoQuality.getValue()) && "on".equals(superVideoEis.getValue())) {
                        superVideoEis.setValue("off");
                    }
                }
                break;
            }
            case "pref_video_shdr_key": {
                LogUtil.i(TAG, "checkRestriction: key=" + key + ", value=" + value);
                if ("on".equals(value)) {
                    CameraPreference videoNight = getCameraPreference("pref_video_night_key");
                    CameraPreference superVideoEis = getCameraPreference("pref_video_super_eis_key");
                    if ("on".equals(videoNight.getValue())) {
                        videoNight.setValue("off");
                    }
                    if ("on".equals(superVideoEis.getValue())) {
                        superVideoEis.setValue("off");
                    }
                }
                break;
            }
            case "pref_video_night_key": {
                LogUtil.i(TAG, "checkRestriction: key=" + key + ", value=" + value);
                if ("on".equals(value)) {
                    CameraPreference videoShdr = getCameraPreference("pref_video_shdr_key");
                    CameraPreference flash = getCameraPreference("pref_camera_flashmode_key");
                    CameraPreference videoQuality = getCameraPreference("pref_video_quality_key");
                    CameraPreference superVideoEis = getCameraPreference("pref_video_super_eis_key");
                    getCameraPreference("pref_video_fps_key");

                    if ("on".equals(videoShdr.getValue())) {
                        videoShdr.setValue("off");
                    }
                    if ("torch".equals(flash.getValue())) {
                        flash.setValue("off");
                    }
                    if ("8".equals(videoQuality.getValue())) {
                        videoQuality.setValue("6");
                    }
                    if ("on".equals(superVideoEis.getValue())) {
                        superVideoEis.setValue("off");
                    }
                }
                break;
            }
            case "pref_video_super_eis_key": {
                LogUtil.i(TAG, "checkRestriction: key=" + key + ", value=" + value);
                if ("on".equals(value)) {
                    CameraPreference videoQuality = getCameraPreference("pref_video_quality_key");
                    CameraPreference videoShdr = getCameraPreference("pref_video_shdr_key");
                    CameraPreference videoNight = getCameraPreference("pref_video_night_key");
                    CameraPreference videoFPS = getCameraPreference("pref_video_fps_key");

                    if ("on".equals(videoShdr.getValue())) {
                        videoShdr.setValue("off");
                    }
                    if ("8".equals(videoQuality.getValue()) && ("60".equals(videoFPS.getValue()))) {
                        videoFPS.setValue("30");
                    }
                    if ("on".equals(videoNight.getValue())) {
                        videoNight.setValue("off");
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The varargs keys limit the applier to those preferences, so the rest of the builder is left
     * as it was. The change is applied to the module's capture request builder through the
     * dispatcher.
     */
    private void updatePreview(final String... keys) {
        CameraPerformanceTestFile.BeginTrace("setting.applyRuleToCaptureRequestBuilder");
        LogUtil.d(TAG, " update preview, key = " + Arrays.toString(keys));
        mStatusDispatcherForModule.applyConfigToCaptureRequestSync(new ParamsCommand() {
            @Override
            public void execute(Object... args) {
                CaptureRequest.Builder builder = (CaptureRequest.Builder) args[0];
                mSettingApplier.applyRuleToCaptureRequestBuilder(builder, 1, keys);
            }
        }, true);
        CameraPerformanceTestFile.endTrace("setting.applyRuleToCaptureRequestBuilder");
    }

    /***
     * QC 闪光灯单独抽出方法处理
     */
    private void updatePreviewForQcFlash(final String key, final String value) {
        LogUtil.d(TAG, " update preview for qc, key = " + key);
        // The QC variant also hands the new flash value to the module dispatcher, which the
        // generic path does not.
        mStatusDispatcherForModule.applyConfigToCaptureRequestSyncForQc(new ParamsCommand() {
            @Override
            public void execute(Object... args) {
                CaptureRequest.Builder builder = (CaptureRequest.Builder) args[0];
                mSettingApplier.applyRuleToCaptureRequestBuilder(builder, 1, key);
            }
        }, true, value);
    }

    /**
     * Video modes send the picture, preview and current camcorder profile as a quality change, and
     * photo modes send the picture and preview sizes. The profile is whatever
     * setCurrentCamcorderProfile stored last.
     */
    @Override
    public void notifyPictureSizeChanged() {
        if (CameraModeTag.isVideoMode(mCameraModeTag.getSubMode())) {
            mStatusDispatcherForModule.onVideoQualityChanged(
                    mCurrentPictureSize, mCurrentPreviewSize, mCamcorderProfile);
        } else {
            mStatusDispatcherForModule.onPictureSizeChanged(mCurrentPictureSize, mCurrentPreviewSize);
        }
    }

    /**
     * Re-runs the size calculation for the current sub-mode and notifies the module.
     */
    private void handleVideoQualityChanged() {
        if (calculateCurPictureAndPreviewSize(mCameraModeTag.getSubMode(), false)) {
            notifyPictureSizeChanged();
        }
    }

    /**
     * 小圆点是否切换到4:3比例
     */
    private void handleCameraThumbChanged(String value) {
        if ("on".equalsIgnoreCase(value)) {
            ListPreference pref = (ListPreference)mSettingGroupsManager.getCameraPreference("pref_camera_picturesize_key");
            Size curSize = Size.parseSize(pref.getValue());
            double valueRatio = (double) curSize.getWidth() / (double) curSize.getHeight();
            //find 4:3 corresponding value
            int idx = pref.findIndexOfEntry("4:3");
            CharSequence ratio_4_3_value = pref.getEntryValueByIndex(idx);
            if (valueRatio != 4.0 / 3.0 && ratio_4_3_value != null) {
                setPreferenceValueToKey("pref_camera_picturesize_key", Size.parseSize(ratio_4_3_value.toString()).toString());
            }
        }
    }

    /**
     * isParamChanged is passed as ratioChanged, which decides whether fixPictureSizeRatio writes
     * the ratio with a plain set or a forced update.
     */
    @Override
    public void handlePictureChangedForParamChanged(boolean isParamChanged) {
        if (calculateCurPictureAndPreviewSize(getCurrentSubMode(), isParamChanged)) {
            notifyPictureSizeChanged();
        }
    }

    /**
     * The chosen size string, for example "4000x3000", is looked up in the size preference to find
     * its entry label, which becomes the ratio preference value. The preview and thumbnail sizes
     * are derived from the 1.333 aspect. The module is notified, the ratio is recorded for the
     * next launch unless this is a widget, and the size is written to disk at once.
     */
    private void handleCameraPictureSizeChanged(String currentValue) {

        IconListPreference sizePref = (IconListPreference)mSettingGroupsManager.getCameraPreference("pref_camera_picturesize_key");
        ListPreference ratioPref = (ListPreference)mSettingGroupsManager.getCameraPreference("pref_camera_picture_aspect_ratio_key");
        int index = sizePref.findIndexOfEntryValue(currentValue);
        String aspectRatioValue = sizePref.getEntryByIndex(index);
        ratioPref.setValue(aspectRatioValue);
        mCurrentPictureSize = Size.parseSize(currentValue);
        float pif = (float) mCurrentPictureSize.getWidth() / mCurrentPictureSize.getHeight();
        mCurrentPreviewSize = mSettingApplier.applyRuleToPhotoPreviewSize(mCameraModeTag.getSubMode(), pif);
        mCurrentThumbnailSize=SettingUtils.getOptimalJpegThumbnailSize(
                mSettingCharacteristics.getSupportThumbnailSize(),pif);
        notifyPictureSizeChanged();
        if (!isWidget) {
            mModeSizeRatioRecorder.append(0, aspectRatioValue);
        }
        LogUtil.d(TAG, "handleCameraPictureSizeChanged: "
                + "mCurrentPictureSize = " + mCurrentPictureSize
                + ", mCurrentPreviewSize = " + mCurrentPreviewSize
                + ", mCurrentThumbnailSize = " +mCurrentThumbnailSize );
        sizePref.cacheValueToDisk();
    }

    /**
     * Runs on the setting thread for M_CAMERA_MODE_CHANGED and directly from restore-defaults.
     * Super macro, the ASD result and video night are forced before the id decision. Video night
     * matters here because isModeSupportSAT reads it. The mode either triggers a full id switch or
     * is applied to the current camera's preview.
     */
    private void handleCameraModeTagChanged(String modeTag, boolean isForceChangeId, boolean isInitiative) {
        mSettingState.set(SETTING_STATE_MODE_SWITCH_START);
        CameraPerformanceTestFile.BeginTrace("setting.handleCameraModeTagChanged");
        LogUtil.d(TAG, "handleCameraModeTagChanged: start, mode = " + modeTag);
        mCameraModeTag.setSubMode(modeTag);
        int newModeValue = mCameraModeTag.getSubMode();
        if(ProductConfig.isSupportSuperMacro){
            if(newModeValue==ModeIndex.MACRO_ID) {
                updatePreferenceValueForced("pref_super_macro_key", "on");
            }else {
                updatePreferenceValueForced("pref_super_macro_key","off");
            }
        }
        updatePreferenceValueForced("pref_asd_select_result_key", AsdHelper.AsdSceneType.AUTO.getTypeName());
        updatePreferenceValueForced("pref_video_night_key","off");
        LogUtil.e(TAG, "forceChangeId = " + isForceChangeId + ", mCameraId = " + mCameraId);
        boolean isIdWillChange = isForceChangeId || checkIfIdWillChangeWhenModeChange(newModeValue, isInitiative);
        Log.i(TAG,"isIdWillChange: "+isIdWillChange);

        mSettingGroupsManager.onCameraModeTagChanged(mCameraModeTag);
        // In the id-change path the UI learns of the mode first. The target id comes from the
        // change type, or from the id preference when forced. The module is prepared, the id
        // preference is forced, and then the full id reload runs. That reload sets ID_SWITCH_END
        // before this method sets MODE_SWITCH_END, so mPreviousModeId still holds the old mode
        // while the id switch completes.
        if (isIdWillChange) {
            ModeChangeMessage msg = new ModeChangeMessage(mCameraModeTag);
            msg.setStreamConfigChanged(true);
            mStatusDispatcherForUi.onCameraModeTagChanged(msg);
            //获取id切换类型
            int idChangeType = getCameraIdChangeType(mPreviousModeId, newModeValue);
            LogUtil.d(TAG, "idChangType:" + idChangeType);
            //局部更新，把目的id也带到module中
            int nextCameraId = getNextCameraId(idChangeType);
            if (isForceChangeId) {
                nextCameraId = Integer.parseInt(getPreferenceValueFromKey("pref_camera_id_key"));
            }
            mStatusDispatcherForModule.beforeCameraChange(nextCameraId, newModeValue);
            updatePreferenceValueForced("pref_camera_id_key", String.valueOf(nextCameraId));
            mStatusDispatcherForModule.onCameraIdWillChange(nextCameraId, idChangeType, mCameraModeTag);
            handleCameraIdChangedForModeChanged(nextCameraId, idChangeType, isInitiative);
        } else {
            // Without an id change, the new rules are written into the preview builder and
            // mirrored to the UI, the sizes are recomputed, and both dispatchers get a mode
            // message carrying the sizes and, in video modes, the camcorder profile.
            mStatusDispatcherForModule.beforeCameraChange(getCameraId(), newModeValue);
            ParamsCommand configPreviewBuilder = new ParamsCommand() {
                @Override
                public void execute(Object... args) {
                    CaptureRequest.Builder builder = (CaptureRequest.Builder) args[0];
                    mSettingApplier.applyRuleToCaptureRequestBuilder(builder, 1);
                    mSettingApplier.applyCaptureRequestBuilderToUI(builder);
                }
            };
            // update preview will override the config for the preview builder
            mStatusDispatcherForModule.applyConfigToCaptureRequestSync(configPreviewBuilder, false);

            // the cameraId is not change and now only need to update the picture size
            boolean needNotify = calculateCurPictureAndPreviewSize(newModeValue, false);
            if (!needNotify) {
                // must need update the preview to use new configure.
                mStatusDispatcherForModule.updatePreview();
            }
            ModeChangeMessage msg = new ModeChangeMessage(mCameraModeTag);
            msg.setStreamConfigChanged(needNotify);
            if (needNotify) {
                msg.setPictureSize(mCurrentPictureSize);
                msg.setPreviewSize(mCurrentPreviewSize);
                if (msg.isVideoMode()) {
                    msg.setProfile(mCamcorderProfile);
                }
            }
            mStatusDispatcherForModule.onCameraModeTagChanged(msg);
            mStatusDispatcherForUi.onCameraModeTagChanged(msg);
        }
        mStatusDispatcherForUi.afterCameraChanged(mCameraId, mCameraModeTag, isIdWillChange);
        LogUtil.d(TAG, "handleCameraModeTagChanged: end");
        CameraPerformanceTestFile.endTrace("setting.handleCameraModeTagChanged");
        mSettingState.set(SETTING_STATE_MODE_SWITCH_END);
    }

    /**
     * Collects the preference inputs for the SAT decision: high picture size, SHDR, video night,
     * whether the quality and fps allow SAT, and super EIS. Utils.isModeSupportSAT combines them
     * with the mode. SHDR is read through getDataDepotValue, and its absence counts as off.
     */
    @Override
    public boolean isModeSupportSAT(int nextModeValue) {
        boolean highPictureSizeOn = "on".equals(getPreferenceValueFromKey("pref_camera_high_picture_size_key"));

        CameraPreference pref = getCameraPreference("pref_video_shdr_key");
        LogUtil.i(TAG, "isModeSupportSAT: "+pref);
        boolean videoShdrOn = pref != null && "on".equals(pref.getDataDepotValue());

        boolean videoNightOn = "on".equals(getPreferenceValueFromKey("pref_video_night_key"));

        boolean qualityFpsSupported = true;
        // Rules on quality and fps depend on the product. On 1080p30-only products quality "6" at
        // "30" is required. is4k60SupportSat leaves SAT allowed, as in isVideoSat. Elsewhere only
        // quality "8" at "60" blocks SAT.
        if (ProductConfig.isVideoSatOnly1080p30fpsSupport) {
            if (!"6".equals(getPreferenceValueFromKey("pref_video_quality_key"))
                    || !"30".equals(getPreferenceValueFromKey("pref_video_fps_key"))) {
                qualityFpsSupported = false;
            }
        } else if (ProductConfig.is4k60SupportSat) {
            // support 4k 60fps
        } else if ("8".equals(getPreferenceValueFromKey("pref_video_quality_key"))
                && "60".equals(getPreferenceValueFromKey("pref_video_fps_key"))) {
            qualityFpsSupported = false;
        }

        boolean superEisOn = "on".equals(getPreferenceValueFromKey("pref_video_super_eis_key"));

        boolean isSupport = Utils.isModeSupportSAT(
                highPictureSizeOn,
                videoShdrOn,
                videoNightOn,
                qualityFpsSupported,
                superEisOn,
                nextModeValue);
        LogUtil.i(TAG, "isModeSupportSAT: ret="+
                isSupport+
                ", 50mp="+highPictureSizeOn +
                ",shdr="+videoShdrOn +
                ", vn="+ videoNightOn +
                ", qf="+qualityFpsSupported +
                "speis"+ superEisOn+",mode="+nextModeValue);
        return isSupport;
    }


    @Override
    public boolean isHighPictureSizeOn(){
        return "on".equals(getPreferenceValueFromKey("pref_camera_high_picture_size_key"));
    }
    /**
     * The first matching branch decides. A video switch on a back camera uses isVideoSat, and a
     * product whose super EIS works only on the ultra-wide camera forces a change unless already
     * on it. The branches then cover a SAT camera, SAT-capable targets on the SAT's facing or when
     * returning from the front camera, panorama away from the first back camera, and the special
     * modes. Previous special modes come next, then the ultra-wide camera. Finally the mode lists
     * decide: for example, a front camera moving to a mode missing from the front list returns
     * true.
     */
    private boolean checkIfIdWillChangeWhenModeChange(int nextModeValue, boolean isInitiative) {
        boolean isIdWillChange = false;
        int curCameraId = mCameraId;
        boolean curIsFront = Utils.isFrontCamera(curCameraId);
        boolean curIsUw = Utils.isWideAngleCam(curCameraId);
        boolean curIsSat = Utils.isSatCamera(curCameraId);
        boolean nextModeSupportSAT = isModeSupportSAT(nextModeValue);
        if (nextModeValue == ModeIndex.VIDEO_ID && Utils.isBackCamera(curCameraId)) {
            // becasue of property setting video key is global, so we can set video night to get sat value
            nextModeSupportSAT = isVideoSat();
            LogUtil.i(TAG, "checkIfIdWillChangeWhenModeChange: nextModeSupportSAT=" +
                    nextModeSupportSAT + ", sat=" + curIsSat);
            if (isVideoSuperEisOn() && ProductConfig.isVideoSuperEisOnlyUwSupport
                    && !Utils.isWideAngleCam(curCameraId)) {
                return true;
            }
        }
        // isInitiative is true only for the restore-defaults path. Together with a front camera it
        // means the restored mode will leave the front camera.
        boolean restoreFromFront = isInitiative && curIsFront;
        LogUtil.d(TAG, "isRestoreFromFront: " + restoreFromFront);
        if (curIsSat) {
            isIdWillChange = !nextModeSupportSAT;
        } else if((restoreFromFront || Utils.isCameraSameFacingWithSat(curCameraId)) && nextModeSupportSAT) {
            isIdWillChange = true;
        } else if (CameraModeTag.isPanoramaMode(nextModeValue)) {
            isIdWillChange = !Utils.isFirstBackCamera(curCameraId);
        } else if (nextModeValue == ModeIndex.BOKEH_ID
                || nextModeValue == ModeIndex.TEST_ID
                || nextModeValue == ModeIndex.MACRO_ID || nextModeValue == ModeIndex.MTK_MONO_ID) {
            isIdWillChange = true;
        } else if ((mPreviousModeId == ModeIndex.PORTRAIT_ID && restoreFromFront) ||
                (mPreviousModeId == ModeIndex.VIDEO_ID && restoreFromFront) ||
                (mPreviousModeId == ModeIndex.TIMELAPSE_ID && restoreFromFront)
                || mPreviousModeId == ModeIndex.BOKEH_ID || mPreviousModeId == ModeIndex.MACRO_ID || mPreviousModeId == ModeIndex.MTK_MONO_ID) {
            isIdWillChange = true;
        } else if (curIsUw) {
            return true;
        } else {
            CameraModePreference modeList = (CameraModePreference) getCameraPreference("pref_camera_module_key");
            String tempModeTag = ModeIndex.getModeValue(nextModeValue);
            if (curIsFront) {
                isIdWillChange = !modeList.getFrontModes().contains(tempModeTag);
            } else {
                isIdWillChange = !modeList.getBackModes().contains(tempModeTag);
            }
        }
        return isIdWillChange;
    }

    /**
     * The first matching branch picks the type, and BACK_AND_FRONT is the default. Bokeh and test
     * on a non-front camera go to the dual camera, macro to super macro, mono to the ultra-wide
     * camera, and a SAT-capable mode on the SAT's facing to SAT. Example: on the ultra-wide
     * camera, moving to portrait from manual fails the zoom condition, so the type stays
     * BACK_AND_FRONT.
     */
    private int getCameraIdChangeType(int previousModeId, int nextModeId) {
        int type = CAMERA_ID_SWITCH_TYPE_BACK_AND_FRONT;
        int curCameraId = mCameraId;
        boolean curIsSat = Utils.isSatCamera(curCameraId);
        boolean nextModeSupportSAT = isModeSupportSAT(nextModeId);
        boolean isSuperEisOnlyUw = false;
        // As in checkIfIdWillChangeWhenModeChange, a video switch on a back camera takes its SAT
        // answer from the stored video settings. Super EIS on an ultra-wide-only product selects
        // the ultra-wide camera.
        if (nextModeId == ModeIndex.VIDEO_ID && Utils.isBackCamera(curCameraId)) {
            // becasue of property setting video key is global, so we can set video night to get sat value
            nextModeSupportSAT = isVideoSat();
            if (isVideoSuperEisOn() && ProductConfig.isVideoSuperEisOnlyUwSupport) {
                isSuperEisOnlyUw = true;
            }
        }
        LogUtil.i(TAG, "getCameraIdChangeType: sat=" + curIsSat + ", nextMode=" + nextModeId + ", nextModeSupportSAT:" + nextModeSupportSAT);
        boolean curIsFront = Utils.isFrontCamera(curCameraId);

        if (nextModeId == ModeIndex.BOKEH_ID || nextModeId == ModeIndex.TEST_ID) {
            if (!curIsFront) type = CAMERA_ID_SWITCH_TYPE_OTHER_TO_DUAL;
        } else if (nextModeId == ModeIndex.MACRO_ID) {
            //switch to super macro mode
            type = CAMERA_ID_SWITCH_TYPE_OTHER_TO_SUPER_MACRO;
        } else if (nextModeId == ModeIndex.MTK_MONO_ID) {
            type = CAMERA_ID_SWITCH_TYPE_OTHER_TO_UW_CAM;
        } else if (Utils.isCameraSameFacingWithSat(curCameraId) && nextModeSupportSAT) {
            //switch to sat mode
            type = CAMERA_ID_SWITCH_TYPE_OTHER_TO_SAT;
        } else if (isSuperEisOnlyUw) {
            type = CAMERA_ID_SWITCH_TYPE_OTHER_TO_UW_CAM;
        } else if (Utils.isBackLogicCamera(curCameraId)) {
            type = CAMERA_ID_SWITCH_TYPE_OTHER_TO_FIRST_BACK_CAM;
        } else if (Utils.isWideAngleCam(curCameraId)
                && (nextModeId != ModeIndex.PORTRAIT_ID || (previousModeId != ModeIndex.MANUAL_ID && previousModeId != ModeIndex.MACRO_ID))) {
            type = CAMERA_ID_SWITCH_TYPE_ZOOM;
        }

        LogUtil.d(TAG, "getCameraIdChangeType, previousMode = " + previousModeId
                + ", nextMode = " + nextModeId + ", idChangeType = " + type);
        return type;
    }

    /**
     * The old camera's values are flushed to disk before the depot switches to the new id.
     * Characteristics are then loaded before sizes and other preferences are filtered against
     * them. The module is notified before the UI, and ID_SWITCH_END comes last.
     */
    private void handleCameraIdChangedForModeChanged(int newCameraId, int idChangeType, boolean isInitiative) {
        CameraPerformanceTestFile.BeginTrace("setting.handleCameraIdChangedForModeChanged");
        LogUtil.d(TAG, "handleCameraIdChangedForModeChanged start id = " + newCameraId);
        mCameraId = newCameraId;
        mDataDepot.cachePrefValueToDisk();
        mDataDepot.setLocalId(newCameraId);
        mSettingGroupsManager.onCameraIdChanged(newCameraId);
        initParam();
        filterPictureSize();
        filterOtherLocalPreference();
        if (calculateCurPictureAndPreviewSize(mCameraModeTag.getSubMode(), false)) {
            notifyPictureSizeChanged();
        }
        // notify with new id
        mStatusDispatcherForModule.onCameraIdChanged(newCameraId, idChangeType);
        mStatusDispatcherForUi.onCameraIdChanged(newCameraId, idChangeType);
        LogUtil.d(TAG, "handleCameraIdChangedForModeChanged end.");
        mSettingState.set(SETTING_STATE_ID_SWITCH_END);
        CameraPerformanceTestFile.endTrace("setting.handleCameraIdChangedForModeChanged");
    }

    /**
     * The type is MAIN_AND_SUB within the same id group and BACK_AND_FRONT otherwise. When the
     * facing flips and the mode has no counterpart, the mode is redirected. The ratio is read
     * before the switch and forced back after the new camera's preferences load, so the user's
     * ratio survives it.
     */
    private void handleCameraIdChangedForDirectSwitch(String cameraIdValue) {
        CameraPerformanceTestFile.BeginTrace("setting.handleCameraIdChanged");
        LogUtil.d(TAG, "handleCameraIdChanged start id = " + cameraIdValue);
        int newCameraId = Integer.parseInt(cameraIdValue);
        boolean isSameIdGroupCameraId = Utils.isSameCameraIdGroupSwitch(mCameraId, newCameraId);
        int idChangeType = isSameIdGroupCameraId ? CAMERA_ID_SWITCH_TYPE_MAIN_AND_SUB : CAMERA_ID_SWITCH_TYPE_BACK_AND_FRONT;
        //direct switch id, need to check if need change mode to specialized mode; and handle id will change events
        int curModeValue = CameraModeTag.getSubModeByName(getPreferenceValueFromKey("pref_camera_module_key"));
        String defaultMode = checkCameraModeNeedToRedirect(curModeValue, newCameraId);
        int curModeValueNeedToRedirect = CameraModeTag.getSubModeByName(defaultMode);
        if (ProductConfig.isSupportSuperMacro) {
            if (curModeValue == ModeIndex.MACRO_ID
                    && curModeValueNeedToRedirect != ModeIndex.MACRO_ID) {
                updatePreferenceValueForced("pref_super_macro_key", "off");
            }
        }
        // If the redirect target is sub-mode 10, only the mode preference is written and the
        // method returns, without any of the id switch steps below.
        if (10 == curModeValueNeedToRedirect) {
            LogUtil.d(TAG, "handleCameraIdChanged, process break...., redirectTo VALUE_CAPTURE_MODE_DUAL_BOKEH, mPreviousModeId = " + mPreviousModeId);
            setPreferenceValueToKey("pref_camera_module_key", defaultMode);
            CameraPerformanceTestFile.endTrace("setting.handleCameraIdChanged");
            return;
        }
        // When switching in sub-mode 5, video night is forced off and the ASD result reset if the
        // target camera does not support it. The ultra-wide camera is checked first, then the
        // front camera, then the first back camera.
        if(5 == curModeValue){
            LogUtil.i(TAG,"handleCameraIdChangedForDirectSwitch: reset VIDEO KEYS");
            boolean needClose = false;
            if(!ProductConfig.isSupportNightVideoUW && Utils.isWideAngleCam(newCameraId)){
                needClose = true;
            }else if(!ProductConfig.isSupportNightVideoFront && Utils.isFrontCamera(newCameraId)){
                needClose = true;
            }else if(!ProductConfig.isSupportVideoNight && Utils.isFirstBackCamera(newCameraId)){
                needClose = true;
            }
            if(needClose){
                updatePreferenceValueForced("pref_video_night_key","off");
                updatePreferenceValueForced("pref_asd_select_result_key", AsdHelper.AsdSceneType.AUTO.getTypeName());
            }
        }
        // The mode is redirected only for a cross-group switch with a redirect target. The module
        // then prepares for the redirected mode and receives the new mode tag in
        // onCameraIdWillChange; otherwise it gets null.
        boolean needUpdateMode = !isSameIdGroupCameraId && (defaultMode != null);
        String aspectRatio = getPreferenceValueFromKey("pref_camera_picture_aspect_ratio_key");
        if(needUpdateMode){
            mStatusDispatcherForModule.beforeCameraChange(newCameraId,
                    CameraModeTag.getSubModeByName(defaultMode) );
        }else {
            mStatusDispatcherForModule.beforeCameraChange(newCameraId,
                    mCameraModeTag.getSubMode());
        }
        mCameraId = newCameraId;
        mDataDepot.cachePrefValueToDisk();
        mDataDepot.setLocalId(newCameraId);
        mSettingGroupsManager.onCameraIdChanged(newCameraId);
        if (needUpdateMode) {
            //update mode preference
            updatePreferenceValueForced("pref_camera_module_key", defaultMode);
            this.mCameraModeTag.setSubMode(defaultMode);
            mStatusDispatcherForModule.onCameraIdWillChange(newCameraId, idChangeType, mCameraModeTag);
        } else {
            mStatusDispatcherForModule.onCameraIdWillChange(newCameraId, idChangeType, null);
        }
        initParam();
        filterPictureSize();
        filterOtherLocalPreference();

        // notify with new id
        mStatusDispatcherForModule.onCameraIdChanged(newCameraId, idChangeType);
        mStatusDispatcherForUi.onCameraIdChanged(newCameraId, idChangeType);
        if (needUpdateMode) {
            // The UI learns of the redirected mode only after it has heard of the new id.
            redirectToNewModeOnCameraIdChanged(defaultMode);
        }
        //恢复比例
        if(aspectRatio != null){
            setPrefValueToKey("pref_camera_picture_aspect_ratio_key",aspectRatio,true);
        }
        if (calculateCurPictureAndPreviewSize(mCameraModeTag.getSubMode(), false)) {
            notifyPictureSizeChanged();
        }

        mStatusDispatcherForUi.afterCameraChanged(mCameraId, mCameraModeTag, true);
        LogUtil.d(TAG, "handleCameraIdChanged: end");
        mSettingState.set(SETTING_STATE_ID_SWITCH_END);
        CameraPerformanceTestFile.endTrace("setting.handleCameraIdChanged");
    }

    /**
     * Only the UI is told of the redirected mode here, because the module already received the new
     * mode tag in onCameraIdWillChange.
     */
    private void redirectToNewModeOnCameraIdChanged(String newMode) {
        LogUtil.d(TAG, "redirectToNewModeOnCameraIdChanged start, newMode = " + newMode);
        mSettingState.set(SETTING_STATE_MODE_SWITCH_START);
        mSettingGroupsManager.onCameraModeTagChanged(mCameraModeTag);
        ModeChangeMessage msg = new ModeChangeMessage(mCameraModeTag);
        msg.setStreamConfigChanged(true);
        // modulePart part not need cause id change will happen
        mStatusDispatcherForUi.onCameraModeTagChanged(msg);
        mSettingState.set(SETTING_STATE_MODE_SWITCH_END);
        LogUtil.d(TAG, "redirectToNewModeOnCameraIdChanged end.");
    }

    /**
     * Returns null unless the switch flips facing, with "front" meaning any non-back camera. The
     * mode is mapped by position between the back and front lists. For example, with back [a, b]
     * and front [a, d], b on the back maps to d on the front, while a maps to a and returns null
     * because no redirect is needed. A mode not found, or an empty counterpart, gives the mode at
     * index 0.
     */
    private String checkCameraModeNeedToRedirect(int curModeValue, int newCameraId) {
        String ret = null;
        String defaultMode = ModeIndex.getModeValue(0);
        String curModeTag = ModeIndex.getModeValue(curModeValue);
        CameraModePreference modeList
                = (CameraModePreference)getCameraPreference("pref_camera_module_key");
        List<String> backModes = modeList.getBackModes();
        List<String> frontModes = modeList.getFrontModes();
        int index = 0;
        boolean isCurIdFront = !Utils.isBackCamera(mCameraId);
        boolean isNewCameraIdFront = !Utils.isBackCamera(newCameraId);
        if (isCurIdFront ^ isNewCameraIdFront) {
            if (!isCurIdFront) {
                index = -1;
                for(int i=0; i<backModes.size(); i++){
                    if(curModeTag.equals(backModes.get(i))){
                        index = i;
                        break;
                    }
                }
                if(index > -1) {
                    ret = frontModes.get(index);
                }
            } else {
                index = -1;
                for(int i=0; i<frontModes.size(); i++){
                    if(curModeTag.equals(frontModes.get(i))){
                        index = i;
                        break;
                    }
                }
                if(index > -1) {
                    ret = backModes.get(index);
                }
            }
            if (ret !=null && !"".equals(ret)) {
                if(curModeTag.equals(ret)) {
                    ret = null;
                }
            } else {
                ret = defaultMode;
            }
        }
        return ret;
    }

    /**
     * Keeps photo features that cannot be combined mutually exclusive. RAW on resets the ratio to
     * its default, and a ratio other than "4:3" turns RAW off. Forced HDR turns motion photo off,
     * and motion photo on moves forced HDR to "on" and turns high picture size off. A flash value
     * other than "off" or "led" moves an ASD night result to auto. A positive white balance
     * temperature forces the WB mode "off", and zero or less restores "auto", so the value must
     * parse as an integer.
     */
    @Override
    public void checkPhotoRestriction(String key, String value) {
        switch (key) {
            case "pref_pro_raw_key": {
                if ("on".equals(value)) {
                    CameraPreference aspectRatio = getCameraPreference("pref_camera_picture_aspect_ratio_key");
                    if (!TextUtils.equals(aspectRatio.getDefaultValue(), aspectRatio.getValue())) {
                        this.setPrefValueToKey("pref_camera_picture_aspect_ratio_key", aspectRatio.getDefaultValue(), false);
                    }
                }
                break;
            }
            case "pref_camera_picture_aspect_ratio_key": {
                if (!TextUtils.equals(value, "4:3")) {
                    CameraPreference proRaw = getCameraPreference("pref_pro_raw_key");
                    if ("on".equals(proRaw.getValue())) {
                        proRaw.setValue("off");
                    }
                }
                break;
            }
            case "pref_hdr_d_key": {
                if ("force".equals(value)) {
                    CameraPreference motionPreference = getCameraPreference("pref_live_photo_key");
                    boolean motionPhotoOn = motionPreference != null
                            && "on".equals(motionPreference.getDataDepotValue());
                    if (motionPhotoOn) {
                        LogUtil.d(TAG, "checkRestriction case KEY_HDR, hdrValue:" + value
                                + ", motionPhoto:" + motionPhotoOn);
                        motionPreference.setValue("off");
                    }
                }
                break;
            }
            case "pref_live_photo_key": {
                LogUtil.d(TAG, "checkRestriction case KEY_MOTION_PHOTO, value = " + value);
                if (TextUtils.equals("on", value)) {
                    CameraPreference normalHdr = getCameraPreference("pref_hdr_d_key");
                    if (normalHdr != null && "force".equals(normalHdr.getValue())) {
                        normalHdr.setValue("on");
                    }
                    CameraPreference fullSizeAAIPref = getCameraPreference("pref_camera_high_picture_size_key");
                    if (fullSizeAAIPref != null && "on".equals(fullSizeAAIPref.getValue())){
                        fullSizeAAIPref.setValue("off");
                    }
                }
                break;
            }
            case "pref_camera_flashmode_key": {
                if (!TextUtils.equals("off", value) &&
                        !TextUtils.equals("led", value)) {
                    CameraPreference asdPreference = getCameraPreference("pref_asd_select_result_key");
                    if (TextUtils.equals(asdPreference.getValue(), AsdHelper.AsdSceneType.NIGHT.getTypeName())) {
                        asdPreference.setValue(AsdHelper.AsdSceneType.AUTO.getTypeName());
                    }
                }
                break;
            }
            case "pref_camera_wb_temp_key": {
                // wb > 0 && wb mode auto，需要切换到off; wb <= 0 && off切换到auto
                int wb = Integer.parseInt(value);
                if (wb > 0 && !"off".equals(getPreferenceValueFromKey("pref_camera_wb_mode_key"))) {
                    setPreferenceValueToKey("pref_camera_wb_mode_key", "off");
                } else if (wb <= 0 && "off".equals(getPreferenceValueFromKey("pref_camera_wb_mode_key"))) {
                    setPreferenceValueToKey("pref_camera_wb_mode_key", "auto");
                }
                break;
            }
            // High picture size on disables the ratio preference, resets the ASD result and turns
            // motion photo off. Turning it off re-enables the ratio, except in panorama, which
            // keeps the ratio disabled.
            case "pref_camera_high_picture_size_key": {
                ListPreference fullSizeAAIPref = (ListPreference) getCameraPreference("pref_camera_picture_aspect_ratio_key");
                ListPreference motionPhotoPref = (ListPreference) getCameraPreference("pref_live_photo_key");
                if(fullSizeAAIPref!=null){
                    if("on".equals(value)){
                        fullSizeAAIPref.setEnabled(false);
                        CameraPreference asdPref = getCameraPreference("pref_asd_select_result_key");
                        asdPref.resetValue();
                    }else if(!CameraModeTag.isPanoramaMode(mCameraModeTag.getSubMode())){//全景模式不恢复
                        fullSizeAAIPref.setEnabled(true);
                    }
                }
                if (null != motionPhotoPref) {
                    if ("on".equals(value)) {
                        if ("on".equals(motionPhotoPref.getValue())) {
                            motionPhotoPref.setValue("off");
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Does nothing when already on the first back camera. Otherwise it repeats the id switch steps
     * on the caller's thread without notifying the dispatchers, and writes the id preference last,
     * after the preferences are reloaded for the new id.
     */
    @Override
    public void resetCameraIdInNormalResume() {
        if (mCameraId != Utils.getFirstBackCameraId()) {
            LogUtil.d(TAG, "resetCameraIdInNormalResume");
            mCameraId = Utils.getFirstBackCameraId();
            mDataDepot.cachePrefValueToDisk();
            mDataDepot.setLocalId(mCameraId);
            mSettingGroupsManager.onCameraIdChanged(mCameraId);
            initLaunchSize(false);
            filterOtherLocalPreference();
            setPreferenceValueToKey("pref_camera_id_key", String.valueOf(mCameraId));
        }
    }

    @Override
    public void setSfeStatus(int sfeStatus) {
        mSfeStatus = sfeStatus;
    }

    @Override
    public int getSfeStatus() {
        return mSfeStatus;
    }

    @Override
    public void setMacroSfeStatus(int macroSfeStatus) {
        mMacroSfeStatus = macroSfeStatus;
    }

    @Override
    public int getMacroSfeStatus() {
        return mMacroSfeStatus;
    }

    @Override
    public LaunchTag getLaunchTag() {
        return mLaunchIntentParser.getLaunchTag();
    }

    @Override
    public boolean isSecureCamera() {
        return mLaunchIntentParser.isSecureCamera();
    }

    @Override
    public CameraModeTag getCurrentModeTag() {
        return mCameraModeTag;
    }

    /**
     * A missing FLASH_INFO_AVAILABLE counts as no flash. The applier is also asked whether the
     * current mode allows flash, and a missing applier or mode tag answers false.
     */
    @Override
    public boolean isSupportFlashOnCurMode() {
        Boolean available = getCameraCharacteristics().get(
                CameraCharacteristics.FLASH_INFO_AVAILABLE);
        boolean isFlashSupported = available == null ? false : available;
        return isFlashSupported && (mSettingApplier != null)
                && (mCameraModeTag != null)
                && mSettingApplier.isSupportFlash(mCameraModeTag.getSubMode());
    }

    /**
     * Before the first preview update after a camera open, face detection is answered from feature
     * support for the mode. Otherwise a key counts as on when its value is "on" and the applier's
     * override map does not hold "disable-value" for it.
     */
    @Override
    public boolean isOnSettingOption(String key) {
        if(mIsFirstUpdatePreviewOnCameraOpened && "pref_face_detect_key".equals(key)) {
            return mSettingApplier.isSupportFeature(20,
                    mCameraModeTag.getSubMode());
        }else {
            return "on".equalsIgnoreCase(getPreferenceValueFromKey(key)) && !"disable-value"
                    .equals(mSettingApplier.getOverrideHashMap().get(key));
        }
    }

    @Override
    public int getCameraId() {
        return mCameraId;
    }

    /**
     * Reads the widget's own global SharedPreferences. When none is stored, it falls back to the
     * configured default: the SAT id on SAT products, else "0".
     */
    public String getCameraIdForWidgetId(String widgetId){
        String defaultCameraIdValue = FeatureConfig.getFinalConfigString("pref_camera_id_key",
                ProductConfig.isSupportSAT ? String.valueOf(CameraDeviceInfoManager.getInstance().getSatCameraId()) : "0");
        return mDataDepot.getGlobalSp(widgetId).getString("pref_camera_id_key", defaultCameraIdValue);
    }
    /**
     * Same lookup for the widget's mode, with "normal" as the fallback default.
     */
    public String getCameraModeForWidgetId(String widgetId){
        String defaultCameraModeValue = FeatureConfig.getFinalConfigString("pref_camera_module_key", "normal");
        return mDataDepot.getGlobalSp(widgetId).getString("pref_camera_module_key", defaultCameraModeValue);
    }
    /**
     * Reads the stored global value, keyed by the first back camera, rather than the loaded
     * preference, so the answer does not depend on which camera is open. The in-memory map wins
     * over SharedPreferences.
     */
    private boolean isVideoSuperEisOn() {
        SharedPreferences globalSp = mDataDepot.getGlobalSp(Utils.getFirstBackCameraId());
        String globalValue = getValueFromMapAndPref(mDataDepot.getGlobalMap(), globalSp,
                "pref_video_super_eis_key", "off");
        return "on".equals(globalValue);
    }

    /**
     * Decides video SAT support from stored values, so it gives the same answer from any camera.
     * Quality and fps come from the first back camera's local store, with "6" and "30" as
     * defaults, and SHDR, night and super EIS come from the global store. The quality and fps
     * rules match isModeSupportSAT, high picture size is passed as false and the mode as sub-mode
     * 5.
     */
    private boolean isVideoSat() {
        ConcurrentHashMap<String, String> map0 = (ConcurrentHashMap) mDataDepot.getLocalMaps()
                .get(String.valueOf(Utils.getFirstBackCameraId()));
        SharedPreferences sp0 = mDataDepot.getLocalSp(Utils.getFirstBackCameraId());
        ConcurrentHashMap<String, String> globalMap = mDataDepot.getGlobalMap();
        SharedPreferences globalSp = mDataDepot.getGlobalSp(Utils.getFirstBackCameraId());

        boolean videoShdr = "on".equals(getValueFromMapAndPref(globalMap, globalSp,
                "pref_video_shdr_key", "off"));
        boolean videoNight = "on".equals(getValueFromMapAndPref(globalMap, globalSp,
                "pref_video_night_key", "off"));
        boolean superEis = "on".equals(getValueFromMapAndPref(globalMap, globalSp,
                "pref_video_super_eis_key", "off"));
        String videoQuality = getValueFromMapAndPref(map0, sp0,
                "pref_video_quality_key", "6");
        String videoFps = getValueFromMapAndPref(map0, sp0,
                "pref_video_fps_key", "30");

        boolean videoSat = true;
        if (ProductConfig.isVideoSatOnly1080p30fpsSupport) {
            if (!"6".equals(videoQuality) || !"30".equals(videoFps)) {
                videoSat = false;
            }
        } else if (ProductConfig.is4k60SupportSat){
            // support 4k 60fps
        } else {
            if ("8".equals(videoQuality) && "60".equals(videoFps)) {
                videoSat = false;
            }
        }
        LogUtil.i(TAG, "isVideoSat videoShdr:" + videoShdr + ", videoNight:"
                + videoNight + ",quality=" + videoQuality+ ",Fps:" + videoFps + ", videoSuperEis:" + superEis);

        return Utils.isModeSupportSAT(false, videoShdr,
                videoNight, videoSat, superEis,
                5);
    }

    /**
     * A value in the in-memory map wins. A missing map or a missing key falls back to
     * SharedPreferences with the given default.
     */
    private static String getValueFromMapAndPref(ConcurrentHashMap<String, String> map,
                                                 SharedPreferences sp, String key, String defaultValue){
        String value = null;
        if (map != null) {
            value = map.get(key);
            LogUtil.i(TAG, "getValueFromMapAndPref key:" + key + ",map value:" + value);
        }
        if (value == null) {
            //读缓存
            value = sp.getString(key, defaultValue);
            LogUtil.i(TAG, "getValueFromMapAndPref key:" + key + ",sp value:" + value);
        }
        return value;
    }

    /**
     * BACK_AND_FRONT from a front camera picks the back target by mode: bokeh goes to the first
     * back logic camera, video to SAT or the first back camera (or the ultra-wide camera for
     * ultra-wide-only super EIS), a SAT-capable mode to SAT, anything else to the first back
     * camera. From a back camera it goes to the first front camera. MAIN_AND_SUB takes the next
     * entry of the id list for the current facing. Unknown types return the current id.
     */
    @Override
    public int getNextCameraId(int idChangeType) {
        if (idChangeType == CAMERA_ID_SWITCH_TYPE_BACK_AND_FRONT) {
            if (Utils.isFrontCamera(mCameraId)) {
                int mode = mCameraModeTag.getSubMode();
                if (mode == ModeIndex.BOKEH_ID) {
                    return CameraDeviceInfoManager.getInstance().getFirstBackLogicCameraId();
                } else if (mode == ModeIndex.VIDEO_ID){
                    int cameraId = isVideoSat() ? Utils.getSatCameraId() : Utils.getFirstBackCameraId();
                    if (isVideoSuperEisOn() && ProductConfig.isVideoSuperEisOnlyUwSupport) {
                        cameraId = Utils.getWideAngleCameraId();
                    }
                    return cameraId;
                }
                if(isModeSupportSAT(mode)){
                    return Utils.getSatCameraId();
                }
                return Utils.getFirstBackCameraId();
            }
            return Utils.getFirstFrontCameraId();

        } else if(idChangeType == CAMERA_ID_SWITCH_TYPE_MAIN_AND_SUB) {
            if (Utils.isFrontCamera(mCameraId)) {
                List<String> cameraList = CameraDeviceInfoManager.getInstance().getFrontCameraList();
                String nextCameraId = SettingUtils.getNextElement(cameraList, String.valueOf(mCameraId));
                LogUtil.d(TAG, "get next front camera id, frontCameraIds = " + cameraList
                        + ", curCameraId = " + mCameraId
                        + ", next camera id = " + nextCameraId);
                return Integer.parseInt(nextCameraId);
            } else {
                List<String> cameraList = CameraDeviceInfoManager.getInstance().getBackCameraList();
                String nextCameraId = SettingUtils.getNextElement(cameraList, String.valueOf(mCameraId), new String[] {null});
                LogUtil.d(TAG, "get next back camera id, backCameraIds = " + cameraList
                        + ", curCameraId = " + mCameraId
                        + ", next camera id = " + nextCameraId
                        + ", skipId = null");
                return Integer.parseInt(nextCameraId);
            }
        } else if(idChangeType == CAMERA_ID_SWITCH_TYPE_OTHER_TO_DUAL) {
            return CameraDeviceInfoManager.getInstance().getFirstBackLogicCameraId();
        } else if(idChangeType == CAMERA_ID_SWITCH_TYPE_OTHER_TO_UW_CAM) {
            return CameraDeviceInfoManager.getInstance().getWideAngleCameraId();
        } else if(idChangeType == CAMERA_ID_SWITCH_TYPE_OTHER_TO_FIRST_BACK_CAM) {
            return CameraDeviceInfoManager.getInstance().getFirstBackCameraId();
        } else if(idChangeType == CAMERA_ID_SWITCH_TYPE_OTHER_TO_SUPER_MACRO) {
            return Utils.getSuperMacroCameraId();
        } else if(idChangeType == CAMERA_ID_SWITCH_TYPE_OTHER_TO_SAT) {
            return Utils.getSatCameraId();
        } else if (idChangeType == CAMERA_ID_SWITCH_TYPE_ZOOM) {
            LogUtil.i(TAG, "getNextCameraId: "+mCameraId);
            if (Utils.getFirstBackCameraId() == mCameraId) {
               return Utils.getWideAngleCameraId();
            } else {
                return Utils.getFirstBackCameraId();
            }
        }
        return mCameraId;

    }

    @Override
    public int getCurrentSubMode() {
        // Calls initialize lazily, so this works before the explicit initialize call.
        if (mCameraModeTag ==  null) initialize();
        return mCameraModeTag.getSubMode();
    }

    @Override
    public int getMaxVideoDurationInMs() {
        return mLaunchIntentParser.getMaxVideoDurationInMs();
    }

    @Override
    public int getDisplayOrientation() {
        return mDisplayOrientation;
    }

    /**
     * Combines the display and sensor orientations into a result from 0 to 359. Sensor 90 with
     * display 90 gives (90+90+360)%360 = 180. Sensor 270 with display 90 adds 540 instead:
     * (90+270+540)%360 = 180. Sensor 270 with display 0 gives (0+270+360)%360 = 270.
     */
    @Override
    public int getCaptureOrientation() {
        int sensorOrientation = mSettingCharacteristics
                .get(CameraCharacteristics.SENSOR_ORIENTATION);
        int temp = 360;
        if (sensorOrientation == 270 && mDisplayOrientation % 180 != 0) {
            temp = 540;
        }
        return (mDisplayOrientation + sensorOrientation + temp) % 360;
    }

    @Override
    public int getSensorOrientation() {
        return mSettingCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
    }

    /**
     * The filter and color mode values must parse as integers. The fallback defaults in
     * getPreferenceValueFromKey are "0" and "-1".
     */
    @Override
    public int getFilterId() {
        return  Integer.parseInt(getPreferenceValueFromKey("pref_filter_key"));
    }

    @Override
    public int getColorModeId() {
        return Integer.parseInt(getPreferenceValueFromKey("pref_color_mode_key"));
    }

    /**
     * Computed on first use. If the activity service is unavailable the value stays -1 and is
     * retried on the next call.
     */
    @Override
    public int getDeviceTotalMemoryMB() {
        if(-1 == mDeviceTotalMemoryMB) {
            mDeviceTotalMemoryMB = calculateDeviceTotalMemory();
        }
        return mDeviceTotalMemoryMB;
    }

    @Override
    public long getVideoSizeLimit() {
        return mLaunchIntentParser.getVideoSizeLimit();
    }

    @Override
    public Range<Integer> getVideoAeTargetFpsRange(int fps) {
        return mSettingCharacteristics.getVideoAeTargetFpsRange(fps);
    }

    @Override
    public CameraManager getCameraManager() {
        return mSettingCharacteristics.getCameraManager();
    }

    @Override
    public void updateValidatedStorageDirList(String[] dirList) {
        LogUtil.d(TAG, "[updateValidatedStorageDirList], dirs = " + Arrays.toString(dirList));
        // Storage filtering runs on the setting thread, and the UI is told only if the filter
        // reports a change.
        if (mSettingHandler != null) {
            mSettingHandler.sendMessage(mSettingHandler.obtainMessage(
                    M_FILTER_STORAGE_PREFERENCE, dirList));
        }
    }

    /**
     * Sets keys that belong to session creation. The SPRD bokeh mode is skipped entirely. ZSL is
     * switched off when the applier says the mode lacks it. MTK gets the quick preview except in
     * slow motion. Video modes re-apply their video keys. Ultra HDR is applied only when both
     * remote switches are 1 on a back camera in photo mode.
     */
    @Override
    public void configSessionKeys(CaptureRequest.Builder builder) {
        if (builder == null)
            return;
        if (ProductConfig.isSPRD && (mCameraModeTag.getSubMode() == ModeIndex.BOKEH_ID)) {
            return;
        }
        if (ProductConfig.isSupportZSL) {
            String zslValue = getPreferenceValueFromKey("pref_camera_zsd_key");
            if (!mSettingApplier.isSupportZsl(mCameraModeTag.getSubMode())) {
                zslValue = "off";
            }
            LogUtil.d(TAG, "[initSessionRequestBuilder], ROW_SETTING_ZSD = " + zslValue);
            configZslCaptureRequest(builder,
                    1,
                    "on".equals(zslValue));
        }
        if(ProductConfig.isMTK) {
            if (mCameraModeTag.getSubMode() != ModeIndex.SLOW_MOTION_ID) {
                mSettingCharacteristics.configQuickPreview(builder);
            }
        }
        updateImageEffectMode(builder, mCameraModeTag.getSubMode());
        if (mCameraModeTag.isVideoMode()) {
            mSettingApplier.applyRuleToCaptureRequestBuilder(builder, 1,
                    "pref_video_quality_key", "pref_video_shdr_key", "pref_video_hdr_plus_key",
                    "pref_video_night_key", "pref_video_stabilization_key", "pref_video_super_eis_key",
                    "pref_video_fps_key");
        }
        if (ProductConfig.isSupportBlackWhiteFilter) {
            mSettingApplier.applyRuleToCaptureRequestBuilder(builder, 1,
                    "pref_camera_black_white_key");
        }
        //auto hdr
        if (NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1
                && NTCameraConfigCenter.ULTRA_HDR_SWITCH == 1
                && Utils.isBackCamera(mCameraId)
                && mCameraModeTag.getSubMode() == ModeIndex.PHOTO_ID) {
            mSettingApplier.applyRuleToCaptureRequestBuilder(builder, 1,
                    "pref_ultra_hdr");
        }
    }

    /**
     * Video modes apply the rules with request mode 3 and other modes with 1. On SPRD, every mode
     * except beauty gets the skin whitening parameters zeroed, nine ints in all.
     */
    @Override
    public void configPreviewRequestKeys(CaptureRequest.Builder builder) {
        if (builder == null)
            return;
        if (ProductConfig.isSPRD && (mCameraModeTag.getSubMode() == ModeIndex.BOKEH_ID)) {
            return;
        }
        applyPrefValueToCaptureRequestBuilder(builder, mCameraModeTag.isVideoMode()
                ? 3 : 1);
        if (ProductConfig.isSPRD) {
            if (mCameraModeTag.getSubMode() != ModeIndex.BEAUTY_ID) {
                int[] initSkinWhiteParam = {0, 0, 0, 0, 0, 0, 0, 0, 0};
                SprdSettingKeys.getInstance().setCaptureRequestKeyInts(builder, SprdSettingKeys.CONTROL_SKIN_WHITEN_MODE, initSkinWhiteParam);
            }
        }
    }

    /**
     * Applies the general rules first. In video mode on a SAT camera, the auto macro vendor key is
     * set, and a device without that key only logs. In photo mode the mode's AE fps range is set,
     * except for third-party launches. SettingApplier.configCaptureRequest runs last.
     */
    @Override
    public void applyPrefValueToCaptureRequestBuilder(CaptureRequest.Builder builder, int requestMode) {
        if (builder == null)
            return;
        mSettingApplier.applyRuleToCaptureRequestBuilder(builder, requestMode);

        if (mCameraModeTag.isVideoMode()) {
            if (Utils.isSatCamera(mCameraId)) {
                boolean isEnable = "on".equals(getPreferenceValueFromKey("pref_auto_macro_select_key"));
                try {
                    builder.set(SettingCharacteristics.NT_AUTO_MACRO_ENABLE,
                            isEnable ? (byte) 1 : (byte) 0);
                } catch (IllegalArgumentException e) {
                    LogUtil.e(TAG, "applyPrefValueToCaptureRequestBuilder: NT_AUTO_MACRO_ENABLE not found");
                }
            }
        } else {
            int curMode = getCurrentSubMode();
            Range fpsRange = mSettingCharacteristics.getAeTargetFpsRange(curMode, mCameraId);
            if (fpsRange != null && !isThirdParty()) {
                builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
            }
        }
        if(ProductConfig.isMTK) {
            if (mCameraModeTag.getSubMode() != ModeIndex.SLOW_MOTION_ID) {
                mSettingCharacteristics.configQuickPreview(builder);
            }
        }
        updateImageEffectMode(builder, mCameraModeTag.getSubMode());
        mSettingApplier.configCaptureRequest(builder, requestMode);
    }

    /**
     * The effect mode starts at -1. In video, only VIDEO_ID sets 1, and only on the first back
     * camera or the front camera with stabilization supported for it. In photo, bokeh sets 2,
     * night sets 0 only when night shot is a plugin feature, and any other non-panorama mode sets
     * 0, so panorama keeps -1.
     */
    private void updateImageEffectMode(CaptureRequest.Builder builder, int mode) {
        int effectMode = -1;
        if (CameraModeTag.isVideoMode(mode)) {
            if (mode == ModeIndex.VIDEO_ID
                    && (Utils.isFirstBackCamera(mCameraId) && ProductConfig.isSupportVideoStabilization
                    || Utils.isFrontCamera(mCameraId) && ProductConfig.isSupportVideoStabilizationFront)) {
                effectMode = 1;
            }
        } else {
                if (mode == ModeIndex.BOKEH_ID) {
                    effectMode = 2;
                } else if (mode == ModeIndex.NIGHT_ID) {
                    if ("FEATURE_PLUGIN".equals(
                             FeatureConfig.getFinalConfigString("FEATURE_MEDIA_CAMERA_NIGHTSHOT_SUPPORTED"))) {
                        effectMode = 0;
                    }
                } else if (!CameraModeTag.isPanoramaMode(mode)) {
                    effectMode = 0;
             }
        }
        mSettingCharacteristics.configImageEffectMode(builder, effectMode);
        LogUtil.d(TAG, "[updateImageEffectMode], effectMode = " + effectMode);
    }

    /**
     * CONTROL_ENABLE_ZSL is written only when rule is 2; configSessionKeys passes 1. On MTK, a
     * camera that supports ZSL also gets the vendor ZSL mode key, and a failure to set it is
     * logged.
     */
    @Override
    public void configZslCaptureRequest(CaptureRequest.Builder builder, int rule, boolean isOpen) {
        if (ProductConfig.isMTK) {
            if (mSettingCharacteristics.isZslSupport()) {
                if (rule == 2) {
                    builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, isOpen);
                }
                try {
                    builder.set(mSettingCharacteristics.getKeyZslMode(),
                            SettingCharacteristics.ZSL_MODE);
                } catch (Exception e) {
                    LogUtil.e(TAG, "exception info: " + e.getMessage());
                }
            }
        } else {
            if (rule == 2) {
                builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, isOpen);
            }

        }
    }

    public boolean isFilterEffectOnNormalMode() {
        return mIsFilterEffectOnNormalMode;
    }

    @Override
    public boolean isThirdParty() {
        return ((mEntryWay == ENTRY_CAPTURE) || (mEntryWay == ENTRY_RECORD));
    }

    @Override
    public boolean isShortcutLaunched() {
        return mEntryWay == ENTRY_SHORTCUT;
    }

    @Override
    public boolean isScreenFlashActive(){
        // Screen flash is active when its preference is "on", or when it is "auto" and the last
        // brightness result was low light.
        String flash = getPreferenceValueFromKey("pref_camera_screenflash_key");
        return "on".equals(flash) || ("auto".equals(flash)
                && mLowLight);
    }

    @Override
    public boolean isSettingStatusReachableForUi() {
        return !mIsSettingStateUnReachable;
    }
    @Override
    public boolean isQuickCapture() {
        return mLaunchIntentParser.isQuickCapture();
    }
    @Override
    public boolean isLongPressContinuousShot() {
        return "continuous_shot".equals(
                getPreferenceValueFromKey("pref_long_press_shutter_button_key"));
    }

    @Override
    public CameraCharacteristics getCameraCharacteristics() {
        return mSettingCharacteristics.getCameraCharacteristics();
    }

    @Override
    public CameraCharacteristics getCameraCharacteristics(int id) {
        return mSettingCharacteristics.getCameraCharacteristics(id);
    }

    /**
     * On screen-flash products the brightness result is only stored, for isScreenFlashActive.
     * Otherwise it matters only when flash is "auto", and then goes through
     * handleFlashStateChanged with code 202.
     */
    @Override
    public void onBrightValueChanged(boolean lowLight) {
        if (ProductConfig.isSupportScreenFlash) {
            mLowLight = lowLight;
            return;
        }
        String flashMode = getPreferenceValueFromKey("pref_camera_flashmode_key");
        if ("auto".equals(flashMode)) {
            handleFlashStateChanged(202,lowLight);
        }
    }

    /**
     * Despite its name, oldStatus selects the event: 201 is the HDR detection result, 202 the
     * brightness result and 203 the sticker state. 201 and 202 store the flag and re-apply the
     * flash-related keys, and 202 also recomputes the flash overrides. 203 disables flash and
     * overrides it to "off" while a sticker is on; a null override clears it.
     */
    @Override
    public void handleFlashStateChanged(int oldStatus,boolean newStatus) {
        ListPreference flashPref = (ListPreference)getCameraPreference("pref_camera_flashmode_key");
        switch (oldStatus) {
            case 201 :
                // hdr detection result
                mIsDetectedHdr = newStatus;
                LogUtil.d(TAG, "hdr status changes, flash status is refreshed, mIsDetectedHdr = " + mIsDetectedHdr);
                updatePreview("pref_hdr_d_key", "pref_camera_flashmode_key");
                break;
            case 202 :
                // brightness result
                mLowLight = newStatus;
                LogUtil.d(TAG, "bright value changes, flash status is refreshed, mLowLight = " + mLowLight);
                updatePreview("pref_camera_flashmode_key");
                mSettingApplier.applyOverrideValues(flashPref);
                break;
            case 203 :
                // sticker state
                LogUtil.d(TAG, "sticker value changes, flash status is refreshed");
                flashPref.setEnabled(!newStatus);
                flashPref.setOverrideValue(newStatus ? "off" : null);
                // The command reads the flash value when the module runs it, so it sees the
                // override set just above.
                mStatusDispatcherForModule.applyConfigToCaptureRequestSync(new ParamsCommand() {
                    @Override
                    public void execute(Object... args) {
                        CaptureRequest.Builder builder = (CaptureRequest.Builder)args[0];
                        String flashModeValue = flashPref.getValue();
                        updateFlashMode(flashModeValue, builder);
                    }
                }, true);
                break;
        }
    }

    /**
     * if topCameraView has face box
     * @return
     */
    boolean isStickerMode() {
        // Only Face++ beauty products have a sticker mode: beauty mode with a sticker value other
        // than "0".
        if (ProductConfig.isSupportFacePlusPlusFB()) {
            int curModeValue = mCameraModeTag.getSubMode();
            return curModeValue == ModeIndex.BEAUTY_ID
                    && !"0".equals(getPreferenceValueFromKey("pref_sticker_key"));
        }
        return false;
    }

    /**
     * On burst start, values are saved before they are switched off. On MTK and QCOM, a true
     * newStatus saves ZSD and turns it off (MTK with ZSL only); a false one saves and turns off
     * flash "auto" or "on", and screen flash on the front camera. SPRD saves and turns off flash
     * unconditionally, and also saves screen flash. The stop event writes every saved value back
     * and drops the map.
     */
    @Override
    public void onContinuousShotStatusChanged(int oldStatus, boolean newStatus) {
        switch (oldStatus) {
            case TYPE_CONTINUOUS_SHOT_START:
                // continuous shot started
                mSettingApplier.setIsContinuousShot(true);
                if (mRestoreMap == null) {
                    mRestoreMap = new HashMap<String, String>();
                }
                if (ProductConfig.isMTK || ProductConfig.isQCOM) {
                    if (newStatus) {
                        if (ProductConfig.isSupportZSL && ProductConfig.isMTK) {
                            mRestoreMap.put("pref_camera_zsd_key", getPreferenceValueFromKey("pref_camera_zsd_key"));
                            setPreferenceValueToKey("pref_camera_zsd_key", "off");
                        }
                    } else {
                        String flash = getPreferenceValueFromKey("pref_camera_flashmode_key");
                        if ("auto".equals(flash) || "on".equals(flash)) {
                            mRestoreMap.put("pref_camera_flashmode_key", getPreferenceValueFromKey("pref_camera_flashmode_key"));
                            setPreferenceValueToKey("pref_camera_flashmode_key", "off");
                        }
                        if (ProductConfig.isSupportScreenFlash && Utils.isFrontCamera(mCameraId)) {
                            String screenFlash = getPreferenceValueFromKey("pref_camera_screenflash_key");
                            if ("auto".equals(screenFlash) || "on".equals(screenFlash)) {
                                mRestoreMap.put("pref_camera_screenflash_key", screenFlash);
                                setPreferenceValueToKey("pref_camera_screenflash_key", "off");
                            }
                        }
                    }
                } else if (ProductConfig.isSPRD) {
                    mRestoreMap.put("pref_camera_flashmode_key", getPreferenceValueFromKey("pref_camera_flashmode_key"));
                    setPreferenceValueToKey("pref_camera_flashmode_key", "off");
                    if (ProductConfig.isSupportScreenFlash)
                        mRestoreMap.put("pref_camera_screenflash_key", getPreferenceValueFromKey("pref_camera_screenflash_key"));
                }
                break;
            case TYPE_CONTINUOUS_SHOT_STOP:
                // continuous shot finished, restore saved values
                mSettingApplier.setIsContinuousShot(false);
                if (mRestoreMap != null) {
                    for (String key : mRestoreMap.keySet()) {
                        setPreferenceValueToKey(key, mRestoreMap.get(key));
                    }
                    mRestoreMap = null;
                }
                break;
        }
        // With motion photo support, the live photo preference is overridden to "[enable-tmp]:off"
        // when oldStatus is 203, and the override is cleared for any other status.
        if (ProductConfig.isSupportMotionPhoto) {
            ListPreference preference = (ListPreference) getCameraPreference("pref_live_photo_key");
            preference.setOverrideValue(oldStatus == 203 ? "[enable-tmp]:off" : null);
        }
    }

    @Override
    public DataRepository getDataRepository(int cameraMode) {
        return mSettingGroupsManager.getDataRepository(cameraMode);
    }

    @Override
    public DataRepository getDataRepository(String[] strGroups) {
        return mSettingGroupsManager.getDataRepository(strGroups);
    }

    @Override
    public CameraPreference getCameraPreference(String key) {
        return mSettingGroupsManager.getCameraPreference(key);
    }

    /**
     * A loaded preference answers directly. Before preferences load, or for keys with no loaded
     * preference, a set of known keys falls back to the persisted DataDepot value, defaulting to
     * FeatureConfig's configured value or a built-in one. For example, fps gives the configured
     * value or "30". Any other key returns null, so callers that dereference the result need a
     * loaded preference.
     */
    @Override
    public String getPreferenceValueFromKey(String key) {
        CameraPreference pref = null;
        if (mSettingGroupsManager != null)
            pref = mSettingGroupsManager.getCameraPreference(key);
        String valueTmp = null;
        if (pref == null) {
            LogUtil.i(TAG, "getPreferenceValueFromKey: pref==null, key=" + key);
            switch (key) {
                case "pref_video_fps_key": {
                    String videoFPSValue = FeatureConfig.getFinalConfigString(key, "30");
                    valueTmp = mDataDepot.getPersistValue(key, videoFPSValue, 0);
                    break;
                }
                case "pref_video_quality_key": {
                    String videoQualityValue = FeatureConfig.getFinalConfigString(key, "6");
                    valueTmp = mDataDepot.getPersistValue(key, videoQualityValue, 1);
                    break;
                }
                case "pref_camera_zsd_key": {
                    String currentValue = FeatureConfig.getFinalConfigString(key, "on");
                    valueTmp = mDataDepot.getPersistValue(key, currentValue, 1);
                    break;
                }
                case "pref_camera_shutterspeed_key": {
                    String currentShutterSpeedValue = FeatureConfig.getFinalConfigString(key, "0");
                    valueTmp = mDataDepot.getPersistValue(key, currentShutterSpeedValue, 1);
                    break;
                }
                case "pref_save_pos_key": {
                    String currentValue = FeatureConfig.getFinalConfigString(key, "phone");
                    valueTmp = mDataDepot.getPersistValue(key, currentValue, 0);
                    break;
                }
                case "pref_camera_id_key": {
                    String currentValue = FeatureConfig.getFinalConfigString(key,
                            ProductConfig.isSupportSAT ? String.valueOf(CameraDeviceInfoManager.getInstance().getSatCameraId()) : "0");
                    valueTmp = mDataDepot.getPersistValue(key, currentValue, 0);
                    break;
                }
                case "pref_filter_key": {
                    String currentValue = FeatureConfig.getFinalConfigString(key, "0");
                    valueTmp = mDataDepot.getPersistValue(key, currentValue, 0);
                    break;
                }
                case "pref_color_mode_key": {
                    String currentValue = FeatureConfig.getFinalConfigString(key, "-1");
                    valueTmp = mDataDepot.getPersistValue(key, currentValue, 0);
                    break;
                }
                case "pref_camera_module_key": {
                    String currentModuleVlaue = FeatureConfig.getFinalConfigString(key, "normal");
                    valueTmp = mDataDepot.getPersistValue(key, currentModuleVlaue, 0);
                    break;
                }
                case "pref_camera_recordlocation_key": {
                    String currentValue1 = FeatureConfig.getFinalConfigString(key, "on");
                    valueTmp = mDataDepot.getPersistValue(key,currentValue1, 0);
                    break;
                }
                case "pref_camera_high_picture_size_key": {
                    String highPictureSizeValue = FeatureConfig.getFinalConfigString(key, "off");
                    valueTmp = mDataDepot.getPersistValue(key, highPictureSizeValue, 0);
                    break;
                }
                case "pref_bokeh_level_key": {
                    String currentBlurValue = FeatureConfig.getFinalConfigString(key,
                            Constant.DEFAULT_VALUE_BOKEH_LEVEL);
                    valueTmp = mDataDepot.getPersistValue(key, currentBlurValue, 0);
                    break;
                }
                case "pref_portrait_level_key": {
                    String currentBlurValue = FeatureConfig.getFinalConfigString(key, "62");
                    valueTmp = mDataDepot.getPersistValue(key, currentBlurValue, 0);
                    break;
                }
                case "pref_fb_rosy_key": {
                    String currentBlurValue = FeatureConfig.getFinalConfigString(key, "10");
                    valueTmp = mDataDepot.getPersistValue(key, currentBlurValue, 0);
                    break;
                }
                case "pref_fb_smoothskin_key": {
                    String currentBlurValue = FeatureConfig.getFinalConfigString(key, "0");
                    valueTmp = mDataDepot.getPersistValue(key, currentBlurValue, 0);
                    break;
                }
                case "pref_fb_bigeye_key": {
                    String currentBlurValue = FeatureConfig.getFinalConfigString(key, "25");
                    valueTmp = mDataDepot.getPersistValue(key, currentBlurValue, 0);
                    break;
                }
                case "pref_fb_thinface_key": {
                    String currentBlurValue = FeatureConfig.getFinalConfigString(key, "15");
                    valueTmp = mDataDepot.getPersistValue(key, currentBlurValue, 0);
                    break;
                }
                case "pref_fb_whitening_key": {
                    String currentBlurValue = FeatureConfig.getFinalConfigString(key, "30");
                    valueTmp = mDataDepot.getPersistValue(key, currentBlurValue, 0);
                    break;
                }
                case "pref_slow_motion_fps_key": {
                    String slowMotionFpsValue = FeatureConfig.getFinalConfigString(key, "120");
                    valueTmp = mDataDepot.getPersistValue(key, slowMotionFpsValue, 0);
                    break;
                }
                default:
                    LogUtil.d(TAG, "[getPreferenceValueFromKey], key = " + key);
            }
        } else {
            valueTmp = pref.getValue();
        }
        return valueTmp;
    }

    /**
     * Earlier pending restore requests are dropped, so rapid repeated taps run one restore.
     */
    @Override
    public void doRestoreDefaultSetting() {
        //只处理最后一次
        mSettingHandler.removeMessages(M_RESTORE_PREFERENCE);
        mSettingHandler.sendEmptyMessage(M_RESTORE_PREFERENCE);
    }

    @Override
    public Location getCurLocation() {
        // A location is returned only while the manager exists and recording is on; otherwise the
        // result is null.
        if (mLocationManager != null && "on".equals(getPreferenceValueFromKey("pref_camera_recordlocation_key"))){
            return mLocationManager.getCurrentLocation();
        }
        return null;
    }
    @Override
    public Handler getSettingHandler(){
        return mSettingHandler;
    }

    @Override
    public byte[] getBeautifyModel() {
        if (mBeautifyModel == null) {
            loadFbModel();
        }
        return mBeautifyModel;
    }

    @Override
    public byte[] getDetectModel() {
        if (mDetectModel == null) {
            loadFbModel();
        }
        return mDetectModel;
    }

    @Override
    public List<CaptureRequest.Key<?>> getAsdEffectParamKeys() {
        return mSettingCharacteristics.getAsdEffectParamKey();
    }

    @Override
    public String fetchGoogleAssistTimerDuration() {
        return mLaunchIntentParser.fetchGoogleAssistTimerDuration();
    }

    /**
     * The location manager is created on first use with the application context, and onDestroy
     * releases it.
     */
    @Override
    public void recordLocation(boolean enable) {
        LogUtil.d(TAG, "recordLocation enable=" + enable);
        if (mLocationManager == null) {
            mLocationManager = new CameraLocationManager(mAppContext);
        }
        mLocationManager.recordLocation(enable);
    }

    /**
     * Mirrors the builder's values to the UI. The first preview update after a camera open or a
     * pause also fires onFirstUpdatePreviewOnCameraOpened, once.
     */
    @Override
    public void onCameraPreviewUpdated(CaptureRequest.Builder builder) {
        if (builder != null) {
            mSettingApplier.applyCaptureRequestBuilderToUI(builder);
        }
        LogUtil.d(TAG, "onCameraPreviewUpdated, mIsFirstUpdatePreviewOnCameraOpened = "
                + mIsFirstUpdatePreviewOnCameraOpened);
        if (mIsFirstUpdatePreviewOnCameraOpened) {
            LogUtil.d(TAG, "onFirstUpdatePreviewOnCameraOpened");
            mStatusDispatcherForUi.onFirstUpdatePreviewOnCameraOpened();
            mIsFirstUpdatePreviewOnCameraOpened = false;
        }
        mStatusDispatcherForUi.onCameraPreviewUpdated();
    }

    /**
     * Every message runs on the setting thread in order. Two posted switches therefore never
     * overlap, and a switch always sees the state its predecessor left.
     */
    private class SettingHandler extends Handler {
        SettingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "handleMessage(" + msg + ")");
            switch (msg.what) {
                case M_RESTORE_PREFERENCE:
                    handleRestoreDefaults();
                    break;
                case M_CAMERA_ID_CHANGED: {
                    String cameraId = (String) msg.obj;
                    handleCameraIdChangedForDirectSwitch(cameraId);
                    break;
                }
                case M_CAMERA_MODE_CHANGED: {
                    boolean forceUpdateId = msg.arg1 == 1;
                    String modeTag = (String) msg.obj;
                    handleCameraModeTagChanged(modeTag, forceUpdateId, false);
                    break;
                }
                case M_INIT_STATISTICS:
                    initStatisticsContext((Application) mAppContext);
                    break;
                case M_READ_CONFIG_INFO:
                    CameraPerformanceTestFile.BeginTrace("setting.configInfoInit");
                    ProductConfig.configInfoInit(mAppContext);
                    CameraDeviceInfoManager.getInstance().saveCameraIdInfo(mAppContext);
                    mDeviceTotalMemoryMB = calculateDeviceTotalMemory();
                    CameraPerformanceTestFile.endTrace("setting.configInfoInit");
                    break;
                // The applier is created before the preferences load, because filtering and the
                // later state handlers use it. Widget settings are applied after filtering so they
                // choose among values the camera allows. A remote Ultra HDR value other than -1
                // overrides the preference.
                case M_LAUNCH_INIT_PREF: {
                    CameraPerformanceTestFile.BeginTrace("setting.M_LAUNCH_INIT_PREF");
                    //初始化控制器集合
                    mSettingApplier = new SettingApplier(SettingContext.this, mSettingGroupsManager);
                    mSettingGroupsManager.loadCameraPreferences();
                    filterOtherLocalPreference();

                    if(mLaunchIntentParser.getWidgetFlag()) {
                        //检测widget参数，更新筛选之后preference
                        mLaunchIntentParser.checkWidgetPrefForOtherSettings();
                    }
                    int map = NTCameraConfigCenter.getInstance().checkUltraHDRPreferenceStatus() ;
                    if(map != -1) {
                        LogUtil.d(TAG, "updatePreferenceValueForced KEY_ULTRA_HDR , remoteUltraHDRValue = " + map);
                        updatePreferenceValueForced("pref_ultra_hdr", map == 1 ? "on" : "off");

                    }
                    if (mSettingState != null) {
                        mSettingState.set(SETTING_STATE_LAUNCH_INIT_END);
                    }
                    CameraPerformanceTestFile.endTrace("setting.M_LAUNCH_INIT_PREF");
                    break;
                }
                case M_FILTER_STORAGE_PREFERENCE: {
                    String[] dirList = (String[]) msg.obj;
                    // The UI is notified only when the filter reports that the storage preference
                    // changed.
                    if (mSettingGroupsManager.filterStoragePreference(dirList)) {
                        mStatusDispatcherForUi.onStorageDirAvailable();
                    }
                    break;
                }
                case M_CHECK_SHUTTER_SOUND:
                    if (mSettingGroupsManager.filterShutterSoundPreference(mAppContext)) {
                        mStatusDispatcherForUi.onShutterSoundStateChanged();
                    }
                    break;
                case M_LOG_PICTURE_EVENT:
                    // 执行拍照等统计事件
                    mAnalyticsManager.logPictureShotEvent();
                    break;
                // Applies a widget's new id and mode. The id comes from the parser, and the skip
                // flag stops the next resume from resetting the widget's settings. The old
                // camera's values are flushed, then the in-memory data is cleared and the depot is
                // rebound to the intent's store. After characteristics reload and filtering
                // (widget values applied after each filter), the mode and id are forced and the
                // mode-change and id-change notifications of handleCameraModeTagChanged are
                // repeated. The widget lock is opened last, which releases a waiting onResume.
                case M_CAMERA_WIDGET_ID_CHANGED: {
                    CameraModeTag oldMode = mCameraModeTag;
                    int initialCapturingMode = oldMode.getSubMode();

                    //1.获取ID，有可能是指定的，有可能是获取之前保存的
                    int cameraId = mLaunchIntentParser.getCameraId();
                    boolean isWidget = mLaunchIntentParser.getWidgetFlag();
                    mSkipResetSettingsOnResumeFlag =  isWidget;
                    mCameraId = cameraId;
                    LogUtil.i(TAG, "handleMessage: M_CAMERA_NEW_INTENT" + oldMode + ", mCameraId=" + cameraId);

                    Intent intent = (Intent)msg.obj;
                    //2.应用参数
                    mDataDepot.cachePrefValueToDisk();
                    mDataDepot.clearAllMemoryData();
                    mDataDepot.setLocalId(intent,cameraId);
                    mSettingCharacteristics.setLaunchCameraId(cameraId);
                    mSettingGroupsManager.setCurrentMode(initialCapturingMode);
                    mSettingGroupsManager.onCameraIdChanged(cameraId,true);
                    initParam();
                    filterPictureSize();

                    if(isWidget){
                        mLaunchIntentParser.checkWidgetPrefForSize();
                    }
                    filterOtherLocalPreference();

                    if(isWidget){
                        mLaunchIntentParser.checkWidgetPrefForOtherSettings();
                    }
                    LogUtil.i(TAG,"handleMessage: M_CAMERA_NEW_INTENT HIGH_PICTURE_SIZE="+getPreferenceValueFromKey("pref_camera_high_picture_size_key")+oldMode+",mCameraId= "+mCameraId);
                    String value = CameraModeTag.getModeValue(initialCapturingMode);
                    updatePreferenceValueForced("pref_camera_module_key", value);
                    updatePreferenceValueForced("pref_camera_id_key", String.valueOf(cameraId));

                    mSettingState.set(SETTING_STATE_MODE_SWITCH_START);
                    CameraPerformanceTestFile.BeginTrace("setting.handleCameraModeTagChanged");
                    LogUtil.d(TAG, "handleCameraModeTagChanged: start, mode = " + initialCapturingMode);
                    mCameraModeTag.setSubMode(initialCapturingMode);
                    int newModeValue = mCameraModeTag.getSubMode();
                    if(ProductConfig.isSupportSuperMacro){
                        if(newModeValue==ModeIndex.MACRO_ID) {
                            updatePreferenceValueForced("pref_super_macro_key", "on");
                        }else {
                            updatePreferenceValueForced("pref_super_macro_key","off");
                        }
                    }
                    updatePreferenceValueForced("pref_asd_select_result_key", AsdHelper.AsdSceneType.AUTO.getTypeName());
                    updatePreferenceValueForced("pref_video_night_key","off");
                    LogUtil.d(TAG, "handleMessage cameraId="+mCameraId);
                    mSettingGroupsManager.onCameraModeTagChanged(oldMode);
                    ModeChangeMessage msg0 = new ModeChangeMessage(oldMode);
                    msg0.setStreamConfigChanged(true);
                    mStatusDispatcherForUi.onCameraModeTagChanged(msg0);

                    //获取id切换类型
                    int idChangeType = getCameraIdChangeType(mPreviousModeId, newModeValue);
                    // The next id is read back from the id preference forced just above, so it
                    // equals the parser's camera id rather than a value from getNextCameraId.
                    int nextCameraId = Integer.parseInt(getPreferenceValueFromKey("pref_camera_id_key"));
                    LogUtil.d(TAG, "idChangType:" + idChangeType+", nextCameraId="+nextCameraId+", cameraId="+mCameraId);
                    mStatusDispatcherForModule.beforeCameraChange(nextCameraId, newModeValue);
                    updatePreferenceValueForced("pref_camera_id_key", String.valueOf(nextCameraId));
                    mStatusDispatcherForModule.onCameraIdWillChange(nextCameraId, idChangeType, oldMode);
                    LogUtil.i(TAG,"handleMessage: KEY_FLASH_MODE="+getPreferenceValueFromKey("pref_camera_flashmode_key"));

                    if(calculateCurPictureAndPreviewSize(initialCapturingMode, false)){
                        notifyPictureSizeChanged();
                    }
                    // notify with new id
                    mStatusDispatcherForModule.onCameraIdChanged(nextCameraId, idChangeType);
                    mStatusDispatcherForUi.onCameraIdChanged(nextCameraId, idChangeType);
                    mStatusDispatcherForUi.afterCameraChanged(mCameraId, oldMode, true);
                    LogUtil.d(TAG, "handleCameraModeTagChanged: end");
                    CameraPerformanceTestFile.endTrace("setting.handleCameraModeTagChanged");
                    mSettingState.set(SETTING_STATE_MODE_SWITCH_END);
                    mWidgetIdChangedLock.open();

                    break;
                }
                case M_LOG_VIDEO_EVENT:
                    mAnalyticsManager.logVideoShotEvent();
                    break;
                case M_RESUME:
                    break;
                default:
                    LogUtil.e(TAG, "Invalid SettingContext message = " + msg.what);
                    break;
            }
        }
    }

    /**
     * Location checks run on the first frame after each resume. The config read and the statistics
     * init run once per instance and are posted so they stay off the caller's thread. The
     * analytics manager is assigned before M_INIT_STATISTICS is posted, so the handler finds it
     * set.
     */
    @Override
    public void onFirstPreviewFrameArrived() {
        LogUtil.d(TAG, "mNeedCheckLocation: " + mNeedCheckLocation);
        if (mNeedCheckLocation) {
            checkGoogleLocation();
            checkLocationPermission();
            mNeedCheckLocation = false;
        }
        if (!mOneExecFlagOnApp) {
            mOneExecFlagOnApp = true;
            //avoid init cameraCharacteristics on UI thread, which may block UI Job Queue
            mSettingHandler.sendEmptyMessage(M_READ_CONFIG_INFO);
            if (ProductConfig.isSupportBehaviorStatistics) {
                mAnalyticsManager = AnalyticsManager.getInstance();
                mSettingHandler.sendEmptyMessage(M_INIT_STATISTICS);
            }
        }
        LogUtil.i(TAG, "onFirstPreviewFrameArrived");
    }

    @Override
    public void setPreferenceValueToKey(String key, String value) {
        setPrefValueToKey(key, value, false);
    }

    /**
     * A null builder is ignored. While mLowPowerOrHighTemp is set, flash is forced "off" whatever
     * value is passed.
     */
    @Override
    public void updateFlashMode(String value, CaptureRequest.Builder builder) {
        if (builder == null) {
            LogUtil.e(TAG, "[updateFlashMode], builder is null...");
            return;
        }
        if (mLowPowerOrHighTemp) {
            LogUtil.d(TAG, "[updateFlashMode], low power, flash reset to off");
            mSettingApplier.updateFlashMode("off", builder);
            return;
        }
        mSettingApplier.updateFlashMode(value, builder);
    }

    @Override
    public void updatePreferenceValueForced(String key, String value) {
        setPrefValueToKey(key, value, true);
    }

    /**
     * should be avoid directly call this. Due cause this method will change
     * data which are belong UI related.
     */
    private void setPrefValueToKey(String key, String value, boolean forced) {
        // The ratio key finds the size entry for the given ratio label, and an unknown label
        // changes nothing. If the current size differs but already carries that label, it is kept:
        // with "4:3" whose entry is 4000x3000 and a current 3264x2448 labelled "4:3", the method
        // returns. A forced write updates both the size and the ratio preference. A plain write
        // sets only the size.
        switch (key) {
            case "pref_camera_picture_aspect_ratio_key":
                //不会触发预览尺寸的更新，只用于更新照片尺寸
                IconListPreference sizePref = (IconListPreference)mSettingGroupsManager.getCameraPreference("pref_camera_picturesize_key");
                if(sizePref != null) {
                    int index = sizePref.findIndexOfEntry(value);
                    if (index >= 0) {
                        String sizeString = sizePref.getEntryValueByIndex(index);
                        String curValue = sizePref.getValue();
                        if (!sizeString.equals(curValue) ) {
                            String aspectRatioValue = sizePref.getEntryByIndex(sizePref.findIndexOfEntryValue(curValue));
                            if (value.equals(aspectRatioValue))
                                return;
                        }
                        if (forced) {
                            sizePref.updateValueForced(sizeString);
                            setPrefValueToKeyCore(key, value, true);
                        } else {
                            sizePref.setValue(sizeString);
                        }
                    }
                }
                break;
            // These keys can be written before SettingGroupsManager exists, or while their
            // preference is not loaded, in which case the value goes straight to DataDepot.
            case "pref_camera_id_key":
            case "pref_camera_module_key":
            case "pref_video_beauty_key":
                if(mSettingGroupsManager == null) {
                    mDataDepot.setPersistValue(key,value,0);
                } else {
                    CameraPreference cameraPreference = mSettingGroupsManager.getCameraPreference(key);
                    if (cameraPreference != null) {
                        if (forced) {
                            cameraPreference.updateValueForced(value);
                        } else {
                            cameraPreference.setValue(value);
                        }
                    } else {
                        mDataDepot.setPersistValue(key,value,0);
                        LogUtil.i(TAG, "set pref value, pref get null, key = " + key
                                + " value " + value + ", redirect to data depot...");
                    }
                }
                break;
            default:
                setPrefValueToKeyCore(key, value, forced);
                break;
        }
    }

    /**
     * A key with no loaded preference is logged and the value is dropped.
     */
    private void setPrefValueToKeyCore(String key, String value, boolean forced) {
        CameraPreference pref = mSettingGroupsManager.getCameraPreference(key);
        if (pref != null) {
            if (forced) {
                pref.updateValueForced(value);
            } else {
                pref.setValue(value);
            }
        } else {
            LogUtil.e(TAG, "set pref value, pref get null, key = " + key
                    + " value " + value);
        }
    }

    @Override
    public Size getPictureSize() {
        return mCurrentPictureSize;
    }

    @Override
    public Size getPreviewSize() {
        return mCurrentPreviewSize;
    }

    @Override
    public Size getThumbnailSize() {
        return mCurrentThumbnailSize;
    }

    @Override
    public float getCropViewPortRatio() {
        return mSettingCharacteristics.getCropViewPortRatio();
    }

    /**
     * Asks for the largest input size of the format that matches the current picture's aspect
     * ratio, so a picture size must already have been computed.
     */
    @Override
    public Size findMaxInputSize(int imageFormat) {
        if (mSettingCharacteristics == null) {
            return null;
        }
        double pictureRatio = (double) mCurrentPictureSize.getWidth() /
                mCurrentPictureSize.getHeight();
        return mSettingCharacteristics.findMaxInputSize(imageFormat, pictureRatio);
    }

    @Override
    public Size findMaxRawPictureSize() {
        if (mSettingCharacteristics == null) {
            return null;
        }
        return mSettingCharacteristics.getMaxRawPictureSize();
    }

    @Override
    public CamcorderProfile getCurrentCamcorderProfile() {
        return mCamcorderProfile;
    }

    @Override
    public Uri getMediaStoreOutPut() {
        return mLaunchIntentParser.getMediaStoreOutPut();
    }

    @Override
    public boolean isSupportBeautyVideo(String currentMode) {
        return mSettingGroupsManager.isSupportBeautyVideo(currentMode);
    }

    /**
     * Shutter sound is on if the product forces it, if the config forces it, or if the device is
     * not in silent mode and the shutter sound preference is "on".
     */
    @Override
    public boolean isShutterSoundEnabled() {
        if (mAppContext == null) return false;
        return ProductConfig.isCameraSoundForced || (!Util.isInSilentMode(mAppContext) &&
                        "on".equals(getPreferenceValueFromKey("pref_shutter_sound_key")))
                        || Utils.isConfigCameraSoundForced(mAppContext);
    }

    @Override
    public boolean isHdrActive() {
        // HDR counts as active only outside third-party launches, after an HDR scene was detected
        // and while the HDR preference is "force" or "on".
        boolean isHdrActive = !isThirdParty();
        if (isHdrActive) {
            String hdrPrefValue = getPreferenceValueFromKey("pref_hdr_d_key");
            if (!mIsDetectedHdr
                    || (!"force".equals(hdrPrefValue)
                    && !"on".equals(hdrPrefValue))) {
                isHdrActive = false;
            }
        }
        return isHdrActive;
    }

    @Override
    public boolean isHdrAuto() {
        return !isThirdParty()&& "auto".equals(getPreferenceValueFromKey("pref_hdr_d_key"));
    }

    @Override
    public boolean isAsdOn() {
        boolean switchOn = !isThirdParty() && // 第三方不能起
                "on".equals(getPreferenceValueFromKey("pref_camera_asd_key")); // 开关打开
        return switchOn;
    }

    @Override
    public boolean isDetectedHdr() {
        return mIsDetectedHdr;
    }

    @Override
    public boolean isFlashRequired() {
        // Front cameras on screen-flash products never need the LED flash. Otherwise flash is
        // required for "on" and "auto".
        if (mDataDepot == null) return false;
        boolean cameraFacing = ProductConfig.isSupportScreenFlash
                && Utils.isFrontCamera(mCameraId);
        if (cameraFacing) return false;
        String flashPrefValue = getPreferenceValueFromKey("pref_camera_flashmode_key");
        return "on".equals(flashPrefValue) || "auto".equals(flashPrefValue);
    }

    @Override
    public boolean isMirror() {
        return (ProductConfig.isSupportMirror && Utils.isFrontCamera(mCameraId) &&
                ("on".equals(getPreferenceValueFromKey("pref_capture_mirror_key")))
        );
    }

    @Override
    public boolean isQuickThumbnailDisabled() {
        // Quick thumbnails are disabled whenever flash may fire or a filter is applied.
        return isFlashRequired() || isFilterOn();
    }

    @Override
    public boolean isFilterOn() {
        boolean filterOnStatus = false;
        if (ProductConfig.isSupportFilter) {
            String filterValue = getPreferenceValueFromKey("pref_filter_key");
            LogUtil.i(TAG,"isFilterOn: "+filterValue);
            filterOnStatus = !"0".equals(filterValue);
        }
        return filterOnStatus;
    }

    /**
     * Returns 0 without watermark support. With support it returns 1 for the logo and adds 2 for
     * the date, and the date is checked only when the logo is on, so the results are 0, 1 or 3.
     */
    @Override
    public int getWaterMarkStatus() {
        int status = 0;
        if (ProductConfig.isSupportWaterMark) {
            String watermarkValue = getPreferenceValueFromKey("pref_shutter_watermark_logo_key");
            boolean positionSwitch = "on".equals(watermarkValue);
            status+=positionSwitch?1:0;
            if (positionSwitch) {
                watermarkValue = getPreferenceValueFromKey("pref_shutter_watermark_date_key");
                boolean dateSwitch = "on".equals(watermarkValue);
                status += dateSwitch?2:0;
            }
        }

        return status;
    }

    @Override
    public void logPictureShotEvent() {
        // Removing pending events first means bursts of shots log one event each time the handler
        // catches up.
        if (mAnalyticsManager != null && mSettingHandler != null) {
            mSettingHandler.removeMessages(M_LOG_PICTURE_EVENT);
            mSettingHandler.sendEmptyMessage(M_LOG_PICTURE_EVENT);
        }
    }

    @Override
    public void logVideoShotEvent() {
        if (mAnalyticsManager != null && mSettingHandler != null) {
            mSettingHandler.removeMessages(M_LOG_VIDEO_EVENT);
            mSettingHandler.sendEmptyMessage(M_LOG_VIDEO_EVENT);
        }
    }

    /**
     * Runs on the setting thread after onFirstPreviewFrameArrived has assigned the manager. The
     * manager gets this object as its setting proxy, which onDestroy clears.
     */
    private void initStatisticsContext(Application application) {
        CameraPerformanceTestFile.BeginTrace("setting.initStatisticsContext");
        mAnalyticsManager.init(null);
        mAnalyticsManager.setSettingProxy(this);
        CameraPerformanceTestFile.endTrace("setting.initStatisticsContext");
        mAnalyticsManager.logAppLaunchMode();
    }

    /**
     * phase slow motion config
     */
    CamcorderProfile findProfileForRange(int cameraId, int[] profilesList) {
        // Returns the first profile, in list order, that the camera has and whose frame rate
        // matches a fixed high-speed range, for example [240,240] for a 240 fps profile. It
        // returns null if none match.
        for (int i = 0; i < profilesList.length; i++) {
            if (CamcorderProfile.hasProfile(cameraId, profilesList[i])) {
                CamcorderProfile profile = CamcorderProfile.get(cameraId, profilesList[i]);
                profile = CamcorderProfile.get(cameraId, profilesList[i]);
                Range<Integer> range = getHighSpeedFixedFpsRangeForSize(new Size(profile.videoFrameWidth, profile.videoFrameHeight), true, profile.videoFrameRate);
                if (range != null && range.getLower() == profile.videoFrameRate) {
                    LogUtil.d(TAG, "find slow motion FrameRate is " + profile.videoFrameRate +
                            "Camera id = " + cameraId);
                    return profile;
                }
            }
        }
        return null;
    }

    /**
     * Only fixed ranges whose lower and upper bounds both equal the target rate qualify. A size
     * with no high-speed ranges throws IllegalArgumentException, which is logged and gives null.
     * isRecoding only appears in the log.
     */
    private Range<Integer> getHighSpeedFixedFpsRangeForSize(Size size, boolean isRecoding, int targetFrameRate) {
        Range<Integer> fpsRange = null;
        try {
            Range<Integer>[] availableFrameRanges =  mSettingCharacteristics.getHighSpeedVideoFpsRangesFor(size);
            LogUtil.i(TAG,"getHighSpeedFixedFpsRangeForSize: "+"isRecording="+isRecoding+", fps="+targetFrameRate);
            for (Range<Integer> range : availableFrameRanges) {
                if (range.getLower().equals(range.getUpper()) && range.getLower() == targetFrameRate) {
                    fpsRange = range;
                    LogUtil.d(TAG, "[getHighSpeedFpsRange] " + "range = " + range);
                    break;
                }
            }
        }catch (IllegalArgumentException e){
            LogUtil.e(TAG,"getHighSpeedFixedFpsRangeForSize: ",e);
        }
        return fpsRange;
    }

    /**
     * Sets the AE target range to the profile's fixed high-speed range when one exists; otherwise
     * the builder is left unchanged and an error is logged.
     */
    @Override
    public void configAeFpsRange(CaptureRequest.Builder builder, CamcorderProfile profile, boolean forSlowMotionRecording) {
        Range<Integer> fpsRange = getHighSpeedFixedFpsRangeForSize(new Size(profile.videoFrameWidth, profile.videoFrameHeight), forSlowMotionRecording, profile.videoFrameRate);
        if (fpsRange != null) {
            builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
            LogUtil.i(TAG, "[configAeFpsRange] " + "= " + fpsRange);
        } else {
            LogUtil.e(TAG, "[configAeFpsRange] " + "error fps range not found");
        }
    }

    void initAsdEffectParamKey(CaptureRequest.Key<?> key, CaptureRequest.Key<?> key1,
                               CaptureRequest.Key<?> key2, CaptureRequest.Key<?> key3,
                               CaptureRequest.Key<?> key4) {
        mSettingCharacteristics.initAsdEffectParamKey(key, key1, key2, key3, key4);
    }

    public void setCameraId(int id){
        mCameraId = id;
    }

    @Override
    public boolean isDehazeOn() {
        return ProductConfig.isSupportDehaze
                && "on".equals(getPreferenceValueFromKey("pref_dehaze"));
    }

    /**
     * Returns 1 when the size is among the maximum-resolution output sizes for the format, and 0
     * otherwise, including when the map is missing.
     */
    @Override
    public int getPixelMode(Size size,int format) {
        CameraCharacteristics cameraCharacteristics=getCameraCharacteristics();
        StreamConfigurationMap streamConfigurationMap=cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP_MAXIMUM_RESOLUTION);
        int mode= 0;
        if(streamConfigurationMap==null){
            return mode;
        }
        Size[] supportInputSizes=streamConfigurationMap.getOutputSizes(format);
        if(supportInputSizes!=null){
            for(int i=0;i<supportInputSizes.length;i++){
                if(supportInputSizes[i].equals(size)){
                    mode=1;
                    break;
                }
            }
        }
        LogUtil.i(TAG, "getPixelMode, pictureSize = " + size + "  supportInputSizes = " + Arrays.toString(supportInputSizes) +
                "  pixelMode = " + mode + "   format = " + format);
        return mode;
    }

    /**
     * Checks the format first, then the exact size, against the maximum-resolution stream map. A
     * missing map or format list answers false.
     */
    @Override
    public boolean isSupportPixelModeMaximumResolution(Size size, int format) {
        CameraCharacteristics c = getCameraCharacteristics();
        StreamConfigurationMap map = c.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP_MAXIMUM_RESOLUTION);
        if (map == null) {
            return false;
        }

        int[] supportFormats = map.getOutputFormats();
        if (supportFormats == null) {
            return false;
        }

        boolean isSupport = false;
        int i;
        for (i = 0; i < supportFormats.length; ++i) {
            if (supportFormats[i] == format) {
                isSupport = true;
                break;
            }
        }
        LogUtil.d(TAG, "supportPixelModeMaximumResolution, supportFormats = " + Arrays.toString(supportFormats) + "   format = " + format + "   isSupport = " + isSupport);
        if (!isSupport) {
            return false;
        }

        Size[] supportPictureSizes = map.getOutputSizes(format);
        LogUtil.d(TAG, "supportPixelModeMaximumResolution, pictureSize = " + size + "  supportInputSizes = " + Arrays.toString(supportPictureSizes));
        for (i = 0; i < supportPictureSizes.length; ++i) {
            if (supportPictureSizes[i].equals(size)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String getZoomValue(){
        // The widget getters below hand back values the parser read from the widget intent.
        return mLaunchIntentParser.getWidgetZoomValue();
    }
    @Override
    public String getEVValue(){
        return mLaunchIntentParser.getWidgetEVValue();
    }
    @Override
    public boolean getRaw(){
        return mLaunchIntentParser.getWidgetRaw();
    }
    @Override
    public boolean getWaterMark(){
        return mLaunchIntentParser.getWaterMark();
    }
    @Override
    public boolean getWidgetFlag(){
        return mLaunchIntentParser.getWidgetFlag();
    }
    @Override
    public String getWidgetId(){
        return mLaunchIntentParser.getWidgetId();
    }

    @Override
    public String getRatio(){
        return mLaunchIntentParser.getRatio();
    }
    @Override
    public String getCameraFlash(){
        return mLaunchIntentParser.getCameraFlash();
    }
    @Override
    public String getCameraTimer(){
        return mLaunchIntentParser.getCameraTimer();
    }

    @Override
    public String getResFps(){
        return mLaunchIntentParser.getResFps();
    }

    @Override
    public String getSpeed(){return mLaunchIntentParser.getSpeed();}

    @Override
    public String getBeauty(){return mLaunchIntentParser.getBeauty();}

    @Override
    public String getBokeh(){return mLaunchIntentParser.getBokeh();}

    @Override
    public String getCameraFilter(){return mLaunchIntentParser.getCameraFilter();}

    @Override
    public String getCameraHDR(){return mLaunchIntentParser.getHDR();}

    @Override
    public boolean getIsActionMode(){return mLaunchIntentParser.getActionMode();}

    @Override
    public boolean getIsMotionPhoto(){return mLaunchIntentParser.getMotionPhoto();}

    @Override
    public String getWidgetQuality(){return mLaunchIntentParser.getWidgetQuality();}

    /**
     * Exposes the shared preference store; it is null after onDestroy.
     */
    public DataDepot getDataDepot() {
        return mDataDepot;
    }

}

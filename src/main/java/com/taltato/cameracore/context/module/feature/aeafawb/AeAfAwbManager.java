/*
 * Drives a camera2 preview's auto-exposure, autofocus and white-balance controls from taps, drags,
 * long presses, the exposure slider and the shutter, and holds still capture until those controls
 * settle. Input handlers change shared fields such as mAFRegions, mAERegions, mAeLock,
 * mCurrentAFMode and mCurrentExposureValue, then ask the module to rebuild the request, and
 * configCaptureRequest copies those fields into the builder. Results of the repeating preview and
 * of the one-shot trigger requests arrive in PreviewCaptureCallback. It records the latest AE and
 * AF states, then either advances the pre-capture state machine that onShutterButtonClick starts
 * or updates the focus UI. UI changes, timeouts and the shutter trigger are posted to a
 * main-looper handler, while trigger and lock requests run as commands on the module executor;
 * motion sensors end a touch-chosen focus once the phone moves far enough.
 */
package com.taltato.cameracore.context.module.feature.aeafawb;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventCallback;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.ProxySession;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.feature.BaseFeature;
import com.taltato.cameracore.context.module.feature.IFeature;
import com.taltato.cameracore.context.module.feature.StatusMonitor;
import com.taltato.cameracore.context.module.feature.screenflash.ScreenFlashManager;
import com.taltato.common.executor.ParamsCommand;
import com.taltato.common.preference.SprdSettingKeys;
import com.taltato.common.setting.CameraDeviceInfoManager;
import com.taltato.common.setting.CameraModeTag;
import com.taltato.common.setting.CaptureRequestKeyUtil;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.CoordinatesTransform;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.Util;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

/**
 * Handles the AE, AF and AWB state of the preview and the pre-capture sequence.
 */
public class AeAfAwbManager extends BaseFeature implements IAeAfAwb, IAeAfAwbInput {

    private static final String TAG = "AeAfAwbManager";
    /**
     * Logs under this tag print only when Log.isLoggable reports DEBUG for it, apart from
     * LogUtil's own level, so the per-frame state dumps stay silent by default.
     */
    private static final String DEBUG_TAG = "DEBUG_AeAfAwbManager";
    /**
     * Values of mStatus: IDLE when no shot is pending, WAITING_FOR_SHOT from onShutterButtonClick
     * until MSG_CAPTURE or restoreShutterFlags sets IDLE again, and WAITING_FOR_BURST_SHOT, which
     * MSG_BURST_SHOT clears. Only their distinct values matter.
     */
    private int IDLE = 0;
    private int WAITING_FOR_SHOT = 1;
    private int WAITING_FOR_BURST_SHOT = 2;

    // pre-capture states
    private static final int STATE_WAITING_AF_LOCK = 988;
    /**
     * Each state names what handlePreCapture waits for in the next capture result.
     * mPreCaptureState holds one of these, or -1 when no capture sequence is running, so the
     * numbers only need to differ from each other and from -1.
     */
    private static final int STATE_WAITING_AE_PRECAPTURE = 989;
    private static final int STATE_WAITING_AE_LOCK = 990;
    private static final int STATE_AE_LOCKED = 991;
    private static final int STATE_CAPTURE_READY = 992;
    private static final int STATE_WAITING_AF_MODE_AUTO = 993;
    private static final int STATE_WAITING_AE_TORCH = 994;
    private static final int STATE_WAITING_AE_BEFORE_AF = 995;
    private static final int STATE_WAITING_AE_CONVERGED = 996;
    private static final int STATE_WAITING_MODE_PRECAPTURE = 997;
    private static final int STATE_WAITING_AE_AND_AF = 998;
    private static final int STATE_WAITING_AE_TORCH_NOT_AF = 999;

    /**
     * Delays in milliseconds for MSG_PRE_CAPTURE_TIMEOUT: 800 after an AF trigger, 2000 when the
     * torch is forced on for a flash shot, and 1500 on cameras without a focuser when flash ratio
     * is off. A timeout moves the sequence on, so a shot is still taken when results never
     * converge.
     */
    private static final int TRIGGER_CAPTURE_WAIT_TIME = 800;
    private static final int TRIGGER_CAPTURE_TORCH_WAIT_TIME = 2000;
    private static final int PRE_CAPTURE_WAIT_TIME = 1500;

    /**
     * Runs every UI update, delayed reset and shutter trigger on the main looper. The capture
     * callback and the module executor only post messages here, so the output proxy is always
     * called from one thread.
     */
    private class MainHandler extends Handler {

        MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // obj, when present, is the Boolean passed to onFocusReset; a message with no obj
                // resets with false.
                case MSG_RESET_TOUCH_FOCUS:
                    LogUtil.d(TAG, "handleMessage: MSG_RESET_TOUCH_FOCUS");
                    if (mOutputProxy != null) {
                        if (null != msg.obj) {
                            mOutputProxy.onFocusReset((Boolean) msg.obj);
                        } else {
                            mOutputProxy.onFocusReset(false);
                        }
                    }
                    // Clearing the flag first means a later restoreShutterFlags sees no pending
                    // touch reset and unwinds the capture state instead.
                    mNeedResetTouchFocus = false;
                    boolean needRefresh = false;
                    // On SPRD, an AE lock set by the EV slider or a touch is released here, unless
                    // a burst, a self timer or a capture is running.
                    if (isNeedUnlockAe()) {
                        // release the touch AE lock
                        mAeLock = false;
                        needRefresh = true;
                    }

                    // Only outside a shutter sequence. restoreAfModeToContinuesMode comes first in
                    // the OR so it always runs. Inside the AE test, setExposure(0) runs before the
                    // region check whenever AE is unlocked, so the compensation index is zeroed as
                    // a side effect before the region is cleared.
                    if (IDLE == mStatus) {
                        needRefresh = restoreAfModeToContinuesMode() || needRefresh;
                        if (!mAeLock && (setExposure(0) || mAERegions != null)) {
                            // Putting back the shared zero-weight array, not a new one, keeps the
                            // reference comparison in isNeedLockAe working.
                            mAERegions = ZERO_WEIGHT_3A_REGION;
                            needRefresh = true;
                        }
                    }
                    // The fields above are only staged; one sendSettingChangeRequest pushes them
                    // all into the repeating request, so several changes cost a single rebuild.
                    if (needRefresh) {
                        sendSettingChangeRequest();
                    }
                    hideFocusView();
                    break;
                case MSG_FOCUS_STATE_UPDATE:
                    onFocusStateUpdate((AutoFocusState) msg.obj);
                    break;
                case MSG_AF_PASSIVE_SCAN:
                    if (mOutputProxy != null) {
                        mOutputProxy.onPassiveFocusStart();
                    }
                    break;
                case MSG_SHOW_ACTIVE_FOCUS:
                    if (mOutputProxy != null) {
                        mOutputProxy.onActiveFocusStart(msg.arg1, msg.arg2);
                    }
                    break;
                // obj, when present, is the boolean handed to onMeterAt; without it the meter is
                // shown with true.
                case MSG_SHOW_METER:
                    if (mOutputProxy != null) {
                        boolean useFlash = true;
                        if (msg.obj != null) {
                            useFlash = (boolean) msg.obj;
                        }
                        mOutputProxy.onMeterAt(msg.arg1, msg.arg2, useFlash);
                    }
                    break;
                // Both animations end the same way. arg1 is 1 when focus succeeded, and arg2 is 1
                // when a long-press lock is active; the senders build these from the AF result and
                // from mLongPressAEAFLocked >= 0.
                case MSG_STOP_PASSIVE_FOCUS_ANIMATION:
                case MSG_STOP_ACTIVE_FOCUS_ANIMATION:
                    if (mOutputProxy != null) {
                        boolean success = msg.arg1 == 1;
                        boolean locked = msg.arg2 == 1;
                        LogUtil.d(TAG, "handleMessage: focus success=" + success + ", locked=" + locked);
                        mOutputProxy.onFocusEnd(success, locked);
                    }
                    break;
                case MSG_CLEAR_FOCUS:
                    if (mOutputProxy != null) {
                        mOutputProxy.onFocusReset(false);
                    }
                    // With obj true, every pending message of this handler is dropped as well,
                    // including timeouts, delayed resets and queued captures.
                    // removeDelayMessageOnModeClose uses this at the front of the queue.
                    if (null != msg.obj && (boolean) msg.obj) {
                        removeCallbacksAndMessages(null);
                    }
                    break;
                case MSG_CAPTURE:
                    // The shutter is fired through the module at this feature's priority. If the
                    // module refuses, the flags are rolled back and the module is told the shot
                    // was canceled; either way a pending single shot leaves mStatus at IDLE.
                    if (mModuleRequester != null &&
                            !mModuleRequester.triggerShutterButtonClicked(getShutterPriority())) {
                        restoreShutterFlags();
                        mModuleRequester.onShutterCanceled(getShutterPriority());
                    }
                    if (mStatus == WAITING_FOR_SHOT) {
                        mStatus = IDLE;
                    }
                    break;
                case MSG_RESET_EXPOSURE_VALUE:
                    boolean bNeedUpdate = setExposure(0);
                    if (bNeedUpdate) {
                        sendSettingChangeRequest();
                    }
                    if (mOutputProxy != null && mOutputProxy.isEvUIShowing()) {
                        mOutputProxy.resetEV();
                    }
                    break;
                case MSG_PRE_CAPTURE_TIMEOUT:
                    // Reached when results did not settle in time. If the wait is still for the AF
                    // lock, the AE step runs as if AF had finished; in any other state the shot is
                    // sent at once. This path sets mSendCaptureRequest but not mPreCaptureState,
                    // so handlePreCapture ignores later results.
                    mIsActiveFocusing = false;
                    if (mPreCaptureState == STATE_WAITING_AF_LOCK) {
                        if (needAePreCapture()) {
                            sendAePreCaptureRequest();
                        } else {
                            lockAeOrJustCapture();
                        }
                    } else {
                        if (mIsLongPress) {
                            mMainHandler.obtainMessage(MSG_BURST_SHOT).sendToTarget();
                        } else {
                            mMainHandler.obtainMessage(MSG_CAPTURE).sendToTarget();
                        }
                        mSendCaptureRequest = true;
                    }
                    break;
                case MSG_TRIGGER_TOUCH_SHOT:
                    if (mOutputProxy != null) {
                        mOutputProxy.triggerTouchShot();
                    }
                    break;
                case MSG_BURST_SHOT:
                    if (mModuleRequester != null){
                        boolean startShot;
                        // A long press canceled before this message runs never starts the burst.
                        // When no burst starts, the continuous-shot status is reported as stopped
                        // and the shutter flags are restored so the next press starts clean.
                        if (mLongPressCanceled) {
                            startShot = false;
                        } else {
                            startShot = mModuleRequester.triggerShutterButtonLongPressed(getShutterPriority());
                        }

                        LogUtil.d(TAG, "[handleMessage] msg = MSG_BURST_SHOT, shutterResult = "
                                + startShot);
                        if (!startShot) {
                            mModuleReference.getSettingProxy().onContinuousShotStatusChanged(SettingContextOutInterface.TYPE_CONTINUOUS_SHOT_STOP, false);
                            restoreShutterFlags();
                        }
                    }
                    if (mStatus == WAITING_FOR_BURST_SHOT) {
                        mStatus = IDLE;
                    }
                    break;
                case MSG_CANCEL_AF_TRIGGER:
                    onCancelAfTrigger();
                    break;
                case MSG_OCCLUDE_TIP_START:
                    mOutputProxy.onLensOcclusion(true);
                    if (Log.isLoggable(DEBUG_TAG, Log.DEBUG)) {
                        LogUtil.d(DEBUG_TAG, "handleMessage: occlude start");
                    }
                    break;
                case MSG_OCCLUDE_TIP_END:
                    mOutputProxy.onLensOcclusion(false);
                    if (Log.isLoggable(DEBUG_TAG, Log.DEBUG)) {
                        LogUtil.d(DEBUG_TAG, "handleMessage: occlude end");
                    }
                    break;
                case MSG_LOCK_AE:
                    // Sent 300 ms after a long press. With a focuser, AE is locked only if its
                    // state is already converged or flash-required; otherwise handleAeStateResult
                    // locks it when a later result gets there. Without a focuser but with AE
                    // control, it locks at once.
                    if (mIsAutoFocusCanDo) {
                        if (isAeStateOk()) {
                            setAeLockForced(true);
                        }
                    } else if (mIsAutoExposureCanDo) {
                        setAeLockForced(true);
                    }
                    break;
                case MSG_METER_END:
                    // arg1 is 0 when the lock came from a long press and -1 when it did not, so
                    // onMeterEnd receives true only for a long-press lock.
                    mOutputProxy.onMeterEnd(msg.arg1 >= 0);
                    break;
                case MSG_TOUCH_AE_AF_DEPRECATED:
                    // Posted ACTIVE_FOCUS_HOLD_TIME after a touch settles. It starts the motion
                    // sensors and resets both skip counters and flags, so each listener first
                    // records a fresh baseline and only later readings are compared with it. It is
                    // ignored while paused, so nothing registers in the background.
                    if (!mPause) {
                        registerMotionSensor();
                        mSkipCount = 0;
                        mTouchAeAfDeprecated = true;
                        mSkipCount2 = 0;
                        mTouchAeAfDeprecated2 = true;
                        mOutputProxy.onTouchAEAFDeprecated();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static final int MSG_RESET_TOUCH_FOCUS = 1;
    private static final int MSG_FOCUS_STATE_UPDATE = 2;
    private static final int MSG_AF_PASSIVE_SCAN = 3;
    private static final int MSG_SHOW_ACTIVE_FOCUS = 4;
    private static final int MSG_SHOW_METER = 5;
    private static final int MSG_STOP_PASSIVE_FOCUS_ANIMATION = 6;
    private static final int MSG_STOP_ACTIVE_FOCUS_ANIMATION = 7;
    private static final int MSG_CLEAR_FOCUS = 8;
    private static final int MSG_CAPTURE = 9;
    private static final int MSG_RESET_EXPOSURE_VALUE = 10;
    private static final int MSG_PRE_CAPTURE_TIMEOUT = 11;
    private static final int MSG_TRIGGER_TOUCH_SHOT = 12;
    private static final int MSG_ACTIVE_FOCUS_TIMEOUT = 13;
    private static final int MSG_BURST_SHOT = 14;
    private static final int MSG_CANCEL_AF_TRIGGER = 15;
    private static final int MSG_OCCLUDE_TIP_START = 16;
    private static final int MSG_OCCLUDE_TIP_END = 17;
    private static final int MSG_LOCK_AE = 18;
    private static final int MSG_METER_END = 20;
    private static final int MSG_TOUCH_AE_AF_DEPRECATED = 21;
    private static final int MSG_AE_STATE_UPDATE = 22;

    /**
     * How long the focus indicator stays after a focus ends: 150 ms after passive focus, and 3000
     * ms before a touch region starts being watched for motion.
     */
    private static final int PASSIVE_FOCUS_HOLD_TIME = 150;
    private static final int ACTIVE_FOCUS_HOLD_TIME = 3000;
    /**
     * One empty rectangle with weight 0 is the "no touch region" value for both AF and AE.
     * isNeedLockAe compares regions against this array by reference, so every reset must assign
     * this same instance.
     */
    private static final MeteringRectangle[] ZERO_WEIGHT_3A_REGION = new MeteringRectangle[]{
            new MeteringRectangle(0, 0, 0, 0, 0)
    };
    /**
     * Per-axis accelerometer change, in the sensor's raw units, above which a watched touch focus
     * is dropped; each axis is compared on its own.
     */
    private static final float RESET_TOUCH_AE_AF_THRESHOLD = ProductConfig.sResetTouchAeAfThreshold;
    /**
     * Scale factors passed to CoordinatesTransform.uiToSensor to size the AF and AE rectangles
     * around the touched point.
     */
    private static final float AF_REGION_BOX_FACTOR = ProductConfig.sAfRegionFactor;
    private static final float AE_REGION_BOX_FACTOR = ProductConfig.sAeRegionFactor;
    private static final float REGION_WEIGHT = 0.022f;
    /**
     * Weight given to every touch rectangle: REGION_WEIGHT of the way across 0 to 1000, which for
     * a linear interpolation is 22.
     */
    private static final int CAMERA2_REGION_WEIGHT =
            (int) CoordinatesTransform.lerp(0, 1000, REGION_WEIGHT);

    private CaptureRequestKeyUtil mCaptureRequestKeyUtil;
    /**
     * Set when the device state becomes PREVIEWING and cleared on UNKNOWN. While it is false, AF
     * trigger commands and EV slider changes are dropped.
     */
    private boolean isPreviewStarted;

    private SensorManager mSensorManager;
    private IAeAfAwbOutput mOutputProxy;
    /**
     * True after an AF START trigger and false after a CANCEL. It is written by the trigger
     * senders and read by checkAfStateOk, the long-press AE lock in the capture callback and
     * isNeedCancelAfTriggerAfterCapture.
     */
    private volatile boolean mAutoFocusTriggered;
    /**
     * Flag and skip counter for the rotation-vector listener. They work like mTouchAeAfDeprecated
     * and mSkipCount do for the accelerometer, so each sensor sets its own baseline.
     */
    private boolean mTouchAeAfDeprecated2;
    private int mSkipCount2;

    @Override
    public synchronized void setModuleInteract(IModuleReference reference, IModuleRequester requester) {
        LogUtil.v(TAG, "[setModuleInteract] ref = " + reference + ", req = " + requester);
        // The base class stores the reference and requester first. The output proxy, status
        // monitor, responders and listeners are then taken from the reference, so a null reference
        // leaves them unset and later null-checked output calls do nothing.
        super.setModuleInteract(reference, requester);

        if (mModuleReference != null) {
            mOutputProxy = mModuleReference.getModuleOutput();
            mStatusMonitor = getStatusMonitorSingleton(mModuleReference);
            mStatusMonitor.registerValueChangedListener("face_detection", mStatusChangeListener);
            mFocusModeResponder = mStatusMonitor.getStatusResponder("3a_mode");
            mFocusViewResponder = mStatusMonitor.getStatusResponder("status_focus_view");
            mStatusMonitor.registerValueChangedListener("manual_mode", mManualValueChangeListener);
        }
    }

    private StatusMonitor.StatusResponder mFocusModeResponder;
    private StatusMonitor.StatusResponder mFocusViewResponder;
    // indicates the the current device state
    private IFeature.DeviceState mModeDeviceState = IFeature.DeviceState.UNKNOWN;
    /**
     * Sensor-space crop of the current zoom. Each preview result recomputes it, and
     * initializeFocusAreas uses it to map touch points, so taps before the first result map
     * against an empty rectangle.
     */
    private Rect mCropRegion = new Rect();
    private MeteringRectangle[] mAFRegions = ZERO_WEIGHT_3A_REGION;
    private MeteringRectangle[] mAERegions = ZERO_WEIGHT_3A_REGION;
    /**
     * configCaptureRequest writes mAeLock and mAwbLock into each rebuilt request only when the
     * characteristics report that lock as available. mAfLock is never written; it only stops the
     * touch region from being reset after an active focus.
     */
    private boolean mAeLock;
    private boolean mAfLock;
    private boolean mAwbLock;
    /**
     * Long-press AF lock progress: onLongPressed sets LOCKING, the next finished active focus
     * moves it to LOCKED, and onDragEnd and resetStates set UNLOCKED again.
     */
    private AfLockState mAfLockState = AfLockState.AF_STATE_UNLOCKED;

    private CameraCaptureSession.CaptureCallback mPreviewCallback = new PreviewCaptureCallback();

    /**
     * True while a touch region waits to be dropped. onSingleTapUp and resetTouchFocus set it;
     * long press, drag end and MSG_RESET_TOUCH_FOCUS clear it. restoreShutterFlags uses it to
     * choose between resetting the touch focus and unwinding a capture sequence.
     */
    private boolean mNeedResetTouchFocus;
    private boolean mNeedPlayFocusSound = true;
    private boolean mNeedShowFocusUi = true;
    private boolean mIsManualFocusMode = false;
    private boolean mIsEvChanging = false;
    private boolean mInitialized;
    private boolean mIsAutoFocusCanDo;
    private boolean mIsAutoExposureCanDo;
    private boolean mFocusStateUpdateDisabled;
    /**
     * Boxed so that null, either before setCameraCharacteristics runs or when the device omits the
     * key, counts as unsupported.
     */
    private Boolean mIsAeLockAvailable;
    private Boolean mIsAwbLockAvailable;
    private StatusMonitor mStatusMonitor;
    private boolean mIsFaceDetected = false;

    private boolean mContinuousShotTriggered = false; // used in burst shot mode
    private boolean mSelfTimerTriggered = false; // used in self timer mode
    private boolean mIsLongPress = false;
    private boolean mLongPressCanceled = false;
    private boolean mMotionSensorRegistered;
    /**
     * Whether the request behind the latest result asked for AE lock. needAfTrigger uses it on
     * QCOM to treat a locked exposure like one that needs flash.
     */
    private boolean mAeLockInCaptureResult = false;
    private boolean mIsBlocked = false;
    /**
     * Time of the last long press from elapsedRealtimeNanos, or -1 for none. Any value of 0 or
     * more marks the long-press lock as active; that keeps restoreShutterFlags from touching
     * regions and makes isNeedLockAe true.
     */
    private long mLongPressAEAFLocked = -1;

    /**
     * elapsedRealtime in milliseconds when the torch was forced on; handlePreCapture waits until
     * more than 1000 ms have passed since then.
     */
    private long mPreCaptureTimeStamp;
    /**
     * Run of consecutive results with AF INACTIVE; any other AF state sets it back to 0.
     */
    private long mAfInactiveStateTimes = 0L;
    /**
     * Set once the shot message is posted. handlePreCapture then ignores results until
     * restoreShutterFlags clears it, so the same sequence cannot fire twice.
     */
    private boolean mSendCaptureRequest;

    private int mStatus = IDLE;
    private boolean mIsActiveFocusing;
    /**
     * Latest AF and AE states reported in results. They change only when the device reports a
     * value and the matching auto control exists.
     */
    private int mLastAfState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
    private int mLastAeState = CaptureResult.CONTROL_AE_STATE_INACTIVE;

    /**
     * mCurrentAFMode -1 means "not chosen": configCaptureRequest then derives it from the
     * sub-mode. mCurrentAEMode -1 leaves the AE mode in the builder as it is.
     */
    private int mCurrentAFMode = -1;
    private int mCurrentAEMode = -1;
    /**
     * Exposure compensation index in device steps, not EV. setExposure keeps it within the range
     * read in setCameraCharacteristics.
     */
    private int mCurrentExposureValue;
    private int mMinExposureCompensation = 0;
    private int mMaxExposureCompensation = 0;
    private float mExposureCompensationStep = 1;
    private float mLightSensorLuxValue;
    /**
     * AEC values read from idle preview results and saved on pause or camera change for a warm
     * start; null and -1 mean nothing has been read yet.
     */
    private float mAECSensitivity[] = null;
    private float mAECLuxIndex = -1;

    private volatile int mPreCaptureState = -1;

    /**
     * Hash codes of the last AE precapture and AF trigger requests. They are compared with
     * result.getRequest().hashCode() so that only the result of that request ends the wait; 0
     * means any result is accepted.
     */
    private long mAePreCaptureRequestCode;
    private long mAfTriggerRequestCode;

    /**
     * True while a flash-on capture sequence has the torch forced on; configCaptureRequest
     * reapplies the torch and restoreShutterFlags turns it off.
     */
    private boolean mForceTorch;
    private boolean mPause;

    /**
     * Sensor events skipped once watching starts. The test uses a post-increment, so counter
     * values 0, 1 and 2 are skipped and the fourth event sets the baseline.
     */
    private static final int SKIP_THRESHOLD = 2;

    private Handler mMainHandler = new MainHandler(Looper.getMainLooper());

    public AeAfAwbManager(Context context, int productId) {
        super(context, productId);
        mCaptureRequestKeyUtil = new CaptureRequestKeyUtil();
    }

    @Override
    public void onModeOpen(int modeId) {
        super.onModeOpen(modeId);
    }

    @Override
    public void onModeClose(int modeId) {
        // Closing a mode drops delayed work and resets state through
        // removeDelayMessageOnModeClose, so no stale timeout or capture fires in the next mode.
        super.onModeClose(modeId);
        removeDelayMessageOnModeClose();
    }

    private void resetStates() {
        // Returns the capture and touch state to its starting values. mCurrentAFMode, mAwbLock,
        // mAutoFocusTriggered and the sensor registration are left as they are.
        mAFRegions = mAERegions = ZERO_WEIGHT_3A_REGION;
        mModeDeviceState = IFeature.DeviceState.UNKNOWN;
        mAfLockState = AfLockState.AF_STATE_UNLOCKED;
        mNeedResetTouchFocus = false;
        mNeedPlayFocusSound = true;
        mFocusStateUpdateDisabled = false;
        mIsEvChanging = false;
        mCurrentAEMode = -1;
        mCurrentExposureValue = 0;
        mAeLock = false;
        mAfLock = false;
        mContinuousShotTriggered = false;
        mSelfTimerTriggered = false;
        mPreCaptureState = -1;
        mPreCaptureTimeStamp = -1;
        mIsActiveFocusing = false;
        mStatus = IDLE;

        mIsLongPress = false;
        mAeLockInCaptureResult = false;
        mLongPressAEAFLocked = -1;
        mForceTorch = false;
    }

    @Override
    public void onDeviceStateChange(IFeature.DeviceState state) {
        LogUtil.d(TAG, "[onDeviceStateChange] state = " + state);
        // A repeated state returns early, so each branch below runs once per transition.
        if (mModeDeviceState == state) {
            return;
        }
        mModeDeviceState = state;
        switch (mModeDeviceState) {
            case CAPTURING:
                // In panorama capture the focus UI is cleared without dropping pending messages.
                // Any capture mutes the focus sound and hides the focus UI until preview resumes.
                if (CameraModeTag.isPanoramaMode(mSubModeId)) {
                    mMainHandler.obtainMessage(MSG_CLEAR_FOCUS,false)
                            .sendToTarget();
                }
                mNeedPlayFocusSound = false;
                mNeedShowFocusUi = false;
                break;
            case PREVIEWING:
                isPreviewStarted = true;
                mNeedShowFocusUi = true;
                mFocusStateUpdateDisabled = false;
                // Returning to preview ends any capture sequence and unwinds its torch, AE lock
                // and touch state through restoreShutterFlags.
                restoreShutterFlags();
                break;
            case RECORDING: {
                // When recording starts, a touch or locked focus or exposure is kept by canceling
                // its pending reset; anything else clears the focus UI. For example, an AF state
                // of FOCUSED_LOCKED or an AE rectangle with nonzero width keeps the touched point
                // for the recording.
                if ((mAutoFocusTriggered
                        || mLastAfState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                        || mLastAfState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                        || mLastAeState == CaptureResult.CONTROL_AE_STATE_LOCKED
                        || mAERegions[0].getWidth() > 0 // touch AE is in use, keep it
                        || mAERegions[0].getHeight() > 0)) {
                    mMainHandler.removeMessages(MSG_RESET_TOUCH_FOCUS);
                } else {
                    mMainHandler.obtainMessage(MSG_CLEAR_FOCUS,false).sendToTarget();
                }
                mNeedPlayFocusSound = false;
                mNeedShowFocusUi = true;
                // In AUTO AF mode, passive-scan updates are then suppressed by handleAfStateResult
                // and onFocusStateUpdate until preview resumes.
                if (mCurrentAFMode == CaptureRequest.CONTROL_AF_MODE_AUTO) {
                    mFocusStateUpdateDisabled = true;
                }
                break;
            }
            case UNKNOWN:
                isPreviewStarted = false;
                break;
            default:
                break;
        }
    }

    @Override
    public void updatePreviewRect(Rect previewRect) {
        // mInitialized becomes true only when the rect changes. Until then, touch and shutter
        // handlers return early because touch points cannot yet be mapped.
        if (!mPreviewRect.equals(previewRect)) {
            LogUtil.d(TAG, "[updatePreviewRect] rect = " + previewRect);
            mPreviewRect.set(previewRect);
            mInitialized = true;
        }
    }

    @Override
    protected void setCameraCharacteristics(CameraCharacteristics characteristics) {
        // Reads the abilities of the newly opened camera. Touch regions, compensation, long-press
        // and trigger state from the previous camera are dropped, because they belong to that
        // camera's sensor area and compensation range.
        mIsAutoFocusCanDo = AeAfAwbUtil.hasFocuser(characteristics);
        mIsAutoExposureCanDo = AeAfAwbUtil.hasAEer(characteristics);
        LogUtil.d(TAG, "[setCameraCharacteristics] mIsAutoFocusCanDo = " + mIsAutoFocusCanDo
                + ", mIsAutoExposureCanDo = " + mIsAutoExposureCanDo);
        mIsAeLockAvailable = characteristics
                .get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE);
        mIsAwbLockAvailable = characteristics
                .get(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE);
        LogUtil.d(TAG, "[setCameraCharacteristics] AeLockAvailable "
                + mIsAeLockAvailable + ", AwbLockAvailable = " + mIsAwbLockAvailable);
        mMaxExposureCompensation = AeAfAwbUtil.getMaxExposureCompensation(characteristics);
        mMinExposureCompensation = AeAfAwbUtil.getMinExposureCompensation(characteristics);
        mExposureCompensationStep = AeAfAwbUtil.getExposureCompensationStep(characteristics);

        mLastAfState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
        mCurrentExposureValue = 0;
        mAERegions = mAFRegions = ZERO_WEIGHT_3A_REGION;
        mIsActiveFocusing = false;
        mAeLock = false;
        mContinuousShotTriggered = false;
        mSelfTimerTriggered = false;
        mIsLongPress = false;
        mLongPressAEAFLocked = -1;

        mAutoFocusTriggered = false;

    }

    @Override
    public void onUpdateFocusAndFaceUI(boolean isCritical) {
        // Ignores isCritical and always posts a reset carrying true.
        mMainHandler.obtainMessage(MSG_RESET_TOUCH_FOCUS, true).sendToTarget();
    }

    private CameraCharacteristics getCameraCharacteristics() {
        // Returns null until a camera id is set; callers such as restoreAfModeToContinuesMode then
        // skip their work.
        if (mCameraId != -1) {
            return CameraDeviceInfoManager.getInstance().getCameraCharacteristics(mCameraId);
        } else {
            LogUtil.e(TAG, "getCameraCharacteristics -1 error", new Throwable());
            return null;
        }
    }

    @Override
    public CameraCaptureSession.CaptureCallback getRepeatingCaptureCallback() {
        return mPreviewCallback;
    }

    @Override
    public void sendSettingChangeRequest() {
        if (mModuleRequester != null) {
            mModuleRequester.configCaptureRequestViaFeatures(null, null);
            mModuleRequester.updatePreview(false);
        }
    }

    /**
     * Apply the settings to the repeating CaptureRequest.
     */
    @Override
    public void configCaptureRequest(CaptureRequest.Builder builder) {
        LogUtil.d(TAG, "[configCaptureRequest] mAERegions[0] = " + mAERegions[0]
                + ", mCurrentAEMode = "+ mCurrentAEMode + ", mAFRegions[0] = " + mAFRegions[0]
                + ", mCurrentAFMode = "+ mCurrentAFMode + ", mAfLock = " + mAfLock
                + ", mAeLock = " + mAeLock
                + ", mAwbLock = " + mAwbLock);

        // Ae lock
        if (mIsAeLockAvailable != null && mIsAeLockAvailable) {
            builder.set(CaptureRequest.CONTROL_AE_LOCK, mAeLock);
        }
        if (mIsAwbLockAvailable != null && mIsAwbLockAvailable) {
            builder.set(CaptureRequest.CONTROL_AWB_LOCK, mAwbLock);
        }
        if (ProductConfig.isSPRD) {
            SprdSettingKeys.getInstance().setCaptureRequestKeyInteger(builder,
                    SprdSettingKeys.CONTROL_METERING_MODE,
                    1);
        }

        // Exposure Value
        if (mExposureCompensationStep != 0 && !isManualMode()) {
            int exposureCompensationIndex =
                   mCurrentExposureValue;
            LogUtil.d(TAG, "[configCaptureRequest] exposureCompensationIndex "
                    + exposureCompensationIndex);
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureCompensationIndex);
        }

        builder.set(CaptureRequest.CONTROL_AE_REGIONS, mAERegions);
        // The precapture trigger is IDLE in every rebuilt request, so a one-shot trigger sent by
        // the precapture helpers is not repeated by the preview.
        builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        if (mCurrentAEMode >= 0) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, mCurrentAEMode);
        }

        // AF region
        builder.set(CaptureRequest.CONTROL_AF_REGIONS, mAFRegions);
        // set the mode
        if (mCurrentAFMode == -1) {
            // -1 is set by onPause and onCameraIdChange, so the first request afterwards derives
            // the AF mode from the current sub-mode.
            mCurrentAFMode = getFocusMode(mSubModeId);
            LogUtil.e(TAG, "[configCaptureRequest] re-fix mCurrentAFMode " + mCurrentAFMode);
        }
        builder.set(CaptureRequest.CONTROL_AF_MODE, mCurrentAFMode);

        // The AF trigger is IDLE in the repeating request for the same reason; START and CANCEL go
        // only in the one-shot requests from sendAfTriggerCaptureRequest.
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);

        // Disable ZSL for screen flash capture
        if (ProductConfig.isSupportScreenFlash && Utils.isFrontCamera(mCameraId)) {
            // ZSL is disabled only for the front camera, with screen flash triggered and the
            // sequence at STATE_CAPTURE_READY, which postCaptureRequest sets just before posting
            // the shot.
            if (((ScreenFlashManager)mModuleReference.getFeatureManager()
                    .getFeature(6)).isScreenFlashTriggered()
                    && mPreCaptureState == STATE_CAPTURE_READY) {
                builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
            }
        }
        if (mForceTorch) {
            // While a flash-on capture runs, the torch setting is put back into every rebuilt
            // request so a settings refresh does not switch it off mid-sequence.
            mModuleReference.getSettingProxy().updateFlashMode("torch",builder);
        }
    }

    @Override
    public void onEvChange(int startPoint, int endPoint, int positionY) {
        // Maps the slider position linearly from endPoint, which gives minEv, to startPoint, which
        // gives maxEv. With min -4, max 4, start 0 and end 800: k = 8 / -800 = -0.01 and b = -4 +
        // 8 = 4, so position 0 gives 4, 400 gives 0 and 800 gives -4, rounded to the nearest
        // index.
        int maxEv = mMaxExposureCompensation;
        int minEv = mMinExposureCompensation;
        float k = (float) (maxEv - minEv) / (float) (startPoint - endPoint);
        float b = minEv - k * endPoint;
        if (LogUtil.isLoggable(Log.DEBUG)) {
            LogUtil.d(TAG, "[onEvChange] view length "
                + startPoint + " - " + endPoint + " position = " + positionY
                + ", maxev = " + maxEv + ", minev = " + minEv
                + " ev = " + (positionY * k + b));
        }
        int ev = Math.round(positionY * k + b);
        // The value is computed first but dropped before preview starts, so slider moves during
        // startup leave compensation unchanged.
        if (!isPreviewStarted) {
            LogUtil.d(TAG,"[onEvChange] is not ready, preview not started..");
            return;
        }
        boolean bNeedUpdate = setExposure(ev);
        if (bNeedUpdate) {
            sendSettingChangeRequest();
        }
    }

    @Override
    public void onEvChangeStart() {
        LogUtil.d(TAG, "[onEvChangeStart]");
        mIsEvChanging = true;
        onExposureViewStatusChanged();
        // On SPRD, starting a slider drag also locks AE. MSG_RESET_TOUCH_FOCUS later releases it
        // through isNeedUnlockAe.
        if (ProductConfig.isSPRD && !mAeLock){
            mAeLock = true;
            sendSettingChangeRequest();
        }
    }

    @Override
    public void onEvChangeEnd() {
        LogUtil.d(TAG, "[onEvChangeEnd]");
        // Ending the drag restarts the touch-reset hold through onExposureViewStatusChanged, so
        // the 3 s wait counts from the end of the drag.
        mIsEvChanging = false;

        onExposureViewStatusChanged();
    }

    @Override
    public void onExposureViewClear() {
        // Treats clearing the exposure view during a drag as the drag's end, so the hold timer is
        // not left stopped.
        LogUtil.d(TAG, "[onExposureViewClear] mIsEvChanging = " + mIsEvChanging);
        if(mIsEvChanging){
            onEvChangeEnd();
        }
    }

    @Override
    public void onSingleTapUp(int x, int y) {
        LogUtil.d(TAG, "[onSingleTapUp] start x = " + x + ", y = " + y);
        if (!mInitialized) {
            LogUtil.e(TAG, "[onSingleTapUp] preview area has not init!");
            return;
        }

        if (mIsManualFocusMode) {
            LogUtil.v(TAG, "[onSingleTapUp] is manual focus, ignore!");
            return;
        }
        // Each tap starts from zero compensation and ends a long-press lock, so isNeedLockAe no
        // longer holds because of an earlier long press.
        mCurrentExposureValue = 0;
        mLongPressAEAFLocked = -1;
        //after touch use auto-exp/focus,cancel long press ,keep AFAEAWB Unlock
        if(isNeedCancelAfTriggerInSingleTap()){
            if(mAeLock){
                mAeLock = false;
            }
            onCancelAfTrigger();
        }else{
            // cancel ae lock when tap
            if (mAeLock) {
                mAeLock = false;
                sendSettingChangeRequest();
            }
        }

        // clear the focus view on every tap
        mMainHandler.removeMessages(MSG_CLEAR_FOCUS);
        // The old focus indicator is cleared before the new one is shown, and duplicate clears
        // already queued are dropped first.
        mMainHandler.obtainMessage(MSG_CLEAR_FOCUS,false).sendToTarget();

        showFocusView();

        boolean autoFocus = mIsAutoFocusCanDo;
        boolean autoExposure = mIsAutoExposureCanDo;

        if (autoFocus) {
            // show active focus frame when onSingleTapUp
            mIsActiveFocusing = true;
            mAFRegions = initializeFocusAreas(x, y, AF_REGION_BOX_FACTOR);
            LogUtil.d(TAG, "[onSingleTapUp] init focus areas : "
                    + Arrays.toString(mAFRegions));
        }
        if (autoExposure) {
            mAERegions = initializeFocusAreas(x, y, AE_REGION_BOX_FACTOR);
            LogUtil.d(TAG, "[onSingleTapUp] init ae areas : "
                    + Arrays.toString(mAERegions));
        }

        // Pending resets from an earlier touch are dropped and motion watching stops, so the new
        // touch gets its own hold period after its focus completes.
        mMainHandler.removeMessages(MSG_RESET_TOUCH_FOCUS);
        mMainHandler.removeMessages(MSG_TOUCH_AE_AF_DEPRECATED);
        mNeedResetTouchFocus = true;
        resetTouchAeAfDeprecatedFlag();
        if (autoFocus) {
            mMainHandler
                    .obtainMessage(MSG_SHOW_ACTIVE_FOCUS, x, y)
                    .sendToTarget();
        } else if (autoExposure) {
            mMainHandler.obtainMessage(MSG_SHOW_METER, x, y)
                    .sendToTarget();
        }

        // Touch-to-shoot mutes the focus sound and fires the shutter 200 ms later; a new tap
        // within that time restarts the delay.
        if (isTouchShotOn()) {
            mMainHandler.removeMessages(MSG_TRIGGER_TOUCH_SHOT);
            mNeedPlayFocusSound = false;
            mMainHandler.sendEmptyMessageDelayed(MSG_TRIGGER_TOUCH_SHOT, 200);
        }

        // With a focuser, AF switches to AUTO and a START trigger goes out; the AF result then
        // reaches onFocusStateUpdate. Without one, the metering region is applied directly and its
        // reset timer starts at once.
        if (autoFocus) {
            updateCurrentAfMode(CaptureRequest.CONTROL_AF_MODE_AUTO);
            onStartAfTrigger();
        } else if (autoExposure) {
            resetTouchFocus();
            sendSettingChangeRequest();
        }

        // hide the zoom slider, not the ev view
        if (mOutputProxy != null) {
            mOutputProxy.hideZoomSlider();
        }
        LogUtil.d(TAG, "[onSingleTapUp] end x = " + x + ", y = " + y);

    }

    @Override
    public void onLongPressed(int x, int y) {
        LogUtil.d(TAG, "[onLongPressed] start x = " + x + ", y = " + y);
        if (!mInitialized) {
            LogUtil.e(TAG, "[onLongPressed] preview area has not init!");
            return;
        }

        if (mIsManualFocusMode) {
            LogUtil.v(TAG, "[onLongPressed] is manual focus, ignore!");
            return;
        }
        //not reset touch focus when AELock & AFLock
        mNeedResetTouchFocus = false;
        if(isNeedCancelAfTriggerInSingleTap()){
            onCancelAfTrigger();
        }

        mMainHandler.removeMessages(MSG_CLEAR_FOCUS);
        mMainHandler.obtainMessage(MSG_CLEAR_FOCUS,false).sendToTarget();

        boolean autoFocus = mIsAutoFocusCanDo;
        boolean autoExposure = mIsAutoExposureCanDo;

        if (autoFocus) {
            mAFRegions = initializeFocusAreas(x, y, AF_REGION_BOX_FACTOR);
        }
        if (autoExposure) {
            mAERegions = initializeFocusAreas(x, y, AE_REGION_BOX_FACTOR);
        }

        if (autoFocus) {
            mMainHandler.obtainMessage(MSG_SHOW_ACTIVE_FOCUS, x, y)
                    .sendToTarget();
        } else if (autoExposure) {
            mMainHandler.obtainMessage(MSG_SHOW_METER, x, y)
                    .sendToTarget();
        }
        setAeLockForced(false);
        mMainHandler.removeMessages(MSG_LOCK_AE);
        mMainHandler.sendEmptyMessageDelayed(MSG_LOCK_AE, 300);
        mLongPressAEAFLocked = SystemClock.elapsedRealtimeNanos();
        resetTouchAeAfDeprecatedFlag();
        mMainHandler.removeMessages(MSG_RESET_TOUCH_FOCUS);
        mMainHandler.removeMessages(MSG_TOUCH_AE_AF_DEPRECATED);
        if (autoFocus) {
            updateCurrentAfMode(CaptureRequest.CONTROL_AF_MODE_AUTO);
            onStartAfTrigger();
            // LOCKING makes onFocusStateUpdate set LOCKED when the active focus ends, instead of
            // dropping the region as it does after a tap.
            mAfLockState = AfLockState.AF_STATE_LOCKING;
        } else if (autoExposure) {
            sendSettingChangeRequest();
        }
    }

    private void resetTouchAeAfDeprecatedFlag() {
        // Ends motion watching: both flags are cleared, both baselines are dropped, and the
        // listeners are unregistered, so the next watch starts from new readings.
        LogUtil.d(TAG,"resetTouchAeAfDeprecatedFlag: ");
        mTouchAeAfDeprecated = false;
        mTouchAeAfDeprecated2 = false;
        mLastAcc = null;
        mLastDegrees = null;
        unregisterMotionSensor();
    }

    @Override
    public void onDragMove(int x, int y, int dragType) {
        LogUtil.d(TAG, "[onDragMove] start x = " + x + ", y = " + y + ", type = " + dragType);

        if (!mInitialized) {
            LogUtil.e(TAG, "[onDragMove] preview area has not init!");
            return;
        }

        if (mIsManualFocusMode) {
            LogUtil.v(TAG, "[onDragMove] is manual focus, ignore!");
            return;
        }
        updateCurrentAfMode(CaptureRequest.CONTROL_AF_MODE_AUTO);
        if (dragType == 1) {
            mMainHandler.obtainMessage(MSG_SHOW_ACTIVE_FOCUS, x, y)
                    .sendToTarget();
            return;
        } else if (dragType == 2 && mIsAutoExposureCanDo) {
            mAERegions = initializeFocusAreas(x, y, AE_REGION_BOX_FACTOR);
            mMainHandler.obtainMessage(MSG_SHOW_METER, x, y)
                    .sendToTarget();
            sendSettingChangeRequest();
        }
        LogUtil.d(TAG, "[onDragMove] end x = " + x + ", y = " + y + ", type = " + dragType);
    }

    @Override
    public void onDragEnd(int x, int y, int dragType) {
        LogUtil.d(TAG, "[onDragEnd] start x = " + x + ", y = " + y + ", type = " + dragType);
        if (!mInitialized) {
            LogUtil.e(TAG, "[onDragEnd] preview area has not init!");
            return;
        }

        if (mIsManualFocusMode) {
            LogUtil.v(TAG, "[onDragEnd] is manual focus, ignore!");
            return;
        }
        //not reset touch focus when AELock & AFLock
        mNeedResetTouchFocus = false;
        if ((dragType & 2) == 2 && mIsAutoExposureCanDo) {
            mAERegions = initializeFocusAreas(x, y, AE_REGION_BOX_FACTOR);
            mMainHandler.obtainMessage(MSG_SHOW_METER, x, y)
                    .sendToTarget();
            sendSettingChangeRequest();
        }
        if ((dragType & 1) == 1 && mIsAutoFocusCanDo) {
            mAFRegions = initializeFocusAreas(x, y, AF_REGION_BOX_FACTOR);
            updateCurrentAfMode(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            onCancelAfTrigger();
            mMainHandler.obtainMessage(MSG_SHOW_ACTIVE_FOCUS, x, y)
                    .sendToTarget();
        }
        mAfLockState = AfLockState.AF_STATE_UNLOCKED;
        LogUtil.d(TAG, "[onDragEnd] end x = " + x + ", y = " + y + ", type = " + dragType);
    }

    /**
     * Updates the exposure compensation index.
     * @param ev the new exposure compensation index
     * @return whether the value changed and the request needs to be refreshed
     */
    private boolean setExposure(int ev) {
        if (LogUtil.isLoggable(Log.DEBUG)) {
            LogUtil.d(TAG, "[setExposure] value = " + ev + ", min = "
                    + mMinExposureCompensation + ", max = " + mMaxExposureCompensation);
        }

        if (ev < mMinExposureCompensation || ev > mMaxExposureCompensation) {
            LogUtil.w(TAG, "[setExposure] invalid exposure range: " + ev);
            return false;
        }

        if(mCurrentExposureValue != ev && isNeedChangeExposureValue()){
            mCurrentExposureValue = ev;
            return true;
        }
        LogUtil.d(TAG, "[setExposure] exposure value needn't change..");
        return false;
    }

    private void onStartAfTrigger() {
        // START and CANCEL go through the same one-shot sender; only START sets
        // mAutoFocusTriggered.
        sendAfTriggerCaptureRequest(CaptureRequest.CONTROL_AF_TRIGGER_START);
    }

    private void onCancelAfTrigger() {
        sendAfTriggerCaptureRequest(CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
    }

    /**
     * Lock or unlock the Ae immediately.
     * @param lock whether lock the AE.
     */
    public void setAeLockForced(boolean lock) {
        // Unlike setAeLock, this always applies the flag when the device supports the lock.
        // Unlocking outside an active touch focus also queues MSG_RESET_TOUCH_FOCUS, so the touch
        // region is dropped with the lock.
        if (mIsAeLockAvailable != null && mIsAeLockAvailable) {
            LogUtil.i(TAG, "[setAeLock] lock = " + lock);
            mAeLock = lock;
            sendSettingChangeRequest();
            if(!lock && !mIsActiveFocusing){
                mMainHandler.sendEmptyMessage(MSG_RESET_TOUCH_FOCUS);
            }
        } else {
            LogUtil.w(TAG, "[setAeLock] Ae lock not supported");
        }
    }
    /**
     * Lock or unlock the Ae. Outside SPRD and panorama, the lock is skipped
     * while no exposure compensation has been applied.
     * @param lock whether lock the AE.
     */
    public void setAeLock(boolean lock) {
        if (mIsAeLockAvailable != null && mIsAeLockAvailable) {
            // On other platforms outside panorama, with index 0 the request is still refreshed so
            // other features' settings go out, but mAeLock keeps its current value for both lock
            // and unlock.
            if (!ProductConfig.isSPRD && mCurrentExposureValue == 0
                    && !CameraModeTag.isPanoramaMode(mSubModeId)) {
                // need to config capture request to flush the setting from
                // features
                sendSettingChangeRequest();
                LogUtil.d(TAG, "[setAeLock] Ae has not changed. filter lock action...");
                return;
            }
            mAeLock = lock;
            sendSettingChangeRequest();
            if(!lock){
                mMainHandler.sendEmptyMessage(MSG_RESET_TOUCH_FOCUS);
            }
        } else {
            LogUtil.w(TAG, "[setAeLock] Ae lock not supported");
        }
    }
    /**
     * Lock or unlock af. Unlocking also resets the touch focus.
     * @param lock whether lock af.
     */
    public void setAfLock(boolean lock) {
        // Only records the flag, which is not written into requests. Unlocking queues a touch
        // reset so the region is released as well.
        mAfLock = lock;
        if (!lock) {
            mMainHandler.sendEmptyMessage(MSG_RESET_TOUCH_FOCUS);
        }
    }

    public void lock3A(boolean lock) {
        // Locks or unlocks AE, AWB and AF together. AE lock stays false when no compensation is
        // set outside panorama. Locking sends an AF START and unlocking sends a CANCEL plus a
        // touch reset; those trigger commands carry the new lock flags in their settings refresh.
        LogUtil.i(TAG, "[lock3A] " + lock);
        if (mIsAeLockAvailable != null && mIsAeLockAvailable) {
            LogUtil.d(TAG, "[lockAeAf] Ae lock = " + lock);
            mAeLock = lock;
            if (mCurrentExposureValue == 0 &&
                    !CameraModeTag.isPanoramaMode(mSubModeId)) {
                mAeLock = false;
                LogUtil.i(TAG, "[lockAeAf] not adjust Touch-AE, reset Ae lock false...");
            }
        }
        if(mIsAwbLockAvailable != null && mIsAwbLockAvailable) {
            LogUtil.w(TAG, "[lock3A] Awb lock = " + lock);
            mAwbLock = lock;
        }

        mAfLock = lock;
        if(lock) {
            onStartAfTrigger();
        } else {
            onCancelAfTrigger();
            mMainHandler.sendEmptyMessage(MSG_RESET_TOUCH_FOCUS);
        }
    }

    @Override
    public boolean onShutterButtonClick() {
        if (!mInitialized) {
            return false;
        }
        if (CameraModeTag.isVideoMode(mSubModeId) || mIsManualFocusMode ||
                CameraModeTag.isPanoramaMode(mSubModeId)) {
            return false;
        }
        boolean waitingAeAfForShot = mStatus == WAITING_FOR_SHOT;
        LogUtil.w(TAG, "[onShutterButtonClick] waitingAeAfForShot = " + waitingAeAfForShot +
                ", mIsActiveFocusing =" + mIsActiveFocusing);
        if (!waitingAeAfForShot) {
            mModuleRequester.beforePreCapture();
            // Pending touch resets are canceled so the touched region and lock stay fixed through
            // the capture.
            mMainHandler.removeMessages(MSG_RESET_TOUCH_FOCUS);
            mMainHandler.removeMessages(MSG_TOUCH_AE_AF_DEPRECATED);
            mStatus = WAITING_FOR_SHOT;
            mSendCaptureRequest = false;
            if (mIsAutoFocusCanDo) {
                // AF is already sweeping from a touch, so no new trigger is sent.
                // mAfTriggerRequestCode 0 lets any result with a locked AF state end the wait.
                if (mIsActiveFocusing) {
                    // we don't have to wait for the af trigger and just process
                    // the ae stuff.
                    // indicate no af trigger request is sent.
                    mAfTriggerRequestCode = 0;
                    // enter the torch capture logic if need the flash
                    if ("on".equals(mModuleRequester.getPreferenceValueForKey(
                            "pref_camera_flashmode_key"))) {
                        mForceTorch = true;
                        updateFlashMode("torch");
                        mPreCaptureState = STATE_WAITING_AE_TORCH;
                        mPreCaptureTimeStamp = SystemClock.elapsedRealtime();
                        mMainHandler.sendEmptyMessageDelayed(
                                MSG_PRE_CAPTURE_TIMEOUT, TRIGGER_CAPTURE_TORCH_WAIT_TIME);
                    } else {
                        mPreCaptureState = STATE_WAITING_AF_LOCK;
                        mMainHandler.sendEmptyMessageDelayed(
                                MSG_PRE_CAPTURE_TIMEOUT, TRIGGER_CAPTURE_WAIT_TIME);
                    }
                }else if (mModuleRequester.needAFLock()){// switch to auto AF and wait for it before capturing
                    updateCurrentAfMode(CaptureRequest.CONTROL_AF_MODE_AUTO);
                    mPreCaptureState = STATE_WAITING_AF_MODE_AUTO;
                } else if (needAfTrigger()) {
                    if ("on".equals(mModuleRequester.getPreferenceValueForKey(
                            "pref_camera_flashmode_key"))) {
                        mForceTorch = true;
                        updateFlashMode("torch");
                        mPreCaptureState = STATE_WAITING_AE_TORCH;
                        mPreCaptureTimeStamp = SystemClock.elapsedRealtime();
                        mMainHandler.sendEmptyMessageDelayed(
                                MSG_PRE_CAPTURE_TIMEOUT, TRIGGER_CAPTURE_TORCH_WAIT_TIME);
                    } else {
                        // The AF trigger is sent first. Then handlePreCapture sees a locked AF
                        // state and moves to AE precapture or lock, or the 800 ms timeout does
                        // that step in its place.
                        onStartAfTrigger();
                        // wait af converge state,then pre-capture ,no matter the result is success or timeout
                        mPreCaptureState = STATE_WAITING_AF_LOCK;
                        mMainHandler.sendEmptyMessageDelayed(
                                MSG_PRE_CAPTURE_TIMEOUT, TRIGGER_CAPTURE_WAIT_TIME);
                    }
                } else {
                    // Let's capture directly with fixed AF.
                    onCaptureReady();
                }
            } else {
                // Without a focuser, the flash-ratio-off timeout is armed first so the shot fires
                // after 1.5 s even if AE never settles. A rear camera with flash on waits 1 s of
                // torch in STATE_WAITING_AE_TORCH_NOT_AF, which the AE-only branch of
                // handlePreCapture handles.
                if (ProductConfig.isFlashRatioOff()) {
                    // capture on timeout
                    mMainHandler.sendEmptyMessageDelayed(
                            MSG_PRE_CAPTURE_TIMEOUT, PRE_CAPTURE_WAIT_TIME);
                }

                String flashMode = mModuleRequester.getPreferenceValueForKey(
                        "pref_camera_flashmode_key");
                if (!Utils.isFrontCamera(mCameraId) && "on".equals(flashMode)) {
                    mForceTorch = true;
                    updateFlashMode("torch");
                    mPreCaptureState = STATE_WAITING_AE_TORCH_NOT_AF;
                    mPreCaptureTimeStamp = SystemClock.elapsedRealtime();
                } else if (needAePreCapture()) {
                    sendAePreCaptureRequest();
                } else {
                    onCaptureReady();
                }
            }

            mModuleRequester.onPreCapture();
        }
        return true;
    }

    private void updateFlashMode(String flashMode) {
        // Writes the flash mode straight into the live preview builder and refreshes the preview
        // without a feature rebuild, so the torch turns on at once.
        CaptureRequest.Builder requestBuilder = mModuleReference.getPreviewRequestBuilder();
        mModuleReference.getSettingProxy().updateFlashMode(flashMode,requestBuilder);
        mModuleRequester.updatePreview(false);
    }

    @Override
    public boolean onShutterButtonLongPressed() {
        LogUtil.d(TAG, "[onShutterButtonLongPressed] mInitialized = "
                + mInitialized + ", mSubModeId = " + mSubModeId);
        if (!mInitialized) {
            return false;
        }
        if (mSubModeId != 0) {
            return false;
        }
        mLongPressCanceled = false;
        return mStatus == WAITING_FOR_SHOT || mStatus == WAITING_FOR_BURST_SHOT;
    }

    @Override
    public boolean onShutterButtonLongPressCanceled() {
        LogUtil.d(TAG, "onShutterButtonLongPressCanceled");
        mLongPressCanceled = true;
        return false;
    }

    private boolean needAfTrigger() {
        // In flash auto mode the trigger is skipped when the scene does not seem to need flash. On
        // QCOM that is unless AE reports FLASH_REQUIRED or the last request locked AE; on MTK it
        // is when AE is converged. Otherwise checkFlashAndHdrValue decides.
        String flashMode = mModuleReference.getSettingProxy().getPreferenceValueFromKey(
                "pref_camera_flashmode_key");
        if ("auto".equals(flashMode)) {
            if (ProductConfig.isQCOM) {
                if (mLastAeState != CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED
                        && !mAeLockInCaptureResult) {
                    LogUtil.d(TAG, "[needAfTrigger] no need trigger aeState = " + mLastAeState);
                    return false;
                }
            }
            if (ProductConfig.isMTK) {
                if (mLastAeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                    LogUtil.d(TAG, "[needAfTrigger] no need trigger");
                    return false;
                }
            }
        }
        boolean needTrigger = checkFlashAndHdrValue();
        LogUtil.d(TAG, "[needAfTrigger] needAfTrigger = " + needTrigger);
        return needTrigger;
    }

    private boolean needAePreCapture() {
        // With screen flash on the front camera, AE precapture depends only on whether screen
        // flash is active, whatever the flash and HDR settings.
        if (ProductConfig.isSupportScreenFlash && Utils.isFrontCamera(mCameraId)) {
            return mModuleReference.getSettingProxy().isScreenFlashActive();
        }
        boolean needCapture = checkFlashAndHdrValue();
        LogUtil.d(TAG, "[needAePreCapture] needAePreCapture = " + needCapture);
        return needCapture;
    }

    private boolean checkFlashAndHdrValue() {
        // True only with HDR off and flash "on" or "auto". For example, "auto" with HDR on gives
        // false, and "off" always gives false.
        String flashMode = mModuleReference.getSettingProxy().getPreferenceValueFromKey(
                "pref_camera_flashmode_key");
        boolean isHdrOn = mModuleReference.getSettingProxy().isHdrActive();
        boolean isFlashOnOrAutoFlash = "on".equals(flashMode) || "auto".equals(flashMode);
        LogUtil.d(TAG, "[checkFlashAndHdrValue] hdrActive "
                + isHdrOn + ", flashOnOrAuto = " + isFlashOnOrAutoFlash);
        return !isHdrOn && (isFlashOnOrAutoFlash);
    }

    /**
     * Sets mAutoFocusTriggered on the caller's thread, START giving true and anything else false.
     * On the module executor it then configures features, builds a one-shot request and captures
     * it with mPreviewCallback, so its result goes through the same state tracking. synchronized
     * covers only the posting, not the executor work.
     */
    private synchronized void sendAfTriggerCaptureRequest(final int afTriggerState) {
        LogUtil.d(TAG, "[sendAfTriggerCaptureRequest] start afTriggerState = " + afTriggerState);
        if (mModuleReference == null || mModuleRequester == null) {
            LogUtil.w(TAG, "[sendAfTriggerCaptureRequest] mModuleReference or"
                    + " mModuleRequester is null...");
            return;
        }
        mAutoFocusTriggered = afTriggerState == CaptureRequest.CONTROL_AF_TRIGGER_START;
        mModuleRequester.submitToModuleExecutor(new ParamsCommand() {

            @Override
            public void execute(Object... params) {
                // The command may run after preview stopped or the session closed; it then sends
                // nothing and skips the settings refresh.
                if (!isPreviewStarted) {
                    LogUtil.w(TAG, "[sendAfTriggerCaptureRequest] isPreviewStarted is false...");
                    return;
                }
                CameraCaptureSession session = mModuleReference.getCameraCaptureSession();
                if(null == session){
                    LogUtil.w(TAG, "[sendAfTriggerCaptureRequest] session is null");
                    return;
                }
                mModuleRequester.configCaptureRequestViaFeatures(null, null);
                CaptureRequest request = mModuleReference.getAeAfTriggerCaptureRequest(
                        afTriggerState, false);
                if (null == request) {
                    LogUtil.w(TAG, "[sendAfTriggerCaptureRequest] request is null");
                    return;
                }
                // The request hash is kept only while a shot is pending, so checkAfStateOk waits
                // for this trigger's own result rather than an older frame.
                if (afTriggerState == CaptureRequest.CONTROL_AF_TRIGGER_START
                        && (mStatus == WAITING_FOR_SHOT
                        || mStatus == WAITING_FOR_BURST_SHOT)) {
                    mAfTriggerRequestCode = request.hashCode();
                    LogUtil.d(TAG, "sendAfTriggerCaptureRequest mAfTriggerRequestCode = "
                            + mAfTriggerRequestCode);
                }
                try {
                    // super slow motion uses a high speed session
                    if (mSubModeId == 11) {
                        // The session is wrapped when needed. If it is not high-speed, no trigger
                        // is sent, but the settings are still refreshed below.
                        ProxySession proxy = session instanceof ProxySession
                                ? (ProxySession) session : new ProxySession(session);
                        if (proxy.isHighSpeedCaptureSession()) {
                            session.captureBurst(proxy
                                    .createHighSpeedRequestList(request), mPreviewCallback, null);
                        }
                    } else {
                        session.capture(request, mPreviewCallback, null);
                    }
                } catch (CameraAccessException | IllegalArgumentException
                        | IllegalStateException e) {
                    LogUtil.e(TAG, "[sendAfTriggerCaptureRequest] exception = ", e);
                }
                // The repeating request is rebuilt afterwards, so it again carries the IDLE
                // trigger and any changed regions or locks.
                sendSettingChangeRequest();
                LogUtil.d(TAG, "[sendAfTriggerCaptureRequest] end.");
            }
        });
    }

    /**
     * Sends one request from getAeAfTriggerCaptureRequest with AF START and the AE flag set to
     * mIsAutoExposureCanDo, and keeps its hash for checkAeStateOk. The state moves to
     * STATE_WAITING_AE_PRECAPTURE even when there is no session or capture throws, but not when no
     * request is built.
     */
    private void sendAePreCaptureRequest() {
        LogUtil.d(TAG, "[sendAePreCaptureRequest] start.");
        if (mModuleReference == null || mModuleRequester == null) {
            LogUtil.w(TAG, "[sendAePreCaptureRequest] mModuleReference or"
                    + " mModuleRequester is null...");
            return;
        }
        mModuleRequester.submitToModuleExecutor(new ParamsCommand() {

            @Override
            public void execute(Object... params) {
                mModuleRequester.configCaptureRequestViaFeatures(null, null);
                CaptureRequest request = mModuleReference.getAeAfTriggerCaptureRequest(
                        CaptureRequest.CONTROL_AF_TRIGGER_START, mIsAutoExposureCanDo);
                if (null == request) {
                    return;
                }
                mAePreCaptureRequestCode = request.hashCode();

                CameraCaptureSession session = mModuleReference.getCameraCaptureSession();
                if (null != session) {
                    try {
                        LogUtil.d(TAG, "[sendAePreCaptureRequest] send AePreCapture to session...");
                        session.capture(request, mPreviewCallback, null);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        LogUtil.e(TAG, "[sendAePreCaptureRequest] exception = ", e);
                    }
                }
                mPreCaptureState = STATE_WAITING_AE_PRECAPTURE;
                LogUtil.d(TAG, "[sendAePreCaptureRequest] end.");
            }
        });
    }

    /**
     * Used after the torch wait. It sets mAutoFocusTriggered, sends the combined trigger request
     * and keeps its hash in mAePreCaptureRequestCode, so checkAeStateOk waits for this request;
     * the caller sets STATE_WAITING_AE_AND_AF.
     */
    private void sendAeAfCaptureRequest() {
        LogUtil.d(TAG, "[sendAeAfCaptureRequest] start.");
        if (mModuleReference == null || mModuleRequester == null) {
            LogUtil.w(TAG, "[sendAeAfCaptureRequest] mModuleReference or"
                    + " mModuleRequester is null...");
            return;
        }

        mAutoFocusTriggered = true;
        mModuleRequester.submitToModuleExecutor(new ParamsCommand() {

            @Override
            public void execute(Object... params) {
                mModuleRequester.configCaptureRequestViaFeatures(null, null);
                CaptureRequest request = mModuleReference.getAeAfTriggerCaptureRequest(
                        CaptureRequest.CONTROL_AF_TRIGGER_START);
                mModuleRequester.configCaptureRequestViaFeatures(null, null);
                if (null == request) {
                    return;
                }
                mAePreCaptureRequestCode = request.hashCode();

                CameraCaptureSession session = mModuleReference.getCameraCaptureSession();
                if (null != session) {
                    try {
                        LogUtil.d(TAG, "[sendAeAfCaptureRequest] "
                                + "send AePreCapture and Af to session...");
                        session.capture(request, mPreviewCallback, null);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        LogUtil.e(TAG, "[sendAeAfCaptureRequest] exception = ", e);
                    }
                }
                LogUtil.d(TAG, "[sendAeAfCaptureRequest] end.");
            }
        });
    }

    /**
     * Last step before the shot. With a touch or long-press lock it sends an AE lock as the
     * repeating request and waits for LOCKED. With flash on it waits for AE to converge. Otherwise
     * the shot goes at once through onCaptureReady.
     */
    private void lockAeOrJustCapture() {
        LogUtil.i(TAG, "lockAeOrJustCapture: ");
        // check ae lock here
        if (isNeedLockAe()) {
            // touch AE/AF is active, lock AE before capturing
            mAeLock = true;
            // The lock request replaces the repeating request so every later frame holds AE. The
            // state changes to STATE_WAITING_AE_LOCK on the executor, after the request is
            // submitted.
            mModuleRequester.submitToModuleExecutor(new ParamsCommand() {

                @Override
                public void execute(Object... params) {
                    mModuleRequester.configCaptureRequestViaFeatures(null, null);
                    CaptureRequest request = mModuleReference
                            .getLockAeCaptureRequest();
                    if (null == request) {
                        return;
                    }
                    CameraCaptureSession session = mModuleReference
                            .getCameraCaptureSession();
                    if (null != session) {
                        try {
                            LogUtil.d(TAG, "[sendLockAeCaptureRequest] send ae lock to session...");
                            session.setRepeatingRequest(request, mPreviewCallback, null);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            LogUtil.e(TAG, "[sendLockAeCaptureRequest] exception = ", e);
                        }
                    }
                    mPreCaptureState = STATE_WAITING_AE_LOCK;
                }
            });
        } else if ("on".equals(mModuleRequester.getPreferenceValueForKey(
                "pref_camera_flashmode_key"))) {
            mPreCaptureState = STATE_WAITING_AE_CONVERGED;
        } else {
            onCaptureReady();
        }
    }

    private boolean isNeedLockAe() {
        // True during an active long-press lock, or during a long-press shutter when compensation
        // is set or a touch AE region is in use. For example, after onLongPressed sets the press
        // time it is true; after a tap resets it to -1 with mIsLongPress false, it is false.
        return (mIsLongPress && (mCurrentExposureValue != 0
                || mAERegions != ZERO_WEIGHT_3A_REGION))
               || mLongPressAEAFLocked >= 0;
    }

    /**
     * Needs a triggered AF and a locked AF state, focused or not. Only the result of the tracked
     * trigger request ends the wait, or any result when the code is 0. An unlocked result of that
     * request sets the code to 0, so the next locked result of any request ends the wait.
     */
    private boolean checkAfStateOk(CaptureResult result) {
        if (!mAutoFocusTriggered) {
            LogUtil.d(TAG, "[checkAfStateOk] has not trigger Af");
            return false;
        }
        boolean afStateOk = mLastAfState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                || mLastAfState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED;
        if (Log.isLoggable(DEBUG_TAG, Log.DEBUG)) {
            LogUtil.d(DEBUG_TAG, "[checkAfStateOk] mLastAfState = " + mLastAfState
                    + ", mAfTriggerRequestCode = " + mAfTriggerRequestCode
                    + ", result code = " + result.getRequest().hashCode()
                    + ", isAfStateOk = " + afStateOk);
        }
        if (afStateOk) {
            if (mAfTriggerRequestCode == result.getRequest().hashCode()
                    || mAfTriggerRequestCode == 0) {
                LogUtil.d(TAG, "[checkAfStateOk] af state ok, afState = "
                        + mLastAfState);
                mIsActiveFocusing = false;
                return true;
            }
        } else {
            if (mAfTriggerRequestCode == result.getRequest().hashCode()) {
                LogUtil.d(TAG, "[checkAfStateOk] af lock request result received, but not focused");
                mAfTriggerRequestCode = 0;
            }
        }
        return false;
    }

    /**
     * AE counts as ready when converged, flash-required, or locked here through mAeLock. Only the
     * tracked precapture request's result then ends the wait, or any result once the code is 0. A
     * not-ready result of that request sets the code to 0, so later ready frames are accepted.
     */
    private boolean checkAeStateOk(CaptureResult result) {
        if (Log.isLoggable(DEBUG_TAG, Log.DEBUG)) {
            LogUtil.d(DEBUG_TAG, "[checkAeStateOk] aeState = " + mLastAeState
                    + ", mAePreCaptureRequestCode = " + mAePreCaptureRequestCode
                    + ", request code = " + result.getRequest().hashCode());
        }

        if (!(isAeStateOk() || mAeLock)) {
            if (mAePreCaptureRequestCode == result.getRequest().hashCode()) {
                LogUtil.d(TAG, "[checkAeStateOk] ae trigger request result received, "
                        + "but not converged");
                mAePreCaptureRequestCode = 0;
            }
            return false;
        }
        boolean aeStateOk = mAePreCaptureRequestCode == result.getRequest().hashCode()
                || mAePreCaptureRequestCode == 0;
        if (aeStateOk) {
            LogUtil.d(TAG, "[checkAeStateOk] ae state ok, " + "aeState = " + mLastAeState);
        }
        return aeStateOk;
    }

    /**
     * Reads the AE state from this result itself, not from mLastAeState, and also accepts LOCKED;
     * a result without an AE state never counts as converged.
     */
    private boolean checkAeConverged(CaptureResult result) {
        if (Log.isLoggable(DEBUG_TAG, Log.DEBUG)) {
            LogUtil.d(DEBUG_TAG, "[checkAeStateOk] aeState = " + mLastAeState
                    + ", mAePreCaptureRequestCode = " + mAePreCaptureRequestCode
                    + ", request code = " + result.getRequest().hashCode());
        }
        Integer aeMode = result.get(CaptureResult.CONTROL_AE_STATE);
        Log.i(TAG, "checkAeConverged: "+aeMode);
        return aeMode != null && (aeMode == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED
                || aeMode == CaptureResult.CONTROL_AE_STATE_CONVERGED
                || aeMode == CaptureResult.CONTROL_AE_STATE_LOCKED);
    }

    /**
     * Converged or flash-required, from the last stored AE state.
     */
    private boolean isAeStateOk() {
        return mLastAeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED
                || mLastAeState == CaptureResult.CONTROL_AE_STATE_CONVERGED;
    }

    /**
     * Moves the sequence to STATE_AE_LOCKED as a side effect, so it is called only where the shot
     * follows.
     */
    private boolean checkAeStateLocked() {
        boolean isAeStateLocked = mLastAeState == CaptureResult.CONTROL_AE_STATE_LOCKED;
        if (isAeStateLocked) {
            mPreCaptureState = STATE_AE_LOCKED;
        }
        LogUtil.d(TAG, "[checkAeStateLocked] isAeStateLocked = " +
                isAeStateLocked + ", mLastAeState = " + mLastAeState);
        return isAeStateLocked;
    }

    /**
     * Returns true only when a reported AE state differs from the stored one. The AE lock flag is
     * read from the result's request, not the result, and a missing key counts as unlocked.
     */
    private boolean checkAeState(CaptureResult result) {
        boolean updated = false;
        if (mIsAutoExposureCanDo) {
            Integer aeState = result.get(TotalCaptureResult.CONTROL_AE_STATE);
            if (aeState != null && mLastAeState != aeState) {
                mLastAeState = aeState;
                LogUtil.d(TAG, "[checkAndUpdatedAeAfState] aeState = " + aeState);
                updated = true;
            }
        }
        Boolean aeLock = result.getRequest().get(CaptureRequest.CONTROL_AE_LOCK);
        mAeLockInCaptureResult = (null == aeLock || !aeLock)? false : true;
        return updated;
    }

    /**
     * Returns true only when the AF state changed. Consecutive INACTIVE results are counted:
     * during a long-press lock the second one in a row resets the touch focus at once and clears
     * the indicator. For example INACTIVE, INACTIVE gives count 2 and a reset; a third gives 3 and
     * no repeat.
     */
    private boolean checkAfState(CaptureResult result) {
        boolean updated = false;
        if (mIsAutoFocusCanDo) {
            Integer afState = result.get(TotalCaptureResult.CONTROL_AF_STATE);
            if (afState != null && afState != mLastAfState) {
                mLastAfState = afState;
                LogUtil.d(TAG, "[checkAndUpdatedAeAfState] afState = " + afState);
                updated = true;
            }

            // count consecutive inactive AF states
            if (null !=  afState &&
                    afState == CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                mAfInactiveStateTimes++;
                // the second inactive state after a long press resets the touch focus
                if (mLongPressAEAFLocked > 0 && mAfInactiveStateTimes == 2) {
                    resetTouchFocus(true);
                    mMainHandler.removeMessages(MSG_CLEAR_FOCUS);
                    mMainHandler.obtainMessage(MSG_CLEAR_FOCUS,false).sendToTarget();
                }
            } else {
                mAfInactiveStateTimes = 0;
            }
        }
        return updated;
    }

    /**
     * Advances the sequence by one step per result and splits on the device's abilities: both AE
     * and AF, or AE only. A device without AE control never advances here and relies on the
     * timeout or on a direct onCaptureReady.
     */
    private void handlePreCapture(CaptureResult result) {
        if (mSendCaptureRequest) {
            return;
        }
        if (mIsAutoExposureCanDo && mIsAutoFocusCanDo) {
            if (mPreCaptureState == STATE_WAITING_AF_MODE_AUTO) {
                // Waits until a result reports AUTO AF mode, which confirms that the mode switch
                // from onShutterButtonClick reached the device.
                if (result.get(CaptureResult.CONTROL_AF_MODE)
                        == CaptureResult.CONTROL_AF_MODE_AUTO) {
                    onCaptureReady();
                }
            } else if(mPreCaptureState == STATE_WAITING_AE_TORCH){
                // The torch is given more than 1000 ms to light the scene before the combined AE
                // and AF trigger goes out.
                if (SystemClock.elapsedRealtime() - mPreCaptureTimeStamp > 1000) {
                    LogUtil.d(TAG,"handlePreCapture: STATE_WAITING_AE_TORCH end");
                    sendAeAfCaptureRequest();
                    mPreCaptureState = STATE_WAITING_AE_AND_AF;
                }
            } else if (mPreCaptureState == STATE_WAITING_AF_LOCK) {
                if (checkAfStateOk(result)) {
                    // The focus animation ends with the AF outcome before the AE step. On MTK an
                    // already converged AE skips precapture; elsewhere precapture runs whenever
                    // needAePreCapture says so.
                    boolean focused = mLastAfState ==
                            CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
                    mMainHandler.obtainMessage(MSG_STOP_ACTIVE_FOCUS_ANIMATION, focused ? 1 : 0,
                            mLongPressAEAFLocked < 0 ? 0 : 1).sendToTarget();
                    if ((!ProductConfig.isMTK || !isAeStateOk()) && needAePreCapture()) {
                        sendAePreCaptureRequest();
                    } else {
                        lockAeOrJustCapture();
                    }
                }
            } else if (mPreCaptureState == STATE_WAITING_AE_PRECAPTURE) {
                if (checkAeStateOk(result)) {
                    lockAeOrJustCapture();
                }
            } else if (mPreCaptureState == STATE_WAITING_AE_LOCK) {
                if (checkAeStateLocked()) {
                    onCaptureReady();
                }
            } else if (mPreCaptureState == STATE_WAITING_AE_BEFORE_AF) {
                // A continuous-picture AF mode gets its own AF trigger after AE is ready, so the
                // sequence goes back to waiting for an AF lock.
                if (checkAeStateOk(result)) {
                    if (mCurrentAFMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                        onStartAfTrigger();
                        mPreCaptureState = STATE_WAITING_AF_LOCK;
                    } else {
                        onCaptureReady();
                    }
                }
            } else if (mPreCaptureState == STATE_WAITING_AE_CONVERGED) {
                if (checkAeConverged(result)) {
                    onCaptureReady();
                }
            } else if (mPreCaptureState == STATE_WAITING_MODE_PRECAPTURE) {
                // In this branch, the next result after the module reported not ready posts the
                // shot without asking the module again.
                postCaptureRequest();
            } else if (mPreCaptureState == STATE_WAITING_AE_AND_AF) {
                // Both halves must pass in the same result. Each check can set its own request
                // code to 0 on a not-ready result of its request, so later frames can end the
                // wait.
                if (checkAeStateOk(result) && checkAfStateOk(result)) {
                    lockAeOrJustCapture();
                }
            }
        } else if (mIsAutoExposureCanDo) {
            if (mPreCaptureState == STATE_WAITING_AE_PRECAPTURE) {
                if (checkAeStateOk(result)) {
                    lockAeOrJustCapture();
                }
            } else if (mPreCaptureState == STATE_WAITING_AE_LOCK) {
                if (checkAeStateLocked()) {
                    if (mLongPressAEAFLocked >= 0) {
                        // For a long-press lock, the meter animation is ended as successful and
                        // locked before the shot.
                        mMainHandler.obtainMessage(MSG_STOP_ACTIVE_FOCUS_ANIMATION, 1, 1).sendToTarget();
                    }
                    onCaptureReady();
                }
            } else if (mPreCaptureState == STATE_WAITING_AE_CONVERGED) {
                if (checkAeConverged(result)) {
                    onCaptureReady();
                }
            } else if (mPreCaptureState == STATE_WAITING_MODE_PRECAPTURE) {
                onCaptureReady();
            } else if (mPreCaptureState == STATE_WAITING_AE_TORCH_NOT_AF) {
                if (SystemClock.elapsedRealtime() - mPreCaptureTimeStamp > 1000) {
                    LogUtil.d(TAG,"handlePreCapture: STATE_WAITING_AE_TORCH_NOT_AF end");
                    sendAePreCaptureRequest();
                }
            }
        }
    }

    private void onCaptureReady() {
        // The module may still be preparing, for example in its own pre-capture work. The sequence
        // then waits in STATE_WAITING_MODE_PRECAPTURE and a later result posts the shot.
        if (mModuleRequester.isModePreCaptureReady()) {
            postCaptureRequest();
        } else {
            mPreCaptureState = STATE_WAITING_MODE_PRECAPTURE;
        }
    }

    private void postCaptureRequest() {
        // Ends the sequence: the timeout is canceled so it cannot fire a second shot, and
        // mSendCaptureRequest makes handlePreCapture ignore later results.
        mPreCaptureState = STATE_CAPTURE_READY;
        mMainHandler.removeMessages(MSG_PRE_CAPTURE_TIMEOUT);
        if (mIsLongPress) {
            mMainHandler.obtainMessage(MSG_BURST_SHOT).sendToTarget();
        } else {
            mMainHandler.obtainMessage(MSG_CAPTURE).sendToTarget();
        }
        mSendCaptureRequest = true;
    }

    private void handleAfStateResult() {
        // In AUTO mode during recording, passive-scan states are dropped here before a message is
        // posted; all other states are converted and handed to the main thread.
        if (mFocusStateUpdateDisabled
                && mLastAfState == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN) {
            return;
        }

        AutoFocusState newAfState = AeAfAwbUtil.convertAfStateToAutoFocusState(mLastAfState);
        mMainHandler.obtainMessage(MSG_FOCUS_STATE_UPDATE, newAfState).sendToTarget();
    }

    /**
     * Handle the af state update.
     *
     * @param newAfState The update value.
     */
    private void onFocusStateUpdate(AutoFocusState newAfState) {
        if (LogUtil.isLoggable(Log.DEBUG)) {
            LogUtil.d(TAG, "[onFocusStateUpdate] start mFocusStateUpdateDisabled = "
                    + mFocusStateUpdateDisabled
                    + ", mNeedShowFocusUi = " + mNeedShowFocusUi
                    + ", mStatus = " + mStatus
                    + ", mNeedPlayFocusSound = " + mNeedPlayFocusSound
                    + ", state = " + newAfState);
        }

        // reset the exposure compensation once passive focus has settled
        if (newAfState == AutoFocusState.AF_PASSIVE_FOCUSED && 0 != mCurrentExposureValue) {
            mMainHandler.sendEmptyMessage(MSG_RESET_EXPOSURE_VALUE);
        }

        if (null == mOutputProxy) {
            LogUtil.w(TAG, "[onFocusStateUpdate] mFocusViewController is null");
            return;
        }

        // While the slider is dragged without a touch focus, focus UI updates are skipped so the
        // indicator does not jump during the drag.
        if (!mIsActiveFocusing && mIsEvChanging) {
            LogUtil.w(TAG, "[onFocusStateUpdate] mIsEvChanging when not touch");
            return;
        }

        switch (newAfState) {
            case AF_PASSIVE_FOCUSED:
            case AF_PASSIVE_UNFOCUSED:
                LogUtil.d(TAG, "[onFocusStateUpdate] passive focus done with af state = "
                        + newAfState);
                // A long-press lock or a running touch focus owns the indicator, so passive
                // results are ignored until it ends.
                if (AeAfAwbUtil.isAfLockActive(mAfLockState) || mIsActiveFocusing) {
                    LogUtil.w(TAG, "[onFocusStateUpdate] ignore the af state: " + newAfState);
                    return;
                }
                mMainHandler.obtainMessage(MSG_STOP_PASSIVE_FOCUS_ANIMATION,
                        newAfState == AutoFocusState.AF_PASSIVE_FOCUSED ? 1 : 0, 0)
                        .sendToTarget();
                mMainHandler.removeMessages(MSG_CLEAR_FOCUS);
                mMainHandler.sendEmptyMessageDelayed(MSG_CLEAR_FOCUS,PASSIVE_FOCUS_HOLD_TIME);
                break;
            case AF_ACTIVE_FOCUSED:
            case AF_ACTIVE_UNFOCUSED:
                LogUtil.d(TAG, "[onFocusStateUpdate] active focus done with af state = "
                        + newAfState);
                // During a pending shot the result goes to checkWorkStatusForAfStateUpdate.
                // Otherwise the animation ends, and a long press becomes LOCKED, while a tap
                // without AF lock drops its AF region and starts the delayed touch reset.
                if (mStatus != IDLE) {
                    checkWorkStatusForAfStateUpdate(newAfState == AutoFocusState.AF_ACTIVE_FOCUSED);
                } else {
                    mMainHandler.removeMessages(MSG_CLEAR_FOCUS);
                    mMainHandler.obtainMessage(MSG_STOP_ACTIVE_FOCUS_ANIMATION,
                            (newAfState == AutoFocusState.AF_ACTIVE_FOCUSED) ? 1 : 0,
                            mLongPressAEAFLocked < 0 ? 0 : 1)
                            .sendToTarget();

                    if (AfLockState.AF_STATE_LOCKING.equals(mAfLockState)) {
                        LogUtil.i(TAG, "onFocusStateUpdate: mAfLockState=" + mAfLockState);
                        mAfLockState = AfLockState.AF_STATE_LOCKED;
                    } else if (!mAfLock) {
                        LogUtil.i(TAG, "onFocusStateUpdate: AF_ACTIVE done, delay deprecate");
                        mAFRegions = ZERO_WEIGHT_3A_REGION;
                        resetTouchFocus();
                    }
                }

                // Cleared whatever the outcome, so later passive updates reach the UI again.
                mIsActiveFocusing = false;
                break;
            case AF_INACTIVE:
                checkWorkStatusForAfStateUpdate(false);
                break;
            case AF_PASSIVE_SCAN:
                LogUtil.d(TAG, "[onFocusStateUpdate] passive focus start with af state = "
                        + newAfState + " , mNeedShowFocusUi = "+ mNeedShowFocusUi);
                if (AeAfAwbUtil.isAfLockActive(mAfLockState) || mIsActiveFocusing) {
                    LogUtil.w(TAG, "[onFocusStateUpdate] ignore the af state = " + newAfState);
                    return;
                }

                if (mFocusStateUpdateDisabled) {
                    LogUtil.w(TAG, "[onFocusStateUpdate] disable update passive focus state ");
                    return;
                }
                mIsEvChanging = false;
                // A new passive scan means continuous AF took over, so the touch AF region is
                // dropped and the passive indicator is shown unless a face is tracked.
                mAFRegions = ZERO_WEIGHT_3A_REGION;
                LogUtil.i(TAG, "onFocusStateUpdate: AF_PASSIVE_SCAN" + " af="+mAFRegions[0]);
                if (mNeedShowFocusUi) {
                    mMainHandler.obtainMessage(MSG_CLEAR_FOCUS,false).sendToTarget();
                    if (!mIsFaceDetected) {
                        mMainHandler.obtainMessage(MSG_AF_PASSIVE_SCAN).sendToTarget();
                    }
                }
                break;
        }
        LogUtil.d(TAG, "[onFocusStateUpdate] end..");
    }

    private void checkWorkStatusForAfStateUpdate(boolean focused) {
        // Only for a pending single shot: the active-focus animation ends, the indicator clears
        // after 150 ms, the timeout is canceled, and MSG_CAPTURE fires the shutter without waiting
        // for handlePreCapture.
        if (mStatus == WAITING_FOR_SHOT) {
            mMainHandler.obtainMessage(MSG_STOP_ACTIVE_FOCUS_ANIMATION,
                    focused ? 1 : 0, mLongPressAEAFLocked < 0 ? 0 : 1).sendToTarget();
            Message resetTouchFocusMsg = mMainHandler.obtainMessage(MSG_CLEAR_FOCUS,false);
            mMainHandler.removeMessages(MSG_CLEAR_FOCUS);
            mMainHandler.sendMessageDelayed(resetTouchFocusMsg, PASSIVE_FOCUS_HOLD_TIME);
            LogUtil.d(TAG, "[onFocusStateUpdate] active focus done, mLastAeState = "
                    + mLastAeState + ", mLastAfState = " + mLastAfState);

            mMainHandler.removeMessages(MSG_PRE_CAPTURE_TIMEOUT);
            mMainHandler.obtainMessage(MSG_CAPTURE).sendToTarget();

        }
    }

    public boolean updateCurrentAfMode(int mode) {
        // Returns true only when the mode changed, and reports the change to the 3a_mode
        // responder. Callers use the result to decide whether the request needs a rebuild; -1
        // makes configCaptureRequest pick the mode again.
        LogUtil.d(TAG, "[updateCurrentAfMode] current afMode = " + mCurrentAFMode
                + ", new afMode = " + mode);
        if (mCurrentAFMode == mode) {
            return false;
        }
        mCurrentAFMode = mode;
        onSpecificStatusChanged(mFocusModeResponder, "af_mode", String.valueOf(mode));
        return true;
    }

    /**
     * Ends a shutter sequence. It returns to IDLE, turns off a forced torch and, when no
     * long-press lock is active, either starts the touch reset or unwinds the sequence. It sends
     * one settings refresh only if something changed.
     */
    private void restoreShutterFlags() {
        mStatus = IDLE;
        mSendCaptureRequest = false;
        boolean needSettingRequest = false;

        mNeedPlayFocusSound = true;
        // turn off the torch forced for the capture
        if (mForceTorch) {
            mForceTorch = false;
            CaptureRequest.Builder requestBuilder =
                    mModuleReference.getPreviewRequestBuilder();
            mModuleReference.getSettingProxy().updateFlashMode("off",requestBuilder);
            needSettingRequest = true;
        }

        LogUtil.i(TAG, "restoreShutterFlags: state=" + mPreCaptureState
                + ", reset=" + mNeedResetTouchFocus + ", lock=" + mLongPressAEAFLocked);
        // During a long-press lock, touch regions, AE lock and AF state stay as they are after the
        // shot.
        if (mLongPressAEAFLocked < 0) {
            if (mNeedResetTouchFocus) {
                if (isNeedCancelAfTriggerAfterCapture()) {
                    onCancelAfTrigger();
                }
                resetTouchFocus(false);
            } else {
                // Unwinds a started sequence: AE lock and touch AE region are released and the AF
                // trigger is canceled. After a long-press shutter the cancel is delayed 500 ms,
                // and a new delayed cancel replaces any pending one.
                if (mPreCaptureState != -1) {
                    mPreCaptureState = -1;
                    mPreCaptureTimeStamp = -1;
                    if (mAeLock) {
                        mAeLock = false;
                    }
                    mAERegions = ZERO_WEIGHT_3A_REGION;
                    if (isNeedCancelAfTriggerAfterCapture()) {
                        if (mIsLongPress) {
                            mMainHandler.removeMessages(MSG_CANCEL_AF_TRIGGER);
                            mMainHandler.sendEmptyMessageDelayed(MSG_CANCEL_AF_TRIGGER, 500);
                        } else {
                            onCancelAfTrigger();
                        }
                    }
                    mIsLongPress = false;

                    needSettingRequest = true;
                }
                // Whether or not a sequence ran, AF returns to the sub-mode's default mode when it
                // differs.
                int mode = getFocusMode(mSubModeId);
                if (mCurrentAFMode != mode) {
                    needSettingRequest = updateCurrentAfMode(mode) || needSettingRequest;
                }
            }
        }

        if (needSettingRequest) {
            sendSettingChangeRequest();
        }
    }

    /**
     * deprecate current AE/AF regions.
     */
    public void resetTouchFocus(boolean now) {
        // now true ends the touch focus at once. false waits ACTIVE_FOCUS_HOLD_TIME and then
        // starts motion watching, which ends it when the phone moves. During an EV drag only the
        // flag is set, and onExposureViewStatusChanged schedules the wait when the drag ends.
        LogUtil.i(TAG, "resetTouchFocus: " + now);
        mNeedResetTouchFocus = true;
        if (mIsEvChanging) {
            return;
        }
        mMainHandler.removeMessages(MSG_RESET_TOUCH_FOCUS);
        mMainHandler.removeMessages(MSG_TOUCH_AE_AF_DEPRECATED);
        if(now) {
            mIsActiveFocusing = false;
            mMainHandler.sendEmptyMessage(MSG_RESET_TOUCH_FOCUS);
        }else {
            mMainHandler.sendEmptyMessageDelayed(MSG_TOUCH_AE_AF_DEPRECATED,
                    ACTIVE_FOCUS_HOLD_TIME);
        }
    }

    /**
     * deprecate current AE/AF regions.
     */
    public void resetTouchFocus() {
        resetTouchFocus(false);
    }

    private void onSpecificStatusChanged(StatusMonitor.StatusResponder handler,
                                         String sms, String value) {
        if (handler == null) {
            return;
        }
        handler.statusChanged(sms, value);
    }

    private void onExposureViewStatusChanged() {
        // Restarts the hold whenever the slider starts or stops. A pending touch reset is canceled
        // during a drag and rescheduled for the full 3 s after it ends.
        LogUtil.d(TAG, "[onExposureViewStatusChanged] mNeedResetTouchFocus = "
                + mNeedResetTouchFocus);
        // state changed, clear timeout message
        if (mNeedResetTouchFocus) {
            mMainHandler.removeMessages(MSG_RESET_TOUCH_FOCUS);
            mMainHandler.removeMessages(MSG_TOUCH_AE_AF_DEPRECATED);
            if(!mIsEvChanging){
                mMainHandler.sendEmptyMessageDelayed(MSG_TOUCH_AE_AF_DEPRECATED,
                        ACTIVE_FOCUS_HOLD_TIME);
            }
        }
    }

    private MeteringRectangle[] initializeFocusAreas(float x, float y, float factor) {
        // Converts the UI point to a sensor rectangle using display rotation, preview rect,
        // current crop and the box factor, and wraps it as a single weighted region. Taps
        // therefore follow zoom through mCropRegion.
        int degree = Util.getDisplayRotation(mContext);
        Rect rect = CoordinatesTransform.uiToSensor(
                new Point((int) x, (int) y), mPreviewRect, degree,
                factor, mCropRegion, getCameraCharacteristics());

        return new MeteringRectangle[]{new MeteringRectangle(rect, CAMERA2_REGION_WEIGHT)};
    }
    /**
     * restore af mode to continue after the turn the fixed mode
     *
     * @return whether there is a status changed from before.
     */
    private boolean restoreAfModeToContinuesMode() {
        LogUtil.d(TAG, "[restoreAfModeToContinuesMode]");
        CameraCharacteristics characteristics = getCameraCharacteristics();
        if (characteristics != null) {
            List<Integer> afModes = AeAfAwbUtil.getSupportedFocusModes(characteristics);

            if (!(afModes.contains(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                    || afModes.contains(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO))) {
                return false;
            }
            if (updateCurrentAfMode(getFocusMode(mSubModeId))) {
                mAFRegions = ZERO_WEIGHT_3A_REGION;
                LogUtil.d(TAG, "[restoreAfModeToContinuesMode] af="
                        + Arrays.toString(mAFRegions));
                return true;
            }
        } else {
            LogUtil.d(TAG, "restoreAfModeToContinuesMode: ", new Throwable());
        }
        return false;
    }

    private int getFocusMode(int mode) {
        // Mode 2 gives AF off only while manual focus is on, video sub-modes get continuous video,
        // and every other sub-mode gets continuous picture.
        if (mode == 2) {
            // manual mode: AF off while manual focus is active
            return mIsManualFocusMode ? CaptureRequest.CONTROL_AF_MODE_OFF
                    : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
        }
        return CameraModeTag.isVideoMode(mode) ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
    }

    private void handleAeStateResult() {
        // Without a focuser, an AE lock that reaches LOCKED ends the meter animation. With a
        // focuser, a long-press lock is made again once AE converges, unless MSG_LOCK_AE is still
        // pending and will do it.
        if (!mIsAutoFocusCanDo && mAeLock && mLastAeState == CaptureResult.CONTROL_AE_STATE_LOCKED) {
            mMainHandler.obtainMessage(MSG_METER_END, mLongPressAEAFLocked >= 0 ? 0 : -1, 0)
                    .sendToTarget();
        }

        if (mIsAutoFocusCanDo && mLongPressAEAFLocked > 0
            && isAeStateOk() && !mMainHandler.hasMessages(MSG_LOCK_AE)) {
            setAeLockForced(true);
        }
    }

    private void removeDelayMessageOnModeClose() {
        // The clear with obj true is put at the front of the queue, so it runs first and drops
        // every other pending message, including timeouts and queued captures; then all state is
        // reset.
        mMainHandler.removeMessages(MSG_CANCEL_AF_TRIGGER);
        mMainHandler.removeMessages(MSG_ACTIVE_FOCUS_TIMEOUT);
        mMainHandler.sendMessageAtFrontOfQueue(mMainHandler.obtainMessage(MSG_CLEAR_FOCUS,true));
        resetStates();
    }

    @Override
    public boolean isIdle() {
        LogUtil.d(TAG, "[isIdle] mStatus = " + mStatus);
        return mStatus == IDLE;
    }

    @Override
    public boolean isEnable() {
        // Enabled whenever the base class allows it, since isSupportSingleUp always returns true.
        return super.isEnable() && isSupportSingleUp();
    }

    private boolean isManualMode() {
        return mSubModeId == 2;
    }

    private boolean isFrontVideoMode() {
        return Utils.isFrontCamera(mCameraId) && mSubModeId == 5;
    }

    private boolean isCanPlayFocusSound() {
        // Needs mNeedPlayFocusSound, which captures and touch shots clear, and either a forced
        // camera sound or the shutter sound preference set to "on".
        return mNeedPlayFocusSound &&
                (ProductConfig.isCameraSoundForced
                        || (mModuleReference != null &&
                        mModuleReference.getSettingProxy().getPreferenceValueFromKey(
                                "pref_shutter_sound_key").equalsIgnoreCase("on")));
    }

    private boolean isTouchShotOn() {
        // Touch shot needs module support, the touch-shutter preference set to "on" and storage
        // that can save a file.
        return mModuleReference != null && mModuleRequester.isSupportTapScreenShutter() &&
                mModuleReference.getSettingProxy().getPreferenceValueFromKey(
                        "pref_shutter_touch_key").equals("on") &&
                mModuleReference.getStorageProxy().isFileCanSave();
    }

    // ************************ Public Method *******************************
    public boolean isActiveFocusing() {
        LogUtil.d(TAG, "[isManualFocusWorking] isActiveFocusing = " + mIsActiveFocusing);
        return mIsActiveFocusing;
    }

    private boolean isSupportSingleUp() {
        return true;
    }

    private void showFocusView() {
        onSpecificStatusChanged(mFocusViewResponder, "status_focus_view", "focus_view_show");
    }

    private void hideFocusView() {
        onSpecificStatusChanged(mFocusViewResponder, "status_focus_view", "focus_view_hide");
    }

    public void onBurstStart() {
        // On SPRD, a running burst blocks compensation changes and AE unlocking through the isNeed
        // checks below.
        if (ProductConfig.isSPRD) {
            mContinuousShotTriggered = true;
            // clear the focus UI during continuous shot
            mMainHandler.obtainMessage(MSG_CLEAR_FOCUS).sendToTarget();
        }
    }

    public void onBurstStop() {
        // Flags are restored first. On SPRD an AE lock that survived the burst is then released,
        // so the next capture does not start locked.
        restoreShutterFlags();
        if (ProductConfig.isSPRD) {
            mContinuousShotTriggered = false;

            if (mAeLock) {
                // In case the Ae will be locked at next capture.
                setAeLock(false);
            }
        }
    }

    public void onTimerStart() {
        mSelfTimerTriggered = true;
        hideFocusView();
    }

    public void onTimerStop() {
        mSelfTimerTriggered = false;
    }

    public void onMotionActionStart() {
        // A motion action locks AE for its duration, unless a long-press lock already owns AE.
        LogUtil.d(TAG, "[onMotionActionStart]");
        if (mLongPressAEAFLocked < 0) {
            setAeLockForced(true);
        }
    }

    public void onMotionActionEnd() {
        LogUtil.d(TAG, "[onMotionActionEnd]");
        if (mLongPressAEAFLocked < 0) {
            setAeLockForced(false);
        }
    }

    public void onCameraError() {
        // Only the flag is cleared; no request is sent, since the camera is in error.
        if (mAeLock) {
            mAeLock = false;
        }
    }

    private boolean isNeedChangeExposureValue() {
        // On SPRD, compensation may change except during a burst, a self timer or a capture.
        // Elsewhere it may change only while no shutter sequence is pending.
        if (ProductConfig.isSPRD) {
            return !mContinuousShotTriggered
                    && !mSelfTimerTriggered
                    && mModeDeviceState != IFeature.DeviceState.CAPTURING;
        }
        return mStatus == IDLE;
    }

    private boolean isNeedUnlockAe() {
        return ProductConfig.isSPRD && mAeLock
                && !mContinuousShotTriggered
                && !mSelfTimerTriggered
                && mModeDeviceState != IFeature.DeviceState.CAPTURING;
    }

    private boolean isNeedCancelAfTriggerAfterCapture() {
        // A cancel is needed only when an AF trigger was sent on a camera with a focuser, outside
        // manual focus and video.
        return mIsAutoFocusCanDo
                && mAutoFocusTriggered
                && !mIsManualFocusMode
                && !CameraModeTag.isVideoMode(mSubModeId);
    }

    private boolean isNeedCancelAfTriggerInSingleTap() {
        // A tap must cancel AF while a touch focus runs, or while recording in the sub-mode this
        // checks.
        return mIsAutoFocusCanDo
                && (mIsActiveFocusing || (mSubModeId == 11
                && mModeDeviceState == IFeature.DeviceState.RECORDING));
    }

    /**
     * Receives the repeating preview results and the one-shot trigger results. It updates the
     * crop, applies a pending long-press AE lock, tracks AE and AF states, then feeds the
     * pre-capture machine during a shot or the UI and detection logic otherwise.
     */
    private class PreviewCaptureCallback extends CameraCaptureSession.CaptureCallback {
        @Override
        public void onCaptureProgressed(CameraCaptureSession session,
                                        CaptureRequest request, CaptureResult partialResult) {
            super.onCaptureProgressed(session, request, partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request, TotalCaptureResult result) {
            // below 1x on the SAT camera the crop region is based on the wide-angle sensor
            float zoomRatio = result.get(CaptureResult.CONTROL_ZOOM_RATIO);
            CameraCharacteristics characteristics;
            int cropRegionStartPointX;
            int cropRegionStartPointY;
            int cropRegionEndPointX;
            int cropRegionEndPointY;
            // Below 1x on the SAT camera the ratio is rescaled from the wide sensor's view and
            // rounded to two decimals: 0.9 becomes 0.9 / 0.6 = 1.5.
            if (zoomRatio < 1.0 && Utils.isSatCamera(mCameraId)) {
                characteristics = CameraDeviceInfoManager
                        .getInstance().getCameraCharacteristics(Utils.getWideAngleCameraId());
                zoomRatio = new BigDecimal(zoomRatio / 0.6f).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
            } else {
                characteristics = CameraDeviceInfoManager.getInstance().getCameraCharacteristics(mCameraId);
            }
            Rect sensorSize = characteristics
                    .get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // Crop is the centered window of 1/zoom of the active array. With a 4000 x 3000 array
            // at 2x: x runs from 2000 - 1000 = 1000 to 3000 and y from 1500 - 750 = 750 to 2250.
            cropRegionStartPointX = (sensorSize.width() / 2) - (int) (sensorSize.width() * 0.5f / zoomRatio);
            cropRegionEndPointX = (sensorSize.width() / 2) + (int) (sensorSize.width() * 0.5f / zoomRatio);
            cropRegionStartPointY = (sensorSize.height() / 2) - (int) (sensorSize.height() * 0.5f / zoomRatio);
            cropRegionEndPointY = (sensorSize.height() / 2) + (int) (sensorSize.height() * 0.5f / zoomRatio);
            Rect mCropRegion = new Rect(cropRegionStartPointX, cropRegionStartPointY, cropRegionEndPointX, cropRegionEndPointY);
            if (!AeAfAwbManager.this.mCropRegion.equals(mCropRegion)) {
                AeAfAwbManager.this.mCropRegion.set(mCropRegion);
            }
            // Trigger ae after af locked
            if (mLongPressAEAFLocked >= 0 && !mAeLock) {
                // A frame stamped after the long press, with no AF trigger or with the long-press
                // AF lock reached, locks AE. That happens once, because mAeLock then blocks the
                // check.
                Long timeStamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
                boolean isAfDone = !mAutoFocusTriggered
                        || AfLockState.AF_STATE_LOCKED.equals(mAfLockState);
                if (timeStamp != null && timeStamp > mLongPressAEAFLocked && isAfDone) {
                    mAeLock = true;
                    sendSettingChangeRequest();
                }
            }

            // Both states are read from every result before either branch, so the stored states
            // stay current during a shot too.
            boolean aeUpdate = checkAeState(result);
            boolean afUpdate = checkAfState(result);

            if (mStatus == WAITING_FOR_SHOT || mStatus == WAITING_FOR_BURST_SHOT) {
                handlePreCapture(result);
            } else {

                if (afUpdate) {
                    handleAfStateResult();
                }
                if (aeUpdate) {
                    handleAeStateResult();
                }
                // Lens-occlusion detection runs only in sub-mode 0 when the product supports it,
                // and the tip is posted only when the detected value changes.
                if (mSubModeId == 0 && ProductConfig.isSupportBlockedDetect) {
                    boolean isBlocked = checkIsBlocked(result);
                    if (mIsBlocked != isBlocked) {
                        mIsBlocked = isBlocked;
                        handlerBlocked(mIsBlocked);
                    }
                }
                // AEC values are refreshed from every idle result, so the last preview before
                // pause is what writePrefForWarmAwb saves.
                mAECSensitivity = SettingCharacteristics.getAECsensitivity(result);
                mAECLuxIndex = SettingCharacteristics.getLuxIndex(result);
            }
        }

    }

    private boolean checkIsBlocked(CaptureResult result) {
        // Looks up the vendor occlusion key for this camera. A missing key or an empty array means
        // not blocked; otherwise the first value 1 means blocked.
        CaptureResult.Key<int[]> blockedDetectKey = (CaptureResult.Key<int[]>) mCaptureRequestKeyUtil
                .getCaptureResultKeys(String.valueOf(mCameraId), result).get("com.taltato.occlude.detect.result");
        boolean isBlocked = false;
        if (blockedDetectKey != null) {
            int[] detectArray = result.get(blockedDetectKey);
            if (detectArray != null && detectArray.length > 0) {
                int occludeDetectResult = detectArray[0];
                if (Log.isLoggable(DEBUG_TAG, Log.DEBUG)) {
                    LogUtil.d(DEBUG_TAG, "checkIsBlocked, occlude.detect.result: " + occludeDetectResult);
                }
                isBlocked =  occludeDetectResult == 1 ? true : false;
            }
        }
        return isBlocked;
    }

    private void handlerBlocked(boolean isBlocked) {
        if (isBlocked) {
            mMainHandler.sendEmptyMessage(MSG_OCCLUDE_TIP_START);
        } else {
            mMainHandler.sendEmptyMessage(MSG_OCCLUDE_TIP_END);
        }
    }

    private StatusMonitor.StatusChangeListener mStatusChangeListener =
            (key, value) -> {
                LogUtil.d(TAG, "[onStatusChanged] start key = " + key
                        + ", value = " + value + ", mLastAfState = " + mLastAfState);
                if ("face_detected".equals(key)) {
                    mIsFaceDetected = Boolean.parseBoolean(value);
                    if (mIsFaceDetected && mLastAfState == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN) {
                        mMainHandler.obtainMessage(MSG_CLEAR_FOCUS, false).sendToTarget();
                    }
                }
                LogUtil.d(TAG, "[onStatusChanged] end mNeedShowFocusUi = " + mNeedShowFocusUi);
            };

    /**
     * Turning manual focus off resets the touch focus at once. Turning it on resets the focus UI
     * with true, and getFocusMode then returns AF off for the manual sub-mode.
     */
    private StatusMonitor.StatusChangeListener mManualValueChangeListener = (key, value) -> {
        LogUtil.d(TAG, "[mManualValueChangeListener] start key = " + key + ", value = " + value);
        switch (key) {
            case "manual_focus":
                mIsManualFocusMode = Boolean.parseBoolean(value);
                if (!mIsManualFocusMode) {
                    resetTouchFocus(true);
                } else {
                    mMainHandler.obtainMessage(MSG_RESET_TOUCH_FOCUS, true)
                            .sendToTarget();
                }
                break;
            case "manual_mode_close":
                // Closing manual mode with value true turns manual focus off; with false it turns
                // it on.
                mIsManualFocusMode = !Boolean.parseBoolean(value);
                break;
            default:
                break;
        }
    };

    @Override
    public int getShutterPriority() {
        // Priority this feature passes to the module's shutter triggers and cancel.
        return 200;
    }

    private float[] mLastAcc;
    private boolean mTouchAeAfDeprecated;
    private int mSkipCount;

    /**
     * One listener handles both motion sensors and reuses the scratch arrays for every event, so
     * events on the listener's thread share them.
     */
    private final SensorEventListener mMotionSensorListener = new SensorEventCallback() {
        private int[] degree = new int[3];
        private int[] deltaD = new int[3];
        private float[] angles = new float[3];
        private float[] rotatetionMat = new float[9];
        private float[] rotatetionMat2 = new float[9];
        @Override
        public void onSensorChanged(SensorEvent event) {
            super.onSensorChanged(event);
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Once watching starts, the first three accelerometer events are skipped and the
                // fourth becomes the baseline. Later events compare each axis on its own, and a
                // change above the threshold on any axis ends the touch focus and stops watching.
                if (mTouchAeAfDeprecated && mSkipCount++ > SKIP_THRESHOLD) {
                    float[] newAcc = new float[3];
                    newAcc[0] = event.values[0];
                    newAcc[1] = event.values[1];
                    newAcc[2] = event.values[2];
                    mLastAcc = newAcc;
                    mTouchAeAfDeprecated = false;
                    LogUtil.d(TAG, "onSensorChanged: resetTouchFocus fromAcc="
                            +Arrays.toString(mLastAcc));
                } else {
                    if (null != mLastAcc) {
                        float x = event.values[0];
                        float y = event.values[1];
                        float z = event.values[2];
                        float dX = Math.abs(mLastAcc[0] - x);
                        float dY = Math.abs(mLastAcc[1] - y);
                        float dZ = Math.abs(mLastAcc[2] - z);
                        if (LogUtil.isLoggable(Log.VERBOSE)) {
                            LogUtil.v(TAG, "onSensorChanged: d="
                                    + dX + "," + dY + "," + dZ);
                        }
                        if (dX > RESET_TOUCH_AE_AF_THRESHOLD
                                || dY > RESET_TOUCH_AE_AF_THRESHOLD
                                || dZ > RESET_TOUCH_AE_AF_THRESHOLD) {
                            LogUtil.d(TAG, "onSensorChanged: resetTouchFocus toAcc="
                                    + Arrays.toString(event.values) + "d="
                                    + dX + "," + dY + "," + dZ);
                            resetTouchFocus(true);
                            resetTouchAeAfDeprecatedFlag();
                        }
                    }
                }
            } else if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                // Orientation angles are worked out here only for verbose logging; the logic below
                // repeats the work as it needs.
                if (LogUtil.isLoggable(Log.VERBOSE)) {
                    SensorManager.getRotationMatrixFromVector(rotatetionMat, event.values);
                    SensorManager.remapCoordinateSystem(rotatetionMat, SensorManager.AXIS_X,
                            SensorManager.AXIS_Z, rotatetionMat2);
                    SensorManager.getOrientation(rotatetionMat2, angles);
                    degree[0] = (int) Math.toDegrees(angles[0]);
                    degree[1] = (int) Math.toDegrees(angles[1]);
                    degree[2] = (int) Math.toDegrees(angles[2]);
                    LogUtil.v(TAG, "onSensorChanged: " + degree[0] + "," + degree[1] + ","
                            + degree[2]);
                }
                // After the same three-event skip, the rotation baseline is stored as whole
                // degrees from the remapped orientation.
                if (mTouchAeAfDeprecated2 && mSkipCount2++ > SKIP_THRESHOLD) {
                    SensorManager.getRotationMatrixFromVector(rotatetionMat, event.values);
                    SensorManager.remapCoordinateSystem(rotatetionMat, SensorManager.AXIS_X,
                            SensorManager.AXIS_Z, rotatetionMat2);
                    SensorManager.getOrientation(rotatetionMat2, angles);
                    degree[0] = (int) Math.toDegrees(angles[0]);
                    degree[1] = (int) Math.toDegrees(angles[1]);
                    degree[2] = (int) Math.toDegrees(angles[2]);

                    mTouchAeAfDeprecated2 = false;
                    mLastDegrees = new int[]{degree[0], degree[1], degree[2]};
                    LogUtil.d(TAG, "onSensorChanged: resetTouchFocus fromDegree="
                            + Arrays.toString(mLastDegrees));
                } else {
                    if (null != mLastDegrees) {
                        SensorManager.getRotationMatrixFromVector(rotatetionMat, event.values);
                        SensorManager.remapCoordinateSystem(rotatetionMat, SensorManager.AXIS_X,
                                SensorManager.AXIS_Z, rotatetionMat2);
                        SensorManager.getOrientation(rotatetionMat2, angles);
                        for (int i = 0; i < angles.length; i++) {
                            degree[i] = (int) Math.toDegrees(angles[i]);
                        }
                        // Differences are wrapped to the shorter way round: 170 against a baseline
                        // of -170 gives 340, which becomes 20.
                        for (int i = 0; i < degree.length; i++) {
                            deltaD[i] = Math.abs(degree[i] - mLastDegrees[i]);
                            while (deltaD[i] >= 360) {
                                deltaD[i] -= 360;
                            }
                            if (deltaD[i] > 180) {
                                deltaD[i] = 360 - deltaD[i];
                            }
                        }
                        // Only the first angle, the azimuth from getOrientation after remapping,
                        // decides; pitch and roll changes alone never end the touch focus.
                        if (deltaD[0] >= ProductConfig.sResetTouchAeAfDegree) {
                            LogUtil.d(TAG, "onSensorChanged: resetTouchFocus toDegree"
                                    + Arrays.toString(degree) + ",d=" + Arrays.toString(deltaD));
                            resetTouchFocus(true);
                            resetTouchAeAfDeprecatedFlag();
                        }
                    }
                }
            }
        }
    };

    private int[] mLastDegrees;

    public boolean isAeLock() {
        return mAeLock;
    }

    public int getCurrentExposureValue() {
        return mCurrentExposureValue;
    }

    private final SensorEventListener mLightSensorListener = new SensorEventCallback() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            super.onSensorChanged(event);
            if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                // Keeps the last ambient lux reading for getLightSensorLuxValue; the listener is
                // registered from onResume to onPause.
                mLightSensorLuxValue = event.values[0];
            }
        }
    };

    /**
     * The motion check will only be active in auto preview state when user have
     * start any touch operations.
     */
    private void registerMotionSensor() {
        // Registration is skipped before onResume creates the sensor manager or when already
        // registered; the flag stops double registration.
        if (mSensorManager != null && !mMotionSensorRegistered) {
            LogUtil.i(TAG, "registerMotionSensor: ");
            Sensor accelerator = mSensorManager.getDefaultSensor(
                    Sensor.TYPE_ACCELEROMETER);
            Sensor rotatetionSensor = mSensorManager.getDefaultSensor(
                    Sensor.TYPE_ROTATION_VECTOR);
            mSensorManager.registerListener(mMotionSensorListener, accelerator,
                    SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(mMotionSensorListener, rotatetionSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
            mMotionSensorRegistered = true;
        }
    }

    private void unregisterMotionSensor() {
        if (mSensorManager != null && mMotionSensorRegistered) {
            LogUtil.i(TAG, "unregisterMotionSensor: ");
            mSensorManager.unregisterListener(mMotionSensorListener);
            mMotionSensorRegistered = false;
        }
    }

    @Override
    public void onPause() {
        LogUtil.d(TAG, "onPause: ");
        // Pausing blocks new motion watching, makes the next request choose its AF mode again,
        // drops the forced torch and stops both sensor listeners. It also saves AEC values when
        // warm start is supported.
        super.onPause();
        mPause = true;
        mCurrentAFMode = -1;
        mForceTorch = false;
        mSensorManager.unregisterListener(mLightSensorListener);
        resetTouchAeAfDeprecatedFlag();
        if (ProductConfig.isSupportAECWarmStart) {
            writePrefForWarmAwb();
        }
    }

    @Override
    public void onResume() {
        LogUtil.d(TAG, "onResume: ");
        super.onResume();
        mPause = false;

        // The sensor manager is created on the first resume and reused afterwards.
        if (mSensorManager == null) {
            mSensorManager = mContext.getSystemService(SensorManager.class);
        }
        Sensor lightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        mSensorManager.registerListener(mLightSensorListener, lightSensor,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void writePrefForWarmAwb() {
        synchronized (this) {
            // Sensitivity is saved only when exactly three values were read and none is -1, as a
            // comma list without brackets: [1.0, 2.0, 3.0] becomes "1.0, 2.0, 3.0". The lux index
            // is saved unless it is still -1.
            if (null != mAECSensitivity && mAECSensitivity.length == 3 &&
                    -1 != mAECSensitivity[0] && -1 != mAECSensitivity[1] && -1 != mAECSensitivity[2]) {
                String sensitivityValue = Arrays.toString(mAECSensitivity);
                sensitivityValue = sensitivityValue.substring(1, sensitivityValue.length() - 1);
                LogUtil.d(TAG, "writePrefForWarmAwb: mAECSensitivity=" + sensitivityValue);
                mModuleReference.getSettingProxy().setPreferenceValueToKey(
                        "pref_camera2_aec_sensitivity", sensitivityValue);
            }
            if(-1 != mAECLuxIndex) {
                LogUtil.d(TAG, "writePrefForWarmAwb: mAECLuxIndex=" + mAECLuxIndex);
                mModuleReference.getSettingProxy().setPreferenceValueToKey(
                        "pref_camera2_aec_lux_index", String.valueOf(mAECLuxIndex));
            }
        }
    }

    @Override
    public void onCameraIdChange(int newCameraId) {
        super.onCameraIdChange(newCameraId);
        // -1 makes configCaptureRequest choose the AF mode for the new camera in its next request.
        updateCurrentAfMode(-1);
    }

    public float getLightSensorLuxValue() {
        return mLightSensorLuxValue;
    }

    public float getAECLuxIndex() {
        return mAECLuxIndex;
    }

    public float[] getAECSensitivity() {
        return mAECSensitivity;
    }

    @Override
    public void beforeCameraChange(int oldCameraId, int newCameraId) {
        // Pending delayed work is dropped and state reset before the switch, and AEC values from
        // the old camera are saved for its warm start.
        super.beforeCameraChange(oldCameraId, newCameraId);
        removeDelayMessageOnModeClose();
        if (ProductConfig.isSupportAECWarmStart) {
            writePrefForWarmAwb();
        }
    }
}

/*
 * Runs the self-timer as a shutter listener at priority 100. A still-photo click with a positive
 * duration hands the countdown to the module output's renderer, passing mAnimatorListener, and
 * consumes the click. The renderer drives the countdown through that listener: each tick can beep,
 * blink the flash through mMainHandler messages and drive LED countdown scenes, and the end fires
 * the shutter again through the module requester. A second click while triggered breaks the
 * countdown; onPause does the same and releases the sound pool. mOpened gates handler and shutter
 * work between mode open and close.
 */
package com.taltato.cameracore.context.module.feature.timer;

import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.taltato.cameracore.R;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.feature.BaseFeature;
import com.taltato.cameracore.context.module.feature.IFeature;
import com.taltato.cameracore.context.module.feature.led.LedController;
import com.taltato.common.setting.CameraModeTag;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

/**
 * Manage self timer, its countdown sounds and LEDs, and manage the flash during countdown.
 */
public class TimerManager extends BaseFeature implements IFeature.IShutterListener {
    private final static String TAG = "TimerManager";

    /**
     * Step in ms of the countdown flash blink; each tick toggles torch and off at multiples of it.
     */
    private final static int FLASH_CHANGE_DELAY_TIME = 250;

    private static final int MSG_FLASH_DEFAULT = 101;
    private static final int MSG_FLASH_TORCH = 102;
    private static final int MSG_FLASH_OFF = 103;
    private static final int MSG_TIMER_RUNNING = 104;

    /**
     * Upper bound in ms for a self-timer duration; setSelfTimerDuration rejects larger values.
     */
    private static final int MAX_DELEY_TIME = 10000;

    /**
     * Values of mSelfTimerState: idle, counting once the countdown animation starts, and snap
     * while the shutter is being fired at timeout.
     */
    private static final int STATE_SELF_TIMER_IDLE = 0;
    private static final int STATE_SELF_TIMER_COUNTING = 1;
    private static final int STATE_SELF_TIMER_SNAP = 2;


    private int mSelfTimerState;
    private int mSelfTimerDuration;    // milliseconds
    /**
     * True from a click that starts or joins a countdown until timeout, cancel or a second click
     * clears it.
     */
    private boolean mSelfTimerTriggered;

    private Handler mMainHandler;

    private ITimerOutput mTimerOutputListener;
    private SoundPool mSoundPool;
    private int mBeepOnce;
    private int mBeepTwice;

    /**
     * Set between onModeOpen and onModeClose; volatile, so a write is seen by handler messages
     * running on the main looper.
     */
    private volatile boolean mOpened;

    /**
     * Callbacks the countdown renderer calls as its animation starts, ticks, ends or is cancelled;
     * passed as the callBack argument of updateRenderUIForSelfTimer.
     */
    public interface SelfTimerAnimatorListener {
        void onAnimationStart();
        void onAnimationEnd();
        void onAnimationCancel();
        void onAnimationRepeat();
        void onAnimationUpdate(int countValue);
    }
    private SelfTimerAnimatorListener mAnimatorListener;

    private class MainHandler extends Handler {
        MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages still queued after mode close are dropped.
            if (!mOpened) {
                LogUtil.w(TAG, "[handleMessage] msg.what = " + msg.what);
                return;
            }
            if (mModuleReference == null || mModuleRequester == null) {
                LogUtil.w(TAG, "[handleMessage] skipped mModuleReference == null || mModuleRequester == null");
                return;
            }
            LogUtil.d(TAG, "[handleMessage] msg.what = " + msg.what);
            String newFlashMode;

            switch (msg.what) {

                // Restores the flash mode stored in settings.
                case MSG_FLASH_DEFAULT:
                    newFlashMode = mModuleReference.getSettingProxy()
                            .getPreferenceValueFromKey("pref_camera_flashmode_key");
                    updateFlashMode(newFlashMode);
                    break;

                case MSG_FLASH_OFF:
                    updateFlashMode("off");
                    break;

                case MSG_FLASH_TORCH:
                    updateFlashMode("torch");
                    break;

                case MSG_TIMER_RUNNING:
                    onTimerStart();
                    break;
            }
        }
    }

    /**
     * Builds the pool once and loads both beeps; while a pool exists a call does nothing, so
     * onResume and onModeOpen can both call it.
     */
    private void initSoundPool() {
        if (mSoundPool == null) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            mSoundPool = new SoundPool.Builder()
                    .setMaxStreams(1) // Single sonification stream
                    .setAudioAttributes(attributes)
                    .build();

            mBeepOnce = mSoundPool.load(mContext, R.raw.beep_once, 1);
            mBeepTwice = mSoundPool.load(mContext, R.raw.beep_twice, 1);
        }
    }

    public TimerManager(Context context, int cameraId) {
        super(context, cameraId);
        LogUtil.d(TAG, "[TimerManager]   ");
        // Flash messages and MSG_TIMER_RUNNING run on the main looper.
        mMainHandler = new MainHandler(context.getMainLooper());
        mAnimatorListener = new SelfTimerAnimatorListener() {

            @Override
            public void onAnimationStart() {
                LogUtil.d(TAG, "onAnimationStart");
                mSelfTimerState = STATE_SELF_TIMER_COUNTING;
                // Posts MSG_TIMER_RUNNING 100 ms later; its handler calls onTimerStart, whose body
                // is empty.
                mMainHandler.sendEmptyMessageDelayed(MSG_TIMER_RUNNING, 100);
            }

            @Override
            public void onAnimationEnd() {
                LogUtil.d(TAG, "onAnimationEnd");
                // Only a countdown still counting fires the shutter. The snap state set here makes
                // a re-entered onShutterButtonClick return false from checkIfStartTimer, and the
                // state goes back to idle after the shutter is fired.
                if (mSelfTimerState == STATE_SELF_TIMER_COUNTING) {
                    mSelfTimerState = STATE_SELF_TIMER_SNAP;
                    LogUtil.i(TAG, "onTimerTimeout");
                    onTimerTimeout();
                    mSelfTimerState = STATE_SELF_TIMER_IDLE;
                }
            }

            @Override
            public void onAnimationCancel() {
                LogUtil.d(TAG, "onAnimationCancel");
                mSelfTimerState = STATE_SELF_TIMER_IDLE;
                if (mModuleReference != null) {
                    // With ProductConfig.isSPRD the feature manager is told the timer stopped;
                    // otherwise auto-exposure is unlocked.
                    if (ProductConfig.isSPRD) {
                        mModuleReference.getFeatureManager().onTimerStop();
                    } else {
                        mModuleReference.getFeatureManager().lockAe(false);
                    }
                }
                onTimerCancel();
            }

            @Override
            public void onAnimationRepeat() {
                LogUtil.d(TAG, "onAnimationRepeat");
            }

            @Override
            public void onAnimationUpdate(int countValue) {
                LogUtil.d(TAG, "onAnimationUpdate value = " + countValue);
                // Beeps only while the self-timer preference reads "0". That preference alone
                // gives a zero duration and no countdown, so this holds when the duration came
                // from fetchGoogleAssistTimerDuration.
                if (mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_self_timer_key")
                        .equals("0")) {
                    playSound(countValue);
                }
                onTimerUpdate(countValue);
            }
        };
    }

    @Override
    public void configCaptureRequest(CaptureRequest.Builder requestBuilder) {

    }


    @Override
    public void onResume() {
        LogUtil.d(TAG, "onResume");
        super.onResume();
        // Reloads the beeps that onPause released.
        initSoundPool();
    }

    @Override
    public void setModuleInteract(IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super.setModuleInteract(moduleReference, moduleRequester);
        if (mModuleReference != null){
            mTimerOutputListener = mModuleReference.getModuleOutput();
        }
    }

    @Override
    public void onModeOpen(int transitionMode) {
        LogUtil.d(TAG, "[TimerManager]: [onModeOpen]: modeId: " + transitionMode);
        super.onModeOpen(transitionMode);
        mOpened = true;
        initSoundPool();
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause, mSelfTimerState = " + mSelfTimerState);
        // Drops queued LED messages before the timer is broken.
        mModuleReference.getFeatureManager().getLedController().clearAllMessage();
        // Passing true gives the renderer a Boolean in place of a listener. If the mode is still
        // open, the final-second update restores the flash setting and clears queued flash
        // messages.
        breakTimer(true);
        releaseSoundPool();
        // A countdown that was still running is wound down in the feature manager: timer stop with
        // isSPRD, otherwise AE unlock.
        if (mSelfTimerState != STATE_SELF_TIMER_IDLE){
            if (ProductConfig.isSPRD) {
                mModuleReference.getFeatureManager().onTimerStop();
            } else {
                mModuleReference.getFeatureManager().lockAe(false);
            }
        }
    }

    @Override
    public void onModeClose(int nextMode) {
        mOpened = false;
        LogUtil.d(TAG, "[TimerManager]: [onModeClose]: modeId: " + nextMode);
        super.onModeClose(nextMode);
    }

    @Override
    public int getShutterPriority() {
        return 100;
    }

    @Override
    public boolean onShutterButtonClick() {
        if (mModuleReference == null) {
            // With no module attached the click is consumed and nothing starts.
            return true;
        }
        // Video modes and a short video in progress bypass the timer and leave the click to other
        // listeners.
        if (CameraModeTag.isVideoMode(mSubModeId) || mModuleReference.getModuleOutput().isShortVideoRecording()) {
            return false;
        }
        // Third-party callers never get a countdown.
        if (mModuleReference.getSettingProxy().isThirdParty()) {
            return false;
        }
        // Refreshes mSelfTimerDuration on every click, so a changed setting applies to the next
        // countdown.
        checkTimerDuration();
        // A click during a triggered countdown cancels it and is consumed, so no photo is taken by
        // it.
        if (mSelfTimerTriggered) {
            breakTimer(false);
            mSelfTimerTriggered = false;
        } else {
            // Starts the renderer countdown when idle with a positive duration, or reports one
            // already counting; with a zero duration the click is not consumed.
            boolean startTimer = checkIfStartTimer();
            if (startTimer) {
                if (ProductConfig.isSPRD) {
                    // With isSPRD the feature manager is told a timer started; onAnimationCancel
                    // and onPause report the matching stop.
                    mModuleReference.getFeatureManager().onTimerStart();
                }
                mSelfTimerTriggered = true;
            } else {
                mSelfTimerTriggered = false;
                return false;
            }
        }

        return true;
    }



    @Override
    public boolean onShutterButtonLongPressed() {
        return false;
    }

    @Override
    public boolean onShutterButtonLongPressCanceled() {
        return false;
    }

    @Override
    public void sendSettingChangeRequest() {

    }

    @Override
    public CameraCaptureSession.CaptureCallback getRepeatingCaptureCallback() {
        return null;
    }

    /**
     * A non-empty value from fetchGoogleAssistTimerDuration wins over the stored preference;
     * setSelfTimerDuration parses either one as milliseconds.
     */
    private void checkTimerDuration() {
        // first check Google Assist
        String value = mModuleReference.getSettingProxy().fetchGoogleAssistTimerDuration();
        if (!TextUtils.isEmpty(value)) {
            LogUtil.d(TAG, "[changeSelfTimerForChannel] googleAssistTimerValue = " + value);
            setSelfTimerDuration(value);
        } else if (mModuleReference != null && mModuleReference.getSettingProxy() != null){
            String selfTimerValue = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_self_timer_key");
            LogUtil.d(TAG, "[changeSelfTimerForChannel] selfTimer duration = " + selfTimerValue);
            setSelfTimerDuration(selfTimerValue);
        }
    }

    /**
     * Pauses playback, unloads both beeps and releases the pool. The field is cleared even if no
     * pool existed, so initSoundPool builds a fresh one next time.
     */
    private void releaseSoundPool() {
        if (mSoundPool != null) {
            LogUtil.v(TAG, "release sound self");
            mSoundPool.autoPause();
            mSoundPool.unload(mBeepOnce);
            mSoundPool.unload(mBeepTwice);
            mSoundPool.release();
        }
        mSoundPool = null;
    }


    /**
     * Hands the renderer a countdown from 0 over whole seconds: 3000 ms gives a count of 3, and
     * 2500 ms gives 2. Unless idle it only logs.
     */
    private synchronized void selfTimerStart() {
        if (mSelfTimerState != STATE_SELF_TIMER_IDLE) {
            LogUtil.e(TAG, "mSelfTimerState NOT IDLE");
        } else {
            LogUtil.i(TAG, "SelfTimer start");
            mTimerOutputListener.updateRenderUIForSelfTimer(0, mSelfTimerDuration / 1000, mAnimatorListener);
        }
    }

    /**
     * Plays the double beep at count 1 and a single beep at 2 and 3. Larger counts, zero and
     * negatives stay silent, as do a disabled shutter sound and a released pool.
     */
    private void playSound(int countValue) {
        if (mModuleReference == null){
            return;
        }
        boolean shutterSoundEnable = mModuleReference.getSettingProxy().isShutterSoundEnabled();
        if (shutterSoundEnable && mSoundPool !=null && countValue>0) {
            if (countValue == 1) {
                mSoundPool.play(mBeepTwice, 1, 1, 0, 0, 1);
            } else if (countValue <= 3) {
                mSoundPool.play(mBeepOnce, 1, 1, 0, 0, 1);
            }
        }
    }

    /**
     * Only a running countdown is stopped. The renderer is asked for count 0 with the Boolean flag
     * as callback; if open, the final-second update then restores the flash mode.
     */
    private synchronized void breakTimer(boolean isFlashOn) {
        if (mSelfTimerState != STATE_SELF_TIMER_IDLE) {
            LogUtil.i(TAG, "SelfTimer breakTimer");
            mTimerOutputListener.updateRenderUIForSelfTimer(0, 0, isFlashOn);
            if (mOpened) {
                onTimerUpdate(1, true);
            }
        }
    }

    private void setSelfTimerDuration(String value) {
        // Parses the string as whole milliseconds. A non-numeric or null string throws
        // NumberFormatException, and anything outside 0 to 10000 throws RuntimeException.
        int timerDuration = Integer.parseInt(value);
        // the value must between 0ms and 10000ms
        if (timerDuration < 0 || timerDuration > MAX_DELEY_TIME) {
            throw new RuntimeException("invalid self timer delay");
        }

        mSelfTimerDuration = timerDuration;
    }

    /**
     * A countdown starts only from idle with a positive duration, and one already counting also
     * returns true. A zero duration from idle, or the snap state, returns false.
     */
    private boolean checkIfStartTimer() {
        if (mSelfTimerDuration > 0 && mSelfTimerState == STATE_SELF_TIMER_IDLE) {
            selfTimerStart();
            return true;
        } else if (mSelfTimerState == STATE_SELF_TIMER_COUNTING) {
            return true;
        }
        return false;
    }

    /**
     * Reports the click trigger, not mSelfTimerState; it turns false at timeout before the shutter
     * fires.
     */
    public boolean isSelfTimerCounting() {
        return mSelfTimerTriggered;
    }

    /**
     * Clears the trigger and tells the requester. If the mode is open, it runs the final-second
     * update with isCancel set, so LEDs are skipped but the flash mode is restored.
     */
    private void onTimerCancel() {
        mSelfTimerTriggered = false;
        if (mModuleReference != null) {
            mModuleRequester.onTimerCancel();
        }
        if (mOpened) {
            onTimerUpdate(1, true);
        }
    }

    /**
     * LED countdown runs only on a rear camera, when not cancelling, and while open. With
     * countdown flash, count 1 drops every queued handler message and restores the stored flash
     * mode. A higher count lights the torch now and turns it off at 250 ms; for counts 2 and 3 it
     * repeats at 500 and 750 ms, giving two blinks in each of the last seconds. Count 0 or below
     * leaves the flash alone.
     */
    private void onTimerUpdate(int countValue, boolean isCancel) {
        if (ProductConfig.isSupportCountDownLed && !mModuleRequester.isFrontCam() && !isCancel && mOpened) {
            handleLedCountDown(countValue);
        }
        if(ProductConfig.isSupportCountDownFlash) {
            if (countValue > 0) {
                if (mModuleReference == null){
                    return;
                }
                if (countValue == 1) {
                    mMainHandler.removeCallbacksAndMessages(null);
                    String newFlashMode = mModuleReference.getSettingProxy()
                            .getPreferenceValueFromKey("pref_camera_flashmode_key");
                    updateFlashMode(newFlashMode);
                } else {
                    mMainHandler.sendEmptyMessage(MSG_FLASH_TORCH);
                    mMainHandler.sendEmptyMessageDelayed(MSG_FLASH_OFF,
                            FLASH_CHANGE_DELAY_TIME);
                    if (countValue <= 3) {
                        mMainHandler.sendEmptyMessageDelayed(MSG_FLASH_TORCH,
                                FLASH_CHANGE_DELAY_TIME * 2);
                        mMainHandler.sendEmptyMessageDelayed(MSG_FLASH_OFF,
                                FLASH_CHANGE_DELAY_TIME * 3);
                    }
                }
            }
        }
    }

    private void onTimerUpdate(int countValue){
        onTimerUpdate(countValue, false);
    }

    private void onTimerStart() {

    }

    private void onTimerTimeout() {
        LogUtil.i(TAG, "[onTimerTimeout]");
        // Cleared before the shutter is fired again. If that click reaches onShutterButtonClick,
        // the trigger is false and the state is snap, so checkIfStartTimer returns false and the
        // click is not consumed.
        mSelfTimerTriggered = false;
        if (mModuleRequester != null && mOpened) {
            mModuleRequester.triggerShutterButtonClicked(getShutterPriority());
        }
    }

    public boolean isSelfTimerTriggered() {
        return mSelfTimerTriggered;
    }

    private void handleLedCountDown(int countValue){
        // Returns before any LED work for mSubModeId 9.
        if (mSubModeId == 9){
            LogUtil.d(TAG, "Led do not support bokeh or portrait, return");
            return;
        }
        Message msg = Message.obtain();
        // The first tick is the one whose count equals the duration in whole seconds, e.g. 10 for
        // 10000 ms.
        if (countValue == mSelfTimerDuration/1000) {
            mModuleReference.getCameraDataTracking().trackingData("led_count_down", 1);
            // With flash mode "led", any lit LEDs are closed first, and the fill-in session too
            // under HAL glyph support.
            if (mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key")
                    .equals("led")) {
                Message closeLampMessage = Message.obtain();
                closeLampMessage.what = LedController.LedControlHandler.CLOSE_ALL_LED;
                mModuleReference.getFeatureManager().getLedController().sendMessage(closeLampMessage);
                if (ProductConfig.isSupportHalCountdownGlyph) {
                    mModuleReference.getFeatureManager().getLedController()
                            .sendCloseSessionMessage(LedController.CAMERA_LIGHT_SCENE_FILL_IN);
                }
            }

            // HAL glyph support opens a countdown scene only for 3 s or 10 s durations, and none
            // for other durations; without it the fill-in scene opens.
            if (ProductConfig.isSupportHalCountdownGlyph) {
                if ((mSelfTimerDuration / 1000) == 3) {
                    mModuleReference.getFeatureManager().getLedController()
                            .sendOpenSessionMessage(LedController.CAMERA_LIGHT_SCENE_HAL_THREE_SECONDS_COUNTDOWN);
                } else if ((mSelfTimerDuration / 1000) == 10) {
                    mModuleReference.getFeatureManager().getLedController()
                            .sendOpenSessionMessage(LedController.CAMERA_LIGHT_SCENE_HAL_TEN_SECONDS_COUNTDOWN);
                }
            } else {
                mModuleReference.getFeatureManager().getLedController()
                        .sendOpenSessionMessage(LedController.CAMERA_LIGHT_SCENE_FILL_IN);
            }
        }
        // With HAL glyph support, count 0 ends the countdown with arg1 1 when flash mode is "led"
        // and arg2 the scene id, or 0 for other durations. The first second of a 3 s or 10 s
        // countdown turns its light on.
        if (ProductConfig.isSupportHalCountdownGlyph) {
            if (countValue == 0) {
                int id = 0;
                if ((mSelfTimerDuration / 1000) == 3) {
                    id = LedController.CAMERA_LIGHT_SCENE_HAL_THREE_SECONDS_COUNTDOWN;
                } else if ((mSelfTimerDuration / 1000) == 10) {
                    id = LedController.CAMERA_LIGHT_SCENE_HAL_TEN_SECONDS_COUNTDOWN;
                }
                msg.what = LedController.LedControlHandler.HAL_LED_COUNTDOWN_END;
                if(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key").equals("led")){
                    msg.arg1 = 1;
                }else {
                    msg.arg1 = 0;
                }
                msg.arg2 = id;
                mModuleReference.getFeatureManager().getLedController().sendMessage(msg);
            } else if (countValue == 10 && (mSelfTimerDuration / 1000) == 10 ) {
                mModuleReference.getFeatureManager().getLedController()
                        .sendTurnOnLightMessage(LedController.CAMERA_LIGHT_SCENE_HAL_TEN_SECONDS_COUNTDOWN, 1);
            } else if(countValue == 3 && (mSelfTimerDuration / 1000) == 3 ) {
                mModuleReference.getFeatureManager().getLedController()
                        .sendTurnOnLightMessage(LedController.CAMERA_LIGHT_SCENE_HAL_THREE_SECONDS_COUNTDOWN, 1);
            }
        } else {
            // Without HAL glyph support, count 10 starts 500 ms blinking and 3 switches to 250 ms.
            // Count 1 sends the last-second message only with flash mode "led". Count 0 ends with
            // arg1 1 for "led", and arg2 0 when the self-timer preference reads "0", else 1.
            if (countValue == 10) {
                LogUtil.d(TAG, "LedDebug: trigger onTimerUpdate, 10s");
                msg.what = LedController.LedControlHandler.LED_COUNTDOWN_500MS_ON;
                mModuleReference.getFeatureManager().getLedController().sendMessage(msg);
            } else if (countValue == 3) {
                msg.what = LedController.LedControlHandler.LED_COUNTDOWN_CHANGE_500MS_TO_250MS;
                mModuleReference.getFeatureManager().getLedController().sendMessage(msg);
            } else if (countValue == 1) {
                if (mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key")
                        .equals("led")) {
                    msg.what = LedController.LedControlHandler.LED_COUNTDOWN_LAST_SECOND;
                    mModuleReference.getFeatureManager().getLedController().sendMessage(msg);
                }
            } else if (countValue == 0) {
                msg.what = LedController.LedControlHandler.LED_COUNTDOWN_END;
                if (mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key")
                        .equals("led")) {
                    msg.arg1 = 1;
                } else {
                    msg.arg1 = 0;
                }
                if (mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_self_timer_key").equals("0")) {
                    msg.arg2 = 0;
                } else {
                    msg.arg2 = 1;
                }
                mModuleReference.getFeatureManager().getLedController().sendMessage(msg);
            }
        }
    }

    /**
     * Writes the flash mode into the preview request builder through the setting proxy, then asks
     * the requester to update the preview so the torch or off state shows.
     */
    private void updateFlashMode(String newFlashMode) {
        CaptureRequest.Builder requestBuilder = mModuleReference.getPreviewRequestBuilder();
        mModuleReference.getSettingProxy().updateFlashMode(newFlashMode, requestBuilder);
        mModuleRequester.updatePreview(false);
    }
}

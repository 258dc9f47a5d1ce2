/*
 * Keeps one LedControlUnit per camera light scene, each holding its own LightsManager session, and
 * turns scene requests into light colors. Callers post work through the send* methods and onClose.
 * LedControlHandler runs that work on a dedicated HandlerThread, where it opens or releases a
 * scene's session, picks a color with pickSceneColor and forwards it to that scene's unit. A
 * scene's session must be opened before its light is turned on or off; otherwise the request is
 * only logged. Countdown blinking is a chain of self-rescheduling handler messages that alternate
 * on and off colors until a change, last-second or end message clears the queue.
 */
package com.taltato.cameracore.context.module.feature.led;

import android.content.Context;
import android.hardware.lights.Light;
import android.hardware.lights.LightsManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class LedController {
    private static final String TAG = "LedController";
    /**
     * These values are passed verbatim as LightState colors; pickSceneColor chooses among the
     * TURN_* codes by scene and by on/off flag.
     */
    public static final int TURN_ON_VIDEO_LIGHT_COLOR = 1;
    public static final int TURN_OFF_VIDEO_LIGHT_COLOR = 0;

    public static final int TURN_ON_COUNT_DOWN_LIGHT_COLOR = 7;

    public static final int TURN_OFF_COUNT_DOWN_LIGHT_COLOR = 3;

    public static final int TURN_OFF_FILLIN_LIGHT_COLOR = 10;

    public static final int TURN_ON_FILLIN_LIGHT_COLOR = 11;

    public static final int TURN_ON_HAL_THREE_SECONDS_COUNTDOWN = 15;

    public static final int TURN_OFF_HAL_THREE_SECONDS_COUNTDOWN = 14;

    public static final int TURN_ON_HAL_TEN_SECONDS_COUNTDOWN = 43;

    public static final int TURN_OFF_HAL_TEN_SECONDS_COUNTDOWN = 42;

    /**
     * Scene ids serve as the keys of mLightSessionMap and as the arg1 of most handler messages.
     * pickSceneLight maps 1 to the video light and 2 through 5 to the fill-in light.
     */
    public static final int CAMERA_LIGHT_SCENE_VIDEO_RED_RECORD = 1;

    public static final int CAMERA_LIGHT_SCENE_COUNTDOWN = 2;

    public static final int CAMERA_LIGHT_SCENE_FILL_IN = 3;

    public static final int CAMERA_LIGHT_SCENE_HAL_THREE_SECONDS_COUNTDOWN = 4;

    public static final int CAMERA_LIGHT_SCENE_HAL_TEN_SECONDS_COUNTDOWN = 5;

    /**
     * Compared against Light.getId() of the lights LightsManager reports; a scene whose id is
     * absent on the device gets no session.
     */
    private static final int CAMERA_VIDEO_LIGHT = 105;

    private static final int CAMERA_FILLIN_LIGHT = 106;

    private Context mContext;

    //all light session
    private HashMap<Integer, LedControlUnit> mLightSessionMap;

    /**
     * Null when the system service is unavailable; openSession and findMatchLight then do nothing.
     */
    private LightsManager mLightsManager;

    private HandlerThread ledControlHandlerThread;

    /**
     * Bound to the looper of ledControlHandlerThread, so every message it handles, and every map
     * change made through those messages, runs on that one thread.
     */
    private Handler mLedControllerHandler;

    public LedController(Context context) {
        mContext = context;
        mLightsManager = context.getSystemService(LightsManager.class);
        mLightSessionMap = new HashMap<>();
        initLedHandler();
    }

    /**
     * Does nothing beyond logging when the scene already has a unit, so duplicate opens keep the
     * first session. It also does nothing when there is no LightsManager. The session is opened
     * before the light is looked up, so each later failure path, an unmatched light or an
     * exception, closes it.
     */
    public void openSession(int sceneId) {
        if (mLightSessionMap.get(sceneId) == null && mLightsManager != null) {
            LightsManager.LightsSession session = null;
            try {
                session = mLightsManager.openSession();
                Light light = pickSceneLight(sceneId);
                if (light != null) {
                    LedControlUnit ledControlUnit = new LedControlUnit(
                            session,
                            light,
                            sceneId
                    );
                    mLightSessionMap.put(
                            sceneId,
                            ledControlUnit
                    );
                    LogUtil.d(TAG, "LedDebug:openSession success :" + sceneId +
                            ",lightId:" + light.getId() + " sessionMap size:" + mLightSessionMap.size());
                } else {
                    LogUtil.w(TAG, "LedDebug:openSession failed, picked light is null");
                    session.close();
                }

            } catch (Exception e) {
                LogUtil.e(TAG, "openSession: ", e);
                if (session != null) {
                    session.close();
                }
            }
        } else {
            LogUtil.d(TAG, "LedDebug:something happend");
        }
    }

    /**
     * Maps a scene to a hardware light id and looks it up. For example, scene 1 gives id 105 and
     * scene 4 gives id 106. An unknown scene such as 9 keeps -1 and returns null without querying
     * the manager.
     */
    private Light pickSceneLight(int sceneId) {
        int lightId = -1;
        switch (sceneId) {
            case CAMERA_LIGHT_SCENE_VIDEO_RED_RECORD:
                lightId = CAMERA_VIDEO_LIGHT;
                break;
            case CAMERA_LIGHT_SCENE_COUNTDOWN:
            case CAMERA_LIGHT_SCENE_FILL_IN:
            case CAMERA_LIGHT_SCENE_HAL_THREE_SECONDS_COUNTDOWN:
            case CAMERA_LIGHT_SCENE_HAL_TEN_SECONDS_COUNTDOWN:
                lightId = CAMERA_FILLIN_LIGHT;
                break;
            default:
                break;
        }
        return lightId != -1 ? findMatchLight(lightId) : null;
    }

    /**
     * Scans the manager's light list in order and returns the first light with the given id. It
     * returns null when none matches or no manager exists.
     */
    private Light findMatchLight(int lightId) {
        if (mLightsManager != null) {
            List<Light> lightList = mLightsManager.getLights();
            for (Light light : lightList) {
                if (light.getId() == lightId) {
                    LogUtil.d(TAG, "find Match Light" + light);
                    return light;
                }
            }
        }
        return null;
    }

    //启动某个灯光场景时，可以选择启动和关闭两种类型
    private int pickSceneColor(int sceneId, boolean turnOnFlag, boolean is3SCountdown) {
        //unknown scenes and unsupported hal countdown fall back to the fill-in off color
        int color = TURN_OFF_FILLIN_LIGHT_COLOR;
        // Worked values: FILL_IN on with is3SCountdown true gives 7 and off gives 3; FILL_IN on
        // without the flag gives 11. The HAL three-second scene on gives 15 only when
        // ProductConfig.isSupportHalCountdownGlyph and is3SCountdown are both true. Otherwise it
        // keeps the fallback 10, even for an on request.
        switch (sceneId) {
            case CAMERA_LIGHT_SCENE_VIDEO_RED_RECORD:
                if (turnOnFlag) {
                    color = TURN_ON_VIDEO_LIGHT_COLOR;
                } else {
                    color = TURN_OFF_VIDEO_LIGHT_COLOR;
                }
                break;
            case CAMERA_LIGHT_SCENE_FILL_IN:
                // For FILL_IN the countdown flag switches from the steady pair (11 on, 10 off) to
                // the countdown pair (7 on, 3 off), which the blinking messages use.
                if (is3SCountdown) {
                    if (turnOnFlag) {
                        color = TURN_ON_COUNT_DOWN_LIGHT_COLOR;
                    } else {
                        color = TURN_OFF_COUNT_DOWN_LIGHT_COLOR;
                    }
                } else {
                    if (turnOnFlag) {
                        color = TURN_ON_FILLIN_LIGHT_COLOR;
                    } else {
                        color = TURN_OFF_FILLIN_LIGHT_COLOR;
                    }
                }
                break;
            case CAMERA_LIGHT_SCENE_HAL_THREE_SECONDS_COUNTDOWN:
                if (ProductConfig.isSupportHalCountdownGlyph && is3SCountdown) {
                    if (turnOnFlag) {
                        color = TURN_ON_HAL_THREE_SECONDS_COUNTDOWN;
                    } else {
                        color = TURN_OFF_HAL_THREE_SECONDS_COUNTDOWN;
                    }
                }
                break;
            case CAMERA_LIGHT_SCENE_HAL_TEN_SECONDS_COUNTDOWN:
                if (ProductConfig.isSupportHalCountdownGlyph && is3SCountdown) {
                    if (turnOnFlag) {
                        color = TURN_ON_HAL_TEN_SECONDS_COUNTDOWN;
                    } else {
                        color = TURN_OFF_HAL_TEN_SECONDS_COUNTDOWN;
                    }
                }
                break;
            case CAMERA_LIGHT_SCENE_COUNTDOWN:
                if (turnOnFlag) {
                    color = TURN_ON_COUNT_DOWN_LIGHT_COLOR;
                } else {
                    color = TURN_OFF_COUNT_DOWN_LIGHT_COLOR;
                }
                break;
            default:
                break;
        }
        return color;

    }

    /**
     * The color is chosen first, then the scene's unit is looked up. Without a unit from
     * openSession nothing is requested, only logged. The unit sends the on request even if the
     * same color is already lit.
     */
    private void turnOnLight(int sceneId, boolean is3SCountdown) {
        int lightColor = pickSceneColor(sceneId, true, is3SCountdown);
        LogUtil.d(TAG, "turnOnLight :" + sceneId + ", color:" + lightColor);
        if (mLightSessionMap != null && mLightSessionMap.size() > 0) {
            LedControlUnit ledControlUnit = mLightSessionMap.get(sceneId);
            if (ledControlUnit != null) {
                LogUtil.d(TAG, "turnOnLight suc");
                ledControlUnit.turnOnLight(lightColor);
            } else {
                LogUtil.d(TAG, "turnOnLight Failed, ledControlUnit is null");
            }
        } else {
            LogUtil.d(TAG, "turnOnLight Failed");
        }
    }

    /**
     * The unit skips the request when the off color equals the color it last sent. For example, a
     * second TURN_OFF_LIGHT for scene 1 (color 0) sends nothing.
     */
    private void turnOffLight(int sceneId, boolean is3SCountdown) {
        int lightColor = pickSceneColor(sceneId, false, is3SCountdown);
        LogUtil.d(TAG, "turnOffLight :" + sceneId);
        if (mLightSessionMap != null && mLightSessionMap.size() > 0) {
            LedControlUnit ledControlUnit = mLightSessionMap.get(sceneId);
            if (ledControlUnit != null) {
                LogUtil.d(TAG, "turnOffLight success, scene:" + sceneId);
                ledControlUnit.turnOffLight(lightColor);
            } else {
                LogUtil.d(TAG, "turnOffLight failed, cant find ledControlUnit");
            }
        } else {
            LogUtil.d(TAG, "turnOffLight failed, lightSessionMap has some problem");
        }
    }

    /**
     * Removes the scene's unit from the map before closing its session, so a later openSession for
     * the same scene opens a fresh one. An empty map or an unknown scene only logs.
     */
    public void releaseSession(int sceneId) {
        if (mLightSessionMap == null || mLightSessionMap.size() == 0) {
            LogUtil.w(TAG, "Led LightSessionMap is null or size is 0");
            return;
        }
        LedControlUnit ledControlUnit = mLightSessionMap.remove(sceneId);
        if (ledControlUnit != null) {
            LogUtil.d(TAG, "LedDebug: releaseSession:" + sceneId);
            ledControlUnit.releaseSession();
            mLightSessionMap.remove(sceneId);
        } else {
            LogUtil.w(TAG, "releaseSession warning, can't find related session, sceneId:" + sceneId);
        }
    }

    /**
     * Closes every session, empties the map and drops the context reference. The LightsManager and
     * the handler stay, so sessions can be opened again afterwards.
     */
    public void releaseAllSession() {
        if (mLightSessionMap.size() != 0) {
            mLightSessionMap.forEach(
                    (index, lightSession) -> lightSession.releaseSession()
            );
        }
        mLightSessionMap.clear();
        LogUtil.d(TAG, "releaseAllSession suc, rest size:" + mLightSessionMap.size());
        mContext = null;
    }

    private void initLedHandler() {
        LogUtil.d(TAG, "LedDebug: initLedHandler");
        // The thread must be started before getLooper can return a looper for the handler.
        ledControlHandlerThread = new HandlerThread("ledControlThread");
        ledControlHandlerThread.start();
        mLedControllerHandler = new LedControlHandler(this, ledControlHandlerThread.getLooper());
    }

    public void onClose() {
        LogUtil.d(TAG, "ledClose");
        if (mLedControllerHandler != null) {
            // Queued after the messages already due rather than clearing them, so earlier light
            // requests still run before all sessions close.
            Message message = Message.obtain();
            message.what = LedControlHandler.RELEASE_ALL_SESSION;
            mLedControllerHandler.sendMessage(message);
        }
    }

    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        releaseLedHandler();
    }

    /**
     * Drops every pending message, then queues a final release of all sessions before quitting.
     * Afterwards the handler is null, so all send*
     * methods do nothing.
     */
    private void releaseLedHandler() {
        LogUtil.d(TAG, "LedDebug: releaseLedHandler");
        if (mLedControllerHandler != null && ledControlHandlerThread != null) {
            mLedControllerHandler.removeCallbacksAndMessages(null);
            mLedControllerHandler.sendEmptyMessage(LedControlHandler.RELEASE_ALL_SESSION);
            // quitSafely still delivers messages that are already due, including the release just
            // queued, and then stops the looper; delayed messages were removed above.
            ledControlHandlerThread.quitSafely();
        }
        mLedControllerHandler = null;
        ledControlHandlerThread = null;
    }

    /**
     * Lets callers post LedControlHandler codes directly, such as the countdown codes, with their
     * own what and args.
     */
    public void sendMessage(Message message) {
        if (mLedControllerHandler != null) {
            mLedControllerHandler.sendMessage(message);
        }
    }

    public void sendOpenSessionMessage(int sceneId) {
        if (mLedControllerHandler != null) {
            Message message = Message.obtain();
            message.what = LedControlHandler.OPEN_SESSION;
            message.arg1 = sceneId;
            mLedControllerHandler.sendMessage(message);
        }
    }

    public void sendCloseSessionMessage(int sceneId) {
        if (mLedControllerHandler != null) {
            Message message = Message.obtain();
            message.what = LedControlHandler.CLOSE_SESSION;
            message.arg1 = sceneId;
            mLedControllerHandler.sendMessage(message);
        }
    }

    /**
     * A flag of 1 makes the handler pick the countdown color set; for example, scene 3 with flag 1
     * yields color 7, and with flag 0 it yields 11.
     */
    public void sendTurnOnLightMessage(int sceneId, int flag) {
        if (mLedControllerHandler != null) {
            Message message = Message.obtain();
            message.what = LedControlHandler.TURN_ON_LIGHT;
            message.arg1 = sceneId;
            message.arg2 = flag;
            mLedControllerHandler.sendMessage(message);
        }
    }

    public void sendTurnOffLightMessage(int sceneId) {
        if (mLedControllerHandler != null) {
            Message message = Message.obtain();
            message.what = LedControlHandler.TURN_OFF_LIGHT;
            message.arg1 = sceneId;
            mLedControllerHandler.sendMessage(message);
        }
    }

    /**
     * Acts on the one scene in arg1 with the countdown flag false, the same as
     * sendTurnOnLightMessage with flag 0.
     */
    public void sendTurnOnAllLightMessage(int sceneId) {
        if (mLedControllerHandler != null) {
            Message message = Message.obtain();
            message.what = LedControlHandler.TURN_ON_ALL_LIGHT;
            message.arg1 = sceneId;
            mLedControllerHandler.sendMessage(message);
        }
    }

    public void sendTurnOffAllLightMessage(int sceneId) {
        if (mLedControllerHandler != null) {
            Message message = Message.obtain();
            message.what = LedControlHandler.TURN_OFF_ALL_LIGHT;
            message.arg1 = sceneId;
            mLedControllerHandler.sendMessage(message);
        }
    }

    /**
     * Removes every pending message, including a blinking chain and any queued open or close
     * requests.
     */
    public void clearAllMessage() {
        if (mLedControllerHandler != null) {
            mLedControllerHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Executes the message codes on the controller's thread. Codes 1 to 7 and 15 act on the
     * fill-in scene regardless of args. Codes 8 to 14 take the scene from arg1. Code 16 takes a
     * delay flag in arg1 and the scene in arg2.
     */
    public static class LedControlHandler extends Handler {
        public static final int LED_COUNTDOWN_500MS_ON = 1;

        public static final int LED_COUNTDOWN_500MS_OFF = 2;

        public static final int LED_COUNTDOWN_250MS_ON = 3;

        public static final int LED_COUNTDOWN_250MS_OFF = 4;

        public static final int LED_COUNTDOWN_CHANGE_500MS_TO_250MS = 5;

        public static final int LED_COUNTDOWN_END = 6;

        public static final int LED_COUNTDOWN_LAST_SECOND = 7;

        public static final int OPEN_SESSION = 8;

        public static final int CLOSE_SESSION = 9;

        public static final int TURN_ON_LIGHT = 10;

        public static final int TURN_OFF_LIGHT = 11;

        public static final int RELEASE_ALL_SESSION = 12;

        public static final int TURN_ON_ALL_LIGHT = 13;

        public static final int TURN_OFF_ALL_LIGHT = 14;

        public static final int CLOSE_ALL_LED = 15;

        public static final int HAL_LED_COUNTDOWN_END = 16;

        /**
         * Weak, so queued or delayed messages do not keep the controller alive; handleMessage
         * clears the queue once the controller is gone.
         */
        private WeakReference<LedController> mLedControllerWeakReference;

        LedControlHandler(LedController ledController, Looper looper) {
            super(looper);
            mLedControllerWeakReference = new WeakReference<>(ledController);
        }

        @Override
        public void handleMessage(Message msg) {
            LedController ledControllerWeakReference = mLedControllerWeakReference.get();
            if (ledControllerWeakReference == null) {
                removeCallbacksAndMessages(null);
                return;
            }
            switch (msg.what) {
                // Blinking at 500 ms: ON sends color 7 and schedules OFF, and OFF sends color 3
                // and schedules ON. One on-off cycle takes 1 second and repeats until a later
                // message clears the queue.
                case LED_COUNTDOWN_500MS_ON:
                    ledControllerWeakReference.turnOnLight(
                            CAMERA_LIGHT_SCENE_FILL_IN,
                            true
                    );
                    Message message2On = obtainMessage();
                    message2On.what = LED_COUNTDOWN_500MS_OFF;
                    sendMessageDelayed(message2On, 500);
                    break;
                case LED_COUNTDOWN_500MS_OFF:
                    ledControllerWeakReference.turnOffLight(
                            CAMERA_LIGHT_SCENE_FILL_IN,
                            true
                    );
                    Message message2Off = obtainMessage();
                    message2Off.what = LED_COUNTDOWN_500MS_ON;
                    sendMessageDelayed(message2Off, 500);
                    break;
                case LED_COUNTDOWN_250MS_ON:
                    ledControllerWeakReference.turnOnLight(
                            CAMERA_LIGHT_SCENE_FILL_IN,
                            true
                    );
                    Message message3On = obtainMessage();
                    message3On.what = LED_COUNTDOWN_250MS_OFF;
                    sendMessageDelayed(message3On, 250);
                    break;
                case LED_COUNTDOWN_250MS_OFF:
                    ledControllerWeakReference.turnOffLight(
                            CAMERA_LIGHT_SCENE_FILL_IN,
                            true
                    );
                    Message message3Off = obtainMessage();
                    message3Off.what = LED_COUNTDOWN_250MS_ON;
                    sendMessageDelayed(message3Off, 250);
                    break;
                case LED_COUNTDOWN_CHANGE_500MS_TO_250MS:
                    //change blink frequency 500ms to 250ms
                    LogUtil.d(TAG, "LedDebug: countDown from 500->250");
                    // Clearing first removes the pending 500 ms message, so only one chain keeps
                    // running; the 250 ms chain then starts immediately.
                    this.removeCallbacksAndMessages(null);
                    Message msg3 = obtainMessage();
                    msg3.what = LED_COUNTDOWN_250MS_ON;
                    sendMessage(msg3);
                    break;
                case LED_COUNTDOWN_END:
                    LogUtil.d(TAG, "LedDebug: countDown end, turnOff Light");
                    removeCallbacksAndMessages(null);
                    // When arg1 is 1, the light ends on steady fill-in color 11. Any other value
                    // sends off color 10 and queues the fill-in session close, which runs after
                    // this message.
                    if (msg.arg1 != 1) {
                        ledControllerWeakReference.turnOffLight(
                                CAMERA_LIGHT_SCENE_FILL_IN,
                                false
                        );
                        ledControllerWeakReference.sendCloseSessionMessage(CAMERA_LIGHT_SCENE_FILL_IN);
                    } else {
                        ledControllerWeakReference.turnOnLight(
                                CAMERA_LIGHT_SCENE_FILL_IN,
                                false
                        );
                    }
                    break;
                case LED_COUNTDOWN_LAST_SECOND:
                    // Ends blinking and leaves the fill-in light on steady color 11 until an end
                    // or off message changes it.
                    this.removeCallbacksAndMessages(null);
                    LogUtil.d(TAG, "LedDebug: countDown last second, turnOn Light and keep on");
                    ledControllerWeakReference.turnOnLight(
                            CAMERA_LIGHT_SCENE_FILL_IN,
                            false
                    );
                    break;
                case OPEN_SESSION:
                    ledControllerWeakReference.openSession(msg.arg1);
                    break;
                case CLOSE_SESSION:
                    ledControllerWeakReference.releaseSession(msg.arg1);
                    break;
                case TURN_ON_LIGHT:
                    // An arg2 of 1 selects the countdown color set, matching the flag of
                    // sendTurnOnLightMessage.
                    ledControllerWeakReference.turnOnLight(msg.arg1, msg.arg2 == 1);
                    break;
                case TURN_OFF_LIGHT:
                    ledControllerWeakReference.turnOffLight(msg.arg1, false);
                    break;
                case RELEASE_ALL_SESSION:
                    ledControllerWeakReference.releaseAllSession();
                    break;
                case TURN_ON_ALL_LIGHT:
                    ledControllerWeakReference.turnOnLight(
                            msg.arg1,
                            false
                    );
                    break;
                case TURN_OFF_ALL_LIGHT:
                    ledControllerWeakReference.turnOffLight(msg.arg1, false);
                    break;
                case CLOSE_ALL_LED:
                    // Sends fill-in off color 10 but keeps the session open.
                    ledControllerWeakReference.turnOffLight(CAMERA_LIGHT_SCENE_FILL_IN, false);
                    break;
                case HAL_LED_COUNTDOWN_END:
                    int hasDelay = msg.arg1;
                    int targetSceneId = msg.arg2;
                    // Passing true lets a supported HAL countdown scene pick its own off code, for
                    // example 14 for the three-second scene; without glyph support it falls back
                    // to 10.
                    ledControllerWeakReference.turnOffLight(
                            targetSceneId,
                            true
                    );
                    // The close, the optional reopen and the turn-on (flag 0, so color 11) are all
                    // queued on this handler, so they run in that order after this message
                    // returns.
                    ledControllerWeakReference.sendCloseSessionMessage(targetSceneId);
                    //reopen the fill-in session and turn its light on when requested
                    if (hasDelay == 1) {
                        ledControllerWeakReference.sendOpenSessionMessage(CAMERA_LIGHT_SCENE_FILL_IN);
                        ledControllerWeakReference.sendTurnOnLightMessage(CAMERA_LIGHT_SCENE_FILL_IN, 0);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}

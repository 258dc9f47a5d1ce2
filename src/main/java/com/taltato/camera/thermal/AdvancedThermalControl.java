/*
 * Receives thermal mitigation reports from ThermalMitigationProxy and screen brightness changes
 * from SystemBrightnessObserver, and passes them on to the ThermalListener objects held in a
 * copy-on-write list. A "disableCamera" status of 1 does three things: it tells listeners to quit,
 * shows a warning dialog the user cannot cancel, and posts a delayed quit message. Five seconds
 * later the handler posts to the main thread, which dismisses the dialog and finishes the
 * activity. resume clears pending messages and registers both callbacks. onPause unregisters them
 * and empties the listener list, so listeners must be added again after each resume.
 */
package com.taltato.camera.thermal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

import com.taltato.camera.R;
import com.taltato.camera.ui.uiinterface.CameraUI;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.setting.SettingContext;
import com.taltato.common.utils.LogUtil;
import com.taltato.thermal.ThermalInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Forwards thermal mitigation events and screen brightness changes to registered listeners,
 * and shuts the camera down when the thermal service disables it.
 */
public class AdvancedThermalControl implements SystemBrightnessObserver.BrightnessChangeListener,
        ThermalMitigationProxy.ThermalEventListener {

    public static final String TAG = "AdvancedThermalControl";

    // thermal control handler message, close flash and quit camera app
    private static final int TEMPERATURE_MESSAGE_QUIT_APP = 1;
    private static final int TEMPERATURE_MESSAGE_DETECT = 2;
    private static final int TEMPERATURE_MESSAGE_CLOSE_TORCH = 3;
    private static final int TEMPERATURE_COOL_DOWN_DELAY = 5 * 1000;
    private static final int CAMERA_FORBID_FLASH = 12;
    private static final int CAMERA_FORBID_VIDEO = 12;
    private static final int CAMERA_EXIT  = 13;   //exit camera

    private final ThermalCtlHandler mHandler;
    private final Handler mUiHandler;

    private SystemBrightnessObserver systemBrightnessObserver;
    private ThermalMitigationProxy thermalMitigationProxy;

    private CopyOnWriteArrayList<ThermalListener> thermalListenerArrayList;

    private int currentCpuLevel = -1;
    private int currentGpuLevel = -1;
    /**
     * Starts at -1 so the first "cameraBrightness" report counts as a change. Reports of 200, 200
     * and then 150 inform listeners twice, for 200 and for 150.
     */
    private int currentBrightnessValue = -1;
    private final FragmentActivity mActivity;
    private boolean mIsDialogShowing = false;

    private AlertDialog mBatteryTempDialog = null;
    private ThermalControl.ThermalState mThermalState = ThermalControl.ThermalState.NORMAL;

    public AdvancedThermalControl(FragmentActivity activity, SettingContext settingContext,
                                  CameraUI cameraUI, Handler uiHandler) {
        // This handler runs on the caller's looper. It is passed to the proxy and also serves as
        // the brightness observer's ContentObserver handler, so brightness onChange and the quit
        // message are both dispatched on that looper's thread.
        mHandler = new ThermalCtlHandler(uiHandler.getLooper());
        // Keep this for closing dialog
        mUiHandler = new Handler(Looper.getMainLooper());
        mActivity = activity;
        // CopyOnWriteArrayList makes each loop iterate over a snapshot, so a listener can add or
        // remove listeners during a callback without breaking the loop.
        thermalListenerArrayList = new CopyOnWriteArrayList<ThermalListener>();
        thermalMitigationProxy = new ThermalMitigationProxy(activity, settingContext, cameraUI, uiHandler);
        systemBrightnessObserver = new SystemBrightnessObserver(mHandler, activity);
    }

    @Override
    public void onThermalStatus(List<ThermalInfo> thermalInfoList, Bundle bundle) {
        // Each entry is checked against all three unit names independently, so one list can
        // trigger several branches in order.
        for (ThermalInfo thermalInfo : thermalInfoList) {
            if ("cameraBrightness".equals(thermalInfo.getUnit())) {
                // only inform listeners when the target brightness actually changes
                if ((currentBrightnessValue != thermalInfo.getStatus())) {
                    LogUtil.i(TAG, "new brightness value :" + thermalInfo.getStatus() + ", old brightness value :" + currentBrightnessValue);
                    currentBrightnessValue = thermalInfo.getStatus();
                    // Bundle.getInt returns 0 when "thermalLevel" is absent, so listeners then
                    // receive level 0.
                    int thermalLevel = bundle.getInt("thermalLevel");
                    LogUtil.i(TAG, "new thermal level :" + thermalLevel);
                    informTemperatureLevelUpdate(thermalLevel, currentBrightnessValue);
                }
            }

            if ("disableCamera".equals(thermalInfo.getUnit())) {
                // Only status 1 acts. Any other value is just logged. Listeners are told to quit
                // before the dialog appears.
                if (thermalInfo.getStatus() == 1) {
                    informHighTemperatureQuit();
                    showBatteryCoolDownWarn();
                }
                LogUtil.i(TAG, "disableCamera status :" + thermalInfo.getStatus());
            }

            if ("lowerRecordingPreviewFps".equals(thermalInfo.getUnit())) {
                int status = thermalInfo.getStatus();
                int thermalLevel = bundle.getInt("thermalLevel");
                LogUtil.i(TAG, "lowerRecordingPreviewFps  status :" + status + "   level:  " + thermalLevel);
                // Unlike brightness, these reports are not deduplicated. Every report is forwarded
                // while the config default equals 1, and none are forwarded otherwise.
                if (NTCameraConfigCenter.LOWER_PREVIEW_FPS_NTC_TYPE_SWITCH_DEFAULT == 1)
                    notifyTemperatureLevelUpdate(thermalLevel, status);
            }

        }
    }

    public void onPause() {
        LogUtil.i(TAG, "onPause");
        if (thermalMitigationProxy != null)
            thermalMitigationProxy.unRegisterThermalEventCallback(this);
        if (systemBrightnessObserver != null) {
            systemBrightnessObserver.onPause();
        }
         // Clearing the list means any listener must be registered again after the next resume,
         // because resume does not restore them.
         if (thermalListenerArrayList != null) {
            LogUtil.i(TAG, "clear thermalListener ArrayList");
            thermalListenerArrayList.clear();
        }

    }

    public void resume() {
        LogUtil.i(TAG, "resume");
        // Clearing both handlers drops a pending quit message and any pending finish post. Pausing
        // and resuming within the five seconds therefore cancels the scheduled exit.
        mUiHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacksAndMessages(null);
        if (thermalMitigationProxy != null) {
            thermalMitigationProxy.registerThermalEventCallback(mHandler, this);
        }
        if (systemBrightnessObserver != null) {
            systemBrightnessObserver.registerBrightnessListener();
            // registerBrightnessListener subscribes to the setting, and addBrightnessListener adds
            // this object to the observer's list. The observer's onPause clears that list, so each
            // pause/resume pair leaves exactly one entry.
            systemBrightnessObserver.addBrightnessListener(this);
        }

    }

    public void onDestroy() {
        LogUtil.i(TAG, "onPause");
        mUiHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacksAndMessages(null);
        // Passing false only changes the log text. The call does nothing unless the dialog is
        // flagged and still showing.
        cancelBatteryTempWarn(false);
    }

    public interface ThermalListener {
        //receive temperature update callback
        void onTemperatureLevelUpdate(int thermalLevel, int targetBrightness);
        /**
         * Receives the level and raw status from "lowerRecordingPreviewFps" reports.
         */
        void notifyTemperatureLevelUpdate(int thermalLevel , int status);
        /**
         * Receives the system SCREEN_BRIGHTNESS setting value as read by SystemBrightnessObserver.
         */
        void onScreenBrightnessChange(int brightness);
        //receive high temperature callback，app should exit
        void highTemperatureQuit();
    }

    public void addThermalTemperatureListener(ThermalListener thermalListener) {
        LogUtil.d(TAG, "CameraPowerDebug, addThermalListener");
        if (thermalListenerArrayList != null) {
            LogUtil.d(TAG, "CameraPowerDebug: add new ThermalListener");
            // Duplicates are allowed. Adding the same listener twice makes every event reach it
            // twice, and remove deletes only the first occurrence.
            thermalListenerArrayList.add(thermalListener);
            LogUtil.d(TAG, "CameraPowerDebug: add new ThermalListener end , size :"
                    + thermalListenerArrayList.size());
        } else {
            LogUtil.d(TAG, "CameraPowerDebug: thermalListener list is null");
        }

    }

    public void removeThermalTemperatureListener(ThermalListener thermalListener) {
        if (thermalListenerArrayList != null) {
            LogUtil.d(TAG, "removeThermalTemperatureListener");
            thermalListenerArrayList.remove(thermalListener);
        }
    }

    private void informTemperatureLevelUpdate(int targetThermalLevelUpdate, int targetBrightness) {
        LogUtil.d(TAG, "informTemperatureLevelUpdate :" + targetThermalLevelUpdate
                + " targetBrightness :");

        // The size check only selects which log line is written. Iterating an empty list would
        // notify no one either way.
        if (thermalListenerArrayList != null && thermalListenerArrayList.size() > 0) {
            for (ThermalListener thermalListener : thermalListenerArrayList) {
                LogUtil.d(TAG, "CameraPowerDebug inform new temperature");
                thermalListener.onTemperatureLevelUpdate(targetThermalLevelUpdate, targetBrightness);
            }
        } else {
            LogUtil.d(TAG, "do not look some thermalListener");
        }
    }

    private void notifyTemperatureLevelUpdate(int level,int status) {
        LogUtil.d(TAG, "notifyTemperatureLevelUpdate :" + level
                + " status :" + status);

        if (thermalListenerArrayList != null && thermalListenerArrayList.size() > 0) {
            for (ThermalListener thermalListener : thermalListenerArrayList) {
                LogUtil.d(TAG, "notifyTemperatureLevelUpdate inform new temperature");
                thermalListener.notifyTemperatureLevelUpdate( level , status );
            }
        } else {
            LogUtil.d(TAG, "do not look some thermalListener");
        }
    }

    @Override
    public void onBrightnessChange(int value) {
        // Forwards the raw system setting value on every change, with no comparison against
        // earlier values.
        for (ThermalListener thermalListener : thermalListenerArrayList) {
            thermalListener.onScreenBrightnessChange(value);
        }
    }

    private class ThermalCtlHandler extends Handler {
        ThermalCtlHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only TEMPERATURE_MESSAGE_QUIT_APP is handled. Messages with any other what value are
            // ignored.
            switch (msg.what) {
                case TEMPERATURE_MESSAGE_QUIT_APP: {
                    LogUtil.d(TAG, "system should shutdown camera app and flash");
                    finishActivity();
                    break;
                }
            }
        }
    }

    public enum ThermalState {
        NORMAL,
        FORBID_FLASH,
        FORBID_VIDEO,
        EXIT,
    }

    private void showBatteryCoolDownWarn() {
        // Dismissing the previous dialog first keeps only one on screen. Each call still schedules
        // its own quit message, so repeated reports queue several, and the first to fire finishes
        // the activity.
        if (mIsDialogShowing) {
            cancelBatteryTempWarn(false);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setCancelable(false);
        builder.setMessage(mActivity.getResources().getString(R.string
                .toast_high_temp_shutdown_camera));
        builder.setPositiveButton(android.R.string.ok,
                (dialog, which) -> cancelBatteryTempWarn(true));
        mBatteryTempDialog = builder.create();
        mBatteryTempDialog.show();

        // The back key dismisses the dialog directly. The quit message already scheduled stays
        // queued.
        mBatteryTempDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        mBatteryTempDialog.setCanceledOnTouchOutside(false);
        mIsDialogShowing = true;
        // The exit is scheduled no matter how the dialog is later closed. Pressing OK only
        // dismisses it.
        sendQuiteAppMessage();
    }

    /**
     * The click flag only selects the log wording. The guards make repeated calls no-ops once the
     * dialog is gone.
     */
    private void cancelBatteryTempWarn(boolean click) {
        if (mIsDialogShowing && mBatteryTempDialog != null
                && mBatteryTempDialog.isShowing()) {
            mBatteryTempDialog.dismiss();
            mBatteryTempDialog = null;
            mIsDialogShowing = false;
            LogUtil.d(TAG, "cancel last warn:" + (click ? "user press ok" : "zone change or charger remove"));
        }
    }

    private void finishActivity() {
        // Posting to the main looper keeps the dialog dismissal and finish() on the main thread,
        // even though mHandler may run on another looper.
        mUiHandler.post(() -> {
            cancelBatteryTempWarn(true);
            mActivity.finish();
        });
    }

    private void informHighTemperatureQuit() {
        LogUtil.i(TAG, "informHighTemperatureQuit :");
        if (thermalListenerArrayList != null && thermalListenerArrayList.size() > 0) {
            for (ThermalListener thermalListener : thermalListenerArrayList) {
                LogUtil.i(TAG, "CameraPowerDebug inform new temperature");
                thermalListener.highTemperatureQuit();
            }
        } else {
            LogUtil.i(TAG, "do not look some thermalListener");
        }
    }

    private void sendQuiteAppMessage() {
        LogUtil.d(TAG, "camera app will be shutdown after 5 seconds");
        // TEMPERATURE_COOL_DOWN_DELAY is 5 * 1000 milliseconds, so the activity finishes about
        // five seconds after the dialog appears.
        mHandler.sendEmptyMessageDelayed(TEMPERATURE_MESSAGE_QUIT_APP, TEMPERATURE_COOL_DOWN_DELAY);
    }


}

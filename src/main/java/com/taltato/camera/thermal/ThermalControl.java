/*
 * Polls a device temperature from the Linux thermal sysfs zones on a background looper and passes
 * every reading to the registered ThermalListener objects. It also maps each reading to a
 * ThermalState and pushes that state to the camera UI whenever it changes. Each detect message
 * reads the temperature once and reschedules itself, polling faster as the reading rises. In video
 * mode it watches the flash preference, and if torch stays selected for ten minutes it switches
 * the flash off and tells the UI. onFirstPreviewReceived starts or restarts all of this, onPause
 * stops it, and a state that reaches EXIT is never left.
 */
package com.taltato.camera.thermal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

import com.taltato.camera.R;
import com.taltato.camera.ui.uiinterface.CameraUI;
import com.taltato.common.preference.CameraPreference;
import com.taltato.common.preference.ListPreference;
import com.taltato.common.setting.SettingContext;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.FeatureConfig;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Pattern;

/***
 * CameraApp temperature threshold  :
 *  match ============= 58 ============ close camera
 *  match ============= 56 ============ forbid video
 *  match ============= 55 ============ forbid flash
 **/
public class ThermalControl implements CameraPreference.PreferenceOutStatusInterface {

    private static final String TAG = "ThermalControl";

    /**
     * Main-looper handler for work that touches the activity, such as finishing it; onPause drops
     * anything still queued on it.
     */
    private final Handler mUiHandler;
    /**
     * Runs on the looper of the handler given to the constructor and carries the detect loop, quit
     * and torch-off messages, so readings and listener calls happen on that thread.
     */
    private final ThermalCtlHandler mHandler;

    private final FragmentActivity mActivity;
    private final SettingContext mSettingContext;
    private final CameraUI mUiContext;

    private AlertDialog mBatteryTempDialog = null;
    private boolean mIsDialogShowing = false;
    private boolean mCoolFlashDownEnabled = false;
    private boolean mCoolAppDownEnable = false;

    private CameraPreference mFlashModePref;
    private boolean mIsVideoMode;
    private boolean mIsFrontCamera;

    /**
     * Last state sent to the UI; it starts at NORMAL and, once EXIT, keeps that value for the life
     * of this object because coolDownIfNeeded refuses to leave EXIT and onPause does not reset it.
     */
    private ThermalState mThermalState = ThermalState.NORMAL;

    private static long FLASH_LIGHT_DOWN_TEMP = 66000;
    private static long FLASH_LIGHT_RECOVER_TEMP =60000;
    private static final long CAMERA_APP_THERMAL_THRESHOLD = 58000;
    public static final long LOWER_PREVIEW_FPS_TEMPERATURE = 44000;

    private static final long TEMPERATURE_COOL_DOWN_DELAY = 5000; // 5s
    private static final long TEMPERATURE_COOL_DOWN_DELAY_UNDER_40 = 15000; // 15s
    private static final long TEMPERATURE_COOL_DOWN_DELAY_BETWEEN_40_AND_43 = 3000; // 3s
    private static final long TEMPERATURE_COOL_DOWN_DELAY_BETWEEN_43_AND_44 = 1000; // 1s
    private static final long TEMPERATURE_COOL_DOWN_DELAY_OVER_44 = 2000; // 2s
    private static final long TEMPERATURE_COOL_DOWN_DELAY_HIGH = 2000; // 2s
    private static final long TEMPERATURE_COOL_DOWN_DELAY_UNDER_47 = 15000; // 15s
    private static final long TEMPERATURE_COOL_DETECT_DELAY = 30000; // 30s

    private static final long TEMPERATURE_TORCH_DOWN_DELAY = 600000;// 10min

    /**
     * Band limits in the millidegrees Celsius that the thermal sysfs temp files report, so 40000
     * is 40 °C; together with LOWER_PREVIEW_FPS_TEMPERATURE they choose the polling gap.
     */
    private static final long TEMPERATURE_40 = 40000;
    private static final long TEMPERATURE_43 = 43000;

    /**
     * What codes for mHandler; being distinct lets removeMessages cancel one kind, such as the
     * torch timer, without touching the others.
     */
    private static final int TEMPERATURE_MESSAGE_QUIT_APP = 1;
    private static final int TEMPERATURE_MESSAGE_DETECT = 2;
    private static final int TEMPERATURE_MESSAGE_CLOSE_TORCH = 3;

    private enum ThermalSenor {
        app_charging,
        flash_light
    }

    /**
     * Ordered by severity: below 55000 is NORMAL, 55000 up to 56000 is FORBID_FLASH, 56000 up to
     * 58000 is FORBID_VIDEO, and 58000 and above is EXIT.
     */
    public enum ThermalState {
        NORMAL,
        FORBID_FLASH,
        FORBID_VIDEO,
        EXIT
    }

    /**
     * Listeners are called on the mHandler thread, once per detect pass, in the order they were
     * added.
     */
    private ArrayList<ThermalListener> thermalListenerArrayList;
    public ThermalControl(FragmentActivity activity, SettingContext settingContext,
        CameraUI uiContext, Handler handler) {
        mHandler = new ThermalCtlHandler(handler.getLooper());
        mUiHandler = new Handler(Looper.getMainLooper());

        mActivity = activity;
        mSettingContext = settingContext;
        mUiContext = uiContext;
        thermalListenerArrayList = new ArrayList<>();
    }

    /**
     * The p780 values are written to static fields, so they persist and apply to every instance
     * once any instance sees that product.
     */
    public void onFirstPreviewReceived() {
        LogUtil.d(TAG, "onFirstPreviewReceived");
        String productName = FeatureConfig.getProductName();
        if (productName.contains("p780")){
            FLASH_LIGHT_DOWN_TEMP = 56000;
            FLASH_LIGHT_RECOVER_TEMP = 52000;
        }

        // Resetting first clears any detect loop or timer from an earlier start and unregisters
        // from the old flash preference, so repeated calls never leave two loops running or a
        // double registration.
        onPause();
        mFlashModePref = mSettingContext.getCameraPreference("pref_camera_flashmode_key");
        mFlashModePref.registerPreferenceOutStatusListener(this);
        mIsFrontCamera = Utils.isFrontCamera(mSettingContext.getCameraId());
        // Video mode is captured once here; onValueChanged relies on this snapshot until the next
        // call.
        mIsVideoMode = mSettingContext.getCurrentModeTag().isVideoMode();
        // Sent without delay so the first reading happens at once; every detect pass then
        // schedules the next.
        mHandler.sendEmptyMessage(TEMPERATURE_MESSAGE_DETECT);
    }

    public void onPause() {
        mCoolAppDownEnable = false;
        mCoolFlashDownEnabled = false;
        cancelBatteryTempWarn(false);
        // A null token removes every pending callback and message, which ends the
        // self-rescheduling detect loop and cancels the torch timer.
        mUiHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacksAndMessages(null);
        // Null until the first onFirstPreviewReceived, so an earlier onPause only skips this step.
        if(mFlashModePref != null) {
            mFlashModePref.unregisterPreferenceOutStatusListener(this);
        }
    }

    private class ThermalCtlHandler extends Handler {
        ThermalCtlHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            long currentCheckTimeGap = 0;
            long currentTemperature = 0;

            switch (msg.what) {
                case TEMPERATURE_MESSAGE_DETECT:
                    // Yields 0 when no zone type matches or the read fails, which falls in NORMAL
                    // and the 15 s gap.
                    currentTemperature = getThermalInfo(ProductConfig.LOWER_PREVIEW_FPS_NTC_TYPE);
                    informNewTemperature(currentTemperature);
                    coolDownIfNeeded(currentTemperature);

                    // Example: 43500 is not below 40000 or 43000 but is below 44000, so the next
                    // pass comes after 1000 ms; from 44000 up the gap is 2000 ms.
                    if(currentTemperature < TEMPERATURE_40) {
                        currentCheckTimeGap = TEMPERATURE_COOL_DOWN_DELAY_UNDER_40;
                    } else if(currentTemperature < TEMPERATURE_43) {
                        currentCheckTimeGap = TEMPERATURE_COOL_DOWN_DELAY_BETWEEN_40_AND_43;
                    } else if(currentTemperature < LOWER_PREVIEW_FPS_TEMPERATURE) {
                        currentCheckTimeGap = TEMPERATURE_COOL_DOWN_DELAY_BETWEEN_43_AND_44;
                    } else {
                        currentCheckTimeGap = TEMPERATURE_COOL_DOWN_DELAY_OVER_44;
                    }

                    LogUtil.d(TAG, "currentCheckTimeGap:" + currentCheckTimeGap);
                    sendEmptyMessageDelayed(TEMPERATURE_MESSAGE_DETECT, currentCheckTimeGap);
                    break;

                case TEMPERATURE_MESSAGE_QUIT_APP:
                    LogUtil.d(TAG, "system should shutdown camera app and flash");
                    coolDown();
                    break;

                case TEMPERATURE_MESSAGE_CLOSE_TORCH:
                    // Reached only after torch stayed selected in video mode for the full
                    // TEMPERATURE_TORCH_DOWN_DELAY with no other flash change in between.
                    mFlashModePref.setValue("off");
                    LogUtil.d(TAG, "close torch now!!");
                    mUiContext.onTorchDisabledByOverheating();
                    break;
            }
        }
    }

    /**
     * Worked example: 56500 is below 58000 but not below 56000, giving FORBID_VIDEO; 54999 gives
     * NORMAL and exactly 55000 gives FORBID_FLASH.
     */
    private void coolDownIfNeeded(long currentTemperature) {
        ThermalState currentState;
        currentState = currentTemperature < CAMERA_APP_THERMAL_THRESHOLD
                        ? currentTemperature < 56000
                            ? currentTemperature < 55000
                                ? ThermalState.NORMAL
                                : ThermalState.FORBID_FLASH
                            : ThermalState.FORBID_VIDEO
                        : ThermalState.EXIT;

        LogUtil.d(TAG, "coolDownIfNeeded: currentState = " + currentState + ", mThermalState = " + mThermalState);
        // The UI hears only about changes, and once EXIT has been reported, later cooler readings
        // are ignored.
        if (currentState != mThermalState
                && mThermalState != ThermalState.EXIT) {
            mThermalState = currentState;
            mUiContext.onTemperatureStateChanged(mThermalState);
        }
    }

    private void showBatteryCoolDownWarn(){
        if (mIsDialogShowing){
            cancelBatteryTempWarn(false);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setCancelable(false);
        builder.setMessage(mActivity.getResources().getString(R.string.toast_high_temp_shutdown_camera));
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> cancelBatteryTempWarn(true));
        mBatteryTempDialog = builder.create();
        mBatteryTempDialog.show();
        mBatteryTempDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        mBatteryTempDialog.setCanceledOnTouchOutside(false);
        mIsDialogShowing = true;
        scheduleCoolDownCountDownTask();
    }

    /**
     * Posted to the main looper because it dismisses a dialog and finishes the activity; the
     * warning is dismissed before finish.
     */
    private void coolDown(){
        mUiHandler.post(() -> {
            cancelBatteryTempWarn(true);
            mActivity.finish();
        });
    }

    private void scheduleCoolDownCountDownTask(){
        LogUtil.d(TAG, "camera app will be shutdown after " + (TEMPERATURE_COOL_DOWN_DELAY / 1000) + " seconds");
        mHandler.sendEmptyMessageDelayed(TEMPERATURE_MESSAGE_QUIT_APP, TEMPERATURE_COOL_DOWN_DELAY);
    }

    /**
     * Acts only when the flag is set and the dialog exists and is showing, then clears both so a
     * later call does nothing; isUserCancel only picks the log text.
     */
    private void cancelBatteryTempWarn(boolean isUserCancel){
        if (mIsDialogShowing && mBatteryTempDialog != null && mBatteryTempDialog.isShowing()){
            mBatteryTempDialog.dismiss();
            mBatteryTempDialog = null;
            mIsDialogShowing = false;
            LogUtil.d(TAG, "cancel last warn:" + (isUserCancel ? "user press ok" : "zone change or charger remove"));
        }
    }

    /**
     * Returns the temp value of the first thermal zone whose type contains the given text, in the
     * units the file holds, or 0 when none matches or anything fails.
     */
    private long getThermalInfo(String type) {
        File dir = new File("/sys/class/thermal/");
        long temperature = 0;
        int length;
        String tempStr;
        BufferedReader bufferedReader = null;
        BufferedReader bufferedReaderTemp = null;
        try {
            // Keeps only entries named thermal_zone followed by digits; their count bounds the
            // index loop below.
            File[] files = dir.listFiles(file -> {
                if(Pattern.matches("thermal_zone[0-9]+",file.getName())) {
                    return true;
                }
                return  false;
            });
            // If the directory cannot be listed, listFiles gives null, the exception thrown here
            // is caught below, and the result stays 0.
            length = Objects.requireNonNull(files).length;

            // Zones are probed by index, from thermal_zone0 up to thermal_zone(count - 1).
            for (int i = 0; i < length; i++) {
                bufferedReader = new BufferedReader(
                        new FileReader("/sys/class/thermal/thermal_zone" + i + "/type"));
                tempStr = bufferedReader.readLine();
                // This is a substring match, so the first zone whose type contains the text wins.
                if(tempStr != null && tempStr.contains(type)) {
                    bufferedReaderTemp = new BufferedReader(
                            new FileReader("/sys/class/thermal/thermal_zone" + i + "/temp"));
                    tempStr = bufferedReaderTemp.readLine();
                    if(tempStr != null) {
                        LogUtil.d(TAG, "get " + type + " temperature success:" + tempStr);
                        // A non-numeric value throws NumberFormatException before the assignment,
                        // so the catch leaves 0.
                        temperature = Long.parseLong(tempStr);
                        // Breaking here skips the close below; the finally block closes both
                        // readers that are still open.
                        break;
                    }
                }
                bufferedReader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }  finally {
            if(bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(bufferedReaderTemp != null) {
                try {
                    bufferedReaderTemp.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return temperature;
    }

    /**
     * Duplicates are allowed, so the same listener added twice is called twice per reading.
     */
    public void addThermalTemperatureListener(ThermalListener listener) {
        LogUtil.i(TAG, "CameraPowerDebug, addThermalListener");
        if (thermalListenerArrayList != null) {
            LogUtil.i(TAG, "CameraPowerDebug: add new ThermalListener");
            thermalListenerArrayList.add(listener);
            LogUtil.i(TAG, "CameraPowerDebug: add new ThermalListener end , size :" + thermalListenerArrayList.size());
        }else {
            LogUtil.i(TAG, "CameraPowerDebug: thermalListener list is null");
        }
    }

    public void removeThermalTemperatureListener(ThermalListener listener) {
        if (thermalListenerArrayList != null) {
            LogUtil.i(TAG, "removeThermalTemperatureListener");
            thermalListenerArrayList.remove(listener);
        }
    }

    private void informNewTemperature(long newTemperature) {
        LogUtil.i(TAG, "informNewTemperature :" + newTemperature + " thermalListenerSize :" + thermalListenerArrayList.size());
        if (thermalListenerArrayList != null && thermalListenerArrayList.size() > 0) {
            for (ThermalListener tempListener : thermalListenerArrayList) {
                LogUtil.i(TAG, "CameraPowerDebug inform new temperature");
                tempListener.onTemperatureUpdated(newTemperature);
            }
        } else {
            LogUtil.i(TAG, "do not look some thermalListener");
        }

    }

    @Override
    public void onValueChanged(CameraPreference preference, String key, String value) {
        // Flash changes are ignored unless the mode captured in onFirstPreviewReceived was video.
        if (!mIsVideoMode) return;
        LogUtil.d(TAG, "key:" + key + ", value:" + value);
        // Any flash change cancels a pending torch-off, so re-selecting torch restarts the
        // ten-minute count and leaving torch stops it.
        mHandler.removeMessages(TEMPERATURE_MESSAGE_CLOSE_TORCH);
        if ("torch".equals(value)){
            mHandler.sendEmptyMessageDelayed(TEMPERATURE_MESSAGE_CLOSE_TORCH, TEMPERATURE_TORCH_DOWN_DELAY);
        }
    }

    /**
     * Override changes need no response here; the body is empty only to satisfy the interface.
     */
    @Override
    public void onOverrideValueChanged(ListPreference preference, String key, boolean filtered, boolean[] entriesFiltered) {

    }

    /**
     * Receives every reading from the detect loop on mHandler's thread, including 0 when the sysfs
     * read fails.
     */
    public interface ThermalListener {
        void onTemperatureUpdated(long newTemperature);
    }
}

/*
 * Hosts the camera screen. Startup waits for the runtime permissions and system-settings write
 * access, then builds a CameraScheduler and hands it lifecycle, touch, gesture, key, broadcast and
 * result events. onCreateTask registers the broadcast receivers and creates the scheduler.
 * onResumeTask resumes the scheduler and sets a window brightness from initBrightnessValue, and
 * onStop runs onPauseTask and gives brightness back to the system. The shared fields
 * mActivityStatus and mPaused stop the resume work from running twice and keep receivers from
 * acting while paused. In secure mode, screen-off, home, recents or unlock events lead to
 * finishing the task, through a delayed MainHandler message or at once.
 */
package com.taltato.camera.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemProperties;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.taltato.camera.AlgoForegroundService;
import com.taltato.camera.R;
import com.taltato.camera.app.CameraApp;
import com.taltato.camera.gesture.GestureRecognizer;
import com.taltato.camera.mode.WaterMarkManager;
import com.taltato.camera.mode.strater.LsdInterface;
import com.taltato.camera.offlinealgo.FrtAlgoBatchTest;
import com.taltato.camera.scheduler.CameraScheduler;
import com.taltato.camera.scheduler.CameraSchedulerStateListener;
import com.taltato.camera.thermal.AdvancedThermalControl;
import com.taltato.camera.thermal.ThermalControl;
import com.taltato.camera.thermal.VideoBrightnessReduceService;
import com.taltato.cameracore.context.module.submode.AbstractMode;
import com.taltato.common.analytics.BrightnessAdjustInfo;
import com.taltato.common.analytics.CaptureTimeInfo;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.application.FocusRecordApplication;
import com.taltato.common.preference.SettingUtils;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.remoteconfig.NTCameraConfigGrabber;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.CameraPerformanceTestFile;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.DensityUtils;
import com.taltato.common.utils.DialogHelper;
import com.taltato.common.utils.IntentUtils;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.Util;
import com.taltato.experience.AppTracking;
import com.taltato.kafka.EventObserver;
import com.taltato.sdk.features.NtFeaturesUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * As GestureRecognizer.Listener it receives the callbacks of the recognizer built in
 * registerGestureRecognizer and passes each straight to mCameraScheduler.
 */
public class CameraActivity extends AppCompatActivity implements GestureRecognizer.Listener {
    /**
     * Only receiver registered for this action is mBlueToothBroadcastReceiver, which sends the
     * task to the back when it arrives.
     */
    public static final String ACTION_BLUETOOTH_CLOSE_CAMERA = "android.bluetooth.headset.action.CLOSE_CAMERA";
    /**
     * Static, so every instance shares it; recomputed by initBrightnessValue on each resume task
     * and on each system brightness change, then applied to the window by tryAdjustScreenBright.
     */
    public static float CUSTOM_DEFAULT_BRIGHTNESS;
    /**
     * Lifecycle markers kept in mActivityStatus; the code only tests them for equality, so their
     * numeric order carries no meaning.
     */
    private static final int ACTIVITY_STATUS_DESTROY = 5;
    private static final int ACTIVITY_STATUS_PAUSE = 3;
    private static final int ACTIVITY_STATUS_RESUME = 2;
    private static final int ACTIVITY_STATUS_STOP = 4;
    private static final int ACTIVITY_STATUS_UN_KNOW = 0;
    private static final int ACTIVITY_STATUS_CREATE = 1;
    /**
     * Focus moving to this package is not treated as leaving the camera, so the permission dialog
     * does not trigger the CPU-set changes in the focus callback.
     */
    private static final String PERMISSION_PACKAGE_NAME = "com.google.android.permissioncontroller";
    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 200;
    /**
     * Request code for the basic runtime permissions, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_TYPE_BASIC = 100;
    private static final String TAG = "CameraActivity";
    /**
     * Keys under which onSaveInstanceState stores the scheduler's secure state; onCreate reads
     * them back into the fields exposed by the getSaved* getters.
     */
    private static final String SAVED_SECURE_CAMERA = "isSecureCamera";
    private static final String SAVED_SECURE_MEDIA_ITEMS = "SecureMediaItems";
    private static final String SAVED_SECURE_MEDIA_ITEMS_VIDEO = "SecureMediaItemsVideo";
    /**
     * Static counter, raised by checkSecureCamera for each launch through the two lock-screen
     * secure actions; it outlives any single activity instance.
     */
    protected static int sSecureAlbumId = 0;
    /**
     * Key of the reason extra in ACTION_CLOSE_SYSTEM_DIALOGS, plus the three reason values that
     * make the secure receiver schedule a finish.
     */
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_RECENTAPP_KEY = "recentapps";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static final String SYSTEM_DIALOG_REASON_DREAM_KEY = "dream";
    /**
     * Battery fraction (15%) at or below which the battery receiver reports false to the
     * scheduler.
     */
    private final float FLASH_NOT_WORK_PERCENT = 0.15F;
    /**
     * True only when the saved bundle passed to onCreate marked the previous instance as secure;
     * cleared again in onDestroy.
     */
    private boolean isSavedSecureCamera;
    /**
     * Set once the idle handler has run for this resume and cleared in onPauseTask, so each resume
     * queues the idle work at most once.
     */
    private boolean mBroadcastRegistered;
    private ActivityResultLauncher<Intent> mUpiActivityResultLauncher;
    private PhoneStateBroadcastReceiver mPhoneStateBroadcastReceiver;
    private float mBatteryPercent = 0.0f;
    private final String mBkTouchAction = "com.camera.bk.function";
    private BroadcastReceiver mBkTouchReceiver;
    private BroadcastReceiver mBatteryStateTouchReceiver;
    private boolean mHasRegistedFps = false;
    protected CameraScheduler mCameraScheduler;
    protected GestureRecognizer mGestureRecognizer;
    protected int mOrientation;
    /**
     * Volatile because the idle handler and the broadcast receivers read it; false from
     * onResumeTask until onPauseTask.
     */
    protected volatile boolean mPaused;
    protected Intent mIntent;
    protected boolean mShortCutCamera;
    protected boolean mSecureCamera;
    /**
     * Starts true but checkAndRequestPermissions overwrites it in onCreate; onCreateTask and
     * onResumeTask run only once it is true.
     */
    protected boolean mPermissionGranted = true;
    /**
     * True while a permission or settings request is pending or the go-to-settings dialog is up,
     * which stops onResumeTask from asking again; onPauseTask clears it.
     */
    protected boolean mSendPermissionRequested = false;
    protected Context mAppContext;
    private boolean isHBMMode = false;
    private ContentObserver mBrightnessObserver;
    /**
     * Total RAM in whole gigabytes, replaced by getSystemMemoryConfig in onCreateTask and read by
     * is8gMemoryConfig.
     */
    private long totalMemory = 12L;
    public CaptureTimeInfo captureTimeInfo = new CaptureTimeInfo();
    private EventObserver mEventObserver;
    /**
     * Brightness last chosen automatically by initBrightnessValue; used as the baseline when a
     * later user change is tracked as a difference.
     */
    private float initialBrightnessValue;
    private List<Integer> mSecureMediaItems;
    private List<Integer> mSecureMediaItemsVideo;
    /**
     * Lifecycle marker used as a re-entry guard: onResume skips onResumeTask while it equals
     * RESUME, and the secure receiver checks for PAUSE or STOP.
     */
    private int mActivityStatus = ACTIVITY_STATUS_UN_KNOW;
    private MainHandler mMainHandler;
    /**
     * Queued on the main looper by registerSystemListener after the first camera frame, so the
     * gesture recognizer is created only when the main thread has nothing else to do.
     */
    MessageQueue.IdleHandler mBroadcastRegistryHandler = new MessageQueue.IdleHandler() {
        @Override
        public boolean queueIdle() {
            // A pause between queuing and running means the handler does nothing; the next resume
            // can queue it again because onPauseTask clears mBroadcastRegistered.
            if (!mPaused) {
                if (!mBroadcastRegistered) {
                    registerGestureRecognizer();
                    mBroadcastRegistered = true;
                }
            }
            // Returning false removes the handler from the queue after this one run.
            return false;
        }
    };
    /**
     * Reacts to the headset close-camera broadcast by moving the whole task to the back, without
     * finishing, and writing 0 to the ntcamera_opened power-scene setting.
     */
    private BroadcastReceiver mBlueToothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.i(TAG, "[BlueToothBroadcastReceiver] onReceive: " + intent);
            moveTaskToBack(true);
            SettingUtils.setCameraPowerScene(context.getApplicationContext().getContentResolver(),
                    "ntcamera_opened", 0);
        }
    };
    /**
     * On device shutdown, tells the scheduler through sendShuDownCommand; other actions are
     * ignored.
     */
    private BroadcastReceiver mShutDownBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.i(TAG, "ShutDownBroadcastReceiver action = " + action);
            if (action != null && action.equals(Intent.ACTION_SHUTDOWN)) {
                mCameraScheduler.sendShuDownCommand();
            }
        }
    };
    /**
     * Delay before a secure-mode finish, read once per instance from a system property and 200 ms
     * if it is unset.
     */
    long delayMillis = SystemProperties.getLong("com.taltato.camera.finishdelay", 200L);
    /**
     * Registered only in secure mode. Screen-off and home/recents/dream schedule MSG_FINISH after
     * delayMillis, screen-on cancels it, and unlocking while paused or stopped finishes at once.
     */
    private final BroadcastReceiver mSecureCameraReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.i(TAG,
                    "SecureCameraReceiver mSecureCamera = " + mSecureCamera + ", action = " + action + ", activityStatus = " + mActivityStatus);
            if (action == null) {
                return;
            }
            switch (action) {
                // Screen turned back on inside the delay, for example 150 ms after screen-off with
                // the default 200 ms, cancels the pending finish and the activity stays.
                case Intent.ACTION_SCREEN_ON:
                    mMainHandler.removeMessages(MainHandler.MSG_FINISH);
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    if (!isFinishing()) {
                        // Removing first keeps a single pending MSG_FINISH, so repeated screen-off
                        // events restart the delay rather than stacking messages.
                        mMainHandler.removeMessages(MainHandler.MSG_FINISH);
                        LogUtil.i(TAG, "onReceive: ACTION_SCREEN_OFF send MSG_FINISH delayMillis=" + delayMillis);
                        mMainHandler.sendEmptyMessageDelayed(MainHandler.MSG_FINISH, delayMillis);
                    }
                    break;
                case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
                    String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                    LogUtil.i(TAG, "SecureCameraReceiver reason = " + reason);
                    // Any other reason, or a missing reason extra, leaves the activity alone.
                    if ((SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)
                            || SYSTEM_DIALOG_REASON_RECENTAPP_KEY.equals(reason)
                            || SYSTEM_DIALOG_REASON_DREAM_KEY.equals(reason)) && !isFinishing()) {
                        mMainHandler.removeMessages(MainHandler.MSG_FINISH);
                        LogUtil.i(TAG, "onReceive: ACTION_CLOSE_SYSTEM_DIALOGS send MSG_FINISH delayMillis="
                                + delayMillis);
                        mMainHandler.sendEmptyMessageDelayed(MainHandler.MSG_FINISH, delayMillis);
                    }
                    break;
                case Intent.ACTION_USER_PRESENT:
                    // A user unlocking while the camera is in the foreground does not finish it;
                    // only a paused or stopped instance is closed.
                    if (mActivityStatus == ACTIVITY_STATUS_PAUSE || mActivityStatus == ACTIVITY_STATUS_STOP) {
                        LogUtil.i(TAG, "onReceive: ACTION_USER_PRESENT finish");
                        mMainHandler.removeMessages(MainHandler.MSG_FINISH);
                        finish();
                    }
                    break;
            }
        }
    };

    /**
     * Saves the scheduler's secure flag and media id lists; when the scheduler was never created,
     * because permissions were missing, nothing is stored.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        if (mCameraScheduler != null) {
            outState.putBoolean(SAVED_SECURE_CAMERA, mCameraScheduler.isSecureCamera());
            outState.putIntegerArrayList(SAVED_SECURE_MEDIA_ITEMS, mCameraScheduler.getSecureMediaItems());
            outState.putIntegerArrayList(SAVED_SECURE_MEDIA_ITEMS_VIDEO, mCameraScheduler.getSecureMediaItemsIsVideo());
            LogUtil.i(TAG, "onSaveInstanceState, this = BaseActivity@" + this.hashCode() +
                    ",mCameraScheduler.isSecureCamera():" + mCameraScheduler.isSecureCamera());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CameraPerformanceTestFile.BeginTrace("BaseActivity onCreate");
        LogUtil.i(TAG, "onCreate, this = BaseActivity@" + this.hashCode());

        // Reset first so a fresh launch without saved state always reads as non-secure.
        isSavedSecureCamera = false;

        if (savedInstanceState != null) {
            // Drops the saved fragment entry from the AndroidX saved-state bundle before
            // super.onCreate, so fragments of the old instance are not restored.
            Bundle bundle = savedInstanceState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
            if (bundle != null) {
                bundle.remove("android:support:fragments");
            }
            isSavedSecureCamera = savedInstanceState.getBoolean(SAVED_SECURE_CAMERA, false);
            mSecureMediaItems = savedInstanceState.getIntegerArrayList(SAVED_SECURE_MEDIA_ITEMS);
            mSecureMediaItemsVideo = savedInstanceState.getIntegerArrayList(SAVED_SECURE_MEDIA_ITEMS_VIDEO);
            LogUtil.i(TAG, "savedInstanceState.getBoolean, this = BaseActivity@" + this.hashCode() +
                    ",isSecureCamera:" + isSavedSecureCamera + ",mSecureMediaItems:" + mSecureMediaItems +
                    ",mSecureMediaItemsIsVideo:" + mSecureMediaItemsVideo);
        }

        // super.onCreate runs only after the saved bundle has been read and trimmed.
        super.onCreate(savedInstanceState);

        mAppContext = getApplicationContext();
        // Catching Error as well as Exception lets a tracking setup failure be logged without
        // stopping the camera from starting.
        try {
            NTCameraDataTracking.getInstance().setAppTracking(AppTracking.getInstance(mAppContext));
        } catch (Exception | Error err) {
            LogUtil.e(TAG, "onCreate error e = ", err);
        }
        mMainHandler = new MainHandler(Looper.getMainLooper(), this);
        mIntent = getIntent();
        // The two offline-test types run a batch algorithm job in place of the camera UI, close
        // the trace and finish before any receiver or scheduler exists.
        final String type = mIntent.getStringExtra("type");
        if (type != null) {
            if ("OfflineTest_Frt22111".equals(type)) {
                new FrtAlgoBatchTest(this).doProcessOnMaterialOf22111();
                CameraPerformanceTestFile.endTrace("BaseActivity onCreate");
                finish();
                return;
            } else if ("OfflineTest_Frt23111".equals(type)) {
                new FrtAlgoBatchTest(this).doProcessOnMaterialOf23111();
                CameraPerformanceTestFile.endTrace("BaseActivity onCreate");
                finish();
                return;
            }
        }

        mEventObserver = new EventObserver(this, new Handler(), "foreground_app");
        mSecureCamera = checkSecureCamera();
        mShortCutCamera = checkShortCutCamera();
        CameraPerformanceTestFile.BeginTrace("onCreate, setContentView");
        setContentView(R.layout.camera_main_root);
        CameraPerformanceTestFile.endTrace("onCreate, setContentView");
        // Registered on every path that reaches here, so it exists before the activity starts;
        // getUpiActivityResultLauncher hands it to other code, and the result is only logged.
        mUpiActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        LogUtil.i(TAG, "launch upi call success");
                    } else {
                        LogUtil.i(TAG, "launch upi call failed");
                    }
                }
        );

        // Sets mPermissionGranted and may start a permission or settings request; when access is
        // missing, setup is deferred to the result callbacks.
        checkAndRequestPermissions();

        // With access already granted, create and resume tasks run here; onResumeTask then marks
        // RESUME, so the first onResume call only resets the scheduler's pre-pause state.
        if (mPermissionGranted) {
            try {
                NTCameraConfigGrabber.getInstance().registerObserver(mAppContext);
                NTCameraConfigCenter.getInstance().initializeConfig(mAppContext);
                onCreateTask();
                onResumeTask();
            } catch (IllegalStateException exception) {
                LogUtil.w(TAG, "e = " + exception);
                finish();
            }
        }

        // Window setup and watermark init run even when permissions are still missing.
        setWindowFullScreen();
        disableScreenShots(this);
        WaterMarkManager.init(this);
        LogUtil.i(TAG, "onCreate packageName = com.taltato.camera, buildType = release, versionCode = 151000320");
        CameraPerformanceTestFile.endTrace("BaseActivity onCreate");
    }

    public ActivityResultLauncher<Intent> getUpiActivityResultLauncher() {
        return mUpiActivityResultLauncher;
    }

    /**
     * Turns off the recents thumbnail and sets a black task background through a reflective
     * TaskDescription call; if that method is missing or fails, the error is logged and the task
     * description stays unchanged.
     */
    private void disableScreenShots(Activity activity) {
        setRecentsScreenshotEnabled(false);
        try {
            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription();
            Method method = taskDescription.getClass().
                    getMethod("setBackgroundColor", int.class);
            method.setAccessible(true);
            method.invoke(taskDescription, Color.BLACK);
            setTaskDescription(taskDescription);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            LogUtil.e(TAG, "onCreate: ", e);
        }
    }

    /**
     * The focused activity is recorded with the application before the focus task tells the
     * scheduler and adjusts CPU sets.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mAppContext instanceof FocusRecordApplication) {
            ((CameraApp) mAppContext).registerFocusedActivity(this);
        }
        onWindowFocusChangedTask(hasFocus);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mCameraScheduler != null) {
            mCameraScheduler.onConfigurationChange(newConfig);
        }
    }

    /**
     * Lazy and idempotent: the idle handler may call it after each resume, but only the first call
     * builds the recognizer.
     */
    public void registerGestureRecognizer() {
        if (mGestureRecognizer == null) {
            mGestureRecognizer = new GestureRecognizer(this, this);
        }
    }

    /**
     * Three outcomes: missing runtime permissions lead to a secure-camera dialog in secure mode or
     * a permission request otherwise; granted permissions without write-settings access open the
     * settings request; only when both are present is mPermissionGranted true.
     */
    private void checkAndRequestPermissions() {
        ArrayList<String> noPermissions = PermissionHelper.checkBasePermissions(this);
        if (noPermissions.size() > 0) {
            // In secure mode no runtime request is sent and mSendPermissionRequested stays false,
            // yet onResumeTask also skips asking again because it checks mSecureCamera.
            if (mSecureCamera) {
                DialogHelper.getInstance(this).showSecureCameraDialog();
            } else {
                mSendPermissionRequested = true;
                PermissionHelper.requestPermissions(this, noPermissions, REQUEST_PERMISSION_TYPE_BASIC);
            }

            mPermissionGranted = false;
        }
        else {
            if (!PermissionHelper.checkWriteSettings(mAppContext)) {
                PermissionHelper.requestWriteSettings(this, REQUEST_CODE_WRITE_SETTINGS);
                mSendPermissionRequested = true;
                mPermissionGranted = false;
            } else {
                mPermissionGranted = true;
            }
        }

    }

    /**
     * Draws edge to edge: translucent flags cleared, content laid out under system bars and cutout
     * when the product supports it, status bar hidden, and both bars transparent without contrast
     * scrim.
     */
    private void setWindowFullScreen() {

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        if (ProductConfig.isSupportLayoutInDisplayCutout) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        window.setDecorFitsSystemWindows(false);
        final WindowInsetsController controller = window.getInsetsController();
        if (controller != null) {
            controller.hide(WindowInsets.Type.statusBars());
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.setNavigationBarContrastEnforced(false);
        // Above API 33 every inset is consumed at the decor view, so child views receive no inset
        // padding; onDestroy removes this listener on the same API range.
        if(Build.VERSION.SDK_INT>33)
           getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> WindowInsets.CONSUMED);
    }


    /**
     * Runs once access is granted, from onCreate or a result callback. It registers the receivers
     * before the scheduler exists, so the receivers that use the scheduler check for null. It also
     * resets mActivityStatus to CREATE so the onResumeTask that follows is not skipped.
     */
    protected void onCreateTask() {
        CameraPerformanceTestFile.BeginTrace("BaseActivity onCreateTask");
        LogUtil.i(TAG, "onCreateTask");
        mActivityStatus = ACTIVITY_STATUS_CREATE;
        DialogHelper.getInstance(this).dismissGotoSettingsDialog();

        registerSecureCameraReceiver();
        registerBlueToothReceiver();
        registerShutDownReceiver();
        registerPhoneStateReceiver();
        registerBkTouchBroadcast();
        registerBatteryStateBroadcast();
        // The first-frame callback is what queues the idle handler, so gestures become live only
        // after the preview shows a frame.
        mCameraScheduler = new CameraScheduler(this, new CameraSchedulerStateListener() {
            @Override
            public void onFirstFrameAvailable() {
                registerSystemListener();
            }


        });

        totalMemory = getSystemMemoryConfig();
        CameraPerformanceTestFile.endTrace("BaseActivity onCreateTask");
    }

    /**
     * True for the three MediaStore capture actions (image, secure image, video); a null action
     * gives false.
     */
    private boolean isCaptureIntent() {
        String action = getIntent().getAction();
        LogUtil.d(TAG, "isCaptureIntent: " + action);
        return MediaStore.ACTION_VIDEO_CAPTURE.equals(action)
                || MediaStore.ACTION_IMAGE_CAPTURE.equals(action)
                || MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(action);
    }

    /**
     * Returns false only when location may be used: a known caller that requests
     * ACCESS_FINE_LOCATION with it granted. With no caller, any capture intent returns true; for
     * example a MAIN launch returns false.
     */
    public boolean shouldUseNoOpLocation() {
        String caller = getCallingPackage();
        LogUtil.d(TAG, "shouldUseNoOpLocation: callingPackage=" + caller);
        if (caller == null) {
            return isCaptureIntent();
        }

        PackageInfo info;
        try {
            // A failed lookup leaves info null, which falls through to true.
            info = getPackageManager().getPackageInfo(caller, PackageManager.GET_PERMISSIONS);
        } catch (Exception e) {
            LogUtil.w(TAG, "Unable to get PackageInfo for callingPackage " + caller);
            info = null;
        }

        if (info != null) {
            // A caller that requests no permissions at all is treated like one without location
            // access.
            if (info.requestedPermissions == null) {
                return true;
            }

            for (int i = 0; i < info.requestedPermissions.length; ++i) {
                if (info.requestedPermissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // The grant bit sits in the flags array at the same index as the permission
                    // name.
                    if ((info.requestedPermissionsFlags[i]
                            & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private void registerBlueToothReceiver() {
        IntentFilter filter = new IntentFilter();

        filter.addAction(ACTION_BLUETOOTH_CLOSE_CAMERA);

        adapterUpsideDownCakeRegisterReceiver(mBlueToothBroadcastReceiver, filter);
    }

    private void registerShutDownReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SHUTDOWN);
        adapterUpsideDownCakeRegisterReceiver(mShutDownBroadcastReceiver, filter);
    }

    /**
     * Single registration point; every receiver here is registered as not exported, and subclasses
     * can override this to change how receivers are registered.
     */
    protected void adapterUpsideDownCakeRegisterReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Guarded by the null check so repeated onCreateTask calls register one receiver;
     * unRegisterPhoneStateReceiver nulls the field so it can be registered again.
     */
    private void registerPhoneStateReceiver() {
        if (mPhoneStateBroadcastReceiver == null) {
            mPhoneStateBroadcastReceiver = new PhoneStateBroadcastReceiver();
            adapterUpsideDownCakeRegisterReceiver(mPhoneStateBroadcastReceiver,
                    new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        }
    }

    private void unRegisterPhoneStateReceiver() {
        if (mPhoneStateBroadcastReceiver != null) {
            unregisterReceiver(mPhoneStateBroadcastReceiver);
            mPhoneStateBroadcastReceiver = null;
        }
    }

    /**
     * Wrapped in try because unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private void unRegisterBlueToothReceiver() {
        try {
            unregisterReceiver(mBlueToothBroadcastReceiver);
        } catch (Exception e) {
            LogUtil.e(TAG, "unRegisterBlueToothReceiver: ", e);
        }
    }

    private void unRegisterShutDownReceiver() {
        try {
            unregisterReceiver(mShutDownBroadcastReceiver);
        } catch (Exception e) {
            LogUtil.e(TAG, "unRegisterShutDownReceiver: ", e);
        }
    }

    /**
     * Secure when the action is one of three secure actions or the secure_camera extra is true.
     * Only the still-image and shortcut secure actions raise the album counter and show over the
     * lock screen; the secure capture action and the extra do not. The request extra is read only
     * for logging.
     */
    protected boolean checkSecureCamera() {
        String action = mIntent.getAction();
        String nextAction = mIntent.getStringExtra("request");
        boolean isSecureCamera = MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE.equals(action)
                || "android.media.action.SHORTCUT_CAMERA_SECURE".equals(action)
                || MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(action)
                || mIntent.getBooleanExtra("secure_camera", false);
        if (isSecureCamera) {
            isSecureCamera = true;
            if (MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE.equals(action)
                    || "android.media.action.SHORTCUT_CAMERA_SECURE".equals(action)) {
                sSecureAlbumId++;
                setShowWhenLocked(true);
            }
        }
        LogUtil.i(TAG, "check secure camera, action: " + action + ", extra: " + nextAction
                + ", secure=" + isSecureCamera);
        return isSecureCamera;
    }

    private boolean checkShortCutCamera() {
        String action = getIntent().getAction();
        return "android.media.action.SHORTCUT_CAMERA".equals(action);
    }

    /**
     * Every resume records how the camera was entered, stops a running foreground algorithm
     * service, and re-registers the focus observer; the heavier resume work then runs once through
     * onResumeTask.
     */
    @Override
    protected void onResume() {
        super.onResume();
        intentParser(getIntent());

        if (isAlgoServiceRunning()) {
            LogUtil.d(TAG, "AlgoService is running ,stop it.");
            Intent intent = new Intent(this, AlgoForegroundService.class);
            stopService(intent);
        }

        // The CPU limit applies only after the process has been up for more than 1000 ms, by the
        // value returned from getProcessUptime, so a very fresh process is not limited.
        if (NTCameraConfigCenter.TOPAPP_CPU_LIMIT_DEFAULT == 1
                && ((CameraApp) mAppContext).getProcessUptime() > 1000) {
            ContextUtil.adjustCpuSetCpus(ContextUtil.sForegroundCpuGroup,
                    ContextUtil.sCpuSetMiddle, NTCameraConfigCenter.TOPAPP_CPU_LIMIT_TIME_DEFAULT);
            ContextUtil.adjustCpuSetCpus(ContextUtil.sTopAppCpuGroup,
                    ContextUtil.sCpuSetMiddle, NTCameraConfigCenter.TOPAPP_CPU_LIMIT_TIME_DEFAULT);
        }

        if (mEventObserver != null) {
            // When another package gains focus (not this one and not the permission controller),
            // the camera HAL CPU set shrinks to its smallest for 1500 ms, unless the package named
            // below is the one focused. When the top-app limit is enabled, both app groups are
            // also restored to full.
            mEventObserver.register(new EventObserver.EventCallback() {
                @Override
                public void updateEvent(String currentFocusApp) {

                    LogUtil.d(TAG, "currentFocusApp:" + currentFocusApp);
                    // Reset runs on every focus event, including this app's own.
                    Util.setIsFullScreenToDefault();
                    if ((!CameraActivity.this.getPackageName().equals(currentFocusApp))
                            && !PERMISSION_PACKAGE_NAME.equals(currentFocusApp)) {
                        if (!"com.google.android.apps.photos".equals(currentFocusApp)) {
                            ContextUtil.adjustCpuSetCpus(ContextUtil.sCameraHalCpuGroup,
                                    ContextUtil.sCpuSetSmallest, 1500L);
                        }

                        if (NTCameraConfigCenter.TOPAPP_CPU_LIMIT_DEFAULT == 1) {
                            ContextUtil.adjustCpuSetCpus(ContextUtil.sForegroundCpuGroup,
                                    ContextUtil.sCpuSetFull, -1L);
                            ContextUtil.adjustCpuSetCpus(ContextUtil.sTopAppCpuGroup,
                                    ContextUtil.sCpuSetFull, -1L);
                        }
                    }
                }
            }, true);
        }

        // Already resumed, for example when onCreate ran onResumeTask just before this first
        // onResume, so only the scheduler's pre-pause state is reset.
        if (mActivityStatus == ACTIVITY_STATUS_RESUME) {
            LogUtil.w(TAG, "onResume return cause mActivityStatus == " + mActivityStatus);
            if (mCameraScheduler != null) {
                mCameraScheduler.resetPrePause();
            }
            return;
        }
        onResumeTask();
    }

    /**
     * Sets RESUME before the permission check, so without access it still returns early but marks
     * the state. The onCreateTask that follows a grant sets CREATE, so the next call runs in full.
     */
    private void onResumeTask() {
        if (mActivityStatus == ACTIVITY_STATUS_RESUME) {
            LogUtil.w(TAG, "onResumeTask mActivityStatus == ACTIVITY_STATUS_RESUME, return");
            return;
        }
        mActivityStatus = ACTIVITY_STATUS_RESUME;
        CameraPerformanceTestFile.BeginTrace("BaseActivity onResumeTask");
        LogUtil.i(TAG, "onResumeTask, this = BaseActivity@" + this.hashCode());

        mPaused = false;
        if (!mPermissionGranted) {
            LogUtil.i(TAG, "onResumeTask mPermissionGranted = " + mPermissionGranted
                    + ", mSecureCamera = " + mSecureCamera
                    + ", mSendPermissionRequested = " + mSendPermissionRequested);
            // Ask again only outside secure mode and when no request is already pending, which
            // keeps a visible permission dialog from being stacked on each resume.
            if (!mSecureCamera && !mSendPermissionRequested) {
                checkAndRequestPermissions();
            }
            CameraPerformanceTestFile.endTrace("BaseActivity onResumeTask");
            return;
        }
        // Torch-close and camera-open broadcasts go out before the scheduler resumes.
        excludingBroadcast();

        if (mCameraScheduler != null) {
            mCameraScheduler.onResume();
        }
        // Recomputed on every resume as an automatic value, not a user change, so tracking logs an
        // unadjusted entry.
        CUSTOM_DEFAULT_BRIGHTNESS = initBrightnessValue(false,AbstractMode.hbmStatus);
        LogUtil.i(TAG, "onResumeTask reset CUSTOM_DEFAULT_BRIGHTNESS = " + CUSTOM_DEFAULT_BRIGHTNESS);
        tryAdjustScreenBright(false);
        // Created once and reused; it is registered on each resume and unregistered in onStop, so
        // registrations do not pile up.
        if (mBrightnessObserver == null) {
            mBrightnessObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    LogUtil.i(TAG, "user change brightness:" + selfChange);
                    // A user-made brightness change is kept as is, without the automatic mapping,
                    // and tracked as a difference from initialBrightnessValue.
                    CUSTOM_DEFAULT_BRIGHTNESS = initBrightnessValue(true,AbstractMode.hbmStatus);
                    tryAdjustScreenBright(false);
                }
            };
        }
        getContentResolver().registerContentObserver(
                Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS),
                true, mBrightnessObserver);
        CameraPerformanceTestFile.endTrace("BaseActivity onResumeTask");
    }


    /**
     * Broadcasts a torch-close and then a camera-open action to other components when the camera
     * resumes; compromisingBroadcast sends the matching close on pause.
     */
    private void excludingBroadcast() {
        LogUtil.i(TAG, "excluding broadcast, sendBroadcast: CMD_CLOSE_TORCH: com.android.intent.aciton.CLOSE_TORCH");
        sendBroadcast(new Intent("com.android.intent.aciton.CLOSE_TORCH"));

        LogUtil.i(TAG, "excluding broadcast, sendBroadcast: CMD_OPEN_CAMERA: com.android.intent.aciton.Open_Camera");
        sendBroadcast(new Intent("com.android.intent.aciton.Open_Camera"));
    }


    protected void compromisingBroadcast() {
        LogUtil.i(TAG, "compromising broadcast, sendBroadcast: CMD_CLOSE_CAMERA: com.android.intent.aciton.Close_Camera");
        sendBroadcast(new Intent("com.android.intent.aciton.Close_Camera"));

    }

    /**
     * Returns the brightness to apply to the window. A null reading from the reflective
     * getBrightness(0) gives 0.8. Power-test builds return the property value, default 0.91.
     * Products without the brightness config return the reading unchanged. With the config,
     * automatic calls remap it and user changes keep it. If the setting is missing or reflection
     * fails, the result is the integer setting if it was read, or 0.
     */
    private float initBrightnessValue(boolean isUserChange, boolean hbmStatus) {
        float brightnessValue = 0;
        try {
            brightnessValue = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);

            DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            Method getScreenBrightnessMethod = dm.getClass().getDeclaredMethod("getBrightness", int.class);
            Object returnValue = getScreenBrightnessMethod.invoke(dm, 0);
            if (returnValue != null) {
                float oldCameraBrightness = (float) returnValue;
                if (ProductConfig.isSupportPowerTestDebug) {
                    String Value = SystemProperties.get("com.taltato.camera.brightness.powerdebug", "0.91");
                    return Float.valueOf(Value);
                } else if (ProductConfig.isSupportCameraBrightnessConfig) {

                    // Under the listed features the reading is divided by the display's
                    // high-brightness transition point, so 1 means that point;
                    // getDisplayBrightnessMax returns 1 on failure, which leaves the reading
                    // undivided.
                    if (NtFeaturesUtils.isSupport("NTF_PACMAN")
                            || NtFeaturesUtils.isSupport("NTF_TETRIS")
                            || NtFeaturesUtils.isSupport("NTF_PONG")) {
                        oldCameraBrightness = Utils.floatValueConvert(oldCameraBrightness / getDisplayBrightnessMax());

                        // Under the TETRIS feature with high-brightness mode off, a normalized
                        // value at or above 1 is clamped to exactly 1.
                        if (oldCameraBrightness >= 1 && NtFeaturesUtils.isSupport("NTF_TETRIS") && !hbmStatus) {
                            oldCameraBrightness = 1f;
                        }
                    }

                    if (isUserChange) {
                        LogUtil.d(TAG, "use change new Brightness :" + oldCameraBrightness + ", oldCameraBrightness :" + CUSTOM_DEFAULT_BRIGHTNESS);
                        BrightnessAdjustInfo brightnessAdjustInfo = new BrightnessAdjustInfo();
                        brightnessAdjustInfo.setBrightness_auto(initialBrightnessValue);
                        brightnessAdjustInfo.setBrightness_new(Utils.floatValueConvert(oldCameraBrightness - initialBrightnessValue));
                        brightnessAdjustInfo.setBrightness_if_adjust(1);
                        NTCameraDataTracking.getInstance().trackingData("brightness_adjust", brightnessAdjustInfo.toString());
                        return oldCameraBrightness;
                    } else {
                        float configBrightnessValue = Utils.floatValueConvert(oldCameraBrightness);
                        BrightnessAdjustInfo brightnessAdjustInfo = new BrightnessAdjustInfo();

                        float setScreenBright = configBrightnessValue;
                        // Mapping of the automatic value: up to 0.15 becomes 0.2, above 0.15 up to
                        // 0.35 becomes 0.4, and above that a quadratic in percent is used.
                        // Negative values match no branch and pass through unchanged.
                        if (configBrightnessValue >= 0 && configBrightnessValue <= 0.15) {
                            setScreenBright = 0.2f;
                        } else if (configBrightnessValue > 0.15 && configBrightnessValue <= 0.35) {
                            setScreenBright = 0.4f;
                        } else if (configBrightnessValue > 0.35) {
                            float brightnessFloat = configBrightnessValue * 100;
                            // With b the percentage, result = (0.0067·b² − 0.2609·b +
                            // 64.4204)/100. For 0.5: b=50 gives 16.75 − 13.045 + 64.4204 =
                            // 68.1254, so 0.681. For 0.8 it gives 0.864; for 1.0 it gives 1.053,
                            // capped to 1 below.
                            float x = ((-0.2609f * brightnessFloat + 0.0067f * brightnessFloat
                                    * brightnessFloat + 64.4204f) / 100);
                            setScreenBright = Math.min(x, 1);
                        }
                        LogUtil.d(TAG, "initBrightnessValue, isUserChange = " + isUserChange
                                + ", configBrightnessValue = " + configBrightnessValue
                                + ", setScreenBright = " + setScreenBright);
                        brightnessAdjustInfo.setBrightness_auto(setScreenBright);
                        brightnessAdjustInfo.setBrightness_new(0);
                        brightnessAdjustInfo.setBrightness_if_adjust(0);
                        NTCameraDataTracking.getInstance().trackingData("brightness_adjust", brightnessAdjustInfo.toString());
                        // Stored as the baseline that later user changes are measured against.
                        initialBrightnessValue = setScreenBright;
                        brightnessValue = setScreenBright;
                    }
                } else {
                    LogUtil.i(TAG, "returned brightnessValue :" + oldCameraBrightness);
                    VideoBrightnessReduceService.ENTER_BRIGHTNESS = oldCameraBrightness;
                    brightnessValue = oldCameraBrightness;
                }
            } else {
                brightnessValue = 0.8f;
            }
        } catch (Settings.SettingNotFoundException | NoSuchMethodException | IllegalAccessException
                | InvocationTargetException e) {
            e.printStackTrace();
        }
        return brightnessValue;
    }

    /**
     * Queues the idle handler only while resumed and not yet registered; a pause before it runs
     * removes it again in onPauseTask.
     */
    public void registerSystemListener() {
        if (!mBroadcastRegistered && !mPaused) {
            getMainLooper().getQueue().addIdleHandler(mBroadcastRegistryHandler);
        }
    }

    /**
     * With true it drops the window override so the system brightness applies (used on stop). With
     * false it applies CUSTOM_DEFAULT_BRIGHTNESS, and ENTER_BRIGHTNESS receives the same value
     * whenever the window is given an explicit value.
     */
    private void tryAdjustScreenBright(boolean isResetBrightness) {
        LogUtil.i(TAG, "tryAdjustScreenBright :" + isResetBrightness);
        if (!isResetBrightness) {
            Window window = getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            if (ProductConfig.isSupportCameraBrightnessConfig
                    || ProductConfig.isSupportPowerTestDebug) {
                // Value at or above 1 with automatic system brightness gives control back to the
                // system instead of pinning the window at full brightness.
                if (CUSTOM_DEFAULT_BRIGHTNESS >= 1 && isAutoBrightnessMode()) {
                    lp.screenBrightness = (WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
                    LogUtil.d(TAG, "WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;");
                } else {
                    lp.screenBrightness = (CUSTOM_DEFAULT_BRIGHTNESS);
                    VideoBrightnessReduceService.ENTER_BRIGHTNESS = CUSTOM_DEFAULT_BRIGHTNESS;
                }
            } else {
                // On products without the brightness config, the value is written only if the
                // window already carries an explicit override; a window still at
                // BRIGHTNESS_OVERRIDE_NONE keeps it.
                if (lp.screenBrightness != WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) {
                    lp.screenBrightness = (CUSTOM_DEFAULT_BRIGHTNESS);

                    VideoBrightnessReduceService.ENTER_BRIGHTNESS = CUSTOM_DEFAULT_BRIGHTNESS;
                } else {
                    LogUtil.d(TAG, "tryAdjustScreenBright fail, current lp params does not changed");
                }

            }
            window.setAttributes(lp);
        } else {
            Window window = getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.screenBrightness = (WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
            window.setAttributes(lp);
        }
    }


    /**
     * Called from onStop, not onPause. It clears the pending-request flag so the next resume may
     * ask again. It returns early when access was never granted. Otherwise it pauses the
     * scheduler, sends the camera-close broadcast, dequeues the idle handler and marks the
     * activity paused.
     */
    public void onPauseTask() {
        CameraPerformanceTestFile.BeginTrace("BaseActivity preStopTask");
        LogUtil.i(TAG, "preStop, this = BaseActivity@" + this.hashCode());

        mSendPermissionRequested = false;

        if (!mPermissionGranted) {
            LogUtil.i(TAG, "onPause mPermissionGranted = " + mPermissionGranted);
            return;
        }
        if (mCameraScheduler != null) {
            mCameraScheduler.onPause();
        }

        compromisingBroadcast();

        getMainLooper().getQueue().removeIdleHandler(mBroadcastRegistryHandler);

        // Clearing this lets the first-frame path queue the idle handler again after the next
        // resume.
        mBroadcastRegistered = false;
        mPaused = true;

        mActivityStatus = ACTIVITY_STATUS_PAUSE;

        CameraPerformanceTestFile.endTrace("BaseActivity preStopTask");
    }

    /**
     * Regaining focus restores the full CPU set for the camera HAL group, undoing the shrink made
     * when another app took focus.
     */
    public void onWindowFocusChangedTask(boolean hasFocus) {
        if (mCameraScheduler != null) {
            mCameraScheduler.onWindowFocusChanged(hasFocus);
        }
        if (hasFocus) {
            ContextUtil.adjustCpuSetCpus(ContextUtil.sCameraHalCpuGroup,
                    ContextUtil.sCpuSetFull, -1L);
        }
    }

    @Override
    public void onLowMemory() {
        LogUtil.i(TAG, "onLowMemory: ");
    }

    /**
     * Only logs; no memory is released at any trim level.
     */
    @Override
    public void onTrimMemory(int level) {
        LogUtil.i(TAG, "onTrimMemory: " + level);
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            LogUtil.w(TAG, "onTrimMemory: TRIM_MEMORY_RUNNING_CRITICAL");
        }
    }

    /**
     * The scheduler gets the first chance to handle back. If it declines, secure mode finishes and
     * removes the task, capture-style intents finish, and a normal launch is moved to the back
     * with the scheduler told the pause came from the back key. super runs only when no scheduler
     * exists.
     */
    @Override
    public void onBackPressed() {
        LogUtil.i(TAG, "onBackPressed this=" + this.hashCode());
        if (mCameraScheduler != null) {
            if (!mCameraScheduler.onBackPress()) {
                if (mSecureCamera) {
                    mMainHandler.removeMessages(MainHandler.MSG_FINISH);
                    finishAndRemoveTask();
                } else if (isThirdPartyApp()) {
                    finish();
                } else {
                    mCameraScheduler.setIsPausedByBackKey(true);
                    moveTaskToBack(true);
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * super.onUserInteraction runs only when the scheduler exists and does not consume the event;
     * with no scheduler nothing is called.
     */
    @Override
    public void onUserInteraction() {
        if (mCameraScheduler != null) {
            if (!mCameraScheduler.onUserInteraction()) {
                super.onUserInteraction();
            }
        }
    }

    /**
     * Light work only. It clears the cold-start flag, restores full CPU sets, tells the scheduler
     * a pause is coming, stops focus tracking, zeroes the two power-scene settings and resets
     * capture timestamps. The scheduler's full pause happens in onStop.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ((CameraApp) getApplication()).setColdStart(false);
        if (NTCameraConfigCenter.TOPAPP_CPU_LIMIT_DEFAULT == 1) {
            ContextUtil.adjustCpuSetCpus(ContextUtil.sForegroundCpuGroup,
                    ContextUtil.sCpuSetFull, -1L);
            ContextUtil.adjustCpuSetCpus(ContextUtil.sTopAppCpuGroup,
                    ContextUtil.sCpuSetFull, -1L);
        }

        if (mCameraScheduler != null) {
            mCameraScheduler.onPrePause();
        }
        if (mEventObserver != null) {
            mEventObserver.unregister();
        }
        SettingUtils.setCameraPowerScene(getApplicationContext().
                        getContentResolver(), "camera_scene", 0);
        SettingUtils.setCameraPowerScene(getApplicationContext().
                        getContentResolver(), "ntcamera_opened", 0);

        LogUtil.i(TAG, "onPause, start");
        LogUtil.i(TAG, "onPause end, this = BaseActivity@" + this.hashCode());
        if (captureTimeInfo != null) {
            captureTimeInfo.resetTimeStamp();
        }
    }

    /**
     * Runs onPauseTask, then overwrites the PAUSE status with STOP, stops the scheduler, detaches
     * the brightness observer and drops the window brightness override.
     */
    @Override
    protected void onStop() {
        LogUtil.i(TAG, "onStop: ");
        CameraPerformanceTestFile.BeginTrace("BaseActivity onStop");
        super.onStop();
        if (ProductConfig.isSupportRaterDetect) {
            LsdInterface.getInstance().onStop();
        }
        onPauseTask();

        mActivityStatus = ACTIVITY_STATUS_STOP;

        if (mCameraScheduler != null) {
            mCameraScheduler.onStop();
        }
        LogUtil.i(TAG, "onStop end, this = BaseActivity@" + this.hashCode());
        if (mBrightnessObserver != null) {
            getContentResolver().unregisterContentObserver(mBrightnessObserver);
        }
        tryAdjustScreenBright(true);
        CameraPerformanceTestFile.endTrace("BaseActivity onStop");

    }

    /**
     * Clears the restored secure lists and marks DESTROY. When access was never granted it returns
     * before unregistering, because onCreateTask, which registers receivers and creates the
     * scheduler, never ran.
     */
    @Override
    protected void onDestroy() {

        isSavedSecureCamera = false;
        if (mSecureMediaItems != null) {
            mSecureMediaItems.clear();
        }
        if (mSecureMediaItemsVideo != null) {
            mSecureMediaItemsVideo.clear();
        }

        CameraPerformanceTestFile.BeginTrace("BaseActivity onDestroy");
        mActivityStatus = ACTIVITY_STATUS_DESTROY;
        LogUtil.i(TAG, "onDestroy, this = BaseActivity@" + this.hashCode());

        super.onDestroy();

        if (!mPermissionGranted) {
            LogUtil.i(TAG, "onDestroy mPermissionGranted = " + mPermissionGranted);
            return;
        }

        unRegisterSecureCameraReceiver();

        unRegisterBlueToothReceiver();

        unRegisterShutDownReceiver();

        unRegisterPhoneStateReceiver();

        unregisterBkTouchBroadcast();

        unregisterBatteryStateBroadcast();

        if (mCameraScheduler != null) {
            mCameraScheduler.onDestroy();
        }

        NTCameraConfigGrabber.getInstance().unregisterObserver();
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.TIRAMISU) {
            this.getWindow().getDecorView().setOnApplyWindowInsetsListener(null);
        }

        CameraPerformanceTestFile.endTrace("BaseActivity onDestroy");
        LogUtil.i(TAG, "onDestroy end");
    }


    /**
     * Null check keeps one registration; the unregister method nulls the field so a later
     * onCreateTask can register again.
     */
    private void registerBkTouchBroadcast() {
        if (mBkTouchReceiver == null) {
            IntentFilter filter = new IntentFilter(mBkTouchAction);
            mBkTouchReceiver = new BkBroadcastReceiver();
            adapterUpsideDownCakeRegisterReceiver(mBkTouchReceiver, filter);
        }
    }

    private void unregisterBkTouchBroadcast() {
        if (mBkTouchReceiver != null) {
            unregisterReceiver(mBkTouchReceiver);
            mBkTouchReceiver = null;
        }
    }

    /**
     * Values restored from the saved bundle in onCreate; the lists are null when there was no
     * saved state or the keys were absent.
     */
    public boolean isSavedSecureCamera() {
        return isSavedSecureCamera;
    }

    public List<Integer> getSavedSecureMediaItems() {
        return mSecureMediaItems;
    }

    public List<Integer> getSavedSecureMediaItemsVideo() {
        return mSecureMediaItemsVideo;
    }

    /**
     * The recognizer is created only through the scheduler's first-frame callback, so these
     * forwarders expect mCameraScheduler to be set.
     */
    @Override
    public boolean onSingleTapUp(float x, float y) {
        return mCameraScheduler.onSingleTapUp(x, y);
    }

    @Override
    public boolean onScroll(float dx, float dy, float totalX, float totalY) {
        return mCameraScheduler.onScroll(dx, dy, totalX, totalY);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return mCameraScheduler.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return mCameraScheduler.onScaleBegin(detector);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return mCameraScheduler.onScale(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        mCameraScheduler.onScaleEnd(detector);
    }

    @Override
    public void onDown(float x, float y) {
        mCameraScheduler.onDown(x, y);
    }

    @Override
    public void onUp() {
        mCameraScheduler.onUp();
    }

    @Override
    public void onLongPress(float x, float y) {
        mCameraScheduler.onLongPress(x, y);
    }

    /**
     * The scheduler may claim a touch before normal view dispatch; when it does, views never see
     * the event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent m) {
        boolean intercept = (mCameraScheduler != null)
                && mCameraScheduler.onInterceptActivityTouchEvent(m);
        return intercept || super.dispatchTouchEvent(m);
    }

    /**
     * Order matters: menu and D-pad keys are swallowed first, then a long-press search is
     * consumed, then the scheduler decides, and only then the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.i(TAG, "onKeyDown keyCode=" + keyCode);

        if (shouldSkipKeyCode(keyCode)) {
            LogUtil.w(TAG, "onKeyDown intercept  KEYCODE_MENU return true");
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.isLongPress()) {
            return true;
        }

        if (mCameraScheduler != null && mCameraScheduler.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtil.i(TAG, "onKeyUp keyCode=" + keyCode);

        if (shouldSkipKeyCode(keyCode)) {
            LogUtil.w(TAG, "onKeyUp intercept  KEYCODE_MENU return true");
            return true;
        }

        if (mCameraScheduler != null && mCameraScheduler.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Replaces the stored intent, then forwards to the scheduler only for the four camera actions
     * or a changed widget extra. For example an ACTION_MAIN intent whose widget extra went from
     * "a" to absent is forwarded. A null action is never forwarded.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        if (newIntent != null) {
            Intent oldIntent = mIntent;
            setIntent(newIntent);
            mIntent = newIntent;
            String action = newIntent.getAction();
            LogUtil.i(TAG, "onNewIntent: old=" + oldIntent + ",new=" + newIntent);
            boolean isWidgetChanged = false;
            if (oldIntent != null) {
                String oldWidget = oldIntent.getStringExtra("android.intent.extras.CAMERA_FLAG_WIDGET");
                String newWidget = newIntent.getStringExtra("android.intent.extras.CAMERA_FLAG_WIDGET");
                // Objects.equals treats two missing extras as equal, so a null-to-null change does
                // not count.
                isWidgetChanged = !Objects.equals(oldWidget, newWidget);
                LogUtil.i(TAG, "onNewIntent: old=" + oldIntent + ",new=" + newWidget);
            }
            LogUtil.i(TAG, "onNewIntent, this = BaseActivity@" + this.hashCode() + " action = " + action + " extra = " +
                    newIntent.getIntExtra("android.intent.extras.CAMERA_FACING", -1) + " extra = " +
                    newIntent.getStringExtra("android.intent.extras.CAMERA_MAIN_MODE") + " extra = " + newIntent.getStringExtra("android.intent.extras.CAMERA_SUB_MODE"));
            if (action == null || (!action.equals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
                    && !action.equals(MediaStore.INTENT_ACTION_VIDEO_CAMERA)
                    && !action.equals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE)
                    && !action.equals("com.taltato.camera.WIDGET_CAMERA")
                    && !isWidgetChanged)) {
                return;
            }
            if (mCameraScheduler != null) {
                mCameraScheduler.onNewIntent(newIntent);
            }
        }
    }

    /**
     * Always returns true, so touches reaching the activity are consumed whether or not a
     * recognizer exists yet.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mGestureRecognizer != null) {
            mGestureRecognizer.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Forces font scale 1.0 and, when the density differs from DensityUtils.sTargetDensity, resets
     * the metrics, so layout ignores the user's font-size and display-size settings.
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        android.content.res.Configuration config = resources.getConfiguration();
        if (config.fontScale != 1.0f) {
            config.fontScale = 1.0f;
            resources.updateConfiguration(config, metrics);
        }
        if (DensityUtils.sTargetDensity != metrics.density) {
            DensityUtils.resetDisplayMetrics(metrics);
        }
        return resources;
    }

    /**
     * Registered only in secure mode; unRegisterSecureCameraReceiver tests the same flag, so the
     * two calls stay paired.
     */
    private void registerSecureCameraReceiver() {
        if (mSecureCamera) {
            IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            adapterUpsideDownCakeRegisterReceiver(mSecureCameraReceiver, intentFilter);
        }
    }

    private void unRegisterSecureCameraReceiver() {
        if (mSecureCamera) {
            try {
                unregisterReceiver(mSecureCameraReceiver);
            } catch (Exception e) {
                LogUtil.e(TAG, "unRegisterSecureCameraReceiver: ", e);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case IntentUtils.REQUEST_CODE_GOOGLE_LENS:
                LogUtil.i(TAG, "onActivityResult, Google Lens result: " + resultCode);
                break;
            // Returning from the write-settings screen either starts the deferred create and
            // resume tasks, which mirrors the granted path in onCreate, or finishes the activity
            // when access is still missing.
            case REQUEST_CODE_WRITE_SETTINGS:
                if (PermissionHelper.checkWriteSettings(mAppContext)) {
                    LogUtil.i(TAG, "onActivityResult, check write system settings success");
                    mPermissionGranted = true;
                    NTCameraConfigGrabber.getInstance().registerObserver(mAppContext);
                    NTCameraConfigCenter.getInstance().initializeConfig(mAppContext);
                    onCreateTask();
                    onResumeTask();
                } else {
                    LogUtil.i(TAG, "onActivityResult, check write system settings fail");
                    finish();
                }
                break;

            // Any other request code goes to the scheduler with no permission arrays.
            default:
                if (mCameraScheduler != null) {
                    mCameraScheduler.onRequestResult(requestCode, data, null, null, resultCode);
                }
                break;
        }
    }

    /**
     * For the basic request, the first denied entry decides. If a rationale can still be shown,
     * the activity finishes; otherwise a go-to-settings dialog appears and the request stays
     * marked pending. For example grants [GRANTED, DENIED] act on the second permission only.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LogUtil.i(TAG, "onRequestPermissionsResult, request code = " + requestCode + ", grant results length = " + grantResults.length);
        switch (requestCode) {
            case REQUEST_PERMISSION_TYPE_BASIC:
                mSendPermissionRequested = false;
                // An empty result means the request was interrupted; the pending flag is already
                // cleared, so a later resume asks again.
                if (grantResults.length == 0) {
                    LogUtil.e(TAG, "onRequestPermissionsResult, request permissions is interrupted");
                    return;
                }

                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(
                                this, permissions[i])) {
                            finish();
                        } else {
                            DialogHelper.getInstance(this).showGotoSettingsDialog(true, true);
                            mSendPermissionRequested = true;
                        }
                        return;
                    }
                }
                LogUtil.i(TAG, "request permission success");
                // Runtime permissions alone are not enough: write-settings access is requested
                // next, and setup waits for onActivityResult.
                if (!PermissionHelper.checkWriteSettings(mAppContext)) {
                    PermissionHelper.requestWriteSettings(CameraActivity.this, REQUEST_CODE_WRITE_SETTINGS);
                } else {
                    LogUtil.i(TAG, "request write settings success");
                    mPermissionGranted = true;
                    NTCameraConfigGrabber.getInstance().registerObserver(mAppContext);
                    NTCameraConfigCenter.getInstance().initializeConfig(mAppContext);
                    onCreateTask();
                    onResumeTask();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                if (mCameraScheduler != null) {
                    mCameraScheduler.onRequestResult(requestCode, null, permissions, grantResults, -1);
                }
                break;
        }
    }

    /**
     * Thermal listeners are passed to the scheduler; with no scheduler the call is silently
     * dropped.
     */
    public void addThermalLevelListener(AdvancedThermalControl.ThermalListener listener) {
        LogUtil.i(TAG, "CameraPower, addThermalLevelListener");
        if (mCameraScheduler != null) {
            mCameraScheduler.addThermalLevelListener(listener);
        }
    }

    public void addThermalTemperatureListener(ThermalControl.ThermalListener listener) {
        LogUtil.i(TAG, "CameraPower, addThermalTemperatureListener");
        if (mCameraScheduler != null) {
            mCameraScheduler.addThermalTemperatureListener(listener);
        }
    }

    public void removeThermalLevelListener(AdvancedThermalControl.ThermalListener listener) {
        if (mCameraScheduler != null) {
            mCameraScheduler.removeThermalLevelListener(listener);
        }
    }

    public void removeThermalTemperatureListener(ThermalControl.ThermalListener listener) {
        LogUtil.i(TAG, "CameraPower, removeThermalTemperatureListener");
        if (mCameraScheduler != null) {
            mCameraScheduler.removeThermalTemperatureListener(listener);
        }
    }

    /**
     * True only for the capture actions and the legacy video camera action; callers use it to
     * finish rather than move the task to the back.
     */
    private boolean isThirdPartyApp() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }
        String action = intent.getAction();
        if (action == null) {
            return false;
        }

        if (action.equals(MediaStore.ACTION_IMAGE_CAPTURE)
                || action.equals(MediaStore.ACTION_IMAGE_CAPTURE_SECURE)
                || action.equals(MediaStore.ACTION_VIDEO_CAPTURE)
                || action.equals("com.android.camera.VideoCamera")) {
            return true;
        } else {
            return false;
        }
    }

    private long getSystemMemoryConfig() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Integer division truncates, so a device reporting 7.6 GB of total memory gives 7.
        long totalMemory = mi.totalMem / 1024 / 1024 / 1024;//GB
        return totalMemory;
    }

    /**
     * True only when the truncated total is 6 or 7 GB: 8 − 6 = 2 and 8 − 7 = 1 fall in (0, 2]. A
     * total of 8 gives 0 and 5 gives 3, so both are false.
     */
    public boolean is8gMemoryConfig() {
        long compareMemorySize = 8 - totalMemory;
        boolean is8gMemoryConfig = false;
        if (compareMemorySize > 0 && compareMemorySize <= 2) {
            is8gMemoryConfig = true;
        }
        return is8gMemoryConfig;
    }


    /**
     * Sends the current capture timing only when both the scheduler and its tracking object exist.
     */
    public void uploadCaptureTimeInfo() {
        if (mCameraScheduler != null) {
            NTCameraDataTracking cameraDataTracking = mCameraScheduler.getCameraDataTracking();
            if (cameraDataTracking != null && captureTimeInfo != null) {
                cameraDataTracking.trackingData("capture_time_info", captureTimeInfo.toString());
            }
        }
    }

    /**
     * Base context is built with font scale 1 so resources loaded before getResources is first
     * called already ignore the user's font size.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        Context newContext = getConfigurationContext(newBase);
        super.attachBaseContext(newContext);
    }

    private static Context getConfigurationContext(Context context) {
        android.content.res.Configuration configuration = context.getResources().getConfiguration();
        configuration.fontScale = 1;
        return context.createConfigurationContext(configuration);
    }

    public void triggerUiInvalidate() {
        if (mCameraScheduler != null) {
            mCameraScheduler.triggerUiInvalidate();
        }
    }


    /**
     * Null when the scheduler has not been created yet, i.e. before access is granted.
     */
    public ThermalControl getThermalControl() {
        if (mCameraScheduler != null) {
            return mCameraScheduler.getThermalControl();
        }
        return null;
    }

    /**
     * Reports the foreground flag of the first running service entry matching
     * AlgoForegroundService; onResume stops the service only when this is true.
     */
    public boolean isAlgoServiceRunning() {
        ActivityManager am = (ActivityManager) mAppContext.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> rsis = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : rsis) {
            if (AlgoForegroundService.class.getName().equals(info.service.getClassName())) {
                LogUtil.i(TAG, "isAlgoServiceRunning: " + info.foreground);
                return info.foreground;
            }
        }
        return false;
    }

    /**
     * Reads the display's high-brightness transition point through a reflective getBrightnessInfo
     * call; on any reflection failure, or when the app context is not set, the maximum stays 1.
     */
    public float getDisplayBrightnessMax() {
        float brightnessMaximum = 1;
        if (mAppContext != null) {
            Display display = getWindowManager().getDefaultDisplay();
            try {
                @SuppressLint("PrivateApi") Object brightnessInfo =
                        Class.forName("android.view.Display").getMethod("getBrightnessInfo").invoke(display);
                @SuppressLint("DiscouragedPrivateApi") Field highBrightnessTransitionPointField =
                        brightnessInfo.getClass().getDeclaredField("highBrightnessTransitionPoint");
                highBrightnessTransitionPointField.setAccessible(true);
                brightnessMaximum = highBrightnessTransitionPointField.getFloat(brightnessInfo);
                LogUtil.i(TAG, "brightnessMaximum value :" + brightnessMaximum);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                    | InvocationTargetException | NoSuchFieldException e) {
                LogUtil.w(TAG, "getDisplayBrightnessMax failed :" + e.toString());
            }
        }
        brightnessMaximum = Utils.floatValueConvert(brightnessMaximum);
        return brightnessMaximum;

    }


    /**
     * Holds only a weak reference, so a pending delayed MSG_FINISH does not keep a destroyed
     * activity in memory; a collected activity makes the message a no-op.
     */
    public static class MainHandler extends Handler {
        public static final int MSG_FINISH = 3;
        //WeakReference to the outer class's instance.
        private final WeakReference<Activity> activityRef;

        MainHandler(Looper looper, Activity mActivity) {
            super(looper);
            activityRef = new WeakReference<Activity>(mActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            // MSG_FINISH is the only message handled; others are ignored.
            switch (msg.what) {
                case MSG_FINISH:
                    Activity activity = activityRef.get();
                    if (activity != null) {
                        try {
                            LogUtil.i(TAG, "handleMessage: MSG_FINISH finishAndRemoveTask");
                            activity.finishAndRemoveTask();
                        } catch (Exception exception) {
                            LogUtil.e(TAG, "handleMessage: ", exception);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Ignored while paused or before the scheduler exists. An idle call state tells the scheduler
     * the phone is free; ringing and off-hook both report busy.
     */
    private class PhoneStateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mPaused || mCameraScheduler == null) {
                LogUtil.w(TAG, "phone state, activity pause: " + mPaused + ", scheduler = " + mCameraScheduler);
                return;
            }
            TelephonyManager tm = (TelephonyManager) context.getSystemService
                    (Context.TELEPHONY_SERVICE);
            int callState = tm.getCallState();
            LogUtil.i(TAG, "phone state, call state: " + callState);
            switch (callState) {
                case TelephonyManager.CALL_STATE_IDLE:
                    mCameraScheduler.OnPhoneStatusChanged(false);
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    String ringNumber = intent.getStringExtra(TelephonyManager
                            .EXTRA_INCOMING_NUMBER);
                    LogUtil.i(TAG, "phone state, ringing number: " + ringNumber);
                    mCameraScheduler.OnPhoneStatusChanged(true);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    mCameraScheduler.OnPhoneStatusChanged(true);
                    break;
            }
        }
    }


    /**
     * Falls back to manual when the mode cannot be read, so errors never report automatic
     * brightness.
     */
    private boolean isAutoBrightnessMode() {
        int brightnessMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
        try {
            brightnessMode = Settings.System.getInt(
                    mAppContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
    }


    /**
     * Records the entry method for tracking: MAIN reports 1; still-image camera with both new-task
     * and clear-top flags reports 5; image capture with exactly the flags value shown reports 3;
     * the widget action reports 6. Any resume after the first onPause reports a warm activation,
     * since onPause clears the cold-start flag.
     */
    private void intentParser(Intent intent) {
        LogUtil.d(TAG, "intent string :" + intent.getDataString() + ", sds: "
                + intent.toString() + ", " + intent.getComponent().getPackageName());
        if (intent.getAction() != null) {
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_MAIN)) {
                NTCameraDataTracking.getInstance().trackingData("enter_method", "1");
            } else if (intent.getAction().equalsIgnoreCase(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA) &&
                    ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0)&&
                    ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
                NTCameraDataTracking.getInstance().trackingData("enter_method", "5");
            } else if (intent.getAction().equalsIgnoreCase(MediaStore.ACTION_IMAGE_CAPTURE)&&intent.getFlags()==0x10000003){
                NTCameraDataTracking.getInstance().trackingData("enter_method", "3");
            } else if (intent.getAction().equalsIgnoreCase("com.taltato.camera.WIDGET_CAMERA")) {
                NTCameraDataTracking.getInstance().trackingData("enter_method", "6");
            }
        }
        if (!((CameraApp) getApplication()).isColdStart()) {
            NTCameraDataTracking.getInstance().trackingData("activate_type", "2");
        }
    }

    /**
     * Menu and every D-pad direction and centre key are treated as handled, so they never reach
     * the scheduler or the framework.
     */
    private boolean shouldSkipKeyCode(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_DPAD_UP_LEFT:
            case KeyEvent.KEYCODE_DPAD_DOWN_LEFT:
            case KeyEvent.KEYCODE_DPAD_UP_RIGHT:
            case KeyEvent.KEYCODE_DPAD_DOWN_RIGHT:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state as soon
     * as it registers. Level 12 of scale 100 gives 0.12 and reports false; 50/100 reports true. A
     * missing level or non-positive scale is ignored.
     */
    private void registerBatteryStateBroadcast() {
        if (mBatteryStateTouchReceiver == null) {
            mBatteryStateTouchReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    if (level < 0 || scale <= 0 || mCameraScheduler == null) {
                        return;
                    }
                    mBatteryPercent = level / (float) scale;
                    mCameraScheduler.onBatteryState(mBatteryPercent > FLASH_NOT_WORK_PERCENT);
                }
            };
            adapterUpsideDownCakeRegisterReceiver(mBatteryStateTouchReceiver,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    private void unregisterBatteryStateBroadcast() {
        if (mBatteryStateTouchReceiver != null) {
            unregisterReceiver(mBatteryStateTouchReceiver);
            mBatteryStateTouchReceiver = null;
        }
    }


    /**
     * Handles this app's own touch broadcast: a longpress with action down asks the scheduler to
     * switch camera, a click with action up simulates a key press and release, and every other
     * combination is ignored.
     */
    private class BkBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                LogUtil.e(TAG, "receive the bk touch, intent = " + intent);
                return;
            }
            if (mCameraScheduler == null) {
                LogUtil.w(TAG, "receive the bk touch, scheduler = " + mCameraScheduler);
                return;
            }
            String bkAction = intent.getAction();
            if (!mBkTouchAction.equalsIgnoreCase(bkAction)) {
                LogUtil.w(TAG, "receive the bk touch, bk action = " + bkAction);
                return;
            }
            String behavior = intent.getStringExtra("type");
            if (behavior == null) {
                LogUtil.w(TAG, "receive the bk touch, behavior = " + behavior);
                return;
            }
            String action = intent.getStringExtra("action");
            LogUtil.i(TAG, "receive the bk touch type " + behavior + " action " + action);
            if (behavior.equalsIgnoreCase("longpress")) {
                if ("down".equalsIgnoreCase(action)) {
                    mCameraScheduler.simulateCameraIdSwitching();
                }
            } else if (behavior.equalsIgnoreCase("click")) {
                // For clicks only the up action triggers the simulated key press, so a down
                // followed by up fires once.
                if (!"down".equalsIgnoreCase(action)) {
                    if ("up".equalsIgnoreCase(action)) {
                        mCameraScheduler.simulateKeyDownAndUp();
                    }
                }
            }
        }
    }
}

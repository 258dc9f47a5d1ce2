/*
 * Builds the camera screen's setting, UI, storage and module contexts in a fixed order, wires them
 * to each other, and relays activity events to them: lifecycle, intents, permission and activity
 * results, keys, gestures and orientation. Components are created by the constructor, the
 * orientation manager on the first onResume, and each onPause, onStop and onDestroy step tells
 * them in turn. The flags mPaused, mIsPausedByBackKey and mIsBackFromGallery carry state from
 * pause or a result callback into the next onResume. The inner RenderOutput gets callbacks from
 * the GL preview view and relays them to the same contexts. Thermal listeners are split between
 * two controllers.
 */
package com.taltato.camera.scheduler;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleObserver;

import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.camera.activity.OrientationManager;
import com.taltato.camera.mode.CustomSubModeFactory;
import com.taltato.camera.modeLegacyV2.LegacyV2SubModeFactory;
import com.taltato.camera.pipeline.thumbnail.ThumbnailUpdateManager;
import com.taltato.camera.thermal.AdvancedThermalControl;
import com.taltato.camera.thermal.ThermalControl;
import com.taltato.camera.ui.glui.CameraPreviewView;
import com.taltato.camera.ui.glui.RenderOutputInterface;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.camera.ui.uiinterface.CameraUI;
import com.taltato.cameracore.context.module.ModuleContext;
import com.taltato.cameracore.context.storage.StorageContext;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.google.android.apps.photos.api.PhotosWarmUpManager;
import com.taltato.common.process.PluginConfigParser;
import com.taltato.common.setting.SettingContext;
import com.taltato.common.utils.CameraPerformanceTestFile;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.DialogHelper;
import com.taltato.common.utils.IntentUtils;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.Util;
import com.taltato.common.utils.VibratorHelper;

import java.util.ArrayList;

import nothing.tech.aspectj.TraceLog;

/**
 * Manage the object
 *     Provide method  for invoke mediator
 */
public class CameraScheduler implements LifecycleObserver, OrientationManager.OrientationChangeListener {
    public final String TAG = "CameraScheduler";
    private FragmentActivity mActivity;
    private ThermalControl mThermalControl;
    private Context mAppContext;
    protected CameraPreviewView mCameraPreviewView;
    protected ViewGroup mCameraRootView;
    protected OrientationManager mOrientationManager;
    /**
     * Last orientation passed on to the UI, module and settings, after pinning to 0 outside full
     * screen; starts at 0, so a first reading of 0 is never passed on.
     */
    private int mOrientation;
    private ModuleContext mModuleContext;
    private SettingContext mSettingContext;
    private StorageContext mStorageContext;
    private CameraUI mCameraUI;
    private UiEventProxy mUiEventProxy;
    /**
     * Caller's listener, told only when the first preview frame arrives while not paused.
     */
    private CameraSchedulerStateListener mInterfaceProxy;
    private Intent mIntent;
    /**
     * True from onPause until the next onResume; starts false, so the first onResume counts as a
     * first entry, and RenderOutput ignores first frames while it is set.
     */
    private boolean mPaused;
    /**
     * Set by the caller before a pause; read and cleared by the next onResume.
     */
    private boolean mIsPausedByBackKey = false;
    /**
     * Set by gallery and image-pick results, which arrive after onPause has cleared it, so
     * onResume can tell the UI and settings that the user came back from the gallery; onNewIntent
     * clears it too.
     */
    private boolean mIsBackFromGallery;
    /**
     * Read once from the activity; the constructor casts the activity to CameraActivity to get it.
     */
    private final boolean isSavedSecureCamera;

    private final PhotosWarmUpManager mPhotosWarmUpManager;
    private final Handler mMainHandler;

    /**
     * Set by onPrePause and cleared by resetPrePause.
     */
    private boolean mPrePaused;
    private AdvancedThermalControl advancedThermalControl;

    /**
     * Build order matters: the UI binds its setting listener before settings initialize, storage
     * needs settings, and the module needs the camera manager from settings plus the UI callback
     * and UiEventProxy. UI and storage init run only after the module is created. Each stage sits
     * between BeginTrace and endTrace calls with the same label.
     */
    public CameraScheduler(FragmentActivity activity, CameraSchedulerStateListener stateListener) {
        mActivity = activity;
        isSavedSecureCamera = ((CameraActivity) activity).isSavedSecureCamera();
        mActivity.getLifecycle().addObserver(this);
        mAppContext = activity.getApplicationContext();
        mIntent = activity.getIntent();
        mInterfaceProxy = stateListener;

        mCameraRootView = mActivity.findViewById(R.id.camera_root);
        mCameraPreviewView = mCameraRootView.findViewById(R.id.camera_gl_root);
        // RenderOutput reads this scheduler's fields directly and null-checks most contexts before
        // calling them.
        mCameraPreviewView.setRenderOutput(new RenderOutput());
        CameraPerformanceTestFile.BeginTrace("SettingContext create");
        mSettingContext = new SettingContext(mActivity, mIntent);
        CameraPerformanceTestFile.endTrace("SettingContext create");
        CameraPerformanceTestFile.BeginTrace("ui  create");
        mCameraUI = new CameraUIContext(mActivity, mCameraRootView, mCameraPreviewView);
        mCameraUI.bindSettingContextListener(mSettingContext);
        CameraPerformanceTestFile.endTrace("ui  create");
        CameraPerformanceTestFile.BeginTrace("SettingContext initialize");
        mSettingContext.initialize();
        CameraPerformanceTestFile.endTrace("SettingContext initialize");
        CameraPerformanceTestFile.BeginTrace("StorageManager create");
        mStorageContext = new StorageContext(mActivity, mSettingContext);
        CameraPerformanceTestFile.endTrace("StorageManager create");
        CameraPerformanceTestFile.BeginTrace("up&down create");
        mUiEventProxy = new UiEventProxy();
        CameraPerformanceTestFile.endTrace("up&down create");
        CameraPerformanceTestFile.BeginTrace("binding listener");
        // Storage status goes to the UI's storage callback; the UI gets storage and the event
        // proxy for its own requests.
        mStorageContext.setStorageManagerOutStatus(mCameraUI.getStorageCallback());
        mCameraUI.setupInteractiveInterface(mStorageContext, mUiEventProxy);
        CameraPerformanceTestFile.endTrace("binding listener");
        // The thumbnail singleton reports to the same module callback that the module context gets
        // below.
        ThumbnailUpdateManager.getInstance().setModuleCallback(mCameraUI.getModuleCallback());
        CameraPerformanceTestFile.BeginTrace("ModuleContext create");
        // The sub-mode factory depends on ProductConfig.isLegacyV2SubMode.
        mModuleContext = new ModuleContext(mActivity,
                                             mSettingContext.getCameraManager(),
                                                ProductConfig.isLegacyV2SubMode ? new LegacyV2SubModeFactory() : new CustomSubModeFactory());
        mModuleContext.bindInputAndOutputProxy(mCameraUI.getModuleCallback(), mUiEventProxy);
        mModuleContext.bindIndependentInterface(mStorageContext,mSettingContext);
        mModuleContext.create();
        CameraPerformanceTestFile.endTrace("ModuleContext create");
        CameraPerformanceTestFile.BeginTrace("init ui");
        mCameraUI.init();
        CameraPerformanceTestFile.endTrace("init ui");
        CameraPerformanceTestFile.BeginTrace("init storage");
        mStorageContext.init();
        CameraPerformanceTestFile.endTrace("init storage");
        // The advanced thermal controller runs on the storage handler, so the storage context must
        // exist by now.
        advancedThermalControl = new AdvancedThermalControl(activity, mSettingContext, mCameraUI,mStorageContext.getStorageHandler());
        // Warm-up work runs on the storage handler's looper, not the main thread.
        mPhotosWarmUpManager = new PhotosWarmUpManager(mAppContext, mStorageContext.getStorageHandler().getLooper());
        mMainHandler = new Handler(Looper.getMainLooper());
        // The basic thermal controller gets the main-thread handler created on the line above.
        mThermalControl = new ThermalControl(activity, mSettingContext, mCameraUI,mMainHandler);
    }

    /**
     * While resumed, a new intent is handled inside a simulated pause, stop and resume; when
     * already paused it is applied directly, and the real onResume follows later.
     */
    public void onNewIntent(Intent intent) {
        final boolean pauseAndResume = !mPaused;
        mIsBackFromGallery = false;
        LogUtil.i(TAG, "onNewIntent: sim pause=" + pauseAndResume);
        if (pauseAndResume) { // sim pause
            // Before the simulated pause, the camera HAL CPU group gets the full CPU set.
            ContextUtil.adjustCpuSetCpus(ContextUtil.sCameraHalCpuGroup,
                    ContextUtil.sCpuSetFull, -1);

            mCameraPreviewView.clearCanvas();
            onPause();
            onStop();
        }
        boolean whenIdle = mPaused || mUiEventProxy.isSettingAndModuleIdle();
        LogUtil.i(TAG, "onNewIntent when idle=" + whenIdle);
        // the new intent is only applied while settings and module are idle
        if(whenIdle) {
            mIntent = intent;
            mSettingContext.onNewIntent(intent);
            if (mCameraUI != null) {
                mCameraUI.onNewIntent(intent);
            }
        }
        // This resume runs with mPaused true, so unless setIsPausedByBackKey(true) was called,
        // resumeAfterBackPressedOrFirstEnter is false and the filter is not reset.
        if (pauseAndResume) { // sim resume
            onResume();
        }
    }

    /**
     * The cast holds because the constructor always builds a CameraUIContext.
     */
    public void onBatteryState(boolean isBatterySufficient) {
        ((CameraUIContext) mCameraUI).onBatteryStateChanged(isBatterySufficient);
    }

    /**
     * Keeps the screen on only while video is recording; returns false so the interaction is not
     * consumed.
     */
    public boolean onUserInteraction() {
        if (mCameraUI != null) {
            mCameraUI.keepScreenOn(mCameraUI.isVideoRecording());// if is recording force keep screen on
        }
        return false;
    }

    /**
     * The command's first argument is 1 when not in a call and 0 during a call.
     */
    public void OnPhoneStatusChanged(boolean inCallStatus) {
        if (mCameraUI != null) {
            mCameraUI.sendCommand(36, !inCallStatus ? 1 : 0, -1, null, 0);
        }
    }

    /**
     * Asks the UI event proxy to switch camera with argument 1.
     */
    public void simulateCameraIdSwitching() {
        mUiEventProxy.switchCameraId(1);
    }

    public int getCameraId(){
        return mSettingContext.getCameraId();
    }
    /**
     * Util's windowing check runs before the UI sees the new configuration, as in
     * onOrientationChanged.
     */
    public void onConfigurationChange(Configuration configuration) {
        Util.checkWindowingMode(configuration);
        if (mCameraUI != null) {
            mCameraUI.onConfigurationChange(configuration);
        }
    }

    /**
     * Tells the UI and then the module; resetPrePause undoes this in the reverse order.
     */
    public void onPrePause() {
        mPrePaused = true;
        if (mCameraUI != null) {
            mCameraUI.onPrePause();
        }

        if (mModuleContext != null) {
            mModuleContext.onPrePause();
        }
    }

    public void resetPrePause() {
        mPrePaused = false;
        if (mModuleContext != null) {
            mModuleContext.resetPrePause();
        }
        if (mCameraUI != null) {
            mCameraUI.resetPrePause();
        }
    }

    /**
     * The orientation manager pauses first, so no orientation callbacks reach the contexts while
     * they pause. The UI, module, storage, settings, thermal and warm-up parts follow, and the
     * preview view pauses last. The gallery flag is cleared here, so only a result that arrives
     * after this pause can set it for the next resume.
     */
    @TraceLog
    public void onPause() {
        LogUtil.i(TAG, "scheduler onPause enter");
        mPaused = true;
        mIsBackFromGallery = false;
        if (mOrientationManager != null) {
            mOrientationManager.onPause();
        }
        if (mCameraUI != null) {
            mCameraUI.onPause();
        }
        if (mModuleContext != null) {
            mModuleContext.onPause();
        }
        if (mStorageContext != null) {
            mStorageContext.onPaused();
        }
        if (mSettingContext != null) {
            mSettingContext.onPaused();
        }
        if (advancedThermalControl != null) {
            advancedThermalControl.onPause();
        }
        if (mPhotosWarmUpManager != null) {
            mPhotosWarmUpManager.onPause();
        }
        mCameraPreviewView.onPause();
        LogUtil.i(TAG, "scheduler onPause end");
    }

    /**
     * Focus changes go to the module, then settings, then the UI.
     */
    public void onWindowFocusChanged(boolean isFocused) {
        if (mModuleContext != null) {
            mModuleContext.onWindowFocusChanged(isFocused);
        }
        if (mSettingContext != null) {
            mSettingContext.onWindowFocusChanged(isFocused);
        }
        if (mCameraUI != null) {
            mCameraUI.onWindowFocusChanged(isFocused);
        }
    }

    /**
     * Settings stop before the UI, and the screen-on flag is cleared.
     */
    public void onStop() {
        if (mSettingContext != null) {
            mSettingContext.onStopped();
        }
        if (mCameraUI != null) {
            mCameraUI.onStopped();
            mCameraUI.clearScreenOnFlag();
        }
    }

    /**
     * Returns false when there is no UI.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (mCameraUI != null) {
            handled = mCameraUI.onKeyDown(keyCode, event);
        }
        return handled;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (mCameraUI != null) {
            handled = mCameraUI.onKeyUp(keyCode, event);
        }
        return handled;
    }

    /**
     * Read once by the next onResume, which then clears it.
     */
    public void setIsPausedByBackKey(boolean isPausedByBackKey) {
        this.mIsPausedByBackKey = isPausedByBackKey;
    }

    /**
     * The preview view resumes first, before any context.
     */
    @TraceLog
    public void onResume() {
        mCameraPreviewView.onResume();
        // First launch: mPaused is still false, so this is true. Normal return after onPause:
        // false. Pause with the back-key flag set: true.
        boolean resumeAfterBackPressedOrFirstEnter = !mPaused || mIsPausedByBackKey;
        mIsPausedByBackKey = false;
        mPaused = false;
        if (mCameraUI != null) {
            mCameraUI.onResume(mIsBackFromGallery);
        }
        if (mSettingContext != null) {
            // Defaults to the no-op location unless the activity is a CameraActivity that says
            // otherwise.
            boolean shouldUseNoOpLocation = true;
            if (mActivity instanceof CameraActivity) {
                LogUtil.d(TAG,"shouldUseNoOpLocation: +++");
                shouldUseNoOpLocation = ((CameraActivity) mActivity).shouldUseNoOpLocation();
                LogUtil.d(TAG,"shouldUseNoOpLocation: ---"+shouldUseNoOpLocation);
            }
            mSettingContext.onResume(mIsBackFromGallery, resumeAfterBackPressedOrFirstEnter, shouldUseNoOpLocation);
            // On a first entry or a return after back, and only when settings' widget flag is off,
            // the filter is reset to id 0.
            if ((!mSettingContext.getWidgetFlag()) && resumeAfterBackPressedOrFirstEnter && mCameraPreviewView != null) {
                // reset last filter
                LogUtil.i(TAG, "onResume: resumeAfterBackPressedOrFirstEnter");
                // The filter id is set on the render thread, not on this thread.
                mCameraPreviewView.runOnRenderThread(() -> {
                    mCameraPreviewView.setFilterId(0);
                });
            }
        }

        if (mModuleContext != null) {
            mModuleContext.onResume();
        }
        LogUtil.d(TAG, "isLastIsSecureCamera : " + isSavedSecureCamera + ",mStorageContext:" + mStorageContext);
        if (mStorageContext != null || isSavedSecureCamera) {
            // A saved secure session gives its stored media items back to storage before storage
            // resumes.
            if (isSavedSecureCamera) {
                mStorageContext.setSavedSecureMediaItems(((CameraActivity) mActivity).getSavedSecureMediaItems(), ((CameraActivity) mActivity).getSavedSecureMediaItemsVideo());
            }
            mStorageContext.onResume();
        }
        // With local tuning on, plugin config is parsed again on every resume.
        if (PluginConfigParser.isLocalTuning) {
            PluginConfigParser.getInstance().init(mAppContext);
        }
        if(advancedThermalControl != null) {
            advancedThermalControl.resume();
        }
        if (mPhotosWarmUpManager != null) {
            mPhotosWarmUpManager.onResume();
        }
        // The orientation listener starts last, so its first callback finds every context resumed.
        registerOrientationListener();
        LogUtil.d(TAG,"onResume");
    }

    /**
     * UI and module are both asked before the results are combined, so each sees the press;
     * returns true if either handled it.
     */
    public boolean onBackPress() {
        boolean uionback = false;
        if (mCameraUI != null) {
            uionback = mCameraUI.onBackPress();
        }
        boolean uiModuleBack = false;
        if (mModuleContext != null) {
            uiModuleBack = mModuleContext.onBackPressed();
        }
        LogUtil.v(TAG, "uionback= " + uionback + ",uiModuleBack=" + uiModuleBack);
        return uionback || uiModuleBack;
    }

    /**
     * Pausing and dropping the orientation manager, and clearing the preview view's orientation
     * source, stop orientation callbacks before the contexts are destroyed.
     */
    public void onDestroy() {
        if (mOrientationManager != null) {
            mOrientationManager.onPause();
            mOrientationManager=null;
        }
        mCameraPreviewView.setOrientationSource(null);
        if (mCameraUI != null) {
            mCameraUI.onDestroy();
        }
        if (mModuleContext != null) {
            mModuleContext.destroy();
        }
        if (mStorageContext != null) {
            mStorageContext.onDestroy();
        }
        if (mSettingContext != null) {
            mSettingContext.onDestroy();
        }
        mCameraPreviewView.onDestroy();
        if(advancedThermalControl != null) {
            advancedThermalControl.onDestroy();
        }
        // The static vibrator helper is released once the contexts are gone.
        VibratorHelper.Release();
        LogUtil.d(TAG, "onDestroy");
    }

    /**
     * Windowing is checked again only when the raw value differs from mOrientation. Outside full
     * screen mOrientation stays 0, so a raw 90 makes that check run on every callback. Example:
     * last 0, raw 90 in full screen goes to all three contexts; in split screen it becomes 0 and
     * nothing is sent. The slope callback gets the final value and raw degrees on every call.
     */
    @Override
    public void onOrientationChanged(int orientation, int rawDegree) {
        if (mOrientation != orientation) {
            Configuration configuration = mAppContext.getResources().getConfiguration();
            Util.checkWindowingMode(configuration);
        }
        // outside full screen the orientation is pinned to 0
        orientation = Util.isFullScreen() ? orientation : 0;
        if (mOrientation != orientation) {
            LogUtil.v(TAG, "onOrientationChanged orientation=" + orientation);
            if (mCameraUI != null) {
                mCameraUI.onOrientationChanged(orientation);
            }
            if (mModuleContext != null) {
                mModuleContext.onOrientationChanged(orientation);
            }
            if (mSettingContext != null) {
                mSettingContext.onOrientationChanged(orientation);
            }
            mOrientation = orientation;
        }
        if (mCameraUI != null) {
            mCameraUI.onSlopeOrientationChanged(orientation, rawDegree);
        }
    }

    @SuppressWarnings("unused")
    private int getDisplayOrientation() {
        return Util.getDisplayRotation(mActivity);
    }

    /**
     * Returns the pinned value, so it stays 0 outside full screen whatever the device rotation.
     */
    public int getOrientation() {
        return mOrientation;
    }

    /**
     * Unknown request codes do nothing.
     */
    public void onRequestResult(int reqcode, Intent intent, String[] permissions, int[] grantResults, int result) {
        switch (reqcode) {
            case IntentUtils.PERMISSION_TYPE_GPS:
                // location permission result: sync the record location preference
                if (grantResults != null && grantResults.length > 0) {
                    String value = mSettingContext.getPreferenceValueFromKey("pref_camera_recordlocation_key");
                    LogUtil.d(TAG, "onRequestResult.PERMISSION_TYPE_GPS record location value = " + value);
                    // If granted, an "off" preference is turned on; otherwise location recording
                    // starts at once. If denied, the do-not-ask-again dialog check runs and an
                    // "on" preference is turned off.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if ("off".equalsIgnoreCase(value)) {
                            mSettingContext.setPreferenceValueToKey("pref_camera_recordlocation_key", "on");
                        } else {
                            mSettingContext.recordLocation(true);
                        }
                    } else {
                        DialogHelper.getInstance(mActivity)
                                .checkDoNotAskAgain(Manifest.permission.ACCESS_FINE_LOCATION);
                        if ("on".equalsIgnoreCase(value)) {
                            mSettingContext.setPreferenceValueToKey("pref_camera_recordlocation_key", "off");
                        }
                    }
                }
                break;
            case IntentUtils.REQUESTCODE_SAVE_REFOCUS:
                break;
            case IntentUtils.REQUESTCODE_SDCARD_CHECK:
                // A denied or empty result is only logged; storage is still given the intent,
                // which may be null.
                if (result != Activity.RESULT_OK || intent == null) {
                    LogUtil.e(TAG, "REQUESTCODE_SDCARD_CHECK, maybe deny, intent = "
                            + intent + ", resultCode = " + result);
                }
                if (mStorageContext != null) {
                    mStorageContext.onSdCardPermissionRequestResult(intent, mSettingContext);
                }
                break;
            case IntentUtils.REQUEST_CODE_LAUNCH_GALLERY:
                // Returning from the gallery only sets the flag that the next onResume passes on.
                mIsBackFromGallery = true;
                break;
            case IntentUtils.REQUESTCODE_IMAGE_PICK:
                LogUtil.i(TAG, "onRequestResult: requestCode=" + reqcode + ", resultCode=" + result);
                // Only a successful pick with data reaches the UI, but the gallery flag is set
                // either way.
                if (result == Activity.RESULT_OK && intent != null) {
                    mCameraUI.onImagePicked(reqcode, result,intent);
                }
                mIsBackFromGallery = true;
                break;
            case IntentUtils.REQUESTCODE_ENABLE_GPS:
                LocationManager locationManager = (LocationManager) mAppContext.getSystemService(Context.LOCATION_SERVICE);
                boolean GPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (!GPSEnabled) {
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                }
                break;
            case IntentUtils.REQUEST_CODE_GOOGLE_LENS:
                LogUtil.i(TAG,"onRequestResult: " + result);
                break;
        }
    }

    public void clearSecureItems() {
        if (mStorageContext != null) {
            mStorageContext.clearSecureItems();
        }
    }

    public void simulateKeyDownAndUp() {
        if (mCameraUI != null) {
            mCameraUI.simulateKeyDownAndUp();
        }
    }

    public boolean onInterceptActivityTouchEvent(MotionEvent motionEvent) {
        return mCameraUI.onInterceptActivityTouchEvent(motionEvent);
    }

    public boolean onSingleTapUp(float x, float y) {
        return mCameraUI.onSingleTapUp(x, y);
    }

    public void onDown(float x, float y) {
        mCameraUI.onDown(x, y);
    }

    public void onUp() {
        mCameraUI.onUp();
    }

    public boolean onScroll(float x, float y, float dx, float dy) {
        // Scrolls are dropped, returning false, when the event proxy is null or gestures are not
        // accessible; other gestures go straight to the UI.
        if (mUiEventProxy == null || !mUiEventProxy.isGestureAccessible()) {
            return false;
        }
        return mCameraUI.onScroll(x, y, dx, dy);
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return mCameraUI.onScaleBegin(detector);
    }

    public boolean onScale(ScaleGestureDetector detector) {
        return mCameraUI.onScale(detector);
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
        mCameraUI.onScaleEnd(detector);
    }

    public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float velocityX, float velocityY) {
        return mCameraUI.onFling(downEvent, moveEvent, velocityX, velocityY);
    }

    public void onLongPress(float x, float y) {
        mCameraUI.onLongPress(x, y);
    }

    public boolean isSecureCamera() {
        return mSettingContext.isSecureCamera();
    }

    /**
     * Both secure lists come from storage; isSecureCamera asks settings instead.
     */
    public ArrayList<Integer> getSecureMediaItems() {
        return mStorageContext.getSecureMediaItems();
    }

    public ArrayList<Integer> getSecureMediaItemsIsVideo() {
        return mStorageContext.getSecureMediaItemsIsVideo();
    }

    /**
     * Lazily creates the orientation manager on first use, then resumes it.
     */
    public void registerOrientationListener() {
        if (mOrientationManager == null) {
            LogUtil.i(TAG, "onFirstPreviewOpened: init OrientationManager");
            mOrientationManager = new OrientationManager(mAppContext);
            mOrientationManager.setOrientationChangeListener(this);
            // The preview view reads orientation from this manager; onDestroy sets it back to
            // null.
            mCameraPreviewView.setOrientationSource(mOrientationManager);
        }
        // Runs on every resume, matching the onPause call in the scheduler's onPause.
        mOrientationManager.onResume();
    }

    /**
     * Camera power optimization
     */
    public void addThermalLevelListener(AdvancedThermalControl.ThermalListener thermalListener) {
        LogUtil.i(TAG, "CameraPower, addThermalLevelListener");
        if (advancedThermalControl != null) {
            // Level listeners go to the advanced controller, and temperature listeners go to the
            // basic ThermalControl.
            advancedThermalControl.addThermalTemperatureListener(thermalListener);
        }
    }

    public void addThermalTemperatureListener(ThermalControl.ThermalListener thermalListener) {
        LogUtil.i(TAG, "CameraPower, addThermalTemperatureListener");
        if (mThermalControl != null) {
            mThermalControl.addThermalTemperatureListener(thermalListener);
        }
    }

    public void removeThermalLevelListener(AdvancedThermalControl.ThermalListener thermalListener) {
        if (advancedThermalControl != null) {
            advancedThermalControl.removeThermalTemperatureListener(thermalListener);
        }
    }

    public void removeThermalTemperatureListener(ThermalControl.ThermalListener thermalListener) {
        LogUtil.i(TAG, "CameraPower, removeThermalTemperatureListener");
        if (mThermalControl != null) {
            mThermalControl.removeThermalTemperatureListener(thermalListener);
        }
    }

    /**
     * Returns null when there is no module context.
     */
    public NTCameraDataTracking getCameraDataTracking() {
        NTCameraDataTracking trackingAdapter = null;
        if (mModuleContext != null) {
            trackingAdapter = mModuleContext.getNtCameraDataTracking();
        }
        return trackingAdapter;
    }

    /**
     * Posts a message to the current mode through the UI event proxy; does nothing without a
     * proxy.
     */
    public void sendShuDownCommand() {
        if (null != mUiEventProxy) {
            mUiEventProxy.postMessageToMode(10504, 0, null, 0);
        }
    }

    public void triggerUiInvalidate() {
        if (mCameraUI != null) {
            mCameraUI.getCameraUiRoot().invalidate();
        }
    }

    /**
     * Inner class that runs the preview view's render callbacks against the scheduler's current
     * contexts.
     */
    public class RenderOutput implements RenderOutputInterface {
        @Override
        public void onFirstFrameAvailable() {
            LogUtil.i(TAG, "onFirstPreviewReceived");
            // A frame arriving during a pause is ignored, so no context is told until a later
            // first frame after resume.
            if (mPaused) {
                LogUtil.i(TAG, "skip the onFirstPreviewReceived while activity is paused");
                return;
            }
            // The module is told first, then UI, settings, storage, the caller's listener and the
            // basic thermal controller.
            if (mModuleContext != null) {
                mModuleContext.onFirstPreviewFrameArrived();
            }
            if (mCameraUI != null) {
                mCameraUI.onFirstPreviewFrameArrived();
            }
            if (mSettingContext != null) {
                mSettingContext.onFirstPreviewFrameArrived();
            }
            if (mStorageContext != null) {
                mStorageContext.onFirstPreviewReceived();
            }
            if (mInterfaceProxy != null) {
                mInterfaceProxy.onFirstFrameAvailable();
            }
            if (mThermalControl != null) {
                mThermalControl.onFirstPreviewReceived();
            }
        }

        @Override
        public boolean isRequestPreview() {
            // False when there is no module context.
            return mModuleContext != null && mModuleContext.isRequestPreview();
        }

        @Override
        public boolean isUIAccessible() {
            return mCameraUI != null && mCameraUI.isUIAccessible();
        }

        @Override
        public void onSurfaceTextureCreated(SurfaceTexture texture) {
            // If the main UI isn't inflated yet and the product inflates it on surface allocation,
            // command 1 goes to the UI before the module gets the texture.
            if (mCameraUI.getCameraUiRoot() == null && ProductConfig.isMainUIInflateOnSurfaceAllocated()) {
                mCameraUI.sendEmptyCommand(1);
            }
            if (mModuleContext != null) {
                mModuleContext.onSurfaceTextureCreated(texture);
            }
        }

        @Override
        public void notifyRenderAreaUpdate(Rect rect) {
            // The UI learns the new render area before the module does.
            if (mCameraUI != null) {
                mCameraUI.RenderAreaChanged(rect);
            }
            if (mModuleContext != null) {
                mModuleContext.onRenderAreaChange(rect);
            }
        }

        @Override
        public void notifyGLViewStatus(int viewStatus, int left, int top, int right, Object renderData) {
            if (mCameraUI != null) {
                mCameraUI.notifyGLViewStatus(viewStatus, left, top, right, renderData);
            }
        }

        @Override
        public void onAnimationBlurReady() {
            if (mModuleContext != null) {
                mModuleContext.onAnimationBlurReady();
            }
        }

        @Override
        public void onAnimationEnd(int type) {
            // The end of a GL animation reaches the UI as command 101 with the type as its first
            // argument; start uses 102 below.
            LogUtil.v(TAG, "onGLAnimationEnd type=" + type);
            if (mCameraUI != null) {
                mCameraUI.sendCommand(101, type, 0, null, 0);
            }
        }

        @Override
        public void onAnimationStart(int type) {
            LogUtil.v(TAG, "onGLAnimationStart type=" + type);
            if (mCameraUI != null) {
                mCameraUI.sendCommand(102, type, 0, null, 0);
            }
        }
    }

    /**
     * Returns the basic controller; the advanced one is reachable only through the level-listener
     * methods.
     */
    public ThermalControl getThermalControl() {
        return mThermalControl;
    }
}

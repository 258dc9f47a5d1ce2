/*
 * Owns the camera feature managers (AE/AF/AWB, face detection, zoom, timer and, when the product
 * config allows, screen flash) and passes lifecycle, touch input, shutter and capture-session
 * events on to them. Every manager lives in mFeatures from construction. onModeOpen copies the
 * managers that support the mode into mRegisterFeatures, and most per-mode calls, capture
 * callbacks and request configuration reach only that registered list. The last device state and
 * preview rect are cached so features registered later get them replayed, and onModeClose clears
 * both. setModuleInterface must run before onModeOpen, because registration ends by asking the
 * module requester to rebuild the capture request.
 */
package com.taltato.cameracore.context.module.feature;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.SparseArray;
import android.view.Surface;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.feature.aeafawb.AeAfAwbManager;
import com.taltato.cameracore.context.module.feature.facedetection.FaceDetectionManager;
import com.taltato.cameracore.context.module.feature.led.LedController;
import com.taltato.cameracore.context.module.feature.screenflash.ScreenFlashManager;
import com.taltato.cameracore.context.module.feature.timer.TimerManager;
import com.taltato.cameracore.context.module.feature.zoom.ZoomManager;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.PriorityConcurrentSkipListMap;
import com.taltato.common.utils.ProductConfig;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FeatureManager implements IFeatureInputListener, IFeatureToMode {

    private static final String TAG = "FeatureManager";

    public static final int KEY_AE_AF_AWB_MANAGER = 0x0;

    public static final int KEY_FACE_DETECTION_MANAGER = 0x1;

    public static final int KEY_ZOOM_MANAGER = 0x2;

    public static final int KEY_TIMER_MANAGER = 0x3;

    public static final int KEY_TOUCH_PICTURES_MANAGER = 0x4;

    public static final int KEY_GOOGLE_LENS = 0x5;

    public static final int KEY_SCREEN_FLASH = 0x6;
    private IModuleReference mModuleReference;
    private IModuleRequester mModuleRequester;

    /**
     * Features active for the current mode, filled by onModeOpen and emptied by onModeClose. It is
     * a copy-on-write list, so loops over it (including capture callbacks) read a snapshot and do
     * not throw if registration changes meanwhile.
     */
    private List<IFeature> mRegisterFeatures;

    /**
     * Every feature created for this device, keyed by the KEY_ constants, whether or not the
     * current mode uses it; lifecycle calls such as resume and onPause go to all of them.
     */
    private SparseArray<IFeature> mFeatures;

    /**
     * Shutter listeners keyed by a string built from the listener's shutter priority and the
     * listener itself, so the priority can later be read back from the key with getPriorityByKey.
     */
    private PriorityConcurrentSkipListMap<String, IFeature.IShutterListener> mShutterButtonListeners;

    private StatusMonitorFactory mStatusMonitorFactory;

    /**
     * Last rect and state pushed in, kept so onModeOpen can replay them to newly registered
     * features; null means nothing has arrived since the last onModeClose.
     */
    private Rect mPreviewRect;
    private IFeature.DeviceState mState;
    /**
     * Gates only triggerShutterButtonClicked; the other shutter dispatch methods ignore it.
     */
    private boolean isEnable = true;
    private AeAfAwbManager mAeAfAwbManager;
    private ZoomManager mZoomManager;
    private TimerManager mTimerManager;
    private FaceDetectionManager mFaceDetectionManager;
    private ScreenFlashManager mScreenFlashManager;
    private Context mContext;
    private LedController mLedController;

    public FeatureManager(Context context) {
        mContext = context;
        mFeatures = new SparseArray<>();
        // Keys are appended in ascending order (0, 1, 2, 3, then 6), which lets SparseArray.append
        // add each entry at the end without re-sorting.
        mAeAfAwbManager = new AeAfAwbManager(mContext, KEY_AE_AF_AWB_MANAGER);
        mFeatures.append(KEY_AE_AF_AWB_MANAGER, mAeAfAwbManager);
        mFaceDetectionManager = new FaceDetectionManager(mContext, KEY_FACE_DETECTION_MANAGER);
        mFeatures.append(KEY_FACE_DETECTION_MANAGER, mFaceDetectionManager);
        mZoomManager = new ZoomManager(mContext, KEY_ZOOM_MANAGER);
        mFeatures.append(KEY_ZOOM_MANAGER, mZoomManager);
        mTimerManager = new TimerManager(mContext, KEY_TIMER_MANAGER);
        mFeatures.append(KEY_TIMER_MANAGER, mTimerManager);
        // Screen flash exists only when the product supports it and isSPRD is false; getFeature
        // checks the same condition, so both agree on whether the manager is present.
        if (ProductConfig.isSupportScreenFlash && !ProductConfig.isSPRD) {
            mScreenFlashManager = new ScreenFlashManager(mContext, KEY_SCREEN_FLASH);
            mScreenFlashManager.setTimeout(ProductConfig.SCREEN_FLASH_TIMEOUT);
            mFeatures.append(KEY_SCREEN_FLASH, mScreenFlashManager);
        }

        mRegisterFeatures = new CopyOnWriteArrayList<>();
        mShutterButtonListeners = new PriorityConcurrentSkipListMap<>(true);
        mStatusMonitorFactory = new StatusMonitorFactory();

        // Times the LedController construction and logs the elapsed milliseconds.
        long startConnectTime = System.currentTimeMillis();
        mLedController = new LedController(mContext);
        long endConnectTime = System.currentTimeMillis();
        LogUtil.d(TAG, "Led_Performance: getService time cost:" + (endConnectTime - startConnectTime));
    }

    /**
     * Looks up the manager by key. Keys 4 and 5, like any other unmatched key, take the default
     * branch, which logs an error and returns null. KEY_SCREEN_FLASH also yields null when the
     * screen-flash condition is false.
     */
    public IFeature getFeature(int key) {
        IFeature feature = null;
        switch (key) {
            case KEY_AE_AF_AWB_MANAGER:
                feature = mAeAfAwbManager;
                break;
            case KEY_FACE_DETECTION_MANAGER:
                feature = mFaceDetectionManager;
                break;
            case KEY_ZOOM_MANAGER:
                feature = mZoomManager;
                break;
            case KEY_TIMER_MANAGER:
                feature = mTimerManager;
                break;
            case KEY_SCREEN_FLASH:
                if (ProductConfig.isSupportScreenFlash && !ProductConfig.isSPRD) {
                    feature = mScreenFlashManager;
                }
                break;
            default:
                LogUtil.e(TAG, "getFeatureService return null, can't find feature : " + key);
                break;
        }
        return feature;
    }

    /**
     * Resumes every created feature, not only the registered ones.
     */
    public synchronized void resume() {
        LogUtil.d(TAG, "resume: ");
        for (int i = 0; i < mFeatures.size(); i++) {
            IFeature feature = mFeatures.valueAt(i);
            if (feature != null) {
                feature.onResume();
            }
        }
    }

    /**
     * Pauses only the timer, ahead of the full onPause, which will call onPause on the timer a
     * second time.
     */
    public synchronized void onPrePause() {
        if (mTimerManager != null) {
            LogUtil.d(TAG, "onPrePause");
            mTimerManager.onPause();
        }
    }

    public synchronized void onPause() {
        LogUtil.d(TAG, "pause: ");
        for (int i = 0; i < mFeatures.size(); i++) {
            IFeature feature = mFeatures.valueAt(i);
            if (feature != null) {
                feature.onPause();
            }
        }
    }

    /**
     * Releases the LED sessions and then drops the controller; onModeClose and getLedController
     * read mLedController, so they must not be used after this.
     */
    public synchronized void onDestroy() {
        mLedController.releaseAllSession();
        mLedController.onDestroy();
        mLedController = null;
    }

    public void onOrientationChanged(int orientation) {
        for (int i = 0; i < mFeatures.size(); i++) {
            IFeature feature = mFeatures.valueAt(i);
            if (feature != null) {
                feature.onOrientationChanged(orientation);
            }
        }
    }


    public void beforeCameraChange(int currentCameraId, int cameraIdToSwitch) {
        for (int i = 0; i < mFeatures.size(); i++) {
            IFeature feature = mFeatures.valueAt(i);
            if (feature != null) {
                feature.beforeCameraChange(currentCameraId, cameraIdToSwitch);
            }
        }
    }

    public void onCameraIdChange(int id) {
        for (int i = 0; i < mFeatures.size(); i++) {
            IFeature feature = mFeatures.valueAt(i);
            if (feature != null) {
                feature.onCameraIdChange(id);
            }
        }
    }

    public void onUpdateFocusAndFaceUI(boolean hasTap) {
        for (int i = 0; i < mFeatures.size(); i++) {
            IFeature feature = mFeatures.valueAt(i);
            if (feature != null) {
                feature.onUpdateFocusAndFaceUI(hasTap);
            }
        }
    }

    /**
     * Runs in two passes: first it collects every feature whose isSupport(mode) is true, then it
     * sets up each registered one. Setup means adding shutter listeners, calling onModeOpen,
     * enabling the feature and replaying the cached state and rect. Replay happens after
     * onModeOpen and setEnable(true), so a feature already sees the new mode when it gets them.
     */
    public void onModeOpen(int mode) {
        for (int i = 0; i < mFeatures.size(); i++) {
            IFeature feature = mFeatures.valueAt(i);
            if (feature != null && feature.isSupport(mode)) {
                registerFeature(feature);
            }
        }

        for (IFeature feature : mRegisterFeatures) {
            if (feature instanceof IFeature.IShutterListener) {
                this.registerOnShutterButtonListener((IFeature.IShutterListener) feature);
            }

            feature.onModeOpen(mode);
            feature.setEnable(true);
            if (mState != null) {
                feature.onDeviceStateChange(mState);
            }
            if (null != mPreviewRect) {
                feature.updatePreviewRect(mPreviewRect);
            }
        }

        // Only after all features are set up is the requester asked to rebuild the request, so
        // every registered feature gets to configure it.
        onRegisterDone();
    }

    /**
     * Clearing the cached state and rect keeps the next mode from replaying stale values.
     */
    public void onModeClose(int mode) {
        mState = null;
        mPreviewRect = null;
        mLedController.onClose();

        // Each feature is disabled before its onModeClose, and its shutter listener is removed so
        // later shutter events skip it.
        for (IFeature feature : mRegisterFeatures) {
            feature.setEnable(false);
            feature.onModeClose(mode);

            if (feature instanceof IFeature.IShutterListener) {
                this.unregisterOnShutterButtonListener((IFeature.IShutterListener) feature);
            }
        }

        // Walks all created features rather than the registered list, which removes every entry
        // from mRegisterFeatures whatever was registered.
        for (int i = 0; i < mFeatures.size(); i++) {
            IFeature feature = mFeatures.valueAt(i);
            if (feature != null) {
                unregisterFeature(feature);
            }
        }

        mAeAfAwbManager.updateCurrentAfMode(-1);
    }

    /**
     * Stores the module interfaces and hands them to every created feature; onRegisterDone needs
     * mModuleRequester, so this has to run before onModeOpen.
     */
    public void setModuleInterface(IModuleReference moduleReference, IModuleRequester moduleRequester) {
        mModuleReference = moduleReference;
        mModuleRequester = moduleRequester;

        for (int i = 0; i < mFeatures.size(); i++) {
            IFeature feature = mFeatures.valueAt(i);
            if (feature != null) {
                feature.setModuleInteract(mModuleReference, mModuleRequester);
            }
        }
    }

    /**
     * The int key is converted to its decimal string before the factory lookup, so key 3 asks for
     * monitor "3".
     */
    public StatusMonitor getStatusMonitor(int key) {
        return mStatusMonitorFactory.getStatusMonitor(String.valueOf(key));
    }

    public LedController getLedController() {
        return mLedController;
    }

    public StatusMonitor getStatusMonitorSingleton() {
        return mStatusMonitorFactory.getStatusMonitorSingleton();
    }

    /**
     * Null input is logged and ignored. CopyOnWriteArrayList.add always returns true, so the
     * success line is logged for each non-null add.
     */
    private void registerFeature(IFeature feature) {
        if (feature == null) {
            LogUtil.e(TAG, "registerFeature error [why null]");
            return;
        }

        if (mRegisterFeatures.add(feature)) {
            LogUtil.d(TAG, "registerFeature success");
        }
    }

    /**
     * Removes one occurrence of the feature if present; null is logged and ignored.
     */
    private void unregisterFeature(IFeature feature) {
        if (feature == null) {
            LogUtil.e(TAG, "registerFeature error [why null]");
            return;
        }

        if (mRegisterFeatures.contains(feature)) {
            if (mRegisterFeatures.remove(feature)) {
                LogUtil.d(TAG, "unregisterFeature success=" + feature);
            }
        }
    }

    /**
     * Listeners are stored under a key that combines getShutterPriority() with the listener, so
     * the dispatch methods can filter on priority while iterating.
     */
    public void registerOnShutterButtonListener(IFeature.IShutterListener listener) {
        if (listener == null) {
            LogUtil.e(TAG, "registerOnShutterButtonListener error [why null]");
            return;
        }

        mShutterButtonListeners.put(PriorityConcurrentSkipListMap.getPriorityKey(listener.getShutterPriority(), listener), listener);
    }

    /**
     * Finds the listener's key by value before removing, since the caller holds only the listener
     * and not its priority key.
     */
    public void unregisterOnShutterButtonListener(IFeature.IShutterListener listener) {
        if (listener == null) {
            LogUtil.e(TAG, "unregisterOnShutterButtonListener error [why null]");
            return;
        }

        if (mShutterButtonListeners.containsValue(listener)) {
            mShutterButtonListeners.remove(mShutterButtonListeners.findKey(listener));
        }
    }

    /**
     * Does nothing while isEnable is false. Otherwise it walks the listeners in map order and
     * offers the click only to those whose stored priority is greater than mode; the first one
     * that returns true consumes it. For example, with mode 2 and listeners at priorities 1 and 5,
     * only the priority-5 listener is asked.
     */
    public boolean triggerShutterButtonClicked(int mode) {
        if (isEnabled()) {
            for (Map.Entry<String, IFeature.IShutterListener> listener : mShutterButtonListeners.entrySet()) {
                IFeature.IShutterListener _listener = listener.getValue();
                if (PriorityConcurrentSkipListMap.getPriorityByKey(listener.getKey()) > mode && _listener != null && _listener.onShutterButtonClick()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same priority-above-mode filter and first-true stop as the click, but not gated by isEnable.
     */
    public boolean triggerShutterButtonLongPressed(int mode) {
        for (Map.Entry<String, IFeature.IShutterListener> listener : mShutterButtonListeners.entrySet()) {
            IFeature.IShutterListener _listener = listener.getValue();
            if (PriorityConcurrentSkipListMap.getPriorityByKey(listener.getKey()) > mode && _listener != null && _listener.onShutterButtonLongPressed()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The filter runs the other way: every listener whose priority is below mode is notified, and
     * none can stop the loop. With mode 2, a priority-1 listener is told and a priority-5 one is
     * not.
     */
    public void onShutterCanceled(int mode) {
        for (Map.Entry<String, IFeature.IShutterListener> listener : mShutterButtonListeners.entrySet()) {
            IFeature.IShutterListener _listener = listener.getValue();
            if (PriorityConcurrentSkipListMap.getPriorityByKey(listener.getKey()) < mode && _listener != null) {
                _listener.onShutterCanceled();
            }
        }
    }

    /**
     * No priority filter; stops at the first listener that returns true.
     */
    public void onShutterButtonLongPressCanceled() {
        for (Map.Entry<String, IFeature.IShutterListener> listener : mShutterButtonListeners.entrySet()) {
            IFeature.IShutterListener _listener = listener.getValue();
            if (_listener != null && _listener.onShutterButtonLongPressCanceled()) {
                break;
            }
        }
    }

    /**
     * Unfiltered and not gated by isEnable: offers the click to each listener in map order and
     * returns true as soon as one consumes it.
     */
    public boolean onShutterButtonClicked() {
        for (Map.Entry<String, IFeature.IShutterListener> listener : mShutterButtonListeners.entrySet()) {
            IFeature.IShutterListener _listener = listener.getValue();
            if (_listener != null && _listener.onShutterButtonClick()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unfiltered; stops at the first listener that reports the long press as handled.
     */
    public void onShutterButtonLongPressed() {
        for (Map.Entry<String, IFeature.IShutterListener> listener : mShutterButtonListeners.entrySet()) {
            IFeature.IShutterListener _listener = listener.getValue();
            if (_listener != null && _listener.onShutterButtonLongPressed()) {
                break;
            }
        }
    }

    /**
     * Caches the state before passing it on so features registered later in onModeOpen receive it
     * too.
     */
    public synchronized void onDeviceStateChange(IFeature.DeviceState state) {
        mState = state;
        for (IFeature feature : mRegisterFeatures) {
            feature.onDeviceStateChange(state);
        }
    }

    /**
     * Caches the rect for replay to features registered later, then passes it to the current ones.
     */
    public void updatePreviewRect(Rect rect) {
        mPreviewRect = rect;

        for (IFeature feature : mRegisterFeatures) {
            feature.updatePreviewRect(rect);
        }
    }

    public boolean isEnabled() {
        return isEnable;
    }

    public void setEnable(boolean enable) {
        isEnable = enable;
    }

    /*Integration with capture session*/
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            for (IFeature feature : mRegisterFeatures) {
                CameraCaptureSession.CaptureCallback captureCallback = feature.getRepeatingCaptureCallback();
                if (captureCallback != null) {
                    captureCallback.onCaptureStarted(session, request, timestamp, frameNumber);
                }
            }

        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            for (IFeature feature : mRegisterFeatures) {
                CameraCaptureSession.CaptureCallback captureCallback = feature.getRepeatingCaptureCallback();
                if (captureCallback != null) {
                    captureCallback.onCaptureProgressed(session, request, partialResult);
                }
            }
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            for (IFeature feature : mRegisterFeatures) {
                CameraCaptureSession.CaptureCallback captureCallback = feature.getRepeatingCaptureCallback();
                if (captureCallback != null) {
                    captureCallback.onCaptureCompleted(session, request, result);
                }
            }
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            for (IFeature feature : mRegisterFeatures) {
                CameraCaptureSession.CaptureCallback captureCallback = feature.getRepeatingCaptureCallback();
                if (captureCallback != null) {
                    captureCallback.onCaptureFailed(session, request, failure);
                }
            }
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
            for (IFeature feature : mRegisterFeatures) {
                CameraCaptureSession.CaptureCallback captureCallback = feature.getRepeatingCaptureCallback();
                if (captureCallback != null) {
                    captureCallback.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
                }
            }

        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            for (IFeature feature : mRegisterFeatures) {
                CameraCaptureSession.CaptureCallback captureCallback = feature.getRepeatingCaptureCallback();
                if (captureCallback != null) {
                    captureCallback.onCaptureSequenceAborted(session, sequenceId);
                }
            }

        }

        @Override
        public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request, Surface target, long frameNumber) {
            for (IFeature feature : mRegisterFeatures) {
                CameraCaptureSession.CaptureCallback captureCallback = feature.getRepeatingCaptureCallback();
                if (captureCallback != null) {
                    captureCallback.onCaptureBufferLost(session, request, target, frameNumber);
                }
            }
        }
    };

    public CameraCaptureSession.CaptureCallback getRepeatingCaptureCallback() {
        return mCaptureCallback;
    }

    /**
     * Each registered feature writes into the same builder in registration order, so a later
     * feature setting the same key overwrites an earlier one. A null builder is ignored.
     */
    public void configCaptureRequest(CaptureRequest.Builder builder) {
        if (builder == null) {
            return;
        }

        for (IFeature feature : mRegisterFeatures) {
            feature.configCaptureRequest(builder);
        }
    }

    /**
     * Lets a single feature reconfigure the builder, but only while it is registered for the
     * current mode; null arguments or an unregistered feature leave the builder untouched.
     */
    public void configCaptureRequest(IFeature feature, CaptureRequest.Builder builder) {
        if (builder == null || feature == null) {
            return;
        }

        if (!mRegisterFeatures.contains(feature)) {
            return;
        }

        feature.configCaptureRequest(builder);
    }

    /**
     * This and the touch handlers below forward to AE/AF/AWB only while that manager is enabled,
     * which onModeOpen and onModeClose switch through setEnable.
     */
    @Override
    public void onEvChange(int value, int x, int y) {
        if (mAeAfAwbManager.isEnable()) {
            mAeAfAwbManager.onEvChange(value, x, y);
        }
    }

    @Override
    public void onEvChangeStart() {
        if (mAeAfAwbManager.isEnable()) {
            mAeAfAwbManager.onEvChangeStart();
        }
    }

    @Override
    public void onEvChangeEnd() {
        if (mAeAfAwbManager.isEnable()) {
            mAeAfAwbManager.onEvChangeEnd();
        }
    }

    @Override
    public void onExposureViewClear() {
        if (mAeAfAwbManager.isEnable()) {
            mAeAfAwbManager.onExposureViewClear();
        }
    }

    /**
     * Taps are ignored entirely while the self-timer countdown is running.
     */
    @Override
    public void onSingleTapUp(int x, int y) {
        if (mTimerManager.isSelfTimerCounting()) {
            return;
        }
        if (mAeAfAwbManager.isEnable()) {
            mAeAfAwbManager.onSingleTapUp(x, y);
        }
    }

    @Override
    public void onLongPressed(int x, int y) {
        if (mAeAfAwbManager.isEnable()) {
            mAeAfAwbManager.onLongPressed(x, y);
        }
    }

    @Override
    public void onDragMove(int x, int y, int distance) {
        if (mAeAfAwbManager.isEnable()) {
            mAeAfAwbManager.onDragMove(x, y, distance);
        }
    }

    @Override
    public void onDragEnd(int x, int y, int distance) {
        if (mAeAfAwbManager.isEnable()) {
            mAeAfAwbManager.onDragEnd(x, y, distance);
        }
    }

    /**
     * Both arguments are null here; this is called once at the end of onModeOpen.
     */
    private void onRegisterDone() {
        LogUtil.d(TAG, "[onRegisterDone]");
        mModuleRequester.configCaptureRequestViaFeatures(null, null);
    }

    /**
     * True only when a timer manager exists and reports its self-timer as triggered.
     */
    private boolean isTimeShutter() {
        if (mTimerManager != null && mTimerManager.isSelfTimerTriggered()) {
            LogUtil.d(TAG, "isTimeShutter true");
            return true;
        }

        return false;
    }

    /**
     * This and the similar wrappers below do nothing when AE/AF/AWB is not registered for the
     * current mode.
     */
    public void onTimerStart() {
        if (mRegisterFeatures.contains(mAeAfAwbManager)) {
            mAeAfAwbManager.onTimerStart();
        }
    }

    public void onTimerStop() {
        if (mRegisterFeatures.contains(mAeAfAwbManager)) {
            mAeAfAwbManager.onTimerStop();
        }
    }

    public void onMotionActionStart() {
        if (mRegisterFeatures.contains(mAeAfAwbManager)) {
            mAeAfAwbManager.onMotionActionStart();
        }
    }

    public void onMotionActionEnd() {
        if (mRegisterFeatures.contains(mAeAfAwbManager)) {
            mAeAfAwbManager.onMotionActionEnd();
        }
    }

    /**
     * Unlike the lock methods below, this checks only that the manager exists, not that it is
     * registered, so it reaches AE/AF/AWB even outside a supporting mode.
     */
    @Override
    public void lock3A(boolean lock) {
        if (mAeAfAwbManager != null) {
            mAeAfAwbManager.lock3A(lock);
        }
    }

    @Override
    public void lockAf(boolean af) {
        if (mRegisterFeatures.contains(mAeAfAwbManager)) {
            mAeAfAwbManager.setAfLock(af);
        }
    }

    @Override
    public void lockAe(boolean ae) {
        if (mRegisterFeatures.contains(mAeAfAwbManager)) {
            mAeAfAwbManager.setAeLock(ae);
        }
    }

    public void onBurstStop() {
        if (mRegisterFeatures.contains(mAeAfAwbManager)) {
            mAeAfAwbManager.onBurstStop();
        }
    }

    public void onBurstStart() {
        if (mRegisterFeatures.contains(mAeAfAwbManager)) {
            mAeAfAwbManager.onBurstStart();
        }
    }

    public void onCameraError() {
        if (mRegisterFeatures.contains(mAeAfAwbManager)) {
            mAeAfAwbManager.onCameraError();
        }
    }

    /**
     * True when no features are registered or when each registered feature reports idle; the first
     * busy feature returns false.
     */
    public boolean isIdle() {
        for (IFeature feature : mRegisterFeatures) {
            if (!feature.isIdle()) {
                return false;
            }
        }
        return true;
    }

    public boolean isActiveFocusing() {
        if (mRegisterFeatures.contains(mAeAfAwbManager)) {
            return mAeAfAwbManager.isActiveFocusing();
        }
        return false;
    }

    @Override
    public void setZoomRatio(float zoom) {
        if (mRegisterFeatures.contains(mZoomManager)) {
            mZoomManager.setZoomRatio(zoom);
        }
    }

    public void resetZoomRatio() {
        if (mRegisterFeatures.contains(mZoomManager)) {
            mZoomManager.resetZoomRatio();
        }
    }

    public void restTouchFocus() {
        if (mRegisterFeatures.contains(mAeAfAwbManager)) {
            mAeAfAwbManager.resetTouchFocus(true);
        }
    }

    /**
     * Falls back to 1.0 when zoom is not registered for the current mode.
     */
    public float getZoomRatio() {
        if (mRegisterFeatures.contains(mZoomManager)) {
            return mZoomManager.getCurrentZoomRatio();
        }
        return 1.0f;
    }

    /**
     * Not checked against registration; uses the zoom manager directly.
     */
    public Rect convertZoomRationToCropRegion(Rect rect, float ratio) {
        return mZoomManager.convertZoomRationToCropRegion(rect, ratio);
    }

    /**
     * This and the getters below return a fixed fallback (-1, null, 0, 0f) when AE/AF/AWB is not
     * registered.
     */
    public float getAECLuxIndex() {
        if (mRegisterFeatures.contains(mAeAfAwbManager)) {
            return mAeAfAwbManager.getAECLuxIndex();
        }
        return -1;
    }

    public float[] getAECSensitivity() {
        if (mRegisterFeatures.contains(mAeAfAwbManager)) {
            return mAeAfAwbManager.getAECSensitivity();
        }
        return null;
    }

    public int getEvValue() {
        if (mRegisterFeatures.contains(mAeAfAwbManager)) {
            return mAeAfAwbManager.getCurrentExposureValue();
        }
        return 0;
    }

    public float getLightSensorLuxValue() {
        if (mRegisterFeatures.contains(mAeAfAwbManager)) {
            return mAeAfAwbManager.getLightSensorLuxValue();
        }
        return 0f;
    }
}

package com.taltato.cameracore.context.module;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.ProxySession;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import androidx.fragment.app.FragmentActivity;

import com.taltato.cameracore.context.AbstractProxyInterface;
import com.taltato.cameracore.context.module.feature.FeatureManager;
import com.taltato.cameracore.context.module.feature.IFeature;
import com.taltato.cameracore.context.module.feature.screenflash.ScreenFlashManager;
import com.taltato.cameracore.context.module.feature.timer.TimerManager;
import com.taltato.cameracore.context.module.interact.IModuleCallback;
import com.taltato.cameracore.context.module.interact.ModuleInputInterface;
import com.taltato.cameracore.context.module.interact.ModuleInterStatusInterface;
import com.taltato.cameracore.context.module.submode.IPanoramaMode;
import com.taltato.cameracore.context.module.submode.IVideoMode;
import com.taltato.cameracore.context.module.submode.SubModeFactory;
import com.taltato.cameracore.context.module.submode.SubModeInterface;
import com.taltato.cameracore.context.module.submode.util.ViewAngleUtil;
import com.taltato.cameracore.context.storage.StorageManagerInterface;
import com.taltato.common.ModeChangeMessage;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.application.FocusRecordApplication;
import com.taltato.common.executor.CommandExecutor;
import com.taltato.common.executor.ParamsCommand;
import com.taltato.common.executor.SynchronizedHandler;
import com.taltato.common.motion.MotionUtil;
import com.taltato.common.preference.CameraPreference;
import com.taltato.common.preference.SettingKeys;
import com.taltato.common.setting.CameraModeTag;
import com.taltato.common.setting.FeatureCheckManager;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.SettingContext;
import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.setting.SettingContextOutStatusAdapter;
import com.taltato.common.setting.Utils;
import com.taltato.common.sound.SoundClips;
import com.taltato.common.storage.StoragePacket;
import com.taltato.common.utils.CameraPerformanceTestFile;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantLock;

public class ModuleContext implements Module2Interface {

    private static final String TAG = "ModuleContext";

    /**
     * When Log.isLoggable reports DEBUG for this tag, session creation and first-frame arrival
     * also run FeatureCheckManager.FeatureDependCheck against the current settings, device and
     * session.
     */
    public static final String DEBUG_TAG = "DEBUG_ModuleContext";

    private final FragmentActivity mActivity;
    private Context mAppContext;
    /**
     * Module thread: mModuleHandler is a ModuleHandler on its looper, and mModuleExecutor queues
     * commands onto that handler, so commands submitted without a delay run one after another in
     * submit order on this single thread.
     */
    private HandlerThread mModuleThread;
    private Handler mModuleHandler;
    /**
     * Shared by ModuleHandler, the preview SynchronizedHandler and onResume/onPause, which hold it
     * while flipping mModulePaused.
     */
    private final ReentrantLock mModuleLock = new ReentrantLock();
    private CommandExecutor mModuleExecutor;

    /**
     * Second worker thread. Its handler backs the executor given to CameraContext and ModeContext,
     * releases SoundClips in destroy and serves postEventToContextWorkThread.
     */
    private HandlerThread mContextWorkThread;
    private Handler mContextWorkHandler;

    /**
     * Set by ModeCallback.onCreated and set to null by ModeCallback.onClosed, possibly on another
     * thread, so most readers copy it into a local before the null check and use only the local
     * afterwards.
     */
    private volatile SubModeInterface mSubMode;
    private ModuleCondition mModuleCondition;
    private CameraContext mCameraContext;
    /**
     * Set in onCameraDeviceOpened and cleared by releaseCameraDeviceReference; closeCameraAsync
     * and the camera-switch command do nothing while it is null.
     */
    private CameraDevice mCameraDevice;
    private CameraContext.Callback mCameraContextCallback = new CameraCallback();
    private CameraContext.ModuleDependency mCameraDependency = new CameraDependency();
    private ModeContext mModeContext;
    private ModeContext.ModuleDependency mModeDependency = new ModeDependency();
    private PreviewCaptureCallback mPreviewCaptureCallback = new PreviewCaptureCallback();
    /**
     * Optional per-mode preview callback set through ModuleRequester. PreviewCaptureCallback
     * forwards to it after the feature callback, and it is cleared on pause and whenever device
     * references are dropped.
     */
    private volatile CameraCaptureSession.CaptureCallback mModeCaptureCallback;
    private ModeContext.ModeContextCallback mModeContextCallback = new ModeCallback();

    private IModuleCallback mModuleOutputInterface;

    // Status
    private boolean mHasFocus;
    /**
     * True from onPause until the next onResume. Queued commands and callbacks read it when they
     * run and discard their work while it is set, which keeps stale work from touching a closing
     * camera.
     */
    private volatile boolean mModulePaused;

    // Executor State
    private volatile boolean mModuleCreateExecuted;
    /**
     * Kinds of reconfiguration in progress. Any value other than IDLE makes
     * ModuleRequester.updatePreview and set skip their preview refresh, and the value chooses
     * which blur animation updateChangedTypeRefAnimateBlur starts.
     */
    private static final int MODULE_CHANGED_IDLE = 0;
    private static final int MODULE_CHANGED_MODE = 1;
    private static final int MODULE_CHANGED_CAMERA_ID_ROTATE_BLUR = 2;
    private static final int MODULE_CHANGED_CAMERA_ID_BLUR = 3;
    private static final int MODULE_CHANGED_CAPTURE_SIZE = 4;
    /**
     * Returns to IDLE when createCameraSessionAsync runs, when a mode opens on a camera that is
     * already previewing, or when the first preview frame arrives.
     */
    private volatile int mModuleChangedType = MODULE_CHANGED_IDLE;

    // Module Relative
    private ModuleReference mModuleReference;
    private ModuleRequester mModuleRequester;
    private ModuleInputInterface mModuleInputInterface;
    private ModuleInterStatusInterface mModuleInterStatusInterface;
    private ImageReaderManager mImageReaderManager;
    private ImageWriterManager mImageWriterManager;

    private SettingContextListener mSettingContextListener = new SettingContextListener();
    private StorageManagerInterface mStorageProxy; // storage: save picture
    private SettingContextOutInterface mSettingProxy; // setting proxy: get value from SCF
    /**
     * Null means not yet known. isCameraSessionConditionReady reads it from settings on demand and
     * refuses to create a session while it stays null; the size, quality and mode-change listeners
     * overwrite it, and onPause clears it for a secure camera.
     */
    private Size mCaptureSize;
    private Size mPreviewSize;
    /**
     * Needed only for video modes: isCameraSessionConditionReady fetches it when missing and will
     * not create a session in a video mode without it.
     */
    private CamcorderProfile mCamcorderProfile;

    private final FeatureListenerImpl mFeatureListener = new FeatureListenerImpl();
    private int mOrientation; // from device
    /**
     * Registered as the shutter listener in the constructor; its repeating capture callback is
     * fetched once and called for every preview result.
     */
    private FeatureManager mFeatureManager;
    private CameraCaptureSession.CaptureCallback mFeatureCaptureCallback;
    /**
     * Set by ModuleRequester.setAsdCaptureCallback; only onCaptureCompleted is forwarded to it,
     * after the feature and mode callbacks.
     */
    private volatile CameraCaptureSession.CaptureCallback mAsdCaptureCallback;

    // Stream
    private volatile SurfaceTexture mSurfaceTexture;
    /**
     * Built fresh by the sub mode for each session. A builder installed by a mode in
     * mModePreviewRequestBuilder takes precedence in getCurrentRequestBuilder and is cleared each
     * time a new session is created.
     */
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private volatile CaptureRequest.Builder mModePreviewRequestBuilder;
    private CameraCaptureSession mCaptureSession;
    /**
     * Time of the last setRepeating call, used to log how long the first preview frame took to
     * arrive.
     */
    private long mPreviewStart;
    /**
     * False until the first size or quality notification. That first notification only creates a
     * session; later ones go through updateChangedTypeRefAnimateBlur so that the change shows a
     * blur.
     */
    private boolean mCaptureSizeInitialized;

    // Preview Process
    private HandlerThread mPreviewProcessThread;
    private SynchronizedHandler mPreviewProcessHandler;
    /**
     * Reset by each successful setRepeating and counted up by onCaptureFailed; after more than 30
     * failures the camera state is pushed to already-preview anyway.
     */
    private int mPreviewFailureCount = 0;
    /**
     * Set when session parameters are built. While it is true, setRepeating refuses to start
     * preview, until configPreview has attached the preview surface in
     * onCameraCaptureSessionConfigured or onSurfaceTextureCreated.
     */
    private volatile boolean mReconfigTexturePreviewFlag = false;
    /**
     * Allows one retry: the first configure failure schedules a new session three seconds later,
     * and a second failure in a row closes the camera instead. Cleared on success and on pause.
     */
    private volatile boolean mModuleSessionConfiguredFailed;
    /**
     * Set when session creation had to wait for a preview surface, so that onSurfaceTextureCreated
     * knows to try creating the session again.
     */
    private volatile boolean mCreateSessionDelayed = false;

    // ModelSwitch
    private volatile boolean mPendingShutterButton;
    /**
     * Set when a video mode switches to a non-video mode, and consumed by the next
     * updatePreviewCaptureRequestAsync when ProductConfig.isQCOM is set.
     */
    private boolean mIsVideoToPhoto = false;

    private List<CameraCaptureSession.CaptureCallback> mUseCaseCallbacks = new CopyOnWriteArrayList<>();
    /**
     * A closed mode whose onCameraSyncRelease is deferred until the camera has aborted its
     * captures or closed.
     */
    private SubModeInterface mCameraSyncReleaseSubMode;
    private final ConditionVariable mCloseModeCondition = new ConditionVariable();
    /**
     * Request keys that the camera lists as session keys, with their values, copied from the
     * preview builder when session parameters are built; addSessionTags writes them onto other
     * builders. Cleared on pause.
     */
    protected Map<CaptureRequest.Key, Object> mSessionTagList = new HashMap();
    /**
     * Records that a session must be created once a mode is ready. Set when the session checks
     * found no mode, on certain mode transitions, on stream configuration changes and when a size
     * change arrives during another change; cleared when a session is queued and on pause.
     * ModeCallback.onCreated reads it.
     */
    private volatile boolean mNeedCreateSession = false;

    /**
     * Starts the module thread and the context work thread and builds CameraContext and
     * ModeContext on the work-thread executor, with mModuleHandler for their replies.
     * bindIndependentInterface and bindInputAndOutputProxy must be called before create or
     * onResume, because both read mSettingProxy and mModuleOutputInterface.
     */
    public ModuleContext(
            FragmentActivity activity,
            CameraManager manager,
            SubModeFactory subModeFactory) {
        LogUtil.w(TAG, "ModuleContext struct");
        mActivity = activity;
        mAppContext = activity.getApplicationContext();
        if (ProductConfig.isSupportMotionPhoto) {
            MotionUtil.init(mAppContext);
        }

        // Initial focus state for checkIfLastFocused, which decides whether a camera error leads
        // to reopening the camera.
        mHasFocus = activity.hasWindowFocus();
        mModuleThread = new HandlerThread("module-context-thread");
        mModuleThread.start();
        mModuleHandler = new ModuleHandler(mModuleThread.getLooper(), mModuleLock);
        mModuleExecutor = new CommandExecutor(mModuleHandler);

        mContextWorkThread = new HandlerThread("context-work-thread");
        mContextWorkThread.start();
        mContextWorkHandler = new Handler(mContextWorkThread.getLooper());
        CommandExecutor executor = new CommandExecutor(mContextWorkHandler);

        mCameraContext = new CameraContext(manager, executor, mModuleHandler, mCameraContextCallback, mCameraDependency);
        mModeContext = new ModeContext(subModeFactory, executor, mModuleHandler, mModeContextCallback, mModeDependency);

        mModuleCondition = new ModuleCondition();
        mModuleReference = new ModuleReference();
        mModuleRequester = new ModuleRequester();
        mModuleInputInterface = new ModuleInputImpl();
        mModuleInterStatusInterface = new ModuleInterStatusImpl();
        mImageReaderManager = new ImageReaderManager();
        mImageWriterManager = new ImageWriterManager();

        mFeatureManager = new FeatureManager(mAppContext);
        mFeatureManager.registerOnShutterButtonListener(mFeatureListener);
        // Fetched once here; PreviewCaptureCallback calls this object directly and never checks it
        // for null.
        mFeatureCaptureCallback = mFeatureManager.getRepeatingCaptureCallback();
    }

    /**
     * Stores the UI callback and hands the input and status implementations to the proxy, which
     * routes UI calls into this class.
     */
    public void bindInputAndOutputProxy(IModuleCallback iModuleCallback, AbstractProxyInterface proxyInterface) {

        mModuleOutputInterface = iModuleCallback;

        proxyInterface.tryToBindRemote(mModuleInputInterface, mModuleInterStatusInterface);

    }

    /**
     * Builds a request from the builder and keeps each key set in it that
     * Utils.getAvailableSessionKeys finds among the camera's session keys by name, together with
     * its value; other keys are skipped with a verbose log. A null builder leaves the map
     * unchanged, and an exception stops the scan and leaves the map partly filled.
     */
    public void cacheSessionTags(CaptureRequest.Builder builder) {

        if (builder == null) {
            return;
        }

        // Clearing first means the map holds only the keys of the latest builder, never leftovers
        // from an earlier session.
        mSessionTagList.clear();
        try {
            CaptureRequest captureRequest = builder.build();
            for (Iterator<CaptureRequest.Key<?>> it = captureRequest.getKeys().iterator(); it
                    .hasNext();) {
                CaptureRequest.Key<?> key = it.next();

                CameraCharacteristics cameraCharacteristics = mModuleReference.getSettingProxy().getCameraCharacteristics();

                Object v = mSessionTagList.get(key);
                CaptureRequest.Key<?> requestKey = Utils.getAvailableSessionKeys(cameraCharacteristics, key.getName());

                if (requestKey != null) {
                    LogUtil.d(TAG, "cacheSessionTags key: " + requestKey.getName() + ", value: " + v);
                    mSessionTagList.put(key, captureRequest.get(key));
                } else {
                    if (LogUtil.isLoggable(2)) {
                        LogUtil.v(TAG, "cacheSessionTags failed, not session key: " + key.getName() + ", value: " + v);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every cached session key and value onto the builder, so a request built for another
     * purpose carries the same session parameters as the request the session was created with. The
     * builder must not be null whenever the map has entries.
     */
    public void addSessionTags(CaptureRequest.Builder builder) {

        for (Iterator<CaptureRequest.Key> it = mSessionTagList.keySet().iterator(); it.hasNext();) {
            CaptureRequest.Key key = it.next();
            Object v = mSessionTagList.get(key);

            LogUtil.i(TAG, "addSessionTags key: " + key.getName() + ", value: " + v);

            builder.set(key, v);
        }
    }

    /**
     * The settings interface must in fact be a SettingContext, because the cast is unchecked.
     * Registering mSettingContextListener is what makes size, mode, camera id and preference
     * changes reach this class.
     */
    public void bindIndependentInterface(
            StorageManagerInterface storageManagerInterface,
            SettingContextOutInterface settingContextOutInterface) {

        mStorageProxy = storageManagerInterface;
        mSettingProxy = settingContextOutInterface;

        SettingContext settingContext = ((SettingContext)settingContextOutInterface);
        settingContext.binderSettingContextOutStatusListenerForModule(mSettingContextListener);

        mFeatureManager.setModuleInterface(mModuleReference, mModuleRequester);
    }

    /**
     * Queues the camera open and the mode creation side by side. Whichever finishes second starts
     * the session: onCameraDeviceOpened tries at once, and if no mode exists yet the check sets
     * mNeedCreateSession so ModeCallback.onCreated tries again.
     */
    @Override
    public void create() {

        // Start flow
        int modeId = mSettingProxy.getCurrentSubMode();
        int cameraId = mSettingProxy.getCameraId();

        LogUtil.i(TAG, "create, mode id = " + modeId + ", camera id = " + cameraId);

        openCameraAsync(cameraId);
        createModeAsync(modeId, mModuleReference, mModuleRequester);

        mModuleCreateExecuted = true;
    }

    /**
     * Clears the paused flag first, so that commands queued from here on run. If create() did not
     * just run, the camera and mode resume from whatever state they reached before the pause. The
     * UI is then asked for a surface texture if it needs one, and features resume.
     */
    @Override
    public void onResume() {

        LogUtil.i(TAG, "onResume" + ", camera state = " + mCameraContext.getState() + ", mode state = " + mModeContext.getState() +
                ", create = " + mModuleCreateExecuted + ", >>>>>>>>>>>>>>>>>>>>>>>");

        // The flag is flipped while holding the lock that ModuleHandler and the preview handler
        // were built with.
        mModuleLock.lock();

        try {
            mModulePaused = false;
        } finally {
            mModuleLock.unlock();
        }

        if (!mModuleCreateExecuted) {

            int modeId = mSettingProxy.getCurrentSubMode();
            int cameraId = mSettingProxy.getCameraId();

            LogUtil.i(TAG, "resume, mode id = " + modeId + ", camera id = " + cameraId);

            resumeCameraAsync(cameraId);
            resumeModeAsync(modeId);
        }
        mModuleCreateExecuted = false;

        // If need to acquire SurfaceTexture, acquire it here.
        if (mModuleOutputInterface.isNeedAcquireSurfaceTexture()) {
            LogUtil.i(TAG, "resume, need to acquire surface texture, acquire it here.");
            mModuleOutputInterface.acquireSurfaceTexture();
        }

        mFeatureManager.resume();

        LogUtil.i(TAG, "onResume, end ");
    }

    @Override
    public boolean isPause() {
        return false;
    }

    /**
     * Forwards to the mode and the feature manager; resetPrePause undoes only the mode's part.
     */
    @Override
    public void onPrePause() {
        if (mSubMode != null) {
            mSubMode.onPrePause();
            LogUtil.d(TAG, TAG + " onPrePause ");
        } else {
            LogUtil.w(TAG, "prePause, mSubMode is null...");
        }
        if (mFeatureManager != null) {
            mFeatureManager.onPrePause();
        }
    }

    @Override
    public void resetPrePause() {
        if (mSubMode != null) {
            mSubMode.resetPrePause();
            LogUtil.d(TAG, TAG + " resetPrePause ");
        } else {
            LogUtil.w(TAG, "resetPrePause, mSubMode is null...");
        }
    }

    /**
     * Order matters. Marking paused makes queued commands give up; then the method waits up to 4.5
     * s for captures and up to 60 s for running camera or mode tasks, pauses features and mode,
     * silences the preview handler, queues mode close and then camera close, and resets session
     * state. Closing the image readers and writers is queued behind the close commands.
     */
    @Override
    public void onPause() {

        LogUtil.i(TAG, "onPause" + ", camera state = " + mCameraContext.getState() + ", mode state = " + mModeContext.getState()
                + ", <<<<<<<<<<<<<<<<<<");

        mModuleLock.lock();

        try {
            mModulePaused = true;
        } finally {
            mModuleLock.unlock();
        }

        // Wait all capture consume done
        mModuleCondition.waitToCameraAndModeCaptureDone();

        // Wait all task done
        mModuleCondition.waitToCameraAndModeCurrentTaskDone();

        mFeatureManager.onPause();

        if (mSubMode != null) {
            mSubMode.onPause();
        } else {
            LogUtil.w(TAG, "pause, mSubMode is null...");
        }

        // Queued preview callbacks are dropped and dispatch is blocked so that no preview result
        // is processed while the camera closes; the block is lifted at the end of onPause.
        if (mPreviewProcessHandler != null) {
            mPreviewProcessHandler.removeCallbacksAndMessages(null);
            mPreviewProcessHandler.interceptDispatchMessage(true);
        }

        // Closed before the close commands are queued, so that waitToCameraAndModeCloseDone blocks
        // until updateConditions opens it again once both contexts report already-closed.
        mModuleCondition.closeExitCondition();

        // Both go through the module executor, so the mode is closed before the camera.
        closeModeAsync();
        closeCameraAsync();

        // Cleared so that a stale request cannot create a session when a mode is created after
        // resume, and so that the texture and session tags are taken fresh next time.
        mNeedCreateSession = false;
        mSurfaceTexture = null;
        mSessionTagList.clear();

        //Clear captureSize who be used for createPreviewSession when change camera.
        if (mSettingProxy.isSecureCamera()) {
            mCaptureSize = null;
            mPreviewSize = null;
        }

        // Without async camera close, wait camera and mode close done
        if (!ProductConfig.isSupportAsyncCameraClose) {
            mModuleCondition.waitToCameraAndModeCloseDone();
        }

        // Pending module messages are discarded only on the synchronous path, after the wait
        // above; on the async close path the queued close commands must still run.
        if (!ProductConfig.isSupportAsyncCameraClose) {
            mModuleHandler.removeCallbacksAndMessages(null);
        }

        // Queued after the close commands, so readers and writers are released on the module
        // thread once the camera has been told to close.
        closeImageReader();
        closeImageWriter();

        // A new start gets its one configure retry back.
        mModuleSessionConfiguredFailed = false;

        if (mPreviewProcessHandler != null) {
            mPreviewProcessHandler.interceptDispatchMessage(false);
        }

        // The mode's builder and callback belong to the closed mode; the next mode installs its
        // own.
        mModeCaptureCallback = null;
        mModePreviewRequestBuilder = null;

        LogUtil.i(TAG, "pause, end ");
    }

    /**
     * The preview thread stops at once. SoundClips release is posted before quitSafely on the
     * context work thread, so it still runs there. The contexts and features are released, and the
     * module thread is quit safely last, so commands already due on it still run.
     */
    @Override
    public void destroy() {

        LogUtil.i(TAG, "destroy+++");

        if(mPreviewProcessThread != null) {
            mPreviewProcessThread.quit();
        }
        mContextWorkHandler.post(() -> {
            SoundClips.release();
        });
        mContextWorkThread.quitSafely();
        mCameraContext.release();
        mModeContext.release();
        mFeatureManager.onDestroy();

        LogUtil.i(TAG, "destroy---: ");

        mModuleThread.quitSafely();
    }

    /**
     * Drops the device, session, builders and mode callback after a close, disconnect or error. A
     * null mCaptureSession then makes PreviewCaptureCallback stop forwarding and makes preview
     * updates return early.
     */
    private void releaseCameraDeviceReference() {
        mCameraDevice = null;
        mCaptureSession = null;
        mPreviewRequestBuilder = null;
        mModePreviewRequestBuilder = null;
        mModeCaptureCallback = null;
    }

    /**
     * Queued rather than run directly, so it runs after the commands already on the module thread,
     * in particular the camera close queued by onPause.
     */
    private void closeImageReader() {

        mModuleExecutor.submit(new ParamsCommand() {
            @Override
            public void execute(Object... params) {

                LogUtil.i(TAG, "close close ImageReader for pause ");

                mImageReaderManager.release();
            }
        });

    }

    /**
     * Queued for the same reason as closeImageReader, just behind it.
     */
    private void closeImageWriter() {

        mModuleExecutor.submit(new ParamsCommand() {
            @Override
            public void execute(Object... params) {

                LogUtil.i(TAG, "close close ImageWriter for pause ");

                mImageWriterManager.release();
            }
        });

    }

    /**
     * Without a mode the back press is not consumed.
     */
    @Override
    public boolean onBackPressed() {

        if (mSubMode == null) {
            return false;
        } else {
            return mSubMode.onBackPressed();
        }
    }

    /**
     * Picks how to bring the mode back from the state ModeContext stopped in: idle, closing or
     * closed creates a new mode; creating or created only opens it; opening or opened only calls
     * onCreate on the existing mode again. Each branch first drops ModeContext's pending commands
     * so that work queued before the pause does not run.
     */
    private void resumeModeAsync(int modeId) {

        switch (mModeContext.getStateValue()) {

            case ModeContext.MODE_STATE_IDLE:
            case ModeContext.MODE_STATE_TO_CLOSE:
            case ModeContext.MODE_STATE_ALREADY_CLOSE: {

                mModeContext.removeAllModeHandlerCommands();

                createModeAsync(modeId, mModuleReference, mModuleRequester);

                break;
            }

            case ModeContext.MODE_STATE_TO_CREATE:
            case ModeContext.MODE_STATE_ALREADY_CREATE: {

                mModeContext.removeAllModeHandlerCommands();

                openModeAsync();

                break;
            }

            case ModeContext.MODE_STATE_TO_OPEN:
            case ModeContext.MODE_STATE_ALREADY_OPEN: {

                mModeContext.removeAllModeHandlerCommands();

                if (mSubMode != null) {
                    mSubMode.onCreate();
                }

                break;
            }
        }
    }


    /**
     * The mode id rides along as a command parameter and is read back when the command runs. A
     * command that runs after a pause returns without creating anything. The second createMode
     * argument is true here, the same value that mode switches pass as isStreamConfigChange when
     * the stream configuration changes.
     */
    private void createModeAsync(int modeId, ModuleReference moduleReference, ModuleRequester moduleRequester) {

        LogUtil.i(TAG, "create mode async, mode id = " + modeId);

        mModuleExecutor.submit(new ParamsCommand(modeId) {

            @Override
            public void execute(Object... params) {

                if (mModulePaused) {

                    LogUtil.i(TAG, "create mode execute, paused = " + mModulePaused);

                    return;
                }

                LogUtil.i(TAG, "create mode execute, ");

                int modeId = (Integer)params[0];

                mModeContext.createMode(modeId, true, moduleReference, moduleRequester);
            }
        });

        LogUtil.i(TAG, "create mode async, end ");
    }

    /**
     * Called from ModeCallback.onCreated and resumeModeAsync; the result arrives in
     * ModeCallback.onOpened.
     */
    private void openModeAsync() {

        LogUtil.i(TAG, "open mode async, ");

        mModuleExecutor.submit(new ParamsCommand() {

            @Override
            public void execute(Object... params) {

                if (mModulePaused) {

                    LogUtil.i(TAG, "open mode execute, paused = " + mModulePaused);

                    return;
                }

                LogUtil.i(TAG, "open mode execute, sub mode = " + mSubMode);

                mModeContext.openMode();
            }
        });
    }

    /**
     * Takes the mode at call time and queues nothing if there is none. No paused check, because
     * onPause relies on this to close the mode. When it runs, an already-closed mode is left
     * alone; otherwise pending ModeContext commands are dropped before closing.
     */
    private void closeModeAsync() {

        SubModeInterface subMode = mSubMode;

        LogUtil.i(TAG, "close mode async, mode = " + subMode);

        if (subMode == null) {

            return;
        }

        mModuleExecutor.submit(new ParamsCommand() {

            @Override
            public void execute(Object... params) {

                if (mModeContext.isCurrentStateAlreadyClose()) {

                    LogUtil.i(TAG, "close mode execute, mode state = " + mModeContext.getState());

                    return;
                }

                // Remove all settings that may be added from mode.
                mModeContext.removeAllModeHandlerCommands();

                // close mode only
                LogUtil.i(TAG, "close mode execute, sub mode = " + subMode);

                mModeContext.closeMode();
            }
        });
    }

    /**
     * Builds two nested commands. The outer one, run on the module thread, closes the current mode
     * and hands the inner one to ModeContext through putOpenNewModeCommand for use after the
     * close; if the mode is already closed it submits the inner one directly. The inner one does
     * not create the mode itself but queues one more module command that does, so createMode
     * always runs as a module-thread command behind whatever is already queued.
     */
    private ParamsCommand getCloseModeThanOpenNew(CameraModeTag nextModeTag, boolean isStreamConfigChange) {

        LogUtil.i(TAG, "get close mode than open new command, mode tag = " + nextModeTag + ", restart = " + isStreamConfigChange);

        int newModeId = nextModeTag.getSubMode();

        ParamsCommand createNewModeCommand = new ParamsCommand(newModeId, isStreamConfigChange) {

            @Override
            public void execute(Object... p) {

                mModuleExecutor.submit(new ParamsCommand(newModeId, isStreamConfigChange) {

                    @Override
                    public void execute(Object... p) {

                        if (mModulePaused) {

                            LogUtil.i(TAG, "create new mode execute, paused = " + mModulePaused);

                            return;
                        }

                        int modeId = (Integer)p[0];
                        boolean isStreamConfigChange = (Boolean)p[1];
                        if (CameraModeTag.isPanoramaMode(modeId)) {
                            LogUtil.i(TAG, "open camera api1 and get view angle");
                            //start camera api1 and get view angle,then close camera api1.
                            ViewAngleUtil.init(mAppContext);
                            LogUtil.i(TAG, "open camera api1 end");
                        }
                        LogUtil.i(TAG, "create new mode execute, modeId = " + modeId + ", restart = " + isStreamConfigChange);

                        mModeContext.createMode(modeId, isStreamConfigChange, mModuleReference, mModuleRequester);
                    }
                });
            }
        };

        return new ParamsCommand(newModeId, createNewModeCommand) {

            @Override
            public void execute(Object... params) {

                if (mModulePaused) {

                    LogUtil.w(TAG, "close mode than open new execute, paused = " + mModulePaused);

                    return;
                }

                if (mModeContext.isCurrentStateAlreadyClose()) {

                    LogUtil.i(TAG, "close mode than open new execute, mode state = " + mModeContext.getState());

                    ParamsCommand newModeCommand = (ParamsCommand)params[1];

                    mModuleExecutor.submit(newModeCommand);

                    return;
                }

                int newModeId = (Integer)params[0];
                SubModeInterface subMode = mSubMode;
                // Without a mode the old id is -1, which none of the checks below match.
                int oldModeId = subMode == null ? -1 : subMode.getModeId();

                LogUtil.i(TAG, "close mode than open new execute, " + oldModeId + " -> " + newModeId);

                // Mode 11 as the new mode, leaving mode 11 for a video mode, the HDR preference
                // read as "on" when isSPRD is set, or entering or leaving mode 4 when isSPRD is
                // set: each sets mNeedCreateSession so that onCreated for the new mode creates a
                // fresh session. Example: old 11 to a video mode gives oldIsSlowAndNewIsVideo
                // true.
                boolean newIsSlowInFront = newModeId == 11;
                boolean oldIsSlowAndNewIsVideo = oldModeId == 11 && CameraModeTag.isVideoMode(newModeId);
                boolean sprdHdrOn = ProductConfig.isSPRD && "on".equals(mSettingProxy.getCameraPreference("pref_hdr_d_key").getDataDepotValue());
                boolean nightShotChange = ProductConfig.isSPRD && (newModeId == 4 || oldModeId == 4);

                LogUtil.i(TAG, "close mode than open new execute, newSlowMotion = " + newIsSlowInFront
                    + ", oldSlowMotionNewVideo = " + oldIsSlowAndNewIsVideo + ", sprdHdrOn = " + sprdHdrOn + ", nightShotChange = " + nightShotChange);

                if (newIsSlowInFront || oldIsSlowAndNewIsVideo || sprdHdrOn || nightShotChange) {
                    mNeedCreateSession = true;
                }

                ParamsCommand createNewModeCommand = (ParamsCommand)params[1];

                // Remove all settings that may be added from mode.
                mModeContext.removeAllModeHandlerCommands();

                // The follow-up command is handed over before closeMode is called, so it is in
                // place whenever the close completes.
                mModeContext.putOpenNewModeCommand(createNewModeCommand);

                // close mode only
                LogUtil.i(TAG, "close mode than open new execute, sub mode = " + subMode);

                mModeContext.closeMode();
            }
        };
    }

    /**
     * Same idea as resumeModeAsync for the camera: idle, closing or closed opens it again; opening
     * or opened only queues session creation; with a session or preview already in place only
     * ModeContext's pending camera commands are dropped, because the existing session stays.
     */
    private void resumeCameraAsync(int cameraId) {

        switch (mCameraContext.getStateValue()) {

            case CameraContext.CAMERA_STATE_IDLE:
            case CameraContext.CAMERA_STATE_TO_CLOSE:
            case CameraContext.CAMERA_STATE_ALREADY_CLOSE: {

                mCameraContext.removeAllCameraHandlerCommands();

                openCameraAsync(cameraId);
                break;
            } 

            case CameraContext.CAMERA_STATE_TO_OPEN:
            case CameraContext.CAMERA_STATE_ALREADY_OPEN: {

                mCameraContext.removeAllCameraHandlerCommands();

                createCameraSessionAsync();
                break;
            }

            case CameraContext.CAMERA_STATE_TO_SESSION:
            case CameraContext.CAMERA_STATE_ALREADY_SESSION:
            case CameraContext.CAMERA_STATE_TO_PREVIEW:
            case CameraContext.CAMERA_STATE_ALREADY_PREVIEW: {

                mCameraContext.removeAllCameraHandlerCommands();

                break;
            }

        }
    }

    /**
     * The check for paused and isReadyToOpenCamera happens when the command runs, not when it is
     * queued. The open result comes back through CameraCallback.onOpened.
     */
    private void openCameraAsync(int cameraId) {

        LogUtil.i(TAG, "open camera async, camera id = " + cameraId);

        mModuleExecutor.submit(new ParamsCommand(cameraId) {

            @Override
            public void execute(Object... params) {

                if (mModulePaused) {

                    LogUtil.i(TAG, "open camera execute, paused = " + mModulePaused);

                    return;
                }

                if (!mCameraContext.isReadyToOpenCamera()) {

                    LogUtil.w(TAG, "open camera execute, camera state = " + mCameraContext.getState());

                    return;
                }

                int cameraId = (Integer)params[0];

                LogUtil.i(TAG, "open camera execute, camera id = " + cameraId);

                mCameraContext.openCamera(cameraId);
            }
        });
    }

    /**
     * The device is stored before the paused check because closeCameraAsync skips closing while
     * mCameraDevice is null; a device that opens after a pause must still be recorded to be
     * closed.
     */
    private void onCameraDeviceOpened(CameraDevice camera) {

        mCameraDevice = camera;
        if (mModulePaused) {
            LogUtil.w(TAG, "on camera device opened, paused = " + mModulePaused);

            return;
        }
        createCameraSessionAsync();
    }

    /**
     * Checks the preconditions on the calling thread and resets the change type to IDLE whether or
     * not they pass. If they pass, it clears mNeedCreateSession and queues a command that checks
     * again, has the mode build a new preview builder, drops any mode builder, applies session
     * keys, asks CameraContext to create the session and then applies preview keys. It returns
     * whether the command was queued.
     */
    private boolean createCameraSessionAsync() {

        boolean isCreateSessionNext = isCameraSessionConditionReady();

        LogUtil.i(TAG, "createCameraSessionIfReadyAsync: create camera session condition ready=" + isCreateSessionNext + ", mModuleChangedType="
            + mModuleChangedType + "->" + MODULE_CHANGED_IDLE);
        mModuleChangedType = MODULE_CHANGED_IDLE;

        if (!isCreateSessionNext) {

            return false;
        }

        mNeedCreateSession = false;
        mFeatureManager.onDeviceStateChange(IFeature.DeviceState.UNKNOWN);

        mModuleExecutor.submit(new ParamsCommand() {

            @Override
            public void execute(Object... params) {

                LogUtil.i(TAG, "create camera session start,");

                mCreateSessionDelayed = false;

                if (mModulePaused) {

                    LogUtil.i(TAG, "create camera session execute, paused = " + mModulePaused);

                    return;
                }

                if (!mCameraContext.isReadyToCreateSession()) {

                    LogUtil.w(TAG, "create camera session execute, camera state = " + mCameraContext.getState());

                    return;
                }

                if (Log.isLoggable(DEBUG_TAG, Log.DEBUG)) {
                    FeatureCheckManager.FeatureDependCheck(mSettingProxy, mCameraDevice);
                }

                try {

                    mPreviewRequestBuilder = createPreviewRequestBuilder();
                } catch (Exception e) {

                    LogUtil.e(TAG, "createPreviewRequestBuilder: ", e);

                    // A CameraAccessException passes its own reason on; any other exception
                    // reports -1. callError runs CameraContext's error handling for the device.
                    int reason = e instanceof CameraAccessException ? ((CameraAccessException)e).getReason() : -1;

                    mCameraContext.callError(mModuleReference.getCameraDevice(), reason);

                    return;
                }

                // Clear custom builder
                mModePreviewRequestBuilder = null;

                // Apply config
                mSettingProxy.configSessionKeys(mPreviewRequestBuilder);

                LogUtil.i(TAG, "create camera session execute, " + mPreviewRequestBuilder);

                // The old session is handed over, then forgotten here, so preview callbacks that
                // arrive before onConfigured see no session and are not forwarded.
                mCameraContext.createSession(mCameraDevice, mCaptureSession);
                mCaptureSession = null;

                // Apply config
                mSettingProxy.configPreviewRequestKeys(mPreviewRequestBuilder);
            }
        });

        return true;
    }

    /**
     * Returns null instead of throwing when there is no device, the device is not open or it is in
     * error; otherwise the mode builds the builder from the device.
     */
    private CaptureRequest.Builder createPreviewRequestBuilder() throws CameraAccessException {

        if (mCameraDevice == null) {
            LogUtil.e(TAG, "create capture request builder error, device = null");
            return null;
        }
        if (!mCameraContext.isCameraDeviceOpened()) {
            LogUtil.e(TAG, "create capture request builder error, device isn't opened");
            return null;
        }
        if (mCameraContext.isCameraDeviceDisconnectedOrError()) {
            LogUtil.e(TAG, "create capture request builder error, device is disconnected or error");
            return null;
        }

        return mSubMode.createPreviewRequestBuilder(mCameraDevice);
    }

    /**
     * Checks the preconditions in order, and fetches a missing item once from settings or the UI
     * before giving up. A missing surface sets mCreateSessionDelayed and a missing mode sets
     * mNeedCreateSession, so that each is retried when it arrives; a missing size or camcorder
     * profile just returns false and waits for a later settings callback. Example: video mode with
     * no profile calls getCurrentCamcorderProfile, and if that gives null the result is false.
     */
    private boolean isCameraSessionConditionReady() {

        if (mCameraDevice == null || mSettingProxy == null) {

            LogUtil.w(TAG, "create session condition, camera has not opened");

            return false;
        }

        if (mCaptureSize == null) {

            LogUtil.w(TAG, "create session condition, picture size hasn't ready, try to get it...");

            mCaptureSize = mSettingProxy.getPictureSize();
            mPreviewSize = mSettingProxy.getPreviewSize();

            if (mCaptureSize == null) {

                LogUtil.w(TAG, "create session condition, picture size hasn't ready");

                return false;
            }
        }

        if (mSurfaceTexture == null && needWaitSurfaceToCreateSession()) {

            LogUtil.w(TAG, "create HighSpeedSession condition, preview surface hasn't ready, try to get it...");
            mSurfaceTexture = mModuleOutputInterface.getSurfaceTexture();
            if (mSurfaceTexture == null) {
                mCreateSessionDelayed = true;
                LogUtil.w(TAG, "create HighSpeedSession condition, preview surface hasn't ready, delay to onSurfaceTextureCreated mReconfigTexturePreviewFlag= " + mReconfigTexturePreviewFlag);
                return false;
            }
        }

        SubModeInterface subMode = mSubMode;

        LogUtil.w(TAG, "create session condition, mSubMode = " + subMode);

        if (subMode == null || mModeContext.isModeContextClose() ) {

            LogUtil.w(TAG, "create session condition, sub mode hasn't ready");

            mNeedCreateSession = true;
            return false;
        }

        int modeId = subMode.getModeId();

        if (CameraModeTag.isVideoMode(modeId) && mCamcorderProfile == null) {

            LogUtil.w(TAG, "create session condition, camcorder profile hasn't ready, try to get it...");

            mCamcorderProfile = mSettingProxy.getCurrentCamcorderProfile();
            if (mCamcorderProfile == null) {

                LogUtil.w(TAG, "create session condition, camcorder profile hasn't ready");

                return false;
            }
        }

        LogUtil.i(TAG, "create session condition, condition is ready");

        return true;
    }

    /**
     * Same fetch from the UI as in the session checks, but for any session type; true once a
     * texture is held.
     */
    private boolean isSurfaceTextureCreated() {

        if(mSurfaceTexture == null) {

            LogUtil.w(TAG, "preview surface has not ready, use outputConfig to create session");

            mSurfaceTexture = mModuleOutputInterface.getSurfaceTexture();
            if(mSurfaceTexture == null) {

                LogUtil.w(TAG, "preview surface has not ready, use outputConfig to create session");

                return false;
            }
        }

        return true;
    }

    /**
     * True only when the mode reports session type -2 or 1; for other types the session is created
     * without the preview surface, which configPreview attaches later.
     */
    private boolean needWaitSurfaceToCreateSession() {

        if (mSubMode == null) {
            return false;
        }

        if (mSubMode.getSessionType()  == -2
            || mSubMode.getSessionType()  == 1) {
            return true;
        }

        return false;
    }

    /**
     * Adds the preview surface to the first output configuration that has no surface and finalizes
     * the configurations on the session. Nothing happens while paused, with null inputs, or when
     * every configuration already has a surface; access and state errors are only logged.
     */
    private void finalizePreviewOutputConfigs(
        CameraCaptureSession finalSession,
        List<OutputConfiguration> outputConfigurations,
        Surface previewSurface) {

        try {
            if (mModulePaused) {
                LogUtil.w(TAG, "finalizePreviewOutputConfigs module has paused");
                return;
            }
            if (outputConfigurations == null || previewSurface == null) {
                return;
            }
            boolean isPreviewContain = false;
            for (OutputConfiguration configuration: outputConfigurations) {
                if (configuration.getSurface() == null) {
                    configuration.addSurface(previewSurface);
                    isPreviewContain = true;
                    break;
                }
            }

            // Nothing to finalize if the preview surface wasn't added.
            if (!isPreviewContain) {
                return;
            }

            finalSession.finalizeOutputConfigurations(outputConfigurations);
        } catch (CameraAccessException | IllegalStateException e) {
            LogUtil.e(TAG, "finalizePreviewOutputConfigs", e);
        }
    }

    /**
     * Records the session, but ignores it while paused or when CameraContext is no longer waiting
     * for a session (then the reference is dropped again). Otherwise the mode and UI are told, and
     * if a preview surface exists preview starts at once; without one, onSurfaceTextureCreated
     * starts it later.
     */
    private void onCameraCaptureSessionConfigured(CameraCaptureSession session) {

        mCaptureSession = session;

        if (mModulePaused) {

            LogUtil.w(TAG, "on camera capture session configured, paused = " + mModulePaused);

            return;
        }

        if (!mCameraContext.isCurrentStateToSession()) {

            LogUtil.w(TAG, "on camera capture session configured, camera state = " + mCameraContext.getState());

            mCaptureSession = null;

            return;
        }

        boolean isPreviewSurfaceHasReady = isSurfaceTextureCreated();

        LogUtil.i(TAG, "on camera capture session configured, session = " + mCaptureSession);

        if (mSubMode != null) {
            mSubMode.onSessionConfigured(session, true);
        } else {
            LogUtil.w(TAG, "onCameraCaptureSessionConfigured, sub mode = null");
        }

        mModuleOutputInterface.onCameraSessionConfigured();

        LogUtil.i(TAG, "onCameraCaptureSessionConfigured isPreviewSurfaceHasReady = " + isPreviewSurfaceHasReady
            + ", mNeedReConfigPreviewSurface = " + mReconfigTexturePreviewFlag);

        if (isPreviewSurfaceHasReady) {
            mModuleOutputInterface.onPreviewSurfaceConfigured(mPreviewSize);
            if (mSubMode != null) {
                mSubMode.configGLContext();
            }
            try {
                // configPreview must run before the flag is cleared and before the update is
                // queued, because setRepeating refuses to start while the flag is set.
                if (mReconfigTexturePreviewFlag) {
                    configPreview(mSurfaceTexture, mPreviewRequestBuilder);
                    mReconfigTexturePreviewFlag = false;
                }
                updatePreviewCaptureRequestAsync(false);
            } catch (IllegalArgumentException | IllegalStateException e) {
                LogUtil.e(TAG, "onCameraCaptureSessionConfigured: ", e);
            }
        }
    }

    /**
     * The parameter shadows the field of the same name; callers pass the field. The mode receives
     * the session, the builder, CameraContext's output configurations and the texture.
     */
    private void configPreview(
            SurfaceTexture mSurfaceTexture,
            CaptureRequest.Builder builder) {
        LogUtil.i(TAG, "configPreview: " + builder);
        SubModeInterface subMode = mSubMode;
        if (subMode != null) {
            List<OutputConfiguration> mOutputConfigs = mCameraContext.getOutputConfigs();
            subMode.configPreview(mCaptureSession, builder, mOutputConfigs, mSurfaceTexture);
        }
    }

    /**
     * A builder installed by the mode wins over the base builder; the result is null before the
     * first session and after the device references are dropped.
     */
    private CaptureRequest.Builder getCurrentRequestBuilder() {

        if (mModePreviewRequestBuilder != null) {

            LogUtil.i(TAG, "get current custom request builder: " + mModePreviewRequestBuilder);

            return mModePreviewRequestBuilder;
        }
        return mPreviewRequestBuilder;
    }
    /**
     * Used for refreshes, not for the first start: it checks paused on both the calling and the
     * module thread and also needs a session and a first frame reported by the UI. The initial
     * preview is started by updatePreviewCaptureRequestAsync, which has no first-frame check.
     */
    private void setRepeatingAsync() {
        LogUtil.i(TAG, "setRepeatingAsync: ");

        if (mModulePaused) {

            LogUtil.e(TAG, "refresh preview capture request async, but ap-life-state is pause, discard...");

            return;
        }

        mModuleExecutor.submit(new ParamsCommand() {

            @Override
            public void execute(Object... params) {

                if(mModulePaused) {
                    return;
                }

                if (mCaptureSession == null) {

                    LogUtil.w(TAG, "refresh preview capture request execute, session = " + mCaptureSession);

                    return;
                }

                if(!mModuleOutputInterface.isFirstFrameArrived()) {

                    LogUtil.w(TAG, "refresh preview capture request execute, first frame not arrived");
                    return;
                }

                // get current request builder
                CaptureRequest.Builder mPreviewRequestBuilder = getCurrentRequestBuilder();

                setRepeating(mPreviewRequestBuilder, mPreviewCaptureCallback);

            }
        });
    }

    /**
     * Sends the current request with flash "off", sleeps 100 ms on the module thread, then applies
     * the given flash value and sends it again, so the value is set starting from a repeating
     * request with flash off.
     */
    private void refreshPreviewCaptureRequestAsyncForQc(String value) {

        LogUtil.i(TAG, "refresh preview capture request async, qc");

        mModuleExecutor.submit(new ParamsCommand() {

            @Override
            public void execute(Object... params) {

                LogUtil.i(TAG, "refresh preview capture request execute qc, paused = " + mModulePaused);

                if(mModulePaused) {
                    return;
                }

                if (mCaptureSession == null) {

                    LogUtil.w(TAG, "refresh preview capture request execute qc," +
                        " session = " + mCaptureSession);

                    return;
                }

                if(!mModuleOutputInterface.isFirstFrameArrived()) {

                    LogUtil.w(TAG, "refresh preview capture request execute qc" +
                        ", first frame not arrived");
                    return;
                }

                // get current request builder
                CaptureRequest.Builder mPreviewRequestBuilder = getCurrentRequestBuilder();

                mSettingProxy.updateFlashMode("off", mPreviewRequestBuilder);
                setRepeating(mPreviewRequestBuilder, mPreviewCaptureCallback);
                waitRepeating(100);

                mSettingProxy.updateFlashMode(value, mPreviewRequestBuilder);
                setRepeating(mPreviewRequestBuilder, mPreviewCaptureCallback);
            }
        });
    }

    /**
     * Main way to start or restart preview: moves the camera state to preview first, optionally
     * reapplies preferences, applies features and then calls setRepeating. On the QCOM path after
     * a video-to-photo switch it goes through an off-then-restore flash sequence, and settings are
     * told about the request afterwards.
     */
    private void updatePreviewCaptureRequestAsync(boolean updatePref) {

        LogUtil.i(TAG,"update preview capture request async, ");

        mModuleExecutor.submit(new ParamsCommand() {

            @Override
            public void execute(Object... params) {

                LogUtil.i(TAG,"update preview capture request execute, paused = " + mModulePaused);

                if(mModulePaused) {
                    return;
                }

                if (mCaptureSession == null) {

                    LogUtil.w(TAG,"update preview capture request async, session = " + mCaptureSession);

                    return;
                }
                // Update state first.
                mCameraContext.toSetCameraStateToPreview();

                // get current request builder
                CaptureRequest.Builder mPreviewRequestBuilder = getCurrentRequestBuilder();

                // config preference
                if (updatePref) {
                    mSettingProxy.configPreviewRequestKeys(mPreviewRequestBuilder);
                }
                // config feature
                mFeatureManager.configCaptureRequest(mPreviewRequestBuilder);

                // handle video -> photo, restart flash on after stopRepeating
                boolean isNeedFlashOnForPhoto = false;
                String flashValue = "";
                // Example: AE mode ON_AUTO_FLASH gives flashValue "auto"; the first repeating
                // request goes out with flash "off", then "auto" is restored and, after 100 ms,
                // sent again. ON_ALWAYS_FLASH works the same with "on"; any other AE mode leaves
                // flash untouched. The flag is consumed either way.
                if (ProductConfig.isQCOM && mIsVideoToPhoto) {
                    int aeMode = mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AE_MODE);
                    if (aeMode == CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH) {
                        flashValue = "on";
                    } else if (aeMode == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH) {
                        flashValue = "auto";
                    }
                    isNeedFlashOnForPhoto = flashValue.equals("auto") || flashValue.equals("on");
                    if (isNeedFlashOnForPhoto) {
                        mSettingProxy.updateFlashMode("off", mPreviewRequestBuilder);
                    }
                    LogUtil.i(TAG,"updatePreviewCaptureRequestAsync from video to photo needUpdateFlash = " + isNeedFlashOnForPhoto);
                    mIsVideoToPhoto = false;
                }

                setRepeating(mPreviewRequestBuilder, mPreviewCaptureCallback);

                if (isNeedFlashOnForPhoto) {
                    mSettingProxy.updateFlashMode(flashValue, mPreviewRequestBuilder);
                }

                mSettingProxy.onCameraPreviewUpdated(mPreviewRequestBuilder);

                if (isNeedFlashOnForPhoto) {
                    waitRepeating(100);
                    setRepeating(mPreviewRequestBuilder, mPreviewCaptureCallback);
                }
            }
        });
    }

    /**
     * No paused check; it only needs a session and leaves stopping to CameraContext. Preview comes
     * back through ModuleRequester.restartPreview.
     */
    private void stopPreviewAsync() {

        LogUtil.i(TAG,"stopPreviewAsync: ");

        mModuleExecutor.submit(new ParamsCommand() {

            @Override
            public void execute(Object... params) {

                if (mCaptureSession == null) {

                    LogUtil.w(TAG,"update preview capture request async, session = " + mCaptureSession);

                    return;
                }

                LogUtil.i(TAG,"update preview capture request execute, stopCameraPreview ");
                mCameraContext.stopCameraPreview(mCaptureSession);
            }
        });
    }

    /**
     * Blocks the calling thread, here the module thread, so nothing else queued there runs during
     * the sleep; an interrupt is printed and ignored.
     */
    private void waitRepeating(long sleepTime) {

        try {

            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {

            e.printStackTrace();
        }
    }

    /**
     * Runs on the calling thread. Nothing happens for a null builder, a device that is not open,
     * or a surface that configPreview has not yet attached. The preview callback thread is created
     * here on first use, so preview results always arrive on it. A high-speed session gets a burst
     * list instead of a single request. Errors are only logged, and a success resets the failure
     * count.
     */
    private void setRepeating(
            CaptureRequest.Builder builder, PreviewCaptureCallback previewCaptureCallback) {

        if (builder == null) {
            LogUtil.w(TAG,"set preview capture request, builder = " + builder);
            return;
        }
        if (!mCameraContext.isCameraDeviceOpened()) {
            LogUtil.e(TAG,"set preview capture request, device isn't opened");
            return;
        }

        if (mReconfigTexturePreviewFlag) {
            LogUtil.e(TAG,"setPreviewCaptureRequest preview surface has not config");
            return;
        }

        if (mPreviewProcessHandler == null) {

            mPreviewProcessThread = new HandlerThread("preview-frame-process-thread");
            mPreviewProcessThread.start();

            SynchronizedHandler handler =
                    new SynchronizedHandler(mPreviewProcessThread.getLooper(), mModuleLock);
            mPreviewProcessHandler = handler;

            LogUtil.i(TAG,"first set preview capture request, create env...");
        }

        CaptureRequest request = builder.build();
        mPreviewStart = System.currentTimeMillis();

        CameraPerformanceTestFile.BeginTrace("setRepeating");
        try {
            LogUtil.i(TAG,"setRepeating");
            // A session that CameraContext did not wrap is wrapped here. High-speed sessions need
            // the request expanded into a burst list.
            ProxySession session = mCaptureSession instanceof ProxySession
                    ? (ProxySession) mCaptureSession : new ProxySession(mCaptureSession);
            if(session.isHighSpeedCaptureSession()) {

                List<CaptureRequest> highSpeedRequestList = session.createHighSpeedRequestList(request);
                session.setRepeatingBurst(highSpeedRequestList, previewCaptureCallback, mPreviewProcessHandler);
            } else {
                session.setRepeatingRequest(request, previewCaptureCallback, mPreviewProcessHandler);
            }

            mPreviewFailureCount = 0;
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {

            LogUtil.e(TAG,"set preview capture request, e = ", e);
        }
    }

    /**
     * Checks for a device and for an already-closed camera when it runs. It resets the feature
     * device state, drops CameraContext's pending commands, closes device and session, and forgets
     * the references so that later preview callbacks see no session.
     */
    private void closeCameraAsync() {

        LogUtil.i(TAG,"close camera async, camera = " + mCameraDevice);

        mModuleExecutor.submit(new ParamsCommand() {

            @Override
            public void execute(Object... params) {

                if (mCameraDevice == null) {

                    LogUtil.w(TAG,"close camera execute, camera = null");

                    return;
                }

                if (mCameraContext.isCurrentStateAlreadyClose()) {

                    LogUtil.w(TAG,"close camera execute, camera state = " + mCameraContext.getState());

                    return;
                }

                LogUtil.i(TAG,"close camera execute, camera id = " + mCameraDevice.getId());
                mFeatureManager.onDeviceStateChange(IFeature.DeviceState.UNKNOWN);

                // Remove all settings that may be added from camera context.
                mCameraContext.removeAllCameraHandlerCommands();

                // close camera only
                mCameraContext.closeCamera(mCameraDevice, mCaptureSession);
                releaseCameraDeviceReference();
            }
        });
    }

    /**
     * Same two-level scheme as getCloseModeThanOpenNew: the outer command closes the current
     * camera and gives CameraContext the open command to run after the close, or submits it at
     * once if the camera is already closed. Without a device the outer command returns and no new
     * camera is opened. The inner command queues the actual open on the module thread, which
     * checks paused and readiness again.
     */
    private ParamsCommand getCloseCameraThanOpenNewCommand(int nextCameraId) {

        LogUtil.i(TAG,"get close camera than open new command, next camera id = " + nextCameraId);

        ParamsCommand openCameraCommand = new ParamsCommand(nextCameraId) {

            @Override
            public void execute(Object... p) {

                mModuleExecutor.submit(new ParamsCommand(nextCameraId) {

                    @Override
                    public void execute(Object... p) {

                        if (mModulePaused) {

                            LogUtil.i(TAG,"open new camera execute, paused = " + mModulePaused);
                            return;
                        }

                        if (!mCameraContext.isReadyToOpenCamera()) {

                            LogUtil.w(TAG,"open new camera execute, camera state = " + mCameraContext.getState());

                            return;
                        }

                        int cameraId = (Integer)p[0];
                        LogUtil.i(TAG,"open new camera execute, camera id = " + cameraId);

                        mCameraContext.openCamera(cameraId);
                    }
                });
            }
        };

        return new ParamsCommand(openCameraCommand) {

            @Override
            public void execute(Object... p) {

                if (mModulePaused) {

                    LogUtil.w(TAG,"close camera than open new execute, paused = " + mModulePaused);
                    return;
                }

                if (mCameraDevice == null) {

                    LogUtil.w(TAG,"close camera than open new execute, camera = " + mCameraDevice);

                    return;
                }

                if (mCameraContext.isCurrentStateAlreadyClose()) {
                    LogUtil.w(TAG,"close camera than open new execute, camera state = " + mCameraContext.getState());

                    ParamsCommand openNewCameraCommand = (ParamsCommand)p[0];

                    mModuleExecutor.submit(openNewCameraCommand);

                    return;
                }

                ParamsCommand openNewCameraCommand = (ParamsCommand)p[0];
                LogUtil.i(TAG,"close camera than open new execute, ");
                mFeatureManager.onDeviceStateChange(IFeature.DeviceState.UNKNOWN);
                // Remove all settings that may be added from camera context.
                mCameraContext.removeAllCameraHandlerCommands();

                mCameraContext.putOpenNewCameraCommand(openNewCameraCommand);

                // close camera only
                mCameraContext.closeCamera(mCameraDevice, mCaptureSession);
                releaseCameraDeviceReference();
            }
        };
    }

    /**
     * Both contexts call this through their dependency objects. The close condition is open
     * exactly when neither context is running, which releases waitToCameraAndModeCurrentTaskDone;
     * the exit condition is opened once both report already-closed and is only closed again in
     * onPause.
     */
    private void updateConditions() {

        boolean toOpen = !(mCameraContext.isCameraContextRunning() || mModeContext.isModeContextRunning());

        LogUtil.i(TAG,"update conditions, " + getStateTips() + ", to open = " + toOpen);

        mModuleCondition.updateCloseCondition(toOpen);

        if (mCameraContext.isCurrentStateAlreadyClose() && mModeContext.isCurrentStateAlreadyClose()) {

            mModuleCondition.openExitCondition();
        }
    }

    private String getStateTips() {

        return "{CameraState: " + mCameraContext.getState() + ", ModeState:" + mModeContext.getState() + "}";
    }

    /**
     * Stored for ModuleReference.getOrientation and passed on to the mode and the features.
     */
    @Override
    public void onOrientationChanged(int orientation) {

        LogUtil.i(TAG,"onOrientationChanged: " + orientation);
        mOrientation = orientation;

        if (mSubMode != null) {
            mSubMode.onOrientationChanged(orientation);
        }

        mFeatureManager.onOrientationChanged(orientation);
    }

    @Override
    public boolean isRequestPreview() {

        boolean request = mCameraContext.isRequestPreview();

        LogUtil.i(TAG,"isRequestPreview, camera state = " + mCameraContext.getState());

        return request;
    }

    /**
     * Logs the time since the last setRepeating and queues the mode notification, which also loads
     * the sound player, on ModeContext's executor. Returning the change type to IDLE and stopping
     * both blurs here lets the gated preview updates in ModuleRequester run again.
     */
    @Override
    public void onFirstPreviewFrameArrived() {

        CameraPerformanceTestFile.endTrace("setRepeating");
        LogUtil.i(TAG,"onFirstPreviewFrameArrived, time = "
            + (System.currentTimeMillis() - mPreviewStart)+",type="+mModuleChangedType+"->"+MODULE_CHANGED_IDLE);
        mModeContext.getModeExecutor().submit(new ParamsCommand() {
            @Override
            public void execute(Object... params) {

                if(mModulePaused) {

                    LogUtil.w(TAG,"onFirstPreviewFrameArrived execute, paused = " + mModulePaused);
                    return;
                }

                SubModeInterface subMode = mSubMode;

                LogUtil.i(TAG,"onFirstPreviewFrameArrived execute, sub mode = " + subMode);
                SoundClips.getPlayer();
                if (subMode != null) {
                    subMode.onFirstPreviewFrameArrived();
                }
            }
        });

        mModuleChangedType = MODULE_CHANGED_IDLE;
        mModuleOutputInterface.stopChangeModeBlur();
        mModuleOutputInterface.stopSwitchCameraBlur();

        if (Log.isLoggable(DEBUG_TAG, Log.DEBUG)) {
            FeatureCheckManager.FeatureDependCheck(mSettingProxy, mCameraDevice, mCaptureSession);
        }
    }

    /**
     * Queued so that the feature manager receives the preview rectangle on the module thread.
     */
    @Override
    public void onRenderAreaChange(Rect rect) {
        mModuleExecutor.submit(new ParamsCommand(rect) {
            @Override
            public void execute(Object... params) {
                mFeatureManager.updatePreviewRect((Rect)params[0]);
            }
        });
    }

    /**
     * Called by the UI with a new texture; the texture is stored on the module thread. Without a
     * session, a session creation that was waiting for the surface is retried. With a session, the
     * UI and GL are set up, and if the session was built without the surface it is attached and
     * preview started.
     */
    public void onSurfaceTextureCreated(SurfaceTexture texture) {

        LogUtil.i(TAG,"on surface allocated, texture = " + texture);

        mModuleExecutor.submit(new ParamsCommand(texture) {

            @Override
            public void execute(Object... params) {

                if (mModulePaused) {
                    LogUtil.w(TAG,"on surface allocated execute, paused = " + mModulePaused);

                    return;
                }

                mSurfaceTexture = (SurfaceTexture) params[0];
                LogUtil.i(TAG,"on surface allocated execute in ModuleContext, texture = " + mSurfaceTexture
                    + ",mCaptureSession=" + mCaptureSession + ",mCreateSessionDelayed=" + mCreateSessionDelayed );

                if (mCaptureSession == null) {
                    if (mCreateSessionDelayed) {
                        createCameraSessionAsync();
                    }
                } else {
                    mModuleOutputInterface.onPreviewSurfaceConfigured(mPreviewSize);
                    if (mSubMode != null) {
                        mSubMode.configGLContext();
                    }
                    if (mReconfigTexturePreviewFlag) {
                        configPreview(mSurfaceTexture, mPreviewRequestBuilder);
                        mReconfigTexturePreviewFlag = false;
                        updatePreviewCaptureRequestAsync(false);
                    }
                }
            }
        });
    }

    /**
     * The first change wins: while a change type is set, a new one is ignored and no animation
     * starts. Example: a mode switch sets MODE, a size change in the same switch asks for
     * CAPTURE_SIZE and is skipped, so the size listener sees a type other than CAPTURE_SIZE and
     * only sets mNeedCreateSession. Camera rotate uses the switch-camera blur, the other kinds the
     * mode-change blur.
     */
    private void updateChangedTypeRefAnimateBlur(int changedType) {

        if (mModuleChangedType != MODULE_CHANGED_IDLE) {
            LogUtil.w(TAG,"update module changed type skipped for mModuleChangeType= " + mModuleChangedType);
            return;
        }
        LogUtil.i(TAG,"update module changed type, mModuleChangeType= " + mModuleChangedType + "->" + changedType);
        mModuleChangedType = changedType;
        switch (changedType) {
            case MODULE_CHANGED_CAMERA_ID_ROTATE_BLUR:
                mModuleOutputInterface.animateSwitchCameraBlur();
                break;

            case MODULE_CHANGED_MODE:
            case MODULE_CHANGED_CAPTURE_SIZE:
            case MODULE_CHANGED_CAMERA_ID_BLUR:
                mModuleOutputInterface.animateChangeModeBlur();
                break;
        }
    }

    /**
     * When not paused, this activity has just regained focus as the last focused one and the
     * device is disconnected or in error, the camera close handling runs by hand so that its
     * reopen logic can start. The mode is told about the focus either way.
     */
    public void onWindowFocusChanged(boolean isFocused) {

        LogUtil.i(TAG,"onWindowFocusChanged: " + isFocused);

        mHasFocus = isFocused;
        if (!mModulePaused) {
            if (checkIfLastFocused()) {
                if (mCameraContext.isCameraDeviceDisconnectedOrError()) {
                    mCameraContextCallback.onClosed(null);
                }
            }
        }

        if (mSubMode != null) {
            mSubMode.onWindowFocusChanged(isFocused);
        }
    }

    /**
     * False unless the window has focus and the application is a FocusRecordApplication that
     * reports this activity as last focused.
     */
    private boolean checkIfLastFocused() {
        return mHasFocus && ((mAppContext instanceof FocusRecordApplication)
            &&((FocusRecordApplication) mAppContext).isLastFocused(mActivity));
    }

    /**
     * Used after a review hides preview: only with a session and a healthy device; unlike the
     * initial start it reapplies preferences to the builder.
     */
    private void restartPreview() {
        if (mCaptureSession != null && !mCameraContext.isCameraDeviceDisconnectedOrError()) {
            mCameraContext.toSetCameraStateToPreview();
            updatePreviewCaptureRequestAsync(true);
        }
    }

    public boolean isCapturingOrRecoding() {
        return mSubMode != null && mSubMode.isCapturing();
    }

    public NTCameraDataTracking getNtCameraDataTracking(){
        return NTCameraDataTracking.getInstance();
    }

    /**
     * Public blocking waits on the module conditions, with the same limits as in onPause: 4.5 s
     * for captures and 60 s each for running tasks and for the close.
     */
    public void waitingForCameraAndModeCaptureDone() {
        mModuleCondition.waitToCameraAndModeCaptureDone();
    }
    public void waitingForCameraAndModeCurrentTaskDone() {
        mModuleCondition.waitToCameraAndModeCurrentTaskDone();
    }

    public void waitingForCameraAndModeClose() {
        mModuleCondition.waitToCameraAndModeCloseDone();
    }

    public void onAnimationBlurReady() {
    }

    @Override
    public boolean isNeedReprocess() {
        return false;
    }

    /**
     * Handles UI messages for the mode on the module thread; messages are dropped when no mode
     * exists. A CMD_UI_MSG_INPUT message carries the UI code in arg1 and passes arg1, arg2 and
     * obj; a CMD_UI_SINGLE_TAG message passes its own what code as the first argument.
     */
    private class ModuleHandler extends SynchronizedHandler {

        public ModuleHandler(Looper looper, ReentrantLock lock) {

            super(looper, lock);
        }

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == CMD_UI_MSG_INPUT) {

                SubModeInterface subMode = mSubMode;

                if (subMode != null) {

                    subMode.handleUiMessage(msg.arg1, msg.arg2, msg.obj);
                }
            }

            if (msg.what == CMD_UI_SINGLE_TAG) {

                SubModeInterface subMode = mSubMode;

                if (subMode != null) {
                    subMode.handleUiMessage(msg.what, msg.arg2, msg.obj);
                }
            }
        }
    }

    // Module handler messages
    private static final int CMD_UI_MSG_INPUT = 0x01;
    /**
     * Sent by ModuleInputImpl.onSingleTapUp and also passed to the mode as the message code.
     */
    public static final int CMD_UI_SINGLE_TAG = 0x2;

    // Condition
    private class ModuleCondition {

        /**
         * Close is open when neither context is running, exit when both have closed, and capture
         * starts open and is closed while a mode reports capturing.
         */
        private ConditionVariable mCloseCondition = new ConditionVariable();
        private ConditionVariable mExitCondition = new ConditionVariable();
        private ConditionVariable mCaptureCondition = new ConditionVariable(true);

        private void updateCloseCondition(boolean toOpen) {

            if (toOpen) {
                mCloseCondition.open();
            } else {
                mCloseCondition.close();
            }
        }

        /**
         * Modes report capture start and end through ModuleRequester.updateCaptureCondition.
         */
        private void onCapturing(boolean capturing) {

            if (capturing) {
                mCaptureCondition.close();
            } else {
                mCaptureCondition.open();
            }
        }

        /**
         * Waits at most 4500 ms and then opens the condition, so a mode that never reported its
         * capture end cannot block later pauses.
         */
        private void waitToCameraAndModeCaptureDone() {

            LogUtil.i(TAG,"block for Capture");

            long time = System.currentTimeMillis();

            mCaptureCondition.block(4500);

            LogUtil.i(TAG,"block for Capture,------ time: " + (System.currentTimeMillis()-time) + " ms");

            mCaptureCondition.open();
        }

        /**
         * Returns at once when neither context is running; otherwise waits up to 60 s for
         * updateConditions to open the condition.
         */
        private void waitToCameraAndModeCurrentTaskDone() {

            String statesTips = getStateTips();

            if (!(mCameraContext.isCameraContextRunning() || mModeContext.isModeContextRunning())) {

                LogUtil.i(TAG,"block for close is no need on " + statesTips);

                return;
            }

            LogUtil.i(TAG,"block for close on " + statesTips);

            long time = System.currentTimeMillis();

            mCloseCondition.block(60000);

            LogUtil.i(TAG,"block for close, " +
                "---------------------------------- time: " + (System.currentTimeMillis()-time) + " ms");
        }

        private void openExitCondition() {

            LogUtil.i(TAG,"open exit condition");

            mExitCondition.open();
        }

        private void closeExitCondition() {

            LogUtil.i(TAG,"close exit condition");

            mExitCondition.close();
        }

        /**
         * When both contexts are already closed it opens the exit condition itself and returns;
         * otherwise it waits up to 60 s for updateConditions to open it.
         */
        private void waitToCameraAndModeCloseDone() {

            String stateTips = getStateTips();

            if (mCameraContext.isCurrentStateAlreadyClose() && mModeContext.isCurrentStateAlreadyClose()) {

                LogUtil.i(TAG, "block for exit is no need on " + stateTips);

                mExitCondition.open();

                return;
            }

            LogUtil.i(TAG, "block for exit on " + stateTips);

            long time = System.currentTimeMillis();

            mExitCondition.block(60000);

            LogUtil.i(TAG, "block for exit, " +
                "=================================== time: " + (System.currentTimeMillis() - time) + " ms");

        }
    }

    /**
     * Read access to shared state for sub modes and features. The getters return the current
     * fields, so device, session and builders can be null between sessions and must be checked by
     * the caller.
     */
    public class ModuleReference implements IModuleReference {

        // Camera
        @Override
        public CameraDevice getCameraDevice() {

            return mCameraDevice;
        }

        // Capture
        @Override
        public CameraCaptureSession getCameraCaptureSession() {

            return mCaptureSession;
        }

        // Request
        @Override
        public CaptureRequest.Builder getPreviewRequestBuilder() {

            return getCurrentRequestBuilder();
        }

        // Callback
        @Override
        public CameraCaptureSession.CaptureCallback getPreviewCaptureCallback() {

            return mPreviewCaptureCallback;
        }

        /**
         * Writes the trigger into the shared current builder and builds from it, so the trigger
         * stays in every request built from that builder until someone resets it. Null while
         * paused or when there is no builder.
         */
        @Override
        public CaptureRequest getAeAfTriggerCaptureRequest(int triggerId, boolean isAeTrigger) {

            if (mModulePaused) {
                LogUtil.i(TAG,"get aeaf trigger capture request, paused = " + mModulePaused);
                return null;
            }

            CaptureRequest.Builder builder = getCurrentRequestBuilder();

            if (builder == null) {

                LogUtil.w(TAG,"[getAeAfTriggerCaptureRequest] current builder has been released");

                return null;
            }

            if (isAeTrigger) {
                builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, triggerId);
            } else {
                builder.set(CaptureRequest.CONTROL_AF_TRIGGER, triggerId);
            }

            return builder.build();
        }

        /**
         * Same as the two-argument form, but sets both the AE precapture and the AF trigger to the
         * given id.
         */
        @Override
        public CaptureRequest getAeAfTriggerCaptureRequest(int triggerId) {

            if (mModulePaused) {
                LogUtil.i(TAG,"get aeaf trigger together capture request, paused = " + mModulePaused);

                return null;
            }

            CaptureRequest.Builder builder = getCurrentRequestBuilder();

            if (builder == null) {

                LogUtil.w(TAG,"[getAeAfTriggerCaptureRequest] current builder has been released");

                return null;
            }

            builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, triggerId);
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, triggerId);

            return builder.build();
        }

        /**
         * No paused check. Sets AE lock on the shared builder, so later preview requests keep the
         * lock until it is cleared.
         */
        @Override
        public CaptureRequest getLockAeCaptureRequest() {

            CaptureRequest.Builder builder = getCurrentRequestBuilder();

            if (builder == null) {

                LogUtil.w(TAG,"[getLockAeCaptureRequest] current builder has been released");

                return null;
            }

            builder.set(CaptureRequest.CONTROL_AE_LOCK, true);

            return builder.build();
        }

        // Handler
        @Override
        public Handler getHandler() {

            return mModuleHandler;
        }

        @Override
        public HandlerThread getHandlerThread() {

            return mModuleThread;
        }

        @Override
        public CamcorderProfile getVideoCamcorderProfile() {

            return mCamcorderProfile;
        }

        @Override
        public IModuleCallback getModuleOutput() {

            return mModuleOutputInterface;
        }

        @Override
        public SettingContextOutInterface getSettingProxy() {

            return mSettingProxy;
        }

        @Override
        public StorageManagerInterface getStorageProxy() {

            return mStorageProxy;
        }

        @Override
        public FeatureManager getFeatureManager() {

            return mFeatureManager;
        }

        @Override
        public SoundClips.Player getSoundPlayer() {

            return SoundClips.getPlayer();
        }

        @Override
        public ImageReaderManager getImageReaderManager() {

            return mImageReaderManager;
        }

        @Override
        public ImageWriterManager getImageWriterManager() {

            return mImageWriterManager;
        }

        @Override
        public int getOrientation() {
            return mOrientation;
        }

        @Override
        public FragmentActivity getActivity() {
            return mActivity;
        }

        @Override
        public Context getAppContext() {
            return mAppContext;
        }

        @Override
        public Executor getModuleExecutor() {

            return mModuleExecutor;
        }

        /**
         * Null until the first setRepeating has created the preview callback thread.
         */
        @Override
        public Handler getPreviewHandler(){
            return  mPreviewProcessHandler;
        }

        @Override
        public NTCameraDataTracking getCameraDataTracking(){
            return NTCameraDataTracking.getInstance();
        }
    }

    /**
     * The one callback given to every preview request; it runs on the preview callback thread.
     * Each event goes to the feature callback first and then to the mode callback, but only while
     * a session exists and the module is not paused.
     */
    private class PreviewCaptureCallback extends CameraCaptureSession.CaptureCallback {

        // Skip callbacks while the session is closing/closed or the module is paused
        private boolean isCallbackNeedToRun() {

            if (mCaptureSession == null) { // session closing or closed

                return false;
            }

            if (mModulePaused) {

                return false;
            }

            return true;
        }

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {

            if (!isCallbackNeedToRun()) {
                return;
            }

            mFeatureCaptureCallback.onCaptureStarted(session, request, timestamp, frameNumber);

            if (mModeCaptureCallback != null) {
                mModeCaptureCallback.onCaptureStarted(session, request, timestamp, frameNumber);
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {

            if (!isCallbackNeedToRun()) {
                return;
            }

            mFeatureCaptureCallback.onCaptureProgressed(session, request, partialResult);

            if (mModeCaptureCallback != null) {
                mModeCaptureCallback.onCaptureProgressed(session, request, partialResult);
            }
        }

        /**
         * The camera state update and the mode notification happen before the gate, so the mode
         * still sees completed results while paused. Past the gate, results go to the feature,
         * mode and ASD callbacks, and with isSupportSuperMacro the macro status from the result is
         * passed to settings.
         */
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {

            if (mCaptureSession != null) {
                mCameraContext.toSetCameraStateAlreadyPreview();
            }

            SubModeInterface subMode = mSubMode;

            if (subMode != null) {
                subMode.onPreviewCaptureCompleted(session, request, result);
            }

            if (!isCallbackNeedToRun()) {
                return;
            }

            mFeatureCaptureCallback.onCaptureCompleted(session, request, result);

            if (mModeCaptureCallback != null) {
                mModeCaptureCallback.onCaptureCompleted(session, request, result);
            }

            if (mAsdCaptureCallback != null) {
                mAsdCaptureCallback.onCaptureCompleted(session, request, result);
            }

            if (ProductConfig.isSupportSuperMacro) {
                try {
                    Integer sfeStatus =  result.get(SettingCharacteristics.NT_MACROSFE_STATUS_KEY);
                    mSettingProxy.setSfeStatus(sfeStatus);
                } catch (IllegalArgumentException e) {
                    LogUtil.e(TAG, "onCaptureCompleted: ", e);
                }
            }
        }

        /**
         * Only failures with reason 0 are logged. Example: the counter starts at 0 after
         * setRepeating, and the 31st failure makes it exceed 30 and forces the camera state to
         * already-preview, so that preview-gated checks can pass even without completed frames.
         */
        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            int reason = failure.getReason();
            if (reason == 0) {
                LogUtil.e(TAG,"onCaptureFailed, "+failure.getFrameNumber()+ ", failure:" + reason
                    + ", mCaptureSession=" + mCaptureSession+ ", session=" + session);
            }
            if (mCaptureSession != null && ++mPreviewFailureCount > 30) {
                mCameraContext.toSetCameraStateAlreadyPreview();
            }

            if (!isCallbackNeedToRun()) {
                return;
            }

            mFeatureCaptureCallback.onCaptureFailed(session, request, failure);

            if (mModeCaptureCallback != null) {
                mModeCaptureCallback.onCaptureFailed(session, request, failure);
            }
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {

            if (!isCallbackNeedToRun()) {
                return;
            }

            mFeatureCaptureCallback.onCaptureSequenceCompleted(session, sequenceId, frameNumber);

            if (mModeCaptureCallback != null) {
                mModeCaptureCallback.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
            }
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {

            if (!isCallbackNeedToRun()) {
                return;
            }

            mFeatureCaptureCallback.onCaptureSequenceAborted(session, sequenceId);

            if (mModeCaptureCallback != null) {
                mModeCaptureCallback.onCaptureSequenceAborted(session, sequenceId);
            }
        }

        /**
         * Always logged, forwarded only through the gate.
         */
        @Override
        public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request, Surface target, long frameNumber) {

            LogUtil.e(TAG,"onCaptureBufferLost, " + frameNumber);

            if (!isCallbackNeedToRun()) {
                return;
            }

            mFeatureCaptureCallback.onCaptureBufferLost(session, request, target, frameNumber);

            if (mModeCaptureCallback != null) {
                mModeCaptureCallback.onCaptureBufferLost(session, request, target, frameNumber);
            }
        }
    }

    /**
     * Camera events from CameraContext; each one moves the module to its next step.
     */
    private class CameraCallback implements CameraContext.Callback {

        @Override
        public void onOpened(CameraDevice camera) {

            LogUtil.i(TAG,"CameraCallback.onOpened camera = " + camera);

            onCameraDeviceOpened(camera);
        }

        /**
         * When the close came from a disconnect or error while not paused and this activity is the
         * last focused one, a retry is queued 200 ms later. It checks the state again, closes the
         * mode and, unless the UI reports a high-temperature exit, reopens the camera with the
         * current id and recreates the same mode. A deferred mode release is queued in every case.
         */
        @Override
        public void onClosed(CameraDevice camera) {

            LogUtil.i(TAG, "CameraCallback.onClosed camera = " + camera);
            if (!mModulePaused && mCameraContext.isCameraDeviceDisconnectedOrError()) {
                if (checkIfLastFocused()) {
                    LogUtil.i(TAG, "camera device error, submit command to open camera again after 200ms");
                    mModuleExecutor.submit(new ParamsCommand() {
                        @Override
                        public void execute(Object... p) {
                            if (mModulePaused) {
                                LogUtil.i(TAG, "open camera after camera device error, paused = " + mModulePaused);
                                return;
                            }
                            LogUtil.i(TAG, "camera device error, try to restart");

                            if (mCameraContext.isCameraDeviceDisconnectedOrError() == false) {
                                LogUtil.e(TAG, "camera device error, don't restart because device state is changed.");
                                return;
                            }

                            closeModeAsync();

                            SubModeInterface subMode = mSubMode;

                            if (subMode != null) {

                                int cameraId = mSettingProxy.getCameraId();
                                int modeId = subMode.getModeId();

                                LogUtil.i(TAG, "open camera after camera device error,"
                                    + " camera id = " + cameraId
                                    + ", mode id = " + modeId
                                    + ", is high temp exit = " + mModuleOutputInterface.isHighTempExit());

                                if (!mModuleOutputInterface.isHighTempExit()) {

                                    openCameraAsync(cameraId);
                                    createModeAsync(modeId, mModuleReference, mModuleRequester);
                                }
                            } else {
                                LogUtil.i(TAG, "open camera after camera device error," +
                                    " mSubMode is null" );
                            }
                        }
                    }, 200);
                }
            }

            // Let a mode waiting for the camera to close release its resources.
            mModuleExecutor.submit(new ParamsCommand() {
                @Override
                public void execute(Object... p) {
                    if (mCameraSyncReleaseSubMode != null) {
                        mCameraSyncReleaseSubMode.onCameraSyncRelease();
                    }
                    mCameraSyncReleaseSubMode = null;
                }
            });
        }

        /**
         * Only drops the references; the close path handles any reopening.
         */
        @Override
        public void onDisconnected(CameraDevice camera) {

            LogUtil.i(TAG,"CameraCallback.onDisconnected camera = " + camera);
            releaseCameraDeviceReference();
        }

        /**
         * The mode and the features are told before the references are dropped.
         */
        @Override
        public void onError(CameraDevice camera, int error) {

            LogUtil.i(TAG,"CameraCallback.onError camera = " + camera + ", error = " + error);
            if (mSubMode != null) {
                mSubMode.onCameraError();
            }
            if (mFeatureManager != null) {
                mFeatureManager.onCameraError();
            }

            releaseCameraDeviceReference();
        }

        /**
         * A successful configure ends the retry sequence.
         */
        @Override
        public void onConfigured(CameraCaptureSession session) {

            LogUtil.i(TAG,"CameraCallback.onConfigured session = " + session);

            onCameraCaptureSessionConfigured(session);

            mModuleSessionConfiguredFailed = false;
        }

        /**
         * The first failure sets the flag and queues one new attempt after 3 s, which is given up
         * if the module paused or a success cleared the flag in the meantime. A second failure
         * while the flag is still set closes the camera if CameraContext is still ready to create
         * a session.
         */
        @Override
        public void onConfigureFailed(CameraCaptureSession session) {

            LogUtil.i(TAG, "CameraCallback.onConfigureFailed session = " + session);

            if (mModuleSessionConfiguredFailed) {

                LogUtil.i(TAG, "CameraCallback.onConfigureFailed, prev failed = " + mModuleSessionConfiguredFailed
                    + ", camera state = " + mCameraContext.getState());

                if (mCameraContext.isReadyToCreateSession()) {
                    closeCameraAsync();
                }
                return;
            } else {
                mModuleSessionConfiguredFailed = true;
            }

            mModuleExecutor.submit(new ParamsCommand() {

                @Override
                public void execute(Object... p) {

                    LogUtil.i(TAG, "create session again after config fail, ");

                    if (mModulePaused) {

                        LogUtil.w(TAG, "create session again after config fail, paused = " + mModulePaused);

                        return;
                    }

                    if (!mModuleSessionConfiguredFailed) {

                        LogUtil.w(TAG, "create session again after config fail, prev failed = " + mModuleSessionConfiguredFailed);

                        return;
                    }

                    createCameraSessionAsync();
                }
            }, 3 * 1000);
        }

        @Override
        public void onSurfacePrepared(CameraCaptureSession session) {
            if (mSubMode != null) {
                mSubMode.onSurfacePrepared();
            }
        }
    }

    /**
     * Mode events from ModeContext; the boolean results tell ModeContext whether the step was
     * handled.
     */
    private class ModeCallback implements ModeContext.ModeContextCallback {

        /**
         * The mode is stored even while paused, because closeModeAsync does nothing without one.
         * When not paused, the mode learns the current camera id and is created, a deferred
         * session is queued, and the open is queued after it. Returns false while paused.
         */
        @Override
        public boolean onCreated(SubModeInterface subMode) {

            mSubMode = subMode;
            if (mModulePaused) {
                LogUtil.w(TAG,"ModeCallback.onCreated, paused = " + mModulePaused);
                return false;
            }

            LogUtil.i(TAG,"ModeCallback.onCreated, mode = " + subMode + " mNeedCreateSession = " + mNeedCreateSession);

            subMode.onCameraIdWillChange(mSettingProxy.getCameraId());
            subMode.onCreate();
            if (mNeedCreateSession) {
                createCameraSessionAsync();
            }
            openModeAsync();
            return true;
        }

        /**
         * Tells the UI and the features. If the camera is already previewing, as in a mode switch
         * without a new session, the mode gets the existing session, the change type returns to
         * IDLE, preview is updated and both blurs stop; otherwise these steps happen later through
         * session configure and the first frame.
         */
        @Override
        public boolean onOpened(SubModeInterface subMode) {

            if (mModulePaused) {

                LogUtil.w(TAG,"ModeCallback.onOpened, paused = " + mModulePaused);

                return false;
            }

            int modeId = subMode.getModeId();

            LogUtil.i(TAG,"ModeCallback.onOpened, mode = " + subMode);

            mModuleOutputInterface.onModeOpened(modeId);

            mFeatureManager.onModeOpen(modeId);

            // Note: Send open event before update config or refresh repeat request.
            // Otherwise we will set config first, then open reset config.

            if (mCameraContext.isCurrentStateAlreadyPreview()) {

                // let mode use the areas value before first picture
                mSubMode.onSessionConfigured(mCaptureSession,false);

                LogUtil.w(TAG,"ModeCallback.onOpened, AlreadyPreview update mModuleChangedType=" + mModuleChangedType + "->" + MODULE_CHANGED_IDLE);
                mModuleChangedType = MODULE_CHANGED_IDLE;
                updatePreviewCaptureRequestAsync(false);
                mModuleOutputInterface.stopChangeModeBlur();
                mModuleOutputInterface.stopSwitchCameraBlur();
            }

            return true;
        }

        /**
         * The mode releases GL resources and the features learn of the close; returning true lets
         * ModeContext go on to the new mode at once.
         */
        @Override
        public boolean onPendingClose(SubModeInterface subMode) {

            LogUtil.i(TAG,"ModeCallback.onPendingClose, mode = " + subMode);

            mCloseModeCondition.open();

            if (subMode != null) {
                subMode.releaseGLResource();
            }

            int modeId = subMode.getModeId();

            mFeatureManager.onModeClose(modeId);

            // Do not wait, continue openNewMode


            return true;
        }

        /**
         * The mode is destroyed. If the camera is still open, mSubMode is kept in
         * mCameraSyncReleaseSubMode and, while previewing with a session, captures are aborted on
         * the module thread; abortCapturesEnd or the camera close then calls onCameraSyncRelease.
         * With the camera already closed the release happens at once. Finally the mode reference
         * is cleared and the UI told.
         */
        @Override
        public boolean onClosed(SubModeInterface subMode) {

            LogUtil.i(TAG,"ModeCallback.onClosed, mode = " + subMode);

            int modeId = subMode.getModeId();

            subMode.onDestroy();

            if (!mCameraContext.isCurrentStateAlreadyClose()) {
                // Save this closed mode to release it once captures are aborted
                mCameraSyncReleaseSubMode = mSubMode;
                if (mCameraContext.isCurrentStateAlreadyPreview() && mCaptureSession != null) {
                    mModuleExecutor.submit(new ParamsCommand() {
                        @Override
                        public void execute(Object... p) {
                            mCameraContext.abortCaptures(mCaptureSession);
                        }
                    });
                }
            } else {
                mCameraSyncReleaseSubMode = null;
                subMode.onCameraSyncRelease();
            }

            mSubMode = null;

            mModuleOutputInterface.onModeClosed(modeId);

            return true;
        }
    }

    /**
     * Setting events; most update the cached sizes and then recreate the session or defer that to
     * a change already in progress.
     */
    private class SettingContextListener extends SettingContextOutStatusAdapter {

        /**
         * The sizes are stored even while paused so the next session uses them. No session is
         * created when the previous size was 8160x6144 after initialization, or when a SAT camera
         * gets 8160x6144. The first notification marks sizes initialized and creates a session;
         * later ones claim CAPTURE_SIZE, and if another change already holds the type only
         * mNeedCreateSession is set.
         */
        @Override
        public void onPictureSizeChanged(Size captureSize, Size previewSize) {

            int cameraId = mSettingProxy.getCameraId();

            LogUtil.i(TAG, "on capture size changed, capture size: " + mCaptureSize + " -> " + captureSize
                + ", preview size: " + mPreviewSize + " -> " + previewSize
                + ", initialized = " + mCaptureSizeInitialized+", mModuleChangedType="+ mModuleChangedType
                + ", cameraId=" + cameraId);

            Size oldCaptureSize = mCaptureSize;

            mCaptureSize = captureSize;
            mPreviewSize = previewSize;

            if (mModulePaused) {
                LogUtil.i(TAG, "on capture size changed, paused = " + mModulePaused);
                return;
            }
            // 50M picture size: skip recreating the session
            if ((oldCaptureSize != null && mCaptureSizeInitialized && oldCaptureSize.equals(new Size(8160, 6144)))
                || (Utils.isSatCamera(cameraId) && captureSize.equals(new Size(8160, 6144)))) {
                LogUtil.e(TAG, "onPictureSizeChanged returned by 50M");
                return;
            }
            if (mCaptureSizeInitialized) {
                updateChangedTypeRefAnimateBlur(MODULE_CHANGED_CAPTURE_SIZE);
                if (mModuleChangedType!= MODULE_CHANGED_CAPTURE_SIZE) {
                    mNeedCreateSession = true;
                    return;
                }
            } else {
                mCaptureSizeInitialized = true;
            }

            // The queued command calls createCameraSessionAsync, which queues the real creation,
            // so the session work runs two module commands later.
            ParamsCommand command = new ParamsCommand() {

                @Override
                public void execute(Object... p) {

                    if (mModulePaused) {
                        LogUtil.w(TAG, "on capture size changed, paused = " + mModulePaused);
                        return;
                    }

                    LogUtil.i(TAG, "on capture size changed, camera state = " + mCameraContext.getState());

                    createCameraSessionAsync();
                }
            };

            mModuleExecutor.submit(command);
        }

        /**
         * Mode 5 with a frame rate preference and a known previous size marks a width change
         * between 3840 and 1920, either way, when isVideoSatOnly1080p30fpsSupport is set and the
         * rate is "60" or "30", or otherwise when is4k60SupportSat is off and the rate is "60".
         * Example: 3840 to 1920 at "60" with isSupportSAT on and is4k60SupportSat off stores the
         * new sizes and profile but creates no session.
         */
        @Override
        public void onVideoQualityChanged(Size captureSize, Size previewSize, CamcorderProfile profile) {

            LogUtil.i(TAG, "on video quality changed, capture size: " + mCaptureSize + " -> " + captureSize
                + ", preview size: " + mPreviewSize + " -> " + previewSize
                + ", video profile = " + mCamcorderProfile + ", initialized = " + mCaptureSizeInitialized
                + ", mModuleChangedType="+mModuleChangedType);

            boolean isNeedSkipRecreateSession = false;
            Size oldCaptureSize = mCaptureSize;
            if (mModuleReference != null && oldCaptureSize !=null
                ) {
                CameraPreference videoFpsPref = mModuleReference.getSettingProxy().getCameraPreference("pref_video_fps_key");
                SubModeInterface subMode = mSubMode;
                if (subMode!=null && videoFpsPref != null &&  subMode.getModeId() == 5 ) {
                    int oldCaptureSizeWidth = oldCaptureSize.getWidth();
                    int captureSizeWidth = captureSize.getWidth();
                    if (ProductConfig.isVideoSatOnly1080p30fpsSupport && ("60".equals(videoFpsPref.getValue())
                        || "30".equals(videoFpsPref.getValue()))) {
                        isNeedSkipRecreateSession = (oldCaptureSizeWidth ==3840 && captureSizeWidth == 1920)
                            || (oldCaptureSizeWidth ==1920 && captureSizeWidth == 3840);
                    }else if (!ProductConfig.is4k60SupportSat && "60".equals(videoFpsPref.getValue())) {
                        isNeedSkipRecreateSession = (oldCaptureSizeWidth ==3840 && captureSizeWidth == 1920)
                            || (oldCaptureSizeWidth ==1920 && captureSizeWidth == 3840);
                    }
                    LogUtil.i(TAG, "onVideoQualityChanged: isNeedSkipRecreateSession:" + isNeedSkipRecreateSession
                        + "," + oldCaptureSizeWidth +"->" + captureSizeWidth + ",fps:" + videoFpsPref.getValue(), new Throwable());
                }
            }

            mCaptureSize = captureSize;
            mPreviewSize = previewSize;
            mCamcorderProfile = profile;

            if (mModulePaused) {
                LogUtil.i(TAG, "on video quality changed, paused = " + mModulePaused);
                return;
            }
            // The skip applies only with SAT support and without is4k60SupportSat, after the new
            // values have been stored.
            if (ProductConfig.isSupportSAT && !ProductConfig.is4k60SupportSat && isNeedSkipRecreateSession) {
                LogUtil.i(TAG, "video does not support SAT, camera id will change, need skip this recreateSession");
                return;
            }
            if (mCaptureSizeInitialized) {
                updateChangedTypeRefAnimateBlur(MODULE_CHANGED_CAPTURE_SIZE);
                if (mModuleChangedType!= MODULE_CHANGED_CAPTURE_SIZE) {
                    mNeedCreateSession = true;
                    return;
                }
            } else {
                mCaptureSizeInitialized = true;
            }

            ParamsCommand command = new ParamsCommand() {

                @Override
                public void execute(Object... p) {

                    if (mModulePaused) {
                        LogUtil.w(TAG, "on video quality changed, paused = " + mModulePaused);
                        return;
                    }

                    LogUtil.i(TAG, "on video quality changed, camera state = " + mCameraContext.getState());

                    createCameraSessionAsync();
                }
            };

            mModuleExecutor.submit(command);
        }

        /**
         * Lets features prepare before a camera change begins.
         */
        @Override
        public void beforeCameraChange(int cameraId, int type) {
            if (mFeatureManager != null) {
                mFeatureManager.beforeCameraChange(cameraId, type);
            }
        }

        /**
         * Ignored while paused or without a mode, and also when isSupportLocalPanorama is off and
         * the open device already has the requested id. Change type 1 claims the rotate blur, any
         * other value the plain camera blur. With a mode tag, the mode close-and-recreate is
         * queued before the camera close-and-reopen, so the old mode closes first.
         */
        @Override
        public void onCameraIdWillChange(int cameraId, int type, CameraModeTag cameraModeTag) {

            LogUtil.i(TAG, "on camera id will change, paused = " + mModulePaused + ", to camera id: " + cameraId + ", to mode: " + cameraModeTag+
                ", changeType: " + type);

            if (mModulePaused) {
                return;
            }

            SubModeInterface subMode = mSubMode;

            if (!ProductConfig.isSupportLocalPanorama&& mCameraDevice != null && String.valueOf(cameraId).equals(mCameraDevice.getId()) || subMode == null) {
                LogUtil.i(TAG, "on camera id changed, camera may be already open or subMode is null, filter this notify...");
                return;
            }

            LogUtil.i(TAG, "on camera id will change, mModuleChangeType= " + mModuleChangedType);

            int changedType = type == 1 ?
                MODULE_CHANGED_CAMERA_ID_ROTATE_BLUR : MODULE_CHANGED_CAMERA_ID_BLUR;
            updateChangedTypeRefAnimateBlur(changedType);

            if (cameraModeTag == null) {

                ParamsCommand closeCameraThanOpenNewCommand = getCloseCameraThanOpenNewCommand(cameraId);

                mModuleExecutor.submit(closeCameraThanOpenNewCommand);
            } else {

                ParamsCommand closeModeThanOpenNewCommand = getCloseModeThanOpenNew(cameraModeTag, true);
                ParamsCommand closeCameraThanOpenNewCommand = getCloseCameraThanOpenNewCommand(cameraId);

                mModuleExecutor.submit(closeModeThanOpenNewCommand);
                mModuleExecutor.submit(closeCameraThanOpenNewCommand);
            }
        }

        /**
         * Forwarded to the mode on the module thread with the id passed as a command parameter.
         */
        @Override
        public void onCameraIdChanged(int cameraId, int type) {

            mModuleExecutor.submit(new ParamsCommand(cameraId) {

                @Override
                public void execute(Object... p) {

                    if(mModulePaused) {
                        LogUtil.w(TAG, "on camera id changed execute, paused = " + mModulePaused);
                        return;
                    }

                    SubModeInterface subMode = mSubMode;

                    if (subMode != null) {
                        subMode.onCameraIdChanged((Integer)p[0]);
                    }
                }
            });
        }

        /**
         * With a stream configuration change the new sizes, and for video the profile, are stored
         * before the paused check so they survive a pause. A switch to the same mode id is
         * ignored. A switch from video to non-video marks mIsVideoToPhoto; the mode change claims
         * MODE, and a stream change also sets mNeedCreateSession so that onCreated for the new
         * mode creates the session.
         */
        @Override
        public void onCameraModeTagChanged(ModeChangeMessage message) {

            boolean isStreamConfigChanged = message.isStreamConfigChanged();
            if (isStreamConfigChanged) {
                Size outCaptureSize = message.getPictureSize();
                Size outPreviewSize = message.getPreviewSize();
                if (message.isVideoMode()) {
                    mCamcorderProfile = message.getProfile();
                    LogUtil.i(TAG, "video quality will change when mode changed, capture size: " + mCaptureSize + " -> " + outCaptureSize
                        + ", preview size: " + mPreviewSize + " -> " + outPreviewSize
                        + ", video profile = " + mCamcorderProfile + ", initialized = " + mCaptureSizeInitialized);
                } else {
                    LogUtil.i(TAG, "size will change when mode changed, capture size: " + mCaptureSize + " -> " + outCaptureSize
                        + ", preview size: " + mPreviewSize + " -> " + outPreviewSize
                        + ", initialized = " + mCaptureSizeInitialized);
                }

                mCaptureSize = outCaptureSize;
                mPreviewSize = outPreviewSize;
            }

            if (mModulePaused) {
                LogUtil.i(TAG, "on mode changed, paused = " + mModulePaused);
                return;
            }

            SubModeInterface subMode = mSubMode;

            if (subMode == null) {
                LogUtil.e(TAG, "on mode changed, mSubMode is null...");
                return ;
            }

            int oldModeId = subMode.getModeId();
            int newModeId = message.getNewMode();

            if (oldModeId == newModeId) {

                // Don't change when mode not changed.
                LogUtil.e(TAG, "on mode changed, same mode!!!");

                return;
            }

            if(CameraModeTag.isVideoMode(oldModeId) && !CameraModeTag.isVideoMode(newModeId)) {
                mIsVideoToPhoto = true;
            }

            LogUtil.i(TAG, "on mode changed, " + oldModeId + " -> " + newModeId + ", mModuleChangeType=" + mModuleChangedType);

            updateChangedTypeRefAnimateBlur(MODULE_CHANGED_MODE);

            if (isStreamConfigChanged) {
                mNeedCreateSession=true;
                if (mCaptureSizeInitialized) {
                    updateChangedTypeRefAnimateBlur(MODULE_CHANGED_CAPTURE_SIZE);
                } else {
                    mCaptureSizeInitialized = true;
                }
            }

            ParamsCommand closeModeThanOpenNewCommand = getCloseModeThanOpenNew(
                message.getNextModeTag(), message.isStreamConfigChanged());

            mModuleExecutor.submit(closeModeThanOpenNewCommand);
        }

        /**
         * Every change goes to the mode. A filter value of "0" resets focus and face UI, a save
         * path change goes to storage, the HDR and video-night keys under isSPRD reset the UI and
         * recreate the session, and any key listed by SettingKeys.needRecreateSession also
         * recreates it.
         */
        @Override
        public void onPreferenceValueChanged(String key, final String value) {

            LogUtil.i(TAG, "on preference value changed, key = " + key + ", value = " + value);

            SubModeInterface subMode = mSubMode;

            if (subMode != null) {
                subMode.onSharedPreferenceChanged(key, value);
            }

            if (key.equalsIgnoreCase("pref_filter_key") && value.equalsIgnoreCase("0")) {
                mFeatureManager.onUpdateFocusAndFaceUI(false);
            } else if ("pref_save_pos_key".equals(key)) {
                mStorageProxy.onSaverPathChanged(value);
            }
            if (ProductConfig.isSPRD && (key.equalsIgnoreCase("pref_hdr_d_key")|| key.equalsIgnoreCase("pref_video_night_key"))) {
                mFeatureManager.onUpdateFocusAndFaceUI(false);
                createCameraSessionAsync();
            }
            if (SettingKeys.needRecreateSession(key)) {
                createCameraSessionAsync();
            }
        }

        /**
         * Runs on the caller's thread and applies the command to both the mode builder and the
         * base builder, so the setting is kept when the mode builder is dropped at the next
         * session creation. The preview refresh is queued.
         */
        @Override
        public void applyConfigToCaptureRequestSync(ParamsCommand command, boolean updatePreview) {

            if (mModePreviewRequestBuilder != null) {
                command.execute(mModePreviewRequestBuilder);
            }

            if (mPreviewRequestBuilder != null) {
                command.execute(mPreviewRequestBuilder);
            }

            if (updatePreview) {
                setRepeatingAsync();
            }
        }

        /**
         * Applies only to the current builder and then uses the flash-off-then-restore refresh
         * with the given value.
         */
        @Override
        public void applyConfigToCaptureRequestSyncForQc(ParamsCommand command, boolean updatePreview, String value) {
            CaptureRequest.Builder mRequestBuilder = getCurrentRequestBuilder();
            if (mRequestBuilder == null) {
                LogUtil.w(TAG, "apply config to capture request, builder = null");
                return;
            }

            command.execute(mRequestBuilder);

            if (updatePreview) {
                refreshPreviewCaptureRequestAsyncForQc(value);
            }
        }

        @Override
        public void updatePreview() {
            setRepeatingAsync();
        }

    }

    /**
     * Hooks that CameraContext calls during open and session setup.
     */
    private class CameraDependency implements CameraContext.ModuleDependency {

        /**
         * The mode and the features learn the new camera id before the open starts.
         */
        @Override
        public void onCameraOpenStart(int cameraId) {

            SubModeInterface subMode = mSubMode;

            if (subMode != null) {

                subMode.onCameraIdWillChange(cameraId);
            }

            mFeatureManager.onCameraIdChange(cameraId);
        }

        /**
         * Sets the reconfigure flag so preview cannot start until the surface has been attached.
         * If a texture exists, a mode 5 preview 3840 wide is lowered to 1920x1080 before the UI is
         * told; example: 3840x2160 becomes 1920x1080. The mode then builds outputs from the
         * possibly null texture, session keys are cached from the builder after the mode has
         * configured it, and the input configuration and initial request complete the parameters.
         */
        @Override
        public CameraContext.SessionParameters getCreateSessionParams() {

            SubModeInterface subMode = mSubMode;

            LogUtil.i(TAG,"get create session params, preview size = " + mPreviewSize + ", capture size = " + mCaptureSize + ", sub mode = " + subMode);

            mReconfigTexturePreviewFlag = true;
            SurfaceTexture previewTexture = mModuleOutputInterface.getSurfaceTexture();
            LogUtil.w(TAG,"getCreateSessionParams: surfaceTexture=" + previewTexture);

            if (previewTexture != null) {
                if (subMode.getModeId() == 5 && mPreviewSize.getWidth() == 3840) {
                    mPreviewSize = new Size(1920, 1080);
                }
                mModuleOutputInterface.onPreviewSurfaceConfigured(mPreviewSize);
            }

            List<OutputConfiguration> modeOutputConfigs = subMode.configOutputStream(
                    previewTexture,
                    mPreviewSize,
                    mCaptureSize,
                    mPreviewRequestBuilder);
            cacheSessionTags(mPreviewRequestBuilder);

            InputConfiguration inputConfiguration = subMode.configInputStream(
                    mPreviewSize,
                    mCaptureSize,
                    mPreviewRequestBuilder);

            int sessionType = subMode.getSessionType();

            CaptureRequest request = mPreviewRequestBuilder == null ? null : mPreviewRequestBuilder.build();

            return new CameraContext.SessionParameters(
                    sessionType,
                    modeOutputConfigs,
                    null,
                    inputConfiguration,
                    request);
        }

        /**
         * Forwarded so the UI knows the session request was issued.
         */
        @Override
        public void onCreateCaptureSessionExecuted() {

            mModuleOutputInterface.onCreateSessionExecuted();
        }

        /**
         * Runs even while paused, only logging that state. Features switch to previewing, the UI
         * is told, and an opened mode gets onPreviewStarted.
         */
        @Override
        public void onFirstCaptureCompletedArrived() {

            if (mModulePaused) {
                LogUtil.i(TAG,"on first capture completed arrived, paused = " + mModulePaused);
            }

            LogUtil.i(TAG,"onFirstCaptureCompletedArrived");
            mFeatureManager.onDeviceStateChange(IFeature.DeviceState.PREVIEWING);
            mModuleOutputInterface.onPreviewCaptureArrived();

            SubModeInterface subMode = mSubMode;

            if (subMode != null && subMode.isOpened()) {
                subMode.onPreviewStarted();
            }
        }

        @Override
        public void updateCloseCondition() {

            updateConditions();
        }

        /**
         * Second half of the deferred release started in ModeCallback.onClosed, reached once
         * CameraContext has finished aborting captures.
         */
        @Override
        public void abortCapturesEnd() {
            if (mCameraSyncReleaseSubMode != null) {
                mCameraSyncReleaseSubMode.onCameraSyncRelease();
            }
            mCameraSyncReleaseSubMode = null;
        }

    }

    /**
     * ModeContext reads the current mode and reports state changes through this.
     */
    private class ModeDependency implements ModeContext.ModuleDependency {

        @Override
        public void updateCloseCondition() {

            updateConditions();
        }

        @Override
        public SubModeInterface getSubMode() {

            return mSubMode;
        }
    }

    /**
     * Entry points for UI actions. They run on the calling thread; those that need a mode return
     * early without one, and several also ask whether the mode accepts captures.
     */
    public class ModuleInputImpl implements ModuleInputInterface {

        /**
         * Log lines from this inner class use this tag instead of the outer one.
         */
        public String TAG = "ModuleInputImpl";

        /**
         * The click goes to the feature manager, with which FeatureListenerImpl is registered as
         * shutter listener in the constructor; there the actual capture is decided.
         */
        @Override
        public void handleShutterButtonClick(int keyCode) {

            if(mFeatureManager!= null){
                mFeatureManager.onShutterButtonClicked();
            }
        }

        /**
         * The mode must accept the video shutter before the click is routed like a photo click.
         */
        @Override
        public void handleVideoShutterButtonClick() {
            SubModeInterface subMode = mSubMode;

            if (subMode == null) {

                LogUtil.w(TAG, "handleVideoShutterButtonClick, sub mode = " + subMode);

                return;
            }

            if (!subMode.isVideoShutterAccessible()) {

                LogUtil.w(TAG, "handleVideoShutterButtonClick execute, can't shutter");

                return;
            }
            handleShutterButtonClick(0);
        }

        @Override
        public void handleShutterButtonLongPressed() {
            if(mFeatureManager!= null){
                mFeatureManager.onShutterButtonLongPressed();
            }
        }

        @Override
        public void handleShutterButtonLongPressCanceled() {
            if(mFeatureManager!= null){
                mFeatureManager.onShutterButtonLongPressCanceled();
            }
        }

        /**
         * Needs a mode that accepts captures and storage with room to save; only IVideoMode modes
         * take snapshots.
         */
        @Override
        public void    handleVideoSnapshotButtonClick() {

            SubModeInterface subMode = mSubMode;


            if (subMode == null) {

                LogUtil.w(TAG, "handleVideoSnapshotButtonClick, sub mode = " + subMode);

                return;
            }

            if (!subMode.isCaptureAccessible()) {

                LogUtil.w(TAG, "handleVideoSnapshotButtonClick execute, can't shutter");

                return;
            }
            if (!mStorageProxy.isFileCanSave()) {
                LogUtil.w(TAG, "onShutterButtonClick execute, can't shutter now. storage is full");
                return;
            }

            if (subMode instanceof IVideoMode) {

                ((IVideoMode) subMode).onVideoSnapshotButtonClick();
            }
        }

        @Override
        public void handleVideoShutterButtonLongPressed() {

            SubModeInterface subMode = mSubMode;


            if (subMode == null) {

                LogUtil.w(TAG, "handleVideoPauseButtonClick, sub mode = " + subMode);

                return;
            }

            if (subMode instanceof IVideoMode) {

                ((IVideoMode) subMode).onVideoShutterButtonLongPressed();
            }
        }

        @Override
        public void handleVideoShutterButtonLongPressCanceled() {

            SubModeInterface subMode = mSubMode;


            if (subMode == null) {

                LogUtil.w(TAG, "handleVideoPauseButtonClick, sub mode = " + subMode);

                return;
            }

            if (subMode instanceof IVideoMode) {

                ((IVideoMode) subMode).onVideoShutterButtonLongPressCanceled();
            }
        }

        /**
         * Same gate as snapshots without the storage check; only IVideoMode modes handle it.
         */
        @Override
        public void handleVideoPauseButtonClick() {

            SubModeInterface subMode = mSubMode;


            if (subMode == null) {

                LogUtil.w(TAG, "handleVideoPauseButtonClick, sub mode = " + subMode);

                return;
            }

            if (!subMode.isCaptureAccessible()) {

                LogUtil.w(TAG, "handleVideoPauseButtonClick execute, can't shutter");

                return;
            }

            if (subMode instanceof IVideoMode) {

                ((IVideoMode) subMode).onVideoPauseResumeButtonClick();
            }
        }

        @Override
        public void handleZoomIndicatorClick(float zoomRatio) {

            SubModeInterface subMode = mSubMode;


            if (subMode == null) {

                LogUtil.w(TAG, "handleVideoPauseButtonClick, sub mode = " + subMode);

                return;
            }

            if (!subMode.isCaptureAccessible()) {

                LogUtil.w(TAG, "handleVideoPauseButtonClick execute, can't shutter");

                return;
            }

            subMode.onZoomIndicatorClick(zoomRatio);
        }

        @Override
        public void handleTeleHelperViewSurfaceTextureAvailable(SurfaceTexture surfaceTexture) {

            SubModeInterface subMode = mSubMode;


            if (subMode == null) {

                LogUtil.w(TAG, "handleVideoPauseButtonClick, sub mode = " + subMode);

                return;
            }

            if (!subMode.isCaptureAccessible()) {

                LogUtil.w(TAG, "handleVideoPauseButtonClick execute, can't shutter");

                return;
            }

            subMode.onTeleHelperViewSurfaceTextureAvailable(surfaceTexture);
        }

        /**
         * Preview stops while the video review shows and restarts when it hides, both through
         * ModuleRequester.
         */
        @Override
        public void handleVideoReviewShow() {

            SubModeInterface subMode = mSubMode;


            if (subMode == null) {
                LogUtil.w(TAG, "handleVideoReviewShow, sub mode = " + subMode);
                return;
            }
            mModuleRequester.stopPreview();
        }

        @Override
        public void handleVideoReviewHide() {

            SubModeInterface subMode = mSubMode;


            if (subMode == null) {
                LogUtil.w(TAG, "handleVideoReviewHide, sub mode = " + subMode);
                return;
            }
            mModuleRequester.restartPreview();
        }

        @Override
        public void handleThirdPartyFinishClick(boolean isSecureCamera, Uri imageUri, Intent insideData) {

            SubModeInterface subMode = mSubMode;

            if (subMode != null) {
                subMode.onThirdPartyReviewFinished();
            }
        }

        /**
         * The review node is removed from the UI before the mode is told the review ended.
         */
        @Override
        public void handleThirdPartyRedoClick() {
            SubModeInterface subMode = mSubMode;
            mModuleReference.getModuleOutput().removeThirdLaunchReviewNode();

            if (subMode != null) {
                subMode.onThirdPartyReviewFinished();
            }
        }

        /**
         * The mode receives the confirm and then the end of the review.
         */
        @Override
        public void handleThirdPartyConfirmClick() {
            SubModeInterface subMode = mSubMode;
            if (subMode != null) {
                subMode.onThirdPartyConfirmClick();
                subMode.onThirdPartyReviewFinished();
            }
        }

        @Override
        public void onPanoramaViewInited(int displayWidth, int displayHeight) {
            SubModeInterface subMode = mSubMode;
            if (subMode instanceof IPanoramaMode) {
                ((IPanoramaMode) subMode).onPanoramaViewInited(displayWidth, displayHeight);
            }
        }

        @Override
        public void onPanoramaDirectionBtnClicked(int type) {
            SubModeInterface subMode = mSubMode;
            if (subMode instanceof IPanoramaMode) {
                ((IPanoramaMode) subMode).onPanoramaDirectionBtnClicked(type);
            }
        }

        @Override
        public void restTouchFocus() {
            if (mFeatureManager != null) {
                mFeatureManager.restTouchFocus();
            }
        }

        /**
         * Only packets marked for a third-party caller are sent back to the mode for review.
         */
        @Override
        public void handleImagePostProcessDone(StoragePacket storagePacket) {

            SubModeInterface subMode = mSubMode;

            if (subMode != null && storagePacket.mThirdParty) {

                subMode.reviewImageToCaller(storagePacket.mData, storagePacket.mWidth, storagePacket.mHeight);
            }
        }

        @Override
        public void handlePreProcessDone(StoragePacket storagePacket) {

            SubModeInterface subMode = mSubMode;

            if (subMode != null) {
                subMode.handlePreProcessDone(storagePacket);
            }
        }

        @Override
        public void handleProcessFailed() {

            SubModeInterface subMode = mSubMode;

            if (subMode != null) {
                subMode.handleProcessFailed();
            }
        }

        /**
         * Wraps the call as a CMD_UI_MSG_INPUT message with the UI code in arg1 and the argument
         * in arg2, which ModuleHandler passes to the mode on the module thread. Example: delay 300
         * delivers it after 300 ms, and a delay of 0 or less sends it at once.
         */
        @Override
        public void postMessageToMode(int what, int arg, Object obj, int delay) {

            Message msg = Message.obtain(mModuleHandler, ModuleContext.CMD_UI_MSG_INPUT, what, arg, obj);

            if (delay > 0) {
                mModuleHandler.sendMessageDelayed(msg, delay);
            } else {
                mModuleHandler.sendMessage(msg);
            }
        }

        @Override
        public void onEvChange(int newEvValue, int minValue, int maxValue) {
            if (mFeatureManager != null) {
                mFeatureManager.onEvChange(newEvValue, minValue, maxValue);
            }

            SubModeInterface subMode = mSubMode;
            if (subMode != null) {
                subMode.onEvChange(newEvValue, minValue, maxValue);
            }
        }

        @Override
        public void onEvChangeStart() {
            if (mFeatureManager != null) {
                mFeatureManager.onEvChangeStart();
            }
        }

        @Override
        public void onEvChangeEnd() {
            if (mFeatureManager != null) {
                mFeatureManager.onEvChangeEnd();
            }
        }

        @Override
        public void onExposureViewClear() {
            if (mFeatureManager != null) {
                mFeatureManager.onExposureViewClear();
            }
        }

        /**
         * Features get the tap first. For mode 5 a CMD_UI_SINGLE_TAG message is also sent, so the
         * mode handles the tap on the module thread.
         */
        @Override
        public void onSingleTapUp(int x, int y) {

            if (mFeatureManager != null) {
                mFeatureManager.onSingleTapUp(x, y);
            }

            SubModeInterface subMode = mSubMode;
            if (subMode != null && subMode.getModeId() == 5) {
                Message msg = Message.obtain(mModuleHandler, CMD_UI_SINGLE_TAG);
                mModuleHandler.sendMessage(msg);

            }
        }

        @Override
        public void onLongPressed(int x, int y) {
            if (mFeatureManager != null) {
                mFeatureManager.onLongPressed(x,y);
            }
        }

        @Override
        public void onDragMove(int value, int key, int pointerCount) {
            if (mFeatureManager != null) {
                mFeatureManager.onDragMove(value, key, pointerCount);
            }
        }

        @Override
        public void onDragEnd(int value, int key, int pointerCount) {
            if (mFeatureManager != null) {
                mFeatureManager.onDragEnd(value, key, pointerCount);
            }
        }

        @Override
        public void setZoomRatio(float ratio) {
            if (mFeatureManager != null) {
                mFeatureManager.setZoomRatio(ratio);
            }
        }
    }

    /**
     * Lets modes and features change requests, callbacks and the session through this class
     * instead of touching the camera directly.
     */
    public class ModuleRequester implements IModuleRequester {

        @Override
        public void setAsdCaptureCallback(CameraCaptureSession.CaptureCallback callback) {

            mAsdCaptureCallback = callback;
        }

        /**
         * Installs a builder and callback together. The builder takes over
         * getCurrentRequestBuilder until the next session creation clears it; the callback stays
         * until pause or until device references are dropped.
         */
        @Override
        public void registryModePreviewCaptureCallback(
                CaptureRequest.Builder builder,
                CameraCaptureSession.CaptureCallback callback) {

            mModePreviewRequestBuilder = builder;
            mModeCaptureCallback = callback;

            LogUtil.i(TAG,"registryModePreviewCaptureCallback, builder = " + mModePreviewRequestBuilder + ", callback = " + mModeCaptureCallback);
        }

        @Override
        public void removeUseCaseCallbacks() {
            mUseCaseCallbacks.clear();
        }

        @Override
        public void addUseCaseCaptureCallback(CameraCaptureSession.CaptureCallback callback) {
            mUseCaseCallbacks.add(callback);
        }

        @Override
        public void setModeCaptureCallback(CameraCaptureSession.CaptureCallback callback) {
            mModeCaptureCallback = callback;
        }

        @Override
        public void setModeCaptureBuilder(CaptureRequest.Builder builder) {
            mModePreviewRequestBuilder = builder;
        }

        /**
         * A forced update always queues a refresh; otherwise it runs only when no change is in
         * progress and the camera is already previewing, and a skipped refresh is not retried
         * later.
         */
        @Override
        public void updatePreview(boolean force) {
            if (force) {
                LogUtil.i(TAG, "updatePreview: forceUpdate==true");
                setRepeatingAsync();
            } else {
                if (mModuleChangedType == MODULE_CHANGED_IDLE && mCameraContext.isCurrentStateAlreadyPreview()) {
                    LogUtil.i(TAG, "updatePreview: forceUpdate==false");
                    setRepeatingAsync();
                } else {
                    LogUtil.w(TAG, "updatePreview: skipped, force=false, mModuleChangedType="+mModuleChangedType+ ", preview="+mCameraContext.isCurrentStateAlreadyPreview());
                }
            }
        }

        /**
         * Writes the key only into the current builder, on the caller's thread, and refreshes
         * preview asynchronously under the same gate as updatePreview; a key the builder rejects
         * is logged.
         */
        @Override
        public <T> void set(CaptureRequest.Key<T> key, T value, boolean updatePreview) {

            CaptureRequest.Builder builder = getCurrentRequestBuilder();

            if (builder != null) {

                try {
                    builder.set(key, value);

                    if (updatePreview) {
                        if (mModuleChangedType == MODULE_CHANGED_IDLE && mCameraContext.isCurrentStateAlreadyPreview()) {
                            setRepeatingAsync();
                        } else {
                            LogUtil.w(TAG, "failed to set key=" + key+",v="+value+" for mModuleChangedType="+mModuleChangedType
                                + ", preview="+mCameraContext.isCurrentStateAlreadyPreview());
                        }
                    }
                } catch (IllegalArgumentException e) {
                    LogUtil.e(TAG, "set CaptureRequest failed: " + key, e);
                }
            }
        }

        /**
         * Like set, but the repeating request is sent at once on the caller's thread through
         * setRepeating.
         */
        @Override
        public <T> void setSync(CaptureRequest.Key<T> key, T value, boolean updatePreview) {
            CaptureRequest.Builder builder = getCurrentRequestBuilder();
            if (builder != null) {
                try {
                    builder.set(key, value);
                    if (updatePreview) {
                        if (mModuleChangedType == MODULE_CHANGED_IDLE && mCameraContext.isCurrentStateAlreadyPreview()) {
                            setRepeating(builder, mPreviewCaptureCallback);
                        } else {
                            LogUtil.w(TAG, "failed to set key=" + key+",v="+value+" for mModuleChangedType="+mModuleChangedType
                                + ", preview="+mCameraContext.isCurrentStateAlreadyPreview());
                        }
                    }
                } catch (IllegalArgumentException e) {
                    LogUtil.e(TAG, "set CaptureRequest failed: " + key, e);
                }

            }
        }

        @Override
        public void restartPreview() {

            ModuleContext.this.restartPreview();
        }

        /**
         * The no-argument form counts as a mode change for the blur.
         */
        @Override
        public void recreateSession() {

            recreateSession(MODULE_CHANGED_MODE);
        }

        /**
         * Claims the change type if none is held, then queues a command that calls
         * createCameraSessionAsync, which resets the type to IDLE and queues the real creation.
         */
        @Override
        public void recreateSession(int type) {

            updateChangedTypeRefAnimateBlur(type);

            ParamsCommand command = new ParamsCommand() {

                @Override
                public void execute(Object... p) {

                    if (mModulePaused) {
                        LogUtil.w(TAG, "on capture size changed, paused = " + mModulePaused);
                        return;
                    }

                    LogUtil.i(TAG, "on capture size changed, camera state = " + mCameraContext.getState());

                    createCameraSessionAsync();
                }
            };

            mModuleExecutor.submit(command);
        }

        /**
         * A null builder means the current builder, and a null feature means all features
         * configure it.
         */
        @Override
        public void configCaptureRequestViaFeatures(IFeature feature, CaptureRequest.Builder builder) {
            if (builder == null) {
                builder = getCurrentRequestBuilder();
            }
            if (feature == null) {
                mFeatureManager.configCaptureRequest(builder);
            } else {
                mFeatureManager.configCaptureRequest(feature,builder);
            }
        }

        @Override
        public void submitToModuleExecutor(ParamsCommand command) {

            mModuleExecutor.submit(command);
        }

        @Override
        public void submitToModuleExecutor(ParamsCommand command, long delay) {

            mModuleExecutor.submit(command, delay);
        }

        @Override
        public void removeCommand(ParamsCommand command) {

            mModuleExecutor.removeCommand(command);
        }
        @Override
        public boolean triggerShutterButtonClicked(int delay) {

            return mFeatureManager.triggerShutterButtonClicked(delay);
        }

        @Override
        public boolean triggerShutterButtonLongPressed(int delay) {

            return mFeatureManager.triggerShutterButtonLongPressed(delay);
        }

        @Override
        public void onShutterCanceled(int delay) {
            mFeatureManager.onShutterCanceled(delay);
        }

        @Override
        public boolean isFilterOn() {
            return mSettingProxy.isFilterOn();
        }

        @Override
        public int getFilterId() {
            return mSettingProxy.getFilterId();
        }

        @Override
        public int getColorModeId() {
            return mSettingProxy.getColorModeId();
        }

        @Override
        public boolean isMirror() {
            return mSettingProxy.isMirror();
        }

        @Override
        public boolean isFrontCam() {
            return Utils.isFrontCamera(getCameraId());
        }

        @Override
        public int getCameraId() {
            return mSettingProxy.getCameraId();
        }

        @Override
        public boolean isThirdParty() {
            return mSettingProxy.isThirdParty();
        }

        @Override
        public int getWaterMarkStatus() {
            return mSettingProxy.getWaterMarkStatus();
        }

        @Override
        public boolean isQuickThumbnailDisabled() {
            return mSettingProxy.isQuickThumbnailDisabled();
        }

        @Override
        public String getPreferenceValueForKey(String key) {
            return mSettingProxy.getPreferenceValueFromKey(key);
        }

        @Override
        public int getCaptureOrientation() {
            return mSettingProxy.getCaptureOrientation();
        }

        @Override
        public void applyPrefValueToCaptureRequestBuilder(CaptureRequest.Builder builder, int cameraId) {
            mSettingProxy.applyPrefValueToCaptureRequestBuilder(builder, cameraId);
        }

        /**
         * The capture and video notifications below move the feature device state between
         * capturing, recording and previewing, and forward to the UI when it is bound.
         */
        @Override
        public void onImageCaptureStart() {

            mFeatureManager.onDeviceStateChange(IFeature.DeviceState.CAPTURING);

            if (mModuleOutputInterface != null) {
                mModuleOutputInterface.onImageCaptureStart();
            }
        }

        @Override
        public void onImageCaptureEnd() {
            mFeatureManager.onDeviceStateChange(IFeature.DeviceState.PREVIEWING);
            if (mModuleOutputInterface != null) {
                mModuleOutputInterface.onImageCaptureEnd();
            }
        }

        /**
         * Same as a normal end, and the last thumbnail is loaded again.
         */
        @Override
        public void onImageCaptureFail() {

            mFeatureManager.onDeviceStateChange(IFeature.DeviceState.PREVIEWING);

            if (mModuleOutputInterface != null) {
                mModuleOutputInterface.onImageCaptureEnd();
            }

            mStorageProxy.getLastThumbnail();
        }

        /**
         * Modes call this at capture start and end; onPause waits on it for up to 4.5 s.
         */
        @Override
        public void updateCaptureCondition(boolean capturing) {
            mModuleCondition.onCapturing(capturing);
        }

        @Override
        public void onPanoramaCaptureStart() {
            mFeatureManager.onDeviceStateChange(IFeature.DeviceState.CAPTURING);
            if (mModuleOutputInterface != null) {
                mModuleOutputInterface.onImageCaptureStart();
            }
        }

        @Override
        public void onPanoramaCaptureEnd() {
            mFeatureManager.onDeviceStateChange(IFeature.DeviceState.PREVIEWING);
            if (mModuleOutputInterface != null) {
                mModuleOutputInterface.onImageCaptureEnd();
            }
        }

        @Override
        public void onVideoCaptureResume() {
            mFeatureManager.onDeviceStateChange(IFeature.DeviceState.RECORDING);
        }

        @Override
        public void onVideoCaptureStart(int type, double size) {
            mFeatureManager.onDeviceStateChange(IFeature.DeviceState.RECORDING);
            if (mModuleOutputInterface != null) {
                mModuleOutputInterface.onVideoCaptureStart(type, size);
            }
        }

        @Override
        public void onVideoCapturePause() {
            mFeatureManager.onDeviceStateChange(IFeature.DeviceState.PREVIEWING);
        }

        /**
         * The device state is not changed here; it returns to previewing in onVideoCaptureEnd.
         */
        @Override
        public void onVideoCaptureStop() {
            if (mModuleOutputInterface != null) {
                mModuleOutputInterface.onVideoCaptureStop(-1L, true);
            }
        }

        @Override
        public void onVideoCaptureEnd() {
            mFeatureManager.onDeviceStateChange(IFeature.DeviceState.PREVIEWING);
            if (mModuleOutputInterface != null) {
                mModuleOutputInterface.onVideoCaptureEnd();
            }
        }

        /**
         * The error is shown through UI message 102.
         */
        @Override
        public void onVideoCaptureError() {
            mFeatureManager.onDeviceStateChange(IFeature.DeviceState.PREVIEWING);
            if (mModuleOutputInterface != null) {
                mModuleOutputInterface.postMessageToUi(102, null, 0, 0);
            }
        }

        @Override
        public void onZoomChanged(float zoomRatio) {

            SubModeInterface subMode = mSubMode;

            if (subMode != null) {
                subMode.onZoomChanged(zoomRatio);
            }
        }

        @Override
        public void beforePreCapture() {
            SubModeInterface subMode = mSubMode;

            if (subMode != null) {
                subMode.beforePreCapture();
            }
        }

        @Override
        public void onPreCapture() {
            SubModeInterface subMode = mSubMode;

            if (subMode != null) {
                subMode.onPreCapture();
            }
        }

        @Override
        public Rect convertZoomRationToCropRegion(Rect scalerCrop, float ratio) {

            return mFeatureManager.convertZoomRationToCropRegion(scalerCrop, ratio);
        }

        @Override
        public boolean needAFLock() {

            SubModeInterface subMode = mSubMode;

            return subMode != null && subMode.needAFLock();
        }

        /**
         * False while paused, even if a mode is open.
         */
        @Override
        public boolean isOpened() {

            SubModeInterface subMode = mSubMode;

            return !mModulePaused && subMode != null && subMode.isOpened();
        }

        @Override
        public boolean isSupportTapScreenShutter() {
            SubModeInterface subMode = mSubMode;
            return subMode != null && subMode.isSupportTapScreenShutter();
        }

        @Override
        public boolean isModePreCaptureReady() {
            SubModeInterface subMode = mSubMode;
            return subMode != null && subMode.isModePreCaptureReady();
        }

        @Override
        public boolean isSurfaceCreated() {
            return mModuleOutputInterface != null && mModuleOutputInterface.isSurfaceCreated();
        }

        @Override
        public boolean isGLContextReady() {
            // The render thread's GL context is made with the preview surface.
            return isSurfaceCreated();
        }

        @Override
        public void addSessionTags(
            CaptureRequest.Builder builder
            ) {
            ModuleContext.this.addSessionTags(builder);
        }

        /**
         * The feature registered under 6 must be a ScreenFlashManager, because the cast is
         * unchecked.
         */
        @Override
        public boolean isScreenFlashing() {
            return ((ScreenFlashManager)mFeatureManager.getFeature(6)).isScreenFlashTriggered();
        }

        @Override
        public void postToRenderThread(Runnable runnable) {

            if (mModuleOutputInterface != null) {
                mModuleOutputInterface.runOnRenderThread(runnable);
            } else {
                LogUtil.e(TAG, "[postEventToRenderThread], mActivityInterface is null");
            }
        }

        @Override
        public void onTimerCancel() {
            SubModeInterface subMode = mSubMode;
            if (subMode != null) {
                subMode.onTimerCancel();
            }
        }

        @Override
        public void postToUiThread(Runnable runnable) {
            if (mModuleOutputInterface != null) {
                mModuleOutputInterface.postToUiThread(runnable);
            } else {
                LogUtil.e(TAG, "[postEventToUiThread], mActivity is null");
            }
        }

        /**
         * Posts to the context work thread; destroy quits that thread, so posts after destroy do
         * not run.
         */
        @Override
        public void postEventToContextWorkThread(Runnable runnable) {
            mContextWorkHandler.post(runnable);
        }

        @Override
        public void stopPreview() {

            ModuleContext.this.stopPreviewAsync();
        }
    }

    /**
     * Answers the UI's gating questions; most require the camera to be in the already-preview
     * state.
     */
    private class ModuleInterStatusImpl implements ModuleInterStatusInterface {

        /**
         * Preview must be running, features idle and the mode must accept captures; the reason for
         * a refusal is logged.
         */
        @Override
        public boolean isCaptureAccessible() {

            SubModeInterface subMode = mSubMode;

            boolean accessible = isPreviewStarted()
                && mFeatureManager.isIdle()
                && subMode != null
                && subMode.isCaptureAccessible();

            if (!accessible) {

                LogUtil.w(TAG,"mode can't shutter, camera state = " + mCameraContext.getState() + ", mode = " + subMode);

                if (subMode != null) {

                    LogUtil.w(TAG,"mode can't shutter, is = " + subMode.isCaptureAccessible());
                }
            }

            return accessible;
        }

        @Override
        public boolean isUserActionAccessible() {
            SubModeInterface subMode = mSubMode;

            boolean accessible = isPreviewStarted()
                && mFeatureManager.isIdle()
                && subMode != null
                && subMode.isUserActionAccessible();

            if (!accessible) {

                LogUtil.w(TAG,"mode can't shutter, camera state = " + mCameraContext.getState() + ", mode = " + subMode);

                if (subMode != null) {

                    LogUtil.w(TAG,"mode can't shutter, is = " + subMode.isCaptureAccessible());
                }
            }

            return accessible;
        }

        @Override
        public boolean isModeAllowPreviewPhoto() {
            SubModeInterface subMode = mSubMode;

            return subMode != null
                    && subMode.isModeAllowPreviewPhoto();
        }

        /**
         * Also refuses while the self timer runs, on top of the capture gate.
         */
        @Override
        public boolean isBurstCaptureAccessible() {

            SubModeInterface subMode = mSubMode;

            return subMode != null  && subMode.isSupportBurstCapture()
                && !isSelfTimerTriggered() && isCaptureAccessible();
        }

        @Override
        public boolean isCapturing() {

            SubModeInterface subMode = mSubMode;

            boolean capturing = isPreviewStarted() && subMode != null && subMode.isCapturing();

            if (!capturing) {

                if (subMode != null) {

                    LogUtil.i(TAG,"mode capturing or recording" +
                        ", mode = " + subMode +
                        ", capturing= " + subMode.isCapturing()
                        + ", camera state = " + mCameraContext.getState());
                } else {

                    LogUtil.i(TAG,"mode capturing or recording" +
                        ", mode = null" +
                        ", camera state = " + mCameraContext.getState());
                }
            }

            return capturing;
        }

        @Override
        public boolean isPreviewStarted() {

            if (mCameraContext.isCurrentStateAlreadyPreview()) {
                return true;
            } else {
                LogUtil.i(TAG,"isPreviewStarted = "+false+", CameraState = "+ mCameraContext.getState());
                return false;
            }
        }

        /**
         * Six conditions: preview running, no pending shutter, features idle, no self timer, and a
         * mode that reports itself idle.
         */
        @Override
        public boolean isIdle() {

            SubModeInterface subMode = mSubMode;

            return isPreviewStarted()
                && !mPendingShutterButton
                && mFeatureManager.isIdle()
                && !isSelfTimerTriggered()
                && subMode != null
                && subMode.isIdle();
        }

        @Override
        public boolean isChangeModeAccessible(String modeValue) {
            SubModeInterface subMode = mSubMode;
            return subMode != null && subMode.isChangeModeAccessible(modeValue);
        }

        @Override
        public boolean isActiveFocusing() {
            return mFeatureManager.isActiveFocusing();
        }

        /**
         * The feature registered under 3 must be a TimerManager, because the cast is unchecked.
         */
        @Override
        public boolean isSelfTimerTriggered() {
            return ((TimerManager)mFeatureManager.getFeature(3)).isSelfTimerTriggered();
        }
    }

    /**
     * Shutter events that the feature manager passes on, each handed to the mode on the module
     * thread.
     */
    private class FeatureListenerImpl implements IFeature.IShutterListener {
        /**
         * Refuses while paused, without a mode, while the mode refuses captures, with full
         * storage, without device or session, or while a click is pending. After these checks it
         * returns true, but the mode is called only when CameraContext reports the device opened.
         */
        @Override
        public boolean onShutterButtonClick() {
            boolean isHandled = false;
            if(mModulePaused) {
                LogUtil.w(TAG,"onShutterButtonClick, can't shutter now, module onPaused");
                return false;
            }
            SubModeInterface subMode = mSubMode;

            if (subMode == null) {
                LogUtil.w(TAG,"onShutterButtonClick, sub mode is null");
                return false;
            }

            if (!subMode.isCaptureAccessible()) {
                LogUtil.w(TAG,"onShutterButtonClick execute, can't shutter now.");
                return false;
            }

            if (!mStorageProxy.isFileCanSave()) {
                LogUtil.w(TAG,"onShutterButtonClick execute, can't shutter now. storage is full");
                return false;
            }

            if (mCameraDevice == null || mCaptureSession == null) {
                return false;
            }

            if (mPendingShutterButton) {

                LogUtil.e(TAG,"onShutterButtonClick execute, can't shutter now. is PendingShutterButton");

                return false;
            }

            isHandled = true;

            if (mCameraContext.isCameraDeviceOpened()) {
                // Set before queuing and cleared after the mode's click handler runs on the module
                // thread. Example: a second click before the first command runs finds the flag set
                // and is refused.
                mPendingShutterButton = true;

                mModuleExecutor.execute(() -> {
                    subMode.onShutterButtonClick();
                    mPendingShutterButton = false;
                });
            }
            return isHandled;
        }

        /**
         * Unlike the click, this checks neither paused nor capture access, only the mode, storage,
         * device and session.
         */
        @Override
        public boolean onShutterButtonLongPressed() {
            boolean isHandled;

            SubModeInterface subMode = mSubMode;

            if (subMode == null) {

                LogUtil.w(TAG,"onShutterButtonLongPressed, sub mode = " + subMode);
                return false;
            }

            if (!mStorageProxy.isFileCanSave()) {
                LogUtil.w(TAG,"onShutterButtonLongPressed , can't shutter now. storage is full");
                return false;
            }

            if (mCameraDevice == null || mCaptureSession == null) {
                return false;
            }

            isHandled = true;

            mModuleExecutor.execute(subMode::onLongPressShutterButton);

            return isHandled;
        }

        /**
         * Only needs a mode; the cancel is queued for the module thread.
         */
        @Override
        public boolean onShutterButtonLongPressCanceled() {
            boolean isHandled = false;

            SubModeInterface subMode = mSubMode;

            if (subMode == null) {

                LogUtil.w(TAG,"onShutterButtonLongPressCanceled, sub mode = " + subMode);
                return false;
            }

            isHandled = true;

            mModuleExecutor.execute(subMode::onLongPressShutterButtonCanceled);
            return isHandled;
        }

        /**
         * Reports the largest int value as this listener's priority to the feature manager.
         */
        @Override
        public int getShutterPriority() {
            return Integer.MAX_VALUE;
        }
    }
}

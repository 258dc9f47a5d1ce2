/*
 * Drives one camera2 device through open, session creation, preview and close, keeping progress in
 * an observable state value and the device callback results in a separate bitmask. Each public
 * action sets the state on the caller's thread, then submits the actual camera2 work as a command
 * to the executor. Device and session callbacks come back through two inner callback classes,
 * which record timing and forward through a wrapper that posts to the constructor's handler, calls
 * the outside callback and then advances the state. A one-permit semaphore keeps open and close
 * from overlapping: open takes it and the device callbacks release it, and close takes it and
 * hands its release to onClosed once a device close has started. A single pending open-new command
 * waits in a deque and runs when the device reports closed.
 */
package com.taltato.cameracore.context.module;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.ProxyCameraDevice;
import android.hardware.camera2.ProxySession;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.taltato.common.executor.CommandExecutor;
import com.taltato.common.executor.Observable;
import com.taltato.common.executor.Observer;
import com.taltato.common.executor.ParamsCommand;
import com.taltato.common.utils.CameraPerformanceTestFile;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class CameraContext {

    /**
     * Receives device and session events. CameraContextCallbackImpl calls these methods on the
     * handler given to the constructor, each one before the matching state update.
     */
    public interface Callback {
        public void onOpened(CameraDevice camera);

        public void onDisconnected(CameraDevice camera);

        public void onError(CameraDevice camera, int error);

        public void onConfigured(CameraCaptureSession session);

        public void onClosed(CameraDevice camera);

        public void onConfigureFailed(CameraCaptureSession session);

        public void onSurfacePrepared(CameraCaptureSession session);
    }

    private static final String TAG = "CameraContext";

    /**
     * Not a SessionConfiguration type. createSession turns it into a SESSION_REGULAR session with
     * the input configuration applied.
     */
    public static final int REPROCESS_SESSION = -2;
    public static final int COMMON_SESSION = SessionConfiguration.SESSION_REGULAR;
    public static final int CONSTRAINED_HIGH_SPEED_SESSION = SessionConfiguration.SESSION_HIGH_SPEED;
    /**
     * The numeric order matters: isRequestPreview treats every value from TO_PREVIEW (6) upward as
     * preview requested, so TO_CLOSE (8) and ALREADY_CLOSE (9) also count.
     */
    public static final int CAMERA_STATE_IDLE = 1;
    public static final int CAMERA_STATE_TO_OPEN = 2;
    public static final int CAMERA_STATE_ALREADY_OPEN = 3;
    public static final int CAMERA_STATE_TO_SESSION = 4;
    public static final int CAMERA_STATE_ALREADY_SESSION = 5;
    public static final int CAMERA_STATE_TO_PREVIEW = 6;
    public static final int CAMERA_STATE_ALREADY_PREVIEW = 7;
    public static final int CAMERA_STATE_TO_CLOSE = 8;
    //close after camera closed before open new camera
    public static final int CAMERA_STATE_ALREADY_CLOSE = 9;

    /**
     * Bit flags. OPENED replaces the whole mask, while CLOSED, DISCONNECTED and ERROR are ORed in,
     * so several of them can be set at once.
     */
    private static final int CAMERA_DEVICE_NULL = 0x0;
    private static final int CAMERA_DEVICE_OPENED = 0x1;
    private static final int CAMERA_DEVICE_CLOSED = 0x2;
    private static final int CAMERA_DEVICE_DISCONNECTED = 0x4;
    private static final int CAMERA_DEVICE_ERROR = 0x8;

    /* CameraState machine
    *
    *               IDLE
    *                |
    *            TO_OPEN
    *                |
    *     ---ALREADY_CLOSE (like exception)
    *    /           |
    * TO_CLOSE  ALREADY_OPEN
    *    \           |
    *     --- TO_SESSION
    *                |
    *      ALREADY_SESSION
    *                |
    *      ---TO_PREVIEW
    *     /          |
    * TO_CLOSE  ALREADY_PREVIEW
    *               |
    *           TO_CLOSE
    *               |
    *     ---ALREADY_CLOSE
    *    /          |
    * TO_CLOSE  ALREADY_OPEN
    *    \          |
    *     --- TO_SESSION
    *               |
    *                ......
    */
    
    private ModuleDependency mModuleDependency;
    /**
     * Wraps the outside Callback so that every event is posted to the constructor's handler and
     * then moves mCameraState.
     */
    private CameraContextCallbackImpl mCallbackImpl;
    private Observable<Integer> mCameraState;
    /**
     * Sends every observed state value to onCameraStateChanged. It is registered in the
     * constructor and removed in release.
     */
    private Observer<Integer> mCameraStateObserver = new Observer<Integer>() {
        @Override
        public void onValueChanged(Integer newState) {
            onCameraStateChanged(newState);
        }
    };
    /**
     * A single permit shared by the open and close commands. openCamera acquires it and the device
     * callbacks or the open failure path give it back. The close commands acquire it and leave its
     * release to onClosed once device.close has started.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);
    private OpenCameraStateCallback mOpenCameraStateCallback;
    private CreateSessionStateCallback mCreateSessionStateCallback;
    private CameraManager mCameraManager;
    private CommandExecutor mCameraExecutor;
    /**
     * Holds the command to run after the device closes. Both adders clear the deque first, so it
     * never holds more than one command.
     */
    private ArrayDeque<ParamsCommand> mOpenNewCameraTask;
    /**
     * Separate running statistics for the open, close and session phases. Each one is fed from the
     * matching callback.
     */
    private TimeStatistics mOpenTimeStatistics = new TimeStatistics();
    private TimeStatistics mCloseTimeStatistics = new TimeStatistics();
    private TimeStatistics mSessionTimeStatistics = new TimeStatistics();
    /**
     * Holds the System.currentTimeMillis() at which the open began. onOpened subtracts it to get
     * the elapsed time.
     */
    private long mOpenTimeConsuming;
    private long mCloseTimeConsuming;
    /**
     * Start stamp shared by session creation and session close. createSession,
     * createCameraCaptureSessionByOutputConfig and both close commands overwrite it.
     */
    private long mSessionTimeConsuming;
    //use to remove camera thread commands
    private Handler mCameraHandler;
    //use to quit camera thread on release
    private HandlerThread mCameraThread;

    //device info
    private int mDeviceState = CAMERA_DEVICE_NULL;

    //configuration info
    private List<OutputConfiguration> mOutputConfigs;

    /**
     * Callback events, and the state updates that follow them, run on the handler passed here. The
     * state starts at IDLE.
     */
    public CameraContext(CameraManager cameraManager,
                         CommandExecutor executor,
                         Handler handler,
                         Callback callback,
                         ModuleDependency moduleDependency) {
        mCameraExecutor = executor;
        mCameraManager = cameraManager;

        mOpenCameraStateCallback = new OpenCameraStateCallback();
        mCreateSessionStateCallback = new CreateSessionStateCallback();
        mCallbackImpl = new CameraContextCallbackImpl(handler, callback);
        mModuleDependency = moduleDependency;

        mOpenNewCameraTask = new ArrayDeque<>();
        mCameraState = new Observable<>(CAMERA_STATE_IDLE);
        mCameraState.addObserver(mCameraStateObserver);
    }

    /**
     * The thread quit is submitted to the executor instead of being called directly, so it is
     * queued with the commands submitted before it. The observer is removed at once, so later
     * state changes no longer reach onCameraStateChanged.
     */
    public void release() {
        if (mCameraThread != null) {
            mCameraExecutor.submit(new ParamsCommand() {
                @Override
                public void execute(Object... objects) {
                    LogUtil.i(TAG, "quit camera thread, thread = " + Thread.currentThread());
                    mCameraThread.quit();
                }
            });
        }
        mCameraState.removeObserver(mCameraStateObserver);
    }

    /**
     * A null token removes every pending callback and message. Clearing the deque also drops a
     * pending open-new command, so a close already in progress then only moves the state to
     * ALREADY_CLOSE.
     */
    public void removeAllCameraHandlerCommands() {
        if (mCameraHandler != null) {
            LogUtil.i(TAG, "remove camera handler tasks ");
            mCameraHandler.removeCallbacksAndMessages(null);
        }
        mOpenNewCameraTask.clear();
    }

    /**
     * Receives the camera2 device events for openCamera. onOpened, onDisconnected and onError end
     * an open attempt and release the permit. onClosed ends a close and releases the permit left
     * held by the close command.
     */
    private class OpenCameraStateCallback extends CameraDevice.StateCallback {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            CameraPerformanceTestFile.endTrace("openCamera");
            // The elapsed time is measured from the stamp that openCamera wrote just before
            // calling CameraManager.openCamera.
            long timeConsuming = System.currentTimeMillis() - mOpenTimeConsuming;
            mOpenTimeStatistics.increase(timeConsuming);
            // A successful open resets the retry counter and flag, so a later failure gets a fresh
            // set of three retries.
            mRetryOpenCameraTimes = 0;
            isOpenCameraException = false;
            LogUtil.i(TAG, "camera opened, time = " + timeConsuming
                + ", statistics = " + mOpenTimeStatistics.print());
            // Gives back the permit that the open command acquired.
            mCameraOpenCloseLock.release();
            setCameraDeviceState(CAMERA_DEVICE_OPENED);
            // The outside callback receives a ProxyCameraDevice wrapper, not the raw device.
            mCallbackImpl.onOpened(new ProxyCameraDevice(camera));
        }

        @Override
        public void onClosed(@NonNull CameraDevice camera) {
            CameraPerformanceTestFile.endTrace("closeCamera");
            long timeConsuming = System.currentTimeMillis() - mCloseTimeConsuming;
            mCloseTimeStatistics.increase(timeConsuming);
            LogUtil.i(TAG, "camera[" + camera.getId() + "] closed, time = " + timeConsuming
                + ", statistics = " + mCloseTimeStatistics.print());
            // The close command skipped its own release once device.close had started, so the
            // permit is given back here.
            mCameraOpenCloseLock.release();
            setCameraDeviceState(CAMERA_DEVICE_CLOSED);
            mCallbackImpl.onClosed(camera);
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            LogUtil.e(TAG, "camera[" + camera.getId() + "] disconnected");
            // Releases the permit and sets the DISCONNECTED bit, then forwards the event, and only
            // then closes the device itself.
            mCameraOpenCloseLock.release();
            setCameraDeviceState(CAMERA_DEVICE_DISCONNECTED);
            mCallbackImpl.onDisconnected(camera);
            camera.close();
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            LogUtil.e(TAG, "camera[" + camera.getId() + "] error, error = " + error);
            // Sets the ERROR bit, so isCameraDeviceOpened turns false and
            // isCameraDeviceDisconnectedOrError turns true until the next onOpened.
            setCameraDeviceState(CAMERA_DEVICE_ERROR);
            mCameraOpenCloseLock.release();
            mCallbackImpl.onError(camera, error);
            camera.close();
        }
    }

    /**
     * Session events. createSession registers this with mCameraExecutor as the callback executor.
     * createCameraCaptureSessionByOutputConfig registers it with a null handler.
     */
    private class CreateSessionStateCallback extends CameraCaptureSession.StateCallback {
        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            CameraPerformanceTestFile.endTrace("createSession");
            long timeConsuming = System.currentTimeMillis() - mSessionTimeConsuming;
            mSessionTimeStatistics.increase(timeConsuming);
            LogUtil.i(TAG, "session configured, time = " + timeConsuming
                + ", statistics = " + mSessionTimeStatistics.print() + "  session = " + session);
            // The outside callback receives a ProxySession wrapper. The state becomes
            // ALREADY_SESSION after the post runs.
            mCallbackImpl.onConfigured(new ProxySession(session));
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
            // Failed configurations are counted in the session statistics too, so the average
            // covers failed attempts as well.
            long timeConsuming = System.currentTimeMillis() - mSessionTimeConsuming;
            mSessionTimeStatistics.increase(timeConsuming);
            LogUtil.i(TAG, "session configure failed, time = " + timeConsuming
                    + ", statistics = " + mSessionTimeStatistics.print() + "  session = " + session);
            mCallbackImpl.onConfigureFailed(session);
        }

        @Override
        public void onReady(@NonNull CameraCaptureSession session) {
            LogUtil.i(TAG, "session ready");
        }

        @Override
        public void onActive(@NonNull CameraCaptureSession session) {
            //CameraCaptureSession is processing a request
            LogUtil.i(TAG, "session active");
        }

        @Override
        public void onCaptureQueueEmpty(@NonNull CameraCaptureSession session) {
            LogUtil.i(TAG, "session capture queue empty");
        }

        @Override
        public void onClosed(@NonNull CameraCaptureSession session) {
            //CameraCaptureSession has been fully closed
            CameraPerformanceTestFile.endTrace("closeSession");
            // Measured from the latest stamp written by createSession or a close command, and not
            // added to any statistics.
            long timeConsuming = System.currentTimeMillis() - mSessionTimeConsuming;
            LogUtil.i(TAG, "session closed, time = " + timeConsuming
                    + "  session = " + session);
        }

        @Override
        public void onSurfacePrepared(@NonNull CameraCaptureSession session, @NonNull Surface surface) {
            // The prepared Surface is not forwarded; only the session reaches the outside
            // callback.
            LogUtil.i(TAG, "session surface prepared");
            mCallbackImpl.onSurfacePrepared(session);
        }
    }

    /**
     * Returns the raw number followed by a name: for example, 7 gives "7, ALREADY_PREVIEW". An
     * unknown value still shows its own number but the name IDLE.
     */
    public String getState() {
        String stateValue;
        switch (mCameraState.value()) {
            case CAMERA_STATE_TO_OPEN:
                stateValue = "TO_OPEN";
                break;
            case CAMERA_STATE_ALREADY_OPEN:
                stateValue = "ALREADY_OPEN";
                break;
            case CAMERA_STATE_TO_SESSION:
                stateValue = "TO_SESSION";
                break;
            case CAMERA_STATE_ALREADY_SESSION:
                stateValue = "ALREADY_SESSION";
                break;
            case CAMERA_STATE_TO_PREVIEW:
                stateValue = "TO_PREVIEW";
                break;
            case CAMERA_STATE_ALREADY_PREVIEW:
                stateValue = "ALREADY_PREVIEW";
                break;
            case CAMERA_STATE_TO_CLOSE:
                stateValue = "TO_CLOSE";
                break;
            case CAMERA_STATE_ALREADY_CLOSE:
                stateValue = "ALREADY_CLOSE";
                break;
            case CAMERA_STATE_IDLE:
            default:
                stateValue = "IDLE";
                break;
        }
        return mCameraState.value() + ", " + stateValue;
    }

    public int getStateValue() {
        return mCameraState.value();
    }

    public boolean isRequestPreview() {
        // Relies on the numeric order of the state constants, so every state from TO_PREVIEW to
        // ALREADY_CLOSE answers true.
        return mCameraState.value() >= CAMERA_STATE_TO_PREVIEW;
    }

    public boolean isCurrentStateToSession() {
        return mCameraState.valueEquals(CAMERA_STATE_TO_SESSION);
    }

    public boolean isCurrentStateAlreadyPreview() {
        return mCameraState.valueEquals(CAMERA_STATE_ALREADY_PREVIEW);
    }

    public boolean isCurrentStateAlreadyClose() {
        return mCameraState.valueEquals(CAMERA_STATE_ALREADY_CLOSE);
    }

    //ALREADY_OPEN or ALREADY_PREVIEW state is allowed to create a session
    public boolean isReadyToCreateSession() {
        // Only a query. createSession performs no state check of its own.
        if (!mCameraState.valueEquals(CAMERA_STATE_ALREADY_OPEN) &&
                !mCameraState.valueEquals(CAMERA_STATE_ALREADY_PREVIEW)) {
            LogUtil.w(TAG, "not ready to create session, camera state = " + mCameraState);
            return false;
        }
        return true;
    }

    public void toSetCameraStateToPreview() {
        updateCameraState(CAMERA_STATE_TO_PREVIEW);
    }

    public void toSetCameraStateAlreadyPreview() {
        updateCameraState(CAMERA_STATE_ALREADY_PREVIEW);
    }

    /**
     * Setting the current value again returns early, so updateCloseCondition runs only on a real
     * change, after the new value is stored.
     */
    private void updateCameraState(int newState) {
        if (mCameraState.valueEquals(newState)) {
            return;
        }
        mCameraState.set(newState);
        LogUtil.i(TAG, "update CameraState to " + mCameraState);
        //CloseCondition in ModuleDependency
        mModuleDependency.updateCloseCondition();
    }

    /**
     * Only ALREADY_PREVIEW triggers work. The default branch logs a value that matches none of the
     * defined states.
     */
    private void onCameraStateChanged(int newState) {
        switch (newState) {
            case CAMERA_STATE_IDLE:
            case CAMERA_STATE_TO_OPEN:
            case CAMERA_STATE_ALREADY_OPEN:
            case CAMERA_STATE_TO_SESSION:
            case CAMERA_STATE_ALREADY_SESSION:
            case CAMERA_STATE_TO_PREVIEW:
            case CAMERA_STATE_TO_CLOSE:
            case CAMERA_STATE_ALREADY_CLOSE:
                break;
            case CAMERA_STATE_ALREADY_PREVIEW:
                mModuleDependency.onFirstCaptureCompletedArrived();
                break;
            default:
                LogUtil.e(TAG, "camera state error. camera state = " + mCameraState);
                break;
        }
    }

    //CAMERA_STATE_IDLE is allowed to do the first open
    //CAMERA_STATE_ALREADY_CLOSE is allowed to open new camera after close camera
    //CAMERA_STATE_TO_CLOSE is allowed as well
    public boolean isReadyToOpenCamera() {
        // Only a query; openCamera does not call it and sets TO_OPEN regardless.
        if (!mCameraState.valueEquals(CAMERA_STATE_IDLE) &&
                !mCameraState.valueEquals(CAMERA_STATE_TO_CLOSE) &&
                !mCameraState.valueEquals(CAMERA_STATE_ALREADY_CLOSE)) {
            LogUtil.w(TAG, "not ready to open camera, camera state = " + mCameraState);
            return false;
        }
        return true;
    }

    public synchronized boolean isCameraDeviceOpened() {
        // True only when the mask is 0 or exactly OPENED. For example, NULL gives 0|1 = 1, which
        // is true, while OPENED followed by CLOSED gives 1|2 = 3, which is false, until the next
        // onOpened resets the mask to 1.
        return (mDeviceState | CAMERA_DEVICE_OPENED) == CAMERA_DEVICE_OPENED;
    }

    public synchronized boolean isCameraDeviceDisconnectedOrError() {
        // Tests each failure bit on its own: for example, OPENED then DISCONNECTED gives 5, and 5
        // & 4 = 4, so the result is true.
        boolean isDeviceMalfunction = (mDeviceState & CAMERA_DEVICE_DISCONNECTED) == CAMERA_DEVICE_DISCONNECTED ||
                (mDeviceState & CAMERA_DEVICE_ERROR) == CAMERA_DEVICE_ERROR;
        if (isDeviceMalfunction) {
            LogUtil.i(TAG, "is camera device disconnected or error, device state = " + mDeviceState);
        }
        return isDeviceMalfunction;
    }

    /**
     * Synchronized like the two readers, so the mask is read and written under the same lock.
     * OPENED overwrites the mask and clears older bits: for example, 1, then error 9, then reopen
     * 1. Any other value throws.
     */
    private synchronized void setCameraDeviceState(int state) {
        switch (state) {
            case CAMERA_DEVICE_OPENED:
                mDeviceState = state;
                break;
            case CAMERA_DEVICE_CLOSED:
            case CAMERA_DEVICE_DISCONNECTED:
            case CAMERA_DEVICE_ERROR:
                mDeviceState |= state;
                break;
            default:
                throw new IllegalArgumentException("unknown device state...");
        }
        LogUtil.i(TAG, "setCameraDeviceState, deviceState = " + state + ", mDeviceState = " + mDeviceState);
    }

    //IDLE or ALREADY_CLOSE to TO_OPEN
    public void openCamera(int id) {
        // The state changes at once on the caller's thread. The permit wait and the open itself
        // happen later in the executor command.
        updateCameraState(CAMERA_STATE_TO_OPEN);
        mCameraExecutor.submit(new ParamsCommand(id) {
            @Override
            public void execute(Object... objects) {
                int cameraId = (int) objects[0];
                LogUtil.i(TAG, "open camera, camera id = " + cameraId);

                try {
                    // Waits at most 3000 ms for the permit. A timeout throws a RuntimeException,
                    // which the catch below does not list, so no retry is scheduled for it.
                    if (!mCameraOpenCloseLock.tryAcquire(3000, TimeUnit.MILLISECONDS)) {
                        throw new RuntimeException("Time out waiting to lock camera opening");
                    }
                    LogUtil.i(TAG, "open camera......");
                    mOpenTimeConsuming = System.currentTimeMillis();
                    CameraPerformanceTestFile.BeginTrace("openCamera");
                    // A null handler is passed, so the results arrive only through
                    // mOpenCameraStateCallback, which releases the permit.
                    mCameraManager.openCamera(String.valueOf(cameraId),
                            mOpenCameraStateCallback, null);
                    } catch (CameraAccessException | SecurityException | InterruptedException | IllegalArgumentException e) {
                    LogUtil.e(TAG, "open camera error e = " + e);
                    // The ALREADY_CLOSE update is posted to the callback handler like every other
                    // callback-driven state change. The retry command later checks for that state.
                    mCallbackImpl.handler.post(new ParamsCommand() {
                        @Override
                        public void execute(Object... params) {
                            updateCameraState(CAMERA_STATE_ALREADY_CLOSE);
                        }
                    });
                    // No device callback will follow a failed request, so the permit is released
                    // here.
                    mCameraOpenCloseLock.release();
                    // The flag must be set before retryOpenCamera, which returns early without it.
                    isOpenCameraException = true;
                    retryOpenCamera(cameraId);
                    return;
                }

                // Reached only when openCamera was called without throwing; the device callback
                // still decides whether the open succeeds.
                mModuleDependency.onCameraOpenStart(cameraId);
            }
        });
    }

    /**
     * Counts the retry commands that have run. It is reset on onOpened and at the start of a close
     * command for an opened device.
     */
    private int mRetryOpenCameraTimes;
    private static final int RetryOpenCameraTimesMax = 3;
    private boolean isOpenCameraException;

    /**
     * Schedules one delayed retry whose delay grows with the count: 400 ms, then 800 ms, then 1200
     * ms. The counter rises when the command runs, so after three runs no more retries are
     * scheduled. The command opens again only if the posted ALREADY_CLOSE update has been applied
     * and no success or close has cleared the flag; otherwise the attempt is used up without
     * opening.
     */
    private void retryOpenCamera(final int id) {
        if (!isOpenCameraException) {
            return;
        }
        if (mRetryOpenCameraTimes >= RetryOpenCameraTimesMax) {
            return;
        }
        LogUtil.i(TAG, "retryOpenCamera:" + id + ",mRetryOpenCameraTimes:" + mRetryOpenCameraTimes);
        ParamsCommand command = new ParamsCommand() {
            @Override
            public void execute(Object... objects) {
                mRetryOpenCameraTimes++;
                LogUtil.i(TAG, "CameraState:" + mCameraState + ",retryOpenCamera exe");
                if (isCurrentStateAlreadyClose() && isOpenCameraException) {
                    openCamera(id);
                }
            }
        };
        mCameraExecutor.submit(command, 400L * (mRetryOpenCameraTimes + 1));
    }

    /**
     * Plain holder whose package-private fields are read directly by createSession. type is a
     * SessionConfiguration session type or REPROCESS_SESSION.
     */
    public static class SessionParameters {
        int type;
        List<OutputConfiguration> outputConfigs;
        List<Surface> surfaces;
        InputConfiguration inputConfig;
        CaptureRequest request;

        public SessionParameters(int type,
                                 List<OutputConfiguration> outputConfigs,
                                 List<Surface> surfaces,
                                 InputConfiguration inputConfig,
                                 CaptureRequest request) {
            this.type = type;
            this.outputConfigs = outputConfigs;
            this.surfaces = surfaces;
            this.inputConfig = inputConfig;
            this.request = request;
        }

        @Override
        public String toString() {
            return "SessionParameters@{type: " + type
                    + ", surfaces: " + surfaces
                    + ", config: output=" + outputConfigs + ", input=" + inputConfig
                    + "}";
        }
    }

    //ALREADY_OPEN or ALREADY_PREVIEW to TO_SESSION
    public void createSession(@Nullable CameraDevice camera,
                              @Nullable CameraCaptureSession session) {
        // The state moves to TO_SESSION and the parameters are fetched on the caller's thread at
        // call time, not when the command runs.
        updateCameraState(CAMERA_STATE_TO_SESSION);
        SessionParameters params = mModuleDependency.getCreateSessionParams();
        mCameraExecutor.submit(new ParamsCommand(camera, session, params) {
            @Override
            public void execute(Object... objects) {
                // If the mask is not exactly OPENED or NULL, the command stops before
                // abortCapturesEnd and onCreateCaptureSessionExecuted, and the state stays
                // TO_SESSION.
                if (!isCameraDeviceOpened()) {
                    LogUtil.e(TAG, "create capture cession, execute, device state = " + mDeviceState);
                    return;
                }

                CameraDevice device = (CameraDevice) objects[0];
                CameraCaptureSession session = (CameraCaptureSession) objects[1];
                SessionParameters params = (SessionParameters) objects[2];
                LogUtil.i(TAG, "create capture cession execute, device = " + device
                        + ", session = " + session + ", session params = " + params);
                // In-flight captures on the old session are aborted before it is replaced.
                // Failures are only logged.
                if (session != null) {
                    try {
                        LogUtil.i(TAG, "create capture cession execute, abortCaptures......");
                        CameraPerformanceTestFile.BeginTrace("abortCaptures");
                        session.abortCaptures();
                        CameraPerformanceTestFile.endTrace("abortCaptures");
                    } catch (CameraAccessException | IllegalStateException e) {
                        LogUtil.e(TAG, "create capture cession execute, abortCaptures, exception: ", e);
                    }
                }
                // Called whether or not an old session was given, and whether or not the abort
                // succeeded.
                mModuleDependency.abortCapturesEnd();

                try {
                    LogUtil.i(TAG, "create capture session execute......");
                    mSessionTimeConsuming = System.currentTimeMillis();
                    CameraPerformanceTestFile.BeginTrace("createSession");
                    // The regular and high-speed types go straight into SessionConfiguration, and
                    // the input configuration is added only when one is present.
                    if (params.type != REPROCESS_SESSION) {
                        // clear() empties the list object that an earlier SessionParameters handed
                        // in, so anything still holding that list sees it empty.
                        if (mOutputConfigs != null) {
                            mOutputConfigs.clear();
                            mOutputConfigs = null;
                        }
                        mOutputConfigs = params.outputConfigs;
                        SessionConfiguration newSessionConfig =
                                new SessionConfiguration(params.type, mOutputConfigs, mCameraExecutor,
                                        mCreateSessionStateCallback);
                        newSessionConfig.setSessionParameters(params.request);
                        if (params.inputConfig != null) {
                            newSessionConfig.setInputConfiguration(params.inputConfig);
                        }
                        device.createCaptureSession(newSessionConfig);
                    } else {
                        if (mOutputConfigs != null) {
                            mOutputConfigs.clear();
                            mOutputConfigs = null;
                        }
                        mOutputConfigs = params.outputConfigs;
                        SessionConfiguration newSessionConfig =
                                new SessionConfiguration(SessionConfiguration.SESSION_REGULAR, mOutputConfigs,
                                        mCameraExecutor, mCreateSessionStateCallback);
                        newSessionConfig.setSessionParameters(params.request);
                        newSessionConfig.setInputConfiguration(params.inputConfig);
                        device.createCaptureSession(newSessionConfig);
                    }
                } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
                    LogUtil.e(TAG, "create capture session execute, exception: ", e);
                }
                mModuleDependency.onCreateCaptureSessionExecuted();
            }
        });
    }

    /**
     * Returns the stored list itself, which is null until the first createSession command has run.
     */
    public List<OutputConfiguration> getOutputConfigs() {
        return mOutputConfigs;
    }

    /**
     * Changes no state. A null session returns before anything is submitted.
     */
    public void abortCaptures(@Nullable CameraCaptureSession session) {
        if (session == null) {
            return;
        }
        mCameraExecutor.submit(new ParamsCommand(session) {
            @Override
            public void execute(Object... objects) {
                if (!isCameraDeviceOpened()) {
                    LogUtil.e(TAG, "abortCaptures execute, device state = " + mDeviceState);
                    return;
                }

                CameraCaptureSession session = (CameraCaptureSession) objects[0];
                LogUtil.i(TAG, "abortCaptures execute, session = " + session);

                try {
                    LogUtil.i(TAG, " abortCaptures execute......");
                    CameraPerformanceTestFile.BeginTrace("abortCaptures");
                    session.abortCaptures();
                    CameraPerformanceTestFile.endTrace("abortCaptures");
                } catch (CameraAccessException | IllegalStateException | IllegalArgumentException | SecurityException e) {
                    LogUtil.e(TAG, " abortCaptures execute, exception: ", e);
                }
            }
        });
    }

    //to ALREADY_SESSION
    public void stopCameraPreview(@Nullable CameraCaptureSession session) {
        // The state drops to ALREADY_SESSION at once, even when the session is null or the command
        // later finds no opened device.
        updateCameraState(CAMERA_STATE_ALREADY_SESSION);
        mCameraExecutor.submit(new ParamsCommand(session) {
            @Override
            public void execute(Object... objects) {
                if (!isCameraDeviceOpened()) {
                    LogUtil.e(TAG, "stop camera preview execute, device state = " + mDeviceState);
                    return;
                }

                CameraCaptureSession session = (CameraCaptureSession) objects[0];
                LogUtil.i(TAG, "stop camera preview execute, session = " + session);
                if (session == null) {
                    return;
                }

                try {
                    session.stopRepeating();
                } catch (CameraAccessException | IllegalStateException e) {
                    LogUtil.e(TAG, "stopRepeating execute, exception: ", e);
                }
            }
        });
    }

    /**
     * Changes no state. Session events go to mCreateSessionStateCallback and from there to the
     * constructor's callback.
     */
    public void createCameraCaptureSessionByOutputConfig(@Nullable CameraDevice camera,
                                                         @NonNull List<OutputConfiguration> outputConfigs,
                                                         Callback callback,
                                                         Handler handler) {
        mCameraExecutor.submit(new ParamsCommand(camera, outputConfigs, callback, handler) {
            @Override
            public void execute(Object... objects) {
                if (!isCameraDeviceOpened()) {
                    LogUtil.e(TAG, "create capture session by output execute, device state = "
                        + mDeviceState);
                    return;
                }

                LogUtil.i(TAG, "create capture session by output execute, device = " + objects[0]);
                CameraDevice device = (CameraDevice) objects[0];
                List<OutputConfiguration> configs = (List<OutputConfiguration>) objects[1];
                Callback callback = (Callback) objects[2];
                Handler handler = (Handler) objects[3];
                try {
                    LogUtil.i(TAG, "create capture session by output execute...");
                    mSessionTimeConsuming = System.currentTimeMillis();
                    // A null handler is passed. Only CameraAccessException is caught here.
                    device.createCaptureSessionByOutputConfigurations(configs, mCreateSessionStateCallback, null);
                } catch (CameraAccessException e) {
                    LogUtil.e(TAG, "create capture session by output execute, exception: ", e);
                }
            }
        });
    }

    //to TO_CLOSE
    public void closeCamera(@Nullable CameraDevice obtainedCameraDevice,
                            @Nullable CameraCaptureSession currentSession) {
        // TO_CLOSE is set on the caller's thread, and isReadyToOpenCamera accepts it.
        updateCameraState(CAMERA_STATE_TO_CLOSE);
        mCameraExecutor.submit(new ParamsCommand(obtainedCameraDevice, currentSession) {
            @Override
            public void execute(Object... objects) {
                // Returns before touching the permit when the device is not opened. The state then
                // stays TO_CLOSE until some other event moves it.
                if (!isCameraDeviceOpened()) {
                    LogUtil.e(TAG, "close camera execute, device state = " + mDeviceState);
                    return;
                }
                //reset open camera retry state
                isOpenCameraException = false;
                mRetryOpenCameraTimes = 0;

                CameraDevice device = (CameraDevice) objects[0];
                CameraCaptureSession session = (CameraCaptureSession) objects[1];
                // Decides who returns the permit: the finally block does, unless device.close
                // started, in which case onClosed does.
                boolean deviceClosing = false;
                try {
                    // Waits at most 3000 ms for the permit held by an open that is still in
                    // progress.
                    if (!mCameraOpenCloseLock.tryAcquire(3000, TimeUnit.MILLISECONDS)) {
                        throw new RuntimeException("Time out waiting to lock camera closing");
                    }
                    LogUtil.i(TAG, "close camera execute, session = " + session);
                    // Both stamps are taken together, so the session close time and the device
                    // close time are measured from the same moment.
                    mSessionTimeConsuming = System.currentTimeMillis();
                    mCloseTimeConsuming = System.currentTimeMillis();
                    // The abort and the close sit in separate try blocks, so a failed abort still
                    // lets the session close.
                    if (session != null) {
                        try {
                            session.abortCaptures();
                        } catch (CameraAccessException | IllegalStateException | IllegalArgumentException | SecurityException e) {
                            LogUtil.e(TAG, "abortCaptures execute", e);
                        }
                        try {
                            CameraPerformanceTestFile.BeginTrace("closeSession");
                            session.close();
                        } catch (Exception e) {
                            LogUtil.e(TAG, "session close execute", e);
                        }
                    }
                    CameraPerformanceTestFile.BeginTrace("closeCamera");
                    LogUtil.i(TAG, "close camera execute, device = " + device);
                    if (device != null) {
                        device.close();
                        deviceClosing = true;
                    }
                    LogUtil.i(TAG, "close camera execute, end ");
                } catch (Exception e) {
                    LogUtil.e(TAG, "OpenCloseLock tryAcquire, e = ", e);
                } finally {
                    // The permit is released when the command ends, unless the device close was
                    // started; then the device onClosed callback releases it.
                    if (!deviceClosing) {
                        mCameraOpenCloseLock.release();
                    }
                }
            }
        });
    }

    //putOpenNewCameraCommand + TO_CLOSE(closeCameraThanOpenNew()) to ALREADY_CLOSE
    // and then open new camera
    public int putOpenNewCameraCommand(ParamsCommand task) {
        // Keeps at most one pending command, replacing any earlier one, so the returned size is
        // always 1.
        if (!mOpenNewCameraTask.isEmpty()) {
            LogUtil.i(TAG, "put open new camera command, size = " + mOpenNewCameraTask.size());
            mOpenNewCameraTask.clear();
        }
        mOpenNewCameraTask.addLast(task);
        return mOpenNewCameraTask.size();
    }

    //closes the device; the queued command runs once the device is closed
    public void closeCameraThanOpenNew(@Nullable CameraDevice obtainedCameraDevice,
                                       @Nullable CameraCaptureSession currentSession,
                                       ParamsCommand task) {
        // Sets TO_CLOSE and replaces the pending command, the same way putOpenNewCameraCommand
        // does, before any close work runs.
        updateCameraState(CAMERA_STATE_TO_CLOSE);
        if (!mOpenNewCameraTask.isEmpty()) {
            mOpenNewCameraTask.clear();
        }
        mOpenNewCameraTask.addLast(task);
        mCameraExecutor.submit(new ParamsCommand(obtainedCameraDevice, currentSession) {
            @Override
            public void execute(Object... objects) {
                // When the device is not opened nothing is closed, so the queued command waits for
                // a later onClosed or for removeAllCameraHandlerCommands.
                if (!isCameraDeviceOpened()) {
                    LogUtil.e(TAG, "close camera than open new execute, device state = " + mDeviceState);
                    return;
                }
                CameraDevice device = (CameraDevice) objects[0];
                CameraCaptureSession session = (CameraCaptureSession) objects[1];
                boolean deviceClosing = false;

                try {
                    if (!mCameraOpenCloseLock.tryAcquire(3000, TimeUnit.MILLISECONDS)) {
                        throw new RuntimeException("Time out waiting to lock camera closing");
                    }
                    LogUtil.i(TAG, "close camera than open new execute, session = " + session);
                    mSessionTimeConsuming = System.currentTimeMillis();
                    // Only IllegalStateException is caught around abortCaptures here. A
                    // CameraAccessException goes to the outer catch, which skips the session and
                    // device close, and finally releases the permit.
                    if (session != null) {
                        try {
                            session.abortCaptures();
                        } catch (IllegalStateException e) {
                            LogUtil.e(TAG, "close camera than open new execute, abortCaptures, e = ", e);
                        }
                        session.close();
                    }
                    LogUtil.i(TAG, "close camera than open new execute, device = " + device);
                    // The close stamp is taken after the session close, so here the device close
                    // time does not include it.
                    mCloseTimeConsuming = System.currentTimeMillis();
                    if (device != null) {
                        device.close();
                        deviceClosing = true;
                    }
                    LogUtil.i(TAG, "close camera than open new execute, close end");
                } catch (InterruptedException e) {
                    LogUtil.e(TAG, "close camera than open new execute, e = ", e);
                } catch (CameraAccessException e) {
                    LogUtil.e(TAG, "close camera than open new execute, e = ", e);
                    e.printStackTrace();
                } finally {
                    if (!deviceClosing) {
                        mCameraOpenCloseLock.release();
                    }
                }
            }
        });
    }

    public boolean isCameraContextRunning() {
        // True for the TO_ states only, where a transition has been requested and its callback has
        // not yet arrived.
        int state = mCameraState.value();
        return state == CAMERA_STATE_TO_OPEN
                || state == CAMERA_STATE_TO_SESSION
                || state == CAMERA_STATE_TO_PREVIEW
                || state == CAMERA_STATE_TO_CLOSE;
    }

    public void callError(CameraDevice cameraDevice, int errorCode) {
        // Takes the same path as a camera2 error: it sets the ERROR bit, releases the permit,
        // forwards the error and closes the device.
        mOpenCameraStateCallback.onError(cameraDevice, errorCode);
    }

    /**
     * Each method posts to the handler, calls the outside callback and then updates the state, so
     * the callback still sees the earlier state.
     */
    private class CameraContextCallbackImpl implements Callback {
        private Handler handler;
        private Callback callback;

        private CameraContextCallbackImpl(android.os.Handler handler, Callback camera) {
            this.handler = handler;
            this.callback = camera;
        }

        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            LogUtil.i(TAG, "CameraContextCallbackImpl.onOpened ");
            handler.post(new ParamsCommand(camera) {
                @Override
                public void execute(Object... objects) {
                    callback.onOpened((CameraDevice) objects[0]);
                    updateCameraState(CAMERA_STATE_ALREADY_OPEN);
                }
            });
        }

        @Override
        public void onClosed(@NonNull CameraDevice camera) {
            LogUtil.i(TAG, "CameraContextCallbackImpl.onClosed ");
            //reset camera HAL cpu set to the full set
            ContextUtil.adjustCpuSetCpus(ContextUtil.sCameraHalCpuGroup, ContextUtil.sCpuSetFull, -1L);

            // The pending open-new command runs after the outside callback and before the state
            // becomes ALREADY_CLOSE.
            handler.post(new ParamsCommand(camera) {
                @Override
                public void execute(Object... objects) {
                    callback.onClosed((CameraDevice) objects[0]);
                    LogUtil.i(TAG, "CameraContextCallbackImpl.onClosed execute, open new task is empty: "
                        + mOpenNewCameraTask.isEmpty());
                    if (!mOpenNewCameraTask.isEmpty()) {
                        ParamsCommand command = mOpenNewCameraTask.removeFirst();
                        LogUtil.i(TAG, "camera closed now and open new, post command = "
                            + command);
                        // When run inline, the command sees the state still at TO_CLOSE, which
                        // isReadyToOpenCamera accepts. The ALREADY_CLOSE update follows after it.
                        if (mCameraHandler != null) {
                            mCameraHandler.post(command);
                        } else {
                            command.run();
                        }
                    }
                    updateCameraState(CAMERA_STATE_ALREADY_CLOSE);
                }
            });
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            LogUtil.i(TAG, "CameraContextCallbackImpl.onDisconnected ");
            handler.post(new ParamsCommand(camera) {
                @Override
                public void execute(Object... objects) {
                    callback.onDisconnected((CameraDevice) objects[0]);
                    updateCameraState(CAMERA_STATE_ALREADY_CLOSE);
                }
            });
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            LogUtil.e(TAG, "CameraContextCallbackImpl.onError " + error);
            // With this product flag set, the error throws before anything is posted, so no state
            // change happens.
            if (ProductConfig.throwCameraError) {
                throw new RuntimeException("CameraCallback onError=" + error);
            }
            handler.post(new ParamsCommand(camera, error) {
                @Override
                public void execute(Object... objects) {
                    callback.onError((CameraDevice) objects[0], (Integer) objects[1]);
                    // Any device error ends at ALREADY_CLOSE, the same as a disconnect.
                    updateCameraState(CAMERA_STATE_ALREADY_CLOSE);
                }
            });
        }

        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            LogUtil.i(TAG, "CameraContextCallbackImpl.onConfigured ");
            handler.post(new ParamsCommand(session) {
                @Override
                public void execute(Object... objects) {
                    callback.onConfigured((CameraCaptureSession) objects[0]);
                    updateCameraState(CAMERA_STATE_ALREADY_SESSION);
                }
            });
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
            LogUtil.i(TAG, "CameraContextCallbackImpl.onConfigureFailed ");
            handler.post(new ParamsCommand(session) {
                @Override
                public void execute(Object... objects) {
                    callback.onConfigureFailed((CameraCaptureSession) objects[0]);
                    // A failed configuration returns the state to ALREADY_OPEN, which
                    // isReadyToCreateSession accepts for another attempt.
                    updateCameraState(CAMERA_STATE_ALREADY_OPEN);
                }
            });
        }

        @Override
        public void onSurfacePrepared(@NonNull CameraCaptureSession session) {
            LogUtil.i(TAG, "CameraContextCallbackImpl.onSurfacePrepared ");
            handler.post(new ParamsCommand(session) {
                @Override
                public void execute(Object... objects) {
                    // Only forwards the event; the state is left unchanged.
                    callback.onSurfacePrepared((CameraCaptureSession) objects[0]);
                }
            });
        }
    }

    //interface to camera session to get data
    public interface ModuleDependency {
        /**
         * Called from updateCameraState after each real state change.
         */
        void updateCloseCondition();
        /**
         * Called only when the state becomes ALREADY_PREVIEW.
         */
        void onFirstCaptureCompletedArrived();
        /**
         * Called in the open command after CameraManager.openCamera returned without throwing.
         */
        void onCameraOpenStart(int id);
        /**
         * Called at the end of every createSession command that passed the device check, including
         * failed ones.
         */
        void onCreateCaptureSessionExecuted();
        void abortCapturesEnd();
        /**
         * Called synchronously inside createSession, on the caller's thread.
         */
        SessionParameters getCreateSessionParams();
    }

    /**
     * min and max start at the opposite extremes, so the first sample sets both of them.
     */
    public static class TimeStatistics {
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        long sum;
        int count;

        void increase(long time) {
            count++;
            if (time < min) {
                min = time;
            }
            if (time > max) {
                max = time;
            }
            sum += time;
        }

        /**
         * print is only called right after increase here, so count is at least 1. The average uses
         * integer division: samples 100, 150 and 151 give 133.
         */
        String print() {
            return "(count: " + count
                + ", average: " + sum / count
                + ", min: " + min
                + ", max: " + max + ")";
        }
    }

}

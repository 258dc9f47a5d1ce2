/*
 * Drives one sub mode through create, open and close on a mode executor, tracking progress in an
 * observable integer state. Each of createMode, openMode and closeMode first sets a TO_ state on
 * the caller's thread and then submits its work to the executor. That executor runs either on a
 * HandlerThread this instance starts or is one passed in from outside. Results return through
 * ModeContextCallbackImpl, which posts the module callback onto the given handler and, in that
 * posted command, moves the state on. A saved Bundle carries state from one close to the next open
 * of the same mode id, and a queue holds a command that opens a new mode after the close callback.
 */
package com.taltato.cameracore.context.module;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.taltato.cameracore.context.module.submode.SubModeFactory;
import com.taltato.cameracore.context.module.submode.SubModeInterface;
import com.taltato.common.executor.CommandExecutor;
import com.taltato.common.executor.Observable;
import com.taltato.common.executor.Observer;
import com.taltato.common.executor.ParamsCommand;
import com.taltato.common.utils.CameraPerformanceTestFile;
import com.taltato.common.utils.LogUtil;

import java.util.ArrayDeque;

public class ModeContext {

    private static final String TAG = "ModeContext";
    /**
     * Per instance. The outside-executor constructor sets it false for this instance only, and
     * the self-thread constructor leaves it true.
     */
    private boolean sUseSelfThread = true;
    /**
     * Bundle key under which closeMode stores the closed mode's id, so that openMode can compare
     * it with the mode being opened.
     */
    private static final String KEY_MODE_ID = "key_mode_id";

    /**
     * States run from 101 to 107; isModeContextRunning treats the three TO_ values as a step still
     * in progress.
     */
    public static final int MODE_STATE_IDLE = 101;
    public static final int MODE_STATE_TO_CREATE = 102;
    public static final int MODE_STATE_ALREADY_CREATE = 103;
    public static final int MODE_STATE_TO_OPEN = 104;
    public static final int MODE_STATE_ALREADY_OPEN = 105;
    public static final int MODE_STATE_TO_CLOSE = 106;
    public static final int MODE_STATE_ALREADY_CLOSE = 107;

    private ModeContextCallbackImpl mModeContextCallbackImpl;
    private CommandExecutor mModeExecutor;
    private Handler mModeHandler;
    private HandlerThread mModeThread;
    private SubModeFactory mSubModeFactory;
    private ModuleDependency mModuleDependency;
    private Bundle mSavedInstanceState;

    /**
     * mode state to mark the current mode status
     */
    private Observable<Integer> mModeState;
    /**
     * Does nothing for values 101 to 107 and logs an error for anything else.
     */
    private Observer<Integer> mModeStateObserver = new Observer<Integer>() {
        @Override
        public void onValueChanged(Integer v) {
            onModeStateChanged(v);
        }
    };

    /**
     * Holds at most one command, because putOpenNewModeCommand clears the queue before adding; the
     * onClosed callback takes the head.
     */
    private ArrayDeque<ParamsCommand> mOpenNewModeTask;

    /**
     * updateCloseCondition is called after every real state change, and getSubMode supplies the
     * mode that openMode and closeMode act on.
     */
    public interface ModuleDependency {
        void updateCloseCondition();

        SubModeInterface getSubMode();
    }

    /**
     * For onCreated and onOpened, true moves the state to the matching ALREADY_ value and false
     * moves it back to IDLE; the results of onPendingClose and onClosed are ignored.
     */
    public interface ModeContextCallback {

        boolean onCreated(SubModeInterface subMode);

        boolean onOpened(SubModeInterface subMode);

        boolean onPendingClose(SubModeInterface subMode);

        boolean onClosed(SubModeInterface subMode);
    }

    /**
     * 模块场景结构体，创建自身的 mode 线程
     *
     * @param factory         mode 工厂
     * @param moduleOutsideImpl 未使用
     * @param moduleMainThread  回调所在线程
     * @param callback          回调，用于通知module结果
     */
    public ModeContext(SubModeFactory factory, CommandExecutor moduleOutsideImpl, Handler moduleMainThread,
                       ModeContextCallback callback, ModuleDependency moduleDependency) {
        // Every mode command runs in order on the looper of this dedicated thread;
        // moduleOutsideImpl is not used here.
        mSubModeFactory = factory;
        mModeThread = new HandlerThread("mode-context-thread");
        mModeThread.start();
        mModeHandler = new Handler(mModeThread.getLooper());
        mModeExecutor = new CommandExecutor(mModeHandler);
        mModeContextCallbackImpl = new ModeContextCallbackImpl(moduleMainThread, callback);
        mModuleDependency = moduleDependency;
        mOpenNewModeTask = new ArrayDeque<>();

        mModeState = new Observable<>(MODE_STATE_IDLE);
        mModeState.addObserver(mModeStateObserver);
        LogUtil.i(TAG, "ModeContext struct, self thread = " + sUseSelfThread);
    }

    /**
     * 模块场景结构体，使用外部执行器，不创建自身线程
     */
    public ModeContext(CommandExecutor moduleOutsideImpl, Handler moduleMainThread,
                       ModeContextCallback callback, ModuleDependency moduleDependency) {
        // No thread is started, so commands run wherever the given executor runs them.
        mModeExecutor = moduleOutsideImpl;
        sUseSelfThread = false;
        mModeContextCallbackImpl = new ModeContextCallbackImpl(moduleMainThread, callback);
        mModuleDependency = moduleDependency;
        mOpenNewModeTask = new ArrayDeque<>();

        mModeState = new Observable<>(MODE_STATE_IDLE);
        mModeState.addObserver(mModeStateObserver);
        LogUtil.i(TAG, "ModeContext struct, self thread = " + sUseSelfThread);
    }

    public void release() {
        if (sUseSelfThread) {
            // The quit is submitted as a command rather than called directly, so commands already
            // queued ahead of it still run first.
            mModeExecutor.submit(new ParamsCommand() {
                @Override
                public void execute(Object... args) {
                    LogUtil.i(TAG, "quit mode thread, thread = " + Thread.currentThread());
                    mModeThread.quit();
                }
            });
        }
        // Runs at once on the caller's thread, even though the quit is still pending.
        mModeState.removeObserver(mModeStateObserver);
    }

    public void removeAllModeHandlerCommands() {
        if (sUseSelfThread) {
            LogUtil.i(TAG, "remove mode handler tasks ");
            // A null token removes every pending message and callback on the mode handler,
            // including queued create, open and close commands; with an outside executor, only the
            // pending open-new-mode command is dropped.
            mModeHandler.removeCallbacksAndMessages(null);
        }
        mOpenNewModeTask.clear();
    }

    public String getState() {
        String stateName;
        // For example, state 104 gives "104, TO_OPEN"; an unknown value is labelled IDLE but still
        // prints its raw number.
        switch (mModeState.value()) {
            case MODE_STATE_ALREADY_CREATE:
                stateName = "ALREADY_CREATE";
                break;
            case MODE_STATE_TO_CREATE:
                stateName = "TO_CREATE";
                break;
            case MODE_STATE_TO_OPEN:
                stateName = "TO_OPEN";
                break;
            case MODE_STATE_ALREADY_OPEN:
                stateName = "ALREADY_OPEN";
                break;
            case MODE_STATE_TO_CLOSE:
                stateName = "TO_CLOSE";
                break;
            case MODE_STATE_ALREADY_CLOSE:
                stateName = "ALREADY_CLOSE";
                break;
            default:
                stateName = "IDLE";
        }
        return mModeState.value() + ", " + stateName;
    }

    public int getStateValue() {
        return mModeState.value();
    }

    /**
     * Becomes true only after the close callback has run on the module handler, not when closeMode
     * is called.
     */
    public boolean isCurrentStateAlreadyClose() {
        return mModeState.valueEquals(MODE_STATE_ALREADY_CLOSE);
    }

    private void updateModeState(int state) {
        // Skipping an unchanged value means updateCloseCondition runs only on a real transition.
        if (mModeState.valueEquals(state)) {
            return;
        }
        mModeState.set(state);
        LogUtil.i(TAG, "update mode state to " + mModeState);
        mModuleDependency.updateCloseCondition();
    }

    public CommandExecutor getModeExecutor() {
        return mModeExecutor;
    }

    private void onModeStateChanged(int state) {
        switch (state) {
            case MODE_STATE_IDLE:
            case MODE_STATE_TO_CREATE:
            case MODE_STATE_ALREADY_CREATE:
            case MODE_STATE_TO_OPEN:
            case MODE_STATE_ALREADY_OPEN:
            case MODE_STATE_TO_CLOSE:
            case MODE_STATE_ALREADY_CLOSE:
                break;
            default:
                LogUtil.e(TAG, "mode state error. mode state = " + mModeState);
        }
    }

    /**
     * True from the moment a step is requested until its callback on the module handler moves the
     * state on.
     */
    public boolean isModeContextRunning() {
        return mModeState.value() == MODE_STATE_TO_CREATE
                || mModeState.value() == MODE_STATE_TO_OPEN
                || mModeState.value() == MODE_STATE_TO_CLOSE;
    }

    public void createMode(int modeId,
                           boolean streamConfigChanged,
                           ModuleContext.ModuleReference moduleReference,
                           ModuleContext.ModuleRequester moduleRequester) {
        // The state is set before submitting, so checks made on the caller's thread see TO_CREATE
        // at once, even while the work is still queued.
        updateModeState(MODE_STATE_TO_CREATE);
        mModeExecutor.submit(new ParamsCommand(modeId, streamConfigChanged) {
            @Override
            public void execute(Object... args) {
                CameraPerformanceTestFile.BeginTrace("mode create");
                // The arguments arrive in the order given to the ParamsCommand constructor: mode
                // id first, then the stream flag, both unboxed by the casts.
                int currentModeId = (int) args[0];
                boolean mStreamConfigChanged = (boolean) args[1];
                LogUtil.i(TAG, "create mode execute, mode id = " + currentModeId + ", streamConfigChanged="+mStreamConfigChanged);
                SubModeInterface mode = mSubModeFactory.create(currentModeId, moduleReference, moduleRequester);
                mode.setStreamConfigChanged(mStreamConfigChanged);
                LogUtil.i(TAG, "create mode end");
                // Only posts to the module handler; the state reaches ALREADY_CREATE or IDLE
                // later, when that post runs.
                mModeContextCallbackImpl.onCreated(mode);
                CameraPerformanceTestFile.endTrace("mode create");
            }
        });
    }

    public void openMode() {
        updateModeState(MODE_STATE_TO_OPEN);
        mModeExecutor.submit(new ParamsCommand() {
            @Override
            public void execute(Object... args) {
                CameraPerformanceTestFile.BeginTrace("sub mode open");
                SubModeInterface mode = mModuleDependency.getSubMode();
                LogUtil.i(TAG, "open mode execute, mode = " + mode);
                // With no sub mode, no callback is made, so the state stays at TO_OPEN.
                if (mode == null) {
                    return;
                }
                if (mSavedInstanceState != null) {
                    // For example, if mode 3 was closed and mode 5 is opening, 3 does not equal 5,
                    // so the bundle is dropped and open receives null; a missing key reads as -1.
                    int saveStateModeId = mSavedInstanceState.getInt(KEY_MODE_ID, -1);
                    int modeId = mode.getModeId();
                    LogUtil.i(TAG, "open mode execute, saveStateModeId = " + saveStateModeId);
                    if (saveStateModeId != modeId) {
                        mSavedInstanceState = null;
                    }
                }
                mode.open(mSavedInstanceState);
                LogUtil.i(TAG, "open mode execute, end");
                mModeContextCallbackImpl.onOpened(mode);
                CameraPerformanceTestFile.endTrace("sub mode open");
            }
        });
    }

    public void closeMode() {
        updateModeState(MODE_STATE_TO_CLOSE);
        mModeExecutor.submit(new ParamsCommand() {
            @Override
            public void execute(Object... args) {
                CameraPerformanceTestFile.BeginTrace("sub mode close");
                SubModeInterface mode = mModuleDependency.getSubMode();
                LogUtil.i(TAG, "close mode execute, mode = " + mode);
                // As in openMode, returning here leaves the state at TO_CLOSE.
                if (mode == null) {
                    return;
                }
                // Only an opened mode gets the pending-close notice and a close with the bundle;
                // in both branches onClosed is still sent, so the state still reaches
                // ALREADY_CLOSE.
                if (mode.isOpened()) {
                    mModeContextCallbackImpl.onPendingClose(mode);
                    if (mSavedInstanceState == null) {
                        // One Bundle is reused across closes; the mode id is overwritten each
                        // time, so the next open checks against the most recently closed mode.
                        mSavedInstanceState = new Bundle();
                    }
                    mSavedInstanceState.putInt(KEY_MODE_ID, mode.getModeId());
                    mode.close(mSavedInstanceState);
                    LogUtil.i(TAG, "close mode execute, end");
                } else {
                    LogUtil.i(TAG, "close mode execute, mode already close");
                }
                mModeContextCallbackImpl.onClosed(mode);
                CameraPerformanceTestFile.endTrace("sub mode close");
            }
        });
    }

    /**
     * Every method posts the wrapped callback onto the handler and returns true at once, so state
     * updates happen on that handler's thread rather than on the executor.
     */
    private class ModeContextCallbackImpl implements ModeContextCallback {
        private final Handler handler;
        private ModeContextCallback callback;

        private ModeContextCallbackImpl(Handler handler1, ModeContextCallback callback1) {
            handler = handler1;
            callback = callback1;
        }

        @Override
        public boolean onCreated(SubModeInterface subMode) {
            LogUtil.i(TAG, "ModeContextCallbackImpl.onCreated mode = " + subMode);
            handler.post(new ParamsCommand(subMode) {
                @Override
                public void execute(Object... args) {
                    if (callback.onCreated((SubModeInterface) args[0])) {
                        updateModeState(MODE_STATE_ALREADY_CREATE);
                    } else {
                        updateModeState(MODE_STATE_IDLE);
                    }
                }
            });
            return true;
        }

        @Override
        public boolean onOpened(SubModeInterface subMode) {
            LogUtil.i(TAG, "ModeContextCallbackImpl.onOpened mode = " + subMode);
            handler.post(new ParamsCommand(subMode) {
                @Override
                public void execute(Object... args) {
                    if (callback.onOpened((SubModeInterface) args[0])) {
                        updateModeState(MODE_STATE_ALREADY_OPEN);
                    } else {
                        updateModeState(MODE_STATE_IDLE);
                    }
                }
            });
            return true;
        }

        @Override
        public boolean onPendingClose(SubModeInterface subMode) {
            LogUtil.i(TAG, "ModeContextCallbackImpl.onPendingClose mode = " + subMode);
            handler.post(new ParamsCommand(subMode) {
                @Override
                public void execute(Object... args) {
                    callback.onPendingClose(((SubModeInterface)args[0]));
                }
            });
            return true;
        }

        @Override
        public boolean onClosed(SubModeInterface subMode) {
            LogUtil.i(TAG, "ModeContextCallbackImpl.onClosed mode = " + subMode);
            handler.post(new ParamsCommand(subMode) {
                @Override
                public void execute(Object... args) {
                    callback.onClosed((SubModeInterface) args[0]);
                    LogUtil.i(TAG, "ModeContextCallbackImpl.onClosed execute, open new task is empty: " + mOpenNewModeTask.isEmpty());
                    // The pending command is dispatched before the state becomes ALREADY_CLOSE: it
                    // is posted to the mode thread when this instance owns one, and otherwise run
                    // inline on this handler's thread.
                    if (!mOpenNewModeTask.isEmpty()) {
                        ParamsCommand openNewModeTask = mOpenNewModeTask.removeFirst();
                        LogUtil.i(TAG, "mode closed now and open new, post command = " + openNewModeTask);
                        if (sUseSelfThread) {
                            mModeHandler.post(openNewModeTask);
                        } else {
                            openNewModeTask.run();
                        }
                    }
                    updateModeState(MODE_STATE_ALREADY_CLOSE);
                }
            });
            return true;
        }
    }

    /**
     * A new command replaces any pending one, so only the latest request survives; the returned
     * size is therefore always 1.
     */
    public int putOpenNewModeCommand(ParamsCommand command) {
        if (!mOpenNewModeTask.isEmpty()) {
            LogUtil.i(TAG, "put open new mode command, size = " + mOpenNewModeTask.size());
            mOpenNewModeTask.clear();
        }
        mOpenNewModeTask.addLast(command);
        return mOpenNewModeTask.size();
    }

    /**
     * True as soon as a close has been requested, before the close has finished.
     */
    public boolean isModeContextClose() {
        return mModeState.valueEquals(MODE_STATE_TO_CLOSE)
                || mModeState.valueEquals(MODE_STATE_ALREADY_CLOSE);
    }
}

/*
 * Walks a ModeContext through create, open and close with a single fake sub-mode whose open and
 * close flip a shared flag that isOpened reports. The callback fake hands the created mode to the
 * dependency fake through current[0]. Its onCreated answer returns the accept field, so a test can
 * refuse creation by clearing accept before createMode. Work is queued on the mode executor's
 * looper and on the main looper, so the tests call drain() to let each step finish before checking
 * the state.
 */
package com.taltato.cameracore.context.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.taltato.cameracore.context.module.submode.SubModeFactory;
import com.taltato.cameracore.context.module.submode.SubModeInterface;
import com.taltato.common.executor.ParamsCommand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ModeContext's states through create, open and close, and a refused create. */
@RunWith(RobolectricTestRunner.class)
public class ModeContextTest {
    private final Fakes modeCalls = new Fakes();
    private final Fakes callbackCalls = new Fakes();
    /**
     * Shared between fakes: current links onCreated to getSubMode, and opened links open and close
     * to isOpened.
     */
    private final SubModeInterface[] current = new SubModeInterface[1];
    private final boolean[] opened = new boolean[1];
    /**
     * Read when onCreated runs, not when the fake is built.
     */
    private boolean accept = true;
    private ModeContext modeContext;

    @Before
    public void setUp() {
        SubModeInterface mode = modeCalls
                .answer("open", a -> opened[0] = true)
                .answer("close", a -> opened[0] = false)
                .answer("isOpened", a -> opened[0])
                .of(SubModeInterface.class);
        // Returns the same fake for every id, so calls to it accumulate across a test.
        SubModeFactory factory = new SubModeFactory() {
            @Override
            public SubModeInterface create(int id, IModuleReference reference, IModuleRequester requester) {
                return mode;
            }
        };
        ModeContext.ModeContextCallback callback = callbackCalls
                .answer("onCreated", a -> { current[0] = (SubModeInterface) a[0]; return accept; })
                .answer("onOpened", a -> true)
                .of(ModeContext.ModeContextCallback.class);
        ModeContext.ModuleDependency dependency = new Fakes()
                .answer("getSubMode", a -> current[0])
                .of(ModeContext.ModuleDependency.class);
        modeContext = new ModeContext(factory, null, new Handler(Looper.getMainLooper()), callback, dependency);
    }

    /** Runs the mode thread's commands, then the callbacks they post to the main thread. */
    private void drain() {
        // The mode looper goes first so that whatever it posts to the main looper is already
        // queued when the main looper idles.
        shadowOf(modeContext.getModeExecutor().getHandler().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createOpenCloseMoveTheState() {
        modeContext.createMode(0, false, null, null);
        // Before any drain, the context only reports the create as pending.
        assertEquals(ModeContext.MODE_STATE_TO_CREATE, modeContext.getStateValue());
        drain();
        assertEquals(ModeContext.MODE_STATE_ALREADY_CREATE, modeContext.getStateValue());

        modeContext.openMode();
        assertTrue(modeContext.isModeContextRunning());
        drain();
        assertEquals(ModeContext.MODE_STATE_ALREADY_OPEN, modeContext.getStateValue());
        assertEquals(1, modeCalls.count("open"));

        // a close with an open-new command pending runs that command once the close is done
        int[] reopened = new int[1];
        // The pending command is registered before closeMode so the close finds it.
        modeContext.putOpenNewModeCommand(new ParamsCommand() {
            @Override
            public void execute(Object... params) {
                reopened[0]++;
            }
        });
        modeContext.closeMode();
        drain();
        // A second drain lets work queued during the first round finish; the close with a pending
        // command needs this before the asserts below hold.
        drain();
        assertEquals(ModeContext.MODE_STATE_ALREADY_CLOSE, modeContext.getStateValue());
        assertEquals(1, callbackCalls.count("onPendingClose"));
        assertEquals(1, modeCalls.count("close"));
        assertEquals(1, reopened[0]);
    }

    @Test
    public void refusedCreateFallsBackToIdle() {
        // onCreated will answer false, and the context then falls back to idle instead of reaching
        // the created state.
        accept = false;
        modeContext.createMode(0, false, null, null);
        drain();
        assertEquals(ModeContext.MODE_STATE_IDLE, modeContext.getStateValue());
    }
}

/*
 * Calls CustomSubModeFactory.create with a fake module reference and requester and checks only the
 * class it returns for each mode id. The requester's isThirdParty answer reads a mutable field, so
 * a test can switch to third-party behaviour after setUp. A real HandlerThread backs the reference
 * because modes may need a handler when they are built.
 */
package com.taltato.camera.mode;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;

import com.taltato.cameracore.context.module.Fakes;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.feature.FeatureManager;
import com.taltato.cameracore.context.module.interact.IModuleCallback;
import com.taltato.cameracore.context.module.submode.CameraPhotoMode;
import com.taltato.common.setting.SettingContextOutInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each mode id of the mode bar builds its mode (Tetris, with NCF); third-party callers get the plain photo mode. */
@RunWith(RobolectricTestRunner.class)
public class CustomSubModeFactoryTest {
    /**
     * Read by the requester's lambda at call time rather than captured at setUp, so assigning it
     * inside a test takes effect on the next create.
     */
    private boolean thirdParty;
    private IModuleReference reference;
    private IModuleRequester requester;

    @Before
    public void setUp() {
        // The manifest's CameraApp has started, for the product that the test environment sets.
        Application app = RuntimeEnvironment.getApplication();
        SettingContextOutInterface settings = new Fakes().of(SettingContextOutInterface.class);
        IModuleCallback ui = new Fakes().of(IModuleCallback.class);
        FeatureManager features = new FeatureManager(app);
        HandlerThread thread = new HandlerThread("module");
        thread.start();
        // Each call to getHandler returns a new Handler, but all of them run on the same started
        // thread's looper.
        reference = new Fakes()
                .answer("getModuleOutput", a -> ui)
                .answer("getSettingProxy", a -> settings)
                .answer("getFeatureManager", a -> features)
                .answer("getAppContext", a -> app)
                .answer("getHandlerThread", a -> thread)
                .answer("getHandler", a -> new Handler(thread.getLooper()))
                .of(IModuleReference.class);
        requester = new Fakes()
                .answer("isThirdParty", a -> thirdParty)
                .of(IModuleRequester.class);
    }

    /**
     * Only the returned mode's class is used; the instance is not opened or kept.
     */
    private Class<?> create(int id) {
        return new CustomSubModeFactory().create(id, reference, requester).getClass();
    }

    @Test
    public void modeIdsBuildTheirModes() {
        assertEquals(NcfPhotoMode.class, create(0));
        assertEquals(com.taltato.camera.modeLegacyV2.BeautyMode.class, create(1));
        assertEquals(CameraManualMode.class, create(2));
        assertEquals(PanoramaModeV2.class, create(3));
        assertEquals(NcfPortraitMode.class, create(9));
        // An id with no mode of its own, 99 here, falls back to the plain CameraPhotoMode.
        assertEquals(CameraPhotoMode.class, create(99));
    }

    @Test
    public void thirdPartyCallersGetThePlainPhotoMode() {
        // Set before create, so id 0 yields CameraPhotoMode instead of NcfPhotoMode, and id 5
        // yields CameraVideoMode.
        thirdParty = true;
        assertEquals(CameraPhotoMode.class, create(0));
        assertEquals(CameraVideoMode.class, create(5));
    }
}

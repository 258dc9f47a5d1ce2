package com.taltato.camera.mode;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.hardware.camera2.CameraManager;

import com.taltato.cameracore.context.module.Fakes;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.feature.FeatureManager;
import com.taltato.cameracore.context.module.interact.IModuleCallback;
import com.taltato.common.setting.CameraDeviceInfoManager;
import com.taltato.common.setting.SettingContextOutInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Photo mode shows HDR only after it is seen on several frames in a row, and drops it slowly. */
@RunWith(RobolectricTestRunner.class)
public class HdrDetectionHelperTest {
    private static final int W = 64;
    private static final int H = 48;
    private final Map<String, String> prefs = new HashMap<>();
    /** The HDR badge states posted to the UI (message 10302), in order. */
    private final List<Integer> badge = new ArrayList<>();
    private final ByteBuffer y = ByteBuffer.allocateDirect(W * H);
    private final ByteBuffer uv = ByteBuffer.allocateDirect(W * H / 2);
    private HdrDetectionHelper helper;

    @Before
    public void setUp() {
        // The manifest's CameraApp has started, for the product that the test environment sets.
        Application app = RuntimeEnvironment.getApplication();
        prefs.put("pref_hdr_d_key", "on");
        prefs.put("pref_camera_flashmode_key", "off");
        IModuleCallback ui = new Fakes()
                .answer("postMessageToUi", a -> (Integer) a[0] == 10302 && badge.add((Integer) a[2]))
                .of(IModuleCallback.class);
        SettingContextOutInterface settings = new Fakes().of(SettingContextOutInterface.class);
        FeatureManager features = new FeatureManager(app);
        IModuleReference reference = new Fakes()
                .answer("getModuleOutput", a -> ui)
                .answer("getSettingProxy", a -> settings)
                .answer("getFeatureManager", a -> features)
                .of(IModuleReference.class);
        IModuleRequester requester = new Fakes()
                .answer("getPreferenceValueForKey", a -> prefs.get((String) a[0]))
                .of(IModuleRequester.class);
        helper = new HdrDetectionHelper(reference, requester);
        helper.init();
        badge.clear();
    }

    /** One rear-camera preview frame in low light whose scene detection gave sceneResult. */
    private int frame(int sceneResult) {
        return helper.checkHdrDetectionResult(y, uv, null, W, H, W, H, 1, 10f, 1f, 0f, 0, false, sceneResult);
    }

    @Test
    public void hdrIsShownAfterSixFramesAndKeptThroughThirtyPlainOnes() {
        for (int i = 0; i < 6; i++) {
            assertEquals(-1, frame(1));
        }
        assertEquals(1, frame(1));
        assertEquals(List.of(1), badge);
        for (int i = 0; i < 30; i++) {
            assertEquals(1, frame(0));
        }
        assertEquals(0, frame(0));
        assertEquals(List.of(1, 0), badge);
    }

    @Test
    public void flashOrAHiddenBadgeStopsDetection() {
        helper.onSharedPreferenceChanged("pref_camera_flashmode_key", "on");
        for (int i = 0; i < 10; i++) {
            assertEquals(-1, frame(1));
        }
        helper.onSharedPreferenceChanged("pref_camera_flashmode_key", "off");
        for (int i = 0; i < 7; i++) {
            frame(1);
        }
        assertEquals(List.of(1), badge);
        // While the shutter disables the badge, the shown state is cleared once.
        assertEquals(-1, helper.checkHdrDetectionResult(y, uv, null, W, H, W, H, 1, 10f, 1f, 0f, 0, true, 1));
        assertEquals(List.of(1, 0), badge);
    }

    @Test
    public void outdoorFramesUseTheOutdoorThresholds() {
        // 6 % clipped and 6 % crushed: a confidence of 0.12, HDR by the raw HDR threshold (0.10)
        // but not by the outdoor one (0.15), on a rear frame at lux index 10 and IR 20.
        Application app = RuntimeEnvironment.getApplication();
        CameraDeviceInfoManager.getInstance().init(app.getSystemService(CameraManager.class), app);
        for (int i = 0; i < W * H; i++) {
            y.put(i, (byte) (i < 184 ? 255 : i < 368 ? 0 : 128));
        }
        for (int i = 0; i < 10; i++) {
            assertEquals(0, helper.checkHdrDetectionResult(y, uv, null, W, H, W, H, 1, 10f, 1f, 20f, 0, false, -1));
        }
    }
}

/*
 * Builds a CameraManualMode on fakes instead of a running activity: a settings proxy with fixed
 * preferences and characteristics, and a UI callback that records every posted message by id. It
 * then feeds hand-made TotalCaptureResults into onPreviewCaptureCompleted and compares the
 * recorded strings. A second test passes a padded RAW16 Image to SubModeUtil.getRawData and checks
 * that only the pixel bytes come back.
 */
package com.taltato.camera.mode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.media.Image;

import com.taltato.cameracore.context.module.Fakes;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.feature.FeatureManager;
import com.taltato.cameracore.context.module.interact.IModuleCallback;
import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.utils.SubModeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/** Pro mode shows the ISO, shutter, focus and white balance that each preview frame reports. */
@RunWith(RobolectricTestRunner.class)
public class CameraManualModeTest {
    /**
     * Only the last value posted under each message id is kept, so each assertion sees the latest
     * readout for that id.
     */
    private final Map<Integer, Object> shown = new HashMap<>();
    private CameraManualMode mode;

    @Before
    public void setUp() {
        // The manifest's CameraApp has started, for the product that the test environment sets.
        Application app = RuntimeEnvironment.getApplication();
        // The minimum focus distance is set on the shadow because the characteristics built here
        // start without it, and the mode reads them through the settings fake below.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(characteristics))
                .set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        // Only these two keys have answers; any other key looked up through
        // getPreferenceValueFromKey returns null from the map.
        Map<String, String> prefs = new HashMap<>();
        prefs.put("pref_camera_shutterspeed_key", "0");
        prefs.put("pref_camera_iso_key", "auto");
        SettingContextOutInterface settings = new Fakes()
                .answer("getPreferenceValueFromKey", a -> prefs.get((String) a[0]))
                .answer("getCameraCharacteristics", a -> characteristics)
                .of(SettingContextOutInterface.class);
        // The lambda's return value is the map's previous entry, which the mode is not expected to
        // use; the point is the side effect of recording the message.
        IModuleCallback ui = new Fakes()
                .answer("postMessageToUi", a -> shown.put((Integer) a[0], a[1]))
                .of(IModuleCallback.class);
        FeatureManager features = new FeatureManager(app);
        IModuleReference reference = new Fakes()
                .answer("getModuleOutput", a -> ui)
                .answer("getSettingProxy", a -> settings)
                .answer("getFeatureManager", a -> features)
                .answer("getAppContext", a -> app)
                .of(IModuleReference.class);
        IModuleRequester requester = new Fakes().of(IModuleRequester.class);
        // setStreamConfigChanged is called before onOpen, and the order is kept as written; onOpen
        // gets null because nothing in these tests needs its argument.
        mode = new CameraManualMode(2, reference, requester);
        mode.setStreamConfigChanged(true);
        mode.onOpen(null);
    }

    /**
     * Only sensitivity, exposure time and focus distance are set; any other key the mode reads
     * from this result is absent.
     */
    private TotalCaptureResult frame(long exposureNs, float focusDiopters) {
        // A device's result is never empty: its values are in place before the result is made.
        CameraMetadataNative values = new CameraMetadataNative();
        values.set(CaptureResult.SENSOR_SENSITIVITY, 400);
        values.set(CaptureResult.SENSOR_EXPOSURE_TIME, exposureNs);
        values.set(CaptureResult.LENS_FOCUS_DISTANCE, focusDiopters);
        return new TotalCaptureResult(values, 0);
    }

    @Test
    public void previewFrameReadoutsFollowTheResult() {
        // 8,000,000 ns is 8 ms, and 1,000,000,000 / 8,000,000 = 125, so the shutter readout is the
        // fraction "1/125".
        mode.onPreviewCaptureCompleted(null, null, frame(8_000_000L, 2.5f));
        assertEquals("400", shown.get(10308));
        assertEquals("1/125", shown.get(10306));
        assertEquals("0.72", shown.get(10305));
        assertEquals("auto", shown.get(10307));

        // Long exposures show seconds; focus at infinity is the far end.
        mode.onPreviewCaptureCompleted(null, null, frame(2_500_000_000L, 0f));
        // 2,500,000,000 ns is 2.5 s, which is at least one second, so the readout is plain seconds
        // rather than a fraction.
        assertEquals("2.5", shown.get(10306));
        assertEquals("1.00", shown.get(10305));
    }

    @Test
    public void aRawShotWithPaddedRowsLeavesThePaddingOut() {
        // 3x2 RAW16: rows of 6 data bytes, padded to a row stride of 8.
        byte[] raw = {0, 1, 2, 3, 4, 5, -1, -1, 10, 11, 12, 13, 14, 15, -1, -1};
        // The anonymous Image sets mIsImageValid in its initializer so that Image's own validity
        // checks pass when getRawData calls its accessors.
        Image image = new Image() {
            { mIsImageValid = true; }
            private final Plane plane = new Plane() {
                private final ByteBuffer buffer = ByteBuffer.wrap(raw);
                @Override public int getRowStride() { return 8; }
                @Override public int getPixelStride() { return 2; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            };
            @Override public int getFormat() { return ImageFormat.RAW_SENSOR; }
            @Override public int getWidth() { return 3; }
            @Override public int getHeight() { return 2; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return new Plane[]{plane}; }
            @Override public void close() { }
        };
        // Each row holds width 3 times pixel stride 2, which is 6 data bytes, out of a row stride
        // of 8. The two -1 bytes after each row are dropped, leaving 2 × 6 = 12 bytes.
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 10, 11, 12, 13, 14, 15},
                SubModeUtil.getRawData(image, null).getBytes());
    }
}

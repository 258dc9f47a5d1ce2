/*
 * Checks two zoom computations: FeatureManager's centred crop of the active array for a zoom
 * ratio, and ZoomManager keeping requested ratios between 1 and the camera's maximum digital zoom.
 * ZoomManager must also tell both the requester and the UI output of each change. Each test sets
 * the device property and builds its own FeatureManager.
 */
package com.taltato.cameracore.context.module.feature.zoom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;

import com.taltato.cameracore.context.module.Fakes;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.feature.FeatureManager;
import com.taltato.cameracore.context.module.interact.IModuleCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSystemProperties;

/** Zoom: the centred crop for a ratio, and ratios held to the camera's digital zoom range. */
@RunWith(RobolectricTestRunner.class)
public class ZoomManagerTest {

    @Test
    public void cropRegionForRatio() {
        ShadowSystemProperties.override("ro.product.device", "Tetris");
        FeatureManager featureManager = new FeatureManager(RuntimeEnvironment.getApplication());
        // At 2x each side is halved to 2000 by 1500 and centred: left is (4000 - 2000) / 2 = 1000
        // and top is (3000 - 1500) / 2 = 750.
        assertEquals(new Rect(1000, 750, 3000, 2250),
                featureManager.convertZoomRationToCropRegion(new Rect(0, 0, 4000, 3000), 2f));
        // At 1x the crop is the whole array.
        assertEquals(new Rect(0, 0, 4000, 3000),
                featureManager.convertZoomRationToCropRegion(new Rect(0, 0, 4000, 3000), 1f));
    }

    @Test
    public void ratioStaysInTheCameraRangeAndReachesModeAndUi() {
        ShadowSystemProperties.override("ro.product.device", "Tetris");
        FeatureManager featureManager = new FeatureManager(RuntimeEnvironment.getApplication());
        ZoomManager zoom = (ZoomManager) featureManager.getFeature(FeatureManager.KEY_ZOOM_MANAGER);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // A maximum digital zoom of 4 sets the upper bound for ratios.
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        // Separate Fakes for the UI and the requester, so their calls are counted apart.
        Fakes ui = new Fakes();
        Fakes requester = new Fakes();
        IModuleCallback output = ui.of(IModuleCallback.class);
        zoom.setModuleInteract(new Fakes().answer("getModuleOutput", a -> output).of(IModuleReference.class),
                requester.of(IModuleRequester.class));
        zoom.setCameraCharacteristics(characteristics);

        // 10 is held down to the maximum of 4.
        zoom.setZoomRatio(10f);
        assertEquals(4f, zoom.getCurrentZoomRatio(), 0f);
        // 0.5 is raised to 1, the bottom of the range.
        zoom.setZoomRatio(0.5f);
        assertEquals(1f, zoom.getCurrentZoomRatio(), 0f);
        // Each of the two sets reaches the requester and the UI once, whether clamped or not.
        assertEquals(2, requester.count("onZoomChanged"));
        assertEquals(2, ui.count("onZoomStateChanged"));
    }
}

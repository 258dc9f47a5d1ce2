/*
 * Checks the process state CameraApp sets up when Robolectric creates it from the manifest: the
 * cold-start flag, the application context and screen size in ContextUtil, display density, and
 * the product config loaded for the test device.
 */
package com.taltato.camera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.DensityUtils;
import com.taltato.common.utils.FeatureConfig;
import com.taltato.common.utils.ProductConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric builds the manifest's application class before the test, so its onCreate has already
 * run.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraAppTest {

    @Test
    public void manifestApplicationStartsTheProcessState() {
        Application app = RuntimeEnvironment.getApplication();
        // The application class comes from the manifest, not from the Robolectric default.
        assertTrue(app instanceof CameraApp);
        assertTrue(((CameraApp) app).isColdStart());
        // ContextUtil.initialize ran with the application and measured the screen
        assertSame(app, ContextUtil.sAppContext);
        // Both sides are positive and the height is at least the width, so the screen was measured
        // in portrait.
        assertTrue(ContextUtil.sScreenW > 0 && ContextUtil.sScreenH >= ContextUtil.sScreenW);
        assertTrue(DensityUtils.sTargetDensity > 0);
        // FeatureConfig.init loaded the ConfigMap of ro.product.device (Tetris under the tests)
        assertEquals("Tetris", ProductConfig.getProductName());
        assertNotNull(FeatureConfig.getFinalConfigString("FEATURE_CAMERA_QCOM_OFFLINE_MMF"));
        // The loaded product config does not turn on the legacy V2 sub-mode flag.
        assertFalse(ProductConfig.isLegacyV2SubMode);
    }
}

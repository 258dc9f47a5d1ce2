/*
 * Checks under Robolectric that FeatureConfigParser chooses its FEATURE_LEGACY_SUB_MODE value by
 * the device that ro.product.device names: null for the test environment's default device, and
 * "true" once the property is overridden to Pong.
 */
package com.taltato.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class FeatureConfigParserTest {

    @Test
    public void configOfTheDeviceNamedByTheProductProperty() {
        // the tests' device is Tetris: no legacy sub modes
        FeatureConfigParser tetris = new FeatureConfigParser(RuntimeEnvironment.getApplication());
        assertNull(tetris.getFinalConfigString("FEATURE_LEGACY_SUB_MODE"));

        // The override changes only what SystemProperties returns in this test, so a new parser is
        // built after it and the check runs against that parser.
        ShadowSystemProperties.override("ro.product.device", "Pong");
        FeatureConfigParser pong = new FeatureConfigParser(RuntimeEnvironment.getApplication());
        assertEquals("true", pong.getFinalConfigString("FEATURE_LEGACY_SUB_MODE"));
    }
}

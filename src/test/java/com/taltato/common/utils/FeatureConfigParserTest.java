package com.taltato.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import com.taltato.sdk.features.NtFeaturesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class FeatureConfigParserTest {

    @Test
    public void configOfTheDeviceNamedByTheProductProperty() {
        // the tests' device is Tetris: no legacy sub modes, a Qualcomm product
        FeatureConfigParser tetris = new FeatureConfigParser(RuntimeEnvironment.getApplication());
        assertNull(tetris.getFinalConfigString("FEATURE_LEGACY_SUB_MODE"));
        assertTrue(NtFeaturesUtils.isSupport("NTF_TETRIS") && NtFeaturesUtils.isSupport("NTF_QCOM"));

        ShadowSystemProperties.override("ro.product.device", "Pong");
        FeatureConfigParser pong = new FeatureConfigParser(RuntimeEnvironment.getApplication());
        assertEquals("true", pong.getFinalConfigString("FEATURE_LEGACY_SUB_MODE"));
        assertFalse(NtFeaturesUtils.isSupport("NTF_TETRIS"));
    }
}

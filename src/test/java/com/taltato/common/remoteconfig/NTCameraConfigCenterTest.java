/*
 * Checks how NTCameraConfigCenter sets its static tuning fields from the online config served
 * through ConfigGrabber and from what it stored on an earlier call. The static field and the
 * served config both outlive a test. For that reason the @After step withdraws the config and puts
 * the field back.
 */
package com.taltato.common.remoteconfig;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.taltato.common.utils.ProductConfig;
import com.taltato.sdk.onlineconfig.ConfigGrabber;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NTCameraConfigCenterTest {
    /**
     * This is assumed to be the field's starting value: the first assertion expects the field
     * untouched when nothing is served or stored.
     */
    private static final int DEFAULT = 2500;

    @After
    public void withdrawConfig() {
        ConfigGrabber.serve(NTCameraConfigGrabber.NTCAMERA_CONFIG_NAME, null);
        NTCameraConfigCenter.TOPAPP_CPU_LIMIT_TIME_DEFAULT = DEFAULT;
    }

    @Test
    public void onlineValueWinsThenStoredValueThenDefault() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NTCameraConfigCenter center = NTCameraConfigCenter.getInstance();

        // no online config and nothing stored: the default stays
        center.initializeConfig(context);
        assertEquals(DEFAULT, NTCameraConfigCenter.TOPAPP_CPU_LIMIT_TIME_DEFAULT);

        // the online config overrides it and is stored
        JSONArray online = new JSONArray().put(new JSONObject()
                .put(NTCameraConfigCenter.TOPAPP_CPU_LIMIT_TIME_DEFAULT_REMOTE_KEY, 4000));
        ConfigGrabber.serve(NTCameraConfigGrabber.NTCAMERA_CONFIG_NAME, online);
        center.initializeConfig(context);
        assertEquals(4000, NTCameraConfigCenter.TOPAPP_CPU_LIMIT_TIME_DEFAULT);

        // online config gone, field back at its default: the stored value is used
        ConfigGrabber.serve(NTCameraConfigGrabber.NTCAMERA_CONFIG_NAME, null);
        // Resetting the field first means that a 4000 after the next call can only have come from
        // storage.
        NTCameraConfigCenter.TOPAPP_CPU_LIMIT_TIME_DEFAULT = DEFAULT;
        center.initializeConfig(context);
        assertEquals(4000, NTCameraConfigCenter.TOPAPP_CPU_LIMIT_TIME_DEFAULT);
    }

    @Test
    public void floatSettingMissingFromOnlineConfigKeepsItsDefault() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the online config holds another key only
        ConfigGrabber.serve(NTCameraConfigGrabber.NTCAMERA_CONFIG_NAME, new JSONArray().put(new JSONObject()
                .put(NTCameraConfigCenter.TOPAPP_CPU_LIMIT_TIME_DEFAULT_REMOTE_KEY, 4000)));
        NTCameraConfigCenter.getInstance().initializeConfig(context);
        // The match is exact: a key absent from the online config leaves this field at the
        // ProductConfig value.
        assertEquals(ProductConfig.sSuperNightEvMinus, NTCameraConfigCenter.SUPERNIGHT_EV_MINUS, 0f);
    }
}

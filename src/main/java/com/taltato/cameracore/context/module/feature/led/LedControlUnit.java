/*
 * Drives one light through one lights session for one scene id, sending each change as a
 * LightsRequest whose LightState color is the given integer. turnOnLight always sends its request
 * and records the color. turnOffLight sends only when the color differs from the last one
 * recorded, so a repeated off request is dropped. releaseSession closes the session.
 */
package com.taltato.cameracore.context.module.feature.led;

import android.hardware.lights.Light;
import android.hardware.lights.LightState;
import android.hardware.lights.LightsManager;
import android.hardware.lights.LightsRequest;

import com.taltato.common.utils.LogUtil;

public class LedControlUnit {
    private static final String TAG = "LedControlUnit";

    /**
     * Last color sent or recorded. It starts at 0, so an off request with color 0 before any on
     * request sends nothing.
     */
    private int mCurrentColor = 0;

    private int mCurrentLightId;

    private Light mCurrentLight;

    private LightsManager.LightsSession mLightSession;

    private int mCurrentSceneId;

    public LedControlUnit(LightsManager.LightsSession session, Light light, int sceneId) {
        mLightSession = session;
        mCurrentLight = light;
        mCurrentLightId = mCurrentLight.getId();
        mCurrentSceneId = sceneId;
    }

    public void turnOnLight(int color) {
        LogUtil.d(TAG, "turnOnLight color:" + color + ", related sceneId:" + mCurrentSceneId);
        mCurrentColor = color;
        requestLight(color);
    }

    public void turnOffLight(int color) {
        LogUtil.d(TAG, "turnOffLight color:" + color + ", releated sceneId:" + mCurrentSceneId);
        if (mCurrentColor != color) {
            requestLight(color);
            mCurrentColor = color;
        } else {
            LogUtil.d(TAG, "already turn off, do not request again");
        }
    }

    private void requestLight(int color) {
        LogUtil.d(TAG, "requestLight with light:" + mCurrentLightId + ", color:" + color);
        LightState lightState = new LightState.Builder().setColor(color).build();
        mLightSession.requestLights(new LightsRequest.Builder().addLight(mCurrentLight, lightState).build());
    }

    public void releaseSession() {
        if (mLightSession != null) {
            LogUtil.d(TAG, "session release");
            mLightSession.close();
        }
    }

}

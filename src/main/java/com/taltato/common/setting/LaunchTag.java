/*
 * Records how the app was launched as a bit mask: each LAUNCH_MODE constant is one distinct bit,
 * setLaunchMode ORs bits in, and each is...Launched query tests one bit.
 */
package com.taltato.common.setting;

import com.taltato.common.utils.LogUtil;

public class LaunchTag {

    private static final String TAG = "LaunchTag";

    public static final int LAUNCH_MODE_MAIN = 1 << 0;
    public static final int LAUNCH_MODE_SECURE = 1 << 1;
    public static final int LAUNCH_MODE_THIRD_PARTY = 1 << 2;
    public static final int LAUNCH_MODE_THIRD_PARTY_CAPTURE = 1 << 3;
    public static final int LAUNCH_MODE_THIRD_PARTY_VIDEO = 1 << 4;
    public static final int LAUNCH_MODE_MULTI_LAUNCHER = 1 << 5;
    public static final int LAUNCH_MODE_SHORTCUT = 1 << 6;

    /**
     * Starts with the MAIN bit set; setLaunchMode only ORs, so this bit and every later one stay
     * set for the object's lifetime.
     */
    private int launchMode = LAUNCH_MODE_MAIN;

    public int getLaunchMode() {
        return launchMode;
    }

    public void setLaunchMode(int launchMode) {
        // Compares the argument with the whole mask, not one bit: on a new tag setLaunchMode(1)
        // logs and returns, but after setLaunchMode(2) the mask is 3, so a second setLaunchMode(2)
        // passes this check and ORs in a bit already set, leaving 3.
        if (this.launchMode == launchMode) {
            LogUtil.w(TAG, "set a same launch mode, launch mode = " + launchMode);
            return;
        }
        this.launchMode |= launchMode;
    }

    public boolean isSecureLaunched() {
        return (launchMode & LAUNCH_MODE_SECURE) != 0;
    }

    public boolean isThirdPartyLaunched() {
        return (launchMode & LAUNCH_MODE_THIRD_PARTY) != 0;
    }

    public boolean isThirdPartyCaptureLaunched() {
        return (launchMode & LAUNCH_MODE_THIRD_PARTY_CAPTURE) != 0;
    }

    public boolean isThirdPartyVideoLaunched() {
        return (launchMode & LAUNCH_MODE_THIRD_PARTY_VIDEO) != 0;
    }

    public boolean isMultiLaunched() {
        return (launchMode & LAUNCH_MODE_MULTI_LAUNCHER) != 0;
    }

    public boolean isShortcutLaunched() {
        return (launchMode & LAUNCH_MODE_SHORTCUT) != 0;
    }

    @Override
    public String toString() {
        return "LaunchTag@{launch mode: " + launchMode + "}";
    }
}

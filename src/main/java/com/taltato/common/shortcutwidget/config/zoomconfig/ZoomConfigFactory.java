/*
 * Chooses a zoom strategy by matching an exact OS version string, returning a new instance on each
 * call.
 */
package com.taltato.common.shortcutwidget.config.zoomconfig;

import com.taltato.common.shortcutwidget.config.ZoomConfigStrategy;
import com.taltato.common.utils.LogUtil;

public class ZoomConfigFactory {

    private static final String TAG = "ZoomConfigFactory";
    /**
     * A null osVersion throws at the string switch.
     */
    public static ZoomConfigStrategy getConfigStrategy(String osVersion) {
        switch (osVersion) {
            case "Pong":
                return new PongZoomConfigStrategy();
            case "Pacman":
                return new PacmanZoomConfigStrategy();
            case "PacmanPro":
                return new PacmanProZoomConfigStrategy();
            case "Tetris":
                return new TetrisZoomConfigStrategy();
            case "Asteroids":
                return new AsteroidsZoomConfigStrategy();
            default:
                // Any unmatched version is logged as an error and falls back to the Pong strategy.
                LogUtil.e(TAG, "not found FlashConfigStrategy");
                return new PongZoomConfigStrategy();
        }
    }
}

/*
 * Maps a product name to a new exposure-compensation strategy instance. The per-product tables
 * live in static fields, so instances of one class share the same data.
 */
package com.taltato.common.shortcutwidget.config.evconfig;

import com.taltato.common.shortcutwidget.config.EvConfigStrategy;
import com.taltato.common.utils.LogUtil;

/**
 * 曝光补偿配置工厂
 */
public class EVConfigFactory {
    private static final String TAG = "EVConfigFactory";

    public static EvConfigStrategy getConfigStrategy(String productName) {
        switch (productName) {
            case "Tetris":
                return new TetrisEVConfigStrategy();
            case "Pong":
                return new PongEVConfigStrategy();
            case "Pacman":
                return new PacmanEVConfigStrategy();
            case "PacmanPro":
                return new PacmanProEVConfigStrategy();
            case "Asteroids":
                return new AsteroidsEVConfigStrategy();
            default:
                // Unknown names are logged and fall back to the Pong table (-3EV to +3EV). A null
                // name throws NullPointerException from the string switch.
                LogUtil.e(TAG, "not found EVConfigStrategy config");
                return new PongEVConfigStrategy();
        }
    }
}

/*
 * Chooses a flash configuration strategy by product name and returns a new instance on each call.
 * The tables are static, so instances of the same class share them.
 */
package com.taltato.common.shortcutwidget.config.flashconfig;

import com.taltato.common.shortcutwidget.config.FlashConfigStrategy;
import com.taltato.common.utils.LogUtil;

/**
 * 闪光灯配置工厂
 */
public class FlashConfigFactory {
    private static final String TAG = "FlashConfigFactory";

    public static FlashConfigStrategy getConfigStrategy(String productName) {
        switch (productName) {
            case "Pong":
                return new PongFlashConfigStrategy();
            case "Tetris":
                return new TetrisFlashConfigStrategy();
            case "Pacman":
                return new PacmanFlashConfigStrategy();
            case "Asteroids":
                return new AsteroidsFlashConfigStrategy();
            case "PacmanPro":
                return new PacmanProFlashConfigStrategy();
            default:
                // Unknown names are logged and fall back to Pong's table. A null name throws
                // NullPointerException from the string switch.
                LogUtil.e(TAG,"not found FlashConfigStrategy");
                return new PongFlashConfigStrategy();
        }
    }
}

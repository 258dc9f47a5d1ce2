/*
 * Maps a product name to the strategy that holds that product's resolution and frame-rate table;
 * unmatched names are logged as an error and get the Pong table.
 */
package com.taltato.common.shortcutwidget.config.resFPSconfig;

import com.taltato.common.shortcutwidget.config.ResFPSConfigStrategy;
import com.taltato.common.utils.LogUtil;

public class ResFPSConfigFactory {
    private static final String TAG = "ResFPSConfigFactory";

    public static ResFPSConfigStrategy getConfigStrategy(String productName) {
        // Matching is exact and case-sensitive, and a null name throws NullPointerException.
        switch (productName) {
            case "Pacman":
                return new PacmanResFPSConfigStrategy();
            case "Asteroids":
                return new AsteroidsResFPSConfigStrategy();
            case "Pong":
                return new PongResFPSConfigStrategy();
            case "Tetris":
                return new TetrisResFPSConfigStrategy();
            case "PacmanPro":
                return new PacmanProResFPSConfigStrategy();
            default:
                LogUtil.e(TAG, "not found FlashConfigStrategy");
                return new PongResFPSConfigStrategy();
        }
    }
}

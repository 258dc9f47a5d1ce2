package com.taltato.common.shortcutwidget.config;

import java.util.List;

/**
 * Takes the same inputs as the resolution strategy; the Boolean parameters are boxed and may be
 * null.
 */
public interface ZoomConfigStrategy {
    /**
     * Zoom 配置
     * @param currentLens String
     * @param currentSubMode String
     * @param isFrontCamera Boolean
     * @param isHdrOn Boolean
     * @return List<String>
     */
    List<String> getZoomOptions(String currentLens, String currentSubMode, Boolean isFrontCamera, Boolean isHdrOn);
}

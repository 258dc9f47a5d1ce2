package com.taltato.common.shortcutwidget.config;

import java.util.List;

/**
 * Takes the same inputs as the resolution strategy; the Boolean parameters are boxed and may be
 * null.
 */
public interface ZoomConfigStrategy {
    /**
     * Zoom 配置
     * @param submode String
     * @param lens String
     * @param videoHDR Boolean
     * @param videoActionG Boolean
     * @return List<String>
     */
    List<String> getZoomOptions(String submode, String lens, Boolean videoHDR, Boolean videoActionG);
}

package com.taltato.common.shortcutwidget.config;

import java.util.List;

/**
 * Flash choices depend on the lens and sub-mode, passed as their string codes.
 */
public interface FlashConfigStrategy {
    /**
     * Flash 配置
     * @param submode String
     * @param lens String
     * @return List<String>
     */
    List<String> getFlashOptions(String submode, String lens);
}

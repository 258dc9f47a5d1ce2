package com.taltato.common.shortcutwidget.config;

import java.util.List;

/**
 * EV choices take no lens or mode input, unlike the other strategies.
 */
public interface EvConfigStrategy {
    /**
     * EV 配置
     * @return List<String>
     */
    List<String> getEVOptions();
}

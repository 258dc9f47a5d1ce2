package com.taltato.common.shortcutwidget.config;

import java.util.List;

/**
 * The boxed Boolean parameters allow callers to pass null as well as true or false.
 */
public interface ResFPSConfigStrategy {
    /**
     * 分辨率帧率配置
     * @param currentLens String
     * @param currentSubMode String
     * @param isFrontCamera Boolean
     * @param isHdrOn Boolean
     * @return List<String>
     */
    List<String> getResFPSOptions(String currentLens, String currentSubMode, Boolean isFrontCamera, Boolean isHdrOn);
}

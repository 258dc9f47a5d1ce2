package com.taltato.common.shortcutwidget.config;

import java.util.List;

/**
 * The boxed Boolean parameters allow callers to pass null as well as true or false.
 */
public interface ResFPSConfigStrategy {
    /**
     * 分辨率帧率配置
     * @param submode String
     * @param lens String
     * @param isHdr Boolean
     * @param isActionG Boolean
     * @return List<String>
     */
    List<String> getResFPSOptions(String submode, String lens, Boolean isHdr, Boolean isActionG);
}

/*
 * Starts main-thread message timing by installing HandleMonitorManager's Looper logger.
 */
package com.taltato.common.uimonitor;

public class UiThreadPerformanceDetect {
    public static void start() {
        HandleMonitorManager.start();
    }

}

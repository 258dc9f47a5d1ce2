/*
 * Asks the renderer to run or stop a self-timer countdown display.
 */
package com.taltato.cameracore.context.module.feature.timer;

public interface ITimerOutput {
    void updateRenderUIForSelfTimer(int startIndex, int count,
                                                           Object callBack);
}

/*
 * Declares calls to show the screen flash and to hide it, either at once or after a delay.
 */
package com.taltato.cameracore.context.module.feature.screenflash;

import android.animation.Animator;

public interface IScreenFlashManager {
    void startScreenFlash(Animator.AnimatorListener listener);
    void stopScreenFlash(Animator.AnimatorListener listener, long duration);
    void stopScreenFlash();
}

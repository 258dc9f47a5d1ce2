/*
 * Callbacks for panorama sweep-direction clicks and the laid-out view's size.
 */
package com.taltato.cameracore.context.module.submode;

public interface IPanoramaMode {
    void onPanoramaDirectionBtnClicked(int direction);

    void onPanoramaViewInited(int width, int height);
}

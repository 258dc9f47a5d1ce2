package com.taltato.cameracore.context.module;

import android.graphics.Rect;

/**
 * camera section life cycle
 */
public interface Module2Interface {

    boolean isPause();

    boolean isNeedReprocess();

    boolean onBackPressed();

    /**
     * pre-pause section life cycle
     */
    void onPrePause();

    void resetPrePause();

    /**
     * called when the first preview frame arrives
     */
    void onFirstPreviewFrameArrived();

    /**
     * called when the preview surface area changes
     * @param rect - preview surface area
     */
    void onRenderAreaChange(Rect rect);

    /**
     * create section life cycle
     */
    void create();

    /**
     * destroy section life cycle
     */
    void destroy();

    /**
     * resume section life cycle
     */
    void onResume();

    /**
     * pause section life cycle
     */
    void onPause();

    boolean isRequestPreview();

    /**
     * The orientation is a plain int. This interface fixes no unit or range, so callers and
     * implementations must agree on one.
     */
    void onOrientationChanged(int surfaceOrientation);
}

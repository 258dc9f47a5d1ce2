package com.taltato.cameracore.context.module.feature;

/**
 * What a mode may ask of the features: 3A locks and the zoom ratio.
 */
public interface IFeatureToMode {
    void lock3A(boolean lock);

    void lockAf(boolean lock);

    void lockAe(boolean lock);

    void setZoomRatio(float ratio);
}

package com.taltato.cameracore.context.module.feature;

/**
 * Touch and exposure input from the UI to the features.
 */
public interface IFeatureInputListener {
    void onEvChange(int value, int min, int max);

    void onEvChangeStart();

    void onEvChangeEnd();

    void onExposureViewClear();

    void onSingleTapUp(int x, int y);

    void onLongPressed(int x, int y);

    void onDragMove(int x, int y, int distance);

    void onDragEnd(int x, int y, int distance);
}

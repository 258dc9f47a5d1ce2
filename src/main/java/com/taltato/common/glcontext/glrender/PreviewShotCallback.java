package com.taltato.common.glcontext.glrender;

/**
 * A OneShotPreviewFrameListener that carries the rotation, scale, horizontal flip and label flag
 * its caller asks the renderer for.
 */
public abstract class PreviewShotCallback implements OneShotPreviewFrameListener {
    private final int mRotation;
    private final float mScale;
    private final boolean mFlipHorizontal;
    private final boolean mLabel;

    public PreviewShotCallback(int rotation, float scale, boolean flipHorizontal, boolean label) {
        mRotation = rotation;
        mScale = scale;
        mFlipHorizontal = flipHorizontal;
        mLabel = label;
    }

    @Override
    public int getRotation() {
        return mRotation;
    }

    @Override
    public float getScale() {
        return mScale;
    }

    @Override
    public boolean isFlipHorizontal() {
        return mFlipHorizontal;
    }

    @Override
    public boolean getLabel() {
        return mLabel;
    }
}

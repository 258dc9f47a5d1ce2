package com.taltato.camera.modeLegacyV2.panorama_gp;

import android.util.Size;

/**
 * Works out the size of the panorama preview image for a sweep to the right: the input frames,
 * turned by the given angle, fill the engine's maximum output, shrunk by the given scale.
 */
public class PanoramaRightDirectionFunction {
    private final int mInputWidth;
    private final int mInputHeight;
    private final int mMaxWidth;
    private final int mMaxHeight;
    private final int mScale;
    private final int mAngle;

    public PanoramaRightDirectionFunction(int inputWidth, int inputHeight, int maxWidth, int maxHeight,
            int scale, int angle) {
        mInputWidth = inputWidth;
        mInputHeight = inputHeight;
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
        mScale = Math.max(1, scale);
        mAngle = angle;
    }

    public Size getPreviewSize() {
        // A frame turned by 90 or 270 degrees stands on its long side.
        int frameHeight = mAngle % 180 != 0 ? mInputWidth : mInputHeight;
        int height = Math.min(frameHeight, mMaxHeight);
        // Even sizes, as the NV21 preview needs.
        int previewWidth = (mMaxWidth / mScale) & ~1;
        int previewHeight = (height / mScale) & ~1;
        return new Size(Math.max(2, previewWidth), Math.max(2, previewHeight));
    }
}

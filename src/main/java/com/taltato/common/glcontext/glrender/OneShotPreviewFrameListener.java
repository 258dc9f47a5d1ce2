package com.taltato.common.glcontext.glrender;

import java.nio.ByteBuffer;

/**
 * Receives one preview frame read back from the renderer, as RGBA pixels of width x height. The
 * other members say how the renderer should shape the frame before reading it.
 */
public interface OneShotPreviewFrameListener {
    void onOneShotPreviewFrameData(ByteBuffer buffer, int width, int height);

    default int getRotation() {
        return 0;
    }

    default float getScale() {
        return 1.0f;
    }

    default boolean isFlipHorizontal() {
        return false;
    }

    default boolean getLabel() {
        return false;
    }
}

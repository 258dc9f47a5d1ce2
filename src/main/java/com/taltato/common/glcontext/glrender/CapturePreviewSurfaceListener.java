/*
 * Receives a ByteBuffer taken from the preview surface, with its width and height.
 */
package com.taltato.common.glcontext.glrender;

import java.nio.ByteBuffer;

public interface CapturePreviewSurfaceListener {
    void onCapturePreviewSurface(ByteBuffer buffer, int width, int height);
}

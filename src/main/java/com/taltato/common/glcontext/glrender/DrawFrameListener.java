/*
 * Hooks around drawing a frame from a SurfaceTexture and its ExtTexture; both default to doing
 * nothing, and preDrawFrame returns null.
 */
package com.taltato.common.glcontext.glrender;

import android.graphics.SurfaceTexture;

public interface DrawFrameListener {
    default BasicTexture preDrawFrame(GLCanvas canvas, SurfaceTexture st, ExtTexture tex) {
        return null;
    }
    default void afterDrawFrame(GLCanvas canvas, SurfaceTexture st, ExtTexture tex,
                        BasicTexture gaus,int offsetX,int offsetY, int width, int height) {};
}

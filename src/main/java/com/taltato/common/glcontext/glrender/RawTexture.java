package com.taltato.common.glcontext.glrender;

import android.opengl.GLES20;

/**
 * An RGBA texture with storage but no content, used as a render target of GLCanvas and then drawn
 * like any other texture.
 */
public class RawTexture extends BasicTexture {
    private static final String TAG = "RawTexture";

    private final boolean mOpaque;
    private boolean mIsFlipped;

    public RawTexture(int width, int height, boolean opaque) {
        mOpaque = opaque;
        setSize(width, height);
    }

    @Override
    public boolean isOpaque() {
        return mOpaque;
    }

    @Override
    public boolean isFlippedVertically() {
        return mIsFlipped;
    }

    public void setIsFlippedVertically(boolean isFlipped) {
        mIsFlipped = isFlipped;
    }

    /** Allocates the GL texture storage on the canvas's context. */
    public void prepare(GLCanvas canvas) {
        mId = canvas.getGLId().generateTexture();
        canvas.initializeTextureSize(this, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE);
        canvas.setTextureParameters(this);
        mState = STATE_LOADED;
        setAssociatedCanvas(canvas);
    }

    @Override
    protected boolean onBind(GLCanvas canvas) {
        if (isLoaded()) {
            return true;
        }
        com.taltato.common.utils.LogUtil.w(TAG, "lost the content due to context change");
        return false;
    }

    @Override
    public int getTarget() {
        return GLES20.GL_TEXTURE_2D;
    }
}

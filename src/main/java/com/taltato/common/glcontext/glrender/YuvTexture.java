/*
 * Holds one YUV plane as a byte texture whose GL format, luminance or luminance-alpha, is fixed
 * together with its size in the constructor. prepare allocates the texture on a canvas, and
 * uploadYuv replaces its whole image on each frame.
 */
package com.taltato.common.glcontext.glrender;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

public class YuvTexture extends BasicTexture
{
    private final String TAG = "YuvTexture";
    private final int format;

    public YuvTexture(int mWidth, int mHeight, int format)
    {
        this.format = format;
        setSize(mWidth, mHeight);
    }

    /**
     * Allocates storage in the constructor's format before any upload and marks the texture
     * loaded, so onBind does not repeat the work.
     */
    public void prepare(GLCanvas canvas)
    {
        mId = canvas.getGLId().generateTexture();
        canvas.initializeTextureSize(this, format, GLES20.GL_UNSIGNED_BYTE);
        canvas.setTextureParameters(this);
        mState = STATE_LOADED;
        setAssociatedCanvas(canvas);
    }

    /**
     * Binds to whichever texture unit is active, so callers select the unit first; the buffer must
     * hold width × height texels in this texture's format.
     */
    public void uploadYuv(ByteBuffer buffer)
    {
        int target = getTarget();
        GLES20.glBindTexture(target, getId());
        int width = getTextureWidth();
        int height = getTextureHeight();
        GLES20.glTexImage2D(target, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, buffer);
    }

    @Override
    protected boolean onBind(GLCanvas canvas)
    {
        if (!isLoaded())
            prepare(canvas);
        return false;
    }

    @Override
    public int getTarget()
    {
        return GLES20.GL_TEXTURE_2D;
    }

    @Override
    public boolean isOpaque()
    {
        return true;
    }
}

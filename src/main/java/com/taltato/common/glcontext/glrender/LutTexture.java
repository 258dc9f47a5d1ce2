package com.taltato.common.glcontext.glrender;

import android.graphics.Bitmap;

/**
 * A colour look-up table as a 2D texture of the bitmap's size; prepare uploads the bitmap, after
 * which getId can be sampled like any raw texture.
 */
public class LutTexture extends RawTexture {
    private final Bitmap mBitmap;

    public LutTexture(Bitmap bitmap) {
        super(bitmap.getWidth(), bitmap.getHeight(), true);
        mBitmap = bitmap;
    }

    @Override
    public void prepare(GLCanvas canvas) {
        mId = canvas.getGLId().generateTexture();
        canvas.setTextureParameters(this);
        canvas.initializeTexture(this, mBitmap);
        mState = STATE_LOADED;
        setAssociatedCanvas(canvas);
    }
}

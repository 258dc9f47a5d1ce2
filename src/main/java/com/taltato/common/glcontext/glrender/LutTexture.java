package com.taltato.common.glcontext.glrender;

import android.graphics.Bitmap;

/** A colour look-up table held as a 2D texture; prepare uploads it so getId can be sampled. */
public class LutTexture extends BitmapTexture {

    public LutTexture(Bitmap bitmap) {
        super(bitmap);
    }

    public void prepare(GLCanvas canvas) {
        updateContent(canvas);
    }
}

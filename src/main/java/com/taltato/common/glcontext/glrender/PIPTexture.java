package com.taltato.common.glcontext.glrender;

/** A render target holding the picture-in-picture frame, redrawn from a camera texture. */
public class PIPTexture extends RawTexture {

    public PIPTexture(int width, int height, boolean opaque) {
        super(width, height, opaque);
    }

    /**
     * Draws the external texture into this texture, rotated by rotation degrees about its centre
     * and transformed by the texture matrix.
     */
    public void updateExtTexture(GLCanvas canvas, ExtTexture texture, float[] transform, int rotation) {
        int w = getWidth();
        int h = getHeight();
        canvas.beginRenderTarget(this);
        canvas.clearBuffer(new float[] {0f, 0f, 0f, 0f});
        canvas.translate(w / 2f, h / 2f);
        canvas.rotate(rotation % 360, 0, 0, 1);
        if (rotation % 180 != 0) {
            canvas.translate(-h / 2f, -w / 2f);
            canvas.drawTexture(texture, transform, 0, 0, h, w);
        } else {
            canvas.translate(-w / 2f, -h / 2f);
            canvas.drawTexture(texture, transform, 0, 0, w, h);
        }
        canvas.endRenderTarget();
    }
}

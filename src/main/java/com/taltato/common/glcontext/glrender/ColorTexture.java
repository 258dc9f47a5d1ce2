/*
 * Texture drawn as a solid color rectangle through canvas.fillRect, with no shader: getProgram
 * returns 0, getParameter returns null, and setEffect and setParaValue do nothing.
 */
package com.taltato.common.glcontext.glrender;

import com.taltato.common.utils.Util;

/** Draws a fixed color onto the canvas. */
public class ColorTexture implements Texture {
    private final int mColor;
    private int mWidth, mHeight;

    public ColorTexture(int color) {
        mColor = color;
        // The default size is 1 x 1, so draw(canvas, x, y) fills a single pixel until setSize is
        // called.
        mWidth = 1;
        mHeight = 1;
    }

    @Override
    public GLES20Canvas.ShaderParameter[] getParameter() {
        return null;
    }

    @Override
    public int getProgram() {
        return 0;
    }

    @Override
    public void setEffect(BasicEffect effect) {

    }

    @Override
    public void setParaValue() {

    }

    @Override
    public void draw(GLCanvas canvas, int x, int y) {
        draw(canvas, x, y, mWidth, mHeight);
    }

    @Override
    public void draw(GLCanvas canvas, int x, int y, int w, int h) {
        canvas.fillRect(x, y, w, h, mColor);
    }

    @Override
    public boolean isOpaque() {
        // Opacity depends only on the color, as judged by Util.isOpaque.
        return Util.isOpaque(mColor);
    }

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }
}

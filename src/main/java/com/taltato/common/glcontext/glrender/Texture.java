package com.taltato.common.glcontext.glrender;

/**
 * Something a GLCanvas can draw. A texture may carry an effect whose program, parameters and extra
 * uniform values the canvas uses in place of its own texture program.
 */
public interface Texture {
    int getWidth();

    int getHeight();

    void draw(GLCanvas canvas, int x, int y);

    void draw(GLCanvas canvas, int x, int y, int w, int h);

    boolean isOpaque();

    void setEffect(BasicEffect effect);

    int getProgram();

    GLES20Canvas.ShaderParameter[] getParameter();

    void setParaValue();
}

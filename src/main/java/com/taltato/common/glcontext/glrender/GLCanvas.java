package com.taltato.common.glcontext.glrender;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * A 2D drawing surface over OpenGL ES. Coordinates are in pixels with the origin at the top left
 * of the screen; inside a render target the origin is the bottom left of the target texture.
 * Matrix and alpha can be saved and restored; render targets nest.
 */
public interface GLCanvas {
    int SAVE_FLAG_ALL = 0xFFFFFFFF;
    int SAVE_FLAG_ALPHA = 0x01;
    int SAVE_FLAG_MATRIX = 0x02;

    /** Generates and deletes GL object names. */
    interface GLId {
        int generateTexture();

        void deleteTextures(int n, int[] textures, int offset);
    }

    GLId getGLId();

    void setSize(int width, int height);

    void resetGLViewPort();

    void clearBuffer();

    void clearBuffer(float[] argb);

    void setAlpha(float alpha);

    float getAlpha();

    void multiplyAlpha(float alpha);

    void translate(float x, float y, float z);

    void translate(float x, float y);

    void scale(float sx, float sy, float sz);

    void rotate(float angle, float x, float y, float z);

    void save();

    void save(int saveFlags);

    void restore();

    void drawLine(float x1, float y1, float x2, float y2, GLPaint paint);

    void drawRect(float x, float y, float width, float height, GLPaint paint);

    void fillRect(float x, float y, float width, float height, int color);

    void drawTexture(Texture texture, int x, int y, int width, int height);

    void drawTexture(Texture texture, RectF source, RectF target);

    void drawTexture(Texture texture, float[] textureTransform, int x, int y, int w, int h);

    boolean unloadTexture(BasicTexture texture);

    void deleteRecycledResources();

    void beginRenderTarget(RawTexture texture);

    void endRenderTarget();

    void setTextureParameters(BasicTexture texture);

    void initializeTextureSize(BasicTexture texture, int format, int type);

    void initializeTexture(BasicTexture texture, Bitmap bitmap);

    void texSubImage2D(BasicTexture texture, int xOffset, int yOffset, Bitmap bitmap, int format, int type);
}

package com.taltato.common.glcontext.glrender;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Draws its content into a new ARGB_8888 bitmap on every upload. It is marked non-opaque because
 * the drawing may leave transparent pixels.
 */
abstract class CanvasTexture extends UploadedTexture {
    private Bitmap.Config mConfig = Bitmap.Config.ARGB_8888;
    protected Canvas mCanvas;

    protected CanvasTexture() {
        setOpaque(false);
    }

    public CanvasTexture(int width, int height) {
        this();
        setSize(width, height);
    }

    @Override
    protected Bitmap onGetBitmap() {
        Bitmap bitmap;
        // mWidth and mHeight must be set through setSize before upload. Otherwise the default of
        // -1 makes createBitmap throw.
        bitmap = Bitmap.createBitmap(mWidth, mHeight, mConfig);
        mCanvas = new Canvas(bitmap);
        onDraw(mCanvas, bitmap);
        return bitmap;
    }

    // To be implemented by derived classes -- subclasses
    // should draw their contents on the passed Canvas.
    // The CanvasTexture's own bitmap is passed here as well.
    protected abstract void onDraw(Canvas canvas, Bitmap backing);

    @Override
    protected void onFreeBitmap(Bitmap bitmap) {
        // Skipped when reached from finalize(), so the bitmap is not touched on the finalizer
        // thread.
        if (BasicTexture.inFinalizer()) {
            return;
        }
        bitmap.recycle();
    }
}

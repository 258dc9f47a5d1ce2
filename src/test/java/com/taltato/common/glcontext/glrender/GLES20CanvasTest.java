package com.taltato.common.glcontext.glrender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The preview renderer's canvas: a bitmap texture is uploaded when first drawn (here through a
 * blur effect), a render target gets its storage when drawing into it starts, and the canvas's
 * alpha comes back after the target ends.
 */
@RunWith(RobolectricTestRunner.class)
public class GLES20CanvasTest {

    @Test
    public void drawsTextureThroughEffectIntoRenderTarget() {
        GLES20Canvas canvas = new GLES20Canvas();
        canvas.setSize(120, 90);
        canvas.setAlpha(0.5f);

        BitmapTexture source = new BitmapTexture(Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888));
        RawTexture target = new RawTexture(32, 24, true);
        GaussianBlurEffect blur = new GaussianBlurEffect();
        blur.setBlurStep(8);
        blur.setVertical(true);

        canvas.beginRenderTarget(target);
        canvas.setAlpha(1f);
        source.setEffect(blur);
        source.draw(canvas, 0, 0, target.getWidth(), target.getHeight());
        source.setEffect(null);
        canvas.endRenderTarget();

        assertTrue(target.isLoaded());
        assertTrue(source.isLoaded());
        assertNotEquals(target.getId(), source.getId());
        assertEquals(0.5f, canvas.getAlpha(), 0f);

        // Recycled textures are freed with the next frame's clean-up.
        source.recycle();
        assertTrue(!source.isLoaded());
        canvas.deleteRecycledResources();
    }
}

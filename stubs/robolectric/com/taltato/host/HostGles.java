/*
 * Host stand-in: OpenGL ES 2/3 without a GPU (a renderer is not rebuilt). Robolectric's GLES20 shadow gives
 * fresh texture, framebuffer, shader and program ids and ok compile/link status; this adds fresh buffer and
 * renderbuffer ids, and all other calls are accepted with glGetError answering GL_NO_ERROR. Nothing is rasterised:
 * what a renderer draws is the camera preview (HostFrames' last preview frame), so glReadPixels reads that frame's
 * scene at the size asked, as RGBA rows from the bottom up.
 */
package com.taltato.host;

import android.opengl.GLES20;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class HostGles extends ShadowGLES20 {
    private static final AtomicInteger BUFFERS = new AtomicInteger(1);

    @Implementation
    protected static void glGenBuffers(int n, int[] ids, int offset) {
        for (int i = 0; i < n; i++) ids[offset + i] = BUFFERS.getAndIncrement();
    }

    @Implementation
    protected static void glGenRenderbuffers(int n, int[] ids, int offset) {
        glGenBuffers(n, ids, offset);
    }

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        long frame = HostFrames.lastPreviewFrame();
        if (frame < 0 || format != GLES20.GL_RGBA || type != GLES20.GL_UNSIGNED_BYTE || !(pixels instanceof ByteBuffer)) return;
        ByteBuffer out = (ByteBuffer) pixels;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int rgb = HostFrames.rgb(x + col, height - 1 - (y + row), width, height, frame);
                int at = (row * width + col) * 4;
                if (at + 3 >= out.capacity()) return;
                out.put(at, (byte) (rgb >> 16)).put(at + 1, (byte) (rgb >> 8)).put(at + 2, (byte) rgb).put(at + 3, (byte) 0xFF);
            }
        }
    }

    @Implementation
    protected static int glGetError() {
        return GLES20.GL_NO_ERROR;
    }
}

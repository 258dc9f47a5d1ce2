/*
 * Host stand-in: OpenGL ES 2/3 without a GPU (a renderer is not rebuilt). Robolectric's GLES20 shadow gives
 * fresh texture, framebuffer, shader and program ids and ok compile/link status; this adds fresh buffer and
 * renderbuffer ids, and all other calls are accepted with glGetError answering GL_NO_ERROR.
 */
package com.taltato.host;

import android.opengl.GLES20;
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
    protected static int glGetError() {
        return GLES20.GL_NO_ERROR;
    }
}

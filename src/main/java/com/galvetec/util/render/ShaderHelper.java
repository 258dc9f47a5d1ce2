/*
 * Draws one texture as a full-viewport quad with a GLES 2.0 program. All GL calls need a current
 * context on the calling thread. The order is: construct, then initShader or
 * initShaderWithTexCoord to compile the program, look up its locations and build the vertex
 * buffers, then renderTexture for each frame, then finalizeShader. renderTexture binds the texture
 * to unit 0, uploads mMVPMatrix, draws a four-vertex triangle strip and then unbinds everything.
 * activateFBO and inactivateFBO switch the draw target between a TextureFBO and the window.
 */
package com.galvetec.util.render;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture (2D, or an external OES camera texture) over the whole viewport with a GLES 2.0
 * program, through mMVPMatrix, which applies to the texture coordinates (the transform a
 * SurfaceTexture gives). TextureFBO is an off-screen RGBA target to draw into.
 */
public class ShaderHelper {
    /**
     * Positions pass through untransformed; only the texture coordinates go through uTexMatrix,
     * and just x and y are kept.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";
    private static final String FRAGMENT_2D =
            "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";
    /**
     * The extension line must come first in the source; it makes samplerExternalOES, which camera
     * textures need, available.
     */
    private static final String FRAGMENT_OES =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";
    /**
     * x,y pairs for the bottom-left, bottom-right, top-left and top-right corners, the order a
     * triangle strip needs to cover the viewport with two triangles.
     */
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    /**
     * Starts as identity. Callers write into it directly before renderTexture, which uploads it
     * each draw.
     */
    public float[] mMVPMatrix = new float[16];

    private int mProgram;
    private int mTarget;
    private int mPositionLoc;
    private int mTexCoordLoc;
    private int mTexMatrixLoc;
    private FloatBuffer mVertexBuffer;
    private FloatBuffer mTexCoordBuffer;

    public ShaderHelper() {
        Matrix.setIdentityM(mMVPMatrix, 0);
    }

    /** oes01: 0 draws a 2D texture, 1 an external OES texture. */
    public void initShader(int oes01) {
        initShaderWithTexCoord(oes01, 0f, 0f, 1f, 1f);
    }

    /** As initShader, sampling only the texture rectangle left..right, bottom..top. */
    public void initShaderWithTexCoord(int oes01, float left, float bottom, float right, float top) {
        // Only 1 selects the OES target; any other value, such as 2, draws a 2D texture.
        mTarget = oes01 == 1 ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        mProgram = createProgram(VERTEX_SHADER, oes01 == 1 ? FRAGMENT_OES : FRAGMENT_2D);
        mPositionLoc = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTexCoordLoc = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        mTexMatrixLoc = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
        mVertexBuffer = floatBuffer(VERTICES);
        // Pairs line up with the VERTICES corners. For example, 0,0,0.5,1 stretches the left half
        // of the texture over the whole viewport.
        mTexCoordBuffer = floatBuffer(new float[]{left, bottom, right, bottom, left, top, right, top});
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // glVertexAttribPointer with a client buffer reads from a direct, native-order buffer of
        // 4-byte floats. Position goes back to 0 so reading starts at the first value.
        FloatBuffer b = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        b.put(values).position(0);
        return b;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static int createProgram(String vertex, String fragment) {
        int program = GLES20.glCreateProgram();
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, vertex);
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragment);
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        // Deleting after linking only flags the shaders; they stay alive while attached and are
        // freed with the program.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        return program;
    }

    public void renderTexture(int texId) {
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mTarget, texId);
        // transpose is false because android.opengl.Matrix builds column-major matrices, as GLES
        // expects.
        GLES20.glUniformMatrix4fv(mTexMatrixLoc, 1, false, mMVPMatrix, 0);
        GLES20.glEnableVertexAttribArray(mPositionLoc);
        // The 8-byte stride is two floats per vertex, matching the x,y layout of both buffers.
        GLES20.glVertexAttribPointer(mPositionLoc, 2, GLES20.GL_FLOAT, false, 8, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(mTexCoordLoc);
        GLES20.glVertexAttribPointer(mTexCoordLoc, 2, GLES20.GL_FLOAT, false, 8, mTexCoordBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mPositionLoc);
        GLES20.glDisableVertexAttribArray(mTexCoordLoc);
        // Unbinding the texture and program leaves GL state clear for other drawing on the same
        // context.
        GLES20.glBindTexture(mTarget, 0);
        GLES20.glUseProgram(0);
    }

    public void finalizeShader() {
        // A repeat call does nothing. initShader must run again before drawing.
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
    }

    /** Draws into the texture from now on, over its whole size. */
    public static void activateFBO(TextureFBO fbo) {
        // The viewport becomes the FBO size and inactivateFBO does not restore it, so callers
        // reset the viewport for the window themselves.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo.mFrameBuffer[0]);
        GLES20.glViewport(0, 0, fbo.mWidth, fbo.mHeight);
    }

    /** Draws into the window surface again. */
    public static void inactivateFBO() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public static class TextureFBO {
        public int[] mTexture = new int[1];
        public int[] mFrameBuffer = new int[1];
        public int mWidth;
        public int mHeight;

        public TextureFBO(int width, int height) {
            mWidth = width;
            mHeight = height;
            GLES20.glGenTextures(1, mTexture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture[0]);
            // Null data allocates uninitialised 8-bit RGBA storage of the given size.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // GLES 2.0 treats a non-power-of-two texture as complete only with clamp-to-edge
            // wrapping and a non-mipmap min filter, which these settings give.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glGenFramebuffers(1, mFrameBuffer, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, mTexture[0], 0);
            // Unbinding keeps the constructor from redirecting later drawing into this FBO.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }

        /**
         * Frees the framebuffer and texture on the current context; the object must not be drawn
         * into afterwards.
         */
        public void release() {
            GLES20.glDeleteFramebuffers(1, mFrameBuffer, 0);
            GLES20.glDeleteTextures(1, mTexture, 0);
        }
    }
}

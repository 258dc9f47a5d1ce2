/*
 * Builds and caches a GL shader program for drawing a textured quad, compiling it lazily on the
 * first getProgram call. initialize compiles the vertex shader and whichever fragment shader
 * getFragmentShader picks, links them in assembleProgram and loads the handle of each entry from
 * getParameter, so subclasses change the effect by overriding those getters. The program id and
 * the initialized flag are the shared state: recycle and setOESFlag clear both to force a rebuild,
 * while invalidateAllEffects clears only the flag on every live effect. The GLES20 calls need a
 * current GL context on the calling thread.
 */
package com.taltato.common.glcontext.glrender;

import android.opengl.GLES20;

import com.taltato.common.utils.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.WeakHashMap;

public abstract class BasicEffect implements EffectLoader {
    private static final String TAG = "BasicEffect";
    /**
     * Bytes per float, 32 / 8 = 4, used to size direct buffers.
     */
    private static final int FLOAT_SIZE = Float.SIZE/Byte.SIZE;
    public static final String POSITION_ATTRIBUTE = "aPosition";
    public static final String MATRIX_UNIFORM = "uMatrix";
    public static final String TEXTURE_MATRIX_UNIFORM = "uTextureMatrix";
    public static final String TEXTURE_SAMPLER_UNIFORM = "uTextureSampler";
    public static final String ALPHA_UNIFORM = "uAlpha";
    protected static final String COLOR_UNIFORM = "uColor";

    /**
     * Reused out-parameter for glGetProgramiv, so linking does not allocate an array.
     */
    private final int[] mTempIntArray = new int[1];
    private boolean mbInitialized = false;
    private int mProgramId = 0;
    protected boolean mbOes = false;
    /**
     * Weak keys let invalidateAllEffects reach every live effect without keeping any of them from
     * being garbage collected; all access locks on the map itself.
     */
    private static WeakHashMap<BasicEffect, Object> sAllEffects =
            new WeakHashMap<>();
    protected int mWidth = 600;
    protected int mHeight = 600;
    protected int mTexWidth = 600;
    protected int mTexHeight = 600;

    public void setOESFlag(boolean bOes) {
        // The external OES sampler and the 2D sampler need different fragment shaders, so the
        // current program is deleted and the next getProgram builds one for the new flag; setting
        // the same value keeps the program.
        if(bOes != mbOes) {
            recycle();
        }
        mbOes = bOes;
    }

    public void setTexSize(int width, int height, int texWidth, int texHeight) {
        mWidth = width;
        mHeight = height;
        mTexWidth = texWidth;
        mTexHeight = texHeight;
    }

    public String mOesFragmentShader = "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\n" +
                                        "varying vec2 vTextureCoord;\n" +
                                        "uniform float uAlpha;\n"+
                                        "uniform samplerExternalOES uTextureSampler;\n" +
                                        "void main() {\n" +
                                        "  gl_FragColor = texture2D(uTextureSampler, vTextureCoord);\n" +
                                        "  gl_FragColor *= uAlpha;\n" +
                                        "}\n";

    public String mFragmentShader = "precision mediump float;\n" +
                                     "varying vec2 vTextureCoord;\n" +
                                     "uniform float uAlpha;\n"+
                                     "uniform sampler2D uTextureSampler;\n" +
                                     "void main() {\n" +
                                     "  gl_FragColor = texture2D(uTextureSampler, vTextureCoord);\n" +
                                     "  gl_FragColor *= uAlpha;\n" +
                                     "}\n";

    protected String getFragmentShader() {
        if(mbOes) {
            return mOesFragmentShader;
        }
        return mFragmentShader;
    }
    protected String getVertexShader() {
        return mVertexShader;
    }

    /**
     * Each entry's handle is loaded from the linked program in assembleProgram, so these names
     * must match the uniforms and attribute declared in the shader sources.
     */
    GLES20Canvas.ShaderParameter[] mProgramParameters = {
            new GLES20Canvas.AttributeShaderParameter(POSITION_ATTRIBUTE),
            new GLES20Canvas.UniformShaderParameter(MATRIX_UNIFORM),
            new GLES20Canvas.UniformShaderParameter(TEXTURE_MATRIX_UNIFORM),
            new GLES20Canvas.UniformShaderParameter(TEXTURE_SAMPLER_UNIFORM),
            new GLES20Canvas.UniformShaderParameter(ALPHA_UNIFORM),
    };

    /**
     * The vec2 position becomes (x, y, 0, 1); the same point is transformed by uMatrix for the
     * screen position and by uTextureMatrix for the sampling coordinate, so one attribute feeds
     * both.
     */
    public String mVertexShader = "uniform mat4 uMatrix;\n" +
                                   "uniform mat4 uTextureMatrix;\n" +
                                   "attribute vec2 aPosition;\n" +
                                   "varying vec2 vTextureCoord;\n" +
                                   "void main() {\n" +
                                   "  vec4 pos = vec4(aPosition, 0.0, 1.0);\n" +
                                   "  gl_Position = uMatrix * pos;\n" +
                                   "  vTextureCoord = (uTextureMatrix * pos).xy;\n" +
                                   "}\n";

    protected BasicEffect() {
        synchronized (sAllEffects) {
            sAllEffects.put(this, null);
        }
    }

    @Override
    public void setParaValue() {

    }

    private boolean initialize() {
        // The flag is true only after a successful link, so a failed build is retried on each
        // later getProgram.
        if (mbInitialized) {
            return true;
        }

        int vShader = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader());
        int fShader = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader());
        mProgramId = assembleProgram(
                vShader, fShader,
                getParameter());
        // Deleting after linking only marks the shaders; GL keeps them while they are attached, so
        // the program stays usable and they are freed with it.
        GLES20.glDeleteShader(vShader);
        GLES20.glDeleteShader(fShader);
        // assembleProgram returns 0 on a failed link, which leaves the flag false.
        mbInitialized = (mProgramId != 0);
        return mbInitialized;
    }

    private int loadShader(int type, String shaderCode) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderCode);
        checkError();
        GLES20.glCompileShader(shader);
        checkError();
        return shader;
    }

    private int assembleProgram(int vshader, int fshader,
                                GLES20Canvas.ShaderParameter[] parameters) {
        int program = GLES20.glCreateProgram();
        checkError();
        // glCreateProgram returns 0 on failure; that case throws, unlike a link failure, which
        // returns 0.
        if (program == 0) {
            throw new RuntimeException("Cannot create GL program: " +
                    GLES20.glGetError());
        }
        GLES20.glAttachShader(program, vshader);
        checkError();
        GLES20.glAttachShader(program, fshader);
        checkError();
        GLES20.glLinkProgram(program);
        checkError();

        int[] temp = mTempIntArray;
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, temp, 0);
        // On a failed link the info log is written out and the program deleted, and 0 is returned
        // so initialize reports failure instead of throwing.
        if (temp[0] != GLES20.GL_TRUE) {
            LogUtil.e(TAG, "Could not link program: ");
            LogUtil.e(TAG, GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            program = 0;
        } else {
            // Handles are loaded against this program, so a subclass that overrides getParameter
            // gets its own array filled here.
            for (int i = 0, n = parameters.length; i < n; i++) {
                parameters[i].loadHandle(program);
            }
        }
        return program;
    }

    @Override
    public int getProgram() {
        // Returns 0 while the program cannot be built.
        if (!mbInitialized) initialize();
        return mProgramId;
    }

    @Override
    public void recycle() {
        if (mProgramId != 0) {
            GLES20.glDeleteProgram(mProgramId);
            mProgramId = 0;
            mbInitialized = false;
        }
    }

    @Override
    public GLES20Canvas.ShaderParameter[] getParameter() {
        return mProgramParameters;
    }

    protected void checkError() {
        GLES20Canvas.checkError();
    }

    protected FloatBuffer createBuffer(float[] vertices) {
        // Direct, native-order storage: 8 floats take 8 × 4 = 32 bytes. The position is reset to 0
        // so a reader starts at the first vertex.
        FloatBuffer buffer = ByteBuffer.allocateDirect(FLOAT_SIZE * vertices.length)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(vertices, 0, vertices.length).position(0);
        return buffer;
    }

    protected void rewriteBuffer(float[] vertices, FloatBuffer buffer) {
        if (null==buffer) return;
        // clear sets position 0 and limit to capacity before the overwrite; an array longer than
        // the buffer's capacity throws BufferOverflowException, and a null buffer is ignored.
        buffer.clear();
        buffer.put(vertices, 0, vertices.length).position(0);
    }

    public static void invalidateAllEffects() {
        synchronized (sAllEffects) {
            // Makes no GL call; each effect's next getProgram compiles and links again and
            // replaces mProgramId.
            for (BasicEffect effect: sAllEffects.keySet()) {
                effect.mbInitialized = false;
            }
        }
    }
}

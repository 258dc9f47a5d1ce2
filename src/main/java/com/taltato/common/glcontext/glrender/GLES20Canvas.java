/*
 * Draws lines, rectangles and textures with OpenGL ES 2.0, keeping a stack of alpha values and a
 * stack of model matrices that save pushes and restore pops. Each draw maps a unit shape to its
 * target rectangle, multiplies it by the current model matrix and by an orthographic projection
 * that setSize builds, and turns blending on or off from the effective alpha. Render targets form
 * a stack whose bottom null entry stands for the screen; beginRenderTarget saves state and
 * attaches a RawTexture to a framebuffer, and endRenderTarget undoes both. Texture ids passed to
 * unloadTexture are queued under a lock and are only deleted when deleteRecycledResources runs.
 */
package com.taltato.common.glcontext.glrender;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.taltato.common.utils.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * GLCanvas over OpenGL ES 2.0. Every call issues GLES20 commands, so it must run on the thread
 * whose EGL context is current. Textures without an effect are drawn with the canvas's own 2D or
 * external-OES program; a texture with an effect is drawn with the effect's program, whose first
 * five parameters are position, matrix, texture matrix, sampler and alpha (see BasicEffect).
 */
public class GLES20Canvas implements GLCanvas {
    private static final String TAG = "GLES20Canvas";
    /**
     * Bytes per float (32 / 8 = 4), used to size the direct buffers and as the vertex stride.
     */
    private static final int FLOAT_SIZE = Float.SIZE / Byte.SIZE;
    private static final int MATRIX_SIZE = 16;
    private static final int INDEX_POSITION = 0;
    private static final int INDEX_MATRIX = 1;
    private static final int INDEX_TEXTURE_MATRIX = 2;
    private static final int INDEX_TEXTURE_SAMPLER = 3;
    private static final int INDEX_ALPHA = 4;
    /**
     * ColorEffect orders its parameters as position, colour, matrix, so colour sits at index 1 and
     * its matrix at index 2, not at INDEX_MATRIX.
     */
    private static final int INDEX_COLOR = 1;
    /**
     * Alpha at or above this value is drawn without blending; for example 0.96 disables GL_BLEND
     * and 0.9 enables it.
     */
    private static final float OPAQUE_ALPHA = 0.95f;

    /** A uniform or attribute of a program; handle is valid after loadHandle on a linked program. */
    public abstract static class ShaderParameter {
        public int handle;
        protected final String mName;

        public ShaderParameter(String name) {
            mName = name;
        }

        /**
         * Must be called with a linked program; GL stores -1 in handle when the name is not an
         * active uniform or attribute of that program.
         */
        public abstract void loadHandle(int program);
    }

    public static class UniformShaderParameter extends ShaderParameter {
        public UniformShaderParameter(String name) {
            super(name);
        }

        @Override
        public void loadHandle(int program) {
            handle = GLES20.glGetUniformLocation(program, mName);
            checkError();
        }
    }

    public static class AttributeShaderParameter extends ShaderParameter {
        public AttributeShaderParameter(String name) {
            super(name);
        }

        @Override
        public void loadHandle(int program) {
            handle = GLES20.glGetAttribLocation(program, mName);
            checkError();
        }
    }

    /** Draws a solid colour: uMatrix and uColor. */
    private static class ColorEffect extends BasicEffect {
        /**
         * Order matters: position at 0 matches INDEX_POSITION, colour at 1 matches INDEX_COLOR,
         * and draw reads the matrix directly at index 2.
         */
        private final GLES20Canvas.ShaderParameter[] mParams = {
                new AttributeShaderParameter(POSITION_ATTRIBUTE),
                new UniformShaderParameter(COLOR_UNIFORM),
                new UniformShaderParameter(MATRIX_UNIFORM),
        };

        @Override
        protected String getVertexShader() {
            return "uniform mat4 uMatrix;\n"
                    + "attribute vec2 aPosition;\n"
                    + "void main() {\n"
                    + "  gl_Position = uMatrix * vec4(aPosition, 0.0, 1.0);\n"
                    + "}\n";
        }

        @Override
        protected String getFragmentShader() {
            return "precision mediump float;\n"
                    + "uniform vec4 uColor;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = uColor;\n"
                    + "}\n";
        }

        @Override
        public GLES20Canvas.ShaderParameter[] getParameter() {
            return mParams;
        }
    }

    private static class TextureEffect extends BasicEffect {
        /**
         * Takes its shaders and parameters from BasicEffect; the flag is true only for
         * mOesTextureEffect, which drawTextureRect picks for GL_TEXTURE_EXTERNAL_OES targets.
         */
        TextureEffect(boolean oes) {
            setOESFlag(oes);
        }
    }

    private static class GLES20IdImpl implements GLId {
        /**
         * One-slot scratch array reused by each generateTexture call to receive the new name.
         */
        private final int[] mTemp = new int[1];

        @Override
        public int generateTexture() {
            GLES20.glGenTextures(1, mTemp, 0);
            checkError();
            return mTemp[0];
        }

        @Override
        public void deleteTextures(int n, int[] textures, int offset) {
            GLES20.glDeleteTextures(n, textures, offset);
            checkError();
        }
    }

    /**
     * Unit shapes: BOX holds the corners (0,0),(1,0),(0,1),(1,1) in triangle-strip order, LINE is
     * the unit diagonal, and FRAME holds the corners in loop order. setMatrix scales and moves
     * them, so one buffer serves every size.
     */
    private static final float[] BOX = {0, 0, 1, 0, 0, 1, 1, 1};
    private static final float[] LINE = {0, 0, 1, 1};
    private static final float[] FRAME = {0, 0, 1, 0, 1, 1, 0, 1};

    /**
     * Direct buffers in native byte order, as glVertexAttribPointer needs to read them from native
     * code.
     */
    private final FloatBuffer mBoxBuffer = createBuffer(BOX);
    private final FloatBuffer mLineBuffer = createBuffer(LINE);
    private final FloatBuffer mFrameBuffer = createBuffer(FRAME);

    private final GLId mGLId = new GLES20IdImpl();
    private final ColorEffect mColorEffect = new ColorEffect();
    private final TextureEffect mTextureEffect = new TextureEffect(false);
    private final TextureEffect mOesTextureEffect = new TextureEffect(true);

    /**
     * The matrix stack stored flat: each level takes 16 floats and mCurrentMatrixIndex is the
     * offset of the top level (0, 16, 32, ...). It starts with room for 8 levels.
     */
    private float[] mMatrices = new float[MATRIX_SIZE * 8];
    /**
     * The alpha stack, one value per level, with mCurrentAlphaIndex naming the top.
     */
    private float[] mAlphas = new float[8];
    /**
     * The flags of each save, in order, so restore knows which of the two stacks to pop.
     */
    private final ArrayList<Integer> mSaveFlags = new ArrayList<>();
    private int mCurrentAlphaIndex = 0;
    private int mCurrentMatrixIndex = 0;

    /**
     * Size of the current target; mScreenWidth and mScreenHeight keep the screen size so it can be
     * restored when the last render target ends.
     */
    private int mWidth;
    private int mHeight;
    private int mScreenWidth;
    private int mScreenHeight;
    private final float[] mProjectionMatrix = new float[MATRIX_SIZE];
    /**
     * Two matrices side by side: the first 16 floats hold an intermediate product and the second
     * 16 the result, because multiplyMM must not write over its own inputs.
     */
    private final float[] mTempMatrix = new float[MATRIX_SIZE * 2];
    private final float[] mTempTextureMatrix = new float[MATRIX_SIZE];
    private final float[] mTempColor = new float[4];
    private final RectF mTempSourceRect = new RectF();
    private final RectF mTempTargetRect = new RectF();

    /**
     * Render-target stack; its bottom entry is null and stands for the screen, and
     * getTargetTexture relies on the list never being empty.
     */
    private final ArrayList<RawTexture> mTargetTextures = new ArrayList<>();
    /**
     * A single framebuffer name, created when drawing leaves the screen and deleted when it
     * returns; nested targets reuse it with a new attachment.
     */
    private final int[] mFrameBufferId = new int[1];
    /**
     * Ids awaiting deletion; unloadTexture and deleteRecycledResources both synchronize on this
     * list.
     */
    private final ArrayList<Integer> mUnboundTextures = new ArrayList<>();

    public GLES20Canvas() {
        Matrix.setIdentityM(mTempTextureMatrix, 0);
        Matrix.setIdentityM(mMatrices, mCurrentMatrixIndex);
        mAlphas[mCurrentAlphaIndex] = 1f;
        // Seeds the target stack with the screen entry.
        mTargetTextures.add(null);
        // Premultiplied-alpha blending: draw multiplies colours by alpha itself, so the source
        // factor is one. This GL call means the canvas must be built while a context is current.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    private static FloatBuffer createBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * FLOAT_SIZE)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put advances the position, so it is set back to 0 for readers to start at the first
        // vertex.
        buffer.put(values, 0, values.length).position(0);
        return buffer;
    }

    @Override
    public GLId getGLId() {
        return mGLId;
    }

    @Override
    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        GLES20.glViewport(0, 0, mWidth, mHeight);
        checkError();
        // Resets only the top matrix level; orthoM maps x from 0 to width and y from 0 to height
        // into clip space.
        Matrix.setIdentityM(mMatrices, mCurrentMatrixIndex);
        Matrix.orthoM(mProjectionMatrix, 0, 0, width, 0, height, -1, 1);
        if (getTargetTexture() == null) {
            mScreenWidth = width;
            mScreenHeight = height;
            // Screen coordinates run downwards from the top left.
            Matrix.translateM(mMatrices, mCurrentMatrixIndex, 0, height, 0);
            // On the screen y is flipped, so y = 0 lands at the top: with height 1000 a point at y
            // 100 maps to 900. Texture targets keep y unflipped, which is why RawTexture tracks a
            // vertical-flip flag.
            Matrix.scaleM(mMatrices, mCurrentMatrixIndex, 1, -1, 1);
        }
    }

    @Override
    public void resetGLViewPort() {
        GLES20.glViewport(0, 0, mWidth, mHeight);
    }

    @Override
    public void clearBuffer() {
        clearBuffer(null);
    }

    @Override
    public void clearBuffer(float[] argb) {
        if (argb != null && argb.length == 4) {
            // The argument is ordered A, R, G, B but glClearColor takes R, G, B, A, hence the
            // reordering; null or a wrong length clears to opaque black.
            GLES20.glClearColor(argb[1], argb[2], argb[3], argb[0]);
        } else {
            GLES20.glClearColor(0, 0, 0, 1);
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    @Override
    public void setAlpha(float alpha) {
        // Sets only the top level, so a later restore brings back the saved value.
        mAlphas[mCurrentAlphaIndex] = alpha;
    }

    @Override
    public float getAlpha() {
        return mAlphas[mCurrentAlphaIndex];
    }

    @Override
    public void multiplyAlpha(float alpha) {
        // For example, alpha 0.5 multiplied by 0.5 leaves 0.25 on the current level.
        setAlpha(getAlpha() * alpha);
    }

    @Override
    public void translate(float x, float y, float z) {
        Matrix.translateM(mMatrices, mCurrentMatrixIndex, x, y, z);
    }

    @Override
    public void translate(float x, float y) {
        translate(x, y, 0);
    }

    @Override
    public void scale(float sx, float sy, float sz) {
        Matrix.scaleM(mMatrices, mCurrentMatrixIndex, sx, sy, sz);
    }

    @Override
    public void rotate(float angle, float x, float y, float z) {
        if (angle == 0f) {
            return;
        }
        float[] temp = mTempMatrix;
        Matrix.setRotateM(temp, 0, angle, x, y, z);
        // Computes M * R into the second half of temp, so the rotation acts in local coordinates
        // after earlier translations; the result is then copied back over the top level.
        Matrix.multiplyMM(temp, MATRIX_SIZE, mMatrices, mCurrentMatrixIndex, temp, 0);
        System.arraycopy(temp, MATRIX_SIZE, mMatrices, mCurrentMatrixIndex, MATRIX_SIZE);
    }

    @Override
    public void save() {
        save(SAVE_FLAG_ALL);
    }

    @Override
    public void save(int saveFlags) {
        // The new alpha level starts as a copy of the current value, so nested drawing inherits
        // it.
        if ((saveFlags & SAVE_FLAG_ALPHA) == SAVE_FLAG_ALPHA) {
            float currentAlpha = getAlpha();
            mCurrentAlphaIndex++;
            // Grows by doubling; with 8 slots, a ninth nested alpha save enlarges the array to 16.
            if (mAlphas.length <= mCurrentAlphaIndex) {
                mAlphas = java.util.Arrays.copyOf(mAlphas, mAlphas.length * 2);
            }
            mAlphas[mCurrentAlphaIndex] = currentAlpha;
        }
        if ((saveFlags & SAVE_FLAG_MATRIX) == SAVE_FLAG_MATRIX) {
            int currentIndex = mCurrentMatrixIndex;
            mCurrentMatrixIndex += MATRIX_SIZE;
            // With 128 floats (8 levels), pushing to offset 128 doubles the array to 256 floats.
            if (mMatrices.length <= mCurrentMatrixIndex) {
                mMatrices = java.util.Arrays.copyOf(mMatrices, mMatrices.length * 2);
            }
            // The new top starts as a copy of the old one, so transforms continue from the current
            // state.
            System.arraycopy(mMatrices, currentIndex, mMatrices, mCurrentMatrixIndex, MATRIX_SIZE);
        }
        // Recorded even when the flags select neither stack, so each restore pairs with exactly
        // one save.
        mSaveFlags.add(saveFlags);
    }

    @Override
    public void restore() {
        // An unbalanced restore is logged and leaves both stacks unchanged.
        if (mSaveFlags.isEmpty()) {
            LogUtil.w(TAG, "restore without save");
            return;
        }
        // Popped levels are not cleared; the next save overwrites them with a fresh copy.
        int restoreFlags = mSaveFlags.remove(mSaveFlags.size() - 1);
        if ((restoreFlags & SAVE_FLAG_ALPHA) == SAVE_FLAG_ALPHA) {
            mCurrentAlphaIndex--;
        }
        if ((restoreFlags & SAVE_FLAG_MATRIX) == SAVE_FLAG_MATRIX) {
            mCurrentMatrixIndex -= MATRIX_SIZE;
        }
    }

    @Override
    public void drawLine(float x1, float y1, float x2, float y2, GLPaint paint) {
        // The unit diagonal scaled by (dx, dy) and moved to (x1, y1); from (10,20) to (30,20)
        // gives width 20 and height 0, a horizontal line.
        draw(GLES20.GL_LINE_STRIP, mLineBuffer, 2, x1, y1, x2 - x1, y2 - y1, paint.getColor(),
                paint.getLineWidth());
    }

    @Override
    public void drawRect(float x, float y, float width, float height, GLPaint paint) {
        draw(GLES20.GL_LINE_LOOP, mFrameBuffer, 4, x, y, width, height, paint.getColor(),
                paint.getLineWidth());
    }

    @Override
    public void fillRect(float x, float y, float width, float height, int color) {
        // A lineWidth of 0 makes draw skip glLineWidth, as triangles need none.
        draw(GLES20.GL_TRIANGLE_STRIP, mBoxBuffer, 4, x, y, width, height, color, 0f);
    }

    private void draw(int type, FloatBuffer vertices, int count, float x, float y, float width,
            float height, int color, float lineWidth) {
        // A program of 0 draws nothing and sets no state.
        int program = mColorEffect.getProgram();
        if (program == 0) {
            return;
        }
        GLES20.glUseProgram(program);
        checkError();
        if (lineWidth > 0) {
            GLES20.glLineWidth(lineWidth);
            checkError();
        }
        float alpha = getAlpha();
        // Paint alpha times canvas alpha; a colour alpha of 128 at canvas alpha 0.5 gives about
        // 0.251, so blending is enabled.
        float colorAlpha = Color.alpha(color) / 255f * alpha;
        enableBlending(colorAlpha < OPAQUE_ALPHA);
        // RGB are premultiplied by that alpha to match the GL_ONE source factor set in the
        // constructor.
        mTempColor[0] = Color.red(color) / 255f * colorAlpha;
        mTempColor[1] = Color.green(color) / 255f * colorAlpha;
        mTempColor[2] = Color.blue(color) / 255f * colorAlpha;
        mTempColor[3] = colorAlpha;
        GLES20Canvas.ShaderParameter[] params = mColorEffect.getParameter();
        GLES20.glUniform4fv(params[INDEX_COLOR].handle, 1, mTempColor, 0);
        setPosition(params[INDEX_POSITION].handle, vertices);
        setMatrix(params[2].handle, x, y, width, height);
        GLES20.glDrawArrays(type, 0, count);
        checkError();
    }

    private void setPosition(int handle, FloatBuffer vertices) {
        // The attribute pointer reads from the buffer's current position, so it is rewound first.
        vertices.position(0);
        // Two floats per vertex, so the stride is 8 bytes.
        GLES20.glVertexAttribPointer(handle, 2, GLES20.GL_FLOAT, false, 2 * FLOAT_SIZE, vertices);
        checkError();
        GLES20.glEnableVertexAttribArray(handle);
        checkError();
    }

    private void setMatrix(int handle, float x, float y, float width, float height) {
        float[] temp = mTempMatrix;
        // temp = model * translate(x, y), then scaled by (width, height), so the unit shape
        // becomes the target rectangle; for x 10, y 20, width 100, height 50 the corner (1,1)
        // becomes (110,70) before the model and projection apply.
        Matrix.translateM(temp, 0, mMatrices, mCurrentMatrixIndex, x, y, 0f);
        Matrix.scaleM(temp, 0, width, height, 1f);
        // The projection is applied last, with the result written into the second half of temp.
        Matrix.multiplyMM(temp, MATRIX_SIZE, mProjectionMatrix, 0, temp, 0);
        GLES20.glUniformMatrix4fv(handle, 1, false, temp, MATRIX_SIZE);
        checkError();
    }

    private void enableBlending(boolean enableBlending) {
        if (enableBlending) {
            GLES20.glEnable(GLES20.GL_BLEND);
        } else {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        checkError();
    }

    @Override
    public void drawTexture(Texture texture, int x, int y, int width, int height) {
        // Empty or negative targets draw nothing.
        if (width <= 0 || height <= 0) {
            return;
        }
        // A texture that is not a BasicTexture draws itself through the canvas.
        if (!(texture instanceof BasicTexture)) {
            texture.draw(this, x, y, width, height);
            return;
        }
        BasicTexture basic = (BasicTexture) texture;
        // The source is the texture's full content size, which may be smaller than its GL storage.
        mTempSourceRect.set(0, 0, basic.getWidth(), basic.getHeight());
        mTempTargetRect.set(x, y, x + width, y + height);
        drawTexture(basic, mTempSourceRect, mTempTargetRect);
    }

    @Override
    public void drawTexture(Texture texture, RectF source, RectF target) {
        if (target.width() <= 0 || target.height() <= 0) {
            return;
        }
        if (!(texture instanceof BasicTexture)) {
            texture.draw(this, (int) target.left, (int) target.top, (int) target.width(),
                    (int) target.height());
            return;
        }
        BasicTexture basic = (BasicTexture) texture;
        // Falls back to 1 to avoid dividing by zero. Storage may be larger than the content: a
        // width of 300 in a texture width of 512 gives du of about 0.586, so only the content is
        // sampled.
        float texWidth = basic.getTextureWidth() > 0 ? basic.getTextureWidth() : 1;
        float texHeight = basic.getTextureHeight() > 0 ? basic.getTextureHeight() : 1;
        float[] m = mTempTextureMatrix;
        Matrix.setIdentityM(m, 0);
        float u = source.left / texWidth;
        float v = source.top / texHeight;
        float du = source.width() / texWidth;
        float dv = source.height() / texHeight;
        // Flipped textures count v from the other edge with a negative span; a full-height source
        // in a texture of equal height gives v = 1 and dv = -1.
        if (basic.isFlippedVertically()) {
            v = 1f - v;
            dv = -dv;
        }
        // Column-major layout: m[0] and m[5] scale u and v, and m[12] and m[13] offset them,
        // mapping the unit box to (u to u+du, v to v+dv).
        m[0] = du;
        m[5] = dv;
        m[12] = u;
        m[13] = v;
        drawTextureRect(basic, m, target);
    }

    @Override
    public void drawTexture(Texture texture, float[] textureTransform, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (!(texture instanceof BasicTexture)) {
            texture.draw(this, x, y, w, h);
            return;
        }
        mTempTargetRect.set(x, y, x + w, y + h);
        drawTextureRect((BasicTexture) texture, textureTransform, mTempTargetRect);
    }

    private void drawTextureRect(BasicTexture texture, float[] textureMatrix, RectF target) {
        // onBind may upload content first (UploadedTexture does); its result is ignored and the id
        // is checked instead.
        texture.onBind(this);
        // An id of 0 or below means there is no GL texture; UploadedTexture starts at -1.
        if (texture.getId() <= 0) {
            LogUtil.w(TAG, "texture not loaded: " + texture);
            return;
        }
        int textureTarget = texture.getTarget();
        int program = texture.getProgram();
        GLES20Canvas.ShaderParameter[] params;
        // A non-zero texture program means an effect is set, and its parameter array must follow
        // the INDEX_ order above.
        if (program != 0) {
            params = texture.getParameter();
        } else {
            BasicEffect effect = textureTarget == GLES11Ext.GL_TEXTURE_EXTERNAL_OES
                    ? mOesTextureEffect : mTextureEffect;
            program = effect.getProgram();
            params = effect.getParameter();
        }
        if (program == 0) {
            return;
        }
        GLES20.glUseProgram(program);
        checkError();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        checkError();
        GLES20.glBindTexture(textureTarget, texture.getId());
        checkError();
        // The sampler reads unit 0, which is the unit just made active.
        GLES20.glUniform1i(params[INDEX_TEXTURE_SAMPLER].handle, 0);
        checkError();
        float alpha = getAlpha();
        // Blending is needed if the texture has transparent pixels or the canvas alpha is below
        // the opaque threshold.
        enableBlending(!texture.isOpaque() || alpha < OPAQUE_ALPHA);
        GLES20.glUniform1f(params[INDEX_ALPHA].handle, alpha);
        checkError();
        GLES20.glUniformMatrix4fv(params[INDEX_TEXTURE_MATRIX].handle, 1, false, textureMatrix, 0);
        checkError();
        setPosition(params[INDEX_POSITION].handle, mBoxBuffer);
        setMatrix(params[INDEX_MATRIX].handle, target.left, target.top, target.width(),
                target.height());
        // Lets the effect set its extra uniforms, such as GaussianBlurEffect's step, after its
        // program is in use and before the draw.
        texture.setParaValue();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        checkError();
    }

    @Override
    public boolean unloadTexture(BasicTexture texture) {
        // Only loaded textures are queued, and the return value says whether one was; the
        // texture's own state is not changed here.
        boolean unload = texture.isLoaded();
        if (unload) {
            synchronized (mUnboundTextures) {
                mUnboundTextures.add(texture.getId());
            }
        }
        return unload;
    }

    @Override
    public void deleteRecycledResources() {
        synchronized (mUnboundTextures) {
            int size = mUnboundTextures.size();
            if (size > 0) {
                // Copied into an int array, as glDeleteTextures needs, then the queue is emptied.
                int[] ids = new int[size];
                for (int i = 0; i < size; i++) {
                    ids[i] = mUnboundTextures.get(i);
                }
                mGLId.deleteTextures(size, ids, 0);
                mUnboundTextures.clear();
            }
        }
    }

    private RawTexture getTargetTexture() {
        return mTargetTextures.get(mTargetTextures.size() - 1);
    }

    @Override
    public void beginRenderTarget(RawTexture texture) {
        // Pushes alpha and matrix so endRenderTarget's restore can give the caller back its state.
        save();
        RawTexture oldTexture = getTargetTexture();
        mTargetTextures.add(texture);
        setRenderTarget(oldTexture, texture);
    }

    @Override
    public void endRenderTarget() {
        if (mTargetTextures.size() <= 1) {
            LogUtil.w(TAG, "endRenderTarget without beginRenderTarget");
            return;
        }
        RawTexture oldTexture = mTargetTextures.remove(mTargetTextures.size() - 1);
        RawTexture texture = getTargetTexture();
        // setSize rewrites the top matrix for the outer target, and restore then pops that level,
        // leaving the caller's saved matrix intact.
        setRenderTarget(oldTexture, texture);
        restore();
    }

    private void setRenderTarget(RawTexture oldTexture, RawTexture texture) {
        // Only a move from the screen to a texture creates the framebuffer; a move from one
        // texture to another keeps it bound and only changes the attachment.
        if (oldTexture == null && texture != null) {
            GLES20.glGenFramebuffers(1, mFrameBufferId, 0);
            checkError();
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBufferId[0]);
            checkError();
        } else if (oldTexture != null && texture == null) {
            // Returning to the screen binds the default framebuffer 0 before deleting this one.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            checkError();
            GLES20.glDeleteFramebuffers(1, mFrameBufferId, 0);
            checkError();
        }
        if (texture == null) {
            // With the screen as target, setSize also puts back the y flip.
            setSize(mScreenWidth, mScreenHeight);
        } else {
            setSize(texture.getWidth(), texture.getHeight());
            // Storage is allocated on first use, so a new RawTexture can be used as a target
            // directly.
            if (!texture.isLoaded()) {
                texture.prepare(this);
            }
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    texture.getTarget(), texture.getId(), 0);
            checkError();
            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            // An incomplete framebuffer is only logged; drawing continues.
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                LogUtil.e(TAG, "framebuffer incomplete: 0x" + Integer.toHexString(status));
            }
        }
    }

    @Override
    public void setTextureParameters(BasicTexture texture) {
        int target = texture.getTarget();
        // Changes the binding on whichever texture unit is active.
        GLES20.glBindTexture(target, texture.getId());
        checkError();
        // Clamps at the edges and filters linearly with no mipmaps, so textures of any size sample
        // correctly.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        checkError();
    }

    @Override
    public void initializeTextureSize(BasicTexture texture, int format, int type) {
        int target = texture.getTarget();
        GLES20.glBindTexture(target, texture.getId());
        checkError();
        // Null data allocates uninitialized storage at the texture size, which may exceed the
        // content size.
        GLES20.glTexImage2D(target, 0, format, texture.getTextureWidth(),
                texture.getTextureHeight(), 0, format, type, null);
        checkError();
    }

    @Override
    public void initializeTexture(BasicTexture texture, Bitmap bitmap) {
        int target = texture.getTarget();
        GLES20.glBindTexture(target, texture.getId());
        checkError();
        // GLUtils takes the format and type from the bitmap itself.
        GLUtils.texImage2D(target, 0, bitmap, 0);
        checkError();
    }

    @Override
    public void texSubImage2D(BasicTexture texture, int xOffset, int yOffset, Bitmap bitmap,
            int format, int type) {
        int target = texture.getTarget();
        GLES20.glBindTexture(target, texture.getId());
        checkError();
        // Writes over a region starting at the offset without reallocating, so the bitmap must fit
        // inside the existing storage.
        GLUtils.texSubImage2D(target, 0, xOffset, yOffset, bitmap, format, type);
        checkError();
    }

    /** Logs the pending GL error, if any, with the stack that found it. */
    public static void checkError() {
        // Each glGetError call returns and clears one flag, so any other pending errors are left
        // for later calls.
        int error = GLES20.glGetError();
        if (error != 0) {
            // The Throwable only carries the stack trace into the log; nothing is thrown.
            LogUtil.e(TAG, "GL error: 0x" + Integer.toHexString(error), new Throwable());
        }
    }
}

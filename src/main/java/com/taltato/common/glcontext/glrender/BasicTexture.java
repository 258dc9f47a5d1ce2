/*
 * Base for drawable textures, holding a GL texture id, a load state, sizes, the canvas that owns
 * the GL texture and an optional BasicEffect that supplies the shader program. The program,
 * parameter and uniform methods forward to that effect, and setEffect pushes this texture's target
 * and sizes into it. Every instance sits in a weak registry, so yieldAllTextures can free each one
 * through its canvas while invalidateAllTextures only marks them unloaded. Subclasses supply the
 * GL target and the binding in onBind.
 */
package com.taltato.common.glcontext.glrender;

import android.graphics.RectF;
import android.opengl.GLES20;

import com.taltato.common.utils.LogUtil;

import java.util.WeakHashMap;

public abstract class BasicTexture implements Texture {
    private static final String TAG = "BasicTexture";

    /**
     * Marks a size that has not been set through setSize.
     */
    protected static final int UNSPECIFIED = -1;

    private static final int MAX_TEXTURE_SIZE = 4096;

    protected static final int STATE_UNLOADED = 0;
    protected static final int STATE_LOADED = 1;
    protected static final int STATE_ERROR = -1;

    private static WeakHashMap<BasicTexture, Object> sAllTextures =
            new WeakHashMap<BasicTexture, Object>();
    /**
     * Per-thread marker, set only while finalize runs and read by inFinalizer.
     */
    private static ThreadLocal sInFinalizer =
            new ThreadLocal();

    protected int mId = -1;
    protected int mUVId = -1;
    protected int mState;
    protected int mWidth = UNSPECIFIED;
    protected int mHeight = UNSPECIFIED;
    protected GLCanvas mCanvasRef = null;
    // Width and height of the texture storage, set together with mWidth and mHeight.
    protected int mTextureWidth;
    protected int mTextureHeight;

    private boolean mHasBorder;

    protected BasicEffect mEffect;

    protected BasicTexture() {
        // No canvas, id 0, unloaded.
        this(null, 0, STATE_UNLOADED);
    }

    protected BasicTexture(GLCanvas canvas, int id, int state) {
        setAssociatedCanvas(canvas);
        mId = id;
        mState = state;

        // Registration locks on the map; weak keys keep the registry from holding textures alive.
        synchronized (sAllTextures) {
            sAllTextures.put(this, null);
        }
    }

    protected void setAssociatedCanvas(GLCanvas canvas) {
        mCanvasRef = canvas;
    }

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;

        // Storage size always equals the requested size here.
        mTextureWidth = width;
        mTextureHeight = height;

        // For example 5000 x 3000 logs a warning with the caller's stack trace through new
        // Throwable, and the size is still applied.
        if (width > MAX_TEXTURE_SIZE || height > MAX_TEXTURE_SIZE) {
            LogUtil.w(TAG, String.format(
                    "texture is too large: %d x %d", width, mTextureHeight),
                    new Throwable());
        }
    }

    public int getId() {
        return mId;
    }

    @Override
    public void setEffect(BasicEffect effect) {
        mEffect = effect;
        if(mEffect != null) {
            // Any target other than GL_TEXTURE_2D counts as external OES and switches the effect's
            // fragment shader. Sizes are copied now, so a later setSize reaches the effect only
            // through another setEffect.
            mEffect.setOESFlag(getTarget() != GLES20.GL_TEXTURE_2D);
            mEffect.setTexSize(getWidth(), getHeight(), getTextureWidth(), getTextureHeight());
        }
    }

    @Override
    public int getProgram() {
        // Without an effect the program is 0 and the parameters are null.
        if (mEffect != null)
            return mEffect.getProgram();
        return 0;
    }

    @Override
    public GLES20Canvas.ShaderParameter[] getParameter() {
        if (mEffect != null) {
            return mEffect.getParameter();
        }
        return null;
    }

    @Override
    public void setParaValue() {
        if (mEffect != null) {
            mEffect.setParaValue();
        }
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    public int getTextureWidth() {
        return mTextureWidth;
    }

    public int getTextureHeight() {
        return mTextureHeight;
    }

    public boolean hasBorder() {
        return mHasBorder;
    }

    protected void setBorder(boolean hasBorder) {
        mHasBorder = hasBorder;
    }

    @Override
    public void draw(GLCanvas canvas, int x, int y) {
        canvas.drawTexture(this, x, y, getWidth(), getHeight());
    }

    @Override
    public void draw(GLCanvas canvas, int x, int y, int w, int h) {
        canvas.drawTexture(this, x, y, w, h);
    }

    public void draw(GLCanvas canvas, RectF source, RectF target) {
        canvas.drawTexture(this, source, target);
    }

    public boolean isLoaded() {
        return mState == STATE_LOADED;
    }

    public boolean isFlippedVertically() {
        return false;
    }

    public abstract int getTarget();

    protected abstract boolean onBind(GLCanvas canvas);

    public void recycle() {
        freeResource();
    }

    public void yield() {
        freeResource();
    }

    private void freeResource() {
        // GL unloading goes through the canvas only when there is a canvas and a valid id; either
        // way the state is reset and the canvas dropped, so a second call makes no GL call.
        if (mCanvasRef != null && mId != -1) {
            mCanvasRef.unloadTexture(this);
            mId = -1;
            mUVId = -1;
        }
        mState = STATE_UNLOADED;
        setAssociatedCanvas(null);
    }

    @Override
    protected void finalize() {
        // Marks this thread so code reached from recycle, such as CanvasTexture.onFreeBitmap, can
        // skip work during finalization; the mark is cleared afterwards.
        sInFinalizer.set(BasicTexture.class);
        recycle();
        sInFinalizer.set(null);
    }

    public static boolean inFinalizer() {
        return sInFinalizer.get() != null;
    }

    public static void yieldAllTextures() {
        synchronized (sAllTextures) {
            for (BasicTexture t : sAllTextures.keySet()) {
                t.yield();
            }
        }
    }

    public static void invalidateAllTextures() {
        synchronized (sAllTextures) {
            // Unlike yieldAllTextures this makes no GL call and leaves mId unchanged; only the
            // state and canvas are reset.
            for (BasicTexture t : sAllTextures.keySet()) {
                t.mState = STATE_UNLOADED;
                t.setAssociatedCanvas(null);
            }
        }
    }
}

/*
 * Gets its bitmap lazily from onGetBitmap, and when no size is set the bitmap's size becomes the
 * texture size. The first updateContent creates the GL texture and uploads the whole bitmap; after
 * invalidateContent, the next one writes the new bitmap into the existing storage with
 * texSubImage2D. Each upload hands the bitmap back through onFreeBitmap. onBind calls
 * updateContent, so drawing through GLES20Canvas uploads on demand. The upload counter is static
 * and shared by every instance.
 */
package com.taltato.common.glcontext.glrender;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * A texture whose content comes from a Bitmap supplied by the subclass. The bitmap is uploaded on
 * first bind and again after invalidateContent(). Throttled textures count against a per-frame
 * upload limit that the renderer resets each frame.
 */
public abstract class UploadedTexture extends BasicTexture {
    /**
     * At most this many throttled uploads between calls to resetUploadLimit.
     */
    private static final int UPLOAD_LIMIT = 100;
    private static int sUploadedCount;

    protected Bitmap mBitmap;
    private boolean mContentValid = true;
    private boolean mOpaque = true;
    private boolean mThrottled = false;

    protected UploadedTexture() {
        this(false);
    }

    protected UploadedTexture(boolean hasBorder) {
        super(null, 0, STATE_UNLOADED);
        // -1 means no GL texture yet; drawTextureRect skips ids of 0 or below.
        mId = -1;
        setBorder(hasBorder);
    }

    protected void setThrottled(boolean throttled) {
        mThrottled = throttled;
    }

    private Bitmap getBitmap() {
        if (mBitmap == null) {
            mBitmap = onGetBitmap();
            // A size set explicitly is kept; only an unspecified width takes the bitmap's size.
            if (mBitmap != null && mWidth == UNSPECIFIED) {
                setSize(mBitmap.getWidth(), mBitmap.getHeight());
            }
        }
        return mBitmap;
    }

    private void freeBitmap() {
        if (mBitmap != null) {
            onFreeBitmap(mBitmap);
            mBitmap = null;
        }
    }

    protected abstract Bitmap onGetBitmap();

    protected abstract void onFreeBitmap(Bitmap bitmap);

    @Override
    public int getWidth() {
        // An unknown size forces the bitmap to be fetched; getHeight checks mWidth as well because
        // setSize sets both together.
        if (mWidth == UNSPECIFIED) {
            getBitmap();
        }
        return mWidth;
    }

    @Override
    public int getHeight() {
        if (mWidth == UNSPECIFIED) {
            getBitmap();
        }
        return mHeight;
    }

    /**
     * Clearing the size makes the next size query fetch the new bitmap, which updateContent then
     * writes at (0,0) into the storage allocated earlier.
     */
    protected void invalidateContent() {
        freeBitmap();
        mContentValid = false;
        mWidth = UNSPECIFIED;
        mHeight = UNSPECIFIED;
    }

    public boolean isContentValid() {
        return isLoaded() && mContentValid;
    }

    /** Uploads the bitmap if the texture is not loaded yet, or its content changed. */
    public void updateContent(GLCanvas canvas) {
        if (!isLoaded()) {
            // Only unloaded throttled textures count. Each refused call still increments, so after
            // 100 throttled uploads the next call makes 101 and returns with the texture still
            // unloaded.
            if (mThrottled && ++sUploadedCount > UPLOAD_LIMIT) {
                return;
            }
            uploadToCanvas(canvas);
        } else if (!mContentValid) {
            Bitmap bitmap = getBitmap();
            // With no bitmap the content stays invalid and the upload is tried again on the next
            // bind.
            if (bitmap == null) {
                return;
            }
            int format = GLUtils.getInternalFormat(bitmap);
            int type = GLUtils.getType(bitmap);
            canvas.texSubImage2D(this, 0, 0, bitmap, format, type);
            // GL keeps its own copy, so the bitmap is released right after the upload.
            freeBitmap();
            mContentValid = true;
        }
    }

    public static void resetUploadLimit() {
        sUploadedCount = 0;
    }

    /**
     * True once at least one throttled upload was refused since the last reset.
     */
    public static boolean uploadLimitReached() {
        return sUploadedCount > UPLOAD_LIMIT;
    }

    private void uploadToCanvas(GLCanvas canvas) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null) {
            // Marked as an error before throwing, so it is not treated as loaded.
            mState = STATE_ERROR;
            throw new RuntimeException("Texture load fail, no bitmap");
        }
        try {
            mId = canvas.getGLId().generateTexture();
            canvas.setTextureParameters(this);
            canvas.initializeTexture(this, bitmap);
        } finally {
            freeBitmap();
        }
        setAssociatedCanvas(canvas);
        // Loaded state is set only after the upload succeeds.
        mState = STATE_LOADED;
        mContentValid = true;
    }

    @Override
    protected boolean onBind(GLCanvas canvas) {
        updateContent(canvas);
        // Reports whether the content is current; GLES20Canvas ignores this and checks the id
        // instead.
        return isContentValid();
    }

    @Override
    public int getTarget() {
        return GLES20.GL_TEXTURE_2D;
    }

    public void setOpaque(boolean isOpaque) {
        mOpaque = isOpaque;
    }

    @Override
    public boolean isOpaque() {
        return mOpaque;
    }

    @Override
    public void recycle() {
        super.recycle();
        // The cached bitmap, if any, is released through onFreeBitmap as well.
        freeBitmap();
    }
}

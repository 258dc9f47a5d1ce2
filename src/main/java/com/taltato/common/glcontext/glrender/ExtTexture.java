package com.taltato.common.glcontext.glrender;

/**
 * A texture whose content is produced outside the canvas, such as the external OES texture of a
 * SurfaceTexture. The GL name is generated at construction, so a SurfaceTexture can be made from
 * getId() at once.
 */
public class ExtTexture extends BasicTexture {
    private final int mTarget;

    public ExtTexture(GLCanvas canvas, int target) {
        mId = canvas.getGLId().generateTexture();
        mTarget = target;
    }

    private void uploadToCanvas(GLCanvas canvas) {
        canvas.setTextureParameters(this);
        setAssociatedCanvas(canvas);
        mState = STATE_LOADED;
    }

    @Override
    protected boolean onBind(GLCanvas canvas) {
        if (!isLoaded()) {
            uploadToCanvas(canvas);
        }
        return true;
    }

    @Override
    public int getTarget() {
        return mTarget;
    }

    @Override
    public boolean isOpaque() {
        return true;
    }

    /** The content belongs to its producer and cannot be re-created, so it is kept. */
    @Override
    public void yield() {
    }
}

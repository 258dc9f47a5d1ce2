/*
 * Keeps a tree of views for GL rendering. Each view holds its bounds relative to its parent, its
 * children and the root it is attached to. Invalidation and animation both go through that root.
 * Rendering, message delivery, touch dispatch and lifecycle calls walk the tree from parent to
 * children. Touch is tested from the last child back to the first, and the child that takes a DOWN
 * keeps the rest of that gesture. By default layout gives every child the parent's full size at
 * the origin.
 */
package com.taltato.camera.ui.glui;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.taltato.camera.ui.glui.animation.AnimationTime;
import com.taltato.camera.ui.glui.animation.CanvasAnimation;
import com.taltato.common.glcontext.glrender.GLCanvas;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the GL view tree drawn by a {@link GLRoot}. Children are drawn after their parent, each
 * translated to its bounds; an animation started on a view is applied around that view's drawing.
 * Visibility is 0 for shown and 1 for hidden.
 */
public abstract class GLView {
    public static final int VISIBLE = 0;
    public static final int INVISIBLE = 1;

    public interface Listener {
        void notifyRenderAreaUpdate(Rect renderArea);

        void notifyGLViewStatus(int flag, int which, int from, int to, Object extraData);

        void requestRender();

        boolean isUIAccessible();
    }

    protected Context mContext;
    protected CameraPreviewRender mCameraPreviewRender;
    /**
     * Holds the layer value from the constructor. message() matches its arg3 against this value.
     */
    protected int mViewId;
    protected float mBlurLevel;

    private final Rect mBounds = new Rect();
    private GLRoot mRoot;
    private GLView mParent;
    private ArrayList<GLView> mChildren;
    /**
     * The child that accepted the last ACTION_DOWN. It receives the rest of the gesture until UP
     * or CANCEL.
     */
    private GLView mMotionTarget;
    private CanvasAnimation mAnimation;
    /**
     * Read as alpha, red, green, blue in that order, since render passes it to Color.argb with
     * float components.
     */
    private float[] mBackgroundColor;
    private int mVisibility = VISIBLE;

    public GLView(int layer) {
        mViewId = layer;
    }

    public GLView(Context context, int layer) {
        this(layer);
        mContext = context;
    }

    public GLView(Context context, int layer, CameraPreviewRender cameraPreviewRender) {
        this(context, layer);
        mCameraPreviewRender = cameraPreviewRender;
    }

    public void addChild(GLView component) {
        // A view can sit in only one tree, so it must be removed from its old parent first.
        if (component.mParent != null) {
            throw new IllegalStateException("GLView already has a parent");
        }
        if (mChildren == null) {
            mChildren = new ArrayList<>();
        }
        mChildren.add(component);
        component.mParent = this;
        // Attaching the new subtree to this root lets it invalidate and start animations.
        if (mRoot != null) {
            component.attachToRoot(mRoot);
        }
        // If this view already has a size, the child is laid out at once at full size instead of
        // waiting for the next layout pass.
        if (mBounds.width() > 0 && mBounds.height() > 0) {
            component.layout(0, 0, mBounds.width(), mBounds.height());
        }
    }

    public boolean removeChild(GLView component) {
        if (mChildren == null || !mChildren.remove(component)) {
            return false;
        }
        // Dropping the gesture target stops later events from reaching a removed child.
        if (mMotionTarget == component) {
            mMotionTarget = null;
        }
        if (mRoot != null) {
            component.detachFromRoot();
        }
        component.mParent = null;
        return true;
    }

    public List<GLView> getChildren() {
        return mChildren;
    }

    public GLRoot getGLRoot() {
        return mRoot;
    }

    /**
     * Sets the root on the whole subtree, depth first.
     */
    public void attachToRoot(GLRoot root) {
        mRoot = root;
        if (mChildren != null) {
            for (GLView child : mChildren) {
                child.attachToRoot(root);
            }
        }
    }

    public void detachFromRoot() {
        if (mChildren != null) {
            for (GLView child : mChildren) {
                child.detachFromRoot();
            }
        }
        // Children are detached first, then this view's own root is cleared.
        mRoot = null;
    }

    /**
     * Does nothing when detached. Otherwise it asks the root for another frame.
     */
    public void invalidate() {
        GLRoot root = getGLRoot();
        if (root != null) {
            root.requestRender();
        }
    }

    public void layout(int left, int top, int right, int bottom) {
        // sizeChanged compares only width and height, so a move without a resize passes false.
        boolean sizeChanged = setBounds(left, top, right, bottom);
        onLayout(sizeChanged, left, top, right, bottom);
    }

    private boolean setBounds(int left, int top, int right, int bottom) {
        boolean sizeChanged = (right - left) != mBounds.width() || (bottom - top) != mBounds.height();
        mBounds.set(left, top, right, bottom);
        return sizeChanged;
    }

    protected void onMeasure(int widthSpec, int heightSpec) {
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mChildren != null) {
            for (GLView child : mChildren) {
                // Each child gets bounds from 0,0 to the parent's width and height, in the
                // parent's coordinates.
                child.layout(0, 0, right - left, bottom - top);
            }
        }
    }

    public int getWidth() {
        return mBounds.width();
    }

    public int getHeight() {
        return mBounds.height();
    }

    public void setBackgroundColor(float[] color) {
        mBackgroundColor = color;
    }

    public void setVisibility(int visibility) {
        // Redraws only when the value really changes.
        if (visibility == mVisibility) {
            return;
        }
        mVisibility = visibility;
        invalidate();
    }

    public int getVisibility() {
        return mVisibility;
    }

    /**
     * The preview area inside this view changed; views that draw relative to it override this.
     */
    public void setPreviewRect(Rect previewRect) {
    }

    public void startAnimation(CanvasAnimation animation) {
        GLRoot root = getGLRoot();
        // A root is required because it registers and drives the animation.
        if (root == null) {
            throw new IllegalStateException("GLView is not attached to a root");
        }
        mAnimation = animation;
        // Passing null clears any running animation. The view is redrawn either way.
        if (mAnimation != null) {
            mAnimation.start();
            root.registerLaunchedAnimation(mAnimation);
        }
        invalidate();
    }

    public void lockRendering() {
        if (mRoot != null) {
            mRoot.lockRenderThread();
        }
    }

    public void unlockRendering() {
        if (mRoot != null) {
            mRoot.unlockRenderThread();
        }
    }

    /**
     * Draws the background colour, then each visible child at its bounds.
     */
    public void render(GLCanvas canvas) {
        if (mBackgroundColor != null) {
            int color = android.graphics.Color.argb(mBackgroundColor[0], mBackgroundColor[1],
                    mBackgroundColor[2], mBackgroundColor[3]);
            canvas.fillRect(0, 0, getWidth(), getHeight(), color);
        }
        if (mChildren != null) {
            for (int i = 0, n = mChildren.size(); i < n; i++) {
                renderChild(canvas, mChildren.get(i));
            }
        }
    }

    protected void renderChild(GLCanvas canvas, GLView component) {
        // A hidden child is still visited while it has an animation, so the animation's hooks keep
        // running even though its own content is skipped.
        if (component.getVisibility() != VISIBLE && component.mAnimation == null) {
            return;
        }
        int xoffset = component.mBounds.left;
        int yoffset = component.mBounds.top;
        // Moves into the child's coordinates. The translation is undone at the end of this method.
        canvas.translate(xoffset, yoffset);
        CanvasAnimation anim = component.mAnimation;
        if (anim != null) {
            canvas.save(anim.getCanvasSaveFlags());
            // While calculate returns true the animation is still running and another frame is
            // requested. A finished animation is dropped unless it keeps its last state, but it is
            // still applied in this frame.
            if (anim.calculate(AnimationTime.get())) {
                invalidate();
            } else if (!anim.isKeepLastStatus()) {
                component.mAnimation = null;
            }
            anim.apply(canvas);
        }
        if (component.getVisibility() == VISIBLE) {
            component.render(canvas);
        }
        if (anim != null) {
            // onRendered runs before restore, while the animation's canvas state is still in
            // place.
            anim.onRendered(canvas);
            canvas.restore();
        }
        canvas.translate(-xoffset, -yoffset);
    }

    /**
     * Hands a message down the tree; each view that is given it runs {@link #onMessage}.
     */
    public boolean message(int what, int arg1, int arg2, int arg3, Object obj) {
        boolean handled = false;
        // arg3 of 0 reaches every view. Otherwise only views whose mViewId equals arg3 run
        // onMessage. The message still descends to all children either way, and the result is true
        // if any view handled it.
        if (arg3 == 0 || arg3 == mViewId) {
            handled = onMessage(what, arg1, arg2, obj);
        }
        if (mChildren != null) {
            for (int i = 0, n = mChildren.size(); i < n; i++) {
                handled |= mChildren.get(i).message(what, arg1, arg2, arg3, obj);
            }
        }
        return handled;
    }

    protected boolean onMessage(int what, int arg1, int arg2, Object obj) {
        return false;
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int action = event.getAction();
        if (mMotionTarget != null) {
            // A new DOWN while a target is held first sends that target a CANCEL at the same
            // point, then searches for a new target as usual.
            if (action == MotionEvent.ACTION_DOWN) {
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                dispatchTouchEvent(cancel, x, y, mMotionTarget, false);
                mMotionTarget = null;
            } else {
                // Events sent to the target are not bounds-checked, so a drag that leaves the
                // child still reaches it.
                dispatchTouchEvent(event, x, y, mMotionTarget, false);
                if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                    mMotionTarget = null;
                }
                return true;
            }
        }
        if (action == MotionEvent.ACTION_DOWN && mChildren != null) {
            // Later children are drawn on top, so they are tested first.
            for (int i = mChildren.size() - 1; i >= 0; --i) {
                GLView component = mChildren.get(i);
                if (component.getVisibility() != VISIBLE) continue;
                if (dispatchTouchEvent(event, x, y, component, true)) {
                    mMotionTarget = component;
                    return true;
                }
            }
        }
        // Reached when no child took the DOWN, or for a non-DOWN event with no target held.
        return onTouch(event);
    }

    private boolean dispatchTouchEvent(MotionEvent event, int x, int y, GLView component, boolean checkBounds) {
        Rect rect = component.mBounds;
        if (!checkBounds || rect.contains(x, y)) {
            // The same event object is shifted into the child's coordinates and shifted back
            // afterwards, so the caller sees it unchanged.
            event.offsetLocation(-rect.left, -rect.top);
            boolean handled = component.dispatchTouchEvent(event);
            event.offsetLocation(rect.left, rect.top);
            return handled;
        }
        return false;
    }

    protected boolean onTouch(MotionEvent event) {
        return false;
    }

    /**
     * Lifecycle calls reach children in list order. An override that skips super cuts off the
     * whole subtree below it.
     */
    protected void onResume() {
        if (mChildren != null) {
            for (GLView child : mChildren) {
                child.onResume();
            }
        }
    }

    public void onPause() {
        if (mChildren != null) {
            for (GLView child : mChildren) {
                child.onPause();
            }
        }
    }

    public void onDestroy() {
        if (mChildren != null) {
            for (GLView child : mChildren) {
                child.onDestroy();
            }
        }
    }
}

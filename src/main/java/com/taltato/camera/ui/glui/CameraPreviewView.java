/*
 * Hosts the camera preview in a GL surface view. It sets up its own EGL context and window
 * surface, optionally with a Display P3 color space. It also draws a GLView content tree (a
 * CameraGLViewWrapper) onto a GLES20Canvas, rendering only on request. Camera texture work is
 * delegated to a CameraPreviewRender. This class forwards camera and UI commands to that renderer
 * and relays its callbacks, and those of the content tree, to a RenderOutputInterface. The UI and
 * GL threads share the canvas, the content tree and the paused and clear-buffer flags, so both go
 * through mRenderLock. Render requests are merged onto the next animation frame, and idle
 * listeners run on the GL thread between frames.
 */
package com.taltato.camera.ui.glui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.taltato.camera.ui.MyGLSurfaceView;
import com.taltato.camera.ui.glui.animation.AnimationTime;
import com.taltato.camera.ui.glui.animation.CanvasAnimation;
import com.taltato.common.glcontext.glrender.BasicEffect;
import com.taltato.common.glcontext.glrender.BasicTexture;
import com.taltato.common.glcontext.glrender.DrawFrameListener;
import com.taltato.common.glcontext.glrender.GLCanvas;
import com.taltato.common.glcontext.glrender.GLES20Canvas;
import com.taltato.common.glcontext.glrender.OneShotPreviewFrameListener;
import com.taltato.common.glcontext.glrender.UploadedTexture;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.ArrayDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class CameraPreviewView extends MyGLSurfaceView implements MyGLSurfaceView.Renderer, GLRoot {

    private static final String TAG = "CameraPreviewView";

    private static final boolean DEBUG_INVALIDATE = false;
    private static final boolean DEBUG_DRAWING_STAT = false;
    private static final boolean DEBUG_FPS = false;

    /**
     * Frame counter and window start time used by outputFps to average frames per second over
     * windows of at least one second.
     */
    private int mFrameCount = 0;
    private long mFrameCountingStart = 0;

    private static final int FLAG_INITIALIZED = 1;
    private static final int FLAG_NEED_LAYOUT = 2;

    /**
     * FLAG_NEED_LAYOUT is set from the start, so the content pane is laid out on the first drawn
     * frame without an explicit request.
     */
    private int mFlags = FLAG_NEED_LAYOUT;

    private GL11 mGL;
    private GLCanvas mCanvas;
    private GLView mContentView;

    /**
     * Extra rotation in degrees applied on top of the display rotation; when it is not a multiple
     * of 180, layout swaps width and height.
     */
    private int mCompensation;
    private final Matrix mCompensationMatrix = new Matrix();

    private OrientationSource mOrientationSource;
    private int mDisplayRotation;
    private int mInvalidateColor = 0;

    /**
     * True while a deferred render request is pending. requestRender sets it and onDrawFrameLocked
     * clears it, so repeated requests between frames post only one callback.
     */
    private volatile boolean mRenderRequested = false;

    /**
     * Animations registered from any thread; the next drawn frame gives them all the same start
     * time and then empties the list.
     */
    private final CopyOnWriteArrayList<CanvasAnimation> mAnimations =
            new CopyOnWriteArrayList<>();

    /**
     * FIFO of idle listeners, guarded by synchronizing on the deque itself. IdleRunner serves one
     * listener per GL-queue pass.
     */
    private final ArrayDeque<GLRoot.OnGLIdleListener> mIdleListeners =
            new ArrayDeque<>();
    private final IdleRunner mIdleRunner = new IdleRunner();

    private int mEGLContextClientVersion;
    private RenderOutputInterface mRenderOutput;

    /**
     * Held while a frame is drawn and while the canvas, content tree or layers are changed from
     * other threads. mAnimationLock separately guards the animation list.
     */
    private final ReentrantLock mRenderLock = new ReentrantLock();
    private final ReentrantLock mAnimationLock = new ReentrantLock();

    /**
     * EGL handles captured by the context and window-surface factories so makeCurrent can rebind
     * the context later.
     */
    private EGLContext mEGLContext;
    private EGLDisplay mEGLDisplay;
    private EGLSurface mEGLSurface;

    private EGL10 mEGL;

    /**
     * Set by the SurfaceHolder callbacks and read by isSurfaceCreated.
     */
    private volatile boolean mSurfaceCreated;
    /**
     * Starts true, so frames drawn before onResume only free recycled resources.
     */
    private volatile boolean mPaused = true;
    private boolean mInDownState = false;
    /**
     * When true, a frame clears the buffer instead of rendering the content tree; clearCanvas and
     * drawCanvas toggle it.
     */
    private boolean mClearBuffer = false;

    protected boolean mNeedAcquireSurfaceTexture;

    private final CameraGLViewWrapper mCameraGLViewWrapper;
    /**
     * Whether the window surface is created with the Display P3 attributes. It starts from the
     * remote-config switch combined with a product check and can be changed by
     * changeDisplayColorSpace.
     */
    private boolean mSurfaceNeedSupportP3 =
            (NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1 && ProductConfig.isProductOf(ProductConfig.ProductName.P23114));
    /**
     * EGL attribute list for eglCreateWindowSurface, ending with EGL_NONE as EGL requires; used
     * only when mSurfaceNeedSupportP3 is true.
     */
    private final int mDisplayP3Attribs[] = {
            EGL_GL_COLORSPACE_KHR, EGL_GL_COLORSPACE_DISPLAY_P3_PASSTHROUGH_EXT,
            EGL14.EGL_NONE
    };
    /**
     * Callbacks from CameraPreviewRender. Render requests map to this view's forced or coalesced
     * render, GL-thread posting maps to queueEvent, and the remaining events go to mRenderOutput.
     */
    CameraPreviewRender.RenderListener mRenderListener = new CameraPreviewRender.RenderListener() {
        @Override
        public void requestRenderForce() {
            CameraPreviewView.this.requestRenderForced();
        }

        @Override
        public void requestRender() {
            CameraPreviewView.this.requestRender();
        }

        @Override
        public void postToGLThread(Runnable task) {
            CameraPreviewView.this.queueEvent(task);
        }

        @Override
        public void onAnimationEnd(int type) {
            mRenderOutput.onAnimationEnd(type);
        }

        @Override
        public void onAnimationStart(int type) {
            mRenderOutput.onAnimationStart(type);
        }

        @Override
        public void onFirstFrameAvailable() {
            mRenderOutput.onFirstFrameAvailable();
        }

        @Override
        public boolean isRequestPreview() {
            // Unlike the other forwarders, this one tolerates a missing render output and answers
            // false.
            return mRenderOutput != null && mRenderOutput.isRequestPreview();
        }

        @Override
        public void onSurfaceTextureCreated(SurfaceTexture surfaceTexture) {
            mRenderOutput.onSurfaceTextureCreated(surfaceTexture);
        }

        @Override
        public void onAnimationBlurReady() {
            mRenderOutput.onAnimationBlurReady();
        }
    };

    /**
     * Callbacks from the content tree. Area and status notifications go to mRenderOutput, and its
     * render requests always take the forced path, bypassing coalescing.
     */
    GLView.Listener mGLViewListener = new GLView.Listener() {
        @Override
        public void notifyRenderAreaUpdate(Rect rect) {
            CameraPreviewView.this.mRenderOutput.notifyRenderAreaUpdate(rect);
        }

        @Override
        public void notifyGLViewStatus(int flag, int which, int from, int to, Object extraData) {
            CameraPreviewView.this.mRenderOutput.notifyGLViewStatus(flag, which, from, to, extraData);
        }

        @Override
        public void requestRender() {
            CameraPreviewView.this.requestRenderForced();
        }

        @Override
        public boolean isUIAccessible() {
            return CameraPreviewView.this.mRenderOutput.isUIAccessible();
        }
    };

    /**
     * Runs on the GL thread via queueEvent and serves at most one idle listener per run, so long
     * idle work is interleaved with frames.
     */
    private class IdleRunner implements Runnable {
        // true if the idle runner is in the queue
        private boolean mActive = false;

        @Override
        public void run() {
            OnGLIdleListener listener;
            // The listener is taken out under the deque lock but called outside it, so adding
            // listeners never blocks on idle work. The call itself runs under mRenderLock because
            // it receives the canvas.
            synchronized (mIdleListeners) {
                mActive = false;
                if (mIdleListeners.isEmpty()) return;
                listener = mIdleListeners.removeFirst();
            }
            mRenderLock.lock();
            boolean keepInQueue;
            try {
                keepInQueue = listener.onGLIdle(mCanvas, mRenderRequested);
            } finally {
                mRenderLock.unlock();
            }
            synchronized (mIdleListeners) {
                if (keepInQueue) mIdleListeners.addLast(listener);
                // Re-queues itself only when no render is pending. Otherwise onDrawFrameLocked
                // re-enables the runner after that frame, so idle work yields to drawing.
                if (!mRenderRequested && !mIdleListeners.isEmpty()) enable();
            }
        }

        public void enable() {
            // Who gets the flag can add it.
            if (mActive) return;
            mActive = true;
            queueEvent(this);
        }
    }

    /**
     * Posted on the next animation frame by requestRender to issue the real render request.
     */
    private final Runnable mRequestRenderOnAnimationFrame = new Runnable() {
        @Override
        public void run() {
            superRequestRender();
        }
    };

    public CameraPreviewView(Context context) {
        this(context, null);
    }

    public CameraPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Marks the root as initialized before setContentPane runs below, so
        // requestLayoutContentPane does not ignore layout requests.
        mFlags |= FLAG_INITIALIZED;
        setBackgroundColor(0x00FFFFFF);

        // Kept in a field because the context factory below reads it to build its attribute list;
        // a value of 0 would pass no attributes.
        mEGLContextClientVersion = 2;
        setEGLContextClientVersion(2);

        setPreserveEGLContextOnPause(true);
        setEGLConfigChooser(8, 8, 8, 0, 0, 0);
        // Custom context factory that records the created context and EGL instance for
        // makeCurrent. Its destroyContext logs a stack trace and throws if eglDestroyContext
        // fails.
        setEGLContextFactory(new EGLContextFactory() {
            private final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

            @Override
            public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
                int[] attribList = {EGL_CONTEXT_CLIENT_VERSION, mEGLContextClientVersion,
                        EGL10.EGL_NONE
                };

                EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                        mEGLContextClientVersion != 0 ? attribList : null);
                LogUtil.i(TAG, "createContext: " + context);
                mEGLContext = context;
                mEGL = egl;

                return context;
            }

            @Override
            public void destroyContext(EGL10 egl, EGLDisplay display,
                                       EGLContext context) {
                boolean success = egl.eglDestroyContext(display, context);
                Throwable throwable = new Throwable();
                LogUtil.w(TAG, "destroyContext: " + context + ",ret=" + success, throwable);
                if (!success) {
                        LogUtil.e(TAG, "display:" + display + " context: " + context);
                    throw new RuntimeException("eglDestroyContex" + egl.eglGetError());
                }
            }
        });
        // Custom window-surface factory. It applies the Display P3 attributes when
        // mSurfaceNeedSupportP3 is set and records the surface and display. An
        // IllegalArgumentException from EGL is logged and makes it return null.
        setEGLWindowSurfaceFactory(new EGLWindowSurfaceFactory() {
            @Override
            public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config,
                                                  Object nativeWindow) {
                EGLSurface result = null;
                try {
                    result =
                            egl.eglCreateWindowSurface(display, config, nativeWindow,
                                    mSurfaceNeedSupportP3 ? mDisplayP3Attribs : null);
                    LogUtil.i(TAG,
                            "createWindowSurface: mSurfaceNeedSupportP3:" + mSurfaceNeedSupportP3
                                    + ", surface:" + result);
                    mEGLSurface = result;
                    mEGLDisplay = display;
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "eglCreateWindowSurface", e);

                }
                return result;
            }

            @Override
            public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
                boolean result = egl.eglDestroySurface(display, surface);
                LogUtil.i(TAG, "destroySurface: " + surface + ",result=" + result);
            }
        });
        setPreserveEGLContextOnPause(true);
        setRenderer(this);
        // The holder format is set to RGB_565 even though the EGL config asks for 8 bits per color
        // channel.
        getHolder().setFormat(PixelFormat.RGB_565);

        // The preview renderer is created before the wrapper because the wrapper takes it as a
        // constructor argument.
        mCameraPreviewRender = new CameraPreviewRender(mRenderListener);
        mCameraGLViewWrapper =
                new CameraGLViewWrapper(
                        0, context, mGLViewListener,
                        mCameraPreviewRender);
        // Attaches the wrapper as the root content view, which requests its first layout.
        setContentPane(mCameraGLViewWrapper);
    }

    @Override
    public void registerLaunchedAnimation(CanvasAnimation animation) {
        // Registration takes the same lock that onDrawFrameLocked holds while it starts and clears
        // the list, so an animation is not added between those two steps.
        mAnimationLock.lock();
        try {
            mAnimations.add(animation);
        } finally {
            mAnimationLock.unlock();
        }
    }

    @Override
    public void addOnGLIdleListener(OnGLIdleListener listener) {
        // The listener is queued and the runner enabled under the same monitor that IdleRunner
        // uses to read mActive.
        synchronized (mIdleListeners) {
            mIdleListeners.addLast(listener);
            mIdleRunner.enable();
        }
    }

    public void makeCurrent() {
        // Acts only once both factories have run and captured display, surface and context; before
        // that the call does nothing.
        if (mEGL != null && mEGLSurface != null && mEGLDisplay != null && mEGLContext != null) {
            mEGL.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext);
        }
    }

    public void setRenderOutput(RenderOutputInterface renderOutput) {
        mRenderOutput = renderOutput;
        // Before the GL surface exists there is no canvas, and onSurfaceChanged handles
        // surface-texture acquisition later. Afterwards, a null output only marks the texture as
        // needed and a non-null output acquires it right away.
        if (mCanvas != null) {
            if (mRenderOutput == null) {
                mNeedAcquireSurfaceTexture = true;
            } else {
                mCameraPreviewRender.acquireSurfaceTexture();
            }
        }
    }

    @Override
    public void setContentPane(GLView content) {
        if (mContentView == content) return;
        if (mContentView != null) {
            // A gesture in progress on the old content view receives a synthetic ACTION_CANCEL, so
            // it does not stay stuck in its pressed state.
            if (mInDownState) {
                long now = SystemClock.uptimeMillis();
                MotionEvent cancelEvent = MotionEvent.obtain(now,
                        now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                mContentView.dispatchTouchEvent(cancelEvent);
                cancelEvent.recycle();
                mInDownState = false;
            }
            mContentView.detachFromRoot();
            // The old tree is detached and all textures are yielded so the new content starts with
            // fresh uploads.
            BasicTexture.yieldAllTextures();
        }
        mContentView = content;
        if (content != null) {
            content.attachToRoot(this);
            requestLayoutContentPane();
        }
    }

    /**
     * Takes effect on the next frame, where the clear-buffer branch still updates the surface
     * texture image and then clears.
     */
    public void clearCanvas() {
        mClearBuffer = true;
        requestRenderForced();
    }

    public void drawCanvas() {
        mClearBuffer = false;
        requestRenderForced();
    }

    @Override
    public void requestRenderForced() {
        // Skips the coalescing in requestRender and its animation-frame delay.
        superRequestRender();
    }

    @Override
    public void requestRender() {
        if (mRenderRequested) return;
        mRenderRequested = true;
        // Defer the actual render request to the next animation frame.
        postOnAnimation(mRequestRenderOnAnimationFrame);
    }

    private void superRequestRender() {
        super.requestRender();
    }

    @Override
    public void requestLayoutContentPane() {
        mRenderLock.lock();
        try {
            // Returning while FLAG_NEED_LAYOUT is already set merges repeated requests into the
            // one layout that the next frame performs.
            if (mContentView == null || (mFlags & FLAG_NEED_LAYOUT) != 0) return;

            // Ignore layout requests before initialization.
            if ((mFlags & FLAG_INITIALIZED) == 0) return;

            mFlags |= FLAG_NEED_LAYOUT;
            requestRender();
        } finally {
            mRenderLock.unlock();
        }
    }

    /**
     * Runs on the GL thread under mRenderLock, called from onDrawFrameLocked. It clears the flag
     * first so a request made during layout schedules another pass.
     */
    private void layoutContentPane() {
        mFlags &= ~FLAG_NEED_LAYOUT;

        int w = getWidth();
        int h = getHeight();
        int displayRotation = 0;
        if (mOrientationSource != null) {
            displayRotation = mOrientationSource.getDisplayRotation();
        }
        // Compensation is computed as zero here, so the matrix and the width/height swap below
        // take effect only when mCompensation is nonzero.
        int compensation = 0;

        if (mCompensation != compensation) {
            mCompensation = compensation;
            mCompensationMatrix.setRotate(mCompensation,
                    w / 2f, h / 2f);
        }
        mDisplayRotation = displayRotation;

        // Example: a compensation of 90 on a 1080x2400 view lays out the content as 2400x1080.
        if (mCompensation % 180 != 0) {
            int tmp = w;
            //noinspection SuspiciousNameCombination
            w = h;
            h = tmp;
        }

        if (LogUtil.isLoggable(3)) {
            LogUtil.d(TAG, "layout content pane " + w + "x" + h
                    + " (compensation " + mCompensation + ")");
        }
        // Layout is skipped while the view has no size; the flag is already cleared, so a later
        // onLayout change requests it again.
        if (mContentView != null && w != 0 && h != 0) {
            mContentView.layout(0, 0, w, h);
        }
    }

    @Override
    protected void onLayout(
            boolean changed, int left, int top, int right, int bottom) {
        // Only real size or position changes trigger a content relayout.
        if (changed) requestLayoutContentPane();
    }

    @Override
    // GL thread
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        LogUtil.i(TAG, "onSurfaceCreated EGLContext=" + EGL14.eglGetCurrentContext() + ", gl=" + gl);
        // The canvas is recreated and every cached texture and effect is invalidated, because GL
        // objects from an earlier context are no longer valid in this one.
        GL11 gl11 = (GL11) gl;
        if (mGL != null) {
                LogUtil.i(TAG, "GLObject has changed from " + mGL + " to "
                        + gl11);
        }
        mRenderLock.lock();
        try {
            mGL = gl11;
            mCanvas = new GLES20Canvas();
            BasicTexture.invalidateAllTextures();
            BasicEffect.invalidateAllEffects();
        } finally {
            mRenderLock.unlock();
        }
        // Render only when requested
        setRenderMode(0);
    }

    @Override
    // GL thread
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        LogUtil.i(TAG,
                "onSurfaceChanged  wxh= " + width + "x" + height + ", EGLContext="
                        + EGL14.eglGetCurrentContext());
        // The canvas is sized to the new surface. The camera surface texture is acquired now if an
        // output is attached, otherwise setRenderOutput or a caller checking
        // isNeedAcquireSurfaceTexture acquires it later.
        mCanvas.setSize(width, height);
        if (mRenderOutput == null) {
            mNeedAcquireSurfaceTexture = true;
        } else {
            mCameraPreviewRender.acquireSurfaceTexture();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Example: 62 frames counted over 1.03 seconds gives about 60.2 fps, after which the window
     * and counter restart.
     */
    private void outputFps() {
        long now = System.nanoTime();
        if (mFrameCountingStart == 0) {
            mFrameCountingStart = now;
        } else if ((now - mFrameCountingStart) > 1000000000) {
            // FPS calculation
                LogUtil.d(TAG, "fps: " + (double) mFrameCount
                        * 1e9 / (now - mFrameCountingStart));
            mFrameCountingStart = now;
            mFrameCount = 0;
        }
        ++mFrameCount;
    }

    @Override
    public void onDrawFrame(GL10 gl) {

        // The animation clock advances once per frame before drawing, so every animation in the
        // frame reads the same time.
        AnimationTime.update();

        mRenderLock.lock();
        // While paused, the content tree is not drawn but GL resources queued for deletion are
        // still freed on the GL thread.
        if (mPaused) {
            LogUtil.v(TAG, "onDrawFrame return is pause, canvas = " + mCanvas);
            mCanvas.deleteRecycledResources();
        } else {
            onDrawFrameLocked(gl);
        }
        mRenderLock.unlock();
    }

    private void onDrawFrameLocked(GL10 gl) {
        // release the unused textures and deleted textures
        mCanvas.deleteRecycledResources();

        // reset texture upload limit
        UploadedTexture.resetUploadLimit();

        // Cleared before drawing so that a requestRender made during this frame schedules the next
        // one.
        mRenderRequested = false;

        // Relayout happens when an orientation source reports a display rotation different from
        // the one used last time, or when a layout was requested.
        if (mOrientationSource != null && (mDisplayRotation != mOrientationSource.getDisplayRotation())
                || ((mFlags & FLAG_NEED_LAYOUT) != 0)) {
            layoutContentPane();
        }

        mCanvas.save(-1);

        // The canvas and the preview renderer both get the negated display rotation; for example,
        // a display rotation of 90 rotates drawing by -90 degrees about the view center.
        rotateCanvas(-mDisplayRotation);
        mCameraPreviewRender.setDisplayRotation(-mDisplayRotation);

        // In the clear-buffer branch, the surface texture image is still updated so camera frames
        // keep being consumed while the buffer is cleared.
        if (mContentView != null && !mClearBuffer) {
            mContentView.render(mCanvas);
        } else {
            LogUtil.i(TAG,"onDrawFrameLocked: clearBuffer when pause");
            mCameraPreviewRender.updateSurfaceTextureImage();
            mCanvas.clearBuffer();
        }
        mCanvas.restore();

        mAnimationLock.lock();
        try {
            // Every animation registered since the last frame starts at this frame's time and is
            // then dropped from the list.
            if (!mAnimations.isEmpty()) {
                long now = AnimationTime.get();
                for (int i = 0, n = mAnimations.size(); i < n; i++) {
                    CanvasAnimation anim = mAnimations.get(i);
                    anim.setStartTime(now);
                }
                mAnimations.clear();
            }
        } finally {
            mAnimationLock.unlock();
        }

        // If texture uploads hit their per-frame limit, another frame is requested to finish the
        // remaining uploads.
        if (UploadedTexture.uploadLimitReached()) {
            requestRender();
        }

        synchronized (mIdleListeners) {
            // Idle listeners are resumed after drawing, mirroring the deferral in IdleRunner when
            // a render was pending.
            if (!mIdleListeners.isEmpty()) mIdleRunner.enable();
        }
    }

    // ===========================================================
    // Rotation
    // ===========================================================

    private void rotateCanvas(int degrees) {
        // Rotates around the view center by translating to it, rotating about the z axis and
        // translating back; for a 1080x2400 view the pivot is (540, 1200).
        if (degrees == 0) return;
        int w = getWidth();
        int h = getHeight();
        int cx = w / 2;
        int cy = h / 2;
        mCanvas.translate(cx, cy);
        mCanvas.rotate(degrees, 0, 0, 1);
        mCanvas.translate(-cx, -cy);
    }

    //------ camera wrapper logic -----

    private CameraPreviewRender mCameraPreviewRender;

    public void animateCapture(int degrees) {
        mCameraPreviewRender.animateCapture(degrees);
    }

    public void onModeOpenFinish() {
        mCameraPreviewRender.onModeOpenFinish();
    }

    public boolean isFirstFrameArrived() {
        return mCameraPreviewRender.isFirstFrameArrived();
    }

    public boolean isNeedAcquireSurfaceTexture() {
        return mNeedAcquireSurfaceTexture;
    }

    public void acquireSurfaceTexture() {
        mCameraPreviewRender.acquireSurfaceTexture();
    }

    public void stopSwitchCameraBlur() {
        mCameraPreviewRender.stopSwitchCameraBlur();
    }

    public boolean animateSwitchCameraBlur() {

        // Switching camera and changing mode both start the same fast-blur animation on the
        // renderer.
        return mCameraPreviewRender.animateFastBlur();
    }

    /**
     * Render thread.
     */
    public void runOnRenderThread(final Runnable runnable) {

        // After onDestroy the renderer reference is null, so this call and the other null-checked
        // delegators below do nothing.
        if (mCameraPreviewRender != null) {
            mCameraPreviewRender.runOnRenderThread(runnable);
        }
    }

    public SurfaceTexture getSurfaceTexture() {
        return mCameraPreviewRender.getSurfaceTexture();
    }

    public void setDrawFrameListener(DrawFrameListener drawFrameListener) {
        mCameraPreviewRender.setDrawFrameListener(drawFrameListener);
    }

    public void addOneShotPreviewFrameListener(OneShotPreviewFrameListener listener, float scale,
            boolean highQualityBaseFrame, int requestNumber, boolean needAssistBuffer,
            Handler handler) {
        mCameraPreviewRender.addOneShotPreviewFrameListener(
                listener, scale, highQualityBaseFrame, requestNumber, needAssistBuffer, handler);
    }

    public void requestPreviewFrameBitmap(boolean highQualityBaseFrame) {
        mCameraPreviewRender.requestPreviewFrameBitmap(highQualityBaseFrame);
    }

    public Bitmap getLastFrameBitmap() {
        return mCameraPreviewRender.getLastFrameBitmap();
    }

    public void notifyFrameAvailable() {
        mCameraPreviewRender.notifyFrameAvailable();
    }

    public void updateRenderSize() {
        mCameraPreviewRender.updateRenderSize();
    }

    public boolean animateChangeModeBlur() {

        return mCameraPreviewRender.animateFastBlur();
    }

    public void stopChangeModeBlur() {
        mCameraPreviewRender.stopChangeModeBlur();
    }

    public void setSize(int width, int height) {
        mCameraPreviewRender.setSize(width, height);
    }

    public void resetFirstFrameFlag() {
        mCameraPreviewRender.resetFirstFrameFlag();
    }

    public void setPendingFlingVY(float vY) {
        mCameraPreviewRender.setPendingFlingVY(vY);
    }

    public Size getPreviewTextureSize() {
        // Returns null once the renderer has been released by onDestroy.
        if (mCameraPreviewRender == null) {
            return null;
        }
        int width = mCameraPreviewRender.getTextureWidth();
        int height = mCameraPreviewRender.getTextureHeight();
        return new Size(width, height);
    }

    public void setFilterId(int filterId) {
        if (mCameraPreviewRender != null) {
            mCameraPreviewRender.setFilterIndex(filterId);
        }
    }

    public void setColorModeId(int id) {
        if (mCameraPreviewRender != null) {
            mCameraPreviewRender.setColorModeId(id);
        }
    }

    public void setFrontAndMirror(boolean front, boolean mirror) {
        if (mCameraPreviewRender != null) {
            mCameraPreviewRender.setFacingAndMirror(front, mirror);
        }
    }

    @Override
    public void lockRenderThread() {
        // Exposes mRenderLock so callers can keep frames from drawing while they change shared
        // state; each lock needs a matching unlockRenderThread.
        mRenderLock.lock();
    }

    @Override
    public void unlockRenderThread() {
        mRenderLock.unlock();
    }

    @Override
    public void onResume() {
        LogUtil.d(TAG, "onResume: ");
        // The flags and both components are resumed under the render lock so no frame sees them
        // half-updated. The base class is resumed only after the lock is released.
        lockRenderThread();
        mPaused = false;
        mClearBuffer = false;
        if (mCameraPreviewRender != null) {
            mCameraPreviewRender.onResume();
        }
        if (mCameraGLViewWrapper != null) {
            mCameraGLViewWrapper.onResume();
        }
        unlockRenderThread();
        super.onResume();
    }

    @Override
    public void onPause() {
        LogUtil.d(TAG, "onPause: ");
        // The wrapper and renderer pause and mPaused is set under the render lock before the base
        // class pauses, so later frames only free recycled resources.
        lockRenderThread();
        if (mCameraGLViewWrapper != null) {
            mCameraGLViewWrapper.onPause();
        }
        if (mCameraPreviewRender != null) {
            mCameraPreviewRender.onPause();
        }
        mPaused = true;
        unlockRenderThread();
        super.onPause();
    }

    @Override
    public synchronized void setOrientationSource(OrientationSource source) {
        mOrientationSource = source;
    }

    @Override
    public int getDisplayRotation() {
        return mDisplayRotation;
    }

    @Override
    public int getCompensation() {
        return mCompensation;
    }

    @Override
    public Matrix getCompensationMatrix() {
        return mCompensationMatrix;
    }

    @Override
    public boolean isGlContextWorking() {
        // Reflects only the paused flag, not whether a surface or context currently exists.
        return !mPaused;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtil.i(TAG, "surfaceChanged width = " + width + " height = " + height);
        super.surfaceChanged(holder, format, width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtil.i(TAG, "surfaceCreated holder = " + holder);
        super.surfaceCreated(holder);
        // The flag is set after the base class has handled creation and cleared before it handles
        // destruction.
        mSurfaceCreated = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtil.i(TAG, "surfaceDestroyed holder = " + holder);
        mSurfaceCreated = false;
        super.surfaceDestroyed(holder);
    }

    @Override
    protected void onDetachedFromWindow() {
        LogUtil.i(TAG, "onDetachedFromWindow: ");
        super.onDetachedFromWindow();
    }

    @Override
    public boolean sendMessage(int what, int arg1, int arg2, int arg3, Object objObj) {
        // Forwards to the content view; its boolean result is returned unchanged.
        return mContentView.message(what, arg1, arg2, arg3, objObj);
    }

    public void onDestroy() {
        // Releases the renderer and drops the reference, which turns the null-checked delegators
        // into no-ops.
        if (mCameraPreviewRender != null) {
            mCameraPreviewRender.onDestroy();
            mCameraPreviewRender = null;

        }

        if (mCameraGLViewWrapper != null) {
            mCameraGLViewWrapper.onDestroy();
        }

    }

    public void addLayer(GLRenderLayer layer) {
        // The layer gets the preview renderer and is added under the render lock, so the wrapper's
        // layers do not change in the middle of a frame.
        mRenderLock.lock();
        try {
            layer.setCameraPreviewRender(mCameraPreviewRender);
            mCameraGLViewWrapper.addLayer(layer);
        } finally {
            mRenderLock.unlock();
        }

    }

    public void removeLayer(GLRenderLayer layer) {
        mRenderLock.lock();
        try {
            mCameraGLViewWrapper.removeLayer(layer);
        } finally {
            mRenderLock.unlock();
        }
    }

    public boolean isSurfaceCreated() {
        return mSurfaceCreated;
    }

    private static final int EGL_GL_COLORSPACE_KHR = 0x309D;
    private static final int EGL_GL_COLORSPACE_DISPLAY_P3_PASSTHROUGH_EXT = 0x3490;

    /**
     * Does nothing if the requested color space already matches or no window surface exists yet.
     * Otherwise it updates the flag and queues a stop of the EGL surface on the GL thread, and the
     * next surface created by the factory uses the new setting.
     */
    public void changeDisplayColorSpace(boolean isDisplayP3Enabled) {
        if (isDisplayP3Enabled == mSurfaceNeedSupportP3) {
            return;
        }

        // Nothing to recreate before the window surface exists.
        if (null == mEGLSurface) {
            return;
        }

        mSurfaceNeedSupportP3 = isDisplayP3Enabled;
        queueEvent(() -> {
            LogUtil.d(TAG, "change to P3? " + mSurfaceNeedSupportP3);
            stopEglSurfaceLocked();
        });
    }

}

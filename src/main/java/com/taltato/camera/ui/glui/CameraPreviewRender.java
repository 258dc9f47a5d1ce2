/*
 * Renders camera preview frames onto a GLCanvas from a SurfaceTexture that feeds an external OES
 * texture, with an optional MorphoFilterRender pass and an aspect-ratio crop. Other threads add
 * RenderEvents under mLock (create the surface texture, read a blurred frame, start or stop
 * animations) and then force a render. draw(), called with the canvas, polls at most one event per
 * call and runs it. It then lets GLPreviewAnimator draw, or draws the preview directly and serves
 * one-shot frame listeners. Frame-available callbacks arrive on a dedicated HandlerThread; they
 * request renders and post the first-frame notice to the main thread. acquireSurfaceTexture must
 * run before any frame is drawn; onPause frees GL objects and onDestroy stops the callback thread.
 */
package com.taltato.camera.ui.glui;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.taltato.camera.filter.MorphoFilterRender;
import com.taltato.camera.mode.WaterMarkManager;
import com.taltato.camera.pipeline.thumbnail.ThumbnailUpdateManager;
import com.taltato.common.glcontext.glrender.BasicTexture;
import com.taltato.common.glcontext.glrender.DrawFrameListener;
import com.taltato.common.glcontext.glrender.ExtTexture;
import com.taltato.common.glcontext.glrender.GLCanvas;
import com.taltato.common.glcontext.glrender.GaussianBlurEffect;
import com.taltato.common.glcontext.glrender.OneShotPreviewFrameListener;
import com.taltato.common.glcontext.glrender.RawTexture;
import com.taltato.common.utils.CameraPerformanceTestFile;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CameraPreviewRender {
    private static final String TAG = "CameraPreviewRender";
    /**
     * Event ids stored as RenderEvent parameters, so hasEvent, acquireSurfaceTexture and the stop
     * methods can find, skip or remove pending events of one kind.
     */
    private static final int EVENT_ACQUIRE_SURFACE = 1;
    private static final int EVENT_READ_FRAME = 2;
    private static final int EVENT_CAPTURE_ANIMATION = 3;
    private static final int EVENT_SWITCH_CAMERA_ANIMATION = 4;
    private static final int EVENT_CHANGE_MODE_ANIMATION = 5;
    /**
     * Guards the event queue, the surface texture fields and mVisible. draw holds it for the whole
     * frame, so a thread adding an event waits until the current frame finishes. The
     * mHasSurfaceTexture flag is guarded separately by the instance monitor.
     */
    private final Object mLock = new Object();
    private RenderListener mListener;
    private ExtTexture mExtTexture;
    private BasicTexture mOutputTexture;
    private SurfaceTexture mSurfaceTexture;
    /**
     * Becomes true on the first draw call; until then frame callbacks do not request renders.
     */
    private boolean mVisible;
    private boolean mDrawEnable = true;
    private int mDisplayRotation = 0;
    /**
     * Volatile because isFirstFrameArrived reads it without the lock. It is set by the frame
     * callback and cleared by resetFirstFrameFlag.
     */
    private volatile boolean mFirstFrameArrivedFlag = false;
    /**
     * Pending GL-thread work. draw removes and runs only one event per call, so three queued
     * events need three draw calls, and each enqueuer forces a render to get one.
     */
    private ConcurrentLinkedQueue<RenderEvent> mEventQueue = new ConcurrentLinkedQueue<>();
    private GLPreviewAnimator mGLPreviewAnimator = new GLPreviewAnimator();
    private ByteBuffer mTmpByteBuffer = null;
    private Bitmap mLastFrameBitmap;
    /**
     * Closed by requestPreviewFrameBitmap when the caller will wait, and opened by the read-frame
     * event after mLastFrameBitmap is set.
     */
    private ConditionVariable mLastFrameReadyCondition = new ConditionVariable();
    private int mWidth;
    private int mHeight;
    /**
     * Size of the view area, while mWidth and mHeight hold the camera buffer size. setSize sets
     * both pairs to the same values.
     */
    private int mRenderWidth;
    private int mRenderHeight;
    /**
     * Size at which the texture, kept at its own aspect ratio, covers the render area; computed by
     * updateRenderSize.
     */
    private int mUnCroppedRenderWidth;
    private int mUnCroppedRenderHeight;
    /**
     * Texture-coordinate scale about the centre, applied by updateTransformMatrix; a value below 1
     * crops that axis, and 1 shows it whole.
     */
    private float mScaleX = 1.0f;
    private float mScaleY = 1.0f;
    private boolean mEnableAspectRatioClamping = false;
    private boolean mHasSurfaceTexture = false;
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Looper thread that receives SurfaceTexture frame callbacks, so they run on neither the main
     * nor the GL thread.
     */
    private HandlerThread mSurfaceCallBackThread = new HandlerThread("surface callback");
    private Handler mSurfaceCallBackHandler;
    /**
     * Fling velocity read once by the next switch-camera event to pick the animation direction,
     * then reset to 0 there.
     */
    private float mPendingFlingVY = 0;
    /**
     * Pending one-shot frame requests. They are added through runOnRenderThread and removed one by
     * one in notifyCallbacks after a direct draw.
     */
    private final ArrayList<OnShotPreviewFrameParams> mOneShotFrameListeners = new ArrayList<>();
    /**
     * Reused by directDraw each frame, so no matrix is allocated per frame.
     */
    private float[] mTransform = new float[16];
    private RawTexture mInputTex;
    private RawTexture mOutputTex;
    /**
     * Filter input target in directDraw: the external texture is drawn here with flips, then the
     * filter renders from it into mOutputTex.
     */
    private RawTexture mTexture2D;
    private MorphoFilterRender mFilterRender;
    /**
     * Scratch matrix used only by readLastTexture.
     */
    private final float[] mTextureTransformMatrix = new float[16];
    /**
     * 0 means no filter; a positive value selects the MorphoFilterRender filter in directDraw and
     * readLastTexture. setColorModeId may overwrite it.
     */
    private int filterIndex = 0;
    /**
     * Degrees as given to onOrientationChange. directDraw compares it with 0, 90, 180 and 270 to
     * pick the filter flips.
     */
    private int mOrientation;
    private boolean mFront;
    private boolean mMirror;
    private OnRenderAreaChangeListener mOnRenderAreaChangeListener;
    /**
     * Called after each direct draw with the surface, the external texture and the drawn texture.
     * It is set under mLock and read inside draw.
     */
    private volatile DrawFrameListener mDrawFrameListener;
    /**
     * Registered with mSurfaceCallBackHandler, so it normally runs on the callback thread.
     * notifyFrameAvailable also calls it directly with null, which is allowed because the body
     * ignores its argument.
     */
    private final SurfaceTexture.OnFrameAvailableListener mFrameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            synchronized (mLock) {
                // Renders are requested only after the first draw has set mVisible.
                if (mVisible) {
                    mListener.requestRenderForce();
                }
                // Marks the animator's first-preview state only while the listener reports a
                // preview request. The stop methods clear that state again before advancing the
                // animator.
                if (!mGLPreviewAnimator.isFirstPreviewArrive() && mListener.isRequestPreview()) {
                    mGLPreviewAnimator.setFirstPreviewArrive(true);
                }
                // The main-thread notice is posted once per reset of the flag. onPause removes it
                // if it has not run yet.
                if (!mFirstFrameArrivedFlag) {
                    mFirstFrameArrivedFlag = true;
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onFirstFrameAvailable();
                        }
                    });
                    LogUtil.i(TAG, "onFirstFrameAvailable");
                }
            }
        }
    };

    /**
     * Starts open. drawAnim closes it when an animation ends, and the fast-blur event opens it.
     * updateRenderSize waits on it for at most 300 ms, so after an animation ends a resize waits
     * for the next fast blur or for the timeout.
     */
    private final ConditionVariable mConditionVariable = new ConditionVariable(true);

    /**
     * Only stores the values; directDraw reads them on the next frame to choose the filter flips.
     */
    public void setFacingAndMirror(boolean front, boolean mirror) {
        LogUtil.i(TAG, "setFacingAndMirror: front=" + front + ",mirror=" + mirror);
        mFront = front;
        mMirror = mirror;
    }

    public void setPendingFlingVY(float vy) {
        this.mPendingFlingVY = vy;
    }

    public interface OnRenderAreaChangeListener {
        void onRenderAreaChange();
    }

    public interface RenderListener {
        void requestRender();

        void requestRenderForce();

        void onSurfaceTextureCreated(SurfaceTexture surfaceTexture);

        void onFirstFrameAvailable();

        void onAnimationBlurReady();

        void postToGLThread(Runnable r);

        void onAnimationStart(int type);

        void onAnimationEnd(int type);

        boolean isRequestPreview();
    }

    public void setOnRenderAreaChangeListener(OnRenderAreaChangeListener onRenderAreaChangeListener) {
        mOnRenderAreaChangeListener = onRenderAreaChangeListener;
    }

    /**
     * The callback thread is started here once per instance; the handler is still null at this
     * point, so the branch always runs. onDestroy must be called to stop the thread.
     */
    public CameraPreviewRender(RenderListener listener) {
        mListener = listener;
        if (mSurfaceCallBackHandler == null) {
            mSurfaceCallBackThread.start();
            mSurfaceCallBackHandler = new Handler(mSurfaceCallBackThread.getLooper());
        }
    }

    /**
     * run runnable on opengl rendering thread
     */
    public void runOnRenderThread(Runnable runnable) {
        // Posting goes through the listener's GL-thread hook and is silently skipped if the
        // listener is null.
        if (mListener != null) {
            mListener.postToGLThread(runnable);
        }
    }

    public int getUnCroppedRenderWidth() {
        return mUnCroppedRenderWidth;
    }

    public int getUnCroppedRenderHeight() {
        return mUnCroppedRenderHeight;
    }

    /**
     * With clamping on, callers get the view size; otherwise they get the camera texture size.
     */
    public int getWidth() {
        return mEnableAspectRatioClamping ? mRenderWidth : getTextureWidth();
    }

    public int getHeight() {
        return mEnableAspectRatioClamping ? mRenderHeight : getTextureHeight();
    }

    public int getTextureWidth() {
        return mWidth;
    }

    public int getTextureHeight() {
        return mHeight;
    }

    /**
     * Sets the texture size and the render size to the same values and turns clamping off, so
     * enableAspectRatioClamping must follow if cropping is wanted. The surface buffer is resized
     * at once when it exists.
     */
    public void setSize(int width, int height) {
        LogUtil.v(TAG, "set size = " + width + " x " + height);
        mWidth = width;
        mHeight = height;
        resizeSurfaceTexture();
        mEnableAspectRatioClamping = false;
        // updateRenderSize runs only when the render size really changed.
        if (mRenderWidth != width || mRenderHeight != height) {
            mRenderWidth = width;
            mRenderHeight = height;
            updateRenderSize();
        }
    }

    public void enableAspectRatioClamping() {
        mEnableAspectRatioClamping = true;
        updateRenderSize();
    }

    /**
     * Computes the covering size and crop scales. Example: a 2000x1000 texture gives a ratio of
     * 2.0. For a portrait area of 1000x1800, width = max(1000, 900) = 1000 and height = max(1800,
     * 2000) = 2000, so scaleX = 1 and scaleY = 0.9. For a landscape area of 1800x1000, the result
     * is 2000x1000 with scaleX 0.9 and scaleY 1.
     */
    public void updateRenderSize() {
        if (mOnRenderAreaChangeListener != null) {
            LogUtil.i(TAG, "onRenderAreaChange E");
            // Waits up to 300 ms for the fast-blur event to open the condition before the
            // area-change listener runs; on timeout it proceeds anyway.
            mConditionVariable.block(300);
            mOnRenderAreaChangeListener.onRenderAreaChange();
            LogUtil.i(TAG, "onRenderAreaChange X");
        }
        // With clamping off the whole texture is shown, so the scales reset to 1 and the uncropped
        // size is the texture size.
        if (!mEnableAspectRatioClamping) {
            mScaleX = 1.0f;
            mScaleY = 1.0f;
            mUnCroppedRenderWidth = getTextureWidth();
            mUnCroppedRenderHeight = getTextureHeight();
            LogUtil.i(TAG, "aspect ratio clamping disabled");
            return;
        }

        float previewAspectRatio;
        // The ratio is always the long side over the short side, whatever the texture's
        // orientation; the render area's orientation decides which axis it applies to.
        if (getTextureWidth() > getTextureHeight()) {
            previewAspectRatio = getTextureWidth() * 1f / getTextureHeight();
        } else {
            previewAspectRatio = getTextureHeight() * 1f / getTextureWidth();
        }

        int width, height;
        float crop;
        float uncroppedWidth;
        float uncroppedHeight;
        // For a landscape area the long texture side maps to width; the else branch maps it to
        // height. The Math.max calls make the result cover the area in both dimensions.
        if (mRenderWidth > mRenderHeight) {
            width = Math.max(mRenderWidth, (int) (mRenderHeight * previewAspectRatio));
            height = Math.max(mRenderHeight, (int) (mRenderWidth / previewAspectRatio));
            uncroppedWidth = width;
            uncroppedHeight = height;

            crop = mRenderWidth / uncroppedWidth;
            mScaleX = crop;
            crop = mRenderHeight / uncroppedHeight;
            mScaleY = crop;
        } else {
            width = Math.max(mRenderWidth, (int) (mRenderHeight / previewAspectRatio));
            height = Math.max(mRenderHeight, (int) (mRenderWidth * previewAspectRatio));
            uncroppedWidth = width;
            uncroppedHeight = height;

            crop = mRenderWidth / uncroppedWidth;
            mScaleX = crop;
            crop = mRenderHeight / uncroppedHeight;
            mScaleY = crop;
        }

        // Rounded for the integer getters; the scales keep the unrounded float ratios.
        mUnCroppedRenderWidth = Math.round(uncroppedWidth);
        mUnCroppedRenderHeight = Math.round(uncroppedHeight);
        LogUtil.i(TAG, "aspect ratio clamping enabled, surfaceTexture scale: " + mScaleX + ", " + mScaleY + " this=" + hashCode());
    }

    /**
     * Runs on the GL thread from the acquire event inside draw, so mLock is held, which makes the
     * notifyAll legal. The SurfaceTexture is built on the external texture's GL id with the
     * current size, and its frame callbacks go to the callback thread. The flag is set under the
     * instance monitor because drawPreview and directDraw test it there.
     */
    private void createSurfaceTexture(GLCanvas canvas) {
        LogUtil.i(TAG, "createSurfaceTexture: ");
        mExtTexture = new ExtTexture(canvas, GL_TEXTURE_EXTERNAL_OES);
        mExtTexture.setSize(mWidth, mHeight);
        mSurfaceTexture = new SurfaceTexture(mExtTexture.getId());
        mSurfaceTexture.setDefaultBufferSize(mWidth, mHeight);
        mSurfaceTexture.setOnFrameAvailableListener(mFrameAvailableListener, mSurfaceCallBackHandler);
        synchronized (this) {
            mHasSurfaceTexture = true;
        }
        mLock.notifyAll();
        if (mListener != null) {
            mListener.onSurfaceTextureCreated(mSurfaceTexture);
        }
    }

    /**
     * Idempotent: it returns early if the texture already exists or an acquire event is already
     * queued. Otherwise it queues one and forces a render, so the next draw creates the texture.
     */
    public void acquireSurfaceTexture() {
        synchronized (mLock) {
            if (mSurfaceTexture != null) {
                LogUtil.i(TAG, "acquireSurfaceTexture, surface texture = " + mSurfaceTexture);
                return;
            }
            if (mEventQueue.size() > 0) {
                for (RenderEvent event : mEventQueue) {
                    if (event.getParameter() == EVENT_ACQUIRE_SURFACE) {
                        LogUtil.i(TAG, "acquireSurfaceTexture, acquire event has added.");
                        return;
                    }
                }
            }
            mEventQueue.add(new RenderEvent(EVENT_ACQUIRE_SURFACE) {
                @Override
                public void render(GLCanvas canvas, int x, int y, int width, int height) {
                    createSurfaceTexture(canvas);
                }
            });
        }

        LogUtil.i(TAG, "acquireSurfaceTexture, event queue's size = " + mEventQueue.size());

        // Called outside mLock, so the render request does not wait on a frame in progress.
        mListener.requestRenderForce();
    }

    public SurfaceTexture getSurfaceTexture() {
        synchronized (mLock) {
            return mSurfaceTexture;
        }
    }

    /**
     * Called from setSize. Before the texture exists it does nothing, and createSurfaceTexture
     * later uses the stored size.
     */
    private void resizeSurfaceTexture() {
        synchronized (mLock) {
            if (mExtTexture == null) {
                return;
            }
            mExtTexture.setSize(mWidth, mHeight);
            mSurfaceTexture.setDefaultBufferSize(mWidth, mHeight);
        }
    }

    /**
     * Clears every pending event, including a queued acquire, then frees the GL objects only if
     * the flag is set. The frame listener is detached before release so no callback sees a
     * released texture. Filter textures are freed with it.
     */
    private void releaseSurfaceTexture() {
        synchronized (mLock) {
            mEventQueue.clear();
            mLock.notifyAll();

            if (mSurfaceTexture != null) {
                LogUtil.i(TAG, "releaseSurfaceTexture = " + mSurfaceTexture);
                if (!mHasSurfaceTexture) {
                    return;
                }

                synchronized (CameraPreviewRender.this) {
                    mHasSurfaceTexture = false;
                }

                mExtTexture.recycle();
                mExtTexture = null;
                mSurfaceTexture.setOnFrameAvailableListener(null);
                mSurfaceTexture.release();
                mSurfaceTexture = null;
                releaseTextures();
            }
        }
    }

    public Bitmap getLastFrameBitmap() {
        return mLastFrameBitmap;
    }

    /**
     * Does nothing until the surface exists and a first frame has arrived. When the caller waits,
     * the condition is closed before the event is queued, so the event's open cannot be lost. The
     * block is outside mLock because draw needs that lock to run the event; the wait ends after
     * 100 ms even if no bitmap came, leaving the previous mLastFrameBitmap in place.
     */
    public void requestPreviewFrameBitmap(boolean isWaitForBitmap) {
        synchronized (mLock) {
            if (mExtTexture == null || !mFirstFrameArrivedFlag) {
                LogUtil.w(TAG, "request preview frame bitmap, ext texture = " + mExtTexture);
                return;
            }
            if (isWaitForBitmap) {
                mLastFrameReadyCondition.close();
            }
            mEventQueue.add(new RenderEvent(EVENT_READ_FRAME) {
                @Override
                public void render(GLCanvas canvas, int x, int y, int width, int height) {
                    // Reads at one eighth of the draw area with a blur step of 8; for example, a
                    // 1080x1920 area gives a 135x240 bitmap.
                    mLastFrameBitmap = readLastTexture(canvas, width / 8, height / 8, 8);
                    mLastFrameReadyCondition.open();
                }
            });
        }

        mListener.requestRenderForce();

        if (isWaitForBitmap) {
            mLastFrameReadyCondition.block(100);
        }
    }

    /**
     * Only type 0 is handled; its event adds animator type 1, which drawAnim starts on the next
     * frame.
     */
    public void animateCapture(int type) {
        if (type != 0) {
            return;
        }
        synchronized (mLock) {
            if (mExtTexture == null) {
                return;
            }
            mEventQueue.add(new RenderEvent(EVENT_CAPTURE_ANIMATION) {
                @Override
                public void render(GLCanvas canvas, int x, int y, int width, int height) {
                    mGLPreviewAnimator.addAnimator(1);
                }
            });
        }

        mListener.requestRenderForce();
    }

    /**
     * Refused, returning false, while an animation runs, when no external texture exists, or when
     * a mode-change or camera-switch event is already queued. On success drawing is enabled and
     * the queued event starts animator type 3.
     */
    public boolean animateChangeModeBlur() {
        synchronized (mLock) {
            if (mGLPreviewAnimator.isRunning()) {
                LogUtil.w(TAG, "animateSwitchModeBlur, animator is running, type = "
                        + mGLPreviewAnimator.getAnimatorType());
                return false;
            }

            if (mExtTexture == null
                    || hasEvent(EVENT_CHANGE_MODE_ANIMATION, EVENT_SWITCH_CAMERA_ANIMATION)) {
                LogUtil.w(TAG, "animateSwitchModeBlur, ext texture = " + mExtTexture
                        + ", event queue's size = " + mEventQueue.size());
                return false;
            }

            mEventQueue.add(new RenderEvent(EVENT_CHANGE_MODE_ANIMATION) {
                @Override
                public void render(GLCanvas canvas, int x, int y, int width, int height) {
                    mGLPreviewAnimator.addAnimator(3);
                    // The blur source is a square one eighth of the texture width, for example
                    // 180x180 for a 1440-wide texture, filled by drawing the live preview.
                    int drawSize = mExtTexture.getWidth() / 8;
                    mGLPreviewAnimator.prepareAnimator(canvas, x, y, drawSize, drawSize,
                            new GLPreviewAnimator.Renderer() {
                                @Override
                                public void render(GLCanvas canvas, int x, int y, int width,
                                                   int height, int angle) {
                                    drawPreview(canvas, mExtTexture, x, y, width, height, false, 0);
                                }
                            }, y, height);

                    mListener.onAnimationBlurReady();
                }
            });
        }

        LogUtil.i(TAG, "animate change mode blur, event queue's size = " + mEventQueue.size());

        mListener.requestRenderForce();

        setDrawEnable(true);
        return true;
    }

    /**
     * Same checks and animator type as animateChangeModeBlur. The difference is that the source is
     * prepared at the full draw size, and mConditionVariable is opened afterwards, which releases
     * a waiting updateRenderSize.
     */
    public boolean animateFastBlur() {
        synchronized (mLock) {
            if (mGLPreviewAnimator.isRunning()) {
                LogUtil.w(TAG, "animateSwitchModeBlur, animator is running, type = "
                        + mGLPreviewAnimator.getAnimatorType());
                return false;
            }

            if (mExtTexture == null
                    || hasEvent(EVENT_CHANGE_MODE_ANIMATION, EVENT_SWITCH_CAMERA_ANIMATION)) {
                LogUtil.w(TAG, "animateSwitchModeBlur, ext texture = " + mExtTexture
                        + ", event queue's size = " + mEventQueue.size());
                return false;
            }

            mEventQueue.add(new RenderEvent(EVENT_CHANGE_MODE_ANIMATION) {
                @Override
                public void render(GLCanvas canvas, int x, int y, int width, int height) {
                    mGLPreviewAnimator.addAnimator(3);
                    mGLPreviewAnimator.prepareAnimator(canvas, x, y, width, height,
                            new GLPreviewAnimator.Renderer() {
                                @Override
                                public void render(GLCanvas canvas, int x, int y, int width,
                                                   int height, int angle) {
                                    drawPreview(canvas, mExtTexture, x, y, width, height, false, 0);
                                }
                            }, y, height);

                    mListener.onAnimationBlurReady();
                    mConditionVariable.open();
                }
            });
        }

        LogUtil.i(TAG, "animate change mode blur, event queue's size = " + mEventQueue.size());

        mListener.requestRenderForce();

        setDrawEnable(true);
        return true;
    }

    /**
     * True if any queued event has any of the given ids. Callers hold mLock; iteration over the
     * concurrent queue does not throw if it changes.
     */
    private boolean hasEvent(int... parameters) {
        for (RenderEvent event : mEventQueue) {
            for (int parameter : parameters) {
                if (event.getParameter() == parameter) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * First drops any queued mode-change event, so a blur that has not started yet is cancelled. A
     * stop event is queued only when the animator is of mode-change type 3 and not already fading
     * out.
     */
    public void stopChangeModeBlur() {
        LogUtil.i(TAG, "stopChangeModeBlur: ");
        synchronized (mLock) {
            mEventQueue.removeIf(renderEvent -> renderEvent.getParameter() == EVENT_CHANGE_MODE_ANIMATION);
            if (!isChangingMode() || isFadingOut()) {
                LogUtil.d(TAG, "stop change mode blur, animator type = "
                        + mGLPreviewAnimator.getAnimatorType());
                return;
            }
            mEventQueue.add(new RenderEvent(EVENT_CHANGE_MODE_ANIMATION) {
                @Override
                public void render(GLCanvas canvas, int x, int y, int width, int height) {
                    // Clears the first-preview state before advancing the animator state, which
                    // mirrors what the frame callback sets.
                    mGLPreviewAnimator.setFirstPreviewArrive(false);
                    mGLPreviewAnimator.animationStateAdvance(canvas, x, y, width, height);
                }
            });
        }
        mListener.requestRenderForce();
    }

    /**
     * Like animateChangeModeBlur, but it uses animator type 2 and its own log tag. It also chooses
     * a direction from the pending fling: a negative velocity gives 0, anything else gives 1.
     */
    public boolean animateSwitchCameraBlur() {
        synchronized (mLock) {
            if (mGLPreviewAnimator.isRunning()) {
                LogUtil.w(TAG, "animateSwitchCameraBlur, animator is running, type = "
                        + mGLPreviewAnimator.getAnimatorType());
                return false;
            }

            if (mExtTexture == null
                    || hasEvent(EVENT_CHANGE_MODE_ANIMATION, EVENT_SWITCH_CAMERA_ANIMATION)) {
                LogUtil.w(TAG, "animateSwitchCameraBlur, ext texture = " + mExtTexture
                        + ", event queue's size = " + mEventQueue.size());
                return false;
            }

            mEventQueue.add(new RenderEvent(EVENT_SWITCH_CAMERA_ANIMATION) {
                @Override
                public void render(GLCanvas canvas, int x, int y, int width, int height) {
                    mGLPreviewAnimator.addAnimator(2);
                    int drawSize = mExtTexture.getWidth() / 8;
                    int flingDirection = mPendingFlingVY < 0 ? 0 : 1;
                    mGLPreviewAnimator.prepareAnimator(canvas, x, y, drawSize, drawSize,
                            new GLPreviewAnimator.Renderer() {
                                @Override
                                public void render(GLCanvas canvas, int x, int y, int width,
                                                   int height, int angle) {
                                    drawPreview(canvas, mExtTexture, x, y, width, height, false, 0);
                                }
                            }, 180, 0, flingDirection, x, y, width, height);
                    // The velocity is used once, so a later switch without a fling starts with 0,
                    // which gives direction 1.
                    mPendingFlingVY = 0;
                    mListener.onAnimationBlurReady();
                }
            });
        }
        LogUtil.d(TAG, "animate switch camera blur, event queue's size = " + mEventQueue.size());

        mListener.requestRenderForce();

        setDrawEnable(true);
        return true;
    }

    /**
     * Mirror of stopChangeModeBlur for camera-switch type 2; unlike it, this also re-enables
     * drawing and forces a render.
     */
    public void stopSwitchCameraBlur() {
        synchronized (mLock) {
            mEventQueue.removeIf(renderEvent -> renderEvent.getParameter() == EVENT_SWITCH_CAMERA_ANIMATION);
            if (!isSwitchingCamera() || isFadingOut()) {
                LogUtil.d(TAG, "stop switch camera blur, animator type = "
                        + mGLPreviewAnimator.getAnimatorType());
                return;
            }
            mEventQueue.add(new RenderEvent(EVENT_SWITCH_CAMERA_ANIMATION) {
                @Override
                public void render(GLCanvas canvas, int x, int y, int width, int height) {
                    mGLPreviewAnimator.setFirstPreviewArrive(false);
                    mGLPreviewAnimator.animationStateAdvance(canvas, x, y, width, height);
                }
            });
        }
        mListener.requestRenderForce();

        setDrawEnable(true);
    }

    /**
     * Builds a blurred snapshot. The external texture is drawn, cropped by the aspect scales, into
     * a small texture, and the current filter is applied if one is set. A vertical Gaussian pass
     * writes into outTexture, and a horizontal pass writes back into inTexture. The pixels are
     * read while inTexture is still the render target. Returns null without a surface texture;
     * both textures are created and recycled on each call.
     */
    private Bitmap readLastTexture(GLCanvas canvas, int width, int height, int drawSize) {
        SurfaceTexture surfaceTexture = getSurfaceTexture();
        ExtTexture extTexture = mExtTexture;
        if (surfaceTexture == null) {
            LogUtil.w(TAG, "read last texture, surface texture is null");
            return null;
        }

        final RawTexture outTexture = new RawTexture(width, height, true);
        outTexture.setIsFlippedVertically(true);
        final RawTexture inTexture = new RawTexture(width, height, true);
        inTexture.setIsFlippedVertically(true);
        final GaussianBlurEffect effect = new GaussianBlurEffect();

        // First step, copy input texture to in texture.
        canvas.beginRenderTarget(inTexture);
        // Translating by the height and scaling y by -1 flips the image vertically inside the
        // target.
        canvas.translate(0, height);
        canvas.scale(1, -1, 1);

        // Starts from the surface's own transform and adds the aspect crop, so the snapshot
        // matches what directDraw shows.
        surfaceTexture.getTransformMatrix(mTextureTransformMatrix);
        updateTransformMatrix(mTextureTransformMatrix);

        canvas.drawTexture(extTexture, mTextureTransformMatrix, 0, 0, width, height);
        canvas.endRenderTarget();
        int morphoFilterIndex = filterIndex;
        if (morphoFilterIndex>0) {
            canvas.beginRenderTarget(inTexture);
            // A separate filter instance is created and released here, leaving mFilterRender
            // untouched.
            MorphoFilterRender filterRender=new MorphoFilterRender();
            filterRender.init();
            filterRender.initTexture(inTexture.getId(), inTexture.getWidth(), inTexture.getHeight());
            filterRender.onDraw(morphoFilterIndex,-1);
            filterRender.unInit();
            canvas.endRenderTarget();
        }

        CameraPerformanceTestFile.BeginTrace("Do Ver blur");
        canvas.beginRenderTarget(outTexture);
        effect.setBlurStep(drawSize);
        effect.setVertical(true);
        inTexture.setEffect(effect);
        inTexture.draw(canvas, 0, 0);
        inTexture.setEffect(null);
        canvas.endRenderTarget();
        CameraPerformanceTestFile.endTrace("Do Ver blur");

        CameraPerformanceTestFile.BeginTrace("Do h blur");
        canvas.beginRenderTarget(inTexture);
        effect.setBlurStep(drawSize);
        effect.setVertical(false);
        outTexture.setEffect(effect);
        outTexture.draw(canvas, 0, 0);
        outTexture.setEffect(null);
        CameraPerformanceTestFile.endTrace("Do h blur");

        // 4 bytes per RGBA pixel, so a 135x240 snapshot needs 129600 bytes, in native byte order.
        final ByteBuffer dataBuffer = ByteBuffer.allocateDirect(width * height * 4)
                .order(ByteOrder.nativeOrder());
        dataBuffer.position(0);
        // Reads the horizontal-pass result from inTexture, which is still bound; endRenderTarget
        // comes after the read.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, dataBuffer);

        final Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.copyPixelsFromBuffer(dataBuffer);

        canvas.endRenderTarget();
        outTexture.recycle();
        inTexture.recycle();

        LogUtil.d(TAG, "read last texture, frame = " + frame);

        return frame;
    }

    /**
     * Scales texture coordinates about the centre: v becomes 0.5 + scale * (v - 0.5). With scaleY
     * 0.9, v runs from 0.05 to 0.95, trimming 5% at the top and at the bottom.
     */
    private void updateTransformMatrix(float[] transform) {
        Matrix.translateM(transform, 0, 0.5f, 0.5f, 0);
        Matrix.scaleM(transform, 0, mScaleX, mScaleY, 1f);
        Matrix.translateM(transform, 0, -0.5f, -0.5f, 0);
    }

    /**
     * Used by the animator renderers and by notifyCallbacks. Each call latches a new camera image,
     * rotates by the given degrees about the centre, mirrors x when asked and always flips y.
     * Nothing is drawn if the surface texture is gone, and an updateTexImage failure is logged
     * while drawing continues.
     */
    private void drawPreview(GLCanvas canvas, BasicTexture t, int x, int y, int width, int height, boolean isMirror, int rotation) {
        synchronized (this) {
            if (!mHasSurfaceTexture) {
                return;
            }
            try {
                mSurfaceTexture.updateTexImage();
            } catch (RuntimeException e) {
                e.printStackTrace();
                LogUtil.e(TAG, "updateTexImage failed ");
            }
            canvas.save(GLCanvas.SAVE_FLAG_MATRIX);
            float[] transform = new float[16];
            mSurfaceTexture.getTransformMatrix(transform);
            Matrix.translateM(transform, 0, 0.5f, 0.5f, 0);
            Matrix.rotateM(transform, 0, rotation, 0F, 0F, 1F);
            Matrix.scaleM(transform, 0, isMirror ? -1 : 1, -1f, 1f);
            Matrix.translateM(transform, 0, -0.5f, -0.5f, 0);
            canvas.drawTexture(t, transform, x, y, width, height);
            canvas.restore();
        }
    }

    /**
     * GL-thread entry point. It runs at most one queued event, marks the view visible, then gives
     * the frame to the animator if one is active. Otherwise, if drawing is enabled and the texture
     * size is positive, it draws directly, passes the result to the draw-frame listener and the
     * one-shot listeners, and keeps it as the output texture.
     */
    public void draw(GLCanvas canvas, int x, int y, int width, int height) {
        synchronized (mLock) {
            if (!mEventQueue.isEmpty()) {
                RenderEvent event = mEventQueue.poll();
                LogUtil.d(TAG, "draw, event queue's size = " + mEventQueue.size() + ", event = " + event);
                if (event != null) {
                    event.render(canvas, x, y, width, height);
                }
            }
            if (!mVisible) {
                mVisible = true;
            }
            // The event just run may have been the acquire that created the texture, so this check
            // comes after it.
            if (!mHasSurfaceTexture) {
                return;
            }

            if (drawAnim(canvas, x, y, width, height)) {
                // drawing is handled by the animator.
                return;
            }

            if (!mDrawEnable){
                return;
            }

            if (!mHasSurfaceTexture) {
                return;
            }
            // A zero size means setSize has not been called yet, so nothing is drawn and
            // mOutputTexture keeps its old value.
            if (mWidth > 0 && mHeight > 0) {
                BasicTexture inputTex = directDraw(canvas, x, y, width, height);
                if (mDrawFrameListener != null) {
                    mDrawFrameListener.afterDrawFrame(canvas,mSurfaceTexture,mExtTexture,inputTex,x,y,width,height);
                }
                notifyCallbacks(canvas,inputTex);
                mOutputTexture = inputTex;
            }
        }
    }

    /**
     * Starts the animator the first time it exists and reports the start, then advances one frame.
     * A return of 1 ends the animation: the end is reported and mConditionVariable is closed.
     * While animating, a new camera image is latched and another render is forced, except when
     * advance returns 4.
     */
    private boolean drawAnim(GLCanvas canvas, int x, int y, int width, int height) {
        boolean animating = false;
        // advance() returns 1 when no animation frame is left to draw
        int val = 1;
        if (mGLPreviewAnimator.hasAnimator()) {
            int type = mGLPreviewAnimator.getAnimatorType();
            if (!mGLPreviewAnimator.isRunning()) {
                mListener.onAnimationStart(type);
                mGLPreviewAnimator.start();
            }
            val = mGLPreviewAnimator.advance(canvas, x, y, width, height, this);
            animating = val != 1;
            if (!animating){
                mListener.onAnimationEnd(type);
                mConditionVariable.close();
            }
        }
        if (animating) {
            updateSurfaceTextureImage();
            if (val != 4) {
                mListener.requestRenderForce();
            }
        }
        return animating;
    }

    boolean isAnimStarted() {
        return mGLPreviewAnimator == null ? false : mGLPreviewAnimator.isRunning();
    }

    /**
     * Holds the instance monitor so a release cannot clear the surface mid-draw. Returns null when
     * drawing is off, no surface exists or a size is not positive, and logs an error only in the
     * size case. The returned texture is the one drawn: the external texture, or the filter output
     * when a filter is set.
     */
    BasicTexture directDraw(GLCanvas canvas, int x, int y, int width, int height) {
        synchronized (this) {
            if (!mDrawEnable) {
                return null;
            }
            if (!mHasSurfaceTexture) {
                return null;
            }

            int renderWidth = mWidth;
            int renderHeight = mHeight;
            boolean front = mFront;
            boolean isMirror = mMirror;
            if (renderWidth > 0 && renderHeight > 0 && width > 0 && height > 0) {
                updateSurfaceTextureImage();
                mSurfaceTexture.getTransformMatrix(mTransform);
                int morphoFilterId = filterIndex;
                BasicTexture input = mExtTexture;
                // Filter path: the filter and its targets are created lazily and resized when the
                // texture size changes. The external texture is drawn with flips into mTexture2D,
                // then the filter renders it into mOutputTex, which replaces the input.
                if (morphoFilterId > 0) {
                    if (mFilterRender == null) {
                        mFilterRender = new MorphoFilterRender();
                        mFilterRender.init();
                    }
                    int orientation = mOrientation;
                    initTexture2D(canvas, renderWidth, renderHeight);
                    initFrameBuffer(canvas, input);

                    canvas.beginRenderTarget(mTexture2D);
                    BasicTexture filterInputTex;
                    MorphoFilterRender filterRender = mFilterRender;
                    // Flips depend on facing, mirroring and orientation; for example, the back
                    // camera at 90 flips both axes. Orientations not listed in a branch draw
                    // without flips.
                    if (front) {
                        if (isMirror) {
                            if (orientation == 0) {
                                flipAndDrawFilter(canvas, filterRender, true, true, renderWidth, renderHeight, mExtTexture);
                            } else if (orientation == 90) {
                                flipAndDrawFilter(canvas, filterRender, false, true, renderWidth, renderHeight, mExtTexture);
                            } else if (orientation == 270) {
                                flipAndDrawFilter(canvas, filterRender, true, false, renderWidth, renderHeight, mExtTexture);
                            } else {
                                flipAndDrawFilter(canvas, filterRender, false, false, renderWidth, renderHeight, mExtTexture);
                            }
                        } else {
                            if (orientation == 0) {
                                flipAndDrawFilter(canvas, filterRender, true, false, renderWidth, renderHeight, mExtTexture);
                            } else if (orientation == 90) {
                                flipAndDrawFilter(canvas, filterRender, true, true, renderWidth, renderHeight, mExtTexture);
                            } else if (orientation == 180) {
                                flipAndDrawFilter(canvas, filterRender, false, true, renderWidth, renderHeight, mExtTexture);
                            } else {
                                flipAndDrawFilter(canvas, filterRender, false, false, renderWidth, renderHeight, mExtTexture);
                            }
                        }
                    } else {
                        if (orientation == 0) {
                            flipAndDrawFilter(canvas, filterRender, false, true, renderWidth, renderHeight, mExtTexture);
                        } else if (orientation == 90) {
                            flipAndDrawFilter(canvas, filterRender, true, true, renderWidth, renderHeight, mExtTexture);
                        } else if (orientation == 180) {
                            flipAndDrawFilter(canvas, filterRender, true, false, renderWidth, renderHeight, mExtTexture);
                        } else {
                            flipAndDrawFilter(canvas, filterRender, false, false, renderWidth, renderHeight, mExtTexture);
                        }
                    }
                    canvas.endRenderTarget();

                    filterInputTex = mTexture2D;
                    // The id is passed again every frame because initTexture2D may have replaced
                    // the texture.
                    filterRender.initTexture(filterInputTex.getId(), filterInputTex.getWidth(), filterInputTex.getHeight());

                    canvas.beginRenderTarget(mOutputTex);
                    filterRender.onDraw(morphoFilterId, orientation);
                    canvas.endRenderTarget();

                    input = mOutputTex;
                } else {
                    canvas.resetGLViewPort();
                }


                // Rotates by the display rotation and flips y about the centre of the draw area,
                // then applies the aspect crop to the surface transform before drawing.
                canvas.save(GLCanvas.SAVE_FLAG_MATRIX);
                int centerX = x + width / 2;
                int centerY = y + height / 2;
                canvas.translate(centerX, centerY);
                if (mDisplayRotation != 0) {
                    canvas.rotate(mDisplayRotation, 0, 0, 1);
                }
                canvas.scale(1,-1,1);
                canvas.translate(-centerX, -centerY);
                updateTransformMatrix(mTransform);
                canvas.drawTexture(input, mTransform, x, y, width, height);

                canvas.restore();
                return input;
            }
        }

        LogUtil.e(TAG, "The width and height values are incorrect, return.");
        return null;
    }

    /**
     * Tells the filter which flips were applied, then mirrors the drawing about the centre of the
     * target. Example: flipH with width 1440 gives px 720, so x maps to 1440 - x and x = 0 lands
     * at 1440.
     */
    private static void flipAndDrawFilter(GLCanvas canvas, MorphoFilterRender filterRender,
                                   boolean flipH, boolean flipV,
                                   final int width, final int height,
                                   final ExtTexture tex) {
        filterRender.setFlip(flipH, flipV, 0);
        if (flipH || flipV) {
            canvas.save(GLCanvas.SAVE_FLAG_MATRIX);
            float px = flipH ? (width / 2.0f) : 0.0f;
            float py = flipV ? (height / 2.0f) : 0.0f;
            int sx = flipH ? -1 : 1;
            int sy = flipV ? -1 : 1;
            //1. matrix translate px, py;
            canvas.translate(px, py);
            //2. matrix scale sx, sy;
            canvas.scale(sx, sy, 1.0f);
            //3. matrix translate -px, -py
            canvas.translate(-px, -py);
            canvas.drawTexture(tex, 0, 0, width, height);
            canvas.restore();
        } else {
            canvas.drawTexture(tex, 0, 0, width, height);
        }
    }

    /**
     * Reallocates when the texture is missing, its GL name is no longer valid or its size differs
     * from the request; only a loaded old texture is recycled first.
     */
    private void initTexture2D(GLCanvas canvas, int width, int height) {
        if (mTexture2D == null || !GLES20.glIsTexture(mTexture2D.getId())
                || mTexture2D.getWidth() != width || mTexture2D.getHeight() != height) {
            if (mTexture2D != null && mTexture2D.isLoaded()) {
                mTexture2D.recycle();
            }
            mTexture2D = new RawTexture(width, height, true);
            mTexture2D.prepare(canvas);
        }
    }

    /**
     * Frees both filter targets; the next filtered frame recreates them through initTexture2D and
     * initFrameBuffer.
     */
    private void releaseTextures() {
        if (mTexture2D != null) {
            mTexture2D.recycle();
            mTexture2D = null;
        }

        if (mOutputTex != null) {
            mOutputTex.recycle();
            mOutputTex = null;
        }
    }

    /**
     * Sizes the filter output to the external texture, not to the draw area, and rebuilds it when
     * that size changes or the GL name is gone.
     */
    private void initFrameBuffer(GLCanvas canvas, BasicTexture input) {
        if (mOutputTex == null || !GLES20.glIsTexture(mOutputTex.getId())
                || mOutputTex.getHeight() != input.getHeight() || mOutputTex.getWidth() != input.getWidth()) {
            if (mOutputTex != null) {
                mOutputTex.recycle();
            }

            mOutputTex = new RawTexture(input.getWidth(), input.getHeight(), true);
            mOutputTex.prepare(canvas);
        }
    }

    /**
     * Stores the index for the next frame and passes the same index to the animator.
     */
    public void setFilterIndex(int index) {
        filterIndex = index;
        if (mGLPreviewAnimator != null){
            mGLPreviewAnimator.setFilterId(index);
        }
    }

    /**
     * Overrides the index only when no filter is set or the current index is 10000 or above, and
     * maps -1 to 0. Example: with index 5, an id of 10002 leaves 5; with index 0 it becomes 10002,
     * and a later -1 resets it to 0.
     */
    public void setColorModeId(int colorModeId) {
        if (filterIndex == 0 || filterIndex >= 10000) {
            filterIndex = colorModeId == -1 ? 0 : colorModeId;
        }
        LogUtil.d(TAG,"setColorModeId colorModeId:"+colorModeId+" filterIndex:"+filterIndex);
        if (mGLPreviewAnimator != null){
            mGLPreviewAnimator.setFilterId(filterIndex);
        }
    }

    private void releaseFrameBuffer() {
        if (mOutputTex != null) {
            mOutputTex.recycle();
            mOutputTex = null;
        }
    }

    /**
     * Notify the SurfaceTexture to update the image.
     */
    protected void updateSurfaceTextureImage() {
        try {
            mSurfaceTexture.updateTexImage();
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "updateTexImage failed, e = ", e);
        }
    }

    /**
     * Reuses the buffer and reallocates only when the capacity is smaller than the request; the
     * position is reset for each use.
     */
    private ByteBuffer getByteBuffer(int size) {
        if (mTmpByteBuffer == null || mTmpByteBuffer.capacity() < size) {
            mTmpByteBuffer = ByteBuffer.allocateDirect(size);
            mTmpByteBuffer.order(ByteOrder.nativeOrder());
        }
        mTmpByteBuffer.position(0);
        return mTmpByteBuffer;
    }

    /**
     * Enabling forces a render so the preview resumes at once. Disabling stops only direct draws;
     * queued events and animations still run in draw.
     */
    public void setDrawEnable(boolean enable) {
        mDrawEnable = enable;
        if (enable) {
            mListener.requestRenderForce();
        }
    }

    /**
     * Replays a frame arrival on the caller's thread, with the same locking and first-frame
     * handling as a real callback.
     */
    public void notifyFrameAvailable() {
        mFrameAvailableListener.onFrameAvailable(null);
    }

    public void onModeOpenFinish() {
        // no implement
    }

    /**
     * After the reset, the next frame posts onFirstFrameAvailable again, and
     * requestPreviewFrameBitmap refuses until then.
     */
    public void resetFirstFrameFlag() {
        synchronized (mLock) {
            LogUtil.i(TAG, "resetFirstFrameFlag ");
            mFirstFrameArrivedFlag = false;
        }
    }

    public boolean isFirstFrameArrived() {
        return mFirstFrameArrivedFlag;
    }

    public ExtTexture getCameraTexture(float[] transformOutput) {
        return getCameraTexture(transformOutput, true);
    }

    /**
     * Returns the external texture with the surface transform flipped vertically about the centre,
     * without the aspect crop. Latching is optional and its failure is only logged; returns null
     * when no surface exists. No lock is taken.
     */
    public ExtTexture getCameraTexture(float[] transformOutput, boolean updateImage) {
        if (mSurfaceTexture != null) {
            if (updateImage) {
                try {
                    // latch the latest frame into the external texture before it is used
                    mSurfaceTexture.updateTexImage();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    LogUtil.e(TAG, "getCameraTexture updateTexImage failed ");
                }
            }
            mSurfaceTexture.getTransformMatrix(transformOutput);
            Matrix.translateM(transformOutput, 0, 0.5f, 0.5f, 0);
            Matrix.scaleM(transformOutput, 0, 1f, -1f, 1f);
            Matrix.translateM(transformOutput, 0, -0.5f, -0.5f, 0);

            return mExtTexture;
        }
        return null;
    }



    public ExtTexture getCameraPIPTexture(float[] transformOutput) {
        return null;
    }

    public void onResume() {

    }

    /**
     * Stored only; directDraw reads it when choosing filter flips and passes it to the filter.
     */
    public void onOrientationChange(int orientation) {
        mOrientation = orientation;
    }

    public void setDisplayRotation(int displayRotation){
        mDisplayRotation = displayRotation;
    }

    /**
     * Type 3 is the type the mode-change and fast-blur events add.
     */
    private boolean isChangingMode() {
        return mGLPreviewAnimator.getAnimatorType() == 3;
    }

    public boolean isSwitchingCamera() {
        return mGLPreviewAnimator.getAnimatorType() == 2;
    }

    public boolean isFadingOut() {
        return mGLPreviewAnimator.isFadingOut();
    }

    public void setPreviewFrameLayoutSize(int width, int height) {
        if (mGLPreviewAnimator != null) {
            mGLPreviewAnimator.setPreviewFrameLayoutSize(width, height);
        }
    }

    /**
     * Removes pending main-thread posts such as the first-frame notice and frees the surface and
     * filter textures. Pending one-shot requests are dropped without a callback.
     * acquireSurfaceTexture must be called again before preview resumes.
     */
    public void onPause() {
        mMainThreadHandler.removeCallbacksAndMessages(null);
        releaseSurfaceTexture();
        mOneShotFrameListeners.clear();
        if (mFilterRender != null) {
            mFilterRender.unInit();
            mFilterRender = null;
        }
    }

    /**
     * quitSafely lets already queued callbacks finish, and join waits for the thread to end.
     * Nulling the handler makes a second call skip this block. The recycled bitmap must not be
     * used through an earlier getLastFrameBitmap result.
     */
    public void onDestroy() {
        mEventQueue.clear();
        if (mSurfaceCallBackHandler != null) {
            mSurfaceCallBackHandler.removeCallbacksAndMessages(null);
            mSurfaceCallBackThread.getLooper().quitSafely();
            try {
                mSurfaceCallBackThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mSurfaceCallBackThread = null;
            mSurfaceCallBackHandler = null;

            LogUtil.i(TAG, "leave CameraUiContext working thread");
        }
        if (mLastFrameBitmap != null) {
            mLastFrameBitmap.recycle();
            mLastFrameBitmap = null;
        }
        if (mGLPreviewAnimator != null) {
            mGLPreviewAnimator.onDestroy();
        }
    }

    /**
     * A null listener is ignored. The request is added on the GL thread, and a render is forced so
     * the next direct draw serves it.
     */
    public void addOneShotPreviewFrameListener(OneShotPreviewFrameListener previewFrameListener, float scale, final boolean flipH, final int currentCameraOrientation, boolean hasLabel, Handler handler) {
        if (previewFrameListener != null) {
            runOnRenderThread(() -> mOneShotFrameListeners.add(new OnShotPreviewFrameParams(previewFrameListener, scale, flipH, currentCameraOrientation, hasLabel, handler)));
            mListener.requestRenderForce();
        }
    }

    public BasicTexture getOutputTexture() {
        return mOutputTexture;
    }

    public void setDrawFrameListener(DrawFrameListener drawFrameListener) {
        LogUtil.d(TAG, "setDrawFrameListener: " +drawFrameListener);
        synchronized (mLock) {
            mDrawFrameListener = drawFrameListener;
        }
    }

    /**
     * Each request is removed before it is served, so it fires once. The output size is scale
     * times the texture size, e.g. 0.5 with 1440x1080 gives 720x540 when rotation is not a
     * multiple of 180, and 540x720 when it is. With a zero size, the listener still gets a null
     * buffer and 0 width.
     */
    private void notifyCallbacks(GLCanvas canvas,BasicTexture texture) {
        if (mOneShotFrameListeners.isEmpty()) {
            // No listener, return immediately.
            return;
        }

        final Iterator<OnShotPreviewFrameParams> it = mOneShotFrameListeners.iterator();
        while (it.hasNext()) {
            final OnShotPreviewFrameParams params = it.next();

            it.remove();

            int targetHeight = (int) (params.scale * getTextureHeight());
            int targetWidth = (int) (params.scale * getTextureWidth());
            ByteBuffer frameByteBuffer = null;
            int out_w = 0;
            int out_h = 0;
            boolean flipH = params.isFlipHorizontal;
            int rotation = params.rotation;
            int labelHeight = 0;
            if (targetHeight != 0 && targetWidth != 0) {
                if (rotation % 180 != 0) {
                    out_w = targetWidth;
                    out_h = targetHeight;
                } else {
                    out_w = targetHeight;
                    out_h = targetWidth;
                }
                if (params.label) {
                    // Adds label rows below the frame; the buffer is filled with 0xFF only when
                    // such rows exist.
                    labelHeight = WaterMarkManager.measureLabelHeight(out_w, out_h);
                }
                // Example: 720x540 with a 60-row label needs 720 * 600 * 4 = 1728000 bytes.
                // glReadPixels fills only the first 720x540 pixels.
                frameByteBuffer = ByteBuffer.allocateDirect(out_w * (out_h+labelHeight) * 4);
                if (labelHeight>0) {
                    WaterMarkManager.memset(frameByteBuffer, (byte) 0xFF);
                }

                RawTexture tmpTex = new RawTexture(out_w, out_h, true);
                tmpTex.setIsFlippedVertically(false);
                canvas.beginRenderTarget(tmpTex);
                // Draws the texture from this frame's direct draw into a temporary target with the
                // requested mirror and rotation, then reads it back before recycling the target.
                drawPreview(canvas,texture, 0, 0, out_w, out_h, flipH, rotation);

                LogUtil.d(TAG,"notifyCallbacks: glReadPixels+++");
                GLES20.glReadPixels(0, 0, out_w, out_h, GLES20.GL_RGBA,
                        GLES20.GL_UNSIGNED_BYTE, frameByteBuffer);

                tmpTex.recycle();
                canvas.endRenderTarget();
                LogUtil.d(TAG,"notifyCallbacks: glReadPixels---");
            }
            LogUtil.d(TAG,"notifyCallbacks: wxh="+out_w+"x"+out_h+",lh="+labelHeight);
            Handler handler;
            // On QCOM, the caller's handler is used if it is still reachable; on MTK, the
            // thumbnail manager's handler is used. Otherwise, or with no handler, the listener
            // runs synchronously on the GL thread. The height passed on includes the label rows.
            if (ProductConfig.isQCOM) {
                handler = params.handlerRef != null && params.handlerRef.get() != null ? params.handlerRef.get():null;
            } else if (ProductConfig.isMTK) {
                handler = ThumbnailUpdateManager.getInstance().getThumbnailUpdateHandler();
            } else {
                handler = null;
            }
            if (handler != null) {
                int finalOut_w = out_w;
                ByteBuffer finalFrameByteBuffer = frameByteBuffer;
                int finalOut_h = out_h;
                int finalLabelHeight = labelHeight;
                LogUtil.d(TAG,"notifyCallbacks: handler.post="+out_w+"x"+out_h+",lh="+labelHeight);
                handler.post(() -> {
                    LogUtil.d(TAG,"notifyCallbacks: handler.post called");
                    params.listener.onOneShotPreviewFrameData(finalFrameByteBuffer, finalOut_w, finalOut_h+finalLabelHeight);
                });
            } else {
                LogUtil.d(TAG,"notifyCallbacks: onOneShotPreviewFrameData");
                params.listener.onOneShotPreviewFrameData(frameByteBuffer, out_w, out_h+labelHeight);
            }
        }
    }

    /**
     * Deferred GL-thread work tagged with an event id for lookup; render receives the draw area
     * from draw.
     */
    private static abstract class RenderEvent {
        private int parameter;

        private RenderEvent(int parameter) {
            this.parameter = parameter;
        }

        private int getParameter() {
            return parameter;
        }

        @Override
        public String toString() {
            return "RenderEvent@{parameter: " + parameter + "}";
        }

        abstract void render(GLCanvas canvas, int x, int y, int width, int height);

    }

    private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;

    /**
     * Captures one one-shot request. The handler is held weakly, so a pending request does not
     * keep it alive, and the reference stays null when no handler is given.
     */
    private static class OnShotPreviewFrameParams {
        private final OneShotPreviewFrameListener listener;
        private final float scale;
        private final boolean isFlipHorizontal;
        private final int rotation;
        private final boolean label;
        private WeakReference<Handler> handlerRef;

        OnShotPreviewFrameParams(OneShotPreviewFrameListener listener, float scale, boolean isFlipHorizontal, int rotation, boolean label, Handler handler) {
            this.listener = listener;
            this.scale = scale;
            this.isFlipHorizontal = isFlipHorizontal;
            this.rotation = rotation;
            this.label = label;
            if (handler != null) {
                handlerRef = new WeakReference<>(handler);
            }
        }
    }
}

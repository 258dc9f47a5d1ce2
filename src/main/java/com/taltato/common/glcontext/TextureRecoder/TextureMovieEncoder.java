package com.taltato.common.glcontext.TextureRecoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.taltato.common.glcontext.glrender.BasicTexture;
import com.taltato.common.glcontext.glrender.GLCanvas;
import com.taltato.common.glcontext.glrender.GLES20Canvas;
import com.taltato.common.utils.LogUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records GL textures to a video file on its own thread. startRecording is called on the thread
 * whose EGL context holds the textures; the encoder thread makes a context sharing it, draws each
 * frame given to frameAvailable onto the encoder's input surface, and drains MediaCodec into
 * MediaMuxer. Pausing drops frames and leaves the gap out of the timeline.
 */
public class TextureMovieEncoder implements Runnable {
    private static final String TAG = "TextureMovieEncoder";

    private static final int MSG_START_RECORDING = 0;
    private static final int MSG_STOP_RECORDING = 1;
    private static final int MSG_FRAME_AVAILABLE = 2;
    private static final int MSG_PAUSE_RECORDING = 3;
    private static final int MSG_RESUME_RECORDING = 4;
    private static final int MSG_QUIT = 5;

    /** Told on the encoder thread when recording starts, per encoded frame, and when it ends. */
    public interface TextureMovieEncoderListener {
        void onMovieEncoderStarted();

        /** Recorded time in milliseconds, pauses left out. */
        void onMovieEncoderProcessed(long timestamp);

        void onMovieEncodeCompleted(VideoEncoderCore encoderCore, Bitmap lastFrame);
    }

    /** A texture made elsewhere on a shared context, named by its GL id and target. */
    private static class SharedTexture extends BasicTexture {
        private final int mTarget;

        SharedTexture(int id, int target, int width, int height) {
            super(null, id, STATE_LOADED);
            mTarget = target;
            setSize(width, height);
        }

        @Override
        public int getTarget() {
            return mTarget;
        }

        @Override
        protected boolean onBind(GLCanvas canvas) {
            return true;
        }

        @Override
        public boolean isOpaque() {
            return true;
        }
    }

    private final Context mContext;
    private final TextureMovieEncoderListener mListener;
    private final Object mReadyFence = new Object();
    private boolean mReady;
    private volatile boolean mRunning;
    private volatile EncoderHandler mHandler;

    private EncoderConfig mConfig;
    private EglCore mEglCore;
    private WindowSurface mInputWindowSurface;
    private VideoEncoderCore mVideoEncoder;
    private GLES20Canvas mCanvas;
    private int mLastTextureId = -1;
    private int mLastTarget = GLES20.GL_TEXTURE_2D;
    private long mFirstTimestamp = -1;
    private long mLastTimestamp;
    private long mPauseStart = -1;
    private long mPausedTotal;
    private long mLastInterval;
    private boolean mPaused;

    public TextureMovieEncoder(Context context, TextureMovieEncoderListener listener) {
        mContext = context;
        mListener = listener;
    }

    /** Starts the encoder thread and records with the given config; returns once it runs. */
    public void startRecording(EncoderConfig config) {
        LogUtil.d(TAG, "startRecording " + config);
        synchronized (mReadyFence) {
            if (mRunning) {
                LogUtil.w(TAG, "Encoder thread already running");
                return;
            }
            mRunning = true;
            new Thread(this, TAG).start();
            while (!mReady) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        mHandler.sendMessage(mHandler.obtainMessage(MSG_START_RECORDING, config));
    }

    /** Finishes the file and ends the thread; onMovieEncodeCompleted follows. */
    public void stopRecording() {
        EncoderHandler handler = mHandler;
        if (handler == null) {
            return;
        }
        handler.sendMessage(handler.obtainMessage(MSG_STOP_RECORDING));
        handler.sendMessage(handler.obtainMessage(MSG_QUIT));
    }

    public void pauseRecording() {
        EncoderHandler handler = mHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_PAUSE_RECORDING));
        }
    }

    public void resumeRecording() {
        EncoderHandler handler = mHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_RESUME_RECORDING));
        }
    }

    public boolean isRecording() {
        synchronized (mReadyFence) {
            return mRunning;
        }
    }

    public void frameAvailable(int textureId, long timestampNanos) {
        frameAvailable(textureId, timestampNanos, GLES20.GL_TEXTURE_2D);
    }

    /**
     * Hands over a frame drawn in the texture; the caller's GL commands are flushed first so the
     * encoder's context sees them.
     */
    public void frameAvailable(int textureId, long timestampNanos, int target) {
        EncoderHandler handler;
        synchronized (mReadyFence) {
            if (!mReady) {
                return;
            }
            handler = mHandler;
        }
        if (timestampNanos == 0) {
            LogUtil.w(TAG, "frameAvailable with zero timestamp, dropped");
            return;
        }
        GLES20.glFlush();
        handler.sendMessage(handler.obtainMessage(MSG_FRAME_AVAILABLE, textureId, target,
                timestampNanos));
    }

    @Override
    public void run() {
        Looper.prepare();
        synchronized (mReadyFence) {
            mHandler = new EncoderHandler(this);
            mReady = true;
            mReadyFence.notifyAll();
        }
        Looper.loop();
        LogUtil.d(TAG, "Encoder thread exiting");
        synchronized (mReadyFence) {
            mReady = mRunning = false;
            mHandler = null;
        }
    }

    private static class EncoderHandler extends Handler {
        private final WeakReference<TextureMovieEncoder> mWeakEncoder;

        EncoderHandler(TextureMovieEncoder encoder) {
            mWeakEncoder = new WeakReference<>(encoder);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            TextureMovieEncoder encoder = mWeakEncoder.get();
            if (encoder == null) {
                return;
            }
            switch (inputMessage.what) {
                case MSG_START_RECORDING:
                    encoder.handleStartRecording((EncoderConfig) inputMessage.obj);
                    break;
                case MSG_STOP_RECORDING:
                    encoder.handleStopRecording();
                    break;
                case MSG_FRAME_AVAILABLE:
                    encoder.handleFrameAvailable(inputMessage.arg1, inputMessage.arg2,
                            (Long) inputMessage.obj);
                    break;
                case MSG_PAUSE_RECORDING:
                    encoder.handlePause(true);
                    break;
                case MSG_RESUME_RECORDING:
                    encoder.handlePause(false);
                    break;
                case MSG_QUIT:
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                    break;
                default:
                    throw new RuntimeException("Unhandled msg what=" + inputMessage.what);
            }
        }
    }

    private void handleStartRecording(EncoderConfig config) {
        mConfig = config;
        mFirstTimestamp = -1;
        mPausedTotal = 0;
        mLastInterval = 0;
        mPaused = false;
        try {
            mVideoEncoder = new VideoEncoderCore(config);
            mEglCore = new EglCore(config.getEglContext(), EglCore.FLAG_RECORDABLE);
            mInputWindowSurface = new WindowSurface(mEglCore, mVideoEncoder.getInputSurface(), true);
            mInputWindowSurface.makeCurrent();
        } catch (IOException | RuntimeException e) {
            // Frames and the stop are then ignored; nothing was recorded.
            LogUtil.e(TAG, "encoder setup failed", e);
            releaseEncoder();
            return;
        }
        mCanvas = new GLES20Canvas();
        mCanvas.setSize(config.getWidth(), config.getHeight());
        if (mListener != null) {
            mListener.onMovieEncoderStarted();
        }
    }

    private void handlePause(boolean pause) {
        if (pause == mPaused) {
            return;
        }
        mPaused = pause;
        if (pause) {
            mPauseStart = mLastTimestamp;
        } else {
            // The first frame after resuming closes the gap.
            mPauseStart = -2;
        }
    }

    private void drawFrame(int textureId, int target) {
        int w = mConfig.getWidth();
        int h = mConfig.getHeight();
        SharedTexture texture = new SharedTexture(textureId, target, w, h);
        mCanvas.clearBuffer();
        mCanvas.save(GLCanvas.SAVE_FLAG_MATRIX);
        if (mConfig.isMirror() && mConfig.isFront()) {
            mCanvas.translate(w / 2f, 0);
            mCanvas.scale(-1f, 1f, 1f);
            mCanvas.translate(-w / 2f, 0);
        }
        mCanvas.drawTexture(texture, 0, 0, w, h);
        mCanvas.restore();
    }

    private void handleFrameAvailable(int textureId, int target, long timestampNanos) {
        if (mVideoEncoder == null || mPaused) {
            return;
        }
        if (mPauseStart == -2) {
            if (mFirstTimestamp >= 0) {
                mPausedTotal += timestampNanos - mLastTimestamp - Math.max(mLastInterval, 1);
            }
            mPauseStart = -1;
        } else if (mFirstTimestamp >= 0) {
            mLastInterval = timestampNanos - mLastTimestamp;
        }
        if (mFirstTimestamp < 0) {
            mFirstTimestamp = timestampNanos;
        }
        mLastTimestamp = timestampNanos;
        mLastTextureId = textureId;
        mLastTarget = target;
        mVideoEncoder.drainEncoder(false);
        drawFrame(textureId, target);
        long presentation = timestampNanos - mPausedTotal;
        mInputWindowSurface.setPresentationTime(presentation);
        mInputWindowSurface.swapBuffers();
        if (mListener != null) {
            mListener.onMovieEncoderProcessed((presentation - mFirstTimestamp) / 1000000L);
        }
    }

    /** Draws the last frame once more, without showing it, and reads it back upright. */
    private Bitmap readLastFrame() {
        if (mLastTextureId < 0 || mCanvas == null) {
            return null;
        }
        int w = mConfig.getWidth();
        int h = mConfig.getHeight();
        drawFrame(mLastTextureId, mLastTarget);
        ByteBuffer pixels = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        pixels.rewind();
        Bitmap raw = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        raw.copyPixelsFromBuffer(pixels);
        android.graphics.Matrix flip = new android.graphics.Matrix();
        flip.postScale(1f, -1f);
        Bitmap upright = Bitmap.createBitmap(raw, 0, 0, w, h, flip, false);
        if (upright != raw) {
            raw.recycle();
        }
        return upright;
    }

    private void handleStopRecording() {
        VideoEncoderCore encoder = mVideoEncoder;
        Bitmap lastFrame = null;
        if (encoder != null) {
            try {
                lastFrame = readLastFrame();
            } catch (RuntimeException e) {
                LogUtil.w(TAG, "last frame read failed", e);
            }
            try {
                encoder.drainEncoder(true);
            } catch (RuntimeException e) {
                LogUtil.e(TAG, "drain at stop failed", e);
            }
        }
        releaseEncoder();
        if (mListener != null && encoder != null) {
            mListener.onMovieEncodeCompleted(encoder, lastFrame);
        }
    }

    private void releaseEncoder() {
        if (mVideoEncoder != null) {
            try {
                mVideoEncoder.release();
            } catch (RuntimeException e) {
                LogUtil.e(TAG, "encoder release failed", e);
            }
            mVideoEncoder = null;
        }
        if (mInputWindowSurface != null) {
            mInputWindowSurface.release();
            mInputWindowSurface = null;
        }
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
        mCanvas = null;
    }
}

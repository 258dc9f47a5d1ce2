/*
 * Runs a burst of camera2 still captures. startContinuousShot checks for a session, resets the
 * counters and fills the in-flight window. Each completed or failed capture comes back through
 * onShotDone, which asks the listener whether to go on and refills the window. JPEG bytes reach
 * the listener separately through the ImageReader callback. The counters are shared between the
 * caller's thread and the capture handler, so every change to them happens under mLock, while
 * listener calls are made outside it. A burst ends when the listener declines, all mMaxNum shots
 * have completed, a submit fails or stopContinuousShot runs.
 */
package com.taltato.cameracore.context.module.submode.ContinuoutsShot;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.feature.FeatureManager;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SubModeUtil;

/**
 * The burst loop: submits still captures on the session, hands each JPEG to the listener and
 * asks the listener after each completed shot whether to go on. Subclasses set how many shots
 * may be in flight at once.
 */
public class BaseContinuousShot implements IContinuousShot {
    private static final String TAG = "BaseContinuousShot";

    protected IListener mListener;
    protected int mMaxNum;
    private final Object mLock = new Object();
    private boolean mRunning;
    /**
     * Shots submitted in the current burst; startContinuousShot resets it and submitShots compares
     * it with mMaxNum.
     */
    private int mSubmitted;
    /**
     * Captures submitted but not yet reported by onCaptureCompleted or onCaptureFailed; it keeps
     * counting down after a stop.
     */
    private int mInFlight;
    /** Captures of an earlier burst whose callbacks have not arrived yet. */
    private int mStale;

    @Override
    public void init(IListener listener, int maxNum) {
        synchronized (mLock) {
            mListener = listener;
            mMaxNum = maxNum;
        }
    }

    @Override
    public void unInit() {
        stopContinuousShot();
        synchronized (mLock) {
            mListener = null;
        }
    }

    @Override
    public boolean isContinuousShotSupported() {
        // startContinuousShot calls this virtually, so the ZSL condition in SprdContinuousShot
        // also gates the start. An mMaxNum of zero or less makes every start fail.
        return mListener != null && mMaxNum > 0;
    }

    /** How many shots may be submitted before the first of them completes. */
    protected int getMaxInFlight() {
        // BurstContinuousShot raises this to 2. NormalContinuousShot and SprdContinuousShot keep
        // 1, so each of their shots waits for the previous one to complete.
        return 1;
    }

    public boolean isRunning() {
        synchronized (mLock) {
            return mRunning;
        }
    }

    @Override
    public boolean startContinuousShot() {
        IListener listener = mListener;
        if (!isContinuousShotSupported() || listener.getModuleReference() == null
                || listener.getModuleReference().getCameraCaptureSession() == null) {
            LogUtil.w(TAG, "startContinuousShot refused, listener = " + listener);
            return false;
        }
        synchronized (mLock) {
            if (mRunning) {
                return false;
            }
            mRunning = true;
            mSubmitted = 0;
            // Callbacks still owed by a stopped burst move into mStale, so onShotDone discards
            // them instead of counting them against the new burst. Example: a BurstContinuousShot
            // stopped with 2 captures pending and then restarted gets mStale 2 and mInFlight 0,
            // and the next two callbacks only lower mStale.
            mStale += mInFlight;
            mInFlight = 0;
        }
        // The listener, feature manager and sound are called after mLock is released, so listener
        // code never runs while the lock is held.
        listener.onContinuousShotStarted();
        FeatureManager featureManager = listener.getModuleReference().getFeatureManager();
        if (featureManager != null) {
            featureManager.onBurstStart();
        }
        listener.playSound();
        submitShots();
        return true;
    }

    @Override
    public void stopContinuousShot() {
        finish();
    }

    private void finish() {
        IListener listener;
        synchronized (mLock) {
            // The mRunning check makes finish idempotent. A stop, a declining listener and a
            // failed submit together still deliver onContinuousShotStopped only once.
            if (!mRunning) {
                return;
            }
            mRunning = false;
            listener = mListener;
        }
        if (listener == null) {
            return;
        }
        FeatureManager featureManager = listener.getModuleReference() == null ? null
                : listener.getModuleReference().getFeatureManager();
        if (featureManager != null) {
            featureManager.onBurstStop();
        }
        listener.onContinuousShotStopped();
    }

    /** Submits shots while the burst runs, fewer than getMaxInFlight are pending and mMaxNum allows. */
    private void submitShots() {
        // Loops until the window is full. Example with MAX_IN_FLIGHT 2 and mMaxNum 3: the start
        // submits shots 1 and 2. The first completion submits shot 3. The second completion
        // returns early because shot 3 is still pending. The third completion reaches mInFlight 0
        // and calls finish.
        while (true) {
            IListener listener;
            synchronized (mLock) {
                listener = mListener;
                if (!mRunning || listener == null || mInFlight >= getMaxInFlight()) {
                    return;
                }
                // Every shot has been submitted. While any is pending, the method returns, because
                // that shot's completion calls back here. Clearing listener marks the end once
                // none remain.
                if (mSubmitted >= mMaxNum) {
                    if (mInFlight > 0) {
                        return;
                    }
                    listener = null;
                }
                if (listener != null) {
                    // The slot is reserved inside the lock before submitOne runs outside it, so
                    // two threads cannot both take the last free slot.
                    mInFlight++;
                    mSubmitted++;
                }
            }
            if (listener == null) {
                // all mMaxNum shots are done
                finish();
                return;
            }
            if (!submitOne(listener)) {
                synchronized (mLock) {
                    // Only mInFlight is rolled back; the burst is ending, so mSubmitted no longer
                    // matters.
                    mInFlight--;
                }
                finish();
                return;
            }
        }
    }

    private boolean submitOne(IListener listener) {
        IModuleReference reference = listener.getModuleReference();
        CameraCaptureSession session = reference == null ? null : reference.getCameraCaptureSession();
        if (session == null) {
            return false;
        }
        // Capture callbacks, and so onShotDone, run on the listener's handler if it gives one,
        // otherwise on the module handler.
        Handler handler = listener.getCaptureHandler() != null ? listener.getCaptureHandler() : reference.getHandler();
        try {
            // mImageListener goes to the builder so that this shot's JPEG comes back through it.
            CaptureRequest.Builder builder = listener.getCaptureRequestBuilder(mImageListener);
            session.capture(builder.build(), mCaptureCallback, handler);
            return true;
        } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
            LogUtil.e(TAG, "continuous shot capture failed: " + e);
            return false;
        }
    }

    private void onShotDone(boolean received) {
        IListener listener;
        synchronized (mLock) {
            // Stale callbacks are absorbed first, whichever request they belong to, and leave
            // mInFlight untouched.
            if (mStale > 0) {
                mStale--;
                return;
            }
            mInFlight--;
            listener = mListener;
            // After a stop, pending callbacks still lower mInFlight but are not reported. If all
            // of them arrive before the next start, the counter is back at 0 and nothing becomes
            // stale.
            if (!mRunning || listener == null) {
                return;
            }
        }
        // A failed capture goes to onPerCaptureNoReceivedDone. Either answer decides between
        // refilling the window and finishing.
        boolean more = received ? listener.onPerCaptureDone() : listener.onPerCaptureNoReceivedDone();
        if (more) {
            submitShots();
        } else {
            finish();
        }
    }

    private final ImageReader.OnImageAvailableListener mImageListener = reader -> {
        Image image = reader.acquireNextImage();
        if (image == null) {
            return;
        }
        JpegData data = SubModeUtil.getJpegData(image);
        // The Image is closed as soon as the JPEG is extracted, which frees the reader's buffer.
        // Delivery checks only that a listener is set, not mRunning, so data from pending shots
        // still arrives after a stop.
        image.close();
        IListener listener = mListener;
        if (listener != null && data != null) {
            listener.onPerDataReceived(data);
        }
    };

    private final CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            onShotDone(true);
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            onShotDone(false);
        }
    };
}

package com.taltato.cameracore.context.module.submode.ContinuoutsShot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.ProxySession;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import com.taltato.cameracore.context.module.Fakes;
import com.taltato.cameracore.context.module.IModuleReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A burst takes shots until its listener has counted enough, or until it is stopped. */
@RunWith(RobolectricTestRunner.class)
public class BurstContinuousShotTest {
    private static final int LIMIT = 5;
    private final Fakes listenerCalls = new Fakes();
    private int counted;
    private int submitted;
    private int maxInFlight;
    private int inFlight;
    /**
     * When false, completions are held, so shots stay in flight until the test runs them.
     */
    private boolean completeShots = true;
    /**
     * Held completions do not lower inFlight.
     */
    private final List<Runnable> held = new ArrayList<>();
    private IContinuousShot.IListener listener;

    /** The session answers each capture with a completed result on the module handler. */
    private class Session extends ProxySession {
        Session() {
            super(null);
        }

        @Override
        public int capture(CaptureRequest request, CaptureCallback callback, Handler handler) {
            submitted++;
            // inFlight rises on submit and falls when the posted completion runs, so maxInFlight
            // is the most shots outstanding at once.
            maxInFlight = Math.max(maxInFlight, ++inFlight);
            if (completeShots) {
                handler.post(() -> {
                    inFlight--;
                    callback.onCaptureCompleted(this, request, null);
                });
            } else {
                held.add(() -> callback.onCaptureCompleted(this, request, null));
            }
            // The running submit count is returned as the capture's sequence number.
            return submitted;
        }
    }

    @Before
    public void setUp() {
        CameraManager cameraManager = Fakes.cameraManager();
        CameraDevice device = Fakes.openCamera(cameraManager, "0");
        CameraCaptureSession session = new Session();
        Handler main = new Handler(Looper.getMainLooper());
        IModuleReference reference = new Fakes()
                .answer("getCameraCaptureSession", a -> session)
                .answer("getHandler", a -> main)
                .of(IModuleReference.class);
        listener = listenerCalls
                .answer("getModuleReference", a -> reference)
                .answer("getCaptureRequestBuilder", a -> {
                    try {
                        // Each call builds a new still-capture builder from the opened device.
                        return device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                })
                .answer("onPerCaptureDone", a -> ++counted < LIMIT)
                .of(IContinuousShot.IListener.class);
    }

    @Test
    public void burstStopsWhenTheListenerHasCountedEnough() {
        BurstContinuousShot burst = new BurstContinuousShot();
        burst.init(listener, 20);
        assertTrue(burst.startContinuousShot());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LIMIT, counted);
        // The bound allows one submitted shot beyond LIMIT.
        assertTrue(submitted <= LIMIT + 1);
        // Exactly two shots are outstanding at the peak.
        assertEquals(2, maxInFlight);
        assertEquals(1, listenerCalls.count("onContinuousShotStarted"));
        assertEquals(1, listenerCalls.count("onContinuousShotStopped"));
    }

    @Test
    public void stopEndsTheBurstOnce() {
        completeShots = false;
        BurstContinuousShot burst = new BurstContinuousShot();
        burst.init(listener, 20);
        assertTrue(burst.startContinuousShot());
        // A second start while the burst runs is refused.
        assertEquals(false, burst.startContinuousShot());
        burst.stopContinuousShot();
        // A repeated stop must not report a second stop.
        burst.stopContinuousShot();
        // With no completions, only the first two captures were ever submitted.
        assertEquals(2, submitted);
        assertEquals(1, listenerCalls.count("onContinuousShotStopped"));
    }

    @Test
    public void aRestartedBurstSkipsTheStoppedOnesLateShots() {
        completeShots = false;
        BurstContinuousShot burst = new BurstContinuousShot();
        burst.init(listener, 20);
        assertTrue(burst.startContinuousShot());
        burst.stopContinuousShot();
        completeShots = true;
        // The counters are reset so that the new burst's peak is measured alone.
        inFlight = 0;
        maxInFlight = 0;
        assertTrue(burst.startContinuousShot());
        // The stopped burst's held completions run first; the assert below expects them not to be
        // counted toward the new burst.
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LIMIT, counted);
        assertEquals(2, maxInFlight);
    }
}

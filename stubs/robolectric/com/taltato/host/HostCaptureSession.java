/*
 * Host stand-in: the camera device's capture session (a device is not rebuilt). Robolectric's session accepts
 * requests and answers none; this one runs a sensor thread at 30 frames a second that answers the repeating
 * request (or burst) and each single capture in turn: onCaptureStarted, a frame of the generated scene
 * (HostFrames) for every target surface of the request (an ImageReader gets an image of its format and size, a
 * SurfaceTexture gets onFrameAvailable), onCaptureCompleted with a result that carries the request's values plus
 * the sensor timestamp, converged 3A states, exposure and sensitivity, and onCaptureSequenceCompleted.
 */
package com.taltato.host;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.impl.PhysicalCaptureResultInfo;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.RggbChannelVector;
import android.os.Handler;
import android.os.Looper;
import android.util.Rational;
import android.view.Surface;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.util.ReflectionHelpers;

@Implements(CameraCaptureSessionImpl.class)
public class HostCaptureSession extends ShadowCameraCaptureSessionImpl {
    private static final long FRAME_MS = 33;
    private static final long FIRST_FRAME_MS = 200;

    @RealObject private CameraCaptureSessionImpl session;

    /** Requests of one sequence with where their callbacks go. */
    private static final class Sequence {
        final int id;
        final List<CaptureRequest> requests;
        final CameraCaptureSession.CaptureCallback callback;
        final Executor executor;
        long lastFrame = -1;
        /** The frame number from which a capture is served: the repeating frame already in flight goes first. */
        long after;

        Sequence(int id, List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback, Executor executor) {
            this.id = id;
            this.requests = requests;
            this.callback = callback;
            this.executor = executor;
        }
    }

    private final Object lock = new Object();
    private final ArrayDeque<Sequence> singles = new ArrayDeque<>();
    private Sequence repeating;
    private int nextSequence;
    private long frameNumber;
    private Thread sensor;
    private boolean closed;

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        return repeat(Collections.singletonList(request), callback, executor(handler));
    }

    @Implementation
    @Override
    protected int setSingleRepeatingRequest(CaptureRequest request, Executor executor, CameraCaptureSession.CaptureCallback callback) {
        return repeat(Collections.singletonList(request), callback, executor);
    }

    @Implementation
    protected int setRepeatingBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        return repeat(new ArrayList<>(requests), callback, executor(handler));
    }

    @Implementation
    protected int setRepeatingBurstRequests(List<CaptureRequest> requests, Executor executor, CameraCaptureSession.CaptureCallback callback) {
        return repeat(new ArrayList<>(requests), callback, executor);
    }

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        return queue(Collections.singletonList(request), callback, executor(handler));
    }

    @Implementation
    @Override
    protected int captureSingleRequest(CaptureRequest request, Executor executor, CameraCaptureSession.CaptureCallback callback) {
        return queue(Collections.singletonList(request), callback, executor);
    }

    @Implementation
    protected int captureBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        return queue(new ArrayList<>(requests), callback, executor(handler));
    }

    @Implementation
    protected int captureBurstRequests(List<CaptureRequest> requests, Executor executor, CameraCaptureSession.CaptureCallback callback) {
        return queue(new ArrayList<>(requests), callback, executor);
    }

    @Implementation
    protected void stopRepeating() {
        Sequence stopped;
        synchronized (lock) {
            stopped = repeating;
            repeating = null;
        }
        if (stopped != null) endSequence(stopped);
    }

    /** The device preallocates the surface's buffers at once and tells the session's state callback. */
    @Implementation
    protected void prepare(Surface surface) {
        CameraCaptureSession.StateCallback callback = ReflectionHelpers.getField(session, "mStateCallback");
        Executor executor = ReflectionHelpers.getField(getDevice(), "mDeviceExecutor");
        if (callback != null && executor != null) executor.execute(() -> callback.onSurfacePrepared(session, surface));
    }

    @Implementation
    protected void abortCaptures() {
        List<Sequence> aborted;
        synchronized (lock) {
            aborted = new ArrayList<>(singles);
            singles.clear();
        }
        for (Sequence s : aborted) {
            if (s.callback != null) s.executor.execute(() -> s.callback.onCaptureSequenceAborted(session, s.id));
        }
    }

    /** Deferred surfaces join the session at once: frames go to the targets of each request. */
    @Implementation
    protected void finalizeOutputConfigurations(List<OutputConfiguration> configs) {
        if (configs == null || configs.isEmpty()) throw new IllegalArgumentException("no output configurations");
    }

    @Implementation
    protected CameraDevice getDevice() {
        return ReflectionHelpers.getField(session, "mDeviceImpl");
    }

    @Implementation
    @Override
    protected void close() {
        Thread t;
        synchronized (lock) {
            if (closed) return;
            closed = true;
            repeating = null;
            singles.clear();
            t = sensor;
            lock.notifyAll();
        }
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        super.close();
    }

    private int repeat(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback, Executor executor) {
        Sequence old;
        int id;
        synchronized (lock) {
            old = repeating;
            id = nextSequence++;
            repeating = new Sequence(id, requests, callback, executor);
            startSensor();
        }
        if (old != null) endSequence(old);
        return id;
    }

    /** The last request of the last single capture or burst any session was given (what a still capture asked for);
     *  a capture that only starts or cancels an AF or AE metering trigger takes no still. */
    private static volatile CaptureRequest lastCapture;

    public static CaptureRequest lastCapture() {
        return lastCapture;
    }

    private static boolean isTrigger(Integer trigger) {
        return trigger != null && trigger != CaptureRequest.CONTROL_AF_TRIGGER_IDLE;
    }

    private int queue(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback, Executor executor) {
        CaptureRequest last = requests.get(requests.size() - 1);
        if (!isTrigger(last.get(CaptureRequest.CONTROL_AF_TRIGGER))
                && !isTrigger(last.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER))) lastCapture = last;
        synchronized (lock) {
            int id = nextSequence++;
            Sequence capture = new Sequence(id, requests, callback, executor);
            capture.after = repeating != null ? frameNumber + 1 : 0;
            singles.add(capture);
            startSensor();
            lock.notifyAll();
            return id;
        }
    }

    private void endSequence(Sequence s) {
        if (s.callback == null) return;
        if (s.lastFrame >= 0) {
            s.executor.execute(() -> s.callback.onCaptureSequenceCompleted(session, s.id, s.lastFrame));
        } else {
            s.executor.execute(() -> s.callback.onCaptureSequenceAborted(session, s.id));
        }
    }

    private void startSensor() {
        if (sensor != null || closed) return;
        sensor = new Thread(this::runSensor, "HostCameraSensor");
        sensor.setDaemon(true);
        sensor.start();
    }

    private void runSensor() {
        int burstIndex = 0;
        // A new session streams its first frame some frames after its first request, as a sensor does.
        try {
            Thread.sleep(FIRST_FRAME_MS);
        } catch (InterruptedException e) {
            return;
        }
        while (true) {
            Sequence seq;
            boolean single;
            synchronized (lock) {
                while (!closed && singles.isEmpty() && repeating == null) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // a closed device streams no more (closed by the app, or by Robolectric's reset after a test)
                if (closed || getDevice() != null && ReflectionHelpers.<java.util.concurrent.atomic.AtomicBoolean>getField(getDevice(), "mClosing").get()) return;
                single = !singles.isEmpty() && (repeating == null || frameNumber >= singles.peek().after);
                seq = single ? singles.poll() : repeating;
            }
            if (single) {
                // a burst's frames follow one another at the sensor's pace
                for (int i = 0; i < seq.requests.size(); i++) {
                    if (i > 0 && !pause()) return;
                    frame(seq, seq.requests.get(i));
                }
                endSequence(seq);
            } else {
                frame(seq, seq.requests.get(burstIndex++ % seq.requests.size()));
            }
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** From the session's own device: a session that outlives its test never touches the next test's camera manager. */
    private static boolean quadBayer(CameraDevice device) {
        android.hardware.camera2.CameraCharacteristics c = device == null ? null : ReflectionHelpers.getField(device, "mCharacteristics");
        return c != null && c.get(new android.hardware.camera2.CameraCharacteristics.Key<>("nothing.scaler.availableStreamConfigurations", int[].class)) != null;
    }

    /** Waits a frame time; false when the sensor is stopped meanwhile. */
    private static boolean pause() {
        try {
            Thread.sleep(FRAME_MS);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    /** One sensor frame for one request. */
    private void frame(Sequence seq, CaptureRequest request) {
        long number;
        synchronized (lock) {
            number = frameNumber++;
        }
        long timestamp = System.nanoTime();
        seq.lastFrame = number;
        CameraCaptureSession.CaptureCallback cb = seq.callback;
        if (cb != null) seq.executor.execute(() -> cb.onCaptureStarted(session, request, timestamp, number));
        for (Surface target : request.getTargets()) HostFrames.deliver(target, timestamp, number);
        if (cb != null) {
            TotalCaptureResult result = result(request, timestamp, number, seq.id);
            seq.executor.execute(() -> cb.onCaptureCompleted(session, request, result));
        }
    }

    private TotalCaptureResult result(CaptureRequest request, long timestamp, long number, int sequenceId) {
        CameraDevice device = getDevice();
        CameraMetadataNative first = new CameraMetadataNative(); // a result is never empty (HostCameraMetadata)
        first.set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
        TotalCaptureResult result = new TotalCaptureResult(device == null ? "0" : device.getId(),
                first, request, sequenceId, number, new ArrayList<>(), 0, new PhysicalCaptureResultInfo[0]);
        CameraMetadataNative values = ReflectionHelpers.getField(result, "mResults");
        Map<Object, Object> to = ReflectionHelpers.getField(Shadow.extract(values), "characteristics");
        Map<Object, Object> from = ReflectionHelpers.getField(
                Shadow.extract(ReflectionHelpers.getField(request, "mLogicalCameraSettings")), "characteristics");
        to.putAll(from);
        values.set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
        values.set(CaptureResult.SENSOR_FRAME_DURATION, FRAME_MS * 1_000_000L);
        values.set(CaptureResult.SENSOR_EXPOSURE_TIME, or(request.get(CaptureRequest.SENSOR_EXPOSURE_TIME), 20_000_000L));
        values.set(CaptureResult.SENSOR_SENSITIVITY, or(request.get(CaptureRequest.SENSOR_SENSITIVITY), 200));
        values.set(CaptureResult.LENS_FOCUS_DISTANCE, or(request.get(CaptureRequest.LENS_FOCUS_DISTANCE), 1f));
        // The lens's aperture: the one asked for, else the camera's own (HostCameraManager).
        android.hardware.camera2.CameraCharacteristics lens = device == null ? null : ReflectionHelpers.getField(device, "mCharacteristics");
        float[] apertures = lens == null ? null : lens.get(android.hardware.camera2.CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
        if (apertures != null) values.set(CaptureResult.LENS_APERTURE, or(request.get(CaptureRequest.LENS_APERTURE), apertures[0]));
        values.set(CaptureResult.CONTROL_ZOOM_RATIO, or(request.get(CaptureRequest.CONTROL_ZOOM_RATIO), 1f));
        values.set(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, or(request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION), 0));
        // The sensor's white level for this frame: its static one (HostCameraManager, 10-bit samples).
        values.set(CaptureResult.SENSOR_DYNAMIC_WHITE_LEVEL, 1023);
        // A quad-bayer sensor (one listing full-resolution streams) reports that it can remosaic: the scene is bright.
        if (quadBayer(device)) {
            values.set(new CaptureResult.Key<>("com.taltato.camera.remosaic.status", Integer.class), 1);
        }
        // The identity colour transform, readable as the framework type and as plain rationals.
        Rational[] identity = new Rational[9];
        for (int i = 0; i < 9; i++) identity[i] = new Rational(i % 4 == 0 ? 1 : 0, 1);
        values.set(CaptureResult.COLOR_CORRECTION_TRANSFORM, new ColorSpaceTransform(identity));
        values.set(new CaptureResult.Key<>("android.colorCorrection.transform", Rational[].class), identity);
        values.set(CaptureResult.COLOR_CORRECTION_GAINS, new RggbChannelVector(2f, 1f, 1f, 1.8f));
        // The vendor's super-macro scene status: no macro scene (0).
        values.set(new CaptureResult.Key<>("com.taltato.camera.macrosfe.status", Integer.class), 0);
        // A MediaTek ISP reports the luma histogram (256 bins) of the frame the sensor sees, sampled on a 160x120 grid.
        if (com.taltato.sdk.features.NtFeaturesUtils.isSupport("NTF_MTK")) {
            int[] hist = new int[256];
            for (int y = 0; y < 120; y++) {
                for (int x = 0; x < 160; x++) hist[HostFrames.luma(HostFrames.rgb(x, y, 160, 120, number))]++;
            }
            values.set(new CaptureResult.Key<>("com.taltato.camera.rawdata.hist.y.le", int[].class), hist);
        }
        // The lens shading statistics (a flat 4x3 map of unit gains), and on a Qualcomm ISP its AWB frame gains.
        values.set(CaptureResult.STATISTICS_LENS_SHADING_MAP_MODE, or(request.get(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE), 0));
        float[] unitGains = new float[4 * 4 * 3];
        java.util.Arrays.fill(unitGains, 1f);
        values.set(CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP, new android.hardware.camera2.params.LensShadingMap(unitGains, 3, 4));
        values.set(CaptureResult.STATISTICS_FACES, new android.hardware.camera2.params.Face[0]); // the scene has no face
        android.graphics.Rect crop = request.get(CaptureRequest.SCALER_CROP_REGION); // the whole active array unless asked
        values.set(CaptureResult.SCALER_CROP_REGION, crop != null ? crop : new android.graphics.Rect(0, 0, 4000, 3000));
        if (com.taltato.sdk.features.NtFeaturesUtils.isSupport("NTF_QCOM")) {
            values.set(new CaptureResult.Key<>("org.quic.camera2.statsconfigs.AWBFrameControlRGain", float.class), 2f);
            values.set(new CaptureResult.Key<>("org.quic.camera2.statsconfigs.AWBFrameControlGGain", float.class), 1f);
            values.set(new CaptureResult.Key<>("org.quic.camera2.statsconfigs.AWBFrameControlBGain", float.class), 1.8f);
        }
        values.set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED);
        values.set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED);
        Integer afMode = request.get(CaptureRequest.CONTROL_AF_MODE);
        boolean continuous = afMode != null && (afMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                || afMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        values.set(CaptureResult.CONTROL_AF_STATE, afMode == null || afMode == CaptureRequest.CONTROL_AF_MODE_OFF
                ? CaptureResult.CONTROL_AF_STATE_INACTIVE
                : continuous ? CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED : CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED);
        return result;
    }

    private static <T> T or(T value, T otherwise) {
        return value != null ? value : otherwise;
    }

    private static Executor executor(Handler handler) {
        Handler h = handler != null ? handler
                : new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        return h::post;
    }
}

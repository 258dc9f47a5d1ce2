/*
 * Host stand-in: the device's video recorder (MediaRecorder with its encoders). It takes the codec input
 * surface it is given, counts the recorded time between start() and stop() less the paused spans and the
 * camera frames that reach that surface meanwhile, and on stop() writes a minimal MP4 (ftyp + moov with mvhd,
 * one video trak with tkhd, mdhd, hdlr and a sample table of the frame count) of that duration and the
 * configured video size to the output file or descriptor. A capture rate (setCaptureRate, the
 * "time-lapse-fps" parameter) plays the recording back at the video frame rate: below it, frames are kept at
 * the capture rate only (time-lapse) and each plays for one frame time; above it (slow motion) the recorded
 * time is stretched by capture rate over frame rate. The frames' pixels are not encoded.
 */
package com.taltato.host;

import android.graphics.SurfaceTexture;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Surface;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class HostMediaRecorder extends ShadowMediaRecorder {
    private static final int TIMESCALE = 1000;
    private Surface inputSurface;
    private long startedAt;
    private long pausedAt = -1;
    private long pausedTotal;
    private double captureRate;
    private HandlerThread frameThread;
    private int frames;
    private long nextFrameDue = -1;

    /** The device's parameter interface: the capture rate of a time-lapse or slow-motion recording. */
    @Implementation
    protected void setParameter(String nameValuePair) {
        if (nameValuePair != null && nameValuePair.startsWith("time-lapse-fps=")) {
            captureRate = Double.parseDouble(nameValuePair.substring("time-lapse-fps=".length()));
        }
    }

    @Implementation
    protected void setInputSurface(Surface surface) {
        if (surface == null) {
            throw new IllegalArgumentException("not a PersistentSurface");
        }
        inputSurface = surface;
    }

    @Implementation
    @Override
    protected void prepare() {
        super.prepare();
        SurfaceTexture queue = inputSurface == null ? null : HostMediaCodec.queueOf(inputSurface);
        if (queue != null) {
            queue.setDefaultBufferSize(getVideoWidth(), getVideoHeight());
            if (frameThread == null) {
                frameThread = new HandlerThread("HostMediaRecorder");
                frameThread.start();
            }
            queue.setOnFrameAvailableListener(this::onFrame, new Handler(frameThread.getLooper()));
        }
    }

    /** A camera frame reached the input surface: it is taken while recording, at the capture rate if lower. */
    private synchronized void onFrame(SurfaceTexture queue) {
        queue.updateTexImage();
        if (getState() != STATE_RECORDING || pausedAt >= 0) return;
        long time = queue.getTimestamp();
        int frameRate = getVideoFrameRate();
        if (captureRate > 0 && frameRate > 0 && captureRate < frameRate) {
            long interval = (long) (1e9 / captureRate);
            if (nextFrameDue >= 0 && time < nextFrameDue) return;
            nextFrameDue = nextFrameDue < 0 || time - nextFrameDue > interval ? time + interval : nextFrameDue + interval;
        }
        frames++;
    }

    @Implementation
    @Override
    protected synchronized void start() {
        super.start();
        startedAt = SystemClock.elapsedRealtime();
        pausedAt = -1;
        pausedTotal = 0;
        frames = 0;
        nextFrameDue = -1;
    }

    @Implementation
    protected synchronized void pause() {
        if (getState() != STATE_RECORDING) throw new IllegalStateException("pause while not recording");
        if (pausedAt < 0) pausedAt = SystemClock.elapsedRealtime();
    }

    @Implementation
    protected synchronized void resume() {
        if (getState() != STATE_RECORDING) throw new IllegalStateException("resume while not recording");
        if (pausedAt >= 0) {
            pausedTotal += SystemClock.elapsedRealtime() - pausedAt;
            pausedAt = -1;
        }
    }

    @Implementation
    @Override
    protected synchronized void stop() {
        if (getState() != STATE_RECORDING) throw new IllegalStateException("stop while not recording");
        long end = pausedAt >= 0 ? pausedAt : SystemClock.elapsedRealtime();
        long recordedMs = end - startedAt - pausedTotal;
        int frameRate = getVideoFrameRate();
        long durationMs;
        if (captureRate > 0 && frameRate > 0 && captureRate < frameRate) {
            durationMs = frames * 1000L / frameRate; // each kept frame plays for one frame time
        } else if (captureRate > 0 && frameRate > 0) {
            durationMs = Math.round(recordedMs * captureRate / frameRate);
        } else {
            durationMs = recordedMs;
        }
        durationMs = Math.max(1, durationMs);
        try {
            write(mp4(durationMs, getVideoWidth(), getVideoHeight(), frames));
        } catch (IOException e) {
            throw new RuntimeException("stop failed: " + e);
        }
        super.stop();
    }

    @Implementation
    @Override
    protected void release() {
        if (frameThread != null) {
            frameThread.quitSafely();
            frameThread = null;
        }
        super.release();
    }

    private void write(byte[] file) throws IOException {
        FileDescriptor fd = getOutputFileDescriptor();
        if (fd != null) {
            FileChannel ch = new FileOutputStream(fd).getChannel();
            ch.truncate(0);
            ch.write(ByteBuffer.wrap(file), 0);
        } else if (getOutputPath() != null) {
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(file);
            }
        } else {
            throw new IOException("no output file");
        }
    }

    /** A minimal MP4 file: its movie and single video track carry the duration and the frame size. */
    static byte[] mp4(long durationMs, int width, int height, int frames) throws IOException {
        byte[] ftyp = box("ftyp", d -> { d.writeBytes("isom"); d.writeInt(0x200); d.writeBytes("isomiso2avc1mp41"); });
        byte[] mvhd = box("mvhd", d -> {
            d.writeInt(0); d.writeInt(0); d.writeInt(0); d.writeInt(TIMESCALE); d.writeInt((int) durationMs);
            d.writeInt(0x00010000); d.writeShort(0x0100); d.write(new byte[10]); matrix(d);
            d.write(new byte[24]); d.writeInt(2);
        });
        byte[] tkhd = box("tkhd", d -> {
            d.writeInt(3); d.writeInt(0); d.writeInt(0); d.writeInt(1); d.writeInt(0); d.writeInt((int) durationMs);
            d.write(new byte[8]); d.writeShort(0); d.writeShort(0); d.writeShort(0); d.writeShort(0); matrix(d);
            d.writeInt(width << 16); d.writeInt(height << 16);
        });
        byte[] mdhd = box("mdhd", d -> {
            d.writeInt(0); d.writeInt(0); d.writeInt(0); d.writeInt(TIMESCALE); d.writeInt((int) durationMs);
            d.writeShort(0x55c4); d.writeShort(0);
        });
        byte[] hdlr = box("hdlr", d -> { d.writeInt(0); d.writeInt(0); d.writeBytes("vide"); d.write(new byte[12]); d.writeBytes("VideoHandle\0"); });
        // The sample table: one run of all frames, each lasting an equal share of the duration.
        byte[] stts = box("stts", d -> {
            d.writeInt(0); d.writeInt(1); d.writeInt(frames); d.writeInt(frames > 0 ? (int) (durationMs / frames) : 0);
        });
        byte[] minf = box("minf", m -> m.write(box("stbl", t -> t.write(stts))));
        byte[] trak = box("trak", d -> { d.write(tkhd); d.write(box("mdia", m -> { m.write(mdhd); m.write(hdlr); m.write(minf); })); });
        byte[] moov = box("moov", d -> { d.write(mvhd); d.write(trak); });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ftyp);
        out.write(moov);
        return out.toByteArray();
    }

    private static void matrix(DataOutputStream d) throws IOException {
        int[] unity = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int v : unity) d.writeInt(v);
    }

    private interface Body {
        void write(DataOutputStream d) throws IOException;
    }

    private static byte[] box(String type, Body body) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        body.write(new DataOutputStream(content));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(8 + content.size());
        d.writeBytes(type);
        content.writeTo(d);
        return out.toByteArray();
    }
}

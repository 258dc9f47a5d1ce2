/*
 * Host stand-in: the device's video recorder (MediaRecorder with its encoders). It takes the codec input
 * surface it is given, counts the recorded time between start() and stop() less the paused spans, and on
 * stop() writes a minimal MP4 (ftyp + moov with mvhd, one video trak with tkhd, mdhd and hdlr) of that
 * duration and the configured video size to the output file or descriptor. No frames are encoded.
 */
package com.taltato.host;

import android.media.MediaRecorder;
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
        android.graphics.SurfaceTexture queue = inputSurface == null ? null : HostMediaCodec.queueOf(inputSurface);
        if (queue != null) queue.setDefaultBufferSize(getVideoWidth(), getVideoHeight());
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.elapsedRealtime();
        pausedAt = -1;
        pausedTotal = 0;
    }

    @Implementation
    protected void pause() {
        if (getState() != STATE_RECORDING) throw new IllegalStateException("pause while not recording");
        if (pausedAt < 0) pausedAt = SystemClock.elapsedRealtime();
    }

    @Implementation
    protected void resume() {
        if (getState() != STATE_RECORDING) throw new IllegalStateException("resume while not recording");
        if (pausedAt >= 0) {
            pausedTotal += SystemClock.elapsedRealtime() - pausedAt;
            pausedAt = -1;
        }
    }

    @Implementation
    @Override
    protected void stop() {
        if (getState() != STATE_RECORDING) throw new IllegalStateException("stop while not recording");
        long end = pausedAt >= 0 ? pausedAt : SystemClock.elapsedRealtime();
        long durationMs = Math.max(1, end - startedAt - pausedTotal);
        try {
            write(mp4(durationMs, getVideoWidth(), getVideoHeight()));
        } catch (IOException e) {
            throw new RuntimeException("stop failed: " + e);
        }
        super.stop();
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
    static byte[] mp4(long durationMs, int width, int height) throws IOException {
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
        byte[] trak = box("trak", d -> { d.write(tkhd); d.write(box("mdia", m -> { m.write(mdhd); m.write(hdlr); })); });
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

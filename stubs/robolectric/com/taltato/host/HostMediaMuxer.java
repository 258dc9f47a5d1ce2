/*
 * Host stand-in: the device's MP4 writer behind MediaMuxer. Robolectric's shadow opens the output and writes
 * the raw sample bytes; this keeps the video track's frame size, its samples' count and times, and all samples' bytes instead, and on stop writes a
 * minimal MP4 (HostMediaRecorder's ftyp + moov, of the samples' duration, the video size and the sample count,
 * then an mdat with the samples) to that output; a caller's descriptor stays open after stop.
 */
package com.taltato.host;

import android.media.MediaMuxer;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaMuxer.class)
public class HostMediaMuxer extends ShadowMediaMuxer {
    private static final Map<Long, Movie> MOVIES = new ConcurrentHashMap<>();

    private static class Movie {
        int width;
        int height;
        int videoTrack = -1;
        int samples;
        long firstUs = -1;
        long lastUs;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    private static Movie movie(long handle) {
        return MOVIES.computeIfAbsent(handle, h -> new Movie());
    }

    /** A muxer on the caller's descriptor (MediaMuxer(FileDescriptor, int)) writes through it and leaves it open, as the device's does. */
    @Implementation
    protected static long nativeSetup(FileDescriptor fd, int format) throws IOException {
        Map<FileDescriptor, FileOutputStream> streams = ReflectionHelpers.getStaticField(ShadowMediaMuxer.class, "fdToStream");
        streams.putIfAbsent(fd, new FileOutputStream(fd) {
            @Override
            public void close() throws IOException {
                flush(); // the caller closes its descriptor
            }
        });
        return ShadowMediaMuxer.nativeSetup(fd, format);
    }

    @Implementation
    protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
        int track = ShadowMediaMuxer.nativeAddTrack(handle, keys, values);
        Movie movie = movie(handle);
        for (int i = 0; i < keys.length; i++) {
            if ("width".equals(keys[i])) {
                movie.width = (Integer) values[i];
                movie.videoTrack = track;
            }
            if ("height".equals(keys[i])) movie.height = (Integer) values[i];
        }
        return track;
    }

    @Implementation
    protected static void nativeWriteSampleData(long handle, int track, ByteBuffer buffer, int offset, int size, long timeUs, int flags) {
        Movie movie = movie(handle);
        byte[] bytes = new byte[size];
        ByteBuffer src = buffer.duplicate();
        src.position(offset);
        src.get(bytes);
        movie.data.write(bytes, 0, size);
        if (track != movie.videoTrack) return;
        if (movie.firstUs < 0) movie.firstUs = timeUs;
        movie.lastUs = timeUs;
        movie.samples++;
    }

    @Implementation
    protected static void nativeStop(long handle) {
        Movie movie = MOVIES.remove(handle);
        if (movie == null) movie = new Movie();
        // The last sample lasts as long as the mean one before it.
        long spanUs = movie.lastUs - Math.max(0, movie.firstUs);
        long durationMs = Math.max(1, (movie.samples > 1 ? spanUs + spanUs / (movie.samples - 1) : 0) / 1000);
        FileOutputStream out = ReflectionHelpers.callStaticMethod(ShadowMediaMuxer.class, "getStream",
                ClassParameter.from(long.class, handle));
        try {
            out.write(HostMediaRecorder.mp4(durationMs, movie.width, movie.height, movie.samples));
            ByteArrayOutputStream mdat = new ByteArrayOutputStream();
            new java.io.DataOutputStream(mdat).writeInt(8 + movie.data.size());
            mdat.write("mdat".getBytes("ISO-8859-1"));
            movie.data.writeTo(mdat);
            mdat.writeTo(out);
        } catch (IOException e) {
            throw new IllegalStateException("muxer stop failed", e);
        }
        ShadowMediaMuxer.nativeStop(handle);
    }
}

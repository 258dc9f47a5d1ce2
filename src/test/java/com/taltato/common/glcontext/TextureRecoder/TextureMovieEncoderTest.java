/*
 * Drives the encoder the way a capture session would: start it with a config on an open file
 * descriptor, feed frames that carry explicit nanosecond timestamps, stop, and then read the
 * finished MP4 back with MediaMetadataRetriever. Results are read only after the completion
 * callback has run. Frames carry nothing but their timestamps, so every timing check depends on
 * those values and not on wall-clock time. The second test puts a pause and a resume between
 * frames and checks that the ten-second jump in timestamps leaves no gap in the output.
 */
package com.taltato.common.glcontext.TextureRecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The quick video's recorder, as PhotoMode drives it: frames of the camera texture go through the encoder's
 * input surface into MediaCodec, and the stop finishes an MP4 through MediaMuxer with one sample a frame.
 */
@RunWith(RobolectricTestRunner.class)
public class TextureMovieEncoderTest {

    @Test
    public void recordsFramesIntoMp4() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "quick.mp4");
        // MODE_CREATE creates the file if it is missing. The descriptor handed to the encoder
        // config stays open until the completion callback has run.
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        // The test waits on this latch because results are read only after onMovieEncodeCompleted
        // has run.
        CountDownLatch completed = new CountDownLatch(1);
        // A one-element array lets the anonymous listener hand back the frame count, since a
        // captured local must be effectively final.
        int[] encoded = new int[1];
        TextureMovieEncoder encoder = new TextureMovieEncoder(app, new TextureMovieEncoder.TextureMovieEncoderListener() {
            @Override
            public void onMovieEncoderStarted() {
            }

            @Override
            public void onMovieEncoderProcessed(long timestamp) {
            }

            @Override
            public void onMovieEncodeCompleted(VideoEncoderCore encoderCore, Bitmap lastFrame) {
                encoded[0] = encoderCore.getFrameCount();
                completed.countDown();
            }
        });

        encoder.startRecording(new EncoderConfig(null, pfd.getFileDescriptor(), 640, 480, 4000000,
                false, false, EGL14.eglGetCurrentContext(), 90, null));
        for (int i = 0; i < 5; i++) {
            // Timestamps start at one second and step by 33,333,333 ns, which is about 30 frames a
            // second. Relative to the first frame, the five frames sit at 0, 33, 67, 100 and 133
            // ms.
            encoder.frameAvailable(7, 1_000_000_000L + i * 33_333_333L, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        }
        encoder.stopRecording();
        assertTrue(completed.await(60, TimeUnit.SECONDS));
        pfd.close();

        assertEquals(5, encoded[0]);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(file.getPath());
        assertEquals("5", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT));
        // The 166 ms duration matches five frame intervals of 33.33 ms (166.67, truncated), not
        // the 133 ms between the first and last timestamps.
        assertEquals("166", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        assertEquals("640", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
    }

    @Test
    public void pauseLeavesTheGapOutAndTheNextFrameFollowsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "paused.mp4");
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        CountDownLatch completed = new CountDownLatch(1);
        long[] lastProcessed = new long[1];
        TextureMovieEncoder encoder = new TextureMovieEncoder(app, new TextureMovieEncoder.TextureMovieEncoderListener() {
            @Override
            public void onMovieEncoderStarted() {
            }

            @Override
            public void onMovieEncoderProcessed(long timestamp) {
                lastProcessed[0] = timestamp;
            }

            @Override
            public void onMovieEncodeCompleted(VideoEncoderCore encoderCore, Bitmap lastFrame) {
                completed.countDown();
            }
        });

        encoder.startRecording(new EncoderConfig(null, pfd.getFileDescriptor(), 640, 480, 4000000,
                false, false, EGL14.eglGetCurrentContext(), 90, null));
        for (int i = 0; i < 3; i++) {
            encoder.frameAvailable(7, 1_000_000_000L + i * 33_333_333L, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        }
        // Paused for ten seconds, then two more frames.
        encoder.pauseRecording();
        encoder.resumeRecording();
        for (int i = 0; i < 2; i++) {
            // The resumed frames are stamped 11.0 and 11.033 s, about ten seconds after the third
            // frame at 1.067 s. Pause and resume run back to back, so the gap exists only in these
            // values.
            encoder.frameAvailable(7, 11_000_000_000L + i * 33_333_333L, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        }
        // Trace of the expected 133: the first frame after resume (11.0 s) lands one interval
        // after the third frame's 67 ms, at 100 ms. The next frame lands at 133 ms, so the resumed
        // timeline has the ten seconds taken out.
        encoder.stopRecording();
        assertTrue(completed.await(60, TimeUnit.SECONDS));
        pfd.close();

        // The five frames play as if recorded without the pause, each at a time of its own.
        assertEquals(133, lastProcessed[0]);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(file.getPath());
        assertEquals("5", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT));
        // This is the same duration as the recording without a pause: five intervals of 33.33 ms.
        assertEquals("166", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
    }
}

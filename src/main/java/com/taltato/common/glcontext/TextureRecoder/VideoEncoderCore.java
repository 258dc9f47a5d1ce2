/*
 * Encodes frames rendered onto a codec input Surface as H.264 and writes them to an MP4 through
 * MediaMuxer. The constructor configures and starts the encoder before the muxer exists, so
 * rendering can begin through getInputSurface at once. The muxer gets its single track only when
 * drainEncoder first sees the output format. A caller renders frames, calls drainEncoder(false) to
 * move whatever output is ready, ends with drainEncoder(true) and then calls release;
 * mMuxerStarted links these steps, since writes before it throw and release stops the muxer only
 * once it is set.
 */
package com.taltato.common.glcontext.TextureRecoder;

import android.location.Location;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import com.taltato.common.utils.LogUtil;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An AVC MediaCodec encoder fed through its input Surface, with its output written by a
 * MediaMuxer into an MP4 file or descriptor.
 */
public class VideoEncoderCore {
    private static final String TAG = "VideoEncoderCore";
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int FRAME_RATE = 30;
    private static final int IFRAME_INTERVAL = 1;
    /**
     * In microseconds, so each dequeue waits at most 10 ms.
     */
    private static final int TIMEOUT_USEC = 10000;

    private final Surface mInputSurface;
    private final MediaMuxer mMuxer;
    private MediaCodec mEncoder;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private final FileDescriptor mFd;
    private int mTrackIndex = -1;
    private boolean mMuxerStarted;
    private int mFrameCount;

    public VideoEncoderCore(EncoderConfig config) throws IOException {
        mFd = config.getFd();
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, config.getWidth(), config.getHeight());
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.getBitRate());
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mInputSurface = mEncoder.createInputSurface();
        mEncoder.start();
        // A file descriptor takes precedence over an output file when both are set.
        if (mFd != null) {
            mMuxer = new MediaMuxer(mFd, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } else if (config.getOutputFile() != null) {
            mMuxer = new MediaMuxer(config.getOutputFile().getPath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } else {
            // The encoder is already started, and a failed constructor leaves no object to release
            // it later, so it is freed here.
            mEncoder.release();
            throw new IOException("no output for " + config);
        }
        // Normalises any angle into 0..359: -90 gives -90 % 360 = -90, then +360 = 270, then % 360
        // = 270; 450 gives 90.
        mMuxer.setOrientationHint(((config.getAngle() % 360) + 360) % 360);
        Location location = config.getLocation();
        if (location != null) {
            mMuxer.setLocation((float) location.getLatitude(), (float) location.getLongitude());
        }
    }

    public Surface getInputSurface() {
        return mInputSurface;
    }

    public FileDescriptor getFd() {
        return mFd;
    }

    /** Frames written to the muxer so far. */
    public int getFrameCount() {
        return mFrameCount;
    }

    /**
     * Moves all pending encoder output to the muxer. With endOfStream it signals the end and waits
     * for the last buffer.
     */
    public void drainEncoder(boolean endOfStream) {
        if (endOfStream) {
            mEncoder.signalEndOfInputStream();
        }
        while (true) {
            int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Without end of stream, no ready output ends the drain; at end of stream the loop
                // keeps polling until the flagged last buffer arrives.
                if (!endOfStream) {
                    break;
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (mMuxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = mEncoder.getOutputFormat();
                LogUtil.d(TAG, "encoder output format changed: " + newFormat);
                // Track and start happen together here, so the muxer starts only once, after the
                // codec reports its real output format.
                mTrackIndex = mMuxer.addTrack(newFormat);
                mMuxer.start();
                mMuxerStarted = true;
            } else if (encoderStatus < 0) {
                LogUtil.w(TAG, "unexpected result from dequeueOutputBuffer: " + encoderStatus);
            } else {
                ByteBuffer encodedData = mEncoder.getOutputBuffer(encoderStatus);
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                }
                // Codec config data is already part of the format passed to addTrack, so it is not
                // written as a sample.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    mBufferInfo.size = 0;
                }
                if (mBufferInfo.size != 0) {
                    if (!mMuxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }
                    // Bounds the buffer to this sample's bytes before the muxer reads it.
                    encodedData.position(mBufferInfo.offset);
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                    mFrameCount++;
                }
                // Every dequeued buffer goes back to the codec, written or not, or the encoder
                // would run out of output buffers.
                mEncoder.releaseOutputBuffer(encoderStatus, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    public void release() {
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            // Set to null so a second release call skips the encoder.
            mEncoder = null;
        }
        if (mMuxer != null) {
            try {
                // The muxer is stopped only if a track was added and it was started.
                if (mMuxerStarted) {
                    mMuxer.stop();
                }
                mMuxer.release();
            } catch (IllegalStateException e) {
                LogUtil.e(TAG, "muxer release failed", e);
            }
            mMuxerStarted = false;
        }
    }
}

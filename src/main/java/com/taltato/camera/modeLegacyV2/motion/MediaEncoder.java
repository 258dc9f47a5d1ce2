/*
 * Wraps an Android H.264 (AVC) encoder whose calls must follow the numbered order: initialize,
 * configure, then start, with output polled repeatedly and release at the end. Frames reach the
 * encoder in one of two ways. In one, input copies raw bytes into codec input buffers. In the
 * other, prepareEncoder binds an EGL window surface to the codec's input surface and the
 * doFrameAvailable methods draw a texture onto it. Encoded data is pulled without blocking through
 * output, which reports status through small integer codes instead of exceptions.
 */
package com.taltato.camera.modeLegacyV2.motion;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;

import com.taltato.common.glcontext.TextureRecoder.EglCore;
import com.taltato.common.glcontext.TextureRecoder.EncoderConfig;
import com.taltato.common.glcontext.TextureRecoder.WindowSurface;
import com.taltato.common.glcontext.glrender.BasicTexture;
import com.taltato.common.glcontext.glrender.GLES20Canvas;
import com.taltato.common.utils.LogUtil;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MediaEncoder {
    /**
     * Status codes returned by input and output; negative codec indices that match none of these
     * are passed back unchanged.
     */
    public static final int BUFFER_OK = 0;
    public static final int BUFFER_TOO_SMALL = -1;
    public static final int CODEC_NOT_INIT = -99;
    public static final int OUTPUT_FORMAT_UPDATE = 2;
    public static final int TRY_AGAIN_LATER = 1;
    private static final int I_FRAME_INTERVAL = 0;
    private static final int I_FRAME_INTERVAL_NUM = 10;
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final String TAG = "MediaEncoder";
    private MediaCodec.BufferInfo mBufferInfo;
    private int mBitrateMode;
    /**
     * A timeout of zero makes every dequeue call return at once instead of waiting for a buffer.
     */
    private long mBufferTimeout = 0;
    private GLES20Canvas mCanvas;
    private int mColorFormat;
    private MediaCodec mMediaCodec;
    private MediaFormat mMediaFormat;
    private EglCore mEglCore;
    private WindowSurface mInputWindowSurface;
    private boolean mInitialized = false;
    /**
     * Set by prepareEncoder so that drawn frames get timestamps counted from that moment.
     */
    private long mBaseTimeStamp = -1;
    private EncoderConfig mConfig;
    /**
     * Counts input calls so that a sync frame is requested on every tenth one.
     */
    private int mIntervalFrames;
    /**
     * Reusable parameter bundle that asks the running codec for a sync frame when passed to
     * setParameters.
     */
    private Bundle mKeyFrameParas;
    private int mProfile;

    private void showSupportedColorFormat(MediaCodecInfo.CodecCapabilities caps) {
        LogUtil.d(TAG, "supported color format: " + "size = " + caps.colorFormats.length);
        for (int c : caps.colorFormats) {
            LogUtil.d(TAG, "format: " + c);
        }
        LogUtil.d(TAG, "mColorFormat: " + mColorFormat);
    }

    /**
     * 1.Initialize MediaCodec.
     *
     * @param colorFormat color format to use, or -1 to pick one from the codec.
     * @throws IOException Error when createEncoderByType.
     */
    public void initialize(int colorFormat) throws IOException {
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        // With -1 the default is the flexible YUV420 format, replaced by semi-planar YUV420 if the
        // codec lists it among its capabilities.
        if (colorFormat == -1) {
            mColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
            MediaCodecInfo.CodecCapabilities caps =
                    mMediaCodec.getCodecInfo().getCapabilitiesForType(MIME_TYPE);
            for (int i = 0; i < caps.colorFormats.length; i++) {
                int c = caps.colorFormats[i];
                if (c == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                    mColorFormat = c;
                    break;
                }
            }
        } else {
            mColorFormat = colorFormat;
        }
        mBitrateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR;
        mProfile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        mKeyFrameParas = new Bundle();
        mKeyFrameParas.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        mBufferInfo = new MediaCodec.BufferInfo();
    }

    /** 2.Configure MediaCodec. */
    public void configure(int width, int height, int bitRate, int frameRate) {
        // Does nothing until initialize has created the codec.
        if (mMediaCodec == null) {
            LogUtil.w(TAG, "configure, MediaCodec is null ");
            return;
        }
        // The format is built only on the first call; later calls reconfigure with the stored
        // format and ignore the new size and rates.
        if (mMediaFormat == null) {
            // The requested bit rate is doubled before use, so 4,000,000 is configured as
            // 8,000,000.
            bitRate *= 2;
            LogUtil.w(
                    TAG,
                    "configure, mimeType = "
                            + MIME_TYPE
                            + ", width = "
                            + width
                            + ", height = "
                            + height
                            + ", bitrate = "
                            + bitRate
                            + ", "
                            + "frameRate = "
                            + frameRate);
            mMediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            mMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            mMediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            mMediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
            mMediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
            LogUtil.w(
                    TAG,
                    "configure, colorFormat = "
                            + mColorFormat
                            + ", codec name:"
                            + mMediaCodec.getName()
                            + ", frameInterval = "
                            + I_FRAME_INTERVAL
                            + ", bitrateMode = "
                            + mBitrateMode
                            + ", profile = "
                            + mProfile);
            mMediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, mBitrateMode);
            mMediaFormat.setInteger(MediaFormat.KEY_PROFILE, mProfile);
        }
        mMediaCodec.configure(mMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // Marks the codec as configured; start, input, output and flush check this flag.
        mInitialized = true;
    }

    /** 3.Start MediaCodec. */
    public void start() {
        if (!mInitialized) {
            LogUtil.w(TAG, "start, encoder not initialized");
            return;
        }
        mMediaCodec.start();
    }

    /**
     * 4.Write the byte array to the buffer, Input.
     *
     * @param buf byte array.
     * @param len the lenght of byte array.
     * @param pts timestamp.
     * @return Writes state information.
     */
    public int input(byte[] buf, int len, long pts) {
        if (!mInitialized) {
            LogUtil.w(TAG, "input, encoder not initialized");
            return CODEC_NOT_INIT;
        }
        mIntervalFrames++;
        // Starting from zero, the counter reaches 10 on the tenth call, resets, and triggers a
        // sync-frame request, which repeats on calls 20, 30 and so on.
        if (I_FRAME_INTERVAL_NUM == mIntervalFrames) {
            mIntervalFrames = 0;
            mMediaCodec.setParameters(mKeyFrameParas);
        }
        // Returns a buffer index, or a negative codec code if no buffer is free right now, since
        // the timeout is zero.
        int index = mMediaCodec.dequeueInputBuffer(mBufferTimeout);
        if (index >= 0) {
            ByteBuffer buffer = mMediaCodec.getInputBuffer(index);
            if (buffer == null) {
                return BUFFER_TOO_SMALL;
            }
            ((Buffer) buffer).clear();
            // check buffer size
            if (buffer.capacity() < len) {
                LogUtil.w(
                        TAG,
                        "input, "
                                + "input data's capacity too small, capacity = "
                                + buffer.capacity()
                                + ", len = "
                                + len);
                // release current frame
                mMediaCodec.queueInputBuffer(index, 0, 0, pts, 0);
                return BUFFER_TOO_SMALL;
            }

            // push data to buffer
            buffer.put(buf, 0, len);
            mMediaCodec.queueInputBuffer(index, 0, len, pts, 0);
            return BUFFER_OK;
        }
        // No input buffer was available, so the codec's negative index is returned to the caller.
        return index;
    }

    /**
     * 5.Read data from buffer, Output.
     *
     * @param buf byte array.
     * @param bufLength receives the size of the data read.
     * @param pts timestamp.
     * @param frameType receives 1 for a key frame, otherwise 0.
     * @return Read state information.
     */
    public int output(byte[] buf, int[] bufLength, long[] pts, byte[] frameType) {
        if (!mInitialized) {
            LogUtil.w(TAG, "output, encoder not initialized");
            return CODEC_NOT_INIT;
        }
        // read data
        int index = mMediaCodec.dequeueOutputBuffer(mBufferInfo, mBufferTimeout);

        if (index >= 0) {
            // The caller's array must hold the whole encoded frame; otherwise the buffer is
            // released and the frame is lost.
            if (mBufferInfo.size > buf.length) {
                LogUtil.w(
                        TAG,
                        "output, output data's length too small, data.length = "
                                + buf.length
                                + ", BufferInfo.size = "
                                + mBufferInfo.size);
                // release current frame
                mMediaCodec.releaseOutputBuffer(index, false);
                return BUFFER_TOO_SMALL;
            }
            ByteBuffer buffer = mMediaCodec.getOutputBuffer(index);
            if (buffer == null) {
                return BUFFER_TOO_SMALL;
            }
            ((Buffer) buffer).position(mBufferInfo.offset);
            ((Buffer) buffer).limit(mBufferInfo.offset + mBufferInfo.size);

            // get buffer data
            buffer.get(buf, 0, mBufferInfo.size);

            // output data
            bufLength[0] = mBufferInfo.size;
            pts[0] = mBufferInfo.presentationTimeUs;
            // The key-frame flag is bit value 1, so the masked result equals 1 exactly when the
            // flag is set.
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == 1) {
                frameType[0] = 1;
            } else {
                frameType[0] = 0;
            }
            // Every dequeued output buffer must be released so the codec can reuse it.
            mMediaCodec.releaseOutputBuffer(index, false);
            return BUFFER_OK;
        } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // Replaces the configured format with the codec's actual output format, which
            // getMediaFormat then returns.
            mMediaFormat = mMediaCodec.getOutputFormat();
            return OUTPUT_FORMAT_UPDATE;
        } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return TRY_AGAIN_LATER;
        }

        // Any other negative index, one that matches none of the cases above, is logged and
        // returned raw.
        LogUtil.e(TAG, "output, index = " + index);
        return index;
    }

    /**
     * Get MediaFormat.
     *
     * @return MediaFormat
     */
    public MediaFormat getMediaFormat() {
        return mMediaFormat;
    }

    /**
     * Ignored unless configure has run.
     */
    public void flush() {
        if (!mInitialized) {
            return;
        }
        mMediaCodec.flush();
    }

    public void release() {
        // The codec is stopped and released first, and then the surface and EGL objects that fed
        // it are released; afterwards input and output return CODEC_NOT_INIT.
        if (mMediaCodec != null) {
            mMediaCodec.stop();
            mMediaCodec.release();
            mInitialized = false;
            mMediaCodec = null;
        }
        if (mInputWindowSurface != null) {
            mInputWindowSurface.release();
            mInputWindowSurface = null;
        }
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
    }

    /**
     * Do Preparation of OpenGL.
     *
     * @param config Configuration information.
     */
    public void prepareEncoder(EncoderConfig config) {
        // Create an EGL context drawing into the MediaCodec input surface.
        mEglCore = new EglCore(config.getEglContext(), 1);
        // createInputSurface must be called after configure and before start, so this method
        // belongs between those two steps.
        mInputWindowSurface =
                new WindowSurface(mEglCore, mMediaCodec.createInputSurface(), true);
        // Makes the codec-backed surface current on the calling thread so that later GL drawing
        // lands in the encoder; the doFrameAvailable methods rely on being called on that same
        // thread.
        mInputWindowSurface.makeCurrent();

        mCanvas = new GLES20Canvas();
        mCanvas.setSize(config.getWidth(), config.getHeight());

        mConfig = config;
        LogUtil.d(
                TAG,
                "mirror:"
                        + config.isMirror()
                        + ", front:"
                        + config.isFront()
                        + ", orientation:"
                        + mConfig.getAngle());
        // Returns at once until prepareEncoder has created the surface, which also guarantees that
        // the base timestamp is set.
        mBaseTimeStamp = System.nanoTime();
    }

    /** Encode the image. */
    public void doFrameAvailable() {
        if (mInputWindowSurface == null) {
            return;
        }

        // Time since prepareEncoder, in nanoseconds, used as the frame's presentation time.
        final long timestampNanos = System.nanoTime() - mBaseTimeStamp;
        int x = 0;
        int y = 0;
        int w = mConfig.getWidth();
        int h = mConfig.getHeight();

        mCanvas.save();
        // Translating to the centre, scaling x, and translating back reflects the image across its
        // vertical centre line; with w = 720, a point at x = 100 moves to x = 620.
        mCanvas.translate(x + w / 2, y + h / 2);
        // mirror
        int mirror = (mConfig.isMirror() && mConfig.isFront()) ? -1 : 1;
        mCanvas.scale(mirror, 1, 1);
        mCanvas.translate(-(x + w / 2), -(y + h / 2));

        mCanvas.drawTexture(mConfig.getTexture(), 0, 0, w, h);
        mCanvas.restore();
        // The presentation time must be set before swapBuffers, because the swap submits the drawn
        // frame to the encoder with that time.
        mInputWindowSurface.setPresentationTime(timestampNanos);
        mInputWindowSurface.swapBuffers();
    }

    /**
     * Same drawing and submission as the overload above, but it draws the given texture instead of
     * the config's texture and also does nothing when that texture is null.
     */
    public void doFrameAvailable(BasicTexture baseTexture) {
        if (mInputWindowSurface == null || baseTexture == null) {
            return;
        }

        final long timestampNanos = System.nanoTime() - mBaseTimeStamp;
        int x = 0;
        int y = 0;
        int w = mConfig.getWidth();
        int h = mConfig.getHeight();

        mCanvas.save();
        mCanvas.translate(x + w / 2, y + h / 2);
        // mirror
        int mirror = (mConfig.isMirror() && mConfig.isFront()) ? -1 : 1;
        mCanvas.scale(mirror, 1, 1);
        mCanvas.translate(-(x + w / 2), -(y + h / 2));

        mCanvas.drawTexture(baseTexture, 0, 0, w, h);
        mCanvas.restore();
        mInputWindowSurface.setPresentationTime(timestampNanos);
        mInputWindowSurface.swapBuffers();
    }
}

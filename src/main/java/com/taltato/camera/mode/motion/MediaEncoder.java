/*
 * Wraps an HEVC MediaCodec encoder that takes frames either as raw byte arrays or as GL textures
 * drawn onto the codec's input surface. Call initialize, then configure and start, before any
 * input or output. Byte-array input goes through input, and encoded frames come back through
 * output as status codes, with results written into caller-supplied arrays. For texture input,
 * prepareEncoder builds an EGL context and window surface on the codec, and each doFrameAvailable
 * call draws one frame, optionally mirrored, and stamps it with the nanoseconds elapsed since
 * prepareEncoder. Finally, release tears down the codec, then the surface, then the EGL core.
 */
package com.taltato.camera.mode.motion;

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
import java.nio.ByteBuffer;

public class MediaEncoder {
    public static final int BUFFER_OK = 0;
    public static final int OUTPUT_FORMAT_UPDATE = 2;
    public static final int TRY_AGAIN_LATER = 1;
    public static final int CODEC_NOT_INIT = -99;
    public static final int BUFFER_TOO_SMALL = -1;

    private static final String TAG = "MediaEncoder";
    private static final int I_FRAME_INTERVAL = 0;
    private static final int I_FRAME_INTERVAL_NUM = 10;
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_HEVC;
    /**
     * A timeout of zero makes every dequeue call return at once, so callers must poll and handle
     * TRY_AGAIN_LATER rather than block.
     */
    private long mBufferTimeout = 0;
    private MediaCodec mMediaCodec;
    private MediaFormat mMediaFormat;
    private MediaCodec.BufferInfo mBufferInfo;
    /**
     * Counts input calls since the last sync-frame request and wraps to 0 on every tenth call.
     */
    private int mIntervalFrames;
    private Bundle mKeyFrameParas;
    /**
     * Set by configure, not by initialize, and cleared by release; start, input, output and flush
     * check it.
     */
    private boolean mInitialized = false;
    private int mColorFormat;
    private int mBitrateMode;
    private int mProfile;
    private EglCore mEglCore;
    private WindowSurface mInputWindowSurface;
    private GLES20Canvas mCanvas;
    private EncoderConfig mConfig;
    /**
     * Stays at -1 until prepareEncoder records the base time for texture frame timestamps.
     */
    private long mBaseTimeStamp = -1;

    /**
     * Logs every color format the codec lists for the MIME type, then the format chosen in
     * mColorFormat.
     */
    private void showSupportedColorFormat(MediaCodecInfo.CodecCapabilities caps) {
        LogUtil.d(TAG, "supported color format: size = " + caps.colorFormats.length);
        for (int format : caps.colorFormats) {
            LogUtil.d(TAG, "format: " + format);
        }
        LogUtil.d(TAG, "mColorFormat: " + mColorFormat);
    }

    /**
     * configure需要的准备动作
     */
    public void initialize(int format) throws IOException {
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);

        // With -1, the flexible YUV420 format is the fallback and is replaced only if the codec
        // lists SemiPlanar; any other value is used without checking codec support.
        if (format == -1) {
            // format为-1时，则设定默认的参数，编码器支持NV12时优先使用NV12
            mColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
            MediaCodecInfo codecInfo =  mMediaCodec.getCodecInfo();
            MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(MIME_TYPE);
            int size = caps.colorFormats.length;
            for (int i = 0; i < size; i++) {
                if (caps.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                    mColorFormat = caps.colorFormats[i];
                    break;
                }
            }
        } else {
            mColorFormat = format;
        }

        mBitrateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR;
        mProfile = 8;
        LogUtil.w(TAG, "mProfile: " + mProfile + " MIME_TYPE:" + MIME_TYPE);

        // One bundle is built here and reused by input for every key-frame request.
        mKeyFrameParas = new Bundle();
        mKeyFrameParas.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);

        mBufferInfo = new MediaCodec.BufferInfo();
    }

    /**
     * 在initialize()之后使用
     * input和output之前使用
     */
    public void configure(int width, int height, int bitrate, int frameRate) {
        if (mMediaCodec == null) {
            LogUtil.w(TAG, "configure, MediaCodec is null ");
            return;
        }

        /**
         * configure结束后, mMediaFormat会一直存在
         */
        if (mMediaFormat == null) {
            // The bitrate is scaled only when the format is first built, so 4,000,000 becomes
            // 6,000,000; later configure calls reuse the stored format and ignore their width,
            // height, bitrate and frame rate arguments.
            bitrate = (int) (1.5 * bitrate);
            LogUtil.w(TAG, "configure, mimeType = " + MIME_TYPE
                                + ", width = " + width + ", height = " + height
                                + ", bitrate = " + bitrate + ", frameRate = " + frameRate);
            mMediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            mMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            mMediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            mMediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
            mMediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
            LogUtil.w(TAG, "configure, colorFormat = " + mColorFormat
                                + ", codec name:" + mMediaCodec.getName()
                                + ", frameInterval = " + I_FRAME_INTERVAL
                                + ", bitrateMode = " + mBitrateMode
                                + ", profile = " + mProfile);

            mMediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, mBitrateMode);
            mMediaFormat.setInteger(MediaFormat.KEY_PROFILE, mProfile);
        }

        // No surface is passed here, so prepareEncoder must create the input surface afterward if
        // texture input is used.
        mMediaCodec.configure(mMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mInitialized = true;
    }

    /**
     * 在configure()之后使用
     * input和output之前使用
     */
    public void start() {
        if (!mInitialized) {
            LogUtil.w(TAG, "start, encoder not initialized");
            return;
        }
        mMediaCodec.start();
    }

    /**
     * 每I_FRAME_INTERVAL_NUM帧请求一次关键帧
     */
    public int input(byte[] inputData, int len, long pts) {
        if (!mInitialized) {
            LogUtil.w(TAG, "input, encoder not initialized");
            return MediaEncoder.CODEC_NOT_INIT;
        }

        // With I_FRAME_INTERVAL_NUM at 10, calls 10, 20, 30 and so on each request a sync frame
        // before their data is queued.
        mIntervalFrames ++;
        if (I_FRAME_INTERVAL_NUM == mIntervalFrames) {
            mIntervalFrames = 0;
            mMediaCodec.setParameters(mKeyFrameParas);
        }

        int inputIndex = mMediaCodec.dequeueInputBuffer(mBufferTimeout);
        if (inputIndex >= 0) {
            ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(inputIndex);
            if (inputBuffer == null) {
                return MediaEncoder.BUFFER_TOO_SMALL;
            }
            inputBuffer.clear();
            // An oversized frame is dropped, but the dequeued buffer is still queued back empty so
            // the codec gets its index back.
            if (inputBuffer.capacity() < len) {
                LogUtil.w(TAG, "input, input data's capacity too small, capacity = " + inputBuffer.capacity()
                        + ", len = " + len);
                mMediaCodec.queueInputBuffer(
                        inputIndex,
                        0, // offset
                        0, // size
                        pts,
                        0);
                return MediaEncoder.BUFFER_TOO_SMALL;
            }

            inputBuffer.put(inputData, 0, len);
            mMediaCodec.queueInputBuffer(
                    inputIndex,
                    0, // offset
                    len,
                    pts,
                    0);
            return MediaEncoder.BUFFER_OK;
        }
        // A negative index from dequeueInputBuffer, such as the one for no free buffer, is
        // returned unchanged.
        return inputIndex;
    }

    /**
     * 取出一帧编码数据，isMetaFrame[0]为1时表示关键帧
     */
    public int output(byte[] outputData, int[] lenArray, long[] ptsArray, byte[] isMetaFrame) {
        if (!mInitialized) {
            LogUtil.w(TAG, "output, encoder not initialized");
            return MediaEncoder.CODEC_NOT_INIT;
        }

        int outputIndex = mMediaCodec.dequeueOutputBuffer(mBufferInfo, mBufferTimeout);
        if (outputIndex >= 0) {
            // A frame larger than the caller's array is discarded after its buffer is released, so
            // that encoded frame is lost.
            if (mBufferInfo.size > outputData.length) {
                LogUtil.w(TAG, "output, output data's length too small, data.length = "
                        + outputData.length + ", BufferInfo.size = " + mBufferInfo.size);
                mMediaCodec.releaseOutputBuffer(outputIndex, false /* render */);
                return MediaEncoder.BUFFER_TOO_SMALL;
            }

            ByteBuffer outputBuffer = mMediaCodec.getOutputBuffer(outputIndex);
            if (outputBuffer == null) {
                return MediaEncoder.BUFFER_TOO_SMALL;
            }
            // The valid bytes sit at offset through offset plus size inside the codec buffer, and
            // they are copied to the start of outputData.
            outputBuffer.position(mBufferInfo.offset);
            outputBuffer.limit(mBufferInfo.offset + mBufferInfo.size);
            outputBuffer.get(outputData, 0, mBufferInfo.size);
            lenArray[0] = mBufferInfo.size;
            ptsArray[0] = mBufferInfo.presentationTimeUs;
            // The key-frame flag is tested as a bit mask, so other flags set on the same buffer do
            // not hide it.
            isMetaFrame[0] = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME ? (byte)1 : (byte)0;
            mMediaCodec.releaseOutputBuffer(outputIndex, false /* render */);
            return MediaEncoder.BUFFER_OK;
        }

        if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // After this, getMediaFormat returns the codec's output format instead of the one
            // built in configure.
            mMediaFormat = mMediaCodec.getOutputFormat();
            return MediaEncoder.OUTPUT_FORMAT_UPDATE;
        } else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return MediaEncoder.TRY_AGAIN_LATER;
        }
        // Any other negative index is logged as an error and passed back to the caller.
        LogUtil.e(TAG, "output, index = "  + outputIndex);
        return outputIndex;
    }

    public MediaFormat getMediaFormat() {
        return mMediaFormat;
    }

    /** The info of the last output buffer dequeued, set up by initialize. */
    public MediaCodec.BufferInfo getBufferInfo() {
        return mBufferInfo;
    }

    public void flush() {
        if (!mInitialized) {
            return;
        }
        mMediaCodec.flush();
    }

    /**
     * input和output结束之后，可以释放
     */
    public void release() {
        // The codec is stopped before it is released, and mInitialized is cleared so later calls
        // return early.
        if (mMediaCodec != null) {
            mMediaCodec.stop();
            mMediaCodec.release();
            mInitialized = false;
            mMediaCodec = null;
        }
        // The window surface is released before the EGL core it was created with.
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
     * This needs a codec that has been configured but not yet started, because createInputSurface
     * is called on mMediaCodec here.
     */
    public void prepareEncoder(EncoderConfig config) {
        // flag 1: recordable EGL config
        mEglCore = new EglCore(config.getEglContext(), 1);
        mInputWindowSurface = new WindowSurface(mEglCore, mMediaCodec.createInputSurface(), true);

        // The new surface is made current so that the GL canvas created next draws into the
        // encoder input.
        mInputWindowSurface.makeCurrent();
        mCanvas = new GLES20Canvas();
        mCanvas.setSize(config.getWidth(), config.getHeight());
        mConfig = config;
        LogUtil.d(TAG, "mirror:" + config.isMirror() + ", front:" + config.isFront() + ", orientation:" + mConfig.getAngle());
        // Frame timestamps are measured from here in nanoseconds, so a frame drawn 33,000,000 ns
        // later gets that value as its presentation time.
        mBaseTimeStamp = System.nanoTime();
    }

    public void doFrameAvailable() {
        if(mInputWindowSurface == null) {
            return;
        }

        // Returns early when prepareEncoder has not run, since the surface would still be null.
        long timeStamp = (System.nanoTime() - mBaseTimeStamp);

        // Saving and restoring around the transform stops the mirror scale from piling up from one
        // frame to the next.
        mCanvas.save();
        int w = mConfig.getWidth();
        int h = mConfig.getHeight();
        int left = 0;
        int top = 0;
        int centerX = w / 2 + left;
        int centerY = h / 2 + top;
        // 前置镜像时围绕中心水平翻转
        mCanvas.translate(centerX, centerY);
        // The flip applies only when mirroring is on and the front camera is in use; the net map
        // is x to w minus x, so with w 1080, x 0 lands at 1080.
        int flag = mConfig.isMirror() && mConfig.isFront() ? -1 : 1;
        mCanvas.scale(flag, 1f, 1f);
        mCanvas.translate(-centerX, -centerY);
        mCanvas.drawTexture(mConfig.getTexture(), left, top, w, h);
        mCanvas.restore();

        // The timestamp is set on the surface before swapBuffers, which submits the drawn frame to
        // the encoder.
        mInputWindowSurface.setPresentationTime(timeStamp);
        mInputWindowSurface.swapBuffers();
    }

    /**
     * Does the same as the version without arguments, but draws the given texture instead of the
     * one in the config, and skips a null texture.
     */
    public void doFrameAvailable(BasicTexture texture) {
        if((mInputWindowSurface == null) || (texture == null)) {
            return;
        }

        long timeStamp = (System.nanoTime() - mBaseTimeStamp);

        mCanvas.save();
        int w = mConfig.getWidth();
        int h = mConfig.getHeight();
        int left = 0;
        int top = 0;
        int centerX = w / 2 + left;
        int centerY = h / 2 + top;
        // 前置镜像时围绕中心水平翻转
        mCanvas.translate(centerX, centerY);
        int flag = mConfig.isMirror() && mConfig.isFront() ? -1 : 1;
        mCanvas.scale(flag, 1f, 1f);
        mCanvas.translate(-centerX, -centerY);
        mCanvas.drawTexture(texture, left, top, w, h);
        mCanvas.restore();

        mInputWindowSurface.setPresentationTime(timeStamp);
        mInputWindowSurface.swapBuffers();
    }
}

/*
 * Builds a motion photo by writing cached encoded video frames into a temporary MP4 with
 * MediaMuxer, saving the still JPEG to a temporary file, writing XMP metadata into that JPEG and
 * then concatenating the JPEG bytes followed by the MP4 bytes. generateMotionPhoto saves the
 * result under the camera folder and returns its path. getMotionPhotoBytes returns the combined
 * bytes without saving them. Both follow the same order: createMp4File, then createJpgFile, then
 * saveMotionPhoto. The muxer and its track index live in instance fields shared by the MP4
 * helpers, so one instance handles one conversion at a time.
 */
package com.taltato.common.motion;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.text.TextUtils;

import com.taltato.common.ByteCache;
import com.taltato.common.MotionPhotoData;
import com.taltato.common.motion.xmp.XmpBuilder;
import com.taltato.common.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MotionPhotoMaker {
    private final static String TAG = "MotionPhotoMaker";
    /**
     * When true, the XMP block is not written and the temporary JPEG and MP4 are kept on disk.
     */
    private static final boolean sKeepFileDebug = false;

    /**
     * Set by initMediaMuxer, used by writeDataToMediaMuxer and cleared by releaseMediaMuxer.
     * mMuxerStopped tells createMp4File whether the MP4 was finalized.
     */
    private MediaMuxer mMediaMuxer;
    private int mVideoTrackIndex = -1;
    private boolean mMuxerStopped = false;

    public MotionPhotoMaker() {

    }

    public String generateMotionPhoto(MotionPhotoData data, MediaFormat mediaFormat) {
        long startMs = System.currentTimeMillis();
        // No temporary files are created when the data is missing or incomplete.
        if (data == null || !data.isDataAllAdded()) {
            LogUtil.w(TAG, "generate motion photo, data = " + data);
            return null;
        }

        // One-element out-parameter: writeDataToMediaMuxer overwrites it with half the written
        // clip duration once an MP4 is being made.
        long[] offsetUs = new long[1];
        offsetUs[0] = data.getTimestamp();

        // save mp4 file
        String mp4FilePath = createMp4File(data.getMovie(), offsetUs, data.getOrientation(), mediaFormat);
        // save jpg file
        String jpgFilePath = createJpgFile(data.getJpg());
        // save motion photo
        byte[] motionPhotoData = saveMotionPhoto(jpgFilePath, mp4FilePath, offsetUs[0]);

        // saveJpegData returns null when storage is short, and then null is also returned here.
        String filePath = MotionUtil.saveJpegData(MotionUtil.getOutputMoviePhotoFilePath(), motionPhotoData);
        LogUtil.d(TAG, "generate motion photo, time = " + (System.currentTimeMillis() - startMs)
                + ", filePath = " + filePath + ", mp4FilePath=" + mp4FilePath);

        return filePath;
    }

    /**
     * The track and orientation hint are set before start(), which MediaMuxer requires. Returns
     * the new MP4 path, or null if the muxer could not be opened.
     */
    private String initMediaMuxer(int rotation, MediaFormat mediaFormat) {
        String mp4FilePath = MotionUtil.getOutputMovieExternalDataFilePath();
        LogUtil.d(TAG, "init media muxer, target file path = " + mp4FilePath);
        try {
            mMediaMuxer = new MediaMuxer(mp4FilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            LogUtil.e(TAG, "init media muxer error, e = ", e);
            return null;
        }

        mVideoTrackIndex = mMediaMuxer.addTrack(mediaFormat);
        mMediaMuxer.setOrientationHint(rotation);
        mMediaMuxer.start();

        return mp4FilePath;
    }

    /**
     * Each record in the cache is a 4-byte little-endian length, an 8-byte little-endian timestamp
     * in microseconds, a 1-byte key-frame flag, and then the frame body.
     */
    private void writeDataToMediaMuxer(ByteCache data, long[] timestampUs) {
        int offset = 0;
        int length = 0;
        long beginTsUs = 0L;
        boolean foundKeyFrame = false;
        long timeUs = 0L;
        byte keyFrame;
        byte[] bytes = data.buffer;
        int nFrame = 0;

        // data.offset marks the end of the bytes written into the cache, so reading stops there.
        while (offset < data.offset) {
            // Read length
            length = MotionUtil.byteArrayToInt(bytes, offset);
            offset += 4;

            // Read timestamp
            timeUs = MotionUtil.byteArrayToLong(bytes, offset);
            offset += 8;

            // Read keyframe flag, also used as the sample flags
            keyFrame = bytes[offset];
            offset += 1;

            // Read data body
            byte[] frameBytes = new byte[length];
            System.arraycopy(bytes, offset, frameBytes, 0, length);
            ByteBuffer frame = ByteBuffer.wrap(frameBytes);
            // Together with the 13 header bytes, this advances by exactly data.size per record,
            // whatever the frame length is.
            offset += (data.size - 13);

            // skip frames until the first key frame
            if (!foundKeyFrame) {
                if (keyFrame != 0) {
                    beginTsUs = timeUs;
                    foundKeyFrame = true;
                } else
                    continue;
            }

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.offset = 0;
            info.size = length;
            // The raw flag byte is passed as the MediaCodec flags, so a nonzero value marks the
            // sample as a sync frame.
            info.flags = keyFrame;
            info.presentationTimeUs = timeUs - beginTsUs;
            LogUtil.d(TAG, "frames:" + nFrame + ", keyframe:" + (int) keyFrame);
            nFrame++;
            try {
                mMediaMuxer.writeSampleData(mVideoTrackIndex, frame, info);
            } catch (Exception e) {
                LogUtil.e(TAG, "writeDataToMediaMuxer: ", e);
                // The first failed write ends the loop, and the frames after it are dropped.
                break;
            }
        }
        // For example, if the first key frame is at 1,000,000 us and the last record is at
        // 3,000,000 us, the duration is 2,000,000 and the still image is placed at 1,000,000 us.
        long totalDuration = timeUs - beginTsUs;
        timestampUs[0] = totalDuration / 2;
        LogUtil.d(TAG, "jpeg timestamp offset on video(us):" + timestampUs[0] +
                "movie duration(us) = " + totalDuration + ", frame number = " + nFrame);
    }

    /**
     * stop finalizes the MP4 before release. A failure in either is logged, a successful stop is
     * recorded, and the field is cleared so a second call does nothing.
     */
    private void releaseMediaMuxer() {
        if (mMediaMuxer == null) {
            return;
        }

        try {
            mMediaMuxer.stop();
            mMuxerStopped = true;
        } catch (Exception e) {
            LogUtil.e(TAG, "releaseMediaMuxer: ", e);
        }
        try {
            mMediaMuxer.release();
        } catch (Exception e) {
            LogUtil.e(TAG, "releaseMediaMuxer: ", e);
        }
        mMediaMuxer = null;
    }

    /**
     * Returns the path of a finalized MP4, or null when there is no movie cache or the muxer did
     * not stop cleanly.
     */
    private String createMp4File(ByteCache movie, long[] timestampUs, int rotation, MediaFormat mediaFormat) {
        if (movie == null) {
            LogUtil.w(TAG, "create mp4 file, movie cache is null");
            return null;
        }

        String filePath;
        // Reset first so that a successful stop from an earlier call is not counted for this one.
        mMuxerStopped = false;
        filePath = initMediaMuxer(rotation, mediaFormat);
        writeDataToMediaMuxer(movie, timestampUs);
        releaseMediaMuxer();
        // An MP4 whose muxer never stopped is not finalized, so the partial file is removed
        // instead of being appended to the photo.
        if (filePath != null && !mMuxerStopped) {
            new File(filePath).delete();
            filePath = null;
        }

        LogUtil.d(TAG, "save mp4 file, file path = " + filePath);

        return filePath;
    }

    /**
     * Returns the temporary JPEG path, or null if saveJpegData fails.
     */
    private String createJpgFile(byte[] jpg) {
        String filePath = MotionUtil.saveJpegData(MotionUtil.getOutputImageExternalDataFilePath(), jpg);
        LogUtil.d(TAG, "save jpg file, file path = " + filePath);
        return filePath;
    }

    // photo(.jpg) followed by video(.mp4), offset = size of video
    private byte[] saveMotionPhoto(String photPath, String videoPath, long timestampUs) {
        // When either part is missing, the temporary JPEG is removed so it does not remain in the
        // cache.
        if (TextUtils.isEmpty(photPath) || TextUtils.isEmpty(videoPath)) {
            LogUtil.w(TAG, "save motion photo, jpg file path = " + photPath + ", mp4 file path = " + videoPath);
            if (!sKeepFileDebug && !TextUtils.isEmpty(photPath)) {
                new File(photPath).delete();
            }
            return null;
        }

        File photo = new File(photPath);
        if (!photo.exists()) {
            LogUtil.w(TAG, "save motion photo, jpg file not exist.");
            return null;
        }

        File video = new File(videoPath);
        if (!video.exists()) {
            LogUtil.w(TAG, "save motion photo, mp4 file not exist.");
            return null;
        }

        // The video length is what goes into the XMP offset, because the MP4 is appended after the
        // JPEG.
        int offset = (int) video.length();
        LogUtil.w(TAG, "save motion photo, motion photo mark = " + 1
                + ", offset = " + offset + ", timestampUs = " + timestampUs);

        XmpBuilder builder = new XmpBuilder();
        builder.setMotionPhotoMark(1);
        builder.setMotionVideoOffset(offset);
        builder.setMotionPhotoPresentationTimestampUs(timestampUs);

        // The XMP must be written into the JPEG file before the file is read below, so the
        // returned bytes carry the metadata.
        if (!sKeepFileDebug) {
            builder.writeXMPMeta(photPath);
        }

        byte[] buffer = new byte[16384];
        int len;

        ByteArrayOutputStream output = null;
        FileInputStream photoInput = null;
        FileInputStream videoInput = null;
        try {
            output = new ByteArrayOutputStream();
            // photo first
            photoInput = new FileInputStream(photo);
            // Copies in chunks of 16 KB until read reports end of stream.
            while ((len = photoInput.read(buffer)) > 0) {
                output.write(buffer, 0, len);
            }
            //video then
            videoInput = new FileInputStream(video);
            while ((len = videoInput.read(buffer)) > 0) {
                output.write(buffer, 0, len);
            }
            output.flush();
            return output.toByteArray();
        } catch (FileNotFoundException e) {
            LogUtil.e(TAG, "save motion photo, FileNotFoundException e = ", e);
        } catch (IOException e) {
            LogUtil.e(TAG, "save motion photo, IOException e = ", e);
        } finally {
            MotionUtil.flushSilent(output);
            MotionUtil.closeSilent(output);
            MotionUtil.closeSilent(photoInput);
            MotionUtil.closeSilent(videoInput);
            // delete temp file
            if (!sKeepFileDebug) {
                if (photo.exists()) {
                    photo.delete();
                }
                if (video.exists()) {
                    video.delete();
                }
            }
        }

        return null;
    }

    // builds the motion photo bytes without saving them
    public byte[] getMotionPhotoBytes(Context context, MotionPhotoData data) {
        long startMs = System.currentTimeMillis();
        if (data == null || !data.isDataAllAdded()) {
            LogUtil.w(TAG, "get motion photo bytes, data = " + data);
            return null;
        }

        long[] offsetUs = new long[1];

        // save mp4 file
        MediaFormat mediaFormat = data.getMediaFormat();
        String mp4FilePath = createMp4File(data.getMovie(), offsetUs, data.getOrientation(), mediaFormat);
        // save jpg file
        String jpgFilePath = createJpgFile(data.getJpg());
        // save motion photo
        byte[] motionPhotoBytes = saveMotionPhoto(jpgFilePath, mp4FilePath, offsetUs[0]);

        LogUtil.d(TAG, "get motion photo bytes, time = " + (System.currentTimeMillis() - startMs)
                + ", bytes = " + motionPhotoBytes);

        return motionPhotoBytes;
    }
}

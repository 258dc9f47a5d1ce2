/*
 * Builds a motion photo by turning buffered encoded video frames into an MP4, pairing it with a
 * JPEG, and returning or saving one byte array that holds the JPEG followed by the MP4. Both
 * public entry points run the same pipeline. createMp4File drives initMediaMuxer,
 * writeDataToMediaMuxer and releaseMediaMuxer in that order. createJpgFile writes the still to a
 * temporary file. saveMotionPhoto stamps XMP metadata into the JPEG, concatenates the two files in
 * memory and deletes both temporaries. The muxer and its track index are instance fields shared
 * across these steps, so calls on one instance must not overlap.
 */
package com.taltato.camera.modeLegacyV2.motion;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.taltato.common.ByteCache;
import com.taltato.common.MotionPhotoData;
import com.taltato.common.MotionUtil;
import com.taltato.common.motion.xmp.XmpBuilder;
import com.taltato.common.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MotionPhotoMaker {

    private static final String TAG = "MotionPhotoMaker";

    private static final boolean sKeepFileDebug = false;

    private MediaMuxer mMediaMuxer;
    private int mVideoTrackIndex = -1;

    /**
     * Returns the path that MotionUtil.saveJpegData reports for the finished photo. The movie is
     * encoded with the caller's MediaFormat, not the one stored in the data object.
     */
    public String generateMotionPhoto(@Nullable MotionPhotoData motionPhotoData, @Nullable MediaFormat mediaFormat) {
        long begin = System.currentTimeMillis();
        if (motionPhotoData == null || !motionPhotoData.isDataAllAdded()) {
            LogUtil.w(TAG, "generate motion photo, data = " + motionPhotoData);
            return null;
        }
        // One-element array used as an out parameter. It starts at the data's timestamp, and
        // writeDataToMediaMuxer replaces it with half the written video's duration whenever an MP4
        // is produced.
        long[] offset = new long[1];
        offset[0] = motionPhotoData.getTimestamp();
        String mp4FilePath = createMp4File(motionPhotoData.getMovie(), offset, motionPhotoData.getOrientation(), mediaFormat);
        byte[] photoBytes = saveMotionPhoto(createJpgFile(motionPhotoData.getJpg()), mp4FilePath, offset[0]);
        // photoBytes is null here when any earlier step failed.
        String filePath = MotionUtil.saveJpegData(MotionUtil.getOutputMoviePhotoFilePath(), photoBytes);
        LogUtil.d(TAG, "generate motion photo, time = " + (System.currentTimeMillis() - begin) + ", filePath = " + filePath + ", mp4FilePath=" + mp4FilePath);
        return filePath;
    }

    /**
     * Returns the output path, or null when the MediaMuxer constructor throws IOException. On
     * success the muxer is already started, so only writing samples, stopping and releasing
     * remain.
     */
    private String initMediaMuxer(int orientation, @NonNull MediaFormat mediaFormat) {
        String targetFilePath = MotionUtil.getOutputMovieExternalDataFilePath();
        LogUtil.d(TAG, "init media muxer, target file path = " + targetFilePath);
        try {
            mMediaMuxer = new MediaMuxer(targetFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            LogUtil.e(TAG, "init media muxer error, e = ", e);
            return null;
        }

        // MediaMuxer accepts addTrack and setOrientationHint only before start(), so this order is
        // required. The single track index is kept for writeDataToMediaMuxer.
        mVideoTrackIndex = mMediaMuxer.addTrack(mediaFormat);
        mMediaMuxer.setOrientationHint(orientation);
        mMediaMuxer.start();
        return targetFilePath;
    }

    /**
     * Parses movie.buffer up to movie.offset as fixed-size records of movie.size bytes each, and
     * writes every frame from the first flagged one onward. Example: with movie.size 5013, the
     * record at index 0 has its size at 0, its timestamp at 4, its flags at 12 and its data from
     * 13, and the next record starts at 5013.
     */
    private void writeDataToMediaMuxer(ByteCache movie, long[] offset) {
        long firstFrameTimeUs = 0;
        boolean firstFrameWritten = false;
        long lastTimeStampUs = 0;

        int frames = 0;
        int index = 0;
        // Each record: 4-byte frame size, 8-byte timestamp, 1-byte flags, then the frame data padded to movie.size
        while (index < movie.offset) {
            int frameSize = MotionUtil.byteArrayToInt(movie.buffer, index);
            index += 4;
            long frameTimeStamp = MotionUtil.byteArrayToLong(movie.buffer, index);
            index += 8;
            int mFlags = movie.buffer[index];
            index += 1;

            // The frame is copied out so the wrapped ByteBuffer holds exactly frameSize bytes. The
            // rest of the slot is padding.
            byte[] frame = new byte[frameSize];
            System.arraycopy(movie.buffer, index, frame, 0, frameSize);
            ByteBuffer sampleData = ByteBuffer.wrap(frame);
            // Advances past the whole slot before the skip below, so the continue in the flag
            // check never revisits the same record.
            index += (movie.size - 13);

            // Updated even for skipped frames, so after the loop it holds the timestamp of the
            // last record in the buffer.
            lastTimeStampUs = frameTimeStamp;

            // Frames with zero flags are dropped until the first flagged frame, so the track
            // starts on that frame.
            if (!firstFrameWritten) {
                if (mFlags == 0) {
                    continue;
                }
                firstFrameTimeUs = frameTimeStamp;
                firstFrameWritten = true;
            }

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            bufferInfo.offset = 0;
            bufferInfo.size = frameSize;
            // The flag byte is passed straight through as the MediaCodec buffer flags.
            bufferInfo.flags = mFlags;
            // Rebases timestamps so the first written frame is at 0 us. For example, a raw
            // 1,200,000 with a first frame at 1,000,000 gives 200,000.
            bufferInfo.presentationTimeUs = lastTimeStampUs - firstFrameTimeUs;
            LogUtil.d(TAG, "frames:" + frames + ", keyframe:" + mFlags);
            mMediaMuxer.writeSampleData(mVideoTrackIndex, sampleData, bufferInfo);

            ++frames;
        }
        // Example: a first written frame at 1,000,000 us and a last record at 3,000,000 us give a
        // duration of 2,000,000 and an offset of 1,000,000, the middle of the clip.
        long duration = lastTimeStampUs - firstFrameTimeUs;
        offset[0] = duration / 2;
        LogUtil.d(TAG, "jpeg timestamp offset on video(us):" + offset[0] + "movie duration(us) = " + duration + ", frame number = " + frames);
    }

    /**
     * Does nothing when no muxer exists. release() and clearing the field run even if stop()
     * throws, and that exception still reaches createMp4File, which catches IllegalStateException.
     */
    private void releaseMediaMuxer() {
        if (mMediaMuxer == null) {
            return;
        }

        try {
            mMediaMuxer.stop();
        } finally {
            mMediaMuxer.release();
            mMediaMuxer = null;
        }
    }

    /**
     * Returns the written MP4 path or null, and deletes the partial file when stop fails. offset
     * is written by writeDataToMediaMuxer and left untouched on the early returns.
     */
    @Nullable
    private String createMp4File(@Nullable ByteCache movie, @Nullable long[] offset, int orientation, @NonNull MediaFormat mediaFormat) {
        if (movie == null) {
            LogUtil.w(TAG, "create mp4 file, movie cache is null");
            return null;
        }

        String filePath = initMediaMuxer(orientation, mediaFormat);
        if (filePath == null) {
            return null;
        }
        writeDataToMediaMuxer(movie, offset);
        try {
            releaseMediaMuxer();
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, "release media muxer, stop error, e = ", e);
            new File(filePath).delete();
            return null;
        }

        LogUtil.d(TAG, "save mp4 file, file path = " + filePath);
        return filePath;
    }

    /**
     * Saves the JPEG bytes to a temporary external path and returns whatever path MotionUtil
     * reports. saveMotionPhoto treats a null or empty result as failure.
     */
    @Nullable
    private String createJpgFile(@Nullable byte[] jpeg) {
        String filePath = MotionUtil.saveJpegData(MotionUtil.getOutputImageExternalDataFilePath(), jpeg);
        LogUtil.d(TAG, "save jpg file, file path = " + filePath);
        return filePath;
    }

    /**
     * Combines the JPEG and MP4 into one array, JPEG first, and returns null on any failure.
     * Whichever temporary files exist are deleted on every path.
     */
    @Nullable
    private byte[] saveMotionPhoto(@Nullable String jpgFilePath, @Nullable String movFilePath, long timestamp) {
        if (TextUtils.isEmpty(jpgFilePath) || TextUtils.isEmpty(movFilePath)) {
            LogUtil.w(TAG, "save motion photo, jpg file path = " + jpgFilePath + ", mp4 file path = " + movFilePath);
            if (!TextUtils.isEmpty(jpgFilePath)) {
                new File(jpgFilePath).delete();
            }
            if (!TextUtils.isEmpty(movFilePath)) {
                new File(movFilePath).delete();
            }
            return null;
        }

        File jpegFile = new File(jpgFilePath);
        if (!jpegFile.exists()) {
            LogUtil.w(TAG, "save motion photo, jpg file not exist.");
            new File(movFilePath).delete();
            return null;
        }

        File mp4File = new File(movFilePath);
        if (!mp4File.exists()) {
            LogUtil.w(TAG, "save motion photo, mp4 file not exist.");
            jpegFile.delete();
            return null;
        }

        // The video offset is the MP4's byte length because the MP4 is appended at the very end.
        // For example, a 2,400,000-byte MP4 starts 2,400,000 bytes before the end of the output.
        // The cast limits this value to int range.
        int offset = (int) (mp4File.length());
        LogUtil.w(TAG, "save motion photo, motion photo mark = " + 1 +
                ", offset = " + offset + ", timestampUs = " + timestamp);

        XmpBuilder builder = new XmpBuilder();
        builder.setMotionPhotoMark(1);
        builder.setMotionVideoOffset(offset);
        builder.setMotionPhotoPresentationTimestampUs(timestamp);
        // XMP is written into the JPEG file before it is read back below, so the copied bytes
        // already carry the metadata.
        builder.writeXMPMeta(jpgFilePath);

        ByteArrayOutputStream file = null;
        FileInputStream streamIn = null;
        FileInputStream streamVideo = null;
        try {
            file = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024 * 16];
            int length = -1;
            streamIn = new FileInputStream(jpegFile);
            while ((length = streamIn.read(buffer)) > 0) {
                file.write(buffer, 0, length);
            }

            streamVideo = new FileInputStream(mp4File);
            // Appended after the JPEG bytes, matching the end-relative offset stored in the XMP.
            while ((length = streamVideo.read(buffer)) > 0) {
                file.write(buffer, 0, length);
            }
            file.flush();
            return file.toByteArray();
        } catch (FileNotFoundException e) {
            LogUtil.e(TAG, "save motion photo, FileNotFoundException e = ", e);
        } catch (IOException e) {
            LogUtil.e(TAG, "save motion photo, IOException e = ", e);
        } finally {
            MotionUtil.flushSilent(file);
            MotionUtil.closeSilent(file);
            MotionUtil.closeSilent(streamIn);
            MotionUtil.closeSilent(streamVideo);
            // Temporary files are removed whether the copy succeeded or threw, so only the
            // returned array holds the result.
            if (jpegFile.exists()) {
                jpegFile.delete();
            }
            if (mp4File.exists()) {
                mp4File.delete();
            }
        }

        return null;
    }


    /**
     * Runs the same pipeline as generateMotionPhoto but uses the data's own MediaFormat. The
     * timestamp starts at 0 before the MP4 step replaces it, and the bytes are returned without
     * being saved to a file.
     */
    public byte[] getMotionPhotoBytes(@Nullable MotionPhotoData motionPhotoData) {
        long begin = System.currentTimeMillis();
        if (motionPhotoData == null || !motionPhotoData.isDataAllAdded()) {
            LogUtil.w(TAG, "get motion photo bytes, data = " + motionPhotoData);
            return null;
        }
        long[] offset = new long[1];
        String mp4FilePath = createMp4File(motionPhotoData.getMovie(), offset, motionPhotoData.getOrientation(), motionPhotoData.getMediaFormat());
        byte[] photoBytes = saveMotionPhoto(createJpgFile(motionPhotoData.getJpg()), mp4FilePath, offset[0]);
        LogUtil.d(TAG, "get motion photo bytes, time = " + (System.currentTimeMillis() - begin) + ", bytes = " + photoBytes);
        return photoBytes;
    }
}

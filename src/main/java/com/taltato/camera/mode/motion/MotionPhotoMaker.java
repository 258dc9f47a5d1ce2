/*
 * Builds a motion photo. Encoded video frames held in a ByteCache are muxed into a temporary MP4,
 * and the still JPEG is written to a temporary file. XMP metadata giving the video's byte length
 * and the still's time within the clip is then written into that JPEG, and the JPEG bytes followed
 * by the MP4 bytes are returned as one array. generateMotionPhoto also saves that array to an
 * output path, while getMotionPhotoBytes only returns it. The muxer lives in a field shared by
 * initMediaMuxer, writeDataToMediaMuxer and releaseMediaMuxer, so those three must run in that
 * order, and one instance handles one build at a time.
 */
package com.taltato.camera.mode.motion;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.text.TextUtils;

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
    /**
     * Set by initMediaMuxer, used by the write step and cleared by releaseMediaMuxer.
     */
    private MediaMuxer mMediaMuxer;
    /**
     * Index returned by addTrack for the single video track; it stays -1 until a muxer has been
     * set up.
     */
    private int mVideoTrackIndex = -1;

    public String generateMotionPhoto(MotionPhotoData data, MediaFormat format) {
        String filePath;
        long startTime = System.currentTimeMillis();

        if (data == null || !data.isDataAllAdded()) {
            LogUtil.w(TAG, "generate motion photo, data = " + data);
            return null;
        }

        // One-element array so that createMp4File can hand back the still's time offset;
        // writeDataToMediaMuxer overwrites the starting value whenever the muxer is created.
        long[] timestampUs = new long[1];
        timestampUs[0] = data.getTimestamp();
        String mp4FilePath = createMp4File(data.getMovie(), timestampUs, data.getOrientation(), format);
        String jpgFilePath = createJpgFile(data.getJpg());
        // If either temp file failed, saveMotionPhoto returns null and deletes whichever temp file
        // was made.
        byte[] bytes = saveMotionPhoto(jpgFilePath, mp4FilePath, timestampUs[0]);
        filePath = MotionUtil.saveJpegData(MotionUtil.getOutputMoviePhotoFilePath(), bytes);

        long endTime = System.currentTimeMillis();
        LogUtil.d(TAG, "generate motion photo, time = " + (endTime - startTime) + ", filePath = " + filePath
                + ", mp4FilePath=" + mp4FilePath);

        return filePath;
    }

    private String initMediaMuxer(int orientation, MediaFormat format) {
        String filePath = MotionUtil.getOutputMovieExternalDataFilePath();
        LogUtil.d(TAG, "init media muxer, target file path = " + filePath);
        // Initialize the MediaMuxer with the output file
        try {
            // Output format 0 is MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4.
            mMediaMuxer = new MediaMuxer(filePath, 0);
        } catch (IOException e) {
            LogUtil.e(TAG, "init media muxer error, e = ", e);
            return null;
        }
        // The track must be added and the orientation hint set before start(), and the format has
        // to describe the encoded frames written later.
        mVideoTrackIndex = mMediaMuxer.addTrack(format);
        mMediaMuxer.setOrientationHint(orientation);
        mMediaMuxer.start();
        return filePath;
    }

    /**
     * Reads records laid out as a 4-byte length, an 8-byte timestamp, a 1-byte key-frame flag and
     * the payload. It writes every frame from the first key frame onward with times rebased to
     * that frame, then stores half the written span in lastTimestamp[0].
     */
    private void writeDataToMediaMuxer(ByteCache cache, long[] lastTimestamp) {
        // Variables to hold data from ByteCache
        int dataLength = 0;

        byte[] data = cache.buffer;
        long initialTimestamp = 0;
        boolean keyFrameFound = false;
        long timestamp = 0;
        byte keyFrameFlag = 0;
        int totalFrameNum = 0;
        // Loop through the data in 'cache'
        for (int dataOffset = 0; dataOffset < cache.offset; ) {
            // Read the size of the data in the next chunk
            dataLength = MotionUtil.byteArrayToInt(data, dataOffset);
            // The 13-byte header is 4 + 8 + 1 bytes, and the payload starts right after it.
            dataOffset += 4;

            // Read the timestamp of the next chunk
            timestamp = MotionUtil.byteArrayToLong(data, dataOffset);
            dataOffset += 8;

            // Read the key frame flag of the next chunk
            keyFrameFlag = data[dataOffset++];

            // Create a new byte array and copy the frame data to it
            byte[] frameData = new byte[dataLength];
            System.arraycopy(data, dataOffset, frameData, 0, dataLength);
            // The offset then advances by cache.size - 13, so each record takes a fixed stride of
            // cache.size bytes from its start, whatever dataLength is.
            ByteBuffer byteBuffer = ByteBuffer.wrap(frameData);

            // Move the dataOffset to the next dataLength
            dataOffset += cache.size - 13;

            // skip frames until a valid keyframe
            if (!keyFrameFound) {
                // Frames before the first key frame are dropped, so the video starts on a frame
                // that decodes alone.
                if (keyFrameFlag == 0)
                    continue;
                // This becomes the zero point for presentation times, so the first written frame
                // sits at 0 us.
                initialTimestamp = timestamp;
                keyFrameFound = true;
            }

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            bufferInfo.offset = 0;
            bufferInfo.size = dataLength;
            // The flag byte is passed through as the buffer flags; a value of 1 matches
            // MediaCodec.BUFFER_FLAG_KEY_FRAME.
            bufferInfo.flags = keyFrameFlag;
            bufferInfo.presentationTimeUs = timestamp - initialTimestamp;
            LogUtil.d(TAG, "frames:" + totalFrameNum + ", keyframe:" + (int) keyFrameFlag);

            // Write the frame data to the MediaMuxer
            mMediaMuxer.writeSampleData(mVideoTrackIndex, byteBuffer, bufferInfo);
            totalFrameNum++;
        }
        // Span from the first key frame to the last record, or zero when no frame was written.
        // Example: a key frame at 5,000,000 us and a last frame at 7,000,000 us give 2,000,000 us,
        // so lastTimestamp[0] becomes 1,000,000 us, the middle of the clip.
        long movieDurationUs = totalFrameNum > 0 ? timestamp - initialTimestamp : 0;
        lastTimestamp[0] = movieDurationUs / 2;
        LogUtil.d(TAG, "jpeg timestamp offset on video(us):"
                + lastTimestamp[0] + "movie duration(us) = " + movieDurationUs + ", frame number = " + totalFrameNum);
    }

    private void releaseMediaMuxer() {
        if (mMediaMuxer == null) {
            return;
        }
        // If stop() throws, the finally block still releases the muxer and clears the field before
        // the exception reaches createMp4File.
        try {
            mMediaMuxer.stop();
        } finally {
            mMediaMuxer.release();
            mMediaMuxer = null;
        }
    }

    private String createMp4File(ByteCache movie, long[] lastTimestamp, int orientation, MediaFormat format) {
        if (movie == null) {
            LogUtil.w(TAG, "create mp4 file, movie cache is null");
            return null;
        }
        String filePath = initMediaMuxer(orientation, format);
        if (filePath == null) {
            return null;
        }
        // Fills lastTimestamp[0] with the still's offset into the clip.
        writeDataToMediaMuxer(movie, lastTimestamp);
        try {
            releaseMediaMuxer();
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, "release media muxer error, e = ", e);
            new File(filePath).delete();
            return null;
        }
        LogUtil.d(TAG, "save mp4 file, file path = " + filePath);
        return filePath;
    }

    private String createJpgFile(byte[] jpg) {
        String filePath = MotionUtil.saveJpegData(MotionUtil.getOutputImageExternalDataFilePath(), jpg);
        LogUtil.d(TAG, "save jpg file, file path = " + filePath);
        return filePath;
    }

    private byte[] saveMotionPhoto(String jpgPath, String moviePath, long lastTimestamp) {
        // A missing path means an earlier step failed; the other temp file is removed so nothing
        // is left behind.
        if (TextUtils.isEmpty(jpgPath) || TextUtils.isEmpty(moviePath)) {
            LogUtil.w(TAG, "save motion photo, jpg file path = " + jpgPath + ", mp4 file path = " + moviePath);
            if (!TextUtils.isEmpty(jpgPath)) {
                new File(jpgPath).delete();
            }
            if (!TextUtils.isEmpty(moviePath)) {
                new File(moviePath).delete();
            }
            return null;
        }

        int motionVideoOffset;
        String realJpgPath = jpgPath;
        File jpgFile = new File(realJpgPath);
        if (!jpgFile.exists()) {
            LogUtil.w(TAG, "save motion photo, jpg file not exist.");
            new File(moviePath).delete();
            return null;
        }

        File movieFile = new File(moviePath);
        if (!movieFile.exists()) {
            LogUtil.w(TAG, "save motion photo, mp4 file not exist.");
            jpgFile.delete();
            return null;
        }
        // The MP4 is appended after the JPEG, so its length equals the distance from the end of
        // the combined bytes back to the video's first byte.
        motionVideoOffset = (int)movieFile.length();
        LogUtil.w(TAG, "save motion photo, motion photo mark = "
                + 1 + ", offset = " + motionVideoOffset + ", timestampUs = "
                + lastTimestamp);
        XmpBuilder builder = new XmpBuilder();
        builder.setMotionPhotoMark(1);
        builder.setMotionVideoOffset(motionVideoOffset);
        builder.setMotionPhotoPresentationTimestampUs(lastTimestamp);
        // The metadata goes into the JPEG file before the file is read below, so the combined
        // bytes carry it.
        builder.writeXMPMeta(jpgPath);

        FileInputStream jfis = null;
        FileInputStream mfis = null;
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            // The whole JPEG and then the whole MP4 are copied in 16 KiB chunks into memory; read
            // returns -1 at end of stream, which ends each loop.
            byte[] buffer = new byte[16 * 1024];
            int bytesRead;
            jfis = new FileInputStream(jpgFile);
            while ((bytesRead = jfis.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
            mfis = new FileInputStream(movieFile);
            while ((bytesRead = mfis.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
            return outputStream.toByteArray();
        } catch (FileNotFoundException e) {
            LogUtil.e(TAG, "save motion photo, FileNotFoundException e = ", e);
            return null;
        } catch (IOException e) {
            LogUtil.e(TAG, "save motion photo, IOException e = ", e);
            return null;
        } finally {
            MotionUtil.flushSilent(outputStream);
            MotionUtil.closeSilent(outputStream);
            MotionUtil.closeSilent(jfis);
            MotionUtil.closeSilent(mfis);

            // Both temp files are removed on every exit from the try, on success or failure, so
            // only the returned array remains.
            if (jpgFile.exists()) {
                jpgFile.delete();
            }
            if (movieFile.exists()) {
                movieFile.delete();
            }
        }
    }


    /**
     * Runs the same pipeline as generateMotionPhoto but takes the format from the data, starts the
     * timestamp at 0 instead of the data's timestamp, and saves nothing to disk.
     */
    public byte[] getMotionPhotoBytes(MotionPhotoData data) {
        long startTime = System.currentTimeMillis();
        if (data == null || !data.isDataAllAdded()) {
            LogUtil.w(TAG, "get motion photo bytes, data = " + data);
            return null;
        }

        long[] timestampUs = new long[1];
        MediaFormat format = data.getMediaFormat();
        String mp4FilePath = createMp4File(data.getMovie(), timestampUs, data.getOrientation(), format);
        String jpgFilePath = createJpgFile(data.getJpg());
        byte[] bytes = saveMotionPhoto(jpgFilePath, mp4FilePath, timestampUs[0]);

        long endTime = System.currentTimeMillis();
        LogUtil.d(TAG, "get motion photo bytes, time = " + (endTime - startTime) + ", bytes = " + bytes);
        return bytes;
    }


}

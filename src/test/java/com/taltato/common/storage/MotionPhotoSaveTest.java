/*
 * Saves motion photos through SaveImpl into the MediaStore provider installed in setUp and reads
 * the result back. record() pairs a black 32x24 JPEG with a ByteCache of encoded frames from
 * movie(), each frame a 20-byte body filled with its index plus one so frames can be told apart in
 * the output. After saving, the MicroVideoOffset in the file's XMP is used as a byte count back
 * from the file's end to find the MP4. The MP4's trailing bytes must equal the expected frame
 * bodies in order. Other tests cover a key frame at time zero, a just-filled cycling cache, size
 * taken from the JPEG, and a save that must fail.
 */
package com.taltato.common.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.adobe.xmp.XMPMeta;
import com.taltato.common.ByteCache;
import com.taltato.common.MotionPhotoData;
import com.taltato.common.google.android.apps.photos.api.generate.XmpUtil;
import com.taltato.common.motion.MotionPhotoRecord;
import com.taltato.common.motion.MotionUtil;
import com.taltato.common.utils.JpegData;
import com.taltato.host.MediaStoreProvider;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * A motion photo is saved as its JPEG, tagged with motion-photo XMP whose offset finds the video,
 * followed by the video muxed from the encoded frames kept since the first key frame.
 */
@RunWith(RobolectricTestRunner.class)
public class MotionPhotoSaveTest {
    /**
     * Each cached entry spans STRIDE bytes, and frame bodies take STRIDE - 13 = 20 of them; the
     * length written ahead of each frame is that same 20.
     */
    private static final int STRIDE = 13 + 20;
    /**
     * Namespace of the MicroVideo properties read from the saved XMP.
     */
    private static final String NS_CAMERA = "http://ns.google.com/photos/1.0/camera/";

    private Application mApp;
    private SaveImpl mSaveImpl;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        MediaStoreProvider.install();
        MotionUtil.init(mApp);
        // The directory probe runs before SaveImpl is built on these paths, as in
        // SaveImplServiceTest, and the listener ignores every callback.
        StoragePathManager paths = new StoragePathManager(mApp, null);
        paths.SetStorageSpaceListener(new StoragePathManager.StorageSpaceStatusListener() {
            @Override public void onStorageIsAvailable(boolean available) { }
            @Override public void onStorageSpaceStatus(boolean isReachedMax, int toast) { }
            @Override public void onCancelRequestSdCardPermission() { }
            @Override public void onCurrentAvailableStorageDirList(String[] dirs) { }
        });
        paths.triggerDirectoryProbed(null);
        mSaveImpl = new SaveImpl(mApp, paths);
    }

    private static byte[] jpeg() throws Exception {
        // A new BufferedImage is all black; only its 32x24 size matters, and
        // motionPhotoOfUnknownSizeTakesItsJpegSize expects it back.
        BufferedImage image = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static byte[] frame(int n) {
        byte[] body = new byte[STRIDE - 13];
        // Filling with n + 1 keeps every byte nonzero and different per frame: frame(0) is twenty
        // 1s and frame(3) twenty 4s.
        Arrays.fill(body, (byte) (n + 1));
        return body;
    }

    /** Encoded frames as the motion capture keeps them: length, timestamp, key flag, body. */
    private static ByteCache movie() {
        ByteCache cache = new ByteCache(STRIDE, 4, false);
        // Only the second frame is a key frame, so the saver should drop frame 0 and keep frames 1
        // to 3; timestamps run from 1000 to 4000.
        int[] flags = {0, MediaCodec.BUFFER_FLAG_KEY_FRAME, 0, 0};
        for (int i = 0; i < 4; i++) {
            cache.put(MotionUtil.intToByteArray(STRIDE - 13), MotionUtil.longToByteArray(1000L * (i + 1)),
                    new byte[] {(byte) flags[i]}, frame(i));
        }
        return cache;
    }

    private MotionPhotoRecord record() throws Exception {
        MotionPhotoData data = new MotionPhotoData(7);
        data.setMovie(movie());
        // The video format is HEVC at the same 32x24 as the JPEG.
        data.setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 32, 24));
        MotionPhotoRecord record = new MotionPhotoRecord();
        record.setMotionPhotoData(data);
        record.setPhotoData(new JpegData(jpeg(), 2500L, 32, 24));
        return record;
    }

    @Test
    public void motionPhotoCarriesXmpAndVideo() throws Exception {
        // A phone with 2 GB free on its shared storage.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "MOTION_1.jpg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        Uri uri = mApp.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        StoragePacket p = new StoragePacket();
        // File type 1 is used by every motion-photo packet here, and the URI names the image row
        // just inserted.
        p.mFileType = 1;
        p.mUri = uri;
        p.mDate = 1_700_000_000_000L;
        p.mCustomAttribute = record();

        assertTrue(mSaveImpl.saveProcessedMotionPhotoData(p));

        byte[] saved;
        try (InputStream in = mApp.getContentResolver().openInputStream(uri)) {
            saved = in.readAllBytes();
        }
        XMPMeta xmp = XmpUtil.extractXMPMeta(saved);
        assertNotNull(xmp);
        // MicroVideo = 1 marks the file as a motion photo.
        assertEquals(1, xmp.getPropertyInteger(NS_CAMERA, "MicroVideo").intValue());
        int offset = xmp.getPropertyInteger(NS_CAMERA, "MicroVideoOffset");
        // The video is the frames from the first key frame on; the one before it is dropped.
        ByteArrayOutputStream video = new ByteArrayOutputStream();
        // Frames 1 to 3, with bodies of 2s, 3s and 4s, form the expected 60 bytes of samples.
        for (int i = 1; i < 4; i++) {
            video.write(frame(i));
        }
        // The muxed MP4 closes the file, its samples at its end.
        byte[] mp4 = Arrays.copyOfRange(saved, saved.length - offset, saved.length);
        // An MP4 starts with a box whose type sits at bytes 4 to 7, so "ftyp" there shows the
        // offset lands on the video's first byte.
        assertEquals("ftyp", new String(mp4, 4, 4, "ISO-8859-1"));
        assertArrayEquals(video.toByteArray(), Arrays.copyOfRange(mp4, mp4.length - video.size(), mp4.length));
    }

    /** Saves a motion photo of the movie and returns the bytes of the video that closes the file. */
    private byte[] savedVideo(ByteCache movie) throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "MOTION_2.jpg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        Uri uri = mApp.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        StoragePacket p = new StoragePacket();
        p.mFileType = 1;
        p.mUri = uri;
        p.mDate = 1_700_000_000_000L;
        MotionPhotoRecord record = record();
        // Only the movie is swapped, while the JPEG and the format stay as record() builds them.
        record.getMotionPhotoData().setMovie(movie);
        p.mCustomAttribute = record;

        assertTrue(mSaveImpl.saveProcessedMotionPhotoData(p));
        byte[] saved;
        try (InputStream in = mApp.getContentResolver().openInputStream(uri)) {
            saved = in.readAllBytes();
        }
        int offset = XmpUtil.extractXMPMeta(saved).getPropertyInteger(NS_CAMERA, "MicroVideoOffset");
        return Arrays.copyOfRange(saved, saved.length - offset, saved.length);
    }

    /**
     * Concatenates frame(0) to frame(count - 1), the bytes expected when no frame is dropped;
     * frames(3) is 60 bytes.
     */
    private static byte[] frames(int count) throws Exception {
        ByteArrayOutputStream video = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            video.write(frame(i));
        }
        return video.toByteArray();
    }

    @Test
    public void keyFrameAtTimeZeroKeepsTheFramesAfterIt() throws Exception {
        // The encoder times its output from zero: the first key frame is at 0 us.
        ByteCache cache = new ByteCache(STRIDE, 3, false);
        // Timestamps are 0, 33333 and 66666 us, and a key frame at 0 must still count as the first
        // key frame, so all three frames stay.
        int[] flags = {MediaCodec.BUFFER_FLAG_KEY_FRAME, 0, 0};
        for (int i = 0; i < 3; i++) {
            cache.put(MotionUtil.intToByteArray(STRIDE - 13), MotionUtil.longToByteArray(33_333L * i),
                    new byte[] {(byte) flags[i]}, frame(i));
        }
        byte[] mp4 = savedVideo(cache);
        byte[] video = frames(3);
        assertArrayEquals(video, Arrays.copyOfRange(mp4, mp4.length - video.length, mp4.length));
    }

    @Test
    public void preCacheThatJustFilledKeepsAllItsFrames() throws Exception {
        // The cycling pre-cache of three slots gets its third frame, which fills its last slot.
        ByteCache cache = new ByteCache(STRIDE, 3);
        for (int i = 0; i < 3; i++) {
            // putCycle fills the three slots in order, and since every frame is a key frame,
            // nothing is dropped and all three bodies must appear in the order put.
            cache.putCycle(MotionUtil.intToByteArray(STRIDE - 13), MotionUtil.longToByteArray(1000L * (i + 1)),
                    new byte[] {(byte) MediaCodec.BUFFER_FLAG_KEY_FRAME}, frame(i));
        }
        byte[] mp4 = savedVideo(cache);
        byte[] video = frames(3);
        assertArrayEquals(video, Arrays.copyOfRange(mp4, mp4.length - video.length, mp4.length));
    }

    @Test
    public void motionPhotoOfUnknownSizeTakesItsJpegSize() throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // The JPEG is read from this temporary file, and the packet carries no width or height, so
        // both must come from decoding it.
        File temp = File.createTempFile("motion", ".jpg");
        Files.write(temp.toPath(), jpeg());
        StoragePacket p = new StoragePacket();
        p.mFileType = 1;
        // No display name is given here, unlike the other saves.
        p.mUri = mApp.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        p.mDate = 1_700_000_000_000L;

        assertTrue(mSaveImpl.saveMotionPhotoFilePath(p, temp.getPath()));
        assertEquals(32, p.mWidth);
        assertEquals(24, p.mHeight);
    }

    @Test
    public void fullStorageSavesNoMotionPhoto() throws Exception {
        // The host reports no free space, as a full phone does.
        StoragePacket p = new StoragePacket();
        // Unlike the other saves, no StatFs stats are registered and the packet has no URI, so the
        // save must report false.
        p.mFileType = 1;
        p.mCustomAttribute = record();
        assertFalse(mSaveImpl.saveProcessedMotionPhotoData(p));
    }
}

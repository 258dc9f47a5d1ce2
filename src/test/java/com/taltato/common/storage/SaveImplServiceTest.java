/*
 * Runs saves through SaveImplService the way the camera wires it. setUp builds the service, a
 * StoragePathManager whose probe has run and a SaveImpl on those paths, then registers a listener
 * whose only effect is recording the packet passed to onFileSaved. Each test queues a packet,
 * waits with waitFor until that packet appears, and then checks the MediaStore rows, EXIF, XMP or
 * thumbnail lookups that follow. The refused-write test makes the provider unwritable, and the
 * last test drives StorageContext's own storage thread through onDestroy while a space refresh is
 * still queued.
 */
package com.taltato.common.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.FragmentActivity;

import com.taltato.cameracore.context.module.Fakes;
import com.taltato.cameracore.context.storage.StorageContext;
import com.taltato.cameracore.context.storage.StorageOutStatus;
import com.taltato.common.Thumbnail;
import com.taltato.common.setting.SettingContext;
import com.taltato.common.google.android.apps.photos.api.generate.OemXmpBuilder;
import com.taltato.common.google.android.apps.photos.api.generate.XmpUtil;
import com.taltato.host.MediaStoreProvider;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A capture's JPEG handed to the save service, wired as StorageContext wires it, lands in
 * MediaStore under DCIM/Camera with its EXIF orientation and date, and the gallery button's
 * thumbnail then shows it; a storage that refuses the write leaves no photo behind.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveImplServiceTest {
    /**
     * Capture time in epoch milliseconds, checked against DATE_TAKEN, the EXIF original date and
     * the burst id.
     */
    private static final long DATE = 1_700_000_000_000L;

    private Application mApp;
    private MediaStoreProvider mMediaStore;
    private SaveImplService mService;
    /**
     * Set by the onFileSaved callback, which may run off the test thread, hence atomic; waitFor
     * treats non-null as done.
     */
    private final AtomicReference<StoragePacket> mSaved = new AtomicReference<>();
    /**
     * Stays null until the probe in setUp reports; the refused-write test expects FALSE.
     */
    private Boolean mStorageAvailable;
    private SaveImpl mSaveImpl;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mMediaStore = MediaStoreProvider.install();
        mService = Robolectric.buildService(SaveImplService.class).create().get();
        StoragePathManager paths = new StoragePathManager(mApp, null);
        paths.SetStorageSpaceListener(new StoragePathManager.StorageSpaceStatusListener() {
            @Override public void onStorageIsAvailable(boolean available) { mStorageAvailable = available; }
            @Override public void onStorageSpaceStatus(boolean isReachedMax, int toast) { }
            @Override public void onCancelRequestSdCardPermission() { }
            @Override public void onCurrentAvailableStorageDirList(String[] dirs) { }
        });
        // As StorageContext does when the camera starts.
        paths.triggerDirectoryProbed(null);
        mSaveImpl = new SaveImpl(mApp, paths);
        // The service is given this SaveImpl and the listener before any packet is queued.
        mService.setSaveImpl(mSaveImpl);
        mService.registerFileSaverListener(new SaveImplService.FileSaverListener() {
            @Override public void onQueueStatus(boolean full) { }
            @Override public void onImageProcessDone(StoragePacket pkt) { }
            @Override public void onPreProcessDone(StoragePacket pkt) { }
            @Override public void onProcessFailed() { }
            @Override public void onRemoveDone() { }
            @Override public void onFileSaved(StoragePacket pkt) { mSaved.set(pkt); }
            @Override public void onBokehOfflineProcess(int state) { }
        });
    }

    private static byte[] cameraJpeg(int orientation) throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                // Red rises with x (0 to 252) and green with y (0 to 235), both within 0..255, so
                // the picture is not uniform.
                image.setRGB(x, y, (x * 4) << 16 | (y * 5) << 8);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        // The camera HAL's JPEG carries the capture orientation in its EXIF.
        return SaveImplService.applyExif(new com.bravimex.utils.exif.ExifInterface(), out.toByteArray(),
                null, orientation, null, 0);
    }

    private static StoragePacket photoPacket(byte[] jpeg, int orientation) {
        StoragePacket p = new StoragePacket();
        p.mFileType = 1;
        p.mData = jpeg;
        p.mDate = DATE;
        // File type 1 takes the photo path, while the video test uses 2; the orientation is given
        // both in the packet and in the JPEG's EXIF.
        p.mOrientation = orientation;
        return p;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 60 s, idling the main looper every 20 ms so callbacks posted there run;
        // on timeout it returns quietly, leaving the following assertions to fail.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs anything posted after the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savedPhotoLandsInMediaStoreAndBecomesTheThumbnail() throws Exception {
        mService.addSavePacket(photoPacket(cameraJpeg(90), 90));
        waitFor(() -> mSaved.get() != null);
        StoragePacket saved = mSaved.get();
        assertNotNull(saved);
        Uri uri = saved.mUri;
        assertNotNull(uri);

        // An IS_PENDING of 0 shows the row has been published.
        try (Cursor c = mApp.getContentResolver().query(uri, new String[] {
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Images.ImageColumns.ORIENTATION,
                MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.MediaColumns.IS_PENDING,
                MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("DCIM/Camera", c.getString(0));
            assertEquals(90, c.getInt(1));
            assertEquals(DATE, c.getLong(2));
            assertEquals(0, c.getInt(3));
            assertEquals("image/jpeg", c.getString(4));
        }
        try (InputStream in = mApp.getContentResolver().openInputStream(uri)) {
            ExifInterface exif = new ExifInterface(in);
            // Orientation 90 maps to EXIF ORIENTATION_ROTATE_90, and the date check formats DATE
            // in the default time zone, so the saver must use the same zone.
            assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                    exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
            assertEquals(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date(DATE)),
                    exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        }

        AtomicReference<Thumbnail> thumb = new AtomicReference<>();
        AtomicReference<Boolean> loaded = new AtomicReference<>(false);
        ThumbnailManager thumbnails = newThumbnailManager(thumb, loaded);
        // The saved packet is handed in, and the listener must report the same URI together with a
        // decoded bitmap.
        thumbnails.getLastThumbnail(false, saved);
        waitFor(loaded::get);
        assertNotNull(thumb.get());
        assertEquals(uri, thumb.get().getUri());
        assertNotNull(thumb.get().getBitmap());
    }

    @Test
    public void firstShotOfABurstIsItsPrimary() throws Exception {
        StoragePacket p = photoPacket(cameraJpeg(0), 0);
        // Id DATE and index 1 must yield the XMP burst id "BURST" + DATE with the primary flag set
        // to 1.
        p.mBurstShotId = DATE;
        p.mBurstShotIndex = 1;
        mService.addSavePacket(p);
        waitFor(() -> mSaved.get() != null);
        try (InputStream in = mApp.getContentResolver().openInputStream(mSaved.get().mUri)) {
            com.adobe.xmp.XMPMeta xmp = XmpUtil.extractXMPMeta(in.readAllBytes());
            assertEquals("BURST" + DATE, xmp.getPropertyString(OemXmpBuilder.NS_CAMERA, OemXmpBuilder.BURST_ID));
            assertEquals(1, xmp.getPropertyInteger(OemXmpBuilder.NS_CAMERA, OemXmpBuilder.BURST_PRIMARY).intValue());
        }
    }

    private ThumbnailManager newThumbnailManager(AtomicReference<Thumbnail> thumb,
            AtomicReference<Boolean> loaded) {
        // The manager loads on its own handler thread, so results arrive asynchronously; the
        // listener sets the thumbnail before the loaded flag, so once waitFor sees the flag the
        // thumbnail is already there.
        HandlerThread thread = new HandlerThread("storage-thread");
        thread.start();
        ThumbnailManager manager = new ThumbnailManager(mApp, new android.os.Handler(thread.getLooper()));
        manager.setThumbnailLoadListener((thumbnail, pending) -> {
            thumb.set(thumbnail);
            loaded.set(true);
        });
        return manager;
    }

    @Test
    public void recordedVideoIsPublishedAndTakesTheThumbnailLookup() throws Exception {
        // The recorder writes into a pending row, as the video modes do.
        Uri uri = mSaveImpl.generateVideoTempUri("video/mp4", false);
        byte[] movie = "recorded frames".getBytes("US-ASCII");
        // The bytes are written through the row's file descriptor, as a recorder would write them.
        try (FileOutputStream out = new FileOutputStream(mSaveImpl.generateFileDescriptor(uri))) {
            out.write(movie);
        }
        Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // A pending row is left out of the video query, so nothing is listed before the packet
        // publishes it.
        try (Cursor c = mApp.getContentResolver().query(videos, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }

        StoragePacket p = new StoragePacket();
        // Type 2 sends the packet down the video path, which publishes the existing row with the
        // 1500 duration and leaves its bytes as written.
        p.mFileType = 2;
        p.mUri = uri;
        p.mVideoDuration = 1500;
        mService.addSavePacket(p);
        waitFor(() -> mSaved.get() != null);

        try (Cursor c = mApp.getContentResolver().query(videos, new String[] {
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Video.VideoColumns.DURATION},
                null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("DCIM/Camera", c.getString(0));
            assertEquals(1500, c.getLong(1));
        }
        try (InputStream in = mApp.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(movie, in.readAllBytes());
        }
        // The newest item is a video, so the gallery button asks for the video's frame.
        assertEquals(Thumbnail.THUMBNAIL_NEWER_VIDEO, Thumbnail.getLastThumbnailFromContentResolver(
                mApp, mApp.getContentResolver(), new Thumbnail[1], null, null));
    }

    @Test
    public void refusedWriteLeavesNoPhotoAndNoThumbnail() throws Exception {
        // The host mounts no volume: the probe says so and falls back to the default directory.
        assertEquals(Boolean.FALSE, mStorageAvailable);
        // With the provider unwritable, the save still ends in onFileSaved, but with no URI and no
        // row.
        mMediaStore.setWritable(false);
        mService.addSavePacket(photoPacket(cameraJpeg(0), 0));
        waitFor(() -> mSaved.get() != null);
        assertNotNull(mSaved.get());
        assertNull(mSaved.get().mUri);
        try (Cursor c = mApp.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, c.getCount());
        }

        AtomicReference<Thumbnail> thumb = new AtomicReference<>();
        AtomicReference<Boolean> loaded = new AtomicReference<>(false);
        // With a null packet the manager looks up the newest item itself, and with no rows it must
        // report loaded with a null thumbnail.
        newThumbnailManager(thumb, loaded).getLastThumbnail(false, null);
        waitFor(loaded::get);
        assertTrue(loaded.get());
        assertNull(thumb.get());
    }

    @Test
    public void spaceRefreshQueuedBeforeDestroyDoesNotCrashTheStorageThread() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        StorageContext storage = new StorageContext(activity, new SettingContext(activity, activity.getIntent()));
        storage.setStorageManagerOutStatus(new Fakes().of(StorageOutStatus.class));
        storage.init();
        // The storage handler runs on StorageContext's own thread, and an uncaught exception there
        // is recorded by the handler set below.
        Handler handler = storage.getStorageHandler();
        Thread thread = handler.getLooper().getThread();
        AtomicReference<Throwable> crash = new AtomicReference<>();
        thread.setUncaughtExceptionHandler((t, e) -> crash.set(e));
        // The storage thread is still busy when the camera closes, so the refresh runs after onDestroy.
        CountDownLatch busy = new CountDownLatch(1);
        // This task blocks the storage thread on the latch, so the refresh queued next cannot run
        // until after onDestroy.
        handler.post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        storage.updateAvailableSpaceAsync();
        storage.onDestroy();
        busy.countDown();
        // Once released, the queued refresh runs. The thread must then exit within 10 s with no
        // exception seen, showing that onDestroy stopped its looper and that the late refresh
        // copes with the destroyed state.
        thread.join(10000);
        assertFalse(thread.isAlive());
        assertNull(crash.get());
    }
}

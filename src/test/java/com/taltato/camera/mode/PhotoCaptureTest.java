/*
 * Starts CameraActivity under Robolectric from the launcher intent and drives its photo shutter by
 * click, long click or raw touches, then checks what reaches MediaStore: image and video counts,
 * JPEG EXIF, burst XMP ids, and the thumbnail and gallery intent. Each activity test first calls
 * MediaStoreProvider.install and mountPrimaryVolume, then launch, waits with runUntil until the
 * shutter accepts captures, and ends by taking the activity through pause, stop and destroy.
 * Private state such as the sub mode, its recording flag or its burst is read through
 * ModeScreen.field. The last test runs SubModeUtil.imageToNV21 on a padded YUV image, with no
 * activity at all.
 */
package com.taltato.camera.mode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static com.taltato.camera.mode.ModeScreen.runUntil;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.Image;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.exifinterface.media.ExifInterface;

import com.taltato.camera.AlgoForegroundService;
import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.cameracore.context.module.submode.SubModeInterface;
import com.taltato.cameracore.context.module.submode.ContinuoutsShot.BaseContinuousShot;
import com.taltato.common.google.android.apps.photos.api.generate.OemXmpBuilder;
import com.taltato.common.google.android.apps.photos.api.generate.XmpUtil;
import com.taltato.common.utils.StorageTools;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.host.HostServices;
import com.taltato.host.MediaStoreProvider;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

/** Taking photos in photo mode, through the launcher activity of the manifest, on the host's camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PhotoCaptureTest {
    /**
     * The test's application, used both to launch the activity and to query its content resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Launch happens in a fixed order: services first, then permissions, then the activity, then a
     * wait until the start has finished.
     */
    private ActivityController<CameraActivity> launch() throws Exception {
        HostServices.bindManifestServices(app);
        // Grants every permission the package's manifest requests, so the start meets no
        // permission request.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // A MAIN intent in the LAUNCHER category for this package, so the activity starts as it
        // would from the home screen.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // returning.
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        // The first preview frame ends the start: the scheduler's listener registers the gesture recognizer.
        assertTrue(runUntil(() -> ModeScreen.field(controller.get(), "mGestureRecognizer") != null));
        return controller;
    }

    /**
     * Follows activity.mCameraScheduler.mModuleContext.mSubMode by reflection and returns the
     * current sub mode as Object; callers cast it or read fields from it such as mRecording or
     * mMainJpegImageCapture.
     */
    private static Object subMode(CameraActivity activity) {
        return ModeScreen.field(ModeScreen.field(ModeScreen.field(activity, "mCameraScheduler"), "mModuleContext"), "mSubMode");
    }

    /**
     * Depth-first search of the view tree. A TextView matches only if isShown() holds, which needs
     * it and every ancestor to be visible, so a tip that is hidden does not count. contentEquals
     * compares the text as a CharSequence, so styled text still matches.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * Rows in the external images table; a null cursor counts as zero images.
     */
    private int images() {
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    @Test
    public void fullStorageShowsTheStorageTipAndTheShutterSavesNothing() throws Exception {
        MediaStoreProvider.install();
        MediaStoreProvider.mountPrimaryVolume();
        // 40 MB left: below the 150 MB the storage keeps free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 10000, 10000);
        ActivityController<CameraActivity> controller = launch();
        CameraActivity activity = controller.get();
        // nothing started the algorithm foreground service: the start does not make it (its channel is not made)
        assertNull(app.getSystemService(NotificationManager.class).getNotificationChannel(AlgoForegroundService.CHANNEL_ID));
        // The tip is the app's own string resource, so the check follows whatever that resource
        // says.
        String tip = activity.getString(R.string.toast_storage_unavailable);
        assertTrue(runUntil(() -> shows(activity.getWindow().getDecorView(), tip)));

        // A shutter tap while storage is short must leave the tip on screen and must add no image.
        activity.findViewById(R.id.photo_shutter_button_photo).performClick();
        // The condition is never true, so this only lets the given 300 ms of work run before the
        // checks.
        runUntil(() -> false, 300);
        assertTrue(shows(activity.getWindow().getDecorView(), tip));
        assertEquals(0, images());
        // Ends the activity through its lifecycle so nothing it started outlives the test.
        controller.pause().stop().destroy();
    }

    /** The EXIF of each saved image, in the order they were added; an image still being processed has no date. */
    private List<ExifInterface> savedExif() {
        // The query projects _ID, RELATIVE_PATH and MIME_TYPE, so column 0, 1 and 2 read in that
        // order. Sorting by _ID gives insertion order, which makes get(0) the first photo. Each
        // row must be a JPEG under StorageTools.RELATIVE_PATH, or the assertion fails inside the
        // caller's poll.
        List<ExifInterface> list = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.MIME_TYPE},
                null, null, MediaStore.MediaColumns._ID)) {
            while (c.moveToNext()) {
                assertEquals("image/jpeg", c.getString(2));
                assertEquals(StorageTools.RELATIVE_PATH, c.getString(1));
                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
                try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                    list.add(new ExifInterface(in));
                }
            }
        } catch (IOException e) {
            // Wraps the checked IOException so callers, including runUntil lambdas, need no throws
            // clause.
            throw new AssertionError(e);
        }
        return list;
    }

    /**
     * Every child of the thumbnail group is cast to ImageView. The list compares by Drawable
     * identity, so any newly set drawable makes the list differ from an earlier snapshot.
     */
    private static List<Drawable> thumbnails(ViewGroup thumbnail) {
        List<Drawable> drawables = new ArrayList<>();
        for (int i = 0; i < thumbnail.getChildCount(); i++) drawables.add(((ImageView) thumbnail.getChildAt(i)).getDrawable());
        return drawables;
    }

    /**
     * Reads only the centre pixel; for a 320 x 240 bitmap that is (160, 120). A freshly allocated
     * ARGB bitmap has alpha 0 there and fails.
     */
    private static boolean opaque(android.graphics.Bitmap bitmap) {
        return Color.alpha(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2)) == 255;
    }

    /**
     * True only for exactly count images that all carry TAG_DATETIME. For example, two rows where
     * the second still lacks a date give saved(2) == false, so the poll keeps waiting.
     */
    private boolean saved(int count) {
        List<ExifInterface> exif = savedExif();
        return exif.size() == count && exif.stream().allMatch(e -> e.getAttribute(ExifInterface.TAG_DATETIME) != null);
    }

    /** With the platform's own graphics (as the launcher runs), so that the thumbnail's pixels are kept. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shutterSavesAJpegWithExifAndShowsItsThumbnailAndASecondClickASecondFile() throws Exception {
        MediaStoreProvider.install();
        MediaStoreProvider.mountPrimaryVolume();
        ActivityController<CameraActivity> controller = launch();
        CameraActivity activity = controller.get();
        View shutter = activity.findViewById(R.id.photo_shutter_button_photo);
        ViewGroup thumbnail = activity.findViewById(R.id.thumbnailimg);
        // Snapshot of the thumbnail drawables before any capture, so a change can be detected
        // later.
        List<Drawable> before = thumbnails(thumbnail);
        assertTrue(runUntil(ModeScreen.proxy(activity)::isCaptureAccessible));
        shutter.performClick();
        // Up to 6 s for the JPEG to be written and dated.
        assertTrue(runUntil(() -> saved(1), 6000));
        ExifInterface exif = savedExif().get(0);
        // getAttribute returns text, so the constant is compared as its decimal string.
        assertEquals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_90), exif.getAttribute(ExifInterface.TAG_ORIENTATION));
        assertEquals("0", exif.getAttribute(ExifInterface.TAG_FLASH)); // flash off by default
        assertTrue(runUntil(() -> !thumbnails(thumbnail).equals(before))); // the thumbnail button shows the new photo
        // the quick thumbnail is the preview frame read back from the renderer, not an empty image
        Drawable shown = thumbnails(thumbnail).stream().filter(d -> d instanceof BitmapDrawable).findFirst().orElse(null);
        // The failure message is the drawable's string form, which shows what was found instead.
        assertTrue(String.valueOf(shown), shown != null && opaque(((BitmapDrawable) shown).getBitmap()));

        assertTrue(runUntil(ModeScreen.proxy(activity)::isCaptureAccessible)); // the shutter takes the next tap
        shutter.performClick();
        assertTrue(runUntil(() -> saved(2), 6000));
        // the saved photo is processed no more: the gallery gets it without a processing uri
        assertTrue(runUntil(() -> thumbnail.performClick() && shadowOf(activity).peekNextStartedActivity() != null));
        assertNull(shadowOf(activity).getNextStartedActivity().getParcelableExtra("processing_uri_intent_extra", Uri.class));

        // A new capture must work after the activity is brought back; saved(3) counts the two
        // earlier photos too.
        controller.pause().stop().restart().start().resume(); // home, then back to the camera
        assertTrue(runUntil(ModeScreen.proxy(activity)::isCaptureAccessible, 3000));
        shutter.performClick();
        assertTrue(runUntil(() -> saved(3), 6000));
        controller.pause().stop().destroy();
    }

    @Test
    public void longPressTakesABurstUntilRelease() throws Exception {
        MediaStoreProvider.install();
        MediaStoreProvider.mountPrimaryVolume();
        ActivityController<CameraActivity> controller = launch();
        CameraActivity activity = controller.get();
        View shutter = activity.findViewById(R.id.photo_shutter_button_photo);
        assertTrue(runUntil(ModeScreen.proxy(activity)::isCaptureAccessible));
        // The pressed state stands for a finger still on the button during the long click;
        // clearing it is the release.
        shutter.setPressed(true);
        // performLongClick returns true only if a long-click listener consumed it.
        assertTrue(shutter.performLongClick());
        // At least two images within 3 s show the burst is running before the release.
        assertTrue(runUntil(() -> images() >= 2, 3000));
        shutter.setPressed(false);
        // The release ends the burst; each shot it asked the camera for is then saved.
        Object burst = ModeScreen.field(ModeScreen.field(subMode(activity), "mMainJpegImageCapture"), "mInnerContinuousShot");
        // Waits until the burst has stopped and the dated image count equals its mSubmitted count.
        // For example, 5 submitted shots need exactly 5 saved images.
        assertTrue(runUntil(() -> !((BaseContinuousShot) burst).isRunning() && saved((int) ModeScreen.field(burst, "mSubmitted")), 6000));
        // The count must stay the same over a further 100 ms, so no shot arrives after the burst
        // ends.
        int shots = images();
        runUntil(() -> false, 100);
        assertEquals(shots, images());
        // each shot carries the burst XMP a gallery groups them by: one id for the whole burst
        java.util.Set<String> ids = new java.util.HashSet<>();
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns._ID}, null, null, null)) {
            while (c.moveToNext()) {
                try (InputStream in = app.getContentResolver().openInputStream(
                        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)))) {
                    // The whole JPEG is read into memory because XmpUtil.extractXMPMeta takes
                    // bytes.
                    com.adobe.xmp.XMPMeta xmp = XmpUtil.extractXMPMeta(in.readAllBytes());
                    ids.add(xmp.getPropertyString(OemXmpBuilder.NS_CAMERA, OemXmpBuilder.BURST_ID));
                }
            }
        }
        // A set of the burst ids across all images; a single element means every shot shares one
        // id.
        assertEquals(1, ids.size());
        assertTrue(ids.iterator().next().startsWith("BURST"));
        controller.pause().stop().destroy();
    }

    @Test
    public void longPressRecordsAShortVideoWhereTheSettingsSayVideo() throws Exception {
        MediaStoreProvider.install();
        MediaStoreProvider.mountPrimaryVolume();
        ActivityController<CameraActivity> controller = launch();
        CameraActivity activity = controller.get();
        // Reaches the UI context through the scheduler by reflection, to change a setting without
        // opening the settings screen.
        CameraUIContext ui = (CameraUIContext) ModeScreen.field(ModeScreen.field(activity, "mCameraScheduler"), "mCameraUI");
        // Makes a long press on the shutter record video instead of taking a burst.
        ui.getSettingContext().setPreferenceValueToKey("pref_long_press_shutter_button_key", "video_recording");
        View shutter = activity.findViewById(R.id.photo_shutter_button_photo);
        assertTrue(runUntil(ModeScreen.proxy(activity)::isCaptureAccessible));
        long t = SystemClock.uptimeMillis(); // a finger held on the shutter until the recording runs, then lifted
        // MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState. Only a DOWN is
        // sent here, and the hold lasts until the sub mode's mRecording field turns true.
        shutter.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(runUntil(() -> (boolean) ModeScreen.field(subMode(activity), "mRecording")));
        runUntil(() -> false, 200);
        // The UP reuses the DOWN's downTime so both events belong to one gesture.
        shutter.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        // Exactly one video row and no image rows, so the long press did not also save a photo.
        assertTrue(runUntil(() -> count(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) == 1, 3000));
        assertEquals(0, images());
        controller.pause().stop().destroy();
    }

    @Test
    public void aLeftwardDragFromTheQuickRecordShutterDrawsNoLockSquare() throws Exception {
        MediaStoreProvider.install();
        MediaStoreProvider.mountPrimaryVolume();
        ActivityController<CameraActivity> controller = launch();
        CameraActivity activity = controller.get();
        CameraUIContext ui = (CameraUIContext) ModeScreen.field(ModeScreen.field(activity, "mCameraScheduler"), "mCameraUI");
        ui.getSettingContext().setPreferenceValueToKey("pref_long_press_shutter_button_key", "video_recording");
        View shutter = activity.findViewById(R.id.photo_shutter_button_photo);
        assertTrue(runUntil(ModeScreen.proxy(activity)::isCaptureAccessible));
        long t = SystemClock.uptimeMillis(); // held until the recording runs, then dragged 300 px to the left
        shutter.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(runUntil(() -> (boolean) ModeScreen.field(subMode(activity), "mRecording")));
        // Waits for a positive width, because Bitmap.createBitmap below rejects zero dimensions.
        assertTrue(runUntil(() -> activity.findViewById(R.id.recording_drag_view) != null
                && activity.findViewById(R.id.recording_drag_view).getWidth() > 0));
        View drag = activity.findViewById(R.id.recording_drag_view);
        runUntil(() -> false, 200);
        // Moves first to the down point and then to x = -290, which is 300 px left of where the
        // finger went down.
        for (float x : new float[] {10, -290}) {
            shutter.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, 10, 0));
        }
        List<RectF> drawn = new ArrayList<>();
        // The anonymous Canvas records each rounded rectangle the view asks for instead of
        // painting it. Each rect is copied because the view may reuse its RectF.
        drag.draw(new Canvas(Bitmap.createBitmap(drag.getWidth(), drag.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                drawn.add(new RectF(rect));
            }
        });
        // The last rounded rectangle drawn is taken as the lock's inner square. abs() lets an
        // inverted rectangle with negative width count too.
        assertEquals(0f, Math.abs(drawn.get(drawn.size() - 1).width()), 0.01f); // the lock's inner square
        // Lifting after the drag still ends the recording with one saved video.
        shutter.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(runUntil(() -> count(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) == 1, 3000));
        controller.pause().stop().destroy();
    }

    @Test
    public void theQuickRecordViewShownAgainWhileItsHideFadesStaysShown() throws Exception {
        MediaStoreProvider.install();
        MediaStoreProvider.mountPrimaryVolume();
        ActivityController<CameraActivity> controller = launch();
        CameraActivity activity = controller.get();
        CameraUIContext ui = (CameraUIContext) ModeScreen.field(ModeScreen.field(activity, "mCameraScheduler"), "mCameraUI");
        ui.getSettingContext().setPreferenceValueToKey("pref_long_press_shutter_button_key", "video_recording");
        View shutter = activity.findViewById(R.id.photo_shutter_button_photo);
        assertTrue(runUntil(ModeScreen.proxy(activity)::isCaptureAccessible));
        long t = SystemClock.uptimeMillis(); // held until the recording runs and the drag view shows
        shutter.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(runUntil(() -> (boolean) ModeScreen.field(subMode(activity), "mRecording")));
        assertTrue(runUntil(() -> activity.findViewById(R.id.recording_drag_view) != null));
        View drag = activity.findViewById(R.id.recording_drag_view);
        drag.setVisibility(View.GONE); // shown again before its 100 ms fade out ends
        drag.setVisibility(View.VISIBLE);
        // 30 ms pass, less than the fade's length, before visibility and alpha are checked.
        runUntil(() -> false, 30);
        assertEquals(View.VISIBLE, drag.getVisibility());
        // Full alpha shows the fade from the hide did not stay applied.
        assertEquals(1f, drag.getAlpha(), 0.01f);
        shutter.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(runUntil(() -> count(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) == 1, 3000));
        controller.pause().stop().destroy();
    }

    /**
     * Row count of any MediaStore table; a null cursor counts as zero.
     */
    private int count(Uri table) {
        try (Cursor c = app.getContentResolver().query(table, null, null, null, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    @Test
    public void aShutterWhileTheCaptureIsStillProcessingIsSkipped() throws Exception {
        MediaStoreProvider.install();
        MediaStoreProvider.mountPrimaryVolume();
        ActivityController<CameraActivity> controller = launch();
        CameraActivity activity = controller.get();
        View shutter = activity.findViewById(R.id.photo_shutter_button_photo);
        // The sub mode is cast to its interface to poll isCapturing.
        SubModeInterface mode = (SubModeInterface) subMode(activity);
        assertTrue(runUntil(ModeScreen.proxy(activity)::isCaptureAccessible));
        shutter.performClick();
        // The mode holds its capturing state from the capture request until its photo is saved: tap again within it.
        assertTrue(runUntil(mode::isCapturing));
        shutter.performClick();
        assertTrue(runUntil(() -> saved(1), 6000));
        // Another 200 ms pass after the first save; the count must still be one, so the second tap
        // saved nothing.
        runUntil(() -> false, 200);
        assertEquals(1, images());
        controller.pause().stop().destroy();
    }

    /** A 4x4 YUV capture whose rows are padded to 8 bytes, as many devices give them. */
    private static class PaddedYuv extends Image {
        /**
         * Y, then U, then V, the order in which imageToNV21 receives them from getPlanes.
         */
        private final Plane[] planes;

        PaddedYuv(byte[] y, byte[] vu) {
            // Sets the validity flag that Image keeps for its own state checks.
            mIsImageValid = true;
            // U and V share one interleaved VU array with pixel stride 2, as NV21 lays them out: V
            // at even offsets, U at odd ones. slice() makes each buffer start at position 0. Each
            // chroma view is 11 bytes, because the second chroma row starts at 8 and its last
            // sample sits at 8 + 2 = 10.
            planes = new Plane[]{plane(ByteBuffer.wrap(y), 1), plane(ByteBuffer.wrap(vu, 1, 11).slice(), 2),
                    plane(ByteBuffer.wrap(vu, 0, 11).slice(), 2)};
        }

        /**
         * Every plane reports a row stride of 8 bytes for a width of 4, so each row carries
         * padding that a tight copy must skip.
         */
        private static Plane plane(ByteBuffer buffer, int pixelStride) {
            return new Plane() {
                @Override public int getRowStride() { return 8; }
                @Override public int getPixelStride() { return pixelStride; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            };
        }

        /**
         * A 4 x 4 YUV_420_888 image. Timestamp, transform and scaling mode are zero, and close
         * does nothing.
         */
        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return 4; }
        @Override public int getHeight() { return 4; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() { }
    }

    @Test
    public void aYuvCaptureWithPaddedRowsKeepsEachRowInPlace() {
        // Sizes: Y is 4 rows of stride 8, or 32 bytes; VU is 2 rows of 8, or 16 bytes. The NV21
        // output is 4 * 4 * 3 / 2 = 24 bytes, 16 for Y followed by 8 for VU. Padding bytes stay
        // zero.
        byte[] y = new byte[32];
        byte[] vu = new byte[16];
        byte[] expected = new byte[24];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                // Each value encodes its place. For example, row 2, column 3 holds 23 at y[19] and
                // must land at expected[11].
                y[row * 8 + col] = (byte) (10 * row + col);
                expected[row * 4 + col] = (byte) (10 * row + col);
                if (row < 2) {
                    // Chroma row 1, column 2 holds 112 at vu[10] and must land at expected[16 + 6]
                    // = expected[22].
                    vu[row * 8 + col] = (byte) (100 + 10 * row + col);
                    expected[16 + row * 4 + col] = (byte) (100 + 10 * row + col);
                }
            }
        }
        byte[] nv21 = new byte[24];
        // The result must be true and the packed bytes must equal expected exactly, so no padding
        // byte such as y[4] reaches the output.
        assertTrue(SubModeUtil.imageToNV21(new PaddedYuv(y, vu), nv21));
        assertArrayEquals(expected, nv21);
    }
}

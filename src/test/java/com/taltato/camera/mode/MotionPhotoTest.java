package com.taltato.camera.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.adobe.xmp.XMPMeta;
import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.common.google.android.apps.photos.api.generate.XmpUtil;

import java.io.InputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Motion photo on: the shutter saves a JPEG with the motion-photo XMP and the short video after it. */
@RunWith(RobolectricTestRunner.class)
public class MotionPhotoTest {
    private static final String NS_CAMERA = "http://ns.google.com/photos/1.0/camera/";

    private static Uri firstImage(CameraActivity activity) {
        try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns._ID}, null, null, MediaStore.MediaColumns._ID)) {
            return c.moveToNext() ? ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)) : null;
        }
    }

    private static byte[] read(CameraActivity activity, Uri uri) {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    @Test
    public void motionPhotoOnSavesTheJpegWithItsXmpAndVideo() throws Exception {
        ModeScreen screen = new ModeScreen();
        ActivityController<CameraActivity> controller = screen.start();
        CameraActivity activity = screen.activity;
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found,
                activity.getString(R.string.accessibility_motion_photo_off), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View motion = found.get(0);
        long t = SystemClock.uptimeMillis(); // the top bar's buttons act on the finger's lift
        motion.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        motion.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(activity.getString(R.string.accessibility_motion_photo_on), motion.getContentDescription());
        ModeScreen.runUntil(() -> false); // the encoder keeps the last second of preview

        screen.shutter();
        // The JPEG is saved first; the update with the video follows once the frames after the shutter are in.
        assertTrue(ModeScreen.runUntil(() -> firstImage(activity) != null
                && XmpUtil.extractXMPMeta(read(activity, firstImage(activity))) != null));
        byte[] saved = read(activity, firstImage(activity));
        XMPMeta xmp = XmpUtil.extractXMPMeta(saved);
        assertEquals(1, xmp.getPropertyInteger(NS_CAMERA, "MicroVideo").intValue());
        long offset = xmp.getPropertyLong(NS_CAMERA, "MicroVideoOffset");
        assertEquals("ftyp", new String(saved, (int) (saved.length - offset + 4), 4, "ISO-8859-1"));
        // A gallery plays the video where the offset says it starts.
        try (ParcelFileDescriptor fd = activity.getContentResolver().openFileDescriptor(firstImage(activity), "r")) {
            MediaMetadataRetriever video = new MediaMetadataRetriever();
            video.setDataSource(fd.getFileDescriptor(), saved.length - offset, offset);
            // every frame is a key frame (I-frame interval 0): the clip keeps all it holds, from before and after the shutter
            assertEquals("50", video.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT));
        }
        controller.pause().stop().destroy();
    }
}

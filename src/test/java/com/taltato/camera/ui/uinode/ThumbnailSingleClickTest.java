package com.taltato.camera.ui.uinode;

import static com.taltato.camera.mode.ModeScreen.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.taltato.camera.R;
import com.taltato.camera.ui.uicontext.CameraScreen;
import com.taltato.host.MediaStoreProvider;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The @SingleClick aspect, woven into the bottom bar's handlers at build time: on the screen CameraActivity
 * builds, a second tap on the gallery thumbnail within the handler's interval is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailSingleClickTest {

    /** A photo in the camera folder, so the start shows it as the thumbnail. */
    private static Uri savePhoto(Application app) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "IMG_1.jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera");
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        return uri;
    }

    @Test
    public void secondTapOnTheThumbnailWithinTheIntervalIsDropped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaStoreProvider.install();
        MediaStoreProvider.mountPrimaryVolume();
        Uri photo = savePhoto(app);
        CameraScreen screen = CameraScreen.start();
        ShadowActivity activity = shadowOf(screen.activity);
        View thumbnail = screen.activity.findViewById(R.id.thumbnailimg);
        assertNotNull(thumbnail);
        assertTrue(runUntil(() -> {
            thumbnail.performClick();
            return activity.peekNextStartedActivity() != null;
        }));
        Intent gallery = activity.getNextStartedActivity();
        assertEquals("com.android.camera.action.REVIEW", gallery.getAction());
        assertEquals(photo, gallery.getData());

        // A tap right after the accepted one (300 ms interval) opens nothing.
        thumbnail.performClick();
        assertNull(activity.getNextStartedActivity());

        // Once the interval has passed, a tap opens the gallery again.
        Thread.sleep(350);
        thumbnail.performClick();
        assertNotNull(activity.getNextStartedActivity());
        screen.controller.pause().stop().destroy();
    }
}

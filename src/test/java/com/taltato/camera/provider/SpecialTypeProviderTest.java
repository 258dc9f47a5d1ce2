/*
 * Drives SpecialTypeProvider through a ContentResolver as a gallery app would. setUp registers the
 * provider under the app's authority, grants media read permissions and installs two packages with
 * different signatures, and each test sets the calling package on the provider's shadow before
 * querying. The first test follows photo id 42 from insert on its processing URI, through the
 * processing, type, data, icon and version answers, to its delete. It then writes a filtered copy
 * through the filter path and reads a saved JPEG's type from its EXIF description. The second test
 * checks that a caller with the other signature, and a temp path outside the cache, are both
 * rejected and leave nothing registered.
 */
package com.taltato.camera.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;
import com.taltato.camera.R;
import com.taltato.common.google.android.apps.photos.api.PhotosOemApi;
import com.taltato.host.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The provider a gallery asks about the camera's photos: a still-processing photo is announced
 * through the processing URIs, a portrait photo answers REFOCUS with its metadata and icon, and only
 * a partner signed with a trusted certificate is answered.
 */
@RunWith(RobolectricTestRunner.class)
public class SpecialTypeProviderTest {

    /**
     * Package names installed in setUp; which one the provider sees as its caller is set per test
     * on the provider's shadow.
     */
    private static final String PARTNER = "com.example.partner.gallery";
    private static final String STRANGER = "com.example.other";

    private Application mApp;
    private SpecialTypeProvider mProvider;
    private ContentResolver mResolver;
    private String mAuthority;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mAuthority = mApp.getString(R.string.provider_authority);
        // setupContentProvider registers this instance under the same authority that uri() builds,
        // so the resolver calls in the tests reach it.
        mProvider = Robolectric.setupContentProvider(SpecialTypeProvider.class, mAuthority);
        mResolver = mApp.getContentResolver();
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        // The two packages differ only in their signing certificate; the tests show the first is
        // answered and the second gets SecurityException.
        install(PARTNER, new Signature("5061727465724365727431"));
        install(STRANGER, new Signature("0102030405"));
    }

    /**
     * Adds a package with exactly one signature to the shadow package manager, where the provider
     * can look it up by calling package.
     */
    private void install(String packageName, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {signature};
        shadowOf(mApp.getPackageManager()).installPackage(info);
    }

    private Uri uri(String path) {
        return Uri.parse("content://" + mAuthority + "/" + path);
    }

    @Test
    public void trustedPartnerSeesProcessingPortraitUntilItIsSaved() throws Exception {
        // The temp file lives in the external cache because the second test shows a path outside
        // the cache is refused; createNewFile or exists also accepts a file left from an earlier
        // run.
        File temp = new File(mApp.getExternalCacheDir(), "cache-42");
        assertTrue(temp.createNewFile() || temp.exists());
        ContentValues values = new ContentValues();
        values.put("temp-file-path", temp.getAbsolutePath());
        // The same description is later written into a JPEG's EXIF, where it also yields REFOCUS.
        values.put("temp-file-desc", "bokeh refocus_ok");
        // the camera's own save path announces the photo
        assertNotNull(mResolver.insert(PhotosOemApi.getQueryProcessingUri(mApp, 42), values));

        // From here every provider call is treated as coming from the partner package.
        shadowOf(mProvider).setCallingPackage(PARTNER);
        try (Cursor c = mResolver.query(uri("processing"), null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // Column 0 is the media id and column 1 the progress status; this entry was given no
            // progress, and it reports INDETERMINATE.
            assertEquals(42, c.getLong(0));
            assertEquals(ProcessingMetadataQuery.ProgressStatus.INDETERMINATE.getIdentifier(), c.getInt(1));
        }
        try (Cursor c = mResolver.query(uri("type/42"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("REFOCUS", c.getString(0));
        }
        String[] projection = {"special_type_name", "configuration", "edit_activity_class_name"};
        // Columns come back in projection order, so index 0 is the localized name and index 1 the
        // configuration key.
        try (Cursor c = mResolver.query(uri("data/REFOCUS"), projection, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(mApp.getString(R.string.special_type_refocus_name), c.getString(0));
            assertEquals(SpecialType.REFOCUS.getConfiguration().getKey(), c.getString(1));
        }
        // The icon path is the drawable resource id followed by a variant segment; a non-null
        // descriptor shows the resource was opened.
        try (ParcelFileDescriptor fd = mResolver.openFileDescriptor(
                uri("icon/" + SpecialType.REFOCUS.iconResourceId + "/badge"), "r")) {
            assertNotNull(fd);
        }
        assertEquals(4, mResolver.call(uri(""), "version", null, null).getInt("version"));

        // Deleting through the same processing URI removes exactly one entry, after which both the
        // per-id query and the manager's map no longer hold id 42.
        assertEquals(1, mResolver.delete(PhotosOemApi.getQueryProcessingUri(mApp, 42), null, null));
        try (Cursor c = mResolver.query(uri("processing/42"), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        // The map is keyed by Long, so the key must be 42L; an int 42 would box to Integer and
        // never match.
        assertFalse(ProcessingMediaManager.getInstance().getProcessingMediaMap().containsKey(42L));

        // the partner's filtered copy of a photo is written into that photo's MediaStore file
        MediaStoreProvider.install();
        // MediaStoreProvider is installed and the primary volume mounted before the insert, so the
        // new row has a file that can hold bytes.
        MediaStoreProvider.mountPrimaryVolume();
        ContentValues photo = new ContentValues();
        photo.put(MediaStore.MediaColumns.DISPLAY_NAME, "IMG_2.jpg");
        photo.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        photo.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera");
        Uri row = mResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        // The filter path takes a MediaStore row id, and opening it for writing hands back that
        // row's file, as reading the same three bytes back through the row's URI shows.
        try (ParcelFileDescriptor fd = mResolver.openFileDescriptor(uri("filter/" + ContentUris.parseId(row)), "w");
             FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
            out.write(new byte[] {1, 2, 3});
        }
        try (InputStream in = mResolver.openInputStream(row)) {
            assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
        }

        // a saved portrait photo is REFOCUS by its EXIF description, found through its MediaStore volume
        File jpeg = new File(mApp.getCacheDir(), "portrait.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            // A 16x16 NV21 frame needs 16*16 luma bytes plus 16*16/2 interleaved chroma bytes, 384
            // in all, which is enough for a valid small JPEG to carry EXIF.
            new YuvImage(new byte[16 * 16 * 3 / 2], ImageFormat.NV21, 16, 16, null).compressToJpeg(new Rect(0, 0, 16, 16), 90, out);
        }
        ExifInterface exif = new ExifInterface(jpeg.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, "bokeh refocus_ok");
        // saveAttributes rewrites the file in place, so the bytes copied into the MediaStore row
        // below already carry the description.
        exif.saveAttributes();
        // Reusing the values with a new name puts the portrait in the same DCIM/Camera folder as a
        // separate row.
        photo.put(MediaStore.MediaColumns.DISPLAY_NAME, "IMG_3.jpg");
        Uri portrait = mResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        try (OutputStream out = mResolver.openOutputStream(portrait)) {
            out.write(Files.readAllBytes(jpeg.toPath()));
        }
        // This row has no processing entry, so its type can only come from the stored file's EXIF,
        // found through its MediaStore volume.
        try (Cursor c = mResolver.query(uri("type/" + ContentUris.parseId(portrait)), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("REFOCUS", c.getString(0));
        }
    }

    @Test
    public void otherCallersAndForeignTempFilesAreRefused() {
        // This signature differs from the partner's, so the very first query throws
        // SecurityException.
        shadowOf(mProvider).setCallingPackage(STRANGER);
        try {
            mResolver.query(uri("processing"), null, null, null, null);
            fail("an untrusted caller was answered");
        } catch (SecurityException expected) {
        }
        ContentValues values = new ContentValues();
        // An absolute path outside the app's cache directories is rejected with
        // IllegalArgumentException.
        values.put("temp-file-path", "/data/system/secret");
        try {
            mResolver.insert(uri("processing/7"), values);
            fail("a temp file outside the cache was taken");
        } catch (IllegalArgumentException expected) {
        }
        // ProcessingMediaManager is a process-wide singleton, so both refusals must leave it
        // empty; the first test's delete of 42 also keeps it empty for this check.
        assertTrue(ProcessingMediaManager.getInstance().getProcessingMedia().isEmpty());
    }
}

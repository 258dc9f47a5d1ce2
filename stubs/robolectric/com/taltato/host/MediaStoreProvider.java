/*
 * Host stand-in: the device's MediaStore (the system media provider is part of the device, not of this
 * app). install() registers it under the "media" authority for the current test or launch. Rows of
 * images, videos and files live in an in-memory SQLite table, with the volume named as a device names it
 * (external_primary) and a display name that ends in its MIME type's extension; each row's bytes live in a file
 * under a temporary folder (named by relative path and display name), opened through openFile. Queries of the
 * images or video tables see only their media type and, as on a device, no pending rows.
 * setWritable(false) makes the storage refuse writes, as a full or removed volume does. mountPrimaryVolume()
 * mounts the primary shared storage volume (StorageManager, StatFs) that the MediaStore serves.
 */
package com.taltato.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "files";
    private static final String[] COLUMNS = {
            "media_type INTEGER", "_display_name TEXT", "title TEXT", "mime_type TEXT",
            "relative_path TEXT", "datetaken INTEGER", "date_added INTEGER",
            "date_modified INTEGER", "orientation INTEGER", "is_pending INTEGER DEFAULT 0",
            "width INTEGER", "height INTEGER", "_size INTEGER", "latitude REAL", "longitude REAL",
            "description TEXT", "duration INTEGER", "bucket_id INTEGER", "_data TEXT", "bucket_display_name TEXT",
            "volume_name TEXT"};

    private SQLiteDatabase mDb;
    private File mRoot;
    private volatile boolean mWritable = true;

    /** Registers a fresh, empty MediaStore for the running test or launch; returns it. */
    public static MediaStoreProvider install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        info.exported = true;
        return Robolectric.buildContentProvider(MediaStoreProvider.class).create(info).get();
    }

    /**
     * The volume the MediaStore serves: the device's primary shared storage (the sandbox's external storage
     * folder), mounted, with the host disk's free space as its free space.
     */
    public static void mountPrimaryVolume() {
        Context context = RuntimeEnvironment.getApplication();
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        StorageManager storage = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        Shadows.shadowOf(storage).resetStorageVolumeList();
        Shadows.shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("emulated;0", dir, "Internal shared storage",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        long blocks = Math.min(Integer.MAX_VALUE, dir.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(dir, (int) Math.min(Integer.MAX_VALUE, dir.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) blocks, (int) blocks);
    }

    public void setWritable(boolean writable) {
        mWritable = writable;
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String column : COLUMNS) {
            sql.append(", ").append(column);
        }
        mDb.execSQL(sql.append(")").toString());
        try {
            mRoot = Files.createTempDirectory("mediastore").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** The media type a table URI stands for, or -1 for the files table. */
    private static int mediaType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() >= 2) {
            switch (segments.get(1)) {
                case "images":
                    return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
                case "video":
                    return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                case "audio":
                    return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
                default:
                    break;
            }
        }
        return -1;
    }

    private static boolean isItem(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }

    private static String[] where(Uri uri, String selection, String[] args, boolean hidePending,
            List<String> outArgs) {
        StringBuilder sb = new StringBuilder("1");
        if (isItem(uri)) {
            sb.append(" AND _id = ?");
            outArgs.add(uri.getLastPathSegment());
        } else if (mediaType(uri) >= 0) {
            sb.append(" AND media_type = ?");
            outArgs.add(String.valueOf(mediaType(uri)));
        }
        if (hidePending && !isItem(uri)) {
            sb.append(" AND is_pending = 0");
        }
        if (selection != null && !selection.isEmpty()) {
            sb.append(" AND (").append(selection).append(")");
            if (args != null) {
                for (String a : args) {
                    outArgs.add(a);
                }
            }
        }
        return new String[] {sb.toString()};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> args = new ArrayList<>();
        String w = where(uri, selection, selectionArgs, true, args)[0];
        return mDb.query(TABLE, projection, w, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[] {"mime_type"}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        int type = mediaType(uri);
        if (type >= 0) {
            v.put("media_type", type);
        }
        String relative = v.getAsString("relative_path");
        String name = v.getAsString("_display_name");
        if (name == null) {
            name = "media" + System.nanoTime();
        }
        // As a device's MediaStore does: a name without the MIME type's extension gets it.
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(v.getAsString("mime_type"));
        if (extension != null && !name.toLowerCase(Locale.ROOT).endsWith("." + extension)) {
            name += "." + extension;
            v.put("_display_name", name);
        }
        // The volume a row lives on: "external" is the primary shared storage.
        String volume = uri.getPathSegments().get(0);
        v.put("volume_name", MediaStore.VOLUME_EXTERNAL.equals(volume) ? MediaStore.VOLUME_EXTERNAL_PRIMARY : volume);
        File dir = new File(mRoot, relative == null ? "" : relative);
        dir.mkdirs();
        File file = new File(dir, name);
        v.put("_data", file.getAbsolutePath());
        long now = System.currentTimeMillis() / 1000;
        if (!v.containsKey("date_added")) {
            v.put("date_added", now);
        }
        if (!v.containsKey("date_modified")) {
            v.put("date_modified", now);
        }
        long id = mDb.insert(TABLE, null, v);
        if (id < 0) {
            return null;
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String w = where(uri, selection, selectionArgs, false, args)[0];
        return mDb.update(TABLE, values, w, args.toArray(new String[0]));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String w = where(uri, selection, selectionArgs, false, args)[0];
        try (Cursor c = mDb.query(TABLE, new String[] {"_data"}, w, args.toArray(new String[0]),
                null, null, null)) {
            while (c.moveToNext()) {
                new File(c.getString(0)).delete();
            }
        }
        return mDb.delete(TABLE, w, args.toArray(new String[0]));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!isItem(uri)) {
            throw new FileNotFoundException("not a media item: " + uri);
        }
        if (!mWritable && !"r".equals(mode)) {
            throw new FileNotFoundException("storage is read-only: " + uri);
        }
        try (Cursor c = mDb.query(TABLE, new String[] {"_data"}, "_id = ?",
                new String[] {uri.getLastPathSegment()}, null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException("no media " + uri);
            }
            File file = new File(c.getString(0));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }
}

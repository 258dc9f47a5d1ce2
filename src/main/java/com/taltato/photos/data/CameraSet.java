/*
 * Lists camera-folder photos and videos from MediaStore's files table, with one LIKE term per
 * source folder and ids in descending order. Every count, lookup and page read runs a fresh query.
 * So a position from getNewItemIndex matches getMediaItem only while the content does not change
 * between the calls. A ContentObserver on the external files uri is registered with the first
 * listener and dropped with the last one. A MediaStore change, an added source or a cleared source
 * each call notifyContentChanged.
 */
package com.taltato.photos.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.taltato.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The photos and videos in the camera's folders, newest first, read from MediaStore's files table.
 * A MediaStore change makes the set dirty for its listeners.
 */
public class CameraSet extends MediaSet {
    private static final String TAG = "CameraSet";

    private final ContentResolver mResolver;
    private final Uri mBaseUri = MediaStore.Files.getContentUri("external");
    /**
     * Copy-on-write, so selection can iterate the folders while another thread adds or clears them
     * without a ConcurrentModificationException.
     */
    private final List<String> mSources = new CopyOnWriteArrayList<>();
    private final ContentObserver mObserver;
    private boolean mObserving;
    /**
     * Mirrors the listeners kept by MediaSet, whose list is private, so removeContentListener can
     * tell when the last one leaves.
     */
    private final Set<ContentListener> mListeners = new HashSet<>();

    public CameraSet(Context context) {
        mResolver = context.getApplicationContext().getContentResolver();
        // The main-looper handler runs onChange, and so the listeners' onContentDirty, on the main
        // thread.
        mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                notifyContentChanged();
            }
        };
    }

    /** Adds a folder (an absolute path) whose items belong to the set. */
    public void addSource(String folder) {
        // The contains check keeps one LIKE term per folder; a duplicate or null folder changes
        // nothing and notifies no one.
        if (folder != null && !mSources.contains(folder)) {
            mSources.add(folder);
            notifyContentChanged();
        }
    }

    public void clearSource() {
        mSources.clear();
        notifyContentChanged();
    }

    @Override
    public void addContentListener(ContentListener listener) {
        super.addContentListener(listener);
        mListeners.add(listener);
        if (!mObserving) {
            // notifyForDescendants is true, so changes to any item uri under the files uri reach
            // the observer.
            mResolver.registerContentObserver(mBaseUri, true, mObserver);
            mObserving = true;
        }
    }

    @Override
    public void removeContentListener(ContentListener listener) {
        super.removeContentListener(listener);
        mListeners.remove(listener);
        if (mObserving && mListeners.isEmpty()) {
            mResolver.unregisterContentObserver(mObserver);
            mObserving = false;
        }
    }

    /** The selection of images and videos in the sources, with its arguments in args. */
    private String selection(List<String> args) {
        // With sources "/a" and "/b/", the clause becomes "(media_type = ? OR media_type = ?) AND
        // (0 OR _data LIKE ? OR _data LIKE ?)". Its arguments are the image type, the video type,
        // "/a/%" and "/b/%". The leading 0 keeps the OR list valid with no sources; in that case
        // nothing matches.
        StringBuilder sb = new StringBuilder("(" + MediaStore.Files.FileColumns.MEDIA_TYPE + " = ? OR "
                + MediaStore.Files.FileColumns.MEDIA_TYPE + " = ?)");
        args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
        args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
        sb.append(" AND (0");
        for (String source : mSources) {
            sb.append(" OR ").append(MediaStore.Files.FileColumns.DATA).append(" LIKE ?");
            // Appending "/" before % keeps a sibling folder such as "/a2" out, while files in
            // subfolders of "/a" still match.
            args.add(source.endsWith("/") ? source + "%" : source + "/%");
        }
        return sb.append(")").toString();
    }

    private Cursor query(String[] projection) {
        List<String> args = new ArrayList<>();
        String where = selection(args);
        try {
            // Newest first by id, so the first row holds the largest id.
            return mResolver.query(mBaseUri, projection, where, args.toArray(new String[0]),
                    MediaStore.Files.FileColumns._ID + " DESC");
        } catch (RuntimeException e) {
            LogUtil.w(TAG, "query failed", e);
            return null;
        }
    }

    @Override
    public void reload() {
        // Every read queries MediaStore afresh, so there is nothing cached to drop.
    }

    @Override
    public int getMediaItemCount() {
        // try-with-resources skips close when the cursor is null.
        try (Cursor cursor = query(new String[] {MediaStore.Files.FileColumns._ID})) {
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    @Override
    public int getMaxImageId() {
        try (Cursor cursor = query(new String[] {MediaStore.Files.FileColumns._ID})) {
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }

    @Override
    public int getNewItemIndex(int id) {
        // A linear scan over the same selection and order that getMediaItem uses, so the row
        // position is the item's index for paging.
        try (Cursor cursor = query(new String[] {MediaStore.Files.FileColumns._ID})) {
            if (cursor == null) {
                return -1;
            }
            while (cursor.moveToNext()) {
                if (cursor.getInt(0) == id) {
                    return cursor.getPosition();
                }
            }
        }
        return -1;
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        ArrayList<MediaItem> result = new ArrayList<>();
        try (Cursor cursor = query(PROJECTION)) {
            // moveToPosition fails for a negative start or one past the last row, which gives an
            // empty list.
            if (cursor == null || !cursor.moveToPosition(start)) {
                return result;
            }
            // Burst columns are read only when the cursor has them, which depends on whether
            // PROJECTION included them; otherwise both burst fields are 0.
            boolean burst = cursor.getColumnIndex("tn_burst_shot_id") >= 0;
            do {
                boolean isImage = cursor.getInt(cursor.getColumnIndexOrThrow(
                        MediaStore.Files.FileColumns.MEDIA_TYPE))
                        == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
                int width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.WIDTH));
                int height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.HEIGHT));
                result.add(new MediaItem(
                        cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE)),
                        cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED)),
                        width, height,
                        cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.ORIENTATION)),
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)),
                        isImage,
                        burst ? cursor.getInt(cursor.getColumnIndex("tn_burst_shot_index")) : 0,
                        burst ? cursor.getLong(cursor.getColumnIndex("tn_burst_shot_id")) : 0));
            } while (result.size() < count && cursor.moveToNext());
        }
        return result;
    }
}

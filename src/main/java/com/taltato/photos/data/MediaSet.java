package com.taltato.photos.data;

import android.provider.MediaStore;

import com.taltato.photos.util.PhotosUtils;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An ordered set of photos and videos, newest first, that a loader pages through. Subclasses say
 * where the items come from; listeners hear when the content may have changed.
 */
public abstract class MediaSet {
    /** The MediaStore columns an item is built from; burst columns where the store has them. */
    protected static final String[] PROJECTION = buildProjection();

    private final CopyOnWriteArrayList<ContentListener> mListeners = new CopyOnWriteArrayList<>();

    private static String[] buildProjection() {
        ArrayList<String> columns = new ArrayList<>();
        columns.add(MediaStore.Files.FileColumns._ID);
        columns.add(MediaStore.Files.FileColumns.MIME_TYPE);
        columns.add(MediaStore.Files.FileColumns.DATE_MODIFIED);
        columns.add(MediaStore.Files.FileColumns.WIDTH);
        columns.add(MediaStore.Files.FileColumns.HEIGHT);
        columns.add(MediaStore.Files.FileColumns.RESOLUTION);
        columns.add(MediaStore.Files.FileColumns.ORIENTATION);
        columns.add(MediaStore.Files.FileColumns.DATA);
        columns.add(MediaStore.Files.FileColumns.MEDIA_TYPE);
        if (PhotosUtils.isSupportBurstPhoto()) {
            columns.add("tn_burst_shot_index");
            columns.add("tn_burst_shot_id");
        }
        return columns.toArray(new String[0]);
    }

    /** Called before reading, so the next reads see the current content. */
    public abstract void reload();

    public abstract int getMediaItemCount();

    /** The largest item id in the set, or -1 when it is empty. */
    public abstract int getMaxImageId();

    /** The position of the item with this id, or -1. */
    public abstract int getNewItemIndex(int id);

    /** Up to count items from position start. */
    public abstract ArrayList<MediaItem> getMediaItem(int start, int count);

    public void addContentListener(ContentListener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void removeContentListener(ContentListener listener) {
        mListeners.remove(listener);
    }

    public void notifyContentChanged() {
        for (ContentListener listener : mListeners) {
            listener.onContentDirty();
        }
    }
}

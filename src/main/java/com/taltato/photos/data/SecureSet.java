/*
 * Keeps an in-memory list of MediaStore file IDs and serves it as a media set of images and
 * videos. Callers add, remove or replace IDs, and each change goes through SecureSetObserver,
 * which raises one content-changed notice until reload consumes it. updateData also marks the list
 * for checking, so the next read through getIdsDataIds drops IDs that MediaStore no longer holds
 * as images or videos. Reads page through the IDs from highest to lowest and query MediaStore only
 * for the rows of one page, building a MediaItem from each row.
 */
package com.taltato.photos.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.taltato.common.utils.LogUtil;
import com.taltato.photos.util.PhotosUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SecureSet extends MediaSet {
    private static final String TAG = "SecureSet";

    /**
     * Shared ID list. Its own methods lock on it, but getIds hands out the live list, so
     * getIdsDataIds copies it before use.
     */
    private IdsData mIdsData;
    private Context mContext;
    private final Uri mBaseUri;
    private final String mOrderClause;
    private final ContentResolver mResolver;
    /**
     * Set by updateData and consumed by getIdsDataIds, so one update triggers one MediaStore
     * existence check.
     */
    private AtomicBoolean mIdsDataDirty = new AtomicBoolean(false);
    /**
     * Turns the many change signals sent from this class into one notification until reload clears
     * it.
     */
    private SecureSetObserver mObserver;

    public SecureSet(Context context){
        mContext = context.getApplicationContext();
        mResolver = mContext.getContentResolver();
        mBaseUri = MediaStore.Files.getContentUri("external"); //SecureSet包含图片和视频
        // Descending ID order, so query results come back in the same order as the sorted slice in
        // getMediaItem.
        mOrderClause = MediaStore.Files.FileColumns._ID + " DESC";
        mIdsData = new IdsData();
        mObserver = new SecureSetObserver(this);
    }

    /**
     * Inserts at the front of the list and signals a change. Unlike updateData, it schedules no
     * existence check.
     */
    public void addData(Integer id) {
        mIdsData.addId(id);
        mObserver.onChange(false);
    }

    public void addData(List<Integer> ids) {
        mIdsData.addIds(ids);
        mObserver.onChange(false);
    }

    /**
     * Signals a change before returning. The returned list is the live one inside IdsData, not a
     * copy.
     */
    public ArrayList<Integer> getAllData() {
        mObserver.onChange(false);
        return mIdsData.getIds();
    }

    public void removeData(Integer id) {
        mIdsData.remove(id);
        mObserver.onChange(false);
    }

    public void removeData(List<Integer> ids) {
        mIdsData.removeIds(ids);
        mObserver.onChange(false);
    }

    /**
     * Empties the list without signalling any change to the observer.
     */
    public void clearData() {
        mIdsData.clearIds();
    }

    /**
     * Replaces the set by diffing old and new IDs. For old [3, 5] and new [5, 7], 3 is removed and
     * 7 is put in front, giving [7, 5]. Hash sets keep each membership test constant-time.
     */
    public void updateData(List<Integer> ids) {
        HashSet<Integer> idsHashSet = new HashSet<>();
        for (Integer id : ids) {
            idsHashSet.add(id);
        }
        List<Integer> removedIds = new ArrayList<>();
        HashSet<Integer> oldIdsHashSet = new HashSet<>();
        for (Integer oldId : mIdsData.getIds()) {
            oldIdsHashSet.add(oldId);
            if (!idsHashSet.contains(oldId)) {
                removedIds.add(oldId);
            }
        }
        List<Integer> addedIds = new ArrayList<>();
        // Only the old set is checked here, so a new ID listed twice in ids is added twice.
        for (int i = 0, n = ids.size(); i < n; i++) {
            Integer newId = ids.get(i);
            if (!oldIdsHashSet.contains(newId)) {
                addedIds.add(newId);
            }
        }

        int removeSize = removedIds.size();
        int addSize = addedIds.size();

        mIdsData.removeIds(removedIds);
        mIdsData.addIds(addedIds);

        // Set even when nothing changed, so the next read always re-checks the IDs against
        // MediaStore.
        mIdsDataDirty.set(true);

        // Only a real difference notifies the observer.
        if (removeSize > 0 || addSize > 0) {
            mObserver.onChange(false);
        }
    }

    @Override
    public void reload() {
        // Consumes the observer's dirty flag so that the next change can notify again.
        mObserver.isDirty();
    }

    @Override
    public int getMediaItemCount() {
        // Goes through getIdsDataIds so that any pending existence check runs first.
        return getIdsDataIds().size();
    }

    @Override
    public int getMaxImageId() {
        ArrayList<Integer> curIds = getIdsDataIds();
        int count = curIds.size();
        // -1 stands for an empty set. Otherwise the largest ID wins, whatever the list order.
        if (count == 0) {
            return -1;
        }
        int maxId = -1;
        for (int id : curIds) {
            if (id > maxId) {
                maxId = id;
            }
        }
        return maxId;
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        // The limit caps the rows at count. The ID selection already picks the page, so the offset
        // stays 0.
        final Uri uri = mBaseUri.buildUpon()
                .appendQueryParameter("limit", "0," + count)
                .build();
        ArrayList<MediaItem> result = new ArrayList<>();

        ArrayList<Integer> curIds = getIdsDataIds();
        Collections.sort(curIds, Collections.reverseOrder());
        int size = curIds.size();
        if (start >= size) {
            return result;
        }
        String selection = buildWhereString(MediaStore.Files.FileColumns._ID, curIds.subList(start, Math.min((start + count), size)));

        // IDs that MediaStore no longer has yield no row, so a page can hold fewer items than its
        // slice.
        try (Cursor cursor = mResolver.query(uri, PROJECTION, selection, null, mOrderClause)) {
            if (cursor == null) {
                LogUtil.w(TAG, "getMediaItem, query fail: " + uri);
                return result;
            }
            if (cursor.getCount() == 0) {
                PhotosUtils.log(TAG.concat(".").concat("get media item, count = " + cursor.getCount()));
            }
            int indexId = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
            int indexMimeType = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
            int indexDataModified = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED);
            int indexWidth = cursor.getColumnIndex(MediaStore.Files.FileColumns.WIDTH);
            int indexHeight = cursor.getColumnIndex(MediaStore.Files.FileColumns.HEIGHT);
            int indexResolution = cursor.getColumnIndex(MediaStore.Files.FileColumns.RESOLUTION);
            int indexOrientation = cursor.getColumnIndex(MediaStore.Files.FileColumns.ORIENTATION);
            int indexPath = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
            int indexMediaType = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
            // The burst columns are read only when burst photos are supported. Otherwise these
            // indexes stay unused.
            int indexBurstShotIndex = 0;
            int indexBurstShotId = 0;
            if (PhotosUtils.isSupportBurstPhoto()) {
                indexBurstShotIndex = cursor.getColumnIndex("tn_burst_shot_index");
                indexBurstShotId = cursor.getColumnIndex("tn_burst_shot_id");
            }
            while (cursor.moveToNext()) {
                int id = cursor.getInt(indexId);
                String mimeType = cursor.getString(indexMimeType);
                long dateModified = cursor.getLong(indexDataModified);
                int height = 0;
                int width = 0;
                int orientation = cursor.getInt(indexOrientation);

                String path = cursor.getString(indexPath);
                // Images carry width and height columns. Other types take both from the resolution
                // text and stay 0 if it cannot be parsed.
                boolean isImage = cursor.getInt(indexMediaType) == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
                if (isImage) {
                    width = cursor.getInt(indexWidth);
                    height = cursor.getInt(indexHeight);
                } else {
                    String resolution = cursor.getString(indexResolution);
                    int[] wh = parseResolution(resolution);
                    if (wh != null && wh.length > 1) {
                        width = wh[0];
                        height = wh[1];
                    } else {
                        LogUtil.w(TAG, "getMediaItem, resolution = " + resolution);
                    }
                }
                MediaItem item;
                if (PhotosUtils.isSupportBurstPhoto()) {
                    int burstShotIndex = cursor.getInt(indexBurstShotIndex);
                    long burstShotId = cursor.getLong(indexBurstShotId);
                    item = new MediaItem(id, mimeType, dateModified, width, height, orientation, path, isImage,
                            burstShotIndex, burstShotId);
                } else {
                    item = new MediaItem(id, mimeType, dateModified, width, height, orientation, path, isImage);
                }
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Joins the IDs into an SQL IN clause. For example, [4, 8] gives keyName in (4,8).
     */
    private String buildWhereString(String keyName, Collection<Integer> ids) {
        if (ids == null) {
            return MediaStore.Files.FileColumns._ID + " in ()";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(keyName).append(" in (");
        int i = 0;
        int size = ids.size();
        for (int id : ids) {
            sb.append(id);
            i++;
            // Puts a comma only between items, never after the last one.
            if (i < size) {
                sb.append(",");
            }
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Splits text such as 1920x1080 at the first x into [1920, 1080]. Null, text without an x, or
     * a non-numeric part gives null.
     */
    private int[] parseResolution(String resolution) {
        if (resolution == null) {
            return null;
        }
        int indexX = resolution.indexOf('x');
        if (indexX == -1) {
            return null;
        }
        try {
            int w = Integer.parseInt(resolution.substring(0, indexX));
            int h = Integer.parseInt(resolution.substring(indexX + 1));
            return new int[]{w, h};
        } catch (Throwable e) {
            LogUtil.w(TAG, e);
            return null;
        }
    }

    @Override
    public int getNewItemIndex(int id) {
        String[] projection = new String[]{MediaStore.Files.FileColumns._ID};
        ArrayList<Integer> curIds = getIdsDataIds();
        String selection = buildWhereString(MediaStore.Files.FileColumns._ID, curIds);
        try (Cursor cursor = mResolver.query(mBaseUri, projection, selection, null, mOrderClause)) {
            if (cursor == null) {
                LogUtil.w(TAG, "get new item index, query fail: " + mBaseUri);
                return -1;
            }
            int index = 0;
            while (cursor.moveToNext()) {
                int curId = cursor.getInt(0);
                if (curId == id) {
                    return index;
                }
                index++;
            }
            LogUtil.w(TAG, "get new item index, cursor.getCount: " + cursor.getCount());
        }
        return -1;
    }

    /**
     * Returns a copy of the IDs. When a check is pending, the list is first reduced to the IDs
     * MediaStore still has as images or videos. The flag is cleared before the query, so after a
     * failed query, which returns the unchecked list here, no new check runs until the next
     * updateData.
     */
    private ArrayList<Integer> getIdsDataIds() {
        if (mIdsDataDirty.compareAndSet(true, false)) {
            LogUtil.w(TAG, "get IdsData ids, check.");
            List<Integer> existIds = new ArrayList<>();
            String[] projection = new String[]{MediaStore.Files.FileColumns._ID};
            String selection = "("
                    + MediaStore.Files.FileColumns.MEDIA_TYPE
                    + " = "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    + " or "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE
                    + " = "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                    + ") and "
                    + buildWhereString(MediaStore.Files.FileColumns._ID, mIdsData.getIds());
            try (Cursor cursor = mResolver.query(mBaseUri, projection, selection, null, null)) {
                if (cursor == null) {
                    LogUtil.w(TAG, "get IdsData ids, query fail: " + mBaseUri);
                    return new ArrayList<>(mIdsData.getIds());
                }
                while (cursor.moveToNext()) {
                    int curId = cursor.getInt(0);
                    existIds.add(curId);
                }
                // The surviving IDs replace the list in cursor order, since this query sets no
                // sort.
                mIdsData.clearIds();
                mIdsData.addIds(existIds);
            }
        }
        return new ArrayList<>(mIdsData.getIds());
    }

    /**
     * Each list operation takes its own lock, so a sequence of calls, such as a read followed by a
     * write, is not atomic as a whole.
     */
    private class IdsData {

        private ArrayList<Integer> ids = new ArrayList<>();

        private synchronized ArrayList<Integer> getIds() {
            return ids;
        }

        private synchronized void addId(Integer id) {
            // New IDs go to the front, so the newest additions come first.
            ids.add(0, id);
        }

        private synchronized void addIds(List<Integer> list) {
            ids.addAll(0, list);
        }

        private synchronized void remove(Integer id) {
            // Removes by value and drops only the first matching entry.
            ids.remove(Integer.valueOf(id));
        }

        private synchronized void removeIds(List<Integer> list) {
            // Removes every occurrence of each listed ID.
            ids.removeAll(list);
        }

        private synchronized void clearIds() {
            ids.clear();
        }
    }
}

/*
 * Holds one immutable MediaStore row: its id, MIME type, modification time, size, orientation,
 * path, image-or-video flag and burst fields. getUri rebuilds a content uri in the images or video
 * table from the files-table id. Equality ignores the MIME type, the size and the burst fields.
 */
package com.taltato.photos.data;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Objects;

/** One photo or video of a media set, as read from MediaStore. */
public class MediaItem {
    private final int mId;
    private final String mMimeType;
    private final long mDateModified;
    private final int mWidth;
    private final int mHeight;
    private final int mOrientation;
    private final String mPath;
    private final boolean mIsImage;
    private final int mBurstShotIndex;
    private final long mBurstShotId;

    public MediaItem(int id, String mimeType, long dateModified, int width, int height,
            int orientation, String path, boolean isImage) {
        // Items built without burst data get index 0 and id 0, which isBurstShot reads as not a
        // burst.
        this(id, mimeType, dateModified, width, height, orientation, path, isImage, 0, 0);
    }

    public MediaItem(int id, String mimeType, long dateModified, int width, int height,
            int orientation, String path, boolean isImage, int burstShotIndex, long burstShotId) {
        mId = id;
        mMimeType = mimeType;
        mDateModified = dateModified;
        mWidth = width;
        mHeight = height;
        mOrientation = orientation;
        mPath = path;
        mIsImage = isImage;
        mBurstShotIndex = burstShotIndex;
        mBurstShotId = burstShotId;
    }

    public int getId() {
        return mId;
    }

    public Uri getUri() {
        // MediaStore gives a row the same _ID in the files table and in the images or video table,
        // so image id 42 becomes the images uri with 42 appended.
        Uri table = mIsImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        return ContentUris.withAppendedId(table, mId);
    }

    public String getMimeType() {
        return mMimeType;
    }

    public long getDateModified() {
        return mDateModified;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /** Clockwise degrees the picture is to be turned to show upright. */
    public int getRotation() {
        return mOrientation;
    }

    public String getPath() {
        return mPath;
    }

    public boolean isImage() {
        return mIsImage;
    }

    public int getBurstShotIndex() {
        return mBurstShotIndex;
    }

    public long getBurstShotId() {
        return mBurstShotId;
    }

    public boolean isBurstShot() {
        // Any positive id marks a burst; 0 is what non-burst rows and missing burst columns give.
        return mBurstShotId > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MediaItem)) {
            return false;
        }
        MediaItem other = (MediaItem) o;
        // An item that keeps its id but gets a new modification time or orientation compares
        // unequal to its earlier copy.
        return mId == other.mId && mDateModified == other.mDateModified
                && mOrientation == other.mOrientation && mIsImage == other.mIsImage
                && Objects.equals(mPath, other.mPath);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, which keeps the two consistent for
        // hash-based collections.
        return Objects.hash(mId, mDateModified, mOrientation, mIsImage, mPath);
    }

    @Override
    public String toString() {
        return "MediaItem{" + mId + ", " + mMimeType + ", " + mPath + "}";
    }
}

/*
 * Holds mutable state for one storage volume: its index, free space, full and available flags, the
 * platform StorageVolume, a path string and the image and video content URIs. Every member is a
 * plain getter or setter with no validation or cross-field logic, so callers must keep the fields
 * consistent themselves; toString prints all of them for logging.
 */
package com.taltato.common.storage;

import android.net.Uri;
import android.os.storage.StorageVolume;

public class StorageItem {
    /**
     * Starts at -1 and keeps that value until setSpace is called; getSpace returns whatever was
     * last stored, unchecked.
     */
    private long mSpace = -1;
    private int mIndex;
    private boolean isFull;
    /**
     * Defaults to true while isFull defaults to false, so a new item counts as available and not
     * full until a setter says otherwise.
     */
    private boolean isAvailable = true;
    private StorageVolume mStorageVolume;
    private String mVolumePath;
    private Uri mImageContentUri;
    private Uri mVideoContentUri;

    public void setImageContentUri(Uri contentUri) {
        this.mImageContentUri = contentUri;
    }

    public Uri getImageContentUri() {
        return mImageContentUri;
    }

    public Uri getVideoContentUri() {
        return mVideoContentUri;
    }

    public void setVideoContentUri(Uri contentUri) {
        this.mVideoContentUri = contentUri;
    }

    public StorageVolume getStorageVolume() {
        return mStorageVolume;
    }

    public void setStorageVolume(StorageVolume storageVolume) {
        this.mStorageVolume = storageVolume;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        this.mIndex = index;
    }

    public String getVolumePath() {
        return mVolumePath;
    }


    public void setVolumePath(String volumePath) {
        this.mVolumePath = volumePath;
    }

    public long getSpace() {
        return mSpace;
    }

    public void setSpace(long space) {
        this.mSpace = space;
    }

    public boolean isFull() {
        return isFull;
    }

    public void setFull(boolean full) {
        this.isFull = full;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public void setAvailable(boolean available) {
        isAvailable = available;
    }

    @Override
    public String toString() {
        return "StorageItem{" +
                "mIndex=" + mIndex +
                ", mSpace=" + mSpace +
                ", isFull=" + isFull +
                ", isAvailable=" + isAvailable +
                ", mStorageVolume=" + mStorageVolume +
                ", mVolumePath='" + mVolumePath + '\'' +
                ", mImageContentUri=" + mImageContentUri +
                ", mVideoContentUri=" + mVideoContentUri +
                '}';
    }
}

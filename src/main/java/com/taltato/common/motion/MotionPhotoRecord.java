/*
 * Mutable holder for the state of one motion photo capture: the saved photo's Uri, path, size and
 * orientation, the motion data and its file path, the JPEG data, a cache key, a filter id, the
 * storage packet with its callback, and a listener. The arrival and saved flags are volatile, so a
 * value set on one thread is visible to readers on other threads. Every member is a plain getter
 * or setter, and nothing here triggers work or invokes the listener.
 */
package com.taltato.common.motion;

import android.net.Uri;

import com.taltato.common.MotionPhotoData;
import com.taltato.common.storage.StoragePacket;
import com.taltato.common.storage.StoragePacketCallback;
import com.taltato.common.utils.JpegData;

public class MotionPhotoRecord {
    private Uri mPhotoUri;
    private String mPhotoFilePath;
    private int mPhotoWidth;
    private int mPhotoHeight;
    private int mOrientation;
    private String mMotionPhotoFilePath;
    private MotionPhotoData mMotionPhotoData;

    private JpegData mPhotoData;

    /**
     * These four flags are volatile so that threads delivering the photo and the motion data see
     * each other's latest value. Each set is a single write with no locking.
     */
    private volatile boolean mPhotoArrived;
    /**
     * This flag starts true, while the other flags start false.
     */
    private volatile boolean mPhotoArriveReachable = true;
    private volatile boolean mMotionArrived;

    private long mMotionCacheKey;
    private volatile boolean mMotionSaved;

    /**
     * The callback and the packet are stored separately, and neither setter links them.
     */
    private StoragePacketCallback mStoragePacketCallback;
    private StoragePacket mStoragePacket;

    private int mFilterId;
    /**
     * Only stored here; the record itself never calls it.
     */
    private MotionListener mLivePhotoListener;

    /**
     * Single callback that reports whether the motion photo data is ready, using a success flag.
     */
    public interface MotionListener {
        void onMotionPhotoDataReady(boolean success);
    }

    public boolean getMotionSaved() {
        return mMotionSaved;
    }

    public void setMotionSaved(boolean savedFile) {
        mMotionSaved = savedFile;
    }

    public long getMotionCacheKey() {
        return mMotionCacheKey;
    }

    public void setMotionCacheKey(long key) {
        mMotionCacheKey = key;
    }

    public Uri getPhotoUri() {
        return mPhotoUri;
    }

    public void setPhotoUri(Uri uri) {
        mPhotoUri = uri;
    }

    public String getPhotoFilePath() {
        return mPhotoFilePath;
    }

    public void setPhotoFilePath(String photoFilePath) {
        mPhotoFilePath = photoFilePath;
    }

    public int getPhotoWidth() {
        return mPhotoWidth;
    }

    public void setPhotoWidth(int width) {
        mPhotoWidth = width;
    }

    public int getPhotoHeight() {
        return mPhotoHeight;
    }

    public void setPhotoHeight(int height) {
        mPhotoHeight = height;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public String getMotionPhotoFilePath() {
        return mMotionPhotoFilePath;
    }

    public void setMotionPhotoFilePath(String motionPhotoFilePath) {
        mMotionPhotoFilePath = motionPhotoFilePath;
    }

    public MotionPhotoData getMotionPhotoData() {
        return mMotionPhotoData;
    }

    public void setMotionPhotoData(MotionPhotoData data) {
        mMotionPhotoData = data;
    }

    public boolean getPhotoArrived() {
        return mPhotoArrived;
    }

    public void setPhotoArrived(boolean arrived) {
        mPhotoArrived = arrived;
    }

    public boolean getMotionArrived() {
        return mMotionArrived;
    }

    public boolean isPhotoArriveReachable() {
        return mPhotoArriveReachable;
    }

    public void setPhotoArriveReachable(boolean photoArriveReachable) {
        mPhotoArriveReachable = photoArriveReachable;
    }

    public void setMotionArrived(boolean arrived) {
        mMotionArrived = arrived;
    }

    public StoragePacketCallback getStoragePacketCallback() {
        return mStoragePacketCallback;
    }

    public void setStoragePacketCallback(StoragePacketCallback callback) {
        mStoragePacketCallback = callback;
    }

    public void setStoragePacket(StoragePacket storagePacket) {
        mStoragePacket = storagePacket;
    }

    public StoragePacket getStoragePacket() {
        return mStoragePacket;
    }

    public void setFilterId(int filterId) {
        mFilterId = filterId;
    }

    public int getFilterId() {
        return mFilterId;
    }

    public void setPhotoData(JpegData photoData) {
        mPhotoData = photoData;
    }

    public JpegData getPhotoData() {
        return mPhotoData;
    }

    public void setLivePhotoListener(MotionListener l) {
        mLivePhotoListener = l;
    }

    public MotionListener getLivePhotoListener() {
        return mLivePhotoListener;
    }
}

/*
 * Carries everything about one captured photo, video or filter result as it moves through saving
 * and thumbnail creation: raw and JPEG bytes, target URI and path, size, orientation, flags and
 * camera metadata. All fields are public and mutable, so producers fill them in directly and
 * consumers such as ThumbnailManager read them without accessors. size gives a rough memory
 * estimate and toString dumps every field for logging.
 */
package com.taltato.common.storage;

import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.location.Location;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.bravimex.utils.exif.MakerNote;
import com.taltato.common.analytics.CaptureTimeInfo;
import com.taltato.common.utils.JpegData;

import java.util.concurrent.LinkedBlockingQueue;

public class StoragePacket {

    public static final String DESC_FILTER = "filter";

    /**
     * ThumbnailManager compares this against its video type when looking up the last thumbnail,
     * which lets a secure lookup fall back to a frame read from mPath.
     */
    public int mFileType;
    public byte[] mData = null;
    /**
     * Encoded image bytes that ThumbnailManager decodes whole for a filter-type thumbnail, so they
     * must be non-null on that path.
     */
    public byte[] mFilterThumbnail = null;
    public byte[] mJpegData;
    public JpegData mPreviewData;
    public JpegData mPreviewDataForGallery;
    public Uri mUri;
    public Uri mProcessingMediaUri;
    public String mPath;
    public String mTitle;
    public String mMimeType;
    public int mWidth;
    public int mHeight;
    /**
     * Passed as the sample size when ThumbnailManager builds a photo thumbnail from mData or
     * mPath; it is not used for videos.
     */
    public int mThumbnailInSampleSize = 8;
    public long mDate;
    /**
     * A non-zero value makes ThumbnailManager rotate the photo thumbnail by this amount; zero
     * skips the rotation.
     */
    public int mOrientation;
    public String mDescription;
    public Location mLocation;
    public Bitmap mThumbnail;
    public long mVideoDuration;
    public String mVideoTempPath;
    public DocumentFile mSdCardDf;
    public int mBurstShotIndex;
    public long mBurstShotId;
    public Object mCustomAttribute;
    public int mFilterId;
    public boolean isSecure;
    public boolean isSdCard = false;
    /**
     * Volatile, so a write on one thread is seen by reads on another without extra locking.
     */
    public volatile boolean mThirdParty = false;
    // create thumbnail after storage.
    public boolean mPostCreateThumbnail = false;
    public boolean mIsSavePreviewData;
    public boolean mNeedCreateThumbnail = true;
    // if it need update gallery thumbnail to last picture.
    public volatile boolean mUpdateThumbnail = true;

    public CaptureTimeInfo captureTimeInfo = new CaptureTimeInfo();

    public boolean isShortVideo;

    public boolean mPostProcessWaterMark;
    // temp data path with out add water mark
    public String mTempDataPath;
    /**
     * Each packet starts with its own empty LinkedBlockingQueue, which allows put and take from
     * different threads without outside locking.
     */
    public LinkedBlockingQueue<JpegData> mProcessedJpegQueue = new LinkedBlockingQueue();
    public StoragePacketCallback mCallback;
    public boolean mShot2See;
    public CaptureResult mCaptureResult;
    public CameraCharacteristics mCameraCharacteristics;
    /**
     * Wrapped as it is, together with mUri, when ThumbnailManager handles a quick thumbnail
     * update.
     */
    public Bitmap mQuickThumb;
    public MakerNote mMakerNote;
    public boolean sSupportP3 = true;

    public String sessionId;

    /**
     * Adds the byte lengths of mData and mJpegData, skipping null arrays, then divides by 1024
     * twice with integer division, giving whole mebibytes rounded down: 3,000,000 plus 1,500,000
     * bytes is 4,500,000, then 4394, then 4. Anything under 1 MiB returns 0.
     */
    public int size() {
        int len = 0;
        if (mData != null) {
            len += mData.length;
        }
        if (mJpegData != null) {
            len += mJpegData.length;
        }
        return len / 1024 / 1024;
    }

    @Override
    public String toString() {
        // Byte arrays are concatenated by identity, so the log shows their type and hash rather
        // than their contents.
        return "StoragePacket{" +
                "mFileType=" + mFileType +
                ", mData=" + mData +
                ", mFilterThumbnail=" + mFilterThumbnail +
                ", mJpegData=" + mJpegData +
                ", mPreviewData=" + mPreviewData +
                ", mUri=" + mUri +
                ", mProcessingMediaUri=" + mProcessingMediaUri +
                ", mPath='" + mPath + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mMimeType='" + mMimeType + '\'' +
                ", mWidth=" + mWidth +
                ", mHeight=" + mHeight +
                ", mThumbnailInSampleSize=" + mThumbnailInSampleSize +
                ", mDate=" + mDate +
                ", mOrientation=" + mOrientation +
                ", mDescription='" + mDescription + '\'' +
                ", mLocation=" + mLocation +
                ", mThumbnail=" + mThumbnail +
                ", mVideoDuration=" + mVideoDuration +
                ", mVideoTempPath='" + mVideoTempPath + '\'' +
                ", mSdCardDf=" + mSdCardDf +
                ", mBurstShotIndex=" + mBurstShotIndex +
                ", mBurstShotId=" + mBurstShotId +
                ", mCustomAttribute=" + mCustomAttribute +
                ", mFilterId=" + mFilterId +
                ", isSecure=" + isSecure +
                ", isSdCard=" + isSdCard +
                ", mThirdParty=" + mThirdParty +
                ", mPostCreateThumbnail=" + mPostCreateThumbnail +
                ", mIsSavePreviewData=" + mIsSavePreviewData +
                ", mNeedCreateThumbnail=" + mNeedCreateThumbnail +
                ", mUpdateThumbnail=" + mUpdateThumbnail +
                ", isShortVideo=" + isShortVideo +
                ", mPostProcessWaterMark=" + mPostProcessWaterMark +
                ", mTempDataPath='" + mTempDataPath + '\'' +
                ", mProcessedJpegQueue=" + mProcessedJpegQueue +
                ", mCallback=" + mCallback +
                ", mShot2See=" + mShot2See +
                ", mCaptureResult=" + mCaptureResult +
                ", mCameraCharacteristics=" + mCameraCharacteristics +
                ", mQuickThumb=" + mQuickThumb +
                ", mMakerNote=" + mMakerNote +
                ", sessionId=" + sessionId +
                '}';
    }
}

/*
 * Builds the camera's current gallery thumbnail off the caller's thread and reports it to a
 * listener. Each public request first clears every queued message and then posts one to a handler
 * on the supplied looper, so only the newest pending request runs. The handler decodes a packet's
 * bytes, file or quick bitmap, or queries through the ContentResolver for the latest item, then
 * stores the result in mCurThumbnail and notifies ThumbnailLoadListener. unInitThumbnail recycles
 * the current bitmap and drops the handler, after which createThumbnail and updateQuickThumbnail
 * silently do nothing.
 */
package com.taltato.common.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.taltato.common.R;
import com.taltato.common.Thumbnail;
import com.taltato.common.preference.DefaultPreferenceUtils;
import com.taltato.common.utils.LogUtil;

public class ThumbnailManager {

    /**
     * These values arrive in the message's arg1 and pick the branch that builds the thumbnail; any
     * other value leaves the current thumbnail unchanged.
     */
    static final int FILE_TYPE_VIDEO = 2;
    public static final int FILE_TYPE_PHOTO = 1;
    public static final int FILE_TYPE_FILTER = 3;

    /**
     * Message codes for CreateThumbnailHandler; the StoragePacket payload travels in obj.
     */
    private static final int MSG_CREATE_THUMBNAIL_AFTER_TAKE_PICTURE = 0;
    private static final int MSG_CREATE_LAST_THUMBNAIL_FROM_DB = 1;
    private static final int MSG_UPDATE_QUICK_THUMBNAIL = 2;
    private static final String TAG = "ThumbnailManager";

    /**
     * Thumbnail size (units pixels)
     */
    private int mThumbnailWidth;

    private CreateThumbnailHandler mCreateThumbHandler;

    private Thumbnail mCurThumbnail;


    private Context mContext;

    private ThumbnailLoadListener mThumbnailListener;

    /**
     * Only the looper of the given handler is used, so all thumbnail work runs on that looper's
     * thread. The width comes from the thumbnail button dimension and sets the size of video
     * frames.
     */
    public ThumbnailManager(Context context, Handler handler) {
        mContext = context;
        mThumbnailWidth = context.getResources().getDimensionPixelOffset(R.dimen.thumbnail_button_size);
        mCreateThumbHandler = new CreateThumbnailHandler(handler.getLooper());
    }


    public void setThumbnailLoadListener(ThumbnailLoadListener listener) {
        this.mThumbnailListener = listener;
    }

    /**
     * Recycles the current bitmap, clears pending messages and drops the handler. It must come
     * last, because getLastThumbnail uses the handler without a null check.
     */
    public void unInitThumbnail() {
        if (mCurThumbnail != null) {
            mCurThumbnail.getBitmap().recycle();
        }
        mCreateThumbHandler.removeCallbacksAndMessages(null);
        mCreateThumbHandler = null;
    }

    /**
     * Decodes the whole byte array, so the array must be non-null; BitmapFactory returns a null
     * bitmap for bytes it cannot decode.
     */
    public Thumbnail readThumbnail(byte[] thumbnail, Uri photoContentUri) {
        return Thumbnail.createThumbnail(photoContentUri,
                BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length));
    }

    public void createThumbnail(int fileType, StoragePacket data) {
        if (mCreateThumbHandler != null) {
            // Clearing the queue first discards any earlier request not yet handled, so a burst of
            // captures yields one thumbnail for the latest. A request that is already running is
            // not interrupted.
            cancelLoadThumbnail();
            mCreateThumbHandler.obtainMessage(MSG_CREATE_THUMBNAIL_AFTER_TAKE_PICTURE, fileType, 0,
                    data).sendToTarget();
        }
    }

    /**
     * Update current thumbnail by quick thumb.
     * @param fileType type of file
     * @param data info of packet
     */
    public void updateQuickThumbnail(int fileType, StoragePacket data) {
        if (mCreateThumbHandler != null) {
            cancelLoadThumbnail();
            mCreateThumbHandler.obtainMessage(MSG_UPDATE_QUICK_THUMBNAIL, fileType, 0,
                    data).sendToTarget();
        }
    }

    /**
     * Photos need mUri and prefer in-memory mData over the file at mPath, using the packet's
     * sample size. They then copy the update flag and burst index, and rotate only for a non-zero
     * orientation. Videos need mUri and take a frame from mPath at thumbnailWidth. Any other type,
     * a null URI or a failed decode returns null.
     */
    private Thumbnail readThumbnail(int fileType, int thumbnailWidth, StoragePacket storagePacket) {
        Thumbnail bitmap = null;
        if (fileType == FILE_TYPE_PHOTO) {
            Uri uri = storagePacket.mUri;
            if (uri != null) {
                int size = storagePacket.mThumbnailInSampleSize;
                LogUtil.v(TAG, "[readThumbnail]: inSampleSize=" + size);
                if (storagePacket.mData != null) {
                     bitmap = Thumbnail.createThumbnail(storagePacket.mData, size, uri);
                } else if (storagePacket.mPath != null){
                    bitmap = Thumbnail.createThumbnail(storagePacket.mPath, size, uri);
                }
                if (bitmap != null) {
                    bitmap.setNeedUpdateUI(storagePacket.mUpdateThumbnail);
                    bitmap.setBurstShotIndex(storagePacket.mBurstShotIndex);
                    if (storagePacket.mOrientation != 0) {
                        bitmap.rotate(storagePacket.mOrientation);
                    }
                }
            }
        } else if (fileType == FILE_TYPE_VIDEO) {
            Uri uri = storagePacket.mUri;
            if (uri != null) {
                Bitmap videoFrame = Thumbnail.createVideoThumbnailBitmap(
                        storagePacket.mPath, thumbnailWidth, 0);
                LogUtil.v(TAG, "[readThumbnail]: path=" + storagePacket.mPath + " videoFrame=" + videoFrame);
                if (videoFrame != null) {
                    bitmap = Thumbnail.createThumbnail(uri, videoFrame);
                }
            }
        }
        return bitmap;
    }

    /**
     * arg1 carries the secure flag as 1 or 0. A null packet is allowed and makes the lookup use
     * only the general query.
     */
    public void getLastThumbnail(boolean isSecureLaunched, StoragePacket storagePacket) {
        LogUtil.v(TAG, "[getLastThumbnail] isSecureLaunched = " + isSecureLaunched +
                ", uri = " + ((storagePacket == null) ? null : storagePacket.mUri));
        cancelLoadThumbnail();
        mCreateThumbHandler.obtainMessage(MSG_CREATE_LAST_THUMBNAIL_FROM_DB,
                isSecureLaunched ? 1 : 0, 0, storagePacket).sendToTarget();
    }

    public Thumbnail getCurrentThumbnail() {
        return mCurThumbnail;
    }


    /**
     * The array is an out-parameter filled by getLastThumbnailFromContentResolver, whose code is 1
     * on success. With a secure launch and a packet URI, that URI is tried first; if it fails and
     * the packet is a video, a frame read from the packet's path stands in. Otherwise a general
     * query follows, where a code of 2 triggers one more query through the three-argument overload
     * and any other failure returns null. Example: for a secure video packet whose URI lookup
     * returns 0 but whose frame decodes, code becomes 1 and the general query is skipped.
     */
    private Thumbnail getLastThumbnailFromDB(StoragePacket storagePacket, boolean isSecure) {
        LogUtil.i(TAG, "[getLastThumbnailFromDB] begin.");
        //priority for saf.
        Uri safLastMediaUri = (isSecure && storagePacket != null) ? storagePacket.mUri : null;
        int currentWorkMode = (storagePacket == null) ? 0 : storagePacket.mFileType;
        int code = 0; // 1:Success
        ContentResolver resolver = mContext.getContentResolver();
        Thumbnail[] thumbnail = new Thumbnail[1];
        if (safLastMediaUri != null) {
            code = Thumbnail.getLastThumbnailFromContentResolver(
                    mContext,
                    resolver,
                    thumbnail,
                    safLastMediaUri,
                    storagePacket == null ? null : storagePacket.mThumbnail);
            if (code != 1 && currentWorkMode == FILE_TYPE_VIDEO) {
                Thumbnail bitmap = readThumbnail(FILE_TYPE_VIDEO, mThumbnailWidth, storagePacket);
                if (bitmap != null) {
                    thumbnail[0] = bitmap;
                    code = 1;
                } else {
                    code = 0;
                }
            }

        }
        if (code != 1) {
            code = Thumbnail.getLastThumbnailFromContentResolver(mContext,
                    resolver,
                    thumbnail,
                    null,
                    storagePacket == null ? null : storagePacket.mThumbnail);
        }
        LogUtil.d(TAG, "[getLastThumbnailFromDB] end code = " + code);
        if (code != 1) {
            if (code == 2) {
                int videoCode = Thumbnail.getLastThumbnailFromContentResolver(mContext, resolver, thumbnail);
                if (1 == videoCode) {
                    return thumbnail[0];
                }
            }
            return null;
        }
        return thumbnail[0];
    }

    /**
     * Unlike the after-capture path, this stores and reports even a null thumbnail, so the
     * listener is also told when nothing was found.
     */
    private void updateThumbnailUI(Thumbnail thumbnail) {
        LogUtil.d(TAG, "[updateThumbnailUI]: thumbnail=" + thumbnail);
        mCurThumbnail = thumbnail;
        if (mCurThumbnail != null) {
            mCurThumbnail.setNeedUpdateUI(true);
        }
        if (mThumbnailListener != null) {
            mThumbnailListener.onThumbnailLoad(mCurThumbnail, false);
        }
    }

    private void cancelLoadThumbnail() {
        if (mCreateThumbHandler != null) {
            mCreateThumbHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Runs on the looper passed to the constructor, and every branch writes mCurThumbnail from
     * that thread.
     */
    private class CreateThumbnailHandler extends Handler {
        public CreateThumbnailHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtil.i(TAG, "handleMessage: what=" + msg.what);
            StoragePacket data;
            switch (msg.what) {
                case MSG_CREATE_THUMBNAIL_AFTER_TAKE_PICTURE:
                    data = (StoragePacket) msg.obj;
                    // The result replaces mCurThumbnail even when it is null, but the listener
                    // hears only about a non-null one.
                    if (msg.arg1 == FILE_TYPE_PHOTO || msg.arg1 == FILE_TYPE_VIDEO) {
                        mCurThumbnail = readThumbnail(msg.arg1, mThumbnailWidth, data);
                        LogUtil.d(TAG, "handleMessage MSG_CREATE_THUMBNAIL_AFTER_TAKE_PICTURE mCurThumbnail = "
                                + mCurThumbnail);
                        if (mThumbnailListener != null && mCurThumbnail != null) {
                            mThumbnailListener.onThumbnailLoad(mCurThumbnail, false);
                        }
                    } else if (msg.arg1 == FILE_TYPE_FILTER) {
                        LogUtil.i(TAG, "handleMessage: FILE_TYPE_FILTER");
                        mCurThumbnail = readThumbnail(data.mFilterThumbnail, data.mUri);
                        LogUtil.i(TAG, "handleMessage: " + mCurThumbnail);
                        if (mThumbnailListener != null && mCurThumbnail != null) {
                            mThumbnailListener.onThumbnailLoad(mCurThumbnail, false);
                        }
                    }
                    break;
                case MSG_CREATE_LAST_THUMBNAIL_FROM_DB:
                    data = (StoragePacket) msg.obj;
                    Thumbnail thumbnail = getLastThumbnailFromDB(data, msg.arg1 == 1);
                    // An item stored under preview_processing_id with a larger id overrides the
                    // query result when both ids are numeric. Example: a result URI ending in 120
                    // and a stored id of 125 give 125 > 120, so the URI is rewritten to end in 125
                    // and loaded from file; if that load returns null, the query result stays.
                    if (thumbnail != null && thumbnail.getUri() != null) {
                        String latestProcessingId = DefaultPreferenceUtils.getInstance(mContext).get(
                                "preview_processing_id", "");
                        if (!TextUtils.isEmpty(latestProcessingId)) {
                            // Both the stored id and the uri's last segment must parse as decimal
                            // longs, or the query result is kept.
                            try {
                            long latestPreviewId = Long.parseLong(latestProcessingId);
                            String lastPathSegment = thumbnail.getUri().getLastPathSegment();
                            LogUtil.d(TAG, "getLatestProcessingMedia latestPreviewId=" + latestProcessingId +
                                    " lastPathSegment=" + lastPathSegment);
                            if (!TextUtils.isEmpty(lastPathSegment)) {
                                long lastPreviewId = Long.parseLong(lastPathSegment);
                                if (latestPreviewId > lastPreviewId) {
                                    String previewUri =
                                            thumbnail.getUri().toString().replace(lastPathSegment, latestProcessingId);
                                    Thumbnail previewThumbnail = Thumbnail.getLastThumbnailFromFile(mContext,
                                            previewUri, latestPreviewId);
                                    if (previewThumbnail != null) {
                                        LogUtil.d(TAG, "getLatestProcessingMedia getLastThumbnailFromFile="
                                                + previewThumbnail.getUri());
                                        thumbnail = previewThumbnail;
                                    } else {
                                        LogUtil.d(TAG, "getLatestProcessingMedia getLastThumbnailFromFile fail");
                                    }
                                }
                            }
                            } catch (NumberFormatException e) {
                                LogUtil.d(TAG, "getLatestProcessingMedia id not numeric: " + e.getMessage());
                            }
                        }
                    }
                    updateThumbnailUI(thumbnail);
                    break;
                case MSG_UPDATE_QUICK_THUMBNAIL:
                    data = (StoragePacket) msg.obj;
                    // Wraps the packet's quick bitmap and URI without decoding, and
                    // updateThumbnailUI passes the result to the listener even when the bitmap is
                    // null.
                    updateThumbnailUI(new Thumbnail(data.mUri, data.mQuickThumb, true, data));
                default: break;
            }
        }
    }

    /**
     * Called on the handler's looper thread, which is not necessarily the UI thread; this class
     * always passes false for isPending.
     */
    public interface ThumbnailLoadListener {
        void onThumbnailLoad(Thumbnail thumbnail, boolean isPending);
    }
}

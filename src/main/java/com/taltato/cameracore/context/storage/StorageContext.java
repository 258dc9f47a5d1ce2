/*
 * Connects the camera's capture side to media storage by owning a dedicated storage thread, a
 * bound save service and the helpers for paths, thumbnails, saving and mount watching. Lifecycle
 * calls (init, onResume, onPaused, onDestroy, delete and available-space updates) are posted as
 * messages and run in order on that thread, while the save and query methods run on whatever
 * thread calls them. Capture packets go to the save service once it is bound, and its callbacks
 * come back here. Those callbacks refresh the thumbnail, record secure-camera media ids and
 * forward status to the StorageOutStatus set by setStorageManagerOutStatus. mOutStatus must be set
 * before init, a resume or any save callback, because it is used without a null check on those
 * paths.
 */
package com.taltato.cameracore.context.storage;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;

import com.taltato.common.Thumbnail;
import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.storage.SaveImpl;
import com.taltato.common.storage.SaveImplService;
import com.taltato.common.storage.StoragePacket;
import com.taltato.common.storage.StoragePathManager;
import com.taltato.common.storage.ThumbnailManager;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.StorageTools;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Implements three roles: the storage facade the camera calls, the listener for save-service
 * results, and the receiver of media mount changes from MediaWatcher.
 */
public class StorageContext implements StorageManagerInterface, SaveImplService.FileSaverListener, MediaWatcher.MediaWatchResultListener {

    private static final String TAG = "StorageContext";

    /**
     * Created in the constructor on storage-thread's looper; onDestroy sets it to null, so delete
     * and updateAvailableSpaceAsync check it before posting.
     */
    private Handler mStorageHandler;
    private HandlerThread mStorageThread;
    private ThumbnailManager mThumbnailMng;
    private SaveImpl mSaveImpl;
    private MediaWatcher mMediaWatcher;
    private StoragePathManager mStoragePathManager;
    private SettingContextOutInterface mSettingProxy;
    private StorageOutStatus mOutStatus;
    private SaveImplService mSaveService;
    private FragmentActivity mActivity;
    private Context mAppContext;
    // 安全相册图片和视频
    private ArrayList<Integer> mSecureMediaItems = null;
    /**
     * Runs parallel to mSecureMediaItems: the same index holds 1 for a video and 0 for a photo,
     * and both lists are created, filled and cleared together.
     */
    private ArrayList<Integer> mSecureMediaItemsIsVideo = null;
    // 记录已提前更新过缩略图的packet
    private WeakHashMap<StoragePacket, Boolean> mPacketMap = new WeakHashMap<>();
    /**
     * Last packet queued by addImage or addVideo; getLastThumbnail passes it to the thumbnail
     * query, and it is cleared after a successful delete or a secure-camera pause.
     */
    private StoragePacket mLastPacket;
    //用于标记视频是否保存完成
    private boolean mVideoSaved = true;
    /**
     * When true, a pause in secure-camera mode clears the recorded secure ids; every resume sets
     * it back to true.
     */
    private boolean mClearSureData = true;
    /**
     * Mirrors the latest onQueueStatus report from the save service; while true, isFileCanSave
     * refuses every save before it looks at storage.
     */
    private boolean mIsQueueFull = false;
    /**
     * True from the first preview until onDestroy, so the save service is bound only once and
     * unbound only if it was bound.
     */
    private boolean mFirstInit = false;

    /**
     * Message codes handled by StorageHandler; posting them puts every lifecycle step on
     * storage-thread in the order it was sent.
     */
    private static final int M_INIT = 0;
    private static final int M_UN_INIT = 1;
    private static final int M_RESUME = 2;
    private static final int M_PAUSE = 3;
    private static final int M_DELETE = 4;
    private static final int UPDATE_AVAILABLE_SPACE = 5;

    /**
     * Filters each loaded thumbnail before it goes to mOutStatus, whether it came from
     * ThumbnailManager or straight from getLastThumbnail.
     */
    private ThumbnailManager.ThumbnailLoadListener mThumbLoadListener = new ThumbnailManager.ThumbnailLoadListener() {
        @Override
        public void onThumbnailLoad(Thumbnail thumbnail, boolean indemand) {
            Thumbnail thumb = thumbnail;
            // 安全相机没有原始图片的时候，将缩略图置null，这样做是防止原始图删除的时候，安全相机依然显示缩略图
            if (mSettingProxy.isSecureCamera() && thumb != null) {
                // A thumbnail with no uri is kept. Only a uri whose id is missing from the secure
                // list is hidden, which includes every uri while that list is empty.
                if (thumb.getUri() != null && !isSecureMediaItems(thumb.getUri())) {
                    thumb = null;
                }
            }
            mOutStatus.onThumbnailLoad(thumb, indemand);
        }
    };

    private StoragePathManager.StorageSpaceStatusListener mStorageSpaceStatusListener =
            new StoragePathManager.StorageSpaceStatusListener() {
                @Override
                public void onStorageSpaceStatus(boolean full, int error_code) {
                    // The flag is inverted on the way out: full=true reaches mOutStatus as false,
                    // so the receiver gets "has space".
                    mOutStatus.onStorageSpaceStatus(!full, error_code);
                }

                @Override
                public void onCurrentAvailableStorageDirList(String[] storageList) {
                    mOutStatus.onCurrentAvailableStorageDirList(storageList);
                }

                @Override
                public void onStorageIsAvailable(boolean available) {
                    mOutStatus.onStorageIsAvailable(available);
                }

                @Override
                public void onCancelRequestSdCardPermission() {
                    // After the SD card permission request is cancelled, saving falls back to
                    // phone storage and the thumbnail is reloaded from there.
                    mStoragePathManager.updateMountPoint("phone");
                    getLastThumbnail();
                }
            };


    /**
     * mSaveService stays null until this connection fires, and the save methods drop their packet
     * while it is null. Connecting registers this object for callbacks and passes the shared
     * SaveImpl.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LogUtil.d(TAG, "onServiceConnected: ");
            // The cast to LocalBinder works only because the service is bound in-process with an
            // explicit Intent in bindSaverService.
            SaveImplService.LocalBinder binder = (SaveImplService.LocalBinder) iBinder;
            mSaveService = binder.getService();
            mSaveService.registerFileSaverListener(StorageContext.this);
            mSaveService.setSaveImpl(mSaveImpl);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LogUtil.d(TAG, "onServiceDisconnected: " + componentName);
            // Guarded because the service may already have been cleared; the listener is removed
            // before the reference is dropped so no callback reaches a stale object.
            if (null != mSaveService) {
                mSaveService.unregisterFileSaverListener(StorageContext.this);
                mSaveService.stopSelf();
                mSaveService.setSaveImpl(null);
                mSaveService = null;
            }
        }
    };

    /**
     * A list that was never created counts as zero, so callers need no null check.
     */
    private int getSecureAlbumCount() {
        return mSecureMediaItems == null ? 0 : mSecureMediaItems.size();
    }

    /**
     * Matches a media uri to the session's secure ids by the numeric last path segment. For
     * example, a uri ending in /42 matches when 42 is in the list. A placeholder uri, a null uri
     * or an empty list never matches.
     */
    private boolean isSecureMediaItems(Uri uri) {
        //这里获取图片或视频的id和当前安全相机拍照的id相匹配的进行显示
        boolean isSecure = false;
        if (uri != null && !StorageTools.isPlaceholderUri(uri) && getSecureAlbumCount() > 0) {
            String lastPathSegment = uri.getLastPathSegment();
            // A last segment that is not a decimal integer makes Integer.parseInt throw
            // NumberFormatException instead of returning false.
            if (lastPathSegment != null && mSecureMediaItems.indexOf(Integer.parseInt(lastPathSegment)) >= 0) {
                isSecure = true;
            }
        }
        return isSecure;
    }

    //把本次安全相机的uri添加列表保存到临时安全相册列表
    private void addSecureAlbumItemIfNeeded(boolean isVideo, Uri uri) {
        // A null uri is logged and skipped, so nothing is recorded and mOutStatus is not told.
        if (uri == null) {
            LogUtil.i(TAG, "addSecureAlbumItemIfNeeded uri is null error");
            return;
        }
        // Both lists are created lazily together, so their indices stay aligned.
        if (mSecureMediaItems == null) {
            mSecureMediaItems = new ArrayList<>();
            mSecureMediaItemsIsVideo = new ArrayList<>();
        }
        String lastPathSegment = uri.getLastPathSegment();
        if (lastPathSegment != null) {
            // The id comes from the uri's last segment. A non-numeric segment throws here, before
            // either list is changed.
            int id = Integer.parseInt(lastPathSegment);
            mSecureMediaItems.add(id);
            mSecureMediaItemsIsVideo.add(isVideo ? 1 : 0);
            mOutStatus.onSecureMediaSaveDone(id);
        }
        LogUtil.i(TAG, "addSecureAlbumItemIfNeeded:" + uri);
    }

    /**
     * Runs every posted lifecycle message one at a time on storage-thread, so init, resume, pause,
     * delete and teardown never overlap each other.
     */
    private class StorageHandler extends Handler {
        StorageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "handleMessage(" + msg + ")");
            switch (msg.what) {
                // Registers the space listener before probing directories, so the probe's results
                // can reach mOutStatus. It then hooks up thumbnail and mount callbacks.
                case M_INIT:
                    mStoragePathManager.SetStorageSpaceListener(mStorageSpaceStatusListener);
                    mStoragePathManager.triggerDirectoryProbed(mActivity);

                    mThumbnailMng.setThumbnailLoadListener(mThumbLoadListener);

                    mMediaWatcher.registerMediaMountReceiver(mAppContext);
                    mMediaWatcher.setMediaWatchResultListener(StorageContext.this);
                    break;
                // Runs as the last queued message before the looper quits, releasing the receivers
                // and listeners that M_INIT set up.
                case M_UN_INIT:
                    mThumbnailMng.unInitThumbnail();
                    mMediaWatcher.unRegisterMediaMountReceiver(mAppContext);
                    mMediaWatcher.unInit();
                    mStoragePathManager.SetStorageSpaceListener(null);
                    mSaveImpl.unInit();
                    break;
                case M_RESUME:
                    // The service may have been connected before this resume, so the shared
                    // SaveImpl is handed to it again.
                    if (mSaveService != null) {
                        mSaveService.setSaveImpl(mSaveImpl);
                    }
                    mStoragePathManager.onResume();
                    // The mount point and thumbnail are refreshed here only when
                    // checkSdCardPermission returns false. A true return leaves them to the
                    // permission callbacks.
                    if (!mStoragePathManager.checkSdCardPermission(mActivity)) {
                        String currentSaveDir = mSettingProxy.getPreferenceValueFromKey("pref_save_pos_key");
                        mStoragePathManager.updateMountPoint(currentSaveDir);
                        if (!mSettingProxy.isThirdParty()) {
                            getLastThumbnail();
                        }
                    }
                    // Resets the flag so that the next pause clears secure items unless a caller
                    // turns it off again with setClearSecureData.
                    setClearSecureData(true);// 重置变量
                    break;
                // On pause, secure mode drops its session ids and its last packet. Normal mode may
                // cache the current preview thumbnail so the next resume can show it.
                case M_PAUSE:
                    mStoragePathManager.onPause();
                    boolean isSecureCamera = mSettingProxy.isSecureCamera();
                    if (isSecureCamera && mClearSureData) {
                        clearSecureItems();
                    }
                    if (!isSecureCamera) {
                        boolean savePreviewThumb = false;
                        // Example: a last packet with mIsSavePreviewData true and description
                        // "filter" is not cached and keeps its mUpdateThumbnail value. Any other
                        // description caches it and sets mUpdateThumbnail.
                        if (ProductConfig.isSupportCapturePreviewThumbnail && mLastPacket != null) {
                            boolean isFilter = "filter".equals(mLastPacket.mDescription);
                            savePreviewThumb = mLastPacket.mIsSavePreviewData && !isFilter;
                            if (!isFilter) {
                                mLastPacket.mUpdateThumbnail = true;
                            }
                            // Cleared on the last packet, so onImageProcessDone will not route it
                            // to mOutStatus as a third-party result.
                            mLastPacket.mThirdParty = false;
                        }
                        if (!mSettingProxy.isThirdParty()) {
                            saveLastThumbNail(savePreviewThumb);
                        }
                    } else {
                        // 安全相机不需要后续缩略图处理
                        mLastPacket = null;
                    }
                    break;
                case M_DELETE:
                    if (msg.obj != null) {
                        Uri uri = (Uri) msg.obj;
                        // The delete runs on storage-thread, off the caller's thread, through the
                        // app ContentResolver.
                        final int result = mAppContext.getContentResolver().delete(uri, null, null);
                        LogUtil.i(TAG, "handleMessage: M_DELETE result=" + result);
                        // Only a delete that removed at least one row clears mLastPacket and
                        // reloads the thumbnail; a result of 0 changes nothing.
                        if (result > 0) {
                            mLastPacket = null;
                            if (!(mSettingProxy.isThirdParty())) {
                                getLastThumbnail();
                            }
                        }
                    }
                    break;
                case UPDATE_AVAILABLE_SPACE:
                    if (mStoragePathManager != null) {
                        LogUtil.v(TAG, "handleMessage: UPDATE_AVAILABLE_SPACE full="
                                + mStoragePathManager.updateAvailableSpace());
                    }
                    // Removes any later copies still queued, so a burst of requests causes one
                    // space update instead of many.
                    removeMessages(UPDATE_AVAILABLE_SPACE);
                    break;
                default:
                    LogUtil.e(TAG, "Invalid StorageContext message = " + msg.what);
                    break;
            }
        }
    }

    /**
     * Starts storage-thread at once so its looper exists before the handler, ThumbnailManager and
     * MediaWatcher that use it are built.
     */
    public StorageContext(FragmentActivity activity, SettingContextOutInterface settingProxy) {
        mActivity = activity;
        mAppContext = activity.getApplicationContext();
        mSettingProxy = settingProxy;
        mStorageThread = new HandlerThread("storage-thread");
        mStorageThread.start();
        mStorageHandler = new StorageHandler(mStorageThread.getLooper());
        mStoragePathManager = new StoragePathManager(mAppContext, settingProxy);
        // ThumbnailManager and MediaWatcher share the storage handler, so their work is queued
        // with the lifecycle messages.
        mThumbnailMng = new ThumbnailManager(mAppContext, mStorageHandler);
        mSaveImpl = new SaveImpl(mAppContext, mStoragePathManager);
        mMediaWatcher = new MediaWatcher(mStorageHandler);
    }

    public void setStorageManagerOutStatus(StorageOutStatus outStatus) {
        mOutStatus = outStatus;
    }

    /**
     * Asynchronous; the listeners are registered later on storage-thread, not before this returns.
     */
    public void init() {
        mStorageHandler.sendEmptyMessage(M_INIT);
    }

    public void onResume() {
        mStorageHandler.sendEmptyMessage(M_RESUME);
    }

    /**
     * Asynchronous, like onResume; both are handled in the order they were posted.
     */
    public void onPaused() {
        mStorageHandler.sendEmptyMessage(M_PAUSE);
    }

    public void onDestroy() {
        // Unbinds only when onFirstPreviewReceived has bound the service; calling unbindService
        // without a binding would throw.
        if (mFirstInit) {
            unBindSaverService();
            mFirstInit = false;
        }
        if (mStorageHandler != null) {
            // M_UN_INIT is queued before quitSafely, which still delivers messages already queued,
            // so the teardown runs before the thread stops.
            mStorageHandler.sendEmptyMessage(M_UN_INIT);
            mStorageHandler.getLooper().quitSafely();
            mStorageThread = null;
            mStorageHandler = null;
        }
        // The service reference is not cleared here; only onServiceDisconnected sets it to null.
        if (mSaveService != null) {
            mSaveService.unregisterFileSaverListener(this);
        }
        if (mSaveImpl != null) {
            mSaveImpl.release();
        }
        LogUtil.d(TAG, "onDestroy");
    }

    /**
     * Appends ids and video flags restored from outside. The two lists must be the same length, or
     * the index pairing with mSecureMediaItemsIsVideo breaks; a null argument leaves that list
     * unchanged.
     */
    public void setSavedSecureMediaItems(List<Integer> ids, List<Integer> isVideos) {
        if (mSecureMediaItems == null) {
            mSecureMediaItems = new ArrayList<>();
            mSecureMediaItemsIsVideo = new ArrayList<>();
        }
        if (ids != null) {
            mSecureMediaItems.addAll(ids);
        }
        if (isVideos != null) {
            mSecureMediaItemsIsVideo.addAll(isVideos);
        }
    }

    /**
     * Lets a caller keep secure ids through the next pause by passing false; M_RESUME sets the
     * flag back to true.
     */
    public void setClearSecureData(boolean mClearSureData) {
        this.mClearSureData = mClearSureData;
    }

    /**
     * Empties the lists but keeps them allocated, so getSecureAlbumCount returns 0 rather than
     * reading null.
     */
    public void clearSecureItems() {
        if (mSecureMediaItems != null) {
            mSecureMediaItems.clear();
        }
        if (mSecureMediaItemsIsVideo != null) {
            mSecureMediaItemsIsVideo.clear();
        }
    }

    /**
     * The save service is bound on the first preview, not at construction; packets added before it
     * connects are dropped.
     */
    public void onFirstPreviewReceived() {
        if (!mFirstInit) {
            mFirstInit = true;
            bindSaverService();
        }
    }

    public Handler getStorageHandler() {
        return mStorageHandler;
    }

    /**
     * Caches the current thumbnail bitmap in SaveImpl only when savePreview is true and a
     * thumbnail exists.
     */
    private void saveLastThumbNail(boolean savePreview) {
        if (mThumbnailMng != null && savePreview) {
            Thumbnail currentThumbnail = mThumbnailMng.getCurrentThumbnail();
            if (currentThumbnail != null) {
                Bitmap thumbnailBitmap = currentThumbnail.getBitmap();
                mSaveImpl.cacheProcessingMedia(thumbnailBitmap);
            }
        }
    }

    /**
     * While post-processing is unfinished, the in-progress media's thumbnail is shown at once.
     * Otherwise ThumbnailManager loads the latest saved item, which reaches mOutStatus through
     * mThumbLoadListener.
     */
    @Override
    public void getLastThumbnail() {
        //后处理没有完成时，以处理图或预览图为缩略图
        SaveImpl.ProcessingMedia processingMedia = mSaveImpl.getProcessingMedia();
        // When processing media exists but has no thumbnail, only secure mode queries the store;
        // normal mode shows nothing new.
        if (processingMedia != null) {
            if (processingMedia.getThumbnail() != null) {

                Thumbnail thumbnail = Thumbnail.createThumbnail(processingMedia.getUri(),
                        processingMedia.thumbnail);
                if (thumbnail != null) {
                    thumbnail.setNeedUpdateUI(true);
                    if (mThumbLoadListener != null) {
                        mThumbLoadListener.onThumbnailLoad(thumbnail, false);
                    }
                }
            } else {
                LogUtil.d(TAG, "processingMedia =============returned isSecureCamera:" + mSettingProxy.isSecureCamera());
                if (mSettingProxy.isSecureCamera()) {
                    mThumbnailMng.getLastThumbnail(mSettingProxy.isSecureCamera(), mLastPacket);
                }
            }
        } else {
            // A mount point index of -1 makes this throw IllegalStateException, so every caller
            // relies on the mount point having been set by updateMountPoint first.
            if (mStoragePathManager.getMountPointIndex() == -1) {
                throw new IllegalStateException("unknown media mount point, not ensure ImageColumns.BUCKET_ID, don't query thumbnail");
            } else {
                mThumbnailMng.getLastThumbnail(mSettingProxy.isSecureCamera(), mLastPacket);
            }
        }
    }

    @Override
    public boolean getVideoSaved() {
        return mVideoSaved;
    }

    @Override
    public void setVideoSaved(boolean videoSaved) {
        mVideoSaved = videoSaved;
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running. The connection result arrives
     * later through mConnection, not before this returns.
     */
    private void bindSaverService() {
        LogUtil.d(TAG, "bindSaverService: +++");
        Intent intent = new Intent(mAppContext, SaveImplService.class);
        mAppContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        LogUtil.d(TAG, "bindSaverService: ---");
    }

    /**
     * mConnection is a final-initialized field, so the null check always passes; the caller must
     * make sure a bind happened.
     */
    private void unBindSaverService() {
        LogUtil.d(TAG, "unBindSaverService: ");
        if (mConnection != null) {
            mAppContext.unbindService(mConnection);
        }
    }

    /**
     * Each call returns a new packet tagged with type 1; onFileSaved treats type 1 as a photo and
     * every other type as video-like.
     */
    @Override
    public StoragePacket getPhotoStoragePacket() {
        StoragePacket photoPacket = new StoragePacket();
        photoPacket.mFileType = 1;
        return photoPacket;
    }

    @Override
    public StoragePacket getVideoStoragePacket() {
        StoragePacket videoPacket = new StoragePacket();
        videoPacket.mFileType = 2;
        return videoPacket;
    }

    @Override
    public StoragePacket getRawStoragePacket() {
        StoragePacket rawPacket = new StoragePacket();
        rawPacket.mFileType = 3;
        return rawPacket;
    }

    /**
     * The checks run in order: full storage reports an error and stops; a mounted SD card is
     * flagged on the packet; an unbound service drops it; otherwise it is queued and remembered as
     * mLastPacket.
     */
    @Override
    public void addImage(StoragePacket savePacket) {
        // Goes through the same listener the path manager uses, so mOutStatus receives
        // onStorageSpaceStatus(false, 1).
        if (mStoragePathManager.isCurrentStorageFull()) {
            mStorageSpaceStatusListener.onStorageSpaceStatus(true, 1);
            return;
        }
        // isSdCard is only ever set to true here, never cleared, so a packet already marked for SD
        // keeps that mark.
        boolean isSdcardMounted = mStoragePathManager.isSdcardMounted();
        if (isSdcardMounted) {
            savePacket.isSdCard = isSdcardMounted;
        }
        // mLastPacket is assigned only after this check, so a dropped packet never becomes the
        // thumbnail reference.
        if (mSaveService == null) {
            return;
        }
        mLastPacket = savePacket;
        mSaveService.addSavePacket(savePacket);
    }

    @Override
    public void updateImage(StoragePacket savePacket) {
        // Unlike addImage, full storage does not stop the update. The packet is still queued, with
        // its data removed and width and height set to -1.
        if (mStoragePathManager.isCurrentStorageFull()) {
            mStorageSpaceStatusListener.onStorageSpaceStatus(true, 1);
            savePacket.mData = null;
            savePacket.mWidth = -1;
            savePacket.mHeight = -1;
        }
        boolean isSdcardMounted = mStoragePathManager.isSdcardMounted();
        if (isSdcardMounted) {
            savePacket.isSdCard = isSdcardMounted;
        }
        // The update is dropped silently while the service is unbound.
        if (mSaveService == null) {
            return;
        }
        mSaveService.addUpdatePacket(savePacket);
    }

    /**
     * Returns the packet's mUri either way; while the service is unbound nothing is saved and the
     * caller gets back the uri it passed in.
     */
    @Override
    public Uri savePreview(StoragePacket savePacket) {
        boolean isSdcardMounted = mStoragePathManager.isSdcardMounted();
        if (isSdcardMounted) {
            savePacket.isSdCard = isSdcardMounted;
        }
        if (mSaveService == null) {
            return savePacket.mUri;
        }
        mSaveService.savePreview(savePacket);
        return savePacket.mUri;
    }

    @Override
    public void addVideo(StoragePacket savePacket) {
        // Unlike addImage, this checks the service first and skips the full-storage check
        // entirely.
        if (mSaveService == null) {
            return;
        }
        boolean isSdcardMounted = mStoragePathManager.isSdcardMounted();
        if (isSdcardMounted) {
            savePacket.isSdCard = isSdcardMounted;
        }
        // Recorded as mLastPacket so the next thumbnail query and pause handling use this video.
        mLastPacket = savePacket;
        mSaveService.addSavePacket(savePacket);
    }

    @Override
    public String generateVideoFileName(String fileName, String filePath) {
        return mSaveImpl.generateVideoFile(fileName, filePath);
    }

    @Override
    public String generateVideoTempFileName(String fileName) {
        return mSaveImpl.generateVideoTempFile(fileName);
    }

    @Override
    public Uri generateVideoTempUri(String fileName, boolean isSdCard) {
        return mSaveImpl.generateVideoTempUri(fileName, isSdCard);
    }

    @Override
    public String generateStorageVideoFileName(String filePath, String fileName) {
        return mSaveImpl.generateStorageVideoFile(filePath, fileName);
    }

    @Override
    public String generateStorageVideoTempFileName(String filePath) {
        return mSaveImpl.generateStorageVideoTempFile(filePath);
    }

    @Override
    public void videoModeShowSdCardDamagedTips() {
        mStoragePathManager.showSdCardDamagedTips();
    }

    @Override
    public void videoModeChangeToPhoneStorage() {
        mStoragePathManager.changePhoneStorage();
    }

    @Override
    public FileDescriptor generatorFileDescriptor(Uri uri) {
        return mSaveImpl.generateFileDescriptor(uri);
    }

    @Override
    public ParcelFileDescriptor getPFDFromUri(Uri uri) {
        return mSaveImpl.getPFDFromUri(uri);
    }

    /**
     * Returns null when the path manager is missing or no SD card is mounted; callers must handle
     * that null.
     */
    @Override
    public DocumentFile generatorSDCardDocument(String filePath, String fileName) {
        if (mStoragePathManager != null && mStoragePathManager.isSdcardMounted()) {
            return mStoragePathManager.createSdCardCameraDf(fileName, filePath);
        } else {
            return null;
        }
    }

    @Override
    public boolean isSdcardMounted() {
        return mStoragePathManager.isSdcardMounted();
    }

    /**
     * Checks run in order, so a full save queue is reported only in the log, an unavailable volume
     * goes to onStorageUnAvailable, and only then is free space tested.
     */
    @Override
    public boolean isFileCanSave() {
        if (mIsQueueFull) {
            LogUtil.w(TAG, "[isFileCanSave], mIsQueueFull = true");
            return false;
        }

        boolean available = mStoragePathManager.isCurrentStorageAvailable();
        if (!available) {
            mOutStatus.onStorageUnAvailable();
            return false;
        }

        boolean full = mStoragePathManager.isCurrentStorageFull();
        if (!full) {
            return true;
        } else {
            // The error code depends on the mount point: index 0 sends 5 and any other index sends
            // 1, with the has-space flag false.
            int type = mStoragePathManager.getMountPointIndex() == 0 ? 5 : 1;
            mOutStatus.onStorageSpaceStatus(!full, type);
            return false;
        }
    }

    /**
     * Returns the live list, not a copy; a caller's changes alter what isSecureMediaItems matches.
     * The result is null before the first secure item is recorded.
     */
    public ArrayList<Integer> getSecureMediaItems() {
        return mSecureMediaItems;
    }

    public ArrayList<Integer> getSecureMediaItemsIsVideo() {
        return mSecureMediaItemsIsVideo;
    }

    @Override
    public String getStorageDir() {
        return mStoragePathManager.getFileDirectory();
    }

    @Override
    public long getMaxFileSize() {
        return mStoragePathManager.getMaxFileSize();
    }

    @Override
    public long getCurrentStorageSpace() {
        return mStoragePathManager.getCurrentStorageSpace();
    }

    @Override
    public boolean isAvailableSpaceLeftToRecord() {
        return mStoragePathManager.isAvailableSpaceLeftToRecord();
    }


    /**
     * The check runs on storage-thread, and duplicate requests are merged by the removeMessages
     * step in the handler.
     */
    @Override
    public void updateAvailableSpaceAsync() {
        if (mStorageHandler != null) {
            mStorageHandler.sendEmptyMessage(UPDATE_AVAILABLE_SPACE);
        }
    }

    @Override
    public boolean isCurrentStorageAvailable() {
        return mStoragePathManager.isCurrentStorageAvailable();
    }

    /**
     * Called when pre-processing finishes, before the final file is saved. It records the secure
     * id and may show an early thumbnail, marking the packet in mPacketMap so onFileSaved does not
     * redo it.
     */
    @Override
    public void onPreProcessDone(StoragePacket packet) {
        // Both must hold: the packet marked secure and the camera currently in secure mode.
        boolean isSecureCamera = packet.isSecure && mSettingProxy.isSecureCamera();
        if (isSecureCamera) {
            addSecureAlbumItemIfNeeded(false, packet.mUri);
        }
        LogUtil.i(TAG, "onPreProcessDone: fThumb=" + (packet.mFilterThumbnail != null) + ", qThumb=" + packet.mQuickThumb);
        // The filter thumbnail wins over the quick thumbnail; with neither, the packet is not
        // marked and onFileSaved builds its thumbnail later.
        if (packet.mUpdateThumbnail) {
            if (packet.mFilterThumbnail != null) {
                // The WeakHashMap holds packets weakly, so entries disappear once a packet is no
                // longer referenced and need no manual removal.
                mPacketMap.put(packet, true);
                mThumbnailMng.createThumbnail(3, packet);
            } else if (packet.mQuickThumb != null) {
                mPacketMap.put(packet, true);
                mThumbnailMng.updateQuickThumbnail(1, packet);
            }
        }
        mOutStatus.onPreProcessDone(packet);
    }

    /**
     * Photos (type 1) update the thumbnail unless onPreProcessDone already did. Other types always
     * reload the latest thumbnail, record a secure video id and mark the video saved.
     */
    @Override
    public void onFileSaved(StoragePacket packet) {
        LogUtil.i(TAG, "onFileSaved, Uri = " + packet.mUri +
                ", update=" + packet.mUpdateThumbnail + ", quick=" + packet.mQuickThumb);
        // A secure photo can be recorded twice, once in onPreProcessDone and again here, because
        // the list does not check for duplicates.
        if (packet.mFileType == 1) {
            boolean isSecureCamera = packet.isSecure && mSettingProxy.isSecureCamera();
            if (isSecureCamera) {
                addSecureAlbumItemIfNeeded(false, packet.mUri);
            }

            if (packet.mUpdateThumbnail) {
                // A packet found in mPacketMap already got its thumbnail in onPreProcessDone, so
                // it is skipped here.
                Boolean needSkip = mPacketMap.get(packet);
                if (!Boolean.TRUE.equals(needSkip)) {
                    if (packet.mQuickThumb != null) {
                        mThumbnailMng.updateQuickThumbnail(1, packet);
                    } else if (packet.mUri == null || !packet.mNeedCreateThumbnail || ProductConfig.isMyOSGallryExist) {
                        getLastThumbnail();
                    } else {
                        mThumbnailMng.createThumbnail(1, packet);
                    }
                }
            }
            mOutStatus.onMediaSaved(packet, true);
        } else {
            // The thumbnail is reloaded before mOutStatus hears of the save, so a listener that
            // reads it sees the new item.
            getLastThumbnail();
            mOutStatus.onMediaSaved(packet, false);
            if (mSettingProxy.isSecureCamera()) {
                addSecureAlbumItemIfNeeded(true, packet.mUri);
            }
            // Cleared only here, so getVideoSaved stays false from setVideoSaved(false) until a
            // non-photo save completes.
            mVideoSaved = true;
        }

    }

    /**
     * The service reports queue limits here; the value gates isFileCanSave until the next report.
     */
    @Override
    public void onQueueStatus(boolean limited) {
        mIsQueueFull = limited;
        mOutStatus.onQueueStatus(limited);
    }

    @Override
    public void onImageProcessDone(StoragePacket packet) {
        LogUtil.i(TAG, "onImageProcessDone: ");
        // Third-party packets go to mOutStatus and never trigger a thumbnail; others build one
        // only when mPostCreateThumbnail is set.
        if (packet.mThirdParty) {
            mOutStatus.onImagePostProcessDone(packet);
        } else if (packet.mPostCreateThumbnail) {
            mThumbnailMng.createThumbnail(1, packet);
        }
    }

    @Override
    public void onBokehOfflineProcess(int status) {
        mOutStatus.onBokehOfflineProcess(status);
    }

    @Override
    public void onProcessFailed() {
        mOutStatus.onProcessFailed();
    }

    @Override
    public void onRemoveDone() {
        mOutStatus.onMediaRemoveDone();
    }

    /**
     * Posted to storage-thread; does nothing once onDestroy has cleared the handler.
     */
    public void delete(Uri uri) {
        if (mStorageHandler != null) {
            mStorageHandler.sendMessage(mStorageHandler.obtainMessage(M_DELETE, uri));
        }
    }

    @Override
    public void deleteProcessUri(StoragePacket packet) {
        mSaveImpl.deleteProcessingMedia(packet);
    }

    @Override
    public Uri getSaveUri() {
        return mSaveImpl.getSaveUri();
    }

    @Override
    public String getProcessingPhotoMimeType() {
        return mSaveImpl.getProcessingMimeType();
    }

    @Override
    public Uri getProcessingPhotoUri() {
        return mSaveImpl.getProcessingPhotoUri();
    }

    /**
     * A fixed limit that is not read from configuration.
     */
    @Override
    public int getBurstCountLimit() {
        return 10;
    }

    @Override
    public void setSaveQueueLimit(int queueLimit) {
        if (mSaveService != null) {
            mSaveService.setQueueLimit(queueLimit);
        }
    }

    /**
     * Takes the picked tree uri, persists access to it when its path looks right, and otherwise
     * falls back to phone storage. Either way it ends by updating the mount point and refreshing
     * the UI.
     */
    @Override
    public void onSdCardPermissionRequestResult(Intent intent, SettingContextOutInterface settingProxy) {
        String currentSaveDir = settingProxy.getPreferenceValueFromKey("pref_save_pos_key");
        //判断是否是sdcard路径
        boolean currentSaveInSD = "sdcard".equals(currentSaveDir);
        Uri uri = null;
        // A null intent, as on cancel, leaves uri null, so result stays false and the fallback
        // branch runs.
        if (intent != null) {
            uri = intent.getData();
        }
        LogUtil.d(TAG, "onSdCardPermissionRequestResult, uri = " + uri);

        // Accepted paths end in "DCIM" or in a colon, as a volume-root tree path does; anything
        // else is treated as the wrong folder.
        boolean result = false;
        if (uri != null) {
            String path = uri.getPath();
            if (path != null) {
                LogUtil.i(TAG, "onSdCardPermissionRequestResult: " + path);
                //以DCIM或卷根结尾的路径才认为授权正确
                result = path.endsWith("DCIM")
                        || path.endsWith(":");
            }
        }
        if (result) {
            //flag需要只取Grant flag bit
            int flag = (intent.getFlags() & 0x3);
            // Persisting the permission keeps access to the SD card after a restart, and
            // setSdcardUri makes it the write target.
            mAppContext.getContentResolver().takePersistableUriPermission(uri, flag);
            mStoragePathManager.setSdcardUri(uri);
        } else {
            LogUtil.e(TAG, "not access or not right permission uri, uri = " + uri);
            // The refresh below uses "phone", even when the stored preference keeps another value.
            currentSaveDir = "phone";
            if (ProductConfig.isSupportStorage) {
                if (currentSaveInSD) {
                    settingProxy.setPreferenceValueToKey(
                            "pref_save_pos_key", "phone");
                }
            } else {
                //该分支是用户授权SD卡权限失败时，则回退到内置卡
                mStoragePathManager.onSdCardPermissionChooseUnreachable();
            }
        }
        // Runs on both outcomes, so the mount point and thumbnail always match the final choice.
        updateSaverPathAndNotifyRefreshUI(currentSaveDir);
    }

    /**
     * Chooses a new save location. When MediaStore is supported, or the target is not "sdcard", it
     * switches at once; otherwise it switches only if no permission request is started.
     */
    @Override
    public void onSaverPathChanged(String destiny) {
        boolean permission = false;
        if (!ProductConfig.isSupportMediaStore) {
            if ("sdcard".equals(destiny)) {
                // A true return from tryRequestSdCardPermission leaves the path unchanged here;
                // the switch then happens in onSdCardPermissionRequestResult.
                permission = !mStoragePathManager.tryRequestSdCardPermission(mActivity);
            } else {
                permission = true;
            }
        } else {
            permission = true;
        }
        if (permission) {
            updateSaverPathAndNotifyRefreshUI(destiny);
        }
    }

    /**
     * Called by MediaWatcher when storage is mounted or removed. It probes directories again and
     * reapplies the stored save location so the path and thumbnail follow the new state.
     */
    @Override
    public void onMediaMountChanged() {
        //媒体卸载挂载，则进行重新检测初始化
        mStoragePathManager.triggerDirectoryProbed(mActivity);

        String currentSaveDir = mSettingProxy.getPreferenceValueFromKey("pref_save_pos_key");
        updateSaverPathAndNotifyRefreshUI(currentSaveDir);
    }


    /**
     * Updates the mount point before reloading the thumbnail, since getLastThumbnail throws while
     * the mount index is -1. Third-party mode skips the thumbnail, and a missing mOutStatus skips
     * the notice.
     */
    private void updateSaverPathAndNotifyRefreshUI(String destiny) {
        mStoragePathManager.updateMountPoint(destiny);
        if (!mSettingProxy.isThirdParty()) {
            getLastThumbnail();
        }
        if (mOutStatus != null) {
            mOutStatus.onMediaMountChanged();
        }
    }
}

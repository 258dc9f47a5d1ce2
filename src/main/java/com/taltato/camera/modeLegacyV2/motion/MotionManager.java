/*
 * Pairs each captured JPEG with a short clip encoded from preview frames, then saves the two
 * together. Preview textures flow from afterDrawFrame into a MotionCaptureTask that is created on
 * first use. Each captured JPEG gets a cache key from that task and a MotionPhotoRecord, kept in a
 * key-indexed map guarded by a lock. The record then waits for two separate arrivals: the saved
 * photo, through the storage packet callback, and the clip data, through the capture task
 * listener. Whichever arrives second finishes the image through the storage manager. An atomic
 * counter tracks captures in flight; it rises in onMotionActionStart and falls when a record
 * resolves, and isEmpty, isMotionCapturing and the capture limit all read it.
 */
package com.taltato.camera.modeLegacyV2.motion;

import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.EGLContext;

import androidx.collection.LongSparseArray;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.storage.StorageManagerInterface;
import com.taltato.common.MotionPhotoData;
import com.taltato.common.glcontext.TextureRecoder.EncoderConfig;
import com.taltato.common.glcontext.glrender.BasicTexture;
import com.taltato.common.motion.MotionPhotoRecord;
import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.setting.Utils;
import com.taltato.common.storage.StoragePacket;
import com.taltato.common.storage.StoragePacketCallback;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.common.utils.Util;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class MotionManager {
    private static final String TAG = "MotionManager";
    public static final int HIDE_TOAST = 0;
    public static final int SHOW_TOAST = 1;
    /**
     * Follows the "pref_live_photo_key" setting and is true only for the exact value "on". When
     * false, afterDrawFrame neither creates a task nor feeds frames. Being volatile, a change is
     * seen by the frame-drawing thread without locking.
     */
    private volatile boolean mMotionPhotoOn;
    /**
     * Set only by onFirstPreviewArrived; until then afterDrawFrame returns before touching the
     * capture task.
     */
    private boolean mFirstPreviewFrameArrived;
    private boolean mIsFrontCamera;
    private volatile boolean mIsMirrorOn;
    private IModuleReference mModuleReference;
    private int mOrientation;
    private MotionCaptureTask mMotionCaptureTask;
    /**
     * isCurrentCanTakeMotionPhoto refuses only when the counter is greater than this value. Counts
     * 0 through 3 still allow another capture; a count of 4 refuses.
     */
    private static final int MAX_MOTION_PHOTO_DATA_SIZE = 3;
    public static final int MOTION_SIZE_LIMIT = 1920;
    private volatile boolean mIsMotionPhotoRelease = false;
    private Rect mYuvRect = null;
    /**
     * Incremented by onMotionActionStart and decremented by onMotionActionEnd. The decrement comes
     * from the OK and FAIL paths of onMotionPhotoDataReadyWrapper, or from the storage callback
     * when its record is gone. It is atomic because both callback objects and the public methods
     * touch it.
     */
    private AtomicInteger mMotionCaptureTaskCounter = new AtomicInteger();
    private static final String PHOTO_MIME_TYPE = "image/jpeg";
    private MotionListener mMotionListener;

    /**
     * Called after a record resolves as OK or FAIL, and after a storage callback finds no record.
     * isQueueClear is true when the in-flight counter is back at zero.
     */
    public interface MotionListener {
        void onMotionPhotoDataReady(boolean isQueueClear);
    }

    //MotionPhoto的标签，下游模块会判断
    public static final String TAG_MOTION_PHOTO = "motion-photo";

    /* record MotionPhoto info */
    private LongSparseArray<MotionPhotoRecord> mMotionPhotoRecordMap = new LongSparseArray<>();
    /**
     * LongSparseArray does no synchronisation of its own. Every read, append, remove and clear of
     * the record map, and the flag updates on its records, happens under this lock.
     */
    private ReentrantLock mMotionPhotoRecordLock = new ReentrantLock();

    /**
     * OK and FAIL both end the action, so the counter drops and the listener learns whether any
     * capture is still pending. WAIT leaves both untouched, because the other half of the pair has
     * not yet been handled.
     */
    private void onMotionPhotoDataReadyWrapper(long cacheKey, MotionPhotoData motionPhotoData) {
        int status = onMotionPhotoArrived(cacheKey, motionPhotoData);
        if(status == MotionManager.STATUS_MOTION_PHOTO_DATA_OK || status == MotionManager.STATUS_MOTION_PHOTO_DATA_FAIL) {
            onMotionActionEnd();
            boolean isQueueClear = isEmpty();
            if (mMotionListener != null)
                mMotionListener.onMotionPhotoDataReady(isQueueClear);
        } else {
            LogUtil.w(TAG, "[onMotionPhotoDataReady], not ready, wait post process...motionCacheKey = " + cacheKey);
        }
    }

    //获取MotionPhoto视频数据，完成后清空mMotionPhotoRecordMap
    private MotionCaptureTask.MotionCapturedListener mMotionCaptureListener = new MotionCaptureTask.MotionCapturedListener() {
        @Override
        public void onMotionPhotoDataReady(long cacheKey, MotionPhotoData motionPhotoData) {
            onMotionPhotoDataReadyWrapper(cacheKey, motionPhotoData);
        }

        @Override
        public void onMotionPhotoDataCompleted() {
            // Clearing drops every pending record. A photo whose storage callback runs afterwards
            // takes the record-null branch there, which ends its action.
            mMotionPhotoRecordLock.lock();
            try {
                mMotionPhotoRecordMap.clear();
                LogUtil.i(TAG, "onMotionPhotoDataCompleted record map.size = " + mMotionPhotoRecordMap.size());
            } finally {
                mMotionPhotoRecordLock.unlock();
            }
        }
    };

    /**
     * Builds the final packet from the record rather than from the JPEG. The URI and EXIF
     * orientation were stored in the record earlier, and the record itself, now holding the clip
     * data, is attached as the custom attribute.
     */
    private void configMotionPhotoStoragePacket(StoragePacket storagePacket, MotionPhotoRecord motionPhotoRecord, MotionPhotoData motionPhotoData) {
        motionPhotoRecord.setMotionPhotoData(motionPhotoData);
        storagePacket.mUri = motionPhotoRecord.getPhotoUri();
        storagePacket.mDate = System.currentTimeMillis();
        storagePacket.mWidth = motionPhotoRecord.getPhotoWidth();
        storagePacket.mHeight = motionPhotoRecord.getPhotoHeight();
        storagePacket.mOrientation = motionPhotoRecord.getOrientation();
        storagePacket.mMimeType = PHOTO_MIME_TYPE;
        SettingContextOutInterface settingContextOutInterface = mModuleReference.getSettingProxy();
        storagePacket.mLocation = settingContextOutInterface.getCurLocation();
        storagePacket.isSecure = settingContextOutInterface.isSecureCamera();
        storagePacket.mDescription = TAG_MOTION_PHOTO;
        storagePacket.mCustomAttribute = motionPhotoRecord;
    }

    /**
     * Example with motion arriving first: the record is flagged and the data stored, and the
     * method returns WAIT. When the photo is later saved, photoArrived is set and postProcess
     * re-enters here with the stored data. This time it reaches the else branch, updates the image
     * and returns OK.
     */
    private int onMotionPhotoArrived(long motionCacheKey, MotionPhotoData motionPhotoData) {
        /**
         * called from the storage callback postProcess and from MotionCaptureTask.onMotionPhotoDataReady
         *
         * 1.get correct Record
         *      MotionPhotoRecord.photoArrived
         *      MotionPhotoRecord.motionArrived
         *      MotionPhotoRecord.setMotionPhotoData
         *
         * 2.configStoragePacket
         * 3.updateImage
         * 4.remove record
         */
        StorageManagerInterface storageManager = mModuleReference.getStorageProxy();
        mMotionPhotoRecordLock.lock();
        try {
            LogUtil.i(TAG, "onMotionPhotoArrived, motion cache key = " + motionCacheKey);
            MotionPhotoRecord motionPhotoRecord = mMotionPhotoRecordMap.get(motionCacheKey);
            if (motionPhotoRecord == null) {
                LogUtil.w(TAG, "onMotionPhotoArrived, motion photo record is null");
                return MotionManager.STATUS_MOTION_PHOTO_DATA_WAIT;
            }

            // Set before the reachability check so that a storage callback running later sees that
            // motion has already arrived.
            motionPhotoRecord.setMotionArrived(true);

            // configPhotoStoragePacket clears this flag for a JPEG with zero width or height, such
            // as the empty one fed by onMotionActionFail. No photo will be saved for it, so the
            // action ends here as FAIL instead of waiting.
            if (!motionPhotoRecord.isPhotoArriveReachable()) {
                LogUtil.w(TAG, "onMotionPhotoArrived, photo not reachable arrive, maybe capture fail...");
                return MotionManager.STATUS_MOTION_PHOTO_DATA_FAIL;
            }

            if (!motionPhotoRecord.getPhotoArrived()) {
                //if photo is not arrived, wait post process
                motionPhotoRecord.setMotionPhotoData(motionPhotoData);
                LogUtil.w(TAG, "onMotionPhotoArrived, photo not arrived");
                return MotionManager.STATUS_MOTION_PHOTO_DATA_WAIT;
            } else {
                //configStoragePacket
                StoragePacket storagePacket = motionPhotoRecord.getStoragePacket();
                configMotionPhotoStoragePacket(storagePacket, motionPhotoRecord, motionPhotoData);
                storageManager.updateImage(storagePacket);
                // Only the OK path reaches this removal. WAIT and FAIL return earlier, so
                // those records stay in the map until onMotionPhotoDataCompleted clears it.
                mMotionPhotoRecordMap.remove(motionCacheKey);
            }
        } finally {
            mMotionPhotoRecordLock.unlock();
        }
        return MotionManager.STATUS_MOTION_PHOTO_DATA_OK;
    }

    /**
     * Only OK and FAIL end the action in onMotionPhotoDataReadyWrapper; WAIT means the other half
     * is still outstanding. The storage callback's run also returns these values to the storage
     * layer.
     */
    private static final int STATUS_MOTION_PHOTO_DATA_OK = 0;
    private static final int STATUS_MOTION_PHOTO_DATA_WAIT = 1;
    private static final int STATUS_MOTION_PHOTO_DATA_FAIL = -1;

    //motionPhotoRecord is protected by mMotionPhotoRecordLock
    private StoragePacketCallback mStoragePacketCallback = new StoragePacketCallback() {
        @Override
        public int run(Object... objects) {
            mMotionPhotoRecordLock.lock();
            try {
                MotionPhotoRecord motionPhotoRecord = (MotionPhotoRecord) objects[0];
                long cacheKey = motionPhotoRecord.getMotionCacheKey();
                LogUtil.i(TAG, "StoragePacket callback, motion cache key = " + cacheKey);
                MotionPhotoRecord record = mMotionPhotoRecordMap.get(cacheKey);
                // A missing entry means the map was cleared, for example by
                // onMotionPhotoDataCompleted. No motion arrival will resolve this capture, so the
                // action is ended here.
                if (record == null) {
                    onMotionActionEnd();
                    boolean isQueueClear = isEmpty();
                    if (mMotionListener != null)
                        mMotionListener.onMotionPhotoDataReady(isQueueClear);
                    LogUtil.i(TAG, "StoragePacket callback, record = null, isQueueClear = " + isQueueClear);
                    return MotionManager.STATUS_MOTION_PHOTO_DATA_FAIL;
                }
                record.setPhotoArrived(true);
                // Motion came first and its data is already in the record. Returning WAIT leaves
                // the finishing to postProcess, which re-enters onMotionPhotoArrived now that
                // photoArrived is set.
                if (record.getMotionArrived()) {
                    LogUtil.i(TAG, "StoragePacket callback, motion had arrived");
                    //post Process
                    return MotionManager.STATUS_MOTION_PHOTO_DATA_WAIT;
                } else {
                    // Photo came first, so its saved URI and path are copied into the map entry.
                    // configMotionPhotoStoragePacket uses them when the clip arrives.
                    record.setPhotoUri(motionPhotoRecord.getPhotoUri());
                    record.setPhotoFilePath(motionPhotoRecord.getPhotoFilePath());
                    //MotionPhotoData处理后，会触发StoragePacket.updateImage
                    return MotionManager.STATUS_MOTION_PHOTO_DATA_OK;
                }
            } finally {
                mMotionPhotoRecordLock.unlock();
            }
        }

        @Override
        public void postProcess(Object... objects) {
            MotionPhotoRecord motionPhotoRecord = (MotionPhotoRecord) objects[0];
            long cacheKey = motionPhotoRecord.getMotionCacheKey();
            LogUtil.i(TAG, "StoragePacket callback, post-process...motion cache key = " + cacheKey);
            onMotionPhotoDataReadyWrapper(cacheKey, motionPhotoRecord.getMotionPhotoData());
        }
    };

    /**
     * Guards mMotionCaptureTask between frame feeding and releaseMotionCaptureTask. Task creation
     * in afterDrawFrame and the other accessors read the field without this lock.
     */
    private final Object mCaptureTaskLock = new Object();

    public MotionManager(IModuleReference moduleReference, MotionListener motionListener) {
        mModuleReference = moduleReference;
        // mOrientation is used only to detect changes in onOrientationChanged. The encoder takes
        // its orientation from getCaptureOrientation instead.
        mOrientation = mModuleReference.getOrientation();

        mMotionListener = motionListener;
    }

    public boolean isPreCaptureReady() {
        return (mMotionCaptureTask != null && mMotionCaptureTask.isPreCaptureReady());
    }

    public void release() {
        mIsMotionPhotoRelease = true;
        releaseMotionCaptureTask();
    }

    public boolean isEmpty() {
        int queueSize = mMotionCaptureTaskCounter.get();
        if (queueSize != 0)
            LogUtil.e(TAG, "[isEmpty], not empty, size = " + queueSize);
        return (queueSize == 0);
    }

    /**
     * An unchanged value returns early so that repeated calls don't restart encoding. A real
     * change stops and drops the task, and afterDrawFrame builds a new one on the next frame.
     */
    public void onOrientationChanged(int orientation) {
        if (this.mOrientation == orientation) {
            return;
        }

        LogUtil.d(TAG, "onOrientationChanged: " + this.mOrientation + " -> " + orientation);
        this.mOrientation = orientation;

        //Resetting motionCaptureTask params = releasing motionCaptureTask
        releaseMotionCaptureTask();
    }

    /**
     * The frame that triggers task creation is not fed to the new task; feeding starts with the
     * following frame.
     */
    public void afterDrawFrame(BasicTexture texture) {
        if (!mFirstPreviewFrameArrived) {
            LogUtil.d(TAG, "config motion surface, session isn't configured");
            return;
        }

        if (!mMotionPhotoOn) {
            return;
        }

        if (mMotionCaptureTask == null) {
            int orientation = mModuleReference.getSettingProxy().getCaptureOrientation();
            //前置镜像时翻转横向的拍摄方向
            if (mIsMirrorOn && mIsFrontCamera) {
                if (90 == orientation) orientation += 180;
                else if (270 == orientation) orientation -= 180;
            }
            initializeMotionCaptureTask(texture.getWidth(), texture.getHeight(), orientation);
        } else {
            // Checked again under the lock because releaseMotionCaptureTask may have nulled the
            // task, or the switch may have turned off, since the outer check.
            synchronized (mCaptureTaskLock) {
                if (mMotionCaptureTask == null || !mMotionPhotoOn)
                    return;
                mMotionCaptureTask.doFrameAvailable(texture);
            }
        }
    }

    public void checkMotionPhotoSwitch() {
        String onValue = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_live_photo_key");
        updateIsMotionPhotoOn(onValue);
    }

    public void updateIsMotionPhotoOn(String onValue) {
        // Any value other than exactly "on", null included, turns motion photo off.
        mMotionPhotoOn = "on".equals(onValue);
    }

    public void checkMirrorSwitchOn() {
        String mirror = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_capture_mirror_key");
        updateMirrorSwitchOn(mirror);
    }

    /**
     * Only a real change with a live task resets the task, recomputing the orientation with the
     * same flip as afterDrawFrame but using the new mirror value. The field is assigned
     * afterwards, so the comparison sees the old value. With no task, the new value is simply used
     * when the task is created.
     */
    public void updateMirrorSwitchOn(String mirror) {
        boolean isMirrorOn = "on".equals(mirror);
        if(isMirrorOn != mIsMirrorOn && mMotionCaptureTask != null) {
            int orientation = mModuleReference.getSettingProxy().getCaptureOrientation();
            //前置镜像时翻转横向的拍摄方向
            if (isMirrorOn && mIsFrontCamera) {
                if (90 == orientation) orientation += 180;
                else if (270 == orientation) orientation -= 180;
            }
            mMotionCaptureTask.reset(orientation, isMirrorOn);
        }
        mIsMirrorOn = "on".equals(mirror);
    }

    public boolean isMotionPhotoOn() {
        return mMotionPhotoOn;
    }

    /**
     * Both the in-flight limit and the task's own readiness must pass; with no task, no capture is
     * allowed.
     */
    public boolean isCurrentCanTakeMotionPhoto() {
        int queueSize = mMotionCaptureTaskCounter.get();
        if(queueSize > MAX_MOTION_PHOTO_DATA_SIZE) {
            LogUtil.e(TAG, "can't capture, limit size...");
            return false;
        }
        return (mMotionCaptureTask != null && mMotionCaptureTask.canCapture());
    }

    public boolean onPendingTakeMotionPhoto() {
        // With no task, the submit is refused; otherwise the task decides whether to accept it.
        if(mMotionCaptureTask == null)
            return false;
        return (mMotionCaptureTask.onCapturePhotoSubmit());
    }

    /**
     * Pair each started capture with this call. The matching decrement comes from
     * onMotionActionEnd, normally when the capture's record resolves as OK or FAIL.
     */
    public void onMotionActionStart() {
        mMotionCaptureTaskCounter.incrementAndGet();
    }

    public void onCaptureStart() {
        if (mMotionCaptureTask != null)
            mMotionCaptureTask.onPreCapture();
    }

    /**
     * Routes a zero-size JPEG through the normal path. If the task hands out a key,
     * configPhotoStoragePacket records it as unreachable and skips storage, so
     * onMotionPhotoArrived later returns FAIL and the action ends.
     */
    public void onMotionActionFail() {
        //Feed an empty jpeg to finish the pending capture
        byte[] bytes = new byte[0];
        JpegData tmp = new JpegData(bytes, Long.MAX_VALUE, 0, 0);
        onCaptureDataArrived(tmp);
    }

    public void onMotionActionEnd() {
        mMotionCaptureTaskCounter.decrementAndGet();
    }

    /**
     * The record is appended before the size check, so even an invalid JPEG leaves a map entry
     * that the motion side can resolve as FAIL. A null return then tells callers not to store the
     * packet.
     */
    private StoragePacket configPhotoStoragePacket(StoragePacket storagePacket, long cacheKey, JpegData jpegData, int filterId) {
        storagePacket.mData = jpegData.getBytes();
        storagePacket.mDate = System.currentTimeMillis();
        storagePacket.mWidth = jpegData.getWidth();
        storagePacket.mHeight = jpegData.getHeight();
        // Orientation is read from the JPEG's EXIF, not from the device orientation, and the
        // record keeps it for the final updateImage.
        storagePacket.mOrientation = Util.getJpegExifOrientation(jpegData.getBytes());
        SettingContextOutInterface settingContextOutInterface = mModuleReference.getSettingProxy();
        storagePacket.mLocation = settingContextOutInterface.getCurLocation();
        storagePacket.isSecure = settingContextOutInterface.isSecureCamera();
        storagePacket.mDescription = TAG_MOTION_PHOTO;
        storagePacket.mMimeType = PHOTO_MIME_TYPE;
        storagePacket.mIsSavePreviewData = true; //同时保存缩略图

        MotionPhotoRecord motionPhotoRecord = new MotionPhotoRecord();
        motionPhotoRecord.setMotionCacheKey(cacheKey);
        motionPhotoRecord.setStoragePacketCallback(mStoragePacketCallback);
        motionPhotoRecord.setFilterId(filterId);
        storagePacket.mCustomAttribute = motionPhotoRecord;
        motionPhotoRecord.setOrientation(storagePacket.mOrientation);
        motionPhotoRecord.setPhotoData(jpegData);

        LogUtil.i(TAG, "configPhotoStoragePacket, motion cache key = " + cacheKey);
        mMotionPhotoRecordLock.lock();
        try {
            mMotionPhotoRecordMap.append(cacheKey, motionPhotoRecord);
        } finally {
            mMotionPhotoRecordLock.unlock();
        }

        if (jpegData.getWidth() == 0 || jpegData.getHeight() == 0) {
            motionPhotoRecord.setPhotoArriveReachable(false);
            LogUtil.e(TAG, "configPhotoStoragePacket, JpegData is invalid...");
            return null;
        }
        return storagePacket;
    }

    /**
     * The key comes from the task. With no task the key stays -1, and any key at or below zero
     * returns null without storing anything. This variant fetches its own packet and calls
     * addImage itself; onCaptureDataArrivedWithLivePhoto fills the caller's packet and leaves
     * storing to the caller.
     */
    public StoragePacket onCaptureDataArrived(JpegData jpegData) {
        long cacheKey = -1;
        if (mMotionCaptureTask != null) {
            cacheKey = mMotionCaptureTask.onCaptureDataArrived(jpegData, 0);
        }
        LogUtil.i(TAG, "onCaptureDataArrived, motion cache key = " + cacheKey + ", jpeg = " + jpegData);
        if (cacheKey <= 0)
            return null;
        StorageManagerInterface storageManager = mModuleReference.getStorageProxy();
        StoragePacket storagePacket = storageManager.getPhotoStoragePacket();
        if(configPhotoStoragePacket(storagePacket, cacheKey, jpegData, 0) == null) {
            return null;
        }
        storageManager.addImage(storagePacket);
        return storagePacket;
    }

    public StoragePacket onCaptureDataArrivedWithLivePhoto(StoragePacket storagePacket,
                                             JpegData jpegData, int filterId) {
        long cacheKey = -1;
        if (mMotionCaptureTask != null) {
            cacheKey = mMotionCaptureTask.onCaptureDataArrived(jpegData, filterId);
        }
        LogUtil.i(TAG, "onCaptureDataArrived, motion cache key = " + cacheKey + ", jpeg = " + jpegData);
        if (cacheKey <= 0)
            return null;
        if(configPhotoStoragePacket(storagePacket, cacheKey, jpegData, filterId) == null) {
            return null;
        }
        return storagePacket;
    }

    /**
     * Enables the frame path and refreshes front-camera, motion and mirror state from settings.
     * mIsFrontCamera is set before checkMirrorSwitchOn, which uses it for the orientation flip.
     */
    public void onFirstPreviewArrived() {
        mFirstPreviewFrameArrived = true;
        mIsMotionPhotoRelease = false;
        SettingContextOutInterface settingContext = mModuleReference.getSettingProxy();
        mIsFrontCamera = Utils.isFrontCamera(settingContext.getCameraId());
        LogUtil.d(TAG, "on first preview arrived. mIsFrontCamera = " + mIsFrontCamera);
        checkMotionPhotoSwitch();
        checkMirrorSwitchOn();
    }

    public boolean getFirstPreviewArrived() { return mFirstPreviewFrameArrived; }

    public void onSharedPreferenceChanged(String key, String value) {
        LogUtil.d(TAG, "onSharedPreferenceChanged: key = " + key + " value = " + value);
        if ("pref_live_photo_key".equals(key)) {
            updateIsMotionPhotoOn(value);
        } else if ("pref_capture_mirror_key".equals(key)) {
            updateMirrorSwitchOn(value);
        } else if ("pref_camera_picture_aspect_ratio_key".equals(key)) {
            // Only the release flag is set here; the current task is left running.
            mIsMotionPhotoRelease = true; // release MotionPhoto
        }
    }

    /**
     * The bitrate is derived from the texture size and the camera id. eglGetCurrentContext returns
     * the context bound to the calling thread, so the encoder shares the preview's GL context only
     * when this runs on the drawing thread. The task is started before it is stored in the field.
     */
    private void initializeMotionCaptureTask(int width, int height, int orientation) {
        int bitrate = SubModeUtil.getVideoBitrate(width,
                height, mModuleReference.getSettingProxy().getCameraId());
        LogUtil.d(TAG, "initialize MotionCaptureTask" +
                ", capture orientation:" + orientation + ", width = " + width + ", height = " + height +
                ", bitrate = " + bitrate);
        EGLContext eglContext = EGL14.eglGetCurrentContext();
        EncoderConfig config = new EncoderConfig(width, height, orientation,
                bitrate, mIsFrontCamera, mIsMirrorOn, eglContext, mModuleReference.getAppContext());
        MotionCaptureTask motionCaptureTask = new MotionCaptureTask(config);
        motionCaptureTask.setMotionCaptureListener(mMotionCaptureListener);
        motionCaptureTask.start();
        mMotionCaptureTask = motionCaptureTask;
        LogUtil.d(TAG, "initialize MotionCaptureTask task = " + mMotionCaptureTask);
    }

    /**
     * Stops the task under the same lock the frame path holds, so stop never overlaps
     * doFrameAvailable. Records already in the map are left untouched.
     */
    public void releaseMotionCaptureTask() {
        LogUtil.i(TAG, "release MotionCaptureTask, task = " + mMotionCaptureTask);
        synchronized (mCaptureTaskLock) {
            if (mMotionCaptureTask != null) {
                mMotionCaptureTask.stop();
                mMotionCaptureTask = null;
            }
        }
    }

    /**
     * Reads the same counter as isEmpty, but without logging.
     */
    public boolean isMotionCapturing() { return mMotionCaptureTaskCounter.get() != 0;
    }

    public void clearPreCaptureCache() {
        if (mMotionCaptureTask != null)
            mMotionCaptureTask.clearPreCaptureCache();
    }

}

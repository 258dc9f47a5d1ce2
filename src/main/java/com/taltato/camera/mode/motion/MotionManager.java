/*
 * Builds live (motion) photos by pairing a still JPEG with a clip that MotionCaptureTask records
 * from preview frames. Once the first preview frame has arrived and the live-photo preference is
 * on, afterDrawFrame creates the task on the drawing thread and then feeds it each later frame. A
 * capture registers a MotionPhotoRecord under the task's cache key, the JPEG is stored first
 * through the storage proxy, and when the task reports the clip, the stored image is updated and
 * the record's listener is told. The record map and the arrival flags are shared between the task
 * listener, the storage callback and the capture path, all under mMotionPhotoRecordLock, while
 * mMotionCaptureTaskCounter counts captures between onMotionActionStart and onMotionActionEnd.
 */
package com.taltato.camera.mode.motion;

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
    public static final int MOTION_SIZE_LIMIT = 1920;
    public static final String TAG_MOTION_PHOTO = "motion-photo";
    /**
     * isCurrentCanTakeMotionPhoto refuses only when the counter is above this, so with 3 captures
     * in flight a fourth is still allowed and a fifth is refused.
     */
    private static final int MAX_MOTION_PHOTO_DATA_SIZE = 3;
    private static final String PHOTO_MIME_TYPE = "image/jpeg";
    /**
     * Results of onMotionPhotoArrived: OK and FAIL end the action and notify the listener, while
     * both WAIT values leave the record pending.
     */
    private static final int STATUS_MOTION_PHOTO_DATA_OK = 0;
    private static final int STATUS_MOTION_PHOTO_DATA_FAIL = -1;
    private static final int STATUS_MOTION_PHOTO_DATA_WAIT = 1;
    private static final int STATUS_PHOTO_DATA_WAIT = 2;

    // Live photos
    private volatile boolean mMotionPhotoOn;
    /**
     * Set by release and by an aspect-ratio preference change, and cleared again in
     * onFirstPreviewArrived.
     */
    private volatile boolean mIsMotionPhotoRelease = false;

    //mirror
    private volatile boolean mIsMirrorOn;
    /**
     * Compared in onOrientationChanged, where a real change drops the task so the next frame
     * rebuilds it.
     */
    private int mOrientation; // motion orientation, for motion
    /**
     * Both orientations are sampled only when afterDrawFrame creates a task and are exposed
     * through the getters below.
     */
    private int mCaptureOri; // motion capture orientation
    private int mDisplayOri; // motion display orientation
    private Rect mYuvRect = null;
    /**
     * Readers outside mCaptureTaskLock copy this field into a local first, so a release that nulls
     * it between the check and the call cannot cause a null dereference.
     */
    private MotionCaptureTask mMotionCaptureTask;
    private boolean mFirstPreviewFrameArrived;
    private boolean mIsFrontCamera;

    // number of motion captures in progress
    private AtomicInteger mMotionCaptureTaskCounter = new AtomicInteger();
    /**
     * Maps each task cache key to its pending record; read and written only while
     * mMotionPhotoRecordLock is held.
     */
    private LongSparseArray<MotionPhotoRecord> mMotionPhotoRecordMap = new LongSparseArray<>();
    private ReentrantLock mMotionPhotoRecordLock = new ReentrantLock();

    /**
     * Serialises frame submission against stopping and nulling the task.
     */
    private final Object mCaptureTaskLock = new Object();
    private final MotionCaptureTask.MotionCapturedListener mMotionCaptureListener = new MotionCaptureTask.MotionCapturedListener() {
        @Override
        public void onMotionPhotoDataReady(long cacheKey, MotionPhotoData motionPhotoData) {
            LogUtil.i(TAG, "onMotionPhotoDataReady: " + cacheKey + motionPhotoData);
            onMotionPhotoDataReadyWrapper(cacheKey, motionPhotoData);
        }

        @Override
        public void onMotionPhotoDataCompleted() {
            // Drops every pending record at once, including any still waiting for its photo, so
            // their later arrivals find no record.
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
     * Invoked with the record as the first argument when the still image is stored; run returns 0
     * while the clip is still missing and 1 once both halves are present.
     */
    private final StoragePacketCallback mStoragePacketCallback = new StoragePacketCallback() {
        @Override
        public int run(Object... objects) {
            mMotionPhotoRecordLock.lock();
            try {
                MotionPhotoRecord record = (MotionPhotoRecord)objects[0];
                LogUtil.i(TAG, "StoragePacket callback, motion cache key = " + record.getMotionCacheKey());
                // if photo arrived, live photo not arrived, should wait
                record.setPhotoArrived(true);
                if (!record.getMotionArrived()) {
                    return 0;
                }
                LogUtil.i(TAG, "StoragePacket callback, motion had arrived");
            } finally {
                mMotionPhotoRecordLock.unlock();
            }

            // process in post process
            return 1;
        }

        @Override
        public void postProcess(Object... objects) {
            LogUtil.i(TAG, "StoragePacket callback, post-process...motion cache key = "
                    + ((MotionPhotoRecord)objects[0]).getMotionCacheKey());
        }
    };

    private IModuleReference mModuleReference;

    /**
     * Seeding the orientation here means a first onOrientationChanged with the same value does not
     * release the task.
     */
    public MotionManager(IModuleReference moduleReference) {
        mModuleReference = moduleReference;
        mOrientation = mModuleReference.getOrientation();
    }

    /**
     * The record is looked up under the lock, then onMotionPhotoArrived locks again; a null record
     * (unknown key or cleared map) yields a WAIT status, so the action is neither ended nor
     * reported.
     */
    private void onMotionPhotoDataReadyWrapper(long cacheKey, MotionPhotoData motionPhotoData) {
        MotionPhotoRecord recordItem;
        mMotionPhotoRecordLock.lock();
        try {
            recordItem = mMotionPhotoRecordMap.get(cacheKey);
        } finally {
            mMotionPhotoRecordLock.unlock();
        }

        LogUtil.w(TAG, "[onMotionPhotoDataReady]:" + recordItem);
        int status = onMotionPhotoArrived(recordItem, motionPhotoData);
        if (status == STATUS_MOTION_PHOTO_DATA_OK || status == STATUS_MOTION_PHOTO_DATA_FAIL) {
            // motion action finished, either saved or failed
            onMotionActionEnd();
            // Read after the decrement, so the capture that finishes last reports true to its
            // listener.
            boolean isEmpty = isEmpty();
            if (recordItem != null) {
                MotionPhotoRecord.MotionListener motionListener = recordItem.getLivePhotoListener();
                if (motionListener != null) {
                    motionListener.onMotionPhotoDataReady(isEmpty);
                }
            }
        } else {
            LogUtil.w(TAG, "[onMotionPhotoDataReady], not ready, wait post process...motionCacheKey = " + cacheKey);
        }
    }

    public boolean isPreCaptureReady() {
        MotionCaptureTask task = mMotionCaptureTask;
        return task != null && task.isPreCaptureReady();
    }

    /**
     * Stops the task; if live photo is still on, the next drawn frame builds a fresh one.
     */
    public void release() {
        mIsMotionPhotoRelease = true;
        releaseMotionCaptureTask();
    }

    public boolean isEmpty() {
        final int size = mMotionCaptureTaskCounter.get();
        if (size != 0) {
            LogUtil.e(TAG, "[isEmpty], not empty, size = " + size);
        }
        return size == 0;
    }

    /**
     * Releasing the task makes afterDrawFrame rebuild it with the capture orientation read at that
     * time.
     */
    public void onOrientationChanged(int orientation) {
        if (mOrientation == orientation) {
            return;
        }
        LogUtil.d(TAG, "onOrientationChanged: " + mOrientation + " -> " + orientation);
        mOrientation = orientation;
        releaseMotionCaptureTask();
    }

    /**
     * Must run on the thread whose EGL context is current, because task creation shares that
     * context with the encoder; the frame that creates the task is not itself submitted to it.
     */
    public void afterDrawFrame(BasicTexture inputSurface) {
        if (!mFirstPreviewFrameArrived) {
            LogUtil.d(TAG, "config motion surface, session isn't configured");
            return;
        }
        if (!mMotionPhotoOn) {
            return;
        }

        // Live photo turned on and Motion task not initialized
        if (mMotionCaptureTask == null) {
            mCaptureOri = mModuleReference.getSettingProxy().getCaptureOrientation();
            mDisplayOri = mModuleReference.getSettingProxy().getDisplayOrientation();
            int orientation = mCaptureOri;
            // For a mirrored front camera, 90 becomes 270 and 270 becomes 90, while 0 and 180 are
            // left as they are.
            if (mIsMirrorOn && mIsFrontCamera) {
                if (90 == orientation) {
                    orientation += 180;
                } else if (270 == orientation) {
                    orientation -= 180;
                }
            }
            initializeMotionCaptureTask(inputSurface.getWidth(), inputSurface.getHeight(), orientation);
            return;
        }

        // Live photo turned on and Motion task have initialized
        synchronized (mCaptureTaskLock) {
            if (mMotionCaptureTask != null && mMotionPhotoOn) {
                mMotionCaptureTask.doFrameAvailable(inputSurface);
            }
        }
    }

    public int getCaptureOri() {
        return this.mCaptureOri;
    }

    public int getDisplayOri() {
        return this.mDisplayOri;
    }

    public void checkMotionPhotoSwitch() {
        updateIsMotionPhotoOn(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_live_photo_key"));
    }

    /**
     * Any value other than "on", including null, turns live photo off.
     */
    public void updateIsMotionPhotoOn(String isMotionPhotoOn) {
        mMotionPhotoOn = "on".equals(isMotionPhotoOn);
    }

    public void checkMirrorSwitchOn() {
        updateMirrorSwitchOn(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_capture_mirror_key"));
    }

    public void updateMirrorSwitchOn(String isMirrorSwitchOn) {
        // Compared against the previous flag, which is only overwritten at the end of this method.
        boolean mirrorSwitchChanged = "on".equals(isMirrorSwitchOn) != mIsMirrorOn;
        if (mirrorSwitchChanged && mMotionCaptureTask != null) {
            int orientation = mModuleReference.getSettingProxy().getCaptureOrientation();
            if ("on".equals(isMirrorSwitchOn) && mIsFrontCamera) {
                if (90 == orientation) {
                    orientation += 180;
                } else if (270 == orientation) {
                    orientation -= 180;
                }
            }
            // The task is reset with the new orientation and mirror state before it is stopped;
            // the next frame then creates a task from mIsMirrorOn, which is updated below.
            mMotionCaptureTask.reset(orientation, "on".equals(isMirrorSwitchOn));
            releaseMotionCaptureTask();
        }
        mIsMirrorOn = "on".equals(isMirrorSwitchOn);
    }

    public boolean isMotionPhotoOn() {
        return mMotionPhotoOn;
    }

    public boolean isCurrentCanTakeMotionPhoto() {
        final int motionTaskSize = mMotionCaptureTaskCounter.get();
        if (motionTaskSize > MAX_MOTION_PHOTO_DATA_SIZE) {
            LogUtil.e(TAG, "can't capture, limit size...");
            return false;
        }
        MotionCaptureTask task = mMotionCaptureTask;
        return task != null && task.canCapture();
    }

    /**
     * Returns false without a task, otherwise whatever the task reports for the submitted capture.
     */
    public boolean onPendingTakeMotionPhoto() {
        MotionCaptureTask task = mMotionCaptureTask;
        return task != null && task.onCapturePhotoSubmit();
    }

    /**
     * Must be balanced by onMotionActionEnd, which onMotionPhotoDataReadyWrapper calls on the OK
     * and FAIL results.
     */
    public void onMotionActionStart() {
        mMotionCaptureTaskCounter.incrementAndGet();
    }

    /**
     * Asks the task for a cache key and registers the record before any JPEG exists; without a
     * task it returns null and registers nothing.
     */
    public MotionPhotoRecord onCaptureStart(MotionPhotoRecord.MotionListener listener) {
        MotionCaptureTask task = mMotionCaptureTask;
        if (task != null) {
            final long cacheKey = task.onPreCapture();
            final MotionPhotoRecord motionPhotoRecord = new MotionPhotoRecord();
            motionPhotoRecord.setMotionCacheKey(cacheKey);
            motionPhotoRecord.setStoragePacketCallback(mStoragePacketCallback);
            motionPhotoRecord.setLivePhotoListener(listener);
            mMotionPhotoRecordLock.lock();
            try {
                mMotionPhotoRecordMap.put(cacheKey, motionPhotoRecord);
            } finally {
                mMotionPhotoRecordLock.unlock();
            }
            return motionPhotoRecord;
        }
        return null;
    }

    /**
     * Pushes an empty JPEG through the normal arrival path; if the task accepts it, the packet
     * fails the zero-size check, the record is marked unreachable and the later clip ends the
     * action with FAIL.
     */
    public void onMotionActionFail(MotionPhotoRecord motionPhotoRecord) {
        JpegData jpegData = new JpegData(new byte[0], Long.MAX_VALUE, 0, 0);
        onCaptureDataArrived(jpegData, motionPhotoRecord);
    }

    public void onMotionActionEnd() {
        mMotionCaptureTaskCounter.decrementAndGet();
    }

    /**
     * The record is attached and marked unreachable before the null return, so the motion side can
     * still finish the record as a failure; the EXIF orientation is saved in the record for the
     * later update.
     */
    private StoragePacket configPhotoStoragePacket(StoragePacket storagePacket, MotionPhotoRecord motionPhotoRecord) {
        JpegData jpegData = motionPhotoRecord.getPhotoData();
        LogUtil.i(TAG, "configPhotoStoragePacket, motionPhotoRecord = " + motionPhotoRecord);
        storagePacket.mData = jpegData.getBytes();
        storagePacket.mDate = System.currentTimeMillis();
        storagePacket.mWidth = jpegData.getWidth();
        storagePacket.mHeight = jpegData.getHeight();
        storagePacket.mOrientation = Util.getJpegExifOrientation(storagePacket.mData);

        SettingContextOutInterface settingProxy = mModuleReference.getSettingProxy();
        storagePacket.mLocation = settingProxy.getCurLocation();
        storagePacket.isSecure = settingProxy.isSecureCamera();
        storagePacket.mDescription = TAG_MOTION_PHOTO;
        storagePacket.mMimeType = PHOTO_MIME_TYPE;
        storagePacket.mIsSavePreviewData = true;
        motionPhotoRecord.setOrientation(storagePacket.mOrientation);
        motionPhotoRecord.setPhotoData(jpegData);
        // set live photo record in storage
        storagePacket.mCustomAttribute = motionPhotoRecord;
        if (storagePacket.mWidth == 0 || storagePacket.mHeight == 0) {
            motionPhotoRecord.setPhotoArriveReachable(false);
            LogUtil.e(TAG, "configPhotoStoragePacket, JpegData is invalid...");
            return null;
        }
        return storagePacket;
    }

    /**
     * A key of 0 or less, including the -1 used when no task exists, stores nothing and returns
     * null; otherwise a new packet from the storage proxy is filled and added.
     */
    public StoragePacket onCaptureDataArrived(JpegData jpegData, MotionPhotoRecord motionPhotoRecord) {
        long cacheKey = -1;
        MotionCaptureTask task = mMotionCaptureTask;
        if (task != null) {
            cacheKey = task.onCaptureDataArrived(jpegData, 0);
        }
        LogUtil.i(TAG, "onCaptureDataArrived, motion cache key = " + cacheKey + ", jpeg = " + jpegData);
        if (cacheKey <= 0) {
            return null;
        }

        StorageManagerInterface storageProxy = mModuleReference.getStorageProxy();
        StoragePacket storagePacket = storageProxy.getPhotoStoragePacket();
        motionPhotoRecord.setPhotoData(jpegData);
        if (configPhotoStoragePacket(storagePacket, motionPhotoRecord) == null) {
            return null;
        }
        storageProxy.addImage(storagePacket);
        return storagePacket;
    }

    /**
     * Reuses the caller's packet and does not add it to storage; without a task the record's own
     * key decides whether to proceed.
     */
    public StoragePacket onCaptureDataArrivedWithLivePhoto(StoragePacket packet, MotionPhotoRecord motionPhotoRecord) {
        long cacheKey = motionPhotoRecord.getMotionCacheKey();
        JpegData jpegData = motionPhotoRecord.getPhotoData();
        MotionCaptureTask task = mMotionCaptureTask;
        if (task != null) {
            cacheKey = task.onCaptureDataArrived(jpegData, 0);
        }
        LogUtil.i(TAG, "onCaptureDataArrivedWithLivePhoto, motion cache key = " + cacheKey + ", jpeg = " + jpegData);
        if (cacheKey <= 0) {
            return null;
        }

        if (configPhotoStoragePacket(packet, motionPhotoRecord) == null) {
            return null;
        }
        return packet;
    }

    /**
     * Targets the already stored image through the record's URI, taking size and orientation from
     * the record rather than from the clip.
     */
    private void configMotionPhotoStoragePacket(StoragePacket storagePacket,
            MotionPhotoRecord motionPhotoRecord, MotionPhotoData motionPhotoData) {
        motionPhotoRecord.setMotionPhotoData(motionPhotoData);
        storagePacket.mUri = motionPhotoRecord.getPhotoUri();
        storagePacket.mDate = System.currentTimeMillis();
        storagePacket.mWidth = motionPhotoRecord.getPhotoWidth();
        storagePacket.mHeight = motionPhotoRecord.getPhotoHeight();
        storagePacket.mOrientation = motionPhotoRecord.getOrientation();
        storagePacket.mMimeType = PHOTO_MIME_TYPE;

        SettingContextOutInterface settingProxy = mModuleReference.getSettingProxy();
        storagePacket.mLocation = settingProxy.getCurLocation();
        storagePacket.isSecure = settingProxy.isSecureCamera();
        storagePacket.mDescription = TAG_MOTION_PHOTO;

        storagePacket.mCustomAttribute = motionPhotoRecord;
    }

    /**
     * Flag order matters: the motion flag is set before the reachability check, so a photo stored
     * later sees it in the storage callback and returns 1.
     */
    private int onMotionPhotoArrived(MotionPhotoRecord motionPhotoRecord, MotionPhotoData motionPhotoData) {
        StorageManagerInterface storageProxy = mModuleReference.getStorageProxy();
        mMotionPhotoRecordLock.lock();
        try {
            LogUtil.i(TAG, "onMotionPhotoArrived, motion cache key = " + motionPhotoRecord);
            if (motionPhotoRecord == null) {
                LogUtil.w(TAG, "onMotionPhotoArrived, motion photo record is null");
                return STATUS_MOTION_PHOTO_DATA_WAIT;
            }
            motionPhotoRecord.setMotionPhotoData(motionPhotoData);
            motionPhotoRecord.setMotionArrived(true);
            if (!motionPhotoRecord.isPhotoArriveReachable()) {
                LogUtil.w(TAG, "onMotionPhotoArrived, photo not reachable arrive, maybe capture fail...");
                return STATUS_MOTION_PHOTO_DATA_FAIL;
            }
            if (!motionPhotoRecord.getPhotoArrived()) {
                LogUtil.w(TAG, "onMotionPhotoArrived, photo not arrived");
                return STATUS_PHOTO_DATA_WAIT;
            }

            // photo and motion both arrived: update the stored image
            StoragePacket storagePacket = motionPhotoRecord.getStoragePacket();
            configMotionPhotoStoragePacket(storagePacket, motionPhotoRecord, motionPhotoData);
            // The lock is held across updateImage, so a storage callback for the same record waits
            // until the update is done.
            storageProxy.updateImage(storagePacket);
            // Removed under the lock. Only the OK path removes the record; the early returns leave
            // it in the map.
            mMotionPhotoRecordMap.remove(motionPhotoRecord.getMotionCacheKey());
        } finally {
            mMotionPhotoRecordLock.unlock();
        }
        return STATUS_MOTION_PHOTO_DATA_OK;
    }

    /**
     * The front-camera flag is computed before checkMirrorSwitchOn, which reads it when adjusting
     * orientation.
     */
    public void onFirstPreviewArrived() {
        mFirstPreviewFrameArrived = true;
        mIsMotionPhotoRelease = false;
        mIsFrontCamera = Utils.isFrontCamera(mModuleReference.getSettingProxy().getCameraId());
        LogUtil.d(TAG, "on first preview arrived. mIsFrontCamera = " + mIsFrontCamera);
        checkMotionPhotoSwitch();
        checkMirrorSwitchOn();
    }

    public void onSharedPreferenceChanged(String key, String value) {
        LogUtil.d(TAG, "onSharedPreferenceChanged: key = " + key + " value = " + value);
        // The task is released before the flag changes, so the next frame builds a task under the
        // new setting.
        if ("pref_live_photo_key".equals(key)) {
            release();
            updateIsMotionPhotoOn(value);
        } else if ("pref_capture_mirror_key".equals(key)) {
            updateMirrorSwitchOn(value);
        } else if ("pref_camera_picture_aspect_ratio_key".equals(key)) {
            // An aspect-ratio change only sets the release flag; the running task is kept.
            mIsMotionPhotoRelease = true;
        }
    }

    /**
     * Bitrate is derived from the frame size and camera id, and the current EGL context is passed
     * on to the encoder.
     */
    private void initializeMotionCaptureTask(int width, int height, int displayOrientation) {
        int bit_rate = SubModeUtil.getVideoBitrate(width, height, mModuleReference.getSettingProxy().getCameraId());
        LogUtil.d(TAG, "initialize MotionCaptureTask, capture orientation:" + displayOrientation + ", width = " + width + ", height = " + height + ", bitrate = " + bit_rate);
        EGLContext eglContext = EGL14.eglGetCurrentContext();
        EncoderConfig config = new EncoderConfig(width, height, displayOrientation, bit_rate,
                mIsFrontCamera, mIsMirrorOn, eglContext, mModuleReference.getAppContext());

        MotionCaptureTask task = new MotionCaptureTask(config);
        task.setMotionCaptureListener(mMotionCaptureListener);
        // Assigned only after start, so other threads never pick up a task that has not been
        // started.
        task.start();
        mMotionCaptureTask = task;
        LogUtil.d(TAG, "initialize MotionCaptureTask task = " + mMotionCaptureTask);
    }

    public void releaseMotionCaptureTask() {
        LogUtil.i(TAG, "release MotionCaptureTask, task = " + mMotionCaptureTask);
        // Holding the frame lock guarantees doFrameAvailable is not running while the task is
        // stopped.
        synchronized (mCaptureTaskLock) {
            if (mMotionCaptureTask != null) {
                mMotionCaptureTask.stop();
                mMotionCaptureTask = null;
            }
        }
    }

    /**
     * Reads the same counter as isEmpty, without the error log.
     */
    public boolean isMotionCapturing() {
        return mMotionCaptureTaskCounter.get() != 0;
    }

    /**
     * Does nothing when no task exists.
     */
    public void clearPreCaptureCache() {
        MotionCaptureTask task = mMotionCaptureTask;
        if (task != null) {
            task.clearPreCaptureCache();
        }
    }
}

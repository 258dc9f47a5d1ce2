/*
 * Turns camera preview frames into a short motion clip for each captured JPEG and saves the photo
 * and the clip as a pair through the storage proxy. Frames reach a MotionCaptureTask in one of two
 * ways: GL draw callbacks installed by configMotionSurface pass the preview texture, and the
 * ImageReader listener converts YUV images to NV12 buffers. Both create the task lazily on their
 * first frame. onCaptureDataArrived gets a cache key from the task, stores the photo, and files a
 * MotionPhotoRecord under that key. The storage callback and the task's onMotionPhotoDataReady
 * each mark their half of the record, and the saved pair ends one action counted by
 * mMotionCaptureTaskCounter.
 */
package com.taltato.cameracore.context.module.submode.util;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.EGL14;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.collection.LongSparseArray;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.ImageReaderManager;
import com.taltato.cameracore.context.storage.StorageManagerInterface;
import com.taltato.common.MotionPhotoData;
import com.taltato.common.glcontext.TextureRecoder.EncoderConfig;
import com.taltato.common.glcontext.glrender.BasicTexture;
import com.taltato.common.glcontext.glrender.DrawFrameListener;
import com.taltato.common.glcontext.glrender.ExtTexture;
import com.taltato.common.glcontext.glrender.GLCanvas;
import com.taltato.common.motion.MotionCaptureTask;
import com.taltato.common.motion.MotionPhotoRecord;
import com.taltato.common.motion.PreviewFrame;
import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.storage.StoragePacket;
import com.taltato.common.storage.StoragePacketCallback;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.common.utils.Util;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class MotionManager {
    private static final String TAG = "MotionManager";
    /**
     * isCurrentCanTakeMotionPhoto refuses a capture only when the in-flight counter is above this,
     * so with three actions pending a fourth is still allowed.
     */
    private static final int MAX_MOTION_PHOTO_DATA_SIZE = 3;

    public static final String TAG_MOTION_PHOTO = "motion-photo";

    /**
     * Largest width or height getMotionRect keeps before it centre-crops a YUV frame.
     */
    public static final int MOTION_SIZE_LIMIT = 1920;

    /**
     * Results of the storage callback and onMotionPhotoArrived: OK and FAIL end the current
     * action, and WAIT leaves it open for the other half of the pair to arrive.
     */
    private static final int STATUS_MOTION_PHOTO_DATA_FAIL = -1;
    private static final int STATUS_MOTION_PHOTO_DATA_OK = 0;
    private static final int STATUS_MOTION_PHOTO_DATA_WAIT = 1;

    public static final boolean SUPPORT_YUV_SURFACE_PREVIEW = false;

    private static final String PHOTO_MIME_TYPE = "image/jpeg";
    /**
     * Read by the image listener to drop frames. release and an aspect-ratio change set it, and
     * onFirstPreviewArrived clears it.
     */
    private volatile boolean mIsMotionPhotoRelease = false;
    private ImageReaderManager mImageReaderManager;
    private HandlerThread mYuvProcessThread;
    private Handler mYuvProcessHandler;
    /**
     * Crop computed from the first YUV image; later images smaller than it are dropped.
     */
    private Rect mYuvRect = null;
    /**
     * Number of motion actions started by onMotionActionStart and not yet ended by
     * onMotionActionEnd.
     */
    private AtomicInteger mMotionCaptureTaskCounter = new AtomicInteger();
    /**
     * Maps the task's cache key to the record that pairs a saved photo with its motion data; the
     * storage callback and onMotionPhotoArrived access it under mMotionPhotoRecordLock.
     */
    private LongSparseArray<MotionPhotoRecord> mMotionPhotoRecordMap = new LongSparseArray<>();
    private ReentrantLock mMotionPhotoRecordLock = new ReentrantLock();
    private MotionListener mMotionListener;
    private MotionCaptureTask mMotionCaptureTask;
    /**
     * Held while a frame is handed to the task and while the task is stopped, so delivery and stop
     * do not interleave.
     */
    private final Object mCaptureTaskLock = new Object();
    private volatile boolean mMotionPhotoOn;
    private int mOrientation;
    private volatile boolean mIsMirrorOn;
    private boolean mIsFrontCamera;
    /**
     * Passed as the argument of the UI message posted when the live-photo preference changes.
     */
    public static final int SHOW_TOAST = 1;
    public static final int HIDE_TOAST = 0;
    private IModuleReference mModuleReference;
    /**
     * Gates configMotionSurface until onFirstPreviewArrived has run.
     */
    private boolean mFirstPreviewFrameArrived;
    /**
     * Orientation is read from the listener once here; the front-camera flag is read later, in
     * onFirstPreviewArrived.
     */
    public MotionManager(IModuleReference moduleReference, MotionListener motionListener) {
        mModuleReference = moduleReference;
        mImageReaderManager = moduleReference.getImageReaderManager();
        mOrientation = motionListener.getOrientation();
        mMotionListener = motionListener;
    }

    /**
     * Consumes YUV frames: the first frame after the task is gone only sizes and creates a new
     * task, and later frames are converted to NV12 and passed to it.
     */
    private ImageReader.OnImageAvailableListener mMotionImageReaderListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            try {
                // acquireLatestImage discards older queued images, so a slow consumer skips frames
                // instead of falling behind.
                Image image = reader.acquireLatestImage();
                if ( image == null ) {
                    return;
                }
                // Each early return closes the image first so the reader can reuse its buffer.
                if(!mMotionPhotoOn || mIsMotionPhotoRelease) {
                    image.close();
                    return;
                }
                if (mMotionCaptureTask == null) {
                    LogUtil.d(TAG, "image width:" + image.getWidth() + ", height:" + image.getHeight());
                    // we must use the yuv image size to calculate the motion capture size
                    mYuvRect = getMotionRect(image.getWidth(), image.getHeight());
                    image.close();
                    int w = mYuvRect.width();
                    int h = mYuvRect.height();
                    // A mirrored front-camera capture flips 90 and 270 to the opposite side, so 90
                    // becomes 270 and 270 becomes 90; 0 and 180 are kept.
                    int captureOrientation = mModuleReference.getSettingProxy().getCaptureOrientation();
                    if (mIsMirrorOn && mIsFrontCamera) {
                        if (90 == captureOrientation) {
                            captureOrientation += 180;
                        } else if (270 == captureOrientation) {
                            captureOrientation -= 180;
                        }
                    }

                    // all the data arrived from the yuv process thread, so we don't need texture
                    initializeMotionCaptureTask(w, h, captureOrientation, null);
                    return;
                }

                // A frame smaller than the crop computed from the first frame cannot fill the
                // buffer sized for that crop.
                if (mYuvRect != null) {
                    if ((image.getWidth() < mYuvRect.width())
                            || (image.getHeight() < mYuvRect.height())) {
                        LogUtil.w(TAG, "on image available, yuv rect = "
                                + mYuvRect + ", imageW = " + image.getWidth() + ", imageH = " + image.getHeight());
                        // It's not allowed that image size is less than MotionCapture size!
                        image.close();
                        return;
                    }
                }

                // all the data arrived from the yuv process thread
                PreviewFrame preFrame = mMotionCaptureTask.getRecyclePreviewFrame();
                // When the recycled frame is null, getYuvData allocates a new buffer sized for
                // mYuvRect.
                PreviewFrame previewFrame = getYuvData(
                        image, mYuvRect, preFrame, mIsFrontCamera, mIsMirrorOn);
                image.close();

                // The task may have been released on another thread after the null check above, so
                // it is checked again under the lock before use.
                synchronized (mCaptureTaskLock) {
                    if (mMotionCaptureTask != null) {
                        if (mMotionPhotoOn) {
                            mMotionCaptureTask.onPreviewFrameArrived(previewFrame);
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.w(TAG, "mMotionImageReaderListener onImageAvailable warning:" + e.toString());
            }
        }
    };

    private MotionCaptureTask.MotionCapturedListener mMotionCaptureListener = new MotionCaptureTask.MotionCapturedListener() {
        @Override
        public void onMotionPhotoDataReady(long motionCacheKey, MotionPhotoData motionPhotoData) {
            onMotionPhotoDataReadyWrapper(motionCacheKey, motionPhotoData);
        }

        @Override
        public void onMotionPhotoDataCompleted() {
            // Drops every pending record at once, including any still waiting for its photo or
            // motion half.
            mMotionPhotoRecordMap.clear();
            LogUtil.d(TAG, "onMotionPhotoDataCompleted record map.size = " + mMotionPhotoRecordMap.size());
        }
    };

    /**
     * Only OK or FAIL ends the action and tells the listener whether none remain; WAIT leaves the
     * counter unchanged until the other half arrives.
     */
    private void onMotionPhotoDataReadyWrapper(long motionCacheKey, MotionPhotoData motionPhotoData) {
        int status = onMotionPhotoArrived(motionCacheKey, motionPhotoData);
        if (status == STATUS_MOTION_PHOTO_DATA_OK
                || status == STATUS_MOTION_PHOTO_DATA_FAIL) {
            onMotionActionEnd();
            boolean queueClear = isEmpty();
            if (mMotionListener != null) {
                mMotionListener.onMotionPhotoDataReady(queueClear);
            }
        } else {
            LogUtil.w(TAG, "[onMotionPhotoDataReady], not ready, wait post process...motionCacheKey = " + motionCacheKey);
        }
    }

    /**
     * Invoked by storage for the photo packet built in configPhotoStoragePacket; extras[0] is the
     * record attached as the packet's custom attribute, and the copy held in the map is the one
     * updated.
     */
    private StoragePacketCallback mStoragePacketCallback = new StoragePacketCallback() {
        @Override
        public int run(Object... extras) {
            mMotionPhotoRecordLock.lock();
            try {
                MotionPhotoRecord motionPhotoRecord = (MotionPhotoRecord) extras[0];
                long motionCacheKey = motionPhotoRecord.getMotionCacheKey();
                LogUtil.i(TAG, "StoragePacket callback, motion cache key = " + motionCacheKey);
                MotionPhotoRecord record = mMotionPhotoRecordMap.get(motionCacheKey);
                // With no record for the key, for example after onMotionPhotoDataCompleted cleared
                // the map, the action is ended here and reported as a failure.
                if (record == null) {
                    onMotionActionEnd();
                    boolean queueClear = isEmpty();
                    if (mMotionListener != null) {
                        mMotionListener.onMotionPhotoDataReady(queueClear);
                    }
                    LogUtil.i(TAG, "StoragePacket callback, record = null, isQueueClear = " + queueClear);
                    return STATUS_MOTION_PHOTO_DATA_FAIL;
                }
                record.setPhotoArrived(true);
                // If motion data is already waiting, this returns WAIT without copying the URI,
                // and postProcess finishes the pair.
                if (record.getMotionArrived()) {
                    LogUtil.i(TAG, "StoragePacket callback, motion had arrived");
                    return STATUS_MOTION_PHOTO_DATA_WAIT;
                }
                // Copied so that configMotionPhotoStoragePacket can later point the motion packet
                // at the saved photo's URI.
                record.setPhotoUri(motionPhotoRecord.getPhotoUri());
                record.setPhotoFilePath(motionPhotoRecord.getPhotoFilePath());
            } finally {
                mMotionPhotoRecordLock.unlock();
            }
            return STATUS_MOTION_PHOTO_DATA_OK;
        }

        @Override
        public void postProcess(Object... extras) {
            // The motion data read here is what onMotionPhotoArrived stored on the record while
            // the photo had not yet arrived.
            MotionPhotoRecord motionPhotoRecordm = (MotionPhotoRecord) extras[0];
            long motionCacheKey = motionPhotoRecordm.getMotionCacheKey();
            LogUtil.i(TAG, "StoragePacket callback, post-process...motion cache key = " + motionCacheKey);
            onMotionPhotoDataReadyWrapper(motionCacheKey, motionPhotoRecordm.getMotionPhotoData());
        }
    };

    /**
     * The draw listener is removed first; otherwise a draw callback that finds a null task after
     * releaseMotionCaptureTask would build a new one.
     */
    public void release() {
        mModuleReference.getModuleOutput().setDrawFrameListener(null);
        mIsMotionPhotoRelease = true;
        releaseMotionCaptureTask();
        if ( mYuvProcessHandler != null ) {
            // quitSafely lets messages already due run before the looper stops.
            mYuvProcessThread.quitSafely();
            mYuvProcessThread = null;
            mYuvProcessHandler = null;
            LogUtil.d(TAG, "[release], release yuv process thread...");
        }
    }

    /**
     * True when every started motion action has ended; the result is passed to the listener as
     * queueClear.
     */
    public boolean isEmpty() {
        int size = mMotionCaptureTaskCounter.get();
        if ( size != 0 ) {
            LogUtil.e(TAG, "[isEmpty], not empty, size = " + size);
        }
        return size == 0;
    }
    /**
     * The task is dropped because its encoder size and orientation no longer match; the next draw
     * or image callback creates a new one.
     */
    public void onOrientationChanged(int orientation) {
        if (mOrientation == orientation) {
            return;
        }
        LogUtil.d(TAG, "onOrientationChanged: " + mOrientation + " -> " + orientation);
        // orientation changed the jpeg picture size may have a bit change
        mOrientation = orientation;

        releaseMotionCaptureTask();
    }

    /**
     * Does nothing until the first preview frame. Each call installs a fresh draw listener, and
     * that listener creates a task when none exists even if motion photo is off; it forwards
     * frames only while the switch is on.
     */
    public void configMotionSurface() {
        if ( !mFirstPreviewFrameArrived ) {
            LogUtil.w(TAG, "config motion surface, session isn't configured");
            return;
        }

        // GL context thread
        mModuleReference.getModuleOutput().setDrawFrameListener(new DrawFrameListener() {
            @Override
            public void afterDrawFrame(GLCanvas canvas, SurfaceTexture surfaceTexture, ExtTexture targetTexture, BasicTexture teeTexture,
                                       int x, int y, int width, int height) {
                if ( mMotionCaptureTask == null ) {
                    int captureOrientation = mModuleReference.getSettingProxy().getCaptureOrientation();
                    if (mIsMirrorOn && mIsFrontCamera) {
                        if (90 == captureOrientation) {
                            captureOrientation += 180;
                        } else if (270 == captureOrientation) {
                            captureOrientation -= 180;
                        }
                    }
                    // Runs on the GL thread, so passing the target texture makes
                    // initializeMotionCaptureTask take the current EGL context for encoding from
                    // that texture.
                    initializeMotionCaptureTask(targetTexture.getWidth(), targetTexture.getHeight(),
                            captureOrientation, targetTexture);
                    return;
                }

                synchronized (mCaptureTaskLock) {
                    if (mMotionCaptureTask != null) {
                        if (mMotionPhotoOn) {
                            // Re-checked under the lock for the same reason as in the image
                            // listener.
                            mMotionCaptureTask.doFrameAvailable();
                        }
                    }
                }
            }
        });
    }

    public void checkMotionPhotoSwitch() {
        String value = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_live_photo_key");
        updateIsMotionPhotoOn(value);
    }

    public void updateIsMotionPhotoOn(String value) {
        // Only the exact string "on" enables the feature; null or any other value disables it.
        mMotionPhotoOn = "on".equals(value);
        configMotionSurface();
    }

    public void checkMirrorSwitchOn() {
        String value = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_capture_mirror_key");
        updateMirrorSwitchOn(value);
    }

    /**
     * When the mirror setting changes and a task exists, the task is reset with the orientation
     * recomputed from the new value. For example, a front camera at 270 with mirroring turned on
     * resets to 90 with mirror true.
     */
    public void updateMirrorSwitchOn(String value) {
        boolean isMirrorOn = "on".equals(value);
        if (isMirrorOn != mIsMirrorOn) {
            if (mMotionCaptureTask != null) {
                int captureOrientation = mModuleReference.getSettingProxy().getCaptureOrientation();
                if (isMirrorOn && mIsFrontCamera) {
                    if (90 == captureOrientation) {
                        captureOrientation += 180;
                    } else if (270 == captureOrientation) {
                        captureOrientation -= 180;
                    }
                }
                mMotionCaptureTask.reset(captureOrientation, isMirrorOn);
            }
        }
        // Stored after the reset so the comparison above still sees the old value.
        mIsMirrorOn = "on".equals(value);
    }

    public boolean isMotionPhotoOn() {
        return mMotionPhotoOn;
    }

    /**
     * The counter is checked before the task, so a full queue refuses a capture even if the task
     * could accept one.
     */
    public boolean isCurrentCanTakeMotionPhoto() {
        int size = mMotionCaptureTaskCounter.get();
        if ( size > MAX_MOTION_PHOTO_DATA_SIZE ) {
            LogUtil.e(TAG, "can't capture, limit size...");
            return false;
        }
        return (mMotionCaptureTask != null && mMotionCaptureTask.canCapture());
    }

    /**
     * False when no task exists; otherwise the task decides whether the submit is accepted.
     */
    public boolean onPendingTakeMotionPhoto() {
        return mMotionCaptureTask != null && mMotionCaptureTask.onCapturePhotoSubmit();
    }

    /**
     * Must be balanced by onMotionActionEnd, which the data-ready wrapper calls on OK or FAIL and
     * the storage callback calls when no record exists.
     */
    public void onMotionActionStart() {
        mMotionCaptureTaskCounter.incrementAndGet();
    }

    public void onCaptureStart() {
        if ( mMotionCaptureTask != null ) {
            mMotionCaptureTask.onCaptureStart();
        }
    }

    /**
     * Feeds an empty JPEG with zero width and height through the normal path. If the task still
     * returns a key, the record is marked unreachable and no photo is stored, so the later motion
     * data yields FAIL and ends the action.
     */
    public void onMotionActionFail() {
        onCaptureDataArrived(new JpegData(new byte[0], Long.MAX_VALUE, 0, 0));
    }

    public void onMotionActionEnd() {
        mMotionCaptureTaskCounter.decrementAndGet();
    }

    /**
     * Fills the photo packet and registers the record. The record is appended even for an invalid
     * JPEG so that onMotionPhotoArrived can find it and report FAIL rather than wait.
     */
    private StoragePacket configPhotoStoragePacket(StoragePacket sp, long motionCacheKey, JpegData jpegData) {
        sp.mUri = null;
        sp.mPath = null;
        sp.mData = jpegData.getBytes();
        sp.mDate = System.currentTimeMillis();
        sp.mWidth = jpegData.getWidth();
        sp.mHeight = jpegData.getHeight();
        // Orientation comes from the JPEG's EXIF and is kept on the record so the motion packet
        // uses the same value.
        sp.mOrientation = Util.getJpegExifOrientation(jpegData.getBytes());
        SettingContextOutInterface settingProxy = mModuleReference.getSettingProxy();
        sp.mLocation = settingProxy.getCurLocation();
        sp.isSecure = settingProxy.isSecureCamera();
        sp.mDescription = TAG_MOTION_PHOTO;
        sp.mMimeType = PHOTO_MIME_TYPE;
        sp.mIsSavePreviewData = true;

        MotionPhotoRecord record = new MotionPhotoRecord();
        record.setMotionCacheKey(motionCacheKey);
        record.setStoragePacketCallback(mStoragePacketCallback);
        sp.mCustomAttribute = record;
        record.setOrientation(sp.mOrientation);
        LogUtil.i(TAG, "configPhotoStoragePacket, motion cache key = " + motionCacheKey);
        // LongSparseArray.append is optimized for keys larger than those already present and
        // otherwise behaves like put.
        mMotionPhotoRecordMap.append(motionCacheKey, record);

        if ( jpegData.getWidth() == 0 || jpegData.getHeight() == 0 ) {
            record.setPhotoArriveReachable(false);
            LogUtil.e(TAG, "configPhotoStoragePacket, JpegData is invalid...");
            sp = null;
        }
        return sp;
    }

    /**
     * Returns the packet that was queued for storage. It returns null when there is no task (key
     * -1), when the task returns a key of zero or less, or when the JPEG has no size.
     */
    public StoragePacket onCaptureDataArrived(JpegData jpegData) {
        long motionCacheKey;
        if (mMotionCaptureTask != null) {
            motionCacheKey = mMotionCaptureTask.onCaptureDataArrived(jpegData);
        } else {
            motionCacheKey = -1;
        }
        LogUtil.d(TAG, "onCaptureDataArrived, motion cache key = " + motionCacheKey + ", jpeg = " + jpegData);
        if ( motionCacheKey <= 0 ) {
            return null;
        }

        StorageManagerInterface storageServiceProxy = mModuleReference.getStorageProxy();
        StoragePacket sp = storageServiceProxy.getPhotoStoragePacket();
        StoragePacket spP = configPhotoStoragePacket(sp, motionCacheKey, jpegData);
        if ( spP == null ) {
            return null;
        }
        storageServiceProxy.addImage(spP);
        return spP;
    }

    /**
     * Builds the second packet for the pair: it reuses the saved photo's URI and orientation and
     * carries the record, now holding the motion data, as its custom attribute.
     */
    private void configMotionPhotoStoragePacket(StoragePacket sp, MotionPhotoRecord record, MotionPhotoData motionPhotoData) {
        record.setMotionPhotoData(motionPhotoData);
        sp.mUri = record.getPhotoUri();
        sp.mDate = System.currentTimeMillis();
        sp.mWidth = record.getPhotoWidth();
        sp.mHeight = record.getPhotoHeight();
        sp.mOrientation = record.getOrientation();
        sp.mMimeType = PHOTO_MIME_TYPE;
        SettingContextOutInterface settingProxy = mModuleReference.getSettingProxy();
        sp.mLocation = settingProxy.getCurLocation();
        sp.isSecure = settingProxy.isSecureCamera();
        sp.mDescription = TAG_MOTION_PHOTO;
        sp.mCustomAttribute = record;
    }

    /**
     * Decides under the lock whether both halves are present. A missing record means WAIT, an
     * unreachable photo means FAIL, and a photo not yet stored means WAIT with the data parked on
     * the record. Only when the photo has already arrived is the motion packet stored and the
     * record removed.
     */
    private int onMotionPhotoArrived(long motionCacheKey, MotionPhotoData motionPhotoData) {
        StorageManagerInterface storageServiceProxy = mModuleReference.getStorageProxy();
        // The packet is fetched before taking the lock so the lock guards only record state.
        StoragePacket sp = storageServiceProxy.getPhotoStoragePacket();
        mMotionPhotoRecordLock.lock();
        try {
            LogUtil.i(TAG, "onMotionPhotoArrived, motion cache key = " + motionCacheKey);
            MotionPhotoRecord record = mMotionPhotoRecordMap.get(motionCacheKey);
            if (record == null) {
                LogUtil.w(TAG, "onMotionPhotoArrived, motion photo record is null");
                return STATUS_MOTION_PHOTO_DATA_WAIT;
            }

            record.setMotionArrived(true);
            if( !record.isPhotoArriveReachable() ) {
                LogUtil.w(TAG, "onMotionPhotoArrived, photo not reachable arrive, maybe capture fail...");
                return STATUS_MOTION_PHOTO_DATA_FAIL;
            }
            if (!record.getPhotoArrived()) {
                record.setMotionPhotoData(motionPhotoData);
                LogUtil.w(TAG, "onMotionPhotoArrived, photo not arrived");
                return STATUS_MOTION_PHOTO_DATA_WAIT;
            }

            configMotionPhotoStoragePacket(sp, record, motionPhotoData);
        } finally {
            mMotionPhotoRecordLock.unlock();
        }

        // Storing happens outside the lock, and the lock is taken again only to remove the
        // finished record.
        storageServiceProxy.addImage(sp);
        // remove it, when the photo data isn't needed
        mMotionPhotoRecordLock.lock();
        try {
            mMotionPhotoRecordMap.remove(motionCacheKey);
        } finally {
            mMotionPhotoRecordLock.unlock();
        }
        return STATUS_MOTION_PHOTO_DATA_OK;
    }

    /**
     * The front-camera flag is read before the switches because configMotionSurface and
     * updateMirrorSwitchOn use it. The first-frame flag is set first so configMotionSurface does
     * not return early.
     */
    public void onFirstPreviewArrived() {
        mFirstPreviewFrameArrived = true;
        mIsMotionPhotoRelease = false;
        mIsFrontCamera = mMotionListener.isFrontCamera();
        LogUtil.d(TAG, "on first preview arrived. mIsFrontCamera = " + mIsFrontCamera);
        checkMotionPhotoSwitch();
        checkMirrorSwitchOn();
    }

    public void onSharedPreferenceChanged(String key, String value) {
        LogUtil.d(TAG, "onSharedPreferenceChanged: key = " + key + " value = " + value);
        if ("pref_live_photo_key".equals(key)) {
            updateIsMotionPhotoOn(value);
            // Tells the UI, with the toast argument, whether motion photo is now on.
            mModuleReference.getModuleOutput().postMessageToUi(202, (Object)null,
                    mMotionPhotoOn ? SHOW_TOAST : HIDE_TOAST, 0);
        } else if ("pref_capture_mirror_key".equals(key)) {
            updateMirrorSwitchOn(value);
        } else if ("pref_camera_module_key".equals(key)) {

        } else if ("pref_camera_picture_aspect_ratio_key".equals(key)) {
            // An aspect-ratio change stops the image listener from using frames and discards
            // pending work on the YUV handler.
            mIsMotionPhotoRelease = true;
            if (mYuvProcessHandler != null) {
                mYuvProcessHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * Bitrate depends on the frame size and camera id. A null parentTexture means frames arrive as
     * YUV buffers, so no EGL context is passed.
     */
    private void initializeMotionCaptureTask(int width, int height,
                                             int captureOrientation, BasicTexture parentTexture) {
        int settingBitrate = SubModeUtil.getVideoBitrate(width, height, mModuleReference.getSettingProxy().getCameraId());
        LogUtil.d(TAG, "initialize MotionCaptureTask, capture orientation:"
                + captureOrientation + ", width = " + width + ", height = "
                + height + ", bitrate = " + settingBitrate);
        EncoderConfig config = new EncoderConfig(
                width
                , height
                , captureOrientation
                , settingBitrate
                , mIsFrontCamera
                , mIsMirrorOn
                , parentTexture
                , parentTexture == null ? null : EGL14.eglGetCurrentContext()
                , mModuleReference.getAppContext()
        );
        MotionCaptureTask task = new MotionCaptureTask(config);
        task.setMotionCaptureListener(mMotionCaptureListener);
        // The task is started before it is published to mMotionCaptureTask, so callbacks only ever
        // see a running task.
        task.start();

        mMotionCaptureTask = task;
        LogUtil.d(TAG, "initialize MotionCaptureTask task = " + mMotionCaptureTask);
    }

    /**
     * Stops and clears the task under the frame lock; the next frame callback creates a
     * replacement.
     */
    public void releaseMotionCaptureTask() {
        LogUtil.d(TAG, "release MotionCaptureTask, task = " + mMotionCaptureTask);
        synchronized (mCaptureTaskLock) {
            if (mMotionCaptureTask != null) {
                mMotionCaptureTask.stop();
                mMotionCaptureTask = null;
            }
        }
    }

    /**
     * Frames within 1920 on both sides keep their full size at origin 0,0. Otherwise the longer
     * side is limited to 1920 at the same aspect ratio and centre-cropped. For 4000x3000 this
     * gives 1920x1440 starting at 1040,780, which is Rect(1040,780,2960,2220). Both sides are then
     * rounded down to a multiple of 16, so 1000x750 becomes Rect(0,0,992,736).
     */
    private Rect getMotionRect(int width, int height) {
        int outWidth;
        int outHeight;
        int startX, startY;

        if ((width <= MOTION_SIZE_LIMIT) && (height <= MOTION_SIZE_LIMIT)) {
            outWidth = width;
            outHeight = height;
            startX = startY = 0;
        } else {
            if (width > MOTION_SIZE_LIMIT) {
                outWidth = MOTION_SIZE_LIMIT;
                outHeight = height * MOTION_SIZE_LIMIT / width;
            } else if (height > MOTION_SIZE_LIMIT) {
                outHeight = MOTION_SIZE_LIMIT;
                outWidth = width * MOTION_SIZE_LIMIT / height;
            } else {
                outWidth = width;
                outHeight = height;
            }
            // center crop
            startX = (width - outWidth) / 2;
            startY = (height - outHeight) / 2;
        }
        // round width and height down to a multiple of 16
        outWidth = outWidth % 16 == 0 ? outWidth : outWidth / 16 * 16;
        outHeight = outHeight % 16 == 0 ? outHeight : outHeight / 16 * 16;
        return new Rect(startX, startY, startX + outWidth, startY + outHeight);
    }

    /**
     * Allocates a frame when none is recycled, sized for NV12 as width*height*3/2 (4147200 bytes
     * for 1920x1440). It copies the whole image when the crop covers it and the cropped region
     * otherwise.
     */
    public static PreviewFrame getYuvData(Image image,
                                          Rect yuvRect,
                                          PreviewFrame previewFrame,
                                          boolean isFrontCamera,
                                          boolean isMirrorOn) {
        if (previewFrame == null) {
            previewFrame = new PreviewFrame(
                    yuvRect.width() * yuvRect.height() * 3 / 2);
        }
        if (yuvRect.width() == image.getWidth() && yuvRect.height() == image.getHeight()) {
            MotionManager.imageToNV12(image, previewFrame.getBuffer());
        } else {
            MotionManager.imageToNV12(image, yuvRect, previewFrame.getBuffer());
        }
        // Image timestamps are in nanoseconds, so dividing by 1000 stores microseconds.
        previewFrame.setTimestamp(image.getTimestamp() / 1000);
        previewFrame.setWidth(yuvRect.width());
        previewFrame.setHeight(yuvRect.height());
        previewFrame.setOrientation(0);
        previewFrame.setFront(isFrontCamera);
        previewFrame.setMirror(isMirrorOn);
        return previewFrame;
    }

    //convert 3 planar format image to NV12 format
    public static boolean imageToNV12(final Image image, byte[] dstBuffer) {
        if ( image == null ) {
            LogUtil.e("NULL Image", "image is null");
            return false;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        final Image.Plane[] planes = image.getPlanes();

        int position = 0;

        // yuv
        for (int i = 0; i < planes.length - 1; i++) {
            final Image.Plane plane = planes[i];
            final ByteBuffer buffer = plane.getBuffer();
            if (buffer == null) {
                return false;
            }
            int rowStride = plane.getRowStride();
            // Process the uPlane and vPlane simultaneously.
            int row = height / plane.getPixelStride();
            if (rowStride == width) { // maybe all data's size are the same
                buffer.get(dstBuffer, position, buffer.remaining());
                position += rowStride * row;
            } else {
                // Rows are copied one at a time, skipping the stride padding. The buffer position
                // is set to the start of each next row because rowStride is wider than width.
                for ( int j = 0; j < row - 1; j++) {
                    buffer.get(dstBuffer, position, width);
                    buffer.position((j + 1) * rowStride);
                    position += width;
                }
                // last row data may not be full, because it may be crop center from the original yuv
                int remind = Math.min(width, buffer.remaining());
                buffer.get(dstBuffer, position, remind);
                position += width;
            }
            // Rewinding leaves the plane buffer at position 0 for any later reader.
            buffer.rewind();
        }
        return true;
    }

    //convert 3 planar format image crop rect to NV12 format
    public static boolean imageToNV12(final Image image,
                                      Rect yuvRect,
                                      byte[] dstBuffer) {
        if (image == null) {
            LogUtil.e("NULL Image", "image is null");
            return false;
        }

        int startX = yuvRect.left;
        int startY = yuvRect.top;
        int cropWidth = yuvRect.width();
        int cropHeight = yuvRect.height();

        int width = image.getWidth();
        final Image.Plane[] planes = image.getPlanes();

        int position = 0;
        // yuv
        for (int i = 0; i < planes.length - 1; i++) {
            final Image.Plane plane = planes[i];
            final ByteBuffer buffer = plane.getBuffer();
            if (buffer == null) {
                return false;
            }
            int rowStride = plane.getRowStride();
            int pixelStride = plane.getPixelStride();
            if (1 == pixelStride) {
                // For the luma plane the crop origin is used as is, while chroma planes are half
                // resolution, so their origin and row count are halved.
                int startXTmp = (i == 0) ? startX : startX / 2;
                int startYTmp = (i == 0) ? startY : startY / 2;
                int cropHeightTmp = (i == 0) ? cropHeight : cropHeight / 2;

                // data format: YYYYYYYYUVUV
                int j = startYTmp;
                // All rows but the last are copied in full; the last is bounded by remaining()
                // because the plane buffer can end before a full row stride.
                for (; j < cropHeightTmp + startYTmp - 1; j++) {
                    buffer.position(j * rowStride + startXTmp);
                    buffer.get(dstBuffer, position, cropWidth);
                    position += cropWidth;
                }

                // last row data may not be full, because it may be crop center from the original yuv
                buffer.position(j * rowStride + startXTmp);
                int remind = Math.min(cropWidth, buffer.remaining());
                buffer.get(dstBuffer, position, remind);
                position += cropWidth;
            } else if (2 == pixelStride) {
                // data format: yyyyyyyyyyUV
                int startYTmp = startY / 2;
                int j = startYTmp;
                for (; j < cropHeight / 2 + startYTmp - 1; j++) {
                    buffer.position(j * rowStride + startX / 2 * 2);
                    buffer.get(dstBuffer, position, cropWidth);
                    position += cropWidth;
                }

                // last row data may not be full, because it may be crop center from the original yuv
                buffer.position(j * rowStride + startX / 2 * 2);
                int remind = Math.min(cropWidth, buffer.remaining());
                buffer.get(dstBuffer, position, remind);
                position += cropWidth;
            }
            buffer.rewind();
        }
        return true;
    }

    /**
     * Callbacks to the owning module: queueClear reports isEmpty after an action ends, orientation
     * is read once in the constructor, and the front-camera flag is read in onFirstPreviewArrived.
     */
    public interface MotionListener {
        void onMotionPhotoDataReady(boolean queueClear);
        void onMotionSwitchChanged(boolean supported);
        int getOrientation();
        boolean isFrontCamera();
    }
}

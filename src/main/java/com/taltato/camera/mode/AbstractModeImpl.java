/*
 * Base class for camera capture modes that sends captured photos, raw frames and videos to the
 * storage layer and fills capture requests from preview results. A photo can be saved in two
 * stages. First a preview packet is registered and, for session-based saves, kept in mStorageMap
 * under its session id. The packet's callback then blocks on its mProcessedJpegQueue until the
 * update, delete or failure methods here put a processed JPEG or an empty placeholder, or until
 * 100 seconds pass. The class also drives LED session messages from the flash and self-timer
 * preferences, estimates night-capture duration for the UI, and holds a CPU perf lock from onOpen
 * until onClose.
 */
package com.taltato.camera.mode;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Range;
import android.util.Size;
import android.util.SparseLongArray;

import com.taltato.camera.activity.CameraActivity;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.captureUtil.PostProcessTask;
import com.taltato.camera.pipeline.AlgoPolicy;
import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.boost.CpuScheduler;
import com.taltato.camera.pipeline.thumbnail.ThumbnailStrategy;
import com.taltato.camera.provider.ProcessingMediaManager;
import com.taltato.camera.ui.uicontext.CameraUiContextCommand;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.submode.AbstractMode;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.cameracore.context.storage.StorageManagerInterface;
import com.taltato.common.ImageBuffer;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.preference.ListPreference;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.setting.CameraModeTag;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.setting.Utils;
import com.taltato.common.storage.StoragePacket;
import com.taltato.common.storage.StoragePacketCallback;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.RawData;
import com.taltato.common.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public abstract class AbstractModeImpl extends AbstractMode {
    private static final String TAG = "AbstractModeImpl";

    /**
     * Static, so every mode instance shares it. It starts from ProductConfig and is overwritten
     * from the "pref_camera_flash_lux_FRONT" preference on the first preview frame and on every
     * change of that key; Integer.parseInt throws NumberFormatException if the stored value is not
     * a decimal integer.
     */
    public static int sFlashLuxFrontThreshold = ProductConfig.sFlashLuxFrontThreshold;


    /**
     * Session ids whose failure arrived when no packet with a uri was in mStorageMap; the packet
     * callback built in createPhotoStoragePacket removes a matching id and deletes that packet. As
     * a ConcurrentLinkedQueue it can be iterated and removed from in the callback while
     * handleProcessFail adds to it, without ConcurrentModificationException.
     */
    protected Queue<String> failSessionIds;

    private final int SHUTTER_DELAYED = 300;

    /**
     * Pending preview packets keyed by session id. An entry is added when a preview is saved and
     * removed when the final JPEG, a delete, a failure or onClose reaches that session; the
     * synchronized methods access it under this object's monitor.
     */
    protected Map<String, StoragePacket> mStorageMap;

    /**
     * Both containers are created here, so every storage method can assume they are non-null.
     */
    public AbstractModeImpl(int moduleId, IModuleReference manager, IModuleRequester requester) {
        super(moduleId, manager, requester);
        mStorageMap = new HashMap<>();
        failSessionIds = new ConcurrentLinkedQueue<>();
    }

    @Override
    public void onFirstPreviewFrameArrived() {
        super.onFirstPreviewFrameArrived();
        String flashModeValue = getPreferenceValueForKey("pref_camera_flashmode_key");
        String selfTimerValue = getPreferenceValueForKey("pref_camera_self_timer_key");
        LogUtil.i(TAG, "onFirstPreviewFrameArrived: flash=" +flashModeValue+", timer="+selfTimerValue);
        // Mode 9, panorama modes and the front camera close the LED session outright. Any other
        // mode sets up the LED from the flash value "led" and from a self-timer value other than
        // "0".
        if (mModeId == 9 || CameraModeTag.isPanoramaMode(mModeId) || isFrontCam()) {
            mModuleReference.getFeatureManager().getLedController().sendCloseSessionMessage(3);
        } else {
            initLedController("led".equals(flashModeValue), !"0".equals(selfTimerValue));
        }
        String modeValuesSize =  getPreferenceValueForKey(
                "pref_camera_flash_lux_FRONT");
        // Re-read on every first preview frame so the static threshold follows the current
        // preference; a non-numeric value throws here.
        sFlashLuxFrontThreshold = Integer.parseInt(modeValuesSize);
        mDebugMode = "on".equals(getPreferenceValueForKey("pref_debug_setting_key"));
        AlgoPolicy.setModuleId(mModeId);
    }

    /**
     * These convenience overloads fill in isMirror=false and/or physicCamId=null, then delegate to
     * the full nine-argument version.
     */
    protected synchronized void addPhotoToStorage(String sessionId, JpegData[] datas, CaptureResult captureResult,
                                                    String describe, int orientation, boolean isMirror, int filterId, Bitmap qthumb) {
        addPhotoToStorage(sessionId, datas, captureResult, describe, orientation, isMirror, filterId, qthumb, null);
    }

    protected synchronized void addPhotoToStorage(String sessionId, JpegData[] datas, CaptureResult captureResult,
                                                    String describe, int orientation, int filterId, Bitmap qthumb) {
        addPhotoToStorage(sessionId, datas, captureResult, describe, orientation, false, filterId, qthumb, null);
    }

    protected synchronized void addPhotoToStorage(String sessionId, JpegData[] datas, CaptureResult captureResult,
                                                    String describe, int orientation, int filterId, Bitmap qthumb, String physicCamId) {
        addPhotoToStorage(sessionId, datas, captureResult, describe, orientation, false, filterId, qthumb, physicCamId);
    }


    /**
     * datas[0] is the final picture and datas[1], when present, is a preview; datas must have at
     * least one element, because datas[0] is read unconditionally. With two elements, a
     * preview-only call registers a waiting packet, and a later call for the same session with a
     * picture fills that packet. With one element the picture is saved only if both it and the
     * capture result are non-null.
     */
    protected synchronized void addPhotoToStorage(String sessionId, JpegData[] datas, CaptureResult mCaptureResult,
                                                    String mDescription, int orientation, boolean isMirror, int mFilterId, Bitmap qthumb, String physicCamId) {
        LogUtil.i(TAG, "addPhotoToStorage:"+sessionId + "    filterId = " + mFilterId);
        JpegData pictureJpegData = datas[0];
        if (datas.length > 1) {
            JpegData previewJpegData = datas[1];
            LogUtil.d(TAG, "addToStorage: pictureData=" + pictureJpegData + ",previewData=" + previewJpegData + ",captureResult="
                    + mCaptureResult + ",filterId=" + mFilterId + ", qthumb=" + qthumb);
            // This packet may come from an earlier preview-only call of this method or from
            // addPreviewToStorage(CaptureHolder); null means nothing is pending for this session.
            StoragePacket packet = mStorageMap.get(sessionId);

            StorageManagerInterface storageManager = mModuleReference.getStorageProxy();
            SettingContextOutInterface settingContext = mModuleReference.getSettingProxy();
            long dateTaken = System.currentTimeMillis();
            Location location = settingContext.getCurLocation();
            boolean isSecureCam = settingContext.isSecureCamera();
            // A preview-only call registers a packet only when none is pending. For example, a
            // second preview-only call for the same session, or a call where both entries are
            // null, falls through to the "data not ready" warning and stores nothing.
            if (pictureJpegData == null && previewJpegData != null && packet == null) { // save preview
                // data first
                StoragePacket previewPacket = createPhotoStoragePacket();
                previewPacket.mUri = null;
                previewPacket.mPath = null;
                previewPacket.mCaptureResult = mCaptureResult;
                previewPacket.mPreviewDataForGallery = previewJpegData;
                // The storage manager may hand out a packet that already has a positive date; the
                // current time is used only when it does not.
                if (previewPacket.mDate <= 0) {
                    previewPacket.mDate = dateTaken;
                }
                previewPacket.mFilterId = mFilterId;
                previewPacket.mLocation = location;
                previewPacket.isSecure = isSecureCam;
                previewPacket.mIsSavePreviewData = true;
                previewPacket.mDescription = mDescription;
                // The gallery gets the preview at once (mShot2See) and the supplied quick
                // thumbnail, so no thumbnail is generated from the still-missing full image.
                previewPacket.mShot2See = true;
                previewPacket.mNeedCreateThumbnail = false;
                previewPacket.mQuickThumb = qthumb;
                storageManager.addImage(previewPacket);
                mStorageMap.put(sessionId, previewPacket);
                LogUtil.i(TAG, "addPhotoToStorage: mStorageMap.put="+ mStorageMap);
            } else if (pictureJpegData != null) {
                // Without a capture result the EXIF fields (location, override ISO, description,
                // date, physical camera id) are written straight into new JPEG bytes. With a
                // result, addExifMessage also records orientation and mirroring taken from that
                // result.
                if (mCaptureResult == null) {
                    LogUtil.i(TAG, "addPhotoToStorage: captureResult == null, read and write exif");
                    byte[] jpegData = pictureJpegData.getBytes();
                    byte[] modifiedJpegData = Util.writeSomeInfoToExif(jpegData, location,
                            pictureJpegData.getOverrideIso(), mDescription, dateTaken, physicCamId);
                    pictureJpegData.setBytes(modifiedJpegData);
                } else {
                    LogUtil.i(TAG, "addPhotoToStorage: ori=" + orientation + ", mirror="+isMirror);
                    pictureJpegData.addExifMessage(dateTaken, orientation, isMirror, location, mCaptureResult,
                            pictureJpegData.getOverrideIso(), physicCamId);
                }
                if (packet != null) {
                    // A filter id of 0 or less, or an empty description, keeps the value the
                    // preview packet already holds instead of clearing it.
                    if (mFilterId > 0) {
                        packet.mFilterId = mFilterId;
                    }
                    if (!TextUtils.isEmpty(mDescription)) {
                        packet.mDescription = mDescription;
                    }
                    // Putting the JPEG on the packet's queue wakes its waiting callback. The map
                    // entry is then removed so that a later delete or failure for this session
                    // cannot reach the finished packet.
                    updatePhotoToStorage(packet, pictureJpegData);
                    mStorageMap.remove(sessionId);
                    LogUtil.i(TAG, "addPhotoToStorage: mStorageMap.removed="+ mStorageMap);
                } else {
                    // No preview packet is pending, so the picture is saved as a standalone photo
                    // with an empty description and a thumbnail update.
                    addPhotoToStorage(pictureJpegData);
                }
            } else {
                LogUtil.w(TAG, "addPhotoToStorage: skipped cause data not ready");
            }
        } else {
            LogUtil.d(TAG, "addToStorage: pictureData=" + pictureJpegData + ",captureResult=" + mCaptureResult + ",filterId="
                    + mFilterId);
            // Single-element path: EXIF is added with orientation 0 and no mirroring, and the
            // photo is saved only when the capture result is non-null.
            addPhotoAndExifToStorage(pictureJpegData, mCaptureResult, mFilterId, physicCamId);
        }
    }

    /**
     * Removes the pending packet and queues an empty JpegData, so its callback stops waiting
     * without new data; an unknown session id does nothing.
     */
    public synchronized void deletePhotoFromStorage(String sessionId) {
        LogUtil.i(TAG, "deletePhotoFromStorage:"+sessionId);
        StoragePacket storagePacket = mStorageMap.remove(sessionId);
        if (storagePacket != null) {
            updatePhotoToStorage(storagePacket, null);
        }
    }

    /**
     * The steady-toast flag is cleared after the two UI messages are posted, so repeated calls for
     * the same holder post them only once.
     */
    public void checkIfHideCaptureTips(CaptureHolder captureHolder) {
        if (captureHolder.isShowSteadyToast()) {
            mOutputInterface.postMessageToUi(10335, null, 0, 0);
            mOutputInterface.postMessageToUi(10304, false, 0, 0);
            captureHolder.setShowSteadyToast(false);
        }
    }

    /**
     * Null or failed tasks are skipped. The first capture result is used when the list is
     * non-empty, otherwise null. The returned packet is stored on the task, because this path does
     * not put it in mStorageMap; updatePhotoToStorage(PostProcessTask) and
     * deletePhotoFromStorage(PostProcessTask) look there first.
     */
    public void addPreviewToStorage(PostProcessTask postProcessTask) {
        LogUtil.d(TAG, "addPreviewToStorage: "+postProcessTask);
        if (postProcessTask != null && !postProcessTask.isCaptureFailed()) {
            StoragePacket storagePacket = addPreviewToStorage(postProcessTask.getThumb(), postProcessTask.getThumbJpeg(), postProcessTask.getCaptureResults().size() > 0? postProcessTask.getCaptureResults().get(0) : null, postProcessTask.getDesc().toString(), postProcessTask.getFilterId());
            postProcessTask.setPacket(storagePacket);
        } else {
            LogUtil.w(TAG, "addPreviewToStorage: skip capture failed postProcessTask:" + postProcessTask);
        }
    }

    /**
     * Builds the same preview packet as the preview-only branch of the session overload, but never
     * registers it in mStorageMap. The caller keeps the returned reference to feed its queue
     * later.
     */
    protected StoragePacket addPreviewToStorage(Bitmap qthumb, JpegData mPreviewDataForGallery, CaptureResult mCaptureResult, final String mDescription, final int mFilterId) {
        LogUtil.d(TAG, "addPreviewToStorage: ");
        StorageManagerInterface manager = mModuleReference.getStorageProxy();
        SettingContextOutInterface settingContext = mModuleReference.getSettingProxy();
        long mDateTaken = System.currentTimeMillis();
        Location location = settingContext.getCurLocation();
        boolean isSecureCam = settingContext.isSecureCamera();
        StoragePacket previewPacket = createPhotoStoragePacket();
        previewPacket.mUri = null;
        previewPacket.mPath = null;
        previewPacket.mCaptureResult = mCaptureResult;
        previewPacket.mPreviewDataForGallery = mPreviewDataForGallery;
        if (previewPacket.mDate <= 0) {
            previewPacket.mDate = mDateTaken;
        }
        previewPacket.mFilterId = mFilterId;
        previewPacket.mLocation = location;
        previewPacket.isSecure = isSecureCam;
        previewPacket.mIsSavePreviewData = true;
        previewPacket.mDescription = mDescription;
        previewPacket.mShot2See = true;
        previewPacket.mNeedCreateThumbnail = false;
        previewPacket.mQuickThumb = qthumb;
        manager.addImage(previewPacket);
        return previewPacket;
    }

    /**
     * Registers a waiting preview packet for the holder's session. The blurred thumb JPEG becomes
     * the gallery preview and the plain thumb JPEG becomes mPreviewData. The date is always the
     * holder's timestamp rather than the current time, and the filter id is always 0. A second
     * call for the same session replaces the map entry, so later updates reach only the newer
     * packet.
     */
    public synchronized void addPreviewToStorage(CaptureHolder captureHolder) {
        StorageManagerInterface manager = mModuleReference.getStorageProxy();
        SettingContextOutInterface settingContext = mModuleReference.getSettingProxy();
        Location location = settingContext.getCurLocation();
        boolean isSecureCam = settingContext.isSecureCamera();
        StoragePacket previewPacket = createPhotoStoragePacket();
        previewPacket.mUri = null;
        previewPacket.mPath = null;
        if (captureHolder.getBlurredThumbJpegData() != null) {
            previewPacket.mPreviewDataForGallery = captureHolder.getBlurredThumbJpegData();
        }
        if (captureHolder.getThumbJpegData() != null) {
            previewPacket.mPreviewData = captureHolder.getThumbJpegData();
        }
        previewPacket.mDate = captureHolder.getTimeStamp();
        previewPacket.mFilterId = 0;
        previewPacket.mLocation = location;
        previewPacket.isSecure = isSecureCam;
        previewPacket.mIsSavePreviewData = true;
        previewPacket.mDescription = captureHolder.getDescBuilder().toString();
        previewPacket.mShot2See = true;
        previewPacket.mNeedCreateThumbnail = false;

        // These timestamps stay with the packet; updatePhotoToStorage(String, JpegData) adds the
        // process-finish time and reports the set to tracking.
        previewPacket.captureTimeInfo.setShutterTimeStamp(captureHolder.getTimeStamp());
        previewPacket.captureTimeInfo.setThumbnailAvailableTimeStamp(System.currentTimeMillis());

        if (captureHolder.getThumbnailBitmap() != null) {
            previewPacket.mQuickThumb = captureHolder.getThumbnailBitmap();
        }
        // The callback from createPhotoStoragePacket compares this id against failSessionIds, so a
        // packet without it is never matched to a recorded failure.
        previewPacket.sessionId = captureHolder.getSessionId();

        manager.addImage(previewPacket);
        LogUtil.i(TAG, "updatePreview, sessionId: " + captureHolder.getSessionId());
        // From here on, update, delete and failure calls for this session find this packet.
        mStorageMap.put(captureHolder.getSessionId(), previewPacket);
    }

    /**
     * Acts only on a non-null result buffer in JPEG format; for anything else, the packet's
     * callback keeps waiting until something else feeds its queue or the 100-second poll ends. The
     * packet stored on the task wins over the map entry, but the map entry for the session is
     * removed either way.
     */
    public synchronized void updatePhotoToStorage(PostProcessTask postProcessTask) {
        LogUtil.d(TAG, "updatePhotoToStorage: "+postProcessTask);
        ImageBuffer imageBuffer = postProcessTask.getResultImageBuffer();
        if (imageBuffer != null && ImageFormat.JPEG == imageBuffer.getFormat()) {
            mModuleReference.getStorageProxy();
            StoragePacket packet = postProcessTask.getPacket();
            StoragePacket mapPacket = mStorageMap.remove(postProcessTask.getSessionId());
            LogUtil.i(TAG, "updatePhotoToStorage: mStorageMap.remove="+ mapPacket + " remain:" + mStorageMap);
            if (packet == null) {
                packet = mapPacket;
            }
            LogUtil.i(TAG, "updatePhotoToStorage: " + packet);
            int isoJson = postProcessTask.getOverrideIso();
            if (packet != null) {
                byte[] buffer = imageBuffer.getBytes();
                try {
                    JpegData jpegData = new JpegData(buffer, imageBuffer.getWidth(), imageBuffer.getHeight());
                    // An override ISO of 0 means none is set, so the JpegData keeps its own value.
                    if (isoJson != 0) {
                        jpegData.setOverrideIso(isoJson);
                    }
                    // An interrupt during put is only logged, and the packet's callback then waits
                    // for its timeout.
                    packet.mProcessedJpegQueue.put(jpegData);
                } catch (InterruptedException e) {
                    LogUtil.e(TAG, "updatePhotoToStorage: ", e);
                }
            } else if (imageBuffer.getBytes() != null) {
                byte[] buffer = imageBuffer.getBytes();
                JpegData jpegData = new JpegData(buffer, imageBuffer.getWidth(), imageBuffer.getHeight());
                if (isoJson != 0) {
                    jpegData.setOverrideIso(isoJson);
                }
                addPhotoToStorage(jpegData);
            }
        }
    }

    /**
     * The work runs later on the module handler, outside this method's lock. A packet with a uri
     * is unblocked and its processing entry removed. Cached files whose names end with the uri's
     * last path segment are then used to finish any media entry still marked pending. Otherwise,
     * whether no packet was found or the removed packet had no uri, the session id is recorded in
     * failSessionIds for the packet callback to handle.
     */
    public synchronized void handleProcessFail(String sesseionId) {
        mModuleReference.getHandler().post(() -> {
            try {
                StoragePacket packet;
                // The lambda runs after this synchronized method has returned, so the monitor is
                // taken again before touching the HashMap.
                synchronized (AbstractModeImpl.this) {
                    packet = mStorageMap.remove(sesseionId);
                }
                if (packet != null && packet.mUri != null) {
                    // 释放资源
                    updatePhotoToStorage(packet, null);
                    mModuleReference.getStorageProxy().deleteProcessUri(packet);
                    // The uri's last path segment must parse as a long; otherwise
                    // NumberFormatException aborts the rest and is logged by the outer catch.
                    ProcessingMediaManager.getInstance().remove(Long.parseLong(packet.mUri.getLastPathSegment()));
                    LogUtil.d(TAG, "clearAllCaches: LastPathSegment =" + Long.parseLong(packet.mUri.getLastPathSegment()) + "   uri = " + packet.mUri);
                    ContentResolver contentResolver = mModuleReference.getAppContext().getContentResolver();
                    File dir = mModuleReference.getAppContext().getExternalCacheDir();
                    if (dir != null && dir.exists()) {
                        File[] files = dir.listFiles();
                        if (files != null && files.length != 0) {
                            // For a uri ending in "/1234", every regular file in the external
                            // cache dir whose name ends with "1234" is processed, each by its own
                            // query of the same uri.
                            Arrays.stream(files).filter(file -> file.getName().endsWith(packet.mUri.getLastPathSegment()) && file.isFile()).forEach(file -> {
                                try {
                                    Uri uri = packet.mUri;
                                    LogUtil.d(TAG, "clearAllCaches: query=" + uri);
                                    try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
                                        int isPending;
                                        if (cursor != null) {
                                            while (cursor.moveToNext()) {
                                                isPending = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns.IS_PENDING));
                                                LogUtil.d(TAG, "clearAllCaches: pending=" + isPending);
                                                // For a pending row, the cached file's bytes are
                                                // copied into the media entry, IS_PENDING is set to
                                                // 0 so the entry becomes visible, and observers of
                                                // the uri are notified.
                                                if (isPending == 1) {    // 未完成
                                                    try (OutputStream outputStream = contentResolver.openOutputStream(uri)) {
                                                        try (FileInputStream inputStream = new FileInputStream(file)) {
                                                            if (outputStream != null) {
                                                                inputStream.transferTo(outputStream);
                                                                ContentValues contentValues = new ContentValues();
                                                                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                                                                // isPending is reused here to hold the number of
                                                                // rows the update changed, for the log only.
                                                                isPending = contentResolver.update(uri, contentValues, null);
                                                                LogUtil.d(TAG, "clearAllCaches: update=" + isPending);
                                                                contentResolver.notifyChange(uri, null);
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        LogUtil.e(TAG, "clearAllCaches: ", e);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        LogUtil.e(TAG, "clearAllCaches: ", e);
                                    }
                                } catch (Exception | Error e) {
                                    LogUtil.e(TAG, "clearAllCaches: delete " + file, e);
                                }
                            });
                        }
                    }
                } else {
                    failSessionIds.add(sesseionId);
                }
            } catch (Exception | Error e) {
                LogUtil.e(TAG, "handleProcessFail: ", e);
            }
        });
    }

    /**
     * Removes the session's packet and, when the activity is present, stamps the process-finish
     * time. The capture-time record is sent to tracking only when both the jump-to-gallery and
     * finish timestamps are non-zero. The JPEG then goes to the packet's queue, or, with no
     * packet, is saved as a standalone photo when it has bytes.
     */
    public synchronized void updatePhotoToStorage(String sessionId, JpegData jpegData) {
        LogUtil.d(TAG, "updatePhotoToStorage: "+sessionId);
        StoragePacket pac = mStorageMap.remove(sessionId);
        LogUtil.i(TAG, "updatePhotoToStorage: mStorageMap.remove="+ pac+ " remain:" + mStorageMap);

        CameraActivity activity = ((CameraActivity) mModuleReference.getActivity());
        if (activity != null && pac != null && pac.captureTimeInfo != null) {
            pac.captureTimeInfo.setImageProcessFinishTimeStamp(System.currentTimeMillis());
            NTCameraDataTracking tracking = NTCameraDataTracking.getInstance();
            if (tracking != null) {
                if (pac.captureTimeInfo.getJumpToGalleryTimeStamp() != 0L &&
                        pac.captureTimeInfo.getImageProcessFinishTimeStamp() != 0L) {
                    tracking.trackingData("capture_time_info", pac.captureTimeInfo.toString());
                }
            }
        }

        if (pac != null) {
            try {
                pac.mProcessedJpegQueue.put(jpegData);
            } catch (InterruptedException e) {
                LogUtil.e(TAG, "updatePhotoToStorage: ", e);
            }
        } else {
            if (jpegData != null && jpegData.getBytes() != null) {
                addPhotoToStorage(jpegData);
            }
        }
    }

    /**
     * The packet stored on the task is used first, the map entry otherwise; the map entry is
     * removed in both cases.
     */
    public synchronized void deletePhotoFromStorage(PostProcessTask postProcessTask) {
        StoragePacket storagePacket = postProcessTask.getPacket();
        StoragePacket pktInMap = mStorageMap.remove(postProcessTask.getSessionId());
        LogUtil.i(TAG, "deletePhotoFromStorage: mStorageMap.remove="+ mStorageMap);
        if (storagePacket == null) {
            storagePacket = pktInMap;
        }
        if (storagePacket != null) {
            try {
                // 放入空对象消除阻塞
                storagePacket.mProcessedJpegQueue.put(new JpegData(null, -1, -1));
            } catch (InterruptedException e) {
                LogUtil.e(TAG, "deletePhotoFromStorage: ", e);
            }
        }
    }

    /**
     * A null JPEG becomes the empty placeholder, so the waiting callback is always woken and
     * treats the call as a save without new data.
     */
    public void updatePhotoToStorage(StoragePacket packet, JpegData jpegData) {
        LogUtil.d(TAG, "updatePhotoToStorage: "+packet.mUri);
        try {
            if (jpegData == null) {
                jpegData = new JpegData(null, -1, -1);
            }
            packet.mProcessedJpegQueue.put(jpegData);
        } catch (InterruptedException e) {
            LogUtil.e(TAG, "onPreJpegPictureCallback: ", e);
        }
    }

    /**
     * Same as the two-argument version, but the packet's capture result is replaced before the
     * put, so it is in place when the waiting callback resumes.
     */
    public void updatePhotoToStorage(StoragePacket packet, JpegData jpegData, CaptureResult captureResult) {
        LogUtil.i(TAG, "updatePhotoToStorage: ");
        try {
            if (jpegData == null) {
                jpegData = new JpegData(null, -1, -1);
            }
            packet.mCaptureResult = captureResult;
            packet.mProcessedJpegQueue.put(jpegData);
        } catch (InterruptedException e) {
            LogUtil.e(TAG, "onPreJpegPictureCallback: ", e);
        }
    }

    @Override
    protected StoragePacket addPhotoToStorage(JpegData jpegData) {
        return addPhotoToStorage(jpegData, 0, 0, "", true);
    }

    @Override
    protected StoragePacket addPhotoToStorage(JpegData jpegData, String describe) {
        return addPhotoToStorage(jpegData, 0, 0, describe, true);
    }

    @Override
    public StoragePacket addPhotoToStorage(JpegData jpegData, String describe, boolean updateDB) {
        return addPhotoToStorage(jpegData, 0, 0, describe, updateDB);
    }

    @Override
    protected StoragePacket addPhotoToStorage(JpegData jpegData, int burstIndex, long burstId, String describe, boolean updateDB) {
        StorageManagerInterface storageManager = mModuleReference.getStorageProxy();
        StoragePacket packet = storageManager.getPhotoStoragePacket();
        packet.mUri = null;
        packet.mPath = null;
        packet.mData = jpegData.getBytes();
        packet.mDate = System.currentTimeMillis();
        packet.mOrientation = Util.getJpegExifOrientation(jpegData.getBytes());

        SettingContextOutInterface settingContext = mModuleReference.getSettingProxy();
        packet.mLocation = settingContext.getCurLocation();
        packet.isSecure = settingContext.isSecureCamera();
        packet.mDescription = describe;
        // Only the "hdr" description enables watermark post-processing. It also needs the HDR
        // algorithm flag, a non-third-party caller and a watermark status above 0.
        if ("hdr".equals(describe)){
            packet.mPostProcessWaterMark = ProductConfig.isSupportMtkHDRAlgo && !isThirdParty() && (mModuleRequester.getWaterMarkStatus() > 0);
        }
        packet.mUpdateThumbnail = updateDB;
        packet.mNeedCreateThumbnail = updateDB;

        if (burstIndex > 0 && burstId > 0) {
            packet.mBurstShotIndex = burstIndex;
            packet.mBurstShotId = burstId;
        }
        // Modes 0, 9, 10, 25 and 28 keep the packet's sSupportP3 as handed out; any other mode,
        // for example mode 3, forces it to false. Ultra-HDR or snapshot JPEGs then force it to
        // false in every mode.
        if (!(mModeId == 0 || mModeId == 10 ||  mModeId == 9 ||
                mModeId == 25 || mModeId == 28)) {
            packet.sSupportP3 = false;
        }
        if(jpegData.isUltraHdrOrSnapShut()){
            packet.sSupportP3 = false;
        }
        storageManager.addImage(packet);
        return packet;
    }

    @Override
    protected void addVideoToStorage(Uri videoUri, int containerFormat, String desc) {
        addVideoToStorage(videoUri, containerFormat, false, -1, desc);
    }

    @Override
    protected void addVideoToStorage(Uri videoUri, int containerFormat, boolean isShortVideo, long videoDuration, String desc) {
        LogUtil.d(TAG, "addVideoToStorage: dur="+videoDuration+",desc="+desc);
        StorageManagerInterface storageManager = mModuleReference.getStorageProxy();
        StoragePacket packet = storageManager.getVideoStoragePacket();
        if (videoUri != null) {
            packet.mUri = videoUri;
        }
        String suffix = Utils.getFileSuffix(containerFormat);
        packet.mDescription = desc;
        String videoPath = storageManager.generateVideoFileName(suffix, packet.mDescription);
        int index = videoPath.lastIndexOf(".");
        int indexP = videoPath.lastIndexOf("/");
        packet.mPath = videoPath;
        packet.mDate = System.currentTimeMillis();
        packet.mTitle = videoPath.substring(indexP + 1, index);
        packet.mVideoDuration = videoDuration;
        packet.mMimeType = Utils.getFileMimeType(containerFormat);
        packet.mOrientation = 0;
        SettingContextOutInterface settingContext = mModuleReference.getSettingProxy();
        packet.mLocation = settingContext.getCurLocation();
        packet.isSecure = settingContext.isSecureCamera();
        packet.isShortVideo = isShortVideo;
        storageManager.addVideo(packet);
    }

    /**
     * A raw frame is stored with its own size, an empty description, and no location or capture
     * metadata.
     */
    protected void addRawPhotoToStorage(RawData rawData) {
        StorageManagerInterface storageManager = mModuleReference.getStorageProxy();
        StoragePacket packet = storageManager.getRawStoragePacket();
        packet.mUri = null;
        packet.mPath = null;
        packet.mDate = System.currentTimeMillis();
        packet.mDescription = "";
        packet.mData = rawData.getBytes();
        packet.mWidth = rawData.getWidth();
        packet.mHeight = rawData.getHeight();
        storageManager.addImage(packet);
    }

    /**
     * Returns false and stores nothing when either the raw data or the capture result is null.
     * Otherwise the packet is labelled "DNG" and carries the capture result and camera
     * characteristics along with the raw bytes.
     */
    protected boolean addRawDNGPhotoToStorage(RawData rawData,CameraCharacteristics characteristics,
                                              CaptureResult captureResult) {
        if (rawData == null || captureResult == null) {
            return false;
        }
        StorageManagerInterface storageManager = mModuleReference.getStorageProxy();
        StoragePacket rawPacket = storageManager.getRawStoragePacket();
        rawPacket.mUri = null;
        rawPacket.mPath = null;
        rawPacket.mDate = System.currentTimeMillis();
        rawPacket.mDescription = "DNG";
        rawPacket.mData = rawData.getBytes();
        rawPacket.mWidth = rawData.getWidth();
        rawPacket.mHeight = rawData.getHeight();
        rawPacket.mLocation = mModuleReference.getSettingProxy().getCurLocation();
        rawPacket.mCaptureResult = captureResult;
        rawPacket.mCameraCharacteristics = characteristics;
        storageManager.addImage(rawPacket);
        return true;
    }

    /**
     * Both overloads save only when the JPEG and the capture result are non-null, and otherwise
     * return silently. EXIF gets the current time, orientation 0 and the current location.
     */
    protected void addPhotoAndExifToStorage(JpegData jpegData, TotalCaptureResult captureResult, int filterId) {
        if (isExifDataReady(jpegData, captureResult)) {
            jpegData.addExifMessage(System.currentTimeMillis(), 0, mModuleReference.getSettingProxy()
                    .getCurLocation(), captureResult);
            addPhotoToStorage(jpegData);
        }
    }

    protected void addPhotoAndExifToStorage(JpegData jpegData, CaptureResult captureResult, int filterId, String physicCamId) {
        if (isExifDataReady(jpegData, captureResult)) {
            jpegData.addExifMessage(System.currentTimeMillis(), 0, false,
                    mModuleReference.getSettingProxy().getCurLocation(), captureResult , physicCamId);
            addPhotoToStorage(jpegData);
        }
    }

    /**
     * These overloads default checkLlhdr to false and useMfnr to false.
     */
    protected boolean applyCaptureKeys(CaptureRequest.Builder request, CaptureResult previewResult, boolean checkMfnr) {
        return applyCaptureKeys(request, previewResult, false, checkMfnr, false);
    }

    protected boolean applyCaptureKeys(CaptureRequest.Builder request, CaptureResult previewResult, boolean checkLlhdr, boolean checkMfnr) {
        return applyCaptureKeys(request, previewResult, checkLlhdr, checkMfnr, false);
    }

    /**
     * Returns whether multi-frame noise reduction was requested; a null preview result returns
     * false and leaves the request untouched. For example, take checkLlhdr false, checkMfnr true,
     * the MFNR preference "on", flash off and remosaic off. That gives doMfnr true, LLHDR NONE and
     * remosaic 0, and the call returns true. If remosaic status 1 is reported with the switch on,
     * doMfnr turns false.
     */
    protected boolean applyCaptureKeys(CaptureRequest.Builder request, CaptureResult previewResult, boolean checkLlhdr, boolean checkMfnr, boolean useMfnr) {
        if (previewResult == null) {
            LogUtil.i(TAG, "applyCaptureKeys: skipped as captureResult == null");
            return false;
        }
        boolean mfnrSwitcherState = false;
        if (checkMfnr) {
            mfnrSwitcherState = "on".equals(getPreferenceValueForKey("pref_photo_mfnr_key"));
        }
        // Without checkMfnr the switch reads as off, so neither MFNR nor the checkLlhdr path to
        // LLHDR can be enabled.
        boolean doMfnr = mfnrSwitcherState;
        try {
            int nightScene = SettingCharacteristics.getDetectedNtScene(previewResult
                    , mModuleRequester.getCameraId(), mModeId);
            boolean doLLHdr = false;
            if (checkLlhdr) {
                LogUtil.i(TAG, "applyCaptureKeys: NT_NIGHT_SCENE_MODE =" + nightScene);
                // True only on a non-front camera with the MFNR switch on and an LLHDR scene
                // detected; once the LLHDR check passes, the NONE check can never fail.
                boolean isFrontCaptureCallback = !isFrontCam()
                        && nightScene != SettingCharacteristics.NightSceneMode.NONE.ordinal()
                        && mfnrSwitcherState
                        && nightScene == SettingCharacteristics.NightSceneMode.LLHDR.ordinal();
                doLLHdr = mfnrSwitcherState && isFrontCaptureCallback;
                // Under checkLlhdr, MFNR runs only together with LLHDR. For example, an on switch
                // in a NONE scene gives doMfnr false.
                doMfnr = mfnrSwitcherState && doLLHdr;
            } else {
                request.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
            }
            // Without checkLlhdr, useMfnr requests LLHDR for an LLHDR, DARKVISION or SUPERNIGHT
            // scene, even when the MFNR switch is off.
            if ((nightScene == SettingCharacteristics.NightSceneMode.LLHDR.ordinal() ||
                    nightScene == SettingCharacteristics.NightSceneMode.DARKVISION.ordinal() ||
                    nightScene == SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal()) &&
                    !checkLlhdr && useMfnr) {
                doLLHdr = true;
            }

            String flashMode = getPreferenceValueForKey("pref_camera_flashmode_key");
            boolean isFlashOn = "on".equals(flashMode) || "torch".equals(flashMode);
            ListPreference listPreference = (ListPreference) getPreferenceForKey("pref_camera_high_picture_size_key");
            // The remosaic switch is on either for a front camera with the QCFA default size, or
            // when the high picture size preference is "on" and enabled.
            boolean isRemosaicSwitchOn = (isFrontCam() && ProductConfig.isSupportFrontCamUseQCFASizeDefault) || ("on".equals(listPreference.getValue()) && listPreference.isEnabled());

            boolean remosaicEanbled = false;
            // Remosaic is considered only when LLHDR is not checked and flash is off, and only if
            // the preview result reports status 1.
            if (isRemosaicSwitchOn && !checkLlhdr && !isFlashOn) {
                try {
                    Integer remosaic = previewResult.get(SettingCharacteristics.NT_REMOSAIC_STATUS);
                    LogUtil.i(TAG, "applyCaptureKeys: NT_REMOSAIC_STATUS=" + remosaic);
                    if (remosaic != null && remosaic == 1) {
                        remosaicEanbled = true;
                    }
                    if (isFrontCam() && !ProductConfig.sFrontRemosaicSupport) {
                        remosaicEanbled = false;
                        LogUtil.i(TAG, "applyCaptureKeys: disable front remosaic");
                    }
                } catch (IllegalArgumentException e) {
                    LogUtil.w(TAG, "applyCaptureKeys: NT_REMOSAIC_STATUS not exist");
                }
            }
            if (remosaicEanbled) {
                doMfnr = false; // remosaic dont support mfnr
            }

            if (isFlashOn) {
                LogUtil.i(TAG, "applyCaptureKeys: CONTROL_ENABLE_ZSL==false");
                request.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
            }
            // Both vendor keys are written on every successful pass, so an earlier request's
            // values do not carry over.
            request.set(SettingCharacteristics.NT_REMOSAIC_CAPTURE_KEY, remosaicEanbled ? 1 : 0);
            request.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY
                    , doLLHdr
                            ? SettingCharacteristics.NightSceneMode.LLHDR.ordinal()
                            : SettingCharacteristics.NightSceneMode.NONE.ordinal());

            SettingCharacteristics.setNoiseReduction(request, doMfnr);
            // The custom tuning hint is added only for MFNR captures whose lux index is above 380.
            if (doMfnr) {
                float luxIndex = SettingCharacteristics.getLuxIndex(previewResult);
                if (luxIndex > 380) {
                    SettingCharacteristics.trySetHintForCustomTuning(request
                            , SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING
                            , 33);
                }
            }
            mDebugString = " MFNR=" + doMfnr + ", LLHDR=" + doLLHdr + ", remosaic=" + remosaicEanbled;
            LogUtil.i(TAG, "applyCaptureKeys:" + mDebugString);
        } catch (IllegalArgumentException e) {    // vendor tag not found
            LogUtil.w(TAG, "capture can`t find vendor tag: ");
        }
        return doMfnr;
    }
    /**
     * Uses the same remosaic switch as applyCaptureKeys. When it is on, the setting proxy picks a
     * sensor pixel mode for the ImageReader's size and format, and that mode is set as a
     * physical-camera key for cameraId. When it is off, the request is left unchanged.
     */
    protected void applyPixelModeCaptureKeys(CaptureRequest.Builder captureRequestBuilder,
                                                             ImageCapture imageCapture, String cameraId) {
        ListPreference listPreference = (ListPreference) getPreferenceForKey("pref_camera_high_picture_size_key");
        boolean isRemosaicSwitchOn = (isFrontCam() && ProductConfig.isSupportFrontCamUseQCFASizeDefault) || ("on".equals(listPreference.getValue()) && listPreference.isEnabled());
        if (isRemosaicSwitchOn) {
            Size jpgSize = new Size(imageCapture.getImageReader().getWidth(), imageCapture.getImageReader().getHeight());
            int modeValue = mModuleReference.getSettingProxy().getPixelMode(jpgSize, imageCapture.getImageReader().getImageFormat());
            LogUtil.i(TAG,"applyPixelModeCaptureKeys: cameraId = " + cameraId + "   pixelMode = " + modeValue);
            captureRequestBuilder.setPhysicalCameraKey(CaptureRequest.SENSOR_PIXEL_MODE, modeValue, cameraId);
        }
    }

    @Override
    public void onCameraIdWillChange(int oldCameraId) {
        super.onCameraIdWillChange(oldCameraId);
        handleLedCameraIdChanged(isFrontCam());
    }

    @Override
    public void onSharedPreferenceChanged(String key, String value) {
        handleLedSharedPreferenceChanged(key, value);
        if ("pref_debug_setting_key".equals(key)) {
            mDebugMode = "on".equals(value);
        } else if ("pref_camera_flash_lux_FRONT".equals(key)) {
            sFlashLuxFrontThreshold = Integer.parseInt(value);
        }

        if ("pref_camera_black_white_key".equals(key) && ProductConfig.isSupportBlackWhiteFilter) {
            mModuleRequester.recreateSession();
        }
    }

    /**
     * Does nothing on the front camera. Flash "led" records tracking, opens the session and turns
     * on all lights. Neither flash nor timer closes the session. A self-timer without flash sends
     * no message.
     */
    private void initLedController(boolean flashOpen, boolean hasSelfTimer){
        LogUtil.d(TAG, "LedDebug: initLedController: flashLedStatus:"+flashOpen + ", countDownLedStatus:"+hasSelfTimer);
        if (!isFrontCam()) {
            if (flashOpen){
                mModuleReference.getCameraDataTracking().trackingData("led_fill_light", 1);
                mModuleReference.getFeatureManager().getLedController().sendOpenSessionMessage(3);
                mModuleReference.getFeatureManager().getLedController().sendTurnOnAllLightMessage(3);
            }

            if (!flashOpen && !hasSelfTimer){
                mModuleReference.getFeatureManager().getLedController().sendCloseSessionMessage(3);
            }
        }
    }

    public void releaseLedController() {
        LogUtil.d(TAG, "LedDebug:ReleaseLedController in abstractMode");
        mModuleReference.getFeatureManager().getLedController().onClose();
    }

    /**
     * Unlike initLedController, there is no front-camera check here. The value "led" opens the
     * session and lights it; any other flash value turns the lights off before closing the
     * session. key and value must be non-null.
     */
    private void handleLedSharedPreferenceChanged(String key, String value){
        if (key.equals("pref_camera_flashmode_key"))
        {
            if (value.equals("led")) {
                LogUtil.d(TAG, "LedDebug: open LED");
                mModuleReference.getCameraDataTracking().trackingData("led_fill_light", 1);
                mModuleReference.getFeatureManager().getLedController().sendOpenSessionMessage(3);
                mModuleReference.getFeatureManager().getLedController().sendTurnOnAllLightMessage(3);
            } else
            {
                mModuleReference.getFeatureManager().getLedController().sendTurnOffAllLightMessage(3);
                mModuleReference.getFeatureManager().getLedController().sendCloseSessionMessage(3);
            }
        }
    }

    private void handleLedCameraIdChanged(boolean isFrontCam){
        if (isFrontCam)
            mModuleReference.getFeatureManager().getLedController().sendCloseSessionMessage(3);
    }


    /**
     * The callback first deletes the packet if its session was recorded as failed. It then waits
     * up to 100 seconds for the processed JPEG. Real bytes replace the packet's data and size, and
     * ultra-HDR or snapshot output clears sSupportP3. A placeholder or a timeout leaves the data
     * as it was. Any exception is logged rather than thrown to the storage layer.
     */
    protected StoragePacket createPhotoStoragePacket() {
        StoragePacket previewPacket = mModuleReference.getStorageProxy().getPhotoStoragePacket();
        previewPacket.mCallback = new StoragePacketCallback() {
            @Override
            public void process(StoragePacket pkt) {
                try {
                    LogUtil.i(TAG, "addPhotoToStorage waiting photo+++: ");
                    // Removing from a ConcurrentLinkedQueue inside a for-each over it is allowed,
                    // because its iterator is weakly consistent.
                    for (String id : failSessionIds) {
                        if (pkt.sessionId != null && pkt.sessionId.equals(id)) {
                            failSessionIds.remove(id);
                            deleteProcessPacket(pkt);
                        }
                    }

                    // This bounds how long one packet's save waits for post-processing; the
                    // update, delete and failure methods end the wait early by putting an entry.
                    JpegData postJpegData = pkt.mProcessedJpegQueue.poll(100, TimeUnit.SECONDS);
                    if (postJpegData != null && postJpegData.getBytes() != null) {
                        pkt.mData = postJpegData.getBytes();
                        pkt.mWidth = postJpegData.getWidth();
                        pkt.mHeight = postJpegData.getHeight();
                        if (postJpegData.isUltraHdrOrSnapShut()){
                            pkt.sSupportP3 = false;
                        }
                    } else {
                        LogUtil.w(TAG, "addPhotoToStorage: waiting timeout");
                    }
                    LogUtil.i(TAG, "addPhotoToStorage waiting photo---: ");
                } catch (Exception e) {
                    LogUtil.e(TAG, "addPhotoToStorage: ", e);
                }
            }
        };
        return previewPacket;
    }

    /**
     * Does the same uri cleanup as handleProcessFail, but synchronously on the calling thread,
     * without queueing a placeholder, and only for a packet with a uri. A last path segment that
     * is not numeric, or any other error, is logged by the outer catch.
     */
    private void deleteProcessPacket(StoragePacket packet) {
        LogUtil.d(TAG, "deleteProcessPacket");

        try {
            if (packet != null) {
                if (packet.mUri != null) {
                    // 释放资源
                    mModuleReference.getStorageProxy().deleteProcessUri(packet);
                    ProcessingMediaManager.getInstance().remove(Long.parseLong(packet.mUri.getLastPathSegment()));
                    LogUtil.d(TAG, "clearAllCaches: LastPathSegment =" + Long.parseLong(packet.mUri.getLastPathSegment()) + "   uri = " + packet.mUri);
                    ContentResolver contentResolver = mModuleReference.getAppContext().getContentResolver();
                    File dir = mModuleReference.getAppContext().getExternalCacheDir();
                    if (dir != null && dir.exists()) {
                        File[] files = dir.listFiles();
                        if (files != null && files.length != 0) {
                            Arrays.stream(files).filter(file -> file.getName().endsWith(packet.mUri.getLastPathSegment())
                                    && file.isFile()).forEach(file -> {
                                try {
                                    Uri uri = packet.mUri;
                                    LogUtil.d(TAG, "clearAllCaches: query=" + uri);
                                    try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
                                        int isPending;
                                        if (cursor != null) {
                                            while (cursor.moveToNext()) {
                                                isPending = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns.IS_PENDING));
                                                LogUtil.d(TAG, "clearAllCaches: pending=" + isPending);
                                                if (isPending == 1) {    // 未完成
                                                    try (OutputStream outputStream = contentResolver.openOutputStream(uri)) {
                                                        try (FileInputStream inputStream = new FileInputStream(file)) {
                                                            if (outputStream != null) {
                                                                inputStream.transferTo(outputStream);
                                                                ContentValues contentValues = new ContentValues();
                                                                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                                                                isPending = contentResolver.update(uri, contentValues, null);
                                                                LogUtil.d(TAG, "clearAllCaches: update=" + isPending);
                                                                contentResolver.notifyChange(uri, null);
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        LogUtil.e(TAG, "clearAllCaches: ", e);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        LogUtil.e(TAG, "clearAllCaches: ", e);
                                    }
                                } catch (Exception | Error e) {
                                    LogUtil.e(TAG, "clearAllCaches: delete " + file, e);
                                }
                            });
                        }
                    }
                }
            }
        } catch (Exception | Error e) {
            LogUtil.e(TAG, "handleProcessFail: ", e);
        }
    }

    /**
     * While the focus indicator shows, the range widens by the touch offset on both sides, and the
     * low end never drops below the touch lower bound. For example, low 800, high 1600, offset 200
     * and bound 700 give [700, 1800].
     */
    protected Range<Integer> getInSensorZoomIsoThreshold() {
        Range<Integer> insensorISORange = new Range(NTCameraConfigCenter.INSENSOR_ZOOM_ISO_LOW_THRESHOLD, NTCameraConfigCenter.INSENSOR_ZOOM_ISO_HIGH_THRESHOLD);
        if (mModuleReference.getModuleOutput().isFocusShowing()) {
            int isoLow = Math.max(NTCameraConfigCenter.INSENSOR_ZOOM_ISO_TOUCH_LOW_BOUND, NTCameraConfigCenter.INSENSOR_ZOOM_ISO_LOW_THRESHOLD - NTCameraConfigCenter.INSENSOR_ZOOM_ISO_TOUCH_OFFSET);
            int isoHigh = NTCameraConfigCenter.INSENSOR_ZOOM_ISO_HIGH_THRESHOLD + NTCameraConfigCenter.INSENSOR_ZOOM_ISO_TOUCH_OFFSET;
            insensorISORange = new Range(isoLow, isoHigh);
        }
        return insensorISORange;
    }

    /**
     * Estimates how long a night capture will take and posts it to the UI. It runs only for night
     * modes above SUPERNIGHT_LITE, or SUPERNIGHT_LITE with the animation flag set, and only with a
     * preview result. The total is the base duration, plus any COLLECTED thumbnail delay, plus the
     * exposure per frame times captureFrames. It is posted only when LLS is enabled.
     */
    protected void onNightPreCapture(TotalCaptureResult previewResult , int nightSceneMode, final int captureFrames, final CaptureHolder captureHolder) {
        int physicalCameraId = captureHolder.getPhysicalId();
        LogUtil.d(TAG, "onPreCapture: captureFrames=" + captureFrames + ", id=" + physicalCameraId +" previewResult:"+previewResult );
        if (nightSceneMode > SettingCharacteristics.NightSceneMode.SUPERNIGHT_LITE.ordinal() ||
                (nightSceneMode == SettingCharacteristics.NightSceneMode.SUPERNIGHT_LITE.ordinal() && ProductConfig.isSuperNightLiteShowAnim) ) {
            if (previewResult != null) {
                // The local isFrontCam comes from the holder's physical id and only picks the LLS
                // table, while needLLS uses the mode's isFrontCam() method.
                boolean isFrontCam = Utils.isFrontCamera(physicalCameraId);
                float luxIndex = SettingCharacteristics.getLuxIndex(previewResult);
                boolean needLLS = isFrontCam();
                boolean isLLSEnable = SettingCharacteristics.isLLSEnable(previewResult, physicalCameraId, this.getModeId());
                int delayedTime = 0;
                // Only the COLLECTED thumbnail strategy adds its parameter as a delay before the
                // capture ends.
                if (captureHolder.getThumbnailStrategy() == ThumbnailStrategy.COLLECTED) {
                    delayedTime = captureHolder.getThumbnailParam();
                }
                LogUtil.d(TAG, "onPreCapture: delayed=" + delayedTime);
                int leftTime;
                if (needLLS) {
                    leftTime = NightModeHelper.SPN_DURATION + delayedTime;
                } else {
                    if (nightSceneMode == SettingCharacteristics.NightSceneMode.DARKVISION.ordinal()) {
                        leftTime = NightModeHelper.DV_DURATION + delayedTime;
                    } else {
                        leftTime = NightModeHelper.SN_DURATION + delayedTime;
                    }
                }
                // For the product matched here, the base durations are reapplied without the
                // COLLECTED delay.
                if (ProductConfig.isProductOf(ProductConfig.ProductName.P23114)) {
                    if (needLLS) {
                        leftTime = NightModeHelper.SPN_DURATION;
                    } else {
                        if (nightSceneMode == SettingCharacteristics.NightSceneMode.DARKVISION.ordinal()) {
                            leftTime = NightModeHelper.DV_DURATION;
                        } else {
                            leftTime = NightModeHelper.SN_DURATION;
                        }
                    }
                }
                // 20 ms is kept as the per-frame exposure when no source below gives a value.
                int expTimeMs = 20;
                if (ProductConfig.isAeCustomCalcInfoSupport) {
                    float[] aeCustomCalcInfo = SettingCharacteristics.tryGet(previewResult, SettingCharacteristics.NOTHING_AE_CUSTOM_CALC_INFO, null, false);
                    LogUtil.d(TAG, "onPreCapture: expTime aeCustomCalcInfo:" + Arrays.toString(aeCustomCalcInfo));
                    // The custom AE info is used only when it has at least 17 entries; entry 16 is
                    // read directly as milliseconds.
                    if (aeCustomCalcInfo != null && aeCustomCalcInfo.length >= 17) {
                        expTimeMs = (int) (aeCustomCalcInfo[16]);
                        LogUtil.d(TAG, "onPreCapture: expTime get From aeCustomCalcInfo:" + expTimeMs);
                    }
                } else {
                    if (isLLSEnable) {
                        int llsExpTime = SettingCharacteristics.getLLSExpTime(luxIndex, Utils.isWideAngleCam(physicalCameraId), true);
                        SparseLongArray llsTable;
                        if (isFrontCam) {
                            llsTable = LLSTable.frontLLSTable;
                        } else {
                            if (Utils.isWideAngleCam(physicalCameraId)) {
                                llsTable = LLSTable.uwLLSTable;
                            } else {
                                llsTable = LLSTable.mainLLSTable;
                            }
                        }

                        // SparseLongArray keys come back in ascending order. With keys 10, 50 and
                        // 100: lux 70 gives x0=50 and x1=100, lux 50 gives x0=x1=50, lux 5 gives
                        // x0=0 and x1=10, and lux 150 gives x0=100 and x1=0.
                        int size = llsTable.size();
                        int x0 = 0;
                        int x1 = 0;
                        // x0 is the lux stage below luxIndex, x1 the first stage at or above it
                        for (int i = 0; i < size; i++) {
                            int stage = llsTable.keyAt(i);
                            if (luxIndex > stage) {
                                x0 = stage;
                            } else {
                                x1 = stage;
                                if (!(luxIndex < stage)) {
                                    x0 = stage;
                                }
                                break;
                            }
                        }
                        int lowerLuxStage = x0;
                        int upperLuxStage = x1;
                        LogUtil.d(TAG, "onPreCapture: lowerLuxStage:" + lowerLuxStage + " ,upperLuxStage:" + upperLuxStage);
                        // Table values are divided by 1,000,000, the same scale used to turn
                        // SENSOR_EXPOSURE_TIME from nanoseconds into milliseconds.
                        if (ProductConfig.isMTK) {
                            // On MTK the upper stage value is used without interpolation; above
                            // every stage x1 stays 0 and the top stage's value is used.
                            expTimeMs = (int) llsTable.get(upperLuxStage == 0 ? lowerLuxStage : upperLuxStage) / 1000000;
                        } else {
                            // A lower stage of 0 means the lux index is at or below the first
                            // stage. The live sensor exposure is used, falling back to llsExpTime
                            // when the result lacks it.
                            if (lowerLuxStage == 0) {
                                Long expTime = previewResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                                if (expTime != null) {
                                    expTimeMs = (int) (expTime / 1000000);
                                } else {
                                    expTimeMs = llsExpTime;
                                }
                            } else if (x0 == x1 || upperLuxStage == 0) {
                                expTimeMs = (int) (llsTable.get(lowerLuxStage) / 1000000);
                            } else {
                                int y0 = (int) (llsTable.get(lowerLuxStage)) / 1000000;
                                int y1 = (int) llsTable.get(upperLuxStage) / 1000000;
                                LogUtil.d(TAG, "onPreCapture: x0,x1=" + lowerLuxStage + "," + upperLuxStage + ", y0,y1=" + y0 + "," + y1);
                                // This interpolates linearly between the two stages in integer
                                // math. For example, x0=50 with y0=100 ms, x1=100 with y1=200 ms
                                // and lux 70 give 100 + (20*200 - 20*100)/50 = 140 ms.
                                expTimeMs = y0 + ((((int) luxIndex - lowerLuxStage) * y1) - (((int) luxIndex - lowerLuxStage) * y0)) / (upperLuxStage - lowerLuxStage);
                            }
                        }
                    } else {
                        Long expTime = previewResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                        if (expTime != null) {
                            expTimeMs = (int) (expTime / 1000000);
                        }
                    }
                }
                // For example, an exposure of 140 ms over 8 frames adds 1120 ms to the base
                // duration.
                leftTime += expTimeMs * captureFrames;
                LogUtil.d(TAG, "onPreCapture: exp=" + expTimeMs + ",luxIndex=" + luxIndex + ", duration=" + leftTime + ",lls=" + isLLSEnable);
                if (isLLSEnable) {
                    mOutputInterface.postMessageToUi(10303, CameraUiContextCommand.CaptureKind.NIGHT, leftTime, 0);
                }
            }
        }
    }

    /**
     * The shorter overloads default to scale 1, rotation 0 and sRGB.
     */
    public static Bitmap createThumbFromByteBuffer(ByteBuffer buffer, int width, int height) {
        return createThumbFromByteBuffer(buffer, width, height, 1f, 0);
    }

    public static Bitmap createThumbFromByteBuffer(ByteBuffer buffer, int width, int height, int rotate) {
        return createThumbFromByteBuffer(buffer, width, height, 1f, rotate);
    }

    public static Bitmap createThumbFromByteBuffer(ByteBuffer buffer, int width, int height, float scale, int rotate) {
        return createThumbFromByteBuffer(buffer, width, height, scale, rotate, false);
    }

    /**
     * The buffer must hold width*height*4 bytes of ARGB_8888 pixels from its current position, or
     * copyPixelsFromBuffer throws. A second, filtered bitmap is made only when a positive scale
     * other than 1 or a non-zero rotation is requested; rotation comes before scaling. For
     * example, 400x300 with rotation 90 and scale 0.5 yields 150x200.
     */
    public static Bitmap createThumbFromByteBuffer(ByteBuffer buffer, int width, int height, float scale, int rotate, boolean colorSpace) {
        LogUtil.i("AbstractModeImpl", "createThumbFromByteBuffer: colorSpaceP3=" + colorSpace);
        Bitmap resultThumb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888,
                true, ColorSpace.get(colorSpace ? ColorSpace.Named.DISPLAY_P3 : ColorSpace.Named.SRGB));
        resultThumb.copyPixelsFromBuffer(buffer);
        if ((scale > 0 && scale != 1f) || rotate != 0) {
            // copyPixelsFromBuffer advances the buffer, so it is rewound here for callers that
            // read it again; without a transform the position stays advanced.
            buffer.position(0);
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);
            matrix.postScale(scale, scale);
            resultThumb = Bitmap.createBitmap(resultThumb, 0, 0, resultThumb.getWidth(), resultThumb.getHeight(), matrix, true);
        }
        return resultThumb;
    }

    @Override
    public boolean isSupportTapScreenShutter() {
        return !CameraModeTag.isVideoMode(mModeId)
                && !CameraModeTag.isPanoramaMode(mModeId);
    }

    @Override
    public boolean isCaptureAccessible() {
        boolean isAccessible = super.isCaptureAccessible();
        LogUtil.d(TAG, "isCaptureAccessible: capture=" + isAccessible);
        return isAccessible;
    }

    /**
     * The shared post-processing center decides; this only forwards its isFull answer.
     */
    protected boolean isPostProcessingFull() {
        return CapturePostProcessingCenter.getInstance().isFull();
    }

    private boolean isExifDataReady(JpegData jpegData, CaptureResult captureResult) {
        return jpegData != null && captureResult != null;
    }


    @Override
    protected CaptureRequest.Builder createCaptureRequestBuilder(CameraDevice cameraDevice) {
        CaptureRequest.Builder builder =  super.createCaptureRequestBuilder(cameraDevice);
        if (mModuleRequester != null && builder != null){
            mModuleRequester.addSessionTags(builder);
        }
        return builder;
    }

    /**
     * Handle of the perf lock taken in onOpen and released in onClose; it is -1 before the first
     * onOpen.
     */
    public int mPerfLockHandler = -1;
    @Override
    public void onOpen(Bundle bundle){
        super.onOpen(bundle);
        mPerfLockHandler  = CpuScheduler.executeSched("THERMAL_CONFIG_FOR_30FPS",0);
    }
    @Override
    public void onClose(Bundle bundle){
        super.onClose(bundle);
        CpuScheduler.perfLockRelease(mPerfLockHandler);
        Set<String> failIds = AlgoPostTask.clearCollectedTask();
        if(!failIds.isEmpty()){
            for (String id :failIds){
                StoragePacket packet = mStorageMap.remove(id);
                if(packet!= null){
                    LogUtil.d(TAG,"Deleted StoragePacket: " + id + " packet.mData：" + packet);
                    mModuleReference.getStorageProxy().updateImage(packet);
                }
            }
        }
    }

    /**
     * A logical camera, meaning more than one physical id, reports the master camera recommended
     * by the capture result. Otherwise the requester's own camera id is returned.
     */
    public int getPhysicalCameraId(TotalCaptureResult totalCaptureResult){
        int sensorId = mModuleRequester.getCameraId();
        CameraCharacteristics cameraCharacteristics = mModuleReference.getSettingProxy().getCameraCharacteristics();
        String[] idArray = SettingCharacteristics.getPhysicIds(cameraCharacteristics, mModuleReference.getSettingProxy().getCameraId());
        boolean isLogicCam = idArray != null && idArray.length > 1;
        if (isLogicCam) {
            sensorId = SettingCharacteristics.getRecommendMasterCameraId(totalCaptureResult);
        }
        return sensorId;
    }

    @Override
    public boolean needAFLock() {
        return false;
    }

    /**
     * The base answer is always false, so no AF trigger is requested.
     */
    public boolean needAfTrigger(){
        return false;
    }
}

/*
 * Base class for capture modes that turns captured JPEG, raw and video data into storage packets
 * for the storage proxy, and that fills still-capture requests with noise reduction, night scene
 * and remosaic keys chosen from preferences and the last capture result. Photos can be saved in
 * two phases. First, a preview packet is stored whose callback blocks on mProcessedJpegQueue.
 * Later, the final JPEG, or an empty JpegData that cancels it, is put into that queue. mStorageMap
 * links a session id to its pending packet between the phases, and every access to it in this
 * class sits in a synchronized method. The class also drives the LED controller from the flash and
 * timer preferences, and gates capture and mode changes on post-processing load and pending
 * offline captures.
 */
package com.taltato.camera.modeLegacyV2;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Size;

import com.taltato.camera.activity.CameraActivity;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.captureUtil.PostProcessTask;
import com.taltato.camera.modeLegacyV2.usecase.MMFRawImageCapture;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.submode.AbstractMode;
import com.taltato.cameracore.context.module.usecaseV2.ImageCapture;
import com.taltato.cameracore.context.storage.StorageManagerInterface;
import com.taltato.common.ImageBuffer;
import com.taltato.common.preference.CameraPreference;
import com.taltato.common.preference.ListPreference;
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

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class AbstractModeImpl extends AbstractMode {
    private final static String TAG = "AbstractModeImpl";
    /**
     * Pending photo packets keyed by session id: put when only preview data has arrived for a
     * session, removed when the final JPEG or a cancel is delivered to that packet's queue.
     */
    protected Map<String, StoragePacket> mStorageMap = new HashMap<>();

    /**
     * Static, so one value is shared by every mode instance; it starts at 380 and is overwritten
     * from the pref_camera_flash_lux_FRONT preference on the first preview frame and whenever that
     * preference changes.
     */
    public static int sFlashLuxFrontThreshold = 380;

    public AbstractModeImpl(int modeId, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(modeId, moduleReference, moduleRequester);
    }


    /**
     * Runs when preview frames start: closes the LED session for mode 9, panorama modes and the
     * front camera, otherwise opens or closes it from the flash and timer preferences, then
     * reloads the lux threshold and debug flag.
     */
    @Override
    public void onFirstPreviewFrameArrived() {
        String flashValue = getPreferenceValueForKey("pref_camera_flashmode_key");
        String timer = getPreferenceValueForKey("pref_camera_self_timer_key");
        LogUtil.i(TAG, "onFirstPreviewFrameArrived: flash=" + flashValue + ", timer=" + timer);
        if (mModeId == 9 || CameraModeTag.isPanoramaMode(mModeId) || isFrontCam()) {
            mModuleReference.getFeatureManager().getLedController().sendCloseSessionMessage(3);
        } else {
            boolean openled = "led".equals(flashValue);
            // Any timer value other than "0" counts as a countdown, which stops initLedController
            // from closing the LED session when flash is not "led".
            boolean openCountdown = !"0".equals(timer);
            initLedController(openled, openCountdown);
        }
        // Integer.parseInt throws NumberFormatException on a null or non-numeric value, so this
        // preference must always hold a decimal integer.
        sFlashLuxFrontThreshold = Integer.parseInt(getPreferenceValueForKey("pref_camera_flash_lux_FRONT"));
        mDebugMode = "on".equals(getPreferenceValueForKey("pref_debug_setting_key"));
    }


    /**
     * Overload that passes no EXIF tag.
     */
    protected synchronized void addPhotoToStorage(String sessionId, JpegData[] jpegDatas, CaptureResult captureResult, String desc, int orientation, boolean mirror, int filterId, Bitmap qthumb) {
        addPhotoToStorage(sessionId, jpegDatas, captureResult, desc, orientation, mirror, filterId, qthumb, null);
    }

    /**
     * Overload that forces mirror to false and passes no EXIF tag.
     */
    protected synchronized void addPhotoToStorage(String sessionId, JpegData[] jpegDatas, CaptureResult captureResult, String desc, int orientation, int filterId, Bitmap qthumb) {
        addPhotoToStorage(sessionId, jpegDatas, captureResult, desc, orientation, false, filterId, qthumb, null);
    }

    /**
     * Overload that forces mirror to false but passes the EXIF tag through.
     */
    protected synchronized void addPhotoToStorage(String sessionId, JpegData[] jpegDatas, CaptureResult captureResult, String desc, int orientation, int filterId, Bitmap qthumb, String tag) {
        addPhotoToStorage(sessionId, jpegDatas, captureResult, desc, orientation, false, filterId, qthumb, tag);
    }

    /**
     * jpegDatas[0] is the final picture and may be null; jpegDatas[1], when present, is preview
     * data. With one element the picture goes straight to addPhotoAndExifToStorage. With two, a
     * lone preview for a new session is stored and remembered, while a picture gets EXIF and
     * either completes the remembered packet or is stored as a new photo.
     */
    protected synchronized void addPhotoToStorage(String sessionId, JpegData[] jpegDatas, CaptureResult captureResult, String desc, int orientation, boolean mirror, int filterId, Bitmap qthumb, String tag) {

        LogUtil.i(TAG, "addPhotoToStorage:" + sessionId + "    filterId = " + filterId);
        // jpegDatas must have at least one element; an empty array throws
        // ArrayIndexOutOfBoundsException here.
        JpegData pictureData = jpegDatas[0];
        JpegData previewData = null;
        if (jpegDatas.length > 1) {
            previewData = jpegDatas[1];
            LogUtil.d(TAG, "addToStorage: pictureData=" + pictureData + ",previewData=" + previewData + ",captureResult=" + captureResult + ",filterId=" + filterId + ", qthumb=" + qthumb);

            StoragePacket packet = mStorageMap.get(sessionId);
            SettingContextOutInterface settingProxy = mModuleReference.getSettingProxy();
            long curTime = System.currentTimeMillis();
            Location loc = settingProxy.getCurLocation();
            boolean isSecure = settingProxy.isSecureCamera();
            // First phase: only the preview is here and the session has no packet yet. A second
            // preview for a session that already has a packet, or null for both picture and
            // preview, falls through to the warning branch.
            if (pictureData == null && previewData != null && packet == null) {
                StorageManagerInterface storageProxy = mModuleReference.getStorageProxy();
                // The callback set by createPhotoStoragePacket later waits on mProcessedJpegQueue
                // for the final JPEG that the second phase delivers.
                StoragePacket photoStoragePacket = createPhotoStoragePacket();
                photoStoragePacket.mUri = null;
                photoStoragePacket.mPath = null;
                photoStoragePacket.mCaptureResult = captureResult;
                photoStoragePacket.mPreviewDataForGallery = previewData;
                photoStoragePacket.mPreviewData =  previewData;
                // The date is only filled in when the packet from the storage proxy does not
                // already carry a positive one.
                if (photoStoragePacket.mDate <= 0) photoStoragePacket.mDate = curTime;
                photoStoragePacket.mFilterId = filterId;
                photoStoragePacket.mLocation = loc;
                photoStoragePacket.isSecure = isSecure;
                photoStoragePacket.mIsSavePreviewData = true;
                photoStoragePacket.mDescription = desc;
                photoStoragePacket.mShot2See = true;
                photoStoragePacket.mNeedCreateThumbnail = false;
                photoStoragePacket.mQuickThumb = qthumb;
                storageProxy.addImage(photoStoragePacket);
                // Remembered so that the later call carrying pictureData for this session
                // completes this packet instead of storing a second photo.
                mStorageMap.put(sessionId, photoStoragePacket);
                LogUtil.i(TAG, "addPhotoToStorage: mStorageMap.put=" + mStorageMap);
            } else if (pictureData != null) {
                // Without a capture result, location, description, time and tag are written into
                // the JPEG bytes and the bytes are replaced; with one, orientation, mirror and
                // result metadata are added through addExifMessage.
                if (captureResult == null) {
                    LogUtil.i(TAG, "addPhotoToStorage: captureResult == null, read and write exif");
                    byte[] bytes = Util.writeSomeInfoToExif(pictureData.getBytes(), loc, desc, curTime, tag);
                    pictureData.setBytes(bytes);
                } else {
                    LogUtil.i(TAG, "addPhotoToStorage: ori=" + orientation + ", mirror=" + mirror);
                    pictureData.addExifMessage(curTime, orientation, mirror, loc, captureResult, tag);
                }
                // Second phase: filterId and desc only overwrite the packet's values when they
                // carry something (a positive id, non-empty text), then the bytes go into the
                // packet's queue and the session entry is dropped.
                if (packet != null) {
                    if (filterId > 0) packet.mFilterId = filterId;
                    if (!TextUtils.isEmpty(desc)) packet.mDescription = desc;
                    updatePhotoToStorage(packet, pictureData);
                    mStorageMap.remove(sessionId);
                    LogUtil.i(TAG, "addPhotoToStorage: mStorageMap.removed=" + mStorageMap);
                } else {
                    // No preview packet exists for this session, so the picture is stored as a
                    // standalone photo with no burst values and with thumbnail update on.
                    addPhotoToStorage(pictureData, desc);
                }
            } else {
                LogUtil.w(TAG, "addPhotoToStorage: skipped cause data not ready");
            }
        }else {
            LogUtil.d(TAG, "addToStorage: pictureData=" + pictureData + ",captureResult=" + captureResult + ",filterId=" + filterId);
            // Single-element input is stored only when both the picture and the capture result are
            // non-null; otherwise nothing is saved.
            addPhotoAndExifToStorage(pictureData, captureResult, filterId, tag);
        }
    }

    /**
     * Cancels a pending session: the entry is removed and an empty JpegData is queued, so the
     * packet's callback returns at once without image data. Unknown session ids are ignored.
     */
    protected synchronized void deletePhotoFromStorage(String sessionId) {
        LogUtil.i(TAG, "deletePhotoFromStorage:" + sessionId);
        StoragePacket packet = mStorageMap.remove(sessionId);
        if (packet != null) updatePhotoToStorage(packet, null);
    }

    /**
     * First phase for post-process tasks: the thumbnail is stored and the returned packet is
     * attached to the task, so updatePhotoToStorage(PostProcessTask) can later complete it. Null
     * or failed tasks get no packet.
     */
    public void addPreviewToStorage(PostProcessTask postProcessTask) {
        LogUtil.d(TAG, "addPreviewToStorage: " + postProcessTask);
        if (postProcessTask != null && !postProcessTask.isCaptureFailed()) {
            // Only the first capture result is used, and an empty list passes null; getDesc() must
            // not return null because toString() is called on it.
            StoragePacket packet = addPreviewToStorage(postProcessTask.getThumb(), postProcessTask.getThumbJpeg(), postProcessTask.getCaptureResults().size() > 0 ? postProcessTask.getCaptureResults().get(0) : null, postProcessTask.getDesc().toString(), postProcessTask.getFilterId());
            postProcessTask.setPacket(packet);
        } else {
            LogUtil.w(TAG, "addPreviewToStorage: skip capture failed postProcessTask:" + postProcessTask);
        }
    }
    /**
     * Builds the same preview packet as the first phase of the session-based addPhotoToStorage,
     * but does not put it in mStorageMap; the caller keeps the returned packet instead.
     */
    protected StoragePacket addPreviewToStorage(Bitmap qthumb, JpegData previewData, CaptureResult captureResult, String desc, int filterId){
        LogUtil.d(TAG, "addPreviewToStorage: ");
        StorageManagerInterface storageProxy = mModuleReference.getStorageProxy();
        SettingContextOutInterface settingProxy = mModuleReference.getSettingProxy();
        long curTime = System.currentTimeMillis();
        Location loc = settingProxy.getCurLocation();
        boolean isSecure = settingProxy.isSecureCamera();
        StoragePacket photoStoragePacket = createPhotoStoragePacket();
        photoStoragePacket.mUri = null;
        photoStoragePacket.mPath = null;
        photoStoragePacket.mCaptureResult = captureResult;
        photoStoragePacket.mPreviewDataForGallery = previewData;
        photoStoragePacket.mPreviewData =  previewData;
        if (photoStoragePacket.mDate <= 0) photoStoragePacket.mDate = curTime;
        photoStoragePacket.mFilterId = filterId;
        photoStoragePacket.mLocation = loc;
        photoStoragePacket.isSecure = isSecure;
        photoStoragePacket.mIsSavePreviewData = true;
        photoStoragePacket.mDescription = desc;
        photoStoragePacket.mShot2See = true;
        photoStoragePacket.mNeedCreateThumbnail = false;
        photoStoragePacket.mQuickThumb = qthumb;
        storageProxy.addImage(photoStoragePacket);
        return photoStoragePacket;
    }

    /**
     * Second phase for post-process tasks. Only a non-null JPEG buffer is handled; other formats
     * are ignored. The packet attached to the task wins over one found under its session id, and
     * the session entry is removed either way. Without any packet, non-null bytes are stored as a
     * new photo.
     */
    public synchronized void updatePhotoToStorage(PostProcessTask postProcessTask) {
        LogUtil.d(TAG, "updatePhotoToStorage: " + postProcessTask);
        ImageBuffer buffer = postProcessTask.getResultImageBuffer();
        if (buffer != null && ImageFormat.JPEG == buffer.getFormat()) {
            StorageManagerInterface storageProxy = mModuleReference.getStorageProxy();
            StoragePacket packet = postProcessTask.getPacket();
            StoragePacket beforePacket = mStorageMap.remove(postProcessTask.getSessionId());
            LogUtil.i(TAG,"updatePhotoToStorage: mStorageMap.remove=" + mStorageMap);
            if (packet == null) packet = beforePacket;
            LogUtil.i(TAG, "updatePhotoToStorage: " + packet);
            if (packet != null) {
                byte[] data = buffer.getBytes();
                try {
                    // If interrupted, nothing is queued, and unless something else arrives the
                    // packet's callback waits until its 40-second poll times out.
                    packet.mProcessedJpegQueue.put(new JpegData(data, buffer.getWidth(), buffer.getHeight()));
                } catch (InterruptedException e) {
                    LogUtil.e(TAG, "updatePhotoToStorage: ", e);
                }
            } else {
                byte[] data = buffer.getBytes();
                if (data != null) {
                    addPhotoToStorage(new JpegData(data, buffer.getWidth(), buffer.getHeight()));
                }
            }
        }
    }

    /**
     * Cancel counterpart of updatePhotoToStorage(PostProcessTask): same packet lookup and session
     * removal, but it queues a JpegData with null bytes and -1 size, so the waiting callback
     * returns without data.
     */
    public synchronized void deletePhotoFromStorage(PostProcessTask postProcessTask){
        StoragePacket packet = postProcessTask.getPacket();
        StoragePacket beforePacket = mStorageMap.remove(postProcessTask.getSessionId());
        LogUtil.i(TAG,"deletePhotoFromStorage: mStorageMap.remove=" + mStorageMap);
        if (packet == null) {
            packet = beforePacket;
        }
        if (packet != null) {
            try {
                packet.mProcessedJpegQueue.put(new JpegData(null, -1, -1));
            } catch (InterruptedException e) {
                LogUtil.e(TAG, "deletePhotoFromStorage: ", e);
            }
        }
    }

    /**
     * Delivers the final JPEG to a pending packet; null data becomes an empty JpegData (null
     * bytes, -1 size), which the packet callback treats as no picture. packet must not be null.
     */
    public void updatePhotoToStorage(StoragePacket packet, JpegData data) {
        LogUtil.d(TAG, "updatePhotoToStorage: " + packet.mUri);
        JpegData d;
        try {
            if (data == null) {
                d = new JpegData(null, -1, -1);
            } else {
                d = data;
            }
        packet.mProcessedJpegQueue.put(d);
        } catch (InterruptedException e) {
            LogUtil.e(TAG, "onPreJpegPictureCallback: ", e);
        }
    }

    /**
     * Same as the two-argument version, but it first replaces the packet's capture result, so the
     * packet carries captureResult instead of the one set in the preview phase.
     */
    public void updatePhotoToStorage(StoragePacket packet, JpegData data, CaptureResult captureResult) {
        LogUtil.i(TAG, "updatePhotoToStorage: ");
        JpegData d;
        try {
            if (data == null) {
                d = new JpegData(null, -1, -1);
            } else {
                d = data;
            }
            packet.mCaptureResult = captureResult;
            packet.mProcessedJpegQueue.put(d);
        } catch (InterruptedException e) {
            LogUtil.e(TAG, "onPreJpegPictureCallback: ", e);
        }
    }

    @Override
    protected StoragePacket addPhotoToStorage(JpegData pictureData) {
        // Burst index and id 0 mean no burst, so the packet's burst fields are left untouched.
        return addPhotoToStorage(pictureData, 0, 0, "", true);
    }

    @Override
    protected StoragePacket addPhotoToStorage(JpegData pictureData, String desc) {
        return addPhotoToStorage(pictureData, 0, 0, desc, true);
    }

    @Override
    protected StoragePacket addPhotoToStorage(JpegData pictureData, String desc, boolean updateThumbnail) {
        return addPhotoToStorage(pictureData, 0, 0, desc, updateThumbnail);
    }

    @Override
    protected StoragePacket addPhotoToStorage(JpegData pictureData, int burstShotIndex, long burstShotId, String desc, boolean updateThumbnail) {
        StorageManagerInterface storageProxy = mModuleReference.getStorageProxy();
        StoragePacket photoStoragePacket = storageProxy.getPhotoStoragePacket();
        photoStoragePacket.mUri = null;
        photoStoragePacket.mPath = null;
        photoStoragePacket.mData = pictureData.getBytes();
        photoStoragePacket.mDate = System.currentTimeMillis();
        photoStoragePacket.mOrientation = Util.getJpegExifOrientation(pictureData.getBytes());
        SettingContextOutInterface settingProxy = mModuleReference.getSettingProxy();
        photoStoragePacket.mLocation = settingProxy.getCurLocation();
        photoStoragePacket.isSecure = settingProxy.isSecureCamera();
        photoStoragePacket.mDescription = desc;
        // The post-process watermark flag is only set for the "hdr" description, and it is true
        // only with the HDR algorithm config, a caller that is not third party, and a positive
        // watermark status.
        if ("hdr".equals(desc)) {
            photoStoragePacket.mPostProcessWaterMark = ProductConfig.isSupportMtkHDRAlgo && !isThirdParty() && mModuleRequester.getWaterMarkStatus() > 0;
        }
        photoStoragePacket.mUpdateThumbnail = updateThumbnail;
        photoStoragePacket.mNeedCreateThumbnail = updateThumbnail;
        // Both burst values must be positive; the 0 defaults from the shorter overloads skip this.
        if (burstShotIndex > 0 && burstShotId > 0) {
            photoStoragePacket.mBurstShotIndex = burstShotIndex;
            photoStoragePacket.mBurstShotId = burstShotId;
        }
        // sSupportP3 is cleared for every mode id other than 0, 10 and 9, and also when
        // isUltraHdrOrSnapShut() is true; otherwise the packet keeps the value it came with.
        if (mModeId != 0 && mModeId != 10 && mModeId != 9){
            photoStoragePacket.sSupportP3 = false;
        }
        if (pictureData.isUltraHdrOrSnapShut()){
            photoStoragePacket.sSupportP3 = false;
        }
        storageProxy.addImage(photoStoragePacket);
        return photoStoragePacket;
    }

    @Override
    protected void addVideoToStorage(Uri uri, int videoFileType, String desc) {
        // Defaults to not a short video with duration -1.
        addVideoToStorage(uri, videoFileType, false, -1, desc);
    }

    @Override
    protected void addVideoToStorage(Uri uri, int videoFileType, boolean isShortVideo, long durationMs, String desc) {
        LogUtil.d(TAG, "addVideoToStorage: dur=" + durationMs + ",desc=" + desc);
        StorageManagerInterface storageProxy = mModuleReference.getStorageProxy();
        StoragePacket videoStoragePacket = storageProxy.getVideoStoragePacket();
        // A null uri keeps whatever mUri the packet already holds.
        if (uri != null) videoStoragePacket.mUri = uri;
        String fileSuffix = Utils.getFileSuffix(videoFileType);
        videoStoragePacket.mDescription = desc;
        String videoPath = storageProxy.generateVideoFileName(fileSuffix, videoStoragePacket.mDescription);
        // The title is the file name between the last '/' and the last '.'; for example
        // "/dir/clip.mp4" gives "clip". The path must contain a '.' after its last '/', or
        // substring throws.
        int indexOf = videoPath.lastIndexOf(".");
        int startIndex = videoPath.lastIndexOf("/");
        videoStoragePacket.mPath = videoPath;
        videoStoragePacket.mDate = System.currentTimeMillis();
        videoStoragePacket.mTitle = videoPath.substring(startIndex + 1, indexOf);
        videoStoragePacket.mVideoDuration = durationMs;
        videoStoragePacket.mMimeType = Utils.getFileMimeType(videoFileType);
        videoStoragePacket.mOrientation = 0;
        SettingContextOutInterface settingProxy = mModuleReference.getSettingProxy();
        videoStoragePacket.mLocation = settingProxy.getCurLocation();
        videoStoragePacket.isSecure = settingProxy.isSecureCamera();
        videoStoragePacket.isShortVideo = isShortVideo;
        storageProxy.addVideo(videoStoragePacket);
    }

    /**
     * Stores raw bytes with their dimensions and an empty description; unlike the DNG variant, it
     * sets no location, capture result or characteristics.
     */
    protected void addRawPhotoToStorage(RawData rawData) {
        StorageManagerInterface storageProxy = mModuleReference.getStorageProxy();
        StoragePacket rawStoragePacket = storageProxy.getRawStoragePacket();
        rawStoragePacket.mUri = null;
        rawStoragePacket.mPath = null;
        rawStoragePacket.mDate = System.currentTimeMillis();
        rawStoragePacket.mDescription = "";
        rawStoragePacket.mData = rawData.getBytes();
        rawStoragePacket.mWidth = rawData.getWidth();
        rawStoragePacket.mHeight = rawData.getHeight();
        storageProxy.addImage(rawStoragePacket);
    }

    /**
     * Stores raw data tagged "DNG" together with the capture result, camera characteristics and
     * location; it returns false and stores nothing when rawData or captureResult is null.
     */
    protected boolean addRawDNGPhotoToStorage(RawData rawData, CameraCharacteristics cc, CaptureResult captureResult) {
        if (rawData != null && captureResult != null) {
            StorageManagerInterface storageProxy = mModuleReference.getStorageProxy();
            StoragePacket rawStoragePacket = storageProxy.getRawStoragePacket();
            rawStoragePacket.mUri = null;
            rawStoragePacket.mPath = null;
            rawStoragePacket.mDate = System.currentTimeMillis();
            rawStoragePacket.mDescription = "DNG";
            rawStoragePacket.mData = rawData.getBytes();
            rawStoragePacket.mWidth = rawData.getWidth();
            rawStoragePacket.mHeight = rawData.getHeight();
            rawStoragePacket.mLocation = mModuleReference.getSettingProxy().getCurLocation();
            rawStoragePacket.mCaptureResult = captureResult;
            rawStoragePacket.mCameraCharacteristics = cc;
            storageProxy.addImage(rawStoragePacket);
            return true;
        }
        return false;
    }

    /**
     * Adds the current time, orientation 0, location and result metadata as EXIF, then stores the
     * photo; it does nothing unless both jpegData and captureResult are non-null.
     */
    protected void addPhotoAndExifToStorage(JpegData jpegData, TotalCaptureResult captureResult, int filterId) {
        if (isExifDataReady(jpegData, captureResult)) {
            jpegData.addExifMessage(System.currentTimeMillis(), 0, mModuleReference.getSettingProxy().getCurLocation(), captureResult);
            addPhotoToStorage(jpegData);
        }
    }

    /**
     * Variant that also writes the tag and passes mirror as false; the same null rule applies.
     */
    protected void addPhotoAndExifToStorage(JpegData jpegData, CaptureResult captureResult, int filterId, String tag) {

        if (isExifDataReady(jpegData, captureResult)) {
            jpegData.addExifMessage(System.currentTimeMillis(), 0, false, mModuleReference.getSettingProxy().getCurLocation(), captureResult, tag);
            addPhotoToStorage(jpegData);
        }
    }

    protected boolean applyCaptureKeys(CaptureRequest.Builder captureBuilder, CaptureResult captureResult, boolean opening) {
        // Defaults: not night HDR and no LLHDR request.
        return applyCaptureKeys(captureBuilder, captureResult, false, opening, false);
    }

    protected boolean applyCaptureKeys(CaptureRequest.Builder captureBuilder, CaptureResult captureResult, boolean isNightHdr, boolean opening) {
        // Defaults to no LLHDR request outside night HDR.
        return applyCaptureKeys(captureBuilder, captureResult, isNightHdr, opening, false);
    }

    /**
     * Chooses MFNR, LLHDR and remosaic for a still capture from preferences and the scene reported
     * in captureResult, writes the matching request keys and returns whether MFNR is on. A null
     * result leaves the builder untouched and returns false. If a key is missing, the
     * IllegalArgumentException skips the remaining sets and the MFNR value reached so far is
     * returned.
     */
    protected boolean applyCaptureKeys(CaptureRequest.Builder captureBuilder, CaptureResult captureResult, boolean isNightHdr, boolean opening, boolean needLlhdr) {
        if (captureResult == null) {
            LogUtil.i(TAG, "applyCaptureKeys: skipped as captureResult == null");
            return false;
        }
        // MFNR starts on only when opening is true and the MFNR preference is "on"; the later
        // steps can only turn it off.
        boolean isMfnr = opening && ("on".equals(getPreferenceValueForKey("pref_photo_mfnr_key")));
        try {
            int currentSceneMods = SettingCharacteristics.getDetectedNtScene(captureResult);//sceneMode
            boolean isLLhdr = false;
            // In night HDR, MFNR survives only together with LLHDR, which needs the rear camera
            // and a detected LLHDR scene. Example: rear camera, MFNR on, scene LLHDR gives both
            // true; scene SUPERNIGHT gives both false.
            if (isNightHdr) {
                LogUtil.i(TAG, "applyCaptureKeys: NT_NIGHT_SCENE_MODE =" + currentSceneMods);

                boolean isMasterCamera10X = !isFrontCam() && currentSceneMods != SettingCharacteristics.NightSceneMode.NONE.ordinal();
                isLLhdr = isMfnr && isMasterCamera10X && (currentSceneMods == SettingCharacteristics.NightSceneMode.LLHDR.ordinal());
                isMfnr = isMfnr && isLLhdr;
            } else {
                // Outside night HDR, the standard scene mode is switched off for this request.
                captureBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
            }

           // Outside night HDR, LLHDR is requested for any of these three low-light scenes when
           // needLlhdr is set, and MFNR is not tied to it. In night HDR this block changes
           // nothing.
           if (currentSceneMods == SettingCharacteristics.NightSceneMode.LLHDR.ordinal()
                            || currentSceneMods == SettingCharacteristics.NightSceneMode.DARKVISION.ordinal()
                            || currentSceneMods == SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal()) {
                if (!isNightHdr && needLlhdr) {
                    isLLhdr = true;
                }
           }

            String flashMode = getPreferenceValueForKey("pref_camera_flashmode_key");
            // Both "on" and "torch" count as flash here; "led" does not.
            boolean openFlash = "on".equals(flashMode) || "torch".equals(flashMode);

            ListPreference highFrontResPref = (ListPreference) getPreferenceForKey("pref_camera_high_picture_size_key");
            // Remosaic is wanted for the front camera when the product config enables it by
            // default, or when the high-resolution preference is "on" and enabled, but never with
            // night HDR or flash. The preference must exist, because it is cast and dereferenced.
            boolean openRemosaic = ((isFrontCam() && ProductConfig.isSupportFrontCamUseQCFASizeDefault) || ("on".equals(highFrontResPref.getValue()) && highFrontResPref.isEnabled())) && !isNightHdr && !openFlash;
            boolean useRemosaic = false;
            if (openRemosaic) {
                try {
                    // Remosaic is used only when the result reports status 1; a missing key is
                    // caught here, so the other keys are still written.
                    Integer remosaicStatus = captureResult.get(SettingCharacteristics.NT_REMOSAIC_STATUS);
                    LogUtil.i(TAG, "applyCaptureKeys: NT_REMOSAIC_STATUS=" + remosaicStatus);
                    if (remosaicStatus != null && remosaicStatus == 1) useRemosaic = true;
                } catch (IllegalArgumentException e) {
                    LogUtil.w(TAG, "applyCaptureKeys: NT_REMOSAIC_STATUS not exist");
                }
            }
            if (useRemosaic) isMfnr = false; // remosaic不开MFNR
            if(openFlash) {
                LogUtil.i(TAG, "applyCaptureKeys: CONTROL_ENABLE_ZSL==false");
                // ZSL is only changed when flash is on; otherwise the builder keeps its existing
                // value.
                captureBuilder.set(CaptureRequest.CONTROL_ENABLE_ZSL,false);
            }
            captureBuilder.set(SettingCharacteristics.NT_REMOSAIC_CAPTURE_KEY, useRemosaic ? 1 : 0);
            // Example: night HDR off, needLlhdr true and scene DARKVISION asks for LLHDR here, not
            // DARKVISION.
            captureBuilder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, isLLhdr ? SettingCharacteristics.NightSceneMode.LLHDR.ordinal() : SettingCharacteristics.NightSceneMode.NONE.ordinal());
            captureBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, isMfnr ? CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY : CaptureRequest.NOISE_REDUCTION_MODE_FAST);
            captureBuilder.set(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, isMfnr ? (byte) 1 : (byte) 0);
            // Keeps the final decisions for the debug output of this mode.
            mDebugString = " MFNR=" + isMfnr + ", LLHDR=" + isLLhdr + ", remosaic=" + useRemosaic;
            LogUtil.i(TAG, "applyCaptureKeys:" + mDebugString);
        } catch (IllegalArgumentException e) {
            LogUtil.w(TAG, "capture can`t find vendor tag: " + SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION);
        }
        return isMfnr;
    }

    /**
     * Sets the sensor pixel mode for the named physical camera when remosaic is wanted. It uses
     * the same front-camera and preference test as applyCaptureKeys, but without the night HDR and
     * flash exclusions. When remosaic is not wanted, the builder is left as it is.
     */
    protected void applyPixelModeCaptureKeys(CaptureRequest.Builder captureBuilder, ImageCapture imageCapture, String currentCammer) {
        ListPreference highFrontResPref = (ListPreference) getPreferenceForKey("pref_camera_high_picture_size_key");
        boolean openRemosaic = ((isFrontCam() && ProductConfig.isSupportFrontCamUseQCFASizeDefault) || ("on".equals(highFrontResPref.getValue()) && highFrontResPref.isEnabled()));
        if (openRemosaic){
            Size output = new Size(imageCapture.getImageReader().getWidth(), imageCapture.getImageReader().getHeight());
            int pixelMode = mModuleReference.getSettingProxy().getPixelMode(output, imageCapture.getImageReader().getImageFormat()); //根据size和format获取pixelmode
            LogUtil.i(TAG, "applyPixelModeCaptureKeys: cameraId = " + currentCammer + "   pixelMode = " + pixelMode);
            captureBuilder.setPhysicalCameraKey(CaptureRequest.SENSOR_PIXEL_MODE, pixelMode, currentCammer);
        }
    }

    /**
     * After the base handling, a switch to the front camera closes the LED session, while a switch
     * to the rear camera leaves it as it was.
     */
    @Override
    public void onCameraIdWillChange(int cameraId) {
        super.onCameraIdWillChange(cameraId);
        handleLedCameraIdChanged(isFrontCam());
    }

    /**
     * Keeps the LED state, debug flag and front lux threshold in step with preference edits; any
     * other key only passes through the LED handler, which ignores it.
     */
    @Override
    public void onSharedPreferenceChanged(String key, String value) {
        handleLedSharedPreferenceChanged(key, value);
        if ("pref_debug_setting_key".equals(key)) {
            mDebugMode = "on".equals(value);
        } else if ("pref_camera_flash_lux_FRONT".equals(key)) {
            sFlashLuxFrontThreshold = Integer.parseInt(value);
        }
    }

    /**
     * Rear camera only: LED flash records a tracking event, opens the LED session and turns all
     * lights on; with neither LED flash nor a timer the session is closed; a timer without LED
     * flash changes nothing.
     */
    private void initLedController(boolean openled, boolean openCountdown) {
        LogUtil.d(TAG, "LedDebug: initLedController: flashLedStatus:" + openled + ", countDownLedStatus:" + openCountdown);
        if (!isFrontCam()) {
            if (openled) {
                mModuleReference.getCameraDataTracking().trackingData("led_fill_light", 1);
                mModuleReference.getFeatureManager().getLedController().sendOpenSessionMessage(3);
                mModuleReference.getFeatureManager().getLedController().sendTurnOnAllLightMessage(3);
            }
            if (!openled && !openCountdown) {
                mModuleReference.getFeatureManager().getLedController().sendCloseSessionMessage(3);
            }
        }
    }

    /**
     * Hands LED shutdown to the controller's onClose.
     */
    public void releaseLedController() {
        LogUtil.d(TAG, "LedDebug:ReleaseLedController in abstractMode");
        mModuleReference.getFeatureManager().getLedController().onClose();
    }


    /**
     * Only the flash-mode key matters: "led" opens the session and turns all lights on, and any
     * other value turns the lights off before closing the session. This path does not check for
     * the front camera. key and value must not be null.
     */
    private void handleLedSharedPreferenceChanged(String key, String value) {
        if (key.equals("pref_camera_flashmode_key")) {
            if (value.equals("led")) {
                LogUtil.d(TAG, "LedDebug: open LED");
                mModuleReference.getCameraDataTracking().trackingData("led_fill_light", 1);
                mModuleReference.getFeatureManager().getLedController().sendOpenSessionMessage(3);
                mModuleReference.getFeatureManager().getLedController().sendTurnOnAllLightMessage(3);
            } else {
                mModuleReference.getFeatureManager().getLedController().sendTurnOffAllLightMessage(3);
                mModuleReference.getFeatureManager().getLedController().sendCloseSessionMessage(3);
            }
        }
    }

    /**
     * Only the front camera triggers a close here.
     */
    private void handleLedCameraIdChanged(boolean isFrontCam) {
        if (isFrontCam) {
            mModuleReference.getFeatureManager().getLedController().sendCloseSessionMessage(3);
        }
    }

    /**
     * Gets a photo packet and attaches the callback that finishes the second phase: process blocks
     * its calling thread for up to 40 seconds for the first JpegData on mProcessedJpegQueue, then
     * copies its bytes and size into the packet. An empty JpegData or a timeout leaves mData unset
     * and only logs, and exceptions are logged, not rethrown.
     */
    protected StoragePacket createPhotoStoragePacket() {
        StoragePacket photoStoragePacket = mModuleReference.getStorageProxy().getPhotoStoragePacket();
        photoStoragePacket.mCallback = new StoragePacketCallback() {
            @Override
            public void process(StoragePacket packet) {
                try {
                    LogUtil.i(TAG, "addPhotoToStorage waiting photo+++: ");
                    JpegData jpegData = packet.mProcessedJpegQueue.poll(40, TimeUnit.SECONDS);
                    if (jpegData != null && jpegData.getBytes() != null) {
                        packet.mData = jpegData.getBytes();
                        packet.mWidth = jpegData.getWidth();
                        packet.mHeight = jpegData.getHeight();
                    } else {
                        LogUtil.w(TAG, "addPhotoToStorage: waiting timeout");
                    }
                    LogUtil.i(TAG, "addPhotoToStorage waiting photo---: ");
                } catch (Exception e) {
                    LogUtil.e(TAG, "addPhotoToStorage: ", e);
                }
            }
        };
        return photoStoragePacket;
    }

    public static Bitmap createThumbFromByteBuffer(ByteBuffer data, int width, int height) {
        // No scaling and no rotation, so the copied source bitmap is returned as is.
        return createThumbFromByteBuffer(data, width, height, 1f, 0);
    }

    /**
     * Copies ARGB_8888 pixels from data into a width by height bitmap, so data needs at least
     * width*height*4 bytes from its current position. Example: 400x300 data, scale 0.5 and
     * orientation 90 are rotated to 300x400, then halved to 150x200.
     */
    public static Bitmap createThumbFromByteBuffer(ByteBuffer data, int width, int height, float scaleFactor, int orientation) {
        Bitmap source = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        source.copyPixelsFromBuffer(data);
        // && binds tighter than ||, so a transform is built for any non-zero orientation, or for a
        // positive scale other than 1; a zero or negative scale with orientation 0 returns the
        // source unscaled.
        if (scaleFactor > 0 && scaleFactor != 1f || orientation != 0) {
            // Rewinds data, whose position copyPixelsFromBuffer moved forward.
            data.position(0);
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            matrix.postScale(scaleFactor, scaleFactor);
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        } else {
            return source;
        }
    }

    @Override
    public boolean isSupportTapScreenShutter() {
        return !CameraModeTag.isVideoMode(mModeId) && !CameraModeTag.isPanoramaMode(mModeId);
    }

    @Override
    public boolean isCaptureAccessible() {
        boolean isPostProcessFull = isPostProcessingFull();
        boolean captureAccessible = super.isCaptureAccessible();
        LogUtil.d(TAG, "isCaptureAccessible: capture=" + captureAccessible + ",full=" + isPostProcessFull);
        return captureAccessible && !isPostProcessFull;
    }

    /**
     * Asks the process-wide CapturePostProcessingCenter singleton; subclasses can override this to
     * use their own limit.
     */
    protected boolean isPostProcessingFull() {
        return CapturePostProcessingCenter.getInstance().isFull();
    }

    /**
     * Records the shutter time on the activity's capture timing info, and does nothing without a
     * module reference or an activity. getActivity() must return a CameraActivity, or the cast
     * throws.
     */
    public void setShutterTimeStamp() {
        if (mModuleReference != null) {
            CameraActivity activity = (CameraActivity) mModuleReference.getActivity();
            if (activity != null)
                activity.captureTimeInfo.setShutterTimeStamp(System.currentTimeMillis());
        }
    }

    @Override
    public boolean isChangeModeAccessible(String modeValue) {
        boolean isChangeMode = super.isChangeModeAccessible(modeValue);
        CameraPreference fpsPreference = mModuleReference.getSettingProxy().getCameraPreference("pref_video_fps_key");
        String defaultValue = fpsPreference.getDataDepotValue();
        String fpsValue = fpsPreference.getValue();
        CameraPreference qualityPreference = mModuleReference.getSettingProxy().getCameraPreference("pref_video_quality_key");
        String qualityValue = qualityPreference.getValue();
        int currentMode = CameraModeTag.getSubModeByName(modeValue);
        boolean isUHD = 5 == currentMode;
        // Either the current fps value or its data-depot value being "60" is enough.
        boolean uHD60fps = "8".equals(qualityValue) && ("60".equals(fpsValue) || "60".equals(defaultValue));
        LogUtil.i(TAG, "modeValue:" + modeValue + ", isChangeMode:" + isChangeMode + ", uhd60fps:" + uHD60fps);
        if (isUHD && uHD60fps) {
            // Only allow the switch once no MMF offline capture is pending
            return isChangeMode && MMFRawImageCapture.getMMFOfflineCount() == 0;
        }
        return isChangeMode;
    }

    @Override
    public boolean needAFLock() {
        return false;
    }

    /**
     * No AF trigger by default; subclasses override this to request one.
     */
    public boolean needAfTrigger() {
        return false;
    }


    /**
     * Returns the module's camera id, or the master id recommended by captureResult when the
     * logical camera exposes more than one physical id. Example: two physical ids use the result's
     * id, while null or a single id keeps the module's id.
     */
    public int getPhysicalCameraId(TotalCaptureResult captureResult){
        int currentCamera = mModuleRequester.getCameraId();
        String[] physicalIds = SettingCharacteristics.getPhysicIds(mModuleReference.getSettingProxy().getCameraCharacteristics(), mModuleReference.getSettingProxy().getCameraId());
        boolean isMulticamera = physicalIds != null && physicalIds.length > 1;
        if (isMulticamera){
            currentCamera = SettingCharacteristics.getRecommendMasterCameraId(captureResult);
        }
        return currentCamera;
    }

    /**
     * Both must be non-null for EXIF to be written and the photo stored.
     */
    private boolean isExifDataReady(JpegData jpegData, CaptureResult captureResult) {
        return jpegData != null && captureResult != null;
    }
}

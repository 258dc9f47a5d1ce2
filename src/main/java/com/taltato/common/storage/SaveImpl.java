package com.taltato.common.storage;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.DngCreator;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Video;
import android.text.TextUtils;
import android.util.Size;

import androidx.documentfile.provider.DocumentFile;

import com.adobe.xmp.XMPException;
import com.bravimex.utils.exif.ExifInterface;
import com.taltato.common.MotionPhotoData;
import com.taltato.common.R;
import com.taltato.common.google.android.apps.photos.api.generate.OemXmpBuilder;
import com.taltato.common.google.android.apps.photos.api.generate.XmpUtil;
import com.taltato.common.motion.MotionPhotoMaker;
import com.taltato.common.motion.MotionPhotoRecord;
import com.taltato.common.preference.DefaultPreferenceUtils;
import com.taltato.common.reflect.ApiHelper;
import com.taltato.common.refocus.BokehPhotoAttribute;
import com.taltato.common.refocus.parser.DualBokehProcessInfo;
import com.taltato.common.refocus.parser.OfflineBokehInfo;
import com.taltato.common.refocus.parser.RefocusUtils;
import com.taltato.common.refocus.parser.Utils;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.utils.CommonUtil;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.StorageTools;
import com.taltato.common.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Each instance holds its own processing record, name creators, scanner connection and video
 * descriptor. Only the reflected ICC method is cached statically and shared across instances.
 */
public class SaveImpl {

    private static final String TAG = "SaveImpl";

    /**
     * Built on first use from ContextUtil.sAppContext, which the Application sets at start, not
     * when SaveImpl is loaded.
     */
    public static final class ProviderUris {
        /**
         * Media ids are appended to PROCESSING_URI by insertProcessingMedia and
         * deleteProcessingMedia, so both methods address the same provider row for one capture.
         */
        public static final String PROVIDER_URI = "content://" + ContextUtil.sAppContext.getString(R.string.provider_authority) + "/";
        public static final String PROCESSING_URI =  PROVIDER_URI + "processing" + File.separator;
        public static final String FILTER_URI = PROVIDER_URI + "filter" + File.separator;
    }
    /**
     * These type codes are passed to StoragePathManager to choose a file extension and MIME type.
     * JPG is used for every processed image; RAW and DNG are used only by the raw save path.
     */
    public static final int PICTURE_TYPE_DNG = 18;
    public static final int PICTURE_TYPE_JPG = 16;
    public static final int PICTURE_TYPE_RAW = 17;

    /**
     * These are the column keys of the ContentValues sent to the processing provider. KEY_DESC is
     * added only when the packet has a non-empty description.
     */
    public static final String KEY_TEMP_FILE_PATH = "temp-file-path";
    public static final String DESC_MOTION_PHOTO = "motion-photo";
    public static final String KEY_DESC = "temp-file-desc";

    /**
     * FILE_TYPE_PHOTO and FILE_TYPE_VIDEO are the keys of the name-creator map built in
     * createName. FILE_TYPE_RAW has no entry there.
     */
    public static final int FILE_TYPE_PHOTO = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
    public static final int FILE_TYPE_VIDEO = 2;
    public static final int FILE_TYPE_RAW = 3;

    /**
     * CACHE_PREFIX and PREVIEW_PREFIX are joined to the media id to name cache files. For media id
     * 123 the names are "cache-123" and "preview-123".
     */
    public static final String CACHE_PREFIX = "cache-";
    public static final String PREVIEW_PREFIX = "preview-";
    /**
     * Set by initProcessMedia and cleared by releaseProcessMedia; at most one capture is tracked
     * as processing at a time.
     */
    private ProcessingMedia mProcessingMedia;

    /**
     * 150 × 1024 × 1024 = 157,286,400 bytes. The L suffixes make the multiplication happen in long
     * arithmetic.
     */
    public static final long RECORD_LOW_STORAGE_THRESHOLD = 150L * 1024L * 1024L;

    /**
     * Appended to temporary video paths only when ProductConfig reports no MediaStore support.
     */
    private static final String TEMP_SUFFIX = ".tmp";

    /**
     * Created on the first call to createName and reused after that; each key maps to one creator
     * built from a format string resource.
     */
    private HashMap<Integer, StorageTools.ImageFileNameCreator> mFileNameHashMap;

    /**
     * Used as the monitor between scanMediaFile, which waits on it, and the scanner callback,
     * which notifies it once the connection is up.
     */
    private final Object mLock = new Object();

    private MediaScannerConnection mScannerConnection;
    private Context mAppContext;
    private ContentResolver mResolver;
    private StoragePathManager mDirManager;
    private RefocusUtils mRefocusUtils;
    /**
     * Holds the URI from the last insertToDatabase that did not throw or the last successful
     * saveVideoFile; getSaveUri returns it.
     */
    private Uri mSaveUri;
    /**
     * Kept open so that the raw FileDescriptor handed out by generateFileDescriptor stays valid.
     * It is closed when a new one replaces it or in unInit.
     */
    private ParcelFileDescriptor mVideoPfd;

    /**
     * Storing the application context means the instance does not keep a caller's Activity alive.
     * RefocusUtils is created here, so mRefocusUtils is set before any bokeh method runs.
     */
    public SaveImpl(Context context, StoragePathManager dirManager) {
        mAppContext = context.getApplicationContext();
        mResolver = mAppContext.getContentResolver();
        mDirManager = dirManager;
        getRefocusUtils();
    }

    /**
     * Frees only the refocus helper. The scanner and the video descriptor are released by unInit
     * instead.
     */
    public void release() {
        if (mRefocusUtils != null) {
            mRefocusUtils.release();
        }
    }

    public void unInit(){
        unRegisterMediaScanner();
        Util.closeSilently(mVideoPfd);
        mVideoPfd = null;
        LogUtil.d(TAG, "onDestroy");
    }

    /**
     * Does nothing when the scanner was never registered; saveVideoFile registers it only under a
     * product flag. If the connection is not yet up, the method waits at most 3000 ms for
     * onMediaScannerConnected and then tries once more. If the scanner is still not connected, the
     * file is not scanned and no error is reported.
     */
    private void scanMediaFile(String path, String mimeType) {
        if (mScannerConnection != null) {
            if (mScannerConnection.isConnected()) {
                mScannerConnection.scanFile(path, mimeType);
            } else {
                LogUtil.w(TAG, "scanFile, not connected...wait...");
                synchronized (mLock) {
                    try {
                        // wait releases mLock while blocking, so the callback can take the lock
                        // and notify. The wait can also end early without a notify, and the
                        // isConnected check after it covers that case.
                        mLock.wait(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (mScannerConnection.isConnected()) {
                    mScannerConnection.scanFile(path, mimeType);
                }
            }
        }
    }

    private void registerMediaScanner() {
        if (mScannerConnection == null) {
            // The client only wakes a thread waiting in scanMediaFile. Scan completion is logged
            // and not waited on.
            MediaScannerConnection.MediaScannerConnectionClient conn = new MediaScannerConnection.MediaScannerConnectionClient(){
                @Override
                public void onMediaScannerConnected() {
                    LogUtil.d(TAG, "onMediaScannerConnected");
                    synchronized (mLock) {
                        mLock.notify();
                    }
                }

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    LogUtil.d(TAG, "onScanCompleted, path = " + path + ", uri = " + uri);
                }
            };
            // connect is asynchronous, so the first scanFile after registration usually goes
            // through the wait branch of scanMediaFile.
            mScannerConnection = new MediaScannerConnection(mAppContext, conn);
            mScannerConnection.connect();
        }
    }

    private void unRegisterMediaScanner() {
        if (mScannerConnection != null) {
            mScannerConnection.disconnect();
        }
    }

    /**
     * Called from the constructor, so the null checks matter only if the field is cleared
     * elsewhere. The lock is on this instance.
     */
    private void getRefocusUtils() {
        if (mRefocusUtils == null) {
            synchronized (this) {
                if (mRefocusUtils == null) {
                    mRefocusUtils = new RefocusUtils(ProductConfig.isMyOSGallryExist, ProductConfig.isSPRD);
                }
            }
        }
    }

    /**
     * True when StoragePathManager's current mount point index is 0; every other index returns
     * false.
     */
    public boolean isPacketWillSaveToPhone() {
        return mDirManager.getMountPointIndex() == 0;
    }

    /**
     * Runs only when mPath is null, so a packet with a preset path keeps its title and MIME type
     * unchanged. The title is the date-based name plus any description suffix, for example base
     * "T" with description "motion-photo" becomes "T_MP". The path and MIME type come from
     * StoragePathManager using the JPG type.
     */
    public void generateImageFilePathIfNull(StoragePacket p) {
        if (p.mPath == null) {
            p.mTitle = generateFileName(p);
            p.mTitle = renameTitleForDesc(p.mTitle, p.mDescription);
            p.mPath = mDirManager.generateFilepath(mDirManager.generateFileName(p.mTitle, PICTURE_TYPE_JPG));
            p.mMimeType = mDirManager.generateMimeType(PICTURE_TYPE_JPG);
            LogUtil.d(TAG, "generateImageFilePathIfNull, path = " + p.mPath + ", title = " + p.mTitle);
        } else {
            LogUtil.d(TAG, "generateImageFilePathIfNull, path exist, path = " + p.mPath + ", title = " + p.mTitle);
        }
    }

    /**
     * A burst frame, which has both index and id greater than 0, gets p.mDate overwritten with the
     * burst id. Every frame of that burst then shares one base time, and the index tells them
     * apart. For example id 5000 with index 3 calls the continuous-name variant with (5000, 3).
     * Any other packet uses index 0 and a plain date name. The changed mDate also becomes
     * DATE_TAKEN later.
     */
    public String generateFileName(StoragePacket p) {
        String fileName;
        if (p.mBurstShotIndex > 0 && p.mBurstShotId > 0) {
            p.mDate = p.mBurstShotId;
            fileName = createName(FILE_TYPE_PHOTO, p.mDate, p.mBurstShotIndex);
        } else {
            fileName = createName(FILE_TYPE_PHOTO, p.mDate,  0);
        }
        return fileName;
    }

    /**
     * A null or empty description leaves the title unchanged. "motion-photo" adds "_MP". Every
     * other description, including the four listed cases, adds "_" plus the description, so "T"
     * with "HDR" gives "T_HDR".
     */
    private String renameTitleForDesc(String orignalTitle, String description) {
        String result;
        result = orignalTitle;
        LogUtil.d(TAG, "renameTitleForDesc orignalTitle:" + orignalTitle + ",description:" + description);
        if (!TextUtils.isEmpty(description)) {
            switch (description) {
                case DESC_MOTION_PHOTO:
                    result += "_MP";
                    break;
                case "MFNR":
                case "HDR":
                case "LLHDR":
                case "Remosaic":
                    result += "_"+description;
                    break;

                default:
                    result += "_"+description;
            }
        }
        return result;
    }

    /**
     * Sets p.mMimeType as a side effect. It passes type 0 rather than one of the PICTURE_TYPE
     * constants to generateFileName, so the extension is whatever StoragePathManager returns for
     * 0.
     */
    String generateFilteredImageOutputPath(StoragePacket p) {
        String path;
        p.mMimeType = mDirManager.generateMimeType(PICTURE_TYPE_JPG);
        path = mDirManager.generateFilterOutputPath(mDirManager.generateFileName(p.mTitle, 0));
        return path;
    }

    /**
     * The burst id string is "BURST" plus the id, for example 42 becomes "BURST42", and index 1
     * marks the primary frame. p.mData is passed as both arguments to writeXMPMeta. processData
     * calls this only after withXmpSegment has put the XMP segment into p.mData. False means an
     * XMPException; writeXMPMeta's own boolean is only logged.
     */
    private boolean writeBurstXmpData(StoragePacket p) {
        OemXmpBuilder builder = new OemXmpBuilder();
        String burstId = "BURST" + String.valueOf(p.mBurstShotId);
        builder.setBurstId(burstId);

        if (p.mBurstShotIndex == 1) {
            builder.setIsPrimaryInBurst(true);
        } else {
            builder.setIsPrimaryInBurst(false);
        }

        try {
            boolean result = XmpUtil.writeXMPMeta(p.mData, p.mData, builder.build());
            LogUtil.d(TAG, "writeXMPMeta p.mPath = " + p.mPath + ", burstId = " + burstId + ", result = " + result);
        } catch (XMPException e) {
            LogUtil.e(TAG, "write xmp data error, path = " + p.mPath, e);
            return false;
        }
        return true;
    }

    /**
     * This overload has no index parameter, so the primary flag comes from the burst id itself
     * being 1. Destination and thumbnail arrays are passed separately.
     */
    private boolean writeBurstXmpData(long burstId, byte[] dstData, byte[] thumbnailData) {
        OemXmpBuilder builder = new OemXmpBuilder();
        String burstIdStr = "BURST" + String.valueOf(burstId);
        builder.setBurstId(burstIdStr);

        if (burstId == 1) {
            builder.setIsPrimaryInBurst(true);
        } else {
            builder.setIsPrimaryInBurst(false);
        }

        try {
            boolean result = XmpUtil.writeXMPMeta(dstData, thumbnailData, builder.build());

            LogUtil.d(TAG, "writeXMPMeta burstId = " + burstIdStr + ", result = " + result);
        } catch (XMPException e) {
            LogUtil.e(TAG, "write xmp data error", e);
            return false;
        }

        return true;
    }

    /**
     * Skips packets that are not part of a burst (id ≤ 0). The XMP is written through the resolver
     * to the DocumentFile's URI instead of into a byte array. Errors are only logged, and the
     * caller gets no result.
     */
    private void writeBurstXmpDataToSdCard(StoragePacket p, DocumentFile file) {
        if (p.mBurstShotId <= 0) {
            return;
        }

        OemXmpBuilder builder = new OemXmpBuilder();
        String burstId = "BURST" + String.valueOf(p.mBurstShotId);
        builder.setBurstId(burstId);

        if (p.mBurstShotIndex == 1) {
            builder.setIsPrimaryInBurst(true);
        } else {
            builder.setIsPrimaryInBurst(false);
        }

        try {
            // write burst xmp data to sd card
            boolean result = XmpUtil.writeXMPMetaToSdCard(p.mPath, mAppContext.getContentResolver(), file.getUri(), builder.build());
            LogUtil.d(TAG, "writeBurstXmpDataToSdCard  p.mPath = " + p.mPath + ", burstId = " + burstId + ", result = " + result);
        } catch (XMPException e) {
            LogUtil.e(TAG, "write xmp data to sdcard error, path = " + p.mPath, e);
        }
    }

    /**
     * Preview data gets a fresh EXIF block holding only the orientation. A refocus shot without
     * bokeh post-processing has its orientation rewritten and its description changed to
     * "refocus_ok". A burst shot gets the burst XMP in an XMP segment. p.mData is replaced only
     * by a non-empty result, so a failure keeps the original bytes.
     */
    private void processData(StoragePacket p) {
        byte[] processedData = null;
        if (p.mIsSavePreviewData) {
            ExifInterface exif = new ExifInterface();
            exif.setTag(exif.buildTag(ExifInterface.TAG_ORIENTATION,
                    new Short[]{ExifInterface.getOrientationValueForRotation(p.mOrientation)}));

            // The EXIF writer stream wraps tmpOut. Writing the original JPEG through it produces a
            // JPEG whose EXIF block contains only the orientation tag built above.
            ByteArrayOutputStream tmpOut = new ByteArrayOutputStream();
            OutputStream out = exif.getExifWriterStream(tmpOut);
            try {
                out.write(p.mData);
                out.flush();
                processedData = tmpOut.toByteArray();
            } catch (IOException e) {
                LogUtil.w(TAG, "exif write error", e);
                Utils.closeSilently(out);
            }
        } else if ("refocus".equals(p.mDescription) && !ProductConfig.isSupportBokehPostProcess) {
            // The description changes before the rewrite, so it reads "refocus_ok" even if
            // writeExifOrientation throws and the bytes keep their old orientation.
            p.mDescription = "refocus_ok";
            try {
                LogUtil.i(TAG, "processData: refocus without postProcess, rewrite jpeg orientation = " + p.mOrientation);
                processedData = RefocusUtils.writeExifOrientation(p.mData, p.mData, p.mOrientation);
            } catch (IOException e) {
                LogUtil.e(TAG, "processData: rewrite jpeg orientation failed", e);
            }
        }

        if (p.mBurstShotId > 0) {
            // A burst frame is wrapped from the edited bytes if an earlier branch produced them,
            // otherwise from the original. p.mData must be assigned before writeBurstXmpData,
            // because that method reads and writes p.mData.
            processedData = XmpUtil.withXmpSegment(processedData != null ? processedData : p.mData);
            p.mData = processedData;
            boolean xmpRet = writeBurstXmpData(p);
            LogUtil.i(TAG, "processData: writeBurstXmpData = " + xmpRet);
        }

        // Applies the preview or refocus result. For a burst frame p.mData was already set above,
        // so assigning it again changes nothing.
        if (processedData != null && processedData.length > 0) {
            p.mData = processedData;
        }
    }

    /**
     * The public path passes the JPG type, so only JPEG saves can get the Display P3 re-encode.
     */
    public boolean writeImageFileToStorageCore(StoragePacket packet) {
        return writeImageFileToStorageCore(packet, PICTURE_TYPE_JPG);
    }

    /**
     * The RAW type skips the P3 block, so raw bytes go to the URI unchanged.
     */
    boolean writeRawFileToStorageCore(StoragePacket packet) {
        return writeImageFileToStorageCore(packet, PICTURE_TYPE_RAW);
    }

    //for P3 compatible
    private static Method mMethodRewriteIccProfile;
    /**
     * The ICC rewrite runs only for JPEG when the remote config flag equals 1, the packet supports
     * P3, and no filter is applied (mFilterId ≤ 0). It is a static method, so it is invoked with a
     * null target, and its output replaces packet.mData. The bytes are then written to
     * packet.mUri, not packet.mPath. The result is false when the data or URI is null or both
     * write attempts fail.
     */
    private boolean writeImageFileToStorageCore(StoragePacket packet, int fileType) {

        //for P3 compatible
        if (PICTURE_TYPE_JPG == fileType && NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1
                && packet.sSupportP3 && packet.mFilterId <= 0) {
            if (mMethodRewriteIccProfile == null) {
                try {
                    mMethodRewriteIccProfile = ApiHelper.getMethod("android.graphics.YuvImage","rewriteIccProfile", byte[].class, ColorSpace.class, int.class, int.class, int.class, OutputStream.class);
                    mMethodRewriteIccProfile.setAccessible(true);
                    LogUtil.d(TAG, "mMethodRewriteIccProfile:" + mMethodRewriteIccProfile);
                } catch (Exception e) {
                    e.printStackTrace();
                    mMethodRewriteIccProfile = null;
                    LogUtil.e(TAG, "rewriteIccProfile E ", e);
                }
            }
            if (mMethodRewriteIccProfile != null) {
                // A bounds-only decode reads the JPEG header to fill width and height without
                // allocating pixels. The sizes are stored on the packet, so later steps reuse
                // them.
                if ((packet.mHeight == 0 || packet.mWidth == 0) && packet.mData != null) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(packet.mData, 0, packet.mData.length, opts);
                    packet.mWidth = opts.outWidth;
                    packet.mHeight = opts.outHeight;
                }
                if (packet.mWidth != 0 && packet.mHeight != 0) {
                    ByteArrayOutputStream jOut = new ByteArrayOutputStream();
                    ApiHelper.invokeMethod(mMethodRewriteIccProfile, null, new Object[]{packet.mData, ColorSpace.get(ColorSpace.Named.DISPLAY_P3), packet.mWidth, packet.mHeight
                            , 90, jOut});
                    // From here on, the bytes written and any later size or EXIF handling use the
                    // re-encoded JPEG.
                    packet.mData = jOut.toByteArray();
                    LogUtil.d(TAG, "writeImageFileToStorageCore, MethodRewriteIccProfile END");
                }
            }
        }

        // A MediaStore row must already exist in packet.mUri. Callers insert it first, or reuse
        // the row created when the preview was saved.
        return SaveImpl.this.saveImageToDisk(packet.mData, packet.mUri);
    }

    /**
     * The path is the chosen directory plus the current time in milliseconds plus ".jpg", for
     * example ".../1700000000000.jpg". saveTempData uses only the last segment as DISPLAY_NAME,
     * and RELATIVE_PATH decides where the row is stored. On success the path is also stored in
     * p.mTempDataPath; on failure the method returns null.
     */
    public String savePreviewPictureData(StoragePacket p) {
        boolean                     result = true;
        String previewDir = p.isSdCard ? mDirManager.getSdCardFileDirectory() + "/" + System.currentTimeMillis() :
                mDirManager.getPhoneDCIMDirectory() + "/" + System.currentTimeMillis();
        String path = previewDir + ".jpg";
        // saveTempData returns true when saving failed
        result = saveTempData(p, path);

        if (result) {
            return null;
        }

        p.mTempDataPath = path;

        return path;
    }

    /**
     * Inserts a pending image row for a capture that is still processing, so the gallery can show
     * a placeholder right away. The full JPEG and the optional preview are copied to cache files
     * keyed by the new media id. The Video.Media width and height keys are the same MediaColumns
     * names used for images. If the insert returns null, no cache file or processing record is
     * made and null is returned.
     */
    protected Uri addPreviewDataToStorage(Context context, StoragePacket packet, JpegData jpegData) {
        byte[] data = jpegData.getBytes();
        ContentValues cValues = new ContentValues();
        long now = System.currentTimeMillis();
        Uri uri = null;
        LogUtil.i(TAG, "addPreviewDataToStorage: dateTaken=" + packet.mDate
                + "curTime=" + now
                +  ", thumb=" + jpegData);

        cValues.put(ImageColumns.DATE_TAKEN, packet.mDate);
        cValues.put(ImageColumns.MIME_TYPE, "image/jpeg");
        cValues.put(ImageColumns.RELATIVE_PATH, StorageTools.RELATIVE_PATH);
        cValues.put(ImageColumns.DISPLAY_NAME, packet.mTitle);
        cValues.put(MediaStore.Video.Media.WIDTH, jpegData.getWidth());
        cValues.put(MediaStore.Video.Media.HEIGHT, jpegData.getHeight());

        cValues.put(MediaStore.Images.Media.IS_PENDING, 1);

        Uri insertUrl = packet.isSdCard ? mDirManager.getSdCardImageContentUrl() :
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        uri = mResolver.insert(insertUrl, cValues);

        packet.mUri = uri;
        String uriFilePath = null;
        if (packet.mUri != null) {
            // The write descriptor is opened and closed again right away. A null result or an
            // IOException is only logged, and the method goes on to create the cache files.
            try (ParcelFileDescriptor ignored = mResolver.openFileDescriptor(packet.mUri, "w")) {
                if (ignored == null) {
                    LogUtil.e(TAG, "MediaStore URI created but fd is not created "
                            + uri);
                }

            } catch (IOException e) {
                LogUtil.e(TAG, "MediaStore URI created but failed to open fd for "
                        + uri);
            }
        }
        if (packet.mUri != null) {
            // For media id 123 the JPEG goes to "cache-123" and any preview bytes to
            // "preview-123". The JPEG cache path becomes mTempDataPath and is registered with the
            // processing provider.
            File file = SaveImplService.generateCacheFileForName(context,
                    data, CACHE_PREFIX + packet.mUri.getLastPathSegment());

            if (packet.mPreviewData != null && packet.mPreviewData.getBytes() != null) {
                SaveImplService.generateCacheFileForName(context,
                        packet.mPreviewData.getBytes(), PREVIEW_PREFIX + packet.mUri.getLastPathSegment());
            }
            uriFilePath = file.getPath();
            packet.mTempDataPath = uriFilePath;
            insertProcessingMedia(packet, packet.mTempDataPath, true);
            if (ProductConfig.isNothingGalleryExist) {
                notifyGallery(packet.mUri.getLastPathSegment());
            }
            // Records the pending media id in preferences; deleteProcessingMedia resets it to an
            // empty string.
            DefaultPreferenceUtils.getInstance(ContextUtil.sAppContext)
                    .set("preview_processing_id", packet.mUri.getLastPathSegment());
        }

        return uri;
    }

    /**
     * The file is written under the phone DCIM directory as "thumbnail-" plus a random UUID and
     * synced before returning. The File is returned even if the write failed, so callers have to
     * check that it exists.
     */
    File saveThumbnailTempData(byte[] data) {

        File file = generateTempThumbFile();
        if (!saveImageToDisk(data, file.getAbsolutePath())) {
            LogUtil.e(TAG, "save preview picture data fail.");
        }
        return file;
    }

    private File generateTempThumbFile(){
        return new File(mDirManager.getPhoneDCIMDirectory() + File.separator + "thumbnail-"+ UUID.randomUUID());
    }

    /**
     * Returns only a unique path, with a random UUID name and no extension, in the phone DCIM
     * directory. Nothing is created on disk.
     */
    File generateTempFile(){
        return new File(mDirManager.getPhoneDCIMDirectory() + File.separator + UUID.randomUUID());
    }

    /**
     * Returns true on failure and false on success, the reverse of saveImageToDisk. The row is
     * inserted as pending, and on a failed write it is deleted and p.mUri is cleared.
     */
    private boolean saveTempData(StoragePacket p, String path) {
        final ContentValues values = new ContentValues();
        values.put(ImageColumns.DATE_MODIFIED, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        values.put(ImageColumns.DATE_TAKEN, p.mDate);
        values.put(ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(ImageColumns.RELATIVE_PATH, StorageTools.RELATIVE_PATH);
        // The display name is everything after the last slash, for example "1700000000000.jpg".
        values.put(ImageColumns.DISPLAY_NAME, path.substring(path.lastIndexOf("/") + 1));
        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        Uri insertUrl = p.isSdCard ? mDirManager.getSdCardImageContentUrl() :
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        p.mUri = mResolver.insert(insertUrl, values);

        if (p.mUri != null) {
            // The processing record is registered only for preview data and only after the insert
            // produced a URI.
            if (p.mIsSavePreviewData) {
                insertProcessingMedia(p, path, true);
            }
        }

        // saveImageToDisk returns false for a null URI, so a failed insert is reported the same
        // way as a failed write.
        boolean result = saveImageToDisk(p.mData, p.mUri);

        LogUtil.d(TAG, "saveTempData , result = " + result);
        if(!result) {
            LogUtil.e(TAG, "save preview picture data fail." + p.mUri);
            if (p.mUri != null) {
                mResolver.delete(p.mUri, null, null);
            }
            p.mUri = null;
            return true;
        }
        return false;
    }

    public Uri getSdCardImageContentUri() {
        return mDirManager.getSdCardImageContentUrl();
    }


    /**
     * The order matters. The path and title must exist before processData and the insert, and
     * processData runs before the insert so SIZE comes from the final bytes when mJpegData is
     * null. If the insert throws, nothing is written. If the insert returned a null URI, the write
     * fails and neither branch below runs.
     */
    public void saveNormalPictureData(StoragePacket p) {
        generateImageFilePathIfNull(p);
        processData(p);

        if (!insertToDatabase(p)) {
            LogUtil.e(TAG, "save image to database failed.");
            return;
        }

        boolean saveResult = writeImageFileToStorageCore(p);
        LogUtil.d(TAG, Thread.currentThread().getName() + ", save image to storage ret = " + saveResult + ", save path " + p.mPath);
        if (!saveResult && p.mUri != null) {
            LogUtil.w(TAG, "save image failed, and delete database related records:" + p.mUri);
            mResolver.delete(p.mUri, null, null);
            p.mUri = null;
        } else if (saveResult) {
            // Clearing IS_PENDING publishes the finished file to other apps. It is done only after
            // all bytes are written, so readers never see a partial JPEG.
            ContentValues v = new ContentValues(1);
            v.put(ImageColumns.IS_PENDING, 0);
            mResolver.update(p.mUri, v, null);
            mResolver.notifyChange(p.mUri, null);

            Util.broadcastNewMedia(mAppContext, p.mUri);

            if (ProductConfig.isNothingGalleryExist) {
                notifyGallery(p.mUri.getLastPathSegment());
            }
        }
    }


    /**
     * Insert processing media for preview.
     */
    public void insertProcessingMedia(StoragePacket p, String tempDataPath, boolean tempThumb) {
        if (p == null || p.mUri == null) {
            LogUtil.w(TAG, "insert processing media, packet = " + p);
            return;
        }

        initProcessMedia(p.mUri);

        if (tempThumb) {
            ContentValues cValues = new ContentValues();
            cValues.put(KEY_TEMP_FILE_PATH, tempDataPath);
            if (!TextUtils.isEmpty(p.mDescription)) {
                cValues.put(KEY_DESC, p.mDescription);
            }
            long processingMediaId = ContentUris.parseId(p.mUri);
            Uri processingMediaUri = Uri.parse(ProviderUris.PROCESSING_URI + processingMediaId);
            LogUtil.d(TAG, "insert processing media, id = " + processingMediaId + ", uri = " + processingMediaUri);
            Uri rUri = null;
            try {
                rUri = mResolver.insert(processingMediaUri, cValues);
                p.mProcessingMediaUri = processingMediaUri;
                LogUtil.i(TAG, "insert processing media, rUri = " + rUri);
            } catch (Exception e) {
                LogUtil.e(TAG, "insert processing media failed, e = ", e);
            }

            // Notifies on the media URI, not the processing URI, so observers of the MediaStore
            // row reload and pick up the processing state.
            mResolver.notifyChange(p.mUri, null);
        }
    }

    /**
     * Calls the provider method "notifyChange" with the media id in a Bundle. Any exception from
     * the call, such as no provider answering the authority, is logged, and the save goes on.
     */
    public void notifyGallery(String mediaId) {
        LogUtil.i(TAG, "[Camera] notifyGallery, mediaId: " + mediaId + " ++");
        Uri contentUri = Uri.parse("content://com.taltato.gallery.provider.CameraMediaProcessingContentProvider");
        Bundle bundle = new Bundle();
        bundle.putString("mediaId", mediaId);
        try {
            mResolver.call(contentUri, "notifyChange", null, bundle);

        } catch (Exception e) {
            LogUtil.e(TAG, "[Camera] notifyGallery, e: " + e);
        }
        LogUtil.i(TAG, "[Camera] notifyGallery, mediaId: " + mediaId + " --");
    }

    /**
     * Clears the in-memory ProcessingMedia first, whichever capture it belonged to, then deletes
     * the provider row found by the same id mapping used in insertProcessingMedia. The preference
     * is reset and the media URI notified even if the delete threw.
     */
    public void deleteProcessingMedia(StoragePacket p) {
        if (p == null || p.mUri == null) {
            LogUtil.w(TAG, "delete processing media, packet = " + p);
            return;
        }

        releaseProcessMedia();

        long processingMediaId = ContentUris.parseId(p.mUri);
        Uri processingMediaUri = Uri.parse(ProviderUris.PROCESSING_URI + processingMediaId);
        LogUtil.i(TAG, "delete processing media, id = " + processingMediaId + ", processingUri = " + processingMediaUri);

        try {
            int delNum = mResolver.delete(processingMediaUri, null, null);
            LogUtil.i(TAG, "delete processing media, delNum = " + delNum);
        } catch (Exception e) {
            LogUtil.e(TAG, "delete processing media failed, e = ", e);
        }

        DefaultPreferenceUtils.getInstance(ContextUtil.sAppContext)
                .set("preview_processing_id", "");
        mResolver.notifyChange(p.mUri, null);
    }

    /**
     * Looks for dump files in "dual_camera_dump" under primary external storage. Each name is
     * sorted into the first category whose substring it contains. Sorting each list by path pairs
     * the i-th main, sub and ext files. The counts of main, sub and ext files must match and be at
     * least 1, and at least one calibration file is required. Otherwise the method returns without
     * processing anything.
     */
    public void processBokehDataOffline() {
        String pathName = Environment.getExternalStorageDirectory().getPath(); // 获取主存储块的路径 sdcard0
        File file3 = new File(pathName, "dual_camera_dump");
        if (!file3.exists()) {
            LogUtil.w(TAG, "[processBokehDataOffline] /sdcard/dual_camera_dump not exist");
            return;
        }
        File[] files = file3.listFiles();
        if (files == null || files.length == 0) {
            LogUtil.w(TAG, "processBokehDataOffline no file in dir");
            return;
        }

        List<File> mainYuvFiles = new ArrayList<>();
        List<File> subYuvFiles = new ArrayList<>();
        List<File> caliDatas = new ArrayList<>();
        List<File> extFiles = new ArrayList<>();

        for (File tFile : files) {
            if (tFile.getName().contains("inputMainImg")) {
                mainYuvFiles.add(tFile);
            } else if (tFile.getName().contains("inputSubImg")) {
                subYuvFiles.add(tFile);
            } else if (tFile.getName().contains(".data")) {
                caliDatas.add(tFile);
            } else if (tFile.getName().contains("extInfo")) {
                extFiles.add(tFile);
            }
        }
        Collections.sort(mainYuvFiles);
        Collections.sort(subYuvFiles);
        Collections.sort(extFiles);
        if (mainYuvFiles.size() == 0 || mainYuvFiles.size() != subYuvFiles.size() ||
                mainYuvFiles.size() != extFiles.size() || caliDatas.size() < 1) {
            LogUtil.w(TAG, "[processBokehDataOffline] dump data error");
            return;
        }

        LogUtil.d(TAG, "[processBokehDataOffline] mainYuvFiles = " + mainYuvFiles + ", subYuvFiles = "
                + subYuvFiles + ", caliDatas = " + caliDatas + ", extFiles = " + extFiles);

        OfflineBokehInfo info = new OfflineBokehInfo();
        // A calibration file whose name contains "otp" sets OTP data and any other sets golden
        // data. With several files of one kind, the last one in listing order wins.
        for (File tFile : caliDatas) {
            if (tFile.getName().contains("otp")) {
                info.setOtpCaliData(readFileBytes(tFile));
            } else {
                info.setGoldenCaliData(readFileBytes(tFile));
            }
        }
        // The same info object is reused for each frame, and its fields are overwritten each time.
        // The loop stops at the first unreadable frame or null result. Frames already saved stay
        // saved.
        for (int i = 0; i < mainYuvFiles.size(); i++) {
            LogUtil.d(TAG, "[processBokehDataOffline] start i = " + i);
            File mainYuvFile = mainYuvFiles.get(i);
            info.setMainYuvData(readFileBytes(mainYuvFile));
            File subYuvFile = subYuvFiles.get(i);
            info.setSubYuvData(readFileBytes(subYuvFile));
            File extInfoFile = extFiles.get(i);
            info.setExtInfo(readFileBytes(extInfoFile));
            makeOfflineBokehInfo(info, mainYuvFile.getName(), subYuvFile.getName(), extInfoFile.getName());
            if (info.getMainYuvData() == null || info.getSubYuvData() == null || info.getExtInfo() == null) {
                LogUtil.w(TAG, "[processBokehDataOffline] yuv data is null");
                break;
            }
            byte[] result = mRefocusUtils.processDataOffline(info);
            if (result == null) {
                break;
            }
            saveBokehOfflineDataToDatabase(info, result);
            LogUtil.d(TAG, "[processBokehDataOffline] end i = " + i);
        }
    }

    /**
     * The file path is built from a fixed Camera directory plus a fresh date-based name, and DATA
     * is set to it directly. The row is inserted before the bytes are written by path. The insert
     * result is only logged, and the row has no IS_PENDING value.
     */
    private void saveBokehOfflineDataToDatabase(OfflineBokehInfo info, byte[] result) {
        ContentValues values = new ContentValues();
        long date = System.currentTimeMillis();
        String title = createName(FILE_TYPE_PHOTO, date, 0);
        String displayName = mDirManager.generateFileName(title, PICTURE_TYPE_JPG);
        String saveFilePath = "/storage/emulated/0/DCIM/Camera/" +displayName;
        LogUtil.d(TAG, "[saveBokehOfflineDataToDatabase] save offline data name = " + saveFilePath);
        values.put(ImageColumns.DATA, saveFilePath);
        values.put(ImageColumns.TITLE, title);
        values.put(ImageColumns.DISPLAY_NAME, displayName);
        values.put(ImageColumns.BUCKET_ID, -1739773001);
        values.put(ImageColumns.BUCKET_DISPLAY_NAME, "Camera");
        values.put(ImageColumns.DATE_TAKEN, date);
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        values.put(ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(ImageColumns.ORIENTATION, info.getCaptureOrientation());
        values.put(ImageColumns.SIZE, result.length);
        values.put(ImageColumns.WIDTH, info.getMainYuvWidth());
        values.put(ImageColumns.HEIGHT, info.getMainYuvHeight());
        Uri uri = mResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        LogUtil.d(TAG, "[saveBokehOfflineDataToDatabase] insertUri = " + uri);
        saveImageToDisk(result, saveFilePath);
    }

    /**
     * Fields are split on '_' and read by position. For example
     * "inputMainImg_4000x3000_4032_5_100_90_x" gives a 4000×3000 main image, stride 4032, blur 5,
     * ISO 100 and orientation 90. For the sub image, fields 1, 2 and 4 are read and field 3 is
     * skipped. Field 1 of the ext name is read as a size, for example "1200x800" gives focus point
     * (1200, 800). A name with too few fields or non-numeric parts throws, and nothing here
     * catches it.
     */
    private void makeOfflineBokehInfo(OfflineBokehInfo info, String name1, String name2, String name3) {
        String[] maninfo = name1.split("_");
        Size mainYuvSize = Size.parseSize(maninfo[1]);
        info.setMainYuvWidth(mainYuvSize.getWidth());
        info.setMainYuvHeight(mainYuvSize.getHeight());
        info.setMainStride(Integer.parseInt(maninfo[2]));
        info.setBlurLevel(Integer.parseInt(maninfo[3]));
        info.setMainIso(Integer.parseInt(maninfo[4]));
        info.setCaptureOrientation(Integer.parseInt(maninfo[5]));

        String[] subinfo = name2.split("_");
        Size subYuvSize = Size.parseSize(subinfo[1]);
        info.setSubYuvWidth(subYuvSize.getWidth());
        info.setSubYuvHeight(subYuvSize.getHeight());
        info.setSubStride(Integer.parseInt(subinfo[2]));
        info.setSubIso(Integer.parseInt(subinfo[4]));

        Size extSize = Size.parseSize(name3.split("_")[1]);
        info.setFocusX(extSize.getWidth());
        info.setFocusY(extSize.getHeight());
    }

    /**
     * Process dual bokeh photo here and save to storage.
     */
    public boolean processDualBokehPhotoAndSaved(StoragePacket p) {
        LogUtil.d(TAG, "process dual bokeh photo and saved");
        processDualBokehPhoto(p);
        if (!writeImageFileToStorageCore(p)) {
            LogUtil.e(TAG, "process dual bokeh photo, save image failed");
            return false;
        }
        updateProcessingMediaToDatabase(p);
        return true;
    }

    private void processDualBokehPhotoByApp(StoragePacket p) {
        // mCustomAttribute must be a BokehPhotoAttribute, otherwise the cast throws. The callback
        // changes the packet in place before a path is assigned.
        BokehPhotoAttribute attr = (BokehPhotoAttribute) p.mCustomAttribute;
        attr.mCallback.process(p);
        generateImageFilePathIfNull(p);
    }

    private void processDualBokehPhoto(StoragePacket p) {
        BokehPhotoAttribute attr = (BokehPhotoAttribute) p.mCustomAttribute;
        // process type 1 is handled by the app, anything else by the HAL
        if (attr.mProcessType == 1) {
            processDualBokehPhotoByApp(p);
        } else {
            processDualBokehPhotoByHal(p);
        }
    }

    /**
     * The HAL source JPEG and its capture orientation come from the attribute, and that
     * orientation is used for both the database and EXIF fields. On failure the original data is
     * saved and the description is cleared. Location, description and date are then written into
     * EXIF, and the dimensions are decoded when missing.
     */
    private void processDualBokehPhotoByHal(StoragePacket p) {
        BokehPhotoAttribute attr = (BokehPhotoAttribute) p.mCustomAttribute;
        byte[] originData = attr.mDualBokehData;
        int captureOrientation = attr.mDualBokehOrientation;

        DualBokehProcessInfo info = new DualBokehProcessInfo();
        info.setSourceJpegData(originData);
        info.setOrientationInDatabase(captureOrientation);
        info.setOrientationInExif(captureOrientation);
        info.setJpegWidth(p.mWidth);
        info.setJpegHeight(p.mHeight);
        // "mmssSSS" turns minute 34, second 56, millisecond 789 into 3456789. The largest value is
        // 5959999, so parseInt cannot overflow.
        SimpleDateFormat sdf = new SimpleDateFormat("mmssSSS", Locale.getDefault());
        int processId = Integer.parseInt(sdf.format(new Date()));
        info.setProcessId(processId);
        byte[] dstBuff = mRefocusUtils.processBokehData(info);
        boolean bokehResult = info.getProcessResult();
        LogUtil.d(TAG, "processDualBokehPhotoAndSaved bokeh result = " + bokehResult);
        p.mDescription = bokehResult ? "refocus_ok" : "";
        if (!bokehResult) {
            LogUtil.e(TAG, "bokeh process failed, use origin capture data");
            dstBuff = originData;
        }

        dstBuff = Util.writeSomeInfoToExif(dstBuff, p.mLocation, p.mDescription, p.mDate);

        generateImageFilePathIfNull(p);

        if ((p.mHeight == 0 || p.mWidth == 0) && dstBuff != null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(dstBuff, 0, dstBuff.length, opts);
            p.mWidth = opts.outWidth;
            p.mHeight = opts.outHeight;
        }
        // On SPRD builds the camera type tag is read from the original EXIF and only logged; the
        // saved bytes are not affected.
        if (ProductConfig.isSPRD) {
            ExifInterface exif = new ExifInterface();
            Integer type = null;
            try {
                exif.readExif(originData);
                type = exif.getTagIntValue(ExifInterface.TAG_CAMERATYPE_IFD);
                LogUtil.i(TAG, "doFullImageBokeh: getTagIntValue=" + type);
            } catch (IOException ex) {
                LogUtil.e(TAG, "processDualBokehPhotoAndSaved: getTagIntValue error=", ex);
            }
        }

        p.mData = dstBuff;
    }

    /**
     * Passes orientation 0; the two-argument overload does not put an ORIENTATION column.
     */
    public int updateProcessingMediaToDatabase(StoragePacket p) {
        return updateProcessingMediaToDatabase(p, 0);
    }

    /**
     * Size, modified time and bucket come from the file at p.mPath; File returns 0 for length and
     * lastModified when nothing exists there. The bucket id is computed from the parent directory
     * path, and the bucket name is that directory's last segment. p.mPath must be non-null with a
     * parent. Setting IS_PENDING to 0 publishes a row that was inserted as pending earlier.
     */
    private int updateProcessingMediaToDatabase(StoragePacket p, int orientation) {
        ContentValues values = new ContentValues();
        values.put(ImageColumns.TITLE, p.mTitle);
        File f = new File(p.mPath);
        long bucketId = CommonUtil.getBucketId(f.getParent());
        String bucketName = f.getParentFile().getName();
        values.put(ImageColumns.BUCKET_ID, bucketId);
        values.put(ImageColumns.BUCKET_DISPLAY_NAME, bucketName);
        values.put(ImageColumns.DATE_MODIFIED, TimeUnit.MILLISECONDS.toSeconds(f.lastModified()));
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        values.put(ImageColumns.MIME_TYPE, mDirManager.generateMimeType(PICTURE_TYPE_JPG));
        values.put(ImageColumns.SIZE, f.length());
        values.put(ImageColumns.WIDTH, p.mWidth);
        values.put(ImageColumns.HEIGHT, p.mHeight);

        values.put(MediaStore.Images.Media.IS_PENDING, 0);

        int number = mResolver.update(p.mUri,values, null, null);
        LogUtil.i(TAG, "updateProcessingMediaToDatabase: " + p.mUri);
        LogUtil.d(TAG, "updateProcessingMediaToDatabase number = "+number);
        if (ProductConfig.isNothingGalleryExist) {
            notifyGallery(p.mUri.getLastPathSegment());
        }
        return number;
    }

    /**
     * save process motion photo
     */
    public boolean saveProcessedMotionPhotoData(StoragePacket p) {
        if (p.mCustomAttribute == null) {
            LogUtil.e(TAG, "saveProcessedMotionPhotoData error, attribute = " + p.mCustomAttribute);
            return false;
        }
        MotionPhotoRecord attribute = ((MotionPhotoRecord) p.mCustomAttribute);
        MotionPhotoMaker maker = new MotionPhotoMaker();
        MotionPhotoData data = attribute.getMotionPhotoData();
        JpegData photoData = attribute.getPhotoData();
        data.setJpg(photoData.getBytes());
        data.setTimestamp(photoData.getTimestamp());
        byte[] motionData = maker.getMotionPhotoBytes(mAppContext, data);

        if (motionData == null) {
            LogUtil.e(TAG, "saveProcessedMotionPhotoData error, data = null");
            return false;
        }

        motionData = Util.writeSomeInfoToExif(motionData, p.mLocation, "", p.mDate);
        p.mData = motionData;

        boolean saveResult = writeImageFileToStorageCore(p);
        if (!saveResult) {
            LogUtil.e(TAG, "saveProcessedMotionPhotoData error");
            saveResult = false;
        }
        return saveResult;
    }

    /**
     * Reads the finished motion photo from a temp file and writes it to p.mUri. The title is taken
     * from the path between the last '/' and the last '.', so "/a/b/T_MP.jpg" gives "T_MP". A path
     * with no '.' after its last '/' makes substring throw.
     */
    public boolean saveMotionPhotoFilePath(StoragePacket p, String tempDataPath) {
        File f = new File(tempDataPath);
        if(!f.exists()) {
            LogUtil.d(TAG,"saveMotionPhotoFilePath, temp file not exist, path = " + tempDataPath);
            return false;
        }

        byte[] motionPhotoData = readFileBytes(f);
        if (motionPhotoData == null) {
            LogUtil.d(TAG,"saveMotionPhotoFilePath, data = null");
            return false;
        }
        p.mData = motionPhotoData;
        generateImageFilePathIfNull(p);
        int tempS = p.mPath.lastIndexOf("/");
        int tempE = p.mPath.lastIndexOf(".");
        p.mTitle = p.mPath.substring(tempS + 1, tempE);

        if ((p.mWidth == 0 || p.mHeight == 0)) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;

            BitmapFactory.decodeByteArray(p.mData, 0, p.mData.length, opts);
            p.mWidth = opts.outWidth;
            p.mHeight = opts.outHeight;
        }
        boolean saveResult = writeImageFileToStorageCore(p);
        LogUtil.d(TAG,"saveMotionPhotoFilePath, saveRes = " + saveResult + ", isSdCard = " + p.isSdCard);
        return saveResult;

    }

    /**
     * The buffer is sized from available(), which for a regular file is the number of bytes left,
     * and filled by one read. The number of bytes read is only logged. Returns null when the file
     * cannot be opened or read.
     */
    private byte[] readFileBytes(File f) {
        FileInputStream fis = null;
        byte[] bytes = null;
        try {
            fis = new FileInputStream(f);
            int fisLen = fis.available();
            bytes = new byte[fisLen];
            int readLen = fis.read(bytes);
            LogUtil.d(TAG,"readFileBytes, fisLen = " + fisLen + ", readLen " + readLen);
        } catch (FileNotFoundException e) {
            LogUtil.d(TAG,"readFileBytes, e = " + e);
            return null;
        }catch (IOException e) {
            LogUtil.e(TAG,"readFileBytes, e = " + e);
            return null;
        }finally {
            Util.closeSilently(fis);
        }
        return bytes;
    }

    /**
     * SIZE comes from mJpegData when set, otherwise from mData. DATE_MODIFIED is in seconds, so
     * mDate 1700000000123 gives 1700000000. When a dimension is missing it is decoded from mData,
     * which then must not be null. The row is pending, so it stays hidden until
     * saveNormalPictureData clears the flag. True means only that the insert did not throw; the
     * URI can still be null.
     */
    private boolean insertToDatabase(StoragePacket p) {
        String title = p.mTitle;
        String displayName = mDirManager.generateFileName(title, PICTURE_TYPE_JPG);
        final ContentValues values = new ContentValues(14);
        values.put(ImageColumns.TITLE, title);
        values.put(ImageColumns.DISPLAY_NAME, displayName);
        values.put(ImageColumns.DATE_TAKEN, p.mDate);
        values.put(ImageColumns.DATE_MODIFIED, p.mDate / 1000);
        values.put(ImageColumns.MIME_TYPE, p.mMimeType);
        values.put(ImageColumns.RELATIVE_PATH, StorageTools.RELATIVE_PATH);
        if (p.mJpegData != null) {
            if (p.mJpegData.length == 0) {
                LogUtil.d(TAG, "p.mJpegData:" + p.mJpegData);
            }

            values.put(ImageColumns.SIZE, p.mJpegData.length);
        } else if (p.mData != null) {
            if (p.mData.length == 0) {
                LogUtil.d(TAG, "p.mData:" + p.mData);
            }

            values.put(ImageColumns.SIZE, p.mData.length);
        }

        if (p.mLocation != null) {
            values.put(ImageColumns.LATITUDE, p.mLocation.getLatitude());
            values.put(ImageColumns.LONGITUDE, p.mLocation.getLongitude());
        }
        values.put(ImageColumns.ORIENTATION, p.mOrientation);
        if (p.mHeight == 0 || p.mWidth == 0) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(p.mData, 0,p.mData.length, opts);
            values.put(ImageColumns.WIDTH, opts.outWidth);
            values.put(ImageColumns.HEIGHT, opts.outHeight);
        } else {
            values.put(ImageColumns.WIDTH, p.mWidth);
            values.put(ImageColumns.HEIGHT, p.mHeight);
        }


        if (!TextUtils.isEmpty(p.mDescription)) {
            LogUtil.i(TAG, "p.mDescription = " + p.mDescription);
        }

        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        Uri insertUrl;
        boolean saveSuccess = false;
        try {
            insertUrl = p.isSdCard ? mDirManager.getSdCardImageContentUrl() :
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            p.mUri = mResolver.insert(insertUrl, values);
            mSaveUri = p.mUri;
            saveSuccess = true;
        } catch (Throwable t) {
            LogUtil.e(TAG, "Failed to write MediaStore", t);
        }
        LogUtil.i(TAG, "saveImageToDatabase values: " + values);

        return saveSuccess;
    }


    /**
     * Makes at most two attempts. The counter is increased in finally, so a null stream or an
     * IOException each use up one attempt. try-with-resources closes the stream after each
     * attempt. Free space is checked only after a successful write.
     */
    private boolean saveImageToDisk(byte[] data, Uri contentUri) {
        if (data == null || contentUri == null) {
            return false;
        }


        boolean success = false;
        int retryCount = 0;
        while (!success && retryCount < 2) {
            try (OutputStream outputStream = mResolver.openOutputStream(contentUri)) {
                if (outputStream != null) {
                    outputStream.write(data);
                    success = true;
                    mDirManager.checkAvailableSpace();
                    LogUtil.d(TAG, "[saveImageToDisk], [AutoTest], save done! contentUri = " + contentUri);
                } else {
                    LogUtil.e(TAG, "[saveImageToDisk], openOutputStream return null!!! contentUri = " + contentUri);
                }
            } catch (IOException e) {
                LogUtil.e(TAG, "[saveImageToDisk], open out stream failed!!! contentUri = " + contentUri + ", retry count" + retryCount, e);
            } finally {
                retryCount++;
            }
        }

        return success;
    }

    /**
     * The bytes are synced to the device before true is returned, so the file is on disk when a
     * caller relies on the result. Any exception, including a null data array, returns false, and
     * the stream is always closed.
     */
    private boolean saveImageToDisk(byte[] data, String path) {
        FileOutputStream fos = null;
        try {
            LogUtil.i(TAG, "[saveImageToDisk], start, data.length = " + data.length);
            fos = new FileOutputStream(path);
            fos.write(data);
            fos.getFD().sync();
            LogUtil.i(TAG, "[saveImageToDisk], end, filePath = " + path);
            mDirManager.checkAvailableSpace();
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "failed to add the data to phone, e = ", e);
            return false;
        } finally {
            Util.closeSilently(fos);
        }
    }

    /**
     * "DNG" as the description selects DNG encoding: DngCreator builds the file from the
     * characteristics and capture result, with location and EXIF orientation from JPEG_ORIENTATION
     * when present. The MIME type and relative path are added only if DNG creation does not throw.
     * Other descriptions save p.mData unchanged, with a null MIME type and MEDIA_TYPE_NONE.
     */
    public void saveRawFile(StoragePacket p) {
        generateRawFilePathIfNull(p);

        Uri insertUrl = null;
        final ContentValues values = new ContentValues();
        boolean saveDng = "DNG".equals(p.mDescription);
        String title;
        if (saveDng) {
            title = mDirManager.generateFileName(p.mTitle, PICTURE_TYPE_DNG);
            DngCreator dngCreator;
            byte[] data = null;
            ByteArrayOutputStream tmpOutputStream = new ByteArrayOutputStream();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(p.mData);
            try {
                dngCreator = new DngCreator(p.mCameraCharacteristics, p.mCaptureResult);
                if (p.mLocation != null) {
                    dngCreator.setLocation(p.mLocation);
                }
                Integer orientation = p.mCaptureResult.get(CaptureResult.JPEG_ORIENTATION);
                if (orientation != null) {
                    dngCreator.setOrientation(ExifInterface.getOrientationValueForRotation(orientation));
                }
                // Writes the raw sensor bytes with the packet's width and height, starting at
                // input offset 0, and p.mData is replaced by the encoded DNG.
                dngCreator.writeInputStream(tmpOutputStream, new Size(p.mWidth, p.mHeight), inputStream, 0);
                dngCreator.close();
                values.put(ImageColumns.MIME_TYPE, p.mMimeType);
                values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                values.put(ImageColumns.RELATIVE_PATH, StorageTools.RELATIVE_PATH);
            } catch (IOException e) {
                LogUtil.e(TAG, "saveRawFile: ", e);
            }

            data = tmpOutputStream.toByteArray();
            LogUtil.i(TAG, "saveRawFile: " + data.length);
            p.mData = data;
        } else {
            title = mDirManager.generateFileName(p.mTitle, PICTURE_TYPE_RAW);
            values.putNull(ImageColumns.MIME_TYPE);
            values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
        }

        LogUtil.i(TAG, "saveRawFile: " + title);
        values.put(ImageColumns.TITLE, p.mTitle);
        values.put(ImageColumns.DISPLAY_NAME, title);
        values.put(ImageColumns.DATE_TAKEN, p.mDate);
        values.put(ImageColumns.DATE_MODIFIED, p.mDate / 1000);

        boolean saveSuccess = false;
        try {
            // SD card saves use the card's image collection; phone DNGs go to the image collection
            // and other raw files to the generic Files collection. No IS_PENDING is set, so the
            // row is visible as soon as it is inserted.
            insertUrl = p.isSdCard ? mDirManager.getSdCardImageContentUrl() :
                                       saveDng ? MediaStore.Images.Media.getContentUri("external") :
                                                 MediaStore.Files.getContentUri("external");
            p.mUri = mResolver.insert(insertUrl, values);
            saveSuccess = true;
        } catch (Exception e) {
            LogUtil.d(TAG, "[saveRawFile]: Failed to write MediaStore: e = " + e);
        }

        // A failed write deletes the inserted row. A successful write only notifies the gallery
        // provider under the product flag.
        if(saveSuccess) {
            boolean saveResult = writeRawFileToStorageCore(p);
            LogUtil.d(TAG,Thread.currentThread().getName() + ",[saveRawFile]:  save raw file to storage ret = " + saveResult + ", save path " + p.mPath);
            if (!saveResult && p.mUri != null) {
                LogUtil.w(TAG, "[saveRawFile]: save raw file failed, and delete database related records:" + p.mUri);
                mResolver.delete(p.mUri, null, null);
            } else {
                // Modify for notify gallery refresh MediaStore Database
                if (ProductConfig.isNothingGalleryExist) {
                    LogUtil.d(TAG, "[saveRawFile]: notify raw file with related records:" + p.mUri);
                    notifyGallery(p.mUri.getLastPathSegment());
                }
            }
        } else {
            LogUtil.e(TAG, "[saveRawFile]: save raw file to database failed.");
        }
    }

    /**
     * Works like generateImageFilePathIfNull but uses the raw path generator and adds no
     * description suffix. Only the exact description "DNG" selects the DNG extension and MIME
     * type; everything else gets the RAW ones.
     */
    void generateRawFilePathIfNull(StoragePacket p) {
        if (p.mPath == null) {
            p.mTitle = generateFileName(p);

            if ("DNG".equals(p.mDescription)) {
                p.mPath = mDirManager.generateRawFilepath(mDirManager.generateFileName(p.mTitle, PICTURE_TYPE_DNG));
                p.mMimeType = mDirManager.generateMimeType(PICTURE_TYPE_DNG);
            } else {
                p.mPath = mDirManager.generateRawFilepath(mDirManager.generateFileName(p.mTitle, PICTURE_TYPE_RAW));
                p.mMimeType = mDirManager.generateMimeType(PICTURE_TYPE_RAW);
            }
            LogUtil.d(TAG, "[generateRawFilePathIfNull], path = " + p.mPath + ", title = " + p.mTitle);
        } else {
            LogUtil.d(TAG, "[generateRawFilePathIfNull], path exist, path = " + p.mPath + ", title = " + p.mTitle);
        }
    }

    /**
     * Finalizes a row created by generateVideoTempUri. The duration is stored only when positive,
     * both dates come from the current time rather than the packet, and IS_PENDING 0 publishes the
     * row before the NEW_VIDEO broadcast. Exceptions are logged, and the space check and media
     * scan still run. The scanner is registered only under the product flag, so the first scan may
     * wait for the connection.
     */
    public StoragePacket saveVideoFile(StoragePacket p) {
        if (ProductConfig.isGooglePhotosGoExist && mScannerConnection == null) {
            registerMediaScanner();
        }

        long nowDate = System.currentTimeMillis();
        final ContentValues values = new ContentValues();

        if (p.mVideoDuration > 0) {
            values.put(Video.Media.DURATION, p.mVideoDuration);
        }
        values.put(Video.Media.DATE_TAKEN, nowDate);
        values.put(Video.Media.DATE_MODIFIED, nowDate / 1000);
        values.put(Video.Media.DESCRIPTION, p.mDescription);
        values.put(Video.Media.IS_PENDING, 0);
        try {
            mResolver.update(p.mUri, values, null, null);
            mResolver.notifyChange(p.mUri, null);
            mAppContext.sendBroadcast(new Intent("android.hardware.action.NEW_VIDEO", p.mUri));
            // Modify for notify gallery refresh MediaStore Database
            if (ProductConfig.isNothingGalleryExist) {
                notifyGallery(p.mUri.getLastPathSegment());
            }
            mSaveUri = p.mUri;
            LogUtil.d(TAG, "saveVideoFile, [AutoTest], uri=" + p.mUri);
        } catch (Exception e) {
            LogUtil.e(TAG, "saveVideoFile: failed " + p.mUri);
        }
        mDirManager.checkAvailableSpace();
        scanMediaFile(p.mPath, p.mMimeType);

        return p;
    }

    /**
     * Finds the row by its DATA path in the Files collection and deletes it. If no row matches,
     * nothing happens.
     */
    private void deleteVideoTemp(String path) {
        Uri videoTempUri = checkSdcardUri(path, MediaStore.Files.getContentUri("external"));
        if(videoTempUri != null){
            mResolver.delete(videoTempUri, null, null);
        }
    }

    public Uri getSaveUri() {
        return mSaveUri;
    }

    /**
     * Finds the first row whose DATA equals the path and adds its _ID to the collection URI, so id
     * 55 gives the collection URI plus "/55". Returns null when there is no match or the cursor is
     * null, and the cursor is always closed.
     */
    private Uri checkSdcardUri(String videoPath, Uri contentUri) {
        try (Cursor c = mResolver.query(contentUri, new String[]{ImageColumns._ID},
                ImageColumns.DATA + "=?", new String[]{videoPath}, null)) {
            if (c != null && c.moveToFirst()) {
                long id = c.getLong(0);
                return contentUri.buildUpon().appendPath(String.valueOf(id)).build();
            }
            return null;
        }
    }

    /**
     * Builds the map on first use with the photo and video creators from the name format strings.
     * Index 0 makes a plain name, a positive index makes a continuous burst name, and a negative
     * index returns null. Only FILE_TYPE_PHOTO and FILE_TYPE_VIDEO have creators.
     */
    String createName(int fileType, long dateTaken, int burstIndex) {
        StorageTools.ImageFileNameCreator imageFileNameCreator = null;

        if(mFileNameHashMap==null){
            mFileNameHashMap = new HashMap<Integer, StorageTools.ImageFileNameCreator>();
            imageFileNameCreator = new StorageTools.ImageFileNameCreator(
                    mAppContext.getString(R.string.image_file_name_format));
            mFileNameHashMap.put(FILE_TYPE_PHOTO, imageFileNameCreator);
            imageFileNameCreator = new StorageTools.ImageFileNameCreator(
                    mAppContext.getString(R.string.video_file_name_format));
            mFileNameHashMap.put(FILE_TYPE_VIDEO, imageFileNameCreator);
        }

        String fileName = null;
        if (burstIndex == 0) {
            fileName = mFileNameHashMap.get(fileType).generateName(dateTaken);
        } else if (burstIndex > 0) {
            fileName = mFileNameHashMap.get(fileType).generateContinuousName(dateTaken, burstIndex);
        }
        LogUtil.i(TAG, "createName(" + fileType + ", " + dateTaken + ")");
        return fileName;
    }

    /**
     * The title gets the same description suffix rules as photos, for example filter "HDR" adds
     * "_HDR", and the suffix is appended after it.
     */
    public String generateVideoFile(String fileSuffix, String filterType) {
        long dateTaken = System.currentTimeMillis();
        String filterTitle = createName(FILE_TYPE_VIDEO, dateTaken, 0);
        String title = renameTitleForDesc(filterTitle, filterType);

        return mDirManager.generateFilepath(title + fileSuffix);
    }

    /**
     * The leading dot gives a hidden file name, such as ".T.mp4". ".tmp" is appended only without
     * MediaStore support, which makes ".T.mp4.tmp".
     */
    public String generateVideoTempFile(String fileSuffix) {
        long dateTaken = System.currentTimeMillis();
        String title = createName(FILE_TYPE_VIDEO, dateTaken, 0);

        String fileNameTmp = "."+title + fileSuffix;
        String path = mDirManager.generateFilepath(fileNameTmp);
        if (!ProductConfig.isSupportMediaStore) {
            path += TEMP_SUFFIX;
        }
        return path;
    }

    /**
     * Inserts a pending video row named after the current time, into the SD card or phone video
     * collection. Returns null if the insert throws; saveVideoFile later clears IS_PENDING.
     */
    public Uri generateVideoTempUri(String mimeType, boolean isSdCard) {
        long dateTaken = System.currentTimeMillis();
        String title = createName(FILE_TYPE_VIDEO, dateTaken, 0);
        final ContentValues values = new ContentValues();
        values.put(ImageColumns.DISPLAY_NAME, title);
        values.put(ImageColumns.MIME_TYPE, mimeType);
        values.put(ImageColumns.RELATIVE_PATH, StorageTools.RELATIVE_PATH);
        values.put(Video.Media.IS_PENDING, 1);
        Uri insertUrl = isSdCard ? mDirManager.getSdCardVideoContentUri() :
                Video.Media.EXTERNAL_CONTENT_URI;
        Uri uri;
        try {
            uri = mResolver.insert(insertUrl, values);
        } catch (Exception e) {
            LogUtil.e(TAG, "Failed to write MediaStore ", e);
            return null;
        }

        return uri;
    }

    /**
     * Same naming as generateVideoFile, but the directory comes from generateStorageFilepath.
     */
    public String generateStorageVideoFile(String fileSuffix, String filterType) {
        long dateTaken = System.currentTimeMillis();
        String filterTitle = createName(FILE_TYPE_VIDEO, dateTaken, 0);
        String title = renameTitleForDesc(filterTitle, filterType);

        return mDirManager.generateStorageFilepath(title + fileSuffix);
    }

    /**
     * Same naming as generateVideoTempFile, including the optional ".tmp" suffix, but with the
     * storage directory generator.
     */
    public String generateStorageVideoTempFile(String fileSuffix) {
        long dateTaken = System.currentTimeMillis();
        String title = createName(FILE_TYPE_VIDEO, dateTaken, 0);

        String fileNameTmp = "."+title + fileSuffix;
        String path = mDirManager.generateStorageFilepath(fileNameTmp);
        if (!ProductConfig.isSupportMediaStore) {
            path += TEMP_SUFFIX;
        }
        return path;
    }

    /**
     * Returns the raw descriptor opened "rw", or null on failure. The ParcelFileDescriptor is kept
     * until the next call or unInit.
     */
    public FileDescriptor generateFileDescriptor(Uri videoUri) {
        FileDescriptor fd = null;
        try {
            ParcelFileDescriptor pfd;
            pfd = mResolver.openFileDescriptor(videoUri, "rw");
            if(pfd != null) {
                // Closing the previously held descriptor makes any FileDescriptor returned by an
                // earlier call invalid, so the recorder must be done with it first.
                Util.closeSilently(mVideoPfd);
                mVideoPfd = pfd;
                fd = pfd.getFileDescriptor();
            } else {
                LogUtil.e(TAG, "[generateFileDescriptor], uri = " + videoUri + ", parcelFileDescriptor is null.");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fd;
    }

    /**
     * Returns "image/jpeg" while a capture is processing, because nothing here calls setMimeType.
     * Returns null when no capture is processing.
     */
    public String getProcessingMimeType() {
        return mProcessingMedia != null ? mProcessingMedia.mimeType : null;
    }

    /**
     * Any earlier record is cleared before the new one is created, so only one capture is marked
     * as processing.
     */
    private void initProcessMedia(Uri uri) {
        if (mProcessingMedia != null) {
            releaseProcessMedia();
        }
        mProcessingMedia = new ProcessingMedia();
        mProcessingMedia.setProcessing(true);
        mProcessingMedia.setUri(uri);
    }

    /**
     * The old object is cleared before the reference is dropped, so any holder sees isProcessing
     * false and a null thumbnail and URI.
     */
    private synchronized void releaseProcessMedia() {
        if (mProcessingMedia != null) {
            mProcessingMedia.setProcessing(false);
            mProcessingMedia.setThumbnail(null);
            mProcessingMedia.setUri(null);
        }
        mProcessingMedia = null;
    }

    public ProcessingMedia getProcessingMedia() {
        if (mProcessingMedia != null) {
            LogUtil.d(TAG, "getProcessingMedia media = " + mProcessingMedia);
        }
        return mProcessingMedia;
    }

    /**
     * The bitmap is attached only while a processing record exists; without one it is dropped.
     */
    public synchronized void cacheProcessingMedia(Bitmap bitmap) {
        if (mProcessingMedia != null) {
            LogUtil.d(TAG, "cacheProcessingMedia media = " + mProcessingMedia);
            mProcessingMedia.setThumbnail(bitmap);
        }
    }
    public Uri getProcessingPhotoUri(){
        return mProcessingMedia!=null ? mProcessingMedia.uri : null;
    }

    /**
     * A mutable holder for the one capture being processed. It is filled and cleared by the outer
     * class, and readers get it through getProcessingMedia.
     */
    public static class ProcessingMedia {
        boolean isProcessing;
        Uri uri;
        public Bitmap thumbnail;
        String mimeType = "image/jpeg";

        public boolean isProcessing() {
            return isProcessing;
        }

        public Uri getUri() {
            return uri;
        }

        public Bitmap getThumbnail() {
            return thumbnail;
        }

        public String getMimeType() {
            return mimeType;
        }

        public void setProcessing(boolean processing) {
            isProcessing = processing;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public void setThumbnail(Bitmap thumbnail) {
            this.thumbnail = thumbnail;
        }

        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }
    }


    /**
     * The caller owns the returned descriptor and must close it. Returns null when opening throws
     * an IOException.
     */
    public ParcelFileDescriptor getPFDFromUri(Uri photoUri) {
        try {
            return mResolver.openFileDescriptor(photoUri, "rw");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}

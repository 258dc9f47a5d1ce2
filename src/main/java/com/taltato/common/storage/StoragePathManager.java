/*
 * Finds the mounted storage volumes through StorageManager and keeps one StorageItem per slot: 0
 * for non-removable or emulated volumes, 1 for a removable sd card, and 2 for a removable volume
 * whose path contains "otg". It also tracks which slot is the current save target.
 * triggerDirectoryProbed fills the map and releases threads blocked in getStorageItem.
 * updateMountPoint then picks a slot from the saved-position preference, recomputes free space and
 * reports through StorageSpaceStatusListener. Without MediaStore support, writing to the sd card
 * needs a persisted document-tree grant, which setSdcardUri verifies by creating a Camera folder
 * and a temporary file.
 */
package com.taltato.common.storage;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;

import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.utils.DialogHelper;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.StorageTools;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StoragePathManager {
    private final static String TAG = "StoragePathManager";
    /**
     * Fetched lazily by triggerDirectoryProbed; getStorageState uses it, so a probe must run
     * before any state lookup.
     */
    private StorageManager mStorageManager = null;
    private Context mContext;
    private SettingContextOutInterface mSettingProxy;
    /**
     * Keyed by slot 0, 1 or 2; each probe clears and refills it, and several getters read it
     * outside mPathLock.
     */
    private ConcurrentHashMap<Integer, StorageItem> mStorageItems = new ConcurrentHashMap<>();
    // prevents requesting the sd card permission more than once.
    private boolean mIsSendRequest = false;
    // set when the camera directory on the sd card cannot be created.
    private boolean mIsBadSdCard;
    /**
     * While true, a probe does not open the sd card permission dialog.
     */
    private boolean mPause;
    private Method getPath;
    /**
     * Camera folder inside the granted sd card tree, set by checkSdCardWritable; null means the
     * card is not writable, which createSdCardCameraDf and isSdcardMounted depend on.
     */
    private DocumentFile mSDCardCameraDir;
    /**
     * Stays -1 until updateMountPoint runs; getStorageItem treats -1 as slot 0, while the direct
     * map reads in this class then find nothing.
     */
    private int mMountPointIndex = -1;
    /**
     * False only when the last probe found no mounted volume and fell back to the primary external
     * storage path.
     */
    private boolean mIsStorageAvailable = true;
    private StorageSpaceStatusListener mSpaceListener;
    // toast style kept after an automatic storage switch
    private int mStorageToastStyleOverrideValue = 0;
    /**
     * MediaStore volume name last matched against the sd card path; a probe does not reset it, so
     * it keeps the previous match if none is found.
     */
    private String mVolumeName = "";
    /**
     * Guards mIsStoragePathInitialized; getStorageItem waits on this lock until a probe finishes
     * filling the map.
     */
    private final Object mPathLock = new Object();
    private boolean mIsStoragePathInitialized = false;

    /**
     * Activity from the last probe, reused when getStorageItem has to probe again on its own.
     */
    private FragmentActivity mFragmentActivity;

    /**
     * Does no probing, so triggerDirectoryProbed must run before any getter that goes through
     * getStorageItem, or that getter blocks.
     */
    public StoragePathManager(Context context, SettingContextOutInterface settingProxy) {
        mContext = context;
        mSettingProxy = settingProxy;
    }

    public interface StorageSpaceStatusListener {
        /**
         * The probe passes mIsStorageAvailable here, which is true when at least one mounted
         * volume was found, despite the parameter name.
         */
        void onStorageIsAvailable(boolean IsStorageNoAvailable);

        /**
         * The second argument is a toast style from 1 to 5, chosen in checkAvailableSpace,
         * updateAvailableSpace or showSdCardDamagedTips.
         */
        void onStorageSpaceStatus(boolean isReachedMax, int overrideToastValue);

        void onCancelRequestSdCardPermission();

        /**
         * Receives a three-element array indexed by slot, with null where no volume was found.
         */
        void onCurrentAvailableStorageDirList(String[] storageDirList);
    }

    /**
     * Must be called before triggerDirectoryProbed, which calls the listener without a null check.
     */
    public void SetStorageSpaceListener(StorageSpaceStatusListener listener) {
        mSpaceListener = listener;
    }

    public void onPause() {
        mPause = true;
        LogUtil.d(TAG, "onPause");
    }

    public void onResume() {
        mPause = false;
        LogUtil.d(TAG, "onResume");
    }

    /**
     * Returns true only when it opens the permission dialog. It acts only when slot 1 exists, no
     * request is pending, the card is not marked bad and the preference is "sdcard". The pending
     * flag is set before the MediaStore test, so later calls do nothing until setSdcardUri, a
     * cancel or onSdCardPermissionChooseUnreachable clears it. An existing grant is re-verified
     * through setSdcardUri.
     */
    public boolean checkSdCardPermission(FragmentActivity activity) {

        StorageItem sdCardStorageItem = mStorageItems.get(1);
        boolean willRequestSdCardPermission = false;
        // if already send request, do not request again.
        if ((sdCardStorageItem != null) && !mIsSendRequest && !mIsBadSdCard && isRequestSdCardPermission()) {
            mIsSendRequest = true;
            if (ProductConfig.isSupportMediaStore) {
                // With MediaStore support no document-tree grant is used, so no dialog is shown.
                return false;
            }
            Uri uri = getPermissionSdCardUri(activity, sdCardStorageItem.getVolumePath());
            if (uri == null) {
                willRequestSdCardPermission = true;
            } else {
                setSdcardUri(uri);
            }
        }
        if (willRequestSdCardPermission) {
            // Reached only inside the guarded branch above, so sdCardStorageItem is non-null here.
            requestSdCardPermission(sdCardStorageItem.getStorageVolume(), activity);
        }
        LogUtil.d(TAG, "checkSdCardPermission, willRequestSdCardPermission = " + willRequestSdCardPermission);
        return willRequestSdCardPermission;
    }

    private boolean isRequestSdCardPermission() {
        String saverPath = mSettingProxy.getPreferenceValueFromKey("pref_save_pos_key");
        LogUtil.v(TAG, "saverPath is " + saverPath);
        // A null or empty preference gives false; only "sdcard", in any letter case, gives true.
        return !TextUtils.isEmpty(saverPath) && "sdcard".equalsIgnoreCase(saverPath);
    }

    /*
     * Use StorageManager to get all of storage paths
     */
    public void triggerDirectoryProbed(FragmentActivity activity) {
        // Rebuilds the slot map from every mounted volume, asks for or checks sd card access on
        // the way, and finally wakes waiting readers and reports to the listener.
        mFragmentActivity = activity;
        if (mStorageManager == null) {
            mStorageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
            // If the service is missing, the method returns before clearing anything, so a reader
            // that has never seen a finished probe keeps waiting.
            if (mStorageManager == null) {
                LogUtil.e(TAG, "try prob, get storage service failed!");
                return;
            }
        }
        if (mStorageItems != null) {
            // Clearing the flag first makes getStorageItem callers wait until the map is complete
            // again; an earlier auto-switch toast style is also forgotten.
            mIsStoragePathInitialized = false;
            mStorageToastStyleOverrideValue = 0;
            mStorageItems.clear();
        }

        List<StorageVolume> volumes = mStorageManager.getStorageVolumes();
        LogUtil.v(TAG, "getStorageVolumes=" + volumes.size());
        String[] storageList = new String[3];
        for (StorageVolume volume : volumes) {
            String dirPath = null;
            File dir = volume.getDirectory();
            if (dir != null) {
                dirPath = dir.getPath();
            }
            if (dirPath != null) {
                String state = getStorageState(dirPath);
                LogUtil.d(TAG, "the probed dir " + dirPath + " is under " + state + " status");
                // Volumes that are not mounted get no slot.
                if (!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {

                } else {
                    int newIndex = -1;
                    StorageItem item = new StorageItem();
                    item.setStorageVolume(volume);
                    item.setVolumePath(dirPath);
                    // For example, a removable path under "/storage/" with no "emulated" in it
                    // goes to slot 1, or to slot 2 if it contains "otg". A later volume of the
                    // same kind replaces an earlier one in the map.
                    if (volume.isRemovable() && !dirPath.contains("emulated")) {//e.g. sdcard
                        if (dirPath.contains("otg")) {
                            newIndex = 2;
                            item.setIndex(2);
                            storageList[2] = dirPath;
                        } else {
                            newIndex = 1;
                            item.setIndex(newIndex);
                            storageList[1] = dirPath;
                            // Matches a MediaStore volume name as a case-insensitive substring of
                            // the path; for example "1234-abcd" matches "/storage/1234-ABCD". The
                            // image and video content URIs are built only on a match.
                            Set<String> volumeNames = MediaStore.getExternalVolumeNames(activity);
                            for (String volumeName : volumeNames) {
                                LogUtil.d(TAG, "[triggerDirectoryProbed]: volumeName --- " + volumeName);
                                String contentFromVolum = dirPath.toUpperCase();
                                if (contentFromVolum.contains(volumeName.toUpperCase())) {
                                    mVolumeName = volumeName;
                                    Uri imagesUri = MediaStore.Images.Media.getContentUri(mVolumeName);
                                    item.setImageContentUri(imagesUri);
                                    Uri videoUri = MediaStore.Video.Media.getContentUri(mVolumeName);
                                    item.setVideoContentUri(videoUri);
                                    LogUtil.d(TAG, "[triggerDirectoryProbed]: imageUri --- " + imagesUri + ", videoUri = " + videoUri);
                                }
                            }
                            // Document-tree mode: with no grant and an "sdcard" preference the
                            // dialog opens unless paused. Otherwise writability is checked, and
                            // since a null URI always fails that check, a card with no grant is
                            // marked unavailable.
                            if (!ProductConfig.isSupportMediaStore) {
                                Uri uri = getPermissionSdCardUri(activity, dirPath);
                                if (uri == null && isRequestSdCardPermission()) {
                                    if (mPause) {//don't send the request while paused
                                        mSDCardCameraDir = null;
                                        LogUtil.w(TAG, "[triggerDirectoryProbed], pause status.");
                                    } else {
                                        mIsSendRequest = true;
                                        LogUtil.v(TAG, "[triggerDirectoryProbed], send request document ui");
                                        requestSdCardPermission(volume, activity);
                                    }
                                } else {
                                    boolean sdCardWritable = checkSdCardWritable(dirPath, uri);
                                    LogUtil.d(TAG, "[triggerDirectoryProbed]: sdCardWritable = " + sdCardWritable);
                                    if (!sdCardWritable) {
                                        mSDCardCameraDir = null;
                                        item.setAvailable(false);
                                    }
                                }
                            }
                        }
                    } else {
                        newIndex = 0;
                        item.setIndex(newIndex);
                        storageList[0] = dirPath;
                    }
                    // newIndex is always 0, 1 or 2 at this point.
                    mStorageItems.put(newIndex, item);
                    // Computes free space right away so isFull is current before any reader is
                    // released.
                    checkStorageItemSpace(item);
                }
            }
        }
        if (mStorageItems != null && mStorageItems.size() == 0) {
            // no mounted volume found, fall back to the primary external storage
            String tmpPath = Environment.getExternalStorageDirectory().getPath();
            StorageItem item = new StorageItem();
            item.setVolumePath(tmpPath);
            // This fallback item has no StorageVolume and no content URIs.
            item.setIndex(0);
            storageList[0] = tmpPath;
            mStorageItems.put(0, item);
            checkStorageItemSpace(item);
            LogUtil.v(TAG, "setDefaultStorage, tmpPath = " + tmpPath);
            mIsStorageAvailable = false;
        } else {
            mIsStorageAvailable = true;
        }

        // The flag is set only after the map is fully built, so released readers see every slot.
        synchronized (mPathLock) {
            mIsStoragePathInitialized = true;
            // Wakes all threads waiting in getStorageItem.
            mPathLock.notifyAll();
        }
        // Listener calls come after the waiters are released.
        mSpaceListener.onStorageIsAvailable(mIsStorageAvailable);
        mSpaceListener.onCurrentAvailableStorageDirList(storageList);
        LogUtil.d(TAG, "[triggerDirectoryProbed]: end");
    }

    private void requestSdCardPermission(StorageVolume volume, FragmentActivity activity) {

        // Shows a confirmation dialog; confirming opens the system folder picker with request code
        // 401, while cancel and never-ask-again change the preference or the pending flag.
        DialogHelper.getInstance(activity).showRequestAccessSdCardDialog(new DialogHelper.DialogActionListener() {
            @Override
            public void onConfirm() {
                // The picker starts at the DCIM folder of the first non-primary external volume,
                // built from its upper-cased name; for example "abcd-1234" gives
                // ".../document/ABCD-1234%3ADCIM". With no such volume, no initial URI is set.
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                Set<String> externalVolumeNames = MediaStore.getExternalVolumeNames(activity);
                for (String volumeName : externalVolumeNames) {
                    if (MediaStore.VOLUME_EXTERNAL_PRIMARY.equalsIgnoreCase(volumeName)) {
                        continue;
                    } else {
                        String location = "content://com." + "android.externalstorage.documents/document/" + volumeName.toUpperCase() +
                                "%3ADCIM";
                        // checkSDCardDCIMDirectory, called inside the log message, also creates
                        // the DCIM directory on the sd card path.
                        LogUtil.i(TAG, "onConfirm: " + checkSDCardDCIMDirectory());
                        intent.putExtra("android.provider.extra.INITIAL_URI", Uri.parse(location));
                        LogUtil.i(TAG, "showRequestAccessSdCardDialog, initialUri = " + location);
                        break;
                    }
                }
                activity.startActivityForResult(intent, 401);
            }

            @Override
            public void onCancel() {
                // With isSupportStorage the preference falls back to phone storage and the pending
                // flag stays set; otherwise the flag is cleared so the next check asks again.
                if(ProductConfig.isSupportStorage){
                    // cancelled, switch to phone storage.
                    LogUtil.e(TAG,"cancel request permission, switch to photo path!");
                    mSettingProxy.setPreferenceValueToKey("pref_save_pos_key", "phone");
                }else {
                    // reset the flag so the permission is requested again.
                    LogUtil.e(TAG, "cancel request permission, will ask again on resume!");
                    mIsSendRequest = false;
                    mSpaceListener.onCancelRequestSdCardPermission();
                }
            }

            // Leaves mIsSendRequest set, so checkSdCardPermission does not ask again until
            // something else clears it.
            @Override
            public void onNeverAskAgain() {
                // Set file saver path as phone storage if it is never asked again.
                mSettingProxy.setPreferenceValueToKey("pref_save_pos_key", "phone");
            }

        });
    }

    /**
     * Unlike checkSdCardPermission, this ignores the pending flag, the bad-card flag, the
     * preference and MediaStore support. It returns true only when the dialog is shown, and it
     * does not set mIsSendRequest.
     */
    public boolean tryRequestSdCardPermission(FragmentActivity activity) {
        StorageItem sdCardStorageItem = mStorageItems.get(1);
        if (sdCardStorageItem != null) {
            String sdCardPath = sdCardStorageItem.getVolumePath();
            LogUtil.d(TAG, "[tryRequestSdCardPermission], volume path = " + sdCardPath);
            Uri uri = getPermissionSdCardUri(activity, sdCardPath);
            if (uri == null) {
                requestSdCardPermission(sdCardStorageItem.getStorageVolume(), activity);
                return true;
            } else {
                setSdcardUri(uri);
            }
        } else {
            LogUtil.e(TAG, "[tryRequestSdCardPermission], sdCardStorageItem is null");

        }
        return false;
    }

    /**
     * Returns true when a probe file can be created in the sd card Camera folder. As a side effect
     * it sets mSDCardCameraDir, which is null when that folder cannot be created or found. The
     * early returns leave mSDCardCameraDir unchanged.
     */
    private boolean checkSdCardWritable(String sdCardVolumePath, Uri sdCardUri) {
        //sdcardpath is null,when user remove it
        if (TextUtils.isEmpty(sdCardVolumePath)) {
            return false;
        }
        if (sdCardUri == null) {
            return false;
        }
        DocumentFile sdCardRootDocFile = DocumentFile.fromTreeUri(mContext, sdCardUri);
        if (sdCardRootDocFile == null) {
            LogUtil.e(TAG, "[checkSdCardWritable], may be not right uri = " + sdCardUri);
            return false;
        }
        // Tries to create DCIM through MediaStore when the tree root does not exist.
        hasDCIMDir(sdCardRootDocFile);
        // Chooses between create and find by testing the file-system path volume + FOLDER_PATH;
        // either call may return null, which makes the card count as not writable.
        mSDCardCameraDir = !hasSDCardCameraDir(sdCardVolumePath) ?
                sdCardRootDocFile.createDirectory("Camera") :
                sdCardRootDocFile.findFile("Camera");
        if (mSDCardCameraDir != null) {
            DocumentFile tmpDf = null;
            try {
                // A throwing or null createFile counts as not writable.
                String tmpDocPath = ".IMG_temp.jpeg.tmp";
                tmpDf = mSDCardCameraDir.createFile("tmp", tmpDocPath);
            } catch (Exception e) {
                LogUtil.d(TAG, "[checkSdCardWritable]: e = " + e);
            } finally {
                if (tmpDf == null) {
                    LogUtil.e(TAG, "[checkSdCardWritable], doc file is null.");
                }
            }
            if (tmpDf == null) {
                return false;
            }
            // The result of delete is not checked; success is decided by creation alone.
            tmpDf.delete();
            return true;
        } else {
            LogUtil.e(TAG, "[checkSdCardWritable], sdCardCameraDir is null");
            return false;
        }
    }

    /**
     * Acts only when the tree root does not exist and a volume name was matched. It inserts an
     * image row with RELATIVE_PATH "DCIM" and only logs failures.
     */
    private void hasDCIMDir(DocumentFile sdCardRootDocFile) {
        if (!sdCardRootDocFile.exists() && !TextUtils.isEmpty(mVolumeName))  {
            LogUtil.d(TAG, "hasDCIMDir , DCIM is null");
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM");
            try {
                Uri insertUri = MediaStore.Images.Media.getContentUri(mVolumeName);
                if (insertUri != null) {
                    mContext.getContentResolver().insert(insertUri, values);
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "Failed to create DCIM " , e);
            }
        }
    }

    // returns the first persisted uri that contains the last segment of the sd card path.
    private Uri getPermissionSdCardUri(Activity activity, String sdCardPath) {
        // The match key is the last path segment with its leading slash: "/storage/1234-ABCD"
        // gives "/1234-ABCD", which is searched for in each persisted URI string.
        ContentResolver resolver = activity.getContentResolver();
        List<UriPermission> persistedUriList = resolver.getPersistedUriPermissions();
        if (persistedUriList.isEmpty()) {
            LogUtil.e(TAG, "getPermissionSdCardUri, no UriPermission");
            return null;
        }
        for (UriPermission persistedUri : persistedUriList) {
            boolean isFindUri = persistedUri.getUri().toString().contains(sdCardPath.substring(sdCardPath.lastIndexOf("/")));
            if (isFindUri) {
                LogUtil.v(TAG, "has permission uri = " + persistedUri.getUri() + ", sdCardPath = " + sdCardPath);
                return persistedUri.getUri();
            }
        }
        LogUtil.e(TAG, "getPermissionSdCardUri, no permission uri!!!");
        return null;
    }

    /**
     * Synchronized with getMountPointIndex; checkAvailableSpace may move the index again right
     * after it is set.
     */
    private synchronized void setMountPoint(int index) {
        LogUtil.d(TAG, "setMountPoint, index = " + index);
        mMountPointIndex = index;
        checkAvailableSpace();
    }

    /**
     * Returns the same free-space value as getCurrentStorageSpace, and blocks until a probe has
     * finished.
     */
    public long getMaxFileSize() {
        return getStorageItem(mMountPointIndex).getSpace();
    }

    public long getCurrentStorageSpace() {
        return getStorageItem(mMountPointIndex).getSpace();
    }

    /* mount point, update it when update available space. */
    public String getMountVolumePath() {
        // Reflects any automatic switch made by checkAvailableSpace, not only the preference.
        return getStorageItem(mMountPointIndex).getVolumePath();
    }

    public boolean isCurrentStorageFull() {
        return getStorageItem(mMountPointIndex).isFull();
    }

    public Uri getSdCardImageContentUrl() {
        // Without slot 1 this falls back to slot 0, whose content URIs this class never sets.
        return getStorageItem(1).getImageContentUri();
    }

    public Uri getSdCardVideoContentUri() {
        return getStorageItem(1).getVideoContentUri();
    }

    /**
     * Blocks until a probe finishes; an interrupt is logged and the wait continues. Key -1 becomes
     * 0. A missing positive slot falls back to slot 0. A missing slot 0 triggers a synchronous
     * re-probe with the saved activity, and the result can still be null.
     */
    private StorageItem getStorageItem(int key) {
        synchronized (mPathLock) {
            while (!mIsStoragePathInitialized) {
                try {
                    mPathLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        int itemKey = key;
        if (itemKey == -1) {
            LogUtil.logTrace(TAG, "may be some process not right!!! tmp re-fix it");
            itemKey = 0;
        }
        StorageItem item = mStorageItems.get(itemKey);
        if (item == null && itemKey > 0) {
            LogUtil.e(TAG, "maybe media item has ejected, use photo storage");
            item = mStorageItems.get(0);
        } else if (item == null) {
            triggerDirectoryProbed(mFragmentActivity);
            item = mStorageItems.get(itemKey);
        }
        return item;
    }

    public void changePhoneStorage() {
        LogUtil.v(TAG, "changePhoneStorage");
    }

    /**
     * Maps "sdcard" to slot 1 and "usbotg" to slot 2, falling back to 0 when that slot is absent;
     * any other value gives 0. The map is read without waiting, so before a probe every choice
     * becomes slot 0. The file path is set after checkAvailableSpace may have switched slots.
     */
    public void updateMountPoint(String saverPath) {
        if (saverPath == null) {
            LogUtil.e(TAG, "updateMountPoint, saverPath = null, trace = " + LogUtil.getStackTraceString());
            return;
        }
        LogUtil.d(TAG, "updateMountPoint, saverPath = " + saverPath);
        if ("sdcard".equalsIgnoreCase(saverPath)) {
            StorageItem item = mStorageItems.get(1);
            if (item != null) {
                setMountPoint(1);
            } else {
                setMountPoint(0);
            }
        }else if ("usbotg".equalsIgnoreCase(saverPath)) {
            StorageItem item = mStorageItems.get(2);
            if (item != null) {
                setMountPoint(2);
            } else {
                setMountPoint(0);
            }
        } else {
            setMountPoint(0);
        }
        StorageTools.setFilePath(getFileDirectory());
    }

    public synchronized int getMountPointIndex() {
        return mMountPointIndex;
    }

    /**
     * Falls back to MEDIA_REMOVED when the volume cannot be looked up or the lookup throws.
     */
    private String getStorageState(String volumePath) {
        String state = Environment.MEDIA_REMOVED;
        try {
            File file = new File(volumePath);
            StorageVolume volume = mStorageManager.getStorageVolume(file);
            if (volume != null) {
                state = volume.getState();
            } else {
                LogUtil.e(TAG, "[getStorageState], volume obj is null.");
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "Failed to read SDCard storage state; assuming REMOVED: " + e);
        }
        return state;
    }

    public String getFileDirectory() {
        // Creates the directory on every call.
        String directory = getMountVolumePath() + StorageTools.FOLDER_PATH;
        LogUtil.d(TAG, "getFilePath return " + directory);
        StorageTools.mkFileDir(directory);
        return directory;
    }

    /* storageDir=externalStorageDir */
    public String getStorageFileDirectory() {
        // Reads slot 0 directly without waiting; with no item it returns "", so
        // generateStorageFilepath("a.jpg") becomes "/a.jpg".
        StorageItem item = mStorageItems.get(0);
        String directory = "";
        if (item != null) {
            directory = item.getVolumePath() + StorageTools.FOLDER_PATH;
            LogUtil.d(TAG, "[getStorageFileDirectory]: return " + directory);
            StorageTools.mkFileDir(directory);
        } else {
            LogUtil.e(TAG, "[getStorageFileDirectory], photo item is null");
        }
        return directory;
    }

    public String checkSDCardDCIMDirectory() {
        StorageItem item = mStorageItems.get(1);
        String directory = "";
        if (item != null) {
            // Uses the sd card volume path plus "/DCIM" and creates it; returns "" without slot 1.
            directory = item.getVolumePath() + "/" + Environment.DIRECTORY_DCIM;
            LogUtil.d(TAG, "[getStorageFileDirectory]: return " + directory);
            StorageTools.mkFileDir(directory);
        } else {
            LogUtil.e(TAG, "[getStorageFileDirectory], sd item is null");
        }
        return directory;
    }

    public String getSdCardFileDirectory() {
        StorageItem item = mStorageItems.get(1);
        String directory = "";
        if (item != null) {
            // Same as getStorageFileDirectory but for slot 1, returning "" when no sd card was
            // probed.
            directory = item.getVolumePath() + StorageTools.FOLDER_PATH;
            LogUtil.d(TAG, "[getStorageFileDirectory]: return " + directory);
            StorageTools.mkFileDir(directory);
        } else {
            LogUtil.e(TAG, "[getStorageFileDirectory], sd item is null");
        }
        return directory;
    }

    public String getRawFileDirectory() {
        // Follows the current mount point, like getFileDirectory, but under RAW_FOLDER_PATH.
        String directory = getMountVolumePath() + StorageTools.RAW_FOLDER_PATH;
        LogUtil.d(TAG, "getFilePath return " + directory);
        StorageTools.mkFileDir(directory);
        return directory;
    }

    /* storageDir=externalStorageDir */
    public String getPhoneDCIMDirectory() {
        // Always uses the primary external storage, whatever the mount point.
        String directory = Environment.getExternalStorageDirectory().getAbsolutePath() + StorageTools.FOLDER_PATH;
        StorageTools.mkFileDir(directory);
        return directory;
    }

    public String generateFileName(String title, int pictureFormat) {
        String ext;
        // For example ("IMG_1", 17) gives "IMG_1.raw"; an unlisted format returns the title
        // unchanged.
        if (pictureFormat == 16) {
            ext = ".jpg";
        } else if (pictureFormat == 17) {
            ext = ".raw";
        } else if (pictureFormat == 18) {
            ext = ".DNG";
        } else {
            ext = "";
        }
        return title + ext;
    }

    // for original image
    public String generateFilepath(String fileName) {
        // Goes through getMountVolumePath, so it blocks until a probe has finished.
        return getFileDirectory() + "/" + fileName;
    }

    // for storage original image
    public String generateStorageFilepath(String fileName) {
        return getStorageFileDirectory() + "/" + fileName;
    }

    // for filter image filepath
    public String generateFilterOutputPath(String fileName) {
        // Filter output always goes to primary storage.
        return getPhoneDCIMDirectory() + "/" + fileName;
    }

    public String generateRawFilepath(String fileName) {
        return getRawFileDirectory() + File.separator + fileName;
    }

    //multiple storages, ask for available storage of current mount point, ref to getMountPointIndex()
    public boolean isAvailableSpaceLeftToRecord() {
        // Before updateMountPoint the index is -1, so no item is found and this returns false.
        StorageItem item = mStorageItems.get(mMountPointIndex);
        // the item may be missing if the volume of the mount point has been removed.
        if (item != null) {
            return !item.isFull();
        }
        LogUtil.w(TAG, "[isSpaceLeftToRecord], item is null, mMountPointIndex = " + mMountPointIndex);
        return false;
    }

    /**
     * Refreshes only the current slot and notifies only when it is full, always with style 1;
     * unlike checkAvailableSpace it never switches slots.
     */
    public boolean updateAvailableSpace() {
        boolean isReachMax = false;
        StorageItem item = mStorageItems.get(mMountPointIndex);
        // the item may be missing if the volume of the mount point has been removed.
        if (item != null) {
            checkStorageItemSpace(item);
            isReachMax = item.isFull();
            if(isReachMax && mSpaceListener != null) {
                mSpaceListener.onStorageSpaceStatus(isReachMax, 1);
            }
            return isReachMax;
        }
        LogUtil.e(TAG, "[isSpaceLeftToRecord], item is null, mMountPointIndex = " + mMountPointIndex);
        return isReachMax;
    }

    /**
     * Refreshes the current slot and reports a toast style. With isSupportStorage, a full slot
     * gives 1, or 5 for the phone. Otherwise a full sd card switches to the phone (2 if the phone
     * has room, else 1). A full phone switches to the sd card if present (3 or 1), else gives 5. A
     * full slot 2 gives 1.
     */
    void checkAvailableSpace() {
        boolean isReachMax = false;
        int index = mMountPointIndex;
        int toastStyle = 0;
        StorageItem item = mStorageItems.get(index);
        // the item may be missing if the volume of the mount point has been removed.
        if (item == null) {
            LogUtil.e(TAG, "[checkAvailableSpace], item is null, mMountPointIndex = " + mMountPointIndex);
            return;
        }
        checkStorageItemSpace(item);
        isReachMax = item.isFull();
        LogUtil.v(TAG, "[checkAvailableSpace], item = " + item);
        if (isReachMax) {
            if(ProductConfig.isSupportStorage){
                if (index != 0) {
                    toastStyle = 1;
                } else {
                    toastStyle = 5;
                }
            }else {
                // full sd card: switch to phone storage
                if (index == 1) {
                    // The mount point moves to the phone even when the phone is also full.
                    mMountPointIndex = 0;
                    StorageItem backupItem = mStorageItems.get(mMountPointIndex);
                    checkStorageItemSpace(backupItem);
                    // checkStorageItemSpace tolerates null, so a missing phone slot simply counts
                    // as not full.
                    isReachMax = (backupItem != null) && backupItem.isFull();
                    if (!isReachMax) {
                        toastStyle = 2;
                        // record current toast style when auto switch sdcard to phone
                        mStorageToastStyleOverrideValue = 2;
                    } else {
                        toastStyle = 1;
                    }
                } else if (index == 0) {
                    // full phone storage: switch to sd card
                    StorageItem backupItem = mStorageItems.get(1);
                    if (backupItem != null) {
                        mMountPointIndex = 1;
                        checkStorageItemSpace(backupItem);
                        isReachMax = backupItem.isFull();
                        if (!isReachMax) {
                            toastStyle = 3;
                            // record current toast style when auto switch phone to sdcard
                            mStorageToastStyleOverrideValue = 3;
                        } else {
                            toastStyle = 1;
                        }
                    } else {
                        toastStyle = 5;
                    }
                } else {
                    toastStyle = 1;
                }
            }
        } else {
            // keep the toast style of an earlier automatic switch
            if(mStorageToastStyleOverrideValue != 0) {
                // The override is cleared only by a new probe, so the switch toast style repeats
                // on later checks.
                toastStyle = mStorageToastStyleOverrideValue;
            }
        }
        if(mSpaceListener != null) {
            mSpaceListener.onStorageSpaceStatus(isReachMax, toastStyle);
        }
    }

    /**
     * Stores the free space and full flag on the item. The quota-aware size is used only for slot
     * 0 when isSupportQuota is on.
     */
    private void checkStorageItemSpace(StorageItem item) {
        if (item == null) {
            LogUtil.e(TAG, "checkStorageItemSpace, item is null. error.");
            return;
        }
        boolean isEmuSdcard = ProductConfig.isSupportQuota && (item.getIndex() == 0);
        long space = StorageTools.getDirSpace(item.getVolumePath(), isEmuSdcard);
        item.setSpace(space);

        // full when less than about 150 MB is left, or when the sd card is not writable
        boolean isFull = false;
        // A space of -1 marks the item unavailable but not full.
        if (space == -1) {
            item.setAvailable(false);
            item.setFull(false);
        } else if (space < 157286400L
                    || Math.abs(space - 157286400L) <= 10000000L
                    || ((item.getIndex() == 1) && !item.isAvailable())) {
            // A slot counts as full at or below 167,286,400 bytes (157286400 + 10000000). For
            // example 160,000,000 is full and 170,000,000 is not. An unavailable sd card is always
            // full.
            isFull = true;
            item.setFull(isFull);
        } else {
            item.setFull(false);
        }
    }

    public boolean isCurrentStorageAvailable() {
        // Reflects only the last probe.
        return mIsStorageAvailable;
    }

    public void onSdCardPermissionChooseUnreachable() {
        // Lets checkSdCardPermission ask again on its next call.
        mIsSendRequest = false;
        LogUtil.e(TAG, "onSdCardPermissionChooseUnreachable");
    }

    /**
     * A null URI throws. The pending flag is cleared first. The card is marked bad only when no
     * Camera folder results, and availability is set to true only when writable, never to false
     * here.
     */
    public void setSdcardUri(Uri treeUri) {
        if (treeUri == null) {
            throw new IllegalArgumentException("sd card uri isn't null. pls re-check");
        }
        mIsSendRequest = false;
        StorageItem item = mStorageItems.get(1);
        if (item != null) {
            boolean sdCardWritable = checkSdCardWritable(item.getVolumePath(), treeUri);
            LogUtil.d(TAG, "setSdcardUri, sdCardWritable = " + sdCardWritable);
            if (mSDCardCameraDir != null) {
                mIsBadSdCard = false;
                if (sdCardWritable) {
                    item.setAvailable(true);
                }
            } else {
                // the camera directory could not be created, mark the sd card as bad.
                mIsBadSdCard = true;
                LogUtil.e(TAG, "setSdcardUri: createDirectory failed, redirect to phone storage");
            }
        }
    }

    public DocumentFile createSdCardCameraDf(String displayName, String type) {
        if (mSDCardCameraDir == null) {
            LogUtil.e(TAG, "[createSdCardCameraDf], mSDCardCameraDir is null.");
            return null;
        }
        // Arguments are passed to createFile as MIME type first, then display name; returns null
        // without a verified Camera folder.
        return mSDCardCameraDir.createFile(type, displayName);
    }

    public boolean isSdcardMounted() {
        if (ProductConfig.isSupportMediaStore) {
            // With MediaStore support the Camera folder is not required.
            return (mMountPointIndex == 1);
        }
        return ((mMountPointIndex == 1) && (mSDCardCameraDir != null));
    }

    public void showSdCardDamagedTips() {
        // Style 4 is used only here.
        mSpaceListener.onStorageSpaceStatus(false, 4);
    }

    private boolean hasSDCardCameraDir(String sdCardPath) {
        // Checks the plain file-system path, not the document tree.
        return StorageTools.isFileExists(sdCardPath + StorageTools.FOLDER_PATH);
    }

    public String generateMimeType(int pictureFormat) {
        // JPEG is also the result for any format other than 17 or 18.
        String mimeType = "image/jpeg";
        if (pictureFormat == 16) {
            mimeType = "image/jpeg";
        } else if (pictureFormat == 17) {
            mimeType = "image/raw";
        } else if (pictureFormat == 18) {
            mimeType = "image/x-adobe-dng";
        }
        return mimeType;
    }
}

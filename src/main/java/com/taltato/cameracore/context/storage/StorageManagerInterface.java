/*
 * Declares the storage operations the camera core calls: handing out StoragePackets for photo,
 * video and raw output, building video file names, temporary URIs and file descriptors, queuing
 * image and video saves, and reporting free space, SD card mount state, maximum file size and
 * burst limits. Results and timing, including what the async space update reports and when, come
 * from whichever class implements it.
 */
package com.taltato.cameracore.context.storage;

import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;

import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.storage.StoragePacket;

import java.io.FileDescriptor;

public interface StorageManagerInterface {

    String getStorageDir();

    StoragePacket getPhotoStoragePacket();

    StoragePacket getVideoStoragePacket();

    String getProcessingPhotoMimeType();

    Uri getProcessingPhotoUri();

    Uri getSaveUri();

    StoragePacket getRawStoragePacket();

    void setSaveQueueLimit(int limit);

    void addImage(StoragePacket storagePacket);

    void updateImage(StoragePacket storagePacket);

    void addVideo(StoragePacket storagePacket);

    void onSaverPathChanged(String value);

    Uri savePreview(StoragePacket storagePacket);

    void videoModeChangeToPhoneStorage();

    void videoModeShowSdCardDamagedTips();

    FileDescriptor generatorFileDescriptor(Uri uri);

    DocumentFile generatorSDCardDocument(String mimeType, String prefix);

    ParcelFileDescriptor getPFDFromUri(Uri uri);

    String generateVideoTempFileName(String mimeType);

    /**
     * The temporary URI is built from a file suffix, and the flag chooses whether temporary naming
     * information is used.
     */
    Uri generateVideoTempUri(String fileSuffix, boolean useTempInfo);

    String generateVideoFileName(String mimeType, String fileSuffix);

    String generateStorageVideoFileName(String mimeType, String prefix);

    String generateStorageVideoTempFileName(String mimeType);

    /**
     * Check the space left for recording.
     *
     * @return boolean, left space is enough to record
     * false, left space is NOT enough to record
     */
    boolean isAvailableSpaceLeftToRecord();

    /**
     * Get current space left for video record.
     */
    long getCurrentStorageSpace();

    int getBurstCountLimit();

    boolean isSdcardMounted();

    void getLastThumbnail();

    void onSdCardPermissionRequestResult(Intent data, SettingContextOutInterface outInterface);

    void updateAvailableSpaceAsync();

    void deleteProcessUri(StoragePacket mCurrentPicturePacket);

    boolean isCurrentStorageAvailable();

    long getMaxFileSize();

    boolean isFileCanSave();

    boolean getVideoSaved();

    void setVideoSaved(boolean saved);
}

/*
 * Callbacks through which the storage layer reports back to its client: free space and
 * availability, finished saves and processing steps, failures, loaded thumbnails, mount changes,
 * available root directories and whether the save queue is full.
 */
package com.taltato.cameracore.context.storage;

import com.taltato.common.Thumbnail;
import com.taltato.common.storage.StoragePacket;

public interface StorageOutStatus {

    void onStorageSpaceStatus(boolean enough, int availableSpace);

    void onMediaSaved(StoragePacket packet, boolean isHandwriting);

    void onPreProcessDone(StoragePacket packet);

    void onProcessFailed();

    void onThumbnailLoad(Thumbnail thumbnail, boolean clearPre);

    void onMediaMountChanged();

    void onImagePostProcessDone(StoragePacket packet);

    void onCurrentAvailableStorageDirList(String[] rootDirectories);

    void onSecureMediaSaveDone(int mValueBack);

    void onStorageIsAvailable(boolean isAvailable);

    void onStorageUnAvailable();

    void onMediaRemoveDone();

    void onQueueStatus(boolean full);

    void onBokehOfflineProcess(int index);
}

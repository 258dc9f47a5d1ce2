package com.taltato.camera.provider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Photos that are still being processed, by MediaStore id: SpecialTypeProvider adds one on the
 * processing insert, and the save path removes it when the final image is stored.
 */
public class ProcessingMediaManager {

    private static final ProcessingMediaManager sInstance = new ProcessingMediaManager();

    private final Map<Long, ProcessingMedia> mProcessingMediaMap = new LinkedHashMap<>();

    public static ProcessingMediaManager getInstance() {
        return sInstance;
    }

    public synchronized Collection<ProcessingMedia> getProcessingMedia() {
        return new ArrayList<>(mProcessingMediaMap.values());
    }

    public synchronized ProcessingMedia get(long mediaStoreId) {
        return mProcessingMediaMap.get(mediaStoreId);
    }

    public synchronized void put(long mediaStoreId, ProcessingMedia media) {
        mProcessingMediaMap.put(mediaStoreId, media);
    }

    public synchronized ProcessingMedia remove(long mediaStoreId) {
        return mProcessingMediaMap.remove(mediaStoreId);
    }

    public synchronized Map<Long, ProcessingMedia> getProcessingMediaMap() {
        return new LinkedHashMap<>(mProcessingMediaMap);
    }

    public static class ProcessingMedia {
        private final long mMediaStoreId;
        private final ProcessingMetadataQuery.ProgressStatus mProgressStatus;
        private int mProgressPercentage;
        private String mTempFilePath;
        private String mDesc;

        public ProcessingMedia(long mediaStoreId, ProcessingMetadataQuery.ProgressStatus progressStatus) {
            mMediaStoreId = mediaStoreId;
            mProgressStatus = progressStatus;
        }

        public long getMediaStoreId() {
            return mMediaStoreId;
        }

        /** The status as the "progress_status" cursor column carries it. */
        public int getProgressStatus() {
            return mProgressStatus.getIdentifier();
        }

        public int getProgressPercentage() {
            return mProgressPercentage;
        }

        public String getTempFilePath() {
            return mTempFilePath;
        }

        public void setTempFilePath(String tempFilePath) {
            mTempFilePath = tempFilePath;
        }

        public String getDesc() {
            return mDesc;
        }

        public void setDesc(String desc) {
            mDesc = desc;
        }

        @Override
        public String toString() {
            return "ProcessingMedia{id=" + mMediaStoreId + ", status=" + mProgressStatus
                    + ", percentage=" + mProgressPercentage + ", temp=" + mTempFilePath
                    + ", desc=" + mDesc + "}";
        }
    }
}

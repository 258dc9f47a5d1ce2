/*
 * Collects the parts of one motion photo under a fixed cache key: JPEG bytes, a ByteCache movie,
 * the capture timestamp, orientation, filter id and media format. The parts arrive through
 * setters. isDataAllAdded reports whether both the JPEG and the movie are present and checks none
 * of the other fields. getCacheDataSize estimates how much memory the entry holds.
 */
package com.taltato.common;

import android.media.MediaFormat;

import com.taltato.common.utils.LogUtil;

public class MotionPhotoData {

    private static final String TAG = "MotionPhotoData";

    /**
     * Cache key. Represent a data cache.
     */
    private final long cacheKey;

    private byte[] jpg;

    /**
     * Movie data.
     */
    private ByteCache movie;

    /**
     * JPEG capture timestamp.
     */
    private long timestamp;

    private int orientation;

    private int filterId;

    private MediaFormat mediaFormat;

    public MotionPhotoData(long cacheKey) {
        this.cacheKey = cacheKey;
    }

    public long getCacheKey() {
        return cacheKey;
    }

    public byte[] getJpg() {
        return jpg;
    }

    public void setJpg(byte[] jpg) {
        this.jpg = jpg;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public ByteCache getMovie() {
        return movie;
    }

    public void setMovie(ByteCache movie) {
        this.movie = movie;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getOrientation() {
        return this.orientation;
    }

    public MediaFormat getMediaFormat() {
        return mediaFormat;
    }

    public void setMediaFormat(MediaFormat mediaFormat) {
        this.mediaFormat = mediaFormat;
    }

    public boolean isDataAllAdded() {

        LogUtil.i(TAG, "isDataAllAdded: jpg=" + jpg + ",ts=" + timestamp + ",movie=" + movie);

        // Example: with the JPEG set and the movie still null the result is false, even if the
        // timestamp is nonzero.
        return (jpg != null) && (movie != null );
    }

    public int getCacheDataSize() {

        int size = 0;
        if (jpg != null) {
            size += jpg.length;
        }

        if (movie != null) {
            // The movie counts by its capacity field, not by bytes written: a 1000-byte JPEG plus
            // a capacity of 4096 gives 5096.
            size += movie.capacity;
        }

        return size;

    }

    @Override
    public String toString() {
        // Prints the byte array's identity, not its contents or length.
        return "MotionPhotoData@{" +
                "jpg: " + jpg +
                ", timestamp: " + timestamp +
                ", movie: " + movie +
                '}';
    }

    public int getFilterId() {
        return filterId;
    }

    public void setFilterId(int filterId) {
        this.filterId = filterId;
    }
}

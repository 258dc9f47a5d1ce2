package com.taltato.camera.modeLegacyV2;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pairs the images of a burst with their capture results by sensor timestamp and hands each pair
 * to the listener once both halves are present. The int given with a pair is its index in the
 * burst (the order of the capture results), i.e. its exposure group in a bracketed burst.
 * With inOrder set, pairs are handed on strictly in burst order; otherwise as soon as matched.
 */
public class CaptureResultImageMatcher {

    public interface ImageReferenceListener {
        void onImageReferenceMatched(Image image, TotalCaptureResult result, int exposureGroup);
    }

    private final boolean mInOrder;
    private final Map<Long, Image> mImages = new HashMap<>();
    private final Map<Long, TotalCaptureResult> mResults = new HashMap<>();
    private final Map<Long, Integer> mIndexes = new HashMap<>();
    private final List<Long> mOrder = new ArrayList<>();
    private int mResultCount;
    private int mNextIndex;
    private ImageReferenceListener mListener;

    public CaptureResultImageMatcher(boolean inOrder) {
        mInOrder = inOrder;
    }

    public synchronized void setImageReferenceListener(ImageReferenceListener listener) {
        mListener = listener;
    }

    public void setInputImage(Image image) {
        synchronized (this) {
            mImages.put(image.getTimestamp(), image);
        }
        dispatch();
    }

    public void setCameraCaptureCallback(TotalCaptureResult result) {
        Long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
        if (timestamp == null) {
            return;
        }
        synchronized (this) {
            mResults.put(timestamp, result);
            mIndexes.put(timestamp, mResultCount++);
            mOrder.add(timestamp);
        }
        dispatch();
    }

    /** Drops what is held for the current burst; images not yet handed on are closed. */
    public synchronized void clear() {
        for (Image image : mImages.values()) {
            image.close();
        }
        mImages.clear();
        mResults.clear();
        mIndexes.clear();
        mOrder.clear();
        mResultCount = 0;
        mNextIndex = 0;
    }

    private void dispatch() {
        while (true) {
            Image image;
            TotalCaptureResult result;
            int index;
            ImageReferenceListener listener;
            synchronized (this) {
                Long key = null;
                for (Long timestamp : mOrder) {
                    if (mImages.containsKey(timestamp)
                            && (!mInOrder || mIndexes.get(timestamp) == mNextIndex)) {
                        key = timestamp;
                        break;
                    }
                }
                if (key == null) {
                    return;
                }
                mOrder.remove(key);
                image = mImages.remove(key);
                result = mResults.remove(key);
                index = mIndexes.remove(key);
                if (index == mNextIndex) {
                    mNextIndex++;
                }
                listener = mListener;
            }
            if (listener != null) {
                listener.onImageReferenceMatched(image, result, index);
            } else {
                image.close();
            }
        }
    }
}

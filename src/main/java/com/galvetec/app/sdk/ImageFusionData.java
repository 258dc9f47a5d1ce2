/*
 * Groups what MorphoPanorama.attachStillImage takes as its first argument: an array of RectData,
 * an array of ImageInfo entries and a base timestamp. Each is reachable both as a public field and
 * through a getter and setter pair.
 */
package com.galvetec.app.sdk;

public class ImageFusionData {
    public RectData[] rectDataArray;
    public ImageInfo[] imageInfoArray;
    public long baseTimestamp;

    public RectData[] getRectDataArray() {
        return rectDataArray;
    }

    /**
     * Setters store the array reference itself, so later edits the caller makes to that array are
     * seen through this object.
     */
    public void setRectDataArray(RectData[] rectDataArray) {
        this.rectDataArray = rectDataArray;
    }

    public ImageInfo[] getImageInfoArray() {
        return imageInfoArray;
    }

    public void setImageInfoArray(ImageInfo[]  imageInfoArray) {
        this.imageInfoArray = imageInfoArray;
    }

    public long getBaseTimestamp() {
        return baseTimestamp;
    }

    public void setBaseTimestamp(long baseTimestamp) {
        this.baseTimestamp = baseTimestamp;
    }

    /**
     * Pairs one input image's raw bytes with its ImageRerfinerMetaData. Both are held by reference
     * and stay null until set.
     */
    public static class ImageInfo {
        public byte[] input_image;
        public ImageRerfinerMetaData imageRerfinerMetaData;

        public byte[] getInputImage() {
            return input_image;
        }

        public void setInputImage(byte[] input_image) {
            this.input_image = input_image;
        }

        public ImageRerfinerMetaData getImageRerfinerMetaData() {
            return imageRerfinerMetaData;
        }

        public void setImageRerfinerMetaData(ImageRerfinerMetaData imageRerfinerMetaData) {
            this.imageRerfinerMetaData = imageRerfinerMetaData;
        }
    }

    public ImageFusionData() {
    }

}

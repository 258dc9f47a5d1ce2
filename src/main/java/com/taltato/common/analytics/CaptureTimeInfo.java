/*
 * Keeps four capture timestamps that start at 0, lets them be set one at a time or zeroed together
 * by resetTimeStamp, and reports them through toString along with two gaps computed from them.
 */
package com.taltato.common.analytics;

public class CaptureTimeInfo {

    private long shutterTimeStamp           = 0;
    private long thumbnailAvailableTimeStamp   = 0;
    private long jumpToGalleryTimeStamp    = 0;
    private long imageProcessFinishTimeStamp    = 0;

    public long getShutterTimeStamp() {
        return shutterTimeStamp;
    }

    public void setShutterTimeStamp(long shutterTimeStamp) {
        this.shutterTimeStamp = shutterTimeStamp;
    }

    public long getThumbnailAvailableTimeStamp() {
        return thumbnailAvailableTimeStamp;
    }

    public void setThumbnailAvailableTimeStamp(long thumbnailAvailableTimeStamp) {
        this.thumbnailAvailableTimeStamp = thumbnailAvailableTimeStamp;
    }

    public long getJumpToGalleryTimeStamp() {
        return jumpToGalleryTimeStamp;
    }

    public void setJumpToGalleryTimeStamp(long jumpToGalleryTimeStamp) {
        this.jumpToGalleryTimeStamp = jumpToGalleryTimeStamp;
    }

    /**
     * Call between captures so that a stamp left over from an earlier shot is not subtracted in
     * the gaps toString reports.
     */
    public void resetTimeStamp(){
        this.jumpToGalleryTimeStamp=0;
        this.shutterTimeStamp=0;
        this.thumbnailAvailableTimeStamp=0;
        this.imageProcessFinishTimeStamp=0;
    }

    public long getImageProcessFinishTimeStamp() {
        return imageProcessFinishTimeStamp;
    }

    public void setImageProcessFinishTimeStamp(long imageProcessFinishTimeStamp) {
        this.imageProcessFinishTimeStamp = imageProcessFinishTimeStamp;
    }

    @Override
    public String toString() {
        // clickTimeGap is jumpToGallery minus thumbnailAvailable and waitTimeGap is
        // imageProcessFinish minus jumpToGallery; with stamps 1000, 1500 and 1800 they come out as
        // 500 and 300. A stamp still at 0 makes its gap equal to the other stamp or negative.
        return "ShutterTimeStamp:" + this.shutterTimeStamp+";"+
                "ThumbnailAvailTimeStamp:"+this.thumbnailAvailableTimeStamp+";"+
                "JumpToGalleryTimeStamp:"+this.jumpToGalleryTimeStamp+";"+
                "imageProcessTimeStamp:"+this.imageProcessFinishTimeStamp+";"+
                "clickTimeGap:"+(this.jumpToGalleryTimeStamp - this.thumbnailAvailableTimeStamp)+";"+
                "waitTimeGap:"+(this.imageProcessFinishTimeStamp - this.jumpToGalleryTimeStamp);
    }

}

/*
 * Holds exposure details for one ImageFusionData.ImageInfo input, with all four values set by the
 * constructor.
 */
package com.galvetec.app.sdk;

public class ImageRerfinerMetaData {
    public int ev;
    public int iso_speed;
    public long exp_time;
    public int is_base_image;

    public ImageRerfinerMetaData(int ev, int iso_speed, long exp_time, int is_base_image) {
        this.iso_speed = iso_speed;
        this.exp_time = exp_time;
        this.ev = ev;
        this.is_base_image = is_base_image;
    }
}

/*
 * Pairs an ISO speed with an exposure time, passed to MorphoPanorama.attachStillImage with a raw
 * still image.
 */
package com.galvetec.app.sdk;

public class MetaData {
    public int iso_speed;
    public long exp_time;

    public MetaData(int iso_speed, long exp_time) {
        this.iso_speed = iso_speed;
        this.exp_time = exp_time;
    }
}

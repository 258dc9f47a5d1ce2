/*
 * Plain mutable holder for capture metadata values, with no validation or derived values. In the
 * shown code, CommonCaptureEngine fills only ISO, exposure time and lux index, from the preview
 * result. Every other field keeps its Java default of 0, 0f or null until a setter is called. The
 * array setters store the caller's array reference and the getters return that same array, so a
 * later change made by either side is visible to both.
 */
package com.taltato.camera.pipeline.ncf.captureEngine;

import android.hardware.camera2.params.Face;

public class NcfCommonMetaParameter {
    /**
     * expIndex and expoGain are separate fields; nothing in this class keeps them consistent with
     * expTime or iso.
     */
    private long expIndex;
    private float sensitivity;
    private int cct;
    private int[] yHit;
    private float sensorGain;
    private float ispGain;
    private float adrcGain;
    private float darkBoostGain;
    private int expoGain;
    private Face[] faces;
    private long iso;
    private long expTime;
    private float luxIndex;


    public int getExpoGain() {
        return expoGain;
    }

    public void setExpoGain(int expoGain) {
        this.expoGain = expoGain;
    }

    public long getExpIndex() {
        return expIndex;
    }

    public void setExpIndex(long expIndex) {
        this.expIndex = expIndex;
    }

    public float getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(float sensitivity) {
        this.sensitivity = sensitivity;
    }

    public int getCct() {
        return cct;
    }

    public void setCct(int cct) {
        this.cct = cct;
    }

    public int[] getyHit() {
        return yHit;
    }

    public void setyHit(int[] yHit) {
        this.yHit = yHit;
    }

    public float getSensorGain() {
        return sensorGain;
    }

    public void setSensorGain(float sensorGain) {
        this.sensorGain = sensorGain;
    }

    public float getIspGain() {
        return ispGain;
    }

    public void setIspGain(float ispGain) {
        this.ispGain = ispGain;
    }

    public float getAdrcGain() {
        return adrcGain;
    }

    public void setAdrcGain(float adrcGain) {
        this.adrcGain = adrcGain;
    }

    public float getDarkBoostGain() {
        return darkBoostGain;
    }

    public void setDarkBoostGain(float darkBoostGain) {
        this.darkBoostGain = darkBoostGain;
    }

    public Face[] getFaces() {
        return faces;
    }

    public void setFaces(Face[] faces) {
        this.faces = faces;
    }

    public long getIso() {
        return iso;
    }

    public void setIso(long iso) {
        this.iso = iso;
    }

    public long getExpTime() {
        return expTime;
    }

    public void setExpTime(long expTime) {
        this.expTime = expTime;
    }

    public float getLuxIndex() {
        return luxIndex;
    }

    public void setLuxIndex(float luxIndex) {
        this.luxIndex = luxIndex;
    }
}

package com.galvetec.app.sdk;

/**
 * A face rectangle in image pixels, handed to the image refiner.
 */
public class RectData {
    public int left;
    public int top;
    public int right;
    public int bottom;
}

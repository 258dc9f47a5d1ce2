package com.arcsoft.camera.burstpmk;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Stand-in for the vendor burst-panorama engine's result (no registry serves the engine): the
 * stitched image so far, its thumbnail and how far the sweep has got.
 */
public class ProcessResult {
    /** 17, ImageFormat.NV21. */
    public int format = 17;
    public int direction;
    /** 0 to 100. */
    public int progress;
    public int width;
    public int height;
    public byte[] rotatedImageData;
    public int smallPreviewW;
    public int smallPreviewH;
    public byte[] smallPreviewData;
    public Rect updateRect;
    public Rect updateSmallImageRect;
    public Point outputOffset = new Point();
}

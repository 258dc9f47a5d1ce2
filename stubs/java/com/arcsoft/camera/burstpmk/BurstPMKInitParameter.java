package com.arcsoft.camera.burstpmk;

/**
 * Stand-in for the vendor burst-panorama engine's init parameters (no registry serves the engine):
 * the sizes of the frames, of the full result and of the thumbnails, and the sweep direction.
 */
public class BurstPMKInitParameter {
    public int imageWidth;
    public int imageHeight;
    public int deviceDirection;
    public int maxfullResultLength;
    public int thumbnailResultWidthH;
    public int thumbnailResultHeightH;
    public int thumbnailResultWidthV;
    public int thumbnailResultHeightV;
    private int fullImageWidth;
    private int fullImageHeight;

    /**
     * Parameters for frames of width x height: the full result's short side is the frames' short
     * side, at most maxShortSide.
     */
    public static BurstPMKInitParameter getDefaultInitParams(int width, int height, int maxShortSide, int direction) {
        BurstPMKInitParameter parameter = new BurstPMKInitParameter();
        parameter.imageWidth = width;
        parameter.imageHeight = height;
        parameter.deviceDirection = direction;
        int shortSide = Math.min(width, height);
        parameter.fullImageWidth = Math.min(shortSide, maxShortSide > 0 ? maxShortSide : shortSide) & ~1;
        parameter.fullImageHeight = (int) ((long) parameter.fullImageWidth * Math.max(width, height) / Math.max(1, shortSide)) & ~1;
        parameter.maxfullResultLength = parameter.fullImageHeight * 4;
        return parameter;
    }

    public int getFullImageWidth() {
        return fullImageWidth;
    }

    public int getFullImageHeight() {
        return fullImageHeight;
    }
}

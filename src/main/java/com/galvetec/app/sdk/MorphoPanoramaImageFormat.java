package com.galvetec.app.sdk;

/**
 * Layouts of the panorama engines' output images.
 */
public class MorphoPanoramaImageFormat {
    /** Format code of an NV21 (Y, then interleaved V and U) image. */
    public static final int FORMAT_NV21 = 0;
    public static final int FORMAT_NV12 = 1;

    public enum ImageType {
        NV21,
        NV12
    }
}

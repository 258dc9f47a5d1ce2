package com.google.android.renderscript;

/** Stand-in (see Toolkit): the YUV layouts Toolkit.yuvToRgbBitmap reads. */
public enum YuvFormat {
    NV21
}

/*
 * Declares the native entry points of the loaded library; engine operations take a long handle as
 * first argument, and the create calls return a long. Each call with Process or CalculateDepthMap
 * in its name also takes a dumpImage flag. ArcSoftPPEngine calls nativeSetExternalDir during init
 * and nativeConfig from dump.
 */
package com.arcsoft.imagepp;

import java.nio.ByteBuffer;

public class JniBridge {

    public static native void nativeSetExternalDir(String path);

    /**
     * Returns a depth data object rather than the long code the process calls return.
     */
    public static native ArcSoftGDepthData nativeCaptureCalculateDepthMap(long handle, ArcSoftInput inMainImg, ArcSoftInput inSubImg, Param param, boolean dump, boolean dumpImage) ;

    public static native long nativeCaptureCreate(int captureMode);

    public static native long nativeCaptureDestroy(long handle);

    public static native ArcSoftGDepthData nativeCaptureGetGDepthData(long handle);

    public static native long nativeCaptureInit(long handle, byte[] data);

    public static native long nativeCaptureProcess(long handle, ArcSoftInput inMainImg, ArcSoftInput inSubImg, Param param, boolean dump, boolean dumpImage);

    public static native long nativeCaptureProcessHdr(long handle, ArcSoftInput inMainImg, Param param, boolean dumpImage);

    public static native ArcSoftGDepthData nativeCaptureProcessHdrCalculateDepthMap(long handle, ArcSoftInput inMainImg, ArcSoftInput inSubImg, Param param, boolean dump, boolean dumpImage);

    public static native long nativeCaptureProcessWithGDepth(long handle, MASVLOffscreen inMainImg, ArcSoftGDepthData gDepthImg, Param param, boolean dumpImage);

    public static native long nativeCaptureReset(long handle);

    public static native int nativeGetConfig(int type);

    /**
     * ArcSoftPPEngine.dump passes types 1, 2 and 3 for image, preview and capture dumping, each
     * with value 1 for on and 0 for off.
     */
    public static native void nativeConfig(int type, int value);

    public static native long nativePreviewCreate(int previewMode);

    public static native long nativePreviewDestroy(long handle);

    public static native long nativePreviewInit(long handle, byte[] data);

    public static native long nativePreviewProcess(long handle, ArcSoftInput inMainImg, ArcSoftInput inSubImg, Param param, boolean dump, boolean dumpImage);

    public static native long nativePreviewProcessWithOutputs(long handle, ArcSoftInput inMainImg, ArcSoftInput inSubImg, Param param, ByteBuffer outMainImg, ByteBuffer outSubImg, boolean dump, boolean dumpImage);

    public static native long nativePreviewReset(long handle);
}

/*
 * Wraps a native mask detector behind one static handle, and every public method is synchronized
 * on the class. init creates the handle once and unInit frees it. Both detect overloads return
 * false without calling native code until init has run on a loaded library.
 */
package com.taltato.algolib.maskdetection;

import android.util.Log;

import java.nio.ByteBuffer;

public class MaskDetectionUtil {

    private static final String TAG = "MaskDetectionUtil";

    private static boolean loaded;

    static {
        try {
            System.loadLibrary("maskDetection");
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "static initializer: " , e);
        }
    }

    private static long sHandle = -1;

    /**
     * A second init while a handle exists is ignored, so changing useGpu requires unInit first.
     */
    public static synchronized void init(boolean useGpu){
        if(!loaded) return;
        if(sHandle ==-1){
            sHandle = nativeInit(useGpu);
        }
    }

    public static synchronized void unInit(){
        if(sHandle != -1){
            nativeUnInit(sHandle);
            sHandle = -1;
        }
    }

    /**
     * Takes the frame as one byte array plus display orientation, preview rotation and a mirror
     * flag; the buffer overload below has no rotation or mirror arguments and passes
     * displayOrientation as its rotation.
     */
    public static synchronized boolean detect(byte[] data,int nv21_w,int nv21_h,int displayOrientation,int previewRotation,boolean mirror) {
        if(sHandle ==-1){
            return false;
        }

        return nativeProcess(sHandle, data, nv21_w, nv21_h, displayOrientation, previewRotation, mirror);
    }

    /**
     * 传入ImageReader回调的三个ByteBuffer表示的三个plan
     */
    public static synchronized boolean detect(ByteBuffer YImage_buffer,ByteBuffer uvBuffer,ByteBuffer vuBuffer, int stride_y, int stride_uv, int nv21_w, int nv21_h, int displayOrientation) {
        if(sHandle ==-1){
            return false;
        }

        return nativeProcessDirectly(sHandle,YImage_buffer,uvBuffer,vuBuffer,stride_y, stride_uv, nv21_w, nv21_h, displayOrientation);
    }

    private native static boolean nativeProcess(long handle,byte[] data, int nv21_w, int nv21_h, int orientation, int rotation, boolean isMirror);

    private native static boolean nativeProcessDirectly(long handle,ByteBuffer YImage_buffer,ByteBuffer uvBuffer,ByteBuffer vuBuffer, int stride_y, int stride_uv, int nv21_w, int nv21_h, int rotation);

    private native static long nativeInit(boolean useGpu);

    private native static void nativeUnInit(long handle);

}

/*
 * Wraps a native HDR scene detector behind one static handle that sLock guards. init creates the
 * handle for the front or rear camera and recreates it when the facing changes; processDetection
 * runs detection on the image planes and fills the caller's stats arrays, returning -1 while no
 * handle exists; unInit frees the handle. The threshold setters cache the last value sent and call
 * native code only when it changes. If the library fails to load, init and the setters return at
 * once, so sHandle stays -1 and processDetection keeps returning -1.
 */
package com.taltato.algolib.hdrdetection;

import android.util.Log;

import com.taltato.algolib.LogUtil;

import java.nio.ByteBuffer;

public class HdrDetectionUtil {
    private static final String TAG = "HdrDetectionUtil";

    /**
     * Facing of the live handle; unInit resets it to false.
     */
    public static boolean mFront = false;

    /**
     * Last value sent to native code, used to skip repeated calls; it starts at 0, so a first call
     * passing 0 sends nothing.
     */
    private static float mHDRThresholdLow;

    private static float mHDRThresholdHigh;

    private static float mLLHDRThresholdLow;

    private static float mLLHDRThresholdHigh;

    private static float mOverExpThreshold;

    private static float mUnderExpThreshold;

    /**
     * Set only when loadLibrary succeeds; a missing library is logged instead of failing class
     * initialization.
     */
    private static boolean loaded = false;
    static{
        try{
            System.loadLibrary("hdrDetection");
            loaded = true;
        }catch (UnsatisfiedLinkError e){
            Log.e(TAG, "static initializer: ", e );
        }
    }

    public static void init(boolean front){
        if(!loaded) return;
        synchronized (sLock){
            // A facing change frees the current handle first; the same facing with a live handle
            // leaves it in place, so repeated init calls with the same facing do nothing.
            if(sHandle != -1 && front != mFront){
                unInit();
            }
            if(sHandle == -1) {
                LogUtil.i(TAG, "init: isFront=" + front);
                sHandle = nativeInit(front);
                mFront = front;
            }
        }
    }

    public static int processDetection(ByteBuffer buffer, ByteBuffer buffer1, ByteBuffer buffer2, int width, int height,
                                int stride, int format, int orientation,
                                float[] stats, float[] exposureStats){
        synchronized (sLock) {
            // -1 means no handle: never initialized, already freed, or the library was not loaded.
            if (sHandle == -1) {
                return -1;
            }
            return nativeProcessDirectly(sHandle,buffer, buffer1, buffer2,
                    width, height,stride, format, orientation,
                    stats,exposureStats);
        }
    }

    public static void unInit(){
        synchronized (sLock){
            if(sHandle != -1){
                LogUtil.i(TAG, "unInit: ");
                nativeUnInit(sHandle);
                sHandle = -1;
                mFront = false;
                // Clearing these four caches means the next setter call with any nonzero value is
                // forwarded again.
                mHDRThresholdLow = 0;
                mHDRThresholdHigh = 0;
                mLLHDRThresholdLow = 0;
                mLLHDRThresholdHigh = 0;
            }
        }
    }

    /**
     * Exact float equality decides the skip, so calling twice with 0.5 sends the value only once.
     */
    public static void setHDRThresholdLow(float HDRThreshold){
        if(!loaded) return;
        if(HDRThreshold != mHDRThresholdLow) {
            nativeSetHDRThresholdLow(HDRThreshold);
            mHDRThresholdLow = HDRThreshold;
            Log.d(TAG, "setHDRThresholdLow: threshold = " + HDRThreshold);
        }
    }

    public static void setHDRThresholdHigh(float HDRThreshold){
        if(!loaded) return;
        if(HDRThreshold != mHDRThresholdHigh) {
            nativeSetHDRThresholdHigh(HDRThreshold);
            mHDRThresholdHigh = HDRThreshold;
            Log.d(TAG, "setHDRThresholdHigh: threshold = " + HDRThreshold);
        }
    }

    public static void setLLHDRThresholdLow(float LLHDRThreshold){
        if(!loaded) return;
        if(LLHDRThreshold != mLLHDRThresholdLow) {
            nativeSetLLHDRThresholdLow(LLHDRThreshold);
            mLLHDRThresholdLow = LLHDRThreshold;
            Log.d(TAG, "setLLHDRThresholdLow: threshold = " + LLHDRThreshold);
        }
    }

    public static void setLLHDRThresholdHigh(float LLHDRThreshold){
        if(!loaded) return;
        if(LLHDRThreshold != mLLHDRThresholdHigh) {
            nativeSetLLHDRThresholdHigh(LLHDRThreshold);
            mLLHDRThresholdHigh = LLHDRThreshold;
            Log.d(TAG, "setLLHDRThresholdHigh: threshold = " + LLHDRThreshold);
        }
    }

    /**
     * Same cache-and-skip pattern as the HDR setters, without logging; unInit does not reset this
     * cache or mUnderExpThreshold.
     */
    public static void setOverExpThreshold(float overExpThreshold){
        if(!loaded) return;
        if(overExpThreshold != mOverExpThreshold){
            nativeSetOverExpThreshold(overExpThreshold);
            mOverExpThreshold = overExpThreshold;
        }
    }

    public static void setUnderExpThreshold(float underExpThreshold){
        if(!loaded) return;
        if(underExpThreshold != mUnderExpThreshold){
            nativeSetUnderExpThreshold(underExpThreshold);
            mUnderExpThreshold = underExpThreshold;
        }
    }

    /**
     * Guards sHandle and mFront across init, processDetection and unInit.
     */
    private static final Object sLock = new Object();

    /**
     * -1 marks the absence of a native instance; any other value is the handle returned by
     * nativeInit.
     */
    private static long sHandle = -1L;

    public final static int NONE = 0;
    public final static int HDR = 1;
    public final static int LLHDR = 2;
    public final static int UNKNOWN = -1;

    private static native long nativeInit(boolean front);
    private static native void nativeUnInit(long handle);
    private static native int nativeProcessDirectly(long handle, ByteBuffer y_buf_, ByteBuffer uv_buf_,ByteBuffer cbcr_buf_, int width, int height,
                                                    int stride, int format, int roation, float[] stats_, float[] iso);
    public static native void nativeSetHDRThresholdLow(float threshold);
    public static native void nativeSetHDRThresholdHigh(float threshold);
    public static native void nativeSetLLHDRThresholdLow(float LLLHDreshold);
    public static native void nativeSetLLHDRThresholdHigh(float LLHDRThreshold);
    public static native void nativeSetOverExpThreshold(float overExpThreshold);
    public static native void nativeSetUnderExpThreshold(float underExpThreshold);
}

/*
 * Keeps one native RAW processing handle for the whole process and drives it through a fixed
 * sequence: init, setInputImage, process, and finally unInit. The handle lives in sHandle, and -1
 * means no native instance exists. Every method that touches sHandle holds the class monitor, so
 * these calls never overlap. The native library loads when the class is first used.
 */
package com.taltato.algolib.rawrps;

import com.taltato.common.utils.SystemProperties;

public class RawRpsUtil {
    private static final String TAG = "RawRpsUtil";
    public static final boolean dumpEnable = SystemProperties.getBoolean("com.taltato.camera.rps.dump",false);
    private static final String dumpPath = "data/data/com.taltato.camera/cache/RPS";
    /**
     * -1 marks the state before init and after unInit; setInputImage skips its work and process
     * returns -1 while the handle is -1.
     */
    private static long sHandle = -1;

    public static synchronized void init(int width, int height, int stride,int bayerFormat, int sensorId){
        // Any earlier native instance is freed before the new one replaces it, so calling init
        // again does not leave the old handle behind.
        if (sHandle != -1){
            native_unInit(sHandle);
        }
        sHandle = native_init(width, height,stride, bayerFormat, sensorId);
    }

    private native static long native_init(int width, int height, int stride, int bayerFormat, int sensorId);

    public static synchronized void unInit(){
        if (sHandle != -1){
            native_unInit(sHandle);
            sHandle = -1;
        }
    }

    public static int process() {
        // This is the same lock that the synchronized static methods take, so process cannot run
        // while init or unInit is swapping the handle.
        synchronized (RawRpsUtil.class){
            if (sHandle == -1){
                return -1;
            }
            return native_process(sHandle);
        }
    }

    private native static int native_process(long handle);

    public static synchronized void setInputImage(byte[] data, int width, int height, int stride,
                                                  int bayerFormat, int sensorId, long frameNum, int oisNo){
        if (sHandle != -1){
            native_setInputImage(sHandle,data, width, height,stride,  bayerFormat, sensorId, frameNum, oisNo);
        }
    }

    private native static void native_setInputImage(long handle, byte[] data, int width, int height, int stride,
                                                    int bayerFormat, int sensorId, long frameNum, int oisNo);

    private native static void native_unInit(long handle);

    static {
        System.loadLibrary("RawRPS");
    }
}

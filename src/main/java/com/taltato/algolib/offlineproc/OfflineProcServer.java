/*
 * Exposes a native offline post-processing engine to Java through static wrappers. initialize
 * creates a native instance and returns its handle as a long. Most other calls take that handle as
 * an argument until release frees it. Most wrappers pass their arguments straight through, but two
 * processHWBuffers overloads turn a -1 result into an OfflineException. Events are forwarded by
 * postEventFromNative to the single listener kept in a static field, which is shared by every
 * handle.
 */
package com.taltato.algolib.offlineproc;

import android.hardware.HardwareBuffer;

import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.io.FileDescriptor;

public class OfflineProcServer {
    private static final String TAG = "offlinepostproc_app";
    public long mNativeCallback;

    public interface OfflineProcListener {
        public void notify(int PostProcType,int what,int arg2);
    }

    /**
     * Static, so one listener receives the events for every native handle. It is set by
     * setOfflineListener and read by postEventFromNative.
     */
    private static OfflineProcListener mProcessCallbacks;

    static {
        // Load failures are caught and printed, so the class still initializes. The first native
        // method called afterwards then throws UnsatisfiedLinkError instead.
        try {
            System.loadLibrary(ProductConfig.OFFLINE_LIB_NAME);
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    private static native long nativeInit(int type, int width, int height, int format, int usageFlags, int capacity, int length);

    // MTK
    private static native long nativeInit(int type, int width, int height, int format, int usageFlags, int capacity, int length, long[] data);

    /**
     * Chooses the native overload by platform: on MTK builds the data array is forwarded,
     * otherwise it is not used. The returned handle is logged in hex. Keep it for the other calls
     * and pass it to release when done.
     */
    public static long initialize(int type, int width, int height, int format, int usageFlags, int capacity, int length, long[] data) {
        long ptr;
        if (ProductConfig.isMTK) {
            ptr = nativeInit(type, width, height, format, usageFlags, capacity, length, data);
        } else {
            ptr = nativeInit(type, width, height, format, usageFlags, capacity, length);
        }
        LogUtil.d(TAG, "initialize ptr: 0x" + Long.toHexString(ptr));
        return ptr;
    }


    private static native int nativeGetPostProcTypes(long ptr);

    public static int getPostProcTypes(long mCore) {
        return nativeGetPostProcTypes(mCore);
    }

    private static native int nativeGetCapabilities(long ptr);

    public static int getCapabilities(long mCore) {
        return nativeGetCapabilities(mCore);
    }

    private static native void nativeSetCallback(long ptr);

    public static void setCallback(long ptr) {
        nativeSetCallback(ptr);
    }

    private static native int nativeAddMetadata(long ptr, long buffer, FileDescriptor fd);

    public static int addMetadata(long ptr, long buffer, FileDescriptor mMetaFileDescriptor) {
        return nativeAddMetadata(ptr, buffer, mMetaFileDescriptor);
    }

    private static native int nativeProcessHWBuffer(long ptr, long inputBufferAddress, long buffertype, int length, FileDescriptor outImage);

    public static int processHWBuffer(long ptr, long inputBufferAddress, long buffertype, int length, FileDescriptor outImage) {
        return nativeProcessHWBuffer(ptr, inputBufferAddress, buffertype, length, outImage);
    }

    private static native int nativeProcessHWBuffers(long ptr, long[] inBufferPtr, long[] outBufferPtr);

    public static int processHWBuffers(long ptr, long[] inBufferPtr, long[] outBufferPtr) {
        return nativeProcessHWBuffers(ptr, inBufferPtr, outBufferPtr);
    }

    private static native int nativeProcessHWBuffers(long ptr, long[] inBufferPtr, long[] outBufferPtr, long buffertype);

    /**
     * Unlike the three-array overload, a return of -1 is thrown as OfflineException, which must be
     * unchecked since no throws clause is declared. Any other value, including other negative
     * values, is returned as it is.
     */
    public static int processHWBuffers(long ptr, long[] inBufferPtr, long[] outBufferPtr, long req_id) {
        int ret = nativeProcessHWBuffers(ptr, inBufferPtr, outBufferPtr, req_id);
        if (ret == -1) {
            throw new OfflineException();
        }
        return ret;
    }

    private static native int nativeProcessHWBuffers(long ptr, long[] inBufferPtr, long[] outBufferPtr, long[] outOfflineProcInputParams);

    /**
     * Same -1 handling as the req_id overload. The last array is handed to native code without
     * being inspected here.
     */
    public static int processHWBuffers(long ptr, long[] inBufferPtr, long[] outBufferPtr, long[] outOfflineProcInputParams) {
        int ret = nativeProcessHWBuffers(ptr, inBufferPtr, outBufferPtr, outOfflineProcInputParams);
        if (ret == -1) {
            throw new OfflineException();
        }
        return ret;
    }

    private static native int nativeProcessImage(long ptr, byte[] inBuffer, int outBuffer, int length, int format);

    public static int processImage(long ptr, byte[] inBuffer, int outBuffer, int length, int format) {
        return nativeProcessImage(ptr,inBuffer,outBuffer,length,format);
    }

    private static native int nativeGetHardwarebufferFD(long ptr, long buffertype);

    public static int getHardwarebufferFD(long ptr, long buffertype) {
        return nativeGetHardwarebufferFD(ptr,buffertype);
    }

    private static native void nativeRelease(long ptr);

    /**
     * Logs the handle in the same hex form as initialize, so the two log lines for one instance
     * can be matched.
     */
    public static void release(long ptr) {
        LogUtil.d(TAG, "release ptr: 0x" + Long.toHexString(ptr));
        nativeRelease(ptr);
    }

    private static native long nativeGetGrahpicBufferHandle(long ptr, long buffertype);

    public static long getGrahpicBufferHandle(long ptr, long buffertype) {
        return nativeGetGrahpicBufferHandle(ptr,buffertype);
    }

    public static native int nativeSetHWBufferMetadata(HardwareBuffer hwBuffer, long ptr, long[] offlinedata);
    public static native int[] nativeGetHWBufferFdInts(HardwareBuffer hwBuffer);

    /**
     * Takes the HardwareBuffer itself rather than a native handle, so it does not need an
     * initialized instance.
     */
    public static int[] getHardwareBufferFdInts(HardwareBuffer hwBuffer) {
        return nativeGetHWBufferFdInts(hwBuffer);
    }

    private static native int nativeGet3AData(long ptr, long buffertype);

    public static int get3AData(long ptr, long buffertype) {
        return nativeGet3AData(ptr,buffertype);
    }

    /**
     * Replaces any earlier listener. Passing null stops delivery to Java, though events are still
     * logged.
     */
    @Deprecated
    public static void setOfflineListener(OfflineProcListener mListener){
        mProcessCallbacks = mListener;
    }

    private static void postEventFromNative(int PostProcType, int what,int arg2, Object obj) {
        // Reads the static field once, so a concurrent setOfflineListener cannot swap it between
        // the null check and the call.
        OfflineProcListener listener = mProcessCallbacks;
        if (listener != null) {
            listener.notify(PostProcType,what,arg2);
        }
        // Logs every event whether or not a listener is set; the what value appears under the
        // label size.
        LogUtil.d(TAG, "PostProcType:" + PostProcType + ", size:" + what + ", arg2:"  + arg2);
    }
}

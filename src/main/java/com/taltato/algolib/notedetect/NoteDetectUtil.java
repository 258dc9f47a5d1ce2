/*
 * Wraps a native note engine whose calls exchange a four-corner quad with a YUV frame given as
 * three planes. The library loads only when the product config enables document detection.
 * createNoteEngine builds the single static handle and replaces any existing one. The two detect
 * calls and the crop call pass planes, strides and the quad to native code, and destroyNoteEngine
 * frees the handle. Every handle access goes through sLock, and each engine call returns UNKNOWN
 * (-1) when no engine exists.
 */
package com.taltato.algolib.notedetect;

import android.util.Log;

import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.nio.ByteBuffer;

public class NoteDetectUtil {

    private static final String TAG = "NoteDetectUtil";
    /**
     * Stays false both when the config flag is off and when loading fails, and createNoteEngine
     * then refuses to build an engine.
     */
    private static boolean loaded = false;

    private static final int UNKNOWN = -1;

    static {
        try {
            if (ProductConfig.isSupportDetectDoc) {
                System.loadLibrary("noteDetect");
                loaded = true;
            }
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "static initializer: ", e);
        }
    }

    private static long sHandle = -1;
    /**
     * Guards sHandle for every engine call; createNoteEngine calls destroyNoteEngine while holding
     * it, which works because Java monitors are reentrant.
     */
    private static final Object sLock = new Object();
    
    /**
     * Four corner points as separate x and y ints, in field order top-left, bottom-left,
     * bottom-right, top-right; the same object is passed to the native detect and crop calls.
     */
    public static class ArcSoftNoteEngineQuadPackage {
        public int ptTopLeftX;

        public int ptTopLeftY;

        public int ptBottomLeftX;

        public int ptBottomLeftY;

        public int ptBottomRightX;

        public int ptBottomRightY;

        public int ptTopRightX;

        public int ptTopRightY;

        @Override
        public String toString() {
            return "ArcSoftNoteEngineQuadPackage{" +
                    "ptTopLeftX=" + ptTopLeftX +
                    ", ptTopLeftY=" + ptTopLeftY +
                    ", ptBottomLeftX=" + ptBottomLeftX +
                    ", ptBottomLeftY=" + ptBottomLeftY +
                    ", ptBottomRightX=" + ptBottomRightX +
                    ", ptBottomRightY=" + ptBottomRightY +
                    ", ptTopRightX=" + ptTopRightX +
                    ", ptTopRightY=" + ptTopRightY +
                    '}';
        }
    }

    /**
     * A missing library returns UNKNOWN before taking the lock; otherwise any previous engine is
     * destroyed first, so at most one native engine exists at a time.
     */
    public static int createNoteEngine() {
        if (!loaded) {
            LogUtil.i(TAG, "so not load");
            return UNKNOWN;
        }
        synchronized (sLock) {
            if (sHandle != -1) {
                destroyNoteEngine();
            }
            if (sHandle == -1) {
                sHandle = nativeCreateNoteEngine();
                LogUtil.i(TAG, "createNoteEngine,handle:" + sHandle);
            }
            // Success is a positive handle: a handle of 0 or below is reported as -1, the same
            // value as UNKNOWN.
            return sHandle > 0 ? 0 : -1;
        }
    }

    public static int destroyNoteEngine() {
        synchronized (sLock) {
            // Returns 0 when there was no engine, otherwise the native destroy result; sHandle is
            // reset to -1 whatever that result is.
            int ret = 0;
            if (sHandle != -1) {
                LogUtil.i(TAG, "destroyNoteEngine: ");
                ret = nativeDestroyNoteEngine(sHandle);
                sHandle = -1;
            }
            return ret;
        }
    }

    /**
     * The video variant takes a mirror flag and the image variant below does not; both read the
     * three planes with one luma stride and one stride shared by the two chroma planes.
     */
    public static int detectVerticesVideoNoteEngine(ByteBuffer imgY, ByteBuffer imgU, ByteBuffer imgV,
                                                  int nv21Width, int nv21Height,
                                                  int strideY, int strideUorV,
                                                  boolean isMirror, ArcSoftNoteEngineQuadPackage quad) {
        synchronized (sLock) {
            if (sHandle == -1) {
                return UNKNOWN;
            }
            return nativeDetectVerticesVideoNoteEngine(sHandle, imgY, imgU, imgV, nv21Width, nv21Height,
                    strideY, strideUorV, isMirror, quad);
        }
    }

    public static int detectVerticesImageNoteEngine(ByteBuffer imgY, ByteBuffer imgU, ByteBuffer imgV,
                                                    int nv21Width, int nv21Height,
                                                    int strideY, int strideUorV,  ArcSoftNoteEngineQuadPackage quad) {
        synchronized (sLock) {
            if (sHandle == -1) {
                return UNKNOWN;
            }
            return nativeDetectVerticesImageNoteEngine(sHandle, imgY, imgU, imgV, nv21Width, nv21Height,
                    strideY, strideUorV, quad);
        }
    }

    /**
     * The quad and the three caller-owned arrays go straight to the native crop; nothing here
     * checks or sizes outY, outU or param.
     */
    public static int cropImageNoteEngine(ByteBuffer imgY, ByteBuffer imgU, ByteBuffer imgV,
                                          int nv21Width, int nv21Height,
                                          int strideY, int strideUorV,
                                          ArcSoftNoteEngineQuadPackage quad,
                                          byte[] outY, byte[] outU, int[] param) {
        synchronized (sLock) {
            if (sHandle == -1) {
                return UNKNOWN;
            }
            return nativeCropImageNoteEngine(sHandle, imgY, imgU, imgV, nv21Width, nv21Height,
                    strideY, strideUorV, quad, outY, outU, param);
        }
    }

    private static native long nativeCreateNoteEngine();

    private static native int nativeDestroyNoteEngine(long handle);

    private static native int nativeDetectVerticesVideoNoteEngine(long handle, ByteBuffer imgY, ByteBuffer imgU, ByteBuffer imgV,
                                                        int nv21Width, int nv21Height,
                                                        int strideY, int strideUorV,
                                                        boolean isMirror, ArcSoftNoteEngineQuadPackage quad);

    private static native int nativeDetectVerticesImageNoteEngine(long handle, ByteBuffer imgY, ByteBuffer imgU, ByteBuffer imgV,
                                                                 int nv21Width, int nv21Height,
                                                                 int strideY, int strideUorV,
                                                                 ArcSoftNoteEngineQuadPackage quad);

    private static native int nativeCropImageNoteEngine(long handle, ByteBuffer imgY, ByteBuffer imgU, ByteBuffer imgV,
                                               int nv21Width, int nv21Height,
                                               int strideY, int strideUorV,
                                               ArcSoftNoteEngineQuadPackage quad,
                                               byte[] outY, byte[] outU, int[] param);

}

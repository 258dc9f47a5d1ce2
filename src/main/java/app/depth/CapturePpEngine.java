/*
 * Wraps one native capture engine handle, created from the mode's flags, and routes capture work
 * through JniBridge: bokeh from master and slave inputs or from an image plus depth data, HDR-only
 * fusion, and depth map calculation. Each checked entry point first tests ArcSoftPPEngine support
 * and a nonzero handle, then may dump inputs through DumpWriter, calls native code, and dumps
 * results on success. init and reset forward to native code. destroy clears the handle, after
 * which checked calls return early. The handle field is shared by all calls and by the threads
 * started here.
 */
package app.depth;

import com.arcsoft.imagepp.ArcSoftGDepthData;
import com.arcsoft.imagepp.ArcSoftInput;
import com.arcsoft.imagepp.ArcSoftPPEngine;
import com.arcsoft.imagepp.CaptureMode;
import com.arcsoft.imagepp.ICapturePPEngine;
import com.arcsoft.imagepp.JniBridge;
import com.arcsoft.imagepp.MASVLOffscreen;
import com.arcsoft.imagepp.Param;

import java.util.concurrent.atomic.AtomicLong;

public class CapturePpEngine implements ICapturePPEngine {
    public static final String TAG = "ArcSoftPPEngine_CPP";
    /**
     * Fixed at construction; its flags are passed to native creation, and isHdr() gates HDR fusion
     * in hdrProc and calculateDepthMap.
     */
    public final CaptureMode mode;
    /**
     * A value of 0 means there is no engine, either because creation returned 0 or because destroy
     * ran; the checked methods then return without calling native code.
     */
    public long nativePtr;

    public CapturePpEngine(CaptureMode mode) {
        this.mode = mode;
        // A 0 result is not rejected here; it shows up later as the 5 return from the checked
        // methods.
        this.nativePtr = JniBridge.nativeCaptureCreate(mode.flags);
    }

    @Override
    public long process(ArcSoftInput master, ArcSoftInput slave, Param param) {
        // Taken once per call so that every dump file from this call shares the same t1 in its
        // name.
        long t1 = System.currentTimeMillis();
        DebugLog.logInfo(TAG, "process:\nmaster=", master, "\nslave=", slave, "\nparam=", param);
        // Status codes: 3 when the engine is unsupported and 5 when there is no handle; a 0 from
        // native code is treated as success and gates the result dumps below.
        if (!ArcSoftPPEngine.isSupported()) {
            DebugLog.logError(TAG, "process unsupported");
            return 3L;
        } else if (nativePtr == 0L) {
            DebugLog.logError(TAG, "process nativePtr==0");
            return 5L;
        }
        if (master.getImages().length > 0 && master.getImages()[0] != null) {
            master.getImages()[0].hasExcessData();
        }
        if (slave.getImages().length > 0 && slave.getImages()[0] != null) {
            slave.getImages()[0].hasExcessData();
        }
        // Dumps up to three master images, skipping nulls, and then slave image 0.
        if (DumpWriter.captureEnabled) {
            MASVLOffscreen[] images = master.getImages();
            if (images.length > 0 && images[0] != null) {
                DumpWriter.dumpOffscreen(t1, master.getImages()[0], "CAPTURE_INPUT_MASTER_0");
            }
            if (images.length > 1 && images[1] != null) {
                DumpWriter.dumpOffscreen(t1, master.getImages()[1], "CAPTURE_INPUT_MASTER_1");
            }
            if (images.length > 2 && images[2] != null) {
                DumpWriter.dumpOffscreen(t1, master.getImages()[2], "CAPTURE_INPUT_MASTER_2");
            }
            DumpWriter.dumpOffscreen(t1, slave.getImages()[0], "CAPTURE_INPUT_SLAVE");
        }
        long res = JniBridge.nativeCaptureProcess(nativePtr, master, slave, param, true, true);
        // The result is dumped from master image 0, the same object passed in as input.
        if (DumpWriter.captureEnabled && 0L == res) {
            if (master.getImages().length > 0 && master.getImages()[0] != null) {
                DumpWriter.dumpOffscreen(t1, master.getImages()[0], "CAPTURE_RESULT_0");
            }
            // The depth data is read back from the native engine; dumpGDepth checks for null
            // itself.
            DumpWriter.dumpGDepth(t1, getGDepthData(), "CAPTURE_RESULT_GDEPTH");
        }
        // Master image 1 is dumped only under the internal flag, as a second result.
        if (DumpWriter.internalEnabled && 0L == res) {
            if (master.getImages().length > 1 && master.getImages()[1] != null) {
                DumpWriter.dumpOffscreen(t1, master.getImages()[1], "CAPTURE_RESULT_1");
            }
        }
        return res;
    }

    @Override
    public long process(MASVLOffscreen offscreen, ArcSoftGDepthData gDepth, Param param) {
        long t1 = System.currentTimeMillis();
        DebugLog.logInfo(TAG, "process");
        if (!ArcSoftPPEngine.isSupported()) {
            DebugLog.logError(TAG, "destroy unsupported");
            return 3L;
        } else if (nativePtr == 0L) {
            DebugLog.logError(TAG, "destroy nativePtr==0");
            return 5L;
        }
        offscreen.hasExcessData();
        // Makes bokeh from one image and given depth data; on success the result is dumped from
        // the same offscreen.
        long res = JniBridge.nativeCaptureProcessWithGDepth(nativePtr, offscreen, gDepth, param, true);
        if (DumpWriter.captureEnabled && 0L == res) {
            DumpWriter.dumpOffscreen(t1, offscreen, "CAPTURE_RESULT_BOKEH");
        }
        return res;
    }

    @Override
    public long hdrProc(ArcSoftInput master, Param param) {
        long t1 = System.currentTimeMillis();
        DebugLog.logInfo(TAG, "hdrProc only");
        if (!ArcSoftPPEngine.isSupported()) {
            DebugLog.logError(TAG, "hdrProc unsupported");
            // Here every failure returns -1, including the wrong-mode case below, so callers
            // cannot tell the causes apart by code.
            return -1L;
        } else if (nativePtr == 0L) {
            DebugLog.logError(TAG, "hdrProc nativePtr==0");
            return -1L;
        }
        // HDR needs an HDR mode and at least three master images; with two images, for example,
        // the call falls through to the -1 branch.
        if (mode.isHdr() && master.getImages().length >= 3) {
            if (DumpWriter.captureEnabled) {
                MASVLOffscreen[] images = master.getImages();
                if (images.length > 0 && images[0] != null) {
                    DumpWriter.dumpOffscreen(t1, master.getImages()[0], "CAPTURE_INPUT_MASTER_0");
                }
                if (images.length > 1 && images[1] != null) {
                    DumpWriter.dumpOffscreen(t1, master.getImages()[1], "CAPTURE_INPUT_MASTER_1");
                }
                if (images.length > 2 && images[2] != null) {
                    DumpWriter.dumpOffscreen(t1, master.getImages()[2], "CAPTURE_INPUT_MASTER_2");
                }
            }
            AtomicLong hdrRes = new AtomicLong(0L);
            // Runs on the calling thread, unlike calculateDepthMap, which runs the same call on
            // its own thread; the fused image is then dumped from master image 0.
            long res =
                    JniBridge.nativeCaptureProcessHdr(nativePtr, master, param, true);
            DebugLog.logInfo(TAG, "captureProcessHdr result[", res, "]");
            hdrRes.set(res);

            if (DumpWriter.captureEnabled) {
                if (master.getImages().length > 0 && master.getImages()[0] != null) {
                    DumpWriter.dumpOffscreen(t1, master.getImages()[0], "CAPTURE_RESULT_HDR");
                }
            }
            return res;
        } else {
            DebugLog.logError(TAG, "hdrProc error mode or input invalid");
            return -1L;
        }
    }

    @Override
    public ArcSoftGDepthData calculateDepthMap(ArcSoftInput master, ArcSoftInput slave, Param param) {
        long t1 = System.currentTimeMillis();
        DebugLog.logInfo(TAG, "calculateDepthMap");
        if (!ArcSoftPPEngine.isSupported()) {
            DebugLog.logError(TAG, "calculateDepthMap unsupported");
            // Returns null, not a status code, when the engine is unsupported or there is no
            // handle.
            return null;
        } else if (nativePtr == 0L) {
            DebugLog.logError(TAG, "calculateDepthMap nativePtr==0");
            return null;
        }
        if (DumpWriter.captureEnabled) {
            MASVLOffscreen[] images = master.getImages();
            if (images.length > 0 && images[0] != null) {
                DumpWriter.dumpOffscreen(t1, master.getImages()[0], "CAPTURE_INPUT_MASTER_0");
            }
            if (images.length > 1 && images[1] != null) {
                DumpWriter.dumpOffscreen(t1, master.getImages()[1], "CAPTURE_INPUT_MASTER_1");
            }
            if (images.length > 2 && images[2] != null) {
                DumpWriter.dumpOffscreen(t1, master.getImages()[2], "CAPTURE_INPUT_MASTER_2");
            }
            DumpWriter.dumpOffscreen(t1, slave.getImages()[0], "CAPTURE_INPUT_SLAVE");
        }
        AtomicLong hdrRes = new AtomicLong(0L);
        Thread thread = null;
        // HDR fusion runs in parallel with the depth map calculation
        if (mode.isHdr() && master.getImages().length >= 3) {
            // The lambda reads nativePtr through this when it runs, and the AtomicLong carries its
            // status across threads.
            thread = new Thread(() -> {
                long res =
                        JniBridge.nativeCaptureProcessHdr(nativePtr, master, param, true);
                DebugLog.logInfo(TAG, "captureProcessHdr result[", res, "]");
                hdrRes.set(res);
            }, TAG + "_HDR_Thread");
            thread.start();
        }
        ArcSoftGDepthData gDepthData =
                JniBridge.nativeCaptureCalculateDepthMap(nativePtr, master, slave, param, true, true);
        DebugLog.logInfo(TAG, "captureCalculateDepthMap gDepthData[", gDepthData, "]");
        // Join before the dumps and the return, so master image 0 holds the finished HDR result.
        // If interrupted, this logs, still waits for the HDR thread, then keeps the interrupt status.
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                DebugLog.logException(TAG, e, "join hdr thread");
                while (thread.isAlive()) {
                    try {
                        thread.join();
                    } catch (InterruptedException ignored) {
                        // keep waiting; the interrupt status is restored below
                    }
                }
                Thread.currentThread().interrupt();
            }
        }
        // Dumped under the internal flag whether or not HDR ran, so in a non-HDR mode this is
        // master image 0 after depth calculation.
        if (DumpWriter.internalEnabled) {
            if (master.getImages().length > 0 && master.getImages()[0] != null) {
                DumpWriter.dumpOffscreen(t1, master.getImages()[0], "CAPTURE_RESULT_HDR");
            }
        }
        if (DumpWriter.captureEnabled && gDepthData != null) {
            DumpWriter.dumpGDepth(t1, gDepthData, "CAPTURE_RESULT_GDEPTH");
        }
        return gDepthData;
    }

    @Override
    public ArcSoftGDepthData getGDepthData() {
        // There is no support or handle check here, and the native call gets nativePtr as it
        // stands, including 0.
        return JniBridge.nativeCaptureGetGDepthData(nativePtr);
    }

    @Override
    public long init(byte[] initData) {
        // initData must be non-null, because its length is read for the log before any check.
        DebugLog.logInfo(TAG, "init: ", initData.length);
        if (!ArcSoftPPEngine.isSupported()) {
            DebugLog.logError(TAG, "init unsupported");
            return 3L;
        } else if (nativePtr == 0L) {
            DebugLog.logError(TAG, "init nativePtr==0");
            return 5L;
        }
        // The native status is returned unchanged.
        return JniBridge.nativeCaptureInit(nativePtr, initData);
    }

    @Override
    public long reset() {
        DebugLog.logInfo(TAG, "reset");
        if (!ArcSoftPPEngine.isSupported()) {
            DebugLog.logError(TAG, "reset unsupported");
            return 3L;
        } else if (nativePtr == 0L) {
            DebugLog.logError(TAG, "reset nativePtr==0");
            return 5L;
        }
        return JniBridge.nativeCaptureReset(nativePtr);
    }

    @Override
    public long destroy() {
        DebugLog.logInfo(TAG, "destroy");
        if (!ArcSoftPPEngine.isSupported()) {
            DebugLog.logError(TAG, "destroy unsupported");
            return 3L;
        } else if (nativePtr == 0L) {
            DebugLog.logError(TAG, "destroy nativePtr==0");
            return 5L;
        } else {
            // The handle is copied and the field cleared before teardown starts, so later calls on
            // this object see 0 and return early.
            long tempNativePtr = nativePtr;
            nativePtr = 0L;
            // native teardown happens off the calling thread
            new Thread(() -> JniBridge.nativeCaptureDestroy(tempNativePtr)).start();
            // Returns 0 at once; the result of the native destroy is not reported.
            return 0L;
        }
    }
}

/*
 * Wraps one native preview engine handle, which the constructor creates from the mode's flags.
 * init, both process overloads and destroy each pass the same support-then-handle guard before
 * calling JniBridge, and return the native result unchanged. When preview dumping is on, process
 * dumps the first main and sub input images before the native call. Only after a native result of
 * 0 does it dump the result, passing the same start time to every dump of one call. destroy clears
 * the handle before releasing it.
 */
package app.depth;

import com.arcsoft.imagepp.ArcSoftInput;
import com.arcsoft.imagepp.ArcSoftPPEngine;
import com.arcsoft.imagepp.IPreviewPPEngine;
import com.arcsoft.imagepp.JniBridge;
import com.arcsoft.imagepp.MASVLOffscreen;
import com.arcsoft.imagepp.Param;
import com.arcsoft.imagepp.PreviewMode;

import java.nio.ByteBuffer;

/**
 * Java wrapper around one native preview engine handle, the preview counterpart of
 * CapturePpEngine: each entry point checks engine support, then a non-zero handle, before any
 * native call; 3 means unsupported and 5 means no handle.
 */
public class PreviewPpEngine implements IPreviewPPEngine {
    public static final String TAG = "ArcSoftPPEngine_PPP";
    public final PreviewMode mode;
    /** 0 means there is no native engine. */
    public long nativePtr;

    public PreviewPpEngine(PreviewMode mode) {
        this.mode = mode;
        // The handle is created even when the engine is unsupported. Every guard tests support
        // first, so an unsupported engine returns 3 whatever this handle holds.
        this.nativePtr = JniBridge.nativePreviewCreate(mode.flags);
    }

    @Override
    public long init(byte[] config) {
        // config must be non-null, because its length is read for the log before any guard runs.
        DebugLog.logInfo(TAG, "init: ", config.length);
        if (!ArcSoftPPEngine.isSupported()) {
            DebugLog.logError(TAG, "init unsupported");
            return 3L;
        } else if (nativePtr == 0L) {
            DebugLog.logError(TAG, "init nativePtr==0");
            return 5L;
        }
        return JniBridge.nativePreviewInit(nativePtr, config);
    }

    @Override
    public long process(ArcSoftInput inMainImg, ArcSoftInput inSubImg, Param param) {
        // t1 is taken before the guards and passed to every dump of this call, input and result
        // alike.
        long t1 = System.currentTimeMillis();
        DebugLog.logInfo(TAG, "process:\nmain=", inMainImg, "\nsub=", inSubImg, "\nparam=", param);
        if (!ArcSoftPPEngine.isSupported()) {
            DebugLog.logError(TAG, "process unsupported");
            return 3L;
        } else if (nativePtr == 0L) {
            DebugLog.logError(TAG, "process nativePtr==0");
            return 5L;
        }
        dumpInputs(t1, inMainImg, inSubImg);
        long res = JniBridge.nativePreviewProcess(nativePtr, inMainImg, inSubImg, param, true, true);
        // The result is dumped only on 0. It is read from the main input's first image after the
        // native call, under the result label.
        if (DumpWriter.previewEnabled && 0L == res) {
            DumpWriter.dumpOffscreen(t1, inMainImg.getImages()[0], "PREVIEW_RESULT");
        }
        return res;
    }

    @Override
    public long process(ArcSoftInput inMainImg, ArcSoftInput inSubImg, Param param, ByteBuffer outMainImg, ByteBuffer outSubImg) {
        long t1 = System.currentTimeMillis();
        DebugLog.logInfo(TAG, "process with outputs:\nmain=", inMainImg, "\nsub=", inSubImg, "\nparam=", param);
        if (!ArcSoftPPEngine.isSupported()) {
            DebugLog.logError(TAG, "process unsupported");
            return 3L;
        } else if (nativePtr == 0L) {
            DebugLog.logError(TAG, "process nativePtr==0");
            return 5L;
        }
        dumpInputs(t1, inMainImg, inSubImg);
        long res = JniBridge.nativePreviewProcessWithOutputs(nativePtr, inMainImg, inSubImg, param,
                outMainImg, outSubImg, true, true);
        if (DumpWriter.previewEnabled && 0L == res) {
            MASVLOffscreen main = inMainImg.getImages()[0];
            // A ByteBuffer carries no geometry, so the output is dumped with the width, height,
            // stride and format of the matching input's first image.
            DumpWriter.dumpBuffer(t1, outMainImg, main.getWidth(), main.getHeight(), main.getStride(), main.getFormat(), "PREVIEW_RESULT_MAIN");
            if (outSubImg != null) {
                MASVLOffscreen sub = inSubImg.getImages()[0];
                DumpWriter.dumpBuffer(t1, outSubImg, sub.getWidth(), sub.getHeight(), sub.getStride(), sub.getFormat(), "PREVIEW_RESULT_SUB");
            }
        }
        return res;
    }

    /**
     * Dumps only the first image of each input and skips empty arrays and null entries. Both
     * inputs themselves must be non-null.
     */
    private static void dumpInputs(long t1, ArcSoftInput inMainImg, ArcSoftInput inSubImg) {
        if (!DumpWriter.previewEnabled) {
            return;
        }
        if (inMainImg.getImages().length > 0 && inMainImg.getImages()[0] != null) {
            DumpWriter.dumpOffscreen(t1, inMainImg.getImages()[0], "PREVIEW_INPUT_MAIN");
        }
        if (inSubImg.getImages().length > 0 && inSubImg.getImages()[0] != null) {
            DumpWriter.dumpOffscreen(t1, inSubImg.getImages()[0], "PREVIEW_INPUT_SUB");
        }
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
        }
        // The field is zeroed before the native release, so a second destroy or any later init or
        // process hits the zero-handle guard and returns 5 rather than reusing a freed handle.
        long tempNativePtr = nativePtr;
        nativePtr = 0L;
        return JniBridge.nativePreviewDestroy(tempNativePtr);
    }
}

package com.arcsoft.imagepp;

import android.content.Context;
import android.util.Log;

import app.depth.CapturePpEngine;
import app.depth.DebugLog;
import app.depth.DumpWriter;
import app.depth.PreviewPpEngine;

import java.io.File;

/**
 - the Java entry of the image post-processing engine, backed by the native library
 */
@SuppressWarnings("unused")
public class ArcSoftPPEngine {
    public static final String version = "ArcSoft_jni_pp_engine_1.1.0.2 04/10/2024";
    public static final String logTag = "ArcSoftPPEngine";
    /**
     * Set once by the static initializer. False means every native call will fail, and the create
     * methods throw.
     */
    public static boolean libraryLoaded;
    public static Context appContext;

    static {
        Log.d(logTag, version);
        try {
            // A load failure is recorded rather than rethrown, so the class still loads and
            // isSupported can report false.
            System.loadLibrary("jni_arcsoft_camera_pp_engine");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            libraryLoaded = false;
        }
    }

    /**
     * create a instance for capturing image post-processing engine
     */
    public static ICapturePPEngine createCapturePP(CaptureMode mode) {
        // Creation is refused when the library failed to load, rather than failing later on the
        // first native call.
        if (!libraryLoaded) {
            throw new IllegalStateException("libjni_arcsoft_camera_pp_engine.so load failed");
        }
        ICapturePPEngine engine = new CapturePpEngine(mode);
        DebugLog.logInfo(logTag, "createCapturePP(", mode, "): ICapturePPEngine[", engine, "]");
        return engine;
    }

    /**
     * create a instance for video stream image post-processing engine
     */
    public static IPreviewPPEngine createPreviewPP() {
        if (!libraryLoaded) {
            throw new IllegalStateException("libjni_arcsoft_camera_pp_engine.so load failed");
        }
        IPreviewPPEngine engine = new PreviewPpEngine(PreviewMode.Default);
        DebugLog.logInfo(logTag, "createPreviewPP: IPPEngine[", engine, "]");
        return engine;
    }

    /**
     * configure the debug dump
     *
     * @param dumpImage    whether dump images
     * @param previewDump whether dump preview process
     * @param captureDump  whether dump capture process
     */
    public static void dump(boolean dumpImage, boolean previewDump, boolean captureDump) {
        // Call only when isSupported is true, because these native calls are not guarded. Type ids
        // 1, 2 and 3 select image, preview and capture dumping; value 1 enables, 0 disables.
        DumpWriter.previewEnabled = previewDump;
        DumpWriter.captureEnabled = captureDump;
        JniBridge.nativeConfig(1, dumpImage ? 1 : 0);
        JniBridge.nativeConfig(2, previewDump ? 1 : 0);
        JniBridge.nativeConfig(3, captureDump ? 1 : 0);
    }

    public static Context getApplicationContext() {
        return appContext;
    }

    /**
     * init the engine
     */
    public static void init(Context context) {
        DebugLog.logInfo(logTag, "init");
        // Keeps the application context, which outlives the passed one. This runs even when the
        // library failed to load.
        appContext = context.getApplicationContext();
        if (libraryLoaded) {
            try {
                // Dumps go to a dump folder under the app's external files directory arcsoft. An
                // exception here is only logged and not rethrown.
                JniBridge.nativeSetExternalDir(new File(context.getExternalFilesDir("arcsoft"), "dump").getAbsolutePath());
            } catch (Exception e) {
                DebugLog.logException(logTag, e, "init");
            }
        }
    }

    /**
     * whether the native library was loaded
     */
    public static boolean isSupported() {
        return libraryLoaded;
    }

    /**
     * enable the debug log
     */
    public static void openLog() {
        DebugLog.logEnabled = true;
    }
}

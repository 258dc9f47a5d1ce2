/*
 * Binds to the dcbokeh_jni native library, which is loaded once when the class initializes. The
 * processing methods are native and take a BokehJniModel.
 */
package com.taltato.common.refocus;

public class DCBokeh_Native {

    private static final String TAG = "DCBokeh_Native";

    static {
        // If the library cannot load, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("dcbokeh_jni");
    }

    public native void init(
        byte[] calData,
        byte[] driverConfig
    ) throws IllegalStateException;

    public native void uninit() throws IllegalStateException;

    public native void process(BokehJniModel model);

    public native byte[] processJpegData(BokehJniModel model) throws IllegalStateException;

    private native void native_finalize();

    @Override
    protected void finalize() {
        // Native cleanup is left to garbage-collector finalization, whose timing is not fixed.
        native_finalize();
    }

    private long mNativeProxyFields;
}

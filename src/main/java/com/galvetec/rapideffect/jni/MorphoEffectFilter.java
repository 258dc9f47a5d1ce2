/*
 * Java front end to a native effect library. A static block loads the library, and the instance
 * methods forward bitmaps, YUV planes and surface sizes to native methods that return int status
 * codes. A caller creates the native object with init, sets the surface size, feeds frames through
 * getEffectedImage or getHarrisImage, and calls uninit at the end. The constructor's mode decides
 * whether setSurfaceSize and uninit also create and delete an EGL surface.
 */
package com.galvetec.rapideffect.jni;

import android.graphics.Bitmap;
import android.media.Image;
import android.util.Log;

import java.nio.ByteBuffer;

public class MorphoEffectFilter {
    private static final String TAG = "EffectFilterJNI";

	static {
		// A load failure is only logged, so the class still initialises; any later native call
		// then throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("morpho_rapid_effect_jni");
		} catch (UnsatisfiedLinkError ex) {
			Log.e(TAG, "can not load morpho_rapid_effect_jni.so", ex);
		}
	}

    /**
     * Compared with CAPTURE_MODE in setSurfaceSize and uninit; any other value skips the EGL
     * surface calls.
     */
    private int mMode;
	/**
	 * Set from createNativeObject in init; the Java code here passes it to no native call.
	 */
	private long mEffectEngineHandler;

	public static int PREVIEW_MODE = 0;   /**< preview mode */
	public static int CAPTURE_MODE = 1;   /**< capture mode */

    public MorphoEffectFilter(int mode) {
		mMode = mode;
    }

    /**
     * Expects an Image with at least three planes, read as Y, U and V; each plane's pixel stride
     * goes into the native parameters named yoff, uoff and voff.
     */
    public int getEffectedImage(Bitmap bitmap, Image yuvImage) {
        return doImageEffectYuv(
                bitmap,
                yuvImage.getPlanes()[0].getBuffer(), // Y
                yuvImage.getPlanes()[1].getBuffer(), // U
                yuvImage.getPlanes()[2].getBuffer(), // V
                yuvImage.getPlanes()[0].getRowStride(), // ystride
                yuvImage.getPlanes()[1].getRowStride(), // ustride
                yuvImage.getPlanes()[2].getRowStride(), // vstride
                yuvImage.getPlanes()[0].getPixelStride(), // y pixel stride
                yuvImage.getPlanes()[1].getPixelStride(), // u pixel stride
                yuvImage.getPlanes()[2].getPixelStride(), // v pixel stride
                yuvImage.getWidth(),
                yuvImage.getHeight());
	}

    /**
     * Hands a single packed frame buffer and its size straight to the four-argument native
     * overload.
     */
    public int getEffectedImage(Bitmap bitmap, ByteBuffer byteBuffer, int width, int height) {
        return doImageEffectYuv(
                bitmap,
                byteBuffer,
                width,
                height);
    }

    /**
     * Needs at least three images, since indices 0 to 2 are read; fewer throws
     * ArrayIndexOutOfBoundsException.
     */
    public int getHarrisImage(Bitmap bitmap, Image[] yuvImage) {
        Image yuvImage0 = yuvImage[0];
        ByteBuffer[] yuvBuffer0 = new ByteBuffer[3], yuvBuffer1 = new ByteBuffer[3], yuvBuffer2 = new ByteBuffer[3];
        // Regroups by plane: yBuffer0 collects the Y planes of images 0, 1 and 2, yBuffer1 their U
        // planes and yBuffer2 their V planes, so each array index matches one source image.
        for (int i = 0; i < 3; i++) {
            yuvBuffer0[i] = yuvImage[i].getPlanes()[0].getBuffer();
            yuvBuffer1[i] = yuvImage[i].getPlanes()[1].getBuffer();
            yuvBuffer2[i] = yuvImage[i].getPlanes()[2].getBuffer();
        }
        // Strides and size come from the first image only, so all three images must share the same
        // plane layout and dimensions.
        return doHarrisImageEffectYuv(
                bitmap,
                yuvBuffer0, // Y
                yuvBuffer1, // U
                yuvBuffer2, // V
                yuvImage0.getPlanes()[0].getRowStride(), // ystride
                yuvImage0.getPlanes()[1].getRowStride(), // ustride
                yuvImage0.getPlanes()[2].getRowStride(), // vstride
                yuvImage0.getPlanes()[0].getPixelStride(), // y pixel stride
                yuvImage0.getPlanes()[1].getPixelStride(), // u pixel stride
                yuvImage0.getPlanes()[2].getPixelStride(), // v pixel stride
                yuvImage0.getWidth(),
                yuvImage0.getHeight());
    }

    public int getHarrisImage(Bitmap bitmap, ByteBuffer[] byteBuffer, int width, int height) {
        return doHarrisImageEffectYuv(
                bitmap,
                byteBuffer,
                width,
                height);
    }

    /**
     * Creates the native engine object.
     * @return Handle of the native object.
     */
    public final long init() { // Call the native method.
		// Calling init again overwrites the stored handle with the new one.
		mEffectEngineHandler = createNativeObject();
        Log.d(TAG, "createNativeObject = " + mEffectEngineHandler);
		return mEffectEngineHandler;
	}

    /**
	 * Releases the native engine object.
	 * @return Result of the native release.
	 */
	public final int uninit() { // Call the native method.
		// In capture mode the EGL surface is deleted before the native object, the reverse of
		// creating them through init and then setSurfaceSize.
		if (mMode == CAPTURE_MODE) {
			deleteEGLSurface();
		}
		return deleteNativeObject();
	}

    public final int setSurfaceSize(int width, int height) {
        // Capture mode creates an EGL surface of the same size first, and each call in that mode
        // calls createEGLSurface again.
        if (mMode == CAPTURE_MODE) {
            createEGLSurface(width, height);
        }
        return nativeSetSurfaceSize(width, height);
    }

    public final boolean isAuthorized() {
		// Only a strictly positive native result counts as authorized; zero or negative gives
		// false.
		return nativeIsAuthorized() > 0;
    }

    private final native long createNativeObject();
    private final native int deleteNativeObject();
    private final native int createEGLSurface(int width,int height);
    private final native int deleteEGLSurface();
    private final native int nativeSetSurfaceSize(int width, int height);
    private final native int nativeIsAuthorized();

    public final native int doImageEffect(Bitmap bitmap1, Bitmap bitmap2, int width, int height);
    public final native int doImageEffectYuv(Bitmap bitmap, ByteBuffer byteBuffer, int width, int height);
    public final native int doImageEffectYuv(
            Bitmap bitmap,
            ByteBuffer y,
            ByteBuffer u,
            ByteBuffer v,
            int ystride,
            int ustride,
            int vstride,
            int yoff,
            int uoff,
            int voff,
            int width,
            int height);

    public final native int doHarrisImageEffect(Bitmap bitmap1, Bitmap bitmap2, Bitmap bitmap3, Bitmap bitmap4, int width, int height);
    public final native int doHarrisImageEffectYuv(Bitmap bitmap, ByteBuffer[] byteBuffer, int width, int height);
    public final native int doHarrisImageEffectYuv(
            Bitmap bitmap,
            ByteBuffer[] y,
            ByteBuffer[] u,
            ByteBuffer[] v,
            int ystride,
            int ustride,
            int vstride,
            int yoff,
            int uoff,
            int voff,
            int width,
            int height);

    public final native int process(ByteBuffer input, ByteBuffer output, int width, int height);
	public final native String getVersion();
	public final native int setParameter(String param, Object value);
    public final native int rendering();
    public final native int setOrientation(int orientation);
    public final native int setFlip(boolean isMirror, boolean isUpsideDown);
    public final native int setEffect(String filename);
    public final native int setInputTexture(int texture, int width, int height);
    public final native int setBitmapTexture(Bitmap bitmap, int textureId, int bfirst);
}

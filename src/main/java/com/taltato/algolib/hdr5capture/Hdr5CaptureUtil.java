/*
 * Holds one native HDR capture handle in a static field and feeds camera frames to it. init gets
 * the handle from PreInitializer when pre-initialization is enabled, and otherwise from
 * nativeInit. setInputImage and process hand the YUV planes of each Image to the native side, and
 * they do nothing while the handle is still -1. unInit releases the handle only when
 * pre-initialization is off, so the frame methods work only between an init and the next unInit.
 */
package com.taltato.algolib.hdr5capture;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.util.Rational;

import com.taltato.algolib.PreInitializer;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.LogUtil;

import java.nio.ByteBuffer;

public class Hdr5CaptureUtil {
    private static final String TAG = "Hdr5CaptureUtil";
    /**
     * The value -1 means no handle is held; every frame method checks it, so calls made before
     * init or after unInit are skipped without error.
     */
    private static long mHandle = -1;

    /**
     * Adapter that lets PreInitializer create and release the native handle; key returns the same
     * string for every signature, so all signatures map to one key.
     */
    private static final PreInitializer.Initializer<Integer> Initializer = new PreInitializer.Initializer<Integer>() {
        @Override
        public long init(Integer integer) {
            return nativeInit(integer);
        }

        @Override
        public void unInit(long handle) {
            nativeUnInit(handle);
        }

        @Override
        public String key(Integer integer) {
            return "hdr5";
        }
    };

    static{
        System.loadLibrary("hdr5capture");
    }

    public static void init(int signature) {
        if (PreInitializer.isPreInitEnable) {
            // In this mode the handle is fetched on every call, even when one is already held.
            mHandle = PreInitializer.getHandle(Initializer, signature);
        } else if (-1 == mHandle) {
            // Otherwise nativeInit runs only the first time; a second init keeps the existing
            // handle and ignores its new signature.
            mHandle = nativeInit(signature);
        }
    }

    public static void unInit() {
        final boolean isPreInitEnable = PreInitializer.isPreInitEnable;
        LogUtil.d(TAG, "unInit bypass by isPreInitEnable:" + isPreInitEnable);
        // With pre-initialization on, PreInitializer keeps ownership of the handle and mHandle is
        // left unchanged.
        if (isPreInitEnable) {
            return;
        }

        if (-1 != mHandle) {
            nativeUnInit(mHandle);
            mHandle = -1;
        }
    }

    public static void setInputImage(Image image, TotalCaptureResult result, int orientation) {
        if (-1 != mHandle && image.getPlanes().length == 3){
            // The Integer from the result is unboxed here, so a result without this key throws
            // NullPointerException; the other overload reads it through tryGet with 0 as the
            // fallback.
            int mExposureCompensationValue = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
            ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
            ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();
            ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
            int yRowStrideSize = image.getPlanes()[0].getRowStride();
            int uvRowStrideSize = image.getPlanes()[1].getRowStride();
            int picWidth = image.getWidth();
            int picHeight = image.getHeight();
            // Plane 1 goes into the U slot and plane 2 into the V slot; the exposure value is the
            // raw compensation step count widened to float.
            nativeSetInputImage(mHandle, yBuffer, uBuffer, vBuffer, orientation, yRowStrideSize, uvRowStrideSize, picWidth,
                    picHeight, mExposureCompensationValue);
        }
    }

    public static void setInputImage(Image image, TotalCaptureResult result, int orientation, Rational exposureStep) {
        if (-1 != mHandle && image.getPlanes().length == 3){
            float mExposureCompensationValue = SettingCharacteristics.tryGet(result, CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
            if (exposureStep != null) {
                // Converts steps to EV, for example 6 steps with a 1/3 step gives 6 * 1 / 3 = 2.0;
                // when no step is given, the raw count is passed.
                mExposureCompensationValue = (mExposureCompensationValue * exposureStep.getNumerator()) / (float) exposureStep.getDenominator();
            }
            ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
            ByteBuffer vBuffer = image.getPlanes()[1].getBuffer();
            ByteBuffer uBuffer = image.getPlanes()[2].getBuffer();
            int yRowStrideSize = image.getPlanes()[0].getRowStride();
            int uvRowStrideSize = image.getPlanes()[1].getRowStride();
            int picWidth = image.getWidth();
            int picHeight = image.getHeight();
            // Despite the local names, this call also passes plane 1 and then plane 2, in the same
            // order as the other overload.
            nativeSetInputImage(mHandle, yBuffer, vBuffer, uBuffer, orientation, yRowStrideSize, uvRowStrideSize, picWidth,
                    picHeight, mExposureCompensationValue);
        }
    }

    public static void process(Image imgJpeg, int degree, int[][] faceRects, int cameraType, int faceNumbers, boolean isBlue) {
        // Unlike setInputImage, this does not check that the image has three planes; an image with
        // fewer planes throws on the index access.
        if (-1 != mHandle) {
            ByteBuffer yBuffer = imgJpeg.getPlanes()[0].getBuffer();
            ByteBuffer uBuffer = imgJpeg.getPlanes()[1].getBuffer();
            ByteBuffer vBuffer = imgJpeg.getPlanes()[2].getBuffer();
            int ylineSize = imgJpeg.getPlanes()[0].getRowStride();
            int uvlineSize = imgJpeg.getPlanes()[1].getRowStride();
            int width = imgJpeg.getWidth();
            int height = imgJpeg.getHeight();
            nativeProcess(mHandle, yBuffer, uBuffer, vBuffer, ylineSize, uvlineSize, width, height, degree,
                    faceRects, cameraType, faceNumbers, isBlue);
        }
    }

    private static native long nativeInit(int mFacesNumbers);

    private static native boolean nativeSetInputImage(long handle, ByteBuffer dyBuffer, ByteBuffer duBuffer, ByteBuffer dvBuffer, int degreeDst,
                                                    int yLineSizeSrc, int uvLineSizeSrc, int width, int height, float exposureCompensationValue);

    private static native boolean nativeProcess(long handle, ByteBuffer syBuffer, ByteBuffer suBuffer, ByteBuffer svBuffer, int dylineSizeSrc, int duvlineSizeSrc,
                                                         int width, int height, int degree, int[][] rect, int cameraid, int faceNumbers, boolean bBlueProtect);

    private static native void nativeUnInit(long handle);
}

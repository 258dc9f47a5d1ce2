/*
 * Wraps a native offline image-processing session identified by a long handle from
 * OfflineProcServer: initialize opens it, the processHWBuffer overloads run it, and release closes
 * it. Before each run, every capture result's native metadata is updated with caller-supplied keys
 * and its native pointer is passed in through addMetadata; a failure there aborts the run with -1.
 * Images are then converted to native hardware-buffer pointers for the process call. Pointers to
 * Android metadata and hardware buffers are obtained by reflection on platform internals, resolved
 * once in a static block.
 */
package com.taltato.algolib.offlineproc;

import android.hardware.HardwareBuffer;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;

import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfflineHandler {
    static final String TAG = "OfflineHandler";

    /**
     * Native session handle; 0 means not initialized or already released, and the instance calls
     * pass it through to OfflineProcServer.
     */
    private long mHandler;

    /**
     * Processing modes passed to initialize; these integer values are what reach native code.
     */
    @interface
    Mode {
        int YUVToJPEG = 0;
        int BAYToYUV = 1;
        int YUVToYUV = 2;
        int BAYToP010 = 3;
        int P010ToYUV = 4;

        int BAYToRAW = 5;

        int MMFToYUV = 6;
    }

    /**
     * Returns the constant's name; any value outside 0 to 6 throws IllegalArgumentException.
     */
    public static String modeToString(@Mode int mode) {

        String result = "";
        switch (mode) {
            case Mode.YUVToJPEG:
                result = "YUVToJPEG";
                break;
            case Mode.BAYToYUV:
                result = "BAYToYUV";
                break;
            case Mode.YUVToYUV:
                result = "YUVToYUV";
                break;
            case Mode.BAYToP010:
                result = "BAYToP010";
                break;
            case Mode.P010ToYUV:
                result = "P010ToYUV";
                break;
            case Mode.BAYToRAW:
                result = "BAYToRAW";
                break;
            case Mode.MMFToYUV:
                result = "MMFToYUV";
                break;
            default:
                throw new IllegalArgumentException("mode:" + mode);
        }
        return result;
    }

    public long getHandle() {
        return mHandler;
    }

    /**
     * Stores the native handle and returns this, so creation and initialization can be chained.
     */
    public OfflineHandler initialize(@Mode int mode, int pixelFormat, int width, int height, int len, int imageFormat, int reserved, long[] tuningParams) {
        mHandler = OfflineProcServer.initialize(mode, pixelFormat, width, height, len, imageFormat, reserved, tuningParams);
        LogUtil.w(TAG, "mHandler 0x" + Long.toHexString(mHandler) + ", " + this);
        return this;
    }

    /**
     * Returns -1 without a native call when no usable metadata pointer could be obtained;
     * otherwise it returns the native result, which callers treat as success only when it is 0.
     */
    public int addMetadata(TotalCaptureResult captureRequest, Map<?, ?> customMetadata) {
        long metadataPtr = getMetadataPtr(captureRequest, customMetadata);
        if (metadataPtr != 0) {
            LogUtil.d(TAG, "addMetadata, mHandler 0x" + Long.toHexString(mHandler) + ", pointer:" + metadataPtr);
            return addMetadata(metadataPtr, null);
        }
        return -1;
    }

    /**
     * These Image overloads convert through getHardwareBufferPtr, so a null image reaches native
     * code as -2 and a failed lookup as -1.
     */
    public int getHardwarebufferFD(Image image) {
        return getHardwarebufferFD(getHardwareBufferPtr(image));
    }

    public long getGrahpicBufferHandle(Image image) {
        return getGrahpicBufferHandle(getHardwareBufferPtr(image));
    }

    /**
     * Unlike the other calls, the 3A query goes to OfflineProcServer without the session handle.
     */
    public int get3AData(Image aeFrameOutput, Image afFrameOutput) {
        return get3AData(getHardwareBufferPtr(aeFrameOutput), getHardwareBufferPtr(afFrameOutput));
    }

    /**
     * Zeroing the handle makes a second release a no-op.
     */
    public  void release() {
        if (mHandler != 0L) {
            LogUtil.w(TAG, "mHandler 0x" + Long.toHexString(mHandler) + ", " + this);
            OfflineProcServer.release(mHandler);
            mHandler = 0;
        }
    }

    /**
     * Map key that getMetadataPtr skips instead of writing it into capture metadata.
     */
    public static final String MMF_OFFLINE_RELEASE = "mmf_offline_release";
    public int processHWBuffer(List<Image> inImages, List<Image> outImages, List<TotalCaptureResult> captureRequests,
                               Image tuningImage,
                               Map<?, ?> customMetadata) {

        // With multi-tuning enabled, the single tuning image is wrapped in a list for the list
        // overload, which then sees a one-element list even when tuningImage is null.
        if (ProductConfig.isOfflineSupportMultiTuning) {
            List<Image> tuningImages = new ArrayList<>();
            tuningImages.add(tuningImage);
            return processHWBuffer(inImages, outImages, captureRequests, tuningImages, customMetadata);
        }


        // Runs before validation, so it happens even when the call then returns -1.
        ContextUtil.adjustCpuSetCpus(ContextUtil.sCameraHalCpuGroup, ContextUtil.sCpuSetFull, -1);
        if (inImages.size() == 0 || outImages.size() == 0) {
            LogUtil.e(TAG, "invalid input parameters: inputImages size:" + inImages.size() + "outImages size:" + outImages.size());
            return -1;
        }

        // Every capture result is merged with the same custom map and handed to native code before
        // any buffer is processed; the first failure stops the loop, and metadata from earlier
        // results has already been submitted.
        for (int i = 0; i < captureRequests.size(); i++) {
            if (addMetadata(captureRequests.get(i), customMetadata) != 0) {
                LogUtil.w(TAG, "addMetadata failed");
                return -1;
            }
        }

        long[] hwInBufferNatives = getHardwareBufferPtr(inImages);
        long[] hwOutBufferNatives = getHardwareBufferPtr(outImages);

        // A null tuning image becomes -2 here rather than failing.
        long hwTuningBufferNative = getHardwareBufferPtr(tuningImage);

        String[] printInBufferNatives = new String[hwInBufferNatives.length];
        String[] printOutBufferNatives = new String[hwOutBufferNatives.length];
        for (int i = 0; i < hwInBufferNatives.length; i++) {
            printInBufferNatives[i] = "0x" + Long.toHexString(hwInBufferNatives[i]);
        }
        for (int i = 0; i < hwOutBufferNatives.length; i++) {
            printOutBufferNatives[i] = "0x" + Long.toHexString(hwOutBufferNatives[i]);
        }
        LogUtil.d(TAG, "hwInBufferNatives:" + Arrays.toString(printInBufferNatives) +
                ",hwOutBufferNatives:" + Arrays.toString(printOutBufferNatives) +
                ",hwTuningBufferNative:" + Long.toHexString(hwTuningBufferNative)
                + ",mHandler 0x" + Long.toHexString(mHandler) + ", " + this);

        // This native overload takes one tuning pointer instead of an array.
        return processHWBuffers(hwInBufferNatives, hwOutBufferNatives, hwTuningBufferNative);
    }

    public int processHWBuffer(List<Image> inImages, List<Image> outImages, List<TotalCaptureResult> captureRequests,
                               List<Image> tuningImages,
                               Map<?, ?> customMetadata) {
        ContextUtil.adjustCpuSetCpus(ContextUtil.sCameraHalCpuGroup, ContextUtil.sCpuSetFull, -1);
        // All three image lists must be non-empty; captureRequests may be empty, in which case no
        // metadata is submitted.
        if (inImages.size() == 0 || outImages.size() == 0 || tuningImages.size() == 0) {
            LogUtil.e(TAG, "invalid input parameters: inputImages size:" + inImages.size() + "outImages size:" + outImages.size()
                    + "tuningImages size:" + tuningImages.size());
            return -1;
        }

        for (int i = 0; i < captureRequests.size(); i++) {
            if (addMetadata(captureRequests.get(i), customMetadata) != 0) {
                LogUtil.w(TAG, "addMetadata failed");
                return -1;
            }
        }

        long[] hwInBufferNatives = getHardwareBufferPtr(inImages);
        long[] hwOutBufferNatives = getHardwareBufferPtr(outImages);

        long[] hwTuningBufferNatives = getHardwareBufferPtr(tuningImages);

        String[] printInBufferNatives = new String[hwInBufferNatives.length];
        String[] printOutBufferNatives = new String[hwOutBufferNatives.length];
        String[] printTuningBufferNatives = new String[hwTuningBufferNatives.length];
        for (int i = 0; i < hwInBufferNatives.length; i++) {
            printInBufferNatives[i] = "0x" + Long.toHexString(hwInBufferNatives[i]);
        }
        for (int i = 0; i < hwOutBufferNatives.length; i++) {
            printOutBufferNatives[i] = "0x" + Long.toHexString(hwOutBufferNatives[i]);
        }
        for (int i = 0; i < hwTuningBufferNatives.length; i++) {
            printTuningBufferNatives[i] = "0x" + Long.toHexString(hwTuningBufferNatives[i]);
        }
        LogUtil.d(TAG, "hwInBufferNatives:" + Arrays.toString(printInBufferNatives) +
                ",hwOutBufferNatives:" + Arrays.toString(printOutBufferNatives) +
                ",hwTuningBufferNative:" + Arrays.toString(printTuningBufferNatives)
                + ",mHandler 0x" + Long.toHexString(mHandler) + ", " + this);

        return processHWBuffers(hwInBufferNatives, hwOutBufferNatives, hwTuningBufferNatives);
    }

    /**
     * Takes HardwareBuffer objects directly and reads their native pointers by reflection. Unlike
     * the Image overloads, it skips CPU adjustment and emptiness checks and submits metadata with
     * no custom keys.
     */
    public int processHWBuffer(HardwareBuffer inBuffer, HardwareBuffer outBuffer, TotalCaptureResult captureRequest,
                               HardwareBuffer tuningBuffer) {
        if (addMetadata(captureRequest, new HashMap<>()) != 0) {
            LogUtil.w(TAG, "addMetadata failed");
            return -1;
        }

        try {
            return processHWBuffers(new long[]{(Long) mHardwareBufferPtrField.get(inBuffer)},
                    new long[]{(Long) mHardwareBufferPtrField.get(outBuffer)},
                    (Long) mHardwareBufferPtrField.get(tuningBuffer));
        } catch (Exception e) {
            // Any reflection failure, including a null buffer, falls through to -1.
            e.printStackTrace();
        }
        return -1;
    }

    private int processHWBuffers(long[] HWInBufferNative, long[] HWOutBufferNative, long HWTuningBufferNative) {
        return OfflineProcServer.processHWBuffers(mHandler, HWInBufferNative, HWOutBufferNative, HWTuningBufferNative);
    }

    private int processHWBuffers(long[] HWInBufferNative, long[] HWOutBufferNative, long[] HWTuningBufferNative) {
        return OfflineProcServer.processHWBuffers(mHandler, HWInBufferNative, HWOutBufferNative, HWTuningBufferNative);
    }

    private int getHardwarebufferFD(long HwBufferPtr) {
        return OfflineProcServer.getHardwarebufferFD(mHandler, HwBufferPtr);
    }


    private int addMetadata(long metaData, FileDescriptor metaFd) {
        return OfflineProcServer.addMetadata(mHandler, metaData, metaFd);
    }

    private long getGrahpicBufferHandle(long HwBufferPtr) {
        return OfflineProcServer.getGrahpicBufferHandle(mHandler, HwBufferPtr);
    }

    private int get3AData(long aeFrameOutputPtr, long afFrameOutputPtr) {
        return OfflineProcServer.get3AData(aeFrameOutputPtr, afFrameOutputPtr);
    }

    /**
     * Looks first at methods declared on the class itself, including non-public ones, then at
     * public methods inherited from supertypes; returns null if neither lookup finds one.
     */
    private static Method lookupMethod(Class<?> clazz,
                                       String methodName, Class<?>... parameterTypes) {
        Method method;
        try {
            method = clazz.getDeclaredMethod(methodName, parameterTypes);
        } catch (Exception e) {
            try {
                method = clazz.getMethod(methodName, parameterTypes);
            } catch (Exception e1) {
                method = null;
            }
        }
        if (null != method) {
            method.setAccessible(true);
        }
        return method;
    }

    /**
     * Reflective handles resolved once when the class loads. If a lookup fails, the handle stays
     * null and its later use throws, which the callers catch and turn into a logged failure, 0 or
     * -1.
     */
    private static Field mMetadataResults;
    private static Method mMetadataSetMethod;
    private static Method mMetadataPtrGetMethod;
    private static Method isEmptyMethod;
    private static Method mGetEntryCountMethod;
    private static Field mHardwareBufferPtrField;

    static {
        try {
            // mNativeObject holds the native pointer behind a HardwareBuffer, read as a Long.
            mHardwareBufferPtrField = HardwareBuffer.class.getDeclaredField("mNativeObject");
            mHardwareBufferPtrField.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "mHardwareBufferPtrField E ", e);
        }

        try {
            // mResults is the CameraMetadataNative instance backing a CaptureResult; its set and
            // getMetadataPtr calls reach the native metadata.
            mMetadataResults = CaptureResult.class.getDeclaredField("mResults");
            mMetadataResults.setAccessible(true);
            Class mMetadataClass = Class.forName("android.hardware.camera2.impl.CameraMetadataNative");

            mMetadataSetMethod = lookupMethod(mMetadataClass, "set", CaptureRequest.Key.class, Object.class);

            mMetadataPtrGetMethod = lookupMethod(mMetadataClass, "getMetadataPtr");

            isEmptyMethod = lookupMethod(mMetadataClass, "isEmpty");
            mGetEntryCountMethod = lookupMethod(mMetadataClass, "getEntryCount");

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "CameraMetadataNative E ", e);
        }
    }

    /**
     * Writes each custom key and value into the capture result's own backing metadata, so the
     * change persists on that object, then returns its native pointer. Returns 0 when the metadata
     * is empty or has no entries, or when a reflective call outside the per-key loop throws, for
     * example on a null map or result.
     */
    private static long getMetadataPtr(TotalCaptureResult captureRequest, Map<?, ?> metaData) {
        long pointerLong = 0L;
        try {
            Object mMetadataValue = mMetadataResults.get(captureRequest);

            //write user defined updates
            for (Object object : metaData.keySet()) {
                Object value = metaData.get(object);
                String key = object + "";
                // The key is compared with equals against the string constant, so only a String
                // key of exactly that text is skipped, and its value is never written.
                if (object.equals(MMF_OFFLINE_RELEASE)) {
                    continue;
                }
                // Each key is set on its own: a failed set, such as one whose key is not a
                // CaptureRequest.Key, is logged and the remaining keys are still applied.
                try {
                    mMetadataSetMethod.invoke(mMetadataValue, object, value);
                    LogUtil.d(TAG, "key:" + key + ", value:" + value);
                } catch (Exception e) {
                    LogUtil.e(TAG, "key:" + key + ", value:" + value + " Failed!!!", e);
                }
            }

            //here to get metadata ptr, must be called after set method
            pointerLong = (Long) mMetadataPtrGetMethod.invoke(mMetadataValue);

            // Emptiness and entry count are checked after the pointer is read, so a pointer to
            // empty metadata is discarded in favour of 0.
            if ((Boolean) isEmptyMethod.invoke(mMetadataValue)) {
                LogUtil.w(TAG,   "returned by isEmpty");
                return 0L;
            }

            int count = (int) mGetEntryCountMethod.invoke(mMetadataValue);
            if (count <= 0) {
                LogUtil.w(TAG,  "returned by counts:" + count);
                return 0L;
            }


        } catch (Exception e) {
            e.printStackTrace();
            return 0L;
        }
        return pointerLong;
    }

    /**
     * Returns null only when the list itself cannot be read, for example when it is null;
     * per-image failures are already turned into -1 or -2 by the single-image overload.
     */
    private long[] getHardwareBufferPtr(List<Image> frameOutputs) {
        long[] pointerLong = null;
        try {
            pointerLong = new long[frameOutputs.size()];
            for (int i = 0; i < frameOutputs.size(); i++) {
                pointerLong[i] = getHardwareBufferPtr(frameOutputs.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return pointerLong;
    }

    /**
     * Returns sentinels: -2 for a null image and -1 when the hardware buffer or its pointer cannot
     * be obtained; callers pass both on to native code unchanged.
     */
    private long getHardwareBufferPtr(Image frameOutput) {
        try {
            if (frameOutput == null) {
                return -2L;
            }
            HardwareBuffer hardwareBuffer = frameOutput.getHardwareBuffer();
            return (Long) mHardwareBufferPtrField.get(hardwareBuffer);

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "error image:" + frameOutput, e);
            return -1L;
        }
    }
}

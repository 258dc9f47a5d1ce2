/*
 * Runs offline image conversion through a single native processing session held in static state:
 * init opens the session through OfflineProcServer, and later calls pass its handle along with
 * metadata pointers and native hardware-buffer pointers. Callers get writable Image buffers from
 * cached ImageReader/ImageWriter pairs, one pair per buffer kind, then hand input and output
 * images to a doProcessOffline variant. That variant opens or reuses the session, loads each
 * capture result's metadata, runs the native process and then releases the session unless the
 * request map asks to keep it. The JPEG and 3A helpers build on this to copy the native output
 * into byte arrays.
 */
package com.taltato.algolib.offlineproc;

import android.graphics.ImageFormat;
import android.hardware.HardwareBuffer;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.view.Surface;

import com.taltato.common.reflect.ApiHelper;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;

import java.io.FileDescriptor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * All state is static, so the process has at most one native session and one reader/writer pair
 * per buffer kind; nothing here is synchronized, so callers must serialize their use of these
 * methods.
 */
public class OfflinePostProc {
    private static final String TAG = "OfflinePostProc";
    private static final int MAX_OFFLINE_IMAGE_NUM = 9;

    private static final int MAX_OFFLINE_JPEG_IMAGE_NUM = 1;
    /**
     * Mode values passed to init and the doProcessOffline overloads; in the shown code only
     * YUVToJPEG changes local behavior, and every other value is forwarded to the native side
     * unchanged.
     */
    public static final int YUVToJPEG = 0;
    public static final int BAYToYUV = 1;
    public static final int YUVToYUV = 2;
    public static final int BAYToP010 = 3;
    public static final int P010ToYUV = 4;
    public static final int BAYToRAW = 5;
    public static final int MMFToYUV = 6;

    /**
     * Key looked up in the request map: a Boolean false keeps the native session open after
     * processing, while null or true releases it; the key is also skipped when map entries are
     * copied into capture metadata.
     */
    public static final String MMF_OFFLINE_RELEASE = "mmf_offline_release";

    /**
     * Parameters of the live session, compared by init to decide whether an existing handle can be
     * reused; -1 means nothing has been recorded yet.
     */
    private static int sMode = -1;
    private static int sInWidth = -1;
    private static int sInHeight = -1;
    private static int sOutWidth = -1;
    private static int sOutHeight = -1;

    public long mNativeCallback = 0;
    /**
     * -1 marks "no session"; each wrapper that needs a session returns -1 without calling native
     * code while it holds this value.
     */
    private static long sHandle = -1L;

    private static ImageReader sOfflineYuvImageReader;
    private static ImageWriter sOfflineYuvImageWriter;
    private static ImageReader sOfflineYuv2YuvImageReader;
    private static ImageWriter sOfflineYuv2YuvImageWriter;
    private static ImageReader sOfflineJpegImageReader;
    private static ImageWriter sOfflineJpegImageWriter;
    private static ImageReader sOfflineTuningImageReader;
    private static ImageWriter sOfflineTuningImageWriter;
    private static ImageReader sOfflineRawImageReader;
    private static ImageWriter sOfflineRawImageWriter;
    private static ImageReader sOfflineP010ImageReader;
    private static ImageWriter sOfflineP010ImageWriter;
    private static ImageReader sOfflineUHDRImageReader;
    private static ImageWriter sOfflineUHDRImageWriter;

    /**
     * Last output size reported through the offline listener, read by the listener-based JPEG
     * path; it keeps its previous value if no callback arrives.
     */
    private static int sJpegOfflineSize = 0;

    /**
     * Returns a 20-slot array holding the four inputs in slots 0 to 3, with OIS stored as 1 or 0,
     * and slot 9 set to the sum of slots 0 to 8; slots 4 to 8 are still zero here, so for inputs
     * 2, 3, 4 and true slot 9 becomes 10.
     */
    public static long[] buildMMFParams(long MMF_R, long MMF_SR, long MMF_SNR, boolean IS_NORMAL_OIS_ON){
        long[] sMMDParam = new long[20];
        sMMDParam[0] = MMF_R;
        sMMDParam[1] = MMF_SR;
        sMMDParam[2] = MMF_SNR;
        sMMDParam[3] = IS_NORMAL_OIS_ON ? 1 : 0;
        sMMDParam[9] = sMMDParam[0] + sMMDParam[1] + sMMDParam[2] + sMMDParam[3] + sMMDParam[4] + sMMDParam[5] + sMMDParam[6]
                + sMMDParam[7] + sMMDParam[8];
        LogUtil.i(TAG, "buildMMFParams:" + Arrays.toString(sMMDParam));
        return sMMDParam;
    }

    /**
     * Accepts only a non-null array of exactly 20 entries whose slot 19 equals the sum of slots 10
     * to 18; any other length or a null array gives false.
     */
    public static boolean checkMMFParams(long[] MMDParam){
        LogUtil.i(TAG, "checkMMFParams:" + Arrays.toString(MMDParam));
        if (MMDParam != null && MMDParam.length == 20) {
            long sum = 0;
            for (int i = 10; i <= 18; i++) {
                sum += MMDParam[i];
            }
            return (sum == MMDParam[19]);
        }
        return false;
    }

    public static void init(int inFormat, int inWidth, int inHeight, int outFormat, int outWidth, int outHeight, int inMode, long[] MMFParam) {
        // Only the widths, heights and mode are compared, so a call that differs only in formats
        // or MMF parameters keeps the existing handle.
        if ((sHandle != -1L) && (((sOutWidth != outWidth) || (sOutHeight != outHeight)) || ((sInWidth != inWidth) || (sInHeight != inHeight)) || (sMode != inMode))) {
            unInit();
            LogUtil.i(TAG, "reset offline handle");
        }
        // Also reached after the reset above, so a changed configuration closes the old session
        // and opens a new one in the same call.
        if (sHandle == -1L) {
            LogUtil.i(TAG, "Init+++: ");
            sInWidth = inWidth;
            sInHeight = inHeight;
            sOutWidth = outWidth;
            sOutHeight = outHeight;
            sMode = inMode;
            // Dimensions and mode are stored before the native call, so if initialize returns -1
            // the handle stays unset and the next init tries again.
            sHandle = OfflineProcServer.initialize(inFormat, inWidth, inHeight, outFormat, outWidth, outHeight, inMode, MMFParam);
            LogUtil.i(TAG, "sHandle=" + sHandle + ", 0x" + Long.toHexString(sHandle));
            LogUtil.i(TAG, "Init---: ");
        }
    }

    /**
     * Returns the native status when a session is open; callers here treat any non-zero result as
     * failure.
     */
    public static int addMetadata(long inMetadata, FileDescriptor pdfd) {
        if (sHandle != -1L) {
            LogUtil.d(TAG, "metadata:" + inMetadata);
            return OfflineProcServer.addMetadata(sHandle, inMetadata, pdfd);
        }
        return -1;
    }

    /**
     * Single-buffer variant; the checksum flag and descriptor are passed through untouched.
     */
    public static int ProcessHWBuffer(long inBuffer, long outBuffer, int calcChecksum, FileDescriptor pdfd) {
        if (sHandle != -1L) {
            return OfflineProcServer.processHWBuffer(sHandle, inBuffer, outBuffer, calcChecksum, pdfd);
        }
        return -1;
    }

    /**
     * Buffer arrays carry native HardwareBuffer pointers; the result is the native return value,
     * which the callers below read as a status or an output size.
     */
    public static int ProcessHWBuffers(long[] inBuffer, long[] outBuffer) {
        if (sHandle != -1L) {
            return OfflineProcServer.processHWBuffers(sHandle, inBuffer, outBuffer);
        }
        return -1;
    }

    /**
     * The extra argument is the native pointer of an additional fused output buffer, or 0 when
     * there is none.
     */
    public static int ProcessHWBuffers(long[] inBuffer, long[] outBuffer, long mmfFuseOutBuffer) {
        if (sHandle != -1L) {
            return OfflineProcServer.processHWBuffers(sHandle, inBuffer, outBuffer, mmfFuseOutBuffer);
        }
        return -1;
    }

    /**
     * Passes a fixed 1L instead of the session handle, so it does not depend on init having been
     * called.
     */
    public static int getHardwareBufferFD(long outBuffer) {
        return OfflineProcServer.getHardwarebufferFD(1L, outBuffer);
    }

    public static long getGraphicBuffer(long outBuffer) {
        return OfflineProcServer.getGrahpicBufferHandle(1L, outBuffer);
    }

    /**
     * Works on raw buffer pointers and does not need an open session.
     */
    public static int get3AData(long inBuffer, long outBuffer) {
        return OfflineProcServer.get3AData(inBuffer, outBuffer);
    }

    /**
     * Registers a process-wide callback; passing null clears it, which the JPEG helpers do after
     * each run.
     */
    public static void setOfflineListener(OfflineProcServer.OfflineProcListener callback) {
        OfflineProcServer.setOfflineListener(callback);
    }

    /**
     * Safe to call repeatedly, because the handle is reset to -1 and later calls see no session.
     */
    public static void unInit() {
        if (sHandle != -1L) {
            LogUtil.i(TAG, "unInit+++: ");
            OfflineProcServer.release(sHandle);
            sHandle = -1L;
            LogUtil.i(TAG, "unInit---: ");
        }
    }

    /**
     * Reuses the cached pair while the size matches and otherwise rebuilds both; the writer
     * targets the reader's surface, so the dequeued image is a writable buffer of that size.
     * Callers must close the returned image, and the writer holds up to 10 at a time.
     */
    public static Image dequeueYuvInputImage(int width, int height) {
        if (sOfflineYuvImageReader == null || (width != sOfflineYuvImageReader.getWidth()) || (height != sOfflineYuvImageReader.getHeight())) {
            if (sOfflineYuvImageReader != null) {
                LogUtil.i(TAG, "realloc mOfflineYuvImageReader");
                sOfflineYuvImageReader.close();
            }
            // Closing the old reader before the old writer leaves the writer pointed at a closed
            // surface, but it is replaced a few steps later in this branch.
            sOfflineYuvImageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 10);
            if (sOfflineYuvImageWriter != null) {
                sOfflineYuvImageWriter.close();
            }
            sOfflineYuvImageWriter = ImageWriter.newInstance(sOfflineYuvImageReader.getSurface(), 10, ImageFormat.YUV_420_888);
        }
        return sOfflineYuvImageWriter.dequeueInputImage();
    }

    /**
     * Same caching rule as the YUV input pair, kept separate so YUV-to-YUV outputs and inputs of
     * equal size do not share a queue.
     */
    public static Image dequeueYuv2YuvOutputImage(int width, int height) {
        if (sOfflineYuv2YuvImageReader == null || (width != sOfflineYuv2YuvImageReader.getWidth()) ||
                (height != sOfflineYuv2YuvImageReader.getHeight())) {
            if (sOfflineYuv2YuvImageReader != null) {
                LogUtil.d(TAG, "realloc mOfflineYuvImageReader");
                sOfflineYuv2YuvImageReader.close();
            }
            sOfflineYuv2YuvImageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 10);
            if (sOfflineYuv2YuvImageWriter != null) {
                sOfflineYuv2YuvImageWriter.close();
            }
            sOfflineYuv2YuvImageWriter = ImageWriter.newInstance(sOfflineYuv2YuvImageReader.getSurface(), 10, ImageFormat.YUV_420_888);
        }
        return sOfflineYuv2YuvImageWriter.dequeueInputImage();
    }

    /**
     * Used by get3AData with a 1 by 1 size, so alternating with other sizes rebuilds this pair
     * each time.
     */
    public static Image dequeueTuningOutputImage(int width, int height) {
        if (sOfflineTuningImageReader == null || (width != sOfflineTuningImageReader.getWidth()) || (height != sOfflineTuningImageReader.getHeight())) {
            if (sOfflineTuningImageReader != null) {
                LogUtil.d(TAG, "realloc mOfflineYuvImageReader");
                sOfflineTuningImageReader.close();
            }
            sOfflineTuningImageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 10);
            if (sOfflineTuningImageWriter != null) {
                sOfflineTuningImageWriter.close();
            }
            sOfflineTuningImageWriter = ImageWriter.newInstance(sOfflineTuningImageReader.getSurface(), 10, ImageFormat.YUV_420_888);
        }
        return sOfflineTuningImageWriter.dequeueInputImage();
    }

    /**
     * RAW_SENSOR pair with a queue depth of 9 rather than 10.
     */
    public static Image dequeueRawInputImage(int width, int height) {
        if (sOfflineRawImageReader == null || (width != sOfflineRawImageReader.getWidth()) || (height != sOfflineRawImageReader.getHeight())) {
            if (sOfflineRawImageReader != null) {
                LogUtil.i(TAG, "realloc sOfflineRawImageReader");
                sOfflineRawImageReader.close();
            }
            sOfflineRawImageReader = ImageReader.newInstance(width, height, ImageFormat.RAW_SENSOR, 9);
            if (sOfflineRawImageWriter != null) {
                sOfflineRawImageWriter.close();
            }
            sOfflineRawImageWriter = ImageWriter.newInstance(sOfflineRawImageReader.getSurface(), 9, ImageFormat.RAW_SENSOR);
        }
        return sOfflineRawImageWriter.dequeueInputImage();
    }

    public static Image dequeueP010InputImage(int width, int height) {
        if (sOfflineP010ImageReader == null || (width != sOfflineP010ImageReader.getWidth()) || (height != sOfflineP010ImageReader.getHeight())) {
            if (sOfflineP010ImageReader != null) {
                LogUtil.i(TAG, "realloc mOfflineYuvImageReader");
                sOfflineP010ImageReader.close();
            }
            // CPU write usage lets the caller fill P010 planes directly from Java.
            sOfflineP010ImageReader = ImageReader.newInstance(width, height, ImageFormat.YCBCR_P010, 9, HardwareBuffer.USAGE_CPU_WRITE_OFTEN);
            if (sOfflineP010ImageWriter != null) {
                sOfflineP010ImageWriter.close();
            }
            sOfflineP010ImageWriter = ImageWriter.newInstance(sOfflineP010ImageReader.getSurface(), 9, ImageFormat.YCBCR_P010);
        }
        return sOfflineP010ImageWriter.dequeueInputImage();
    }

    /**
     * Configured the same way as the P010 pair but cached separately, so both kinds can be live at
     * once at different sizes.
     */
    public static Image dequeueUHDRInputImage(int width, int height) {
        if (sOfflineUHDRImageReader == null || (width != sOfflineUHDRImageReader.getWidth()) || (height != sOfflineUHDRImageReader.getHeight())) {
            if (sOfflineUHDRImageReader != null) {
                LogUtil.i(TAG, "realloc sOfflineUHDRImageReader");
                sOfflineUHDRImageReader.close();
            }
            sOfflineUHDRImageReader = ImageReader.newInstance(width, height, ImageFormat.YCBCR_P010, 9, HardwareBuffer.USAGE_CPU_WRITE_OFTEN);
            if (sOfflineUHDRImageWriter != null) {
                sOfflineUHDRImageWriter.close();
            }
            sOfflineUHDRImageWriter = ImageWriter.newInstance(sOfflineUHDRImageReader.getSurface(), 9, ImageFormat.YCBCR_P010);
        }
        return sOfflineUHDRImageWriter.dequeueInputImage();
    }

    /**
     * A JPEG reader with a single slot, so only one JPEG image can be out at a time and it must be
     * closed before the next dequeue.
     */
    public static Image dequeueJpegInputImage(int width, int height) {
        if (sOfflineJpegImageReader == null || (width != sOfflineJpegImageReader.getWidth()) || (height != sOfflineJpegImageReader.getHeight())) {
            if (sOfflineJpegImageReader != null) {
                LogUtil.i(TAG, "realloc sOfflineRawImageReader");
                sOfflineJpegImageReader.close();
            }
            sOfflineJpegImageReader = ImageReader.newInstance(width, height, ImageFormat.JPEG, 1, HardwareBuffer.USAGE_CPU_READ_RARELY);
            if (sOfflineJpegImageWriter != null) {
                sOfflineJpegImageWriter.close();
            }
            // Looks up a five-argument ImageWriter.newInstance by reflection; it is invoked
            // statically through ApiHelper with the argument array below.
            Method m = ApiHelper.getMethod("android.media.ImageWriter", "newInstance",
                    Surface.class, int.class, int.class, int.class, int.class);
            m.setAccessible(true);
            Object[] args = new Object[5];
            args[0] = sOfflineJpegImageReader.getSurface();
            args[1] = 1;
            args[2] = ImageFormat.JPEG;
            // Pixel count passed as the fourth argument, for example 4000 by 3000 gives
            // 12,000,000, with 1 as the fifth.
            args[3] = sOfflineJpegImageReader.getWidth() * sOfflineJpegImageReader.getHeight();
            args[4] = 1;
            sOfflineJpegImageWriter = (ImageWriter) ApiHelper.invokeMethod(m, ImageWriter.class, args);
        }
        return sOfflineJpegImageWriter.dequeueInputImage();
    }

    /**
     * Covers the YUV, raw, JPEG, YUV-to-YUV, tuning, P010 and UHDR pairs.
     */
    public static void releaseResources() {
        // Each writer is closed before its reader and every field is nulled, so the next dequeue
        // rebuilds the pair; the native session is left open and needs unInit separately.
        LogUtil.d(TAG, "start releaseResources");

        if (sOfflineYuvImageWriter != null) {
            sOfflineYuvImageWriter.close();
            sOfflineYuvImageWriter = null;
        }
        if (sOfflineYuvImageReader != null) {
            sOfflineYuvImageReader.close();
            sOfflineYuvImageReader = null;
        }

        if (sOfflineRawImageWriter != null) {
            sOfflineRawImageWriter.close();
            sOfflineRawImageWriter = null;
        }
        if (sOfflineRawImageReader != null) {
            sOfflineRawImageReader.close();
            sOfflineRawImageReader = null;
        }
        if (sOfflineJpegImageWriter != null) {
            sOfflineJpegImageWriter.close();
            sOfflineJpegImageWriter = null;
        }
        if (sOfflineJpegImageReader != null) {
            sOfflineJpegImageReader.close();
            sOfflineJpegImageReader = null;
        }

        if (sOfflineYuv2YuvImageWriter != null) {
            sOfflineYuv2YuvImageWriter.close();
            sOfflineYuv2YuvImageWriter = null;
        }
        if (sOfflineYuv2YuvImageReader != null) {
            sOfflineYuv2YuvImageReader.close();
            sOfflineYuv2YuvImageReader = null;
        }
        if (sOfflineTuningImageWriter != null) {
            sOfflineTuningImageWriter.close();
            sOfflineTuningImageWriter = null;
        }
        if (sOfflineTuningImageReader != null) {
            sOfflineTuningImageReader.close();
            sOfflineTuningImageReader = null;
        }
        if (sOfflineP010ImageWriter != null) {
            sOfflineP010ImageWriter.close();
            sOfflineP010ImageWriter = null;
        }
        if (sOfflineP010ImageReader != null) {
            sOfflineP010ImageReader.close();
            sOfflineP010ImageReader = null;
        }
        if (sOfflineUHDRImageWriter != null) {
            sOfflineUHDRImageWriter.close();
            sOfflineUHDRImageWriter = null;
        }
        if (sOfflineUHDRImageReader != null) {
            sOfflineUHDRImageReader.close();
            sOfflineUHDRImageReader = null;
        }
        LogUtil.d(TAG, "end releaseResources");
    }

    /**
     * Writes the request map into the capture result's own native metadata and returns that
     * metadata's native pointer, or null when it holds no entries; the capture result is changed
     * in place.
     */
    private static Object getMetadataPtr(TotalCaptureResult captureResult, Map res) {
        // Reads the hidden CameraMetadataNative behind the capture result so that its set and
        // getMetadataPtr methods can be called by reflection.
        Object mResults = ApiHelper.getDeclaredField("android.hardware.camera2.CaptureResult", "mResults", captureResult);
        Method set = ApiHelper.getMethod("android.hardware.camera2.impl.CameraMetadataNative", "set",
                CaptureRequest.Key.class, Object.class);
        for (Object key : res.keySet()) {
            Object value = res.get(key);
            // The release flag is a control value, not metadata, so it is skipped; every other key
            // is passed to set as a CaptureRequest.Key.
            if (key.equals(MMF_OFFLINE_RELEASE)) continue;
            ApiHelper.invokeMethod(set, mResults, key, value);
            LogUtil.d(TAG, "key:" + key + ", value:" + value);
        }
        Method getMetadataPtr = ApiHelper.getMethod("android.hardware.camera2.impl.CameraMetadataNative", "getMetadataPtr");
        getMetadataPtr.setAccessible(true);
        // The pointer is read before the emptiness checks, but it is returned only when both
        // checks pass.
        Object metadataPtr = ApiHelper.invokeMethod(getMetadataPtr, mResults);

        Method isEmpty = ApiHelper.getMethod("android.hardware.camera2.impl.CameraMetadataNative", "isEmpty");
        Object empty = ApiHelper.invokeMethod(isEmpty, mResults);
        if ((boolean) empty) {
            LogUtil.w(TAG, "isEmpty:" + empty);
            return null;
        }

        Method getEntryCount = ApiHelper.getMethod("android.hardware.camera2.impl.CameraMetadataNative", "getEntryCount");
        Object counts = ApiHelper.invokeMethod(getEntryCount, mResults);
        // Second guard: a non-empty report with zero or fewer entries also yields null.
        if ((int) counts <= 0) {
            LogUtil.w(TAG, "counts:" + counts);
            return null;
        }
        return metadataPtr;
    }

    /**
     * Wraps one input, one output and one capture result into lists and runs the list variant,
     * returning true only on full success.
     */
    public static boolean doProcessOffline(Image inImage, Image outImage, TotalCaptureResult captureResult, int mode, Map res) {
        ArrayList<Image> inImages = new ArrayList<>();
        ArrayList<Image> outImages = new ArrayList<>();
        ArrayList<TotalCaptureResult> captureResults = new ArrayList<>();
        inImages.add(inImage);
        outImages.add(outImage);
        captureResults.add(captureResult);
        return doProcessOffline(inImages, outImages, captureResults, mode, res);
    }

    /**
     * Uses the first input and output image for size and format; every image must come with a
     * hardware buffer, since its native pointer is read by reflection.
     */
    public static boolean doProcessOffline(List<Image> inImages, List<Image> outImages, List<TotalCaptureResult> captureResults, int mode, Map res) {
        LogUtil.i(TAG, "start doProcessOffline");
        if ((inImages.size() <= 0) || (outImages.size() <= 0)) {
            LogUtil.e("", "invalid input parameters: inputImages size:" + inImages.size() + "outImages size:" + outImages.size());
            return false;
        }
        int inWidth = inImages.get(0).getWidth();
        int inHeight = inImages.get(0).getHeight();
        int inFormat = inImages.get(0).getFormat();
        int outWidth = outImages.get(0).getWidth();
        int outHeight = outImages.get(0).getHeight();
        int outFormat = outImages.get(0).getFormat();
        try {
            // For YUVToJPEG the input size stands in for the output size, so a 4000 by 3000 YUV
            // input opens a 4000 by 3000 session whatever size the JPEG image reports; the MMF
            // parameter array is all zeros here.
            init(inFormat, inWidth, inHeight, outFormat, mode == YUVToJPEG ? inWidth : outWidth, mode == YUVToJPEG ? inHeight : outHeight, mode, new long[20]);
            for (int i = 0; i < captureResults.size(); i++) {
                // A null pointer from getMetadataPtr makes this unboxing cast throw
                // NullPointerException; this overload has no catch, so the exception reaches the
                // caller after the finally block runs.
                long metaData = (long) getMetadataPtr(captureResults.get(i), res);
                int ret1 = addMetadata(metaData, null);
                if (ret1 != 0) {
                    LogUtil.w(TAG, "addMetadata failed");
                    return false;
                }
            }

            int inNum = inImages.size();
            int outNum = outImages.size();
            long[] inHardwareBuffers = new long[inNum];
            long[] outHardwareBuffers = new long[outNum];
            for (int i = 0; i < inNum; i++) {
                // HardwareBuffer.mNativeObject holds the native buffer pointer that the native
                // side expects in place of a Java object.
                inHardwareBuffers[i] = (long) ApiHelper.getDeclaredField("android.hardware.HardwareBuffer", "mNativeObject", inImages.get(i).getHardwareBuffer());
            }
            for (int i = 0; i < outNum; i++) {
                // Every output takes the first input's timestamp so results can be matched with
                // their source frame.
                outImages.get(i).setTimestamp(inImages.get(0).getTimestamp());
                outHardwareBuffers[i] = (long) ApiHelper.getDeclaredField("android.hardware.HardwareBuffer", "mNativeObject", outImages.get(i).getHardwareBuffer());
            }
            // Only a zero return counts as success here, unlike the int variants that return the
            // native value as a size.
            int ret1 = ProcessHWBuffers(inHardwareBuffers, outHardwareBuffers);
            if (ret1 != 0) {
                LogUtil.w(TAG, "ProcessHWBuffers failed");
                return false;
            }
        } finally {
            // Runs on success, on failure and on exceptions; a value that is not a Boolean would
            // make the cast throw here.
            Object obj = res.get(OfflinePostProc.MMF_OFFLINE_RELEASE);
            if (obj == null || (Boolean) obj) {
                unInit();
            }
        }
        LogUtil.i(TAG, "end doProcessOffline");
        return true;
    }

    /**
     * Single-image wrapper over the int list variant, also taking an optional fused output image
     * that may be null.
     */
    public static int doProcessOffline(Image inImage, Image outImage, Image outImageMmf, TotalCaptureResult captureResult, int mode, Map res) {
        ArrayList<Image> inImages = new ArrayList<>();
        ArrayList<Image> outImages = new ArrayList<>();
        ArrayList<TotalCaptureResult> captureResults = new ArrayList<>();
        inImages.add(inImage);
        outImages.add(outImage);
        captureResults.add(captureResult);
        return doProcessOffline(inImages, outImages, outImageMmf, captureResults, mode, res);
    }

    /**
     * Runs on a session that must already be open, since it never calls init, and returns the
     * native result or -1 on bad input, metadata failure or any caught exception.
     */
    public static int doMMFProcessOffline(List<Image> inImages, List<Image> outImages, Image outImageMmf, List<TotalCaptureResult> captureResults, Map res) {
        LogUtil.i(TAG, "start doMMFProcessOffline");
        // Rejects calls made without an open session, for example after an earlier run released it
        // because the release flag was missing or true.
        if ((inImages.size() <= 0) || (outImages.size() <= 0) || (sHandle == -1)) {
            LogUtil.e(TAG, "invalid input parameters: inputImages size:" + inImages.size() + "outImages size:" + outImages.size() + "sHandle:" + sHandle);
            return -1;
        }
        try {
            for (int i = 0; i < captureResults.size(); i++) {
                long metaData = (long) getMetadataPtr(captureResults.get(i), res);
                int ret1 = addMetadata(metaData, null);
                if (ret1 != 0) {
                    LogUtil.w(TAG, "doMMFProcessOffline addMetadata failed");
                    return -1;
                }
            }

            int inNum = inImages.size();
            int outNum = outImages.size();
            long[] inHardwareBuffers = new long[inNum];
            long[] outHardwareBuffers = new long[outNum];
            for (int i = 0; i < inNum; i++) {
                inHardwareBuffers[i] = (long) ApiHelper.getDeclaredField("android.hardware.HardwareBuffer", "mNativeObject", inImages.get(i).getHardwareBuffer());
            }
            for (int i = 0; i < outNum; i++) {
                outImages.get(i).setTimestamp(inImages.get(0).getTimestamp());
                outHardwareBuffers[i] = (long) ApiHelper.getDeclaredField("android.hardware.HardwareBuffer", "mNativeObject", outImages.get(i).getHardwareBuffer());
            }
            // The optional fused output is converted to its native pointer the same way, or sent
            // as 0 when absent.
            int sizes = ProcessHWBuffers(inHardwareBuffers, outHardwareBuffers, outImageMmf != null ? (long) ApiHelper.getDeclaredField("android.hardware.HardwareBuffer", "mNativeObject", outImageMmf.getHardwareBuffer()): 0);
            LogUtil.w(TAG, "ProcessHWBuffers sizes:" + sizes);
            return sizes;
        } catch (Exception e) {
            LogUtil.e(TAG, "doProcessOffline failed", e);
        } finally {
            // Passing false keeps the session for further calls; otherwise it is released.
            Object obj = res.get(MMF_OFFLINE_RELEASE);
            if (obj == null || (Boolean) obj) {
                unInit();
                sHandle = -1L;
            }
        }
        LogUtil.i(TAG, "end doMMFProcessOffline");
        return -1;
    }

    /**
     * Same flow as the boolean list variant but returns the native result, which the JPEG helper
     * reads as the encoded size, and catches exceptions, turning them into -1.
     */
    public static int doProcessOffline(List<Image> inImages, List<Image> outImages, Image outImageMmf, List<TotalCaptureResult> captureResults, int mode, Map res) {
        LogUtil.i(TAG, "start doProcessOffline ");
        if ((inImages.size() <= 0) || (outImages.size() <= 0)) {
            LogUtil.e(TAG, "invalid input parameters: inputImages size:" + inImages.size() + "outImages size:" + outImages.size());
            return -1;
        }
        int inWidth = inImages.get(0).getWidth();
        int inHeight = inImages.get(0).getHeight();
        int inFormat = inImages.get(0).getFormat();
        int outWidth = outImages.get(0).getWidth();
        int outHeight = outImages.get(0).getHeight();
        int outFormat = outImages.get(0).getFormat();
        try {
            init(inFormat, inWidth, inHeight, outFormat, mode == YUVToJPEG ? inWidth : outWidth, mode == YUVToJPEG ? inHeight : outHeight, mode, new long[20]);
            for (int i = 0; i < captureResults.size(); i++) {
                long metaData = (long) getMetadataPtr(captureResults.get(i), res);
                int ret1 = addMetadata(metaData, null);
                if (ret1 != 0) {
                    LogUtil.w(TAG, "addMetadata failed");
                    return -1;
                }
            }

            int inNum = inImages.size();
            int outNum = outImages.size();
            long[] inHardwareBuffers = new long[inNum];
            long[] outHardwareBuffers = new long[outNum];
            for (int i = 0; i < inNum; i++) {
                inHardwareBuffers[i] = (long) ApiHelper.getDeclaredField("android.hardware.HardwareBuffer", "mNativeObject", inImages.get(i).getHardwareBuffer());
            }
            for (int i = 0; i < outNum; i++) {
                outImages.get(i).setTimestamp(inImages.get(0).getTimestamp());
                outHardwareBuffers[i] = (long) ApiHelper.getDeclaredField("android.hardware.HardwareBuffer", "mNativeObject", outImages.get(i).getHardwareBuffer());
            }
            // The return value passes through unchecked, so any non-negative value, including 0,
            // reaches the caller as a size.
            int ret1 = ProcessHWBuffers(inHardwareBuffers, outHardwareBuffers, outImageMmf != null ? (long) ApiHelper.getDeclaredField("android.hardware.HardwareBuffer", "mNativeObject", outImageMmf.getHardwareBuffer()): 0);
            LogUtil.w(TAG, "ProcessHWBuffers sizes:" + ret1);
            return ret1;
        } catch (Exception e) {
            LogUtil.e(TAG, "doProcessOffline failed", e);
        }finally {
            Object obj = res.get(OfflinePostProc.MMF_OFFLINE_RELEASE);
            if (obj == null || (Boolean) obj) {
                unInit();
            }
        }
        LogUtil.i(TAG, "end doProcessOffline");
        return -1;
    }

    /**
     * Encodes one YUV image to JPEG and takes the encoded size from the native listener callback
     * rather than from the return value.
     */
    public static JpegData getJpegDataByOffline(Image inImage, TotalCaptureResult captureResult, Map res) {
        // The callback stores the reported size in static state, so a callback that never fires
        // leaves the size from a previous run, or 0 on first use.
        setOfflineListener((procType, size, addr) -> {
            LogUtil.i(TAG, "procType:" + procType + ", size:" + size);
            sJpegOfflineSize = size;
        });
        // Dequeued at the input's size, matching the output size that init uses for YUVToJPEG.
        Image jpegImage = OfflinePostProc.dequeueJpegInputImage(inImage.getWidth(), inImage.getHeight());
        jpegImage.setTimestamp(inImage.getTimestamp());
        boolean ret = OfflinePostProc.doProcessOffline(inImage, jpegImage, captureResult, OfflinePostProc.YUVToJPEG, res);
        setOfflineListener(null);

        if (!ret) {
            jpegImage.close();
            return null;
        }

        JpegData jpegData = null;
        if (jpegImage != null) {
            // The array is sized by the reported length; when that is larger than the buffer's
            // capacity, only the capacity is copied and the rest stays zero.
            byte[] bytes = new byte[sJpegOfflineSize];
            ByteBuffer byteBuffer = jpegImage.getPlanes()[0].getBuffer();
            byteBuffer.get(bytes, 0, Math.min(byteBuffer.capacity(), sJpegOfflineSize));
            // Unboxed straight to int, so a capture result without JPEG_ORIENTATION throws
            // NullPointerException.
            int orientation = captureResult.get(CaptureResult.JPEG_ORIENTATION);
            byte[] dataBytes = JpegData.addOrientationExif(bytes, orientation);
            // Image timestamps are in nanoseconds, so dividing by 1000 stores microseconds, for
            // example 1,500,000,000 becomes 1,500,000.
            jpegData = new JpegData(dataBytes, jpegImage.getTimestamp() / 1000L,
                    jpegImage.getWidth(), jpegImage.getHeight());
        }
        jpegImage.close();
        return jpegData;
    }

    /**
     * Fused-output JPEG variant that takes the encoded size from the native return value, so no
     * listener is registered.
     */
    public static JpegData getJpegDataByOffline(Image inImage, Image outImageMmf, TotalCaptureResult captureResult, Map res) {
        Image jpegImage = OfflinePostProc.dequeueJpegInputImage(inImage.getWidth(), inImage.getHeight());
        jpegImage.setTimestamp(inImage.getTimestamp());
        LogUtil.i(TAG, "getJpegDataByOffline  doProcessOffline E");
        // Runs the int wrapper, which releases the session afterwards unless the release flag is
        // false.
        int jpegSize = OfflinePostProc.doProcessOffline(inImage, jpegImage, outImageMmf, captureResult, OfflinePostProc.YUVToJPEG, res);
        LogUtil.i(TAG, "getJpegDataByOffline  doProcessOffline X");
        // Clears any listener left registered by another caller, even though this path does not
        // set one.
        setOfflineListener(null);

        // Only -1 is treated as failure; the result of a successful run is used directly as the
        // byte count.
        if (jpegSize == -1) {
            LogUtil.i(TAG, "getJpegDataByOffline fail:");
            jpegImage.close();
            return null;
        }


        JpegData jpegData = null;
        if (jpegImage != null) {
            byte[] bytes = new byte[jpegSize];
            ByteBuffer byteBuffer = jpegImage.getPlanes()[0].getBuffer();
            byteBuffer.get(bytes, 0, Math.min(byteBuffer.capacity(), jpegSize));
            int orientation = captureResult.get(CaptureResult.JPEG_ORIENTATION);
            byte[] dataBytes = JpegData.addOrientationExif(bytes, orientation);
            jpegData = new JpegData(dataBytes, jpegImage.getTimestamp() / 1000L,
                    jpegImage.getWidth(), jpegImage.getHeight());
        }
        jpegImage.close();
        return jpegData;
    }

    /**
     * Asks the native side for 3A data from one input image and returns a copy of it, or null when
     * the reported size is zero or less.
     */
    public static byte[] get3AData(Image inImage) {
        LogUtil.i(TAG, "get3AData E");
        byte[] bytes = null;
        // A 1 by 1 tuning image serves only as a native target buffer; the native side reports how
        // many bytes it wrote into it.
        Image outImage = OfflinePostProc.dequeueTuningOutputImage(1, 1);

        long inBuf = (long) ApiHelper.getDeclaredField("android.hardware.HardwareBuffer", "mNativeObject", inImage.getHardwareBuffer());
        long outBuf = (long) ApiHelper.getDeclaredField("android.hardware.HardwareBuffer", "mNativeObject", outImage.getHardwareBuffer());

        // Calls the raw pointer form directly, so no session, metadata or listener is involved.
        int outSize = OfflinePostProc.get3AData(inBuf, outBuf);
        LogUtil.i(TAG, "get3AData outSize:" + outSize);

        // Copies no more than the plane's capacity, so a reported size larger than the buffer
        // leaves the tail of the array zero.
        if (outSize > 0) {
            bytes = new byte[outSize];
            ByteBuffer byteBuffer = outImage.getPlanes()[0].getBuffer();
            byteBuffer.get(bytes, 0, Math.min(byteBuffer.capacity(), outSize));
            LogUtil.i(TAG, "get3AData X: result" + Arrays.toString(bytes));
        }
        // The image is closed here once any bytes have been copied out of it.
        outImage.close();
        return bytes;
    }
}

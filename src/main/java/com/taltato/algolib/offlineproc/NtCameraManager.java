/*
 * Sends offline image-processing requests to a vendor camera service over binder and hands the
 * processed output images back through a listener. processImgRequest sorts the inputs, registers
 * every image and the listener under a new request number in the NtCameraManagerGlobal singleton,
 * and doImgRequest then turns the images into NtCamBuffer handles and packs the merged capture
 * metadata into one dequeued meta image. It sends the metadata and then the request. The service
 * later calls processResult, which uses the request number to find the registered images, notify
 * the listener and close or release them. binderDied clears every pending request, and
 * NtCamImageProvider supplies reusable writer-backed images per format and size.
 */
package com.taltato.algolib.offlineproc;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.HardwareBuffer;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.view.Surface;

import com.taltato.common.ImageReaderReference;
import com.taltato.common.reflect.ApiHelper;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.yuvutils.YuvUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import vendor.noth.hardware.camera.INtCamCallback;
import vendor.noth.hardware.camera.INtCamService;
import vendor.noth.hardware.camera.INtCamSession;
import vendor.noth.hardware.camera.NtCamBuffer;
import vendor.noth.hardware.camera.NtCamHandle;
import vendor.noth.hardware.camera.NtCamRequest;
import vendor.noth.hardware.camera.NtCamResult;

public class NtCameraManager {
    private static final String TAG = "NtCameraManager";

    /**
     * Computed once, when the class initializes, from the device's total memory, so
     * ContextUtil.sAppContext must already be set by then; it also bounds the image queue depth in
     * NtCamImageProvider.
     */
    public static final int NT_CAM_PROCESS_NUM = RestrictConfigUtil.getMaxProcessNum();
    /**
     * Keys for these constants and for the physical camera id are read from the caller's attribute
     * map by doImgRequest and then removed, so they never reach the capture metadata.
     */
    public static final String NT_CAM_OFFLINE_MODE = "nt_cam_offline_mode";
    public static final String NT_CAM_OFFLINE_OUT_WIDTH = "nt_cam_offline_width";
    public static final String NT_CAM_OFFLINE_OUT_HEIGHT = "nt_cam_offline_height";
    public static final String NT_CAM_LOGICAL_CAMERAID = "nt_cam_logical_cameraid";
    public static final String NT_CAM_OPERATION_MODE = "nt_cam_operation_mode";


    /**
     * Sorts the inputs, registers them under a new request number and sends the request
     * to the nt camera service for offline processing.
     *
     * @param inputImages         input images for process，both yuv/raw image
     * @param outputImages        output images
     * @param captureResults      metadata of target captures
     * @param listener            {@link OnImageAvailableListener}
     * @param mMap                nt attribute for offline process
     */

    public static synchronized void processImgRequest(ArrayList<NtImage> inputImages, ArrayList<Image> outputImages,
                                           ArrayList<NtCaptureResult> captureResults,
                                           OnImageAvailableListener listener,Map mMap) {
        // Empty input or output returns without registering anything, so the listener is never
        // called for this request.
        if (inputImages.size() == 0 || outputImages.size() == 0 ) {
            LogUtil.e("", "invalid input parameters: inputImages size:" + inputImages.size() +
                    "outImages size:" + outputImages.size());
            return ;
        }

        // Inputs and results are both ordered by physical camera id and then timestamp, so the
        // input at index i and the result at index i pair up when each camera provided one result
        // per frame; the caller's lists are reordered in place.
        Comparator<NtImage> imageComparator = Comparator.comparingInt(NtImage::getPhyCameraId)
                .thenComparingLong(NtImage::getTimestamp);
        Comparator<NtCaptureResult> resultComparator = Comparator.comparingInt(NtCaptureResult::getPhyCameraId)
                .thenComparingLong(NtCaptureResult::getTimestamp);

        if (!inputImages.isEmpty()) {
            inputImages.sort(imageComparator);
        }

        if (!captureResults.isEmpty()) {
            captureResults.sort(resultComparator);
        }

        // A non-zero tuning size marks a tuning image; the two groups are stored separately
        // because processResult releases raw inputs on more messages than tuning inputs.
        ArrayList<NtImage> inputRawImages = new ArrayList<>();
        ArrayList<NtImage> inputTuningImages = new ArrayList<>();
        LogUtil.d(TAG, "Sorted Input Images:");
        for (NtImage image : inputImages) {
            LogUtil.d(TAG, "Camera ID: " + image.getPhyCameraId() + ", fmt:" + image.getFormat()
                    + ", Timestamp: " + image.getTimestamp() + ", tunSize:" + image.getTuningSize());
            if (image.getTuningSize() == 0) {
                inputRawImages.add(image);
            } else {
                inputTuningImages.add(image);
            }
        }

        LogUtil.d(TAG, "Sorted Capture Results:");
        for (NtCaptureResult result : captureResults) {
            LogUtil.d(TAG, "Camera ID: " + result.getPhyCameraId() + ", Timestamp: " + result.getTimestamp());
        }

        // Everything is registered before the request is sent, because processResult looks the
        // request up by number and a result can arrive as soon as the service gets the request.
        long reqNumber = NtCameraManagerGlobal.get().getRequestNumber();
        NtCameraManagerGlobal.get().addImageListener(reqNumber, listener);
        NtCameraManagerGlobal.get().addInputRawImage(reqNumber, inputRawImages);
        NtCameraManagerGlobal.get().addInputTuningImage(reqNumber, inputTuningImages);
        NtCameraManagerGlobal.get().addOutputImage(reqNumber, outputImages);
        // The boolean result is ignored; a failed send leaves doImgRequest after it unregisters
        // the request and throws a RuntimeException, which reaches the caller of this method.
        doImgRequest(inputImages, outputImages, captureResults, reqNumber,mMap,listener);
    }

    /**
     * Counts requests that still have output images registered; callers can compare it with
     * NT_CAM_PROCESS_NUM to limit concurrent work.
     */
    public static int getProcessingImages() {
        return NtCameraManagerGlobal.get().getProcessingImages();
    }

    private static boolean doImgRequest(
            ArrayList<NtImage> inputImages,
            ArrayList<Image> outputImages,
            ArrayList<NtCaptureResult> captureResults,
            long reqNumber,
            Map mMap,
            OnImageAvailableListener mListener
    ) {
        LogUtil.d(TAG, "start ntCamera doProcessOffline");
        //get width and height
        int width = inputImages.get(0).getWidth();
        int height = inputImages.get(0).getHeight();

        int logicCameraId = 0;
        int phyCamID = 0;
        int offlineMode = 0;
        int operationMode = 0;
        // Every value is read as an Integer; a value of another boxed type throws
        // ClassCastException before anything is sent.
        if (mMap.get(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID) != null) {
            phyCamID = ((Integer)mMap.get(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID)).intValue();
        }

        if (mMap.get(NT_CAM_OPERATION_MODE) != null) {
            operationMode = ((Integer)mMap.get(NT_CAM_OPERATION_MODE)).intValue();
        }

        if (mMap.get(NT_CAM_OFFLINE_MODE) != null) {
            offlineMode = ((Integer)mMap.get(NT_CAM_OFFLINE_MODE)).intValue();
        }

        if (mMap.get(NT_CAM_OFFLINE_OUT_WIDTH) != null) {
            width = (int)mMap.get(NT_CAM_OFFLINE_OUT_WIDTH);
        }

        if (mMap.get(NT_CAM_OFFLINE_OUT_HEIGHT) != null) {
            height = (int)mMap.get(NT_CAM_OFFLINE_OUT_HEIGHT);
        }

        if (mMap.get(NT_CAM_LOGICAL_CAMERAID) != null) {
            logicCameraId = ((Integer)mMap.get(NT_CAM_LOGICAL_CAMERAID)).intValue();
        }

        // The caller's map itself is mutated, so the same map passed again no longer carries these
        // control keys.
        mMap.remove(NT_CAM_OPERATION_MODE);
        mMap.remove(NT_CAM_OFFLINE_MODE);
        mMap.remove(NT_CAM_OFFLINE_OUT_WIDTH);
        mMap.remove(NT_CAM_OFFLINE_OUT_HEIGHT);
        mMap.remove(NT_CAM_LOGICAL_CAMERAID);
        // Only when isMTK is set is the physical camera id also kept out of the metadata;
        // otherwise it is copied into each result.
        if (ProductConfig.isMTK) {
            mMap.remove(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID);
        }

        // tuningSize becomes the width of the meta image, one row per metadata slot: 100 KiB per
        // row when isMTK is set, 400 KiB otherwise.
        int tuningSize = 100 * 1024;
        if (!ProductConfig.isMTK) {
            tuningSize = 400 * 1024;
        }
        // Height is the result count rounded up to even: 3 results give (3+1)/2*2 = 4 rows, and 4
        // results also give 4, so YUV_420_888 gets an even height.
        NtCamImageProvider provider =
                NtCamImageProvider.Factory.getNtCamImageProvider(NtCamImageProvider.Type.YUV, tuningSize,
                        (captureResults.size() + 1) / 2 * 2);
        // One meta image carries the packed metadata of all capture results for this request; it
        // is closed only when the request finishes or fails.
        Image metaImage = provider.dequeueInputImage();
        // In the simulation path the meta image is filled from the first result's stored image
        // file, and the native metadata write further down is skipped.
        if (ProductConfig.isQCOM) {
            if(ProductConfig.openNCFSimulation){
                NcfSimulationDumpUtil.readYUVBuffer(captureResults.get(0).getSimulationResultImagePath(), metaImage.getWidth(),
                        metaImage.getHeight(),metaImage.getPlanes()[0].getRowStride(),metaImage.getPlanes()[1].getRowStride(), metaImage.getPlanes()[0].getBuffer(), metaImage.getPlanes()[1].getBuffer(), metaImage.getPlanes()[2].getBuffer(), 3 + 1);
            }
        }
        try {
            int inputSize = inputImages.size();
            NtCamBuffer[] inputBuffer = new NtCamBuffer[inputSize];

            // Each input becomes a buffer descriptor with format, size, camera id, per-plane row
            // strides and a handle that duplicates the hardware buffer's file descriptors.
            for (int i = 0; i < inputSize; ++i) {
                inputBuffer[i] = new NtCamBuffer();
                Image.Plane[] planes = inputImages.get(i).getPlanes();
                inputBuffer[i].format = inputImages.get(i).getFormat();
                inputBuffer[i].width = inputImages.get(i).getWidth();
                inputBuffer[i].height = inputImages.get(i).getHeight();
                inputBuffer[i].phyCameraId = inputImages.get(i).getPhyCameraId();
                inputBuffer[i].buffer = setBufferInfo(reqNumber, inputBuffer[i], inputImages.get(i).get());
                inputBuffer[i].strides = new int[planes.length];
                inputBuffer[i].tuningSize = inputImages.get(i).getTuningSize();

                for (int j = 0; j < planes.length; ++j) {
                    inputBuffer[i].strides[j] = planes[j].getRowStride();
                }
            }

            LogUtil.d(TAG, "resultList size:" + captureResults.size());
            // All metadata descriptors point at the same meta image and differ only in which
            // capture result's metadata they stand for.
            int outputMetaSize = captureResults.size();
            NtCamBuffer[] outputMetaBuffer = new NtCamBuffer[outputMetaSize];
            long [] metadataPtrs = new long[outputMetaSize];
            for (int i = 0; i < outputMetaSize; ++i) {
                outputMetaBuffer[i] = new NtCamBuffer();
                outputMetaBuffer[i].format = metaImage.getFormat();
                outputMetaBuffer[i].width = metaImage.getWidth();
                outputMetaBuffer[i].height = metaImage.getHeight();
                outputMetaBuffer[i].phyCameraId = phyCamID;
                outputMetaBuffer[i].buffer = setBufferInfo(reqNumber, outputMetaBuffer[i], metaImage);
                outputMetaBuffer[i].tuningSize = tuningSize;
                // Attribute-map entries go in first and the result's own map second, so a
                // per-result value wins for the same key.
                HashMap metaMap = new HashMap();

                metaMap.putAll(mMap);
                if (captureResults.get(i).getMap() != null) {
                    metaMap.putAll(captureResults.get(i).getMap());
                }
                // This writes the merged entries into the CaptureResult's own native metadata, so
                // the caller's result is changed too; the returned pointer is valid only while
                // that result is alive.
                metadataPtrs[i] = (long) getNtCamMetadataPtr(captureResults.get(i).get(), metaMap);
                Image.Plane[] planes = metaImage.getPlanes();
                outputMetaBuffer[i].strides = new int[planes.length];
                for (int j = 0; j < planes.length; ++j) {
                    outputMetaBuffer[i].strides[j] = planes[j].getRowStride();
                }
            }

            // The native call writes every metadata pointer into the meta image's hardware buffer,
            // using tuningSize as the slot size.
            if (!ProductConfig.isQCOM || !ProductConfig.openNCFSimulation) {
                OfflineProcServer.nativeSetHWBufferMetadata(metaImage.getHardwareBuffer(), tuningSize, metadataPtrs);
            }

            // The meta image is stored under the request so processResult, removeFailRequest or
            // binderDied can close it and return it to the provider.
            ArrayList<Image> metaImages = new ArrayList();
            metaImages.add(metaImage);
            NtCameraManagerGlobal.get().addMetaImage(reqNumber, metaImages);

            // Output buffers use the possibly overridden size and the physical camera id from the
            // map rather than each image's own values.
            int outputSize = outputImages.size();
            NtCamBuffer[] outputBuffer = new NtCamBuffer[outputSize];
            for (int i = 0; i < outputSize; ++i) {
                outputBuffer[i] = new NtCamBuffer();
                outputBuffer[i].format = outputImages.get(i).getFormat();
                outputBuffer[i].width = width;
                outputBuffer[i].height = height;
                outputBuffer[i].phyCameraId = phyCamID;
                outputBuffer[i].buffer = setBufferInfo(reqNumber, outputBuffer[i], outputImages.get(i));
                // Formats with no usable plane layout get one zero stride.
                if (ImageFormat.JPEG == outputBuffer[i].format ||
                        ImageFormat.JPEG_R == outputBuffer[i].format ||
                        ImageFormat.DEPTH_JPEG == outputBuffer[i].format) {
                    outputBuffer[i].strides = new int[1];
                    outputBuffer[i].strides[0] = 0;
                } else {
                    Image.Plane[] planes = outputImages.get(i).getPlanes();
                    outputBuffer[i].strides = new int[planes.length];
                    for (int j = 0; j < planes.length; ++j) {
                        outputBuffer[i].strides[j] = planes[j].getRowStride();
                    }
                }
            }

            NtCamRequest ntCamRequest = new NtCamRequest();
            ntCamRequest.reqNumber = reqNumber;
            ntCamRequest.inputBuffers = inputBuffer;
            ntCamRequest.outputBuffers = outputBuffer;
            // Only the low byte of offlineMode is sent, so for example 257 arrives as 1.
            ntCamRequest.settings = new byte[1];
            ntCamRequest.settings[0] = (byte) offlineMode;
            ntCamRequest.logicalCameraId = logicCameraId;
            ntCamRequest.operationMode = operationMode;

            LogUtil.d(TAG,  String.format("send request:%d, opMode:0x%x, outFmt:%d, out cameraId:%d," +
                            "offlineMode:%d",
                    reqNumber, ntCamRequest.operationMode, outputBuffer[0].format, outputBuffer[0].phyCameraId,
                    offlineMode));
            if(ProductConfig.dumpNcfSimulate){
                mListener.dumpSimulation(inputImages,captureResults,mMap,metaImage);
            }
            // May block while connecting to the service; null means no session could be opened,
            // and it is turned into a RemoteException so the cleanup path below runs.
            INtCamSession session = NtCameraManagerGlobal.get().getCameraSession();
            if (session == null) {
                throw new RemoteException("nt camera service is unavailable");
            }
            // Metadata is registered under the request number before the request itself, so the
            // service has it when processing starts.
            session.addMetaData(outputMetaBuffer, reqNumber);
            session.processImgRequest(ntCamRequest);
            // fromFd gave each handle a duplicated descriptor, and once the binder calls have
            // returned these duplicates are closed; the images keep their own buffers.
            closeHandles(inputBuffer);
            closeHandles(outputMetaBuffer);
            closeHandles(outputBuffer);
            session.closeSession();
        } catch (RemoteException e) {
            LogUtil.e(TAG, "e = " + e);
            NtCameraManagerGlobal.get().removeFailRequest(reqNumber);
            throw new RuntimeException(e);
        }
        LogUtil.d(TAG, "end ntCamera doProcessOffline");
        return true;
    }

    /**
     * Closes every descriptor held by the handles; a close failure is only logged, and the
     * remaining descriptors are still closed.
     */
    private static void closeHandles(NtCamBuffer[] buffers) {
        for (NtCamBuffer buffer : buffers) {
            for (ParcelFileDescriptor fd : buffer.buffer.fds) {
                try {
                    fd.close();
                } catch (IOException e) {
                    LogUtil.w(TAG, "e = " + e);
                }
            }
        }
    }

    /**
     * Builds the native handle of the image's hardware buffer and, for non-JPEG formats, records
     * the direct address of each plane on the descriptor.
     */
    private static NtCamHandle setBufferInfo(
            long reqNumber,
            NtCamBuffer buffer,
            Image image) {
        NtCamHandle nativeHandle = new NtCamHandle();
        //get fd and int
        HardwareBuffer hwbuffer = image.getHardwareBuffer();
        int[] array = OfflineProcServer.getHardwareBufferFdInts(hwbuffer);
        // The returned array holds the fd count at index 0, the int count at index 1, then the
        // fds, then the ints: with 2 fds the fds are at indexes 2 and 3 and the ints start at
        // index 4.
        int fds = array[0];

        int ints = array[1];
        nativeHandle.fds = new ParcelFileDescriptor[fds];
        nativeHandle.ints = Arrays.copyOfRange(array, fds + 2, array.length);
        for (int i = 0; i < fds; ++i) {
            try {
                nativeHandle.fds[i] = ParcelFileDescriptor.fromFd(array[i + 2]);
            } catch (IOException e) {
                LogUtil.d(TAG, "e = " + e);
                // A failed wrap unregisters the whole request, so doImgRequest does not go on
                // sending a partly built request.
                NtCameraManagerGlobal.get().removeFailRequest(reqNumber);
                throw new RuntimeException(e);
            }
        }

        // Plane 0 becomes the Y address and plane 1 the U address; any later plane overwrites the
        // V address, so a three-plane YUV image fills all three and a one-plane image fills only
        // Y.
        if (image.getFormat() != ImageFormat.JPEG &&
                image.getFormat() != ImageFormat.JPEG_R &&
                image.getFormat() != ImageFormat.DEPTH_JPEG) {
            for (int j = 0; j < image.getPlanes().length; ++j) {
                long srcAddr = YuvUtils.getDirectBufferAddress(image.getPlanes()[j].getBuffer());
                if (j == 0) {
                    buffer.yBufAddr = srcAddr;
                } else if (j == 1) {
                    buffer.uBufAddr = srcAddr;
                } else {
                    buffer.vBufAddr = srcAddr;
                }
            }
        }
        return nativeHandle;
    }

    /**
     * Sets each map entry on the result's native metadata by reflection, then returns that
     * metadata's native pointer, or null when it holds no entries.
     */
    private static Object getNtCamMetadataPtr(CaptureResult captureResult, Map map) {
        // 反射设置mResults中set update tuning参数信息
        Object mResults = ApiHelper.getDeclaredField("android.hardware.camera2.CaptureResult", "mResults",
                captureResult);
        Method method = ApiHelper.getMethod("android.hardware.camera2.impl.CameraMetadataNative", "set",
                CaptureRequest.Key.class, Object.class);
        // Keys are passed untyped to the native set method, so each map key must be a metadata key
        // object and each value must match that key's type.
        Iterator iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            ApiHelper.invokeMethod(method, mResults, key, map.get(key));
        }

        // 获取Native metadata指针
        method = ApiHelper.getMethod("android.hardware.camera2.impl.CameraMetadataNative", "getMetadataPtr");
        // The pointer is read before the emptiness checks; it is only returned when the metadata
        // has at least one entry.
        method.setAccessible(true);
        Object metadataPtr = ApiHelper.invokeMethod(method, mResults);
        if ((boolean) ApiHelper.invokeMethod(ApiHelper.getMethod(
                "android.hardware.camera2.impl.CameraMetadataNative", "isEmpty"), mResults)) {
            LogUtil.w(TAG, "isEmpty true");
            return null;
        }
        Object counts = ApiHelper.invokeMethod(ApiHelper.getMethod(
                "android.hardware.camera2.impl.CameraMetadataNative", "getEntryCount"), mResults);
        if ((Integer) counts <= 0) {
            LogUtil.w(TAG, "counts:" + counts);
            return null;
        }
        return metadataPtr;
    }

    /**
     * Callbacks for one request; all but dumpSimulation are called from binder callbacks of
     * NtCameraManagerGlobal, not from the thread that sent the request.
     */
    public interface OnImageAvailableListener {

        void dumpSimulation(ArrayList<NtImage> inputImages, ArrayList<NtCaptureResult> captureResults,
                                   Map map, Image metaImage);

        /**
         * The output images are closed right after this returns, so the listener must finish with
         * them before returning.
         */
        void onImageAvailable(ArrayList<Image> ProImages);

        /**
         * Sent to every pending request's listener when the service process dies; the request's
         * images are closed afterwards.
         */
        void onBinderDie();

        /**
         * Called after a terminal result has closed the request's meta, tuning and output images.
         */
        void onInputImageClosed();

        /**
         * Called when the result message is 0 or its status is non-zero.
         */
        void onProcessFail();
    }

    /**
     * Pairs a shared image reference with its physical camera id and a flag that marks it as a
     * tuning image.
     */
    public static class NtImage {
        private final ImageReaderReference.ImageReference image;
        private final int phyCameraId;
        private final boolean tuning;

        public NtImage(ImageReaderReference.ImageReference image, int phyCameraId) {
            this(image, phyCameraId, false);
        }

        public NtImage(ImageReaderReference.ImageReference image, int phyCameraId, boolean tuning) {
            this.image = image;
            this.phyCameraId = phyCameraId;
            this.tuning = tuning;
        }

        public int getFormat() {
            return image.getFormat();
        }

        public int getWidth() {
            return image.getWidth();
        }

        public int getHeight() {
            return image.getHeight();
        }

        public long getTimestamp() {
            return image.getTimestamp();
        }

        public Image.Plane[] getPlanes() {
            return image.getPlanes();
        }

        public HardwareBuffer getHardwareBuffer() {
            return image.get().getHardwareBuffer();
        }

        public int getPhyCameraId() {
            return phyCameraId;
        }

        /**
         * Gives the byte size of a YUV 4:2:0 frame for tuning images, for example 4000x3000 gives
         * 18,000,000, and 0 for every other image, which is how processImgRequest tells them
         * apart.
         */
        public int getTuningSize() {
            if (tuning) {
                return getWidth() * getHeight() * 3 / 2;
            }
            return 0;
        }

        /**
         * Drops this holder's share of the shared image; processResult, removeFailRequest and
         * binderDied each call it once per input.
         */
        public void decrement() {
            image.decrement();
        }

        public Image get() {
            return image.get();
        }
    }

    /**
     * Holds a capture result, its physical camera id, an optional map of extra metadata entries
     * and a path used only in simulation.
     */
    public static class NtCaptureResult {
        private String resultImagePath;//store the image path of simulation used
        private final CaptureResult result;
        private final int phyCameraId;

        private HashMap mMap;

        public NtCaptureResult(CaptureResult result, int phyCameraId) {
            this.result = result;
            this.phyCameraId = phyCameraId;
        }

        public NtCaptureResult(CaptureResult result, int phyCameraId, HashMap map) {
            this.result = result;
            this.phyCameraId = phyCameraId;
            this.mMap = map;
        }

        /**
         * The result must carry SENSOR_TIMESTAMP, because the returned Long is unboxed here while
         * sorting.
         */
        public long getTimestamp() {
            return result.get(CaptureResult.SENSOR_TIMESTAMP);
        }

        public int getPhyCameraId() {
            return phyCameraId;
        }

        public CaptureResult get() {
            return result;
        }

        public HashMap getMap() {
            return mMap;
        }

        /**
         * Store the image path used for simulation
         * @param resultImagePath path of the simulation image
         */
        public void setSimulationResultImagePath(String resultImagePath) {
            this.resultImagePath = resultImagePath;
        }


        /**
         * get image path from the capture result
         * @return the stored simulation image path, else null
         */
        public String getSimulationResultImagePath(){
            return resultImagePath;
        }
    }


    /**
     * Singleton binder callback object that owns the service connection and, keyed by request
     * number, the listener and every image of each pending request.
     */
    private static final class NtCameraManagerGlobal extends INtCamCallback.Stub
            implements IBinder.DeathRecipient {
        private static final String CAMERA_SERVICE_BINDER_NAME = "vendor.noth.hardware.camera.INtCamService/default";
        private static final NtCameraManagerGlobal gCameraManager = new NtCameraManagerGlobal();

        private INtCamSession mNtCamSession;
        /**
         * Starts at 0 and increases by one per request, so numbers are unique within the process.
         */
        private long mRequestNumber;
        private IBinder mBinder;

        /**
         * A request sits in all five maps from registration until processResult, removeFailRequest
         * or binderDied removes it.
         */
        private final Map<Long, NtCameraManager.OnImageAvailableListener> mInputListeners = new HashMap<>();
        private final Map<Long, ArrayList<NtImage>> mInputRawListImages = new HashMap<>();
        private final Map<Long, ArrayList<NtImage>> mInputTuningListImages = new HashMap<>();
        private final Map<Long, ArrayList<Image>> mMetaListImages = new HashMap<>();
        private final Map<Long, ArrayList<Image>> mOutputListImages = new HashMap<>();

        /**
         * mImageLock guards the maps and mLock guards the connection; binderDied takes mImageLock
         * first and then mLock, and other code that holds both must take them in that order to
         * avoid deadlock.
         */
        private final Object mImageLock = new Object();
        private final Object mLock = new Object();


        public static NtCameraManagerGlobal get() {
            return gCameraManager;
        }

        /**
         * Synchronized on the singleton so concurrent callers never receive the same number.
         */
        private synchronized long getRequestNumber() {
            return mRequestNumber++;
        }

        private void addImageListener(long reqNumber, NtCameraManager.OnImageAvailableListener listener) {
            synchronized (mImageLock) {
                mInputListeners.put(reqNumber, listener);
            }
        }

        private void addInputRawImage(long reqNumber, ArrayList<NtImage> images) {
            synchronized (mImageLock) {
                mInputRawListImages.put(reqNumber, images);
            }
        }

        private void addInputTuningImage(long reqNumber, ArrayList<NtImage> images) {
            synchronized (mImageLock) {
                mInputTuningListImages.put(reqNumber, images);
            }
        }

        private void addMetaImage(long reqNumber, ArrayList<Image> images) {
            synchronized (mImageLock) {
                mMetaListImages.put(reqNumber, images);
            }
        }

        private void addOutputImage(long reqNumber, ArrayList<Image> images) {
            synchronized (mImageLock) {
                LogUtil.d(TAG, "Before AddNewProcessingRequest:" +
                        "[" + mOutputListImages.size() + "/" + NtCameraManager.NT_CAM_PROCESS_NUM + "]");
                mOutputListImages.put(reqNumber, images);
                LogUtil.d(TAG, "After AddNewProcessingRequest:" +
                        "[" + mOutputListImages.size() + "/" + NtCameraManager.NT_CAM_PROCESS_NUM + "]");
            }
        }

        /**
         * Unregisters a request that failed before or during sending, then closes its meta and
         * output images and releases its input references.
         */
        private void removeFailRequest(long reqNumber) {
            ArrayList<Image> metaImages;
            ArrayList<NtImage> inputTuningImages;
            ArrayList<NtImage> inputRawImages;
            ArrayList<Image> outputImages;
            // Entries are removed under the lock but the images are closed outside it, so slow
            // closes do not hold up other requests.
            synchronized (mImageLock) {
                LogUtil.d(TAG, "BeforeRemoveFailResult:" +
                        "[" + mOutputListImages.size() + "/" + NtCameraManager.NT_CAM_PROCESS_NUM + "]");
                metaImages = mMetaListImages.remove(reqNumber);
                inputTuningImages = mInputTuningListImages.remove(reqNumber);
                inputRawImages = mInputRawListImages.remove(reqNumber);
                outputImages = mOutputListImages.remove(reqNumber);
                mInputListeners.remove(reqNumber);
                LogUtil.d(TAG, "AfterRemoveFailResult:" +
                        "[" + mOutputListImages.size() + "/" + NtCameraManager.NT_CAM_PROCESS_NUM + "]");
            }
            if (metaImages != null) {
                metaImages.forEach(Image::close);
            }
            if (inputTuningImages != null) {
                inputTuningImages.forEach(NtImage::decrement);
            }
            if (inputRawImages != null) {
                inputRawImages.forEach(NtImage::decrement);
            }
            if (outputImages != null) {
                outputImages.forEach(Image::close);
            }
        }

        private int getProcessingImages() {
            synchronized (mImageLock) {
                LogUtil.d(TAG, "processImages " + "current:" +
                        "[" + mOutputListImages.size() + "/" + NtCameraManager.NT_CAM_PROCESS_NUM + "]");
                return mOutputListImages.size();
            }
        }

        /**
         * Connects lazily on first use and returns the cached session afterwards; null means the
         * connection failed this time, and the next call tries again.
         */
        private INtCamSession getCameraSession() {
            synchronized (mLock) {
                connectNtCameraServiceLocked();
                if (mNtCamSession == null) {
                    LogUtil.e(TAG, "nt camera service is unavailable");
                }
                return mNtCamSession;
            }
        }

        /**
         * Must be called with mLock held; each failure returns early and leaves mNtCamSession null
         * so a later call retries.
         */
        private void connectNtCameraServiceLocked() {
            if (mNtCamSession != null) {
                return;
            }
            LogUtil.i(TAG, "Connecting to nt camera service");

            // The hidden ServiceManager method is reached by reflection and blocks until the
            // declared service is available.
            Method waitForDeclaredService = ApiHelper.getMethod("android.os.ServiceManager",
                    "waitForDeclaredService", String.class);
            waitForDeclaredService.setAccessible(true);
            mBinder = (IBinder) ApiHelper.invokeMethod(waitForDeclaredService,
                    ApiHelper.getClass("android.os.ServiceManager"), CAMERA_SERVICE_BINDER_NAME);
            if (mBinder == null) {
                LogUtil.e(TAG, "failed get INtCamService binder");
                return;
            }

            try {
                // Registering for death before opening the session makes sure binderDied runs even
                // if the service dies right after it starts work.
                mBinder.linkToDeath(this, 0);
            } catch (RemoteException e) {
                LogUtil.e(TAG, "linkToDeath failed: " + e);
                return;
            }

            INtCamService service = INtCamService.Stub.asInterface(mBinder);
            try {
                // The callback is registered before the session is stored, so a published session
                // always has processResult wired up.
                INtCamSession session = service.openSession();
                session.registerCallback(this);
                mNtCamSession = session;
            } catch (RemoteException e) {
                LogUtil.e(TAG, "openSession failed: " + e);
                // session stays null; callers log the unavailable service
            }
        }

        /**
         * Drops the connection, releases every provider, tells every pending listener and then
         * closes or releases all registered images, leaving the maps empty.
         */
        @Override
        public void binderDied() {
            synchronized (mImageLock) {
            synchronized (mLock) {
                // A second notification after cleanup, or one with no connection, does nothing.
                if (mNtCamSession == null || mBinder == null) {
                    return;
                }

                mBinder.unlinkToDeath(this, 0);
                LogUtil.e(TAG, "nt nt camera service died!");
                // All provider images become invalid, so the meta images in the maps are closed
                // after this as well.
                NtCamImageProvider.Factory.release();
                mNtCamSession = null;
                mBinder = null;

                if (mInputListeners != null) {
                    mInputListeners.forEach((reqId, listener) -> {
                        LogUtil.d(TAG, "on binderDie, reqId:" + reqId);
                        listener.onBinderDie();
                    });
                    mInputListeners.clear();
                }

                for (ArrayList<Image> lst : mMetaListImages.values()) {
                    for (Image image : lst) {
                        image.close();
                    }
                    lst.clear();
                }
                mMetaListImages.clear();

                for (ArrayList<Image> lst : mOutputListImages.values()) {
                    for (Image image : lst) {
                        image.close();
                    }
                    lst.clear();
                }
                mOutputListImages.clear();

                for (ArrayList<NtImage> lst : mInputRawListImages.values()) {
                    for (NtImage image : lst) {
                        image.decrement();
                    }
                    lst.clear();
                }
                mInputRawListImages.clear();

                for (ArrayList<NtImage> lst : mInputTuningListImages.values()) {
                    for (NtImage image : lst) {
                        image.decrement();
                    }
                    lst.clear();
                }
                mInputTuningListImages.clear();
            }
            }
        }

        /**
         * Reacts to the result message: 0 reports failure, 1 hands over outputs, and 3 only frees
         * the raw inputs; any non-zero status is handled as a failure; other messages change
         * nothing.
         */
        @Override
        public void processResult(NtCamResult result) {
            LogUtil.d(TAG, "processResult num:" + result.reqNumber + ", message:" + result.message
                    + ", status:" + result.status);

            NtCameraManager.OnImageAvailableListener listener;
            ArrayList<Image> metaImages;
            ArrayList<NtImage> inputTuningImages;
            ArrayList<Image> outputImages;
            // The entries are only read here; they are removed below only for terminal messages,
            // so a message-3 result keeps the request counted.
            synchronized (mImageLock) {
                listener = mInputListeners.get(result.reqNumber);
                metaImages = mMetaListImages.get(result.reqNumber);
                inputTuningImages = mInputTuningListImages.get(result.reqNumber);
                outputImages = mOutputListImages.get(result.reqNumber);
            }
            // Terminal case: message 0, message 1 or any non-zero status ends the request.
            if (result.message == 0 || result.message == 1 || result.status != 0) {
                synchronized (mImageLock) {
                    LogUtil.d(TAG, "BeforeRemoveSuccessResult:" +
                            "[" + mOutputListImages.size() + "/" + NtCameraManager.NT_CAM_PROCESS_NUM + "]");
                    mMetaListImages.remove(result.reqNumber);
                    mInputTuningListImages.remove(result.reqNumber);
                    mOutputListImages.remove(result.reqNumber);
                    mInputListeners.remove(result.reqNumber);
                    LogUtil.d(TAG, "AfterRemoveSuccessResult:" +
                            "[" + mOutputListImages.size() + "/" + NtCameraManager.NT_CAM_PROCESS_NUM + "]");
                }
                // Message 1 with status 0 delivers the outputs; message 1 with non-zero status
                // calls both callbacks, onImageAvailable first.
                if (listener != null && result.message == 1) {
                    listener.onImageAvailable(outputImages);
                }

                if (listener != null && (result.message == 0 || result.status != 0)) {
                    listener.onProcessFail();
                }

                // Images are closed only after the listener returns, which gives onImageAvailable
                // a window to read or copy the outputs.
                if (metaImages != null) {
                    metaImages.forEach(Image::close);
                }
                if (inputTuningImages != null) {
                    inputTuningImages.forEach(NtImage::decrement);
                }

                if (outputImages != null) {
                    outputImages.forEach(Image::close);
                }

                // onInputImageClosed runs while mImageLock is held, so the listener must not call
                // back into code that waits for that lock on another thread.
                synchronized (mImageLock) {
                    if (listener != null) {
                        listener.onInputImageClosed();
                    }
                }
            }

            // Raw inputs are freed on message 3 as well as on every terminal case; remove makes
            // the release happen once even if both arrive.
            if (result.message == 3 || result.message == 1 || result.message == 0 || result.status != 0) {
                ArrayList<NtImage> inputImages;
                synchronized (mImageLock) {
                    inputImages = mInputRawListImages.remove(result.reqNumber);
                }
                if (inputImages != null) {
                    inputImages.forEach(NtImage::decrement);
                }
            }
        }

        /**
         * Hash and version of the callback interface this stub implements, reported to the binder
         * runtime for versioned interfaces.
         */
        @Override
        public String getInterfaceHash() {
            return "9b84fd5fff4b792e5e9908adab807fe148c1c782";
        }

        @Override
        public int getInterfaceVersion() {
            return 1;
        }
    }

    /**
     * Reuses an ImageWriter bound to an ImageReader so callers can dequeue writable images of a
     * fixed size and format; queued images are read back and dropped at once.
     */
    public static class NtCamImageProvider
            implements ImageReader.OnImageAvailableListener, ImageWriter.OnImageReleasedListener {
        private static final String TAG = "NtCamImageProvider";
        private final ImageWriter mWriter;
        private final ImageReader mReader;

        /**
         * One more than the process limit, so a request can still dequeue an image while
         * NT_CAM_PROCESS_NUM others are held.
         */
        private static final int MAX_IMAGE = NtCameraManager.NT_CAM_PROCESS_NUM + 1;
        private static final int MAX_JPEG_IMAGE = NtCameraManager.NT_CAM_PROCESS_NUM + 1;

        private final int mWidth;
        private final int mHeight;
        private final int mFormat;

        /**
         * The reflective ImageWriter factory is looked up once and cached for all providers.
         */
        private static Method mImageWriterInstance;

        /**
         * YUV, YUV2YUV and TUNING share the YUV_420_888 format, so for the same size the Factory
         * hands back the same provider for them.
         */
        public enum Type {
            JPEG(ImageFormat.JPEG),
            JPEG_R(ImageFormat.JPEG_R),
            RAW(ImageFormat.RAW_SENSOR),
            YUV(ImageFormat.YUV_420_888),
            YUV2YUV(ImageFormat.YUV_420_888),
            P010(ImageFormat.YCBCR_P010),
            TUNING(ImageFormat.YUV_420_888);

            public final int fmt;

            Type(int fmt) {
                this.fmt = fmt;
            }
        }

        private NtCamImageProvider(int width, int height, int format) {
            mWidth = width;
            mHeight = height;
            mFormat = format;
            LogUtil.d(TAG, "invoked " + Factory.key(width, height, format));
            // RAW and YUV readers use CPU-read usage, P010 uses CPU-write usage, and JPEG formats
            // go through the reflective writer factory; any other format throws.
            if (format == ImageFormat.RAW_SENSOR || format == ImageFormat.YUV_420_888) {
                mReader = ImageReader.newInstance(width, height, format, MAX_IMAGE, HardwareBuffer.USAGE_CPU_READ_OFTEN);
                mWriter = ImageWriter.newInstance(mReader.getSurface(), MAX_IMAGE, format);
            } else if (format == ImageFormat.YCBCR_P010) {
                mReader = ImageReader.newInstance(width, height, format, MAX_IMAGE, HardwareBuffer.USAGE_CPU_WRITE_OFTEN);
                mWriter = ImageWriter.newInstance(mReader.getSurface(), MAX_IMAGE, format);
            } else if (format == ImageFormat.JPEG || format == ImageFormat.JPEG_R) {
                mReader = ImageReader.newInstance(width, height, format, MAX_JPEG_IMAGE, 2);
                mWriter = newInstanceImageWriter(mReader.getSurface(), MAX_JPEG_IMAGE, format, width * height, 1);
            } else {
                throw new IllegalArgumentException("Not support:" + width + "x" + height + ",fmt:" + format);
            }
            // A null handler makes both callbacks run on the looper of the thread that builds the
            // provider.
            mWriter.setOnImageReleasedListener(this, null);
            mReader.setOnImageAvailableListener(this, null);
        }

        private int getWidth() {
            return mWidth;
        }

        private int getHeight() {
            return mHeight;
        }

        private int getFormat() {
            return mFormat;
        }

        /**
         * Returns a writable image from the writer's pool; processing requests keep it until they
         * close it, which returns it to the pool.
         */
        public synchronized Image dequeueInputImage() {
            LogUtil.d(TAG, "invoked E " + mWidth + "x" + mHeight + ",fmt:" + mFormat);
            Image image = mWriter.dequeueInputImage();
            LogUtil.d(TAG, "invoked X " + getImageDesc(image) + ",getDequeuedImagesImage:" + getDequeuedImagesImage());
            return image;
        }

        /**
         * Queued images reach the reader, whose callback closes them at once.
         */
        public synchronized void queueInputImage(Image image) {
            LogUtil.d(TAG, "invoked E " + getImageDesc(image));
            mWriter.queueInputImage(image);
            LogUtil.d(TAG, "invoked X getDequeuedImagesImage:" + getDequeuedImagesImage());
        }

        /**
         * Reads the writer's private list of dequeued images only for logging, and gives 0 on any
         * reflection failure.
         */
        private int getDequeuedImagesImage() {
            try {
                Field mDequeuedImages = ImageWriter.class.getDeclaredField("mDequeuedImages");
                mDequeuedImages.setAccessible(true);
                return ((List) mDequeuedImages.get(mWriter)).size();
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }

        /**
         * Closes the reader before the writer; images dequeued from this provider become invalid.
         */
        private synchronized void release() {
            LogUtil.d(TAG, "invoked E " + this);
            mReader.close();
            mWriter.close();
            LogUtil.d(TAG, "invoked X " + this);
        }

        private static String getImageDesc(Image image) {
            return image == null ? "Image is null" :
                    "[" + image.getWidth() + "x" + image.getHeight() + "],fmt:" + image.getFormat() + "->" + image;
        }

        /**
         * Acquires and closes the newest image so the reader never fills up and blocks the writer.
         */
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            Image image = imageReader.acquireLatestImage();
            LogUtil.d(TAG, "onImageAvailable image:" + getImageDesc(image));
            if (image != null) {
                image.close();
            }
        }

        @Override
        public void onImageReleased(ImageWriter imageWriter) {
            LogUtil.d(TAG, "onImageReleased getDequeuedImagesImage:" + getDequeuedImagesImage());
        }

        @Override
        public String toString() {
            return "NtCamImageProvider{" +
                    "mWriter=" + mWriter +
                    ", mReader=" + mReader +
                    ", mWidth=" + mWidth +
                    ", mHeight=" + mHeight +
                    ", mFormat=" + mFormat +
                    '}';
        }

        /**
         * Calls the five-int ImageWriter.newInstance overload by reflection, wrapping any lookup
         * or call failure in a RuntimeException.
         */
        private static ImageWriter newInstanceImageWriter(
                Surface surface,
                int maxImages,
                int maxImageFormat,
                int pixelNumber,
                int writerFormat) {
            if(mImageWriterInstance == null){
                try {
                    mImageWriterInstance = ImageWriter.class.getMethod("newInstance", Surface.class,
                            int.class, int.class, int.class, int.class);
                    mImageWriterInstance.setAccessible(true);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            try {
                return (ImageWriter) mImageWriterInstance.invoke(null, surface, maxImages,
                        maxImageFormat, pixelNumber, writerFormat);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Keeps one provider per format and size for the whole process; release closes and forgets
         * them all.
         */
        public static class Factory {
            private Factory() {
            }

            private static final Map<String, NtCamImageProvider> mNtCamImageProviderMap = new HashMap();

            /**
             * For example, a YUV_420_888 provider 409600 wide and 4 high gets the key
             * RwImage[fmt:35,409600x4].
             */
            private static String key(int width, int height, int format) {
                return "RwImage[" + "fmt:" + format + "," + width + "x" + height + "]";
            }

            /**
             * Creates a provider on first use for its key and returns the cached one afterwards.
             */
            public static synchronized NtCamImageProvider getNtCamImageProvider(
                    Type type, int width, int height) {
                String key = key(width, height, type.fmt);
                NtCamImageProvider ntCamImageProvider = mNtCamImageProviderMap.get(key);
                if (ntCamImageProvider == null) {
                    ntCamImageProvider = new NtCamImageProvider(width, height, type.fmt);
                    mNtCamImageProviderMap.put(key, ntCamImageProvider);
                } else if (ntCamImageProvider.getWidth() != width
                        || ntCamImageProvider.getHeight() != height) {
                    ntCamImageProvider.release();
                    ntCamImageProvider = new NtCamImageProvider(width, height, type.fmt);
                    mNtCamImageProviderMap.put(key, ntCamImageProvider);
                }
                return ntCamImageProvider;
            }

            /**
             * After this the next getNtCamImageProvider call builds fresh providers; binderDied
             * calls it.
             */
            public static synchronized void release() {
                for (NtCamImageProvider ntCamImageProvider : mNtCamImageProviderMap.values()) {
                    ntCamImageProvider.release();
                }
                mNtCamImageProviderMap.clear();
            }
        }
    }

    private static class RestrictConfigUtil {

        /**
         * Total memory is divided by 1,000,000, so a device with 8 GB reports about 8000 and gets
         * 6 concurrent requests, while one under 6000 gets 5.
         */
        public static int getMaxProcessNum() {
            ActivityManager am = (ActivityManager) ContextUtil.sAppContext.getSystemService(
                    Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            long totalMB = info.totalMem / 1000000;
            if (totalMB < 6000) {
                return 5;
            }
            return 6;
        }
    }
}

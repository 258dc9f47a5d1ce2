/*
 * Exposes camera post-processing to bound clients: onBind hands each caller a new stub that
 * carries the application context. For night capture, the stub reads camera characteristics and
 * the first capture result, and builds an AlgoPostTask with Night and Reprocess nodes, plus a JPEG
 * encode node when the output is JPEG. It feeds in every input frame, every result and the tuning
 * image, then blocks the binder thread until the task's completion listener runs. Hardware-buffer
 * requests instead run a one-shot OfflineHandler through initialize, process and release.
 */
package com.taltato.camera.pipeline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.HardwareBuffer;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Range;
import android.util.SizeF;

import com.taltato.algolib.offlineproc.OfflineHandler;
import com.taltato.algolib.proxy.ExtensionsInterfaceProxyStub;
import com.taltato.camera.mode.NightModeHelper;
import com.taltato.camera.mode.RawFormat;
import com.taltato.camera.pipeline.node.IAlgoNode;
import com.taltato.camera.pipeline.node.JpegEncodeNode;
import com.taltato.common.ImageBuffer;
import com.taltato.common.setting.CameraDeviceInfoManager;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Executor;

public class ExtensionsInterfaceProxyImplService extends Service {
    private static final String TAG = "ExtensionsInterfaceProxyImplService";
    private static final boolean HAL_JPEG_ENCODE = false;

    /**
     * Runs every task on one dedicated HandlerThread, so tasks execute one at a time in the order
     * they were posted.
     */
    private static class ExtensionsInterfaceProxyExecutor implements Executor {
        Handler mHandler;
        HandlerThread mHandlerThread;

        ExtensionsInterfaceProxyExecutor() {
            mHandlerThread = new HandlerThread("ExtensionsExecutor");
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }

        @Override
        public void execute(Runnable runnable) {
            mHandler.post(() -> {
                try {
                    runnable.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

        }

        /**
         * quitSafely lets messages already due run and then stops the thread; tasks posted
         * afterwards are not run.
         */
        void exit() {
            mHandler.getLooper().quitSafely();
        }
    }

    /**
     * mContext and mCallingPackageName are assigned by onBind after construction, so the
     * processing methods rely on onBind having set mContext first.
     */
    private static class ExtensionsInterfaceProxySubImplService extends ExtensionsInterfaceProxyStub {
        String mCallingPackageName;
        Context mContext;

        @Override
        public void processNightAlgo(List<Image> list, List<Image> outimages, List<TotalCaptureResult> results, Image tuningImage) {
            LogUtil.d(TAG, "processNightAlgo E");
            // The output size is taken from the first input frame, so an empty input list throws
            // here.
            processNightAlgoWithOutSize(list, outimages, results, tuningImage, list.get(0).getWidth(), list.get(0).getHeight());
            LogUtil.d(TAG, "processNightAlgo X");
        }

        @Override
        public void processNightAlgoWithOutSize(List<Image> list, List<Image> outimages, List<TotalCaptureResult> results, Image tuningImage, int wh0, int wh1) {
            LogUtil.d(TAG, "processNightAlgoWithOutSize E, wxh=" + wh0 + "x" + wh1);
            TotalCaptureResult totalCaptureResult = results.get(0);
            String cameraId = totalCaptureResult.getCameraId();
            CameraCharacteristics characteristics = null;
            try {
                characteristics = mContext.getSystemService(CameraManager.class).getCameraCharacteristics(cameraId);
            } catch (CameraAccessException e) {
                // Rethrown unchecked so the failure reaches the binder caller instead of
                // continuing with null characteristics.
                throw new IllegalStateException("getCameraCharacteristics failed for camera " + cameraId, e);
            }
            Range<Float> ratioRange = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
            Float zoomRatio = totalCaptureResult.get(CaptureResult.CONTROL_ZOOM_RATIO);
            Rect getSensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            SizeF sensorPhySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            // The crop region is derived from the zoom ratio over the active array. Together with
            // the reported SCALER_CROP_REGION and the zoom range, it is only logged here.
            Rect cropRegion = Utils.convertZoomRationToCropRegion(getSensorSize, zoomRatio);
            Rect getCropRegion = totalCaptureResult.get(CaptureResult.SCALER_CROP_REGION);

            Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            boolean isFront = false;
            // A missing LENS_FACING is treated as a rear camera, which selects both the rear EV
            // list and the rear Bayer pattern.
            if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                isFront = true;
            }
            float[] ev = NightModeHelper.getEvArray(SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal(), isFront);

            // The camera id must be a decimal string; for example "1" becomes 1, and anything
            // non-numeric throws NumberFormatException.
            int iCameraId = Integer.parseInt(cameraId);
            String bayerPattern = isFront ? ProductConfig.sSensorBayerPatternFront : ProductConfig.sSensorBayerPatternRear;
            int format = RawFormat.getRawFormatByBayerPattern(bayerPattern);
            LogUtil.i(TAG, "processNightAlgo: " + ratioRange + ", zoomRatio=" + zoomRatio + ", cropRegion" + getCropRegion + "," + cropRegion);
            Integer getJpegOrientation = totalCaptureResult.get(CaptureResult.JPEG_ORIENTATION);
            // The result must carry JPEG_ORIENTATION; unboxing a missing value throws before any
            // task is built.
            int orientation = getJpegOrientation.intValue();


            // The format of the first output image picks the route. YUV_420_888 is written by the
            // reprocess node straight into that image; other formats get a YUV working image, and
            // JPEG output is encoded and copied back in the listener.
            int outFmt = outimages.get(0).getFormat();
            LogUtil.d(TAG, "outFmt:" + outFmt + ",JPEG_ORIENTATION:" + orientation);
            int outWidth = wh0;
            int outHeight = wh1;

            // It starts closed, so block() below waits until the listener opens it.
            final ConditionVariable conditionVariable = new ConditionVariable();
            DataCollector.ExtraBuilder extraBuilder = new DataCollector.ExtraBuilder();
            extraBuilder.setRawFormat(format);
            extraBuilder.setCameraId(iCameraId).setMirror(false).setZoomRatio(zoomRatio).setCaptureOri(orientation).setDisplayOri(0);
            extraBuilder.setSensorRect(getSensorSize);
            extraBuilder.setCaptureHolder(new CaptureHolder());

            // The task is sized by the number of input frames.
            com.taltato.camera.pipeline.AlgoPostTask algoPostTask = com.taltato.camera.pipeline.AlgoPostTask.Factory.createAlgoPostTaskSpecial(list.size(), "ExtensionsProxyAlgoTask", null, true);
            extraBuilder.setSensorPhysicSize(sensorPhySize);
            algoPostTask.setExtra(extraBuilder.build());
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Night, new com.taltato.camera.pipeline.node.NightNode.NodeInput()
                    .setNightSense(SettingCharacteristics.NightSceneMode.SUPERNIGHT.ordinal())
                    .setDisableUHdr(true)
                    .setEvList(ev).setRWImageOutputType(RWImageProvider.Type.RAW)
            );
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Reprocess, new com.taltato.camera.pipeline.node.ReprocessNode.NodeInput()
                    .setResultImage(outFmt == ImageFormat.YUV_420_888 ? outimages.get(0) : null)
                    .setOfflineMode(1)
                    .setRWImageOutputType(outFmt == ImageFormat.YUV_420_888 ? null : RWImageProvider.Type.YUV)
                    .setRWImageOutputSize(outWidth, outHeight)
            );

            if (outFmt == ImageFormat.JPEG) {
                algoPostTask.addNodeParameter(IAlgoNode.AlgoName.JpegEncode, new JpegEncodeNode.NodeInput().setRotateBeforeEncode(false));
            }

            // Frames and capture results are added in the caller's list order.
            for (Image image : list) {
                algoPostTask.addImage(new ImageBuffer(image));
            }
            for (TotalCaptureResult res : results) {
                algoPostTask.addTotalCaptureResult(res);
            }
            algoPostTask.addTuningImage(new ImageBuffer(tuningImage));

            algoPostTask.setCompletedListener(output -> {
                try {
                    if (outFmt == ImageFormat.JPEG) {
                        byte[] jpegData = output.getResultJpegData().getBytes();
                        LogUtil.d(TAG, "processNightAlgo jpeg:" + jpegData.length);
                        ByteBuffer buffer = outimages.get(0).getPlanes()[0].getBuffer();
                        // Writing from position 0 and then flipping leaves position 0 and limit
                        // equal to the JPEG length, so readers see exactly the encoded bytes. A
                        // buffer smaller than the JPEG throws BufferOverflowException.
                        buffer.position(0);
                        buffer.put(jpegData);
                        buffer.flip();
                    }
                } finally {
                    // Opening in finally releases the blocked caller even if the copy throws.
                    conditionVariable.open();
                }
                LogUtil.d(TAG, "processNightAlgo X");
            });
            conditionVariable.block();
            LogUtil.d(TAG, "processNightAlgoWithOutSize X");
        }

        @Override
        public void processOfflineHardwareBuffer(int mode, HardwareBuffer inBuffer, HardwareBuffer outBuffer, TotalCaptureResult captureResult, HardwareBuffer partialteResult) {
            OfflineHandler offlineHandler = new OfflineHandler();
            offlineHandler.initialize(inBuffer.getFormat(), inBuffer.getWidth(), inBuffer.getHeight(),
                    outBuffer.getFormat(), outBuffer.getWidth(), outBuffer.getHeight(), mode, new long[20]);
            offlineHandler.processHWBuffer(inBuffer, outBuffer, captureResult, partialteResult);
            offlineHandler.release();
        }

        @Override
        public void processOffline(int i, List<Image> list, List<Image> list1, List<TotalCaptureResult> list2, Image image) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        String aPackage = intent.getPackage();
        String callingPackageName = intent.getStringExtra("CallingPackageName");
        LogUtil.d(TAG, "getPackage " + aPackage + ",callingPackageName:" + callingPackageName);
        ExtensionsInterfaceProxySubImplService binder = new ExtensionsInterfaceProxySubImplService();
        CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        CameraDeviceInfoManager.getInstance().init(cameraManager, getApplicationContext());
        binder.mContext = getApplicationContext();
        binder.mCallingPackageName = callingPackageName;
        return binder;
    }
}

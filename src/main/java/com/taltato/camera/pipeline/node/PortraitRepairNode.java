/*
 * Runs a native portrait-repair pass over the first YUV frame and forwards the same buffer with
 * its capture result and tuning image. Face rectangles from the capture result are mapped into
 * image coordinates and handed to the native engine with the sensor sensitivity and a rotation. A
 * native handle is created, configured, used once and released within each call. When a mode is
 * attached to the input, JPEG snapshots are stored before and after the repair.
 */
package com.taltato.camera.pipeline.node;

import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;

import com.taltato.algolib.portraitrepair.PortraitRepairUtil;
import com.taltato.camera.mode.AbstractModeImpl;
import com.taltato.common.ImageBuffer;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.yuvutils.YuvUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

public class PortraitRepairNode extends BaseAlgoNode<PortraitRepairNode.NodeInput, PortraitRepairNode.NodeOutput> {

    @Override
    public AlgoName getAlgoName() {
        return AlgoName.PortraitRepair;
    }

    @Override
    protected int onAlgoMethodCall(NodeInput input, NodeOutput output) {
        ImageBuffer inputImage = input.getInputImageBuffer().get(0);

        LogUtil.i(TAG, "handleMessage: PROCESS_PORTRAIT_REPAIR");
        // The capture orientation is subtracted from 360: 90 gives 270, and 0 gives 360.
        int orientation = 360 - input.mExtra.getCaptureOri();
        int sensor = SettingCharacteristics.tryGet(
                (CaptureResult) input.getInputTotalCaptureResult().get(0),
                CaptureResult.SENSOR_SENSITIVITY, 0, true);
        Face[] faces = SettingCharacteristics.tryGet(
                (CaptureResult) input.getInputTotalCaptureResult().get(0),
                CaptureResult.STATISTICS_FACES, null, true);
        // The camera's face rectangles are mapped, using the sensor rect, onto the input image's
        // width and height, giving one four-int array per face.
        List<int[]> faceList = Utils.convertFaceRectToIntArrList(faces,
                input.mExtra.getSensorRect(), inputImage.getWidth(),
                inputImage.getHeight(), -1);
        // The array has one row per face, so toArray fills it in place; with no faces it is empty
        // and a face count of 0 is passed.
        int[][] faceRects = new int[faceList.size()][4];
        faceList.toArray(faceRects); // 转化为二维整型数组
        LogUtil.i(TAG, "face=" + Arrays.toString(faces) + ", after="
                + Arrays.deepToString(faceRects));

        if (input.mModeImpl != null) {
            saveDebugJpeg(input.mModeImpl, input, inputImage, true);
        }

        // The handle lives only for this call: config and process use it, and nativeUninit
        // releases it before the output is filled.
        long handle = PortraitRepairUtil.nativeInit("/vendor/etc/camera/facesr.sensetime.model");
        LogUtil.i(TAG, "nativeInit=" + handle);
        int ret = PortraitRepairUtil.nativeConfig(handle,
                PortraitRepairUtil.DEFAULT_KEYS,
                PortraitRepairUtil.getDefaultValues(sensor),
                PortraitRepairUtil.getExtendStr(sensor));
        LogUtil.i(TAG, "nativeConfig=" + ret);

        // The native result is only logged; the method returns 0 whether or not processing
        // succeeded.
        ret = PortraitRepairUtil.nativeProcess(handle,
                inputImage.getByteBuffers()[0],
                inputImage.getByteBuffers()[1],
                inputImage.getByteBuffers()[2],
                inputImage.getWidth(), inputImage.getHeight(),
                inputImage.getRowStride()[0], inputImage.getRowStride()[1],
                faceRects, faceList.size(), orientation, sensor);
        LogUtil.i(TAG, "nativeProcess=" + ret);

        // This tag is set after the before snapshot was built, so it appears in the maker note of
        // the after JPEG and of the forwarded result, not the before JPEG.
        input.mExtra.getCaptureHolder().getMakerNote().put("PROC", "FRT");

        if (input.mModeImpl != null) {
            saveDebugJpeg(input.mModeImpl, input, inputImage, false);
        }

        PortraitRepairUtil.nativeUninit(handle);

        // The same ImageBuffer given to the native call is forwarded, so whatever the call left in
        // its byte buffers goes downstream.
        output.addOutputImageBuffer(inputImage);
        output.setOutputFormat(DataFormat.ByteBuffer);
        output.addOutputTotalCaptureResult(input.getInputTotalCaptureResult());
        output.addOutputTuningImage(input.getInputTuningImage());

        return 0;
    }

    private void saveDebugJpeg(AbstractModeImpl modeImpl, NodeInput input, ImageBuffer image, boolean isBeforeRepair) {
        YuvImage yuvImage = YuvUtils.getYuvImageFromByteBuffer(image.getByteBuffers(), image.getRowStride(),
                image.getWidth(), image.getHeight(), 0, false);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole frame is compressed at quality 90.
        yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), 90, baos);
        byte[] imageBytes = baos.toByteArray();
        JpegData jpegData = new JpegData(imageBytes, yuvImage.getWidth(), yuvImage.getHeight());
        jpegData.addExifMessage(System.currentTimeMillis(), input.mExtra.getCaptureOri(),
                input.mExtra.isMirror(), input.mExtra.getLocation(),
                (CaptureResult) input.getInputTotalCaptureResult().get(0),
                input.mExtra.getCaptureHolder().getMakerNote().build());
        // The label tells the two snapshots of one capture apart.
        modeImpl.addPhotoToStorage(jpegData, isBeforeRepair ? "before_frt" : "after_frt", false);
    }

    @Override
    protected NodeOutput onCreateOutput(NodeInput input) {
        return new NodeOutput(input);
    }

    public static class NodeInput extends BasicInput {

        AbstractModeImpl mModeImpl;

        public NodeInput setModeImpl(AbstractModeImpl modeImpl) {
            mModeImpl = modeImpl;
            return this;
        }

        @Override
        protected void onClose() {
            // Dropping the mode reference on close keeps a closed input from holding onto it.
            mModeImpl = null;
            super.onClose();
        }

    }

    public static class NodeOutput extends BasicOutput {

        NodeOutput(BasicInput input) {
            super(input);
        }

    }

}

/*
 * Turns one captured YUV frame into a JPEG through an offline processing handler, then attaches
 * EXIF data and can repackage the result as a JPEG-R with a Display P3 base image.
 * onAlgoMethodCall first normalises the input, whether Image, ByteBuffer or byte array, into a
 * single YUV Image. It builds a parameter map from the input's orientation, crop, mirror and
 * noise-reduction state and runs the handler into exactly one output image. For qualifying inputs
 * the encoded bytes become the output's result JpegData, and both input and output are closed.
 */
package com.taltato.camera.pipeline.node;

import android.graphics.ColorSpace;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.os.Build;

import com.bravimex.utils.exif.MakerNote;
import com.taltato.algolib.offlineproc.OfflineHandler;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.pipeline.AlgoUtil;
import com.taltato.camera.pipeline.RWImageProvider;
import com.taltato.common.ImageBuffer;
import com.taltato.common.reflect.ApiHelper;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.yuvutils.YuvUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HALJpegEncodeNode extends ReprocessNode {

  @Override
  public AlgoName getAlgoName() {
    return AlgoName.HALJpegEncode;
  }

  /**
   * Input for this node: offline mode 0 and a JPEG read/write output type are set at construction,
   * and an optional crop region can be forced on the encode.
   */
  public static class NodeInput extends ReprocessNode.NodeInput {

    /**
     * When non-null, sent to the handler as SCALER_CROP_REGION; null leaves the crop untouched.
     */
    private Rect mNeedResetCropRegion = null;

    public NodeInput() {
      super();
      this.setOfflineMode(0);
      this.setRWImageOutputType(RWImageProvider.Type.JPEG);
    }

    /**
     * Closes every held ImageBuffer after the parent's cleanup and empties the list, so later
     * calls see no buffers.
     */
    @Override
    public void closeInputImageBuffer() {
      super.closeInputImageBuffer();
      getInputImageBuffer().forEach(imageBuffer -> {imageBuffer.close();});
      getInputImageBuffer().clear();
    }

    public void setNeedResetCropRegion(Rect rect) {
      mNeedResetCropRegion = rect;
    }
  }

  public static class NodeOutput extends ReprocessNode.NodeOutput {

    NodeOutput(ReprocessNode.NodeInput input) {
      super(input);
    }
  }

  /**
   * Returns 0 whatever the handler reports; the handler's code is only logged. The first input
   * image is closed in every path, and the input is always closed before returning.
   */
  @Override
  protected int onAlgoMethodCall(ReprocessNode.NodeInput input, ReprocessNode.NodeOutput output) {
    long reprocessStart = System.currentTimeMillis();
    List<ImageBuffer> outputImageBuffer = output.getOutputImageBuffer();
    List<Image> inputImages = null;
    List<Image> outputImages = null;
    LogUtil.d(TAG, "input.getInputFormat() " + input.getInputFormat());
    if (input.getInputFormat() == DataFormat.Image
        || input.getInputFormat() == DataFormat.ImageRef) {
      inputImages = AlgoUtil.convertImageFromImageBuffer(input.getInputImageBuffer());
    } else if (input.getInputFormat() == DataFormat.ByteBuffer) {
      // Only the first buffer is used; it is copied into a freshly dequeued YUV Image of the same
      // size.
      ImageBuffer imageBuffer = input.getInputImageBuffer().get(0);
      RWImageProvider RWImage =
          RWImageProvider.Factory.getRWImageProvider(
              RWImageProvider.Type.YUV, imageBuffer.getWidth(), imageBuffer.getHeight());
      Image image = RWImage.dequeueInputImage();

      AlgoUtil.copyBuffer(imageBuffer.getByteBuffers()[0], image.getPlanes()[0].getBuffer());
      // Three buffers map one-to-one onto the Y, U and V planes; otherwise the second buffer is
      // copied into both chroma planes.
      if (imageBuffer.getByteBuffers().length == 3) {
        AlgoUtil.copyBuffer(imageBuffer.getByteBuffers()[1], image.getPlanes()[1].getBuffer());
        AlgoUtil.copyBuffer(imageBuffer.getByteBuffers()[2], image.getPlanes()[2].getBuffer());
      } else {
        AlgoUtil.copyBuffer(imageBuffer.getByteBuffers()[1], image.getPlanes()[1].getBuffer());
        AlgoUtil.copyBuffer(imageBuffer.getByteBuffers()[1], image.getPlanes()[2].getBuffer());
      }

      inputImages = new ArrayList<>();
      inputImages.add(image);
    } else if (input.getInputFormat() == DataFormat.ByteArray) {
      ImageBuffer imageBuffer = input.getInputImageBuffer().get(0);
      RWImageProvider RWImage =
          RWImageProvider.Factory.getRWImageProvider(
              RWImageProvider.Type.YUV, imageBuffer.getWidth(), imageBuffer.getHeight());
      Image image = RWImage.dequeueInputImage();

      byte[] data = imageBuffer.getBytes();
      // The Y plane is taken as width*height bytes (4000x3000 gives 12,000,000), and the rest of
      // the array is copied into both chroma planes.
      int y_length = imageBuffer.getWidth() * imageBuffer.getHeight();

      AlgoUtil.copyBuffer(data, 0, y_length, image.getPlanes()[0].getBuffer());
      AlgoUtil.copyBuffer(data, y_length, data.length - y_length, image.getPlanes()[1].getBuffer());
      AlgoUtil.copyBuffer(data, y_length, data.length - y_length, image.getPlanes()[2].getBuffer());

      inputImages = new ArrayList<>();
      inputImages.add(image);
    }

    outputImages = AlgoUtil.convertImageFromImageBuffer(outputImageBuffer);
    // Later steps read outputImages.get(0), so the handler must write into a single output image.
    if (outputImages.size() > 1) {
      throw new RuntimeException(
          "check output list size,it can't > 1,"
              + " outputList:"
              + outputImages.size());
    }

    OfflineHandler offlineHandler = null;
    // A handler supplied with the input is reused; otherwise one is created for this call. Either
    // way it is released right after processing.
    offlineHandler =
        input.getInputHandler() == null
            ? createOfflineHandler(
                input.getOfflineMode(), inputImages, outputImages, input.getRWImageOutputSize())
            : input.getInputHandler();

    Map<Object, Object> jpegParamsMap = new HashMap<>();
    putHintForCustomTuning(jpegParamsMap, input);

    // The orientation stored in the extra is the default; a JPEG_ORIENTATION entry in the input
    // parameter map overrides it.
    int jpegOrientation = input.mExtra.getCaptureOriAndReset();
    if (input.getInputParamMap().containsKey(CaptureRequest.JPEG_ORIENTATION)) {
      jpegOrientation = (int) input.getInputParamMap().get(CaptureRequest.JPEG_ORIENTATION);
      LogUtil.d(TAG, "reprocess orientation:" + jpegOrientation);
    }

    // tryGet falls back to 0, so the capture NR key is set to 0 only when the first capture result
    // reports a nonzero single-YUV NR value.
    if (SettingCharacteristics.tryGet(
            (CaptureResult) input.getInputTotalCaptureResult().get(0),
            SettingCharacteristics.MTK_CONTROL_RESULT_SINGLE_YUV_NR,
            0)
        != 0) {
      jpegParamsMap.put(SettingCharacteristics.MTK_CONTROL_CAPTURE_SINGLE_YUV_NR, 0);
    }
    jpegParamsMap.put(CaptureRequest.JPEG_ORIENTATION, jpegOrientation);

    // Only this node's own input type carries a crop override.
    if (input instanceof NodeInput && ((NodeInput) input).mNeedResetCropRegion != null) {
      jpegParamsMap.put(
          CaptureRequest.SCALER_CROP_REGION, ((NodeInput) input).mNeedResetCropRegion);
    }
    // A mirrored capture asks the handler to flip via the vendor flip key.
    if (input.mExtra.isMirrorAndReset()) {
      jpegParamsMap.put(SettingCharacteristics.sMTKFlipKey, new int[] {1});
    }

    LogUtil.e(TAG, "jpegParamsMap:" + jpegParamsMap);

    int ret =
        offlineHandler.processHWBuffer(
            inputImages,
            outputImages,
            input.getInputTotalCaptureResult(),
            // only MediaTek captures collect a tuning image; without one the handler passes none
            input.getInputTuningImage().isEmpty() ? null
                : AlgoUtil.convertImageFromImageBuffer(input.getInputTuningImage().get(0)),
            jpegParamsMap);

    offlineHandler.release();
    LogUtil.d(
        TAG, "ret:" + ret + ", reprocess cost:" + (System.currentTimeMillis() - reprocessStart));

    LogUtil.d(TAG, "mNeedUltraHdr:" + input.mNeedUltraHdr);

    YuvImage displayP3Image = null;
    // For UltraHDR the source frame is converted to I420 of width*height*3/2 bytes (4000x3000
    // gives 18,000,000). On API 34 and above it is copied to a heap array and wrapped as a Display
    // P3 YuvImage. The direct buffer is freed on both API paths; below API 34 displayP3Image stays
    // null, so the JPEG-R step is skipped.
    if (input.mNeedUltraHdr) {
      ByteBuffer yuvBytes =
          YuvUtils.allocateDirect(inputImages.get(0).getWidth() * inputImages.get(0).getHeight() * 3 / 2);
      YuvUtils.convertImageToI420(inputImages.get(0), yuvBytes, 0, false);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        byte[] yuvData = new byte[inputImages.get(0).getWidth() * inputImages.get(0).getHeight() * 3 / 2];
        yuvBytes.get(yuvData);
        YuvUtils.freeDirect(yuvBytes);

        displayP3Image =
            new YuvImage(
                yuvData,
                ImageFormat.YUV_420_888,
                inputImages.get(0).getWidth(),
                inputImages.get(0).getHeight(),
                null,
                ColorSpace.get(ColorSpace.Named.DISPLAY_P3));
      } else {
        YuvUtils.freeDirect(yuvBytes);
      }
    }
    // The source image is no longer read after the encode and the P3 copy, so it is closed before
    // the output is handled.
    inputImages.get(0).close();
    long getStart = System.currentTimeMillis();
    // By Java precedence this is (this node's input with no result image) or any UltraHdrNode
    // input. Other inputs are closed without a result JPEG being set.
    if (input instanceof NodeInput && ((NodeInput) input).mResultImage == null
        || input instanceof UltraHdrNode.NodeInput) {
      JpegData jpegData = SubModeUtil.getJpegData(outputImages.get(0));
      LogUtil.d(TAG, "getJpegDataStart cost:" + (System.currentTimeMillis() - getStart));
      // The capture holder's timestamp is used only when a holder exists and its time is positive;
      // otherwise the current wall-clock time is used.
      long timestamp =
          (input.mExtra.getCaptureHolder() != null
              && input.mExtra.getCaptureHolder().getTimeStamp() > 0)
              ? input.mExtra.getCaptureHolder().getTimeStamp()
              : System.currentTimeMillis();
      jpegData.setTimestamp(timestamp);
      long addExifMessageStart = System.currentTimeMillis();
      // Without a capture holder, an empty MakerNote is filled with the common fields from the
      // first capture result.
      MakerNote makerNote = input.mExtra.getCaptureHolder() != null
          ? input.mExtra.getCaptureHolder().getMakerNote() : new MakerNote();
      TotalCaptureResult result = input.getInputTotalCaptureResult().get(0);
      CapturePostProcessingCenter.addCommonMakerNote(result, makerNote);
      jpegData.addExifMessage(
          timestamp,
          0,
          false,
          input.mExtra.getLocation(),
          result,
          makerNote.build());
      LogUtil.d(
          TAG, "addExifMessage cost:" + (System.currentTimeMillis() - addExifMessageStart));
      // JPEG-R needs both product support and a Display P3 image, and that image exists only for
      // UltraHDR on API 34 and above.
      if (ProductConfig.isSupportFullScreensP3 && displayP3Image != null) {
        byte[] bytes = new byte[1];
        YuvImage jpegRImage = null;
        // The P010 image in BT.2020 HLG is the receiver that the reflected compressToJpegREx is
        // invoked on. It is built only on API 34 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
          jpegRImage =
              new YuvImage(
                  bytes,
                  ImageFormat.YCBCR_P010,
                  displayP3Image.getWidth(),
                  displayP3Image.getHeight(),
                  null,
                  ColorSpace.get(ColorSpace.Named.BT2020_HLG));
        }
        // getMethod returns null when the platform lacks this method; the plain JPEG is then kept.
        Method method =
            ApiHelper.getMethod(
                "android.graphics.YuvImage",
                "compressToJpegREx",
                YuvImage.class,
                byte[].class,
                int.class,
                int.class,
                boolean.class,
                OutputStream.class);
        LogUtil.d(TAG, "compressToJpegREx:" + method);

        if (null != method && jpegRImage != null) {
          // The face count comes from the holder's preview result and is 0 when that statistic is
          // absent.
          Face[] faces =
              input
                  .mExtra
                  .getCaptureHolder()
                  .getPreviewResult()
                  .get(CaptureResult.STATISTICS_FACES);
          int numFaces = faces != null ? faces.length : 0;
          LogUtil.d(TAG, "JpegR faces:" + numFaces);
          ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

          // With a watermark or filter active, orientation 0 is passed; otherwise the prime
          // capture orientation is used.
          int captureOri =
              input.mExtra.getCaptureHolder().getWaterMarkOnOrFilter()
                  ? 0
                  : input.mExtra.getPrimeCaptureOri();

          ApiHelper.invokeMethod(
              method,
              jpegRImage,
              displayP3Image,
              jpegData.getBytes(),
              numFaces,
              captureOri,
              input.mExtra.isPrimeMirror(),
              outputStream);
          // The JPEG-R bytes replace the JPEG, keeping the earlier timestamp, width and height.
          jpegData =
              new JpegData(
                  outputStream.toByteArray(),
                  jpegData.getTimestamp(),
                  jpegData.getWidth(),
                  jpegData.getHeight());
        }
      }
      // Tuning images are forwarded before input and output are closed, so later nodes still
      // receive them.
      output.setResultJpegData(jpegData);
      output.addOutputTuningImage(input.getInputTuningImage());
      input.close();
      output.close();
    } else {
      input.close();
    }

    return 0;
  }

  @Override
  protected ReprocessNode.NodeOutput onCreateOutput(ReprocessNode.NodeInput input) {
    return new NodeOutput(input);
  }
}

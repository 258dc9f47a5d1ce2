package com.taltato.camera.modeLegacyV2;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureRequest.Builder;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.os.Trace;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import com.adobe.xmp.XMPMeta;
import com.bravimex.utils.exif.MakerNote;
import com.arcsoft.imagepp.ArcSoftGDepthData;
import com.arcsoft.imagepp.ArcSoftInput;
import com.arcsoft.imagepp.ArcSoftPPEngine;
import com.arcsoft.imagepp.CaptureMode;
import com.arcsoft.imagepp.FaceInfo;
import com.arcsoft.imagepp.ICapturePPEngine;
import com.arcsoft.imagepp.IPreviewPPEngine;
import com.arcsoft.imagepp.MASVLOffscreen;
import com.arcsoft.imagepp.Param;
import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.algolib.facialrestoration.FacialRestorationUtil;
import com.taltato.algolib.hdrcapture.HdrCaptureUtilV2;
import com.taltato.camera.R;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.captureUtil.PostProcessTask;
import com.taltato.camera.filter.Effects;
import com.taltato.camera.filter.FilterUtil;
import com.taltato.camera.mode.WaterMarkManager;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.submode.util.DualPortraitSaver;
import com.taltato.cameracore.context.module.usecaseV2.DualYuvImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.DualYuvPreview;
import com.taltato.cameracore.context.module.usecaseV2.TexturePreview;
import com.taltato.cameracore.context.module.usecaseV2.YuvPreview;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference.ImageReference;
import com.taltato.common.ImageWriterReference;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.analytics.CapturePhotoInfo;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.glcontext.glrender.BasicTexture;
import com.taltato.common.glcontext.glrender.DrawFrameListener;
import com.taltato.common.glcontext.glrender.ExtTexture;
import com.taltato.common.glcontext.glrender.GLCanvas;
import com.taltato.common.glcontext.glrender.PreviewShotCallback;
import com.taltato.common.glcontext.glrender.VideoFrame;
import com.taltato.common.glcontext.glrender.YuvConverter;
import com.taltato.common.preference.SettingUtils;
import com.taltato.common.process.PluginConfigParser;
import com.taltato.common.process.PluginDepot;
import com.taltato.common.refocus.BokehPhotoAttribute;
import com.taltato.common.refocus.parser.GDepth;
import com.taltato.common.refocus.parser.RefocusInfo;
import com.taltato.common.refocus.parser.Result;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.setting.Utils;
import com.taltato.common.storage.StoragePacket;
import com.taltato.common.utils.BeautyUtil;
import com.taltato.common.utils.BitmapUtils;
import com.taltato.common.utils.CameraPerformanceTestFile;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SubModeUtil;
import com.taltato.common.utils.Util;
import com.taltato.common.utils.VendorTagUtil;
import com.taltato.yuvutils.YuvUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Camera mode that pairs a main and a sub camera stream. The preview engine and its calibration
 * data live for one session and are rebuilt on every session configuration; each still capture
 * creates its own capture engine, which is destroyed when that shot ends.
 */
public class BokehMode extends AbstractModeImpl {

  private static final String TAG = "BokehMode";

  /**
   * Images in a normal shot: one main and one sub frame. The preview queues reuse it (capacity 2 +
   * 1 = 3), as do the preview readers and the ImageWriter (2 * 2 = 4 buffers).
   */
  private static final int NORMAL_DUAL_PROCESS_IMAGE_NUMBER = 2;

  /**
   * A normal shot sends a single request, so exactly one TotalCaptureResult has to arrive before
   * post-processing starts.
   */
  private static final int NORMAL_DUAL_PROCESS_META_NUMBER = 1;

  /**
   * An HDR burst has three requests, each producing one main and one sub image, so 3 * 2 = 6
   * images. This is also the buffer count of the capture readers.
   */
  private static final int HDR_DUAL_PROCESS_IMAGE_NUMBER = 6;

  /**
   * Number of results expected for the three-request HDR burst. isImageMetaDataReady compares
   * against it with strict equality.
   */
  private static final int HDR_DUAL_PROCESS_META_NUMBER = 3;

  /**
   * Maximum number of dual shots being post-processed at once. It is applied to the storage save
   * queue and checked in isCaptureAccessible, and it also sizes the per-shot JpegData array: slot
   * 0 holds the final photo and slot 1 holds the quick-view frame.
   */
  private static final int DUAL_SAVING_IMAGE_NUMBER = 2;

  /**
   * Names of system properties that the constructor reads into the static SUPPORT_* flags. These
   * flags switch between preview paths and enable dumps and timing logs.
   */
  private static final String DUAL_HAL_DRAW_PROP = "com.taltato.camera.hal.draw";

  private static final String DUAL_YUV_DRAW_PROP = "com.taltato.camera.yuv.draw";

  private static final String DUAL_ARC_PREVIEW_PROP = "com.taltato.camera.arc.preview.dump";

  private static final String DUAL_ARC_CAPTURE_PROP = "com.taltato.camera.arc.capture.dump";

  private static final String DUAL_YUV_SAVE_PROP = "com.taltato.camera.yuv.save";

  private static final String DUAL_PREVIEW_YUV_DUMP_PROP =
      "com.taltato.camera.dualbokeh.preview.dump";

  private static final String DUAL_CAPTURE_YUV_DUMP_PROP =
      "com.taltato.camera.dualbokeh.capture.dump";

  private static final String DUAL_BOKEH_PREVIEW_PERFORMANCE_PROP =
      "com.taltato.camera.performance.dualbokeh.preview";

  private static final String DUAL_BOKEH_CAPTURE_PERFORMANCE_PROP =
      "com.taltato.camera.performance.dualbokeh.capture";

  /**
   * Calibration file that is read only when the camera characteristics supply no dual calibration
   * bytes.
   */
  private static final String CALIBRATION_PATH = "/vendor/etc/camera/bokeh_caldata_uw.bin";

  /**
   * Format for one face block in the capture metadata dump. It takes the face index twice, then
   * left, top, right and bottom, then the orientation id; one block is appended per face.
   */
  private static final String DUAL_FACE_INFO =
      "[%d_face_%d]\n"
          + "left=%d\n"
          + "top=%d\n"
          + "right=%d\n"
          + "bottom=%d\n"
          + "orient=%d\n";

  /**
   * Template for the dump metadata file, with twelve placeholders ending in the face count. The
   * capture dump appends DUAL_FACE_INFO blocks after it.
   */
  private static final String DUAL_METADATA_INFO =
      "[0]\n"
          + "ptFocus_x=%d\n"
          + "ptFocus_y=%d\n"
          + "i32ImgDegree=%d\n"
          + "CameraRoll=%d\n"
          + "i32BlurIntensity=%d\n"
          + "i32ShineThres=%d\n"
          + "i32ShineLevel=%d\n"
          + "i32MainWidth_CropNoScale=%d\n"
          + "i32MainHeight_CropNoScale=%d\n"
          + "i32AuxWidth_CropNoScale=%d\n"
          + "i32AuxHeight_CropNoScale=%d\n"
          + "faceNum=%d\n";

  /**
   * True only after DUAL_INITIAL has initialised the preview engine with result code 0. Every
   * onSessionConfigured resets it. While it is false, processPreviewImage sends main frames to the
   * display unprocessed and drops sub frames.
   */
  private boolean mAlgoEngineInitialized;

  /**
   * Gates preview processing. It is set at the very end of onSessionConfigured and cleared when
   * the picture size preference changes, so until the next session completes, preview frames are
   * released at once and the GL listener only clears the screen.
   */
  private boolean mSessionConfigCompleted;
  /**
   * Vendor key whose bytes are read only for a log line in getCalibrationData. An
   * IllegalArgumentException from an unsupported key is swallowed there.
   */
  private static final CameraCharacteristics.Key<byte[]> QC_DUAL_MODULE_INFO =
      new CameraCharacteristics.Key<>("org.quic.camera.fuse.number", byte[].class);

  /**
   * First source of calibration bytes for both engines. When the key yields nothing, the data
   * comes from CALIBRATION_PATH instead.
   */
  private static final CameraCharacteristics.Key<byte[]> NT_DUAL_CALI_DATA =
      new CameraCharacteristics.Key<>("com.taltato.camera.dualCal.data", byte[].class);

  /**
   * Cleared at each shutter press and set once a thumbnail or quick view has been handed to
   * storage. isModeAllowPreviewPhoto reports it.
   */
  private boolean mShot2SeeAllowPreview;

  private float mCurFocusDistance;
  /**
   * Divisor for the focus-distance scaling. It stays 1.0 until DUAL_INITIAL reads
   * LENS_INFO_MINIMUM_FOCUS_DISTANCE, and that handler substitutes 1.0 when the key is missing.
   */
  private float mMinFocusDistance = 1.0f;

  /**
   * Loaded once by getCalibrationData, then passed to both preview and capture engine init.
   */
  private byte[] mCalibrationData;

  /**
   * Latest preview result, overwritten on every preview frame. The shutter path copies it once so
   * that the HDR, LLS and gain decisions for a shot all use the same frame.
   */
  private TotalCaptureResult mPreviewResult;
  /**
   * Width of the latest SCALER_CROP_REGION. processPreviewAlgorithm divides the preview frame
   * width by it to map face coordinates.
   */
  private int mSensorWidth;
  /**
   * Largest preview face in crop-region coordinates. It is set to (-1,-1,-1,-1) when there are no
   * faces; that rect has zero width and height, so the preview focus falls back to (-1,-1).
   */
  private Rect mMaxFace = new Rect();

  /**
   * Runs HDR detection on preview frames. mHdrOn decides whether it is initialised. mDetectedHdr
   * holds the latest per-frame verdict and the shutter path reads it to choose the HDR burst.
   */
  private final HdrDetectionHelper mHdrDetectionHelper;
  private boolean mHdrOn;
  private boolean mDetectedHdr;

  /**
   * Direct buffer reused across preview frames for the beautified image when bokeh follows. It is
   * reallocated only when a larger frame arrives.
   */
  private ByteBuffer mTmpBuffer;

  /* preview */
  private final TexturePreview mTexturePreview;

  /**
   * Two YUV_420_888 readers, one for the main and one for the sub camera, each with four buffers.
   * Used unless the HAL draws the preview itself.
   */
  private final DualYuvPreview mDualYuvPreview;
  /**
   * Handler threads created in initHandler. The two preview handlers deliver frames;
   * mBokehDisplayHandler serialises engine init, per-pair processing and release.
   */
  private Handler mMainPreviewHandler;
  private Handler mSubPreviewHandler;
  private BokehDisHandler mBokehDisplayHandler;

  /**
   * Feeds processed main frames to the preview SurfaceTexture. It exists only when neither the HAL
   * nor the app's GL path draws the preview, and DUAL_RELEASE closes it.
   */
  private ImageWriterReference mImageWriter;
  private IPreviewPPEngine mPreviewPP;
  /**
   * Bounded to three entries each. offer fails when a queue is full and the caller then drops that
   * frame, so a slow display thread never blocks the camera listeners.
   */
  private final LinkedBlockingQueue<ImageReference> mPreviewMasterImageQueue =
      new LinkedBlockingQueue<>(NORMAL_DUAL_PROCESS_IMAGE_NUMBER + 1);
  private final LinkedBlockingQueue<ImageReference> mPreviewSlaveImageQueue =
      new LinkedBlockingQueue<>(NORMAL_DUAL_PROCESS_IMAGE_NUMBER + 1);

  // latest preview frames drawn directly when YUV drawing is enabled
  private ImageReference mMasterImage;
  private ImageReference mSlaveImage;

  /**
   * Takes only the newest main frame, discarding older ones, and passes it to the synchronized
   * processPreviewImage. This listener is handed to the preview helper together with
   * mMainPreviewHandler in configPreview.
   */
  private final YuvPreview.OnImageAvailableListener mMainPreviewYuvListener = reader -> {
    ImageReference imageRef = reader.acquireLatestImage();
    if (imageRef == null) {
      return;
    }
    try {
      processPreviewImage(imageRef, true);
    } catch (Exception e) {
      LogUtil.w(TAG, "processPreviewImage: Main", e);
    }
  };

  /**
   * Same as the main listener but for the sub camera. It is paired with mSubPreviewHandler, so
   * main and sub frames contend on the same monitor in processPreviewImage.
   */
  private final YuvPreview.OnImageAvailableListener mSubPreviewYuvListener = reader -> {
    ImageReference imageRef = reader.acquireLatestImage();
    if (imageRef == null) {
      return;
    }
    try {
      processPreviewImage(imageRef, false);
    } catch (Exception e) {
      LogUtil.w(TAG, "processPreviewImage: Sub", e);
    }
  };

  /* capture */
  private DualYuvImageCapture mDualYuvCapture;
  // capture engine of the shot being processed, until it is handed over or destroyed
  private ICapturePPEngine mCaptureEngine;
  /**
   * Number of dual post-processing tasks in flight. It is static, so it is shared by every
   * BokehMode instance. postProcess increments it and the task's run() decrements it in its
   * finally block, so an exception still releases the slot.
   */
  private final static AtomicInteger mSaverNum = new AtomicInteger(0);

  /* status */
  private int mBeautyLevel;
  /**
   * Blur level after convertBokehLevel, read by both the preview and the capture parameter
   * builders.
   */
  private int mBokehLevel;
  private int mShineLevel;
  private int mShineThreshold;
  /**
   * Zoom ratio captured when a shot's post-process task is created. Both JPEG paths pass it to the
   * EXIF watermark.
   */
  private float mShutterZoomRatio;

  /* aperture level */
  private String[] mBokehApertureData;

  /**
   * Progress marker for the running capture: incremented before the depth step and again before
   * storage, and reset to 0 when processCaptureImage finishes. It is only read for logging.
   */
  private static volatile int mSaverStage = 0;

  /**
   * Upper bound on how many refined face rects go into the capture engine's parameters.
   */
  public static final int MAX_FACE = 10;

  private static final int DUAL_DIS_PROCESS_THRESHOLD = 92;

  /**
   * These static flags are overwritten from system properties by every constructor call, so all
   * instances follow the most recent read.
   */
  private static boolean SUPPORT_DUAL_HAL_DRAW = false;
  private static boolean SUPPORT_DUAL_YUV_DRAW = false;
  private static boolean SUPPORT_DUAL_YUV_SAVE = false;
  private static boolean SUPPORT_DUAL_PREVIEW_YUV_DUMP = false;
  private static boolean SUPPORT_DUAL_CAPTURE_YUV_DUMP = false;
  private static boolean SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT = false;
  private static boolean SUPPORT_DUAL_BOKEH_CAPTURE_PERFORMANCE_PRINT = false;

  // Whether the filter is also applied to the image saved under the portrait effect.
  private static boolean SUPPORT_OVERLAY_FILTER_BEHIND_PORTRAIT = true;

  /**
   * Builds the preview helpers here; the capture helper is built later in configOutputStream. The
   * logged bokeh and beauty levels are still zero at this point because onSessionConfigured reads
   * the preferences.
   */
  public BokehMode(int id, IModuleReference moduleReference, IModuleRequester moduleRequester) {
    super(id, moduleReference, moduleRequester);

    mTexturePreview = new TexturePreview(moduleReference, moduleRequester);

    // Four buffers per reader, which is twice NORMAL_DUAL_PROCESS_IMAGE_NUMBER.
    mDualYuvPreview = new DualYuvPreview(moduleReference, moduleRequester, ImageFormat.YUV_420_888,
        NORMAL_DUAL_PROCESS_IMAGE_NUMBER * 2);

    LogUtil.i(TAG, "the init bokeh level:" + mBokehLevel + ", and beauty level:" + mBeautyLevel);

    mHdrDetectionHelper = new HdrDetectionHelper(moduleReference, moduleRequester);

    SUPPORT_DUAL_HAL_DRAW = SystemProperties.getBoolean(DUAL_HAL_DRAW_PROP, false);
    SUPPORT_DUAL_YUV_DRAW = SystemProperties.getBoolean(DUAL_YUV_DRAW_PROP, false);
    SUPPORT_DUAL_YUV_SAVE = SystemProperties.getBoolean(DUAL_YUV_SAVE_PROP, false);
    SUPPORT_DUAL_PREVIEW_YUV_DUMP = SystemProperties.getBoolean(DUAL_PREVIEW_YUV_DUMP_PROP, false);
    SUPPORT_DUAL_CAPTURE_YUV_DUMP = SystemProperties.getBoolean(DUAL_CAPTURE_YUV_DUMP_PROP, false);
    SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT =
        SystemProperties.getBoolean(DUAL_BOKEH_PREVIEW_PERFORMANCE_PROP, false);
    SUPPORT_DUAL_BOKEH_CAPTURE_PERFORMANCE_PRINT =
        SystemProperties.getBoolean(DUAL_BOKEH_CAPTURE_PERFORMANCE_PROP, false);

    // Aperture labels from resources, indexed by calculatePortraitUiLevel for analytics.
    mBokehApertureData =
        mModuleReference.getAppContext().getResources()
            .getStringArray(R.array.bokeh_aperture_entries);
  }

  /**
   * Called for each new session. The order matters: the old capture helper is released, a new one
   * sized for the six-image HDR burst is made, the preview surfaces are added before the capture
   * surfaces, and then the request builder gets the bokeh scene mode, 3A sync and fps range.
   */
  @Override
  public List<OutputConfiguration> configOutputStream(
      SurfaceTexture surfaceTexture, Size previewSize, Size captureSize, Builder builder) {
    List<OutputConfiguration> configurations = new ArrayList<>();

    // The previous capture helper is released on the post-processing center instead of inline.
    if (mDualYuvCapture != null) {
      CapturePostProcessingCenter.getInstance().post(mDualYuvCapture::release);
    }
    DualYuvImageCapture dualYuvCapture =
        new DualYuvImageCapture(mModuleReference, mModuleRequester, ImageFormat.YUV_420_888,
            HDR_DUAL_PROCESS_IMAGE_NUMBER);
    if (SUPPORT_DUAL_HAL_DRAW) {
      mTexturePreview.configOutputStream(configurations, surfaceTexture, previewSize, builder);
    } else {
      mDualYuvPreview.configOutputStream(configurations, surfaceTexture, previewSize, builder);
    }

    // The field is assigned only after its outputs are configured. onShutterButtonClick snapshots
    // it, so a shot in progress keeps the helper it started with.
    dualYuvCapture.configOutputStream(configurations, surfaceTexture, captureSize, builder);
    mDualYuvCapture = dualYuvCapture;

    // Limits pending saves to two, matching the isCaptureAccessible check. onDestroy restores -1.
    mModuleReference.getStorageProxy().setSaveQueueLimit(DUAL_SAVING_IMAGE_NUMBER);

    builder.set(CaptureRequest.CONTROL_EXTENDED_SCENE_MODE, CaptureRequest.CONTROL_EXTENDED_SCENE_MODE_BOKEH_STILL_CAPTURE);

    // The vendor key may be unknown on a device. In that case set throws IllegalArgumentException,
    // which is logged, and the session continues without 3A sync.
    try {
      builder.set(SettingCharacteristics.QC_3A_SYNC, 1);
    } catch (IllegalArgumentException e) {
      LogUtil.e(TAG, "configOutputStream: QC_3A_SYNC not support", e);
    }

    // Uses the mode-specific AE fps range from the setting characteristics.
    Range<Integer> aeTargetFpsRange =
        mModuleReference.getSettingProxy().getSettingCharacteristics()
            .getAeTargetFpsRange(mModeId);
    builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, aeTargetFpsRange);

    return configurations;
  }

  /**
   * In the HAL-draw case the texture preview owns the preview. Otherwise both YUV listeners are
   * registered with their own handlers, and an ImageWriter is created once so processed main
   * frames can be pushed back to the same SurfaceTexture.
   */
  @Override
  public void configPreview(CameraCaptureSession session, Builder builder,
      List<OutputConfiguration> configs, SurfaceTexture surfaceTexture) {
    if (SUPPORT_DUAL_HAL_DRAW) {
      mTexturePreview.configPreview(session, builder, configs, surfaceTexture);
    } else {
      mDualYuvPreview.configPreviewEx(builder, mMainPreviewYuvListener, mMainPreviewHandler,
          mSubPreviewYuvListener, mSubPreviewHandler);
    }
    // Only the processed-YUV display path needs the writer, and the null check keeps
    // reconfigurations from creating a second one.
    if (!SUPPORT_DUAL_YUV_DRAW && !SUPPORT_DUAL_HAL_DRAW && mImageWriter == null) {
      // create image writer for preview display
      Surface writerSurface = new Surface(surfaceTexture);
      // The writer is created from a temporary Surface wrapping the SurfaceTexture. That local
      // wrapper is released once the writer exists.
      mImageWriter =
          ImageWriterReference.newInstance(writerSurface,
              NORMAL_DUAL_PROCESS_IMAGE_NUMBER * 2);
      writerSurface.release();
    }
  }

  /**
   * Runs for each preview result. It caches the result for the shutter path, the crop width and
   * focus distance for preview scaling, and the largest face used as the preview focus point.
   */
  @Override
  public void onPreviewCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
      TotalCaptureResult result) {
    super.onPreviewCaptureCompleted(session, request, result);
    // Stored without copying. Later readers see whichever frame arrived last.
    mPreviewResult = result;

    {
      Rect rect = result.get(CaptureResult.SCALER_CROP_REGION);
      if (rect != null) {
        mSensorWidth = rect.width();
      }
    }
    {
      Float distance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
      if (distance != null) {
        // Convert focus distance to a 0-100 value rounded down to a multiple of 4.
        int dis = (int) ((1 - distance / mMinFocusDistance) * 100);
        // Example: a focus distance of 2.5 with a minimum of 10.0 gives (1 - 0.25) * 100 = 75, and
        // integer division gives 75 / 4 * 4 = 72.
        mCurFocusDistance = dis / 4 * 4;
      }
    }

    Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
    if (faces != null) {
      int area = 0;
      // Keeps the face with the strictly largest area, so among equal areas the first one wins.
      // set copies the bounds into the reused mMaxFace rect.
      for (Face face : faces) {
        Rect rect = face.getBounds();
        int curArea = rect.width() * rect.height();
        if (area < curArea) {
          area = curArea;
          mMaxFace.set(rect);
        }
      }
      // An empty face array would leave the previous frame's face in place, so the sentinel has to
      // be written explicitly.
      if (faces.length == 0) {
        mMaxFace.set(-1, -1, -1, -1);
      }
    } else {
      mMaxFace.set(-1, -1, -1, -1);
    }
  }

  @Override
  public Builder createPreviewRequestBuilder(CameraDevice cameraDevice)
      throws CameraAccessException {
    if (SUPPORT_DUAL_HAL_DRAW) {
      return super.createPreviewRequestBuilder(cameraDevice);
    } else {
      return mDualYuvPreview.createPreviewRequestBuilder(cameraDevice);
    }
  }

  /**
   * Reads the four level preferences each time a session is configured; parseInt throws on
   * non-numeric values. It releases queued preview frames, resets the engine flag and asks the
   * display thread to rebuild the engine. In YUV-draw mode it installs a GL listener, and only
   * then marks the session complete.
   */
  @Override
  public void onSessionConfigured(boolean success) {
    super.onSessionConfigured(success);
    {
      LogUtil.i(TAG, "onSessionConfigured");
      // The stored bokeh preference is converted to the library's blur scale. For example, 37
      // becomes 25.
      mBokehLevel = convertBokehLevel(Integer.parseInt(getPreferenceValueForKey(
          "pref_bokeh_level_key")));
      mBeautyLevel =
          Integer.parseInt(getPreferenceValueForKey("pref_fb_smoothskin_key"));
      mShineThreshold = Integer.parseInt(getPreferenceValueForKey(
          "pref_dual_cam_bokeh_shine_threshold"));
      mShineLevel =
          Integer.parseInt(getPreferenceValueForKey("pref_dual_cam_bokeh_shine_level"));
      // Each queued reference is decremented before clear so that its buffer returns to the
      // reader; clearing alone would leave those buffers held.
      mPreviewMasterImageQueue.forEach(ImageReference::decrement);
      mPreviewSlaveImageQueue.forEach(ImageReference::decrement);
      mPreviewMasterImageQueue.clear();
      mPreviewSlaveImageQueue.clear();
    }

    // Preview frames take the unprocessed path until DUAL_INITIAL reports a successful engine init
    // on the display thread.
    mAlgoEngineInitialized = false;
    if (!SUPPORT_DUAL_HAL_DRAW && !SUPPORT_DUAL_YUV_DRAW) {
      mBokehDisplayHandler.sendEmptyMessage(BokehDisHandler.DUAL_INITIAL);
    }

    // The GL converter is reset, and a listener is installed that draws the held main and sub
    // frames.
    if (SUPPORT_DUAL_YUV_DRAW && !mIsPause) {
      YuvConverter.getInstance().Release();
      // The steps build a texture transform around the centre (0.5, 0.5): move to the centre, flip
      // y, rotate 90 degrees, move back. This turns the camera YUV frames upright for drawing.
      float[] matrix = new float[16];
      Matrix.setIdentityM(matrix, 0);
      Matrix.translateM(matrix, 0, 0.5f, 0.5f, 0);
      Matrix.scaleM(matrix, 0, 1, -1, 1);
      Matrix.rotateM(matrix, 0, 90, 0, 0, 1);
      Matrix.translateM(matrix, 0, -0.5f, -0.5f, 0);
      setPreviewDrawListener(new DrawFrameListener() {
        @Override
        public void afterDrawFrame(GLCanvas canvas, SurfaceTexture surfaceTexture,
            ExtTexture displayTexture, BasicTexture outTexture, int x, int y, int width,
            int height) {
          canvas.clearBuffer();
          // Before the session completes, only the cleared buffer is shown.
          if (!mSessionConfigCompleted) {
            return;
          }
          // Locks the same monitor that processPreviewAlgorithm and DUAL_RELEASE use when they
          // swap or release mMasterImage and mSlaveImage, so a frame is not freed while it is
          // being drawn.
          synchronized (BokehMode.this) {
            try {
              if (mMasterImage != null) {
                // The main frame fills the top-left quadrant and the sub frame the bottom-right.
                // On a 1080x2400 viewport each is 540x1200; the sub frame starts at (x + 540, y +
                // 1200).
                VideoFrame videoFrame = new VideoFrame(mMasterImage.get(), matrix);
                YuvConverter.getInstance()
                    .drawYuv(canvas, videoFrame, x, y, width / 2, height / 2);
              }
              if (mSlaveImage != null) {
                VideoFrame videoFrame = new VideoFrame(mSlaveImage.get(), matrix);
                YuvConverter.getInstance()
                    .drawYuv(canvas, videoFrame, x + width / 2, y + height / 2, width / 2,
                        height / 2);
              }
            } catch (Exception e) {
              LogUtil.i(TAG, "error:" + e);
            }
          }
        }
      });
    }

    // Set last, after preferences, queues and the engine flag are reset, so processPreviewImage
    // never runs against stale state.
    mSessionConfigCompleted = true;
  }

  /**
   * Updates cached levels while the mode is open. Every key, including ignored ones, is forwarded
   * to the HDR helper at the end.
   */
  @Override
  public void onSharedPreferenceChanged(String key, String value) {
    super.onSharedPreferenceChanged(key, value);
    // When the mode is closed, the change is not applied here; onSessionConfigured reads the
    // current values next time.
    if (!mOpened) {
      LogUtil.i(TAG, "onSharedPreferenceChanged skipped for mode is opened = " + mOpened);
      return;
    }
    LogUtil.i(TAG, "onSharedPreferenceChanged " + key + " = " + value);
    if ("pref_bokeh_level_key".equalsIgnoreCase(key)) {
      mBokehLevel = convertBokehLevel(Integer.parseInt(value));
    } else if ("pref_camera_picturesize_key".equalsIgnoreCase(key)) {
      // A new picture size needs a new session, so preview frames are dropped until
      // onSessionConfigured sets the flag again.
      mSessionConfigCompleted = false;
    } else if ("pref_fb_smoothskin_key".equalsIgnoreCase(key)) {
      mBeautyLevel = Integer.parseInt(value);
      // The beauty engine gets the new smoothing level at once, so the next preview frame already
      // uses it.
      BeautyShotUtil.InitParams(0, mBeautyLevel, 0, 0, 0, isFrontCam());
    } else if ("pref_dual_cam_bokeh_shine_level".equalsIgnoreCase(key)) {
      mShineLevel = Integer.parseInt(value);
    } else if ("pref_dual_cam_bokeh_shine_threshold".equalsIgnoreCase(key)) {
      mShineThreshold = Integer.parseInt(value);
    }
    mHdrDetectionHelper.onSharedPreferenceChanged(key, value);
  }

  @Override
  public boolean isCapturing() {
    // A shot counts as capturing while either the base class or the current capture helper reports
    // a burst in progress.
    return super.isCapturing() || (mDualYuvCapture != null && mDualYuvCapture.isCapturing());
  }

  /**
   * Refuses a new shot while the post-processing slots are full, otherwise defers to the base
   * class.
   */
  @Override
  public boolean isCaptureAccessible() {
    int num = mSaverNum.get();
    int stage = mSaverStage;
    // For example, num = 2 means two dual shots are still being processed, so the shutter is
    // refused until one of them reaches its finally block.
    if (num >= DUAL_SAVING_IMAGE_NUMBER) {
      LogUtil.d(TAG, "isCaptureAccessible==false cause postprocess queue is full, num=" + num
          + ", stage=" + stage);
      return false;
    }
    return super.isCaptureAccessible();
  }

  /**
   * Builds and sends one dual shot. It checks state, snapshots the capture helper and preview
   * result, records analytics, decides HDR from the detected scene and the EV, and builds one or
   * three requests. The capture callback and both image listeners append into shared lists and
   * call postProcess; the preview-shot callback supplies the quick view in slot 1.
   */
  @Override
  public boolean onShutterButtonClick() {
    if (!isOpened() || isCapturing()) {
      return false;
    }
    final Builder builder = createCaptureRequestBuilder(getCameraDevice());
    if (builder == null) {
      return false;
    }

    // Snapshot of the helper, so a reconfiguration that replaces mDualYuvCapture during this shot
    // does not redirect its requests.
    final DualYuvImageCapture currentCapture = mDualYuvCapture;
    if (currentCapture == null) {
      return false;
    }

    // Must be recorded before the requests are built and sent.
    setShutterTimeStamp();

    // Night scene detection uses the frame cached before this press, which is the same one used
    // for the HDR and LLS decisions below.
    final int detectedNtScene = SettingCharacteristics.getDetectedNtScene(mPreviewResult,
        Utils.getFirstBackCameraId(), mModeId);

    mModuleReference.getCameraDataTracking().trackingData("capture", 1);
    mShot2SeeAllowPreview = false;
    int ev = mModuleReference.getFeatureManager().getEvValue();
    CapturePhotoInfo photoInfo = new CapturePhotoInfo();
    photoInfo.setPhotoMode(getModeId());
    // Any non-zero EV counts as a manual exposure adjustment.
    photoInfo.setExposure_adjust(ev == 0 ? 0 : 1);
    photoInfo.setExposure_new(ev);
    photoInfo.setTimer(
        photoInfo.convertTimerValue(getPreferenceValueForKey("pref_camera_self_timer_key")));
    photoInfo.setColor_mode(0);
    photoInfo.setFilter(Effects.EffectNameString[mModuleRequester.getFilterId()]);
    photoInfo.setRatio(
        photoInfo.convertRatio(
            SettingCharacteristics.calculateRatio(
                mModuleReference.getSettingProxy().getPreviewSize())));
    photoInfo.setMotion(0);
    photoInfo.setCamera_id(getPhysicalCameraId(mPreviewResult));
    photoInfo.setZoom_ratio(Utils.floatValueConvert(getZoomRatio()));
    photoInfo.setImage_quality(0);
    photoInfo.setFlash(CapturePhotoInfo.convertFlashMode(
        mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key")));
    photoInfo.setRetouching(BeautyUtil.getBeautyType(mBeautyLevel));
    photoInfo.setBokeh(calculatePortraitUiLevel());
    if (detectedNtScene > 0) {
      photoInfo.setNightmode(1);
    } else {
      photoInfo.setNightmode(0);
    }
    // HDR analytics value: "force" gives 3 and "off" gives 0; any other value gives 2 when the
    // last preview frame detected HDR and 1 when it did not.
    String hdrValue = mModuleReference.getSettingProxy()
        .getPreferenceValueFromKey("pref_hdr_d_key");
    if ("force".equals(hdrValue)) {
      photoInfo.setHdr(3);
    } else if (hdrValue.equalsIgnoreCase("off")) {
      photoInfo.setHdr(0);
    } else {
      photoInfo.setHdr(mDetectedHdr ? 2 : 1);
    }
    NTCameraDataTracking.getInstance()
        .trackingData("photo_info", photoInfo.toString());

    // Slot 0 receives the final processed JPEG and slot 1 the quick view built from a preview
    // frame.
    final JpegData[] dualJpegData = new JpegData[DUAL_SAVING_IMAGE_NUMBER];
    final DualPortraitSaver saver = new DualPortraitSaver();
    saver.setFilterId(mModuleRequester.getFilterId());
    int watermark = mModuleRequester.getWaterMarkStatus();
    saver.setSensorPhysicalSize(mModuleReference.getSettingProxy().getCameraCharacteristics()
        .get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE));
    saver.setWatermark(watermark);
    saver.setBeautyLevel(mBeautyLevel);
    // Copy of the current per-feature beauty levels, so later preference changes cannot alter this
    // shot's processing.
    saver.setBeautyLevels(Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length));

    final List<CaptureRequest> requestList = new ArrayList<>();
    currentCapture.configCaptureRequestBuilder(builder);

    // One-element arrays and plain lists act as mutable state shared by the lambdas and callbacks
    // below, because captured locals must be effectively final.
    final Bitmap[] quickThumb = new Bitmap[1];
    final List<TotalCaptureResult> resultList = new ArrayList<>();
    final List<Image> masterCaptureImages = new ArrayList<>();
    final List<Image> slaveCaptureImages = new ArrayList<>();
    final boolean[] captureFailed = new boolean[1];
    final String sessionId = UUID.randomUUID().toString();

    final int evCompensation = mModuleReference.getFeatureManager().getEvValue();
    Rational aeCompensationStep = getCameraCharacteristics().get(
        CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
    // Converts the EV index to stops with the AE step. For example, with a step of 1/6, ev = 3
    // gives 0.5 and HDR stays possible, while ev = 4 gives about 0.67 and disables HDR.
    float currentExpInd = (float) (evCompensation * aeCompensationStep.getNumerator())
        / aeCompensationStep.getDenominator();

    final TotalCaptureResult totalCaptureResult = mPreviewResult;
    float luxIndex = SettingCharacteristics.getLuxIndex(totalCaptureResult);
    final float dgain = SettingCharacteristics.getAdrcGain(totalCaptureResult);
    // HDR needs both a positive detection on the last preview frame and an exposure offset no
    // larger than half a stop.
    final boolean hdrEnable = mDetectedHdr && (Math.abs(currentExpInd) <= 0.5f);
    final boolean llsEnable = SettingCharacteristics.isLLSEnable(totalCaptureResult);
    int algoOrientation = mModuleReference.getSettingProxy().getDisplayOrientation();
    int captureRotate = mModuleReference.getSettingProxy().getCaptureOrientation();
    Rect activeSize = mModuleReference.getSettingProxy().getSettingCharacteristics().getSensorRect();

    LogUtil.i(TAG, "onShutterButtonClick: hdr=" + hdrEnable + ", lls=" + llsEnable + ", lux="
        + luxIndex + ",ev = " + Math.abs(currentExpInd) + ",adrcGain = " + dgain);
    // delay of the quick thumbnail update, -1 when there is none
    final int playShutterSoundTime;
    // With neither LLS nor HDR, no thumbnail delay is used and postProcess may attach the quick
    // view to the task. Otherwise a 50 ms delay is passed to the thumbnail scheduler.
    if (!llsEnable && !hdrEnable) {
      playShutterSoundTime = -1;
    } else {
      playShutterSoundTime = 50;
    }

    // HDR burst: request 1 is ZSL at compensation 0 with MFNR as set in preferences, request 2 is
    // non-ZSL at -24 with fast noise reduction, and the request added below reuses that state at
    // -9. AE is locked so the preview exposure holds across the burst.
    if (hdrEnable) {
      configMFNR(true, builder, totalCaptureResult, currentCapture.getId(), true);
      builder.set(CaptureRequest.CONTROL_AE_LOCK, true);
      builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);
      //change EV0
      builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
      requestList.add(builder.build());
      configMFNR(true, builder, totalCaptureResult, currentCapture.getId(), false);
      builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
      // Passing isMFNR = false in the call above forces fast noise reduction for the second and
      // third frames.
      builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, -12 * 2);
      requestList.add(builder.build());
      // This third setting is built by the common requestList.add after the branch.
      builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, -3 * 3);
    } else {
      // In a normal shot the single request also targets both preview readers, so preview frames
      // keep flowing during the capture.
      configMFNR(false, builder, totalCaptureResult, currentCapture.getId(), true);
      // The reader references come from the preview helper and are assumed to be present, because
      // a session has been configured.
      builder.addTarget(mDualYuvPreview.getMainImageReaderRef().get().getSurface());
      builder.addTarget(mDualYuvPreview.getSubImageReaderRef().get().getSurface());
      builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);
    }

    final boolean[] showSteadyToast = new boolean[1];
    // In low light, UI messages announce the steady hint. postProcess sends the matching clear
    // messages once and resets the flag so they are not sent twice.
    if (llsEnable) {
      showSteadyToast[0] = true;
      mOutputInterface.postMessageToUi(10335, null, 1, 0);
      mOutputInterface.postMessageToUi(10304, true, 0, 0);
    }
    // Adds the final request in both branches: the only one for a normal shot, or the -9 frame for
    // HDR.
    requestList.add(builder.build());

    // Alias of the same array that the callbacks share with the preview-shot callback.
    final JpegData[] quickView = dualJpegData;
    final CameraCaptureSession.CaptureCallback captureCallback =
        new CameraCaptureSession.CaptureCallback() {

          // Each result is appended and postProcess is tried. Processing starts only once every
          // expected image and result has arrived, whatever order they come in.
          @Override
          public void onCaptureCompleted(
              CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            resultList.add(result);
            postProcess(masterCaptureImages, slaveCaptureImages, resultList, activeSize,
                hdrEnable,
                quickView, sessionId, quickThumb, playShutterSoundTime, saver, showSteadyToast);
          }

          @Override
          public void onCaptureBufferLost(CameraCaptureSession session,
              CaptureRequest request, Surface target, long frameNumber) {
            LogUtil.i(TAG, "onCaptureBufferLost, frameNumber = " + frameNumber);
          }

          // The failure flag stops the deferred thumbnail from being stored. The images gathered
          // so far are closed and cleared, and the session's pending photo entry is deleted.
          @Override
          public void onCaptureFailed(
              CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            LogUtil.e(TAG, "onCaptureFailed failure reason = " + failure.getReason());
            captureFailed[0] = true;
            releaseCaptureImage(masterCaptureImages, slaveCaptureImages);
            deletePhotoFromStorage(sessionId);
          }
        };

    // acquireNextImage takes the frames in order, so every image of the HDR burst is kept instead
    // of only the newest.
    ImageReader.OnImageAvailableListener mainImageListener = reader -> {
      LogUtil.i(TAG, "onImageAvailable: mainImageListener");
      Image masterImage = reader.acquireNextImage();
      if (masterImage == null) {
        return;
      }

      // Debug mode: each raw frame is saved directly as a JPEG and closed. Nothing is added to the
      // list, so postProcess never triggers for such a shot.
      if (SUPPORT_DUAL_YUV_SAVE) {
        JpegData jpegData = getYuvPhoto(masterImage, 0, 0, 0);
        addPhotoToStorage(jpegData, "", true);
        masterImage.close();
      } else {
        LogUtil.i(TAG, "master w:" + masterImage.getWidth() + ", " + "master h:"
            + masterImage.getHeight());
        // The main images keep their arrival order. processCaptureImage treats index 0 as the base
        // frame and indices 1 and 2 as the other HDR frames.
        masterCaptureImages.add(masterImage);
        postProcess(
            masterCaptureImages, slaveCaptureImages, resultList, activeSize, hdrEnable,
            quickView, sessionId, quickThumb, playShutterSoundTime, saver, showSteadyToast);
      }
    };

    ImageReader.OnImageAvailableListener subImageListener = reader -> {
      LogUtil.i(TAG, "onImageAvailable: subImageListener");
      Image slaveImage = reader.acquireNextImage();
      if (slaveImage == null) {
        return;
      }

      if (SUPPORT_DUAL_YUV_SAVE) {
        JpegData jpegData = getYuvPhoto(slaveImage, 0, 0, 0);
        addPhotoToStorage(jpegData, "", true);
        slaveImage.close();
      } else {
        slaveCaptureImages.add(slaveImage);
        LogUtil.i(TAG, "slave w:" + slaveImage.getWidth() + ", " + "slave h:"
            + slaveImage.getHeight());
        postProcess(
            masterCaptureImages, slaveCaptureImages, resultList, activeSize, hdrEnable,
            quickView, sessionId, quickThumb, playShutterSoundTime, saver, showSteadyToast);
      }
    };

    // Receives one preview frame for the shot. It becomes the quick thumbnail bitmap and a
    // quality-95 JPEG in slot 1, and the saver gets the same bytes as its preview data.
    PreviewShotCallback previewShotCallback =
        new PreviewShotCallback(algoOrientation, 1.0f, false,
            WaterMarkManager.isWaterMarkLabel(watermark)) {

          @Override
          public void onOneShotPreviewFrameData(ByteBuffer preview, int width,
              int height) {
            if (preview != null) {
              LogUtil.i(TAG, "call onOneShotPreviewFrameData");
              new ImageBuffer(42, width, height)
                  .setByteBuffers(new ByteBuffer[] { preview });
              // The bitmap is also kept in quickThumb so that the thumbnail task and onProgress
              // can publish it.
              Bitmap bitmap = AbstractModeImpl.createThumbFromByteBuffer(preview, width, height);
              quickThumb[0] = bitmap;
              JpegData quickView = BitmapUtils.compressJpeg(bitmap, 95, 0);
              dualJpegData[1] = quickView;
              saver.setPreviewData(quickView.getBytes());
              saver.setPreviewWidth(quickView.getWidth());
              saver.setPreviewHeight(quickView.getHeight());
              saver.setCaptureOrientation(captureRotate);
              // Only when the final photo has not yet been produced is the thumbnail scheduled,
              // either immediately or after the LLS/HDR delay.
              if (dualJpegData[0] == null) {
                final Runnable updateThumbRunnable = () -> {
                  LogUtil.i(TAG, "onOneShotPreviewFrameData: updateThumbRunnable");
                  if (!captureFailed[0]) {
                    addPhotoToStorage(sessionId, dualJpegData, null, null, -1, 0,
                        quickThumb[0]);
                    mShot2SeeAllowPreview = true;
                  }
                };
                // -1 means no delay, so the runnable is posted with 0.
                if (playShutterSoundTime == -1) {
                  CapturePostProcessingCenter.getInstance()
                      .postTaskForThumbnail(updateThumbRunnable, 0L);
                } else {
                  CapturePostProcessingCenter.getInstance()
                      .postTaskForThumbnail(updateThumbRunnable, playShutterSoundTime);
                }
              }
            }
          }
        };

    mModuleReference.getCameraDataTracking().trackingData("rearbokeh_capture_level", mBokehLevel);
    mModuleReference.getCameraDataTracking()
        .trackingData("rearbokehmode_beauty_capture_level", mBeautyLevel);

    CaptureDataTrackingInfo captureDataTrackingInfo = new CaptureDataTrackingInfo();
    captureDataTrackingInfo.setModeId(getModeId());
    captureDataTrackingInfo.setCameraId(mModuleRequester.getCameraId());
    captureDataTrackingInfo.setFilterId(saver.getFilterId());
    captureDataTrackingInfo.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
    captureDataTrackingInfo
        .setFlashMode(mModuleReference.getSettingProxy()
            .getPreferenceValueFromKey("pref_camera_flashmode_key"));
    captureDataTrackingInfo.setWaterMarkStatus(watermark);
    captureDataTrackingInfo.setBeautyLevel(saver.getBeautyLevel());
    captureDataTrackingInfo.setBokehLevel(mBokehLevel);

    // Image-quality tracking fields depend on a cached preview result. The ISO defaults to 0 when
    // the key is absent.
    if (mPreviewResult != null) {
      float cct = VendorTagUtil.getWbColorTemperatureValue(mPreviewResult);
      Integer iso = mPreviewResult.get(CaptureResult.SENSOR_SENSITIVITY);
      if (iso == null) {
        iso = 0;
      }
      captureDataTrackingInfo.setCct(cct);
      captureDataTrackingInfo.setIso(iso);
      captureDataTrackingInfo.setIr(SettingCharacteristics.getIR(mPreviewResult));
      captureDataTrackingInfo.setHdrStatus(hdrEnable ? 1 : 0);
      captureDataTrackingInfo.setPreviewRatio(
          SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
      captureDataTrackingInfo.setOverExp(mHdrDetectionHelper.getExpPercent()[0]);
      captureDataTrackingInfo.setUnderExp(mHdrDetectionHelper.getExpPercent()[1]);
      captureDataTrackingInfo
          .setLuxIndex(SettingCharacteristics.getLuxIndex(mPreviewResult));
      Face[] faces = mPreviewResult.get(CaptureResult.STATISTICS_FACES);
      if (faces != null) {
        captureDataTrackingInfo.setFaceNum(faces.length);
      }
    }
    if (hdrEnable) {
      captureDataTrackingInfo.addAlgorithm("YUVHDR");
    }
    mModuleReference.getCameraDataTracking().trackingData("capture_info",
        captureDataTrackingInfo.toString());

    // The burst result is returned to the caller. Every listener and the thumbnail callback go
    // with it, so all per-shot state lives in this method's locals.
    return currentCapture.captureBurst(requestList, captureCallback, mainImageListener,
        subImageListener, previewShotCallback, mModuleReference.getHandler());
  }

  /**
   * Called after every image and result. The work starts only when the counts match exactly, which
   * happens when the final expected item arrives. A PostProcessTask is then posted whose run()
   * builds the JPEG, whose onProgress publishes the thumbnail and whose onEnd updates storage and
   * closes the task's image buffers.
   */
  private void postProcess(List<Image> mainImageList, List<Image> subImageList,
      List<TotalCaptureResult> results, Rect activeSize, boolean hdrEnable, JpegData[] dualJpegData,
      String sessionId, Bitmap[] quickThumb, long playShutterSoundTime,
      DualPortraitSaver saver,
      boolean[] showSteadyToast) {
    // save jpeg to storage and add to UI thumb view
    if (isImageMetaDataReady(mainImageList, subImageList, results, hdrEnable)) {
      // Takes a post-processing slot; the finally block in run() gives it back.
      LogUtil.i(TAG, "postProcess++: " + mSaverNum.incrementAndGet());
      if (showSteadyToast[0]) {
        mOutputInterface.postMessageToUi(10335, null, 0, 0);
        mOutputInterface.postMessageToUi(10304, false, 0, 0);
        showSteadyToast[0] = false;
      }
      PostProcessTask postProcessTask =
          new PostProcessTask(mModuleReference, sessionId, 0, false, -1);
      // The quick view is attached as subtask 5 only when it has already arrived and no shutter
      // delay applies, and the thumbnail is set on the task for that step.
      if (dualJpegData[1] != null && playShutterSoundTime < 0) {
        mShot2SeeAllowPreview = true;
        postProcessTask.addTask(5);
        postProcessTask.setThumb(quickThumb[0], dualJpegData[1]);
      }
      // Subtask 2 is always added.
      postProcessTask.addTask(2);
      mShutterZoomRatio = mModuleReference.getFeatureManager().getZoomRatio();
      // The callback captures the shared lists and the JpegData array, so run() sees everything
      // the capture listeners gathered.
      postProcessTask.setPostProcessCallback(new CapturePostProcessingCenter.PostProcessCallback() {

        @Override
        public void onProgress(PostProcessTask task, int index, int count) {
          LogUtil.i(TAG, "onProgress: index=" + index + ",total=" + count);
          // When subtask 5 starts, the task's thumbnail becomes the shot's thumbnail and is added
          // to storage.
          if (task.getSubTasks().get(index) == 5) {
            quickThumb[0] = task.getThumb();
            if (quickThumb[0] != null) {
              addPreviewToStorage(task);
            }
          }
        }

        @Override
        public void run() {
          // Processing time is tracked only when processCaptureImage returns normally.
          try {
            long startTime = System.currentTimeMillis();
            processCaptureImage(sessionId, saver, mainImageList,
                subImageList, results, activeSize, hdrEnable, dualJpegData, quickThumb);
            String algoTime = "Algorithm:BOKEHAll;ProcessTime:" + (System.currentTimeMillis() - startTime);
            NTCameraDataTracking.getInstance().trackingData("algorithm_time_info", algoTime);
          } catch (Exception e) {
            LogUtil.w(TAG, "processCaptureImage ", e);
            releaseCaptureImage(mainImageList, subImageList);
            // The engine is still held here only when the failure came before it was handed to the
            // saver, so it is destroyed here. After the handoff the storage path owns it.
            if (mCaptureEngine != null) {
              mCaptureEngine.destroy();
              mCaptureEngine = null;
            }
            // A JpegData with null bytes and sizes of -1 marks a shot that produced no photo.
            dualJpegData[0] = new JpegData(null, -1, -1);
          } finally {
            LogUtil.i(TAG, "postProcess---: " + mSaverNum.decrementAndGet());
          }
          // Processing that ends without a photo (no bokeh attribute, or images released by a
          // failed capture) fills slot 0 the same way.
          if (dualJpegData[0] == null) {
            // In the same way, an empty slot 0 is filled so the result buffer below always has a
            // source.
            dualJpegData[0] = new JpegData(null, -1, -1);
          }
          // The task's result wraps slot 0, with no timestamp (-1).
          ImageBuffer resultImage =
              new ImageBuffer(ImageFormat.JPEG, dualJpegData[0].getWidth(),
                  dualJpegData[0].getHeight(), dualJpegData[0].getBytes(), -1L);
          postProcessTask.setResultImageBuffer(resultImage);
        }

        @Override
        public void onEnd(PostProcessTask task) {
          // After storage is updated, the task's image buffers are closed and the list is cleared.
          updatePhotoToStorage(task);
          List<ImageBuffer> images = task.getImages();
          images.forEach(ImageBuffer::close);
          images.clear();
        }
      });
      CapturePostProcessingCenter.getInstance().postTask(postProcessTask);
    }
  }

  /**
   * Exact comparison against the expected counts. In HDR, six images in total across both lists
   * plus three results are needed; in a normal shot, two images plus one result. Fewer or more
   * gives false.
   */
  private boolean isImageMetaDataReady(List<Image> mainImageList, List<Image> subImageList,
      List<TotalCaptureResult> results, boolean hdrEnable) {
    // Counts images from both cameras together, so for example four main and two sub would also
    // pass the size check.
    int requestNumber =
        hdrEnable ? HDR_DUAL_PROCESS_IMAGE_NUMBER : NORMAL_DUAL_PROCESS_IMAGE_NUMBER;
    boolean imageAvailable =
        mainImageList.size() + subImageList.size() == requestNumber;
    int metaNumber = hdrEnable ? HDR_DUAL_PROCESS_META_NUMBER : NORMAL_DUAL_PROCESS_META_NUMBER;
    boolean metaResultAvailable = results.size() == metaNumber;
    return imageAvailable && metaResultAvailable;
  }

  /**
   * Starts each handler thread only if its handler does not exist yet, so repeated onCreate calls
   * reuse the same threads.
   */
  private void initHandler() {
    if (mMainPreviewHandler == null) {
      HandlerThread thread = new HandlerThread("MasterPreview");
      thread.start();
      mMainPreviewHandler = new Handler(thread.getLooper());
    }
    if (mSubPreviewHandler == null) {
      HandlerThread thread = new HandlerThread("SlavePreview");
      thread.start();
      mSubPreviewHandler = new Handler(thread.getLooper());
    }
    if (mBokehDisplayHandler == null) {
      HandlerThread thread = new HandlerThread("BokehDisplay");
      thread.start();
      mBokehDisplayHandler = new BokehDisHandler(thread.getLooper(), this);
    }
  }

  /**
   * Runs on the display thread as the last step of DUAL_RELEASE. quitSafely lets the current
   * message finish, after which the looper stops and a join in onDestroy or onCameraSyncRelease
   * returns.
   */
  private void unInitHandler() {
    if (mMainPreviewHandler != null) {
      // Stopping the preview loopers ends frame delivery from both listeners.
      mMainPreviewHandler.getLooper().quitSafely();
    }
    if (mSubPreviewHandler != null) {
      mSubPreviewHandler.getLooper().quitSafely();
    }
    if (mBokehDisplayHandler != null) {
      mBokehDisplayHandler.getLooper().quitSafely();
    }
    LogUtil.i(TAG, "end unInitHandler");
    // The preview engine, beauty engine and HDR helper are released on the display thread that
    // created them.
    if (mPreviewPP != null) {
      mPreviewPP.destroy();
      mPreviewPP = null;
    }
    BeautyShotUtil.unInit();
    mHdrDetectionHelper.uninit();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Handlers must exist before onSessionConfigured posts DUAL_INITIAL to the display handler.
    initHandler();
    SettingUtils.setCameraPowerScene(mModuleReference.getAppContext().getContentResolver(),
        "camera_scene", 4);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Removes the two-save limit that configOutputStream set.
    mModuleReference.getStorageProxy().setSaveQueueLimit(-1);
    // When the product uses synchronous camera release, onCameraSyncRelease performs this shutdown
    // instead. Otherwise pending display work is discarded, DUAL_RELEASE is posted, and the
    // calling thread blocks until the display thread exits.
    if (!ProductConfig.isSupportModeCameraSyncRelease) {
      if (mBokehDisplayHandler != null) {
        mBokehDisplayHandler.removeCallbacksAndMessages(null);
        mBokehDisplayHandler.sendEmptyMessage(BokehDisHandler.DUAL_RELEASE);
        // Joining makes sure the writer, readers and engine are freed before the capture helper's
        // release is posted below.
        Thread thread = mBokehDisplayHandler.getLooper().getThread();
        if (thread != null) {
          try {
            LogUtil.i(TAG, "thread join enter");
            thread.join();
            LogUtil.i(TAG, "thread join exit");
          } catch (InterruptedException e) {
            Log.w(TAG, "onDestroy: ", e);
          }
        }
      }
    }

    if (mDualYuvCapture != null) {
      CapturePostProcessingCenter.getInstance().post(mDualYuvCapture::release);
    }
    SettingUtils.setCameraPowerScene(mModuleReference.getAppContext().getContentResolver(),
        "camera_scene", 0);
  }

  @Override
  public void onCameraSyncRelease() {
    super.onCameraSyncRelease();
    // This path runs only when the product supports synchronous release, which is the complement
    // of the branch in onDestroy.
    if (!ProductConfig.isSupportModeCameraSyncRelease) {
      return;
    }
    if (mBokehDisplayHandler != null) {
      mBokehDisplayHandler.removeCallbacksAndMessages(null);
      mBokehDisplayHandler.sendEmptyMessage(BokehDisHandler.DUAL_RELEASE);
      Thread thread = mBokehDisplayHandler.getLooper().getThread();
      if (thread != null) {
        try {
          LogUtil.i(TAG, "thread join enter");
          thread.join();
          LogUtil.i(TAG, "thread join exit");
        } catch (InterruptedException e) {
          Log.w(TAG, "onDestroy: ", e);
        }
      }
    }
  }

  @Override
  public int getSessionType() {
    // Without HAL drawing, a fixed session type value is returned instead of the base one.
    if (SUPPORT_DUAL_HAL_DRAW) {
      return super.getSessionType();
    } else {
      return 36864;
    }
  }

  // must not be called on UI thread for that these processes are time consuming
  private synchronized void processPreviewImage(ImageReference imageRef, boolean isMaster) {
    // Serialises both listeners with the draw and release blocks on this monitor. While paused or
    // before the session completes, frames are released; when the engine is ready or a draw mode
    // is active, frames are queued; otherwise main frames are displayed unprocessed and sub frames
    // released.
    if (prePause || !mSessionConfigCompleted) {
      LogUtil.d(TAG, "processPreviewImage failed, it's prePause");
      imageRef.decrement();
      return;
    }
    // The queued path is used whenever the display thread will consume pairs.
    if (mAlgoEngineInitialized || SUPPORT_DUAL_HAL_DRAW || SUPPORT_DUAL_YUV_DRAW) {
      boolean offer;
      if (isMaster) {
        // The flag is true when offer failed because the queue already held three frames; that
        // frame is then released.
        offer = !mPreviewMasterImageQueue.offer(imageRef);
      } else {
        offer = !mPreviewSlaveImageQueue.offer(imageRef);
      }
      if (offer) {
        // queue is full, drop this frame
        imageRef.decrement();
      }
      // A display request is sent each time both queues hold a frame. Extra requests do no harm,
      // because DUAL_DISPLAY checks both heads before processing.
      if (mPreviewMasterImageQueue.size() > 0 && mPreviewSlaveImageQueue.size() > 0) {
        mBokehDisplayHandler.sendEmptyMessage(BokehDisHandler.DUAL_DISPLAY);
      }
    } else if (isMaster) {
      // Until the engine is ready, the preview shows the main camera without effects.
      enqueuePreview(imageRef);
    } else {
      // Without an engine the sub frame has no use and goes straight back to its reader.
      imageRef.decrement();
    }
  }

  private void processPreviewAlgorithm(ImageReference imageMasterRef, ImageReference imageSlaveRef) {
    // Takes ownership of both references. The main frame is either queued to the writer or
    // released, and the sub frame is released at the end; in YUV-draw mode both are kept as the
    // drawn pair instead. Levels are copied once so that a preference change during the frame does
    // not mix settings.
    int beauty = mBeautyLevel;
    int bokeh = mBokehLevel;

    // frames are drawn directly without processing
    if (SUPPORT_DUAL_YUV_DRAW) {
      // In the YUV-draw path, the new pair replaces the held pair and the old pair is released
      // under the monitor the GL listener locks.
      mModuleReference.getModuleOutput().notifyFrameAvailable();
      synchronized (this) {
        if (mMasterImage != null) {
          mMasterImage.decrement();
        }

        if (mSlaveImage != null) {
          mSlaveImage.decrement();
        }
        mMasterImage = imageMasterRef;
        mSlaveImage = imageSlaveRef;
      }
      return;
    }

    // frame available after YUV is processed
    long hdrTime = 0;
    long beautyTime = 0;
    long bokehTime = 0;
    // The effect pipeline runs only after a successful engine init. Otherwise the frame is shown
    // as captured.
    if (mAlgoEngineInitialized) {
      long start = 0;

      if (SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT) {
        start = System.currentTimeMillis();
      }
      // HDR detection runs on the raw main frame before beauty or bokeh modify it.
      processHDRAlgorithm(imageMasterRef);

      if (SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT) {
        hdrTime = (System.currentTimeMillis() - start);
        LogUtil.i(TAG, "Performance_JNIDualBokeh_HDRPreProcTime:" + hdrTime);
      }

      final Size mainSize, subSize;
      // Snapshot of the capture helper, because its capture sizes are used as the crop parameters.
      // Without a helper or its sizes the pair is dropped.
      DualYuvImageCapture capture = mDualYuvCapture;
      if (capture == null) {
        imageMasterRef.decrement();
        imageSlaveRef.decrement();
        return;
      }
      mainSize = capture.getMasterSize();
      subSize = capture.getSlaveSize();

      if (mainSize == null || subSize == null) {
        imageMasterRef.decrement();
        imageSlaveRef.decrement();
        return;
      }

      // Example: capture 4000x3000 has a ratio of 1.333 and a 1920x1080 preview frame 1.778. The
      // difference of 0.444 exceeds 0.05, so the pair is dropped instead of being processed with
      // mismatched geometry.
      float sensorScaleThreshold = 0.05f;
      // skip frames whose aspect ratio does not match the main capture size
      if (Math.abs(
          (float) mainSize.getWidth() / (float) mainSize.getHeight() - (float) imageMasterRef
              .getWidth() / (float) imageMasterRef.getHeight()) > sensorScaleThreshold) {
        imageMasterRef.decrement();
        imageSlaveRef.decrement();
        return;
      }

      // Plane 0 (Y) and plane 2 are handed to the engine as the luma and chroma buffers. The sub
      // frame is wrapped the same way.
      ByteBuffer[] mainBuffers =
          {imageMasterRef.getPlanes()[0].getBuffer(), imageMasterRef.getPlanes()[2].getBuffer()};
      ByteBuffer[] subBuffers =
          {imageSlaveRef.getPlanes()[0].getBuffer(), imageSlaveRef.getPlanes()[2].getBuffer()};
      // Both offscreens use the main and sub frames' own row strides.
      MASVLOffscreen colorOffscreen =
          MASVLOffscreen.create(mainBuffers, imageMasterRef.getWidth(), imageMasterRef.getHeight(),
              imageMasterRef.getPlanes()[0].getRowStride(), 2050);
      MASVLOffscreen depthOffscreen =
          MASVLOffscreen.create(subBuffers, imageSlaveRef.getWidth(), imageSlaveRef.getHeight(),
              imageSlaveRef.getPlanes()[0].getRowStride(), 2050);
      // scale from sensor crop coordinates to preview frame coordinates
      float scaleMoveHMedian = colorOffscreen.getWidth() / (float) mSensorWidth;

      // The largest face's centre becomes the focus point, scaled from crop coordinates. With no
      // face the sentinel rect has zero size and the focus is (-1, -1).
      int commonRectTop = (int) (mMaxFace.height() == 0 ?
          -1.f :
          mMaxFace.centerY() * scaleMoveHMedian);
      int commonRectLeft = (int) (mMaxFace.width() == 0 ?
          -1.f :
          mMaxFace.centerX() * scaleMoveHMedian);
      // The face rect is scaled in place, and the int fields truncate. For example, left 1000 with
      // a scale of 0.36 becomes 360.
      final Rect rect = new Rect(mMaxFace);
      rect.left *= scaleMoveHMedian;
      rect.top *= scaleMoveHMedian;
      rect.right *= scaleMoveHMedian;
      rect.bottom *= scaleMoveHMedian;

      int cameraRoll = 0;
      FaceInfo.FaceAngle dataOrientation = FaceInfo.FaceAngle.Foc0;
      // The capture orientation sets the roll code and the face angle; any value that is not a
      // multiple of 90 falls into the 0 case. The roll value is only written to the debug dump.
      int currentOrient = mModuleRequester.getCaptureOrientation();
      switch (currentOrient % 360) {
        default:
        case 0:
          cameraRoll = 1;
          dataOrientation = FaceInfo.FaceAngle.Foc0;
          break;
        case 90:
          cameraRoll = 0;
          dataOrientation = FaceInfo.FaceAngle.Foc90;
          break;
        case 180:
          cameraRoll = 3;
          dataOrientation = FaceInfo.FaceAngle.Foc180;
          break;
        case 270:
          cameraRoll = 2;
          dataOrientation = FaceInfo.FaceAngle.Foc270;
          break;
      }

      ArcSoftInput inputImageColor = ArcSoftInput.builder().addImage(colorOffscreen).build();
      ArcSoftInput inputImageMono = ArcSoftInput.builder().addImage(depthOffscreen).build();
      // Per-frame parameters: shine and blur levels from preferences, the face-centre focus, the
      // capture stream sizes as crop sizes, a fixed image degree of 180, and the largest face with
      // its angle.
      Param param = Param.builder()
          .refocusParam(
              Param.RefocusParam.builder()
                  .shineThres(getShineThreshold())
                  .shineLevel(getShineLevel())
                  .blurLevel(getBokehLevel())
                  .build())
          .focus(new Point(commonRectLeft, commonRectTop))
          .bokehParam(
              Param.BokehParam.builder()
                  .mainWidthCropNoScale(mainSize.getWidth())
                  .mainHeightCropNoScale(mainSize.getHeight())
                  .auxWidthCropNoScale(subSize.getWidth())
                  .auxHeightCropNoScale(subSize.getHeight())
                  .imageDegree(180)
                  .build())
          .face(new FaceInfo(rect, dataOrientation))
          .build();

      String timeStamp = "";
      // Debug dump of both input frames as NV21 plus a metadata text file, all sharing one
      // timestamp.
      if (SUPPORT_DUAL_PREVIEW_YUV_DUMP) {
        timeStamp =
            new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date(System.currentTimeMillis()));

        // NV21 holds 1.5 bytes per pixel. For example, 1920x1080 needs 3,110,400 bytes.
        int nv21Size =
            imageMasterRef.getWidth() * imageMasterRef.getHeight() * 3 / 2;
        byte[] mainBytes = new byte[nv21Size];
        SubModeUtil.imageToNV21(imageMasterRef.get(), mainBytes);
        String yuvPath =
            new StringBuilder(mModuleReference.getActivity().getCacheDir().getAbsolutePath()).append(
                "/yuv/dual_preview").toString();
        saveData(mainBytes, yuvPath,
            "IMG_" + timeStamp + "_0_" + imageMasterRef.getWidth() + "x" + imageMasterRef.getHeight() + ".nv21");

        nv21Size =
            imageSlaveRef.getWidth() * imageSlaveRef.getHeight() * 3 / 2;
        byte[] subBytes = new byte[nv21Size];
        SubModeUtil.imageToNV21(imageSlaveRef.get(), subBytes);
        saveData(subBytes, yuvPath,
            "IMG_" + timeStamp + "_1_" + imageSlaveRef.getWidth() + "x" + imageSlaveRef.getHeight() + ".nv21");

        String dualMeta = String.format(DUAL_METADATA_INFO, param.getFocus().x, param.getFocus().y,
            param.getBokehParam().imageDegree(), cameraRoll, param.getRefocusParam().getblurLevel(),
            param.getRefocusParam().getshineThres(), param.getRefocusParam().getshineLevel(),
            param.getBokehParam().getMainWidthCropNoScale(),
            param.getBokehParam().getMainHeightCropNoScale(),
            param.getBokehParam().getAuxWidthCropNoScale(), param.getBokehParam().getAuxHeightCropNoScale(),
            mMaxFace.width() == 0 ? 0 : 1, param.getFaces()[0].getRect().left, param.getFaces()[0].getRect().top,
            param.getFaces()[0].getRect().right, param.getFaces()[0].getRect().bottom, dataOrientation.id);
        saveTextData(dualMeta, yuvPath,
            "IMG_" + timeStamp + "_0_" + imageMasterRef.getWidth() + "x" + imageMasterRef.getHeight() + "_metadata.txt");
      }

      ByteBuffer bokehBuffer = null;
      ByteBuffer bokehBuffer2 = null;
      // With beauty and bokeh both on, beauty writes into mTmpBuffer, which becomes the bokeh
      // input, and the bokeh output goes into the frame's own planes. With bokeh off no output
      // buffer is passed, and the frame enqueued afterwards is the image itself.
      if (beauty > 0) {
        if (SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT) {
          start = System.currentTimeMillis();
        }

        // The length uses the row stride, not the width. For example, stride 1984 and height 1080
        // give a Y length of 2,142,720 and a buffer of 3,214,080 bytes.
        int yLength = imageMasterRef.getPlanes()[0].getRowStride() * imageMasterRef.getHeight();
        int bufferLength = yLength * 3 / 2;
        // The buffer grows only when a frame needs more space, and it is rewound before each
        // reuse.
        if (mTmpBuffer == null || mTmpBuffer.capacity() < bufferLength) {
          mTmpBuffer = ByteBuffer.allocateDirect(bufferLength);
        }
        ((Buffer) mTmpBuffer).rewind();
        // The current capture orientation is passed so that beauty can orient faces.
        BeautyShotUtil.ProcessPreview(imageMasterRef.getPlanes()[0].getBuffer(),
            imageMasterRef.getPlanes()[1].getBuffer(), imageMasterRef.getPlanes()[2].getBuffer(),
            bokeh > 0 ? mTmpBuffer : null, false, imageMasterRef.getWidth(), imageMasterRef.getHeight(),
            imageMasterRef.getPlanes()[0].getRowStride(), imageMasterRef.getPlanes()[1].getRowStride(),
            imageMasterRef.getPlanes()[1].getPixelStride(), currentOrient);

        if (bokeh > 0) {
          // the beautified frame becomes the bokeh input, the bokeh output goes to the image planes
          ((Buffer) mTmpBuffer).position(0);
          ByteBuffer bokehY = mTmpBuffer.slice();
          ((Buffer) bokehY).limit(yLength);
          ((Buffer) mTmpBuffer).position(yLength);
          ByteBuffer bokehVU = mTmpBuffer.slice();
          ((Buffer) bokehVU).limit(yLength / 2);
          mainBuffers[0] = bokehY;
          mainBuffers[1] = bokehVU;
          bokehBuffer = imageMasterRef.getPlanes()[0].getBuffer();
          bokehBuffer2 = imageMasterRef.getPlanes()[2].getBuffer();
        }

        if (SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT) {
          beautyTime = (System.currentTimeMillis() - start);
          LogUtil.i(TAG, "Performance_JNIDualBokeh_BeautyPreProcTime:" + beautyTime);
        }
      }

      if (SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT) {
        start = System.currentTimeMillis();
      }
      // A blur level of 0 skips the bokeh engine, so the frame keeps only the beauty result, if
      // any.
      if (bokeh > 0) {
        if (mPreviewPP != null) {
          // When both output buffers exist, the engine writes into the main frame's planes.
          // Otherwise the overload without outputs is used.
          if (bokehBuffer != null && bokehBuffer2 != null) {
            mPreviewPP.process(inputImageColor, inputImageMono, param, bokehBuffer, bokehBuffer2);
          } else {
            mPreviewPP.process(inputImageColor, inputImageMono, param);
          }
        }
        if (SUPPORT_DUAL_PREVIEW_YUV_DUMP) {
          int nv21Size =
              imageMasterRef.getWidth() * imageMasterRef.getHeight() * 3 / 2;
          byte[] results = new byte[nv21Size];
          SubModeUtil.imageToNV21(imageMasterRef.get(), results);
          String yuvPath =
              new StringBuilder(mModuleReference.getActivity().getCacheDir().getAbsolutePath()).append(
                  "/yuv/dual_preview").toString();
          saveData(results, yuvPath,
              "IMG_" + timeStamp + "_res_" + imageMasterRef.getWidth() + "x" + imageMasterRef.getHeight() + ".nv21");
        }
      }

      if (SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT) {
        bokehTime = (System.currentTimeMillis() - start);
        LogUtil.i(TAG, "Performance_JNIDualBokehPreProcTime:" + bokehTime);
      }
    }
    // Whatever processing ran, the main frame always goes to the writer, or is released, after
    // frame availability is signalled.
    onFrameAvailable();
    enqueuePreview(imageMasterRef);

    if (SUPPORT_DUAL_BOKEH_PREVIEW_PERFORMANCE_PRINT) {
      LogUtil.i(TAG, "Performance_JNIDualBokeh_Total_PreProcTime:" + (hdrTime + beautyTime + bokehTime));
    }
    // The sub frame is needed only as depth input and is released last, after the engine has used
    // it.
    imageSlaveRef.decrement();
  }

  private int getShineThreshold() {
    return mShineThreshold;
  }

  private int getShineLevel() {
    return mShineLevel;
  }

  private int getBokehLevel() {
    return mBokehLevel;
  }

  private void enqueuePreview(ImageReference imageRef) {
    try {
      // The writer receives the frame unless the mode is pausing. On success the reference is not
      // decremented here; on any failure it is.
      if (mImageWriter != null && !prePause) {
        mImageWriter.queueInputImage(imageRef);
      } else {
        imageRef.decrement();
      }
    } catch (Exception e) {
      imageRef.decrement();
      LogUtil.w(TAG, "gotoDisplayPreview warning :", e);
    }
  }

  /**
   * Maps the display orientation to the detector's rotation. For the front camera 0, 90, 180 and
   * 270 become 270, 180, 90 and 0; for the back camera 90 is added without wrapping, so 270
   * becomes 360. The lux, gain, IR and flicker values stay -1 until a preview result exists.
   */
  private void processHDRAlgorithm(ImageReference imageRef) {
    int totalRotation = getDisplayOrientation();

    if (isFrontCam()) {
      switch (totalRotation % 360) {
        case 0:
          totalRotation = 270;
          break;
        case 90:
          totalRotation = 180;
          break;
        case 180:
          totalRotation = 90;
          break;
        case 270:
          totalRotation = 0;
          break;
        default:
          break;
      }
    } else {
      totalRotation += 90;
    }
    float luxIndex = -1.0f;
    float dGain = -1.0f;
    float ir = -1.0f;
    float flicker = -1.0f;
    final TotalCaptureResult totalCaptureResult = mPreviewResult;
    if (totalCaptureResult != null) {
      luxIndex = SettingCharacteristics.getLuxIndex(totalCaptureResult);
      dGain = SettingCharacteristics.getAdrcGain(totalCaptureResult);
      ir = SettingCharacteristics.getIR(totalCaptureResult);
      flicker = SettingCharacteristics.getFlicker(totalCaptureResult);
    }

    int currentModeId = mModuleRequester.getCameraId();
    ByteBuffer bufferY = imageRef.getPlanes()[0].getBuffer();
    ByteBuffer bufferU = imageRef.getPlanes()[1].getBuffer();
    final ByteBuffer bufferV = imageRef.getPlanes()[2].getBuffer();
    int detectionResult =
        mHdrDetectionHelper.checkHdrDetectionResult(bufferY, bufferU, bufferV, imageRef.getWidth(),
            imageRef.getHeight(), imageRef.getPlanes()[0].getRowStride(),
            imageRef.getPlanes()[1].getRowStride(), totalRotation, luxIndex, dGain, ir, flicker,
            false, currentModeId, false, true);
    // The helper applies the result to settings, and any positive detection becomes the HDR
    // decision read by the next shutter press.
    mHdrDetectionHelper.handleHdrResult(mModuleReference.getSettingProxy(), detectionResult);
    mDetectedHdr = detectionResult > 0;
  }

  /**
   * Runs on the post-processing thread. It builds offscreens over the captured images, creates and
   * initialises a per-shot capture engine, computes the depth map and, on success, hands the
   * engine, depth and parameters to the saver to render the refocusable JPEG. Any nonzero code
   * leads to a plain processed JPEG and destroys the engine. The images are closed at the end in
   * every case.
   */
  private void processCaptureImage(String sessionId, DualPortraitSaver saver,
      List<Image> mainImageList, List<Image> subImageList, List<TotalCaptureResult> results,
      Rect activeSize, boolean hdrEnable, JpegData[] dualJpegData, Bitmap[] quickThumb) {
    // pre check for dual resource
    if (isImageMetaDataReady(mainImageList, subImageList, results, hdrEnable)) {
      // A null entry in either list cancels processing; all images are released and slot 0 stays
      // empty.
      if (!(mainImageList.contains(null) || subImageList.contains(null))) {
        MakerNote makerNote = new MakerNote();
        makerNote.put("MODE", "DBOKEH");
        makerNote.put("PROC", hdrEnable ? "HDR" : "MFNR");
        CapturePostProcessingCenter.addCommonMakerNote(results.get(0), makerNote);

        // The maker note records the mode and the HDR or MFNR path. The fallback path overwrites
        // PROC later.
        mSaverStage++;

        CameraPerformanceTestFile.BeginTrace("dual step 1 captureAlgorithmProcess");
        Trace.beginSection("captureAlgorithmProcess");

        // instantiate all inputs
        ByteBuffer[] byteBuffersColor = {mainImageList.get(0).getPlanes()[0].getBuffer(),
            mainImageList.get(0).getPlanes()[2].getBuffer()};
        ByteBuffer[] byteBuffersMono = {subImageList.get(0).getPlanes()[0].getBuffer(),
            subImageList.get(0).getPlanes()[2].getBuffer()};

        int sourceWidth = mainImageList.get(0).getWidth();
        int sourceHeight = mainImageList.get(0).getHeight();

        // The base main frame (index 0) is wrapped once. The same offscreen serves for depth, for
        // the rendered result and for the fallback JPEG.
        MASVLOffscreen ofInputImageColor =
            MASVLOffscreen.create(byteBuffersColor, sourceWidth, sourceHeight,
                mainImageList.get(0).getPlanes()[0].getRowStride(),
                2050);
        MASVLOffscreen ofInputImageMonoMiddle = null;
        MASVLOffscreen ofInputImageMonoHigh = null;
        // Three main images (6 / 2) mean an HDR burst. The second and third main frames become
        // extra inputs; despite their names they come from the main camera.
        if (HDR_DUAL_PROCESS_IMAGE_NUMBER / 2 == mainImageList.size()) {
          ByteBuffer[] byteBuffersColorMiddle = {mainImageList.get(1).getPlanes()[0].getBuffer(),
              mainImageList.get(1).getPlanes()[2].getBuffer()};
          ByteBuffer[] byteBuffersColorHigh = {mainImageList.get(2).getPlanes()[0].getBuffer(),
              mainImageList.get(2).getPlanes()[2].getBuffer()};
          ofInputImageMonoMiddle =
              MASVLOffscreen.create(byteBuffersColorMiddle, mainImageList.get(1).getWidth(),
                  mainImageList.get(1).getHeight(), mainImageList.get(1).getPlanes()[0].getRowStride(),
                  2050);
          ofInputImageMonoHigh =
              MASVLOffscreen.create(byteBuffersColorHigh, mainImageList.get(2).getWidth(),
                  mainImageList.get(2).getHeight(), mainImageList.get(2).getPlanes()[0].getRowStride(),
                  2050);
        }

        // Faces mapped from active-array to frame coordinates without refinement. They are copied
        // into int arrays for beauty, face restoration and the saver.
        List<int[]> facesList = Utils.convertFaceRectToIntArrList(
            results.get(0).get(CaptureResult.STATISTICS_FACES), activeSize,
            sourceWidth, sourceHeight, -1.0f);
        int facesNum = facesList.size();
        int[][] faces = new int[facesNum][4];
        facesList.toArray(faces);

        MASVLOffscreen ofInputImageMono =
            MASVLOffscreen.create(byteBuffersMono, subImageList.get(0).getWidth(), subImageList.get(0).getHeight(),
                subImageList.get(0).getPlanes()[0].getRowStride(), 2050);

        // Creation can throw IllegalStateException. The engine is then null, the code stays -1,
        // and the shot takes the fallback path.
        ICapturePPEngine engine = null;
        try {
          engine =
              ArcSoftPPEngine.createCapturePP(
                  mainImageList.size() == 3 ? CaptureMode.Hdr : CaptureMode.Default);
        } catch (IllegalStateException e) {
          LogUtil.e(TAG, "processCaptureImage: ", e);
        }
        LogUtil.i(TAG, "capture engine create:" + engine + "     size = " + mainImageList.size());
        // Published so that the exception handler in run() can destroy the engine if processing
        // throws before the handoff.
        mCaptureEngine = engine;

        if (SystemProperties.getBoolean(DUAL_ARC_CAPTURE_PROP, false)) {
          ArcSoftPPEngine.init(ContextUtil.sAppContext);
          ArcSoftPPEngine.dump(true, false, true);
        }
        // -1 means not processed; anything other than 0 selects the fallback at the end.
        long code = -1;
        getCalibrationData();
        long start = System.currentTimeMillis();
        if (engine != null) {
          // The engine needs the calibration bytes that getCalibrationData loaded just before.
          code = engine.init(mCalibrationData);
          LogUtil.i(TAG, "CalibrationInit : " + (System.currentTimeMillis() - start));
          if (0 == code) {
            long startTime = 0;
            if (SUPPORT_DUAL_BOKEH_CAPTURE_PERFORMANCE_PRINT) {
              startTime = System.currentTimeMillis();
            }
            // A second, refined face list (0.05f). The centre of the largest face becomes the
            // focus point, or (-1, -1) with no faces.
            List<Rect> faceRectRefineList = Utils.convertFaceRectToRectList(
                results.get(0).get(CaptureResult.STATISTICS_FACES), activeSize,
                sourceWidth, sourceHeight, 0.05f);
            Rect faceRect = faceRectRefineList.stream().max(Comparator.comparingInt(Utils::calcFaceArea)).orElse(null);
            int pointX = -1;
            int pointY = -1;
            if (faceRect != null) {
              pointX = faceRect.centerX();
              pointY = faceRect.centerY();
            }
            Point point = new Point(pointX, pointY);
            LogUtil.i(TAG,
                "pointX:" + pointX + ", pointY:" + pointY + ", mBokehLevel:" + mBokehLevel);
            ArcSoftInput inputImageColor;
            // HDR feeds three main frames to the color input; a normal shot feeds one.
            if (HDR_DUAL_PROCESS_IMAGE_NUMBER / 2 == mainImageList.size()) {
              inputImageColor =
                  ArcSoftInput.builder().addImage(ofInputImageColor).addImage(ofInputImageMonoMiddle)
                      .addImage(ofInputImageMonoHigh).build();
            } else {
              inputImageColor = ArcSoftInput.builder().addImage(ofInputImageColor).build();
            }
            Point faceRectCenter = point;
            int cameraRoll = 0;
            FaceInfo.FaceAngle dataOrientation = FaceInfo.FaceAngle.Foc0;
            // The orientation comes from the saver, as set by the preview-shot callback, not from
            // the current device state.
            int currentOrient = saver.getCaptureOrientation();
            switch (currentOrient % 360) {
              default:
              case 0:
                cameraRoll = 1;
                dataOrientation = FaceInfo.FaceAngle.Foc0;
                break;
              case 90:
                cameraRoll = 0;
                dataOrientation = FaceInfo.FaceAngle.Foc90;
                break;
              case 180:
                cameraRoll = 3;
                dataOrientation = FaceInfo.FaceAngle.Foc180;
                break;
              case 270:
                cameraRoll = 2;
                dataOrientation = FaceInfo.FaceAngle.Foc270;
                break;
            }

            ArcSoftInput inputImageMono =
                ArcSoftInput.builder().addImage(ofInputImageMono).build();
            Param.RefocusParam refocusParam =
                Param.RefocusParam.builder()
                    .shineThres(getShineThreshold())
                    .shineLevel(getShineLevel())
                    .blurLevel(getBokehLevel())
                    .build();
            LogUtil.i(TAG, "processCaptureImage: " + refocusParam);
            Param.BokehParam bokehParam =
                Param.BokehParam.builder()
                    .mainWidthCropNoScale(sourceWidth)
                    .mainHeightCropNoScale(sourceHeight)
                    .auxWidthCropNoScale(subImageList.get(0).getWidth())
                    .auxHeightCropNoScale(subImageList.get(0).getHeight())
                    .imageDegree(180)
                    .build();
            Param.Builder param = Param.builder()
                .refocusParam(refocusParam)
                .focus(faceRectCenter)
                .bokehParam(bokehParam);
            // Faces are attached only when present, at most MAX_FACE of them, all with the capture
            // orientation's angle.
            if (faceRectRefineList.size() > 0) {
              FaceInfo.FaceAngle faceAngle = dataOrientation;
              param.faces(faceRectRefineList.stream()
                  .map(rect -> new FaceInfo(rect, faceAngle))
                  .limit(MAX_FACE)
                  .collect(Collectors.toList()));
            }
            Param param1 = param.build();

            String timeStamp = "";
            if (SUPPORT_DUAL_CAPTURE_YUV_DUMP) {
              timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date(System.currentTimeMillis()));

              byte[] mainBytes = new byte[sourceWidth * sourceHeight * 3 / 2];
              SubModeUtil.imageToNV21(mainImageList.get(0), mainBytes);
              String yuvPath =
                  new StringBuilder(mModuleReference.getActivity().getCacheDir().getAbsolutePath()).append("/yuv/dual_capture/").toString();
              saveData(mainBytes, yuvPath,
                  (hdrEnable ? "hdr_" : "") + "IMG_" + timeStamp + "_0_" + sourceWidth + "x" + sourceHeight + ".nv21");

              byte[] subBytes =
                  new byte[subImageList.get(0).getWidth() * subImageList.get(0).getHeight() * 3 / 2];
              SubModeUtil.imageToNV21(subImageList.get(0), subBytes);
              saveData(subBytes, yuvPath,
                  (hdrEnable ? "hdr_" : "") + "IMG_" + timeStamp + "_1_" + subImageList.get(
                      0).getWidth() + "x" + subImageList.get(0).getHeight() + ".nv21");

              if (hdrEnable) {
                List<CaptureResult> metaResults = new ArrayList<>(results);
                HdrCaptureUtilV2.dumpMetaInfo(metaResults,
                    0, getCaptureOrientation(), sourceWidth, sourceHeight, timeStamp, facesNum,
                    faces, yuvPath);
              }

              String dualMeta = String.format(Locale.ENGLISH, DUAL_METADATA_INFO, param1.getFocus().x,
                  param1.getFocus().y, param1.getBokehParam().imageDegree(), cameraRoll,
                  param1.getRefocusParam().getblurLevel(), param1.getRefocusParam().getshineThres(),
                  param1.getRefocusParam().getshineLevel(), param1.getBokehParam().getMainWidthCropNoScale(),
                  param1.getBokehParam().getMainHeightCropNoScale(),
                  param1.getBokehParam().getAuxWidthCropNoScale(), param1.getBokehParam().getAuxHeightCropNoScale(),
                  param1.getFaces().length);
              if (param1.getFaces().length > 0) {
                StringBuilder faceCache = new StringBuilder(dualMeta);
                for (int i = 0; i < param1.getFaces().length; i++) {
                  faceCache.append(String.format(Locale.ENGLISH, DUAL_FACE_INFO, i, i,
                      param1.getFaces()[i].getRect().left, param1.getFaces()[i].getRect().top,
                      param1.getFaces()[i].getRect().right, param1.getFaces()[i].getRect().bottom,
                      param1.getFaces()[i].getAngle().id));
                }
                dualMeta = faceCache.toString();
              } else {
                dualMeta += String.format(Locale.ENGLISH, DUAL_FACE_INFO, 0, 0, -1, -1, -1, -1, 1);
              }
              LogUtil.i(TAG, "processCaptureImage: dump=" + dualMeta);
              saveTextData(dualMeta, yuvPath, "IMG_" + timeStamp + "_0_" +
                  sourceWidth + "x" + sourceHeight + "_metadata.txt");
            }

            LogUtil.i(TAG, "start calculateDepthMap");

            // calculate depth
            ArcSoftGDepthData gDepthData =
                engine.calculateDepthMap(inputImageColor, inputImageMono, param1);
            LogUtil.i(TAG, "end calculateDepthMap");

            // A null depth map sets a nonzero code, which makes the shot fall back to the plain
            // JPEG.
            if (gDepthData == null) {
              LogUtil.i(TAG, "the depth data is null for the capture distance is too near");
              code = 5;
            }
            if (SUPPORT_DUAL_BOKEH_CAPTURE_PERFORMANCE_PRINT) {
              LogUtil.i(TAG,
                  "Performance_JNIDualBokeh_Depth_CapProcTime:" + (System.currentTimeMillis() - startTime));
            }
            Trace.endSection();
            CameraPerformanceTestFile.endTrace("dual step 1 captureAlgorithmProcess");

            // On success the engine, the base offscreen, the depth map and the parameters travel
            // in the saver to addDualPhotoToStorage.
            if (0 == code) {
              mSaverStage++;
              CameraPerformanceTestFile.BeginTrace("dual step 2 addDualDualPhotoToStorage");
              BokehEngineParam bokehParams =
                  new BokehEngineParam(engine, ofInputImageColor, gDepthData, param1, faceRectCenter,
                      timeStamp, hdrEnable);
              saver.setSourceWidth(sourceWidth);
              saver.setSourceHeight(sourceHeight);
              saver.setBokehParam(bokehParams);
              saver.setFaces(faces);
              saver.setFaceNum(facesNum);
              // Cleared before storage, because addDualPhotoToStorage and createDualJpeg now own
              // and destroy the engine; the catch in run() must not destroy it a second time.
              mCaptureEngine = null;
              // This may be null when no bokeh attribute could be built. run() then fills slot 0
              // with an empty JpegData.
              dualJpegData[0] = addDualPhotoToStorage(saver, results.get(0), makerNote);
              CameraPerformanceTestFile.endTrace("dual step 2 addDualDualPhotoToStorage");
            }
          }
        }

        // bokeh processing failed: save the main image without the bokeh effect
        if (0L != code) {
          // Also reached when the engine is missing or its init fails (-1), not only on a failed
          // depth step.
          final int filterId = saver.getFilterId();
          final int watermark = saver.getWatermark();
          final int captureRotation = saver.getCaptureOrientation();

          // Luma and chroma share the Y row stride in the NV21 layout.
          int[] mainStrides = {ofInputImageColor.getStride(), ofInputImageColor.getStride()};
          int mainWidth = ofInputImageColor.getWidth();
          int mainHeight = ofInputImageColor.getHeight();

          // apply beauty when enabled
          if (saver.getBeautyLevel() > 0) {
            long beautyStart = 0;
            if (SUPPORT_DUAL_BOKEH_CAPTURE_PERFORMANCE_PRINT) {
              beautyStart = System.currentTimeMillis();
            }

            // Beauty edits the main image's buffers in place using the copied levels and the
            // unrefined faces.
            BeautyShotUtil.ProcessPicture(ofInputImageColor.getBuffers(), mainWidth, mainHeight,
                mainStrides, saver.getBeautyLevels(), captureRotation, facesNum, faces, false);

            if (SUPPORT_DUAL_BOKEH_CAPTURE_PERFORMANCE_PRINT) {
              LogUtil.i(TAG,
                  "Performance_JNIDualBokeh_BeautyShot_ProcTime:" + (System.currentTimeMillis() - beautyStart));
            }
          }

          // Face restoration runs only on products that support it and only when faces were
          // detected.
          if (ProductConfig.isSupportFaceRestoration && facesNum > 0) {
            FacialRestorationUtil.process(ofInputImageColor.getBuffers(), mainWidth, mainHeight, mainStrides,
                faces, facesNum, captureRotation, 0, 0, false);
          }

          // apply filter and watermark
          YuvImage yuvImage = YuvUtils.getYuvImageFromNV21(ofInputImageColor.getBuffers(),
              mainStrides, mainWidth, mainHeight, captureRotation, false);
          // The filter writes into the YUV data of the rotated image, in place.
          if (filterId > 0) {
            FilterUtil.applyFilter(yuvImage.getYuvData(), yuvImage.getYuvData(), filterId,
                yuvImage.getWidth(), yuvImage.getHeight());
          }
          if (WaterMarkManager.isWaterMarkOn(watermark)) {
            if (WaterMarkManager.isWaterMarkLabel(watermark)) {
              // The label watermark adds a strip, so yuvImage is replaced by a taller image before
              // the label is drawn. Other watermarks are stamped from EXIF data and the zoom at
              // shutter.
              int labelHeight =
                  WaterMarkManager.measureLabelHeight(yuvImage.getWidth(), yuvImage.getHeight());
              yuvImage = WaterMarkManager.addLabel(yuvImage.getYuvData(),
                  yuvImage.getWidth(), yuvImage.getHeight(), labelHeight);
              WaterMarkManager.addWaterMarkWithLabel(ProductConfig.sDeviceBrandName, yuvImage.getYuvData(),
                  yuvImage.getWidth(), yuvImage.getHeight(), labelHeight, watermark);
            } else {
              WaterMarkManager.addExifWatermark(saver.getSensorPhysicalSize(), results.get(0),
                  yuvImage.getYuvData(), yuvImage.getWidth(), yuvImage.getHeight(), watermark, mShutterZoomRatio);
            }
          }

          ByteArrayOutputStream jpegOut = new ByteArrayOutputStream();
          // Quality 90, over the full rotated frame.
          yuvImage.compressToJpeg(
              new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), 90, jpegOut);
          dualJpegData[0] =
              new JpegData(
                  jpegOut.toByteArray(), yuvImage.getWidth(), yuvImage.getHeight());
          // Overwrites the earlier HDR or MFNR value so the file records that no bokeh was
          // applied.
          makerNote.put("PROC", "BOKEH:NON");
          dualJpegData[0].addExifMessage(System.currentTimeMillis(), 0, false, getLocation(),
              results.get(0), makerNote.build());
          LogUtil.w(TAG, "capturePP process failed, just save capture image: " + code);
          // The engine ends here on failure; a null engine means creation failed.
          if (engine != null) {
            engine.destroy();
            LogUtil.w(TAG, "capture engine destroy:" + engine);
          }
          mCaptureEngine = null;
        }
        // The offscreens and the saver's engine parameters wrap these images' plane buffers, so
        // the images are closed only after every JPEG has been built.
        releaseCaptureImage(mainImageList, subImageList);
        LogUtil.i(TAG, "processCaptureImage done");
        mSaverStage = 0;
      } else {
        // Closing here also clears the lists, so later callbacks cannot reach the expected counts
        // for this shot again.
        releaseCaptureImage(mainImageList, subImageList);
        LogUtil.w(TAG, "processCaptureImage have null image , cancel dual process");
      }
    }
  }

  /**
   * Synchronized on the mode, and it skips null entries. Clearing the lists after closing stops
   * later code from reusing closed images.
   */
  private synchronized void releaseCaptureImage(List<Image> mainImageList, List<Image> subImageList) {
    for (Image image : mainImageList) {
      if (image != null) {
        image.close();
      }
    }
    for (Image image : subImageList) {
      if (image != null) {
        image.close();
      }
    }
    // Emptied lists make isImageMetaDataReady false from then on.
    mainImageList.clear();
    subImageList.clear();
  }

  /**
   * Fills a storage packet with time, location, secure flag, size, filter and maker note, attaches
   * the bokeh attribute and builds the depth JPEG. When no attribute can be built the engine is
   * destroyed and null is returned; otherwise createDualJpeg destroys it.
   */
  private JpegData addDualPhotoToStorage(DualPortraitSaver saver, TotalCaptureResult result,
      MakerNote makerNote) {
    StoragePacket storagePacket = mModuleReference.getStorageProxy()
        .getPhotoStoragePacket();
    BokehEngineParam bokehParam = (BokehEngineParam) saver.getBokehParam();
    LogUtil.i(TAG, "capture engine to be added:" + bokehParam.engine);
    storagePacket.mDate = System.currentTimeMillis();
    SettingContextOutInterface settingProxy = mModuleReference.getSettingProxy();
    storagePacket.mLocation = settingProxy.getCurLocation();
    storagePacket.isSecure = settingProxy.isSecureCamera();
    storagePacket.mDescription = "refocus";
    storagePacket.mWidth = saver.getSourceWidth();
    storagePacket.mHeight = saver.getSourceHeight();
    storagePacket.mFilterId = saver.getFilterId();
    storagePacket.mMakerNote = makerNote;

    // build the bokeh attribute and add it to storagePacket
    BokehPhotoAttribute attribute = buildBokehPacket(saver, bokehParam,
        storagePacket.mWidth, storagePacket.mHeight,
        result);

    // The attribute carries the engine parameters that doGoogleXmpJpeg and createDualJpeg later
    // read back from the packet.
    if (attribute != null) {
      storagePacket.mCustomAttribute = attribute;
    } else {
      // No further step would destroy the engine on this path, so it is released here before
      // returning.
      bokehParam.engine.destroy();
      LogUtil.w(TAG, "addDualDualPhotoToStorage warning CustomAttribute is null,"
          + " cancel current dual save");
      LogUtil.w(TAG, "capture engine destroy:" + bokehParam.engine);
      return null;
    }

    LogUtil.i(TAG, "addImage num:" + mSaverNum);
    // > add bokeh jpeg
    JpegData dual = null;
    long startTime = 0;
    if (SUPPORT_DUAL_BOKEH_CAPTURE_PERFORMANCE_PRINT) {
      startTime = System.currentTimeMillis();
    }

    // The result is the final JPEG with depth XMP. The same bytes are also stored in
    // storagePacket.mData.
    dual = doGoogleXmpJpeg(storagePacket, saver.getSensorPhysicalSize(), saver.getWatermark(),
        saver.getBeautyLevel(), saver.getBeautyLevels(), saver.getFaceNum(),
        saver.getFaces());
    if (SUPPORT_DUAL_BOKEH_CAPTURE_PERFORMANCE_PRINT) {
      LogUtil.i(TAG,
          "Performance_JNIDualBokeh_XmpJpeg_CapProcTime:" + (System.currentTimeMillis() - startTime));
    }
    return dual;
  }

  /**
   * Wraps the engine parameters and the depth map into the attribute the XMP builder reads. Any
   * exception is logged, and whatever was built so far is returned.
   */
  private BokehPhotoAttribute buildBokehPacket(DualPortraitSaver saver,
      BokehEngineParam bokehParam, int originWidth,
      int originHeight, TotalCaptureResult result) {
    BokehPhotoAttribute storagePacket = null;
    try {
      storagePacket = new BokehPhotoAttribute();
      storagePacket.mDualBokehData = new byte[1];
      storagePacket.mDualBokehData[0] = 0;
      storagePacket.mTotalCaptureResult = result;
      storagePacket.mProcessType = 1;
      storagePacket.bokehParam = bokehParam;
      RefocusInfo info = new RefocusInfo();
      // The refocus point is the face-centre focus used for the depth map, or (-1, -1) with no
      // faces.
      info.setX(bokehParam.point.x);
      info.setY(bokehParam.point.y);
      info.setAlgoType(1);
      // The depth map's offscreen dimensions become the depth size. The pitch is set equal to its
      // width, with a fixed near value of 0 and far value of 255.
      info.setDepthWidth(bokehParam.depth.getOffscreen().getWidth());
      info.setDepthHeight(bokehParam.depth.getOffscreen().getHeight());
      info.setDepthPitch0(bokehParam.depth.getOffscreen().getWidth());
      info.setFormat(bokehParam.depth.getOffscreen().getFormat());
      info.setNear(0);
      info.setFar(255);
      info.setLevel(mBokehLevel);
      info.setMime(1);
      storagePacket.mResult =
          new Result(info, null, null,
              bokehParam.depth.getGDepthData(), bokehParam.depth.getExtraInfoData());
      storagePacket.mResult.setJpegWidth(originWidth);
      storagePacket.mResult.setJpegHeight(originHeight);
      storagePacket.mDualBokehOrientation = saver.getCaptureOrientation();
    } catch (Exception e) {
      LogUtil.w(TAG, "buildBokehPacket warning:" + e.toString());
    }
    return storagePacket;
  }

  /**
   * Carries one shot's engine state from processCaptureImage to the rendering step. nv21Data is
   * the base main offscreen, so rendering writes into the captured image's own buffers.
   */
  private static class BokehEngineParam {

    private final ICapturePPEngine engine;
    /**
     * Keeps the timestamp and the HDR flag so that the result dump shares the input dump's file
     * names.
     */
    private final MASVLOffscreen nv21Data;
    private final ArcSoftGDepthData depth;
    private final Param param;
    private final Point point;
    private final String timeStamp;
    private final boolean hdr;

    BokehEngineParam(ICapturePPEngine engine, MASVLOffscreen nv21Data,
        ArcSoftGDepthData depth, Param param, Point point, String timeStamp, boolean hdr) {
      this.engine = engine;
      this.nv21Data = nv21Data;
      this.depth = depth;
      this.param = param;
      this.point = point;
      this.timeStamp = timeStamp;
      this.hdr = hdr;
    }
  }

  /**
   * Runs on the BokehDisplay thread, so engine init, paired-frame processing and release never
   * overlap with one another.
   */
  private class BokehDisHandler extends Handler {

    private static final int DUAL_INITIAL = 0;
    private static final int DUAL_DISPLAY = 1;

    private static final int DUAL_RELEASE = 2;

    /**
     * Only a weak link to the mode is kept. A cleared reference makes the handler ignore the
     * message.
     */
    private final WeakReference<BokehMode> mDualMode;

    public BokehDisHandler(Looper looper, BokehMode tHis) {
      super(looper);
      mDualMode = new WeakReference<>(tHis);
    }

    @Override
    public void handleMessage(Message msg) {
      final BokehMode tHis = mDualMode.get();
      if (tHis == null) {
        LogUtil.i(TAG, "pTHis is null");
        return;
      }
      switch (msg.what) {
        // Rebuilds the preview engine for a new session. It reads the minimum focus distance,
        // initialises HDR detection when the preference is "on", sets beauty parameters from
        // tuning or from the smoothing level, and creates and initialises the engine with the
        // calibration data. Only code 0 enables processing.
        case DUAL_INITIAL:
          if (mPreviewPP != null) {
            mPreviewPP.destroy();
            mPreviewPP = null;
          }
          BeautyShotUtil.Init();
          // A missing key falls back to 1.0, which keeps the focus-distance scaling from dividing
          // by null.
          Float minFocusDistance = mModuleReference.getSettingProxy()
              .getCameraCharacteristics()
              .get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
          if (minFocusDistance == null) {
            LogUtil.w(TAG, "getMinDistance fail, min distance is 0!");
            minFocusDistance = 1.0f;
          }
          mMinFocusDistance = minFocusDistance;
          // Only the exact value "on" initialises the detector; other HDR preference values skip
          // it.
          mHdrOn = "on".equals(
              mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_hdr_d_key"));
          if (mHdrOn) {
            LogUtil.i(TAG, "HdrDetectionUtil init");
            mHdrDetectionHelper.init();
          }

          // Local tuning supplies every beauty parameter; otherwise only skin smoothing is set.
          if (PluginConfigParser.isLocalTuning) {
            PluginDepot.BeautyShotParameter parameter =
                PluginConfigParser.getInstance().getBeautyShotParam(mModuleRequester.getCameraId());
            BeautyShotUtil.InitParams(parameter.skinBrighten, parameter.skinSoften,
                parameter.eyeEnlargement, parameter.faceShrink, parameter.lipBeauty,
                parameter.deBlemish, parameter.dePouch, parameter.noseHighlight, isFrontCam());
          } else {
            BeautyShotUtil.InitParams(0, mBeautyLevel, 0, 0, 0, isFrontCam());
          }
          if (mPreviewPP == null) {
            if (SystemProperties.getBoolean(DUAL_ARC_PREVIEW_PROP, false)) {
              ArcSoftPPEngine.init(mModuleReference.getAppContext());
              ArcSoftPPEngine.dump(true, true, false);
            }

            try {
              // Creation can throw IllegalStateException. The engine is then null, the code stays
              // -1, and preview stays unprocessed.
              mPreviewPP = ArcSoftPPEngine.createPreviewPP();
            } catch (IllegalStateException e) {
              LogUtil.e(TAG, "createPreviewPP: ", e);
            }
            getCalibrationData();
            long code = -1;
            if (BokehMode.this.mPreviewPP != null) {
              code = mPreviewPP.init(mCalibrationData);
            }
            LogUtil.i(TAG, "preview init result code: " + code);
            // Any nonzero init code leaves preview frames on the unprocessed path for this
            // session.
            mAlgoEngineInitialized = (0 == code);
          }
          break;
        case DUAL_DISPLAY:
          // The heads are peeked, processed and only then polled, so each queue still counts a
          // frame while it is processed. With only one side present, the message does nothing.
          ImageReference master = mPreviewMasterImageQueue.peek();
          ImageReference slave = mPreviewSlaveImageQueue.peek();
          if (master != null && slave != null) {
            processPreviewAlgorithm(master, slave);
            // processPreviewAlgorithm already took ownership, so polling only removes the
            // references.
            mPreviewMasterImageQueue.poll();
            mPreviewSlaveImageQueue.poll();
          }
          break;
        // Shutdown: release the held draw pair under the monitor, drain both queues, release the
        // preview readers and the writer, reset the GL converter, and finally stop every handler
        // thread.
        case DUAL_RELEASE:
          try {
            LogUtil.i(TAG, "start to release write image");
            // The held pair and the queued frames are released here.
            synchronized (BokehMode.this) {
              if (mMasterImage != null) {
                mMasterImage.decrement();
              }
              if (mSlaveImage != null) {
                mSlaveImage.decrement();
              }
              mMasterImage = null;
              mSlaveImage = null;
            }
            ImageReference imageReference = null;
            // Each queued frame is decremented so that its reader buffer is returned before the
            // readers are released.
            while ((imageReference = mPreviewMasterImageQueue.poll()) != null) {
              imageReference.decrement();
            }
            while ((imageReference = mPreviewSlaveImageQueue.poll()) != null) {
              imageReference.decrement();
            }
            // An exception from any step in this block is logged and the remaining steps in the
            // block are skipped, but the converter reset and handler teardown below still run.
            mDualYuvPreview.release();
            if (mImageWriter != null) {
              mImageWriter.close();
              mImageWriter = null;
            }
            LogUtil.i(TAG, "end to release write image");
          } catch (Exception e) {
            LogUtil.w(TAG, "closeMode warning:" + e.toString());
          }
          YuvConverter.getInstance().Release();
          LogUtil.i(TAG, "end to close preview images");
          // This quits the display looper itself, which ends the thread once the message returns
          // and lets the joining caller continue.
          unInitHandler();
          break;
        default:
          break;
      }
    }
  }

  /**
   * Applies beauty and face restoration in place to the base frame, compresses a filtered origin
   * JPEG into the result, and builds depth XMP from it. createDualJpeg then renders bokeh on the
   * same buffers, and the two are combined. An exception in the first part leaves xmps null, and
   * the combining step still runs.
   */
  private JpegData doGoogleXmpJpeg(StoragePacket storagePacket, SizeF sensorSize, int watermark,
      int beautyLevel, int[] beautyLevels, int facesNum, int[][] faces) {
    CameraPerformanceTestFile.BeginTrace("dual step 3. xmpBuildTask");
    int width = 0;
    int height = 0;
    XMPMeta[] xmps = null;
    BokehPhotoAttribute storagePacketData = (BokehPhotoAttribute) storagePacket.mCustomAttribute;
    Result bokehResult = storagePacketData.mResult;
    BokehEngineParam bokehEngineParamData = (BokehEngineParam) storagePacketData.bokehParam;
    MASVLOffscreen nv21Data = bokehEngineParamData.nv21Data;

    // Luma and chroma share one stride.
    int[] strides = {nv21Data.getStride(), nv21Data.getStride()};
    width = nv21Data.getWidth();
    height = nv21Data.getHeight();
    int dualBokehOrientation = storagePacketData.mDualBokehOrientation;
    try {
      // Beauty is applied before rendering, so both the origin JPEG and the bokeh result include
      // it.
      if (beautyLevel > 0) {
        long start = 0;
        if (SUPPORT_DUAL_BOKEH_CAPTURE_PERFORMANCE_PRINT) {
          start = System.currentTimeMillis();
        }
        LogUtil.i(TAG, "BeautyShotUtil.ProcessPicture +++, level :" + beautyLevel);
        BeautyShotUtil.ProcessPicture(nv21Data.getBuffers(), width, height, strides, beautyLevels,
            dualBokehOrientation, facesNum, faces, false);
        LogUtil.i(TAG, "BeautyShotUtil.ProcessPicture ---");
        if (SUPPORT_DUAL_BOKEH_CAPTURE_PERFORMANCE_PRINT) {
          LogUtil.i(TAG,
              "Performance_JNIDualBokeh_BeautyShot_ProcTime:" + (System.currentTimeMillis()
                  - start));
        }
      }
      if (ProductConfig.isSupportFaceRestoration && facesNum > 0) {
        FacialRestorationUtil.process(nv21Data.getBuffers(), width, height, strides, faces,
            facesNum, dualBokehOrientation, 0, 0, false);
      }
      // The orientation passed here is the saver's capture orientation, so the returned width and
      // height are those of the rotated image.
      YuvImage yuvImage = YuvUtils.getYuvImageFromNV21(nv21Data.getBuffers(), strides, width,
          height, dualBokehOrientation, false);
      // apply filter when enabled
      if (SUPPORT_OVERLAY_FILTER_BEHIND_PORTRAIT && storagePacket.mFilterId > 0) {
        FilterUtil.applyFilter(yuvImage.getYuvData(), yuvImage.getYuvData(), storagePacket.mFilterId,
            yuvImage.getWidth(), yuvImage.getHeight());
      }
      width = yuvImage.getWidth();
      height = yuvImage.getHeight();
      ByteArrayOutputStream jpegOut = new ByteArrayOutputStream();
      yuvImage.compressToJpeg(new Rect(0, 0, width, height), 90, jpegOut);
      // The origin JPEG is stored in the result; it is also the fallback photo when createDualJpeg
      // fails.
      bokehResult.setOriginJpg(jpegOut.toByteArray());
      // The XMP is built from the result, which holds the depth map, the refocus info and the
      // origin JPEG.
      xmps = GDepth.builderGdepthXmpMete(bokehResult, dualBokehOrientation);
    } catch (Exception e) {
      LogUtil.w(TAG, "build error:", e);
    }
    CameraPerformanceTestFile.endTrace("dual step 3. xmpBuildTask");
    CameraPerformanceTestFile.BeginTrace("dual step 4. createDualJpeg");
    // Returns the rendered JPEG with EXIF, or the origin JPEG if rendering threw.
    byte[] googleBokehJpeg =
        createDualJpeg(storagePacket, bokehEngineParamData, sensorSize, watermark);
    CameraPerformanceTestFile.endTrace("dual step 4. createDualJpeg");
    CameraPerformanceTestFile.BeginTrace("dual step 5 final. createGoogleDualJpeg");
    // The final file is the rendered JPEG with the depth XMP merged in.
    byte[] finalBuffer = GDepth.makeDepthPhoto(googleBokehJpeg, xmps);
    CameraPerformanceTestFile.endTrace("dual step 5 final. createGoogleDualJpeg");
    storagePacket.mData = finalBuffer;
    // The size reported is the rotated size, unless the first block threw, in which case the
    // unrotated offscreen size remains.
    return new JpegData(finalBuffer, width, height);
  }

  /**
   * Runs the refocus render on the base offscreen, builds a rotated YuvImage from the same
   * buffers, applies filter and watermark, and writes a quality-95 JPEG with EXIF and maker note.
   * On an exception it returns the origin JPEG. The finally block always destroys the engine.
   */
  private byte[] createDualJpeg(StoragePacket storagePacket, BokehEngineParam bokehEngineParam,
      SizeF sensorSize, int watermark) {
    byte[] jpeg = null;
    BokehPhotoAttribute storagePacketData = (BokehPhotoAttribute) storagePacket.mCustomAttribute;
    try {
      // refocus algorithm process
      MASVLOffscreen dualInputOffscreen = bokehEngineParam.nv21Data;
      int width;
      int height;
      int[] strides;

      // The JPEG is built from these same buffers after process runs, so the rendered result has
      // to be in them.
      ByteBuffer[] inputs = dualInputOffscreen.getBuffers();
      width = dualInputOffscreen.getWidth();
      height = dualInputOffscreen.getHeight();
      strides = new int[] {
          dualInputOffscreen.getStride(), dualInputOffscreen.getStride()
      };
      int dualBokehOrientation = storagePacketData.mDualBokehOrientation;
      long start = 0;
      if (SUPPORT_DUAL_BOKEH_CAPTURE_PERFORMANCE_PRINT) {
        start = System.currentTimeMillis();
      }
      LogUtil.i(TAG, "start dual bokeh picture algo process");
      // The parameters are the ones used for the depth map, so focus, blur and faces match.
      long code = bokehEngineParam.engine
          .process(dualInputOffscreen, bokehEngineParam.depth, bokehEngineParam.param);
      LogUtil.i(TAG, "end dual bokeh picture algo process");
      if (SUPPORT_DUAL_BOKEH_CAPTURE_PERFORMANCE_PRINT) {
        LogUtil.i(TAG,
            "Performance_JNIDualBokeh_DepthFusionProcTime:" + (System.currentTimeMillis()
                - start));
      }
      // A nonzero code is only logged; the JPEG is still built from the buffers.
      if (0 != code) {
        LogUtil.w(TAG, "dual post process failed:" + code);
      }

      // Debug dump of the rendered frame, unrotated, named after the input dump's timestamp.
      if (SUPPORT_DUAL_CAPTURE_YUV_DUMP) {
        String yuvPath =
            new StringBuilder(mModuleReference.getActivity().getCacheDir().getAbsolutePath()).append("/yuv/dual_capture").toString();
        YuvImage yuvImage =
            YuvUtils.getYuvImageFromNV21(inputs, strides, width, height, 0, false);
        saveData(yuvImage.getYuvData(), yuvPath, (bokehEngineParam.hdr ? "hdr_" : "") + "IMG_"
            + bokehEngineParam.timeStamp + "_res_" + yuvImage.getWidth() + "x" + yuvImage.getHeight() + ".nv21");
      }

      // apply filter and watermark
      YuvImage yuvImage =
          YuvUtils.getYuvImageFromNV21(inputs, strides, width, height, dualBokehOrientation, false);

      // The filter is applied here for the bokeh JPEG; the origin JPEG received its own pass in
      // doGoogleXmpJpeg.
      if (storagePacket.mFilterId > 0) {
        FilterUtil.applyFilter(yuvImage.getYuvData(), yuvImage.getYuvData(), storagePacket.mFilterId,
            yuvImage.getWidth(), yuvImage.getHeight());
      }
      if (WaterMarkManager.isWaterMarkOn(watermark)) {
        // The label watermark enlarges the image, and the new size is used for the label drawing.
        if (WaterMarkManager.isWaterMarkLabel(watermark)) {
          width = yuvImage.getWidth();
          height = yuvImage.getHeight();
          int labelHeight = WaterMarkManager.measureLabelHeight(width, height);
          yuvImage = WaterMarkManager.addLabel(yuvImage.getYuvData(), width, height,
              labelHeight);
          WaterMarkManager.addWaterMarkWithLabel(ProductConfig.sDeviceBrandName, yuvImage.getYuvData(),
              yuvImage.getWidth(), yuvImage.getHeight(), labelHeight, watermark);
        } else {
          WaterMarkManager.addExifWatermark(sensorSize, storagePacketData.mTotalCaptureResult,
              yuvImage.getYuvData(), yuvImage.getWidth(), yuvImage.getHeight(), watermark, mShutterZoomRatio);
        }
      }

      // Quality 95; a failed compression returns null.
      jpeg = nv21ToJpeg(yuvImage);
      MakerNote makerNote = storagePacket.mMakerNote;
      // Marks the maker note to show that refocus rendering ran.
      makerNote.put("PROC", "BOKEH:REFOCUS");
      jpeg = JpegData
          .addExifMessage(jpeg, storagePacket.mDate, 0, false,
              "refocus_ok",
              storagePacket.mLocation, storagePacketData.mTotalCaptureResult, makerNote.build());
    } catch (Exception e) {
      LogUtil.w(TAG, "createBokehJpeg error:" + e.toString());
      // The origin JPEG built in doGoogleXmpJpeg replaces a failed render.
      jpeg = storagePacketData.mResult.getOriginJpg();
    } finally {
      LogUtil.i(TAG, "capture engine destroy:" + bokehEngineParam.engine);
      // The engine's life ends here on every path, success or exception.
      bokehEngineParam.engine.destroy();
    }
    return jpeg;
  }

  @Override
  public boolean isModeAllowPreviewPhoto() {
    // Reports whether a quick view or thumbnail for the current shot is already in storage.
    LogUtil.d(TAG, "isModeAllowPreviewPhoto: " + mShot2SeeAllowPreview);
    return mShot2SeeAllowPreview;
  }

  /**
   * Converts one captured frame to an NV21 array and then to a JPEG. The timestamp is the image
   * time in nanoseconds divided by 1000. A 4000x3000 frame needs 18,000,000 bytes.
   */
  private JpegData getYuvPhoto(Image jpeg, int orientation, int facing, int imageNumber) {
    int width = jpeg.getWidth();
    int height = jpeg.getHeight();
    final long timeStamp = jpeg.getTimestamp() / 1000L;
    byte[] nv21 = new byte[width * height * 3 / 2];
    SubModeUtil.imageToNV21(jpeg, nv21);
    return convertYuvToJpeg(nv21, width, height, orientation, timeStamp);
  }

  private JpegData convertYuvToJpeg(byte[] nv21, int width, int height, int orientation,
      long timeStamp) {
    // The EXIF data gets the current time, the orientation and the location, with no capture
    // result.
    byte[] jpegBuffer = SubModeUtil.nv21ToJpeg(nv21, width, height);
    final JpegData jpegData = new JpegData(jpegBuffer, timeStamp, width, height);
    jpegData.addExifMessage(System.currentTimeMillis(), orientation, getLocation(), null);
    return jpegData;
  }

  /**
   * Sets noise reduction for one request. MFNR is on only when isMFNR is true and the preference
   * is "on". The night-scene key is set only when MFNR is on and a result exists: LLHDR when
   * isSupportLLS is true, NONE otherwise. An exception from a vendor key is logged, and the
   * settings after it are skipped.
   */
  private void configMFNR(
      boolean isSupportLLS, Builder builder, CaptureResult result, String ids, boolean isMFNR) {
    byte noise_RD_Mode = 0;
    boolean mfnrOn = false;
    // Passing isMFNR = false forces fast noise reduction, whatever the preference says.
    if (isMFNR) {
      mfnrOn = "on".equals(getPreferenceValueForKey("pref_photo_mfnr_key"));
    }
    try {
      if (mfnrOn && result != null) {
        if (isSupportLLS) {
          builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY,
              SettingCharacteristics.NightSceneMode.LLHDR.ordinal());
        } else {
          builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY,
              SettingCharacteristics.NightSceneMode.NONE.ordinal());
        }
      }
      LogUtil.i(TAG, "configMFNR: ++++++++ " + mfnrOn);
      // MFNR on selects high-quality noise reduction and off selects fast. The vendor
      // noise-reduction byte mirrors this as 1 or 0.
      builder.set(CaptureRequest.NOISE_REDUCTION_MODE,
          mfnrOn ? CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY :
              CaptureRequest.NOISE_REDUCTION_MODE_FAST);
      noise_RD_Mode = mfnrOn ? (byte) 1 : (byte) 0;
      builder.set(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, noise_RD_Mode);
    } catch (Exception e) {
      LogUtil.w(TAG, "capture can`t find vendor tag: ", e);
    }
  }

  /**
   * Loads the dual camera calibration data from the camera characteristics, falling back to the
   * calibration file.
   */
  private void getCalibrationData() {
    // The characteristics are read only while no data is cached. If the key returns null, the
    // length access throws and is logged, leaving the field null, so the file fallback runs.
    if (mCalibrationData == null) {
      CameraCharacteristics cameraCharacteristics = mModuleReference.getSettingProxy()
          .getCameraCharacteristics();
      try {
        mCalibrationData = cameraCharacteristics.get(NT_DUAL_CALI_DATA);
        LogUtil.i(TAG, "HAL cali_data:" + mCalibrationData.length);
      } catch (Exception e) {
        LogUtil.i(TAG, "configOutputStream: ", e);
      }
      try {
        // Module info bytes are logged only; an unsupported key is ignored.
        byte[] info = cameraCharacteristics.get(QC_DUAL_MODULE_INFO);
        if (info != null) {
          LogUtil.i(TAG, "module info length:" + info.length + ", info[0]:" + info[0]);
        }
      } catch (IllegalArgumentException ignore) {
      }
    }

    if (mCalibrationData == null) {
      FileInputStream inputStream = null;
      try {
        File file = new File(CALIBRATION_PATH);
        // The array is sized from File.length(), which is 0 for a missing file. The empty array is
        // allocated before the open fails and stays non-null, so later calls do not retry.
        mCalibrationData = new byte[(int) file.length()];
        inputStream = new FileInputStream(file);
        int length = inputStream.read(mCalibrationData);
        LogUtil.i(TAG, "read calibrationData length:" + length);
      } catch (IOException e) {
        LogUtil.e(TAG, "e:" + e.toString());
      } finally {
        Util.closeSilently(inputStream);
      }
    }
  }

  /**
   * Compresses NV21 with explicit strides at quality 95 and returns null when compression fails.
   */
  private static byte[] nv21ToJpeg(byte[] nv21, int width, int height, int[] strides) {
    YuvImage image = new YuvImage(nv21, ImageFormat.NV21, width, height, strides);
    ByteArrayOutputStream jpegOut = new ByteArrayOutputStream();
    if (!image.compressToJpeg(new Rect(0, 0, width, height), 95, jpegOut)) {
      Util.closeSilently(jpegOut);
      LogUtil.e(TAG, "compress to jpeg fail... ");
      return null;
    } else {
      byte[] jpegBuffer = jpegOut.toByteArray();
      Util.closeSilently(jpegOut);
      return jpegBuffer;
    }
  }

  /**
   * Same as the strided overload, but the size and strides come from the YuvImage.
   */
  private static byte[] nv21ToJpeg(YuvImage image) {
    ByteArrayOutputStream jpegOut = new ByteArrayOutputStream();
    if (!image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 95, jpegOut)) {
      Util.closeSilently(jpegOut);
      LogUtil.e(TAG, "compress to jpeg fail... ");
      return null;
    } else {
      byte[] jpegBuffer = jpegOut.toByteArray();
      Util.closeSilently(jpegOut);
      return jpegBuffer;
    }
  }

  /**
   * Writes bytes to path/fileName. It creates the directory when needed and returns without
   * writing when that fails.
   */
  private static void saveData(byte[] data, String path, String fileName) {
    if (data == null) {
      return;
    }
    File dualYuv = new File(path);
    if (!dualYuv.exists()) {
      boolean mkdirs = dualYuv.mkdirs();
      if (!mkdirs) {
        return;
      }
    }
    FileOutputStream fos = null;
    try {
      File fileImage = new File(dualYuv, fileName);
      // Opened without append, so an existing file of the same name is replaced.
      fos = new FileOutputStream(fileImage);
      fos.write(data);
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Appends text plus a newline to path/fileName, so repeated dumps with the same name accumulate
   * in one file.
   */
  private static void saveTextData(String content, String path, String fileName) {
    if (content == null) {
      return;
    }
    File dualYuv = new File(path);
    if (!dualYuv.exists()) {
      boolean mkdirs = dualYuv.mkdirs();
      if (!mkdirs) {
        return;
      }
    }
    try {
      File fileImage = new File(dualYuv, fileName);
      // The stream is opened in append mode and closed by try-with-resources.
      try (PrintStream ps = new PrintStream(new FileOutputStream(fileImage, true))) {
        ps.println(content);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private String calculatePortraitUiLevel() {
    // map the bokeh level preference (0-100) to an entry of the aperture list
    final int portraitLevel =
        Integer.parseInt(getPreferenceValueForKey("pref_bokeh_level_key"));
    // Example with five aperture entries: a level of 100 gives index 0, a level of 0 gives index
    // 4, and 37 gives round(0.63 * 4) = round(2.52) = 3.
    final int uiLevel = Math.round((1 - (float) portraitLevel / 100) * (mBokehApertureData.length - 1));
    return mBokehApertureData[uiLevel];
  }

  /**
   * Maps three preference values to library blur levels: 37 becomes 25, 25 becomes 12, and 12
   * becomes 8; any other value passes through unchanged. The switch runs once, so 37 ends at 25,
   * not 8.
   */
  private int convertBokehLevel(int level) {
    // map the bokeh level preference to the blur level used by the algorithm library
    switch (level) {
      case 37:
        level = 25;
        break;
      case 25:
        level = 12;
        break;
      case 12:
        level = 8;
        break;
      default:
    }
    return level;
  }
}

/*
 * Wraps a MorphoPanoramaGP3 engine so that its capture-time calls run on one dedicated worker
 * thread while the caller blocks for the integer result. Each queued public method stores its
 * arguments in a reusable parameter object held in a field. It then posts an Api value to a
 * one-slot command queue and waits on a one-slot result queue, which run() fills after dispatching
 * to the engine. Because the parameter objects are shared and both queues hold a single entry,
 * commands must be issued one at a time, and the thread must be started before the first one or
 * the wait never ends. The remaining methods call the engine or its static helpers directly on the
 * caller's thread, and terminate() posts a stop command and joins the worker.
 */
package com.galvetec.app.sdk.pg3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Image;

import com.galvetec.app.sdk.CaptureImage;
import com.galvetec.app.sdk.InitParam;
import com.galvetec.core.MorphoPanoramaGP3;
import com.galvetec.core.MorphoSensorFusion;
import com.galvetec.core.SensorInfoManager;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Subclasses Thread so the instance itself is the worker: the owner calls start() once, then
 * drives the engine through the public methods from another thread.
 */
public class MorphoPanoramaGP3Thread extends Thread {

    /**
     * Holds at most one pending command. add() throws IllegalStateException while the slot is
     * taken, so a second command posted before the worker takes the first fails instead of waiting
     * in line.
     */
    private BlockingQueue<Api> mApiQueue = new LinkedBlockingQueue<>(1);
    /**
     * Carries the result of the one command in flight back to its caller. Passing values through
     * these queues gives a happens-before edge, so parameter fields written by the caller are
     * visible to the worker and the engine's code is visible to the caller.
     */
    private BlockingQueue<EngineResult> mResultQueue = new LinkedBlockingQueue<>(1);

    /**
     * One holder class per command; a caller's writes to a holder are read by the worker only
     * after the matching Api value has been taken from the queue.
     */
    private class InitializeParam {
        public InitParam param;
    }

    private class StartParam {
        public int width;
        public int height;
    }

    /**
     * Holds one YUV frame as three separate plane buffers, each with its own row and pixel stride,
     * so the engine can read planar or interleaved chroma layouts alike.
     */
    private class AttachParam {
        ByteBuffer yBuffer, uBuffer, vBuffer;
        int yRowStride, uRowStride, vRowStride;
        int yPixelStride, uPixelStride, vPixelStride;
        SensorInfoManager sensorInfoManager;
        double[] cur_center;
        Context context;
        Object instance;
        int[] attach_status;
    }

    private class EndParam {
        public int mode;
        public double hw_degree;
        public Object instance;
        public int[] rect;
    }

    private class FinishParam {
        public boolean delete;
    }

    private class UpdatePreviewImageParam {
        public Bitmap output_image;
    }

    private class SetPreviewImageParam {
        public int width;
        public int height;
        public Bitmap bitmap;
    }

    private class GetClippingRectParam {
        public Rect rect;
    }

    private class SetShrinkRatioParam {
        public double shrink_ratio;
    }

    private class SetCalcseamPixnumParam {
        public int pixnum;
    }

    private class SetInitialRotationByGravityParam {
        public double x;
        public double y;
        public double z;
    }

    private class SetUseDeformParam {
        public boolean use;
    }

    private class SetUseLuminanceCorrectionParam {
        public boolean use;
    }

    private class SetSeamsearchRatioParam {
        public double val;
    }

    private class SetZrotationCoeffParam {
        public double val;
    }

    private class SetDrawThresholdParam {
        public double val;
    }

    private class SetGyroscopeDataParam {
        public MorphoSensorFusion.SensorData[] sensor_data;
    }

    private class SetRotationVectorParam {
        public double[] val;
    }

    private class SetUnsharpStrengthParam {
        public int strength;
    }

    private class SetAovGainParam {
        public double val;
    }

    private class SetRotationRatioParam {
        public double val;
    }

    private class SetSensorUseModeParam {
        public int mode;
    }

    private class SetNoiseReductionParamParam {
        public int val;
    }

    private class SetDistortionCorrectionParamParam {
        public double val1;
        public double val2;
        public double val3;
        public double val4;
    }

    /**
     * Shared by both savePanorama360 overloads; the path overload writes path and the descriptor
     * overload writes fd, and they post different Api values.
     */
    private class SavePanorama360Param {
        public int width;
        public int height;
        public String path;
        public FileDescriptor fd;
        public String first_date;
        public String last_date;
        public boolean addMargin;
        MorphoPanoramaGP3.GalleryInfoData galleryInfoData;
        boolean useEndStatus;
    }

    /**
     * Same date, margin and gallery fields as the save holder but with no output target, since
     * preparation takes no path or descriptor.
     */
    private class PreparePanorama360Param {
        public int width;
        public int height;
        public String first_date;
        public String last_date;
        public boolean addMargin;
        MorphoPanoramaGP3.GalleryInfoData galleryInfoData;
    }

    private class SetProjectionModeParam {
        public int mode;
    }

    private class SetAspectRatioGainParam {
        public double val;
    }

    private class SetMotionDetectionModeParam {
        public int mode;
    }

    /**
     * Single instances reused across all calls and overwritten in place, so a new command must not
     * be started until the previous call has returned.
     */
    private InitializeParam mInitializeParam = new InitializeParam();
    private StartParam mStartParam = new StartParam();
    private AttachParam mAttachParam = new AttachParam();
    private EndParam mEndParam = new EndParam();
    private FinishParam mFinishParam = new FinishParam();
    private UpdatePreviewImageParam mUpdatePreviewImageParam = new UpdatePreviewImageParam();
    private SetPreviewImageParam mSetPreviewImageParam = new SetPreviewImageParam();
    private GetClippingRectParam mGetClippingRectParam = new GetClippingRectParam();
    private SetShrinkRatioParam mSetShrinkRatioParam = new SetShrinkRatioParam();
    private SetCalcseamPixnumParam mSetCalcseamPixnumParam = new SetCalcseamPixnumParam();
    private SetInitialRotationByGravityParam mSetInitialRotationByGravityParam = new SetInitialRotationByGravityParam();
    private SetUseDeformParam mSetUseDeformParam = new SetUseDeformParam();
    private SetUseLuminanceCorrectionParam mSetUseLuminanceCorrectionParam = new SetUseLuminanceCorrectionParam();
    private SetSeamsearchRatioParam mSetSeamsearchRatioParam = new SetSeamsearchRatioParam();
    private SetZrotationCoeffParam mSetZrotationCoeffParam = new SetZrotationCoeffParam();
    private SetDrawThresholdParam mSetDrawThresholdParam = new SetDrawThresholdParam();
    private SetGyroscopeDataParam mSetGyroscopeDataParam = new SetGyroscopeDataParam();
    private SetRotationVectorParam mSetRotationVectorParam = new SetRotationVectorParam();
    private SetUnsharpStrengthParam mSetUnsharpStrengthParam = new SetUnsharpStrengthParam();
    private SetAovGainParam mSetAovGainParam = new SetAovGainParam();
    private SetRotationRatioParam mSetRotationRatioParam = new SetRotationRatioParam();
    private SetSensorUseModeParam mSetSensorUseModeParam = new SetSensorUseModeParam();
    private SetNoiseReductionParamParam mSetNoiseReductionParamParam = new SetNoiseReductionParamParam();
    private SetDistortionCorrectionParamParam mSetDistortionCorrectionParamParam = new SetDistortionCorrectionParamParam();
    private SavePanorama360Param mSavePanorama360Param = new SavePanorama360Param();
    private PreparePanorama360Param mPreparePanorama360Param = new PreparePanorama360Param();
    private SetProjectionModeParam mSetProjectionModeParam = new SetProjectionModeParam();
    private SetAspectRatioGainParam mSetAspectRatioGainParam = new SetAspectRatioGainParam();
    private SetMotionDetectionModeParam mSetMotionDetectionModeParam = new SetMotionDetectionModeParam();

    /**
     * Commands sent through the queue touch this engine only from the worker thread, while the
     * direct methods further down reach it from whichever thread calls them.
     */
    private MorphoPanoramaGP3 mMorphoPanoramaGP = new MorphoPanoramaGP3();

    /**
     * Commands understood by the worker loop; run() has a case for only some of them, and every
     * other value falls through to its default branch.
     */
    enum Api {
        None,
        Terminate,
        Initialize,
        Finish,
        Start,
        Attach,
        End,
        SetPreviewImageSize,
        SetCalcseamPixnum,
        SetInitialRotationByGravity,
        SetUseDeform,
        SetUseLuminanceCorrection,
        SetSeamsearchRatio,
        SetGyroscopeData,
        SetRotationVector,
        SavePanorama360,
        SavePanorama360FD,
        PreparePanorama360,
        SetProjectionMode,
        SetAspectRatioGain,
        SetRunParams,
    }

    /**
     * Boxes an engine result code so it can pass through the typed result queue.
     */
    private class EngineResult {
        int result;
        EngineResult(int result) { this.result = result; }
    }

    /**
     * Posts Terminate without reading its result, then joins so the worker has exited before this
     * returns; if the caller is interrupted while joining, the trace is printed and the method
     * returns with the worker possibly still running.
     */
    public void terminate() {
        process(Api.Terminate);
        try {
            join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loops taking one command, dispatching it, and posting its result before taking the next, so
     * results come back in command order; it exits after posting the Terminate result or when
     * take() is interrupted.
     */
    public void run() {
        int result;
        while (true) {
            Api api;
            try {
                // Blocks until a caller posts a command; an interrupt of this thread while waiting
                // ends the loop without posting any result.
                api = mApiQueue.take();
            } catch (Exception e) {
                break;
            }

            switch (api) {
                case Initialize:
                    // Reads the InitParam the caller stored just before posting; the reference
                    // stays in the holder after this call.
                    result = mMorphoPanoramaGP.initialize(
                            mInitializeParam.param);
                    break;

                case Finish:
                    result = mMorphoPanoramaGP.finish();
                    break;

                case Start:
                    result = mMorphoPanoramaGP.start(
                            mStartParam.width,
                            mStartParam.height);
                    break;

                case Attach:
                    // Hands the engine the three planes, then their row strides, then their pixel
                    // strides, each in Y, U, V order, followed by the current-center and status
                    // arrays by reference.
                    result = mMorphoPanoramaGP.attach(
                            mAttachParam.yBuffer,
                            mAttachParam.uBuffer,
                            mAttachParam.vBuffer,
                            mAttachParam.yRowStride,
                            mAttachParam.uRowStride,
                            mAttachParam.vRowStride,
                            mAttachParam.yPixelStride,
                            mAttachParam.uPixelStride,
                            mAttachParam.vPixelStride,
                            mAttachParam.cur_center,
                            mAttachParam.attach_status);
                    break;

                case End:
                    // The engine's end call takes rect first, then mode and hw_degree, a different
                    // order from the holder's fields and from the public end() signature.
                    result = mMorphoPanoramaGP.end(
                            mEndParam.rect,
                            mEndParam.mode,
                            mEndParam.hw_degree);
                    break;

                case SetPreviewImageSize:
                    result = mMorphoPanoramaGP.setPreviewImageSize(
                            mSetPreviewImageParam.width,
                            mSetPreviewImageParam.height,
                            mSetPreviewImageParam.bitmap);
                    break;

                case SetInitialRotationByGravity:
                    // Gravity components reach the engine as x, y, z in the same order the caller
                    // passed them.
                    result = mMorphoPanoramaGP.setInitialRotationByGravity(
                            mSetInitialRotationByGravityParam.x,
                            mSetInitialRotationByGravityParam.y,
                            mSetInitialRotationByGravityParam.z);
                    break;

                case SetGyroscopeData:
                    result = mMorphoPanoramaGP.setGyroscopeData(
                            mSetGyroscopeDataParam.sensor_data);
                    break;

                case SetRotationVector:
                    result = mMorphoPanoramaGP.setRotationVector(
                            mSetRotationVectorParam.val);
                    break;

                case SetRunParams:
                    // Reapplies the InitParam last stored by initialize, since this command has no
                    // parameter holder of its own.
                    result = mMorphoPanoramaGP.setRunParams(
                            mInitializeParam.param);
                    break;

                // Terminate and every command without a case above land here and report 0 without
                // calling the engine.
                default:
                    result = 0;
                    break;
            }

            // Each command yields exactly one result and the caller takes it before posting again,
            // so the one-slot queue is empty whenever this add() runs.
            mResultQueue.add(new EngineResult(result));

            // Checked only after posting, so the Terminate command still produces a result before
            // the worker stops.
            if (api == Api.Terminate) break;
        }
    }

    private void process(Api api) {
        // Non-blocking post; with a one-slot queue this throws IllegalStateException if an earlier
        // command has not yet been taken by the worker.
        mApiQueue.add(api);
    }

    private int processAndWait(Api api) {
        // The value returned is the result of this command only while a single caller uses the
        // thread, because results carry no tag linking them to their command.
        process(api);
        return waitProcessing();
    }

    /**
     * Returns the engine's result code, or -1 when the calling thread is interrupted while
     * waiting. In that case -1 is not an engine result; the command's own result is still taken
     * and discarded, and the interrupt status is restored.
     */
    private int waitProcessing() {
        EngineResult result = null;

        try{
            // Blocks until run() posts the result for the command just sent.
            result = mResultQueue.take();
        }
        catch (Exception e) {
            e.printStackTrace();
            // Keeps taking, even through further interrupts, until this command's result arrives,
            // so it is not left in the queue to be read as the result of the next command.
            while (true) {
                try {
                    mResultQueue.take();
                    break;
                } catch (InterruptedException ignored) {
                }
            }
            // take() clears the interrupt flag when it throws InterruptedException, so setting it
            // again lets code further up the caller's stack still see the interruption.
            Thread.currentThread().interrupt();
            return -1;
        }

        return result.result;
    }

    /**
     * Initialize Stitching-Engine
     *
     * @param   initParam
     *            initialize parameter
     *  @return   result (0:Success)
     */
    public int initialize(InitParam initParam) {
        // Kept after the call returns; the SetRunParams command reuses this same reference.
        mInitializeParam.param = initParam;
        return processAndWait(Api.Initialize);
    }

    /**
     * Stop Stitching-Engine
     *
     * @return  result (0:Success)
     */
    public int finish(boolean del) {
        mFinishParam.delete = del;
        // Blocks until the worker has run the engine's finish call and returns its code.
        return processAndWait(Api.Finish);
    }

    /**
     * Start Stitching-Engine
     *
     * @param yuv_width  width
     * @param yuv_height height
     */
    public int start( int yuv_width, int yuv_height) {
        // Passed to the engine's start call as given, width first, and the call blocks until the
        // worker has run it.
        mStartParam.width = yuv_width;
        mStartParam.height = yuv_height;
        return processAndWait(Api.Start);
    }

    /**
     * Attach
     *
     * @param y_buffer
     * @param u_buffer
     * @param v_buffer
     * @param y_row_stride
     * @param u_row_stride
     * @param v_row_stride
     * @param y_pixel_stride
     * @param u_pixel_stride
     * @param v_pixel_stride
     */
    public int attach(ByteBuffer y_buffer, ByteBuffer u_buffer, ByteBuffer v_buffer,
                      int y_row_stride, int u_row_stride, int v_row_stride,
                      int y_pixel_stride, int u_pixel_stride, int v_pixel_stride,
                      SensorInfoManager sensorInfoManager, double[] cur_center, Context context, Object instance, int[] attach_status) {
        // All fourteen arguments are stored before the command is posted so the worker reads one
        // complete set; the buffers are handed over by reference, so the caller must keep their
        // backing frame open at least until this call returns.
        mAttachParam.yBuffer = y_buffer;
        mAttachParam.uBuffer = u_buffer;
        mAttachParam.vBuffer = v_buffer;
        mAttachParam.yRowStride = y_row_stride;
        mAttachParam.uRowStride = u_row_stride;
        mAttachParam.vRowStride = v_row_stride;
        mAttachParam.yPixelStride = y_pixel_stride;
        mAttachParam.uPixelStride = u_pixel_stride;
        mAttachParam.vPixelStride = v_pixel_stride;
        mAttachParam.sensorInfoManager = sensorInfoManager;
        mAttachParam.cur_center = cur_center;
        mAttachParam.context = context;
        mAttachParam.instance = instance;
        mAttachParam.attach_status = attach_status;
        return processAndWait(Api.Attach);
    }

    /**
     * End
     */
    public int end(int[] rect, int mode, double hw_degree, Object instance) {
        // Written into the shared holder and read by the worker only after the End command is
        // posted.
        mEndParam.mode = mode;
        mEndParam.hw_degree = hw_degree;
        mEndParam.instance = instance;
        mEndParam.rect = rect;
        return processAndWait(Api.End);
    }

    /**
     * Get MorphoLib-Version
     *
     * @return MorphoLib-Version
     */
    public String getVersion() {
        // Runs on the caller's thread, not through the worker queue.
        return mMorphoPanoramaGP.getVersion();
    }

    /**
     * Resource Release : deleteObject
     *
     * @return  result (0:Success)
     */
    public int deleteObject() {
        // Called directly on the caller's thread, so it is not ordered with commands the worker is
        // running unless the caller waits for them first.
        return mMorphoPanoramaGP.deleteObject();
    }

    /**
     * Resource Acquisition : getImage
     *
     * @param image             output buffer
     * @param clipping_rect     It represents whether images are cropped.
     * @return result (0:Success)
     */
    public int getImage(byte[] image, Rect clipping_rect) {
        // Fills the caller's byte array from the engine on the calling thread, with clipping_rect
        // passed straight through.
        return mMorphoPanoramaGP.getImage(image, clipping_rect);
    }

    /**
     * Get Input Image Format
     * @return Input Format
     */
    public String getInputImageFormat() {
        // Format getter and setter both reach the engine directly rather than through the worker.
        return mMorphoPanoramaGP.getInputImageFormat();
    }

    /**
     * Set Input Image Format
     * @param format
     * @return ERROR_CODE
     */
    public int setInputImageFormat(String format) {
        return mMorphoPanoramaGP.setInputImageFormat(format);
    }

    /**
     * Get number of times to call Attach.
     * @return attach count
     */
    public long getAttachCount() {
        return mMorphoPanoramaGP.getAttachCount();
    }


    /**
     * Rendering ByteBuffer to CaptureImage
     *
     * @param buffer        ByteBuffer
     * @param captureImage  CaptureImage
     * @return              result (error code)
     */
    public static int renderByteBuffer(ByteBuffer buffer, CaptureImage captureImage) {
        // Static pass-through that needs neither an engine instance nor the worker thread.
        return MorphoPanoramaGP3.renderByteBuffer(buffer, captureImage);
    }

    /**
     * Rendering ByteArray to CaptureImage for MediaEncoder
     *
     * @param array        ByteArray
     * @param captureImage CaptureImage
     * @return             result (error code)
     */
    public static int renderByteArrayForEncoder(byte[] array, CaptureImage captureImage) {
        return MorphoPanoramaGP3.renderByteArrayForEncoder(array, captureImage);
    }

    /**
     * @param preview_bitmap
     * @return result
     */
    public int setPreviewImageSize(int width, int height, Bitmap preview_bitmap) {
        // The bitmap reference travels with the width and height to the engine's
        // setPreviewImageSize on the worker thread.
        mSetPreviewImageParam.width = width;
        mSetPreviewImageParam.height = height;
        mSetPreviewImageParam.bitmap = preview_bitmap;
        return processAndWait(Api.SetPreviewImageSize);
    }

    /**
     * Queue the seam calculation pixel count; the engine thread does not apply it.
     *
     * @param pixnum
     * @return result
     */
    public int setCalcseamPixnum(int pixnum) {
        mSetCalcseamPixnumParam.pixnum = pixnum;
        return processAndWait(Api.SetCalcseamPixnum);
    }

    /**
     * Create output information
     *  returns 0: success
     *
     * @return result (0:success)
     */
    public int createNativeOutputInfo() {
        // Output info creation and deletion both run directly on the caller's thread.
        return mMorphoPanoramaGP.createNativeOutputInfo();
    }

    /**
     * Deleting output information.
     *
     * @return result (0:Success)
     */
    public int deleteNativeOutputInfo() {
        return mMorphoPanoramaGP.deleteNativeOutputInfo();
    }

    /**
     * Create output image.
     *
     * @param clipping_rect   cliping Rect
     * @return                result (0:success)
     */
    public int createOutputImage(Rect clipping_rect) {
        // Also direct; the rectangle is handed to the engine as given.
        return mMorphoPanoramaGP.createOutputImage(clipping_rect);
    }

    /**
     * End-status is not available.
     * @return always -1
     */
    public int getEndStatus() {
        return -1;
    }

    /**
     * Get FileDescriptor.
     * @param fd
     * @return file_descriptor
     */
    public static int getFD(FileDescriptor fd) {
        // Static pass-through that maps a FileDescriptor to the engine's integer descriptor.
        return MorphoPanoramaGP3.getFD(fd);
    }

    /**
     * Delayed panorama saving is not supported.
     *
     * @return always -1
     */
    public int savePanorama360Delay(FileDescriptor fd, boolean firstFlag, int value, boolean secondFlag){
        return -1;
    }

    /**
     * Delayed panorama saving is not supported.
     *
     * @return always -1
     */
    public int savePanorama360Delay(String path, boolean firstFlag, int value, boolean secondFlag){
        return -1;
    }

    /**
     * Set the gravity on the horizontal plane at startup.
     * @param x
     * @param y
     * @param z
     */
    public int setInitialRotationByGravity(double x, double y, double z) {
        // Stored in the shared holder and read by the worker once the command is posted.
        mSetInitialRotationByGravityParam.x = x;
        mSetInitialRotationByGravityParam.y = y;
        mSetInitialRotationByGravityParam.z = z;
        return processAndWait(Api.SetInitialRotationByGravity);
    }

    /**
     * Static pass-throughs that save a CaptureImage either to an open descriptor or to a path.
     */
    public static int saveNotPanorama(CaptureImage image, FileDescriptor fd) {
        return MorphoPanoramaGP3.saveNotPanorama(image, fd);
    }

    public static int saveNotPanorama(CaptureImage image, String path) {
        return MorphoPanoramaGP3.saveNotPanorama(image, path);
    }

    /**
     * Add acceleration/gyro sensor data to each image used for calculation.
     *
     * @param sensor_data
     * @return 0:success, -1:error
     */
    public int setGyroscopeData(MorphoSensorFusion.SensorData[] sensor_data) {
        // The array is handed over by reference and read on the worker thread while this caller
        // blocks.
        mSetGyroscopeDataParam.sensor_data = sensor_data;
        return processAndWait(Api.SetGyroscopeData);
    }

    /**
     * Add rotation vector sensor data
     *
     * @param val
     * @return 0:success, -1:error
     */
    public int setRotationVector(double[] val) {
        // Same pattern as the gyroscope data: the array reference is read on the worker thread
        // while this call blocks.
        mSetRotationVectorParam.val = val;
        return processAndWait(Api.SetRotationVector);
    }

    /**
     * Set the image size ratio for seam_search.
     * @param ratio
     */
    public int setSeamsearchRatio(double ratio) {
        // Like every command without a case in run(), this returns 0 once the worker has taken it.
        mSetSeamsearchRatioParam.val = ratio;
        return processAndWait(Api.SetSeamsearchRatio);
    }

    public int setUseDeform(boolean use) {
        // Also answered by run()'s default case, so it returns 0 without reaching the engine.
        mSetUseDeformParam.use = use;
        return processAndWait(Api.SetUseDeform);
    }

    public int setUseLuminanceCorrection(boolean use) {
        mSetUseLuminanceCorrectionParam.use = use;
        return processAndWait(Api.SetUseLuminanceCorrection);
    }

    /**
     * Last gravity is not available.
     * @return always null
     */
    public MorphoPanoramaGP3.GravityParam getLastGravity() {
        return null;
    }

    /**
     * Prepare 360 Panorama.
     *  @param width
     *  @param height
     *  @param first_date
     *  @param last_date
     *  @param addMargin
     *  @param galleryInfoData
     *  @return result
     */
    public int preparePanorama360(int width, int height, String first_date, String last_date,
                                  boolean addMargin, MorphoPanoramaGP3.GalleryInfoData galleryInfoData) {
        // All six fields are overwritten on each call, so values from an earlier preparation do
        // not carry over.
        mPreparePanorama360Param.width = width;
        mPreparePanorama360Param.height = height;
        mPreparePanorama360Param.first_date = first_date;
        mPreparePanorama360Param.last_date = last_date;
        mPreparePanorama360Param.addMargin = addMargin;
        mPreparePanorama360Param.galleryInfoData = galleryInfoData;
        return processAndWait(Api.PreparePanorama360);
    }

    /**
     * Save 360 panorama image.
     * @param width
     * @param height
     * @param path
     * @param first_date
     * @param last_date
     * @param addMargin
     * @param galleryInfoData
     * @param useEndStatus
     *
     * @return result
     */
    public int savePanorama360(int width, int height, String path, String first_date, String last_date, boolean addMargin,
                               MorphoPanoramaGP3.GalleryInfoData galleryInfoData, boolean useEndStatus) {
        // Posts SavePanorama360, which the worker answers with 0 through its default case.
        mSavePanorama360Param.width = width;
        mSavePanorama360Param.height = height;
        mSavePanorama360Param.path = path;
        mSavePanorama360Param.first_date = first_date;
        mSavePanorama360Param.last_date = last_date;
        mSavePanorama360Param.addMargin = addMargin;
        mSavePanorama360Param.galleryInfoData = galleryInfoData;
        mSavePanorama360Param.useEndStatus = useEndStatus;
        return processAndWait(Api.SavePanorama360);
    }

    /**
     * Save 360 panorama image.
     *  @param width
     *  @param height
     *  @param fd
     *  @param first_date
     *  @param last_date
     *  @param addMargin
     *  @param galleryInfoData
     *  @param useEndStatus
     *  @return result
     */
    public int savePanorama360(int width, int height, FileDescriptor fd, String first_date, String last_date, boolean addMargin, MorphoPanoramaGP3.GalleryInfoData galleryInfoData, boolean useEndStatus) {
        // Same fields as the path overload with fd in place of path, posted as SavePanorama360FD.
        mSavePanorama360Param.width = width;
        mSavePanorama360Param.height = height;
        mSavePanorama360Param.fd = fd;
        mSavePanorama360Param.first_date = first_date;
        mSavePanorama360Param.last_date = last_date;
        mSavePanorama360Param.addMargin = addMargin;
        mSavePanorama360Param.galleryInfoData = galleryInfoData;
        mSavePanorama360Param.useEndStatus = useEndStatus;
        return processAndWait(Api.SavePanorama360FD);
    }

    /**
     * Set projection mode.
     * @param mode
     * @return result
     */
    public int setProjectionMode(int mode) {
        // Posted and answered with 0 by run()'s default case.
        mSetProjectionModeParam.mode = mode;
        return processAndWait(Api.SetProjectionMode);
    }

    /**
     * Set the gain of the aspect ratio (height/width) of the cropped image.
     *  @param gain
     *  @return result
     */
    public int setAspectRatioGain(double gain) {
        mSetAspectRatioGainParam.val = gain;
        // Same result path as setProjectionMode: queued and answered with 0 by the default case.
        return  processAndWait(Api.SetAspectRatioGain);
    }

    /**
     * Both overloads have empty bodies and leave every field and the engine untouched.
     */
    public void enableSaveInputImages(String input_folder_path, boolean time_stamp_flag) {
    }

    public void enableSaveInputImages(String input_folder_path, boolean time_stamp_flag, int max_save_num) {
    }

    /**
     * Empty body, matching the enable methods above.
     */
    public void disableSaveInputImages() {
    }

    public String getInputFolderPath() {
        // Returned without consulting the engine.
        return "";
    }

    public static int convertSensorDataFile(String input_folder_path, String file_name, Object instance) {
        // Static pass-through that forwards all three arguments unchanged.
        return MorphoPanoramaGP3.convertSensorDataFile(input_folder_path, file_name, instance);
    }

    public float getAttachFps() {
        // Returns -1 without consulting the engine, as do the attach average and standard
        // deviation below.
        return -1;
    }

    public float getAttachAve() {
        return -1;
    }

    public float getAttachStandardDeviation() {
        return -1;
    }

    public int saveLog(String folder_name, String file_name, Object instance) {
        // Returns -1 without writing any file.
        return -1;
    }

    public int getRotatedSmallImage(byte[] image, Rect clipping_rect, int width, int height) {
        // Returns -1 and leaves the image array as the caller passed it.
        return -1;
    }

    public void setAttachEnabled(boolean attach_enabled) {
        // Reaches the engine directly from the caller's thread, so it can take effect while a
        // queued attach is running on the worker.
        mMorphoPanoramaGP.setAttachEnabled(attach_enabled);
    }

    public double getGain(Image image) {
        // Reads the gain for an Image through the engine on the calling thread.
        return mMorphoPanoramaGP.getGain(image);
    }

    public int getDirection() {
        // Direct engine query on the calling thread.
        return mMorphoPanoramaGP.getDirection();
    }

    public int getOutputImageSize(int[] size) {
        // Fills size through the engine on the calling thread and returns the engine's code.
        return mMorphoPanoramaGP.getOutputImageSize(size);
    }

    public int getOutputImage(byte[] output_image, Rect clipping_rect) {
        // Direct engine call that fills the caller's array, with the rectangle passed through.
        return mMorphoPanoramaGP.getOutputImage(output_image, clipping_rect);
    }

    public static int yuv2Bitmap8888(byte[] yuv, int width, int height, Bitmap bmp, int byte_per_pixel) {
        // Static converter from a byte array into a Bitmap; the overload below differs only in
        // taking the chroma planes in yvu order.
        return MorphoPanoramaGP3.yuv2Bitmap8888(yuv, width, height, bmp, byte_per_pixel);
    }

    public static int yvu2Bitmap8888(byte[] yvu, int width, int height, Bitmap bmp, int byte_per_pixel) {
        return MorphoPanoramaGP3.yvu2Bitmap8888(yvu, width, height, bmp, byte_per_pixel);
    }
}

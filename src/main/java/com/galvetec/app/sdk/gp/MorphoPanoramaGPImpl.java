/*
 * Drives a panorama capture session by wrapping the mMorphoPanoramaGP engine behind the
 * MorphoPanorama interface. init() caps the output size and sets up the engine, then start() opens
 * the session. Each preview frame is rendered into a fresh bitmap and handed to the frame callback
 * with guidance points. Still frames go in either raw or after multi-frame fusion by
 * mMorphoImageRefiner, and stop() crops the stitched result and delivers it as NV21. isStarted,
 * set by start() and cleared by init() and stop(), decides whether still images and sensor samples
 * reach the engine.
 */
package com.galvetec.app.sdk.gp;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;

import com.galvetec.app.sdk.CaptureInitParam;
import com.galvetec.app.sdk.ImageFusionData;
import com.galvetec.app.sdk.ImageRefinerInitParam;
import com.galvetec.app.sdk.ImageRerfinerMetaData;
import com.galvetec.app.sdk.MetaData;
import com.galvetec.app.sdk.MorphoPanorama;
import com.galvetec.app.sdk.MorphoPanoramaImageFormat;
import com.galvetec.app.sdk.RectData;
import com.galvetec.app.sdk.SensorData;
import com.galvetec.core.MorphoImageRefiner;
import com.galvetec.core.MorphoPanoramaGP;
import com.galvetec.app.LogFilter;
import com.galvetec.utils.NativeMemoryAllocator;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MorphoPanoramaGPImpl implements MorphoPanorama {
    private static String LOG_TAG = "MorphoPanoramaGPImpl";
    /**
     * Cap applied to both output width and output height; when a side is clamped, the matching
     * preview side shrinks by the same ratio.
     */
    private static int MAX_DST_IMG_WIDTH = 30000;

    private OnFrameCallback mFrameCallback;
    private MorphoPanoramaGP.InitParam mInitParam = new MorphoPanoramaGP.InitParam();
    private Bitmap mPreviewImage;
    private MorphoPanoramaGP mMorphoPanoramaGP = new MorphoPanoramaGP();
    private MorphoImageRefiner mMorphoImageRefiner = new MorphoImageRefiner();
    private CaptureInitParam mParam = new CaptureInitParam();
    /**
     * Size of the guide-point array built when the direction code is 6.
     */
    private int NEXT_GUIDE_NUM = 4;

    private byte[] mMotionData = new byte[256];
    /**
     * Gates attachStillImage and addSensorData; while false they do nothing and attachStillImage
     * returns 0.
     */
    boolean isStarted = false;

    /**
     * Direction code from the previous preview frame (0 until the first frame), used to decide
     * whether guidance positions are reported.
     */
    private int mPrevDirection;
    int mUserImage = 0;

    public MorphoPanoramaGPImpl()
    {
    }


    /**
     * Computes image sizes from goal_angle, clamps them, and returns the engine's setParam status.
     * The status written into ret by initialize is not read.
     */
    @Override
    public int init(CaptureInitParam param) {

    Log.i("MORPHO", "Manufacturer----->"+ Build.MANUFACTURER);

    String GP_AAR_VERSION = "V1.0.11_20230519";
    Log.i("MORPHO", "GP_AAR_VERSION----->"+GP_AAR_VERSION);

        this.mParam      = param;
        isStarted = false;
        // calculate image sizes from the goal angle
        MorphoPanoramaGP.calcImageSize(param, param.goal_angle);

        // Example: dst_img_width 40000 gives scale 0.75, so dst_img_width becomes 30000 and a
        // preview width of 2000 becomes 1500.
        if (MAX_DST_IMG_WIDTH < mParam.dst_img_width) {
            float scale = (float) MAX_DST_IMG_WIDTH / mParam.dst_img_width;
            mParam.dst_img_width = MAX_DST_IMG_WIDTH;
            mParam.preview_img_width = (int) (mParam.preview_img_width * scale);
        }
        if (MAX_DST_IMG_WIDTH < mParam.dst_img_height) {
            float scale = (float) MAX_DST_IMG_WIDTH / mParam.dst_img_height;
            mParam.dst_img_height = MAX_DST_IMG_WIDTH;
            mParam.preview_img_height = (int) (mParam.preview_img_height * scale);
        }

        // round preview size down to even values
        mParam.preview_img_width  = mParam.preview_img_width  & ~0x01;
        // For example 1501 becomes 1500; the mask clears only bit 0.
        mParam.preview_img_height = mParam.preview_img_height & ~0x01;

        int[] ret = new int[1];

        // param and mParam are the same object here, so the engine sees the clamped sizes.
        mMorphoPanoramaGP.initialize(param, ret);
        return mMorphoPanoramaGP.setParam(param);
    }

    /**
     * Must be called before attachPreview, which calls the stored callback without a null check.
     */
    @Override
    public int setOnCallback(OnFrameCallback frameCallback) {
        this.mFrameCallback = frameCallback;
        return 0;
    }

    /**
     * isStarted is set before the engine starts, so stills and sensor data are accepted from this
     * point.
     */
    @Override
    public int start() {
        isStarted = true;

        return mMorphoPanoramaGP.start();
    }

    /**
     * Renders one preview frame into a new bitmap, reports it, then reports guidance positions
     * based on the direction state.
     */
    @Override
    public int attachPreview(byte[] pImage, int[] data, long pts, int userImage) {

        int[] err = new int[1];

        // The bitmap handed to the callback on the previous frame is recycled here, so callers
        // must not hold it past the next call.
        if(mPreviewImage != null){
            mPreviewImage.recycle();
            mPreviewImage = null;
        }

        mUserImage = userImage;

        {
            int width = mParam.preview_img_width;
            int height = mParam.preview_img_height;
            // With a 90 or 270 degree rotation the bitmap is transposed, e.g. a 1280x720 preview
            // gives a 720x1280 bitmap.
            if ((mParam.preview_rotation == 90) || (mParam.preview_rotation == 270))
            {
                width = mParam.preview_img_height;
                height = mParam.preview_img_width;
            }

            mPreviewImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        // The engine draws into mPreviewImage and writes its error code into err, which is passed
        // on to the callback unchanged.
        int result = mMorphoPanoramaGP.attachPreview(pImage, mUserImage, data, pts, err, mPreviewImage);

        mFrameCallback.onPreviewUpdate(mPreviewImage, mPreviewImage.getWidth(), mPreviewImage.getHeight(), err);

        int[] outDirection = new int[1];
        getDirection(outDirection);
        // The test uses the direction from the previous frame, not the one just read, so guidance
        // follows one frame behind a direction change.
        if ((mPrevDirection != 0) && (mPrevDirection != 1) && (mPrevDirection != 6)) {
            Point pCenter = new Point();
            Point pDir1 = new Point();
            mMorphoPanoramaGP.getGuidancePos(pCenter, pDir1);
            mFrameCallback.onGuidancePosUpdate(pCenter, pDir1);
        } else if (outDirection[0] == 6) {
            Point pCenter = new Point();
            Point[] pDir = new Point[NEXT_GUIDE_NUM];
            for (int i=0; i<NEXT_GUIDE_NUM; i++)
            {
                pDir[i] = new Point();
            }
        }

        // Saved after the checks so the next frame compares against this frame's direction.
        mPrevDirection = outDirection[0];

        return result;
    }

    /**
     * Attaches an unprocessed still frame; the bytes are copied into an allocated buffer that is
     * freed once the engine returns.
     */
    @Override
    public int attachStillImage(byte[] image, int width, long timestamp, MetaData meta) {
        if(isStarted == false) {
            return 0;
        }
        int result = 0;
        ByteBuffer buffer = createByteBuffer(image);
        result = mMorphoPanoramaGP.attachStillImageRaw( buffer, width, timestamp ,meta);
        freeByteBuffer(buffer);
        return result;
    }

    /**
     * Fuses several frames with the image refiner and attaches the fused result as one still
     * frame. After a successful refiner init, each failing step calls uninit before returning its
     * error code; an empty or null image list returns 1.
     */
    @Override
    public int attachStillImage(ImageFusionData image_data, ImageRefinerInitParam imageRefinerInitParam, int width, long timestamp) {
        if(isStarted == false) {
            return 0;
        }
        if((image_data.imageInfoArray == null) || (image_data.imageInfoArray.length < 1)){
            return 1;
        }
        int result = 0;

        result =  mMorphoImageRefiner.init(imageRefinerInitParam);
        if (result != 0) {
            Log.e(LOG_TAG, String.format("MorphoImageRefiner.init() -> 0x%x", result));
            return result;
        }

        ImageRerfinerMetaData baseInputMetaData = null;
        // The base image is the first entry whose metadata has is_base_image == 1.
        for (ImageFusionData.ImageInfo imageInfo : image_data.imageInfoArray) {
            if ((imageInfo != null) && (imageInfo.imageRerfinerMetaData != null)) {
                if (imageInfo.imageRerfinerMetaData.is_base_image == 1) {
                    baseInputMetaData = imageInfo.imageRerfinerMetaData;
                    break;
                }
            }
        }

        // Without a flagged base image, the first entry's metadata is used for configuration and
        // for the ISO and exposure passed on later.
        if ((baseInputMetaData == null) && (image_data.imageInfoArray.length > 0)) {
            baseInputMetaData = image_data.imageInfoArray[0].imageRerfinerMetaData;
        }

        //set param
        result =  mMorphoImageRefiner.setParamsByCfgFile(baseInputMetaData);
        if (result != 0) {
            Log.e(LOG_TAG, String.format("MorphoImageRefiner.setParamsByCfgFile() -> 0x%x", result));
            mMorphoImageRefiner.uninit();
            return result;
        }

        // register face rect
        if ((image_data.rectDataArray != null) && (image_data.rectDataArray.length > 0)) {
            for (RectData rect : image_data.rectDataArray) {
                result =  mMorphoImageRefiner.addFaceRect(rect);
                if (result != 0) {
                    Log.e(LOG_TAG, String.format("MorphoImageRefiner.addFaceRect() -> 0x%x", result));
                    mMorphoImageRefiner.uninit();
                    return result;
                }
            }
        }

        // addImage
        for (ImageFusionData.ImageInfo imageInfo : image_data.imageInfoArray) {
            result = mMorphoImageRefiner.addImage(imageInfo.input_image, imageInfo.imageRerfinerMetaData);
            if (result != 0) {
                Log.e(LOG_TAG, String.format("MorphoImageRefiner.addImage() -> 0x%x", result));
                mMorphoImageRefiner.uninit();
                return result;
            }
        }

        //process
        byte[] yuvImage = new byte[imageRefinerInitParam.height * imageRefinerInitParam.width* 3/2];
        result = mMorphoImageRefiner.process(yuvImage);
        if (result != 0) {
            Log.e(LOG_TAG, String.format("mMorphoImageRefiner.process() -> 0x%x", result));
            mMorphoImageRefiner.uninit();
            return result;
        }

        //uninit
        result = mMorphoImageRefiner.uninit();
        if (result != 0) {
            Log.e(LOG_TAG, String.format("mMorphoImageRefiner.uninit() -> 0x%x", result));
            return result;
        }

        ByteBuffer buffer = createByteBuffer(yuvImage);
        result = mMorphoPanoramaGP.attachStillImageRaw(buffer, width, timestamp, new MetaData(baseInputMetaData.iso_speed, baseInputMetaData.exp_time));
        freeByteBuffer(buffer);
        return result;
    }

    /**
     * Copies the array into an allocated buffer in native byte order; the position is reset after
     * put so the reader starts at the first byte.
     */
    private ByteBuffer createByteBuffer(byte[] image){
        ByteBuffer buffer = NativeMemoryAllocator.allocateBuffer(image.length);
        buffer.order(ByteOrder.nativeOrder());
        ((Buffer) buffer).position(0);
        buffer.put(image);
        ((Buffer) buffer).position(0);
        return buffer;
    }

    private void freeByteBuffer(ByteBuffer buffer){
        NativeMemoryAllocator.freeBuffer(buffer);

    }

    /**
     * Ends the session, crops the stitched image to the engine's clipping rectangle and passes it
     * to dataCallback.
     */
    @Override
    public int stop(OnResultCallback dataCallback) {
        int result = 0;
        isStarted = false;
        // Failures of end() and getClippingRect() are only logged; the method goes on and decides
        // by the rectangle size.
        if ( 0 != ( result = mMorphoPanoramaGP.end() ) )
        {
            LogFilter.e(LOG_TAG, String.format("end() -> 0x%x", result));
        }

        Rect rc = new Rect();

        if ( 0 != ( result = mMorphoPanoramaGP.getClippingRect(rc) ) )
        {
            LogFilter.e(LOG_TAG, String.format("getClippingRect() -> 0x%x", result));
        }

        // mDateTaken[0] and [1] are the start and end times in milliseconds, formatted in UTC for
        // the output image.
        String startTime = createDateStringForAppSeg(mParam.mDateTaken[0]);
        String endTime = createDateStringForAppSeg(mParam.mDateTaken[1]);

        // Example: clip (10, 20, 1010, 520) gives 1000x500, so the NV21 buffer holds 750,000
        // bytes.
        int trm_width = rc.right - rc.left;
        int trm_height = rc.bottom - rc.top;
        if ((trm_width > 0) && (trm_height > 0)) {
            byte[] image = new byte[trm_width * trm_height * 3 / 2];
            result = mMorphoPanoramaGP.getOutputImage(image, rc, startTime, endTime, false);
            // The callback fires only when getOutputImage succeeds and a callback was given.
            if ((result == 0) && (null != dataCallback)) {
                dataCallback.onDataAvailable(image, MorphoPanoramaImageFormat.FORMAT_NV21, trm_width, trm_height);
            }
            if (result != 0) {
                LogFilter.e(LOG_TAG, String.format("saveOutputJpeg() -> 0x%x", result));
            }

            if(mPreviewImage != null){
                mPreviewImage.recycle();
                mPreviewImage = null;
            }

            return result;
        } else {
            // An empty or inverted clipping rectangle yields Integer.MIN_VALUE, and the preview
            // bitmap is not recycled on this path.
            result = Integer.MIN_VALUE;
            return result;
        }
    }

    @Override
    public int finish() {
        return mMorphoPanoramaGP.finish();
    }

    @Override
    public int getDirection(int[] directions) {
        return mMorphoPanoramaGP.getCurrentDirection(directions);
    }

    /**
     * Samples that arrive before start() or after stop() are dropped.
     */
    @Override
    public void addSensorData(SensorData sensorData, int dataSize) {
        if(isStarted) {
            mMorphoPanoramaGP.addSensorData(sensorData, dataSize);
        }
    }

    /**
     * Formats epoch milliseconds as yyyy-MM-dd'T'HH:mm:ss.SSS with a literal Z suffix, in GMT; a
     * new formatter is built on each call.
     */
    private static String createDateStringForAppSeg(long timeInMsec) {
        Date date = new Date(timeInMsec);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    /**
     * Replaces mParam and copies the capture settings field by field into mInitParam.
     */
    private void copyParam(CaptureInitParam param) {

        this.mParam = param;

        mInitParam.format                 = mParam.format;
        mInitParam.direction              = mParam.direction;
        mInitParam.preview_width          = mParam.preview_width;
        mInitParam.preview_height         = mParam.preview_height;
        mInitParam.still_width            = mParam.still_width;
        mInitParam.still_height           = mParam.still_height;
        mInitParam.angle_of_view_degree   = mParam.angle_of_view_degree;
        mInitParam.preview_shrink_ratio   = mParam.preview_shrink_ratio;
        mInitParam.preview_img_width      = mParam.preview_img_width;
        mInitParam.preview_img_height     = mParam.preview_img_height;
        mInitParam.dst_img_width          = mParam.dst_img_width;
        mInitParam.dst_img_height         = mParam.dst_img_height;
        mInitParam.output_rotation        = mParam.output_rotation;
        mInitParam.preview_rotation       = mParam.preview_rotation;
        mInitParam.draw_cur_image         = mParam.draw_cur_image;
        mInitParam.use_threshold          = mParam.use_threshold;
        mInitParam.far_threshold          = mParam.far_threshold;
    }

}

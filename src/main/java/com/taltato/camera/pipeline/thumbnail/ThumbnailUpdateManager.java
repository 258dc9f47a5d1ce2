/*
 * Turns a preview frame or a ready bitmap into a capture's thumbnail on one dedicated handler
 * thread, shared through a lazily built singleton. Callers first install an update runnable on the
 * CaptureHolder, through getOneShotPreviewFrameListener or the bitmap postTaskForThumbnail. A task
 * then sets the holder's thumbnail bitmap, and optionally a blurred copy, and lets the holder's
 * ThumbnailStrategy decide whether the runnable runs now, after a delay or once enough images are
 * collected. The runnable reports the bitmap to the module callback, compresses it to JPEG and
 * calls the listener only while the final result JPEG is still absent and the capture has not
 * failed.
 */
package com.taltato.camera.pipeline.thumbnail;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.android.renderscript.Toolkit;
import com.taltato.camera.mode.AbstractModeImpl;
import com.taltato.camera.mode.WaterMarkManager;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.cameracore.context.module.interact.IModuleCallback;
import com.taltato.common.glcontext.glrender.OneShotPreviewFrameListener;
import com.taltato.common.glcontext.glrender.PreviewShotCallback;
import com.taltato.common.utils.BitmapUtils;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.nio.ByteBuffer;

public class ThumbnailUpdateManager {
    private static final String TAG = "ThumbnailUpdateManager";
    /**
     * Written once under the class lock in getInstance; volatile so a thread that sees it non-null
     * also sees the finished constructor.
     */
    public static volatile ThumbnailUpdateManager sInstance;
    private HandlerThread mThumbnailUpdateHandlerThread;
    /**
     * Created in the constructor; thumbnail tasks, delayed update runnables and posted runnables
     * all run on this one looper in post order.
     */
    private Handler mThumbnailUpdateHandler;
    /**
     * Read inside the update runnables, which copy it to a local first so the null check and the
     * call use the same reference.
     */
    private IModuleCallback mModuleCallback;

    /**
     * Called from an update runnable once a thumbnail JPEG is ready and no final result JPEG has
     * arrived yet.
     */
    public interface UpdateThumbListener {
        void onComplete(CaptureHolder captureHolder);
    }

    /**
     * Double-checked locking: the unlocked read skips the lock once the instance is built, and the
     * second check stops two threads that both saw null from each creating a thread.
     */
    public static ThumbnailUpdateManager getInstance() {
        if (sInstance == null) {
            synchronized (ThumbnailUpdateManager.class) {
                if (sInstance == null) {
                    sInstance = new ThumbnailUpdateManager();
                }
            }
        }
        return sInstance;
    }

    public void setModuleCallback(IModuleCallback moduleCallback) {
        this.mModuleCallback = moduleCallback;
    }

    private ThumbnailUpdateManager() {
        // Priority -20 is the most favourable Linux nice value; the thread must be started first,
        // because getLooper returns null for a thread that is not alive and otherwise waits until
        // its looper exists.
        mThumbnailUpdateHandlerThread = new HandlerThread("thumbnailUpdateThread", -20);
        mThumbnailUpdateHandlerThread.start();
        mThumbnailUpdateHandler = new Handler(mThumbnailUpdateHandlerThread.getLooper());
    }

    /**
     * Returns null for NONE, so callers must handle a missing listener; otherwise it stores the
     * update runnable on the holder before returning, so the runnable is in place when the frame's
     * task reaches handleUpdataThumbnailTask.
     */
    public OneShotPreviewFrameListener getOneShotPreviewFrameListener(CaptureHolder captureHolder, int cameraId, boolean flipHorizontal, int colorMode, UpdateThumbListener updateThumbListener) {
        if (captureHolder.getThumbnailStrategy() == ThumbnailStrategy.NONE) {
            return null;
        }
        captureHolder.setUpdateThumbRunnable(() -> {
            LogUtil.i(TAG, "captureHolder updateThumbRunnable invoke, resultJpegData:" + captureHolder.getResultJpegData() + " ,isCaptureFailed:" + captureHolder.isCaptureFailed() + " ,thumbnailBitmap:" + captureHolder.getThumbnailBitmap() + " ,thumbnailJpegData:" + captureHolder.getBlurredThumbJpegData());
            // Nothing can be shown or compressed until a frame task has set the bitmap.
            if (captureHolder.getThumbnailBitmap() == null) {
                return;
            }
            IModuleCallback moduleCallback = mModuleCallback;
            if (moduleCallback != null) {
                moduleCallback.onPreviewCaptured(captureHolder.getThumbnailBitmap());
            }
            // 压缩缩略图。
            compressThumbJpeg(captureHolder);
            // 回调通知更新完成。
            if (captureHolder.getResultJpegData() == null && !captureHolder.isCaptureFailed() && captureHolder.getThumbnailBitmap() != null && captureHolder.getBlurredThumbJpegData() != null) {
                // The listener fires only when no result JPEG has arrived, the capture has not
                // failed and compression produced the blurred JPEG.
                if (updateThumbListener != null) {
                    updateThumbListener.onComplete(captureHolder);
                }
            }
        });
        // colorMode is used here only to pick the watermark flag.
        return new PreviewShotCallback(cameraId, 1.0f, flipHorizontal, WaterMarkManager.isWaterMarkLabel(colorMode)) {
            @Override
            public void onOneShotPreviewFrameData(ByteBuffer frame, int width, int height) {
                LogUtil.i(TAG, "onOneShotPreviewFrameData: frame:" + frame + " ,width:" + width + " height:" + height);
                // A null frame is dropped, and the holder's bitmap and runnable stay as they were.
                if (frame != null) {
                    ThumbnailUpdateManager.getInstance().postTaskForThumbnail(captureHolder, frame, width, height);
                }
            }
        };
    }

    /**
     * Encodes the thumbnail at JPEG quality 90; when no blurred bitmap exists the sharp JPEG is
     * stored as the blurred one too, so getBlurredThumbJpegData is non-null afterwards and the
     * listener check in the update runnables can pass.
     */
    private static void compressThumbJpeg(CaptureHolder captureHolder) {
        if (captureHolder.getThumbnailBitmap() != null) {
            final long start = System.currentTimeMillis();
            JpegData thumbJpegData = BitmapUtils.compressJpeg(captureHolder.getThumbnailBitmap(), 90, 0);
                   
            Bitmap thumbnailBlurred = captureHolder.getThumbnailBlurred();
            if (thumbnailBlurred != null){
                JpegData thumbJpegDataBlurred = BitmapUtils.compressJpeg(thumbnailBlurred, 90, 0);
                captureHolder.setBlurredThumbJpegData(thumbJpegDataBlurred);
            }else {
                captureHolder.setBlurredThumbJpegData(thumbJpegData);
            }
         
            final long end = System.currentTimeMillis();
            LogUtil.i(TAG, "captureHolder updateThumbRunnable invoke compressThumbJpeg cost:" + (end - start) +"ms");
            captureHolder.setThumbnailJpegData(thumbJpegData);
        }
    }

    public void postTaskForThumbnail(CaptureHolder captureHolder, ByteBuffer frame, int width, int height) {
        if (mThumbnailUpdateHandler != null) {
            LogUtil.d(TAG, "postTaskForThumbnail called with: ThumbnailStrategy = [" + captureHolder.getThumbnailStrategy() + " param:" + captureHolder.getThumbnailParam() + "], frame = [" + frame + "], width = [" + width + "], height = [" + height + "]");
            Runnable getUpdateThumbnailRunnable = getUpdateThumbnailTask(captureHolder, frame, width, height);
            // Already on the thumbnail thread, the task runs inline instead of waiting behind
            // queued work, so the bitmap is set before this method returns.
            if (Thread.currentThread() == mThumbnailUpdateHandlerThread) {
                getUpdateThumbnailRunnable.run();
            } else {
                mThumbnailUpdateHandler.post(getUpdateThumbnailRunnable);
            }
        }
    }

    /**
     * Same flow as the frame path but with a ready bitmap; the runnable is installed before the
     * task is posted, so it exists when handleUpdataThumbnailTask looks for it.
     */
    public void postTaskForThumbnail(CaptureHolder captureHolder, Bitmap bitmap, UpdateThumbListener updateThumbListener) {
        if (captureHolder.getThumbnailStrategy() == ThumbnailStrategy.NONE) {
            return;
        }
        //进行图像更新
        captureHolder.setUpdateThumbRunnable(() -> {
            LogUtil.i(TAG, "captureHolder updateThumbRunnable invoke, resultJpegData:" + captureHolder.getResultJpegData() + " ,isCaptureFailed:" + captureHolder.isCaptureFailed() + " ,thumbnailBitmap:" + captureHolder.getThumbnailBitmap() + " ,thumbnailJpegData:" + captureHolder.getBlurredThumbJpegData());
            // Unlike the frame listener's runnable, a failed capture returns here before the
            // module callback and the compression.
            if (captureHolder.isCaptureFailed()) {
                LogUtil.i(TAG, "isCaptureFailed, not create thumb");
                return;
            }
            if (captureHolder.getThumbnailBitmap() == null) {
                return;
            }
            IModuleCallback moduleCallback = mModuleCallback;
            if (moduleCallback != null) {
                moduleCallback.onPreviewCaptured(captureHolder.getThumbnailBitmap());
            }
            //compressJpeg
            compressThumbJpeg(captureHolder);
            if (captureHolder.getResultJpegData() == null && !captureHolder.isCaptureFailed() && captureHolder.getThumbnailBitmap() != null && captureHolder.getBlurredThumbJpegData() != null) {
                if (updateThumbListener != null) {
                    updateThumbListener.onComplete(captureHolder);
                }
            }
        });

        if (mThumbnailUpdateHandler != null) {
            LogUtil.d(TAG, "postTaskForThumbnail called with: ThumbnailStrategy = [" + captureHolder.getThumbnailStrategy() + " param:" + captureHolder.getThumbnailParam() + "], bitmap = [" + bitmap + "]");
            Runnable getUpdateThumbnailRunnable = getUpdateThumbnailTask(captureHolder, bitmap);
            if (Thread.currentThread() == mThumbnailUpdateHandlerThread) {
                getUpdateThumbnailRunnable.run();
            } else {
                mThumbnailUpdateHandler.post(getUpdateThumbnailRunnable);
            }
        }
    }

    /**
     * Lets other code queue work on the same thumbnail looper, ordered with these tasks.
     */
    public Handler getThumbnailUpdateHandler() {
        return mThumbnailUpdateHandler;
    }


    public void postRunnableForThumbnail(Runnable runnable) {
        postRunnableForThumbnail(runnable, 0);
    }

    /**
     * result is a delay in milliseconds: 0 posts to the end of the queue and any other value goes
     * through postDelayed, so 500 runs the runnable about half a second later on the thumbnail
     * thread.
     */
    public void postRunnableForThumbnail(Runnable runnable, long result) {
        if (mThumbnailUpdateHandler != null) {
            LogUtil.i(TAG, "postRunnableForThumbnail with runnable task "
                    + "runnable:" + runnable
                    + " delayTime:" + result);
            if (result == 0) {
                mThumbnailUpdateHandler.post(runnable);
            } else {
                mThumbnailUpdateHandler.postDelayed(runnable, result);
            }
        }
    }


    /**
     * The failure check runs when the task executes, not when it is built, so a capture that fails
     * while the task waits in the queue gets no thumbnail; the frame is decoded on the thumbnail
     * thread with the holder's P3 colour space flag.
     */
    public Runnable getUpdateThumbnailTask(CaptureHolder captureHolder, ByteBuffer frame, int width, int height) {
        return () -> {
            if (captureHolder.isCaptureFailed()) {
                LogUtil.i(TAG, "isCaptureFailed, not create thumb");
                return;
            }
            long ti = System.currentTimeMillis();
            Bitmap bitmap = AbstractModeImpl.createThumbFromByteBuffer(frame, width, height, 1.0f, 0, captureHolder.isColorSpaceP3());
            long tm = System.currentTimeMillis();
            LogUtil.d(TAG, "createThumbFromByteBuffer cost:" + (tm - ti)+"ms");
            handleUpdataThumbnailTask(captureHolder, bitmap);
        };
    }

    public Runnable getUpdateThumbnailTask(CaptureHolder captureHolder, Bitmap bitmap) {
        return () -> {
            if (captureHolder.isCaptureFailed()) {
                LogUtil.i(TAG, "isCaptureFailed, not create thumb");
                return;
            }
            handleUpdataThumbnailTask(captureHolder, bitmap);
        };
    }

    /**
     * Replaces the holder's bitmap on every call, even after the result JPEG exists; only the
     * update trigger below is skipped then.
     */
    private void handleUpdataThumbnailTask(CaptureHolder captureHolder, Bitmap bitmap) {
        //实时设置图像
        captureHolder.setThumbnailBitmap(bitmap);
        // With blur preview enabled, each new bitmap gets a downscaled blurred copy, which
        // compressThumbJpeg encodes as the blurred JPEG in place of the sharp one.
        if (ProductConfig.isSupportBlurProcessingPreview) {
            captureHolder.setThumbnailBlurred(getBlurredBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight()));
        }
        //清空图像编码数据,进行更新
        captureHolder.setBlurredThumbJpegData(null);
        // The blurred JPEG was just cleared, so the listener check cannot pass on an earlier
        // frame's data; once the result JPEG is in, no strategy triggers an update.
        if (captureHolder.getResultJpegData() == null) {
            if (captureHolder.getThumbnailStrategy() == ThumbnailStrategy.IMMEDIATELY) {
                if (captureHolder.getUpdateThumbRunnable() != null) {
                    captureHolder.peekUpdateThumbRunnable().run();
                }
            } else if (captureHolder.getThumbnailStrategy() == ThumbnailStrategy.DELAY) {
                if (captureHolder.getUpdateThumbRunnable() != null) {
                    // DELAY reads getThumbnailParam as milliseconds: with 300 the runnable runs
                    // 300 ms later and uses whatever bitmap the holder has by then.
                    mThumbnailUpdateHandler.postDelayed(captureHolder.peekUpdateThumbRunnable(), captureHolder.getThumbnailParam());
                }
            } else if (captureHolder.getThumbnailStrategy() == ThumbnailStrategy.COLLECTED || captureHolder.getThumbnailStrategy() == ThumbnailStrategy.FIXED_IMAGES || captureHolder.getThumbnailStrategy() == ThumbnailStrategy.FIXED_IMAGES_WITHOUT_TUNING_IMAGE || captureHolder.getThumbnailStrategy() == ThumbnailStrategy.ALL_IMAGES) {
                // The collecting strategies run the update only once the holder reports that
                // enough images are in; NONE and any other value trigger nothing here.
                if (captureHolder.isSatisfyUpdateThumbnail()) {
                    if (captureHolder.getUpdateThumbRunnable() != null) {
                        captureHolder.peekUpdateThumbRunnable().run();
                    }
                }
            }
        }
    }

    /**
     * Scales to a quarter of the screen width, keeping the bitmap's aspect ratio, then blurs with
     * radius 6; for example, a screen width of 1080 and a 4000x3000 bitmap give 270 by
     * 270*3000/4000 = 202 pixels after integer division.
     */
    private static Bitmap getBlurredBitmap(Bitmap bitmap, int width, int height) {
        /**高斯模糊**/
        LogUtil.d(TAG, "getUpdateThumbnailTask blur+++");
        int newWidth = ContextUtil.sScreenW / 4;
        int newHeight = newWidth * height / width;
        Bitmap smallBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        bitmap = Toolkit.INSTANCE.blur(smallBitmap, 6);
        LogUtil.d(TAG, "getUpdateThumbnailTask blur---");
        return bitmap;
    }
}

/*
 * Wraps a panorama stitching engine, driven through a worker thread object, in a lifecycle of
 * init, start, repeated attach, stop and finish. An integer status records the stage reached, and
 * each public call checks it before touching the engine. init configures gyroscope sensor fusion
 * when a gyroscope exists and initialises the engine. attach feeds each camera frame's three
 * planes plus fused sensor data, then pushes the preview bitmap and direction to the frame
 * callback. stop ends stitching, clips and fetches the YUV result for the result callback, and
 * finish releases the bitmap, native output info, fusion object, worker and sensor thread.
 * Gyroscope events arrive on a dedicated HandlerThread and are buffered in the fusion object,
 * which attach drains once per frame.
 */
package com.galvetec.app.sdk.pg3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.galvetec.app.LogFilter;
import com.galvetec.app.sdk.CaptureImage;
import com.galvetec.app.sdk.InitParam;
import com.galvetec.app.sdk.MorphoPanoramaGP3;
import com.galvetec.app.sdk.MorphoPanoramaImageFormat;
import com.galvetec.core.MorphoSensorFusion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MorphoPanoramaGP3Impl implements MorphoPanoramaGP3{
    private static final String LOG_TAG = "MorphoPanoramaGP3Impl";

    /**
     * The values are ordered so methods can compare ranges: start needs at least INITED, attach
     * needs at least STARTED and below STOPING, and finish needs at least STOPED.
     */
    private static final int STATUS_ENGINE_INITED   = 1;        // 已经完成初始化
    private static final int STATUS_ENGINE_STARTED  = 2;        // 已经调用start
    private static final int STATUS_ENGINE_ATTACHED = 3;        // 已经attach过图片
    private static final int STATUS_ENGINE_STOPING  = 4;        // 已经开始调用stop
    private static final int STATUS_ENGINE_STOPED   = 5;        // 已经调用了stop
    private static final int STATUS_ENGINE_FINISHED = 6;        // 已经调用了finish

    private Context mContext;
    private MorphoPanoramaGP3Thread mMorphoPanoramaGP3Thread = null;
    /**
     * Set once attach has created the preview bitmap and given it to the engine; stop and finish
     * clear it so the next capture builds a new bitmap at the size the next init reports.
     */
    private boolean mPreviewBitmapInit = false;
    private OnFrameCallback mFrameCallback;
    private InitParam mParam;
    private Bitmap mPreviewBitmap;

    private Sensor mGyroscope = null;
    private SensorManager mSensorManager;
    private HandlerThread mSensorThread = null;
    private Handler mHandler;
    private MorphoSensorFusion mSensorFusion;
    private SensorEventListenerImpl mSensorEvent = null;

    private boolean mEngineInited = false;
    /**
     * Stays 0 until an init succeeds, which is below every threshold, so start and attach reject
     * calls made before that.
     */
    private int mEngineStatus = 0;


    /**
     * Starts the worker and the sensor HandlerThread immediately, so both exist before init; the
     * gyroscope is looked up only here, and every later sensor branch depends on whether it was
     * found.
     */
    public MorphoPanoramaGP3Impl(Context context) {
        Log.i("MORPHO","Manufacturer----->"+Build.MANUFACTURER);
        Log.i("MORPHO","GP3_AAR_VERSION----->V1.0.8_Vendor_20240508");

        LogFilter.i(LOG_TAG, "new MorphoPanoramaGP3Impl(Context context)");

        if (mMorphoPanoramaGP3Thread == null) {
            mMorphoPanoramaGP3Thread = new MorphoPanoramaGP3Thread();
            mMorphoPanoramaGP3Thread.start();
        }

        mContext = context;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensorThread = new HandlerThread("SensorThread");
        mSensorThread.start();
        mHandler = new Handler(mSensorThread.getLooper());
        mSensorEvent = new SensorEventListenerImpl();

        // Scans every sensor; once any gyroscope entry is seen the default gyroscope is taken, and
        // mGyroscope stays null on devices without one.
        List<Sensor> list = mSensorManager.getSensorList(Sensor.TYPE_ALL);
        for (final Sensor sensor : list) {
            LogFilter.d(LOG_TAG, String.format(Locale.US, "sensor.getType() --> %d", sensor.getType()));
            if (sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                mGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            }
        }
        mEngineStatus = 0;
    }

    /**
     * パノラマ合成エンジン初期化処理
     *
     * @param initParam パノラマ合成エンジンパラメータ
     * @param callback  パノラマ画像コールバック
     * @return 0:成功 その他:失敗
     */
    public int init(InitParam initParam, OnFrameCallback callback) {

        // Only the first non-null callback is kept, so later init calls with a different callback
        // keep the original one.
        if (mFrameCallback == null) {
            mFrameCallback = callback;
        }

        // finish discards the worker, so this branch lets init run again after finish.
        if (mMorphoPanoramaGP3Thread == null) {
            mMorphoPanoramaGP3Thread = new MorphoPanoramaGP3Thread();
            mMorphoPanoramaGP3Thread.start();
        }
        mParam = initParam;

        // Cleared before the engine calls so values from an earlier run cannot reach the bitmap
        // that attach creates.
        mParam.preview_img_width = 0;
        mParam.preview_img_height = 0;

        // モーションセンサーの有効／無効判定
        if (mGyroscope != null) {
            if (mSensorFusion == null) {
                // センサーフュージョンオブジェクト生成
                mSensorFusion = new MorphoSensorFusion();
            }

            // finish nulls the sensor thread, so a re-init after finish needs a new thread and
            // handler before the listener is registered on it.
            if (mSensorThread == null) {
                mSensorThread = new HandlerThread("SensorThread");
                mSensorThread.start();
                mHandler = new Handler(mSensorThread.getLooper());
            }

            //センサーデータ登録
            registGravitySensorListener();

            // センサーフュージョンのモード設定
            switch (mParam.sensor_mode) {
                case 0: {
                    mSensorFusion.setMode(-1);
                }
                break;
                case 2: {
                    mSensorFusion.setMode(1);
                    mSensorFusion.setCalibrated(false);
                }
                break;
                case 1: {
                    mSensorFusion.setMode(1);
                    mSensorFusion.setCalibrated(true);
                }
                break;
                case 3: {
                    mSensorFusion.setMode(4);
                }
                break;
                default: {
                }
                break;
            }

            // センサーフュージョンの撮影時端末向き設定
            int ret = mSensorFusion.setRotation(mParam.sensor_rotation);
            if (ret != 0) {
                // エラー処理
                LogFilter.e(LOG_TAG, String.format(Locale.US, "SensorFusion.setRotation error ret:0x%08X", ret));
            }
        }else{
            // Without a gyroscope the engine is initialised with sensor_mode 0, whatever the
            // caller asked for.
            mParam.sensor_mode = 0;
        }

        // パノラマ合成エンジン出力画像設定
        int ret = mMorphoPanoramaGP3Thread.createNativeOutputInfo();
        if (ret != 0) {
            //error
            return ret;
        }

        //preview_img_width 和 preview_img_height由native返回时赋值，mPreviewBitmap在attach里创建

        if (mPreviewBitmap != null) {
            mPreviewBitmap.recycle();
            mPreviewBitmap = null;
            LogFilter.i(LOG_TAG, "mPreviewBitmap.recycle() and set null");
        }

        // パノラマ合成エンジン初期化
        ret = mMorphoPanoramaGP3Thread.initialize(mParam);
        // On failure the status stays where it was and the full parameter set is logged for
        // diagnosis.
        if (ret != 0) {
            LogFilter.e(LOG_TAG, String.format(Locale.US, "MorphoPanoramaGP3.initialize error ret:0x%08X", ret));
            LogFilter.e(LOG_TAG, mParam.toString());
        }else {
            // Attach is enabled and the input format set only after a successful initialize;
            // INITED then unlocks start.
            mMorphoPanoramaGP3Thread.setAttachEnabled(true);
            mMorphoPanoramaGP3Thread.setInputImageFormat(initParam.input_format);
            mEngineInited = true;
            mEngineStatus = STATUS_ENGINE_INITED;
        }
        return ret;
    }

    /**
     * 開始処理
     */
    public int start() {
        // A missing init and a missing worker both return the same negative code.
        if(mEngineStatus < STATUS_ENGINE_INITED){
            return -2147483646;
        }

        if (mMorphoPanoramaGP3Thread == null) {
            return -2147483646;
        }

        int ret = mMorphoPanoramaGP3Thread.start(mParam.input_width, mParam.input_height);
        if (ret != 0) {
            LogFilter.e(LOG_TAG, String.format(Locale.US, "MorphoPanoramaGP3.start ret:0x%08X", ret));
        }
        // Status advances whatever the engine returned, so attach is accepted afterwards; the
        // caller sees the engine's code in the return value.
        mEngineStatus = STATUS_ENGINE_STARTED;

        return ret;
    }

    /**
     * パノラマ画像追加処理
     *
     * @param image      CaptureImageオブジェクト
     * @param matrix     ジャイロセンサー回転行列
     * @param outputInfo 出力用画像情報
     * @return 0:成功 その他:失敗
     */
    public int attach(CaptureImage image, double[] matrix, int[] outputInfo) {

        // Frames before start are rejected, while frames that arrive after stop has begun are
        // dropped and report 0.
        if (mEngineStatus < STATUS_ENGINE_STARTED) {
            return -2147483646;
        }

        if (mEngineStatus >= STATUS_ENGINE_STOPING) {
            // end()を呼出し済みなら処理は不要
            return 0;
        }

        if (mMorphoPanoramaGP3Thread == null) {
            return -2147483646;
        }

        // Sensor samples buffered since the previous frame are handed to the engine before this
        // frame is attached.
        if (mGyroscope != null) {
            // センサーフュージョンからのセンサーデータ設定
            setSensorFusionValue();
        }
        // CaptureImageからByteBufferを取得
        ByteBuffer[] planes = image.getByteBuffer();
        // The image must supply at least three plane buffers, row strides and pixel strides, since
        // indexes 0 to 2 are passed to the engine.
        int [] rowStride = image.getRowStride();
        int [] pixelStride = image.getPixelStride();

        // A frame without buffers returns its own negative code before any bitmap or engine work.
        if (planes == null) {
            return -1073741824;
        }
        // The first accepted frame after init or stop creates an ARGB_8888 bitmap at the size the
        // engine reported and registers it; that same object is what onPreviewUpdate passes on
        // every successful attach.
        if (!mPreviewBitmapInit) {

            LogFilter.i(LOG_TAG, "InitParam---->" + mParam.toString());

            mPreviewBitmap = Bitmap.createBitmap(mParam.preview_img_width, mParam.preview_img_height, Bitmap.Config.ARGB_8888);

            LogFilter.i(LOG_TAG, "mPreviewBitmap created");

            // プレビュー画像設定
            int ret = mMorphoPanoramaGP3Thread.setPreviewImageSize(mParam.preview_img_width, mParam.preview_img_height, mPreviewBitmap);
            // A failure here is only logged; the flag is still set below, so the registration is
            // not retried.
            if (ret != 0) {
                Log.w(LOG_TAG, "Failed to setPreviewImage, error code = " + ret);
            }

            mPreviewBitmapInit = true;
        }


        if(LogFilter.I){

            if(!mPreviewBitmapInit){
                LogFilter.i(LOG_TAG, "attach image size ---->width:" + image.getWidth() + ", height:" + image.getHeight());
            }
        }

        // パノラマ画像追加処理
        int ret = mMorphoPanoramaGP3Thread.attach(
                planes[0], planes[1], planes[2],
                rowStride[0], rowStride[1], rowStride[2],
                pixelStride[0], pixelStride[1], pixelStride[2],
                null,
                matrix, null, null, outputInfo);

        if (ret != 0) {
            LogFilter.e(LOG_TAG, String.format(Locale.US, "MorphoPanoramaGP3.attach ret:0x%08X", ret));
        }

        // The preview callback runs only when the engine accepted the frame; the direction
        // callback runs for every frame that reaches the engine.
        if (ret == 0) {
            mFrameCallback.onPreviewUpdate(mPreviewBitmap, mParam.preview_img_width, mParam.preview_img_height);
        }

        mFrameCallback.onDirectionUpdate(getDirection());

        // stop reads this status to decide whether there is a stitched result to fetch.
        mEngineStatus = STATUS_ENGINE_ATTACHED;

        return 0;
    }


    /**
     * Writes the given bytes to a new file named by the current millisecond time in DCIM; I/O
     * errors are logged, not thrown.
     */
    private void saveYUV(byte[] YUV){

        Log.e("devlog","保存YUV");

        File file = new File("/storage/emulated/0/DCIM/"+System.currentTimeMillis()+".yuv");
        if (file.exists()) {
            file.delete(); // 保存之前,先删除已有的文件
        }

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            outputStream.write(YUV);
            outputStream.flush();
            outputStream.close();
            Log.i("devlog", "YUV已经保存");
        } catch (FileNotFoundException e) {
            Log.i("devlog", "YUV保存失败", e);
        } catch (IOException e) {
            Log.i("devlog", "YUV保存失败2", e);
        }
    }

    /**
     * パノラマ終了処理
     *
     * @param callback パノラマ合成完了コールバック
     * @return 0:成功 その他:失敗
     */
    public int stop(OnResultCallback callback) {
        // Uses clipping mode 1 and timeout 0, which takes the non-timeout branch of the full stop.
        return stop(callback, 1, 0.0);
    }

    /**
     * パノラマ終了処理
     *
     * @param callback                     パノラマ合成完了コールバック
     * @param qualityDirectionGuideTimeout タイムアウト時間
     * @return 0:成功 その他:失敗
     */
    public int stop(OnResultCallback callback, double qualityDirectionGuideTimeout) {
        // Keeps clipping mode 1; a positive timeout reaches the engine, while zero or less falls
        // back like the one-argument form.
        return stop(callback, 1, qualityDirectionGuideTimeout);
    }

    /**
     * パノラマ終了処理
     *
     * @param callback         パノラマ合成完了コールバック
     * @param MORPHO_PANORAMA_CLIPPING 切り出しモード
     * @param timeout          タイムアウト時間
     * @return 0:成功 その他:失敗
     */
    public int stop(OnResultCallback callback, int MORPHO_PANORAMA_CLIPPING, double timeout) {
        // Stop is gated only on the worker existing; the previous status is saved before STOPING
        // is set, so any attach from now on returns at once.
        if (mMorphoPanoramaGP3Thread == null) {
            return -2147483646;
        }

        int prevStatus = mEngineStatus;
        mEngineStatus = STATUS_ENGINE_STOPING;

        Rect rect = new Rect();
        // パノラマ終了処理
        int[] clippingRect = new int[4];
        int ret = 0;
        // With a positive timeout the caller's clipping mode and timeout are used; otherwise the
        // engine gets mode 1 and timeout 0, ignoring the caller's mode.
        if (timeout > 0) {
            ret = mMorphoPanoramaGP3Thread.end(clippingRect, MORPHO_PANORAMA_CLIPPING, timeout, null);
        } else {
            ret = mMorphoPanoramaGP3Thread.end(clippingRect, 1, 0, null);
        }
        // An end failure is only logged; output processing below still runs.
        if (ret != 0) {
            LogFilter.e(LOG_TAG, String.format(Locale.US, "MorphoPanoramaGP3.end ret:0x%08X", ret));
        }

        // Output is built only if at least one frame was attached; otherwise stop goes straight to
        // the STOPED reset.
        if (prevStatus >= STATUS_ENGINE_ATTACHED) {
            // パノラマ画像作成
            rect.set(clippingRect[0], clippingRect[1], clippingRect[2], clippingRect[3]);
            Log.i("yyyy","rectArray[0]->"+clippingRect[0]+", rectArray[1]->"+clippingRect[1]
                    +", rectArray[2]->"+clippingRect[2]+",rectArray[3]->"+clippingRect[3]);

            ret = mMorphoPanoramaGP3Thread.createOutputImage(rect);
            if (ret != 0) {
                LogFilter.e(LOG_TAG, String.format(Locale.US, "MorphoPanoramaGP3.createOutputImage ret:0x%08X", ret));
            }

            // For example a rectangle of 10, 20, 1930, 1100 gives a 1920 by 1080 clip.
            int getClippingWidth = rect.right - rect.left  ;
            int getClippingHeight = rect.bottom - rect.top  ;
            Log.w(LOG_TAG, " getClippingRect width = " + getClippingWidth + ", height = " + getClippingHeight);

            // 出力YUV画像取得
            if(getClippingHeight > 0 && getClippingWidth > 0) {

                // A 4:2:0 semi-planar buffer holds full luma plus half as much interleaved chroma:
                // 1920 by 1080 gives 2073600 plus 1036800, so 3110400 bytes.
                byte[] pixels = new byte[getClippingWidth * getClippingHeight * 3 / 2];

                ret = mMorphoPanoramaGP3Thread.getOutputImage(pixels, rect);
                Log.w(LOG_TAG, " getOutputImage ret = " + ret);

                if (ret == 0) {
                    if (callback != null) {
                        // The result is labelled NV21 when the input format string is
                        // YVU420_SEMIPLANAR and NV12 otherwise; a null callback skips delivery.
                        if ("YVU420_SEMIPLANAR".equals(mParam.input_format)) {

                            callback.onDataAvailable(pixels, MorphoPanoramaImageFormat.ImageType.NV21, getClippingWidth, getClippingHeight);

                        } else {
                            callback.onDataAvailable(pixels, MorphoPanoramaImageFormat.ImageType.NV12, getClippingWidth, getClippingHeight);

                        }
                    }
                }

            }else {
                // This early return skips the reset lines below, so the status stays STOPING and
                // the preview flag keeps its value.
                return Integer.MIN_VALUE;
            }
        }
        // Clearing the flag makes the next attach rebuild the preview bitmap; STOPED is what
        // finish requires.
        mPreviewBitmapInit = false;
        mEngineStatus = STATUS_ENGINE_STOPED;
        return 0;
    }

    /**
     * パノラマエンジンを初期状態にする処理
     *
     * @return 0:成功 その他:失敗
     */
    public int finish() {
        //stop()已调用,否则报错
        if (mEngineStatus < STATUS_ENGINE_STOPED) {
            return -2147483646;
        }

        if (mMorphoPanoramaGP3Thread == null) {
            return -2147483646;
        }

        if (mPreviewBitmap != null) {
            mPreviewBitmap.recycle();
            mPreviewBitmap = null;
            LogFilter.i(LOG_TAG, "mPreviewBitmap.recycle() and set null");
        }

        Log.w(LOG_TAG, "finish");


        // パノラマ合成エンジン出力画像情報削除
        int ret = mMorphoPanoramaGP3Thread.deleteNativeOutputInfo();
        if (ret != 0) {
            LogFilter.e(LOG_TAG, String.format(Locale.US, "MorphoPanoramaGP3.deleteNativeOutputInfo ret:0x%08X", ret));
        }

        // This result replaces the earlier one, so the method returns only the code of
        // finish(true).
        ret = mMorphoPanoramaGP3Thread.finish(true);
        if (ret != 0) {
            LogFilter.e(LOG_TAG, String.format(Locale.US, "MorphoPanoramaGP3.finish ret:0x%08X", ret));
        }

        // センサーフュージョンの終了処理
        if (mGyroscope != null) {
            //解除监听重力传感器
            unregistGravitySensorListener();
            // The listener is already unregistered, and release runs under the same lock that
            // setSensorData holds, so an event being processed completes before the fusion object
            // is dropped.
            synchronized (this) {
                mSensorFusion.release();
                mSensorFusion = null;
            }
        }

        // Nulling the worker makes the next init create and start a fresh one.
        mMorphoPanoramaGP3Thread.terminate();
        mMorphoPanoramaGP3Thread = null;

        // Exceptions while quitting are only logged; nulling the thread makes init recreate the
        // thread and handler.
        try{
            mSensorThread.quitSafely();
            mSensorThread.interrupt();
            mHandler.getLooper().quitSafely();
        }catch(Exception e){
            LogFilter.e(LOG_TAG, e.getMessage());
        }
        mSensorThread = null;

        mEngineInited = false;
        mPreviewBitmapInit = false;
        mEngineStatus = STATUS_ENGINE_FINISHED;

        return ret;
    }

    /**
     * Delegates without a status check, so it needs a worker, which exists from construction until
     * finish.
     */
    public String getVersion() {
        return mMorphoPanoramaGP3Thread.getVersion();
    }

    public int getOutputImageSize(int[] outputImageSize) {
        return mMorphoPanoramaGP3Thread.getOutputImageSize(outputImageSize);
    }

    /**
     * Read from the engine after each attach and passed to onDirectionUpdate.
     */
    private int getDirection() {
        return mMorphoPanoramaGP3Thread.getDirection();
    }


    /**
     * センサイベントリスナ内部クラス
     */
    class SensorEventListenerImpl implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            setSensorData(sensorEvent);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }


    ////////////// for sensor /////////////////////////////////////////////////////
    private synchronized void setSensorData(SensorEvent event) {
        if (mGyroscope != null) {
            if (mSensorFusion != null) {
                mSensorFusion.setSensorData(event);
            }
        }
    }

    /**
     * センサーフュージョンから取得した値をエンジンへ反映
     */
    private void setSensorFusionValue() {
        // Runs on the caller's thread inside attach and drains whatever the sensor thread buffered
        // since the previous frame.
        if (mSensorFusion != null) {
            //判断保证是正确的sensor_mode
            if (mParam.sensor_mode == 0) {
                return;
            }
            // センサーフュージョンから変換マトリックスデータを生成
            int ret = mSensorFusion.createSensorMatrix();
            if (ret != 0) {
                // エラー処理
                LogFilter.e(LOG_TAG, String.format(Locale.US, "SensorFusion.getSensorMatrix error ret:0x%08X", ret));
            }
            // Gyroscope samples are read from list 0 in modes 1 and 2 and rotation vectors from
            // list 3 in mode 5.
            ArrayList<ArrayList<com.galvetec.core.MorphoSensorFusion.SensorData>> list = mSensorFusion.getData();
            com.galvetec.core.MorphoSensorFusion.SensorData data;
            if (mParam.sensor_mode == 1 || mParam.sensor_mode == 2) {

                long attachCount = mMorphoPanoramaGP3Thread.getAttachCount();

                int size = list.get(0).size();
                if (size > 0) {
                    // Samples go to the engine only once it reports at least one attached frame;
                    // on the first frame they are discarded by clearData below.
                    if (attachCount > 0) {

                        // ジャイロセンサーデータをエンジンへ設定
                        ret = mMorphoPanoramaGP3Thread.setGyroscopeData(list.get(0).toArray(new com.galvetec.core.MorphoSensorFusion.SensorData[size]));
                        if (ret != 0) {
                            // エラー処理
                            LogFilter.e(LOG_TAG, String.format(Locale.US, "MorphoPanoramaGP3.setGyroscopeData error ret:0x%08X", ret));
                        }
                    }
                }
            } else if (mParam.sensor_mode == 5) {
                int size = list.get(3).size();
                if (size > 0) {
                    // 最新の回転ベクトルを使用
                    data = list.get(3).get(size - 1);

                    ret = mMorphoPanoramaGP3Thread.setRotationVector(data.mValues);
                    if (ret != 0) {
                        // エラー処理
                        LogFilter.e(LOG_TAG, String.format(Locale.US, "MorphoPanoramaGP3.setRotationVector error ret:0x%08X", ret));
                    }
                }
            }
            // Clearing after each frame means the next attach sees only samples collected since
            // this one.
            mSensorFusion.clearData();
        }
    }

    /**
     * モーションセンサーリスナー登録
     */
    private void registGravitySensorListener() {
        // Uses the fastest delivery rate and the sensor handler, so callbacks run on the sensor
        // thread, not the main thread.
        if (mGyroscope != null && mSensorManager != null) {
            // モーションセンサーリスナー登録
            mSensorManager.registerListener(mSensorEvent, mGyroscope, SensorManager.SENSOR_DELAY_FASTEST, mHandler);

        }
    }

    /**
     * モーションセンサーリスナー解除
     */
    private void unregistGravitySensorListener() {
        if (mGyroscope != null && mSensorManager != null) {
            // モーションセンサーリスナー解除
            try {
                // Errors while unregistering are printed and swallowed so finish can go on
                // releasing resources.
                mSensorManager.unregisterListener(mSensorEvent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

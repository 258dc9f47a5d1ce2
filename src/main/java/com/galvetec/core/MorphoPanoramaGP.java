/*
 * Wraps a native panorama stitcher reached through a long handle. The constructor creates the
 * native object, instance methods forward the handle plus caller data to matching native functions
 * and return the library's int status, and finish ends the session and frees the object. Every
 * instance method first checks that the handle is non-zero and otherwise returns
 * MORPHO_ERROR_STATE, so calls made after finish or after failed creation are refused in Java.
 * Results come back through caller-supplied arrays, Points and Rects, while the static methods
 * (version, size calculation, JPEG save and decode) need no instance.
 */
package com.galvetec.core;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.galvetec.app.sdk.CaptureInitParam;
import com.galvetec.app.sdk.MetaData;
import com.galvetec.app.sdk.MorphoPanorama;
import com.galvetec.app.sdk.SensorData;
import com.galvetec.app.LogFilter;

import java.nio.ByteBuffer;

/**
 * MorphoPanoramaGP クラス
 * 
 * パノラマ撮影アプリのインターフェースとなるクラス。
 */
public class MorphoPanoramaGP {
    /**
     * Zero means no native object exists, either because creation returned 0 or because finish
     * released it; every instance method then answers MORPHO_ERROR_STATE without reaching native
     * code.
     */
    private long mNative = 0;  // native handle

    // パノラマ撮影方向
    /** 水平方向 */
    public static final int DIRECTION_HORIZONTAL            = 0x0;
    /** 垂直方向 */
    public static final int DIRECTION_VERTICAL              = 0x1;
    /** 水平方向 (左) */
    public static final int DIRECTION_HORIZONTAL_LEFT       = 0x2;
    /** 水平方向 (右) */
    public static final int DIRECTION_HORIZONTAL_RIGHT      = 0x3;
    /** 垂直方向 (上) */
    public static final int DIRECTION_VERTICAL_UP           = 0x4;
    /** 垂直方向 (下) */
    public static final int DIRECTION_VERTICAL_DOWN         = 0x5;
    /** 方向自動検出 */
    public static final int DIRECTION_AUTO                  = 0x6;
    
    /**
     * The three sensor type codes use the same order as the slots SensorInfoManager documents:
     * gyroscope 0, accelerometer 1, rotation vector 2.
     */
    public static final int SENSOR_TYPE_GYROSCOPE             = 0x0;
    public static final int SENSOR_TYPE_ACCELEROMETER           = 0x1;
    public static final int SENSOR_TYPE_ROTATION_VECTOR         = 0x2;
    
    public static final int SENSOR_MODE_SOFTGYRO = 0x0;
    public static final int SENSOR_MODE_HYBRID   = 0x1;
    public static final int SENSOR_MODE_HARDGYRO = 0x2;

    // 画像フォーマット
    /** JPEG */
    public static final int STILL_IMAGE_FORMAT_JPEG         = 256;  // ImageFormat.JPEG
    /** YUV (NV21; デコード済) */
    public static final int STILL_IMAGE_FORMAT_YVU420SP     = 17;   // ImageFormat.NV21

    // エラーステータス
    /** 撮影中 */
    public static final int STATUS_STITCHING                = 0x0;
    /** メモリ不足 */
    public static final int STATUS_OUT_OF_MEMORY            = 0x1;
    /** その他のエラー */
    public static final int STATUS_OTHER                    = 0x2;
    /** 終了が必要 */
    public static final int STATUS_WARNING_NEED_TO_STOP     = 0x3;
    /** パン速度が速すぎて追いつかない */
    public static final int STATUS_WARNING_TOO_FAST         = 0x4;
    /** 位置合わせ失敗の警告 */
    public static final int STATUS_WARNING_ALIGN_FAILURE    = 0x5;
    /** 離れすぎの警告 */
    public static final int STATUS_WARNING_TOO_FAR_1        = 0x6;
    /** 離れすぎの警告 */
    public static final int STATUS_WARNING_TOO_FAR_2        = 0x7;
    /** 撮影時に反転した事を警告 */
    public static final int STATUS_WARNING_REVERSE          = 0x8;
    /** 全領域撮影完了 */
    public static final int STATUS_WHOLE_AREA_COMPLETE      = 0x9;
    /** 右に回転警告 */
    public static final int STATUS_WARNING_ROTATED_CLOCKWISE        = 0xa;
    /** 左に回転警告 */
    public static final int STATUS_WARNING_ROTATED_COUNTERCLOCKWISE = 0xb;
    /** 撮影時に反対方向に動いたエラー */
    public static final int STATUS_ERROR_REVERSE            = 0xc;
    /** 離れすぎのエラー */
    public static final int STATUS_ERROR_TOO_FAR            = 0xd;
    /** 回転エラー */
    public static final int STATUS_ERROR_ROTATED            = 0xe;
    /** エラーで停止 */
    public static final int STATUS_STOPPED_BY_ERROR         = 0xf;
    /** 離れすぎの警告 */
    public static final int STATUS_WARNING_TOO_FAR          = 0x10;

    // ガイド種類
    /** 水平ガイド */
    public static final int GUIDE_TYPE_HORIZONTAL           = 0x0;
    /** 垂直ガイド */
    public static final int GUIDE_TYPE_VERTICAL             = 0x1;
    
    // 画像回転度
    /** 画像を回転させない */
    public static final int ROTATE_0    = 0;
    /** 画像を90度回転 */
    public static final int ROTATE_90   = 1;
    /** 画像を180度回転 */
    public static final int ROTATE_180  = 2;
    /** 画像を270度(-90度)回転 */
    public static final int ROTATE_270  = 3;
    
    public static final int USE_IMAGE_NONE = -1;
    public static final int USE_IMAGE_NORMAL = 0;
    public static final int USE_IMAGE_FORCE = 1;
    
    public static final int USE_SENSOR_FOR_ALIGNMENT_WHEN_FAILED = 0;

    /**
     * Layout of the four-int arrays that the native rect getters fill: index 0 left, 1 top, 2
     * right, 3 bottom, which is the argument order of Rect.set.
     */
    private static final int RECT_INFO_SIZE = 4;
    private static final int RECT_LEFT_OFFSET = 0;
    private static final int RECT_TOP_OFFSET = 1;
    private static final int RECT_RIGHT_OFFSET = 2;
    private static final int RECT_BOTTOM_OFFSET = 3;

    static {
        try {
            // A load failure is only logged, so construction or the first static call will throw
            // UnsatisfiedLinkError instead of this block.
            System.loadLibrary("morpho_panorama_gp_jni");
        } catch (UnsatisfiedLinkError e) {
            LogFilter.e("MorphoPanoramaGP", "can't loadLibrary jni\n\n" + e.getMessage());
        }
    }

    /**
     * コンストラクタ
     */
    public MorphoPanoramaGP() {
        // Both branches leave mNative equal to objectId; a zero id means creation failed, and the
        // object then stays usable only in the sense that every instance call reports
        // MORPHO_ERROR_STATE.
        long objectId = createNativeObject();

        if (objectId != 0) {
            mNative = objectId;
        } else {
            mNative = 0;
        }
    }

    /**
     * ライブラリのバージョンを取得する。
     * 本クラスのインスタンスが生成されていなくても呼び出し可能。
     * 
     * @return バージョン文字列
     */
    public static String getVersion() {
        // Static native call with no handle, so it works before any construction and after finish.
        return nativeGetVersion();
    }

    /**
     * 出力画像サイズを計算する。
     * 本クラスのインスタンスが生成されていなくても呼び出し可能。
     * 
     * @param param CaptureInitParam
     * @param measure_ratio 計測に使われる画像全体の割合
     * @return MORPHO_OK or エラーコード
     */
    public static int calcImageSize(CaptureInitParam param, double measure_ratio) {
        return nativeCalcImageSize(param, measure_ratio);
    }
    
    /**
     * Static JPEG helpers that run outside any stitching session and return the native status
     * unchanged.
     */
    public static int saveJpeg(String filePath, byte[] data, String fileName, int width, int height, int quality) {
        return nativeSaveJpeg(filePath, data, fileName, width, height, quality);
    }

    public static int decodeJpeg(String filePath, byte[] data, String fileName, int width, int height) {
        return nativeDecodeJpeg(filePath, data, fileName, width, height);
    }

    /**
     * パノラマ合成初期化
     * 
     * @param param CaptureInitParam
     * @param dst_img_size [out] 出力画像サイズ
     * @return MORPHO_OK or エラーコード
     */
    public int initialize(CaptureInitParam param, int[] dst_img_size) {
        // Pattern shared by the instance methods: status starts as MORPHO_ERROR_STATE and is
        // replaced only when a native object exists, so a zero handle is never passed to native
        // code.
        int status = Error.MORPHO_ERROR_STATE;

        if (mNative != 0) {
            // dst_img_size is an out array written by native code, so the caller must allocate it
            // before the call.
            status = nativeInitialize(mNative, param, dst_img_size);
        }

        return status;
    }

    /**
     * パノラマ撮影時のパラメーターを設定する
     *
     * @param param CaptureInitParam構造体
     * @return MORPHO_OK or エラーコード
     */
    public int setParam(CaptureInitParam param) {
        int status = Error.MORPHO_ERROR_STATE;

        if (mNative != 0) {
            status = nativeSetParam(mNative, param);
        }

        return status;
    }

    /**
     * パノラマ合成処理終了
     * 
     * @return MORPHO_OK or エラーコード
     */
    public int finish() {
        int status = Error.MORPHO_ERROR_STATE;

        // Order matters: nativeFinish runs while the object is alive, then the object is deleted
        // and the handle zeroed so no later call reaches freed native memory; a second finish
        // returns MORPHO_ERROR_STATE.
        if (mNative != 0) {
            status = nativeFinish(mNative);
            deleteNativeObject(mNative);
            mNative = 0;
        }

        return status;
    }

    /**
     * パノラマ合成開始
     * 
     * @return MORPHO_OK or エラーコード
     */
    public int start() {
        int status = Error.MORPHO_ERROR_STATE;

        if (mNative != 0) {
            status = nativeStart(mNative);
        }

        return status;
    }

    /**
     * アラインメントのためプレビューを入力
     * 
     * @param image プレビュー画像
     * @param image_size 画像のサイズ
     * @param preview_size プレビューサイズ
     * @param attached_id プレビューに付与するattached_id
     * @param current_direction 現在の撮影方向
     * @param scaledBitmap 描画用Bitmap
     * @return MORPHO_OK or エラーコード
     */
    public int attachPreview(byte[] image, int image_size, int[] preview_size, long attached_id, int[] current_direction, Bitmap scaledBitmap) {
        int status = Error.MORPHO_ERROR_STATE;

        if (mNative != 0) {
            // The arrays and the Bitmap are passed by reference, so anything native code writes
            // into preview_size, current_direction or scaledBitmap is visible to the caller on
            // return.
            status = nativeAttachPreview(mNative, image, image_size, preview_size, attached_id, current_direction, scaledBitmap);
        }

        return status;
    }

    /**
     * 静止画像を入力
     * 
     * @param buffer バッファ
     * @param record_id 付与されるid
     * @param raw raw
     * @param meta_data meta_data
     * @return MORPHO_OK or エラーコード
     */
    public int attachStillImageRaw(ByteBuffer buffer, int record_id, long raw, MetaData meta_data) {
        int status = Error.MORPHO_ERROR_STATE;

        if (mNative != 0) {
            // The ByteBuffer, record_id, raw and meta_data go to native code unchanged; this
            // wrapper adds only the handle check.
            status = nativeAttachStillImageRaw(mNative, buffer, record_id, raw, meta_data);
        }

        return status;
    }

    /**
     * パノラマ撮影終了
     * 
     * @return MORPHO_OK or エラーコード
     */
    public int end() {
        int status = Error.MORPHO_ERROR_STATE;

        if (mNative != 0) {
            status = nativeEnd(mNative);
        }

        return status;
    }

    /**
     * 出力画像のバウンディングボックスを取得する
     * 
     * @param rect 取得したバウンディングボックスを設定する（失敗時は空）
     * @return MORPHO_OK or エラーコード
     */
    public int getBoundingRect(Rect rect) {
        // Example: native fills {10, 20, 630, 460}, and the offsets turn this into rect.set(10,
        // 20, 630, 460).
        int[] native_rect = new int[RECT_INFO_SIZE];
        int status = Error.MORPHO_ERROR_STATE;

        if (mNative != 0) {
            status = nativeGetBoundingRect(mNative, native_rect);
            if (status == Error.MORPHO_OK) {
                rect.set(native_rect[RECT_LEFT_OFFSET], native_rect[RECT_TOP_OFFSET], native_rect[RECT_RIGHT_OFFSET], native_rect[RECT_BOTTOM_OFFSET]);
            }
        }

        // Covers both a failed native call and the no-handle case, where status is still
        // MORPHO_ERROR_STATE, so on any failure rect is cleared to (0, 0, 0, 0) rather than left
        // with old values.
        if (status != Error.MORPHO_OK) {
            rect.set(0, 0, 0, 0);
        }
        return status;
    }

    /**
     * 出力画像のクリッピング矩形を取得する
     * 
     * @param rect 取得したクリッピング矩形を設定する（失敗時は空）
     * @return MORPHO_OK or エラーコード
     */
    public int getClippingRect(Rect rect) {
        // Same fill-then-clear scheme as getBoundingRect: the rect gets the four native values
        // only on MORPHO_OK and is zeroed otherwise.
        int[] native_rect = new int[RECT_INFO_SIZE];
        int status = Error.MORPHO_ERROR_STATE;

        if (mNative != 0) {
            status = nativeGetClippingRect(mNative, native_rect);
            if (status == Error.MORPHO_OK) {
                rect.set(native_rect[RECT_LEFT_OFFSET], native_rect[RECT_TOP_OFFSET], native_rect[RECT_RIGHT_OFFSET], native_rect[RECT_BOTTOM_OFFSET]);
            }
        }

        if (status != Error.MORPHO_OK) {
            rect.set(0, 0, 0, 0);
        }
        return status;
    }

    public int setAngleMatrix(double[] rotation_matrix, int attached_id) {
        // The matrix array and attached_id are forwarded unchanged; attachPreview takes the same
        // kind of id, though there it is a long.
        int status = Error.MORPHO_ERROR_STATE;

        if (mNative != 0) {
            status = nativeSetAngleMatrix(mNative, rotation_matrix, attached_id);
        }

        return status;
    }

    public int addSensorData(SensorData sensor_data, int attached_id) {
        // sensor_data is forwarded with its attached_id under the same handle check; the return is
        // the native status.
        int status = Error.MORPHO_ERROR_STATE;

        if (mNative != 0) {
            status = nativeAddSensorData(mNative, sensor_data, attached_id);
        }

        return status;
    }

    public int addStillMetaData(MetaData meta_data) {
        int status = Error.MORPHO_ERROR_STATE;

        if (mNative != 0) {
            // meta_data passes to native code unchanged; with no handle the call returns
            // MORPHO_ERROR_STATE.
            status = nativeAddStillMetaData(mNative, meta_data);
        }

        return status;
    }

    /**
     * パノラマ合成処理時のクエリ
     * 
     * @param param [out] 現在の撮影方向(DIRECTION_HORIZONTAL, DIRECTION_VERTICAL など)
     * @return MORPHO_OK or エラーコード
     */
    public int getCurrentDirection(int[] param) {
        int status = Error.MORPHO_ERROR_STATE;

        if (mNative != 0) {
            // param is an out array; native code writes the current direction into it, one of the
            // DIRECTION_ codes per the javadoc.
            status = nativeGetCurrentDirection(mNative, param);
        }

        return status;
    }

    public int getGuidancePos(Point position, Point real_size) {
        // Native code fills four ints: slots 0 and 1 become position, and 2 and 3 become
        // real_size. For example, {120, 40, 800, 600} gives position (120, 40) and real_size (800,
        // 600).
        int[] native_points = new int[4];
        int status = Error.MORPHO_ERROR_STATE;

        if (mNative != 0) {
            status = nativeGetGuidancePos(mNative, native_points);
            // The Points are set whenever a handle exists, whatever status came back, so callers
            // should check the status first; slots native code did not write stay 0, as a new int
            // array starts zeroed.
            position.set(native_points[0], native_points[1]);
            real_size.set(native_points[2], native_points[3]);
        }

        return status;
    }

    public int getGuidancePos4(Point left, Point top, Point right, Point bottom, Point real_size) {
        // Five points of two ints each, ten slots in all: 0-1 left, 2-3 top, 4-5 right, 6-7
        // bottom, 8-9 real_size.
        int guide_size = 5;
        int[] native_points = new int[guide_size * 2];
        int status = Error.MORPHO_ERROR_STATE;

        if (mNative != 0) {
            status = nativeGetGuidancePos4(mNative, native_points);
            // As in getGuidancePos, all five Points are written whenever a handle exists,
            // regardless of the status the native call returned.
            left.set(native_points[0], native_points[1]);
            top.set(native_points[2], native_points[3]);
            right.set(native_points[4], native_points[5]);
            bottom.set(native_points[6], native_points[7]);
            real_size.set(native_points[8], native_points[9]);
        }

        return status;
    }

    /**
     * 入力画像サイズと出力画像サイズを取得する
     * 
     * @param input 入力画像サイズ
     * @param output 出力画像サイズ
     * @return MORPHO_OK or エラーコード
     */
    public int getImageSize(MorphoPanorama.ImageSize input, MorphoPanorama.ImageSize output) {
        // Each array holds width then height, e.g. {640, 480} becomes setSize(640, 480).
        int[] native_input = new int[2];
        int[] native_output = new int[2];
        int status = Error.MORPHO_ERROR_STATE;

        if (mNative != 0) {
            status = nativeGetImageSize(mNative, native_input, native_output);
            // input and output are updated whenever a handle exists, even if status is an error.
            input.setSize(native_input[0], native_input[1]);
            output.setSize(native_output[0], native_output[1]);
        }

        return status;
    }

    public int saveOutputJpeg(String imagePath, Rect bounding_rect, int quality) {
        // Convenience overload that passes empty thumbnail path and name and false for
        // overwriteDefaultThumbnail to the six-argument form.
        return saveOutputJpeg(imagePath, bounding_rect, quality, "", "", false);
    }

    public int getOutputImage(byte[] image, Rect bounding_rect, String imagePath, String thumbPath, boolean overwriteDefaultThumbnail) {
        int status = Error.MORPHO_ERROR_STATE;

        if (mNative != 0) {
            // The Rect is unpacked into four ints and read only when a native object exists, so a
            // null bounding_rect throws NullPointerException only in that case.
            status = nativeGetOutputImage(mNative, image, bounding_rect.left, bounding_rect.top, bounding_rect.right, bounding_rect.bottom, imagePath, thumbPath, overwriteDefaultThumbnail);
        }

        return status;
    }

    public int saveOutputJpeg(String file_path, Rect bounding_rect, int quality, String thumbnail_path, String thumbnail_filename, boolean overwriteDefaultThumbnail) {
        int status = Error.MORPHO_ERROR_STATE;

        if (mNative != 0) {
            // Same unpacking as getOutputImage; quality and the thumbnail arguments reach the
            // native encoder unchanged.
            status = nativeSaveOutputJpeg(mNative, file_path, bounding_rect.left, bounding_rect.top, bounding_rect.right, bounding_rect.bottom, quality, thumbnail_path, thumbnail_filename, overwriteDefaultThumbnail);
        }

        return status;
    }

    /**
     * Mutable holder of capture settings with public fields; the fields marked [out] are meant to
     * be filled by the library rather than by the caller.
     */
    public static class InitParam {
        /** 撮影モード */
        public int mode;

        /** 出力画像フォーマット */
        public String format;

        /** 撮影方向(DIRECTION_HORIZONTAL, DIRECTION_VERTICAL, etc.) */
        public int direction;

        /** API parameter : プレビューサイズ */
        public int preview_width;

        /** API parameter : プレビューサイズ */
        public int preview_height;

        /** API parameter : 静止画サイズ */
        public int still_width;

        /** API parameter : 静止画サイズ */
        public int still_height;

        /** API parameter : 理論画角 */
        public double angle_of_view_degree;

        /** API parameter : プレビュー縮小率 */
        public int preview_shrink_ratio;

        /** プレビュー画像入力幅 */
        public int preview_img_width;

        /** プレビュー画像入力高さ */
        public int preview_img_height;

        /** 出力画像幅[out] */
        public int dst_img_width;

        /** 出力画像高さ[out] */
        public int dst_img_height;

        /** 出力画像の回転 */
        public int output_rotation;

        /** プレビュー画像の回転 */
        public int preview_rotation;

        /** 現在のプレビュー画像を描画するか */
        public int draw_cur_image;
        
        public int use_threshold;
        public int far_threshold;

        @Override
        public String toString() {
            // Lists every field in declaration order for logging; format is single-quoted, so an
            // empty value stays visible and a null one prints as 'null'.
            return "InitParam{" +
                    "mode=" + mode +
                    ", format='" + format + '\'' +
                    ", direction=" + direction +
                    ", preview_width=" + preview_width +
                    ", preview_height=" + preview_height +
                    ", still_width=" + still_width +
                    ", still_height=" + still_height +
                    ", angle_of_view_degree=" + angle_of_view_degree +
                    ", preview_shrink_ratio=" + preview_shrink_ratio +
                    ", preview_img_width=" + preview_img_width +
                    ", preview_img_height=" + preview_img_height +
                    ", dst_img_width=" + dst_img_width +
                    ", dst_img_height=" + dst_img_height +
                    ", output_rotation=" + output_rotation +
                    ", preview_rotation=" + preview_rotation +
                    ", draw_cur_image=" + draw_cur_image +
                    ", use_threshold=" + use_threshold +
                    ", far_threshold=" + far_threshold +
                    '}';
        }
    }

    // このクラス内で実際に実装されたnativeメソッド
    private native long createNativeObject();

    /**
     * Must run at most once per handle; finish ensures this by zeroing mNative right after calling
     * it.
     */
    private native void deleteNativeObject(long instance);

    private native int nativeAttachPreview(long instance, byte[] image, int image_size, int[] preview_size, long attached_id, int[] current_direction, Bitmap bitmap);

    private native int nativeAttachStillImage(long instance, byte[] image, int image_size);

    private native int nativeAttachStillImageExt(long instance, ByteBuffer buffer, int image_size);

    private native int nativeAttachStillImageRaw(long instance, ByteBuffer buffer, int record_id, long raw, MetaData meta_data);

    private native int nativeEnd(long instance);

    private native int nativeFinish(long instance);

    private native int nativeInitialize(long instance, CaptureInitParam param, int[] dst_img_size);

    private native int nativeSaveOutputJpeg(long instance, String filePath, int left, int top, int right, int bottom, int quality, String thumbFilePath, String thumbFileName, boolean overwriteDefaultThumbnail);

    private native int nativeSetParam(long instance, CaptureInitParam param);

    private native int nativeStart(long instance);

    /**
     * These static natives take no handle and so need no instance.
     */
    private native static int nativeCalcImageSize(CaptureInitParam param, double measure_ratio);

    private native static int nativeSaveJpeg(String filePath, byte[] data, String fileName, int width, int height, int format);

    private native static int nativeDecodeJpeg(String file_path, byte[] data, String filepath, int width, int height);

    private native static String nativeGetVersion();

    private native int nativeSetAngleMatrix(long instance, double[] transform, int attached_id);

    private native int nativeAddSensorData(long instance, SensorData sensor_data, int attached_id);

    private native int nativeAddStillMetaData(long instance, MetaData meta_data);

    private native int nativeGetCurrentDirection(long instance, int[] direction);

    private native int nativeGetGuidancePos(long instance, int[] positions);

    private native int nativeGetGuidancePos4(long instance, int[] positions);

    private native int nativeGetBoundingRect(long instance, int[] rect);

    private native int nativeGetClippingRect(long instance, int[] rect);

    private native int nativeGetImageSize(long instance, int[] input, int[] output);

    private final native int nativeGetOutputImage(long instance, byte[] image, int left, int top, int right, int bottom, String thumbnail_file_path, String thumbnail_file_name, boolean overwriteDefaultThumbnail);
}

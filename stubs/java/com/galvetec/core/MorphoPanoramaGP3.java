/*
 * Calls must follow a fixed order. initialize checks the input size and writes an even,
 * quarter-size preview size back into the param. start (given a param from initialize or
 * setRunParams) records the frame size. Each attach repacks the three strided YUV planes into one
 * w*h*3/2 semiplanar buffer that replaces the previous one. end reports that frame's full bounds,
 * and the output methods read from it. A call made before its step returns ERROR_STATE, and finish
 * or deleteObject drop the frame. The static helpers move packed 4:2:0 bytes between arrays,
 * CaptureImage planes, ARGB bitmaps and JPEG output.
 */
package com.galvetec.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;

import com.galvetec.app.sdk.CaptureImage;
import com.galvetec.app.sdk.InitParam;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Stand-in for the vendor's native panorama engine (GP3; no registry serves it, and its native
 * library is not available): it keeps the frames attached to it, and the "panorama" it gives back
 * is the last frame, packed in the input's chroma order (YVU420_SEMIPLANAR gives NV21, else NV12).
 * Results: 0 for success; ERROR_STATE when called out of order, ERROR_PARAM for bad arguments.
 */
public class MorphoPanoramaGP3 {
    public static final int ERROR_PARAM = 0x80000001;
    public static final int ERROR_STATE = 0x80000002;

    public static class GalleryInfoData {
        public int fullWidth;
        public int fullHeight;
        public int croppedWidth;
        public int croppedHeight;
        public int croppedLeft;
        public int croppedTop;
    }

    public static class GravityParam {
        public double x;
        public double y;
        public double z;
    }

    private InitParam mParam;
    private String mInputFormat = "YVU420_SEMIPLANAR";
    private boolean mStarted;
    private boolean mAttachEnabled = true;
    private long mAttachCount;
    private byte[] mFrame;
    private int mFrameWidth;
    private int mFrameHeight;
    private Bitmap mPreviewBitmap;
    private Rect mOutputRect;
    private final GravityParam mGravity = new GravityParam();
    private double[] mRotationVector;
    private int mGyroscopeSamples;

    public MorphoPanoramaGP3() {
    }

    /** Checks the input size and writes the preview size (a quarter of the input, even) into param. */
    public int initialize(InitParam param) {
        if (param == null || param.input_width <= 0 || param.input_height <= 0) {
            return ERROR_PARAM;
        }
        mParam = param;
        if (param.input_format != null) {
            mInputFormat = param.input_format;
        }
        param.preview_img_width = Math.max(2, param.input_width / 4 & ~1);
        param.preview_img_height = Math.max(2, param.input_height / 4 & ~1);
        mAttachCount = 0;
        mFrame = null;
        return 0;
    }

    public int setRunParams(InitParam param) {
        if (param == null) {
            return ERROR_PARAM;
        }
        mParam = param;
        return 0;
    }

    public int finish() {
        mStarted = false;
        mFrame = null;
        mOutputRect = null;
        return 0;
    }

    public int deleteObject() {
        finish();
        mParam = null;
        return 0;
    }

    public int start(int width, int height) {
        if (mParam == null) {
            return ERROR_STATE;
        }
        if (width <= 0 || height <= 0) {
            return ERROR_PARAM;
        }
        mFrameWidth = width;
        mFrameHeight = height;
        mStarted = true;
        return 0;
    }

    public void setAttachEnabled(boolean enabled) {
        mAttachEnabled = enabled;
    }

    /**
     * Keeps the frame as packed 4:2:0 bytes, draws its luma into the preview bitmap and reports the
     * frame centre in cur_center. attach_status[0] becomes 1 when the frame was taken.
     */
    public int attach(ByteBuffer y, ByteBuffer u, ByteBuffer v, int yRowStride, int uRowStride, int vRowStride,
                      int yPixelStride, int uPixelStride, int vPixelStride, double[] cur_center, int[] attach_status) {
        if (!mStarted) {
            return ERROR_STATE;
        }
        if (y == null || u == null || v == null) {
            return ERROR_PARAM;
        }
        if (!mAttachEnabled) {
            if (attach_status != null && attach_status.length > 0) attach_status[0] = 0;
            return 0;
        }
        int w = mFrameWidth, h = mFrameHeight;
        byte[] frame = new byte[w * h * 3 / 2];
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                frame[r * w + c] = y.get(r * yRowStride + c * yPixelStride);
            }
        }
        boolean nv21 = "YVU420_SEMIPLANAR".equals(mInputFormat);
        for (int r = 0; r < h / 2; r++) {
            for (int c = 0; c < w / 2; c++) {
                byte cu = u.get(r * uRowStride + c * uPixelStride);
                byte cv = v.get(r * vRowStride + c * vPixelStride);
                int o = w * h + r * w + 2 * c;
                frame[o] = nv21 ? cv : cu;
                frame[o + 1] = nv21 ? cu : cv;
            }
        }
        mFrame = frame;
        mAttachCount++;
        if (mPreviewBitmap != null) {
            drawPreview(frame, w, h, mPreviewBitmap);
        }
        if (cur_center != null && cur_center.length >= 2) {
            cur_center[0] = w / 2.0;
            cur_center[1] = h / 2.0;
        }
        if (attach_status != null && attach_status.length > 0) attach_status[0] = 1;
        return 0;
    }

    private static void drawPreview(byte[] frame, int w, int h, Bitmap bmp) {
        int bw = bmp.getWidth(), bh = bmp.getHeight();
        int[] pixels = new int[bw * bh];
        for (int r = 0; r < bh; r++) {
            for (int c = 0; c < bw; c++) {
                int l = frame[(r * h / bh) * w + (c * w / bw)] & 0xff;
                pixels[r * bw + c] = 0xff000000 | (l << 16) | (l << 8) | l;
            }
        }
        bmp.setPixels(pixels, 0, bw, 0, 0, bw, bh);
    }

    /** Ends the stitch: the clipping rectangle {left, top, right, bottom} is the whole last frame. */
    public int end(int[] rect, int mode, double hwDegree) {
        if (!mStarted || mFrame == null) {
            return ERROR_STATE;
        }
        if (rect == null || rect.length < 4) {
            return ERROR_PARAM;
        }
        rect[0] = 0;
        rect[1] = 0;
        rect[2] = mFrameWidth;
        rect[3] = mFrameHeight;
        mStarted = false;
        return 0;
    }

    public int setPreviewImageSize(int width, int height, Bitmap bitmap) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return ERROR_PARAM;
        }
        mPreviewBitmap = bitmap;
        return 0;
    }

    public int setInitialRotationByGravity(double x, double y, double z) {
        mGravity.x = x;
        mGravity.y = y;
        mGravity.z = z;
        return 0;
    }

    public int setGyroscopeData(MorphoSensorFusion.SensorData[] data) {
        if (data == null) {
            return ERROR_PARAM;
        }
        mGyroscopeSamples += data.length;
        return 0;
    }

    public int setRotationVector(double[] values) {
        if (values == null) {
            return ERROR_PARAM;
        }
        mRotationVector = values.clone();
        return 0;
    }

    public String getVersion() {
        return "host stand-in";
    }

    public String getInputImageFormat() {
        return mInputFormat;
    }

    public int setInputImageFormat(String format) {
        if (!"YVU420_SEMIPLANAR".equals(format) && !"YUV420_SEMIPLANAR".equals(format)) {
            return ERROR_PARAM;
        }
        mInputFormat = format;
        return 0;
    }

    public long getAttachCount() {
        return mAttachCount;
    }

    public int createNativeOutputInfo() {
        return 0;
    }

    public int deleteNativeOutputInfo() {
        mOutputRect = null;
        return 0;
    }

    public int createOutputImage(Rect rect) {
        if (mFrame == null) {
            return ERROR_STATE;
        }
        if (rect == null || rect.isEmpty() || rect.right > mFrameWidth || rect.bottom > mFrameHeight) {
            return ERROR_PARAM;
        }
        mOutputRect = new Rect(rect);
        return 0;
    }

    /** The direction the shot was set up with. */
    public int getDirection() {
        return mParam != null ? mParam.direction : 0;
    }

    public int getOutputImageSize(int[] size) {
        if (mFrame == null) {
            return ERROR_STATE;
        }
        Rect r = mOutputRect != null ? mOutputRect : new Rect(0, 0, mFrameWidth, mFrameHeight);
        size[0] = r.width();
        size[1] = r.height();
        return 0;
    }

    /** Copies the clipping rectangle of the last frame, packed, into out. */
    public int getOutputImage(byte[] out, Rect clip) {
        if (mFrame == null) {
            return ERROR_STATE;
        }
        int left = clip.left & ~1, top = clip.top & ~1;
        int cw = clip.width() & ~1, ch = clip.height() & ~1;
        if (cw <= 0 || ch <= 0 || left + cw > mFrameWidth || top + ch > mFrameHeight || out.length < cw * ch * 3 / 2) {
            return ERROR_PARAM;
        }
        int w = mFrameWidth, h = mFrameHeight;
        for (int r = 0; r < ch; r++) {
            System.arraycopy(mFrame, (top + r) * w + left, out, r * cw, cw);
        }
        for (int r = 0; r < ch / 2; r++) {
            System.arraycopy(mFrame, w * h + (top / 2 + r) * w + left, out, cw * ch + r * cw, cw);
        }
        return 0;
    }

    public int getImage(byte[] out, Rect clip) {
        return getOutputImage(out, clip);
    }

    /** Mean luma of the image over mid grey: the brightness gain of the frame. */
    public double getGain(Image image) {
        ByteBuffer y = image.getPlanes()[0].getBuffer();
        long sum = 0;
        int n = y.remaining();
        for (int i = 0; i < n; i++) {
            sum += y.get(y.position() + i) & 0xff;
        }
        return n == 0 || sum == 0 ? 1.0 : 128.0 * n / sum;
    }

    /** Copies packed 4:2:0 bytes into the image's planes. */
    public static int renderByteBuffer(ByteBuffer buffer, CaptureImage image) {
        byte[] data = new byte[buffer.remaining()];
        buffer.duplicate().get(data);
        return renderByteArrayForEncoder(data, image);
    }

    public static int renderByteArrayForEncoder(byte[] array, CaptureImage image) {
        ByteBuffer[] planes = image.getByteBuffer();
        int[] rs = image.getRowStride();
        int[] ps = image.getPixelStride();
        int w = image.getWidth(), h = image.getHeight();
        if (planes == null || array.length < w * h * 3 / 2) {
            return ERROR_PARAM;
        }
        boolean nv21 = "YVU420_SEMIPLANAR".equals(image.getImageFormat());
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                planes[0].put(r * rs[0] + c * ps[0], array[r * w + c]);
            }
        }
        for (int r = 0; r < h / 2; r++) {
            for (int c = 0; c < w / 2; c++) {
                int o = w * h + r * w + 2 * c;
                planes[1].put(r * rs[1] + c * ps[1], array[nv21 ? o + 1 : o]);
                planes[2].put(r * rs[2] + c * ps[2], array[nv21 ? o : o + 1]);
            }
        }
        return 0;
    }

    /** The descriptor is not readable without native code; -1 says so. */
    public static int getFD(FileDescriptor fd) {
        return fd != null && fd.valid() ? 0 : -1;
    }

    /** Saves the single frame as a JPEG, as a shot that did not become a panorama. */
    public static int saveNotPanorama(CaptureImage image, FileDescriptor fd) {
        try (OutputStream out = new FileOutputStream(fd)) {
            return writeJpeg(image, out);
        } catch (IOException e) {
            return ERROR_PARAM;
        }
    }

    public static int saveNotPanorama(CaptureImage image, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            return writeJpeg(image, out);
        } catch (IOException e) {
            return ERROR_PARAM;
        }
    }

    private static int writeJpeg(CaptureImage image, OutputStream out) {
        int w = image.getWidth(), h = image.getHeight();
        byte[] nv21 = new byte[w * h * 3 / 2];
        ByteBuffer[] planes = image.getByteBuffer();
        int[] rs = image.getRowStride();
        int[] ps = image.getPixelStride();
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                nv21[r * w + c] = planes[0].get(r * rs[0] + c * ps[0]);
            }
        }
        for (int r = 0; r < h / 2; r++) {
            for (int c = 0; c < w / 2; c++) {
                nv21[w * h + r * w + 2 * c] = planes[2].get(r * rs[2] + c * ps[2]);
                nv21[w * h + r * w + 2 * c + 1] = planes[1].get(r * rs[1] + c * ps[1]);
            }
        }
        return new YuvImage(nv21, ImageFormat.NV21, w, h, null).compressToJpeg(new Rect(0, 0, w, h), 95, out) ? 0 : ERROR_PARAM;
    }

    /** Sensor log conversion is a feature of the native engine; this stand-in does not offer it. */
    public static int convertSensorDataFile(String inputFolderPath, String fileName, Object instance) {
        return ERROR_STATE;
    }

    public static int yuv2Bitmap8888(byte[] yuv, int width, int height, Bitmap bmp, int bytePerPixel) {
        return toBitmap(yuv, width, height, bmp, false);
    }

    public static int yvu2Bitmap8888(byte[] yvu, int width, int height, Bitmap bmp, int bytePerPixel) {
        return toBitmap(yvu, width, height, bmp, true);
    }

    /** Packed 4:2:0 (chroma U first, or V first) to ARGB, BT.601 video range. */
    private static int toBitmap(byte[] data, int w, int h, Bitmap bmp, boolean vFirst) {
        if (data == null || bmp == null || data.length < w * h * 3 / 2) {
            return ERROR_PARAM;
        }
        int[] px = new int[w * h];
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                int o = w * h + (r / 2) * w + (c / 2) * 2;
                int yy = Math.max(0, (data[r * w + c] & 0xff) - 16) * 298;
                int cu = (data[vFirst ? o + 1 : o] & 0xff) - 128;
                int cv = (data[vFirst ? o : o + 1] & 0xff) - 128;
                int rr = clamp((yy + 409 * cv + 128) >> 8);
                int gg = clamp((yy - 100 * cu - 208 * cv + 128) >> 8);
                int bb = clamp((yy + 516 * cu + 128) >> 8);
                px[r * w + c] = 0xff000000 | (rr << 16) | (gg << 8) | bb;
            }
        }
        bmp.setPixels(px, 0, w, 0, 0, Math.min(w, bmp.getWidth()), Math.min(h, bmp.getHeight()));
        return 0;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}

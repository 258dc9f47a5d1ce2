/*
 * Reorients camera preview frames stored as planar YUV: a Y plane of width*height bytes, then a U
 * plane, then a V plane, each chroma plane being (width>>1)*(height>>1) bytes. transform uses the
 * frame's front flag, mirror flag and orientation in degrees to pick one of seven Java helpers, or
 * returns the frame's buffer when no change is needed. Each helper builds a new array of the input
 * length. transformYuvByNative instead sends a mirrored front NV12 frame through YuvUtil to
 * convert, mirror and convert back. Chroma sizes come from halving with shifts, so width and
 * height are expected to be even, and the 90 and 270 results are height pixels wide and width
 * pixels tall.
 */
package com.taltato.common.motion;

import com.taltato.common.motion.libyuv.util.YuvUtil;
import com.taltato.common.utils.LogUtil;

public class YuvTransform {

    private static final String TAG = "YuvTransform";

    /**
     * Only a front frame with mirroring set is changed; any other frame returns its buffer
     * untouched. transformBuffer must hold a full frame, because the result is written into it and
     * that same array is returned.
     */
    public static byte[] transformYuvByNative(PreviewFrame frame, byte[] transformBuffer) {
        if (frame.isFront() && frame.isMirror()) {
            int width = frame.getWidth();
            int height = frame.getHeight();
            byte[] srcData = frame.getBuffer();
            byte[] dstData = transformBuffer;
            // The two arrays swap roles at each step, so the frame's own buffer sits in the output
            // position of the mirror step and serves as scratch space; it no longer holds the
            // original NV12 bytes afterwards.
            YuvUtil.yuvNV12ToI420(srcData, width, height, dstData);
            YuvUtil.yuvMirrorI420LeftRight(dstData, width, height, srcData);
            YuvUtil.yuvI420ToNv12(srcData, width, height, dstData);
            return dstData;
        }
        return frame.getBuffer();
    }

    /**
     * Orientation must be exactly 0, 90, 180 or 270. Any other value logs the frame and returns
     * null, so callers must check the result. In the pass-through cases the result is whatever
     * getBuffer returns, not a new array, so writing to it writes to the frame's buffer.
     */
    public static byte[] transform(PreviewFrame frame) {
        byte[] outData;
        if (frame.isFront()) {
            if (frame.isMirror()) {
                switch (frame.getOrientation()) {
                    case 0:
                        outData = doMirror(frame.getBuffer(), frame.getWidth(), frame.getHeight());
                        break;
                    case 90:
                        outData = doMirrorRotate90(frame.getBuffer(), frame.getWidth(),
                                frame.getHeight());
                        break;
                    case 180:
                        outData = doMirrorRotate180(frame.getBuffer(), frame.getWidth(),
                                frame.getHeight());
                        break;
                    case 270:
                        outData = doMirrorRotate270(frame.getBuffer(), frame.getWidth(),
                                frame.getHeight());
                        break;
                    default:
                        outData = null;
                        LogUtil.e(TAG, "transform preview bytes, front mirror, frame = " + frame);
                }
            } else {
                // Unmirrored front frames use a shifted mapping: 0 gets a 180-degree turn and 180
                // passes through, while 90 and 270 match the back camera.
                switch (frame.getOrientation()) {
                    case 0:
                        outData = doRotate180(frame.getBuffer(), frame.getWidth(), frame.getHeight());
                        break;
                    case 90:
                        outData = doRotate90(frame.getBuffer(), frame.getWidth(), frame.getHeight());
                        break;
                    case 180:
                        outData = frame.getBuffer();
                        break;
                    case 270:
                        outData = doRotate270(frame.getBuffer(), frame.getWidth(), frame.getHeight());
                        break;
                    default:
                        outData = null;
                        LogUtil.e(TAG, "transform preview bytes, front, frame = " + frame);
                }
            }
        } else {
            switch (frame.getOrientation()) {
                case 0:
                    outData = frame.getBuffer();
                    break;
                case 90:
                    outData = doRotate90(frame.getBuffer(), frame.getWidth(), frame.getHeight());
                    break;
                case 180:
                    outData = doRotate180(frame.getBuffer(), frame.getWidth(), frame.getHeight());
                    break;
                case 270:
                    outData = doRotate270(frame.getBuffer(), frame.getWidth(), frame.getHeight());
                    break;
                default:
                    outData = null;
                    LogUtil.e(TAG, "transform preview bytes, frame = " + frame);
            }
        }
        return outData;
    }

    /**
     * Rotates clockwise. Output row i is source column i read from the bottom row upward. For
     * width 4 and height 2, output row 0 is source (row 1, col 0) followed by (row 0, col 0).
     */
    private static byte[] doRotate90(byte[] yuv, int width, int height) {
        byte[] rotatedYuv = new byte[yuv.length];
        int pos = 0;
        int yuvPos;
        for (int i = 0; i < width; i++) {
            // yuvPos restarts at the first byte of the last Y row for each column, then moves up
            // one row per output byte.
            yuvPos = width * height;
            yuvPos -= width;
            for (int j = 0; j < height; j++) {
                rotatedYuv[pos++] = yuv[yuvPos + i];
                yuvPos -= width;
            }
        }
        int wh = width * height;

        int uHeight = (height >> 1);
        int uWidth = (width >> 1);
        int uSize = uWidth * uHeight;
        // uvPos is the end of the U plane, so subtracting uWidth lands on the first byte of its
        // last row. The V pass repeats this from the end of the V plane.
        int uvPos = wh + uSize;

        for (int i = 0; i < uWidth; i++) {
            yuvPos = uvPos;
            yuvPos -= uWidth;
            for (int j = 0; j < uHeight; j++) {
                rotatedYuv[pos++] = yuv[yuvPos + i];
                yuvPos -= uWidth;
            }
        }
        uvPos += uSize;
        for (int i = 0; i < uWidth; i++) {
            yuvPos = uvPos;
            yuvPos -= uWidth;
            for (int j = 0; j < uHeight; j++) {
                rotatedYuv[pos++] = yuv[yuvPos + i];
                yuvPos -= uWidth;
            }
        }
        return rotatedYuv;
    }

    /**
     * Turns the frame 180 degrees by reversing each plane end to end. Each loop covers half a
     * plane and writes both mirrored positions at once.
     */
    private static byte[] doRotate180(byte[] yuv, int width, int height) {
        byte[] rotatedYuv = new byte[yuv.length];
        int wh = width * height;
        for (int i = 0; i < (wh >> 1); i++) {
            rotatedYuv[i] = yuv[wh - 1 - i];
            rotatedYuv[wh - 1 - i] = yuv[i];
        }
        // wch4 is one chroma plane size and wch42 is half of it. For width 4 and height 2 these
        // are 2 and 1, so the U loop sets rotatedYuv[8] from yuv[9] and rotatedYuv[9] from yuv[8].
        int wch4 = wh >> 2;
        int wch42 = wch4 >> 1;
        int pos = wh;
        for (int i = pos; i < (pos + wch42); i++) {
            // With pos equal to wh, the source index reduces to 2*wh + wch4 - 1 - i. For i = wh
            // this is the last U byte.
            rotatedYuv[i] = yuv[wh + wch4 - 1 - i + pos];
            rotatedYuv[wh + wch4 - 1 - i + pos] = yuv[i];
        }
        pos = wh + wch4;
        for (int i = pos; i < (pos + wch42); i++) {
            rotatedYuv[i] = yuv[wh + wch4 + wch4 - 1 - i + pos];
            rotatedYuv[wh + wch4 + wch4 - 1 - i + pos] = yuv[i];
        }
        return rotatedYuv;
    }

    /**
     * Rotates counterclockwise. Source columns are taken from right to left, each read top to
     * bottom, so output row 0 is the rightmost source column.
     */
    private static byte[] doRotate270(byte[] yuv, int width, int height) {
        byte[] rotatedYuv = new byte[yuv.length];
        int pos = 0;
        // 旋转Y
        for (int i = width - 1; i >= 0; i--) {
            int yPos = 0;
            for (int j = 0; j < height; j++) {
                rotatedYuv[pos++] = yuv[yPos + i];
                yPos += width;
            }
        }
        // 旋转U
        int wh = (width >> 1) * (height >> 1);
        int uHeight = height >> 1;
        int uWidth = width >> 1;
        // k is the start of the U plane. After the U pass it advances by one chroma plane size to
        // the start of V.
        int k = width * height;
        pos = k;
        for (int i = uWidth - 1; i >= 0; i--) {
            int yPos = k;
            for (int j = 0; j < uHeight; j++) {
                rotatedYuv[pos++] = yuv[yPos + i];
                yPos += uWidth;
            }
        }
        // 旋转V
        k += wh;
        pos = k;
        for (int i = uWidth - 1; i >= 0; i--) {
            int yPos = k;
            for (int j = 0; j < uHeight; j++) {
                rotatedYuv[pos++] = yuv[yPos + i];
                yPos += uWidth;
            }
        }
        return rotatedYuv;
    }

    /**
     * Flips every plane left to right by swapping byte j of each row with byte end - j. Only the
     * first m bytes of a row drive the loop, and each step writes both ends.
     */
    private static byte[] doMirror(byte[] yuv, int width, int height) {
        byte temp;
        byte[] rotatedYuv = new byte[yuv.length];
        // 镜像Y
        int pos = 0;
        int end = width + pos - 1;
        int m = width / 2;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < m; j++) {
                temp = yuv[pos + j];
                rotatedYuv[pos + j] = yuv[end - j];
                rotatedYuv[end - j] = temp;
            }
            pos += width;
            // end is recomputed after pos moves, so it points at the last byte of the new row.
            end = pos + width - 1;
        }
        // 镜像U
        int uWidth = width >> 1;
        int uHeight = height >> 1;
        // pos now equals width*height, the start of U. m becomes half the chroma row length.
        end = pos + uWidth - 1;
        m = uWidth >> 1;
        for (int i = 0; i < uHeight; i++) {
            for (int j = 0; j < m; j++) {
                temp = yuv[pos + j];
                rotatedYuv[pos + j] = yuv[end - j];
                rotatedYuv[end - j] = temp;
            }
            pos += uWidth;
            end = pos + uWidth - 1;
        }
        // 镜像V
        end = pos + uWidth - 1;
        for (int i = 0; i < uHeight; i++) {
            for (int j = 0; j < m; j++) {
                temp = yuv[pos + j];
                rotatedYuv[pos + j] = yuv[end - j];
                rotatedYuv[end - j] = temp;
            }
            pos += uWidth;
            end = pos + uWidth - 1;
        }
        return rotatedYuv;
    }

    /**
     * Same as mirroring left to right and then applying doRotate90. Output row r is source column
     * width-1-r read bottom to top, so the output begins with the bottom-right source pixel.
     */
    private static byte[] doMirrorRotate90(byte[] yuv, int width, int height) {

        byte[] rotatedYuv = new byte[yuv.length];
        int pos = 0;
        int yuvPos;
        for (int i = width - 1; i >= 0; i--) {
            yuvPos = width * height;
            yuvPos -= width;
            for (int j = 0; j < height; j++) {
                rotatedYuv[pos++] = yuv[yuvPos + i];
                yuvPos -= width;
            }
        }
        int wh = width * height;

        int uHeight = (height >> 1);
        int uWidth = (width >> 1);
        int uSize = uWidth * uHeight;
        int uvPos = wh + uSize;

        // Chroma follows the same pattern, walking U and then V columns from right to left,
        // starting at the last row of each plane.
        for (int i = uWidth - 1; i >= 0; i--) {
            yuvPos = uvPos;
            yuvPos -= uWidth;
            for (int j = 0; j < uHeight; j++) {
                rotatedYuv[pos++] = yuv[yuvPos + i];
                yuvPos -= uWidth;
            }
        }
        uvPos += uSize;
        for (int i = uWidth - 1; i >= 0; i--) {
            yuvPos = uvPos;
            yuvPos -= uWidth;
            for (int j = 0; j < uHeight; j++) {
                rotatedYuv[pos++] = yuv[yuvPos + i];
                yuvPos -= uWidth;
            }
        }
        return rotatedYuv;
    }

    /**
     * A mirror plus a 180-degree turn is a vertical flip. Each plane's rows are therefore copied
     * whole, in reverse row order, with System.arraycopy.
     */
    private static byte[] doMirrorRotate180(byte[] yuv, int width, int height) {
        int index;
        int index2 = width * height;

        byte[] rotatedYuv = new byte[yuv.length];
        // index starts one row before 0 and index2 starts at the end of Y, because both step
        // before each copy. Output row 0 thus comes from the last source row.
        index = -width;

        for (int i = 0; i < height; i++) {
            index2 -= width;
            index += width;
            System.arraycopy(yuv, index2, rotatedYuv, index, width);
        }

        int width2 = (width >> 1);
        int uHeight = (height >> 1);

        int wh = width * height;
        int wh2 = ((width >> 1) * (height >> 1));
        index2 = wh + (wh2);
        // Starting at wh - width2, the first increment puts index at the first U byte, while
        // index2 drops to the start of the last U row.
        index = wh - width2;
        for (int i = 0; i < uHeight; i++) {
            index2 -= width2;
            index += width2;
            System.arraycopy(yuv, index2, rotatedYuv, index, width2);
        }

        index2 = wh + (wh2);
        index2 += wh2;
        // V uses the same scheme: index2 starts at the end of the V plane and index starts one
        // chroma row before V's start.
        index = wh + wh2 - width2;
        for (int i = 0; i < uHeight; i++) {
            index2 -= width2;
            index += width2;
            System.arraycopy(yuv, index2, rotatedYuv, index, width2);
        }
        return rotatedYuv;
    }

    /**
     * Same as mirroring left to right and then applying doRotate270, which is a transpose. Output
     * row i is source column i read top to bottom, so pixel (row r, col c) moves to (row c, col
     * r).
     */
    private static byte[] doMirrorRotate270(byte[] yuv, int width, int height) {

        byte[] rotatedYuv = new byte[yuv.length];
        int pos = 0;
        // 旋转Y
        for (int i = 0; i < width; i++) {
            int yPos = 0;
            for (int j = 0; j < height; j++) {
                rotatedYuv[pos++] = yuv[yPos + i];
                yPos += width;
            }
        }
        // 旋转U
        int wh = (width >> 1) * (height >> 1);
        int uHeight = height >> 1;
        int uWidth = width >> 1;
        int k = width * height;
        pos = k;
        for (int i = 0; i < uWidth; i++) {
            int yPos = k;
            for (int j = 0; j < uHeight; j++) {
                rotatedYuv[pos++] = yuv[yPos + i];
                yPos += uWidth;
            }
        }
        // 旋转V
        k += wh;
        pos = k;
        for (int i = 0; i < uWidth; i++) {
            int yPos = k;
            for (int j = 0; j < uHeight; j++) {
                rotatedYuv[pos++] = yuv[yPos + i];
                yPos += uWidth;
            }
        }
        return rotatedYuv;
    }
}

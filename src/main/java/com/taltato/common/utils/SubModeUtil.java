/*
 * Static helpers that copy camera frames out of android.media.Image planes into flat byte arrays
 * (JPEG, packed raw, NV21, NV12, I420, P010). They also mirror or alpha-blend such arrays in
 * place, turn a Bitmap into NV21, and write arrays, text lines or bitmaps to files. Most Image
 * readers walk the plane buffers row by row when a row stride is larger than the packed width.
 * They rewind the plane buffers afterwards, so a later reader of the same Image starts again at
 * position zero. Callers mostly supply the destination array and must size it for the target
 * layout. The dump helpers chain imageToNV21, nv21ToJpeg and saveData to write under the context
 * cache directory.
 */
package com.taltato.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.CamcorderProfile;
import android.media.Image;
import android.os.Build;

import com.taltato.common.ImageBuffer;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class SubModeUtil {
    private static final String TAG = "SubModeUtil";

    /**
     * Copies all of plane 0 into a new array and returns null for a null image. For a JPEG Image
     * that plane holds the compressed stream. The nanosecond timestamp is divided by 1000, so
     * 33,000,000 becomes 33,000 microseconds.
     */
    public static JpegData getJpegData(Image in_imgInt) {
        if (in_imgInt == null){
            LogUtil.w(TAG, "get jpeg data, image = " + in_imgInt);
            return null;
        }
        int l_Img_w = in_imgInt.getWidth();
        int l_Img_h = in_imgInt.getHeight();
        Image.Plane[] p_img = in_imgInt.getPlanes();
        ByteBuffer buffer = p_img[0].getBuffer();
        // The array is sized by capacity, not remaining, so the buffer must be at position zero;
        // otherwise get throws BufferUnderflowException.
        byte[] imgByte = new byte[buffer.capacity()];
        //拷贝JPG数据到数组中
        buffer.get(imgByte);
        // clear sets position back to zero and limit to capacity, so the same plane can be read
        // again later.
        buffer.clear();
        long l_timeStamp = in_imgInt.getTimestamp() / 1000;
        return new JpegData(imgByte, l_timeStamp, l_Img_w, l_Img_h);
    }

    /**
     * @param in_imgInt image
     * @param buffer    reuse address
     * @return RawData
     */
    public static RawData getRawData(Image in_imgInt, byte[] buffer) {
        // Packs plane 0 into rows of exactly width*pixelStride bytes, dropping the row padding.
        // The caller's array is reused only when it holds at least width*height*pixelStride bytes;
        // otherwise a new one is allocated. So the caller must use the array inside the returned
        // RawData, not assume its own was filled.
        if (in_imgInt == null){
            LogUtil.w(TAG, "[getRawData]: image = " + in_imgInt);
            return null;
        }
        Image.Plane[] p_img = in_imgInt.getPlanes();
        ByteBuffer buffer_p = p_img[0].getBuffer();
        long l_timeStamp = in_imgInt.getTimestamp() / 1000;
        int l_Img_w = in_imgInt.getWidth();
        int l_Img_h = in_imgInt.getHeight();
        int rowStride = in_imgInt.getPlanes()[0].getRowStride();
        int pixelStride = in_imgInt.getPlanes()[0].getPixelStride();
        LogUtil.i(TAG, "getRawData: getWidth=" + in_imgInt.getWidth() + ", rowStride=" + rowStride + ", pixelStride=" + pixelStride);
        // For a 4000x3000 frame with pixelStride 2 the needed size is 4000*3000*2 = 24,000,000
        // bytes; a shorter or null array is replaced.
        if (buffer == null || buffer.length < l_Img_w * l_Img_h * pixelStride) {
            LogUtil.v(TAG, "getRawData malloc:" + (l_Img_w * l_Img_h * pixelStride));
            buffer = new byte[l_Img_w * l_Img_h * pixelStride];
        }
        //拷贝RAW数据到数组中
        byte[] raw_buffer = buffer;
        buffer_p.rewind();
        // 按行填充byte数组
        for (int h = 0; h < in_imgInt.getHeight(); h++) {
            // Source rows start every rowStride bytes, destination rows every pixelStride*width
            // bytes. With width 4000, pixelStride 2 and rowStride 8064, each row copies 8000 bytes
            // and skips 64 bytes of padding.
            buffer_p.position(rowStride * h);
            buffer_p.get(raw_buffer, pixelStride * h * in_imgInt.getWidth(), pixelStride * in_imgInt.getWidth());
        }
        return new RawData(raw_buffer, l_timeStamp, l_Img_w, l_Img_h);

    }

    /**
     * @param in_imgInt image
     * @param buffer    reuse address
     * @return ImageBuffer data
     */
    public static ImageBuffer getRawBuffer(Image in_imgInt, byte[] buffer) {
        // Same row packing and buffer reuse rule as getRawData. It also rewinds plane 0 afterwards
        // and tags the result with the Image's format code.
        if (in_imgInt == null){
            LogUtil.w(TAG, "[getRawData]: image = " + in_imgInt);
            return null;
        }
        Image.Plane[] p_img = in_imgInt.getPlanes();
        ByteBuffer buffer_p = p_img[0].getBuffer();
        long l_timeStamp = in_imgInt.getTimestamp() / 1000;
        int l_Img_w = in_imgInt.getWidth();
        int l_Img_h = in_imgInt.getHeight();
        int rowStride = in_imgInt.getPlanes()[0].getRowStride();
        int pixelStride = in_imgInt.getPlanes()[0].getPixelStride();
        LogUtil.i(TAG, "getRawData: getWidth=" + in_imgInt.getWidth() + ", rowStride=" + rowStride + ", pixelStride=" + pixelStride);
        if (buffer == null || buffer.length < l_Img_w * l_Img_h * pixelStride) {
            LogUtil.v(TAG, "getRawData malloc:" + (l_Img_w * l_Img_h * pixelStride));
            buffer = new byte[l_Img_w * l_Img_h * pixelStride];
        }
        //拷贝RAW数据到数组中
        byte[] raw_buffer = buffer;
        buffer_p.rewind();
        // 按行填充byte数组
        for (int h = 0; h < in_imgInt.getHeight(); h++) {
            buffer_p.position(rowStride * h);
            buffer_p.get(raw_buffer, pixelStride * h * in_imgInt.getWidth(), pixelStride * in_imgInt.getWidth());
        }
        // Leaves plane 0 at position zero so another reader of this Image begins at the first row.
        buffer_p.rewind();
        return new ImageBuffer(in_imgInt.getFormat(),l_Img_w, l_Img_h,raw_buffer,l_timeStamp);

    }
    /**
     * Splits a packed frame into two direct native-order buffers: the first width*height bytes,
     * then everything after them. A 640x480 frame of 460,800 bytes gives 307,200 and 153,600
     * bytes. Both buffers come back with position at their end after put, so a reader must flip or
     * rewind them first.
     */
    public static ByteBuffer[] getYuvByteBuffers(byte[] data, int width, int height) {
        if (data == null) {
            // throw null raises a NullPointerException when no array is given.
            throw null;
        }
        int Y_size = width * height;
        ByteBuffer Y_buffer = ByteBuffer.allocateDirect(Y_size).order(ByteOrder.nativeOrder());
        Y_buffer.put(data, 0, Y_size);
        ByteBuffer UV_buffer = ByteBuffer.allocateDirect(data.length - Y_size).order(ByteOrder.nativeOrder());
        UV_buffer.put(data, Y_size, data.length - Y_size);
        return new ByteBuffer[]{Y_buffer, UV_buffer};
    }

    /**
     * Mirrors an NV21 frame horizontally in place. Each luma row is reversed byte by byte. Each
     * chroma row of w bytes is reversed in two-byte pairs, so the byte order inside a pair is
     * kept. For w = 8, pairs P0 P1 P2 P3 become P3 P2 P1 P0: bytes 0,1 swap with 6,7, then 2,3
     * with 4,5, then srcPos 4 passes dstPos 2 and the row ends.
     */
    public static void doNv21Mirror(byte[] data, int w, int h) {
        // y分量：Y数据直接水平左右镜像
        int bytePerPixel = 1;// y分量:1 uv分量：2

        int rowIndex = 0;
        int rowStart = 0;
        while (rowIndex < h) {
            byte tmp;
            rowStart = rowIndex * bytePerPixel * w;
            // dstPos starts on the last byte of the row; swapping stops when the two ends meet, so
            // an odd middle byte stays put.
            int srcPos = rowStart, dstPos = rowStart + bytePerPixel * (w - 1);
            //交换数组的首位数值
            while (srcPos < dstPos) {
                tmp = data[srcPos];
                data[srcPos] = data[dstPos];
                data[dstPos] = tmp;
                srcPos += bytePerPixel;
                dstPos -= bytePerPixel;
            }
            ++rowIndex;
        }

        // uv分量：UV两个像素值看成一组，按组左右交换
        bytePerPixel = 2;// y分量:1 uv分量：2
        rowIndex = 0;
        // The chroma block starts right after w*h luma bytes and has h/2 rows of w bytes; with odd
        // h the last half row is not touched.
        rowStart = w * h;
        while (rowIndex < h / 2) {
            byte tmp;
            int srcPos = rowStart, dstPos = rowStart + w - bytePerPixel;
            //交换数组的首位数值
            while (srcPos < dstPos) {
                tmp = data[srcPos];
                data[srcPos] = data[dstPos];
                data[dstPos] = tmp;
                srcPos += 1;
                dstPos += 1;

                tmp = data[srcPos];
                data[srcPos] = data[dstPos];
                data[dstPos] = tmp;
                srcPos += 1;
                // After the pair swap, srcPos has moved right by two and dstPos left by two, so
                // dstPos lands on the start of the previous pair.
                dstPos -= 3;
            }

            ++rowIndex;
            rowStart += w;
        }
    }

    /**
     * Mirrors an I420 frame in place. Luma rows are reversed as in doNv21Mirror, then each row of
     * the U plane and the V plane, both (w/2)x(h/2), is reversed in the same pass.
     */
    public static void doI420Mirror(byte[] data, int w, int h) {
        // y分量:Y数据直接水平左右镜像
        int rowIndex = 0;
        int rowStart = 0;
        while (rowIndex < h) {
            byte tmp;
            rowStart = rowIndex * w;
            int srcPos = rowStart, dstPos = rowStart + (w - 1);
            //交换数组的首位数值
            while (srcPos < dstPos) {
                tmp = data[srcPos];
                data[srcPos] = data[dstPos];
                data[dstPos] = tmp;
                srcPos = srcPos + 1;
                dstPos = dstPos - 1;
            }
            ++rowIndex;
        }

        // uv分量：U、V分量分开交换
        rowIndex = 0;
        rowStart = 0;
        int U_OFFSET = w * h;
        // U follows the w*h luma bytes and is w*h/4 bytes long, so V starts at w*h*5/4. For
        // 640x480, U starts at 307,200 and V at 384,000.
        int V_OFFSET = (w * h) * 5 / 4;
        while (rowIndex < h / 2) {
            byte tmp;
            // Chroma rows are w/2 samples wide; rowStart is relative to the start of each chroma
            // plane.
            int srcPos = rowStart, dstPos = rowStart + (w / 2 - 1);
            //交换数组的首位数值
            while (srcPos < dstPos) {
                tmp = data[srcPos + U_OFFSET];
                data[srcPos + U_OFFSET] = data[dstPos + U_OFFSET];
                data[dstPos + U_OFFSET] = tmp;

                tmp = data[srcPos + V_OFFSET];
                data[srcPos + V_OFFSET] = data[dstPos + V_OFFSET];
                data[dstPos + V_OFFSET] = tmp;

                srcPos += 1;
                dstPos -= 1;
            }

            ++rowIndex;
            rowStart += w / 2;
        }
    }

    /**
     * Builds NV21 in data from plane 0 and plane 2 only, because i steps by two. Plane 2's bytes
     * are copied as they lie, which gives interleaved chroma when its pixel stride is 2. One
     * trailing byte is then taken from plane 1. data needs at least width*height*3/2 bytes, as
     * dumpYuvToJpeg allocates. It returns false for a null image or a null plane buffer.
     */
    public static boolean imageToNV21(Image image, byte[] data) {
        if (image == null) {
            LogUtil.e("NULL Image", "image is null");
            return false;
        }

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        Image.Plane[] planes = image.getPlanes();

        int offset = 0;
        for (int i = 0; i < planes.length; i = i + 2) {
            Image.Plane plane = planes[i];
            ByteBuffer buffer = plane.getBuffer();
            if (buffer == null) {
                return false;
            }
            int rowStride = plane.getRowStride();
            int pixelStride = plane.getPixelStride();
            // Rows in this plane: full height when pixelStride is 1, half height for interleaved
            // chroma with pixelStride 2 (480 rows give 240).
            int h = imageHeight / pixelStride;
            if (rowStride == imageWidth) { // Copy whole plane from buffer into |data| at once.
                int length = rowStride * h;
                // Copies remaining rather than length. For example, if a 640x480 chroma plane
                // holds 153,599 bytes, offset still advances by 153,600. The one empty slot at
                // offset-1 is then filled below.
                buffer.get(data, offset, buffer.remaining());
                offset += length;
                // 补充最后一个uv pair byte，因为Y跟uv byte长度不一样。camera2 Y:U:V = 4:2:0,但是 byte 排列是
                // YYYY(YYYY(UVU)) plane0 UV plane1 VU plane2调用buffer.remaining类似于指针会越过预期，所以后面len=1即可
                if (pixelStride == 2) {
                    ByteBuffer buffer1 = planes[1].getBuffer();
                    // rowStride equals imageWidth in this branch, so the position is length-1.
                    // When plane 1 is shorter than that, its own last byte is used instead.
                    if (buffer1.capacity() < (length - (rowStride - imageWidth))) {
                        buffer1.position(buffer1.capacity() - 1);
                    } else {
                        buffer1.position(length - (rowStride - imageWidth) - 1);
                    }
                    buffer1.get(data, offset - 1, 1);
                }
            } else { // 复制部分或者当前plane 数据
                // Copies h-1 rows of imageWidth bytes, jumping to each next row start. The last
                // row is copied separately with at most the bytes left, because the buffer can end
                // before a full rowStride.
                for (int j = 0; j < h - 1; j++) {
                    buffer.get(data, offset, imageWidth);
                    offset += imageWidth;
                    buffer.position(rowStride * (j + 1));
                }
                buffer.get(data, offset, Math.min(imageWidth, buffer.remaining()));
                // offset advances a full row even if fewer bytes were copied, so the chroma block
                // keeps its fixed place and the final slot is taken from plane 1.
                offset += imageWidth;
                if (pixelStride == 2) {
                    ByteBuffer buffer1 = planes[1].getBuffer();
                    if (buffer1.capacity() < (rowStride * h - (rowStride - imageWidth))) {
                        buffer1.position(buffer1.capacity() - 1);
                    } else {
                        buffer1.position(rowStride * h - (rowStride - imageWidth) - 1);
                    }
                    buffer1.get(data, offset - 1, 1);
                }
            }
            buffer.rewind(); // next time need read from zero
        }

        return true;
    }

    /**
     * Copies plane 0 and plane 2 with their row padding kept. The new array is rowStride0*height +
     * rowStride2*height/2 bytes. Each plane starts rowStride*h bytes after the previous one, so
     * callers must index rows by stride, not width. With stride 1024 and height 480, luma fills
     * 491,520 bytes before the chroma block. It returns null for a null image or buffer.
     */
    public static byte[] imageToRAWNV21(Image image) {
        byte[]data = null;
        if (image == null) {
            LogUtil.e("NULL Image", "image is null");
            return null;
        }

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        data = new byte[planes[0].getRowStride() * imageHeight + planes[2].getRowStride() * imageHeight / 2];
        int offset = 0;
        for (int i = 0; i < planes.length; i = i + 2) {
            Image.Plane plane = planes[i];
            ByteBuffer buffer = plane.getBuffer();
            if (buffer == null) {
                return null;
            }
            int rowStride = plane.getRowStride();
            LogUtil.i(TAG, "imageToRAWNV21: " + rowStride);
            int pixelStride = plane.getPixelStride();
            int h = imageHeight / pixelStride;
            int length = rowStride * h;
            buffer.get(data, offset, buffer.remaining());
            offset += length;
            buffer.rewind();
        }
        return data;
    }

    /**
     * Builds NV12 in data from plane 0 and plane 1, because the loop stops before the last plane.
     * Plane 1's bytes are copied as they lie, which gives interleaved chroma when its pixel stride
     * is 2. Unlike imageToNV21, no byte is taken from another plane. When plane 1 holds one byte
     * fewer than rowStride*h, the last slot of data keeps whatever it held.
     */
    public static boolean imageToNV12(Image image, byte[] data) {
        if (image == null) {
            LogUtil.e("NULL Image", "image is null");
            return false;
        }

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        Image.Plane[] planes = image.getPlanes();

        int offset = 0;
        for (int i = 0; i < planes.length - 1; i ++) {
            Image.Plane plane = planes[i];
            ByteBuffer buffer = plane.getBuffer();
            if (buffer == null) {
                return false;
            }
            int rowStride = plane.getRowStride();
            int pixelStride = plane.getPixelStride();
            int h = imageHeight / pixelStride;
            if (rowStride == imageWidth) { // Copy whole plane from buffer into |data| at once.
                int length =  rowStride * h ;
                buffer.get(data, offset, buffer.remaining());
                offset += length;
            }
            else { // 复制部分或者当前plane 数据
                for (int j = 0; j < h - 1; j ++) {
                    buffer.get(data, offset, imageWidth);
                    offset += imageWidth;
                    buffer.position(rowStride * (j + 1));
                }
                // The final row may be shorter than rowStride in the buffer, so it reads at most
                // what remains.
                buffer.get(data, offset, Math.min(imageWidth, buffer.remaining()));
                offset += imageWidth;
            }
            buffer.rewind(); // next time need read from zero
        }

        return true;
    }

    /**
     * Copies only the region roi out of plane 0 and plane 1 into data, packed at roiWidth bytes
     * per row. Luma starts at (roi.left, roi.top), so data needs roiWidth*roiHeight*3/2 bytes, and
     * roi must lie inside the image.
     */
    public static boolean imageToNV12(Image image, Rect roi,  byte[] data) {
        if (image == null) {
            LogUtil.e("NULL Image", "image is null");
            return false;
        }

        int roiX = roi.left;
        int roiY = roi.top;
        int roiWidth = roi.width();
        int roiHeight = roi.height();

        int imageWidth = image.getWidth();
        Image.Plane[] planes = image.getPlanes();

        int offset = 0;
        for (int i = 0; i < planes.length -1 ; i ++) {
            Image.Plane plane = planes[i];
            ByteBuffer buffer = plane.getBuffer();
            if (buffer == null) {
                return false;
            }
            int rowStride = plane.getRowStride();
            int pixelStride = plane.getPixelStride();
            // Pixel stride 1 covers luma and a planar chroma plane. For planar chroma, the start
            // column and row are halved and half as many rows are taken.
            if(1 == pixelStride){
                int startX = (i == 0)? roiX : roiX/2;
                //y 从roiY所在位置开始， uv从roiY/2所在的行开始，  取出当前行的数据后，还向前拿下一行的数据，所以uv少等于一行
                int startY = (i == 0)? roiY : roiY / 2;
                int heightEnd = (i == 0) ? (startY +roiHeight) : (startY + roiHeight / 2);

                int j = startY;
                for (; j < heightEnd-1; j++) {
                    buffer.position(rowStride * j + startX);
                    buffer.get(data, offset, roiWidth);
                    offset += roiWidth;
                }
                buffer.position(rowStride * j + startX);
                // The last row reads at most what remains, since the buffer may end short of a
                // full rowStride, yet offset still moves by roiWidth.
                int lastLength = Math.min(roiWidth, buffer.remaining());
                buffer.get(data, offset, lastLength);
                offset += roiWidth;
            }
            else if(2 == pixelStride){
                //uv 从roiY/2所在的行开始，  取出当前行的数据后，还向前拿下一行的数据，所以uv少等于一行
                int startY = roiY/2 ;
                // Interleaved chroma starts at byte roi.left/2*2 so each pair stays whole. For roi
                // (101, 50, 200x100) that means rows 25 to 74, from byte 100, 200 bytes each.
                int heightEnd = (startY+roiHeight/2);
                int j = startY;
                for (; j < heightEnd-1; j++) {
                    buffer.position(rowStride * j + roiX / 2 * 2);
                    buffer.get(data, offset, roiWidth);
                    offset += roiWidth;
                }
                int startX = roiX / 2 * 2;
                buffer.position(rowStride * j + startX);
                int lastLength = Math.min(roiWidth, buffer.remaining());
                buffer.get(data, offset, lastLength);
                offset += roiWidth;
            }
            buffer.rewind(); // next time need read from zero
        }

        return true;
    }

    /**
     * @param image YUV{@link Image}
     * @param data  I420格式输出 as y + u + v
     * @return 是否转换成功
     */
    public static boolean imageToI420(Image image, byte[] data) {
        // Copies the three planes one after another into data as Y, then U, then V, dropping
        // padding and pixel stride.
        if (image == null) {
            LogUtil.e("NULL Image", "image is null");
            return false;
        }

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        int offset = 0;
        for (int i = 0; i < planes.length; i++) {
            ByteBuffer buffer = planes[i].getBuffer();
            if (buffer == null) return false;
            int rowStride = planes[i].getRowStride();
            // Chroma planes are half width and half height; at 640x480 each has 320x240 = 76,800
            // samples, so data needs 460,800 bytes.
            int w = i == 0 ? imageWidth : imageWidth / 2;
            int h = i == 0 ? imageHeight : imageHeight / 2;
            int length = w * h;
            int pixelStride = planes[i].getPixelStride();
            // The whole-plane fast path applies only when samples are packed with no padding.
            // Otherwise each row is read whole and every pixelStride-th byte is taken.
            if (pixelStride == 1 && rowStride == w) {
                buffer.get(data, offset, length);
                offset += length;
            }
            else {
                // rowData holds one full stride; each get advances the buffer by rowStride, so the
                // next pass starts at the next row.
                byte [] rowData = new byte[rowStride];
                for (int j = 0; j < h - 1; j ++) {
                    buffer.get(rowData, 0,rowStride);
                    int dataOffset  = 0;
                    // With pixelStride 2 and w 320, this picks row bytes 0, 2, ..., 638.
                    for (int k = 0, srcPos = 0; k < w; k++, srcPos += pixelStride, offset ++) {
                        data[offset] = rowData[dataOffset + srcPos];
                    }
                }
                // The last row can be shorter than a stride in the buffer, so only the remaining
                // bytes are read into rowData.
                buffer.get(rowData, 0, Math.min(rowStride, buffer.remaining()));
                int dataOffset  = 0;
                for (int k = 0, srcPos = 0; k < w; k ++, srcPos += pixelStride, offset ++) {
                    data[offset] = rowData[dataOffset + srcPos];
                }
            }

            buffer.rewind(); // next time need read from zero
        }
        return true;
    }

    /**
     * Copies plane 0 and plane 1 with two bytes per sample. Luma rows and the half-height chroma
     * rows each take imageWidth*2 bytes, so data needs width*height*3 bytes, as getHdrImage
     * allocates.
     */
    public static boolean imageToP010(Image image, byte[] data) {
        if (image == null) {
            LogUtil.e("NULL Image", "image is null");
            return false;
        }

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        Image.Plane[] planes = image.getPlanes();

        int offset = 0;
        for (int i = 0; i < planes.length -1 ; i ++) {
            Image.Plane plane = planes[i];
            ByteBuffer buffer = plane.getBuffer();
            if (buffer == null) {
                return false;
            }
            int rowStride = plane.getRowStride();
            int pixelStride = plane.getPixelStride();
            int h = i == 0? imageHeight : imageHeight /2;
            // The fast path needs rows without padding: rowStride equal to pixelStride*imageWidth.
            // Otherwise each row is read from its rowStride start.
            if (rowStride == pixelStride * imageWidth) { // Copy whole plane from buffer into |data| at once.
                int length =  rowStride * h;
                buffer.get(data, offset, buffer.remaining());
                offset += length;
            }
            else{
                for (int j = 0; j < h ; j++) {
                    buffer.position(rowStride * j);
                    // Reads at most what remains, since the final row may stop before a full
                    // imageWidth*2 bytes.
                    buffer.get(data, offset, Math.min(imageWidth * 2, buffer.remaining()));
                    offset += imageWidth * 2;
                }
            }

            buffer.rewind(); // next time need read from zero
        }

        return true;
    }

    private static void revertHalf(byte[] data) {
        final int length = data.length;
        byte[] tmpBytes = new byte[length / 3];
        int startIndex = length / 6 * 5;
        int endIndex = length / 6 * 4;
        for (int i = 0; i < tmpBytes.length - 1; i = i + 2, startIndex++, endIndex++) {
            tmpBytes[i] = data[startIndex];
            tmpBytes[i + 1] = data[endIndex];
        }
        for (int i = tmpBytes.length * 2, start = 0; i < length; i++, start++) {
            data[i] = tmpBytes[start];
        }
    }

    /**
     * 文件写入
     *
     * @param sourceByte data
     * @param dir        path
     * @param fileName   filename
     * @return absolute path
     */
    public static String saveData(byte[] sourceByte, String dir, String fileName) {
        // Writes the array to dir/fileName, creating missing directories and overwriting an
        // existing file. It returns the absolute path only after a successful write. A null array,
        // a failed mkdirs or an IOException gives null.
        if (sourceByte == null) {
            return null;
        }
        File file = new File(dir);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                return null;
            }
        }

        File aimFile = new File(file, fileName);
        String l_sRawPath = null;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(aimFile);

            out.write(sourceByte);
            l_sRawPath = aimFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // close runs in finally so the stream is released whether or not write failed.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return l_sRawPath;
    }
    /**
     * Writes each string followed by the platform line separator, in the default charset, to
     * dir/fileName. It returns silently if the directory cannot be made; IOExceptions are only
     * printed.
     */
    public static void saveTextData(List<String>text,String dir,String fileName) {

        File file = new File(dir);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                return ;
            }
        }
        File aimFile = new File(file, fileName);

        try (FileOutputStream out = new FileOutputStream(aimFile);
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out))) {
            for (String oneLine : text) {
                writer.write(oneLine);
                writer.newLine();
            }
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks a CamcorderProfile quality from the height alone: 1080 and up gives 1080P, 720 to 1079
     * gives 720P, anything lower 480P. Width is only logged. A 1280x720 request returns the
     * videoBitRate of that camera's 720P profile.
     */
    public static int getVideoBitrate(int l_Width,int l_Height,int cameraId){
        int type = 0;
         if (l_Height >= 1080){
            type = CamcorderProfile.QUALITY_1080P;
        }else if(l_Height >= 720){
            type = CamcorderProfile.QUALITY_720P;
        }else {
            type = CamcorderProfile.QUALITY_480P;
        }
        CamcorderProfile profile = CamcorderProfile.get(cameraId,type);
        LogUtil.d(TAG,"get video bitrate, width = " + l_Width + ", height = " + l_Height + ", video quality = " + type + ", bitrate = " + profile.videoBitRate);
        return profile.videoBitRate;
    }
    /**
     * Converts the bitmap to NV21 over an even-cropped area with the common integer BT.601
     * limited-range formulas. Luma goes to i + j*width2, but chroma starts at size = width*height.
     * So nv21 must hold width*height + (height2/2)*width2 bytes. For even sizes the two blocks are
     * contiguous.
     */
    public static void fetchNv21(Bitmap bitmap, byte[] nv21, int[] alpha) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = width * height;
        int[] argb = new int[size];
        int a, R, G, B;
        int Y, U, V;
        int pixIndex;
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        int width2 = (width / 2 ) * 2;
        int height2 = (height / 2) * 2;
        for (int j = 0; j < height2; j++) {
            for (int i = 0; i < width2; i++) {
                pixIndex = i + j * width2;
                a = (argb[i + j * width] >> 24) & 0xff;
                R = (argb[i + j * width] >> 16) & 0xff;
                G = (argb[i + j * width] >> 8) & 0xff;
                B = argb[i + j * width] & 0xff;
                // White (255,255,255) gives ((220*255+128)>>8)+16 = 219+16 = 235; values are
                // clamped to 16..255.
                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                Y = clamp(Y, 16, 255);
                nv21[pixIndex] = (byte) Y;
                // Chroma comes from the top-left pixel of each 2x2 block, not an average, and V is
                // stored before U.
                if (j % 2 == 0 && i % 2 == 0) {
                    U = (-38 * R - 74 * G + 112 * B + 128) >> 8;
                    U = clamp(U + 128, 0,255);
                    V = (112 * R - 94 * G - 18 * B + 128) >> 8;
                    V = clamp(V + 128, 0,255);
                    nv21[size + j/2 * width2 + i] = (byte) V;
                    nv21[size + j/2 * width2 + i + 1] = (byte) U;
                }
                // alpha, when given, gets each pixel's alpha at the same index as its luma, so it
                // needs width2*height2 entries.
                if(alpha != null){
                    alpha[pixIndex] = a;
                }
            }
        }
    }
    /**
     * Returns min when val is below min, otherwise val capped at max.
     */
    private static int clamp(int val, int min, int max){
        return (val >= min) ? Math.min(val,max) : min;
    }
    /*****
     * startX , startY 为原始位置
     * *****/
    public static void nv21AlphaMerge(int startX, int startY, int w, int h, byte[] y, int[] alphas, int dstWidth, int dstHeight, byte[] nv21) {
        // Blends a w x h overlay, luma then interleaved chroma as fetchNv21 lays it out, onto nv21
        // at (startX, startY). Only the start point is range-checked, so the caller must keep
        // startX+w and startY+h inside the destination.
        if (startX < 0 || startX >= dstWidth || startY < 0 || startY >= dstHeight) {
            throw new IllegalArgumentException("startX or startY invalid");
        }
        // Start coordinates are rounded down to even so overlay chroma pairs line up with
        // destination pairs; 101,51 becomes 100,50.
        startX = (startX / 2) * 2;
        startY = (startY / 2) * 2;
        //y
        int dstSize = dstWidth * dstHeight;
        int srcSize = w * h;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int index = i + j * w;
                int alpha = alphas[index];
                if(alpha != 0){
                    int srcY = y[index] & 0xff;
                    int dstPixel = startX + i + (j + startY) * dstWidth;
                    int dstY = nv21[dstPixel] & 0xff;
                    // Pixels with alpha 0 are skipped. The weighted sum is divided by 256, not
                    // 255, so alpha 255 with source 200 and any destination gives 51000>>8 = 199.
                    nv21[dstPixel] = (byte) ((alpha * srcY + (255 - alpha) * dstY) >> 8);
                    // Chroma is blended once per 2x2 block, using the alpha of the block's
                    // top-left pixel and only when that alpha is non-zero.
                    if(j % 2 == 0  && i % 2 == 0){
                        int srcU = y[srcSize + j / 2 * w + i] & 0xff;
                        int dstU = nv21[dstSize + startX + (startY / 2 + j / 2) * dstWidth + i] & 0xff;
                        nv21[dstSize + startX + (startY / 2 + j / 2) * dstWidth + i] = (byte) (((255 - alpha) * dstU + alpha * srcU) >> 8);
                        int srcV = y[srcSize + j / 2 * w + i +  1] & 0xff;
                        int dstV = nv21[dstSize + startX + (startY / 2 + j / 2) * dstWidth + i + 1] & 0xff;
                        nv21[dstSize + startX + (startY / 2 + j / 2) * dstWidth + i + 1 ] = (byte) (((255 - alpha) * dstV + alpha * srcV) >> 8);
                    }
                }
            }
        }
    }

    /**
     * 获取图片YUV地址
     */
    public static ByteBuffer[] getYuvAddrFromImage(Image image) {
        // Returns each plane's ByteBuffer in plane order; the array length equals the plane count.
        ByteBuffer[] addrBuffer = new ByteBuffer[image.getPlanes().length];
        Image.Plane[] imagePlanes = image.getPlanes();
        for (int i = 0; i < imagePlanes.length; i++) {
            addrBuffer[i] = imagePlanes[i].getBuffer();
        }
        return addrBuffer;
    }

    /**
     * 获取RowStride
     */
    public static int[] getRowStrideFromImage(Image image) {
        // Row stride of each plane in plane order, for example three entries for a three-plane YUV
        // image.
        int[] rowStrides = new int[image.getPlanes().length];
        for (int i = 0; i < rowStrides.length; i++) {
            rowStrides[i] = image.getPlanes()[i].getRowStride();
        }
        return rowStrides;
    }

    /**
     * 拷贝图片
     */
    public static void copyImage(Image dst, Image src) {
        // Copies plane by plane for as many planes as both Images have. Each destination buffer is
        // rewound first. put reads the source from its current position and throws
        // BufferOverflowException when the source has more remaining than the destination has
        // room. Source buffers are left at their end.
        ByteBuffer[] dstAddr = getYuvAddrFromImage(dst);
        ByteBuffer[] srcAddr = getYuvAddrFromImage(src);
        int dstLength = dstAddr.length;
        int srcLength = srcAddr.length;
        for (int i = 0; i < dstLength && i < srcLength; i++) {
            dstAddr[i].rewind();
            dstAddr[i].put(srcAddr[i]);
        }
    }

    public static void dumpYuvToJpeg(Image image, String prefix, Context context) {
        // NV21 needs width*height*3/2 bytes; imageToNV21 fills this array before it is compressed.
        byte[] last_rowData = new byte[image.getWidth() * image.getHeight() * 3 / 2];
        SubModeUtil.imageToNV21(image, last_rowData);
        dumpYuvToJpeg(last_rowData, image.getWidth(), image.getHeight(), prefix,context);

    }

    public static void dumpYuvToJpeg(byte[] yuvImage, int width, int height, String prefix, Context context) {
        // Writes cacheDir/jpeg/<prefix><w>x<h>.jpg; prefix "a" at 640x480 gives a640x480.jpg. If
        // compression fails, null reaches saveData, which writes nothing.
        byte[] data = nv21ToJpeg(yuvImage, width, height);
        String path = context.getCacheDir().getAbsolutePath()+"/jpeg/" ;
        LogUtil.e(TAG, "dumpJpeg path = " + path);
        saveData(data, path, prefix + width + "x" + height + ".jpg");
    }
    public static void dumpYuv(byte[] yuvImage,int width,int height,String prefix,Context context){
        // Writes the raw bytes to cacheDir/yuv/<prefix>_<w>x<h>.yuv.
        String path = context.getCacheDir().getAbsolutePath()+"/yuv/" ;
        LogUtil.d(TAG,"dumpYUV path = " + path);
        saveData(yuvImage, path , prefix + "_" + width + "x" + height + ".yuv");
    }
    public static byte[] nv21ToJpeg(byte[] yuvImage, int width, int height) {
        byte[] jpegBuffer;
        // Null strides let YuvImage use the default NV21 strides, so the array must be tightly
        // packed at width bytes per row.
        YuvImage yuv = new YuvImage(yuvImage, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compresses the full frame at quality 95; returns null when compressToJpeg reports
        // failure, and closes the stream on both paths.
        if (!yuv.compressToJpeg(new Rect(0, 0, width, height), 95, out)) {
            Util.closeSilently(out);
            LogUtil.e(TAG, "compress to jpeg fail... ");
            return null;
        }
        jpegBuffer = out.toByteArray();
        Util.closeSilently(out);
        return jpegBuffer;
    }
    public static void saveBitmap(Context context, Bitmap bitmap, String fileName) {
        String pngPath = context.getCacheDir().getAbsolutePath();
        File pngFile = new File(pngPath, fileName);
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 0 is ignored. The file goes to
        // cacheDir/fileName, and exceptions are only printed.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, bao);
        byte[] bitmapData = bao.toByteArray();
        try (FileOutputStream fileOutputStream = new FileOutputStream(pngFile)) {
            fileOutputStream.write(bitmapData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static byte[] image2YuvBuffer(Image in, int[] rowStrides) {
        // Concatenates the full capacity of planes 0, 1 and 2 in that order. Plane capacities of
        // 307,200, 153,599 and 153,599 would give a 614,398-byte array. Only rowStrides[0] is
        // written, so the array needs at least one element.
        if (in == null) return null;
        if (in.getFormat() != ImageFormat.YUV_420_888) {
            // The Image is closed before the exception as well as after a successful copy, so
            // callers must not use it once this method returns or throws.
            in.close();
            throw new RuntimeException("Panorama mode unsupported image format : " + in.getFormat());
        }
        Image.Plane[] planes = in.getPlanes();
        Image.Plane yPlane = planes[0];
        Image.Plane uPlane = planes[1];
        Image.Plane vPlane = planes[2];
        rowStrides[0] = yPlane.getRowStride();

        ByteBuffer yPlaneBuffer = yPlane.getBuffer();
        ByteBuffer uPlaneBuffer = uPlane.getBuffer();
        ByteBuffer vPlaneBuffer = vPlane.getBuffer();

        byte[] newBuffer = new byte[yPlaneBuffer.capacity() + uPlaneBuffer.capacity() + vPlaneBuffer.capacity()];
        yPlaneBuffer.get(newBuffer, 0, yPlaneBuffer.capacity());
        uPlaneBuffer.get(newBuffer, yPlaneBuffer.capacity(), uPlaneBuffer.capacity());
        vPlaneBuffer.get(newBuffer, yPlaneBuffer.capacity() + uPlaneBuffer.capacity(), vPlaneBuffer.capacity());

        yPlaneBuffer.rewind();
        uPlaneBuffer.rewind();
        vPlaneBuffer.rewind();
        in.close();
        return newBuffer;
    }

    public static YuvImage getHdrImage(Image in){
        // P010 needs width*height*3 bytes: two bytes per luma sample plus half as many chroma
        // bytes.
        byte[] data = new byte[in.getWidth() * in.getHeight() * 3];
        LogUtil.d(TAG,"wxh:"+in.getWidth() + "x" + in.getHeight());
        YuvImage yuv = null;
        // On API 34 and above the Image is packed as P010 and wrapped with the BT.2020 HLG color
        // space. Older releases get null without the image being read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            imageToP010(in, data);
            yuv = new YuvImage(data, ImageFormat.YCBCR_P010, in.getWidth(), in.getHeight(), null, ColorSpace.get(ColorSpace.Named.BT2020_HLG));
        }
        return yuv;
    }
}

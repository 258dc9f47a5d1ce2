/*
 * Writes raw image and depth buffers to files in an app-specific external directory for debugging,
 * switched by three flags read from system properties when the class loads. Each file name
 * combines a caller label, a timestamp passed by the caller, stride by height, and an extension
 * chosen from the pixel format, so the dumps from one call group together. dumpGDepth checks
 * captureEnabled and the two buffer dumps check previewEnabled themselves, while dumpOffscreen
 * relies on its callers to check a flag. Every buffer read rewinds before and after, leaving the
 * position at 0 for the next reader.
 */
package app.depth;

import android.content.Context;

import com.arcsoft.imagepp.ArcSoftGDepthData;
import com.arcsoft.imagepp.ArcSoftPPEngine;
import com.arcsoft.imagepp.MASVLOffscreen;
import com.bravimex.utils.exif.SystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class DumpWriter {
    public static final String DUMP_TAG = "ArcSoftPPEngine_Dump";
    /**
     * Gates dumpBuffer and dumpBufferPair.
     */
    public static boolean previewEnabled =
        SystemProperties.getBoolean("com.arcsoft.dump.dualbokeh.preview", false);

    /**
     * Gates dumpGDepth and, through its callers, the capture input and result dumps.
     */
    public static boolean captureEnabled =
        SystemProperties.getBoolean("com.arcsoft.dump.dualbokeh.capture", false);

    /**
     * Gates the extra internal result dumps in the capture engine.
     */
    public static boolean internalEnabled =
        SystemProperties.getBoolean("com.arcsoft.dump.internal", false);

    public static File getDumpDir() {
        // Returns null when there is no application context or no external directory; every dump
        // then does nothing.
        Context context = ArcSoftPPEngine.getApplicationContext();
        if (context == null) {
            DebugLog.logException(DUMP_TAG, new RuntimeException("context is null"));
            return null;
        }

        File dir = context.getExternalFilesDir("arcsoft");
        if (dir == null) {
            return null;
        }
        // The mkdirs result is not checked; if the directory is missing, opening a file later
        // throws an IOException, which is logged.
        dir.mkdirs();
        return dir;
    }

    public static void dumpGDepth(long t1, ArcSoftGDepthData gDepthData, String name) {
        if (!captureEnabled) {
            return;
        }
        if (gDepthData == null || gDepthData.getOffscreen() == null) {
            DebugLog.logError(DUMP_TAG, "GDepth data is empty");
            return;
        }

        File dir = getDumpDir();
        if (dir == null) {
            return;
        }

        MASVLOffscreen offscreen = gDepthData.getOffscreen();
        ByteBuffer[] buffers = offscreen.getBuffers();
        if (buffers == null) {
            DebugLog.logException(DUMP_TAG, new RuntimeException("buffers is null"));
            return;
        }

        // Uses stride, not width, as the first dimension, matching the byte count copied below.
        String filename =
            name + "_" + t1 + "_" + offscreen.getStride() + "x" + offscreen.getHeight() + ".gray";
        File file = new File(dir, filename);

        // Copies stride*height bytes from plane 0, matching the file name. For example, stride 640
        // and height 480 give 307200 bytes.
        byte[] data = new byte[offscreen.getStride() * offscreen.getHeight()];

        // Rewinds before reading so the copy starts at byte 0, and again after so the buffer is
        // left at position 0. Plane 0 must hold at least stride*height bytes, or get throws
        // BufferUnderflowException.
        buffers[0].rewind();
        buffers[0].get(data);
        buffers[0].rewind();
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(data);
        } catch (IOException e) {
            DebugLog.logException(DUMP_TAG, e, "dump GDepth");
        }
    }

    public static void dumpOffscreen(long t1, MASVLOffscreen offscreen, String name) {
        File dir = getDumpDir();
        if (dir == null) {
            return;
        }

        int format = offscreen.getFormat();
        String ext = "";
        switch (format) {
            case MASVLOffscreen.ASVL_PAF_NV12:
                ext = ".nv12";
                break;
            case MASVLOffscreen.ASVL_PAF_NV21:
                ext = ".nv21";
                break;
            case MASVLOffscreen.ASVL_PAF_GRAY:
                ext = ".gray";
                break;
            default:
                break;
        }

        // The _y and _uv side files share this base name, and only the multi-plane case below
        // writes them.
        String basename = name + "_" + t1 + "_" + offscreen.getStride() + "x" + offscreen.getHeight();
        File yFile = new File(dir, basename + "_y.data");
        File uvFile = new File(dir, basename + "_uv.data");
        File file = new File(dir, basename + ext);

        // With no ByteBuffers the image is held as a byte array, which is written whole to the
        // file with the format extension.
        ByteBuffer[] buffers = offscreen.getBuffers();
        if (buffers == null) {
            byte[] data = offscreen.getBytes();
            if (data == null) {
                DebugLog.logException(DUMP_TAG, new RuntimeException("data is null"));
                return;
            }
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                outputStream.write(data);
            } catch (IOException e) {
                DebugLog.logException(DUMP_TAG, e, "dump bytes");
            }
            return;
        }

        // A single plane is written as one file.
        if (buffers.length < 2) {
            buffers[0].rewind();
            // Copies the plane up to its limit, not stride*height.
            byte[] plane = new byte[buffers[0].limit()];
            buffers[0].get(plane);
            buffers[0].rewind();
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                outputStream.write(plane);
            } catch (IOException e) {
                DebugLog.logException(DUMP_TAG, e, "dump");
            }
            return;
        }

        buffers[0].rewind();
        buffers[1].rewind();

        int ysize = buffers[0].limit();
        int uvsize = buffers[1].limit();

        // Packs Y and then UV in a semi-planar layout. For stride 640 and height 480 the array is
        // 460800 bytes: Y fills bytes 0 to 307199 and UV starts at 307200. Y must fit in
        // stride*height bytes and UV in half of that, or get throws.
        byte[] data = new byte[offscreen.getStride() * offscreen.getHeight() * 3 / 2];

        buffers[0].get(data, 0, ysize);
        buffers[1].get(data, offscreen.getHeight() * offscreen.getStride(), uvsize);

        buffers[0].rewind();
        buffers[1].rewind();

        // Three files are written from the same array: Y alone, UV alone, and the packed image
        // with its format extension. A failed write is logged and the next write still runs.
        try (FileOutputStream outputStream = new FileOutputStream(yFile)) {
            outputStream.write(data, 0, ysize);
        } catch (IOException e) {
            DebugLog.logException(DUMP_TAG, e, "dump y");
        }

        try (FileOutputStream outputStream = new FileOutputStream(uvFile)) {
            outputStream.write(data, offscreen.getHeight() * offscreen.getStride(), uvsize);
        } catch (IOException e) {
            DebugLog.logException(DUMP_TAG, e, "dump uv");
        }

        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(data);
        } catch (IOException e) {
            DebugLog.logException(DUMP_TAG, e, "dump");
        }
    }

    /**
     * Writes the whole buffer up to its limit; width is not used in the name, which takes stride.
     */
    public static void dumpBuffer(long t1, ByteBuffer buffer, int width, int height, int stride, int format, String name) {
        if (!previewEnabled) {
            return;
        }
        File dir = getDumpDir();
        if (dir == null) {
            return;
        }
        String ext = "";
        switch (format) {
            case MASVLOffscreen.ASVL_PAF_NV12:
                ext = ".nv12";
                break;
            case MASVLOffscreen.ASVL_PAF_NV21:
                ext = ".nv21";
                break;
            case MASVLOffscreen.ASVL_PAF_GRAY:
                ext = ".gray";
                break;
            default:
                break;
        }
        String filename = name + "_" + t1 + "_" + stride + "x" + height + ext;
        File file = new File(dir, filename);
        buffer.rewind();
        byte[] data = new byte[buffer.limit()];
        buffer.get(data);
        buffer.rewind();
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(data);
        } catch (IOException e) {
            DebugLog.logException(DUMP_TAG, e, "dump GDepth");
        }
    }

    /**
     * Uses the same packing as the multi-plane branch of dumpOffscreen but writes only the
     * combined file. For stride 1920 and height 1080, Y goes at 0 and UV at 2073600 in a
     * 3110400-byte array.
     */
    public static void dumpBufferPair(long t1, ByteBuffer yBuf, ByteBuffer uvBuf, int width, int height, int stride, int format, String name) {
        if (!previewEnabled) {
            return;
        }
        File dir = getDumpDir();
        if (dir == null) {
            return;
        }
        String ext = "";
        switch (format) {
            case MASVLOffscreen.ASVL_PAF_NV12:
                ext = ".nv12";
                break;
            case MASVLOffscreen.ASVL_PAF_NV21:
                ext = ".nv21";
                break;
            case MASVLOffscreen.ASVL_PAF_GRAY:
                ext = ".gray";
                break;
            default:
                break;
        }
        String filename = name + "_" + t1 + "_" + stride + "x" + height + ext;
        File file = new File(dir, filename);
        yBuf.rewind();
        uvBuf.rewind();
        byte[] data = new byte[stride * height * 3 / 2];
        yBuf.get(data, 0, yBuf.limit());
        uvBuf.get(data, stride * height, uvBuf.limit());
        yBuf.rewind();
        uvBuf.rewind();
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(data);
        } catch (IOException e) {
            DebugLog.logException(DUMP_TAG, e, "dump GDepth");
        }
    }
}

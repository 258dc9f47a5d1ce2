/*
 * Host stand-in: what the camera sensor sees (a device is not rebuilt). A generated scene, not a file: a colour
 * gradient with a white bar that moves a step each frame. HostCaptureSession hands each frame to the target
 * surfaces of a request: an ImageReader's surface (HostImageReader) or a SurfaceTexture's (HostSurfaceTexture).
 */
package com.taltato.host;

import android.view.Surface;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public final class HostFrames {
    private static volatile long lastPreviewFrame = -1, lastFrame = -1;

    private HostFrames() {}

    /** The frame number last sent to a SurfaceTexture (a preview), by the sensor or by the app (previewWritten), or -1. */
    public static long lastPreviewFrame() {
        return lastPreviewFrame;
    }

    /**
     * Draws the scene of the last preview frame into the window pixels where they are opaque black, the hole
     * that the window leaves over a SurfaceView, within the view's rectangle (as the compositor shows the
     * preview under the window), turned from the back sensor's 90 degrees (HostCameraManager) as a device shows it.
     */
    public static void composePreview(int[] argb, int width, int left, int top, int w, int h) {
        long frame = lastPreviewFrame;
        if (frame < 0) return;
        for (int y = Math.max(0, top); y < top + h && y * width < argb.length; y++) {
            for (int x = Math.max(0, left); x < Math.min(width, left + w); x++) {
                int i = y * width + x;
                if (argb[i] == 0xFF000000) argb[i] = 0xFF000000 | rgb(y - top, w - 1 - (x - left), h, w, frame);
            }
        }
    }

    /** The app wrote a frame into a preview SurfaceTexture (HostImageWriter): the scene of the sensor's last frame. */
    static void previewWritten() {
        lastPreviewFrame = lastFrame;
    }

    static void deliver(Surface target, long timestamp, long frame) {
        lastFrame = frame;
        synchronized (HostFrames.class) {
            long[] clock = clocks.computeIfAbsent(Thread.currentThread(), t -> new long[] {0, 0, -1});
            if (frame != clock[2]) clock[0]++;
            clock[2] = frame;
        }
        HostImageReader reader = HostImageReader.forSurface(target);
        if (reader != null) {
            reader.deliver(timestamp, frame);
            return;
        }
        HostSurfaceTexture texture = HostSurfaceTexture.forSurface(target);
        if (texture != null) {
            lastPreviewFrame = frame;
            texture.deliver(timestamp);
        }
    }

    /**
     * The clock of turn's rates: for each sensor (a session's thread), {frames sent, frames sent at the last turn,
     * the last frame's number}; a frame counts once, whatever its targets.
     */
    private static final java.util.Map<Thread, long[]> clocks = new java.util.WeakHashMap<>();
    private static volatile long turnTime = -1;
    private static double aimX, aimY, turnX, turnY;
    /** Where the camera pointed for the frame last drawn: {frame, x, y}. */
    private static volatile double[] aim = {-1, 0, 0};

    /**
     * Turns the camera from now on by dx frame widths and dy frame heights a sensor frame (0, 0 holds it
     * where it points). Once turned, the camera sees a wide still scene (ramps with a white pole every half frame
     * width) in place of the moving bar, as a person sweeping it across a room would.
     */
    public static synchronized void turn(double dx, double dy) {
        double[] now = aim;
        aimX = now[1];
        aimY = now[2];
        turnX = dx;
        turnY = dy;
        turnTime = System.nanoTime();
        for (long[] clock : clocks.values()) clock[1] = clock[0];
    }

    /** Where the camera points for a frame the current sensor draws now (elsewhere: for the last frame drawn). */
    private static synchronized double[] aimAt(long frame) {
        long[] clock = clocks.get(Thread.currentThread());
        if (clock == null) return new double[] {frame, aim[1], aim[2]};
        double turned = turnTime < 0 ? 0 : clock[0] - clock[1];
        return new double[] {frame, aimX + turnX * turned, aimY + turnY * turned};
    }

    private static int ramp(int v, int size) {
        int period = 2 * Math.max(1, size - 1), t = Math.floorMod(v, period);
        return (t < period / 2 ? t : period - t) * 255 / Math.max(1, size - 1);
    }

    /** A picture the sensor sees in place of the generated scene: {argb pixels, {width, height}}. */
    private static volatile int[][] shown;

    /**
     * From now on the sensor sees this picture (ARGB pixels, w x h, row by row), stretched over each frame, as a
     * camera held still in front of it would; null gives the generated scene back.
     */
    public static void show(int[] argb, int w, int h) {
        shown = argb == null ? null : new int[][] {argb.clone(), {w, h}};
    }

    /** The scene's colour (0xRRGGBB) at x, y of a w x h frame. */
    static int rgb(int x, int y, int w, int h, long frame) {
        int[][] picture = shown;
        if (picture != null) {
            int pw = picture[1][0], ph = picture[1][1];
            return picture[0][Math.min(ph - 1, y * ph / h) * pw + Math.min(pw - 1, x * pw / w)] & 0xFFFFFF;
        }
        if (turnTime >= 0) {
            double[] at = aim;
            if (at[0] != frame) aim = at = aimAt(frame);
            int sx = x + (int) Math.round(at[1] * w), sy = y + (int) Math.round(at[2] * h);
            if (Math.floorMod(sx, Math.max(2, w / 2)) < Math.max(1, w / 20)) return 0xFFFFFF;
            int r = ramp(sx, w);
            return (r << 16) | (ramp(sy, h) << 8) | (255 - r);
        }
        int bar = (int) ((frame * 8) % Math.max(1, w));
        if (x >= bar && x < bar + Math.max(1, w / 20)) return 0xFFFFFF;
        int r = x * 255 / Math.max(1, w - 1), g = y * 255 / Math.max(1, h - 1), b = 255 - r;
        return (r << 16) | (g << 8) | b;
    }

    static int luma(int rgb) {
        return (77 * (rgb >> 16 & 255) + 150 * (rgb >> 8 & 255) + 29 * (rgb & 255)) >> 8;
    }

    /** NV21 (Y plane, then interleaved V and U at half resolution) of the scene. */
    static byte[] nv21(int w, int h, long frame) {
        byte[] out = new byte[w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2)];
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) out[row + x] = (byte) luma(rgb(x, y, w, h, frame));
        }
        int uv = w * h;
        for (int y = 0; y < h; y += 2) {
            for (int x = 0; x < w; x += 2) {
                int c = rgb(x, y, w, h, frame), r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
                out[uv++] = (byte) clamp(((112 * r - 94 * g - 18 * b) >> 8) + 128);
                out[uv++] = (byte) clamp(((-38 * r - 74 * g + 112 * b) >> 8) + 128);
            }
        }
        return out;
    }

    /** The scene as JPEG bytes. */
    static byte[] jpeg(int w, int h, long frame) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) row[x] = rgb(x, y, w, h, frame);
            img.setRGB(0, y, w, 1, row, 0, w);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** 16-bit raw samples (10 significant bits) of the scene's luma, little endian. */
    static byte[] raw16(int w, int h, long frame) {
        byte[] out = new byte[w * h * 2];
        for (int y = 0, i = 0; y < h; y++) {
            for (int x = 0; x < w; x++, i += 2) {
                int v = luma(rgb(x, y, w, h, frame)) << 2;
                out[i] = (byte) v;
                out[i + 1] = (byte) (v >> 8);
            }
        }
        return out;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(255, v);
    }
}

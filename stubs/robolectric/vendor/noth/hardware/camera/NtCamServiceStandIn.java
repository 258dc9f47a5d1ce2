package vendor.noth.hardware.camera;

import android.graphics.ImageFormat;
import android.os.RemoteException;

import com.taltato.yuvutils.ShadowYuvUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Host stand-in for the vendor camera service (INtCamService/default), which runs the platform's
 * offline processing on a device. There is no image processor here: a request whose first input
 * and outputs are YUV frames of one size gets the input copied into each output, plane by plane
 * (buffers are found by the plane addresses the app sent); a JPEG output gets the first input
 * (YUV or RAW16, found by the buffer id in its handle) encoded as JPEG at the output's size (its centre at the
 * output's aspect ratio, scaled); other outputs are left as they are. Every request is answered on a separate thread, as a binder callback would be, with
 * message 1 (done) and status 0, or message 0 and status -1 when it has no inputs or outputs.
 */
public class NtCamServiceStandIn extends INtCamService.Stub {
    public static final String NAME = "vendor.noth.hardware.camera.INtCamService/default";

    private final ExecutorService mCallbacks = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "NtCamServiceStandIn");
        t.setDaemon(true);
        return t;
    });

    @Override
    public INtCamSession openSession() {
        return new Session();
    }

    private class Session extends INtCamSession.Stub {
        private INtCamCallback mCallback;
        private final Map<Long, NtCamBuffer[]> mMetadata = new HashMap<>();

        @Override
        public void registerCallback(INtCamCallback callback) {
            mCallback = callback;
        }

        @Override
        public void addMetaData(NtCamBuffer[] metaBuffers, long reqNumber) {
            mMetadata.put(reqNumber, metaBuffers);
        }

        @Override
        public void processImgRequest(NtCamRequest request) {
            NtCamResult result = new NtCamResult();
            result.reqNumber = request.reqNumber;
            boolean ok = request.inputBuffers != null && request.inputBuffers.length > 0
                    && request.outputBuffers != null && request.outputBuffers.length > 0;
            if (ok) {
                for (NtCamBuffer out : request.outputBuffers) {
                    copy(request.inputBuffers[0], out);
                    encode(request.inputBuffers[0], out);
                }
            }
            mMetadata.remove(request.reqNumber);
            result.message = ok ? 1 : 0;
            result.status = ok ? 0 : -1;
            INtCamCallback callback = mCallback;
            if (callback != null) {
                mCallbacks.execute(() -> {
                    try {
                        callback.processResult(result);
                    } catch (RemoteException e) {
                        // the app's callback lives in this process
                    }
                });
            }
        }

        @Override
        public void closeSession() {
            mMetadata.clear();
        }
    }

    private static boolean isYuv(int format) {
        return format == ImageFormat.YUV_420_888 || format == ImageFormat.NV21;
    }

    /** The memory of a buffer, found by the buffer id its handle carries (HostHardwareBuffer). */
    private static ByteBuffer memory(NtCamBuffer b) {
        return b.buffer == null || b.buffer.ints == null || b.buffer.ints.length == 0 ? null
                : com.taltato.host.HostHardwareBuffer.data(b.buffer.ints[0]);
    }

    /** A JPEG output gets the first input as JPEG: a YUV input in colour, a RAW16 input's samples as grey. */
    private static void encode(NtCamBuffer in, NtCamBuffer out) {
        if (out.format != ImageFormat.JPEG && out.format != 4101) {
            return;
        }
        ByteBuffer src = memory(in), dst = memory(out);
        int w = in.width, h = in.height;
        if (src == null || dst == null || w <= 0 || h <= 0) {
            return;
        }
        byte[] nv21 = new byte[w * h * 3 / 2];
        if (isYuv(in.format) && src.capacity() >= nv21.length) {
            src.get(nv21);
        } else if (in.format == ImageFormat.RAW_SENSOR && src.capacity() >= w * h * 2) {
            for (int i = 0; i < w * h; i++) {
                nv21[i] = (byte) (((src.get(2 * i) & 0xff) | (src.get(2 * i + 1) & 0xff) << 8) >> 2);
            }
            java.util.Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        } else {
            return;
        }
        // the output's size: the input's centre at the output's aspect ratio (as the sensor's scaler crops), scaled
        int ow = out.width > 0 ? out.width : w, oh = out.height > 0 ? out.height : h;
        int cw = (int) Math.min(w, (long) h * ow / oh), ch = (int) Math.min(h, (long) w * oh / ow);
        int x0 = (w - cw) / 2 & ~1, y0 = (h - ch) / 2 & ~1;
        byte[] pic = new byte[ow * oh * 3 / 2];
        for (int r = 0; r < oh; r++) {
            for (int c = 0; c < ow; c++) {
                int sr = y0 + (int) ((long) r * ch / oh), sc = x0 + (int) ((long) c * cw / ow);
                pic[r * ow + c] = nv21[sr * w + sc];
                if (r % 2 == 0 && c % 2 == 0) {
                    int uv = w * h + sr / 2 * w + sc / 2 * 2;
                    pic[ow * oh + r / 2 * ow + c] = nv21[uv];
                    pic[ow * oh + r / 2 * ow + c + 1] = nv21[uv + 1];
                }
            }
        }
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        new android.graphics.YuvImage(pic, ImageFormat.NV21, ow, oh, null)
                .compressToJpeg(new android.graphics.Rect(0, 0, ow, oh), 95, jpeg);
        if (jpeg.size() <= dst.capacity()) {
            dst.put(jpeg.toByteArray());
        }
    }

    private static void copy(NtCamBuffer in, NtCamBuffer out) {
        if (!isYuv(in.format) || !isYuv(out.format) || in.width != out.width || in.height != out.height
                || in.strides == null || out.strides == null) {
            return;
        }
        long[] from = {in.yBufAddr, in.uBufAddr, in.vBufAddr};
        long[] to = {out.yBufAddr, out.uBufAddr, out.vBufAddr};
        for (int p = 0; p < 3 && p < in.strides.length && p < out.strides.length; p++) {
            ByteBuffer src = ShadowYuvUtils.bufferAt(from[p]);
            ByteBuffer dst = ShadowYuvUtils.bufferAt(to[p]);
            if (src == null || dst == null) {
                continue;
            }
            int rows = p == 0 ? in.height : in.height / 2;
            int rowBytes = Math.min(in.strides[p], out.strides[p]);
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < rowBytes; c++) {
                    int si = r * in.strides[p] + c, di = r * out.strides[p] + c;
                    if (si < src.capacity() && di < dst.capacity()) {
                        dst.put(di, src.get(si));
                    }
                }
            }
        }
    }
}

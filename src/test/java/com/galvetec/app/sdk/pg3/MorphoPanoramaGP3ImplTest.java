package com.galvetec.app.sdk.pg3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import com.galvetec.app.sdk.Camera2Image;
import com.galvetec.app.sdk.InitParam;
import com.galvetec.app.sdk.MorphoPanoramaGP3;
import com.galvetec.app.sdk.MorphoPanoramaImageFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class MorphoPanoramaGP3ImplTest {
    private static final int W = 8;
    private static final int H = 4;

    /** An NV21 frame as the camera gives it: Y plane, then V and U planes over one VU buffer. */
    private static Camera2Image frame(int luma, byte v, byte u) {
        ByteBuffer y = ByteBuffer.allocateDirect(W * H);
        for (int i = 0; i < W * H; i++) y.put(i, (byte) (luma + i));
        ByteBuffer vu = ByteBuffer.allocateDirect(W * H / 2);
        for (int i = 0; i < W * H / 2; i += 2) {
            vu.put(i, v);
            vu.put(i + 1, u);
        }
        ByteBuffer vPlane = vu.duplicate();
        vu.position(1);
        ByteBuffer uPlane = vu.slice();
        return new Camera2Image(y, uPlane, vPlane, W, W, W, 1, 2, 2);
    }

    private static InitParam param() {
        InitParam p = new InitParam();
        p.input_format = "YVU420_SEMIPLANAR";
        p.output_format = "YVU420_SEMIPLANAR";
        p.input_width = W;
        p.input_height = H;
        return p;
    }

    @Test
    public void sessionStitchesTheAttachedFramesIntoTheResult() {
        MorphoPanoramaGP3Impl engine = new MorphoPanoramaGP3Impl(RuntimeEnvironment.getApplication());
        Bitmap[] preview = new Bitmap[1];
        MorphoPanoramaGP3.OnFrameCallback frames = new MorphoPanoramaGP3.OnFrameCallback() {
            @Override
            public void onPreviewUpdate(Bitmap bitmap, int w, int h) {
                preview[0] = bitmap;
            }

            @Override
            public void onDirectionUpdate(int direction) {
            }
        };
        assertEquals(0, engine.init(param(), frames));
        assertEquals(0, engine.start());
        assertEquals(0, engine.attach(frame(10, (byte) 1, (byte) 2), new double[9], new int[4]));
        assertEquals(0, engine.attach(frame(50, (byte) 7, (byte) 9), new double[9], new int[4]));
        assertNotNull(preview[0]);

        Object[] out = new Object[4];
        assertEquals(0, engine.stop((data, type, w, h) -> {
            out[0] = data;
            out[1] = type;
            out[2] = w;
            out[3] = h;
        }));
        byte[] expected = new byte[W * H * 3 / 2];
        for (int i = 0; i < W * H; i++) expected[i] = (byte) (50 + i);
        for (int i = W * H; i < expected.length; i += 2) {
            expected[i] = 7;
            expected[i + 1] = 9;
        }
        assertArrayEquals(expected, (byte[]) out[0]);
        assertEquals(MorphoPanoramaImageFormat.ImageType.NV21, out[1]);
        assertEquals(W, out[2]);
        assertEquals(H, out[3]);
        assertEquals(0, engine.finish());
    }

    @Test
    public void engineThatFailsToInitRejectsTheSession() {
        MorphoPanoramaGP3Impl engine = new MorphoPanoramaGP3Impl(RuntimeEnvironment.getApplication());
        InitParam p = param();
        p.input_width = 0;
        assertNotEquals(0, engine.init(p, null));
        assertNotEquals(0, engine.start());
        assertNotEquals(0, engine.attach(frame(0, (byte) 0, (byte) 0), new double[9], new int[4]));
    }
}

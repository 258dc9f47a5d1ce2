/*
 * Drives the panorama engine's session calls (init, start, attach, stop, finish) on 8x4 NV21
 * frames under Robolectric. A session whose init fails must reject start and attach with nonzero
 * codes. A session stopped before any frame was attached must still stop and finish with 0.
 */
package com.galvetec.app.sdk.pg3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.galvetec.app.sdk.Camera2Image;
import com.galvetec.app.sdk.InitParam;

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
        // Luma rises by one per pixel, starting at luma, so the frame is not flat. The values wrap
        // once the cast to byte passes 127.
        ByteBuffer y = ByteBuffer.allocateDirect(W * H);
        for (int i = 0; i < W * H; i++) y.put(i, (byte) (luma + i));
        ByteBuffer vu = ByteBuffer.allocateDirect(W * H / 2);
        // W*H/2 bytes of interleaved pairs, V at even and U at odd offsets, which is the 4:2:0
        // chroma of an 8x4 frame (16 bytes).
        for (int i = 0; i < W * H / 2; i += 2) {
            vu.put(i, v);
            vu.put(i + 1, u);
        }
        // duplicate is taken before position(1), so vPlane keeps position 0. The slice taken
        // afterwards starts at the first U byte and shares the same memory.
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
    public void engineThatFailsToInitRejectsTheSession() {
        MorphoPanoramaGP3Impl engine = new MorphoPanoramaGP3Impl(RuntimeEnvironment.getApplication());
        InitParam p = param();
        // Zero width is the only change from the working parameters, so any failure comes from
        // init rejecting it.
        p.input_width = 0;
        assertNotEquals(0, engine.init(p, null));
        assertNotEquals(0, engine.start());
        assertNotEquals(0, engine.attach(frame(0, (byte) 0, (byte) 0), new double[9], new int[4]));
    }

    @Test
    public void shotStoppedBeforeAnyFrameIsFinished() {
        MorphoPanoramaGP3Impl engine = new MorphoPanoramaGP3Impl(RuntimeEnvironment.getApplication());
        assertEquals(0, engine.init(param(), null));
        assertEquals(0, engine.start());
        assertEquals(0, engine.stop(null));
        assertEquals(0, engine.finish());
    }
}

/*
 * Creates a preview engine under Robolectric, destroys it, then checks that process and a second
 * destroy both answer with the same nonzero code 5 rather than 0. The inputs are tiny NV21 images
 * built through the engine's own input builder.
 */
package com.arcsoft.imagepp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class ArcSoftPPEngineTest {
    /**
     * The plane sizes fit a 4x2 NV21 frame: 8 luma bytes, and 4 interleaved chroma bytes, which is
     * half the luma as NV21 needs. Each plane is filled with one value.
     */
    private static ArcSoftInput input(byte y, byte uv) {
        ByteBuffer yPlane = ByteBuffer.allocateDirect(8);
        ByteBuffer uvPlane = ByteBuffer.allocateDirect(4);
        for (int i = 0; i < 8; i++) yPlane.put(i, y);
        for (int i = 0; i < 4; i++) uvPlane.put(i, uv);
        return ArcSoftInput.builder().addImage(MASVLOffscreen.create(new ByteBuffer[]{yPlane, uvPlane}, 4, 2, 4,
                MASVLOffscreen.ASVL_PAF_NV21)).build();
    }

    @Test
    public void previewEngineRefusesWorkOnceDestroyed() {
        ArcSoftPPEngine.init(RuntimeEnvironment.getApplication());
        IPreviewPPEngine engine = ArcSoftPPEngine.createPreviewPP();
        assertEquals(0L, engine.init(new byte[0]));
        // Each output buffer is 12 bytes, the 8 + 4 bytes of one 4x2 NV21 frame.
        ByteBuffer outMain = ByteBuffer.allocateDirect(12);
        ByteBuffer outSub = ByteBuffer.allocateDirect(12);
        Param param = new Param.Builder().build();

        assertEquals(0L, engine.destroy());
        // no engine behind the wrapper any more
        assertEquals(5L, engine.process(input((byte) 1, (byte) 1), input((byte) 1, (byte) 1), param, outMain, outSub));
        // Destroying twice gives the same code as process after destroy, so a repeated destroy is
        // reported, not run again.
        assertEquals(5L, engine.destroy());
    }
}

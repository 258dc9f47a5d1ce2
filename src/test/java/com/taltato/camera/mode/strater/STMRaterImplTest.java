/*
 * Sets a licence key that the library rejects, then checks that STMRaterImpl still initialises but
 * refuses to rate a small frame.
 */
package com.taltato.camera.mode.strater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beldatec.rater.STMRater;
import com.beldatec.rater.model.ResultCode;
import com.taltato.common.utils.ContextUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class STMRaterImplTest {
    @Test
    public void raterWithoutLicenceRefusesToRate() {
        // Set first, before any rater call.
        ContextUtil.sAppContext = RuntimeEnvironment.getApplication();
        assertEquals(ResultCode.STM_RATER_E_LICENSE, STMRater.setLicense("any key"));

        STMRaterImpl rater = new STMRaterImpl();
        assertTrue(rater.init());
        // A 4 by 2 frame: 8 bytes of Y at stride 4, and 4 bytes of V for a single half-height
        // chroma row.
        LsdInterface.FrameData frame = new LsdInterface.FrameData();
        frame.mWidth = 4;
        frame.mHeight = 2;
        frame.mYStride = 4;
        frame.mUvStride = 4;
        frame.mYByteBuffer = ByteBuffer.allocateDirect(8);
        frame.mVByteBuffer = ByteBuffer.allocateDirect(4);
        assertFalse(rater.detect(frame));
    }
}

/*
 * Host stand-in: the buffer-queue queries of camera2's SurfaceUtils (the device's graphics buffers are not
 * rebuilt). A camera output surface answers as the device's would: an ImageReader's (HostImageReader) with the
 * reader's size and format (JPEG as the BLOB format), a SurfaceTexture's (HostSurfaceTexture) with its default
 * buffer size and the implementation-defined (PRIVATE) format; each surface has an id of its own.
 */
package com.taltato.host;

import android.graphics.ImageFormat;
import android.hardware.camera2.utils.SurfaceUtils;
import android.view.Surface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SurfaceUtils.class)
public class HostSurfaceUtils {
    private static final int HAL_BLOB = 0x21, HAL_PRIVATE = 0x22, BAD_VALUE = -22;

    @Implementation
    protected static int nativeDetectSurfaceType(Surface surface) {
        HostImageReader reader = HostImageReader.forSurface(surface);
        if (reader != null) {
            int format = reader.format();
            return format == ImageFormat.JPEG ? HAL_BLOB : format == ImageFormat.PRIVATE ? HAL_PRIVATE : format;
        }
        return HAL_PRIVATE;
    }

    @Implementation
    protected static int nativeDetectSurfaceDimens(Surface surface, int[] dimens) {
        HostImageReader reader = HostImageReader.forSurface(surface);
        HostSurfaceTexture texture = reader == null ? HostSurfaceTexture.forSurface(surface) : null;
        if (reader != null) {
            dimens[0] = reader.width();
            dimens[1] = reader.height();
        } else if (texture != null) {
            dimens[0] = texture.width();
            dimens[1] = texture.height();
        } else {
            return BAD_VALUE;
        }
        return 0;
    }

    @Implementation
    protected static int nativeDetectSurfaceDataspace(Surface surface) {
        HostImageReader reader = HostImageReader.forSurface(surface);
        return reader != null && reader.format() == ImageFormat.JPEG ? 0x8C20000 /* JFIF */ : 0;
    }

    @Implementation
    protected static long nativeDetectSurfaceUsageFlags(Surface surface) {
        // The consumer's gralloc usage: a video encoder's input surface, or a GL texture (a preview)
        if (HostMediaCodec.queueOf(surface) != null) return 0x10000 /* HW_VIDEO_ENCODER */;
        if (HostImageReader.forSurface(surface) == null && HostSurfaceTexture.forSurface(surface) != null) {
            return 0x100 /* HW_TEXTURE */;
        }
        return 0;
    }

    @Implementation
    protected static long nativeGetSurfaceId(Surface surface) {
        return System.identityHashCode(surface);
    }
}

/*
 * Host stand-in: android.graphics.GraphicBuffer's native side for buffers made from a HardwareBuffer (the device's
 * gralloc is not rebuilt): the GraphicBuffer wraps the same host buffer (HostHardwareBuffer), so an ImageWriter can
 * attach an image that an ImageReader gave (HostImageWriter.nativeAttachAndQueueGraphicBuffer).
 */
package com.taltato.host;

import android.graphics.GraphicBuffer;
import android.hardware.HardwareBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(GraphicBuffer.class)
public class HostGraphicBuffer {
    @Implementation
    protected static GraphicBuffer nCreateFromHardwareBuffer(HardwareBuffer buffer) {
        if (buffer == null) return null;
        long id = ReflectionHelpers.getField(buffer, "mNativeObject");
        return ReflectionHelpers.callConstructor(GraphicBuffer.class,
                ClassParameter.from(int.class, buffer.getWidth()), ClassParameter.from(int.class, buffer.getHeight()),
                ClassParameter.from(int.class, buffer.getFormat()), ClassParameter.from(int.class, (int) buffer.getUsage()),
                ClassParameter.from(long.class, id));
    }
}

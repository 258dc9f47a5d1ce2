/*
 * Host stand-in: a Surface's validity with the platform's own graphics (GraphicsMode NATIVE, as the launcher
 * runs). A surface over one of the host's buffer queues (made from a SurfaceTexture, as a codec's persistent
 * input surface is, or an ImageReader's) has no native object there, so Surface.isValid() would answer false
 * from its start; as on a device it is valid until released. In the legacy graphics mode Robolectric's
 * ShadowSurface stays (it answers so already).
 */
package com.taltato.host;

import android.view.Surface;
import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = Surface.class, shadowPicker = HostSurface.Picker.class)
public class HostSurface extends ShadowNativeSurface {
    @RealObject private Surface surface;
    private volatile boolean released;

    @Implementation
    protected boolean isValid() {
        long object = ReflectionHelpers.getField(surface, "mNativeObject");
        if (object != 0) return nativeIsValid(object);
        return !released && (HostImageReader.forSurface(surface) != null || HostSurfaceTexture.forSurface(surface) != null);
    }

    @Filter(order = Filter.Order.AFTER)
    @Override
    protected void release() {
        released = true;
        super.release();
    }

    public static class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowSurface.class, HostSurface.class);
        }
    }
}

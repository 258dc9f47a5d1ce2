/*
 * Host stand-in: the SurfaceTexture's buffer queue (the device's graphics buffers are not rebuilt). A camera
 * frame that reaches a surface made from the texture (HostCaptureSession) becomes its pending frame and calls
 * the texture's own onFrameAvailable path; updateTexImage latches it, so getTimestamp gives the frame's sensor
 * time and getTransformMatrix the identity (the scene is not drawn into GL: the GL stand-in renders nothing).
 */
package com.taltato.host;

import android.graphics.SurfaceTexture;
import android.opengl.Matrix;
import android.view.Surface;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.util.ReflectionHelpers;

@Implements(SurfaceTexture.class)
public class HostSurfaceTexture extends ShadowSurfaceTexture {
    private static final List<WeakReference<SurfaceTexture>> TEXTURES = new ArrayList<>();

    @RealObject private SurfaceTexture texture;
    private WeakReference<SurfaceTexture> self;
    private long pending, latched;
    private int width = 1, height = 1;
    private boolean released;

    /** The texture that a surface was made from (new Surface(SurfaceTexture) names the surface after it). */
    static HostSurfaceTexture forSurface(Surface surface) {
        Object shadow = Shadow.extract(surface);
        if (shadow instanceof ShadowSurface && ((ShadowSurface) shadow).getSurfaceTexture() != null) {
            return Shadow.extract(((ShadowSurface) shadow).getSurfaceTexture());
        }
        String name = ReflectionHelpers.getField(surface, "mName");
        synchronized (TEXTURES) {
            for (WeakReference<SurfaceTexture> ref : TEXTURES) {
                SurfaceTexture t = ref.get();
                if (t != null && t.toString().equals(name)) return Shadow.extract(t);
            }
        }
        return null;
    }

    @Implementation
    protected void nativeInit(boolean isDetached, int texName, boolean singleBufferMode, WeakReference<SurfaceTexture> weakSelf) {
        self = weakSelf;
        synchronized (TEXTURES) {
            TEXTURES.removeIf(r -> r.get() == null);
            TEXTURES.add(weakSelf);
        }
    }

    @Implementation
    protected synchronized void nativeSetDefaultBufferSize(int w, int h) {
        width = w;
        height = h;
    }

    synchronized int width() {
        return width;
    }

    synchronized int height() {
        return height;
    }

    void deliver(long timestamp) {
        synchronized (this) {
            if (released) return;
            pending = timestamp;
        }
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(WeakReference.class, self));
    }

    @Implementation
    protected synchronized void nativeUpdateTexImage() {
        latched = pending;
    }

    @Implementation
    protected synchronized long nativeGetTimestamp() {
        return latched;
    }

    @Implementation
    protected void nativeGetTransformMatrix(float[] mtx) {
        Matrix.setIdentityM(mtx, 0);
    }

    @Implementation
    protected synchronized void nativeRelease() {
        released = true;
    }

    @Implementation
    protected synchronized boolean nativeIsReleased() {
        return released;
    }
}

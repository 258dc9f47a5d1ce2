/*
 * Host stand-in: the entry count of camera2's native metadata (CameraMetadataNative). Robolectric keeps the
 * entries of a request, result or characteristics in a Java map (ShadowCameraMetadataNative, extended here);
 * this answers getEntryCount/isEmpty from that map, as the device's native buffer would from its entries
 * (the offline processing's NtCameraManager reads the count of a capture result before passing it on).
 */
package com.taltato.host;

import android.hardware.camera2.impl.CameraMetadataNative;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraMetadataNative;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = CameraMetadataNative.class, isInAndroidSdk = false)
public class HostCameraMetadata extends ShadowCameraMetadataNative {
    private Map<?, ?> entries() {
        return ReflectionHelpers.getField(this, "characteristics");
    }

    @Implementation
    protected int getEntryCount() {
        return entries().size();
    }

    @Implementation
    protected boolean isEmpty() {
        return entries().isEmpty();
    }

    /** The entries change places, as the native buffers do (CameraMetadataNative.move, used by every CaptureResult). */
    @Implementation
    @SuppressWarnings("unchecked")
    protected void swap(CameraMetadataNative other) {
        Map<Object, Object> mine = (Map<Object, Object>) entries();
        Map<Object, Object> theirs = ReflectionHelpers.getField(org.robolectric.shadow.api.Shadow.extract(other), "characteristics");
        Map<Object, Object> kept = new java.util.HashMap<>(mine);
        mine.clear();
        mine.putAll(theirs);
        theirs.clear();
        theirs.putAll(kept);
    }
}

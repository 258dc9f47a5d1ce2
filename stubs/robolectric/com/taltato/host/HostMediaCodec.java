/*
 * Host stand-in: the device's codec input surfaces. MediaCodec.createPersistentInputSurface() gives a
 * PersistentSurface object (the kind MediaRecorder.setInputSurface accepts); the frames sent to it are
 * not encoded (see HostMediaRecorder). All else stays with Robolectric's own MediaCodec shadow.
 */
package com.taltato.host;

import android.media.MediaCodec;
import android.view.Surface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaCodec.class)
public class HostMediaCodec extends ShadowMediaCodec {
    @Implementation
    protected static Surface createPersistentInputSurface() {
        try {
            return (Surface) ReflectionHelpers.callConstructor(Class.forName("android.media.MediaCodec$PersistentSurface"));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}

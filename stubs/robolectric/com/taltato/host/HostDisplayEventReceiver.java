/*
 * Host stand-in: the display's vsync for every looper thread's Choreographer. Robolectric's receivers share
 * one next-vsync time, and the first receiver told of the clock's advance takes that vsync alone: while the
 * main thread's window draws frame after frame, a window shown from another looper thread (a dialog shown
 * from a handler thread) never gets its vsync, and the traversal barrier its view root posted holds every
 * later message of that thread. Here each receiver that asked for the vsync gets it, as on a device.
 */
package com.taltato.host;

import android.view.DisplayEventReceiver;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.res.android.NativeObjRegistry;
import org.robolectric.shadows.ShadowDisplayEventReceiver;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = DisplayEventReceiver.class, isInAndroidSdk = false)
public class HostDisplayEventReceiver extends ShadowDisplayEventReceiver {
    /** The receivers (native pointers) waiting for their next vsync. */
    private static final Set<Long> WAITING = ConcurrentHashMap.newKeySet();

    @Implementation
    protected static void nativeScheduleVsync(long receiverPtr) {
        WAITING.add(receiverPtr);
        ShadowDisplayEventReceiver.nativeScheduleVsync(receiverPtr);
    }

    @Implementation
    protected static void nativeDispose(long receiverPtr) {
        WAITING.remove(receiverPtr);
        ShadowDisplayEventReceiver.nativeDispose(receiverPtr);
    }

    /** The vsync reached this receiver: every other receiver waiting for it gets it too. */
    @Override
    protected void onVsync(long timestampNanos, int frame, Object vsyncEventData) {
        WAITING.remove((long) ReflectionHelpers.getField(realReceiver, "mReceiverPtr"));
        super.onVsync(timestampNanos, frame, vsyncEventData);
        NativeObjRegistry<?> receivers = ReflectionHelpers.getStaticField(ShadowDisplayEventReceiver.class, "nativeObjRegistry");
        for (Long other : WAITING.toArray(new Long[0])) {
            if (WAITING.remove(other)) ReflectionHelpers.callInstanceMethod(receivers.getNativeObject(other), "doVsync");
        }
    }

    @Resetter
    public static void reset() {
        WAITING.clear();
    }
}

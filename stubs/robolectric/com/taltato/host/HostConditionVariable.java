/*
 * Host stand-in: android.os.ConditionVariable's timed wait. The platform's block(timeout) counts the timeout on
 * SystemClock, which under the host moves only while the main looper is run: a wait on the main thread (a pause
 * waiting for a capture or a close) would never time out, and the other threads' delayed messages, which the
 * wait may be waiting for, would never come due. On a device the clock goes on while a thread waits: here the
 * timeout is counted on the machine's clock, and while the main thread waits the host's clock goes on with it.
 * open() and close() stay the platform's.
 */
package com.taltato.host;

import android.os.ConditionVariable;
import android.os.Looper;
import java.time.Duration;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@Implements(ConditionVariable.class)
public class HostConditionVariable {
    @RealObject private ConditionVariable real;

    @Implementation
    protected boolean block(long timeoutMs) {
        if (timeoutMs == 0) {
            real.block();
            return true;
        }
        boolean main = Looper.getMainLooper() != null && Looper.getMainLooper().getThread() == Thread.currentThread();
        synchronized (real) { // open() notifies on the same monitor
            long last = System.nanoTime(), end = last + timeoutMs * 1_000_000L;
            for (long left; !isOpen() && (left = end - System.nanoTime()) > 0; ) {
                try {
                    real.wait(Math.max(1, Math.min(main ? 10 : Long.MAX_VALUE, left / 1_000_000L)));
                } catch (InterruptedException e) {
                    // as the platform's: the wait goes on
                }
                if (main) {
                    long now = System.nanoTime();
                    ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
                    last = now;
                }
            }
            return isOpen();
        }
    }

    private boolean isOpen() {
        return ReflectionHelpers.<Boolean>getField(real, "mCondition");
    }
}

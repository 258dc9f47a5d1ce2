/*
 * Base class for receiving thermal status updates from a remote registry. init wraps the subclass
 * in a binder stub and stores it in the public callback field, which ThermalMitigationManager then
 * registers together with units. Incoming binder calls are handed to the given Executor and do not
 * run the subclass on the binder thread.
 */
package com.taltato.thermal;

import android.os.Binder;
import android.os.Bundle;
import android.util.Log;

import com.taltato.internal.thermal.IThermalStateListener;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Executor;

public abstract class ThermalMitigationCallback {
    private static final String TAG = "ThermalMitigationCallback";

    /**
     * Null until init runs, and each init replaces it with a new stub. Unregistering therefore
     * only reaches the stub created by the most recent init.
     */
    public IThermalStateListener callback;
    public final String[] units;

    protected ThermalMitigationCallback(String[] units) {
        this.units = units;
    }
    public abstract void onThermalStatus(List<ThermalInfo> unit, Bundle extras);

    public void init(Executor executor) {
        if (executor == null) throw new IllegalArgumentException("Executor must be non-null");
        callback = new IThermalStateListenerStub(this, executor);
    }

    private static class IThermalStateListenerStub extends IThermalStateListener.Stub {
        /**
         * A weak reference to the owning callback; events are dropped once it has been collected.
         */
        private WeakReference<ThermalMitigationCallback> mCallbackWeakReference;
        private Executor mExecutor;

        public IThermalStateListenerStub(ThermalMitigationCallback callback, Executor executor) {
            Log.d(TAG, "IThermalStateListenerStub: callback: " + callback);
            mCallbackWeakReference = new WeakReference<>(callback);
            mExecutor = executor;
        }

        @Override
        public void onThermalStatus(List<ThermalInfo> unit, Bundle extras) {
            ThermalMitigationCallback listener = mCallbackWeakReference.get();
            Log.d(TAG, "onThermalStatus: " + unit + " extra: " + extras + " listener: " + listener);
            if (listener == null) return;
            // The executor.execute call runs with the incoming caller's binder identity cleared
            // and restored afterwards. An executor that runs the task inline therefore calls the
            // subclass under this process's own identity.
            Binder.withCleanCallingIdentity(
                    () -> mExecutor.execute(() -> listener.onThermalStatus(unit, extras)));
        }
    }
}

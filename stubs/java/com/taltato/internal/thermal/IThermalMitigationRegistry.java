package com.taltato.internal.thermal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.Bundle;
import com.taltato.thermal.ThermalInfo;
import java.util.List;

/**
 * Stand-in for the vendor's binder interface IThermalMitigationRegistry (its AIDL is not served by any registry):
 * the interface with the methods the app calls, and a Stub that serves it in-process
 * (asInterface gives the local implementation behind a binder; a binder of another process gives
 * null, since the host has no such service).
 */
public interface IThermalMitigationRegistry extends IInterface {
    String DESCRIPTOR = "com.taltato.internal.thermal.IThermalMitigationRegistry";

    void listenWithUnitList(IThermalStateListener listener, String[] units, String packageName) throws RemoteException;

    void notifyThermalStatusUpdate(List<ThermalInfo> infoList, Bundle extras) throws RemoteException;

    void retrieveCachedConfig(List<ThermalInfo> infoList, Bundle extras) throws RemoteException;


    abstract class Stub extends Binder implements IThermalMitigationRegistry {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IThermalMitigationRegistry asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IThermalMitigationRegistry ? (IThermalMitigationRegistry) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

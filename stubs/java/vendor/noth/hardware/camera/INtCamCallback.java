package vendor.noth.hardware.camera;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the vendor's binder interface INtCamCallback (its AIDL is not served by any registry):
 * the interface with the methods the app calls, and a Stub that serves it in-process
 * (asInterface gives the local implementation behind a binder; a binder of another process gives
 * null, since the host has no such service).
 */
public interface INtCamCallback extends IInterface {
    String DESCRIPTOR = "vendor.noth.hardware.camera.INtCamCallback";

    void processResult(NtCamResult result) throws RemoteException;

    String getInterfaceHash() throws RemoteException;

    int getInterfaceVersion() throws RemoteException;


    abstract class Stub extends Binder implements INtCamCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static INtCamCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof INtCamCallback ? (INtCamCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

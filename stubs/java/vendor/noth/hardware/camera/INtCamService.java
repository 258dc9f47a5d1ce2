package vendor.noth.hardware.camera;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the vendor's binder interface INtCamService (its AIDL is not served by any registry):
 * the interface with the methods the app calls, and a Stub that serves it in-process
 * (asInterface gives the local implementation behind a binder; a binder of another process gives
 * null, since the host has no such service).
 */
public interface INtCamService extends IInterface {
    String DESCRIPTOR = "vendor.noth.hardware.camera.INtCamService";

    INtCamSession openSession() throws RemoteException;


    abstract class Stub extends Binder implements INtCamService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static INtCamService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof INtCamService ? (INtCamService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

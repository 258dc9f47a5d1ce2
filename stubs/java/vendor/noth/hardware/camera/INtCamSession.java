package vendor.noth.hardware.camera;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the vendor's binder interface INtCamSession (its AIDL is not served by any registry):
 * the interface with the methods the app calls, and a Stub that serves it in-process
 * (asInterface gives the local implementation behind a binder; a binder of another process gives
 * null, since the host has no such service).
 */
public interface INtCamSession extends IInterface {
    String DESCRIPTOR = "vendor.noth.hardware.camera.INtCamSession";

    void registerCallback(INtCamCallback callback) throws RemoteException;

    void addMetaData(NtCamBuffer[] metaBuffers, long reqNumber) throws RemoteException;

    void processImgRequest(NtCamRequest request) throws RemoteException;

    void closeSession() throws RemoteException;


    abstract class Stub extends Binder implements INtCamSession {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static INtCamSession asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof INtCamSession ? (INtCamSession) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

package android.hardware.camera2.extension;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.hardware.HardwareBuffer;

/**
 * Stand-in for the vendor's binder interface IExtensionsInterface (its AIDL is not served by any registry):
 * the interface with the methods the app calls, and a Stub that serves it in-process
 * (asInterface gives the local implementation behind a binder; a binder of another process gives
 * null, since the host has no such service).
 */
public interface IExtensionsInterface extends IInterface {
    String DESCRIPTOR = "android.hardware.camera2.extension.IExtensionsInterface";

    void processOfflineHardwareBuffer(int postProcType, HardwareBuffer inputImages, HardwareBuffer inputBuffers, ParcelTotalCaptureResult inputResults, HardwareBuffer metaBuffer) throws RemoteException;

    void processNight(ParcelImage[] inputImages, ParcelImage[] inputBuffers, ParcelTotalCaptureResult[] inputResults, ParcelImage outImage) throws RemoteException;

    void processNightWithOutSize(ParcelImage[] inputImages, ParcelImage[] inputBuffers, ParcelTotalCaptureResult[] inputResults, ParcelImage outImage, int width, int height) throws RemoteException;

    void processOffline(int postProcType, ParcelImage[] inputImages, ParcelImage[] inputBuffers, ParcelTotalCaptureResult[] inputResults, ParcelImage outImage) throws RemoteException;


    abstract class Stub extends Binder implements IExtensionsInterface {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IExtensionsInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IExtensionsInterface ? (IExtensionsInterface) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

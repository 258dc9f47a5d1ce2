/*
 * A binder interface for the card widget service, with a hand-written stub and proxy. The Proxy
 * writes the interface token and the arguments into a Parcel, transacts under a code from T_NOTIFY
 * to T_LEVEL and reads the reply. The Stub's onTransact checks the token, reads the arguments in
 * the same order, calls the implementing method and writes the result. asInterface chooses between
 * a local Stub and a new Proxy, so callers use the same interface either way. Codes, argument
 * order and reply layout must match on both sides, because nothing else ties them together.
 */
package com.taltato.cardservice;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * The card host's service (bound by BindServiceHandler, used by CardWidgetManager), in the AIDL
 * stub and proxy shape of ICardWidgetCallBack.
 */
public interface ICardWidgetService extends IInterface {

    /**
     * Proxy.start writes this as the interface token and enforceInterface checks it, so both ends
     * must use exactly this string.
     */
    String DESCRIPTOR = "com.taltato.cardservice.ICardWidgetService";

    void notifyAppToUpdateWidget(int widgetId, Bundle options) throws RemoteException;

    void updateWidgetOptions(int widgetId, Bundle options) throws RemoteException;

    void batchUpdateWidgetOptions(int[] widgetIds, Bundle options) throws RemoteException;

    /**
     * ApiCompat.isServiceSupport reports this call as available only from service level 8.
     */
    List<CardWidgetMetaInfo> getInstalledCardWithLevel(String packageName, int apiLevel) throws RemoteException;

    List<CardWidgetMetaInfo> getInstalledCardForPackage(String packageName) throws RemoteException;

    CardWidgetMetaInfo getWidgetMetaInfo(int widgetId) throws RemoteException;

    CardWidgetViewInfo getWidgetViewInfo(int widgetId) throws RemoteException;

    Bundle getWidgetOptions(int widgetId) throws RemoteException;

    boolean bindAppWidgetId(int widgetId, CardWidgetMetaInfo metaInfo, Bundle options) throws RemoteException;

    int[] getAppWidgetIdsForHost(String callingPackage, int hostId) throws RemoteException;

    int[] getAppWidgetIds(ComponentName provider) throws RemoteException;

    void deleteAppWidgetId(int widgetId) throws RemoteException;

    /**
     * ApiCompat.isServiceSupport reports this call from level 9 on, comparing against the level
     * that getApiLevel returns.
     */
    boolean isThemeColorModeEnabled() throws RemoteException;

    /**
     * AbsServiceHost reads this once when the service connects, and uses 0 if the call throws.
     */
    int getApiLevel() throws RemoteException;

    abstract class Stub extends Binder implements ICardWidgetService {
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION and are shared by Stub and Proxy.
         * onTransact accepts only T_NOTIFY to T_LEVEL, so a new call needs a code inside or
         * extending that range, with the same number on both sides.
         */
        static final int T_NOTIFY = IBinder.FIRST_CALL_TRANSACTION;
        static final int T_UPDATE_OPTIONS = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int T_BATCH_OPTIONS = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int T_INSTALLED_LEVEL = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int T_INSTALLED = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int T_META = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int T_VIEW = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int T_OPTIONS = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int T_BIND = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int T_IDS_HOST = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int T_IDS = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int T_DELETE = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int T_THEME = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int T_LEVEL = IBinder.FIRST_CALL_TRANSACTION + 13;

        public Stub() {
            // Registers this object under DESCRIPTOR, so that queryLocalInterface in asInterface
            // finds it when caller and service share a process.
            attachInterface(this, DESCRIPTOR);
        }

        public static ICardWidgetService asInterface(IBinder binder) {
            if (binder == null) {
                // A null binder, which AbsServiceHost can pass in, gives null instead of a Proxy.
                return null;
            }
            IInterface iIn = binder.queryLocalInterface(DESCRIPTOR);
            if (iIn instanceof ICardWidgetService) {
                // In the same process the Stub itself is returned, and calls run directly with no
                // parceling.
                return (ICardWidgetService) iIn;
            }
            // Across processes each call goes through a Proxy wrapping the binder.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                // INTERFACE_TRANSACTION is answered with DESCRIPTOR, which is what
                // IBinder.getInterfaceDescriptor reads.
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < T_NOTIFY || code > T_LEVEL) {
                // Codes outside this interface go to Binder's own handling.
                return super.onTransact(code, data, reply, flags);
            }
            // A parcel whose token is not DESCRIPTOR is rejected with a SecurityException before
            // any argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case T_NOTIFY:
                    // Void calls read their arguments and then break to the shared
                    // writeNoException at the end; calls with results write their own reply and
                    // return.
                    notifyAppToUpdateWidget(data.readInt(), data.readTypedObject(Bundle.CREATOR));
                    break;
                case T_UPDATE_OPTIONS:
                    updateWidgetOptions(data.readInt(), data.readTypedObject(Bundle.CREATOR));
                    break;
                case T_BATCH_OPTIONS:
                    // createIntArray reads the length-prefixed array that writeIntArray wrote, and
                    // gives null for a null array.
                    batchUpdateWidgetOptions(data.createIntArray(), data.readTypedObject(Bundle.CREATOR));
                    break;
                case T_INSTALLED_LEVEL: {
                    // Reads follow the Proxy's write order: the package string first, then the
                    // level int.
                    String pkg = data.readString();
                    List<CardWidgetMetaInfo> list = getInstalledCardWithLevel(pkg, data.readInt());
                    reply.writeNoException();
                    // writeTypedList writes a length followed by each element. A null list is sent
                    // as -1 and createTypedArrayList reads it back as null.
                    reply.writeTypedList(list);
                    return true;
                }
                case T_INSTALLED: {
                    List<CardWidgetMetaInfo> list = getInstalledCardForPackage(data.readString());
                    reply.writeNoException();
                    reply.writeTypedList(list);
                    return true;
                }
                case T_META: {
                    CardWidgetMetaInfo info = getWidgetMetaInfo(data.readInt());
                    reply.writeNoException();
                    // PARCELABLE_WRITE_RETURN_VALUE tells the Parcelable that it is being written
                    // as a return value. writeTypedObject also writes a leading 0 or 1, so a null
                    // result survives the trip.
                    reply.writeTypedObject(info, Parcelable_WRITE_RETURN_VALUE);
                    return true;
                }
                case T_VIEW: {
                    CardWidgetViewInfo info = getWidgetViewInfo(data.readInt());
                    reply.writeNoException();
                    reply.writeTypedObject(info, Parcelable_WRITE_RETURN_VALUE);
                    return true;
                }
                case T_OPTIONS: {
                    Bundle options = getWidgetOptions(data.readInt());
                    reply.writeNoException();
                    reply.writeTypedObject(options, Parcelable_WRITE_RETURN_VALUE);
                    return true;
                }
                case T_BIND: {
                    int id = data.readInt();
                    // Two typed objects follow the id, each with its own null marker, in the order
                    // that bindAppWidgetId receives them.
                    CardWidgetMetaInfo info = data.readTypedObject(CardWidgetMetaInfo.CREATOR);
                    boolean result = bindAppWidgetId(id, info, data.readTypedObject(Bundle.CREATOR));
                    reply.writeNoException();
                    // Booleans cross as an int, 1 or 0, and the Proxy maps any non-zero value to
                    // true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case T_IDS_HOST: {
                    String pkg = data.readString();
                    int[] ids = getAppWidgetIdsForHost(pkg, data.readInt());
                    reply.writeNoException();
                    reply.writeIntArray(ids);
                    return true;
                }
                case T_IDS: {
                    int[] ids = getAppWidgetIds(data.readTypedObject(ComponentName.CREATOR));
                    reply.writeNoException();
                    reply.writeIntArray(ids);
                    return true;
                }
                case T_DELETE:
                    deleteAppWidgetId(data.readInt());
                    break;
                case T_THEME: {
                    boolean enabled = isThemeColorModeEnabled();
                    reply.writeNoException();
                    reply.writeInt(enabled ? 1 : 0);
                    return true;
                }
                // T_LEVEL is the only code in range without its own case, so the default answers
                // it with getApiLevel; a code added to the range without a case would be answered
                // the same way.
                default: {
                    int level = getApiLevel();
                    reply.writeNoException();
                    reply.writeInt(level);
                    return true;
                }
            }
            // The shared reply for void calls is a status with no exception, which Proxy.call
            // checks with readException.
            reply.writeNoException();
            return true;
        }

        private static final int Parcelable_WRITE_RETURN_VALUE = android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE;

        /**
         * The client side of the binder. Each method builds a token-headed Parcel with start,
         * sends it through call, and reads the result in the order onTransact wrote it.
         */
        private static class Proxy implements ICardWidgetService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, so for a Proxy the asBinder().isBinderAlive check in
                // AbsServiceHost tests the service's process.
                return mRemote;
            }

            /** Sends one call; the reply is recycled by the caller. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                // Flags 0 make transact synchronous: it waits until onTransact has finished on the
                // other side.
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    // readException rethrows an exception that the service side wrote into the
                    // reply, and returns normally when writeNoException was written.
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    // On failure the reply is recycled here, since the caller never receives it;
                    // on success the caller owns it and recycles it.
                    reply.recycle();
                    throw e;
                } finally {
                    // The request parcel is recycled in every case, so callers must not touch data
                    // after passing it to call.
                    data.recycle();
                }
                return reply;
            }

            private Parcel start() {
                Parcel data = Parcel.obtain();
                // Every request starts with this token; enforceInterface on the Stub side rejects
                // any parcel without it.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void notifyAppToUpdateWidget(int widgetId, Bundle options) throws RemoteException {
                Parcel data = start();
                data.writeInt(widgetId);
                // Flag 0 writes the options as a plain argument. A null Bundle is sent as a 0
                // marker and arrives as null.
                data.writeTypedObject(options, 0);
                // No result is read, so the reply is recycled right after the exception check.
                call(T_NOTIFY, data).recycle();
            }

            @Override
            public void updateWidgetOptions(int widgetId, Bundle options) throws RemoteException {
                Parcel data = start();
                data.writeInt(widgetId);
                data.writeTypedObject(options, 0);
                call(T_UPDATE_OPTIONS, data).recycle();
            }

            @Override
            public void batchUpdateWidgetOptions(int[] widgetIds, Bundle options) throws RemoteException {
                Parcel data = start();
                // writeIntArray sends the length first, and -1 for a null array.
                data.writeIntArray(widgetIds);
                data.writeTypedObject(options, 0);
                call(T_BATCH_OPTIONS, data).recycle();
            }

            @Override
            public List<CardWidgetMetaInfo> getInstalledCardWithLevel(String packageName, int apiLevel) throws RemoteException {
                Parcel data = start();
                data.writeString(packageName);
                data.writeInt(apiLevel);
                Parcel reply = call(T_INSTALLED_LEVEL, data);
                // The finally block recycles the reply even if unparceling a CardWidgetMetaInfo
                // throws.
                try {
                    return reply.createTypedArrayList(CardWidgetMetaInfo.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public List<CardWidgetMetaInfo> getInstalledCardForPackage(String packageName) throws RemoteException {
                Parcel data = start();
                data.writeString(packageName);
                Parcel reply = call(T_INSTALLED, data);
                try {
                    return reply.createTypedArrayList(CardWidgetMetaInfo.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public CardWidgetMetaInfo getWidgetMetaInfo(int widgetId) throws RemoteException {
                Parcel data = start();
                data.writeInt(widgetId);
                Parcel reply = call(T_META, data);
                try {
                    return reply.readTypedObject(CardWidgetMetaInfo.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public CardWidgetViewInfo getWidgetViewInfo(int widgetId) throws RemoteException {
                Parcel data = start();
                data.writeInt(widgetId);
                Parcel reply = call(T_VIEW, data);
                try {
                    return reply.readTypedObject(CardWidgetViewInfo.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public Bundle getWidgetOptions(int widgetId) throws RemoteException {
                Parcel data = start();
                data.writeInt(widgetId);
                Parcel reply = call(T_OPTIONS, data);
                try {
                    return reply.readTypedObject(Bundle.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean bindAppWidgetId(int widgetId, CardWidgetMetaInfo metaInfo, Bundle options) throws RemoteException {
                Parcel data = start();
                data.writeInt(widgetId);
                data.writeTypedObject(metaInfo, 0);
                data.writeTypedObject(options, 0);
                Parcel reply = call(T_BIND, data);
                try {
                    // Decodes the 1 or 0 that the Stub wrote for the boolean result.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int[] getAppWidgetIdsForHost(String callingPackage, int hostId) throws RemoteException {
                Parcel data = start();
                data.writeString(callingPackage);
                data.writeInt(hostId);
                Parcel reply = call(T_IDS_HOST, data);
                try {
                    return reply.createIntArray();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int[] getAppWidgetIds(ComponentName provider) throws RemoteException {
                Parcel data = start();
                // The ComponentName goes as a typed object, matching
                // readTypedObject(ComponentName.CREATOR) in onTransact.
                data.writeTypedObject(provider, 0);
                Parcel reply = call(T_IDS, data);
                try {
                    return reply.createIntArray();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void deleteAppWidgetId(int widgetId) throws RemoteException {
                Parcel data = start();
                data.writeInt(widgetId);
                call(T_DELETE, data).recycle();
            }

            @Override
            public boolean isThemeColorModeEnabled() throws RemoteException {
                // There are no arguments beyond the token, so the parcel from start is passed
                // straight in.
                Parcel reply = call(T_THEME, start());
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int getApiLevel() throws RemoteException {
                Parcel reply = call(T_LEVEL, start());
                try {
                    // After the exception header, the level int is the whole reply body.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}

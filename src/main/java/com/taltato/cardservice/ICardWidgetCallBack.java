/*
 * Declares a four-method binder callback for card widget updates, built on the standard Android
 * Stub and Proxy pattern. A caller in another process uses Proxy, which writes the interface token
 * and arguments into a Parcel and makes a blocking transact. Stub.onTransact on the receiving side
 * checks the token, reads the arguments in the same order and calls the matching abstract method.
 * _Parcel encodes possibly-null Parcelable arguments with a leading presence int, and Default is
 * an implementation that does nothing.
 */
package com.taltato.cardservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ICardWidgetCallBack extends IInterface {

    abstract class Stub extends Binder implements ICardWidgetCallBack {
        /**
         * Each method gets FIRST_CALL_TRANSACTION plus its index, and Proxy and onTransact must
         * use the same code for a method; a process built against different numbers would dispatch
         * calls to the wrong method.
         */
        static final int TRANSACTION_updateAppWidget = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_providerChanged = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_viewDataChanged = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_appWidgetRemoved = IBinder.FIRST_CALL_TRANSACTION + 3;
        public Stub() {
            // Registers this object as the local implementation for DESCRIPTOR, which is what lets
            // asInterface find it through queryLocalInterface.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null; a binder in the same process gives the object itself, so calls skip
         * parceling; any other binder is wrapped in a Proxy.
         */
        public static ICardWidgetCallBack asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iIn = binder.queryLocalInterface(DESCRIPTOR);
            if (iIn != null && iIn instanceof ICardWidgetCallBack) {
                return (ICardWidgetCallBack) iIn;
            }
            return new ICardWidgetCallBack.Stub.Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The token is checked only for user call codes, so system codes such as
            // INTERFACE_TRANSACTION get through without one; enforceInterface throws when the
            // token does not match.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_updateAppWidget: {
                    // Reads must follow the Proxy's write order: the int id first, then the
                    // presence-flagged object.
                    int appWidgetId = data.readInt();
                    CardWidgetViewInfo viewInfo = _Parcel.readTypedObject(data, CardWidgetViewInfo.CREATOR);
                    updateAppWidget(appWidgetId, viewInfo);
                    // Writing no exception lets the Proxy's readException return normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_providerChanged: {
                    int widgetId = data.readInt();
                    CardWidgetMetaInfo info = _Parcel.readTypedObject(data, CardWidgetMetaInfo.CREATOR);
                    providerChanged(widgetId, info);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_viewDataChanged: {
                    int widgetId = data.readInt();
                    int viewId = data.readInt();
                    CardWidgetViewInfo viewInfo = _Parcel.readTypedObject(data, CardWidgetViewInfo.CREATOR);
                    viewDataChanged(widgetId, viewId, viewInfo);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_appWidgetRemoved: {
                    int widgetId = data.readInt();
                    appWidgetRemoved(widgetId);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICardWidgetCallBack {
            private IBinder mRemote;

            Proxy(IBinder mRemote) {
                this.mRemote = mRemote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void updateAppWidget(int appWidgetId, CardWidgetViewInfo viewInfo) throws RemoteException {
                // Both parcels are taken from the pool and recycled in finally, even when transact
                // or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(appWidgetId);
                    _Parcel.writeTypedObject(data, viewInfo, 0);
                    // Flags 0 make this a synchronous call that waits for the remote method to
                    // return, not a one-way call.
                    mRemote.transact(TRANSACTION_updateAppWidget, data, reply, 0);
                    // Rethrows an exception the remote side wrote into the reply; otherwise it
                    // returns quietly.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void providerChanged(int widgetId, CardWidgetMetaInfo metaInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(widgetId);
                    _Parcel.writeTypedObject(data, metaInfo, 0);
                    mRemote.transact(TRANSACTION_providerChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void viewDataChanged(int widgetId, int viewId, CardWidgetViewInfo viewInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(widgetId);
                    data.writeInt(viewId);
                    _Parcel.writeTypedObject(data, viewInfo, 0);
                    mRemote.transact(TRANSACTION_viewDataChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void appWidgetRemoved(int widgetId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(widgetId);
                    // Only the id is sent, so the Stub reads a single int for this code.
                    mRemote.transact(TRANSACTION_appWidgetRemoved, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    void updateAppWidget(int appWidgetId, CardWidgetViewInfo viewInfo) throws RemoteException;

    void providerChanged(int widgetId, CardWidgetMetaInfo metaInfo) throws RemoteException;

    void viewDataChanged(int widgetId, int viewId, CardWidgetViewInfo viewInfo) throws RemoteException;

    void appWidgetRemoved(int widgetId) throws RemoteException;

    /**
     * Written at the start of every Proxy call and checked by the Stub, so both processes must use
     * the same string.
     */
    String DESCRIPTOR = "com.taltato.cardservice.ICardWidgetCallBack";

    class _Parcel {
        private static <T> T readTypedObject(Parcel in,
                                             Parcelable.Creator<T> creator) {
            // A zero presence int means null and no object follows. For example, a null viewInfo
            // is written as a single 0, and this returns null without calling the creator.
            if (in.readInt() != 0) {
                return creator.createFromParcel(in);
            } else {
                return null;
            }
        }

        private static <T extends Parcelable> void writeTypedObject(Parcel in,
                                                                   T val, int parcelableFlags) {
            if (val != null) {
                in.writeInt(1);
                val.writeToParcel(in, parcelableFlags);
            } else {
                in.writeInt(0);
            }
        }
    }

    /**
     * A no-op implementation whose asBinder returns null, so it is not backed by any binder.
     */
    class Default implements ICardWidgetCallBack {

        @Override
        public void updateAppWidget(int appWidgetId, CardWidgetViewInfo viewInfo) throws RemoteException {
        }

        @Override
        public void providerChanged(int widgetId, CardWidgetMetaInfo metaInfo) throws RemoteException {
        }

        @Override
        public void viewDataChanged(int widgetId, int viewId, CardWidgetViewInfo viewInfo) throws RemoteException {
        }

        @Override
        public void appWidgetRemoved(int widgetId) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}

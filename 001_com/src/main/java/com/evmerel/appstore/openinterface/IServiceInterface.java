/*
 * Defines the Binder interface for driving an app store service: register or unregister a status
 * callback, open an app's details, download or query a package, and search. Proxy packs each
 * call's arguments into a Parcel under its own transaction code and blocks for the reply.
 * Stub.onTransact reads them back in the same order and calls the service's implementation. A
 * PackageData travels as a 1 followed by its fields, or a lone 0 for null. A callback travels as
 * its binder, which the service side turns back into an IClientInterface so it can later call
 * syncPackageStatus on the client.
 */
package com.evmerel.appstore.openinterface;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 客户端支持的功能
 */
public interface IServiceInterface extends IInterface {

    abstract public void registerClientCallBack(IClientInterface cb) throws RemoteException;

    abstract public void unRegisterClientCallBack(IClientInterface cb) throws RemoteException;

    abstract public void goAppDetail(PackageData packageData) throws RemoteException;

    abstract public void downloadApp(PackageData packageData) throws RemoteException;

    abstract public void searchApp(int type, String url, String moduleName) throws RemoteException;

    abstract public void queryPackageStatus(PackageData packageData) throws RemoteException;

    abstract class Stub extends Binder implements IServiceInterface {

        /**
         * Checked by enforceInterface at the start of every call; must equal the remote peer's
         * token.
         */
        private static final String DESCRIPTOR = "com.evmerel.appstore.openinterface.IServiceInterface";
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION; reordering or inserting one shifts
         * the codes seen by any peer built against the old order.
         */
        static final int TRANSACTION_registerClientCallBack = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unRegisterClientCallBack = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_goAppDetail = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_downloadApp = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_searchApp = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_queryPackageStatus = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Same-process callers get the Stub itself with no parceling; others get a new Proxy
         * around the binder.
         */
        public static IServiceInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IServiceInterface) { // 在同一进程（或线程）
                return (IServiceInterface) iin; // 父接口接收服务端任何子类实现
            }
            return new Proxy(obj); // IBinder则进行数据转换
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerClientCallBack: { // 服务端执行逻辑
                    data.enforceInterface(DESCRIPTOR);
                    IClientInterface _arg0;
                    // A callback from another process arrives as a new Proxy, so the object
                    // registered and the one later passed to unRegisterClientCallBack are
                    // different instances; a null binder yields null.
                    _arg0 = IClientInterface.Stub.asInterface(data.readStrongBinder());
                    this.registerClientCallBack(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unRegisterClientCallBack: {
                    data.enforceInterface(DESCRIPTOR);
                    IClientInterface _arg0;
                    _arg0 = IClientInterface.Stub.asInterface(data.readStrongBinder());
                    this.unRegisterClientCallBack(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_goAppDetail: {
                    data.enforceInterface(DESCRIPTOR);
                    PackageData _arg0;
                    // 0 means the client passed null; otherwise the PackageData fields follow in
                    // writeToParcel order.
                    if (0 != data.readInt()) {
                        _arg0 = PackageData.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.goAppDetail(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_downloadApp: {
                    data.enforceInterface(DESCRIPTOR);
                    PackageData _arg0;
                    if (0 != data.readInt()) {
                        _arg0 = PackageData.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.downloadApp(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_searchApp: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the int and both strings in Proxy's write order.
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    this.searchApp(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_queryPackageStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    PackageData _arg0;
                    if (0 != data.readInt()) {
                        _arg0 = PackageData.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.queryPackageStatus(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not matched above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        // 客户端
        private static class Proxy implements IServiceInterface {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void registerClientCallBack(IClientInterface cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // 自定义类型，不能直接传参，需要binder连接
                    _data.writeStrongBinder((cb != null ? cb.asBinder() : null));

                    // Synchronous: blocks until the service's onTransact returns, so a slow
                    // implementation stalls the caller.
                    mRemote.transact(Stub.TRANSACTION_registerClientCallBack, _data, _reply, 0);
                    // Rethrows an exception the service wrote into the reply.
                    _reply.readException();
                } finally {
                    // Parcels go back to the pool in finally so a failed transact does not leak
                    // them.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unRegisterClientCallBack(IClientInterface cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((cb != null ? cb.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_unRegisterClientCallBack, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void goAppDetail(PackageData arg0) throws RemoteException {

                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    // The leading 1 or 0 lets the service tell a PackageData from null before
                    // reading any fields.
                    if (arg0 != null) {
                        _data.writeInt(1);
                        arg0.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_goAppDetail, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void downloadApp(PackageData arg0) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    if (arg0 != null) {
                        _data.writeInt(1);
                        arg0.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_downloadApp, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void searchApp(int arg0, String arg1, String arg2) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // int first, then the two strings, the order onTransact reads them.
                    _data.writeInt(arg0);
                    _data.writeString(arg1);
                    _data.writeString(arg2);
                    mRemote.transact(Stub.TRANSACTION_searchApp, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void queryPackageStatus(PackageData arg0) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (arg0 != null) {
                        _data.writeInt(1);
                        // Fields follow in the order the PackageData(Parcel) constructor reads
                        // them.
                        arg0.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_queryPackageStatus, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

/*
 * Defines a one-method Binder interface that delivers a status value for a package name, with Stub
 * as the receiving side and Proxy as the calling side. asInterface returns the local Stub when the
 * binder lives in this process and otherwise wraps it in a Proxy. Proxy packs the arguments into a
 * Parcel, sends them and waits for the reply; Stub.onTransact unpacks them in the same order and
 * calls the implementation.
 */
package com.evmerel.appstore.openinterface;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 客户端接口
 */
public interface IClientInterface extends IInterface {

    abstract public void syncPackageStatus(String packageName, int status) throws RemoteException;

    abstract class Stub extends Binder implements IClientInterface { // 实现接口

        /**
         * Both sides write or check this token, so it must equal the remote peer's string.
         */
        private static final String DESCRIPTOR = "com.evmerel.appstore.openinterface.IClientInterface";
        static final int TRANSACTION_syncPackageStatus = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null binder gives null; a remote binder gets a new Proxy on each call.
         */
        public static IClientInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IClientInterface) { // 在同一进程（或线程）
                return (IClientInterface) iin; // 父接口接收服务端任何子类实现
            }
            return new Proxy(obj); // IBinder则进行数据转换
        }

        public boolean onTransact(int requestCode, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (requestCode) {
                // Answers the framework's descriptor query.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_syncPackageStatus: // 服务端执行逻辑

                    // Throws SecurityException if the caller's token differs from DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    // Read order matches Proxy's write order: string, then int.
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    this.syncPackageStatus(_arg0, _arg1);
                    // Tells the caller's readException that no exception occurred.
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(requestCode, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        // 客户端
        private static class Proxy implements IClientInterface {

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

            @Override
            public void syncPackageStatus(String arg0, int arg1) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(arg0);
                    _data.writeInt(arg1);
                    // Flags 0 make the call synchronous: it blocks until the remote onTransact
                    // returns.
                    mRemote.transact(Stub.TRANSACTION_syncPackageStatus, _data, _reply, 0);
                    // Rethrows here an exception the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    // Both parcels return to the pool even if transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

/*
 * Binder interface for cross-process account calls. A remote caller sends a transaction code with
 * parcelled arguments, and AccountProviderStub.onTransact checks the interface token, reads the
 * arguments in a fixed order and calls the matching abstract method. It then writes a no-exception
 * header and the result. For the two token checks, the stub creates an empty AuthToken, lets the
 * implementation fill it in, and writes it after the boolean. The caller's write order and read
 * order must therefore match the ones used here exactly.
 */
package com.torbedor.iReader.account;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The account interface that AccountService binds out to other apps (AIDL form): the account name
 * and data for trusted callers, and auth tokens granted through AuthorActivity. The token argument
 * is filled in by the call and sent back to the caller.
 */
public interface IAccountProvider extends IInterface {

    String getAccountData(String encryptData) throws RemoteException;

    String getAccountName(String signature) throws RemoteException;

    boolean checkAuthToken(String appId, AuthToken token) throws RemoteException;

    void setEnabled(boolean enable) throws RemoteException;

    String getAccountState(String authId) throws RemoteException;

    boolean checkAuthTokenWithFlag(String appId, boolean flag, AuthToken token) throws RemoteException;

    /** The service side: unpacks each call from its transaction and packs the reply. */
    abstract class AccountProviderStub extends Binder implements IAccountProvider {
        /**
         * This is the interface token. It is returned for INTERFACE_TRANSACTION and checked by
         * enforceInterface, so the calling side must use the same string.
         */
        private static final String DESCRIPTOR = "com.torbedor.iReader.account.IAccountProvider";
        /**
         * The codes run consecutively from FIRST_CALL_TRANSACTION. The range check in onTransact
         * relies on getAccountData being the lowest code and checkAuthTokenWithFlag the highest,
         * so a new method must extend that range and the switch.
         */
        static final int TRANSACTION_getAccountData = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getAccountName = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_checkAuthToken = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_setEnabled = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getAccountState = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_checkAuthTokenWithFlag = IBinder.FIRST_CALL_TRANSACTION + 5;

        public AccountProviderStub() {
            // attachInterface registers this object under DESCRIPTOR, so a caller in the same
            // process gets the object itself from queryLocalInterface and no parcelling takes
            // place.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The interface query is answered with the descriptor alone, before any token check,
            // because this transaction carries no token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Any code outside the six account calls goes to the default Binder handling.
            if (code < TRANSACTION_getAccountData || code > TRANSACTION_checkAuthTokenWithFlag) {
                return super.onTransact(code, data, reply, flags);
            }
            // This reads the token at the head of data and rejects a transaction written for
            // another interface, so it must come before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            AuthToken token;
            switch (code) {
                case TRANSACTION_getAccountData:
                    String accountData = getAccountData(data.readString());
                    // The no-exception header is written before the result, so the caller's
                    // readException finds it first and only then reads the value.
                    reply.writeNoException();
                    reply.writeString(accountData);
                    return true;
                case TRANSACTION_getAccountName:
                    String name = getAccountName(data.readString());
                    reply.writeNoException();
                    reply.writeString(name);
                    return true;
                case TRANSACTION_checkAuthToken:
                    String appId = data.readString();
                    // The implementation fills in a fresh, empty token, which is sent back after
                    // the boolean. The reply order is therefore header, int, then token.
                    token = new AuthToken();
                    boolean valid = checkAuthToken(appId, token);
                    reply.writeNoException();
                    // The boolean travels as an int: 1 for true, 0 for false.
                    reply.writeInt(valid ? 1 : 0);
                    token.writeToParcel(reply, 0);
                    return true;
                case TRANSACTION_setEnabled:
                    // Any non-zero int is read as true.
                    setEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getAccountState:
                    String state = getAccountState(data.readString());
                    reply.writeNoException();
                    reply.writeString(state);
                    return true;
                // Only TRANSACTION_checkAuthTokenWithFlag reaches this branch, because the range
                // check has already filtered out every other code. Its arguments are read as appId
                // first, then the flag as an int.
                default:
                    String flagAppId = data.readString();
                    boolean flag = data.readInt() != 0;
                    token = new AuthToken();
                    boolean flagValid = checkAuthTokenWithFlag(flagAppId, flag, token);
                    reply.writeNoException();
                    reply.writeInt(flagValid ? 1 : 0);
                    token.writeToParcel(reply, 0);
                    return true;
            }
        }
    }
}

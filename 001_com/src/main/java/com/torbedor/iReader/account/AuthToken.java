/*
 * Token record carried across the binder between AccountService and client apps, holding a uid, a
 * token string, an expiry and an error number. writeToParcel writes the fields in a fixed order,
 * and both readFromParcel and the Parcel constructor must read them back in that same order.
 * Changing one of the three without the others scrambles the fields.
 */
package com.torbedor.iReader.account;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class AuthToken implements Parcelable {
	
	/**
	 * Negative error numbers stored in errorno, for example -10 when the user cancels.
	 */
	public static final int ERR_CODE_UNKNOW 		= -500;
	public static final int ERR_CODE_APP_INVAILD 	= -104;
	public static final int ERR_CODE_AIDL_FAIL 		= -103;
	public static final int ERR_CODE_AIDL_SECURITY 	= -102;
	public static final int ERR_CODE_PACKAGE_OLD 	= -101;
	public static final int ERR_CODE_NO_PACKAGE 	= -100;
	public static final int ERR_CODE_LOGIN_FAIL 	= -12;
	public static final int ERR_CODE_NO_ACCOUNT 	= -11;
	public static final int ERR_CODE_USER_CANCEL 	= -10;
	public static final int ERR_CODE_NET_IO 		= -1;

	
	private String uid;
	private String token;
	private long expire;
	private int errorno;
	
	/**
	 * Valid means only that uid and token are both non-empty; expire and errorno are ignored, so a
	 * past expiry still counts as valid.
	 */
	public boolean isValid(){
		return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(token);
	}
	
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public long getExpire() {
		return expire;
	}
	public void setExpire(long expire) {
		this.expire = expire;
	}
	
	public int getErrorno() {
		return errorno;
	}
	public void setErrorno(int errorno) {
		this.errorno = errorno;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uid);
		dest.writeString(token);
		dest.writeLong(expire);
		dest.writeInt(errorno);
	}
	
	/**
	 * Refills this existing instance in place, in the same order writeToParcel uses.
	 */
	public void readFromParcel(Parcel source) {
		uid = source.readString();
		token = source.readString();
		expire = source.readLong();
		errorno = source.readInt();
	}

	
	public AuthToken() {}
	public AuthToken(Parcel source) {
		uid = source.readString();
		token = source.readString();
		expire = source.readLong();
		errorno = source.readInt();
	}
	
    /**
     * A raw Creator whose createFromParcel and newArray return Object and hand off to the typed
     * helpers, which is why the raw-type and unchecked warnings are suppressed.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
	public static final Parcelable.Creator<AuthToken> CREATOR = new Parcelable.Creator() {
        public AuthToken createToken(Parcel source) {
            return new AuthToken(source);
        }
        
		public AuthToken[] createTokenArray(int size) {
			return new AuthToken[size];
		}
		@Override
		public Object createFromParcel(Parcel source) {
			return createToken(source);
		}
		@Override
		public Object[] newArray(int size) {
			return createTokenArray(size);
		}
    };

}

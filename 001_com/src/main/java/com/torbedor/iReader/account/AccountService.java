/*
 * Bound service that lets other apps on the device query the signed-in account and obtain
 * authorization tokens through a binder. Most binder methods first work out the caller's package,
 * then look up its signing signature and refuse callers that fail the check. Token requests launch
 * AuthorActivity and block the binder thread on the static lock. Once notified, the thread reads
 * authorized and the token stored in tokenCache for the appId. Tokens obtained through the flagged
 * path are saved in the "auth" preferences, so later calls can be answered without the activity.
 */
package com.torbedor.iReader.account;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.account.Login.ui.AuthorActivity;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import org.json.JSONObject;

public class AccountService extends Service {
	/**
	 * Preferences file holding one cached token as JSON under each appId.
	 */
	private static final String PREF_NAME = "auth";
	/**
	 * Expected caller signatures: getAccountState serves only packages matching tokenSignature,
	 * and getAccountName serves only those matching userNameSignature.
	 */
	private static final String tokenSignature = "7934ddf98821f51128f8cdeda3171277";
	private static final String userNameSignature = "669f6cf679b3865988a6eb4173d0b909";
	
	
	/**
	 * Shared with whatever completes the authorization. The waiting binder thread reads authorized
	 * and tokenCache right after lock is notified, so they need to be set before notifying, or the
	 * woken thread reads earlier values.
	 */
	static public ArrayMap<String, AuthToken> tokenCache = new ArrayMap<String, AuthToken>();
	static public boolean authorized;
	static public Object lock = new Object();

	
	private final IAccountProvider.AccountProviderStub binder = new IAccountProvider.AccountProviderStub() {
		
		// Sent to AuthorActivity as "showLogin" and changed by setEnabled. There is one stub per
		// service, so every client shares this value.
		private boolean showLogin  =  true;
		
		@Override
		public synchronized String getAccountData(String encryptData) throws RemoteException {

			// Unlike the other methods, this one does no caller lookup and passes the input
			// straight to Account.getSignature.
			return Account.getInstance().getSignature(encryptData);
		}
		
		@Override
		public synchronized String getAccountName(String signature) throws RemoteException {
			
			// Returns null when the caller's package can't be found, when it has no signature, or
			// when its signature differs from userNameSignature.
			String pcname = getCallingPackage();
			
			if(pcname == null) {
				return null;
			} else {
				
				String packageSignature = Util.getPackageSignatureByPackageName(AccountService.this,pcname);
				if(packageSignature == null){
					return null;
				}else if(!userNameSignature.equals(packageSignature)){
					return null;
				}
			}
			
			return  Account.getInstance().getUserName();
		}

		@Override
		public synchronized boolean checkAuthToken(String appId, AuthToken token) throws RemoteException {
			
			String pcname = getCallingPackage();
			
			if(pcname == null) {
				return false;
			} else {
				String packageSignature = Util.getPackageSignatureByPackageName(AccountService.this,pcname);
				if(packageSignature == null){
					return false;
				}
				
				// This path always opens the activity with authFlag 0: it never reads the
				// preference cache and never saves the result.
				Intent intent = new Intent(AccountService.this, AuthorActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("appId", appId);
				intent.putExtra("packageSign", packageSignature);
				intent.putExtra("packageName", pcname);
				intent.putExtra("showLogin", showLogin);
				intent.putExtra("authFlag", 0);
				
				AccountService.this.startActivity(intent);
				
				// wait() has no timeout, so the thread blocks until something notifies lock. An
				// interrupt is logged and leaves ret false. Because the method is synchronized on
				// the stub, other calls into this binder queue behind it.
				boolean ret = false;
				synchronized (lock) {
					try {
						lock.wait();
						ret = authorized;
					} catch (InterruptedException e) {
						LOG.e(e);
					}
				}
				
				// On success, copies the cached entry for appId into the caller's token. An entry
				// that exists but is invalid passes on only its error number. The return value is
				// token.isValid(), so a token the caller sent in already filled still returns true
				// when ret is false.
				if(ret) {
					AuthToken temp = tokenCache.get(appId);
					if(temp != null && temp.isValid()) {
						token.setUid(temp.getUid());
						token.setToken(temp.getToken());
						token.setExpire(temp.getExpire());
						token.setErrorno(temp.getErrorno());
					} else {
						if(temp != null ) token.setErrorno(temp.getErrorno());
					}
				}
			}
			
			return token.isValid();
		}
		@Override
		public synchronized void setEnabled(boolean enable) throws RemoteException {
			showLogin = enable;
		}
		
		private final String getCallingPackage() {
			
			// Tries the calling pid first. Above KITKAT_WATCH, if that lookup finds nothing, it
			// falls back to the calling uid.
			String pcname = Util.getPackageNameByPid(AccountService.this,getCallingPid());
			if (pcname == null &&  Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
				pcname =  Util.getPackageNameByUidForZyGame(AccountService.this,getCallingUid());
			}
			
			return pcname;
		}

		@Override
		public synchronized String getAccountState(String authId) throws RemoteException {

			String pcname = getCallingPackage();
			
			if(pcname == null) {
				return null;
			} else {
				
				String packageSignature = Util.getPackageSignatureByPackageName(AccountService.this,pcname);
				if(packageSignature == null){
					return null;
				}else if(!tokenSignature.equals(packageSignature)){
					return null;
				}
				
				// Returns whatever AuthCodeFetcher2 produces for this authId, caller package and
				// signature.
				AuthCodeFetcher2 fetch = new AuthCodeFetcher2();
				return fetch.fetchAuthCode(authId, pcname, packageSignature);
			}
		}
		
		/** 包含缓存的登陆 */
		@Override
		public synchronized boolean checkAuthTokenWithFlag(String appId, boolean flag, AuthToken token) throws RemoteException {
			
			String pcname = getCallingPackage();
			String packageSign;
			if(pcname == null) {
				
				return false;
			} else {
				packageSign = Util.getPackageSignatureByPackageName(AccountService.this,pcname);
				if(packageSign == null){
					
					return false;
				}else if(flag == false && readCachedToken(appId, pcname, packageSign, token)){
					
					return true;
				}
				
				Intent intent = new Intent(AccountService.this, AuthorActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("appId", appId);
				intent.putExtra("packageSign", packageSign);
				intent.putExtra("packageName", pcname);
				intent.putExtra("showLogin", showLogin);
				intent.putExtra("authFlag", 1);
				AccountService.this.startActivity(intent);
				
				boolean ret = false;
				synchronized (lock) {
					try {
						lock.wait();
						ret = authorized;
					} catch (InterruptedException e) {
						LOG.e(e);
					}
				}
				
				if(ret) {
					AuthToken temp = tokenCache.get(appId);
					if(temp != null && temp.isValid()) {
						token.setUid(temp.getUid());
						token.setToken(temp.getToken());
						token.setExpire(temp.getExpire());
						token.setErrorno(temp.getErrorno());
					} else {
						if(temp != null ) token.setErrorno(temp.getErrorno());
					}
				}
			}
			
			// pcname and packageSign are non-null here, since both null cases returned earlier. A
			// cache hit already returned true, so only tokens obtained through the activity are
			// saved.
			boolean result = token.isValid();
			if(result) saveToken(appId, pcname, packageSign, token);
			return result;
		}

		// A hit requires four things: the stored uid equals Account.getSignature(appId), the
		// package name matches, the signature matches, and the stored expiry is not yet past. A
		// missing key or malformed JSON goes to the catch and yields false. On a hit, expire
		// receives the stored absolute millisecond time.
		private final boolean readCachedToken(String appId, String packageName, String packageSignature, AuthToken token) {
			boolean cached = false;
			
			try {
				SharedPreferences sp = AccountService.this.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
				
				String result = sp.getString(appId, null);
				
				String currentUid = Account.getInstance().getSignature(appId);
				if(!TextUtils.isEmpty(result) ) {
					JSONObject json = new JSONObject(result);
					String uid = json.getString(AuthPrefKeys.PREF_UID);
					String packageNameSaved = json.getString(AuthPrefKeys.PREF_NAME);
					String packageSignaureSaved = json.getString(AuthPrefKeys.PREF_SIGN);
					String tokenSaved = json.getString(AuthPrefKeys.PREF_TOKEN);
					long expiredSaved = json.getLong(AuthPrefKeys.PREF_EXPIRES);
					
					if(currentUid.equals(uid)
						&& packageName.equals(packageNameSaved)
						&& packageSignature.equals(packageSignaureSaved)
						&& expiredSaved >= System.currentTimeMillis()) {
						
						token.setUid(uid);
						token.setToken(tokenSaved);
						token.setExpire(expiredSaved);
						cached = true;
					}
				}
			} catch (Exception e) {
				// ignore
			}
			
			return cached;
		}
		
		private final boolean saveToken(String appId, String packageName, String packageSignature, AuthToken token) {

			try {
				SharedPreferences sp = AccountService.this.getSharedPreferences(PREF_NAME, MODE_PRIVATE);

				
				JSONObject json = new JSONObject();
				json.put(AuthPrefKeys.PREF_NAME, packageName);
				json.put(AuthPrefKeys.PREF_SIGN, packageSignature);
				json.put(AuthPrefKeys.PREF_UID, token.getUid());
				json.put(AuthPrefKeys.PREF_TOKEN, token.getToken());
				// getExpire() is treated as seconds. A value of 7200 stores a time two hours
				// ahead, which readCachedToken compares against System.currentTimeMillis().
				json.put(AuthPrefKeys.PREF_EXPIRES, System.currentTimeMillis() + token.getExpire() * 1000L);
				
				// Written under the appId key, replacing any earlier entry for that app.
				Util.setSetting(sp,appId, json.toString());
			} catch (Exception e) {
				return false;
			}
			
			return true;
		}
		
		class AuthPrefKeys{
			public static final String PREF_NAME = "name";
			public static final String PREF_SIGN = "sign";
			public static final String PREF_UID = "uid";
			public static final String PREF_TOKEN = "token";
			public static final String PREF_EXPIRES = "expires";

		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {

		// Every client gets the same stub, so showLogin and the synchronized locking are shared
		// across all bound apps.
		return binder;
	}

}

/*
 * Parses a login server's JSON reply, decides whether the user it names may replace the current
 * account, and if so writes that user into the Account singleton. Subclasses set loginType,
 * loginParam and pendingUserName before calling parseLoginResponse, which leaves resultCode and
 * message for them to read. A class-wide timestamp, shared by all instances and guarded by the
 * class lock, lets each instance tell whether another change happened after its own markSynced.
 * Static helpers add a timestamp and signature to request parameters, and checkLoginState runs
 * after a successful account update and may request a missing zyeid.
 */
package com.torbedor.iReader.account;

import android.os.SystemClock;

import com.vellelor.iReader.ui.activity.NetWarnDialogs;
import com.torbedor.iReader.JNI.runtime.Security;
import com.torbedor.iReader.Platform.Collection.behavior.SettingsEventReporter;
import com.torbedor.iReader.tools.TextHelper;
import com.torbedor.iReader.tools.Util;

import java.util.Map;

import org.json.JSONObject;

public abstract class BaseAccountLogin implements SessionTimestamp {

	/**
	 * Values stored in resultCode; the server reports success as 0, and ERROR_ACCOUNT_MISMATCH is
	 * set locally when the reply names a different user.
	 */
	public static final int ERROR_GENERAL = -1;
	public static final int ERROR_ACCOUNT_MISMATCH = -2;
	public static final int ERROR_UNKNOWN = -10;

	protected int resultCode;
	protected String message;
	protected String pendingUserName = "";
	protected String loginParam;
	protected LoginType loginType;
	protected boolean isNewlyBound;
	protected boolean isMerged;
	protected String pcodeSid;
	protected IAccountChangeCallback accountChangeCallback;

	private long changeTime;
	private boolean skipAccountUpdate;
	private boolean allowUserSwitch;
	/**
	 * Shared by every instance; markGlobalChange moves it so each instance's isSynced turns false
	 * until that instance calls markSynced again.
	 */
	private static long lastGlobalChangeTime = 0;

	static final String TIMESTAMP_KEY = "timestamp";
	static final String SIGN_KEY = "sign";

	class LoginResponseKeys {
		static final String CODE = "code";
		static final String MSG = "msg";
		static final String BODY = "body";
		static final String NAME = "name";
		static final String REG_TYPE = "reg_type";
		static final String NICK = "nick";
		static final String AVATAR = "avatar";
		static final String TOKEN = "token";
		static final String NEW_PHONE = "newphone";
		static final String PCODE_SID = "pcode_sid";
		static final String IS_NEWLY_BIND = "is_newly_bind";
		static final String MERGED_FLAG = "merged_flag";
		static final String ZYEID = "zyeid";
		static final String PHONE = "phone";
	}

	public static void markGlobalChange() {
		synchronized (BaseAccountLogin.class) {
			lastGlobalChangeTime = SystemClock.uptimeMillis();
		}
	}

	@Override
	public void markSynced() {
		synchronized (BaseAccountLogin.class) {
			changeTime = SystemClock.uptimeMillis();
			lastGlobalChangeTime = changeTime;
		}
	}

	@Override
	public boolean isSynced() {
		synchronized (BaseAccountLogin.class) {
			// True only when no markGlobalChange and no other instance's markSynced has happened
			// since this instance's own markSynced.
			return lastGlobalChangeTime == changeTime;
		}
	}

	public void setAccountChangeCallback(IAccountChangeCallback callback) {
		accountChangeCallback = callback;
	}

	protected boolean parseLoginResponse(String response) {
		try {
			JSONObject json = new JSONObject(response);
			// getInt, getString and getJSONObject throw on a missing key; the catch below turns
			// that into false, possibly with resultCode already set.
			resultCode = json.getInt(LoginResponseKeys.CODE);
			message = json.getString(LoginResponseKeys.MSG);
			// A non-zero code returns false and leaves the server's code and msg in the fields for
			// the caller.
			if (resultCode != 0) {
				return false;
			}
			JSONObject body = json.getJSONObject(LoginResponseKeys.BODY);
			String userName = body.getString(LoginResponseKeys.NAME);
			String regType = body.getString(LoginResponseKeys.REG_TYPE);
			String token = body.optString(LoginResponseKeys.TOKEN, "");
			String nick = body.optString(LoginResponseKeys.NICK, "");
			String avatar = body.optString(LoginResponseKeys.AVATAR, "");
			String zyeid = body.optString(LoginResponseKeys.ZYEID, "");
			// Unlike the other optional fields, which default to "", pcodeSid becomes null when
			// absent.
			pcodeSid = body.optString(LoginResponseKeys.PCODE_SID, null);
			isNewlyBound = body.optBoolean(LoginResponseKeys.IS_NEWLY_BIND, false);
			isMerged = body.optBoolean(LoginResponseKeys.MERGED_FLAG, false);
			String phone = body.optString(LoginResponseKeys.PHONE, "");
			// For ChangePwd, NeedBindPhone and unmerged BundPhone the reply must name the same
			// user as currentUserName; otherwise the result is ERROR_ACCOUNT_MISMATCH.
			if (!needsAccountCheck() && isUserChanged(userName)) {
				resultCode = ERROR_ACCOUNT_MISMATCH;
				return false;
			}
			if (loginType == LoginType.BundPhone) {
				SettingsEventReporter.clickBindSuccess();
			}
			// The callback may veto the switch; with allowUserSwitch the result is true only if
			// either name is empty or they are equal, e.g. current "a" and new "a" gives true and
			// "a" and "b" gives false, and in both cases the account is left untouched.
			if (accountChangeCallback != null && needsAccountCheck()) {
				if (!accountChangeCallback.onBeforeAccountChange(Account.getInstance().getUserName(), userName)) {
					if (allowUserSwitch) {
						boolean isSameUser = TextHelper.isEmpty(Account.getInstance().getUserName())
								|| TextHelper.isEmpty(userName) || Account.getInstance().getUserName().equals(userName);
						return isSameUser;
					}
					return false;
				}
			}
			// Forget logins and skipAccountUpdate still report success but write nothing into
			// Account.
			if (loginType != LoginType.Forget && !skipAccountUpdate) {
				Account.getInstance().updateUserInfo(avatar, userName, regType, nick, token, phone);
				Account.getInstance().setZyeid(zyeid);
				Account.getInstance().saveLoginHistory(loginParam, loginType);
				checkLoginState();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * False for ChangePwd, NeedBindPhone and BundPhone without a merge; a merged BundPhone is
	 * checked like a normal login.
	 */
	protected boolean needsAccountCheck() {
		return loginType != LoginType.ChangePwd
				&& !(loginType == LoginType.BundPhone && !isMerged)
				&& loginType != LoginType.NeedBindPhone;
	}

	protected boolean isUserChanged(String newUserName) {
		return !currentUserName().equals(newUserName);
	}

	private String currentUserName() {
		// NeedBindPhone compares against pendingUserName, set by the subclass, instead of the
		// stored account name.
		if (loginType == LoginType.NeedBindPhone) {
			return pendingUserName;
		}
		return Account.getInstance().getUserName();
	}

	/**
	 * The timestamp is put before sorting so the signature covers it; the sign entry is added
	 * afterwards.
	 */
	public static void signParams(Map<String, String> params) {
		String timestamp = String.valueOf(System.currentTimeMillis());
		params.put(TIMESTAMP_KEY, timestamp);
		params.put(SIGN_KEY, Security.hash(Util.getSortedParamStr(params)));
	}

	/**
	 * Same steps as signParams, but the sorted string is signed with Account's encryptWithKey
	 * instead of Security.hash.
	 */
	public static void signParamsWithAccount(Map<String, String> params) {
		String timestamp = String.valueOf(System.currentTimeMillis());
		params.put(TIMESTAMP_KEY, timestamp);
		String sorted = Util.getSortedParamStr(params);
		params.put(SIGN_KEY, Account.getInstance().encryptWithKey(sorted));
	}

	public static void checkLoginState() {
		// Does nothing while NetWarnDialogs reports the warning disabled.
		if (!NetWarnDialogs.isNetWarnEnabled()) {
			return;
		}
		if (!Account.getInstance().isLoggedIn()) {
			AccountRegister register = new AccountRegister();
			register.currentUserName();
			return;
		}
		if (!Account.getInstance().hasZyeid()) {
			ZyeidRequester requester = new ZyeidRequester();
			requester.requestZyeid(Account.getInstance().getUserName());
		}
	}

	public void setSkipAccountUpdate(boolean flag) {
		skipAccountUpdate = flag;
	}

	public void setAllowUserSwitch(boolean flag) {
		allowUserSwitch = flag;
	}
}

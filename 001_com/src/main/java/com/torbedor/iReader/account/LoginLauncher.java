/*
 * Opens the login screen and carries a follow-up action across it, and checks whether the
 * logged-in user may post a topic. startLogin stores a callback, a result value and a delay in
 * static fields, and onLoginResult, called on the main thread when login ends, consumes and clears
 * them, posting the callback after the delay only on success. checkAuthAndRun screens login state
 * and network locally, then authorizeTopic posts to the server and maps its reply code to the
 * success action, a login prompt, a bind-phone prompt, a level dialog with a link, a special
 * action or a toast. Every dialog goes through the current ActivityBase's alert controller.
 */
package com.torbedor.iReader.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.TextHelper;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginLauncher {

	public interface ResultCallback {
		void onResult(boolean success);
	}

	public static final String KEY_LOGIN_FROM_BIND_PHONE = "loginFromBindPhone";
	public static final String TYPE_IDEA = "idea";
	public static final String TYPE_BOOKLIST = "booklist";

	/**
	 * One pending login at a time: a second startLogin before onLoginResult overwrites the first
	 * one's callback, result and delay.
	 */
	private static Runnable pendingCallback;
	private static int pendingResult;
	private static int pendingDelay;
	private static ResultCallback resultCallback;

	public static boolean isForceLogin() {
		// Defaults to true when the preference was never stored.
		return SPHelper.getInstance().getBoolean("MSG_TASK_ID_THRIDPLATFORM_forceLogin", true);
	}

	public static void loginForResult(Activity activity, int result, ResultCallback callback) {
		// Stays set until onLoginResult, which reports both success and failure to it.
		resultCallback = callback;
		launchLoginWithDelay(activity, null, result);
	}

	public static void launchLogin(Activity activity) {
		launchLoginWithDelay(activity, null, 0);
	}

	public static void launchLoginThen(Activity activity, Runnable callback) {
		launchLoginWithDelay(activity, callback, 0);
	}

	public static void launchLoginWithType(Activity activity, LauncherByType type, Runnable callback) {
		// Opens the login screen for a result with result value and delay 0.
		startLogin(activity, callback, 0, 0, type, true);
	}

	public static void launchLoginWithDelay(Activity activity, Runnable callback, int result) {
		startLogin(activity, callback, result, 0, null, true);
	}

	/**
	 * Must run on the main thread, because the pending state is unsynchronized and the thread is
	 * checked before the activity. Every login launch uses request code CODE_LOGIN_ACTIVITY.
	 */
	public static void startLogin(Activity activity, Runnable callback, int result, int delay,
			LauncherByType type, boolean forResult) {
		// The thread check comes first, so a wrong-thread call throws even with a null activity.
		if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
			throw new IllegalMonitorStateException("must invoke  methods in main thread");
		}
		// A null activity returns without touching the pending state.
		if (activity == null) {
			return;
		}
		pendingCallback = callback;
		pendingResult = result;
		pendingDelay = delay;
		Intent intent = new Intent(activity, LoginActivity.class);
		if (type != null) {
			intent.putExtra("LauncherBy", type);
		}
		if (forResult) {
			activity.startActivityForResult(intent, PluginRely.CODE_LOGIN_ACTIVITY);
		} else {
			activity.startActivity(intent);
		}
		Util.overridePendingTransition(activity, R.anim.push_bottom_in, R.anim.options_panel_out);
	}

	public static void requireLogin(Activity activity, Runnable callback) {
		// On success onLoginResult returns 500 for this login; the delay is 0 and the screen is
		// opened for a result.
		runIfLoggedIn(activity, callback, 500, 0, true, null);
	}

	public static void runIfLoggedIn(Activity activity, Runnable callback, int result,
			int delay, boolean forResult, LauncherByType type) {
		if (activity == null || callback == null) {
			return;
		}

		// With a session the callback runs synchronously and no pending state is stored.
		if (Account.getInstance().hasSession()) {
			callback.run();
		} else {
			startLogin(activity, callback, result, delay, type, forResult);
		}
	}

	public static int onLoginResult(boolean success) {
		if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
			throw new IllegalMonitorStateException("must invoke  methods in main thread");
		}

		// E.g. after requireLogin, success returns 500 and failure returns 0.
		int result = (success ? pendingResult : 0);
		if (pendingCallback != null && success) {
			// The callback is posted on the application handler after pendingDelay ms, not run
			// inline; on failure it is dropped.
			IreaderApplication.getInstance().getHandler().postDelayed(pendingCallback, pendingDelay);
		}
		if (resultCallback != null) {
			resultCallback.onResult(success);
		}
		// Cleared after every call so a callback from one login never fires for the next;
		// pendingDelay is instead overwritten by each startLogin.
		pendingCallback = null;
		pendingResult = 0;
		resultCallback = null;
		return result;
	}

	public static void checkAuthAndRun(final String source,
			final Runnable successAction,
			final Runnable failureAction,
			final String loginHint,
			final String phoneHint,
			final String content,
			final Runnable specialAction) {

		// Counts as logged in only when both isLoggedIn and hasSession hold.
		boolean loggedIn = Account.getInstance().isLoggedIn() && Account.getInstance().hasSession();
		if (!loggedIn) {
			showLoginPrompt(loginHint);
		} else if (TextHelper.isEmpty(source)) {
			if (Device.getNetType() == DeviceInfor.NET_UNKNOW) {
				if (failureAction != null) {
					failureAction.run();
				}
			} else {
				authorizeTopic(source, successAction, failureAction, loginHint, phoneHint, content, specialAction);
			}
		} else if (Account.getInstance().needsRealNameCheck() && TextUtils.isEmpty(content)) {
			successAction.run();
		} else if (Device.getNetType() == DeviceInfor.NET_UNKNOW) {
			if (failureAction != null) {
				failureAction.run();
			}
		} else {
			authorizeTopic(source, successAction, failureAction, loginHint, phoneHint, content, specialAction);
		}
	}

	public static void authorizeTopic(final String source,
			final Runnable successAction,
			final Runnable failureAction,
			final String loginHint,
			final String phoneHint,
			final String content,
			final Runnable specialAction) {

		final HttpChannel channel = new HttpChannel();
		channel.setOnHttpEventListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(HttpRequestTask task, int msgWhat, Object param) {
				// Only messages 5 and 0 are handled; any other msgWhat is ignored.
				switch (msgWhat) {
				case 5: // 请求完成
					APP.hideProgressDialog();
					// A null payload hides the dialog and runs neither action.
					if (param == null) {
						return;
					}
					try {
						final JSONObject json = new JSONObject(param.toString());
						// A missing code reads as -1 and ends in the toast branch.
						int code = json.optInt("code", -1);
						if (code == 0) {
							if (successAction != null) {
								// Actions and prompts are posted through runOnUiThread rather than
								// run directly in the listener.
								IreaderApplication.getInstance().runOnUiThread(successAction);
							}
						} else if (code == 50000) {
							showLoginPrompt(loginHint);
						} else if (code == 50001) {
							showBindPhonePrompt(phoneHint);
						} else if (code == 50007) {
							showLevelPrompt(json);
						} else if (code == 60002) {
							if (specialAction != null) {
								IreaderApplication.getInstance().runOnUiThread(specialAction);
							}
						} else {
							IreaderApplication.getInstance().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									String msg = json.optString("msg", APP.getAppContext().getString(R.string.account_auth_fail));
									APP.showToast(msg);
								}
							});
						}
					} catch (Exception e) {
					}
					break;
				case 0: // 请求失败
					APP.hideProgressDialog();
					if (failureAction != null) {
						IreaderApplication.getInstance().runOnUiThread(failureAction);
					}
					break;
				}
			}
		});

		// source is appended to the URL as given, while content travels as a POST form field.
		String url = URL.URL_ACCOUNT_AUTH + "&type=topic";
		if (!TextHelper.isEmpty(source)) {
			url += "&source=" + source;
		}
		ArrayMap<String, String> params = new ArrayMap<String, String>();
		params.put("content", content);
		url = URL.appendURLParam(url);
		channel.post(url, params);
		// The progress dialog is shown after posting; cancelling it cancels the channel, and both
		// the completion and failure branches hide it.
		APP.showProgressDialog(APP.getString(R.string.dealing_tip),
				new APP.ProgressCancelListener() {
					@Override
					public void onCancel(Object obj) {
						channel.cancel();
					}
				});
	}

	public static void showAlertDialog(String title, String message, int buttons,
			final Runnable callback) {

		Activity activity = APP.getCurrActivity();
		// Does nothing unless the current activity is an ActivityBase, in which case the callback
		// never runs.
		if (activity == null || !(activity instanceof ActivityBase)) {
			return;
		}
		((ActivityBase) activity).getAlertDialogController().setListenerResult(
				new IDefaultFooterListener() {
					@Override
					public void onEvent(int eventType, Object data) {
						// 11 为确认按钮
						if (callback != null && eventType == 11) {
							callback.run();
						}
					}
				});
		((ActivityBase) activity).getAlertDialogController().showDialog(activity, message, title, buttons);
	}

	private static void showLoginPrompt(final String message) {
		IreaderApplication.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An empty message opens the login screen directly; otherwise a dialog asks first
				// and its confirm button opens it.
				if (TextHelper.isEmpty(message)) {
					launchLoginPage();
				} else {
					showAlertDialog(APP.getString(R.string.login), message,
							R.array.alert_btn_login, new Runnable() {
								@Override
								public void run() {
									launchLoginPage();
								}
							});
				}
			}
		});
	}

	/**
	 * Opens login with request code CODE_LOGIN_ACTIVITY and LauncherBy Person; unlike startLogin
	 * it stores no pending callback or result.
	 */
	private static void launchLoginPage() {
		Intent intent = new Intent(APP.getCurrActivity(), LoginActivity.class);
		intent.putExtra("LauncherBy", LauncherByType.Person);
		APP.getCurrActivity().startActivityForResult(intent, PluginRely.CODE_LOGIN_ACTIVITY);
		Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in,
				R.anim.options_panel_out);
	}

	private static void showBindPhonePrompt(final String message) {
		IreaderApplication.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Falls back to the bind-phone resource text when no message is given.
				String body = TextHelper.isEmpty(message) ? APP.getString(R.string.account_bindphone) : message;
				showAlertDialog(APP.getString(R.string.ask_tital), body,
						R.array.alert_btn_account_bindphone, new Runnable() {
							@Override
							public void run() {
								launchBindPhone();
							}
						});
			}
		});
	}

	private static void launchBindPhone() {
		Intent intent = new Intent(APP.getCurrActivity(), LoginActivity.class);
		intent.putExtra("LauncherBy", LauncherByType.JSBindPhone);
		intent.putExtra("LauncherFor", LauncherForType.BIND_PHONE);
		// The data extra carries a JSON object with loginFromBindPhone set to true.
		JSONObject obj = new JSONObject();
		try {
			obj.put(KEY_LOGIN_FROM_BIND_PHONE, true);
		} catch (JSONException e) {
			LOG.E("log", e.getMessage());
		}
		intent.putExtra("data", obj.toString());
		APP.getCurrActivity().startActivityForResult(intent, PluginRely.CODE_LOGIN_ACTIVITY);
		Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in,
				R.anim.options_panel_out);
	}

	/**
	 * Same as launchBindPhone, but with the caller's LauncherBy value.
	 */
	public static void launchBindPhoneFor(LauncherByType type) {
		Intent intent = new Intent(APP.getCurrActivity(), LoginActivity.class);
		intent.putExtra("LauncherBy", type);
		intent.putExtra("LauncherFor", LauncherForType.BIND_PHONE);
		JSONObject obj = new JSONObject();
		try {
			obj.put(KEY_LOGIN_FROM_BIND_PHONE, true);
		} catch (JSONException e) {
			LOG.E("log", e.getMessage());
		}
		intent.putExtra("data", obj.toString());
		APP.getCurrActivity().startActivityForResult(intent, PluginRely.CODE_LOGIN_ACTIVITY);
		Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in,
				R.anim.options_panel_out);
	}

	private static void showLevelPrompt(final JSONObject data) {
		IreaderApplication.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String message = data.optString("msg");
				JSONObject inner = data.optJSONObject("data");
				// The url is empty when the reply has no data object; the confirm button still
				// passes it to openUrl.
				final String url = (inner != null) ? inner.optString("url") : "";
				showAlertDialog(APP.getString(R.string.ask_tital), message,
						R.array.alert_btn_account_level, new Runnable() {
							@Override
							public void run() {
								openUrl(url);
							}
						});
			}
		});
	}

	private static void openUrl(String url) {
		OnlineNavigator.startOnlineUrl(url);
	}
}

/*
 * Runs the screen where a signed-in user grants a third-party app access, and reports the outcome
 * to AccountService. onCreate checks the caller's appId, package name and signature. It then
 * either shows the app info or sends the user to LoginActivity first, and showAuthorInfo starts
 * authorize. Two steps are tracked as bits in doneSteps: the app step, set by the submit button or
 * a 3-second timeout, and the token step, set by the token callback or the auth-code thread.
 * finishWithResult(true) runs only once both bits are set, and every exit goes through
 * finishWithResult, which wakes a thread waiting on AccountService.lock.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountService;
import com.torbedor.iReader.account.AuthCodeCallback;
import com.torbedor.iReader.account.AuthCodeFetcher;
import com.torbedor.iReader.account.AuthToken;
import com.torbedor.iReader.account.AuthTokenFetcher;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.uploadicon.AvatartFrameView;

/**
 * 应用授权界面
 */

public class AuthorActivity extends ActivityBase {

	/**
	 * MODE_DIRECT is 0, and FLOW_ACCOUNT and FLOW_APP share the value 1, so the flag read from the
	 * intent and the step bits use the same numbers. FLOW_CLOSE is FLOW_APP | FLOW_TOKEN (1 | 2 =
	 * 3).
	 */
	public static final int MODE_DIRECT = 0;
	public static final int FLOW_ACCOUNT=1;
	public static final int FLOW_APP=1;
	public static final int FLOW_TOKEN=1<<1;
	public static final int FLOW_CLOSE=3;

	public static final String EXTRA_APP_ID = "appId";
	public static final String EXTRA_PACKAGE_SIGN = "packageSign";
	public static final String EXTRA_PACKAGE_NAME = "packageName";
	public static final String EXTRA_SHOW_LOGIN = "showLogin";
	public static final String EXTRA_AUTH_FLAG = "authFlag"; //授权标记，决定需要向第三方授权的信息

	private static final String TING_READER_PACKAGE = "com.torbedor.tingreader";
	private static final String DEFAULT_SIGN = "";

	private static final int MSG_TIMEOUT = 0x00030000;
	private static final int TIMEOUT_MS = 3000;
	private static final int AUTH_CODE_EXPIRED=6;

	/**
	 * Set just before authorize runs. Once true, a failed token callback with a network present
	 * may send the user back to login instead of completing the token step.
	 */
	private boolean authReady;
	private int doneSteps; //完成授权步骤
	private int authFlag;

	private AuthToken authToken;

	private String appId;
	private String packageName;
	private String packageSign;

	private ImageView appIconView;
	private ImageView ireaderIconView;
	private AvatartFrameView avatarView;
	private TextView appNameView;
	private TextView nickView;
	private Button submitButton;

	/**
	 * Posted once in onCreate. If the user doesn't tap submit within TIMEOUT_MS, the app step is
	 * marked done anyway, so only the token step still decides when the activity finishes.
	 */
	private Handler timeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == MSG_TIMEOUT) {
				markStepDone(FLOW_APP);
			}
		}
	};

	private View.OnClickListener submitClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			markStepDone(FLOW_APP); //应用鉴权通过
		}
	};

	private OnUiHeaderClickListener headerClickListener = new OnUiHeaderClickListener() {

		@Override
		public void onHeaderClick(Position pos) {

			if (pos == Position.left) {//返回
				// Removing the pending timeout keeps it from calling markStepDone after this
				// failure exit.
				timeoutHandler.removeMessages(MSG_TIMEOUT);
				authToken.setErrorno(-10); //终止授权
				finishWithResult(false);
			}
		}
	};

	private AuthCodeCallback authCallback = new AuthCodeCallback() {

		@Override
		public void onResult(boolean result,int msgId, AuthToken authToken, String msgInfo) {

			if(result){ //账号已登录且有效
				// The fetched token replaces the placeholder created in onCreate, so
				// finishWithResult caches this one under appId.
				AuthorActivity.this.authToken = authToken;
				markStepDone(FLOW_TOKEN);
			}else if(!result&&authReady&&-1!=Device.getNetType()){ //授权过程中，无有效授权码及登录授权码，主动触发重新授权
				//保留错误码
				if(null!=authToken&&null!=AuthorActivity.this.authToken){
					// Only the error number is copied; the rest of the current token stays as it
					// was.
					AuthorActivity.this.authToken.setErrorno(authToken.getErrorno());
				}

				//授权失效、登录授权请求
				if(null!=authToken&&AUTH_CODE_EXPIRED==authToken.getErrorno()){
					// Error AUTH_CODE_EXPIRED (6) with a network present sends the user to login
					// again; on RESULT_OK, showAuthorInfo calls authorize once more.
					launchLogin();
				}else {
					markStepDone(FLOW_TOKEN);
				}
			}else { //初始化授权过程或者已触发重新授权
				if(null!=authToken&&null!= AuthorActivity.this.authToken){
					AuthorActivity.this.authToken.setErrorno(authToken.getErrorno());
				}
				// Before authReady, or when Device.getNetType() returns -1, any failure still
				// completes the token step. The activity can then finish with true once the app
				// step is done, carrying the copied error number.
				markStepDone(FLOW_TOKEN);
			}

		}

		@Override
		public void onStart() {

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		boolean showLogin = true;
		// Without an intent the flag stays MODE_DIRECT (0). With an intent, a missing extra gives
		// FLOW_ACCOUNT (1), which selects the token request in authorize.
		authFlag=MODE_DIRECT;
		appId = null;
		packageSign = null;
		packageName = null;

		// A placeholder token exists from the start so every failure path can set an error number
		// on it.
		authToken = new AuthToken();

		Intent intent = getIntent();
		if (null != intent) {
			appId = intent.getStringExtra(EXTRA_APP_ID);
			packageSign = intent.getStringExtra(EXTRA_PACKAGE_SIGN);
			packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
			showLogin = intent.getBooleanExtra(EXTRA_SHOW_LOGIN, true);
			authFlag=intent.getIntExtra(EXTRA_AUTH_FLAG,FLOW_ACCOUNT);
		}

		setContentView(R.layout.account_author);

		appIconView = (ImageView) findViewById(R.id.icon_app);
		avatarView = (AvatartFrameView)findViewById(R.id.icon_avatar);
		ireaderIconView = (ImageView) findViewById(R.id.icon_ireader);
		appNameView = (TextView) findViewById(R.id.tex_author_app_name);
		nickView = (TextView) findViewById(R.id.tex_account_nick);
		submitButton = (Button) findViewById(R.id.btn_author_submit);

		// All three caller values must be non-empty; otherwise the result is -104 and no timeout
		// is posted.
		if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(packageSign)) {

			authToken.setErrorno(-104); //非法授权App
			finishWithResult(false);
			return;
		}

		// The timeout starts before any login screen, so it may already have marked the app step
		// by the time login returns.
		timeoutHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, TIMEOUT_MS);

		//账户校验
		if (Account.getInstance().isLoggedIn()
				&& Account.getInstance().hasSession()) {

			showAuthorInfo();
		} else if(showLogin){
			launchLogin();
		}else { //取消授权
			authToken.setErrorno(-11);
			finishWithResult(false);
		}
	}

	@Override
	public void onNavigationClick(View v) {

		timeoutHandler.removeMessages(MSG_TIMEOUT);
		authToken.setErrorno(-10); //终止授权
		finishWithResult(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Only login results are handled. RESULT_OK from LoginActivity continues to
		// showAuthorInfo, while any other code, including RESULT_ORDER_CANCELED, ends with -12.
		if (requestCode == PluginRely.CODE_LOGIN_ACTIVITY) {
			switch (resultCode) {
				case RESULT_OK:
					showAuthorInfo();
					break;
				default:
					authToken.setErrorno(-12); //取消授权
					finishWithResult(false);
					break;
			}
		}
	}

	@Override
	public void onBackPressed() {

		if (timeoutHandler != null) {
			timeoutHandler.removeMessages(MSG_TIMEOUT);
		}

		//取消授权
		if(null!=authToken){
			authToken.setErrorno(-10);
		}

		finishWithResult(false);
		// The base call is wrapped so an IllegalStateException raised after finish is only logged.
		try {
			super.onBackPressed();
		} catch (IllegalStateException e) {
			LOG.e(e);
		}
	}

	private void launchLogin() {

		Intent intent = new Intent(this, LoginActivity.class);
		// The key matches LoginActivity.EXTRA_LAUNCHER_BY, which LoginActivity reads and echoes
		// back in its OK result.
		intent.putExtra("LauncherBy",
				LauncherByType.OpenAuthor);
		startActivityForResult(intent, PluginRely.CODE_LOGIN_ACTIVITY);
	}

	private void showAuthorInfo() {

		PackageInfo packageInfo = Util.getPackageInfoByPackageName(
				AuthorActivity.this, packageName);

		// A package that cannot be resolved counts as an invalid app (-104), the same code as
		// missing caller values.
		if (packageInfo == null
				|| packageInfo.applicationInfo == null) {//应用未安装

			authToken.setErrorno(-104);
			finishWithResult(false);
			return;
		}

		String avatar = Account.getInstance().getAvatar();

		// The avatar is fetched from the cache at 48x48; a null bitmap leaves the avatar view as
		// laid out.
		Bitmap bitmap = VolleyLoader.getInstance().get(PATH.getUsrHeadPicPath(avatar),48,48);
		Drawable drawable = null;
		// Icon and label loading share one try block; an exception leaves drawable null and the
		// name text unchanged.
		try {
			drawable = packageInfo.applicationInfo
					.loadIcon(getPackageManager());
			appNameView
					.setText(packageInfo.applicationInfo.loadLabel(
							getPackageManager())); // app名称
		} catch (Exception e) {
		}

		ireaderIconView.setImageResource(R.mipmap.icon);

		nickView.setText(Account.getInstance().getNickname());
		if (null != bitmap)

			avatarView.setImageBitmap(bitmap);

		if (null != drawable)
			appIconView.setImageDrawable(drawable);

		submitButton.setOnClickListener(submitClickListener);

		// Set before authorize, so callback failures from this point on can trigger a re-login.
		authReady=true;
		authorize(appId,packageName,packageSign,authFlag);
	}

	/**
	 * 申请授权
	 */
	private void authorize(final String appId,final String packageName,final String packageSign,int mode){
		// Bit 0 set (e.g. 1 or 3) requests a token through AuthTokenFetcher with authCallback.
		// Because mode & MODE_DIRECT is always 0, every other mode, e.g. 0 or 2, takes the
		// auth-code branch.
		if(FLOW_ACCOUNT==(mode&FLOW_ACCOUNT)){//请求授权令牌
			new AuthTokenFetcher().requestToken(appId,packageName,packageSign,authCallback);
		}else if(MODE_DIRECT==(mode&MODE_DIRECT)){//获取授权码
			new Thread(new Runnable() {/*授权码在子线程中获取*/
				@Override
				public void run() {
					// The code and the current user name are written into the shared authToken on
					// the authCode thread, and markStepDone is called from that thread too.
					String code=new AuthCodeFetcher().fetchAuthCode(appId, packageName, packageSign);
					authToken.setToken(code);
					authToken.setUid(Account.getInstance().getUserName());
					markStepDone(FLOW_TOKEN);
				}
			},"authCode").start();
		}
	}

	private void finishWithResult(boolean result) {
		// The notify happens inside the lock, so a woken waiter reacquires it only after the flag
		// is set and, on success, the token is cached; notify wakes at most one waiting thread.
		synchronized (AccountService.lock) {
			AccountService.authorized = result;
			AccountService.lock.notify();
			if (result && null != authToken) {
				AccountService.tokenCache.put(appId, authToken);
			}
		}
		finish();
	}

	private void markStepDone(int flag){
		// Steps accumulate by OR, so marking the same step twice leaves doneSteps unchanged. For
		// example, app 1 then token 2 gives 3, which equals FLOW_CLOSE, and the activity finishes
		// with true.
		doneSteps|=flag;
		if(FLOW_CLOSE==(doneSteps&FLOW_CLOSE)){ //应用鉴权与授权码获取均已完成
			finishWithResult(true);
		}
	}
}

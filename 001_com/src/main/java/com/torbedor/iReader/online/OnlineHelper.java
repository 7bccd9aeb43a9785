/*
 * Routes handler messages from payment, cartoon download, push and floating-window code into a
 * hosted CustomWebView and the controller that owns it, which may be an Activity or a
 * BaseFragment. handleMessage first lets the base HandlerMessageHelper claim a message. Each
 * remaining code becomes a JavaScript call in the page, an activity launch, or a call on a
 * manager. Payment launches record mFeePurpose and mIsFullOrder, which travel on when a raw result
 * (613) is turned into 614 or 615. The floating window is built by showCityWindow, driven by
 * listeners attached in onResume and detached in onPause, and closed through handleWindowCallback
 * or onBackPress. onActivityResult may then reopen a re-order page from the URL kept by
 * reOrderListener.
 */
package com.torbedor.iReader.online;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.core.fee.FeeHuaFuBao2;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.core.fee.FeeSMS3;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.FeeOrderLauncher;
import com.torbedor.iReader.online.ui.FeeOrderManager;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.thirdplatform.push.PushManager;
import com.torbedor.iReader.thirdplatform.push.PushStartShelfInfo;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowManager;
import com.torbedor.iReader.ui.view.bookCityWindow.CloseIconListener;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.ReOrderListener;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowAnimationListener;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowConfig;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowMessageListener;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowStatusListener;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.uploadicon.ActivityUploadIcon;
import com.torbedor.iReader.uploadicon.UploadIconHelper;
import permission.PermissionUtils;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * T is the controller type given to the base helper; code here reads it back through mControler
 * and acts only when it is an Activity or a BaseFragment, or a WebFragment when opening URLs.
 */
public class OnlineHelper<T> extends HandlerMessageHelper
{
	public static final int RESULT_CANCELED = Activity.RESULT_CANCELED;
	/**
	 * Kept so onConfigurationChanged can dismiss the list dialog that showPhotoDialog built.
	 */
	private ListDialogHelper dialogHelper;  //列表弹框
	/**
	 * Checked by showPhotoDialog so a second photo menu is not opened while one is showing.
	 */
	private AlertDialog alertDialog;   //系统弹框

	/**
	 * Held weakly, so this helper does not keep the page alive; loadUrl quietly skips calls once
	 * it has been collected.
	 */
	public WeakReference<CustomWebView> mWebView;
	
	public static final String KEY_PAY_RESULT_JSON = "KEY_PAY_RESULT_JSON";
	/**
	 * These codes go into the JSON built by getPayResultJson; only the two failure codes get a
	 * message text, and -8000 is the default used when a failure message carries no obj.
	 */
	public static final int PAY_RESULT_CODE_USER_CANCEL = -9000;
	public static final int PAY_RESULT_CODE_NET_ERROR = -9001;
	public static final int PAY_RESULT_CODE_UNHANDLE = -8000;

	/**
	 * Set when a payment is started (609, 611, 616, 617) and sent as the two arguments of 614 or
	 * 615 when a 613 result is translated.
	 */
	protected int mFeePurpose;
	/**
	 * In 609 this is 0 for a large fee and 1 otherwise; the other payment launches always set 0.
	 */
	protected int mIsFullOrder;
	/**
	 * Starts true, is cleared by reOrderListener when the server gives no URL, and is set back to
	 * true after every 4096 result.
	 */
	protected boolean mIsReOrder = true;
	/**
	 * A new receiver is made by each registerWxReceiver call, and unregisterWxReceiver removes the
	 * one stored here.
	 */
	protected HandlerMessageHelper.WxBroadcastReceiver mWxBroadcastReceiver;

	public OnlineHelper(Activity activity, CustomWebView webView, Handler.Callback callback, T controler)
	{
		super(activity, callback, controler);
		mWebView = new WeakReference<CustomWebView>(webView);
		isWebPage = true;
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// Messages the base helper handles never reach the switch below.
		if (super.handleMessage(msg))
		{
			return true;
		}
		switch (msg.what)
		{
		// 603 is also posted by showInstallDialog when the user turns down a non-alipay install,
		// so it reports a failed send to the page.
		case 602:
		case 603:
			loadUrl("javascript:smsSendConfirm(false)");
			hideProgressDialog();
			break;
		case 606:
			Bundle bundle = msg.getData();
			// The sender must put a FeeSMS3 into the data bundle under this same key; any other
			// object fails the cast.
			FeeSMS3 fee = (FeeSMS3) bundle.getSerializable("");
			fee.sendSMS();
			break;
		case 605:
			loadUrl("javascript:smsSendConfirm(true)");
			hideProgressDialog();
			break;
		case 601:
			loadUrl("javascript:smsSendConfirm(true)");
			hideProgressDialog();
			break;
		// 600 opens the order page with request code 4096, which onActivityResult handles;
		// start_from is 1 over the TXT reader, 2 over any other activity, and left out when there
		// is no current activity.
		case 600:
			APP.hideProgressDialog();
			if (!mIsPause) {
				Intent intent = new Intent(getActivity(), ActivityFee.class);
				if (APP.getCurrActivity() != null) {
					if (APP.getCurrActivity() instanceof Activity_BookBrowser_TXT) {
						intent.putExtra("start_from", 1);
					} else {
						intent.putExtra("start_from", 2);
					}
				}
				if (msg.getData() != null) {
					intent.putExtras(msg.getData());
				}
				startActivityWithControler(intent, 4096);
				Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
			} else {
				// While paused no page is shown over a background screen, so the pending fee is
				// dropped instead.
				FeeManager.getInstance().dropCurrent();
			}
			break;
		case 614:
			loadUrl("javascript:alipay_status(true)");
			hideProgressDialog();
			break;
		case 615:
			// With no obj, the default JSON goes in as the second argument, for example
			// alipay_status(false,{"code":-8000,"msg":""}).
			loadUrl("javascript:alipay_status(false," + (msg.obj == null ? getPayResultDefaultJson() : String.valueOf(msg.obj)) + ")");
			hideProgressDialog();
			break;
		case 624:
			// Success and failure for the three channels first remove the receiver that 626, 631
			// or 632 registered, so it is not left listening after the result.
			unregisterWxReceiver();
			hideProgressDialog();
			loadUrl("javascript:wx_status(true)");
			break;
		case 625:
			String json = msg.obj == null ? getPayResultDefaultJson() : String.valueOf(msg.obj);
			unregisterWxReceiver();
			hideProgressDialog();
			loadUrl("javascript:wx_status(false," + json + ")");
			break;
		case 628:
			// The token is written between single quotes, so it becomes a JavaScript string
			// argument.
			loadUrl("javascript:getTokenResult('" + (String) msg.obj + "')");
			break;
		case 626:
			APP.hideProgressDialog();
			registerWxReceiver();
			break;
		case 631:
			APP.hideProgressDialog();
			registerWxReceiver();
			break;
		case 629:
			unregisterWxReceiver();
			hideProgressDialog();
			loadUrl("javascript:qq_wallet_status(true)");
			break;
		case 630:
			String json2 = msg.obj == null ? getPayResultDefaultJson() : String.valueOf(msg.obj);
			unregisterWxReceiver();
			hideProgressDialog();
			loadUrl("javascript:qq_wallet_status(false," + json2 + ")");
			break;

		case 627: // 显示续订界面
			APP.hideProgressDialog();
			// 627 needs a URL stored by reOrderListener; with no URL or no network the message is
			// reported as not handled.
			if (!TextUtils.isEmpty(mReOrderUrl)) {
				if (Device.getNetType() == DeviceInfor.NET_UNKNOW) {
					return false;
				}
				if (!mIsPause) {
					// The current fee file is deleted whether or not the page opens; the re-order
					// page uses request code 4097.
					FeeManager.getInstance().deleteCurrentFile();
					Intent intentReFee = new Intent(getActivity(), ActivityReFee.class);
					intentReFee.putExtra("url", mReOrderUrl);
					startActivityWithControler(intentReFee, 4097);
					Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
				} else {
					FeeManager.getInstance().deleteCurrentFile();
				}
			} else {
				return false;
			}
			break;

		case 612:
			hideProgressDialog();
			// The bundled installer is copied to storage before install, so without an SD card the
			// install dialog is not shown.
			if (!StorageUtil.hasSdCard()) {
				APP.showToast(R.string.zhifubao_install_error_no_sdcard);
				return false;
			}
			showInstallDialog(
					APP.getString(R.string.zhifubao_install_tip),
					"alipay.apk");
			break;
		case 610:
			hideProgressDialog();
			showInstallDialog(
					APP.getString(R.string.huafubao_install_tip), "");
			break;		
		case 609:
			APP.hideProgressDialog();
			// The HuaFuBao fee object comes in the data bundle; its purpose and order size are
			// kept before it opens.
			FeeHuaFuBao2 feeObj = (FeeHuaFuBao2) msg.getData().getSerializable("");
			mFeePurpose = feeObj.mFeePurpose;
			mIsFullOrder = feeObj.isLargeFee() ? 0 : 1;
			feeObj.openHuaFuBao();
			break;
		case 611:
			APP.hideProgressDialog();
			// 611, 616 and 617 all fix purpose 2 and full-order 0 before handing the order string
			// on.
			mFeePurpose = 2;
			mIsFullOrder = 0;
			FeeOrderManager.getInstance().payAlipay((String) msg.obj);
			break;
		case 616:
			APP.hideProgressDialog();
			mFeePurpose = 2;
			mIsFullOrder = 0;
			FeeOrderManager.getInstance().payQb((String) msg.obj);
	        break;
		case 617:
			APP.hideProgressDialog();
			mFeePurpose = 2;
			mIsFullOrder = 0;
			new FeeOrderLauncher().launch(getActivity(), (String) msg.obj, mFeePurpose, mIsFullOrder);
			break;
		case 613: {
			// 613 is success only when the text contains ";" and its first part contains 9000; for
			// example "9000;x" splits into ["9000","x"] and sends 614, while "6001;x" or a string
			// without ";" sends 615.
			String data = (String) msg.obj;
			boolean success = false;
			if( data != null && data.indexOf(";")>=0){
				String[] aa = data.split(";");
				if(aa != null && aa.length>0 && aa[0].indexOf("9000") >=0){
					success = true;
				}
			}
			// The stored purpose and order size ride along as arg1 and arg2 of the result message.
			APP.sendMessage(success ? 614 : 615, mFeePurpose, mIsFullOrder);
			break;
		}
		case 632:
			APP.hideProgressDialog();
			registerWxReceiver();
			break;
		case 633:
			unregisterWxReceiver();
			hideProgressDialog();
			loadUrl("javascript:payeco_status(true)");
			break;
		case 634:
			unregisterWxReceiver();
			hideProgressDialog();
			loadUrl("javascript:payeco_status(false)");
			break;
		case 621:
			ConfigMgr.getInstance().load();
			// The config is reloaded first so the theme version uses the current reader skin.
			APP.mITheme.initVersion(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
			break;
		case 622: {
			// When the controller is a WebFragment it opens the URL itself; otherwise the URL
			// loads straight into this helper's web view.
			if (mControler != null && mControler.get() != null && mControler.get() instanceof WebFragment) {
				((WebFragment) mControler.get()).openUrl(URL.appendURLParam(URL.URL_MY_FINDBOOK));
			} else {
				loadUrl(URL.appendURLParam(URL.URL_MY_FINDBOOK));
			}
			break;
		}
		case 173:
			// Same routing as 622, with msg.arg1 given to the fragment as the open type.
			if (mControler != null && mControler.get() != null && mControler.get() instanceof WebFragment) {
				((WebFragment) mControler.get()).openUrlWithType(String.valueOf(msg.obj), msg.arg1);
			} else {
				loadUrl(String.valueOf(msg.obj));
			}
			break;
		// 10003 and 10004 are posted by windowMessageListener.
		case 10003: // 打开浮层
			showCityWindow((String) msg.obj);
			break;
		case 10004: // 关闭浮层web内容
			handleWindowCallback((String) msg.obj);
			break;
		case 910003:{
			CartoonDownloadManager.getInstance().markPaintFinished((CartoonDownloadResult)msg.obj);
			break;
		}
		case 910004:{
			CartoonDownloadManager.getInstance().retryPaint((CartoonDownloadResult)msg.obj);
			break;
		}
		case 910017:{
			CartoonUtils.openCartoonFromHead((CartoonHeadResult)msg.obj);
			break;
		}
		case 910018:{
			// A failed update is shown now if the cartoon screen is up, or flagged for that screen
			// to show later; the head result is stored in both cases.
			if (ActivityCartoon.isCartoonShowing()){
				APP.showToast(APP.getString(R.string.reminder_update_fail));
			}else{
				ActivityCartoon.setNeedShowUpdateFail(true);
			}
			CartoonHelper.setHeadResult((CartoonHeadResult)msg.obj);
			break;
		}
		// 910015 and 910016 record the result but report the message as not handled to the caller.
		case 910015:
			CartoonHelper.addDownloadResult((CartoonDownloadResult)msg.obj);
			return false;
		case 910016:
			CartoonHelper.addDownloadResult((CartoonDownloadResult)msg.obj);
			return false;
		case 13:
			loadUrl((String)msg.obj);
			return true;
		case 100:
			loadUrl((String)msg.obj);
			return true;
		case 3005:{
			try {
				if(msg.obj!=null){
					PushStartShelfInfo mPushStartShelfInfo = (PushStartShelfInfo) msg.obj;
					PushManager.getInstance().addPushBooksToShelf(mPushStartShelfInfo);
				}
			} catch (Exception e) {
				// A failure while adding pushed books is only logged.
				LOG.E("log", e.getMessage());
			}
			break;
		}
		case 3006:{
			if(msg.obj!=null){
				// 3006 re-posts its payload as 3005 after 500 ms; an empty payload is ignored.
				APP.sendMessageDelay(3005, msg.obj, 500L);
			}
			break;
		}
		case 119:
			hideProgressDialog();
			APP.showToast(APP.getString(R.string.pack_accept_fail));
			
			return true;
		case 112:
			hideProgressDialog();
			APP.showToast(APP.getString(R.string.chapter_accept_fail));
			
			return true;
		case 1111113:
			SoftUpdateManager.patchAndInstall(getActivity());
			return true;
		// 910028 reads the upload URL and the "position" entrance type; type 2 adds the
		// avatar-frame item to the menu.
		case 910028:

			Bundle listDialogBundle = msg.getData();
			if (listDialogBundle != null) {
				String uploadUrl = listDialogBundle.getString("uploadUrl");
				int entranceType = listDialogBundle.getInt("position");
				showPhotoDialog(uploadUrl, entranceType);
			}
			break;
		case 8101:
			APP.hideProgressDialog();
			APP.showToast(APP.getString(R.string.upload_icon_msg_error));

			return true;
		default:
			return false;
		}
		return true;
	}
	
    @Override
	public void onPause()
	{
		// With the listeners removed, window messages and re-order callbacks are not delivered
		// while paused, and 600 and 627 drop their work instead of opening pages.
		mIsPause = true;
		BookCityWindowManager.getInstance().setWindowMessageListener(null);
		BookCityWindowManager.getInstance().setReOrderListener(null);
	}

	@Override
	public void onResume()
	{
		mIsPause = false;
		BookCityWindowManager.getInstance().setWindowMessageListener(windowMessageListener);
		BookCityWindowManager.getInstance().setReOrderListener(reOrderListener);
	}

	/**
	 * Back first walks the window page's history, then closes the window; false tells the caller
	 * to handle back itself.
	 */
	public boolean onBackPress()
	{
		if (mWindowWebView != null && mWindowWebView.canGoBack())
		{
			mWindowWebView.goBack();
			return true;
		}
		if ( mCityWindow != null && mCityWindow.isShown())
		{
			BookCityWindowManager.getInstance().removeWindow(2, mCityWindow);
			return true;
		}
		return false;
	}
	
	/**
	 * The package name rides as dialog data and comes back in onEvent; event 11 installs it, and
	 * any other event reports failure, 615 for alipay.apk and 603 otherwise.
	 */
	private void showInstallDialog(String msg, final String packageName){
		APP.showDialog(msg, new IDefaultFooterListener() {			
			@Override
			public void onEvent(int iEventCode, Object data) {
				if(data == null){
					return;
				}
				String packageName = (String)data;
				switch (iEventCode)
				{
				case 11:
					installFromAssets(packageName);
					break;
				default:
					if(packageName.equals("alipay.apk")){
						APP.sendEmptyMessage(615);
					}else {
						APP.sendEmptyMessage(603);
					}
					break;
				}
			}
		},packageName);  
		
	}
	private boolean mInstalling = false;
	/**
	 * Copies the asset into the cache directory and installs that copy; if the asset cannot be
	 * opened the error is logged and nothing is installed.
	 */
	private void installFromAssets(String packageName){
		mInstalling = true;
		InputStream in;
		try {
			in = APP.getAppContext().getAssets().open(packageName);
		} catch ( Exception e) {
			LOG.E("ireader2", "huaFuBaoInstall error");
			return;
		}
		String fileName = PATH.getCacheDir() + packageName;
		FILE.copy(in, fileName);
		ApkInstaller.installApk(getActivity().getApplicationContext(), fileName);
	}

	/**
	 * Listens for ok and fail actions of three payment channels; 626, 631 and 632 call this after
	 * the payment is handed off.
	 */
	private void registerWxReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_OK");
		filter.addAction("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_FAIL");
		filter.addAction("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_OK");
		filter.addAction("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_FAIL");
		filter.addAction("com.torbedor.iReader.RECEIVER_FEE_PAYECO_OK");
		filter.addAction("com.torbedor.iReader.RECEIVER_FEE_PAYECO_FAIL");
		mWxBroadcastReceiver = new WxBroadcastReceiver();
		getActivity().registerReceiver(mWxBroadcastReceiver, filter);
	}

	/**
	 * Any exception, such as for a receiver that is not registered, is swallowed, so repeat calls
	 * do not throw.
	 */
	private void unregisterWxReceiver()
	{
		try{
			getActivity().unregisterReceiver(mWxBroadcastReceiver);
		}catch (Exception e){
			
		}
	}
	
	// window
	protected WindowWebView mWindowWebView;
	protected CommonWindow mCityWindow;// 浮层

	/**
	 * Flag 1 shows a window from its JSON, flag 2 runs the close callback; both remove pending
	 * 10003 messages so an older show request is not handled after a newer message. The activity
	 * must be an ActivityBase for its handler.
	 */
	private WindowMessageListener windowMessageListener = new WindowMessageListener() {

		@Override
		public void onMessage(String data, int flag) {
			Handler handler = ((ActivityBase) getActivity()).getHandler();
			Message msg = handler.obtainMessage();
			switch (flag) {
			case 1:// 显示窗口
					// data:窗口json
				handler.removeMessages(10003);
				msg.obj = data;
				msg.what = 10003;
				handler.sendMessage(msg);
				break;
			case 2:// 关闭之前的回调
					// data:json,
				handler.removeMessages(10003);
				msg.obj = data;
				msg.what = 10004;
				handler.sendMessage(msg);
				break;
			default:
				break;
			}
		
		}
	};
	
	private WindowStatusListener windowStatusListener = new WindowStatusListener() {

		@Override
		public void onDismiss() {
			// The window is nulled only after it has been detached from a parent view.
			if (mCityWindow != null) {
				ViewGroup group = (ViewGroup) mCityWindow.getParent();
				if (group != null) {
					group.removeView(mCityWindow);
					mCityWindow = null;
				}
			}
		}

		@Override
		public void onShow() {
			if (mCityWindow != null) {
				mCityWindow.setVisibility(View.VISIBLE);
			}
		}
	};
	
	/**
	 * Status 1 shows the window and sets the mask above the web view's top, 2 and 3 switch the
	 * background between half-transparent and transparent when startShowAnimation returns true,
	 * and 4 detaches the window.
	 */
	private WindowAnimationListener windowAnimationListener = new WindowAnimationListener() {

		@Override
		public void onStateChange(int status) {
			if (mCityWindow == null) {
				return;
			}
			switch (status) {
			case 1:// 动画初始化
				mCityWindow.setVisibility(View.VISIBLE);
				mCityWindow.setMaskArea(mWindowWebView.getTop());
				break;
			case 2:// 初始化动画执行完毕
				if (mCityWindow.startShowAnimation()) {
					mCityWindow.setBackgroundColor(APP.getResources().getColor(R.color.search_harf_transparent_bg));
				}
				break;
			case 3:// 动画执行完毕
				if (mCityWindow != null && mCityWindow.startShowAnimation()) {
					mCityWindow.setBackgroundColor(APP.getResources().getColor(R.color.transparent));
				}

				break;
			case 4:// 隐藏动画执行完毕，加载动画未start
				// Removal is posted to the application handler so it runs after the current
				// animation callback returns; mCityWindow itself is kept.
				IreaderApplication.getInstance().getHandler().post(new Runnable() {

					@Override
					public void run() {
						if (mCityWindow != null) {
							ViewGroup group = (ViewGroup) mCityWindow.getParent();
							if (group != null) {
								group.removeView(mCityWindow);
							}
						}
					}
				});
				break;
			default:
				break;
			}
		}
	};
	
	private ReOrderListener reOrderListener = new ReOrderListener() {
		
		@Override
		public void onCallback(String str) {
			// For example {"url":""} clears both mIsReOrder and mIsCallBack, so a cancelled order
			// page opens nothing; bad JSON is logged and leaves all fields unchanged.
			try {
				JSONObject obj = new JSONObject(str);
				mReOrderUrl = obj.optString("url", "");
				if (TextUtils.isEmpty(mReOrderUrl)) {
					mIsReOrder = false;
					mIsCallBack = false;
				} else {
					mIsCallBack = true;
				}
			} catch (Exception e) {
				LOG.E("log", e.getMessage());
			}
		}
	};
	
	/**
	 * 续订页面url
	 */
	protected String mReOrderUrl;

	/**
	 * 浮层web唤起支付，是否需要回调
	 */
	protected boolean mIsCallBack;

	/**
	 * 页面是否处于暂停状态
	 */
	public boolean mIsPause;

	/**
	 * 显示浮层
	 * 
	 * @param json
	 *            浮层信息
	 */
	private void showCityWindow(String json) {
		// Only one window at a time: a request is ignored while the manager holds any window.
		if (!BookCityWindowManager.getInstance().isEmpty()) {
			return;
		}
		WindowConfig config = new WindowConfig();
		config.parse(json);
		mCityWindow = new CommonWindow(APP.getAppContext());
		boolean noTitle = StringUtil.isEmpty(config.title);
		boolean showClose = config.isClose;
		mCityWindow.setShowMask(config.mask);
		mCityWindow.setDismissByTouchMask(config.maskClose);
		mCityWindow.setPenetrateMask(config.maskTransparent);
		// With no title the bar appears only for the close button; for example no title and
		// isClose false gives no title bar.
		mCityWindow.setShowTitleBar(noTitle ? showClose : true);
		mCityWindow.setShowCloseBtn(showClose);
		mCityWindow.setSize(config.size);
		mCityWindow.setShowTitle(noTitle ? false : true, config.title);
		mCityWindow.setStatusListener(windowStatusListener);
		mCityWindow.setAnimationListener(windowAnimationListener);
		mCityWindow.setIClickCloseIconListener(new CloseIconListener() {
			
			@Override
			public void onCloseClick() {
				BookCityWindowManager.getInstance().removeWindow(2, mCityWindow);
			}
		});
		mWindowWebView = mCityWindow.getWebView();
		// Inline HTML wins over a URL; with neither, the web view loads nothing.
		if (!StringUtil.isEmpty(config.html)) {
			mWindowWebView.loadDataWithBaseURL(null, config.html, "text/html", "utf-8", null);
		} else if (!StringUtil.isEmpty(config.url)) {
			mWindowWebView.loadUrl(config.url);
		}

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		layoutParams.gravity = Gravity.BOTTOM;
		// The window starts hidden and is made visible by the status or animation listener.
		mCityWindow.setVisibility(View.GONE);
		// The window is attached and registered with the manager as type 2 only while the
		// controller is alive.
		if (mControler != null && mControler.get() != null) {
			if (mControler.get() instanceof Activity) {
				((Activity) mControler.get()).addContentView(mCityWindow, layoutParams);
			} else if (mControler.get() instanceof BaseFragment) {
				BaseFragment fragment = (BaseFragment) mControler.get();
				ViewGroup rootView = (ViewGroup) fragment.getView();
				rootView.addView(mCityWindow, layoutParams);
			}
			BookCityWindowManager.getInstance().addWindow(2, mCityWindow);
		}
	}

	/**
	 * 关闭浮层后的回调方法
	 * 
	 * @param str
	 *            js里解析服务端返回来的callbackJson数据
	 */
	private void handleWindowCallback(String str) {
		// Runs before_close in the window page before removing the window, then in the main page
		// either navigates to location or calls callback; for example {"callback":"f","data":"1"}
		// runs javascript:f(1).
		try {
			JSONObject inObject = new JSONObject(str);
			String callback = inObject.optString("callback", null);
			String data = inObject.optString("data", "");
			String window = inObject.optString("before_close", "");
			String location = inObject.optString("location", "");
			if (!StringUtil.isEmpty(window) && !StringUtil.isEmpty(data)) {
				mWindowWebView.loadUrl("javascript:" + window + "(" + data + ")");
			} else if (!StringUtil.isEmpty(window)) {
				mWindowWebView.loadUrl("javascript:" + window + "()");
			}
			BookCityWindowManager.getInstance().removeWindow(2, mCityWindow);
			if (!StringUtil.isEmpty(location)) {
				loadUrl(location);
			} else if (!StringUtil.isEmpty(callback) && !StringUtil.isEmpty(data)) {
				loadUrl("javascript:" + callback + "(" + data + ")");
			} else if (!StringUtil.isEmpty(callback)) {
				loadUrl("javascript:" + callback + "()");
			}
		} catch (JSONException e) {
			LOG.E("log", e.getMessage());
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 4096)
		{
			try {
				// the order page closed unpaid: its order and waiting file are dropped, as a failed answer drops them
				if (resultCode == RESULT_CANCELED)
					FeeManager.getInstance().dropCurrent();
				// 627 is sent only when the page was cancelled while a callback is pending and
				// re-order is allowed; clearing mIsCallBack makes it fire once.
				if (resultCode == RESULT_CANCELED
						&& mIsCallBack && mIsReOrder) {
					((ActivityBase) getActivity()).getHandler()
							.sendEmptyMessage(627);
					mIsCallBack = false;
				}
				mIsReOrder = true;
				
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 弹出照相除外框
	 * @param uploadIconURL  照片上传URL
	 * @param traceEntrance  入口类型，为2时显示头像框选项
	 */
    public void showPhotoDialog(String uploadIconURL, final int traceEntrance){
        // Menu ids are 1 camera, 2 album and 3 avatar frame, and the clicked item's id picks the
        // action.
        if (this.alertDialog != null && this.alertDialog.isShowing()) {
            return;
        }
        Map<Integer, String> menuMap = new ArrayMap<>();
        menuMap.put(1, APP.getString(R.string.upload_icon_take_photo));
        menuMap.put(2, APP.getString(R.string.upload_icon_take_local));
        if (traceEntrance == 2) {
            menuMap.put(3, APP.getString(R.string.avart_frame_select));
        }
        dialogHelper = new ListDialogHelper(getActivity(), menuMap);
        OnZYItemClickListener onItemClickListener = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id) {
                dialogHelper.updateView(position);
                switch ((int) id) {
                case 1: {
                    String permissionTip = "";
                    if (traceEntrance == 1) {
                        permissionTip = "";
                    } else if (traceEntrance == 2) {
                        permissionTip = "";
                    }
                    // The camera opens with request code 186 only after the camera permission is
                    // granted.
                    PermissionUtils.requestCameraPermission(permissionTip, new Runnable() {
                        @Override
                        public void run() {
                            startActivityWithControler(UploadIconHelper.createCameraIntent(), 186);
                        }
                    });
                    break;
                }
                case 2://相册
                    // The album opens with request code 187 only if storage permission is already
                    // held; otherwise the click does nothing.
                    if (PermissionUtils.hasPermission(PermissionUtils.PERMISSION_WRITE_EXTERNAL_STORAGE)) {
                        Intent intent = new Intent(getActivity(), ActivityUploadIcon.class);
                        startActivityWithControler(intent, 187);
                    }
                    break;
                case 3: {// 头像框
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("hideRightIcon", true);
                    PageRouter.startPage(getActivity(), Util.pinUrlParam(URL.appendURLParamNoSign(URL.URL_AVATAR_FRAME_INDEX), ""), bundle);
                    break;
                }
                default:
                    break;
                }
            }
        };
        this.alertDialog = dialogHelper.buildDialogSys(getActivity(), onItemClickListener);
        this.alertDialog.show();
    }

    @Override
    public void hideProgressDialog() {
        // Only ActivityBase hosts have a progress dialog to hide here.
        if (getActivity() != null && getActivity() instanceof ActivityBase) {
            ((ActivityBase) getActivity()).hideProgressDialog();
        }
    }
 
	/**
	 * Starts from the controller so the result comes back to it; nothing starts if the controller
	 * is gone or is neither type.
	 */
	private void startActivityWithControler(Intent i, int requestCode) {
		if (mControler != null && mControler.get() != null) {
			if (mControler.get() instanceof Activity) {
				((Activity) mControler.get()).startActivityForResult(i, requestCode);
			} else if (mControler.get() instanceof BaseFragment) {
				BaseFragment fragment = (BaseFragment) mControler.get();
				fragment.startActivityForResult(i, requestCode);
			}
		}
	}
	protected void loadUrl(String url)
	{
		if (mWebView != null && mWebView.get() != null)
			mWebView.get().loadUrl(url);
	}
	
	public static String getPayResultDefaultJson() {
		return getPayResultJson(PAY_RESULT_CODE_UNHANDLE);
	}
	/**
	 * For example -9001 gives {"code":-9001,"msg":<network error text>}; any other code gets an
	 * empty message.
	 */
	public static String getPayResultJson(int code) {
		JSONObject json = new JSONObject();
		String msg = "";
		switch (code) {
		case PAY_RESULT_CODE_NET_ERROR:
			msg = APP.getString(R.string.pay_result_fail_net_error);
			break;
		case PAY_RESULT_CODE_USER_CANCEL:
			msg = APP.getString(R.string.pay_result_fail_user_cancel);
			break;
		default:			
			break;
		}
		try {
			json.put("code", code);
			json.put("msg", msg);
		} catch (JSONException e) {
			LOG.E("log", e.getMessage());
		}
		return json.toString();
	}
	/**
	 * The list dialog is dismissed on a configuration change rather than kept across it.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		if (dialogHelper != null) {
			dialogHelper.tryDimissAlertDialog();
		}
	}
}

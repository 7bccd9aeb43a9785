/*
 * Routes Handler messages for an activity screen, first offering each one to a wrapped callback
 * and then handling shared cases itself: toasts, progress and alert dialogs, opening the book
 * browser, download notices and floating-view updates. A second switch, skipped when isWebPage is
 * set, drives payment flows. It launches an order, registers a broadcast receiver for the outcome,
 * and turns success or failure into a toast message. The activity, callback and controller are
 * held only through weak references, and the inner mHandler feeds its messages back into
 * handleMessage.
 */
package com.torbedor.iReader.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.Spanned;
import android.text.TextUtils;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.fee.FeeHuaFuBao2;
import com.torbedor.iReader.globalDialog.GlobalDialogMgr;
import com.torbedor.iReader.online.ui.FeeOrderLauncher;
import com.torbedor.iReader.online.ui.FeeOrderManager;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.Entrance.BookBrowserLauncher;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.FloatViewGroup;
import com.torbedor.iReader.ui.view.widget.ToastManager;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理基础型Message
 */
public class HandlerMessageHelper<T> implements Callback {

	/**
	 * Values for the "code" field built by getPayResultJson; only the cancel and network-error
	 * codes get a message text, so any other code such as UNHANDLE gets an empty "msg".
	 */
	public static final int PAY_RESULT_CODE_UNHANDLE = -8000;
	public static final int PAY_RESULT_CODE_USER_CANCEL = -9000;
	public static final int PAY_RESULT_CODE_NET_ERROR = -9001;

	/**
	 * Intent extra from which WxBroadcastReceiver copies the failure JSON into msg.obj for codes
	 * 625 and 630.
	 */
	public static final String KEY_PAY_RESULT_JSON = "KEY_PAY_RESULT_JSON";

	// 如果是网页就不需要弹窗
	protected boolean isWebPage = false;

	/**
	 * Held weakly so this helper does not keep the activity, callback or controller alive; once
	 * any of the first two is cleared, handleMessage swallows every message.
	 */
	protected WeakReference<Activity> mActivity = null;
	protected WeakReference<Callback> mCallback = null;
	protected WeakReference<T> mControler;
	/**
	 * Set whenever a payment is launched, and later sent as arg1 and arg2 with 614 or 615 by
	 * onActivityResult.
	 */
	protected int mFeePurpose;
	protected int mIsFullOrder;
	/**
	 * Starts at -1; onActivityResult sets it to 1 when "pay_result" equals "success" ignoring
	 * case, and to 0 for any other non-empty value.
	 */
	protected int mFeeResult = -1;
	/**
	 * Created anew on each registerWxReceiver call; unregisterWxReceiver removes whichever
	 * instance is current.
	 */
	protected WxBroadcastReceiver mWxBroadcastReceiver;

	/**
	 * Each argument is wrapped in a weak reference; a null activity or callback makes
	 * handleMessage return true for every message.
	 */
	public HandlerMessageHelper(Activity activity, Callback callback, T controler) {
		mActivity = new WeakReference<Activity>(activity);
		mCallback = new WeakReference<Callback>(callback);
		mControler = new WeakReference<T>(controler);
	}


	@Override
	public boolean handleMessage(final Message msg) {
		// Returning true marks the message handled, so nothing further runs once the activity or
		// callback is gone.
		if (mCallback == null || mCallback.get() == null || mActivity == null || mActivity.get() == null) {
			return true;
		}

		if (mCallback != null && mCallback.get() != null) {
			// The wrapped callback gets first say; if it returns true, none of the cases below
			// run.
			boolean result = mCallback.get().handleMessage(msg);
			if (result) {
				return true;
			}
		}

		// 隐藏显示：获取activity需要返回parent以便获取dialog
		Activity act = mActivity.get();
		if (mActivity.get().getParent() != null) {
			act = mActivity.get().getParent();
		}

		// Cases returning true consume the message, cases returning false let the caller go on,
		// and break continues into the payment switch.
		switch (msg.what) {

		case 2:
			ToastManager.show((String) msg.obj);
			return true;
		case 9:
			ToastManager.showResource((Integer) msg.obj);
			return true;
		case 110:
			if (mActivity.get() != null) {
				if ((mActivity.get() instanceof ActivityBase)) {
					((ActivityBase) mActivity.get()).hideProgressDialog();
				}
				// Opens the book only when a current activity exists and it is either not the TXT
				// browser or that browser's mCanOpenBook is set; with no current activity it
				// breaks to the payment switch, which returns false for 110.
				if (APP.getCurrActivity() != null) {
					if (!(APP.getCurrActivity() instanceof Activity_BookBrowser_TXT)
							|| ((Activity_BookBrowser_TXT) APP.getCurrActivity()).mCanOpenBook) {
						Activity_BookBrowser_TXT.sOpenByMessage = true;
						BookBrowserLauncher.openBookBrowserFull(msg.getData().getString("BookPathName"),
								msg.getData().getInt("BookId"), msg.getData().getInt("ChapID"),
								msg.getData().getBoolean("OnlineRead"), false, msg.getData().getBoolean("FromWeb"),
								msg.getData().getBoolean("startShelef"));
						APP.clearBookStatus();
						return true;
					}
				} else {
					break;
				}
			}
			return false;
		case 120:
		case 920023:
			APP.hideProgressDialog();
			// msg.obj must be a String; FILE.getNameNoPostfix of it is prefixed to the localized
			// failure text.
			APP.showToast(FILE.getNameNoPostfix((String) msg.obj) + mActivity.get().getResources().getString(R.string.download_fail));
			return true;
		case 123:
		case 920026:
			APP.showToast(FILE.getNameNoPostfix((String) msg.obj) + mActivity.get().getResources().getString(
					R.string.download_complete));
			return true;
		case 6:
			AppDialogHelper.dismiss();
			return true;
		case 3100: {
			if (mActivity.get() instanceof ActivityBase) {
				// msg.obj must be a String array of at least two items; element 1 is passed before
				// element 0, and the dialog is shown on act, which is the parent activity when one
				// exists.
				String[] args = (String[]) msg.obj;
				AlertDialogController controller = ((ActivityBase) mActivity.get()).getAlertDialogController();
				if (controller != null) {
					controller.showDialog(act, args[1], args[0]);
				}
			}
			return true;
		}
		case 3101: {
			if (mActivity.get() instanceof ActivityBase) {
				String[] args = (String[]) msg.obj;
				AlertDialogController controller = ((ActivityBase) mActivity.get()).getAlertDialogController();
				if (controller != null) {
					// Same as 3100 but with a button array resource; 3102 passes a different one.
					controller.showDialog(act, args[1], args[0], R.array.btn_ok);
				}
			}
		}
			return true;
		case 3102: {
			if (mActivity.get() instanceof ActivityBase) {
				String[] args = (String[]) msg.obj;
				AlertDialogController controller = ((ActivityBase) mActivity.get()).getAlertDialogController();
				if (controller != null) {
					controller.showDialog(act, args[1], args[0], R.array.btn_cancel);
				}
			}
		}
			return true;
		case 3103: {
			if (mActivity.get() instanceof ActivityBase) {
				String[] args = (String[]) msg.obj;
				AlertDialogController controller = ((ActivityBase) mActivity.get()).getAlertDialogController();
				// arg2 above zero gives inableClose false, zero or negative gives true, e.g. arg2
				// = 1 gives false; arg1 is passed through as the fourth argument.
				boolean inableClose = msg.arg2 > 0 ? false : true;
				if (controller != null) {
					controller.showDialog(act, args[1], args[0], msg.arg1, inableClose);
				}
			}
		}
			return true;
		case 3: {
			if (mActivity.get() instanceof ActivityBase) {
				((ActivityBase) mActivity.get()).showProgressDialog((String) msg.obj);
			}
			return true;
		}
		case 4: {
			if (mActivity.get() instanceof ActivityBase) {
				((ActivityBase) mActivity.get()).hideProgressDialog();
			}
			return true;
		}
		case 5: {
			if (mActivity.get() instanceof ActivityBase) {
				((ActivityBase) mActivity.get()).cancelProgressDialog();
			}
			return true;
		}
		case 20:
			ToastManager.showSpanned((Spanned) msg.obj);
			return true;
		case 920010: {
			// The 9200xx cases act only when the controller is a BaseFragment, and they return
			// false even after acting.
			if (mControler.get() != null && mControler.get() instanceof BaseFragment) {
				GlobalDialogMgr.getInstance().checkToShowFloat((BaseFragment) mControler.get(),
						mControler.get().getClass().getSimpleName(),
						((BaseFragment) mControler.get()).getFragmentKey(), true);
			}
			return false;
		}
		case 920013: {
			if (mControler.get() != null && mControler.get() instanceof BaseFragment) {
				GlobalDialogMgr.getInstance().checkToShowDialog("" + mControler.get().getClass().getSimpleName(),
						((BaseFragment) mControler.get()).getFragmentKey());
			}
			return false;
		}
		case 920011: {
			if (mControler.get() != null && mControler.get() instanceof BaseFragment) {
				// 920011 turns float-view scrolling off and 920012 turns it on; a fragment without
				// a float view is left alone.
				FloatViewGroup floatView = ((BaseFragment) mControler.get()).mFloatView;
				if (floatView != null) {
					floatView.setScrolling(false);
				}
			}
			return false;
		}
		case 920012: {
			if (mControler.get() != null && mControler.get() instanceof BaseFragment) {
				FloatViewGroup floatView = ((BaseFragment) mControler.get()).mFloatView;
				if (floatView != null) {
					floatView.setScrolling(true);
				}
			}
			return false;
		}

		default:
			break;
		}

		// For a web page none of the payment codes below are handled and every remaining message
		// returns false.
		if (isWebPage) {
			return false;
		}

		switch (msg.what) {
		case 609: {
			APP.hideProgressDialog();
			// The "feeHuaFuBao" extra must be a FeeHuaFuBao2; its purpose is kept and mIsFullOrder
			// becomes 0 for a large fee, 1 otherwise, before the payment is opened.
			FeeHuaFuBao2 feeHuaFuBao = (FeeHuaFuBao2) msg.getData().getSerializable("feeHuaFuBao");

			mFeePurpose = feeHuaFuBao.mFeePurpose;
			mIsFullOrder = feeHuaFuBao.isLargeFee() ? 0 : 1;
			feeHuaFuBao.openHuaFuBao();
			return true;

		}
		case 610:
			hideProgressDialog();
			// 610 and 612 offer to install a bundled APK from assets; 612 needs an SD card and
			// only shows a toast when none is present.
			showInstallDialog(APP.getString(R.string.huafubao_install_tip), "huafubao.apk");
			return true;
		case 612:
			hideProgressDialog();
			if (StorageUtil.hasSdcard() == false) {
				APP.showToast(R.string.zhifubao_install_error_no_sdcard);
			} else {
				showInstallDialog(APP.getString(R.string.zhifubao_install_tip), "alipay.apk");
				return true;
			}
			return false;
		case 611: {
			APP.hideProgressDialog();
			String order = (String) msg.obj;
			// Purpose 2 and full-order flag 0 are stored before the order starts, so a later
			// onActivityResult reports these values.
			mFeePurpose = 2;
			mIsFullOrder = 0;
			FeeOrderManager.getInstance().startAlipay(order);
			return true;
		}

		// 614 and 615 arrive from onActivityResult or the install dialog; both post a toast result
		// and hide the progress dialog.
		case 614:
			sendPayResultMessage(true);
			hideProgressDialog();
			return true;
		case 615: {
			if (msg.obj == null) {
				getPayResultDefaultJson();
			} else {
				String payInfo = String.valueOf(msg.obj);
			}
			sendPayResultMessage(false);
			hideProgressDialog();
		}
			return true;
		case 616: {
			APP.hideProgressDialog();
			mFeePurpose = 2;
			mIsFullOrder = 0;
			FeeOrderManager.getInstance().startYeepay((String) msg.obj);
			return true;

		}
		case 617: {
			APP.hideProgressDialog();
			mFeePurpose = 2;
			mIsFullOrder = 0;
			new FeeOrderLauncher().launch(APP.getCurrActivity(), (String) msg.obj, mFeePurpose, mIsFullOrder);
			return true;

		}

		case 626:
			APP.hideProgressDialog();
			// 626, 631 and 632 register the receiver that later turns result broadcasts into
			// 624/625, 629/630 or 633/634; each of those result cases unregisters it before
			// posting the toast.
			registerWxReceiver();
			return true;

		case 624: // 微信支付
			unregisterWxReceiver();
			hideProgressDialog();
			sendPayResultMessage(true);
			return true;
		case 625:
			if (msg.obj == null) { // 微信支付
				getPayResultDefaultJson();
			}
			unregisterWxReceiver();
			hideProgressDialog();
			sendPayResultMessage(false);
			return true;
		
		case 631:
			APP.hideProgressDialog();
			registerWxReceiver();
			return true;

		case 629: // QQ支付
			unregisterWxReceiver();
			hideProgressDialog();
			sendPayResultMessage(true);
			return true;
		case 630:
			String jsonStr;
			if (msg.obj == null) {// QQ支付
				jsonStr = getPayResultDefaultJson();
			} else {
				jsonStr = String.valueOf(msg.obj);
			}
			unregisterWxReceiver();
			hideProgressDialog();
			// Logs the JSON carried by the fail broadcast, or the default UNHANDLE JSON when the
			// broadcast had none.
			LOG.I("GlobalPay", "qq fail : " + jsonStr);
			sendPayResultMessage(false);
			return true;
			
		case 632:
			APP.hideProgressDialog();
			registerWxReceiver();
			return true;

		case 633:
			unregisterWxReceiver();
			hideProgressDialog();
			sendPayResultMessage(true);
			return true;
		case 634:
			unregisterWxReceiver();
			hideProgressDialog();
			sendPayResultMessage(false);
			return true;

		default:
			return false;
		}
	}

	public Handler getHandler() {
		return mHandler;
	}

	public void onResume() {

	}

	public void onPause() {

	}

	public void onStop() {

	}

	/**
	 * Removes queued dialog and progress messages so none reach a destroyed activity; other queued
	 * codes stay.
	 */
	public void onDestroy() {
		mHandler.removeMessages(3102);
		mHandler.removeMessages(3101);
		mHandler.removeMessages(3100);
		mHandler.removeMessages(3103);
		mHandler.removeMessages(3);
		mHandler.removeMessages(4);
	}

	protected Activity getActivity() {
		if (mActivity != null && mActivity.get() != null) {
			return mActivity.get();
		}
		return null;
	}

	/**
	 * An action containing the payment-package prefix maps to 614 on the exact success action and
	 * to 615 otherwise, sent with mFeePurpose and mIsFullOrder; a non-empty "pay_result" extra
	 * only updates fields and sends nothing.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null && data.getExtras() != null) {
			String action = data.getAction();
			if (!StringUtil.isEmpty(action) && action.indexOf("com.alipay.android.app.pay") > -1) {
				// 返回服务期支付结果进行处理
				int payMsg;
				if (action.equals("com.alipay.android.app.pay.ACTION_PAY_SUCCESS")) {
					payMsg = 614;// 支付成功
				} else {
					payMsg = 615; // 支付失败
				}
				APP.sendMessage(payMsg, mFeePurpose, mIsFullOrder); // 发送消息

			} else if (!TextUtils.isEmpty(data.getExtras().getString("pay_result"))) {
				String payResult = data.getExtras().getString("pay_result");
				String success = "success";
				mFeeResult = 0;
				mFeePurpose = 2;
				if (payResult.equalsIgnoreCase(success)) {
					mFeeResult = 1;
				}
			}
		}

	}

	public void hideProgressDialog() {
		// Goes through APP.sendEmptyMessage rather than hiding directly; case 4 above is what
		// hides an ActivityBase progress dialog.
		APP.sendEmptyMessage(4);
	}

	/**
	 * One receiver listens for all six result actions; getActivity must return non-null here.
	 */
	private void registerWxReceiver() {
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

	private void unregisterWxReceiver() {
		// Android throws IllegalArgumentException for a receiver that is not registered; catching
		// it lets every result case call this unconditionally, even twice.
		try {
			getActivity().unregisterReceiver(mWxBroadcastReceiver);
		} catch (Exception e) {

		}
	}

	/**
	 * Uses UNHANDLE, which has no text, giving {"code":-8000,"msg":""}.
	 */
	public static String getPayResultDefaultJson() {
		return getPayResultJson(PAY_RESULT_CODE_UNHANDLE);
	}

	/**
	 * Builds {"code":code,"msg":text}, e.g. -9000 yields the localized user-cancel text; a
	 * JSONException is logged and the object built so far is still returned.
	 */
	public static String getPayResultJson(int code) {
		JSONObject jb = new JSONObject();

		String msg = "";
		switch (code) {
		case PAY_RESULT_CODE_USER_CANCEL:
			msg = APP.getString(R.string.pay_result_fail_user_cancel);
			break;
		case PAY_RESULT_CODE_NET_ERROR:
			msg = APP.getString(R.string.pay_result_fail_net_error);
			break;
		}

		try {
			jb.put("code", code);
			jb.put("msg", msg);
		} catch (JSONException e) {
			LOG.e(e);
		}

		return jb.toString();
	}

	public class WxBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each result action becomes a message on the activity's handler, so the activity must
			// be an ActivityBase; unknown actions are ignored.
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			if (action.equals("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_OK")) {

				((ActivityBase) getActivity()).getHandler().sendEmptyMessage(624);
			} else if (action.equals("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_FAIL")) {
				// This helper's handler only supplies a pooled Message; it is sent through the
				// activity's handler, with the failure JSON as msg.obj.
				Message msg = getHandler().obtainMessage();
				msg.what = 625;
				msg.obj = intent.getStringExtra(KEY_PAY_RESULT_JSON);
				((ActivityBase) getActivity()).getHandler().sendMessage(msg);
			}  else if (action.equals("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_OK")) {

				((ActivityBase) getActivity()).getHandler().sendEmptyMessage(629);
			} else if (action.equals("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_FAIL")) {
				Message msg = getHandler().obtainMessage();
				msg.what = 630;
				msg.obj = intent.getStringExtra(KEY_PAY_RESULT_JSON);
				((ActivityBase) getActivity()).getHandler().sendMessage(msg);
			}else if (action.equalsIgnoreCase("com.torbedor.iReader.RECEIVER_FEE_PAYECO_OK")) {
				((ActivityBase) getActivity()).getHandler().sendEmptyMessage(633);
			} else if (action.equalsIgnoreCase("com.torbedor.iReader.RECEIVER_FEE_PAYECO_FAIL")) {
				((ActivityBase) getActivity()).getHandler().sendEmptyMessage(634);
			}

		}

	}

	/**
	 * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
	 * creates this helper; the boolean result of handleMessage is dropped.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			HandlerMessageHelper.this.handleMessage(msg);
		}

		;
	};

	private void showInstallDialog(String msg, final String pkgFileName) {
		APP.showDialog(msg, new IDefaultFooterListener() {

			@Override
			public void onEvent(int btnIndex, Object tag) {
				// tag is the package file name given to APP.showDialog; any other button posts 615
				// for "alipay.apk" and 603 for every other file.
				if (tag == null) {
					return;
				}
				String pkg = (String) tag;
				// 11: 安装按钮
				if (btnIndex == 11) {
					installFromAssets(pkg);
				} else if (pkg.equals("alipay.apk")) {
					APP.sendEmptyMessage(615);
				} else {
					APP.sendEmptyMessage(603);
				}
			}
		}, pkgFileName);

	}

	/**
	 * Copies the named asset to PATH.getCacheDir() plus the name and passes that path to
	 * ApkInstaller; an asset that cannot be opened is only logged.
	 */
	private void installFromAssets(String pkgName) {
		InputStream is;
		try {
			is = APP.getAppContext().getAssets().open(pkgName);
		} catch (Exception e) {
			LOG.E("ireader2", "huaFuBaoInstall error");
			return;
		}
		String audioFilePath = PATH.getCacheDir() + pkgName;
		FILE.copy(is, audioFilePath);
		ApkInstaller.install(getActivity().getApplicationContext(), audioFilePath);
	}

	/**
	 * Posts code 2 with a fixed success or failure text to the activity's handler, where case 2
	 * shows it as a toast; the activity must be an ActivityBase.
	 */
	private void sendPayResultMessage(boolean isSuccess) {
		Message msg = getHandler().obtainMessage();
		msg.what = 2;
		msg.obj = isSuccess ? "支付成功" : "充值失败";
		((ActivityBase) getActivity()).getHandler().sendMessage(msg);
	}
}

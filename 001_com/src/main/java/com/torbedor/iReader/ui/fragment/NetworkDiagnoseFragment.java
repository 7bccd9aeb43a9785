/*
 * Runs and displays a network diagnosis. When a connection exists, it fills in device and account
 * details, starts a radar animation and, one second later, asks NetworkDiagnosePresenter to
 * diagnose. The public show* methods each update one row (DNS, link or CDN) with its address,
 * timing and normal or abnormal state. showFinalResult writes the summary, stops the radar and
 * brings back the screenshot and customer-service buttons. Without a connection, the result list
 * is hidden and an error view with a network-settings button appears. The view tree is cached, and
 * firstCreate keeps a re-created view from restarting the check.
 */
package com.torbedor.iReader.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppFlags;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.NetworkUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.NetworkDiagnoseActivity;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.NetworkDiagnosePresenter;
import com.torbedor.iReader.ui.view.networkDiagnose.DiagnoseScrollView;
import com.torbedor.iReader.ui.view.networkDiagnose.ShaderRotateView;

public class NetworkDiagnoseFragment extends BaseFragment<NetworkDiagnosePresenter> implements View.OnClickListener {
	/**
	 * CLASS_NAME
	 */
	public static final String TAG = NetworkDiagnoseActivity.class.getSimpleName();

	private View rootView;

	private DiagnoseScrollView scrollView;
	private TextView resultText;
	private TextView netTypeText;
	private TextView dnsCheckText;
	private TextView linkCheckText;
	private TextView cdnCheckText;
	private TextView dnsResultText;
	private TextView linkResultText;
	private TextView cdnResultText;
	private TextView phoneBrandText;
	private TextView phoneOsText;
	private TextView usernameText;
	private TextView screenshotButton;
	private TextView customerButton;
	private TextView linkErrorText;
	private TextView cdnErrorText;
	private ShaderRotateView radarView;

	/**
	 * The no-network layout is inflated from this stub the first time it is needed and then kept
	 * in errorView for reuse.
	 */
	private ViewStub errorViewStub;
	private View errorView;

	/**
	 * 上次点击截屏按钮的时间
	 */
	private long lastScreenshotTime;

	/**
	 * 是否是第一次创建
	 */
	private boolean firstCreate = true;

	/**
	 * Counts consecutive quick taps on the OS-version row. lastTapTime holds the time of the
	 * previous tap, and 0 means no tap has happened yet.
	 */
	private int tapCount = 0;
	private long lastTapTime = 0l;
	
	/**
	 * Attaches the presenter. A fragment made with the plain constructor has none, and
	 * onActivityCreated then just shows the buttons.
	 */
	public static NetworkDiagnoseFragment newInstance() {
		NetworkDiagnoseFragment fragment = new NetworkDiagnoseFragment();
		fragment.setPresenter(new NetworkDiagnosePresenter(fragment));
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated once and cached. On any later call firstCreate becomes false, so onViewCreated
		// and onActivityCreated leave the earlier results in place.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_networkdiagose, container, false);
			scrollView = (DiagnoseScrollView) rootView.findViewById(R.id.diagnose_sv_network);
			errorViewStub = (ViewStub) rootView.findViewById(R.id.diagnose_viewstub_net_error);
			resultText = (TextView) rootView.findViewById(R.id.diagnose_tv_result);
			netTypeText = (TextView) rootView.findViewById(R.id.diagnose_tv_net_type);
			dnsCheckText = (TextView) rootView.findViewById(R.id.dignose_tv_checking_1);
			linkCheckText = (TextView) rootView.findViewById(R.id.dignose_tv_checking_2);
			cdnCheckText = (TextView) rootView.findViewById(R.id.dignose_tv_checking_3);
			dnsResultText = (TextView) rootView.findViewById(R.id.diagnose_tv_dns_result);
			linkResultText = (TextView) rootView.findViewById(R.id.diagnose_tv_link_result);
			cdnResultText = (TextView) rootView.findViewById(R.id.diagnose_tv_cdn_result);
			phoneBrandText = (TextView) rootView.findViewById(R.id.diagnose_tv_phone_brand);
			phoneOsText = (TextView) rootView.findViewById(R.id.diagnose_tv_phone_os);
			usernameText = (TextView) rootView.findViewById(R.id.diagnose_tv_username);
			screenshotButton = (TextView) rootView.findViewById(R.id.diagnose_tv_screenshot);
			customerButton = (TextView) rootView.findViewById(R.id.diagnose_tv_customer);
			linkErrorText = (TextView) rootView.findViewById(R.id.dignose_tv_checking_link_error);
			cdnErrorText = (TextView) rootView.findViewById(R.id.dignose_tv_checking_cdn_error);
			radarView = (ShaderRotateView) rootView.findViewById(R.id.diagnose_radar);
			screenshotButton.setOnClickListener(this);
			customerButton.setOnClickListener(this);
		} else {
			firstCreate = false;
		}
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A net type of -1 from Device.getNetType() is treated as no connection. This branch runs
		// on every view creation, not only the first.
		if (Device.getNetType() == -1) {
			// 无网络
			scrollView.setVisibility(View.GONE);
			if (errorView != null) {
				errorView.setVisibility(View.VISIBLE);
				((Button) errorView.findViewById(R.id.bt_net_error)).setOnClickListener(this);
			} else {
				try {
					// ViewStub.inflate replaces the stub and can succeed only once, so the
					// inflated view is kept in errorView. If it throws, the stub is made visible
					// instead and the failure is logged, and the retry button gets no listener
					// here.
					errorView = errorViewStub.inflate();
					((Button) errorView.findViewById(R.id.bt_net_error)).setOnClickListener(this);
				} catch (Exception e) {
					errorViewStub.setVisibility(View.VISIBLE);
					LOG.E(TAG, "[ErrorViewStub.inflate()]:: ", e);
				}
			}
		} else {
			// With a connection, the layout is reset only on first creation. The error views and
			// the two extra error lines are hidden, the radar is linked to the scroll view, and
			// device info is filled in.
			if (firstCreate) {
				// 有网络
				if (errorViewStub != null) {
					errorViewStub.setVisibility(View.GONE);
				}

				if (errorView != null) {
					errorView.setVisibility(View.GONE);
				}
				scrollView.setVisibility(View.VISIBLE);
				// 隐藏 linkErrorText 和 cdnErrorText 两个错误提示文案
				linkErrorText.setVisibility(View.GONE);
				cdnErrorText.setVisibility(View.GONE);
				scrollView.setShaderRotateView(radarView);
				showDeviceInfo();
			}
		}

		// The OS-version row listener is set again on every view creation; it drives the tap
		// counter in onClick.
		phoneOsText.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (firstCreate) {
			// The check starts only on first creation, with a presenter, unfinished tasks and a
			// visible result list, which means a connection was found. Otherwise both buttons are
			// shown at once. INVISIBLE keeps their space in the layout while the check runs.
			if (mPresenter == null || scrollView == null || mPresenter.isAllTasksDone() || scrollView.getVisibility() != View.VISIBLE) {
				if (screenshotButton != null) {
					screenshotButton.setVisibility(View.VISIBLE);
					customerButton.setVisibility(View.VISIBLE);
				}
			} else {
				screenshotButton.setVisibility(View.INVISIBLE);
				customerButton.setVisibility(View.INVISIBLE);
				startChecking();
			}
		}
	}

	/**
	 * 开始网络诊断
	 */
	private void startChecking() {
		// Every check and result row is put into its pending text in the tertiary color, and the
		// summary in the secondary color, before the radar starts.
		dnsCheckText.setText(APP.getString(R.string.diagnose_checking));
		dnsCheckText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
		linkCheckText.setText(APP.getString(R.string.diagnose_checking));
		linkCheckText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));

		cdnCheckText.setText(APP.getString(R.string.diagnose_checking));
		cdnCheckText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
		dnsResultText.setText(APP.getString(R.string.diagnose_result_tip));
		dnsResultText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
		linkResultText.setText(APP.getString(R.string.diagnose_result_tip));
		linkResultText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
		cdnResultText.setText(APP.getString(R.string.diagnose_result_tip));
		cdnResultText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
		resultText.setText(APP.getString(R.string.diagnose_result_tip));
		resultText.setTextColor(getResources().getColor(R.color.color_common_text_secondary));

		radarView.startRotate();
		// The radar spins immediately, while the presenter's diagnosis is posted on the app's
		// current handler 1000 ms later.
		APP.getCurrHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mPresenter.startDiagnose();
			}
		}, 1000);
	}

	@SuppressLint("SetTextI18n")
	private void showDeviceInfo() {
		//显示网络类型
		String type = NetworkUtil.getNetTypeName(APP.getAppContext());
		// An empty type name falls back to the unknown-type string. Otherwise the prefix string is
		// followed by the name.
		netTypeText.setText(TextUtils.isEmpty(type) ? APP.getString(R.string.diagnose_unknown_net_type)
													: APP.getString(R.string.diagnose_net_type_prefix) + type);
		//手机品牌
		phoneBrandText.setText(APP.getString(R.string.diagnose_phone_brand) + DeviceInfor.mModelNumber);
		//Android系统版本
		phoneOsText.setText(APP.getString(R.string.diagnose_phone_os) + android.os.Build.VERSION.RELEASE);
		//登录帐号
		String userName = Account.getInstance().getUserName();
		// An empty user name shows the default-name string instead.
		usernameText.setText(APP.getString(R.string.diagnose_username_tip) + (TextUtils.isEmpty(userName) ? APP.getString(R.string.diagnose_default_username) : userName));
	}

	/**
	 * On success the DNS row shows the resolved ip in full-width brackets and a normal result in
	 * colorOther4.
	 */
	public void showDnsResult(long timeOut, String ip) {
		dnsCheckText.setText(APP.getString(R.string.diagnose_ip_tip) + "（" + ip + "）");
		dnsResultText.setText((timeOut + 333) + "/ms " + APP.getString(R.string.diagnose_normal));
		dnsCheckText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
		dnsResultText.setTextColor(getResources().getColor(R.color.colorOther4));
	}

	public void showDnsAbnormal(long timeOut) {
		dnsCheckText.setText(APP.getString(R.string.diagnose_dns_abnormal_tip));
		dnsCheckText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
		dnsResultText.setText((mPresenter.getDnsServerTime() + 333) + "/ms " + APP.getString(R.string.diagnose_abnormal));
		dnsResultText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
	}

	/**
	 * Sets the link address line. Only on failure does it also write the abnormal timing; the
	 * success timing is written by showLinkCheck.
	 */
	public void showLinkResult(long timeOut, String ip, boolean isOK) {
		if (isOK) {
			linkCheckText.setText(APP.getString(R.string.diagnose_ip_tip) + "（" + ip + "）");
			linkCheckText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
		} else {
			linkCheckText.setText(APP.getString(R.string.diagnose_link_abnormal));
			linkCheckText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
			linkResultText.setText((timeOut + 333) + "/ms " + APP.getString(R.string.diagnose_abnormal));
			linkResultText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
		}
	}

	/**
	 * Writes only the CDN timing line. showCdnResult writes the address line.
	 */
	public void showCdnCheck(long timeOut, boolean showError, boolean isOk) {
		if (isOk) {
			cdnResultText.setText((timeOut + 333) + "/ms " + APP.getString(R.string.diagnose_normal));
			cdnResultText.setTextColor(getResources().getColor(R.color.colorOther4));
		} else {
			cdnResultText.setText((timeOut + 333) + "/ms " + APP.getString(R.string.diagnose_abnormal));
			cdnResultText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
			// showError decides whether the extra CDN error line is shown on failure. On success its
			// visibility is not changed.
			if (showError) {
				cdnErrorText.setVisibility(View.VISIBLE);
				cdnErrorText.setText(APP.getString(R.string.diagnose_cdn_abnormal));
			} else {
				cdnErrorText.setVisibility(View.GONE);
			}
		}
	}

	public void showLinkCheck(long timeOut, boolean showError, boolean isOk) {
		if (isOk) {
			linkResultText.setText((timeOut + 333) + "/ms " + APP.getString(R.string.diagnose_normal));
			linkResultText.setTextColor(getResources().getColor(R.color.colorOther4));
		} else {
			linkResultText.setText((timeOut + 333) + "/ms " + APP.getString(R.string.diagnose_abnormal));
			linkResultText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
			// showError decides whether the extra link error line is shown on failure. On success its
			// visibility is not changed.
			if (showError) {
				linkErrorText.setVisibility(View.VISIBLE);
				linkErrorText.setText(APP.getString(R.string.diagnose_link_abnormal));
			} else {
				linkErrorText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Mirrors showLinkResult for the CDN row.
	 */
	public void showCdnResult(long timeOut, String ip, boolean isOK) {
		if (isOK) {
			cdnCheckText.setText(APP.getString(R.string.diagnose_ip_tip) + "（" + ip + "）");
			cdnCheckText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
		} else {
			cdnCheckText.setText(APP.getString(R.string.diagnose_cdn_abnormal));
			cdnCheckText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
			cdnResultText.setText((timeOut + 333) + "/ms " + APP.getString(R.string.diagnose_abnormal));
			cdnResultText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
		}
	}

	/**
	 * Ends a run. The summary is colored secondary or accent, both buttons are shown again, and
	 * the radar is stopped with the outcome.
	 */
	public void showFinalResult(boolean isNormal) {
		if (isNormal) {
			resultText.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
			resultText.setText(APP.getString(R.string.diagnose_result_normal));
		} else {
			resultText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
			resultText.setText(APP.getString(R.string.diagnose_result_abnormal));
		}
		screenshotButton.setVisibility(View.VISIBLE);
		customerButton.setVisibility(View.VISIBLE);
		radarView.stopRotate(isNormal);
	}

	@Override
	public void onDestroy() {
		// radarView is null if onCreateView never ran.
		if (radarView != null) {
			radarView.release();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Handlers are chosen by view id. bt_net_error is the retry button in the no-network view,
		// and it leads to network settings.
		if (id == R.id.bt_net_error) {
			mPresenter.jumpToNetSetting();
		} else if (id == R.id.diagnose_tv_screenshot) {
			// Allows at most one screenshot per 3 seconds. A click at 0 ms saves, one at 2500 ms
			// is ignored, and one at 3001 ms saves. lastScreenshotTime starts at 0, so the very
			// first click always passes.
			if (System.currentTimeMillis() - lastScreenshotTime <= 3000) {
				return;
			}
			lastScreenshotTime = System.currentTimeMillis();
			mPresenter.saveDiagnoseImage(scrollView);
		} else if (id == R.id.diagnose_tv_customer) {// 联系客服-打电话
			// Opens the dialer with the number from the about_telphone string. Any exception, such
			// as no activity able to dial, shows the telphone_null toast. The slide transition is
			// applied only while the fragment is attached to an activity.
			try {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.DIAL"); // 用意 启动拨号界面
				intent.setData(Uri.parse("tel:" + APP.getString(R.string.about_telphone))); // 数据 电话
				startActivity(intent);
				if(getActivity() != null){
					Util.overridePendingTransition(getActivity(),R.anim.push_left_in, R.anim.push_left_out);
				}			} catch (Exception e) {
				// 无法拨号时
				APP.showToast(R.string.telphone_null);
			}
		} else if (id == R.id.diagnose_tv_phone_os) {
			// A gap of more than one second resets the count to 0, and that tap itself is not
			// counted. Math.abs makes a clock that moved backwards also count as a long gap. The
			// very first tap finds lastTapTime at 0 and counts as 1.
			if (lastTapTime != 0 && Math.abs(System.currentTimeMillis() - lastTapTime) > 1000) {
				tapCount = 0;
			} else {//点击间隔1秒内
				tapCount++;
			}
			lastTapTime = System.currentTimeMillis();
			// From a fresh start, 11 taps, each within one second of the last, push the count past
			// 10 and set AppFlags.debugMode. Every further quick tap repeats the toast.
			if (tapCount > 10) {
				AppFlags.debugMode = true;
				APP.showToast("ok");
			}
		}
	}
}

/*
 * Hosts a single fragment chosen by PageRouter from the intent's url extra, placing it in a frame
 * layout that fills the window. Intent booleans set orientation, night support and whether the
 * closing animation plays, and the url's enableGesture query parameter controls swipe-back. If no
 * fragment is built the activity finishes at once; an order-page cancel with request code 4096
 * drops the current fee order.
 */
package com.torbedor.iReader.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;

public class ActivityContainer extends ActivityBase {
	public final static String SHOW_FINISH_ANIM_KEY = "isShowFinishAnim";
	public final static String FULL_SCREEN_CONTENT_KEY = "isFullScreenContent";
	public final static String PORTRAIT_KEY = "isPortrait";
	private boolean stopped;	//Activity是否已经处于stop状态
	private boolean fromLogin;
	private boolean gestureEnabled = true;//是否准许左滑返回
	private boolean pendingFlag = true;
	private boolean showFinishAnim = true;
	private boolean fullScreenContent = true;
	private boolean portrait = true;  // true：竖屏  false：横屏

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fromLogin = getIntent().getBooleanExtra("isFromLogin", true);
		showFinishAnim = getIntent().getBooleanExtra(SHOW_FINISH_ANIM_KEY, true);
		fullScreenContent = getIntent().getBooleanExtra(FULL_SCREEN_CONTENT_KEY, true);
		portrait = getIntent().getBooleanExtra(PORTRAIT_KEY, true);
		// 根据 intent 参数设置横屏或竖屏
		if (!portrait) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The frame layout is handed to startFragment below as the fragment's parent.
		FrameLayout contentView= new WrapNoSaveStateFrameLayout(this);
		setContentView(contentView);
		String url = getIntent().getStringExtra("url");
		if (!TextUtils.isEmpty(url)) {
			Uri uri = Uri.parse(url);
			// A missing parameter leaves swipe-back on; for example a url ending in
			// ?enableGesture=false turns it off. An empty url skips parsing and keeps the default
			// true.
			gestureEnabled = uri.getBooleanQueryParameter("enableGesture", true);
		}
		// Called even for a null or empty url; a null result ends the activity below.
		BaseFragment fragment = PageRouter.createFragment(url, getIntent().getExtras());

		if (fragment == null) {
			// finish here still goes through the override below, so the exit animation rules apply
			// even when nothing was shown.
			finish();
		} else {
			// 只启动，不保存Container Activity 的状态
			getCoverFragmentManager().startFragment(fragment, contentView);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// an order page over a batch page (ChargeOrder.openOrderPage) closed unpaid: its order is dropped
		if (requestCode == 4096 && resultCode == RESULT_CANCELED) {
			FeeManager.getInstance().dropCurrent();
		}
	}

    @Override
	protected boolean isEnableGuesture() {
		return gestureEnabled;
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopped = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		stopped = false;
	}

	@Override
	protected boolean isSupportNight() {
		// Night support follows FULL_SCREEN_CONTENT_KEY, which defaults to true.
		return fullScreenContent;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void finish() {
		super.finish();
		// With the animation disabled, 0 and 0 remove the transition entirely.
		if (!showFinishAnim) {
			Util.overridePendingTransition(this, 0, 0);
			return;
		}
		// iReader中沉浸式页面，结束使用从左至右的动画
		Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
	}

}

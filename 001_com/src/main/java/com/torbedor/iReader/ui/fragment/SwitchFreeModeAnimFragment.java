/*
 * Shows a full-screen transparent overlay that plays a FreeModeTransitionView animation and closes
 * itself after a local broadcast reports that free mode is on. open() routes to this page with
 * both page options off and asks the current activity for zero transitions. onCreateView registers
 * the receiver and builds the view. onResume starts the animation and sets the global
 * isShowingFreeModeAnimation flag, and onDestroy clears that flag and unregisters. A dismiss
 * request acts at once only while the ripple is visible; otherwise it waits in dismissPending
 * until the view reports its repeat limit, and the fade-out then ends with finishWithoutAnimation.
 */
package com.torbedor.iReader.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.FreeModeTransitionView;

public class SwitchFreeModeAnimFragment extends BaseFragment implements FreeModeTransitionView.AnimationStateListener {

	private FrameLayout container;

	private FreeModeTransitionView transitionView;

	/**
	 * Set by dismiss() and cleared in onRepeatLimit once the fade-out has started, so a dismiss
	 * that arrives before the ripple is visible is not lost.
	 */
	private boolean dismissPending = false;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Only an intent whose intentFreeMode extra equals 1 triggers dismiss; a missing extra reads
	 * as 0 and is ignored.
	 */
	private BroadcastReceiver freeModeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() != null && intent.getAction().equals("com.torbedor.iReader.free.FreeModeBroadCast")) {
				int isFreeMode = intent.getIntExtra("intentFreeMode", 0);
				if (isFreeMode == 1) {
					dismiss();
				}
			}
		}
	};

	public static void open() {
		Bundle bundle = new Bundle();
		bundle.putBoolean("isShowFinishAnim", false);
		bundle.putBoolean("isFullScreenContent", false);
		PageRouter.startPage(false, APP.getCurrActivity(), PageRouter.pageUrl("SwitchFreeModeAnimFragment"),
				bundle, -1, true);
		Util.overridePendingTransition(APP.getCurrActivity(), 0, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 注册开启、关闭动画的流量监听广播
		registerReceiver();

		this.container = new FrameLayout(getActivity());
		this.container.setBackgroundColor(getResources().getColor(R.color.transparent));
		this.container
				.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// The transition view fills the transparent container, so the page shows only the
		// animation over whatever lies beneath it.
		transitionView = new FreeModeTransitionView(this.getActivity());
		transitionView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		this.container.addView(transitionView);
		return this.container;
	}

	@Override
	public void onViewCreated(View view, Bundle bundle) {
		super.onViewCreated(view, bundle);
		// The listener is attached here, before onResume starts the animations, so onRepeatLimit
		// and onFadeOutFinished reach this fragment.
		transitionView.setAnimationStateListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// startAnimations is called again on every resume, and the global flag stays true until
		// onDestroy resets it.
		transitionView.startAnimations();
		GlobalFieldRely.isShowingFreeModeAnimation = true;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver();
		GlobalFieldRely.isShowingFreeModeAnimation = false;
		super.onDestroy();
	}

	/**
	 * Records the request first; the fade-out starts now only if the ripple is already visible,
	 * otherwise onRepeatLimit starts it later.
	 */
	public void dismiss() {
		LOG.D("LM10","dismiss");
		dismissPending = true;
		if (transitionView != null && transitionView.isRippleVisible()) {
			finishTransition();
		}
	}

	@Override
	protected int onCreateAnimation(boolean enter) {
		// Returns -1 for both enter and exit, in place of an animation resource.
		return -1;
	}

	@Override
	public void onRepeatLimit() {
		LOG.D("LM10","transitionAnimationCompleted");
		// With no pending dismiss, the callback only logs.
		if (dismissPending) {
			LOG.D("LM10","transitionAnimationCompleted --> finishWithoutAnimation");
			finishTransition();
			dismissPending = false;
		}
	}

	@Override
	public void onFadeOutFinished() {
		// This is the last step of closing: after the fade-out, the page finishes without an exit
		// animation of its own.
		finishWithoutAnimation();
	}

	private void finishTransition() {
		if (transitionView != null) {
			transitionView.startFadeOut();
		}
	}

	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.torbedor.iReader.free.FreeModeBroadCast");
		broadcastManager = LocalBroadcastManager.getInstance(APP.getAppContext());
		broadcastManager.registerReceiver(freeModeReceiver, intentFilter);
	}

	private void unregisterReceiver() {
		// broadcastManager is null only if registerReceiver never ran, so there is nothing to
		// unregister.
		if (broadcastManager != null) {
			broadcastManager.unregisterReceiver(freeModeReceiver);
		}
	}

	@Override
	public boolean enableScrollRight() {
		return false;
	}

	@Override
	public boolean onBackPress() {
		// Returns true for every back press, and enableScrollRight returns false, whatever the
		// animation state is.
		return true;
	}
}

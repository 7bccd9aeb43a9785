/*
 * Shows the personal-center screen: a header with avatar, nickname and reading time, and a list of
 * rows (messages, account balance, VIP, vouchers, books, settings, night mode, help, satisfaction
 * survey) whose taps are forwarded to MinePresenter. Its public setters, such as
 * updateAccountInfo, showLoggedOut, clearAccountInfo and setMsgRedPoint, update the header and
 * rows from account data. The view tree is inflated once and reused. The visible flag, set in
 * onResume and cleared in onPause, gates avatar, nickname and row clicks, wave restarts and the
 * new-user guide. Theme changes rebuild the header background and restyle the rows.
 */
package com.torbedor.iReader.ui.fragment;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.guide.GuideUtil;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.MinePresenter;
import com.torbedor.iReader.ui.view.WaveDrawable;
import com.torbedor.iReader.ui.view.mine.AccountLineView;
import com.torbedor.iReader.ui.view.mine.MineHeadView;
import com.torbedor.iReader.ui.view.widget.ItemLineView;

import user.account.UserInfoResponse;

public class MineFragment extends BaseFragment<MinePresenter> implements View.OnClickListener, OnThemeChangedListener,
		MineHeadView.OnMeHeadViewListener, ItemLineView.OnItemListener {

	/**
	 * 帐户区域
	 */
	private AccountLineView accountItem;

	/**
	 * 个人中心UI入口布局
	 */
	private View rootView;
	/**
	 * 消息
	 */
	private ItemLineView msgItem;
	/**
	 * VIP
	 */
	private ItemLineView vipItem;

	/**
	 * 代金券
	 */
	private ItemLineView vouchersItem;
	/**
	 * 夜间模式
	 */
	private ItemLineView nightModeItem;
	/**
	 * 设置
	 */
	private ItemLineView settingItem;
	/**
	 * 喜欢要书
	 */
	private ItemLineView likeItem;
	/**
	 * 我的书
	 */
	private ItemLineView myBooksItem;
	/**
	 * 帮助中心
	 */
	private ItemLineView helpItem;
	/**
	 * 用户满意度调查
	 */
	private ItemLineView satisfactionItem;

	/**
	 * Me页面顶部区域
	 */
	private MineHeadView headView;

	/**
	 * Fragment 状态标识，位于前台时为 true
	 */
	private boolean visible;

	/**
	 * Found in the inflated layout. When the activity reports a transparent status bar, its top
	 * padding is grown by the status bar height. scrollToTop scrolls it back to the origin.
	 */
	private ScrollView scrollView;

	/**
	 * 新手指引
	 */
	private GuideUI guideUI;

	/**
	 * The presenter is attached at construction, so mPresenter already exists before any lifecycle
	 * or click callback uses it.
	 */
	public MineFragment() {
		setPresenter(new MinePresenter(this));
	}

	@Override
	public void onThemeChanged(boolean isChanged) {
		super.onThemeChanged(isChanged);
		// Needs onCreateView to have run, because headView and the row fields are only assigned
		// there.
		headView.refreshTheme();
		// 更新背景
		updateHeadBackground();
		// option item 样式更新
		refreshItemThemes();
		// 更新波浪背景
		if (visible) {
			// updateHeadBackground has just installed a new drawable, so the wave must be started
			// again. While hidden, onResume starts it instead.
			startWaveAnimation();
		}
	}

	@Override
	public void onAvatarClick() {
		if (!visible) {
			return;
		}
		mPresenter.openPersonalPage();
	}

	@Override
	public void onNickNameClick() {
		if (!visible) {
			return;
		}
		mPresenter.openPersonalPage();
	}

	@Override
	public void onReadTimeClick() {
		mPresenter.openPersonalPage();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The tree is built once and cached in rootView. Later calls return the same tree, so the
		// lookups, listener wiring and padding below run only the first time.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_me, container, false);
			scrollView = (ScrollView) rootView.findViewById(com.torbedor.ad.R.id.scrollView);
			// 消息
			msgItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_msg);
			// 账户
			accountItem = (AccountLineView) rootView.findViewById(R.id.me_list_item_account);
			// 代金券
			vouchersItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_vouchers);
			// VIP
			vipItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_vip);
			// 我的书
			myBooksItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_mybooks);

			// 设置
			settingItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_setting);
			// 喜欢要书
			likeItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_like);
			// 夜间模式
			nightModeItem = (ItemLineView) rootView.findViewById(R.id.me_list_item__nightmode);
			// 帮助中心
			helpItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_help);
			// 头部区域
			headView = (MineHeadView) rootView.findViewById(R.id.me_head_view);
			satisfactionItem = (ItemLineView) rootView.findViewById(R.id.mine_satisfaction);
			//消息
			msgItem.setOnItemListener(this);
			//账户
			accountItem.setOnClickListener(this);
			//代金券
			vouchersItem.setOnItemListener(this);
			//vip
			vipItem.setOnItemListener(this);
			//我的书
			myBooksItem.setOnItemListener(this);
			//设置
			settingItem.setOnItemListener(this);
			//喜欢要书
			likeItem.setOnItemListener(this);
			//夜间模式
			nightModeItem.setOnItemListener(this);
			//帮助中心
			helpItem.setOnItemListener(this);
			//用户满意度调查
			satisfactionItem.setOnItemListener(this);
			//头部
			headView.setOnMeHeadViewListener(this);

			ViewGroup mContentRootView = (ViewGroup) rootView.findViewById(R.id.scroll_content);
			mContentRootView.setClipToPadding(true);

			// Because this sits inside the first-build branch, the status bar height is added only
			// once rather than on every cached return. Example: a top padding of 20 with a status
			// bar of 60 becomes 80.
			if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
				scrollView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop() + Util.getStatusBarHeight(),
									  scrollView.getPaddingRight(), scrollView.getPaddingBottom());
			}
		}

		// 设置背景
		updateHeadBackground();
		// The header background is rebuilt on every call, including cached returns, before the
		// view is handed back.
		return rootView;
	}

	/**
	 * 更新Me页面内容区域背景
	 */
	private void updateHeadBackground() {
		// Chooses the header drawable from the theme. When the waveAnimate flag is set it is a
		// freshly made WaveDrawable in the wave color, otherwise the theme's static header image.
		// A new wave is not started here; startWaveAnimation does that.
		rootView.findViewById(R.id.scroll_content).setBackgroundDrawable(ThemeUtil.getContentBackground());
		Drawable drawable = null;
		if (ThemeManager.getInstance().getBoolean(R.bool.waveAnimate)) {
			drawable = new WaveDrawable(ThemeManager.getInstance().getColor(R.color.theme_wave_color));
		} else {
			drawable = ThemeManager.getInstance().getDrawable(R.drawable.scroll_header_background);
		}
		// On API 19 (KitKat) and below, the header is switched to a software layer before the
		// drawable is set.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			ViewCompat.setLayerType(headView, ViewCompat.LAYER_TYPE_SOFTWARE, null);
		}
		headView.setBackgroundDrawable(drawable);
	}

	/**
	 * 更新Me页面Item样式，例如主题变换时刷新
	 */
	private void refreshItemThemes() {
		// Each row listed here re-applies its styles for the current theme.
		nightModeItem.onThemeChanged(true);
		vouchersItem.onThemeChanged(true);
		msgItem.onThemeChanged(true);
		vipItem.onThemeChanged(true);
		myBooksItem.onThemeChanged(true);
		settingItem.onThemeChanged(true);
		likeItem.onThemeChanged(true);
		helpItem.onThemeChanged(true);
		accountItem.onThemeChanged(true);
	}

	/**
	 * 设置消息区域 红点提醒
	 *
	 * @param visible 可见情况
	 */
	public void setMsgRedPoint(boolean visible) {
		msgItem.setRedPoint(visible);
	}

	/**
	 * 设置阅读时间
	 *
	 * @param readTime 时长数值
	 */
	public void setHeadValue(int readTime) {
		headView.setReadTime(readTime);
	}

	/**
	 * 更新帐户状态
	 */
	public void updateAccountInfo(UserInfoResponse userInfoResponse) {
		// userInfoResponse and its user, balance and vip members must be non-null, or a
		// NullPointerException is thrown. For coin 120 and voucher 3 the account row reads
		// "120书币/3代金券". The vouchers hint is cleared while logged in.
		headView.updateUserInfo(userInfoResponse.user);
		setAccountAttr(userInfoResponse.balance.coin + "书币/" + userInfoResponse.balance.voucher + "代金券");
		vipItem.setRightText(userInfoResponse.vip.desc);
		vouchersItem.setRightText("");
	}

	/**
	 * 退出帐户
	 */
	public void showLoggedOut() {
		// Differs from clearAccountInfo in two ways: the message red point is kept, and the header
		// gets showLoggedOut instead of clearUserInfo. Both restore the vouchers hint text.
		headView.showLoggedOut();
		setAccountAttr("");
		vipItem.setRightText("");
		vouchersItem.setRightText(getString(R.string.mine_desc_vouchers));
	}

	/**
	 * 更新账户头像
	 */
	public void updateHead() {
		headView.updateAvatar();
	}

	/**
	 * 清除帐户状态
	 */
	public void clearAccountInfo() {
		headView.clearUserInfo();
		setAccountAttr("");
		vipItem.setRightText("");
		vouchersItem.setRightText(getString(R.string.mine_desc_vouchers));
		setMsgRedPoint(false);
	}

	/**
	 * 设置开关状态
	 *
	 * @param isNightMode
	 * @param isAnim
	 */
	public void setNightModeChecked(boolean isNightMode, boolean isAnim) {
		nightModeItem.setChecked(isNightMode, isAnim);
	}

	@Override
	public void onItemChecked(View view, boolean isChecked) {
		// Only the night-mode switch reacts to check changes, and its new state goes to the
		// presenter.
		if (view == nightModeItem) {
			mPresenter.applyNightMode(isChecked);
		}
	}

	/**
	 * 滚动顶部
	 */
	public void scrollToTop() {
		scrollView.scrollTo(0, 0);
	}

	/**
	 * 启动顶部波浪动画
	 */
	private void startWaveAnimation() {
		// Does nothing unless the header background is a WaveDrawable, which updateHeadBackground
		// installs only when the theme sets waveAnimate.
		if (headView.getBackground() == null || !(headView.getBackground() instanceof WaveDrawable)) {
			return;
		}
		WaveDrawable waveDrawable = (WaveDrawable) headView.getBackground();
		waveDrawable.startWave();
	}

	/**
	 * Me:用户状态：离开前台
	 */
	@Override
	public void onPause() {
		super.onPause();
		// visible is cleared first, so later clicks and a still-pending guide runnable back off.
		// An open guide is dismissed.
		visible = false;
		if (guideUI != null) {
			guideUI.dismiss();
		}
	}

	/**
	 * Me:用户状态：返回前台
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The wave is restarted before visible is set, and the guide check runs last.
		startWaveAnimation();
		visible = true;
		showGuide();
	}

	@Override
	public void onDestroy() {
		// headView is null if onCreateView never ran.
		if (headView != null) {
			headView.release();
		}
		super.onDestroy();
	}


	private void showGuide() {
		if (GuideUtil.needShowGuide("guide11", 1002)) {
			// Posting to accountItem defers the position read until after layout, so
			// getLocationInWindow and getMeasuredHeight return real values.
			accountItem.post(new Runnable() {
				@Override
				public void run() {
					int[] location = new int[2];
					accountItem.getLocationInWindow(location);
					// The anchor is the row's vertical center, measured below the status bar. A
					// row at window y 600 that is 100 high, with a status bar of 60, gives 600 −
					// 60 + 50 = 590.
					location[1] -= Util.getStatusBarHeight();
					location[1] += accountItem.getMeasuredHeight() / 2;
					// If the fragment was paused before the post ran, the guide is not shown and
					// the guide11 flag is stored as true in SPHelperTemp.
					if (!visible) {
						SPHelperTemp.getInstance().setBoolean("guide11", true);
						return;
					}
					// One GuideUI is created lazily and then reused; onPause dismisses it.
					if (guideUI == null) {
						guideUI = new GuideUI();
					}
					guideUI.postShow(getActivity(), getView(), location, "guide11");
				}
			});
		}
	}


	@Override
	public void onClick(View v) {
		// Clicks are ignored while paused, and also whenever Util.inQuickClick(200) reports true.
		if (!visible) {
			return;
		}

		if (Util.inQuickClick(200)) {
			return;
		}
		if (v == msgItem) {
			mPresenter.openMessageCenter();
			// The row's badge is hidden once the message center has been opened.
			msgItem.hideBadges();
		} else if (v == accountItem) {
			//点击跳到帐户详情
			mPresenter.openMyProperty();
		} else if (v == vouchersItem) {
			//代金券
			mPresenter.openMyGift();
		} else if (v == vipItem) {
			//VIP
			mPresenter.openMyVip();
		} else if (v == myBooksItem) {
			//我的书
			mPresenter.openCloud();
		} else if (v == settingItem) {
			//设置
			mPresenter.openSettings();
		} else if (v == likeItem) {
			//喜欢要书
			mPresenter.openPreference();
		} else if (v == nightModeItem) {
			//夜间模式
			mPresenter.toggleNightMode();
		} else if (v == helpItem) {
			//帮助中心
			mPresenter.openHelp();
		} else if (v == satisfactionItem) {
			//用户满意度调查
			mPresenter.openSatisfaction();
		}
	}

	/**
	 * Posting through getHandler runs headView.refresh on a later pass of that handler's queue,
	 * not inside the caller.
	 */
	public void refreshHeadDelayed() {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				headView.refresh();
			}
		});
	}

	private void setAccountAttr(String desc) {
		// Each call replaces the account row's text and its "充值" button listener. The button first
		// logs a click event with page_type mine and cli_res_type recharge, then opens recharge.
		accountItem.setAttr(desc, "充值", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayMap<String, String> data = new ArrayMap<>();
				data.put("page_type", "mine");
				data.put("cli_res_type", "recharge");
				PluginRely.clickEvent(data, true, null);

				mPresenter.openRecharge();
			}
		});
	}


}

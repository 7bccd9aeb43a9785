/*
 * Hosts the book library screen: a top bar with search, scan, category and an audio play entry,
 * plus a tab strip over a ViewPager with one child fragment per channel. Most lifecycle calls,
 * back presses and results are passed on to the current channel fragment, and activity results go
 * to every channel fragment already created. As a channel's inner scroll view moves,
 * linkScrollToChannel and applyChannelOffset collapse or expand the tab bar and shift the floating
 * views of nearby pages. The shared flags atTop and topNavPending tie that scroll state to
 * exposure reporting for the play entry. Launch arguments, the free-mode popup and the first-use
 * guide are handled when the fragment starts and resumes.
 */
package com.torbedor.iReader.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BookEventReporter;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ShelfIntentHandler;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.guide.GuideUtil;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.ChannelPagerAdapter;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookLibraryPresenter;
import com.torbedor.iReader.ui.view.CustomNestedScrollView;
import com.torbedor.iReader.ui.view.InterceptScrollViewPager;
import com.torbedor.iReader.ui.view.LibraryFrameLayout;
import com.torbedor.iReader.ui.view.booklibrary.SlidingCenterTabStrip;
import com.torbedor.iReader.ui.view.widget.ILibraryTabLinkageItem;
import com.torbedor.iReader.ui.view.widget.OnScrollChangedListener;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import app.relation.PlayEntryUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

public class BookLibraryFragment extends BaseFragment<BookLibraryPresenter> {

	/**
	 * Length in milliseconds of the scroll-to-top animation run by refreshOrScrollToTop.
	 */
	private static final long ANIMATION_DURATION = 500;

	/** 几个常用的 UI */
	private RelativeLayout contentContainer;
	private ViewGroup searchInputContainer;
	private TextView searchInput;
	private TextView categoryText;
	private ImageView shadeImage;
	private LinearLayout appBar;
	private ImageView moreChannelIcon;
	private ImageView scanIcon;

	private Drawable moreChannelDrawable;

	private LibraryFrameLayout mainContent;
	private SlidingCenterTabStrip tabStrip;
	private InterceptScrollViewPager channelViewPager;
	private ChannelPagerAdapter channelAdapter;

	private GuideUI guideUI;
	private ViewGroup freeModePopup;

	/** 书城导航滑动联动 */
	private float touchSlop;
	/**
	 * Scroll distance that fully collapses the tab bar, taken from the book_library_offset
	 * dimension minus one; for example, a dimension of 48 px gives 47.
	 */
	private int tabOffset;
	private ILibraryTabLinkageItem linkageItem;
	/**
	 * Last value passed to applyChannelOffset, which is the pager's translationY minus tabOffset;
	 * getScrollOffset returns it.
	 */
	private int scrollOffset = 0;
	/**
	 * Set by a tab tap and cleared by the next page selection, so that selection is reported as
	 * "click" and every other one as "slide".
	 */
	private boolean tabClicked = false;
	/**
	 * True while the tab bar is expanded; the scroll listener flips it, and reportTopNavExposure
	 * only reports while it is true.
	 */
	private boolean atTop = true;
	private ZYDialog freeModeDialog;

	/**
	 * Held true while the scroll-to-top animation runs, so a second tap during it takes the reload
	 * branch.
	 */
	private boolean scrollAnimating;
	private CustomNestedScrollView nestedScrollView;

	/** 顶部导航播放入口 */
	private PlayTrendsView playTrendsView;
	/**
	 * Records that an exposure was due while the tab bar was collapsed; it is sent once the bar
	 * expands again.
	 */
	private boolean topNavPending;


	/**
	 * The presenter is set in the constructor, so mPresenter is ready before any lifecycle method
	 * reads it, handleArguments for one.
	 */
	public BookLibraryFragment() {
		setPresenter(new BookLibraryPresenter(this));
	}

	/**
	 * 取当前 Tab Fragment 的 Handler
	 */
	@Override
	public Handler getHandler() {
		// Posts made through this handler, such as those in updateChannels and
		// linkScrollToChannel, go to the current channel fragment's handler once one exists.
		return channelAdapter != null && channelAdapter.getCurrentFragment() != null ? channelAdapter.getCurrentFragment().getHandler()
				: super.getHandler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_booklibrary, container, false);
		searchInput = (TextView) view.findViewById(R.id.et_search_input_view);
		searchInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		appBar = (LinearLayout) view.findViewById(R.id.appbar);
		scanIcon = (ImageView) view.findViewById(R.id.iv_search_scan);
		shadeImage = (ImageView) view.findViewById(R.id.iv_shade_img);
		categoryText = (TextView) view.findViewById(R.id.tv_category);

		/** 顶部导航播放入口 */
		playTrendsView = (PlayTrendsView) view.findViewById(R.id.audio_playentry_booklibrary);
		playTrendsView.setDefaultPadding();
		playTrendsView.setApplyTheme(false);
		playTrendsView.setAnimColor(ThemeManager.getInstance().getColor(R.color.bookshelf_icon_selector));
		playTrendsView.setPadding(0, playTrendsView.getPaddingTop(), playTrendsView.getPaddingRight(), playTrendsView.getPaddingBottom());
		playTrendsView.setEventListener(new PlayTrendsView.IEventListener() {
			@Override
			public void onFirstVisible() {
				reportTopNavExposure();
			}

			@Override
			public void onClick() {
				PlayEntryUtils.reportClickEvent("top_nav", "顶部导航", "S155127293832860", true);
			}
		});
		PlayEntryUtils.addView(playTrendsView);

		searchInputContainer = (ViewGroup) view.findViewById(R.id.ll_search_input_view);
		contentContainer = (RelativeLayout) view.findViewById(R.id.fl_content_container);
		mainContent = (LibraryFrameLayout) view.findViewById(R.id.main_content);
		tabStrip = (SlidingCenterTabStrip) view.findViewById(R.id.channel_strip);
		moreChannelIcon = (ImageView) view.findViewById(R.id.iv_more_channel);
		channelViewPager = (InterceptScrollViewPager) view.findViewById(R.id.channel_viewpager);

		moreChannelDrawable = APP.getResources().getDrawable(R.drawable.booklibrary_more_channel_selector);
		moreChannelDrawable.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_image_color), PorterDuff.Mode.SRC_ATOP);
		moreChannelIcon.setImageDrawable(moreChannelDrawable);

		// The adapter starts from the "channel_my" list held by ChannelManager; handleArguments
		// later compares that list object with the adapter's own.
		channelAdapter = new ChannelPagerAdapter(getCoverFragmentManager(), ChannelManager.getInstance().getFinalData()
				.get("channel_my"), nestedScrollView, BookLibraryFragment.this);
		channelViewPager.setAdapter(channelAdapter);
		channelAdapter.setViewPager(channelViewPager);
		// The saved channel is selected before initListeners runs, so this first selection is
		// neither reported nor linked to scrolling.
		channelViewPager.setCurrentItem(ChannelManager.getInstance().getPreferenceIndex());
		// With a limit of 1 the pager keeps one page on each side alive, the same range that
		// applyChannelOffset updates.
		channelViewPager.setOffscreenPageLimit(1);
		tabOffset = getResources().getDimensionPixelOffset(R.dimen.book_library_offset) - 1;
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		channelViewPager.setOffset(tabOffset);
		tabStrip.setViewPager(channelViewPager);
		addThemeView(tabStrip);

		initListeners();

		// With a transparent status bar, the content is padded down by the status bar height so
		// the top bar is not drawn under it.
		if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
			mainContent.setPadding(
					mainContent.getPaddingLeft(),
					Util.getStatusBarHeight(),
					mainContent.getPaddingRight(),
					mainContent.getPaddingBottom());
		}

		// 设置标题栏背景
		appBar.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());

		((ViewGroup) view).setClipToPadding(false);
		return view;
	}

	@Override
	public void onDestroy() {
		// Removes the play entry view that onCreateView registered with PlayEntryUtils.
		PlayEntryUtils.removeView(playTrendsView);
		super.onDestroy();
	}

	public void selectChannel(final int index) {
		if (channelViewPager != null) {
			// An index at or past the page count is ignored rather than passed to the pager.
			if (index < (channelViewPager.getAdapter()).getCount()) {
				channelViewPager.setCurrentItem(index);
			}
		}
	}

	private void initListeners() {
		channelAdapter.setPageListener(new ChannelPagerAdapter.OnPageSelectedListener() {
			@Override
			public void onPageSelected(int position) {
				// The adapter may call this for a page that is not the one shown, so scroll
				// linking happens only for the current item.
				if (position == channelViewPager.getCurrentItem()) {
					linkScrollToChannel(position);
				}
			}
		});
		tabStrip.setDelegatePageListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(final int position) {
				// Reporting errors are swallowed so that a failed report cannot stop the scroll
				// linking below it.
				try {
					EventMapData mapData = new EventMapData();
					mapData.page_type = "top_nav";
					mapData.cli_res_type = "freq";
					mapData.cli_res_name = tabStrip.getSelectedTab() == null ? "" : tabStrip.getSelectedTab().name;
					ArrayMap<String, String> ext = new ArrayMap<>();
					ext.put("act_type", tabClicked ? "click" : "slide");
					mapData.ext = ext;
					Util.clickEvent(mapData);
				} catch (Throwable throwable) {
					// ignore
				}
				// Cleared after the report so that a later swipe is not counted as a tap.
				tabClicked = false;
				linkScrollToChannel(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Keeps the parent from taking the touch stream while pages move sideways.
				channelViewPager.getParent().requestDisallowInterceptTouchEvent(true);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Web view timers are paused while the pager is dragging or settling and resumed
				// once it goes idle.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					APP.resumeWebViewTimers();
				} else {
					APP.pauseWebViewTimers();
				}
			}
		});

		tabStrip.setDelegateTabClickListener(new SlidingCenterTabStrip.TabClickListener() {

			@Override
			public void onTabClicked(final int position) {
				tabClicked = true;
				// Nearby tabs animate and far ones jump; from item 1, tapping tab 3 (distance 2)
				// scrolls smoothly, while tapping tab 4 (distance 3) switches at once.
				if (Math.abs(channelViewPager.getCurrentItem() - position) <= 2) {
					channelViewPager.setCurrentItem(position, true);
				} else {
					channelViewPager.setCurrentItem(position, false);
				}
			}
		});

		searchInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When a hot word is shown as the hint, it is passed on to the search plugin as
				// the preset query.
				if (hasSearchKeys && searchInput != null) {
					PluginFactory.launchSearchPlugin(getActivity(),
							2, searchInput.getHint().toString());
				} else {
					PluginFactory.launchSearchPlugin(getActivity(),
							2);
				}
			}
		});

		scanIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startScan(getActivity());// 启动扫描
			}
		});

		/** 分类 */
		categoryText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getCoverFragmentManager().startFragment(WebFragment.createWithUrl(URL.URL_ONLINE_CATEGORY));
			}
		});

		/** 更多频道 */
		moreChannelIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BEvent.event("channel-all");
				Bundle bundle = new Bundle();
				bundle.putInt("currSelected", channelViewPager.getCurrentItem());
				// The channel manager page gets the current index and channel list, and it hands
				// back the new list through the close listener.
				bundle.putParcelableArrayList("original_channels", channelAdapter.getChannels());
				ChannelManagerFragment fragment = ChannelManagerFragment.newInstance(bundle);
				getCoverFragmentManager().startFragment(fragment);
				// On close, updateChannels receives the isChange flag as its third argument, which
				// picks between rebuilding the tabs and only switching page.
				fragment.setOnCloseListener(new ChannelManagerFragment.OnCloseListener() {
					@Override
					public void OnClose(ArrayList<Channel> channels, int currPosition, boolean isChange) {
						updateChannels(channels, currPosition, isChange);
					}
				});

				EventMapData mapData = new EventMapData();
				mapData.page_type = "top_nav";
				mapData.cli_res_type = "more";
				Util.clickEvent(mapData);
			}
		});
	}

	@Override
	public void onThemeChanged(boolean isChecked) {
		super.onThemeChanged(isChecked);
		appBar.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
		// A new drawable is loaded and tinted with the current theme colour because the old
		// instance still carries the previous tint.
		moreChannelDrawable = APP.getResources().getDrawable(R.drawable.booklibrary_more_channel_selector);
		moreChannelDrawable.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_image_color), PorterDuff.Mode.SRC_ATOP);
		moreChannelIcon.setImageDrawable(moreChannelDrawable);
		playTrendsView.setAnimColor(ThemeManager.getInstance().getColor(R.color.bookshelf_icon_selector));
	}

	@Override
	protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
		if (channelViewPager != null) {
			if (channelAdapter != null) {
				BaseFragment currFragment = channelAdapter.getCurrentFragment();
				if (currFragment != null) {
					// onFragmentResult is protected in BaseFragment, which lives in another
					// package, so it cannot be called directly on another fragment object and is
					// called by reflection. Access and invocation errors are only logged, and
					// super still runs.
					Method onFragmentResultT = Util.getMethod(BaseFragment.class, "onFragmentResult", int.class,
							int.class, Intent.class);
					try {
						onFragmentResultT.invoke(currFragment, requestCode, resultCode, data);
					} catch (IllegalAccessException e) {
						LOG.E("log", e.getMessage());
					} catch (InvocationTargetException e) {
						LOG.E("log", e.getMessage());
					}
				}
			}
		}
		super.onFragmentResult(requestCode, resultCode, data);
	}

	/**
	 * 转发结果给所有子fragment
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (channelViewPager != null) {
			if (channelAdapter != null) {
				ArrayList<Channel> channels = channelAdapter.getChannels();
				// With no channels the method returns early, so super.onActivityResult is not
				// called in that case.
				if (channels == null || channels.size() == 0) {
					return;
				}
				// Every channel whose fragment has been created gets the result, not only the one
				// shown.
				for (int i = 0; i <= channels.size() - 1; i++) {
					Channel channel = channels.get(i);
					if (channel != null && channel.mFragmentClient != null
							&& channel.mFragmentClient.getFragment() != null) {
						channel.mFragmentClient.getFragment().onActivityResult(requestCode, resultCode, data);
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 频道管理页关闭时回调这里：频道内容改变时更新 Adapter 和 TabStrip，否则只切换到选中的频道 */
	public void updateChannels(final ArrayList<Channel> channels, final int currPosition, final boolean smoothScroll) {
		// Posted rather than run at once, so the adapter and pager change after the current
		// callback has finished.
		getHandler().post(new Runnable() {

			@Override
			public void run() {
				// True means the channel set changed: the adapter takes a copy of the list, or
				// null, which also gives the pager a white background. It is then set again so the
				// pager and tab strip rebuild their pages and tabs.
				if (smoothScroll) {
					if (channels == null) {
						channelAdapter.setChannels((ArrayList<Channel>) null);
						channelViewPager.setBackgroundColor(Color.WHITE);
					} else {
						channelAdapter.setChannels(new ArrayList<Channel>(channels));
					}
					channelViewPager.setAdapter(channelAdapter);
					tabStrip.setViewPager(channelViewPager);
					channelViewPager.setCurrentItem(currPosition);
				} else {
					// When the set is unchanged, only the page switches, using the same rule as a
					// tab tap: a distance of 2 or less animates.
					if (channelViewPager.getCurrentItem() != currPosition) {
						if (Math.abs(channelViewPager.getCurrentItem() - currPosition) <= 2) {
							channelViewPager.setCurrentItem(currPosition, true);
						} else {
							channelViewPager.setCurrentItem(currPosition, false);
						}
					}
				}
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		// Lifecycle calls are passed on to the current channel fragment in the same way in onStop,
		// onPause, onResume and onStart.
		if (channelAdapter != null && channelAdapter.getCurrentFragment() != null) {
			channelAdapter.getCurrentFragment().onStop();
		}
		dismissGuide();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (channelAdapter != null && channelAdapter.getCurrentFragment() != null) {
			channelAdapter.getCurrentFragment().onPause();
		}
		dismissGuide();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (channelAdapter != null && channelAdapter.getCurrentFragment() != null) {
			channelAdapter.getCurrentFragment().onResume();
		}
		checkFreeModeGuide();
		updateSearchHint();
		reportTopNavExposure();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (channelAdapter != null && channelAdapter.getCurrentFragment() != null) {
			channelAdapter.getCurrentFragment().onStart();
		}
		// Arguments are checked on every start, and each branch that acts clears them, so a
		// request is applied once.
		handleArguments();
	}

	private void handleArguments() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			// Checked in priority order: a channel update request first, then a page index, then a
			// channel id key. An update request with no index selects page 0.
			boolean bookStoreNeedUpdateChannel = bundle.getBoolean("bookStoreNeedUpdateChannel",
					false);
			int position = bundle.getInt("bookStoreSelectedPosition", -1);
			if (bookStoreNeedUpdateChannel) {
				if (position == -1)
					position = 0;
				ArrayList<Channel> channels = ChannelManager.getInstance().getFinalData()
						.get("channel_my");
				// Before the first load is marked, an adapter still holding this same list object
				// is told that its data changed.
				if (!mPresenter.isChannelsLoaded()) {
					if (channelAdapter.getChannels() == channels) {
						channelAdapter.notifyDataSetChanged();
					}
				}
				updateChannels(channels, position, true);
				mPresenter.markChannelsLoaded();
				mPresenter.clearPendingReload();
				// Clearing the arguments keeps the next onStart from applying the update again.
				setArguments(null);
				return;
			}

			// The default of -1 fails this range check, so the code falls through to the tab key
			// lookup.
			if (position >= 0 && position < channelAdapter.getCount()) {
				if (position != channelViewPager.getCurrentItem()) {
					channelViewPager.setCurrentItem(position, false);
				}
				setArguments(null);
				return;
			}

			// The pager jumps without animation to the first channel whose id matches the key; the
			// arguments stay set when the key is empty.
			String tabKey = bundle.getString("navBookStoreTabKey", "");
			if (!TextUtils.isEmpty(tabKey) && channelAdapter != null) {
				ArrayList<Channel> channels = channelAdapter.getChannels();
				for (int i = 0, size = channels.size(); i < size; i++) {
					if (tabKey.equals(channels.get(i).id)) {
						if (i != channelViewPager.getCurrentItem()) {
							channelViewPager.setCurrentItem(i, false);
						}
						break;
					}
				}
				setArguments(null);
			}
		}
	}

	public void refreshOrScrollToTop() {
		if (channelAdapter.getCurrentFragment() instanceof WebFragment) {
			final CustomWebView webView = ((WebFragment) channelAdapter.getCurrentFragment()).getWebView();
			if (webView != null) {
				// 判断 webview 当前是否处于顶部，如果是，则刷新
				final int scrollY = webView.getScrollY();
				// A web page scrolled down animates back to the top. One already at the top, or
				// tapped while that animation is still running, reloads instead.
				if (scrollY > 0 && !scrollAnimating) {
					ValueAnimator valueAnimator = ValueAnimator.ofInt(1, 100);
					valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							// The animator counts from 1 to 100. With scrollY = 800, a value of 50
							// gives fraction 0.5 and scrollTo(0, 400), and a value of 100 gives 0.
							float fraction = ((Integer) animation.getAnimatedValue()) / 100f;
							webView.scrollTo(0, (int) (scrollY - (scrollY * fraction)));
						}
					});
					valueAnimator.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationStart(Animator animation) {
							scrollAnimating = true;
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							scrollAnimating = false;
						}
					});
					valueAnimator.setDuration(ANIMATION_DURATION);
					valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
					valueAnimator.start();

					// This click is reported with act_type "top", which tells it apart from the
					// "tab_pull" report in the reload branch.
					Map<String, String> clickParams = new ArrayMap<>();
					clickParams.put("page_type", "tab_bar");
					clickParams.put("cli_res_type", "fn_tab");
					clickParams.put("cli_res_id", String.valueOf(1));
					clickParams.put("act_type", "top");
					BEvent.clickEvent(clickParams, true, null);
				} else {
					webView.reload();
					EventMapData mapData = new EventMapData();
					mapData.biz_type = "";
					mapData.page_type = "freq";
					mapData.page_name = ((WebFragment) channelAdapter.getCurrentFragment()).getTitleText();
					mapData.page_key = ((WebFragment) channelAdapter.getCurrentFragment()).getKeyParam();
					mapData.cli_res_type = "tab_pull";
					Util.clickEvent(mapData);
				}
			}
		} else if (channelAdapter.getCurrentFragment() != null) {
			// A channel fragment that is not a WebFragment handles its own scroll to the top.
			channelAdapter.getCurrentFragment().onSmoothScrollToTop();
		}
	}

	public void startScan(Activity activity) {
		ShelfIntentHandler.startCaptureActivity(activity);
	}

	@Override
	public boolean onBackPress() {
		dismissGuide();
		// The current channel fragment's answer decides whether the back press is consumed.
		if (channelAdapter.getCurrentFragment() != null) {
			return channelAdapter.getCurrentFragment().onBackPress();
		} else {
			return super.onBackPress();
		}
	}

	@Override
	public void replaceFragment(BaseFragment oldFragment, BaseFragment newFragment) {
		super.replaceFragment(oldFragment, newFragment);
		// The adapter is told too, so it keeps returning the new fragment for that page.
		channelAdapter.replaceFragment(oldFragment, newFragment);
	}

	private void checkFreeModeGuide() {
		// Free mode shows its popup and skips the channel guide. Otherwise the guide is shown once
		// GuideUtil allows it, 300 ms later, anchored to the tab strip, and only if this fragment
		// is showing.
		if (FreeControl.getInstance().isCurrentFreeMode()) {
			showFreeModePopup();
		} else if (isShowing() && GuideUtil.needShowGuide("guide_free_channel", 1002)) {
			tabStrip.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (guideUI == null)
						guideUI = new GuideUI();
					guideUI.postShow(getActivity(), tabStrip, "guide_free_channel");
				}
			}, 300);
		}
	}

	private void dismissGuide() {
		if (guideUI != null) {
			guideUI.dismiss();
			guideUI = null;
		}
	}

	private void showFreeModePopup() {
		// The key includes the user name, so the "seen" flag is stored per account.
		final String guideKey = "guide_free_mode" + Account.getInstance().getUserName();
		if (PluginRely.getCurrentMode() == 1 && GuideUtil.needShowGuide(guideKey, 1003)) {
			// The popup view and the dialog are built once and reused on later resumes.
			if (freeModePopup == null) {
				freeModePopup = (ViewGroup) View.inflate(getActivity(), R.layout.free_mode_popup, null);
				freeModePopup.findViewById(R.id.free_mode_float_view);
				freeModePopup.findViewById(R.id.free_mode_close_btn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SPHelperTemp.getInstance().setBoolean(guideKey, true);
						dismissFreeModePopup();
					}
				});
				freeModePopup.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SPHelperTemp.getInstance().setBoolean(guideKey, true);
						dismissFreeModePopup();
						BookEventReporter.clickSwitchSuccessWindow();
					}
				});
			}

			if (freeModeDialog == null) {
				// The dialog height follows screen width at a 204:360 ratio; a width of 720 px
				// gives 720 × 204 / 360 = 408 px.
				float contentHeight = PluginRely.getDisplayWidth() * 204f / 360f;
				freeModeDialog = ZYDialog.newDialog(getActivity()).setGravity(Gravity.BOTTOM)
						.setContent(freeModePopup)
						.setContentHeight((int) contentHeight)
						.setTransparent(true)
						.setCanceledOnTouchOutside(true)
						.create();
			}

			// Returning here keeps onResume from showing the dialog twice or reporting it twice.
			if (freeModeDialog.isShowing()) {
				return;
			}

			freeModeDialog.show();
			// Every dismissal, including a tap outside, marks the popup as seen.
			freeModeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					SPHelperTemp.getInstance().setBoolean(guideKey, true);
				}
			});

			BookEventReporter.showSwitchSuccessWindow();
		}
	}

	private void dismissFreeModePopup() {
		if (freeModeDialog != null && freeModeDialog.isShowing()) {
			freeModeDialog.dismiss();
		}
	}

	public int getScrollOffset() {
		return scrollOffset;
	}

	private void linkScrollToChannel(final int position) {
		// Linking stops early if the adapter, the channel at this position or its fragment client
		// is missing.
		if (channelAdapter == null || channelAdapter.getChannels() == null || channelAdapter.getChannels().get(position) == null
				|| channelAdapter.getChannels().get(position).mFragmentClient == null) {
			return;
		}
		BaseFragment baseFragment = channelAdapter.getChannels()
				.get(position).mFragmentClient.getFragment();
		if (baseFragment != null) {
			// The previous page's linkage item is detached first, so only the selected page drives
			// the tab bar.
			if (linkageItem != null) {
				linkageItem.setOnScrollChangedListener(null);
				linkageItem = null;
			}
			// The search starts at the fragment's root view; if that view is null, no linkage item
			// is found.
			linkageItem = findLinkageItem((ViewGroup) baseFragment.getView());
			if (linkageItem != null) {
				// The setup runs 50 ms later and reads the field at that time, so it works on
				// whichever item the latest call left and does nothing if it is null.
				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (linkageItem == null) {
							return;
						}
						// The item's scroll is halved before it is compared with tabOffset; with
						// tabOffset = 47, a custom scrollY of 40 gives 20 and an offset of 27, and
						// any value above 94 gives 0.
						final int itemScrollY = linkageItem.getCustomScrollY() / 2;
						atTop = mainContent.isContentAtTop();
						// When the bar is expanded, the pager offset follows the item's position.
						// When collapsed, the pager may spread again only once the item is at
						// least tabOffset down.
						if (atTop) {
							channelViewPager.setIsCanSpread(true);
							int offset = tabOffset - (itemScrollY > tabOffset ? tabOffset : itemScrollY);
							channelViewPager.setOffset(offset);
						} else {
							if (itemScrollY < tabOffset) {
								channelViewPager.setIsCanSpread(false);
							} else {
								channelViewPager.setIsCanSpread(true);
							}
						}
						// The float views are aligned with the pager's current translation before
						// any scroll event arrives.
						applyChannelOffset((int) (channelViewPager.getTranslationY() - tabOffset));
						linkageItem.setOnScrollChangedListener(new OnScrollChangedListener() {
							@Override
							public void onScrollChanged(ILibraryTabLinkageItem item, int dx, int dy) {
								int itemScrollY = item.getCustomScrollY() / 2;
								// The pair dx = dy = -1, or scrolling back above tabOffset while
								// spreading is allowed, resets a collapsed bar to expanded and
								// skips the rest of the handler.
								if (((dx == -1 && dy == -1) || (itemScrollY < tabOffset && channelViewPager.isCanSpread())) && !atTop) {
									atTop = true;
									mainContent.setOffset(0);
									return;
								}
								// While spreading is allowed, the pager offset shrinks from
								// tabOffset down to 0 as the item scrolls.
								if (channelViewPager.isCanSpread()) {
									int offset = tabOffset - (itemScrollY > tabOffset ? tabOffset : itemScrollY);
									channelViewPager.setOffset(offset);
								}
								// Only moves larger than the touch slop change state. With
								// tabOffset = 47 and a slop of 16, dy = 20 at itemScrollY = 60
								// collapses the bar, and dy = -20 at the same position expands it.
								if (dy > 0 && dy > touchSlop) {
									if (itemScrollY >= tabOffset) {
										mainContent.setOffset(tabOffset);
										channelViewPager.setIsCanSpread(true);
										atTop = false;
									} else if (channelViewPager.isCanSpread()) {
										mainContent.setOffset(0);
										atTop = true;
									}
								} else if (dy < 0 && dy < -touchSlop && itemScrollY >= tabOffset) {
									mainContent.setOffset(0);
									atTop = true;
									channelViewPager.setIsCanSpread(true);
									// An exposure held back while the bar was collapsed is sent
									// now that the play entry is back in view.
									if (topNavPending) {
										reportTopNavExposure();
									}
								}
								applyChannelOffset((int) (channelViewPager.getTranslationY() - tabOffset));
							}
						});
					}
				}, 50);
			}
		}
	}

	/**
	 * Searches depth-first in child order and returns the first descendant that implements the
	 * linkage interface; the container itself is never returned.
	 */
	private ILibraryTabLinkageItem findLinkageItem(ViewGroup container) {
		if (container == null) {
			return null;
		}
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			if (child instanceof ILibraryTabLinkageItem) {
				return (ILibraryTabLinkageItem) child;
			} else if (child instanceof ViewGroup) {
				ILibraryTabLinkageItem linkageItem = findLinkageItem((ViewGroup) child);
				if (linkageItem != null) {
					return linkageItem;
				}
			}
		}
		return null;
	}

	private void applyChannelOffset(int offset) {
		scrollOffset = offset;
		if (channelViewPager != null) {
			int channelIndex = channelViewPager.getCurrentItem();
			ArrayList<Channel> channels = channelAdapter.getChannels();
			if (channels == null || channels.size() == 0) {
				return;
			}
			// Only the current page and its neighbours are updated. With 3 channels, index 0
			// covers 0 to 1, index 2 covers 1 to 2, and a single channel covers only 0.
			int minIndex = channelIndex > 0 ? channelIndex - 1 : channelIndex;
			int maxIndex = channelIndex < channels.size() - 1 ? channelIndex + 1 : channelIndex;
			for (int i = minIndex; i <= maxIndex; i++) {
				Channel channel = channels.get(i);
				if (channel != null && channel.mFragmentClient != null
						&& channel.mFragmentClient.getFragment() != null
						&& channel.mFragmentClient.getFragment().mFloatView != null) {
					// The offset is negated, so when the pager sits 27 px above its resting place
					// the float views move 27 px down, and they are told the same outside offset.
					channel.mFragmentClient.getFragment().mFloatView.setTranslationY(-offset);
					channel.mFragmentClient.getFragment().mFloatView.setOutsideOffset(-offset);
				}
			}
		}
	}

	/**
	 * Set by updateSearchHint and read by the search click, which decides from it whether the hint
	 * is passed on as a query.
	 */
	private boolean hasSearchKeys = false;//标记是否存在热词

	public void updateSearchHint() {
		if (searchInput != null) {
			if (APP.mSearchKeys != null && APP.mSearchKeys.size() > 0) {
				// A random hot word is picked on each call, and onResume makes that call, so the
				// hint can change whenever the screen returns.
				searchInput.setHint(APP.mSearchKeys.get(new Random().nextInt(APP.mSearchKeys.size())));
				hasSearchKeys = true;
			} else {
				searchInput.setHint(R.string.search_hint_text);
				hasSearchKeys = false;
			}
		}
	}

	private void reportTopNavExposure() {
		// The report needs a visible play entry, the feature enabled and a non-empty visible area
		// on screen.
		if (playTrendsView != null && playTrendsView.getVisibility() == View.VISIBLE && MainTabConfig.isPlayEntryEnabled()) {
			Rect visibleRect = new Rect();
			playTrendsView.getLocalVisibleRect(visibleRect);
			if (!visibleRect.isEmpty()) {
				// While the bar is collapsed the report is deferred through topNavPending rather
				// than sent.
				if (atTop) {
					topNavPending = false;
					PlayEntryUtils.reportExposeEvent("top_nav", "顶部导航", "S155127231134620");
				} else {
					topNavPending = true;
				}
			}
		}
	}
}

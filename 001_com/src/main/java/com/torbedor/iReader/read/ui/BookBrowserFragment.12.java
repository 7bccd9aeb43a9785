package com.torbedor.iReader.read.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.support.v4.util.ArrayMap;
import android.text.format.Time;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.SortableItem;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.listener.StyleChangeListener;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReadFeePresenter;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerFont;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowReadBright;
import com.torbedor.iReader.ui.window.WindowReadFont;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

public class BookBrowserFragment extends BaseFragment<ReadFeePresenter> implements JNIChapterGraphKeywordCallback, JNIEventCallback,
		JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback{
	private HighLighter highLighter;
	private Time mTime = new Time();

    private boolean flagJ;
	private boolean flagK;
	private int currentChapter = -1;
	private TtsController ttsController;
	class CallbackKeys {
		static final String CALLBACK_KEY = "callback";
		static final String DATA_KEY = "data";
		static final String LOCATION_KEY = "location";
		static final String BEFORE_CLOSE_KEY = "before_close";
	}
	public String bookPath2;
	public BaseBook book;
	public LayoutCore layoutCore;
	public BookView bookView;
	private boolean mNeedRefresh;
    public boolean mFlagB;
	private Searcher searcher;
	public ConfigChanger configChanger;
	private FrameLayout contentFrame;
	private WindowBase fontWindow;
	private com.torbedor.iReader.chapserialbook.ChapSerialBookManager mChapSerialBook;
	private boolean brightnessChanged = false;
	private GuideUI mGuideUI;
	private CountDownTimer mCountDownTimer;
	public static boolean sFlagC;
	public static boolean sFlagA;
	private String guideTag;
	private boolean isPaused;
	private boolean isTextSelected;
	public String bookId = "";
	private SystemBarTintManager mSystemBarTint;
	private boolean immersive;
	private Activity_BookBrowser_TXT txtActivity;

	private void showFontWindow() {
		// The window is not shown at all if any of the layout, theme or style lists is empty.
		if (ConfigMgr.getInstance().getLayouts().size() == 0
				|| ConfigMgr.getInstance().getThemes().size() == 0
				|| ConfigMgr.getInstance().getStyles().size() == 0){
			return;
		}
		// 0 means a normal layout, 1 a special horizontal layout, and 2 a special vertical layout.
		int layoutType = 0;
		if(book.isSpecialLayout()){
			if(book.isVerticalLayout()){
				layoutType = 2;
			}else{
				layoutType = 1;
			}
		}
        final WindowReadFont readFont = new WindowReadFont(getActivity(), book, layoutCore.getLanguageMode(), layoutType);
		 readFont.setSerialBookManager(mChapSerialBook);
		this.fontWindow = readFont;

		String currentFont = configChanger.getRenderConfig().getFontFamily();
		if (currentFont != null && currentFont.equals("")) {
			
		}
		readFont.isImmersive = isImmersive3();
		
		readFont.setListener(configChanger.getRenderConfig().getFontSize(), new ListenerFont() {

			@Override
			public void tryLoadFont() {
				mControl.dissmiss(900000001);
				// The font page opens 300 ms after the window is dismissed, not at the same time.
				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						String tag = "more_fonts";
						int rsType = 2;
						BEvent.event(tag, rsType);
						Plugin.startFont(getActivity(), null, 18);
					}
				}, 300);
			}
			
			@Override
			public void onChangeFontSize(int size) {
				configChanger.sizeTo(size);
				ArrayMap<String, String> param = new ArrayMap<String, String>();
				param.put("val", String.valueOf(size));
				BEvent.event("bkmu0501", param);
			}

			@Override
			public void onChangeFont(String font) {
				configChanger.fontFamilyTo(font, 0);
				BEvent.event("bkmu0502", font);// 修改字体埋点 -- 字体名称
			}
			
			@Override
			public boolean changeLanguage(boolean isSimple) {
				// Non-trial books are refused with a toast and false, and the config is left as it
				// was.
				if (book != null && !book.isTrial()) {
					APP.showToast(com.vellelor.xincao.likan.R.string.book_forbiden_fjc);
					return false;
				}
				
				ArrayMap<String, String> param = new ArrayMap<String, String>();
				param.put("bid", String.valueOf(book.getBookItem().mBookID));
				param.put("tg", String.valueOf(isSimple ? 0 : 1));
				BEvent.event("bkmu060302", param);
				
				// Search state is reset after the text is converted, so a later search starts
				// afresh.
				configChanger.changeLauguage(isSimple);
				if(searcher != null)
					searcher.reset();
				return true;
			}

			@Override
			public void gotoSettings() {
				mControl.dissmiss(readFont.getId());
                openReaderSetting();
			}

			@Override
			public boolean changeHVLayout(boolean isCheck) {
				// Only books with layout type 0 may switch between horizontal and vertical. Others
				// get a toast and false.
				if (book != null && book.getLayoutType() != 0) {
					APP.showToast(com.vellelor.xincao.likan.R.string.book_forbiden_layout_type_change);
					return false;
				}
				
				
				ArrayMap<String, String> param = new ArrayMap<String, String>();
				param.put("tg", String.valueOf(isCheck ? 0 : 1));
				BEvent.event("verTyp", param);
				configChanger.changeHVLayout(isCheck);
				// isTextSelected takes the orientation flag and is forwarded to the highlighter as
				// its vertical setting.
				isTextSelected = isCheck;
                if (highLighter != null) {
                    highLighter.setIsVertical(isTextSelected);
                }
                // Only effect mode 3 needs the turn effect reloaded after an orientation change.
                if(ConfigMgr.getInstance().getReadConfig().mBookEffectMode== 3){

                    layoutCore.setConfigEffectMode(ConfigMgr.getInstance().getReadConfig().mBookEffectMode);
                    layoutCore.reloadTurnEffect();
                    scheduleRefreshPage();
                }
				
				if(searcher != null)
					searcher.reset();
				return true;
			}

		});

		readFont.setUserSet(ConfigMgr.getInstance().getReadConfig().mUseTheme,
				ConfigMgr.getInstance().getReadConfig().mUseLayout,
				ConfigMgr.getInstance().getReadConfig().mUseStyle);
		readFont.setSummaryMap(ConfigMgr.getInstance().getThemes(), ConfigMgr
				.getInstance().getStyles(), ConfigMgr.getInstance().getLayouts());
		readFont.setListenerStyleItem(new StyleChangeListener() {
			@Override
			public void onItemClick(final SortableItem item, int type) {
				if (item == null)
					return;

				switch (type) {
				case 1:
					// Theme changes are wrapped in the fade transition. Layout changes in case 2
					// are applied directly.
					runWithFadeTransition(new Runnable() {
						@Override
						public void run() {
                            // The user entry, compared ignoring case, opens the custom background
                            // window instead of applying a theme.
                            if (item.thumbPath.equalsIgnoreCase("theme_user")) {
                                showBackgroundThemeWindow();
                                //添加数据埋点
                                EventMapData mapData = new EventMapData();
                                mapData.page_type = "reading";
                                mapData.page_name = "\u4e66\u7c4d\u9605\u8bfb\u9875";
                                mapData.cli_res_type = "background";
                                mapData.page_key = getBookIdString();
                                Util.clickEvent(mapData);
                            } else {
                                // 如果是夜间模式样式、切换成其他样式，应退出夜间模式
                                // 如果退出夜间模式，应回到夜间模式前的样式
                                configChanger.themeTo(item.thumbPath);
                                // themeTo runs first, so changeReadStyleRec below records the
                                // newly chosen day theme from mUseTheme. The same name prefix
                                // marks a night theme here as in setupBrightnessWindow.
                                if (item.thumbPath.startsWith("theme_bg_yejian")) {
                                    ConfigMgr.getInstance().getReadConfig().changeReadNight(item.thumbPath);
                                    ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                                } else {
                                    ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(
                                            ConfigMgr.getInstance().getReadConfig().mUseTheme);
                                    ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                                }

                                ArrayMap<String, String> param = new ArrayMap<String, String>();
                                param.put("val", item.thumbPath);
                                BEvent.event("bkmu0601", param);
                                refreshReadStyle(-2);
                                layoutCore.reloadChapterPatchItem(false);
                                scheduleRefreshPage();
                            }
						}
					});
					break;

				case 2:
                    if (item.thumbPath.equalsIgnoreCase("theme_user")) {
                        showCustomLayoutWindow(item);
                        //添加数据埋点
                        EventMapData mapData = new EventMapData();
                        mapData.page_type = "reading";
                        mapData.page_name = "\u4e66\u7c4d\u9605\u8bfb\u9875";
                        mapData.cli_res_type = "distance";
                        mapData.page_key = getBookIdString();
                        Util.clickEvent(mapData);
                    } else {
                        // Each style maps to a layout, which is applied right after the style.
                        configChanger.styleTo(item.thumbPath);
                        SortableItem layoutItem = readFont.getStyle2Layout(item.thumbPath);
                        configChanger.layoutTo(layoutItem.thumbPath, 0, isPaused, isReadingBlocked());

                        scheduleRefreshPage();

                        ArrayMap<String, String> param = new ArrayMap<String, String>();
                        param.put("val", item.thumbPath);
                        BEvent.event("bkmu0604", param);
                        refreshReadStyle(-2);
                    }
					break;
				default:
					break;
				}
			}
		});
		
		setupBrightnessWindow(readFont);

		readFont.setListenerWindowStatus(new ListenerWindowStatus() {
			@Override
			public void onOpened(int type) {

			}

			@Override
			public void onClosed(int type) {
				// The flag is cleared before reporting, so one brightness event is sent per window
				// close however many slider moves came before it.
				if (brightnessChanged) {
					brightnessChanged = false;

					Map<String, String> params = new ArrayMap<String, String>();
					params.put("bar", "mutil");
					params.put("page_type", "reading");
					params.put("cli_res_type", "change_brightness");
					params.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
					params.put("book_type", bookId);

					BEvent.clickEvent(params, true, null);
				}

				SystemBarUtil.closeNavigationBar(getActivity());
				// If guide number 19 is still showing, it is closed together with the window.
				if (mGuideUI != null && mGuideUI.getGuideSN() == 19) {
					mGuideUI.dismiss();
				}
				// The reference is cleared on close so it never points at a dismissed window.
				fontWindow = null;
			}
		});

		// This ID must match the one passed to dissmiss in tryLoadFont, or that call will not
		// close this window.
		mControl.show(900000001, readFont);

        setupReadTypeMenu(readFont.getWindowReadType());

		showGuide("guideOld19");
	}
	
	// Overlays snapshots of the current page, runs the action, then fades the snapshots out.
	private void runWithFadeTransition(final Runnable action) {
		Bitmap bm1 = layoutCore.getBgBitmap();
		Bitmap bm2 = layoutCore.getFontBitmap();
		// If either snapshot is missing, the action runs at once with no fade, so the change is
		// never skipped.
		if(bm1 == null || bm2== null) {
			if (action != null) {
				action.run();
			}
			return;
		}
		
		final ImageView bgView = new ImageView(getActivity());
		final ImageView fontView = new ImageView(getActivity());
		bgView.setScaleType(ImageView.ScaleType.FIT_XY);
		fontView.setScaleType(ImageView.ScaleType.FIT_XY);
		bgView.setImageBitmap(bm1);
		fontView.setImageBitmap(bm2);
		// The overlays go directly above bookView: the background snapshot at index + 1 and the
		// font snapshot at index + 2, so the text layer draws over the background layer. The font
		// overlay is as tall as its bitmap, not the full frame.
		int index = contentFrame.indexOfChild(bookView);
		contentFrame.addView(bgView, index + 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		contentFrame.addView(fontView, index + 2, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bm2.getHeight()));
		// The overlays are added before this delay, so they cover the page while the action
		// changes it underneath. Only then do they fade.
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {

				if (action != null) {
					action.run();
				}

				ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						// Alpha runs from 1 to 0 over 250 ms. For example, an animated value of
						// 0.4 gives alpha 0.6.
						bgView.setAlpha(1 - ((Float)animation.getAnimatedValue()).floatValue());
						fontView.setAlpha(1 - ((Float)animation.getAnimatedValue()).floatValue());
					}
				});
				animator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// Removal is posted as a later handler message instead of being done
						// inside the end callback itself.
						getHandler().post(new Runnable() {
							@Override
							public void run() {
								BookSHUtil.removeFromParent(bgView);
								BookSHUtil.removeFromParent(fontView);
							}
						});
					}
				});
				animator.setDuration(250);
				animator.start();
			}
		}, 100);

	}

	private void setupBrightnessWindow(final WindowReadBright brightWindow) {
		brightWindow.isImmersive = isImmersive3();
        brightWindow.setListenerWindowStatus(
                new ListenerWindowStatus() {
                    public void onOpened(int windowType) {
                    }

                    public void onClosed(int windowType) {
                        SystemBarUtil.closeNavigationBar(getActivity());
                    }
                }
        );
        boolean isNightMode = ConfigMgr.getInstance().getReadConfig().isNightMode();
		boolean enableAutoLight = false;
		int brightPrecent = 0;
		
		if(isNightMode){
			
			enableAutoLight = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
			// Brightness is stored as a fraction and shown as a whole percent. For example, 0.35
			// becomes 35. The cast truncates, so 0.999 becomes 99.
			brightPrecent = (int)(ConfigMgr.getInstance().getReadConfig().mBrightnessForNight * 100);
		} else {
			enableAutoLight = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
			brightPrecent = (int)(ConfigMgr.getInstance().getReadConfig().mBrightness * 100);
		}
		brightWindow.init(100, 10, brightPrecent, 1, enableAutoLight);


		String enter = ConfigMgr.getInstance().getReadConfig().mUseTheme;
		// The night flag is derived from the theme name prefix. The style record is updated only
		// in day mode, so it keeps the last day theme.
		ConfigMgr.getInstance().getGeneralConfig().changeNight(enter.startsWith("theme_bg_yejian"));
		// 更改风格列表的值
		if (!ConfigMgr.getInstance().getReadConfig().isNightMode())
			ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(
					ConfigMgr.getInstance().getReadConfig().mUseTheme);

		brightWindow.setListenerBright(new ListenerBright() {
            @Override
            public void onSwitchSys(boolean checked) {

                if (ConfigMgr.getInstance().getReadConfig().isNightMode()){
                    configChanger.enableNeightAutoBrightness(checked);
                } else {
                    configChanger.enableAutoBrightness(checked);
                }
                // With auto brightness on, the screen follows the system level. Otherwise it uses
                // the saved config value.
                if (checked) {
                    txtActivity.setBrightnessToSystem();
                    ArrayMap<String, String> param = new ArrayMap<String, String>();
                    param.put("tg", "1");
                    BEvent.event("bkmu0703", param);
                } else {
                    txtActivity.setBrightnessToConfig();
                    ArrayMap<String, String> param = new ArrayMap<String, String>();
                    param.put("tg", "0");
                    BEvent.event("bkmu0703", param);
                }
            }

			@Override
			public void onSwitchNight(boolean checked) {
				configChanger.enableNightMode(checked, book.isFineBook());

                ArrayMap<String, String> param = new ArrayMap<String, String>();
                param.put("tg", checked ? "1" : "0");
                BEvent.event("bkmu0701", param);
			}

			@Override
			public void onChangeBright(float offset) {
				if(ConfigMgr.getInstance().getReadConfig().isNightMode()){
					// The slider percent is turned back into a fraction (35 becomes 0.35).
					// Dragging it always turns off auto brightness for the current mode, and the
					// switch is then redrawn from the saved config.
					configChanger.neightBrightnessTo(offset / 100);
					configChanger.enableNeightAutoBrightness(false);
                    boolean isAuto = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
                    brightWindow.onChangeSysSwitch(isAuto);
				}else{
                    configChanger.brightnessTo(offset / 100);
                    configChanger.enableAutoBrightness(false);
                    boolean isAuto = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
					brightWindow.onChangeSysSwitch(isAuto);
				}

				brightWindow.setEnableSysBright(false);
				brightnessChanged = true;

                ArrayMap<String, String> param = new ArrayMap<String, String>();
                param.put("val", String.valueOf(offset));
                BEvent.event("bkmu0702", param);

				txtActivity.setBrightnessToConfig();

			}
		});

		brightWindow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ArrayMap<String, String> param = new ArrayMap<String, String>();
				// tg records the state being switched to: "0" when eye protection is currently on.
				param.put("tg", ConfigMgr.getInstance().getReadConfig().mProtectEyes ? "0" : "1");
				param.put("pos", "2");
				BEvent.event("mu05080101", param);

				Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance().getReadConfig().mProtectEyes);
				// The icon is chosen from the config read after the toggle call.
				if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
					brightWindow.setEyeProctectBg(com.vellelor.xincao.likan.R.drawable.menu_eyes_icon2, "#888bb900");
				} else {
					brightWindow.setEyeProctectBg(com.vellelor.xincao.likan.R.drawable.menu_eyes_icon1, "#666666");
				}
			}
		});

		brightWindow.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mControl.dissmiss(brightWindow.getId());
				APP.startActivity(new Intent(getActivity(), ActivitySettingProtectEyes.class));
				Util.overridePendingTransition(getActivity(), com.vellelor.xincao.likan.R.anim.push_left_in, com.vellelor.xincao.likan.R.anim.push_left_out);
				// Returns false, so the long click is reported as not consumed.
				return false;
			}
		});
	}
    /**
     * Holds the fragment only weakly, so a pending chapter-id load does not keep a closed fragment
     * alive. It re-applies config and refreshes only when the fragment and its layoutCore still
     * exist.
     */
    private static class ConfigChangeObserver implements com.torbedor.iReader.idea.IdeaManager.ChapterIdsCallback{

		private WeakReference<BookBrowserFragment> fragmentRef;

		public ConfigChangeObserver(BookBrowserFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void onChapterIdsLoaded(boolean loaded, ArrayList<Integer> chapterIds) {

			if(fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().layoutCore != null) {

				// Only a load that includes the current chapter triggers a re-layout. Other
				// chapters are ignored.
				if (chapterIds.contains(fragmentRef.get().chapterIndex)) {

					fragmentRef.get().layoutCore.applyConfigChange();
					fragmentRef.get().scheduleRefreshPage();
				}
			}

		}
	}
}

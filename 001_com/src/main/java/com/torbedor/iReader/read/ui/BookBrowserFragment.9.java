package com.torbedor.iReader.read.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Platform.Collection.behavior.SettingsEventReporter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.chapserialbook.ChapSerialBookManager;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.guide.GuideUtil;
import com.torbedor.iReader.idea.IdeaEditDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.plugin.DictPlugin;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.plugin.ZipPluginInstaller;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.plugin.modules.Injection;
import com.torbedor.iReader.plugin.modules.driftbottle.DriftBottleConn;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Book.ChapterPatchBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.thirdplatform.push.PushUtils;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReadFeePresenter;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import knowledge.KnowledgeManager;

public class BookBrowserFragment extends BaseFragment<ReadFeePresenter> implements JNIChapterGraphKeywordCallback, JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback{

	public static boolean sFlagC;
	public static boolean sFlagA;

	private boolean flagI;
	private boolean isLoadingRecommend;
	private JNIDividePageCallback dividePageCallback;
	private CountDownTimer mCountDownTimer;
	private DictPlugin mPluginHelper;
	private ReadMenu_Bar readMenuBar;
	private boolean isPaused;
	private boolean immersive;
	private FrameLayout contentFrame;
	private boolean addedToShelf;
	private boolean isDictVisible;
	private Activity_BookBrowser_TXT txtActivity;

	public LayoutCore layoutCore;

	public BaseBook book;
	public String bookPath2;

	public BookView bookView;
	public MotionEvent lastMotionEvent = null;
	private boolean isLoading = false;
	private int chapterIndex = -1;
	private TtsController ttsController;

	private HighLighter highLighter;
	public ConfigChanger configChanger;

	private int[] pageMargins = new int[] { 0, 0, 0, 0 };
	private int dividerPadding = Util.dipToPixel2(6);
	private boolean flagBd;
	public  boolean mFlagB;
	private WindowBase fontWindow;
	private AbsWindow absWindow2;
	private AdController adController2;
	private boolean nightMode;
	private IdeaManager ideaManager;
	private GuideUI mGuideUI;
	boolean mNeedRefresh = false;
	private String guideTag;
	private IdeaEditDialog ideaDialog;
	private SystemBarTintManager mSystemBarTint;
	//page info
	private String pageKey;
	private int lastPageIndex2 = -1;
	private String bookFormatName;
	private Time mTime = new Time();
	private ConfigChangeObserver ideaChangeListener;
	private String ideaSummary;
	private ChapSerialBookManager mChapSerialBook;
	private boolean mStateFlag;
	private View attachedView;


	/**
	 * Holds the fragment only weakly, so a pending idea-id load does not keep a closed reader
	 * alive; once the fragment is gone or its layoutCore is null, the result is dropped.
	 */
	private static class ConfigChangeObserver implements IdeaManager.ChapterIdsCallback{

		private WeakReference<BookBrowserFragment> fragmentRef;

		public ConfigChangeObserver(BookBrowserFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}

		@Override
		public void onChapterIdsLoaded(boolean result, ArrayList<Integer> list) {
			if(fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().layoutCore == null){
				return;
			}
			// Re-applies config and redraws only when the loaded ids include the chapter now
			// shown; a null list would throw here.
			if(list.contains(fragmentRef.get().chapterIndex)){
				fragmentRef.get().layoutCore.applyConfigChange();
				fragmentRef.get().scheduleRefreshPage();
			}
		}
	}
	/**
	 * 其他类的监听回调
	 *
	 */
	class CallbackKeys {
		/**
		 * Bundle and map keys shared with other classes for callback data; renaming them breaks
		 * the readers on the other side.
		 */
		static final String CALLBACK_KEY = "callback";
		static final String DATA_KEY = "data";
		static final String BEFORE_CLOSE_KEY = "before_close";
		static final String LOCATION_KEY = "location";

		CallbackKeys() {
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}
	}

	/**
	 * buttonBrightness is reached by reflection on WindowManager.LayoutParams; the Field is cached
	 * statically after the first successful lookup.
	 */
	static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        ButtonBrightnessHelper() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        /**
         * Returns true at once when cached; a failed lookup is only logged, returns false, and is
         * retried on the next call.
         */
        static boolean initButtonBrightnessField() {
            if (buttonBrightnessField != null) return true;
            try {
                Class<?> windowMgrLPCls = Class.forName("android.view.WindowManager$LayoutParams");
                buttonBrightnessField = windowMgrLPCls.getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                LOG.e(e);
            } catch (NoSuchFieldException e) {
                LOG.e(e);
            }
            return false;
        }

        /**
         * Does nothing unless initButtonBrightnessField succeeded earlier; reflection errors are
         * logged, not rethrown.
         */
        static void setButtonBrightness(WindowManager.LayoutParams params, float b) {
            if (buttonBrightnessField == null) return;
            try {
                buttonBrightnessField.setFloat(params, b);
            } catch (IllegalArgumentException e) {
                LOG.e(e);
            } catch (IllegalAccessException e) {
                LOG.e(e);
            }
        }
	}

	class CancelListener2 implements APP.ProgressCancelListener {

		CancelListener2() {
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}

		@Override
		public void onCancel(Object object) {
			// Records open-fail code 2 before finishing, so the cancelled open is reported as a
			// failure.
			setOpenFailCode(2);
			getActivity().finish();
		}
	}

	class ReaderKeyListener implements View.OnKeyListener {

		ReaderKeyListener() {
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {

			// While a window or highlight view is up, volume keys return false so they go to
			// default handling instead of layoutCore; every other key is converted to the JNI code
			// and action and passed on.
			if (mControl.hasShowWindow() || mHighLightView != null) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP:
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					return false;
				}
			}
			int jniKey = Util.getJNIKeyEventCode(event);
			int action = Util.getJNIKeyEventAction(event);

			return layoutCore.onKey(jniKey, action);

		}
	}

	/**
	 * Toggles the reading menu: does nothing until a book is open or while a guide is showing, and
	 * closes the menu if it can be closed.
	 */
	public void showReadMenu() {
		if(layoutCore != null && layoutCore.isBookOpened()){
			if(mGuideUI != null && mGuideUI.isShowing()){
				return;
			}
			// Idea-menu guide check after 200 ms; skipped for book id 0, for pages that do not
			// support ideas, or when GuideUtil says it was already shown.
			contentFrame.postDelayed(new Runnable() {
				{
					if (Boolean.FALSE) {
						System.out.println(Predicate.class);
					}
				}

				@Override
				public void run() {
					if (book == null || book.getBookItem() == null
							|| book.getBookItem().mBookID == 0) {
						return;
					}
					if(layoutCore.isCurtPageSupportWriteIdea()){
						if(!GuideUtil.needShowGuide("guide_idea_menu_bottom", 1001))
							return;
						if (mGuideUI == null) {
							mGuideUI = new GuideUI();
						}
						mGuideUI.postShow(getActivity(), contentFrame, "guide_idea_menu_bottom");
					}
				}
			}, 200);
			// Any read popup is dismissed before the menu state is checked, so the two never
			// overlap.
			dismissReadPopup();
			if (mControl.canCloseMenu()) {
				mControl.dissmiss(900000000);
				return;
			} else if (!mControl.canOpenMenu()) {
				if (!mControl.isShowing(900000004))
					return;
				mControl.dissmiss(900000004);
			}
			SystemBarUtil.openNavigationBar(getActivity());
			// Read once here; it sets both the delay below (100 ms immersive, 0 otherwise) and the
			// new bar's isImmersive.
			final boolean isImmersive = isImmersive3();
			getHandler().postDelayed(new Runnable() {
				{
					if (Boolean.FALSE) {
						System.out.println(Predicate.class);
					}
				}

				@Override
				public void run() {

					// Same checks repeated inside the delayed task because the menu state can
					// change during the delay.
					if (mControl.canCloseMenu()) {
						mControl.dissmiss(900000000);
						return;
					} else if (!mControl.canOpenMenu()) {
						if (!mControl.isShowing(900000004))
							return;
						mControl.dissmiss(900000004);
					}
					boolean isChapterPatch = book instanceof ChapterPatchBook && ((ChapterPatchBook) book).hasDmRequest();
					// Range and position are carried over from the previous bar so a rebuilt menu
					// keeps its slider; on the first open all three stay 0.
					int width  = 0;
					int height = 0;
					int progress  = 0;
					if (readMenuBar != null) {
						width = readMenuBar.mMaxValue;
						height = readMenuBar.mMinValue;
						progress = readMenuBar.mCurProgress;
					}
					readMenuBar = new ReadMenu_Bar(getActivity() , book.getBookItem().mBookID,
							layoutCore.isCurtPageSupportWriteIdea(), isChapterPatch);
					readMenuBar.setProgress(width,height,progress);
					readMenuBar.isImmersive = isImmersive;
					// The add-to-shelf button shows only until case 18 sets addedToShelf, and only
					// when getBookName() is true.
					readMenuBar.setAddBkVisible(!addedToShelf && getBookName());
					String useTheme = ConfigMgr.getInstance().getReadConfig().mUseTheme;
					// Night state is derived from the theme name prefix, not stored separately.
					nightMode = useTheme.startsWith("theme_bg_yejian");
					readMenuBar.setNightCheck(nightMode);
					readMenuBar.setListenerBright(new ListenerBright() {
						{
							if (Boolean.FALSE) {
								System.out.println(Predicate.class);
							}
						}

						@Override
						public void onSwitchSys(boolean check) {
							// The branch reads the config after enableAutoBrightness has updated
							// it, so the brightness source follows the saved setting; the event
							// sends tg 1 or 0 accordingly.
							configChanger.enableAutoBrightness(check);
							if (ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness) {
								txtActivity.setBrightnessToSystem();
								ArrayMap<String, String> params = new ArrayMap<String, String>();
								params.put("tg", "1");
								BEvent.event("bkmu0703",params);
							} else {
								txtActivity.setBrightnessToConfig();
								ArrayMap<String, String> params = new ArrayMap<String, String>();
								params.put("tg", "0");
								BEvent.event("bkmu0703",params);
							}
						}

						@Override
						public void onSwitchNight(boolean on) {
							configChanger.enableNightMode(on, book.isFixedLayout());
							ArrayMap<String, String> params = new ArrayMap<String, String>();
							params.put("tg",on ? "1":"0");
							BEvent.event("bkmu0701",params);
						}

						@Override
						public void onChangeBright(float level) {
						}
					});
					readMenuBar.setMenuOpenCloseListener(new ReadMenu_Bar.MenuOpenCloseListener(){
						{
							if (Boolean.FALSE) {
								System.out.println(Predicate.class);
							}
						}

						@Override
						public void menuOpen(int menuId) {
							// Opening any menu clears the isLoading flag.
							if(isLoading){
								isLoading =false;
							}
						}

						@Override
						public void menuClose(int menuId) {

						}
					});
					setupReadMenuBar(readMenuBar);
					LOG.I("LOG", "----- mEnableShowSysBar:" +ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar);
					// When the system bar is hidden while reading, it is shown for the menu and
					// the bar is padded by the menu head height, or by the status bar height in
					// multi-window mode; onClosed hides it again.
					if(!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar){
						SystemBarUtil.setSystemBarEnabled(mSystemBarTint, true);
						txtActivity.showSystemStatusBar();
						if(!APP.isInMultiWindowMode){
							readMenuBar.setBarPadding(IMenu.MENU_HEAD_HEI);
						}else{
							readMenuBar.setBarPadding(getStatusBarHeight(getActivity()));
						}

					}
					readMenuBar.setMenus(IMenu.initReadMenu());
					// Captured when the menu is built, so the idea dialog quotes the page shown at
					// that moment, not at click time.
					final String pageContent = layoutCore.getPageContent();
					readMenuBar.setIdeaOnClickListener(new View.OnClickListener() {
						{
							if (Boolean.FALSE) {
								System.out.println(Predicate.class);
							}
						}

						@Override
						public void onClick(View v) {
							if (layoutCore.isHtmlFeePageCur()) {
								APP.showToast(com.vellelor.xincao.likan.R.string.book_pre_read_idea);
								return;
							}
							Bundle bundle = IdeaEditDialog.createArguments(
									pageContent,
									"",
									ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself,
									!(book == null || book.getBookItem() == null ||
											book.getBookItem().mBookID <= 0));
							saveIdeaState(bundle);
							ideaDialog = new IdeaEditDialog(getActivity(), new IdeaEditDialog.OnSaveListener() {
								{
									if (Boolean.FALSE) {
										System.out.println(Predicate.class);
									}
								}

								@Override
								public void onSave(String summary, String content, boolean onlyForFriends) {
									// The dialog closes and the text is saved even for an empty
									// summary; an idea is added only when the summary is
									// non-empty.
									mControl.dissmiss(900000002);
									saveIdeaText(summary, content, onlyForFriends);
									if(TextUtils.isEmpty(summary)){
										return;
									}
									addIdea(summary, content, onlyForFriends);
								}
							},bundle);
							ideaDialog.show();
							ArrayMap<String, String> params = new ArrayMap<String, String>();
							params.put("way", "0");
							BEvent.event("bkmu_idea", params);
							if (mControl.canCloseMenu()) {
								mControl.dissmiss(900000000);
							}
						}
					});
					readMenuBar.setListenerWindowStatus(new ListenerWindowStatus() {
						{
							if (Boolean.FALSE) {
								System.out.println(Predicate.class);
							}
						}

						@Override
						public void onOpened(int id) {

						}

						@Override
						public void onClosed(int id) {
							if(!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar){
								SystemBarUtil.setSystemBarEnabled(mSystemBarTint, false);
								txtActivity.hideSystemStatusBar();
							}
							// The navigation bar is closed only if window 900000001 is not showing
							// and the activity is still alive.
							if (!mControl.isShowing(900000001) && getActivity() != null && !getActivity().isFinishing()) {
								SystemBarUtil.closeNavigationBar(getActivity());
							}
						}
					});
					readMenuBar.setListenerMenuBar(new ListenerMenuBar() {
						{
							if (Boolean.FALSE) {
								System.out.println(Predicate.class);
							}
						}

						@Override
						public void onMenuBar(int which, int id, int c, int x) {
							switch (id) {
								case 1:
									BEvent.event("bkmu01");
									mControl.dissmiss(which);
									// Back-exit runs 100 ms after the dismiss is issued, not in
									// the same pass.
									getHandler().postDelayed(new Runnable() {
										{
											if (Boolean.FALSE) {
												System.out.println(Predicate.class);
											}
										}

										@Override
										public void run() {
											handleBackExit();
										}
									},100);
									break;
								case 2:
									BEvent.event("bkmu02");
									showSearchWindow();
									break;
								case 3:
									// Bookmarks are refused on fee pages, chapter-patch-only pages
									// and temporary chapters.
									if (layoutCore.isHtmlFeePageCur() || layoutCore.isOnlyContainChapterPatchCur() || layoutCore.isTempChapterCur()) {
										APP.showToast(com.vellelor.xincao.likan.R.string.book_pre_read_book_mark);
										return;
									}
									BEvent.event("bkmu03");
									TaskMgr.getInstance().addFeatureTask(7);
									// An existing mark at this spot gets the same failure toast as
									// a failed add.
									if (book.isMarkExists(null, 0, 0)) {
										APP.showToast(getResources().getString(com.vellelor.xincao.likan.R.string.toast_read_add_mark_fail));
									} else {
										if (book.addBookMark(null, 0, 0)) {
											if (highLighter != null) {
												highLighter.setBookMarks(book.getBookMarkList());
											}
											// The page is redrawn unless effect mode is 3 in
											// single-page layout.
											if (layoutCore.getcurrentEffectMode() != 3 || layoutCore.isTwoPage()) {
												layoutCore.onRefreshPage(false);
											}
										} else {
											APP.showToast(getResources().getString(com.vellelor.xincao.likan.R.string.toast_read_add_mark_fail));
										}
									}
									SystemBarUtil.closeNavigationBar(getActivity());
									break;
								case 4: {
									BEvent.event("func_more");

									// Horizontal offset in dp for the more-menu: 150, or 170 on
									// screens with density 1.5 or lower, converted to pixels
									// before use.
									int xadd = 150;
									if (getResources().getDisplayMetrics().density <= 1.5) {
										xadd = 170;
									}
									int xx = Util.dipToPixel(APP.getAppContext(), xadd);
									new MarkMenuWindow(book).show(getActivity(), mControl, this,
											book != null && !book.isFixedLayout() && book.getBookItem().mBookOverStatus == 0 && book.getBookItem().mBookID != 0,
											isDictVisible, true, true, x, xx, highLighter.currPageIsHasBookMark(), true,(book.getBookItem().mBookID != 0),book.getBookItem().mBookID != 0);
									break;
								}
								case 6:
									mControl.dissmiss(which);
									((ReadFeePresenter)mPresenter).onPackOrderClick();
									break;
								case 8:
									if(book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0){
										// Resets this book's recent circle count to 0 before
										// opening, only for a positive book id.
										SPHelper.getInstance().setInt("circle_recent_count" + book.getBookItem().mBookID, 0);
									}
									openBbsFromMenu();
									break;
								case 9:
									mControl.dissmiss(which);
									// Read-aloud is refused in free-ad mode; otherwise it starts
									// only after the chapter check passes.
									if (isFreeAdMode()) {
										APP.showToast(getResources().getString(com.vellelor.xincao.likan.R.string.free_mode_not_support,"语音朗读"));
										return;
									}
									runAfterChapterCheck(new Runnable() {
										{
											if (Boolean.FALSE) {
												System.out.println(Predicate.class);
											}
										}

										@Override
										public void run() {
											if (shouldShowBookRelationTip()) {
												showReadTypeDialog();
											} else {
												startTts();
											}
										}
									});
									try {
										ArrayMap<String, String> params = new ArrayMap<>();
										params.put("page_type", "reading");
										params.put("page_name", book.getBookItem().mName);
										params.put("page_key", pageKey);
										params.put("cli_res_type", "treader");
										params.put("cli_res_name", "真人朗读");
										params.put("block_type", "window");
										params.put("block_name", "tts弹窗");
										BEvent.clickEvent(params, true, null);
									} catch (Throwable e) {
										// statistics failures do not affect reading
									}
									break;
								case 10:
									BEvent.event("check_issues");
									openReportPage(which);
									break;
								case 11:
									SystemBarUtil.closeNavigationBar(getActivity());
									break;
								case 12: {
									ArrayMap<String, String> map = new ArrayMap<>();
									map.put("pos", String.valueOf(BID.MenuPosition.bookview_top_menu.ordinal()));
									map.put("bid", String.valueOf(book.getBookItem().mBookID));
									map.put("cid", String.valueOf(layoutCore.getChapIndexCur() + 1));
									map.put("type", "book");
									BEvent.event("bkReward", map);
									String url = URL.URL_BOOK_REWARD + book.getBookItem().mBookID + "&pk=client_reReward&type=book";
									OnlineNavigator.startWebPageImmediate(getActivity(), url, false, false);
									break;
								}
								case 14: {
									SPHelper.getInstance().setIdeaSwitch(false);
									scheduleRefreshPage();
									ArrayMap<String, String > params = new ArrayMap<String, String>();
									params.put("tg","0");
									BEvent.event("bkmu_hide",params);
									break;
								}
								case 15: {
									SPHelper.getInstance().setIdeaSwitch(true);
									// Turning ideas back on reloads them for chapterIndex + 1,
									// e.g. 4 gives 5; with the initial -1 it passes 0.
									ideaManager.refreshIdeas(chapterIndex + 1, ideaChangeListener);
									scheduleRefreshPage();
									ArrayMap<String, String > params = new ArrayMap<String, String>();
									params.put("tg","1");
									BEvent.event("bkmu_hide",params);
									break;
								}
								case 16: {
									BEvent.event("bkmu03");
									TaskMgr.getInstance().addFeatureTask(7);
									ArrayList<BookMark> bms = new ArrayList<BookMark>();
									// Collects every mark whose position lies on the current page;
									// nothing changes when none do.
									for (BookMark bm : highLighter.getBookMarks()) {
										if (layoutCore.isPositionInCurPage(bm.mPositon)) {
											bms.add(bm);
										}
									}
									if (bms.size() > 0) {
										// On a failed delete the highlighter reloads the book's
										// list so its marks match what is stored.
										if (book.deleteBookMarks(bms)) {
											highLighter.getBookMarks().removeAll(bms);
											onBookMarksDeleted(bms);
										} else {
											highLighter.setBookMarks(book.getBookMarkList());
										}

										if (layoutCore.getcurrentEffectMode() != 3 || layoutCore.isTwoPage()) {
											layoutCore.onRefreshPage(false);
										}
									}
									SystemBarUtil.closeNavigationBar(getActivity());
									break;
								}
								case 18: {
									addedToShelf = true;
									APP.showToast(APP.getString(com.vellelor.xincao.likan.R.string.toast_add_bookshelf_success));
									ArrayMap<String ,String> map = new ArrayMap<String, String>();
									map.put("page_type","reading");
									map.put("page_key", String.valueOf(book.getBookItem().mBookID));
									map.put("cli_res_type","fn_join_bookshelf");
									PluginRely.clickEvent(map,true,null);
									if(mChapSerialBook != null)
									mChapSerialBook.reloadChapter();
									break;
								}
								case 21:
									// Login comes first; without push enabled and with the dict
									// hidden, the fee-dialog path runs instead of the bottom ad.
									if (!PluginRely.isLoginSuccess()) {
										PluginRely.login(getActivity());
										return;
									}
									if (!PushUtils.isPushEnabled() && !isDictVisible) {
										getCheckFeeDialogTimeKey();
										return;
									}
									loadBottomAd();
									break;
								case 22:
									hideMenu();
									break;
								case 38:
									mControl.dissmiss(which);
									openSendGiftPage();
									break;
								case 39: {
									mControl.dissmiss(which);
									FreeControl.getInstance().jump2Order();
									ArrayMap map1 = new ArrayMap();
									map1.put("page_type", "reading");
									if (book != null &&  book.getBookItem() != null) {
										map1.put("page_name", book.getBookItem().mName);
										map1.put("page_key", book.getBookItem().mBookID);
									}
									map1.put("cli_res_type", "open_vip");
									BEvent.clickEvent(map1, true, null);
									break;
								}
								case 42:
									KnowledgeManager.getInstance().showTipsDialog(getActivity());
									layoutCore.setOpenGraphKeywordMode(KnowledgeManager.getInstance().isEntityEnabled());
									scheduleRefreshPage();
									break;
								case 43:
									if(!TextUtils.isEmpty(pageKey)){
										Bundle bundle = new Bundle();
										bundle.putString("bookid", String.valueOf(pageKey));
										PageRouter.startPage(getActivity(), "plugin://pluginwebdiff_bookdetail/BookDetailFragment", bundle, -1, true);
									}
									break;
								default:
									break;
							}
							((ReadFeePresenter)mPresenter).openDriftBottle(id);
						}
					});
					readMenuBar.setIWindowMenu(new IWindowMenu() {
						{
							if (Boolean.FALSE) {
								System.out.println(Predicate.class);
							}
						}

						@Override
						public void onClickItem(MenuItem item, View view) {
							// A null item is ignored.
							if (item == null) {
								return;
							}
							switch (item.mId) {
							case 1:
								BEvent.event("bkmu12");
								showFontWindow();
								break;
							case 5:
								SystemBarUtil.closeNavigationBar(getActivity());
								// The catalog opens 200 ms after the navigation bar is closed.
								getHandler().postDelayed(new Runnable() {
									{
										if (Boolean.FALSE) {
											System.out.println(Predicate.class);
										}
									}

									@Override
									public void run() {
										BEvent.event("bkmu_catalog");
										showChapterList(false);
									}
								},200);
								break;
							case 6:
								showReadProgress();
								break;
							case 7:
								openReaderSetting();
								break;
							case 3:
								if(book != null && book.getBookItem() != null){
									SettingsEventReporter.clickWithBlock("reading",book.getBookItem().mName, pageKey, "light", "亮度","button_bar","底部按钮栏",null);
								}
								showBrightnessWindow();
								break;
							case 14:
								toggleNightMode();
								break;
							case 9:
								toggleScreenDirection();
								break;
							default:

								break;
							}

						}

						@Override
						public void onLongClickItem(MenuItem item, View view) {

						}

					});
					readMenuBar.setIRedPointListener(new WindowMenu_Bar.IRedPointListener() {
						{
							if (Boolean.FALSE) {
								System.out.println(Predicate.class);
							}
						}

						@Override
						public void onViewShow(int id, View rootView) {
							switch (id) {
								case 9:
									String downloadPath = FileDownloadConfig
											.getDownloadFullPath("plugin_tts");
									FileDownload fileDownload = FileDownloadManager.getInstance().getTask(
											downloadPath);
									float localVersion = SPHelperTemp.getInstance().getFloat("tts_plug_version", 0);
									ZipPluginInstaller installer = new ZipPluginInstaller("plugin_tts");
									//  判断是否需要显示更新点
									double netVersion = PluginUtil.getPluginNewestVersion("plugin_tts");
									// The red point shows only when a download task exists, the
									// server version is newer than the local one (0 if never
									// stored), and the installer reports an update.
									if(fileDownload != null && (localVersion < netVersion && installer.hasUpdate(netVersion))){
										rootView.setVisibility(View.VISIBLE);
									}else{
										rootView.setVisibility(View.GONE);
									}
									break;
								case 4:
									DriftBottleConn driftBottleConn = Injection.provideDriftBottle();
									// The red point shows when MarkMenuWindow counts unread items,
									// when the first knowledge tip is due with unread items and
									// knowledge off, or when there are drift bottle messages.
									if (MarkMenuWindow.getRedPointCount(getUnreadCount()) > 0 || (getUnreadCount() > 0
											&& KnowledgeManager.getInstance().isFirstShow() && !KnowledgeManager.getInstance().isKnowledgeEnabled())
											|| driftBottleConn != null && driftBottleConn.getMsgCount() > 0) {
										rootView.setVisibility(View.VISIBLE);
									} else {
										rootView.setVisibility(View.GONE);
									}
									break;
							}
						}
					});
					readMenuBar.setAudioShowClickListener(new PlayTrendsView.IEventListener() {
						{
							if (Boolean.FALSE) {
								System.out.println(Predicate.class);
							}
						}

						@Override
						public void onFirstVisible() {
							// The exposure event is sent once per fragment, since
							// isLoadingRecommend is never reset here.
							if (!isLoadingRecommend) {
								Map<String, String> params = new ArrayMap<String, String>();
								params.put("page_type","reading");
								params.put("page_key", getBookIdString());
								params.put("cli_res_type","expose");
								params.put("block_type", "fn_play");
								BEvent.showEvent(params,true,null);
								isLoadingRecommend = true;
							}
						}

						@Override
						public void onClick() {
							Map<String, String> params = new ArrayMap<String, String>();
							params.put("page_type","reading");
							params.put("page_key", getBookIdString());
							params.put("cli_res_type","fn_play");
							BEvent.clickEvent(params,true,null);
						}
					});
					// The bar is shown first; the magazine flag and pack-order button are set on
					// the bar already shown.
					mControl.show(900000000, readMenuBar);
					readMenuBar.isMagazine(book.getBookItem().mResourceType == 1);
					// Pack-order button only for item types 10 and 24, and never in free mode.
					if ((book.getBookItem().mType == 10)
							|| (book.getBookItem().mType == 24)) {
						if(!FreeControl.getInstance().isCurrentFreeMode()) {
							readMenuBar.VISIBLEPackOrder();
						}
					}
					contentFrame.postDelayed(new Runnable() {
						{
							if (Boolean.FALSE) {
								System.out.println(Predicate.class);
							}
						}

						@Override
						public void run() {
							if (book == null || book.getBookItem() == null
									|| book.getBookItem().mBookID == 0) {
								return;
							}
							// Gift guide: skipped once "guide_send_gift" is set, for
							// non-chapter-patch books, and while the gift entry is hidden; a null
							// bar does not block it.
							if (SPHelperTemp.getInstance().getBoolean("guide_send_gift", false)){
								return;
							}
							int isChapterPatch = book instanceof ChapterPatchBook && ((ChapterPatchBook) book).hasDmRequest() ?1:0;
							if(isChapterPatch == 0 ){
								return;
							}
							if (readMenuBar != null && !readMenuBar.isGiftShown()){
								return;
							}
								if (mGuideUI == null) {
									mGuideUI = new GuideUI();
								}
								mGuideUI.postShow(getActivity(), contentFrame, "guide_send_gift");
						}
					}, 200);
					// Set on every rebuild, because a new bar is created each time the menu opens.
					if(isFreeAdMode()){
						readMenuBar.showFreeAdButton();
					}else{
						readMenuBar.hideFreeAdButton();
					}
				}
			}, isImmersive ? 100: 0);

		}
	}
}

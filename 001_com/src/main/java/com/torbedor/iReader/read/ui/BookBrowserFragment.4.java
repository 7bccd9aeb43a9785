package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.support.v4.util.ArrayMap;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import com.android.internal.util.Predicate;
import com.torbedor.ad.AdManager;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.chapserialbook.ChapSerialBookManager;
import com.torbedor.iReader.chaprec.BookRecCard;
import com.torbedor.iReader.chaprec.ChapterRec;
import com.torbedor.iReader.chaprec.RecommendCardManager;
import com.torbedor.iReader.core.ebk3.Ebk3ResourceManager;
import com.torbedor.iReader.core.ebk3.EbkDownloadManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.IdeaEditDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.knowledge.widget.KnowledgeFloatView;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.online.OnlineBookManager2;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.read.Tts.TtsUiListener;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ReadOnHelper;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReadFeePresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowManager;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.ReOrderListener;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.iReader.voice.entity.Relation;
import com.torbedor.iReader.voice.media.VoicePlayer;
import bookinfo.BookInfoProvider;
import app.gift.GiftResponse;
import app.readorder.OrderDispatcher;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import knowledge.KnowledgeManager;
import org.json.JSONObject;

public class BookBrowserFragment extends BaseFragment<ReadFeePresenter> implements JNIChapterGraphKeywordCallback,
JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {

	public static boolean sGlobalFlag;
	public static boolean sConfigChanged;
	private boolean isFinishedFlag;
	private String adId;
	private boolean mNeedRestoreView;
	private HighLighter highLighter;
	private TtsController tts;
	private BackPressHandler mBackPressHandler;
	private ReadHelper mReadHelper;
	private CountDownTimer mCountDownTimer;
	private View.OnKeyListener mKeyListener;
	private IdeaManager ideaManager;
	private IdeaEditDialog ideaDialog;
	private Relation relation;
	private ConfigChangeObserver ideaChangeListener;
	private boolean mChapterChanged;
	private boolean mMenuVisible;
	private ChapterPopup chapterPopup;
	private AdController adController;
	private AdHelper adHelper;
	private BookInfoProvider mBookInfoProvider;
	private LayoutInflater mInflater;
	private WindowCustomBackgroundTheme customBackgroundWindow;
	private GuideUI mGuideUI;
	private GalleryManager mGalleryManager;
	private boolean mAutoScrollPending;
	public boolean mKeepTempBook;
	private IAdView mTopAdView;
	private IAdView mBottomAdView;
	private IAdView bannerAdView;
	private IAdView chapterStartAdView;
	private IAdView footerAdView;
	private IAdView bottomAdView;
	private AdFrameLayout mAdFrameLayout;
	private LinearLayout mBottomLayout;
	private ChapSerialBookManager mChapSerialBook;
	private KnowledgeFloatView knowledgeFloatView;
	private RecommendCardManager chapRecommend;
	private boolean isBookOpening;
	private boolean mTouchMoved;
	private Activity_BookBrowser_TXT txtActivity;
	private boolean addedToShelf;
	private AbsWindow mCurrentWindow;
	private ReadDuration mReadDuration;
	private AdProxy mAdProxy;
	private IAdView chapterStartAdViewSecond;
	private IAdView bottomAdView2;
	private CommonWindow commonWindow;
	private WindowWebView mWebWindow;
	public LayoutCore layoutCore;
	public ConfigChanger configChanger;
	public BookView bookView;
	public BaseBook book;
	public String bookPath2;
	public BookRecCard chapterRecord;
	private boolean mLoaded;
	private boolean isExiting;
	private int mOrientation;
	private float mLastX;
	private boolean mStarted;
	private boolean mStopped;
	private int mLastChapter = -1;
	private Time mTime = new Time();
	public MotionEvent lastMotionEvent = null;
	private boolean isFirstLayout = true;
	private ArrayMap<String, String> mStatParams = new ArrayMap<>();
	private int chapterIndex = -1;
	private boolean isSearchActive = false;
	/**
	 * -1 means no chapter is pending; it is reset to -1 after purchase and search results.
	 */
	private int mPendingChapter = -1;
	private int mPendingPosition = -1;
	boolean mInitialized = false;

	// Keys of the data passed back by web window callbacks
	class WebCallbackKeys {
		static final String KEY_CALLBACK = "callback";
		static final String KEY_DATA = "data";
		static final String KEY_BEFORE_CLOSE = "before_close";
		static final String KEY_LOCATION = "location";

		WebCallbackKeys() {
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}
	}

	// Reflective access to WindowManager.LayoutParams#buttonBrightness
	static class ButtonBrightnessHelper {
		private static Field buttonBrightnessField;

		ButtonBrightnessHelper() {
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}

		/**
		 * The field lookup is cached after the first success, so later calls skip reflection. A
		 * failed lookup is logged, returns false and is retried on the next call.
		 */
		static boolean isSupported() {
			if (buttonBrightnessField != null) {
				return true;
			}
			try {
				buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
				return true;
			} catch (ClassNotFoundException e) {
				LOG.e(e);
			} catch (NoSuchFieldException e) {
				LOG.e(e);
			}
			return false;
		}

		/**
		 * Does nothing until isSupported() has found the field, so that must be called first.
		 */
		static void setButtonBrightness(WindowManager.LayoutParams params, float brightness) {
			if (buttonBrightnessField == null) {
				return;
			}
			try {
				buttonBrightnessField.setFloat(params, brightness);
			} catch (IllegalArgumentException e) {
				LOG.e(e);
			} catch (IllegalAccessException e) {
				LOG.e(e);
			}
		}
	}

	class OpenCancelListener implements APP.ProgressCancelListener {
		OpenCancelListener() {
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}

		@Override
		public void onCancel(Object paramObject) {
			// Cancelling the open progress records fail code 2 and closes the activity.
			BookBrowserFragment.this.setOpenFailCode(2);
			BookBrowserFragment.this.getActivity().finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		KnowledgeManager.getInstance().clear();
		BookCityWindowManager.getInstance().setReOrderListener((ReOrderListener) null);
		ReadUiManager.getInstance().release();
		GlobalObserver.getInstance().unRegisterEpubFontSwitchObserver(this);
		unregisterFreeAdReceiver();
		if (highLighter != null) {
			highLighter.recycle();
		}
		if (tts != null) {
			tts.stop(BID.TTSStopBy.notRecord, true);
		}
		// The layout core is closed before the read state is saved below.
		if (layoutCore != null) {
			layoutCore.close();
		}
		if (mControl != null) {
			// 释放Control
			mControl.clear();
		}

		dismissAdView();
		txtActivity.setBrightnessToSystem();// 设置屏幕亮度为系统默认

		if (tts != null) {
			tts.unregisterMediaReceiver();
			tts.clearNotification();
			tts.setUiListener((TtsUiListener) null);
		}
		if (ideaManager != null) {
			ideaManager.release(chapterIndex);
		}
		ideaManager = null;
		ideaChangeListener = null;
		// 保存阅读进度
		if (book != null) {
			book.setIdeaCallbackRef((WeakReference) null);
			// Progress is saved as 0 when the book has no book item.
			float present = 0.0f;
			if (book.getBookItem() != null) {
				present = book.getBookItem().mReadPercent;
			}
			ReadOnHelper.saveReadState(getBookIdInt(), -1, getChapterId(), 0, getBookName2(), present, bookPath2);
		}
		// An exception from unregistering is swallowed so the remaining teardown still runs.
		try {
			ActionManager.unregisterBroadcastReceiver(actionReceiver);
		} catch (Exception exception) {
		}
		FeeManager.getInstance().clearExtraInfo();
		if (bottomAdView2 != null)
			bottomAdView2.onDestroy();
		if (mTopAdView != null)
			mTopAdView.onDestroy();
		if (bannerAdView != null)
			bannerAdView.onDestroy();
		if (mBottomAdView != null)
			mBottomAdView.onDestroy();
		if (chapterStartAdView != null)
			chapterStartAdView.onDestroy();
		if (footerAdView != null)
			footerAdView.onDestroy();
		if (bottomAdView != null)
			bottomAdView.onDestroy();
		if (chapterStartAdViewSecond != null)
			chapterStartAdViewSecond.onDestroy();
		if (mChapSerialBook != null)
			mChapSerialBook.release();
		AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
		if (adProxy != null)
			adProxy.updateShowRewardVideoInterval(2);
		dismissExitDialog();
		if (chapRecommend != null) {
			chapRecommend.clear();
			chapRecommend = null;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 有按键动作屏幕亮屏
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			txtActivity.restScreenOn();
		}
		// Back in immersive mode while this window is showing dismisses it first, then exits 100
		// ms later; the key is consumed either way.
		if (event.getAction() == KeyEvent.ACTION_DOWN && mControl.isShowing(900000000)
				&& isImmersive3() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			mControl.dissmiss(900000000);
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
			}, 100);
			return true;
		}
		// While the guide is showing, back only dismisses it, and other keys are consumed here as
		// well, so they never reach the controls.
		if (mGuideUI != null && mGuideUI.isShowing()) {
			// 当教程展现时 先处理返回键关闭教程
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				mGuideUI.dismiss();
				return true;
			} else if (tts.isPlayerReady() && (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) || (mGuideUI != null && mGuideUI.isShowing())) {
				return true;
			}
		}
		// The control gets the key before default dispatch and can consume it.
		if (mControl.dispathKey(event)) {
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// While VoicePlayer reports play state 3, key downs are not handled here at all.
		if (VoicePlayer.getInstance().getPlayState() == 3) {
			return false;
		}

		// 画廊handler
		if (mGalleryManager != null && mGalleryManager.onKeyEvent(keyCode, event)) {
			return true;
		}
		if (adController != null && adController.onKeyEvent(keyCode, event)) {
			return true;
		}
		if (chapterPopup != null && chapterPopup.onKeyEvent(keyCode, event)) {
			return true;
		}
		if (adHelper != null && adHelper.isEnabled() && adHelper.onKeyEvent(keyCode, event)) {
			return true;
		}
		// web窗体回退
		if (mWebWindow != null && mWebWindow.canGoBack()) {
			mWebWindow.goBack();
			return true;
		}
		// alert窗体处理
		if (commonWindow != null && commonWindow.isShown()) {
			BookCityWindowManager.getInstance().removeWindow(4, commonWindow);
			return true;
		}
		// 处理退出
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mBackPressHandler != null
				&& mBackPressHandler.canHandle()){
			mBackPressHandler.handle();
			return true;
		}
		// 章节完本广告窗口
		if (chapterStartAdView != null && ((View) chapterStartAdView).onKeyDown(keyCode, event)) {
			return true;
		}
		if (mKeyListener != null) {
			// The key listener receives both down and up events; a consumed down also schedules
			// the audio check.
			boolean onKey = mKeyListener.onKey(null, keyCode, event);
			if (onKey) {
				postCheckShowAudio();
				return onKey;
			}
		}
		// 弹出搜索
		if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
			// The search window opens only when no other window is shown; the key still reaches
			// the default handling.
			if (!mControl.hasShowWindow())
				showSearchWindow();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if (chapterPopup != null && chapterPopup.onKeyUp(keyCode, event)) {
			return true;
		}
		// 章节完本广告窗口
		if (chapterStartAdView != null && ((View) chapterStartAdView).onKeyUp(keyCode, event)) {
			return true;
		}
		if (mKeyListener != null) {
			boolean onKey = mKeyListener.onKey(null, keyCode, event);
			if (onKey) {
				return onKey;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	private float mBrightness;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// The down position is kept on every touch, and each touch keeps the screen on.
			mBrightness = ev.getY();
			txtActivity.restScreenOn();
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			if (mControl == null || !mControl.hasShowMenu()) {
				postCheckShowAudio();
			}
		}
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			// Selection is cleared on release only if message 8000 was still pending.
			if (getHandler() != null && getHandler().hasMessages(8000)) {
				getHandler().removeMessages(8000);
				clearSelection();
			}
		}
		// The highlight view receives every event while highlighting, in addition to normal
		// dispatch.
		if (mHighLightView != null && mHighLightView.isHighlighting()) {
			mHighLightView.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	private ViewHighLight mHighLightView;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Unless a case returns early, every result also falls through to the 8449 check,
		// updateSystemBar and reloadChapterFeeHtml(-2) below.
		switch (requestCode) {
			case 9:
				applyReadConfig();
				disableTouchAndKey();
				// The static flag stays set after this fragment is gone.
				sConfigChanged = true;
				bookView.requestRender();
				if (customBackgroundWindow != null) {
					customBackgroundWindow.resetCurrentTheme();
					WindowReadFont w = (WindowReadFont) mControl.getWindow(900000001);
					if (w != null) {
						w.changeThemeSelected(customBackgroundWindow.getCustomSummary());
					}
				}
				break;
			case 17:
			case 18:
				applyReadConfig();
				hideNavigationBar();
				disableTouchAndKey();
				sConfigChanged = true;
				bookView.requestRender();
				bookView.requestLayout();
				break;
			case 4096:
				// A result of 0 is Activity.RESULT_CANCELED: auto scroll and TTS stop, and the
				// reader closes unless a book is still opening.
				if (resultCode == 0) {
					layoutCore.onStopAutoScroll();
					if (mAutoScrollPending && isFirstLayout) {
						getHandler().sendEmptyMessage(627);
						mAutoScrollPending = false;
					}
					tts.stop(BID.TTSStopBy.fee, true);
					if (mControl.isShowing(900000004))
						mControl.dissmiss(900000004);
					if (isSearchActive) {
						isSearchActive = false;
						mPendingChapter = -1;
						if (!isSpecialBookType() || (!isBookOpening))
							finish();
						// Returning here skips the shared reset below and the system bar and fee
						// refresh after the switch.
						return;
					}
					if (!isBookOpening)
						finish();
				} else if (resultCode == Activity.RESULT_OK) {
					boolean wholeBook = false;
					if (data != null)
						wholeBook = data.getBooleanExtra("downloadWholeBook", false);
					if (wholeBook)
						downloadChapterPack();
					if (isSearchActive && !isSpecialBookType())
						PluginRely.mRefreshBookDetail = true;
					startEpubOrderTask(isSearchActive, mPendingChapter);
					// The wholeBook flag is reused to carry "from_login"; chapters are bought only
					// when that extra is true.
					if (data != null)
						wholeBook = data.getBooleanExtra("from_login", false);
					if (wholeBook)
						buyChapters(0);
					if (mBookInfoProvider != null)
						OrderDispatcher.getInstance().attachTaskListener(getBookIdString(), getReadInfo());
				}
				// Search state and the pending chapter are cleared after every other result, and
				// the next layout is treated as the first again.
				isSearchActive = false;
				mPendingChapter = -1;
				isFirstLayout = true;
				break;
			case 8451:
				layoutCore.onStopAutoScroll();
				if (isSearchActive) {
					// -1 is Activity.RESULT_OK; any other result ends the search and may close the
					// reader.
					if (-1 == resultCode) {
						getHandler().sendEmptyMessage(413);
					} else {
						isSearchActive = false;
						mPendingChapter = -1;
						if (!isSpecialBookType() || (!isBookOpening))
							finish();
					}
					return;
				}
				break;
			case 8457:
				if (Activity.RESULT_OK == resultCode) {
					if (data != null) {
						String gift = data.getStringExtra("gift");
						if (gift != null) {
							try {
								// Missing JSON keys become 0 or an empty string through
								// optInt/optString. A malformed payload is ignored, and no gift is
								// shown.
								JSONObject json = new JSONObject(gift);
								GiftResponse.ReceivedGift mReceivedGift = new GiftResponse.ReceivedGift();
								mReceivedGift.giftId = json.optInt("gift_id");
								mReceivedGift.image = json.optString("image");
								mReceivedGift.userName = json.optString("user_name");
								mReceivedGift.userNick = json.optString("user_nick");
								mReceivedGift.commentStyle = json.optInt("comment_style");
								mReceivedGift.defaultComment = json.optString("default_comment");
								mReceivedGift.giftName = json.optString("gift_name");
								mReceivedGift.arc = json.optInt("arc");
								onGiftReceived(mReceivedGift);
							} catch (Exception e) {
							}
						}
					}
				}
				break;
			case 12289:
				if (KnowledgeManager.getInstance().isKnowledgeEnabled()) {
					KnowledgeManager.getInstance().showLeadDialog(getActivity());
				}
				if (layoutCore != null) {
					layoutCore.exitHighlight();
				}
				// Both result code 12290 and a non-null intent are needed before jumping.
				if (resultCode == 12290 && knowledgeFloatView != null) {
					if (data != null) {
						setKnowledgeFloatVisible(true);
						if (layoutCore != null) {
							knowledgeFloatView.setTag(layoutCore.getPosition());
						}
						// Falls back to the current chapter when the extra is absent.
						final int jumpChapter = data.getIntExtra("intent_key_knowledge_jump_chap",
								getCurrentChapterId());
						if (layoutCore != null && getHandler() != null) {
							getHandler().postDelayed(new Runnable() {
								{
									if (Boolean.FALSE) {
										System.out.println(Predicate.class);
									}
								}

								@Override
								public void run() {
									// layoutCore is checked again because it may be gone when the
									// 200 ms delay runs. The chapter is passed minus one: an extra
									// of 5 calls onGotoChap(4).
									if (layoutCore != null)
										layoutCore.onGotoChap(jumpChapter - 1);
								}
							}, 200);
						}

					}
				}
				break;
			case 28672:
				if (resultCode == Activity.RESULT_OK && ideaDialog != null) {
					if (ideaDialog.isShowing()) {
						if (ideaDialog.submitted) {
							ideaDialog.submit();
						}
					}
				}
				break;
			case 36866:
				if (Activity.RESULT_OK == resultCode) {
					loadBottomAd();
				}
				break;
			case 37683:
				if (chapterRecord == null || chapterRecord.recommendBean == null || chapterRecord.recommendBean.getChapterInterval() <= 0
						|| chapterRecord.recommendBean.getBooks() == null || chapterRecord.recommendBean.getBooks().size() == 0)
					return;
				// The static index is read once and immediately reset to -1, so each
				// recommendation result is acted on at most once; a negative index means there is
				// nothing to update.
				int position = BookRecCard.INVALID_INDEX;
				BookRecCard.INVALID_INDEX = -1;
				if (position >= 0) {
					ChapterRec.LocalBookRecommendBean.BooksBean bookBean = BookRecCard.getBookByChapter(position, chapterRecord.recommendBean);
					if (bookBean != null) {
						boolean isInDB = false;
						// A book with a relation id counts as on the shelf if either its own id or
						// the related id is in the database.
						if(bookBean.getRelationBookId()>0){
							if (DBAdapter.getInstance().queryBookIDIsExist(bookBean.getId())
									|| DBAdapter.getInstance().queryBookIDIsExist(bookBean.getRelationBookId())) {
								isInDB = true;
							}
						}else{
							isInDB = DBAdapter.getInstance().queryBookIDIsExist(bookBean.getId());
						}

						// Skips the chapter reload and page refresh when the stored shelf flag
						// already matches the database.
						if (bookBean.isAddShelf() == isInDB)
							return;
						bookBean.setAddShelf(isInDB);
						if (layoutCore != null) {
							layoutCore.reloadChapterPatchItem(false);
							scheduleRefreshPage();
						}
					}
				}
				break;
			default:
				break;
		}

		// This checks the result code for every request code, not just one case. The position id
		// joins book id and chapter index: book 123 at chapter 4 gives "123_pos_4".
		if (resultCode == 8449) {
			ArrayMap<String, String> parameters = DeviceInfor.getBaseParams(getActivity());
			parameters.put("p1", Account.getInstance().getUserId());
			parameters.put("user", Account.getInstance().getUserName());
			int adType = 1;
			parameters.put("type", String.valueOf(adType));
			parameters.put("adid", adId);
			parameters.put("posid", book.getBookItem().mBookID + "_pos_" + book.getCurrentChapterIndex());
			AdManager.getInstance().reportLog(getActivity(), 4, parameters);
		}

		updateSystemBar();

		reloadChapterFeeHtml(-2);
	}

	public boolean isAddedToShelf() {
		return addedToShelf;
	}

	/**
	 * True only for a new book opened on exit that is not kept, not in the database, whose
	 * download is unfinished, not paused for batch download, and not opened from the backup
	 * database.
	 */
	public boolean isUnsavedTempBook() {
		BookItem bookItem = null;
		if (book != null && book.getBookItem() != null)
			bookItem = DBAdapter.getInstance().queryBookIDWithoutPath(this.book.getBookItem().mBookID, book.getBookItem().mFile);

		boolean isPathTempBook = isExiting && book != null && book.isNewBook();
		if (isPathTempBook && !mKeepTempBook && bookItem == null) {
			String path = null;
			if (book != null) {
				bookItem = book.getBookItem();
			}
			if (bookItem == null) {
				// Without a book item, the fragment's hash code stands in as the download key, the
				// same key finish() uses.
				path = String.valueOf(this.hashCode());
			} else {
				path = bookItem.mFile;
			}
			boolean finished = EbkDownloadManager.getInstance().isFinished(path);
			boolean paused = Ebk3ResourceManager.getInstance().isPaused();
			// 未完成下载的书，并且不属于断点退出批量下载
			if (paused){
				return false;
			}else if (!finished && !ConfigMgr.getInstance().mBakDBBookOpening) {
				return true;
			}
		}
		return false;
	}

	public void setKnowledgeFloatVisible(boolean visible) {
		if (knowledgeFloatView != null)
			knowledgeFloatView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void finish() {
		try {
			if (tts != null) {
                tts.unregisterMediaReceiver();
            }
			// The exit logic runs only if no core exists, the book is open or the finished flag is
			// set; otherwise only the media receiver is dropped.
			if (layoutCore == null || layoutCore.isBookOpened() || isFinishedFlag) {

                if (confirmExitIfCached()) {
                    return;
                }

				OnlineBookManager2.getInstance().release();
				boolean isPathTempBook = isExiting && book != null && book.isNewBook();

				BookItem bookItem = null;
				if (book != null) {
					bookItem = book.getBookItem();
				}
				String path = bookItem == null ? String.valueOf(this.hashCode()) : bookItem.mFile;
				boolean finished = EbkDownloadManager.getInstance().isFinished(path);
				// A paused batch download only has its paused flag cleared, and the book is left
				// in place.
				if (isPathTempBook && !mKeepTempBook) {
					boolean paused = Ebk3ResourceManager.getInstance().isPaused();
					// 未完成下载的书，并且不属于断点退出批量下载
					if (paused){
						Ebk3ResourceManager.getInstance().setPaused(false);
					}else if (!finished) {
						BookItem item = null;
						if (bookItem != null) {
							item = DBAdapter.getInstance().queryBookIDWithoutPath(bookItem.mBookID, bookItem.mFile);
						}
						if (item != null) {
							// An unfinished temporary book that reached the database is deleted on
							// exit.
							DBAdapter.getInstance().deleteBook(item.mID);
						} else if (!ConfigMgr.getInstance().mBakDBBookOpening && !addedToShelf) {
							// 未加入书架时先询问
							showAddShelfDialog();
							return;
						}
					}
				}
				if(ReadFeePresenter.orderCache!=null){
					ReadFeePresenter.orderCache.clear();
				}
				exitReader();
			}
		} catch (Exception e) {
			APP.clearBookStatus();
			getActivity().finish();
		}
	}
}

package com.torbedor.iReader.bookshelf.ui;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.OpenBookSource;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.item.ShelfBookInfo;
import com.torbedor.iReader.bookshelf.manager.BookDeleteThread;
import com.torbedor.iReader.bookshelf.manager.BookFlagManager;
import com.torbedor.iReader.bookshelf.manager.TempAssetManager;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.core.ebk3.BlockDownloadListener;
import com.torbedor.iReader.core.ebk3.ChapDownload_Block;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.handwrite.engine.NoteEngine;
import com.torbedor.iReader.handwrite.engine.NoteInfo;
import com.torbedor.iReader.office.OfficeManager;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.ActivityBookBrowserNotebook;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_HTML;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.sign.ReadTimeLayout;
import com.torbedor.iReader.sign.SignListener;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfRecPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.NoticeBarController;
import com.torbedor.iReader.voice.media.PlayerEventAdapter;

import java.io.File;

public class BookShelfFragment extends BaseFragment<BookShelfRecPresenter> implements SignListener {

	public static boolean enabled = true;

	private static final Object LOCK = new Object();

	protected WindowControl windowControl;

	protected ZYDialog deleteDialog;

	protected ZYDialog secondaryDialog;

	public ShelfMode shelfMode = ShelfMode.Normal;

	FolderPagerAdapter folderPagerAdapter;

	private Point firstPoint;

	private BookImageView bookImageView;

	private OpenBookView openBookView;

	private boolean animating2 = false;

	private long animDuration2 = 150L;

	private BookDeleteThread bookshelfLoader;

	private ProgressDialogHelper progressDialogHelper;

	private BookItem2 selectedItem = null;

	private boolean allSelected = false;

	private TitleBar titleBar;

	private android.view.MenuItem menuItem;

	private LinearLayout dragBar;

	private ShelfBookInfo dragBookItem;

	private String commonFolderClass;

	private String currentFolderId;

	private ViewShelfHeadParent shelfHeadParent;

	private GuideUI guideUi2;

	private ViewGridBookShelf gridShelf;

	private LinearLayout bottomBar2;

	private ReadTimeLayout readTimeLayout;

	private int headTopOffset;

	private int mRowCount;

	private FrameLayout contentLayout;

	interface ShelfCallback {
		void onBegin();

		void onComplete();
	}

	private void showEmptyView() {
		// The empty-shelf view is built once and reused. Later calls only turn INVISIBLE back to
		// VISIBLE, so a view set to GONE stays hidden here.
		if (dragBar == null) {
			dragBar = new LinearLayout(APP.getAppContext());
			dragBar.setOrientation(LinearLayout.VERTICAL);
			dragBar.setGravity(Gravity.CENTER);
			// Multiply before dividing so the ratio isn't truncated to 0. A 1920 px tall display
			// adds 300 px and a 1280 px one adds 200 px, on top of mRowCount and headTopOffset.
			int paddingTop = mRowCount + headTopOffset + DeviceInfor.DisplayHeight() * 300 / 1920;
			dragBar.setPadding(0, paddingTop, 0, 0);
			ImageView noBookView = new ImageView(APP.getAppContext());
			noBookView.setImageResource(R.drawable.bookshelf_no_book_img);
			LinearLayout.LayoutParams noBookImgParam = new LinearLayout.LayoutParams(Util.dipToPixel2(APP.getAppContext(), 150), Util.dipToPixel2(APP.getAppContext(), 100));
			noBookImgParam.gravity = Gravity.CENTER_HORIZONTAL;
			dragBar.addView(noBookView, noBookImgParam);
			TextView noBookText = new TextView(APP.getAppContext());
			noBookText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
			noBookText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			noBookText.setText(getResources().getString(R.string.bookshelf_none_book_tip));
			noBookText.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams noBookTextParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			noBookTextParam.topMargin = Util.dipToPixel2(APP.getAppContext(), 3);
			dragBar.addView(noBookText, noBookTextParam);
			FrameLayout.LayoutParams dragBarParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			dragBarParam.gravity = Gravity.CENTER_HORIZONTAL;
			shelfHeadParent.addView(dragBar, dragBarParam);
		} else {
			if (dragBar.getVisibility() == View.INVISIBLE) {
				dragBar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * When everything is selected the title offers "cancel select all", otherwise "select all". It
	 * is only set when the text differs, so repeated calls don't reset the title.
	 */
	private void setSelectAllState(boolean selected) {
		allSelected = selected;
		if (allSelected) {
			if (titleBar != null && !getResources().getString(R.string.public_cancel_select_all).equals(titleBar.getTitle())) {
				titleBar.setTitle(R.string.public_cancel_select_all);
			}
		} else {
			if (titleBar != null && !getResources().getString(R.string.public_select_all).equals(titleBar.getTitle())) {
				titleBar.setTitle(R.string.public_select_all);
			}
		}
	}

	/**
	 * Checks run in order, and the first failing one returns false after showing its own dialog or
	 * action. selectedItem is set even when the book can't be opened.
	 */
	private boolean checkOpenable(final BookItem2 book) {
		selectedItem = book;
		// A shelf item with a non-zero state type is not opened. Tapping it toggles its task,
		// through BookSyncManager for type 29 and DownloadManager otherwise.
		if (selectedItem != null && selectedItem.shelfState.type != 0) {
			if (selectedItem.bookType == 29) {
				download.BookSyncManager.getInstance().toggleTaskStatus(selectedItem.uuid);
			} else {
				DownloadManager.getInstance().toggleTaskStatus(selectedItem.uuid);
			}
			markBooksByName(selectedItem.uuid, false);
			return false;
		}
		if (selectedItem != null && selectedItem.bookType == 29) {
			File file = new File(selectedItem.uuid);
			if (file.exists()) {
				NoteInfo info = NoteEngine.loadNoteInfo(selectedItem.uuid);
				if (info == null || info.dirPath > 2) {
					BookshelfDialogs.showNotebookOpenFailDialog((ActivityBase) getActivity(), selectedItem.uuid, info.title, info.fileName);
					return false;
				}
			}
		}
		// The backing file is missing. Types 26 and 27 skip this branch and go on to open. A book
		// with bookId 0 (other than type 29) gets a delete prompt, and any other book goes to the
		// presenter.
		if (selectedItem != null && !TextUtils.isEmpty(selectedItem.uuid) && !(new File(selectedItem.uuid).exists())) {
			if (!CartoonUtils.showOpeningFeeDialog(selectedItem.totalSize)) {
				if (selectedItem.bookType != 26 && selectedItem.bookType != 27) {
					if (book.bookId == 0 && selectedItem.bookType != 29) {
						showDeleteBookDialog(selectedItem.uuid, selectedItem.bookName, selectedItem.bookId);
					} else {
						mPresenter.handleBookItemClick(book);
						markBooksByName(book.uuid, false);
					}
					return false;
				}
			}
		}
		// PDF (type 12) and office types need their plugin installed before any reader can start.
		if (selectedItem != null && selectedItem.bookType == 12 && !PluginManager.isInstall("pluginwebdiff_pdf")) {
			ShelfIntentHandler.showPdfPluginDialog();
			return false;
		}
		if (selectedItem != null && FileItem.isOffice(selectedItem.bookType) && !PluginFactory.createPlugin("plugin_office").isInstall(0.0, false)) {
			ShelfIntentHandler.showOfficePluginDialog();
			return false;
		}
		return true;
	}

	/**
	 * Types 9 and 10 with an open-failure marker file ask the user whether to repair first. Button
	 * 11 repairs and any other button opens as usual.
	 */
	private void openWithFixCheck(final BookItem2 shelfItem, View view, OpenMode mode) {
		if(shelfItem == null){return;}
		if((shelfItem.bookType == 9 || shelfItem.bookType == 10)
				&& FILE.isExist(PATH.getBookNameCheckOpenFail(shelfItem.uuid))) {
			APP.showDialog(getString(R.string.title_fix_lastopen), getString(R.string.tips_lastopen_fail),R.array.alert_btn_fix_openfail, new IDefaultFooterListener() {
				{
					if (Boolean.FALSE) {
						System.out.println(Predicate.class);
					}
				}

				@Override
				public void onEvent(int which, Object arg) {
					if(which == 11) {
						// A net type of -1 stops the repair before anything is deleted.
						if (Device.getNetType() == -1) {
							APP.showToast(R.string.tips_cannot_fix_net_invalid);
							return;
						}
						// The cache and book file are removed before chapter 1 is downloaded
						// again.
						FILE.delete(PATH.getBookCachePathNamePostfix(shelfItem.uuid));
						FILE.delete(shelfItem.uuid);
						BookItem book = DBAdapter.getInstance().queryBook(shelfItem.uuid);
						// Only books with a positive mBookID can be fetched again. Others get the
						// "cannot fix" toast.
						if(book != null && book.mBookID > 0) {
							String chapFile = PATH.getChapPathName(book.mBookID, 1);
							String url = URL.appendURLParam(Util.getBookChapTmpDownloadURL(book.mBookID, 1));
							final ChapDownload_Block block = new ChapDownload_Block(url, shelfItem.uuid, chapFile, book.mBookID, 1);
							final APP.ProgressCancelListener cancelListener = new APP.ProgressCancelListener() {
								{
									if (Boolean.FALSE) {
										System.out.println(Predicate.class);
									}
								}

								@Override
								public void onCancel(Object key) {
									block.cancel();
								}
							};
							block.setListener(new BlockDownloadListener() {
								{
									if (Boolean.FALSE) {
										System.out.println(Predicate.class);
									}
								}

								@Override
								public void onStart() {
									APP.showProgressDialog("", cancelListener, block);
								}

								@Override
								public void onFinish() {
									APP.hideProgressDialog();
									// The failure marker is cleared only after a successful
									// download, so a failed repair asks again next time.
									FILE.delete(PATH.getBookNameCheckOpenFail(shelfItem.uuid));
									APP.showToast(R.string.tips_fix_success);
								}

								@Override
								public void onError() {
									APP.hideProgressDialog();
									APP.showToast(R.string.tips_fix_fail);
								}
							});
							block.start();
						}else {
							APP.showToast(R.string.tips_cannot_fix);
						}
					}else {
						openBookWithMode(shelfItem, view, mode);
					}
				}
			}, null);
		} else {
			openBookWithMode(shelfItem, view, mode);
		}
	}

	private void openBookWithMode(BookItem2 shelfItem, View view, OpenMode mode) {
		// Multi-window mode and types 26/27 always open without the cover animation.
		mode = APP.isInMultiWindowMode || (shelfItem != null && (shelfItem.bookType == 26 || shelfItem.bookType == 27)) ? OpenMode.NONE: mode;
		switch (mode) {
			case NONE:
				firstPoint = new Point();
				if (gridShelf != null && gridShelf.getChildCount() > 0) {
					BookImageView imageView = findBookImageView(gridShelf.getChildAt(0));
					firstPoint.x = getItemOffsetX(imageView);
				}
				// The first cell's top is measured inside the scrolled header container.
				// Subtracting getScrollY gives its on-screen position.
				firstPoint.y = gridShelf.getTop() + gridShelf.getPaddingTop() + shelfHeadParent.getTop() + BookImageView.topMargin + BookImageView.paddingTop - shelfHeadParent.getScrollY();
				if (openBookView != null) {
					openBookView.setFirstPoint(firstPoint);
				}
				openSelected(false);
				break;
			case Animation:
				openWithAnimation(shelfItem, view);
				break;
			default:
				break;
		}
	}

	public enum OpenMode {
		NONE, Animation;

		OpenMode() {
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}
	}

	private void openSelected(boolean animate) {
		launchReader(animate, true);
	}

	/**
	 * anchor decides whether the remaining-time check runs after launch. Nothing happens if
	 * selectedItem is null or guard.ShelfGuard blocks the open.
	 */
	private void launchReader(boolean animate, boolean anchor) {
		if (selectedItem == null) {
			return;
		}

		if(guard.ShelfGuard.checkBlocked(getActivity(), selectedItem.bookId, selectedItem.uuid, selectedItem.bookType, CartoonUtils.showOpeningFeeDialog(selectedItem.totalSize))) {
			return;
		}

		OpenBookSource.setType(2);
		// Recovery keys are written before any reader starts, including the early-return cartoon
		// and office paths.
		SPHelperTemp.getInstance().setLong("state_recover_key_id", selectedItem.fileSize);
		SPHelperTemp.getInstance().setLong("state_recover_time", System.currentTimeMillis());

		dragBookItem = null;
		// request code tells whether the book was opened after the cover animation
		int state = APP.isInMultiWindowMode ? 6 : (animate ? 4 : 6);
		if (CartoonUtils.showOpeningFeeDialog(selectedItem.totalSize)) {
			int [] posInfo = CartoonUtils.parseOpenPosition(selectedItem.sortKey);
			CartoonUtils.openCartoonForResult(selectedItem.bookId, posInfo[0], posInfo[1], state);
			Util.overridePendingTransition(getActivity(), 0, 0);
			if(anchor) {
				BookFlagManager.getInstance().showRemainingTime(String.valueOf(selectedItem.bookId));
			}
			scrollShelfToTopDelayed(500L);
			ArrayMap<String, String> map = new ArrayMap<String, String>();
			map.put("bid", String.valueOf(selectedItem.bookId));
			map.put("src", String.valueOf(selectedItem.pageIndex));
			map.put("bookname", selectedItem.bookName);
			BEvent.event("bkCartoon", map);
			return;
		}

		Intent intent = null;
		ArrayMap<String, String> map = new ArrayMap<String, String>();
		boolean event = false;
		switch (selectedItem.bookType) {
		case 3:
			intent = new Intent(getActivity(), Activity_BookBrowser_HTML.class);
			map.put("tg", "chm");
			break;
		case 4:
			intent = new Intent(getActivity(), Activity_BookBrowser_HTML.class);
			map.put("tg", "htm");
			break;
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
			// Office files switch the open source to 1 and return. They don't log the "bk" event
			// or use the request code.
			OpenBookSource.setType(1);
			OfficeManager.openFile(selectedItem.uuid, selectedItem.pageIndex);
			return;
		case 12:
			map.put("tg", "pdf");
			try {
				// The PDF activity lives in the plugin and is loaded by class name after the
				// latest plugin version is loaded. Any failure ends the cover animation and aborts
				// the open.
				PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_pdf");
				Class<?> cl = IreaderApplication.getInstance().getClassLoader().loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2");
				intent = new Intent(getActivity(), cl);
			}catch (Throwable e){
				LOG.E("log",e.getMessage());
				CrashHandler.throwCustomCrash(e);
				if(openBookView!=null){
					finishAnimation(false, false);
				}
				return;
			}
			break;
		case 29:
			intent = new Intent(getActivity(), ActivityBookBrowserNotebook.class);
			map.put("tg", "hwn");
			break;
		case 26:
		case 27:
			event = selectedItem.bookType == 26;
			intent = new Intent(getActivity(), ClubPlayerActivity.class);
			intent.putExtra("reqType", selectedItem.bookType);
			intent.putExtra("albumId", selectedItem.bookId);
			intent.putExtra("isPlay", true);
			intent.putExtra("plugin_version", 0);
			break;
		default:
			intent = new Intent(getActivity(), Activity_BookBrowser_TXT.class);
			break;
		}
		// Only chm, htm, pdf and notebook types fill map, and type 26 sets event. Type 27 and the
		// default reader log nothing.
		if (map != null && map.size() > 0||event) {
			// When downloadState is 1 the logged "bid" field carries downloadProgress.
			if(selectedItem.downloadState == 1) {
				map.put("bid", String.valueOf(selectedItem.downloadProgress));
			} else {
				map.put("bid", String.valueOf(selectedItem.bookId));
			}
			map.put("src", String.valueOf(selectedItem.pageIndex));
			map.put("bookname", selectedItem.bookName);
			BEvent.event(event ? "openTing" : "bk", map);
		}
		intent.putExtra("FilePath", selectedItem.uuid);
		try {
			// Types 26 and 27 never start this intent. Only its extras are handed to the plugin
			// page through PageRouter with request code 24.
			if(selectedItem.bookType != 26 && selectedItem.bookType != 27) {
				if(selectedItem.downloadState == 0) {
					PluginRely.fetchSameAudioInfo(String.valueOf(selectedItem.bookId));
				}
				startActivityForResult(intent, state);
				Util.overridePendingTransition(getActivity(), 0, 0);
				if (anchor && !BookFlagManager.getInstance().showRemainingTime(String.valueOf(selectedItem.bookId))) {
					TempAssetManager.getInstance().checkRemaining(String.valueOf(selectedItem.bookId));
				}
			} else {
				PageRouter.startPage(getActivity(), PageRouter.pluginUrl("pluginwebdiff_bookstore") + "/ClubPlayerFragment", intent.getExtras(), 24);
			}
			// The shelf scroll is scheduled after the launch so it happens while the reader covers
			// the shelf.
			scrollShelfToTopDelayed(500L);
		} catch (Throwable e) {
			LOG.E("log",e.getMessage());
		}
	}

	/**
	 * The overlay is created lazily and attached once to the digest container. Later calls only
	 * make it visible again.
	 */
	private void showOpenBookView() {
		if (openBookView == null) {
			openBookView = new OpenBookView(APP.getAppContext());
			ViewGroup decorView = getDigestContainer();
			if (decorView == null) {
				return;
			}
			decorView.addView(openBookView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		} else {
			if (openBookView.getVisibility() != View.VISIBLE) {
				openBookView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void openWithAnimation(final BookItem2 shelfItem, View view) {
		if(!ConfigMgr.getInstance().getGeneralConfig().mDisableAnimation) {
			// Message 203 is posted instead of animating unless mDisableAnimation is set. The
			// cover animation below runs only when it is.
			getHandler().sendEmptyMessage(203);
			return;
		}
		// animating2 blocks re-entry from the start of the animation until 200 ms after it ends.
		if(animating2){return;}
		if (guard.ShelfGuard.checkBlocked(getActivity(), selectedItem.bookId, selectedItem.uuid, selectedItem.bookType, CartoonUtils.showOpeningFeeDialog(selectedItem.totalSize))) {
			return;
		}
		showOpenBookView();
		bookImageView = findBookImageView(view);
		final int[] location = getBookViewLocation(bookImageView);
		// With time sort the animation targets the first grid cell. Otherwise it targets the
		// tapped book's own location.
		if (BookSHUtil.isTimeSort()) {
			firstPoint = new Point();
			if (gridShelf != null && gridShelf.getChildCount() > 0) {
				BookImageView imageView = findBookImageView(gridShelf.getChildAt(0));
				firstPoint.x = getItemOffsetX(imageView);
			}
			firstPoint.y = gridShelf.getTop() + gridShelf.getPaddingTop() + shelfHeadParent.getTop() + BookImageView.topMargin + BookImageView.paddingTop - shelfHeadParent.getScrollY();
			openBookView.setFirstPoint(firstPoint);
		} else {
			firstPoint = new Point();
			firstPoint.x = location[0];
			firstPoint.y = location[1];
			openBookView.setFirstPoint(firstPoint);
		}

		animating2 = true;
		BookCoverDrawable coverDrawable = bookImageView.getCoverDrawable();
		openBookView.startAnim(new Animator.AnimatorListener() {
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Opening with animate=true picks request code 4 outside multi-window mode, so the
				// result shows the cover animation was played.
				openSelected(true);
				getHandler().postDelayed(new Runnable() {
					{
						if (Boolean.FALSE) {
							System.out.println(Predicate.class);
						}
					}

					@Override
					public void run() {
						animating2 = false;
					}

				}, 200L);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		}, coverDrawable.renderToBitmap(), coverDrawable.getBoundsWidth(), coverDrawable.getBoundsHeight(), location[0], location[1], shelfItem.localPath);
	}


	private BookImageView findBookImageView(View item) {
		BookImageView imageView = (BookImageView) item.findViewById(R.id.iv_item_view);
		return imageView;
	}

	/**
	 * This is the left edge of the cover content in fragment coordinates: grid left plus cell left
	 * plus the cover's left padding.
	 */
	private int getItemOffsetX(BookImageView imageView) {
		return gridShelf.getLeft() + imageView.getLeft() + BookImageView.paddingLeft;
	}

	private void showSdcardConfirm(final Activity activity, final boolean confirm, final int num) {

		BookshelfDialogs.showRemoveBookDialog(activity, new IDefaultFooterListener() {
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void onEvent(int which, Object arg) {
				// Deletion starts only on button 11 with a Boolean argument and confirm set. The
				// argument says whether local files go too.
				if (which == 11 && arg != null && confirm) {
					Boolean isDeleteLocalFile = (Boolean) arg;
					startLoadTask(isDeleteLocalFile);
				}
			}
		});
	}

	private void startLoadTask(boolean isDeleteLocalFile) {
		// Deleting local files needs external storage. Removing books from the shelf alone does
		// not.
		if (!StorageUtil.hasSdcard() && isDeleteLocalFile) {
			showOkDialog(APP.getString(R.string.no_sdcard), APP.getString(R.string.tip_sdcard_file_not_can), null);
			return;
		}
		if(BookShelfCache.getInstance().isAllAdded() || BookShelfCache.getInstance().isPlayingBookOnShelf()) {
			NoticeBarController.getInstance().clearNotification();
		}
		// The cancel listener is registered before the thread starts, so a cancel at any point is
		// caught. Only a cancel keyed with LOCK stops the thread, but any cancel drops the
		// reference.
		progressDialogHelper.setDialogListener(new APP.ProgressCancelListener() {
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void onCancel(Object key) {
				if (key.equals(LOCK) && bookshelfLoader != null) {
					bookshelfLoader.cancel();
				}
				bookshelfLoader = null;
			}
		}, LOCK);
		bookshelfLoader = new BookDeleteThread(getHandler(), isDeleteLocalFile);
		bookshelfLoader.startDelete();
	}

	private class VoicePlayerListener extends PlayerEventAdapter {
		public VoicePlayerListener() {
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}

		@Override
		public void onPlayerStateChanged(ChapterBean book, String url, int stateCode) {
			super.onPlayerStateChanged(book, url, stateCode);
			if (book == null) {
				return;
			}
			// State code 3 is passed on as the true flag. Every other state passes false.
			refreshAfterBookChange(book.mBookId, stateCode == 3);
		}

		@Override
		public void onMediaError(int errorType, int fromType, Exception e) {
			super.onMediaError(errorType, fromType, e);
			refreshAfterBookChange(errorType, false);
		}

		@Override
		public void cancel(int type, int playType) {
			super.cancel(type, playType);
			refreshAfterBookChange(type, false);
		}
	}
}

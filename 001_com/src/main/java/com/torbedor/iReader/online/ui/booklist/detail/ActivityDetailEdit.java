/*
 * Screen for editing one book list: it reads the list id and name from the launching intent,
 * fetches the detail JSON through BookListApi, parses it into detailBean and fills a list header
 * and a BookDetailAdapter on the UI thread. Taps on the header go through onViewClick to one of
 * several places: an edit window for the name and description, a two-choice popup that toggles
 * public visibility or whether others may add books, the comment list, the add-book screen or the
 * screen for more additions. Name and description changes go through applyBookListEdit, which an
 * isUpdating flag keeps to one request at a time. Each toggle writes the new value into detailBean
 * before sending, then restores the old value unless the reply's msg is empty. Both edit windows
 * share one window id in mControl, and the static flags and the count of visibility changes decide
 * the result code that finish sets.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Entrance.CommentNavigator;
import com.torbedor.iReader.Entrance.BookListNavigator;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.base.ViewInflater;
import com.torbedor.iReader.ui.view.widget.titlebar.ImageMenu;
import com.torbedor.iReader.ui.window.WindowBookListEdit;
import com.torbedor.net.ResponseCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.relation.PlayEntryUtils;

public class ActivityDetailEdit extends AbsActivityDetail {

    private static  final int           POPUP_WIDTH = Util.dipToPixel2(APP.getAppContext(), 100);

    /**
     * 各种状态
     * 
     */
    public enum Status {
        // 编辑中
        STATUS_EDIT,
        // 普通
        STATUS_NORMAR
    }

    public static final String          EDIT_DETAIL_SHOW_TAG = "editDetailShow";

    /** 记录编辑页是否有改变数据 */
    public static boolean               dataChanged;

    /** 从添加图书页返回后设置为true */
    public static boolean               finishWithResult;

    /**
     * Header counters for favorites, comments and likes. initReplenishViews finds them in the
     * header layout and refreshDetailView fills them from detailBean by string concatenation.
     */
    protected TextView                  collectNumView, commentNumView, likeNumView;

    /**
     * Edit field in the header for the list name. switchToNormalStatus hides it and shows the
     * read-only name view instead, and bindListeners caps its input at 15 characters.
     */
    private EditText                    nameEdit;

    /**
     * Edit field for the intro. Its touch listener stops the parent list from taking over scroll
     * gestures while a finger is down on it.
     */
    private EditText                    introEdit;

    /**
     * Icon that opens the public/private popup. Its image is switched between the visible and
     * invisible drawables whenever mIsPublic is loaded or confirmed by the server.
     */
    private ImageView                   switchIcon;
    
    /**
     * Add-book button. setAddBookEnabled always changes its enabled state, text color and
     * background together, so the three never disagree.
     */
    private TextView                    addBookView;

    /**
     * Guide overlay. While it is showing, dispatchKeyEvent uses the back key to close it rather
     * than leave the screen.
     */
    private GuideUI                     guideView;

	/**
	 * Header row that opens the comment list for this book list, but only once detailBean has
	 * loaded.
	 */
	private LinearLayout				commentLayout;

	/**
	 * Share menu whose view is shown only while mIsPublic is "public". Every use checks both the
	 * menu and its view for null before touching them.
	 */
	private ImageMenu					shareMenu;

	/**
	 * List name taken from the launching intent. The load-more click refuses to navigate while it
	 * is empty.
	 */
	private String bookListName;
	/**
	 * Playback-trend indicator that assembleToolbar builds and adds to the toolbar menu area.
	 */
	private PlayTrendsView trendsView;

	/**
	 * Current mode of the screen. switchToNormalStatus is the only place in this class that
	 * assigns it, and getStatus exposes it to other code.
	 */
	public Status status = Status.STATUS_NORMAR;

    /** 书单信息正在提交中 */
    private boolean isUpdating = false;

    @Override
    public boolean handleMessage(Message msg) {
        return super.handleMessage(msg);
    }

    /**
     * Sets only the base layout. The header with all edit views is inflated separately in
     * initReplenishViews and added to the list.
     */
    @Override
    protected void setupViews() {
        setContentView(R.layout.booklist_detail_edit);
    }

    @Override
    protected void loadData() {
        // Creates the API object lazily and reuses it on every reload, such as the no-network
        // retry and the return from the add-book screen. The reply arrives in detailCallback.
        if (bookListPresenter == null) {
            bookListPresenter = new BookListApi();
        }
        bookListPresenter.loadBookListDetail(bookListId, "true", detailCallback);
    }

    
    /* 记录公开状态切换的次数 */
    private int editCount = 0;

    /**
     * Opens the edit window in type 2 to change the intro of a single book in the list, prefilled
     * with that book's current intro. Gestures are disabled while the window is up and turned back
     * on by dismissEditWindow or hideEditWindow.
     */
    public void showBookIntroEdit(final BeanDetailBook bean) {
        setGuestureEnable(false);
        final WindowBookListEdit editWindow = new WindowBookListEdit(this);
        editWindow.setIntruduce(bean.mBookIntruduce);
        editWindow.setCurrentType(2);
        editWindow.setIBookListClickListener(new WindowBookListEdit.IBookListClickListener() {

            @Override
            public void onClickComplete(WindowBookListEdit.Content content) {
                // The listener is tied to this window, so this check only passes while the window
                // is still in the type 2 set just above.
                if (editWindow.getCurrentType() == 2) {
                    int len = detailBean.mDetailBookList.size();
                    // Walks the loaded books and, for each entry whose id matches the edited book,
                    // marks bean.temp as checked and stores the new text in it. detailBean, which
                    // holds the list, is what applyBookListEdit later passes to
                    // updateBookListInfo.
                    for (int i = 0; i < len; i++) {
                        AbsBeanDetail book = detailBean.mDetailBookList.get(i);
                        if (bean.mBookId.equals(book.mBookId)) {
                            bean.temp.checked = true;
                            bean.temp.value = content.description;
                        }
                    }
                    // Passes the stored name and description unchanged. applyBookListEdit
                    // therefore finds both equal to the stored values and sends null for each of
                    // them.
                    applyBookListEdit(detailBean.mBeanUpdate.mName, detailBean.mBeanUpdate.mDescription);
                }
            }

            @Override
            public void onClickCancel() {
                dismissEditWindow();
            }
        });
        // Both edit windows use the same id 900000010. dismissEditWindow, hideEditWindow,
        // handleBack and the error path in applyBookListEdit all look the window up by this id.
        mControl.show(900000010, editWindow);
    }

    /**
     * Closes the edit window on the calling thread and turns gestures back on. It is used from
     * window button callbacks, whereas hideEditWindow is used where the caller may be a network
     * callback.
     */
    private void dismissEditWindow() {
        setGuestureEnable(true);
        mControl.dissmiss(900000010);
    }

    /**
     * Redraws the book rows, for example after the edit mode changes. It does nothing before
     * refreshDetailView has created an adapter.
     */
    public void refreshBookAdapter() {
        if (bookAdapter != null) {
            bookAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Switches the add-book button between its enabled look (accent text, selector background) and
     * its disabled look (disabled text color, static background).
     */
    private void setAddBookEnabled(boolean enable) {
        if (enable) {
            addBookView.setEnabled(true);
            addBookView.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
            addBookView.setBackgroundResource(R.drawable.booklist_add_book_selector);
        } else {
            addBookView.setEnabled(false);
            addBookView.setTextColor(APP.getResources().getColor(R.color.color_dark_text_disable));
            addBookView.setBackgroundResource(R.drawable.booklist_add_book_unalbe);
        }
    }

    /** 切换到普通模式 */
    public void switchToNormalStatus() {
        status = Status.STATUS_NORMAR;
        setAddBookEnabled(true);
        // Shows the read-only name and intro views (favNumText and likeNumText) and hides the two
        // edit fields, so the header returns to display mode.
        favNumText.setVisibility(View.VISIBLE);
        nameEdit.setVisibility(View.GONE);
        likeNumText.setVisibility(View.VISIBLE);
        introEdit.setVisibility(View.GONE);
        // Re-applies the share menu visibility from the current mIsPublic, then resets the title
        // and redraws the rows.
        refreshShareMenu();
        mToolbar.setTitle(APP.getString(R.string.booklist_detail_edit));
        refreshBookAdapter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flag is static, so it would otherwise keep a true value left over from an earlier
        // instance of this screen.
        ActivityDetailEdit.finishWithResult = false;
        Intent intent = getIntent();
        bookListId = intent.getStringExtra("bookListId");
        bookListName = intent.getStringExtra("bookListName");
        // The id and name are read from the intent before super.onCreate runs, so they are already
        // set for anything that the base class's onCreate triggers.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void bindListeners() {
        // The base class binds its own listeners first, then this class adds clicks for the header
        // views, which all go to onViewClick.
        super.bindListeners();
        commentLayout.setOnClickListener(clickListener);
        favNumText.setOnClickListener(clickListener);
        likeNumText.setOnClickListener(clickListener);
        rightContentText.setOnClickListener(clickListener);
        switchIcon.setOnClickListener(clickListener);
        addBookView.setOnClickListener(clickListener);

        // Limits the name field to 15 characters. The read-only intro view gets a limit of 1000.
        Util.limitInputLength(nameEdit, 15);
        Util.limitInputLength(likeNumText, 1000);

        // On ACTION_DOWN the parent is told not to intercept touches, so dragging inside the intro
        // field scrolls its text instead of the list. ACTION_UP allows interception again.
        introEdit.setOnTouchListener(new View.OnTouchListener() {
                                         
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                }
                // Returning false leaves the event unconsumed, so the EditText still handles
                // focus, the cursor and its own scrolling.
                return false;
            }
        });
        // Hides the soft keyboard each time the list stops scrolling.
        listView.setIOnScrollIdleListener(new ViewLoadMore.ScrollIdleListener(){
            @Override
            public void onScrollIdle() {
                UiUtil.hideVirtualKeyboard(APP.getAppContext(), listView);
            }
        });
    }

    @Override
    protected void onViewClick(View v) {
        // Opening the screen for more additions needs the loaded detail, the list id and the list
        // name. If any is missing, a network-error toast is shown instead.
        if (v == loadMoreLayout) {
            if (detailBean == null || TextUtils.isEmpty(bookListId) || TextUtils.isEmpty(bookListName)) {
                APP.showToast(R.string.tip_net_error);
                return;
            }
            BookListNavigator.startDetailReplenishMore(APP.getCurrActivity(), detailBean.mBeanUpdate.mTotalRepNum, bookListId,
                    bookListName, detailBean.mBeanUpdate.mCanAdd);
        } else if (v != favNumText && v != likeNumText) {
            if (v == commentLayout) {
                if (detailBean == null || TextUtils.isEmpty(bookListId)) {
                    APP.showToast(R.string.tip_net_error);
                    return;
                }
                CommentNavigator.startCommentList(this, bookListId, detailBean.mBeanUpdate.mName,
                        detailBean.mBeanUpdate.mCanAdd);
            } else if (v == noNetView) {
                // The retry from the no-network view first checks for a network and only reloads
                // when one is known.
                if (DeviceInfor.getNetType(APP.getAppContext()) == DeviceInfor.NET_UNKNOW) {
                    APP.showToast(R.string.booklist_nonet_toast);
                    return;
                }
                loadData();
            } else if (v == switchIcon) {
                // Both popups share one handler. The anchor view passed here decides whether a
                // choice changes mIsPublic (switchIcon) or mCanAdd (rightContentText).
                showSwitchPopup(switchIcon, APP.getString(R.string.booklist_detail_for_self),
                        APP.getString(R.string.booklist_detail_for_all));
            } else if (v == rightContentText) {
                showSwitchPopup(rightContentText, APP.getString(R.string.booklist_detail_close),
                        APP.getString(R.string.booklist_detail_open));
            } else if (v == addBookView) {
                // The request code 4358 is the one onActivityResult checks to mark data as changed
                // and reload.
                openAddBook(2, 4358);
            }
        } else {
            // Reached for the name view and the intro view, which both open the same
            // name-and-description window.
            showBookListEdit();
        }
    }

    public Status getStatus() {
        return status;
    }

    @Override
    protected void initReplenishViews() {
        super.initReplenishViews();
        // Inflates the header and assigns the views the base class declares (description, author,
        // level, name, intro, tags, date). The name and intro go into favNumText and likeNumText
        // despite their names.
        loadingView = View.inflate(APP.getAppContext(), R.layout.booklist_detail_edit_head, null);
        collectNumView = (TextView)loadingView.findViewById(R.id.booklist_collect_num_tv);
        commentLayout = (LinearLayout)loadingView.findViewById(R.id.ll_comment);
        commentNumView = (TextView)loadingView.findViewById(R.id.booklist_comment_num_tv);
        likeNumView = (TextView)loadingView.findViewById(R.id.booklist_like_num_tv);
		descriptionText = (TextView) loadingView.findViewById(R.id.booklist_tag_tv);
		authorText = (TextView) loadingView.findViewById(R.id.booklist_username_tv);
		levelText = (TextView) loadingView.findViewById(R.id.booklist_user_level_tv);
		favNumText = (TextView) loadingView.findViewById(R.id.booklist_name_tv);
        likeNumText = (TextView)loadingView.findViewById(R.id.booklist_intruduce_tv);
		tagsText = (TextView) loadingView.findViewById(R.id.ask_booklist_tv);
		bookCountText = (TextView) loadingView.findViewById(R.id.booklist_time_tv);
        addBookView = (TextView)loadingView.findViewById(R.id.add_book);
        switchIcon = (ImageView)loadingView.findViewById(R.id.booklist_switch_iv);
        nameEdit = (EditText)loadingView.findViewById(R.id.booklist_name_etv);
        introEdit = (EditText)loadingView.findViewById(R.id.booklist_intruduce_etv);

        // The header is added first and the adapter cleared; refreshDetailView installs the real
        // adapter once data arrives, so only the header shows until then.
        listView.addHeaderView(loadingView);
        // Shows the closed replenish icon until loaded data says whether others may add books.
        setReplenishIcon(R.drawable.booklist_replenish_close);
        listView.setAdapter(null);
    }

    /**
     * Shows a replenish state icon on rightContentText. The bitmap is fetched from VolleyLoader by
     * resource id and drawn 20 dp square above the text.
     */
    private void setReplenishIcon(int id) {
        Bitmap bitmap =VolleyLoader.getInstance().get(APP.getAppContext(), id);
        BitmapDrawable bd = new BitmapDrawable(bitmap);
        int a = Util.dipToPixel2(getApplicationContext(), 20);
        // setCompoundDrawables uses the drawable's own bounds, so without this call the icon would
        // have zero size.
        bd.setBounds(0, 0, a, a);
        rightContentText.setGravity(Gravity.CENTER_VERTICAL);
        // A few spaces give the view some text beside the top drawable.
        rightContentText.setText("   ");
        rightContentText.setCompoundDrawables(null, bd, null, null);
    }


    /**
     * Receives the detail request result. Only cmd 5 with a non-null payload is handled; other
     * replies leave the screen as it was, with no no-network view shown.
     */
    private ResponseCallback detailCallback = new ResponseCallback() {

        @Override
        public void onResponse(int cmd, Object msg) {
            if (cmd == 5 && msg != null) {
                String jsonResult = (String)msg;
                parseDetailJson(jsonResult);
                refreshDetailView();
            }
        }

    };

    /**
     * Builds detailBean from the response. It reads msg, then body, body.books,
     * body.addition_books.total and body.addition_books.addition_books.
     */
    private void parseDetailJson(String jsonResult) {

        // Cleared first, so a non-empty msg, a missing body or a parse failure before parseDetail
        // leaves it null, and refreshDetailView then shows the no-network view.
        detailBean = null;

        try {
            JSONObject object = new JSONObject(jsonResult);
            String errorMsg = object.getString("msg");
            // Only a reply whose msg equals the empty string is parsed further.
            if ("".equalsIgnoreCase(errorMsg)) {
                // 成功
                JSONObject body = object.getJSONObject("body");
                // 解析基本信息
                detailBean = BooklistParser.parseDetail(body);
                if (detailBean == null) {
                    return;
                }

                // totalCount comes from the list metadata, not from the number of books parsed
                // below.
                totalCount = detailBean.mBeanUpdate.mTotalBookCount;
                JSONArray bookArray = body.getJSONArray("books");

                detailBean.mDetailBookList = BooklistParser.parseBookList(bookArray);

                // The additions object holds its own total for the load-more screen and a nested
                // array of the same key name with the added books themselves.
                JSONObject addbooks = body.getJSONObject("addition_books");
                detailBean.mBeanUpdate.mTotalRepNum = addbooks.optInt("total");
                JSONArray addition = addbooks.getJSONArray("addition_books");
                detailBean.mReplenishBookList = BooklistParser.parseReplenishBookList(addition);

            }
        } catch (JSONException e) {
            // Failures are only logged. If one happens after parseDetail succeeded, detailBean
            // keeps the fields already filled and the screen is still rendered from it.
            LOG.e(e);
        }
    }

    /**
     * Renders detailBean on the UI thread, since it is called from the network callback and
     * touches views.
     */
    private void refreshDetailView() {
        runOnUiThread(new Runnable() {
            @SuppressLint("")
			@Override
            public void run() {
                if (detailBean == null) {
                    noNetView.setVisibility(View.VISIBLE);
                    return;
                } else {
                    noNetView.setVisibility(View.GONE);
                }
                // Type 2 shows the tags row and type 1 hides it; any other type leaves the row as
                // it was.
                if (2 == detailBean.mType) {
                    tagsText.setVisibility(View.VISIBLE);
                } else if (1 == detailBean.mType) {
                    tagsText.setVisibility(View.GONE);
                }
                // Counts completed loads; the increment happens whether or not any books came
                // back.
                pageNo++;
                if (detailBean.mDetailBookList != null && detailBean.mDetailBookList.size() > 0) {

                    onLoadedCount(detailBean.mDetailBookList.size());

                    listView.setVisibility(View.VISIBLE);
                    // A fresh adapter is created on each successful load, so reloads replace the
                    // rows rather than appending to them. The load-more listener is attached only
                    // when there are books.
                    bookAdapter = new BookDetailAdapter(null, detailBean.mDetailBookList, ActivityDetailEdit.this, true,
                            bookListId);
                    bookAdapter.setListType(detailBean.mType);
                    listView.setILoadMoreListener(loadMoreListener);
                    listView.setAdapter(bookAdapter);
                    bookAdapter.notifyDataSetChanged();
                } else {
                    onLoadedCount(0);
                }

                // The creation time is turned into a string before BookListUtils.formatDate
                // formats it for the date label.
                String dateLabel = BookListUtils.formatDate("" + detailBean.mCreateTime);
				bookCountText.setText(dateLabel);

				descriptionText.setText(APP.getString(R.string.booklist_detail_tag) + detailBean.mTag);
				collectNumView.setText("" + detailBean.mFavNum);
				commentNumView.setText("" + detailBean.mCommentNum);
				likeNumView.setText("" + detailBean.mLikeNum);

				// The name goes into favNumText and the intro into likeNumText through
				// setIntroText, matching what initReplenishViews assigned.
				favNumText.setText(detailBean.mBeanUpdate.mName);
				String intro = detailBean.mBeanUpdate.mDescription;
				setIntroText(intro);
				String replenish = detailBean.mBeanUpdate.mCanAdd;
				// Any casing of "yes" counts as allowing additions; every other value, including
				// null, shows the closed icon.
				if ("yes".equalsIgnoreCase(replenish)) {
					setReplenishIcon(R.drawable.booklist_replenish_open);
				} else {
					setReplenishIcon(R.drawable.booklist_replenish_close);
				}

				// Any casing of "public" shows the share menu and the visible icon; anything else
				// is treated as private.
				String isPublic = detailBean.mBeanUpdate.mIsPublic;
				if ("public".equalsIgnoreCase(isPublic)) {
					if (shareMenu != null && shareMenu.getMenuView() != null) {
						shareMenu.getMenuView().setVisibility(View.VISIBLE);
					}
					switchIcon.setImageResource(R.drawable.booklist_switch_icon_visible);
				} else {
					if (shareMenu != null && shareMenu.getMenuView() != null) {
						shareMenu.getMenuView().setVisibility(View.GONE);
					}
					switchIcon.setImageResource(R.drawable.booklist_switch_icon_invisible);
				}
			}
		});
	}

    /**
     * An empty intro shows a prompt in the accent color; otherwise the intro is shown in the
     * primary color. Text longer than three lines is then cut once layout is known.
     */
    private void setIntroText(String intro) {
        if (TextUtils.isEmpty(intro)) {
            likeNumText.setText(APP.getString(R.string.booklist_detail_add_description));
            likeNumText.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
        } else {
            likeNumText.setText(intro);
            likeNumText.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
        }
        // Line count and line ends exist only after layout, so the cut is done in a one-shot
        // global layout listener.
        likeNumText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the setText below, which triggers a new
                // layout, does not run the cut a second time.
                likeNumText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (likeNumText.getLineCount() > 3) {
                    // Keeps text up to the end of the third line minus one character and appends
                    // "...". For example, if line index 2 ends at offset 90, characters 0 to 88
                    // are kept.
                    int end = likeNumText.getLayout().getLineEnd(2);
                    CharSequence text = likeNumText.getText().subSequence(0, end - 1) + "...";
                    likeNumText.setText(text);
                }
            }
        });

    }

	/**
	 * Sets the share menu visibility from the stored mIsPublic, with the same rule as
	 * refreshDetailView. It does nothing before detailBean loads.
	 */
	private void refreshShareMenu() {
		if (detailBean != null) {
			String isPublic = detailBean.mBeanUpdate.mIsPublic;
			if ("public".equalsIgnoreCase(isPublic)) {
				if (shareMenu != null && shareMenu.getMenuView() != null) {
					shareMenu.getMenuView().setVisibility(View.VISIBLE);
				}
			} else {
				if (shareMenu != null && shareMenu.getMenuView() != null) {
					shareMenu.getMenuView().setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Returns the constant "true", the same value loadData passes as the second argument of
	 * loadBookListDetail.
	 */
	@Override
	protected String getBookListId() {
		return "true";
	}

	/**
	 * Empty on purpose in effect: a new intent neither replaces the one from getIntent nor
	 * reloads, so the screen keeps the list it opened with.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and sent to handleBack, which first closes an open edit window.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			handleBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    /**
     * 弹出书单名称和描述的编辑窗口
     */
    private void showBookListEdit() {
        // The window is prefilled from loaded data, so nothing opens before the detail has
        // arrived.
        if (detailBean == null) {
            return;
        }
        setGuestureEnable(false);
        final WindowBookListEdit editWindow = new WindowBookListEdit(this);
        editWindow.setCurrentType(1);
        // Prefills the name from the visible name view rather than from mBeanUpdate, so it matches
        // what the user sees.
        if (favNumText.getText() != null) {
            editWindow.setBookListName(favNumText.getText().toString());
        }
        String description = detailBean.mBeanUpdate.mDescription;
        // A null or empty description is passed to the window as an empty string.
        if (TextUtils.isEmpty(description)) {
            editWindow.setIntruduce("");
        } else {
            editWindow.setIntruduce(description);
        }
        editWindow.setIBookListClickListener(new WindowBookListEdit.IBookListClickListener() {

            @Override
            public void onClickComplete(WindowBookListEdit.Content content) {
                if (editWindow.getCurrentType() == 1) {
                    WindowBookListEdit.BookListContent listContent = (WindowBookListEdit.BookListContent) content;
                    // A name that is empty after trimming is rejected with a toast and the window
                    // stays open; the trimmed text is only used for this check.
                    if (TextUtils.isEmpty(listContent.name.trim())) {
                        APP.showToast(APP.getString(R.string.booklist_detail_name_is_empty));
                        return;
                    }
                    // Sends the untrimmed name and the description to the shared submit routine.
                    applyBookListEdit(listContent.name, listContent.description);
                }
            }

            @Override
            public void onClickCancel() {
                dismissEditWindow();
            }
        });
        mControl.show(900000010, editWindow);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4358 is the request code used by openAddBook in onViewClick. On return both static flags
        // are raised, so finish reports 4359, and the list and toolbar are rebuilt.
        if (requestCode == 4358) {
            dataChanged = true;
            finishWithResult = true;
            loadData();
            initToolbar();
        }
    }

    /**
     * 提交书单名称和描述的修改，未改变的字段传null
     */
    private void applyBookListEdit(final String name, final String description) {
        // The isUpdating flag and the quick-click check both drop repeat submits; the flag holds
        // for as long as a request is in flight.
        if (isUpdating) {
            return;
        }
        if (Util.inQuickClick()) {
            return;
        }
        if (detailBean == null) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        isUpdating = true;
        BookListApi api = new BookListApi();
        // Compares against the stored values to choose what to send. For example, with stored name
        // "A" and description "old", submitting "A" and "new" sends a null name and the
        // description "new".
        boolean sameName = detailBean.mBeanUpdate.mName.equals(name);
        String newDescription = null;
        String newName = !sameName ? name : null;
        if (!detailBean.mBeanUpdate.mDescription.equals(description)) {
            newDescription = description;
        }
        // An empty description is never sent. With stored "old" and submitted "", newDescription
        // is "" and description is "", so the submit stops here; the same happens when both are
        // empty and unchanged.
        if (StringUtil.isEmpty(newDescription) && StringUtil.isEmpty(description)) {
            APP.showToast("\u4e66\u5355\u63cf\u8ff0\u4e0d\u80fd\u4e3a\u7a7a");
            isUpdating = false;
            return;
        }
        // The callback may run off the UI thread, so every view change inside it is wrapped in
        // runOnUiThread or hideEditWindow.
        api.updateBookListInfo(newName, newDescription, detailBean, new ResponseCallback() {

            @Override
            public void onResponse(int type, Object data) {
                // Type 0 is handled as a failure and type 5 as a reply carrying JSON in data.
                if (type != 0) {
                    if (type == 5) {
                        try {
                            if (data != null) {
                                String result = (String) data;
                                JSONObject object = new JSONObject(result);
                                final int code = object.getInt("code");
                                // A non-zero code releases the flag and shows errorMsg inside the
                                // still-open window.
                                if (code != 0) {
                                    final String errorMsg = object.getString("msg");
                                    isUpdating = false;
                                    // The window is looked up by the shared id before switching
                                    // threads, so the runnable uses the instance that mControl
                                    // held at that moment.
                                    final WindowBookListEdit window = (WindowBookListEdit) mControl.getWindow(900000010);
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // 31213 puts the message in the title prompt; 31214
                                            // and 31216 put it in the content prompt; 31215 puts
                                            // it in both; any other code shows a toast.
                                            if (code == 31213) {
                                                window.getTitlefilterPromptTv().setVisibility(View.VISIBLE);
                                                window.getTitlefilterPromptTv().setText(errorMsg);
                                            } else if (code == 31214) {
                                                window.getContentfilterPromptTv().setVisibility(View.VISIBLE);
                                                window.getContentfilterPromptTv().setText(errorMsg);
                                            } else if (code == 31215) {
                                                window.getContentfilterPromptTv().setVisibility(View.VISIBLE);
                                                window.getTitlefilterPromptTv().setVisibility(View.VISIBLE);
                                                window.getContentfilterPromptTv().setText(errorMsg);
                                                window.getTitlefilterPromptTv().setText(errorMsg);
                                            } else if (code == 31216) {
                                                window.getContentfilterPromptTv().setVisibility(View.VISIBLE);
                                                window.getContentfilterPromptTv().setText(errorMsg);
                                            } else {
                                                APP.showToast(errorMsg);
                                            }
                                        }
                                    });
                                    // Returning here skips hideEditWindow at the end, so the user
                                    // can correct the input in the same window.
                                    return;
                                }
                                // On code 0 the UI is updated on the UI thread, and isUpdating is
                                // released only after onEditSuccess, so a new submit cannot start
                                // in between.
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        onEditSuccess(name, description);
                                        isUpdating = false;
                                    }
                                });
                            } else {
                                // A null payload counts as a failure; the window is then closed by
                                // the hideEditWindow call below.
                                isUpdating = false;
                                APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                            }
                        } catch (Exception e) {
                            // A JSON or cast error closes the window, releases the flag and shows
                            // the failure toast.
                            hideEditWindow();
                            isUpdating = false;
                            APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                        }
                    }
                } else {
                    isUpdating = false;
                    APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                }
                // Closes the window for every reply that did not return early, whether it
                // succeeded or failed.
                hideEditWindow();
            }
        });
    }

    /**
     * Applies a confirmed edit locally: it raises dataChanged, returns to normal mode, stores the
     * new name and description in mBeanUpdate, and refreshes the name and intro views.
     */
    private void onEditSuccess(String name, String description) {
        dataChanged = true;
        // Edit mode is on during the redraw that switchToNormalStatus requests, and is turned off
        // again by the posted runnable, which runs after the current message finishes.
        setAdapterEditState(true);
        switchToNormalStatus();
        getHandler().post(new Runnable() {

            @Override
            public void run() {
                setAdapterEditState(false);
            }
        });
        // The stored values are updated so the next applyBookListEdit compares against what the
        // server accepted.
        detailBean.mBeanUpdate.mName = name;
        detailBean.mBeanUpdate.mDescription = description;
        favNumText.setText(name);
        setIntroText(description);
        APP.showToast(APP.getString(R.string.booklist_detail_update_sucess));
    }

    /**
     * Used by both the back key and the toolbar navigation: it closes an open edit window first
     * and finishes the screen only when no window is showing.
     */
    private void handleBack() {
        if (mControl != null && mControl.isShowing(900000010)) {
            hideEditWindow();
        } else {
            finish();
        }
    }

    /**
     * Uses runOnUiThread because it is called from network callbacks; it also turns gestures back
     * on, which the editors disabled.
     */
    private void hideEditWindow() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setGuestureEnable(true);
                mControl.dissmiss(900000010);
            }
        });
    }

    /**
     * Sets the adapter's edit mode without redrawing; it does nothing before an adapter exists.
     */
    private void setAdapterEditState(boolean editing) {
        if (bookAdapter != null) {
            bookAdapter.setEditMode(editing);
        }
    }

    /**
     * 弹出开关选择框，用于切换公开状态或是否允许补充图书
     */
    private void showSwitchPopup(final View anchor, String offText, String onText) {
        // The popup width fits the wider of the two labels at 12 sp plus 15 dp padding on each
        // side, and is never less than 100 dp.
        Paint paint = new Paint();
        paint.setTextSize(Util.sp2px(APP.getAppContext(), 12.0F));
        // For example, if the wider label measures 60 px, 15 dp is 30 px and 100 dp is 200 px, the
        // width is max(60 + 60, 200) = 200 px.
        float width = Math.max(Math.max(paint.measureText(offText), paint.measureText(onText))
                + Util.dipToPixel(APP.getAppContext(), 15.0F) * 2, Util.dipToPixel(APP.getAppContext(), 100.0F));
        // showAsDropDown places the popup below the anchor; shifting it up by the anchor's height
        // lines up its top with the top of the anchor.
        int yOffset = -anchor.getMeasuredHeight();
        // The night layout is chosen when night mode is on in the general reading config.
        int layoutId = ConfigMgr.getInstance().getGeneralConfig().mEnableNight
                ? R.layout.booklist_detail_pop_switch_night
                : R.layout.booklist_detail_pop_switch;
        // A height of -2 is the framework's WRAP_CONTENT value, so the popup is as tall as its
        // content.
        final SwitchPopupWindow popup = new SwitchPopupWindow(ViewInflater.inflate(IreaderApplication.getInstance(), layoutId),
                (int) width, -2);
        popup.setCloseText(offText);
        popup.setOpenText(onText);
        popup.setClickCallback(new SwitchPopupWindow.OnClickCallback() {

            @Override
            public void onClick2(View view) {
                // The popup closes before any checks, so it goes away even when the click is then
                // ignored.
                popup.dismiss();
                if (view == popup.getOpenTextView()) {
                    if (Util.inQuickClick()) {
                        return;
                    }
                    if (anchor == rightContentText) {
                        if (detailBean == null) {
                            APP.showToast(R.string.tip_net_error);
                            return;
                        }
                        // Choosing the state that is already stored sends nothing.
                        if ("yes".equalsIgnoreCase(detailBean.mBeanUpdate.mCanAdd)) {
                            return;
                        }
                        final BeanUpdate update = detailBean.mBeanUpdate;
                        final String canAdd = update.mCanAdd;
                        // The new value is written before the request because updateBookListDetail
                        // receives the whole detailBean and sends its current fields.
                        update.mCanAdd = "yes";
                        new BookListApi().updateBookListDetail(detailBean, new ResponseCallback() {

                            @Override
                            public void onResponse(int type, Object data) {
                                // 请求失败时恢复原值，服务端确认后才保留新值
                                update.mCanAdd = canAdd;
                                if (type != 0) {
                                    if (type == 5) {
                                        try {
                                            if (data != null) {
                                                String result = (String) data;
                                                // Success means a reply whose msg equals the empty
                                                // string. A reply with any other msg keeps the
                                                // restored value and shows no toast.
                                                if ("".equalsIgnoreCase(new JSONObject(result).getString("msg"))) {
                                                    update.mCanAdd = "yes";
                                                    dataChanged = true;
                                                    APP.showToast(APP.getString(R.string.booklist_detail_name_can_add));
                                                    runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            setReplenishIcon(R.drawable.booklist_replenish_open);
                                                        }
                                                    });
                                                }
                                            } else {
                                                APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                            }
                                        } catch (Exception e) {
                                            APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                        }
                                    }
                                } else {
                                    APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                }
                            }
                        });
                    } else if (anchor == switchIcon) {
                        if (detailBean == null) {
                            APP.showToast(R.string.tip_net_error);
                            return;
                        }
                        // Making the list public sends nothing when mIsPublic is already "public"
                        // in any casing.
                        if ("public".equalsIgnoreCase(detailBean.mBeanUpdate.mIsPublic)) {
                            return;
                        }
                        final BeanUpdate update = detailBean.mBeanUpdate;
                        final String isPublic = update.mIsPublic;
                        update.mIsPublic = "public";
                        new BookListApi().updateBookListDetail(detailBean, new ResponseCallback() {

                            @Override
                            public void onResponse(int type, Object data) {
                                // 请求失败时恢复原值，服务端确认后才保留新值
                                update.mIsPublic = isPublic;
                                if (type != 0) {
                                    if (type == 5) {
                                        try {
                                            if (data != null) {
                                                String result = (String) data;
                                                if ("".equalsIgnoreCase(new JSONObject(result).getString("msg"))) {
                                                    update.mIsPublic = "public";
                                                    dataChanged = true;
                                                    // Counts each confirmed visibility change in either
                                                    // direction; finish uses its parity to tell whether
                                                    // the state differs from the one the screen opened
                                                    // with.
                                                    editCount = editCount + 1;
                                                    APP.showToast(APP.getString(R.string.booklist_detail_name_all_see));
                                                    runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            if (shareMenu != null && shareMenu.getMenuView() != null) {
                                                                shareMenu.getMenuView().setVisibility(View.VISIBLE);
                                                            }
                                                            switchIcon.setImageResource(R.drawable.booklist_switch_icon_visible);
                                                        }
                                                    });
                                                }
                                            } else {
                                                APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                            }
                                        } catch (Exception e) {
                                            APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                        }
                                    }
                                } else {
                                    APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                }
                            }
                        });
                    }
                } else if (view == popup.getCloseTextView()) {
                    if (Util.inQuickClick()) {
                        return;
                    }
                    if (anchor == rightContentText) {
                        if (detailBean == null) {
                            APP.showToast(R.string.tip_net_error);
                            return;
                        }
                        // Turning off additions stores the empty string in mCanAdd;
                        // refreshDetailView treats any value other than "yes" as closed.
                        if ("".equalsIgnoreCase(detailBean.mBeanUpdate.mCanAdd)) {
                            return;
                        }
                        final BeanUpdate update = detailBean.mBeanUpdate;
                        final String canAdd = update.mCanAdd;
                        update.mCanAdd = "";
                        new BookListApi().updateBookListDetail(detailBean, new ResponseCallback() {

                            @Override
                            public void onResponse(int type, Object data) {
                                update.mCanAdd = canAdd;
                                if (type != 0) {
                                    if (type == 5) {
                                        try {
                                            if (data != null) {
                                                String result = (String) data;
                                                if ("".equalsIgnoreCase(new JSONObject(result).getString("msg"))) {
                                                    update.mCanAdd = "";
                                                    dataChanged = true;
                                                    APP.showToast(APP.getString(R.string.booklist_detail_name_can_not_add));
                                                    runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            setReplenishIcon(R.drawable.booklist_replenish_close);
                                                        }
                                                    });
                                                }
                                            } else {
                                                APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                            }
                                        } catch (Exception e) {
                                            APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                        }
                                    }
                                } else {
                                    APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                }
                            }
                        });
                    } else if (anchor == switchIcon) {
                        if (detailBean == null) {
                            APP.showToast(R.string.tip_net_error);
                            return;
                        }
                        // Making the list private writes "private", which refreshDetailView and
                        // refreshShareMenu treat as not public.
                        if ("private".equalsIgnoreCase(detailBean.mBeanUpdate.mIsPublic)) {
                            return;
                        }
                        final BeanUpdate update = detailBean.mBeanUpdate;
                        final String isPublic = update.mIsPublic;
                        update.mIsPublic = "private";
                        new BookListApi().updateBookListDetail(detailBean, new ResponseCallback() {

                            @Override
                            public void onResponse(int type, Object data) {
                                update.mIsPublic = isPublic;
                                if (type != 0) {
                                    if (type == 5) {
                                        try {
                                            if (data != null) {
                                                String result = (String) data;
                                                if ("".equalsIgnoreCase(new JSONObject(result).getString("msg"))) {
                                                    update.mIsPublic = "private";
                                                    dataChanged = true;
                                                    editCount = editCount + 1;
                                                    APP.showToast(APP.getString(R.string.booklist_detail_name_self_see));
                                                    runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            if (shareMenu != null && shareMenu.getMenuView() != null) {
                                                                shareMenu.getMenuView().setVisibility(View.GONE);
                                                            }
                                                            switchIcon.setImageResource(R.drawable.booklist_switch_icon_invisible);
                                                        }
                                                    });
                                                }
                                            } else {
                                                APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                            }
                                        } catch (Exception e) {
                                            APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                        }
                                    }
                                } else {
                                    APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                }
                            }
                        });
                    }
                }
            }
        });
        // Any exception from showing the popup, for example while the window is closing, is
        // swallowed and the click simply has no effect.
        try {
            popup.showAsDropDown(anchor, 0, yOffset);
        } catch (Exception e) {
            // 弹窗显示失败时忽略
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // dispatchKeyEvent runs before onKeyDown, so while the guide is showing, back only closes
        // the guide and does not reach handleBack.
        if (guideView != null && guideView.isShowing() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            guideView.dismiss();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        // A return from the add-book screen takes priority and yields 4359 without data; otherwise
        // a visibility result is sent only when editCount is odd.
        if (finishWithResult) {
            setResult(4359);
        } else if (editCount % 2 == 1 && detailBean != null) {
            // 公开状态切换次数为奇数，说明状态已改变
            Intent intent = new Intent();
            // For example, public to private gives a count of 1, so 4361 carries the new mIsPublic
            // under "canShare"; public to private to public gives 2, so no result is set.
            intent.putExtra("canShare", detailBean.mBeanUpdate.mIsPublic);
            setResult(4361, intent);
        }
        super.finish();
    }

    @Override
    public void assembleToolbar() {
        // Sets the title and menu, then adds a playback-trend view with audio dimensions, its own
        // colors and padding, and registers it with PlayEntryUtils.
        mToolbar.setTitle(R.string.booklist_detail_edit);
        mToolbar.inflateMenu(R.menu.menu_booklistdetail_edit);
        trendsView = new PlayTrendsView(this);
        trendsView.setViewCustom(getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        trendsView.setApplyTheme(false);
        trendsView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
        trendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        int padding = (int) getResources().getDimension(R.dimen.play_icon_padding);
        trendsView.setPadding(padding, padding, padding, padding);
        mToolbar.addMenuView(trendsView);
        // Registering the view lets PlayEntryUtils update this indicator alongside its other
        // entries.
        PlayEntryUtils.addView(trendsView);
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        // A second tap within the quick-click window is consumed and does nothing.
        if (Util.inQuickClick()) {
            return true;
        }
        // share() runs for any toolbar menu item, and then the base class also gets to handle the
        // click.
        share();
        return super.onToolMenuItemClick(item);
    }

    /**
     * Toolbar navigation acts like the back key, so an open edit window is closed before the
     * screen finishes.
     */
    @Override
    public void onNavigationClick(View view) {
        handleBack();
    }

}

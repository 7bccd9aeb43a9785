/*
 * Builds the input bar at the bottom of a book list detail page. It has one box for a plain
 * comment, and a second box plus a picker for replying with up to five recommended books. Tapping
 * either box hands two runnables to the login check: one focuses the box and raises the keyboard,
 * the other clears focus and shows a toast. Books picked on another screen arrive through
 * addBookFromIntent, which swaps the input row for a selected-book strip. submitComment sends the
 * text and books to the server and reports the outcome to the OnSubmitListener on the UI thread.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListAddBook;
import com.torbedor.iReader.online.ui.booklist.Comment.ActivityComment;
import com.torbedor.iReader.online.ui.booklist.Comment.ActivityCommentDetail;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.ViewSoftKeyboard;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.net.ResponseCallback;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书单详情页软键盘布局
 */
public class ViewReplenishContainer extends LinearLayout {

	/**
	 * A fixed 15 dp side padding, computed once from the application context, re-applied to the
	 * submit button each time its background changes.
	 */
	private static final int SUBMIT_PADDING = Util.dipToPixel2(APP.getAppContext(), 15);
	
	static final String KEY_BOOK_ID = "book_id";
	static final String KEY_NAME = "name";
	static final String KEY_AUTHOR = "author";
	static final String KEY_CMNT_ID = "cmnt_id";
	static final String KEY_NICK_NAME = "nick_name";

	/**
	 * These are separate bits (0x01 and 0x10), so one submit can report text and books together;
	 * FLAG_TEXT_AND_BOOKS is 0x11.
	 */
	public static final int FLAG_TEXT = 0x00000001;
	public static final int FLAG_BOOKS = 0x00000010;
	public static final int FLAG_TEXT_AND_BOOKS = FLAG_TEXT | FLAG_BOOKS;

	private LinearLayout replenishBottomLayout;
	private EditText replenishEditText;
	private Button replenishSubmitButton;
	private TextView replenishTextView;
	private LinearLayout selectedBookLayout;
	private ImageView coverImageView;
	private TextView bookNameTextView;
	private ImageView deleteImageView;
	private EditText commentEditText;
	private ViewSoftKeyboard softKeyboard;
	private Button submitButton;
	private ProgressDialogHelper progressDialog;
	/**
	 * Books picked for the reply, newest first; the picker refuses to open once five are held.
	 */
	private ArrayList<BeanReplenishBook> replenishBooks = new ArrayList<BeanReplenishBook>();
	/**
	 * Sent to the server as the parent of the new reply; empty means a top-level comment.
	 */
	private String parentId = "";// 父评论ID，默认为空
	/**
	 * Set by submitComment and read when the success callback runs. After a sent submit it always
	 * holds FLAG_TEXT, plus FLAG_BOOKS when books were attached.
	 */
	public int submitFlags = 0;
	private Activity activity;
	private BaseFragment fragment;
	private OnSubmitListener submitListener;
	private String bookListId;
	private String bookListName;

	/**
	 * pendingFocus marks a focus request still waiting on the login check. isCommentEditFocused
	 * and keyboardWanted record which box is targeted and whether the keyboard is wanted; the two
	 * runnables read them when they run.
	 */
	private boolean pendingFocus;
	private boolean isCommentEditFocused;
	private boolean keyboardWanted;
	private Runnable showKeyboardRunnable;
	private Runnable clearFocusRunnable;

	/**
	 * True while a solid background colour is set after a book is picked; while true, onTouchEvent
	 * swallows touches.
	 */
	private boolean backgroundColorSet = false;

	/**
	 * VIEW点击事件
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view == replenishTextView) {
				// Caps the selection at five books; at five, only a toast is shown.
				if (replenishBooks != null && replenishBooks.size() >= 5) {
					APP.showToast(APP.getString(R.string.booklist_detail_most_5_books));
					return;
				}
				Intent it = new Intent(activity, ActivityBookListAddBook.class);
				// A book list id that is missing or not a number is sent as 0.
				int id = 0;
				try {
					id = Integer.parseInt(bookListId);
				} catch (Exception e) {
				}
				it.putExtra("BOOK_LIST_ID", id);
				it.putExtra("FROM_SOURCE", 1);
				it.putExtra("BOOK_LIST_NAME", bookListName);

				// With a fragment set, the picker result (request code 1) goes to the fragment
				// rather than the activity.
				if (fragment == null) {
					activity.startActivityForResult(it, 1);
				} else {
					fragment.startActivityForResult(it, 1);
				}
				Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
			} else if (view == submitButton) {// 发表评论

				submitComment(commentEditText);

			} else if (view == replenishSubmitButton) {// 提交书本到书单

				submitComment(replenishEditText);
			}
		}

	};

	public ViewReplenishContainer(Context context) {
		super(context);
		init(context);
	}

	public ViewReplenishContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ViewReplenishContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Inflates the bar into this layout and looks up every child; the submit button starts
	 * disabled. The progress dialog is built with activity, so init must assign activity before
	 * calling this.
	 */
	private void initViews(Context context) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.booklist_detail_bottom_replenish, this);

		replenishBottomLayout = (LinearLayout) findViewById(R.id.replenish_bottom_ll);
		commentEditText = (EditText) findViewById(R.id.booklist_comment_et);
		submitButton = (Button) findViewById(R.id.submit_bt);

		replenishTextView = (TextView) findViewById(R.id.booklist_replenish_tv);
		replenishEditText = (EditText) findViewById(R.id.booklist_comment_et2);
		replenishSubmitButton = (Button) findViewById(R.id.submit_bt2);

		selectedBookLayout = (LinearLayout) findViewById(R.id.booklist_select_item_new_ll);
		coverImageView = (ImageView) findViewById(R.id.cover_iv);
		bookNameTextView = (TextView) findViewById(R.id.book_name_tv);
		deleteImageView = (ImageView) findViewById(R.id.delete_iv);
		coverImageView.setImageResource(R.drawable.cover_default_share);

		setSubmitEnabled(false);
		progressDialog = new ProgressDialogHelper(activity);
		softKeyboard = (ViewSoftKeyboard) findViewById(R.id.booklist_view_softkeyboard);
	}

	private void init(Context context) {
		// The context is cast to Activity; any other kind of context throws here.
		activity = (Activity) context;
		initViews(context);
		setupListeners();
		pendingFocus = false;
	}

	private void setSubmitEnabled(boolean status) {
		if (status) {
			submitButton.setEnabled(true);
			submitButton.setBackgroundResource(R.drawable.booklist_submit_selector);
		} else {
			submitButton.setEnabled(false);
			submitButton.setBackgroundResource(R.drawable.booklist_submit_unable);
		}
		// The padding is re-applied after the background swap so the drawable's own padding does
		// not resize the button.
		submitButton.setPadding(SUBMIT_PADDING, 0, SUBMIT_PADDING, 0);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Once a background colour is set, the bar consumes every touch on itself, so taps on its
		// empty space do not fall through to views underneath.
		return backgroundColorSet || super.onTouchEvent(event);
	}

	/**
	 * 设置监听
	 */
	private void setupListeners() {
		// Every path into either box ends in requestEditFocus, so focus and the keyboard only come
		// after the login check.
		submitButton.setOnClickListener(clickListener);
		replenishSubmitButton.setOnClickListener(clickListener);
		replenishTextView.setOnClickListener(clickListener);
		commentEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					// Focus gained without a touch also goes through the login check.
					requestEditFocus(true, true);
				}
			}
		});
		commentEditText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Without a book list id, the touch is left to the EditText's default
					// handling, with no analytics and no login check.
					if (TextUtils.isEmpty(bookListId)) {
						return false;
					}
					// The analytics page is 0 for the online page, 1 for the comment list and 2
					// for comment detail; other hosts send no page value.
					HashMap<String, String> map = new HashMap<String, String>();
					if (getContext() instanceof ActivityOnline) {
						map.put("page", String.valueOf(0));
					} else if (getContext() instanceof ActivityComment) {
						map.put("page", String.valueOf(1));
					} else if (getContext() instanceof ActivityCommentDetail) {
						map.put("page", String.valueOf(2));
					}
					map.put("bklist", bookListId);
					BEvent.event("cmt_write", map);
					requestEditFocus(true, true);
					// Consuming ACTION_DOWN stops the EditText from taking focus itself; focus
					// arrives only when the show-keyboard runnable runs.
					return true;
				}
				return false;
			}
		});
		commentEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				updateSubmitState();
				// At 300 characters or more, and only while this box has focus, every further edit
				// shows the limit toast again.
				if (s.length() >= 300 && commentEditText.isFocused()) {
					APP.showToast(Html.fromHtml(String.format(APP.getString(R.string.booklist_detail_add_most_number), 300)));
				}
			}

		});

		selectedBookLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		replenishEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					if (TextUtils.isEmpty(bookListId)) {
						return;
					}
					// Passing false targets the replenish box, and the keyboard is requested as
					// well.
					requestEditFocus(false, true);
					
					HashMap<String, String> map = new HashMap<String, String>();
					if (getContext() instanceof ActivityOnline) {
						map.put("page", String.valueOf(0));
					} else if (getContext() instanceof ActivityComment) {
						map.put("page", String.valueOf(1));
					} else if (getContext() instanceof ActivityCommentDetail) {
						map.put("page", String.valueOf(2));
					}
					map.put("bklist", bookListId);
					BEvent.event("cmt_write", map);
				}
			}
		});
		// Unlike the comment box, this box consumes every ACTION_DOWN even without a book list id.
		replenishEditText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					requestEditFocus(false, true);
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Records the target box and the keyboard wish, marks the request pending, then hands both
	 * cached runnables to the login check. Both runnables clear pendingFocus, so restoreFocus can
	 * only repeat a request that neither runnable has handled.
	 */
	public void requestEditFocus(boolean commentEdit, boolean showKeyboard) {
		isCommentEditFocused = commentEdit;
		keyboardWanted = showKeyboard;
		pendingFocus = true;
		LoginLauncher.checkAuthAndRun("booklist", getShowKeyboardRunnable(), getClearFocusRunnable(), "", "", "", null);
	}

	/**
	 * A still-pending request is dropped, and when focused is true it is repeated for the same box
	 * with the keyboard. Without a pending request, nothing happens.
	 */
	public void restoreFocus(boolean focused) {
		if (pendingFocus) {
			pendingFocus = false;
			if (focused) {
				requestEditFocus(isCommentEditFocused, true);
			}
		}
	}

	/**
	 * Created once and reused, so it acts on whatever the latest requestEditFocus stored, not on
	 * values from creation time. The replenish box is only focused when keyboardWanted is set; the
	 * comment box ignores that flag.
	 */
	private Runnable getShowKeyboardRunnable() {
		if (showKeyboardRunnable == null) {
			showKeyboardRunnable = new Runnable() {
				@Override
				public void run() {
					pendingFocus = false;
					if (isCommentEditFocused && commentEditText != null) {
						focusAndShowKeyboard(commentEditText);
					} else if (!isCommentEditFocused && replenishEditText != null && keyboardWanted) {
						focusAndShowKeyboard(replenishEditText);
					}
				}
			};
		}
		return showKeyboardRunnable;
	}

	/**
	 * Also a single lazily created instance; it clears focus from the targeted box and shows the
	 * open_book_drm_no_net toast.
	 */
	private Runnable getClearFocusRunnable() {
		if (clearFocusRunnable == null) {
			clearFocusRunnable = new Runnable() {
				@Override
				public void run() {
					pendingFocus = false;
					if (isCommentEditFocused && commentEditText != null) {
						commentEditText.clearFocus();
					} else if (!isCommentEditFocused && replenishEditText != null) {
						replenishEditText.clearFocus();
					}
					APP.showToast(R.string.open_book_drm_no_net);
				}
			};
		}
		return clearFocusRunnable;
	}

	/**
	 * Submit is enabled while the comment box has non-blank text or any book is picked. For
	 * example, "  " with no books disables it, while "  " with one book enables it. Only the
	 * comment box's text watcher calls this, so picking or clearing books does not refresh the
	 * button by itself.
	 */
	private void updateSubmitState() {
		if (!TextUtils.isEmpty(commentEditText.getText().toString().trim())) {
			setSubmitEnabled(true);
		} else if (replenishBooks == null || replenishBooks.size() == 0) {
			setSubmitEnabled(false);
		} else {
			setSubmitEnabled(true);
		}
	}

	public void setBookListIdAndName(String bookListId, String bookListName) {
		this.bookListName = bookListName;
		this.bookListId = bookListId;
	}

	/**
	 * Reads the bookName, bookAuthor, bookId and coverUrl extras into a new entry and ignores a
	 * book whose id is already listed. Any exception is logged and the add is dropped.
	 */
	public void addBookFromIntent(Intent intent) {
		try {
			BeanReplenishBook mCurentBook = new BeanReplenishBook();
			mCurentBook.mBookName = intent.getStringExtra("bookName");
			mCurentBook.mAuthor = intent.getStringExtra("bookAuthor");
			mCurentBook.mBookId = intent.getStringExtra("bookId");
			mCurentBook.mCoverUrl = intent.getStringExtra("coverUrl");

			if (replenishBooks != null) {
				for (BeanReplenishBook book : replenishBooks) {
					if (book != null && book.mBookId.equals(mCurentBook.mBookId)) {
						return;
					}
				}
			}
			// The new book goes to the front, and the strip shows index 0, which is the latest
			// pick.
			replenishBooks.add(0, mCurentBook);
			selectedBookLayout.setVisibility(View.VISIBLE);
			replenishBottomLayout.setVisibility(View.GONE);
			bookNameTextView.setText(replenishBooks.get(0).mBookName);

			String coverUrl;
			// Without a cover URL, the cover-download endpoint plus the book id is used.
			if (!TextUtils.isEmpty(mCurentBook.mCoverUrl)) {
				coverUrl = mCurentBook.mCoverUrl;
			} else {
				coverUrl = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + mCurentBook.mBookId);
			}
			// The cache file name is the MD5 of the name followed by the id, so the same book maps
			// to the same file on every pick.
			String coverFilePath = PATH.getCoverDir() + MD5.md5(mCurentBook.mBookName + mCurentBook.mBookId) + ".jpg";

			// The tag holds the path this load is for. Both callbacks compare the response's cache
			// key against it and drop results meant for an earlier book.
			coverImageView.setTag(R.id.bitmap_str_key, coverFilePath);
			VolleyLoader.getInstance().get(coverUrl, coverFilePath, new ImageListener() {
				@Override
				public void onErrorResponse(ErrorVolley error) {
					if (error != null && error.mCacheKey.equals(coverImageView.getTag(R.id.bitmap_str_key))) {
						Bitmap mBitmap = VolleyLoader.getInstance().get(coverImageView.getContext(), R.drawable.book_cover_default);
						coverImageView.setImageBitmap(mBitmap);
					}
				}

				@Override
				public void onResponse(ImageContainer response, boolean isImmediate) {
					if (!BitmapUtil.isBitmapInvalid(response.mBitmap) && response.mCacheKey.equals(coverImageView.getTag(R.id.bitmap_str_key))) {
						coverImageView.setImageBitmap(response.mBitmap);
					}
				}
			});

			deleteImageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					clearBooks();
				}
			});
			// Going through the overridden setBackgroundColor sets backgroundColorSet, so the bar
			// swallows touches while the strip is shown.
			setBackgroundColor(APP.getResources().getColor(R.color.book_list_replenish_bg));

		} catch (Exception e) {
			LOG.E("log", e.getMessage());

		}
	}

	/**
	 * Empties the selection, shows the input row again and removes the background; going through
	 * setBackgroundDrawable also ends touch swallowing.
	 */
	protected void clearBooks() {
		if (replenishBooks != null)
			replenishBooks.clear();
		bookNameTextView.setText("");
		replenishBottomLayout.setVisibility(View.VISIBLE);
		selectedBookLayout.setVisibility(View.GONE);
		setBackgroundDrawable(null);
	}

	/**
	 * 提交回复的书、评论
	 */
	private void submitComment(final EditText editText) {
		// Sends whichever box was used. When offline, BookListUtils shows its error and nothing is
		// sent.
		if (BookListUtils.showNetErrorIfOffline()) {
			return;
		}
		// The literal id "invalidate" marks a deleted book list; only a toast is shown.
		if ("invalidate".equals(bookListId)) {
			APP.showToast(APP.getString(R.string.booklist_detail_comment_has_delete));
			return;
		}

		String addBookStr = "";
		String commentStr = "";
		submitFlags = 0;
		commentStr = editText.getText().toString().trim();
		// Any picked books are sent with the text, whichever box was used.
		if (replenishBooks != null && replenishBooks.size() > 0) {
			addBookStr = booksToJsonString(replenishBooks);
			submitFlags = FLAG_BOOKS;
		}

		// Only empty text with no books is refused. For example, blank text plus two books gives
		// submitFlags 0x10, which becomes 0x11 below, and is sent.
		if (submitFlags == 0 && TextUtils.isEmpty(commentStr)) {
			APP.showToast(APP.getString(R.string.booklist_detail_comment_can_not_empty));
			return;
		}

		submitFlags |= FLAG_TEXT;
		progressDialog.showDialog(APP.getString(R.string.booklist_detail_sumbit), null);
		// In this analytics event, tg is 1 when text is present and num is the number of attached
		// books.
		HashMap<String, String> map = new HashMap<String, String>();
		if (!TextUtils.isEmpty(commentStr)) {
			map.put("tg", String.valueOf(1));
		} else {
			map.put("tg", String.valueOf(0));
		}
		if (replenishBooks != null) {
			map.put("num", String.valueOf(replenishBooks.size()));
		} else {
			map.put("num", String.valueOf(0));
		}
		BEvent.event("bookAdd_submit", map);
		BookListApi mApi = new BookListApi();
		mApi.submitReply(bookListId, commentStr, addBookStr, parentId, new ResponseCallback() {

			@Override
			public void onResult(int resultCode, Object resultObj) {
				// Code 0 means failure; code 5 carries the response string. Any other code does
				// nothing, and the progress dialog stays open.
				switch (resultCode) {
				case 0:
					progressDialog.dismissDialog();
					notifySubmitFailed();
					APP.showToast(APP.getString(R.string.booklist_detail_sumbit_fail));
					break;
				case 5:
					try {
						// Waits 600 ms before the dialog is dismissed.
						Thread.sleep(600);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					progressDialog.dismissDialog();
					if (resultObj != null) {
						String strJson = (String) resultObj;
						try {
							final JSONObject json = new JSONObject(strJson);
							// The "code" field decides the outcome. 0 is success, with the new
							// comment id in body.id; anything else shows the server's msg and
							// reports cancellation.
							int status = json.getInt("code");
							if (status == 0) {

								// cmt_submit analytics is sent only for the plain comment box,
								// both on success and on failure.
								if (editText != replenishEditText) {
									if (editText == commentEditText) {
										HashMap<String, String> map = new HashMap<String, String>();
										if (getContext() instanceof ActivityOnline) {
											map.put("page", String.valueOf(0));
										} else if (getContext() instanceof ActivityComment) {
											map.put("page", String.valueOf(1));
										} else if (getContext() instanceof ActivityCommentDetail) {
											map.put("page", String.valueOf(2));
										}
										map.put("isok", String.valueOf(1));
										BEvent.event("cmt_submit", map);
									}

								}

								APP.showToast(APP.getString(R.string.booklist_detail_sumbit_send));
								final String commentId = json.getJSONObject("body").getString("id");
								// Listener and view updates are posted to run on the UI thread.
								// Ids are stamped before the JSON is built, so each book entry
								// carries the new comment id and nickname.
								post(new Runnable() {
									@Override
									public void run() {
										if (submitListener != null) {
											applyCommentId(commentId);
											JSONArray books = booksToJsonArray(replenishBooks);
											submitListener.onSubmitSucceeded(json, submitFlags, books);
										}
										// Only the replenish box also drops the picked books; the
										// comment box only clears its text.
										if (editText == replenishEditText) {
											editText.setText("");
											clearBooks();
										} else if (editText == commentEditText) {
											editText.setText("");
										}
									}
								});
							} else {
								if (editText != replenishEditText) {
									if (editText == commentEditText) {
										HashMap<String, String> map = new HashMap<String, String>();
										if (getContext() instanceof ActivityOnline) {
											map.put("page", String.valueOf(0));
										} else if (getContext() instanceof ActivityComment) {
											map.put("page", String.valueOf(1));
										} else if (getContext() instanceof ActivityCommentDetail) {
											map.put("page", String.valueOf(2));
										}
										map.put("isok", String.valueOf(0));
										BEvent.event("cmt_submit", map);
									}

								}
								APP.showToast(json.getString("msg"));
								notifySubmitFailed();
							}
						} catch (JSONException e) {
							// A malformed response is only logged; the dialog is already gone, but
							// the listener hears nothing.
							LOG.E("log", e.getMessage());
						}
					}
					break;
				}
			}
		});
	}

	/**
	 * Stamps each picked book with the new comment id and the current account's nickname.
	 */
	private void applyCommentId(String commentId) {
		for (BeanReplenishBook book : replenishBooks) {
			book.mCommentId = commentId;
			book.mNickName = Account.getInstance().getNickname();
		}
	}

	@Override
	public void setBackgroundColor(int color) {
		// Marks the bar as coloured so that onTouchEvent consumes touches.
		super.setBackgroundColor(color);
		backgroundColorSet = true;
	}

	@Override
	public void setBackgroundDrawable(Drawable background) {
		// Any drawable change, including the null from clearBooks, turns touch swallowing off.
		super.setBackgroundDrawable(background);
		backgroundColorSet = false;
	}

	private void notifySubmitFailed() {
		if (submitListener != null) {
			submitListener.onSubmitCancelled();
		}
	}

	// 实体转json
	private String booksToJsonString(ArrayList<BeanReplenishBook> books) {
		// Builds the request form of the books: an array of objects with book_id, book_name and
		// book_author. Returns an empty string if building fails.
		try {
			JSONArray outerArray = new JSONArray();

			for (BeanReplenishBook book : books) {
				JSONObject item = new JSONObject();
				item.put("book_id", book.mBookId);
				item.put("book_name", book.mBookName);
				item.put("book_author", book.mAuthor);

				outerArray.put(item);
			}
			return outerArray.toString();

		} catch (Exception e) {
			LOG.E("log", e.getMessage());

		}
		return "";
	}

	// 实体转json
	private JSONArray booksToJsonArray(ArrayList<BeanReplenishBook> books) {
		// Builds the listener form, which adds cmnt_id and nick_name through the KEY_ constants,
		// so applyCommentId must run first to fill them. Returns null if building fails.
		try {
			JSONArray outerArray = new JSONArray();

			for (BeanReplenishBook book : books) {
				JSONObject item = new JSONObject();
				item.put(KEY_BOOK_ID, book.mBookId);
				item.put(KEY_NAME, book.mBookName);
				item.put(KEY_AUTHOR, book.mAuthor);
				item.put(KEY_CMNT_ID, book.mCommentId);
				item.put(KEY_NICK_NAME, book.mNickName);

				outerArray.put(item);
			}
			return outerArray;

		} catch (Exception e) {
			LOG.E("log", e.getMessage());

		}
		return null;
	}

	public String getCommentText() {
		return commentEditText.getText().toString();
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setFragment(BaseFragment fragment) {
		this.fragment = fragment;
	}

	public void setISumbitListener(OnSubmitListener listener) {
		this.submitListener = listener;
	}

	/**
	 * 设置补充按钮的可见性，并调整输入框左边距
	 */
	public void setReplenishVisibility(int visibility) {
		// The comment box's left margin is 15 dp when the picker is GONE and 10 dp when VISIBLE;
		// INVISIBLE keeps the current margin.
		replenishTextView.setVisibility(visibility);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) commentEditText.getLayoutParams();
		if (visibility == View.GONE) {
			layoutParams.leftMargin = Util.dipToPixel2(getContext(), 15);
		} else if (visibility == View.VISIBLE) {
			layoutParams.leftMargin = Util.dipToPixel2(getContext(), 10);
		}
		commentEditText.setLayoutParams(layoutParams);
	}

	public void setEditHit(String string) {
		commentEditText.setHint(string);
	}

	public void setEtvText(String string) {
		commentEditText.setText(string);
	}

	/**
	 * Points the custom keyboard view at the box before focusing it, then asks the input method to
	 * show the keyboard.
	 */
	public void focusAndShowKeyboard(EditText editText) {
		if (softKeyboard != null) {
			softKeyboard.setEditText(editText);
			softKeyboard.refresh();
		}

		editText.setFocusableInTouchMode(true);
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, 0);
	}

	/**
	 * This and the next two methods only forward to the keyboard view, and do nothing if the
	 * layout has none.
	 */
	public void setKeyboardPanelVisible(boolean keyboardPanelVisible) {
		if (softKeyboard != null) {
			softKeyboard.setMultiWindow(keyboardPanelVisible);
		}
	}

	public void showKeyboardPanel() {
		if (softKeyboard != null) {
			softKeyboard.resumePendingShow();
		}
	}

	public void hideKeyboardPanel() {
		if (softKeyboard != null) {
			softKeyboard.prepareToShow();
		}
	}

	/**
	 * 书单评论提交回调
	 */
	public interface OnSubmitListener {
		/**
		 * onSubmitSucceeded receives the server JSON, submitFlags and the stamped books (null if
		 * building failed). onSubmitCancelled follows result code 0 or a non-zero server code.
		 */
		void onSubmitSucceeded(JSONObject jsonObject, int flags, JSONArray booksJson);

		void onSubmitCancelled();
	}
}

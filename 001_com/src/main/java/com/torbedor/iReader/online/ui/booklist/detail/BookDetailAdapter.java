/*
 * Binds the rows of a book list detail screen, where each row is one BeanDetailBook, in one of two
 * modes chosen by the editable flag. In edit mode, a row shows either the saved intro or an edit
 * field, depending on the status read from the edit activity, and keeps unsaved intro text in
 * book.temp. In browse mode, a row shows a shortened, expandable intro plus add-to-shelf and
 * add-to-list buttons. Covers load through VolleyLoader; the ImageView carries a cache-key tag so
 * replies for a recycled row are dropped. Removal runs through a confirm dialog, a network call
 * and a Handler message that drops the item and refreshes the edit activity.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;
import com.torbedor.net.ZyeidCallback;

import java.util.ArrayList;

import org.json.JSONObject;

import app.webbridge.WebActionDispatcher;

/**
 * The items, inflater, context and label fields used below are not declared here, so they come
 * from BaseListAdapter.
 */
public class BookDetailAdapter extends BaseListAdapter {
    private Activity activity;
    private float density;
    private CoverFragmentManager fragmentManager;
    private ProgressDialogHelper progressDialog;
    /**
     * Starts as STATUS_NORMAR and is overwritten from ActivityDetailEdit on each
     * notifyDataSetChanged. In edit mode, STATUS_NORMAR rows show the read-only intro and any
     * other status shows the edit field.
     */
    public ActivityDetailEdit.Status status = ActivityDetailEdit.Status.STATUS_NORMAR;

    /**
     * Chooses which binding branch in getView and which listener set in setItemListeners a row
     * gets.
     */
    private boolean editable;
    /**
     * Off until setDraftEnabled(true) is called.
     */
    private boolean draftEnabled;

    /**
     * Value 1 hides the referee line. It stays 0 until setListType is called.
     */
    private int listType;

    /**
     * 13dp converted to pixels once, when the class loads, using the application context.
     */
    private static final int DEFAULT_MARGIN = Util.dipToPixel2(APP
            .getAppContext(), 13);
    /**
     * The what value deleteHandler accepts; messages with any other what are ignored.
     */
    private static final int MSG_DELETE = 0;

    /**
     * The density is read from the application context, not from the activity. The progress dialog
     * is bound to the activity and reused for every add-to-shelf request.
     */
    public BookDetailAdapter(CoverFragmentManager fragmentManager,
                             ArrayList<AbsBeanDetail> list, Activity activity,
                             boolean editable, String label) {
        super(activity, list, label);
        this.fragmentManager = fragmentManager;
        this.activity = activity;
        this.editable = editable;
        density = APP.getAppContext().getResources().getDisplayMetrics().density;
        progressDialog = new ProgressDialogHelper(this.activity);
    }

    /**
     * Caches the child views of one inflated row; getView stores it as the row view's tag so
     * recycled rows skip findViewById.
     */
    static class BookViewHolder {
        private ImageView coverIv;
        private TextView nameTv;
        private TextView authorTv;
        private TextView refereeTv;
        private TextView likeNumberTv;
        private ExpandableTextView introTv;
        private TextView expandGatherTv;
        private ViewEditText introEditText;
        private ViewCenterDrawableTV addToShelfTv;
        private TextView addToBookListTv;
        private LinearLayout bookLl;
        private LinearLayout addBookLl;
        private String extraText;
    }

    /** Shows or hides the edit controls of the rows. */
    public void setEditMode(boolean editable) {
        this.editable = editable;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void notifyDataSetChanged() {
        // The status is copied before the super refresh, so the getView calls that the refresh
        // triggers bind with the current mode.
        if (activity != null && activity instanceof ActivityDetailEdit) {
            status = ((ActivityDetailEdit) activity).getStatus();
        }
        super.notifyDataSetChanged();
        // The reset is posted to the app handler instead of running inline, so temp.checked and temp.value
        // are cleared for every item only after this call and the super refresh have returned.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        BeanDetailBook book = (BeanDetailBook) items.get(i);
                        if (book != null) {
                            book.temp.checked = false;
                            book.temp.value = "";
                        }
                    }
                }
            }
        });
    }

    /**
     * Rows are inflated with a null parent, which the SuppressLint annotation acknowledges. The
     * cover is reset and listeners are rebound on every call, because recycled rows still hold the
     * previous book's state.
     */
    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View v, ViewGroup parent) {
        BookViewHolder holder;
        View view;
        if (v == null) {
            holder = new BookViewHolder();
            view = inflater.inflate(R.layout.booklist_detail_item, null);
            holder.coverIv = (ImageView) view.findViewById(R.id.book_cover_iv);
            holder.nameTv = (TextView) view.findViewById(R.id.book_name_tv);
            holder.authorTv = (TextView) view.findViewById(R.id.book_author_tv);
            holder.refereeTv = (TextView) view
                    .findViewById(R.id.book_referee_tv);
            holder.likeNumberTv = (TextView) view
                    .findViewById(R.id.book_like_number);
            holder.introTv = (ExpandableTextView) view
                    .findViewById(R.id.book_intruduce_tv);
            holder.expandGatherTv = (TextView) view
                    .findViewById(R.id.expand_gather_tv);
            holder.introEditText = (ViewEditText) view
                    .findViewById(R.id.book_intruduce_etv);
            holder.addToShelfTv = (ViewCenterDrawableTV) view
                    .findViewById(R.id.book_add_to_bookshelf_tv);
            holder.addToBookListTv = (TextView) view
                    .findViewById(R.id.book_add_to_booklist_tv);
            holder.addBookLl = (LinearLayout) view
                    .findViewById(R.id.add_book_ll);
            holder.bookLl = (LinearLayout) view.findViewById(R.id.book_ll);
            view.setTag(holder);
        } else {
            view = v;
            holder = (BookViewHolder) view.getTag();
        }
        // Each bind installs a fresh DrawableCover on the channel default bitmap, so a recycled
        // row does not keep the previous book's cover while the new one loads. The cover code
        // below depends on this drawable being a DrawableCover.
        Bitmap defaultBitmap = VolleyLoader.getInstance().get(activity,
                R.drawable.booklist_channel_cover);
        DrawableCover drawableCover = new DrawableCover(activity, null,
                defaultBitmap, null, -1);
        holder.coverIv.setImageDrawable(drawableCover);

        final BeanDetailBook book = (BeanDetailBook) items.get(position);
        // A null item returns the row with only the cover reset; its text and listeners stay as
        // the last bind left them.
        if (book == null) {
            return view;
        }
        // With drafts enabled, temp.value is written back into mBookIntruduce on the book itself, not
        // only into the view. Every later read of the intro, including the edit-field logic below,
        // then sees the draft.
        if (draftEnabled && book.temp.checked) {
            book.mBookIntruduce = book.temp.value;
        }
        holder.nameTv.setText(PATH.getBookNameNoQuotation(book.mBookName));

        String authorStr = String.format(
                APP.getString(R.string.booklist_author_format), book.mAuthor);
        holder.authorTv.setText(Html.fromHtml(authorStr));

        // Only the listType 1 branch touches visibility; other types set the referee text without
        // calling setVisibility.
        if (listType == 1) {
            holder.refereeTv.setVisibility(View.GONE);
        } else {
            String recommend = String.format(
                    APP.getString(R.string.booklist_referee_format),
                    book.mReferee);
            holder.refereeTv.setText(Html.fromHtml(recommend));
        }
        // Edit mode: the expand control is not configured here, and the like-number view is
        // blanked and later used as the delete trigger.
        if (isEditable()) {
            holder.introTv.setFromDeail(false);
            // Read-only intro while the edit activity is not in an editing status; introTv click
            // then opens the intro editor through setItemListeners.
            if (status == ActivityDetailEdit.Status.STATUS_NORMAR) {
                holder.introTv.setVisibility(View.VISIBLE);
                holder.introEditText.setVisibility(View.GONE);
                String intruduce = book.mBookIntruduce;
                // An empty intro shows a write-a-description prompt in the accent color, so the
                // prompt is visually different from real intro text in the tertiary color.
                if (TextUtils.isEmpty(intruduce)) {
                    holder.introTv
                            .setText(APP
                                    .getString(R.string.booklist_detail_write_description));
                    holder.introTv.setTextColor(APP.getResources().getColor(
                            R.color.color_common_text_accent));
                } else {
                    holder.introTv.setText(intruduce);
                    holder.introTv.setTextColor(APP.getResources().getColor(
                            R.color.color_common_text_tertiary));
                }
            } else {
                // Editing status: the edit field replaces the intro view, and the add-book row is
                // hidden.
                holder.addBookLl.setVisibility(View.GONE);
                holder.introTv.setVisibility(View.GONE);
                holder.introEditText.setVisibility(View.VISIBLE);
                final String introText = book.mBookIntruduce;
                String draftText = "";
                // Picks the text to show in the edit field. temp.value wins whenever temp.checked is set,
                // even if the intro is empty; otherwise the saved intro is used, and "" when both
                // are absent. For example, intro "abc" with temp.checked false shows "abc", and with
                // temp.checked true and temp.value "abcd" it shows "abcd".
                if (!TextUtils.isEmpty(introText) || book.temp.checked) {
                    if (TextUtils.isEmpty(introText) && book.temp.checked) {
                        draftText = book.temp.value;
                    } else if (!TextUtils.isEmpty(introText) && book.temp.checked) {
                        draftText = book.temp.value;
                    } else if (!TextUtils.isEmpty(introText)) {
                        draftText = book.mBookIntruduce;
                    }
                }
                // The listener is removed before setText, so the text set here is not reported to
                // a listener left from the book this recycled row showed before. The new listener
                // is attached only after the text is in place.
                holder.introEditText.setListener(null);
                holder.introEditText.clearFocus();
                holder.introEditText.setText(draftText);
                // ACTION_DOWN asks the parent list not to intercept the gesture, so the edit field
                // can take scroll gestures. ACTION_UP hands interception back to the parent.
                holder.introEditText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                v.getParent().requestDisallowInterceptTouchEvent(
                                        true);
                                break;
                            case MotionEvent.ACTION_UP:
                                v.getParent().requestDisallowInterceptTouchEvent(
                                        false);
                                break;
                        }

                        // Returning false leaves the normal EditText touch handling, such as focus
                        // and cursor placement, in effect.
                        return false;
                    }
                });
                // A Boolean true tag on introTv acts as a one-shot request to move the cursor to
                // the end of the text just set. For example, text "abcd" gives selection 4.
                if (holder.introTv.getTag() != null
                        && (Boolean) holder.introTv.getTag()) {
                    if (holder.introEditText.getText() != null) {
                        String edText = holder.introEditText.getText()
                                .toString();
                        holder.introEditText.setSelection(edText.length());
                    }
                }
                // The tag is cleared right after it is read, so later binds of this row do not
                // move the cursor again.
                holder.introTv.setTag(null);

                holder.introEditText
                        .setListener(new TextChangeListener() {

                            @Override
                            public void onTextChanged(View v, CharSequence s) {
                                // When the text goes back to empty, or to the captured intro,
                                // temp.checked and temp.value are cleared. Any other text sets temp.checked and
                                // stores the whole current text in temp.value.
                                if (TextUtils.isEmpty(introText)) {
                                    if (TextUtils.isEmpty(s)) {
                                        book.temp.checked = false;
                                        book.temp.value = "";
                                    } else {
                                        book.temp.checked = true;
                                        book.temp.value = s.toString();
                                    }
                                } else {
                                    if (introText.equals(s)) {
                                        book.temp.checked = false;
                                        book.temp.value = "";
                                    } else {
                                        book.temp.checked = true;
                                        book.temp.value = s.toString();
                                    }
                                }
                                // Only a toast is shown; the text is not cut here. The check also
                                // needs focus, so changes made while the field is unfocused do not
                                // toast. For example, typing the 100th character into the focused
                                // field shows the 100-item limit message.
                                if (s.length() >= 100
                                        && v.isFocused()) {
                                    APP.showToast(Html
                                            .fromHtml(String
                                                    .format(
                                                            APP.getString(R.string.booklist_detail_add_most_number),
                                                            100)));
                                }
                            }
                        });
            }
            // These lines run for both edit statuses. The blank, visible like-number view becomes
            // the delete trigger that setItemListeners attaches.
            holder.addBookLl.setVisibility(View.GONE);
            holder.likeNumberTv.setText("");
            holder.likeNumberTv.setVisibility(View.VISIBLE);
        } else {
            // Browse mode: the like-number click is cleared, because in edit mode it deletes the
            // book.
            holder.introTv.setVisibility(View.VISIBLE);
            holder.introEditText.setVisibility(View.GONE);
            holder.likeNumberTv.setOnClickListener(null);
            // The cut and the CRLF removal are written back into the book, so the shortened intro
            // persists across binds. For example, a 300-character intro keeps its first 240
            // characters, then loses every "\r\n" pair, so it can end up shorter than 240.
            if (book.mBookIntruduce.length() >= 240) {
                book.mBookIntruduce = book.mBookIntruduce.substring(0, 240);
            }
            book.mBookIntruduce = book.mBookIntruduce.replace("\r\n", "");
            holder.introTv.setText(book.mBookIntruduce);
            holder.introTv.setPadding(0, 0, 0, 0);
            // The expansion state is kept on the book, not on the view, so a recycled row shows
            // the state of the book it now holds. The button label follows that state.
            if (book.mIsExpanded) {
                holder.introTv.setMaxLines(ExpandableTextView.expandedLines);
                holder.expandGatherTv.setText(APP
                        .getString(R.string.booklist_detail_up));
            } else {
                holder.introTv.setMaxLines(ExpandableTextView.collapsedLines);
                holder.expandGatherTv.setText(APP
                        .getString(R.string.booklist_detail_deploy));
            }
            holder.introTv.setIsExpanded(book.mIsExpanded);
            holder.expandGatherTv.setVisibility(View.VISIBLE);

            //无法加入书架时添加按钮减灰
            if (!book.canAddToShelf()) {
                Drawable drawable = APP.getAppContext().getResources()
                        .getDrawable(R.drawable.booklist_add_to_bookshelf_unable);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight());
                holder.addToShelfTv.setTextColor(APP.getResources().getColor(R.color.color_common_text_disable));
                holder.addToShelfTv.setCompoundDrawables(drawable, null, null, null);
            } else {
                Drawable drawable = APP.getAppContext().getResources()
                        .getDrawable(R.drawable.booklist_add_to_bookshelf);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight());
                holder.addToShelfTv.setTextColor(APP.getResources().getColor(R.color.color_common_text_secondary));
                holder.addToShelfTv.setCompoundDrawables(drawable, null, null, null);

            }
        }

        // A final copy of the holder for the image callbacks, which can run after this row has
        // been rebound to another book.
        final BookViewHolder capturedHolder = holder;
        // The cache key is derived from the cover URL. It is both the lookup key in the bitmap
        // cache and the tag that marks which book the row currently shows.
        final String cacheKey = FileDownloadConfig
                .getDownloadFullIconPathHashCode(book.mBookCoverUrl);
        Bitmap cacheBitmap = VolleyLoader.getInstance().getCachedBitmap(
                cacheKey);
        Drawable drawable = holder.coverIv.getDrawable();
        // Because a fresh DrawableCover was set above, this check passes on each bind that reaches
        // it.
        if (drawable != null && drawable instanceof DrawableCover) {
            final DrawableCover coverDrawable = (DrawableCover) drawable;
            // No usable cached bitmap: the drawable's animation state is reset and a network load
            // starts. A usable cached bitmap is set at once, with no animation.
            if (BitmapUtil2.isRecycled(cacheBitmap)) {
                coverDrawable.resetAnim(holder.coverIv);
                // The key is tagged before the request starts, so both callbacks can compare it
                // against the reply. A later bind of the row replaces the tag, and the reply for
                // the older book is then ignored.
                holder.coverIv.setTag(R.id.bitmap_str_key, cacheKey);
                VolleyLoader.getInstance().get(book.mBookCoverUrl, cacheKey,
                        new ImageListener() {
                            @Override
                            public void onErrorResponse(ErrorVolley error) {
                                // On failure, the book default cover replaces the placeholder only
                                // when the failed key still matches the row's tag.
                                if (error != null
                                        && error.mCacheKey
                                        .equals(capturedHolder.coverIv
                                                .getTag(R.id.bitmap_str_key))) {
                                    Bitmap bitmap = VolleyLoader.getInstance()
                                            .get(context,
                                                    R.drawable.book_cover_default);
                                    coverDrawable.resetDefaultBitmap(bitmap);
                                    coverDrawable.invalidateSelf();
                                }
                            }

                            @Override
                            public void onResponse(ImageContainer response,
                                                   boolean isImmediate) {
                                // A recycled bitmap in the reply is dropped before the key check,
                                // so it is never drawn.
                                if (BitmapUtil2.isRecycled(response.mBitmap)) {
                                    return;
                                }
                                // Only a reply whose key equals the row's current tag is shown,
                                // with the cover animation. Replies for books this row no longer
                                // shows are discarded.
                                if (response.mCacheKey.equals(capturedHolder.coverIv
                                        .getTag(R.id.bitmap_str_key))) {
                                    coverDrawable.setCoverAnim(response.mBitmap,
                                            capturedHolder.coverIv);
                                    coverDrawable.invalidateSelf();
                                }
                            }
                        });
            } else {
                coverDrawable.setCover(cacheBitmap);
                coverDrawable.invalidateSelf();
            }
        }
        // Listeners are bound on every call, because the holder's views are shared with whatever
        // book the row showed before.
        setItemListeners(holder, book, position);
        return view;
    }

    /**
     * Listeners from the other mode's set are not removed here, so which views respond depends on
     * the mode at each bind. The book and position captured here are the ones this bind used.
     */
    private void setItemListeners(final BookViewHolder holder,
                                  final BeanDetailBook book, final int position) {

        if (isEditable()) {
            holder.introTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity != null
                            && activity instanceof ActivityDetailEdit) {
                        ((ActivityDetailEdit) activity).showBookIntroEdit(book);
                    }
                }

            });
            // In edit mode the blank like-number view works as the delete button; it opens a
            // confirm dialog first.
            holder.likeNumberTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(book, position);
                }
            });
            holder.coverIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBookDetail(book);
                }
            });
        } else {
            holder.bookLl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBookDetail(book);
                }
            });
            holder.addToShelfTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The availability check runs again at click time; when the book cannot be
                    // added, the grayed button does nothing.
                    if (book.canAddToShelf()) {
                        addToBookshelf(book);
                    }
                }
            });
            holder.addToBookListTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddToBookListDialog(book);
                }
            });
            holder.expandGatherTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The state is toggled on the view and then copied back into the book, so
                    // getView restores it when the row is rebound. The tg parameter logs 1 for
                    // expand and 0 for collapse.
                    holder.introTv.toggleExpanded();
                    book.mIsExpanded = holder.introTv.isExpanded();
                    ArrayMap<String, String> map = new ArrayMap<>();
                    if (book.mIsExpanded) {
                        holder.expandGatherTv.setText(APP
                                .getString(R.string.booklist_detail_up));
                        map.put("tg", "1");
                    } else {
                        holder.expandGatherTv
                                .setText(APP
                                        .getString(R.string.booklist_detail_deploy));
                        map.put("tg", "0");
                    }
                    BEvent.event("bklistRecom_click", map);
                }
            });
        }
    }

    /**
     * Opens the detail page by one of four routes, chosen by ISBN versus normal book and by
     * whether the host is ActivityDetailEdit. It then logs a bookView event with the list label,
     * the id under ISBN or bid, and ismine 1.
     */
    private void openBookDetail(BeanDetailBook book) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("bklist", label);
        // ISBN books use the openIsbnBook pair; the variant ending in 2 is used inside the edit
        // activity and the one ending in 1 elsewhere.
        if (book.isISBN()) {
            if (activity != null
                    && activity instanceof ActivityDetailEdit) {
                BookListUtils.openIsbnBook2(book.mBookId);
            } else {
                BookListUtils.openIsbnBook1(book.mBookId);
            }
            map.put("ISBN", book.mBookId);
        } else {
            if (activity != null
                    && activity instanceof ActivityDetailEdit) {
                BookListUtils.openBookDetail2(book.mBookId);
            } else {
                // The localDataSwitch preference defaults to "Y" and is compared without regard to
                // case. The in-app fragment route needs both this switch and a non-null
                // fragmentManager; otherwise openBookDetail1 is used.
                String localBook = SPHelper.getInstance().getString("localDataSwitch", "Y");
                if (fragmentManager != null && "Y".equalsIgnoreCase(localBook)) {
                    try {
                        PluginManager.loadDiffPlugin("pluginwebdiff_bookdetail");
                        // The plugin is loaded before the class lookup, and the fragment class is
                        // then found by name through the application class loader.
                        Class<?> aClass = IreaderApplication.getInstance().getClassLoader().loadClass("com.torbedor.iReader.bookDetail.ui.fragment.BookDetailFragment");
                        // With an empty book id no page opens, but the bookView event below is
                        // still logged.
                        if (!StringUtil.isEmpty(book.mBookId)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("key", "17B" + book.mBookId);
                            bundle.putString("pk", "BL" + book.mBookId);
                            fragmentManager.startFragment((BaseFragment) aClass.newInstance(), bundle);
                        }
                    } catch (Throwable e) {
                        // Any Throwable from loading the plugin, looking up the class or creating
                        // the fragment is reported as a custom crash. The detail page then opens
                        // through openBookDetail1, so the click still leads somewhere.
                        CrashHandler.throwCustomCrash(e);
                        BookListUtils.openBookDetail1(book.mBookId);
                    }
                } else {
                    BookListUtils.openBookDetail1(book.mBookId);
                }
            }
            map.put("bid", book.mBookId);
        }
        // Every detail opened from this adapter is logged with ismine 1, whichever route was
        // taken.
        map.put("ismine", "1");
        BEvent.event("bookView", map);
    }

    /**
     * Sends the removal request to the server. The list changes only after the server confirms it,
     * through deleteHandler.
     */
    private void deleteBook(final BeanDetailBook book, final int position) {
        BookListApi bookListApi = new BookListApi();
        // ISBN books are identified by getISBNId and other books by mBookId;
        // showAddToBookListDialog uses the same rule.
        String bookId = book.isISBN() ? book.getISBNId() : book.mBookId;
        bookListApi.deleteBookFromBookList(label, bookId,
                new ZyeidCallback() {
                    @Override
                    public void onResult(int code, Object result) {
                        // Callback code 0 shows the failure toast and code 5 means a reply
                        // arrived; any other code does nothing.
                        if (code == 0) {
                            APP.showToast(APP
                                    .getString(R.string.booklist_detail_delete_fail));
                        } else if (code == 5) {
                            try {
                                if (result != null) {
                                    // The reply is parsed as a JSON string. A cast or parse error,
                                    // or a missing code field, falls into the catch and shows the
                                    // failure toast.
                                    JSONObject object = new JSONObject((String) result);
                                    int resultCode = object.getInt("code");
                                    // For example, a reply with code 0 posts MSG_DELETE with the
                                    // book and position; a reply with code 3 and msg "x" shows
                                    // "x".
                                    if (resultCode == 0) {
                                        Message message = Message.obtain();
                                        message.what = MSG_DELETE;
                                        message.obj = book;
                                        message.arg1 = position;
                                        deleteHandler.sendMessage(message);
                                    } else {
                                        APP.showToast(object.getString("msg"));
                                    }
                                } else {
                                    APP.showToast(APP
                                            .getString(R.string.booklist_detail_delete_fail));
                                }
                            } catch (Exception e) {
                                APP.showToast(APP
                                        .getString(R.string.booklist_detail_delete_fail));
                            }
                        }
                    }
                });
    }

    /**
     * Logs the plus-button click with page 1, then opens the shared add-to-book-list dialog with
     * this book's single id.
     */
    private void showAddToBookListDialog(BeanDetailBook book) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("page", "1");
        BEvent.event("bklistPlus_click", map);
        if (book.isISBN()) {
            APP.showAdd2BookListDialog(new String[]{book.getISBNId()}, null);
        } else {
            APP.showAdd2BookListDialog(new String[]{String.valueOf(book.mBookId)}, null);
        }
    }

    /**
     * A Handler made with no Looper argument is tied to the looper of the thread that builds the
     * adapter. Sending the delete result through it runs the list change and the toast on that
     * thread, whatever thread the network callback uses.
     */
    private Handler deleteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_DELETE) {
                BeanDetailBook book = (BeanDetailBook) msg.obj;
                // The book is removed by object from items; arg1 is not read here.
                items.remove(book);
                APP.showToast(APP
                        .getString(R.string.delete_bookNote_SUCC));
                if (activity != null
                        && activity instanceof ActivityDetailEdit) {
                    // Both static flags are set before the refresh, so ActivityDetailEdit can
                    // report that its data changed when it finishes.
                    ActivityDetailEdit.dataChanged = true;
                    ActivityDetailEdit.finishWithResult = true;
                    ((ActivityDetailEdit) activity).refreshBookAdapter();
                }
                if (book != null) {
                    // The id is also dropped from PluginUtil.booklistAddedMap. This runs for every
                    // non-null book, whatever the host activity is.
                    PluginUtil.booklistAddedMap.remove(book.mBookId);
                }
            }
        }
    };

    /**
     * Logs the shelf-add event, shows the progress dialog, fetches the book's info, and passes its
     * command object to the web download handler.
     */
    private void addToBookshelf(BeanDetailBook book) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("page", String.valueOf(1));
        BEvent.event("bkshelfAdding", map);
        // The dialog stays up until the request reports event 0 or 5; other event values leave it
        // shown.
        progressDialog.showDialog(APP
                        .getAppContext()
                        .getResources()
                        .getString(R.string.bksh_dialog_processing),
                null
        );
        new BookListApi().getOneBookInfo(book.mBookId, new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequestTask task, int event,
                                    Object obj) {
                if (event == 0) {
                    APP.showToast(APP
                            .getString(R.string.booklist_detail_add_shelf_fail));
                    progressDialog.dismissDialog();
                } else if (event == 5) {
                    // The dialog is dismissed before parsing, so it closes even when the parse
                    // fails. A null body closes it with no toast.
                    progressDialog.dismissDialog();
                    if (obj != null) {
                        try {
                            JSONObject object = new JSONObject((String) obj);
                            JSONObject beanObject = object
                                    .getJSONObject("command");
                            // The command object is marked to add to the bookshelf only, before it
                            // is handed to the web action dispatcher with all three options false.
                            beanObject.put(
                                    "jsonClientAddToBookshelfOnly",
                                    true);
                            WebActionDispatcher.webHandler.handleDownloadWithCloudOption(beanObject, false, false, false);
                        } catch (Exception e) {
                            APP.showToast(APP
                                    .getString(R.string.booklist_detail_add_shelf_fail));
                        }
                    }
                }
            }
        });
    }

    /**
     * Takes effect on the next getView: with drafts enabled, temp.value overrides the saved intro
     * whenever temp.checked is set.
     */
    public void setDraftEnabled(boolean draftEnabled) {
        this.draftEnabled = draftEnabled;
    }

    /**
     * 确认删除
     */
    private void confirmDelete(final BeanDetailBook book, final int position) {
        // Only footer event 11 starts the deletion; any other event value closes with nothing
        // removed.
        APP.showDialog(APP.getString(R.string.remove_book),
                APP.getString(R.string.file_delete), new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int what, Object msg) {
                        switch (what) {
                            case 11:
                                deleteBook(book, position);
                                break;
                            default:
                                break;
                        }
                    }
                }, null);
    }

    /**
     * Kept as a method so every mode check in the adapter reads the same field.
     */
    private boolean isEditable() {
        return editable;
    }

    /**
     * ViewEditText reports edits through this, with the view and the full current text. getView
     * sets it to null before changing the text, then attaches a new one.
     */
    interface TextChangeListener {
        void onTextChanged(View view, CharSequence s);
    }

    /**
     * Set before a refresh; getView reads it on each bind to decide whether the referee line is
     * hidden.
     */
    public void setListType(int listType) {
        this.listType = listType;
    }

}

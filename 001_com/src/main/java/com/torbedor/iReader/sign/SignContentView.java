/*
 * Shows one of five cards inside a shelf sign-in container: a default placeholder, a single book,
 * a two-book channel card, a shelf recommendation and a book digest. Each card is a child created
 * on first use and then reused, and only the child held in currentView is visible. updateData
 * chooses a card from the DigestData flags, and a bind method shows that card through showView and
 * fills it. computeChangeType then decides whether SignController reports a show. A listener given
 * to the container is stored and pushed to every child that exists, including children created
 * later, and getReadButton asks the current child for its click target.
 */
package com.torbedor.iReader.sign;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.batch.ui.view.BookCoverView;
import com.torbedor.iReader.tools.NetworkUtil2;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

import java.util.List;

/**
 *
 * 书架签到容器
 */
public class SignContentView extends FrameLayout {

    /**
     * These stay null until showView first needs them, so the getters below can return null;
     * defaultView alone is created in the constructor.
     */
    private SingleBookView singleBookView;
    private ChannelBookView channelBookView;
    private ShelfRecBookView shelfRecBookView;
    private BookDigestView bookDigestView;
    private DefaultView defaultView;

    /**
     * The one child left VISIBLE. showView hides it before showing the next, and after
     * construction it is never null.
     */
    private View currentView;
    /**
     * The last data whose show was reported. It changes only when computeChangeType returns 1, so
     * later data is compared with the last reported item, not the last bound one.
     */
    private DigestData currentData;
    /**
     * Kept so that children created later by showView receive the listener given earlier through
     * setOnClickListener.
     */
    private View.OnClickListener childClickListener;


    public SignContentView(@NonNull Context context) {
        this(context, null);
    }

    public SignContentView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignContentView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);


        // The placeholder exists from the start, so the container always has a visible child even
        // before any data arrives.
        initDefaultView(context);
    }


    private void initDefaultView(Context context) {
        defaultView = new DefaultView(context);
        defaultView.setVisibility(View.VISIBLE);
        currentView = defaultView;
        addView(defaultView);
        // No listener has been stored yet at this point, so null is what gets passed to the
        // default view.
        setChildClickListener(childClickListener);
    }


    /**
     * Hides the current child, creates the requested one if needed, shows it and records it as
     * current. Example: a second showView(SINGLE_BOOK) finds singleBookView already built, so it
     * only flips that view from GONE back to VISIBLE.
     */
    private void showView(ViewType type) {

        // The current child is hidden even when it is also the target; the switch below makes it
        // visible again in the same call.
        if (currentView != null) {
            currentView.setVisibility(View.GONE);
        }

        switch (type) {
            case BOOK_DIGEST:
                if (bookDigestView == null) {
                    bookDigestView = new BookDigestView(getContext());
                    // A new child is added hidden and then shown below, so the create path and the
                    // reuse path end in the same state.
                    bookDigestView.setVisibility(View.GONE);
                    addView(bookDigestView);
                    // Re-applies the stored listener to every existing child, which is how a child
                    // created after setOnClickListener still gets it.
                    setChildClickListener(childClickListener);
                }

                bookDigestView.setVisibility(View.VISIBLE);
                currentView = bookDigestView;

                break;

            case SINGLE_BOOK:
                if (singleBookView == null) {
                    singleBookView = new SingleBookView(getContext());
                    singleBookView.setVisibility(View.GONE);
                    addView(singleBookView);
                    setChildClickListener(childClickListener);
                }

                singleBookView.setVisibility(View.VISIBLE);
                currentView = singleBookView;
                break;

            case CHANNEL_BOOK:
                if (channelBookView == null) {
                    channelBookView = new ChannelBookView(getContext());
                    channelBookView.setVisibility(View.GONE);
                    addView(channelBookView);
                    setChildClickListener(childClickListener);
                }

                channelBookView.setVisibility(View.VISIBLE);
                currentView = channelBookView;
                break;

            case SHELF_REC_BOOK:
                if (shelfRecBookView == null) {
                    shelfRecBookView = new ShelfRecBookView(getContext());
                    shelfRecBookView.setVisibility(View.GONE);
                    addView(shelfRecBookView);
                    setChildClickListener(childClickListener);
                }

                shelfRecBookView.setVisibility(View.VISIBLE);
                currentView = shelfRecBookView;
                break;


            case DEFAULT:
                // defaultView is built in the constructor, so normally only the visibility lines
                // below run.
                if (defaultView == null) {
                    defaultView = new DefaultView(getContext());
                    defaultView.setVisibility(View.GONE);
                    addView(defaultView);
                    setChildClickListener(childClickListener);
                }

                defaultView.setVisibility(View.VISIBLE);
                currentView = defaultView;
                break;
            default:
                break;
        }

    }


    /**
     * 单本书
     */
    public void showSingleBook() {
        showView(ViewType.SINGLE_BOOK);
    }


    /**
     * 双本书
     */
    public void showChannelBook() {
        showView(ViewType.CHANNEL_BOOK);
    }

    /**
     * 推荐默认view
     */
    public void bindDefault(DigestData data) {
        showView(ViewType.DEFAULT);
        // showView has just ensured the default view exists; the check only guards the call to
        // bindData.
        if (defaultView != null) {
            defaultView.bindData(data);
        }
    }

    /**
     * 显示书摘模式
     */
    public void showBookDigest() {
        showView(ViewType.BOOK_DIGEST);
    }

    /**
     * 显示书架推荐书模式
     */
    public void showShelfRecBook() {
        showView(ViewType.SHELF_REC_BOOK);
    }


    public void bindBookDigest(DigestData data) {
        // With null data the card on screen stays as it was, because the return comes before
        // showBookDigest.
        if (data == null) return;

        showBookDigest();

        // showBookDigest has already created the view, so this return is not taken after a normal
        // switch.
        if (bookDigestView == null) return;

        bookDigestView.bindData(data);

    }

    public void bindChannelBook(DigestData data) {
        // The check runs before showChannelBook, so incomplete data leaves the previous card on
        // screen instead of an empty channel card.
        if (data == null || data.mBookShelfHeaderRecData == null
                || data.mBookShelfHeaderRecData.books == null) {
            return;
        }

        showChannelBook();

        if (channelBookView == null) return;

        channelBookView.bindData(data);
    }

    public void bindSingleBook(DigestData data) {
        // Same order as the channel case: the book is checked first and the card is switched only
        // afterwards.
        if (data == null || data.mBookShelfHeaderRecData == null
                || data.mBookShelfHeaderRecData.book == null) {
            return;
        }

        showSingleBook();

        if (singleBookView == null) return;

        singleBookView.bindData(data);
    }


    /**
     * Routes by isDefault, then by mDataType: 2 goes to the channel card, 3 to the single book,
     * and any other value to the digest. data is read immediately, so it must not be null. It
     * returns false only when type 2 or 3 has no mBookShelfHeaderRecData, and true when a bind
     * method returns early for a missing book or book list.
     */
    public boolean updateData(DigestData data) {
        if (data.isDefault) {
            bindDefault(data);
        } else {
            if (data.mDataType == 2) {
                if (data.mBookShelfHeaderRecData == null) {
                    return false;
                }
                bindChannelBook(data);
            } else if (data.mDataType == 3) {
                if (data.mBookShelfHeaderRecData == null) {
                    return false;
                }
                bindSingleBook(data);
            } else {
                bindBookDigest(data);
            }
        }

        // Reports only new content. Example: last reported id "a" with type 2, new id "a" with
        // type 2 gives 2, so no report; new id "a" with type 3 gives 1, so it is reported and
        // stored.
        if (computeChangeType(currentData, data) == 1) {
            SignController.getInstance().reportDigestShow(data);
            currentData = data;
        }

        return true;
    }

    /**
     * Returns 0 when there is nothing to report (null data, empty id or default data), 1 when the
     * content differs from oldData (none yet, old was default, or type or id changed), and 2 when
     * it is the same content.
     */
    private int computeChangeType(DigestData oldData, DigestData newData) {

        if (newData == null || TextUtils.isEmpty(newData.getId()) || newData.isDefault) {
            return 0;
        }

        if (oldData == null || oldData.isDefault) {
            return 1;
        }

        if (oldData.mDataType != newData.mDataType ||
                !newData.getId().equals(oldData.getId())
                ) {
            return 1;
        }

        return 2;
    }

    /**
     * Shared by the inner card classes, which are non-static and so can call this private helper.
     */
    private void setTextSafe(TextView view, String text) {
        if (view != null) {
            view.setText(text);
        }
    }


    /**
     * These getters return the child as created by showView, or null if that card has never been
     * shown.
     */
    public View getBookDigestView() {
        return bookDigestView;
    }

    public View getSingleBookView() {
        return singleBookView;
    }

    public View getChannelBookView() {
        return channelBookView;
    }

    public ShelfRecBookView getShelfRecBookView() {
        return shelfRecBookView;
    }

    /**
     * Returns the same object as getBookDigestView.
     */
    public View getDigestView() {
        return bookDigestView;
    }

    public DefaultView getDefaultView() {
        return defaultView;
    }

    /**
     * For a DigestBinder child it returns getClickTarget: the read button for the single and shelf
     * cards, and null for the channel and digest cards, with no fallback lookup. DefaultView is
     * not a DigestBinder, so it falls through to a lookup by ID inside the default view.
     */
    @Nullable
    public View getReadButton() {
        if (currentView instanceof DigestBinder) {
            return ((DigestBinder) currentView).getClickTarget();
        }

        return currentView != null ? currentView.findViewById(R.id.tv_rec_book_read) : null;
    }


    /**
     * Stores the listener for children and applies it to every child that already exists. Children
     * created later get it when showView calls setChildClickListener.
     */
    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        // The container keeps its own listener as well, so clicks outside any child still reach l.
        super.setOnClickListener(l);
        this.childClickListener = l;
        setChildClickListener(l);
    }

    /**
     * Sets l on each existing child's root, and separately on the read buttons of the single and
     * shelf cards so taps on those buttons call l. For the default view this goes through its
     * override, which also covers errorView. Calling this directly does not change the stored
     * listener, so children created later still get the stored one.
     */
    public void setChildClickListener(OnClickListener l) {
        if (channelBookView != null) {
            channelBookView.setOnClickListener(l);
        }
        if (singleBookView != null) {
            singleBookView.setOnClickListener(l);
        }
        if (defaultView != null) {
            defaultView.setOnClickListener(l);
        }
        if (shelfRecBookView != null) {
            shelfRecBookView.setOnClickListener(l);
        }

        if (bookDigestView != null) {
            bookDigestView.setOnClickListener(l);
        }

        if (singleBookView != null && singleBookView.getClickTarget() != null) {
            singleBookView.getClickTarget().setOnClickListener(l);
        }

        if (shelfRecBookView != null && shelfRecBookView.getClickTarget() != null) {
            shelfRecBookView.getClickTarget().setOnClickListener(l);
        }

    }


    /**
     * 书架推荐书籍
     */
    public class ShelfRecBookView extends FrameLayout implements DigestBinder {


        /**
         * A card built from one inflated layout; applyStyle switches it between a read style and
         * two listen styles.
         */
        private final BookCoverView cover;

        public TextView bookNameView;

        private final TextView authorView;

        private final TextView readButton;

        private final TextView tagView;
        private final TextView popularityView;

        private final View rootView;
        private final FrameLayout coverContainer;

        private final LinearLayout tagContainer;
        private final ImageView bottomShadow;

        private final View albumLine;
        private final TextView albumPopularity;
        /**
         * Written only by setReadEnc and read only by isDescEmpty.
         */
        private String readEnc;
        private int layoutMode;
        private int layoutFlag;

        public ShelfRecBookView(Context context) {
            this(context, null);
        }

        public ShelfRecBookView(Context context, @Nullable AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public ShelfRecBookView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);

            // Inflated with a null parent, so the root's XML layout params are ignored and
            // MATCH_PARENT is given here. applyStyle casts this root to LinearLayout, so the
            // layout's root must be one.
            rootView = View.inflate(context, R.layout.shelf_rec_single_book_20, null);
            addView(rootView, new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // findViewById searches the tree just added, so every lookup has to come after
            // addView.
            cover = findViewById(R.id.img_book_cover);

            bookNameView = findViewById(R.id.tv_rec_book_name);

            authorView = findViewById(R.id.tv_author);

            readButton = findViewById(R.id.tv_rec_book_read);

            tagView = findViewById(R.id.tv_rec_book_tag);

            popularityView = findViewById(R.id.tv_rec_book_popularity);
            coverContainer = findViewById(R.id.book_cover_container);

            tagContainer = findViewById(R.id.tag_container);

            bottomShadow = findViewById(R.id.bottom_shadow);

            albumLine = findViewById(R.id.album_line);

            albumPopularity = findViewById(R.id.tv_rec_album_popularity);


        }

        @Override
        public View getClickTarget() {
            return readButton;
        }

        @Override
        public void bindData(DigestData data) {
            if (data == null || data.mBookShelfHeaderRecData == null
                    || data.mBookShelfHeaderRecData.book == null) {
                return;
            }

            setCover(data.mBookShelfHeaderRecData.book.pic);
            setAuthorText(data.mBookShelfHeaderRecData.name);

            setBookName(data.mBookShelfHeaderRecData.book.bookName);
        }

        public void setCover(String url) {
            if (cover != null && !StringUtil.isEmpty(url)) {
                Util.setCover(cover, url);
            }
        }

        /**
         * 按布局类型切换试听/阅读样式
         */
        public void applyStyle(int layoutMode) {
            // Mode 27 gives the listen text, cover mode 1, a 6dp top margin, no shadow, centred
            // content, hidden tags, the album popularity row and an author limited to 5 ems. Mode
            // 26 gives the listen text, cover mode 2, and a cover that sits 10dp below its slot
            // with a shadow. Any other value matches 26 but uses the read text and cover mode 0.
            // The parameter hides the field of the same name, and the field is not written here.
            if (27 == layoutMode) {
                setReadText("试听");
                if (cover != null) {
                    cover.setMode(1);
                    // The cast requires the cover's parent to give it MarginLayoutParams.
                    MarginLayoutParams layoutParams = (MarginLayoutParams) cover.getLayoutParams();
                    layoutParams.bottomMargin = 0;
                    layoutParams.topMargin = Util.dipToPixel2(6);
                    bottomShadow.setVisibility(View.GONE);
                }

                ((LinearLayout) rootView).setGravity(Gravity.CENTER_VERTICAL);

                tagContainer.setVisibility(View.GONE);

                albumLine.setVisibility(View.VISIBLE);
                albumPopularity.setVisibility(View.VISIBLE);

                // Each branch sets only one of the ems or lines limits, so a limit set by an
                // earlier call stays in place after the mode is switched.
                authorView.setMaxEms(5);
            } else if (26 == layoutMode) {
                setReadText("试听");

                if (cover != null) {
                    cover.setMode(2);
                    MarginLayoutParams layoutParams = (MarginLayoutParams) cover.getLayoutParams();
                    // A negative bottom margin lets the cover extend 10dp past the bottom of its
                    // slot.
                    layoutParams.bottomMargin = -Util.dipToPixel2(10);
                    layoutParams.topMargin = 0;
                    bottomShadow.setVisibility(View.VISIBLE);
                }

                ((LinearLayout) rootView).setGravity(Gravity.BOTTOM);

                tagContainer.setVisibility(View.VISIBLE);

                albumLine.setVisibility(View.GONE);
                albumPopularity.setVisibility(View.GONE);

                authorView.setMaxLines(1);
            } else {
                setReadText("阅读");
                if (cover != null) {
                    cover.setMode(0);
                    MarginLayoutParams layoutParams = (MarginLayoutParams) cover.getLayoutParams();
                    layoutParams.bottomMargin = -Util.dipToPixel2(10);
                    layoutParams.topMargin = 0;
                    bottomShadow.setVisibility(View.VISIBLE);
                }
                ((LinearLayout) rootView).setGravity(Gravity.BOTTOM);

                tagContainer.setVisibility(View.VISIBLE);

                albumLine.setVisibility(View.GONE);
                albumPopularity.setVisibility(View.GONE);

                authorView.setMaxLines(1);
            }
        }

        public void setAuthorText(String text) {
        }

        public void setBookName(String text) {
            setTextSafe(bookNameView, text);
        }

        public void setBookTag(String text) {
            setTextSafe(tagView, text);
        }

        public void setBookListen(boolean isListen) {
            // The cover is written only when the value actually changes.
            if (cover.getBookCanListen() != isListen) {
                cover.setBookCanListen(isListen);
            }

        }

        public void setBookPopularity(String text) {
            // Both popularity views get the same text, and applyStyle decides which one is shown;
            // for example, mode 27 shows albumPopularity.
            setTextSafe(popularityView, text);

            setTextSafe(albumPopularity, text);
        }

        public void setReadEnc(String readEnc) {
            this.readEnc = readEnc;
        }

        public boolean isDescEmpty() {
            // True until setReadEnc receives a non-empty string.
            return StringUtil.isEmpty(readEnc);
        }

        public void setReadText(String text) {
            setTextSafe(readButton, text);
        }

        public boolean hasPopularityValue() {
            // Checks in order and stops at the first hit. Author text counts whatever its
            // visibility. The popularity views count only when isShown is true, meaning they and
            // all their parents are visible, and their text is not empty.
            if (authorView != null && StringUtil.isNotEmpty(authorView.getText().toString())) {
                return true;
            } else if (popularityView != null && popularityView.isShown()
                    && StringUtil.isNotEmpty(popularityView.getText().toString())) {
                return true;
            } else if (albumPopularity != null && albumPopularity.isShown()
                    && StringUtil.isNotEmpty(albumPopularity.getText().toString())) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void setTag(int key, Object tag) {
            // Keyed tags are copied onto the read button, so a listener that receives the button
            // as its view can read the same tag; the unkeyed setTag(Object) is not copied.
            super.setTag(key, tag);
            if (readButton != null) {
                readButton.setTag(key, tag);
            }
        }
    }

    /**
     * 推荐单本书.
     */
    public class SingleBookView extends FrameLayout implements DigestBinder {


        private final BookCoverView cover;

        public TextView bookNameView;

        private final TextView reasonView;

        private final TextView readButton;

        public SingleBookView(Context context) {
            this(context, null);
        }

        public SingleBookView(Context context, @Nullable AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public SingleBookView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            addView(View.inflate(context, R.layout.shelf_rec_single_book, null), new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // Lookups run on the layout just added, so they must stay after addView.
            cover = findViewById(R.id.img_book_cover);

            bookNameView = findViewById(R.id.tv_rec_book_name);

            reasonView = findViewById(R.id.tv_rec_reason);

            readButton = findViewById(R.id.tv_rec_book_read);
        }

        @Override
        public View getClickTarget() {
            return readButton;
        }

        @Override
        public void bindData(DigestData data) {
            if (data == null || data.mBookShelfHeaderRecData == null
                    || data.mBookShelfHeaderRecData.book == null) {
                return;
            }

            setCover(data.mBookShelfHeaderRecData.book.pic);

            // The recommendation reason comes from mBookShelfHeaderRecData.name, not from the book
            // itself.
            setReasonText(data.mBookShelfHeaderRecData.name);

            setBookName(data.mBookShelfHeaderRecData.book.bookName);
        }

        public void setCover(String url) {
            if (cover != null && !StringUtil.isEmpty(url)) {
                Util.setCover(cover, url);
            }
        }

        public void setReasonText(String text) {
            setTextSafe(reasonView, text);
        }

        public void setBookName(String text) {
            setTextSafe(bookNameView, text);
        }
    }


    /**
     * 书架入口推荐书籍
     */
    public class ChannelBookView extends FrameLayout implements DigestBinder {

        private final BookCoverView firstCover;

        private final BookCoverView secondCover;

        private final TextView reasonView;


        public ChannelBookView(Context context) {
            this(context, null);
        }

        public ChannelBookView(Context context, @Nullable AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public ChannelBookView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            addView(View.inflate(context, R.layout.shelf_rec_channel_book, null), new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            firstCover = findViewById(R.id.book_cover_first);

            secondCover = findViewById(R.id.book_cover_second);
            // The clip is set once at construction, not each time data is bound.
            secondCover.setLeftClip(Util.dipToPixel2(38));

            reasonView = findViewById(R.id.tv_rec_reason);

        }

        @Override
        public void bindData(DigestData data) {
            if (data == null || data.mBookShelfHeaderRecData == null
                    || data.mBookShelfHeaderRecData.books == null) {
                return;
            }

            // Reads the first two entries. The second cover is set only when a second book exists.
            List<BookShelfHeaderRecData.Book> books = data.mBookShelfHeaderRecData.books;

            // Reads the first entry without a size check, so books must hold at least one book.
            setCover(books.get(0).pic);
            if (books.size() > 1) {
                setCoverSecond(books.get(1).pic);
            }
            setReasonText(data.mBookShelfHeaderRecData.name);
        }

        public void setCover(String url) {
            if (firstCover != null && !StringUtil.isEmpty(url)) {
                Util.setCover(firstCover, url);
            }
        }

        public void setCoverSecond(String url) {
            if (secondCover != null && !StringUtil.isEmpty(url)) {
                Util.setCover(secondCover, url);
            }
        }

        public void setReasonText(String text) {
            setTextSafe(reasonView, text);
        }

        @Override
        public View getClickTarget() {
            // With no click target, getReadButton returns null while this card is current, and
            // clicks reach the card root through setChildClickListener.
            return null;
        }
    }


    public class BookDigestView extends FrameLayout implements DigestBinder {


        private final BookCoverView cover;

        public TextView bookNameView;

        private final TextView reasonView;


        public BookDigestView(Context context) {
            this(context, null);
        }

        public BookDigestView(Context context, @Nullable AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public BookDigestView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            addView(View.inflate(context, R.layout.shelf_rec_digest, null), new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // This layout uses its own cover ID, tv_rec_book_cover, unlike the other cards.
            cover = findViewById(R.id.tv_rec_book_cover);

            bookNameView = findViewById(R.id.tv_rec_book_name);

            reasonView = findViewById(R.id.tv_rec_reason);


        }

        @Override
        public View getClickTarget() {
            return null;
        }

        @Override
        public void bindData(DigestData data) {
            // Reads mPic, mCardTitle and mDigest straight from DigestData, not from
            // mBookShelfHeaderRecData, so only a null check on data is needed.
            if (data == null) {
                return;
            }

            setCover(data.mPic);

            setBookName(data.mCardTitle);

            setReasonText(data.mDigest);
        }

        public void setCover(String url) {
            if (cover != null && !StringUtil.isEmpty(url)) {
                Util.setCover(cover, url);
            }
        }

        public void setReasonText(String text) {
            setTextSafe(reasonView, text);
        }

        public void setBookName(String text) {
            setTextSafe(bookNameView, text);
        }
    }

    /**
     * 书架入口推荐书籍 default
     */
    public class DefaultView extends FrameLayout {

        private final View errorView;
        private final View emptyView;

        public DefaultView(@NonNull Context context) {
            this(context, null);
        }

        public DefaultView(@NonNull Context context, @Nullable AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public DefaultView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            addView(View.inflate(context, R.layout.shelf_rec_book_error, null), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Exactly one of the two placeholders is made visible by each handled case in
            // bindData.
            emptyView = findViewById(R.id.empty);
            errorView = findViewById(R.id.error);

        }

        /** The placeholder shown now: the error view, else the empty view. */
        public View getClickTarget() {
            // DefaultView does not implement DigestBinder, so getReadButton never calls this
            // method.
            return errorView != null && errorView.getVisibility() == View.VISIBLE ? errorView : emptyView;
        }


        public void bindData(DigestData data) {
            //如果没有默认type
            if (data == null || data.defaultType == 0) {
                if (NetworkUtil2.isNetworkUnavailable()) {
                    if (emptyView != null) {
                        emptyView.setVisibility(View.GONE);
                    }
                    if (errorView != null) {
                        errorView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (errorView != null) {
                        errorView.setVisibility(View.GONE);
                    }
                    if (emptyView != null) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else if (data.defaultType == 2) {
                if (errorView != null) {
                    errorView.setVisibility(View.GONE);
                }
                if (emptyView != null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else if (data.defaultType == 1) {
                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                }
                if (errorView != null) {
                    errorView.setVisibility(View.VISIBLE);
                }
            }


        }

        public View getErrorView() {
            return errorView;
        }

        @Override
        public void setOnClickListener(@Nullable OnClickListener l) {
            super.setOnClickListener(l);
            // The error view receives the listener itself, so taps on it report clicks; the empty
            // view gets no listener here.
            if (errorView != null) {
                errorView.setOnClickListener(l);
            }
        }
    }


    /**
     * One constant per card; every constant has a case in showView, so its default branch does
     * nothing.
     */
    enum ViewType {
        DEFAULT, SINGLE_BOOK, CHANNEL_BOOK, SHELF_REC_BOOK, BOOK_DIGEST

    }

    /**
     * Implemented by the cards that bind DigestData; getClickTarget may return null, and
     * getReadButton passes that null on.
     */
    public interface DigestBinder {
        void bindData(DigestData data);

        View getClickTarget();
    }
}

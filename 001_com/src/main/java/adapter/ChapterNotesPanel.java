/*
 * Shows the notes for the current book in a reading panel: the book's local ideas first, then
 * notes fetched page by page from URL.URL_WONDERFUL_NOTES. The constructor takes colors and
 * listeners from the catalogue panel and builds the views. loadInitialNotes then either shows only
 * local notes or starts the first request. requestNotes sends responses through
 * parseWonderfulNotes to onNotesLoaded or onRequestFailed, which post their view updates to the
 * main looper. The showingCache flag, which hides the fetched notes, is stored per book by
 * saveReadState; that call also sets released, so later callbacks are dropped.
 */
package adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import app.listener.PageListener;
import com.torbedor.iReader.idea.bean.ExtendInfo;
import com.torbedor.iReader.idea.bean.IdeaItem;
import com.torbedor.iReader.idea.bean.Note;
import com.torbedor.iReader.idea.bean.NoteCircle;
import com.torbedor.iReader.idea.bean.NotePageInfo;
import com.torbedor.iReader.idea.bean.Quotation;
import com.torbedor.iReader.idea.bean.TitledIdea;
import com.torbedor.iReader.idea.bean.User;
import com.torbedor.iReader.idea.bean.WonderfulNoteInfo;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.BallProgressBar;
import com.torbedor.iReader.ui.view.EmptyViewGroup;
import com.torbedor.iReader.ui.view.widget.SuperRecyclerView;
import com.torbedor.iReader.ui.window.WindowUIChapList;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the recycler's load-more listener, so scrolling to the end calls onLoadMore, which
 * fetches the page held in pageNumber.
 */
public class ChapterNotesPanel implements SuperRecyclerView.OnLoadMoreListener {

    private Activity activity;
    private SuperRecyclerView recyclerView;
    private BaseBook bookProvider;
    private ViewGroup container;

    private TextView noLocalNoteView;
    private View footerView;
    private NoteAdapter adapter;
    private WindowUIChapList chapList;
    private int fontColor;
    private View.OnClickListener retryClickListener;
    private TextView loadingErrorView;
    private BallProgressBar loadingProgressBar;
    private View noMoreView;
    private OnPairActionListener noteListener;
    /**
     * Set when a request starts and cleared by onRequestFailed or onNotesLoaded; while it is true,
     * requestNotes returns at once, so requests never overlap.
     */
    private boolean requesting = false;
    private Handler mainHandler;
    /**
     * Becomes true in saveReadState; after that, both result handlers return before touching views
     * or the requesting flag.
     */
    private boolean released = false;
    /**
     * Set once a page has been shown from the cache callback; a later first-page failure then
     * leaves the list as it is drawn.
     */
    private boolean reachedEnd = false;
    private static final int PADDING_DP = 40;
    private static final int TEXT_SIZE_SP = 12;
    private static final int PAGE_SIZE = 10;
    /**
     * Page number sent with the next request; it starts at 1 and is reset to 1 by reloadNotes and
     * by every first-page result.
     */
    private int pageNumber = 1;
    /**
     * Name of the preferences file that holds one "Book_<id>" boolean per book for the
     * showingCache flag.
     */
    private static final String PREFS_NAME = "wonderful_notes_switch";
    private SharedPreferences prefs;
    private EmptyViewGroup emptyView;
    /**
     * Local ideas only, kept apart from fetched notes so clearNotes and onNoteRemoved can tell
     * whether any local note is left.
     */
    private List<IdeaItem> notes;
    /**
     * When true, a first-page result adds only its title row and the fetched notes stay hidden;
     * the refresh row toggles this value.
     */
    private boolean showingCache;
    /**
     * The fetched notes now in the adapter, kept so showCachedNotes can remove exactly these rows.
     */
    private List<IdeaItem> cachedNotes = new LinkedList<>();
    private int bgColor;
    private PageListener adapterListener;

    /**
     * Colors stay 0 when the catalogue panel or its render config is missing; 0 means no theme
     * color, and the footer and header then keep their default colors.
     */
    public ChapterNotesPanel(Activity activity, BaseBook bookProvider, ChapterCataloguePanel chapterCataloguePanel) {
        this.activity = activity;
        this.bookProvider = bookProvider;
        mainHandler = new Handler(Looper.getMainLooper());
        fontColor = 0;
        bgColor = 0;

        if (chapterCataloguePanel != null) {
            chapList = chapterCataloguePanel.getChapterWindow();
            noteListener = chapterCataloguePanel.getItemListener();
            fontColor = chapterCataloguePanel.getRenderConfig() == null ? 0 : chapterCataloguePanel.getRenderConfig().getFontColor();
            bgColor = chapterCataloguePanel.getRenderConfig() == null ? 0 : chapterCataloguePanel.getRenderConfig().getBgColor();
        }

        notes = new LinkedList<>();
        prefs = APP.getAppContext().getSharedPreferences(PREFS_NAME, APP.getPreferenceMode());

        // Only a tap on the error text retries; onLoadMore checks the book again and requests the
        // same pageNumber that failed.
        retryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == loadingErrorView) {
                    onLoadMore();
                }
            }
        };
        // Routes row events by UI type: type 6 is the refresh row, types 2 and 3 are note rows,
        // and any other type is ignored.
        adapterListener = new PageListener() {
            @Override
            public void onPageStart(int position) {
                IdeaItem entry = adapter.getItem(position);
                if (entry == null) {
                    return;
                }

                int uiType = entry.getUIType();
                switch (uiType) {
                    case 6://刷新
                        onRefreshClicked();
                        break;
                    case 2:
                    case 3:
                        onNoteClicked(position);
                        break;
                }
            }

            @Override
            public void onPageEnd(int position) {
                // Both the adapter and the note listener may be absent, for example when no
                // catalogue panel was given.
                if (noteListener == null || adapter == null) return;
                IdeaItem entry = adapter.getItem(position);
                if (entry == null) {
                    return;
                }

                if (2 == entry.getUIType() || 3 == entry.getUIType()) {
                    noteListener.onChange(adapter.getItem(position), adapter, position);
                }
            }
        };

        // With no activity or no book, no views are built and nothing is loaded, so getContainer
        // returns null.
        if (this.activity == null || this.bookProvider == null) {
        } else {
            initViews();
            loadInitialNotes();
        }
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the caller gets this view from getContainer and attaches it.
        container = (ViewGroup) inflater.inflate(R.layout.pop_read_chap_notes_layout, null);
        emptyView = (EmptyViewGroup) container.findViewById(R.id.empty_and_loading_view);
        recyclerView = (SuperRecyclerView) container.findViewById(R.id.content_recycler_view);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setLoadMoreListener(this);
        // The header, which says there are no local notes, starts GONE, and the footer starts
        // INVISIBLE; later results decide whether each one is shown.
        recyclerView.addHeaderView(getNoLocalNoteView());
        recyclerView.addFooterView(getFooterView());

        adapter = new NoteAdapter(activity, this);
        adapter.setListener(adapterListener);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Local ideas are always copied first. For a book id of 0 or less, or a type of 3, 4, 12 or 1,
     * only those are shown, or the empty state if there are none; no request is made.
     */
    private void loadInitialNotes() {
        notes.addAll(bookProvider.getIdeas());
        BookItem bookItem = bookProvider.getBookItem();
        if (bookItem.mBookID <= 0 || bookItem.mType == 3
                || bookItem.mType == 4
                || bookItem.mType == 12
                || bookItem.mType == 1) {
            if (notes.isEmpty()) {
                showEmptyState();
            } else {
                emptyView.showState(0, "");
                adapter.setItems(notes);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        } else {
            // Same key format as saveReadState, e.g. "Book_1024", so the flag saved when the panel
            // was last released is restored before the first request.
            showingCache = prefs.getBoolean("Book_" + bookItem.mBookID, false);
            requestNotes(false);
        }
    }

    /**
     * Built on first use. Colors are applied only here, so fontColor must already be set, which
     * the constructor does before initViews runs.
     */
    private View getFooterView() {
        if (footerView == null) {
            footerView = View.inflate(activity, R.layout.pop_read_chap_notes_footer_layout, null);
            loadingErrorView = (TextView) footerView.findViewById(R.id.loading_error);
            loadingErrorView.setOnClickListener(retryClickListener);
            loadingProgressBar = (BallProgressBar) footerView.findViewById(R.id.loading_progress_bar);
            loadingProgressBar.setMaxRadius(5);
            loadingProgressBar.setMinRadius(2);
            loadingProgressBar.setmDistance(6);
            noMoreView = footerView.findViewById(R.id.no_more_view);
            applyFooterColors();

            footerView.setVisibility(View.INVISIBLE);
        }
        return footerView;
    }

    /**
     * Derives fainter shades of fontColor by scaling only its alpha byte; a fontColor of 0 leaves
     * the layout colors unchanged.
     */
    private void applyFooterColors() {
        if (fontColor == 0 || footerView == null) {
            return;
        }

        // 计算不同透明度的颜色
        // 分离颜色分量（args、R、G、B）
        int args = ((fontColor) >>> 24);
        // The unsigned shift gives the alpha as 0 to 255 even when the color int is negative. The
        // mask keeps the RGB bytes.
        int tempPress = (fontColor) & 0x00FFFFFF;

        // Adding works because the shifted alpha and the 24 RGB bits do not overlap. For
        // 0xFF333333, alpha 255 gives 178, 76 and 25, that is 0xB2333333, 0x4C333333 and
        // 0x19333333; the float-to-int cast drops the .5 each time.
        int otherTextColor = ((int) (args * 0.7F) << 24) + tempPress;
        int dividerColor = ((int) (args * 0.3F) << 24) + tempPress;
        int backgroundColor = ((int) (args * 0.1F) << 24) + tempPress;

        // 获取布局元素
        TextView loadingText = (TextView) footerView.findViewById(R.id.no_more_data_txt);
        View leftDivider = footerView.findViewById(R.id.left_divider);
        View rightDivider = footerView.findViewById(R.id.right_divider);

        // 应用颜色
        leftDivider.setBackgroundColor(dividerColor);
        rightDivider.setBackgroundColor(dividerColor);
        loadingText.setTextColor(otherTextColor);
        noMoreView.setBackgroundColor(backgroundColor);
        loadingErrorView.setTextColor(fontColor);
    }

    /**
     * Header row built in code rather than inflated; its text color uses the same 70 percent alpha
     * as the footer text.
     */
    private View getNoLocalNoteView() {
        if (noLocalNoteView == null) {
            noLocalNoteView = new TextView(activity);
            noLocalNoteView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            noLocalNoteView.setPadding(0, Util.dipToPixel(activity, PADDING_DP), 0, Util.dipToPixel(activity, PADDING_DP));
            noLocalNoteView.setGravity(Gravity.CENTER_HORIZONTAL);
            noLocalNoteView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
            noLocalNoteView.setText(activity.getResources().getString(R.string.pop_chap_list_no_local_note_txt));

            if (fontColor != 0) {
                // For example, 0x80FFFFFF gives 128 * 0.7 = 89.6, cast to 89 (0x59), so the text
                // color is 0x59FFFFFF.
                int noLocalTextColor = ((int) ((fontColor >>> 24) * 0.7F) << 24) + (fontColor & 0x00FFFFFF);
                noLocalNoteView.setTextColor(noLocalTextColor);
            } else {
                noLocalNoteView.setTextColor(activity.getResources().getColor(R.color.color_59222222));
            }
            noLocalNoteView.setVisibility(View.GONE);
        }
        return noLocalNoteView;
    }

    private void showEmptyState() {
        emptyView.showState(2, activity.getResources().getString(R.string.pop_chap_list_no_notes));
    }

    /**
     * Final footer state: only the no-more view is visible and the ball animation is stopped. The
     * child views are checked for null, but footerView itself must already exist.
     */
    public void showFooterEnd() {
        if (loadingErrorView != null) {
            loadingErrorView.setVisibility(View.INVISIBLE);
        }

        if (loadingProgressBar != null) {
            loadingProgressBar.setVisibility(View.INVISIBLE);
            loadingProgressBar.stopBallAnimation();
        }
        if (noMoreView != null) {
            noMoreView.setVisibility(View.VISIBLE);
        }

        footerView.setVisibility(View.VISIBLE);
    }

    /**
     * Clearing the loading flag lets a later scroll or the retry tap start another load-more.
     */
    public void showLoadError() {
        loadingErrorView.setVisibility(View.VISIBLE);
        loadingProgressBar.setVisibility(View.INVISIBLE);
        loadingProgressBar.stopBallAnimation();
        noMoreView.setVisibility(View.INVISIBLE);
        footerView.setVisibility(View.VISIBLE);
        recyclerView.setLoadingMore(false);
    }

    public void setNoMoreData(boolean isNoMoreData) {
        recyclerView.setIsNoMoreData(isNoMoreData);
    }

    public boolean isLoadingMore() {
        return recyclerView.isLoadingMore();
    }

    @Override
    public void onLoadMore() {
        // Loading more needs a book id above 0 and a type other than 3, 4, 12 or 1; otherwise the
        // footer is left as it is.
        if (bookProvider == null || bookProvider.getBookItem() == null || bookProvider.getBookItem().mBookID <= 0
                || bookProvider.getBookItem().mType == 3
                || bookProvider.getBookItem().mType == 4
                || bookProvider.getBookItem().mType == 12
                || bookProvider.getBookItem().mType == 1)
            return;

        footerView.setVisibility(View.VISIBLE);
        loadingErrorView.setVisibility(View.INVISIBLE);
        noMoreView.setVisibility(View.INVISIBLE);
        loadingProgressBar.setVisibility(View.VISIBLE);
        loadingProgressBar.startBallAnimation();
        requestNotes(true);
    }

    public ViewGroup getContainer() {
        return container;
    }

    /**
     * Builds a URL such as "...&bookId=1024&page=2&pageSize=10" from the current pageNumber. The
     * first argument to getUrlString is true only for first-page requests.
     */
    private void requestNotes(final boolean isLoadMore) {
        if (requesting) {
            return;
        }
        requesting = true;
        String url = URL.URL_WONDERFUL_NOTES + "&bookId=" + bookProvider.getBookItem().mBookID + "&page=" + pageNumber
                + "&pageSize=" + PAGE_SIZE;
        url = PluginRely.appendURLParam(url);
        PluginRely.getUrlString(!isLoadMore, url, new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int event, Object obj, Object... args) {
                switch (event) {
                    case 0:
                        onRequestFailed(isLoadMore);
                        break;
                    case 5:
                        // Only a non-empty string whose code is 0 and whose body parses to at
                        // least one normal note reaches onNotesLoaded. A bad code, an empty list,
                        // a parse error or event 0 all go to onRequestFailed.
                        if (obj != null && obj instanceof String && !TextUtils.isEmpty((String) obj)) {
                            try {
                                JSONObject jsonObject = new JSONObject((String) obj);
                                int code = jsonObject.optInt("code");
                                if (code == 0) {
                                    JSONObject body = jsonObject.optJSONObject("body");
                                    WonderfulNoteInfo noteInfo = parseWonderfulNotes(body);
                                    if (noteInfo != null && noteInfo.getList() != null && noteInfo.getList().size() > 0) {
                                        onNotesLoaded(noteInfo, isLoadMore, false);
                                        return;
                                    }
                                }
                            } catch (Exception ex) {
                                onRequestFailed(isLoadMore);
                            }
                        }
                        onRequestFailed(isLoadMore);
                        break;
                }
            }
        }, new PluginRely.IPluginHttpCacheListener() {
            @Override
            public <T> boolean isCacheAvailable(String str, Object... objects) {
                try {
                    if (!TextUtils.isEmpty(str)) {
                        JSONObject jsonObject = new JSONObject(str);
                        int code = jsonObject.optInt("code");
                        if (code == 0) {
                            JSONObject body = jsonObject.optJSONObject("body");
                            WonderfulNoteInfo noteInfo = parseWonderfulNotes(body);
                            if (noteInfo != null && noteInfo.getList() != null && noteInfo.getList().size() > 0) {
                                onNotesLoaded(noteInfo, isLoadMore, true);
                                return true;
                            }
                        }
                    }
                } catch (Exception e) {
                    return false;
                }
                return false;
            }
        });
    }

    /**
     * Callbacks may arrive off the main thread, so all view work is done in the runnable posted to
     * mainHandler.
     */
    private void onRequestFailed(final boolean isLoadMore) {
        if (released) {
            return;
        }
        requesting = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                emptyView.showState(0, "");
                // A failed load-more shows the retry footer. A failed first page shows the local
                // notes with no more data, or the empty state when there are none.
                if (isLoadMore) {
                    showLoadError();
                } else {
                    if (reachedEnd) {
                        return;
                    }
                    if (!notes.isEmpty()) {
                        adapter.setItems(notes);
                        recyclerView.getAdapter().notifyDataSetChanged();
                        recyclerView.setLoadingMore(false);
                        setNoMoreData(true);
                    } else {
                        showEmptyState();
                    }
                }
            }
        });
    }

    /**
     * Views change only inside the posted runnable. The requesting flag is cleared before it runs,
     * so a new request may start while this page is still waiting to be drawn.
     */
    private void onNotesLoaded(final WonderfulNoteInfo noteInfo, final boolean isLoadMore, final boolean isCache) {
        if (released) {
            return;
        }
        requesting = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isCache) {
                    reachedEnd = true;
                }
                emptyView.showState(0, "");
                NotePageInfo pageInfo = noteInfo.getPageInfo();
                // A missing pageInfo counts as the last page, and so does current_page 3 with
                // total_page 3; in that case the footer shows its end state.
                if (pageInfo == null || pageInfo.getCurrentPage() >= pageInfo.getTotalPage()) {
                    setNoMoreData(true);
                    ChapterNotesPanel.this.showFooterEnd();
                } else {
                    setNoMoreData(false);
                }

                // A first page rebuilds the whole list: local notes, then a title row, then the
                // fetched notes unless showingCache is set. If there are no local notes, the
                // header is shown.
                if (!isLoadMore) {
                    List<IdeaItem> items = new LinkedList<>();
                    items.addAll(notes);
                    if (items.isEmpty()) {
                        noLocalNoteView.setVisibility(View.VISIBLE);
                    }
                    TitledIdea noteTitle = new TitledIdea();
                    // The title is the first fetched note's circle code, or "" when that note has
                    // no circle.
                    noteTitle.setTitle(noteInfo.getList().get(0).getCircle() == null ? "" : noteInfo.getList().get(0).getCircle().getCircleCode());

                    items.add(noteTitle);
                    if (!isShowingCache()) {
                        items.addAll(noteInfo.getList());
                        // A first page replaces the record of fetched notes, so a later
                        // showCachedNotes removes only notes that are really present.
                        cachedNotes.clear();
                        cachedNotes.addAll(noteInfo.getList());
                    } else {
                        recyclerView.setLoadingMore(false);
                        setNoMoreData(true);
                        footerView.setVisibility(View.INVISIBLE);
                    }
                    adapter.setItems(items);
                    recyclerView.getAdapter().notifyDataSetChanged();
                    // Reset here, so that after the increment below a first page leaves pageNumber
                    // at 2 and the next load-more asks for page 2.
                    pageNumber = 1;
                } else {
                    // A load-more gives the adapter only the new page's notes and adds them to
                    // cachedNotes.
                    adapter.setItems(new LinkedList<IdeaItem>(noteInfo.getList()));
                    recyclerView.loadMoreComplete(true);
                    cachedNotes.addAll(noteInfo.getList());
                }

                // pageNumber moves on only when the recycler no longer reports loading; otherwise
                // the next request asks for the same page again.
                if (!isLoadingMore()) {
                    pageNumber++;
                }
            }
        });
    }

    /**
     * The chapter window is closed before the listener acts on the tapped note.
     */
    private void onNoteClicked(int position) {
        if (chapList != null) {
            chapList.close();
        }

        if (noteListener == null || adapter == null) return;
        noteListener.onAction(adapter.getItem(position), adapter, position);
    }

    /**
     * Toggles between the two modes: if fetched notes are hidden it fetches them again from page
     * 1, otherwise it hides them.
     */
    private void onRefreshClicked() {
        if (isShowingCache()) {
            reloadNotes();
        } else {
            showCachedNotes();
        }
    }

    private void reloadNotes() {
        showingCache = false;
        pageNumber = 1;
        requestNotes(false);
    }

    /**
     * Hiding fetched notes also stops load-more and hides every footer part, so no further page is
     * requested while the flag is set.
     */
    private void showCachedNotes() {
        recyclerView.setLoadingMore(false);
        setNoMoreData(true);
        footerView.setVisibility(View.INVISIBLE);
        loadingErrorView.setVisibility(View.INVISIBLE);
        noMoreView.setVisibility(View.INVISIBLE);
        loadingProgressBar.setVisibility(View.INVISIBLE);
        loadingProgressBar.stopBallAnimation();
        // Removes exactly the rows recorded in cachedNotes; the local notes and the title row
        // stay.
        adapter.removeItems(cachedNotes);
        recyclerView.getAdapter().notifyDataSetChanged();
        showingCache = true;
    }

    public boolean isShowingCache() {
        return showingCache;
    }

    /**
     * Only IdeaItem values are handled. The item leaves both the adapter and the local list. After
     * that, the rows from position onward are refreshed, or the empty state is shown if no rows
     * remain.
     */
    public void onNoteRemoved(Object item, int position) {
        if (item instanceof IdeaItem) {
            recyclerView.getAdapter().notifyItemRemoved(position);
            adapter.removeItem((IdeaItem) item);
            notes.remove(item);
            if (adapter.getItemCount() <= 0) {
                showEmptyState();
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                if (notes.isEmpty()) {
                    // Local notes are gone but fetched rows remain, so the header saying there are
                    // no local notes appears.
                    noLocalNoteView.setVisibility(View.VISIBLE);
                }
                recyclerView.getAdapter().notifyItemRangeChanged(position, adapter.getItemCount());
            }
        }
    }

    /**
     * Removes every local note. If fetched rows remain, the header is shown; otherwise the empty
     * state.
     */
    public void clearNotes() {
        adapter.removeItems(notes);
        notes.clear();
        if (adapter.getItemCount() <= 0) {
            showEmptyState();
        } else {
            noLocalNoteView.setVisibility(View.VISIBLE);
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    public void refreshList() {
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    public List<IdeaItem> getNotes() {
        return notes;
    }

    /**
     * A null body gives null. A body with no list, or an empty one, gives an info whose list is
     * unset, so the callers' size checks treat it as a failure. Only items whose status is
     * "normal" are kept.
     */
    private WonderfulNoteInfo parseWonderfulNotes(JSONObject data) {
        WonderfulNoteInfo response = null;
        if (data != null) {
            response = new WonderfulNoteInfo();
            JSONArray array = data.optJSONArray("list");
            if (array != null && array.length() > 0) {
                LinkedList<Note> noteList = new LinkedList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);
                    String status = object.optString("status");
                    boolean isOk = TextUtils.equals(status, "normal");
                    // Skipped items are not counted anywhere, so a page of only non-normal items
                    // yields an empty list and is handled as a failed request.
                    if (!isOk) {
                        continue;
                    }

                    Note note = new Note();
                    note.setId(object.optInt("id"));
                    note.setLiked(object.optBoolean("liked"));
                    note.setReplyNum(object.optInt("reply_num"));
                    note.setLikeNum(object.optInt("like_num"));
                    note.setAuthor(object.optInt("is_author"));
                    note.setName(object.optString("name"));
                    note.setTs(object.optString("ts"));
                    note.setContent(object.optString("content"));
                    note.setRel(object.optString("rel"));

                    JSONObject circleObject = object.optJSONObject("circle");
                    if (circleObject != null) {
                        NoteCircle circle = new NoteCircle();
                        circle.setImage(circleObject.optString("image"));
                        circle.setCircleType(circleObject.optString("circle_type"));
                        circle.setCircleDesc(circleObject.optString("circle_desc"));
                        circle.setCircleName(circleObject.optString("circle_name"));
                        circle.setCircleCode(circleObject.optString("circle_code"));
                        note.setCircle(circle);
                    }

                    JSONObject userObject = object.optJSONObject("user");
                    if (userObject != null) {
                        User user = new User();
                        user.setName(userObject.optString("name"));
                        user.setNick(userObject.optString("nick"));
                        user.setLevel(userObject.optInt("level"));
                        user.setVip(userObject.optBoolean("is_vip"));
                        user.setAvatar(userObject.optString("avatar"));
                        user.setAvatarFrame(userObject.optString("avatarFrame"));
                        note.setUser(user);
                    }

                    // The quotation is filled only when ext contains a "note" object; otherwise
                    // the note gets an empty ExtendInfo.
                    JSONObject extObject = object.optJSONObject("ext");
                    if (extObject != null) {
                        ExtendInfo extendInfo = new ExtendInfo();
                        JSONObject nodeObject = extObject.optJSONObject("note");
                        if (nodeObject != null) {
                            Quotation quotation = new Quotation();
                            quotation.setChapter(nodeObject.optInt("chapter"));
                            quotation.setBook(nodeObject.optInt("book"));
                            quotation.setChapterName(nodeObject.optString("chapter_name"));
                            quotation.setSummary(nodeObject.optString("summary"));
                            quotation.setMakeTime(nodeObject.optString("makeTime"));
                            extendInfo.setNote(quotation);
                        }
                        note.setExt(extendInfo);
                    }
                    noteList.add(note);
                }

                response.setList(noteList);
                response.setNoteCount(data.optInt("noteCount"));
                response.setRel(data.optString("rel"));

                // pageInfo is read only when a list was present; without it, onNotesLoaded treats
                // the page as the last.
                JSONObject pageObject = data.optJSONObject("pageInfo");
                if (pageObject != null) {
                    NotePageInfo notePageInfo = new NotePageInfo();
                    notePageInfo.setCurrentPage(pageObject.optInt("current_page"));
                    notePageInfo.setPageSize(pageObject.optInt("page_size"));
                    notePageInfo.setTotalPage(pageObject.optInt("total_page"));
                    notePageInfo.setTotalRecord(pageObject.optInt("total_record"));
                    response.setPageInfo(notePageInfo);
                }
            }
        }

        return response;
    }

    /**
     * Called when the panel goes away. Setting released first drops any results still on the way,
     * and commit writes the flag before it returns so the next panel for this book can read it.
     */
    public void saveReadState() {
        released = true;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Book_" + bookProvider.getBookItem().mBookID, showingCache);
        editor.commit();
    }

    public BaseBook getBookProvider() {
        return bookProvider;
    }

    /**
     * Raw theme colors from the render config, 0 when none was given, for use by the adapter.
     */
    public int getFontColor2() {
        return fontColor;
    }

    public int getBgColor2() {
        return bgColor;
    }

}

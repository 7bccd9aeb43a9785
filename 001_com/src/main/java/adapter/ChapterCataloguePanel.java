/*
 * Builds the reader's tabbed popup of bookmarks, notes and chapters, and carries out the actions
 * taken from it. showChapterList and showMarkAndChapList create one WindowUIChapList with its
 * pagers and adapters on the first call, and later calls reuse them. Row taps and long presses go
 * to the OnPairActionListener. The bookmark and note menus, deletions and clears change the
 * database, the cloud deletion queue and the adapters, then post app messages. The window's bottom
 * menu starts chapter downloads or note export. For book types other than 3, 4 and 12, the setup
 * methods read renderConfig, which only showChapterList assigns.
 */
package adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.ebk3.EbkDownloadManager;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.idea.IdeaEditDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.IdeaItem;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Book.Ebk3Book;
import com.torbedor.iReader.read.Book.SerializedEpubBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.HtmlTemplate;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.window.IWindowControl;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowUIChapList;

import chm.ChmListItem;
import cloud.dalvetec.CloudBookUtil;
import cloud.dalvetec.CloudSyncManager;
import app.readorder.ChapPackDownloadTask;
import app.readorder.OrderDispatcher;
import app.readorder.ReadOrderManager;
import app.idea.cache.PercentIdeaDao;
import app.reader.helper.ReadNoteEventLogger;
import observer.Observable2;
import observer.Observer2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ChapterCataloguePanel {
    private Activity activity;
    /**
     * Chapter tab page. showChapterList inflates it from the extended pager layout and
     * showMarkAndChapList from the plain one. The download progress callback searches it for the
     * list view.
     */
    private ViewGroup cataloguePager;
    /**
     * Replaced on every show call, and read later by the download, export, sync and edit actions.
     */
    private BaseBook book;
    private ChapterTreeAdapter serialChapterAdapter;
    /**
     * Adapter of the chapter tab: a ChapterTreeAdapter for book type 3, otherwise a
     * ChapterListAdapter. The click handlers read this field at click time, so reassigning it
     * redirects them.
     */
    private BaseListAdapter currentAdapter;
    /**
     * Bookmark tab adapter. deleteItem and confirmClear remove items from it directly.
     */
    private BookmarkListAdapter noteAdapter;
    private OnPairActionListener itemListener;
    private ListenerWindowStatus windowStatusListener;
    /**
     * Created on the first show call and kept afterwards. While it is non-null, later show calls
     * refresh the existing pages instead of rebuilding them.
     */
    private WindowUIChapList chapListWindow;
    private RenderConfig renderConfig;
    private IdeaManager ideaListener;
    /**
     * Notes tab. Only showChapterList creates it, so it stays null after showMarkAndChapList
     * alone, which is why several paths check it.
     */
    private ChapterNotesPanel ideaHelper;
    private ViewGroup markPager;
    private ViewGroup ideaPager;
    /**
     * Replaced by every menu, including the export menu. The field below is set only by the
     * bookmark and note menus, and editNote, deleteItem and confirmClear dismiss it before acting.
     */
    private ListDialogHelper listDialogHelper;
    private AlertDialog dialog;
    /**
     * Per-note HTML fragment used by buildNoteHtml. HtmlTemplate finds and fills its
     * $$chaptername$$, $$time$$, $$source$$ and $$note$$ placeholders.
     */
    private String noteHtmlTemplate = "<div style=\"font-size:10pt;padding:0 1em;\"><div style=\"border-bottom:1px dotted #ebebeb; padding:0.6em 0\"><div style=\"color:#999; font-size:9pt; margin-left:-11px; margin-bottom:5px; position:relative\"><em style=\"color:#e8554d; font-style:normal; margin-right:3px; font-size:9pt\">\u25cf</em>$$chaptername$$<span class=\"time\" style=\"position:absolute; right:0; top:2px;font-size:9pt\">$$time$$</span></div><div><div style=\"display:table-cell; padding:5px 0; vertical-align:top\"><span style=\"width:3em; color:#999;\">\u539f\u6587\uff1a</span>$$source$$</div></div><div><div style=\"display:table-cell; padding:5px 0; vertical-align:top\"><span style=\"width:3em; color:#999;\">\u60f3\u6cd5\uff1a</span>$$note$$</div></div></div></div>";
    /**
     * False from setupNoteList until the posted restore of the saved bookmark position has run.
     */
    private boolean markPositionRestored = false;
    /**
     * Last scroll state reported by either list's listener. syncIfIdle refreshes only when it is
     * 0.
     */
    private int scrollState = 0;
    /**
     * Bottom menu of the window: item 1 starts a chapter download, item 2 opens export, and any
     * other id is ignored.
     */
    private OnItemSelectListener menuActionListener = new OnItemSelectListener() {
        public void onSelect(int itemId) {
            switch (itemId) {
                case 1:
                    ChapterCataloguePanel.this.downloadChapters();
                    return;
                case 2:
                    ChapterCataloguePanel.this.exportNotes();
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Both listeners are created lazily by their getters, and one instance is reused for every
     * download request.
     */
    private ChapPackDownloadTask.DownloadProgressListener downloadListener;
    private Observer2 packAcceptListener;
    /**
     * Repaints visible chapter rows as a cached download advances. For serial epub chapters only
     * the row whose id plus one equals current is repainted, so a row with id 4 changes when
     * current is 5. For any other chapter type, every visible row is repainted on each call.
     */
    private WindowUIChapList.InvalidateChapCacheProgress downloadProgressListener = new WindowUIChapList.InvalidateChapCacheProgress() {
        public void onProgress(int current) {
            ListView listView = (ListView) ChapterCataloguePanel.this.cataloguePager.findViewById(R.id.list_id);
            int last = listView.getChildCount() - 1;
            // decided once from the first visible chapter: 1 for serial epub chapters, 0 otherwise
            int style = -1;
            for (int i = 0; i <= last; i++) {
                ChapterListAdapter.ChapterViewHolder holder = (ChapterListAdapter.ChapterViewHolder) listView.getChildAt(i).getTag();
                // Rows without a chapter are skipped and do not decide the style.
                if (holder.chapter != null) {
                    if (style == -1) {
                        style = holder.chapter instanceof SerialEpubChapterItem ? 1 : 0;
                    }
                    if (style == 1) {
                        if (holder.chapter.getId() + 1 == current) {
                            holder.applyColors();
                        }
                    } else {
                        holder.applyColors();
                    }
                }
            }
        }
    };

    /**
     * Only stores the activity. No views exist until a show method runs.
     */
    public ChapterCataloguePanel(Activity act) {
        this.activity = act;
    }

    public void setIdeaListener(IdeaManager l) {
        this.ideaListener = l;
    }

    public void setItemListener(OnPairActionListener l) {
        this.itemListener = l;
    }

    public void setWindowStatusListener(ListenerWindowStatus listener) {
        this.windowStatusListener = listener;
    }

    /**
     * Shows the bookmark, note and chapter tabs. When core reports no current chapter, the first
     * chapter is used instead. A repeated call reloads the chapter list and reselects the current
     * chapter.
     */
    @SuppressLint({"InflateParams"})
    public void showChapterList(IWindowControl winControl, BaseBook bk, core core, RenderConfig config, int height, int width) {
        if (this.activity != null && !this.activity.isFinishing()) {
            this.book = bk;
            this.renderConfig = config;
            List<View> pagers;
            LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ArrayList<ChapterItem> chapters = bk.getChapters(true);
            ChapterItem curChapter = core.getCatalogItemCur();
            // With chapters [c0, c1] and no current chapter from core, c0 becomes the selection.
            // With an empty or null list the selection stays null, and findSelectionIndex then
            // yields 0.
            if (curChapter == null && chapters != null && chapters.size() > 0) {
                curChapter = chapters.get(0);
            }
            if (this.chapListWindow == null) {
                int pathType = bk.getBookItem().mType;
                // The window must exist before the setup calls below, because refreshEmptyState
                // ends by notifying it.
                this.chapListWindow = new WindowUIChapList(this.activity, bk, height, width);
                this.ideaHelper = new ChapterNotesPanel(this.activity, bk, this);
                pagers = new ArrayList();
                this.cataloguePager = (ViewGroup) inflater.inflate(R.layout.pop_read_chap_list_pager_ext, null);
                this.markPager = (ViewGroup) inflater.inflate(R.layout.pop_read_chap_list_pager, null);
                this.ideaPager = this.ideaHelper.getContainer();
                // Pager order must match the tab titles given to intTab below: mark, idea,
                // chapter.
                pagers.add(this.markPager);
                pagers.add(this.ideaPager);
                pagers.add(this.cataloguePager);
                setupNoteList(bk, bk.getBookmarks(), this.markPager);
                setupChapterList(bk, curChapter, chapters, this.cataloguePager);
                this.chapListWindow.setPagers(pagers);
                // A background image path is passed only when the config says to use one, and an
                // empty string otherwise.
                String bgImage = "";
                if (config.isUseBgImgPath()) {
                    bgImage = config.getBgImgPath();
                }
                this.chapListWindow.initShowInfor(config.getBgColor(), config.getFontColor(), bgImage);
                this.chapListWindow.intTab(new int[]{R.string.read_mark, R.string.read_idea, R.string.read_chap});
                this.chapListWindow.setBookName(bk.getBookItem().mName);
                this.chapListWindow.noPaddingTop = true;
                this.chapListWindow.noPaddingBottom = true;
                // Window id 900000008 is used for every show and isShowing check in this class.
                winControl.show(900000008, this.chapListWindow);
                this.chapListWindow.setOnBottomClickListener(this.menuActionListener, this.downloadProgressListener);
            } else {
                // Only a ChapterListAdapter gets new items and a new current chapter. A tree
                // adapter keeps its items, but the empty state is still re-evaluated below.
                ListView chapterListView = (ListView) this.cataloguePager.findViewById(R.id.list_id);
                BaseListAdapter chapterAdapter = (BaseListAdapter) chapterListView.getAdapter();
                if (chapterAdapter instanceof ChapterListAdapter) {
                    this.currentAdapter.setItems(chapters);
                    ((ChapterListAdapter) chapterAdapter).setCurrentChapter(curChapter);
                    // Reselects the row chosen by findSelectionIndex, which is 0 when the current
                    // chapter is not in the list.
                    chapterListView.setSelection(findSelectionIndex(curChapter, chapters));
                    this.currentAdapter.notifyDataSetChanged();
                }
                refreshEmptyState(this.currentAdapter, this.cataloguePager);
            }
            // Re-applied on every call, so a status listener set after the first show still takes
            // effect.
            this.chapListWindow.setListenerWindowStatus(this.windowStatusListener);
            // The build branch has already shown the window. This shows it again on later calls
            // after it was closed.
            if (!winControl.isShowing(900000008)) {
                winControl.show(900000008, this.chapListWindow);
            }
        }
    }

    /**
     * Refreshes the catalogue with the book's current chapters while its window is showing; a
     * closed catalogue is left closed.
     */
    public void update(IWindowControl winControl, BaseBook bk, core core, RenderConfig config, int height, int width) {
        if (this.chapListWindow != null && winControl.isShowing(900000008)) {
            showChapterList(winControl, bk, core, config, height, width);
        }
    }

    /**
     * Two-tab variant, bookmarks and chapters, for ChmListItem books. The chapter tab lists only
     * top-level entries, and item is the selected chapter. Colours come from resources adjusted by
     * Util.getNightColor rather than from a RenderConfig. Later calls skip building and only
     * re-apply the listener and padding flags and reshow the window.
     */
    @SuppressLint({"InflateParams"})
    public void showMarkAndChapList(IWindowControl winControl, BaseBook bk, ChmListItem item, int height, int width) {
        if (this.activity != null && !this.activity.isFinishing()) {
            this.book = bk;
            LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (this.chapListWindow == null) {
                List<View> pagers;
                this.chapListWindow = new WindowUIChapList(this.activity, bk, height, width);
                // Both pages use the plain pager layout.
                this.cataloguePager = (ViewGroup) inflater.inflate(R.layout.pop_read_chap_list_pager, null);
                this.markPager = (ViewGroup) inflater.inflate(R.layout.pop_read_chap_list_pager, null);
                ArrayList<ChapterItem> chapters = bk.getChapters(true);
                pagers = new ArrayList();
                pagers.add(this.markPager);
                pagers.add(this.cataloguePager);
                // Selection is searched in this filtered list, so a current item below level 0
                // falls back to row 0.
                ArrayList<ChapterItem> rootChapters = filterTopLevel(chapters);
                setupChapterList(bk, item, rootChapters, this.cataloguePager);
                setupNoteList(bk, bk.getBookmarks(), this.markPager);
                this.chapListWindow.setPagers(pagers);
                int bgColor = Util.getNightColor(APP.getResources().getColor(R.color.menu_color_list_bg));
                int fontColor = Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_secondary));
                this.chapListWindow.initShowInfor(bgColor, fontColor, "");
                this.chapListWindow.intTab(new int[]{R.string.read_mark, R.string.read_chap});
                this.chapListWindow.setBookName(bk.getBookItem().mName);
            }
            // Unlike showChapterList, the padding flags are set here on every call, not only when
            // building.
            this.chapListWindow.setListenerWindowStatus(this.windowStatusListener);
            this.chapListWindow.noPaddingTop = true;
            this.chapListWindow.noPaddingBottom = true;
            if (!winControl.isShowing(900000008)) {
                winControl.show(900000008, this.chapListWindow);
            }
        }
    }

    /**
     * Chooses the chapter adapter from the book type, wires click, long-click and scroll handling,
     * and schedules the initial selection.
     */
    private void setupChapterList(BaseBook bk, ChapterItem curChapter, ArrayList chapters, ViewGroup pager) {
        ArrayList<ChapterItem> source = chapters;
        // Type 10 books get a fresh list with the same elements, so the adapter never holds the
        // list object that was passed in. A null list becomes an empty one here.
        if (bk.getBookItem().mType == 10) {
            source = new ArrayList();
            if (chapters != null) {
                source.addAll(chapters);
            }
        }
        if (bk.getBookItem().mType == 3) {
            this.currentAdapter = new ChapterTreeAdapter(source, curChapter);
        } else {
            // Of the types reaching this branch, 4 and 12 get text colour 0 and all others the
            // render config's font colour.
            int textColor = 0;
            if (!(bk.getBookItem().mType == 3 || bk.getBookItem().mType == 4 || bk.getBookItem().mType == 12)) {
                textColor = this.renderConfig.getFontColor();
            }
            this.currentAdapter = new ChapterListAdapter(source, curChapter, textColor, this.book);
        }
        ListView listView = (ListView) pager.findViewById(R.id.list_id);
        listView.setAdapter(this.currentAdapter);
        this.currentAdapter.notifyDataSetChanged();
        // The pager's tag holds its adapter.
        pager.setTag(this.currentAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Taps on a directory entry leave the window open. Every other tap closes it
                // before the listener runs.
                if (ChapterCataloguePanel.this.currentAdapter instanceof ChapterTreeAdapter) {
                    if (!((ChmListItem) ChapterCataloguePanel.this.currentAdapter.getItem(position)).isDirectory()) {
                        ChapterCataloguePanel.this.chapListWindow.close();
                    }
                } else {
                    ChapterCataloguePanel.this.chapListWindow.close();
                }
                if (ChapterCataloguePanel.this.itemListener != null) {
                    ChapterCataloguePanel.this.itemListener.onAction(ChapterCataloguePanel.this.currentAdapter.getItem(position), ChapterCataloguePanel.this.currentAdapter, position);
                }
            }
        });
        // Returning true consumes the long press, so Android does not also deliver a click for the
        // same touch.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (ChapterCataloguePanel.this.itemListener != null) {
                    ChapterCataloguePanel.this.itemListener.onChange(ChapterCataloguePanel.this.currentAdapter.getItem(position), ChapterCataloguePanel.this.currentAdapter, position);
                }
                return true;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                ChapterCataloguePanel.this.scrollState = scrollState;
            }

            public void onScroll(AbsListView absListView, int i, int itemsOnScreen, int totalItems) {
            }
        });
        // Final copies let the posted runnable capture the arguments.
        final ChapterItem chapterItem = curChapter;
        final ListView listView2 = listView;
        final ArrayList arrayList = chapters;
        // Posted so the selection runs after the list's pending layout. It searches the passed
        // list rather than the type-10 copy, and both have the same order.
        listView2.post(new Runnable() {
            public void run() {
                listView2.setSelection(ChapterCataloguePanel.this.findSelectionIndex(chapterItem, arrayList));
            }
        });
        refreshEmptyState(this.currentAdapter, pager);
    }

    /**
     * Builds the bookmark tab. Book types 3, 4 and 12 use the secondary text colour resource, and
     * the rest use the render config's font colour.
     */
    private void setupNoteList(BaseBook bk, ArrayList list, ViewGroup pager) {
        int textColor;
        if (!(bk.getBookItem().mType == 3 || bk.getBookItem().mType == 4 || bk.getBookItem().mType == 12)) {
            textColor = this.renderConfig.getFontColor();
        } else {
            textColor = APP.getResources().getColor(R.color.color_common_text_secondary);
        }
        this.noteAdapter = new BookmarkListAdapter(list, textColor);
        final ListView listView = (ListView) pager.findViewById(R.id.list_id);
        listView.setAdapter(this.noteAdapter);
        this.noteAdapter.notifyDataSetChanged();
        pager.setTag(this.noteAdapter);
        // Reset so that scroll callbacks arriving while the list is first laid out cannot
        // overwrite the saved position.
        this.markPositionRestored = false;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ChapterCataloguePanel.this.chapListWindow.close();
                if (ChapterCataloguePanel.this.itemListener != null) {
                    ChapterCataloguePanel.this.itemListener.onAction(ChapterCataloguePanel.this.noteAdapter.getItem(position), ChapterCataloguePanel.this.noteAdapter, position);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (ChapterCataloguePanel.this.itemListener != null) {
                    ChapterCataloguePanel.this.itemListener.onChange(ChapterCataloguePanel.this.noteAdapter.getItem(position), ChapterCataloguePanel.this.noteAdapter, position);
                }
                return true;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                ChapterCataloguePanel.this.scrollState = scrollState;
            }

            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // remember the scroll position only after the saved one has been restored
                if (absListView != null && absListView.getChildCount() != 0 && ChapterCataloguePanel.this.markPositionRestored) {
                    // Static fields, so the saved position outlives this window and is restored
                    // the next time the tab is built.
                    WindowUIChapList.gMarkLastIndex = firstVisibleItem;
                    WindowUIChapList.gMarkLastOffset = absListView.getChildAt(0).getTop();
                }
            }
        });
        // Restores the saved position, then enables recording. With saved index 12 and offset -30,
        // row 12 is placed 30 pixels above the list top.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            public void run() {
                listView.setSelectionFromTop(WindowUIChapList.gMarkLastIndex, WindowUIChapList.gMarkLastOffset);
                ChapterCataloguePanel.this.markPositionRestored = true;
            }
        });
        refreshEmptyState(this.noteAdapter, pager);
    }

    /**
     * An empty adapter hides the list and shows the placeholder view. A bookmark or chapter-list
     * adapter also sets its own icon and text, tinted in night mode. Other adapters show the
     * placeholder without changing them. Requires chapListWindow to be non-null, because it always
     * notifies it at the end.
     */
    private void refreshEmptyState(BaseListAdapter adapter, ViewGroup root) {
        ImageView emptyIcon = (ImageView) root.findViewById(R.id.list_null_show_img_id);
        TextView emptyText = (TextView) root.findViewById(R.id.list_null_show_content_id);
        if (adapter.getCount() == 0) {
            root.findViewById(R.id.list_id).setVisibility(View.GONE);
            root.findViewById(R.id.list_scrooll).setVisibility(View.VISIBLE);
            if (adapter instanceof BookmarkListAdapter) {
                emptyIcon.setImageResource(R.drawable.bookmarks_empty_icon);
                if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                    emptyIcon.setColorFilter(Util.getNightShadowColor());
                }
                emptyText.setText(R.string.tip_book_no_mark);
            } else if (adapter instanceof ChapterListAdapter) {
                emptyIcon.setImageResource(R.drawable.book_directory_empty_icon);
                if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                    emptyIcon.setColorFilter(Util.getNightShadowColor());
                }
                emptyText.setText(R.string.tip_book_no_chap);
            }
        } else {
            root.findViewById(R.id.list_id).setVisibility(View.VISIBLE);
            root.findViewById(R.id.list_scrooll).setVisibility(View.GONE);
        }
        this.chapListWindow.notifyDataSetChanged();
    }

    /**
     * Returns the list row for the current chapter, or 0 when either argument is null or nothing
     * matches. Plain chapters match by id. CHM items match by path but return the last directory
     * seen up to the match. For [dirA, file1, dirB, file2] with the current path equal to file2's
     * path, the result is 2. A match before any directory returns 0.
     */
    private int findSelectionIndex(ChapterItem currentChapter, ArrayList<ChapterItem> chapters) {
        if (currentChapter == null || chapters == null) {
            return 0;
        }
        int last = chapters.size() - 1;
        int index = 0;
        int itemIndex = 0;
        while (itemIndex <= last) {
            // When the current chapter is a ChmListItem, every list element is cast to
            // ChmListItem.
            if (currentChapter instanceof ChmListItem) {
                ChmListItem curChapter = (ChmListItem) currentChapter;
                ChmListItem chapter = (ChmListItem) chapters.get(itemIndex);
                // A matching entry that is itself a directory updates index first, so it returns
                // its own position.
                if (chapter.isDirectory()) {
                    index = itemIndex;
                }
                if (chapter.getPath() != null && chapter.getPath().equals(curChapter.getPath())) {
                    return index;
                }
            } else if (chapters.get(itemIndex).getId() == currentChapter.getId()) {
                return itemIndex;
            }
            itemIndex++;
        }
        return 0;
    }

    /**
     * Two-item menu for a bookmark. Menu key 1 deletes this bookmark, and key 2 asks before
     * clearing all of the book's bookmarks.
     */
    public void showMarkMenu(final Activity act, final Object object) {
        Map<Integer, String> data = new ArrayMap();
        data.put(Integer.valueOf(1), APP.getString(R.string.mark_delete));
        data.put(Integer.valueOf(2), APP.getString(R.string.mark_clear));
        this.listDialogHelper = new ListDialogHelper(act, data);
        this.dialog = this.listDialogHelper.buildDialogSys(act, new OnZYItemClickListener() {
            public void onItemClick(ZYDialog mDialog, AdapterView<?> adapterView, View view, int position, long id) {
                ChapterCataloguePanel.this.listDialogHelper.updateView(position);
                // Switches on id, which is treated as the menu key and not the row position.
                switch ((int) id) {
                    case 1:
                        ChapterCataloguePanel.this.deleteItem(object, 0);
                        return;
                    case 2:
                        ChapterCataloguePanel.this.confirmClear(APP.getString(R.string.mark_clear), object, APP.getString(R.string.tanks_tip_all_delete_mark));
                        return;
                    default:
                        return;
                }
            }
        });
        this.dialog.show();
    }

    /**
     * Menu for a note. Rename is disabled only when the idea is not private and already has a
     * remark. A null object shows nothing.
     */
    public void showNoteMenu(final Activity act, final Object object, int pos) {
        final LocalIdeaBean idea = (LocalIdeaBean) object;
        if (idea == null) {
            return;
        }
        boolean canRename;
        if (!idea.isPrivate() && !TextUtils.isEmpty(idea.remark)) {
            canRename = false;
        } else {
            canRename = true;
        }
        // LinkedHashMap keeps insertion order, so rename is row 0, the position disabled below.
        Map<Integer, String> data = new LinkedHashMap();
        data.put(Integer.valueOf(3), APP.getString(R.string.notes_rename));
        data.put(Integer.valueOf(1), APP.getString(R.string.notes_delete));
        data.put(Integer.valueOf(2), APP.getString(R.string.notes_clear));
        this.listDialogHelper = new ListDialogHelper(act, data);
        final boolean renameEnabled = canRename;
        OnZYItemClickListener itemClickListener = new OnZYItemClickListener() {
            public void onItemClick(ZYDialog mDialog, AdapterView<?> adapterView, View view, int position, long id) {
                ChapterCataloguePanel.this.listDialogHelper.updateView(position);
                HashMap<String, String> params;
                switch ((int) id) {
                    case 1:
                        // The row position is passed on, so the notes panel can remove that row.
                        ChapterCataloguePanel.this.deleteItem(object, position);
                        params = new HashMap();
                        params.put("set", "2");
                        // Analytics event uc0102 is tagged set 1 for rename, 2 for delete and 3
                        // for clearing bookmarks in confirmClear.
                        BEvent.event("uc0102", params);
                        return;
                    case 2:
                        ChapterCataloguePanel.this.confirmClear(APP.getString(R.string.notes_clear), object, APP.getString(R.string.tanks_tip_all_delete_note));
                        return;
                    case 3:
                        // Checked again here, so a click reaching the disabled rename row does
                        // nothing.
                        if (renameEnabled) {
                            ChapterCataloguePanel.this.editNote(act, object);
                            params = new HashMap();
                            params.put("set", "1");
                            BEvent.event("uc0102", params);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        };
        if (!canRename) {
            this.listDialogHelper.setUnEnbalePosition(0);
        }
        this.dialog = this.listDialogHelper.buildDialogSys(act, itemClickListener);
        this.dialog.show();
    }

    /**
     * Dismisses the open menu and opens the edit dialog on the idea's quote and remark. The save
     * callback stores the new remark and updates the idea's visibility and sync state.
     */
    public void editNote(Activity act, final Object object) {
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        final LocalIdeaBean idea = (LocalIdeaBean) object;
        if (idea != null) {
            String realQuote = idea.summary;
            // When the read config's mLanguage flag is set, a non-empty quote goes through
            // core.convertStrFanJian with mode 1 before display.
            if (ConfigMgr.getInstance().getReadConfig().mLanguage && !TextUtils.isEmpty(realQuote)) {
                realQuote = core.convertStrFanJian(realQuote, 1);
            }
            boolean wasPublic = !idea.isPrivate();
            boolean wasEmptyRemark = TextUtils.isEmpty(idea.getRemark());
            // Arguments are the quote, the current remark, whether the idea is private, and
            // whether the book has a positive mBookID.
            Bundle args = IdeaEditDialog.createArguments(realQuote, idea.getRemark(), !wasPublic, this.book != null && this.book.getBookItem() != null && this.book.getBookItem().mBookID > 0);
            if (!(this.book == null || this.book.getBookItem() == null)) {
                IdeaEditDialog.putBookInfo(args, String.valueOf(this.book.getBookItem().mBookID), this.book.getBookItem().mName);
            }
            new IdeaEditDialog(act, new IdeaEditDialog.OnSaveListener() {
                public void onSave(String note, String quote, boolean isShortPrivate) {
                    // noteType changes only for ideas with a chapter id above 0: 1 when
                    // isShortPrivate is true, 2 otherwise. It is written to the percent bean
                    // itself or to the highlight's mIdea.
                    if (idea.getChapterId() > 0) {
                        int noteType;
                        if (isShortPrivate) {
                            noteType = 1;
                        } else {
                            noteType = 2;
                        }
                        if (idea instanceof PercentIdeaBean) {
                            ((PercentIdeaBean) idea).noteType = noteType;
                        } else if ((idea instanceof BookHighLight) && ((BookHighLight) idea).mIdea != null) {
                            ((BookHighLight) idea).mIdea.noteType = noteType;
                        }
                    }
                    // The remark is stored and the list refreshed even without an idea listener.
                    // Everything after the null check, including message 300, needs one.
                    ChapterCataloguePanel.this.book.updateIdea(idea, note);
                    ChapterCataloguePanel.this.ideaHelper.refreshList();
                    boolean isEmptyRemark = TextUtils.isEmpty(note);
                    if (ChapterCataloguePanel.this.ideaListener == null) {
                        return;
                    }
                    boolean needSyncCloud;
                    // A highlight is passed to removeHighlight before any of the saves below.
                    if (idea instanceof BookHighLight) {
                        ChapterCataloguePanel.this.ideaListener.removeHighlight((BookHighLight) idea);
                    }
                    // An idea that was private and keeps isShortPrivate true gets nothing further.
                    // When isShortPrivate is false, needSyncCloud is true if the remark went from
                    // empty to non-empty or the idea was private, and saveIdea receives its
                    // negation. For example, a private percent idea with an empty remark saved
                    // with text "ok" leads to saveIdea(idea, false, null) and then
                    // updatePercentIdea(idea, 1).
                    if (wasPublic || !isShortPrivate) {
                        if (!isShortPrivate) {
                            if (!wasEmptyRemark || isEmptyRemark) {
                                needSyncCloud = false;
                            } else {
                                needSyncCloud = true;
                            }
                            if (!wasPublic) {
                                needSyncCloud = true;
                            }
                            ChapterCataloguePanel.this.ideaListener.saveIdea(idea, !needSyncCloud, null);
                            if ((idea instanceof PercentIdeaBean) && !wasPublic) {
                                ChapterCataloguePanel.this.ideaListener.updatePercentIdea((PercentIdeaBean) idea, 1);
                            }
                        } else if (wasPublic) {
                            ChapterCataloguePanel.this.ideaListener.saveIdea(idea, true, null);
                            if (!(wasEmptyRemark || isEmptyRemark)) {
                                ChapterCataloguePanel.this.ideaListener.syncIdea(idea, false);
                            }
                            if (idea instanceof PercentIdeaBean) {
                                ChapterCataloguePanel.this.ideaListener.updatePercentIdea((PercentIdeaBean) idea, 2);
                            }
                        }
                    }
                    APP.sendEmptyMessage(300);
                }
            }, args).show();
        }
    }

    /**
     * Removes one bookmark or note. For a bookmark, the cloud deletion is queued before the
     * database row is deleted, then the adapter row is removed and the empty state refreshed.
     */
    private void deleteItem(Object object, int pos) {
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        if (object instanceof BookMark) {
            BookMark mark = (BookMark) object;
            syncBookmarkRemoval(mark);
            DBAdapter.getInstance().deleteBookMark(mark.mID);
            this.noteAdapter.removeItem(object);
            this.noteAdapter.notifyDataSetChanged();
            refreshEmptyState(this.noteAdapter, this.markPager);
            APP.sendEmptyMessage(309);
        } else if (object instanceof LocalIdeaBean) {
            LocalIdeaBean idea = (LocalIdeaBean) object;
            syncIdeaRemoval(idea);
            // For a note, the deletion is queued for cloud sync before the book and notes panel
            // are updated.
            this.book.addIdea(idea);
            if (this.ideaHelper != null) {
                this.ideaHelper.onNoteRemoved(object, pos);
            }
        }
        // Message 300 is posted for every call, whatever the object type. Bookmarks also post 309
        // above.
        APP.sendEmptyMessage(300);
    }

    /**
     * Asks for confirmation, then clears every bookmark or every note of the book, depending on
     * the type of object.
     */
    private void confirmClear(String title, final Object object, String message) {
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        APP.showDialog_custom(title, message, R.array.alert_btn_d, new IDefaultFooterListener() {
            public void onEvent(int type, Object config) {
                // Only footer event type 11 clears anything. Any other type leaves the data as it
                // was.
                if (type == 11) {
                    if (object instanceof BookMark) {
                        BookMark mark = (BookMark) object;
                        // Must run before deleteBookMarkByBookId, because it reads the bookmarks
                        // from the database to build the deletion keys. In the other order it
                        // would queue an empty list.
                        ChapterCataloguePanel.this.syncBookmarks();
                        DBAdapter.getInstance().deleteBookMarkByBookId(mark.mBookID);
                        ChapterCataloguePanel.this.noteAdapter.clearItems();
                        ChapterCataloguePanel.this.noteAdapter.notifyDataSetChanged();
                        ChapterCataloguePanel.this.refreshEmptyState(ChapterCataloguePanel.this.noteAdapter, ChapterCataloguePanel.this.markPager);
                        HashMap<String, String> params = new HashMap();
                        params.put("set", "3");
                        BEvent.event("uc0102", params);
                        APP.sendEmptyMessage(309);
                    } else if (object instanceof LocalIdeaBean) {
                        long bookId = ((LocalIdeaBean) object).bookId;
                        if (ChapterCataloguePanel.this.ideaListener != null) {
                            // The listener is given the book's current ideas before they are
                            // cleared from storage.
                            ChapterCataloguePanel.this.ideaListener.loadLocal(ChapterCataloguePanel.this.book.getIdeas());
                        }
                        // For the same reason as with bookmarks, this reads highlights and percent
                        // ideas before the two deletions below remove them.
                        ChapterCataloguePanel.this.syncNotes();
                        PercentIdeaDao.getInstance().deleteByBookId(bookId);
                        DBAdapter.getInstance().deleteHighLightByBookId(bookId);
                        // The book reloads after the deletions, and then the notes panel is
                        // emptied.
                        ChapterCataloguePanel.this.book.reload();
                        if (ChapterCataloguePanel.this.ideaHelper != null) {
                            ChapterCataloguePanel.this.ideaHelper.clearNotes();
                        }
                    }
                    APP.sendEmptyMessage(300);
                }
            }
        }, false, null);
    }

    /**
     * Keeps only level-0 items in their original order and drops nulls. For example, [A level 0,
     * A1 level 1, B level 0] becomes [A, B].
     */
    private ArrayList<ChapterItem> filterTopLevel(ArrayList<ChapterItem> chapters) {
        ArrayList<ChapterItem> result = new ArrayList();
        for (ChapterItem item : chapters) {
            if (item != null && item.mLevel == 0) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Skipped for book types 3 and 4 and when the book key is empty. Otherwise queues one key,
     * made of the book key joined with the bookmark position, under category 1.
     */
    private void syncBookmarkRemoval(BookMark mark) {
        if (!(this.book.getBookItem().mType == 3 || this.book.getBookItem().mType == 4)) {
            String key = CloudBookUtil.getBookKey(this.book.getBookItem());
            if (!StringUtil.isEmpty(key)) {
                String pos = CloudBookUtil.joinKey(key, mark.mPositon);
                ArrayList<String> keys = new ArrayList();
                keys.add(pos);
                CloudSyncManager.getInstance().queueDeletion(1, key, keys);
            }
        }
    }

    /**
     * Same skips as for bookmarks. A percent idea is identified by its unique value, any other
     * idea by the book key with its start and end positions, and the key is queued under category
     * 2.
     */
    private void syncIdeaRemoval(LocalIdeaBean idea) {
        if (!(this.book.getBookItem().mType == 3 || this.book.getBookItem().mType == 4)) {
            String key = CloudBookUtil.getBookKey(this.book.getBookItem());
            if (!StringUtil.isEmpty(key)) {
                String val;
                if (idea.isPercent()) {
                    val = idea.unique;
                } else {
                    val = CloudBookUtil.joinKey3(key, idea.positionS, idea.positionE);
                }
                ArrayList<String> keys = new ArrayList();
                keys.add(val);
                CloudSyncManager.getInstance().queueDeletion(2, key, keys);
            }
        }
    }

    /**
     * Reads every bookmark stored under the book's mID and queues all their keys under category 1.
     * With no bookmarks, an empty key list is still queued.
     */
    private void syncBookmarks() {
        if (!(this.book.getBookItem().mType == 3 || this.book.getBookItem().mType == 4)) {
            String key = CloudBookUtil.getBookKey(this.book.getBookItem());
            if (!StringUtil.isEmpty(key)) {
                ArrayList<String> keys = new ArrayList();
                ArrayList<BookMark> marks = DBAdapter.getInstance().queryBookMarksA(this.book.getBookItem().mID);
                int count = marks == null ? 0 : marks.size();
                for (int i = 0; i < count; i++) {
                    keys.add(CloudBookUtil.joinKey(key, marks.get(i).mPositon));
                }
                CloudSyncManager.getInstance().queueDeletionByKey(key, 1, keys);
            }
        }
    }

    /**
     * Queues highlight keys first, then the unique values of percent ideas, all under category 2.
     * Either part may be empty.
     */
    private void syncNotes() {
        if (!(this.book.getBookItem().mType == 3 || this.book.getBookItem().mType == 4)) {
            String key = CloudBookUtil.getBookKey(this.book.getBookItem());
            if (!StringUtil.isEmpty(key)) {
                ArrayList<String> keys = new ArrayList();
                ArrayList<BookHighLight> highlights = DBAdapter.getInstance().queryHighLightsList(this.book.getBookItem().mID);
                int low = 0;
                int size = highlights == null ? 0 : highlights.size();
                for (int i = 0; i < size; i++) {
                    BookHighLight h = highlights.get(i);
                    keys.add(CloudBookUtil.joinKey3(key, h.positionS, h.positionE));
                }
                ArrayList<PercentIdeaBean> percent = PercentIdeaDao.getInstance().findByBookId(this.book.getBookItem().mID);
                int high = percent == null ? 0 : percent.size();
                int percentIndex = low;
                while (percentIndex < high) {
                    keys.add(percent.get(percentIndex).unique);
                    percentIndex++;
                }
                CloudSyncManager.getInstance().queueDeletionByKey(key, 2, keys);
            }
        }
    }

    /**
     * Starts downloading the remaining chapters, beginning after the first missing one from the
     * current chapter onward. Nothing is started while a download for the book is already running.
     */
    private void downloadChapters() {
        BookItem bookItem = this.book.getBookItem();
        int bookId = bookItem.mBookID;
        ReadNoteEventLogger.logCatalogClick(String.valueOf(bookId));
        boolean isDownloading = false;
        // Type 24 books count as downloading when either of two chapter-pack task keys is
        // registered. The second key is checked only when the first is absent.
        if (bookItem.mType == 24) {
            isDownloading = ReadOrderManager.getInstance().hasTask(SerializedEpubHelper.getChapPackTaskKey1("" + bookId));
            if (!isDownloading) {
                isDownloading = ReadOrderManager.getInstance().hasTask(SerializedEpubHelper.getChapPackTaskKey2("" + bookId));
            }
        } else {
            isDownloading = EbkDownloadManager.getInstance().isDownloading(bookItem.mFile);
        }
        if (isDownloading) {
            APP.showToast(R.string.chap_download_ing);
            return;
        }
        // Only Ebk3Book and SerializedEpubBook go further. Other books do nothing after the
        // logging.
        if ((this.book instanceof Ebk3Book) || (this.book instanceof SerializedEpubBook)) {
            boolean isChapterMissing;
            // find the first chapter from the current one that still has to be fetched
            int i = this.book.getCurrentChapterIndex();
            while (i < this.book.getTotalPages()) {
                if (bookItem.mType == 24) {
                    isChapterMissing = ((SerializedEpubBook) this.book).isChapterMissing(i);
                } else {
                    isChapterMissing = ((Ebk3Book) this.book).needsChapFetch(i);
                }
                if (isChapterMissing) {
                    break;
                }
                i++;
            }
            // If the current index is 4, chapters 4 and 5 are present and 6 is missing, i stops at
            // 6 and startIndex is 7. With nothing missing, i ends at getTotalPages() and
            // startIndex is one more.
            int startIndex = i + 1;
            if (bookItem.mType == 24) {
                this.currentAdapter.notifyDataSetChanged();
                ChapPackFeeInfo info = new ChapPackFeeInfo();
                info.bookId = bookId;
                info.bookName = bookItem.mName;
                info.startIndex = startIndex;
                // The request URL is the download base with the book id appended, passed through
                // URL.appendURLParam. The shared accept and progress listeners are attached.
                OrderDispatcher.getInstance().postChapPackDownloadByIdPath(1, URL.appendURLParam(URL.URL_EBK3_KEY_DOWNLOAD + bookId), info, getPackAcceptListener(), getDownloadListener());
                return;
            }
            // Any other book type goes to EbkDownloadManager with the start index and the total
            // chapter count.
            EbkDownloadManager.getInstance().startDownload(bookId, startIndex, bookItem.mFile, this.book.getTotalPages());
        }
    }

    /**
     * A failed request hides the progress dialog and shows a toast. Success needs no action here.
     */
    public Observer2 getPackAcceptListener() {
        if (this.packAcceptListener == null) {
            this.packAcceptListener = new Observer2() {
                public void update(Observable2 observable2, boolean isSuccess, Object data) {
                    if (!isSuccess) {
                        APP.hideProgressDialog();
                        APP.showToast(APP.getString(R.string.pack_accept_fail));
                    }
                }
            };
        }
        return this.packAcceptListener;
    }

    /**
     * Progress reaches the window only while it exists. Events arriving before a window is built
     * are dropped.
     */
    public ChapPackDownloadTask.DownloadProgressListener getDownloadListener() {
        if (this.downloadListener == null) {
            this.downloadListener = new ChapPackDownloadTask.DownloadProgressListener() {
                public void onEventProgress(ChapPackDownloadTask.DownloadProgressEvent event, boolean complete) {
                    if (ChapterCataloguePanel.this.chapListWindow != null) {
                        // The window receives event.endIndex minus one as the chapter
                        // argument.
                        ChapterCataloguePanel.this.chapListWindow.updateChapDownloadProgress(complete, event.currentIndex, event.startIndex, event.endIndex - 1);
                    }
                }
            };
        }
        return this.downloadListener;
    }

    /**
     * Logs the export click, then offers saving the notes to a local file (key 5) or sharing them
     * (key 6).
     */
    private void exportNotes() {
        if (this.activity != null && !this.activity.isFinishing()) {
            HashMap<String, String> bid = new HashMap();
            bid.put("bid", String.valueOf(this.book.getBookItem().mBookID));
            bid.put("name", this.book.getBookItem().mName);
            BEvent.event("bkmu090101", bid);
            // The toast appears only when the notes panel exists and returns a non-null empty
            // list. A null panel or a null list still opens the menu.
            if (this.ideaHelper != null && this.ideaHelper.getNotes() != null && this.ideaHelper.getNotes().size() <= 0) {
                APP.showToast(R.string.export_note_null);
            } else {
                Map<Integer, String> data = new ArrayMap();
                data.put(Integer.valueOf(5), APP.getString(R.string.cloud_my_notebook_daochu_local));
                data.put(Integer.valueOf(6), APP.getString(R.string.cloud_my_notebook_daochu_other));
                this.listDialogHelper = new ListDialogHelper(this.activity, data);
                // The helper is built with this activity, but the dialog itself is built on
                // APP.getCurrActivity().
                this.listDialogHelper.buildDialogSys(APP.getCurrActivity(), new OnZYItemClickListener() {
                    public void onItemClick(ZYDialog mDialog, AdapterView<?> adapterView, View view, int position, long id) {
                        ChapterCataloguePanel.this.listDialogHelper.updateView(position);
                        switch ((int) id) {
                            case 5:
                                // Both options rebuild the export text at the time of the click.
                                ChapterCataloguePanel.this.writeExportFile(ChapterCataloguePanel.this.buildExportText());
                                return;
                            case 6:
                                ChapterCataloguePanel.this.shareText(ChapterCataloguePanel.this.book.getBookItem().mName + "-" + APP.getString(R.string.read_bz), ChapterCataloguePanel.this.buildExportText());
                                return;
                            default:
                                return;
                        }
                    }
                }).show();
            }
        }
    }

    /**
     * Plain-text export of the notes panel's items. Each entry is a date line, the quote line and
     * the remark line, each ending in CRLF, followed by a blank line.
     */
    private String buildExportText() {
        StringBuilder retible = new StringBuilder();
        try {
            List<IdeaItem> notes = this.ideaHelper.getNotes();
            // Walks from the last index down to 0, so the text lists notes in reverse list order.
            for (int i = this.ideaHelper.getNotes().size() - 1; i >= 0; i--) {
                LocalIdeaBean note = (LocalIdeaBean) notes.get(i);
                // Notes with an empty start position are skipped unless they are percent notes.
                if (StringUtil.isEmpty(note.positionS) && !note.isPercent()) {
                    continue;
                } else {
                    // The note's style value is formatted as yyyy-MM-dd.
                    retible.append((String) DateFormat.format("yyyy-MM-dd", note.style));
                    retible.append("\r\n");
                    retible.append("\u539f\u6587\uff1a");
                    retible.append(note.summary);
                    retible.append("\r\n");
                    retible.append("\u60f3\u6cd5\uff1a");
                    // An empty remark leaves only the label. Other remarks go through
                    // ZyEditorHelper.fromHtmlOnlyHandleEmot.
                    retible.append(StringUtil.isEmpty(note.remark) ? "" : ZyEditorHelper.fromHtmlOnlyHandleEmot(note.remark));
                    retible.append("\r\n");
                    retible.append("\r\n");
                }
            }
        } catch (Exception e) {
        }
        return retible.toString();
    }

    /**
     * Writes the export text as UTF-8 into the notebook directory, creating the directory first if
     * it is missing. It returns early when there are no notes or the text is empty.
     */
    private void writeExportFile(String text) {
        FileOutputStream ostream = null;
        try {
            if (this.ideaHelper.getNotes().size() == 0 || StringUtil.isEmpty(text)) {
                return;
            }
            String dir = PATH.getNoteBook();
            if (!FILE.isDirExist(dir)) {
                FILE.createDir(dir);
            }
            // The file name is FILE.getNameNoPostfix of the book file, a dash and the notes string
            // resource, with .txt added below.
            String name = FILE.getNameNoPostfix(this.book.getBookItem().mFile) + "-" + APP.getString(R.string.read_bz);
            String path = dir + name + ".txt";
            File file = new File(path);
            // createNewFile leaves an existing file in place, and FileOutputStream then truncates
            // it, so a repeated export overwrites the earlier one.
            file.createNewFile();
            ostream = new FileOutputStream(file);
            ostream.write(text.getBytes("UTF-8"));
            // The dialog shows a fixed relative prefix plus the name, without the .txt extension,
            // rather than the full directory path.
            String filepath = "LiKan/NoteBook/" + name;
            APP.showDialog_OK(APP.getString(R.string.cloud_my_notebook_edit_daochu), String.format(APP.getString(R.string.cloud_my_notebook_Export_SUC), new Object[]{filepath}), null, null);
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            // Runs on success, on failure and after the early return.
            FILE.close(ostream);
        }
    }

    /**
     * Shares text through an ACTION_SEND chooser. Empty text shows nothing, and a null title
     * leaves out the subject.
     */
    private void shareText(String title, String text) {
        if (!StringUtil.isEmpty(text)) {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            if (title != null) {
                intent.putExtra("android.intent.extra.SUBJECT", title);
            }
            try {
                // A Throwable from starting the chooser, such as ActivityNotFoundException, is
                // logged and the share is dropped.
                APP.getCurrActivity().startActivity(Intent.createChooser(intent, APP.getString(R.string.choose_title)));
            } catch (Throwable ex) {
                LOG.e(ex);
            }
        }
    }

    /**
     * Builds an HTML notebook from the notes panel's items. It returns null when the activity is
     * gone or finishing, or when reading or filling the template throws.
     */
    private String buildNoteHtml() {
        String noteString = null;
        if (this.activity != null && !this.activity.isFinishing()) {
            // Placeholder keys are collected once from the fragment with the $$ delimiter and
            // reused for every note.
            Set<String> keySet = HtmlTemplate.collectKeys(this.noteHtmlTemplate, "$$");
            List<IdeaItem> notes = this.ideaHelper.getNotes();
            int size = this.ideaHelper.getNotes().size();
            HashMap<String, String> valueMap = new HashMap();
            StringBuilder contentBuilder = new StringBuilder();
            for (int i = size - 1; i >= 0; i--) {
                valueMap.clear();
                // Every item is cast to BookHighLight. Items with an empty start position add no
                // fragment.
                BookHighLight note = (BookHighLight) notes.get(i);
                if (!StringUtil.isEmpty(note.positionS)) {
                    valueMap.put("chaptername", this.book.getChapterName(note.positionS));
                    valueMap.put("time", (String) DateFormat.format("yyyy-MM-dd", note.style));
                    valueMap.put("source", note.summary);
                    valueMap.put("note", note.remark);
                    contentBuilder.append(HtmlTemplate.fillKeys(this.noteHtmlTemplate, valueMap, keySet));
                }
            }
            String content = contentBuilder.toString();
            // The fragments are joined and placed, together with the cleaned book name and author,
            // into the raw-resource page template.
            InputStream inputStream = this.activity.getResources().openRawResource(R.raw.youdaonote_templete);
            if (inputStream != null) {
                try {
                    String templeteContent = Util.readString(inputStream);
                    if (!TextUtils.isEmpty(templeteContent)) {
                        valueMap.clear();
                        valueMap.put("bookname", Util.getClearBookName(this.book.getBookItem().mName));
                        valueMap.put("author", this.book.getBookItem().mAuthor);
                        valueMap.put("content", content);
                    }
                    noteString = HtmlTemplate.fill(templeteContent, valueMap);
                } catch (Exception e) {
                    noteString = null;
                }
            }
        }
        return noteString;
    }

    /**
     * Refreshes the notes panel only when it has notes and the last scroll state reported by
     * either list is 0. A refresh is skipped while the user is scrolling.
     */
    public void syncIfIdle() {
        if (this.ideaHelper.getNotes() != null && this.ideaHelper.getNotes().size() > 0) {
            if (this.scrollState == 0) {
                this.ideaHelper.refreshList();
            }
        }
    }

    /**
     * Dismisses the most recent list dialog after a configuration change.
     */
    public void onConfigChanged(Configuration newConfig) {
        if (this.listDialogHelper != null) {
            this.listDialogHelper.tryDimissAlertDialog();
        }
    }

    /**
     * The notes panel saves its read state when the panel is detached.
     */
    public void onDetach() {
        if (this.ideaHelper != null) {
            this.ideaHelper.saveReadState();
        }
    }

    public WindowUIChapList getChapterWindow() {
        return this.chapListWindow;
    }

    public OnPairActionListener getItemListener() {
        return this.itemListener;
    }

    public RenderConfig getRenderConfig() {
        return this.renderConfig;
    }
}

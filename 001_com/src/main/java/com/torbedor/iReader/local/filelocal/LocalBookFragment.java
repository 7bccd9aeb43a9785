/*
 * onViewCreated builds both pages, wires the tabs and pager, and opens a starting folder; the
 * presenter later calls startScan, whose results fill the scan list. Checks in either list reach
 * uiHandler as message 808 or 8160, and handleMessage answers with updateSelection, which enables
 * the action control by the current page's selection count. The action runs onAction, which
 * uploads in Wi-Fi mode or imports from the visible page, and each import ends in onImported,
 * which tells the shelf and redraws both lists. currentDir names the folder page's folder, and
 * late scans of other folders are dropped.
 */
package com.torbedor.iReader.local.filelocal;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.local.fileindex.FastScrollAdapter;
import com.torbedor.iReader.local.fileindex.FileIndexAdapter;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.local.fileindex.FileIndexListView;
import com.torbedor.iReader.local.fileindex.FileIndexManager;
import com.torbedor.iReader.local.fileindex.FileIndexScanner;
import com.torbedor.iReader.local.fileindex.FileIndexScroller;
import com.torbedor.iReader.local.fileindex.LabelGridDialog;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.LocalBookPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.WindowMenu;

import app.browser.LabelClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The local books screen: page 0 lists the documents a device scan found (or, from a Wi-Fi
 * transfer, the files that can be sent), page 1 browses folders. Checked files go to the shelf,
 * or in Wi-Fi mode to the other device. Arguments: "tab" (the page to open), "Path" (the folder
 * for page 1), "BookName" (the file page 1 marks), and LocalBookPresenter's Wi-Fi keys.
 */
public class LocalBookFragment extends BaseFragment<LocalBookPresenter> {

    /**
     * The pager's page index is also the tab index and what onFolderPage tests: 0 is the scan list
     * and 1 is the folder page.
     */
    private ViewPager pager;
    /**
     * Indexed like the pager pages, so selectTab can color tab i when page i is shown.
     */
    private TextView[] tabs = new TextView[2];
    /**
     * Shown only while showSyncTip has non-empty text for it.
     */
    private TextView tipView;
    private TextView selectAllView;
    /**
     * Enabled and fully opaque only while the current page has at least one checked item, as set
     * by updateSelection.
     */
    private TextView actionView;
    /**
     * Its text names the kept sort and is refreshed by showSortWord after each sort.
     */
    private TextView sortView;

    /**
     * Backs page 0; startScan's callback and onImported test it for null before touching the
     * lists.
     */
    private FileIndexAdapter indexAdapter;
    private FileIndexListView indexList;
    /**
     * Backs page 1 and is refilled by every openFolder scan of currentDir.
     */
    private FileListAdapter folderAdapter;
    private FileLocalListView folderList;
    private TextView pathView;
    /**
     * The folder page's folder: openFolder sets it before its scan starts, arriving results are
     * compared against it, and back navigation starts from it.
     */
    private String currentDir;
    // The adapters and scans report here; getHandler() has none before onActivityCreated.
    private final Handler uiHandler = new Handler(Looper.getMainLooper(), this);

    public LocalBookFragment() {
        super();
        // The presenter exists from construction, so onViewCreated can already ask it for the
        // Wi-Fi mode and the sort.
        setPresenter(new LocalBookPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The page's windows (the item menu) go into its root view, a frame, so that they lie over the page.
        FrameLayout root = new FrameLayout(getActivity());
        // Inflated with the frame as parent so that its layout params resolve, but attached by
        // addView rather than by the inflater.
        root.addView(inflater.inflate(R.layout.fragment_local_book, root, false));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle args = getArguments();
        tipView = (TextView) view.findViewById(R.id.local_book_tip);
        selectAllView = (TextView) view.findViewById(R.id.local_book_select_all);
        actionView = (TextView) view.findViewById(R.id.local_book_action);
        // In Wi-Fi mode the same control sends the checked files instead of adding them to the
        // shelf.
        actionView.setText(mPresenter.isFromWifi() ? R.string.bookshelf_wifi_transfer : R.string.local_item_addshelf);

        indexList = new FileIndexListView(getActivity());
        // uiHandler lets the adapter report checks back to handleMessage.
        indexAdapter = new FileIndexAdapter(getActivity(), new ArrayList<FileIndexItem>(), uiHandler, 0, mPresenter);
        indexList.setAdapter(indexAdapter);
        // The scan list starts in the presenter's kept sort, the same value that showSortWord and
        // showSortMenu read.
        indexList.setSortType(mPresenter.getSortType(1));
        indexList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                FileIndexItem item = indexAdapter.getItemAt(position);
                // Title rows, and any row in Wi-Fi mode, get no menu; returning false leaves the
                // long press unhandled.
                if (item == null || item.isTitle() || mPresenter.isFromWifi()) {
                    return false;
                }
                showItemMenu(item);
                return true;
            }
        });
        // The scroller wraps the same adapter, so the label grid can list its section labels and
        // find their rows.
        final FileIndexScroller indexScroller = new FileIndexScroller(getActivity());
        indexScroller.setAdapter(indexAdapter);
        indexList.setListenerLabelCall(new LabelClickListener() {
            @Override
            public void onLabelClick() {
                showLabelGrid(indexList, indexScroller);
            }
        });

        // The folder page is built in code: a path label over the folder list, which takes all the
        // height left over through its 0-height, weight-1 params below.
        LinearLayout folderPage = new LinearLayout(getActivity());
        folderPage.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(getActivity());
        pathView.setPadding(24, 16, 24, 16);
        folderPage.addView(pathView);
        folderList = new FileLocalListView(getActivity());
        // The BookName argument goes to the folder adapter, which marks that file.
        folderAdapter = new FileListAdapter(getActivity(), uiHandler, null, args == null ? null : args.getString("BookName"));
        folderList.setAdapter(folderAdapter);
        // The folder list's sort comes from the saved fileSortType, defaulting to 2 (by name), not
        // from the presenter as the scan list's sort does.
        folderList.setSortType(SPHelper.getInstance().getInt("fileSortType", 2));
        // The indexer plays the scroller's part for the folder list's label grid.
        final FileLocalIndexer folderIndexer = new FileLocalIndexer(getActivity());
        folderIndexer.setAdapter(folderAdapter);
        folderList.setListenerLabelCall(new LabelClickListener() {
            @Override
            public void onLabelClick() {
                showLabelGrid(folderList, folderIndexer);
            }
        });
        folderPage.addView(folderList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                FileItem item = folderAdapter.getFileItem(position);
                // Only folder rows react to a tap here: they replace the list with that folder's
                // contents.
                if (item != null && item.isDirectory()) {
                    openFolder(item.getFullPath());
                }
            }
        });

        // Page order matters: index 0 must be the scan list and index 1 the folder page, to match
        // the tabs and onFolderPage.
        List<View> pages = new ArrayList<View>();
        pages.add(indexList);
        pages.add(folderPage);
        final LocalBookAdapterViewPager pagerAdapter = new LocalBookAdapterViewPager(pages);
        pager = (ViewPager) view.findViewById(R.id.local_book_pager);
        pager.setAdapter(pagerAdapter);
        tabs[0] = (TextView) view.findViewById(R.id.local_book_tab_scan);
        tabs[1] = (TextView) view.findViewById(R.id.local_book_tab_folder);
        for (int i = 0; i < tabs.length; i++) {
            // Copied into a final local so that each tab's listener keeps its own page number.
            final int page = i;
            tabs[i].setText(pagerAdapter.getPageTitle(i));
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(page);
                }
            });
        }
        // Swipes change the page without a tab tap, so the tab colors and the action state are
        // updated here.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // The folder page is not used to send files to another device; the sending tip opens the
        // list of files being sent.
        if (mPresenter.isFromWifi()) {
            // Only the scan tab remains, which is why the starting tab is forced to 0 below.
            tabs[1].setVisibility(View.GONE);
            tipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPresenter.openSendList();
                }
            });
        }

        selectAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelectAll();
            }
        });
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAction();
            }
        });
        sortView = (TextView) view.findViewById(R.id.local_book_sort);
        showSortWord();
        sortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortMenu(v);
            }
        });

        // The starting folder is the first non-empty of: the Path argument, the saved
        // localSettingPath, the first storage root, or "/" when no root is known.
        String path = args == null ? null : args.getString("Path");
        if (TextUtils.isEmpty(path)) {
            path = SPHelper.getInstance().getString("localSettingPath", "");
        }
        if (TextUtils.isEmpty(path)) {
            String[] roots = FileLocalUtil.getStoragePaths();
            path = roots != null && roots.length > 0 ? roots[0] : "/";
        }
        openFolder(path);
        // A missing argument bundle or Wi-Fi mode always opens page 0; otherwise the tab argument
        // is used, with 0 as the default.
        int tab = args == null || mPresenter.isFromWifi() ? 0 : args.getInt("tab", 0);
        pager.setCurrentItem(tab);
        // Called directly because ViewPager fires onPageSelected only when the page changes, and
        // page 0 is already current.
        selectTab(tab);
        // The presenter starts the scan from here (startScan), once it knows the file types.
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The shown tab is colored red and the other gray; the action control is then re-evaluated
     * because the selection count is kept per page.
     */
    private void selectTab(int position) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(i == position ? ThemeManager.getInstance().getColor(R.color.theme_red_font_color)
                    : getResources().getColor(R.color.color_A6222222));
        }
        updateSelection();
    }

    /**
     * Scans the device for the given types; the results fill page 0. In Wi-Fi mode they are then
     * matched against the files the other device holds.
     */
    public void startScan(String[] types) {
        // The callback is set before the scan is started, so results have a listener from the
        // start.
        FileIndexScanner.setCallback(new FileIndexScanner.ScanCallback() {
            @Override
            public void onScanned(final ArrayList<FileIndexItem> results) {
                // Results are applied on the main looper, and are skipped if the list was never
                // built.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (indexAdapter == null) {
                            return;
                        }
                        // Null results become an empty list, which clears page 0.
                        ArrayList<FileIndexItem> items = results == null ? new ArrayList<FileIndexItem>() : results;
                        indexAdapter.setItems(items);
                        // The count of checked items is rebuilt for the new rows before redrawing.
                        indexAdapter.recountSelected();
                        indexAdapter.notifyDataSetChanged();
                        // Only in Wi-Fi mode are the scanned files handed on, for the presenter to
                        // compare with the other device.
                        if (mPresenter.isFromWifi()) {
                            mPresenter.sendFiles(items);
                        }
                    }
                });
            }
        });
        // The Wi-Fi flag and the type list go to the manager; the callback above receives what it
        // finds.
        FileIndexManager.getInstance().startScan(mPresenter.isFromWifi(), types);
    }

    /**
     * The files whose transfer state changed; null when only the rows need redrawing.
     */
    public void onIndexListChanged(List list) {
        if (indexAdapter == null) {
            return;
        }
        if (list != null) {
            // Every element must be a FileIndexItem, or the cast throws.
            for (Object o : list) {
                FileIndexItem changed = (FileIndexItem) o;
                for (FileIndexItem item : indexAdapter.getItems()) {
                    // The change is copied onto the adapter's own row with the same path, skipping
                    // the changed object itself. For example, a changed item for /sdcard/a.txt
                    // sets the status and in-server flag of the listed /sdcard/a.txt row.
                    if (item != changed && item.mFilePath.equals(changed.mFilePath)) {
                        item.mUploadStatus = changed.mUploadStatus;
                        item.mIsInServer = changed.mIsInServer;
                    }
                }
            }
            // Upload state can change what counts as selected, so the count is rebuilt only when
            // rows changed; a null list just redraws.
            indexAdapter.recountSelected();
        }
        indexAdapter.notifyDataSetChanged();
    }

    public void showSendingProgress(int current, int total, int errorCount) {
        // current is capped at total: 7 of 5 shows 5/5, and with 2 failures the send_failed text
        // and 2 follow it.
        String text = Math.min(current, total) + "/" + total;
        if (errorCount > 0) {
            text += "  " + APP.getString(R.string.send_failed) + ": " + errorCount;
        }
        showSyncTip(text);
    }

    public void showSyncTip(String tip) {
        tipView.setText(tip);
        // A null or empty tip hides the view instead of showing an empty bar.
        tipView.setVisibility(TextUtils.isEmpty(tip) ? View.GONE : View.VISIBLE);
    }

    /**
     * Some of the chosen files are on the other device already: sent again only on confirmation.
     */
    public void showWifiConfirm(String title, final ArrayList list, ArrayList dumpList) {
        StringBuilder names = new StringBuilder();
        // dumpList must be non-null and hold FileIndexItems. Their names go one per line, and trim
        // drops the last newline.
        for (Object o : dumpList) {
            names.append(((FileIndexItem) o).mName).append('\n');
        }
        APP.showDialog(title, names.toString().trim(), new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object object) {
                // Only footer event 11 uploads the full chosen list; any other event sends
                // nothing.
                if (which == 11) {
                    mPresenter.uploadFiles(list, false);
                }
            }
        }, null);
    }

    private void openFolder(final String path) {
        // currentDir is updated before scanning, so the results of an earlier, slower scan fail
        // the path check below and are dropped. For example, if /a and then /b are opened, /a's
        // late results are ignored.
        currentDir = path;
        pathView.setText(path);
        FileLocalManager.getInstance().scanFiles(path, uiHandler, new FileScanTask.ScanListener() {
            @Override
            public void onScanFinished(final ArrayList<FileItem> out, boolean finished) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (folderAdapter != null && path.equals(currentDir)) {
                            folderAdapter.replaceItemsAndRefresh(out == null ? new ArrayList<FileItem>() : out);
                        }
                    }
                });
            }

            // Only the finished list is used; the per-item and start events do nothing.
            @Override
            public void onItemScanned(FileItem item, int count) {
            }

            @Override
            public void onScanStart(boolean refresh) {
            }
        }, true);
    }

    /**
     * A long press on a scanned file: add it to the shelf (unless it is there), rename or delete it.
     */
    private void showItemMenu(final FileIndexItem item) {
        // The window control is set up before getWindowControl shows the menu on it.
        setWindowControl();
        WindowMenu popup = new WindowMenu(getActivity());
        popup.setCol(3);
        // The menu has three columns, and its entries depend on whether the file is already
        // imported.
        popup.setMenus(IMenu.initLocalBookMenu(item.isImport()));
        popup.setIWindowMenu(new IWindowMenu() {
            @Override
            public void onClickItem(MenuItem menu, View view) {
                // The managers work on lists, so the one item goes into a list of its own.
                final ArrayList<FileIndexItem> list = new ArrayList<FileIndexItem>();
                list.add(item);
                switch (menu.mId) {
                    case IMenu.MENU_ID_LOCAL_ADDBOOK:
                        // The item is marked checked before the import, using the same flag the
                        // list's checks set.
                        item.mSelect = true;
                        FileIndexManager.getInstance().importToShelf(list, new FileIndexManager.ProgressCallback() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onFinish(ArrayList<FileIndexItem> result, int count) {
                                onImported();
                            }
                        }, false, false);
                        break;
                    case IMenu.MENU_ID_LOCAL_RENAME:
                        FileIndexManager.getInstance().renameFile(getActivity(), item, new FileIndexManager.RenameCallback() {
                            @Override
                            public void onRenamed(FileIndexItem renamed, String newPath) {
                                // The row takes the new path and is redrawn.
                                indexAdapter.updateItemFile(renamed, newPath);
                                indexAdapter.notifyDataSetChanged();
                            }
                        });
                        break;
                    case IMenu.MENU_ID_LOCAL_DELETE:
                        FileIndexManager.getInstance().confirmDelete(getActivity(), list, new FileIndexManager.ResultCallback() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onFinish(final ArrayList<FileIndexItem> result, int count) {
                                // Removals go through the main looper, and the action state is
                                // then redone because the deleted rows may have been checked.
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (FileIndexItem removed : result) {
                                            indexAdapter.removeItemAndTitle(removed);
                                        }
                                        indexAdapter.notifyDataSetChanged();
                                        updateSelection();
                                    }
                                });
                            }
                        }, true);
                        break;
                    default:
                        break;
                }
            }
        });
        getWindowControl().show(900000000, popup);
    }

    /**
     * A tap on a list's pinned section label: a grid of the labels; picking one that has rows
     * jumps there.
     */
    private void showLabelGrid(final ListView list, final FastScrollAdapter indexer) {
        // A one-element array lets the click listener, which is made before the dialog exists,
        // dismiss it.
        final LabelGridDialog[] dialog = new LabelGridDialog[1];
        dialog[0] = new LabelGridDialog(getActivity(), new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The grid position gives a label string, which the indexer turns into a list row.
                // A negative row means no rows sit under that label, and the grid stays open.
                int row = indexer.findPosition((String) indexer.getItem(position));
                if (row >= 0) {
                    list.setSelection(row);
                    dialog[0].dismiss();
                }
            }
        });
        // The same indexer supplies the grid's labels, so grid positions line up with
        // indexer.getItem.
        dialog[0].setItemAdapter(indexer);
        dialog[0].show();
    }

    private boolean onFolderPage() {
        // False before the pager is built, so early calls treat page 0 as current.
        return pager != null && pager.getCurrentItem() == 1;
    }

    private int selectedCount() {
        // The folder adapter keeps a running count, while the scan adapter builds its selected
        // list on each call.
        return onFolderPage() ? folderAdapter.selectedCount : indexAdapter.getSelectedItems().size();
    }

    private void updateSelection() {
        if (actionView == null) {
            return;
        }
        actionView.setEnabled(selectedCount() > 0);
        // With nothing checked, the control is disabled and drawn at 35% opacity.
        actionView.setAlpha(selectedCount() > 0 ? 1f : .35f);
    }

    private void toggleSelectAll() {
        // The label doubles as the state. If it reads select all, this press selects and the label
        // flips to cancel, and the next press undoes it.
        boolean select = selectAllView.getText().toString().equals(getString(R.string.public_select_all));
        if (onFolderPage()) {
            if (select) {
                // On the folder page only importable entries are checked.
                folderAdapter.selectAllImportable();
            } else {
                folderAdapter.deselectAll();
            }
        } else if (select) {
            indexAdapter.selectAll();
        } else {
            indexAdapter.clearSelection();
        }
        selectAllView.setText(select ? R.string.public_cancel_select_all : R.string.public_select_all);
        updateSelection();
    }

    private void onAction() {
        // Wi-Fi mode sends the scan list's checked files, because the folder tab is hidden there,
        // and then clears the checks quietly.
        if (mPresenter.isFromWifi()) {
            mPresenter.uploadFiles(indexAdapter.getSelectedItems(), true);
            indexAdapter.clearSelectionQuiet();
        } else if (onFolderPage()) {
            // Each page hands over its whole item list and a listener, and every import ends in
            // onImported.
            FileLocalManager.getInstance().importBooks(folderAdapter.getItems(), new FileLocalManager.OnImportListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onProgress(FileItem item) {
                }

                @Override
                public void onFinished(ArrayList<FileItem> removedfile, int total) {
                    onImported();
                }
            }, false, false);
        } else {
            FileIndexManager.getInstance().importToShelf(indexAdapter.getItems(), new FileIndexManager.ProgressCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFinish(ArrayList<FileIndexItem> result, int count) {
                    onImported();
                }
            }, false, false);
        }
    }

    private void onImported() {
        // The shelf under this page reloads on 3002, as LocalFileImportTask tells it of an import.
        Handler shelf = APP.mBookShelfHandler;
        if (shelf != null) {
            shelf.sendEmptyMessage(3002);
        }
        // The redraw is posted to the main looper, whatever thread the manager calls back on.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // There is nothing to refresh if the lists were never built.
                if (indexAdapter == null) {
                    return;
                }
                // Both pages are recounted and redrawn, the select-all label is reset, and the
                // action control is re-evaluated.
                folderAdapter.recountSelected();
                folderAdapter.notifyDataSetChanged();
                indexAdapter.recountSelected();
                indexAdapter.notifyDataSetChanged();
                selectAllView.setText(R.string.public_select_all);
                updateSelection();
            }
        });
    }

    private void showSortMenu(View anchor) {
        // The menu's checked index is the kept sort minus one: 1 date, 2 name and 3 size become 0,
        // 1 and 2.
        final LocalBookSortMenu menu = new LocalBookSortMenu(getActivity(), mPresenter.getSortType(1) - 1);
        final View content = menu.createView();
        final PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        menu.setListener(new LocalBookSortMenu.SortMenuListener() {
            @Override
            public void onTimeSort() {
                sort(1, popup);
            }

            @Override
            public void onNameSort() {
                sort(2, popup);
            }

            @Override
            public void onSizeSort() {
                sort(3, popup);
            }
        });
        // The control sits in the page's foot: the menu opens above it.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The y offset lifts the popup by the anchor's height plus its own, so its bottom meets
        // the anchor's top: an anchor of 48 and content of 300 give -348.
        popup.showAsDropDown(anchor, 0, -anchor.getHeight() - content.getMeasuredHeight());
    }

    private void sort(int type, PopupWindow popup) {
        // The popup closes first, and both lists are then re-sorted so that switching pages shows
        // the same order.
        popup.dismiss();
        indexAdapter.sortBy(type);
        folderAdapter.sortItems(type);
        // The lists pin their section labels, and open the label grid on a tap, for a sort by name (2).
        indexList.setSortType(type);
        folderList.setSortType(type);
        showSortWord();
    }

    /** The foot's sort control reads the kept sort: 1 by date, 2 by name, 3 by size. */
    private void showSortWord() {
        // Any value other than 2 or 3 shows the date word.
        int type = mPresenter.getSortType(1);
        sortView.setText(type == 2 ? R.string.dialog_menu_local_name : type == 3 ? R.string.dialog_menu_local_size
                : R.string.dialog_menu_local_date);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 808: // a check on page 1
            case 8160: // a check on page 0
                updateSelection();
                return true;
            default:
                // Other messages go to the base fragment.
                return super.handleMessage(msg);
        }
    }

    @Override
    public boolean onBackPress() {
        if (onFolderPage() && currentDir != null) {
            // Back on the folder page climbs one folder at a time until the top is reached.
            String parent = new File(currentDir).getParent();
            String[] roots = FileLocalUtil.getStoragePaths();
            // && binds tighter than ||, so the top is either a filesystem root with no parent or a
            // currentDir equal to the first storage root. new File drops a trailing slash, so
            // /storage/x/ equals /storage/x. With no roots known, only the filesystem root stops
            // the climb.
            boolean atRoot = parent == null || roots != null && roots.length > 0
                    && new File(roots[0]).getPath().equals(new File(currentDir).getPath());
            if (!atRoot) {
                openFolder(parent);
                return true;
            }
        }
        // A Wi-Fi transfer closes with its other screens; this one finishes on the same broadcast.
        if (mPresenter.isFromWifi()) {
            mPresenter.sendCloseBroadcast();
            return true;
        }
        // Otherwise back goes to the base fragment.
        return super.onBackPress();
    }
}

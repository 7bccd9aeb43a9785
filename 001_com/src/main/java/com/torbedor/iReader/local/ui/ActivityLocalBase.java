/*
 * An abstract activity that lists one local directory at a time and lets subclasses browse,
 * search, sort and scan the files in it. loadDirectory starts a FileListTask whose
 * progressListener turns each report into messages 798 (progress text) and 799 (new item) on
 * getHandler(). handleMessage applies those and the other codes to the adapter, the path label and
 * a ProgressDialogHelper. currentPath, adapter, fileLoader and scanTask are shared by the path
 * popup, the back actions, the sort menu and the scans. The chosen sort is kept in the
 * "fileSortType" preference and passed to every task start. Subclasses supply setSortOrder and
 * refreshList, and must set adapter, listView and fileTypes, which this class never assigns.
 */
package com.torbedor.iReader.local.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.view.widget.base.BasePopupWindow;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.WindowMenu;

import app.browser.FileItemListener;
import app.browser.FileListAdapter;
import app.browser.LabelClickListener;
import app.browser.PathsListener;

import fileimport.AbstractFileTask;
import fileimport.DeleteBooksTask;
import fileimport.FileListTask;
import fileimport.LocalFileImportTask;

import filepicker.FileScanView;
import filepicker.LocalPathPopup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * handleMessage cases 799 and 806, startFirstScan and startSecondScan use adapter without a null
 * check, so a subclass must create it before a load or scan runs; initViews must also run before
 * any 807 message or path-popup choice, because both write to pathView.
 */
public abstract class ActivityLocalBase extends ActivityBase implements LabelClickListener, PathsListener
{
    /**
     * Posted after each item added in case 799, so the list refresh runs on a later pass of the
     * handler rather than inside the message handling.
     */
    private Runnable refreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            adapter.notifyDataSetChanged();
        }
    };

    // 历史位置
    protected Map<String, Integer> positionMap;
    /**
     * The running directory-listing task. loadDirectory cancels it before replacing it, and
     * clearThreads cancels it when a progress dialog is dismissed.
     */
    protected FileListTask fileLoader;
    /**
     * The last scan or import task started. Case 806 reads its count, so an 806 message must not
     * arrive after loadDirectory has reset this to null.
     */
    protected AbstractFileTask scanTask;
    protected FileListAdapter adapter;
    protected LocalListView listView;
    protected LetterIndexAdapter popupAdapter;
    protected ZYDialog dialog;
    protected TextView pathView;
    protected TextView backView;
    /**
     * Set by message 809 with arg1 == 1. While it is set, 807 leaves currentPath alone, and goBack
     * reloads currentPath and clears the flag instead of moving up.
     */
    protected boolean imageSearchFlag;
    protected boolean searchMode;
    protected LinearLayout headLayout;
    protected static final String bookShelfTag = "ireader_torbedor_bookShelf";

    protected static final int MODE_ONE = 1;
    protected static final int MODE_TWO = 2;
    protected static final int MODE_THREE = 3;
    /**
     * Values for the "fileSortType" preference. SORT_TWO is the default when nothing is stored,
     * and sortFiles(2) returns early when the stored value is already SORT_TWO.
     */
    public static final int SORT_ONE = 1;
    public static final int SORT_TWO = 2;

    /**
     * Starts as "" and is replaced by the intent's "openPath" extra; in this class it is otherwise
     * changed only by message 807 and by the path popup. It is also the key used to read
     * positionMap.
     */
    protected String currentPath = "";
    /**
     * Uptime in milliseconds of the last progress report that was forwarded; progressListener uses
     * it to throttle.
     */
    protected long lastUpdateTime;
    protected String[] fileTypes;
    protected FileItem currentItem;

    /**
     * Set as the listener of each FileListTask. A report within 300 ms of the last forwarded one
     * is dropped whole, including its item. Example: reports at uptimes 1000, 1200 and 1301 ms;
     * 1000 is forwarded, 1200 is dropped (200 is not over 300), 1301 is forwarded (301).
     */
    protected FileItemListener progressListener = new FileItemListener()
    {
        @Override
        public void onItemSelected(FileItem item, int level)
        {
            // 300毫秒内不重复刷新
            long currentTime = SystemClock.uptimeMillis();
            if (currentTime - lastUpdateTime > 300)
            {
                lastUpdateTime = currentTime;
                setDialogParam(1);
                Message msg = getHandler().obtainMessage();
                msg.arg1 = level;
                msg.what = 798;
                getHandler().sendMessage(msg);
                // The item message is sent only when an adapter exists, because case 799 calls
                // adapter.addItem without checking.
                if (adapter != null)
                {
                    Message msg2 = getHandler().obtainMessage();
                    msg2.what = 799;
                    msg2.obj = item;
                    msg2.arg1 = level;
                    getHandler().sendMessage(msg2);
                }
            }
        }
    };

    /**
     * Builds a drop-down of currentPath and its ancestors, walking upward until it reaches the
     * storage root, "/", or a parent that is null or missing. type starts at 1 and goes down by
     * one per level, and selectedIndex follows it. Example: currentPath /sdcard/Books/Novels with
     * root "/sdcard/" adds Novels (1), Books (0), sdcard (-1), then stops with selectedIndex -2.
     */
    protected View.OnClickListener pathClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            String sdPath = StorageUtil.getStorageRootPath();
            final LocalPathPopup popup = new LocalPathPopup(BasePopupWindow.inflateView(getApplicationContext(),
                    R.layout.file_local_path_tree), null, getApplication(), searchMode);
            // When currentPath does not exist, for example the initial "", the loop is skipped and
            // the popup holds only what loadItems adds.
            File file = new File(currentPath);
            boolean flag = file.exists();
            int type = 1;
            int selectedIndex = 0;
            while (flag)
            {
                String path = file.getAbsolutePath();
                // A trailing slash is added so the path has the same form as "/" and, when it also
                // ends in "/", as the storage root path. The stop at the root only matches when
                // both strings are exactly equal. "/" itself is never added as an item.
                if (!path.endsWith("/"))
                {
                    path += "/";
                }
                if (!path.equals("/"))
                {
                    LocalPathPopup.PathItem pathItem = new LocalPathPopup.PathItem();
                    pathItem.isRoot = false;
                    pathItem.title = file.getName();
                    pathItem.type = type;
                    pathItem.path = path;
                    popup.addItem(pathItem, true);
                    file = file.getParentFile();
                    flag = (file != null && file.exists());
                    type = type - 1;
                    selectedIndex = type;
                    if (path.equals(sdPath))
                    {
                        break;
                    }
                }
                else
                {
                    break;
                }
            }
            popup.setListener(new LocalPathPopup.OnPathSelectedListener()
            {
                @Override
                public void onItemSelected(LocalPathPopup.PathItem pathItem)
                {
                    popup.dismiss();
                    String sdPath;
                    // A path that no longer exists falls back to PATH.getBookDir(). pathView is
                    // updated before loadDirectory runs, so the label changes even if the load
                    // then refuses an unreadable directory.
                    if (new File(pathItem.path).exists())
                    {
                        sdPath = pathItem.path;
                    }
                    else
                    {
                        sdPath = PATH.getBookDir();
                    }
                    currentPath = sdPath;
                    pathView.setText(currentPath);
                    pathView.invalidate();
                    loadDirectory(sdPath, fileTypes, false);
                }
            });
            popup.loadItems();
            popup.setSelectedIndex(selectedIndex);
            popup.showAsDropDown(headLayout);
        }
    };

    /**
     * Three outcomes. After an image search, the current directory is reloaded to leave the
     * results. When there is no usable parent, the activity closes; getParentPath also returns
     * null for a missing or unreadable parent. Otherwise the parent is loaded. currentPath is not
     * changed here; it follows later 807 messages.
     */
    protected void goBack()
    {
        String parentPath = getParentPath();
        if (imageSearchFlag)
        {
            loadDirectory(currentPath, fileTypes, false);
            imageSearchFlag = false;
        }
        else if (parentPath == null || parentPath.equals("") || parentPath.equals("/"))
        {
            finish();
        }
        else
        {
            loadDirectory(parentPath, fileTypes, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // progressHelper is also created in onCreate, so the progress show and hide helpers can
        // only be used after it has run.
        positionMap = new HashMap<String, Integer>();
        Intent intent = getIntent();
        if (intent != null)
        {
            // Replaces the "" default when present. getStringExtra returns null when the extra is
            // absent, and later new File(currentPath) calls need a non-null path.
            String openPath = intent.getStringExtra("openPath");
            if (openPath != null)
            {
                currentPath = openPath;
            }
        }
        searchMode = false;
        progressHelper = new ProgressDialogHelper(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Looks up views from the layout, so it must be called after the subclass has set its content
     * view. The back label moves up a directory, and tapping the path opens the ancestor popup.
     */
    protected void initViews()
    {
        headLayout = (LinearLayout) findViewById(R.id.file_local_head_fast);
        pathView = (TextView) findViewById(R.id.local_path);
        pathView.setText(currentPath);
        backView = (TextView) findViewById(R.id.local_back);
        backView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goBack();
            }
        });
        pathView.setOnClickListener(pathClickListener);
    }

    @Override
    public void finish()
    {
        // Clears pending messages with what == 3 before the activity finishes.
        getHandler().removeMessages(3);
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
        // The hardware Back key closes the activity directly, whereas the back label and the
        // toolbar navigation go up one directory through goBack.
        case KeyEvent.KEYCODE_BACK:
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // mControl gets the key event first; if it consumes the key, onKeyDown never sees it.
        if (mControl.dispathKey(event))
            return true;
        return super.dispatchKeyEvent(event);
    }

    // -------------------消息处理start-------------------------
    @Override
    public boolean handleMessage(Message msg)
    {
        // Each handled code sets result to true; any code not listed falls through to
        // ActivityBase. Case 809 with arg1 == 1 returns from inside the switch.
        boolean result = false;
        String path = null;
        switch (msg.what)
        {

        case 807:
            path = (String) msg.obj;
            // During an image search the label keeps showing the directory the search started
            // from.
            if (!imageSearchFlag)
            {
                currentPath = path;
                pathView.setText(currentPath);
                pathView.invalidate();
            }
            result = true;
            break;

        case 804:
            path = (String) msg.obj;
            // remove is given a newly built FileItem, so ArrayList finds the existing entry only
            // through FileItem's equals.
            FileItem fileItem = new FileItem(new File(path));
            if (adapter != null)
            {
                ArrayList<FileItem> mList = adapter.getItems();
                if (mList != null)
                {
                    mList.remove(fileItem);
                }
                adapter.notifyDataSetChanged();
            }
            result = true;
            break;
        case 799:
            FileItem addedItem = (FileItem) msg.obj;
            adapter.addItem(addedItem);
            getHandler().post(refreshRunnable);
            result = true;
            break;
        case 803:

            fileItem = new FileItem(new File((String) msg.obj));
            // Items added this way start unselected.
            fileItem.mSelected = false;

            if (adapter != null)
            {
                adapter.addItem(fileItem);
                adapter.notifyDataSetChanged();
            }
            result = true;
            break;
        case 798:
            // The level count from progressListener fills the format string; subclasses that are
            // ActivityLocalImage get the image wording.
            if (this instanceof ActivityLocalImage)
            {
                String text = String.format(APP.getString(R.string.file_search_curr_image), msg.arg1);
                showProgressDialog(Html.fromHtml(text));
                result = true;
            }
            else
            {
                String text = String.format(APP.getString(R.string.file_search_curr), msg.arg1);
                showProgressDialog(Html.fromHtml(text));
                result = true;
            }
            break;
        case 806:
            // Takes the finished scan's count off the adapter's selection before the dialog
            // closes.
            adapter.subtractSelected(scanTask.count);
            adapter.notifyDataSetChanged();
            progressHelper.dismissDialog();
            result = true;
            break;
        case 805:
            // arg1 is formatted into the file_tip_add2shelf text shown as a toast.
            String text = String.format(APP.getString(R.string.file_tip_add2shelf), msg.arg1);
            APP.showToast(Html.fromHtml(text));
            progressHelper.dismissDialog();
            result = true;
            break;
        case 813:
            // Consumed with no action, so ActivityBase never receives 813.
            result = true;
            break;
        case 810:
            adapter.notifyDataSetChanged();
            result = true;
            break;
        case 809:
            String temp = (String) msg.obj;
            // arg1 == 1 switches to image search and shows a fixed tip; any other value shows the
            // String in obj as the progress text.
            if (msg.arg1 == 1)
            {
                imageSearchFlag = true;
                String tip = getResources().getString(R.string.tip_serch_image);
                showProgressDialog(tip);
                return true;
            }
            else
            {
                showProgressText(temp);
                result = true;
            }
            break;
        }
        if (!result)
        {
            return super.handleMessage(msg);
        }
        return result;
    }

    // -------------------消息处理end-------------------------

    /**
     * 加载目录
     */
    protected void loadDirectory(String path, String[] fileType, boolean recursiveMode)
    {
        // Pending 802 and 799 messages are dropped first, so items queued by the previous listing
        // are not added after the adapter is cleared.
        getHandler().removeMessages(802);
        getHandler().removeMessages(799);
        if (fileLoader != null)
        {
            fileLoader.cancel();
        }
        File file = new File(path);
        boolean flag = StorageUtil.isStorageAvailable();

        // On refusal the old listing stays on screen, but the previous loader has already been
        // cancelled.
        if (!flag || !file.exists() || !file.canRead())
        {
            APP.showToast(R.string.file_no_can_read_dir);
            return;
        }
        clearAdapterData();
        scanTask = null;
        fileLoader = null;
        fileLoader = new FileListTask(path, getHandler(), fileType, recursiveMode);
        fileLoader.setListener(progressListener);
        // The stored sort type is passed in, or SORT_TWO when the preference is unset.
        fileLoader.start(SPHelper.getInstance().getInt("fileSortType", SORT_TWO));
    }

    /**
     * 启动第一次扫描线程
     */
    protected void startFirstScan()
    {
        getHandler().removeMessages(802);
        scanTask = null;
        // Runs a DeleteBooksTask over the adapter's current items, so the adapter must be set.
        scanTask = new DeleteBooksTask(adapter.getItems(), getHandler());
        scanTask.start(SPHelper.getInstance().getInt("fileSortType", SORT_TWO));
    }

    /**
     * 启动第二次扫描线程
     */
    protected void startSecondScan()
    {
        getHandler().removeMessages(802);
        scanTask = null;
        // Same pattern as startFirstScan, with a LocalFileImportTask over the adapter's items.
        scanTask = new LocalFileImportTask(adapter.getItems(), getHandler());
        scanTask.start(SPHelper.getInstance().getInt("fileSortType", SORT_TWO));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // A placeholder item gives the options menu content; onMenuOpened then shows the window
        // menu in its place.
        menu.add("menu");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void openOptionsMenu()
    {
        super.openOptionsMenu();
    }

    public abstract void setSortOrder(int orderType);

    /**
     * Loads the list, clears any selection, then passes the saved value for currentPath to
     * setSortOrder, or 0 when positionMap has no entry. Nothing in this class puts values into
     * positionMap.
     */
    protected void setFileList(ArrayList<FileItem> arrayList)
    {
        setDialogParam(1);
        if (adapter != null)
        {
            adapter.setItems(arrayList);
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
        Integer sortInteger = positionMap.get(currentPath);
        int position = 0;
        if (sortInteger != null)
        {
            position = sortInteger;
        }
        setSortOrder(position);
    }

    protected void clearAdapterData()
    {
        if (adapter != null)
        {
            adapter.setItems((ArrayList<FileItem>) null);
        }
    }

    /**
     * Returns null when currentPath has no parent (for example "" or "/") or when the parent is
     * missing or unreadable; otherwise it returns the parent's absolute path. Example:
     * "/sdcard/Books" gives "/sdcard". It shares the instance lock with sortFiles.
     */
    protected synchronized String getParentPath()
    {
        File parent = new File(currentPath);
        String path = null;
        parent = parent.getParentFile();
        if (parent != null && (!parent.exists() || !parent.canRead()))
            return path;
        if (parent != null)
            path = parent.getAbsolutePath();
        return path;
    }

    private ProgressDialogHelper progressHelper;

    /**
     * Cancels both the scan task and the directory loader. Both progress dialogs call this when
     * they are dismissed.
     */
    private void clearThreads()
    {
        LOG.I("LOG", "------------clearThread----------------");
        if (scanTask != null)
        {
            scanTask.cancel();
        }
        if (fileLoader != null)
        {
            fileLoader.cancel();
        }
    }

    /**
     * The callback from FileScanView. The array is used as the file-type filter for a recursive
     * search from the storage root; a null or empty array only closes the search dialog.
     */
    @Override
    public void onPathsSelected(String path[])
    {
        if (searchDialog != null && searchDialog.isShowing())
        {
            searchDialog.dismiss();
        }
        if (path == null || path.length == 0)
        {
            return;
        }
        // 目录搜索文件
        loadDirectory(StorageUtil.getStorageRootPath(), path, true);
    }

    public void onSortSelected(int sortMode)
    {

    }

    protected void reloadCurrentDir()
    {
        // Reloads currentPath non-recursively with the subclass's fileTypes.
        setDialogParam(1);
        loadDirectory(currentPath, fileTypes, false);
    }

    /* ---------------------排序菜单start-------------------------- */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu)
    {
        // Returning false keeps the platform menu from opening, so only the window menu appears.
        showWindowMenu();
        return false;
    }

    /**
     * 显示底部菜单栏
     */
    private void showWindowMenu()
    {
        // When mControl reports that the menu cannot be shown, the window registered under
        // 900000000, the same id used by show below, is dismissed instead.
        if (!mControl.canShowMenu())
        {
            mControl.dissmiss(900000000);
            return;
        }
        if (!mControl.canOpenMenu())
        {
            return;
        }

        // Items 1, 2 and 3 set the list view's sort type and re-sort with the same number; any
        // other id does nothing.
        WindowMenu popup = new WindowMenu(this.getApplicationContext());
        popup.setCol(4);
        popup.setMenus(IMenu.initLoaclMenu());
        popup.setIWindowMenu(new IWindowMenu()
        {
            @Override
            public void onClickItem(MenuItem item, View v)
            {
                if (item == null)
                    return;
                switch (item.mId)
                {
                case 1:
                    listView.setSortType(1);
                    sortFiles(1);
                    break;
                case 2:
                    listView.setSortType(2);
                    sortFiles(2);
                    break;
                case 3:
                    listView.setSortType(3);
                    sortFiles(3);
                    break;
                }
            }

            @Override
            public void onLongClickItem(MenuItem item, View v)
            {

            }
        });
        mControl.show(900000000, popup);
    }

    /**
     * 1 sorts by modified time, 2 by pinyin and 3 by size, in place on the adapter's list; 1 and 3
     * first remove the labels. The id is then stored as "fileSortType", so later loads start with
     * it. Example: choosing 3 stores 3; choosing 2 next sorts and stores 2; choosing 2 again
     * returns before notifying or saving. Any other id only notifies and stores the id.
     */
    protected synchronized void sortFiles(int item_id)
    {
        if (adapter == null)
        {
            return;
        }
        switch (item_id)
        {
        case 1:
            adapter.removeLabels();
            ArrayList<FileItem> items = adapter.getItems();
            if (items != null)
            {
                Collections.sort(items, new FileItem.FileModifiedComparator());
            }
            break;
        case 2:
            if (SPHelper.getInstance().getInt("fileSortType", SORT_TWO) == SORT_TWO)
            {
                // 排序过就不要再排序了
                return;
            }
            ArrayList<FileItem> items2 = adapter.getItems();
            if (items2 != null)
            {
                Collections.sort(items2, new FileItem.FilePinyinComparator());
            }
            break;
        case 3:
            adapter.removeLabels();
            ArrayList<FileItem> items3 = adapter.getItems();
            if (items3 != null)
            {
                Collections.sort(items3, new FileItem.FileSizeComparator());
            }
            break;
        default:
            break;
        }
        adapter.notifyDataSetChanged();
        SPHelper.getInstance().setInt("fileSortType", item_id);
    }

    public abstract void refreshList();

    /* ---------------------排序菜单end-------------------------- */

    @Override
    public void onLabelClick() {
        showFastPathDialog();
    }

    /**
     * Only one dialog at a time. onDismiss resets dialog and popupAdapter to null so the next call
     * builds a fresh one. A dialog object that exists but is not showing is neither rebuilt nor
     * shown.
     */
    public void showFastPathDialog()
    {
        if (dialog != null && dialog.isShowing())
            return;
        if (null == dialog)
        {
            popupAdapter = new LetterIndexAdapter(APP.getAppContext());
            popupAdapter.setFileAdapter(adapter);
            View dialogView = buildFastPathView(popupAdapter);
            dialog = ZYDialog.newDialog(this).setBackgroundResource(R.color.transparent).setGravity(Gravity.CENTER)
                    .setContent(dialogView).setOnZYItemClickListener(new OnZYItemClickListener()
                    {
                        @Override
                        public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position,
                                long id)
                        {
                            // The grid item is a label string; findLabelPosition maps it to a list
                            // position, which is passed to setSortOrder just as setFileList does.
                            // The lookup comes before the dismiss because the dismiss listener
                            // clears popupAdapter.
                            String num = (String) popupAdapter.getItem(position);
                            int pos = popupAdapter.findLabelPosition(num);
                            ActivityLocalBase.this.dialog.dismiss();
                            setSortOrder(pos);
                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            ActivityLocalBase.this.dialog = null;
                            popupAdapter = null;
                        }
                    }).setCanceledOnTouchOutside(true).create();
            dialog.show();
        }
    }

    /**
     * 创建快速路径的表格视图
     */
    private View buildFastPathView(LetterIndexAdapter adapter)
    {
        LayoutInflater inflater = LayoutInflater.from(APP.getAppContext());
        ViewGroup dialogView = (ViewGroup) inflater.inflate(R.layout.file_grid_fast, null);
        // Cells are spaced by 5 dp. The grid uses 7 columns in landscape, 4 in portrait, and keeps
        // the layout's default for any other orientation.
        int gradSpace = Util.dipToPixel(this, 5);
        GridView mGrid = (GridView) dialogView.findViewById(R.id.gridview_label);
        mGrid.setVerticalSpacing(gradSpace);
        mGrid.setHorizontalSpacing(gradSpace);
        mGrid.setGravity(Gravity.CENTER);
        mGrid.setVerticalScrollBarEnabled(false);
        mGrid.setAdapter(adapter);
        if (APP.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            mGrid.setNumColumns(7);
        }
        else if (APP.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            mGrid.setNumColumns(4);
        }
        ZYDialog.setTagOnZYItemClick(mGrid);
        return dialogView;
    }

    protected void showProgressText(String text)
    {
        // Dismissing this dialog cancels both background tasks through clearThreads.
        progressHelper.showDialog(text, new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                clearThreads();
            }
        });
    }

    protected void hideProgress()
    {
        progressHelper.dismissDialog();
    }

    protected void showProgressDialog(CharSequence message)
    {
        // Same as showProgressText, but it accepts styled text and shows only its string form.
        progressHelper.showDialog(message.toString(), new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                clearThreads();
            }
        });
    }

    public void hideProgressDialog()
    {
        progressHelper.dismissDialog();
    }

    // 操作栏
    @Override
    public boolean onToolMenuItemClick(android.view.MenuItem item)
    {
        // A click that comes too soon after the previous one is consumed without action.
        if (Util.inQuickClick())
            return true;
        switch (item.getItemId())
        {
        case R.id.menu_local_image_scan_more_id:
            showSearchMenu();
            break;

        default:
            break;
        }
        return true;
    }

    @Override
    public void assembleToolbar()
    {
        mToolbar.setTitle(R.string.file_title_manager);
        mToolbar.inflateMenu(R.menu.menu_local_image);
    }

    @Override
    public void onNavigationClick(View v)
    {
        // Unlike the hardware Back key, toolbar navigation moves up a directory.
        goBack();
    }

    /**
     * Set to null by its dismiss listener, so a later showSearchMenu builds it again;
     * onPathsSelected also dismisses it.
     */
    private ZYDialog searchDialog;

    private void showSearchMenu()
    {
        // A new view is built on every call, but it becomes the dialog's content only when
        // searchDialog is null; an existing dialog is shown with its earlier view.
        FileScanView view = new FileScanView(getApplicationContext(), searchMode);
        view.setCallback(this);
        if (searchDialog == null)
        {
            searchDialog = ZYDialog.newDialog(this).setTheme(R.style.search_Dialog).setWindowFormat(PixelFormat.TRANSLUCENT)
            .setAnimationId(R.style.pop_top_in_animation)
            .setGravity(Gravity.RIGHT | Gravity.TOP)
                    .setTransparent(true).setDimAmount(0.5f).setWindowWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setContent(view.getRootView())
                    .setOffsetX(Util.dipToPixel2(this, 8))
                    .setOffsetY(this.getResources().getDimensionPixelSize(R.dimen.general_titlebar_height))
                    .setOnZYKeyCallbackListener(new OnZYKeyListener()
                    {
                        @Override
                        public boolean onKeyCallback(ZYDialog dialog, int keyCode, KeyEvent event)
                        {
                            // Releasing the menu key closes the search dialog and consumes the
                            // event.
                            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU
                                    && KeyEvent.ACTION_UP == event.getAction())
                            {
                                searchDialog.dismiss();
                                return true;
                            }

                            return false;
                        }

                    }).create();

            searchDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    searchDialog = null;
                }
            });
        }
        searchDialog.show();
    }

}

/*
 * Lets the user browse folders for an image and apply it either as the cover of one book or as the
 * reader's background. onCreate picks the starting folder, reads the optional BookPath extra and
 * wires a grid adapter to LocalListView. handleMessage takes results posted to this activity: a
 * listing message sets the list's sort type and file list, and a selection message refreshes the
 * checked row, applies the image through applyCoverPath and broadcasts the new path. finish saves
 * the current folder so the next opening starts there.
 */
package com.torbedor.iReader.local.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.receiver.UpdateCoverReceiver;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.DayThemeSettings;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.CompoundButton_EX;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import app.browser.ExtensionFilter;
import app.browser.FileGridAdapter;
import app.browser.FileListAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ActivityLocalImage extends ActivityLocalBase {
    /**
     * Path applied by the previous selection; handleMessage uses it to refresh that row before the
     * new path replaces it.
     */
    private String selectedCoverPath;
    /**
     * Empty or null means no book was given, so applyCoverPath changes the reader background
     * instead of a book cover.
     */
    private String bookPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_browser_image);

        // Types already set are kept; only a missing or empty filter falls back to image
        // extensions.
        if (fileTypes == null || fileTypes.length <= 0) fileTypes = ExtensionFilter.imageTypes;
        searchMode = true;

        // The starting folder falls back in steps: the cover directory, then the folder saved by
        // finish under LastlocalCoverPath, then default storage if the chosen folder is missing or
        // unreadable.
        if (currentPath == null || currentPath.equals("")) {
            currentPath = PATH.getCoverDir();
            currentPath = SPHelper.getInstance().getString("LastlocalCoverPath", currentPath);
            File file = new File(currentPath);
            if (!file.exists() || !file.canRead()) {
                currentPath = StorageUtil.getDefaultStoragePath();
            }
        }

        bookPath = "";
        Intent intent = getIntent();
        if (intent != null) {
            // May be null when the extra is absent; applyCoverPath treats null like empty.
            bookPath = intent.getStringExtra("BookPath");
        }
        initViews();
        listView = (LocalListView) findViewById(R.id.file_browser_list_id);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setCacheColorHint(0);
        listView.setSmoothScrollbarEnabled(true);
        listView.setFastScrollEnabled(true);

        adapter = new FileGridAdapter(getApplicationContext(), getHandler(), null, 1);
        listView.setAdapter(adapter);
        APP.setPauseOnScrollListener(listView);

        refreshList();
        reloadCurrentDir();
        super.registerForContextMenu(listView);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        switch (msg.what) {
            case 802: {
                // The sort type decides whether LocalListView draws its pinned label header, which
                // it does only for value 2.
                listView.setSortType(msg.arg1);
                setFileList((ArrayList<FileItem>) msg.obj);
                hideProgressDialog();
                hideProgress();
                result = true;
                break;
            }
            case 808: {
                if (msg.obj instanceof String) {
                    // Runs before applyCoverPath, so it updates the row of the earlier
                    // selectedCoverPath; arg2 carries the id of the checkbox view inside each row.
                    refreshCheckedItem(selectedCoverPath, msg.arg2);
                    applyCoverPath((String) msg.obj);
                    // the screen that opened the picker learns the cover (UpdateCoverReceiver)
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(UpdateCoverReceiver.ACTION_UPDATE_COVER)
                            .putExtra("key_cover_path", (String) msg.obj));
                }
                result = true;
                break;
            }
            case 811: {
                // consumed here without further handling
                result = true;
                break;
            }
        }

        if (result) return true;
        else return super.handleMessage(msg);
    }

    // 选中后刷新列表某一项ITEM
    private void refreshCheckedItem(String path, int checkBoxId) {
        // Only the attached child rows are checked, so a matching path that is scrolled off screen
        // is not touched here.
        int count = listView.getChildCount();
        for (int i = 0; i < count; i++) {
            ViewGroup child = (ViewGroup) listView.getChildAt(i);
            FileItem item = (FileItem) child.getTag();
            // Label rows share the list with files, so they are excluded even if their path
            // matches.
            if (item.getFullPath().equals(path) && !item.isLabel()) {
                CompoundButton_EX checkBox = (CompoundButton_EX) child.findViewById(checkBoxId);
                checkBox.setChecked(item.mSelected);
                // The checkbox text follows the item's mSelected flag: the applied string when
                // selected, the apply string otherwise.
                if (item.mSelected)
                    checkBox.setText(APP.getResources().getString(R.string.btn_apply_ed));
                else
                    checkBox.setText(APP.getResources().getString(R.string.btn_apply));
                checkBox.invalidate();
            }
        }
    }

    @Override
    public void refreshList() {
        listView.setListenerLabelCall(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                currentItem = null;
                FileListAdapter fadapter = (FileListAdapter) listView.getAdapter();
                currentItem = (FileItem) fadapter.getItem(position);
                // Remembers the scroll position of the folder being left, keyed by its path.
                positionMap.put(currentPath, listView.getFirstVisiblePosition());
                // Labels open the fast path dialog and directories are entered; taps on plain
                // files do nothing in this listener.
                if (currentItem.isLabel()) {
                    showFastPathDialog();
                } else if (currentItem.isDirectory()) {
                    String path = currentItem.mFile.getAbsolutePath();
                    loadDirectory(path, fileTypes, false);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                FileListAdapter fadapter = (FileListAdapter) listView.getAdapter();
                currentItem = (FileItem) fadapter.getItem(i);
                // Only directories get the context menu; returning false for files lets the list
                // apply its default long-press handling.
                if (currentItem.isDirectory()) {
                    ActivityLocalImage.super.openContextMenu(listView);
                    return true;
                } else {
                    return false;
                }
            }
        });
    }


    @Override
    public void onCreateContextMenu(android.view.ContextMenu menu, View v,
                                    android.view.ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        // currentItem was set by the long-click listener just before the menu opened.
        if (currentItem != null && currentItem.isDirectory())
            APP.showDialog(APP.getString(R.string.setting_common_dir), APP.getString(R.string.local_file_dir), new IDefaultFooterListener() {

                @Override
                public void onEvent(int type, Object data) {
                    if (type == 1) {
                        return;
                    }

                    // Event type 11 saves the pressed directory under localSettingImagePath; other
                    // types, including 1, change nothing.
                    if (type == 11) {
                        SPHelper.getInstance().setString("localSettingImagePath", currentItem.getFullPath());
                        APP.showToast(R.string.file_tip_setting_path_ok);
                    }
                }
            }, null);
    }

    @Override
    public void setSortOrder(int sortFlag) {
        // The flag is passed straight to setSelection, so it scrolls the list to that position.
        if (listView != null) listView.setSelection(sortFlag);
    }

    @Override
    public void finish() {
        BEvent.event("ps010201");
        // Saved before super.finish so onCreate can start in this folder next time.
        SPHelper.getInstance().setString("LastlocalCoverPath", currentPath);
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void goBack() {
        super.goBack();
    }

    @Override
    protected void setFileList(ArrayList<FileItem> value) {
        super.setFileList(value);
    }

    /**
     * Stores coverPath as the current selection, then either updates the book named by bookPath in
     * the database or, with no book, changes the reader background; an empty coverPath resets the
     * book to its default cover path or removes the background image.
     */
    protected void applyCoverPath(String coverPath) {
        selectedCoverPath = coverPath;

        if (bookPath != null && !bookPath.equals("")) {
            BookItem book;
            book = DBAdapter.getInstance().queryBook(bookPath);
            if (coverPath != null && !coverPath.equals("")) {
                book.mCoverPath = coverPath;
            } else {
                // An empty path restores the default cover file name derived from the book's file.
                book.mCoverPath = PATH.getCoverPathName(book.mFile);
            }
            DBAdapter.getInstance().updateBook(book);
        } else {
            ConfigChanger configChanger = new ConfigChanger();
            if (coverPath == null || coverPath.equals("")) {
                configChanger.bgImgTo(null);
            } else {
                // The image is scaled to the screen size, e.g. a 1080x1920 display gives width
                // 1080 and height 1920.
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;
                int height = dm.heightPixels;

                String path = "";
                // The destination name is fixed, so every background chosen here is written to the
                // same target.
                String dstPath = PATH.getSkinDir() + "user_Reader_theme_bg";

                // On IOException path stays empty and the theme is left unchanged.
                try {
                    path = BitmapUtil2.saveScaledBitmap(getApplicationContext(), coverPath, dstPath, height, width);
                } catch (IOException e) {
                    LOG.e(e);
                }
                if (!TextUtils.isEmpty(path)) {
                    // A bitmap still cached under the returned path is recycled so it is not drawn
                    // in place of the newly written file.
                    Bitmap cachedBitmap = VolleyLoader.getInstance().getCachedBitmap(path);
                    if (cachedBitmap != null && !cachedBitmap.isRecycled())
                        cachedBitmap.recycle();
                    // The user theme is loaded, pointed at the new image and enabled before
                    // themeTo switches to it.
                    DayThemeSettings dayThemeSettings = DayThemeSettings.loadDayTheme("theme_user");
                    dayThemeSettings.setDayBgImagePath(path);
                    dayThemeSettings.setDayUseBgImage(true);
                    configChanger.themeTo("theme_user");
                }
            }
        }
    }

}

/*
 * Shared base for the download screens. It reads the "downloads" path array from the launch intent
 * and routes message 99999 carrying a FileDownloadInfor to the subclass's onDownloadUpdated. On a
 * long press it shows a one-item dialog whose choice calls the onDeleteFile or onCancelDownload
 * hook, and both hooks do nothing unless a subclass overrides them.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadListLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;

import java.util.Map;

public abstract class ActivityPluginBase extends ActivityBase {

    protected ListView listView;
    protected FileDownloadListLoader listAdapter;
    /**
     * Filled from the "downloads" intent extra in initView; it stays null when there is no intent
     * or no such extra.
     */
    protected String[] downloadPaths;
    protected float density;
    private View themeView;

    protected View.OnClickListener finishClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView sets the base layout, so a subclass that calls setContentView after
        // super.onCreate replaces it.
        initView();
    }

    protected void initView() {
        setContentView(R.layout.plugin_list_manager);
        themeView = findViewById(R.id.themell_skin_and_font);
        density = DeviceInfor.displayDensity(getApplicationContext());
        Intent intent = getIntent();
        if (intent != null) {
            downloadPaths = intent.getStringArrayExtra("downloads");
        }
        initListView();
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        switch (msg.what) {
            case 99999:
                // The message is marked handled even when obj is null, so it never reaches the
                // superclass handler.
                if (msg.obj != null) {
                    FileDownloadInfor infor = (FileDownloadInfor) msg.obj;
                    onDownloadUpdated(infor);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.handleMessage(msg);
    }

    @Override
    public void assembleToolbar() {
        mToolbar.onThemeChanged(true);
    }

    protected void initListView() {
        listView = (ListView) findViewById(R.id.plugin_main_list);
    }

    protected void setToolbarTitle(String title) {
        mToolbar.setTitle(title);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so that this close uses the slide-right exit animation.
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    public abstract void onDownloadUpdated(FileDownloadInfor infor);

    protected void showItemMenu(FileDownloadInfor infor) {
        if (infor == null) {
            return;
        }

        int status = infor.mDownload_INFO.downloadStatus;
        // Status 4 offers deletion; any other status offers cancellation.
        if (status != 4) {
            showCancelDialog(infor);
        } else {
            showDeleteDialog(infor);
        }
    }

    private void showDeleteDialog(final FileDownloadInfor infor) {
        Map<Integer, String> items = new ArrayMap<Integer, String>();
        // Key 5 gets a delete-file label for type 6 or an uninstall label for type 17; any other
        // type leaves the menu empty.
        switch (infor.mType) {
            case 6:
                items.put(5, APP
                        .getString(R.string.market_delete_file));
                break;
            case 17:
                items.put(5, APP
                        .getString(R.string.plugin_uninstall));
                break;
            default:
                break;
        }

        // Kept in mListDialogHelper so the click listener can mark the chosen item through
        // updateView.
        mListDialogHelper = new ListDialogHelper(this, items);
        OnZYItemClickListener onItemClickListener = new OnZYItemClickListener() {

            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id) {
                mListDialogHelper.updateView(position);
                if ((int) id == 5) {
                    ActivityPluginBase.this.onDeleteFile(infor);
                }

            }
        };
        mListDialogHelper.buildDialogSys(this, onItemClickListener).show();
    }

    private void showCancelDialog(final FileDownloadInfor infor) {
        Map<Integer, String> items = new ArrayMap<Integer, String>();
        items.put(6, APP
                .getString(R.string.cancel_download));
        mListDialogHelper = new ListDialogHelper(this, items);
        OnZYItemClickListener onItemClickListener = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id) {
                mListDialogHelper.updateView(position);
                if ((int) id == 6) {
                    ActivityPluginBase.this.onCancelDownload(infor);
                }

            }
        };
        mListDialogHelper.buildDialogSys(this, onItemClickListener).show();
    }

    /**
     * Empty hook for the delete choice, so a subclass that does not override it ignores that
     * choice; onCancelDownload below works the same way for cancellation.
     */
    protected void onDeleteFile(FileDownloadInfor infor) {
    }

    protected void onCancelDownload(FileDownloadInfor infor) {
    }
}

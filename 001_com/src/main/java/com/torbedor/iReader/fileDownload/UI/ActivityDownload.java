/*
 * Shows the download entries that FileDownloadManager returns for type 6 in an expandable list
 * with a downloading group and a downloaded group. Row taps become pause/resume, open, install or
 * restart actions. DownloadListAdapter owns the group list, DownloadGroup keeps each group's
 * entries newest first, and DownloadItemHolder is stored as each row view's tag and binds one
 * entry to that row's widgets. Updates from onDownloadUpdated and the resume pass in refreshStatus
 * reach the holders of visible rows, and a holder whose entry has finished moves it to the
 * downloaded group through moveToGroup. After adds and removes that can empty or fill a group,
 * updateListVisibility re-expands the groups and switches the empty-state view.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.tools.BitmapTool;
import com.torbedor.iReader.tools.FILE;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ActivityDownload extends ActivityPluginBase {

    private ExpandableListView listView2;
    private DownloadListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plugin_list_apk_download_manager);
        // super.onCreate has already set the base layout through initView; this setContentView
        // replaces it with the download-manager layout, and initListView runs again against the
        // new layout, while apkList is the expandable list used from here on.
        initListView();
        listView2 = (ExpandableListView) findViewById(R.id.apkList);
        adapter = new DownloadListAdapter();
        listView2.setAdapter(adapter);

        // Must come after setAdapter, because loadDownloadList fills the adapter and then expands
        // groups on listView2.
        loadDownloadList();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Entries may have changed while the activity was paused, so every visible row redraws its
        // progress and status from its entry on return.
        refreshStatus();
    }

    @Override
    public void assembleToolbar() {
        setToolbarTitle(getString(R.string.market_manage));
    }

    @Override
    public void onDownloadUpdated(FileDownloadInfor infor) {
        // getChildCount counts only the row views currently laid out, not all entries; off-screen
        // entries pick up new state when getChildView binds them again.
        int count = listView2.getChildCount();
        for (int i = 0; i < count; i++) {
            Object object = listView2.getChildAt(i).getTag();
            // Group header views carry no tag and are skipped; only child rows hold a
            // DownloadItemHolder.
            if (object == null) {
                continue;
            }

            DownloadItemHolder holder = (DownloadItemHolder) object;
            if (infor == null) {
                continue;
            }

            // Rows are matched by file path rather than by reference, so an update carrying a
            // different FileDownloadInfor object for the same file still reaches the row; only the
            // first matching row is refreshed.
            if (!infor.mDownload_INFO.filePathName.equals(holder.infor.mDownload_INFO.filePathName)) {
                continue;
            }

            holder.refreshProgress();
            break;
        }
    }

    public void refreshStatus() {
        int count = listView2.getChildCount();
        for (int i = 0; i < count; i++) {
            Object object = listView2.getChildAt(i).getTag();
            if (object == null) {
                continue;
            }

            DownloadItemHolder holder = (DownloadItemHolder) object;
            holder.refreshProgress();
        }
    }

    private void loadDownloadList() {
        // Asks the manager for entries of type 6, the same type onDeleteFile acts on; a null
        // result is treated as an empty list.
        ArrayList<FileDownloadInfor> listData = FileDownloadManager.getInstance().getFileNoneAutoDownloadPropertys(
                6);
        int size = listData == null ? 0 : listData.size();
        for (int i = 0; i < size; ++i) {
            FileDownloadInfor infor = listData.get(i);
            // Finished entries go to the downloaded group and every other status goes to the
            // downloading group; addInfor creates a group the first time its type is seen.
            if (infor.mDownload_INFO.downloadStatus == Download.STATUS_FINISH) {
                adapter.addInfor(DownloadGroup.TYPE_DOWNLOADED,
                        getString(R.string.download_text_downloaded), infor);
            } else {
                adapter.addInfor(DownloadGroup.TYPE_DOWNLOADING,
                        getString(R.string.download_text_downloading), infor);
            }
        }
        // Runs once after every entry has been added, so groups are expanded, or the empty-state
        // view replaces the list when there are no entries.
        updateListVisibility();
    }

    /**
     * Re-files an entry after its status changes; addInfor first removes it from its current group
     * by file path, so the entry is moved rather than duplicated.
     */
    private void moveToGroup(FileDownloadInfor infor) {
        if (infor == null) {
            return;
        }

        if (infor.mDownload_INFO.downloadStatus == Download.STATUS_FINISH) {
            adapter.addInfor(DownloadGroup.TYPE_DOWNLOADED,
                    getString(R.string.download_text_downloaded), infor);
            // Only a move into the downloaded group refreshes visibility here; the click handler
            // that restarts a bad file calls notifyDataSetChanged itself after moving the entry.
            updateListVisibility();
        } else {
            adapter.addInfor(DownloadGroup.TYPE_DOWNLOADING,
                    getString(R.string.download_text_downloading), infor);
        }
    }

    @Override
    protected void onDeleteFile(FileDownloadInfor infor) {
        if (infor == null) {
            return;
        }

        // Only type 6 entries are deleted; any other type leaves the list unchanged.
        if (infor.mType == 6) {
            // The download is cancelled before its file is deleted. The row is then removed from
            // the adapter, which also drops a group left empty, and visibility is refreshed before
            // the deletion is reported through BEvent.
            FileDownloadManager.getInstance().cancel(infor.getFilePath(), true);
            FILE.delete(infor.getFilePath());
            adapter.removeInfor(infor);
            updateListVisibility();
            ArrayMap<String, String> params = new ArrayMap<String, String>();
            params.put("app_name", infor.mShowName);
            params.put("pos", "下载管理/游戏中心");
            BEvent.event("delete_file", params);
        }
    }

    @Override
    protected void onCancelDownload(FileDownloadInfor infor) {
        if (infor == null) {
            return;
        }

        int status = infor.mDownload_INFO.downloadStatus;
        // Only status codes 0 to 3 are cancelled; any other status leaves the entry untouched.
        switch (status) {
            case 0:
            case 1:
            case 2:
            case 3:
                FileDownloadManager.getInstance().cancel(infor.getFilePath(), true);
                // removeInfor drops the entry by file path and removes any group it leaves empty;
                // updateListVisibility then shows the empty view if nothing remains.
                adapter.removeInfor(infor);
                ArrayMap<String, String> params = new ArrayMap<String, String>();
                params.put("app_name", infor.mShowName);
                params.put("pos", "下载管理/游戏中心");
                BEvent.event("cancel_down", params);
                updateListVisibility();
                break;
        }
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        super.finish();
    }

    // 展开非空分组，并在无任务时显示空提示
    private void updateListVisibility() {
        // findGroupPosition returns -1 for a missing group and getChildrenCount turns -1 into 0,
        // so a group that does not exist counts as empty. For example, with only downloading
        // entries, downloadedCount is 0 and only the downloading group is expanded.
        int downloadedGroupPosition = adapter.findGroupPosition(DownloadGroup.TYPE_DOWNLOADED);
        int downloadingGroupPosition = adapter.findGroupPosition(DownloadGroup.TYPE_DOWNLOADING);
        int downloadedCount = adapter.getChildrenCount(downloadedGroupPosition);
        int downloadingCount = adapter.getChildrenCount(downloadingGroupPosition);
        if (downloadingCount != 0 && downloadedCount != 0) {
            listView2.expandGroup(downloadingGroupPosition);
            listView2.expandGroup(downloadedGroupPosition);
        } else if (downloadingCount != 0 && downloadedCount == 0) {
            listView2.expandGroup(downloadingGroupPosition);
        } else if (downloadingCount == 0 && downloadedCount != 0) {
            listView2.expandGroup(downloadedGroupPosition);
        }

        if (downloadedCount == 0 && downloadingCount == 0) {
            findViewById(R.id.download_task_is_none).setVisibility(View.VISIBLE);
            listView2.setVisibility(View.GONE);
        } else {
            findViewById(R.id.download_task_is_none).setVisibility(View.GONE);
            listView2.setVisibility(View.VISIBLE);
            // notifyDataSetChanged runs only in the branch where the list is shown; with no
            // entries the list is hidden instead.
            adapter.notifyDataSetChanged();
        }
    }

    // 内部维护类
    private class DownloadListAdapter extends BaseExpandableListAdapter {
        /**
         * addGroup re-sorts this list by type, so the downloading group (type 1) comes before the
         * downloaded group (type 2); indexes into this list are the group positions the list view
         * uses.
         */
        private ArrayList<DownloadGroup> groups;

        private DownloadListAdapter() {
            groups = new ArrayList<DownloadGroup>();
        }

        /**
         * Linear scan by type that returns -1 when no group of that type exists.
         */
        private int findGroupPosition(int type) {
            int position = -1;
            int size = getGroupCount();
            for (int i = 0; i < size; ++i) {
                DownloadGroup group = groups.get(i);
                if (type == group.type) {
                    position = i;
                    break;
                }
            }
            return position;
        }

        private void addGroup(DownloadGroup group) {
            groups.add(group);
            Collections.sort(groups, new Comparator<Object>() {
                public int compare(Object obj1, Object obj2) {
                    return compareGroups((DownloadGroup) obj1, (DownloadGroup) obj2);
                }

                public int compareGroups(DownloadGroup infor1, DownloadGroup infor2) {
                    // Sorts ascending by type and never returns 0, so with types 1 and 2 the
                    // downloading group is placed first.
                    return infor1.type > infor2.type ? 1 : -1;
                }
            });
        }

        private void removeGroup(int position) {
            if (position >= getGroupCount()) {
                return;
            }

            groups.remove(position);
        }

        /**
         * Removes at most one entry, from the first group holding one with the same file path,
         * then deletes each group that has become empty so no header is shown without children.
         */
        private void removeInfor(FileDownloadInfor infor) {
            int size = getGroupCount();
            for (int i = 0; i < size; ++i) {
                DownloadGroup group = (DownloadGroup) getGroup(i);
                if (group.removeInfor(infor)) {
                    break;
                }
            }
            ArrayList<Integer> remove = new ArrayList<Integer>();
            // Empty group positions are collected in this pass and removed in a separate loop, so
            // the scan does not change the list it is walking.
            for (int i = 0; i < size; ++i) {
                if (getChildrenCount(i) == 0) {
                    remove.add(i);
                }
            }

            size = remove.size();
            for (int i = 0; i < size; ++i) {
                removeGroup(remove.get(i));
            }
        }

        /**
         * Removing first keeps each file path in a single group. The group for type is reused if
         * it exists; otherwise it is created with the given title and inserted in type order.
         */
        private void addInfor(int type, String title, FileDownloadInfor infor) {
            removeInfor(infor);

            int groupPosition = -1;
            int groupCount = getGroupCount();
            for (int i = 0; i < groupCount; ++i) {
                DownloadGroup group = (DownloadGroup) getGroup(i);
                if (group.type == type) {
                    groupPosition = i;
                    break;
                }
            }

            DownloadGroup group = null;
            if (groupPosition == -1) {
                group = new DownloadGroup(title, type);
                addGroup(group);
            } else {
                group = (DownloadGroup) getGroup(groupPosition);
            }

            group.addInfor(infor);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // An out-of-range position, including -1 from findGroupPosition, yields 0 instead of
            // throwing.
            try {
                ArrayList<FileDownloadInfor> infors = groups.get(groupPosition).infors;
                return infors == null ? 0 : infors.size();
            } catch (IndexOutOfBoundsException e) {
                return 0;
            }
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Positions at or past the group count return null, and getGroupView checks for null
            // before setting the title.
            if (groupPosition >= getGroupCount()) {
                return null;
            }

            return groups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            try {
                ArrayList<FileDownloadInfor> infors = groups.get(groupPosition).infors;
                return infors == null ? null : infors.get(childPosition);
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are the positions themselves, which shift when groups or entries are removed or
            // re-sorted; hasStableIds reports false to match.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(),
                        R.layout.plugin_download_apk_list_group, null);
            }

            TextView tv = (TextView) convertView.findViewById(R.id.apk_download_tv);
            DownloadGroup group = (DownloadGroup) getGroup(groupPosition);
            if (group != null) {
                tv.setText(group.title);
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent) {

            View view = convertView;
            DownloadItemHolder holder = null;
            // A new row gets a new holder, while a recycled row reuses the holder in its tag.
            // bindViews runs in both cases, so the default icon is restored before the new entry's
            // icon loads.
            if (view == null) {
                view = View.inflate(getApplicationContext(), R.layout.download_list_status_item_layout, null);
                holder = new DownloadItemHolder();
            } else {
                holder = (DownloadItemHolder) view.getTag();
            }

            view.setTag(holder);
            holder.bindViews(view);
            Object object = getChild(groupPosition, childPosition);
            // When getChild returns null, bind is skipped and the holder keeps the entry it had
            // before.
            if (object != null) {
                holder.bind((FileDownloadInfor) object);
            }
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

    // 内部分组类
    private class DownloadGroup {
        private static final int TYPE_DOWNLOADING = 0x01;
        private static final int TYPE_DOWNLOADED = 0x02;
        private int type;
        private String title;
        /**
         * Ordered newest first by mStartDownloadTime after each addInfor.
         */
        private ArrayList<FileDownloadInfor> infors;

        private DownloadGroup(String title, int type) {
            this.type = type;
            this.title = title;
            this.infors = new ArrayList<FileDownloadInfor>();
        }

        private void addInfor(FileDownloadInfor infor) {
            infors.add(infor);
            if (infors != null && infors.size() > 1) {
                Collections.sort(infors, new Comparator<Object>() {
                    public int compare(Object obj1, Object obj2) {
                        return compareInfors((FileDownloadInfor) obj1, (FileDownloadInfor) obj2);
                    }

                    public int compareInfors(FileDownloadInfor infor1, FileDownloadInfor infor2) {
                        // Sorts descending by start time and never returns 0: start times 200 and
                        // 100 end up ordered 200, 100.
                        return infor1.mStartDownloadTime < infor2.mStartDownloadTime ? 1 : -1;
                    }
                });
            }
        }

        /**
         * Matches by filePathName rather than by reference and removes only the first match. It
         * returns true only when an entry was actually removed, which lets the adapter stop
         * searching the other groups.
         */
        private boolean removeInfor(FileDownloadInfor infor) {
            int index = -1;
            int size = infors.size();
            for (int i = 0; i < size; ++i) {
                if (infors.get(i).mDownload_INFO.filePathName
                        .equals(infor.mDownload_INFO.filePathName)) {
                    index = i;
                    break;
                }
            }

            return index == -1 ? false : infors.remove(index) == null ? false : true;
        }
    }

    // 内部控件持有类
    private class DownloadItemHolder {
        /**
         * The entry this row currently shows. Both listeners below read this field at click time,
         * so once the view is recycled and rebound they act on the new entry.
         */
        private FileDownloadInfor infor;
        private ImageView iconView;
        private TextView nameView;
        private UIDownloadStatuTextView statusView;
        private TextView sizeView;

        /**
         * Runs on every getChildView call. It re-finds the widgets, resets the icon to the default
         * drawable, attaches this holder's listeners, and sets the status view's labels for codes
         * 4, 6 and 10000 to the install, open and plugin-download strings.
         */
        private void bindViews(View view) {
            iconView = (ImageView) view.findViewById(R.id.download_item_Icon);
            nameView = (TextView) view.findViewById(R.id.download_item_Name);
            statusView = (UIDownloadStatuTextView) view.findViewById(R.id.tv_download_item_Status);
            sizeView = (TextView) view.findViewById(R.id.download_item_Size);
            iconView.setBackgroundResource(R.drawable.download_defult_icon);
            iconView.setImageResource(R.drawable.download_defult_icon);
            statusView.setOnClickListener(clickListener);
            view.setOnClickListener(clickListener);
            view.setOnLongClickListener(longClickListener);
            view.findViewById(R.id.download_point_layout).setVisibility(View.GONE);
            statusView.setStateText(4,
                    getString(R.string.market_install));
            statusView.setStateText(6,
                    getString(R.string.market_open));
            statusView.setStateText(10000, getString(R.string.plugin_down));
        }

        private void bind(FileDownloadInfor tmp) {
            infor = tmp;
            if (infor == null) {
                return;
            }

            sizeView.setVisibility(View.VISIBLE);
            String sizeText = infor.mShowSize;

            // This local icon path is also the cache key that onResponse compares against.
            String iconPath = FileDownloadConfig.getDownloadFullIconPath(infor.mFileName);
            nameView.setText(infor.mShowName);
            sizeView.setText(sizeText);
            ImageListener listener = new ImageListener() {

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    // The path is recomputed from the field rather than captured. If the row has
                    // been rebound to another entry, the keys differ and a late response for the
                    // old entry does not overwrite the new icon; recycled bitmaps are ignored as
                    // well.
                    String iconNamePath = FileDownloadConfig.getDownloadFullIconPath(infor.mFileName);
                    if (!BitmapTool.isRecycled(response.mBitmap)
                            && response.mCacheKey.equals(iconNamePath)) {
                        iconView.setImageBitmap(response.mBitmap);
                        iconView.postInvalidate();
                    }
                }

                @Override
                public void onErrorResponse(ErrorVolley error) {

                }
            };

            VolleyLoader.getInstance().get(tmp.mIConURL, iconPath, listener);

            double percent = DOWNLOAD_INFO.createDownloadProgress(infor.mDownload_INFO.fileTotalSize,
                    infor.mDownload_INFO.downloadSize);
            int status = infor.mDownload_INFO.downloadStatus;
            // The status changes only for display: the entry's own downloadStatus stays 4, and an
            // entry with no mFileInforExt keeps showing 4.
            if (status == 4 && infor.mFileInforExt != null) {
                // 已下载且已安装的应用显示为“打开”
                if (ApkInstaller.isInstalled(getApplicationContext(),
                        infor.mFileInforExt.getApkPackageName(),
                        infor.mFileInforExt.getVersionCode())) {
                    status = 6;
                }
            }

            statusView.setDownload(status, percent, false);
        }

        /**
         * Redraws the row from the entry's current sizes and status without the install check done
         * in bind. When the status is STATUS_FINISH it moves the entry to the downloaded group,
         * and because addInfor removes the entry first, repeated calls do not duplicate it.
         */
        private void refreshProgress() {
            double percent = DOWNLOAD_INFO.createDownloadProgress(infor.mDownload_INFO.fileTotalSize,
                    infor.mDownload_INFO.downloadSize);
            statusView.setDownload(infor.mDownload_INFO.downloadStatus, percent, false);
            if (infor.mDownload_INFO.downloadStatus == Download.STATUS_FINISH) {
                moveToGroup(infor);
            }
        }

        private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                ArrayMap<String, String> params = new ArrayMap<String, String>();
                params.put("app_name", infor.mShowName);
                params.put("pos", "下载管理/游戏中心");
                BEvent.event("press_app", params);
                // showItemMenu picks a cancel or delete dialog from the status; returning true
                // consumes the long press.
                showItemMenu(infor);
                return true;
            }
        };

        private View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An unfinished entry toggles between running and paused through changeStatus. The
                // event name comes from the status before the toggle: suspend when it was
                // STATUS_RUN, continue otherwise.
                if (infor.mDownload_INFO.downloadStatus != Download.STATUS_FINISH) {
                    String eventaction = "suspend_down_app";
                    if (infor.mDownload_INFO.downloadStatus != Download.STATUS_RUN) {
                        eventaction = "continue_down_app";
                    }
                    FileDownloadManager.getInstance().changeStatus(infor.mDownload_INFO.filePathName);
                    ArrayMap<String, String> params = new ArrayMap<String, String>();
                    params.put("app_name", infor.mShowName);
                    params.put("pos", "下载管理/游戏中心");
                    BEvent.event(eventaction, params);
                } else {
                    Context context = getApplicationContext();
                    // A finished entry without mFileInforExt does nothing on click.
                    if (infor.mFileInforExt != null) {
                        String packName = infor.mFileInforExt.getApkPackageName();
                        // Checks run in order: an installed matching version is opened, otherwise
                        // a valid APK at the file path is installed, otherwise the file is treated
                        // as bad.
                        if (ApkInstaller.isInstalled(context, packName, infor.mFileInforExt.getVersionCode())) {
                            ArrayMap<String, String> params = new ArrayMap<String, String>();
                            params.put("app_name", infor.mShowName);
                            params.put("pos", "下载管理/游戏中心");
                            BEvent.event("open_app", params);
                            ApkInstaller.openApp(context, packName);
                        } else if (ApkInstaller.isApkValid(getApplicationContext(), infor.mDownload_INFO.filePathName)) {
                            ArrayMap<String, String> params = new ArrayMap<String, String>();
                            params.put("app_name", infor.mShowName);
                            params.put("pos", "下载管理/游戏中心");
                            BEvent.event("install_app", params);
                            ApkInstaller.installApk(getApplicationContext(), infor.mDownload_INFO.filePathName);
                        } else {
                            // The download info is reset and the same path is restarted.
                            // moveToGroup then re-files the entry by its new status, and the list
                            // is redrawn before the error toast appears.
                            infor.mDownload_INFO.reset();
                            FileDownloadManager.getInstance().start(infor.mDownload_INFO.filePathName);
                            moveToGroup(infor);
                            adapter.notifyDataSetChanged();
                            APP.showToast(R.string.market_install_file_error);
                        }
                    }
                }
            }
        };
    }
}

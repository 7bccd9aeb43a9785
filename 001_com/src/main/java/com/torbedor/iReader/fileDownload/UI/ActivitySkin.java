/*
 * Shows a grid of reader skins: a built-in default entry first, then stored skins whose apply
 * version reaches the minimum, then the list fetched from the theme URL. onCreate fills the
 * adapter at once from local data, and loadThemes starts a request whose callback rebuilds the
 * list and hands it to the adapter through runOnUiThread. buildDisplayList reuses the infors field
 * on each call. When no entry matches the configured reader skin name, it switches the theme mode
 * to 0, and themeChangeListener then stores the default title as the current skin. Tapping an item
 * opens a detail fragment with its preview images and sends a click event; entering multi-window
 * mode closes that fragment.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadListLoader;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.ThemeListAdapter;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.listener.SkinChangeCallback;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.ThemeDetailFragment;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ActivitySkin extends ActivityPluginBase {

    public static final String SKIN_POS_KEY = "skin_pos";
    private RecyclerView recyclerView;
    private ThemeDetailFragment detailFragment;
    private ThemeListAdapter adapter;
    /**
     * Backing list for buildDisplayList; it is cleared on each call, so it only holds the default
     * entry plus the latest load.
     */
    private ArrayList<FileDownloadInfor> infors = new ArrayList<>();
    private final String defaultThemeTitle = APP.getString(R.string.theme_default_title);
    /**
     * Used only for the default entry at position 0, which has no preview JSON of its own.
     */
    private final String defaultPreviewUrl1 = "http://img.example/theme/preview_1.jpg";
    private final String defaultPreviewUrl2 = "http://img.example/theme/preview_2.jpg";
    private final String defaultPreviewUrl3 = "http://img.example/theme/preview_3.jpg";
    /**
     * Parsed as a BigDecimal in getFilteredThemes, so the exponent form is compared by numeric
     * value rather than as text.
     */
    private final String minApplyVer = "1.6000003E7";

    /**
     * list item 点击监听
     */
    private ThemeListAdapter.OnThemeClickListener itemClickListener = (v, position, item) -> {
        // The detail page is blocked in multi-window mode, and onCustomMultiWindowChanged closes
        // it if it is already open when that mode begins.
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            return;
        }
        Bundle args = new Bundle();
        // Position 0 is the built-in default entry, so an empty preview there yields the three
        // default URLs.
        ArrayList<String> images = parsePreviewImages(item.mPreviewImg, position);
        args.putString("title", item.mShowName);
        args.putStringArrayList("url", images);
        // Only entries with download info pass a file path; without it the fragment gets no
        // filePath argument.
        if (item.mDownload_INFO != null) {
            args.putString("filePath", item.mDownload_INFO.filePathName);
        }
        // Kept in a field so onDownloadUpdated can forward progress to it and
        // onCustomMultiWindowChanged can close it.
        detailFragment = ThemeDetailFragment.newInstance(args);
        getCoverFragmentManager().startFragment(detailFragment);//打开详情页面

        //阅读器皮肤点击埋点
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("page_type", "theme_setting");
        map.put("page_name", "主题设置");
        map.put("cli_res_type", "theme");
        map.put("cli_res_name", item.mShowName);
        BEvent.clickEvent(map, true, null);

    };

    private SkinChangeCallback themeChangeListener = new SkinChangeCallback() {//主题切换后的回调
        @Override
        public void onStart() {

        }

        @Override
        public void onSuccess() {
            // After a switch to theme mode 0 succeeds, the stored skin name becomes the default
            // title, so the next buildDisplayList finds a match.
            ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(defaultThemeTitle);
        }

        @Override
        public void onFailed() {

        }
    };

    /**
     * 网络统一回调
     */
    private FileDownloadListLoader.DownloadListCallback downloadListener = (tag, result) -> {
        // Tag 5 carries the fetched list and tag 0 a network error; both hide the dialog opened by
        // loadThemes, and any other tag is ignored.
        switch (tag) {
            case 5:
                APP.showToast(R.string.theme_list_over);
                // now=false posts the adapter update through runOnUiThread, so the adapter is
                // touched on the UI thread whichever thread delivers this callback.
                showThemes(false, buildDisplayList(result));
                APP.hideProgressDialog();
                break;
            case 0:// 网络错误
                APP.showToast(R.string.tip_net_error);
                APP.hideProgressDialog();
                break;
            default:
                break;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_theme_list);
        initViews();
        // Local skins fill the grid before the network reply arrives; getFilteredThemes may return
        // null, which buildDisplayList turns into a list holding only the default entry.
        showThemes(true, buildDisplayList(getFilteredThemes()));//加载本地数据显示
        loadThemes();
    }

    private void initViews() {
        recyclerView = findViewById(R.id.recycler_list);
        adapter = new ThemeListAdapter(this);
        // Three columns on tablets, two otherwise.
        GridLayoutManager layoutManager = new GridLayoutManager(this, DeviceInfor.isTabletDevice() ? 3 : 2, GridLayoutManager.VERTICAL, false);
        adapter.setOnItemClickListener(itemClickListener);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * 组装Toolbar
     */
    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(APP.getString(R.string.theme_title));
    }


    /**
     * 获取兼容版本的皮肤列表
     */
    private ArrayList<FileDownloadInfor> getFilteredThemes() {
        // Passes 2, the same value loadThemes gives to the list request.
        ArrayList<FileDownloadInfor> themes = FileDownloadManager.getInstance().getFilePropertys(2);
        // Returns null rather than an empty list when nothing is stored; buildDisplayList accepts
        // both.
        if (themes == null || themes.size() == 0) return null;
        ArrayList<FileDownloadInfor> versionFiltered = new ArrayList<>();
        BigDecimal minThemeVer = new BigDecimal(minApplyVer);
        for (int i = 0; i < themes.size(); i++) {//只保留适用版本不低于最低版本的皮肤
            // Entries with no apply version are skipped; any other mApplyVer must be a decimal
            // number string, or the BigDecimal constructor throws NumberFormatException.
            if (themes.get(i) == null || TextUtils.isEmpty(themes.get(i).mApplyVer)) {
                continue;
            }
            BigDecimal item = new BigDecimal(themes.get(i).mApplyVer);
            // compareTo ignores scale, so an equal value such as "2.0" against "2" passes the >= 0
            // test.
            if (item.compareTo(minThemeVer) >= 0) {
                versionFiltered.add(themes.get(i));
            }
        }
        return versionFiltered;
    }

    @Override
    public void onDownloadUpdated(FileDownloadInfor down) {
        // Only forwards updates once a detail page has been opened.
        if (detailFragment != null) detailFragment.updateDownloadInfo(down);//更新详情页状态信息
    }

    /***
     * 联网获取皮肤列表
     */
    private void loadThemes() {
        // Cancelling the dialog aborts the pending request through listAdapter; the callback hides
        // the dialog on success or on a network error.
        APP.showProgressDialog(getString(R.string.dealing_tip), new APP.ProgressCancelListener() {

            @Override
            public void onCancel(Object dialogInterface) {
                if (listAdapter != null) {
                    listAdapter.cancel();
                }
            }
        }, null);
        // Each call replaces the loader, so cancel only reaches the latest request.
        listAdapter = new FileDownloadListLoader(downloadListener);
        listAdapter.requestDownloadListFromUrl(URL.URL_THEME, 2);
    }

    private ArrayList<FileDownloadInfor> buildDisplayList(ArrayList<FileDownloadInfor> infors) {
        // Clearing first is needed because this list is reused; without it a second call would
        // repeat the default entry and the earlier results.
        this.infors.clear();
        // The default skin goes in at index 0 so it is always the first cell, and
        // parsePreviewImages relies on that position.
        this.infors.add(0, new FileDownloadInfor(2, null, 2304, null, null, defaultThemeTitle, "", "1.0", null, null, 0.0, defaultThemeTitle, false, null, APP.getString(R.string.theme_default_category), null));
        if (infors != null && infors.size() > 0) {
            this.infors.addAll(infors);
        }
        ArrayList<FileDownloadInfor> itemDatas = new ArrayList<>();
        boolean hasCurrent = false;
        for (int i = 0, n = this.infors.size(); i < n; i++) {
            FileDownloadInfor item = this.infors.get(i);
            // Entries with no category get the "other" category string, and the shared object is
            // changed in place.
            if (TextUtils.isEmpty(item.mCategory)) {
                item.mCategory = APP.getString(R.string.theme_other_category);
            }
            itemDatas.add(item);
            // Matches by display name against the stored reader skin. The default entry is named
            // defaultThemeTitle, so once the config holds that title a match is always found.
            if (!TextUtils.isEmpty(item.mShowName) && item.mShowName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
                hasCurrent = true;
            }
        }
        // When the stored skin is missing from the list, the theme is reset to mode 0 on the UI
        // thread, and themeChangeListener then stores the default title.
        if (!hasCurrent) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ThemeManager.getInstance().setThemeMode(0, null, themeChangeListener);
                }
            });
        }
        return itemDatas;
    }

    /**
     * now=true updates at once and expects the caller to be on the UI thread, as onCreate is.
     */
    private void showThemes(boolean now, ArrayList<FileDownloadInfor> itemDatas) {
        if (now) {
            updateAdapter(itemDatas);
        } else {
            final ArrayList<FileDownloadInfor> data = itemDatas;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    updateAdapter(data);
                }
            });
        }
    }

    private void updateAdapter(ArrayList<FileDownloadInfor> data) {
        adapter.setItems(data);
        adapter.notifyDataSetChanged();
    }

    /**
     * 解析预览图地址, 预览图为空时第一个item赋予默认数据
     */
    private ArrayList<String> parsePreviewImages(String previewImg, int position) {
        // Empty preview text gives the three default URLs at position 0 and null anywhere else,
        // and that null is put into the bundle as is.
        if (TextUtils.isEmpty(previewImg)) {
            if (position == 0) {
                ArrayList<String> urls = new ArrayList<>();
                urls.add(defaultPreviewUrl1);
                urls.add(defaultPreviewUrl2);
                urls.add(defaultPreviewUrl3);
                return urls;
            } else return null;
        }
        ArrayList<String> urls = new ArrayList<>();
        try {
            // previewImg is a JSON array; for example ["a.jpg","b.jpg"] yields two URLs. Malformed
            // JSON is logged and the URLs read so far are returned.
            JSONArray jsonArray = new JSONArray(previewImg);
            int length = jsonArray == null ? 0 : jsonArray.length();
            for (int i = 0; i < length; i++) {
                urls.add(jsonArray.optString(i));
            }
        } catch (JSONException e) {
            LOG.e("previewImg json exception");
        }
        return urls;
    }


    @Override
    public boolean handleMessage(Message msg) {
        // Returns true for the two codes handled here and otherwise defers to the base class.
        boolean todo = false;
        switch (msg.what) {
            case 910036://网络逻辑提示
                APP.showToast(R.string.download_net_error_tips);
                todo = true;
                break;
            case 910035:
                // Redraws every cell from the adapter's current items.
                adapter.notifyDataSetChanged();
                todo = true;
                break;
        }
        return todo || super.handleMessage(msg);
    }

    @Override
    public void onCustomMultiWindowChanged(boolean isInMultiWindowMode) {
        super.onCustomMultiWindowChanged(isInMultiWindowMode);
        // Only entering multi-window mode acts; the field is cleared so later download updates are
        // no longer sent to the closed page.
        if (isInMultiWindowMode) {
            if (detailFragment != null) {
                APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
                getCoverFragmentManager().finishFragmentWithAnimation(detailFragment);//自动关闭详情fragment
                detailFragment = null;
            }
        }
    }
}

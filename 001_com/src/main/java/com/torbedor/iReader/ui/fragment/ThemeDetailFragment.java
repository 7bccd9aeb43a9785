/*
 * Shows one theme's preview images in a horizontal snapping gallery, with a single status button
 * that either applies the theme or hands its download to FileDownloadManager. onCreateView reads
 * the title, the image urls and the file path from the arguments. It then looks up the download
 * record for that path, binds the record to DownloadItemHolder and fills the gallery from the
 * image cache or the network. updateDownloadInfo takes progress for the matching file, and through
 * refresh it applies the theme automatically once the status reaches 4 while the page is showing.
 * applyTheme asks ThemeManager to switch skins; themeChangeListener commits the skin name on
 * success, or deletes the unpacked zy.skin and resets the record on failure, and the applying flag
 * keeps refresh from starting a second apply meanwhile.
 */
package com.torbedor.iReader.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.tools.ImageUtil;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.UI.UIDownloadRoundTextView;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.theme.listener.SkinChangeCallback;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapValidator;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ThemeDetailPresenter;
import com.torbedor.iReader.ui.view.themeDetail.GalleryRecyclerView;
import com.torbedor.iReader.ui.view.themeDetail.GallerySnapHelper;
import com.torbedor.iReader.ui.view.themeDetail.ColorBitmapDrawable;
import com.torbedor.iReader.ui.view.themeDetail.ThemeDetailAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ThemeDetailFragment extends BaseFragment<ThemeDetailPresenter> {
    public static final String ARG_URL = "url";
    public static final String ARG_TITLE = "title";
    public static final String ARG_FILE_PATH = "filePath";

    private String title = "";
    private ArrayList<String> urls;
    private GalleryRecyclerView recyclerView;
    private GallerySnapHelper snapHelper = null;
    private ArrayList<Drawable> drawables;
    private ThemeDetailAdapter adapter;
    /**
     * Holds the record for filePath. bindInfo replaces a null record with a built-in default
     * entry, and updateDownloadInfo swaps in only its inner mDownload_INFO.
     */
    private FileDownloadInfor downloadInfo;
    private String filePath;
    private DownloadItemHolder downloadController;
    private String skinName;

    /**
     * Used by newInstance, which also attaches a ThemeDetailPresenter; a fragment built with this
     * constructor alone gets no presenter from it.
     */
    public ThemeDetailFragment() {
    }

    /**
     * args may carry ARG_TITLE, ARG_URL as a string list, and ARG_FILE_PATH.
     */
    public static ThemeDetailFragment newInstance(Bundle args) {
        ThemeDetailFragment fragment = newInstance();
        fragment.setArguments(args);
        return fragment;
    }

    public static ThemeDetailFragment newInstance() {
        ThemeDetailFragment fragment = new ThemeDetailFragment();
        ThemeDetailPresenter presenter = new ThemeDetailPresenter(fragment);
        fragment.setPresenter(presenter);
        return fragment;
    }

    /**
     * One placeholder instance fills every empty gallery slot; it is built from a light grey color
     * and the logo bitmap decoded from resources.
     */
    private Drawable placeholderDrawable = new ColorBitmapDrawable(Color.parseColor("#F2F2F2"),
            BitmapFactory.decodeResource(APP.getResources(), R.drawable.logo));
    /**
     * Set true at the start of applyTheme and false when themeChangeListener reports success or
     * failure; refresh reads it, possibly from another thread, hence volatile.
     */
    private volatile boolean applying = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Bundle arguments = getArguments();
        // Without arguments, title stays "" and urls and filePath stay null; a null urls list
        // gives three placeholder slots.
        if (arguments != null) {
            title = getArguments().getString(ARG_TITLE);
            urls = getArguments().getStringArrayList(ARG_URL);
            filePath = getArguments().getString(ARG_FILE_PATH);
        }
        View view = inflater.inflate(R.layout.layout_theme_detail, container, false);
        recyclerView = (GalleryRecyclerView) view.findViewById(R.id.recyclerView);
        downloadController = new DownloadItemHolder();
        downloadController.bindView(view);
        // Looked up before bindInfo, so that a null result is replaced there by the default entry.
        downloadInfo = FileDownloadManager.getInstance().getProperty(filePath);
        downloadController.bindInfo(downloadInfo);
        initRecyclerView();
        return view;
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(title);
        mToolbar.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        mToolbar.onThemeChanged(true);
    }

    @Override
    public void onNavigationClick(View view) {
        getCoverFragmentManager().finishFragmentWithAnimation(this);
    }

    private void initRecyclerView() {
        drawables = new ArrayList<>();
        adapter = new ThemeDetailAdapter(getActivity(), drawables);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());

        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
        // The snap helper starts at position 0 and attaches to the horizontal list, so the gallery
        // snaps between pages.
        snapHelper = new GallerySnapHelper();
        snapHelper.setCurrentPosition(0);
        snapHelper.attachTo(recyclerView);
        loadCoverImages();
    }

    /**
     * Gives each url one slot in drawables at its own index. A cached bitmap is used at once;
     * otherwise the placeholder holds the slot until the network result replaces it. For example,
     * urls [a, b] with only b cached give [placeholder, b], and once a arrives they give [a, b].
     */
    private void loadCoverImages() {
        int size = urls == null ? 0 : urls.size();
        if (size == 0) {
            for (int i = 0; i < 3; i++) {
                drawables.add(placeholderDrawable);
            }
        }
        for (int i = 0; i < size; i++) {
            // The key is derived from the url, so the cache lookup and the network request share
            // it, and the response check below can match it.
            final String cacheKey = FileDownloadConfig.getDownloadFullIconPathHashCode(String.valueOf(urls.get(i)));
            Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(cacheKey);
            if (!ImageUtil.isBitmapEmpty(bitmap)) {
                drawables.add(i, new BitmapDrawable(bitmap));
            } else {
                drawables.add(i, placeholderDrawable);
                final int position = i;
                // Errors are ignored, which leaves the placeholder in the slot.
                VolleyLoader.getInstance().get(urls.get(i), cacheKey, new ImageListener() {
                    @Override
                    public void onErrorResponse(ErrorVolley error) {

                    }

                    @Override
                    public void onResponse(ImageContainer response, boolean isCache) {
                        if (BitmapValidator.isInvalid(response.mBitmap)) {
                            return;
                        }
                        // A response with a different cache key is dropped, so a slot takes only
                        // the image requested for it.
                        if (!response.mCacheKey.equals(cacheKey)) {
                            return;
                        }
                        drawables.set(position, new BitmapDrawable(response.getBitmap()));
                        adapter.notifyDataSetChanged();
                    }
                }, 0, 0, Bitmap.Config.ARGB_8888);
            }
        }
        // A single refresh covers every slot that was filled synchronously above.
        adapter.notifyDataSetChanged();
    }

    public void updateDownloadInfo(FileDownloadInfor downloadInfor) {
        // Ignored until a record exists. Only an update whose filePathName matches is taken, and
        // only its inner mDownload_INFO is copied before refresh redraws the button.
        if (downloadInfo == null) return;
        if (downloadInfo.mDownload_INFO.filePathName.equals(downloadInfor.mDownload_INFO.filePathName)) {
            downloadInfo.mDownload_INFO = downloadInfor.mDownload_INFO;
            downloadController.refresh();
        }
    }

    public void applyTheme(String skinName, String skinFile) {
        // The switch is skipped when skinName is empty or is already the configured reader skin.
        // The default theme title selects mode 0 with no file; any other name selects mode 4 with
        // skinFile, and a skin_select event and feature task 17 are recorded.
        applying = true;
        this.skinName = skinName;
        if (!TextUtils.isEmpty(skinName) && !ConfigMgr.getInstance().getGeneralConfig().mReaderSkin.equals(skinName)) {
            if (skinName.equals(APP.getString(R.string.theme_default_title))) {
                ThemeManager.getInstance().setThemeMode(0, null, themeChangeListener);
            } else {
                ThemeManager.getInstance().setThemeMode(4, skinFile, themeChangeListener);
            }
            HashMap<String, String> map = new HashMap<>();
            map.put("val", skinName);
            BEvent.event("skin_select", map);
            TaskMgr.getInstance().addFeatureTask(17);
        }
    }

    private SkinChangeCallback themeChangeListener = new SkinChangeCallback() {

        @Override
        public void onStart() {

        }

        @Override
        public void onSuccess() {
            // The configured skin name changes only here, after success. Rebinding then makes the
            // button compare against the new name.
            ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(skinName);
            downloadController.bindInfo(downloadInfo);
            Message msg = Message.obtain();
            // Posts a message with what 910035 through APP once the skin has been switched.
            msg.what = 910035;
            APP.sendMessage(msg);
            applying = false;
        }

        @Override
        public void onFailed() {
            // The record is reset and the failure toast is shown only if the unpacked zy.skin file
            // is actually deleted; applying is cleared either way.
            if (FILE.delete(FileDownloadConfig.getSkinUnzipDstPath(downloadInfo.mShowName) + File.separator + "zy.skin")) {
                downloadInfo.mDownload_INFO.reset();
                downloadController.bindInfo(downloadInfo);
                APP.showToast(APP.getString(R.string.theme_apply_fail));
            }
            applying = false;
        }
    };

    /**
     * Wraps the status button. It reads and writes the outer downloadInfo field instead of keeping
     * its own copy.
     */
    private class DownloadItemHolder {
        private UIDownloadRoundTextView statusView;

        private void bindView(View convertView) {
            statusView = (UIDownloadRoundTextView) convertView
                    .findViewById(R.id.tv_download_item_Status);
            statusView.setOnClickListener(clickListener);
        }

        private void bindInfo(FileDownloadInfor downloadInfor) {
            double progress;
            String progressText;
            // Works on the outer downloadInfo. The argument is only overwritten, with a new
            // default record, when that field is null.
            if (downloadInfo == null) {
                downloadInfor = new FileDownloadInfor(2, null,
                        2304, null, null, APP.getString(R.string.theme_default_title), "",
                        "1.0", null, null, 0, APP.getString(R.string.theme_default_title), false, null,
                        APP.getString(R.string.theme_default_category), null);
                // The built-in theme entry, named by theme_default_title, gets status 4, progress
                // 1.00 and no size text.
                downloadInfor.mDownload_INFO.downloadStatus = 4;
                downloadInfo = downloadInfor;
                progress = 1.00;
                progressText = "";
            } else {
                progress = downloadInfo.mDownload_INFO.getDownloadProgress();
                progressText = DOWNLOAD_INFO.createProgressText(downloadInfo.mDownload_INFO.fileTotalSize,
                        downloadInfo.mDownload_INFO.downloadSize);
            }
            //check if skin file really exists
            if (!TextUtils.isEmpty(downloadInfo.mShowName) && !downloadInfo.mShowName.equals(ITheme.DEFAULT_SKIN_NAME)
                    && !downloadInfo.mShowName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)
                    && downloadInfo.mDownload_INFO.downloadStatus == 4 &&
                    !FILE.isExist(FileDownloadConfig.getSkinUnzipDstPath(downloadInfo.mShowName) + File.separator + "zy.skin")) { // test if is file exists
                // A skin that is neither the default nor the current one but has status 4 is moved
                // to 10000 when its zy.skin file is missing. The button is then not drawn with
                // status 4.
                downloadInfo.mDownload_INFO.downloadStatus = 10000;
            }

            // The last flag given to setDownload tells whether this theme is the configured reader
            // skin.
            setDownloadState(downloadInfo.mShowName, progress, progressText, downloadInfo.mDownload_INFO.downloadStatus);
        }

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // already the current skin
                if (!TextUtils.isEmpty(downloadInfo.mShowName) &&
                        (downloadInfo.mShowName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)))
                    return;
                if (downloadInfo.mDownload_INFO.downloadStatus == 4 &&
                        (downloadInfo.mShowName.equals(APP.getString(R.string.theme_default_title)) ||
                                FILE.isExist(FileDownloadConfig.getSkinUnzipDstPath(downloadInfo.mShowName) +
                                        File.separator + "zy.skin"))) {
                    applyTheme(downloadInfo.mShowName, FileDownloadConfig.getSkinUnzipDstPath(downloadInfo.mShowName) +
                            File.separator + "zy.skin");
                } else {
                    FileDownloadManager.getInstance().changeStatus(downloadInfo.mDownload_INFO.filePathName);
                }
            }
        };

        private void setDownloadState(String themeName, double progress, String progressText, int downloadStatus) {
            statusView.setDownload(downloadStatus, progress, progressText,
                    themeName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin));
        }

        private void refresh() {
            // Recomputes progress from the total and downloaded sizes. For any status other than 4
            // the button is redrawn. At 4 the button is not redrawn here; instead, if the page is
            // showing and no apply is running, applyTheme runs 100 ms later on the calling
            // thread's looper, and the skin callback's bindInfo then redraws the button.
            double progress = DOWNLOAD_INFO.createDownloadProgress(
                    downloadInfo.mDownload_INFO.fileTotalSize, downloadInfo.mDownload_INFO.downloadSize);
            String progressText = DOWNLOAD_INFO.createProgressText(downloadInfo.mDownload_INFO.fileTotalSize,
                    downloadInfo.mDownload_INFO.downloadSize);
            if (downloadInfo.mDownload_INFO.downloadStatus != 4) {
                // Unlike setDownloadState, this "current" flag also requires the zy.skin file to
                // exist.
                statusView.setDownload(downloadInfo.mDownload_INFO.downloadStatus, progress, progressText,
                        downloadInfo.mShowName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin) && FILE.isExist(FileDownloadConfig.
                                getSkinUnzipDstPath(downloadInfo.mShowName) + File.separator + "zy.skin"));
            }
            if (downloadInfo.mDownload_INFO.downloadStatus == 4 && isShowing() && !applying) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        applyTheme(downloadInfo.mShowName, FileDownloadConfig.getSkinUnzipDstPath(downloadInfo.mShowName) +
                                File.separator + "zy.skin");
                    }
                }, 100);
            }

        }

    }

}

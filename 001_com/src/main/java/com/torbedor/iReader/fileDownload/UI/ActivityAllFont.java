/*
 * Shows a two-page font picker, with page 0 for Chinese text fonts (download type 1) and page 1
 * for English text fonts (download type 7). When the pager creates a page, it builds the list from
 * the download manager's records and the fonts registered with FontManager. It then asks
 * FileDownloadListLoader for the remote list, and the loader's callback rebuilds that page.
 * Tapping a row either applies a font through ConfigChanger or toggles its download through
 * FileDownloadManager. Progress comes back through onDownloadUpdated, which refreshes visible rows
 * in place. The followFontIconUrl and followFontPath fields are shared state: isFontInUse fills
 * them on the Chinese page, and the English page's follow row reads them.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.FontManager;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadListLoader;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.apk.ApkAutoDownloadHelper;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Font.FontNameReader;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.PathUtil;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.view.widget.base.EpubFontGuide;
import com.torbedor.iReader.ui.view.widget.slidingBar.SlidingTabStrip;
import com.torbedor.iReader.ui.window.EpubSettingFontDilaog;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityAllFont extends ActivityPluginBase
{

    /**
     * Sentinel names written into the read config as font families. followChineseFont makes the
     * English setting track the Chinese one, and systemDefaultFont is the reset value used when a
     * chosen font file is gone. Both are matched with equals throughout, so the stored value must
     * be exactly this text.
     */
    private static final String     followChineseFont   = "跟随中文";
    private static final String     systemDefaultFont   = "系统默认";

    private ZYViewPager             viewPager;
    private SlidingTabStrip         tabStrip;
    private RelativeLayout          rootLayout;
    private View                    headerView;
    private ConfigChanger           configChanger;

    private FontPagerAdapter        pagerAdapter;
    private ViewStub                autoDownloadStub;
    /**
     * Index of the selected page, 0 for Chinese and 1 for English. onResume uses it to pick which
     * page's download type to revalidate.
     */
    private int                     currentTab;
    /**
     * Pixel value of 10dp, set in initView before any page exists. It is the list divider height,
     * half of it is each page's side padding, and it is the icon's top and bottom margin.
     */
    private int                     dividerHeight;
    /**
     * Icon URL and file path of the font applied on the Chinese page, captured by isFontInUse.
     * renderItem gives them to the English page's follow row so that row shows the Chinese font's
     * icon. initView resets both to empty.
     */
    private String                  followFontIconUrl;
    private String                  followFontPath;
    /**
     * Reads a page index from the clicked view's tag and starts the list request for it. A null
     * tag, whose string form is the text null, fails the digit test and is ignored. A digit tag
     * such as "1" starts the English request.
     */
    private View.OnClickListener    tagClickListener    = new View.OnClickListener() {

                                                            @Override
                                                            public void onClick(View v) {

                                                                Object obj = v.getTag();
                                                                String tagStr = String.valueOf(obj);
                                                                if (obj != null && TextUtils.isDigitsOnly(tagStr)) {
                                                                    // An empty tag passes isDigitsOnly but makes decode
                                                                    // throw, and the catch drops it. The same happens to
                                                                    // digit strings that overflow int, and to a leading
                                                                    // zero such as "08", which decode reads as octal.
                                                                    try {
                                                                        int fontIndex = Integer.decode(tagStr);
                                                                        startFontDownload(fontIndex);
                                                                    } catch (NumberFormatException e) {
                                                                    }
                                                                }
                                                            }
                                                        };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView() {
        // Computed before setContentView because the pager adapter reads dividerHeight when it
        // creates pages.
        dividerHeight = Util.dipToPixel(getApplicationContext(), 10);
        setContentView(R.layout.font_manager);

        rootLayout = (RelativeLayout) findViewById(R.id.rl_root);

        headerView = findViewById(R.id.rl_header);
        headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());


        // Shows the auto-download banner only while at least one auto-download entry of type 1 or
        // type 7 is actually running. The static flag is cleared once the banner appears, so later
        // openings do not show it again for the same run.
        if (ApkAutoDownloadHelper.isAutoDownloading) {
            boolean isDownloading = false;
            // A null list counts as zero entries, so the loop is skipped.
            ArrayList<FileDownloadInfor> filePropertys = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(1);
            int length = filePropertys == null ? 0 : filePropertys.size();

            for (int i = 0; i < length; i++) {
                DOWNLOAD_INFO info = filePropertys.get(i).mDownload_INFO;
                // The loop keeps scanning after a match; one running entry is enough to set the
                // flag.
                if (info.downloadStatus == Download.STATUS_RUN) {
                    isDownloading = true;
                }
            }

            filePropertys = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(7);
            length = filePropertys == null ? 0 : filePropertys.size();

            for (int i = 0; i < length; i++) {
                DOWNLOAD_INFO info = filePropertys.get(i).mDownload_INFO;
                if (info.downloadStatus == Download.STATUS_RUN) {
                    isDownloading = true;
                }
            }

            if (isDownloading) {
                ApkAutoDownloadHelper.isAutoDownloading = false;
                // The stub must be inflated before the close button is looked up, because that
                // button exists only in the inflated layout. Closing only hides the inflated view.
                autoDownloadStub = (ViewStub) findViewById(R.id.font_wifi_auto_download_viewstub);
                autoDownloadStub.inflate();
                ((ImageView)findViewById(R.id.font_wifi_auto_download_colse_botton)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        autoDownloadStub.setVisibility(View.GONE);
                    }
                });
            }
        }

        // ensureFontSelection writes through configChanger, so configChanger is created first.
        // Stale font settings are corrected here, before any page list is built.
        configChanger = new ConfigChanger();
        ensureFontSelection();

        tabStrip = (SlidingTabStrip) findViewById(R.id.sliding_tab);
        viewPager = (ZYViewPager) findViewById(R.id.fm_view_pager);

        // A tab click records the page and moves the pager, keeping currentTab in step even before
        // onPageSelected fires.
        tabStrip.setDelegateTabClickListener(new SlidingTabStrip.OnTabClickListener() {

            @Override
            public void onTabClick(int position) {

                currentTab = position;
                viewPager.setCurrentItem(position);
            }
        });

        // On every page change, currentTab is updated and one of two event keys is reported: page
        // 0 gives the Chinese key and any other page gives the English key.
        tabStrip.setDelegatePageListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                currentTab = position;
                if (position == 0) {
                    BEvent.event("font.Chinese");
                } else {
                    BEvent.event("font.English");
                }
            }
        });

        // Cleared on each initView; they stay empty until isFontInUse matches a row on the Chinese
        // page.
        followFontPath = "";
        followFontIconUrl = "";

        // The guide is shown only while the guide_epub_font preference is false.
        boolean guideHasShown = SPHelperTemp.getInstance().getBoolean("guide_epub_font", false);
        if (guideHasShown == false) {
            // Posted with a one-second delay through the activity handler. The isFinishing check
            // stops the guide from being added to a closing activity, and the guide covers the
            // whole root layout.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        EpubFontGuide guide = new EpubFontGuide(ActivityAllFont.this, isTransparentStatusBarAble());
                        rootLayout.addView(guide.getGuideView(), new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                        guide.showGuide();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Resets a language's font setting when its font can no longer be found. If the font directory
     * is missing, both settings are reset at once. Otherwise the Chinese name is looked up in
     * FontManager's map for key 2 and the English name in the map for key 1. A missing map,
     * missing name or missing file resets that language to systemDefaultFont or followChineseFont
     * respectively.
     */
    private void ensureFontSelection() {
        boolean hasFonts = FILE.isDirExist(PATH.getFontDir());
        if (!hasFonts) {
            configChanger.fontFamilyTo(systemDefaultFont, 0);
            configChanger.fontFamilyTo(followChineseFont, 1);
            return;
        }

        ArrayMap<String, String> map = FontManager.getInstance().getFontMap(2);
        String fontName = getFontFamily(0);
        // A name present in the map still counts as missing if the file it maps to has been
        // deleted.
        boolean exists = map != null && map.containsKey(fontName) && FILE.isExist(map.get(fontName));
        if (!exists) {
            configChanger.fontFamilyTo(systemDefaultFont, 0);
        }

        ArrayMap<String, String> fontEnMap = FontManager.getInstance().getFontMap(1);
        String fontEnName = getFontFamily(1);
        boolean existsEn = fontEnMap != null && fontEnMap.containsKey(fontEnName) && FILE.isExist(fontEnMap.get(fontEnName));
        if (!existsEn) {
            configChanger.fontFamilyTo(followChineseFont, 1);
        }
    }

    /**
     * The first resume creates the two-page adapter and binds the tab strip to the pager. Later
     * resumes revalidate only the current page. If the font directory is gone, both settings are
     * reset and the current page is rebuilt. Otherwise the page is rebuilt only when PathUtil
     * reports its download type as not ready.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (pagerAdapter == null) {
            pagerAdapter = new FontPagerAdapter(2);
            viewPager.setAdapter(pagerAdapter);
            tabStrip.setViewPager(viewPager);
            currentTab = 0;
        } else {
            // Page 0 maps to type 1 and list index 0. Any other page maps to type 7 and index 1.
            int fontType = (currentTab == 0) ? 1 : 7;
            int fontIndex = (currentTab == 0) ? 0 : 1;

            boolean hasFonts = FILE.isDirExist(PATH.getFontDir());
            if (!hasFonts) {
                resetFontFamily(0);
                resetFontFamily(1);
                updateFontList(buildFontList(fontIndex), fontIndex);
            } else {
                boolean invalid = !PathUtil.isDownloadTypeReady(fontType);
                if (invalid) {
                    resetFontFamily(fontIndex);
                    updateFontList(buildFontList(fontIndex), fontIndex);
                }
            }
        }
    }

    @Override
    public void onThemeChanged(boolean isChange) {
        super.onThemeChanged(isChange);

        // The header background is set in code rather than by the layout, so a theme change must
        // set it again.
        headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
    }

    @Override
    public void assembleToolbar() {
        // The menu inflated here is what sends taps to onToolMenuItemClick.
        setToolbarTitle(getString(R.string.title_font));

        mToolbar.inflateMenu(R.menu.menu_all_font);
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {

        // Every menu item opens the font settings dialog, whichever item was tapped. The base
        // handler then supplies the return value.
        new EpubSettingFontDilaog(ActivityAllFont.this).show();
        BEvent.event("jzFont");

        return super.onToolMenuItemClick(item);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Reads the applied font name from the read config. Index 0 falls back to systemDefaultFont
     * when the name is empty. Any other index is treated as English: it falls back to
     * followChineseFont when the name is empty or equals the Chinese name. For example, with
     * Chinese "A" and English "A", index 1 returns followChineseFont, so an English setting equal
     * to the Chinese one reads as follow.
     */
    private String getFontFamily(int fontIndex) {

        String fontStr = "";
        if (fontIndex == 0) {
            fontStr = ConfigMgr.getInstance().getReadConfig().mFontFamily;
            if (TextUtils.isEmpty(fontStr)) {
                fontStr = systemDefaultFont;
            }
        } else {
            fontStr = ConfigMgr.getInstance().getReadConfig().mFontEnFamily;
            if (TextUtils.isEmpty(fontStr) || fontStr.equals(getFontFamily(0))) {
                fontStr = followChineseFont;
            }
        }
        return fontStr;
    }

    /**
     * Index 0 resets to systemDefaultFont; any other index resets English to followChineseFont.
     */
    private void resetFontFamily(int fontIndex) {

        if (fontIndex == 0) {
            configChanger.fontFamilyTo(systemDefaultFont, 0);
        } else {
            configChanger.fontFamilyTo(followChineseFont, 1);
        }
    }

    /**
     * Shows a cancellable progress dialog and requests the remote list for type 1 (index 0) or
     * type 7 (any other index). The loader is stored in listAdapter so that cancelling the dialog
     * cancels it. A later call replaces the field, so a cancel then reaches only the newest
     * loader.
     */
    private void startFontDownload(int fontIndex) {

        APP.showProgressDialog(getString(R.string.dealing_tip), new APP.OnProgressCancelListener() {

            @Override
            public void onCancel(Object dialog) {

                if (listAdapter != null) {
                    listAdapter.cancel();
                }
            }
        }, null);
        int MyType = 1;
        if (fontIndex == 0) {
            MyType = 1;
        } else {
            MyType = 7;
        }
        // The index passed to the callback is normalised to 0 or 1, so the callback always
        // rebuilds a real page.
        listAdapter = new FileDownloadListLoader(new DownloadCallback(fontIndex == 0 ? 0 : 1));
        listAdapter.requestDownloadList(MyType);
    }

    /**
     * Builds one page's rows from three sources. First come the download manager's records for the
     * page's type, then fonts known to FontManager that have no record, and the whole list is
     * headed by a synthetic row: systemDefaultFont on the Chinese page, followChineseFont on the
     * English page. If the font directory is missing, it is created and both settings are reset
     * first.
     */
    private ArrayList<FileDownloadInfor> buildFontList(int fontIndex) {

        boolean hasFonts = FILE.isDirExist(PATH.getFontDir());
        int type = 1;
        if (fontIndex == 0) {
            type = 1;
        } else {
            type = 7;
        }
        if (hasFonts == false) {
            FILE.createDir(PATH.getFontDir());
            configChanger.fontFamilyTo(systemDefaultFont, 0);
            configChanger.fontFamilyTo(followChineseFont, 1);
        }

        // A null result is treated as an empty list.
        final ArrayList<FileDownloadInfor> downloadListInfor = FileDownloadManager.getInstance().getFilePropertys(type);

        // Path-to-name map for this page. Each path that a record matches is removed from it, so
        // whatever remains afterwards is a font with no download record.
        ArrayMap<String, String> invertFontMap = invertFontMap(fontIndex);
        ArrayList<FileDownloadInfor> validList = new ArrayList<FileDownloadInfor>();

        ArrayList<FileDownloadInfor> installList = new ArrayList<FileDownloadInfor>();
        Map<String, FileDownloadInfor> installMap = new LinkedHashMap<String, FileDownloadInfor>();

        int size = downloadListInfor == null ? 0 : downloadListInfor.size();

        if (size > 0) {
            for (int i = 0; i < size; i++) {

                FileDownloadInfor infor = downloadListInfor.get(i);

                if (invertFontMap != null && !invertFontMap.isEmpty()) {
                    // A record whose path FontManager knows is marked finished, whatever status it
                    // held before.
                    if (invertFontMap.containsKey(infor.mDownload_INFO.filePathName)) {
                        infor.mDownload_INFO.downloadStatus = Download.STATUS_FINISH;
                        invertFontMap.remove(infor.mDownload_INFO.filePathName);
                    }
                }

                boolean isValid = true;
                // Records with no download info or no path are kept as they are.
                if (infor.mDownload_INFO == null || infor.mDownload_INFO.filePathName == null) {
                    isValid = true;
                } else {
                    File file = new File(infor.mDownload_INFO.filePathName);
                    // Files under the market directory, and files that exist but cannot be read,
                    // are dropped and their task is removed from the manager. A file that does not
                    // exist yet stays valid, so pending downloads keep their row.
                    if (file.getAbsolutePath().startsWith(PATH.getMarketDir())) {
                        isValid = false;
                    } else if (file.exists() && !file.canRead()) {
                        isValid = false;
                    }

                    if (!isValid) {
                        FileDownloadManager.getInstance().removeTask(infor.mDownload_INFO.filePathName);
                    }
                }

                if (isValid) {
                    // on duplicate file names, the copy under the storage dir wins
                    if (installMap.containsKey(infor.mFileName)) {
                        // A replacement keeps its row at the first duplicate's position, because
                        // LinkedHashMap keeps its original insertion order when a key is written
                        // again. If the earlier entry has no download info, the newer one replaces
                        // it wherever it lives.
                        FileDownloadInfor mFileDownloadInfor = installMap.get(infor.mFileName);
                        if (mFileDownloadInfor == null || mFileDownloadInfor.mDownload_INFO == null) {
                            installMap.put(infor.mFileName, infor);
                        } else if (infor.mDownload_INFO.filePathName.startsWith(StorageUtil.getStorageDir())) {
                            installMap.put(infor.mFileName, infor);
                        }
                    } else {
                        installMap.put(infor.mFileName, infor);
                    }
                }
            }


            for (String key : installMap.keySet()) {
                FileDownloadInfor info = installMap.get(key);
                installList.add(info);
            }
        }

        // Installed rows go into validList ahead of the unmatched FontManager fonts appended after
        // them.
        if (installList.isEmpty() == false) {
            validList.addAll(installList);
            installList = null;
            installMap = null;
        }

        // Each FontManager font left without a record becomes a finished row of type 4096, built
        // from the map's path key and the font name. An entry named systemDefaultFont is skipped,
        // since the leading row already stands for it.
        if (invertFontMap != null && !invertFontMap.isEmpty()) {

            for (Map.Entry<String, String> byPath : invertFontMap.entrySet()) {

                String name = byPath.getValue();
                if (systemDefaultFont.equals(name)) {
                    continue;
                }

                String url = byPath.getKey();
                FileDownloadInfor infor = new FileDownloadInfor(4096, url, "", "", "", "", 0.00d, name, false);
                infor.mDownload_INFO.downloadStatus = Download.STATUS_FINISH;
                validList.add(infor);
            }

        }

        String str = systemDefaultFont;
        if (fontIndex != 0) {
            str = followChineseFont;
        }
        // Type 4096 makes a click apply the font by its show name directly. Inserting at index 0
        // keeps this sentinel row first on the page.
        FileDownloadInfor infor = new FileDownloadInfor(4096, "", "", "", "", "", 0.00d, str, false);
        infor.mDownload_INFO.downloadStatus = Download.STATUS_FINISH;
        validList.add(0, infor);

        return validList;
    }

    /**
     * Turns FontManager's name-to-path map for the given index into a new path-to-name map. When
     * there is no map, it returns an empty one instead of null. If two names share one path, the
     * last one iterated wins.
     */
    private ArrayMap<String, String> invertFontMap(int fontIndex) {
        ArrayMap<String, String> map = FontManager.getInstance().getFontMap(fontIndex);
        ArrayMap<String, String> result = new ArrayMap<String, String>();
        if (map == null || map.isEmpty()) {
            return result;
        }
        for (Map.Entry<String, String> byName : map.entrySet()) {
            result.put(byName.getValue(), byName.getKey());
        }
        map = null;
        return result;
    }

    /**
     * runOnUiThread runs at once on the UI thread and posts otherwise, so callers on any thread
     * can swap the items safely. Nothing happens if that page has not been created yet.
     */
    private void updateFontList(final ArrayList<FileDownloadInfor> validList, final int fontIndex) {
        runOnUiThread(new Runnable() {


            @Override
            public void run() {


                FontListAdapter adapter = pagerAdapter.getListAdapter(fontIndex);
                if (adapter != null) {
                    adapter.setItems(validList);
                    adapter.notifyDataSetChanged();
                }

            }
        });
    }

    /**
     * Refreshes progress in place, without rebinding the lists. A null update refreshes every
     * visible row on both pages. An update for type 1 or 7 refreshes the first visible row whose
     * path matches. Other types are ignored. Only on-screen child views are touched; other rows
     * show the new state the next time getView binds them.
     */
    @Override
    public void onDownloadUpdated(FileDownloadInfor forData) {
        if (forData == null || forData.mType == 1 || forData.mType == 7) {

            // pagerAdapter is created in onResume. Pages not yet instantiated return a null
            // ListView and are skipped.
            int tabCount = pagerAdapter.getCount();
            for (int i = 0; i < tabCount; i++) {
                ListView listView = pagerAdapter.getListView(i);
                if (listView != null) {
                    int count = listView.getChildCount();
                    for (int j = 0; j < count; j++) {
                        View holderView = listView.getChildAt(j);
                        Object holderObject = holderView.getTag();
                        if (holderObject != null && holderObject instanceof FontItemHolder) {
                            FontItemHolder holder = (FontItemHolder) holderObject;
                            if (holder.fileInfo != null && (forData == null || holder.fileInfo.mDownload_INFO.filePathName.equals(forData.mDownload_INFO.filePathName))) {
                                holder.refreshProgress();
                                // A non-null update stops at the first matching path, so it
                                // refreshes at most one row.
                                if (forData != null) {
                                    return;
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Stores a font name for one page and redraws the lists. Choosing followChineseFont on the
     * English page stores the current Chinese name instead. Changing the Chinese font while
     * English is on follow writes the new name to English as well, so the two stay equal and still
     * read as follow. For example, with English on follow and Chinese set to "B", both settings
     * become "B". An empty name is ignored.
     */
    private void applyFont(final String fontFamily, final int fontIndex) {

        if (TextUtils.isEmpty(fontFamily)) {
            return;
        }
        if (configChanger == null) {
            configChanger = new ConfigChanger();
        }

        String fontName = fontFamily;
        if (fontIndex == 1 && fontFamily.equals(followChineseFont)) {
            fontName = getFontFamily(0);
        }
        if (fontIndex == 0) {
            // The English check must run before the Chinese write below. Afterwards, the old
            // English name would no longer equal the new Chinese one and would read as its own
            // font rather than follow.
            String currEn = getFontFamily(1);
            if (followChineseFont.equals(currEn)) {
                configChanger.fontFamilyTo(fontName, 1);
            }
        }

        BEvent.event("mu050102", fontName);
        configChanger.fontFamilyTo(fontName, fontIndex);
        FontListAdapter adapter = pagerAdapter.getListAdapter(fontIndex);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // The English page is also redrawn after a Chinese change, because its follow row's icon
        // and in-use mark depend on the Chinese font.
        if (fontIndex == 0) {
            FontListAdapter adapterEn = pagerAdapter.getListAdapter(1);
            if (adapterEn != null) {
                adapterEn.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives the remote list result for one page. Code 5 rebuilds the page from local records,
     * sets the KEY_FONT_LIST preference and hides the dialog; the list argument is not read. Code
     * 0 only hides the dialog, and other codes take no action here.
     */
    class DownloadCallback implements FileDownloadListLoader.DownloadListCallback
    {

        private int fontIndex;

        private DownloadCallback(int fontIndex) {
            this.fontIndex = fontIndex;
        }

        @Override
        public void onResult(int resultCode, ArrayList<FileDownloadInfor> list) {
            if (resultCode != 0) {
                if (resultCode == 5) {
                    updateFontList(buildFontList(fontIndex), fontIndex);
                    SPHelperTemp.getInstance().setBoolean("KEY_FONT_LIST", true);
                    APP.hideProgressDialog();
                }

            } else {
                APP.hideProgressDialog();
            }
        }
    }

    /**
     * Creates ListView pages on demand and keeps them in pageViews for the adapter's whole life.
     * destroyItem therefore only detaches a view, and a later instantiateItem reattaches the same
     * view with its adapter and items.
     */
    class FontPagerAdapter extends PagerAdapter
    {

        private ArrayList<ListView> pageViews;
        private int                 pageCount;

        public FontPagerAdapter(int count) {
            pageCount = count;
            pageViews = new ArrayList<ListView>(count);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages are built in order up to the requested position, so a request for page 1 first
            // also creates page 0, and list indexes stay aligned with positions. Each new page
            // builds its local list at once and then requests the remote list.
            while (position >= pageViews.size()) {
                ListView pageView = new ListView(ActivityAllFont.this);
                int paddingH = dividerHeight / 2;
                pageView.setPadding(paddingH, 0, paddingH, 0);
                pageViews.add(pageView);

                pageView.setDivider(new ColorDrawable(Color.TRANSPARENT));
                pageView.setDividerHeight(dividerHeight);
                pageView.setVerticalScrollBarEnabled(false);
                pageView.setHorizontalScrollBarEnabled(false);
                pageView.setScrollingCacheEnabled(false);
                pageView.setSelector(new ColorDrawable(Color.TRANSPARENT));
                pageView.setFadingEdgeLength(0);
                pageView.setScrollbarFadingEnabled(false);

                // The size is read after the add, so the first page created gets index 0 and every
                // later page gets index 1.
                int fontIndex = (pageViews.size() - 1 == 0 ? 0 : 1);
                FontListAdapter adapter = new FontListAdapter(fontIndex);
                pageView.setAdapter(adapter);
                // The ListView's tag holds its adapter; getListAdapter reads it back from there.
                pageView.setTag(adapter);

                updateFontList(buildFontList(fontIndex), fontIndex);
                // Building from local records first fills the page at once. startFontDownload then
                // shows the progress dialog, and its callback rebuilds the page with fresh
                // records.
                startFontDownload(fontIndex);
            }

            ListView pageView = pageViews.get(position);
            container.addView(pageView);
            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only pages that have been created are removed; their views are kept for reuse.
            if (position < pageViews.size()) {
                container.removeView(pageViews.get(position));
            }
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions 0 and 1 get the Chinese and English titles; any other position gets an
            // empty title.
            String output = "";
            switch (position) {
                case 0:
                    output = getResources().getString(R.string.font_cn);
                    break;
                case 1:
                    output = getResources().getString(R.string.font_en);
                    break;
            }
            return output;
        }

        /**
         * Any nonzero tab maps to the English page. The method returns null until that page has
         * been instantiated.
         */
        public FontListAdapter getListAdapter(int mCurrentTab) {
            int tabIndex = (mCurrentTab == 0 ? 0 : 1);
            if (tabIndex < pageViews.size()) {
                return (FontListAdapter) pageViews.get(tabIndex).getTag();
            }
            return null;
        }

        public ListView getListView(int index) {
            if (index < pageViews.size()) {
                return pageViews.get(index);
            }
            return null;
        }
    }

    /**
     * List adapter over the items set by updateFontList, reporting zero rows until items arrive.
     * Each row view holds a FontItemHolder in its tag.
     */
    private class FontListAdapter extends BaseAdapter
    {

        private ArrayList<FileDownloadInfor> items;
        private int                          fontIndex;

        private FontListAdapter(int fontIndex) {
            this.fontIndex = fontIndex;
        }

        private void setItems(ArrayList<FileDownloadInfor> infors) {
            items = infors;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int id) {
            return id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FontItemHolder holder = null;
            // A recycled view already carries its holder. The holder's fontIndex and view bindings
            // are reapplied every time, so the same holder can serve either page.
            if (convertView == null) {

                convertView = View.inflate(getApplicationContext(), R.layout.download_list_status_item_layout, null);
                holder = new FontItemHolder();
            } else {
                holder = (FontItemHolder) convertView.getTag();
            }
            holder.fontIndex = fontIndex;
            // onDownloadUpdated finds rows through this tag when it scans visible children.
            convertView.setTag(holder);
            holder.bindViews(convertView);

            holder.setItemInfo(items.get(position));
            return convertView;
        }
    }

    /**
     * Per-row state: the bound record, its page index and the row's child views. It draws the row,
     * updates progress and handles taps.
     */
    private class FontItemHolder
    {

        private ImageView                 iconView;
        private TextView                  nameView;
        private TextView                  sizeView;
        private UIDownloadStatuTextView   statusView;
        private FileDownloadInfor         fileInfo;
        int                               fontIndex;

        /**
         * Handles a tap according to the row's state. A type 4096 row is applied by name at once.
         * A row in STATUS_PROCESS ignores taps. A finished row is applied from its file unless it
         * is already the applied font. Any other state asks FileDownloadManager to toggle the task
         * by path, once the font directory exists.
         */
        private View.OnClickListener      itemClickListener   = new View.OnClickListener() {

                                                                  @Override
                                                                  public void onClick(View v) {

                                                                      if (null == fileInfo) {
                                                                          return;
                                                                      }
                                                                      if (fileInfo.mType == 4096) {
                                                                          applyFont(fileInfo.mShowName, fontIndex);
                                                                          ArrayMap<String, String> map = new ArrayMap<String, String>();
                                                                          map.put("val", fileInfo.mShowName);
                                                                          BEvent.event("use_font", map);
                                                                          return;
                                                                      }

                                                                      if (fileInfo.mDownload_INFO.downloadStatus == Download.STATUS_PROCESS) {
                                                                          return;
                                                                      }

                                                                      final String fontFileName = fileInfo.mDownload_INFO.filePathName;

                                                                      if (fileInfo.mDownload_INFO.downloadStatus == Download.STATUS_FINISH) {

                                                                          // Tapping the font already in use only reports an
                                                                          // event; nothing is reapplied.
                                                                          boolean inUse = isFontInUse(fileInfo, fontIndex);
                                                                          if (inUse) {
                                                                              ArrayMap<String, String> map = new ArrayMap<String, String>();
                                                                              map.put("val", fileInfo.mShowName);
                                                                              BEvent.event("font_in_use", map);
                                                                          } else {

                                                                              applyFontFile(fontFileName, fontIndex);
                                                                              ArrayMap<String, String> map = new ArrayMap<String, String>();
                                                                              map.put("val", fileInfo.mShowName);
                                                                              BEvent.event("use_font", map);
                                                                          }

                                                                      } else {

                                                                          // Only the reported event key depends on the status.
                                                                          // The same changeStatus call follows for every
                                                                          // status.
                                                                          if (fileInfo.mDownload_INFO.downloadStatus == Download.STATUS_STOP
                                                                                  || fileInfo.mDownload_INFO.downloadStatus == Download.STATUS_FINISH) {
                                                                              BEvent.event("down_font", fileInfo.mShowName);
                                                                          } else if (fileInfo.mDownload_INFO.downloadStatus == Download.STATUS_RUN) {
                                                                              BEvent.event("suspend_down_font", fileInfo.mShowName);

                                                                          } else {
                                                                              BEvent.event("continue_down_font", fileInfo.mShowName);

                                                                          }

                                                                          // The directory is created and then checked again.
                                                                          // If creation failed, a toast is shown instead of
                                                                          // starting a download with no target folder.
                                                                          FILE.createDir(PATH.getFontDir());
                                                                          boolean dirExists = FILE.isDirExist(PATH.getFontDir());
                                                                          if (dirExists) {
                                                                              FileDownloadManager.getInstance().changeStatus(fontFileName);
                                                                          } else {
                                                                              APP.showToast(getString(R.string.create_folder_fail));
                                                                          }

                                                                      }
                                                                  }
                                                              };

        /**
         * Finds the row's child views and sizes the icon slot to the default typeface bitmap's
         * pixel width and height, so every icon slot matches it whatever image is loaded later.
         * Both the status view and the whole row send clicks to itemClickListener, and the dot
         * indicator is hidden.
         */
        private void bindViews(View itemView) {

            iconView = (ImageView) itemView.findViewById(R.id.download_item_Icon);
            nameView = (TextView) itemView.findViewById(R.id.download_item_Name);

            statusView = (UIDownloadStatuTextView) itemView.findViewById(R.id.tv_download_item_Status);

            sizeView = (TextView) itemView.findViewById(R.id.download_item_Size);

            Bitmap b = VolleyLoader.getInstance().get(getApplicationContext(), R.drawable.typeface_default);
            iconView.getLayoutParams().width = b.getWidth();
            iconView.getLayoutParams().height = b.getHeight();

            statusView.setOnClickListener(itemClickListener);
            itemView.setOnClickListener(itemClickListener);

            // The cast assumes the icon's parent is a LinearLayout. The icon gets a dividerHeight
            // margin above and below.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iconView.getLayoutParams();
            params.bottomMargin = dividerHeight;
            params.topMargin = dividerHeight;
            View piont = itemView.findViewById(R.id.download_point_layout);
            piont.setVisibility(View.GONE);


        }

        /**
         * Corrects the record's status from what is on disk, then works out the percent passed to
         * the status view. Only types 1 and 7 are checked; other rows draw with 0 percent.
         */
        private void setItemInfo(FileDownloadInfor infor) {

            fileInfo = infor;
            if (fileInfo == null) {
                return;
            }
            sizeView.setVisibility(View.VISIBLE);
            double perCent = 0;
            if (fileInfo.mType == 1
                    || fileInfo.mType == 7) {

                boolean fileExists = FILE.isExist(fileInfo.mDownload_INFO.filePathName);
                switch (fileInfo.mDownload_INFO.downloadStatus) {

                    // Status 4 without its final file drops to -1. refreshProgress later turns
                    // that into STATUS_RUN once progress is above zero.
                    case 4:
                        if (!fileExists) {
                            fileInfo.mDownload_INFO.downloadStatus = -1;
                        }
                        break;
                    case 5:
                        perCent = 100.00d;
                        break;
                    default:
                        // With the final file present, any other status is promoted to
                        // STATUS_FINISH. With only the temporary file present, the percent comes
                        // from createDownloadProgress(total, downloaded). With neither file, it
                        // stays 0.
                        if (fileExists) {
                            fileInfo.mDownload_INFO.downloadStatus = Download.STATUS_FINISH;
                            perCent = 1.00d;
                        } else {
                            boolean tmpFileExists = FILE.isExist(fileInfo.mDownload_INFO.mTmpFilePath);
                            if (tmpFileExists) {
                                perCent = DOWNLOAD_INFO.createDownloadProgress(fileInfo.mDownload_INFO.fileTotalSize, fileInfo.mDownload_INFO.downloadSize);

                            }

                        }
                        break;
                }


            }
            renderItem(perCent);

        }

        /**
         * Fills in the name, size and status, then picks a fallback icon resource by page and show
         * name. It then asks VolleyLoader for the row's real icon.
         */
        private void renderItem(double perCent) {

            nameView.setText(fileInfo.mShowName);

            if (!TextUtils.isEmpty(fileInfo.mShowSize)) {
                sizeView.setVisibility(View.VISIBLE);
                sizeView.setText(fileInfo.mShowSize);
            } else {
                sizeView.setVisibility(View.GONE);
            }
            boolean inUse = isFontInUse(fileInfo, fontIndex);
            statusView.setDownload(fileInfo.mDownload_INFO.downloadStatus, perCent, inUse);

            // On the English page, the follow row mirrors the Chinese selection: one named font,
            // systemDefaultFont, or otherwise the generic English icon. One named serif font gets
            // its own icon, and every other font the generic English icon. On the Chinese page,
            // the default and one named font have their own icons, and the rest share a generic
            // icon.
            int iconResId = R.drawable.typeface_font_youhei;
            if (fontIndex != 0) {
                if (followChineseFont.equals(fileInfo.mShowName)) {
                    String chineseFont = getFontFamily(0);
                    if ("方正悠黑".equals(chineseFont)) {
                        iconResId = R.drawable.typeface_font_youhei;
                    } else {
                        if (systemDefaultFont.equals(chineseFont)) {
                            iconResId = R.drawable.typeface_default;
                        } else {
                            iconResId = R.drawable.typeface_default_en;
                        }
                    }
                } else {
                    if ("Noto Serif".equals(fileInfo.mShowName)) {
                        iconResId = R.drawable.typeface_font_notoserif;
                    } else {
                        iconResId = R.drawable.typeface_default_en;
                    }
                }

            } else {
                if (systemDefaultFont.equals(fileInfo.mShowName)) {
                    iconResId = R.drawable.typeface_default;
                } else if ("方正悠黑".equals(fileInfo.mShowName)) {
                    iconResId = R.drawable.typeface_font_youhei;
                } else {
                    iconResId = R.drawable.typeface_other_icon;
                }
            }
            // Background and image start as the same resource. A loaded bitmap later replaces only
            // the image.
            iconView.setBackgroundResource(iconResId);
            iconView.setImageResource(iconResId);

            // The follow row borrows the icon URL and path that isFontInUse captured on the
            // Chinese page. These hold the Chinese selection only after the Chinese page's in-use
            // row has been drawn.
            boolean followTag = followChineseFont.equals(fileInfo.mShowName);
            if (followTag == true) {
                fileInfo.mIConURL = followFontIconUrl;
            }
            final String path = FileDownloadConfig.getDownloadFullIconPath(followTag ? followFontPath : fileInfo.getFilePath());
            // The tag records which path this view last requested. The response sets its bitmap
            // only when its cache key equals both this request's path and the current tag, so a
            // recycled view never gets an icon meant for an earlier row.
            iconView.setTag(path);

            final String cacheKey = path;

            VolleyLoader.getInstance().get(fileInfo.mIConURL, path, new ImageListener() {

                @Override
                public void onErrorResponse(ErrorVolley error) {

                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {

                    String tag = (String) iconView.getTag();
                    if (BitmapUtil2.isEmpty(response.mBitmap) == false) {

                        if (response.mCacheKey.equals(cacheKey) && tag.equals(response.mCacheKey)) {
                            iconView.setImageBitmap(response.mBitmap);
                            iconView.postInvalidate();
                        }
                    }
                }
            });


        }

        /**
         * Recomputes the percent from the record's sizes. STATUS_PROCESS forces 100. Status -1
         * with progress above zero becomes STATUS_RUN, so a row that setItemInfo marked -1 shows
         * as running once bytes arrive.
         */
        private void refreshProgress() {

            double perCent = DOWNLOAD_INFO.createDownloadProgress(fileInfo.mDownload_INFO.fileTotalSize, fileInfo.mDownload_INFO.downloadSize);

            if (fileInfo.mDownload_INFO.downloadStatus == Download.STATUS_PROCESS) {
                perCent = 100;
            } else if (fileInfo.mDownload_INFO.downloadStatus == -1 && perCent > 0) {
                fileInfo.mDownload_INFO.downloadStatus = Download.STATUS_RUN;
            }

            boolean inUse = isFontInUse(fileInfo, fontIndex);
            statusView.setDownload(fileInfo.mDownload_INFO.downloadStatus, perCent, inUse);
        }

        /**
         * Compares the row's font key with the applied name for its page; both must be non-empty.
         * A match on the Chinese page also stores that row's icon URL and path for the English
         * follow row. The English follow row matches when getFontFamily(1) returns
         * followChineseFont, because its key is its show name.
         */
        private boolean isFontInUse(FileDownloadInfor infor, int fontIndex) {

            boolean result = false;
            String appliedFontName = getFontFamily(fontIndex);
            String fontName = getFontKey(infor);

            if (TextUtils.isEmpty(fontName) == false && TextUtils.isEmpty(appliedFontName) == false
                    && fontName.equals(appliedFontName)) {
                result = true;
                if (fontIndex == 0) {
                    followFontIconUrl = infor.mIConURL;
                    followFontPath = infor.getFilePath();
                }

            }
            return result;
        }

        /**
         * A row with an empty path uses its show name, which is how sentinel rows match the
         * sentinel names in config. A row with a path uses the name FontManager has registered for
         * that path.
         */
        private String getFontKey(FileDownloadInfor infor) {

            String result = "";
            if (TextUtils.isEmpty(infor.mDownload_INFO.filePathName)) {
                result = infor.mShowName;
            } else {
                result = FontManager.getInstance().getFontNameByPath(infor.mDownload_INFO.filePathName);
            }
            return result;
        }


        /**
         * Reads the family name from the font file, registers the name and path with FontManager
         * for this page, then applies it. Any exception is logged. An empty name falls back to
         * systemDefaultFont, so a file that cannot be read switches the page to the default. If
         * reading succeeds but saving throws, the name that was read is still applied.
         */
        private void applyFontFile(final String path, final int fontIndex) {


            String fontName = "";
            FontNameReader reader = new FontNameReader();
            try {
                fontName = reader.readFontName(path);
                FontManager.getInstance().saveFontName(fontName, path, fontIndex);
            } catch (Exception e) {
                LOG.e(e);
            }
            fontName = TextUtils.isEmpty(fontName) ? systemDefaultFont : fontName;

            applyFont(fontName, fontIndex);

        }
    }

}

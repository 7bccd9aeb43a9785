/*
 * A bottom pop-up that lets the reader pick fonts on two swipeable grid pages: index 0 for the
 * Chinese font, and index 1 for the English font, which can follow the Chinese one. init builds
 * both lists by merging records from FileDownloadManager with fonts that FontManager already
 * knows, and build wires them into GridViews inside a ViewPager. Each time the pager instantiates
 * a page, startFontLoad runs a FontDownloader, and its listener rebuilds that page's list on the
 * main thread. Holder binds one grid cell and handles taps, which either select a font or start or
 * pause a download. Selections go through onFontSelected to the registered
 * OnFontFamilyChangedListener, and the current choice is read back from ConfigMgr's read config.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.UI.UIFontDownloadRoundTextView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.view.widget.slidingBar.SlidingTabStrip;

import com.torbedor.iReader.app.FontManager;

import theme.ColorUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import na.FontDownloader;
import na.FontItem;

import org.json.JSONArray;
import org.json.JSONException;

import tc.FontNameDecoder;

import com.torbedor.iReader.tools.BitmapUtil;
import yd.FontPathHelper;

import z4.DownloadTask;

public class WindowReadFontList extends WindowBase {
    /**
     * Name of the pseudo-entry at the head of page 1, meaning the English font follows the Chinese
     * one; getCurrentFontFamily(1) also returns it when the English family is empty or equals the
     * Chinese one.
     */
    public static final String FOLLOW_CN_FONT_NAME = "跟随中文";
    /**
     * Name of the head entry of page 0; buildFontList skips local map entries with this name so
     * the head entry is not duplicated.
     */
    public static final String DEFAULT_FONT_NAME = "系统默认";
    public ZYViewPager viewPager;
    public GridView systemGrid;
    public GridView followGrid;
    public ArrayList<FontItem> systemFonts;
    public ArrayList<FontItem> followFonts;
    public FontAdapter systemAdapter;
    public FontAdapter followAdapter;
    public ViewStub viewStub;
    /**
     * Holds the page index last reported by onPageSelected.
     */
    public int currentPage;
    public TabAdapter tabAdapter;
    public ArrayList<ViewGroup> pageViews;
    public SlidingTabStrip tabStrip;
    public ImageView mIvBack;
    /**
     * Receives every family change; notifyFontFamilyChanged does nothing while this is null.
     */
    public OnFontFamilyChangedListener fontFamilyListener;
    /**
     * Top and bottom padding of each grid, in pixels.
     */
    public int gridPadding = Util.dipToPixel2(8);

    /**
     * Loader for the most recently instantiated page; every startFontLoad call replaces it.
     */
    public FontDownloader mDownloadSF;
    public int tabIndex;
    /**
     * Set by isFontInUse when a page-0 item matches the current Chinese font; bindPreview copies
     * it into the follow entry's displayName.
     */
    public String cnFontName;
    public String enFontName;

    public WindowReadFontList(Context context) {
        super(context);
    }

    public WindowReadFontList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowReadFontList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Builds the list for a page (0 Chinese, 1 English). Download records are kept once per key,
     * records in the market dir or with an unreadable file are removed from the manager, and fonts
     * known to FontManager but lacking a record are appended as 4096 entries. A fixed head entry
     * always goes first. Example: two records share key "a" and the second lies in the preferred
     * dir, so it replaces the first but keeps the first one's slot, because LinkedHashMap keeps
     * the original insertion order on put.
     */
    private ArrayList<FontItem> buildFontList(int type) {
        // Page 0 maps to download category 1 and page 1 to category 7, the same mapping
        // startFontLoad uses.
        int fontType = type == 0 ? 1 : 7;
        // When the font dir is missing it is created, and both pages are reported back to their
        // default pseudo-entries.
        if (!FILE.isDirExist(PATH.getFontDir())) {
            FILE.createDir(PATH.getFontDir());
            notifyFontFamilyChanged(DEFAULT_FONT_NAME, 0);
            notifyFontFamilyChanged(FOLLOW_CN_FONT_NAME, 1);
        }
        ArrayList<FontItem> propertys = FileDownloadManager.getInstance()
                .getFilePropertys(fontType);
        // Map of file path to family; entries matched by a download record are removed below, so
        // whatever remains is known only locally.
        ArrayMap<String, String> localFonts = buildReverseMap(type);
        ArrayList<FontItem> items = new ArrayList<>();

        ArrayList<FontItem> loaclFonts = new ArrayList<>();
        Map<String, FontItem> keySet = new LinkedHashMap<>();
        int size = propertys == null ? 0 : propertys.size();
        if (size > 0) {
            FontItem fileProperty;
            for (int i = 0; i < size; ++i) {
                boolean b = true;
                fileProperty = propertys.get(i);
                // A record whose file is already registered locally is marked state 4, which the
                // rest of the class treats as finished.
                if (localFonts != null && !localFonts.isEmpty() && localFonts.containsKey(fileProperty.task.filePath)) {
                    fileProperty.task.state = 4;
                    localFonts.remove(fileProperty.task.filePath);
                }
                if (fileProperty.task != null && fileProperty.task.filePath != null) {
                    File file = new File(fileProperty.task.filePath);

                    // Such a record is dropped from both this list and the download manager.
                    if (file.getAbsolutePath().startsWith(PATH.getMarketDir())
                            || (file.exists() && !file.canRead())) {
                        FileDownloadManager.getInstance().removeTask(fileProperty.task.filePath);
                        b = false;
                    }
                }
                if (b) {
                    // On a duplicate key, an existing entry that has a task is replaced only by a
                    // record in the preferred dir; an existing entry without a task is always
                    // replaced.
                    if (keySet.containsKey(fileProperty.key)) {
                        FontItem item = keySet.get(fileProperty.key);
                        if (item != null && item.task != null) {
                            if (fileProperty.task.filePath.startsWith(FontPathHelper.getPreferredDir())) {
                                keySet.put(fileProperty.key, fileProperty);
                            }
                        } else {
                            keySet.put(fileProperty.key, fileProperty);
                        }
                    } else {
                        keySet.put(fileProperty.key, fileProperty);
                    }
                }
            }

            // Keys come out in first-insertion order.
            for (String key : keySet.keySet()) {
                loaclFonts.add(keySet.get(key));
            }
        }

        if (!loaclFonts.isEmpty()) {
            items.addAll(loaclFonts);
        }
        
        if (localFonts != null && !localFonts.isEmpty()) {
            FontItem item;
            for (Map.Entry<String, String> entry : localFonts.entrySet()) {
                String familyName = entry.getValue();
                String filePath = entry.getKey();
                if (DEFAULT_FONT_NAME.equals(familyName)) {
                    continue;
                }
                // 4096: built-in or local font entry
                item = new FontItem(4096, filePath, "", "", "", "", 0.0, familyName, false);
                // Local-only entries count as ready; because their type is 4096, a tap selects
                // them by name.
                item.task.state = 4;
                items.add(item);
            }
        }

        // The head entry has an empty file path, so getFontName returns this name and isFontInUse
        // compares it directly with getCurrentFontFamily.
        String fontName = type == 0 ? DEFAULT_FONT_NAME : FOLLOW_CN_FONT_NAME;
        FontItem item = new FontItem(4096, "", "", "", "", "", 0.0, fontName, false);
        item.task.state = 4;
        // Inserted at index 0 so it comes before the download records and local entries.
        items.add(0, item);
        return items;
    }

    /**
     * Page 0 loads with fontType 0 and tag 1, and any other page with fontType 1 and tag 7. The
     * listener keeps fontType so it knows which adapter to refill.
     */
    private void startFontLoad(int index) {
        int fontType = index == 0 ? 0 : 1;
        mDownloadSF = new FontDownloader(new FileDownloadListener(fontType));
        int fontTag = fontType != 0 ? 7 : 1;
        mDownloadSF.loadFonts(fontTag);
    }

    /**
     * Grid adapter for one page; type is the page index, which each holder receives as its
     * position.
     */
    public class FontAdapter extends BaseAdapter {
        public ArrayList<FontItem> items;

        /**
         * Only swaps the list reference, so callers must call notifyDataSetChanged afterwards.
         */
        private void setItems(ArrayList<FontItem> items) {
            this.items = items;
        }

        public int type;

        private FontAdapter(int type) {
            this.type = type;
        }

        @Override
        public int getCount() {
            // Reports zero before build assigns a list.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view carries its Holder as a tag. initViews still runs on every bind, so
            // the view lookups and click listeners are attached again each time.
            Holder holder = null;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.pop_read_font_item_layout, null);
                holder = new Holder();
            } else {
                holder = (Holder) convertView.getTag();
            }
            // Stores the page index, not the row, because isFontInUse and the selection calls need
            // to know the page.
            holder.position = type;
            convertView.setTag(holder);
            holder.initViews(convertView);
            holder.bindItem(items.get(position));
            return convertView;
        }
    }

    /**
     * Per-cell state. It is kept as the cell view's tag so that onDownloadStatus can find the cell
     * showing a given file.
     */
    public class Holder {
        public UIFontDownloadRoundTextView statusView;
        public ImageView icon;
        public TextView nameView;
        public TextView sizeView;
        public FontItem item;
        /**
         * Page index (0 or 1) of the grid that owns this cell.
         */
        public int position;
        /**
         * By state: 4096 entries select by name; state 5 is ignored; state 4 selects the font
         * unless it is already in use; any other state passes to FileDownloadManager.changeStatus
         * to start, pause or resume the download.
         */
        public View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item == null) {
                    return;
                }
                if (item.type == 4096) {
                    onFontSelected(item.name, position);
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("val", item.name);
                    BEvent.event("use_font", map);
                    return;
                }
                if (item.task.state == 5) {
                    return;
                }
                String filePath = item.task.filePath;
                if (item.task.state == 4) {
                    if (isFontInUse(item, position)) {
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("val", item.name);
                        BEvent.event("font_in_use", map);
                    } else {
                        saveFont(filePath, position);
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("val", item.name);
                        BEvent.event("use_font", map);
                    }
                } else {
                    // The analytics event follows the state: 1 reports a pause, other states apart
                    // from 0 report a resume, and 0 reports a new download.
                    if (item.task.state != 0 && item.task.state != 4) {
                        if (item.task.state == 1) {
                            BEvent.event("suspend_down_font", item.name);
                        } else {
                            BEvent.event("continue_down_font", item.name);
                        }
                    } else {
                        BEvent.event("down_font", item.name);
                    }
                    // The dir is created and then checked again; if it is still missing, a toast
                    // is shown instead of starting the download.
                    FILE.createDir(PATH.getFontDir());
                    if (FILE.isDirExist(PATH.getFontDir())) {
                        FileDownloadManager.getInstance().changeStatus(filePath);
                    } else {
                        APP.showToast(getContext().getString(R.string.create_folder_fail));
                    }
                }

            }
        };

        private Holder() {
        }

        /**
         * Compares the item's family with the configured family for the page, and returns false
         * when either is empty. As a side effect, a page-0 match records the item's display and
         * family names, which the follow entry on page 1 shows.
         */
        private boolean isFontInUse(FontItem item, int index) {
            String fontFamily = getCurrentFontFamily(index);
            String family = getFontName(item);
            boolean eq = false;
            if (!TextUtils.isEmpty(family) && !TextUtils.isEmpty(fontFamily)) {
                eq = family.equals(fontFamily);
                if (eq && index == 0) {
                    cnFontName = item.displayName;
                    enFontName = item.getFamilyName();
                }
            }
            return eq;
        }

        /**
         * Entries with no file path use their own name; all others ask FontManager for the family
         * registered for the path.
         */
        private String getFontName(FontItem item) {
            if (TextUtils.isEmpty(item.task.filePath)) {
                return item.name;
            }
            return FontManager.getInstance().getFontFamily(item.task.filePath);
        }

        /**
         * For downloadable types 1 and 7 this reconciles the state with the disk: a finished entry
         * whose file is gone becomes -1, state 5 shows 100, an existing file is marked finished,
         * and a temp file gives partial progress. Other types keep progress 0.
         */
        private void bindItem(FontItem item) {
            this.item = item;
            if (item == null) {
                return;
            }
            double progress = 0;
            sizeView.setVisibility(View.VISIBLE);
            if (this.item.type == 1 || this.item.type == 7) {
                boolean exist = FILE.isExist(this.item.task.filePath);
                // 4: download finished
                if (this.item.task.state == 4) {
                    if (!exist) {
                        this.item.task.state = -1;
                    }
                } else if (this.item.task.state == 5) {
                    progress = 100;
                } else if (exist) {
                    progress = (float) 1.0;
                    this.item.task.state = 4;
                } else if (FILE.isExist(this.item.task.tempPath)) {
                    progress = DownloadTask.calcProgress(this.item.task.downloaded, this.item.task.total);
                }
            }
            bindPreview(progress);
        }

        /**
         * The status button and the whole cell share one click listener, so a tap anywhere on the
         * cell acts the same.
         */
        private void initViews(View convertView) {
            icon = (ImageView) convertView.findViewById(R.id.download_item_Icon);
            nameView = (TextView) convertView.findViewById(R.id.download_item_Name);
            statusView = (UIFontDownloadRoundTextView) convertView
                    .findViewById(R.id.tv_download_item_Status);
            sizeView = (TextView) convertView.findViewById(R.id.download_item_Size);

            statusView.setOnClickListener(clickListener);
            convertView.setOnClickListener(clickListener);
            statusView.setColor(ColorUtil.getStatusColor());
            ColorUtil.applyTextColor(nameView);
            ColorUtil.applyTextColorAlpha(sizeView, 0.35f);
        }

        /**
         * Called from onDownloadStatus. It recomputes progress from downloaded and total, and
         * turns state -1 into 1 once any progress exists.
         */
        private void updateProgress() {
            double progress = DownloadTask.calcProgress(this.item.task.downloaded,
                    this.item.task.total);

            if (this.item.task.state == 5) {
                progress = 100;
            } else {
                if (this.item.task.state == -1 && progress > 0) {
                    this.item.task.state = 1;
                }
            }
            // isFontInUse runs twice here, and each call can update cnFontName and enFontName for
            // page 0.
            statusView.setState(this.item.task.state, progress, "progressText", isFontInUse(item, position));
            if (isFontInUse(item, position)) {
                sizeView.setVisibility(View.GONE);
            } else {
                if (this.item.task.state == 4) {
                    sizeView.setVisibility(View.GONE);
                } else if (this.item.task.state == 1
                        || this.item.task.state == 3) {
                    // Progress is scaled by 100 for display; for example, 0.25 prints as "25.0%".
                    sizeView.setText(String.format("%.1f%%", progress * 100));
                    sizeView.setVisibility(View.VISIBLE);
                } else {
                    // When sizeText is empty the label is hidden here, whereas bindPreview leaves
                    // it as it was.
                    if (!TextUtils.isEmpty(this.item.sizeText)) {
                        sizeView.setText(this.item.sizeText);
                        sizeView.setVisibility(View.VISIBLE);
                    } else {
                        sizeView.setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * Decodes the family from the font file and saves it for the page. If decoding throws, the
         * error is logged, nothing is saved and the family stays empty, so DEFAULT_FONT_NAME is
         * selected instead.
         */
        private void saveFont(String filePath, int index) {
            FontNameDecoder decoder = new FontNameDecoder();
            String family = "";
            try {
                family = decoder.decode(filePath);
                FontManager.getInstance().saveFontName(family, filePath, index);
            } catch (Exception e) {
                LOG.e(e);
            }
            if (TextUtils.isEmpty(family)) {
                family = DEFAULT_FONT_NAME;
            }
            onFontSelected(family, index);
        }

        /**
         * The first string of the previewJson array is the preview image URL; with no URL, or when
         * loading fails, the name text is shown instead.
         */
        private void bindPreview(double progress) {
            ArrayList<String> list = new ArrayList<>();
            if (!TextUtils.isEmpty(item.previewJson)) {
                try {
                    JSONArray array = new JSONArray(item.previewJson);
                    for (int j = 0, size = array.length(); j < size; ++j) {
                        list.add(array.optString(j));
                    }
                } catch (JSONException e) {
                    LOG.e("previewImg json exception");
                }
            }
            String previewUrl = list.size() > 0 ? list.get(0) : "";
            // The URL is kept as the icon tag so that a late response for an earlier binding of
            // this recycled view can be recognised and ignored.
            icon.setTag(previewUrl);
            if (TextUtils.isEmpty(previewUrl)) {
                icon.setVisibility(View.GONE);
                nameView.setVisibility(View.VISIBLE);
                nameView.setText(item.name);
            } else {
                final String finalPreviewUrl = previewUrl;
                ImageListener listener = new ImageListener() {
                    @Override
                    public void onErrorResponse(ErrorVolley errorVolley) {
                        icon.setVisibility(View.GONE);
                        nameView.setVisibility(View.VISIBLE);
                        nameView.setText(item.name);
                    }

                    @Override
                    public void onResponse(ImageContainer imageContainer, boolean isImmediate) {
                        String filePath = (String) icon.getTag();
                        // The bitmap is applied only if it is valid, its cache key is the
                        // requested URL, and the view's current tag still holds that URL.
                        if (!BitmapUtil.isInvalid(imageContainer.mBitmap)
                                && imageContainer.mCacheKey.equals(finalPreviewUrl)
                                && filePath.equals(imageContainer.mCacheKey)) {
                            BitmapDrawable bd = new BitmapDrawable(icon.getResources(),
                                    imageContainer.mBitmap);
                            icon.setImageDrawable(ColorUtil.tintDrawable(bd));
                            icon.setVisibility(View.VISIBLE);
                            icon.postInvalidate();
                            nameView.setVisibility(View.GONE);
                        }
                    }
                };

                VolleyLoader.getInstance().get(previewUrl, finalPreviewUrl, listener);
            }

            statusView.setState(item.task.state, progress, "progressText", isFontInUse(item, position));
            // While the status shows the in-use text, the name is capped at 100 dp, presumably to
            // leave room for the wider status.
            if (getResources().getString(R.string.skin_list_useing).equals(statusView.getStatusText())) {
                nameView.setMaxWidth(Util.dipToPixel2(100));
            } else {
                nameView.setMaxWidth(Integer.MAX_VALUE);
            }

            if (isFontInUse(item, position)) {
                sizeView.setVisibility(View.GONE);
            } else {
                if (item.task.state == 4) {
                    sizeView.setVisibility(View.GONE);
                } else if (item.task.state == 1
                        || item.task.state == 3) {
                    sizeView.setText(String.format("%.1f%%", progress * 100));
                    sizeView.setVisibility(View.VISIBLE);
                } else {
                    // An empty sizeText leaves the label in the VISIBLE state that bindItem set.
                    if (!TextUtils.isEmpty(item.sizeText)) {
                        sizeView.setVisibility(View.VISIBLE);
                        sizeView.setText(item.sizeText);
                    }
                }
            }
            // The follow entry shows the name of the Chinese font in use, as captured by the
            // latest page-0 isFontInUse match.
            if (FOLLOW_CN_FONT_NAME.equals(item.name)) {
                item.displayName = cnFontName;
            }
        }
    }

    /**
     * Handles FontDownloader results: 0 only hides the progress dialog, 5 refills the page's
     * adapter and sets the KEY_FONT_LIST flag, and other codes are ignored.
     */
    public class FileDownloadListener implements FontDownloader.FontLoadListener {
        public int fontType;

        private FileDownloadListener(int fontType) {
            this.fontType = fontType;
        }

        @Override
        public void onLoadFinish(int result, ArrayList<FontItem> fontItems) {
            if (result == 0) {
                // The work is posted to the main-looper handler because it touches the progress
                // dialog and the adapters.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        APP.hideProgressDialog();
                    }
                });
            } else if (result == 5) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (fontType == 0) {
                            // buildFontList takes the page index, and fontType here already holds
                            // 0 or 1.
                            systemAdapter.setItems(buildFontList(fontType));
                            systemAdapter.notifyDataSetChanged();
                        } else {
                            if (fontType == 1) {
                                followAdapter.setItems(buildFontList(fontType));
                                followAdapter.notifyDataSetChanged();
                            }
                        }
                        SPHelperTemp.getInstance().setBoolean("KEY_FONT_LIST", true);
                        APP.hideProgressDialog();
                    }
                });
            }
        }

    }

    public interface OnFontFamilyChangedListener {
        void onFontFamilyChanged(String fontFamily, int index);
    }

    /**
     * Pages are the two grids built in build. Every instantiateItem call also starts a font load,
     * so the list reloads whenever the pager creates the page again.
     */
    public class TabAdapter extends PagerAdapter {
        public List<ViewGroup> pages;

        public void changeDataAndNotifyChanged(List<ViewGroup> mListViews) {
            this.pages = mListViews;
            notifyDataSetChanged();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Ignores positions beyond the current page list.
            if (position < pages.size()) {
                container.removeView(pages.get(position));
            }
        }

        @Override
        public int getCount() {
            return pages == null ? 0 : pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return getResources().getString(R.string.font_cn);
            } else if (position == 1) {
                return getResources().getString(R.string.font_en);
            }
            return "";
        }

        /**
         * Returns null for an index outside the page list; onDownloadStatus relies on this.
         */
        public ViewGroup getSubListView(int position) {
            if (position < pages.size()) {
                return pages.get(position);
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewGroup viewGroup = pages.get(position);
            container.addView(viewGroup);
            startFontLoad(position);
            return viewGroup;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    /**
     * An empty family is ignored. Choosing the follow entry on page 1 resolves to the current
     * Chinese family. When page 0 changes while English follows, page 1 is notified first so
     * English keeps following. For example, with English following and "X" chosen on page 0, the
     * listener gets ("X", 1) and then ("X", 0).
     */
    private void onFontSelected(String family, int index) {
        if (TextUtils.isEmpty(family)) {
            return;
        }
        if (index == 1 && family.equals(FOLLOW_CN_FONT_NAME)) {
            family = getCurrentFontFamily(0);
        }
        if (index == 0 && FOLLOW_CN_FONT_NAME.equals(getCurrentFontFamily(1))) {
            notifyFontFamilyChanged(family, 1);
        }
        BEvent.event("mu050102", family);
        notifyFontFamilyChanged(family, index);
        if (index == 0 && systemAdapter != null) {
            systemAdapter.notifyDataSetChanged();
        } else if (index == 1 && followAdapter != null) {
            followAdapter.notifyDataSetChanged();
        }
        // A page-0 change also refreshes page 1, because the follow entry's displayName and in-use
        // state depend on the Chinese font.
        if (index == 0 && followAdapter != null) {
            followAdapter.notifyDataSetChanged();
        }
    }

    private void notifyFontFamilyChanged(String family, int index) {
        if (fontFamilyListener != null) {
            fontFamilyListener.onFontFamilyChanged(family, index);
        }
    }

    /**
     * FontManager's map is read as family to file path and turned around to file path to family;
     * if two families share a path, the later entry wins. The result is empty rather than null
     * when nothing is registered.
     */
    private ArrayMap<String, String> buildReverseMap(int index) {
        ArrayMap<String, String> fontNameMap = FontManager.getInstance().getFontMap(index);
        ArrayMap<String, String> systemMap = new ArrayMap<>();
        if (fontNameMap != null && !fontNameMap.isEmpty()) {
            for (Map.Entry<String, String> entry : fontNameMap.entrySet()) {
                systemMap.put(entry.getValue(), entry.getKey());
            }
        }
        return systemMap;
    }

    /**
     * Page 0 falls back to DEFAULT_FONT_NAME when the config is empty. Page 1 returns
     * FOLLOW_CN_FONT_NAME when the English family is empty or equals the Chinese one; for example,
     * with Chinese "A" and English "A" it returns the follow name.
     */
    private String getCurrentFontFamily(int index) {
        String family;
        if (index == 0) {
            family = ConfigMgr.getInstance().getReadConfig().mFontFamily;
            if (TextUtils.isEmpty(family)) {
                family = DEFAULT_FONT_NAME;
            }
        } else {
            family = ConfigMgr.getInstance().getReadConfig().mFontEnFamily;
            String cnfamily = getCurrentFontFamily(0);
            if (TextUtils.isEmpty(family) || family.equals(cnfamily)) {
                family = FOLLOW_CN_FONT_NAME;
            }
        }
        return family;
    }

    /**
     * Redraws both grids, for example after a colour mode change; adapters exist only after build.
     */
    public void changeMode() {
        followAdapter.notifyDataSetChanged();
        systemAdapter.notifyDataSetChanged();
    }

    /**
     * Bound to the main looper so that download callbacks can update views from any thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Order matters: setNeedBottomShow comes before super.build, and init runs before the grids
     * are made because the adapters take the lists it builds and the column count reads
     * mIsScreenPortrait.
     */
    @Override
    public void build(int aPopID) {
        setNeedBottomShow(true);
        super.build(aPopID);
        enableAnimation();
        init();
        ViewGroup root = (ViewGroup) mInflater.inflate(R.layout.pop_read_font_list, null);
        tabStrip = (SlidingTabStrip) root.findViewById(R.id.sliding_tab);
        tabStrip.setTabColor(ColorUtil.getTabColor());
        viewPager = (ZYViewPager) root.findViewById(R.id.view_pager);
        mIvBack = (ImageView) root.findViewById(R.id.iv_close);
        mIvBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                close();
            }
        });
        tabAdapter = new TabAdapter();
        pageViews = new ArrayList<>();
        View view = root.findViewById(R.id.view_line);

        //中文字体列表
        systemGrid = new GridView(PluginRely.getAppContext());
        systemGrid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        systemGrid.setCacheColorHint(0);
        systemGrid.setSelector(new ColorDrawable(0));
        systemGrid.setVerticalScrollBarEnabled(false);
        // Two columns in portrait, three in landscape.
        systemGrid.setNumColumns(mIsScreenPortrait ? 2 : 3);
        systemGrid.setVerticalScrollBarEnabled(false);
        systemGrid.setHorizontalScrollBarEnabled(false);
        systemGrid.setScrollingCacheEnabled(false);
        systemGrid.setFadingEdgeLength(0);
        systemGrid.setScrollbarFadingEnabled(false);

        systemGrid.setOverScrollMode(View.OVER_SCROLL_NEVER);
        systemGrid.setClipToPadding(false);
        systemGrid.setPadding(0, gridPadding, 0, gridPadding);
        systemAdapter = new FontAdapter(0);
        systemAdapter.setItems(systemFonts);
        systemGrid.setAdapter(systemAdapter);
        pageViews.add(systemGrid);
        //英文字体列表
        followGrid = new GridView(APP.getAppContext());
        followGrid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        followGrid.setCacheColorHint(0);
        followGrid.setSelector(new ColorDrawable(0));
        followGrid.setVerticalScrollBarEnabled(false);
        followGrid.setNumColumns(this.mIsScreenPortrait ? 2 : 3);
        followGrid.setVerticalScrollBarEnabled(false);
        followGrid.setHorizontalScrollBarEnabled(false);
        followGrid.setScrollingCacheEnabled(false);
        followGrid.setFadingEdgeLength(0);
        followGrid.setScrollbarFadingEnabled(false);
        followGrid.setOverScrollMode(View.OVER_SCROLL_NEVER);
        followGrid.setClipToPadding(false);
        followGrid.setPadding(0, gridPadding, 0, gridPadding);
        followAdapter = new FontAdapter(1);
        followAdapter.setItems(followFonts);
        followGrid.setAdapter(followAdapter);
        pageViews.add(followGrid);
        // Pages are set before the adapter is attached to the pager, and the tab strip is bound
        // only after that so it sees both pages.
        tabAdapter.changeDataAndNotifyChanged(pageViews);
        viewPager.setAdapter(tabAdapter);
        tabStrip.setViewPager(viewPager);
        tabStrip.setOnTabClickListener(new SlidingTabStrip.OnTabClickListener() {
            
            @Override
            public void onTabClick(int position) {
                viewPager.setCurrentItem(position);
            }
        });
        tabStrip.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int index) {
                currentPage = index;
            }
        });
        addButtom(root);
        int currentItem = 0;
        // Always opens on the Chinese page.
        viewPager.setCurrentItem(currentItem);

        // Pager height is 260 dp in portrait and 130 dp in landscape.
        viewPager.getLayoutParams().height = Util.dipToPixel2(mIsScreenPortrait ? 260 : 130);

        ColorUtil.applyBackground(root);
        ColorUtil.applyIconColor(mIvBack);
        ColorUtil.applyTextColor((TextView) root.findViewById(R.id.iv_title));
        view.setBackgroundColor(ColorUtil.getColorWithAlpha(0.1f));
    }

    /**
     * Builds both page lists and caches the orientation; build calls this before creating the
     * grids.
     */
    public void init() {
        systemFonts = buildFontList(0);
        followFonts = buildFontList(1);
        mIsScreenPortrait = isScreenPortrait();
    }

    /**
     * Only font downloads of types 1 and 7 pass. Only cells currently attached to a grid are
     * scanned; the first holder whose file path matches is refreshed and the search stops, and
     * other cells pick up the new state when getView binds them again.
     */
    public void onDownloadStatus(FontItem item) {
        if (item != null && item.type != 1
                && item.type != 7) {
            return;
        }
        int count = tabAdapter.getCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                ViewGroup parent = tabAdapter.getSubListView(i);
                if (parent != null) {
                    int childCount = parent.getChildCount();
                    for (int j = 0; j < childCount; j++) {
                        View childAt = parent.getChildAt(j);
                        Object tag = childAt.getTag();
                        if (tag != null && tag instanceof Holder) {
                            Holder holder = (Holder) tag;
                            if (holder.item != null
                                    && holder.item.task.filePath.equals(item.task.filePath)) {
                                holder.updateProgress();
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * newName is not read; both grids are simply redrawn.
     */
    public void changeVoiceSuccess(String newName) {
        followAdapter.notifyDataSetChanged();
        systemAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces any earlier listener; only one listener is kept at a time.
     */
    public void setOnFontFamilyChangedListener(OnFontFamilyChangedListener listener) {
        this.fontFamilyListener = listener;
    }
}

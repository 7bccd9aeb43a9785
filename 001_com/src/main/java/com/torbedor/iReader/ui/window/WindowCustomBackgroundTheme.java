/*
 * Bottom-panel window for editing the custom "theme_user" reading theme: the user picks a font
 * colour and a background, which can be a plain colour or a preset theme's image. setWindowInfo
 * must run before build, because computeSizes reads the available size and column choice it
 * stores. build reads the active day theme into backColor, fontColor, backgroundPath and
 * useBackgroundImage, then fills the swatch lists and builds the swatch rows. Each swatch tap
 * updates those fields, writes them into the "theme_user" DayThemeSettings and notifies the
 * OnViewClickListener. If themeChanged is set, closing copies the same fields into the
 * UserThemeSettings store.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.SortableItem;
import com.torbedor.iReader.read.Config.DayThemeSettings;
import com.torbedor.iReader.read.Config.UserThemeSettings;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.ui.extension.view.ImageStyleView;

import permission.PermissionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WindowCustomBackgroundTheme extends WindowBase implements View.OnClickListener {
    private TextView addImageButton;
    private View resetButton;
    private View backButton;
    /**
     * Font swatch colours in display order: colours from the preset themes come first, then the
     * colours from the custom_color_font_array resource.
     */
    private List<Integer> fontColors;
    /**
     * Mixed list: each preset theme adds its DayThemeSettings object, and each colour from the
     * custom_color_bg_array resource adds an Integer; the build and select code branch on the
     * element type.
     */
    private List<Object> backColors;
    private HorizontalScrollView fontColorScroll;
    private HorizontalScrollView backColorScroll;
    private ViewGroup fontColorLayout;
    private ViewGroup backColorLayout;
    private View fontColorText;
    private View backgroundText;
    private int backColor, fontColor;
    private int fontColorIndex, backColorIndex;
    private OnViewClickListener viewClickListener;
    private String backgroundPath;
    /**
     * Set by any swatch tap, by resetCurrentTheme, and by layoutControls when the custom style is
     * active with no stored overrides; onCloseAnimation copies to the user store only when it is
     * true.
     */
    private boolean themeChanged = false;
    private boolean useBackgroundImage = false;
    private boolean canAddBackground;
    private SortableItem customSummary;
    /**
     * Number of swatch rows per list, 1 or 2; computeSizes overwrites this default.
     */
    private int columnCount = 2;
    private int availableHeight;
    private int itemSize, itemSpacing, itemLeftMargin;
    private int rowBottomMargin;
    private boolean useTwoColumns;
    private int availableWidth;

    public WindowCustomBackgroundTheme(Context context) {
        super(context);
        initLists();
    }

    public WindowCustomBackgroundTheme(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLists();
    }

    public WindowCustomBackgroundTheme(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLists();
    }

    private void initLists() {
        fontColors = new ArrayList<Integer>();
        backColors = new ArrayList<Object>();
    }

    @Override
    public void build(int anchor) {
        super.build(anchor);
        enableAnimation();
        ViewGroup bodyView = (ViewGroup) mInflater.inflate(R.layout.window_theme_setting, null);
        addImageButton = (TextView) bodyView.findViewById(R.id.window_theme_setting_add_btn);
        resetButton = bodyView.findViewById(R.id.window_theme_setting_reset_btn);
        backButton = bodyView.findViewById(R.id.window_theme_setting_back);
        fontColorLayout = (ViewGroup) bodyView.findViewById(R.id.window_theme_font_color_layout);
        backColorLayout = (ViewGroup) bodyView.findViewById(R.id.window_theme_back_color_layout);
        fontColorScroll = (HorizontalScrollView) bodyView.findViewById(R.id.window_theme_font_color_scrollview);
        backColorScroll = (HorizontalScrollView) bodyView.findViewById(R.id.window_theme_background_scrollview);
        fontColorText = bodyView.findViewById(R.id.window_theme_font_color_text);
        backgroundText = bodyView.findViewById(R.id.window_theme_background_text);
        setCurrentTheme();
        loadThemes();
        computeSizes();
        buildFontColorViews();
        buildBackColorViews();
        layoutControls();
        // Deferred with post so the scroll views have measured their rows before scrolling;
        // scrolling earlier could act on zero widths.
        post(new Runnable() {
            @Override
            public void run() {
                scrollToSelected(fontColorScroll, fontColors, fontColorIndex);
                scrollToSelected(backColorScroll, backColors, backColorIndex);
            }
        });
        backButton.setOnClickListener(this);
        addImageButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        bodyView.setPadding(DisplayUtil.getLeftPadding(), 0, 0, 0);
        addButtom(bodyView);
    }

    /**
     * Must be called before build; computeSizes reads all four values.
     */
    public void setWindowInfo(boolean useTwoColumns, boolean canAddBackground, int availableWidth, int availableHeight) {
        this.useTwoColumns = useTwoColumns;
        this.canAddBackground = canAddBackground;
        this.availableWidth = availableWidth;
        this.availableHeight = availableHeight;
    }

    /**
     * Reloads the active day theme and refreshes the background and add-image selection, but
     * leaves the font swatches unchanged; it marks the theme changed so closing writes to the user
     * store.
     */
    public void resetCurrentTheme() {
        setCurrentTheme();
        updateBackgroundSelect();
        updateAddImageBtnSelect();
        themeChanged = true;
    }

    public void setCurrentTheme() {
        DayThemeSettings settings = DayThemeSettings.loadDayTheme(ConfigMgr.getInstance().getReadConfig().mUseTheme);
        useBackgroundImage = settings.dayUseBgImage;
        fontColor = settings.dayFontColor;
        backColor = settings.dayBgColor;
        backgroundPath = settings.dayBgImagePath;
    }

    /**
     * The short side sets the swatch size. Above 600 dp the lists always use one row each.
     * Example: short side 1080 px at density 3 is 360 dp; itemSize = 84 px (7.8%, under the 42 dp
     * cap); itemSpacing = 84 × 0.067 / 0.078 ≈ 72 px; itemLeftMargin = 84 × 0.09 / 0.078 ≈ 96 px.
     */
    private void computeSizes() {
        int shortSize = Math.min(availableWidth, availableHeight);
        float density = getResources().getDisplayMetrics().density;
        if (shortSize / density > 600) {
            columnCount = 1;
            rowBottomMargin = Util.dipToPixel(getResources(), 18);
        } else {
            rowBottomMargin = Util.dipToPixel(getResources(), 15);
            columnCount = useTwoColumns ? 2 : 1;
        }
        itemSize = (int) (shortSize * 0.078f);
        itemSize = Math.min(itemSize, Util.dipToPixel(getResources(), 42));
        itemSpacing = (int) (itemSize * 0.067f / 0.078f);
        itemLeftMargin = (int) (itemSize * 0.09f / 0.078f);
    }

    /**
     * Rebuilds both lists from scratch, so calling it again does not duplicate entries; the theme
     * part follows the map's iteration order.
     */
    private void loadThemes() {
        fontColors.clear();
        backColors.clear();
        Map<String, SortableItem> themes = ConfigMgr.getInstance().getThemes();
        if (themes != null) {
            for (Map.Entry<String, SortableItem> entry : themes.entrySet()) {
                SortableItem summary = entry.getValue();
                // Themes without a thumb path get no swatch.
                if (TextUtils.isEmpty(summary.thumbPath)) {
                    continue;
                }
                // The user theme is kept as customSummary, which is passed to every listener
                // callback, and never becomes a swatch itself.
                if (summary.thumbPath.startsWith("theme_user")) {
                    customSummary = summary;
                    continue;
                }
                DayThemeSettings settings = DayThemeSettings.loadDayTheme(summary.thumbPath);
                fontColors.add(settings.dayFontColor);
                backColors.add(settings);
            }
        }
        int[] fontArray = APP.getResources().getIntArray(R.array.custom_color_font_array);
        int[] backArray = APP.getResources().getIntArray(R.array.custom_color_bg_array);
        for (int color : fontArray) {
            fontColors.add(color);
        }
        for (int color : backArray) {
            backColors.add(color);
        }
    }

    /**
     * Returns null when the settings do not use an image; otherwise it returns whatever
     * VolleyLoader has for the path, and the caller falls back to the plain colour if that is
     * null.
     */
    private Bitmap loadBackgroundBitmap(DayThemeSettings settings) {
        Bitmap bitmap = null;
        if (settings.dayUseBgImage) {
            bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), settings.dayBgImagePath);
        }
        return bitmap;
    }

    private void buildFontColorViews() {
        // Items per row: the whole list for one row, otherwise ceil(n/2). Example: 13 colours in
        // two rows gives 7, so indices 0–6 go in row 1 and 7–12 in row 2.
        int fontCountPerColumn = columnCount == 1 ? fontColors.size() : fontColors.size() / 2 + fontColors.size() % 2;
        LinearLayout rowLayout = null;
        for (int i = 0; i < fontColors.size(); ++i) {
            int color = fontColors.get(i);
            // A new row starts at every multiple of the per-row count; the loop runs only when the
            // list is non-empty, so the count is at least 1 here.
            if (i == 0 || i % fontCountPerColumn == 0) {
                rowLayout = new LinearLayout(getContext());
                fontColorLayout.addView(rowLayout);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.bottomMargin = rowBottomMargin;
                layoutParams.leftMargin = itemLeftMargin;
                layoutParams.rightMargin = itemSpacing;
                rowLayout.setLayoutParams(layoutParams);
            }
            ImageStyleView fontStyleView = new ImageStyleView(getContext());
            fontStyleView.setColor(color);
            // The colour tag is what the click handler and syncFontColorSelection read back.
            fontStyleView.setTag(color);
            fontStyleView.setType(1);
            // Selection is compared against the read config's current theme font colour, which
            // replaces the value setCurrentTheme put in fontColor. If a colour appears twice, both
            // swatches are marked and fontColorIndex ends on the later one.
            fontColor = ConfigMgr.getInstance().getReadConfig().mRead_Theme.dayFontColor;
            boolean isFontSelected = color == fontColor;
            fontStyleView.setIsSelect(isFontSelected);
            if (isFontSelected) {
                fontColorIndex = i;
            }
            LinearLayout.LayoutParams colorViewLayoutParams = new LinearLayout.LayoutParams(itemSize, itemSize);
            colorViewLayoutParams.rightMargin = itemSpacing;
            fontStyleView.setLayoutParams(colorViewLayoutParams);
            fontStyleView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a listener the tap does nothing, so the selection does not change
                    // either.
                    if (viewClickListener != null) {
                        // Clears every swatch in every row except the tapped one, because
                        // selection spans both rows.
                        for (int i = 0; i < fontColorLayout.getChildCount(); i++) {
                            ViewGroup viewGroup = (ViewGroup) fontColorLayout.getChildAt(i);
                            for (int j = 0; j < viewGroup.getChildCount(); j++) {
                                ImageStyleView item = (ImageStyleView) viewGroup.getChildAt(j);
                                item.setIsSelect(v == item);
                            }
                        }
                        themeChanged = true;
                        fontColor = (Integer) v.getTag();
                        // The user theme is written before the listener runs, so the listener sees
                        // the updated "theme_user" settings.
                        saveUserTheme();
                        viewClickListener.onItemClick(v, OnViewClickListener.TYPE_FONT_COLOR, customSummary);
                    }
                }
            });
            rowLayout.addView(fontStyleView);
        }
    }

    private void buildBackColorViews() {
        // Uses the same ceil(n/2) split as the font rows, so the mixed colour and theme entries
        // share one layout rule.
        int backColorCountPerColumn = columnCount == 1 ? backColors.size() : backColors.size() / 2 + backColors.size() % 2;
        LinearLayout rowLayout = null;
        for (int i = 0; i < backColors.size(); ++i) {
            if (i == 0 || i % backColorCountPerColumn == 0) {
                rowLayout = new LinearLayout(getContext());
                backColorLayout.addView(rowLayout);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.bottomMargin = rowBottomMargin;
                layoutParams.leftMargin = itemLeftMargin;
                layoutParams.rightMargin = itemSpacing;
                rowLayout.setLayoutParams(layoutParams);
            }
            ImageStyleView backStyleView = new ImageStyleView(getContext());
            backStyleView.setType(2);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(itemSize, itemSize);
            layoutParams.rightMargin = itemSpacing;
            backStyleView.setLayoutParams(layoutParams);
            boolean isBackSelected;
            Object tag = backColors.get(i);
            // A plain colour matches only while no image is in use, so a colour swatch and an
            // image swatch are never selected together.
            if (tag instanceof Integer) {
                int backgroundColor = (Integer) tag;
                backStyleView.setColor(backgroundColor);
                backStyleView.setTag(backgroundColor);
                isBackSelected = !useBackgroundImage && backgroundColor == backColor;
            } else {
                DayThemeSettings backColorSettings = (DayThemeSettings) tag;
                int backgroundColor = backColorSettings.dayBgColor;
                Bitmap backgroundBitmap = loadBackgroundBitmap(backColorSettings);
                // A theme whose image could not be loaded behaves exactly like a plain colour
                // swatch, including its Integer tag.
                if (backgroundBitmap == null) {
                    backStyleView.setColor(backgroundColor);
                    backStyleView.setTag(backgroundColor);
                    isBackSelected = !useBackgroundImage && backgroundColor == backColor;
                } else {
                    backStyleView.setBitmap(backgroundBitmap, true);
                    // Image swatches keep the whole settings object as their tag, so a tap can
                    // read the path and the fallback colour.
                    backStyleView.setTag(backColorSettings);
                    isBackSelected = useBackgroundImage
                            && backColorSettings.dayBgImagePath.equals(backgroundPath);
                }
            }
            backStyleView.setIsSelect(isBackSelected);
            if (isBackSelected) {
                backColorIndex = i;
            }
            backStyleView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cleared before the listener check, so any background tap deselects the
                    // add-image button even when no listener is set.
                    addImageButton.setSelected(false);
                    if (viewClickListener != null) {
                        for (int i = 0; i < backColorLayout.getChildCount(); i++) {
                            ViewGroup viewGroup = (ViewGroup) backColorLayout.getChildAt(i);
                            for (int j = 0; j < viewGroup.getChildCount(); j++) {
                                ImageStyleView item = (ImageStyleView) viewGroup.getChildAt(j);
                                item.setIsSelect(v == item);
                            }
                        }
                        Object tag = v.getTag();
                        if (tag instanceof Integer) {
                            int backgroundColor = (Integer) tag;
                            useBackgroundImage = false;
                            backColor = backgroundColor;
                        } else {
                            DayThemeSettings backColorSettings = (DayThemeSettings) tag;
                            useBackgroundImage = true;
                            backgroundPath = backColorSettings.dayBgImagePath;
                            // A zero colour in the theme keeps the previous backColor, so the
                            // image keeps the last real colour as its fallback.
                            if (backColorSettings.dayBgColor != 0) {
                                backColor = backColorSettings.dayBgColor;
                            }
                        }
                        themeChanged = true;
                        saveUserTheme();
                        viewClickListener.onItemClick(v, OnViewClickListener.TYPE_BACK_COLOR, customSummary);
                    }
                }
            });
            rowLayout.addView(backStyleView);
        }
    }

    /**
     * Called by the reset button with the stored user values. It re-marks both swatch lists and
     * the add-image button and scrolls each list to its match, but it does not set themeChanged.
     */
    public void resetTheme(boolean useBackgroundImage, String path, int backgroundColor, int fontColor) {
        this.useBackgroundImage = useBackgroundImage;
        this.backgroundPath = path;
        this.backColor = backgroundColor;
        this.fontColor = fontColor;
        syncFontColorSelection();
        updateBackgroundSelect();
        updateAddImageBtnSelect();
        scrollToSelected(fontColorScroll, fontColors, fontColorIndex);
        scrollToSelected(backColorScroll, backColors, backColorIndex);
    }

    /**
     * Walks the rows in order, so the running index equals the position in fontColors. If nothing
     * matches, fontColorIndex keeps its old value.
     */
    private void syncFontColorSelection() {
        int index = -1;
        for (int i = 0; i < fontColorLayout.getChildCount(); i++) {
            ViewGroup viewGroup = (ViewGroup) fontColorLayout.getChildAt(i);
            for (int j = 0; j < viewGroup.getChildCount(); j++) {
                ImageStyleView item = (ImageStyleView) viewGroup.getChildAt(j);
                int color = (Integer) item.getTag();
                boolean isSelect = color == fontColor;
                item.setIsSelect(isSelect);
                if (isSelect) {
                    fontColorIndex = ++index;
                } else {
                    index++;
                }
            }
        }
    }

    /**
     * Uses the same matching rules as buildBackColorViews, so the flat index lines up with
     * backColors; if nothing matches, backColorIndex keeps its previous value.
     */
    public void updateBackgroundSelect() {
        int index = -1;
        for (int i = 0; i < backColorLayout.getChildCount(); i++) {
            ViewGroup viewGroup = (ViewGroup) backColorLayout.getChildAt(i);
            for (int j = 0; j < viewGroup.getChildCount(); j++) {
                ImageStyleView item = (ImageStyleView) viewGroup.getChildAt(j);
                boolean isSelect;
                Object tag = item.getTag();
                if (tag instanceof Integer) {
                    int color = (Integer) tag;
                    isSelect = !useBackgroundImage && color == backColor;
                } else {
                    DayThemeSettings backColorSettings = (DayThemeSettings) tag;
                    isSelect = useBackgroundImage
                            && backColorSettings.dayBgImagePath.equals(backgroundPath);
                }
                item.setIsSelect(isSelect);
                if (isSelect) {
                    backColorIndex = ++index;
                } else {
                    index++;
                }
            }
        }
    }

    /**
     * Scrolls using the selected item's position within its own row. With one row it computes an
     * absolute target: for itemSize 84 and spacing 72, index 8 gives 156 × 3 = 468; the last of 13
     * gives 156 × 7 − 42 = 1050. It then subtracts the current scroll, because smoothScrollBy is
     * relative.
     */
    private void scrollToSelected(HorizontalScrollView scrollView, List list, int selectedIndex) {
        int fontCountPerColumn;
        if (columnCount == 1) {
            fontCountPerColumn = list.size();
        } else {
            fontCountPerColumn = list.size() / 2 + list.size() % 2;
        }
        // only scroll when the selected item lies beyond the first visible items of its row
        int lastItem4Show = 6, indexInColumn = selectedIndex % fontCountPerColumn;
        if (indexInColumn > lastItem4Show - 1) {
            int scrollWidth;
            if (columnCount == 1) {
                scrollWidth = itemSize + itemSpacing;
                int allScrollWidth = scrollWidth * (indexInColumn - (lastItem4Show - 1));
                // For the last item the target is pulled back by half a swatch.
                if (indexInColumn == fontCountPerColumn - 1) {
                    allScrollWidth -= itemSize / 2;
                }
                scrollWidth = allScrollWidth - scrollView.getScrollX();
            } else {
                // With two rows the list always scrolls by a fixed six items, whatever the exact
                // index.
                scrollWidth = lastItem4Show * (itemSize + itemSpacing);
            }
            scrollView.smoothScrollBy(scrollWidth, 0);
        } else {
            scrollView.smoothScrollTo(0, 0);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            close();
        } else if (v == addImageButton) {
            // The listener is notified only when requestStoragePermission returns true and a
            // listener is set.
            if (PermissionUtils.requestStoragePermission(
                    APP.getCurrActivity()) && viewClickListener != null) {
                viewClickListener.onViewClick(v, OnViewClickListener.TYPE_ADD_BACKGROUND, customSummary);
            }
        } else if (v == resetButton) {
            UserThemeSettings userThemeSettings = ConfigMgr.getInstance().getConfig_UserStore();
            // Nothing is stored to restore, so the tap does nothing; layoutControls also disables
            // the button in this case.
            if (!userThemeSettings.hasUserOverrides()) {
                return;
            }
            resetTheme(userThemeSettings.useBgImage,
                    userThemeSettings.bgImagePath,
                    userThemeSettings.bgColor,
                    userThemeSettings.fontColor);
            // Copies the restored values into the "theme_user" settings so they match the swatches
            // just re-marked.
            saveUserTheme();
            if (viewClickListener != null) {
                viewClickListener.onViewClick(v, OnViewClickListener.TYPE_RESET, customSummary);
            }
        }
    }

    public void setOnViewClickListener(OnViewClickListener listener) {
        viewClickListener = listener;
    }

    private void layoutControls() {
        // The reset button is enabled only when the user store holds overrides.
        if (ConfigMgr.getInstance().getConfig_UserStore().hasUserOverrides()) {
            resetButton.setEnabled(true);
        } else {
            resetButton.setEnabled(false);
            // With no stored overrides but the custom style active, the current values are flagged
            // for saving to the user store on close.
            if (isCustomStyle()) {
                themeChanged = true;
            }
        }
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) addImageButton.getLayoutParams();
        layoutParams.leftMargin = itemLeftMargin;
        addImageButton.setLayoutParams(layoutParams);
        layoutParams = (LinearLayout.LayoutParams) fontColorText.getLayoutParams();
        layoutParams.topMargin = rowBottomMargin;
        layoutParams.bottomMargin = rowBottomMargin;
        fontColorText.setLayoutParams(layoutParams);
        layoutParams = (LinearLayout.LayoutParams) backgroundText.getLayoutParams();
        layoutParams.topMargin = rowBottomMargin;
        layoutParams.bottomMargin = rowBottomMargin;
        backgroundText.setLayoutParams(layoutParams);
        updateAddImageBtnSelect();
    }

    public void updateAddImageBtnSelect() {
        // Selected only for a user-picked image: an empty path or one under "/assets/" counts as a
        // bundled default.
        if (useBackgroundImage && !isDefaultBackground(backgroundPath)) {
            addImageButton.setSelected(true);
        } else {
            addImageButton.setSelected(false);
        }
    }

    @Override
    public void onCloseAnimation() {
        // Saves before super.onCloseAnimation, so the store holds the choices before the close
        // continues.
        if (themeChanged) {
            saveUserStore();
        }
        super.onCloseAnimation();
    }

    /**
     * Writes the four working values into the UserThemeSettings store, which the reset button
     * later reads back.
     */
    private void saveUserStore() {
        UserThemeSettings userThemeSettings = ConfigMgr.getInstance().getConfig_UserStore();
        userThemeSettings.setFontColor(fontColor);
        userThemeSettings.setUseBgImage(useBackgroundImage);
        userThemeSettings.setBgImagePath(backgroundPath);
        userThemeSettings.setBgColor(backColor);
    }

    /**
     * Writes the four working values into the "theme_user" DayThemeSettings.
     */
    private void saveUserTheme() {
        DayThemeSettings settings = DayThemeSettings.loadDayTheme("theme_user");
        settings.setDayUseBgImage(useBackgroundImage);
        settings.setDayFontColor(fontColor);
        settings.setDayBgColor(backColor);
        settings.setDayBgImagePath(backgroundPath);
    }

    private boolean isDefaultBackground(String bgPath) {
        if (TextUtils.isEmpty(bgPath)) {
            return true;
        }
        return bgPath.contains("/assets/");
    }

    public SortableItem getCustomSummary() {
        return customSummary;
    }

    public boolean isCustomStyle() {
        // Compares the read config's mUseStyle with the user theme's thumb path found by
        // loadThemes.
        return ConfigMgr.getInstance().getReadConfig().mUseStyle.equals(customSummary.thumbPath);
    }

    /**
     * onItemClick reports swatch taps (TYPE_FONT_COLOR, TYPE_BACK_COLOR); onViewClick reports
     * button taps (TYPE_ADD_BACKGROUND, TYPE_RESET). Each call passes the user theme summary.
     */
    public interface OnViewClickListener {
        int TYPE_FONT_COLOR = 1;
        int TYPE_BACK_COLOR = 2;
        int TYPE_ADD_BACKGROUND = 3;
        int TYPE_RESET = 4;

        void onItemClick(View view, int type, SortableItem summary);

        void onViewClick(View view, int type, SortableItem summary);
    }
}

/*
 * Builds and runs the reader's font and style settings panel: a two-page pager with a font-size
 * stepper, a font picker entry, a simplified/traditional toggle, theme tiles, spacing-style tiles
 * and a vertical-layout switch. Callers first supply state through setListener, setSummaryMap,
 * setUserSet, setListenerStyleItem and setSerialBookManager, then call build, which reads that
 * state to set the size range and create the tiles. Taps go through three click listeners that
 * update the selection marks locally and pass the choice on to ListenerFont or
 * StyleChangeListener. Font-size changes are debounced through a Handler so the listener sees one
 * call after a burst of steps. layoutMode and the selected indices are shared between the build
 * code and the click handlers.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.SettingsEventReporter;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.FontManager;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.chapserialbook.ChapSerialBookManager;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.guide.GuideUtil;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.SortableItem;
import com.torbedor.iReader.read.Config.DayThemeSettings;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.ui.extension.view.ImageStyleView;
import com.torbedor.iReader.ui.extension.view.TextViewAutoSize;
import com.torbedor.iReader.ui.extension.view.listener.StyleChangeListener;

import java.util.List;
import java.util.Map;

/**
 * The reader's font and style window. It is a brightness window too: its build puts the brightness
 * panel (set up through init and setListenerBright first) above the font and style panel.
 */
public class WindowReadFont extends WindowReadBright {
    /**
     * Message code used only by fontSizeHandler: scheduleFontSizeChange posts it and handleMessage
     * forwards the current size.
     */
    private static final int               MSG_FONT_SIZE      = 3;
    /**
     * Passed as the second argument of StyleChangeListener.onItemClick so the receiver can tell a
     * theme tap (1) from a style tap (2).
     */
    public static final int CHANGE_THEME = 1;
    public static final int CHANGE_STYLE = 2;

    private BaseBook                       book;
    private ChapSerialBookManager serialBookManager;

    //底部弹出正文类型类
    private WindowReadType readTypeView;
    /**
     * Filled from FontManager during build.
     */
    private List<String>   fontNames;

    /**
     * Flipped by the language button; build seeds it from initialLayoutMode, where 1 means on.
     */
    private boolean        traditionalChinese = false;

    /**
     * Seeded by setListener and stepped by onAjust; kept within minFontSize and maxFontSize only
     * once a step has run.
     */
    private int            fontSize;
    /**
     * Set in build from the screen type and then lowered by 5, so the stepper relies on build
     * having run.
     */
    private int            minFontSize;
    private int            maxFontSize;

    /**
     * Zero-based child index of the selected theme tile, used by scrollTheme.
     */
    private int            selectedThemeIndex;
    /**
     * Zero-based child index of the selected style tile, used by scrollStyle.
     */
    private int            selectedStyleIndex;

    private ZYViewPager settingPager;
    private TextView       fontSizeText;
    private ImageView      fontSizeMinus;
    private ImageView      fontSizeAdd;
    private View           gotoFontView;
    private AlphaAnimation enterAnimation;
    private ViewGroup      pageIndicator;
    /**
     * Static, so the last pager page shown survives across window instances; build restores it and
     * onPageSelected updates it.
     */
    public static int      gLastItemIndex;
    /**
     * Read once in build: 1 starts the traditional-Chinese toggle in the on state.
     */
    private int            initialLayoutMode;
    /**
     * 0 leaves the vertical-layout switch inert, 1 is horizontal and 2 is vertical; the main
     * constructor overwrites this default.
     */
    private int            layoutMode         = 1;        //layout_mode 横排 竖排
    private TextView       traditionalChineseText;
    private FrameLayout    themeFrame, styleFrame;
    private ViewGroup      themeContainer, styleContainer;
    
    /**
     * Tiles are created in the iteration order of these maps.
     */
    private Map<String, SortableItem> summaryThemes;
    private Map<String, SortableItem> summaryStyles;
    
    /**
     * Read only by getStyle2Layout.
     */
    private Map<String, SortableItem> summaryLayouts;
    private ListenerFont   fontListener;
    private StyleChangeListener styleChangeListener;
    
    private TextViewAutoSize previewSizeView;
    private View themeMoreButton, styleMoreButton;
    private ImageView verticalLayoutButton;
    /**
     * Thumb paths of the theme and style in use, from setUserSet; build compares each item's
     * thumbPath with them to mark the selected tile.
     */
    private String currentThemeKey, currentStyleKey, userSetFont;
    /**
     * The style whose name resolves to the default-style string; captured by addStyleItems and
     * applied when the layout switch is used.
     */
    private SortableItem defaultStyle;
    
    /**
     * A long press on either stepper button starts repeatAdjust; returning true consumes the
     * press, so the plain click handler does not also run.
     */
    private View.OnLongClickListener adjustLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            if (v == fontSizeMinus)
                repeatAdjust(v, -1);
            else if (v == fontSizeAdd)
                repeatAdjust(v, 1);
            return true;
        }

    };

    /**
     * Clamps fontSize + dir into [minFontSize, maxFontSize], shows the result and returns true
     * only when clamping happened. For example, with a max of 60, a size of 59 and dir +1 gives 60
     * and returns false; a further +1 gives 61, which is clamped to 60 and returns true, and the
     * click handler turns that into the "reached max" toast.
     */
    protected boolean onAjust(int dir) {
        boolean reachEdge = false;
        int newFontSize = fontSize + dir;
        if (newFontSize > maxFontSize) {
            newFontSize = maxFontSize;
            reachEdge = true;
        } else if (newFontSize < minFontSize) {
            newFontSize = minFontSize;
            reachEdge = true;
        }
        fontSize = newFontSize;
        showFontSize(fontSize);
        return reachEdge;
    }

    /**
     * Steps once, then re-posts itself every 100 ms while the button stays pressed; after release
     * the listener is notified once through the debounce. During the repeat, hitting an edge only
     * clamps the size and shows no toast.
     */
    private void repeatAdjust(final View pressView, final int dir) {
        onAjust(dir);
        if (pressView.isPressed()) {
            fontSizeHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    repeatAdjust(pressView, dir);
                }
            }, 100);
        } else {
            scheduleFontSizeChange();
        }
    }

    /**
     * Bound to the looper of the thread that creates the window. It acts only on MSG_FONT_SIZE,
     * and only when a listener is set, sending whatever fontSize holds when the message is
     * delivered.
     */
    private Handler fontSizeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_FONT_SIZE && fontListener != null) {
                fontListener.onChangeFontSize(fontSize);
            }
        }
    };

    /**
     * Drops any pending notification before posting a new one 100 ms later, so a burst of taps
     * ends in a single onChangeFontSize call with the final size.
     */
    private void scheduleFontSizeChange() {
        fontSizeHandler.removeMessages(MSG_FONT_SIZE);
        fontSizeHandler.sendEmptyMessageDelayed(MSG_FONT_SIZE, 100);
    }

    private View.OnClickListener mainClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.read_style_language) {
                if (fontListener != null) {
                    // The flag flips before the listener is asked; the colour, selected state and
                    // accessibility text change only if changeLanguage returns true.
                    if (traditionalChinese) {
                        traditionalChinese = false;
                        if (fontListener.changeLanguage(false)) {
                            traditionalChineseText.setTextColor(Color
                                    .parseColor("#999999"));
                            traditionalChineseText.setSelected(false);
                            Util.setContentDesc(traditionalChineseText,
                                    "traditional_chinese/off");
                        }
                    } else {
                        traditionalChinese = true;
                        if (fontListener.changeLanguage(true)) {
                            traditionalChineseText.setTextColor(Color
                                    .parseColor("#e8554d"));
                            traditionalChineseText.setSelected(true);
                            Util.setContentDesc(traditionalChineseText,
                                    "traditional_chinese/on");
                        }
                    }
                }
            } else if (id == R.id.goto_font_textview) {
                BEvent.event("Typeface1");
                fontListener.tryLoadFont();

            } else if (id == R.id.read_style_h_v_layout) {
                // With layoutMode 0 the switch does nothing. From horizontal it moves to vertical;
                // from vertical it only reapplies the default style.
                if (fontListener != null && layoutMode != 0) {
                    if (layoutMode == 1) {
                        // Vertical layout is refused with a toast when free mode shows ads for a
                        // book with a positive id, and silently when the serial manager reports an
                        // inserted chapter; in both cases layoutMode stays 1.
                        if (FreeControl.getInstance().isFreeModeAndShowAd()
                                && book != null
                                && book.getBookItem() != null
                                && book.getBookItem().mBookID > 0) {
                            APP.showToast(getResources().getString(
                                    R.string.free_mode_not_support,
                                    "竖排版"));
                            return;
                        }
                        if (serialBookManager != null
                                && serialBookManager.isChapterInserted()){
                            return;
                        }
                        layoutMode = 2;
                        if (fontListener.changeHVLayout(true)) {
                            verticalLayoutButton.setSelected(true);
                            Util.setContentDesc(verticalLayoutButton,
                                    "vertical_layout/on");
                            // addStyleItems inserts the style tiles at the front of styleContainer
                            // by index, with the vertical button right after them. Stopping two
                            // short of the child count leaves the trailing children alone, the
                            // same bound changeStyleSelected uses.
                            for (int i = 0; i < styleContainer.getChildCount() - 2; i++) {
                                styleContainer.getChildAt(i).setSelected(false);
                            }
                            styleMoreButton.setSelected(false);
                            if (styleChangeListener != null) {
                                // Pushes the default style so vertical layout starts from it.
                                styleChangeListener.onItemClick(defaultStyle, CHANGE_STYLE);
                            }
                        }
                    } else {
                        // Already vertical: nothing happens when no default style was found or the
                        // config already uses it; otherwise the default style is reapplied and the
                        // button is marked again.
                        if (defaultStyle == null || ConfigMgr.getInstance().getReadConfig().mUseStyle.equals(defaultStyle.thumbPath)) {
                            return;
                        }
                        if (styleChangeListener != null) {
                            styleChangeListener.onItemClick(defaultStyle, CHANGE_STYLE);
                        }
                        verticalLayoutButton.setSelected(true);
                        Util.setContentDesc(verticalLayoutButton, "vertical_layout/false");
                        styleMoreButton.setSelected(false);
                    }
                }
            } else if (id == R.id.font_size_minus) {
                // A clamped step shows the limit toast and schedules no notification; any other
                // step is reported through the debounce.
                if (onAjust(-1)) {
                    APP.showToast(R.string.toast_font_reach_min);
                } else
                    scheduleFontSizeChange();
            } else if (id == R.id.font_size_add) {
                if (onAjust(1)) {
                    APP.showToast(R.string.toast_font_reach_max);
                } else
                    scheduleFontSizeChange();
            }
        }
    };

    private View.OnClickListener themeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Tiles and the more button both carry their SortableItem as the tag. The more
            // button's tag is the theme_user item set in addThemeItems, and tapping it leaves the
            // tile marks unchanged.
            SortableItem theme = (SortableItem)v.getTag();
            if(v != themeMoreButton)
                changeThemeSelected(theme);
            // keep the auto-brightness setting across the theme change
            boolean autoBrightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
            if(styleChangeListener != null)
                styleChangeListener.onItemClick(theme, CHANGE_THEME);
            
            // The saved value is restored after the listener has applied the theme, and then the
            // activity re-reads brightness from config; the context must be an ActivityBase.
            ConfigMgr.getInstance().getReadConfig().enableAutoBrightness(autoBrightness);
            ActivityBase act = (ActivityBase)getContext();
            act.setBrightnessToConfig();
        }

    };
    
    private View.OnClickListener styleClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            // Same pattern as the theme listener: the more button only forwards its theme_user
            // item and does not re-mark the tiles.
            SortableItem l = (SortableItem)v.getTag();
            if(v != styleMoreButton)
                changeStyleSelected(l);
            
            if(styleChangeListener != null)
                styleChangeListener.onItemClick(l, CHANGE_STYLE);
        }
        
    };

    /**
     * The only constructor that sets book, readTypeView and both layout modes, all of which build
     * reads.
     */
    public WindowReadFont(Context context, BaseBook book,
            int initialLayoutMode, int layoutMode) {
        super(context);
        this.book = book;
        this.initialLayoutMode = initialLayoutMode;
        this.layoutMode = layoutMode;
        readTypeView = new WindowReadType(context, book);
    }

    public WindowReadFont(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowReadFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * setListener, setSummaryMap, setUserSet and setSerialBookManager should run first, because
     * this method reads fontSize, the maps, the current keys and the serial manager. The
     * brightness panel is built by super before the font panel is inflated.
     */
    public void build(int showDirect) {
        super.build(showDirect);
        enableAnimation();

        ViewGroup mainView = (ViewGroup) mInflater
                .inflate(R.layout.pop_font_style_setting, null);
        
        // Every switch branch replaces these 20/60 seeds; the bounds are lengths in inches
        // converted to pixels, with a wider range on pads.
        minFontSize = 20;
        maxFontSize = 60;
        switch (DeviceInfor.mScreenType) {
            case PHONE:
                minFontSize = Util.inToPixel(APP.getAppContext(), 0.08f);
                maxFontSize = Util.inToPixel(APP.getAppContext(), 0.42f);
                break;
            case PAD:
                minFontSize = Util.inToPixel(APP.getAppContext(), 0.15f);
                maxFontSize = Util.inToPixel(APP.getAppContext(), 0.6f);
                break;
            default:
                minFontSize = Util.inToPixel(APP.getAppContext(), 0.08f);
                maxFontSize = Util.inToPixel(APP.getAppContext(), 0.42f);
                break;
        }

        pageIndicator = (ViewGroup)mainView
                .findViewById(R.id.pop_font_style_setting_tab);

        settingPager = (ZYViewPager)mainView
                .findViewById(R.id.setting_scroll_h);
        // Restores the page last shown by any instance.
        settingPager.setCurrentItem(gLastItemIndex, false);
        settingPager.setPadding(
                DisplayUtil.needsExtraPadding() ? Util.dipToPixel2(10) : 0, 0, 0, 0);
        settingPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                gLastItemIndex = position;
                // The indicator's first two children are read as TextViews. The current page shows
                // its number on the current-page icon, and the other shows a bare dot sized to the
                // drawable's intrinsic size; only positions 0 and 1 change it.
                TextView text1 = (TextView)pageIndicator.getChildAt(0);
                TextView text2 = (TextView)pageIndicator.getChildAt(1);
                Drawable drawable = APP.getResources().getDrawable(
                        R.drawable.menu_page_other_icon);
                if (position == 0) {
                    text1.setText("1");
                    text1.setBackgroundResource(R.drawable.menu_page_curr_icon);

                    text2.setText(null);
                    text2.setBackgroundDrawable(drawable);
                    text2.setWidth(drawable.getIntrinsicWidth());
                    text2.setHeight(drawable.getIntrinsicHeight());
                } else if (position == 1) {
                    text1.setText(null);
                    text1.setBackgroundDrawable(drawable);
                    text1.setWidth(drawable.getIntrinsicWidth());
                    text1.setHeight(drawable.getIntrinsicHeight());

                    text2.setText("2");
                    text2.setBackgroundResource(R.drawable.menu_page_curr_icon);
                }
                // Reports the page exposure with a 1-based page number.
                if (book != null && book.getBookItem() != null) {
                	SettingsEventReporter.showReadingWindowExpose(book.getBookItem().mName, "" + book.getBookItem().mBookID, "" + (position + 1));
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // While the guide flag is pending, every scroll callback with a partial offset
                // sends the guide message through APP.
                if (positionOffset > 0
                        && GuideUtil.needShowGuide("guideOld19")) {
                    Message msg = Message.obtain();
                    msg.what = 910034;
                    APP.sendMessage(msg);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        
        // The read-type section is built into its own container in the inflated view.
        readTypeView.buildView((LinearLayout)mainView.findViewById(R.id.menu_read_type_ll));
        fontNames = FontManager.getInstance().getFontNames();

        // text-size
        minFontSize = (minFontSize - 5) > 0 ? (minFontSize - 5) : 5;
        // minFontSize has just been lowered by 5, falling back to 5 when the result would not be
        // positive: 13 becomes 8, 7 becomes 2, and 5 or less becomes 5.
        fontSizeText = (TextView)mainView
                .findViewById(R.id.font_size_current);

        fontSizeMinus = (ImageView)mainView
                .findViewById(R.id.font_size_minus);
        fontSizeAdd = (ImageView)mainView.findViewById(R.id.font_size_add);
        fontSizeMinus.setOnClickListener(mainClickListener);
        fontSizeAdd.setOnClickListener(mainClickListener);
        fontSizeMinus.setOnLongClickListener(adjustLongClickListener);
        fontSizeAdd.setOnLongClickListener(adjustLongClickListener);
        // Shows the seeded size without clamping it, so a seed outside the range stays on screen
        // until the first step.
        showFontSize(fontSize);

        gotoFontView = mainView.findViewById(R.id.goto_font_textview);
        gotoFontView.setOnClickListener(mainClickListener);
        Util.setContentDesc(gotoFontView, "font_button");

        // initialLayoutMode 1 opens the window with the toggle on.
        traditionalChinese = initialLayoutMode == 1 ? true : false;
        traditionalChineseText = (TextView)mainView
                .findViewById(R.id.read_style_language);
        traditionalChineseText.setOnClickListener(mainClickListener);
        if (traditionalChinese) {
            traditionalChineseText.setSelected(true);
            traditionalChineseText.setTextColor(Color.parseColor("#e8554d"));
            Util.setContentDesc(traditionalChineseText, "traditional_chinese/on");
        } else {
            traditionalChineseText.setSelected(false);
            traditionalChineseText.setTextColor(Color.parseColor("#999999"));
            Util.setContentDesc(traditionalChineseText, "traditional_chinese/off");

        }

        // Theme and style tiles are inserted at the front of these containers, ahead of any
        // children the layout already holds.
        themeContainer = (ViewGroup)mainView.findViewById(R.id.read_Theme);
        styleContainer = (ViewGroup)mainView.findViewById(R.id.read_Style);
        themeMoreButton = mainView.findViewById(R.id.read_Theme_more_cb);
        styleMoreButton = mainView.findViewById(R.id.read_style_more_cb);
        Util.setContentDesc(styleMoreButton, "more_spacing_settings");
        Util.setContentDesc(themeMoreButton, "more_color_settings");

        Context context = getContext();
        addThemeItems(context);
        // Runs after the themes are added and also creates the vertical-layout button.
        addStyleItems(context);
        addButtom(mainView);
    }
    
    /**
     * Creates one ImageStyleView per theme in map order and does nothing when no map was given.
     * Entries with an empty thumbPath are skipped, and theme_user entries are bound to the more
     * button instead of getting a tile.
     */
    private void addThemeItems(Context context){
        // Theme group view
        if (summaryThemes != null) {
        	int index = 0;
            for (java.util.Map.Entry<String, SortableItem> theme : summaryThemes
                    .entrySet()) {
                SortableItem tempTheme = theme.getValue();
                boolean selected = false;
                LOG.I("LOG", "summary:" + tempTheme.name + " " + tempTheme.thumbPath);
                if (tempTheme.thumbPath.equals(currentThemeKey)) {
                    selected = true;
                }
                if (TextUtils.isEmpty(tempTheme.thumbPath))
                    continue;
                boolean temp1 = tempTheme.thumbPath
                        .startsWith("theme_user");
                if (temp1) {
                    themeMoreButton.setTag(tempTheme);
                    themeMoreButton.setSelected(selected);
                    themeMoreButton.setOnClickListener(themeClickListener);
                    continue;
                }

                ImageStyleView themeImage = new ImageStyleView(context);
                DayThemeSettings dayThemeSettings = DayThemeSettings
                        .loadDayTheme(tempTheme.thumbPath);

                // The tile image is looked up in the cache under themeKey. When none is found and
                // the day theme uses a background image, that image is loaded from its path and
                // drawn on the tile. Type 3 and the day background colour are set on every tile.
                Bitmap bitmap = StringUtil.isEmpty(tempTheme.themeKey) ? null
                        : VolleyLoader.getInstance().get(APP.getAppContext(),
                                tempTheme.themeKey);
                if (null == bitmap && dayThemeSettings.dayUseBgImage) {
                    bitmap = VolleyLoader.getInstance().get(APP.getAppContext(),
                            dayThemeSettings.dayBgImagePath);
                    if (bitmap != null) {
                        themeImage.setBitmap(bitmap, true);
                    }
                }
                themeImage.setType(3);
                themeImage.setColor(dayThemeSettings.dayBgColor);
                themeImage.setIsSelect(selected);
                if (selected)
                	selectedThemeIndex = index;

                // Tiles are 40 dp wide on screens with density up to 1.5 and 48 dp above that; the
                // height comes from menu_setting_item_height.
                int width =  APP.getResources().getDisplayMetrics().density <= 1.5 ? Util.dipToPixel2(getContext(), 40): Util.dipToPixel2(getContext(), 48);
                int marginButton = APP.getResources().getDimensionPixelSize(R.dimen.menu_setting_item_height);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        width, marginButton);
                themeImage.setTag(tempTheme);
                themeImage
                        .setOnClickListener(themeClickListener);
                // index is incremented after the insert, so selectedThemeIndex is 0-based while
                // the accessibility tag is 1-based: the first tile is bgcolor_1.
                themeContainer.addView(themeImage, index, params);
                index ++;
                Util.setContentDesc(themeImage, "bgcolor_" + index);
            }
        }
    }
    
    /**
     * Builds ImageView tiles only for styles whose resolved name matches the publish, web, fresh
     * or default string; other names get no tile, and a theme_user style is bound to the more
     * button. The vertical-layout button is then appended after the tiles. One LayoutParams object
     * is shared by every child added here.
     */
    private void addStyleItems(Context context){
        // Font group view
        int width =  APP.getResources().getDisplayMetrics().density <= 1.5 ? Util.dipToPixel2(getContext(), 40): Util.dipToPixel2(getContext(), 48);
        int marginButton = APP.getResources().getDimensionPixelSize(R.dimen.menu_setting_item_height);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
         width, marginButton);
        params.gravity = Gravity.CENTER;
        int i = 0;
        if (summaryStyles != null) {
            
            for (java.util.Map.Entry<String, SortableItem> style : summaryStyles
                    .entrySet()) {
                SortableItem tempStyle = style.getValue();
                // Inverted sense: selected is true when this style is not the current one, hence
                // the negations below.
                boolean selected = !tempStyle.thumbPath
                        .equals(currentStyleKey);
                // The name lookup falls back to the default-style string.
                String name = APP.getString(tempStyle.name,APP.getString(R.string.def));
                boolean temp1 = tempStyle.thumbPath
                        .startsWith("theme_user");
                View item = null;
                if (temp1) {
                    styleMoreButton.setTag(tempStyle);
                    styleMoreButton.setSelected(!selected);
                    styleMoreButton.setOnClickListener(styleClickListener);
                    continue;
                } else if (name.equals(APP.getString(R.string.publish))) {
                    item = new ImageView(context);
                    ((ImageView)item).setImageResource(R.drawable.read_style_jingpin);
                    ((ImageView)item).setScaleType(ScaleType.CENTER_INSIDE);
                    item.setBackgroundResource(R.drawable.shape_read_font_bg); 
                } else if (name.equals(APP.getString(R.string.web))) {
                    item = new ImageView(context);
                    ((ImageView)item).setScaleType(ScaleType.CENTER_INSIDE);
                    ((ImageView)item).setImageResource(R.drawable.read_style_wangwen);
                    
                    item.setBackgroundResource(R.drawable.shape_read_font_bg); 
                } else if (name.equals(APP.getString(R.string.fresh))) {
                    item = new ImageView(context);
                    ((ImageView)item).setScaleType(ScaleType.CENTER_INSIDE);
                    ((ImageView)item).setImageResource(R.drawable.read_style_qingshuang);
                    
                    item.setBackgroundResource(R.drawable.shape_read_font_bg); 
                } else if (name.equals(APP.getString(R.string.def))) {
                	defaultStyle = tempStyle;
                    item = new ImageView(context);
                    ((ImageView)item).setScaleType(ScaleType.CENTER_INSIDE);
                    ((ImageView)item).setImageResource(R.drawable.read_style_default);
                    item.setBackgroundResource(R.drawable.shape_read_font_bg); 
                }

                if (item == null)
                    continue;
                // A special-layout book in vertical mode shows no style tile as selected.
                if(book.isSpecialLayout() && layoutMode == 2)
                   {
                	selected = true; //竖排下默认不选中杂乱风格
                   }
                item.setSelected(!selected);
                if(!selected)
                	selectedStyleIndex = i;
                item.setTag(tempStyle);
                item.setOnClickListener(styleClickListener);
               
                styleContainer.addView(item, i, params);
                i ++;
                // i has already been incremented, so the tag is 1-based; the current style is
                // tagged /on.
                Util.setContentDesc(item, "horizontal_spacing_"+ i +(selected?"/off":"/on"));
            }
        }
        verticalLayoutButton = new ImageView(context);
        verticalLayoutButton.setId(R.id.read_style_h_v_layout);
        // These are the same two conditions the click handler checks; here they only choose the
        // disabled icon, while the handler blocks the switch.
        boolean showFreeAd = FreeControl.getInstance().isFreeModeAndShowAd()
				&& book.getBookItem() != null
				&& book.getBookItem().mBookID > 0;
        boolean isInsertComic = serialBookManager != null
				&& serialBookManager.isChapterInserted();
        if (showFreeAd || isInsertComic) {
        	verticalLayoutButton
                    .setImageResource(R.drawable.read_style_vertical_disable);
        } else {
        	verticalLayoutButton
            		.setImageResource(R.drawable.read_style_vertical);
		}
        verticalLayoutButton.setScaleType(ScaleType.CENTER_INSIDE);
        verticalLayoutButton.setBackgroundResource(R.drawable.shape_read_font_bg); 
        verticalLayoutButton.setOnClickListener(mainClickListener);
        // The button shows as selected only when layoutMode is neither 0 nor 1 and the more button
        // is not selected, for example mode 2 with a built-in style.
        boolean selected = true;
        if(layoutMode != 0){
            if(layoutMode == 1 || styleMoreButton.isSelected()){
                selected = false;
                Util.setContentDesc(verticalLayoutButton, "vertical_layout/off");
            }else{
                Util.setContentDesc(verticalLayoutButton, "vertical_layout/on");
            }
        }else{
            selected = false;
        }
        verticalLayoutButton.setSelected(selected);
        styleContainer.addView(verticalLayoutButton, i, params);
        // Books without special layout get a dimmed, disabled button; ImageView.setAlpha(int)
        // takes 0–255, so 51 is 20% opacity.
        if(!book.isSpecialLayout()){
            verticalLayoutButton.setOnClickListener(null);
            verticalLayoutButton.setAlpha(51);
            verticalLayoutButton.setEnabled(false);
            Util.setContentDesc(verticalLayoutButton, "vertical_layout/off");
        }
    }
    
    private void showFontSize(int fontsize) {
        fontSizeText.setText(String.valueOf(fontsize));
    }

    /**
     * Seeds the size that build shows and sets the receiver of size, language, layout and
     * font-load requests; call it before build.
     */
    public void setListener(int fontsize, ListenerFont listener) {
        this.fontSize = fontsize;
        this.fontListener = listener;
    }
    
    /**
     * Call before build; a null themes or styles map produces no tiles of that kind.
     */
    public void setSummaryMap(Map<String, SortableItem> themes, 
    		Map<String, SortableItem> styles, Map<String, SortableItem> layouts){
    	summaryStyles = styles;
        summaryThemes = themes;
        summaryLayouts = layouts;
    }
    
    /**
     * Linear search of summaryLayouts by thumbPath that returns the first match or null; it needs
     * a non-null layouts map.
     */
    public SortableItem getStyle2Layout(String name){
        for (java.util.Map.Entry<String, SortableItem> style : summaryLayouts.entrySet()) {
        	SortableItem tempStyle = style.getValue();
        	
        	if(name.equals(tempStyle.thumbPath)){
        		return tempStyle;
        	}
        }
        
        return null;
    }
    
    /**
     * Stores the keys that build compares against each item's thumbPath; call it before build.
     */
    public void setUserSet(String theme, String font, String style){
        this.currentStyleKey = style;
        this.userSetFont = font;
        this.currentThemeKey = theme;
    }
    
    public void setListenerStyleItem(StyleChangeListener listener){
        this.styleChangeListener = listener;
    }
    
    /**
     * Re-marks the theme tiles to match the given item by scanning all children but the last, each
     * cast to ImageStyleView as addThemeItems created them. It records the matching index and
     * selects the more button for theme_user items; a null item returns at once.
     */
    public void changeThemeSelected(SortableItem listener){
        if(listener == null)
            return;
        int i = 0, length = themeContainer == null ? 0 : themeContainer.getChildCount() - 1;
        for(i = 0; i < length; i ++){
        	View item = themeContainer.getChildAt(i);
        	SortableItem tempStyle = (SortableItem) (item.getTag());
        	ImageStyleView themeImage = (ImageStyleView)item;
        	boolean select = listener.thumbPath.equals(tempStyle.thumbPath);
        	themeImage.setIsSelect(select);
        	
        	if(select){
        		selectedThemeIndex = i;
        	}
        	
            themeImage.postInvalidate();
        }
        
        themeMoreButton.setSelected(listener.thumbPath.startsWith("theme_user"));
    }
    
    /**
     * Re-marks the style tiles over all children but the last two. In vertical mode, a built-in
     * style switches back to horizontal through the listener, while a theme_user style keeps
     * layoutMode 2 and only clears the button mark.
     */
    public void changeStyleSelected(SortableItem listener){
        if(listener == null)
            return;
        int i = 0, length = styleContainer == null ? 0 : styleContainer.getChildCount() - 2;
        for(i = 0; i < length; i ++){
            View item = styleContainer.getChildAt(i);
            SortableItem tempStyle = (SortableItem) (item.getTag());
            item.setSelected(listener.thumbPath.equals(tempStyle.thumbPath));
        }
        if(layoutMode == 2){
        	if(!listener.thumbPath.startsWith("theme_user")){
                layoutMode = 1;
                if(fontListener.changeHVLayout(false)){
    	        	verticalLayoutButton.setSelected(false);
    	        	Util.setContentDesc(verticalLayoutButton, "false");
                }
        	} else {
        		verticalLayoutButton.setSelected(false);
        		Util.setContentDesc(verticalLayoutButton, "false");
        	}
        }
        styleMoreButton.setSelected(listener.thumbPath.startsWith("theme_user"));
    }

    /**
     * Asks the enclosing HorizontalScrollView to bring the selected tile into view; build must
     * have run and the container's parent must be a HorizontalScrollView.
     */
    public void scrollTheme() {
        LinearLayout item = (LinearLayout)themeContainer.getChildAt(selectedThemeIndex);
        ((HorizontalScrollView) themeContainer.getParent()).requestChildFocus(themeContainer, item);
    }

    public void scrollStyle() {
        View item = styleContainer.getChildAt(selectedStyleIndex);
        ((HorizontalScrollView) styleContainer.getParent()).requestChildFocus(styleContainer, item);
    }
    
    /**
     * Stores a 200 ms fade-in that keeps its end state.
     */
    public void onEnterAnimation() {
        super.onEnterAnimation();
        enterAnimation = new AlphaAnimation(0.0f, 1.0f);
        enterAnimation.setFillAfter(true);
        enterAnimation.setDuration(200);
    }

    public void onCloseAnimation() {
        super.onCloseAnimation();
        AlphaAnimation out = new AlphaAnimation(1.0f, 0.0f);
        out.setFillAfter(true);
        out.setDuration(200);
      }
      
      /**
       * The read-type window created in the main constructor and built into its container by
       * build.
       */
      public WindowReadType getWindowReadType() {
          return readTypeView;
      }

	/**
	 * Read by addStyleItems during build and by the layout click handler; set it before build so
	 * the button icon reflects it.
	 */
	public void setSerialBookManager(ChapSerialBookManager mgr) {
		this.serialBookManager = mgr;
	}

}

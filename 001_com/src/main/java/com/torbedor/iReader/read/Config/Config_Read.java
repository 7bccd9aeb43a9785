/*
 * Holds the reader's settings in memory and mirrors most of them into the ReadSetting
 * shared-preferences file. load builds an instance: the private constructor picks screen-size
 * defaults, then stored values are read back with defaults, the theme, style and layout names are
 * checked, and their settings objects are loaded. buildRenderConfig turns the loaded values into a
 * RenderConfig, converting inch sizes to pixels. Most change and enable methods then update one
 * field, patch a RenderConfig passed in where relevant, and write the key load reads.
 * getEnableFlag and isNightMode reduce the state to a bit mask and a night flag for the renderer.
 */
package com.torbedor.iReader.read.Config;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.setting.ui.LanguageUtil;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;

import app.reader.helper.ThemeColorHelper;

/**
 * 阅读配置个存储对象
 */
public class Config_Read {

    /**
     * load accepts this as the theme even when ConfigMgr.isValidedThemes rejects it, and always
     * assigns it to mReadNightStyleFile.
     */
    public static final String THEME_NIGHT = "theme_bg_yejian7";

    /**
     * Fallback name for style and layout when their stored file is missing. It is also the name of
     * the separate preferences file that reset clears and refills.
     */
    public static final String DEFAULT_USER_FILE_THEME = "theme_user";

    public static final String USER_LAST_SAVE = "theme_user_last";

    /**
     * Stored as its name() string in mReadMode rather than as the enum, so load and
     * changeReadModeTo exchange text; load defaults to the name of Read.
     */
    public enum ReadMode {
        Read,
        Scroll,
        Select,
        Edit,
        AutoScroll;

        ReadMode() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }

    /**
     * Name of the preferences file that both the constructor and load open; reset clears all of
     * it.
     */
    public static final String DEFAULT_FILE = "ReadSetting";

    /**
     * Bit values combined by getEnableFlag. Each is a distinct power of two, so they can be joined
     * with OR and tested with AND.
     */
    public static final int FLAG_ENABLE_OPENGL = 0x01;

    public static final int FLAG_ENABLE_REALBOOK = 0x02;

    public static final int FLAG_ENABLE_TWO_PAGE = 0x04;

    public static final int FLAG_ENABLE_SHOW_SYSBAR = 0x08;

    public static final int FLAG_ENABLE_SHOW_TOPINFOBAR = 0x10;

    public static final int FLAG_ENABLE_SHOW_BOTTOMINFOBAR = 0x20;

    public static final int FLAG_ENABLE_TURN_PAGE_VOLUMEKEY = 0x40;

    public static final int FLAG_ENABLE_TURN_PAGE_FULLSCREEN = 0x80;

    public static final int FLAG_ENABLE_INDENT = 0x100;

    public static final int FLAG_ENABLE_NIGHTMODE = 0x200;

    public static final int FLAG_ENABLE_IMMERSIVE = 0x400;

    public static final int FANJIAN_MODE_DEFAULT = 0;

    public static final int FANJIAN_MODE_FAN = 1;

    public static final int FANJIAN_MODE_JIAN = 2;

    /**
     * Loaded from EnableTwoPage, defaulting to mDefaultEnableTwoPage, which the constructor sets
     * true only for SEVEN and TEN screen sizes.
     */
    public boolean mEnableTwoPage;

    /**
     * Sizes are in inches: buildRenderConfig converts them with Util.inToPixel, and this one
     * becomes the infobar font size there.
     */
    public static final float FONTSIZE_INFORBAR_TEXT = 0.07f;

    public static final float FONTSIZE_DRAWABLE_TEXT = 0.07f;

    /**
     * Default font sizes per screen class; the constructor copies one into defaultFontSize, e.g.
     * 0.145 for a FIVE or SIX screen.
     */
    public static final float FONTSIZE_DEF_PHONE_35 = 0.12f;

    public static final float FONTSIZE_DEF_PHONE_50 = 0.145f;

    public static final float FONTSIZE_DEF_PAD_70 = 0.17f;

    public static final float FONTSIZE_DEF_PAD_100 = 0.2f;

    public static final float FONTSIZE_MIN_PHONE_35 = 0.08f;

    public static final float FONTSIZE_MIN_PHONE_50 = 0.1f;

    public static final float FONTSIZE_MIN_PAD_70 = 0.15f;

    public static final float FONTSIZE_MIN_PAD_10 = 0.15f;

    public static final float FONTSIZE_MAX_PHONE_35 = 0.42f;

    public static final float FONTSIZE_MAX_PHONE_50 = 0.5f;

    public static final float FONTSIZE_MAX_PAD_70 = 0.6f;

    public static final float FONTSIZE_MAX_PAD_10 = 0.8f;

    /**
     * The constructor copies one of these into mMiddleRidgeWidth according to screen size.
     */
    public static final int RIDGE_WIDTH_PHONE_35 = 20;

    public static final int RIDGE_WIDTH_PHONE_50 = 25;

    public static final int RIDGE_WIDTH_PAD_70 = 25;

    public static final int RIDGE_WIDTH_PAD_100 = 40;

    public static final float NIGHT_PERCENT_DIM = 0.6f;

    /**
     * These are static, so every constructor call overwrites them for all instances; load reads
     * them as defaults right after the constructor sets them.
     */
    public static String mDefaultThemeFile = "";

    public static String mDefaultStyleFile = "";

    public static String mDefaultLayoutFile = "";

    public static boolean mDefaultEnableTwoPage;

    /**
     * Used both when the protect-eyes keys are absent on load and by recoveryProtectEyesSetting.
     */
    public static final int DEFAULT_PROTECT_EYES_COLOR = 1500;

    public static final int DEFAULT_PROTECT_EYES_INTENSITY = 25;

    public static final int DEFAULT_PROTECT_EYES_DIM = 5;

    /**
     * Opened in the constructor on the ReadSetting file. Every persisting setter writes through
     * it, and reset clears it.
     */
    private SharedPreferences preferences;

    public String mReadMode;

    /**
     * In inches, stored under FontSize, defaulting to the screen-size defaultFontSize.
     */
    public float mFontSize;

    /**
     * Day brightness comes from Brightness (default 0.5) and night brightness from
     * NeightBrightness (default 0.2). The keys must keep exactly this spelling or stored values
     * are not found.
     */
    public float mBrightness;
    public float mBrightnessForNight;

    public boolean mEnableAutoBrightness;
    public boolean mEnableAutoBrightnessForNight;

    /**
     * Theme file name; load replaces it with mDefaultThemeFile unless it is a valid theme or
     * THEME_NIGHT.
     */
    public String mUseTheme;

    public String mUseStyle;

    /**
     * Loaded from mUseTheme in load. buildRenderConfig, getEnableFlag, isNightMode and the font
     * and background change methods dereference it, so it must be non-null before they run.
     */
    public DayThemeSettings mRead_Theme;

    public StyleSettings mRead_Style;

    /**
     * Layout file name; load falls back to DEFAULT_USER_FILE_THEME when no preferences file exists
     * for it.
     */
    public String mUseLayout;

    /**
     * changeLayoutTo and changeLayoutModeTo reload it with a caller-given mode; load always uses
     * mode 0.
     */
    public LayoutSettings mRead_Layout;

    public boolean mEnableOpenGL;

    public boolean mEnableChmZoom;

    public boolean mEnableShowLastLine;

    public boolean mEnableVolumeKey;

    public boolean mEnableFullScreenNextPage;

    public boolean mEnableCustomLightUp;

    /**
     * Real-book rendering needs both this option and the layout's realBook flag to be true.
     */
    public boolean mEnableRealBook;

    /**
     * getEnableFlag sets the indent bit only when this is on and the style's indentChar is above
     * zero.
     */
    public boolean mEnableIndent;

    public boolean mEnableAutoScroll;

    public boolean mEnableShowTopInfobar;

    public boolean mEnableShowBottomInfobar;

    public boolean mEnableShowBatteryNumber;

    public boolean mEnableShowPositionByPage;

    public boolean mEnableShowSysBar;

    /**
     * One of the three conditions in isImmersive; in getEnableFlag it also sets the 0x08 bit.
     */
    public boolean mEnableShowImmersive;

    public int mCustomLightUpTime;

    public int mRestMindTime;

    public int mCustomReadProgStyle; // 0 进度,1 页码

    public int mCustomReadProgressMode;

    public int mBookEffectMode;

    public boolean mEnableRestMind;

    public boolean mEnableShowAnnotation; // 是否显示批注

    public int mAutoScrollMode; // 自动阅读模式

    public int mAutoScrollSpeed; // 自动阅读速度

    public int mTTSMode; // TTS 模式
    public int mTTSSpeed; // TTS 播放速度
    public String mTTSVoiceL; // TTS 本地声音类型
    public String mTTSVoiceO; // TTS 在线声音类型
    public String mTTSNameL; // TTS Name
    public String mTTSNameO; // TTS Name

    public int mTTSRestMindTime; // TTS 休息等待时间
    public int mTTSExitTimeout; // TTS 定时关闭倒计时时间

    /**
     * changeReadNight replaces this value at runtime.
     */
    public String mReadNightStyleFile;

    public boolean mProtectEyes; // 护眼模式

    public boolean mProtectEyesPop; // 护眼模式弹出提示

    public int mScreenDirection; // 屏幕方向(竖屏or横屏)

    public int mEbk3CacheChapLen; // 缓存第三版书章大小

    public int mProtectEyesColor;

    public int mProtectEyesIntensity;

    public int mProtectEyesDim;

    /**
     * true means traditional Chinese; when nothing is stored, load takes
     * LanguageUtil.isTraditionalChinese().
     */
    public boolean mLanguage; // 语言设置(简体or繁体)

    public boolean mIsVLayout; // 菜单栏/状态栏是否是在竖屏状态样式

    public boolean mEnableAutoCloud; // 开启自动同步云环境

    public boolean mCartoonDoubleClickZoomable; // 漫画双击放大

    public boolean mCartoonNetAlertEnable; // 非Wi-Fi状态阅读提示

    public boolean mCartoonSensorEnable; // 是否开启陀螺仪

    public boolean mEnableDanmu; // 是否开启弹幕

    public int mCartoonReadMode; // 漫画阅读方向 - 左右、上下

    public int mComicReadMode; // 漫画阅读方向 - 左右、上下

    public int mBookShelfSortMode; // 书架排序策略

    public boolean mEnableBitmapEdger; // 边缘检测开关

    public boolean mEnableEpubChangeFont; // epub书是否可以更换字体

    public boolean mEnableSendIdeaOnlyForself;// 发布批注/想法 默认是否公开

    public boolean mEnableGesturekey;


    /**
     * Private, so the shown code creates instances only through load. It sets the static defaults,
     * defaultFontSize and mMiddleRidgeWidth from the screen size before load reads anything.
     */
    private Config_Read() {

        mDefaultThemeFile = "theme_pager";
        // THREE, FOUR and the default branch give identical values. FIVE and SIX share the phone35
        // files but use the phone50 font size and ridge. SEVEN and TEN switch to pad files and
        // turn two-page on by default.
        switch (DeviceInfor.getScreenInch()) {
            case THREE:
            case FOUR:
                mDefaultStyleFile = "theme_layout_phone35";
                mDefaultLayoutFile = "theme_layout_phone35";
                defaultFontSize = FONTSIZE_DEF_PHONE_35;
                mMiddleRidgeWidth = RIDGE_WIDTH_PHONE_35;
                mDefaultEnableTwoPage = false;
                break;
            case FIVE:
            case SIX:
                mDefaultStyleFile = "theme_layout_phone35";
                mDefaultLayoutFile = "theme_layout_phone35";
                defaultFontSize = FONTSIZE_DEF_PHONE_50;
                mMiddleRidgeWidth = RIDGE_WIDTH_PHONE_50;
                mDefaultEnableTwoPage = false;
                break;
            case SEVEN:
                mDefaultStyleFile = "theme_layout_pad70";
                mDefaultLayoutFile = "theme_layout_pad70";
                defaultFontSize = FONTSIZE_DEF_PAD_70;
                mMiddleRidgeWidth = RIDGE_WIDTH_PAD_70;
                mDefaultEnableTwoPage = true;
                break;
            case TEN:
                mDefaultStyleFile = "theme_layout_pad100";
                mDefaultLayoutFile = "theme_layout_pad100";
                defaultFontSize = FONTSIZE_DEF_PAD_100;
                mMiddleRidgeWidth = RIDGE_WIDTH_PAD_100;
                mDefaultEnableTwoPage = true;
                break;
            default:
                mDefaultStyleFile = "theme_layout_phone35";
                mDefaultLayoutFile = "theme_layout_phone35";
                defaultFontSize = FONTSIZE_DEF_PHONE_35;
                mMiddleRidgeWidth = RIDGE_WIDTH_PHONE_35;
                mDefaultEnableTwoPage = false;
                break;
        }
        // load opens the same file again with the same mode into a local, so both handles point at
        // one store.
        preferences = APP.getAppContext().getSharedPreferences(DEFAULT_FILE, APP.getPreferenceMode());
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Reads each stored value with a default, validates the theme, style and layout names, and
     * loads their settings objects. A missing key yields the default. Nothing is written back
     * here, so a fallback name chosen below is not persisted until a change method runs.
     */
    public static final Config_Read load() {
        // Must come first, because the constructor sets the static defaults and defaultFontSize
        // that the reads below use.
        Config_Read config = new Config_Read();
        SharedPreferences p = APP.getAppContext().getSharedPreferences(DEFAULT_FILE, APP.getPreferenceMode());
        config.mReadMode = p.getString("ReadMode", ReadMode.Read.name());
        // defaultFontSize was just set by the constructor, e.g. 0.17 in on a SEVEN screen when no
        // FontSize is stored.
        config.mFontSize = p.getFloat("FontSize", config.defaultFontSize);
        config.mBrightness = p.getFloat("Brightness", 0.5f);
        config.mEnableAutoBrightness = p.getBoolean("AutoBrightness", true);
        config.mBrightnessForNight = p.getFloat("NeightBrightness", 0.2f);
        config.mEnableAutoBrightnessForNight = p.getBoolean("NeightAutoBrightness",
                false);
        config.mUseTheme = p.getString("UseThemeFile", mDefaultThemeFile);
        config.mUseStyle = p.getString("UseStyleFile", mDefaultStyleFile);
        config.mUseLayout = p.getString("UseLayoutFile", mDefaultLayoutFile);

        if (DeviceInfor.mBrand != null && DeviceInfor.mModelNumber != null &&
                DeviceInfor.mBrand.equalsIgnoreCase("meizu") && DeviceInfor.mModelNumber.equalsIgnoreCase("m040")) {
            config.mEnableOpenGL = p.getBoolean("EnableOpenGL", true);
        } else {
            config.mEnableOpenGL = p.getBoolean("EnableOpenGL", true);
        }
        config.mEnableChmZoom = p.getBoolean("EnableChmZoom", false);
        config.mEnableTwoPage = p.getBoolean("EnableTwoPage", mDefaultEnableTwoPage);
        config.mEnableRestMind = p.getBoolean("EnableRestMind", true);
        config.mEnableShowSysBar = p.getBoolean("EnableShowSysBar", false);

        config.mEnableShowImmersive = p.getBoolean("EnableShowImmersive", true);
        config.mEnableShowLastLine = p.getBoolean("ShowLastLine", false);
        config.mEnableVolumeKey = p.getBoolean("VolumeKey", true);
        config.mEnableCustomLightUp = p.getBoolean("EnableCustomLightUp", false);
        config.mEnableRealBook = p.getBoolean("EnableRealBook", false);
        config.mEnableIndent = p.getBoolean("EnableIndent", true);
        config.mEnableAutoScroll = p.getBoolean("EnableAutoScroll", false);
        config.mEnableShowTopInfobar = p.getBoolean("EnableShowTopInfoBar", true);

        config.mEnableShowBottomInfobar = p.getBoolean("EnableShowBottomInfoBar", true);
        config.mEnableShowBatteryNumber = p.getBoolean("EnableShowBatteryNumber", false);
        config.mEnableFullScreenNextPage = p.getBoolean("EnableFullScreenNextPage", false);
        config.mEnableShowPositionByPage = p.getBoolean("EnableShowPositionByPage", false);
        // Light-up time defaults to 5 and rest-reminder time to 90.
        config.mCustomLightUpTime = p.getInt("CustomLightUpTime", 5);
        config.mRestMindTime = p.getInt("RestMindTime", 90);

        config.mCustomReadProgStyle = p.getInt("CustomReadProgStyle", 0);
        config.mCustomReadProgressMode = p.getInt("CustomReadProgressMode", 0);

        // Page-turn effect mode defaults to 1, auto-scroll mode to 0 and auto-scroll speed to 26.
        config.mBookEffectMode = p.getInt("BookEffectMode", 1);

        config.mAutoScrollMode = p.getInt("AutoScrollMode", 0);
        config.mAutoScrollSpeed = p.getInt("AutoScrollSpeed", 26);
        // TTS mode defaults to 1 and speed to 50. The voice strings are passed on as stored, and
        // the voice-name keys default to empty.
        config.mTTSMode = p.getInt("TTSMode", 1);
        config.mTTSSpeed = p.getInt("TTSSpeed", 50);
        config.mTTSVoiceL = p.getString("TTSVoiceL", "##_##_##");
        config.mTTSVoiceO = p.getString("TTSVoiceO", "##_##_##");
        config.mTTSNameL = p.getString("TTSVoiceNameL", "");
        config.mTTSNameO = p.getString("TTSVoiceNameO", "");

        config.mTTSRestMindTime = p.getInt("TTSRestMindTime", 60);
        // -1 is the default when no timeout is stored.
        config.mTTSExitTimeout = p.getInt("TTSExitTimeout", -1);

        config.mScreenDirection = p.getInt("ScreenDirection", 0);
        // Read through Util.getIntValue rather than getInt, with 5 as the default.
        config.mEbk3CacheChapLen = Util.getIntValue(p, "Ebk3CacheChapLen", 5);

        // buildRenderConfig uses these only when the theme gives no font family.
        config.mFontFamily = p.getString("DayFontFamily", DEFAULE_FONT_NAME_CN);
        config.mFontEnFamily = p.getString("DayFontEnFamily", DEFAULE_FONT_NAME_EN);

        // Validation runs after the raw reads. A stored name that is neither a valid theme nor
        // THEME_NIGHT becomes mDefaultThemeFile, i.e. theme_pager.
        config.mUseTheme = (ConfigMgr.isValidedThemes(config.mUseTheme)
                || Config_Read.THEME_NIGHT.equals(config.mUseTheme)) ? config.mUseTheme : mDefaultThemeFile;
        // Style and layout are checked for a preferences file on disk. A missing one falls back to
        // the theme_user file, which reset refills with a custom name and weight.
        config.mUseStyle = FILE.isExist(PATH.getSharePrefsPathName(config.mUseStyle)) ? config.mUseStyle
                : Config_Read.DEFAULT_USER_FILE_THEME;
        config.mUseLayout = FILE.isExist(PATH.getSharePrefsPathName(config.mUseLayout)) ? config.mUseLayout
                : Config_Read.DEFAULT_USER_FILE_THEME;
        // The settings objects are loaded only after the names are settled, so they never load a
        // name that failed the checks above.
        config.mRead_Theme = DayThemeSettings.loadDayTheme(config.mUseTheme);
        config.mRead_Style = StyleSettings.loadStyle(config.mUseStyle);
        config.mRead_Layout = LayoutSettings.loadLayout(config.mUseLayout, 0);

        config.mEnableShowAnnotation = p.getBoolean("KEY_READ_ENABLE_ANNOTATION", true);

        // Always THEME_NIGHT after load.
        config.mReadNightStyleFile = THEME_NIGHT;

        // Protect-eyes values fall back to the DEFAULT_PROTECT_EYES constants: 1500, 25 and 5.
        config.mProtectEyes = p.getBoolean("KEY_PROTECT_EYES_MODE", false);
        config.mProtectEyesPop = p.getBoolean("KEY_PROTECT_EYES_POP", true);
        config.mProtectEyesColor = p.getInt("KEY_PROTECT_EYES_COLOR", DEFAULT_PROTECT_EYES_COLOR);
        config.mProtectEyesIntensity = p.getInt("KEY_PROTECT_EYES_INTENSITY", DEFAULT_PROTECT_EYES_INTENSITY);
        config.mProtectEyesDim = p.getInt("KEY_PROTECT_EYES_DIM", DEFAULT_PROTECT_EYES_DIM);

        config.mLanguage = p.getBoolean("KEY_LANGUAGE", LanguageUtil.isTraditionalChinese());
        config.mIsVLayout = p.getBoolean("KEY_HVLAYOUT", false);
        config.mEnableAutoCloud = p.getBoolean("AutoCloudSysch", true);
        config.mCartoonDoubleClickZoomable = p.getBoolean("DclickZoomable", true);
        config.mCartoonNetAlertEnable = p.getBoolean("cartoon_net_alert", true);

        config.mCartoonSensorEnable = p.getBoolean("SensorEnable", true);

        config.mEnableDanmu = p.getBoolean("bookCartoon_danmu", true);
        config.mCartoonReadMode = p.getInt("CartoonReadMode", 0);

        config.mComicReadMode = p.getInt("ComicReadMode", 0);

        // Sort strategy defaults to 3 when none is stored.
        config.mBookShelfSortMode = p.getInt("BookShelfSortMode", 3);

        config.mEnableBitmapEdger = p.getBoolean("BitmapEdger", false);

        config.mEnableEpubChangeFont = p.getBoolean("EpubChangeFont", true);

        config.mEnableSendIdeaOnlyForself = p.getBoolean("setting_sendidea_onlyforself", false);
        config.mEnableGesturekey = p.getBoolean("GestureKey", false);

        return config;
    }

    /**
     * Builds a fresh RenderConfig from the current fields; mRead_Theme, mRead_Style and
     * mRead_Layout must already be loaded. Every length in inches goes through Util.inToPixel, so
     * the result depends on the current display.
     */
    public RenderConfig buildRenderConfig() {
        RenderConfig rc = new RenderConfig();
        rc.setInfobarFontSize(Util.inToPixel(APP.getAppContext(), FONTSIZE_INFORBAR_TEXT));
        rc.setFontSize(Util.inToPixel(APP.getAppContext(), mFontSize));
        rc.setDefFontSize(Util.inToPixel(APP.getAppContext(), defaultFontSize));
        rc.setFontColor(mRead_Theme.dayFontColor);
        rc.setBgColor(mRead_Theme.dayBgColor);
        rc.setBgImgPath(mRead_Theme.dayBgImagePath);
        rc.isUseBgImgPath(mRead_Theme.dayUseBgImage);
        // A theme font family overrides both the Chinese and the Latin family. Without one, the
        // DayFontFamily and DayFontEnFamily values are used.
        if (mRead_Theme.dayFontFamily != null) {
            rc.setFontFamily(mRead_Theme.dayFontFamily);
            rc.setFontEnFamily(mRead_Theme.dayFontFamily);
        } else {
            rc.setFontFamily(mFontFamily);
            rc.setFontEnFamily(mFontEnFamily);
        }
        rc.setLineSpace(mRead_Style.lineSpace);
        rc.setSectSapce(mRead_Style.sectSpace);
        rc.setIndentWidth(mRead_Style.indentChar);
        rc.setIsShowLastLine(mEnableShowLastLine);
        rc.setEnableIndent(mEnableIndent);
        rc.setEnableShowTopInfoBar(mEnableShowTopInfobar);
        rc.setEnableShowBottomInfoBar(mEnableShowBottomInfobar);
        // Index 3 of DisplayUtil.getScreenInsets() is added to the converted infobar height. The
        // layout change methods do not recompute this height; only this method sets it.
        rc.setInfoBarHeight(Util.inToPixel(APP.getAppContext(), mRead_Layout.infoBarHeight)
                + DisplayUtil.getScreenInsets()[3]);
        rc.setPaddingLeft(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingLeft));
        rc.setPaddingRight(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingRight));
        rc.setPaddingTop(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingTop));
        rc.setPaddingBottom(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingBottom));
        rc.setMarginLeft(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginLeft));
        rc.setMarginRight(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginRight));
        rc.setMarginTop(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginTop));
        rc.setMarginBottom(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginBottom));
        // A non-short-circuit AND of two booleans: real-book mode is on only when both the layout
        // and the user option allow it.
        rc.IsRealBookMode(mRead_Layout.realBook & mEnableRealBook);
        return rc;
    }

    /**
     * Loads only when no theme is cached. Once mRead_Theme is set, styleName is ignored and the
     * cached object is returned; the two methods below behave the same way.
     */
    public DayThemeSettings getConfigReadTheme(String styleName) {
        if (mRead_Theme == null) {

            mRead_Theme = DayThemeSettings.loadDayTheme(styleName);

        }
        return mRead_Theme;
    }

    public StyleSettings getConfigReadStyle(String styleName) {
        if (mRead_Style == null) {

            mRead_Style = StyleSettings.loadStyle(styleName);

        }
        return mRead_Style;
    }

    public LayoutSettings getConfigReadLayout(String layoutName) {
        if (mRead_Layout == null) {

            mRead_Layout = LayoutSettings.loadLayout(layoutName, 0);

        }
        return mRead_Layout;
    }

    /**
     * Changes the in-memory theme only. Nothing is written to preferences here, and no
     * RenderConfig is touched.
     */
    public void changeFontColor(int color) {
        mRead_Theme.dayFontColor = color;
    }

    /**
     * Choosing a colour also turns the background image off, so buildRenderConfig passes the
     * colour on.
     */
    public void changeBgColor(int color) {
        mRead_Theme.dayBgColor = color;
        mRead_Theme.dayUseBgImage = false;
    }

    public void changeBgImage(String path) {
        mRead_Theme.dayBgImagePath = path;
        // A null path turns image use off; any other path turns it on.
        mRead_Theme.dayUseBgImage = path != null;
    }

    /**
     * Reloads the theme and copies its colours and background into rc. It then records and
     * persists the file name and resets the ThemeColorHelper colours after mRead_Theme has been
     * replaced.
     */
    public void changeThemeTo(String themeFileName, RenderConfig rc) {

        mRead_Theme = DayThemeSettings.loadDayTheme(themeFileName);

        rc.setFontColor(mRead_Theme.dayFontColor);
        rc.setBgColor(mRead_Theme.dayBgColor);
        rc.setBgImgPath(mRead_Theme.dayBgImagePath);
        // Unlike buildRenderConfig, this sets only the main family, and only when the theme has
        // one. Otherwise rc keeps its previous family; the Latin family is never changed here.
        if (mRead_Theme.dayFontFamily != null) {
            rc.setFontFamily(mRead_Theme.dayFontFamily);
        }
        rc.isUseBgImgPath(mRead_Theme.dayUseBgImage);
        mUseTheme = themeFileName;
        Util.setSetting(preferences, "UseThemeFile", themeFileName);
        // 更新其他主题相关颜色
        ThemeColorHelper.resetColors();
    }

    /**
     * Updates only line, section and indent spacing in rc; getEnableFlag will read the new
     * indentChar.
     */
    public void changeStyleTo(String styleFileName, RenderConfig rc) {
        mRead_Style = StyleSettings.loadStyle(styleFileName);

        rc.setLineSpace(mRead_Style.lineSpace);
        rc.setSectSapce(mRead_Style.sectSpace);
        rc.setIndentWidth(mRead_Style.indentChar);
        mUseStyle = styleFileName;

        Util.setSetting(preferences, "UseStyleFile", styleFileName);
    }

    /**
     * mode goes to LayoutSettings.loadLayout. All paddings and margins are recomputed in pixels
     * and the real-book flag is re-evaluated before the file name is persisted.
     */
    public void changeLayoutTo(String layoutFileName, int mode, RenderConfig rc) {
        this.mRead_Layout = LayoutSettings.loadLayout(layoutFileName, mode);

        rc.setPaddingLeft(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingLeft));
        rc.setPaddingRight(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingRight));
        rc.setPaddingTop(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingTop));
        rc.setPaddingBottom(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingBottom));
        rc.setMarginLeft(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginLeft));
        rc.setMarginRight(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginRight));
        rc.setMarginTop(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginTop));
        rc.setMarginBottom(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginBottom));
        rc.IsRealBookMode(mRead_Layout.realBook & mEnableRealBook);

        mUseLayout = layoutFileName;

        Util.setSetting(preferences, "UseLayoutFile", layoutFileName);
    }

    /**
     * Works like changeLayoutTo but keeps mUseLayout and writes nothing, so the mode is not
     * stored.
     */
    public void changeLayoutModeTo(int mode, RenderConfig rc) {
        this.mRead_Layout = LayoutSettings.loadLayout(mUseLayout, mode);

        rc.setPaddingLeft(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingLeft));
        rc.setPaddingRight(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingRight));
        rc.setPaddingTop(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingTop));
        rc.setPaddingBottom(Util.inToPixel(APP.getAppContext(), mRead_Layout.paddingBottom));
        rc.setMarginLeft(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginLeft));
        rc.setMarginRight(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginRight));
        rc.setMarginTop(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginTop));
        rc.setMarginBottom(Util.inToPixel(APP.getAppContext(), mRead_Layout.marginBottom));
        rc.IsRealBookMode(mRead_Layout.realBook & mEnableRealBook);
    }

    /**
     * rc gets the pixel size directly, while the field and the FontSize key get the inch value;
     * load and buildRenderConfig convert it back on the next start.
     */
    public void changeFontSizeTo(int px, RenderConfig rc) {
        // FontSize 以寸为单位
        this.mFontSize = Util.pixelToIn(APP.getAppContext(), px);
        rc.setFontSize(px);
        Util.setSetting(preferences, "FontSize", this.mFontSize);
    }

    /**
     * Has no effect on rendering through buildRenderConfig while the current theme names its own
     * family.
     */
    public void changeFontFamilyTo(String value, RenderConfig rc) {
        mFontFamily = value;
        rc.setFontFamily(value);
        Util.setSetting(preferences, "DayFontFamily", value);
    }

    public void changeFontEnFamilyTo(String value, RenderConfig rc) {
        mFontEnFamily = value;
        rc.setFontEnFamily(value);
        Util.setSetting(preferences, "DayFontEnFamily", value);
    }

    /**
     * Like most setters that follow, this updates one field and passes it to Util.setSetting under
     * the key load reads it from. No RenderConfig is touched, so the caller must apply the change
     * itself.
     */
    public void changeNeightBrightnessTo(float brightness) {
        this.mBrightnessForNight = brightness;
        Util.setSetting(preferences, "NeightBrightness", this.mBrightnessForNight);
    }

    public void enableNeightAutoBrightness(boolean enable) {
        this.mEnableAutoBrightnessForNight = enable;
        Util.setSetting(preferences, "NeightAutoBrightness",
                this.mEnableAutoBrightnessForNight);
    }

    public void changeBrightnessTo(float brightness) {
        this.mBrightness = brightness;
        Util.setSetting(preferences, "Brightness", this.mBrightness);
    }

    public void enableAutoBrightness(boolean enable) {
        this.mEnableAutoBrightness = enable;
        Util.setSetting(preferences, "AutoBrightness", this.mEnableAutoBrightness);
    }

    public void enableTwoPage(boolean enable) {
        this.mEnableTwoPage = enable;
        Util.setSetting(preferences, "EnableTwoPage", this.mEnableTwoPage);
    }

    public void enableCustomLightUp(boolean enable) {
        this.mEnableCustomLightUp = enable;
        Util.setSetting(preferences, "EnableCustomLightUp", this.mEnableCustomLightUp);
    }

    public void enableRestMind(boolean enable) {
        this.mEnableRestMind = enable;
        Util.setSetting(preferences, "EnableRestMind", this.mEnableRestMind);
    }

    public void enableShowSysBar(boolean enable) {
        this.mEnableShowSysBar = enable;
        Util.setSetting(preferences, "EnableShowSysBar", this.mEnableShowSysBar);
    }

    public void enableShowImmersive(boolean enable) {
        this.mEnableShowImmersive = enable;
        Util.setSetting(preferences, "EnableShowImmersive", this.mEnableShowImmersive);
    }

    public void enableShowLastLine(boolean enable) {
        this.mEnableShowLastLine = enable;
        Util.setSetting(preferences, "ShowLastLine", this.mEnableShowLastLine);
    }

    public void enableVolumeKey(boolean enable) {
        this.mEnableVolumeKey = enable;
        Util.setSetting(preferences, "VolumeKey", this.mEnableVolumeKey);
    }

    public void enableGestureKey(boolean enable) {
        this.mEnableGesturekey = enable;
        Util.setSetting(preferences, "GestureKey", this.mEnableGesturekey);
    }

    public void enableRealBook(boolean enable) {
        this.mEnableRealBook = enable;
        Util.setSetting(preferences, "EnableRealBook", this.mEnableRealBook);
    }

    public void enableIndent(boolean enable) {
        this.mEnableIndent = enable;
        Util.setSetting(preferences, "EnableIndent", this.mEnableIndent);
    }

    public void enableShowTopInfoBar(boolean enable) {
        this.mEnableShowTopInfobar = enable;
        Util.setSetting(preferences, "EnableShowTopInfoBar", this.mEnableShowTopInfobar);
    }

    public void enableShowBottomInfoBar(boolean enable) {
        this.mEnableShowBottomInfobar = enable;
        Util.setSetting(preferences, "EnableShowBottomInfoBar", this.mEnableShowBottomInfobar);
    }

    public void enableShowBatteryNumber(boolean enable) {
        this.mEnableShowBatteryNumber = enable;
        Util.setSetting(preferences, "EnableShowBatteryNumber", this.mEnableShowBatteryNumber);
    }

    public void enableShowPositionByPage(boolean enable) {
        this.mEnableShowPositionByPage = enable;
        Util.setSetting(preferences, "EnableShowPositionByPage",
                this.mEnableShowPositionByPage);
    }

    public void enableFullScreenNextPage(boolean enable) {
        this.mEnableFullScreenNextPage = enable;
        Util.setSetting(preferences, "EnableFullScreenNextPage",
                this.mEnableFullScreenNextPage);
    }

    public void enableOpenGL(boolean enable) {
        this.mEnableOpenGL = enable;
        Util.setSetting(preferences, "EnableOpenGL", this.mEnableOpenGL);
    }

    public void enableChmZoom(boolean enable) {
        this.mEnableChmZoom = enable;
        Util.setSetting(preferences, "EnableChmZoom", this.mEnableChmZoom);
    }

    public void changeCustomLightUpTimeTo(int time) {
        this.mCustomLightUpTime = time;
        Util.setSetting(preferences, "CustomLightUpTime", this.mCustomLightUpTime);
    }

    public void changeRestMindTimeTo(int time) {
        this.mRestMindTime = time;
        Util.setSetting(preferences, "RestMindTime", this.mRestMindTime);
    }

    /**
     * Value 1 selects page display and so also sets mEnableShowPositionByPage; any other value,
     * e.g. 0 or 2, clears it. Both keys are written so that load sees a consistent pair.
     */
    public void changeReadProgStyleTo(int value) {
        this.mCustomReadProgStyle = value;
        this.mEnableShowPositionByPage = value == 1;
        Util.setSetting(preferences, "CustomReadProgStyle", this.mCustomReadProgStyle);
        Util.setSetting(preferences, "EnableShowPositionByPage",
                this.mEnableShowPositionByPage);
    }

    public void changeReadProgressModeTo(int value) {
        this.mCustomReadProgressMode = value;
        Util.setSetting(preferences, "CustomReadProgressMode", this.mCustomReadProgressMode);
    }

    /**
     * Stored as the raw int; load defaults it to 1.
     */
    public void changeTurnBookEffectTo(int mode) {
        this.mBookEffectMode = mode;
        Util.setSetting(preferences, "BookEffectMode", mode);
    }

    public void changeAutoScrollEffectTo(int mode) {
        this.mAutoScrollMode = mode;
        Util.setSetting(preferences, "AutoScrollMode", mode);
    }

    /**
     * Direction value is stored as given; load defaults it to 0.
     */
    public void changeScreenDirctionTo(int screenDirction) {
        this.mScreenDirection = screenDirction;
        Util.setSetting(preferences, "ScreenDirection", mScreenDirection);
    }

    public void changeEbk3CacheChapLen(int len) {
        this.mEbk3CacheChapLen = len;
        Util.setSetting(preferences, "Ebk3CacheChapLen", len);
    }

    /**
     * Stores the enum's name, e.g. AutoScroll becomes the string AutoScroll; a null mode throws
     * NullPointerException.
     */
    public void changeReadModeTo(ReadMode mode) {
        mReadMode = mode.name();
        Util.setSetting(preferences, "ReadMode", mReadMode);
    }

    public void changeAutoScrollSpeedTo(int speed) {
        this.mAutoScrollSpeed = speed;
        Util.setSetting(preferences, "AutoScrollSpeed", speed);
    }

    public void changeTTSModeTo(int mode) {
        this.mTTSMode = mode;
        Util.setSetting(preferences, "TTSMode", mode);
    }

    public void changeTTSSpeedTo(int speed) {
        this.mTTSSpeed = speed;
        Util.setSetting(preferences, "TTSSpeed", speed);
    }

    public void changeTTSVoiceLocalTo(String value) {
        this.mTTSVoiceL = value;
        Util.setSetting(preferences, "TTSVoiceL", value);
    }

    public void changeTTSVoiceOnlineTo(String value) {
        this.mTTSVoiceO = value;
        Util.setSetting(preferences, "TTSVoiceO", value);
    }

    public void changeTTSVoiceNameLocalTo(String value) {
        this.mTTSNameL = value;
        Util.setSetting(preferences, "TTSVoiceNameL", value);
    }

    public void changeTTSVoiceNameOnlineTo(String value) {
        this.mTTSNameO = value;
        Util.setSetting(preferences, "TTSVoiceNameO", value);
    }

    public void changeTTSRestMindTime(int time) {
        this.mTTSRestMindTime = time;
        Util.setSetting(preferences, "TTSRestMindTime", this.mTTSRestMindTime);
    }

    public void changeTTSExitTimeout(int time) {
        this.mTTSExitTimeout = time;
        Util.setSetting(preferences, "TTSExitTimeout", this.mTTSExitTimeout);
    }

    /**
     * Always includes FLAG_ENABLE_OPENGL, whatever mEnableOpenGL holds. Both mEnableShowSysBar and
     * mEnableShowImmersive map to 0x08, while 0x400 comes from isImmersive. Calling this runs
     * isNightMode, which also sets the HighLighter light percent. Example: real book, top and
     * bottom bars on, all else off, isImmersive false, gives 0x01|0x02|0x10|0x20 = 0x33.
     */
    public int getEnableFlag() {
        int flag = FLAG_ENABLE_OPENGL | (mEnableRealBook ? FLAG_ENABLE_REALBOOK : 0)
                | (mEnableTwoPage ? FLAG_ENABLE_TWO_PAGE : 0) | (mEnableShowSysBar ? FLAG_ENABLE_SHOW_SYSBAR : 0)
                | (mEnableShowImmersive ? FLAG_ENABLE_SHOW_SYSBAR : 0)
                | (mEnableShowTopInfobar ? FLAG_ENABLE_SHOW_TOPINFOBAR : 0)
                | (mEnableShowBottomInfobar ? FLAG_ENABLE_SHOW_BOTTOMINFOBAR : 0)
                | (mEnableVolumeKey ? FLAG_ENABLE_TURN_PAGE_VOLUMEKEY : 0)
                | (mEnableFullScreenNextPage ? FLAG_ENABLE_TURN_PAGE_FULLSCREEN : 0)
                | ((mEnableIndent && mRead_Style.indentChar > 0) ? FLAG_ENABLE_INDENT : 0)
                | (isNightMode() ? FLAG_ENABLE_NIGHTMODE : 0) | (isImmersive() ? FLAG_ENABLE_IMMERSIVE : 0);
        return flag;
    }

    /**
     * Clears the whole ReadSetting file, then clears the theme_user file and writes a custom style
     * name and layout name there, each with weight 100. commit makes each write synchronous. The
     * fields of this object keep their values until load runs again.
     */
    @SuppressLint("ApplySharedPref")
    public void reset() {
        preferences.edit().clear().commit();
        SharedPreferences sp = APP.getAppContext().getSharedPreferences(Config_Read.DEFAULT_USER_FILE_THEME,
                APP.getPreferenceMode());
        sp.edit().clear().commit();
        sp.edit().putString("StyleName", "@string/custom")
                .putInt("StyleWeight", 100).commit();
        sp.edit().putString("LayoutName", "@string/custom")
                .putInt("LayoutWeight", 100).commit();
    }

    public void enableAnnotation(boolean enable) {
        this.mEnableShowAnnotation = enable;
        Util.setSetting(preferences, "KEY_READ_ENABLE_ANNOTATION", this.mEnableShowAnnotation);
    }

    /**
     * Writes KEY_READ_NIGHT_PATH, which load does not read; after the next load the field is
     * THEME_NIGHT again.
     */
    public void changeReadNight(String mFileName) {
        this.mReadNightStyleFile = mFileName;
        Util.setSetting(preferences, "KEY_READ_NIGHT_PATH", this.mReadNightStyleFile);
    }

    /**
     * Returns true only when the theme's name equals the night1 string resource, but every branch
     * also sets the HighLighter light percent. For the night theme the percent is half the font
     * colour's lightness, clamped to at least 0.1; e.g. lightness 0.6 gives 0.3, and 0.1 gives
     * 0.05, raised to 0.1.
     */
    public boolean isNightMode() {
        // dayName is dereferenced here, so a theme without a name throws NullPointerException.
        if (mRead_Theme.dayName.equals(APP.getResources().getString(R.string.night1))) {
            float[] hsl = new float[3];
            Util.rgb2hsl(mRead_Theme.dayFontColor, hsl);
            float v = hsl[2] / 2.0f;
            HighLighter.setColorLightPercent((v < 0.1) ? 0.1f : v);
            return true;
        }
        // A background image skips the colour check and sets the percent to 0.
        if (!mRead_Theme.dayUseBgImage) {
            float[] hsl = new float[3];
            Util.rgb2hsl(mRead_Theme.dayBgColor, hsl);
            float bg = hsl[2];
            // On a dark solid background the percent is half the lighter of font and background;
            // e.g. background 0.2 and font 0.9 give 0.45. A background at 0.4 or brighter gives 0.
            if (bg < 0.4f) {
                float fc;
                Util.rgb2hsl(mRead_Theme.dayFontColor, hsl);
                fc = hsl[2];
                float v = fc > bg ? fc / 2.0f : bg / 2.0f;
                HighLighter.setColorLightPercent((v < 0.1) ? 0.1f : v);
                return false;
            } else {
                HighLighter.setColorLightPercent(0.0f);
                return false;
            }
        } else {
            HighLighter.setColorLightPercent(0.0f);
            return false;
        }
    }

    /**
     * All three must hold: not in multi-window mode, the device allows immersive display, and the
     * user option is on.
     */
    public boolean isImmersive() {
        return !APP.isInMultiWindowMode && DeviceInfor.isCanImmersive(APP.getAppContext()) && mEnableShowImmersive;
    }

    public void changeProtectEyes(boolean protectEyes) {
        mProtectEyes = protectEyes;
        Util.setSetting(preferences, "KEY_PROTECT_EYES_MODE", mProtectEyes);
    }

    public void changeProtectEyesPop(boolean protectEyesPop) {
        mProtectEyesPop = protectEyesPop;
        Util.setSetting(preferences, "KEY_PROTECT_EYES_POP", mProtectEyesPop);
    }

    public void changeProtectEyesColor(int color) {
        mProtectEyesColor = color;
        Util.setSetting(preferences, "KEY_PROTECT_EYES_COLOR", mProtectEyesColor);
    }

    public void changeProtectEyesIntensity(int intensity) {
        mProtectEyesIntensity = intensity;
        Util.setSetting(preferences, "KEY_PROTECT_EYES_INTENSITY", mProtectEyesIntensity);
    }

    public void changeProtectEyesDim(int dim) {
        mProtectEyesDim = dim;
        Util.setSetting(preferences, "KEY_PROTECT_EYES_DIM", mProtectEyesDim);
    }

    /**
     * Restores colour, intensity and dim through their setters, so each default is also persisted;
     * mProtectEyes and mProtectEyesPop are unchanged.
     */
    public void recoveryProtectEyesSetting() {
        changeProtectEyesColor(DEFAULT_PROTECT_EYES_COLOR);
        changeProtectEyesIntensity(DEFAULT_PROTECT_EYES_INTENSITY);
        changeProtectEyesDim(DEFAULT_PROTECT_EYES_DIM);
    }

    /**
     * true selects traditional Chinese, matching how load derives the default.
     */
    public void changeLanguage(boolean isTC) {
        mLanguage = isTC;
        Util.setSetting(preferences, "KEY_LANGUAGE", mLanguage);
    }

    public void changeHVLayout(boolean isVLayout) {
        mIsVLayout = isVLayout;
        Util.setSetting(preferences, "KEY_HVLAYOUT", mIsVLayout);
    }

    public void changeAutoCloud(boolean isAuto) {
        mEnableAutoCloud = isAuto;
        Util.setSetting(preferences, "AutoCloudSysch", mEnableAutoCloud);
    }

    public void enableCartoonNetworkAlert(boolean b) {
        mCartoonNetAlertEnable = b;
        Util.setSetting(preferences, "cartoon_net_alert", mCartoonNetAlertEnable);
    }

    public void enableCartoonSensorEnable(boolean b) {
        mCartoonSensorEnable = b;
        Util.setSetting(preferences, "SensorEnable", mCartoonSensorEnable);
    }

    public void enableCartoonDoubleClickZoom(boolean b) {
        mCartoonDoubleClickZoomable = b;
        Util.setSetting(preferences, "DclickZoomable", mCartoonDoubleClickZoomable);
    }

    /**
     * Cartoon and comic reading directions use separate keys, and each defaults to 0 on load.
     */
    public void setCartoonReadMode(int value) {
        this.mCartoonReadMode = value;
        Util.setSetting(preferences, "CartoonReadMode", mCartoonReadMode);
    }

    public void setComicReadMode(int value) {
        this.mComicReadMode = value;
        Util.setSetting(preferences, "ComicReadMode", mComicReadMode);
    }

    public void changeCartoonDanmu(boolean b) {
        mEnableDanmu = b;
        Util.setSetting(preferences, "bookCartoon_danmu", mEnableDanmu);
    }

    /**
     * Returns the value changeCartoonDanmu sets; the key bookCartoon_danmu defaults to true in
     * load.
     */
    public boolean isCartoonDanmuOpened() {
        return mEnableDanmu;
    }

    public void setBookShelfSortMode(int mode) {
        this.mBookShelfSortMode = mode;
        Util.setSetting(preferences, "BookShelfSortMode", mode);
    }

    public void changeBitmapEdger(boolean enable) {
        this.mEnableBitmapEdger = enable;
        Util.setSetting(preferences, "BitmapEdger", mEnableBitmapEdger);
    }

    public void changeEpubFont(boolean enable) {
        this.mEnableEpubChangeFont = enable;
        Util.setSetting(preferences, "EpubChangeFont", mEnableEpubChangeFont);
    }

    public void changeSendIdeaOnlyForself(boolean enable) {
        this.mEnableSendIdeaOnlyForself = enable;
        Util.setSetting(preferences, "setting_sendidea_onlyforself", mEnableSendIdeaOnlyForself);
    }

    /**
     * Field initializers run before the constructor body, so the screen-size switch replaces this
     * value; it matches the default branch.
     */
    private float defaultFontSize = FONTSIZE_DEF_PHONE_35;

    /**
     * Default Chinese and Latin font families when DayFontFamily or DayFontEnFamily is not stored.
     */
    public static final String DEFAULE_FONT_NAME_CN = "方正悠黑";

    public static final String DEFAULE_FONT_NAME_EN = "Noto Serif";

    public String mFontFamily;

    public String mFontEnFamily;

    /**
     * The constructor sets this from the RIDGE_WIDTH constants, e.g. 40 on a TEN screen and 20 on
     * a THREE or FOUR one.
     */
    public int mMiddleRidgeWidth;

}

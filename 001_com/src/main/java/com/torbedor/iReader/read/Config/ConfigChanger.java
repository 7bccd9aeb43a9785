/*
 * Turns reader-setting changes from the UI into updates of the stored reading and general
 * configuration, a cached RenderConfig, and, when present, the native core reader. Most setters
 * first write the new value through ConfigMgr, then mirror it into renderConfig, then push the
 * matching values to the reader before calling applyConfigChange and onRefreshPage. Constructed
 * without a reader, the class only updates stored settings and renderConfig, because every reader
 * call is guarded by a null check. Padding changes go through updatePadding, which adds safe-area
 * insets based on the current activity. Theme changes also send a synchronous local broadcast and
 * notify an optional ThemeChangeListener.
 */
package com.torbedor.iReader.read.Config;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

public class ConfigChanger implements ConfigChangeListener {

    /**
     * Native reader that receives the render values; null when built with the no-argument
     * constructor, in which case all reader updates are skipped.
     */
    private core reader;
    /**
     * Built once from the read config at construction and then changed in place by the setters and
     * by the ConfigMgr change methods that take it as an argument, so it stays the value source
     * for what is pushed to the reader.
     */
    private RenderConfig renderConfig;
    /**
     * Optional callback run at the end of themeTo, after the theme broadcast has been delivered.
     */
    private ThemeChangeListener themeListener;

    /**
     * Binds this changer to a live reader so that setting changes are rendered right away.
     */
    public ConfigChanger(core reader) {
        this.reader = reader;
        this.renderConfig = ConfigMgr.getInstance().getReadConfig()
                .buildRenderConfig();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Reader-less variant: changes are stored and mirrored into renderConfig but nothing is
     * rendered.
     */
    public ConfigChanger() {
        this.renderConfig = ConfigMgr.getInstance().getReadConfig()
                .buildRenderConfig();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }


    /**
     * Enlarges the font by one step from the current render value, e.g. 18 becomes 19. The reader
     * is then sent renderConfig's font size as left by changeFontSizeTo, not the local sum. Unlike
     * sizeTo, no applyConfigChange is made before the refresh.
     */
    @Override
    public void sizeIn() {
        int size = this.renderConfig.getFontSize() + 1;
        ConfigMgr.getInstance().getReadConfig().changeFontSizeTo(size, this.renderConfig);
        if (this.reader != null) {
            this.reader.setConfigFontSize(this.renderConfig.getFontSize());
            this.reader.onRefreshPage(true);
        }
    }

    /**
     * Mirror of sizeIn with a step of minus one, e.g. 18 becomes 17.
     */
    @Override
    public void sizeOut() {
        int size = this.renderConfig.getFontSize() - 1;
        ConfigMgr.getInstance().getReadConfig().changeFontSizeTo(size, this.renderConfig);
        if (this.reader != null) {
            this.reader.setConfigFontSize(this.renderConfig.getFontSize());
            this.reader.onRefreshPage(true);
        }
    }

    /**
     * Sets an absolute font size and, unlike sizeIn and sizeOut, calls applyConfigChange before
     * refreshing the page.
     */
    @Override
    public void sizeTo(int fontSize) {
        ConfigMgr.getInstance().getReadConfig().changeFontSizeTo(fontSize, this.renderConfig);
        if (this.reader != null) {
            this.reader.setConfigFontSize(this.renderConfig.getFontSize());
            this.reader.applyConfigChange();
            this.reader.onRefreshPage(true);
        }
    }

    @Override
    public void brightnessTo(float brightness) {
        ConfigMgr.getInstance().getReadConfig().changeBrightnessTo(brightness);
    }

    @Override
    public void enableAutoBrightness(boolean enable) {
        ConfigMgr.getInstance().getReadConfig().enableAutoBrightness(enable);
    }

    @Override
    public void neightBrightnessTo(float brightness) {
        ConfigMgr.getInstance().getReadConfig().changeNeightBrightnessTo(brightness);
    }

    @Override
    public void enableNeightAutoBrightness(boolean enableNeightAutoBrightness) {
        ConfigMgr.getInstance().getReadConfig().enableNeightAutoBrightness(enableNeightAutoBrightness);
    }

    /**
     * A null path turns image backgrounds off in renderConfig; any non-null path turns them on.
     * The background colour, path and flag are sent to the reader together. Background updates
     * refresh with false where text-affecting changes pass true.
     */
    @Override
    public void bgImgTo(String imgPath) {
        ConfigMgr.getInstance().getReadConfig().changeBgImage(imgPath);
        this.renderConfig.isUseBgImgPath(imgPath != null);
        this.renderConfig.setBgImgPath(imgPath);
        if (this.reader != null) {
            this.reader.setConfigBg(this.renderConfig.getBgColor(), this.renderConfig.getBgImgPath(), this.renderConfig.isUseBgImgPath());
            this.reader.onRefreshPage(false);
        }
    }

    /**
     * Night mode is read before changeBgColor so the method can tell whether picking this colour
     * flipped it. The full config apply runs only when the mode changed; otherwise the new enable
     * flag and background are sent and the page is refreshed with false. Choosing a colour always
     * turns off the background image in renderConfig.
     */
    @Override
    public void bgColorTo(int bgColor) {
        boolean nightMode = ConfigMgr.getInstance().getReadConfig().isNightMode();
        ConfigMgr.getInstance().getReadConfig().changeBgColor(bgColor);
        this.renderConfig.isUseBgImgPath(false);
        this.renderConfig.setBgColor(bgColor);
        if (this.reader != null) {
            int enableFlag = ConfigMgr.getInstance().getReadConfig().getEnableFlag();
            boolean newNightMode = ConfigMgr.getInstance().getReadConfig().isNightMode();
            this.reader.setConfigEnableFlag(enableFlag);
            this.reader.setConfigBg(this.renderConfig.getBgColor(), this.renderConfig.getBgImgPath(), this.renderConfig.isUseBgImgPath());
            if (newNightMode != nightMode) this.reader.applyConfigChange();
            this.reader.onRefreshPage(false);
        }
    }

    /**
     * Stores the font colour, mirrors it into renderConfig, then sends it to the reader and
     * applies it.
     */
    @Override
    public void fontColorTo(int fontColor) {
        ConfigMgr.getInstance().getReadConfig().changeFontColor(fontColor);
        this.renderConfig.setFontColor(fontColor);
        if (this.reader != null) {
            ConfigMgr.getInstance().getReadConfig().isNightMode();
            this.reader.setConfigFontColor(this.renderConfig.getFontColor());
            this.reader.applyConfigChange();
            this.reader.onRefreshPage(true);
        }
    }

    @Override
    public void useBgImg(boolean use) {
        this.renderConfig.isUseBgImgPath(use);
        this.updateLayout(false);
    }

    /**
     * A which of 0 changes the main font family; every other value changes the En family. Both
     * branches store first, then send the value from renderConfig. The static fontFamilyChanged
     * flag and feature task 5 are set whether or not a reader is attached.
     */
    @Override
    public void fontFamilyTo(String pathName, int which) {
        if (which == 0) {
            ConfigMgr.getInstance().getReadConfig().changeFontFamilyTo(pathName, this.renderConfig);
            if (this.reader != null) {
                this.reader.setConfigFontFamily(this.renderConfig.getFontFamily());
                this.reader.applyConfigChange();
                this.reader.onRefreshPage(true);
            }
        } else {
            ConfigMgr.getInstance().getReadConfig().changeFontEnFamilyTo(pathName, this.renderConfig);
            if (this.reader != null) {
                this.reader.setConfigFontEnFamily(this.renderConfig.getFontEnFamily());
                this.reader.applyConfigChange();
                this.reader.onRefreshPage(true);
            }
        }
        Activity_BookBrowser_TXT.fontFamilyChanged = true;
        TaskMgr.getInstance().addFeatureTask(5);
    }

    /**
     * Sets the line spacing and derives the inner spacing as half of it, e.g. 1.2 gives 0.6.
     */
    @Override
    public void lineSpaceTo(float lineSpace) {
        this.renderConfig.setLineSpace(lineSpace);
        if (this.reader != null) {
            this.reader.setConfigLineSpacePer(this.renderConfig.getLineSpace());
            this.reader.setConfigLineSpaceInnerPer(this.renderConfig.getLineSpace() * 0.5f);
            this.reader.applyConfigChange();
            this.reader.onRefreshPage(true);
        }
    }

    /**
     * Section spacing is sent as both the outer and the inner value, unlike line spacing, whose
     * inner value is halved.
     */
    @Override
    public void sectSpaceTo(float sectSpace) {
        this.renderConfig.setSectSapce(sectSpace);
        if (this.reader != null) {
            this.reader.setConfigSectSpacePer(this.renderConfig.getSectSpace());
            this.reader.setConfigSectSpaceInnerPer(this.renderConfig.getSectSpace());
            this.reader.applyConfigChange();
            this.reader.onRefreshPage(true);
        }
    }

    @Override
    public void indentCharTo(float indentWidth) {
        this.renderConfig.setIndentWidth(indentWidth);
        this.updateLayout(true);
    }

    /**
     * Left and right padding always take the same value; immediate is passed on as updatePadding's
     * needLayout, so true skips the top and bottom safe-inset substitution.
     */
    @Override
    public void paddingLRTo(int paddingLR, boolean immediate) {
        this.getRenderConfig();
        this.renderConfig.setPaddingLeft(paddingLR);
        this.renderConfig.setPaddingRight(paddingLR);
        this.updatePadding(immediate);
    }

    /**
     * Changes only the top padding; the rest of the padding comes from renderConfig as it stands.
     */
    @Override
    public void paddingTopTo(int paddingTop, boolean immediate) {
        this.getRenderConfig();
        this.renderConfig.setPaddingTop(paddingTop);
        this.updatePadding(immediate);
    }

    /**
     * Changes only the bottom padding; see updatePadding for when the safe inset replaces it.
     */
    @Override
    public void paddingBottomTo(int paddingBottom, boolean immediate) {
        this.getRenderConfig();
        this.renderConfig.setPaddingBottom(paddingBottom);
        this.updatePadding(immediate);
    }

    /**
     * Left and right margins always receive the same value in renderConfig.
     */
    public void marginLRTo(int marginLR, int unit) {
        this.renderConfig.setMarginLeft(marginLR);
        this.renderConfig.setMarginRight(marginLR);
        this.updateLayout(true);
        Util.pixelToIn(APP.getAppContext(), marginLR);
        if (unit != 3) {
            switch (unit) {
                default:
                    break;
            }
        }
    }

    /**
     * Top and bottom margins always receive the same value in renderConfig.
     */
    public void marginTBTo(int marginTB, int unit) {
        this.renderConfig.setMarginTop(marginTB);
        this.renderConfig.setMarginBottom(marginTB);
        this.updateLayout(true);
        Util.pixelToIn(APP.getAppContext(), marginTB);
        if (unit != 3) {
            switch (unit) {
                default:
                    break;
            }
        }
    }

    /**
     * Stores the theme, which fills renderConfig with its colours and background, and sends those
     * values plus the refreshed enable flag to the reader. sendBroadcastSync delivers
     * msg_read_theme_change to local receivers before it returns, so receivers have run before
     * themeListener is called.
     */
    @Override
    public void themeTo(String themeFile) {
        ConfigMgr.getInstance().getReadConfig().changeThemeTo(themeFile, this.renderConfig);
        if (this.reader != null) {
            this.reader.setConfigBg(this.renderConfig.getBgColor(), this.renderConfig.getBgImgPath(), this.renderConfig.isUseBgImgPath());
            reader.setConfigFontColor(this.renderConfig.getFontColor());
            int enableFlag = ConfigMgr.getInstance().getReadConfig().getEnableFlag();
            reader.setConfigEnableFlag(enableFlag);
            reader.applyConfigChange();
            reader.onRefreshPage(true);
        }
        Intent intent = new Intent();
        intent.setAction("msg_read_theme_change");
        LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcastSync(intent);
        if (themeListener != null) {
            themeListener.onThemeChanged();
        }
    }

    /**
     * Stores the style, which fills renderConfig with spacing values, and sends them to the reader
     * using the same half-inner line spacing rule as lineSpaceTo. The change is applied here, but
     * onRefreshPage is not called.
     */
    @Override
    public void styleTo(String styleFile) {
        ConfigMgr.getInstance().getReadConfig().changeStyleTo(styleFile, this.renderConfig);
        if (this.reader != null) {
            int enableFlag = ConfigMgr.getInstance().getReadConfig().getEnableFlag();
            this.reader.setConfigLineSpacePer(this.renderConfig.getLineSpace());
            this.reader.setConfigLineSpaceInnerPer(this.renderConfig.getLineSpace() * 0.5f);
            this.reader.setConfigSectSpacePer(this.renderConfig.getSectSpace());
            this.reader.setConfigSectSpaceInnerPer(this.renderConfig.getSectSpace());
            this.reader.setConfigEnableFlag(enableFlag);
            LOG.E("LOG", "LineSpace:" + this.renderConfig.getLineSpace() + ",SectSpace:" + this.renderConfig.getSectSpace());
            this.reader.applyConfigChange();
        }
    }

    /**
     * Stores the layout into renderConfig, then resends the padding; force becomes updatePadding's
     * needLayout.
     */
    @Override
    public void layoutTo(String layout, int modeType, boolean isLinkGen,
                         boolean force) {
        this.getRenderConfig();
        ConfigMgr.getInstance().getReadConfig().changeLayoutTo(layout, modeType, this.renderConfig);
        this.updatePadding(force);
    }

    public void layoutModeTo(int layoutMode) {
        ConfigMgr.getInstance().getReadConfig().changeLayoutModeTo(layoutMode, this.renderConfig);
    }

    /**
     * The night flag is stored in the general config first so that later theme lookups see it.
     * With immediate false, the change goes through themeTo, including the broadcast and the
     * listener. With immediate true and a reader, the theme is changed and pushed directly,
     * without the broadcast or the listener. With immediate true and no reader, only the general
     * flag changes.
     */
    public void enableNightMode(boolean enable, boolean immediate) {
        ConfigMgr.getInstance().getGeneralConfig().changeNight(enable);
        if (!immediate) {
            if (enable) {
                themeTo(ConfigMgr.getInstance().getReadConfig().mReadNightStyleFile);
            } else {
                themeTo(ConfigMgr.getInstance().getGeneralConfig().mReadCurrStyle);
            }
        } else if (reader != null) {
            if (enable) {
                ConfigMgr.getInstance().getReadConfig().changeThemeTo(ConfigMgr.getInstance().getReadConfig().mReadNightStyleFile, this.renderConfig);
            } else {
                ConfigMgr.getInstance().getReadConfig().changeThemeTo(ConfigMgr.getInstance().getGeneralConfig().mReadCurrStyle, this.renderConfig);
            }
            int enableFlag = ConfigMgr.getInstance().getReadConfig().getEnableFlag();
            // Clears bit 2 and sets bits 0x10, 0x20 and 0x100 on the stored flag before sending
            // it; e.g. 0x3 becomes 0x1, then 0x131.
            enableFlag = enableFlag & ~2 | 0x10 | 0x20 | 0x100;
            // Colours are taken from a RenderConfig freshly built from the read config after the
            // theme change, not from the cached renderConfig.
            RenderConfig config = ConfigMgr.getInstance().getReadConfig().buildRenderConfig();
            this.reader.setConfigBg(config.getBgColor(), config.getBgImgPath(), config.isUseBgImgPath());
            this.reader.setConfigFontColor(config.getFontColor());
            this.reader.setConfigEnableFlag(enableFlag);
            this.reader.applyConfigChange();
            this.reader.onRefreshPage(true);
        }
    }

    /**
     * Settings that change the enable flag call refreshReader so the reader receives the new flag
     * bits.
     */
    public void enableTwoPage(boolean enable) {
        ConfigMgr.getInstance().getReadConfig().enableTwoPage(enable);
        this.refreshReader();
    }

    public void enableCustomLightUp(boolean enable) {
        ConfigMgr.getInstance().getReadConfig().enableCustomLightUp(enable);
    }

    public void enableRestMind(boolean enable) {
        ConfigMgr.getInstance().getReadConfig().enableRestMind(enable);
    }

    @Override
    public void enableRealBook(boolean enable) {
    }

    @Override
    public void enableShowSysBar(boolean enable) {
        ConfigMgr.getInstance().getReadConfig().enableShowSysBar(enable);
        this.refreshReader();
    }

    public void enableShowImmersive(boolean enable) {
        ConfigMgr.getInstance().getReadConfig().enableShowImmersive(enable);
        this.refreshReader();
    }

    public void enableShowLastLine(boolean enable) {
        ConfigMgr.getInstance().getReadConfig().enableShowLastLine(enable);
    }


    /**
     * 使用音量键翻页
     *
     * @param enable
     */
    public void enableVolumeKey(boolean enable) {
        ConfigMgr.getInstance().getReadConfig().enableVolumeKey(enable);
        this.refreshReader();
    }


    /**
     * The render-side real-book mode can only be switched off here: it becomes old AND enable, so
     * true stays false if it was false, while false always clears it. The stored setting takes
     * enable as given.
     */
    public void enableGlobalRealBook(boolean enable) {
        boolean realBookMode = this.renderConfig.IsRealBookMode();
        realBookMode &= enable;
        this.renderConfig.IsRealBookMode(realBookMode);
        ConfigMgr.getInstance().getReadConfig().enableRealBook(enable);
        this.refreshReader();
    }

    /**
     * Updates renderConfig and stored config, but does not refresh the reader.
     */
    public void enableGlobalIndent(boolean enable) {
        this.renderConfig.setEnableIndent(enable);
        ConfigMgr.getInstance().getReadConfig().enableIndent(enable);
    }

    /**
     * Updates both the cached and the stored value before refreshReader sends the new enable flag.
     */
    public void enableShowTopInfoBar(boolean enable) {
        this.renderConfig.setEnableShowTopInfoBar(enable);
        ConfigMgr.getInstance().getReadConfig().enableShowTopInfoBar(enable);
        this.refreshReader();
    }

    public void enableShowBottomInfoBar(boolean enable) {
        this.renderConfig.setEnableShowBottomInfoBar(enable);
        ConfigMgr.getInstance().getReadConfig().enableShowBottomInfoBar(enable);
        this.refreshReader();
    }

    public void enableShowBatteryNumber(boolean enable) {
        ConfigMgr.getInstance().getReadConfig().enableShowBatteryNumber(enable);
    }

    public void enableShowPositionByPage(boolean enable) {
        ConfigMgr.getInstance().getReadConfig().enableShowPositionByPage(enable);
    }

    public void enableFullScreenNextPage(boolean enable) {
        ConfigMgr.getInstance().getReadConfig().enableFullScreenNextPage(enable);
        this.refreshReader();
    }

    @Override
    public void enableShowInfoBar(boolean enable) {
    }


    public void enableCloud(boolean enable) {
        ConfigMgr.getInstance().getReadConfig().changeAutoCloud(enable);
    }

    public void enableOpenGL(boolean enableFlag) {
        ConfigMgr.getInstance().getReadConfig().enableOpenGL(enableFlag);
        this.refreshReader();
    }

    public void enableChmZoom(boolean enableFlag) {
        ConfigMgr.getInstance().getReadConfig().enableChmZoom(enableFlag);
    }

    public void enablePushSwitch(boolean enable) {
        ConfigMgr.getInstance().getGeneralConfig().changePush(enable);
    }

    public void enableCommunityTipSwitch(boolean enable) {
        ConfigMgr.getInstance().getGeneralConfig().changeCommunityTip(enable);
    }

    public void enableMsgBanner(boolean enable) {
        ConfigMgr.getInstance().getGeneralConfig().changeMsgBanner(enable);
    }

    public void customLightUpTimeTo(int stepTime) {
        ConfigMgr.getInstance().getReadConfig().changeCustomLightUpTimeTo(stepTime);
    }

    public void restMindTimeTo(int stepTime) {
        ConfigMgr.getInstance().getReadConfig().changeRestMindTimeTo(stepTime);
    }

    public void restReadProgStyleTo(int resId) {
        ConfigMgr.getInstance().getReadConfig().changeReadProgStyleTo(resId);
    }

    public void restReadProgressModeTo(int resId) {
        ConfigMgr.getInstance().getReadConfig().changeReadProgressModeTo(resId);
    }

    /**
     * The stored effect mode is compared before it is overwritten, so feature task 12 is queued
     * only when the mode actually changes. The reader then reloads the page-turn effect before
     * refreshing.
     */
    public void turnBookEffectTo(int resId) {
        if (resId != ConfigMgr.getInstance().getReadConfig().mBookEffectMode) {
            TaskMgr.getInstance().addFeatureTask(12);
        }
        ConfigMgr.getInstance().getReadConfig().changeTurnBookEffectTo(resId);
        if (this.reader != null) {
            this.reader.setConfigEffectMode(resId);
            this.reader.reloadTurnEffect();
            this.reader.onRefreshPage(true);
        }
    }

    public void autoScrollEffectTo(int resId) {
        ConfigMgr.getInstance().getReadConfig().changeAutoScrollEffectTo(resId);
    }

    public void screenDirectionTo(int resId) {
        ConfigMgr.getInstance().getReadConfig().changeScreenDirctionTo(resId);
    }

    public void ebk3CacheChapLenTo(int len) {
        ConfigMgr.getInstance().getReadConfig().changeEbk3CacheChapLen(len);
    }

    public void readModeTo(Config_Read.ReadMode mode) {
        ConfigMgr.getInstance().getReadConfig().changeReadModeTo(mode);
    }

    public void autoScrollSpeedTo(int speed) {
        ConfigMgr.getInstance().getReadConfig().changeAutoScrollSpeedTo(speed);
    }

    public void ttsModeTo(int mode) {
        ConfigMgr.getInstance().getReadConfig().changeTTSModeTo(mode);
    }

    public void ttsSpeedTo(int speed) {
        ConfigMgr.getInstance().getReadConfig().changeTTSSpeedTo(speed);
    }

    public void ttsVoiceLocalTo(String voice) {
        ConfigMgr.getInstance().getReadConfig().changeTTSVoiceLocalTo(voice);
    }

    public void ttsVoiceOnlineTo(String voice) {
        ConfigMgr.getInstance().getReadConfig().changeTTSVoiceOnlineTo(voice);
    }

    public void ttsRestMindTimeTo(int min) {
        ConfigMgr.getInstance().getReadConfig().changeTTSRestMindTime(min);
    }

    public void ttsExitTimeoutTo(int min) {
        ConfigMgr.getInstance().getReadConfig().changeTTSExitTimeout(min);
    }

    /**
     * The flag is sent to the reader as an int: true gives 1, false gives 0.
     */
    public void changeLauguage(boolean flag) {
        ConfigMgr.getInstance().getReadConfig().changeLanguage(flag);

        if (this.reader != null) {
            int language;
            if (flag) {
                language = 1;
            } else {
                language = 0;
            }
            this.reader.setConfigLanguage(language);
            this.reader.applyConfigChange();
            this.reader.onRefreshPage(true);
        }
    }

    /**
     * The turn effect is reloaded after applying the orientation, since the new layout direction
     * takes effect first.
     */
    public void changeHVLayout(boolean flag) {
        ConfigMgr.getInstance().getReadConfig().changeHVLayout(flag);

        if (this.reader != null) {
            this.reader.setConfigIsVerticalLayout(flag);
            this.reader.applyConfigChange();
            this.reader.reloadTurnEffect();
            this.reader.onRefreshPage(true);
        }
    }

    public void disableAnimation(boolean disable) {
        ConfigMgr.getInstance().getGeneralConfig().disableAnimation(disable);
    }

    public void disableBookShelfCoverFlow(boolean disable) {
        ConfigMgr.getInstance().getGeneralConfig().disableBookShelfCoverFlow(disable);
    }

    public void disableOnlineCover(boolean disable) {
        ConfigMgr.getInstance().getGeneralConfig().disableOnlineCover(disable);
    }

    public void readerSkinTo(String readerSkin) {
        ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(readerSkin);
    }

    public void enableDebugDrawRenderArea(boolean enable) {
        ConfigMgr.getInstance().getGeneralConfig().enableDebugDrawRenderArea(enable);
    }

    public void enableDebugDrawMarginArea(boolean enable) {
        ConfigMgr.getInstance().getGeneralConfig().enableDebugDrawMarginArea(enable);
    }

    public void enableDebugDrawSectArea(boolean enable) {
        ConfigMgr.getInstance().getGeneralConfig().enableDebugDrawSectArea(enable);
    }

    public void enableDebugDrawLineArea(boolean enable) {
        ConfigMgr.getInstance().getGeneralConfig().enableDebugDrawLineArea(enable);
    }

    public void recentListSortTypeTo(int type) {
        ConfigMgr.getInstance().getGeneralConfig().changeRecentListSortTypeTo(type);
    }

    /**
     * Returns the shared instance that the setters change in place, not a copy.
     */
    public RenderConfig getRenderConfig() {
        return this.renderConfig;
    }

    private void updateLayout(boolean needLayout) {
    }

    /**
     * Sends the whole enable flag from the stored read config, so any flag-type setting stored
     * before this call reaches the reader together.
     */
    private void refreshReader() {
        if (this.reader != null) {
            int enableFlag = ConfigMgr.getInstance().getReadConfig().getEnableFlag();
            this.reader.setConfigEnableFlag(enableFlag);
            this.reader.applyConfigChange();
            this.reader.onRefreshPage(true);
        }
    }

    public void enableAnnotation(boolean enable) {
        ConfigMgr.getInstance().getReadConfig().enableAnnotation(enable);
    }

    /**
     * Builds the final padding from renderConfig plus safe-area insets. Navigation-bar presence
     * and orientation come from the current activity only when it is an ActivityBase; otherwise no
     * nav bar and portrait are assumed.
     */
    private void updatePadding(boolean needLayout) {
        if (this.reader != null && this.renderConfig != null) {
            Config_Read config_read = ConfigMgr.getInstance().getReadConfig();
            int paddingTop = this.renderConfig.getPaddingTop();
            int paddingBottom = this.renderConfig.getPaddingBottom();
            int paddingRight = this.renderConfig.getPaddingRight();
            int paddingLeft = this.renderConfig.getPaddingLeft();

            boolean hasNav = false;
            boolean isPortrait = true;
            Activity activity = APP.getCurrActivity();
            if (activity != null && (activity instanceof ActivityBase)) {
                ActivityBase activityBase = (ActivityBase) activity;
                hasNav = activityBase.phoneHasNav();
                isPortrait = activityBase.isScreenPortrait();
            }

            // On screens that need a safe inset, replace the padding where no bar covers that edge
            boolean isHide = (config_read.mEnableShowTopInfobar || config_read.mEnableShowSysBar);
            // The top padding is replaced by the safe inset only in portrait, when neither the top
            // info bar nor the system bar is shown, and when needLayout is false.
            boolean needSys = DisplayUtil.needSafeInset && !isHide && !needLayout && isPortrait;
            // The bottom edge counts as covered when the bottom info bar is shown, a nav bar
            // exists, or the screen is landscape.
            boolean hideNav = (config_read.mEnableShowBottomInfobar || hasNav || !isPortrait);
            boolean needHideNav = DisplayUtil.needSafeInset && !hideNav && !needLayout && isPortrait;
            // In landscape without a nav bar, the right padding is raised to at least two thirds
            // of the inset; e.g. an inset of 90 and padding of 40 give max(60, 40) = 60.
            boolean needPaddingRight = DisplayUtil.needSafeInset && !hasNav && !isPortrait;
            // The left inset is always added to the left padding, whatever the orientation or
            // bars.
            reader.setConfigPadding(paddingLeft + DisplayUtil.getSafeInsets()[0], needSys ? DisplayUtil.safeInsetSize : paddingTop,
                    needPaddingRight ? Math.max(DisplayUtil.safeInsetSize * 2 / 3, paddingRight) : paddingRight, needHideNav ? DisplayUtil.safeInsetSize : paddingBottom);
            this.reader.applyConfigChange();
            this.reader.onRefreshPage(true);
        }
    }

    /**
     * Only one listener is held; setting a new one replaces the old, and null removes it.
     */
    public void setOnThemeChangeListener(ThemeChangeListener listener) {
        themeListener = listener;
    }


    /**
     * Called after the theme values have been applied and the theme broadcast has been delivered.
     */
    public interface ThemeChangeListener {
        void onThemeChanged();
    }

    @Override
    public void sizeToLevel(int size) {
    }

}

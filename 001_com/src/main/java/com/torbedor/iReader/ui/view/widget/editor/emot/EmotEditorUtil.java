/*
 * Works out pixel sizes for the emoji panel: paddings, indicator space, how many rows of a pack
 * fit in the keyboard height, and how many columns fit across the screen. Most values halve or
 * shrink in landscape. ZyEditorHelper.isLandscape() is checked on every call, so results should be
 * read again after a rotation rather than cached. Row and column counts share one fit formula,
 * (space + gap) / (item + gap), which counts n items with n-1 gaps between them.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.graphics.Paint;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

/**
 * 表情面板的布局尺寸计算
 */
public class EmotEditorUtil {
    /**
     * 底边空间
     */
    public static final int INDICATOR_PADDING_DIP = 16;
    /**
     * 边框留白
     */
    private static final int ITEM_PADDING_X_DIP = Util.dipToPixel2(APP.getAppContext(), 11);
    /**
     * These pixel values are converted from dip once, when the class loads, so the application
     * context and resources must be ready before any member of this class is first used.
     */
    private static final int ITEM_PADDING_Y_DIP = Util.dipToPixel2(APP.getAppContext(), 11);
    /**
     * indicator背景空间 用于预留
     */
    private static final int INDICATOR_MARGIN_DIP = Util.dipToPixel2(APP.getAppContext(), 11);
    private static final int INDICATOR_RADIUS_PX = APP.getResources().getDimensionPixelSize(R.dimen.zyeditor_indicator_radius);

    /**
     * 布局相关数据
     */
    private static final int INDICATOR_SIZE_DIP = Util.dipToPixel2(APP.getAppContext(), 13);

    /**
     * 首项空间
     */
    public static final int PACK_HEADER_HEIGHT_DIP = Util.dipToPixel2(APP.getAppContext(), 30);
    /**
     * 间隔和边距
     */
    public static final int ITEM_GAP_DIP = Util.dipToPixel2(APP.getAppContext(), 7);
    public static final int ROW_GAP_DIP = Util.dipToPixel2(APP.getAppContext(), 4);
    /**
     * 购买标本身高度
     */
    public static final int BUY_TAG_SIZE_DIP = Util.dipToPixel2(APP.getAppContext(), 12);
    /**
     * 列表页间距
     */
    public static final int PAGE_PADDING_DIP = Util.dipToPixel2(APP.getAppContext(), 20);
    /**
     * 默认键盘高度
     */
    public static final int DEFAULT_KEYBOARD_HEIGHT_DIP = Util.dipToPixel2(APP.getAppContext(), 150);

    /**
     * 文字字号
     */
    public static final int TEXT_SIZE_LARGE = 5;
    public static final int TEXT_SIZE_SMALL = 10;
    public static final int TEXT_SIZE_MEDIUM = 12;

    /**
     * item的内部padding
     *
     * @return item padding
     */
    public static int getItemPaddingX() {
        if (ZyEditorHelper.isLandscape()) {
            return ITEM_PADDING_X_DIP / 2;
        } else {
            return ITEM_PADDING_X_DIP;
        }
    }

    /**
     * item的内部padding
     *
     * @return item padding
     */
    public static int getItemPaddingY() {
        if (ZyEditorHelper.isLandscape()) {
            return ITEM_PADDING_Y_DIP / 2;
        } else {
            return ITEM_PADDING_Y_DIP;
        }
    }

    /**
     * 求Indicator的大小
     *
     * @return 需要预留的空间
     */
    public static int getIndicatorSpace() {
        if (ZyEditorHelper.isLandscape()) {
            // Landscape halves the margin and dot size and adds one radius; portrait reserves the
            // full margin, the dot size and a whole diameter.
            return (INDICATOR_MARGIN_DIP + INDICATOR_SIZE_DIP) / 2 + INDICATOR_RADIUS_PX;
        } else {
            return INDICATOR_MARGIN_DIP + INDICATOR_SIZE_DIP + INDICATOR_RADIUS_PX * 2;
        }
    }

    public static int getIndicatorPadding() {
        if (ZyEditorHelper.isLandscape()) {
            return INDICATOR_SIZE_DIP / 2;
        } else {
            return INDICATOR_SIZE_DIP;
        }
    }

    /**
     * 获取当前设备系数
     *
     * @return 当前设备的缩放系数
     */
    public static float getItemRatio() {
        if (ZyEditorHelper.isLandscape()) {
            // The ratio is smaller in landscape and on short displays. getPackRowCount multiplies
            // it by the item height to get the row gap; for example, a 100 px item in portrait on
            // a tall display gets a 40 px gap.
            return isSmallDisplay() ? 0.15f : 0.3f;
        } else {
            return isSmallDisplay() ? 0.2f : 0.4f;
        }
    }

    private static boolean isSmallDisplay() {
        // The raw display height in pixels, not dip, is compared with 900.
        return DeviceInfor.DisplayHeight() < 900;
    }

    /**
     * Counts the rows of a pack that fit once the pack bar, the reserved padding and the indicator
     * space are taken off. Packs that still need downloading are measured against
     * DEFAULT_KEYBOARD_HEIGHT_DIP instead of the stored keyboard height.
     */
    public static int getPackRowCount(EmotPackInfo packInfo, boolean needsDownload) {
        int reservedHeight;
        // Packs that still have to be bought reserve room for a medium text line plus two
        // paddings.
        if (ZyEditorHelper.isNeedBuy(packInfo)) {
            reservedHeight = getTextLineHeight(TEXT_SIZE_MEDIUM) + getItemPaddingX() * 2;
        } else {
            reservedHeight = getItemPaddingY();
        }
        // 键盘高度
        int totalHeight = needsDownload ? DEFAULT_KEYBOARD_HEIGHT_DIP : ZyEditorHelper.getKeyboardHeight();
        // 减去底栏高度
        totalHeight -= APP.getResources().getDimensionPixelSize(R.dimen.zyeditor_packbar_height);
        // 减去padding，indicator预留空间
        totalHeight -= reservedHeight + getIndicatorSpace();
        int itemHeight = getPackItemHeight(packInfo);
        int rowGap;
        if (packInfo.type == 0) {
            rowGap = ITEM_GAP_DIP;
        } else {
            rowGap = (int) (itemHeight * getItemRatio());
        }
        // n rows need n*item + (n-1)*gap pixels, so n = (total + gap) / (item + gap). For example,
        // total 300, item 60 and gap 20 give 320 / 80 = 4, and 4*60 + 3*20 = 300 fills the space
        // exactly. If the reserved space is larger than the height, the result can be zero or
        // negative.
        return (totalHeight + rowGap) / (itemHeight + rowGap);
    }

    /**
     * Landscape uses the display height as the span; portrait uses the width.
     */
    public static int getScreenSpan() {
        if (ZyEditorHelper.isLandscape()) {
            return DeviceInfor.DisplayHeight();
        } else {
            return DeviceInfor.DisplayWidth();
        }
    }

    /**
     * 获取页面一行的item数 个数根据屏幕宽度计算
     *
     * @return 单页面一行的item数
     */
    public static int getPageColumnCount(EmotPackInfo packInfo, boolean isFullScreen) {
        // Example: a span of 1080 px, 60 px page padding on each side, a 120 px item and a 90 px
        // gap give (960 + 90) / 210 = 5, and 5*120 + 4*90 = 960. When the item width is not
        // positive, zero is returned instead of dividing.
        int itemGap;
        int screenSpan = getScreenSpan();
        // Full-screen mode gives the pages only half of the span.
        if (isFullScreen) {
            screenSpan = screenSpan / 2;
        }
        // 单项宽度为edit_width的三分之一
        int itemWidth = Util.dipToPixel2(APP.getAppContext(), packInfo.edit_width / 3);
        // 计算间隔时，item间隔为item宽的75%
        itemGap = (int) (itemWidth * 0.75);
        // 除去两边间隔，计算元素间间隔(px)
        screenSpan = screenSpan - EmotEditorUtil.PAGE_PADDING_DIP * 2;
        // 求item数，加上一个单列表间隔可以保证在计算时不会舍弃一个间隔所占位置
        return itemWidth > 0 ? (screenSpan + itemGap) / (itemWidth + itemGap) : 0;
    }

    /**
     * Type 0 packs use the fixed header height for each row. Other packs stack the image height (a
     * third of edit_height, in dip), the name padding and one small text line.
     */
    private static int getPackItemHeight(EmotPackInfo packInfo) {
        if (packInfo.type == 0) {
            return PACK_HEADER_HEIGHT_DIP;
        } else {
            // 小表情高度 + 表情名padding + 表情名文字高度
            return Util.dipToPixel2(APP.getAppContext(), packInfo.edit_height / 3) + APP.getResources().getDimensionPixelSize(R.dimen.zyeditor_emot_name_padding) + getTextLineHeight(TEXT_SIZE_SMALL);
        }
    }

    /**
     * A new default Paint is built on each call. The result is the font's full top-to-bottom
     * extent plus 2 px.
     */
    private static int getTextLineHeight(int textSize) {
        Paint paint = new Paint();
        paint.setTextSize(Util.dipToPixel2(APP.getAppContext(), textSize));
        Paint.FontMetrics fm = paint.getFontMetrics();
        return (int) (fm.bottom - fm.top) + 2;
    }
}

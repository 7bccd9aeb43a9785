/*
 * Draws a reader page's top and bottom information bars onto a Canvas from a JNIInformation
 * snapshot and a JNIInformationbarArea layout. drawToCanvas checks the area's show flags for each
 * bar. It can optionally wipe the bar and refill it with the page colour, then translates the
 * canvas to the bar's top edge. Each bar's strings go through the shared StringInfoDrawable, which
 * truncates text to a width and aligns it vertically inside the bar height. The bottom bar shows
 * page or percent, time, battery and an optional idea-count badge. The battery is drawn by
 * BatteryDrawable, whose reported width decides where the time string ends. Paint colours come
 * from setPaintParam, and the position and battery display modes are read from ConfigMgr once, in
 * the constructor.
 */
package com.torbedor.iReader.JNI.reflect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.format.Time;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.graphics.IJNIPaintInfoBar;
import com.torbedor.iReader.JNI.ui.JNIInformation;
import com.torbedor.iReader.JNI.ui.JNIInformationbarArea;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.Util;

import java.text.DecimalFormat;

public class JNIPaintInfobar implements IJNIPaintInfoBar {
    /**
     * Idea counts above this value are shown as "99+" in the bottom badge.
     */
    public static final int MAX_IDEA_COUNT = 99;
    /**
     * Static and shared by all instances. Zero selects a dark badge with light text; any other
     * value selects a light badge with dark text.
     */
    public static float mColorLightPercent;
    // 头部信息
    protected String mBookName;
    protected String mChapName;

    // 电池绘制信息
    protected BatteryDrawable mBatteryDrawable = new BatteryDrawable();
    // 底部信息
    protected StringInfoDrawable mStringInfoDrawable = new StringInfoDrawable();
    // 当前时间
    protected Time mTime = new Time();
    // 显示百分比的格式化
    protected DecimalFormat mFormater = new DecimalFormat("0.00");
    // 清除区域画笔
    protected Paint mClearPaint = new Paint();
    // 页码和百分比的画笔
    protected Paint mTextPaint;
    // 电量画笔
    protected Paint mBatteryPaint;
    // 书评内部字体画笔
    protected Paint mIdeaTextPaint;
    // 书评内部背景画笔
    protected Paint mIdeaBgPaint;

    protected float mTextFixH;
    protected float mTextH;
    protected Rect mTempRect;
    protected boolean mShowPositionByPage;
    /**
     * Badge width in pixels, read from resources once when the class loads.
     */
    private static final int BOTTOM_IDEA_MAX_WIDTH = APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width);

    /**
     * One dip in pixels, used to shrink the badge a little below the bar height.
     */
    private static final int UNIT = Util.dipToPixel(APP.getAppContext(), 1);

    /**
     * Caches the text paint's font metrics: mTextFixH is the bottom descent and mTextH is the full
     * bottom-minus-top height. BatteryDrawable's number mode uses them for its baseline. The
     * config flags are read only here, so a later config change takes effect only for a new
     * instance.
     */
    public JNIPaintInfobar() {
        mIdeaTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mIdeaTextPaint.setTextSize(Util.dipToPixel(APP.getAppContext(), 8));
        mIdeaBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mIdeaBgPaint.setTextSize(Util.dipToPixel(APP.getAppContext(), 8));
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextSize(Util.inToPixel(APP.getAppContext(), 0.07f));
        mBatteryPaint = new Paint();
        Paint.FontMetricsInt fontMetricsInt = mTextPaint.getFontMetricsInt();
        mTextFixH = fontMetricsInt.bottom;
        mTextH = fontMetricsInt.bottom - fontMetricsInt.top;

        mTempRect = new Rect();
        mShowPositionByPage = ConfigMgr.getInstance().getReadConfig().mEnableShowPositionByPage;
        mBatteryDrawable.setBatteryShowType(ConfigMgr.getInstance().getReadConfig().mEnableShowBatteryNumber ? BatteryDrawable.SHOWTYPE_NUMBER
                : BatteryDrawable.SHOWTYPE_ICON);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }


    /**
     * The book and chapter names are stored before either early return. Nothing is drawn when
     * mPageIndex is -3 or the canvas is null.
     */
    @Override
    public void drawToCanvas(JNIInformation info, Canvas canvas,
                             JNIInformationbarArea area, boolean clearBackground) {
        //章节名、书名文本繁简转换
        if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
            // Names are passed through core.convertStrFanJian with mode 1 when the config's
            // mLanguage flag is set; otherwise they are copied unchanged.
            mChapName = core.convertStrFanJian(info.mChapName, 1);
            mBookName = core.convertStrFanJian(info.mBookName, 1);
        } else {
            mChapName = info.mChapName;
            mBookName = info.mBookName;
        }

        // Recombining the top byte with the low 24 bits gives back mPageColor. A result of 0 means
        // the cleared bar is left transparent rather than filled.
        int color = (info.mPageColor >> 24 << 24) | (info.mPageColor & 0x00ffffff);// get PageBg color
        if (info.mPageIndex == -3) {
            return;
        }

        if (canvas == null) {
            return;
        }
        // 绘制infobar顶部
        if ((area.mShowBarFlag & (1 << FLAG_SHOW_INFOBAR.FLAG_SHOW_INFOBAR_TOP.ordinal())) > 0) {
            // Each bar's show bit is 1 shifted by the enum ordinal: TOP tests 0x1 and BOTTOM tests
            // 0x2, so reordering FLAG_SHOW_INFOBAR would change which bit is read.
            if (clearBackground) {
                // 清除区域
                mTempRect.set(area.mLeft, area.mTop, area.mRight, area.mTop + area.mBarHeightT);
                // CLEAR sets the bar's pixels to transparent. The xfermode must be reset to null
                // right after, or every later text drawn with mTextPaint would erase instead of
                // paint.
                mTextPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawRect(mTempRect, mTextPaint);
                mTextPaint.setXfermode(null);
                // 刷背景颜色
                if (color != 0) {
                    mClearPaint.setColor(color);
                    canvas.drawRect(mTempRect, mClearPaint);
                }
            }
            // The top bar shows the chapter name, not the book name, despite the local's name.
            String bookName = mChapName;
            canvas.save();
            // After this translate, drawInfo's y values are relative to the bar's top edge. The
            // restore below undoes it.
            canvas.translate(0, area.mTop);

            int leftPadding;
            // When the sidebar is shown, text starts no further left than the sidebar's width.
            if (DisplayUtil.isSideBarShown) {
                leftPadding = Math.max(DisplayUtil.sideBarWidth, area.mLeft);
            } else {
                leftPadding = area.mLeft;
            }
            boolean isShowAn = DisplayUtil.isSideBarShown && !ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar &&
                    (APP.isScreenPortrait || APP.isInMultiWindowMode && !APP.isInMultiWindowBottom);
            // In the isShowAn case the title gets half of the width left beside the sidebar, minus
            // the padding. Otherwise it is capped at two fifths of the area width: for example,
            // mWidth 1000 gives 400.
            int maxWidth = isShowAn ? (area.mWidth - DisplayUtil.getSideBarWidth()) / 2 - leftPadding : area.mWidth * 2 / 5;

            // With the sidebar on the right, the title is right-aligned at area.mRight and
            // leftPadding is not used.
            if (DisplayUtil.isSideBarOnRight)
                mStringInfoDrawable.drawInfo(canvas, mTextPaint, area.mRight, area.mWidth * 2 / 5, area.mBarHeightT, bookName, Paint.Align.RIGHT, Paint.Align.RIGHT);
            else
                mStringInfoDrawable.drawInfo(canvas, mTextPaint, leftPadding, maxWidth, area.mBarHeightT, bookName, Paint.Align.LEFT, Paint.Align.RIGHT);

            canvas.restore();
        }
        // 绘制infobar底部
        if ((area.mShowBarFlag & (1 << FLAG_SHOW_INFOBAR.FLAG_SHOW_INFOBAR_BOTTOM.ordinal())) > 0) {
            if (clearBackground) {
                // 清除区域
                mTempRect.set(area.mLeft, area.mBottom, area.mRight, area.mBottom + area.mBarHeightB);
                mTextPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawRect(mTempRect, mTextPaint);
                mTextPaint.setXfermode(null);
                // 刷背景颜色
                if (color != 0) {
                    mClearPaint.setColor(color);
                    canvas.drawRect(mTempRect, mClearPaint);
                }
            }

            canvas.save();
            // Everything below is drawn relative to the bottom bar's top edge.
            canvas.translate(0, area.mBottom);
            // 绘制底部页码
            String StringPage;
            // In page mode, mPageIndex -1 shows the paging string, -2 shows nothing, and any other
            // value shows index/count, such as "12/300".
            if (mShowPositionByPage) {
                StringPage = info.mPageIndex == -1 ? APP.getString(R.string.paging) :
                        info.mPageIndex == -2 ? "" : info.mPageIndex + "/" + info.mPageCount;
            } else {
                // The percent is truncated, not rounded, to two decimals: mReadPercent 0.123456
                // gives floor(1234.56) = 1234, then 12.34, formatted as "12.34%".
                double percent = (Math.floor(10000 * info.mReadPercent)) / 100.0;
                StringPage = mFormater.format(percent) + "%";
            }
            int leftWidth;
            if (DisplayUtil.isSideBarShown) {
                leftWidth = Math.max(DisplayUtil.sideBarWidth, area.mLeft);
            } else {
                leftWidth = area.mLeft;
            }
            mStringInfoDrawable.drawInfo(canvas, mTextPaint, leftWidth, area.mWidth / 4, area.mBarHeightB,
                    StringPage, Paint.Align.LEFT, Paint.Align.LEFT);

            // 绘制时间
            int startX;
            // The time is right-aligned so that it ends where the battery begins, one
            // getBatteryWidth to the left of the right edge. When the sidebar is shown, it moves
            // further left by the sidebar width.
            if (DisplayUtil.isSideBarShown) {
                startX = Math.min(area.mRight - mBatteryDrawable.getBatteryWidth() - DisplayUtil.sideBarWidth,
                        area.mRight - mBatteryDrawable.getBatteryWidth());
            } else {
                startX = area.mRight - mBatteryDrawable.getBatteryWidth();
            }
            mStringInfoDrawable.drawInfo(canvas, mTextPaint, startX, area.mWidth / 4, area.mBarHeightB,
                    getTimeStringNow(), Paint.Align.RIGHT, Paint.Align.LEFT);

            // This is the battery's right edge; drawBattery right-aligns against it.
            int ritghtWidth;
            if (DisplayUtil.isSideBarShown) {
                ritghtWidth = Math.min(area.mRight - DisplayUtil.sideBarWidth, area.mRight);
            } else {
                ritghtWidth = area.mRight;
            }
            // 绘制电池
            mBatteryDrawable.drawBattery(canvas, mBatteryPaint, ritghtWidth,
                    area.mBarHeightB, info.mPowerPercent, Paint.Align.RIGHT, Paint.Align.LEFT);
            // A null idea count is treated as "0", and a string that does not parse leaves the
            // count at 0, so no badge is drawn.
            int ideaCount = 0;
            try {
                ideaCount = Integer.parseInt(info.mIdeaCount == null ? "0" : info.mIdeaCount);
            } catch (Exception ignore) {
            }
            if (ideaCount > 0) {
                //画背景
                float startBx = (area.mLeft + area.mRight - BOTTOM_IDEA_MAX_WIDTH) / 2;
                // The badge is a pill of width BOTTOM_IDEA_MAX_WIDTH centred between mLeft and
                // mRight. The start x is computed with integer division before the float
                // conversion.
                float stopBx = startBx + BOTTOM_IDEA_MAX_WIDTH;
                // getPercentColor keeps RGB and scales alpha: black at 0.2 gets alpha 51, white at
                // 0.6 gets 153, and black at 0.4 gets 102.
                mIdeaBgPaint.setColor(mColorLightPercent == 0f ? getPercentColor(Color.BLACK, 0.2f) : getPercentColor(Color.WHITE, 0.2f));
                mIdeaTextPaint.setColor(mColorLightPercent == 0f ? getPercentColor(Color.WHITE, 0.6f) : getPercentColor(Color.BLACK, 0.4f));
                Paint.FontMetricsInt fontMetricsInt = mIdeaBgPaint.getFontMetricsInt();
                float height = fontMetricsInt.bottom - fontMetricsInt.top;
                // Badge height is 1.2 times the idea font's height, capped at the bar height,
                // minus one dip. A corner radius of half that height makes both ends fully round.
                height = Math.min(area.mBarHeightB, height * 1.2f) - UNIT;
                RectF r = new RectF(startBx, 0f, stopBx, height);
                float roundR = height / 2f;
                canvas.drawRoundRect(r, roundR, roundR, mIdeaBgPaint);
                // For example, 150 ideas show as "99+" and 7 show as "7" inside the formatted
                // badge string.
                String count = ideaCount > MAX_IDEA_COUNT ? "99+" : String.valueOf(ideaCount);
                // The text is centred on the bar's midpoint with CENTER alignment, limited to the
                // badge width and to the bar height minus one dip.
                mStringInfoDrawable.drawInfo(canvas, mIdeaTextPaint, (area.mLeft + area.mRight) / 2,
                        BOTTOM_IDEA_MAX_WIDTH, area.mBarHeightB - UNIT, String.format(APP.getString(R.string.txt_bottom_idea_count),
                                count), Paint.Align.CENTER, Paint.Align.LEFT);
            }
            canvas.restore();
        }
    }

    /**
     * Only alpha is scaled, and the cast to int truncates: alpha 255 at 0.8 would give 204.
     */
    private int getPercentColor(int color, float percent) {
        int a = (int) ((float) Color.alpha(color) * percent);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(a, r, g, b);
    }

    /**
     * Reuses the single Time field, so each call overwrites it with the current time and formats
     * it as 24-hour HH:MM.
     */
    private String getTimeStringNow() {
        mTime.setToNow();
        String timeString = mTime.format("%H:%M");
        return timeString;
    }

    @Override
    public void setPaintParam(int color, float padding) {
        // Text and battery share one colour whose alpha is cut to 80%; for example, alpha 0xFF
        // becomes 204 while RGB is unchanged.
        int alpha = (int) (((color >> 24) & 0xff) * 0.8f);
        color = (color & 0x00ffffff) | (alpha << 24);
        mTextPaint.setColor(color);
        mBatteryPaint.setColor(color);
    }


    /**
     * 底部信息的显示属性
     */
    public class StringInfoDrawable {
        /**
         * Scratch bounds reused on every drawInfo call, so one StringInfoDrawable must not be used
         * from two threads at once.
         */
        Rect mRect = new Rect();

        public StringInfoDrawable() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        /**
         * 画一段string，如果过长采取截取绘制
         *
         * @param canvas         画布
         * @param paint          画笔
         * @param startX         开始画的x坐标
         * @param canDrawWidth   可绘制的x轴长度（用于判断可绘制的字符串长度）
         * @param areaHeight     可绘制的y轴长度（用于高度居中判断）
         * @param info           绘制的string
         * @param horizonAlign   横向对齐方式
         * @param verticalAlgin  竖直对齐方式
         */
        public void drawInfo(Canvas canvas, Paint paint, int startX, int
                canDrawWidth, int
                                     areaHeight, String info, Align horizonAlign, Align verticalAlgin) {
            // A null string draws nothing. The paint's text align is set to horizonAlign and left
            // that way for the caller's later draws.
            if (info == null) {
                return;
            }
            // 需要画的字符串
            String infoNeedDraw = info;
            float x = startX;
            float y;
            paint.setTextAlign(horizonAlign);
            paint.getTextBounds(infoNeedDraw, 0, infoNeedDraw.length(), mRect);
            FontMetricsInt fm = paint.getFontMetricsInt();
            float botFixH = fm.bottom;
            float textH = fm.bottom - fm.top;
            float heightOff = 0;
            // LEFT puts the text's font top at y 0, CENTER centres it in areaHeight, and RIGHT
            // sits it at the bottom. For example, top -20, bottom 5 and areaHeight 40 give textH
            // 25; CENTER then gives heightOff 7.5 and baseline 7.5 + 25 - 5 = 27.5.
            if (verticalAlgin == Align.LEFT) {

            } else if (verticalAlgin == Align.CENTER) {
                heightOff = (areaHeight - textH) / 2;
            } else if (verticalAlgin == Align.RIGHT) {
                heightOff = areaHeight - textH;
            }
            y = heightOff + textH - botFixH;
            float widths[] = new float[infoNeedDraw.length()];
            paint.getTextWidths(infoNeedDraw, widths);
            // Truncation is triggered by the tight glyph bounds, but the cut point is found by
            // summing advance widths. Each partial sum is cast to int, so fractions are dropped.
            if (mRect.width() > canDrawWidth) {
                int sumW = 0, i;
                // For example, widths 10, 10, 10, 10 with canDrawWidth 25 stop at i 2 (sum 30).
                // The decrement makes i 1, giving the first character plus "...". If the loop
                // never breaks, i ends at the length and only the last character is dropped.
                for (i = 0; i < widths.length; ++i) {
                    sumW = (int) (sumW + widths[i]);
                    if (sumW >= canDrawWidth) {
                        break;
                    }
                }

                // 如果一个字都装不下，就返回3个...
                if (--i < 0) {
                    // Reached when even the first character reaches the limit, so only the
                    // ellipsis is drawn.
                    infoNeedDraw = "...";
                } else {
                    infoNeedDraw = infoNeedDraw.substring(0, i) + "...";
                }

            }
            canvas.drawText(infoNeedDraw, x, y, paint);
        }
    }

    /**
     * The ordinals are used as bit positions in area.mShowBarFlag.
     */
    enum FLAG_SHOW_INFOBAR {
        FLAG_SHOW_INFOBAR_TOP, FLAG_SHOW_INFOBAR_BOTTOM;

        FLAG_SHOW_INFOBAR() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }

    /**
     * 电池绘制的各种属性
     */
    public class BatteryDrawable {
        /**
         * These sizes are in dip; calcBatteryInfo converts each one to pixels in the matching
         * m-prefixed field.
         */
        public static final int BATTERY_SHELL_WIDTH = 14; // 电池长度
        public static final int BATTERY_SHELL_HEIGHT = 8; // 电池宽度
        public static final int BATTERY_PER_WIDTH = 10; // 电量单格宽度
        public static final int BATTERY_PER_HEIGHT = 4; // 电量单格高度
        public static final int BATTERY_HEAD_WIDTH = 1; // 电池头部长度
        public static final int BATTERY_HEAD_HEIGHT = 2; // 电池头部宽度
        public static final int BATTERY_PADDING_SP = 1; // 允许使用的电量单格数
        public static final int BATTERY_MARGIN_LEFT = 3; // 距离左边的最小间距
        public static final int SHOWTYPE_ICON = 1; // 使用电池图标
        public static final int SHOWTYPE_NUMBER = 2; // 使用数字

        int mBatteryShellWidth; // 电池长度
        int mBatteryShellHeight; // 电池宽度
        int mBatteryPerWidth; // 电量单格宽度
        int mBatteryPerHeight; // 电量单格高度
        int mBatteryHeadWidth; // 电池头部长度
        int mBatteryHeadHeight; // 电池头部宽度
        int mBatteryPaddingSP; // 允许使用的电量单格数
        int mBatteryMarginLeft; // 距离左边的最小间距
        int mBatteryTop; // 绘制电池顶部坐标
        int mBatteryLeft; // 绘制电池左边坐标
        int mBatteryShowType; // 显示电池的类型

        Rect mRect = new Rect();

        public BatteryDrawable() {
            calcBatteryInfo(APP.getAppContext());
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        /**
         * 绘制电池
         * 
         * @param canvas          画布
         * @param paint           画笔
         * @param startX          开始画的x坐标
         * @param areaHeight      可绘制的y轴长度（用于高度居中判断）
         * @param powerPercent    电量百分比
         * @param horizonAlign    横向对齐方式
         * @param verticalAlgin   竖直对齐方式
         */
        @SuppressLint("DefaultLocale")
        public void drawBattery(Canvas canvas, Paint paint, int startX,
                                int areaHeight, float powerPercent, Align horizonAlign,
                                Align verticalAlgin) {
            // In number mode the text goes through the outer mTextPaint, not the paint argument,
            // with its align set to horizonAlign. Powers outside that mode use the paint argument.
            paint.setTextAlign(Align.LEFT);
            if (mBatteryShowType == SHOWTYPE_NUMBER) {
                mTextPaint.setTextAlign(horizonAlign);
                float y;
                if (verticalAlgin == Align.LEFT) {
                    y = mTextH - mTextFixH;
                } else if (horizonAlign == Align.CENTER) {
                    // Once verticalAlgin is not LEFT, the branch is picked by horizonAlign. With
                    // verticalAlgin LEFT the baseline is mTextH - mTextFixH, which puts the font's
                    // top at 0.
                    y = (areaHeight - mTextH) / 2f + mTextH - mTextFixH;
                } else {
                    y = areaHeight - mTextH + mTextH - mTextFixH;
                }
                // The value is truncated to an int: powerPercent 0.5 draws " | 50%".
                canvas.drawText(String.format(" | %d%%",
                        (int) (100 * powerPercent)), startX, y, mTextPaint);

            } else {
                canvas.save();
                // 移动canvas的位置
                if (verticalAlgin == Align.LEFT) {
                    // In icon mode, LEFT vertical alignment shifts the icon down by the text's
                    // descent. The other branches centre it or bottom-align it in areaHeight,
                    // never moving it above 0.
                    canvas.translate(0, mTextFixH);
                } else if (horizonAlign == Align.CENTER) {
                    canvas.translate(
                            0,
                            (areaHeight - mBatteryShellHeight) / 2 < 0 ? 0
                                    : (areaHeight - mBatteryShellHeight) / 2);
                } else {
                    canvas.translate(
                            0,
                            (areaHeight - mBatteryShellHeight) < 0 ? 0
                                    : (areaHeight - mBatteryShellHeight));
                }
                paint.setStyle(Style.STROKE);
                // With CENTER alignment mBatteryLeft keeps its last value, which starts at 0, so
                // startX is ignored in that case.
                if (horizonAlign == Align.LEFT) {
                    // 左对齐
                    mBatteryLeft = startX + mBatteryMarginLeft;
                } else if (horizonAlign == Align.RIGHT) {
                    // 右对齐
                    mBatteryLeft = startX - mBatteryShellWidth
                            - mBatteryHeadWidth;
                } // 另一种情况为中间对齐，不改变左边坐标

                // The shell outline runs from mBatteryLeft to mBatteryLeft + shell width. The head
                // is drawn just past it, and the RIGHT case subtracted both widths so that the
                // head ends at startX.
                int left = mBatteryLeft;
                int top = 0;
                int right = mBatteryLeft + mBatteryShellWidth;
                int bottom = 0 + mBatteryShellHeight;

                // 开始画电池的框
                mRect.set(left, top, right, bottom);
                canvas.drawRect(mRect, paint);
                // 按电量画电池内部的填充
                int per = (int) (right - 1 - (1.0f - powerPercent)
                        * (mBatteryShellWidth - 4));
                // The fill's right edge scales with powerPercent across the shell width minus 4.
                // With left 100 and shell width 28 the right edge is 128: powerPercent 1 fills to
                // 127, 0.5 to 115 (127 - 0.5 * 24), and 0 to 103. The fill is inset 2 at left and
                // top and 1 at the bottom.
                paint.setStyle(Style.FILL);
                mRect.set(left + 2, top + 2, per, bottom - 1);
                canvas.drawRect(mRect, paint);

                // 开始画电池的头
                left = mBatteryLeft + mBatteryShellWidth + 1;
                // The head is centred on the shell's height: shell height 16 and head height 4
                // give top 6. A head taller than the shell is pinned to 0.
                top = (mBatteryShellHeight - mBatteryHeadHeight) / 2 < 0 ? 0
                        : (mBatteryShellHeight - mBatteryHeadHeight) / 2;
                right = left + mBatteryHeadWidth;
                bottom = top + mBatteryHeadHeight;
                paint.setStyle(Style.FILL_AND_STROKE);
                mRect.set(left, top, right, bottom);
                canvas.drawRect(mRect, paint);
                // Undoes the vertical translate, so the caller's canvas state is the same as
                // before the icon was drawn.
                canvas.restore();
            }
        }

        /**
         * Converts each dip size with Util.dipToPixel2. This runs once from the constructor, so a
         * density change needs a new BatteryDrawable.
         */
        private void calcBatteryInfo(Context context) {
            mBatteryShellWidth = Util.dipToPixel2(context, BATTERY_SHELL_WIDTH); // 电池长度
            mBatteryShellHeight = Util.dipToPixel2(context, BATTERY_SHELL_HEIGHT); // 电池宽度
            mBatteryPerWidth = Util.dipToPixel2(context, BATTERY_PER_WIDTH); // 电量单格宽度
            mBatteryPerHeight = Util.dipToPixel2(context, BATTERY_PER_HEIGHT); // 电量单格高度
            mBatteryHeadWidth = Util.dipToPixel2(context, BATTERY_HEAD_WIDTH); // 电池头部长度
            mBatteryHeadHeight = Util.dipToPixel2(context, BATTERY_HEAD_HEIGHT); // 电池头部宽度
            mBatteryPaddingSP = Util.dipToPixel2(context, BATTERY_PADDING_SP); // 允许使用的电量单格数
            mBatteryMarginLeft = Util.dipToPixel2(context, BATTERY_MARGIN_LEFT); // 距离左边的最小间距
        }

        /**
         * drawToCanvas uses this width to place the time. Number mode measures the widest text, "
         * | 100%", so the time does not shift as the level changes. Icon mode sums head, shell and
         * left margin.
         */
        public int getBatteryWidth() {
            if (mBatteryShowType == SHOWTYPE_NUMBER) {
                return (int) mTextPaint.measureText(" | 100%");
            } else {
                return mBatteryHeadWidth + mBatteryShellWidth
                        + mBatteryMarginLeft;
            }
        }

        /**
         * Expects SHOWTYPE_NUMBER or SHOWTYPE_ICON. Any value other than SHOWTYPE_NUMBER draws the
         * icon.
         */
        public void setBatteryShowType(int type) {
            mBatteryShowType = type;
        }
    }

}

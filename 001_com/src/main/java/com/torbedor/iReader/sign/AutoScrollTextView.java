/*
 * Shows one line of a string list at a time and, when there are two or more, scrolls it up while
 * the following line scrolls in from below, cycling without end. setStrList copies the strings,
 * and once onMeasure knows the width each line is cut to fit with a trailing ellipsis.
 * ScrollHandler posts a message every delayTime that starts ScrollAnimation; each frame moves
 * currentY and nextY and cross-fades the two paints, and onDraw paints both lines at those
 * positions. When the animation ends, the listener resets positions and alpha, advances index and
 * reports an event for the newly shown line. Scrolling stops when the view turns invisible or
 * loses window focus, and resumes when it is visible or focused again.
 */
package com.torbedor.iReader.sign;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.torbedor.iReader.Platform.Collection.behavior.BookEventReporter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 *   提供文字在竖直方向上滚动的View，如果只有一行，就是显示一行文本；如果有多行，则无限循环滚动到下一行文本.
 *   <p>
 *   <strong>用法：</strong><br/>
 *   <ul>
 *       <li>使用 setStrList(List) 提供文字列表</li>
 *       <li>使用 setTextSize(int) 定义文字大小</li>
 *       <li>使用 setTextColor(int) 定义文字颜色</li>
 *       <li>使用 setDelayTime(int) 定义每行之间延迟滚动的时间</li>
 *   </ul>
 */
public class AutoScrollTextView extends View {

    private static final int MSG_SCROLL = 0x01; // 滚动

    private Paint paint; // 当前文字
    private Paint nextPaint; // 下一个文字
    private Paint specialPaint; // 特殊颜色的文字
    /**
     * A value of -1 means no line gets specialPaint. onDraw compares it with index and with
     * index+1 mod the list size. Any value of 0 or more also makes onDraw draw the next line
     * outside animations.
     */
    private int specialIndex = -1;

    private int index = 0; // 当前显示第几行
    // 这四个值在onMesure中定位
    private int currentY; // 当前文字Y轴位置
    private int nextY; // next文字Y轴位置
    /**
     * Rest positions computed in onMeasure. nextBaseY is exactly one view height below baseY, and
     * each animation frame offsets currentY and nextY from these.
     */
    private int baseY; // 默认当前文字Y轴位置
    private int nextBaseY; // 默认next文字Y轴位置

    private int baseAlpha; // 默认文本（当前和next）alpha值

    private int viewWidth; // View width，需通过onMeasure拿到
    private int viewHeight; // View height，需通过onMeasure拿到
    private int paddingLeft; // 内边距left

    private Rect textBounds; // 测量文本占据的矩形区域
    private Paint.FontMetricsInt fontMetrics; // 文本相关尺寸

    private int textSize = Util.spToPixel(APP.getAppContext(),
            13); // 文本大小
    private int textColor = Color.parseColor("#A6222222"); // 文本颜色

    /**
     * Milliseconds between the starts of consecutive animations, since ScrollHandler reposts right
     * after starting one; the default 3000 leaves room for the 600 ms animation.
     */
    private int delayTime = 3_000; // 动画切换间隔默认值3S
    private int animDuration = 600; // 每次动画持续时间

    private ScrollHandler handler;
    private ScrollAnimation scrollAnimation;

    /**
     * Set by onAnimationStart and cleared by onAnimationEnd. While false, applyTransformation
     * ignores frames, and onDraw skips the next line unless specialIndex is 0 or more.
     */
    private boolean animating; // 是否正在播放动画

    private List<String> textList; // 原始的字符串列表

    private List<String> wrappedList; // 计算之后返回行数的字符串列表
    private boolean needRewrap = true; // 是否需要重新计算 wrapList

    private List<SignData.SignTip> eventList; //  埋点使用

    private int ellipsisWidth; // 省略号宽度
    private String ellipsis = "..."; // 表示省略的字符串，这里定义为3个点

    private int verticalPadding = Util.dipToPixel2(APP.getAppContext(), 20); // 上下留出点空间，以防止字体截断

    private boolean debugLog = false; // 打开Log输出
    
    public AutoScrollTextView(Context context) {
        super(context);
        initPaints(context);
    }

    public AutoScrollTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public AutoScrollTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    /**
     * Drives one scroll step. With the linear interpolator, interpolatedTime goes from 0 to 1 over
     * animDuration, and each frame recomputes positions from the rest values rather than adding to
     * the previous frame.
     */
    class ScrollAnimation extends Animation {

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);

            if(!animating)
                return;

            logDebug("" + interpolatedTime);

            //重置当前y位置
            currentY = baseY;
            nextY = nextBaseY;

            // 计算这一次的当前文字及下一文字的Y位置
            currentY -= viewHeight * interpolatedTime;
            // Both lines move up by the same amount and stay one view height apart. With
            // viewHeight 60 and interpolatedTime 0.5 each rises 30 px: the current line to
            // baseY-30 and the next to baseY+30.
            nextY -= viewHeight * interpolatedTime;
            // 计算这一次的文字alpha
            paint.setAlpha((int) ((1 - interpolatedTime) * baseAlpha));
            nextPaint.setAlpha((int) (interpolatedTime * baseAlpha));

            invalidate();
        }
    }

    /**
     * Holds the view only weakly, so a queued message does not keep the view alive; once the view
     * is collected, no new message is posted and the loop ends.
     */
    private static class ScrollHandler extends Handler {
        private WeakReference<AutoScrollTextView> viewRef;

        public ScrollHandler (AutoScrollTextView v){
            viewRef = new WeakReference<>(v);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SCROLL:
                    AutoScrollTextView v = viewRef.get();
                    if(v != null){
                        v.startAnimation(v.scrollAnimation);
                        // Reposting after each start keeps the loop going until stopScroll removes
                        // the pending message.
                        sendEmptyMessageDelayed(MSG_SCROLL, v.delayTime);
                    }
                    break;
            }
        }
    }

    private void initPaints(Context context) {
        paint = new TextPaint();
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setAntiAlias(true); // 打开抗锯齿

        fontMetrics = paint.getFontMetricsInt(); // 初始化文本相关尺寸

        nextPaint = new TextPaint();
        nextPaint.setTextSize(textSize);
        nextPaint.setColor(textColor);
        nextPaint.setAntiAlias(true); // 打开抗锯齿

        baseAlpha = paint.getAlpha();
        textBounds = new Rect();
        textList = new ArrayList<>();
        wrappedList = new ArrayList<>();

        scrollAnimation = new ScrollAnimation();
        scrollAnimation.setDuration(animDuration);
        scrollAnimation.setInterpolator(new LinearInterpolator()); // 线性插值
        scrollAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Positions and alpha return to rest before the next draw. After advanceIndex, the
                // line that was next is drawn at baseY as the new current line, and clearing
                // animating stops onDraw from drawing a next line.
                resetPosition();
                advanceIndex();
                resetAlpha();
                animating = false;
                invalidate();
                logDebug("onAnimationEnd");
                reportEvent();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        handler = new ScrollHandler(this);
    }

    // 重置文字透明度
    private void resetAlpha() {
        paint.setAlpha(baseAlpha);
        nextPaint.setAlpha(baseAlpha);
    }

    // 重置文字位置
    private void resetPosition() {
        currentY = baseY;
        nextY = nextBaseY;
    }

    // 移动下一个索引
    private void advanceIndex() {
        if (textList == null)
            return;
        // Wraps to the start: with three lines, index goes 0, 1, 2, 0. An empty list gives -1 as
        // the bound, so index is set to 0.
        if (index >= textList.size() - 1)
            index = 0;
        else index++;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int oldWidth = viewWidth;
        int measuredWidth = viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // For AT_MOST or UNSPECIFIED heights with a non-empty list, the height is fitted to the
        // first line's bounds plus padding and verticalPadding; with EXACTLY, the spec size is
        // kept.
        if(heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
            if (textList != null && textList.size() != 0) {
                // 针对WRAP_CONTENT的测量细化，同理，paddingTop、paddingBottom算在内
                paint.getTextBounds(textList.get(0), 0, textList.get(0).length(), textBounds);
                viewHeight = textBounds.height() + getPaddingTop() + getPaddingBottom() + verticalPadding;
            }
        }

        paddingLeft = getPaddingLeft();
        // 定位Y轴位置
        baseY = viewHeight/2 + (fontMetrics.descent - fontMetrics.ascent)/2 - fontMetrics.descent ;
        // Same baseline one view height lower, so a full scroll of viewHeight brings the next line
        // exactly to baseY; with the numbers above it is 100.
        nextBaseY = viewHeight/2 + (fontMetrics.descent - fontMetrics.ascent)/2 - fontMetrics.descent + viewHeight;
        currentY = baseY;
        nextY = nextBaseY;
        setMeasuredDimension(viewWidth, viewHeight);

        // Lines are already cut to the old width, so a different width forces a rewrap in
        // measureEllipsis below.
        if(oldWidth != 0 && oldWidth != measuredWidth){
            needRewrap = true;
        }

        measureEllipsis();
    }

    public String getCurrentText() {
        String curText = "";
        if (textList == null || textList.size() == 0 || index >= textList.size())
            return curText;
        return textList.get(index);
    }

    public String getNextText() {
        String nextText = "";
        if (textList == null || textList.size() == 0)
            return nextText;
        if (index + 1 >= textList.size())
            return textList.get(0);
        return textList.get(index + 1);
    }

    private void reportEvent(){
        if(eventList != null && index < eventList.size()
                && eventList.get(index) != null && "-1".equals(eventList.get(index).tipId)){
            BookEventReporter.showDigestExpose("", "", eventList.get(index));
        }
    }

    public void setSpecailTextColor (int index, int color){
        specialPaint = new Paint();
        specialPaint.setColor(color);
        specialPaint.setTextSize(textSize);
        specialIndex = index;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String curText = getCurrentText();
        // 绘制当前文字
        if(!TextUtils.isEmpty(curText)) {
            Paint mPaint = index == specialIndex ? specialPaint : paint;
            canvas.drawText(curText, 0, curText.length(), paddingLeft, currentY, mPaint);
            logDebug("onDraw : " + currentY);
        }
        String nextText = getNextText();
        // 绘制下一个文字
        // 仅正在动画或属于特殊颜色才需需要绘制
        if(!TextUtils.isEmpty(nextText)
                && (animating || specialIndex >= 0)) {
            // The next line's index is (index + 1) mod size: with three lines and index 2 it is 0,
            // so specialPaint is chosen when specialIndex is 0.
            int listSize = textList == null ? 0 : textList.size();
            Paint nPaint = listSize == 0 ? nextPaint : (((index + 1) % listSize) == specialIndex ? specialPaint : nextPaint);
            canvas.drawText(nextText, 0, nextText.length(), paddingLeft, nextY, nPaint);
        }
    }

    /**
     * 设置文本列表
     */
    public void setStrList(List<String> strList) {
        if(strList == null || strList.size() == 0)
            return;
        if(textList == null)
            textList = new ArrayList<>();
        textList.clear();
        textList.addAll(strList);
        needRewrap = true;
        // Replaces textList with wrapped lines when the width is known; otherwise the raw strings
        // stay until onMeasure wraps them through measureEllipsis.
        wrapList(strList);
        if(textList == null || textList.size() == 0){
            return;
        }
        requestLayout();
        // 只有1条字符只需要显示，不需要滚动
        if(textList.size() == 1) {
            index = 0;
            stopScroll();
            invalidate();
        } else {
            // 开始滚动
            startScroll();
        }
    }
    
    public void setEventData(List<SignData.SignTip> list){
        eventList = list;
    }

    // 换行处理，存入wrappedList
    private void wrapList(List<String> strList){
        if (viewWidth == 0)
            return;
        // strList can be textList itself, as when called from measureEllipsis, so the whole list
        // is wrapped into wrappedList before textList is cleared below.
        if(strList != null && strList.size() > 0 && needRewrap) {
            wrappedList.clear();
            for (String str : strList) {
                if(!TextUtils.isEmpty(str))
                    wrappedList.add(wrapText(str));
            }
        }
        textList.clear();
        textList.addAll(wrappedList);
        needRewrap = false;
    }

    // wrap Text，只处理单行情况，超出部分显示省略号
    private String wrapText(String str) {
        if(TextUtils.isEmpty(str))
            return str;
        boolean isSubstr = false;
        // breakText returns how many leading characters fit in the width. If 15 of 20 fit, the
        // text is cut to 15 and measured again against viewWidth minus ellipsisWidth. If 13 fit,
        // it is cut to 13, which now fits, and the ellipsis is appended.
        int count = paint.breakText(str, true, viewWidth, null);
        while (count < str.length()) {
            str = str.substring(0, count);
            count = paint.breakText(str, true, viewWidth - ellipsisWidth, null);
            isSubstr = true;
        }
        return isSubstr ? str + ellipsis : str;
    }

    private boolean hasMultipleItems() {
        return textList != null && textList.size() > 1;
    }

    /**
     * 设置滚动延时 , 默认为3s
     */
    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    /**
     * 设置文本大小
     */
    public void setTextSize(int textSizeScaledPixel) {
        // Only the two regular paints and the font metrics change; specialPaint keeps the old size.
        if(this.textSize != textSizeScaledPixel){
            this.textSize = textSizeScaledPixel;
            // The value goes straight to Paint.setTextSize, which takes pixels.
            paint.setTextSize(this.textSize);
            nextPaint.setTextSize(this.textSize);
            fontMetrics = paint.getFontMetricsInt();
            needRewrap = true;
            requestLayout(); // 重新测量尺寸
        }
    }

    // 测量省略号大小
    private void measureEllipsis() {
        if(viewWidth == 0)
            return;
        paint.getTextBounds(ellipsis, 0, ellipsis.length(), textBounds);
        ellipsisWidth = textBounds.width();
        wrapList(textList);
    }

    /**
     * 设置文本颜色
     */
    public void setTextColor(int textColor) {
        if(this.textColor != textColor) {
            this.textColor = textColor;
            paint.setColor(this.textColor);
            nextPaint.setColor(this.textColor);
            invalidate();
        }
    }

    public String getText() {
        return getCurrentText();
    }

    public int getIndex() {
        return index;
    }

    // 暂停滚动，或当View处于不可见
    public void stopScroll() {
        if(handler != null) {
            // Removes only the queued message; it does not cancel a scroll animation already
            // started.
            handler.removeMessages(MSG_SCROLL);
        }
    }

    // 开始滚动，如果只有一条数据，则不滚动
    // 当View转为可见且未在滚动中时也需要启动
    public void startScroll() {
        // The hasMessages check keeps repeated calls, such as from both visibility and focus
        // changes, from starting a second loop. The first scroll comes one delayTime after the
        // call.
        if(handler != null && hasMultipleItems() && !handler.hasMessages(MSG_SCROLL))
            handler.sendEmptyMessageDelayed(MSG_SCROLL, delayTime);
    }

    // 随着View由可见不可见的改变而自动调用
    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if(visibility == View.VISIBLE) {
            resetAlpha(); // 可能处于animating状态，此时也需要重置Alpha
            startScroll();
        }
        else stopScroll();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            resetAlpha(); // 可能处于animating状态，此时也需要重置Alpha
            startScroll();
        } else stopScroll();
    }

    private void logDebug(String msg){
        if(TextUtils.isEmpty(msg))
            return;
        if(debugLog){
            LOG.E("AutoScrollTextView", msg);
        }
    }
}

/*
 * Draws a settings-style row entirely on a canvas: an optional icon at the left with a title
 * beside it, and at the right an arrow, a red dot, a "NEW" badge, a right-aligned description or a
 * two-state switch. initAttributes builds the paints and sizes once, the public setters change
 * fields and call invalidate, and onDraw calls the draw helpers in a fixed order. Switch
 * resources, red-dot paint and badge paint are created on first use. SwitchAnimation moves
 * switchProgress between 0 and 1 so that the circle slides along the line. Clicks go to the
 * OnItemListener, and onThemeChanged recolors the paints.
 */
package com.torbedor.iReader.ui.view.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;

public class ItemLineView extends View implements View.OnClickListener, OnThemeChangedListener
{
    /**
     * Receives the click for the whole row; while it is null, clicks do nothing.
     */
    private OnItemListener onItemListener;
    /**
     * 左侧展示图片
     */
    private Drawable       iconDrawable;
    /**
     * 右侧箭头图片
     */
    private Drawable       arrowDrawable;
    /**
     * 标题文字画笔
     */
    private Paint          titlePaint;
    /**
     * 简介文字
     */
    private Paint          descPaint;

    /**
     * 开关绘制
     */
    private GradientDrawable switchDrawable;
    /**
     * Line colour and stroke for the switch; created in ensureSwitchResources on the first switch
     * draw, so it is null until setChecked has been called and the view has drawn.
     */
    private Paint            switchPaint;
    /**
     * 开关是否被设置过
     */
    private boolean hasChecked       = false;
    /**
     * 开关选中状态，决定动画方向
     */
    private boolean checked          = false;
    /**
     * Position of the switch circle from 0 (left, off) to 1 (right, on). Only the exact values 0
     * and 1 swap the switch drawable and colour; values in between keep the current ones.
     */
    private float   switchProgress   = 0f;
    /**
     * 开关宽度
     */
    private int     switchWidth;
    /**
     * Also the diameter of the switch circle, so the circle travels switchWidth minus switchHeight
     * pixels between the off and on ends.
     */
    private int     switchHeight;

    /**
     * 红点
     */
    private Paint   redPointPaint;
    /**
     * Set together with redPointPaint on first use; stays 0 until the red dot is shown once.
     */
    private int     redPointRadius;
    private boolean redPointVisible  = false;
    /**
     * new角标
     */
    private Paint     newPaint;
    /**
     * Both the badge background and newBadgeSize are lazily loaded in ensureNewBadgeResources.
     */
    private Drawable  newBadgeDrawable;
    /**
     * Filled by drawNewBadge with the measured size of "NEW"; getNewTextWidth reads its width
     * later in the same draw pass.
     */
    private Rect      newBounds;
    private int       newBadgeSize;
    private boolean   newBadgeVisible = false;
    /**
     * 标题文字大小
     */
    private int       titleSize;
    /**
     * 简介文字大小
     */
    private int       descSize;
    /**
     * 标题文字颜色
     */
    private int       titleColor;
    /**
     * 简介文字颜色
     */
    private int       descColor;
    /**
     * 标题文字内容
     */
    private String    title;
    /**
     * 右侧文字内容
     */
    private String    rightText;
    /**
     * Scratch rectangle for measuring the title. getTextBounds overwrites it on every draw before
     * the left offset is added.
     */
    private Rect      titleBounds;
    /**
     * Scratch rectangle that receives the measured bounds of the right text.
     */
    private Rect      descBounds;

    /**
     * 左边的图片宽高
     */
    private int iconSize;
    /**
     * 箭头的宽度和高度
     */
    private int arrowWidth;
    /**
     * Arrow size and icon size are fixed dp values converted once in initAttributes.
     */
    private int arrowHeight;

    /**
     * Each constructor initialises paints and sizes through initAttributes. This one has no
     * attribute set, so the fallback colours and sizes are used.
     */
    public ItemLineView(Context context)
    {
        super(context);
        initAttributes(context, null);
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    public ItemLineView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAttributes(context, attrs);
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    public ItemLineView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Needs API 21, because that is the first level with the four-argument View constructor.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ItemLineView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    public void setOnItemListener(OnItemListener listener)
    {
        onItemListener = listener;
    }

    /**
     * Changing the icon also moves the title, because getIconWidth and getIconSpace read this
     * field on every draw.
     */
    public void setIconDrawable(Drawable drawable)
    {
        iconDrawable = drawable;
        invalidate();
    }

    /**
     * A null arrow removes both its width and its 10dp gap from the right-side layout, so the
     * badge, dot and text move to the right edge.
     */
    public void setArrowDrawable(Drawable drawable)
    {
        arrowDrawable = drawable;
        invalidate();
    }

    /**
     * 设置标题文字颜色
     *
     * @param color
     */
    public void setTextColor(@ColorInt int color)
    {
        titleColor = color;
        titlePaint.setColor(titleColor);
        invalidate();
    }

    /**
     * 设置简介文字颜色
     *
     * @param color
     */
    public void setDescColor(@ColorInt int color)
    {
        descColor = color;
        descPaint.setColor(descColor);
        invalidate();
    }

    /**
     * The value goes straight into Paint.setTextSize, which expects pixels, so callers must
     * convert sp first despite the parameter name.
     */
    public void setTextSize(int sp)
    {
        titleSize = sp;
        titlePaint.setTextSize(titleSize);
        invalidate();
    }

    public void setDescSize(int sp)
    {
        descSize = sp;
        descPaint.setTextSize(descSize);
        invalidate();
    }

    public void setTitle(String title)
    {
        this.title = title;
        invalidate();
    }

    /**
     * Cleared again by setChecked, so text set before the switch is enabled is hidden once the
     * switch appears.
     */
    public void setRightText(String rightText)
    {
        this.rightText = rightText;
        invalidate();
    }

    public void setRedPoint(boolean visible)
    {
        redPointVisible = visible;
        invalidate();
    }

    public void setNewRedPointVisibility(boolean visibility)
    {
        newBadgeVisible = visibility;
        invalidate();
    }

    public void hideBadges()
    {
        newBadgeVisible = false;
        redPointVisible = false;
        invalidate();
    }

    /**
     * The first call turns on the switch for good (hasChecked is never reset) and blanks the right
     * text. With animation, SwitchAnimation runs progress toward the new state over 150 ms;
     * without it, progress jumps to 1 or 0 and the view redraws once.
     */
    public void setChecked(boolean checked, boolean hasAnimation)
    {
        rightText = ""; // 使用开关后，隐藏右侧文字
        hasChecked = true;
        this.checked = checked;
        if (hasAnimation)
            startAnimation(new SwitchAnimation());
        else
        {
            switchProgress = this.checked ? 1f : 0f;
            invalidate();
        }
    }

    /**
     * Reads XML attributes when present, otherwise uses defaults of 16sp title and 12sp
     * description. In both cases it then builds the title paint (left-aligned) and the description
     * paint (right-aligned, so its x coordinate is the text's right edge) and converts the fixed
     * dp sizes.
     */
    private void initAttributes(Context context, AttributeSet attr)
    {
        if (attr != null)
        {
            // The numeric indices passed to the getters must match the attribute order of the
            // ItemLineView styleable; reordering the attributes in XML silently swaps these
            // values.
            TypedArray a = context.obtainStyledAttributes(attr, R.styleable.ItemLineView);
            arrowDrawable = a.getDrawable(5);
            iconDrawable = a.getDrawable(4);

            titleColor = a.getColor(6, getResources().getColor(R.color.color_common_text_primary));
            descColor = a.getColor(2, getResources().getColor(R.color.color_common_text_secondary));
            titleSize = (int) a.getDimension(7, Util.spToPixel(getContext(), 16));
            descSize = (int) a.getDimension(3, Util.spToPixel(getContext(), 12));
            title = a.getString(0);
            rightText = a.getString(1);
            // The TypedArray must be recycled after the last read and before the method continues.
            a.recycle();
        }
        else
        {
            titleColor = getResources().getColor(R.color.color_common_text_primary);
            descColor = getResources().getColor(R.color.theme_mefragment_item_text_desc_color);
            titleSize = Util.spToPixel(getContext(), 16);
            descSize = Util.spToPixel(getContext(),12);
        }
        // 标题相关
        titlePaint = new Paint();
        titlePaint.setAntiAlias(true);
        titlePaint.setTextSize(titleSize);
        titlePaint.setColor(titleColor);
        titlePaint.setTextAlign(Paint.Align.LEFT);
        // 简介相关
        descPaint = new Paint();
        descPaint.setAntiAlias(true);
        descPaint.setTextSize(descSize);
        descPaint.setColor(descColor);
        descPaint.setTextAlign(Paint.Align.RIGHT);

        iconSize = Util.dipToPixel(getContext(), 17);
        arrowHeight = Util.dipToPixel(getContext(), 10);
        arrowWidth = Util.dipToPixel(getContext(), 6);

        switchWidth = Util.dipToPixel(getContext(), 38);
        switchHeight = Util.dipToPixel(getContext(), 20);
        titleBounds = new Rect();
        descBounds = new Rect();
        newBounds = new Rect();
        // The view listens to its own clicks and forwards them in onClick.
        setOnClickListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * drawNewBadge runs before drawRightText so that newBounds already holds the badge width when
     * drawRightText computes its right edge.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        drawIcon(canvas);
        drawArrow(canvas);
        drawSwitch(canvas);
        drawTitle(canvas);
        drawRedPoint(canvas);
        drawNewBadge(canvas);
        drawRightText(canvas);
    }

    /**
     * Centres the icon vertically at the left padding. For example, with a height of 100 px and an
     * icon of 34 px, the icon spans y 33 to 67.
     */
    private void drawIcon(Canvas canvas)
    {
        if (iconDrawable != null)
        {
            iconDrawable.setBounds(getPaddingLeft(), (getHeight() - iconSize) / 2, getPaddingLeft() + iconSize, (getHeight() + iconSize) / 2);
            iconDrawable.draw(canvas);
            titleBounds.left = getPaddingLeft() + iconSize + getIconSpace();
        }
        else
        {
            titleBounds.left = getPaddingLeft();
        }
    }

    private void drawArrow(Canvas canvas)
    {
        if (arrowDrawable != null)
        {
            arrowDrawable.setBounds(getMeasuredWidth() - getPaddingRight() - arrowWidth, (getHeight() - arrowHeight) / 2, getMeasuredWidth() - getPaddingRight(), (getHeight() + arrowHeight) / 2);
            arrowDrawable.draw(canvas);
        }
    }

    /**
     * The title x is the measured text's left offset plus left padding, icon width and icon gap.
     * The baseline comes from UiUtil for the view and the paint.
     */
    private void drawTitle(Canvas canvas)
    {
        if (!TextUtils.isEmpty(title))
        {
            titlePaint.getTextBounds(title, 0, title.length(), titleBounds);
            titleBounds.left += getPaddingLeft() + getIconWidth() + getIconSpace();
            int baseLineY = UiUtil.getVerticalBaseLineY(this, titlePaint);
            canvas.drawText(title, titleBounds.left, baseLineY, titlePaint);
        }
    }

    /**
     * The text is placed by its right edge because descPaint is right-aligned. For example, with
     * width 1080, right padding 30, arrow 12 px, arrow gap 20 and the badge hidden, right = 1080 −
     * 30 − 12 − 20 = 1018.
     */
    private void drawRightText(Canvas canvas)
    {
        if (!TextUtils.isEmpty(rightText))
        {
            descPaint.getTextBounds(rightText, 0, rightText.length(), descBounds);
            descBounds.left += getPaddingLeft() + getIconWidth() + getIconSpace() + getDescGap();
            int right = getMeasuredWidth() - getPaddingRight() - getArrowWidth() - getArrowSpace() - getNewTextWidth() - getNewBadgeSpace();
            int baseLineY = UiUtil.getVerticalBaseLineY(this, descPaint);
            canvas.drawText(rightText, right, baseLineY, descPaint);
        }
    }

    /**
     * Drawn only after setChecked. The line spans switchWidth at the right padding, and the
     * circle's left edge moves by (switchWidth − switchHeight) × switchProgress. Any error is
     * logged and the rest of the row still draws.
     */
    private void drawSwitch(Canvas canvas)
    {
        if (hasChecked)
        {
            try
            {
                ensureSwitchResources();
                int switchLeft = getMeasuredWidth() - getPaddingRight() - switchWidth;
                // 画线
                canvas.drawLine(switchLeft, getMeasuredHeight() / 2, switchLeft + switchWidth, getMeasuredHeight() / 2, switchPaint);
                // 画圆
                int circleLeft = (int) (switchLeft + (switchWidth - switchHeight) * switchProgress);
                switchDrawable.setBounds(circleLeft, (getMeasuredHeight() - switchHeight) / 2, circleLeft + switchHeight, (getMeasuredHeight() + switchHeight) / 2);
                switchDrawable.draw(canvas);
            }
            catch (Throwable e)
            {
                LOG.E("ItemLineView", "drawSwitchButton", e);
            }

        }
    }

    /**
     * The dot is centred vertically, just left of the arrow and its gap, so it sits where the
     * arrow would be when no arrow is set.
     */
    private void drawRedPoint(Canvas canvas)
    {
        if (redPointVisible)
        {
            ensureRedPointResources();
            canvas.drawCircle(getMeasuredWidth() - getPaddingRight() - getArrowSpace() - getArrowWidth(), getMeasuredHeight() / 2, redPointRadius, redPointPaint);
        }
    }

    /**
     * The badge width equals the width of "NEW" measured with the larger description paint. The
     * text is then drawn centred in it with the 6sp white newPaint.
     */
    private void drawNewBadge(Canvas canvas)
    {
        if (newBadgeVisible)
        {
            ensureNewBadgeResources();
            descPaint.getTextBounds("NEW", 0, "NEW".length(), newBounds);
            int newBadgeRight = getMeasuredWidth() - getPaddingRight() - getArrowWidth() - getArrowSpace();
            int newBadgeLeft = newBadgeRight - newBounds.width();
            newBadgeDrawable.setBounds(newBadgeLeft, (getHeight() - newBadgeSize) / 2, newBadgeRight, (getMeasuredHeight() + newBadgeSize) / 2);
            newBadgeDrawable.draw(canvas);
            int baseLineY = UiUtil.getVerticalBaseLineY(this, newPaint);
            canvas.drawText("NEW", (newBadgeLeft + newBadgeRight) / 2, baseLineY, newPaint);
        }
    }

    @Override
    public void onClick(View v)
    {
        if (onItemListener != null)
        {
            onItemListener.onClick(this);
        }
    }

    /**
     * Creates the switch paint once. Then, at exactly 0 progress it loads the off shape and the
     * tertiary line colour, and at exactly 1 it loads the themed on shape and sets the theme red
     * as both line colour and 1.5dp stroke. At any other progress it changes nothing.
     */
    private void ensureSwitchResources()
    {
        if (switchPaint == null)
        {
            final int switchStrokeWidth = Util.dipToPixel(getContext(), 1.5f);
            switchPaint = new Paint();
            switchPaint.setAntiAlias(true);
            switchPaint.setStrokeWidth(switchStrokeWidth);
        }
        if (switchProgress == 0f)
        {
            switchDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.item_line_view_unswitched_shape);
            switchPaint.setColor(getResources().getColor(R.color.color_common_text_tertiary));
        }
        else if (switchProgress == 1.0f)
        {
            switchDrawable = (GradientDrawable) ThemeManager.getInstance().getDrawable(R.drawable.item_line_view_switched_shape);
            int switchActiveColor = ThemeManager.getInstance().getColor(R.color.theme_red_font_color);
            switchPaint.setColor(switchActiveColor);
            switchDrawable.setStroke(Util.dipToPixel(getContext(), 1.5f), switchActiveColor);
        }
    }

    /**
     * The colour is read from ThemeManager only once, when the paint is first created.
     */
    private void ensureRedPointResources()
    {
        if (redPointPaint == null)
        {
            redPointPaint = new Paint();
            redPointPaint.setAntiAlias(true);
            redPointPaint.setColor(ThemeManager.getInstance().getColor(R.color.color_common_text_accent));
            redPointRadius = Util.dipToPixel(getContext(), 3.5f);
        }
    }

    /**
     * The text is centre-aligned so that drawNewBadge can pass the midpoint of the badge as x.
     */
    private void ensureNewBadgeResources()
    {
        if (newPaint == null)
        {
            newPaint = new Paint();
            newPaint.setAntiAlias(true);
            newPaint.setColor(getResources().getColor(R.color.white));
            newPaint.setTextSize(Util.spToPixel(getContext(), 6));
            newPaint.setTextAlign(Paint.Align.CENTER);
            newBadgeDrawable = getResources().getDrawable(R.drawable.bg_shape_red);
            newBadgeSize = Util.dipToPixel(getContext(), 10);
        }
    }

    /**
     * Gap between the icon and the description, which equals the icon gap, so it is 0 when there
     * is no icon.
     */
    private int getDescGap()
    {
        return getIconSpace();
    }

    private int getIconSpace()
    {
        return iconDrawable == null ? 0 : Util.dipToPixel(getContext(), 10);
    }

    private int getArrowSpace()
    {
        return arrowDrawable == null ? 0 : Util.dipToPixel(getContext(), 10);
    }

    /**
     * Together with getNewTextWidth, this is how far the right text moves left to make room for a
     * visible badge.
     */
    private int getNewBadgeSpace()
    {
        return newBadgeVisible ? Util.dipToPixel(getContext(), 10) : 0;
    }

    private int getNewTextWidth()
    {
        if (!newBadgeVisible) return 0;
        return newBounds.width();
    }

    private int getArrowWidth()
    {
        return arrowDrawable == null ? 0 : arrowWidth;
    }

    private int getIconWidth()
    {
        return iconDrawable == null ? 0 : iconSize;
    }


    /**
     * Reapplies theme colours to the title and description paints and, once the switch exists, to
     * the switch line for the current end state. Switch drawables are left as they are until the
     * next time progress reaches 0 or 1.
     */
    @Override
    public void onThemeChanged(boolean isDarkMode)
    {
        int activeColor = ThemeManager.getInstance().getColor(R.color.theme_red_font_color);
        GradientDrawable tempSwitchDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.item_line_view_switched_shape);
        tempSwitchDrawable.setStroke(Util.dipToPixel(getContext(), 1.5f), activeColor);
        if (switchPaint != null && switchDrawable != null)
        {
            if (switchProgress == 0f)
                switchPaint.setColor(getResources().getColor(R.color.color_common_text_tertiary));
            else if (switchProgress == 1.0f)
                switchPaint.setColor(activeColor);
        }
        descPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_mefragment_item_text_desc_color));
        titlePaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_mefragment_item_text_color));
        invalidate();
    }

    /**
     * Runs on the view itself through startAnimation. It drives drawing only through
     * switchProgress and invalidate, not through the Transformation.
     */
    private class SwitchAnimation extends Animation
    {
        public SwitchAnimation()
        {
            setDuration(150);
            // Fill-after keeps the final transformation, so the animation ends on time 1 and
            // progress ends at exactly 0 or 1.
            setFillAfter(true);
            if (Boolean.FALSE)
            {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight)
        {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            super.applyTransformation(interpolatedTime, t);
            // Unchecking runs the same timeline backwards. For example, at interpolated time 0.25,
            // progress is 0.25 when checking and 0.75 when unchecking.
            if (checked)
                switchProgress = interpolatedTime;
            else
                switchProgress = 1.0f - interpolatedTime;
            ensureSwitchResources();
            // These branches repeat the state swap in ensureSwitchResources at the exact end
            // points. The drawable is reloaded there so the final frame shows the correct on or
            // off shape.
            if (switchProgress == 0f)
            {
                switchPaint.setColor(getResources().getColor(R.color.color_common_text_tertiary));
                switchDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.item_line_view_unswitched_shape);
            }
            else if (switchProgress == 1.0f)
            {
                switchDrawable = (GradientDrawable) ThemeManager.getInstance().getDrawable(R.drawable.item_line_view_switched_shape);
                int orange = ThemeManager.getInstance().getColor(R.color.theme_red_font_color);
                switchPaint.setColor(orange);
                switchDrawable.setStroke(Util.dipToPixel(getContext(), 1.5f), orange);
            }
            invalidate();
        }

    }

    /**
     * Callback for row events. This class only ever calls onClick, which receives the row itself.
     */
    public interface OnItemListener
    {
        void onClick(View v);

        void onItemChecked(View v, boolean checked);
    }
}

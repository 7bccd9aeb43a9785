/*
 * Draws a fixed-width title bar item: a text label vertically centred at the left, with an
 * optional filled circular badge showing a count near the label's last character. setBubbleCount
 * turns an integer into the badge text and its text size, and onDraw skips the badge whenever that
 * text is empty.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.titlebar.ITitlebarMenu;

public class BubbleView extends View implements OnThemeChangedListener, ITitlebarMenu {
    private TextPaint titlePaint;
    private TextPaint badgePaint;
    private Paint bgPaint;
private Context context;

    private String bubbleText = "";
    public BubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public BubbleView(Context context) {
        this(context, null);
    }

    public BubbleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Context context) {
        this.context = context;
        // 文字及文字画笔
        titlePaint = new TextPaint();
        titlePaint.setTextSize(Util.dipToPixel(context, 14));
        titlePaint.setAntiAlias(true);
        titlePaint.setStyle(Paint.Style.FILL);
        titlePaint.setColor(Color.parseColor("#FF222222"));


        //徽标文字画笔
        badgePaint = new TextPaint();
        badgePaint.setTextSize(Util.dipToPixel(context, 10));
        badgePaint.setAntiAlias(true);
        badgePaint.setStyle(Paint.Style.FILL);
        badgePaint.setColor(Color.parseColor("#FFFCFCFC"));

        //徽标背景画笔
        bgPaint = new Paint();
        bgPaint.setColor(Color.parseColor("#FFE8554D"));
        bgPaint.setAntiAlias(true);
        bgPaint.setStyle(Paint.Style.FILL);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Width is fixed at 62 dp whatever the parent offers; the height takes the spec's size.
        int width = Util.dipToPixel(context, 62);
        setMeasuredDimension(width, heightSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int contentCenterX = getWidth() / 2;
        int contentCenterY = getHeight() / 2;


        Paint.FontMetricsInt titleFontMetrics = titlePaint.getFontMetricsInt();
// y = baseline = centerY + (bottom - top) / 2 - bottom
        canvas.drawText("下载中", 0, contentCenterY + (titleFontMetrics.bottom - titleFontMetrics.top) / 2 - titleFontMetrics.bottom, titlePaint);
        // Moves the origin to the middle of the label's last character, so the badge below is
        // drawn relative to that point.
        canvas.translate((int) titlePaint.measureText("下载中") - (int) titlePaint.measureText("中") / 2, 0);

        if (!StringUtil.isEmpty(bubbleText)) {
            // The same dimension is used as the circle's radius and as its x centre, so the
            // circle's left edge touches the translated origin. Its centre sits at a quarter of
            // the view height.
            float mBadgeRadius = getResources().getDimension(R.dimen.item_book_horizontal_iv_rank_right_margin);
            canvas.drawCircle(mBadgeRadius, contentCenterY / 2, getResources().getDimension(R.dimen.item_book_horizontal_iv_rank_right_margin), bgPaint);


            Paint.FontMetricsInt badgeFontMetrics = badgePaint.getFontMetricsInt();
            //居中
            float badgeTextWidth = badgePaint.measureText(bubbleText); // 徽标文字宽度
            // The badge text is centred horizontally on the circle's centre, and vertically on a
            // quarter of the height using the same baseline formula as the label.
            int badgeTextX = (int) (getResources().getDimension(R.dimen.item_book_horizontal_iv_rank_right_margin) - badgeTextWidth / 2);
            int badgeTextY = (contentCenterY / 2) + (badgeFontMetrics.bottom - badgeFontMetrics.top) / 2 - badgeFontMetrics.bottom;
            canvas.drawText(bubbleText, badgeTextX, badgeTextY, badgePaint);

        }
    }

    /**
     * 设置气泡数量
     * @param count
     */
    public void setBubbleCount(int count) {
        // Zero or negative counts clear the badge. Counts from 1 to 99 show the number at 10 dp,
        // and counts above 99 show "99+" at a smaller 7 dp.
        if (count < 0) {
            bubbleText = "";
        } else if (count > 99) {
            bubbleText = "99+";
            badgePaint.setTextSize(Util.dipToPixel(getContext(), 7));
        } else if (count > 0) {
            bubbleText = String.valueOf(count);
            badgePaint.setTextSize(Util.dipToPixel(getContext(), 10));
        } else {
            bubbleText = "";
        }
        invalidate();
    }

    @Override
    public void setColorFilter(@ColorInt int colorFilter) {
        // Only posts a redraw, which postInvalidate allows from any thread.
        postInvalidate();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Pressed feedback halves the whole view's opacity.
        if (pressed) {
            this.setAlpha(0.5f);
        } else {
            this.setAlpha(1f);
        }
    }

    /**
     * 主题变更时回调此方法
     *
     * @param isNight，夜间模式，白天模式
     */
    @Override
    public void onThemeChanged(boolean isNight) {

    }
}

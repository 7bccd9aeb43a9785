/*
 * Builds a one-line text link for a chapter footer: an arrow image pinned to the right and
 * vertically centred, with a bottom-aligned text view to its left and a line drawn under the text
 * once the children are drawn. bind fills the text from an ad text item and sets a click that
 * opens the item's URL through PluginRely, then records a click statistic. The measure, layout and
 * attach overrides only log and otherwise defer to RelativeLayout.
 */
package com.torbedor.iReader.chapFooterAd;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;


import statistics.StatisticsUtil;


public class ChapterFooterTextLinkView extends RelativeLayout {
    public static final String TAG = ChapterFooterTextLinkView.class.getSimpleName();
    /**
     * Both sizes are converted from dp once, when the class is first loaded, using the app context
     * returned by PluginRely.
     */
    public static final float STROKE_WIDTH = Util.dipToPixel3(PluginRely.getAppContext(), 2f);
    public static final float LINE_EXTENSION = Util.dipToPixel3(PluginRely.getAppContext(), 7f);

    public Paint  linePaint;
    public TextView contentText;

    public ChapterFooterTextLinkView(@NonNull Context context) {
        this(context, null);
    }

    public ChapterFooterTextLinkView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChapterFooterTextLinkView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 创建画笔
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The line colour is the same value given to contentText below, so the underline matches
        // the text.
        linePaint.setColor(Color.parseColor("#FF544D41"));
        linePaint.setStrokeWidth(STROKE_WIDTH);
        // 箭头
        ImageView arrowImageView = new ImageView(context);
        // The arrow gets an id so the text's LEFT_OF rule below can place the text against it.
        arrowImageView.setId(R.id.arrow);
        arrowImageView.setImageResource(R.drawable.ic_right_arraw);
        LayoutParams arrowLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout.TRUE, the value that switches on a verb rule such as
        // ALIGN_PARENT_RIGHT.
        arrowLayoutParams.addRule(ALIGN_PARENT_RIGHT, -1);
        arrowLayoutParams.addRule(CENTER_VERTICAL, -1);
        addView(arrowImageView, arrowLayoutParams);
        // 内容title
        contentText = new TextView(context);
        contentText.setId(R.id.content_text);
        // Bottom gravity with MATCH_PARENT height keeps the text on the bottom edge, next to where
        // dispatchDraw draws the line.
        contentText.setGravity(Gravity.BOTTOM);
        contentText.setTextColor(Color.parseColor("#FF544D41"));
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        LayoutParams contentTextLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);
        contentTextLayoutParams.addRule(ALIGN_PARENT_BOTTOM, -1);
        contentTextLayoutParams.addRule(LEFT_OF, R.id.arrow);
        addView(contentText, contentTextLayoutParams);

        int padding = Util.dipToPixel2(1);
        // The 1 dp bottom padding sits between the text and the view's bottom edge, which is the y
        // that dispatchDraw uses for the line.
        setPadding(0, 0, 0, padding);
    }

    /**
     * adText must not be null, because getContent is called on it at once; the click listener
     * keeps activity and adText and opens the link with request code 12345 before logging the
     * click.
     */
    public void bind(final Activity activity, final ChapFooterCPSAdData.ChapFooterAdText adText, final String source, final String sourceId, final String sourceType) {
        contentText.setText(adText.getContent());
        // The tag stored is the integer value R.id.chapter_name itself, set with the
        // single-argument setTag and not as a keyed tag.
        contentText.setTag(R.id.chapter_name);
        contentText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PluginRely.startActivityOrFragmentForResult(activity, URL.appendURLParam(adText.getUrl()), null, 12345, true);
                StatisticsUtil.onTextLinkClick(source, sourceId, sourceType, adText);
            }
        });
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // The line is drawn after super so it lies over the children, at y = measured height, from
        // the text's left edge to its right edge plus LINE_EXTENSION; e.g. if the text ends at
        // x=200 and LINE_EXTENSION comes to 21 px, the line ends at 221, under the start of the
        // arrow.
        super.dispatchDraw(canvas);
        if(contentText != null) {
            canvas.drawLine(contentText.getLeft(),
                    getMeasuredHeight(),
                    contentText.getRight() + LINE_EXTENSION,
                    getMeasuredHeight(),
                    linePaint);
        }
        LOG.D(TAG, "dispatchDraw");
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        LOG.D(TAG, "onAttachedToWindow");
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        LOG.D(TAG, "onLayout");
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // These are the sizes from the parent's measure specs, not the size this view measured
        // itself to.
        LOG.D(TAG, "当前的宽为：" + MeasureSpec.getSize(widthMeasureSpec)
                + "， 当前的高为：" + MeasureSpec.getSize(heightMeasureSpec));
    }
}

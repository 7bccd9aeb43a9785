/*
 * TextView that turns an overflowing last line into explicit text. After measuring, if the layout
 * ellipsizes the last line, the text is cut at that point and "..." plus placeholder characters
 * are set instead, while the caller's text stays in originalText. When the orientation differs
 * from the one at the cut, the original text is restored and a relayout is posted so the cut is
 * redone for the new width. setText ignores repeats of the text already set.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

public class ZyTextView extends TextView {

    private CharSequence originalText;
    private SpannableStringBuilder ellipsisBuilder;
    /**
     * landscape records the orientation at the last cut; skipNextSetText lets one internal restore
     * get past setText's repeat check; textSet stays false until the first setText completes.
     */
    private boolean landscape, skipNextSetText, textSet;

    private Runnable relayoutRunnable = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    public ZyTextView(Context context) {
        super(context);

        initState();
    }

    public ZyTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initState();
    }

    public ZyTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initState();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ZyTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initState();
    }

    private void initState() {
        ellipsisBuilder = new SpannableStringBuilder();
        textSet = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int lineCount = getLineCount();

        if (lineCount > 0 && getLayout() != null) {
            Layout layout = getLayout();
            final int lastLineIndex = lineCount - 1;
            int ellipsisStart = layout.getEllipsisStart(lastLineIndex);

            if (ellipsisStart > 0) {
                //当前行溢出
                final String ELLIPSIS = "...";
                final String PLACEHOLDER_STR = "\uFEFF\uFEFF\uFEFF\uFEFF\uFEFF\uFEFF\uFEFF\uFEFF\uFEFF\uFEFF\uFEFF\uFEFF\uFEFF\uFEFF\uFEFF";

                // getEllipsisStart is relative to the line, so the line start is added: a last
                // line starting at 40 with the ellipsis at 12 keeps the first 52 characters.
                ellipsisStart = getLayout().getLineStart(lastLineIndex) + ellipsisStart;
                ellipsisBuilder.clear();
                ellipsisBuilder.append(getText().subSequence(0, ellipsisStart));
                ellipsisBuilder.append(ELLIPSIS).append(PLACEHOLDER_STR);

                // This passes through the overridden setText, where matching ellipsisBuilder keeps
                // originalText from being replaced by the cut text.
                super.setText(ellipsisBuilder);

                landscape = ZyEditorHelper.isLandscape();
            } else if (ellipsisBuilder != null
                    && ellipsisBuilder.length() > 0
                    && ZyEditorHelper.isLandscape() != landscape) {
                //当前行没有溢出，但是已经做了省略处理，而正好此时屏幕方向已经发生改变
                ellipsisBuilder.clear();
                skipNextSetText = true;
                super.setText(originalText);

                // Posted so the layout request runs after the current measure pass.
                post(relayoutRunnable);
            }
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        String originalStr = text == null ? "" : text.toString();
        String currentStr = originalText == null ? "" : originalText.toString();

        if (skipNextSetText) {
            skipNextSetText = false;
        } else if (currentStr.equals(originalStr) && textSet) {
            return;
        }

        // Null while the superclass constructor runs, since it can call setText before initState;
        // a match means the call is the cut text coming from onMeasure.
        if (ellipsisBuilder == null || !ellipsisBuilder.toString().equals(originalStr)) {
            originalText = text;
        }

        super.setText(text, type);

        textSet = true;

        ZyEditorHelper.initEmotDrawableCallback(text, this);
    }
}

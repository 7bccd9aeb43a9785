/*
 * Two-line preference row showing a title and a summary in the preference_item_two_line layout,
 * with an optional bottom divider. The constructor reads the title, summary and divider flag from
 * XML into fields. onBindView finds the views and replays those fields through setTitle,
 * setSummary and setShowLine, so setters called before binding still take effect once a view
 * exists.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;

/**
 * 两行文本
 */
public class PreferenceItem extends Preference {

    Context context;

    private  View contentView;

    private TextView titleView;
    private TextView summaryView;

    private View lineView;

    private boolean showLine; // 默认不显示底部分割线

    private String title; // 标题文本
    private String summary; // 副标题文本

    public PreferenceItem(Context context) {
        this(context, null);
    }

    public PreferenceItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Styleable index 1 is the title, 4 the summary and 3 the divider flag; the loop visits
        // only attributes actually set, in any order.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreferenceCustom, defStyleAttr, 0);
        final int N = a.getIndexCount();

        for (int i = 0; i < N; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case 1: // 标题
                    title = a.getString(attr);
                    break;
                case 4: // 副标题
                    summary = a.getString(attr);
                    break;
                case 3: // 是否显示分割线
                    showLine = a.getBoolean(attr, false);
                    break;
            }
        }
        // Recycled after the loop, because the TypedArray must not be read after recycle.
        a.recycle();

        initLayout(context);
    }

    private void initLayout(Context context) {
        this.context = context;

        setLayoutResource(R.layout.preference_item_two_line);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        contentView = view.findViewById(R.id.item_content);
        titleView = (TextView) view.findViewById(R.id.item_title);
        summaryView = (TextView) view.findViewById(R.id.item_summary);

        lineView = view.findViewById(R.id.item_line);

        //设置属性值
        setTitle(title);
        setSummary(summary);

        setShowLine(showLine);

        // On API 27 and above, the background and primary text colour come from the common theme;
        // below that, the layout's own styling stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            contentView.setBackgroundResource(R.drawable.drawable_common_theme_background);
            titleView.setTextColor(contentView.getResources().getColor(R.color.color_common_text_primary));
        }
    }

    private void updateTitle(String title) {
        // Null or empty input is ignored, so an earlier title is never cleared; the view is set
        // only once bound.
        if (!TextUtils.isEmpty(title)) {
            this.title = title;
            if (titleView != null) {
                titleView.setText(title);
            }
        }
    }

    private void updateSummary(String summary) {
        // Same rule as the title: empty summaries keep the previous text.
        if (!TextUtils.isEmpty(summary)) {
            this.summary = summary;
            if (summaryView != null) {
                summaryView.setText(summary);
            }
        }
    }

    /**
     * Stored even before binding, and onBindView applies it to the divider view later.
     */
    public void setShowLine(boolean showLine) {
        this.showLine = showLine;
        if (lineView != null) {
            if (showLine) {
                lineView.setVisibility(View.VISIBLE);
            } else {
                lineView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (title == null) {
            updateTitle(null);
        } else {
            updateTitle(title.toString());
        }
    }

    @Override
    public void setSummary(CharSequence summary) {
        // The base summary is always updated, while the custom view only changes for non-empty
        // text.
        super.setSummary(summary);
        if (summary == null) {
            updateSummary(null);
        } else {
            updateSummary(summary.toString());
        }
    }

}

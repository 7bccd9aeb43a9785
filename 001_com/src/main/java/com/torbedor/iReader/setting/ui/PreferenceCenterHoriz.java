/*
 * Preference row that shows one title in the preference_center_horiz layout, with an optional
 * bottom divider. The constructor reads the title and divider flag from XML into fields, and
 * onBindView copies them onto the views found in the bound layout. The public setters update the
 * fields, and also the views once a view has been bound.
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
 * 居中文本
 */
public class PreferenceCenterHoriz extends Preference {

    private Context context;

    private View contentView;
    private TextView contentText;

    private View lineView;

    private boolean showLine; // 默认不显示底部分割线

    private String titleText; // 标题文本

    public PreferenceCenterHoriz(Context context) {
        this(context, null);
    }

    public PreferenceCenterHoriz(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceCenterHoriz(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // getIndex returns the position within the PreferenceCustom styleable, so case 1 is its
        // title attribute and case 3 its divider flag; other attributes are ignored.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreferenceCustom, defStyleAttr, 0);
        final int N = a.getIndexCount();

        for (int i = 0; i < N; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case 1: // 标题
                    titleText = a.getString(attr);
                    break;
                case 3: // 是否显示分割线
                    showLine = a.getBoolean(attr, false);
                    break;
            }
        }
        // Recycled once both values are copied out, since the TypedArray is shared and must not be
        // read afterwards.
        a.recycle();

        initLayout(context);
    }

    private void initLayout(Context context) {
        this.context = context;

        setLayoutResource(R.layout.preference_center_horiz);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        contentView = view.findViewById(R.id.item_content);
        contentText = (TextView) view.findViewById(R.id.item_content_text);

        lineView = view.findViewById(R.id.item_line);

        //设置属性值
        setTitle(titleText);
        // Calling the setters here applies the stored values to the newly found views, so XML
        // values show even though the constructor ran before any view existed.
        setShowLine(showLine);

        // On API 27 and above the row gets the common theme background; older versions keep the
        // layout's own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            contentView.setBackgroundResource(R.drawable.drawable_common_theme_background);
        }
    }

    private void updateTitleText(String titleText) {
        // Null or empty titles are ignored, so setTitle(null) leaves the previous text both in the
        // field and on screen.
        if (!TextUtils.isEmpty(titleText)) {
            this.titleText = titleText;
            if (contentText != null) {
                contentText.setText(titleText);
            }
        }
    }

    public void setShowLine(boolean showLine) {
        this.showLine = showLine;
        // Before binding, only the field is stored, and onBindView applies it later.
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
        // The base Preference title is updated too, even when the custom text view ignores an
        // empty value.
        super.setTitle(title);
        if (title == null) {
            updateTitleText(null);
        } else {
            updateTitleText(title.toString());
        }
    }

}

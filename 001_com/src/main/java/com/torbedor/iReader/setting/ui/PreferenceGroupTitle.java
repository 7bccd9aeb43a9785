/*
 * Group header preference that draws either a plain divider or a titled header, chosen by a style
 * value from XML. The style is read in the constructor and picks the layout once, so changing it
 * later has no effect. A title view exists only in the titled layout, so binding and setTitleText
 * touch a view only for STYLE_TITLE.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;

public class PreferenceGroupTitle extends Preference {

    Context context;

    private TextView titleView;
    private String title; // 组标题文本

    /**
     * Defaults to 0, which is STYLE_DIVIDER, when XML gives no style.
     */
    private int style; // 默认分割线

    public final static int STYLE_DIVIDER = 0;
    public final static int STYLE_TITLE = 1;

    public PreferenceGroupTitle(Context context) {
        this(context, null);
    }

    public PreferenceGroupTitle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceGroupTitle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Styleable index 1 gives the title and index 2 gives the style; any other attribute is
        // skipped.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreferenceCustom, defStyleAttr, 0);
        final int N = a.getIndexCount();

        for (int i = 0; i < N; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case 1: // 标题
                    title = a.getString(attr);
                    break;
                case 2: // 样式
                    // Stored as a plain int, so values other than 0 or 1 fall through to the
                    // divider layout.
                    style = a.getInt(attr, STYLE_DIVIDER);
                    break;
            }
        }
        a.recycle();

        initLayout(context);
    }

    private void initLayout(Context context) {
        this.context = context;

        // Style must be read before this runs; the layout is fixed here and onBindView assumes it
        // matches.
        if (style == STYLE_TITLE) {
            setLayoutResource(R.layout.preference_group_title);
        } else {
            setLayoutResource(R.layout.preference_group_divider);
        }

    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // The divider layout has no title view, so titleView stays null for STYLE_DIVIDER.
        if(style == STYLE_TITLE){
            titleView = (TextView) view.findViewById(R.id.setting_group_title);

            //设置属性值
            setTitleText(title);
        }
    }

    public void setTitleText(String title) {
        // Empty or null text is ignored and keeps the earlier title; before binding, only the
        // field is updated.
        if (!TextUtils.isEmpty(title)) {
            this.title = title;
            if (titleView != null) {
                titleView.setText(title);
            }
        }
    }

}

/*
 * Builds a row of up to four text tabs inside a container supplied by the caller, keeps one tab
 * highlighted in red, and reports taps to a TabMenuListener. bindItems clears the container and
 * adds one plain TextView per label. bindViews then stores the children in the tab fields,
 * attaches the shared click handler, sets the texts and highlights the tab at selected. After
 * that, a tap or a call to selectTab grays every bound tab and turns the chosen one red. Calling
 * selectTab before bindViews changes only the stored index, because the tab fields are still null.
 */
package com.torbedor.iReader.local.filelocal;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

public class LocalBookTabMenu {

    public interface TabMenuListener {
        public void onFirstTab();

        public void onSecondTab();

        public void onThirdTab();

        public void onFourthTab();
    }

    private Context context;
    private ViewGroup container;
    private int selected;// 当前选中Tab索引 0开始

    private TextView firstTab;
    private TextView secondTab;
    private TextView thirdTab;
    private TextView fourthTab;

    private String[] labels;

    private TabMenuListener listener;

    public void setListener(TabMenuListener listener) {
        this.listener = listener;
    }

    public LocalBookTabMenu(Context context, int selected) {
        super();
        this.context = context;
        this.selected = selected;
    }

    /**
     * Calling this again replaces all tab views; the old tab fields still point to the removed
     * views until bindViews runs.
     */
    public void bindItems(ViewGroup container, String[] labels) {
        this.container = container;
        this.container.removeAllViews();

        this.labels = labels;

        if (this.labels != null) {
            for (int i = 0; i < labels.length; i++) {
                this.container.addView(createTabView());
            }
        }
    }

    public void selectTab(int selected) {
        this.selected = selected;

        resetColors();

        TextView tab;
        switch (this.selected) {
            case 0:
                tab = firstTab;
                break;
            case 1:
                tab = secondTab;
                break;
            case 2:
                tab = thirdTab;
                break;
            case 3:
                tab = fourthTab;
                break;
            default:
                tab = firstTab;
                break;
        }

        if (tab != null) {
            tab.setTextColor(ThemeManager.getInstance().getColor(R.color.theme_red_font_color));
        }

    }

    public void bindViews() {
        // Binding happens only when the container holds exactly one child per label, that is after
        // bindItems with the same labels and before anything else is added; otherwise nothing is
        // bound and no tab responds to taps. The first three children are read in every case, so
        // at least three labels are expected.
        if (container != null && labels != null && container.getChildCount() == labels.length) {
            firstTab = (TextView) container.getChildAt(0);
            secondTab = (TextView) container.getChildAt(1);
            thirdTab = (TextView) container.getChildAt(2);

            firstTab.setOnClickListener(clickListener);
            secondTab.setOnClickListener(clickListener);
            thirdTab.setOnClickListener(clickListener);

            if (labels != null && labels.length >= 3) {
                firstTab.setText(labels[0]);
                secondTab.setText(labels[1]);
                thirdTab.setText(labels[2]);
            }

            // The fourth tab is bound only when there are four or more labels; labels beyond the
            // fourth still get views from bindItems but no binding, text or click handler.
            if (labels != null && labels.length >= 4) {
                fourthTab = (TextView) container.getChildAt(3);
                fourthTab.setVisibility(View.VISIBLE);
                fourthTab.setOnClickListener(clickListener);
                fourthTab.setText(labels[3]);
            }

            // Index 3 with no bound fourth tab gives null and nothing is highlighted; negative or
            // larger indices fall back to the first tab.
            TextView tab;
            switch (selected) {
                case 0:
                    tab = firstTab;
                    break;
                case 1:
                    tab = secondTab;
                    break;
                case 2:
                    tab = thirdTab;
                    break;
                case 3:
                    tab = fourthTab;
                    break;
                default:
                    tab = firstTab;
                    break;
            }
            if (tab != null) {
                tab.setTextColor(ThemeManager.getInstance().getColor(R.color.theme_red_font_color));
            }
        }

    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Tabs are matched by view identity, and selectTab runs before the listener so the
            // highlight already shows the tap when the callback fires; the listener must be set
            // before any tap.
            if (v == firstTab) {
                selectTab(0);
                listener.onFirstTab();
            } else if (v == secondTab) {
                selectTab(1);
                listener.onSecondTab();
            } else if (v == thirdTab) {
                selectTab(2);
                listener.onThirdTab();
            } else if (v == fourthTab) {
                selectTab(3);
                listener.onFourthTab();
            }
        }
    };

    /**
     * The gray used here is the default color set in createTabView, so a reset returns each bound
     * tab to its unselected look.
     */
    private void resetColors() {
        if (firstTab != null) {
            firstTab.setTextColor(PluginRely.getAppContext().getResources().getColor(R.color.color_A6222222));
        }
        if (secondTab != null) {
            secondTab.setTextColor(PluginRely.getAppContext().getResources().getColor(R.color.color_A6222222));
        }

        if (thirdTab != null) {
            thirdTab.setTextColor(PluginRely.getAppContext().getResources().getColor(R.color.color_A6222222));
        }

        if (fourthTab != null) {
            fourthTab.setTextColor(PluginRely.getAppContext().getResources().getColor(R.color.color_A6222222));
        }
    }

    private TextView createTabView() {
        TextView textView = new TextView(context);
        // Width wraps the label and height fills the container row; with 12dp side padding,
        // vertical centering and a single 13sp line, the tabs keep even spacing and the same
        // height.
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textView.setPadding(Util.dipToPixel2(12), 0, Util.dipToPixel2(12), 0);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextColor(context.getResources().getColor(R.color.color_A6222222));// 默认非选择文字色
        textView.setTextSize(13);
        textView.setIncludeFontPadding(false);
        textView.setMaxLines(1);
        return textView;
    }
}

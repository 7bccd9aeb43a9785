/*
 * Shows a weekly read time and, when allowed, a listen time as rows of separate digit views,
 * colored by the current reader skin. Callers pass both values through setReadTimeText, and the
 * layout keeps them so onThemeChanged can recolor and rebuild the digits. The listen section is
 * hidden in free mode. Until a listen time of at least 4 has been seen once, a flag saved in
 * SPHelper keeps that section from rendering.
 */
package com.torbedor.iReader.sign;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;

public class ReadTimeLayout extends LinearLayout implements OnThemeChangedListener {

    private TextView readTimeWeek;
    private TextView readTimeMinute;
    private LinearLayout timeContainer;
    private LinearLayout listenTimeContainer;

    /**
     * Stays null if the Number.ttf asset fails to load; digits then use the default typeface.
     */
    private Typeface numberTypeface;

    /**
     * The skin color is cached because digit views created later are each colored on creation and
     * need it.
     */
    private int color;
    private TextView listenTimeWeek;
    private TextView listenTimeMinute;
    private View divider;
    /**
     * Last values passed in, kept so onThemeChanged can redraw them; listenTime is not updated
     * while in free mode.
     */
    private int readTime;
    private int listenTime;

    /**
     * Mirrors the keyNeedShowListenTime preference; once set to true it stays true and is written
     * back.
     */
    private boolean listenTimeShown;

    public ReadTimeLayout(Context context) {
        super(context);
        init(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }


    public ReadTimeLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public ReadTimeLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void init(Context context) {

        // Inflation must come first so findViews can find the child views, and findViews must run
        // before applyReaderSkinColor, which colors them.
        inflate(context, R.layout.bookshelf_readtime_layout, this);

        try {
            numberTypeface = Typeface.createFromAsset(context.getAssets(), "Number.ttf");
        } catch (Exception ignored) {
        }

        findViews();

        applyReaderSkinColor();

        listenTimeShown = SPHelper.getInstance().getBoolean("keyNeedShowListenTime", false);
    }

    private void applyReaderSkinColor() {

        String mReaderSkin = ConfigMgr.getInstance().getGeneralConfig().mReaderSkin;

        // Each known skin name maps to its own color resource; an unrecognized name falls back to
        // the same color as the first case.
        switch (mReaderSkin) {

            case "\u7ecf\u5178\u767d":
                color = APP.getResources().getColor(R.color.time_color_jingdianbai);
                break;
            case "\u65b0\u6625":
                color = APP.getResources().getColor(R.color.time_color_xinchun);
                break;
            case "\u94f6\u7070":
                color = APP.getResources().getColor(R.color.time_color_yinhui);
                break;
            case "\u7f24\u7eb7\u7c89":
                color = APP.getResources().getColor(R.color.time_color_binfencai);
                break;
            case "\u827e\u7eff":
                color = APP.getResources().getColor(R.color.time_color_ailv);
                break;
            case "\u539f\u6728\u7b80\u7ea6":
                color = APP.getResources().getColor(R.color.time_color_yuanmujianyue);
                break;
            case "\u9752\u84dd":
                color = APP.getResources().getColor(R.color.time_color_qinglan);
                break;
            case "\u9e45\u5375\u7070":
                color = APP.getResources().getColor(R.color.time_color_eluanhui);
                break;
            case "\u7ecf\u5178\u6728\u7eb9":
                color = APP.getResources().getColor(R.color.time_color_jingdianmuwen);
                break;
            default:
                color = APP.getResources().getColor(R.color.time_color_jingdianbai);

        }

        readTimeWeek.setTextColor(color);
        readTimeMinute.setTextColor(color);
        divider.setBackgroundColor(color);
        listenTimeWeek.setTextColor(color);
        listenTimeMinute.setTextColor(color);

    }

    private void findViews() {

        readTimeWeek = (TextView) findViewById(R.id.read_time_week);
        readTimeMinute = (TextView) findViewById(R.id.read_time_minute);
        timeContainer = (LinearLayout) findViewById(R.id.time_container);
        divider = findViewById(R.id.line);
        listenTimeWeek = (TextView) findViewById(R.id.listen_time_week);
        listenTimeMinute = (TextView) findViewById(R.id.listen_time_minute);
        listenTimeContainer = (LinearLayout) findViewById(R.id.listen_time_container);
    }

    /**
     * Read time is always rendered; in free mode the listen section and divider are hidden and the
     * method returns before storing or rendering listenTime.
     */
    public void setReadTimeText(int readTime, int listenTime) {

        this.readTime = readTime;
        this.renderReadTime(readTime);

        if (FreeControl.getInstance().isCurrentFreeMode()) {
            divider.setVisibility(GONE);
            listenTimeMinute.setVisibility(GONE);
            listenTimeWeek.setVisibility(GONE);
            listenTimeContainer.setVisibility(GONE);
            return;
        }

        this.listenTime = listenTime;
        this.renderListenTime(listenTime);

    }

    private void renderReadTime(int readTime) {
        // The digit count comes from the decimal string, so 0 gives one digit and 123 gives three.
        int count = String.valueOf(readTime).length();
        timeContainer.removeAllViews();

        readTimeMinute.setVisibility(VISIBLE);
        readTimeMinute.setText(APP.getString(R.string.shelf_digest_readtime_minute));
        readTimeWeek.setText(R.string.shelf_digest_readtime_week);
        // Digits come off least significant first. The container was just emptied, so
        // getChildCount() equals i on each pass and every insert goes to index 0. For 123, 3 is
        // added, then 2 before it, then 1, giving 1 2 3.
        for (int i = 0; i < count; i++) {
            int pop = readTime % 10;
            readTime = readTime / 10;
            TextView textView = new TextView(getContext());
            if (numberTypeface != null) {
                textView.setTypeface(numberTypeface);
            }
            textView.setText(String.valueOf(pop));
            textView.setTextColor(color);
            textView.setTextSize(22);
            timeContainer.addView(textView, timeContainer.getChildCount() - i);
        }
    }

    private void renderListenTime(int listenTime) {

        // Before the flag is set, values below 4 leave the section untouched. The first value of 4
        // or more sets and saves the flag, and after that any value, even 0, is shown.
        if (!listenTimeShown) {

            if (listenTime < 4) {
                return;
            } else {
                listenTimeShown = true;
                SPHelper.getInstance().setBoolean("keyNeedShowListenTime", true);
            }

        }

        divider.setVisibility(VISIBLE);
        listenTimeMinute.setVisibility(VISIBLE);
        listenTimeWeek.setVisibility(VISIBLE);
        listenTimeContainer.setVisibility(VISIBLE);
        // Old digits are removed so repeated calls don't stack them.
        listenTimeContainer.removeAllViews();

        // Same digit splitting and front insertion as renderReadTime.
        int count = String.valueOf(listenTime).length();
        for (int i = 0; i < count; i++) {

            int pop = listenTime % 10;
            listenTime = listenTime / 10;
            TextView textView = new TextView(getContext());
            if (numberTypeface != null) {
                textView.setTypeface(numberTypeface);
            }
            textView.setText(String.valueOf(pop));
            textView.setTextColor(color);
            textView.setTextSize(22);
            listenTimeContainer.addView(textView, listenTimeContainer.getChildCount() - i);
        }
    }

    /**
     * Drops the digits and hides the minute label; the next renderReadTime restores both.
     */
    public void showReadTimeError() {
        readTimeMinute.setText(APP.getString(R.string.shelf_digest_readtime_error));
        timeContainer.removeAllViews();
        readTimeMinute.setVisibility(GONE);
    }

    @Override
    public void onThemeChanged(boolean isNightModeChanged) {

        // The color is set before the rebuild because existing digit views keep the color they
        // were created with.
        applyReaderSkinColor();
        renderReadTime(this.readTime);
        renderListenTime(this.listenTime);
    }
}

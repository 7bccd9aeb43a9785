/*
 * A settings row with a label, a SeekBar and a value text, for any integer range chosen by the
 * caller. The SeekBar runs from 0 to max - min, and every value passed to or from the caller is
 * shifted by min, so callers work in their own range. init inflates the row and looks up its
 * views. One of the initWith methods must run next to set the range and listener, because the
 * change callbacks call the listener without a null check.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;

public class Setting_Seekbar extends ABSPluginView {

    private ZYSeekListener mListener;

    /**
     * Every callback receives values already shifted into the caller's range.
     */
    public interface ZYSeekListener {

        void onSeekProgress(View v, int progress);

        void onSeekStart(View v);

        /**
         * Fired only for user drags; max is passed along so the caller can relate the position to
         * the top of the range.
         */
        void onSeekDragProgress(View v, int progress, int max);
    }

    public Setting_Seekbar(Context context) {
        this(context, null);
    }

    public Setting_Seekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private TextView mSeekBarDetail;
    private SeekBar mSeekBar;
    private TextView mSeekBarShow;

    @Override
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        // The layout has to be inflated into this view before the findViewById lookups below.
        LayoutInflater.from(getContext()).inflate(R.layout.setting_seekbar_layout, this, true);
        super.init(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.plugin_attr);
        mSeekBarDetail = (TextView) findViewById(R.id.setting_seekbar_detail);
        mSeekBar = (SeekBar) findViewById(R.id.setting_seekbar_seek);
        mSeekBarShow = (TextView) findViewById(R.id.setting_seekbar_show);
        // mSubjectColor comes from the base class. Zero means no custom color, so the label keeps
        // its color from the layout.
        if (mSubjectColor != 0) {
            mSeekBarDetail.setTextColor(mSubjectColor);
        }
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        a.recycle();
    }

    private int max;
    private int min;

    /**
     * Example: max 30, min 10, current 18. The bar range becomes 20, the progress is set to 8, and
     * the listener hears 18.
     */
    private void setupSeekBar(int max, int min, int current, ZYSeekListener listener) {
        this.max = max;
        this.min = min;
        setonZYSeekListener(listener);
        // Needs max >= min, because the bar's range is their difference.
        mSeekBar.setMax(max - min);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mListener.onSeekStart(Setting_Seekbar.this);

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For a user drag, the drag callback fires before the general progress callback
                // for the same change.
                if (fromUser)
                    mListener.onSeekDragProgress(Setting_Seekbar.this, Setting_Seekbar.this.min + progress, Setting_Seekbar.this.max);
                // Changes made in code, including the setProgress at the end of setup, also arrive
                // here.
                mListener.onSeekProgress(Setting_Seekbar.this, progress + Setting_Seekbar.this.min);
            }
        });
        mSeekBar.setProgress(current - this.min);
        // Reported directly because setProgress fires no change event when the value equals the
        // current progress. For example, current equal to min on a fresh bar gives progress 0.
        mListener.onSeekProgress(this, current);
    }

    public void setShowText(String text) {
        mSeekBarShow.setText(text);
    }

    /**
     * Takes a value in the caller's range: with min 10, passing 15 moves the bar to 5. The range
     * must already be set up.
     */
    public void setProgress(int progress) {
        mSeekBar.setProgress(progress - min);
    }

    public void initWithText(String text, int max, int min, int current, ZYSeekListener listener) {
        applyBackground();
        mSeekBarDetail.setText(text);
        setupSeekBar(max, min, current, listener);
    }

    public void initWithTextId(int resId, int max, int min, int current, ZYSeekListener listener) {
        applyBackground();
        mSeekBarDetail.setText(resId);
        setupSeekBar(max, min, current, listener);
    }

    /**
     * mBackgroundId comes from the base class. Zero leaves the current background in place.
     */
    private void applyBackground() {
        if (mBackgroundId != 0) {
            setBackgroundResource(mBackgroundId);
        }
    }

    public void setText(String text) {
        mSeekBarDetail.setText(text);
    }

    public void setTextId(int resId) {
        mSeekBarDetail.setText(resId);
    }

    public void setonZYSeekListener(ZYSeekListener listener) {
        mListener = listener;
    }

    @Override
    public void setSubjectColor(int color) {
        super.setSubjectColor(color);
        if (mSubjectColor != 0) {
            mSeekBarDetail.setTextColor(mSubjectColor);
        }
    }

    /**
     * Runs for each touch event that passes through the row. It switches off the app-wide
     * scroll-to-right flag, leaves interception to the base class, and does not switch the flag
     * back on here.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        APP.setEnableScrollToRight(false);
        return super.onInterceptTouchEvent(ev);
    }
}

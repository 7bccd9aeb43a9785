/*
 * Lays out a decrease button, a weighted seek bar and an increase button in one row. The value is
 * kept in mCurrent, which equals mMin plus the bar's progress and stays clamped to mMin..mMax.
 * User input from the thumb or the buttons flows into mCurrent and out to the listeners.
 * Programmatic changes through setSeekParam or setSeekProgress only move the bar and never reach
 * the listeners. Call setListenerSeek before initSeek if the first value should be reported.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.reader.helper.ThemeColorHelper;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;

/**
 * A seek bar over min..max with a step button on each side (the decrease and increase Aliquots,
 * whose mAliquotValue is the step). Moving the thumb reports adjust(view, value, max) to the
 * ListenerSeek while it moves, and onSeek(view, value, previous) once the value is set. A step
 * button goes to the ListenerSeekBtnClick when one is set (the owner moves the page and then sets
 * the value back), else it moves the bar by its step and reports like the thumb. While a finger
 * drags the thumb, this view is tagged true under R.id.id_read_menu_seekbar_tracking.
 */
public class Line_SeekBar extends LinearLayout {

    private TextView mDecreaseView;
    private TextView mIncreaseView;
    private SeekBar mSeekBar;
    private int mMax;
    private int mMin;
    private int mCurrent;
    /**
     * Steps used until initSeek sets them from the Aliquots.
     */
    private int mDecreaseStep = -1;
    private int mIncreaseStep = 1;
    /** When true, onSeek is told only when the thumb is let go, not at every move. */
    private boolean mIsJustDownThumb;
    private ListenerSeek mListenerSeek;
    private ListenerSeekBtnClick mListenerBtnSeek;
    /**
     * The value when the finger went down. In just-down mode it is the previous value of the
     * single onSeek sent at release.
     */
    private int mTrackStartValue;

    public Line_SeekBar(Context context) {
        this(context, null);
    }

    public Line_SeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mDecreaseView = new TextView(context);
        mIncreaseView = new TextView(context);
        mSeekBar = new SeekBar(context);
        mDecreaseView.setGravity(Gravity.CENTER);
        mIncreaseView.setGravity(Gravity.CENTER);
        addView(mDecreaseView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mSeekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(mIncreaseView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mDecreaseView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                step(mDecreaseStep);
            }
        });
        mIncreaseView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                step(mIncreaseStep);
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user moves are reported. setSeekProgress also moves the bar and would
                // otherwise report its own programmatic changes.
                if (!fromUser) {
                    return;
                }
                int previous = mCurrent;
                // Progress runs from 0 to max − min, so with min 5 a progress of 3 is the value 8.
                mCurrent = mMin + progress;
                if (mListenerSeek != null) {
                    mListenerSeek.adjust(Line_SeekBar.this, mCurrent, mMax);
                    // Without just-down mode, every move also sends onSeek, with the value before
                    // that move as previous.
                    if (!mIsJustDownThumb) {
                        mListenerSeek.onSeek(Line_SeekBar.this, mCurrent, previous);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mTrackStartValue = mCurrent;
                // The tag is true only between touch start and release, so other code can read it
                // to tell that a drag is under way.
                setTag(R.id.id_read_menu_seekbar_tracking, true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setTag(R.id.id_read_menu_seekbar_tracking, false);
                if (mIsJustDownThumb && mListenerSeek != null) {
                    // Dragging from 3 to 7 gives a single onSeek(view, 7, 3) here instead of one
                    // call per move.
                    mListenerSeek.onSeek(Line_SeekBar.this, mCurrent, mTrackStartValue);
                }
            }
        });
    }

    /**
     * Sets the range, the value and the two step buttons. With notifyAtOnce the listener's adjust
     * is told the first value at once, so that an owner that shows the value as text shows it.
     */
    public void initSeek(int max, int min, int current, Aliquot decrease, Aliquot increase, boolean notifyAtOnce) {
        bindAliquot(mDecreaseView, decrease);
        bindAliquot(mIncreaseView, increase);
        // A decrease Aliquot with mAliquotValue -5 makes each press of that button move the value
        // five down.
        mDecreaseStep = decrease.mAliquotValue;
        mIncreaseStep = increase.mAliquotValue;
        // The range is set before the notice, so adjust sees the clamped value.
        setSeekParam(max, min, current);
        if (notifyAtOnce && mListenerSeek != null) {
            mListenerSeek.adjust(this, mCurrent, mMax);
        }
    }

    private void bindAliquot(TextView view, Aliquot aliquot) {
        if (!TextUtils.isEmpty(aliquot.mContent)) {
            view.setText(aliquot.mContent);
        }
        if (aliquot.mBackgroundId != 0) {
            view.setBackgroundResource(aliquot.mBackgroundId);
        } else if (aliquot.mSrcRightDrawableId != 0) {
            view.setBackgroundResource(aliquot.mSrcRightDrawableId);
        }
        if (aliquot.mAliquotColor != 0) {
            view.setTextColor(aliquot.mAliquotColor);
        }
        // The tag lets code holding the button view get its Aliquot back.
        view.setTag(aliquot);
        // A part with neither text nor picture would be an empty 0 px target: it is not shown.
        boolean empty = TextUtils.isEmpty(aliquot.mContent) && aliquot.mBackgroundId == 0 && aliquot.mSrcRightDrawableId == 0;
        view.setVisibility(empty ? GONE : VISIBLE);
    }

    private void step(int delta) {
        if (mListenerBtnSeek != null) {
            // The bar is not moved here. It changes only if the owner calls setSeekProgress or
            // setProgress afterwards.
            mListenerBtnSeek.onClick(mCurrent, delta, false, false);
            return;
        }
        int previous = mCurrent;
        // The value is clamped, so at an end it stays put, yet onSeek still runs with value and
        // previous equal, for example 10 and 10.
        setSeekProgress(mCurrent + delta);
        if (mListenerSeek != null) {
            mListenerSeek.adjust(this, mCurrent, mMax);
            mListenerSeek.onSeek(this, mCurrent, previous);
        }
    }

    public void setSeekParam(int max, int min, int current) {
        mMax = max;
        mMin = min;
        // The bar's own range is the span. A max below min gives 0, which pins the value at min.
        mSeekBar.setMax(Math.max(0, max - min));
        setSeekProgress(current);
    }

    /** Shows the value (kept within min..max) without telling the listeners. */
    public void setSeekProgress(int value) {
        // Example: with min 2 and max 10, a value of 15 gives 10 and progress 8, and a value of 0
        // gives 2 and progress 0.
        mCurrent = Math.max(mMin, Math.min(mMax, value));
        mSeekBar.setProgress(mCurrent - mMin);
    }

    public void setProgress(int value) {
        setSeekProgress(value);
    }

    public int getCurrentValue() {
        return mCurrent;
    }

    public View getDecreaseView() {
        return mDecreaseView;
    }

    public View getIncreaseView() {
        return mIncreaseView;
    }

    public void setIsJustDownThumb(boolean isJustDownThumb) {
        mIsJustDownThumb = isJustDownThumb;
    }

    /** Tints the bar, its thumb and the step buttons in the reader theme's colour. */
    public void setSeekBarTheme() {
        ThemeColorHelper.tintDrawable(mSeekBar.getProgressDrawable());
        ThemeColorHelper.tintDrawable(mSeekBar.getThumb());
        // Only buttons that have a background are tinted.
        for (View v : new View[]{mDecreaseView, mIncreaseView}) {
            Drawable background = v.getBackground();
            if (background != null) {
                ThemeColorHelper.tintDrawable(background);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A LinearLayout does not pass setEnabled on to its children, so each one is set here.
        mSeekBar.setEnabled(enabled);
        mDecreaseView.setEnabled(enabled);
        mIncreaseView.setEnabled(enabled);
    }

    public void setListenerSeek(ListenerSeek listener) {
        mListenerSeek = listener;
    }

    public void setListenerBtnSeek(ListenerSeekBtnClick listener) {
        mListenerBtnSeek = listener;
    }
}

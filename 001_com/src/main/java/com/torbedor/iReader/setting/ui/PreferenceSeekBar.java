/*
 * Shows a titled seek bar whose positions map onto an integer range from min to max. The bar
 * itself runs from 0 to max minus min, and the progress field holds that zero-based offset, so
 * every value handed to SeekListener has min added back. This object listens to its own seek bar.
 * Positions from a touch drag are kept out of progress until tracking stops, while user changes
 * made without a drag are stored at once. Non-persistent instances save progress and max across
 * instance-state saves through SavedState.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.Util;

public class PreferenceSeekBar extends Preference implements SeekBar.OnSeekBarChangeListener {
    private TextView titleView, valueView;
    private AppCompatSeekBar seekBar;
    private String titleText, valueText;
    
    /**
     * max and min both default to 0, which gives a range of 0 until setMaxValue is called.
     */
    private int max = 0;
    private int min = 0;
    /**
     * Seek bar maximum: max minus min, floored at 0. Example: min 10 and max 30 give 20.
     */
    private int range = 0;
    /**
     * Offset from min, not the shown value. With min 10, a bar position of 5 means 15.
     */
    private int progress;
    
    private Context context;
    private SeekListener listener = null;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch.
     */
    private boolean tracking;
    
    public PreferenceSeekBar(android.content.Context context, android.util.AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public PreferenceSeekBar(android.content.Context context, android.util.AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.preference_seekbar);
        this.context = context;
    }
    
    public PreferenceSeekBar(android.content.Context context) {
        this(context, null);
    }
    
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        titleView = (TextView) view.findViewById(R.id.seekbarpreference_title);
        valueView = (TextView) view.findViewById(R.id.seekbarpreference_value);
        seekBar = (AppCompatSeekBar) view.findViewById(R.id.seekbarpreference_seek);
        
        // The value view is stored as the bar's tag so onProgressChanged can reach it from the
        // SeekBar argument alone.
        seekBar.setTag(valueView);
        if (titleText != null && !TextUtils.isEmpty(titleText))
            titleView.setText(titleText);
        if (valueText != null && !TextUtils.isEmpty(valueText))
            valueView.setText(valueText);
        
        // The range is recomputed at every bind because setMaxValue and setMinValue only touch the
        // bar once it exists.
        range = (max - min < 0) ? 0 : max - min;
        seekBar.setMax(range);
        seekBar.setProgress(progress);
        seekBar.setEnabled(isEnabled());
        seekBar.setOnSeekBarChangeListener(this);

        // Horizontal padding is 3dp per side above KitKat and 9dp on KitKat and below.
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT){
            seekBar.setPadding(Util.dipToPixel(context, 3), 0, Util.dipToPixel(context, 3), 0);
        }else {
            seekBar.setPadding(Util.dipToPixel(context, 9), 0, Util.dipToPixel(context, 9), 0);
        }
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (listener != null) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        listener.onTouchChanged(true);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        listener.onTouchChanged(false);
                    }
                }
                // Returning false lets the seek bar still handle the touch. The listener is told
                // only when a press starts or ends.
                return false;
            }
        });
        // EVENT_BIND reports the current value, the offset plus min, each time the row is bound.
        if (listener != null)
            listener.onSeekEvent(this, EVENT_BIND, progress + min, false);
    }
    
    public void setTitleText(String text) {
        if (text != null && !TextUtils.isEmpty(text)) {
            titleText = text;
            if (titleView != null)
                titleView.setText(titleText);
        }
    }
    
    public void setValueText(String text) {
        if (text != null && !TextUtils.isEmpty(text)) {
            valueText = text;
            if (valueView != null)
                valueView.setText(valueText);
        }
    }
    
    /**
     * Setting the same max does nothing. Otherwise the bar's maximum is updated only if it is
     * already bound, and the next bind recomputes it anyway.
     */
    public void setMaxValue(int max) {
        if (max != this.max) {
            this.max = max;
            if (seekBar != null) {
                range = (this.max - min < 0) ? 0 : this.max - min;
                seekBar.setMax(range);
            }
        }
    }
    
    /**
     * Negative minimums are raised to 0.
     */
    public void setMinValue(int min) {
        if (min < 0)
            min = 0;
        if (min != this.min) {
            this.min = min;
            if (seekBar != null) {
                range = (max - this.min < 0) ? 0 : max - this.min;
                seekBar.setMax(range);
            }
        }
    }
    
    /**
     * Converts an absolute value to an offset. Example: with min 10, setProgressValue(25) stores
     * 15, moves the bar and calls notifyChanged.
     */
    public void setProgressValue(int progress) {
        updateProgress(progress - min, true);
    }
    
    /**
     * Returns the stored offset, not the offset plus min that listeners receive.
     */
    public int getProgressValue() {
        return progress;
    }
    
    public void setListener(SeekListener listener) {
        this.listener = listener;
    }
    
    /**
     * When isUpdate is true, the value is pushed into the bar and notifyChanged is called. Callers
     * reacting to the bar's own changes pass false, so the bar is not set back while it is in use.
     */
    private void updateProgress(int progress, boolean isUpdate) {
        if (progress > max) {
            progress = max;
        }
        if (progress < 0) {
            progress = min;
        }
        if (progress != this.progress) {
            this.progress = progress;
        }
        if (isUpdate && seekBar != null) {
            seekBar.setProgress(this.progress);
            notifyChanged();
        }
    }
    
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (listener != null)
            listener.onSeekEvent(this, EVENT_START_TRACKING, progress + min, false);
        tracking = true;
    }
    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Every change is reported first with min added, whether it came from a drag or from code.
        // The value view is then reset to the cached valueText.
        if (listener != null)
            listener.onSeekEvent(this, EVENT_PROGRESS, progress + min, fromUser);
        
        Object obj = seekBar.getTag();
        if (obj != null) {
            ((TextView) obj).setText(valueText);
        }
        // During a drag only the listener hears about intermediate positions. progress is updated
        // here only for user changes made without a touch drag.
        if (fromUser && !tracking) {
            updateProgress(seekBar.getProgress(), false);
        }
    }
    
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null)
            listener.onSeekEvent(this, EVENT_STOP_TRACKING, progress + min, false);
        
        tracking = false;
        // The final drag position is stored without pushing it back to the bar or calling
        // notifyChanged.
        if (seekBar.getProgress() != progress) {
            updateProgress(seekBar.getProgress(), false);
        }
    }
    
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }
        
        final SavedState myState = new SavedState(superState);
        myState.progress = progress;
        myState.max = max;
        return myState;
    }
    
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Exact class check: any state not produced by this class's SavedState, including the
        // plain superclass state returned when persistent, goes straight to super.
        if (!state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }
        
        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        progress = myState.progress;
        max = myState.max;
        // notifyChanged makes the next bind apply the restored progress and max.
        notifyChanged();
    }
    
    /**
     * SavedState, a subclass of {@link BaseSavedState}, stores the progress
     * and the maximum of this preference.
     */
    private static class SavedState extends BaseSavedState {
        
        int progress;
        int max;
        
        /**
         * Reads in the same order writeToParcel writes, progress then max, after the superclass's
         * data.
         */
        public SavedState(Parcel source) {
            super(source);
            progress = source.readInt();
            max = source.readInt();
        }
        
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(progress);
            dest.writeInt(max);
        }
        
        public SavedState(Parcelable superState) {
            super(superState);
        }
        
        /**
         * Needed by Parcelable so the system can recreate SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }
                    
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
        
    }
    
    public interface SeekListener {
        void onSeekEvent(Preference pref, int event, int position, boolean touch);
        
        void onTouchChanged(boolean touch);
    }

    /**
     * Event codes passed as the event argument of onSeekEvent.
     */
    public static final int EVENT_BIND = 0;
    public static final int EVENT_START_TRACKING = 1;
    public static final int EVENT_PROGRESS = 2;
    public static final int EVENT_STOP_TRACKING = 3;
}

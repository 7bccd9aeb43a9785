/*
 * Shows a switch preference in a custom row with a SwitchCompat, a title and a divider line. The
 * title and line come from PreferenceCustom attributes or setters and are reapplied at each bind.
 * The switch view is synced to the preference's checked state on bind. User toggles go through the
 * change listener before the new state is stored, and the switch is flipped back when the listener
 * refuses.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.SwitchPreference;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;

public class PreferenceSwitch extends SwitchPreference {
    
    Context context;
    private View contentView, lineView;
    private TextView titleView;
    private SwitchCompat switchView;
    private String titleText, summaryText;
    private boolean lineVisible;
    private int spareInt;
    /**
     * Read only in onBindView, so setSwitchVisible takes effect at the next bind. Hiding uses
     * INVISIBLE, which keeps the switch's space in the row.
     */
    private boolean switchVisible = true;
    /**
     * A single handler instance is reused across binds.
     */
    private final CheckedHandler checkedHandler = new CheckedHandler();
    
    public PreferenceSwitch(Context context) {
        this(context, null);
    }
    
    public PreferenceSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public PreferenceSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreferenceCustom, defStyleAttr, 0);
        int indexCount = a.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case 1: // title
                    titleText = a.getString(attr);
                    break;
                case 3: // divider line visibility
                    lineVisible = a.getBoolean(attr, false);
                    break;
            }
        }
        a.recycle();
        init(context);
    }
    
    private void init(Context context) {
        this.context = context;
        setLayoutResource(R.layout.preference_switch);
        
    }
    
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        contentView = view.findViewById(R.id.item_content);
        titleView = (TextView) view.findViewById(R.id.item_title);
        switchView = (SwitchCompat) view.findViewById(R.id.switch_button);
        switchView.setVisibility(switchVisible?View.VISIBLE:View.INVISIBLE);
        lineView = view.findViewById(R.id.item_line);

        setTitleText(titleText);
        // The handler is detached while the switch is set from isChecked, so syncing the view does
        // not reach the change listener. It is reattached afterwards.
        switchView.setOnCheckedChangeListener(null);
        switchView.setChecked(isChecked());
        setLineVisible(lineVisible);

        switchView.setOnCheckedChangeListener(checkedHandler);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            contentView.setBackgroundResource(R.drawable.drawable_common_theme_background);
            titleView.setTextColor(contentView.getResources().getColor(R.color.color_common_text_primary));
        }
    }
    
    /**
     * Empty text is ignored and the old title is kept.
     */
    public void setTitleText(String text) {
        if (!TextUtils.isEmpty(text)) {
            titleText = text;
            if (titleView != null)
                titleView.setText(titleText);
        }
    }
    
    public void setLineVisible(boolean visible) {
        lineVisible = visible;
        if (lineView != null) {
            if (lineVisible)
                lineView.setVisibility(View.VISIBLE);
            else
                lineView.setVisibility(View.GONE);
        }
    }
    
    @Override
    public CharSequence getSummary() {
        return summaryText;
    }
    
    @Override
    public void setTitle(CharSequence text) {
        super.setTitle(text);
        setTitleText(text.toString());
    }
    
    @Override
    public void setChecked(boolean checked) {
        // Stores the state through super first, then sets the switch view when isChecked differs
        // from the requested value.
        super.setChecked(checked);
        boolean changed = isChecked() != checked;
        if (changed)
            switchView.setChecked(checked);
    }
    
    public void setSwitchVisible(boolean visible) {
        this.switchVisible = visible;
    }

    /**
     * switchView is assigned in onBindView, so this returns null until the first bind.
     */
    public SwitchCompat getSwitchView(){
        return switchView;
    }

    private class CheckedHandler implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!callChangeListener(isChecked)) {
                buttonView.setChecked(!isChecked);
                return;
            }
            setChecked(isChecked);
        }
    }
}

/*
 * A SwitchPreference drawn with a custom layout holding a title, a summary, a SwitchCompat and an
 * optional divider line. Title, summary and line visibility come from PreferenceCustom attributes,
 * are cached in fields, and are pushed to the views in onBindView. The setters update both the
 * cache and any bound view, so they work before and after binding. The SwitchCompat is kept in
 * step with the preference's checked state, and user toggles pass through callChangeListener
 * before they are stored.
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

public class PreferenceSwitchWithSummary extends SwitchPreference
{
    Context                      context;
    private TextView             titleView;
    private TextView             summaryView;
    private View                 contentView;
    private SwitchCompat         switchButton;
    private View                 lineView;
    private String               titleText;
    private String               summaryText;
    private int                  flagIndex;
    /**
     * A single listener instance is reattached on every bind.
     */
    private final CheckedChangeListener switchListener = new CheckedChangeListener();
    private boolean              lineVisible;
    /**
     * Read only in onBindView, so a change through setSwitchVisible takes effect at the next bind.
     */
    private boolean              switchVisible         = true;

    public PreferenceSwitchWithSummary(Context context)
    {
        this(context, null);
    }

    public PreferenceSwitchWithSummary(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public PreferenceSwitchWithSummary(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreferenceCustom, defStyle, 0);
        int indexCount = a.getIndexCount();
        for (int i = 0; i < indexCount; i++)
        {
            // Index 1 supplies the title, 4 the summary and 3 the line visibility; these numbers
            // must follow the attribute order of the styleable, and other indexes are ignored.
            int index = a.getIndex(i);
            // attribute indexes in R.styleable.PreferenceCustom
            switch (index)
            {
                case 1:
                    titleText = a.getString(index);
                    break;
                case 4:
                    summaryText = a.getString(index);
                    break;
                case 3:
                    lineVisible = a.getBoolean(index, false);
                    break;
                default:
                    break;
            }
        }
        a.recycle();

        init(context);
    }

    private void init(Context context)
    {
        this.context = context;
        // Replaces the default layout; every id looked up in onBindView must exist in it.
        setLayoutResource(R.layout.preference_switch_with_summary);
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);

        contentView = view.findViewById(R.id.item_content);
        titleView = (TextView) view.findViewById(R.id.item_title);
        summaryView = (TextView) view.findViewById(R.id.item_summary);
        switchButton = (SwitchCompat) view.findViewById(R.id.switch_button);
        // INVISIBLE rather than GONE keeps the switch's space in the row.
        switchButton.setVisibility(switchVisible ? View.VISIBLE : View.INVISIBLE);
        lineView = view.findViewById(R.id.item_line);
        setTitleText(titleText);
        // The listener is detached while the stored state is copied to the switch, so binding
        // neither calls callChangeListener nor stores a value.
        switchButton.setOnCheckedChangeListener(null);
        switchButton.setChecked(isChecked());
        setLineVisible(lineVisible);
        // Passing the cached text through setSummary also hands it to the base preference.
        setSummary(summaryText);
        switchButton.setOnCheckedChangeListener(switchListener);

        // From API 27 on, the row background and title colour are set from the app's theme
        // resources.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1){
            contentView.setBackgroundResource( R.drawable.drawable_common_theme_background );
            titleView.setTextColor(contentView.getResources().getColor(R.color.color_common_text_primary));
        }
    }

    public void setTitleText(String pText)
    {
        // Null or empty text is ignored and the previous title stays.
        if (!TextUtils.isEmpty(pText))
        {
            titleText = pText;
            if (titleView != null)
            {
                titleView.setText(titleText);
            }
        }
    }

    public void setLineVisible(boolean pVisible)
    {
        lineVisible = pVisible;
        if (lineView != null)
        {
            if (lineVisible)
            {
                lineView.setVisibility(View.VISIBLE);
            } else
            {
                lineView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public CharSequence getSummary() {
        // Returns the cached text rather than the base value, so it stays the last non-empty
        // summary that was set.
        return summaryText;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // title must not be null here, since toString is called on it.
        setTitleText(title.toString());
    }

    @Override
    public void setSummary(CharSequence summary)
    {
        super.setSummary(summary);
        // A null summary still reaches the base class, but setSummaryText ignores it and the old
        // text stays.
        setSummaryText(summary == null ? null : summary.toString());
    }

    private void setSummaryText(String pText)
    {
        if (!TextUtils.isEmpty(pText))
        {
            summaryText = pText;
            if (summaryView != null)
            {
                summaryView.setText(summaryText);
            }
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        if (isChecked() != checked) {
            switchButton.setChecked(checked);
        }
    }

    public void setSwitchVisible(boolean pVisible) {
        switchVisible = pVisible;
    }

    public SwitchCompat getSwitch() {
        // Null until the preference has been bound for the first time.
        return switchButton;
    }

    private class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            // If a change listener rejects the value, the switch is flipped back and the
            // preference keeps its state; otherwise the value is stored through setChecked.
            if (!callChangeListener(isChecked)) {
                buttonView.setChecked(!isChecked);
                return;
            }
            setChecked(isChecked);
        }
    }
}

/*
 * A settings row that pairs a subject label with a SwitchCompat, inflated from
 * swithcompat_view_check_line. A tap anywhere on the row flips the switch. Every change of the
 * switch state, whether from a tap, a row click or setChecked, is passed to the
 * CheckChangeListener with this row and the new state.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.View.box.listener.CheckChangeListener;

public class Line_SwitchCompat extends RelativeLayout {
    private TextView subjectView;
    private SwitchCompat switchButton;
    private CheckChangeListener checkListener;

    public Line_SwitchCompat(Context context) {
        super(context);
        initView(context);
    }

    public Line_SwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public Line_SwitchCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public Line_SwitchCompat(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        APP.getLayoutInflater(context).inflate(R.layout.swithcompat_view_check_line, this, true);
        subjectView = (TextView) findViewById(R.id.subject);
        switchButton = (SwitchCompat) findViewById(R.id.switch_button);
        // The two listener fields are instance initializers, which run before the constructor body
        // calls initView, so they are already set when they are wired here.
        switchButton.setOnCheckedChangeListener(checkedChangeListener);
        setOnClickListener(clickListener);
        // The row is transparent.
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setSubjectText(String text) {
        subjectView.setText(text);
    }

    public void setSubjectTextId(int resId) {
        subjectView.setText(resId);
    }

    public void setIcon(int id) {
        if (id != 0) {
            Bitmap bitmap = VolleyLoader.getInstance().get(getContext(), id);
            Drawable d = new BitmapDrawable(bitmap);
            d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // The bounds must be set because setCompoundDrawables uses them as the icon's size. An
            // id of 0 leaves the current icon unchanged.
            subjectView.setCompoundDrawables(d, null, null, null);
        }
    }

    public void setSubjectColor(int color) {
        subjectView.setTextColor(color);
    }

    public void setText(String text) {
        subjectView.setText(text);
    }

    public void setTextId(int resId) {
        subjectView.setText(resId);
    }

    public void setChecked(boolean isCheck) {
        // A call that changes the state also notifies the listener. If that first callback is
        // unwanted, register the listener after restoring the initial state.
        switchButton.setChecked(isCheck);
    }

    public void setListenerCheck(CheckChangeListener listener) {
        this.checkListener = listener;
    }

    public boolean isChecked() {
        return switchButton.isChecked();
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // A row tap goes through the switch rather than notifying directly, so it and a tap on
            // the switch itself take the same path through checkedChangeListener.
            switchButton.setChecked(switchButton.isChecked() ? false : true);
        }
    };

    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // With no listener the state still changes and only the callback is skipped. The field
            // is read at each change, so the listener can be replaced at any time.
            if (checkListener != null) {
                checkListener.onCheck(Line_SwitchCompat.this, isChecked);
            }
        }
    };
}

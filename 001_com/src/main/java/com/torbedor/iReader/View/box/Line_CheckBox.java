/*
 * Shows a title and a switch on one horizontal row; tapping anywhere on the row toggles the
 * switch, and switch changes are passed to a CheckChangeListener together with this view. init
 * inflates the layout into this view before reading its children, so child 0 is the title and
 * child 1 is the switch. The row and switch listeners and the background are attached only when
 * setTitle or setTitleId runs, while setText and setTextId change only the text.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.View.box.listener.CheckChangeListener;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.ui.extension.view.SwitchButton;

/**
 * 开关类型
 */
public class Line_CheckBox extends ABSPluginView {

    private TextView titleView;
    private SwitchButton switchButton;
    private CheckChangeListener checkListener;

    // 点击整行回调
    private OnClickListener rowClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Toggling the switch reports through checkChangeListener only once bindListeners has
        	// attached it.
        	switchButton.setChecked(!switchButton.isChecked(), true);
        }
    };

    // 选择框选中回调
    private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // With no listener set, changes are not reported.
            if (checkListener == null) {
                return;
            }
            checkListener.onCheck(Line_CheckBox.this, isChecked);
        }
    };

    public Line_CheckBox(Context context) {
        this(context, null);
    }

    public Line_CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        // Inflating into this view, attached, before super.init makes the title and switch its
        // first two children, which the lookups below rely on.
        APP.getLayoutInflater(context).inflate(R.layout.plugin_view_check_line, this, true);
        super.init(context, attrs, defStyle);
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.plugin_attr);

        titleView = (TextView) getChildAt(0);
        switchButton = (SwitchButton) getChildAt(1);
        if (0 != mSubjectColor) {
            titleView.setTextColor(mSubjectColor);
        }

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        typedArray.recycle();
    }
    
    public void setCheckBackground(int res) {
    }
    
    public void setTitle(String title) {
        bindListeners();
        titleView.setText(title);
    }

    public void setTitleId(int id) {
        bindListeners();
        titleView.setText(id);
    }
    
    private void bindListeners() {
        // Zero means no background was configured, so the current one is kept.
        if (0 != mBackgroundId) {
            setBackgroundResource(mBackgroundId);
        }
        // Until this runs, neither a row tap nor a switch change reaches the check listener.
        switchButton.setOnCheckedChangeListener(checkChangeListener);
        setOnClickListener(rowClickListener);
    }

    public void setIcon(int id) {
        // Zero means no icon, and the title keeps its drawables.
        if (0 == id) {
            return;
        }
        Bitmap bitmap = VolleyLoader.getInstance().get(getContext(), id);
        Drawable drawable = new BitmapDrawable(bitmap);
        // Bounds equal to the bitmap size are needed because setCompoundDrawables draws with the
        // bounds it is given; the icon goes to the left of the title.
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        titleView.setCompoundDrawables(drawable, null, null, null);
    }
    
    // 设置文字
    public void setText(String text) {
        titleView.setText(text);
    }

    public void setTextId(int id) {
        titleView.setText(id);
    }
    
    public boolean isChecked() {
    	return switchButton.isChecked();
    }
    
    public void setChecked(boolean checked) {
    	// The check listener hears about this change only if setTitle or setTitleId has already
    	// attached it.
    	switchButton.setChecked(checked);
    }
    
    
    public void setListenerCheck(CheckChangeListener _listener) {
        this.checkListener = _listener;
    }

    @Override
    public void setSubjectColor(int color) {
    	super.setSubjectColor(color);
        // The title is recolored from mSubjectColor after the parent call, and only when that
        // value is non-zero.
        if (0 != mSubjectColor) {
            titleView.setTextColor(mSubjectColor);
        }
    }
}

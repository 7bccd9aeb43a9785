/*
 * A list row that shows a subject text and, below it, an optional value text, laid out vertically
 * from plugin_view_slide_text. Callers choose the row's mode through bind, bindWithHeight or
 * bindSubjectOnly. Each of these first re-applies the stored background, left padding and click
 * listener through applyStyle, then sets the text. An empty value hides the value view and uses
 * the given height; a non-empty value shows it at a fixed 72dp height. Taps go to a
 * ListenerSlideText, with the row itself as the argument.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.View.box.listener.ListenerSlideText;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

public class Line_SlideText extends ABSPluginView {
    private TextView subjectView;
    private TextView valueView;
    protected ListenerSlideText listener;
    private int padding;

    public Line_SlideText(Context context) {
        this(context, null);
    }

    public Line_SlideText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        // Inflating comes first because the layout's two TextViews are attached as children 0 and
        // 1, and init fetches them by position. Reordering the layout file would swap subject and
        // value.
        LayoutInflater.from(context).inflate(R.layout.plugin_view_slide_text, this, true);
        super.init(context, attrs, defStyle);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.plugin_attr);
        // Index 3 of plugin_attr holds the value color. When it is absent the inherited
        // mValueColor is kept, and a zero color means no override.
        if (typedArray.hasValue(3)) {
            mValueColor = typedArray.getColor(3, 0);
        }

        subjectView = (TextView) getChildAt(0);
        valueView = (TextView) getChildAt(1);

        if (mSubjectColor != 0) {
            subjectView.setTextColor(mSubjectColor);
        }

        if (mValueColor != 0) {
            valueView.setTextColor(mValueColor);
        }

        typedArray.recycle();
    }

    /**
     * This only stores the value. It becomes the subject's left padding at the next bind, so call
     * it before binding.
     */
    public void setPadding(int padding) {
        this.padding = padding;
    }

    public void bind(String subjectText, String valueText) {
        bindWithHeight(subjectText, valueText, getResources().getDimensionPixelSize(R.dimen.about_item_height));
    }

    public void bindWithHeight(String subjectText, String valueText, int height) {
        applyStyle();
        subjectView.setText(subjectText);
        valueView.setText(valueText);

        // Height changes only reach a row that already has layout params, such as one already
        // added to a parent. A freshly constructed row keeps the height from its layout.
        if (TextUtils.isEmpty(valueText)) {
            setItemHeight(height);
            valueView.setVisibility(GONE);
        } else {
            setFixedHeight();
            valueView.setVisibility(VISIBLE);
        }
    }

    private void setFixedHeight() {
        if (getLayoutParams() != null) {
            // The cast needs the parent's params to be a MarginLayoutParams subclass, as
            // LinearLayout and RelativeLayout params are.
            MarginLayoutParams layoutParams = (MarginLayoutParams) getLayoutParams();
            layoutParams.height = Util.dipToPixel(getContext(), 72);
            setLayoutParams(layoutParams);
        }
    }

    private void setItemHeight(int height) {
        if (getLayoutParams() != null) {
            MarginLayoutParams layoutParams = (MarginLayoutParams) getLayoutParams();
            layoutParams.height = height;
            setLayoutParams(layoutParams);
        }
    }

    public void bindSubjectOnly(String subjectText) {
        applyStyle();
        subjectView.setText(subjectText);
        valueView.setVisibility(GONE);
    }

    private void applyStyle() {
        if (mBackgroundId != 0) {
            setBackgroundResource(mBackgroundId);
        }
        // The listener field is read at click time, so setListenerSlideText works whether it is
        // called before or after binding.
        setOnClickListener(clickListener);
        if (padding != 0) {
            subjectView.setPadding(padding, 0, 0, 0);
        }
    }

    public void setBoxTitleGravity(int gravity) {
        subjectView.setGravity(gravity);
    }

    public void setIcon(int id) {
        if (id != 0) {
            Bitmap bitmap = VolleyLoader.getInstance().get(getContext(), id);
            Drawable d = new BitmapDrawable(bitmap);
            // setCompoundDrawables draws with the drawable's own bounds, and a new BitmapDrawable
            // has empty bounds, so the bitmap's pixel size is set here. An id of 0 leaves the
            // current icon in place.
            d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            subjectView.setCompoundDrawables(d, null, null, null);
        }
    }

    public void setIconPadding(int padding) {
        subjectView.setCompoundDrawablePadding(padding);
    }


    public void setLeftIcon(int id) {
        if (id != 0) {
            Bitmap bitmap = VolleyLoader.getInstance().get(getContext(), id);
            Drawable d = new BitmapDrawable(bitmap);
            d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            subjectView.setCompoundDrawables(d, null, null, null);
        }
    }

    public void setRightIcon(int id) {

    }

    public void setValuePadding(int padding) {
        // A value view hidden by an empty bind is skipped, so call this after binding a non-empty
        // value.
        if (valueView.getVisibility() == VISIBLE) {
            valueView.setPadding(padding, 0, padding, 0);
        }
    }

    public void setListenerSlideText(ListenerSlideText listener) {
        this.listener = listener;
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onSlideClick(Line_SlideText.this);
            }
        }
    };

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
    }

    @Override
    public void setSubjectColor(int color) {
        super.setSubjectColor(color);
        // subjectView is null until init has found the children, so a color set before then is
        // only stored by the superclass.
        if (mSubjectColor != 0 && subjectView != null) {
            subjectView.setTextColor(mSubjectColor);
        }
    }
}

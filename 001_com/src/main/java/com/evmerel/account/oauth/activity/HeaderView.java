/*
 * Title bar that finds its left and right buttons and title and subtitle text views by resource
 * name once inflation ends, then offers setters that show each part and change its text, color,
 * background or click listener. bindViews must have run, through onFinishInflate, before any
 * setter. The visibility setters use the views with no null check, while most text and color
 * setters skip a missing view.
 */
package com.evmerel.account.oauth.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import util.ResourceHelper;

public class HeaderView extends RelativeLayout {
    /**
     * Taken while the field is initialized; the text-resource setters use it.
     */
    private Resources resources = this.getResources();
    private ResourceHelper resourceHelper;
    private Button leftButton;
    private Button rightButton;

    private TextView titleView;
    private TextView subtitleView;
    ListView listView;
    private View rootView;

    public HeaderView(Context context) {
        this(context, null);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        // Passes -1 as the default style.
        this(context, attrs, -1);

    }

    public HeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        resourceHelper = new ResourceHelper(context);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views exist only after inflation, so they are looked up here.
        bindViews();
    }

    public void bindViews() {
        leftButton = (Button) this.findViewById(getIdRes("left_button"));
        rightButton = (Button) this.findViewById(getIdRes("right_button"));
        titleView = (TextView) this.findViewById(getIdRes("middle_title"));
        subtitleView = (TextView) this.findViewById(getIdRes("small_title"));
        rootView = this;
    }

    public Button getLeftButton() {
        return leftButton;
    }

    public Button getRightButton() {
        return rightButton;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void setTitle(CharSequence title) {
        // Every title setter makes the title visible first.
        setTitleVisibility(View.VISIBLE);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setTitleRes(int resId) {
        setTitleVisibility(View.VISIBLE);
        if (titleView != null) {
            titleView.setText(resId);
        }
    }

    public void setTitleColor(int color) {
        if (titleView != null) {
            titleView.setTextColor(color);
        }
    }

    public TextView getSubtitleView() {
        return subtitleView;
    }

    public void setSubtitle(CharSequence subtitle) {
        setSubtitleVisibility(View.VISIBLE);
        if (subtitleView != null) {
            subtitleView.setText(subtitle);
        }
    }

    public void setSubtitleRes(int resId) {
        setSubtitleVisibility(View.VISIBLE);
        if (subtitleView != null) {
            subtitleView.setText(resId);
        }
    }

    public void setSubtitleColor(int color) {
        if (subtitleView != null) {
            subtitleView.setTextColor(color);
        }
    }

    private int getIdRes(String idStr) {
        return resourceHelper.getId(idStr);
    }


    public void setLeftButtonBackgroundRes(int resId) {
        setLeftButtonVisibility(View.VISIBLE);
        if (leftButton != null) {
            // Text is cleared so only the background image shows.
            leftButton.setText(null);
            leftButton.setBackgroundResource(resId);
        }
    }

    public void setLeftButtonBackground(Drawable drawable) {
        setLeftButtonVisibility(View.VISIBLE);
        if (leftButton != null) {
            leftButton.setText(null);
            // Below JELLY_BEAN the drawable is not applied; the text is still cleared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                leftButton.setBackground(drawable);
            }
        }
    }

    public void setLeftButtonTextRes(int resId) {
        setLeftButtonText(resources.getString(resId));
    }

    public void setLeftButtonText(String text) {
        setLeftButtonVisibility(View.VISIBLE);
        if (leftButton != null) {
            // Passing a null drawable removes the background so the text shows on a plain button;
            // below JELLY_BEAN the background stays.
            setLeftButtonBackground((Drawable) null);
            leftButton.setText(text);
        }
    }

    public void setLeftButtonTextColor(int color) {
        if (leftButton != null) {
            leftButton.setTextColor(color);
        }
    }

    public void setRightButtonBackgroundRes(int resId) {
        setRightButtonVisibility(View.VISIBLE);
        if (rightButton != null) {
            rightButton.setText(null);
            rightButton.setBackgroundResource(resId);
        }
    }

    public void setRightButtonBackground(Drawable drawable) {
        setRightButtonVisibility(View.VISIBLE);
        if (rightButton != null) {
            rightButton.setText(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                rightButton.setBackground(drawable);
            }
        }
    }

    public void setRightButtonTextRes(int resId) {
        setRightButtonText(resources.getString(resId));
    }

    public void setRightButtonText(String text) {
        setRightButtonVisibility(View.VISIBLE);
        if (rightButton != null) {
            setRightButtonBackground((Drawable) null);
            rightButton.setText(text);
        }
    }

    public void setRightButtonTextColor(int color) {
        // Unlike the left color setter, this one also makes the right button visible.
        setRightButtonVisibility(View.VISIBLE);
        if (rightButton != null) {
            rightButton.setTextColor(color);
        }
    }

    public void setLeftButtonListener(View.OnClickListener listener) {
        setLeftButtonVisibility(View.VISIBLE);
        // A null listener keeps the existing one, but the button is still made visible.
        if (listener != null) {
            leftButton.setOnClickListener(listener);
        }
    }

    public void setRightButtonListener(View.OnClickListener listener) {
        setRightButtonVisibility(View.VISIBLE);
        if (listener != null) {
            rightButton.setOnClickListener(listener);
        }
    }

    public void setTitleListener(View.OnClickListener listener) {
        setTitleVisibility(View.VISIBLE);
        if (listener != null) {
            titleView.setOnClickListener(listener);
        }
    }

    public void setLeftButtonEnabled(boolean enabled) {
        if (leftButton != null) {
            leftButton.setEnabled(enabled);
        }
    }

    public void setRightButtonEnabled(boolean enabled) {
        if (rightButton != null) {
            rightButton.setEnabled(enabled);
        }
    }

    public void setLeftButtonVisibility(int visibility) {
        // No null check, so calling this before bindViews, or without a left_button in the layout,
        // throws.
        leftButton.setVisibility(visibility);
    }

    public void setRightButtonVisibility(int visibility) {
        rightButton.setVisibility(visibility);
    }

    public void setTitleVisibility(int visibility) {
        titleView.setVisibility(visibility);
    }

    public void setSubtitleVisibility(int visibility) {
        subtitleView.setVisibility(visibility);
    }

    /**
     * A null list is ignored. Otherwise the list is stored and a ListClickListener is attached to
     * the whole header through rootView, which bindViews sets.
     */
    public void setListView(ListView listView) {
        if (listView != null) {
            this.listView = listView;
            rootView.setOnClickListener(new ListClickListener(this));
        }
    }
}

/*
 * Builds, for the one preference type held in its tag, a category icon with a badge inside a
 * square layout, plus an ExpandViewContainer of options. Both are placed at positions that
 * PrefResources gives for that type. init must run after the tag is set, since it reads the tag to
 * label the icon and to build the option view. The option data, badge state and listener are
 * passed in afterwards through its setters.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class SinglePrefContainer extends FrameLayout {
    private CatgImageView icon;
    ImageView badge;
    private RelativeLayout iconLayout;
    private ExpandViewContainer expandView;
    SelectListener listener;
    private boolean laidOut;

    public SinglePrefContainer(Context context) {
        super(context);
    }

    public SinglePrefContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SinglePrefContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init() {
        // Icon and badge must exist before addIconLayout places them inside the layout.
        createIcon();
        createBadge();
        addIconLayout();
        addExpandView();
    }

    private void addExpandView() {
        expandView = new ExpandViewContainer(getContext(), (Integer)getTag());
        expandView.setVisibility(INVISIBLE);
        // Added at index 0 so the hidden option view lies beneath the icon layout.
        addView(expandView, 0);
    }

    private void addIconLayout() {
        iconLayout = new RelativeLayout(getContext());
        iconLayout.setTag(false);
        iconLayout.addView(icon, PrefConfig.iconSize, PrefConfig.iconSize);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The badge is a badgeSize square centered at the bottom of the icon, raised by
        // badgeBottomMargin.
        lp.bottomMargin = PrefConfig.badgeBottomMargin;
        lp.width = PrefConfig.badgeSize;
        lp.height = lp.width;
        iconLayout.addView(badge, lp);
        addView(iconLayout, PrefConfig.iconSize, PrefConfig.iconSize);
    }

    private void createIcon() {
        icon = new CatgImageView(getContext());
        applyIconDescription();
        icon.setOnClickListener(new IconClickListener(this));
    }

    private void createBadge() {
        badge = new ImageView(getContext());
        badge.setOnClickListener(new BadgeClickListener(this));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed only on the first layout pass after init; later passes leave them
        // where they are, and nothing is placed before init creates iconLayout.
        if(iconLayout != null && !laidOut) {
            int[] icons = PrefResources.getIconPosition((Integer)getTag());
            int left = icons[0];
            int top = icons[1];
            iconLayout.layout(left, top, left + iconLayout.getMeasuredWidth(), top + iconLayout.getMeasuredHeight());
            int[] expands = PrefResources.getExpandPosition((Integer)getTag());
            left = expands[0];
            top = expands[1];
            expandView.layout(left, top, left + expandView.getMeasuredWidth(), top + expandView.getMeasuredHeight());
            laidOut = true;
        }
    }

    public void setItemName(String name) {
        icon.setName(name);
    }

    public void setIconResource(int resid) {
        icon.setImageResource(resid);
    }

    public void updateBadge() {
        // Shows the checked image without changing visibility, unlike setBadgeChecked.
        badge.setImageResource(PrefResources.getCheckedBadge((Integer)getTag()));
    }

    public void setData(PrefItem prefItem) {
        // The item is kept as the option view's tag; refreshData rebinds without replacing it.
        expandView.setTag(prefItem);
        expandView.bindData(prefItem);
    }

    public void refreshData(PrefItem prefItem) {
        expandView.refresh(prefItem);
    }

    public void setBadgeChecked(boolean checked) {
        // The badge is made visible whichever image is chosen.
        badge.setVisibility(VISIBLE);

        if(checked) {
            badge.setImageResource(PrefResources.getCheckedBadge((Integer)getTag()));
        } else {
            badge.setImageResource(PrefResources.getUncheckedBadge((Integer)getTag()));
        }
    }

    public void resetBadge() {
        PrefAnimator.animateProperties(badge, 0, 0f, 1f, 0f, 1f, 0f, 1f);
    }

    public ImageView getBadge() {
        return badge;
    }

    public void setBadgeVisibility(int visibility) {
        badge.setVisibility(visibility);
    }

    public void setIcon(int resid) {
        // Same effect as setIconResource.
        icon.setImageResource(resid);
    }

    public RelativeLayout getIconLayout() {
        return iconLayout;
    }

    public ExpandViewContainer getExpandView() {
        return expandView;
    }

    private void applyIconDescription() {
        // Types 1, 2, 4, 8 and 16 each get their own description; any other type leaves the icon
        // without one.
        switch ((Integer)(getTag())) {
            case 1:
                icon.setContentDescription("categtory/男生");
                break;
            case 2:
                icon.setContentDescription("categtory/女生");
                break;
            case 4:
                icon.setContentDescription("categtory/出版");
                break;
            case 16:
                icon.setContentDescription("categtory/有声");
                break;
            case 8:
                icon.setContentDescription("categtory/漫画");
                break;
        }
    }

    public void setListener(SelectListener listener) {
        this.listener = listener;
        // Needs init to have run, because it forwards to the option view.
        expandView.setListener(listener);
    }

}

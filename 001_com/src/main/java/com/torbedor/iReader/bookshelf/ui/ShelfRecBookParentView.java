/*
 * Vertical container for bookshelf recommendations that holds one content view plus an optional
 * sign-in DigestLayout. The content view gets zero height and weight 1, so it takes whatever space
 * the 50dp digest layout leaves. The digest layout is created or re-created when it is missing or
 * no longer a child, added at most once, and hidden rather than removed. removeContentView
 * detaches the content view and clears the field, so the same view can be bound again later.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.sign.SignController;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

/**
 * 1、保存ContentView
 * 2、保存签到View
 */
public class ShelfRecBookParentView extends LinearLayout {

    /**
     * Static and private, it keeps its default of 0 in this class, so the content view is always
     * inserted first, above the digest layout.
     */
    private static int contentIndex;
    private View contentView;
    private DigestLayout digestLayout;

    public ShelfRecBookParentView(Context context) {
        // Both shorter constructors chain to the three-argument one, so orientation and background
        // are set only once.
        this(context, null);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public ShelfRecBookParentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public ShelfRecBookParentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        setBackgroundDrawable(PluginRely.getAppContext().getResources().getDrawable(R.drawable.shelf_rec_book_bg_shadow));
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public View getContentView() {
        return contentView;
    }

    public View removeContentView() {
        removeView(contentView);
        View view = contentView;
        // The field is cleared so that a later setContentView with the same view is not skipped by
        // its identity check.
        contentView = null;
        return view;
    }

    /**
     * 显示或隐藏签到布局
     *
     * @param val 11111 时显示，否则隐藏
     */
    public void setDigestVisible(int val) {
        if (val == 11111) {
            // A digest layout that is still a child of this view is reused. One that has been
            // detached, or none at all, is replaced with a new instance. In either case the layout
            // params and click listener are set again on each call.
            if (digestLayout == null || digestLayout.getParent() != this) {
                digestLayout = new DigestLayout(getContext());
            }

            LOG.e("shelfRecBook + mDigestLayout.getParent() != this" + (digestLayout.getParent() != this));

            digestLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Util.dipToPixel2(50)));
            digestLayout.setViewClickListener(new OnClickListener() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void onClick(View v) {
                    if (PluginRely.inQuickClick()) {
                        return;
                    }

                    SignController.getInstance().onSignClick();
                }
            });

            // It is added only when it is not already a child, so repeated calls never add it
            // twice.
            if (digestLayout.getParent() != this)
                addView(digestLayout);

            digestLayout.resetLayoutMargins();

            LOG.e("shelfRecBook + 签到布局展示了");
            digestLayout.setVisibility(VISIBLE);
        } else {
            if (digestLayout != null) {
                LOG.e("shelfRecBook + 签到布局隐藏了");
                // It is only hidden, so a later call with 11111 can show the same instance without
                // adding it again.
                digestLayout.setVisibility(GONE);
            }
        }
    }

    /**
     * 绑定内容布局
     *
     * @param view Content View
     */
    public void setContentView(View view) {
        // Binding the view that is already bound is a no-op, which keeps its position and params.
        if (contentView == view) return;
        LOG.e("shelfRecBook + 绑定内容布局了");
        // Both views are removed from this layout before adding. The incoming view must not belong
        // to another parent, since addView rejects a child that already has one.
        removeView(view);
        removeView(contentView);
        contentView = view;
        // Height 0 with weight 1 makes the content fill the height left after the digest layout.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        params.weight = 1;
        contentView.setLayoutParams(params);
        addView(contentView, contentIndex);
    }

    public DigestLayout getDigestLayout() {
        return digestLayout;
    }
}

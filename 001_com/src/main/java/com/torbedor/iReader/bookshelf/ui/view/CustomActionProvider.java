/*
 * Supplies a fixed-size icon button to a toolbar menu through the support ActionProvider, and
 * exposes it as an ActionItem. onCreateActionView inflates the layout, tints the icon with the
 * theme title colour, and forwards taps to whatever listener is stored at tap time. Because the
 * listener is read when the tap happens, setOnClickListener works before or after the view exists.
 * setIconResource, setIconColor and setTag do nothing until onCreateActionView has run, and
 * getView returns null until then.
 */
package com.torbedor.iReader.bookshelf.ui.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

public class CustomActionProvider extends ActionProvider implements ActionItem {
    private View actionView;
    private Context context;
    private ImageView iconView;
    private View.OnClickListener clickListener;
    private int itemHeight;
    private int itemPadding;
    private int extraMargin;

    public CustomActionProvider(Context context) {
        super(context);
        this.context = context;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public View onCreateActionView() {
        // Height follows the title bar dimension. Width is 40 dip and horizontal padding is 8 dip
        // on each side.
        itemHeight = (int) APP.getResources().getDimension(R.dimen.general_titlebar_height);
        int itemWidth = Util.dipToPixel(context, 40);
        itemPadding = Util.dipToPixel(context, 8);
        extraMargin = Util.dipToPixel(context, extraMargin);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(itemWidth, itemHeight);
        // The layout is inflated without a parent, so the LayoutParams set next alone decide the
        // item's size.
        actionView = LayoutInflater.from(context).inflate(R.layout.menu_item_custom, null, false);
        actionView.setLayoutParams(layoutParams);
        actionView.setPadding(itemPadding, 0, itemPadding, 0);

        iconView = (ImageView) actionView.findViewById(R.id.iv_icon);
        // SRC_ATOP paints the theme colour only over the icon's opaque pixels, keeping its shape.
        iconView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color), PorterDuff.Mode.SRC_ATOP);

        actionView.setOnClickListener(new View.OnClickListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onClick(View v) {
                // With no listener set, the tap is ignored.
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
            }
        });

        return actionView;
    }

    /**
     * A call made before the view is created is dropped, not kept for later.
     */
    public void setIconResource(int resId) {
        if (iconView != null) {
            iconView.setImageResource(resId);
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void setIconColor(int color) {
        if (iconView != null) {
            iconView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public View getView() {
        return actionView;
    }

    @Override
    public void setTag(Object tag) {
        if (actionView != null) {
            actionView.setTag(tag);
        }
    }
}

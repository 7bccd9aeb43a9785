/*
 * Provides the toolbar button for similar books, with a red-dot badge. onCreateActionView inflates
 * the layout, sets and tints the icon, and shows the red dot only while a stored flag (default
 * true) is still set and the cloud shelf holds at least one book. A tap first runs the listener
 * stored at tap time, then clears the flag and hides the dot, so views created afterwards start
 * without it. setIconColor and setTag do nothing until the view exists, and getView returns null
 * until then.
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
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

public class SimilarityBookActionProvider extends ActionProvider implements ActionItem {
    private View actionView;
    private Context context;
    private ImageView iconView;
    private View.OnClickListener clickListener;

    public SimilarityBookActionProvider(Context context) {
        super(context);
        this.context = context;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public View onCreateActionView() {
        // Height follows the title bar dimension and width is 40 dip, applied through explicit
        // LayoutParams because the layout is inflated without a parent.
        int itemHeight = (int) APP.getResources().getDimension(R.dimen.general_titlebar_height);
        int itemWidth = Util.dipToPixel(getContext(), 40);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(itemWidth, itemHeight);
        actionView = LayoutInflater.from(context).inflate(R.layout.menu_item_similarity, null, false);
        actionView.setLayoutParams(layoutParams);
        iconView = (ImageView) actionView.findViewById(R.id.iv_icon);
        iconView.setImageResource(R.drawable.title_bar_icon_similarity_book);
        iconView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color), PorterDuff.Mode.SRC_ATOP);
        // Declared final so the click handler below can hide it.
        final View redPointView = actionView.findViewById(R.id.red_point);
        // The dot is hidden if either the flag is false or the shelf count is zero.
        redPointView.setVisibility(SPHelperTemp.getInstance().getBoolean("sp_bookshelf_menu_similarity_red_point", true) && CloudBookshelfSync.getInstance().getShelfItemCount() > 0? View.VISIBLE:View.GONE);

        actionView.setOnClickListener(new View.OnClickListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onClick(View v) {
                if(clickListener != null){
                    clickListener.onClick(v);
                }
                // The flag is cleared on every tap, even when no listener is set.
                SPHelperTemp.getInstance().setBoolean("sp_bookshelf_menu_similarity_red_point", false);
                redPointView.setVisibility(View.GONE);
            }
        });
        return actionView;
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void setIconColor(int color) {
        // Before onCreateActionView has run there is no icon, so the call does nothing.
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

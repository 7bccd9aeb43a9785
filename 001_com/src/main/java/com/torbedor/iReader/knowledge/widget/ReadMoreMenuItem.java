/*
 * A single menu cell built in code: a square icon with a title below it, plus a number badge and a
 * "new" icon overlaid near the icon's top-right corner. Both overlays start hidden, and the public
 * fields let ReadMoreMenu set the image, text, background and overlay visibility directly.
 */
package com.torbedor.iReader.knowledge.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.AlphaImageView;

public class ReadMoreMenuItem extends RelativeLayout
{
    public AlphaImageView icon;
    public TextView title;
    public TextView badge;
    public AlphaImageView newIcon;

    public ReadMoreMenuItem(Context context)
    {
        this(context, null);
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    public ReadMoreMenuItem(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    public ReadMoreMenuItem(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews(context);
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    private void initViews(Context context)
    {
        int iconWidth = Util.dipToPixel(context, 48);
        // Shared left offset for both overlays, measured from the icon's left edge, so they sit
        // toward the right side of the 48 dp icon.
        int badgeLeftMargin  = Util.dipToPixel(context, 33);

        int newIconWidth = Util.dipToPixel(context, 25);

        int iconPadding = Util.dipToPixel(context, 12);
        int topPadding = Util.dipToPixel(context, 20);
        int newIconTopMargin = Util.dipToPixel(context,5);
        int titleTopMargin = Util.dipToPixel(context, 6);
        int badgeTopMargin = Util.dipToPixel(context, 10);

        // Top padding, with clipping off, leaves room for the overlays, which start above the
        // icon's own top margin.
        setPadding(0,topPadding,0,0);

        setClipChildren(false);
        setClipToPadding(false);
        //item 图标
        icon = new AlphaImageView(context);
        icon.setId(R.id.id_menu_more_item_icon);
        icon .setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The 12 dp padding leaves a 24 dp area for the image inside the 48 dp square, which shows
        // the background drawable set by ReadMoreMenu.
        icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        LayoutParams iconLParams = new LayoutParams(iconWidth, iconWidth);
        iconLParams.topMargin = Util.dipToPixel(context, 10);
        iconLParams.addRule(CENTER_HORIZONTAL);
        addView(icon ,iconLParams);

        //标题
        title = new TextView(context);
        title.setId(R.id.id_menu_more_item_title);
        title.setTextColor(context.getResources().getColor(R.color.color_6F6F6F));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        LayoutParams boldParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        boldParams.topMargin = titleTopMargin;
        boldParams.addRule(CENTER_HORIZONTAL);
        // The title is placed relative to the icon by id, so the icon must keep its id and be
        // added first.
        boldParams.addRule(BELOW,icon.getId());
        addView(title,boldParams);

        //红点数量角标
        badge = new TextView(context);
        badge.setGravity(Gravity.CENTER);
        badge.setTextColor(context.getResources().getColor(R.color.white));
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badge.setBackgroundResource(R.drawable.shape_redpoint_num);
        LayoutParams badgeLParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        badgeLParams.topMargin  = badgeTopMargin;
        badgeLParams.leftMargin = badgeLeftMargin;
        // The badge is aligned to the icon's left edge, then pushed right by the margin; it is 10
        // dp from the top, below the "new" icon's 5 dp.
        badgeLParams.addRule(ALIGN_LEFT, icon.getId());
        addView(badge, badgeLParams);
        // Hidden until ReadMoreMenu receives a positive count.
        badge.setVisibility(GONE);
        //new标志

        newIcon = new AlphaImageView(context);
        LayoutParams newLparams =  new LayoutParams(newIconWidth, newIconWidth);
        newLparams.topMargin  = newIconTopMargin;
        newLparams.leftMargin = badgeLeftMargin;
        newLparams.addRule(ALIGN_LEFT, icon.getId());
        newIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        newIcon.setImageResource(R.drawable.menu_more_new_icon);
        addView(newIcon, newLparams);
        newIcon.setVisibility(GONE);
    }
}

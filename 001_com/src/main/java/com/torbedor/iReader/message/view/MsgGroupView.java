/*
 * Builds, in code, a group-entry row: an avatar on the left, then a RelativeLayout with a title, a
 * content line below it, a divider below that, and a right-pointing arrow centred at the right
 * edge. The vertical positions rest on view ids, so the content line and the divider each place
 * themselves below the view id that was set just before. bindAvatar is the only call after
 * construction and hands the image load to MessageViewHelper.
 */
package com.torbedor.iReader.message.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

import message.center.MessageViewHelper;

public class MsgGroupView extends LinearLayout {
    public TextView titleText;
    public TextView contentText;
    public AvatarWithPointView avatarView;
    public View dividerView;
    private static final int paddingStart = Util.dipToPixel2(12);
    private static final int marginEnd = Util.dipToPixel2(20);
    /**
     * The value is cast straight to int, so unlike dividerHeight it truncates rather than rounds;
     * for example, 139.9 becomes 139.
     */
    private static final int avatarSize = (int) Util.dipToPixel4(46.67F);
    private static final int marginSmall = Util.dipToPixel2(8);
    private static final int marginMedium = Util.dipToPixel2(21);
    private static final int iconWidth = Util.dipToPixel2(7);
    private static final int iconHeight = Util.dipToPixel2(12);
    /**
     * This right margin on both text lines keeps them clear of the arrow: in dp the arrow takes 7
     * plus its 20 margin, 27 in all, which is less than 35.
     */
    private static final int marginEndText = Util.dipToPixel2(35);
    /**
     * Adding 0.5 before the cast rounds to the nearest pixel, so a raw 0.99 becomes 1 rather than
     * 0.
     */
    private static final int dividerHeight = (int) (Util.dipToPixel4(0.33F) + 0.5F);

    public MsgGroupView(Context context) {
        this(context, null);
    }

    public MsgGroupView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MsgGroupView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // The avatar is a fixed square and CENTER_CROP fills it without distortion, cropping
        // whatever does not fit.
        avatarView = new AvatarWithPointView(context);
        LayoutParams avatarViewLayoutParams = new LayoutParams(avatarSize, avatarSize);
        avatarView.setLayoutParams(avatarViewLayoutParams);
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        RelativeLayout contentLayout = new RelativeLayout(context);
        contentLayout.setPadding(paddingStart, 0, 0, 0);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Centring vertically in both this layout and the root keeps the avatar and the text block
        // aligned when their heights differ.
        contentLayout.setGravity(Gravity.CENTER_VERTICAL);

        titleText = new TextView(context);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleText.setTextColor(0xFF222222);
        titleText.setMaxLines(1);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        // The id must be set because contentText's BELOW rule refers to it; without it the content
        // line would overlap the title.
        titleText.setId(R.id.id_tv_title);
        titleText.setIncludeFontPadding(false);
        titleText.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) titleText.getLayoutParams()).topMargin = marginMedium;
        ((RelativeLayout.LayoutParams) titleText.getLayoutParams()).rightMargin = marginEndText;

        contentText = new TextView(context);
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        contentText.setTextColor(0xA5222222);
        contentText.setMaxLines(1);
        contentText.setIncludeFontPadding(false);
        contentText.setEllipsize(TextUtils.TruncateAt.END);
        contentText.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) contentText.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.id_tv_title);
        ((RelativeLayout.LayoutParams) contentText.getLayoutParams()).topMargin = marginSmall;
        ((RelativeLayout.LayoutParams) contentText.getLayoutParams()).rightMargin = marginEndText;
        // The id can be set after the rule is added because RelativeLayout resolves rules during
        // layout, but the divider's BELOW rule needs this id to exist by then.
        contentText.setId(R.id.id_tv_content);

        dividerView = new View(context);
        dividerView.setBackgroundColor(0x1A222222);
        // The divider lives inside the content layout, so it begins after the avatar and its left
        // padding rather than at the row's edge.
        dividerView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight));
        ((RelativeLayout.LayoutParams) dividerView.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.id_tv_content);
        ((RelativeLayout.LayoutParams) dividerView.getLayoutParams()).topMargin = marginMedium;

        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(iconWidth, iconHeight));
        // The arrow bitmap is fetched synchronously from VolleyLoader with this row's Context and
        // the resource id.
        imageView.setImageBitmap(VolleyLoader.getInstance().get(context, R.drawable.arrow_next));
        ((RelativeLayout.LayoutParams) imageView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ((RelativeLayout.LayoutParams) imageView.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
        ((RelativeLayout.LayoutParams) imageView.getLayoutParams()).rightMargin = marginEnd;

        contentLayout.addView(titleText);
        contentLayout.addView(contentText);
        contentLayout.addView(dividerView);
        contentLayout.addView(imageView);

        // The left padding equals the arrow's right margin, so the row has matching insets on both
        // sides.
        setPadding(marginEnd, 0, 0, 0);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        addView(avatarView);
        addView(contentLayout);
        setBackgroundResource(R.drawable.message_list_item_bg);
    }

    /**
     * Requests the image at avatarSize in both dimensions, the same as the view's fixed layout
     * size.
     */
    public void bindAvatar(String headerImg) {
        MessageViewHelper.loadImage(avatarView, headerImg, avatarSize, avatarSize);
    }
}

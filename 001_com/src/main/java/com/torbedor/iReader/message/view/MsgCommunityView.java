/*
 * Builds, entirely in code, a list row with an avatar box on the left and a vertical column
 * holding a name row (name plus tag), a one-line message, a badge, a time line and a bottom
 * divider. The constructor builds the view tree first and then installs a touch listener that
 * records where the row was last touched, which getTouchX and getTouchRawY return. Both avatars
 * start invisible and only appear after bindAvatars, which chooses between one large avatar and
 * two overlapping small ones. Images load asynchronously through ZyImageLoader, and the view tag
 * is used to discard results that arrive for a URL the avatar no longer shows.
 */
package com.torbedor.iReader.message.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.cache.CacheUtils;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

public class MsgCommunityView extends LinearLayout {
    /**
     * Sizes are computed once when the class loads and are shared by every instance. In the dp
     * values given, two 32-wide avatars inside a 48-wide box must overlap, since 32 + 32 exceeds
     * 48 both across and down.
     */
    private static final int avatarSmallSize = Util.dipToPixel2(32);
    private static final int avatarSize = Util.dipToPixel2(48);
    private static final int paddingStart = Util.dipToPixel2(12);
    private static final int paddingEnd = Util.dipToPixel2(20);
    private static final int marginTopRow = Util.dipToPixel2(15);
    private static final int paddingMedium = Util.dipToPixel2(8);
    private static final int paddingBottomMessage = Util.dipToPixel2(16);
    private static final int paddingTiny = Util.dipToPixel2(5);
    private static final int marginBadgeBottom = Util.dipToPixel2(9);
    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating: a raw 0.99
     * gives 1.49, which becomes 1, while a bare cast would give 0 and make the divider invisible.
     */
    private static final int dividerHeight = (int) (Util.dipToPixel4(0.33F) + 0.5F);
    private static final int marginSmall = Util.dipToPixel2(4);
    public LinearLayout nameRow;
    public TextView nameView;
    public TextView tagView;
    public TextView messageText;
    public TextView badgeText;
    public TextView timeText;
    public View dividerView;
    public AvatarWithPointView avatarSecondary;
    public AvatarWithPointView avatarPrimary;
    /**
     * Holds the last touch from the listener as an X relative to this view and a raw screen Y;
     * both stay 0 until the first touch event.
     */
    private int touchX;
    private int touchRawY;

    public MsgCommunityView(Context context) {
        this(context, null);
    }

    public MsgCommunityView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MsgCommunityView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
        // Remember the last touch position; the event is not consumed
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getX is relative to this view while getRawY is relative to the screen, so the
                // two getters report positions in different coordinate spaces.
                touchX = (int) event.getX();
                touchRawY = (int) event.getRawY();
                return false;
            }
        });
    }

    private void initViews(Context context) {
        // This square box holds both avatars, and its top margin lines it up with the text
        // column's top padding.
        RelativeLayout avatarLayout = new RelativeLayout(context);
        LayoutParams avatarLayoutParams = new LayoutParams(avatarSize, avatarSize);
        avatarLayout.setLayoutParams(avatarLayoutParams);
        ((LayoutParams) avatarLayout.getLayoutParams()).topMargin = marginTopRow;

        // Without a horizontal rule the secondary avatar sits at the left, so ALIGN_PARENT_BOTTOM
        // places it in the bottom-left corner.
        avatarSecondary = new AvatarWithPointView(context);
        RelativeLayout.LayoutParams avatarSecondaryLayoutParams = new RelativeLayout.LayoutParams(avatarSmallSize, avatarSmallSize);
        avatarSecondary.setLayoutParams(avatarSecondaryLayoutParams);
        ((RelativeLayout.LayoutParams) avatarSecondary.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // The primary avatar goes to the top-right corner and is added after the secondary, so it
        // is drawn on top where the two overlap.
        avatarPrimary = new AvatarWithPointView(context);
        RelativeLayout.LayoutParams avatarPrimaryLayoutParams = new RelativeLayout.LayoutParams(avatarSmallSize, avatarSmallSize);
        avatarPrimary.setLayoutParams(avatarPrimaryLayoutParams);
        ((RelativeLayout.LayoutParams) avatarPrimary.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        avatarLayout.addView(avatarSecondary);
        avatarLayout.addView(avatarPrimary);
        // Both avatars stay hidden until bindAvatars decides which of them to show.
        avatarPrimary.setVisibility(INVISIBLE);
        avatarSecondary.setVisibility(INVISIBLE);

        nameView = new TextView(context);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        nameView.setTextColor(0xA5101010);
        nameView.setIncludeFontPadding(false);
        nameView.setMaxLines(1);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        tagView = new TextView(context);
        tagView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        tagView.setTextColor(0x58101010);
        tagView.setMaxLines(1);
        tagView.setIncludeFontPadding(false);
        tagView.setEllipsize(TextUtils.TruncateAt.END);
        tagView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) tagView.getLayoutParams()).leftMargin = marginSmall;

        // Name and tag share one horizontal row; each is limited to one line and ends in an
        // ellipsis when space runs out.
        nameRow = new LinearLayout(context);
        nameRow.setOrientation(HORIZONTAL);
        nameRow.addView(nameView);
        nameRow.addView(tagView);
        nameRow.setPadding(0, 0, paddingEnd, paddingMedium);

        messageText = new TextView(context);
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        messageText.setTextColor(0xFF222222);
        messageText.setMaxLines(1);
        messageText.setIncludeFontPadding(false);
        messageText.setEllipsize(TextUtils.TruncateAt.END);
        messageText.setPadding(0, 0, paddingEnd, paddingMedium);

        // The badge wraps its content, so the tinted background covers only the text plus its
        // padding, not the full row width.
        badgeText = new TextView(context);
        badgeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        badgeText.setTextColor(0x58222222);
        badgeText.setMaxLines(1);
        badgeText.setIncludeFontPadding(false);
        badgeText.setEllipsize(TextUtils.TruncateAt.END);
        badgeText.setBackgroundColor(0x09222222);
        badgeText.setPadding(paddingTiny, paddingTiny, paddingTiny, paddingTiny);
        badgeText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) badgeText.getLayoutParams()).rightMargin = paddingEnd;
        ((LinearLayout.LayoutParams) badgeText.getLayoutParams()).bottomMargin = marginBadgeBottom;
        ((LinearLayout.LayoutParams) badgeText.getLayoutParams()).topMargin = marginSmall;

        timeText = new TextView(context);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        timeText.setTextColor(0x59222222);
        timeText.setMaxLines(1);
        timeText.setIncludeFontPadding(false);
        timeText.setEllipsize(TextUtils.TruncateAt.END);
        timeText.setPadding(0, 0, 0, paddingBottomMessage);
        timeText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Because the divider sits inside the content column rather than in the root, it starts
        // after the avatar column instead of spanning the whole row.
        dividerView = new View(context);
        dividerView.setBackgroundColor(0x1A222222);
        dividerView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight));

        // Children are stacked top to bottom in the order they are added below, so this order sets
        // the row's visual order.
        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(VERTICAL);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        contentLayout.setPadding(paddingStart, paddingEnd, 0, 0);
        contentLayout.addView(nameRow);
        contentLayout.addView(messageText);
        contentLayout.addView(badgeText);
        contentLayout.addView(timeText);
        contentLayout.addView(dividerView);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);
        setOrientation(HORIZONTAL);
        // Only the root's left padding is set; the right-hand spacing comes from the right
        // paddings and margins on the individual text views.
        setPadding(paddingEnd, 0, 0, 0);
        addView(avatarLayout);
        addView(contentLayout);
        setBackgroundResource(R.drawable.message_list_item_bg);
    }

    /**
     * The checked state is passed to the primary avatar's selected flag only, so how a checked row
     * looks depends on AvatarWithPointView.
     */
    public void setChecked(boolean checked) {
        if (avatarPrimary != null) {
            avatarPrimary.setSelected(checked);
        }
    }

    /**
     * When headerImg2 is empty, the primary avatar is enlarged to fill the whole box and the
     * secondary is removed from layout. Otherwise both are shown at the small size with a white
     * border. Width and height are reset in both branches because the same instance can be bound
     * again with the other case.
     */
    public void bindAvatars(String headerImg, String headerImg2) {
        if (StringUtil.isEmpty(headerImg2)) {
            // Single large avatar when there is no second image
            ((RelativeLayout.LayoutParams) avatarPrimary.getLayoutParams()).width = avatarSize;
            ((RelativeLayout.LayoutParams) avatarPrimary.getLayoutParams()).height = avatarSize;
            avatarPrimary.setVisibility(VISIBLE);
            avatarSecondary.setVisibility(GONE);
            // The border is cleared explicitly because a previous two-avatar binding may have left
            // the white border on this view.
            avatarPrimary.setBorder(Color.TRANSPARENT, 0);
            loadAvatar(avatarPrimary, headerImg, avatarSize, avatarSize);
        } else {
            ((RelativeLayout.LayoutParams) avatarPrimary.getLayoutParams()).width = avatarSmallSize;
            ((RelativeLayout.LayoutParams) avatarPrimary.getLayoutParams()).height = avatarSmallSize;
            avatarPrimary.setVisibility(VISIBLE);
            avatarPrimary.setBorder(Color.WHITE, Util.dipToPixel2(1));
            avatarSecondary.setVisibility(VISIBLE);
            avatarSecondary.setBorder(Color.WHITE, Util.dipToPixel2(1));
            loadAvatar(avatarPrimary, headerImg, avatarSmallSize, avatarSmallSize);
            loadAvatar(avatarSecondary, headerImg2, avatarSmallSize, avatarSmallSize);
        }
    }

    /**
     * Clears the current image and tags the view with the URL before requesting it, so a slow
     * response cannot put an old image onto a view that has been bound again.
     */
    private void loadAvatar(final AvatarWithPointView avatar, String url, int width, int height) {
        avatar.setImageBitmap(null);
        avatar.setTag(url);
        ZyImageLoader.getInstance().get(url, new ZyImageLoaderListener() {

            @Override
            public void onResponse(Bitmap bitmap, String url, boolean arg2) {
                // Only apply the bitmap if the view is still bound to this url
                Object tag = avatar.getTag();
                // This `url` is the callback's own parameter, which shadows the method argument,
                // so the check compares the view's current tag against the URL the loader reports
                // for this result.
                if (tag != null && (tag instanceof String) && tag.equals(url)) {
                    // An empty result leaves the view blank, as cleared at the start of
                    // loadAvatar, rather than setting an empty bitmap.
                    if (!CacheUtils.isBitmapEmpty(bitmap)) {
                        avatar.setImageBitmap(bitmap);
                    }
                }
            }

            // Errors are ignored, so a failed load leaves the avatar empty.
            @Override
            public void onError(Exception arg0, String arg1, Drawable arg2) {
            }
        }, width, height);
    }

    /**
     * Returns the X from the most recent touch event, or 0 if none has occurred yet.
     */
    public int getTouchX() {
        return touchX;
    }

    public int getTouchRawY() {
        return touchRawY;
    }
}

/*
 * Builds one message-list row entirely in code. The row has a header line (avatar, one-line title,
 * a stretching one-line summary and a tag badge), then the message body, a footer with time and
 * source, and an indented divider. initViews creates every child from the constructor and stores
 * it in a public field, so whoever binds the row fills text and images directly. A touch listener
 * records the last touch position without consuming the event, and getTouchX/getTouchY hand it out
 * afterwards. loadAvatar loads the portrait through MessageViewHelper at the avatar's inner size.
 */
package com.torbedor.iReader.message.view;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.Util;

import message.center.MessageViewHelper;

/**
 * 消息列表项视图
 */
public class MsgSubscribeView extends LinearLayout {


    /**
     * Adding 0.5 before the int cast rounds the converted value to the nearest pixel instead of
     * truncating it, so a conversion of 0.66px gives 1 rather than 0.
     */
    private static final int dividerHeight = (int) (Util.dipToPixel4(0.33f) + 0.5f);
    private static final int smallPadding = Util.dipToPixel2(4);
    private static final int lineSpacing = Util.dipToPixel2(7);
    private static final int topPadding = Util.dipToPixel2(8);
    private static final int textMarginLeft = Util.dipToPixel2(10);
    private static final int layoutPaddingTop = Util.dipToPixel2(14);
    private static final int rightPadding = Util.dipToPixel2(20);
    private static final int avatarSize = Util.dipToPixel2(28);
    /**
     * 56dp equals leftPadding 18 + avatarSize 28 + textMarginLeft 10, so the body, footer and
     * divider all start exactly under the title text.
     */
    private static final int contentIndent = Util.dipToPixel2(56);
    /**
     * These are truncated, not rounded like dividerHeight, so the badge padding can come out up to
     * a pixel smaller than the exact dp value.
     */
    private static final int tagPaddingH = (int) Util.dipToPixel4(4.67f);
    private static final int tagPaddingV = (int) Util.dipToPixel4(3.33f);
    private static final int bottomPadding = Util.dipToPixel2(16);
    private static final int leftPadding = Util.dipToPixel2(18);
    /**
     * The binding code fills these children in, and all of them are non-null once any constructor
     * returns.
     */
    public TextView contentView;
    public AvatarWithPointView avatar;
    public TextView title;
    public TextView summary;
    public TextView timeView;
    public TextView sourceView;
    public TextView tag;
    public View divider;
    /**
     * lastX is relative to this view while lastY is a raw screen coordinate; both stay 0 until the
     * first touch.
     */
    private int lastX;
    private int lastY;

    public MsgSubscribeView(Context context) {
        this(context, null);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public MsgSubscribeView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * All three constructors end up here, so the children exist before any caller can read the
     * public fields.
     */
    public MsgSubscribeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);

        setOnTouchListener(new OnTouchListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // X comes from getX (local to the view) and Y from getRawY (screen), so callers
                // must treat the two coordinates differently.
                lastX = (int) event.getX();
                lastY = (int) event.getRawY();
                // Returning false leaves the event unconsumed, so the view's own touch handling,
                // including clicks and long presses, still runs.
                return false;
            }
        });
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }


    /**
     * The addView order at the end fixes the vertical order of the row: header, body, footer,
     * divider.
     */
    private void initViews(Context context) {
        LinearLayout heaerLayout = new LinearLayout(context);
        heaerLayout.setOrientation(LinearLayout.HORIZONTAL);
        heaerLayout.setPadding(leftPadding, layoutPaddingTop, rightPadding, 0);
        heaerLayout.setGravity(Gravity.CENTER_VERTICAL);
        heaerLayout.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        avatar = new AvatarWithPointView(context);
        // A 28dp box with 4dp padding on each side leaves a 20dp image area, which matches the
        // size loadAvatar requests.
        avatar.setLayoutParams(new LinearLayout.LayoutParams(avatarSize, avatarSize));
        avatar.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);

        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        title.setTextColor(0xff222222);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) title.getLayoutParams()).leftMargin = textMarginLeft;
        ((LinearLayout.LayoutParams) title.getLayoutParams()).rightMargin = smallPadding;

        summary = new TextView(context);
        summary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        summary.setTextColor(0x59222222);
        summary.setMaxLines(1);
        summary.setEllipsize(TextUtils.TruncateAt.END);
        summary.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) summary.getLayoutParams()).weight = 1;

        tag = new TextView(context);
        tag.setTextColor(Color.WHITE);
        tag.setBackgroundResource(R.drawable.message_item_tag_bg);
        tag.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        tag.setIncludeFontPadding(false);
        tag.setPadding(tagPaddingH, tagPaddingV, tagPaddingH, tagPaddingV);
        tag.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) tag.getLayoutParams()).leftMargin = smallPadding;

        heaerLayout.addView(avatar);
        heaerLayout.addView(title);
        heaerLayout.addView(summary);
        heaerLayout.addView(tag);


        // Content
        contentView = new TextView(context);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        contentView.setTextColor(0xff222222);
        contentView.setLineSpacing(lineSpacing, 1.0f);
        contentView.setIncludeFontPadding(false);
        contentView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The left padding lines the body up under the title, and the 10dp bottom padding
        // separates it from the footer.
        contentView.setPadding(contentIndent, topPadding, rightPadding, textMarginLeft);

        LinearLayout footerLayout = new LinearLayout(context);
        footerLayout.setGravity(Gravity.CENTER_VERTICAL);
        footerLayout.setOrientation(LinearLayout.HORIZONTAL);
        footerLayout.setPadding(contentIndent, 0, rightPadding, bottomPadding);
        footerLayout.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        timeView = new TextView(context);
        timeView.setTextColor(0x59222222);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        // tagMarginRight is declared further down, but as a static constant it is already
        // initialized before any instance builds its views.
        timeView.setPadding(0, 0, tagMarginRight, 0);

        sourceView = new TextView(context);
        sourceView.setTextColor(0x59222222);
        sourceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

        footerLayout.addView(timeView);
        footerLayout.addView(sourceView);

        divider = new View(context);
        divider.setBackgroundColor(0x1A222222);
        divider.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight));
        ((LinearLayout.LayoutParams) divider.getLayoutParams()).leftMargin = contentIndent;

        // These are default params for the row itself; a parent that adds the view with its own
        // params replaces them.
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(LinearLayout.VERTICAL);
        addView(heaerLayout);
        addView(contentView);

        addView(footerLayout);
        addView(divider);

        setBackgroundResource(R.drawable.message_list_item_bg);
    }

    private static final int tagMarginRight = Util.dipToPixel2(12);


    public void loadAvatar(String portraitUrl) {
        // Requests a 20dp by 20dp image, reusing rightPadding as the size, which fits the inner
        // area left by the avatar's 4dp padding.
        MessageViewHelper.loadImage(avatar, portraitUrl, rightPadding, rightPadding);
    }

    /**
     * Returns the X of the most recent touch, or 0 if the row has not been touched yet.
     */
    public int getTouchX() {
        return lastX;
    }

    public int getTouchY() {
        return lastY;
    }
}

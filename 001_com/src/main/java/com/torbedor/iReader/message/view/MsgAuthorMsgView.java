/*
 * Builds a message row in code on a RelativeLayout. It has a circular avatar at the left, a text
 * block and a time line to its right, an optional picture pinned to the right edge and a thin
 * divider beneath. Child placement depends on the ids assigned in initViews, which the RIGHT_OF,
 * LEFT_OF and BELOW rules refer to. setAvatar and loadExtImage fill the images asynchronously
 * through helper loaders. A touch listener records the last touch point, which callers read
 * through getTouchX and getTouchRawY.
 */
package com.torbedor.iReader.message.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.cache.CacheUtils;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.AnimImageView;

import message.center.MessageViewHelper;

public class MsgAuthorMsgView extends RelativeLayout {
    private static final int avatarSize = Util.dipToPixel2(32);
    private static final int lineSpacing = (int) Util.dipToPixel4(7.67f);
    private static final int contentLeftMargin = Util.dipToPixel2(13);
    private static final int contentBottomMargin = Util.dipToPixel2(7);
    private static final int contentRightMargin = (int) Util.dipToPixel4(16.67f);
    private static final int extImagePaddingTop = Util.dipToPixel2(1);
    private static final int timeBottomMargin = Util.dipToPixel2(16);
    private static final int paddingLeft = Util.dipToPixel2(20);
    private static final int imageSquareSize = Util.dipToPixel2(40);
    private static final int imageWidth = Util.dipToPixel2(47);
    /**
     * Adding 0.5f before the cast rounds the 0.33dp height to the nearest pixel instead of
     * truncating it.
     */
    private static final int dividerHeight = (int) (Util.dipToPixel4(0.33f) + 0.5f);
    private static final int imageHeight = (int) Util.dipToPixel4(62.67f);

    public AvatarWithPointView avatarView;
    public AnimImageView extImage;
    public TextView contentView;
    public TextView timeView;
    public View divider;


    public MsgAuthorMsgView(Context context) {
        this(context, null);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public MsgAuthorMsgView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public MsgAuthorMsgView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
        // The listener records coordinates and returns false, so the touch still reaches the
        // normal click and long-click handling.
        setOnTouchListener(new OnTouchListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // X is relative to this view, while Y is the raw screen coordinate.
                touchX = (int) event.getX();
                touchRawY = (int) event.getRawY();
                return false;
            }
        });
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void initViews(Context context) {
        avatarView = new AvatarWithPointView(context);
        // Inside this class LayoutParams resolves to RelativeLayout.LayoutParams, which is why the
        // later casts and addRule calls work.
        RelativeLayout.LayoutParams avatarParams = new LayoutParams(avatarSize, avatarSize);
        avatarView.setLayoutParams(avatarParams);
        // The sibling rules refer to this id and the others set below. Changing an id means
        // updating every rule that names it.
        avatarView.setId(R.id.id_avatar);

        LinearLayout extImageWrapper = new LinearLayout(context);
        extImageWrapper.setGravity(Gravity.CENTER_HORIZONTAL);
        // The wrapper reserves a 47 x 62.67dp slot at the right, inset by the same 20dp used as
        // the row's left padding. loadExtImage resizes the image inside it for each picture.
        extImageWrapper.setLayoutParams(new LayoutParams(imageWidth, imageHeight));
        ((LayoutParams) extImageWrapper.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ((LayoutParams) extImageWrapper.getLayoutParams()).rightMargin = paddingLeft;
        extImage = new AnimImageView(context);
        extImageWrapper.addView(extImage);
        extImageWrapper.setPadding(0, extImagePaddingTop, 0, 0);
        extImageWrapper.setId(R.id.id_ext_image);

        contentView = new TextView(context);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        contentView.setTextColor(0xa5222222);
        contentView.setLineSpacing(lineSpacing, 1.0f);
        contentView.setIncludeFontPadding(false);
        // Bounded by the avatar on the left and the picture wrapper on the right, so the text
        // wraps before reaching the picture.
        contentView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) contentView.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, R.id.id_avatar);
        ((RelativeLayout.LayoutParams) contentView.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.id_ext_image);
        ((RelativeLayout.LayoutParams) contentView.getLayoutParams()).leftMargin = contentLeftMargin;
        ((RelativeLayout.LayoutParams) contentView.getLayoutParams()).bottomMargin = contentBottomMargin;
        ((RelativeLayout.LayoutParams) contentView.getLayoutParams()).rightMargin = contentRightMargin;
        contentView.setId(R.id.id_content);

        timeView = new TextView(context);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        timeView.setTextColor(0x59222222);
        // Placed below the content, so the time follows however many lines the text takes.
        timeView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) timeView.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, R.id.id_avatar);
        ((RelativeLayout.LayoutParams) timeView.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.id_content);
        ((RelativeLayout.LayoutParams) timeView.getLayoutParams()).leftMargin = contentLeftMargin;
        ((RelativeLayout.LayoutParams) timeView.getLayoutParams()).bottomMargin = timeBottomMargin;
        timeView.setId(R.id.id_time);

        divider = new View(context);
        divider.setBackgroundColor(0x1a222222);
        // Anchored right of the avatar with MATCH_PARENT width, so the divider runs from the
        // avatar's right edge to the row's right edge, under the time.
        divider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight));
        ((RelativeLayout.LayoutParams) divider.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, R.id.id_avatar);
        ((RelativeLayout.LayoutParams) divider.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.id_time);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The top padding equals the time's bottom margin, giving equal space above the avatar and
        // below the time. The right padding is zero because the picture wrapper carries its own
        // right margin.
        setPadding(paddingLeft, timeBottomMargin, 0, 0);
        // All rules are set before the children are added. The divider is added last, so it draws
        // on top.
        addView(avatarView);
        addView(contentView);
        addView(timeView);
        addView(extImageWrapper);
        addView(divider);
        setBackgroundResource(R.drawable.message_list_item_bg);
    }

    public void setAvatar(String url) {
        // Requests the avatar at its 32dp display size in both dimensions.
        MessageViewHelper.loadImage(avatarView, url, avatarSize, avatarSize);
    }

    public void loadExtImage(String url) {
        // Clearing first stops the previous picture from showing while the new one loads.
        extImage.setImageBitmap(null, false);
        // The tag records the url this view currently wants, and the callback checks it.
        extImage.setTag(url);
        ZyImageLoader.getInstance().get(
                url,
                new ZyImageLoaderListener() {
                    {
                        if (Boolean.FALSE) {
                            System.out.println(Predicate.class);
                        }
                    }

                    @Override
                    public void onResponse(Bitmap bitmap, String url, boolean immediate) {
                        Object tag = extImage.getTag();
                        // Drops the response if the view has since been tagged with another url or
                        // the bitmap is empty, so a late load cannot overwrite a newer picture.
                        if (tag != null && tag instanceof String && tag.equals(url)&& !CacheUtils.isBitmapEmpty(bitmap)) {
                            float hwRatio = (float) bitmap.getHeight() / bitmap.getWidth();
                            extImage.setHWRatio( hwRatio);
                            // Wider-than-tall pictures get a 40dp square, and all others get the
                            // 47 x 62.67dp slot. Example: a 300x200 bitmap gives a ratio of about
                            // 0.67, so the square is used.
                            if (hwRatio < 1.0f) {
                                extImage.getLayoutParams().width = imageSquareSize;
                                extImage.getLayoutParams().height = imageSquareSize;
                            } else {
                                extImage.getLayoutParams().width = imageWidth;
                                extImage.getLayoutParams().height = imageHeight;
                            }
                            extImage.requestLayout();
                            // Passes the inverse of the loader's immediate flag as the second
                            // argument.
                            extImage.setImageBitmap(bitmap, !immediate);
                        }
                    }

                    @Override
                    public void onError(Exception error, String url, Drawable defaultDrawable) {

                    }
                },
                imageWidth,
                imageHeight
        );
    }

    /**
     * Written by the touch listener on every event, so it holds the latest point rather than only
     * the initial press.
     */
    private int touchX;

    private int touchRawY;

    public int getTouchX() {
        return touchX;
    }

    public int getTouchRawY() {
        return touchRawY;
    }
}

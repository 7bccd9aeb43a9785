/*
 * Builds a tip panel in code: a close button pinned top-right, a tip image at the top, a text
 * block below it and a bottom button below that, chained through RelativeLayout BELOW rules. Every
 * constructor ends in initViews, which creates the children, keeps their LayoutParams in fields
 * and calls updateLayout once. updateLayout is private, so margins and padding reflect the
 * orientation at construction time only. The text shows the same string resource, with the same
 * bolding around the first full-width comma, as the guide panel's first text. closeButton and
 * bottomButton are public fields with no click handling set here.
 */
package com.torbedor.iReader.knowledge.widget.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.knowledge.widget.ResizeImageView;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.AlphaImageView;

public class KnowledgeTipsLayout extends RelativeLayout {

    public AlphaImageView closeButton;
    private ResizeImageView tipsImage;
    private TextView tipsText;
    public TextView bottomButton;
    private int horizontalMargin;
    private int contentTopMargin;
    private int bottomPadding;
    private int extraSize;
    /**
     * portraitButtonMargin serves as the button's left, right and top margin in portrait;
     * landscapeButtonMargin sets only its sides.
     */
    private int portraitButtonMargin;
    private int landscapeButtonMargin;
    private int closeButtonSize;


    private LayoutParams imageLayoutParams;
    private LayoutParams textLayoutParams;
    private LayoutParams buttonLayoutParams;

    /**
     * Both shorter constructors chain to the three-argument one, so initViews runs once per
     * instance.
     */
    public KnowledgeTipsLayout(Context context) {
        this(context, null);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public KnowledgeTipsLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public KnowledgeTipsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void initViews(Context context) {

        horizontalMargin = Util.dipToPixel(context, 25);
        contentTopMargin = Util.dipToPixel(context, 60);
        bottomPadding = Util.dipToPixel(context, 46);
        extraSize = Util.dipToPixel(context, 36.0F);

        portraitButtonMargin =  Util.dipToPixel(context, 60);
        landscapeButtonMargin =  Util.dipToPixel(context, 97);
        // Sizes both the close button square and the bottom button's height (40dp).
        closeButtonSize = Util.dipToPixel(context, 40);
        int closeButtonPadding = Util.dipToPixel(context, 16);
        int imageSpacing =  Util.dipToPixel(context, 4);

        // 关闭按钮
        closeButton = new AlphaImageView(context);
        closeButton.setId(R.id.id_knowledge_dialog_close_btn);
        closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Top and right padding only, which insets the icon away from the panel's top-right
        // corner.
        closeButton.setPadding(0, closeButtonPadding, closeButtonPadding, 0);
        LayoutParams closeLayoutParams = new LayoutParams(closeButtonSize, closeButtonSize);
        closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeLayoutParams.topMargin = imageSpacing;
        addView(closeButton, closeLayoutParams);
        closeButton.setImageResource(R.drawable.icon_knowledge_dialog_close);

        // 提示图
        tipsImage = new ResizeImageView(context);
        tipsImage.setId(R.id.id_knowledge_dialog_tips_image);
        tipsImage.setImageResId(R.drawable.image_knowledge_dialog_close);
        imageLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // No BELOW rule, so the image anchors to the parent's top and is pushed down by
        // contentTopMargin in updateLayout.
        addView(tipsImage, imageLayoutParams);

        //提示文本
        tipsText = new TextView(context);
        tipsText.setId(R.id.id_knowledge_dialog_tips_text);
        tipsText.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        tipsText.setTextColor(context.getResources().getColor(R.color.color_222222));
        textLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textLayoutParams.addRule(BELOW, tipsImage.getId());
        addView(tipsText, textLayoutParams);
        String title = context.getResources().getString(R.string.knowledge_lead_text1);
        // Bolds four characters before the first full-width comma through the comma; a comma at
        // index 10 gives span 6 to 11, exclusive. With no comma, the text is set unstyled.
        int index = title.indexOf("，");
        if (index > 0) {
            SpannableString spannableString = new SpannableString(title);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), index - 4, index + 1,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            tipsText.setText(spannableString);
        } else {
            tipsText.setText(title);
        }

        // 底部按钮
        bottomButton = new TextView(context) {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void setPressed(boolean pressed) {
                super.setPressed(pressed);
                setAlpha(pressed ? 0.5F : 1.0F);
            }
        };
        bottomButton.setId(R.id.id_knowledge_dialog_bottom_btn);
        bottomButton.setGravity(Gravity.CENTER);
        bottomButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        bottomButton.setTextColor(context.getResources().getColor(R.color.white));
        bottomButton.getPaint().setFakeBoldText(true);
        bottomButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_knowledge_lead_dialog_btn));
        buttonLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, closeButtonSize);
        buttonLayoutParams.addRule(BELOW, tipsText.getId());
        addView(bottomButton, buttonLayoutParams);
        bottomButton.setText(context.getResources().getString(R.string.dialog_i_know));

        // Runs after every params field exists, because updateLayout writes to all three of them.
        updateLayout();
    }

    /**
     * Called only from initViews, so an orientation change after construction does not re-run it.
     */
    private void updateLayout() {
        if (Util.isScreenPortrait()) {
            horizontalMargin =  Util.dipToPixel(getContext(), 25);
            contentTopMargin =  Util.dipToPixel(getContext(), 60);
            bottomPadding =  Util.dipToPixel(getContext(), 46);

            // Fractional dp values are passed as floats to dipToPixel, here 33dp in portrait
            // against 8.03dp in landscape.
            textLayoutParams.topMargin =  Util.dipToPixel(getContext(), 33.0f);
            buttonLayoutParams.leftMargin = portraitButtonMargin;
            buttonLayoutParams.rightMargin = portraitButtonMargin;
            buttonLayoutParams.topMargin = portraitButtonMargin;
        } else {
            horizontalMargin =  Util.dipToPixel(getContext(), 62);
            contentTopMargin =  Util.dipToPixel(getContext(), 40);
            bottomPadding =  Util.dipToPixel(getContext(), 10);

            textLayoutParams.topMargin =  Util.dipToPixel(getContext(), 8.03f);
            buttonLayoutParams.leftMargin = landscapeButtonMargin;
            buttonLayoutParams.rightMargin = landscapeButtonMargin;
            // The landscape top gap comes from its own 17.67dp value, not from
            // landscapeButtonMargin (97dp), which is meant only for the sides.
            buttonLayoutParams.topMargin =  Util.dipToPixel(getContext(), 17.67f);
        }

        // The image and text share horizontalMargin (25dp in portrait, 62dp in landscape); only
        // the image gets contentTopMargin.
        imageLayoutParams.leftMargin = horizontalMargin;
        imageLayoutParams.rightMargin = horizontalMargin;
        imageLayoutParams.topMargin = contentTopMargin;

        textLayoutParams.leftMargin = horizontalMargin;
        textLayoutParams.rightMargin = horizontalMargin;

        // Only bottom padding changes: 46dp in portrait, 10dp in landscape.
        setPadding(0, 0, 0, bottomPadding);

        // The params were changed in place; setLayoutParams requests a new layout so the new
        // margins are applied.
        tipsImage.setLayoutParams(imageLayoutParams);
        tipsText.setLayoutParams(textLayoutParams);
        bottomButton.setLayoutParams(buttonLayoutParams);
    }
}

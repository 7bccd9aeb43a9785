/*
 * Builds a fixed guide panel entirely in code: a close button pinned top-right, then three text
 * blocks, a divider, a guide image and a bottom button, each stacked through RelativeLayout BELOW
 * rules keyed on the view ids. Every constructor ends in initViews, which creates the children,
 * keeps their LayoutParams in fields and finally calls updateLayout. updateLayout checks the
 * screen orientation, rewrites margins, divider visibility and bottom padding on those stored
 * params, then reapplies them; it is public, so it can be run again later. closeButton and
 * bottomButton are public fields, and no click handling is set on them here.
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
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.knowledge.widget.ResizeImageView;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.AlphaImageView;

public class KnowledgeLeadLayout extends RelativeLayout {

    public AlphaImageView closeButton;
    private TextView firstText;
    private View divider;
    private TextView secondText;
    private TextView thirdText;
    private ResizeImageView leadImage;
    public TextView bottomButton;

    /**
     * Pixel sizes converted from dp in initViews; horizontalMargin, contentTopMargin and
     * bottomPadding are reassigned by updateLayout for the current orientation, the rest stay
     * fixed after construction.
     */
    private int horizontalMargin;
    private int contentTopMargin;
    private int bottomPadding;
    private int buttonSideMargin;

    private int portraitButtonTopMargin;
    private int portraitImageTopMargin;
    private int landscapeButtonTopMargin;
    private int landscapeImageTopMargin;
    private int dividerMargin;
    private int textSpacing;


    /**
     * Held as fields so updateLayout can change the same params objects the children were added
     * with, rather than building new ones on each call.
     */
    private LayoutParams firstTextLayoutParams;
    private LayoutParams dividerLayoutParams;
    private LayoutParams secondTextLayoutParams;
    private LayoutParams thirdTextLayoutParams;
    private LayoutParams leadImageLayoutParams;
    private LayoutParams bottomButtonLayoutParams;


    /**
     * Both shorter constructors chain down to the three-argument one, so initViews runs exactly
     * once whichever constructor is used.
     */
    public KnowledgeLeadLayout(Context context) {
        this(context, null);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public KnowledgeLeadLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public KnowledgeLeadLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void initViews(Context context) {

        // All values are dp turned into pixels by Util.dipToPixel; the first three are recomputed
        // by updateLayout before any layout pass uses them.
        horizontalMargin = Util.dipToPixel(context, 25);
        contentTopMargin = Util.dipToPixel(context, 68);
        bottomPadding = Util.dipToPixel(context, 46);
        buttonSideMargin = Util.dipToPixel(context, 60);

        portraitButtonTopMargin =  Util.dipToPixel(context, 57);
        // Local only, but it sizes both the square close button and the bottom button's height
        // (40dp each).
        int closeButtonSize =  Util.dipToPixel(context, 40);
        Util.dipToPixel(context, 36.0F);
        portraitImageTopMargin =  Util.dipToPixel(context, 23);

        int closeButtonPadding = Util.dipToPixel(context, 16);
        landscapeButtonTopMargin =  Util.dipToPixel(context, 20);
        dividerMargin =  Util.dipToPixel(context, 8);
        textSpacing =  Util.dipToPixel(context, 4);
        // Negative on purpose: in landscape the guide image is pulled 10dp up, overlapping the
        // space under thirdText.
        landscapeImageTopMargin =  Util.dipToPixel(context, -10);
        // 关闭按钮
        closeButton = new AlphaImageView(context);
        closeButton.setId(R.id.id_knowledge_dialog_close_btn);
        closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Padding only on top and right insets the icon away from the panel's top-right corner
        // inside its 40dp square.
        closeButton.setPadding(0, closeButtonPadding, closeButtonPadding, 0);
        LayoutParams closeLayoutParams = new LayoutParams(closeButtonSize, closeButtonSize);
        closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeLayoutParams.topMargin = textSpacing;
        addView(closeButton, closeLayoutParams);
        closeButton.setImageResource(R.drawable.icon_knowledge_dialog_close);

        // 第一个文本
        firstText = new TextView(context);
        firstText.setId(R.id.id_knowledge_dialog_text_1);
        firstText.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        firstText.setTextColor(context.getResources().getColor(R.color.color_222222));
        // No BELOW rule, so firstText anchors to the parent's top; updateLayout gives it
        // contentTopMargin to clear the close button.
        firstTextLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(firstText, firstTextLayoutParams);
        String title = context.getResources().getString(R.string.knowledge_lead_text1);
        // Bolds the four characters before the first full-width comma plus the comma itself; e.g.
        // a comma at index 10 gives span start 6 and exclusive end 11, covering characters 6 to
        // 10. With no comma, indexOf returns -1 and the plain string is used.
        int index = title.indexOf("，");
        if (index > 0) {
            SpannableString spannableString = new SpannableString(title);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), index - 4, index + 1,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            firstText.setText(spannableString);
        } else {
            firstText.setText(title);
        }
        divider = new View(context);
        divider.setId(R.id.id_knowledge_dialog_divider);
        divider.setBackgroundColor(context.getResources().getColor(R.color.color_book_bottom_shadow));
        // Height is 1 raw pixel, not 1dp, so the line stays hairline on every density.
        dividerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        dividerLayoutParams.leftMargin = horizontalMargin;
        dividerLayoutParams.rightMargin = horizontalMargin;
        dividerLayoutParams.topMargin = dividerMargin;
        dividerLayoutParams.bottomMargin = dividerMargin;
        // BELOW rules look up ids, so each child needs its id set before the next child refers to
        // it.
        dividerLayoutParams.addRule(BELOW, firstText.getId());
        addView(divider, dividerLayoutParams);

        // 第二个文本
        secondText = new TextView(context);
        secondText.setId(R.id.id_knowledge_dialog_text_2);

        secondText.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        secondText.setTextColor(context.getResources().getColor(R.color.color_222222));
        secondText.setText(R.string.knowledge_lead_text2);
        secondTextLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // When the divider is GONE in landscape, RelativeLayout follows the gone anchor's own
        // BELOW rule, so secondText then sits under firstText.
        secondTextLayoutParams.addRule(BELOW, divider.getId());
        addView(secondText, secondTextLayoutParams);

        // 第三个文本
        thirdText = new TextView(context);
        thirdText.setId(R.id.id_knowledge_dialog_text_3);
        thirdText.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        thirdText.setTextColor(context.getResources().getColor(R.color.color_222222));
        thirdText.setText(R.string.knowledge_lead_text3);
        thirdTextLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        thirdTextLayoutParams.addRule(BELOW, secondText.getId());
        addView(thirdText, thirdTextLayoutParams);

        // 引导图
        leadImage = new ResizeImageView(context);
        leadImage.setId(R.id.id_knowledge_dialog_lead_image);
        leadImage.setImageResId(R.drawable.image_knowledge_dialog_open);
        leadImageLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        leadImageLayoutParams.addRule(BELOW, thirdText.getId());
        addView(leadImage, leadImageLayoutParams);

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
        // Height reuses closeButtonSize, so the button is 40dp tall.
        bottomButtonLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, closeButtonSize);
        bottomButtonLayoutParams.addRule(BELOW, leadImage.getId());
        addView(bottomButton, bottomButtonLayoutParams);
        bottomButton.setText(context.getResources().getString(R.string.dialog_i_know));

        // Must come last: updateLayout dereferences every params field and the divider, which
        // exist only after the steps above.
        updateLayout();
    }

    public void updateLayout() {
        // Portrait keeps the divider and its 8dp margins as the gap between texts; landscape hides
        // it and moves that 8dp onto secondText's top margin instead.
        if (Util.isScreenPortrait()) {
            horizontalMargin =  Util.dipToPixel(getContext(), 25);
            contentTopMargin =  Util.dipToPixel(getContext(), 68);
            bottomPadding =  Util.dipToPixel(getContext(), 46);

            divider.setVisibility(View.VISIBLE);
            secondTextLayoutParams.topMargin = 0;
            thirdTextLayoutParams.topMargin = textSpacing;
            // The portrait image gets 23dp of space above it; landscape uses the negative
            // landscapeImageTopMargin.
            leadImageLayoutParams.topMargin = portraitImageTopMargin;
            bottomButtonLayoutParams.topMargin = portraitButtonTopMargin;

        } else {
            horizontalMargin =  Util.dipToPixel(getContext(), 58);
            contentTopMargin =  Util.dipToPixel(getContext(), 68);
            bottomPadding =  Util.dipToPixel(getContext(), 10);

            divider.setVisibility(View.GONE);
            secondTextLayoutParams.topMargin = dividerMargin;
            thirdTextLayoutParams.topMargin = 0;
            leadImageLayoutParams.topMargin = landscapeImageTopMargin;
            bottomButtonLayoutParams.topMargin = landscapeButtonTopMargin;
        }

        // Side margins apply in both orientations: 25dp in portrait, 58dp in landscape.
        firstTextLayoutParams.leftMargin = horizontalMargin;
        firstTextLayoutParams.rightMargin = horizontalMargin;
        firstTextLayoutParams.topMargin = contentTopMargin;

        secondTextLayoutParams.leftMargin = horizontalMargin;
        secondTextLayoutParams.rightMargin = horizontalMargin;

        thirdTextLayoutParams.leftMargin = horizontalMargin;
        thirdTextLayoutParams.rightMargin = horizontalMargin;

        leadImageLayoutParams.leftMargin = horizontalMargin;
        leadImageLayoutParams.rightMargin = horizontalMargin;

        // The button keeps fixed 60dp side margins in both orientations, unlike the content above
        // it.
        bottomButtonLayoutParams.leftMargin = buttonSideMargin;
        bottomButtonLayoutParams.rightMargin = buttonSideMargin;

        // Only bottom padding changes: 46dp in portrait, 10dp in landscape, leaving room under the
        // button.
        setPadding(0, 0, 0, bottomPadding);

        // The params were changed in place; setLayoutParams requests a new layout so those changes
        // take effect.
        firstText.setLayoutParams(firstTextLayoutParams);
        secondText.setLayoutParams(secondTextLayoutParams);
        thirdText.setLayoutParams(thirdTextLayoutParams);
        leadImage.setLayoutParams(leadImageLayoutParams);
        bottomButton.setLayoutParams(bottomButtonLayoutParams);

    }
}

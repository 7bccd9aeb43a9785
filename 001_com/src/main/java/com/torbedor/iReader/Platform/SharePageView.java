/*
 * Builds, entirely in code, the scrollable card used for sharing. A ScrollView holds one vertical
 * container whose background is a ShareBackgroundDrawable, and that container stacks a rating row,
 * a user info row, an idea box, the content text, a book info row and a footer, in that order.
 * applyStyle then chooses which rows show and recolours them for one of four numbered styles.
 * onLayout keeps the drawable's shadow height in step with where the content text starts, and
 * dispatchDraw paints a tinted rectangle over the container in night mode.
 */
package com.torbedor.iReader.Platform;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DashLineView;
import com.torbedor.iReader.ui.view.DashTextView;
import com.torbedor.iReader.ui.view.MultiShapeView;
import com.torbedor.iReader.ui.view.StarView;

/**
 *  分享View
 */
public class SharePageView extends FrameLayout
{
    /**
     * Background of contentContainer, kept so applyStyle and onLayout can change its style and
     * shadow height later.
     */
    private ShareBackgroundDrawable styleDrawable;

    public TextView           contentView;
    public LinearLayout       commentLayout;
    public RelativeLayout     userInfoLayout;
    public FrameLayout        ideaLayout;
    private RelativeLayout    bookInfoLayout;
    private LinearLayout      shareFooterLayout;
    private LinearLayout      contentContainer;
    /**
     * Fill paint for the night overlay; setNight sets its colour.
     */
    private Paint             nightPaint;
    /**
     * When true, dispatchDraw paints the overlay after the children.
     */
    private boolean night;

    /**
     * Hands out the container's style drawable, not this frame's own background, so callers see
     * the card's look.
     */
    @Override
    public Drawable getBackground()
    {
        return getStyleDrawable();
    }

    public SharePageView(Context context)
    {
        this(context, null);
    }

    public SharePageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here, so each instance builds its child tree once, during
     * construction.
     */
    public SharePageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * contentContainer must exist before the init helpers run, because each adds its row to it;
     * the rows appear top to bottom in the order the helpers are called. The bottom scroll padding
     * adds a further 177 dip under the content, and with clipping turned off the children can draw
     * into that padding.
     */
    @SuppressWarnings("deprecation")
    private void initViews(Context context)
    {
        ScrollView scrollView = new ScrollView(context);

        int padding = Util.dipToPixel2(context, 15);
        int paddingBottom = padding + Util.dipToPixel(context, 177);

        // No field keeps the scroll view, so this id is how applyStyle and dispatchDraw find it
        // again.
        scrollView.setId(R.id.share_book_scroll_layout);
        scrollView.setPadding(padding, padding, padding, paddingBottom);

        // Full width and wrap_content height with centre gravity, so a short card sits in the
        // middle of the frame and a tall one fills it and scrolls.
        LayoutParams flparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        flparams.gravity = Gravity.CENTER;
        this.addView(scrollView, flparams);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setClipChildren(false);
        scrollView.setClipToPadding(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        contentContainer = new LinearLayout(context);
        scrollView.addView(contentContainer, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        contentContainer.setClipChildren(false);
        contentContainer.setClipToPadding(false);

        int contentPadding = Util.dipToPixel2(context, 30);
        int contentPaddingTop = Util.dipToPixel2(context, 50);
        // No bottom padding, so when the footer is shown its own 35 dip bottom padding forms the
        // card's lower margin.
        int contentPaddingBottom = 0;

        contentContainer.setPadding(contentPadding, contentPaddingTop, contentPadding, contentPaddingBottom);

        styleDrawable = new ShareBackgroundDrawable(context);
        contentContainer.setBackgroundDrawable(styleDrawable);

        initCommentLayout(context);

        initUserInfoLayout(context);

        initIdeaLayout(context);

        initContentView(context);

        initBookInfoLayout(context);

        initShareFooter(context);

        nightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        nightPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Rating row with a caption and a StarView. It starts hidden, and applyStyle shows it only
     * when hasComment is true, swapping it with the user info row.
     */
    private void initCommentLayout(Context context)
    {
        commentLayout = new LinearLayout(context);
        commentLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView commentTitle = new TextView(context);
        commentTitle.setText(getResources().getString(R.string.share_my_comment));
        commentTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13F);
        commentTitle.setTextColor(getResources().getColor(R.color.item_h2_text_color));
        commentLayout.addView(commentTitle, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        StarView starView = new StarView(context);
        starView.setId(R.id.id_share_comment);
        starView.setStarWidth(Util.dipToPixel(context, 13));
        starView.setSoundEffectsEnabled(true);

        LinearLayout.LayoutParams llSV = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        llSV.leftMargin = Util.dipToPixel2(context, 5);
        llSV.topMargin = Util.dipToPixel2(context, 2);
        commentLayout.addView(starView, llSV);
        commentLayout.setVisibility(View.GONE);
        contentContainer.addView(commentLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Avatar on the left, with the name and time stacked to its right and centred vertically; the
     * row has a fixed 40 dip height, the same as the avatar.
     */
    private void initUserInfoLayout(Context context)
    {
        userInfoLayout = new RelativeLayout(context);

        MultiShapeView userImage = new MultiShapeView(context);
        userImage.setShape(2);
        userImage.setId(R.id.id_user_cover);
        userImage.setBgDrawable(getResources().getDrawable(R.drawable.icon_photo_cover));

        RelativeLayout.LayoutParams rlUserInfo = new RelativeLayout.LayoutParams(Util.dipToPixel(context, 40), Util
                .dipToPixel(context, 40));

        rlUserInfo.rightMargin = Util.dipToPixel2(context, 6);
        userInfoLayout.addView(userImage, rlUserInfo);

        LinearLayout userInfoContainer = new LinearLayout(context);
        userInfoContainer.setOrientation(LinearLayout.VERTICAL);

        // The rules are added after addView by fetching the params back, which works because
        // addView keeps that same LayoutParams object.
        userInfoLayout.addView(userInfoContainer, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        ((RelativeLayout.LayoutParams) userInfoContainer.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, userImage.getId());
        ((RelativeLayout.LayoutParams) userInfoContainer.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        TextView userName = new TextView(context);
        userName.setIncludeFontPadding(false);
        userName.setId(R.id.id_user_name);
        userName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13F);
        userName.setTextColor(getResources().getColor(R.color.item_h1_text_color));
        userInfoContainer.addView(userName, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TextView shareTime = new TextView(context);
        shareTime.setIncludeFontPadding(false);
        shareTime.setId(R.id.id_share_time);
        shareTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11F);
        shareTime.setTextColor(getResources().getColor(R.color.item_h2_text_color));

        LinearLayout.LayoutParams llShareTime = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        llShareTime.topMargin = Util.dipToPixel2(context, 7);
        userInfoContainer.addView(shareTime, llShareTime);
        contentContainer.addView(userInfoLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Util.dipToPixel(context, 40)));
    }

    /**
     * Box around a DashTextView. It starts GONE and nothing in this class shows it, so a caller
     * has to make ideaLayout visible through the public field; onLayout adjusts the shadow only
     * while it is visible.
     */
    private void initIdeaLayout(Context context)
    {
        ideaLayout = new FrameLayout(context);

        DashTextView bookIdea = new DashTextView(context);

        bookIdea.setId(R.id.id_book_idea);
        // The dash lines use share_desc_style3_color at 35% alpha and are drawn only when
        // applyStyle enables them for style 3.
        bookIdea.setLineColor(Util.getAlphaColor(0.35F, getResources().getColor(R.color.share_desc_style3_color)));
        bookIdea.setTextColor(getResources().getColor(R.color.item_h2_text_color));
        bookIdea.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13F);
        // A multiplier of 1.5 gives each line one and a half times its normal height.
        bookIdea.setLineSpacing(0F, 1.5F);
        ideaLayout.addView(bookIdea, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams llIdea = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        llIdea.topMargin = Util.dipToPixel2(context, 20);
        ideaLayout.setVisibility(View.GONE);
        ideaLayout.setClipToPadding(false);
        ideaLayout.setClipChildren(false);
        contentContainer.addView(ideaLayout, llIdea);
    }

    /**
     * Main text of the card; onLayout measures the background shadow from this view's top.
     */
    private void initContentView(Context context)
    {
        contentView = new TextView(context);
        contentView.setTextColor(getResources().getColor(R.color.item_h2_text_color));
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13F);
        contentView.setLineSpacing(0F, 1.5F);

        LinearLayout.LayoutParams llShareContent = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        llShareContent.topMargin = Util.dipToPixel2(context, 20);
        contentContainer.addView(contentView, llShareContent);
    }

    /**
     * Cover on the left, with the name (up to two lines) and the author (one line) to its right,
     * both ending in an ellipsis when cut; top padding of 60 dip and bottom padding of 30 dip
     * separate it from the text and the footer.
     */
    private void initBookInfoLayout(Context context)
    {

        bookInfoLayout = new RelativeLayout(context);

        int topPadding = Util.dipToPixel2(context, 60);
        int bottomPadding = Util.dipToPixel2(context, 30);

        bookInfoLayout.setPadding(0, topPadding, 0, bottomPadding);

        MultiShapeView bookCoverImage = new MultiShapeView(context);
        bookCoverImage.setImageBitmap(VolleyLoader.getInstance().get(getContext(), R.drawable.img_book_cover_default));
        bookCoverImage.setId(R.id.id_book);

        // 47 by 62.67 dip gives the cover a 3:4 shape (47 / 62.67 ≈ 0.75).
        RelativeLayout.LayoutParams rlCoverImage = new RelativeLayout.LayoutParams(Util.dipToPixel(context, 47), Util
                .dipToPixel(context, 62.67F));

        rlCoverImage.rightMargin = Util.dipToPixel2(context, 10);
        bookInfoLayout.addView(bookCoverImage, rlCoverImage);

        TextView bookName = new TextView(context);
        bookName.setIncludeFontPadding(false);
        bookName.setMaxLines(2);
        bookName.setEllipsize(TextUtils.TruncateAt.END);
        bookName.setId(R.id.id_book_name);
        bookName.getPaint().setFakeBoldText(true);
        bookName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13F);
        bookName.setTextColor(getResources().getColor(R.color.item_h1_text_color));

        RelativeLayout.LayoutParams rlBookName = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        rlBookName.addRule(RelativeLayout.RIGHT_OF, bookCoverImage.getId());

        bookInfoLayout.addView(bookName, rlBookName);

        TextView bookAuthor = new TextView(context);
        bookAuthor.setIncludeFontPadding(false);
        bookAuthor.setMaxLines(1);
        bookAuthor.setEllipsize(TextUtils.TruncateAt.END);
        bookAuthor.setId(R.id.id_book_author);
        bookAuthor.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11F);
        bookAuthor.setTextColor(getResources().getColor(R.color.item_h2_text_color));

        RelativeLayout.LayoutParams rlAuthor = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        rlAuthor.addRule(RelativeLayout.RIGHT_OF, bookCoverImage.getId());
        // Placed under the name, so a name that wraps to two lines pushes the author down.
        rlAuthor.addRule(RelativeLayout.BELOW, bookName.getId());
        rlAuthor.topMargin = Util.dipToPixel2(context, 10);
        bookInfoLayout.addView(bookAuthor, rlAuthor);
        contentContainer.addView(bookInfoLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Footer with a dashed divider, a 60 dip square image view (id_iv_qr_code, given no picture
     * here) and two centred captions; applyStyle shows it only when hasLogo is true.
     */
    private void initShareFooter(Context context)
    {
        shareFooterLayout = new LinearLayout(context);
        shareFooterLayout.setOrientation(LinearLayout.VERTICAL);
        shareFooterLayout.setPadding(0, 0, 0, Util.dipToPixel2(context, 35));

        DashLineView dashDivider = new DashLineView(context);
        dashDivider.setId(R.id.id_divider);
        dashDivider.setLineColor(getResources().getColor(R.color.item_h2_text_color));
        shareFooterLayout.addView(dashDivider, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Util.dipToPixel2(context, 1)));

        ImageView qrCodeView = new ImageView(context);
        qrCodeView.setId(R.id.id_iv_qr_code);

        int logoSize = Util.dipToPixel(context, 60);
        LinearLayout.LayoutParams llLogoParams = new LinearLayout.LayoutParams(logoSize, logoSize);

        llLogoParams.topMargin = Util.dipToPixel(context, 35);
        llLogoParams.gravity = Gravity.CENTER_HORIZONTAL;
        shareFooterLayout.addView(qrCodeView, llLogoParams);

        TextView shareTitle = new TextView(context);
        shareTitle.setIncludeFontPadding(false);
        shareTitle.setId(R.id.id_share_title);
        shareTitle.setText(getResources().getString(R.string.share_logo_tip));
        shareTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10F);
        shareTitle.setTextColor(getResources().getColor(R.color.item_h2_text_color));

        LinearLayout.LayoutParams llShareTitle = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        llShareTitle.topMargin = Util.dipToPixel2(context, 10);
        llShareTitle.gravity = Gravity.CENTER_HORIZONTAL;
        shareFooterLayout.addView(shareTitle, llShareTitle);

        TextView shareSummary = new TextView(context);
        shareSummary.setIncludeFontPadding(false);
        shareSummary.setId(R.id.id_share_desc);
        shareSummary.setText(getResources().getString(R.string.share_summary));
        shareSummary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10F);
        shareSummary.setTextColor(getResources().getColor(R.color.item_h3_text_color));

        LinearLayout.LayoutParams llShareSummary = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        llShareSummary.topMargin = Util.dipToPixel2(context, 8);
        llShareSummary.gravity = Gravity.CENTER_HORIZONTAL;
        shareFooterLayout.addView(shareSummary, llShareSummary);
        contentContainer.addView(shareFooterLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * hasLogo controls the footer, and hasComment shows the rating row while hiding the user info
     * row, or the reverse. Colours start from defaults, the switch overrides some of them for
     * styles 0 to 3, and then every child found by id is recoloured. Any other style number keeps
     * the defaults, with no idea background and zero idea padding, while styleDrawable still
     * receives the raw value.
     */
    public void applyStyle(boolean hasLogo, boolean hasComment, boolean noight, int style)
    {
        shareFooterLayout.setVisibility(hasLogo ? View.VISIBLE : View.GONE);
        commentLayout.setVisibility(hasComment ? View.VISIBLE : View.GONE);
        userInfoLayout.setVisibility(hasComment ? View.GONE : View.VISIBLE);
        // With the footer shown, all scroll padding is cleared, including the extra 177 dip at the
        // bottom; a later call with hasLogo false does not put it back.
        if (hasLogo)
        {
            findViewById(R.id.share_book_scroll_layout).setPadding(0, 0, 0, 0);
        }
        Drawable ideaBg = null;
		int horizontalPadding = 0;
		int verticalPadding = 0;
		int dividerColor = getResources().getColor(R.color.item_h2_text_color);
		int ideaColor = getResources().getColor(R.color.item_h1_text_color);
        int bookNameColor = getResources().getColor(R.color.item_h1_text_color);
        // 时间
        int timeColor = getResources().getColor(R.color.item_h2_text_color);
        // 正文
        int contentColor = getResources().getColor(R.color.share_content_style0_color);
        int bookCoverBgColor = getResources().getColor(R.color.item_h1_text_color);
        int bookCoverTitleColor = getResources().getColor(R.color.item_h2_text_color);
        int bookAuthorColor = getResources().getColor(R.color.item_h2_text_color);
        int descriptionColor = getResources().getColor(R.color.item_h3_text_color);
        // Style 1 only changes the idea text colour and keeps zero padding with no idea
        // background. Styles 0 and 2 add a background and padding of 20 and 15 dip. Style 3
        // recolours nearly every element.
        switch (style)
        {
            case 0:
                horizontalPadding = Util.dipToPixel2(getContext(), 20);
                verticalPadding = Util.dipToPixel2(getContext(), 15);
                ideaBg = getResources().getDrawable(R.drawable.share_idea_bg_style0);
                ideaColor = getResources().getColor(R.color.share_idea_style0_color);
                break;
            case 1:
                ideaColor = getResources().getColor(R.color.share_idea_style1_color);
                break;
            case 2:
                horizontalPadding = Util.dipToPixel2(getContext(), 20);
                verticalPadding = Util.dipToPixel2(getContext(), 15);
                ideaBg = getResources().getDrawable(R.drawable.share_idea_bg_style2);
                ideaColor = getResources().getColor(R.color.share_idea_style2_color);
                break;
            case 3:
                bookNameColor = getResources().getColor(R.color.share_book_style3_color);
                timeColor = getResources().getColor(R.color.share_author_style3_color);
                ideaColor = getResources().getColor(R.color.share_idea_style3_color);
                contentColor = getResources().getColor(R.color.share_content_style3_color);
                bookCoverBgColor = getResources().getColor(R.color.share_book_style3_color);
                bookAuthorColor = getResources().getColor(R.color.share_author_style3_color);
                dividerColor = getResources().getColor(R.color.share_title_style3_color);
                bookCoverTitleColor = getResources().getColor(R.color.share_title_style3_color);
                descriptionColor = getResources().getColor(R.color.share_desc_style3_color);
                break;
        }
        styleDrawable.setStyle(style);

        TextView userNameText = (TextView) userInfoLayout.findViewById(R.id.id_user_name);
        userNameText.setTextColor(bookNameColor);

        TextView shareTime = (TextView) userInfoLayout.findViewById(R.id.id_share_time);
        shareTime.setTextColor(timeColor);

        MultiShapeView comShapeImgView = (MultiShapeView) userInfoLayout.findViewById(R.id.id_user_cover);
        // Clears any colour filter on the avatar so it draws untinted.
        comShapeImgView.setColorFilter(null);

        ideaLayout.setBackgroundDrawable(ideaBg);
        ideaLayout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        DashTextView bookIdea = (DashTextView) ideaLayout.findViewById(R.id.id_book_idea);
        bookIdea.setTextColor(ideaColor);
        // The dashed lines under the idea text appear only for style 3.
        bookIdea.setShowLines(style == 3 ? true : false);

        // Only when a style supplies an idea background are that drawable's filter and the idea
        // text paint's filter cleared.
        if (ideaBg != null)
        {
            ideaBg.setColorFilter(null);
            ((DashTextView) ideaLayout.findViewById(R.id.id_book_idea)).getPaint().setColorFilter(null);
        }

        contentView.setTextColor(contentColor);

        TextView bookNameText = (TextView) bookInfoLayout.findViewById(R.id.id_book_name);
        // The book name takes bookCoverBgColor, which is always equal to bookNameColor: both
        // default to item_h1 and style 3 sets both to share_book_style3_color.
        bookNameText.setTextColor(bookCoverBgColor);

        TextView authorText = (TextView) bookInfoLayout.findViewById(R.id.id_book_author);
        authorText.setTextColor(bookAuthorColor);

        MultiShapeView mShapeImgView = (MultiShapeView) bookInfoLayout.findViewById(R.id.id_book);
        mShapeImgView.setColorFilter(null);

        DashLineView dashLineView = (DashLineView) shareFooterLayout.findViewById(R.id.id_divider);
        dashLineView.setLineColor(dividerColor);

        TextView shareTitle = (TextView) shareFooterLayout.findViewById(R.id.id_share_title);
        shareTitle.setTextColor(bookCoverTitleColor);

        TextView description = (TextView) shareFooterLayout.findViewById(R.id.id_share_desc);
        description.setTextColor(descriptionColor);

        // Runs last so its invalidate redraws with all the new colours in place.
        setNight(noight);

    }

    /**
     * Runs after super.onLayout so getTop and getLineCount reflect the new layout, and only while
     * the idea box is visible. The shadow height is contentView's top minus an offset: 10 dip when
     * the idea text wraps past one line, otherwise 6 dip. For example, with a top of 300 px and a
     * 30 px offset, the shadow height is 270.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        if (styleDrawable != null && ideaLayout.getVisibility() == View.VISIBLE)
        {
            int offset;
            if (((TextView) ideaLayout.findViewById(R.id.id_book_idea)).getLineCount() > 1)
                offset = Util.dipToPixel2(getContext(), 10);
            else
                offset = Util.dipToPixel(getContext(), 3 * 2);

            styleDrawable.setShadowHeight(contentView.getTop() - offset);
        }
    }
    /**
	 * @return the styleDrawable
	 */
	public ShareBackgroundDrawable getStyleDrawable() {
		return styleDrawable;
	}
	
    /**
     * Stores the flag, reloads the overlay colour from Util on every call and invalidates so
     * dispatchDraw repaints.
     */
    public void setNight(boolean night)
    {
    	this.night = night;
    	nightPaint.setColor(Util.getNightShadowColor());
        invalidate();
    }

    /**
     * Draws the children first, then, in night mode, paints nightPaint over the container's full
     * measured area so the tint lies on top of them. The width check skips drawing before the
     * first measure.
     */
    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        if (night && contentContainer != null && contentContainer.getMeasuredWidth() > 0)
        {
            Rect r = new Rect();
            ScrollView sv = (ScrollView) findViewById(R.id.share_book_scroll_layout);
            // Shifts the canvas to the container's on-screen position, less the scroll offset, so
            // the overlay follows the card as it scrolls; e.g. container top 0, scroll view top 20
            // and scrollY 100 give a y shift of -80.
            canvas.translate(contentContainer.getLeft(), contentContainer.getTop() + sv.getTop() - sv.getScrollY());
            r.set(0, 0, contentContainer.getMeasuredWidth(), contentContainer.getMeasuredHeight());
            canvas.drawRect(r, nightPaint);
        }
    }

}

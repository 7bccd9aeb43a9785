/*
 * Draws a book cover inside a ring of drop-shadow drawables. onMeasure derives the height from the
 * width using fixed cover ratios. onLayout calls updateBounds, which turns the view size, the clip
 * extents and the shadow flags into a set of cached rectangles, and onDraw then paints its layers
 * onto those rectangles in a fixed back-to-front order. Callers supply the cover bitmap, a
 * placeholder bitmap and the rank, tag, listen and shadow options through setters that mostly
 * store a value and redraw. A cover can fade in: FadeAnimation feeds its progress into
 * setCoverAlpha, which cross-fades the placeholder paint against the cover paint, and reset clears
 * per-book content so the view can be reused.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

public class BookCoverView extends CoverView {

    /**
     * 右阴影宽度
     */
    private static int RIGHT_SHADOW_WIDTH = Util.dipToPixel(PluginRely.getAppContext(), 1.3f);
    /**
     * 底线高度
     */
    private static int BOTTOM_LINE_HEIGHT = Util.dipToPixel(PluginRely.getAppContext(), 0.2f);
    /**
     * TAG_* values pad the tag pill and offset it from the cover's bottom-left corner;
     * LISTEN_ICON_SIZE is the side of the square voice icon drawn in drawTag.
     */
    private static int TAG_PADDING_V = Util.dipToPixel(PluginRely.getAppContext(), 1);
    private static int TAG_PADDING_H = Util.dipToPixel(PluginRely.getAppContext(), 3);
    private static int TAG_MARGIN = Util.dipToPixel(PluginRely.getAppContext(), 4);
    private static int LISTEN_ICON_SIZE = Util.dipToPixel(PluginRely.getAppContext(), 20);

    /**
     * 可听书图标距离顶部height
     */
    private static int LISTEN_ICON_TOP_MARGIN = Util.dipToPixel(PluginRely.getAppContext(), 8);
    /**
     * Fade-in length in milliseconds, passed to FadeAnimation.setDuration.
     */
    private static final int ANIMATION_DURATION = 500;

    /**
     * 图书展示模版
     */
    public static final int MODE_NORMAL = 0;
    /**
     * MODE_SQUARE forces a square measured height unless single-book display is on, and, like
     * MODE_VOICE, lets drawTag show the voice icon in place of the tag text.
     */
    public static final int MODE_SQUARE = 1;
    public static final int MODE_VOICE = 2;

    /**
     * defaultCoverPaint and coverPaint carry the cross-fade alphas set by setCoverAlpha and the
     * pressed tint set by setPressed.
     */
    private Paint defaultCoverPaint;
    private Paint coverPaint;
    private Paint gradientPaint;
    private Paint bottomShadowPaint;
    private Paint bottomLinePaint;
    private Paint tagTextPaint;

    private Resources resources;
    private Drawable rankDrawable;

    /**
     * 四周阴影
     */
    private Drawable leftShadowDrawable;
    private Drawable topShadowDrawable;
    private Drawable rightShadowDrawable;
    private Drawable bottomShadowDrawable;


    private Drawable voiceDrawable;
    private Drawable backgroundDrawable;

    /**
     * 最外层矩形区域(外阴影外)
     */
    private Rect bounds;
    /**
     * 最里层矩形区域（前景图所在区域）
     */
    private Rect coverRect;

    /**
     * 默认图
     */
    private Bitmap defaultCoverBitmap;
    private Bitmap coverBitmap;

    /**
     * SHADOW_* insets are read from dimension resources when the class loads. When a background
     * drawable is present, updateBounds subtracts them from bounds to get coverRect, applying
     * SHADOW_RIGHT only while useShadowMargin is true.
     */
    public static final int SHADOW_RIGHT = PluginRely.getAppContext().getResources()
            .getDimensionPixelSize(R.dimen.item_book_shadow_r);
    /**
     * 左右阴影大小
     */
    public static final int SHADOW_LEFT_RIGHT = PluginRely.getAppContext().getResources()
            .getDimensionPixelSize(R.dimen.item_book_shadow_lr);
    /**
     * 头部shadow大小
     */
    public static final int SHADOW_TOP = PluginRely.getAppContext().getResources()
            .getDimensionPixelSize(R.dimen.item_book_shadow_top);
    /**
     * bottom shadow大小
     */
    public static final int SHADOW_BOTTOM = PluginRely.getAppContext().getResources()
            .getDimensionPixelSize(R.dimen.item_book_shadow_bottom);

    /**
     * Also gates the placeholder during a fade in drawDefaultCover.
     */
    private boolean showGradient = true;

    /**
     * Set together by setShadow. updateBounds reads them to size their rectangles, and the draw
     * methods read them to decide whether to paint.
     */
    private boolean hasLeftShadow;
    private boolean hasRightShadow;
    private boolean hasBottomShade;
    private boolean hasBottomLine;
    /**
     * 展示模版
     */
    private int mode = MODE_NORMAL;
    /**
     * 可听文字图标
     */
    private boolean needVoice = true;
    /**
     * 单书展示
     */
    private boolean singleBook = false;
    /**
     * 是否使用阴影模版
     */
    private boolean useShadowMargin = true;
    /**
     * 左阴影图
     */
    private Bitmap leftShadowBitmap;

    /**
     * Filled by updateBounds on each layout and reused by the draw calls, so drawing allocates no
     * rectangles.
     */
    private RectF defaultCoverRect;
    private RectF rightShadowRect;
    private RectF leftShadowRect;
    private RectF bottomShadeRect;
    private RectF bottomLineRect;

    /**
     * 右上角排名图标尺寸
     */
    private int rankWidth;
    private int rankHeight;
    private int rankRightMargin;

    private Drawable listenDrawable;
    private boolean bookCanListen;

    /**
     * True between the animation listener's start and end callbacks; onDetachedFromWindow checks
     * it before cancelling.
     */
    private boolean animating = false;
    private FadeAnimation fadeAnimation;
    /**
     * Cover opacity from 0 to 1: 0 after reset, and 1 after a plain setImageBitmap or a cancelled
     * fade.
     */
    private float coverAlpha;

    /**
     * Radial gradient geometry is refreshed by updateBounds and the colors are set in init.
     * radialGradient is built from these values on the first draw that needs it and is then
     * reused.
     */
    float gradientCenterX;
    float gradientCenterY;
    float gradientRadius;
    int gradientStartColor;
    int gradientEndColor;
    private RadialGradient radialGradient;

    private Drawable tagBackground;
    private Rect tagRect;
    private Rect rankRect;
    private int tagTextX;
    private int tagTextY;
    private String tagText;

    public BookCoverView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * When true, updateBounds widens bounds past the view by leftClip on the left and by rightClip
     * on the right.
     */
    private boolean allowClip;
    private int leftClip;
    private int rightClip;

    public boolean getAllowClip() {
        return allowClip;
    }

    public void setAllowClip(boolean allowClip) {
        this.allowClip = allowClip;
    }

    public int getLeftClip() {
        return leftClip;
    }

    /**
     * Also turns on allowClip. The new extent reaches bounds only when updateBounds runs on the
     * next layout.
     */
    public void setLeftClip(int leftClip) {
        this.leftClip = leftClip;
        allowClip = true;
        invalidate();
    }

    public int getRightClip() {
        return rightClip;
    }

    public void setRightClip(int rightClip) {
        this.rightClip = rightClip;
        allowClip = true;
        invalidate();
    }

    public BookCoverView(Context context) {
        this(context, null);
    }

    public BookCoverView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Has effect only in MODE_VOICE or MODE_SQUARE, where it chooses the voice icon over the tag
     * text.
     */
    public void setNeedVoice(boolean needVoice) {
        this.needVoice = needVoice;
        invalidate();
    }

    /**
     * Creates the paints, drawables, placeholder bitmaps and empty rectangles once per view, so
     * the layout and draw paths only change existing objects.
     */
    private void init() {

        resources = getResources();
        coverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        defaultCoverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bottomShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bottomLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        tagTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tagTextPaint.setTextSize(Util.dipToPixel(getContext(), 10));
        tagTextPaint.setColor(resources.getColor(R.color.item_book_tv_tag_operation_color));
        // Pill background for the tag text, with a zero-width border so only the fill shows.
        tagBackground = createRoundRectDrawable(0, resources.getColor(R.color.transparent),
                resources.getDimensionPixelSize(R.dimen.round_corner_radius_2), Color.parseColor("#CCE8554D"));
        // The cast expects this resource to be a BitmapDrawable. Its bitmap stays the placeholder
        // until setImageDefault replaces it.
        BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.cover_default);
        if (drawable != null) {
            defaultCoverBitmap = drawable.getBitmap();
        }

        BitmapDrawable drawable1 = (BitmapDrawable) getResources().getDrawable(R.drawable.book_left_shadow);
        if (drawable1 != null) {
            leftShadowBitmap = drawable1.getBitmap();
        }

        backgroundDrawable = getResources().getDrawable(R.drawable.base_shadow_bg);
        leftShadowDrawable = getResources().getDrawable(R.drawable.book_shadow_left);
        topShadowDrawable = getResources().getDrawable(R.drawable.book_shadow_top);
        rightShadowDrawable = getResources().getDrawable(R.drawable.book_shadow_right);
        bottomShadowDrawable = getResources().getDrawable(R.drawable.book_shadow_bottom);
        listenDrawable = getResources().getDrawable(R.drawable.ic_can_listen);
        voiceDrawable = getResources().getDrawable(R.drawable.cover_voice);

        bottomLinePaint.setColor(resources.getColor(R.color.color_book_bottom_line));
        bottomShadowPaint.setColor(resources.getColor(R.color.color_book_bottom_shadow));

        bounds = new Rect();
        coverRect = new Rect();

        defaultCoverRect = new RectF();
        rightShadowRect = new RectF();
        leftShadowRect = new RectF();
        bottomShadeRect = new RectF();
        bottomLineRect = new RectF();
        tagRect = new Rect();
        rankRect = new Rect();


        gradientStartColor = resources.getColor(R.color.item_book_cover_gradient_start_color);
        gradientEndColor = resources.getColor(R.color.item_book_cover_gradient_end_color);

        rankWidth = getResources().getDimensionPixelSize(R.dimen.item_book_horizontal_iv_rank_width);
        rankHeight = getResources().getDimensionPixelSize(R.dimen.item_book_horizontal_iv_rank_height);
        rankRightMargin = getResources().getDimensionPixelSize(R.dimen.item_book_horizontal_iv_rank_right_margin);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // An exact height from the parent is kept unless the view is in square mode; otherwise the
        // height is derived from the width.
        if (heightMode != MeasureSpec.EXACTLY || mode == MODE_SQUARE) {

        if(singleBook){
            // Single-book ratio: a width of 970 gives a height of 1240.
            heightSize = 1240 * widthSize / 970;
        }else {
            // With the shadow margin, the width counts as 860 + 60 units, so a width of 460 gives
            // 1240 * 460 / 920 = 620. With hasBottomShade the width is first cut to four fifths,
            // so 460 becomes 368 and the height becomes 496.
            heightSize = hasBottomShade ? (1240 * (widthSize * 4 / 5)) / (useShadowMargin ? 860 + 60 : 860) : (1240 * widthSize / (useShadowMargin ? 860 + 60 : 860));
            if (mode == MODE_SQUARE) {
                // Square mode overrides the ratio, but only outside single-book display.
                heightSize = widthSize;
            }
        }
        }
        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * Calls super.requestLayout directly because this class overrides requestLayout with an empty
     * body.
     */
    public void setIsSingleBook(boolean singleBook) {
        this.singleBook = singleBook;
        super.requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Recomputes every drawing rectangle from the laid-out size before any draw uses them.
        updateBounds(getWidth(), getHeight());

        // The icon's bounds are assigned only here, at its intrinsic size, at the cover's left
        // edge and LISTEN_ICON_TOP_MARGIN below its top. bookCanListen must already be true when
        // layout runs.
        if (listenDrawable != null && bookCanListen) {
            listenDrawable.setBounds(coverRect.left, coverRect.top + LISTEN_ICON_TOP_MARGIN, coverRect.left + listenDrawable.getIntrinsicWidth(), coverRect.top + LISTEN_ICON_TOP_MARGIN + listenDrawable.getIntrinsicHeight());
        }
    }

    /**
     * 画听书icon
     *
     * @param canvas
     */
    public void drawListenIcon(Canvas canvas) {
        // Relies on the bounds set in onLayout.
        if (bookCanListen && listenDrawable != null) {
            listenDrawable.draw(canvas);
        }
    }

    public boolean getBookCanListen() {
        return bookCanListen;
    }

    /**
     * Changes both the measured height ratio and the right inset in updateBounds, hence the
     * super.requestLayout call.
     */
    public void setUseShadowMargin(boolean useShadowMargin) {
        this.useShadowMargin = useShadowMargin;
        super.requestLayout();
    }

    /**
     * 计算各绘制区域
     */
    private void updateBounds(int width, int height) {
        // leftClip is subtracted, so a positive value extends the area to the left of the view's
        // origin.
        if (allowClip) {
            bounds.set(0 - leftClip, 0, width + rightClip, height);
        } else {
            bounds.set(0, 0, width, height);
        }
        // Without a background drawable, the cover fills the whole bounds and the side and top
        // shadow drawables get zero-size strips.
        if (backgroundDrawable == null) {
            coverRect.set(bounds);
        } else {
            coverRect.set(bounds.left + SHADOW_LEFT_RIGHT, bounds.top + SHADOW_TOP,
                    bounds.right - (useShadowMargin ? BookCoverView.SHADOW_RIGHT : 0),
                    bounds.bottom - SHADOW_BOTTOM);
        }

        boolean bottomShade = hasBottomShade;
        boolean bottomLine = hasBottomLine;

        // The right shadow width is taken out of the cover area first. rightShadowRect below then
        // lies inside the reduced coverRect.
        if (hasRightShadow) {
            coverRect.right -= RIGHT_SHADOW_WIDTH;
        }
        // The shade's top edge is computed from coverRect.bottom itself, not from its height: a
        // bottom of 190 puts the top at 160.
        if (bottomShade) {
            //封面底部阴影区域
            bottomShadeRect.set(coverRect.left, (coverRect.bottom * 16 / 19), coverRect.right, coverRect.bottom);
        }
        // The left shadow covers the leftmost tenth of the cover width, for example 23 px of a 230
        // px cover.
        if (hasLeftShadow) {
            leftShadowRect.set(coverRect.left, coverRect.top, coverRect.left + coverRect.width() / 10, coverRect.bottom);
        }

        if (hasRightShadow) {
            rightShadowRect.set(coverRect.right - RIGHT_SHADOW_WIDTH, coverRect.top, coverRect.right, coverRect.bottom);
        }
        if (bottomLine) {
            bottomLineRect.set(coverRect.left, coverRect.bottom - BOTTOM_LINE_HEIGHT, coverRect.right, coverRect.bottom);
        }


        //计算默认图片区域
        int defaultCoverWidth = coverRect.width() * 15 / 23;
        // The placeholder is centred and sized at 15/23 of the cover width and 20/31 of its
        // height, so a 230 x 310 cover gives a 150 x 200 placeholder.
        int defaultCoverHeight = coverRect.height() * 20 / 31;
        defaultCoverRect.set(coverRect.centerX() - defaultCoverWidth / 2, coverRect.centerY() - defaultCoverHeight / 2,
                coverRect.centerX() + defaultCoverWidth / 2, coverRect.centerY() + defaultCoverHeight / 2);

        //渐变
        gradientCenterX = coverRect.width() * 0.3f;
        // Both centre coordinates scale with the width. The radius is the distance from this
        // centre to the point (cover width, cover height).
        gradientCenterY = coverRect.width() * 0.275f;
        gradientRadius = (float) Math.sqrt((coverRect.width() - gradientCenterX) * (coverRect.width() - gradientCenterX) +
                (coverRect.height() - gradientCenterY) * (coverRect.height() - gradientCenterY));
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Layers are painted back to front: shadows, placeholder, cover, gradient overlay, rank
        // badge, tag or voice icon, right shadow strip, bottom line, and finally the listen icon
        // on top.
        drawShadows(canvas);
        drawDefaultCover(canvas);
        drawCover(canvas);
        drawGradient(canvas);
        drawRank(canvas);
        drawTag(canvas);
        drawEmpty(canvas);
        drawRightShadow(canvas);
        drawBottomLine(canvas);
        drawListenIcon(canvas);
    }

    /**
     * 画四周阴影
     *
     * @param canvas
     */
    private void drawShadows(Canvas canvas) {
        //左阴影
        leftShadowDrawable.setBounds(bounds.left, coverRect.top, coverRect.left, coverRect.bottom);
        leftShadowDrawable.draw(canvas);

        //头阴影
        topShadowDrawable.setBounds(bounds.left, bounds.top, bounds.right, coverRect.top);
        topShadowDrawable.draw(canvas);

        //右阴影
        rightShadowDrawable.setBounds(coverRect.right, coverRect.top, bounds.right, coverRect.bottom);
        rightShadowDrawable.draw(canvas);

        //底阴影
        bottomShadowDrawable.setBounds(bounds.left, coverRect.bottom, bounds.right, bounds.bottom);
        // The top and bottom strips span the whole bounds width, covering the corners that the
        // side strips leave out.
        bottomShadowDrawable.draw(canvas);
    }

    @Override
    public void setBackground(Drawable drawable) {
        // Only stored here. Whether coverRect is inset for shadows changes on the next
        // updateBounds.
        backgroundDrawable = drawable;
        invalidate();
    }

    /**
     * 画默认图
     *
     * @param canvas 画布
     */
    private void drawDefaultCover(Canvas canvas) {
        // The placeholder shows when there is no cover, or while a cover is still fading in (alpha
        // below 1) and the gradient is enabled.
        if (coverBitmap == null || (defaultCoverBitmap != null && coverAlpha != 1f && showGradient)) {
            if (coverBitmap == null) {
                // Without a cover, full placeholder opacity is restored, undoing any partial alpha
                // left by an earlier fade.
                defaultCoverPaint.setAlpha(255);
            }
            if (defaultCoverBitmap != null) {
                canvas.drawBitmap(defaultCoverBitmap, null, defaultCoverRect, defaultCoverPaint);
            }
        }
    }


    /**
     * 画封面及左侧阴影
     *
     * @param canvas 画布
     */
    private void drawCover(Canvas canvas) {
        // A recycled bitmap cannot be drawn, so such a cover is skipped along with its left
        // shadow.
        if (coverBitmap == null || coverBitmap.isRecycled()) {
            return;
        }
        // The bitmap is scaled to fill coverRect, and coverPaint carries the fade alpha.
        canvas.drawBitmap(coverBitmap, null, coverRect, coverPaint);
        drawLeftShadow(canvas);
    }

    private void drawGradient(Canvas canvas) {
        // The radius is zero before updateBounds has run, or when it saw an empty size.
        if (showGradient && gradientRadius > 0) {
            // Built on the first qualifying draw and kept on gradientPaint for later draws.
            if (radialGradient == null) {
                radialGradient = new RadialGradient(gradientCenterX, gradientCenterY, gradientRadius, gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP);
                gradientPaint.setShader(radialGradient);
            }
            canvas.drawRect(coverRect, gradientPaint);
        }
    }


    /**
     * 画右上角排名角标
     *
     * @param canvas
     */
    private void drawRank(Canvas canvas) {
        if (rankDrawable == null) return;
        // The badge sits flush with the cover's top edge, rankRightMargin in from its right edge.
        rankRect.set(coverRect.right - rankRightMargin - rankWidth, coverRect.top, coverRect.right - rankRightMargin, coverRect.top + rankHeight);
        rankDrawable.setBounds(rankRect);
        rankDrawable.draw(canvas);
    }

    /**
     * 作品标签及声音图标
     *
     * @param canvas
     */
    private void drawTag(Canvas canvas) {
        // In voice or square mode, the voice icon takes the bottom-left slot and the tag text is
        // not drawn.
        if ((mode == MODE_VOICE || mode == MODE_SQUARE)
                && needVoice) {
            voiceDrawable.setBounds(coverRect.left + TAG_MARGIN, coverRect.bottom - TAG_MARGIN - LISTEN_ICON_SIZE, coverRect.left + TAG_MARGIN + LISTEN_ICON_SIZE, coverRect.bottom - TAG_MARGIN);
            voiceDrawable.draw(canvas);
            return;
        }

        if (TextUtils.isEmpty(tagText))
            return;
        // Pill height is the font's ascent-to-descent span plus vertical padding on both sides.
        // Pill width is the measured text plus horizontal padding on both sides.
        int rectHeight = TAG_PADDING_V * 2 + (int) (tagTextPaint.getFontMetrics().descent - tagTextPaint.getFontMetrics().ascent);
        int rectWidth = TAG_PADDING_H * 2 + (int) tagTextPaint.measureText(tagText);
        tagRect.set(coverRect.left + TAG_MARGIN, coverRect.bottom - TAG_MARGIN - rectHeight, coverRect.left + TAG_MARGIN + rectWidth, coverRect.bottom - TAG_MARGIN);
        // Subtracting the mean of the font's top and bottom centres the glyph box on the pill's
        // vertical centre.
        tagTextY = (int) (tagRect.centerY() - (tagTextPaint.getFontMetrics().top + tagTextPaint.getFontMetrics().bottom) / 2);
        tagTextX = tagRect.centerX() - (int) tagTextPaint.measureText(tagText) / 2;

        tagBackground.setBounds(tagRect);
        tagBackground.draw(canvas);
        canvas.drawText(tagText, tagTextX, tagTextY, tagTextPaint);
    }


    private void drawEmpty(Canvas canvas) {
    }

    /**
     * Shorthand that keeps the gradient on.
     */
    public void setShadow(boolean hasLeft, boolean hasRight, boolean hasBottomShade, boolean hasBottomLine) {
        setShadow(hasLeft, hasRight, hasBottomShade, hasBottomLine, true);
    }

    /**
     * Only redraws. The rectangles for these flags are computed in updateBounds on layout, and
     * hasBottomShade also changes the measured height.
     */
    public void setShadow(boolean hasLeft, boolean hasRight, boolean hasBottomShade, boolean hasBottomLine, boolean showGradient) {
        this.hasLeftShadow = hasLeft;
        this.hasRightShadow = hasRight;
        this.hasBottomShade = hasBottomShade;
        this.hasBottomLine = hasBottomLine;

        this.showGradient = showGradient;
        invalidate();
    }

    private void drawLeftShadow(Canvas canvas) {
        if (hasLeftShadow) {
            if (leftShadowBitmap != null) {
                // Stretched over leftShadowRect and drawn with no paint, so the cover's fade alpha
                // does not apply to it.
                canvas.drawBitmap(leftShadowBitmap, null, leftShadowRect, null);
            }
        }
    }

    private void drawRightShadow(Canvas canvas) {
        if (hasRightShadow) {
            // The right strip reuses the bottom shadow color.
            canvas.drawRect(rightShadowRect, bottomShadowPaint);
        }
    }

    private void drawBottomLine(Canvas canvas) {
        if (hasBottomLine) {
            canvas.drawRect(bottomLineRect, bottomLinePaint);
        }
    }

    @Override
    public void setImageDefault(final BitmapDrawable drawable) {
        // A null drawable clears the placeholder, after which drawDefaultCover draws nothing.
        if (drawable != null) {
            defaultCoverBitmap = drawable.getBitmap();
        } else {
            defaultCoverBitmap = null;
        }
        invalidate();
    }

    @Override
    public void setImageDefault(Bitmap bitmap) {
        defaultCoverBitmap = bitmap;
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap, false);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap, boolean fade) {
        // With fade, the animation drives the cover alpha from 0 to 1 over ANIMATION_DURATION.
        // Without it, the cover is shown at full opacity at once.
        coverBitmap = bitmap;
        if (fade) {
            startFadeAnimation();
        } else {
            setCoverAlpha(1);
            invalidate();
        }
    }

    public void setTagText(boolean showTag, String tagText) {

        // An empty text hides the tag even when showTag is true.
        if (showTag && !TextUtils.isEmpty(tagText)) {
            this.tagText = tagText;
        } else {
            this.tagText = null;
        }
        invalidate();
    }

    public void setRankIcon(boolean showIcon, int rank) {
        if (showIcon) {
            // Any rank other than 1, 2 or 3 shows the rank-1 icon.
            rankDrawable = getRankDrawable(rank);
        } else {
            rankDrawable = null;
        }

        invalidate();
    }

    @Override
    public void reset() {
        // Clears per-book content for reuse. Alpha 0 makes the placeholder fully opaque and the
        // cover transparent until the next setImageBitmap.
        coverBitmap = null;
        rankDrawable = null;
        tagText = null;
        clearAnimation();
        setCoverAlpha(0f);
    }

    private void setCoverAlpha(float alpha) {
        // Cross-fades the two layers: at alpha 0.4 the placeholder paint gets 153 and the cover
        // paint gets 102, out of 255.
        this.coverAlpha = alpha;
        defaultCoverPaint.setAlpha((int) (255 * (1 - alpha)));
        coverPaint.setAlpha((int) (255 * alpha));
        invalidate();
    }

    public void cancelAnimation() {
        if (fadeAnimation != null) {
            // FadeAnimation.cancel also snaps the cover to full opacity.
            fadeAnimation.cancel();
            fadeAnimation = null;
        }
    }

    public void startFadeAnimation() {
        // Any fade in progress is cancelled first, which sets full opacity before the new
        // animation starts again from zero.
        cancelAnimation();
        fadeAnimation = new FadeAnimation();
        fadeAnimation.setDuration(ANIMATION_DURATION);
        fadeAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        startAnimation(fadeAnimation);
    }

    @Override
    public void requestLayout() {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling leaves the cover at full opacity.
        if (animating && fadeAnimation != null) {
            fadeAnimation.cancel();
        }
    }

    /**
     * Applies no transformation of its own; its interpolated progress is used only as the cover
     * alpha.
     */
    protected class FadeAnimation extends Animation {
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // The listener keeps animating in step with the animation, so onDetachedFromWindow
            // knows whether a fade is running.
            setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // interpolatedTime runs from 0 to 1 along the accelerate-decelerate curve and becomes
            // the cover alpha.
            setCoverAlpha(interpolatedTime);
        }

        @Override
        public void cancel() {
            super.cancel();
            setCoverAlpha(1f);
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
        // forceLayout marks the view for re-measuring on the next layout pass, since mode changes
        // the measured height.
        forceLayout();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // pressEffect comes from CoverView. When it is set, both cover paints get the pressed
        // color laid over their drawn pixels with SRC_ATOP.
        if (pressEffect) {
            if (pressed) {
                coverPaint.setColorFilter(new PorterDuffColorFilter(resources.getColor(R.color.item_pressed_color)
                        , PorterDuff.Mode.SRC_ATOP));
                defaultCoverPaint.setColorFilter(new PorterDuffColorFilter(resources.getColor(R.color.item_pressed_color)
                        , PorterDuff.Mode.SRC_ATOP));
            } else {
                coverPaint.setColorFilter(null);
                defaultCoverPaint.setColorFilter(null);
            }
            invalidate();
        }
    }

    public Bitmap getCoverBitmap() {
        return coverBitmap;
    }

    public Drawable createRoundRectDrawable(int borderWidth, int borderColor, float radius, int color) {
        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setShape(GradientDrawable.RECTANGLE);
        normalDrawable.setCornerRadius(radius);
        normalDrawable.setColor(color);
        normalDrawable.setStroke(borderWidth, borderColor);
        return normalDrawable;
    }

    /**
     * Ranks 1 to 3 map to their own icons; every other value, including 0 and negative values,
     * falls back to the rank-1 icon.
     */
    public Drawable getRankDrawable(int rank) {
        Drawable drawable;
        switch (rank) {
            case 1:
                drawable = PluginRely.getAppContext().getResources().getDrawable(R.drawable.icon_rank_1);
                break;
            case 2:
                drawable = PluginRely.getAppContext().getResources().getDrawable(R.drawable.icon_rank_2);
                break;
            case 3:
                drawable = PluginRely.getAppContext().getResources().getDrawable(R.drawable.icon_rank_3);
                break;
            default:
                drawable = PluginRely.getAppContext().getResources().getDrawable(R.drawable.icon_rank_1);
                break;
        }
        return drawable;
    }

    public void setBookCanListen(boolean bookCanListen) {
        this.bookCanListen = bookCanListen;
        // Only redraws; the listen icon's bounds are set in onLayout.
        postRefresh();
    }

    private void postRefresh() {
        // On API 16 and up, the redraw is scheduled for the next animation frame; older versions
        // invalidate directly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            postInvalidateOnAnimation();
        } else {
            invalidate();
        }
    }
}

/*
 * Paints one bookshelf book cover as a layered Android drawable. The layers are a downloaded cover
 * or a placeholder bitmap with a format label and the wrapped title, a download overlay driven by
 * bookItem, corner tag bitmaps, an audio icon or animation, and edge shading in compact mode.
 * layoutCover fixes the bounds, centre and audio-icon rectangle, and setCompact picks the reduced
 * sizes and the 0.6 scale. The lazy init helpers freeze their sizes the first time they run, so
 * setCompact and layoutCover need to come before the first draw. draw and renderToBitmap call the
 * same painters in a fixed order, so each later layer paints over the earlier ones.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.item.BookStatus;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.Util;

/**
 * Paints everything itself rather than relying on the inherited bitmap. setAlpha is ignored, so
 * fading goes through the public alpha field. The intrinsic and minimum sizes come from the
 * placeholder cover.
 */
public class BookCoverDrawable extends BitmapDrawable {
    private Context context;
    private Paint coverPaint;
    private Bitmap defaultCover;
    private Bitmap serialBitmap;
    private Bitmap recommendBitmap;
    private Bitmap limitFreeBitmap;
    private Bitmap priceRemindBitmap;
    private ColorFilter colorFilter;
    private TextPaint nameTextPaint;
    private TextPaint typeTextPaint;
    private TextPaint extraTextPaint;
    private Paint backgroundPaint;
    private Paint arcPaint;
    private Paint progressPaint;
    private Rect tagRect;
    private Rect badgeRect;
    private Rect labelRect;
    private Rect voiceRect;
    private Rect boundsRect;
    private RectF voiceRectF;
    /**
     * Null means no usable cover bitmap. drawTitle only renders the book name in that state, so
     * setting a real cover hides the drawn title.
     */
    private BitmapDrawable coverDrawable;
	/**
	 * Built once from the format type and author on the first placeholder draw. Later changes to
	 * formatType do not rebuild it.
	 */
	private String typeLabel;
	public int coverWidth=90;
	public int coverHeight=120;

    /**
     * Reused by drawProgress on every frame instead of allocating new rectangles.
     */
    private Rect scratchRect = new Rect();
    private RectF scratchRectF = new RectF();
    private int mediaType;
    private boolean hasSerial;
    private boolean limitFree;
    private boolean priceRemind;
    private Paint overlayPaint;

    /**
     * These sizes are converted from dp or sp to pixels once, when the class loads, using the
     * application instance. They stay fixed for the life of the process.
     */
    public static final int thinLineWidth = Util.dipToPixel(IreaderApplication.getInstance(), 0.7f);
    public static final int dividerGap = Util.dipToPixel(IreaderApplication.getInstance(), 2);
    public static final int smallMargin = Util.dipToPixel(IreaderApplication.getInstance(), 6);
    public static final int largeMargin = Util.dipToPixel(IreaderApplication.getInstance(), 10);
    public static final int smallBoxSize = Util.dipToPixel2(IreaderApplication.getInstance(), 15);
    public static final int largeBoxSize = Util.dipToPixel2(IreaderApplication.getInstance(), 24);
    public static final int titleTextSize = Util.sp2px(IreaderApplication.getInstance(), 13);
    public static final int typeTextSize = Util.sp2px(IreaderApplication.getInstance(), 11);
    public static final int smallStrokeWidth = Util.dipToPixel2(IreaderApplication.getInstance(), 1);
    public static final int strokeWidth = Util.dipToPixel2(IreaderApplication.getInstance(), 2);
    public static final int progressRadius = Util.dipToPixel2(IreaderApplication.getInstance(), 17);
    public static final int hairlineWidth = Util.dipToPixel2(IreaderApplication.getInstance(), 1);
    public static final int smallInset = Util.dipToPixel2(IreaderApplication.getInstance(), 5);
    public static final int mediumInset = Util.dipToPixel2(IreaderApplication.getInstance(), 12);
    public static final int mediumSpacing = Util.dipToPixel2(IreaderApplication.getInstance(), 10);
    public static final int compactSpacing = Util.dipToPixel2(IreaderApplication.getInstance(), 6);
    private static final int tagMargin = Util.dipToPixel2(IreaderApplication.getInstance(), 5);
    public static final int narrowInset = Util.dipToPixel2(IreaderApplication.getInstance(), 4);
    public static final int voiceIconSize = Util.dipToPixel2(IreaderApplication.getInstance(), 20);
    public static final int voiceIconOffset = Util.dipToPixel2(IreaderApplication.getInstance(), 3);
    public static final int typeLineLength = Util.dipToPixel2(IreaderApplication.getInstance(), 4);
    public static final int progressInnerRadius = Util.dipToPixel2(IreaderApplication.getInstance(), 3);
    public static final int arrowSize = Util.dipToPixel2(IreaderApplication.getInstance(), 11);
    public String extraTag;
	
    public BookStatus bookItem;
    /**
     * Opacity of the real cover, from 0 to 1. drawCover clamps values above 1. Below 1 the
     * placeholder is drawn underneath, so the cover fades in over it.
     */
    public float alpha;
    public int loadState = 0;
    public int selectionState=0;
    /**
     * A value of 1 suppresses the serial tag even when hasSerial is true.
     */
    public int serialState;
    private boolean showImageStatus;
    public int extraIndex;
    private int formatType;
    public String bookTitle;
    private int titleTextSizePx;
    private int textLeft;
    private String author;
    private int textTopPadding;
    private int textRight;
    private String coverTag;
    private boolean recommended;
    private int centerX;
    private int centerY;
    private GradientDrawable progressDrawable;
    private AddLocalBookDrawable statusBadge;
    private int progressRadiusPx;
    private int progressInnerOffset;
    private int checkWidth;
    private int progressStrokeWidth;
    /**
     * Set by setCompact and applied to the audio-icon geometry in layoutCover and to the voice
     * animator.
     */
    private float scale = 1.0f;
    /**
     * The compact-mode edge shading uses these two sizes. Strips are innerShaderWidth thick, and
     * the side strips reach innerShaderOverlap beyond the top and bottom edges.
     */
    public static final int innerShaderWidth = Util.dipToPixel2(APP.getAppContext(), 2);
    private Bitmap innerShaderLeft;
    private Bitmap innerShaderRight;
    private Bitmap innerShaderTop;
    private Bitmap innerShaderBottom;
    public static final int innerShaderOverlap = Util.dipToPixel2(APP.getAppContext(), 4);
    private Rect innerShaderRect = new Rect();
    private int shadowOffset;
    private boolean voiceActive;
    private boolean recommendFlag;

    public void setRecommended(boolean mRecommended) {
        recommended = mRecommended;
    }

    public void setRecommendFlag(boolean recommendFlag) {
        this.recommendFlag=recommendFlag;
    }
    private int drawFlags;

    private app.evnelix.RecVoiceDrawable evneLix;
    private Path clipPath;
    private Paint voicePaint;

    /**
     * Leaves the title, cover and flags unset, so only the layers whose own conditions hold will
     * draw. init still runs, because drawCover and drawGlow need the paints it creates.
     */
    public BookCoverDrawable(Context context) {
        this.context = context;
        init(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Stores all cover data before init runs. The only bitmap given here becomes the placeholder,
     * and the real cover arrives later through setCoverBitmap.
     */
    public BookCoverDrawable(Context context, String bookName, String author, Bitmap cover, BookStatus bookItem, boolean allowSerialUpdate,
                             boolean hasSerial, byte mediaType, int formatType, int serialState, int extraIndex, String extraTag, boolean showImageStatus) {
        this.context = context;
        this.bookItem = bookItem;
        this.hasSerial = hasSerial;
        bookTitle = bookName;
        this.author = author;
        this.mediaType = mediaType;
        this.formatType = formatType;
        defaultCover = cover;
        this.serialState = serialState;
        this.extraIndex = extraIndex;
        this.extraTag = extraTag;
        this.showImageStatus = showImageStatus;
        init(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Delegates with serialState and extraIndex set to 0. Since serialState is not 1, the serial
     * tag then depends on hasSerial alone.
     */
    public BookCoverDrawable(Context context, String bookName, String author, Bitmap cover, BookStatus bookItem, boolean allowSerialUpdate,
                             boolean hasSerial, byte mediaType, int formatType, boolean showImageStatus) {
        this(context, bookName, author, cover, bookItem, allowSerialUpdate, hasSerial, mediaType, formatType, 0, 0, "", showImageStatus);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public void setImageStatus(BookImageView.ImageStatus status) {
        this.imageStatus = status;
    }

    public void setCoverTag(String tag) {
        coverTag = tag;
    }

    /**
     * Always drops the previous cover first. A recycled bitmap therefore leaves coverDrawable
     * null, which brings back the placeholder and the drawn title.
     */
    public void setCoverBitmap(Bitmap cover) {
        coverDrawable = null;
        if(!BitmapUtil2.isRecycled(cover)) {
            coverDrawable = new BitmapDrawable(cover);
        }
    }

    private BookImageView.ImageStatus imageStatus = BookImageView.ImageStatus.Normal;

    /**
     * Creates the cover paint with dithering and bitmap filtering for scaled drawing. It also sets
     * up the glow gradient colours, which run from fully transparent to a faint dark tint, and
     * starts the cover fully opaque.
     */
    private void init(Context context) {
        coverPaint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        glowPaint = new Paint();
        glowStartColor = 0;
        glowEndColor = 0x1E000000;
        alpha = 1.0f;
    }

    /**
     * Must run before drawing and before setVoiceAnimation. The centre it stores positions the
     * progress circle, and voiceRect is only built here.
     */
    public void layoutCover(int l, int t, int r, int b) {
        setBounds(l, t, r, b);
        centerX = getBounds().centerX();
        centerY = getBounds().centerY();
        boundsRect = new Rect(l, t, r, b);
        // Only these two format codes get an audio icon. drawVoice checks the same values, so
        // voiceRect exists whenever it is used.
        if(formatType == 26 || formatType == 27) {
            voiceRect = new Rect(l, (int) (b - voiceIconSize * scale),
                    (int) (l + voiceIconSize * scale), b);
            // The icon square sits in the bottom-left corner and is then nudged right and up. For
            // example, with l=0, b=160, an icon size of 20 px and an offset of 3 px at scale 1,
            // the rect goes from (0,140,20,160) to (3,137,23,157).
            voiceRect.offset((int) (voiceIconOffset * scale), (int) (-voiceIconOffset * scale));
            voiceRectF = new RectF(voiceRect);
            shadowOffset = (int) (Util.dipToPixel2(IreaderApplication.getInstance(), 2) * scale);
            voicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            voicePaint.setColor(Color.BLACK);
            voicePaint.setDither(true);
        }
    }

    /**
     * Runs once. Its results depend on compact and on the current bounds right edge, so calling
     * setCompact or layoutCover afterwards does not change the title layout.
     */
    private void initNameText() {
        if(nameTextPaint != null) return;
        if(compact) {
            titleTextSizePx = titleTextSize >> 1;
            textLeft = smallBoxSize >> 1;
            textTopPadding = largeBoxSize >> 1;
            // textRight is an absolute x limit that drawTitle compares with the running line
            // width. For example, right=180 with textLeft=15 gives 180 - 75/3 = 155.
            textRight = getBounds().right - textLeft * 5 / 3;
        } else {
            titleTextSizePx = titleTextSize;
            textLeft = smallBoxSize;
            textTopPadding = largeBoxSize;
            textRight = getBounds().right - textLeft * 5 / 3;
        }
        nameTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        nameTextPaint.setTextSize(titleTextSizePx);
        nameTextPaint.setColor(context.getResources().getColor(R.color.color_book_name_color));
    }

    /**
     * Compact mode halves both the text size and the stroke width. That stroke width is also used
     * for the divider lines beside the label.
     */
    private void initTypeText() {
        if(typeTextPaint == null) {
            typeTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            if(compact) {
                typeTextPaint.setTextSize(typeTextSize >> 1);
                typeTextPaint.setStrokeWidth(thinLineWidth >> 1);
            } else {
                typeTextPaint.setTextSize(typeTextSize);
                typeTextPaint.setStrokeWidth(thinLineWidth);
            }
            typeTextPaint.setTextAlign(Paint.Align.CENTER);
            typeTextPaint.setColor(context.getResources().getColor(R.color.color_book_type_color));
        }
    }

    /**
     * Runs once, so the compact choice at the first progress draw is kept. initArcPaint reads
     * progressStrokeWidth, so this has to run before it, which drawProgress does.
     */
    private void initProgressPaint() {
        if(progressPaint != null) return;
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        if(compact) {
            progressStrokeWidth = smallStrokeWidth;
            // The compact sizes are truncated fractions of the full ones. For example, a 17 px
            // radius becomes (int)(17 * 0.4) = 6 px.
            progressInnerOffset = (int) (progressInnerRadius * 0.45f);
            checkWidth = (int) (arrowSize * 0.4f);
            progressRadiusPx = (int) (progressRadius * 0.4f);
        } else {
            progressStrokeWidth = strokeWidth;
            progressInnerOffset = progressInnerRadius;
            checkWidth = arrowSize;
            progressRadiusPx = progressRadius;
        }
    }

    /**
     * Uses the stroke width that initProgressPaint has already chosen. Called earlier, it would
     * get 0, because the field is still unset.
     */
    private void initArcPaint() {
        if(arcPaint != null) return;
        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setStrokeWidth(progressStrokeWidth);
        arcPaint.setStyle(Paint.Style.STROKE);
    }

    private void initBackgroundPaint() {
        if(backgroundPaint != null) return;
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Order sets the stacking. The cover or placeholder comes first and the title goes over it.
     * The progress wash then covers both, the tags and audio icon sit on top, and compact edge
     * shading is drawn last, outside the bounds.
     */
    @Override
    public void draw(Canvas canvas) {
        drawCover(canvas);
        drawTitle(canvas);
        drawProgress(canvas);
        drawSerial(canvas);
        drawVoice(canvas);
        drawRecommend(canvas);
        drawLimitFree(canvas);
        drawPriceRemind(canvas);
        drawInnerShaders(canvas);
    }

    private void drawStatusBadge(Canvas canvas) {
        if(showImageStatus && imageStatus != BookImageView.ImageStatus.Normal
                && formatType != 29) {
            if(statusBadge == null) statusBadge = new AddLocalBookDrawable();
            canvas.save();
            if(compact) {
                statusBadge.updateLayout(compact, AddLocalBookDrawable.SHADOW_SIZE * 3 / 4, AddLocalBookDrawable.PADDING * 3 / 4);
                if (APP.getResources().getDisplayMetrics().density <= 1.5) {
                    statusBadge.setBounds(0, 0, getBounds().width() * 8 / 9, AddLocalBookDrawable.ICON_SIZE * 3 / 4);
                    canvas.translate(getBounds().width() / 9, getBounds().height() - AddLocalBookDrawable.ICON_SIZE * 3 / 4);
                } else {
                    statusBadge.setBounds(0, 0, getBounds().width() * 2 / 3, AddLocalBookDrawable.ICON_SIZE * 3 / 4);
                    canvas.translate(getBounds().width() / 3, getBounds().height() - AddLocalBookDrawable.ICON_SIZE * 3 / 4);
                }
            } else {
                statusBadge.updateLayout(compact, AddLocalBookDrawable.SHADOW_SIZE, AddLocalBookDrawable.PADDING);
                if (APP.getResources().getDisplayMetrics().density <= 1.5) {
                    statusBadge.setBounds(0, 0, getBounds().width() * 3 / 5, AddLocalBookDrawable.ICON_SIZE);
                    canvas.translate(getBounds().width() * 2 / 5, getBounds().height() - AddLocalBookDrawable.ICON_SIZE);
                } else {
                    statusBadge.setBounds(0, 0, getBounds().width() / 2, AddLocalBookDrawable.ICON_SIZE);
                    canvas.translate(getBounds().width() / 2, getBounds().height() - AddLocalBookDrawable.ICON_SIZE);
                }
            }
            statusBadge.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Only compact covers get shading. The four strips are drawn just outside the bounds, on the
     * left, right, top and bottom, with the bitmaps stretched into place.
     */
    private void drawInnerShaders(Canvas canvas) {
        if(!compact) return;
        loadInnerShaders();
        // The side strips extend innerShaderOverlap above and below the cover so they meet the
        // corners. The top and bottom strips only span the cover's width.
        innerShaderRect.set(getBounds().left - innerShaderWidth, getBounds().top - innerShaderOverlap,
                getBounds().left, getBounds().bottom + innerShaderOverlap);
        canvas.drawBitmap(innerShaderLeft, null, innerShaderRect, null);
        innerShaderRect.set(getBounds().right, getBounds().top - innerShaderOverlap,
                getBounds().right + innerShaderWidth, getBounds().bottom + innerShaderOverlap);
        canvas.drawBitmap(innerShaderRight, null, innerShaderRect, null);
        innerShaderRect.set(getBounds().left, getBounds().top - innerShaderWidth,
                getBounds().right, getBounds().top);
        canvas.drawBitmap(innerShaderTop, null, innerShaderRect, null);
        innerShaderRect.set(getBounds().left, getBounds().bottom,
                getBounds().right, getBounds().bottom + innerShaderWidth);
        canvas.drawBitmap(innerShaderBottom, null, innerShaderRect, null);
    }

    /**
     * Each bitmap is fetched once and kept in its field. A null result is requested again on the
     * next draw.
     */
    private void loadInnerShaders() {
        if(innerShaderLeft == null) {
            innerShaderLeft = VolleyLoader.getInstance().get(APP.getAppContext(),
                    R.drawable.bookshelf_inner_shader_left);
        }
        if(innerShaderRight == null) {
            innerShaderRight = VolleyLoader.getInstance().get(APP.getAppContext(),
                    R.drawable.bookshelf_inner_shader_right);
        }
        if(innerShaderTop == null) {
            innerShaderTop = VolleyLoader.getInstance().get(APP.getAppContext(),
                    R.drawable.bookshelf_inner_shader_top);
        }
        if(innerShaderBottom == null) {
            innerShaderBottom = VolleyLoader.getInstance().get(APP.getAppContext(),
                    R.drawable.bookshelf_inner_shader_bottom);
        }
    }

    /**
     * If the voice animator exists and voiceActive is set, it is drawn in place of the static
     * icon. Otherwise the static icon is stretched into voiceRect.
     */
    private void drawVoice(Canvas canvas) {
        if(formatType != 26 && formatType != 27) return;
        if(voiceActive && evneLix != null) {
            canvas.save();
            canvas.translate(voiceRect.left, voiceRect.top);
            evneLix.draw(canvas);
            canvas.restore();
        } else {
            // The icon is looked up lazily and cached. It is skipped while the loader returns
            // null.
            if (voiceBitmap == null) {
                voiceBitmap = VolleyLoader.getInstance()
                        .get(context, R.drawable.cover_voice);
            }
            if (voiceBitmap != null) canvas.drawBitmap(voiceBitmap, null, voiceRect, null);
        }
    }

    /**
     * With no usable cover, or while fading, the placeholder and format label go down first. A
     * valid cover is then drawn over them with the current alpha and colour filter, followed by
     * the glow.
     */
    private void drawCover(Canvas canvas) {
        Bitmap coverBitmap = coverDrawable == null ? null : coverDrawable.getBitmap();
        if(BitmapUtil2.isRecycled(coverBitmap) || alpha < 1f) {
            if (defaultCover != null && coverPaint != null)
                canvas.drawBitmap(defaultCover, null, getBounds(), coverPaint);
            drawTypeLabel(canvas);
        }
        // 封面
        if(!BitmapUtil2.isRecycled(coverBitmap)) {
            if (coverDrawable != null) {
                coverDrawable.setColorFilter(colorFilter);
                coverDrawable.setBounds(getBounds());
                // The public alpha field is clamped here so the value passed to setAlpha stays
                // within 0 to 255. For example, 0.5 becomes 127.
                if (alpha > 1) {
                    alpha = 1;
                }
                coverDrawable.setAlpha((int) (alpha * 255));
                // Any Throwable from drawing the cover or glow is caught and dropped, so the
                // remaining layers in draw still run.
                try {
                    coverDrawable.draw(canvas);
                    drawGlow(canvas);
                } catch (Throwable throwable) {}
            }
        }
    }

    /**
     * Wraps the book name inside the placeholder. Lines break at the last space when the text
     * contains spaces, and at any character for text above code point 255. When the space runs
     * out, the last line ends in "..".
     */
    private void drawTitle(Canvas canvas) {
        if(coverDrawable != null) return;
        if(TextUtils.isEmpty(bookTitle)) return;
        initNameText();
        StringBuilder sb = new StringBuilder(bookTitle);
        int length = sb.length();
        float[] widths = new float[length];
        nameTextPaint.getTextWidths(bookTitle, widths);
        Paint.FontMetricsInt metrics = nameTextPaint.getFontMetricsInt();
        int textHeight = metrics.bottom - metrics.top; // 文字的高度
        float lineWidth = 0;
        // drawTop is used as the text baseline. For example, with top 0, bottom 160, padding 24
        // and a text height of 18, the baselines run 24, 42, ... 114. drawBottom is 118, so the
        // next line would exceed it.
        int drawTop = textTopPadding + getBounds().top;
        int drawBottom = getBounds().bottom - textTopPadding - textHeight; // 可以显示文字的底部的坐标
        int startIndex = 0;
        int index = -1;
        int i;
        // The loop stops once drawTop passes drawBottom. After a line is drawn, i is rewound so
        // scanning restarts at the first character of the new line.
        for(i = 0; i < widths.length && drawTop < drawBottom; i++) {
            char c = sb.charAt(i);
            float charWidth = widths[i];
            lineWidth += charWidth;
            if(lineWidth > textRight) { // 超出了显示区域
                // When the overflowing line is the last one that fits, the current character and
                // the one before it become dots. i is then advanced so the drawn range ends with
                // both dots. drawTop is moved past drawBottom, which ends the loop and the tail
                // draw.
                int nextTop = drawTop + textHeight;
                if(nextTop > drawBottom) {
                    if(length < i - 2) {
                        sb.append("..");
                    } else if(i >= 1) {
                        sb.setCharAt(i, '.');
                        sb.setCharAt(i - 1, '.');
                        i += 1;
                    }
                    canvas.drawText(sb, startIndex, i, textLeft, drawTop, nameTextPaint);
                    startIndex = i;
                } else {
                    if(c != ' ' && index >= 0) {// 没有遇到空格
                        if (index > startIndex) {
                            canvas.drawText(sb, startIndex, index, textLeft, drawTop, nameTextPaint);
                            startIndex = index;
                        } else {
                            c = sb.charAt(startIndex);
                        }
                    } else {
                        canvas.drawText(sb, startIndex, i, textLeft, drawTop,
                                nameTextPaint);// 全部显示
                        startIndex = i;
                    }
                }
                // i is set to just before startIndex because the loop increment brings it back to
                // startIndex. Width measurement then restarts from zero on the new line.
                i = startIndex - 1;
                drawTop = nextTop;
                lineWidth = 0;
                index = -1;
            }
            // index records the position just after the most recent space as a possible break.
            // Clearing it for characters above 255 makes non-Latin text wrap at the overflowing
            // character instead.
            if(c == ' ') {
                index = i + 1;
            } else if(c > 255) {// 非英文字符
                index = -1;
            }
        }
        // Draws whatever is left of the final line when the loop ran out of characters before
        // running out of room.
        if(startIndex < i && drawTop < drawBottom) {
            canvas.drawText(sb, startIndex, i, textLeft, drawTop, nameTextPaint);
        }
    }

    /**
     * A progress value of 0 or 4 shows no overlay. Every other value gets a translucent wash, a
     * circle, a full grey ring and a symbol chosen by the switch below.
     */
    private void drawProgress(Canvas canvas) {
        if(bookItem == null || bookItem.progress == 0 ||
                4 == bookItem.progress) return;
        initProgressPaint();
        initBackgroundPaint();
        initArcPaint();
        // The wash covers a rectangle of the bounds' size starting at the canvas origin, not at
        // bounds.left and bounds.top.
        scratchRect.set(0, 0, getBounds().width(), getBounds().height());
        backgroundPaint.setColor(0xB2FFFFFF);
        canvas.drawRect(scratchRect, backgroundPaint);

        progressPaint.reset();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeJoin(Paint.Join.ROUND); // 线段的结合处样式
        progressPaint.setStrokeCap(Paint.Cap.ROUND); // 线段的起始处样式
        // Writes the clamp back into bookItem, so a sweep can never exceed one full turn. For
        // example, a ratio of 1.3 is stored as 1.
        if(bookItem.ratio > 1) bookItem.ratio = 1;
        if(progressDrawable == null) {
            progressDrawable = (GradientDrawable) APP.getResources().getDrawable(
                    R.drawable.progress_bookshelf_cicle);
        }
        scratchRect.set(centerX - progressRadiusPx, centerY - progressRadiusPx,
                centerX + progressRadiusPx, centerY + progressRadiusPx);
        progressDrawable.setBounds(scratchRect);
        progressDrawable.draw(canvas);

        arcPaint.setStrokeWidth(progressStrokeWidth);
        arcPaint.setColor(context.getResources().getColor(R.color.search_harf_transparent_bg));
        // The arc rectangle is half a stroke larger than the circle, so the ring sits just outside
        // the circle. With a radius of 17 and a stroke of 2, it spans centre ±18 and the stroke
        // covers radii 17 to 19.
        scratchRectF.set(centerX - progressRadiusPx - progressStrokeWidth / 2, centerY -
                progressRadiusPx - progressStrokeWidth / 2, centerX + progressRadiusPx
                + progressStrokeWidth / 2, centerY + progressRadiusPx + progressStrokeWidth / 2);
        canvas.drawArc(scratchRectF, -90, 360, false, arcPaint);

        progressPaint.setShader(null); // 设置分图(遮罩)效果
        progressPaint.setMaskFilter(null); // 设置滤镜效果
        progressPaint.setStrokeWidth(progressStrokeWidth);
        progressPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_book_cover_download_color));
        int innerOffset;
        // Cases 1 and 2 draw the coloured arc clockwise from the top, at -90 degrees. For example,
        // a ratio of 0.25 sweeps 90 degrees, to the right side. Case 3 draws no arc, and any other
        // value leaves only the grey ring.
        switch(bookItem.progress) {
            case 1:
                arcPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_book_cover_download_color));
                canvas.drawArc(scratchRectF, -90, bookItem.ratio * 360, false, arcPaint);
                // Two vertical bars at x = centre ± radius/4, each spanning ±2*radius/5. For
                // example, a radius of 17 gives bars 4 px either side of centre, 6 px up and down.
                canvas.drawLine(centerX - progressRadiusPx / 4, centerY + progressRadiusPx * 2 /
                        5, centerX - progressRadiusPx / 4, centerY - progressRadiusPx * 2 / 5,
                        progressPaint); // 画暂停
                canvas.drawLine(centerX + progressRadiusPx / 4, centerY + progressRadiusPx * 2 /
                        5, centerX + progressRadiusPx / 4, centerY - progressRadiusPx * 2 / 5,
                        progressPaint); // 画暂停
                break;
            case 2:
                arcPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_book_cover_download_color ));
                canvas.drawArc(scratchRectF, -90, bookItem.ratio * 360, false, arcPaint);
                // The three lines make a triangle pointing right. Its vertical edge is at centre
                // minus progressInnerOffset, and its tip is checkWidth to the right at centre
                // height. With full sizes, the tip is 3 px left of centre plus 11 px.
                innerOffset = centerX - progressInnerOffset;
                canvas.drawLine(innerOffset, centerY - progressRadiusPx * 2 / 5, innerOffset +
                        checkWidth, centerY, progressPaint);
                canvas.drawLine(innerOffset + checkWidth, centerY, innerOffset, centerY +
                        progressRadiusPx * 2 / 5, progressPaint);
                canvas.drawLine(innerOffset, centerY + progressRadiusPx * 2 / 5, innerOffset,
                        centerY - progressRadiusPx * 2 / 5, progressPaint);
                break;
            case 3:
                // Two lines from the centre. One goes straight up 2*radius/3, and the other goes
                // right radius/2 and down radius/3. With a radius of 17, that is 11 px up, and 8
                // px right with 5 px down.
                canvas.drawLine(centerX, centerY, centerX, centerY - progressRadiusPx * 2 / 3, progressPaint);
                canvas.drawLine(centerX, centerY, centerX + progressRadiusPx / 2, centerY +
                        progressRadiusPx / 3, progressPaint);
                break;
        }
    }

    private Bitmap voiceBitmap;

    /**
     * Draws the serial tag at the left edge, tagMargin below the top. It is drawn even when the
     * recommend tag is also shown.
     */
    private void drawSerial(Canvas canvas) {
        if(serialState == 1) return;
        if(!hasSerial) return;
        if(serialBitmap == null) {
            serialBitmap = VolleyLoader.getInstance().get(context, R.drawable.cover_serial);
        }
        if(serialBitmap == null) return;
        Rect r;
        // Full size uses the bitmap's own pixel size. Compact uses half the size and 0.6 of the
        // margin.
        if(!compact) {
            r = new Rect(getBounds().left, getBounds().top + tagMargin,
                    getBounds().left + serialBitmap.getWidth(),getBounds().top + tagMargin + serialBitmap.getHeight());
        } else {
            r = new Rect(getBounds().left, getBounds().top + (int) (tagMargin * 0.6f),
                    getBounds().left + (int) (serialBitmap.getWidth() * 0.5f),getBounds().top + (int) (tagMargin * 0.6f) + (int) (serialBitmap.getHeight() * 0.5f));
        }
        canvas.drawBitmap(serialBitmap, null, r, null);
    }

    /**
     * Centres the format label near the bottom of the placeholder. Short horizontal lines are
     * drawn on both sides of it, level with the text's vertical middle.
     */
    private void drawTypeLabel(Canvas canvas) {
        if(typeLabel == null) typeLabel = BitmapUtil2.getFormatLabel(formatType, author);
        if(!TextUtils.isEmpty(typeLabel)) {
            initTypeText();
            int cx = getBounds().width() / 2;
            // The baseline is raised by the descent plus a margin, so the descenders clear the
            // bottom by that margin. The margin is smallMargin when compact and largeMargin
            // otherwise.
            int baseLine = getBounds().bottom - (int) typeTextPaint.descent() -
                    (compact ? smallMargin : largeMargin);
            canvas.drawText(typeLabel, cx, baseLine, typeTextPaint);
            //画分割线
            Rect bounds = new Rect();
            typeTextPaint.getTextBounds(typeLabel, 0, typeLabel.length(), bounds);
            int tw = bounds.width(), th = (int) (Math.abs(typeTextPaint.ascent()) + typeTextPaint.descent());
            int lineLength = compact ? typeLineLength >> 1 : typeLineLength;
            int left = (getBounds().width() - tw) / 2;
            int dg = compact ? dividerGap >> 1 : dividerGap;
            // th spans from the ascent line to the descent line, so statY is their midpoint. For
            // example, with an ascent of -10 and a descent of 3, th is 13 and statY is baseline -
            // 10 + 6 = baseline - 4.
            float statY = baseLine + typeTextPaint.ascent() + th / 2;
            // Each line is lineLength long and sits dg pixels outside the measured text width.
            // Compact mode halves both lengths.
            int statXLeft = left - dg;
            canvas.drawLine(statXLeft - lineLength, statY, statXLeft,
                    statY, typeTextPaint); // 横线
            int statXRight = left + tw + dg;
            canvas.drawLine(statXRight, statY, statXRight + lineLength, statY,
                    typeTextPaint); // 横线
        }
    }

    /**
     * Lowest of the top-left tags. The price-remind tag is suppressed by the recommend, serial and
     * limit-free flags. Compact mode draws it at 0.4 scale, with 0.4 of the margin.
     */
    private void drawPriceRemind(Canvas canvas) {
        if(recommended ||hasSerial || limitFree) return;
        if(priceRemind) {
            if(priceRemindBitmap == null) {
                priceRemindBitmap = VolleyLoader.getInstance().get(context,R.drawable.cover_price_remind);
            }
            if(priceRemindBitmap == null) return;
            Rect r = new Rect();
            if (!compact) {
                r = new Rect(getBounds().left, getBounds().top + tagMargin,
                        getBounds().left + priceRemindBitmap.getWidth(), getBounds().top + tagMargin +
                        priceRemindBitmap.getHeight());
            } else {
                r = new Rect(getBounds().left, getBounds().top + (int) (tagMargin * 0.4f), getBounds().left
                        + (int) (priceRemindBitmap.getWidth() * 0.4f), getBounds().top + (int) (tagMargin *
                        0.4f) + (int) (priceRemindBitmap.getHeight() * 0.4f));
            }
            canvas.drawBitmap(priceRemindBitmap, null, r, null);
        }
    }

    /**
     * The recommend tag is drawn whenever recommended is set, regardless of the other tag flags.
     * Compact mode uses 0.4 of the size and of the margin.
     */
    private void drawRecommend(Canvas canvas) {
        if(!recommended) return;
        if(recommendBitmap == null) {
            recommendBitmap = VolleyLoader.getInstance().get(context, R.drawable.cover_recommend);
        }
        if(recommendBitmap == null) return;
        Rect r;
        if (!compact) {
            r = new Rect(getBounds().left, getBounds().top + tagMargin,
                    getBounds().left + recommendBitmap.getWidth(),getBounds().top + tagMargin + recommendBitmap.getHeight());
        } else {
            r = new Rect(getBounds().left, getBounds().top + (int) (tagMargin * 0.4f), getBounds().left + (int) (recommendBitmap.getWidth() * 0.4f),getBounds().top + (int) (tagMargin * 0.4f) + (int) (recommendBitmap.getHeight() * 0.4f));
        }
        canvas.drawBitmap(recommendBitmap, null, r, null);
    }

    /**
     * The limit-free tag is shown only when neither recommended nor hasSerial is set. It in turn
     * hides the price-remind tag.
     */
    private void drawLimitFree(Canvas canvas) {
        if(recommended || hasSerial) return;
        if(limitFree) {
            if(limitFreeBitmap == null) {
                limitFreeBitmap = VolleyLoader.getInstance().get(context, R.drawable.cover_limit_free);
            }
            if(limitFreeBitmap == null) return;
            Rect r = new Rect();
            if (!compact) {
                r = new Rect(getBounds().left, getBounds().top +tagMargin, getBounds().left +limitFreeBitmap.getWidth(), getBounds().top + tagMargin + limitFreeBitmap.getHeight());
            } else {
                r = new Rect(getBounds().left, getBounds().top + (int) (tagMargin * 0.4f), getBounds().left +(int) (limitFreeBitmap.getWidth() * 0.4f), getBounds().top + (int) (tagMargin * 0.4f) + (int) (limitFreeBitmap.getHeight() * 0.4f));
            }
            canvas.drawBitmap(limitFreeBitmap, null, r, null);
        }
    }

    public void setMediaType(byte mediaType) {
        this.mediaType = mediaType;
    }

    public void setHasSerial(boolean hasSerial) {
        this.hasSerial = hasSerial;
    }

    public void setLimitFree(boolean limitFree) {
        this.limitFree = limitFree;
    }

    public void setPriceRemind(boolean priceRemind) {
        this.priceRemind = priceRemind;
    }

    /**
     * Opacity is controlled through the public alpha field read by drawCover, so calls made by the
     * drawable framework have no effect.
     */
    @Override
    public void setAlpha(int alpha) {
        // 有意为空
    }

    /**
     * Applied straight away to the placeholder paint. drawCover re-applies it to the real cover on
     * every draw.
     */
    @Override
    public void setColorFilter(ColorFilter cf) {
        this.colorFilter = cf;
        coverPaint.setColorFilter(colorFilter);
    }

    /**
     * Zero when no placeholder bitmap is given, which leaves sizing to the bounds the owner sets.
     */
    @Override
    public int getIntrinsicWidth() {
        return defaultCover == null ? 0 : defaultCover.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return defaultCover == null ? 0 : defaultCover.getHeight();
    }

    @Override
    public int getMinimumWidth() {
        return defaultCover == null ? 0 : defaultCover.getWidth();
    }

    @Override
    public int getMinimumHeight() {
        return defaultCover == null ? 0 : defaultCover.getHeight();
    }

    public boolean isCompact() {
        return compact;
    }

    private boolean compact;

    /**
     * Sets the compact flag and the 0.6 scale together. Both have to be set before layoutCover and
     * the first draw, because the cached sizes do not refresh.
     */
    public void setCompact(boolean isCompact) {
        compact = isCompact;
        this.scale = isCompact ? 0.6f : 1.0f;
    }

    /**
     * Returns a new ARGB_8888 bitmap at the folder size. It draws every layer that draw does
     * except the compact edge shading. The colour filter is cleared, alpha is forced to 1, and the
     * bounds are reset to start at the origin, and all three changes remain afterwards.
     */
    public Bitmap renderToBitmap() {
        setColorFilter(null);
        alpha = 1f;
        int w = BookImageView.folderWidth;
        int h = BookImageView.folderHeight;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        layoutCover(0, 0, w, h);
        drawCover(canvas);
        drawTitle(canvas);
        drawProgress(canvas);
        drawSerial(canvas);
        drawVoice(canvas);
        drawRecommend(canvas);
        drawLimitFree(canvas);
        drawPriceRemind(canvas);
        return bitmap;
    }

    public int getBoundsWidth() {
        return getBounds().width();
    }

    public int getBoundsHeight() {
        return getBounds().height();
    }

    /**
     * Uses voiceRect, so layoutCover must already have run for an audio format. Passing false only
     * clears the flag, so drawVoice goes back to the static icon while any existing animator is
     * kept.
     */
    public void setVoiceAnimation(boolean voice, View imageView) {
        voiceActive = voice;
        if(voiceActive) {
            evneLix = new app.evnelix.RecVoiceDrawable(imageView, scale);
            evneLix.setBounds(voiceRect);
            evneLix.start();
        }
    }

    /**
     * Stops and discards the animator. Afterwards, setVoiceAnimation(true) is needed to create a
     * new one.
     */
    public void stopVoice() {
        if(evneLix != null) {
            voiceActive = false;
            evneLix.stop();
            evneLix = null;
        }
    }

    /**
     * Keeps the animator instance so that resumeVoice can start it again. Both calls do nothing
     * when no animator exists.
     */
    public void pauseVoice() {
        if(evneLix != null) evneLix.stop();
    }

    public void resumeVoice() {
        if(evneLix != null) evneLix.start();
    }

    private float glowCenterX;
    private float glowCenterY;
    private float glowRadius;
    private int glowStartColor;
    private int glowEndColor;
    private RadialGradient glowGradient;
    private Paint glowPaint;

    /**
     * Draws a radial shade over the cover. It is centred toward the top-left, and its radius
     * reaches the bottom-right corner.
     */
    private void drawGlow(Canvas canvas) {
        int w = getBounds().width();
        int h = getBounds().height();
        // Both centre coordinates come from the width. For example, w=90 and h=120 give a centre
        // of (27, 24.75) and a radius of √(63² + 95.25²) ≈ 114.2.
        glowCenterX = w * 0.3f;
        glowCenterY = w * 0.275f;
        glowRadius = (float) Math.sqrt((w - glowCenterX) * (w - glowCenterX) + (h -
                glowCenterY) * (h - glowCenterY));
        if(glowRadius > 0) {
            // The gradient is built once from the first bounds it sees. Later size changes reuse
            // the same centre and radius.
            if(glowGradient == null) {
                glowGradient = new RadialGradient(glowCenterX, glowCenterY, glowRadius,
                        glowStartColor, glowEndColor, Shader.TileMode.CLAMP);
                glowPaint.setShader(glowGradient);
            }
            canvas.drawRect(getBounds(), glowPaint);
        }
    }
}

/*
 * Builds, in code, a fixed-height row for one recommended book: the cover on the left, then a
 * title, a description and an info line to its right, and an add-to-shelf button at the bottom
 * right. bind fills the row from a RecommendBookItemBean. It joins author, category and word count
 * with " · " and sets the button from whether the book id already exists in the local database.
 * Tapping the button marks it added, asks the plugin to add the book and reports a click statistic
 * tagged with the caller's page name. The first measure pass after a book is bound shortens the
 * author when the info line is too wide for the row.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.batch.ui.view.BookCoverView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fetcher.Model.TouFangBackConfirmBean;

import stat.StatManager;
import stat.StatItem;

import java.util.ArrayList;

import imageloader.ImageLoaderUtil;

public class BookHorizontalLayout extends RelativeLayout {

    /**
     * These static sizes are read once, when the class is first loaded, from the plugin's app
     * context, so that context must already exist at that point; every instance shares them.
     */
    public static int shadowRight = PluginRely.getAppContext().getResources().getDimensionPixelSize(R.dimen.item_book_shadow_r);
    public static int shadowHorizontal = PluginRely.getAppContext().getResources().getDimensionPixelSize(R.dimen.item_book_shadow_lr);
    public static int shadowTop = PluginRely.getAppContext().getResources().getDimensionPixelSize(R.dimen.item_book_shadow_top);
    public static int shadowBottom = PluginRely.getAppContext().getResources().getDimensionPixelSize(R.dimen.item_book_shadow_bottom);
    /**
     * The cover size sets the cover's layout params, and onMeasure also uses coverWidth as the
     * width taken by the image.
     */
    public static int coverWidth = PluginRely.getAppContext().getResources().getDimensionPixelSize(R.dimen.item_card_book_vertical_width);
    public static int coverHeight = PluginRely.getAppContext().getResources().getDimensionPixelSize(R.dimen.item_card_book_vertical_height);

    public BookCoverView coverView;
    public TextView titleView;
    public TextView descView;
    public TextView addButton;
    public TextView infoView;

    /**
     * Holds the last book passed to bind, or null until then; onMeasure reads it to rebuild the
     * info text.
     */
    public TouFangBackConfirmBean.BodyBean.RecommendBookBean.RecommendBookItemBean recommendBook;

    /**
     * Only the one-argument constructor assigns this field; the other constructors leave it null.
     */
    public Context context;

    public BookHorizontalLayout(Context context) {
        this(context, null);
        this.context = context;
    }

    public BookHorizontalLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BookHorizontalLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Every constructor ends here, so the child views are built once, whichever constructor is
     * used.
     */
    public BookHorizontalLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    private void initViews(Context context) {
        // The row is full width and 63dp tall plus the top and bottom shadow sizes, set as
        // LinearLayout params.
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Util.dipToPixel(context, 63) + shadowTop + shadowBottom));

        coverView = new BookCoverView(context);
        // Each child gets an id because the RelativeLayout rules below position the title,
        // description, button and info line against the cover and the title by id.
        coverView.setId(R.id.id_rec_bk_view);
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(coverWidth, coverHeight);
        coverView.applyDefaultStyle();
        coverView.setStyleEnabled(true);
        layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        coverView.setLayoutParams(layoutParams1);
        addView(coverView);

        titleView = new TextView(context);
        titleView.setId(R.id.id_rec_bk_title);
        titleView.setTextColor(0xFF222222);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setMaxLines(1);
        titleView.setIncludeFontPadding(false);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.addRule(RelativeLayout.RIGHT_OF, coverView.getId());
        layoutParams2.addRule(RelativeLayout.ALIGN_TOP, coverView.getId());
        layoutParams2.leftMargin = Util.dipToPixel2(10);
        titleView.setLayoutParams(layoutParams2);
        addView(titleView);

        descView = new TextView(context);
        descView.setId(R.id.id_rec_bk_desc);
        descView.setTextColor(0x59222222);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        descView.setMaxLines(2);
        descView.setLineSpacing(0, 1.25f);
        descView.setIncludeFontPadding(false);
        descView.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams3.addRule(RelativeLayout.RIGHT_OF, coverView.getId());
        // The description sits under the title and right of the cover, with 10dp above it and 10dp
        // on its left.
        layoutParams3.addRule(RelativeLayout.BELOW, titleView.getId());
        layoutParams3.topMargin = Util.dipToPixel2(10);
        layoutParams3.leftMargin = Util.dipToPixel2(10);
        descView.setLayoutParams(layoutParams3);
        addView(descView);

        addButton = new TextView(context);
        addButton.setId(R.id.id_rec_bk_btn);
        addButton.setText("加入书架");
        addButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        addButton.setIncludeFontPadding(false);
        addButton.setTextColor(0xFFE8554D);
        addButton.setGravity(Gravity.CENTER);
        // The button is 44dp wide; onMeasure subtracts the same 44dp, so both values must change
        // together.
        RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(Util.dipToPixel2(44), RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams4.addRule(RelativeLayout.ALIGN_BOTTOM, coverView.getId());
        addButton.setLayoutParams(layoutParams4);
        addView(addButton);

        infoView = new TextView(context);
        infoView.setId(R.id.id_rec_bk_info);
        infoView.setTextColor(0x59222222);
        infoView.setMaxLines(1);
        infoView.setIncludeFontPadding(false);
        infoView.setEllipsize(TextUtils.TruncateAt.END);
        infoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams5.addRule(RelativeLayout.RIGHT_OF, coverView.getId());
        // The info line is bottom-aligned with the cover, on the same baseline area as the button.
        // No rule keeps it left of the button, so onMeasure trims it instead.
        layoutParams5.addRule(RelativeLayout.ALIGN_BOTTOM, coverView.getId());
        layoutParams5.leftMargin = Util.dipToPixel2(10);
        infoView.setLayoutParams(layoutParams5);
        addView(infoView);
    }

    /**
     * A null book is stored and the method returns at once, leaving whatever text the views
     * already show.
     */
    public void bind(final TouFangBackConfirmBean.BodyBean.RecommendBookBean.RecommendBookItemBean recommendBook, final String fromPage) {
        this.recommendBook = recommendBook;
        if (this.recommendBook == null) {
            return;
        }

        titleView.setText(recommendBook.name);
        descView.setText(recommendBook.desc);

        ImageLoaderUtil.loadImage(coverView, recommendBook.pic, null);

        StringBuilder infoBuilder = new StringBuilder();
        // comma records that something has already been appended, so the next non-empty part needs
        // a " · " separator first. For example, author "A", an empty category and word count "W"
        // give "A · W".
        boolean comma = false;

        if (!TextUtils.isEmpty(recommendBook.author)) {
            infoBuilder.append(recommendBook.author);
            comma = true;
        }

        if (!TextUtils.isEmpty(recommendBook.category_new)) {
            if (comma) {
                infoBuilder.append(" · ");
            }
            infoBuilder.append(recommendBook.category_new);
            comma = true;
        }

        if (!TextUtils.isEmpty(recommendBook.word_count)) {
            if (comma) {
                infoBuilder.append(" · ");
            }
            // Word count is the last part, so the flag is not set again.
            infoBuilder.append(recommendBook.word_count);
        }

        infoView.setText(infoBuilder.toString());

        final int bookId = recommendBook.id;
        // If the book is not yet on the shelf, every property that markAdded changes is set back
        // here, so a row bound earlier to an added book becomes clickable again.
        if (DBAdapter.getInstance().queryBookIDIsExist(bookId)) {
            markAdded();
        } else {
            addButton.setText("加入书架");
            addButton.setTextColor(0xFFE8554D);
            addButton.setClickable(true);
            addButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps that come too soon after a previous click are dropped.
                    if (PluginRely.inQuickClick()) {
                        return;
                    }
                    // markAdded runs first and removes this listener, so a second tap cannot add
                    // the book again.
                    markAdded();
                    addToBookShelf(bookId);

                    ArrayList<StatItem> items = new ArrayList<>();
                    items.add(new StatItem("加入书架", "", String.valueOf(bookId), "button"));
                    // fromPage is the value captured from bind, so the report is tagged with the
                    // page the row was bound on.
                    StatManager.instance.reportClick(fromPage, "投放退出挽留弹窗", "不感兴趣猜您想看", items);
                }
            });
        }
    }

    /**
     * Any exception from the plugin is logged and swallowed; the button stays marked as added even
     * when the add fails.
     */
    public void addToBookShelf(int id) {
        try {
            PluginRely.addToBookShelf(id);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Shows the added label in grey and removes both clickability and the listener.
     */
    public void markAdded() {
        addButton.setText("已加书架");
        addButton.setTextColor(0xA6222222);
        addButton.setClickable(false);
        addButton.setOnClickListener(null);
    }

    public int measureCount = 0;
    /**
     * Set on the first measure pass that has a bound book, so the trim below runs at most once,
     * even when that pass returns without trimming.
     */
    public boolean trimmed = false;

    // Once, shortens the author so that category and word count stay visible.
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass is measured first so that both this row's width and infoView's width are
        // current.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureCount++;
        TouFangBackConfirmBean.BodyBean.RecommendBookBean.RecommendBookItemBean book = recommendBook;
        if (trimmed || book == null || infoView == null) {
            return;
        }
        trimmed = true;

        TextPaint paint = infoView.getPaint();
        float infoWidth = infoView.getMeasuredWidth();

        float imageWidth = coverWidth;
        float buttonWidth = Util.dipToPixel2(44);
        float margins = Util.dipToPixel2(26);
        float dots = paint.measureText("...");
        // avail is the text width left beside the cover and button, after 26dp of margins and room
        // for "...". For example, with a 1000px row, a 150px cover, a 132px button, 78px of
        // margins and 30px for the dots, avail is 610px.
        float avail = getMeasuredWidth() - imageWidth - buttonWidth - margins - dots;
        if (infoWidth <= avail) {
            return;
        }

        boolean hasAuthor = !TextUtils.isEmpty(book.author);
        // The suffix and the last part are rebuilt with the same separator rules as bind, so they
        // can be measured apart from the author.
        boolean comma = hasAuthor;
        String suffix = "";
        float sufLen = 0;
        if (!TextUtils.isEmpty(book.category_new)) {
            suffix = hasAuthor ? (" · " + book.category_new) : book.category_new;
            sufLen = paint.measureText(suffix);
            comma = true;
        }
        String last = "";
        float lastLen = 0;
        if (!TextUtils.isEmpty(book.word_count)) {
            last = comma ? (" · " + book.word_count) : book.word_count;
            lastLen = paint.measureText(last);
        }

        // Without an author there is nothing to shorten, and the text from bind stays as it is.
        if (!hasAuthor) {
            return;
        }
        String author = recommendBook.author;
        // breakText counts how many leading author characters fit in the space left after the
        // suffix and word count. With avail 610px, a 200px suffix and a 150px last part, the
        // author gets 260px. If those two fill the space, fit can be 0 and only "..." remains.
        int fit = paint.breakText(author, true, avail - sufLen - lastLen, null);
        author = author.substring(0, fit) + "...";
        // Setting text here asks for another layout. The trimmed flag set above keeps that next
        // pass from trimming again.
        infoView.setText(author + suffix + last);
    }
}

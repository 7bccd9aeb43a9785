/*
 * Builds, in code, the tile for one book: a 62×83 dp cover, a small selection badge in a 24 dp box
 * pinned to the cover's top-right corner, and a title of up to two lines below the cover. Every
 * constructor runs initView, which creates all four children, so the public fields are filled
 * before any bindBook call. bindBook copies a BookItem's cover URL, name and selected flag into
 * those children and switches the border colour and badge drawable between a selected look and an
 * unselected look. The getters hand the cover, the badge and its box to callers.
 */
package com.torbedor.iReader.ui.view.newuserundertake;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.newuserundertake.widget.BookImageView;

import xe.BookItem;

import yd.ImageLoaderUtil;

public class NewUserPreferenceBookView extends RelativeLayout {

    /**
     * Pixel sizes for the dp counts in their names, taken from the app context. As field
     * initializers they run before the constructor body calls initView, which sizes every child
     * from them.
     */
    public int dpOne = Util.dipToPixel(PluginRely.getAppContext(), 1);
    public int dpTwo = Util.dipToPixel(PluginRely.getAppContext(), 2);
    public int dpThree = Util.dipToPixel(PluginRely.getAppContext(), 3);
    public int dpFour = Util.dipToPixel(PluginRely.getAppContext(), 4);
    public int dpSix = Util.dipToPixel(PluginRely.getAppContext(), 6);
    public int dpEight = Util.dipToPixel(PluginRely.getAppContext(), 8);
    public int dpNine = Util.dipToPixel(PluginRely.getAppContext(), 9);
    public int dpSixteen = Util.dipToPixel(PluginRely.getAppContext(), 16);
    public int dpTwentyFour = Util.dipToPixel(PluginRely.getAppContext(), 24);
    public int dpThirtyTwo = Util.dipToPixel(PluginRely.getAppContext(), 32);
    public int dpSixtyTwo = Util.dipToPixel(PluginRely.getAppContext(), 62);
    public int dpEightyThree = Util.dipToPixel(PluginRely.getAppContext(), 83);

    public BookImageView bookImage;
    public ViewGroup bookContainer;
    public ImageView selectIcon;
    public TextView titleView;

    public NewUserPreferenceBookView(Context context) {
        super(context);
        initView(context);
    }

    public NewUserPreferenceBookView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public NewUserPreferenceBookView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // 内容view
        this.setPadding(dpSix, 0, dpSix, 0);
        // 封面view
        bookImage = new BookImageView(context);
        // The badge box and the title are placed with ALIGN_RIGHT and BELOW rules that target this
        // id, so the cover needs it before those rules are built.
        bookImage.setId(R.id.id_new_user_preference_book_img);
        bookImage.setShape(1);
        bookImage.setBorderWidth(dpTwo);
        // Colour 0 is fully transparent, so the 2 dp border takes up space but stays invisible
        // until bindBook marks the book selected.
        bookImage.setBorderColor(0);
        bookImage.setRoundRadius(dpFour);
        bookImage.setShadowRadius(dpTwo);
        ViewGroup.LayoutParams bookImgLp = new ViewGroup.LayoutParams(dpSixtyTwo, dpEightyThree);
        bookImage.setLayoutParams(bookImgLp);
        bookImage.setBgDrawable(getResources().getDrawable(R.drawable.new_user_prefer_default_book_bg));
        addView(bookImage);

        // 选择按钮容器
        bookContainer = new LinearLayout(context);
        // With 8 dp of left and bottom padding inside a 24×24 dp box, 16×16 dp are left in the
        // top-right corner, exactly the icon's size, so the box reaches beyond the icon.
        bookContainer.setPadding(dpEight, 0, 0, dpEight);
        LayoutParams borderIconLp = new LayoutParams(dpTwentyFour, dpTwentyFour);
        borderIconLp.addRule(RelativeLayout.ALIGN_RIGHT, bookImage.getId());
        // The box has no vertical rule, so it sits at the top of this view, where the cover also
        // sits; these margins inset it 1 dp from the cover's top and right edges.
        borderIconLp.topMargin = dpOne;
        borderIconLp.rightMargin = dpOne;
        addView(bookContainer, borderIconLp);

        // 选择按钮icon
        selectIcon = new ImageView(context);
        selectIcon.setTranslationZ(5f);
        selectIcon.setBackground(getResources().getDrawable(R.drawable.new_user_preference_unselected_btn_icon));
        LinearLayout.LayoutParams selectIconLp = new LinearLayout.LayoutParams(dpSixteen, dpSixteen);
        bookContainer.addView(selectIcon, selectIconLp);

        // 书名view
        titleView = new TextView(context);
        titleView.setMaxLines(2);
        // The text is 12 dp and at most two lines, ellipsized at the end; the 32 dp minimum height
        // stops a one-line title from making the tile shorter.
        titleView.setMinHeight(dpThirtyTwo);
        titleView.setAlpha(0.65f);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
        titleView.setTextColor(getResources().getColor(R.color.color_FFF9F9F9));
        // The title is as wide as the cover (62 dp), so it wraps at the cover's edges.
        LayoutParams titleLp = new LayoutParams(dpSixtyTwo, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.addRule(RelativeLayout.BELOW, bookImage.getId());
        titleLp.topMargin = dpNine;
        addView(titleView, titleLp);

    }

    // 填入bookinfo内容
    public void bindBook(BookItem bookInfo) {
        // A null book leaves every child as it was.
        if (bookInfo == null) {
            return;
        }
        if (bookImage != null) {
            // A null or empty URL skips loading, so the cover keeps whatever it showed before: the
            // default background, or an earlier image if the view is bound again.
            if (!TextUtils.isEmpty(bookInfo.coverUrl)) {
                ImageLoaderUtil.loadImage(bookImage, bookInfo.coverUrl, null);
            }
        }
        if (titleView != null) {
            titleView.setText(bookInfo.bookName);
        }
        // The border and the icon follow the selected state. Otherwise they return to the
        // unselected look.
        if (bookInfo.selected) {
            bookImage.setBorderColor(getResources().getColor(R.color.color_FFE8554D));
            selectIcon.setBackground(getResources().getDrawable(R.drawable.new_user_preference_selected_btn_icon));
        } else {
            // This reset matters when the same tile is bound again: a book that was selected
            // before and is now unselected loses the coloured border.
            bookImage.setBorderColor(0);
            selectIcon.setBackground(getResources().getDrawable(R.drawable.new_user_preference_unselected_btn_icon));
        }
    }

    public BookImageView getBookImage() {
        return bookImage;
    }

    /**
     * The badge is returned as a plain View, which is all that callers get to see of it.
     */
    public View getSelectIcon() {
        return selectIcon;
    }

    public View getBookContainer() {
        return bookContainer;
    }
}

/*
 * Builds a price-reminder list row in code as a RelativeLayout. A book cover sits on the left; the
 * name, current price and reminder price are stacked to its right; a pay button is pinned to the
 * bottom-right corner. init creates and positions every child once. The children are public fields
 * so the caller can fill in cover, text and click handling. Relative rules refer to the ids given
 * to the cover, name and current-price views, so those ids tie the layout together.
 */
package com.torbedor.iReader.bookshelf.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.batch.ui.view.BookCoverView;
import com.torbedor.iReader.tools.Util;

public class PriceRemindItem extends RelativeLayout {
    public BookCoverView coverView;
    public TextView nameView;
    public TextView curPriceView;
    public TextView remindPriceView;
    public TextView payButton;

    public PriceRemindItem(Context context) {
        this(context, null);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public PriceRemindItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public PriceRemindItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void init() {
        // Sizes are dip values converted to pixels. Several margins are differences of them: the
        // top padding is 12 − 4 dip and the bottom padding is 16 − 10 dip.
        int paddingRight = Util.dipToPixel(getContext(), 20);
        int paddingBottom = Util.dipToPixel(getContext(), 16);
        int paddingTop = Util.dipToPixel(getContext(), 12);
        int marginSmall = Util.dipToPixel(getContext(), 4);
        int marginLarge = Util.dipToPixel(getContext(), 10);
        int marginPlusSmall = Util.dipToPixel(getContext(), 6);

        //背景
        setPadding(Util.dipToPixel(getContext(), 13.3f), paddingTop - marginSmall, paddingRight, paddingBottom - marginLarge);
        // The background drawable covers the whole row, including its padding.
        setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_water_wave_rectangle));

        //封面
        coverView = new BookCoverView(getContext());
        // This id is what the RIGHT_OF rules of the three text views point at.
        coverView.setId(R.id.id_book_cover);
        coverView.setUseShadowMargin(true);
        // The cover has a fixed width of 94.37 dip, and its height follows its content.
        LayoutParams coverParam = new LayoutParams(Util.dipToPixel(getContext(), 94.37f), LayoutParams.WRAP_CONTENT);
        addView(coverView, coverParam);

        //书籍名称
        nameView = new TextView(getContext());
        nameView.setId(R.id.id_book_name);
        nameView.setTextColor(0XFF222222);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // Long names are cut to one line and end in an ellipsis.
        nameView.setLines(1);
        nameView.setEllipsize(TextUtils.TruncateAt.END);

        LayoutParams nameParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        nameParam.addRule(RelativeLayout.RIGHT_OF, R.id.id_book_cover);
        nameParam.topMargin = marginSmall;
        // The left margin is 12 − 6 dip, the same value used for both price rows, so the three
        // text lines start at one x offset from the cover.
        nameParam.leftMargin = paddingTop - marginPlusSmall;
        addView(nameView, nameParam);

        //当前价格
        curPriceView = new TextView(getContext());
        curPriceView.setId(R.id.id_book_cur_price);
        curPriceView.setTextColor(0XFFE8554D);
        curPriceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        // Fake bold thickens the strokes through the Paint rather than switching typeface.
        curPriceView.getPaint().setFakeBoldText(true);

        LayoutParams curPriceParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        curPriceParam.addRule(RelativeLayout.RIGHT_OF, R.id.id_book_cover);
        // BELOW the name forms the chain name → current price → reminder price. Changing an id in
        // this chain breaks the vertical order.
        curPriceParam.addRule(RelativeLayout.BELOW, R.id.id_book_name);
        curPriceParam.leftMargin = paddingTop - marginPlusSmall;
        curPriceParam.topMargin = paddingTop;

        addView(curPriceView, curPriceParam);

        //设置提醒价格
        remindPriceView = new TextView(getContext());
        remindPriceView.setId(R.id.id_book_remind_price);
        remindPriceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        remindPriceView.setTextColor(0XFFEEBB45);

        LayoutParams reimdParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        reimdParam.addRule(RelativeLayout.RIGHT_OF, R.id.id_book_cover);
        // This view is stacked under the current price, with the same 12 dip top gap used above
        // it.
        reimdParam.addRule(RelativeLayout.BELOW, R.id.id_book_cur_price);
        reimdParam.leftMargin = paddingTop - marginPlusSmall;
        reimdParam.topMargin = paddingTop;

        addView(remindPriceView, reimdParam);

        //支付按钮
        payButton = new TextView(getContext());
        // The pay button has no id because no other child is positioned against it.
        payButton.setGravity(Gravity.CENTER);
        payButton.setTextColor(0XFFFFFFFF);
        payButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        payButton.setText(R.string.price_remind_pay_now);
        payButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_price_remind_pay_btn_selector));
        LayoutParams payButtonParam = new LayoutParams(Util.dipToPixel(getContext(), 80), Util.dipToPixel(getContext(), 28));
        // The button is placed against the parent's right and bottom edges, independent of the
        // text column.
        payButtonParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        payButtonParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The 10 dip bottom margin is added to the row's bottom padding.
        payButtonParam.bottomMargin = marginLarge;

        addView(payButton, payButtonParam);
    }
}

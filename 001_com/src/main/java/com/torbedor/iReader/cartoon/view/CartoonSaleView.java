/*
 * Builds, entirely in code, the panel shown over a cartoon chapter that still has to be bought.
 * The panel has a cover image behind a title and a hint, and a bottom block holding a price line,
 * an auto-buy checkbox, a single-buy button and a batch-buy button. The constructor calls
 * createContentView, finds each child by the id given there, wires the click handlers and applies
 * the portrait layout. bindSale, also reached through setOnSaleClickListener, stores the chapter
 * and session, fills the texts and picks which controls show; setPortrait later moves margins and
 * widths for the orientation. A click on the single-buy button may first switch the book to
 * auto-order through FeeManager, and then it notifies the listener.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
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
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.cartoon.CartoonBookInfo;
import com.torbedor.iReader.cartoon.CartoonBookSession;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

/**
 * Vertical LinearLayout with exactly one child, the FrameLayout built by createContentView; this
 * view and that child share the same containerParams object.
 */
public class CartoonSaleView extends LinearLayout {

    public static final String API_COMMAND = "api_command";
    public static final String HALF_H5 = "half_h5";

    /**
     * Chooses the price text layout in formatPrice and the margins in setPortrait; it is only
     * updated while the view is VISIBLE.
     */
    private boolean isPortrait = true;
    /**
     * Display size is read once at construction; landscape swaps the two values in setPortrait
     * instead of reading them again.
     */
    private int screenWidth;
    private int screenHeight;
    private ImageView coverView;
    private RelativeLayout buttonLayout;
    private TextView priceView;
    private LinearLayout checkLayout;
    private TextView hintView;
    private ImageView autoBuyCheckImage;
    private TextView oneBuyButton;
    private RelativeLayout someLayout;
    private TextView someTextView;
    private TextView titleView;
    /**
     * One instance serves as the layout params of both this view and its content view, so
     * setPortrait resizes both by changing this single object.
     */
    private ViewGroup.LayoutParams containerParams;
    private OnSaleClickListener saleClickListener;
    private SaleTagTextView someTagView;
    /**
     * Chapter from the last bindSale; it is null before the first bind, and the auto-buy methods
     * and setPortrait check for that.
     */
    private CartoonBookInfo chapter;
    /**
     * Session whose book item gets the auto-order flag as 1 or 0 whenever toggleAutoBuy changes
     * it.
     */
    private CartoonBookSession orderInfo;

    public CartoonSaleView(Context context) {
        this(context, null);
    }

    public CartoonSaleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CartoonSaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        screenWidth = DeviceInfor.DisplayWidth();
        screenHeight = DeviceInfor.DisplayHeight();

        containerParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.TRANSPARENT);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setLayoutParams(containerParams);

        // The lookups below depend on the ids assigned in createContentView, so an id changed
        // there must be changed here too.
        View contentView = createContentView(getContext());
        contentView.setLayoutParams(containerParams);
        buttonLayout = (RelativeLayout) contentView.findViewById(R.id.cartoon_btn_layout);
        checkLayout = (LinearLayout) contentView.findViewById(R.id.cartoon_sale_check);
        autoBuyCheckImage = (ImageView) contentView.findViewById(R.id.cartoon_sale_check_auto_buy);
        titleView = (TextView) contentView.findViewById(R.id.cartoon_sale_title);
        hintView = (TextView) contentView.findViewById(R.id.cartoon_sale_hint);
        coverView = (ImageView) contentView.findViewById(R.id.cartoon_sale_cover);
        priceView = (TextView) contentView.findViewById(R.id.cartoon_sale_price);

        checkLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image's tag holds the checkbox state as a Boolean, first stored by bindSale.
                // This click only flips that tag and the picture, and FeeManager is not touched
                // until the single-buy button is pressed.
                boolean isAutoBuy = (boolean) autoBuyCheckImage.getTag();
                isAutoBuy = !isAutoBuy;
                autoBuyCheckImage.setTag(isAutoBuy);
                if (isAutoBuy) {
                    autoBuyCheckImage.setImageResource(R.drawable.check_switch_on_style2);
                } else {
                    autoBuyCheckImage.setImageResource(R.drawable.check_switch_off_style2);
                }
            }
        });

        oneBuyButton = (TextView) contentView.findViewById(R.id.id_cartoon_sale_one);
        oneBuyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the click does nothing at all, not even the auto-buy step.
                // With one, the auto-order flag is updated before the listener hears of the click.
                if (saleClickListener != null) {
                    autoBuyIfChecked();
                    saleClickListener.onBuyOneClick();
                }
            }
        });

        someLayout = (RelativeLayout) contentView.findViewById(R.id.cartoon_sale_some_layout);
        someLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saleClickListener != null) {
                    saleClickListener.onBuySomeClick();
                }
            }
        });
        someTextView = (TextView) contentView.findViewById(R.id.id_cartoon_sale_some);
        someTagView = (SaleTagTextView) contentView.findViewById(R.id.id_cartoon_sale_some_tag);

        addView(contentView);

        // Runs while chapter is still null, so only the orientation layout is applied, and only if
        // the view is VISIBLE at this point.
        setPortrait(true);
    }

    /**
     * 如果自动勾选购买勾选，则开启自动购买
     */
    public void autoBuyIfChecked() {
        if (autoBuyCheckImage == null || chapter == null) {
            return;
        }
        // 自动购买
        boolean isUserChecked = (boolean) autoBuyCheckImage.getTag();
        // This path can only turn auto-order on. toggleAutoBuy is reached when the box is ticked
        // and the book is not yet auto-ordered; an unticked box leaves an auto-ordered book as it
        // is.
        boolean isAutoBook = FeeManager.isAutoOrderBook((int) chapter.bookId);
        if (isUserChecked && !isAutoBook) {
            toggleAutoBuy();
        }
    }

    /**
     * Flips the auto-order flag as FeeManager reports it, not as the checkbox shows it. It writes
     * the new value back through FeeManager's two calls, mirrors it into the session's book item
     * and redraws the checkbox to match. The long book id is narrowed to int for all of these
     * calls.
     */
    private void toggleAutoBuy() {
        if (chapter == null) {
            return;
        }
        int bookId = (int) chapter.bookId;
        boolean isAutoBook = FeeManager.isAutoOrderBook(bookId);
        isAutoBook = !isAutoBook;// false:当前不是自动购买 状态-->点击后为自动购买 状态
        FeeManager.resetFileId().setAutoOrder(bookId, isAutoBook);
        FeeManager.updateAutoOrder(bookId, isAutoBook);
        if (orderInfo != null && orderInfo.getBookItem() != null) {
            orderInfo.getBookItem().mAutoOrder = isAutoBook ? 1 : 0;
        }
        autoBuyCheckImage.setTag(isAutoBook);
        if (isAutoBook) {
            autoBuyCheckImage.setImageResource(R.drawable.check_switch_on_style2);
        } else {
            autoBuyCheckImage.setImageResource(R.drawable.check_switch_off_style2);
        }
    }


    /**
     * Every label is reset to its default first, so updateSaleState can then replace the button
     * text. The auto-buy box is ticked on each bind, so the next single-buy click turns on
     * auto-order unless the user unticks it first.
     */
    public void bindSale(CartoonBookSession sessionId, CartoonBookInfo item) {
        this.chapter = item;
        this.orderInfo = sessionId;

        hintView.setText(getResources().getString(R.string.cartoon_fee_page));
        oneBuyButton.setText(getResources().getString(R.string.cartoon_fee_current_price));
        someTextView.setText(getResources().getString(R.string.book_pre_read_batch_buy));

        titleView.setText(TextUtils.isEmpty(item.chapterName) ? "" : item.chapterName);
        if (TextUtils.isEmpty(item.discountInfo)) {
            // INVISIBLE rather than GONE keeps the tag's space in the batch button's layout.
            someTagView.setVisibility(INVISIBLE);
        } else {
            someTagView.setVisibility(VISIBLE);
            someTagView.setText(item.discountInfo);
        }
        autoBuyCheckImage.setImageResource(R.drawable.check_switch_on_style2);
        autoBuyCheckImage.setTag(true);
        updateSaleState(item);
    }

    /**
     * Three cases. With a visitor purchase or a logged-in user and feeUnit 10, only the single
     * button shows. In that same branch with another feeUnit, the checkbox and hint show and the
     * batch button follows isBatch. With neither, the single button shows a download label and the
     * batch button and checkbox are hidden.
     */
    private void updateSaleState(CartoonBookInfo item) {
        loadCover(item);
        priceView.setText(formatPrice(item.purchaseInfo));

        if (item.purchaseInfo.isVisitor || (PluginRely.isLoginSuccess())) {
            if (item.feeUnit == 10) {
                someLayout.setVisibility(GONE);
                checkLayout.setVisibility(GONE);
                hintView.setVisibility(GONE);
                if (item.purchaseInfo != null && item.purchaseInfo.buttons != null) {
                    // In both logged-in cases the single button takes the first purchase button's
                    // name when a button list exists, and otherwise a default string.
                    CartoonBookInfo.CartoonPurchaseInfo.PurchaseButton purchaseButton = item.purchaseInfo.buttons.get(0);
                    oneBuyButton.setText(purchaseButton.name);
                } else {
                    oneBuyButton.setText(getResources().getString(R.string.cartoon_fee_total_price));
                }
            } else {
                checkLayout.setVisibility(VISIBLE);
                hintView.setVisibility(VISIBLE);
                if (item.purchaseInfo != null && item.purchaseInfo.buttons != null) {
                    CartoonBookInfo.CartoonPurchaseInfo.PurchaseButton purchaseButton = item.purchaseInfo.buttons.get(0);
                    oneBuyButton.setText(purchaseButton.name);
                } else {
                    oneBuyButton.setText(getResources().getString(R.string.cartoon_fee_current_price));
                }
                someLayout.setVisibility(item.isBatch ? VISIBLE : GONE);
            }

        } else {
            someLayout.setVisibility(GONE);
            checkLayout.setVisibility(GONE);
            oneBuyButton.setText(getResources().getString(R.string.cartoon_download_current_paint));
        }
    }

    /**
     * Example: price 30 and amount 100 give the two labelled values on separate lines in portrait,
     * and on one line joined by two spaces in landscape. A null info gives an empty string, so the
     * price line is blank.
     */
    private String formatPrice(CartoonBookInfo.CartoonPurchaseInfo info) {
        if (info == null) {
            return "";
        }

        return isPortrait ? "价格：" + info.price + "\n余额：" + info.amount : "价格：" + info.price + "  余额：" + info.amount;
    }

    private void loadCover(CartoonBookInfo item) {
        // The cover URL is built from the book id, and the bitmap is requested at the display size
        // captured at construction.
        String coverUrl = CloudBookshelfSync.getCoverUrl(28, (int) item.bookId);
        ZyImageLoader.getInstance().get(coverUrl, new ZyImageLoaderListener() {
            @Override
            public void onResponse(Bitmap bm, String imageUrl, boolean immediate) {
                // The SRC_ATOP color filter tints the bitmap's pixels on top of the 0.85 view
                // alpha set in createContentView. onError leaves the current cover in place.
                coverView.setImageBitmap(bm);
                coverView.getDrawable().setColorFilter(0xD9000000, PorterDuff.Mode.SRC_ATOP);
            }

            @Override
            public void onError(Exception exception, String imageUrl, Drawable arg2) {
            }
        }, screenWidth, screenHeight);
    }

    public void setPortrait(boolean isPortrait) {
        // Returns before changing any state when the view is not VISIBLE, so an orientation change
        // made while hidden is not recorded.
        if (getVisibility() != VISIBLE) {
            return;
        }
        this.isPortrait = isPortrait;
        FrameLayout.LayoutParams titleParams = (FrameLayout.LayoutParams) titleView.getLayoutParams();
        FrameLayout.LayoutParams hintParams = (FrameLayout.LayoutParams) hintView.getLayoutParams();
        FrameLayout.LayoutParams buttonLayoutParams = (FrameLayout.LayoutParams) buttonLayout.getLayoutParams();
        RelativeLayout.LayoutParams checkParams = (RelativeLayout.LayoutParams) checkLayout.getLayoutParams();
        RelativeLayout.LayoutParams oneBuyParams = (RelativeLayout.LayoutParams) oneBuyButton.getLayoutParams();
        RelativeLayout.LayoutParams someParams = (RelativeLayout.LayoutParams) someLayout.getLayoutParams();
        // Portrait stacks the buttons at screen width, with the batch button below the single
        // button. Landscape uses the swapped size for the container and makes both buttons 224dp
        // wide, the single button on the left and the batch button on the right, both below the
        // checkbox row.
        if (isPortrait) {
            containerParams.width = screenWidth;
            containerParams.height = screenHeight;

            titleParams.topMargin = Util.dipToPixel(getResources(), 120);
            hintParams.topMargin = Util.dipToPixel(getResources(), 166);

            buttonLayoutParams.bottomMargin = Util.dipToPixel(getResources(), 140);
            buttonLayoutParams.leftMargin = 0;
            buttonLayoutParams.rightMargin = 0;

            oneBuyParams.width = screenWidth;
            oneBuyParams.addRule(RelativeLayout.BELOW, checkLayout.getId());

            someParams.width = screenWidth;
            someParams.topMargin = Util.dipToPixel(getResources(), 18);
            someParams.addRule(RelativeLayout.BELOW, oneBuyButton.getId());
        } else {
            containerParams.width = screenHeight;
            containerParams.height = screenWidth;

            titleParams.topMargin = Util.dipToPixel(getResources(), 76);
            hintParams.topMargin = Util.dipToPixel(getResources(), 122);

            buttonLayoutParams.bottomMargin = Util.dipToPixel(getResources(), 76);
            buttonLayoutParams.leftMargin = Util.dipToPixel(getResources(), 39);
            buttonLayoutParams.rightMargin = Util.dipToPixel(getResources(), 39);

            oneBuyParams.width = Util.dipToPixel2(224);
            oneBuyParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            oneBuyParams.addRule(RelativeLayout.BELOW, checkLayout.getId());

            someParams.width = Util.dipToPixel2(224);
            someParams.topMargin = 0;
            someParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            someParams.addRule(RelativeLayout.BELOW, checkLayout.getId());
        }
        if (chapter != null) {
            // When a chapter has feeUnit 10 or no batch option, the single button takes the full
            // width and the batch button gets zero width, whatever the branch above set.
            if (chapter.feeUnit == 10 || !chapter.isBatch) {
                if (isPortrait) {
                    oneBuyParams.width = screenWidth;
                } else {
                    oneBuyParams.width = screenHeight;
                }
                someParams.width = 0;
            }
            // The price is formatted again because formatPrice depends on the isPortrait value
            // just stored.
            priceView.setText(formatPrice(chapter.purchaseInfo));
        }
        // The layout params were changed in place, so a layout pass is requested to apply them.
        requestLayout();
    }

    /**
     * This call sets the listener and binds the chapter in one step.
     */
    public void setOnSaleClickListener(OnSaleClickListener saleListener, CartoonBookSession sessionId, CartoonBookInfo item) {
        this.saleClickListener = saleListener;
        bindSale(sessionId, item);
    }

    /**
     * Callbacks for the two purchase buttons; the checkbox has no callback of its own.
     */
    public interface OnSaleClickListener {
        void onBuyOneClick();
        void onBuySomeClick();
    }

    /**
     * A FrameLayout stacks the full-size cover, the title, the hint and a bottom-aligned
     * RelativeLayout of controls. Each child gets a fixed id so initViews can find it and so the
     * RelativeLayout rules can refer to siblings by id.
     */
    public View createContentView(Context context) {
        Resources res = context.getResources();

        FrameLayout mMainLayout = new FrameLayout(context);

        ImageView coverView = new ImageView(context);
        FrameLayout.LayoutParams coverParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        coverView.setId(R.id.cartoon_sale_cover);
        // The cover is drawn at 85% opacity.
        coverView.setAlpha(0.85f);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverView.setLayoutParams(coverParams);
        mMainLayout.addView(coverView);

        TextView titleView = new TextView(context);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 260, res.getDisplayMetrics()), LayoutParams.WRAP_CONTENT);
        titleView.setId(R.id.cartoon_sale_title);
        titleParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, res.getDisplayMetrics());
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(res.getColor(R.color.fcfcfc));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) res.getDimension(R.dimen.dp_20));
        titleView.setLayoutParams(titleParams);
        mMainLayout.addView(titleView);

        TextView hintView = new TextView(context);
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        hintView.setId(R.id.cartoon_sale_hint);
        hintParams.gravity = Gravity.CENTER_HORIZONTAL;
        hintParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 166, res.getDisplayMetrics());
        hintView.setTextColor(res.getColor(R.color.color_A6FCFCFC));
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        hintView.setLayoutParams(hintParams);
        mMainLayout.addView(hintView);


        RelativeLayout buttonLayout = new RelativeLayout(context);
        FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        buttonLayout.setId(R.id.cartoon_btn_layout);
        buttonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        buttonLayoutParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, res.getDisplayMetrics());
        buttonLayout.setLayoutParams(buttonLayoutParams);
        mMainLayout.addView(buttonLayout);


        TextView priceView = new TextView(context);
        RelativeLayout.LayoutParams priceParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        priceView.setId(R.id.cartoon_sale_price);
        // In these rules -1 is RelativeLayout.TRUE.
        priceParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
        priceParams.leftMargin = (int) res.getDimension(R.dimen.dp_40);
        priceParams.rightMargin = (int) res.getDimension(R.dimen.dp_40);
        priceView.setTextColor(res.getColor(R.color.fcfcfc));
        priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) res.getDimension(R.dimen.dp_12));
        priceView.setLayoutParams(priceParams);
        buttonLayout.addView(priceView);

        LinearLayout checkLayout = new LinearLayout(context);
        RelativeLayout.LayoutParams checkParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        checkLayout.setId(R.id.cartoon_sale_check);
        // Price, checkbox row, single button and batch button form a vertical chain of BELOW
        // rules, which setPortrait later adjusts for the orientation.
        checkParams.addRule(RelativeLayout.BELOW, R.id.cartoon_sale_price);
        checkParams.leftMargin = (int) res.getDimension(R.dimen.dp_20);
        checkParams.rightMargin = (int) res.getDimension(R.dimen.dp_20);
        checkLayout.setOrientation(LinearLayout.HORIZONTAL);
        checkLayout.setLayoutParams(checkParams);
        buttonLayout.addView(checkLayout);

        checkLayout.setPadding((int) res.getDimension(R.dimen.dp_20), (int) res.getDimension(R.dimen.dp_8), (int) res.getDimension(R.dimen.dp_20), (int) res.getDimension(R.dimen.dp_12));
        ImageView autoBuyImage = new ImageView(context);
        LinearLayout.LayoutParams autoBuyImageParams = new LinearLayout.LayoutParams((int) res.getDimension(R.dimen.dp_11), (int) res.getDimension(R.dimen.dp_11));
        autoBuyImage.setId(R.id.cartoon_sale_check_auto_buy);
        autoBuyImageParams.gravity = Gravity.CENTER_VERTICAL;
        // Starts with the off picture and no tag; bindSale stores the Boolean tag that the click
        // handler reads.
        autoBuyImage.setImageResource(R.drawable.check_switch_off_style2);
        autoBuyImage.setLayoutParams(autoBuyImageParams);
        checkLayout.addView(autoBuyImage);

        TextView autoBuyText = new TextView(context);
        LinearLayout.LayoutParams autoBuyTextParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        autoBuyText.setId(R.id.cartoon_sale_auto_buy);
        autoBuyTextParams.gravity = Gravity.CENTER_VERTICAL;
        autoBuyTextParams.leftMargin = (int) res.getDimension(R.dimen.dp_5);
        autoBuyTextParams.leftMargin = (int) res.getDimension(R.dimen.dp_5);
        autoBuyText.setText("自动购买下一章");
        autoBuyText.setTextColor(res.getColor(R.color.color_A6FCFCFC));
        autoBuyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        autoBuyText.setLayoutParams(autoBuyTextParams);
        checkLayout.addView(autoBuyText);


        TextView oneBuyText = new TextView(context);
        RelativeLayout.LayoutParams oneBuyParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 34, res.getDisplayMetrics()));
        oneBuyText.setId(R.id.id_cartoon_sale_one);
        oneBuyParams.addRule(RelativeLayout.BELOW, R.id.cartoon_sale_check);
        oneBuyParams.leftMargin = (int) res.getDimension(R.dimen.dp_40);
        oneBuyParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, res.getDisplayMetrics());
        oneBuyParams.rightMargin = (int) res.getDimension(R.dimen.dp_40);
        oneBuyText.setBackgroundResource(R.drawable.shape_cartoon_sale_one_bg);
        oneBuyText.setGravity(Gravity.CENTER);
        oneBuyText.setTextColor(res.getColor(R.color.white));
        oneBuyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        oneBuyText.setLayoutParams(oneBuyParams);
        buttonLayout.addView(oneBuyText);

        RelativeLayout someLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams someLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 34, res.getDisplayMetrics()));
        someLayout.setId(R.id.cartoon_sale_some_layout);
        // Placed under the single button here; the landscape layout moves it beside that button
        // instead.
        someLayoutParams.addRule(RelativeLayout.BELOW, R.id.id_cartoon_sale_one);
        someLayoutParams.leftMargin = (int) res.getDimension(R.dimen.dp_40);
        someLayoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, res.getDisplayMetrics());
        someLayoutParams.rightMargin = (int) res.getDimension(R.dimen.dp_40);
        someLayout.setBackgroundResource(R.drawable.shape_cartoon_sale_some_unselect);
        someLayout.setLayoutParams(someLayoutParams);
        buttonLayout.addView(someLayout);

        TextView someTextView = new TextView(context);
        RelativeLayout.LayoutParams someParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        someTextView.setId(R.id.id_cartoon_sale_some);
        someParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        someTextView.setGravity(Gravity.CENTER);
        someTextView.setTextColor(res.getColor(R.color.white));
        someTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        someTextView.setLayoutParams(someParams);
        someLayout.addView(someTextView);

        SaleTagTextView someTagView = new SaleTagTextView(context);
        RelativeLayout.LayoutParams someTagParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        someTagView.setId(R.id.id_cartoon_sale_some_tag);
        someTagParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        someTagParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, res.getDisplayMetrics());
        // The discount tag sits to the right of the centred label inside the batch button.
        someTagParams.addRule(RelativeLayout.RIGHT_OF, R.id.id_cartoon_sale_some);
        someTagView.setTextColor(res.getColor(R.color.color_373123));
        someTagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        someTagView.setLayoutParams(someTagParams);
        someLayout.addView(someTagView);

        return mMainLayout;
    }

}

/*
 * A single comic page cell that switches between states. Loading shows the progress bar and
 * layout, retry shows a clickable refresh icon, loaded shows the bitmap, "nothing more" hides the
 * loading layout, and sale shows the purchase view. The adapter stores the page info in the view
 * tag. A retry click reads that tag and asks PageReloadListener for either a placeholder or a page
 * reload. As an Observer, it receives a Boolean that allows or blocks showing the progress bar,
 * and it paints its top and bottom padding black.
 */
package com.torbedor.iReader.cartoon.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.SettingsEventReporter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonBookInfo;
import com.torbedor.iReader.cartoon.CartoonBookSession;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;

import java.util.Observable;
import java.util.Observer;

public class CartoonPageView extends RelativeLayout implements Observer {
    private ZoomImageView imageView;
    private TextView positionText;
    private CartoonSaleView saleView;
    private LinearLayout loadingLayout;
    private ImageView loadingView;
    private MaterialProgressBar progressBar;
    private Paint paint;
    /**
     * Holds only the value last passed to showPageLoading, which the adapter fills with a
     * neighbouring chapter id.
     */
    private int pageIndex;
    private PageReloadListener reloadListener;
    /**
     * This is true from showLoadingState until showRetry, setImageBitmap or showNothingMore, and
     * it gates updateProgressVisibility.
     */
    private boolean loading;
    /**
     * The last Boolean received from the observable; it is true until the first update.
     */
    private boolean showProgress = true;

    /**
     * onPlaceholderRetry receives pageIndex; onPageRetry receives the page info from the tag.
     */
    public interface PageReloadListener {
        public void onPlaceholderRetry(int pagePos);

        public void onPageRetry(CartoonPaintHead.PageInfo page);
    }

    public CartoonPageView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        initViews(ctx);
    }

    public CartoonPageView(Context ctx) {
        super(ctx);
        initViews(ctx);
    }

    private void initViews(Context ctx) {
        paint = new Paint();
        paint.setColor(Color.BLACK);
        inflate(ctx, R.layout.cartoon_viewpager_item, this);
        loadingLayout = (LinearLayout) findViewById(R.id.cartoon_page_loading_layout);
        positionText = (TextView) findViewById(R.id.cartoon_viewpager_item_position_tv);
        loadingView = ((ImageView) findViewById(R.id.cartoon_loading_view));
        imageView = ((ZoomImageView) findViewById(R.id.cartoon_viewpager_item_iv));
        progressBar = ((MaterialProgressBar) findViewById(R.id.cartoon_progress));
        saleView = ((CartoonSaleView) findViewById(R.id.cartoon_sale_view));
        // Taps reach this only after showRetry makes the icon clickable, while triggerRetry calls
        // performClick directly.
        loadingView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The adapter sets this tag in getView before the view is shown.
                CartoonPaintHead.PageInfo page = (CartoonPaintHead.PageInfo) getTag(R.id.tag_key);
                if (reloadListener != null) {
                    // The view switches to the loading state before the listener runs. The
                    // progress bar is hidden again afterwards, leaving the loading layout visible.
                    showLoadingState();
                    if (CartoonUtils.isUnsetIndex(page)) {
                        reloadListener.onPlaceholderRetry(pageIndex);
                    } else {
                        reloadListener.onPageRetry(page);
                    }
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    public View getImageView() {
        return imageView;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int topPadding = getPaddingTop();
        int bottomPadding = getPaddingBottom();

        // The padding bands are painted before the children, so the children draw over them.
        if (topPadding > 0) {
            canvas.drawRect(0, 0, getWidth(), topPadding, paint);
        }
        if (bottomPadding > 0) {
            canvas.drawRect(0, getHeight() - bottomPadding, getWidth(), getHeight(), paint);
        }

        super.dispatchDraw(canvas);
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setReloadListener(PageReloadListener reloadListener) {
        this.reloadListener = reloadListener;
    }

    public void showPageLoading(int pageIndex) {
        this.pageIndex = pageIndex;
        // INVISIBLE keeps the page number's layout space.
        positionText.setVisibility(View.INVISIBLE);
        showLoadingState();
    }

    public @SuppressLint("SetTextI18n")
    void bindPage(CartoonPaintHead.PageInfo page, boolean isNext) {
        if (page == null)
            return;
        positionText.setText(page.pageId + "");
        positionText.setVisibility(View.VISIBLE);

        if (isNext) {
            imageView.setPadding(0, Util.dipToPixel2(APP.getAppContext(), 8), 0, 0);
        } else {
            imageView.setPadding(0, 0, 0, 0);
        }
        // Binding always returns to the loading state; the image arrives later through
        // setImageBitmap.
        showLoadingState();
    }

    private void showLoadingState() {
        loading = true;
        updateProgressVisibility();

        // Clears the previous bitmap so a recycled view does not show an earlier page.
        imageView.setImageBitmap(null);
        loadingView.setClickable(false);
        loadingLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        saleView.setVisibility(View.GONE);
    }

    private void updateProgressVisibility() {
        // Can only turn the bar on, never off. It needs loading, a visible view, permission from
        // the observer and a bar that is not already shown.
        if (loading && this.getVisibility() == VISIBLE && showProgress && !progressBar.isShown()) {
            progressBar.setVisibility(VISIBLE);
        }
    }

    public void showRetry() {
        loading = false;
        // The page's background colour stands in for the image while retry is offered.
        imageView.setImageResource(R.color.cartoon_page_bg);
        loadingView.setClickable(true);
        loadingView.setImageResource(R.drawable.cartoon_refresh_selector);
        loadingView.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(VISIBLE);
        progressBar.setVisibility(View.GONE);
        saleView.setVisibility(View.GONE);
    }

    /** A placeholder with no chapter on its side: neither loading nor retry */
    public void showNothingMore() {
        loading = false;
        loadingLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    public void setImageBitmap(Bitmap bit) {
        loading = false;
        // A null or recycled bitmap goes to the retry state instead.
        if (bit == null || bit.isRecycled()) {
            showRetry();
            return;
        }
        loadingView.setImageBitmap(null);
        loadingLayout.setVisibility(INVISIBLE);

        imageView.setImageBitmap(bit);
        progressBar.setVisibility(View.GONE);
        saleView.setVisibility(View.GONE);
    }

    public void showSaleView(final CartoonBookSession controller, final CartoonBookInfo book, final CartoonSaleView.OnSaleClickListener onSaleClickListener) {
        if (book == null || onSaleClickListener == null) {
            return;
        }

        // The sale view appears only when no usable bitmap is loaded; with an image present
        // nothing changes.
        Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.isRecycled()) {
            loadingView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            saleView.setVisibility(View.VISIBLE);
            saleView.setOnSaleClickListener(onSaleClickListener, controller, book);

            // Reports a show event carrying the book id and chapter id as strings.
            SettingsEventReporter.showCommonEvent("cartoon_pay", "\u6f2b\u753b\u4ed8\u8d39\u9875", book.bookId + "", "show", book.chapterId + "");
        }

    }

    public boolean isSaleShown() {
        return saleView != null && saleView.getVisibility() == View.VISIBLE;
    }

    public Bitmap getBitmap() {
        return imageView.getBitmap();
    }

    public void setGestureEnable(boolean e) {
        imageView.setGestureEnable(e);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data != null) {
            // data must be a Boolean, or the cast throws ClassCastException; null is ignored.
            showProgress = (Boolean) data;
            updateProgressVisibility();
        }
    }

    public void triggerRetry() {
        // Runs the same retry listener as a tap, including the placeholder-or-page choice.
        loadingView.performClick();
    }

    public void setZoomEnabled(boolean isEnabled) {
        if (imageView != null) {
            // Toggles the image view's danmu layer visibility.
            imageView.setDanmuVisible(isEnabled);
        }
    }

    public void resetScale() {
        if (imageView != null) {
            imageView.reset();
        }
    }

    public void setSaleDarkMode(boolean isDarkMode) {
        // Applies only while the sale view is visible, passing the flag to setPortrait.
        if (saleView != null && saleView.getVisibility() == View.VISIBLE) {
            saleView.setPortrait(isDarkMode);
        }
    }

    public int getZoomLevel() {
        // Returns the image view's danmu height, or 0 when there is no image view.
        return imageView != null ? imageView.getDanmuHeight() : 0;
    }

    public void resetOffset() {
        if (imageView != null) {
            // Releases the image view's danmu layer.
            imageView.releaseDanmu();
        }
    }
}

/*
 * Shows a bottom dialog over a dimmed backdrop, filled with one of three contents chosen by
 * TouFangDataManager's current view type: reading-task progress, a chapter preview, or up to three
 * recommended books. The constructors build the backdrop and dialog frame and route every click to
 * onClick; setContentView must then be called to inflate and bind the content into contentStub.
 * onClick turns the exit button, close icon and right button into OnBottomBtnClickListener calls,
 * and for recommendations first moves to the next three books. Enter and close animations share
 * the mAnimating flag, so neither starts while the other runs.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fetcher.Model.TouFangBackConfirmBean;
import com.torbedor.iReader.ui.view.widget.BookHorizontalLayout;

import stat.EventStat;
import stat.StatItem;

import java.util.ArrayList;
import java.util.List;

import router.FragmentRouter;

import toufang.TouFangDataManager;
import toufang.TimeUtil;

public class WindowTouFangBackConfirm extends AbsWindow implements View.OnClickListener {
    /**
     * Inflated dialog frame; the animations and contains act on this view, not on the backdrop.
     */
    public FrameLayout dialogView;
    public FrameLayout contentStub;
    public TextView tvTitle;
    public TextView exitButton;
    public TextView rightButton;
    public ImageView closeButton;
    /**
     * Set when an enter or close animation starts; the enter listener clears it at the end, while
     * the close animation hands its end to mAnimationListener.
     */
    public boolean mAnimating;
    public OnBottomBtnClickListener bottomBtnListener;
    /**
     * Preview item picked by bindChapPreviewView; its target_chapter is sent with a right-button
     * click, or -1 when none was picked.
     */
    public TouFangBackConfirmBean.BodyBean.ChapterPreviewBean chapterPreviewBean;
    public TouFangDataManager.ViewType viewType;
    /**
     * Zero-based page of recommended books; page p shows list positions 3p to 3p+2, wrapping past
     * the end of the list.
     */
    public int recommendPage;
    /**
     * Books on the current recommendation page; the same list object is cleared and refilled on
     * each bind and handed to the listener.
     */
    public List<TouFangBackConfirmBean.BodyBean.RecommendBookBean.RecommendBookItemBean> exposedBeans;
    public String pageId;
    public Context context;

    public interface OnBottomBtnClickListener{
        void onRightButtonClick(TouFangDataManager.ViewType viewType, int chapIdx,
                                List<TouFangBackConfirmBean.BodyBean.RecommendBookBean.RecommendBookItemBean> exposedBeans);
        void onExitClick(boolean isClickButton);
    }
    public WindowTouFangBackConfirm(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public WindowTouFangBackConfirm(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        this.context = context;
        init();
    }

    public WindowTouFangBackConfirm(Context context) {
        super(context);
        this.context = context;
        init();
    }

    /**
     * The backdrop is added before the dialog so the dialog draws on top; it gets an id so onClick
     * can recognise it.
     */
    private void init() {
        View v = new View(getContext());
        v.setId(R.id.id_back_confirm_bg);
        v.setBackgroundColor(0x80000000);
        v.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addRoot(v);

        dialogView = (FrameLayout) View.inflate(context, R.layout.dialog_backconfirm_toufang, null);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Pins the dialog to the bottom edge at full width and content height.
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        dialogView.setLayoutParams(lp);
        addRoot(dialogView);
        tvTitle = (TextView) dialogView.findViewById(R.id.tv_title);
        contentStub = (FrameLayout)dialogView.findViewById(R.id.view_stub_content);
        exitButton = (TextView) dialogView.findViewById(R.id.btn_exit);
        rightButton = (TextView) dialogView.findViewById(R.id.btn_right);
        closeButton = (ImageView) dialogView.findViewById(R.id.iv_close);
        v.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }


    /**
     * 按挽留类型填充内容区，并设置右侧按钮文案与标题
     */
    public void setContentView(Context context, int floatNum, String pageId) {
        this.pageId = pageId;
        View contentView = null;
        viewType = TouFangDataManager.getInstance().getViewType();
        switch (viewType){
            case VIEW_TYPE_READ_TASK:
                contentView = buildReadTaskView(context);
                bindReadTaskView(contentView, TouFangDataManager.getInstance().getReadTaskBean(), floatNum);
                rightButton.setText("继续阅读");
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentStub.getLayoutParams();
                layoutParams.topMargin = Util.dipToPixel2(32);
                break;
            case VIEW_TYPE_CHAP_PREVIEW:
                contentView = buildChapPreviewView(context);
                bindChapPreviewView(contentView, TouFangDataManager.getInstance().getChapterPreviewBean(), pageId);
                rightButton.setText("去看看");
                setTvTitle("剧情预告");
                break;
            case VIEW_TYPE_RECOMMEND_BOOKS:
                contentView = buildRecommendBookView(context);
                bindRecommendBookView(contentView, TouFangDataManager.getInstance().getRecommendBookBean(), pageId);
                rightButton.setText("换一批");
                setTvTitle("不感兴趣？猜您想看");
                break;
            default:
                break;
        }
        contentView.setId(R.id.id_back_confirm_content);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        contentStub.addView(contentView, lp);
    }

    public View buildReadTaskView(Context context) {
        return View.inflate(context, R.layout.stub_read_task, null);
    }

    public View buildChapPreviewView(Context context) {
        return View.inflate(context, R.layout.stub_preview_content, null);
    }

    public View buildRecommendBookView(Context context) {
        return View.inflate(context, R.layout.stub_rec_books, null);
    }

    /**
     * 绑定阅读任务页数据：距离领取还差的进度与可领取的数量
     */
    public void bindReadTaskView(View contentView, TouFangBackConfirmBean.BodyBean.ReadTaskBean bean, int floatNum) {
        // With no bean or no tasks the view keeps the text from its layout.
        if (bean == null || bean.read_list == null || bean.read_list.isEmpty()) {
            return;
        }
        TextView coupon_desc_minute = contentView.findViewById(R.id.coupon_desc_minute);
        TextView coupon_desc_count = contentView.findViewById(R.id.coupon_desc_count);
        for (TouFangBackConfirmBean.BodyBean.ReadTaskBean.ReadTaskItemBean item : bean.read_list){
            int current = item.current;
            int quota = item.quota;
            // Counts floatNum as extra progress: quota 30, current 26 and floatNum 5 give 31, so
            // the task is skipped; with current 10 it shows 30 - (10 + 5) = 15 as remaining.
            if (current >= quota || current + floatNum >= quota) {
                continue;
            }
            TouFangBackConfirmBean.BodyBean.ReadTaskBean.ReadTaskItemBean.Gift gift = item.gift;
            // Only a task whose gift has this type_id is shown; the first match fills both texts
            // and ends the loop.
            if (gift == null || gift.type_id != 9047) {
                continue;
            }
            coupon_desc_minute.setText(String.valueOf(quota - (current + floatNum)));
            coupon_desc_count.setText(String.valueOf(gift.amount));
            break;
        }
    }

    /**
     * 绑定推书筛选页数据， 3本推书
     */
    public void bindRecommendBookView(View contentView, TouFangBackConfirmBean.BodyBean.RecommendBookBean bean, String pageId) {
        // Empty data returns before the slots are hidden, so books from an earlier bind stay
        // visible and exposedBeans is unchanged.
        if (bean == null || bean.books == null || bean.books.isEmpty()) {
            return;
        }
        final BookHorizontalLayout book_one = (BookHorizontalLayout) contentView.findViewById(R.id.book_one);
        final BookHorizontalLayout book_two = (BookHorizontalLayout) contentView.findViewById(R.id.book_two);
        final BookHorizontalLayout book_three = (BookHorizontalLayout) contentView.findViewById(R.id.book_three);
        final BookHorizontalLayout[] bookViews = {book_one, book_two, book_three};
        for (BookHorizontalLayout view : bookViews){
            view.setVisibility(View.GONE);
        }
        if (exposedBeans == null){
            exposedBeans = new ArrayList<>();
        }
        // Cleared on each bind so exposedBeans holds only the books on the current page.
        exposedBeans.clear();
        int size = bean.books.size();
        // With more than 3 books, page p covers i = 3p to 3p+2 taken modulo size: 5 books on page
        // 1 give i = 3, 4, 5, so books 3, 4, 0 fill slots 0, 1, 2. With 3 or fewer the loop shows
        // all of them only while the page is 0, which onClick keeps by never paging such lists.
        int max = size > 3 ? (3 * (recommendPage + 1)) : size;
        for (int i = recommendPage * 3; i < max; i++){
            int j = (i % size);
            final TouFangBackConfirmBean.BodyBean.RecommendBookBean.RecommendBookItemBean book = bean.books.get(j);
            exposedBeans.add(book);
            BookHorizontalLayout bookView = bookViews[i % 3];
            bookView.setVisibility(View.VISIBLE);
            bookView.bindBook(book, pageId);
            bookView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on a book without a url does nothing; otherwise the url is opened and
                    // a click stat is reported under pageId.
                    if (!TextUtils.isEmpty(book.url)) {
                        FragmentRouter.openUrl(APP.getCurrActivity(), book.url, null, -1, true);
                        List<StatItem> statItems = new ArrayList<>();
                        StatItem statItem = new StatItem("书籍详情", "", String.valueOf(book.id), "button");
                        statItems.add(statItem);
                        EventStat.Reporter.report(pageId, "投放退出挽留弹窗", "不感兴趣猜您想看", statItems);
                    }
                }
            });
        }
    }

    /**
     * 绑定预告页数据
     */
    public void bindChapPreviewView(View contentView, List<TouFangBackConfirmBean.BodyBean.ChapterPreviewBean> chapter_reviews, String pageId) {
        if (chapter_reviews == null || chapter_reviews.isEmpty()) {
            return;
        }
        TextView chapter_name = contentView.findViewById(R.id.chapter_name);
        TextView chapter_preview = contentView.findViewById(R.id.chapter_preview);

        for (TouFangBackConfirmBean.BodyBean.ChapterPreviewBean item : chapter_reviews){
            // Items whose end_time is not after TimeUtil.now() are skipped, as are items without a
            // title or preview text.
            boolean isOrderContinue = item.end_time <= TimeUtil.now();
            if (isOrderContinue
                    || TextUtils.isEmpty(item.target_chapter_title)
                    || TextUtils.isEmpty(item.recommend_content)) {
                continue;
            }
            // Only an item whose trigger_chapter, as a string, equals pageId is shown, and it is
            // remembered for the right-button click; a null pageId matches nothing.
            if (pageId != null && pageId.equals(String.valueOf(item.trigger_chapter))) {
                chapterPreviewBean = item;
                chapter_name.setText(item.target_chapter_title);
                chapter_preview.setText(item.recommend_content);
                break;
            }
        }
    }

    /**
     * Empty or null text leaves the current title unchanged.
     */
    public void setTvTitle(String s) {
        if (TextUtils.isEmpty(s)) {
            return;
        }
        tvTitle.setText(s);
    }

    @Override
    public void onClick(View v) {

        // The exit button reports true and the close icon false, so the listener can tell them
        // apart.
        if (v.getId() == R.id.btn_exit) {
            if (bottomBtnListener != null) {
                bottomBtnListener.onExitClick(true);
            }
        } else if (v.getId() == R.id.btn_right) {
            // Finds the content tagged by setContentView so the next page of books can be bound
            // into it.
            View contentView = contentStub.findViewById(R.id.id_back_confirm_content);
            // These two types need no local work and go straight to the listener call below.
            if (TouFangDataManager.ViewType.VIEW_TYPE_READ_TASK == viewType || TouFangDataManager.ViewType.VIEW_TYPE_CHAP_PREVIEW == viewType) {

            } else if (TouFangDataManager.ViewType.VIEW_TYPE_RECOMMEND_BOOKS == viewType) {
                TouFangBackConfirmBean.BodyBean.RecommendBookBean bookBean = TouFangDataManager.getInstance().getRecommendBookBean();
                if (bookBean == null){
                    return;
                }
                if (bookBean.books == null || bookBean.books.isEmpty()) {
                    return;
                }
                // With 3 or fewer books there is no next page: a toast shows and the listener gets
                // chapter -1, then the method returns, so the listener is called only once.
                // Missing or empty books return above without any listener call.
                if (bookBean.books.size() <= 3){
                    APP.showToast("无更多书籍推荐");
                    if (bottomBtnListener != null) {
                        bottomBtnListener.onRightButtonClick(viewType, -1, exposedBeans);
                    }
                    return;
                }
                // Advances the page and rebinds before notifying, so exposedBeans already holds
                // the new books when the listener receives it.
                recommendPage++;
                bindRecommendBookView(contentView, bookBean, pageId);
            }
            // -1 means no chapter; recommendations send it too unless bindChapPreviewView had set
            // chapterPreviewBean.
            int target_chapter = -1;
            if (chapterPreviewBean != null) {
                target_chapter = chapterPreviewBean.target_chapter;
            }
            if (bottomBtnListener != null) {
                bottomBtnListener.onRightButtonClick(viewType, target_chapter, exposedBeans);
            }
        } else if (v.getId() == R.id.iv_close) {
            if (bottomBtnListener != null) {
                bottomBtnListener.onExitClick(false);
            }
        } else if (v.getId() == R.id.id_back_confirm_bg) {

        }
    }

    @Override
    public void onCloseAnimation() {
        // Ignored while an animation runs; if the resource loads, it plays for 200ms on the dialog
        // only, leaving the backdrop in place, and mAnimationListener receives its end.
        if (mAnimating)
            return;
        Animation an = AnimationUtils.loadAnimation(getContext(), R.anim.options_panel_exit);
        if (an != null) {
            mAnimating = true;
            an.setDuration(200);
            an.setAnimationListener(mAnimationListener);
            dialogView.startAnimation(an);
        }
    }


    @Override
    public void onEnterAnimation() {
        if (mAnimating)
            return;
        Animation an = AnimationUtils.loadAnimation(getContext(), R.anim.options_panel_enter);
        if (an != null) {
            mAnimating = true;
            an.setDuration(200);
            an.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clearing the flag here lets a close animation start once the entry has
                    // finished.
                    mAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            dialogView.startAnimation(an);
        }
    }

    /**
     * Tests the point against dialogView: x strictly between its left and its width, y strictly
     * between its top and top plus height, so points on the edges count as outside.
     */
    @Override
    public boolean contains(float x, float y) {
        int dialogLeft = dialogView.getLeft();
        int dialogTop = dialogView.getTop();
        int height = dialogView.getHeight();
        return (x > dialogLeft && x < dialogView.getWidth()) && (y > dialogTop && y < (dialogTop + height));
    }

    /**
     * Adds nothing to the base build; the views come from the constructors and setContentView.
     */
    @Override
    public void build(int id) {
        super.build(id);
    }

    public void setOnBottomBtnClickListener(OnBottomBtnClickListener listener) {
        this.bottomBtnListener = listener;
    }

    /**
     * Returns the list held in the field, not a copy, or null before any recommendation page was
     * bound.
     */
    public List<TouFangBackConfirmBean.BodyBean.RecommendBookBean.RecommendBookItemBean> getExposedBeans(){
        return exposedBeans;
    }
}

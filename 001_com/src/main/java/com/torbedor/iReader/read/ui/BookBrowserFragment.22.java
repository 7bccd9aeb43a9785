package com.torbedor.iReader.read.ui;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.BaseIdea;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.ListHeightUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReadFeePresenter;
import com.torbedor.iReader.ui.view.widget.IdeaListView;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowIdea;
import app.reader.helper.ThemeColorHelper;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<ReadFeePresenter>
        implements JNIChapterGraphKeywordCallback, JNIEventCallback, JNITokenLoader,
        GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {
    public static boolean sFlag;

    private boolean mNeedRefresh;
    private CountDownTimer countDownTimer;
    private int fontSizeLevel = 1;
    private AbsWindow absWindow;
    private boolean ideaWindowBottomMode;

    public boolean mFlag;
    private boolean isPaused;

    private IdeaManager ideaManager;

    public LayoutCore layoutCore;
    public BookView bookView;
    public BaseBook book;

    /**
     * Holds the fragment weakly, so a pending idea query does not keep a closed fragment alive. It
     * does nothing once the fragment or its layoutCore is gone.
     */
    private static class ConfigChangeObserver implements IdeaManager.ChapterIdsCallback {

        private WeakReference<BookBrowserFragment> fragmentRef;

        public ConfigChangeObserver(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
        }

        @Override
        public void onChapterIdsLoaded(boolean hasPublicIdeas, ArrayList<Integer> chapterIds) {
            BookBrowserFragment fragment = fragmentRef != null ? fragmentRef.get() : null;
            if (fragment == null || fragment.layoutCore == null)
                return;
            // Re-layout and refresh happen only when the loaded chapters include the one being
            // read.
            if (chapterIds.contains(fragment.chapterIndex)) {
                fragment.layoutCore.applyConfigChange();
                fragment.scheduleRefreshPage();
            }
        }
    }

    class CallbackKeys {
        final static String CALLBACK_KEY = "callback";
        final static String DATA_KEY = "data";
        final static String BEFORE_CLOSE_KEY = "before_close";
        final static String LOCATION_KEY = "location";
    }

    private final void showIdeaPopup(final Rect rect,
                                     final boolean fromHighlight,
                                     final int keyId,
                                     final int chapterIndex,
                                     final int authorId) {

        // The font level is reset to 1 each time the popup opens and on every retry.
        fontSizeLevel = 1;

        // 查询本地数据库,获取高亮想法总数,作为弹框的显示依据
        int ideaCount = 0;
        int page = -1;
        final float startPercent, endPercent;

        ArrayList<BaseIdea> ideaList = null;

        // authorId 1 looks up the highlight row and uses its group id as the position, or -1 when
        // no row exists. authorId -3 uses keyId itself as the position, and only when hasIdeas
        // reports none for it. Any other authorId leaves the count at 0, so no popup opens.
        if (fromHighlight) {
            if (authorId == 1) {
                BookHighLight highlight = DBAdapter.getInstance().queryHighLightByKeyID(keyId);
                double hLightStartPos = highlight == null ? -1 : highlight.getGroupId();

                ideaCount = ideaManager.countHighlightIdeas(chapterIndex, hLightStartPos, highlight);// 查询该段的想法总数
                ideaList = ideaManager.getHighlightIdeas(chapterIndex, hLightStartPos, highlight);// 查询该段的想法列表
            } else if (authorId == -3 && !ideaManager.hasIdeas(chapterIndex, keyId)) {
                ideaCount = ideaManager.countHighlightIdeas(chapterIndex, (double) keyId, null);// 查询该段的想法总数
                ideaList = ideaManager.getHighlightIdeas(chapterIndex, (double) keyId, null);// 查询该段的想法列表
            }
        } else {
            // Chapter indexes from layoutCore are 0-based and idea pages are 1-based, hence the
            // +1.
            if (ideaManager != null) {
                page = layoutCore.getPageMinChapterIndex() + 1;
                int maxPage = layoutCore.getPageMaxChapterIndex() + 1;
                startPercent = layoutCore.getPageMinPercentInChapter();
                // When the page runs into the next chapter, the range is taken to the end of the
                // starting chapter. A page from 0.8 of chapter index 4 into chapter index 5
                // queries page 5, 0.8 to 1.
                endPercent = maxPage != page ? 1 : layoutCore.getPageMaxPercentInChapter();
                // Without the bottom info bar, and for books that are not fine books, the count
                // stays 0. The popup then returns at the ideaCount check even though the list was
                // fetched.
                if (ConfigMgr.getInstance().getReadConfig().mEnableShowBottomInfobar || book.isFineBook()) {
                    ideaCount = ideaManager.countPercentIdeas(page, startPercent, endPercent);// 查询本页的想法总数..
                }
                ideaList = ideaManager.getPercentIdeas(page, startPercent, endPercent);// 查询本页的想法列表..
            }
        }

        // No popup at all when there is nothing to count.
        if (ideaCount == 0) {
            return;
        }
        int loadCount = (ideaList == null) ? 0 : ideaList.size();

        // 取得最大高度
        int maxHeight = bookView.getMeasuredHeight();
        // popup四边padding
        int padding_margin_15 = getResources().getDimensionPixelSize(R.dimen.padding_margin_15)
                + DisplayUtil.getDisplayPadding()[0];
        int padding_margin_10 = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
        // 内容宽度
        int contentW = bookView.getMeasuredWidth() - padding_margin_15 * 2;

        // listview初始化高度
        int listViewHeight = Util.dipToPixel(getActivity(), 54);
        // bottomviews高度
        int itemHeight = Util.dipToPixel(getActivity(), 50);
        // statusTextView高度
        int statusViewHeight = Util.dipToPixel(getActivity(), 24);

        boolean isNight = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;

        // listview
        IdeaListView ideaListView = new IdeaListView(getActivity());
        View addView = View.inflate(getActivity(), R.layout.dialog_idea_list_view_foot_layout, null);
        ideaListView.setId(R.id.idea_dialog_listView);
        ideaListView.setDividerHeight(0);
        ideaListView.setCacheColorHint(0);
        ideaListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        ideaListView.setVerticalScrollBarEnabled(false);
        ideaListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        ideaListView.addFooterView(addView);

        final IdeaListAdapter adapter = new IdeaListAdapter(ideaList, isNight, fromHighlight);
        ideaListView.setAdapter(adapter);

        if (loadCount > 0) {
            showFooterLoading(ideaListView, addView);
        }

        // 箭头上
        Bitmap bmpIcon_ = VolleyLoader.getInstance().get(getActivity(), R.drawable.idea_triangle_on);
        // 箭头下
        Bitmap bmpIcon_on = VolleyLoader.getInstance().get(getActivity(), R.drawable.idea_triangle_down);

        // 向上-箭头距离listview间距 顶部
        int arrowMarginTop = (int)((bmpIcon_.getHeight() * 10 / 23) * 1.0f);

        final StringBuilder uniqueIds = new StringBuilder();

        // Only the reader's own ideas are examined. Private ones are taken off ideaCount, so the
        // "all ideas" label counts only what others can see. Public ones are collected by unique
        // id for showIdeaList. Other people's ideas change neither value.
        for (int i = 0; i < loadCount; i++) {
            BaseIdea idea = ideaList.get(i);
            if (!idea.isOrthersIdea()) {
                if (idea.isPrivate())
                    ideaCount--;
                else {
                    uniqueIds.append(idea.getUnique()).append(",");
                }
            }
        }

        int contentLength = uniqueIds.length();
        // Drops the trailing comma, so "a,b," becomes "a,b". When no id was collected the string
        // stays empty.
        if (contentLength > 0) {
            uniqueIds.deleteCharAt(uniqueIds.length() - 1);
        }

        // 当想法数为0的时候，无单条想法
        boolean hasIdea = loadCount > 0;
        if (hasIdea) {
            listViewHeight = ListHeightUtil.measureHeight(ideaListView, adapter, 3, contentW);
        }

        // 向下-箭头距离listview间距 顶部
        int listViewMarginTop = (int)((bmpIcon_.getHeight() * 3 / 23) * 1.0f);
        // 整个弹框高度= listview高度 （向下-箭头距离listview间距 顶部）+同间距后的向下箭头图片高度
        int upHeight = listViewHeight + padding_margin_10 + bmpIcon_on.getHeight() + listViewMarginTop + itemHeight;
        int arrow_on_width = bmpIcon_on.getWidth();

        final TextView statusTextView = new TextView(getActivity());
        statusTextView.setGravity(Gravity.CENTER);
        statusTextView.setTextSize(13.5f);
        int color;
        if (isNight) {
            color = APP.getResources().getColor(R.color.color_dark_text_primary);
        } else {
            color = APP.getResources().getColor(R.color.color_common_text_primary);
        }
        statusTextView.setTextColor(color);

        // 整体view
        RelativeLayout content = new RelativeLayout(getActivity());

        RelativeLayout bgContextView = new RelativeLayout(getActivity());
        bgContextView.setId(R.id.idea_dialog_bg_context_view);

        final ImageView arrowIcon = new ImageView(getActivity());
        arrowIcon.setId(R.id.idea_dialog_arrow_icon);

        final RelativeLayout bottomClickLayout = new RelativeLayout(getActivity());

        View dividerView = new View(getActivity());
        dividerView.setBackgroundColor(getResources().getColor(R.color.color_common_text_tertiary));
        RelativeLayout.LayoutParams parames_divider =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
        bottomClickLayout.addView(dividerView, parames_divider);

        String bottomText;
        final TextView bottomTextView = new TextView(getActivity());
        bottomTextView.setTextSize(14.0f);
        bottomTextView.setSingleLine();
        bottomTextView.setGravity(Gravity.CENTER_VERTICAL);
        bottomText = getResources().getString(R.string.idea_list_bottom_tip);
        bottomTextView.setText(bottomText);
        if (isNight) {
            bottomTextView.setTextColor(APP.getResources().getColor(R.color.bookshelf_idea_night_click_color));
        } else {
            bottomTextView.setTextColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
        }

        RelativeLayout.LayoutParams parames =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight);
        parames.addRule(RelativeLayout.CENTER_VERTICAL);
        parames.leftMargin = Util.dipToPixel(getActivity(), 12);
        parames.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        int btnMenuTopIcon_WH = Util.dipToPixel(getContext(), 20);
        Drawable tip = getResources().getDrawable(R.drawable.icon_idea_bottom_write);
        tip.setBounds(0, 0, btnMenuTopIcon_WH, btnMenuTopIcon_WH);
        bottomTextView.setCompoundDrawablePadding(Util.dipToPixel(getContext(), 5));
        bottomTextView.setCompoundDrawables(tip, null, null, null);

        bottomClickLayout.addView(bottomTextView, parames);

        final ArrayList<BaseIdea> finalIdeaList = ideaList;
        bottomTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIdeaDialog(finalIdeaList, fromHighlight, bottomText, keyId, authorId);
            }
        });

        // 想法
        if (ideaCount > 0 && fromHighlight) {

            final LinearLayout listViewIdeaButton = new LinearLayout(getActivity());
            listViewIdeaButton.setPadding(Util.dipToPixel2(getActivity(), 15), 0, Util.dipToPixel2(getActivity(), 15),
                    0);
            listViewIdeaButton.setId(R.id.idea_dialog_bottom_all_idea);
            listViewIdeaButton.setGravity(Gravity.CENTER);

            final ImageView allIdeaIcon = new ImageView(getActivity());
            allIdeaIcon.setImageResource(R.drawable.icon_for_all_idea);
            allIdeaIcon.setPadding(0, Util.dipToPixel2(getActivity(), 1), 0, 0);
            listViewIdeaButton.addView(allIdeaIcon);

            final TextView allIdeaTextView = new TextView(getActivity());
            allIdeaTextView.setTextSize(14.0f);
            allIdeaTextView.setSingleLine();
            allIdeaTextView.setGravity(Gravity.CENTER_VERTICAL);
            allIdeaTextView.setPadding(Util.dipToPixel(getActivity(), 6), 0, 0, 0);
            allIdeaTextView.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
            // Up to 15 visible ideas show the plain "all ideas" label; above that, the formatted
            // count is shown.
            if (ideaCount <= 15) {
                allIdeaTextView.setText(getResources().getString(R.string.idea_list_bottom_all_text));
            } else {
                String fm = String.format(getResources().getString(R.string.idea_list_bottom_text),
                        Util.getFormatNum(ideaCount));
                allIdeaTextView.setText(fm);
            }

            listViewIdeaButton.addView(allIdeaTextView);

            RelativeLayout.LayoutParams params_report =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, itemHeight);
            params_report.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            bottomClickLayout.addView(listViewIdeaButton, params_report);

            listViewIdeaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores rapid repeated taps so the note list is not opened twice.
                    if (Util.inQuickClick()) {
                        return;
                    }
                    String groupId = "";
                    if (fromHighlight) {
                        if (authorId == 1) {
                            BookHighLight hLight = DBAdapter.getInstance().queryHighLightByKeyID(keyId);
                            if (hLight != null) {
                                // BigDecimal(double) prints group ids without exponent notation.
                                // Double.toString would give "1.0E7" where this gives "10000000".
                                // A fractional id prints as the exact binary value of the double.
                                BigDecimal bd = new BigDecimal(hLight.getGroupId());
                                groupId = String.valueOf(bd);
                            } else {
                                if (finalIdeaList != null && finalIdeaList.size() > 0) {
                                    BaseIdea idea = finalIdeaList.get(0);
                                    BigDecimal bd = new BigDecimal(idea.getGroupId());
                                    groupId = String.valueOf(bd);
                                }
                            }

                        } else if (authorId == -3) {
                            BigDecimal bd = new BigDecimal(keyId);
                            groupId = String.valueOf(bd);
                        }
                    }
                    // The note list opens only when a group id was resolved. The popup is
                    // dismissed and the click reported either way.
                    if (!TextUtils.isEmpty(groupId)) {
                        Intent intent = new Intent(getActivity(), ActivityOnline.class);
                        String address = String.format(URL.URL_IDEA_NOTE_LIST, book.getBookItem().mBookID, chapterIndex,
                                groupId);
                        address = URL.appendURLParam(address);
                        intent.putExtra("url", address);
                        startActivityForResult(intent, 4099);
                        Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                    }
                    // Same window id as the one passed to mControl.show below.
                    mControl.dissmiss(900000002);

                    ArrayMap<String, String> pageParams = new ArrayMap<>();
                    pageParams.put("page_type", "reading");
                    pageParams.put("page_name", "书籍阅读页");
                    pageParams.put("page_key", String.valueOf(book.getBookItem().mBookID));
                    pageParams.put("cli_res_type", "total_note");
                    pageParams.put("cli_res_name", "全部想法");
                    pageParams.put("block_name", "想法弹窗");
                    pageParams.put("block_type", "window");
                    BEvent.clickEvent(pageParams,true, null);
                }
            });

            View gapView = new View(getActivity());
            gapView.setBackgroundColor(ThemeColorHelper.withAlpha(getResources().getColor(R.color.colorPrimaryDark), 0.15f));
            RelativeLayout.LayoutParams gapViewLayoutParams = new RelativeLayout.LayoutParams(
                    Math.min(2, Util.dipToPixel(getActivity(), 1)), RelativeLayout.LayoutParams.MATCH_PARENT);
            gapViewLayoutParams.topMargin = Util.dipToPixel(getActivity(), 8);
            gapViewLayoutParams.bottomMargin = gapViewLayoutParams.topMargin;
            gapViewLayoutParams.addRule(RelativeLayout.LEFT_OF, listViewIdeaButton.getId());
            bottomClickLayout.addView(gapView, gapViewLayoutParams);
        }

        int downHeight;
        int windowHeight;

        int margin = rect.top - padding_margin_10;
        int margin_ = maxHeight - rect.bottom - padding_margin_10;
        int top = 0;
        float pivotY = 0;
        boolean anchorToDown = false;
        // Opens below the anchor only when there is strictly more room below than above; a tie
        // opens upward. margin is the room above rect, margin_ the room below it, each less
        // padding_margin_10.
        if (margin < margin_) { // 向下
            anchorToDown = true;
            downHeight = listViewHeight + padding_margin_10 + bmpIcon_.getHeight() + arrowMarginTop + itemHeight;
            arrow_on_width = (bmpIcon_.getWidth());
            top = rect.bottom - 0;
            // The popup is never taller than the room below the anchor. The list takes whatever
            // height is left after the arrow, the bottom bar and padding (line 403).
            windowHeight = Math.min(downHeight, margin_);// 总高度比较
            pivotY = 0;
            int resId = isNight ? R.drawable.idea_triangle_night_on : R.drawable.idea_triangle_on;
            arrowIcon.setImageResource(resId);
            RelativeLayout.LayoutParams parames_report =
                    new RelativeLayout.LayoutParams(bmpIcon_.getWidth(), bmpIcon_.getHeight());
            parames_report.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // Centres the arrow under the anchor in popup coordinates (popup x starts at
            // padding_margin_15), then keeps it 4dp inside both popup edges. With rect 100..300,
            // arrow 30 and padding 45: 200 - 15 - 45 = 140. If contentW is too small for both
            // limits, the right-hand limit wins.
            int left = rect.left + (rect.right - rect.left) / 2 - arrow_on_width / 2 - padding_margin_15;
            int maxLeft = Math.max(Util.dipToPixel(getActivity(), 4), left);
            int minRight = contentW - arrow_on_width - Util.dipToPixel(getActivity(), 4);
            parames_report.leftMargin = Math.min(maxLeft, minRight);
            parames_report.topMargin = 0;
            bgContextView.addView(arrowIcon, parames_report);
            int listviewHeight = windowHeight - padding_margin_10 - itemHeight - arrowMarginTop - bmpIcon_.getHeight();
            RelativeLayout.LayoutParams parames1 =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, listviewHeight);
            parames1.setMargins(0, 0 + bmpIcon_.getHeight() + 0, 0, 0);
            bgContextView.addView(ideaListView, parames1);

            RelativeLayout bottomWrapLayout = new RelativeLayout(getActivity());
            bottomWrapLayout.setId(R.id.idea_dialog_bottom_click_layout_up);
            RelativeLayout.LayoutParams downLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight);
            downLayoutParams.leftMargin = Util.dipToPixel(getActivity(), 3);
            downLayoutParams.rightMargin = Util.dipToPixel(getActivity(), 3);
            downLayoutParams.bottomMargin = arrowMarginTop + 0;
            downLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottomWrapLayout.addView(bottomClickLayout, downLayoutParams);

            // 阴影
            RelativeLayout.LayoutParams downShadowParames =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight
                            + getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin) + 0);
            downShadowParames.topMargin = windowHeight - itemHeight
                    - getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin) - padding_margin_10 + 0;
            downShadowParames.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bgContextView.addView(bottomWrapLayout, downShadowParames);

            View upShadowView = new View(getActivity());
            upShadowView.setBackgroundResource(isNight ? R.drawable.idea_night_top_layer :
                    R.drawable.idea_day_top_layer);
            RelativeLayout.LayoutParams pmt = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.item_idea_top_margin));//上阴影
            pmt.topMargin = 0 + bmpIcon_.getHeight() + 0;
            pmt.leftMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
            pmt.rightMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
            bgContextView.addView(upShadowView, pmt);

            RelativeLayout.LayoutParams parames_status =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, statusViewHeight);
            // Centres the status text vertically in the list area below the arrow.
            parames_status.topMargin = bmpIcon_.getHeight() / 2
                    + (windowHeight - padding_margin_10 - itemHeight - 0) / 2 - parames_status.height / 2;
            parames_status.addRule(RelativeLayout.CENTER_HORIZONTAL);
            bgContextView.addView(statusTextView, parames_status);

            int resId2 = isNight ? R.drawable.idea_content_night_on : R.drawable.idea_content_on;
            bgContextView.setBackgroundResource(resId2);
            RelativeLayout.LayoutParams parames_ =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, windowHeight
                            - padding_margin_10 + 0);//即包含上下阴影的弹框背景（不带箭头）
            parames_.bottomMargin = padding_margin_10;
            content.addView(bgContextView, parames_);// anchor up

            // 如果无想法则修改为统一的圆角底部
            if (!hasIdea) {
                int resId_ = isNight ? R.drawable.shape_bookshelf_idealist_bottom_bg_night : R.drawable.shape_bookshelf_idealist_bottom_bg;
                bottomClickLayout.setBackgroundResource(resId_);
            }
        } else {
            // Upward mode is capped by the room above, and the popup's top is then placed that far
            // above rect.top.
            if (margin < upHeight) {
                upHeight = margin;
            }
            windowHeight = upHeight;

            top = rect.top - upHeight;
            final RelativeLayout listviewLayout = new RelativeLayout(getActivity());
            listviewLayout.setId(R.id.idea_dialog_out_list_control);

            int listViewHeight_ = upHeight - padding_margin_10 - itemHeight - bmpIcon_on.getHeight();
            RelativeLayout.LayoutParams listParames =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, listViewHeight_ + 0);
            listParames.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            listParames.topMargin = listViewMarginTop + 0;
            listviewLayout.addView(ideaListView, listParames);
            bgContextView.addView(listviewLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    listViewHeight_));

            RelativeLayout bottomWrapLayout = new RelativeLayout(getActivity());
            bottomWrapLayout.setId(R.id.idea_dialog_bottom_click_layout_down);
            RelativeLayout.LayoutParams downLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight);
            downLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            downLayoutParams.bottomMargin = bmpIcon_on.getHeight() - 0;
            downLayoutParams.leftMargin = Util.dipToPixel(getActivity(), 3);
            if (isNight) {
                downLayoutParams.rightMargin = Util.dipToPixel(getActivity(), 3) - 0;
            } else {
                downLayoutParams.rightMargin = Util.dipToPixel(getActivity(), 3);
            }

            bottomWrapLayout.addView(bottomClickLayout, downLayoutParams);

            int resId = isNight ? R.drawable.idea_triangle_night_down : R.drawable.idea_triangle_down;
            arrowIcon.setImageResource(resId);
            RelativeLayout.LayoutParams parames_report =
                    new RelativeLayout.LayoutParams(bmpIcon_on.getWidth(), bmpIcon_on.getHeight());
            parames_report.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            int left = rect.left + (rect.right - rect.left) / 2 - arrow_on_width / 2 - padding_margin_15;
            int maxLeft = Math.max(Util.dipToPixel(getActivity(), 4), left);
            int minRight = contentW - arrow_on_width - Util.dipToPixel(getActivity(), 4);
            parames_report.leftMargin = Math.min(maxLeft, minRight);
            bottomWrapLayout.addView(arrowIcon, parames_report);

            RelativeLayout.LayoutParams parames_ =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight
                            + getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin)
                            + bmpIcon_on.getHeight() + 0);
            parames_.topMargin = upHeight - parames_.height - padding_margin_10;
            parames_.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            bgContextView.addView(bottomWrapLayout, parames_);

            View upShadowView = new View(getActivity());
            upShadowView.setBackgroundResource(isNight ? R.drawable.idea_night_top_layer :
                    R.drawable.idea_day_top_layer);
            RelativeLayout.LayoutParams pmt = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.item_idea_top_margin));//上阴影
            pmt.addRule(RelativeLayout.ALIGN_TOP, R.id.idea_dialog_listView);
            pmt.topMargin = listViewMarginTop;
            pmt.leftMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
            pmt.rightMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
            bgContextView.addView(upShadowView, pmt);

            RelativeLayout.LayoutParams parames_status =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, statusViewHeight);
            // Centres the status text vertically in the list area above the bottom bar.
            parames_status.topMargin = listViewHeight_ / 2 - parames_status.height / 2 + 0;
            parames_status.addRule(RelativeLayout.CENTER_HORIZONTAL);
            bgContextView.addView(statusTextView, parames_status);

            int resId2 = isNight ? R.drawable.idea_content_night_down : R.drawable.idea_content_down;
            bgContextView.setBackgroundResource(resId2);
            RelativeLayout.LayoutParams parames__ =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, upHeight - padding_margin_10);//即包含上下阴影的弹框背景（不带箭头）
            parames__.topMargin = padding_margin_10;
            content.addView(bgContextView, parames__);// anchor down

            pivotY = 1;
        }

        // Read only after one of the two branches has added arrowIcon with its RelativeLayout
        // params. Moving this above the branches would leave it with no params.
        final RelativeLayout.LayoutParams finalParams = (RelativeLayout.LayoutParams) (arrowIcon.getLayoutParams());
        final int finalParamsArrowWidth = arrow_on_width;
        final int finalContentW = contentW;
        final boolean finalAnchorToDown = anchorToDown;

        statusTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fontSizeLevel = 1;

                // Disabled while retrying so repeated taps do not start parallel loads. The
                // loading text shows only when the list is still empty.
                statusTextView.setEnabled(false);
                if (ideaListView.getAdapter().getCount() > 0) {
                    statusTextView.setText("");
                } else {
                    statusTextView.setText(getResources().getString(R.string.idea_loading_tip));
                }
                showIdeaList(ideaListView, statusTextView, fromHighlight, keyId, chapterIndex, authorId, uniqueIds.toString(), finalAnchorToDown, addView);
            }
        });

        // Starts disabled with the loading text when nothing was preloaded. The first page is
        // requested immediately rather than on tap.
        statusTextView.setEnabled(false);
        if (loadCount == 0) {
            statusTextView.setText(getResources().getString(R.string.idea_loading_tip));// 初始状态
        }

        showIdeaList(ideaListView, statusTextView, fromHighlight, keyId, chapterIndex, authorId, uniqueIds.toString(), anchorToDown, addView);

        AbsWindow window = null;
        if (hasIdea) {
            window = new WindowIdea(getActivity().getApplicationContext(), padding_margin_15, top, contentW, windowHeight);
        } else {
            window = new WindowIdea(getActivity().getApplicationContext(), padding_margin_15, top, contentW, windowHeight, false);
        }
        absWindow = window;
        // true only for the popup opened from the page bottom, not from a highlight.
        ideaWindowBottomMode = !fromHighlight;

        ((WindowIdea)window).noPaddingTop = true;
        // The pivot is the arrow's centre as a fraction of the content width, so the open
        // animation grows from the arrow tip. With leftMargin 140, arrow width 30 and contentW
        // 900, pivotX is 155 / 900 ≈ 0.17. pivotY is 0 when the popup opens downward (top edge)
        // and 1 when it opens upward (bottom edge).
        float pivotX = (finalParams.leftMargin + finalParamsArrowWidth / 2) * 1.0f / finalContentW;
        ((WindowIdea)window).setWindowPivotY(pivotY, pivotX);

        window.setBodyView(content);
        window.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int windowHashCode) {
            }

            // Closing refreshes the page, clears the idea cache for the mode that was shown, and
            // clears absWindow and ideaWindowBottomMode. Other code then sees no popup open.
            @Override
            public void onClosed(int windowHashCode) {
                scheduleRefreshPage();
                if (ideaManager != null)
                    ideaManager.clearCache(!fromHighlight);

                absWindow = null;
                ideaWindowBottomMode = false;
            }
        });

        mControl.show(900000002, window);

        // Loads the next batch when the last visible row is within 3 of the end. totalItemCount
        // includes the footer. With 20 items, rows 0..16 visible give 17 ≥ 17 and trigger a load.
        // Nothing happens while a load is running, when the footer has been removed, or while its
        // root view is hidden.
        final AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (isListLoading) {
                    return;
                }
                if (firstVisibleItem + visibleItemCount < totalItemCount - 3) { // 未到底部
                    return;
                }
                if (ideaListView.getFooterViewsCount() <= 0) { // 无页脚
                    return;
                }
                if (addView.findViewById(R.id.root_view).getVisibility() != View.VISIBLE) {
                    return;
                }
                showIdeaList(ideaListView, statusTextView, fromHighlight, keyId, chapterIndex, authorId, uniqueIds.toString(), finalAnchorToDown, addView);
            }
        };

        ideaListView.setOnScrollListener(onScrollListener);

        // The same entry event is sent in both cases. note_type and the visit event tell a
        // highlight entry ("number") from a page-bottom entry ("bottom").
        if (fromHighlight) {
            // 弹框展示阅读相关
            ArrayMap<String, String> pageParams = new ArrayMap<>();
            pageParams.put("page_type", "reading");
            pageParams.put("page_name", "书籍阅读页");
            pageParams.put("page_key", String.valueOf(book.getBookItem().mBookID));
            pageParams.put("cli_res_type", "entre_note");
            pageParams.put("cli_res_name", "想法入口");
            pageParams.put("note_type", "number");
            BEvent.clickEvent(pageParams,true, null);
            BEvent.event("visitCtt_d");
        } else {
            // 弹框展示阅读相关
            ArrayMap<String, String> pageParams = new ArrayMap<>();
            pageParams.put("page_type", "reading");
            pageParams.put("page_name", "书籍阅读页");
            pageParams.put("page_key", String.valueOf(book.getBookItem().mBookID));
            pageParams.put("cli_res_type", "entre_note");
            pageParams.put("cli_res_name", "想法入口");
            pageParams.put("note_type", "bottom");
            BEvent.clickEvent(pageParams,true, null);
            BEvent.event("visitCtt_b");
        }
    }

    private TtsController ttsController;

    public interface IdeaListCallback {
        void onRetry();

        void onDataLoaded(ListView listView, ArrayList<BaseIdea> ideaList);
    }

    /**
     * Reaches buttonBrightness through reflection and caches the Field after the first successful
     * lookup.
     */
    static class ButtonBrightnessHelper {

        private static Field buttonBrightnessField;

        /**
         * Returns true once the field is cached. Lookup failures are logged and return false, and
         * a later call tries again.
         */
        static boolean initButtonBrightnessField() {
            if (buttonBrightnessField != null) {
                return true;
            }
            try {
                Class<?> cls = Class.forName("android.view.WindowManager$LayoutParams");
                buttonBrightnessField = cls.getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                LOG.e(e);
            } catch (NoSuchFieldException e) {
                LOG.e(e);
            }
            return false;
        }

        /**
         * No-op until initButtonBrightnessField has succeeded. Failures while setting the value
         * are logged, not thrown.
         */
        static void setButtonBrightness(WindowManager.LayoutParams lp, float value) {
            if (buttonBrightnessField == null) {
                return;
            }
            try {
                buttonBrightnessField.setFloat(lp, value);
            } catch (IllegalArgumentException e) {
                LOG.e(e);
            } catch (IllegalAccessException e) {
                LOG.e(e);
            }
        }
    }

    /**
     * Checked by the list scroll listener so that only one page load runs at a time.
     */
    private boolean isListLoading = false;

    /**
     * Cancelling the opening progress records fail code 2 and closes the reading activity.
     */
    class CancelListener implements APP.ProgressCancelListener {
        @Override
        public void onCancel(Object tag) {
            setOpenFailCode(2);
            getActivity().finish();
        }
    }

}

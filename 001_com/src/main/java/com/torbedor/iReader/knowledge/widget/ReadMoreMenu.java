/*
 * Builds and lays out the reader's "more" menu: a row or grid of icon-and-title cells, one per
 * enabled action. updateMenu() decides which MenuItems appear and in what order, splits them into
 * top and bottom rows, and computes the cell width and total width. It then rebuilds the child
 * ReadMoreMenuItem views and requests a layout. onMeasure and onLayout use that stored state
 * (itemWidth, measuredWidth, portraitLayout and each item's mLine/mLineIndex), so they only take
 * the custom path after updateMenu has run at least once. Clicks are passed on to the ListenerSite
 * set through setListenerSite.
 */
package com.torbedor.iReader.knowledge.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.modules.Injection;
import com.torbedor.iReader.plugin.modules.driftbottle.DriftBottleConn;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.window.ListenerSite;

import knowledge.KnowledgeManager;

import java.util.ArrayList;
import java.util.List;

public class ReadMoreMenu extends ViewGroup
{
    /**
     * Rows filled by updateMenu; both are cleared and refilled on each call and stay null until
     * the first call.
     */
    private ArrayList<MenuItem> topItems;
    private ArrayList<MenuItem> bottomItems;

    private int horizontalPadding;
    private int bottomPadding;
    private int screenWidth;
    private int screenHeight;
    /**
     * Width reported in onMeasure in place of the parent's width spec, computed by updateMenu from
     * the cell width and the row lengths.
     */
    private int measuredWidth;
    /**
     * Width of every cell in pixels; 0 means updateMenu has not run, and measure and layout then
     * fall back to the plain ViewGroup behaviour.
     */
    private int itemWidth;
    /**
     * Cached result of checkScreenPortrait from the last updateMenu; it selects either the two-row
     * grid or a single horizontal strip.
     */
    private boolean portraitLayout = true;
    private DriftBottleConn driftBottle;

    private ListenerSite listener;
    /**
     * Title of the knowledge item, kept so addRowItems can recognise that item by text when
     * deciding whether to show its "new" mark.
     */
    private String       knowledgeTitle;

    public ReadMoreMenu(Context context)
    {
        this(context, null);
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    public ReadMoreMenu(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    public ReadMoreMenu(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView(context);
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    private void initView(Context context)
    {
        horizontalPadding = Util.dipToPixel(context, 15);
        bottomPadding     = Util.dipToPixel(context, 30);
        screenWidth       = DeviceInfor.DisplayWidth();
        screenHeight      = DeviceInfor.DisplayHeight();

        // Bottom padding is added only once, below the last row; rows themselves touch vertically.
        setPadding(horizontalPadding, 0, horizontalPadding, bottomPadding);

        // Clipping is turned off so a cell's badge or "new" icon may draw past the cell and the
        // padding.
        setClipChildren(false);
        setClipToPadding(false);

        knowledgeTitle = APP.getString(R.string.high_line_knowledge);
        driftBottle = Injection.provideDriftBottle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (itemWidth > 0 && getChildCount() > 0)
        {
            int itemWMS = MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY);
            // Children get an exact cell width but may be no taller than the height offered by the
            // parent.
            int itemMs = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST);
            for (int i = 0; i < getChildCount(); i++)
            {
                View child = getChildAt(i);
                child.measure(itemWMS, itemMs);
            }
            int row = 1;
            // Two rows only when both lists have items and the screen is portrait; landscape
            // always places every item in one strip.
            if (topItems != null && topItems.size() > 0 && bottomItems != null && bottomItems.size() > 0 && portraitLayout)
            {
                row = 2;
            }
            // Every cell is assumed to be as tall as the first one, e.g. 0 top padding plus 30
            // bottom padding plus 2 × 200 gives 430.
            int measuredHeight = getPaddingBottom() + getPaddingTop() + getChildAt(0).getMeasuredHeight() * row;
            setMeasuredDimension(measuredWidth, measuredHeight);
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        if (itemWidth > 0 && getChildCount() > 0)
        {
            int childHeight = 0;
            for (int i = 0; i < getChildCount(); i++)
            {
                View child = getChildAt(i);
                if (childHeight <= 0)
                {
                    // Cell height is taken once, from the first child, and reused for every cell
                    // so the grid lines up.
                    childHeight = child.getMeasuredHeight();
                }
                // Children without a MenuItem tag are skipped and keep their previous position.
                if (child.getTag() != null && child.getTag() instanceof MenuItem)
                {
                    MenuItem item = (MenuItem) child.getTag();

                    int makeL, makeT, makeR, makeB;
                    if (portraitLayout)
                    {
                        // Portrait grid position comes from the row and column that addRowItems
                        // wrote into the item.
                        makeL = getPaddingLeft() + (item.mLineIndex * itemWidth);
                        makeT = getPaddingTop() + (item.mLine * childHeight);
                    }
                    else
                    {
                        // In landscape the child index is used instead, so bottom-row items
                        // continue to the right of the top row in a single line.
                        makeL = getPaddingLeft() + (i * itemWidth);
                        makeT = getPaddingTop();
                    }
                    makeR = makeL + itemWidth;
                    makeB = makeT + childHeight;
                    child.layout(makeL, makeT, makeR, makeB);
                }
            }
        }
    }

    /**
     * Rebuilds the whole menu from flags; the order of the checks below is the order of the cells.
     * The mark item is always added, so at least one cell exists. A redpointNum of -1 or less
     * hides the comment item, and share adds two cells: share near the start and report at the
     * end.
     */
    public void updateMenu(boolean updateNotify, boolean checked, boolean search, boolean idea,
                           boolean share, boolean reward, boolean mark, int redpointNum,boolean knowledge, boolean detailInfo)
    {
        if (topItems == null)
        {
            topItems = new ArrayList<>();
        }
        topItems.clear();
        if (bottomItems == null)
        {
            bottomItems = new ArrayList<>();
        }
        bottomItems.clear();
        itemWidth = 0;
        // Orientation is sampled here and not in onMeasure, so a rotation only takes effect on the
        // next updateMenu.
        portraitLayout = checkScreenPortrait();
        List<MenuItem> tmpItems = new ArrayList<>();

        MenuItem item;
        if (mark)
        {
            item = new MenuItem(APP.getString(R.string.mark_delete), R.drawable.menu_more_mark_added, 28);
            item.mBgId = R.drawable.shape_read_more_menu_item_select;
        }
        else
        {
            item = new MenuItem(APP.getString(R.string.menu_more_read_mark), R.drawable.menu_more_mark, 21);
            item.mBgId = R.drawable.shape_read_more_menu_item_unselect;
        }
        tmpItems.add(item);

        if (share)
        {
            item = new MenuItem(APP.getString(R.string.weixin_share_text), R.drawable.menu_more_share, 19);
            item.mBgId = R.drawable.shape_read_more_menu_item_unselect;
            tmpItems.add(item);
        }
        if (search)
        {
            item = new MenuItem(APP.getString(R.string.read_search), R.drawable.menu_more_search, 20);
            item.mBgId = R.drawable.shape_read_more_menu_item_unselect;
            tmpItems.add(item);
        }

        if (redpointNum > -1)
        {
            //评论
            item = new MenuItem(APP.getString(R.string.read_bbs), R.drawable.menu_more_bbs, 32);
            item.mRedpointNum = redpointNum;
            item.mBgId = R.drawable.shape_read_more_menu_item_unselect;
            tmpItems.add(item);
        }

        if (reward)
        {
            item = new MenuItem(APP.getString(R.string.read_reward), R.drawable.menu_more_reward, 25);
            item.mBgId = R.drawable.shape_read_more_menu_item_unselect;
            tmpItems.add(item);
        }
        if (updateNotify)
        {
            String text = APP.getString(R.string.update_notify);
            // The checked flag picks both the icon and the selected background.
            item = new MenuItem(text, checked ? R.drawable.icon_update_notify_open : R.drawable.icon_update_notify, 24);
            item.mBgId = checked ? R.drawable.shape_read_more_menu_item_select : R.drawable.shape_read_more_menu_item_unselect;
            tmpItems.add(item);
        }

        if (idea)
        {
            // The idea item's look comes from the stored switch, not from a parameter.
            if (SPHelper.getInstance().isIdeaSwitchOn())
            {
                item = new MenuItem(APP.getString(R.string.menu_more_open_idea), R.drawable.menu_more_idea_open, 26);
                item.mBgId = R.drawable.shape_read_more_menu_item_select;
                tmpItems.add(item);
            }
            else
            {
                item = new MenuItem(APP.getString(R.string.menu_more_open_idea), R.drawable.menu_more_idea_close, 27);
                item.mBgId = R.drawable.shape_read_more_menu_item_unselect;
                tmpItems.add(item);
            }
        }

        if (knowledge)
        {
            boolean open = KnowledgeManager.getInstance().isSwitchForUser();
            item = new MenuItem(knowledgeTitle, open?R.drawable.menu_more_knowledge_open:R.drawable.menu_more_knowledge_close, 33);
            item.mBgId = open?R.drawable.shape_read_more_menu_item_select:R.drawable.shape_read_more_menu_item_unselect;
            tmpItems.add(item);
        }

        // The drift bottle item depends only on the injected module being present and enabled,
        // with no flag; its message count becomes the badge number.
        if (driftBottle != null && driftBottle.isEnabled())
        {
            item = new MenuItem(APP.getString(R.string.drift_bottle), R.drawable.menu_more_drift_bottle, 34);
            item.mBgId = R.drawable.shape_read_more_menu_item_unselect;
            item.mRedpointNum = driftBottle.getMsgCount();
            tmpItems.add(item);
        }

        if (detailInfo)
        {
            item = new MenuItem(APP.getString(R.string.high_line_bookdetail), R.drawable.menu_more_detail, 16);
            item.mBgId = R.drawable.shape_read_more_menu_item_unselect;
            tmpItems.add(item);
        }

        if (share)
        {
            item = new MenuItem(APP.getString(R.string.menu_more_report), R.drawable.menu_more_report, 30);
            item.mBgId = R.drawable.shape_read_more_menu_item_unselect;
            tmpItems.add(item);
        }

        // Standard of four cells per row across two rows; see distributeItems for when more spill
        // over.
        distributeItems(4, tmpItems, topItems, bottomItems);

        if (portraitLayout)
        {
            // When both rows have at most four items, cells are a quarter of the inner width, e.g.
            // (1080 - 2 × 45) / 4 = 247 px, and the view is as wide as the screen.
            if (topItems.size() <= 4 && bottomItems.size() <= 4)
            {
                itemWidth = (int) ((screenWidth - 2 * horizontalPadding) / 4f);
                measuredWidth = screenWidth;
            }
            else
            {
                // With more than four in a row, cells shrink to inner width / 4.3 and the view
                // grows past the screen. For example 990 / 4.3 = 230 px, and five cells give 230 ×
                // 5 + 90 = 1240 px.
                itemWidth = (int) ((screenWidth - 2 * horizontalPadding) / 4.3f);
                measuredWidth = itemWidth * Math.max(topItems.size(), bottomItems.size()) + 2 * horizontalPadding;
            }
        }
        else
        {
            itemWidth = (int) ((screenWidth - 2 * horizontalPadding) / 4f);
            // Landscape lays every item end to end, e.g. 9 cells × 247 + 90 = 2313 px.
            measuredWidth = itemWidth * (topItems.size() + bottomItems.size()) + 2 * horizontalPadding;
        }

        refreshMenu();
    }

    /**
     * Replaces all child views with fresh cells for the current rows; when both rows are empty the
     * existing children are left in place.
     */
    private void refreshMenu()
    {
        if ((topItems == null || topItems.isEmpty()) && (bottomItems == null || bottomItems.isEmpty()))
            return;
        removeAllViews();

        addRowItems(topItems, 0);
        addRowItems(bottomItems, 1);
        requestLayout();
    }

    /**
     * Creates one ReadMoreMenuItem per MenuItem and stores the row and column that onLayout reads
     * back from the view tag.
     */
    private void addRowItems(ArrayList<MenuItem> items, int row)
    {
        if (items != null)
        {
            for (int i = 0; i < items.size(); i++)
            {
                final MenuItem item = items.get(i);
                item.mLine = row;
                item.mLineIndex = i;
                ReadMoreMenuItem menuItem = new ReadMoreMenuItem(getContext());
                menuItem.setTag(item);
                menuItem.icon.setImageResource(item.mImageId);
                menuItem.title.setText(item.mName);
                menuItem.icon.setBackgroundResource(item.mBgId);
                // The knowledge "new" mark is shown on the first build only, because the flag is
                // cleared right away; later rebuilds hide it.
                if (TextUtils.equals(item.mName, knowledgeTitle) && KnowledgeManager.getInstance().isFirstShow())
                {
                    menuItem.newIcon.setVisibility(VISIBLE);
                    KnowledgeManager.getInstance().setFirstShow(false);
                }
                else if (item.mId == 34 && driftBottle != null && driftBottle.isShowNewBadge())
                {
                    menuItem.newIcon.setVisibility(VISIBLE);
                }
                else
                {
                    menuItem.newIcon.setVisibility(GONE);
                }

                if (item.mRedpointNum > 0)
                {
                    menuItem.badge.setVisibility(VISIBLE);
                    // Counts above 99 are capped in the text, e.g. 150 shows "99+"; zero or less
                    // hides the badge.
                    menuItem.badge.setText(item.mRedpointNum > 99 ? "99+" : String.valueOf(item.mRedpointNum));
                }
                else
                {
                    menuItem.badge.setVisibility(GONE);
                }
                menuItem.setOnClickListener(new OnClickListener()
                {
                    {
                        if (Boolean.FALSE)
                        {
                            System.out.println(Predicate.class);
                        }
                    }

                    @Override
                    public void onClick(View v)
                    {
                        if (item != null)
                        {
                            if (listener != null)
                            {
                                listener.onSite(item);
                            }
                            // After the listener has run, the knowledge cell (id 33) rereads the
                            // switch so its icon shows any change made during the click.
                            if (item.mId == 33)
                            {
                                item.mImageId = KnowledgeManager.getInstance().isSwitchForUser()?R.drawable.menu_more_knowledge_open:R.drawable.menu_more_knowledge_close;
                                item.mBgId = KnowledgeManager.getInstance().isSwitchForUser()?R.drawable.shape_read_more_menu_item_select:R.drawable.shape_read_more_menu_item_unselect;
                                menuItem.icon.setImageResource(item.mImageId);
                            }
                        }
                    }
                });
                addView(menuItem);
            }
        }
    }

    public void setListenerSite(ListenerSite look)
    {
        listener = look;
    }

    /**
     * Defaults to portrait when the current activity is missing or is not an ActivityBase.
     */
    private boolean checkScreenPortrait()
    {
        if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase)
        {
            return ((ActivityBase) APP.getCurrActivity()).isScreenPortrait();
        }
        else
        {
            return true;
        }
    }

    /**
     * Splits items into the given lists in order, filling each list up to a per-row count before
     * moving to the next. Nothing is added when the source or the target array is empty.
     */
    private static void distributeItems(final int standardNumberPerLn, @NonNull List<MenuItem> item, @NonNull List<MenuItem>... disItems)
    {
        if (item == null || item.isEmpty() || disItems == null || disItems.length == 0)
        {
            return;
        }

        //数量超过预设时平均分配到各行
        final int numberPerLn = (item.size() > disItems.length * standardNumberPerLn) ? (int) ((float) item.size() / disItems.length + 0.5) : standardNumberPerLn;

        int col;
        for (int i = 0; i < item.size(); i++)
        {
            col = i / numberPerLn;
            disItems[col].add(item.get(i));
        }
    }
}

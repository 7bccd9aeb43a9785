/*
 * Splits each emoticon pack into ViewPager pages and serves them from one flat page list.
 * initPages runs once from the constructor: it calls buildPages for each pack, appends the pages
 * and records how many each pack produced. The ViewPager then fetches pages by position, and
 * getPageOffset and getPackIndex convert between a page position and a pack index using those
 * recorded counts. Each page builds its rows only when it is first instantiated.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情编辑框 - ViewPager适配器
 */
public class ZyEditorEmotPageAdapter extends PagerAdapter {

    private Context context;
    private List<EmotPackInfo> packInfos;
    /**
     * Pages of all packs, concatenated in pack order; ViewPager positions index this list
     * directly.
     */
    private List<ZyEditorEmotPageView> pages;
    /**
     * One entry per pack that produced pages, holding its page count; a pack whose buildPages
     * result is null or empty gets no entry, so indexes here can lag behind packInfos.
     */
    private List<Integer> pageCounts;

    private boolean rowAdjust;
    private boolean colAdjust;

    public ZyEditorEmotPageAdapter(Context context, List<EmotPackInfo> packInfos,
                                   boolean rowAdjust, boolean colAdjust) {
        this.context = context;
        this.packInfos = packInfos;
        this.rowAdjust = rowAdjust;
        this.colAdjust = colAdjust;
        initPages();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public int getCount() {
        return pages == null ? 0 : pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Rows are built on first instantiation only; initLineViews returns early once rows exist,
        // so a page that is destroyed and instantiated again keeps its rows.
        pages.get(position).initLineViews();
        container.addView(pages.get(position));
        return pages.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; the page object stays in pages for reuse.
        container.removeView(pages.get(position));
    }

    private void initPages() {
        pages = new ArrayList<ZyEditorEmotPageView>();
        pageCounts = new ArrayList<Integer>();
        if (packInfos != null && packInfos.size() > 0) {
            List<ZyEditorEmotPageView> buffer;
            for (EmotPackInfo packInfo : packInfos) {
                buffer = buildPages(context, packInfo, rowAdjust, colAdjust);
                if (buffer != null && buffer.size() > 0) {
                    pages.addAll(buffer);
                    pageCounts.add(buffer.size());
                }
            }
        }
    }

    /**
     * 获取每个表情包的页数
     */
    public List<Integer> getPageCounts() {
        return pageCounts;
    }

    /**
     * 获取指定表情包之前所有表情包的页数之和，即该表情包首页的位置
     */
    public int getPageOffset(int curPage) {
        // Sums the counts of the packs before curPage, e.g. pageCounts [3, 2, 4] with curPage 2
        // gives 3 + 2 = 5, the position of that pack's first page; an out-of-range index gives 0.
        int count = 0;
        if (pageCounts != null && curPage >= 0 && pageCounts.size() > curPage) {
            for (int i = 0; i < curPage; i++) {
                count += pageCounts.get(i);
            }
        }
        return count;
    }

    /**
     * 获取当前页号所归属的表情包索引
     */
    public int getPackIndex(int curPage) {
        if (pages != null && curPage >= 0 && pages.size() > curPage) {
            int size = pageCounts.size();
            int offset = 0;

            // Running total of page counts; the first pack whose total exceeds curPage owns it,
            // e.g. counts [3, 2, 4] with curPage 4: totals 3, then 5, and 4 < 5 returns 1.
            for (int i = 0; i < size; i++) {
                offset += pageCounts.get(i);
                if (curPage < offset) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * 根据表情包信息，拆分出表情编辑页列表
     */
    private static List<ZyEditorEmotPageView> buildPages(Context context, EmotPackInfo packInfo,
                                                         boolean rowAdjust, boolean colAdjust) {
        if (context == null || packInfo == null || packInfo.sticker_info == null
                || packInfo.sticker_info.size() == 0) {
            return null;
        }

        List<ZyEditorEmotPageView> pages = new ArrayList<ZyEditorEmotPageView>();
        int step;
        // Text packs break pages wherever the sticker row number changes, so that each page holds
        // packInfo.row distinct rows.
        if (packInfo.type == 0) {
            // 表情页 - 按表情内文本的行标识来分页
            packInfo.row = EmotEditorUtil.getPackRowCount(packInfo, rowAdjust);
            // A non-positive configured row count falls back to 5 rows per page.
            if (packInfo.row <= 0) {
                packInfo.row = 5;
            }
            int preIndex = 0;
            int count = 0;
            int total = packInfo.sticker_info.size();
            int i = 1;
            // Counts row changes between neighbours; e.g. with 2 rows per page and sticker rows
            // [1, 1, 2, 3, 3], the change at i = 2 makes count 1 and the change at i = 3 makes
            // count 2, closing page [0, 3).
            for (; i < total; i++) {
                if (packInfo.sticker_info.get(i).row != packInfo.sticker_info.get(i - 1).row) {
                    count++;
                    if (packInfo.row == count) {
                        pages.add(new ZyEditorEmotPageView(context, packInfo, preIndex, i));
                        preIndex = i;
                        count = 0;
                    }
                }
            }

            // 剩余未分页的表情渲染为最后1页
            if ((i == 1 || i == total) && preIndex < total) {
                pages.add(new ZyEditorEmotPageView(context, packInfo, preIndex, total));
            }
        } else {
            // 图片表情页，按行列分页
            if (packInfo.row < 1) {
                // Clamping row and col to at least 1 keeps countPerPage positive for the division
                // below, since the configured values replace them only when positive.
                packInfo.row = 1;
            }
            if (packInfo.col < 1) {
                packInfo.col = 1;
            }

            step = EmotEditorUtil.getPackRowCount(packInfo, rowAdjust);
            if (step > 0) {
                // 有效的配置行数优先
                packInfo.row = step;
            }
            step = EmotEditorUtil.getPageColumnCount(packInfo, colAdjust);
            if (step > 0) {
                // 有效的配置列数优先
                packInfo.col = step;
            }

            int countPerPage = packInfo.row * packInfo.col;
            // Ceiling division: 23 stickers at 2 rows by 4 columns (8 per page) give 2 + 1 = 3
            // pages, [0, 8), [8, 16) and [16, 23).
            int pageCount = packInfo.sticker_info.size() / countPerPage
                    + (packInfo.sticker_info.size() % countPerPage > 0 ? 1 : 0);
            int preIndex;
            int curIndex;
            for (int i = 0; i < pageCount; i++) {
                preIndex = i * countPerPage;
                // 最后一页，items数量可能不满
                curIndex = (i == pageCount - 1) ? packInfo.sticker_info.size()
                        : (i + 1) * countPerPage;
                pages.add(new ZyEditorEmotPageView(context, packInfo, preIndex, curIndex));
            }
        }

        return pages;
    }

    /**
     * 刷新所有页面的购买提示显示状态
     */
    public void refreshBuyPrompts() {
        // Each page decides for itself whether its prompt is shown or removed.
        if (pages != null && pages.size() > 0) {
            for (ZyEditorEmotPageView page : pages) {
                page.refreshBuyPrompt();
            }
        }
    }

}

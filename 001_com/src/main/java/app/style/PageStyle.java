/*
 * Holds one page style configuration: either a single style described by its own fields (type 1)
 * or a list of items, each bound to a page range. buildPageIndex must run after items is set; it
 * expands each item's pageRange into single pages in itemsByPage, which getItemForPage then looks
 * up. Pages outside 1 to 100 are never indexed.
 */
package app.style;

import android.graphics.Color;
import android.util.SparseArray;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.tools.LOG;

import java.util.List;

/**
 * 页面样式配置：支持单段样式和多段样式
 */
public class PageStyle {
    public String name;
    public int type; // 1=单段
    public String title;
    public int size;
    public String colorText;
    public boolean bold;
    public boolean italic;
    public String description;

    // 多段模式的子项
    public List<PageStyleItem> items;

    // 页码索引：key=页码, value=对应的PageStyleItem
    public SparseArray<PageStyleItem> itemsByPage;

    public PageStyle() {
        // 永不执行，仅保留对Predicate的类引用
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Any type other than 1 counts as the multi-item form.
     */
    public boolean isSingleType() {
        return type == 1;
    }

    /**
     * A null or unparseable colorText is logged and yields white.
     */
    public int parseColor() {
        try {
            return Color.parseColor(colorText);
        } catch (Exception e) {
            LOG.e(e);
            return Color.WHITE;
        }
    }

    /**
     * 根据页码获取对应的样式项
     */
    public PageStyleItem getItemForPage(int pageIndex) {
        // Null before buildPageIndex has created the index, or for a page no item covers.
        if (itemsByPage != null) {
            return itemsByPage.get(pageIndex);
        }
        return null;
    }

    /**
     * 构建页码索引
     */
    public void buildPageIndex() {
        if (items == null || items.isEmpty()) {
            return;
        }
        // An existing map is reused, not cleared, so a rebuild keeps pages that no current item
        // overwrites.
        if (itemsByPage == null) {
            itemsByPage = new SparseArray<>();
        }
        // Items go in list order and put replaces, so on overlap the later item wins: "1-10" then
        // "5" leaves page 5 on the second item.
        for (int i = 0, size = items.size(); i < size; i++) {
            PageStyleItem item = items.get(i);
            String pageRange = item.pageRange;
            if (pageRange == null || pageRange.length() == 0) {
                continue;
            }

            // 支持 "2-50" 范围格式
            if (pageRange.indexOf('-') != -1) {
                String[] parts = pageRange.split("-");
                // A non-numeric part throws NumberFormatException out of this method, leaving the
                // index partly filled.
                int startPage = Integer.parseInt(parts[0].trim());
                int endPage = Integer.parseInt(parts[1].trim());
                for (int p = startPage; p <= endPage; p++) {
                    if (p > 0 && p <= 100) {
                        itemsByPage.put(p, item);
                    }
                }
            }
            // 支持 "2,10,20,50" 多个页码格式
            else if (pageRange.indexOf(',') != -1) {
                // For example "2,10,200" indexes pages 2 and 10 and drops 200.
                String[] pages = pageRange.split(",");
                for (String pageStr : pages) {
                    int page = Integer.parseInt(pageStr.trim());
                    if (page > 0 && page <= 100) {
                        itemsByPage.put(page, item);
                    }
                }
            }
            // 支持 "51+" 开放范围格式
            else if (pageRange.indexOf('+') != -1) {
                // "51+" indexes 51 through 100; a start of 0 or below still begins at page 1
                // because of the p > 0 check.
                String startPageStr = pageRange.substring(0, pageRange.indexOf('+')).trim();
                int startPage = Integer.parseInt(startPageStr);
                for (int p = startPage; p <= 100; p++) {
                    if (p > 0) {
                        itemsByPage.put(p, item);
                    }
                }
            }
            // 单个页码
            else {
                int page = Integer.parseInt(pageRange.trim());
                if (page > 0 && page <= 100) {
                    itemsByPage.put(page, item);
                }
            }
        }
    }

    /**
     * 多段模式的子项
     */
    public static class PageStyleItem {
        public String pageRange;  // 如 "1", "2-50", "51+"
        public String style;
        public String text;

        public PageStyleItem() {
            // 永不执行，仅保留对Predicate的类引用
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }
}

/*
 * Holds the merged supplementary books, hot entries first, plus each section's reported count.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import java.util.ArrayList;

/**
 * 补充书籍结果，最热列表在前，最新列表在后
 */
public class ReplenishBookList {
    public int hotCount;
    public int newCount;

    public ArrayList<BeanReplenishBook2> books = new ArrayList<>();
}

/*
 * Holds one shelf entry: its index, type and count, a title, url and path, and a hidden flag, all
 * set directly by callers.
 */
package com.torbedor.iReader.bookshelf.item;

import com.android.internal.util.Predicate;

public class ShelfBookInfo {

    public int index;
    public int type;
    public int count;
    public String title;
    public String url;
    public String path;
    public boolean isHidden;

    public ShelfBookInfo(){
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }
}

/*
 * Serializable holder of a book's id, name and author as plain public string fields.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import java.io.Serializable;

public class AbsBeanDetail implements Serializable {

    public String mBookId;

    /**
     * 图书名
     */
    public String mBookName;

    /**
     * 作者名字
     */
    public String mAuthor;


}

/*
 * Collects one book's sync payload: reading progress fields plus lists of bookmarks, highlights
 * and ideas. Each add method creates its list on first use, so a list stays null until something
 * is added to it. Highlights and ideas also have their remark cleaned of line breaks and tabs,
 * passed to ZyEditorHelper.fromHtml, and the result stored in remarkFormat before the item is
 * appended.
 */
package com.torbedor.iReader.cloud3.vo;

import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import java.util.ArrayList;

public class BookSyncData {
    public String bookId;
    public String bookName;
    public float readPercent;
    public long readTime;
    public int bookType;
    public String bookAuthor;
    public ArrayList<BookMark> bookmarks;
    public ArrayList<BookHighLight> highlights;
    public ArrayList<PercentIdeaBean> ideas;
    public String readPosition;

    public BookSyncData() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public void addBookmark(BookMark bookMark) {
        if (bookmarks == null) {
            bookmarks = new ArrayList<BookMark>();
        }
        bookmarks.add(bookMark);
    }

    public void addHighlight(BookHighLight highLight) {
        if (highlights == null) {
            highlights = new ArrayList<BookHighLight>();
        }
        // A null highlight is still appended to the list; only non-null ones get remarkFormat
        // filled from the cleaned remark.
        if (highLight != null) {
            highLight.remarkFormat = ZyEditorHelper.fromHtml(stripLineBreaks(highLight.remark));
        }
        highlights.add(highLight);
    }

    public void addIdea(PercentIdeaBean bean) {
        if (ideas == null) {
            ideas = new ArrayList<PercentIdeaBean>();
        }
        if (bean != null) {
            bean.remarkFormat = ZyEditorHelper.fromHtml(stripLineBreaks(bean.remark) );
        }
        ideas.add(bean);
    }

    /**
     * Null or empty input gives an empty string; otherwise the text is trimmed, then every
     * newline, carriage return and tab is removed, so "  a\nb\t" becomes "ab".
     */
    private String stripLineBreaks(String string){
        String ret = TextUtils.isEmpty(string) ? "" : string;
        if(!TextUtils.isEmpty(ret)) {
            ret = ret.trim();
            ret = ret.replaceAll("\n", "");
            ret = ret.replaceAll("\r", "");
            ret = ret.replaceAll("\t", "");
        }
        return  ret;
    }
}

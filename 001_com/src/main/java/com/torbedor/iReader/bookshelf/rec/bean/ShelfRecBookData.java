/*
 * Holds one recommendation card with its books. setALLType turns the card's pager position and
 * book count into its view type and card type.
 */
package com.torbedor.iReader.bookshelf.rec.bean;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;

import java.util.List;

/**
 * A card of the shelf recommendation pager, as the server sends it (the items of "body"), or a
 * placeholder card whose view type tells the loading (1111), failed (2222) or empty (5555) state.
 */
public class ShelfRecBookData {
    /** The card at position 0 carries the sign-in digest. */
    public static final int CARD_WITH_DIGEST = 11111;
    /**
     * The card type of every card after the first.
     */
    public static final int CARD_PLAIN = 22222;

    /**
     * May be null; setALLType treats null like a list of many books.
     */
    private List<BooksBean> books;
    private String recommend;
    private int resourcesId;
    private String url;
    /**
     * Either a placeholder state (1111, 2222, 5555) set through setViewType, or a content type
     * from 1 to 4 chosen by setALLType.
     */
    private int viewType;
    /**
     * Stays 0 until setALLType runs.
     */
    private int recCardType;

    public List<BooksBean> getBooks() {
        return books;
    }

    public void setBooks(List<BooksBean> books) {
        this.books = books;
    }

    /** The recommendation reason shown on the card. */
    public String getRecommend() {
        return recommend;
    }

    public void setRecommend(String recommend) {
        this.recommend = recommend;
    }

    public int getResourcesId() {
        return resourcesId;
    }

    public void setResourcesId(int resourcesId) {
        this.resourcesId = resourcesId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public int getRecCardType() {
        return recCardType;
    }

    /**
     * Sets the card type and the content type for the card's position: the first card carries
     * the digest. A card of one book shows it alone (2 with the digest, 1 without); a card of more
     * books shows their covers (3 with the digest, 4 without). Placeholder cards keep their type.
     */
    public void setALLType(int position) {
        recCardType = position == 0 ? CARD_WITH_DIGEST : CARD_PLAIN;
        // recCardType is set before this check, so a placeholder card still records whether it
        // stands first.
        if (viewType == 1111 || viewType == 2222 || viewType == 5555) {
            return;
        }
        // Null or empty books do not count as single: a card at position 0 with one book gets 2,
        // one at position 2 with five books gets 4, and a first card with no books gets 3.
        boolean single = books != null && books.size() == 1;
        if (position == 0) {
            viewType = single ? 2 : 3;
        } else {
            viewType = single ? 1 : 4;
        }
    }

    /** A recommended book of a card. */
    public static class BooksBean {
        private int id;
        private String bookName;
        private String picUrl;
        private String url;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getBookName() {
            return bookName;
        }

        public void setBookName(String bookName) {
            this.bookName = bookName;
        }

        public String getPicUrl() {
            return picUrl;
        }

        public void setPicUrl(String picUrl) {
            this.picUrl = picUrl;
        }

        /** The book's page. */
        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        /** Opens the book's page from the read button. */
        public void parseBookENC() {
            // Does nothing when the url is null or empty or no activity is current; otherwise the
            // url goes unchanged to PluginRely.
            if (url != null && url.length() > 0 && APP.getCurrActivity() != null) {
                PluginRely.startActivityOrFragment(APP.getCurrActivity(), url, null);
            }
        }
    }
}

/*
 * Builds the JSON body for uploading book sync data. The outer request adds the current account's
 * user name and type and an array of per-book items; each BookSyncItem writes a bookbase summary
 * of one BookItem plus optional arrays of bookmarks, highlights, ideas and deleted keys. A section
 * is written only when its data exists. Any exception while building is swallowed, so the caller
 * gets whatever JSON was filled in up to that point.
 */
package com.torbedor.iReader.cloud3.vo;

import cloud.dalvetec.CloudBookUtil;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.idea.bean.JsonConvertible;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudBookListRequest implements JsonConvertible {
    private ArrayList<BookSyncItem> books;

    public CloudBookListRequest() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Replaces any earlier list with a new one holding just this item.
     */
    public void setBook(BookSyncItem item) {
        books = new ArrayList<>();
        books.add(item);
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up in the next JSON
     * build.
     */
    public void setBooks(ArrayList<BookSyncItem> items) {
        books = items;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("usr", Account.getInstance().getUserName());
            json.put("rgt", Account.getInstance().getUserType());
            // With no books set, the request carries only usr and rgt.
            if (books != null) {
                JSONArray array = new JSONArray();
                // Items are placed by index, keeping the list's order in the array.
                for (int i = 0; i < books.size(); i++) {
                    array.put(i, books.get(i).getJSONObject());
                }
                json.put("books", array);
            }
        } catch (Exception e) {
        }
        return json;
    }

    public static class BookSyncItem implements JsonConvertible {
        private BookItem book;
        private ArrayList<BookMark> bookmarks;
        private ArrayList<PercentIdeaBean> ideas;
        private ArrayList<BookHighLight> highlights;
        private ArrayList<String> deletedKeys;

        public BookSyncItem(BookItem item) {
            book = item;
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        /**
         * Like the other single-item setters here, this discards any earlier list and keeps only
         * this entry.
         */
        public void setHighlight(BookHighLight highlight) {
            highlights = new ArrayList<>();
            highlights.add(highlight);
        }

        public void setHighlights(ArrayList<BookHighLight> highlightList) {
            highlights = highlightList;
        }

        public void setBookmark(BookMark bookmark) {
            bookmarks = new ArrayList<>();
            bookmarks.add(bookmark);
        }

        public void setBookmarks(ArrayList<BookMark> bookmarkList) {
            bookmarks = bookmarkList;
        }

        public void setIdea(PercentIdeaBean idea) {
            ideas = new ArrayList<>();
            ideas.add(idea);
        }

        public void setIdeas(ArrayList<PercentIdeaBean> ideas) {
            this.ideas = ideas;
        }

        public void setDeletedKeys(ArrayList<String> keys) {
            deletedKeys = keys;
        }

        @Override
        public JSONObject getJSONObject() {
            JSONObject json = new JSONObject();
            try {
                // Without a book, no bookbase section is written; the other arrays are still
                // added.
                if (book != null) {
                    JSONObject baseinfo = new JSONObject();
                    baseinfo.put("name", book.mName);
                    baseinfo.put("type", book.mType);
                    baseinfo.put("readpostion", book.mReadPosition);
                    baseinfo.put("readpercent", book.mReadPercent);
                    baseinfo.put("bookid", CloudBookUtil.getBookKey(book));
                    baseinfo.put("updatetime", book.mReadTime);
                    // Brand and model are joined with no separator.
                    baseinfo.put("deviceName", DeviceInfor.mBrand + DeviceInfor.mModelNumber);
                    // Counts come from the attached lists, so the summary matches what is sent:
                    // two bookmarks and no highlights give marknum 2 and notenum 0. Ideas are not
                    // counted in notenum.
                    baseinfo.put("marknum", bookmarks == null ? 0 : bookmarks.size());
                    baseinfo.put("notenum", highlights == null ? 0 : highlights.size());
                    json.put("bookbase", baseinfo);
                }

                // A null or empty list adds no key at all rather than an empty array.
                if (null != bookmarks && bookmarks.size() > 0) {
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < bookmarks.size(); i++) {
                        array.put(i, bookmarks.get(i).getJSONObject());
                    }
                    json.put("bookmarks", array);
                }

                if (null != highlights && highlights.size() > 0) {
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < highlights.size(); i++) {
                        array.put(i, highlights.get(i).getJSONObject());
                    }
                    json.put("booknotes", array);
                }

                if (null != ideas && ideas.size() > 0) {
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < ideas.size(); i++) {
                        array.put(i, ideas.get(i).getJSONObject());
                    }
                    json.put("bookScaleNotes", array);
                }

                if (null != deletedKeys && deletedKeys.size() > 0) {
                    // The deleted keys are copied into the array as plain strings.
                    JSONArray array = new JSONArray(deletedKeys);
                    json.put("delList", array);
                }

            } catch (Exception e) {
            }
            return json;
        }
    }
}

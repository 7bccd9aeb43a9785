/*
 * Builds the JSON body for deleting ideas: the current account's user name and type plus a
 * delItems array. That array has one entry per idea, giving the idea's type, the book's id and the
 * idea's unique value wrapped in a one-element array.
 */
package com.torbedor.iReader.cloud3.vo;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.idea.bean.JsonConvertible;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class IdeaDeleteRequest implements JsonConvertible {
    private ArrayList<LocalIdeaBean> ideas;
    private BookItem bookItem;

    public IdeaDeleteRequest(LocalIdeaBean idea, BookItem item) {
        ideas = new ArrayList<>();
        ideas.add(idea);
        bookItem = item;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Keeps the caller's list itself rather than a copy.
     */
    public IdeaDeleteRequest(ArrayList<LocalIdeaBean> ideaList, BookItem item) {
        ideas = ideaList;
        bookItem = item;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("usr", Account.getInstance().getUserName());
            json.put("rgt", Account.getInstance().getUserType());
            json.put("delItems", buildDeleteItems(ideas, bookItem));
        } catch (Exception e) {
        }
        return json;
    }

    public static JSONArray buildDeleteItems(ArrayList<LocalIdeaBean> ideas, BookItem bookItem) {
        JSONArray items = new JSONArray();
        // A failure, such as a null list or a null book, ends the loop and returns only the
        // entries built before it; a null list gives an empty array.
        try {
            for (int i = 0; i < ideas.size(); i++) {
                JSONObject jsonObject = new JSONObject();
                LocalIdeaBean idea = ideas.get(i);
                jsonObject.put("type", idea.getIdeaType());
                jsonObject.put("bookid", bookItem.mBookID);
                JSONArray array = new JSONArray();
                // Each entry carries exactly one unique value, so two ideas give two entries, each
                // with a one-element array.
                array.put(0, idea.unique);
                jsonObject.put("uniquecheks", array);
                items.put(i, jsonObject);
            }
        } catch (Exception e) {
        }
        return items;
    }
}

/*
 * Serializable record of knowledge entities for one book chapter. Its entity field holds a JSON
 * array string, which getEntityList expands into a list of the non-empty strings.
 */
package com.torbedor.iReader.knowledge.bean;

import android.text.TextUtils;

import com.android.internal.util.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class KnowledgeDbBean implements Serializable {

    public int                  bookId;
    public int                  chapterIndex;
    public String               time;
    public String               entity;
    public int                  enableEntity = 1;

    public KnowledgeDbBean() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Returns null, not an empty list, when entity is null or empty, is not valid JSON, or is an
     * empty array. Otherwise it returns the non-empty elements in order, so ["a","","b"] gives [a,
     * b], and an array holding only empty strings gives an empty list.
     */
    public List<String> getEntityList() {
        List<String> strings = null;
        if (!TextUtils.isEmpty(entity)) {
            try {
                JSONArray jsonArray = new JSONArray(entity);
                if (jsonArray != null && jsonArray.length() > 0) {
                    strings = new ArrayList<>();
                    int length = jsonArray.length();
                    for (int i = 0; i < length; i++) {
                        String optString = jsonArray.optString(i);
                        if (!TextUtils.isEmpty(optString)) {
                            strings.add(optString);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return strings;
    }
}

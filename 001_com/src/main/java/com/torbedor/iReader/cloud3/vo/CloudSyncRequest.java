/*
 * Builds the JSON body for a sync version check. The outer request carries a user name, a rights
 * key and one BookVersions object. That object holds a book id, an MD5 for each of its notes,
 * bookmarks and scale notes, and one list of VersionMark entries per collection, each giving an
 * item's unique check and mark time.
 */
package com.torbedor.iReader.cloud3.vo;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.idea.bean.JsonConvertible;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudSyncRequest implements JsonConvertible {

    public static class BookVersions implements JsonConvertible {
        public String bookId;
        public String notesMd5;
        public String bookmarksMd5;
        public String scaleNotesMd5;
        /**
         * Lists start empty, so an untouched BookVersions still writes empty arrays.
         */
        public ArrayList<VersionMark> notesVersions = new ArrayList<>();
        public ArrayList<VersionMark> bookmarksVersions = new ArrayList<>();
        public ArrayList<VersionMark> scaleNotesVersions = new ArrayList<>();

        public BookVersions() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public JSONObject getJSONObject() throws JSONException {
            JSONObject json = new JSONObject();
            // Exceptions are caught here, so despite the throws clause a failure returns the keys
            // written so far.
            try {
                json.put("bookid", bookId);
                json.put("booknotesmd5", notesMd5);
                json.put("bookScaleNotesMd5", scaleNotesMd5);
                json.put("bookmarksmd5", bookmarksMd5);

                json.put("booknotesVerList", toJsonArray(notesVersions));
                json.put("bookScaleNotesVerList", toJsonArray(scaleNotesVersions));
                json.put("bookmarksVerList", toJsonArray(bookmarksVersions));
            } catch (Exception e) {
            }
            return json;
        }

        public JSONArray toJsonArray(ArrayList<VersionMark> versions) throws JSONException {
            // A null list yields null, and org.json's put with a null value removes the key
            // instead of writing it.
            if (versions == null) {
                return null;
            }
            JSONArray array = new JSONArray();
            for (int i = 0; i < versions.size(); i++) {
                array.put(i, versions.get(i).getJSONObject());
            }
            return array;
        }
    }

    public static class VersionMark implements JsonConvertible {
        public long markTime;
        public String uniqueCheck;

        public VersionMark() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public JSONObject getJSONObject() throws JSONException {
            JSONObject json = new JSONObject();
            // This method has no try, so a failure here propagates through toJsonArray to the
            // catch in BookVersions.
            json.put("uniquecheck", uniqueCheck);
            json.put("marktime", markTime);
            return json;
        }
    }

    public String userName;
    public String rightsKey;
    public BookVersions versions;

    public CloudSyncRequest() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("usr", userName);
            json.put("rgt", rightsKey);
            // A missing versions object is sent as an empty JSON object rather than left out.
            json.put("versionlist", versions == null ? new JSONObject() : versions.getJSONObject());
        } catch (Exception e) {
        }
        return json;
    }
}

/*
 * Checks how CloudSyncRequest builds its JSON body from the user name, the rights key and one
 * book's version data. With no versions set, versionlist is an empty object. Once a BookVersions
 * is attached, its digests and per-bookmark marks appear under short fixed keys, and a null
 * scale-notes list leaves out both of its keys.
 */
package com.torbedor.iReader.cloud3.vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A book's notes and bookmarks are synced by sending their digests and version marks. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncRequestTest {

    @Test
    public void requestCarriesTheBooksVersions() throws Exception {
        CloudSyncRequest request = new CloudSyncRequest();
        request.userName = "u";
        request.rightsKey = "k";
        // Before any versions are assigned, getJSONObject still writes a versionlist key, as an
        // empty object, so a reader can fetch it without checking for it first.
        assertEquals("{}", request.getJSONObject().getJSONObject("versionlist").toString());

        CloudSyncRequest.BookVersions versions = new CloudSyncRequest.BookVersions();
        versions.bookId = "42";
        versions.notesMd5 = "n5";
        versions.bookmarksMd5 = "b5";
        CloudSyncRequest.VersionMark mark = new CloudSyncRequest.VersionMark();
        mark.uniqueCheck = "x";
        mark.markTime = 1700000000000L;
        versions.bookmarksVersions.add(mark);
        // Set to null so the last two assertions can show that a null list drops both its list key
        // and its digest key.
        versions.scaleNotesVersions = null;
        request.versions = versions;

        JSONObject json = request.getJSONObject();
        assertEquals("u", json.getString("usr"));
        assertEquals("k", json.getString("rgt"));
        JSONObject book = json.getJSONObject("versionlist");
        assertEquals("42", book.getString("bookid"));
        assertEquals("n5", book.getString("booknotesmd5"));
        assertEquals("b5", book.getString("bookmarksmd5"));
        // The notes list was left empty, so it is written as an empty array rather than left out
        // like the null scale-notes list.
        assertEquals(0, book.getJSONArray("booknotesVerList").length());
        assertEquals("x", book.getJSONArray("bookmarksVerList").getJSONObject(0).getString("uniquecheck"));
        // The mark time keeps its full long value: 1700000000000 is far beyond the int range.
        assertEquals(1700000000000L, book.getJSONArray("bookmarksVerList").getJSONObject(0).getLong("marktime"));
        assertFalse(book.has("bookScaleNotesVerList"));
        assertFalse(book.has("bookScaleNotesMd5"));
    }
}

/*
 * Holds one handwritten note's metadata and page order through a NoteHeader, plus a per-document
 * reference count for resources and optional string extras. Pages are stored as names in
 * header.pages. getPage and insertPage take 1-based numbers, while indexOfPage and findPageIndex
 * return 0-based list indexes. addRef and releaseRef pair up to count uses of a resource name.
 * setHeader must be called before any method that reads the header.
 */
package com.torbedor.iReader.handwrite.engine;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.style.PageStyle;

public class NoteDocument {
    private NoteHeader header;
    PageStyle fileHelper;
    String dir;
    Map<String, PageRef> refs;

    ExtraAttrs attrs;

    public int getPageCount() {
        return header.pages.size();
    }

    public String getNoteName() {
        return header.name;
    }

    public String getFileName() {
        // The note name plus the .hwn extension; for example, a name of draft gives draft.hwn.
        return header.name + ".hwn";
    }

    public void setTitle(String title) {
        header.title = title;
    }

    public String getTitle() {
        return header.title;
    }

    public void setAuthor(String author) {
        header.author = author;
    }

    public String getAuthor() {
        return header.author;
    }

    public String getPreview() {
        return header.preview;
    }

    public String setPreview(String preview) {
        return header.preview = preview;
    }

    public PageRef getRef(String resName) {
        if (refs == null) {
            return null;
        }
        return refs.get(resName);
    }

    public void addRef(String resName, String md5) {
        if (refs == null) {
            refs = new HashMap<>();
        }
        // A repeated name only raises the count, and the md5 stored by the first call is kept.
        PageRef ref = refs.get(resName);
        if (ref == null) {
            ref = new PageRef();
            ref.count = 1;
            ref.key = resName;
            ref.value = md5;
            refs.put(resName, ref);
        } else {
            ref.count++;
        }
    }

    public boolean releaseRef(String resName) {
        if (refs == null) {
            return false;
        }
        PageRef ref = refs.get(resName);
        if (ref == null) {
            return false;
        } else {
            // Returns true only when this call brings the count to zero and removes the entry.
            // Unknown names, and names still in use, give false.
            ref.count--;
            if (ref.count <= 0) {
                refs.remove(resName);
                return true;
            }
            return false;
        }
    }

    public String getId() {
        return header.id;
    }

    public NoteHeader getHeader() {
        return header;
    }

    public void setHeader(NoteHeader header) {
        this.header = header;
    }

    public String getPage(int pageNum) {
        // With three pages, numbers 1 to 3 map to list indexes 0 to 2, and 0 or 4 give null.
        if (pageNum > 0 && pageNum <= header.pages.size()) {
            return header.pages.get(pageNum - 1);
        }
        return null;
    }

    public int indexOfPage(String page) {
        return header.pages.indexOf(page);
    }

    public boolean insertPage(int pageNum, String pageName) {
        // Valid numbers run from 1 to size+1, and the last one appends. With three pages,
        // insertPage(4, name) appends and insertPage(5, name) returns false.
        if (pageNum <= 0 || pageNum > header.pages.size() + 1) {
            return false;
        }
        header.pages.add(pageNum - 1, pageName);
        return true;
    }

    public boolean removePage(String page) {
        // Removes only the first matching name and reports whether one was found.
        return header.pages.remove(page);
    }

    public int findPageIndex(String id) {
        return header.pages.indexOf(id);
    }

    public String resolvePath(String relativePath) {
        // Joins with a single slash, so a relativePath that starts with a slash yields a double
        // slash.
        return dir + "/" + relativePath;
    }

    public void updateModifiedTime() {
        header.modifyTime = System.currentTimeMillis();
    }

    public void setStateSynced() {
        header.state = 2;
    }

    public int getAttrIndex(String key) {
        // Returns the holder's index, which starts at -1; it is also -1 when no extra has been
        // stored yet.
        if (attrs == null) {
            return -1;
        }
        return attrs.index;
    }

    public String getExtra(String key) {
        if (attrs == null) {
            return null;
        }
        return attrs.getValue(key);
    }

    public void putExtra(String key, String value) {
        if (attrs == null) {
            attrs = new ExtraAttrs();
        }
        attrs.putValue(key, value);
    }

    /**
     * Use counter for one resource name: key is the name, value is the md5 from the first addRef,
     * and count is the number of live uses.
     */
    static class PageRef {
        String key, value;
        int count;
    }

    static class NoteHeader {
        int state;
        String id;
        long createTime, modifyTime;
        String folder;
        String name;
        String cover;
        String title;
        String author;
        String preview;
        List<String> pages;
    }

    static class ExtraAttrs {
        int index = -1;
        Map<String, String> values;

        public void putValue(String key, String value) {
            // Empty or null keys are ignored. An empty or null value removes the key instead of
            // storing it, so stored values are never empty.
            if (TextUtils.isEmpty(key)) {
                return;
            }
            if (values == null) {
                values = new HashMap<>();
            }
            if (TextUtils.isEmpty(value)) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        public String getValue(String key) {
            if (values == null) {
                return null;
            }
            return values.get(key);
        }

        public void clearValues() {
            values.clear();
        }
    }

}

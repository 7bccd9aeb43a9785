package com.torbedor.iReader.online;

import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;

/** The recommendation package of a book, for its reading mode and the chapter files it has. */
public class BookRecommendRequest extends RecommendRequest {

    private int mMode;
    private ArrayList<String> mBookFiles;

    public BookRecommendRequest(String url) {
        super(url);
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void setBookFiles(ArrayList<String> bookFiles) {
        mBookFiles = bookFiles;
    }

    @Override
    protected String buildQuery(BookItem book, int version) {
        String query = super.buildQuery(book, version) + "&mode=" + mMode;
        if (mBookFiles != null && !mBookFiles.isEmpty()) {
            query += "&files=" + Uri.encode(TextUtils.join(",", mBookFiles));
        }
        return query;
    }
}

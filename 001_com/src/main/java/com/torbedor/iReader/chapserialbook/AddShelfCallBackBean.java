/*
 * Serializable holder for the outcome of adding a book to the shelf: a book id and an integer
 * result code, each set and read through plain getters and setters.
 */
package com.torbedor.iReader.chapserialbook;

import com.android.internal.util.Predicate;

import java.io.Serializable;

/**
 * 加入书架返回类
 */
public class AddShelfCallBackBean implements Serializable {

    private int bookId;
    private int result;

    public AddShelfCallBackBean() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}

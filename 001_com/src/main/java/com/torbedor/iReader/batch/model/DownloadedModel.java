/*
 * An abstract contract with no state of its own: a subclass loads or deletes books and reports
 * through IDownloadListener, which receives the list together with a storage text.
 * onSaveInstanceState writes the list into a Bundle and restoreData reads it back, so both must
 * agree on how it is stored.
 */
package com.torbedor.iReader.batch.model;

import android.os.Bundle;

import java.util.List;

/**
 * The data of a "downloaded" list (audio albums or comics): loading, deleting, and keeping the
 * list across a saved instance state.
 */
public abstract class DownloadedModel<T> {

    /** Results of a downloaded-list model. */
    public interface IDownloadListener<T> {
        void onLoadBookList(List<T> listData, String spacesStr);

        void onLoadBookListFailed(Exception e);

        void deleteSuccessful();

        void deleteFailed();
    }

    public abstract void loadBookList();

    public abstract void deleteBookList(List<T> datas);

    public abstract void deleteBook(T data);

    public abstract void onSaveInstanceState(Bundle outState);

    public abstract List<T> restoreData(Bundle savedInstanceState);
}

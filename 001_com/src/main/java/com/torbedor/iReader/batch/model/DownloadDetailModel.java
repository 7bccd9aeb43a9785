/*
 * An abstract contract with no state: the screen calls loadChapterListById, deleteChapter or
 * deleteChapterList, and a subclass answers through IDownloadDetailListener. recycle is the hook
 * for releasing whatever the subclass holds.
 */
package com.torbedor.iReader.batch.model;

import java.util.List;

/**
 * The downloaded chapters of one album or comic: loading and deleting them.
 */
public abstract class DownloadDetailModel<T> {

    /** Results of a detail model. */
    public interface IDownloadDetailListener<T> {
        void onLoadChapterList(List<T> chapterList, int type, String spacesStr);

        void onLoadChapterListFailed(Exception e);

        void deleteSuccessful();

        void deleteFailed();

        void refreshView();
    }

    public abstract void loadChapterListById(String id, int downloadType);

    public abstract void deleteChapterList(List<T> datas);

    public abstract void deleteChapter(T data);

    public abstract void recycle();
}

/*
 * Defines the contract for a download helper that is tied to one content type and one book id at
 * construction. Subclasses supply the file store, the download paths, book and chapter loading,
 * play recording, task enqueueing and asset-id lookup. Resume and pause do nothing unless a
 * subclass overrides them.
 */
package com.torbedor.iReader.core.download.logic;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.torbedor.iReader.plugin.PluginRely;

import java.util.ArrayList;
import java.util.List;

import app.fee.callback.FeeActionListener;
import app.fee.AudioRequestState;

public abstract class BaseDownloadHelper {
    /**
     * Created on the main looper in the constructor, so any runnable a subclass posts here runs on
     * the UI thread; subclasses use it to deliver listener callbacks.
     */
    protected Handler mHandler;
    protected int mType;
    protected int mBookId;

    /**
     * Empty by default, so a type that does not override it ignores resume requests.
     */
    public void resumeDownload() {
    }

    public void pauseDownload() {
    }

    /**
     * Stores the type and book id that every abstract method implicitly works against.
     */
    public BaseDownloadHelper(int type, int bookId) {
        this.mType = type;
        this.mBookId = bookId;
        this.mHandler = new Handler(Looper.getMainLooper());
    }

    @NonNull
    public abstract AlbumStore getFileManager();

    @NonNull
    public abstract DownloadPathProvider getPathProvider();

    public abstract void loadBookInfo(int updateAlbumId, PluginRely.OnLoadBookInfoListener listener);

    public abstract void loadChapter(int chapterId, PluginRely.OnChapterLoadListener listener);

    public abstract void loadChapters(int mType, int mBookId, String cache, PluginRely.OnChapterLoadListener listener);

    public abstract void recordAlbumPlay(int callbackActionId, String mBookName, int mType, String mPlayer);

    public abstract void addTasks(boolean cacheAudio, int id, String name, int playerMode, FeeActionListener<AudioRequestState> listener);

    public abstract void addTasks(boolean cacheAudio, ArrayList<Integer> audioIds, String name, int playerMode, FeeActionListener<AudioRequestState> listener);

    public abstract void loadAssetIds(final FeeActionListener<List<Integer>> listener);

    public abstract boolean isDownloaded2(int mBookType, int mBookId);

}

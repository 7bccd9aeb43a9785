/*
 * Implements the helper for types 26 and 27 by delegating to other components. VoiceDataLoader
 * handles album info, chapter lists and shelf state, ClubFeeHelper handles task enqueueing and
 * resume state, and the DownloadTaskMigrator singleton supplies this type's store and paths.
 * loadChapters parses cached JSON on a new thread and posts the result through the application
 * handler. loadAssetIds fetches asset ids over HTTP and posts the result through the inherited
 * main-thread handler. The one callback that is not posted is the immediate error loadChapters
 * raises for empty JSON, which fires on the caller's thread.
 */
package com.torbedor.iReader.core.download.logic;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.batch.model.AssetsAudio;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.fee.callback.FeeActionListener;
import app.fee.AudioRequestState;
import app.fee.ClubFeeHelper;
import app.voice.cache.VoiceDataLoader;

public class BookDownloadHelper extends BaseDownloadHelper {

    public BookDownloadHelper(int type, int bookId) {
        super(type, bookId);
    }

    @Override
    public void loadBookInfo(int updateAlbumId, PluginRely.OnLoadBookInfoListener listener) {
        VoiceDataLoader.loadAlbumInfo(mType, mBookId, updateAlbumId, listener);
    }

    @Override
    public void loadChapter(int chapterId, PluginRely.OnChapterLoadListener listener) {
        VoiceDataLoader.loadChapterList(mType, mBookId, -1, 0, listener, chapterId);
    }


    @Override
    public void loadChapters(final int type, final int count, final String json, final PluginRely.OnChapterLoadListener listener) {
        // Null or empty JSON fails synchronously on the caller's thread with a null error, and no
        // background refresh is started.
        if (StringUtil.isEmpty(json)) {
            listener.onError(null);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Parsing and the per-chapter isDownloaded lookups run on the new thread, not on
                // the caller's thread.
                final List<ChapterBean> list = JSON.parseArray(json, ChapterBean.class);
                if (list != null) {
                    for (ChapterBean bean : list) {
                        // Overwrites the type and book id in each parsed chapter. A chapter is
                        // marked FINISH when the batch manager reports it downloaded; every other
                        // chapter keeps its parsed status.
                        bean.mType = BookDownloadHelper.this.mType;
                        bean.mBookId = BookDownloadHelper.this.mBookId;
                        boolean download = BatchDownloaderManager.instance().isDownloaded(bean.mBookId, bean.mChapterId, bean.mType);
                        if (download) {
                            bean.mStatus = DownloadStatus.FINISH;
                        }
                    }
                    // The listener receives the untouched JSON string along with the parsed and
                    // stamped list.
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        public void run() {
                            listener.onFinish(BookDownloadHelper.this.mBookId, BookDownloadHelper.this.mType, json, list);
                        }
                    });
                } else {
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        public void run() {
                            listener.onError(null);
                        }
                    });
                }
                //获取最新的节目列表
                int code = HttpChannel.CacheMode.CACHE_ELSE_NET.getRequstType();
                // Runs after either outcome, still on the background thread and with a null
                // listener. It refreshes the chapter list using CACHE_ELSE_NET's request type, so
                // the caller gets no callback from it.
                VoiceDataLoader.loadChapterList(mType, mBookId, count, 0, null, code);
            }
        }).start();
    }

    @Override
    public void recordAlbumPlay(int albumId, String albumName, int type, String path) {
        // Play is recorded by adding the album to the shelf. The path argument is stored under the
        // "player" key and the type argument selects the shelf entry type.
        HashMap<String, String> action = new HashMap<String, String>();
        action.put("albumId", String.valueOf(albumId));
        action.put("albumName", albumName);
        action.put("player", path);
        VoiceDataLoader.addBookToShelf(type, action);
    }

    @Override
    public void addTasks(boolean cacheAudio, int id, String token, int playerMode, FeeActionListener<AudioRequestState> listener) {
        // Wraps the single id in a one-element list so both overloads share a single enqueue call.
        ArrayList<Integer> ids = new ArrayList<>(1);
        ids.add(id);
        addTasks(cacheAudio, ids, token, playerMode, listener);
    }

    @Override
    public void addTasks(boolean cacheAudio, ArrayList<Integer> audioIds, String token, int playerMode, FeeActionListener<AudioRequestState> listener) {
        // The helper's own type and book id go with every enqueued list, and results come back to
        // the listener from ClubFeeHelper.
        ClubFeeHelper.getInstance().enqueueTask(mType, mBookId, audioIds, token, playerMode, cacheAudio, 0, listener);
    }

    @Override
    public boolean isDownloaded2(int type, int bookId) {
        // Here "downloaded" means that VoiceDataLoader reports the book as being on the shelf.
        return VoiceDataLoader.isBookInShelf(type, bookId);
    }

    @Override
    public void loadAssetIds(final FeeActionListener<List<Integer>> listener) {
        // Builds the query from the common parameterized asset URL plus reqType and id, both taken
        // from this helper.
        StringBuilder builder = new StringBuilder(URL.appendURLParam(URL.URL_VOICE_ASSET))
                .append("&reqType=").append(mType)
                .append("&id=").append(mBookId);
        HttpChannel channel = new HttpChannel();
        channel.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequestTask httpRequestTask, int code, Object o) {
                // Code 0 reports failure and code 5 carries the response body as a String. Any
                // other code produces no callback at all.
                if (code == 0) {
                    BookDownloadHelper.this.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onActionFailed(null);
                        }
                    });
                } else if (code == 5) {
                    try {
                        // A null parse result and a thrown parse exception both end in
                        // onActionFailed(null), so each handled code yields exactly one callback.
                        final AssetsAudio audio = JsonUtil.parseObject((String) o, AssetsAudio.class);
                        BookDownloadHelper.this.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (audio != null) {
                                    listener.onActionSuccess(audio.assetList);
                                } else {
                                    listener.onActionFailed(null);
                                }
                            }
                        });
                    } catch (Exception e) {
                        LOG.e(e);
                        BookDownloadHelper.this.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onActionFailed(null);
                            }
                        });
                    }
                }
            }
        });
        // Starts the request with NET_ONLY's ordinal as the mode and 1 as the last argument; the
        // listener above receives the outcome.
        channel.loadWithCache(builder.toString(), HttpChannel.CacheMode.NET_ONLY.ordinal(), 1);
    }

    @Override
    public void resumeDownload() {
        // Restores resume state for this book and type, passing -1 and false as fixed arguments.
        ClubFeeHelper.getInstance().restoreResume(mBookId, -1, mType, false);
    }

    @Override
    public void pauseDownload() {
        // Calls ClubFeeHelper's no-argument clear, so the book id and type play no part in
        // pausing.
        ClubFeeHelper.getInstance().clearResumeState();
    }

    @Override
    public AlbumStore getFileManager() {
        // The migrator singleton creates one store and one path provider per type, so every helper
        // of the same type shares them.
        return DownloadTaskMigrator.getInstance().getFileManager(mType);
    }

    @Override
    public DownloadPathProvider getPathProvider() {
        return DownloadTaskMigrator.getInstance().getPathProvider(mType);
    }
}

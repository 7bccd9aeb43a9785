/*
 * Loads the locally downloaded chapters of one audio album for a detail screen and deletes chapter
 * files on request, reporting each outcome to an IDownloadDetailListener through the application's
 * handler. loadChapterListById reads the album's saved info file, parses its program list and
 * keeps only chapters whose files the path provider lists as downloaded, then sends them with
 * their count and total size. After a successful load it registers a listener on
 * BatchDownloaderManager so that a finished download refreshes the view; recycle removes that
 * listener. Each deletion runs on a new thread.
 */
package com.torbedor.iReader.batch.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.core.download.logic.DownloadTaskMigrator;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceDetailModel extends DownloadDetailModel<ChapterBean> {
    public static final String                          TAG = VoiceDetailModel.class.getSimpleName();
    private              BatchDownloaderManager          downloaderManager;
    private              IDownloadDetailListener         detailListener;
    /**
     * Only onCompleted does anything; every other callback is empty.
     */
    private              PluginRely.OnDownloadStateChangedListener stateListener = new PluginRely.OnDownloadStateChangedListener() {

        @Override
        public void onStart(int bookID, int chapterID) {
        }

        @Override
        public void onProgressChanged(int bookID, int chapterID, int progressPercent) {
        }

        @Override
        public void onError(int bookID, int chapterID, Exception reason) {
        }

        @Override
        public void onStop(int bookID, int chapterID) {
        }

        @Override
        public void onWait(int bookID, int chapterID) {
        }

        @Override
        public void onCompleted(int bookID, int chapterID) {
            if (detailListener != null) {
                detailListener.refreshView();
            }
        }

        @Override
        public void onCancelFee(int bookID, int chapterID) {
        }

        @Override
        public void onLoadTasker(int bookID, int chapterID) {
        }

    };

    public VoiceDetailModel(IDownloadDetailListener detailListener) {
        this.detailListener = detailListener;
        downloaderManager = BatchDownloaderManager.instance();
    }

    /**
     * Reading and parsing run on the calling thread; every outcome is posted through the handler
     * and delivered only if a listener is set at that time.
     */
    @Override
    public void loadChapterListById(final String bookID, final int type) {
        try {
            final String chaptersInfoPath = DownloadTaskMigrator.getInstance().getPathProvider(type).getMediaPath(bookID);
            if(!FILE.isExist(chaptersInfoPath)){
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (detailListener != null) {
                            detailListener.onLoadChapterListFailed(new Exception(String.format(Locale.CHINESE, "专辑%s的chaptersInfo路径不存在",bookID)));
                        }
                    }
                });
                return;
            }
            String content = FILE.read(chaptersInfoPath);
            if (!TextUtils.isEmpty(content)) {
                List<ChapterBean> chapterList = null;
                try {
                    // The newer format keeps chapters under body.detail.programList; if either
                    // object is absent, optJSONObject gives null and the next call throws a
                    // NullPointerException, which the outer catch reports instead of the fallback
                    // below.
                    JSONArray jsonArray = new JSONObject(content).optJSONObject("body").optJSONObject("detail").optJSONArray("programList");
                    chapterList = JSON.parseArray(jsonArray.toString(), ChapterBean.class);
                } catch (JSONException e) {
                    LOG.e(e);
                   //尝试按旧格式解析
                    try {
                        chapterList = JSON.parseArray(content, ChapterBean.class);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (detailListener != null) {
                                    detailListener.onLoadChapterListFailed(e);
                                }
                            }
                        });
                    }
                }
                // A null list is reported as missing chapter info and the load stops here.
                if (chapterList == null){
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (detailListener != null) {
                                detailListener.onLoadChapterListFailed(new Exception(String.format(Locale.CHINESE, "专辑%s的章节信息不存在",bookID)));
                            }
                        }
                    });
                    return;
                }
                // Ids of chapters with downloaded files; kept chapters follow the order of the
                // parsed list, not of this id list.
                List<Integer> downChapters = DownloadTaskMigrator.getInstance().getPathProvider(type).getChapterListIds(bookID);
                final List<ChapterBean> downloadedList = new ArrayList<>();
                long totalFileSize = 0;
                for (ChapterBean chapter : chapterList) {
                    for (Integer id : downChapters) {
                        // The Integer is unboxed for the comparison, so ids are compared by value.
                        if (id == chapter.mChapterId) {
                            String filePath = DownloadTaskMigrator.getInstance().getPathProvider(type).getChapterFilePath(bookID, id);
                            File file = new File(filePath);
                            // The size comes from the file on disk; File.length gives 0 when the
                            // file is missing.
                            chapter.mSize = String.valueOf(file.length());
                            // mType and mBookId are filled in because deleteChapter and
                            // deleteChapterList locate the audio file through them.
                            chapter.mCheckStatus = 0;
                            chapter.mType = type;
                            if(!StringUtil.isEmpty(bookID)){
                                // A non-numeric bookID throws here, and the whole load is reported
                                // failed by the outer catch.
                                chapter.mBookId = Integer.parseInt(bookID);
                            }
                            totalFileSize += file.length();
                            downloadedList.add(chapter);
                            break;
                        }
                    }
                }
                final int albumCount = downloadedList.size();
                // Registered on each successful load; recycle removes it.
                downloaderManager.addDownloadObserver(stateListener);
                // Copied into a final local so the posted Runnable can capture it.
                final long totalFileSize1 = totalFileSize;
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (detailListener != null) {
                            detailListener.onLoadChapterList(downloadedList, albumCount, Util.fastFileSizeToM(totalFileSize1));
                        }
                    }
                });
            } else {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (detailListener != null) {
                            detailListener.onLoadChapterListFailed(new Exception(String.format(Locale.CHINESE, "专辑%s的chaptersInfo为空",bookID)));
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Any other failure is logged and posted with its message prefixed.
            LOG.E(TAG, "加载专辑详情列表失败 " + e.getMessage());
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (detailListener != null) {
                        detailListener.onLoadChapterListFailed(new Exception("加载专辑详情列表失败" + e.getMessage()));
                    }
                }
            });
        }
    }

    @Override
    public void deleteChapterList(final List<ChapterBean> chapters) {
        // Returns at once for a null or empty list; otherwise deletes each chapter's audio on a
        // new thread and posts deleteSuccessful once, after every delete has run.
        if (chapters == null || chapters.isEmpty()) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                for (ChapterBean chapter : chapters) {
                    // 删除下载文件
                    DownloadTaskMigrator.getInstance().getFileManager(chapter.mType).deleteAudio(String.valueOf(chapter.mBookId), chapter.mChapterId);
                }

                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (detailListener != null) {
                            detailListener.deleteSuccessful();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void deleteChapter(final ChapterBean chapter) {
        // Same as deleteChapterList for one chapter; the chapter must be non-null, since its
        // fields are read on the worker thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                DownloadTaskMigrator.getInstance().getFileManager(chapter.mType).deleteAudio(String.valueOf(chapter.mBookId), chapter.mChapterId);

                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (detailListener != null) {
                            detailListener.deleteSuccessful();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void recycle() {
        // Detaches stateListener so later completed downloads no longer call refreshView.
        if (downloaderManager != null) {
            downloaderManager.removeDownloadObserver(stateListener);
        }
    }
}

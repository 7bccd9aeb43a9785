/*
 * Saves chapter progress as JSON into the book's album directory and tracks listening time through
 * ReadDuration. Progress is written at most about once every 30 seconds while the position
 * changes, right away when a chapter load finishes, and on the background save thread when the
 * player state becomes 0 or 4. State 3 starts the listening clock and states 0 and 4 stop it.
 * Thirty seconds after a stop, tasks are uploaded if the player is still stopped and the local
 * listening time is above 60.
 */
package com.torbedor.iReader.voice.media;

import android.accounts.NetworkErrorException;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.core.download.logic.DownloadTaskMigrator;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.exception.MediaException;

import app.fee.ClubFeeHelper;

/**
 * * 播放进度记录器。
 * * 每隔30s记录一次书籍播放进度，章节加载完成或播放停止时立即保存书籍进度。
 * *
 * * 同时，该观察者负责统计收听时长。
 * *
 */
public class ProgressRecorder implements PlayerListener {

    /**
     * The thread is started in the constructor, so saveHandler has a looper as soon as an instance
     * exists; posted saves run one at a time in posting order.
     */
    private HandlerThread saveThread = new HandlerThread("进度保存线程");
    private Handler saveHandler;
    /**
     * Starts at 0, so the first position change after construction always triggers a save.
     */
    private long lastSaveTime;
    private ReadDuration listenStats;

    public ProgressRecorder() {
        saveThread.start();
        saveHandler = new Handler(saveThread.getLooper());
        listenStats = ReadDuration.create();
    }

    @Override
    public int getWeight() {
        // A fixed weight of 0 puts this listener before the default weight of 1 under
        // WeightComparator; setWeight below ignores its argument.
        return 0;
    }

    @Override
    public void setWeight(int weight) {

    }

    @Override
    public void loadPlayTasker(int bookId, int chapterId) {
        ChapterBean chapterBean = VoicePlayer.getInstance().loadBookChapter(bookId);
        // 删除掉历史章节
        if ((chapterBean != null) && (chapterBean.mChapterId != chapterId)) {
            // This is the same directory that saveProgress writes to, so switching to another
            // chapter of the book removes the progress saved earlier.
            String prePath = DownloadTaskMigrator.getInstance().getPathProvider(chapterBean.mType).getAlbumDir(String.valueOf(bookId));
            FILE.delete(prePath);
        }
    }

    @Override
    public void loadPlayTaskerFinish(final ChapterBean bean, String bookName) {
        ClubFeeHelper.getInstance().setPlayingKey(bean.mBookId, bean.mChapterId);
        // This save runs on the calling thread, unlike the saves posted to saveHandler.
        saveProgress(bean);
    }

    @Override
    public void loadFeeTaskerFinish(ChapterBean bean) {

    }

    @Override
    public void loadFeeTasker(ChapterBean bean) {

    }

    @Override
    public void onMediaParepared(ChapterBean bean, int duration) {

    }

    @Override
    public void onPlayPositionChanged(final ChapterBean bean, int currentTime) {
        // Example: with the last save at 100000 ms, an event at 125000 ms does not save, while one
        // at 131000 ms posts a save and resets the clock.
        if (System.currentTimeMillis() - lastSaveTime > 30 * DateUtils.SECOND_IN_MILLIS) {
            saveHandler.post(new Runnable() {
                @Override
                public void run() {
                    saveProgress(bean);
                }
            });
            // The timestamp is taken when the save is posted, not when the write finishes.
            lastSaveTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onBufferingProgressChanged(ChapterBean bean, int percent) {

    }

    @Override
    public void onPlayerStateChanged(final ChapterBean bean, String bookName, int playerStateCode) {
        // A null bean is ignored before any state is examined.
        if (bean == null) return;

        if (playerStateCode == 3) {
            reportPlayState(bean);
        } else if (playerStateCode == 0 || playerStateCode == 4) {
            // The listening clock stops before the save is posted, on whichever thread delivers
            // the event.
            listenStats.stop(false);

            saveHandler.post(new Runnable() {
                @Override
                public void run() {
                    saveProgress(bean);
                }
            });

            // 延迟30s后检测播放器状态，若播放器仍处于停止状态且本地收听时长超过60，则上传任务。
            saveHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int playState = VoicePlayer.getInstance().getPlayState();
                    if ((playState == 4 || playState == 0)
                            && PluginRely.getLocalAllListenTime() > 60) {
                        TaskMgr.getInstance().uploadTasks();
                    }
                }
            }, 30000);
        }
    }

    @Override
    public void cancel(int bookId, int chapterId) {

    }

    @Override
    public void onMediaError(int reason, int bookId, Exception e) {
        // Only a MediaException leads to a toast, which shows that exception's own message; every
        // other exception shows nothing here.
        boolean isExceptionMe = e instanceof MediaException;
        String exceptionMsg = isExceptionMe ? e.getMessage()
                : e instanceof NetworkErrorException ? APP.getString(R.string.reminder_update_fail) :
                e.getMessage();

        if (isExceptionMe) {
            APP.showToast(exceptionMsg);
        }
    }

    /**
     * Static, so it can be called without an instance. A null bean or an empty JSON string writes
     * nothing, and otherwise the file at the album path is overwritten with the new JSON.
     */
    public static void saveProgress(ChapterBean bean) {
        if (bean != null) {
            int position = bean.mPosition;
            int duration = bean.mDuration;
            String jsonStr = JsonUtil.toJson(bean);
            if (!TextUtils.isEmpty(jsonStr)) {
                String pathBook = DownloadTaskMigrator.getInstance().getPathProvider(bean.mType).getAlbumDir(String.valueOf(bean.mBookId));
                FILE.writeFile(jsonStr.getBytes(), pathBook);
            }
        }
    }

    /**
     * 更新播放统计状态。
     */
    private void reportPlayState(ChapterBean bean) {
        // A book id of 0 is reported as an empty string.
        String bookId = bean.mBookId == 0 ? "" : String.valueOf(bean.mBookId);
        String chapterId = String.valueOf(bean.mChapterId);
        // Type 27 is reported as "club" and every other type as "listen".
        String readType = bean.mType == 27
                ? "club" : "listen";
        // The play type is "local" when the chapter's file exists on disk and "online" otherwise.
        String playType = FILE.isExist(bean.mFilePath) ? "local" : "online";

        listenStats.setReadType(readType)
                .setBookId(bookId).setBookType("abk")
                .setPlayInfo(playType, chapterId);
        listenStats.start();
    }

    public long getListenDuration() {
        if (listenStats != null) {
            // Integer division drops the remainder, so 95500 becomes 95.
            return listenStats.computeDuration() / 1000;
        }

        return 0;
    }

    public void reportListen() {
        if (listenStats != null) {

            // These values are copied before stop so the same book and chapter can be applied
            // again to the new segment.
            boolean isRunning = listenStats.isRunning();
            String readType = listenStats.mReadType;
            String bookId = listenStats.mBookId;
            String playType = listenStats.mPlayType;
            String chapterId = listenStats.mProgramId;

            listenStats.stop(false);

            // A session that was running is restarted with the same details, so the time so far is
            // closed off while counting goes on; a session that was stopped stays stopped.
            if (isRunning) {
                listenStats.setReadType(readType)
                        .setBookId(bookId).setBookType("abk")
                        .setPlayInfo(playType, chapterId);
                listenStats.start();
            }
        }
    }
}

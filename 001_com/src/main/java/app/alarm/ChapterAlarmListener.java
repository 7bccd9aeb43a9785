/*
 * Alarm listener that, on each tick, moves work to the thread pool and there requests a chapter
 * update from ChapterUpdateManager after calling setIncludeTing(false).
 */
package app.alarm;

import com.torbedor.iReader.read.chap.ChapterUpdateManager;
import com.torbedor.iReader.threadpool.ThreadPool;

/**
 * Description 定时监听章节更新
 */
public class ChapterAlarmListener implements AlarmLooper.OnAlarmLoopListener {

    @Override
    public void onAlarm() {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // 去掉听书更新
                ChapterUpdateManager.getInstance().setIncludeTing(false);
                ChapterUpdateManager.getInstance().requestChapterUpdate();
            }
        });
    }
}

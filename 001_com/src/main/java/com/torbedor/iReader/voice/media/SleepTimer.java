/*
 * A singleton countdown for sleep mode. start takes a time in milliseconds and sends each listener
 * the milliseconds left roughly once a second; at the end it clears active and remainingTime and
 * notifies every listener. pause cancels the countdown but keeps the last remainingTime, which
 * lets resume build a new countdown from that value, while reset sets it to zero. bookId ties the
 * timer to a book, and 0 means no book.
 */
package com.torbedor.iReader.voice.media;

import android.os.CountDownTimer;

import java.util.ArrayList;
import java.util.List;

/**
 * 有声小说定时器。
 */
public class SleepTimer {
    public boolean enabled;
    private CountDownTimer timer;
    private long remainingTime;
    private boolean active;
    private long bookId;
    /**
     * Listeners are called in the order they were added; adding the same listener twice makes it
     * get every event twice.
     */
    private List<ClockTimerListener> listeners = new ArrayList<ClockTimerListener>();
    private static SleepTimer instance = new SleepTimer();

    /**
     * 单例类构造函数。
     */
    private SleepTimer() {

    }

    public static SleepTimer getInstance() {
        return instance;
    }

    /**
     * 添加定时器监听者。
     */
    public void addListener(ClockTimerListener listener) {
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    /**
     * 移除定时器监听者。
     */
    public void removeListener(ClockTimerListener listener) {
        if (listener != null) {
            this.listeners.remove(listener);
        }
    }

    /**
     * 开启定时器，时长单位为毫秒。
     */
    public void start(long time) {
        // The old countdown is cancelled first so two never run at once.
        if (this.timer != null) this.timer.cancel();
        this.active = true;
        this.remainingTime = time;
        // With a time of 0 or less no countdown is created, yet active is still set to true.
        if (this.remainingTime > 0) {
            // The tick interval is 1000 ms; example: start(60000) reports about 59000, 58000 and
            // so on, then calls clockTimerFinish.
            timer = new CountDownTimer(this.remainingTime, 1000) {

                @Override
                public void onTick(long l) {
                    remainingTime = l;
                    remainingTime = l;
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).clockTimer(l);
                    }
                }

                @Override
                public void onFinish() {
                    active = false;
                    remainingTime = 0;
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).clockTimerFinish();
                    }
                }
            };
            timer.start();
        }
    }

    /**
     * 暂停定时器。
     */
    public void pause() {
        // remainingTime keeps the value from the last tick; for example, pausing between ticks at
        // 43000 and 42000 makes resume start again from 43000.
        active = false;
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * 重置定时器。
     */
    public void reset() {
        this.active = false;
        // A later resume does nothing because remainingTime is now 0.
        this.remainingTime = 0;

        if (timer != null) {
            this.timer.cancel();
        }
    }

    /**
     * 恢复定时器。
     */
    public void resume() {
        if (timer != null) {
            timer.cancel();
        }
        active = true;
        // Resuming with no time left creates no countdown but still sets active to true.
        if (remainingTime > 0) {
            timer = new CountDownTimer(remainingTime, 1000) {

                @Override
                public void onTick(long l) {
                    remainingTime = l;
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).clockTimer(l);
                    }
                }

                @Override
                public void onFinish() {
                    active = false;
                    remainingTime = 0;
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).clockTimerFinish();
                    }
                }
            };
            timer.start();
        }
    }

    /**
     * 是否有定时器剩余时间。
     *
     * @return . 若有剩余时间则返回true,否则返回false.
     */
    public boolean hasRemainingTime() {
        return this.remainingTime > 0;
    }

    /**
     * 设置当前操作定时器的书籍ID.
     *
     * @param bookId 书籍ID.
     */
    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    /**
     * 判断传入的书籍ID和当前定时器所操作的书籍ID是否一致
     *
     * @param bookId 书籍Id.
     * @return .若bookId与当前书籍Id一致返回true.
     */
    public boolean matchesBookId(long bookId) {
        // A stored id of 0 never matches, even when 0 is passed in.
        return (this.bookId != 0) && (this.bookId == bookId);
    }

    /**
     * .获取剩余时间.
     *
     * @return .剩余时间。
     */
    public long getRemainingTime() {
        return remainingTime;
    }

    /**
     * .设置剩余时间.
     *
     * @param time .剩余时间。
     */
    public void setRemainingTime(long time) {
        // A running countdown is not affected; the new value is used by the next resume, or
        // replaced at the next tick.
        this.remainingTime = time;
    }

    /**
     * 定时器事件监听类。
     */
    public interface ClockTimerListener {
        /**
         * Receives the milliseconds left, as passed to onTick.
         */
        void clockTimer(long remainingTime);

        void clockTimerFinish();
    }
}

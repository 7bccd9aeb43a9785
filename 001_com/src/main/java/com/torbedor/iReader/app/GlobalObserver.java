/*
 * Keeps two process-wide listener lists behind one eagerly created instance: one for day/night
 * changes and one for the epub font switch. Listeners register and unregister themselves. A notify
 * call walks the matching list and calls every listener, passing the enable flag through
 * unchanged. Nothing is remembered between notifications, so a listener registered after a change
 * never hears about it.
 */
package com.torbedor.iReader.app;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 全局变化的通知: 日/夜间切换, epub 字体开关
 */
public class GlobalObserver {

    public interface NightChangeObserver {
        void onNightChanged();
    }

    public interface EpubFontSwitchObserver {
        void onEpubFontSwitchRefresh(boolean enable);
    }

    private static final GlobalObserver sInstance = new GlobalObserver();

    /**
     * With copy-on-write lists, a listener can unregister itself or another from inside its
     * callback. The notify loop iterates a snapshot, so there is no
     * ConcurrentModificationException, and a listener removed mid-loop still gets the current
     * round.
     */
    private final CopyOnWriteArrayList<NightChangeObserver> mNightObservers = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<EpubFontSwitchObserver> mEpubFontObservers = new CopyOnWriteArrayList<>();

    public static GlobalObserver getInstance() {
        return sInstance;
    }

    public void registerNightChangeObserver(NightChangeObserver observer) {
        // Null and an already registered listener (by equals) are ignored, so registering twice
        // never causes a double callback.
        if (observer != null && !mNightObservers.contains(observer)) mNightObservers.add(observer);
    }

    public void unRegisterNightChangeObserver(NightChangeObserver observer) {
        mNightObservers.remove(observer);
    }

    public void notifyNightChange() {
        for (NightChangeObserver observer : mNightObservers) {
            // Callbacks run on the calling thread in registration order. An exception from one
            // listener ends the loop, and the later listeners are not called.
            observer.onNightChanged();
        }
    }

    public void registerEpubFontSwitchObserver(EpubFontSwitchObserver observer) {
        if (observer != null && !mEpubFontObservers.contains(observer)) mEpubFontObservers.add(observer);
    }

    public void unRegisterEpubFontSwitchObserver(EpubFontSwitchObserver observer) {
        mEpubFontObservers.remove(observer);
    }

    public void notifyEpubFontSwitchChange(boolean enable) {
        for (EpubFontSwitchObserver observer : mEpubFontObservers) {
            observer.onEpubFontSwitchRefresh(enable);
        }
    }
}

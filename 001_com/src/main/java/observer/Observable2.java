/*
 * Keeps two observer lists and a changed flag, all guarded by the object's lock. notifyObservers
 * does nothing unless setChanged came first; it then clears the flag and calls each observer with
 * this object, the success value and the data. Observers from the first list are called in the
 * order added, followed by those from the last list.
 */
package observer;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds observers and reports results to them once it has been marked changed. Observers added
 * with addObserverLast are told after all the others.
 */
public class Observable2 {
    List<Observer2> mObservers = new ArrayList<Observer2>();
    List<Observer2> mLastObservers = new ArrayList<Observer2>();
    private boolean mChanged;

    public synchronized void addObserver(Observer2 observer) {
        // Null, or an observer already in either list, is ignored, so each observer is called at
        // most once per notification.
        if (observer != null && !mObservers.contains(observer) && !mLastObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void registerObserver(Observer2 observer) {
        addObserver(observer);
    }

    public synchronized void addObserverLast(Observer2 observer) {
        if (observer != null && !mObservers.contains(observer) && !mLastObservers.contains(observer)) {
            mLastObservers.add(observer);
        }
    }

    public synchronized void deleteObserver(Observer2 observer) {
        // Removes from both lists; an observer in neither list leaves them unchanged.
        mObservers.remove(observer);
        mLastObservers.remove(observer);
    }

    public synchronized void deleteObservers() {
        mObservers.clear();
        mLastObservers.clear();
    }

    public synchronized int countObservers() {
        return mObservers.size() + mLastObservers.size();
    }

    public synchronized void setChanged() {
        mChanged = true;
    }

    protected synchronized void clearChanged() {
        mChanged = false;
    }

    public synchronized boolean hasChanged() {
        return mChanged;
    }

    /** Tells every observer, outside the lock, if this was marked changed; then clears the mark. */
    public void notifyObservers(boolean success, Object data) {
        List<Observer2> targets;
        synchronized (this) {
            if (!mChanged) {
                return;
            }
            mChanged = false;
            // Copied under the lock, so an observer added or removed while the calls run affects
            // the next notification, not this one.
            targets = new ArrayList<Observer2>(mObservers);
            targets.addAll(mLastObservers);
        }
        for (Observer2 observer : targets) {
            observer.update(this, success, data);
        }
    }

    public void notifySuccess() {
        notifyObservers(true, null);
    }
}

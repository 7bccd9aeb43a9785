/*
 * Keeps one shared list of Observer2 objects and passes an argument to each one through update.
 * The single instance is created lazily under a class lock. Registering rejects null and
 * duplicates with exceptions. Unregistering rejects null but ignores observers that are not in the
 * list. Every list access holds the list's lock.
 */
package com.torbedor.iReader.ui.extension.pop.item;

import java.util.ArrayList;
import java.util.List;

public class ObserverManager
{
    private static ObserverManager instance;

    private List<Observer2> observers;

    private ObserverManager()
    {
        observers = new ArrayList<Observer2>();
    }

    public static ObserverManager getInstance()
    {
        synchronized (ObserverManager.class)
        {
            if (instance == null)
            {
                instance = new ObserverManager();
            }
        }
        return instance;
    }

    public void registerObserver(Observer2 observer)
    {
        if (observer == null)
        {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized (observers)
        {
            if (observers.contains(observer))
            {
                throw new IllegalStateException("Observer " + observer
                        + " is already registered.");
            }
            observers.add(observer);
        }
    }

    public void unregisterObserver(Observer2 observer)
    {
        if (observer == null)
        {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized (observers)
        {
            int index = observers.indexOf(observer);
            if (index == -1)
            {
                return;
            }
            observers.remove(index);
        }
    }

    public void notifyObservers(Object arg)
    {
        synchronized (observers)
        {
            // Observers are notified from the newest to the oldest. Because the lock is reentrant,
            // an observer that unregisters itself from update on this thread does not cause
            // another observer to be skipped.
            for (int i = observers.size() - 1; i >= 0; i--)
            {
                if (observers.get(i) != null)
                {
                    observers.get(i).update(arg);
                }
            }
        }
    }
}

/*
 * Registers listeners for account switches and relays "before" and "after" switch events to them
 * through the handler from APP.getCurrHandler(). Listeners are held only through WeakReference, so
 * a listener nothing else references stops receiving events, and its dead entry stays in the list
 * until a removeCallback pass sweeps it out. Adding, removing, clearing and each delivery loop all
 * synchronize on one lock object. Delivery is posted rather than run in place, so the notify
 * methods return before any listener runs.
 */
package com.torbedor.iReader.account;

import com.torbedor.iReader.app.APP;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountChangeNotifier
{
    /**
     * Shared instance handed out by getInstance; the constructor is public, so other instances
     * with their own separate lists can still be created.
     */
    private static AccountChangeNotifier INSTANCE = new AccountChangeNotifier();
    
    private Object lock = new Object();
    
    /**
     * A null from get() marks a listener that has been garbage-collected; every loop here skips
     * such entries.
     */
    private CopyOnWriteArrayList<WeakReference<IAccountChangeCallback>> callbacks;
    
    public AccountChangeNotifier()
    {
        callbacks = new CopyOnWriteArrayList<>();
    }
    
    public static AccountChangeNotifier getInstance()
    {
        return INSTANCE;
    }
    
    /**
     * The duplicate check and the add run under the same lock, so two threads registering the same
     * listener at once cannot both pass the check.
     */
    public void addCallback(IAccountChangeCallback callback)
    {
        if (callback == null)
        {
            return;
        }
        synchronized (lock)
        {
            if (!hasCallback(callback))
            {
                callbacks.add(new WeakReference<IAccountChangeCallback>(callback));
            }
        }
    }
    
    /**
     * Compares by identity (==), not equals; it is called only from addCallback, which already
     * holds the lock.
     */
    private boolean hasCallback(IAccountChangeCallback callback)
    {
        for (WeakReference<IAccountChangeCallback> item : callbacks)
        {
            if (item != null && item.get() == callback)
            {
                return true;
            }
        }
        return false;
    }
    
    public void removeCallback(IAccountChangeCallback callback)
    {
        if (callback == null)
        {
            return;
        }
        synchronized (lock)
        {
            // Walks backwards so removing at index does not shift entries not yet visited.
            // Example: for [A, dead, B] and remove(B), index 2 (B) goes, then index 1 (dead) goes,
            // and A stays.
            for (int index = callbacks.size() - 1; index >= 0; index--)
            {
                WeakReference<IAccountChangeCallback> weakRef = callbacks.get(index);
                // 删除弱引用为null或实际引用为null，或找到实际引用的项
                boolean delete = weakRef == null || weakRef.get() == null || weakRef.get() == callback;
                if (delete)
                {
                    callbacks.remove(index);
                }
            }
        }
    }
    
    public void notifyBeforeAccountChange(final String oldUserName, final String newUserName)
    {
        // Reads the size outside the lock, which the copy-on-write list allows, and posts nothing
        // when no listener is registered.
        if (callbacks.size() == 0)
        {
            return;
        }
        APP.getCurrHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (lock)
                {
                    for (WeakReference<IAccountChangeCallback> item : callbacks)
                    {
                        if (item != null && item.get() != null)
                        {
                            item.get().onBeforeAccountChange(oldUserName, newUserName);
                        }
                    }
                }
            }
        });
    }
    
    public void notifyAfterAccountChange(final String oldUserName, final String newUserName)
    {
        if (callbacks.size() == 0)
        {
            return;
        }
        // Because of the early return above, the switch-user flag is set only when at least one
        // listener is registered.
        APP.setSwitchUser(true);
        APP.getCurrHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (lock)
                {
                    for (WeakReference<IAccountChangeCallback> item : callbacks)
                    {
                        if (item != null && item.get() != null)
                        {
                            item.get().onAfterAccountChange(oldUserName, newUserName);
                        }
                    }
                }
            }
        });
    }
    
    public void clearCallbacks()
    {
        synchronized (lock)
        {
            if (callbacks != null)
            {
                callbacks.clear();
            }
        }
    }
}

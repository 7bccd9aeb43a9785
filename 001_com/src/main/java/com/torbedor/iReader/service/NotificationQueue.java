/*
 * Keeps int-keyed FIFO lists of NotificationItem objects in one static LinkedHashMap, reached
 * through the lazily built singleton from getInstance. Callers add items with enqueue or putQueue,
 * take them from the head with poll, and drop single items or whole lists by key. putQueue,
 * enqueue, removeItem, poll, removeQueue and setSelectedId lock the instance, while clearAll and
 * the read helpers do not. getQueue and getAllQueues return the stored objects themselves, so
 * edits made through them change the queues directly.
 */
package com.torbedor.iReader.service;

import android.content.Context;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.thirdplatform.push.PushManager;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * 推送消息队列
 */
public class NotificationQueue
{
    private int selectedId = 0;
    /**
     * The map is static but is assigned in the private constructor, which getInstance runs at most
     * once, so one map serves the whole process.
     */
    private static LinkedHashMap<Integer, LinkedList<NotificationItem>>  notificationQueues;
    private static                                                       NotificationQueue      instance;

    private NotificationQueue()
    {
        notificationQueues = new LinkedHashMap<Integer, LinkedList<NotificationItem>>();
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    public static NotificationQueue getInstance()
    {
        // Locking the class object stops two threads from each building an instance and replacing
        // the map that the other one is using.
        synchronized (NotificationQueue.class)
        {
            if (instance != null)
            {
                return instance;
            }
            instance = new NotificationQueue();
            return instance;
        }
    }

    public void releasePush(Context ctx)
    {
        // The context is only checked for null; a non-null context leads to PushManager's alias
        // binding.
        if (ctx == null)
        {
            return;
        }
        PushManager.getInstance().bindAliasIfNeeded();
    }

    public synchronized void putQueue(int key, LinkedList<NotificationItem> queue)
    {
        notificationQueues.put(key, queue);
    }

    public synchronized void enqueue(int key, NotificationItem data)
    {
        // A null item is ignored, and the first item for a new key creates its list, so enqueue(3,
        // a) followed by enqueue(3, b) leaves 3 -> [a, b].
        if (data == null)
            return;
        if (notificationQueues.containsKey(key))
        {
            notificationQueues.get(key).addLast(data);
        }
        else
        {
            LinkedList<NotificationItem> queue = new LinkedList<NotificationItem>();
            queue.addLast(data);
            notificationQueues.put(key, queue);
        }
    }

    public synchronized void removeItem(int id, NotificationItem value)
    {
        LinkedList<NotificationItem> queue = notificationQueues.get(id);
        if (queue == null)
        {
            return;
        }
        else
        {
            // LinkedList.remove(Object) drops only the first equal element, so an item added twice
            // needs two calls.
            if (queue.contains(value))
                queue.remove(value);
        }

    }

    public synchronized NotificationItem poll(int key)
    {
        LinkedList<NotificationItem> queue = notificationQueues.get(key);
        // A missing key and an empty list both give null, and a list emptied by polling stays in
        // the map until removeQueue.
        if (queue == null || queue.size() == 0)
        {
            return null;
        }
        else
        {
            NotificationItem resNotificationItem = queue.poll();
            return resNotificationItem;
        }

    }

    public void clearAll()
    {
        notificationQueues.clear();
    }

    public boolean hasItems(int key)
    {
        LinkedList<NotificationItem> item = notificationQueues.get(key);
        if (item == null || item.size() == 0)
            return false;
        else
            return true;
    }

    public LinkedList<NotificationItem> getQueue(int key)
    {
        return notificationQueues == null ? null : notificationQueues.get(key);
    }

    public boolean removeAll2(int key, Collection<NotificationItem> array)
    {
        // Returns true only when the list for key actually lost elements; removeAll strips every
        // element equal to any member of array, and an empty map or absent key gives false.
        if (notificationQueues == null || notificationQueues.size() == 0 || notificationQueues.get(key) == null)
        {
            return false;
        }
        else
            return notificationQueues.get(key).removeAll(array);

    }

    public synchronized void removeQueue(int key)
    {
        notificationQueues.remove(key);
    }

    public LinkedHashMap<Integer, LinkedList<NotificationItem>> getAllQueues()
    {
        return notificationQueues;
    }

    public synchronized void setSelectedId(int id)
    {
        selectedId = id;
    }

    public int getSelectedId()
    {
        return selectedId;
    }

    public boolean hasAnyItems()
    {
        if (notificationQueues == null || notificationQueues.size() == 0)
            return false;
        else
        {
            // Lists are checked in key insertion order and the scan stops at the first non-empty
            // one, so a map holding only empty lists reports false.
            for (Map.Entry<Integer, LinkedList<NotificationItem>> item : notificationQueues
                    .entrySet())
            {
                LinkedList<NotificationItem> value = item.getValue();
                if (value != null && value.size() > 0)
                    return true;
            }
        }
        return false;

    }

}

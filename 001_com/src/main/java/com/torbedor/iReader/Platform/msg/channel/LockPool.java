/*
 * Keeps one ReentrantLock per task id and hands a task to ThreadPool only when its id has a lock
 * that is not held. A task whose id is still locked is therefore not started again. getLock must
 * run first, as MsgChannelManager.attachLock does, because recycleTask drops tasks whose id has no
 * lock.
 */
package com.torbedor.iReader.Platform.msg.channel;

import android.util.SparseArray;

import com.torbedor.iReader.threadpool.ThreadPool;

import java.util.concurrent.locks.ReentrantLock;

public class LockPool
{
    private SparseArray<ReentrantLock> locks;

    public LockPool()
    {
        locks = new SparseArray<ReentrantLock>();
    }

    void recycleTask(ChannelTask task)
    {
        if (task == null)
        {
            return;
        }

        // A task is silently dropped when its id has no lock or the lock is held.
        ReentrantLock lock = locks.get(task.getTaskId());
        if (lock == null || lock.isLocked())
        {
            return;
        }

        ThreadPool.execute(task);
    }

    ReentrantLock getLock(int taskId)
    {
        ReentrantLock result = locks.get(taskId);
        if (result == null)
        {
            result = new ReentrantLock();
            locks.put(taskId, result);
        }
        return result;
    }

    /**
     * Clears the shared ThreadPool queue as well as this pool's locks, so tasks dispatched
     * afterwards get fresh locks.
     */
    void clearLocks()
    {
        ThreadPool.clear();
        locks.clear();
    }
}

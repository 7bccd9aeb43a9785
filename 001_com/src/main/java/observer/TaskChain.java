/*
 * next advances mIndex under the lock, attaches a one-shot observer to that task and calls
 * setRunning; the task's report then drives the following next or fail. Tasks and the listener
 * should be set before start. Past the last task the list is cleared and onComplete runs; fail
 * cancels the current task and clears the list.
 */
package observer;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs tasks one after another: each starts when the one before it has reported. The listener
 * hears onComplete after the last, or onFail when the chain is stopped by a failure.
 */
public class TaskChain {

    public interface TaskChainListener {
        void onComplete();

        void onFail();
    }

    private final List<Task> mTasks = new ArrayList<Task>();
    private TaskChainListener mListener;
    private boolean mStopOnFail;
    /**
     * -1 so the first increment in next lands on task 0.
     */
    private int mIndex = -1;
    private boolean mStopped;

    public synchronized void addTask(Task task) {
        if (task != null) {
            mTasks.add(task);
        }
    }

    public void setListener(TaskChainListener listener) {
        mListener = listener;
    }

    /** Starts the first task; with stopOnFail a failed task ends the chain. */
    public void start(boolean stopOnFail) {
        synchronized (this) {
            mStopOnFail = stopOnFail;
            mStopped = false;
            mIndex = -1;
        }
        next();
    }

    private void next() {
        final Task task;
        synchronized (this) {
            if (mStopped) {
                return;
            }
            mIndex++;
            if (mIndex >= mTasks.size()) {
                // Cleared, so a later start with no new tasks completes at once.
                mTasks.clear();
                task = null;
            } else {
                task = mTasks.get(mIndex);
            }
        }
        if (task == null) {
            if (mListener != null) {
                mListener.onComplete();
            }
            return;
        }
        // Added last, so the task's other observers see the result before the chain moves on.
        task.addObserverLast(new Observer2() {
            @Override
            public void update(Observable2 observable, boolean success, Object data) {
                // Detaching first keeps a second report from the same task from advancing the
                // chain twice.
                task.deleteObserver(this);
                if (!success && mStopOnFail) {
                    fail();
                } else {
                    next();
                }
            }
        });
        // Started only after the observer is attached, so a report made inside setRunning still
        // advances the chain.
        task.setRunning();
    }

    /** Stops the chain: the running task is cancelled, the rest are dropped. */
    public void fail() {
        Task running = null;
        synchronized (this) {
            if (mStopped) {
                return;
            }
            mStopped = true;
            if (mIndex >= 0 && mIndex < mTasks.size()) {
                running = mTasks.get(mIndex);
            }
            mTasks.clear();
        }
        if (running != null) {
            // Its observers are dropped before it is cancelled, so nothing it reports afterwards
            // reaches the chain.
            running.deleteObservers();
            running.setFinished();
        }
        if (mListener != null) {
            mListener.onFail();
        }
    }
}

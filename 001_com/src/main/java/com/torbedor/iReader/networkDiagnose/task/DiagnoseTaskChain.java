/*
 * Keeps a lock-guarded list of tasks that one worker thread drains from the head. Each task runs
 * outside the lock, so tasks can be added or removed while the chain is running. A task added
 * before the list empties still runs in this pass. The chain listener fires once on the worker
 * thread after the list is empty.
 */
package com.torbedor.iReader.networkDiagnose.task;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs diagnose tasks one after the other on a worker thread, in the order they were added. A
 * task removed before its turn does not run. The listener hears when the last one is done.
 */
public class DiagnoseTaskChain {

    public interface ChainListener {
        void onChainFinished();
    }

    /**
     * Guarded by its own monitor; every read and change goes through synchronized blocks on this
     * list.
     */
    private final List<DiagnoseTask> tasks = new ArrayList<>();
    private ChainListener callback;

    public DiagnoseTaskChain setCallback(ChainListener callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Returns the chain so calls can be strung together.
     */
    public DiagnoseTaskChain addTask(DiagnoseTask task) {
        synchronized (tasks) {
            tasks.add(task);
        }
        return this;
    }

    /**
     * Takes effect only if the task has not been taken yet; a running task is not stopped, and
     * cancel does that instead.
     */
    public void removeTask(DiagnoseTask task) {
        synchronized (tasks) {
            tasks.remove(task);
        }
    }

    public void start() {
        // Read once here, so a setCallback after start does not change who hears that this run
        // finished.
        final ChainListener listener = callback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    DiagnoseTask task;
                    synchronized (tasks) {
                        // The empty check and the removal of the head happen under one lock, so no
                        // other thread can change the list between them.
                        if (tasks.isEmpty()) {
                            break;
                        }
                        task = tasks.remove(0);
                    }
                    // Runs outside the lock; a slow step does not block addTask or removeTask.
                    task.run();
                }
                // Called on the worker thread; calling start again while running starts a second
                // worker on the same list, and each worker reports finishing on its own.
                if (listener != null) {
                    listener.onChainFinished();
                }
            }
        }, "network-diagnose").start();
    }
}

/*
 * Each execute call runs the wrapped Runnable once on a new thread named BookListAllTask. Anything
 * it throws is logged and swallowed, so failures never reach the caller.
 */
package com.torbedor.iReader.app;

import com.torbedor.iReader.tools.LOG;

/**
 * 在后台线程里执行一个任务
 */
public class BookListAllTask {

    private final Runnable mTask;

    public BookListAllTask(Runnable task) {
        mTask = task;
    }

    public void execute() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mTask.run();
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }
        }, "BookListAllTask");
        // Every call starts another thread, so calling execute twice runs the task twice, possibly
        // at the same time.
        thread.start();
    }
}

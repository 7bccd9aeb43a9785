/*
 * Runs a three-step job. onPreExecute runs on the calling thread, doInBackground on a new thread,
 * and the outcome is posted to the main looper for onPostExecute. A failure at any step arrives at
 * onPostExecute as its exception, with a null result. Exceptions thrown by onPostExecute itself
 * are logged and swallowed.
 */
package com.torbedor.iReader.networkDiagnose.task;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.tools.LOG;

/**
 * onPreExecute on the calling thread, doInBackground on a worker thread, and onPostExecute with
 * its result, or the exception it threw, on the main thread.
 */
public abstract class DiagnoseAsyncTask {

    protected void onPreExecute() throws Exception {
    }

    protected abstract Object doInBackground() throws Exception;

    protected void onPostExecute(Object result, Exception e) throws Exception {
    }

    /**
     * The params array is never read; the job depends only on the overridden methods.
     */
    public void execute(Object[] params) {
        try {
            onPreExecute();
        } catch (Exception e) {
            deliver(null, e);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                Exception error = null;
                try {
                    result = doInBackground();
                } catch (Exception e) {
                    error = e;
                }
                final Object finalResult = result;
                final Exception finalError = error;
                // A new main-looper Handler is made for this one post, so no Handler is kept
                // between runs.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(finalResult, finalError);
                    }
                });
            }
        }, "diagnose-async").start();
    }

    /**
     * The only path to onPostExecute; catching here keeps a throwing callback from crashing the
     * main thread.
     */
    private void deliver(Object result, Exception e) {
        try {
            onPostExecute(result, e);
        } catch (Exception ex) {
            LOG.e(ex);
        }
    }
}

/*
 * Runs one diagnose step and routes its outcome to a listener. The chain calls run on its worker
 * thread, and run passes the start time to diagnose. A DiagnoseException goes to onError as it is,
 * and any other exception is wrapped with the elapsed time. The cancelled flag is checked before
 * the step and again before each callback, so a task cancelled mid-step still runs but reports
 * nothing.
 */
package com.torbedor.iReader.networkDiagnose.task;

import com.torbedor.iReader.networkDiagnose.item.DiagnoseException;

/**
 * One step of the network diagnosis. DiagnoseTaskChain runs it on its worker thread; the result
 * or the failure goes to the listener, unless the task was cancelled first.
 */
public abstract class DiagnoseTask<T> {

    public interface DiagnoseResultListener<T> {
        void onResult(T result);

        void onError(DiagnoseException e);
    }

    private final DiagnoseResultListener<T> listener;
    /**
     * Volatile so that cancel from another thread is seen by the worker thread.
     */
    private volatile boolean cancelled;

    protected DiagnoseTask(DiagnoseResultListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Does the step and returns its result; throws when it fails.
     */
    protected abstract T diagnose(long startTime) throws DiagnoseException;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Package-private, so only code in this package, such as DiagnoseTaskChain, can start a task.
     */
    void run() {
        if (cancelled) {
            return;
        }
        // The same start value is handed to diagnose and used for the elapsed time of wrapped
        // errors, so both measure from one point.
        long start = System.currentTimeMillis();
        T result;
        try {
            result = diagnose(start);
        } catch (DiagnoseException e) {
            if (!cancelled && listener != null) {
                listener.onError(e);
            }
            return;
        } catch (Exception e) {
            if (!cancelled && listener != null) {
                // A null message becomes the text null, because String.valueOf is given a null
                // reference.
                listener.onError(new DiagnoseException(String.valueOf(e.getMessage()), System.currentTimeMillis() - start));
            }
            return;
        }
        // The listener is called on the worker thread, not the main thread.
        if (!cancelled && listener != null) {
            listener.onResult(result);
        }
    }
}

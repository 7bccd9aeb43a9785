/*
 * Keeps the time taken with the message so a failed step still reports its duration; DiagnoseTask
 * wraps other exceptions into it using the time since its start.
 */
package com.torbedor.iReader.networkDiagnose.item;

/**
 * A failed diagnose step, with the time in milliseconds that it took until it failed.
 */
public class DiagnoseException extends Exception {

    private final long time;

    public DiagnoseException(String message, long time) {
        super(message);
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}

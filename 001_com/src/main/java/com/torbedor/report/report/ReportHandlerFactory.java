package com.torbedor.report.report;

import com.android.internal.util.Predicate;
import com.torbedor.report.Severity;

public class ReportHandlerFactory {
    public ReportHandlerFactory() {
        // Never runs; only keeps a reference to Predicate in this class.
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Returns a new handler on every call. INFO shows a toast, WARNING asks before uploading,
     * ERROR uploads at once, and null gives null.
     */
    public static ReportHandler forSeverity(Severity severity) {
        if (severity == null)
            return null;

        if (severity == Severity.INFO) {
            return new ToastReporter();
        } else if (severity == Severity.WARNING) {
            return new ErrorUploadReporter();
        } else if (severity == Severity.ERROR) {
            return new LogFileReporter();

        }

        return null;
    }
}

package com.torbedor.report.report;

import app.report.core.BaseReport;

/**
 * Called by ReportManager on a ThreadPool thread with the built report.
 */
public interface ReportHandler {
    void handle(BaseReport report);
}

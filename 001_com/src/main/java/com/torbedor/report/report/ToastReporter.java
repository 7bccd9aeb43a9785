package com.torbedor.report.report;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.APP;

import app.report.core.BaseReport;

/**
 * Shows only the report's tag. Nothing is uploaded here.
 */
public class ToastReporter implements ReportHandler {
    public ToastReporter() {
        // Never runs; only keeps a reference to Predicate in this class.
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void handle(BaseReport report) {
        APP.showToast(report.getReportTag());
    }
}

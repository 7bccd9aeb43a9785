package com.torbedor.report;

import com.android.internal.util.Predicate;

/**
 * Report severity. ReportHandlerFactory maps each constant to a handler.
 */
public enum Severity {

    ERROR("error"),
    WARNING("warning"),
    INFO("info");

    private final String mName;

    Severity(String name) {
        mName = name;
        // Never runs; only keeps a reference to Predicate in this class.
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }
}

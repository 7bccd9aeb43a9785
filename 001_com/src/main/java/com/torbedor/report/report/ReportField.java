package com.torbedor.report.report;

import com.android.internal.util.Predicate;

import app.report.openbook.OpenBookReport;
import app.report.core.BaseReport;
import app.report.core.ErrorReport;

/**
 * Codes are distinct single bits (1, 2, 4). The name is part of the daily-limit preference keys,
 * so renaming a field resets its count.
 */
public enum ReportField {

    DOWNLOAD_BOOK(0x00000001, "download_book", "下载书籍", ErrorReport.class),
    OPEN_BOOK(0x00000002, "openBook", "打开图书", OpenBookReport.class),
    SHARE(0x00000004, "share", "分享", ErrorReport.class),
    ;

    private final int mCode;
    private final String mName;
    private final String mValue;
    /**
     * Must declare a (ReportField, Map) constructor, because ReportManager builds it by
     * reflection.
     */
    private final Class<? extends BaseReport> mCollector;

    ReportField(int code, String name, String value, Class<? extends BaseReport> collector) {
        mCode = code;
        mName = name;
        mValue = value;
        mCollector = collector;
        // Never runs; only keeps a reference to Predicate in this class.
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public int getCode() {
        return mCode;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    public Class<? extends BaseReport> getCollector() {
        return mCollector;
    }
}

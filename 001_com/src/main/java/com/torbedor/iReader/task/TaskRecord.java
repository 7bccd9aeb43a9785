package com.torbedor.iReader.task;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** A record of the task database, kept under the day (yyyy-MM-dd) it belongs to. */
public class TaskRecord {
    private String date;

    public TaskRecord() {
        this(new Date());
    }

    public TaskRecord(Date date) {
        this.date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    public String getDate() {
        return date;
    }

    /** The name a record shows under when it has none of its own: its day. */
    protected String defaultDisplayName() {
        return date;
    }
}

/*
 * Holds the string keys for upload settings and data buckets, plus package-private helpers that
 * build a time-based id and join keys from uri, resource, position and id parts.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import android.annotation.SuppressLint;

import com.android.internal.util.Predicate;

import java.util.Calendar;
import java.util.Random;

public class EventConstants {
    public static final String UPLOAD_URL = "uploadUrl";
    public static final String MESSAGE_SIZE = "messageSize";
    public static final String RESERVE_DAYS = "reserveDays";
    public static final String NETWORK_TYPE = "networkType";
    public static final String UPLOAD_TIME = "uploadTime";
    public static final String MASTER = "master";
    public static final String SLAVE = "slave";
    public static final String DATA_POINTS = "dataPoints";
    public static final String STATIC_DATA = "staticData";
    public static final String LOGS_DATA = "logsData";

    public EventConstants() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Builds the id from the local clock as two-digit year, month, day, hour, minute and second,
     * followed by six random digits. Calendar months count from zero, hence the +1, and a random
     * value of 42 is padded to 000042.
     */
    @SuppressLint("DefaultLocale")
    static String buildTimestampId() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        // The Random is seeded with the current millisecond, so two calls in the same millisecond
        // produce the same suffix.
        int lucky = Math.abs(new Random(System.currentTimeMillis()).nextInt()) % 1000000;

        return String.format("%02d%02d%02d%02d%02d%02d%06d", year % 100, month, day, hour, minute, second, lucky);
    }

    /**
     * Joins uri and resource with no separator, then adds the id after an underscore; for example
     * a, b and 7 give ab_7.
     */
    static String joinKey(String uri, String resource, String id) {
        return uri + resource + "_" + id;
    }

    /**
     * The four-part form puts position between resource and id; for example a, b, 3 and 7 give
     * ab_3_7.
     */
    static String joinKey(String uri, String resource, String position, String id) {
        return uri + resource + "_" + position + "_" + id;
    }
}

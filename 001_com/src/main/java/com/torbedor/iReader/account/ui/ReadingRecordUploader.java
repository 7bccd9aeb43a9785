/*
 * Collects reading time per book and keeps it in the local database until the server accepts it,
 * and it also tracks today's total. recordReadTime runs on the application handler. It writes a
 * record and adds to today's total and to the pending counter, and once at least 10 seconds are
 * pending it schedules uploadReadTime after a random delay. uploadReadTime runs on the thread
 * pool, where a flag set under the object's lock lets one upload proceed at a time. It sends every
 * stored row and remembers what it sent for each. The HTTP callback ends in finishUpload, which
 * subtracts the sent times on success and in every case clears the flag and the counter.
 */
package com.torbedor.iReader.account.ui;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.ExperienceDb;
import com.torbedor.iReader.DB.ExperienceDbHelper;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.runtime.Security;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.task.ReadTask;
import com.torbedor.iReader.task.TaskHelper;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import sync.logupload.TopicNames;

import java.util.Date;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores reading time as records in ExperienceDb and uploads all stored records together. It also
 * keeps today's running total in SPHelper.
 */
public class ReadingRecordUploader {

    /**
     * Pending seconds needed before recordReadTime schedules an upload.
     */
    private static final int UPLOAD_THRESHOLD_SECONDS = 10;

    /**
     * SPHelper key under which today's running total is kept.
     */
    private static final String TODAY_TAG_KEY = "today_read_time_tag";

    /**
     * Set under this object's lock in uploadReadTime and cleared in finishUpload; volatile so the
     * unlocked checks in recordReadTime and uploadReadTime see the latest value.
     */
    private volatile boolean uploading;

    /**
     * Created when the class loads, so the database total is read at that point.
     */
    private static ReadingRecordUploader INSTANCE = new ReadingRecordUploader();

    /**
     * Seconds recorded since the last finished upload, seeded from the database total and compared
     * against UPLOAD_THRESHOLD_SECONDS.
     */
    private int pendingReadSeconds;

    /** Row id to the read time that the upload in flight sent for it. */
    private final Map<String, String> sentReadTimes = new ArrayMap<String, String>();

    private ReadingRecordUploader() {
        reloadFromDb();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public static ReadingRecordUploader getInstance() {
        return INSTANCE;
    }

    public void reloadFromDb() {
        // Replaces the pending counter with what the database holds, dropping any count kept only
        // in memory.
        pendingReadSeconds = ExperienceDb.getInstance().getTotalReadTime();
    }

    public void recordReadTime(final String account, final String bookName, final int bookId, final int readTime) {
        // All recording work is posted to the application handler, so records are stored one after
        // another in posting order.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {

            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void run() {
                // The record date comes from DATE.getFixedTimeStamp, while today's total in
                // addTodayReadTime uses the device clock.
                Date date = new Date(DATE.getFixedTimeStamp());
                ReadTask userReadRecord = new ReadTask(date, account, bookName);
                userReadRecord.setBookId(String.valueOf(bookId));
                userReadRecord.setReadTime(readTime);

                addTodayReadTime(readTime);

                ExperienceDb.getInstance().recordReadTime(userReadRecord);

                pendingReadSeconds += readTime;
                // nextInt(60) yields 0 to 59, so the delay is 0 to 59,000 ms. Each call that finds
                // no upload in flight and the threshold reached posts its own delayed run, and a
                // run that starts while another upload is in flight returns at once.
                if (!isUploading() && pendingReadSeconds >= UPLOAD_THRESHOLD_SECONDS) {
                    // Upload after a random delay of up to a minute.
                    IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {

                        {
                            if (Boolean.FALSE) {
                                System.out.println(Predicate.class);
                            }
                        }

                        @Override
                        public void run() {
                            uploadReadTime();
                        }
                    }, new Random().nextInt(60) * (1000));
                }
            }
        });
    }

    // Stored as "timestamp,seconds"; the sum is only carried over within the same day.
    public void addTodayReadTime(int readTime) {
        // A missing or empty value starts the total from readTime alone.
        String temp = SPHelper.getInstance().getString(TODAY_TAG_KEY, null);
        if (!TextUtils.isEmpty(temp)) {
            // Expects "timestamp,seconds"; a value with no comma or with non-numeric parts throws
            // from the parse calls.
            String[] data = temp.split(",");
            long time = Long.parseLong(data[0]);
            long current = System.currentTimeMillis();
            Date date = new Date();
            Date fDate = new Date(time);
            // Carries the old total only if it was written less than 86,400,000 ms (24 hours) ago
            // and on the same day of the month in local time; e.g. 120 stored this morning plus
            // readTime 30 stores 150, while a value from yesterday stores just 30.
            if (Math.abs(time - current) < 86400000L) {
                if (date.getDate() == fDate.getDate()) {
                    readTime += Integer.parseInt(data[1]);
                }
            }
        }

        // The timestamp is rewritten on every call, so it always marks the latest addition.
        SPHelper.getInstance().setString(TODAY_TAG_KEY, System.currentTimeMillis() + "," + readTime);
    }

    public String getTodayReadTime() {
        // Defaults to "0" when nothing is stored or the stored total is from another day; the
        // stored seconds are returned as text without reparsing.
        String readTime = "0";
        String temp = SPHelper.getInstance().getString(TODAY_TAG_KEY, null);
        if (!TextUtils.isEmpty(temp)) {
            String[] data = temp.split(",");
            long time = Long.parseLong(data[0]);
            long current = System.currentTimeMillis();
            Date date = new Date();
            Date fDate = new Date(time);
            if (Math.abs(time - current) < 86400000L) {
                if (date.getDate() == fDate.getDate()) {
                    readTime = data[1];
                }
            }
        }
        return readTime;
    }

    public void uploadReadTime() {
        // Quick check without the lock; the locked check below is the one that decides.
        if (isUploading()) {
            return;
        }
        ThreadPool.execute(new Runnable() {

            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void run() {
                try {
                    // Testing and setting the flag under the same monitor that finishUpload holds
                    // lets only one worker through until the flag is cleared.
                    synchronized (ReadingRecordUploader.this) {
                        if (isUploading()) {
                            return;
                        }
                        uploading = true;
                    }

                    Map<String, String> map = buildUploadParams();

                    HttpChannel httpChannel = new HttpChannel(new HttpEventListener() {

                        {
                            if (Boolean.FALSE) {
                                System.out.println(Predicate.class);
                            }
                        }

                        @Override
                        public void onHttpEvent(HttpRequestTask task, int type, Object response) {
                            // Event type 0 ends the upload as failed, and type 5 carries the
                            // response text that TaskHelper.isUploadSuccess judges; any other type
                            // leaves the upload in flight.
                            switch (type) {
                                case 0:
                                    finishUpload(false);
                                    break;
                                case 5:
                                    String data = (String) response;
                                    finishUpload(TaskHelper.isUploadSuccess(data));
                                    break;
                            }
                        }
                    });
                    httpChannel.post(URL.appendURLParamNoSign(URL.URL_UPLOAD_EXPERIENCE_READ), map);
                } catch (JSONException e) {
                    finishUpload(false);
                    LOG.E("log", e.getMessage());
                } catch (IllegalArgumentException e) {
                    finishUpload(false);
                    LOG.E("log", e.getMessage());
                } catch (IndexOutOfBoundsException e) {
                    finishUpload(false);
                    LOG.E("log", e.getMessage());
                }
            }
        });
    }

    /**
     * Builds the four form fields from every stored row; a JSONException can only escape from the
     * final put of read_history, since errors while reading rows are caught inside.
     */
    private Map<String, String> buildUploadParams() throws JSONException {
        Map<String, String> params = new ArrayMap<String, String>();

        JSONObject data = new JSONObject();
        JSONArray bookParamArray = new JSONArray();

        Cursor c = null;
        // Cleared first so that finishUpload only subtracts what this request sends.
        sentReadTimes.clear();
        // Any error while reading rows is dropped, so the request goes out with whatever rows were
        // read before it, possibly none.
        try {
            c = ExperienceDb.getInstance().queryAll();
            while (c.moveToNext()) {
                JSONObject bookData = new JSONObject();
                String bid = c.getString(c.getColumnIndex("bookid"));
                String bookPath = c.getString(c.getColumnIndex("bookpath"));
                String readTime = c.getString(c.getColumnIndex("readtime"));
                bookData.put("book_id", bid);
                bookData.put("book_name", bookPath);
                bookData.put("read_time", readTime);
                bookParamArray.put(bookData);
                // Keyed by row id, so the amount later subtracted matches the row's value at send
                // time.
                sentReadTimes.put(c.getString(c.getColumnIndex("id")), readTime);
            }
        } catch (Exception e) {

        } finally {
            Util.close(c);
        }

        // Resulting shape: {"read_history":[{"book_id":"12","book_name":"...","read_time":"30"}]},
        // where book_name comes from the bookpath column.
        data.put("read_history", bookParamArray);

        params.put("data", Util.urlEncode(data.toString()));
        // The sign is computed over the same URL-encoded text that is sent as data.
        params.put("sign", Security.hash(Util.urlEncode(data.toString())));
        params.put("topic", TopicNames.USER_EXPERIENCE);
        params.put("sign_type", "RSA");

        return params;
    }

    private boolean isUploading() {
        return uploading;
    }

    private synchronized void finishUpload(boolean success) {
        // Only on success is the time sent taken off its rows, and rows left at 0 are removed;
        // time read meanwhile stays for the next upload, as do all records after a failure. The
        // pending counter resets either way, so the next upload waits for another 10 seconds of
        // reading.
        if (success) {
            synchronized (ExperienceDb.getInstance()) {
                SQLiteDatabase db = ExperienceDbHelper.getInstance().getWritableDatabase();
                for (Map.Entry<String, String> sent : sentReadTimes.entrySet()) {
                    // Example: a row sent with 30 that gained 12 while the request was in flight
                    // holds 42, and holds 12 after this update.
                    db.execSQL("update " + ExperienceDb.tableName + " set readtime = readtime - ? where id = ?", new Object[]{sent.getValue(), sent.getKey()});
                }
                // The cast compares readtime as a number, so rows below zero are removed as well.
                db.delete(ExperienceDb.tableName, "cast(readtime as integer) <= 0", null);
            }
        }
        pendingReadSeconds = 0;
        uploading = false;
    }
}

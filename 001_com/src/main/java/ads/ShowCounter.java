/*
 * Counts how many times each ad was shown at each position on each day, and stores the counts as
 * JSON in a file. parse loads the file, getCount answers AdSelector's daily-limit check, increment
 * raises a count in memory, and save writes all records back, so changes are lost unless save is
 * called. Records are matched on ad id, position and a day string made by DeviceUtils.formatDate.
 */
package ads;

import android.text.TextUtils;

import com.torbedor.iReader.tools.FILE;
import ad.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowCounter {
    static final String KEY_ID = "id";
    static final String KEY_POS = "pos";
    static final String KEY_DAY = "day";
    static final String KEY_TIMES = "times";
    static final String KEY_RECORDS = "r";

    private List<ShowRecord> records = new ArrayList<ShowRecord>();

    /**
     * One row of the count table; day holds a formatted date string, not a timestamp.
     */
    static class ShowRecord {
        public String id;
        public String day;
        public int times;
        public String pos;

        public ShowRecord(String id, String pos, String day, int times) {
            this.id = id;
            this.day = day;
            this.times = times;
            this.pos = pos;
        }
    }

    private ShowCounter() {
    }

    /**
     * Never returns null: a missing, empty or unreadable file gives an empty counter.
     */
    public static ShowCounter parse(String path) {
        ShowCounter counter = new ShowCounter();

        if (!FILE.isExist(path)) {
            return counter;
        }
        String content = FILE.read(path);

        if (TextUtils.isEmpty(content))
            return counter;

        try {
            JSONObject json = new JSONObject(content);
            JSONArray records = json.optJSONArray(KEY_RECORDS);
            if (records != null && records.length() > 0) {
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    if (record == null) {
                        continue;
                    }

                    String day = record.optString(KEY_DAY);
                    String pos = record.optString(KEY_POS);
                    String id = record.optString(KEY_ID);
                    // A record without times throws, which ends the loop through the outer catch
                    // and keeps only the records read before it.
                    int times = record.getInt(KEY_TIMES);

                    if (TextUtils.isEmpty(day) || TextUtils.isEmpty(pos) || TextUtils.isEmpty(id)) {
                        continue;
                    }
                    counter.records.add(new ShowRecord(id, pos, day, times));
                }
            }
        } catch (Throwable e) {
        }

        return counter;
    }

    public void save(String path) {
        try {
            JSONObject json = new JSONObject();

            JSONArray recArr = new JSONArray();
            // A record that fails to serialize is left out instead of aborting the save.
            for (ShowRecord record : records) {
                if (record != null) {
                    try {
                        JSONObject recordObj = new JSONObject();
                        recordObj.put(KEY_ID, record.id);
                        recordObj.put(KEY_POS, record.pos);
                        recordObj.put(KEY_DAY, record.day);
                        recordObj.put(KEY_TIMES, record.times);
                        recArr.put(recordObj);
                    } catch (JSONException ignored) {
                    }
                }
            }

            json.put(KEY_RECORDS, recArr);

            byte[] contents = json.toString().getBytes("utf-8");
            FILE.writeFile(contents, path);
        } catch (Exception e) {

        }
    }

    /**
     * Returns 0 for a zero date, an empty id or position, or no matching record, and AdSelector
     * reads 0 as no shows yet.
     */
    public int getCount(long date, String adId, String pos) {
        if (date == 0 || TextUtils.isEmpty(adId) || TextUtils.isEmpty(pos)) {
            return 0;
        }
        ShowRecord record = findRecord(new Date(date), adId, pos);
        if (record == null) {
            return 0;
        }
        return record.times;
    }

    /**
     * The first show of a day adds a record with times 1, and later shows with the same id,
     * position and day add 1 to it. An empty id or pos always adds a new record, since findRecord
     * returns null for them.
     */
    public void increment(Date date, String id, String pos) {
        ShowRecord r = findRecord(date, id, pos);
        if(r == null) {
            String day = DeviceUtils.formatDate(date);
            records.add(new ShowRecord(id, pos,day, 1));
        } else {
            r.times++;
        }
    }

    private ShowRecord findRecord(Date date, String adId, String pos) {
        if (TextUtils.isEmpty(adId) || TextUtils.isEmpty(pos)) {
            return null;
        }
        // Comparing formatted day strings makes counts start over each new day without clearing
        // old records.
        String day = DeviceUtils.formatDate(date);
        for (int i = 0; i < records.size(); i++) {
            ShowRecord r = records.get(i);
            if (r == null) {
                continue;
            }
            if (adId.equals(r.id) && pos.equals(r.pos) && day.equals(r.day)) {
                return r;
            }
        }
        return null;
    }

}
